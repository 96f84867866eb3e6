/*
 * Learns from a corpus of bracketed parse trees which tag sequence each word n-gram most often
 * carries, then uses that table to rewrite, report on or extend the tags of tagged sentences and
 * tag lattices. collectAllNgrams counts each word n-gram of length LowestNgram to HighestNgram in
 * one file against the tag sequence under it; collectAllNgramsParallel splits a list of files over
 * CollectManyFiles tasks and merges their counts; getAllReplacementPattern keeps the most frequent
 * sequence per n-gram. main chains these: it builds the table, indexes its keys in a PhraseMemory,
 * adds candidate tags to each test lattice at matched spans, writes the result, and can score
 * oracle accuracy before and after. Nested count maps are merged by reference, so an inner map
 * first stored from one file or task is later mutated with the counts of others.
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
import renviza.datastructure.Pair;
import renviza.datastructure.Triple;
import renviza.datastructure.span;
import renviza.threads.WorkQueueResult;
import renviza.util.IOUtils;
import renviza.util.NumUtils;

public class POSSequenceReplacement {
	/**
	 * Worker that counts n-grams for the files at indices [start, end) of the shared path list and
	 * returns one merged n-gram to tag-sequence count map; if start >= end it returns an empty
	 * map.
	 */
	static class CollectManyFiles implements Callable<Map<String, Map<String, Integer>>> {
		List<String> filePaths;
		int start;
		int end;
		String format;
		
		public CollectManyFiles(List<String> filepaths, String format, int s, int e) {
			filePaths = filepaths;
			this.format = format;
			this.start = s;
			this.end = e;
		}
		public Map<String, Map<String, Integer>> call() throws Exception {
			Map<String, Map<String, Integer>> ngram_pos_count = new HashMap<>();
			for (int i = start;i < end;++i) {
				String inpath = filePaths.get(i);
				// Each file is counted on its own and then folded in, so peak memory is one
				// running total plus one file's counts.
				Map<String, Map<String, Integer>> cur_ngram_pos_count = POSSequenceReplacement.collectAllNgrams(inpath, format);
				for (String ngram : cur_ngram_pos_count.keySet()) {
					Map<String, Integer> cur_pos_count = cur_ngram_pos_count.get(ngram);
					// The first file to see an n-gram donates its inner map as is; later files add
					// their counts into that same map object.
					if (!ngram_pos_count.containsKey(ngram))
						ngram_pos_count.put(ngram, cur_pos_count);
					else {
						Map<String, Integer> pos_count = ngram_pos_count.get(ngram);
						for (String pos : cur_pos_count.keySet()) {
							int count = cur_pos_count.get(pos);
							// Counts for the same tag sequence are summed, e.g. 2 from an earlier
							// file plus 3 from this one stores 5.
							if (pos_count.containsKey(pos))
								count += pos_count.get(pos);
							pos_count.put(pos, count);
						}
					}
				}
				
			}
			
			return ngram_pos_count;
		}
	}
	
	/**
	 * Inclusive bounds on the n-gram lengths counted by collectAllNgrams; main's phrase memory is
	 * built from keys of every length in this range.
	 */
	public static int LowestNgram = 1;
	public static int HighestNgram = 5;
	/**
	 * Reads one tree per non-blank line and, for every window of n consecutive leaves with n from
	 * LowestNgram to HighestNgram, increments the count of the space-joined pre-terminal tags
	 * under the space-joined words. A sentence of 3 leaves yields 3 + 2 + 1 = 6 windows with the
	 * default bounds, since windows of 4 and 5 do not fit. For leaves "a b" tagged "NN VV", the
	 * 2-gram key "a b" gains {"NN VV": 1}.
	 */
	public static Map<String, Map<String, Integer>> collectAllNgrams(String inpath, String format) throws IOException {
		Map<String, Map<String, Integer>> ngram_pos_count = new HashMap<>();
		
		BufferedReader inFile = IOUtils.build_UTF8_InputStream(inpath);
		try {
		String line = "";
		while ((line = inFile.readLine()) != null) {
			String treeString = line.trim();
			if (treeString == null || treeString.isEmpty()) continue;
			// IBM-format lines are converted to Penn bracketing first; a conversion that yields
			// null or an empty string is skipped by the next check.
			if (format.equals("IBM")) treeString = PennAndIBMFromatChange.change2PennFormat(line);
			if (treeString == null || treeString.isEmpty()) continue;
			Tree<String> tree = TreeReader.parseTreeLine(treeString);
			List<String> words = tree.getTerminalYield();
			// Word and tag lists are indexed together, so position i of the tag list is taken as
			// the tag of word i.
			List<String> POSs = tree.getPreTerminalYield();
			
			for (int n = LowestNgram;n <= HighestNgram;++n) {
				// The upper bound words.size()-n keeps every window inside the sentence; when the
				// sentence is shorter than n, no window of that length is counted.
				for (int s = 0;s <= words.size()-n;++s) {
					int e = s+n;
					String Word_ngram = "";
					String POS_ngram = "";
					for (int i = s;i < e;++i) {
						Word_ngram += " " + words.get(i);
						POS_ngram += " " + POSs.get(i);
					}
					// Each piece is prefixed with a space, so trimming removes only the leading
					// one and leaves single spaces between tokens.
					Word_ngram = Word_ngram.trim();
					POS_ngram = POS_ngram.trim();
					Map<String, Integer> pos_count = null;
					if (ngram_pos_count.containsKey(Word_ngram))
						pos_count = ngram_pos_count.get(Word_ngram);
					else
						pos_count = new HashMap<String, Integer>();
					int count = 0;
					if (pos_count.containsKey(POS_ngram))
						count = pos_count.get(POS_ngram);
					pos_count.put(POS_ngram, ++count);
					// Putting the map back is needed only when it was freshly created, but is
					// harmless for an existing entry.
					ngram_pos_count.put(Word_ngram, pos_count);
				}
			}
		}
		} finally {
			inFile.close();
		}
		
		return ngram_pos_count;
	}
	/**
	 * Reads a file-of-files listing one path per non-blank line, gives each of numThreads tasks a
	 * contiguous slice of that list, and merges the returned maps in submission order.
	 */
	public static Map<String, Map<String, Integer>> collectAllNgramsParallel(String fofPath, String format, int numThreads) throws IOException {
		List<String> files = new ArrayList<String>();
		BufferedReader fofInFile = IOUtils.build_UTF8_InputStream(fofPath);
		String line = "";
		while ((line = fofInFile.readLine()) != null){
			if (!line.trim().isEmpty())
				files.add(line.trim());
		}
		fofInFile.close();
		
		// Slice size comes from the file count per thread via NumUtils.upperBound; with 10 files,
		// 4 threads and a slice size of 3, the slices are [0,3), [3,6), [6,9) and [9,10).
		int miniBatch = NumUtils.upperBound((float)(files.size()) / numThreads);
		WorkQueueResult<Map<String, Map<String, Integer>>> wq = new WorkQueueResult<>(numThreads);
		for (int i = 0;i < numThreads;++i) {
			int start = i*miniBatch;
			int end = start+miniBatch;
			// Clamping only end means a late task can get start > end, which makes its loop run
			// zero times rather than fail.
			end = end > files.size() ? files.size() : end;
			FutureTask<Map<String, Map<String, Integer>>> task = new FutureTask<Map<String, Map<String, Integer>>>(new CollectManyFiles(files,format,start,end));
			wq.submit(task);
		}
		
		Map<String, Map<String, Integer>> ngram_pos_count = new HashMap<>();
		// Results are merged in submission order. A task that was interrupted or failed is
		// printed, and the first such failure is thrown once the queue is closed.
		IOException failure = null;
		// task.get() blocks until that task finishes, so the merge waits on tasks one at a time in
		// the order they were submitted.
		for (Future<Map<String, Map<String, Integer>>> task : wq.getTasks()) {
			try {
				Map<String, Map<String, Integer>> cur_ngram_pos_count = task.get();
				for (String ngram : cur_ngram_pos_count.keySet()) {
					Map<String, Integer> cur_pos_count = cur_ngram_pos_count.get(ngram);
					if (!ngram_pos_count.containsKey(ngram))
						ngram_pos_count.put(ngram, cur_pos_count);
					else {
						Map<String, Integer> pos_count = ngram_pos_count.get(ngram);
						for (String pos : cur_pos_count.keySet()) {
							int count = cur_pos_count.get(pos);
							if (pos_count.containsKey(pos))
								count += pos_count.get(pos);
							pos_count.put(pos, count);
						}
					}
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
				if (failure == null) failure = new IOException(e);
			} catch (ExecutionException e) {
				e.printStackTrace();
				if (failure == null) failure = new IOException(e.getCause());
			}
		}
		// The queue is shut down before any stored failure is thrown, so the worker threads are
		// released on both paths.
		wq.finishWork();
		if (failure != null) throw failure;
		
		return ngram_pos_count;
	}
	
	/**
	 * Maps each n-gram to its most frequent tag sequence; because the test is strictly greater, a
	 * tie keeps whichever sequence the HashMap yields first, and an empty inner map gives "". For
	 * {"NN VV": 3, "VV NN": 1} the result is "NN VV".
	 */
	public static Map<String, String> getAllReplacementPattern(Map<String, Map<String, Integer>> ngram_pos_count) {
		Map<String, String> ngram_highfrequency_pos = new HashMap<>();
		
		for (String ngram : ngram_pos_count.keySet()) {
			Map<String, Integer> pos_count = ngram_pos_count.get(ngram);
			int bestCount = 0;
			String bestPOS = "";
			for (String posSequence : pos_count.keySet()) {
				int count = pos_count.get(posSequence);
				if (count > bestCount) {
					bestCount = count;
					bestPOS = posSequence;
				}
			}
			
			ngram_highfrequency_pos.put(ngram, bestPOS);
		}
		
		return ngram_highfrequency_pos;
	}
	
	/**
	 * inType "fof" treats inpath as a file of files and counts them in parallel; any other value
	 * reads inpath as a single tree file, and numThreads is then unused.
	 */
	public static Map<String, String> getAllReplacementPattern(String inpath, String format, int numThreads, String inType) throws IOException {
		Map<String, Map<String, Integer>> ngram_pos_count = null;
		if (inType.equals("fof")) {
			ngram_pos_count = collectAllNgramsParallel(inpath,format,numThreads);
		}else {
			ngram_pos_count = collectAllNgrams(inpath,format);
		}
		
		Map<String, String> ngram_highfrequency_pos = getAllReplacementPattern(ngram_pos_count);
		
		return ngram_highfrequency_pos;
	}
	
	/**
	 * Writes one "ngram<TAB>tags" line per entry in HashMap iteration order; load reads this
	 * layout back.
	 */
	public static void output(String outpath, Map<String, String> ngram_highfrequency_pos) throws IOException {
		BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outpath);
		for (String ngram : ngram_highfrequency_pos.keySet()) {
			String POSs = ngram_highfrequency_pos.get(ngram);
			outFile.write(ngram+"\t"+POSs+"\n");
		}
		outFile.close();
		
	}
	
	/**
	 * Each line is split on tabs, with field 0 as the n-gram and field 1 as its tag sequence; any
	 * later fields are dropped.
	 */
	public static Map<String, String> load(String inpath) throws IOException {
		Map<String, String> ngram_highfrequency_pos = new HashMap<>();
		
		BufferedReader inFile = IOUtils.build_UTF8_InputStream(inpath);
		String line = "";
		while ((line = inFile.readLine()) != null) {
			String[] items = line.split("\t");
			ngram_highfrequency_pos.put(items[0],items[1]);
		}
		inFile.close();
		
		return ngram_highfrequency_pos;
	}
	
	/**
	 * Takes a sentence of space-separated word_TAG tokens, using only the first two pieces of each
	 * split on "_", and for every window of 2 to 5 tokens prints the words, the given tags and the
	 * table's sequence when they differ. It changes nothing and returns null.
	 */
	public static String POSReplace(String sentence, Map<String, String> ngram_highfrequency_pos) {
		String[] items = sentence.split(" ");
		List<String> words = new ArrayList<>(items.length);
		List<String> POSs = new ArrayList<>(items.length);
		for (int i = 0;i < items.length;++i) {
			String[] tmps = items[i].split("_");
			words.add(tmps[0]);
			POSs.add(tmps[1]);
		}
		
		for (int n = 2;n <= 5;++n) {
			for (int s = 0;s <= words.size()-n;++s) {
				int e = s+n;
				String Word_ngram = "";
				String POS_ngram = "";
				for (int i = s;i < e;++i) {
					Word_ngram += " " + words.get(i);
					POS_ngram += " " + POSs.get(i);
				}
				Word_ngram = Word_ngram.trim();
				POS_ngram = POS_ngram.trim();
				String replacement = POS_ngram;
				if (ngram_highfrequency_pos.containsKey(Word_ngram))
					replacement = ngram_highfrequency_pos.get(Word_ngram);
				if (!replacement.equals(POS_ngram)) {
					System.out.println("word:"+Word_ngram);
					System.out.println("gold:"+POS_ngram);
					System.out.println("repl:"+replacement);
				}
			}
		}
		
		return null;
	}
	/**
	 * Same report as the overload above, but it checks only the spans
	 * PhraseMemory.LeftToRightMaxMatch finds in the word-only sentence, and also prints "right:"
	 * for spans whose tags already match. It returns null.
	 */
	public static String POSReplace(String taggedsentence, Map<String, String> ngram_highfrequency_pos, PhraseMemory phraseM) {
		
		String[] items = taggedsentence.split(" ");
		String sentence = "";
		List<String> words = new ArrayList<>(items.length);
		List<String> POSs = new ArrayList<>(items.length);
		for (int i = 0;i < items.length;++i) {
			String[] tmps = items[i].split("_");
			words.add(tmps[0]);
			POSs.add(tmps[1]);
			sentence += " " + tmps[0];
		}
		sentence = sentence.trim();
		
		List<span<Map<String, Integer>>> spans = phraseM.LeftToRightMaxMatch(sentence);
		for (span<Map<String, Integer>> span : spans) {
			int s = span.getStart();
			// Span bounds are used as token indices with an exclusive end, matching how the words
			// were joined by single spaces.
			int e = span.getEnd();
			String Word_ngram = "";
			String POS_ngram = "";
			for (int i = s;i < e;++i) {
				Word_ngram += " " + words.get(i);
				POS_ngram += " " + POSs.get(i);
			}
			Word_ngram = Word_ngram.trim();
			POS_ngram = POS_ngram.trim();
			String replacement = POS_ngram;
			if (ngram_highfrequency_pos.containsKey(Word_ngram))
				replacement = ngram_highfrequency_pos.get(Word_ngram);
			if (!replacement.equals(POS_ngram)) {
				System.out.println("word:"+Word_ngram);
				System.out.println("gold:"+POS_ngram);
				System.out.println("repl:"+replacement);
			}else {
				System.out.println("right:"+Word_ngram);
			}
		}
		
		return null;
	}
	
	/**
	 * Overwrites tags in POSs for each span found by LeftToRightMaxMatch whose stored sequence
	 * differs from the current tags, starting at the span's first token.
	 */
	public static void POSReplace_inplace(List<String> words, List<String> POSs, Map<String, String> ngram_highfrequency_pos, PhraseMemory phraseM) {
		
		String sentence = "";
		for (int i = 0;i < words.size();++i) {
			sentence += " " + words.get(i);
		}
		sentence = sentence.trim();
		
		List<span<Map<String, Integer>>> spans = phraseM.LeftToRightMaxMatch(sentence);
		for (span<Map<String, Integer>> span : spans) {
			int s = span.getStart();
			int e = span.getEnd();
			String Word_ngram = "";
			String POS_ngram = "";
			for (int i = s;i < e;++i) {
				Word_ngram += " " + words.get(i);
				POS_ngram += " " + POSs.get(i);
			}
			Word_ngram = Word_ngram.trim();
			POS_ngram = POS_ngram.trim();
			String replacement = POS_ngram;
			if (ngram_highfrequency_pos.containsKey(Word_ngram))
				replacement = ngram_highfrequency_pos.get(Word_ngram);
			if (!replacement.equals(POS_ngram)) {
				// Sequences built by collectAllNgrams come from the same n positions as their key,
				// so they hold one tag per word and the writes stay within [s, e).
				String[] newPOSs = replacement.split("\\s+");
				for (int i = 0;i < newPOSs.length;++i) {
					POSs.set(s+i, newPOSs[i]);
				}
			}
		}
	}
	
	/**
	 * Parses a lattice of space-separated groups of four fields (index, word, tag, probability)
	 * into parallel word, tag and probability lists, returned in that order. An index at or past
	 * the current size appends, so new positions must come in increasing order; a repeated index
	 * overwrites, which keeps the last group. "0 a NN 0.9 0 a VV 0.1 1 b VV 1.0" gives words [a,
	 * b] and tags [VV, VV].
	 */
	public static List<List<String>> getTaggedSentenceFromHaitaosLattice(String lattice) {
		String[] items = lattice.trim().split("\\s+");
		int length = items.length/4;
		List<String> words = new ArrayList<>(length);
		List<String> POSs = new ArrayList<>(length);
		List<String> probs = new ArrayList<>(length);
		for (int i = 0;i < items.length;i+=4) {
			int index = Integer.valueOf(items[i]);
			String word = items[i+1];
			String POS = items[i+2];
			String prob = items[i+3];
			if (index >= words.size()) {
				words.add(word);
				POSs.add(POS);
				probs.add(prob);
			}else {
				words.set(index, word);
				POSs.set(index, POS);
				probs.set(index, prob);
			}
		}
		List<List<String>> result = new ArrayList<List<String>>(3);
		result.add(words);
		result.add(POSs);
		result.add(probs);
		return result;
	}
	
	/**
	 * Inverse of the single-tag parser: emits "i word tag prob" for each position, joined by
	 * single spaces.
	 */
	public static String outputHaitaosLattice(List<String> words, List<String> POSs, List<String> probs) {
		String result = "";
		for (int i = 0;i < words.size();++i) {
			result += " "+i+" "+words.get(i)+" "+POSs.get(i)+" "+probs.get(i);
		}
		return result.trim();
	}
	
	public static void evaluate(String goldpath, String predpath) throws IOException {
		BufferedReader goldIn = IOUtils.build_UTF8_InputStream(goldpath);
		BufferedReader predIn = IOUtils.build_UTF8_InputStream(predpath);
		
		int correct = 0;
		int total = 0;
		String line = "";
		String goldline ="";
		while ((line = predIn.readLine())!= null) {
			goldline = goldIn.readLine();
			List<String> goldPOSs = POSSequenceReplacement.getTaggedSentenceFromHaitaosLattice(goldline).get(1);
			List<String> predPOSs = POSSequenceReplacement.getTaggedSentenceFromHaitaosLattice(line).get(1);
			total += goldPOSs.size();
			for (int i = 0;i < goldPOSs.size();++i) {
				if (goldPOSs.get(i).equals(predPOSs.get(i)))
					++correct;
			}
		}
		goldIn.close();
		predIn.close();
		
		double accuracy = (double)correct/total;
		System.out.println(String.format("%d\t%d\t%.2f", total,correct,accuracy*100));
	}
	
	/**
	 * Prints, for n-gram lengths 2 to 5, the number of n-grams, those seen at most once in total,
	 * those seen more often, and those with more than one distinct tag sequence, followed by the
	 * smallest total count over the n-grams it covered.
	 */
	public static void getStatistics(Map<String, Map<String, Integer>> ngram_pos_count) throws IOException {
		int[] totalPhrases = new int[4];
		int[] numOfSingleton = new int[4];
		int[] numOfNonSingleton = new int[4];
		int[] numOfNonSingletonWithMoreSubtrees = new int[4];
		int lowestcount = 100000;
		for (String ngram : ngram_pos_count.keySet()) {
			int n = ngram.split(" ").length;
			// Unigrams and anything over 5 tokens are skipped, so index n-2 always falls within
			// the four buckets.
			if (n > 5 || n <= 1) continue;
			int curIndex = n-2;
			++totalPhrases[curIndex];
			Map<String, Integer> pos_count_map = ngram_pos_count.get(ngram);
			int totalCount = 0;
			for (String posSequence : pos_count_map.keySet()) {
				int count = pos_count_map.get(posSequence);
				totalCount += count;
			}
			// lowestcount starts at 100000, so that value is printed unchanged if no 2- to 5-gram
			// is present.
			if (lowestcount > totalCount) {
				lowestcount = totalCount;
			}
			if (totalCount <= 1)
				++numOfSingleton[curIndex];
			else
				++numOfNonSingleton[curIndex];
			if (pos_count_map.keySet().size() > 1)
				++numOfNonSingletonWithMoreSubtrees[curIndex];
		}
		
		for (int i = 0;i < totalPhrases.length;++i) {
			int n = i+2;
			System.out.println(String.format("%d\t%d\t%d\t%d\t%d", n,totalPhrases[i],numOfSingleton[i],numOfNonSingleton[i],numOfNonSingletonWithMoreSubtrees[i]));
		}
		System.out.println("lowestcount is "+lowestcount);
	}
	
	/******************* lattices with several POS candidates per position *******************/
	public static Triple<List<String>, List<List<String>>, List<List<String>>> getTaggedSentenceFromHaitaosRealLattice(String lattice) {
		// A first pass finds the largest index so that every position can be pre-filled; positions
		// with no groups keep "" and empty candidate lists.
		String[] items = lattice.trim().split("\\s+");
		int length = -1;
		for (int i = 0;i < items.length;i+=4) {
			int index = Integer.valueOf(items[i]);
			if (index > length) length = index;
		}
		++length;
		List<String> words = new ArrayList<>(length);
		List<List<String>> POSs = new ArrayList<>(length);
		List<List<String>> probs = new ArrayList<>(length);
		for (int i = 0;i < length;++i) {
			words.add("");
			POSs.add(new ArrayList<String>());
			probs.add(new ArrayList<String>());
		}
		for (int i = 0;i < items.length;i+=4) {
			int index = Integer.valueOf(items[i]);
			String word = items[i+1];
			String POS = items[i+2];
			String prob = items[i+3];
			
			words.set(index, word);
			List<String> curPOSs = POSs.get(index);
			// A tag already listed at this position is ignored, so its first probability is kept.
			// "0 a NN 0.9 0 a VV 0.1 0 a NN 0.5" gives tags [NN, VV] with probabilities [0.9,
			// 0.1].
			if (!curPOSs.contains(POS)) {
				curPOSs.add(POS);
				List<String> curProbs = probs.get(index);
				curProbs.add(prob);
			}
		}
		
		return new Triple<List<String>, List<List<String>>, List<List<String>>>(words,POSs,probs);
	}
	
	/**
	 * Emits one "i word tag prob" group per candidate, so a position with no candidates produces
	 * no output.
	 */
	public static String outputHaitaosLattice(Triple<List<String>, List<List<String>>, List<List<String>>> lattice) {
		List<String> words = lattice.getFirst();
		List<List<String>> POSs = lattice.getSecond();
		List<List<String>> probs = lattice.getThird();
		String result = "";
		for (int i = 0;i < words.size();++i) {
			for (int j = 0;j < POSs.get(i).size();++j)
				result += " "+i+" "+words.get(i)+" "+POSs.get(i).get(j)+" "+probs.get(i).get(j);
		}
		return result.trim();
	}
	
	/**
	 * Adds candidates in place: for each span key of getAllSimilaryPhrases on the word sentence,
	 * when the stored sequence differs from the text built from that span's candidates, each
	 * stored tag missing at its position is appended with probability "1.0". Existing candidates
	 * are never removed.
	 */
	public static void POSExtend_inplace(Triple<List<String>, List<List<String>>, List<List<String>>> lattice, Map<String, String> ngram_highfrequency_pos, PhraseMemory phraseM) {
		List<String> words = lattice.getFirst();
		List<List<String>> POSs = lattice.getSecond();
		List<List<String>> probs = lattice.getThird();
		
		String sentence = "";
		for (int i = 0;i < words.size();++i) {
			sentence += " " + words.get(i);
		}
		sentence = sentence.trim();
		
		// Spans are (start, end) pairs used as token indices with an exclusive end, as in the loop
		// that follows.
		Set<Pair<Integer, Integer>> spans = phraseM.getAllSimilaryPhrases(sentence, null, 0).keySet();
		for (Pair<Integer, Integer> span : spans) {
			int s = span.getFirst();
			int e = span.getSecond();
			String Word_ngram = "";
			String POS_ngram = "";
			for (int i = s;i < e;++i) {
				Word_ngram += " " + words.get(i);
				POS_ngram += " " + POSs.get(i);
			}
			Word_ngram = Word_ngram.trim();
			POS_ngram = POS_ngram.trim();
			String replacement = POS_ngram;
			if (ngram_highfrequency_pos.containsKey(Word_ngram))
				replacement = ngram_highfrequency_pos.get(Word_ngram);
			if (!replacement.equals(POS_ngram)) {
				String[] newPOSs = replacement.split("\\s+");
				for (int i = 0;i < newPOSs.length;++i) {
					int curIndex = s+i;
					List<String> curPOSs = POSs.get(curIndex);
					if (!curPOSs.contains(newPOSs[i])) {
						curPOSs.add(newPOSs[i]);
						probs.get(curIndex).add("1.0");
					}
				}
			}
		}
	}
	
	/**
	 * Oracle accuracy: a position counts as correct when any predicted candidate appears among the
	 * gold candidates there, and the break keeps each position to at most one point.
	 */
	public static void evaluateOracle(String goldpath, String predpath) throws IOException {
		BufferedReader goldIn = IOUtils.build_UTF8_InputStream(goldpath);
		BufferedReader predIn = IOUtils.build_UTF8_InputStream(predpath);
		
		int correct = 0;
		int total = 0;
		String line = "";
		String goldline ="";
		while ((line = predIn.readLine())!= null) {
			goldline = goldIn.readLine();
			List<List<String>> goldPOSs = POSSequenceReplacement.getTaggedSentenceFromHaitaosRealLattice(goldline).getSecond();
			List<List<String>> predPOSs = POSSequenceReplacement.getTaggedSentenceFromHaitaosRealLattice(line).getSecond();
			total += goldPOSs.size();
			for (int i = 0;i < goldPOSs.size();++i) {
				List<String> curPOSs = predPOSs.get(i);
				List<String> curGoldPOSs = goldPOSs.get(i);
				for (int j = 0;j < curPOSs.size();++j) {
					if (curGoldPOSs.contains(curPOSs.get(j))) {
						++correct;
						break;
					}
				}
			}
		}
		goldIn.close();
		predIn.close();
		
		double accuracy = (double)correct/total;
		System.out.println(String.format("%d\t%d\t%.2f", total,correct,accuracy*100));
	}
	
	/**
	 * Command-line flags bound by args4j; -inType "fof" selects parallel counting over a file
	 * list, and a -treeType of "IBM" converts each tree line to Penn format before parsing.
	 */
	@Option(name="-train")
	public String trainpath = "/nls/p/746/ws2/Comb_CTB8_OntoNotes5Train_BOLT_SMS_CHT_20140721/CTB8.0.train.noC8O5DFSMSDevTst.train.data";
	@Option(name="-test")
	public String testpath = "/nls/p/746/ws2/Comb_CTB8_OntoNotes5Train_BOLT_SMS_CHT_20140721/CTB.dev.data.pos.bluemax";
	@Option(name="-out")
	public String outpath = "";
	@Option(name="-gold")
	public String goldPOSpath = "";
	@Option(name="-inType")
	public String inType = "file";
	@Option(name="-treeType")
	public String treeType = "IBM";
	
	public static void main(String[] args) throws IOException {
		POSSequenceReplacement options = new POSSequenceReplacement();
		CmdLineParser cmdParser = new CmdLineParser(options);
		try {
			cmdParser.parseArgument(args);
		} catch (CmdLineException e) {
			System.out.println("---------------POS Sequence Replacement---------------");
			System.out.println("Usages:");
			cmdParser.printUsage(System.out);
			System.out.println("----------------------------------------------------------------------");
			System.exit(-1);
		}
		
		System.out.print("building replacement ... ");
		// Counting uses a fixed 16 tasks when -inType is "fof".
		Map<String, String> ngram_highfrequency_pos = getAllReplacementPattern(options.trainpath,options.treeType,16,options.inType);
		System.out.println("DONE!");
		
		System.out.print("building phrase memory ... ");
		// The phrase memory indexes every n-gram in the table, so it also holds keys of length 1.
		PhraseMemory phraseM = new PhraseMemory(ngram_highfrequency_pos.keySet());
		System.out.println("DONE!");
		
		System.out.println("replacing ... ");
		BufferedReader inFile = IOUtils.build_UTF8_InputStream(options.testpath);
		BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(options.outpath);
		try {
		String line = "";
		while ((line = inFile.readLine()) != null) {
			// Each test line is read as a multi-candidate lattice and written back after
			// candidates are added.
			Triple<List<String>, List<List<String>>, List<List<String>>> lattice = POSSequenceReplacement.getTaggedSentenceFromHaitaosRealLattice(line);
			POSSequenceReplacement.POSExtend_inplace(lattice, ngram_highfrequency_pos, phraseM);
			outFile.write(outputHaitaosLattice(lattice)+"\n");
			
		}
		} finally {
			inFile.close();
			outFile.close();
		}
		System.out.println("DONE!");
		
		// The -gold option triggers scoring of both the input and the output lattices, making the
		// effect of the added candidates comparable.
		if (!options.goldPOSpath.equals("")) {
			System.out.println("Before:");
			evaluateOracle(options.goldPOSpath, options.testpath);
			System.out.println("After:");
			evaluateOracle(options.goldPOSpath, options.outpath);
		}
		
		System.out.println("Finished!!");
		
	}

}
