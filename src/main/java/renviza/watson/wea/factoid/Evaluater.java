/*
 * Scores factoid question answering by top-k accuracy and loads question sets, each as a TreeMap
 * from QID to a pair of question text and answer regex patterns, from several formats. One scorer
 * takes ranks already written to a log. The other fetches each ranked document's text over TCP and
 * takes the 1-based position of the first one whose text passes judgeAnswerWithPatterns as the
 * rank. Both then count, for each cutoff k, the questions whose rank is nonzero and at most k, and
 * print that count as a percentage of all questions. evaluate_with_TCP_server sets the static
 * DocumentFetcher.ipAdress before any fetch.
 */
package renviza.watson.wea.factoid;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Pattern;

import renviza.datastructure.Pair;
import renviza.datastructure.Triple;
import renviza.util.IOUtils;
import renviza.util.StrUtils;
import renviza.watson.knn.UniformFormat;

public class Evaluater {
	/**
	 * Expects log lines such as "Question 7 3 ...", where the second token is the QID and the
	 * third is the rank; every other line is ignored.
	 */
	public static void evaluate_based_on_abe_file(String inpath) throws IOException {
		Map<Integer, Integer> qid_rank_map = new TreeMap<Integer, Integer>();
		BufferedReader inFile = IOUtils.build_UTF8_InputStream(inpath);
		String line;
		while ((line = inFile.readLine()) != null) {
			if (!line.startsWith("Question "))
				continue;
			String[] items = line.split("\\s+");
			int qid = Integer.valueOf(items[1]);
			int rank = Integer.valueOf(items[2]);
			// Only the first rank logged for a QID counts; later lines for the same QID are
			// skipped.
			if (qid_rank_map.containsKey(qid))
				continue;
			qid_rank_map.put(qid, rank);
		}
		inFile.close();

		// The total includes questions with rank 0, so unanswered questions lower every accuracy
		// figure.
		int total = qid_rank_map.size();
		List<Integer> top_ks = Arrays.asList(1, 3, 5, 10, 20, 50, 100, 200, 300, 500, 1000);
		Map<Integer, Integer> top_k_correct = new TreeMap<Integer, Integer>();
		for (int qid : qid_rank_map.keySet()) {
			int rank = qid_rank_map.get(qid);
			// Rank 0 means no correct answer was found, so the question adds to no cutoff.
			if (rank == 0)
				continue;
			// A question is counted at every cutoff not below its rank, e.g. rank 4 adds one to
			// Top-5 through Top-1000 but not to Top-1 or Top-3.
			for (int top_k : top_ks) {
				if (top_k < rank)
					continue;
				int count = 0;
				if (top_k_correct.containsKey(top_k))
					count = top_k_correct.get(top_k);
				top_k_correct.put(top_k, count + 1);
			}
		}

		System.out.println("Total:\t" + total);
		for (int top_k : top_ks) {
			int correct = 0;
			if (top_k_correct.containsKey(top_k))
				correct = top_k_correct.get(top_k);
			// E.g. 40 correct out of 50 prints 80.00; an empty log makes total 0, and the double
			// division gives NaN.
			double accuracy = (double) correct / total * 100.0;
			System.out.println(String.format("Top-%d:\t%.2f", top_k, accuracy));
		}
	}

	/**
	 * Read questions from xml file
	 * 
	 * @param inpath
	 * @throws Exception
	 */
	public static Map<String, Pair<String, List<String>>> readQuestions_backup(String inpath, boolean removeNoAnswer)
			throws Exception {
		Map<String, Pair<String, List<String>>> questions = new TreeMap<String, Pair<String, List<String>>>();
		BufferedReader inFile = IOUtils.build_UTF8_InputStream(inpath);
		try {
		String line;
		while ((line = inFile.readLine()) != null) {
			if (!line.startsWith("<Q>"))
				continue;
			// The line after "<Q>" holds the QID between its first '>' and its last '<'.
			line = inFile.readLine().trim();
			String QID = line.substring(line.indexOf(">") + 1, line.lastIndexOf("<"));
			line = inFile.readLine();
			if (!line.startsWith("<QUE>"))
				throw new Exception("Format error. Should be <QUE>");
			String text = null;
			// Each question line is trimmed, and the lines are joined with newlines until the
			// closing tag.
			while (!(line = inFile.readLine()).startsWith("</QUE>")) {
				line = line.trim();
				if (text == null)
					text = line;
				else
					text += "\n" + line;
			}

			line = inFile.readLine();
			if (!line.startsWith("<QPATS>"))
				throw new Exception("Format error. Should be <QPATS>");
			List<String> patterns = new ArrayList<String>();
			while (!(line = inFile.readLine()).startsWith("</QPATS>")) {
				line = line.trim();
				if (!line.startsWith("<QPAT>"))
					throw new Exception("Format error. Should be <QPAT>");
				// Keeps the text between the first '>' and the last '<', so the pattern itself is
				// used as a raw regex.
				String pattern = line.substring(line.indexOf(">") + 1, line.lastIndexOf("<"));

				// the pattern has to be bounded by whitespace or the text ends
				pattern = "(^|\\s)(" + pattern + ")($|\\s)";
				patterns.add(pattern);
			}
			// The check comes before text normalization, so dropped questions are never
			// normalized.
			if (removeNoAnswer && patterns.isEmpty())
				continue;

			// Removes the class labels first, then lowercases, then applies StrUtils.concatenate.
			text = StrUtils.removeSIREClassLabel(text).toLowerCase();
			text = StrUtils.concatenate(text);
			questions.put(QID, new Pair<String, List<String>>(text, patterns));
		}
		} finally {
			// Closing in finally also covers the format exceptions thrown above.
			inFile.close();
		}

		return questions;
	}

	public static Map<String, Pair<String, List<String>>> readQuestions(String inpath, boolean removeNoAnswer)
			throws Exception {
		Map<String, Pair<String, List<String>>> questions = new TreeMap<String, Pair<String, List<String>>>();
		// FactoidQuestion.readQuestions does the parsing; its text and patterns are stored
		// unchanged, and a repeated QID replaces the earlier entry.
		List<FactoidQuestion> qs = FactoidQuestion.readQuestions(inpath);
		for (FactoidQuestion question : qs) {
			String QID = question.getQID();
			String questionText = question.getQuestionText();
			List<String> patterns = question.getPatterns();
			if (removeNoAnswer && patterns.isEmpty())
				continue;
			questions.put(QID, new Pair<String, List<String>>(questionText, patterns));
		}

		return questions;
	}

	/**
	 * Read questions from tsv file.
	 * 
	 * @param inpath
	 * @param removeNoAnswer
	 * @throws Exception
	 */
	public static Map<String, Pair<String, List<String>>> readQuestionsFromTSV(String inpath, boolean removeNoAnswer)
			throws Exception {
		Map<String, Pair<String, List<String>>> questions = new TreeMap<String, Pair<String, List<String>>>();
		List<String> lines = IOUtils.readLines(inpath);
		for (String line : lines) {
			// Each line needs at least four tab-separated fields: the QID, two text fields joined
			// back with a tab, and the answer regex.
			String[] items = line.split("\t");

			String QID = items[0].trim();
			String questionText = items[1].trim() + "\t" + items[2].trim();

			// Reconstruct patterns from regex string
			String curPattern = items[3].trim();
			// Strips the boundary groups around the alternatives. For "(^|\s)(a|b)($|\s)", the
			// first ')' is at 5, so the cut from 7 gives "a|b)($|\s)". In that string the last '('
			// is at 4, and the cut to 3 leaves "a|b".
			curPattern = curPattern.substring(curPattern.indexOf(")") + 2);
			curPattern = curPattern.substring(0, curPattern.lastIndexOf("(") - 1);
			String[] ps = curPattern.split("\\|");
			// Starting from null keeps a '|' off the front of the first alternative.
			curPattern = null;
			for (String p : ps) {
				if (curPattern == null)
					curPattern = Pattern.quote(p);
				else
					curPattern = curPattern + "|" + Pattern.quote(p);
			}
			// The trailing \W lets punctuation right after the answer still match.
			curPattern = "(\\s|^)(" + curPattern + ")(\\W|$)";

			List<String> patterns = new ArrayList<String>();
			patterns.add(curPattern);

			if (removeNoAnswer && patterns.isEmpty())
				continue;
			questions.put(QID, new Pair<String, List<String>>(questionText, patterns));
		}

		return questions;
	}

	/**
	 * Check if java regular expression works well
	 */
	public static void checkJavaRegularExpression(String logFilePath, String questionPath) throws Exception {
		Map<String, Pair<String, List<String>>> questions = readQuestions(questionPath, false);

		BufferedReader logFile = IOUtils.build_UTF8_InputStream(logFilePath);
		String line;
		while ((line = logFile.readLine()) != null) {
			if (!line.startsWith("Question "))
				continue;
			// Log lines carry the answer text after " ::: ", which is five characters long; lines
			// without it are echoed as they are.
			int position = line.indexOf(" ::: ");
			if (position == -1) {
				System.out.println(line);
				continue;
			}
			String head = line.substring(0, position);
			String[] items = head.split("\\s+");
			String text = line.substring(position + 5);

			String qid = items[1];
			// Every QID in the log must be in the question file.
			List<String> patterns = questions.get(qid).getSecond();
			boolean matched = SearchWithLuceneIndex.judgeAnswerWithPatterns(text, patterns);

			if (matched)
				continue;

			// Only text that fails the pattern check is printed, followed by its patterns and a
			// separator.
			System.out.println(head);
			System.out.println(text);
			System.out.println(patterns);
			System.out.println("=======================");
		}
		logFile.close();
	}

	/**
	 * Evaluation when documents are indexed in a tcp server
	 * 
	 * @param questionPath
	 * @param ranklistPath
	 * @param TCPServerAddress
	 * @throws Exception
	 */
	public static void evaluate_with_TCP_server(String questionPath, String ranklistPath, String TCPServerAddress)
			throws Exception {
		// The server address must be set before readDocFromTCPClinent is called below.
		DocumentFetcher.ipAdress = TCPServerAddress;

		Map<String, Pair<String, List<String>>> questions = readQuestions(questionPath, false);
		List<Triple<String, List<String>, List<String>>> ranklists = UniformFormat.readRankList(ranklistPath, 200,
				false);
		Map<String, Integer> qid_rank_map = new TreeMap<String, Integer>();

		// The total is taken from the question file, so questions missing from the rank list count
		// as misses.
		int total = questions.size();

		for (Triple<String, List<String>, List<String>> curRankLists : ranklists) {
			String qid = curRankLists.getFirst();
			List<String> patterns = questions.get(qid).getSecond();
			List<String> aids = curRankLists.getThird();
			// Rank stays 0 when none of the listed ids yields matching text.
			int rank = 0;
			for (int i = 0; i < aids.size(); i++) {
				String docText = DocumentFetcher.readDocFromTCPClinent(aids.get(i));
				boolean isCorrect = SearchWithLuceneIndex.judgeAnswerWithPatterns(docText, patterns);
				if (isCorrect) {
					// The rank is 1-based: a match at index 0 gives rank 1.
					rank = i + 1;
					break;
				}
			}
			if (rank == -1)
				continue;
			qid_rank_map.put(qid, rank);
		}

		// These cutoffs stop at 200, the number also passed to readRankList.
		List<Integer> top_ks = Arrays.asList(1, 3, 5, 10, 20, 50, 100, 200);
		Map<Integer, Integer> top_k_correct = new TreeMap<Integer, Integer>();
		for (String qid : qid_rank_map.keySet()) {
			int rank = qid_rank_map.get(qid);
			if (rank == 0)
				continue;
			for (int top_k : top_ks) {
				if (top_k < rank)
					continue;
				int count = 0;
				if (top_k_correct.containsKey(top_k))
					count = top_k_correct.get(top_k);
				top_k_correct.put(top_k, count + 1);
			}
		}

		System.out.println("Total:\t" + total);
		for (int top_k : top_ks) {
			int correct = 0;
			if (top_k_correct.containsKey(top_k))
				correct = top_k_correct.get(top_k);
			double accuracy = (double) correct / total * 100.0;
			System.out.println(String.format("Top-%d:\t%.2f", top_k, accuracy));
		}
	}

	public static void main(String[] args) throws Exception {
		String questionPath;
		String ranklistPath;
		String TCPServerAddress;

		questionPath = "/nls/p/1172/ws2/qa/questions/trec12.xml.tok";
		ranklistPath = "/5mb/e/qaRanker01/factoid/search/trec12.ranklist";
		TCPServerAddress = "docserver.example";
		// Runs the TCP-server evaluation on fixed question, rank-list and server settings.
		Evaluater.evaluate_with_TCP_server(questionPath, ranklistPath, TCPServerAddress);

		System.out.println("DONE!");
	}

}
