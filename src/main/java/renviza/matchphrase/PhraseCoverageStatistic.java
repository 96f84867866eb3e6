/*
 * Reports how many multi-word training fragments are bracketed inconsistently: n-grams from
 * collectAllFragments are counted, and those seen with more than one distinct subtree are written
 * to a file with each subtree's count.
 */
package renviza.matchphrase;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.Map;

import renviza.util.IOUtils;

public class PhraseCoverageStatistic
{

	public static void main(String[] args) throws IOException
	{
		String baseDir = "C:/user/document/2014-05-28SystemOpen/model/data/";
		String outputDir = "C:/user/document/2014-05-28SystemOpen/model/sample/";
		
		String trainPath = (baseDir + "train.tree");
		String testpath = (baseDir + "crossdomain/df.dev.tree");

		System.out.print("Collect train set ... ");
		Map<String, Map<String, Integer>> train_ngram_subtree_count = UnconsistencyStatistic
				.collectAllFragments(trainPath, "Penn");
		System.out.println("DONE!");
		
		BufferedWriter outFile = 
				IOUtils.build_UTF8_OutputStream( outputDir + "trainset.unconsistency");
		int unconsistency = 0;
		int total = 0;
		for(String ngram : train_ngram_subtree_count.keySet())
		{
			int n = ngram.split(" ").length;
			Map<String, Integer> subtree_count = train_ngram_subtree_count.get(ngram);
			// Both bounds are exclusive, so n from 2 to 7 passes; an n-gram whose occurrences all
			// share one subtree counts toward total only.
			if(n<8 && n>1)
			{
				total ++;
				if(subtree_count.keySet().size()>1)
				{
					unconsistency++;
					outFile.write(ngram + "\n");
					for(String subtree : subtree_count.keySet())
					{
						int count = subtree_count.get(subtree);
						// Entries read as count, colon, subtree, one per distinct subtree,
						// followed by a blank line closing the n-gram's block.
						outFile.write( count + ": " + subtree + "\n" );
					}
					outFile.write("\n");
				}
			}
		}
		outFile.close();
		System.out.println("total: " + total);
		System.out.println("unconsistency: " + unconsistency);
		
		System.out.println("Finished!!!");
	}

}
