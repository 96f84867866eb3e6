/*
 * Uses the same dense indexing as the single-map indexer, but also keeps a map from index back to
 * object, so getObject is a hash lookup instead of a scan. add writes both maps together, which
 * keeps them exact inverses; clear empties both and unlocks. Serialization writes the whole
 * object, both maps included, gzip-compressed when the file name ends in .gz.
 */
package renviza.datastructure;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class Indexer2<T> implements Serializable{
	private static final long serialVersionUID = 1L;
	private int total = 0;
	private Map<T, Integer> ObjectToIndex;
	/**
	 * The inverse of ObjectToIndex. Only add and clear change it, always together with the forward
	 * map.
	 */
	private Map<Integer, T> IndexToObject;
	private boolean locked = false;
	
	public Indexer2(){
		total = 0;
		ObjectToIndex = new HashMap<T, Integer>();
		IndexToObject = new HashMap<Integer, T>();
		locked = false;
	}
	
	public Set<T> keySet(){
		return this.ObjectToIndex.keySet();
	}
	
	public int total(){
		return total;
	}
	
	public void lock(){
		this.locked = true;
	}

	public boolean hasSeen(T object){
		return this.ObjectToIndex.containsKey(object);
	}
	public int size(){
		return this.ObjectToIndex.size();
	}
	/**
	 * Merges another indexer by re-adding its keys in that map's iteration order. Shared objects
	 * keep this indexer's index, and new ones get fresh indices that need not match the source's.
	 * It throws if this indexer is locked and a key is new.
	 */
	public void add(Indexer2<T> index){
		for(T key : index.keySet()){
			this.add(key);
		}
	}
	/**
	 * For example, adding a, b, a to an empty indexer returns 0, 1, 0 and leaves total at 2.
	 */
	public int add(T object){		
		int index = -1;
		if(ObjectToIndex.containsKey(object)){
			index = ObjectToIndex.get(object);
		}
		if(index <= -1){
			if(this.locked){
				throw new Error("no object: " + object);
			}			
			index = total;
			total++;
			
			ObjectToIndex.put(object, index);
			IndexToObject.put(index, object);
		}
		return index;
	}
	public int indexOf(T object){
		int index = -1;
		if(ObjectToIndex.containsKey(object)){
			index = ObjectToIndex.get(object);
		}
		return index; 
	}
	/**
	 * Returns null for any index that was never handed out.
	 */
	public T getObject(int index){
		return IndexToObject.get(index);
	}
	public int getIndex(T object){
		return this.indexOf(object);
	}
	public void clear(){
		total = 0;
		ObjectToIndex.clear();
		IndexToObject.clear();
		locked = false;
	}
	public String toString(){
		StringBuffer sb = new StringBuffer();			
		for(T key : ObjectToIndex.keySet()){				
			sb.append(key+" ");
		}
		return sb.toString();
	}	
	public void serialize(String filename){
		try(FileOutputStream fos = new FileOutputStream(filename)){
			ObjectOutputStream oos = null;
			if(filename.endsWith(".gz")){
				GZIPOutputStream gzos = new GZIPOutputStream(fos);
				oos = new ObjectOutputStream(gzos);
			}else{				
				oos = new ObjectOutputStream(fos);
			}			
			oos.writeObject(this);
			oos.flush();		
			oos.close();						
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	/**
	 * Any failure to open or read the file prints the trace and returns null; the cast is
	 * unchecked.
	 */
	public static Indexer2<String> deserialize(String filename){
		try(FileInputStream fis = new FileInputStream(filename)){
			ObjectInputStream ois = null;
			if(filename.endsWith(".gz")){
				GZIPInputStream gzis = new GZIPInputStream(fis);
				ois = new ObjectInputStream(gzis);
			}else{
				ois = new ObjectInputStream(fis);				
			}						
			Indexer2<String> model = (Indexer2<String>) ois.readObject();
			ois.close();
			return model;			
		}catch(Exception e){
			e.printStackTrace();
		}
		return null;
	}
}
