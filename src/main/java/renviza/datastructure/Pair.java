package renviza.datastructure;

import java.io.Serializable;

/**
 * Two values held together. Pairs are equal when both parts are equal, and order by the first
 * part, then by the second, so that they can be keys of hash and tree maps.
 */
public class Pair<F, S> implements Serializable, Comparable<Pair<F, S>> {
	private static final long serialVersionUID = 1L;
	private F first;
	private S second;

	public Pair(F first, S second) {
		this.first = first;
		this.second = second;
	}

	public static <F, S> Pair<F, S> newPair(F first, S second) {
		return new Pair<F, S>(first, second);
	}

	public F getFirst() {
		return first;
	}

	public void setFirst(F first) {
		this.first = first;
	}

	public S getSecond() {
		return second;
	}

	public void setSecond(S second) {
		this.second = second;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof Pair)) {
			return false;
		}
		Pair<?, ?> other = (Pair<?, ?>) o;
		return java.util.Objects.equals(first, other.first) && java.util.Objects.equals(second, other.second);
	}

	@Override
	public int hashCode() {
		return java.util.Objects.hash(first, second);
	}

	@SuppressWarnings("unchecked")
	@Override
	public int compareTo(Pair<F, S> other) {
		int c = ((Comparable<F>) first).compareTo(other.first);
		return c != 0 ? c : ((Comparable<S>) second).compareTo(other.second);
	}

	@Override
	public String toString() {
		return "(" + first + ", " + second + ")";
	}
}
