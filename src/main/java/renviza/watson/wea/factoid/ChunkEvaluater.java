/*
 * Scores ranked answer chunks or passages against each question's answer patterns and prints top-k
 * accuracy. Patterns arrive as regex alternations and are reduced to plain answer strings by
 * cleanPatterns. Both sides then pass through normalize_for_SQuAD, so matching is done on
 * lowercased text with punctuation and articles removed. evaluateSQuAD finds, for each question,
 * the index of the first matching chunk and tallies it under every cutoff it falls below. main
 * picks a reader by file extension, then runs either this scorer or FactoidQuestion.evaluate.
 */
package renviza.watson.wea.factoid;

import org.kohsuke.args4j.CmdLineException;
import org.kohsuke.args4j.CmdLineParser;
import org.kohsuke.args4j.Option;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import renviza.datastructure.Counter;
import renviza.util.IOUtils;

public class ChunkEvaluater {

	/**
	 * Removed only as whole tokens after the split, so "the" goes but "theory" stays.
	 */
	public static List<String> ignoreWords = Arrays.asList(new String[] { "a", "an", "the" });
	/**
	 * Any character in this set is dropped wherever it appears, even inside a word, so "don't"
	 * becomes "dont".
	 */
	public static String punctuations = "!\"#$%&'()*+,-./:;<=>?@[\\]^_`{|}~";

	public static String normalize_for_SQuAD(String text) {
		/*
		 * same as .lower() + .strip() + replace(!"#$%&'()*+,-./:;<=>?@[\]^_`{|}~", "") + split() +
		 * ignoreWords removal
		 */
		text = text.toLowerCase().trim();

		String newText = "";

		for (int i = 0; i < text.length(); ++i) {
			String curChar = text.charAt(i) + "";
			if (!punctuations.contains(curChar)) {
				newText = newText + curChar;
			}
		}

		// Trimmed again because removing punctuation can leave leading spaces, which would give an
		// empty first token after the split.
		text = newText.trim();

		String[] words = text.split("\\s+");
		List<String> ws = new ArrayList<String>();
		for (String w : words) {
			if (!ignoreWords.contains(w))
				ws.add(w);
		}

		// Joining with single spaces collapses whitespace runs, so texts that differ only in
		// spacing compare equal.
		return String.join(" ", ws);
	}

	/**
	 * Clean the regex pattern. Remove some strange symbols.
	 */
	public static List<String> cleanPatterns(List<String> patterns) {
		// Example with main1's pattern: the wrapper is cut from two characters past the first ")"
		// to one before the last "(", leaving \Q2015\E|\Qthe 2015 season\E. Each alternative then
		// loses its quoting and is normalized, giving [2015, 2015 season].
		List<String> ps = new ArrayList<String>();
		for (String pattern : patterns) {

			if (pattern.startsWith("(\\s|^)") && pattern.endsWith("(\\W|$)")) {
				pattern = pattern.substring(pattern.indexOf(")") + 2, pattern.lastIndexOf("(") - 1).trim();
			}

			for (String p : pattern.split("\\|")) {
				// Each alternative keeps the text after its first "Q" up to its last backslash,
				// which sits just before "E".
				if (pattern.startsWith("\\Q") && pattern.endsWith("\\E")) {
					p = p.substring(p.indexOf("Q") + 1, p.lastIndexOf("\\")).trim();
				}
				ps.add(normalize_for_SQuAD(p));
			}
		}
		return ps;
	}

	/**
	 * Same extraction as cleanPatterns, but it only lowercases, so punctuation and articles stay
	 * in the results.
	 */
	public static List<String> cleanPatterns_noNorm(List<String> patterns) {
		List<String> ps = new ArrayList<String>();
		for (String pattern : patterns) {

			if (pattern.startsWith("(\\s|^)") && pattern.endsWith("(\\W|$)")) {
				pattern = pattern.substring(pattern.indexOf(")") + 2, pattern.lastIndexOf("(") - 1).trim();
			}

			for (String p : pattern.split("\\|")) {
				if (pattern.startsWith("\\Q") && pattern.endsWith("\\E")) {
					p = p.substring(p.indexOf("Q") + 1, p.lastIndexOf("\\")).trim();
				}
				ps.add(p.toLowerCase());
			}
		}
		return ps;
	}

	/**
	 * Expects patterns already run through cleanPatterns, because only the passage is normalized
	 * here. Returns true if any pattern occurs anywhere inside the passage as a substring.
	 */
	public static boolean judge_SQuAD_passage(String passage, List<String> patterns) {
		/*
		 * patterns: List of clean and normalized Answers. Patterns are separated by | and already removed QQQQ.
		 */
		passage = normalize_for_SQuAD(passage);
		for (String pattern : patterns) {
			if (passage.contains(pattern)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The whole normalized chunk must equal a pattern: "the 2015 season" matches "2015 season",
	 * but "in 2015" does not match "2015".
	 */
	public static boolean judge_SQuAD_chunk(String chunk, List<String> patterns) {
		/*
		 * patterns: List of clean and normalized Answers. Patterns are separated by | and already removed QQQQ.
		 */
		chunk = normalize_for_SQuAD(chunk);
		for (String pattern : patterns) {
			if (chunk.equals(pattern)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * When outpath is non-null, writes one tab-separated decision row per chunk, and the file is
	 * closed after all questions are done.
	 */
	public static void evaluateSQuAD(List<FactoidQuestion> questions, String outpath, boolean evalPassage)
			throws IOException {
		BufferedWriter outFile = null;
		if (outpath != null) {
			outFile = IOUtils.build_UTF8_OutputStream(outpath);
		}
		int total = questions.size();
		// A question counts at k when its first correct chunk has an index below k.
		int[] kbest = { 1, 3, 5, 10, 50, 100, 200, 500, 1000, 1500, 2000 };
		Counter<Integer> correctCounter = new Counter<Integer>();
		for (FactoidQuestion question : questions) {
			List<String> chunks = question.getChunks();

			List<String> patterns = question.getPatterns();
			patterns = cleanPatterns(patterns);
			String questionID = question.getQID();

			// The sentinel is larger than every cutoff, so a question with no matching chunk is
			// counted at none of them.
			int firstCorrect = 1000000;
			for (int i = 0; i < chunks.size(); ++i) {
				String chunk = chunks.get(i);

				boolean judgement = false;
				if (evalPassage) {
					// Passage mode tests substring containment and records the first pattern
					// found, or an empty string if none matches.
					String passageText = FactoidQuestion.extractAnswer(chunk);
					passageText = normalize_for_SQuAD(passageText);

					judgement = false;

					String matchedChunk = "";
					for (String pattern : patterns) {
						if (passageText.contains(pattern)) {
							matchedChunk = pattern;
							judgement = true;
							break;
						}
					}

					if (outFile != null) {
						// QID, evalRes, matchedChunk
						outFile.write(questionID + "\t" + (judgement ? 1 : 0) + "\t" + matchedChunk + "\n");
					}
				} else {
					// Chunk mode accepts only an exact match against a pattern.
					String curChunk = FactoidQuestion.extractChunk(chunk);
					curChunk = normalize_for_SQuAD(curChunk);

					judgement = false;
					for (String pattern : patterns) {
						if (curChunk.equals(pattern)) {
							judgement = true;
							break;
						}
					}
					if (outFile != null) {
						// QID, chunk, evalRes
						outFile.write(questionID + "\t" + curChunk + "\t" + (judgement ? 1 : 0) + "\n");
					}
				}

				// Only the lowest matching index is kept. For example, matches at 2 and 7 count at
				// k = 3 and above, but not at k = 1.
				if (judgement && firstCorrect > i) {
					firstCorrect = i;
				}
			}

			for (int k : kbest) {
				if (firstCorrect < k) {
					// correct at top-k.
					correctCounter.add(k);
				}
			}
		}

		if (outFile != null) {
			outFile.close();
		}

		for (int k : kbest) {
			double correct = correctCounter.getCount(k);
			// total includes questions that have no chunks. An empty question list gives 0/0, so
			// every line prints NaN.
			double accuracy = correct / total * 100;
			System.out.println(String.format("top-%d\t%.2f", k, accuracy));
		}

	}

	/**
	 * An input name ending in .fof selects the FOF reader, and then no .decision path is passed
	 * on.
	 */
	@Option(name = "-in", usage = ".", required = true)
	String inPath = null;

	@Option(name = "-passage", usage = ".")
	boolean evalPassage = false;

	/**
	 * "SQuAD" selects evaluateSQuAD; any other value goes to FactoidQuestion.evaluate.
	 */
	@Option(name = "-mode", usage = ".")
	String mode = "QA";

	public static void main(String[] args) throws IOException {
		ChunkEvaluater cmdOptions = new ChunkEvaluater();
		CmdLineParser cmdParser = new CmdLineParser(cmdOptions);

		try {
			// A missing -in or an unknown option prints the stack trace and the usage, then exits
			// with status -1.
			cmdParser.parseArgument(args);

		} catch (CmdLineException e) {
			e.printStackTrace();
			System.out.println("---------------Chunk Evaluater---------------");
			System.out.println("Usages:");
			cmdParser.printUsage(System.out);
			System.out.println("----------------------------------------------------------------------");
			System.exit(-1);
		}

		List<FactoidQuestion> questions = null;

		if (cmdOptions.inPath.endsWith(".fof")) {
			questions = FactoidQuestion.readQuestionsFromFOFFile(cmdOptions.inPath);
		} else {
			questions = FactoidQuestion.readQuestions(cmdOptions.inPath);
		}

		if (cmdOptions.mode.equals("SQuAD")) {

			if (cmdOptions.inPath.endsWith(".fof")) {
				evaluateSQuAD(questions, null, cmdOptions.evalPassage);
			} else {
				evaluateSQuAD(questions, cmdOptions.inPath + ".decision", cmdOptions.evalPassage);
			}

		} else {
			if (cmdOptions.inPath.endsWith(".fof")) {
				FactoidQuestion.evaluate(questions, cmdOptions.evalPassage);
			} else {
				FactoidQuestion.evaluate(questions, cmdOptions.inPath + ".decision", cmdOptions.evalPassage);
			}
		}

		System.out.println("DONE!");
	}

	/**
	 * Prints the sample sentence, its normalized form, and the cleaned form of a quoted
	 * alternation pattern.
	 */
	public static void main1(String[] args) throws IOException {
		String text = "I am a . research .stuff member at IBM.";
		System.out.println(text);
		System.out.println(normalize_for_SQuAD(text));
		System.out.println(text.contains("stuff"));

		List<String> patterns = Arrays.asList(new String[] { "(\\s|^)(\\Q2015\\E|\\Qthe 2015 season\\E)(\\W|$)" });
		System.out.println(cleanPatterns(patterns));
	}
}
