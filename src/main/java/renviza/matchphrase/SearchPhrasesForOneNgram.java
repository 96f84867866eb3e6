/*
 * Reads n-grams from standard input and, for each one, counts which sets of parse subtrees cover
 * it across many tree files. getAllSubtreesForOneNgramParallel reads a list of paths and gives
 * each CollectManyFiles task a slice. Each task sums the per-file maps of
 * getAllSubtreesForOneNgramFromOneFile, and the slices' maps are summed again. Patterns are kept
 * in TreeMaps, so results come out in string order of pattern.
 */
package renviza.matchphrase;

import org.kohsuke.args4j.CmdLineException;
import org.kohsuke.args4j.CmdLineParser;
import org.kohsuke.args4j.Option;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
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

public class SearchPhrasesForOneNgram {

	/**
	 * Sums pattern counts for the files at indexes start (inclusive) to end (exclusive) of the
	 * shared list.
	 */
	static class CollectManyFiles implements Callable<Map<String, Integer>> {
		List<String> filePaths;
		int start;
		int end;
		String format;
		String ngram;

		public CollectManyFiles(List<String> filepaths, String format, String ngram, int s, int e) {
			this.filePaths = filepaths;
			this.format = format;
			this.start = s;
			this.end = e;
			this.ngram = ngram;
		}

		@Override
		public Map<String, Integer> call() throws Exception {
			Map<String, Integer> patterns_count_map = new TreeMap<String, Integer>();
			for (int i = start; i < end; i++) {
				String inpath = filePaths.get(i);
				Map<String, Integer> cur_patterns_count_map = getAllSubtreesForOneNgramFromOneFile(inpath, format, ngram);
				for (String pattern : cur_patterns_count_map.keySet()) {
					int curCount = cur_patterns_count_map.get(pattern);
					int count = 0;
					if (patterns_count_map.containsKey(pattern)) {
						count = patterns_count_map.get(pattern);
					}
					patterns_count_map.put(pattern, count + curCount);
				}

			}
			return patterns_count_map;
		}

	}

	/**
	 * Only the first occurrence of the n-gram in each sentence is used, and a sentence without it
	 * adds nothing.
	 */
	public static Map<String, Integer> getAllSubtreesForOneNgramFromOneFile(String inpath, String format, String ngram)
			throws IOException {
		Map<String, Integer> patterns_count_map = new TreeMap<String, Integer>();
		BufferedReader inFile = IOUtils.build_UTF8_InputStream(inpath);
		try {
		String line = "";
		while ((line = inFile.readLine()) != null) {
			String treeString = line.trim();
			if (treeString == null || treeString.isEmpty()) {
				continue;
			}
			// With format IBM, the raw line is converted to Penn bracketing first; any other
			// format value is parsed as it stands.
			if (format.equals("IBM")) {
				treeString = PennAndIBMFromatChange.change2PennFormat(line);
			}
			// A conversion that yields null or an empty string is skipped.
			if (treeString == null || treeString.isEmpty()) {
				continue;
			}
			Tree<String> tree = TreeReader.parseTreeLine(treeString);
			String sentenceline = Tree.getSentence(tree);
			// Padding both strings with spaces forces a match on whole words: "a cat" is found in
			// "we saw a cat" but not in "we saw a catalog".
			if (!(" " + sentenceline + " ").contains(" " + ngram + " ")) {
				continue;
			}
			// For "we saw a cat" and "a cat", the padded index is 7 and the text before index 6 is
			// "we saw", so start is 2 and end is 4. Index 0 means the sentence begins with the
			// n-gram, which gives start 0 and avoids substring(0, -1).
			int position = (" " + sentenceline + " ").indexOf(" " + ngram + " ");
			// word index of the ngram's first word
			int start = position == 0 ? 0 : sentenceline.substring(0, position - 1).trim().split("\\s+").length;
			int end = start + ngram.split("\\s+").length;
			List<Tree<String>> subtrees = Tree.getAllSubtreesOnSpan(tree, start, end);
			// Subtrees on the span are joined by single spaces in IBM form; if none are returned,
			// the empty pattern is counted.
			String pattern = "";
			for (Tree<String> subtree : subtrees) {
				pattern += " " + subtree.toIBMString();
			}
			pattern = pattern.trim();
			int count = 0;
			if (patterns_count_map.containsKey(pattern)) {
				count = patterns_count_map.get(pattern);
			}
			patterns_count_map.put(pattern, count + 1);
		}
		} finally {
			inFile.close();
		}
		return patterns_count_map;
	}

	/**
	 * Paths come from the list file, with blank lines skipped and each path trimmed.
	 */
	public static Map<String, Integer> getAllSubtreesForOneNgramParallel(String fofPath, String format, String ngram,
			int numThreads) throws IOException {
		List<String> files = new ArrayList<String>();
		BufferedReader fofInFile = IOUtils.build_UTF8_InputStream(fofPath);
		String line = "";
		while ((line = fofInFile.readLine()) != null) {
			if (!line.trim().isEmpty())
				files.add(line.trim());
		}
		fofInFile.close();
		// Same slicing as the ngram counter: task i takes [i*miniBatch, (i+1)*miniBatch) clamped
		// to the list size. A failed task is logged and an IOException is thrown once all results
		// have been read.
		int miniBatch = NumUtils.upperBound((float) files.size() / numThreads);
		WorkQueueResult<Map<String, Integer>> wq = new WorkQueueResult<Map<String, Integer>>(numThreads);
		for (int i = 0; i < numThreads; i++) {
			int start = i * miniBatch;
			int end = start + miniBatch;
			if (end > files.size()) {
				end = files.size();
			}
			FutureTask<Map<String, Integer>> task = new FutureTask<Map<String, Integer>>(new CollectManyFiles(files,
					format, ngram, start, end));
			wq.submit(task);
		}

		Map<String, Integer> patterns_count_map = new TreeMap<String, Integer>();
		Exception failure = null;
		// Every task's result is read even after a failure, so finishWork runs before the last
		// recorded failure is thrown.
		for (Future<Map<String, Integer>> task : wq.getTasks()) {
			Map<String, Integer> cur_pattern_count_map;
			try {
				cur_pattern_count_map = task.get();
				for (String pattern : cur_pattern_count_map.keySet()) {
					int curCount = cur_pattern_count_map.get(pattern);
					int count = 0;
					if (patterns_count_map.containsKey(pattern)) {
						count = patterns_count_map.get(pattern);
					}
					patterns_count_map.put(pattern, count + curCount);
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
				failure = e;
			} catch (ExecutionException e) {
				e.printStackTrace();
				failure = e;
			}
		}
		wq.finishWork();
		if (failure != null)
			throw new IOException(failure);
		return patterns_count_map;
	}

	/**
	 * List of tree files to search; it must be given on the command line.
	 */
	@Option(name = "-fof", required = true)
	public String fofpath = "/nls/p/1134/ws2/data.02012014/source_parse.reduced.fof";
	/**
	 * IBM triggers conversion to Penn format; any other value parses lines directly.
	 */
	@Option(name = "-format")
	public String format = "IBM";

	@Option(name = "-numThreads")
	public int numThreads = 32;

	@Option(name = "-out")
	public String outpath;

	public static void main(String[] args) {

		SearchPhrasesForOneNgram options = new SearchPhrasesForOneNgram();
		CmdLineParser cmdParser = new CmdLineParser(options);

		try {
			cmdParser.parseArgument(args);
		} catch (CmdLineException e) {
			System.out.println("---------------Search Phrases For One Ngram---------------");
			System.out.println("Usages:");
			cmdParser.printUsage(System.out);
			System.out.println("----------------------------------------------------------------------");
			System.exit(-1);
		}
		// Lines are read until end of input or a line that is END after trimming; each other
		// trimmed line is one n-gram.
		BufferedReader inFile = new BufferedReader(new InputStreamReader(System.in));
		try {
			String line = "";
			while ((line = inFile.readLine()) != null && !line.trim().equals("END")) {
				String ngram = line.trim();
				System.out.print("Searching subtrees for: " + ngram + " ...");
				Map<String, Integer> pattern_count = getAllSubtreesForOneNgramParallel(options.fofpath, options.format,
						ngram, options.numThreads);
				System.out.println("DONE!");

				// The output path is opened again for each n-gram and gets the n-gram, then one
				// pattern, a tab and a count per line.
				BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(options.outpath);
				outFile.write(ngram + "\n");
				for (String pattern : pattern_count.keySet()) {
					int count = pattern_count.get(pattern);
					outFile.write(pattern + "\t" + count + "\n");
				}
				outFile.close();
			}
		} catch (IOException e) {
			// An IOException from any n-gram is printed and ends the loop.
			e.printStackTrace();
		}
	}
}
