/*
 * Keeps up to beamSize items in the order they were added. Extra items are ignored, and clear
 * empties the list so it can be filled again.
 */
package renviza.datastructure;

import java.util.ArrayList;
import java.util.List;

public class Agenda<E> {
	private List<E> elements;
	/**
	 * Always equals elements.size(), because add and clear change both together.
	 */
	private int size = 0;
	private int beamSize;
	
	public Agenda(int beamSize){
		this.beamSize = beamSize;
		elements = new ArrayList<E>(beamSize);
		size = 0;
	}
	
	// states beyond the beam size are silently dropped
	public void add(E state){
		if(size<beamSize){
			elements.add(state);
			size++;
		}
		
	}
	public int size(){
		return size;
	}
	public void clear(){
		size = 0;
		elements.clear();
	}
	public boolean isEmpty(){
		if(size == 0) return true;
		return false;		
	}
	/**
	 * The assert only runs when assertions are enabled; otherwise the backing list's own bounds
	 * check applies.
	 */
	public E get(int i){
		assert(i<size);
		return elements.get(i);
	}
}
