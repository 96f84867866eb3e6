/*
 * Measures how consistently word n-grams are bracketed in a treebank file, as the average Shannon
 * entropy in bits of each n-gram's distribution over the subtrees recorded for it. Fragment counts
 * come from UnconsistencyStatistic.collectAllFragments. The non-phrase variant also builds a
 * PhraseMemory from those n-grams, rescans every tree, and adds an outcome for each matched span
 * that is not exactly one subtree. Both paths end in calEntropy, which averages per n-gram length
 * from two to five words and overall, and calThreeEntroy prints three variants as rows E1 to E3.
 */
package renviza.matchphrase;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import renviza.constituent.Tree;
import renviza.constituent.TreeReader;
import renviza.dataprocess.PennAndIBMFromatChange;
import renviza.datastructure.Pair;
import renviza.util.IOUtils;

public class ConsistencyMetric
{
	public static String entropyForOneFile(String inpath,
			String format) throws IOException
	{
		// 1. Collect all fragments(ngram) and corresponding subtrees
		Map<String, Map<String, Integer>> ngram_subtree_count = UnconsistencyStatistic
				.collectAllFragments(inpath, format);
		
		// 2. cal entropy
		return calEntropy( ngram_subtree_count );
	}
	
	/**
	 * Single shared label under which all non-phrase occurrences are pooled when they are not told
	 * apart by their subtree split.
	 */
	public static String NonPhrase = "NonPhrase";
	public static String entropyForOneFileCountNonPhrase(String inpath,
			String format, boolean isDistinguishNonPhrase) throws IOException
	{
		// 1. Collect all gold phrases
		Map<String, Map<String, Integer>> ngram_subtree_count = UnconsistencyStatistic
				.collectAllFragments(inpath, format);
		
		// 2. build phrasMemory
		PhraseMemory phraseM = new PhraseMemory( ngram_subtree_count.keySet() );
		
		// 3. colect non-phrase
		BufferedReader inFile = IOUtils.build_UTF8_InputStream(inpath);
		String line = "";
		try
		{
		while((line = inFile.readLine()) != null)
		{
			String treeString = line.trim();
			if(treeString==null || treeString.isEmpty()) continue;
			// IBM-format input is converted to Penn bracketing before parsing, and a conversion
			// yielding null or empty skips the line.
			if(format.equals("IBM")) treeString = PennAndIBMFromatChange.change2PennFormat(line);
			if(treeString==null || treeString.isEmpty()) continue;
			
			Tree<String> tree = TreeReader.parseTreeLine(treeString);
			// line is reused to hold the plain sentence, and words indexes it so that span bounds,
			// start inclusive and end exclusive, pick out the n-gram tokens.
			line = Tree.getSentence(tree);
			String[] words = line.trim().split(" ");
						
			// extract match non-phrase
			Map<Pair<Integer, Integer>, Pair<List<Double>, List<TrieNode>>> span_phrases_map = 
					phraseM.getAllSimilaryPhrases(line, null, 0);
			
			for(Pair<Integer, Integer> span : span_phrases_map.keySet())
			{
				int start = span.getFirst(), end = span.getSecond();
				String ngram = "";
				for(int i = start; i < end; i ++)
				{
					ngram += words[i] + " ";
				}
				ngram = ngram.trim();
				List<Tree<String>> subtrees = Tree.getAllSubtreesOnSpan(tree, start, end);
				int subtreeNum = subtrees.size();
				// special case: has subtree ===> gold phrase
				if(subtreeNum == 1) continue;
				
				// Without distinguishing, every non-phrase span of an n-gram counts toward one
				// shared outcome; with it, the outcome key is the concatenated strings of the
				// subtrees covering the span, so different splits become separate outcomes.
				String nonphrase = NonPhrase;
				if(isDistinguishNonPhrase)
				{
					nonphrase = "";
					for(Tree<String> subtree : subtrees)
					{
						nonphrase += subtree.toString() + " ";
					}
					nonphrase = nonphrase.trim();
				}
				
				Map<String, Integer> subtree_count = null;
				// The map from collectAllFragments is updated in place, so a span that never
				// occurred as a gold fragment gains a new entry holding only non-phrase counts.
				if(ngram_subtree_count.containsKey(ngram))
				{
					subtree_count = ngram_subtree_count.get(ngram);
				}
				else
				{
					subtree_count = new HashMap<String, Integer>();
				}
				Integer count = 0;
				if(subtree_count.containsKey(nonphrase))
				{
					count = subtree_count.get(nonphrase);
				}
				subtree_count.put(nonphrase, count + 1);
				ngram_subtree_count.put( ngram, subtree_count );
			}
		}
		}
		finally
		{
			inFile.close();
		}
		
		// 4. cal entropy
		return calEntropy( ngram_subtree_count );
	}
	
	public static String calEntropy(
			Map<String, Map<String, Integer>> ngram_subtree_count)
	{
		// cal entropy
		double entropy = 0;
		double num = 0;
		// Slots 0 to 3 hold bigrams through 5-grams, indexed by word count minus two; n-grams of
		// one word or more than five words are left out of every total.
		double[] entropyNgram = new double[4]; // bigram ~ 5gram
		double[] numNgram = new double[4];
		for (String ngram : ngram_subtree_count.keySet())
		{
			int n = ngram.split(" ").length;
			if (n <= 1 || n > 5) continue;
			Map<String, Integer> subtree_count = ngram_subtree_count.get(ngram);
			List<Double> counts = new ArrayList<Double>();
			double total = 0;
			for (String subtree : subtree_count.keySet())
			{
				int count = subtree_count.get(subtree);
				total += count;
				counts.add((double) count);
			}
			double e = 0;
			for (int i = 0; i < counts.size(); i++)
			{
				double count = counts.get(i);
				double prob = count / total;
				// Base-2 entropy: counts {3, 1} give probabilities 0.75 and 0.25, so 0.75*0.415 +
				// 0.25*2 ≈ 0.811 bits; an n-gram with a single outcome contributes 0.
				e += (-1.0 * prob * Math.log(prob)) / Math.log(2);
			}
			entropy += e;
			num++;
			
			int curIndex = n - 2;
			entropyNgram[curIndex] += e;
			numNgram[curIndex] += 1;
		}
		
		// Averages are per distinct n-gram, not per occurrence, so a frequent n-gram weighs the
		// same as a rare one.
		entropy /= num;
		String outline = "";
		for(int i = 0; i < 4; i ++)
		{
			entropyNgram[i] /= numNgram[i];
			// Each field is tab-prefixed as average(number of n-grams), e.g. 0.811000(1); the
			// leading tab is trimmed at the end so the row lines up under the header printed by
			// calThreeEntroy.
			outline += String.format("\t%.6f(%.0f)", entropyNgram[i], numNgram[i]);
		}
		outline += String.format("\t%.6f(%.0f)", entropy, num);
		return outline.trim();
	}

	public static void  calThreeEntroy(String inpath) throws IOException
	{
		// E1 counts gold fragments only, E2 adds pooled non-phrase outcomes, and E3 adds
		// non-phrase outcomes keyed by subtree split.
		System.out.println("type\t2-gram\t3-gram\t4-gram\t5-gram\tentire");
		String entropy1 = entropyForOneFile(inpath, "Penn");
		System.out.println("E1\t"+ entropy1);
		String entropy2 = entropyForOneFileCountNonPhrase(inpath, "Penn", false);
		System.out.println("E2\t"+ entropy2);
		String entropy3 = entropyForOneFileCountNonPhrase(inpath, "Penn", true);
		System.out.println("E3\t"+ entropy3);
	}

	public static void main(String[] args) throws IOException
	{
		String inpath = 
				"C:/user/document/2014-05-28SystemOpen/model/zh-cn_en-us.sparse.0.0.reduced.xformlen.xformsubtree";
		
		// Prints only the E1 row, without the header.
		System.out.println( entropyForOneFile(inpath, "Penn") );
		
		System.out.println("Finished!!");
	}

}
