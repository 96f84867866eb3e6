/*
 * Represents a labeled constituent span: a label with start and end positions, where -1 marks an
 * unset position. Equality and hashing use all three fields, and ordering compares the
 * label:start-end text.
 */
package renviza.constituent.eval;

public class spanNode implements Comparable {
	public String label = null;
	public int start = -1;
	public int end = -1;
	
	public spanNode() {
		this.label = null;
		this.start = -1;
		this.end = -1;
	}
	
	/**
	 * Only the label is set here; start and end keep their field initial value of -1.
	 */
	public spanNode(String l) {
		this.label = l;
	}
	
	public spanNode(String l, int s, int e) {
		this.label = l;
		this.start = s;
		this.end = e;
	}
	
	public void setLabel(String l) {
		this.label = l;
	}
	
	public void setStart(int s) {
		this.start = s;
	}
	
	public void setEnd(int e) {
		this.end = e;
	}
	
	public void setSpan(int s,int e) {
		this.start = s;
		this.end = e;
	}
	
	public String toString() {
		return (this.label + ":" + this.start + "-" + this.end);
	}
	public String toString2() {
		return (this.start + "-" + this.end);
	}
	
	public int hashCode() {
		return (this.start + this.end*100 + this.label.hashCode()*1000);
	}
	
	public boolean equals(Object span) {
		if (this == span) return true;
		
		if (span instanceof spanNode) {
			spanNode Span = (spanNode) span;
			if ((Span.start == start) && (Span.end == end) && (label == null ? Span.label == null : label.equals(Span.label)))
				return true;
			else
				return false;
		}
		else
			return false;
	}
	
	/**
	 * Ordering is by string, not by number, so "NP:10-12" sorts before "NP:2-3" because '1'
	 * precedes '2'. Passing an object that is not a spanNode throws ClassCastException.
	 */
	public int compareTo(Object o) {
		spanNode node = (spanNode) o;
		return (this.toString().compareTo(node.toString()));
	}

}
