/*
 * Holds four values of separate types, set once by the constructor and never changed after.
 * Without an equals or hashCode override, two instances are equal only when they are the same
 * object.
 */
package renviza.datastructure;

import java.io.Serializable;

/**
 * Four values held together.
 */
public class Quadruple<F, S, T, R> implements Serializable {
	private static final long serialVersionUID = 1L;
	private F first;
	private S second;
	private T third;
	private R fourth;

	public Quadruple(F first, S second, T third, R fourth) {
		this.first = first;
		this.second = second;
		this.third = third;
		this.fourth = fourth;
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

	public R getFourth() {
		return fourth;
	}
}
