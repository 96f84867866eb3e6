/*
 * Evaluates how often spans matched by a phrase memory are real constituents in test trees. It
 * builds a PhraseMemory from training trees and loads word vectors, then for each test tree asks
 * the memory for matched spans using those vectors. Each span's words are printed with its matched
 * phrases and scores, and spans covered by exactly one subtree are counted. The final line gives
 * total spans, constituent spans and their ratio.
 */
package renviza.matchphrase;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import renviza.constituent.Tree;
import renviza.constituent.TreeReader;
import renviza.dataprocess.Word2Vec;
import renviza.datastructure.Pair;
import renviza.util.IOUtils;

public class PhraseMatcher
{

	public static void main(String[] args) throws IOException
	{
		// Building phrase memory
		String inpath = "C:/user/document/2014-05-28SystemOpen/model/data/train.tree";
		
		Runtime rt = Runtime.getRuntime();
		long freeMemorySize = rt.freeMemory();
		
		long startTime = System.currentTimeMillis();
		System.out.print("Building Phrase Memory ... ");
		PhraseMemory phraseM = new PhraseMemory(inpath);
		System.out.println("DONE!");
		long endTime = System.currentTimeMillis();
		System.out.println("Time: " + (endTime - startTime) / 1000.0);
		// Difference in free heap bytes before and after building, so garbage collection during
		// construction can make it understate or even turn negative.
		System.out.println("Mem: " + (freeMemorySize-rt.freeMemory()) );
		
		// load word vectors
		String basepath = "C:/user/document/2014-05-28SystemOpen/model/data/";
		String wordVecPath = basepath + "vectors.bin";
		System.out.println("Loading ... ");
		startTime = System.currentTimeMillis();
		Word2Vec vec = new Word2Vec(wordVecPath);
		endTime = System.currentTimeMillis();
		System.out.println("Loading Time: " + (endTime - startTime) / 1000.0);
		
		// Get all phrases from input sentence
		String testpath = "C:/user/document/2014-05-28SystemOpen/model/data/crossdomain/wb.test.tree";
		BufferedReader inFile = IOUtils.build_UTF8_InputStream(testpath);
		String line = "";
		double correctPhrase = 0, totalPhrase = 0;
		while((line = inFile.readLine()) != null)
		{
			Tree<String> tree = TreeReader.parseTreeLine(line);
			// The parsed tree keeps its structure for the span check, while line becomes the plain
			// sentence passed to the matcher and split into words.
			line = Tree.getSentence(tree);
			System.out.println(line);
			String[] words = line.trim().split(" ");
						
			// extract match phrase
			Map<Pair<Integer, Integer>, Pair<List<Double>, List<TrieNode>>> span_phrases_map = 
					phraseM.getAllSimilaryPhrases(line, vec);
			
			for(Pair<Integer, Integer> span : span_phrases_map.keySet())
			{
				int start = span.getFirst(), end = span.getSecond();
				String ngram = "";
				for(int i = start; i < end; i ++)
				{
					ngram += words[i] + " ";
				}
				ngram = ngram.trim();
				
				// extract phrase or non-phrase
				Pair<List<Double>, List<TrieNode>> phrases = span_phrases_map.get(span);
				List<TrieNode> matchPhrases = phrases.getSecond();
				List<Double> phrasesScores = phrases.getFirst();
				
				int subtreeNum = Tree.getAllSubtreesOnSpan(tree, start, end).size();
				totalPhrase ++;
				if(subtreeNum == 1) correctPhrase ++;
				System.out.print(ngram);
				// Scores and matched nodes are parallel lists, so index i pairs a phrase with its
				// score.
				for(int i = 0; i < matchPhrases.size(); i ++)
				{
					System.out.print(" | " + matchPhrases.get(i).outputPhrase(phraseM.vocabulary)
							+ "," + phrasesScores.get(i));
				}
				System.out.println();
			}
			System.out.println();
		}
		inFile.close();
		// Ratio of spans equal to one constituent, e.g. 120 of 200 gives 0.6.
		System.out.println(totalPhrase + "\t" + correctPhrase + "\t" + correctPhrase/totalPhrase );
		System.out.println("Finished!!");
	}
	
}
