/*
 * Builds phrase-to-subtree frequency statistics from parse-tree files and uses them to rewrite
 * trees so that a phrase gets its most frequent bracketing. Paths listed in a file-of-files are
 * split into fold lists. Each fold's trees are counted in parallel into a stat file of "ngram _#_
 * subtree _##_ count" lines. Stat files are merged by a shell concatenation and byte-order sort,
 * then adjacent equal keys are collapsed. A model is loaded either as one tree per phrase or as
 * all variants with counts, and worker threads rewrite each listed tree file into a transformed
 * copy plus a change log. main runs one step per call, chosen by -mode, so the steps are chained
 * through files named by fold number in the output directory.
 */
package renviza.matchphrase;

import org.kohsuke.args4j.CmdLineException;
import org.kohsuke.args4j.CmdLineParser;
import org.kohsuke.args4j.Option;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

import renviza.constituent.Tree;
import renviza.constituent.TreeReader;
import renviza.dataprocess.PennAndIBMFromatChange;
import renviza.datastructure.Pair;
import renviza.threads.WorkQueue;
import renviza.threads.WorkQueueResult;
import renviza.util.IOUtils;
import renviza.util.NumUtils;
import renviza.util.Shell;

public class SubtreeReplacementMemoryEfficency {

	/**
	 * Counts subtrees for the files at indexes start (inclusive) to end (exclusive) of a list
	 * shared with other tasks, which each task only reads. Each file's counts come from
	 * getNgramSubtreeCountForOneFile and are summed into one map keyed by ngram, then by subtree
	 * string. An empty range returns an empty map.
	 */
	static class CollectManyFiles implements Callable<Map<String, Map<String, Integer>>> {
		List<String> filePaths;
		int start;
		int end;
		String format;
		int maxNgram;

		public CollectManyFiles(List<String> filepaths, String format, int s, int e, int maxNgram) {
			this.filePaths = filepaths;
			this.format = format;
			this.start = s;
			this.end = e;
			this.maxNgram = maxNgram;
		}

		@Override
		public Map<String, Map<String, Integer>> call() throws Exception {
			Map<String, Map<String, Integer>> ngram_subtree_count = new HashMap<String, Map<String, Integer>>();
			for (int i = start; i < end; i++) {
				String inpath = filePaths.get(i);
				Map<String, Map<String, Integer>> cur_ngram_subtree_count = getNgramSubtreeCountForOneFile(inpath, format, maxNgram);
				// Counts are summed rather than overwritten, so earlier files keep their share: a
				// subtree seen 2 times in one file and 3 times in the next ends at 5.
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
					// This put is needed for a freshly created inner map; for an existing inner
					// map it stores the same object again.
					ngram_subtree_count.put(ngram, subtree_count);
				}
			}
			return ngram_subtree_count;
		}
	}
	
	/**
	 * Separators in stat lines: the first goes between ngram and subtree, the second before the
	 * count. They are also used as split patterns, so an ngram or subtree must not contain them.
	 */
	public static String firstPlaceHoder = " _#_ ";
	public static String secondPlaceHoder = " _##_ ";
	
	// In: files of file path
	// Out: split files
	public static void splitFOF(String fofPath, int foldSize, String outPrefix, String extension) throws IOException {
		List<String> files = new ArrayList<String>();
		BufferedReader fofInFile = IOUtils.build_UTF8_InputStream(fofPath);
		String line="",tmpFOFPath;
		while ((line = fofInFile.readLine()) != null){
			files.add(line.trim());
		}
		fofInFile.close();
		
		// With 45 paths and 20 folds, a rounded-up batch of 3 fills folds 0 to 14. Folds 15 to 19
		// are still created but stay empty, because end is clipped to the list size and the inner
		// loop then never runs.
		int batchSize = NumUtils.upperBound((float)files.size() / foldSize);
		for (int i = 0; i < foldSize; i++) {
			int start = i * batchSize;
			int end = start + batchSize; 
			if (end > files.size()) end = files.size();
			// Names are the prefix plus the fold number, e.g. out/3.fof, which is the naming
			// generatedStatFilesForEachFOF reads back.
			tmpFOFPath = outPrefix + i + "." + extension;
			BufferedWriter tmpFOFFile = IOUtils.build_UTF8_OutputStream(tmpFOFPath);
			for (int j=start; j<end; j++){
				tmpFOFFile.write(files.get(j)+"\n");
			}
			tmpFOFFile.close();
		}
	}
	
	// In: split files
	// Out: trees stats
	public static void generatedStatFilesForEachFOF(String pathPrefix, String inExtension, String outExtension, String format,
			int numThreads, int maxNgram, int foldSize) throws IOException {
		// Each fold is counted and written before the next one starts, so only one fold's map is
		// held at a time.
		for (int i = 0; i < foldSize; i++) {
			String inpath = pathPrefix + i + "." + inExtension;
			Map<String, Map<String, Integer>> ngram_subtree_count = collectAllFragmentsParallel(inpath, format, numThreads, maxNgram);
			
			String outpath = pathPrefix+i+"."+outExtension;
			BufferedWriter tmpStatFile = IOUtils.build_UTF8_OutputStream(outpath);
			// Lines come out in HashMap order, so they are unsorted; combineTwoFiles sorts them
			// before any collapsing. Within one stat file each ngram-subtree pair appears once.
			for (String ngram : ngram_subtree_count.keySet()) {
				Map<String, Integer> subtree_count = ngram_subtree_count.get(ngram);
				for (String subtree : subtree_count.keySet()) {
					int count = subtree_count.get(subtree);
					tmpStatFile.write(ngram+firstPlaceHoder+subtree+secondPlaceHoder+count+"\n");
				}
			}
			tmpStatFile.close();
		}
	}
	
	// In: fof
	// Out: Merged ngram_subtree_count 
	public static void collectPhraseSubtreesParallel(String fofPath, String format, int numThreads,
			int maxNgram, int numFolds, String outDir) throws IOException {
		if (outDir == null) {
			outDir = "./";
		}
		if (!outDir.endsWith("/")){
			outDir += "/";
		}
		File outdir = new File(outDir);
		if (!outdir.exists()) {
			outdir.mkdir();
		}
		List<String> files = new ArrayList<String>();
		BufferedReader fofInFile = IOUtils.build_UTF8_InputStream(fofPath);
		String line="";
		while ((line = fofInFile.readLine()) != null){
			files.add(line.trim());
		}
		fofInFile.close();
		
		// One stat file per fold, so numFolds must be the fold count that produced the
		// *.stat files.
		
		System.out.print("Combining ... ");
		// Fold 0's stat file seeds the running total. Each later fold is merged with the previous
		// total into i.stat.acc, so after fold i that file holds the summed counts of folds 0
		// through i.
		String prevPath = outDir + 0 + ".stat.acc";
		Shell.execute("cp " + outDir + 0 + ".stat " + prevPath);
		// numFolds must match the number of *.stat files. With folds 0 to 2, 2.stat.acc ends as
		// the total and is renamed final.stat; earlier .acc files are left in place.
		for (int i = 1; i < numFolds; i++) {
			System.out.print(i+" ");
			prevPath = outDir + (i-1) + ".stat.acc";
			String curPath = outDir + i + ".stat";
			String curOutPath = outDir + i + ".stat.acc";
			// The combine step only sorts; the collapse step then sums adjacent lines that share a
			// key.
			combineTwoFiles(prevPath, curPath, curOutPath);
			collapseOneFile(curOutPath);
			prevPath = curOutPath;
		}
		System.out.println("DONE!");
		(new File(prevPath)).renameTo(new File(outDir+"final.stat"));
	}
	
	// Merge items with the same ngram and subtree
	public static void collapseOneFile(String inpath) throws IOException{
		// Input must be sorted so that equal keys sit on adjacent lines. The key is everything
		// before the count separator, i.e. ngram and subtree together. The result is written to a
		// .tmp file and then moved over the input.
		String outpath = inpath+".tmp";
		BufferedReader inFile = IOUtils.build_UTF8_InputStream(inpath);
		BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outpath);
		
		int curCount = 0;
		String curItem = null;
		String line="";
		while ((line=inFile.readLine())!=null){
			// Example: "a b _#_ (NP a b) _##_ 2" followed by the same key with count 3 yields one
			// line with count 5.
			String tmps[] = line.split(secondPlaceHoder);
			if (curItem == null){
				curItem = tmps[0];
				curCount = Integer.valueOf(tmps[1]);
				continue;
			}
			// A key that reappears after a different key starts a new run and is not merged with
			// its first run, which is why sorting must come first.
			if (curItem.equals(tmps[0])){
				curCount += Integer.valueOf(tmps[1]);
			} else {
				outFile.write(curItem+secondPlaceHoder+curCount+"\n");
				curItem = tmps[0];
				curCount = Integer.valueOf(tmps[1]);
			}
		}
		outFile.write(curItem+secondPlaceHoder+curCount+"\n");
		outFile.close();
		inFile.close();
		// renameTo's behaviour with an existing target depends on the platform, so the input is
		// deleted before the .tmp file takes its name.
		new File(inpath).delete();
		new File(outpath).renameTo(new File(inpath));
	}
	
	// Keep the only highest item for the same ngram 
	public static void pruneOneFile(String inpath) throws IOException {
		// Keeps one line per phrase: the line with the largest count. Among ties the earliest line
		// wins, since only a strictly greater count replaces it. Lines for a phrase must be
		// adjacent, as they are after combineTwoFiles' sort, and the output replaces the input
		// through a .tmp file.
		String outpath = inpath+".tmp";
		BufferedReader inFile = IOUtils.build_UTF8_InputStream(inpath);
		BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outpath);
		String phrase = null, line = "", bestLine = "";
		int bestCount = 0;
		while ((line = inFile.readLine()) != null) {
			// items[1] is "subtree _##_ count", so the count is the part after the second
			// separator.
			String[] items = line.split(firstPlaceHoder);
			String curPhrase = items[0];
			int curCount = Integer.valueOf(items[1].split(secondPlaceHoder)[1]);
			
			if (phrase == null) {
				phrase = curPhrase;
				bestLine = line;
				bestCount = curCount;
				continue;
			}
			if (phrase.equals(curPhrase)) {
				// For one phrase with counts 5, 9, 9, the first line with 9 is kept.
				if (curCount > bestCount) {
					bestLine = line;
					bestCount = curCount;
				}
			} else {
				// A new phrase flushes the best line of the previous one.
				outFile.write(bestLine+"\n");
				phrase = curPhrase;
				bestLine = line;
				bestCount = curCount;
			}
			
		}
		// Flushes the best line of the last phrase.
		outFile.write(bestLine+"\n");
		outFile.close();
		inFile.close();
		new File(inpath).delete();
		new File(outpath).renameTo(new File(inpath));
	}
	
	public static void combineTwoFiles(String inpath1, String inpath2, String outpath) {
		// Sorting puts equal keys on adjacent lines, which is all collapseOneFile and pruneOneFile
		// need; byte-order collation keeps lines that share a key prefix together.
		String cmd = "cat " + inpath1 + " " +inpath2+" | LC_ALL=C sort > "  + outpath;
		System.out.print("Run command: "+cmd);
		Shell.execute(cmd);
		System.out.println("DONE!");
	}

	// NgramSubtree: subtree string
	public static Map<String, Map<String, Integer>> getNgramSubtreeCountForOneFile(String inpath, String format, int maxNgram)
			throws IOException {
		// Reads one tree per line and counts each qualifying node's serialized subtree under the
		// string UnconsistencyStatistic.getNgram gives for that node.
		Map<String, Map<String, Integer>> ngram_subtree_count = new HashMap<String, Map<String, Integer>>();
		BufferedReader inFile = IOUtils.build_UTF8_InputStream(inpath);
		String line = "";
		while ((line = inFile.readLine()) != null) {
			String treeString = line.trim();
			if (treeString == null)
				continue;
			if (treeString.isEmpty())
				continue;
			// IBM lines are converted to Penn bracketing before parsing; any other format value is
			// parsed as given.
			if (format.equals("IBM")) {
				treeString = PennAndIBMFromatChange.change2PennFormat(line);
			}
			if (treeString == null)
				continue;
			if (treeString.isEmpty())
				continue;
			Tree<String> tree = TreeReader.parseTreeLine(treeString);
			// collect subtrees
			List<Tree<String>> subtrees = tree.getPreOrderTraversal();
			for (Tree<String> subtree : subtrees) {
				// Only phrase nodes with at least two children are counted. Unary phrase nodes are
				// skipped, but their descendants are still visited through the pre-order list.
				if (subtree.isLeaf())
					continue;
				if (!subtree.isPreTerminal()) {
					if (subtree.getChildren().size() == 1)
						continue;
				}
				int n = subtree.getTerminalYield().size();
				// Preterminals pass the unary check but yield one word, so this length test drops
				// them. With maxNgram 6, a 7-word NP is skipped while its 3-word PP child is
				// counted.
				if ((n > maxNgram) || (n<=1))
					continue;
				// The ngram is the outer key and the full subtree string the inner key, so
				// different bracketings of the same ngram are counted separately.
				String ngram = UnconsistencyStatistic.getNgram(subtree);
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
		inFile.close();
		return ngram_subtree_count;
	}
	
	public static Map<String, Map<String, Integer>> collectAllFragmentsParallel(String fofPath, String format, int numThreads, int maxNgram) throws IOException {
		// Unlike the other list readers, this one drops blank lines from the file list.
		List<String> files = new ArrayList<String>();
		BufferedReader fofInFile = IOUtils.build_UTF8_InputStream(fofPath);
		String line = "";
		while ((line = fofInFile.readLine()) != null) {
			if (!line.trim().isEmpty())
				files.add(line.trim());
		}
		fofInFile.close();

		// Files are split into numThreads consecutive ranges, one task each. Results are merged in
		// submission order, and a task that throws is printed and an IOException is thrown once all
		// results have been read.
		int miniBatch = NumUtils.upperBound((float) files.size() / numThreads);
		WorkQueueResult<Map<String, Map<String, Integer>>> wq = new WorkQueueResult<Map<String, Map<String, Integer>>>(
				numThreads);
		for (int i = 0; i < numThreads; i++) {
			int start = i * miniBatch;
			int end = start + miniBatch;
			if (end > files.size())
				end = files.size();
			FutureTask<Map<String, Map<String, Integer>>> task = new FutureTask<Map<String, Map<String, Integer>>>(
					new CollectManyFiles(files, format, start, end, maxNgram));
			wq.submit(task);
		}
		
		Map<String, Map<String, Integer>> ngram_subtree_count = new HashMap<String, Map<String, Integer>>();
		Exception failure = null;
		for (Future<Map<String, Map<String, Integer>>> task : wq.getTasks()) {
			try {
				// get blocks until this task finishes, so results are merged in submission order
				// whatever order the threads finish in.
				Map<String, Map<String, Integer>> cur_ngram_subtree_count = task.get();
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
		// finishWork runs even after a failure, before the exception is raised.
		wq.finishWork();
		if (failure != null)
			throw new IOException(failure);
		return ngram_subtree_count;
	}
	
	// Rule: key: ngram, subtree: count
	// Rule Filter: key: ngram, subtree: count
	// Replace with the highest frequent
	
	// ngram_subtrees: ngram subtreeString count
	public static Map<String, Tree<String>> readModel(String modelPath, int threshold) throws IOException{
		// Maps each phrase to one parsed tree and skips lines whose count is below threshold. If
		// several lines share a phrase, the last one read wins, so a file pruned by pruneOneFile
		// gives each phrase its most frequent subtree.
		Map<String, Tree<String>> phrase_subtree_map = new HashMap<String, Tree<String>>();
		BufferedReader inFile = IOUtils.build_UTF8_InputStream(modelPath);
		String line="";
		while ((line = inFile.readLine())!=null){
			String[] tmps = line.split(secondPlaceHoder);
			int count = Integer.valueOf(tmps[1]);
			if (count<threshold) continue;
			String phrase_subtree = tmps[0];
			String[] tokens = phrase_subtree.split(firstPlaceHoder);
			Tree<String> tree = TreeReader.parseTreeLine(tokens[1]);
			phrase_subtree_map.put(tokens[0], tree);
		}
		inFile.close();
		return phrase_subtree_map;
	}
	
	public static void repalceOnTree(Tree<String> tree,  Map<String, Tree<String>> ngram_highfrequency_subtree, List<String> changes) throws IOException {
		// Unary phrase nodes are passed through to their child without a lookup, matching how
		// counting skipped them.
		if ((!tree.isPreTerminal()) && (tree.getChildren().size() == 1)) {
			for (Tree<String> child : tree.getChildren()) {
				repalceOnTree(child, ngram_highfrequency_subtree, changes);
			}
			return;
		}
		// Leaves and preterminals end the recursion.
		if (tree.isLeaf() || tree.isPreTerminal()){
			return;
		}
		String ngram = UnconsistencyStatistic.getNgram(tree);
		String subtreeString = tree.toString().trim();
		if (ngram_highfrequency_subtree.containsKey(ngram)) {
			Tree<String> highTree = ngram_highfrequency_subtree.get(ngram);
			String highTreeString = highTree.toString().trim();
			if (!highTreeString.equals(subtreeString)) {
				// The node keeps its identity but takes the model tree's label and children, so
				// the change is visible through the caller's root.
				tree.setChildren(highTree.getChildren());
				tree.setLabel(highTree.getLabel());
				changes.add(PennAndIBMFromatChange.change2IBMFormat(subtreeString) +" -> "+PennAndIBMFromatChange.change2IBMFormat(highTreeString));
			}
			// Only with -isRecursive are a matched node's children visited. Otherwise the matched
			// subtree is left as one unit, whether or not it was replaced.
			if (isRecursive){
				for (Tree<String> child: tree.getChildren()){
					repalceOnTree(child, ngram_highfrequency_subtree, changes);
				}
			}
		} else {
			// An unmatched node is searched deeper for shorter phrases that do match.
			for (Tree<String> child: tree.getChildren()){
				repalceOnTree(child, ngram_highfrequency_subtree, changes);
			}
		}
	}
	
	// Output format: same as the input format
	public static void replaceOneFile(String inpath, String format, String outDir, String extension,
			 Map<String, Tree<String>> ngram_highfrequency_subtree) throws IOException {
		// Without outDir the output sits next to the input as inpath.extension. With outDir only
		// the base name after the last "/" is kept: /data/a.txt with outDir out/ and extension x
		// gives out/a.txt.x, plus the log out/a.txt.x.log.
		String outpath = inpath+"."+extension;
		if (outDir != null){
			File outdir = new File(outDir);
			if (!outdir.exists()){
				outdir.mkdir();
			}
			String filename = inpath.substring(inpath.lastIndexOf("/")+1);
			if (!outDir.endsWith("/")){
				outDir+="/";
			}
			outpath = outDir + filename + "." + extension;
		}
		String logpath = outpath+".log";
		
		BufferedReader inFile = IOUtils.build_UTF8_InputStream(inpath);
		BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outpath);
		BufferedWriter logFile = IOUtils.build_UTF8_OutputStream(logpath);
		
		String line = "";
		int n=0;
		while ((line = inFile.readLine()) != null) {
			// n is counted before the blank-line skips, so the log's sentence numbers are input
			// line numbers, blank lines included. Skipped lines write nothing to the output.
			n++;
			String treeString = line.trim();
			if (treeString == null)
				continue;
			if (treeString.isEmpty())
				continue;
			if (format.equals("IBM")) {
				treeString = PennAndIBMFromatChange.change2PennFormat(line);
			}
			if (treeString == null)
				continue;
			if (treeString.isEmpty())
				continue;
			Tree<String> tree = TreeReader.parseTreeLine(treeString);
			List<String> changes = new ArrayList<String>();
			repalceOnTree(tree, ngram_highfrequency_subtree, changes);
			if (!changes.isEmpty()){
				logFile.write("Sentence "+n+"\n");
				for (String change : changes){
					logFile.write(change+"\n");
				}
				logFile.write("\n");
			}
			String outline = "";
			if (format.equals("IBM")){
				// The root's first child is written, not the root itself, in the same format as
				// the input.
				outline = tree.getChildren().get(0).toIBMString().trim();
			} else {
				outline = tree.getChildren().get(0).toString().trim();
			}
			outFile.write(outline+"\n");
			
		}
		inFile.close();
		outFile.close();
		logFile.close();
	}
	
	public static void treeReplaceParallel(String fofPath, final String format,
			int numThreads, final String outDir, final String extension,  final Map<String, Tree<String>> ngram_highfrequency_subtree) throws IOException{
		final List<String> files = new ArrayList<String>();
		BufferedReader fofInFile = IOUtils.build_UTF8_InputStream(fofPath);
		String line="";
		while ((line = fofInFile.readLine())!=null){
			files.add(line.trim());
		}
        fofInFile.close();
		
		// Each runnable handles a fixed slice of the list, and all threads share the model map. A
		// file that fails is printed, and its slice moves on to the next file.
		int miniBatch = NumUtils.upperBound((float)files.size() / numThreads);
		WorkQueue wq = new WorkQueue(numThreads);
		for (int i=0;i<numThreads;i++) {
			final int start = i * miniBatch, fend;
			int end = start + miniBatch; 
			if (end > files.size()) end = files.size();
			fend = end;
			wq.execute(new Runnable() {
				public void run() {
					for (int fileIndex=start;fileIndex<fend;fileIndex++){
						try {
							replaceOneFile(files.get(fileIndex), format, outDir, extension, ngram_highfrequency_subtree);
						} catch (IOException e) {
							e.printStackTrace();   
						}
					}
				}
			});
		}
		// finishWork is called only after every slice has been queued.
		wq.finishWork();
	}
	
	// ngram: [ (subtreeString, count) ] 
	public static Map<String, Pair<List<String>, List<Integer>>> readModel2(String modelPath, int threshold) throws IOException {
		// Keeps every variant at or above threshold for each phrase in two parallel lists, pairing
		// the subtree at index i with the count at index i, in file order.
		Map<String, Pair<List<String>, List<Integer>>>  phrase_subtree_count_map = new HashMap<String, Pair<List<String>, List<Integer>>>();
		BufferedReader inFile = IOUtils.build_UTF8_InputStream(modelPath);
		String line = "";
		while ((line = inFile.readLine()) != null){
			String[] tmps = line.split(secondPlaceHoder);
			int count = Integer.valueOf(tmps[1]);
			if (count<threshold) continue;
			String phrase_subtree = tmps[0];
			String[] tokens = phrase_subtree.split(firstPlaceHoder);
			String phrase = tokens[0].trim();
			String tree = tokens[1].trim();
			
			Pair<List<String>, List<Integer>> subtree_count_list = null;
			if (phrase_subtree_count_map.containsKey(phrase)) {
				subtree_count_list = phrase_subtree_count_map.get(phrase);
			} else {
				subtree_count_list = new Pair<List<String>, List<Integer>>(new ArrayList<String>(), new ArrayList<Integer>());
			}
			subtree_count_list.getFirst().add(tree);
			subtree_count_list.getSecond().add(count);
			
			phrase_subtree_count_map.put(phrase, subtree_count_list);
		}
		inFile.close();
		return phrase_subtree_count_map;
	}
	
	// Replaces a subtree only when its most frequent variant occurs at least thresholdY times
	public static void repalceOnTree2(Tree<String> tree,
			Map<String, Pair<List<String>, List<Integer>>> phrase_subtree_count_map, List<String> changes, int thresholdY) throws IOException {
		if ((!tree.isPreTerminal()) && (tree.getChildren().size() == 1)) {
			for (Tree<String> child : tree.getChildren()) {
				repalceOnTree2(child, phrase_subtree_count_map, changes, thresholdY);
			}
			return;
		}
		if (tree.isLeaf() || tree.isPreTerminal()){
			return;
		}
		
		String ngram = UnconsistencyStatistic.getNgram(tree);
		String subtreeString = tree.toString().trim();
		if (phrase_subtree_count_map.containsKey(ngram)){
			Pair<List<String>, List<Integer>> subtree_count_list = phrase_subtree_count_map.get(ngram);
			// A node whose exact subtree string is already a known variant is kept, even if
			// another variant is more frequent, and only its children are searched. The model
			// strings were written from Tree.toString and trimmed, so plain string equality
			// matches them.
			if (subtree_count_list.getFirst().contains(subtreeString)) {
				for (Tree<String> child: tree.getChildren()){
					repalceOnTree2(child, phrase_subtree_count_map, changes, thresholdY);
				}
				return;
			} else {
				// Picks the most frequent variant. Because the comparison is strict, the earliest
				// variant wins ties, e.g. counts 4, 12, 12 select index 1.
				String highestTreeString = subtree_count_list.getFirst().get(0);
				int highestCount = subtree_count_list.getSecond().get(0);
				for (int i = 1; i < subtree_count_list.getFirst().size(); i++) {
					int count = subtree_count_list.getSecond().get(i);
					if (highestCount < count) {
						highestCount = count;
						highestTreeString = subtree_count_list.getFirst().get(i);
					}
				}
				// With thresholdY 10, a best count of 7 leaves the node unchanged and searches
				// below it, while a best count of 12 replaces it.
				if (highestCount < thresholdY){
					for (Tree<String> child: tree.getChildren()){
						repalceOnTree2(child, phrase_subtree_count_map, changes, thresholdY);
					}
					return;
				}
				// The replacement is parsed from the string each time rather than taken from a
				// stored tree, and the new children are not searched afterwards.
				Tree<String> highTree = TreeReader.parseTreeLine(highestTreeString);
				tree.setChildren(highTree.getChildren());
				tree.setLabel(highTree.getLabel());
				// The log line also carries the winning count after a tab.
				changes.add(PennAndIBMFromatChange.change2IBMFormat(subtreeString) + " -> " + PennAndIBMFromatChange.change2IBMFormat(highestTreeString)+"\t"+highestCount);
			}
		} else {
			for (Tree<String> child: tree.getChildren()){
				repalceOnTree2(child, phrase_subtree_count_map, changes, thresholdY);
			}
			return;
		}
	}
	
	public static void replaceOneFile2(String inpath, String format, String outDir, String extension,
			Map<String, Pair<List<String>, List<Integer>>> phrase_subtree_count_map, int thresholdY) throws IOException {
		// Uses the same output path, log path, line numbering and output rules as replaceOneFile;
		// only the rewriting step differs.
		String outpath = inpath+"."+extension;
		if (outDir != null){
			File outdir = new File(outDir);
			if (!outdir.exists()){
				outdir.mkdir();
			}
			String filename = inpath.substring(inpath.lastIndexOf("/")+1);
			if (!outDir.endsWith("/")){
				outDir+="/";
			}
			outpath = outDir + filename + "." + extension;
		}
		String logpath = outpath+".log";
		
		BufferedReader inFile = IOUtils.build_UTF8_InputStream(inpath);
		BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outpath);
		BufferedWriter logFile = IOUtils.build_UTF8_OutputStream(logpath);
		
		String line = "";
		int n=0;
		while ((line = inFile.readLine()) != null) {
			n++;
			String treeString = line.trim();
			if (treeString == null)
				continue;
			if (treeString.isEmpty())
				continue;
			if (format.equals("IBM")) {
				treeString = PennAndIBMFromatChange.change2PennFormat(line);
			}
			if (treeString == null)
				continue;
			if (treeString.isEmpty())
				continue;
			Tree<String> tree = TreeReader.parseTreeLine(treeString);
			List<String> changes = new ArrayList<String>();
			repalceOnTree2(tree, phrase_subtree_count_map, changes, thresholdY);
			if (!changes.isEmpty()){
				logFile.write("Sentence "+n+"\n");
				for (String change : changes){
					logFile.write(change+"\n");
				}
				logFile.write("\n");
			}
			String outline = "";
			if (format.equals("IBM")){
				outline = tree.getChildren().get(0).toIBMString().trim();
			} else {
				outline = tree.getChildren().get(0).toString().trim();
			}
			outFile.write(outline+"\n");
		}
		inFile.close();
		outFile.close();
		logFile.close();
	}
	
	public static void treeReplaceParallel2(String fofPath, final String format,
			int numThreads, final String outDir, final String extension,
			final Map<String, Pair<List<String>, List<Integer>>> phrase_subtree_count_map, final int thresholdY) throws IOException{
		List<String> files = new ArrayList<String>();
		BufferedReader fofInFile = IOUtils.build_UTF8_InputStream(fofPath);
		String line="";
		while ((line = fofInFile.readLine())!=null){
			files.add(line.trim());
		}
        fofInFile.close();
		
		// Slices are laid out as in treeReplaceParallel, and each runnable works through its own
		// index range of this shared list.
		final List<String> filesFinal = files;
		int miniBatch = NumUtils.upperBound((float)files.size() / numThreads);
		WorkQueue wq = new WorkQueue(numThreads);
		for (int i=0;i<numThreads;i++) {
			final int start = i * miniBatch, fend;
			int end = start + miniBatch; 
			if (end > files.size()) end = files.size();
			fend = end;
			wq.execute(new Runnable() {
				public void run() {
					for (int fileIndex=start;fileIndex<fend;fileIndex++){
						try {
							replaceOneFile2(filesFinal.get(fileIndex), format, outDir, extension, phrase_subtree_count_map, thresholdY);
						} catch (IOException e) {
							e.printStackTrace();   
						}
					}
				}
			});
		}
		wq.finishWork();
	}

	/**
	 * File-of-files listing the tree files for splitFOF and for both replace modes.
	 */
	@Option(name = "-fof")
	public String fofpath = "/nls/p/1134/ws2/data.02012014/source_parse.reduced.fof";

	/**
	 * "IBM" converts each line to Penn for parsing and writes IBM strings back; any other value
	 * reads and writes bracketed strings as given.
	 */
	@Option(name = "-format")
	public String format = "IBM";

	/**
	 * Directory for fold lists, stat files and replaced outputs. main adds a trailing "/" so that
	 * names like out/3.fof can be built by plain concatenation.
	 */
	@Option(name = "-out")
	public String outDir = null;

	@Option(name = "-numThreads")
	public int numThreads = 16;

	/**
	 * Number of fold lists splitFOF writes and generateStat reads back.
	 */
	@Option(name = "-fold")
	public int foldSize = 20;

	/**
	 * Largest terminal yield that is counted; one-word nodes are never counted.
	 */
	@Option(name = "-maxNgram")
	public int maxNgram = 6;

	@Option(name = "-mode", required = true)
	public String mode = "splitFOF";
	
	@Option(name = "-in")
	public String inPath;
	
	/**
	 * Read by repalceOnTree. When set, the children of a matched node are searched too.
	 */
	@Option(name = "-isRecursive")
	public static boolean isRecursive = false;
	
	@Option(name = "-model")
	public String modelPath;
	
	@Option(name = "-extension")
	public String extension = "xformsubtree";
	
	/**
	 * Model lines with a count below this value are not loaded, in both replace modes.
	 */
	@Option(name = "-threshold")
	public int threshold = 1;
	
	/**
	 * Used by replaceSubtree only: the least count the best variant needs before a node is
	 * rewritten.
	 */
	@Option(name = "-thresholdY")
	public int thresholdY = 10;

	public static void main(String[] args) throws IOException {
		SubtreeReplacementMemoryEfficency options = new SubtreeReplacementMemoryEfficency();
		CmdLineParser cmdParser = new CmdLineParser(options);
		// The static flag is reset before parsing, so only -isRecursive turns it on.
		isRecursive = false;
		try {
			cmdParser.parseArgument(args);
		} catch (CmdLineException e) {
			e.printStackTrace();
			System.out.println("---------------Subtree Replacement Memory Efficency---------------");
			System.out.println("Usages:");
			cmdParser.printUsage(System.out);
			System.out.println("----------------------------------------------------------------------");
			System.exit(-1);
		}
		if (options.outDir!=null && !options.outDir.endsWith("/")){
			options.outDir+="/";
		}
		// splitFOF must run before generateStat, because generateStat reads the numbered .fof
		// lists that splitFOF writes. collapseOneFile and pruneOneFile act on the single file
		// given by -in. replaceSubtree1 loads one tree per phrase, while replaceSubtree loads all
		// counted variants.
		if (options.mode.equals("splitFOF")) {
			splitFOF(options.fofpath, options.foldSize, options.outDir, "fof");
		} else if (options.mode.equals("generateStat")) {
			generatedStatFilesForEachFOF(options.outDir, "fof", "stat", options.format, options.numThreads, options.maxNgram, options.foldSize);
		} else if (options.mode.equals("collapseOneFile")){
			collapseOneFile(options.inPath);
		} else if (options.mode.equals("pruneOneFile")) {
			pruneOneFile(options.inPath);
		} else if (options.mode.equals("replaceSubtree1")) {
			System.out.print("Loading model from "+options.modelPath+" with threshold "+options.threshold+" ... ");
			Map<String, Tree<String>> phrase_subtree_map = readModel(options.modelPath, options.threshold);
			System.out.println("DONE!");
			System.out.print("Replacing subtrees with the highest frequent subtree for a phrase ... ");
			treeReplaceParallel(options.fofpath, options.format, options.numThreads, options.outDir, options.extension, phrase_subtree_map);
			System.out.println("DONE!");
		} else if (options.mode.equals("replaceSubtree")) {
			System.out.print("Loading model from "+options.modelPath+" with threshold "+options.threshold+"(new) ... ");
			Map<String, Pair<List<String>, List<Integer>>> phrase_subtree_count_map = readModel2(options.modelPath, options.threshold);
			System.out.println("DONE!");
			System.out.print("Replacing subtrees with the highest frequent subtree for a phrase ... ");
			treeReplaceParallel2(options.fofpath, options.format, options.numThreads, options.outDir, options.extension, phrase_subtree_count_map, options.thresholdY);
			System.out.println("DONE!");
		}
	}
	
	public static void main1(String[] args) throws IOException {
		// Runs pruneOneFile on one fixed path.
		String inpath = "C:/someuser/document/2014-05-28SystemOpen/newExperiments/abc.txt.tmp";
		pruneOneFile(inpath);
	}
}
