/*
 * Tests whether a value of type T is accepted, returning true to keep it.
 */
package renviza.util;

public interface Filter<T> {
	
	public boolean accept(T t);
}
