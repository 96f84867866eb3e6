/*
 * Loads a word2vec binary into a WordVectorAligner and prints its vocabulary size. It then answers
 * console queries until exit is typed: a hyphenated pair prints a cosine similarity, and a single
 * word lists its nearest neighbours.
 */
package renviza.watson.wea.common;

import java.io.IOException;
import java.util.Scanner;
import java.util.Set;

import renviza.watson.WordVectorAligner;

public class WordVectorAnalysis
{

	public static void main(String[] args) throws IOException
	{
		String wordVecPath = "/nls/p/1172/ws2/qa/luceneIndex/ar_index/ar.word2vec.bin";
		String wordVecType = "word2vec";
		
		System.out.print("Loading word vector ... ");
		WordVectorAligner wordvec = new WordVectorAligner(wordVecPath, wordVecType);
		System.out.println(wordvec.getWordSize());			
		System.out.println("DONE!");
		
		// interactive loop: "a-b" prints a similarity, a single word lists its neighbours
		Scanner scanner = new Scanner(System.in);
		while (true)
		{
			// Scanner.next reads one whitespace-delimited token, so a phrase with spaces becomes
			// several queries; each is lowercased before lookup.
			String msg = scanner.next();
			msg = msg.toLowerCase().trim();
			if (msg.equals("exit"))
			{
				scanner.close();
				System.out.println("DONE!");
				return;
			}
			else if (msg.contains("-"))
			{
				// king-queen gives the words king and queen. king- splits into one part and prints
				// the hint, and any parts past the second are ignored.
				String words[] = msg.split("-");
				if (words.length < 2)
				{
					System.out.println(msg+" needs two words joined by a hyphen!");
					continue;
				}
				double similarity = wordvec.CosineSimilarity(words[0], words[1]);
				System.out.println("The similarity between "+words[0]+" and "+words[1]+" is "+similarity);
			}
			else
			{
				Set<WordVectorAligner.WordEntry> word_scores = wordvec.getSimilarWords(msg.trim(), 100);
				// A null result means the word is missing from the vectors; otherwise each
				// returned neighbour is printed with its score.
				if (word_scores != null)
				{
					for (WordVectorAligner.WordEntry word_score : word_scores)
					{
						System.out.println(word_score.getName()+" "+word_score.getScore());
					}
				}
				else
				{
					System.out.println(msg+" is a unknown word!");
				}
			}
		}
	}

}
