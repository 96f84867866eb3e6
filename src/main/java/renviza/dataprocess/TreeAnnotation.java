/*
 * Annotates parse trees with coarse length bins and marks runs of repeated part-of-speech tags,
 * counting how many tokens fall inside such runs. treeAnnotateParallel splits the listed files
 * into contiguous slices, one task per thread. Each task runs transformOneFile per file, which
 * passes every line through annotateOneTree and writes a line-aligned output file. Per-file counts
 * come back in a two-element array, and each task adds its totals to the static counters under
 * countSemaphore before they are printed.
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
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Semaphore;

import renviza.constituent.Tree;
import renviza.constituent.TreeReader;
import renviza.datastructure.Pair;
import renviza.threads.WorkQueue;
import renviza.util.IOUtils;
import renviza.util.NumUtils;

public class TreeAnnotation {
	
	/**
	 * Totals for one treeAnnotateParallel run; it resets them at the start, and its tasks add to
	 * them only while holding countSemaphore.
	 */
	public static int repeatInstance = 0;
	public static int totalTokens = 0;
	public static int numOfFiles = 0;
	/**
	 * It has a single permit, so it acts as a lock over the three counters above.
	 */
	public static Semaphore countSemaphore = new Semaphore(1);
	
	public static String annotateOneTree(
				String treeString, String format, int[] count
			) {
		String result = "";
		treeString = treeString.trim();
		// A blank line returns the empty string, which transformOneFile still writes as an empty
		// line, keeping the output aligned with the input line by line.
		if (treeString == null || treeString.isEmpty())
			return result;
		
		if (format.equals("IBM"))
			treeString = PennAndIBMFromatChange.change2PennFormat(treeString);
		if (treeString == null || treeString.isEmpty())
			return result;
		
		Tree<String> tree = TreeReader.parseTreeLine(treeString); 
		
		// When count is given, count[1] gets the sentence's terminals and count[0] the tokens
		// inside repeated-tag runs; passing null skips both.
		if (count != null) {
			count[1] += tree.getTerminalYield().size();
		}
		
		List<Tree<String>> subtrees = tree.getPreOrderTraversal();
		for (Tree<String> subtree : subtrees) {
			// Leaves and preterminals are skipped, so only phrase nodes of depth 3 to 6 get a
			// length bin, and other depths keep their labels.
			if (subtree.isLeaf() || subtree.isPreTerminal())
				continue;
			// Depth 3 nodes also have their runs marked: e.g. tags NN NN JJ DT DT DT give spans
			// (0,1) and (3,5), which become NNB NNE JJ DTB DTM DTE and add 5 to count[0]; a run of
			// two tags gets no M.
			if (subtree.getDepth() == 3) {
				String label = subtree.getLabel();
				String decorate = BinLength(subtree.getTerminalYield().size());
				subtree.setLabel(label + decorate);
				Set<Pair<Integer, Integer>> spans = getAllRepeatSequence(subtree);
				if (spans.isEmpty())
					continue;
				// Span indices are positions in the preterminal yield, and they are applied to
				// getPreTerminals() at the same positions.
				List<Tree<String>> POSs = subtree.getPreTerminals();
				for (Pair<Integer, Integer> span : spans) {
					int start = span.getFirst();
					int end = span.getSecond();
					if (count != null) {
						count[0] += end - start + 1;
					}
					label = POSs.get(start).getLabel();
					POSs.get(start).setLabel(label + "B");
					for (int i = start+1; i < end; i++) {
						label = POSs.get(i).getLabel();
						POSs.get(i).setLabel(label + "M");
					}
					label = POSs.get(end).getLabel();
					POSs.get(end).setLabel(label + "E");
				}
			} else if (subtree.getDepth() == 4) {
				String label = subtree.getLabel();
				String decorate = BinLength(subtree.getTerminalYield().size());
				subtree.setLabel(label + decorate);
			} else if (subtree.getDepth() == 5) {
				String label = subtree.getLabel();
				String decorate = BinLength(subtree.getTerminalYield().size());
				subtree.setLabel(label + decorate);
			} else if (subtree.getDepth() == 6) {
				String label = subtree.getLabel();
				String decorate = BinLength(subtree.getTerminalYield().size());
				subtree.setLabel(label + decorate);
			} 
		}
		
		if (format.equals("IBM"))
			return tree.getChildren().get(0).toIBMString().trim();
		else
			return tree.getChildren().get(0).toString().trim();
	}
	
	/**
	 * Word counts 1 to 4 get their own bin and 5 to 9 share FIVE; every other value, including 10
	 * and above and also 0, maps to TEN. For example, a phrase over 7 words gets FIVE appended.
	 */
	private static String BinLength(int n) {
		if (n == 1) {
			return "ONE";
		} else if (n == 2) {
			return "TWO";
		} else if (n == 3) {
			return "THREE";
		} else if (n == 4) {
			return "FOUR";
		} else if (n >= 5 && n < 10) {
			return "FIVE";
		} else {
			return "TEN";
		}
	}
	
	public static Set<Pair<Integer, Integer>> getAllRepeatSequence(Tree<String> subtree) {
		Set<Pair<Integer, Integer>> spans = new HashSet<Pair<Integer, Integer>>();
		
		// a sentinel tag so that the last run of equal tags is closed too
		List<String> POSs = subtree.getPreTerminalYield();
		// The sentinel also makes get(0) valid when there are no preterminals; the loop then never
		// runs and the set stays empty.
		POSs.add("<END>");
		
		int start = 0;
		String preTag = POSs.get(0);
		for (int i = 1 ; i < POSs.size(); i++) {
			String curTag = POSs.get(i);
			if (!preTag.equals(curTag)) {
				// save the span if the run covers more than one tag
				if (start != i - 1) {
					spans.add(new Pair<Integer, Integer>(start, i-1));
				}
				start = i;
			}
			preTag = curTag;
		}
		return spans;
	}
	
	// return repeat instances and total num of tokens in this file
	public static int[] transformOneFile(String inpath, String format, String outDir, 
			String extension) throws IOException {
		// Naming works as in the replacement tool: "/d/a.txt" with the default extension becomes
		// "/d/a.txt.xformlen", or "a.txt.xformlen" inside outDir.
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
		
		BufferedReader inFile = IOUtils.build_UTF8_InputStream(inpath);
		int[] count = new int[2];
		count[0] = 0;
		count[1] = 0;
		try {
			// Opening the writer inside the outer try closes the reader even if opening the writer
			// fails.
			BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outpath);
			try {
				String line = "";
				while((line = inFile.readLine()) != null) {
					String newline = annotateOneTree(line, format, count);
					outFile.write(newline + "\n");
				}
			} finally {
				outFile.close();
			}
		} finally {
			inFile.close();
		}
		
		return count;
	}
		
	public static void treeAnnotateParallel(String fofPath, final String format, 
			int numThreads, final String outDir, final String extension) throws IOException {
		final List<String> files = new ArrayList<String>();
		BufferedReader fofInFile = IOUtils.build_UTF8_InputStream(fofPath);
		String line = "";
		while ((line = fofInFile.readLine()) != null) {
			files.add(line.trim());
		}
		fofInFile.close();
		
		// The counters are reset before any task starts, so a second run in the same JVM reports
		// only its own files.
		repeatInstance = 0;
		totalTokens = 0;
		numOfFiles = 0;
		
		// each thread gets a batch of at most miniBatch files
		int miniBatch = NumUtils.upperBound(files.size() / (float)numThreads);
		
		WorkQueue wq = new WorkQueue(numThreads);
		for (int i = 0; i < numThreads; i++) {
			// Thread i takes entries from i * miniBatch onward, and a slice starting past the end
			// runs no iterations.
			final int start = i * miniBatch;
            int end = start + miniBatch;
            // the last batches may run past the end of the list
            if (end > files.size()) {
                end = files.size();
            }
            final int fend = end;
			
            wq.execute(new Runnable() {
				public void run() {
					int count = 0;
					int totalcount = 0;
					int filecount = 0;
					for (int fileIndex = start; fileIndex < fend; fileIndex++) {
						try {
							// filecount rises before the transform, so numOfFiles also includes
							// files whose processing threw.
							filecount++;
							int[] c = transformOneFile(files.get(fileIndex), format, outDir, extension);
							count += c[0];
							totalcount += c[1];
						} catch (IOException e) {
							e.printStackTrace();
						}
					}

					// Each task sums locally and updates the shared counters once, under the
					// semaphore, because += on a static int is not atomic.
					try {
						countSemaphore.acquire();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					numOfFiles += filecount;
					repeatInstance += count;
					totalTokens += totalcount;
					countSemaphore.release();
				}
				});
		}	
		wq.finishWork();
		
		System.out.println("The number of repeatInstance is " + repeatInstance);
		System.out.println("The number of totalTokens is " + totalTokens);
		System.out.println("The number of numOfFiles in fof file is " + numOfFiles);
	}
	
	/**
	 * Writes the fof's entries to outpath slice by slice, using the same slicing as
	 * treeAnnotateParallel but on the calling thread.
	 */
	public static void test(String fofPath,
			int numThreads, final String outpath) throws IOException {
		List<String> files = new ArrayList<String>();
		BufferedReader fofInFile = IOUtils.build_UTF8_InputStream(fofPath);
		String line = "";
		while ((line = fofInFile.readLine()) != null) {
			files.add(line.trim());
		}
		fofInFile.close();
		
		BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outpath);
		
		int miniBatch = NumUtils.upperBound(files.size() / (float)numThreads);
		
		for (int i = 0; i < numThreads; i++) {
			final int start = i * miniBatch;
            int end = start + miniBatch;
            // the last batches may run past the end of the list
            if (end > files.size()) {
                end = files.size();
            }
            final int fend = end;
			
					for (int fileIndex = start; fileIndex < fend; fileIndex++) {
						outFile.write(files.get(fileIndex) + "\n");
					}
		}	
		outFile.close();
	}
	
	/**
	 * Prints each input line with its 1-based number, then its Penn form and parsed tree, skipping
	 * blank lines; every input is treated as IBM format.
	 */
	public static void main1(String[] args) throws IOException {
		for (int i = 0; i < args.length; i++) {
			String inpath = args[i];
			BufferedReader inFile = IOUtils.build_UTF8_InputStream(inpath);
			String line = "";
			int j = 0;
			while ((line = inFile.readLine()) != null) {
				j++;
				System.out.println(j + " " + line);
				line = line.trim();
				if (line == null || line.isEmpty())
					continue;
				line = PennAndIBMFromatChange.change2PennFormat(line);
				
				if (line == null || line.isEmpty())
					continue;
				System.out.println(line);
				Tree<String> tree = TreeReader.parseTreeLine(line);
				System.out.println(tree.toString());
			}
			inFile.close();
		}
		System.out.println("DONE!");
	}
	
	@Option(name = "-fof", required = true)
	public String fofpath = "/nls/p/1134/ws2/data.02012014/source_parse.reduced.fof";
	
	@Option(name = "-format")
	public String format = "IBM";
	
	@Option(name="-numThreads")
    public int numThreads = 32;
    
    @Option(name="-out")
    public String outDir = null;
    
    @Option(name="-extension")
    public String extension = "xformlen";
		
	
	public static void main(String[] args) throws IOException {
		TreeAnnotation options = new TreeAnnotation();
		CmdLineParser cmdParser = new CmdLineParser(options);
		try {
			cmdParser.parseArgument(args);
		} catch (CmdLineException e) {
			System.out.println("---------------TreeAnnotation---------------");
			System.out.println("Usages:");
			cmdParser.printUsage(System.out);
			System.out.println("----------------------------------------------------------------------");
			System.exit(-1);
		}
		
		System.out.println("treeAnnotateParallel with " + options.numThreads + " threads");
		treeAnnotateParallel(options.fofpath, options.format, 
				 options.numThreads, options.outDir, options.extension);
		
		System.out.println("DONE!");
	}
}
