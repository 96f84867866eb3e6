/*
 * Gives each distinct object a dense int index (0, 1, 2, ...) in order of first add. While
 * unlocked, add registers new objects; after lock, an unseen object raises an Error, while known
 * ones still return their index. Lookups by object use the hash map, but getObject scans it. The
 * whole indexer can be saved and loaded with Java serialization, gzip-compressed when the file
 * name ends in .gz.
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

public class Indexer<T> implements Serializable{
	private static final long serialVersionUID = 1L;
	/**
	 * The next index to hand out; it always equals the map size, because entries are only added
	 * one at a time or cleared all together.
	 */
	private int total = 0;
	private Map<T, Integer> ObjectToIndex;
	private boolean locked = false;
	
	public Indexer(){
		total = 0;
		ObjectToIndex = new HashMap<T, Integer>();		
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
	 * Scans every entry, comparing each stored index to the argument, so the cost grows with size.
	 * It returns null when no object has that index, for example a negative index or one at or
	 * past total.
	 */
	public T getObject(int index){
		T result = null;
		for(T key : ObjectToIndex.keySet()){
			Integer value = ObjectToIndex.get(key);
			if(value == index){
				result = key;
				break;
			}			
		}		
		return result;
	}
	public int add(T object){		
		int index = -1;
		if(ObjectToIndex.containsKey(object)){
			index = ObjectToIndex.get(object);
		}
		// Stored indices start at 0, so only a missing object reaches this branch.
		if(index <= -1){
			if(this.locked){
				throw new Error("no object: " + object);
			}			
			index = total;
			total++;
			ObjectToIndex.put(object, index);
		}
		return index;
	}
	/**
	 * Returns -1 for an unseen object instead of adding it; getIndex behaves the same way.
	 */
	public int indexOf(T object){
		if(this.hasSeen(object)==false) return -1;
		return this.ObjectToIndex.get(object);
	}
	
	public int getIndex(T object){
		if(this.hasSeen(object)==false) return -1;
		return this.ObjectToIndex.get(object);
	}
	public void clear(){
		total = 0;
		ObjectToIndex.clear();
		locked = false;
	}
	public String toString(){
		StringBuffer sb = new StringBuffer();			
		for(T key : ObjectToIndex.keySet()){				
			sb.append(key+" ");
		}
		return sb.toString();
	}	
	/**
	 * Closing the object stream also closes the gzip stream, which writes the gzip trailer. Any
	 * failure is only printed, and the method returns normally.
	 */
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
	 * Prints the stack trace and returns null if the file can't be opened or read, or holds a
	 * different class. The cast to Indexer<String> is unchecked.
	 */
	public static Indexer<String> deserialize(String filename){
		try(FileInputStream fis = new FileInputStream(filename)){
			ObjectInputStream ois = null;
			if(filename.endsWith(".gz")){
				GZIPInputStream gzis = new GZIPInputStream(fis);
				ois = new ObjectInputStream(gzis);
			}else{
				ois = new ObjectInputStream(fis);				
			}						
			Indexer<String> model = (Indexer<String>) ois.readObject();
			ois.close();
			return model;			
		}catch(Exception e){
			e.printStackTrace();
		}
		return null;
	}
}
