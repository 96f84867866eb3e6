/*
 * Holds three values of separate types, set once by the constructor and never changed after.
 */
package renviza.datastructure;

import java.io.Serializable;

/**
 * Three values held together; equal when all three parts are equal.
 */
public class Triple<F, S, T> implements Serializable {
	private static final long serialVersionUID = 1L;
	private F first;
	private S second;
	private T third;

	public Triple(F first, S second, T third) {
		this.first = first;
		this.second = second;
		this.third = third;
	}

	public F getFirst() {
		return first;
	}

	public S getSecond() {
		return second;
	}

	public T getThird() {
		return third;
	}

	/**
	 * Compares part by part with Objects.equals, so a null part matches only null; type arguments
	 * are not checked.
	 */
	@Override
	public boolean equals(Object o) {
		if (!(o instanceof Triple)) {
			return false;
		}
		Triple<?, ?, ?> other = (Triple<?, ?, ?>) o;
		return java.util.Objects.equals(first, other.first) && java.util.Objects.equals(second, other.second)
				&& java.util.Objects.equals(third, other.third);
	}

	/**
	 * Hashes the same three parts equals compares, so equal triples hash alike and work as hash
	 * map keys.
	 */
	@Override
	public int hashCode() {
		return java.util.Objects.hash(first, second, third);
	}
}
