/*
 * Splits the lines of a text file into a given number of consecutive folds and writes each fold to
 * its own file. The generic split slices a list in order using one batch size, and the file-level
 * split writes out what it returns. main fills the -in, -outPrefix and -fold fields through args4j
 * before calling it.
 */
package renviza.util;

import org.kohsuke.args4j.CmdLineException;
import org.kohsuke.args4j.CmdLineParser;
import org.kohsuke.args4j.Option;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class FileSpliter {
	@Option(name="-in")
	String inPath;
	
	@Option(name="-outPrefix")
	String outPrefix;
	
	@Option(name="-fold")
	public int fold;
	
	/**
	 * Fold i is written to the prefix plus a dot and i, so prefix data with 3 folds writes data.0,
	 * data.1 and data.2.
	 */
	public static void split(String inpath, String outPrefix, int fold) throws IOException {
		List<String> lines = IOUtils.readLines(inpath);
		List<List<String>> folds = split(lines, fold);
		for(int i=0;i<fold;i++) {
			List<String> curFold = folds.get(i);
			String outPath = outPrefix+"."+i;
			BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outPath);
			for(String line : curFold) {
				outFile.write(line+"\n");
			}
			outFile.close();
		}
	}
	
	public static <T> List<List<T>> split(List<T> samples, int fold) throws IOException {
		int batchSize = NumUtils.upperBound((float)samples.size()/fold);
		List<List<T>> folds = new ArrayList<>(fold);
		for(int i=0;i<fold;i++) {
			// Each fold takes batchSize items starting at i*batchSize, with the end clamped to the
			// list size; with 5 samples, 4 folds and a batch of 2, the slices are [0,2), [2,4),
			// [4,5) and an empty last fold.
			int start = i*batchSize;
			int end = start + batchSize;
			if(end > samples.size()) {
				end = samples.size();
			}
			List<T> curFold = new ArrayList<>(batchSize);
			for(int k=start;k<end;k++) {
				curFold.add(samples.get(k));
			}
			folds.add(curFold);
		}
		return folds;
	}
	
	public static void main(String[] args) throws IOException {
		FileSpliter options = new FileSpliter();
		CmdLineParser cmdParser = new CmdLineParser(options);
		try {
			cmdParser.parseArgument(args);
		}
		catch (CmdLineException e) {
			e.printStackTrace();
			System.out.println("---------------File Spliter---------------");
			System.out.println("Usages:");
			cmdParser.printUsage(System.out);
			System.out.println("----------------------------------------------------------------------");
			System.exit(-1);
		}
		System.out.print("Splitting file ("+options.inPath+") into "+options.fold+" folds ... ");
		split(options.inPath, options.outPrefix, options.fold);
		System.out.println("DONE!");
	}
}
