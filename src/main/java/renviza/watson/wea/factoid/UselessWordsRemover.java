/*
 * Command-line entry that loads a stop-word set and a word-vector model once. It then passes both,
 * with the threshold, to AnswerChunkRanker.parallelRemoveUselessWords for each input path, writing
 * each result beside its input with ".remove_words" appended.
 */
package renviza.watson.wea.factoid;

import org.kohsuke.args4j.CmdLineException;
import org.kohsuke.args4j.CmdLineParser;
import org.kohsuke.args4j.Option;

import java.io.IOException;
import java.util.Set;

import renviza.watson.WordVectorAligner;
import renviza.watson.wea.common.ExternalResourceReader;

public class UselessWordsRemover {
	/**
	 * Several inputs may be given in one value, separated by colons.
	 */
	@Option(name = "-in", usage = ".", required = true)
	public String inPath = null;
	
	/**
	 * Passed unchanged to the remover; defaults to 0.4.
	 */
	@Option(name = "-threshold", usage = ".")
	public double threshold = 0.4;
	
	public static void main(String[] args) throws IOException {
		UselessWordsRemover cmdOptions = new UselessWordsRemover();
		CmdLineParser cmdParser = new CmdLineParser(cmdOptions);
		try {
			cmdParser.parseArgument(args);
		} catch (CmdLineException e) {
			e.printStackTrace();
			System.out.println("---------------Useless Words Remover ---------------");
			System.out.println("Usages:");
			cmdParser.printUsage(System.out);
			System.out.println("----------------------------------------------------------------------");
			System.exit(-1);
		}
		
		String stopWordListPath = "/nls/p/1193/ws/ws/watson/wea_data/common/en.spont";
		System.out.print("Loading ignore words table ... ");
		Set<String> ignoreWordsSet = ExternalResourceReader.readStopWordsSet(stopWordListPath);
		System.out.print(ignoreWordsSet.size());
		System.out.println(" DONE!");
		
		String wordVecPath = "/nls/p/1172/ws2/qa/wordvec/wordvec.bin";
		String wordVecType = "word2vec";
		System.out.print("Loading word vector ... ");
		WordVectorAligner wordvec = new WordVectorAligner(wordVecPath, wordVecType);
		System.out.print(wordvec.getWordSize());
		System.out.println(" DONE!");
		
		// Both loaded resources are reused for every path, so their loading cost is paid once.
		for( String path : cmdOptions.inPath.split(":") )
		{
			System.out.print("Removing useless words for " + path + " ...");
		
			AnswerChunkRanker.parallelRemoveUselessWords(path, path + ".remove_words", cmdOptions.threshold, ignoreWordsSet, wordvec);
			
			System.out.println(" DONE!");
		}

		System.out.println("DONE!");
	}

	
}
