/*
 * Loads word vectors and, for each word of a vocabulary file, writes one tab-separated line of its
 * nearest neighbours with their scores. Options are bound through args4j annotations, and a parse
 * error prints usage and exits with status -1. Loading and neighbour search are delegated to
 * Word2Vec, and the neighbour count comes from -k.
 */
package renviza.watson;

import org.kohsuke.args4j.CmdLineException;
import org.kohsuke.args4j.CmdLineParser;
import org.kohsuke.args4j.Option;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.util.Iterator;
import java.util.Set;

import renviza.dataprocess.Word2Vec;
import renviza.util.IOUtils;

public class WordSimilarityCheck {
	@Option(name = "-wv", required = true)
	public String wordvectorPath = null;
	
	@Option(name = "-wvType")
	public String wordVecType = "glove";
	
	@Option(name = "-voc", required = true)
	public String vocabularyPath = null;
	
	@Option(name = "-outPath", required = true)
	public String outPath = null;
	
	@Option(name = "-k")
	public int kbest = 10;
	

	public static void main(String[] args) throws IOException {
		WordSimilarityCheck options = new WordSimilarityCheck();
		CmdLineParser cmdParser = new CmdLineParser(options);
		try{
			cmdParser.parseArgument(args);
		} catch(CmdLineException e) {
			System.out.println("---------------Word Similarity Check---------------");
			System.out.println("Usages:");
			cmdParser.printUsage(System.out);
			System.out.println("----------------------------------------------------------------------");
			System.exit(-1);
		}
		
		System.out.println("Loading ... ");
		long startTime = System.currentTimeMillis();
		Word2Vec vec = new Word2Vec(options.wordvectorPath, options.wordVecType);
		long endTime = System.currentTimeMillis();
		System.out.println("Loading Time: " + ((endTime - startTime) / 1000.0));
		// Set before any distance call so that each lookup returns at most kbest entries.
		vec.setTopNSize(options.kbest);
		
		System.out.println("Processing ...");
		
		BufferedReader vocInFile = IOUtils.build_UTF8_InputStream(options.vocabularyPath);
		BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(options.outPath);
		String line = "";
		int num = 0;
		// Prints a progress count every 10000 vocabulary lines, on one line separated by spaces.
		while((line = vocInFile.readLine()) != null) {
			num++;
			if(num % 10000 == 0) {
				System.out.print(num + " ");
			}
			
			String word = line.trim();
			String outline = word;
			// A word absent from the vectors gets a marker instead of neighbours, so the output
			// always has one line per vocabulary line.
			if (vec.containWord(word)) {
				Set<Word2Vec.WordEntry> result = vec.distance(word);
				Iterator iter = result.iterator();
				while (iter.hasNext()) {
					Word2Vec.WordEntry curWord = (Word2Vec.WordEntry) iter.next();
					outline += "\t" + curWord.getName() + "(" + curWord.getScore() + ")";
				}
			} else {
				 // The marker keeps the word in column 0, so a later step can still join the
				 // output to the vocabulary by word.
				 outline += "\tNot included in the word vector!";
			}
			outFile.write(outline + "\n");
		}

		outFile.close();
		vocInFile.close();
		System.out.println("\nDONE!");
	}

}
