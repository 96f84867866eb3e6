/*
 * Plain dependency node: a word's index, form, tag and head index, with equality and hashing over
 * index, form and tag.
 */
package renviza.dependency;

import java.io.Serializable;

public class depNode implements Serializable, Comparable
{
	private static final long serialVersionUID = 1L;
	
	int index;
	int headIndex;
	String word;
	String pos;
	
	public depNode(int index, String word, String pos, int headIndex) {
		this.index = index;
		this.word = word;
		this.pos = pos;
		this.headIndex = headIndex;
	}
	
	public int getIndex() {
		return index;
	}
	
	public String getWord() {
		return word;
	}
	
	public String getPOS() {
		return pos;
	}
	
	public int getHeadIndex() {
		return headIndex;
	}
	
	public String toString() {
		return word + "(" + index + ")";
	}
	
	public String toString1() {
		return word + "[" + pos + "]" + "(" + index + ")";
	}
	
	
	/**
	 * Hashes, through toString1, the same three fields that equals compares, so equal nodes always
	 * hash alike.
	 */
	@Override
	public int hashCode()
	{
		return this.toString1().hashCode();
	}

	
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		if (!(obj instanceof depNode))
			return false;
		depNode other = (depNode) obj;

		if (this.index != other.index)
			return false;
		if (!this.word.equals(other.word))
			return false;
		if (!this.pos.equals(other.pos))
			return false;
		
		return true;
	}
	
	/**
	 * Orders by hash code, not by index; nodes whose hashes collide compare as 0.
	 */
	@Override
	public int compareTo(Object obj) {
		depNode other = (depNode) obj;
		
		if (this.hashCode() < other.hashCode())
			return -1;
		else if (this.hashCode() > other.hashCode())
			return 1;
		else 
			return 0;
	}
}
