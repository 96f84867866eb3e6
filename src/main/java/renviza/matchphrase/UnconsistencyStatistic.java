/*
 * Gathers, from bracketed parse trees read one per line, which tree fragments cover each
 * multi-word span, so that the same word sequence can be checked for consistent bracketing. Each
 * reader parses a line, converting it first when the format is "IBM". It then walks every subtree
 * in pre-order and keys its counts by the space-joined terminal yield that getNgram builds. The
 * parallel paths read a list of files from a file-of-files and split it into contiguous index
 * ranges. They run one Callable per range through WorkQueueResult and merge the per-task maps once
 * all tasks are submitted. The report methods compare these maps with counts from a single
 * training file or print per-length totals, and main runs only the per-length statistic.
 */
package renviza.matchphrase;

import org.kohsuke.args4j.CmdLineException;
import org.kohsuke.args4j.CmdLineParser;
import org.kohsuke.args4j.Option;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

import renviza.constituent.Tree;
import renviza.constituent.TreeReader;
import renviza.dataprocess.PennAndIBMFromatChange;
import renviza.threads.WorkQueueResult;
import renviza.util.IOUtils;
import renviza.util.NumUtils;

/**
 * Instances only carry the parsed command-line options. The static methods take them as an
 * argument, and CollectSentenceParallel needs an instance to create its inner task.
 */
public class UnconsistencyStatistic {

	/**
	 * Counts how often each bracketed subtree string covers each 2-to-5-word span, over the files
	 * at indices start (inclusive) to end (exclusive) of filePaths. Each task builds its own map
	 * and only reads the shared path list; an empty range returns an empty map.
	 */
	static class CollectManyFiles implements Callable<Map<String, Map<String, Integer>>> {

		List<String> filePaths;
		int start, end;
		String format;

		public CollectManyFiles(List<String> filepaths, String format, int s, int e) {
			filePaths = filepaths;
			this.format = format;
			start = s;
			end = e;
		}

		// ngram - subtree - count
		@Override
		public Map<String, Map<String, Integer>> call() throws Exception {
			Map<String, Map<String, Integer>> ngram_subtree_count = new HashMap<String, Map<String, Integer>>();
			for (int i = start; i < end; i++) {
				String inpath = filePaths.get(i);
				BufferedReader inFile = IOUtils.build_UTF8_InputStream(inpath);
				try {
				String line = "";
				while ((line = inFile.readLine()) != null) {
					String treeString = line.trim();
					if (treeString == null || treeString.isEmpty()) {
						continue;
					}
					// Conversion happens only for the exact string "IBM"; any other format string
					// is parsed as given.
					if (format.equals("IBM")) {
						treeString = PennAndIBMFromatChange.change2PennFormat(line);
					}
					// The conversion may return null or an empty string, and such a line is
					// dropped rather than parsed.
					if (treeString == null || treeString.isEmpty()) {
						continue;
					}
					Tree<String> tree = TreeReader.parseTreeLine(treeString);
					List<Tree<String>> subtrees = tree.getPreOrderTraversal();
					for (Tree<String> subtree : subtrees) {
						// Leaves are skipped, and so are non-preterminal nodes with a single
						// child, since such a node covers the same words as its child. A unary
						// chain therefore contributes only its lowest node that has several
						// children or is a preterminal.
						if (subtree.isLeaf() || (!subtree.isPreTerminal() && subtree.getChildren().size() == 1)) {
							continue;
						}
						String ngram = getNgram(subtree);
						// Length is measured in space-separated tokens of the yield: "a b c" gives
						// 3 and is kept, while a single word or a six-word span is dropped. An
						// empty yield splits to one token and is also dropped.
						int n = ngram.trim().split(" ").length;
						if (n <= 5 && n >= 2) {
							// The key is the whole bracketed form with labels and words, so spans
							// with the same words but different bracketing or labels are counted
							// separately.
							String subtreeString = subtree.toString();

							Map<String, Integer> subtree_count = null;
							if (ngram_subtree_count.containsKey(ngram)) {
								subtree_count = ngram_subtree_count.get(ngram);
							} else {
								subtree_count = new HashMap<String, Integer>();
							}

							int count = 0;
							if (subtree_count.containsKey(subtreeString)) {
								count = subtree_count.get(subtreeString);
							}
							subtree_count.put(subtreeString, count + 1);
							// Re-putting the outer entry stores a newly created inner map and is
							// harmless when the map already existed.
							ngram_subtree_count.put(ngram, subtree_count);
						}
					}
				}
				} finally {
					// Closing in finally releases the reader even when parsing throws; the
					// exception then leaves call() and surfaces through the task's Future.
					inFile.close();
				}
			}
			return ngram_subtree_count;
		}

	}

	/**
	 * Records every tree line whose full yield contains each requested ngram, for files start to
	 * end-1. As a non-static inner class it can only be created through an instance, which
	 * CollectSentenceParallel supplies.
	 */
	class CollectSentenceTask implements Callable<Map<String, List<String>>> {
		List<String> filePaths;
		int start, end;
		String format;
		List<String> ngrams;

		public CollectSentenceTask(List<String> filepaths, String format, int s, int e, List<String> ngrams) {
			filePaths = filepaths;
			this.format = format;
			start = s;
			end = e;
			this.ngrams = ngrams;
		}

		// ngram - parse trees containing it
		@Override
		public Map<String, List<String>> call() throws Exception {
			Map<String, List<String>> ngram_parsetrees = new HashMap<String, List<String>>();
			for (int i = start; i < end; i++) {
				String inpath = filePaths.get(i);
				BufferedReader inFile = IOUtils.build_UTF8_InputStream(inpath);
				try {
				String line = "";
				while ((line = inFile.readLine()) != null) {
					String treeString = line.trim();
					if (treeString == null || treeString.isEmpty()) {
						continue;
					}
					if (format.equals("IBM")) {
						treeString = PennAndIBMFromatChange.change2PennFormat(line);
					}
					if (treeString == null || treeString.isEmpty()) {
						continue;
					}
					Tree<String> tree = TreeReader.parseTreeLine(treeString);
					String sentence = getNgram(tree);
					for (String ngram : ngrams) {
						// This is a plain substring test on the space-joined sentence, so "a b"
						// also matches inside "xa bc". A tree that contains several requested
						// ngrams is added once to each of their lists.
						if (sentence.contains(ngram)) {
							List<String> parsetrees = null;
							if (ngram_parsetrees.containsKey(ngram)) {
								parsetrees = ngram_parsetrees.get(ngram);
							} else {
								parsetrees = new ArrayList<String>();
							}
							// The stored string is the converted Penn form, not the raw line.
							parsetrees.add(treeString);
							ngram_parsetrees.put(ngram, parsetrees);
						}
					}
				}
				} finally {
					inFile.close();
				}
			}
			return ngram_parsetrees;
		}

	}

	public static Map<String, Map<String, Integer>> collectAllFragments(String inpath, String format)
			throws IOException {
		// These defaults keep spans of 2 to 8 terminals, because the test below rejects order <= 1
		// and order > 8.
		return collectAllFragments(inpath, format, 8, 1);
	}

	// ngram - subtree - count
	public static Map<String, Map<String, Integer>> collectAllFragments(String inpath, String format, int maxOrder,
			int minOrder) throws IOException {
		Map<String, Map<String, Integer>> ngram_subtree_count = new HashMap<String, Map<String, Integer>>();
		BufferedReader inFile = IOUtils.build_UTF8_InputStream(inpath);
		try {
		String line = "";
		while ((line = inFile.readLine()) != null) {
			String treeString = line.trim();
			if (treeString == null || treeString.isEmpty()) {
				continue;
			}
			if (format.equals("IBM")) {
				treeString = PennAndIBMFromatChange.change2PennFormat(line);
			}
			if (treeString == null || treeString.isEmpty()) {
				continue;
			}
			Tree<String> tree = TreeReader.parseTreeLine(treeString);
			List<Tree<String>> subtrees = tree.getPreOrderTraversal();
			for (Tree<String> subtree : subtrees) {
				if (subtree.isLeaf() || (!subtree.isPreTerminal() && subtree.getChildren().size() == 1)) {
					continue;
				}
				int order = subtree.getTerminals().size();
				// Order counts terminals, so with maxOrder 8 and minOrder 1 a 3-word span passes
				// and a 1-word or 9-word span does not. Unlike CollectManyFiles, this also keeps
				// spans of 6 up to maxOrder words.
				if (order > maxOrder || order <= minOrder) {
					continue;
				}
				String ngram = getNgram(subtree);
				String subtreeString = subtree.toString();

				Map<String, Integer> subtree_count = null;
				if (ngram_subtree_count.containsKey(ngram)) {
					subtree_count = ngram_subtree_count.get(ngram);
				} else {
					subtree_count = new HashMap<String, Integer>();
				}

				int count = 0;
				if (subtree_count.containsKey(subtreeString)) {
					count = subtree_count.get(subtreeString);
				}
				subtree_count.put(subtreeString, count + 1);
				ngram_subtree_count.put(ngram, subtree_count);
			}
		}
		} finally {
			// The reader is closed even when a line fails to parse.
			inFile.close();
		}
		return ngram_subtree_count;
	}

	// ngram - {subtree-label, count}
	public static Map<String, Map<String, Integer>> collectAllPhraseTypes(String inpath, String format, int maxOrder,
			int minOrder) throws IOException {
		Map<String, Map<String, Integer>> ngram_subtree_count = new HashMap<String, Map<String, Integer>>();
		BufferedReader inFile = IOUtils.build_UTF8_InputStream(inpath);
		String line = "";
		while ((line = inFile.readLine()) != null) {
			String treeString = line.trim();
			if (treeString == null || treeString.isEmpty()) {
				continue;
			}
			if (format.equals("IBM")) {
				treeString = PennAndIBMFromatChange.change2PennFormat(line);
			}
			if (treeString == null || treeString.isEmpty()) {
				continue;
			}
			Tree<String> tree = TreeReader.parseTreeLine(treeString);
			List<Tree<String>> subtrees = tree.getPreOrderTraversal();
			for (Tree<String> subtree : subtrees) {
				if (subtree.isLeaf() || (!subtree.isPreTerminal() && subtree.getChildren().size() == 1)) {
					continue;
				}
				int order = subtree.getTerminals().size();
				if (order > maxOrder || order <= minOrder) {
					continue;
				}
				String ngram = getNgram(subtree);
				// The walk and span filter are the same as in collectAllFragments, but the inner
				// key is the subtree's root label. For example, "a b" seen twice as NP and once as
				// VP yields {NP=2, VP=1}.
				String label = subtree.getLabel();

				Map<String, Integer> subtree_count = null;
				if (ngram_subtree_count.containsKey(ngram)) {
					subtree_count = ngram_subtree_count.get(ngram);
				} else {
					subtree_count = new HashMap<String, Integer>();
				}

				int count = 0;
				if (subtree_count.containsKey(label)) {
					count = subtree_count.get(label);
				}
				subtree_count.put(label, count + 1);
				ngram_subtree_count.put(ngram, subtree_count);
			}
		}
		inFile.close();
		return ngram_subtree_count;

	}

	/**
	 * Joins the terminal yield with single spaces and trims the trailing one, so [a, b] gives "a
	 * b". Every map here is keyed by this form, and the substring tests match against the same
	 * spacing.
	 */
	public static String getNgram(Tree<String> subtree) {
		StringBuffer sb = new StringBuffer();
		List<String> words = subtree.getTerminalYield();
		for (String word : words) {
			sb.append(word + " ");
		}
		return sb.toString().trim();
	}

	/**
	 * Reads one path per non-blank line of fofPath and assigns numThreads contiguous ranges of
	 * miniBatch files, one CollectManyFiles task each. It then sums the counts from all tasks into
	 * one map.
	 */
	public static Map<String, Map<String, Integer>> collectAllFragmentsParallel(String fofPath, String format,
			int numThreads) throws IOException {
		List<String> files = new ArrayList<String>();
		BufferedReader fofInFile = IOUtils.build_UTF8_InputStream(fofPath);
		String line = "";
		while ((line = fofInFile.readLine()) != null) {
			// Every non-blank line becomes a path after trimming.
			if (!line.trim().isEmpty())
				files.add(line.trim());
		}
		fofInFile.close();

		// With a batch size of 3, 10 files and 4 threads, the ranges are [0,3), [3,6), [6,9) and
		// [9,10). The clamp below keeps each end inside the list, and a range whose start lies
		// past the last file yields an empty map.
		int miniBatch = NumUtils.upperBound((float) files.size() / numThreads);
		WorkQueueResult<Map<String, Map<String, Integer>>> wq = new WorkQueueResult<Map<String, Map<String, Integer>>>(
				numThreads);
		for (int i = 0; i < numThreads; i++) {
			int start = i * miniBatch;
			int end = start + miniBatch;
			if (end > files.size())
				end = files.size();
			FutureTask<Map<String, Map<String, Integer>>> task = new FutureTask<Map<String, Map<String, Integer>>>(
					new CollectManyFiles(files, format, start, end));
			// Every task is submitted before any result is read, so they can run concurrently
			// while the merge below waits on each in turn.
			wq.submit(task);
		}
		Map<String, Map<String, Integer>> ngram_subtree_count = new HashMap<String, Map<String, Integer>>();
		Exception failure = null;

		// Results are merged in submission order. A task that fails or is interrupted has its
		// stack trace printed, and an IOException is thrown once all results have been read.
		for (Future<Map<String, Map<String, Integer>>> task : wq.getTasks()) {
			try {
				Map<String, Map<String, Integer>> cur_ngram_subtree_count = task.get();
				// Counts are added per ngram and subtree. For example, task maps {"a b": {T=2}}
				// and {"a b": {T=1, U=1}} merge into {"a b": {T=3, U=1}}.
				for (String ngram : cur_ngram_subtree_count.keySet()) {
					Map<String, Integer> subtree_count = null;
					if (ngram_subtree_count.containsKey(ngram)) {
						subtree_count = ngram_subtree_count.get(ngram);
					} else {
						subtree_count = new HashMap<String, Integer>();
					}
					Map<String, Integer> cur_subtree_count = cur_ngram_subtree_count.get(ngram);
					for (String subtree : cur_subtree_count.keySet()) {
						int curCount = cur_subtree_count.get(subtree);
						int count = 0;
						if (subtree_count.containsKey(subtree)) {
							count = subtree_count.get(subtree);
						}
						subtree_count.put(subtree, count + curCount);
					}
					ngram_subtree_count.put(ngram, subtree_count);
				}

			} catch (InterruptedException e) {
				e.printStackTrace();
				failure = e;
			} catch (ExecutionException e) {
				e.printStackTrace();
				failure = e;
			}
		}
		// finishWork is called only after every result has been read, and before any recorded
		// failure is rethrown wrapped in an IOException.
		wq.finishWork();
		if (failure != null)
			throw new IOException(failure);
		return ngram_subtree_count;
	}

	/**
	 * Writes one line per 2-to-5-word ngram: the ngram, then " || subtree , count" for each
	 * distinct subtree. It then prints how many of these ngrams had a single subtree form. The
	 * input format is fixed to "IBM".
	 */
	public static void outputAllPhrases(String fofpath, String outpath, int numThreads) throws IOException {
		long startTime = System.currentTimeMillis();
		System.out.print("Collecting all fragments Parallelly ... ");
		Map<String, Map<String, Integer>> allPhrases = UnconsistencyStatistic.collectAllFragmentsParallel(fofpath,
				"IBM", numThreads);
		System.out.println("DONE!");
		long endTime = System.currentTimeMillis();
		System.out.println("Time: " + (endTime - startTime) / 1000.0);

		int consistency = 0;
		int total = 0;
		BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outpath);
		for (String ngram : allPhrases.keySet()) {
			int n = ngram.split(" ").length;
			if (n <= 5 && n > 1) {
				total++;
				outFile.write(ngram);
				Map<String, Integer> subtree_count_map = allPhrases.get(ngram);
				// An ngram counts as consistent when only one distinct subtree string was seen,
				// however often it occurred.
				if (subtree_count_map.keySet().size() == 1) {
					consistency++;
				}
				for (String subtree : subtree_count_map.keySet()) {
					Integer count = subtree_count_map.get(subtree);
					outFile.write(" || " + subtree + " , " + count);
				}
				outFile.write("\n");
			}
		}
		outFile.close();
		System.out.println("total\tconsistency\tpercentage");
		// The percentage is consistency / total * 100, so 30 of 40 prints 75.00. When total is 0
		// the division is 0.0/0 and prints NaN.
		System.out.println(String.format("%d\t%d\t%.2f", total, consistency, (double) consistency / total * 100));
	}

	/**
	 * Prints, for each ngram length from 2 to 5, how many ngrams occur, how many are rare or
	 * frequent by total count, and how many have more than one distinct subtree. It also prints
	 * the smallest total count seen.
	 */
	public static void getStatisticsForAbeQuestion(String fofpath, int numThreads) throws IOException {
		long startTime = System.currentTimeMillis();
		System.out.print("Collecting all fragments Parallelly ... ");
		Map<String, Map<String, Integer>> allPhrases = UnconsistencyStatistic.collectAllFragmentsParallel(fofpath,
				"IBM", numThreads);
		System.out.println("DONE!");
		long endTime = System.currentTimeMillis();
		System.out.println("Time: " + (endTime - startTime) / 1000.0);

		// Slot n-2 holds ngrams of n words, so the four slots cover lengths 2 to 5.
		int[] totalPhrases = new int[4];
		int[] numOfSingleton = new int[4];
		int[] numOfNonSingleton = new int[4];
		int[] numOfNonSingletonWithMoreSubtrees = new int[4];
		// Starting at 100000, lowestcount stays there if no ngram qualifies or if every kept ngram
		// occurs more often.
		int lowestcount = 100000;
		for (String ngram : allPhrases.keySet()) {
			int n = ngram.split(" ").length;
			if (n <= 5 && n > 1) {
				int curIndex = n - 2;
				totalPhrases[curIndex]++;
				Map<String, Integer> subtree_count_map = allPhrases.get(ngram);
				int totalCount = 0;
				for (String subtree : subtree_count_map.keySet()) {
					int count = subtree_count_map.get(subtree);
					totalCount += count;
				}
				if (lowestcount > totalCount) {
					lowestcount = totalCount;
				}
				// An ngram with a total count of at most 2 goes to the singleton column, whatever
				// its subtrees. For example, {T=2, U=1} totals 3, so it is non-singleton, and its
				// two distinct subtrees also put it in the last column.
				if (totalCount <= 2) {
					numOfSingleton[curIndex]++;
				} else {
					numOfNonSingleton[curIndex]++;
				}
				if (subtree_count_map.keySet().size() > 1) {
					numOfNonSingletonWithMoreSubtrees[curIndex]++;
				}
			}
		}

		for (int i = 0; i < totalPhrases.length; i++) {
			int n = i + 2;
			// Each row prints n, the total, the singleton count, the non-singleton count and the
			// multi-subtree count, separated by tabs.
			System.out.println(String.format("%d\t%d\t%d\t%d\t%d", n, totalPhrases[i], numOfSingleton[i],
					numOfNonSingleton[i], numOfNonSingletonWithMoreSubtrees[i]));
		}
		System.out.println("lowestcount is " + lowestcount);
	}

	/**
	 * Compares the auto corpus, read in parallel as "IBM", with the training file, read as "Penn".
	 * For each auto ngram with more than one distinct subtree, it writes those subtrees and, when
	 * present, the training subtrees for the same ngram.
	 */
	public static void collectAllNgarmsWithVariousSubtrees(UnconsistencyStatistic options) throws IOException {
		long startTime, endTime;

		System.out.println("Statistic All the auto files");
		startTime = System.currentTimeMillis();
		// ngram - subtree - count
		Map<String, Map<String, Integer>> allStatistics = UnconsistencyStatistic
				.collectAllFragmentsParallel(options.fofPath, "IBM", options.numThreads);
		System.out.println("DONE!");
		endTime = System.currentTimeMillis();
		System.out.println("Time: " + (endTime - startTime) / 1000.0);

		System.out.println("Statistic All the train files");
		startTime = System.currentTimeMillis();
		// The training side uses the default 2-to-8-terminal window, wider than the auto side's 2
		// to 5 words, but it is only looked up by auto ngrams.
		Map<String, Map<String, Integer>> trainStatistic = UnconsistencyStatistic.collectAllFragments(options.trainPath,
				"Penn");
		endTime = System.currentTimeMillis();
		System.out.println("Time: " + (endTime - startTime) / 1000.0);

		System.out.println("Comparing ...");
		startTime = System.currentTimeMillis();
		BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(options.outPath);
		for (String ngram : allStatistics.keySet()) {
			Map<String, Integer> all_subtree_count = allStatistics.get(ngram);
			int n = ngram.split(" ").length;
			if (all_subtree_count.keySet().size() > 1 && n >= 2) {
				String line = "ngram: " + ngram + "\n";
				line += "auto subtrees: ";
				for (String subtree : all_subtree_count.keySet()) {
					int count = all_subtree_count.get(subtree);
					line += subtree + ":" + count + " ";
				}
				if (trainStatistic.containsKey(ngram)) {
					// Trimming before the append drops the space left after the last auto entry.
					// Records without training data keep that space, and every record ends with a
					// blank line.
					line = line.trim();
					line += "\ntrain set subtrees: ";
					Map<String, Integer> train_subtree_count = trainStatistic.get(ngram);
					for (String subtree : train_subtree_count.keySet()) {
						int count = train_subtree_count.get(subtree);
						line += subtree + ":" + count + " ";
					}
					line = line.trim();
					line += "\n";
				}
				outFile.write(line + "\n\n");
			}
		}
		outFile.close();
		endTime = System.currentTimeMillis();
		System.out.println("Time: " + (endTime - startTime) / 1000.0);
	}

	/**
	 * Splits and submits the file ranges the same way as collectAllFragmentsParallel, but each
	 * task returns the tree lines that contain each ngram. Lists from later tasks are appended
	 * after earlier ones, so each list follows file order.
	 */
	public Map<String, List<String>> CollectSentenceParallel(String fofPath, String format, int numThreads,
			List<String> ngrams) throws IOException {
		List<String> files = new ArrayList<String>();
		BufferedReader fofInFile = IOUtils.build_UTF8_InputStream(fofPath);
		String line = "";
		while ((line = fofInFile.readLine()) != null) {
			if (!line.trim().isEmpty())
				files.add(line.trim());
		}
		fofInFile.close();

		int miniBatch = NumUtils.upperBound((float) files.size() / numThreads);
		WorkQueueResult<Map<String, List<String>>> wq = new WorkQueueResult<Map<String, List<String>>>(numThreads);
		for (int i = 0; i < numThreads; i++) {
			int start = i * miniBatch;
			int end = start + miniBatch;
			if (end > files.size())
				end = files.size();
			FutureTask<Map<String, List<String>>> task = new FutureTask<Map<String, List<String>>>(
					new CollectSentenceTask(files, format, start, end, ngrams));
			wq.submit(task);
		}
		Map<String, List<String>> ngram_parsetrees = new HashMap<String, List<String>>();

		for (Future<Map<String, List<String>>> task : wq.getTasks()) {
			try {
				Map<String, List<String>> cur_ngram_parsetrees = task.get();
				for (String ngram : cur_ngram_parsetrees.keySet()) {
					List<String> curParsetrees = cur_ngram_parsetrees.get(ngram);
					List<String> parsetrees = null;
					if (ngram_parsetrees.containsKey(ngram)) {
						parsetrees = ngram_parsetrees.get(ngram);
					} else {
						parsetrees = new ArrayList<String>();
					}
					parsetrees.addAll(curParsetrees);
					ngram_parsetrees.put(ngram, parsetrees);
				}

			} catch (InterruptedException e) {
				e.printStackTrace();
			} catch (ExecutionException e) {
				e.printStackTrace();
			}
		}
		wq.finishWork();
		return ngram_parsetrees;
	}

	/**
	 * Single-threaded, single-file counterpart of CollectSentenceTask, here applied to the
	 * training file.
	 */
	public static Map<String, List<String>> collectSentences(String inpath, String format, List<String> ngrams)
			throws IOException {

		Map<String, List<String>> ngram_parsetrees = new HashMap<String, List<String>>();
		BufferedReader inFile = IOUtils.build_UTF8_InputStream(inpath);
		String line = "";
		while ((line = inFile.readLine()) != null) {
			String treeString = line.trim();
			if (treeString == null || treeString.isEmpty()) {
				continue;
			}
			if (format.equals("IBM")) {
				treeString = PennAndIBMFromatChange.change2PennFormat(line);
			}
			if (treeString == null || treeString.isEmpty()) {
				continue;
			}
			Tree<String> tree = TreeReader.parseTreeLine(treeString);
			String sentence = getNgram(tree);
			for (String ngram : ngrams) {
				if (sentence.contains(ngram)) {
					List<String> parsetrees = null;
					if (ngram_parsetrees.containsKey(ngram)) {
						parsetrees = ngram_parsetrees.get(ngram);
					} else {
						parsetrees = new ArrayList<String>();
					}
					parsetrees.add(treeString);
					ngram_parsetrees.put(ngram, parsetrees);
				}
			}
		}
		inFile.close();

		return ngram_parsetrees;
	}

	/**
	 * Looks up a fixed list of twenty ngrams in both the auto corpus and the training file. For
	 * each ngram found in the auto corpus, it writes the distinct auto trees followed by the
	 * distinct training trees.
	 */
	public static void collectAllSentencesWithGivenNgrams(UnconsistencyStatistic options) throws IOException {
		long startTime, endTime;

		List<String> ngrams = new ArrayList<String>();
		ngrams.add("什么 时候 开始");
		ngrams.add("应该 是 这样 的");
		ngrams.add("各 有关 方面");
		ngrams.add("和平 解决 伊朗 核 问题");
		ngrams.add("全球 气候 变迁");
		ngrams.add("国家 安全 与 稳定");
		ngrams.add("是 中国 在 联合国 的 唯一 合法 代表");
		ngrams.add("自我 完善 和 发展");
		ngrams.add("对 他 来 说");
		ngrams.add("高度 负责 的 态度");
		ngrams.add("符合 国际 惯例 的");
		ngrams.add("长远 的 工作");
		ngrams.add("用 这 种 方法");
		ngrams.add("管理 好");
		ngrams.add("稳定 健康 发展");
		ngrams.add("二 次 大战 后");
		ngrams.add("在 祖国 大陆 投资");
		ngrams.add("开 玩笑 地 说");
		ngrams.add("凭 一己 之 力");
		ngrams.add("在 公共 场所");

		System.out.println("Collect from auto files");
		startTime = System.currentTimeMillis();
		Map<String, List<String>> auto_ngram_parsetrees = options.CollectSentenceParallel(options.fofPath, "IBM",
				options.numThreads, ngrams);
		System.out.println("DONE!");
		endTime = System.currentTimeMillis();
		System.out.println("Time: " + (endTime - startTime) / 1000.0);

		System.out.println("Collect from train files");
		startTime = System.currentTimeMillis();
		Map<String, List<String>> train_ngram_parsetrees = collectSentences(options.trainPath, "Penn", ngrams);
		endTime = System.currentTimeMillis();
		System.out.println("Time: " + (endTime - startTime) / 1000.0);

		System.out.println("Comparing ...");
		startTime = System.currentTimeMillis();
		BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(options.outPath);
		for (String ngram : ngrams) {
			List<String> autoParsetrees = auto_ngram_parsetrees.get(ngram);
			// The HashSet removes duplicate tree strings, so trees print in hash order, not file
			// order.
			Set<String> autoSet = new HashSet<String>();
			if (autoParsetrees != null) {
				autoSet.addAll(autoParsetrees);
			}
			// An ngram absent from the auto corpus is skipped entirely, even if the training file
			// contains it.
			if (autoSet.isEmpty()) {
				continue;
			}
			String line = ngram + "\n";
			line += "auto parse trees:\n";
			for (String parsetree : autoSet) {
				line += parsetree + "\n";
			}
			if (train_ngram_parsetrees.containsKey(ngram)) {
				line += "gold parse trees:\n";
				List<String> goldParsetrees = train_ngram_parsetrees.get(ngram);
				Set<String> goldSet = new HashSet<String>();
				goldSet.addAll(goldParsetrees);
				for (String parsetree : goldSet) {
					line += parsetree + "\n";
				}
			}
			outFile.write(line + "\n");
		}
		outFile.close();
		endTime = System.currentTimeMillis();
		System.out.println("Time: " + (endTime - startTime) / 1000.0);
	}

	/**
	 * Filled in by args4j from the command line. -fof names the file that lists one parse file per
	 * line, -out the report path, -train the single training tree file, and -numThreads the number
	 * of tasks.
	 */
	@Option(name = "-fof")
	public String fofPath = "/nls/p/1134/ws2/data.02012014/train_files.srcparse";

	@Option(name = "-out")
	public String outPath = "";

	@Option(name = "-train")
	public String trainPath = "/nls/p/1193/ws/parseingExperiment/data/train.tree";

	@Option(name = "-numThreads")
	public int numThreads = 16;

	/**
	 * Parses the options into a fresh instance. On a parse error it prints usage and exits with
	 * status -1; otherwise it runs only the per-length statistic.
	 */
	public static void main(String[] args) throws IOException {
		UnconsistencyStatistic options = new UnconsistencyStatistic();
		CmdLineParser cmdParser = new CmdLineParser(options);
		try {
			cmdParser.parseArgument(args);
		} catch (CmdLineException e) {
			System.out.println("---------------Unconsistency Statistic---------------");
			System.out.println("Usages:");
			cmdParser.printUsage(System.out);
			System.out.println("----------------------------------------------------------------------");
			System.exit(-1);
		}

		System.out.println("getStatisticsForAbeQuestion");
		getStatisticsForAbeQuestion(options.fofPath, options.numThreads);
		System.out.println("DONE!");

	}

}
