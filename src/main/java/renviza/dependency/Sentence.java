/*
 * Holds a sentence as parallel arrays of word forms and tags, printed as space-separated form/tag
 * pairs.
 */
package renviza.dependency;

public class Sentence {
	public String[] forms;

	public String[] postags;

	public int length;
	
	public Sentence() {}

	public Sentence(int length) {
		this.length = length;
		forms = new String[length];
		postags = new String[length];
	}
	
	public String toString() {
		String tmp = "";
		
		for (int i = 0; i < length; i++)
			tmp += forms[i] + "/" + postags[i] + " ";
		
		return tmp.trim();
	}
}
