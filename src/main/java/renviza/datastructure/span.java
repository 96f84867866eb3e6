package renviza.datastructure;

/**
 * A labelled span of a sentence: the label and the positions where it starts and ends.
 */
public class span<T> {
	private T label;
	private int start;
	private int end;

	public span(T label, int start, int end) {
		this.label = label;
		this.start = start;
		this.end = end;
	}

	public T getLabel() {
		return label;
	}

	public int getStart() {
		return start;
	}

	public int getEnd() {
		return end;
	}

	/**
	 * Two spans are equal when label, start and end are equal, so lists of candidates can skip
	 * a span already in them.
	 */
	@Override
	public boolean equals(Object o) {
		if (!(o instanceof span))
			return false;
		span<?> other = (span<?>) o;
		return start == other.start && end == other.end && java.util.Objects.equals(label, other.label);
	}

	@Override
	public int hashCode() {
		return java.util.Objects.hash(label, start, end);
	}
}
