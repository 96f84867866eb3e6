/*
 * Compares the vocabulary of a training file with that of a test file and prints the test items
 * that never occur in training. Each line is split on whitespace, and each token is cut at its
 * first underscore, so word_NN counts as word. Words are gathered into sorted sets, and characters
 * are then drawn from those word sets. The three report methods print unseen words, unseen
 * characters, or unseen words that also hold an unseen character, and main runs only the last one.
 */
package renviza.watson.chinese;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import renviza.util.IOUtils;

public class OOVStatistic {

	/**
	 * Keeps duplicates and token order; for example "a_NN b_VV" gives [a, b], and a line with
	 * leading whitespace also yields an empty first entry.
	 */
	public static List<String> getAllWords(String line) {
		List<String> words = new ArrayList<String>();

		String[] items = line.split("\\s+");
		for (String item : items)
			words.add(item.split("_")[0]);

		return words;
	}

	/**
	 * A sorted set collapses words repeated across lines, so the later reports print in sorted
	 * order.
	 */
	public static Set<String> collectAllWords(String inpath) throws IOException {
		BufferedReader inFile = IOUtils.build_UTF8_InputStream(inpath);
		String line = "";

		Set<String> allWords = new TreeSet<String>();
		while ((line = inFile.readLine()) != null)
			allWords.addAll(getAllWords(line));

		inFile.close();
		return allWords;
	}

	public static Set<Character> collectAllChar(Set<String> allWords) throws IOException {

		Set<Character> chars = new TreeSet<Character>();
		for (String word : allWords) {
			for (int i = 0; i < word.length(); i++) {
				char ch = word.charAt(i);
				if (ch != ' ')
					chars.add(ch);
			}
		}
		return chars;
	}

	/**
	 * A test word counts as unseen only when the exact string is absent from the training set.
	 */
	public static void OOVWord(String trainPath, String testPath) throws IOException {
		Set<String> allTrainWords = collectAllWords(trainPath);
		Set<String> allTestWords = collectAllWords(testPath);

		for (String word : allTestWords) {
			if (allTrainWords.contains(word))
				continue;

			System.out.println(word);
		}
	}

	public static void OOVCharacter(String trainPath, String testPath) throws IOException {
		Set<Character> allTrainChars = collectAllChar(collectAllWords(trainPath));
		Set<Character> allTestChars = collectAllChar(collectAllWords(testPath));

		for (Character ch : allTestChars) {
			if (allTrainChars.contains(ch))
				continue;

			System.out.println(ch);
		}
	}

	/**
	 * Returns true at the first character missing from allChars; an empty word returns false.
	 */
	public static boolean hasUnkChar(String word, Set<Character> allChars) {
		for (int i = 0; i < word.length(); i++) {
			char ch = word.charAt(i);
			if (!allChars.contains(ch))
				return true;
		}
		
		return false;
	}
	
	public static void OOVWordCharacter(String trainPath, String testPath) throws IOException {
		
		Set<String> allTrainWords = collectAllWords(trainPath);
		Set<String> allTestWords = collectAllWords(testPath);
		Set<Character> allTrainChars = collectAllChar(allTrainWords);

		for (String word : allTestWords) {
			if (allTrainWords.contains(word))
				continue;
			// Skips unseen words built only from known characters, so just words holding at least
			// one new character are printed.
			if (!hasUnkChar(word, allTrainChars))
				continue;
			System.out.println(word);
		}
	}

	public static void main(String[] args) throws IOException {

		String trainPath = "/u/jdoe/jdoe1/LDC2016T13_ctb9.0/clean/pos/nw/train.pos";
		String testPath = "/u/jdoe/jdoe1/LDC2016T13_ctb9.0/clean/pos/wb/train.pos";

		OOVWordCharacter(trainPath, testPath);

		System.out.println("DONE!");
	}
}
