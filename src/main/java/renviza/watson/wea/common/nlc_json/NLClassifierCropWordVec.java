/*
 * Truncates three companion text files, named by a shared prefix plus the suffixes syn1neg,
 * vectors and vocabs, to their first n lines each, writing the copies under a new prefix; main
 * reads the prefixes and the limit from the command line and runs the copy once. Every file is cut
 * to the same line count, so line k of one output matches line k of the others whenever the inputs
 * line up that way.
 */
package renviza.watson.wea.common.nlc_json;

import org.kohsuke.args4j.CmdLineException;
import org.kohsuke.args4j.CmdLineParser;
import org.kohsuke.args4j.Option;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import renviza.util.IOUtils;

public class NLClassifierCropWordVec {
	public static void corpWordVec(String inPrefix, String outPrefix, int maxNum) throws IOException
	{
		List<String> names = Arrays.asList("syn1neg", "vectors", "vocabs");
		for(String name : names)
		{
			// For inPrefix "model" and outPrefix "small", the first pass reads model.syn1neg and
			// writes small.syn1neg.
			String inpath = inPrefix + "." + name;
			String outpath = outPrefix + "." + name;
			
			System.out.println(inpath);
			
			BufferedReader inFile = IOUtils.build_UTF8_InputStream(inpath);
			BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outpath);

			String line = "";
			int curNum = 0;
			while((line = inFile.readLine()) != null)
			{
				outFile.write(line + "\n");
				curNum++;
				
				// The check comes after the write, so at least one line is copied from any
				// non-empty file even when maxNum is zero or negative; with maxNum 3 exactly three
				// lines are written.
				if(curNum >= maxNum)
					break;
			}
			
			inFile.close();
			outFile.close();
		}
	}
	
	@Option(name="-i", usage="input prefix", required=true)
	public String inPrefix = null;
	@Option(name="-o", usage="output prefix", required=true)
	public String outPrefix = null;
	/**
	 * Default limit of 600000 lines per file when -n is not given.
	 */
	@Option(name="-n", usage="number of words")
	public int n = 600000;
	public static void main(String [] args) throws IOException{
		NLClassifierCropWordVec cmdOptions = new NLClassifierCropWordVec();
		CmdLineParser cmdParser = new CmdLineParser(cmdOptions);

		try {
			// parse the arguments.
			cmdParser.parseArgument(args);
		} catch (CmdLineException e) {
			// if there's a problem in the command line,
			// you'll get this exception. this will report
			// an error message.
			e.printStackTrace();

			System.out.println("---------------NLClassifier Crop WordVec---------------");
			System.out.println("Usages:");
			cmdParser.printUsage(System.out);
			System.out
					.println("----------------------------------------------------------------------");

			System.exit(-1);
		}
		corpWordVec(cmdOptions.inPrefix, cmdOptions.outPrefix, cmdOptions.n);
		
		System.out.println("DONE!");
	}
}
