/*
 * Holds one sentence as raw text plus its whitespace-tokenized form, and maps between token
 * indices and character offsets in the raw text. The constructor splits the token text into words
 * and reads one position entry per word, in the "wordID-start-end" form that
 * GetRichAnnotations.process writes under "positions", filling parallel start and end arrays.
 * Token spans map to raw offsets by direct indexing, and raw offsets map back to tokens by a
 * linear search of those arrays.
 */
package renviza.watson.wea.factoid.json;

import java.util.ArrayList;
import java.util.List;

import renviza.datastructure.Pair;

public class TokenizedSentence {

	String rawText = null;
	String tokText = null;
	String[] words = null;
	/**
	 * startPositions[i] and endPositions[i] are the raw-text character offsets of words[i]; the
	 * three arrays have the same length unless replaced through the setters.
	 */
	int[] startPositions = null;
	int[] endPositions = null;
	
	public TokenizedSentence(String rawText, String tokText, String position_str, boolean isLower) {
		this.rawText = rawText;
		this.tokText = tokText;
		// Only the token text is lowercased, so words may differ in case from the raw text the
		// offsets point into.
		if (isLower) {
			this.tokText = this.tokText.toLowerCase();
		}
		this.words = this.tokText.split("\\s+");
		this.startPositions = new int[this.words.length];
		this.endPositions = new int[this.words.length];

		String[] positions = position_str.split("\\s+");
		// A count mismatch prints the three inputs and then throws, so a sentence is never built
		// with arrays of unequal length.
		if (this.words.length != positions.length) {
			System.out.println(rawText);
			System.out.println(tokText);
			System.out.println(position_str);
			throw new IllegalArgumentException("Token count " + this.words.length
					+ " does not match position count " + positions.length);
		}
		
		// each position entry is "wordID-start-end"
		for (int i = 0; i < positions.length ; i++) {
			// Entry "3-10-15" gives start 10 and end 15 for the fourth word; an entry with fewer
			// than three fields fails here with an index error.
			String[] tmps = positions[i].split("-");
			this.startPositions[i] = Integer.valueOf(tmps[1]);
			this.endPositions[i] = Integer.valueOf(tmps[2]);
		}
	}

	/**
	 * Both token ids are inclusive: with words "New York" at positions "0-0-3 1-4-8", tokens 0 to
	 * 1 give (0, 8), an end offset usable directly with substring.
	 */
	public Pair<Integer, Integer> TokSpan2RawSpan (int startTokID, int endTokID) {
		int start = this.startPositions[startTokID];
		int end = this.endPositions[endTokID];
		return new Pair<Integer, Integer> (start, end);
	}
	
	/**
	 * Keeps the last token whose start equals start and the last whose end equals end, and returns
	 * null unless both offsets fall exactly on token boundaries; with the example above (0, 8)
	 * gives (0, 1) but (0, 7) gives null.
	 */
	public Pair<Integer, Integer> RawSpan2TokSpan (int start, int end) {
		int startTokID = -1;
		int endTokID = -1;
		for (int i = 0; i < this.startPositions.length; i ++) {
			if (this.startPositions[i] == start){
				startTokID = i;
			}
			if (this.endPositions[i] == end) {
				endTokID = i;
			}
		}
		if (startTokID == -1 || endTokID == -1)
			return null;
		else 
			return new Pair<Integer, Integer> (startTokID, endTokID);

	}
	
	/**
	 * Only the end offset is checked against the raw text length; an end past it yields null
	 * instead of an exception.
	 */
	public String getRawChunk(int start, int end) {
		if (end > this.rawText.length()) {
			return null;
		} else{
			return this.rawText.substring(start, end);
		}
		 
	}
	
	public String getRawChunkWithTokSpan (int startTokID, int endTokID) {
		int start = startPositions[startTokID];
		int end =endPositions[endTokID];
		return this.rawText.substring(start, end);
	}
	
	/**
	 * Joins words from startTokID through endTokID inclusive with single spaces, which need not
	 * match the raw spacing; startTokID greater than endTokID yields an empty string.
	 */
	public String getTokChunk(int startTokID, int endTokID) {
		ArrayList<String> curWords = new ArrayList<String>();
		for (int i = startTokID; i<= endTokID; i++) {
			curWords.add(this.words[i]);
		}
		return String.join(" ", curWords);
	}

	public String getRawText() {
		return rawText;
	}

	public void setRawText(String rawText) {
		this.rawText = rawText;
	}

	public String getTokText() {
		return tokText;
	}

	/**
	 * Replacing the token text does not re-split words or update the position arrays.
	 */
	public void setTokText(String tokText) {
		this.tokText = tokText;
	}

	public String[] getWords() {
		return words;
	}

	public void setWords(String[] words) {
		this.words = words;
	}

	public int[] getStartPositions() {
		return startPositions;
	}

	public void setStartPositions(int[] startPositions) {
		this.startPositions = startPositions;
	}

	public int[] getEndPositions() {
		return endPositions;
	}

	public void setEndPositions(int[] endPositions) {
		this.endPositions = endPositions;
	}
	

	

}
