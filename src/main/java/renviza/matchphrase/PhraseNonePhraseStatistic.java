/*
 * Checks how many n-grams listed in a report file have at least one similar phrase in a phrase
 * memory built from training trees. Only lines starting with the prefix ngram: are read, and
 * n-grams of two to five words are queried with word vectors and a third argument of 2.
 */
package renviza.matchphrase;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.List;

import renviza.dataprocess.Word2Vec;
import renviza.util.IOUtils;

public class PhraseNonePhraseStatistic
{

	public static void main(String[] args) throws IOException
	{
		// Building phrase memory
		String trainpath = "C:/user/document/2014-05-28SystemOpen/model/data/train.tree";
		
		System.out.print("Building Phrase Memory ... ");
		PhraseMemory phraseM = new PhraseMemory(trainpath);
		System.out.println("DONE!");
		
		// load word vectors
		String basepath = "C:/user/document/2014-05-28SystemOpen/model/data/";
		String wordVecPath = basepath + "vectors.bin";
		System.out.println("Loading ... ");
		long startTime = System.currentTimeMillis();
		Word2Vec vec = new Word2Vec(wordVecPath);
		long endTime = System.currentTimeMillis();
		System.out.println("Loading Time: " + (endTime - startTime) / 1000.0);
		
		String inpath = "C:/user/document/2014-05-28SystemOpen/model/out.unconsistency";
		BufferedReader inFile = IOUtils.build_UTF8_InputStream(inpath);
		String line = "";
		int hasGold = 0,
			total = 0;
		while((line = inFile.readLine()) != null)
		{
			String ngram = "";
			if(line.startsWith("ngram: "))
			{
				ngram = line.substring("ngram: ".length()).trim();
			}
			else continue;
			
			int n = ngram.split(" ").length;
			if(n < 2 || n > 5) continue;
			total ++;
			// Only the matched node list is used; one or more nodes counts the n-gram as having a
			// match.
			List<TrieNode> nodes = phraseM.getAllSimilaryPhrasesForAPhrase(ngram, vec, 2).getSecond();
			if(nodes.size()>=1) hasGold ++;
		}
		inFile.close();
		System.out.println("total\thasGold\tpercentage");
		// Percentage with two decimals, e.g. 40 matched of 50 prints 80.00.
		System.out.println(String.format("%d\t%d\t%.2f", total, hasGold, (double) hasGold/total*100) );
	}

}
