/*
 * Converts between segmented word strings and per-character B/I/E/S tag sequences. wordSeq2CharSeq
 * and wordSeq2LabeledSeq both split on whitespace and skip empty pieces, so their outputs line up
 * with one tag per char. labeledSeq2WordSeq turns such a pair back into a space-separated string.
 */
package renviza.cws;

import java.util.ArrayList;
import java.util.List;

public class SequenceUtils {
	
	/**
	 * Builds a new reversed list and leaves seq unchanged; a null input gives a null output.
	 */
	public static List<String> ListReverse(List<String> seq) {
		if(seq == null)  return null;
		List<String> reverseList = new ArrayList<String>();
		
		int length = seq.size();
		
		for(int i=length-1; i>=0; i--) {
			reverseList.add(seq.get(i));
		}
		
		return reverseList;
	}

	public static List<String> Array2List(String[] s) {
		List<String> sent = new ArrayList<String>(s.length);
		for(int i=0; i<s.length; i++) {
			sent.add(s[i]);
		}
		return sent;
	}
	
	
	/**
	 * A space is written after each char tagged S or E, because those tags end a word. The labels
	 * list must be at least as long as sentence. Example: chars A,B,C,D with tags B,I,E,S give
	 * "ABC D".
	 */
	public static String labeledSeq2WordSeq(List<String> sentence, List<String> labels) {
		String wordSeq = "";
		for(int i=0; i<sentence.size(); i++) {
			String curLabel = labels.get(i);
			String curChar = sentence.get(i);
			
			if(curLabel.equals("S") || curLabel.equals("E")) {
				wordSeq += curChar+" ";
			}else {
				wordSeq += curChar;
			}
		}
		
		return wordSeq.trim();
	}
	
	
	public static List<String> wordSeq2CharSeq(String sentence)
	{
		List<String> charSeq = new ArrayList<String>();
		String[]words = sentence.split("\\s+");
		for(int i=0; i<words.length; i++)
		{
			for(int k=0; k<words[i].length(); k++)
			{
				// Splits by Java char, so a character outside the Basic Multilingual Plane yields
				// two entries. tags4word counts length the same way, so the tags stay aligned.
				charSeq.add(String.valueOf(words[i].charAt(k)));
			}
		}
		return charSeq;
	}
	
	public static List<String> wordSeq2LabeledSeq(String sentence)
	{
		String[]words = sentence.split("\\s+");
		List<String>labels = new ArrayList<String>();
		
		for(int i=0; i<words.length; i++)
		{
			if(words[i].length() > 0) labels.addAll(tags4word(words[i]));
		}
		
		return labels;
	}
	
	
	public static List<String> tags4word(String word)
	{
		List<String> labels = new ArrayList<String>();
		switch(word.length())
		{
			case 1:labels.add("S");
				   break;
			case 2:{
					   labels.add("B");
					   labels.add("E");
				   }
				   break;
			case 3:{
					   labels.add("B");
					   labels.add("I");
					   labels.add("E");
				   }
				   break;
			default:{
					labels.add("B");
					for(int k=0; k<word.length()-2; k++)
					{
						labels.add("I");
					}
					labels.add("E");
			}
			break;
		}
		
		return labels;
		
	}

	
	public static void main(String[] args) {
		String sample = "?   ?   ????? ?????? ? ??   ??? ?";
		List<String>sentence = wordSeq2CharSeq(sample);
		List<String>labels = wordSeq2LabeledSeq(sample);
		
		System.out.println(sentence.toString());
		System.out.println(labels.toString());
		
		System.out.println(labeledSeq2WordSeq(sentence, labels));
	}
}
