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
}
