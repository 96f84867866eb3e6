/*
 * Runs consistency checks over candidate-chunk dataset files and prints any mismatches to standard
 * output. checkMissingQuestions prints the IDs in the question list that never appear in a dataset
 * file. The other three methods read blocks separated by empty lines: a question line, an optional
 * passages line, then candidate lines. For each candidate they rebuild the token text from the
 * stored word positions and print the question ID, the stored token and the rebuilt token whenever
 * the two differ. They differ only in how a candidate locates its words: an index list, a
 * start/end range over one passage, or a passage number plus a range.
 */
package renviza.watson.wea.rc;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import renviza.util.IOUtils;
import renviza.watson.wea.factoid.FactoidQuestion;

public class CheckDataSet {
	
	/**
	 * Collects the first field of each non-empty dataset line, then prints, in sorted order, each
	 * question ID from the question list that is not among them.
	 */
	public static void checkMissingQuestions() throws IOException {
		String datasetPath = "/nls/p/1172/ws2/qa/search/SQuAD/chunks/dev.lstm.full";
		String questionPath = "/nls/p/1172/ws2/qa/search/SQuAD/dev-question-list.xml.ents.with_ranked_passages";
		BufferedReader inFile = IOUtils.build_UTF8_InputStream(datasetPath);
		String line = "";
		Set<String> allQIDsInDataSet = new TreeSet<>();
		while ((line = inFile.readLine()) != null) {
			if (line.isEmpty()) {
				continue;
			}
			String[] items = line.split("\t");
			String qid = items[0];
			// Lines whose first field is "0" or "1" are not counted as question IDs.
			if (qid.equals("0") || qid.equals("1")) {
				continue;
			}
			allQIDsInDataSet.add(qid);
		}
		inFile.close();
		System.out.print("Loading quesitons ... ");
		List<FactoidQuestion> questions = FactoidQuestion.readQuestions(questionPath);
		System.out.println(" DONE!");
		System.out.println("Number of quesitons: " + questions.size());
		Set<String> allQIDs = new TreeSet<>();
		for (FactoidQuestion question : questions) {
			allQIDs.add(question.getQID());
		}
		for (String qid : allQIDs) {
			if (allQIDsInDataSet.contains(qid)) {
				continue;
			}
			System.out.println(qid);
		}
	}
	
	/**
	 * The question line's fifth field holds the whitespace-tokenized passage. Each candidate's
	 * third field is the expected token and its sixth is a list of word indexes. For example,
	 * indexes "3 4" rebuild words 3 and 4 joined by a space.
	 */
	public static void checkDatasetBasedOnMultipleSentences() throws IOException {
		String datasetPath = "/nls/p/1172/ws2/qa/search/SQuAD/chunks/dev.lstm_multi_sent.full";
		BufferedReader inFile = IOUtils.build_UTF8_InputStream(datasetPath);
		String line = "";
		String questionLine = null;
		List<String> candidates = null;
		while ((line = inFile.readLine()) != null) {
			// An empty line closes a block, so a final block without a trailing empty line is
			// never checked. An empty line before any question line leaves questionLine null, and
			// the split then throws.
			if (line.isEmpty()) {
				// examine each candidate
				String[] questionItems = questionLine.split("\t");
				String qid = questionItems[0];
				String passages = questionItems[4];
				String[] passageWords = passages.split("\\s+");
				for (String candidate : candidates) {
					String[] items = candidate.split("\t");
					String tok = items[2];
					String[] indexes = items[5].split("\\s+");
					String curTok = "";
					for (String index : indexes) {
						// Each index picks one passage word; the leading space this adds is
						// removed by the trim that follows.
						curTok = curTok + " " + passageWords[Integer.valueOf(index)];
					}
					curTok = curTok.trim();
					if (! curTok.equals(tok)) {
						System.out.println(qid + "\t" + tok + "\t" + curTok);
					}
				}
				questionLine = null;
				candidates = null;
				continue;
			}
			// The first line after a block boundary is taken as the question line; every later
			// line up to the next empty line is a candidate.
			if (questionLine == null) {
				questionLine = line;
				candidates = new ArrayList<>();
				continue;
			}
			candidates.add(line);
		}
		
		inFile.close();
	}
	
	/**
	 * Uses the same block format, but each candidate gives a half-open word range in fields five
	 * and six. For example, start 2 and end 5 rebuild words 2, 3 and 4.
	 */
	public static void checkDatasetBasedOnWholePassage() throws IOException {
		String datasetPath = "/nls/p/1172/ws2/qa/search/SQuAD/chunks/dev.3gram_in_top_3_sentence.full";
		BufferedReader inFile = IOUtils.build_UTF8_InputStream(datasetPath);
		String line = "";
		String questionLine = null;
		List<String> candidates = null;
		while ((line = inFile.readLine()) != null) {
			if (line.isEmpty()) {
				// examine each candidate
				String[] questionItems = questionLine.split("\t");
				String qid = questionItems[0];
				String passages = questionItems[4];
				String[] passageWords = passages.split("\\s+");
				for (String candidate : candidates) {
					String[] items = candidate.split("\t");
					String tok = items[2];
					int start = Integer.valueOf(items[4]);
					int end = Integer.valueOf(items[5]);
					String curTok = "";
					for (int index = start; index < end; index++) {
						curTok = curTok + " " + passageWords[index];
					}
					curTok = curTok.trim();
					if (! curTok.equals(tok)) {
						System.out.println(qid + "\t" + tok + "\t" + curTok);
					}
				}
				questionLine = null;
				candidates = null;
				continue;
			}
			if (questionLine == null) {
				questionLine = line;
				candidates = new ArrayList<>();
				continue;
			}
			candidates.add(line);
		}
		
		inFile.close();
	}
	
	/**
	 * Here the line right after the question line holds alternating tab-separated fields, and the
	 * second field of each pair is a passage text. A candidate picks a passage by number in field
	 * five and a half-open word range in fields six and seven.
	 */
	public static void checkDatasetBasedOnMultiSentence() throws IOException {
		String datasetPath = "/nls/p/1172/ws2/qa/search/SQuAD/chunks/dev.individual_sentence.full";
		BufferedReader inFile = IOUtils.build_UTF8_InputStream(datasetPath);
		String line = "";
		String questionLine = null;
		String passagesLine = null;
		List<String> candidates = null;
		while ((line = inFile.readLine()) != null) {
			if (line.isEmpty()) {
				// examine each candidate
				String[] questionItems = questionLine.split("\t");
				String qid = questionItems[0];
				List<String> passages = new ArrayList<>();
				String[] items = passagesLine.split("\t");
				// Takes items 1, 3, 5 and so on. For example, "a\tx y\tb\tz" yields the passages
				// "x y" and "z". An odd field count makes items[i+1] run past the end on the last
				// pair.
				for (int i = 0; i < items.length; i+=2) {
					passages.add(items[i+1]);
				}
				for (String candidate : candidates) {
					items = candidate.split("\t");
					String tok = items[2];
					int passageID = Integer.valueOf(items[4]);
					int start = Integer.valueOf(items[5]);
					int end = Integer.valueOf(items[6]);
					String curTok = "";
					String[] words = passages.get(passageID).split("\\s+");
					for (int index = start; index < end; index++) {
						curTok = curTok + " " + words[index];
					}
					curTok = curTok.trim();
					if (! curTok.equals(tok)) {
						System.out.println(qid + "\t" + tok + "\t" + curTok);
					}
				}
				questionLine = null;
				candidates = null;
				passagesLine = null;
				continue;
			}
			if (questionLine == null) {
				questionLine = line;
				// The passages line is read here directly, so the main loop never sees it as a
				// candidate.
				passagesLine = inFile.readLine();
				candidates = new ArrayList<>();
				continue;
			}
			candidates.add(line);
		}
		
		inFile.close();
	}
	
	/**
	 * Runs only the passage-number variant of the checks.
	 */
	public static void main(String[] args) throws IOException {
		checkDatasetBasedOnMultiSentence();
		System.out.println("DONE!");
	}

}
