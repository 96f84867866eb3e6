/*
 * Finds n-grams of two to five words that the phrase memory matches in a treebank but that do not
 * always form one subtree, and dumps their occurrences. A PhraseMemory is built from the same file
 * being scanned, and each matched span is grouped by its n-gram text along with the whole tree
 * line, flagged when the span is not exactly one subtree. Only n-grams with a flagged occurrence
 * are written, then their count is printed against all distinct n-grams.
 */
package renviza.matchphrase;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import renviza.constituent.Tree;
import renviza.constituent.TreeReader;
import renviza.datastructure.Pair;
import renviza.util.IOUtils;

public class NonPhraseStatistic
{
	public static void getAllNonPhrase(String inpath, String outpath, int order)
			throws IOException
	{
		// Building phrase memory
		PhraseMemory phraseM = new PhraseMemory(inpath);

		// Each list keeps file order, so an n-gram's occurrences are written in the order they
		// appear.
		Map<String, List<String>> ngram_sentences = new HashMap<String, List<String>>();
		BufferedReader inFile = IOUtils.build_UTF8_InputStream(inpath);
		try
		{
		String line = "";
		while ((line = inFile.readLine()) != null)
		{
			String treeString = line.trim();
			if (treeString == null || treeString.isEmpty()) continue;
			if (treeString == null || treeString.isEmpty()) continue;

			Tree<String> tree = TreeReader.parseTreeLine(treeString);
			String sentenceline = Tree.getSentence(tree);
			String[] words = sentenceline.trim().split(" ");

			// extract match non-phrase
			Map<Pair<Integer, Integer>, Pair<List<Double>, List<TrieNode>>> span_phrases_map = phraseM
					.getAllSimilaryPhrases(sentenceline, null, 0);

			for (Pair<Integer, Integer> span : span_phrases_map.keySet())
			{
				int start = span.getFirst(), end = span.getSecond();
				// Span length in words must be 2 to 5; e.g. span (3, 6) covers words 3, 4 and 5
				// and is kept.
				if (end - start > 5 || end - start < 2) continue;
				String ngram = "";
				for (int i = start; i < end; i++)
				{
					ngram += words[i] + " ";
				}
				ngram = ngram.trim();
				List<Tree<String>> subtrees = Tree.getAllSubtreesOnSpan(tree,
						start, end);
				int subtreeNum = subtrees.size();

				// non-phrase instances are marked with a leading "**"
				String outline = "";
				if (subtreeNum != 1)
				{
					outline += "**";
				}
				// The stored text is the bracketed tree line rather than the plain sentence, so
				// each output occurrence shows its parse.
				outline += line.trim();

				List<String> sentences = null;
				if (ngram_sentences.containsKey(ngram))
				{
					sentences = ngram_sentences.get(ngram);
				}
				else
				{
					sentences = new ArrayList<String>();
				}
				sentences.add(outline);
				ngram_sentences.put(ngram, sentences);
			}
		}
		}
		finally
		{
			inFile.close();
		}

		// Output
		int total = ngram_sentences.keySet().size();
		int containNonPhraseNum = 0;
		BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outpath);
		for (String ngram : ngram_sentences.keySet())
		{
			boolean containNonPhrase = false;
			List<String> sentences = ngram_sentences.get(ngram);
			for (String sentence : sentences)
			{
				if (sentence.startsWith("**"))
				{
					containNonPhrase = true;
					break;
				}
			}
			if (containNonPhrase)
			{
				containNonPhraseNum++;
				// Output block: the n-gram, each of its occurrence lines with flagged ones
				// starting with **, then a blank separator line.
				outFile.write(ngram + "\n");
				for (String sentence : ngram_sentences.get(ngram))
				{
					outFile.write(sentence + "\n");
				}
				outFile.write("\n");
			}
		}
		outFile.close();

		System.out.println("Total: " + total + " nonphraseNum: "
				+ containNonPhraseNum);
	}

	public static void main(String[] args) throws IOException
	{
		String inpath = "C:/user/document/2014-05-28SystemOpen/model/data/train.tree";

		String outpath = "C:/user/document/2014-08-13ParseTreeUnconsistency/data/sample/nonphraseInstances";

		int order = 4;
		getAllNonPhrase(inpath, outpath, order);
		System.out.println("DONE!");
	}

}
