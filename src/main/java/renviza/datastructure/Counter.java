/*
 * Maps keys to double totals and treats a missing key as a count of 0, so callers can read or add
 * without checking first. add accumulates onto the stored value and setCount overwrites it.
 * size(threshold) counts the keys whose total is above the cutoff.
 */
package renviza.datastructure;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class Counter <E> implements Serializable{
	private static final long serialVersionUID = 1L;
	private Map<E, Double> entries;
	public Counter(){
		this.entries = new HashMap<E,Double> ();			
	}
	
	public Set<E> keySet(){
		return this.entries.keySet();
	}
	public int size(){
		return this.entries.size();
	}
	/**
	 * The comparison is strict, so with counts 1.0, 2.0, 3.0 and threshold 2 the result is 1.
	 */
	public int size(int threshold){
		int tot = 0;
		for(E key : this.keySet()){
			double count = this.getCount(key);
			if(count > threshold){
				tot++;
			}
		}
		return tot;
	}
	
	public boolean isEmpty(){
		if(this.size() == 0) return true;
		return false;
	}
	
	public boolean containsKey(E key){
		return this.entries.containsKey(key);
	}
	
	public double getCount(E key){
		double count = 0;
		if(this.entries.containsKey(key)){
			count = this.entries.get(key);
		}	
		return count;		
	}
	
	public void setCount(E key, double count){		
		this.entries.put(key, count);		
	}
	
	public void removeKey(E key){
		this.entries.remove(key);
	}
	
	public void add(E key){
		this.add(key, 1.0);
	}
	
	/**
	 * A missing key starts from 0, so add(k, 2.5) on an empty counter stores 2.5 and a second call
	 * stores 5.0; a negative value lowers the total.
	 */
	public void add(E key, double value){		
		double count = 0;
		if(this.entries.containsKey(key)){
			count = this.entries.get(key);
		}
		this.entries.put(key, count+value);
	}
	public void clear(){
		this.entries.clear();
	}
	/**
	 * Writes one key per line, key and count separated by a tab, in the map's iteration order.
	 */
	public String toString(){
		if(this.entries==null) return "null";
		StringBuffer sb = new StringBuffer();			
		for(E key : keySet()){				
			double count = this.getCount(key);
			sb.append(key+"\t"+count+ "\n");
		}
		return sb.toString();		
	}	
}
