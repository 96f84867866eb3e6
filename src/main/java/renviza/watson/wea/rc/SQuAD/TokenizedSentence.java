/*
 * Holds one line of a tokenized text file: the raw text, the tokenized text, the token array, and
 * each token's character offsets into the raw text. It converts between character spans and token
 * spans. RawSpan2TokSpan underlies the cropping step, which cuts a window of tokens around an
 * answer and rebases the answer's indices onto the crop.
 */
package renviza.watson.wea.rc.SQuAD;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import renviza.datastructure.Pair;
import renviza.datastructure.Triple;
import renviza.util.IOUtils;

class TokenizedSentence {
	String rawText;
	String tokText;
	/**
	 * startPositions[i] and endPositions[i] are the raw-text offsets of words[i]; the three arrays
	 * are parallel by index.
	 */
	String[] words;
	int[] startPositions;
	int[] endPositions;

	/**
	 * Expects three tab-separated fields: raw text, space-separated tokens, and one offset entry
	 * per token. A line with fewer fields leaves every field null. Lowercasing happens before the
	 * split, so words are lowercased too. More offset entries than tokens throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public TokenizedSentence(String line, boolean isLower) {
		String[] items = line.split("\t");
		if (items.length < 3) {
			return;
		}

		this.rawText = items[0];
		this.tokText = items[1];
		if (isLower) {
			this.tokText = this.tokText.toLowerCase();
		}
		words = tokText.split("\\s+");

		this.startPositions = new int[words.length];
		this.endPositions = new int[words.length];

		// start and end offsets are the second and third '-'-separated fields
		String[] positions = items[2].split("\\s+");
		for (int i = 0; i < positions.length; ++i) {
			String[] tmps = positions[i].split("-");
			startPositions[i] = Integer.valueOf(tmps[1]);
			endPositions[i] = Integer.valueOf(tmps[2]);
		}
	}

	public Pair<Integer, Integer> TokSpan2RawSpan(int startTokID, int endTokID) {
		int start = startPositions[startTokID];
		int end = endPositions[endTokID];
		return new Pair<>(start, end);

	}

	/**
	 * Scans linearly, matching start against token starts and end against token ends
	 * independently, and the last matching index wins. Returns null unless both ends land on token
	 * boundaries, which fails for a span that starts mid-word.
	 */
	public Pair<Integer, Integer> RawSpan2TokSpan(int start, int end) {
		int startTokID = -1, endTokID = -1;

		for (int i = 0; i < startPositions.length; ++i) {
			if (startPositions[i] == start) {
				startTokID = i;
			}

			if (endPositions[i] == end) {
				endTokID = i;
			}
		}

		if (startTokID == -1 || endTokID == -1) {
			return null;
		}
		else {
			return new Pair<>(startTokID, endTokID);
		}
	}

	public String getRawChunk(int start, int end) {
		if (end > rawText.length()) { // span reaches past the raw text
			return null;
		}

		return rawText.substring(start, end);
	}

	public String getRawChunkWithTokSpan(int startTokID, int endTokID) {
		int start = startPositions[startTokID];
		int end = endPositions[endTokID];
		return rawText.substring(start, end);

	}

	/**
	 * Includes endTokID and joins tokens with single spaces.
	 */
	public String getTokChunk(int startTokID, int endTokID) {
		List<String> curWords = new ArrayList<>();
		for (int i = startTokID; i <= endTokID; ++i) {
			curWords.add(words[i]);
		}
		return String.join(" ", curWords);
	}

	/**
	 * If reading fails, the exception is printed and an empty list is returned, so callers see no
	 * failure.
	 */
	public static List<TokenizedSentence> readTokSentences(String inpath, boolean isLower) {
		List<TokenizedSentence> sentences = new ArrayList<>();
		List<String> lines;
		try {
			lines = IOUtils.readLines(inpath);

			for (String line : lines) {
				sentences.add(new TokenizedSentence(line, isLower));
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		return sentences;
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

	/**
	 * Takes a raw character span, so the caller must first confirm that it maps to tokens;
	 * otherwise the null token span throws here. The window is clamped to the range 0 to
	 * words.length-1. Example: answer tokens 3..4, window 5, 20 words gives crop 0..9 and returned
	 * indices 3 and 4.
	 */
	public Triple<String, Integer, Integer> cropPassageBasedOnCorrectSpan(int startCorrect, int endCorrect, int windowSize) {
		Pair<Integer, Integer> tokSpan = RawSpan2TokSpan(startCorrect, endCorrect);
		int startTokID = tokSpan.getFirst();
		int endTokID = tokSpan.getSecond();

		int cropLowPosition = startTokID - windowSize;
		if (cropLowPosition < 0) {
			cropLowPosition = 0;
		}

		int cropHighPosition = endTokID + windowSize;
		if (cropHighPosition >= words.length) {
			cropHighPosition = words.length - 1;
		}

		List<String> keptWords = new ArrayList<>();
		for (int i = cropLowPosition; i <= cropHighPosition; ++i) {
			keptWords.add(words[i]);
		}

		return new Triple<>(String.join(" ", keptWords), startTokID - cropLowPosition, endTokID - cropLowPosition);
	}
}
