/*
 * Counts word or character n-grams over many files and uses the counts to pair rare phrases with
 * frequent ones. collecNgramCountParallel reads a list of paths, splits it into slices counted by
 * CollectNgramsForManyFiles tasks, and sums their maps. output writes the sums sorted by count,
 * and readNgramCount reads that format back through a threshold filter. The static fields
 * isCharactorBased, lowestOrder and hightestOrder are read directly by the counting code, so they
 * must hold their final values before counting starts. main picks one of three modes and chains
 * these steps.
 */
package renviza.matchphrase;

import org.kohsuke.args4j.CmdLineException;
import org.kohsuke.args4j.CmdLineParser;
import org.kohsuke.args4j.Option;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

import renviza.datastructure.span;
import renviza.threads.WorkQueueResult;
import renviza.util.IOUtils;
import renviza.util.NumUtils;

public class RareNgramReplacement {

	/**
	 * Counts the n-grams of the files at indexes start (inclusive) to end (exclusive) of the
	 * shared path list into its own map, so tasks share no mutable map; when charSet is non-null,
	 * only n-grams with at least one token in it are counted.
	 */
	static class CollectNgramsForManyFiles implements Callable<Map<String, Integer>> {
		List<String> filePaths;
		int start;
		int end;
		Set<String> charSet;

		public CollectNgramsForManyFiles(List<String> filepaths, int s, int e, Set<String> charSet) {
			this.filePaths = filepaths;
			this.start = s;
			this.end = e;
			this.charSet = charSet;
		}

		@Override
		public Map<String, Integer> call() throws Exception {
			Map<String, Integer> ngram_count = new HashMap<String, Integer>();
			for (int i = start; i < end; i++) {
				String inpath = filePaths.get(i);
				BufferedReader inFile = IOUtils.build_UTF8_InputStream(inpath);
				String line = "";
				while ((line = inFile.readLine()) != null) {
					if (isCharactorBased) {
						line = deleteSpaces(line);
					}
					String[] words = null;
					int sentenceLength = line.length();
					// A line with no space, which includes every line after deleteSpaces, is split
					// into single characters used as tokens, and keys are those tokens joined by
					// spaces: "abcd" at order 3 yields "a b c" and "b c d".
					if (!line.contains(" ")) {
						words = new String[line.length()];
						for (int j = 0; j < line.length(); j++) {
							words[j] = "" + line.charAt(j);
						}
					} else {
						// Splitting on a single space keeps an empty token for each extra space
						// between words, and such tokens count toward the order.
						words = line.trim().split(" ");
						sentenceLength = words.length;
					}
					for (int n = lowestOrder; n <= hightestOrder; n++) {
						// Start positions run while n tokens remain: 5 tokens at order 3 give
						// starts 0, 1 and 2, and a line shorter than n adds nothing.
						for (int s = 0; s <= sentenceLength - n; s++) {
							int e = s + n;
							String ngram = "";
							boolean contain = false;
							for (int j = s; j < e; j++) {
								ngram += words[j] + " ";
								// One matching token anywhere in the window is enough to mark it.
								if (charSet != null && charSet.contains(words[j])) {
									contain = true;
								}
							}
							ngram = ngram.trim();
							// with a charSet, only ngrams containing one of its items are counted
							if (charSet == null || contain) {
								int count = 0;
								if (ngram_count.containsKey(ngram)) {
									count = ngram_count.get(ngram);
								}
								ngram_count.put(ngram, count + 1);
							}
						}
					}
				}
				inFile.close();
			}
			return ngram_count;
		}
	}

	/**
	 * Delete all the spaces in a line
	 */
	public static String deleteSpaces(String line) {
		// Only the ' ' character is dropped; tabs and other whitespace stay in the result.
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < line.length(); i++) {
			char ch = line.charAt(i);
			if (ch != ' ') {
				sb.append(ch);
			}
		}
		return sb.toString();
	}

	/**
	 * Single-threaded counter over one file with the same orders, except that a line without
	 * spaces yields contiguous substrings as keys, so "abcd" at order 3 gives "abc" and "bcd", and
	 * no charSet filter applies.
	 */
	public static Map<String, Integer> collectNgramForOneFile(String inpath) throws IOException {
		Map<String, Integer> ngram_count = new HashMap<String, Integer>();
		BufferedReader inFile = IOUtils.build_UTF8_InputStream(inpath);
		String line = "";
		while ((line = inFile.readLine()) != null) {
			if (isCharactorBased) {
				line = deleteSpaces(line);
			}
			String[] words = null;
			int sentenceLength = line.length();
			if (line.contains(" ")) {
				words = line.trim().split(" ");
				sentenceLength = words.length;
			}
			for (int n = lowestOrder; n <= hightestOrder; n++) {
				for (int s = 0; s <= sentenceLength - n; s++) {
					int e = s + n;
					String ngram = "";
					if (line.contains(" ")) {
						for (int i = s; i < e; i++) {
							ngram += words[i] + " ";
						}
						ngram = ngram.trim();
					} else {
						ngram = line.substring(s, e);
					}
					int count = 0;
					if (ngram_count.containsKey(ngram)) {
						count = ngram_count.get(ngram);
					}
					ngram_count.put(ngram, count + 1);
				}
			}
		}
		inFile.close();
		return ngram_count;
	}

	/**
	 * Counts with no charSet, so every n-gram is kept.
	 */
	public static Map<String, Integer> collecNgramCountParallel(String fofPath, int numThreads) throws IOException {
		return collecNgramCountParallel(fofPath, numThreads, null);
	}

	public static Map<String, Integer> collecNgramCountParallel(String fofPath, int numThreads, Set<String> charSet)
			throws IOException {
		// Blank lines in the list file are skipped and each path is trimmed.
		List<String> files = new ArrayList<String>();
		BufferedReader fofInFile = IOUtils.build_UTF8_InputStream(fofPath);
		String line = "";
		while ((line = fofInFile.readLine()) != null) {
			if (!line.trim().isEmpty())
				files.add(line.trim());
		}
		fofInFile.close();
		// Each of the numThreads tasks takes miniBatch paths, with the end clamped to the list
		// size; with 10 paths and a batch of 3, the slices are [0,3), [3,6), [6,9) and [9,10). A
		// slice whose start is at or past the end runs no loop and returns an empty map.
		int miniBatch = NumUtils.upperBound((float) files.size() / numThreads);
		WorkQueueResult<Map<String, Integer>> wq = new WorkQueueResult<Map<String, Integer>>(numThreads);

		for (int i = 0; i < numThreads; i++) {
			int start = i * miniBatch;
			int end = start + miniBatch;
			if (end > files.size()) {
				end = files.size();
			}
			FutureTask<Map<String, Integer>> task = new FutureTask<Map<String, Integer>>(new CollectNgramsForManyFiles(
					files, start, end, charSet));
			wq.submit(task);
		}

		Map<String, Integer> ngram_count = new HashMap<String, Integer>();
		// Results are merged in submission order. A task that throws stops the work queue and the
		// failure is rethrown as an IOException.
		for (Future<Map<String, Integer>> task : wq.getTasks()) {
			try {
				Map<String, Integer> cur_ngram_count = task.get();
				// Counts for the same n-gram from different tasks are added together.
				for (String ngram : cur_ngram_count.keySet()) {
					int curCount = cur_ngram_count.get(ngram);
					int count = 0;
					if (ngram_count.containsKey(ngram)) {
						count = ngram_count.get(ngram);
					}
					ngram_count.put(ngram, count + curCount);
				}
			} catch (InterruptedException e) {
				wq.finishWork();
				throw new IOException(e);
			} catch (ExecutionException e) {
				wq.finishWork();
				// The task's own exception is unwrapped first, so the IOException carries the
				// underlying cause.
				throw new IOException(e.getCause());
			}
		}
		wq.finishWork();
		return ngram_count;
	}

	public static void output(Map<String, Integer> ngram_count, String outpath) throws IOException {
		// Sorting is by descending count, and Collections.sort is stable, so equal counts keep the
		// map's iteration order. Each written line is the key, a tab and the count, the format
		// readNgramCount parses.
		ArrayList<Map.Entry<String, Integer>> entries = new ArrayList<Map.Entry<String, Integer>>(ngram_count.entrySet());
		Collections.sort(entries, new Comparator<Map.Entry<String, Integer>>() {

			@Override
			public int compare(Map.Entry<String, Integer> o1, Map.Entry<String, Integer> o2) {
				return o2.getValue() - o1.getValue();
			}
		});
		BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outpath);
		for (Map.Entry<String, Integer> e : entries) {
			outFile.write(e.getKey() + "\t" + e.getValue() + "\n");
		}
		outFile.close();
	}

	public static Map<String, Integer> readNgramCount(String inpath, boolean lessthan, int threshold)
			throws IOException {
		// With lessthan true, entries with a count of at most threshold are kept; otherwise those
		// with at least threshold are kept. At threshold 2, counts 1 and 2 pass the first test,
		// and 2 and 3 pass the second. A line without a tab or with a non-numeric count throws,
		// and a repeated key keeps its last count.
		Map<String, Integer> ngram_count = new HashMap<String, Integer>();
		BufferedReader inFile = IOUtils.build_UTF8_InputStream(inpath);
		String line = "";
		try {
		while ((line = inFile.readLine()) != null) {
			String[] items = line.split("\t");
			String key = items[0];
			int value = Integer.valueOf(items[1]);
			if (lessthan && value > threshold) {
				continue;
			} else if (!lessthan && value < threshold) {
				continue;
			} else {
				ngram_count.put(key, value);
			}
		}
		} finally {
			inFile.close();
		}
		return ngram_count;
	}

	/**
	 * Applies the readNgramCount threshold rule to a map already in memory and returns only the
	 * kept keys.
	 */
	public static Set<String> ngramPruning(Map<String, Integer> ngram_count, boolean lessthan, int threshold) {
		Set<String> ngrams = new HashSet<String>();
		for (String ngram : ngram_count.keySet()) {
			int value = ngram_count.get(ngram);
			if (lessthan && value > threshold) {
				continue;
			} else if (!lessthan && value < threshold) {
				continue;
			} else {
				ngrams.add(ngram);
			}
		}
		return ngrams;
	}

	/**
	 * Collect all the charactors of the ngrams; ngrams containing spaces are
	 * split into words instead
	 */
	public static Set<String> getAllCharactors(Set<String> ngrams) {
		// Tokens are cut by the same rule as the counting task, so the set can serve as its
		// charSet: "abc" adds a, b and c, while "x  y" adds x and y because \\s+ absorbs repeated
		// whitespace.
		Set<String> charactors = new HashSet<String>();
		for (String ngram : ngrams) {
			String[] words = null;
			if (!ngram.contains(" ")) {
				words = new String[ngram.length()];
				for (int i = 0; i < ngram.length(); i++) {
					words[i] = "" + ngram.charAt(i);
				}
			} else {
				words = ngram.trim().split("\\s+");
			}
			for (String word : words) {
				charactors.add(word);
			}
		}
		return charactors;
	}

	/**
	 * Counts the n-grams of one training file and builds a PhraseMemory from all counted keys. For
	 * each line of a second file, it prints the line, then each span from allPossibleFuzzyMaxMatch
	 * with its text and matched phrases.
	 */
	public static void main1(String[] args) throws IOException {
		String baseDir = "C:/user/document/2014-05-28SystemOpen/data/PennSplit/";
		RareNgramReplacement.isCharactorBased = false;
		String trainpath = baseDir + "train.seg";
		System.out.print("Collect all the ngrams ... ");
		Map<String, Integer> ngram_count = collectNgramForOneFile(trainpath);
		System.out.println("DONE!");
		System.out.print("Building a phrase memory ... ");
		PhraseMemory phraseTrie = new PhraseMemory(ngram_count.keySet());
		System.out.println("DONE!");
		String testpath = baseDir + "dev.seg";
		BufferedReader inFile = IOUtils.build_UTF8_InputStream(testpath);
		String line = "";
		while ((line = inFile.readLine()) != null) {
			System.out.println(line);
			if (isCharactorBased) {
				line = deleteSpaces(line);
			}
			String[] words = null;
			// Span bounds index words when the line has spaces and characters otherwise, matching
			// how the text is cut below.
			if (line.contains(" ")) {
				words = line.trim().split(" ");
			}
			List<span<List<TrieNode>>> spans = phraseTrie.allPossibleFuzzyMaxMatch(line);
			for (span<List<TrieNode>> span : spans) {
				int start = span.getStart();
				int end = span.getEnd();
				List<TrieNode> matchPhrases = span.getLabel();
				String ngram = "";
				if (line.contains(" ")) {
					for (int i = start; i < end; i++) {
						ngram += words[i] + " ";
					}
					ngram = ngram.trim();
				} else {
					ngram = line.substring(start, end);
				}
				System.out.print("<" + start + " ," + end + ", " + ngram + ">");
				for (int i = 0; i < matchPhrases.size(); i++) {
					System.out.print(" | " + matchPhrases.get(i).outputPhrase(phraseTrie.vocabulary));
				}
				System.out.println();
			}
			System.out.println();
		}
		inFile.close();
		System.out.println("DONE!");
	}

	// ------parameter configuration------//

	@Option(name = "-isCharactorBased")
	public static boolean isCharactorBased = false;

	/**
	 * No need to changing parameters
	 */
	@Option(name = "-lowestOrder")
	public static int lowestOrder = 3;
	/**
	 * Counting covers every order from lowestOrder to hightestOrder inclusive, so windows of 3 to
	 * 7 tokens by default.
	 */
	@Option(name = "-hightestOrder")
	public static int hightestOrder = 7;

	/**
	 * Number of counting tasks, also the size given to the work queue.
	 */
	@Option(name = "-numThreads")
	public int numThreads = 32;

	/**
	 * Three modes are provided: 1. collectphrase: Collecting momolingual ngrams
	 * 2. collectraraphrase: Given parallel ngram count, extracting bilingual
	 * rare ngrams 3. replacephrase: Replacing rare phrases
	 * */
	@Option(name = "-mode")
	public String mode = "collectphrase";

	/**
	 * For collectphrase or collectraraphrase
	 */
	@Option(name = "-fof")
	public String fofpath;
	@Option(name = "-out")
	public String outpath;

	/**
	 * For collectraraphrase and replacephrase
	 */
	@Option(name = "-parallel")
	public String parallelPhrasePath;
	@Option(name = "-monolingual")
	public String monolingualPhrasePath;
	/**
	 * Parallel n-grams are rare when their count is at most this value.
	 */
	@Option(name = "-paraThreshold")
	public int paraThreshold = 2;
	/**
	 * Monolingual n-grams enter the phrase memory only when their count is at least this value.
	 */
	@Option(name = "-monoThreshold")
	public int monoThreshold = 20;

	/**
	 * A parse failure prints usage and exits with -1; a mode other than the three listed runs no
	 * step and only prints the closing message.
	 */
	public static void main(String[] args) throws IOException {
		RareNgramReplacement options = new RareNgramReplacement();
		CmdLineParser cmdParser = new CmdLineParser(options);

		try {
			cmdParser.parseArgument(args);
		} catch (CmdLineException e) {
			System.out.println("---------------Rare Ngram Detection---------------");
			System.out.println("Usages:");
			cmdParser.printUsage(System.out);
			System.out.println("----------------------------------------------------------------------");
			System.exit(-1);
		}

		System.out.println("isCharactorBased: " + isCharactorBased);
		if (options.mode.equals("collectphrase")) {
			System.out.print("Collect all the ngrams ... ");
			Map<String, Integer> ngram_count = collecNgramCountParallel(options.fofpath, options.numThreads);
			System.out.println("DONE!");
			System.out.print("Output the phrases ... ");
			output(ngram_count, options.outpath);
			System.out.println("DONE!");
		} else if (options.mode.equals("collectraraphrase")) {
			System.out.print("Reading parallel_ngram_count ... ");
			Map<String, Integer> para_ngram_count = readNgramCount(options.parallelPhrasePath, true,
					options.paraThreshold);
			System.out.println("DONE!");
			System.out
					.print("Collect all charactors occur in rare phrase (we will use this for monolingual pruning) ... ");
			// Every character or word seen in a rare parallel n-gram joins the filter, so only
			// monolingual n-grams sharing one of them get counted.
			Set<String> charSet = getAllCharactors(para_ngram_count.keySet());
			System.out.println("DONE!");
			// Dropping the reference lets the parallel counts be collected before monolingual
			// counting fills memory; System.gc only requests a collection.
			para_ngram_count = null;
			System.gc();
			System.out.print("Collect all the ngrams ... ");
			Map<String, Integer> ngram_count = collecNgramCountParallel(options.fofpath, options.numThreads, charSet);
			System.out.println("DONE!");
			System.out.print("Output the phrases ... ");
			output(ngram_count, options.outpath);
			System.out.println("DONE!");
		} else if (options.mode.equals("replacephrase")) {
			System.out.print("Building a phrase memory ... ");
			Map<String, Integer> mono_ngram_count = readNgramCount(options.monolingualPhrasePath, false,
					options.monoThreshold);
			PhraseMemory phraseTrie = new PhraseMemory(mono_ngram_count.keySet());
			System.out.println("DONE!");

			System.out.print("Replacing ... ");
			Map<String, Integer> para_ngram_count = readNgramCount(options.parallelPhrasePath, true,
					options.paraThreshold);
			BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(options.outpath);
			// Each rare n-gram is tokenized like getAllCharactors and passed whole, from 0 to its
			// length, to getFirstOrderPhrases. Every node returned, over all positions, is written
			// as the rare n-gram, " ||| " and the phrase rendered through the memory's vocabulary.
			for (String para_rare_ngram : para_ngram_count.keySet()) {
				String[] words = null;
				if (!para_rare_ngram.contains(" ")) {
					words = new String[para_rare_ngram.length()];
					for (int i = 0; i < para_rare_ngram.length(); i++) {
						words[i] = "" + para_rare_ngram.charAt(i);
					}
				} else {
					words = para_rare_ngram.trim().split("\\s+");
				}
				Map<Integer, List<TrieNode>> position_replacements = phraseTrie.getFirstOrderPhrases(words, 0,
						words.length, para_rare_ngram);
				for (Integer position : position_replacements.keySet()) {
					List<TrieNode> nodes = position_replacements.get(position);
					for (TrieNode node : nodes) {
						outFile.write(para_rare_ngram + " ||| " + node.outputPhrase(phraseTrie.vocabulary) + "\n");
					}
				}
			}
			outFile.close();
			System.out.println("DONE!");
		}

		System.out.println("Finished!");

	}

}
