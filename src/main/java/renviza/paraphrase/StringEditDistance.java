/*
 * Scores how far apart two sentences are at the word level, splitting each one on runs of
 * whitespace. One route is a Levenshtein dynamic program over words, normalized by the cost of
 * removing everything; LevenshteinDistance2 also walks back through the table and prints the
 * aligned words. The other route, similarity, prices each word pair by word-vector cosine and lets
 * HungarianAlgorithm choose a minimum-cost one-to-one pairing. minimum serves both Levenshtein
 * variants, and main loads vectors and prints one similarity cost.
 */
package renviza.paraphrase;

import renviza.dataprocess.Word2Vec;
import renviza.datastructure.HungarianAlgorithm;
import renviza.util.NumUtils;

public class StringEditDistance
{
	
	
	/**
	 * Deletion and insertion cost 1 and substitution costs 2, so swapping one word costs the same
	 * as deleting it and inserting the other.
	 */
	public static double LevenshteinDistance(String S1, String S2)
	{
		return LevenshteinDistance(S1, S2, 1.0, 1.0, 2.0);
	}
	
	/**
	 * The word-level Levenshtein Distance between S1 and S2,
	 * divided by the cost of deleting all of S1 plus inserting all of S2.
	 */
	public static double LevenshteinDistance(String S1, String S2, double deletionCost, double insertionCost, double substitutionCost)
	{
		// A string that begins with whitespace splits into a leading empty token, and that token
		// counts as a word.
		String[] words1 = S1.split("\\s+");
		String[] words2 = S2.split("\\s+");
		double[][] d = new double[words1.length+1][words2.length+1];
		d[0][0]=0;
		for (int i=1; i<words1.length+1; i++)
		{
			d[i][0]=d[i-1][0]+deletionCost;
		}
		for (int j=1; j<words2.length+1; j++)
		{
			d[0][j]=d[0][j-1]+insertionCost;
		}
		for (int i=1; i<words1.length+1; i++)
		{
			for (int j=1; j<words2.length+1; j++)
			{
				double a=d[i-1][j]+deletionCost; 
				double b=d[i][j-1]+insertionCost; 
				double cost = substitutionCost;
				if (words1[i-1].equals(words2[j-1]))				
				{
					cost=0;
				}
				double c=d[i-1][j-1]+cost;
				d[i][j]=minimum(a,b,c);				
			}
		}
		// Example with the default costs: "a b" against "a c" fills d[2][2]=2 for one
		// substitution, norm is 2+2=4, and the result is 0.5; identical strings return 0.
		double norm = d[d.length-1][0]+d[0][d[0].length-1];
		double dist = d[d.length-1][d[0].length-1];
		return dist/norm;
	}	  
	/**
	 * Always returns one of its inputs exactly, which lets LevenshteinDistance2 find the winning
	 * move by comparing with ==.
	 */
	public static double minimum(double a, double b, double c)
	{
	    double mi = a<b?a:b;
	    return c<mi?c:mi;
	}
	
	/**
	 * Gives the same score as LevenshteinDistance, but also stores the winning move for each cell
	 * and prints diagonal word pairs to stdout while tracing back from the bottom-right corner,
	 * last pair first.
	 */
	public static double LevenshteinDistance2(String S1, String S2, double deletionCost, double insertionCost, double substitutionCost)
	{
		String[] words1 = S1.split("\\s+");
		String[] words2 = S2.split("\\s+");
		double[][] d = new double[words1.length+1][words2.length+1];
		String[][] ptr = new String[words1.length+1][words2.length+1];
		//initialization
		d[0][0]=0;
		ptr[0][0]="null";
		for (int i=1; i<words1.length+1; i++)
		{
			d[i][0]=d[i-1][0]+deletionCost;
			ptr[i][0]="null";
		}
		for (int j=1; j<words2.length+1; j++)
		{
			d[0][j]=d[0][j-1]+insertionCost;
			ptr[0][j]="null";
		}
		
		// forward
		for (int i=1; i<words1.length+1; i++)
		{
			for (int j=1; j<words2.length+1; j++)
			{
				double a=d[i-1][j]+deletionCost; 
				double b=d[i][j-1]+insertionCost; 
				double cost = substitutionCost;
				if (words1[i-1].equals(words2[j-1]))				
				{
					cost=0;
				}
				double c=d[i-1][j-1]+cost;
				d[i][j]=minimum(a,b,c);	
				// On ties DOWN (deletion) beats LEFT (insertion), which beats DIAG, so among
				// equal-cost paths the trace prefers deletions.
				if (d[i][j]==a)
				{
					ptr[i][j]="DOWN";
				}
				else if (d[i][j]==b)
				{
					ptr[i][j]="LEFT";
				}
				else
				{
					ptr[i][j]="DIAG";
				}							
			}
		}
		// alignment
		int p1 = d.length-1;
		int p2 = d[0].length-1;
		String action = ptr[p1][p2];
		// Row 0 and column 0 are marked "null", so the walk stops as soon as it reaches either
		// edge and any leading words left there are not visited.
		while (!action.equals("null"))
		{
			if (action.equals("DOWN"))
			{
				p1--;
			}
			else if (action.equals("LEFT"))
			{
				p2--;
			}
			else
			{
				System.out.println(words1[p1-1] + " <==> " + words2[p2-1]);
				p1--;
				p2--;
			}
			action = ptr[p1][p2];
		}		
		double norm = d[d.length-1][0]+d[0][d[0].length-1];
		double dist = d[d.length-1][d[0].length-1];
		return dist/norm;
	}
	
	/**
	 * Returns a raw cost sum, not normalized, where lower means more alike. Equal words cost 0, a
	 * pair with two known vectors costs 1 minus their cosine similarity, and any other pair costs
	 * substitutionCost. vec is queried only for unequal words. The cost matrix and the matched
	 * pairs are printed to stdout.
	 */
	public static double similarity(String str1, String str2, double deletionCost, double insertionCost, 
			double substitutionCost, Word2Vec vec)
	{
		
		String[] words1 = str1.split("\\s+");
		String[] words2 = str2.split("\\s+");
		int m = words1.length;
		int n = words2.length;
		
		double costMatrix[][] = new double[m+1][n+1];
		// init
		for (int i=0; i<=m; i++)
		{
			// Row 0 and column 0 hold a flat per-word deletion or insertion cost, not running
			// sums, so index 0 has a price in the matrix given to the assignment step.
			costMatrix[i][0] = deletionCost;
		}
		for (int i=0; i<=n; i++)
		{
			costMatrix[0][i] = insertionCost;
		}
		// The corner pairs no words, so it costs nothing.
		costMatrix[0][0] = 0;
		//fill costMatrix
		for (int i=1; i<=m; i++)
		{
			for (int j=1; j<=n; j++)
			{
				String word1 = words1[i-1];
				String word2 = words2[j-1];
				if (word1.equals(word2))
				{
					costMatrix[i][j] = 0;
				}
				else
				{
					costMatrix[i][j] = substitutionCost;
					// similarity based on word2vec 
					if (vec.containWord(word1) && vec.containWord(word2))
					{
						float[] v1 = vec.getWordVector(word1);
						float[] v2 = vec.getWordVector(word2);
						costMatrix[i][j] = 1.0 - NumUtils.CosineSimilarity(v1, v2); 
					}
				}
			}
		}
		
		// show cost matrix
		for (int i=0; i<=m; i++)
		{
			System.out.print(i);
			for (int j=0; j<=n; j++)
			{
				System.out.print("\t" + costMatrix[i][j]);
			}
			System.out.println();
		}
		
		// Hungarian Algorithm		
		int[][] assignment = HungarianAlgorithm.hgAlgorithm(costMatrix, "min");		
		double sum = 0;
		int matched = 0;
        for (int i=0; i<assignment.length; i++)
        {
        	// Only pairs of two real words add their cell to the sum and are printed; every
        	// word left without a partner adds its deletion or insertion cost below.
        	if (assignment[i][0]!=0 && assignment[i][1]!=0)
        	{
        		sum += costMatrix[assignment[i][0]][assignment[i][1]];
        		matched++;
        		System.out.println(words1[assignment[i][0]-1] + " <==> " + words2[assignment[i][1]-1]);
        	}

        }   
        // Example with main's costs: m=3, n=2 and two matched pairs add 0.7*1 + 0.7*0 = 0.7.
        sum += deletionCost*(m-matched) + insertionCost*(n-matched);
		
		return sum;
	}
	
	
	/**
	 * Loads word vectors from a fixed local file, prints the load time in seconds, then prints the
	 * similarity cost of two fixed sentences with every edit cost set to 0.7.
	 */
	public static void main(String[] args)
	{
		String str1 = "all these conversations and talks with the self and soul bring a person to negative programming " +
				", which might , in the end , result in evil acts .";
		
		String str2 = "all of this inner conversation leads to negative human programming , which ultimately could lead to disastrous effects .";
		
		String baseDir = "C:/jdoe/document/2014-07-04paraphrase/sentencesimiliarity/data/preprocess/";
		String wordVectorPath = baseDir+"glove.6B.300d.txt.gz";
		System.out.println("Loading Word Vector ... ");
		long startTime = System.currentTimeMillis();
		Word2Vec vec = new Word2Vec(wordVectorPath, "glove");
		long endTime = System.currentTimeMillis();
		System.out.println("Loading Time: "+(endTime-startTime)/1000.0);
		
		System.out.println(similarity(str1, str2, 0.7, 0.7, 0.7, vec));
	}

}
