/*
 * Rewrites parse trees so that a rarely seen bracketing of a phrase is replaced by the bracketing
 * seen most often for the same words. main splits the listed files into batches of 50, and for
 * each batch oneBatchProcess works in three steps. It first counts, per word sequence, how often
 * each subtree string occurs, then keeps the most frequent subtree for each sequence of two to
 * five words, and finally rewrites every file of the batch on worker threads. Both maps are built
 * once per batch and only read by the workers. The static isRecursive flag decides how deep
 * repalceOnTree descends.
 */
package renviza.dataprocess;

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

import renviza.constituent.Tree;
import renviza.constituent.TreeReader;
import renviza.matchphrase.UnconsistencyStatistic;
import renviza.threads.WorkQueue;
import renviza.util.IOUtils;
import renviza.util.NumUtils;

public class ReplaceSubtreeWithHighestFrequencySubtree {
	// collect all phrases to count subtree frequency
	public static Map<String, Map<String, Integer>> getNgramSubtreeCount(String fofPath,
			String format, int numThreads) throws IOException {
		// Keys are space-separated word sequences, and each value maps a subtree's string form to
		// its count; repalceOnTree looks nodes up by their trimmed toString, so both sides must
		// produce the same string form.
		Map<String, Map<String, Integer>> ngram_subtree_count = UnconsistencyStatistic.collectAllFragmentsParallel(fofPath, format, numThreads);
		return ngram_subtree_count;
	}
	
	// get the most frequency subtree for each phrase
	public static Map<String, Tree<String>> getHighestFrequencySubtree(
			Map<String, Map<String, Integer>> ngram_subtree_count
			) throws IOException {
		Map<String, Tree<String>> ngram_highfrequency_subtree = new HashMap<String, Tree<String>>();
		for (String ngram : ngram_subtree_count.keySet()) {
			// Phrases are filtered by word count: "the big dog" gives n = 3 and is kept, while
			// single words and sequences of six or more words get no entry here and so are never
			// replaced.
			int n = ngram.split(" ").length;
			if (n <= 1 || n > 5)
				continue;
			Map<String, Integer> subtree_count = ngram_subtree_count.get(ngram);
			int bestCount = 0;
			String bestSubtree = "";
			for (String subtree : subtree_count.keySet()) {
				int count = subtree_count.get(subtree);
				// Strict comparison keeps the first subtree reached with the top count, so ties
				// are settled by the map's iteration order.
				if (count > bestCount) {
					bestCount = count;
					bestSubtree = subtree;
				}
			}
			
			Tree<String> tree = TreeReader.parseTreeLine(bestSubtree);
			ngram_highfrequency_subtree.put(ngram, tree);
		}
		
		return ngram_highfrequency_subtree;
	}
	
	
	public static void repalceOnTree(Tree<String> tree, int threshold
			, Map<String, Tree<String>> ngram_highfrequency_subtree,
			Map<String, Map<String, Integer>> ngram_subtree_count,
			List<String> changes
			) throws IOException {
		// A non-preterminal node with exactly one child is passed over without being compared, so
		// only branching nodes are ever candidates for replacement.
		if (!tree.isPreTerminal() && tree.getChildren().size() == 1) {
			for (Tree<String> child : tree.getChildren()) {
				repalceOnTree(child, threshold, ngram_highfrequency_subtree, ngram_subtree_count, changes);
			}
			return;
		}
		
		if (tree.isLeaf() || tree.isPreTerminal()) {
			return;
		}
		
		String ngram = UnconsistencyStatistic.getNgram(tree);
		String subtreeString = tree.toString().trim();
		// A word sequence never seen while counting cannot be judged, so the search moves down to
		// the children, whose shorter sequences may be known.
		if (!ngram_subtree_count.containsKey(ngram)) {
			for (Tree<String> child : tree.getChildren()) {
				repalceOnTree(child, threshold, ngram_highfrequency_subtree,
						ngram_subtree_count, changes);
			}
			return;
		}
		
		Map<String, Integer> subtree_count = ngram_subtree_count.get(ngram);
		int count = 0;
		if (subtree_count.containsKey(subtreeString)) {
			count = subtree_count.get(subtreeString);
		}
		// A bracketing absent from its phrase's counts keeps count 0, so with the default
		// threshold of 5 any bracketing seen five times or fewer, including never, is a candidate;
		// e.g. one seen 3 times against a best seen 40 times is replaced and logged with "(3) ->"
		// and "(40)".
		if (count <= threshold) {
			if (ngram_highfrequency_subtree.containsKey(ngram)) {
				Tree<String> highTree = ngram_highfrequency_subtree.get(ngram);
				String highTreeString = highTree.toString().trim();
				if (!highTreeString.equals(subtreeString)) {
					// Parsing a fresh copy gives this sentence its own nodes; grafting the
					// children of the cached tree would share them across sentences and threads,
					// so a later change under this node would also alter the cached best subtree.
					Tree<String> highTreeCopy = TreeReader.parseTreeLine(highTreeString);
					tree.setChildren(highTreeCopy.getChildren());
					tree.setLabel(highTreeCopy.getLabel());
					// The best subtree's count is read back under its string form only to report
					// it in the log.
					int highestCount = subtree_count.get(highTreeString);
					changes.add(
							PennAndIBMFromatChange.change2IBMFormat(subtreeString) + " (" + count + ") ->" + 
							PennAndIBMFromatChange.change2IBMFormat(highTreeString) + " ("+ highestCount + ")" + "\n"
							);
				}
			}
		}
		
		// Without isRecursive the walk stops at the first branching node whose phrase is known,
		// whether or not it was replaced, so phrases nested below it stay as they are.
		if (isRecursive) {
			for (Tree<String> child : tree.getChildren()) {
				repalceOnTree(child, threshold, ngram_highfrequency_subtree, ngram_subtree_count, changes);
			}
		}
	}
	
	public static void replaceOneFile(String inpath, String format, String outDir, 
			String extension, int threshold, 
			Map<String, Tree<String>> ngram_highfrequency_subtree,
			Map<String, Map<String, Integer>> ngram_subtree_count
			) throws IOException {
		// Output goes next to the input as <input>.<extension>, or into outDir under the input's
		// base name; e.g. "/d/a.txt" with outDir "out" and the default extension becomes
		// "out/a.txt.xformsubtree", with its log at "out/a.txt.xformsubtree.log".
		String outpath = inpath + "." + extension;
		if (outDir != null) {
			File outdir = new File(outDir);
			if (!outdir.exists())
				outdir.mkdir();
			String filename = inpath.substring(inpath.lastIndexOf("/") + 1);
			if (!outDir.endsWith("/")) {
				outDir += "/";
			}
			outpath = outDir + filename + "." + extension;
		}
		String logpath = outpath + ".log";
		
		BufferedReader inFile = IOUtils.build_UTF8_InputStream(inpath);
		BufferedWriter outFile = null;
		BufferedWriter logFile = null;
		try {
		outFile = IOUtils.build_UTF8_OutputStream(outpath);
		logFile = IOUtils.build_UTF8_OutputStream(logpath);
		String line = "";
		int n = 0;
		while((line = inFile.readLine()) != null) {
			// n also counts blank lines, so each "Sentence n" in the log is the 1-based input line
			// number; blank lines write nothing, so the output can have fewer lines than the
			// input.
			n++;
			String treeString = line.trim();
			if (treeString == null || treeString.isEmpty())
				continue;
			if (format.equals("IBM")) {
				treeString = PennAndIBMFromatChange.change2PennFormat(line);
			}
			if (treeString == null || treeString.isEmpty())
				continue;
			
			Tree<String> tree = TreeReader.parseTreeLine(treeString);
			List<String> changes = new ArrayList<String>();
			repalceOnTree(tree, threshold, ngram_highfrequency_subtree, 
					ngram_subtree_count, changes);
			
			if (!changes.isEmpty()) {
				logFile.write("Sentence " + n + "\n");
				for (String change : changes) {
					logFile.write(change + "\n");
				}
				logFile.write("\n");
			}
			String outline = "";
			// Either way, only the root's first child is written, so IBM input goes back out in
			// IBM form and other input in the tree's toString form.
			if (format.equals("IBM"))
				// get rid of ROOT
				outline = tree.getChildren().get(0).toIBMString().trim();
			else
				outline = tree.getChildren().get(0).toString().trim();
			outFile.write(outline + "\n");
		}
		} finally {
			// The nested finally blocks close all three streams even if an earlier close throws.
			try {
				inFile.close();
			} finally {
				try {
					if (outFile != null)
						outFile.close();
				} finally {
					if (logFile != null)
						logFile.close();
				}
			}
		}
	}
	
	public static void treeReplaceParallel(String fofPath, final String format, int numThreads, 
			final String outDir, final String extension, final int threshold,
			final Map<String, Tree<String>> ngram_highfrequency_subtree,
			final Map<String, Map<String, Integer>> ngram_subtree_count
			) throws IOException {
		final List<String> files = new ArrayList<String>();
		BufferedReader fofInFile = IOUtils.build_UTF8_InputStream(fofPath);
		String line = "";
		while ((line = fofInFile.readLine()) != null) {
			files.add(line.trim());
		}
		fofInFile.close();
		
		// each thread gets a batch of at most miniBatch files
		int miniBatch = NumUtils.upperBound(files.size() / (float)numThreads);
			
		WorkQueue wq = new WorkQueue(numThreads);
		
		for (int i = 0; i < numThreads; i++) {
			// Thread i takes the contiguous slice starting at i * miniBatch; when start is at or
			// past the list's end, end is clipped to the size and the task runs no iterations.
			final int start = i * miniBatch;
            int end = start + miniBatch;
            // the last batches may run past the end of the list
            if (end > files.size()) {
                end = files.size();
            }
            final int fend = end;
            
			wq.execute(new Runnable() {
				public void run() {
					for (int fileIndex = start; fileIndex < fend; fileIndex++) {
						try {
							// An IOException on one file is printed, and the task goes on with the
							// next file of its slice.
							replaceOneFile(files.get(fileIndex), 
									format, outDir, extension, 
									threshold,
									ngram_highfrequency_subtree, 
									ngram_subtree_count
									);
						} catch (IOException e) {
							e.printStackTrace();
						}
					}

				}
				});
		}	
		wq.finishWork();
	}
	
	// process the files listed in one fof file
	public static void oneBatchProcess(String fofpath, ReplaceSubtreeWithHighestFrequencySubtree options
			) throws IOException {
		// Counts and best subtrees come only from the files in this fof, so when main runs in
		// batches, one batch of 50 never influences another.
		System.out.print("Collect all phrases_subtree_count ... ");
		Map<String, Map<String, Integer>> ngram_subtree_count = 
				getNgramSubtreeCount(
						fofpath, options.format, options.numThreads
						);
		System.out.println("DONE!");
		
		System.out.print("get the highest frequency subtree for each phrase ... ");
		Map<String, Tree<String>> ngram_highfrequency_subtree = 
				getHighestFrequencySubtree(ngram_subtree_count);
		System.out.println("DONE!");

		System.out.print("Tree replacing parallel ... ");
		// The same fof is read a second time here, so each file is first counted and then
		// rewritten.
		treeReplaceParallel(fofpath, options.format,
				 options.numThreads, options.outDir,
					options.extension, options.threshold, ngram_highfrequency_subtree, ngram_subtree_count
				);
		System.out.println("DONE!");
	}
	

	@Option(name = "-fof", required = true)
	public String fofpath = "/nls/p/1134/ws2/data.02012014/source_parse.reduced.fof";
	
	@Option(name = "-format")
	public String format = "IBM";
	
	@Option(name="-numThreads")
    public int numThreads = 5;
    
    @Option(name="-out")
    public String outDir = null;
    
    @Option(name="-extension")
    public String extension = "xformsubtree";
    
    /**
     * A node is replaced only if its own bracketing was counted at most this many times for its
     * phrase.
     */
    @Option(name="-threshold")
    public int threshold = 5;
    
    /**
     * repalceOnTree reads this directly instead of taking it as a parameter.
     */
    @Option(name="-isRecursive")
    public static boolean isRecursive = false;
	
	public static void main(String[] args) throws IOException {
		ReplaceSubtreeWithHighestFrequencySubtree options = new ReplaceSubtreeWithHighestFrequencySubtree();
		CmdLineParser cmdParser = new CmdLineParser(options);
		try {
			cmdParser.parseArgument(args);
		} catch (CmdLineException e) {
			System.out.println("---------------Replace Subtree With Highest Frequency Subtree---------------");
			System.out.println("Usages:");
			cmdParser.printUsage(System.out);
			System.out.println("----------------------------------------------------------------------");
			System.exit(-1);
		}
		
		System.out.println("Replace Subtree With Highest Frequency Subtree with " + options.numThreads + " threads");
		
		List<String> files = new ArrayList<String>();
		BufferedReader fofInFile = IOUtils.build_UTF8_InputStream(options.fofpath);
		String line = "";
		while ((line = fofInFile.readLine()) != null) {
			files.add(line.trim());
		}
		fofInFile.close();
		
		// The output directory is created and given a trailing slash once here, before any batch
		// writes its temporary list into it.
		if (options.outDir != null) {
			File outdir = new File(options.outDir);
			if (!outdir.exists())
				outdir.mkdir();
			if (!options.outDir.endsWith("/")) {
				String outDir = options.outDir;
				options.outDir = outDir + "/";
			}
		}
		
		// process the files in batches of 50 through a temporary fof file
		int miniBatch = NumUtils.upperBound((float)files.size() / 50.0f);
		// Batch i covers the entries from i * 50 up to but excluding the smaller of i * 50 + 50
		// and the list size; e.g. with 120 files, batch 2 covers entries 100 to 119.
		for (int i = 0; i < miniBatch; i++) {
			System.out.println("Batch " + i);
			int start = i * 50;
			int end = start + 50;
			if (end > files.size()) {
				end = files.size();
			}
			String tmpPath = "./tmp";
			if (options.outDir != null) {
				tmpPath = options.outDir + "/tmp";
			}
			// oneBatchProcess takes its input as a fof path, so each batch's slice is written to
			// one temporary file, which is reused and deleted after every batch.
			BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(tmpPath);
			for (int j = start; j < end; j++) {
				outFile.write(files.get(j) + "\n");
			}
			outFile.close();
			oneBatchProcess(tmpPath, options);
			File tmpFof = new File(tmpPath);
			tmpFof.delete();
		}
		
		System.out.println("Finished!");
	}
}
