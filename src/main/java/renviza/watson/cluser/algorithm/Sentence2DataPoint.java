/*
 * Turns a sentence into a clustering point. It builds either a sparse bag-of-words vector over a
 * vocabulary index or a dense weighted average of word vectors. Both split on whitespace, drop
 * words in the optional ignore set, and skip words that have no index or no vector.
 */
package renviza.watson.cluser.algorithm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import renviza.datastructure.Indexer;
import renviza.watson.WordVectorAligner;
import renviza.watson.wea.common.ExternalResourceReader;

public class Sentence2DataPoint {
	public static SparseDataPoint BagOfWordPoint(String sentence, Indexer<String> vocabulary, String type, Map<String, Double> IDFScoreTable, Set<String> ignoreWordsSet) {
		// Tokens are used as written, without lowercasing, so "The" and "the" are looked up
		// separately.
		String[] words = sentence.toString().split("\\s+");
		Map<String, Integer> wordCountMap = new TreeMap<String, Integer>();
		for (String word : words) {
			int count = 0;
			if (wordCountMap.containsKey(word))
				count = wordCountMap.get(word);
			wordCountMap.put(word, count+1);
		}
		
		Map<Integer, Double> values_map = new TreeMap<Integer, Double>();
		for (String word : wordCountMap.keySet()) {
			int count = wordCountMap.get(word);
			
			if (ignoreWordsSet != null && ignoreWordsSet.contains(word))
				continue;
			
			int index = vocabulary.getIndex(word);
			if (index == -1) continue; // out of vocabulary Indexer
			double value = 1.0; // type: binary
			// "binary" and any unrecognised type give 1.0, "count" gives the number of
			// occurrences, "idf" gives the table score and "tfidf" gives count times score. Under
			// idf or tfidf, a word missing from the table is left out. For "a b a" with an idf of
			// 0.5 for a, tfidf stores 1.0 for a.
			if (!type.equals("binary"))
				if (type.equals("count"))
					value = count;
				else if (type.equals("idf"))
					if (IDFScoreTable.containsKey(word)) value = IDFScoreTable.get(word);
					else continue;
				else if (type.equals("tfidf"))
					if (IDFScoreTable.containsKey(word)) 
						value = count*IDFScoreTable.get(word);
					else continue;
			
			values_map.put(index, value);
		}
		
		// The dimension is the vocabulary size, and only indexes that received a value are stored.
		return new SparseDataPoint(values_map, vocabulary.size());
	}

	/**
	 * represent a sentence as an averaged word vector
	 * @param sentence
	 * @param wordvec 
	 * @param IDFScoreTable, if null, if binary else idf
	 * @param ignoreWordsSet
	 * @return
	 */
	public static DenseDataPoint getSentenceVector(String sentence, WordVectorAligner wordvec, Map<String, Double> IDFScoreTable, Set<String> ignoreWordsSet) {
		// Words are lowercased before lookup, and a repeated word contributes once per occurrence.
		String[] words = sentence.toLowerCase().split("\\s+");
		
		List<float[]> vectors = new ArrayList<float[]>(words.length);
		List<Double> idfScores = new ArrayList<Double>(words.length);
		for (String word : words) {
			if (ignoreWordsSet != null && ignoreWordsSet.contains(word)) continue;
			
			if (wordvec.containWord(word)) {
				vectors.add(wordvec.getVector(word));
				double idfScore = 1;
				// Without a table every word weighs 1, which gives a plain mean.
				if (IDFScoreTable != null) idfScore = ExternalResourceReader.getIDFScore(word, IDFScoreTable);
				idfScores.add(idfScore);
			}
		}
		
		double[] averageVector = new double[wordvec.getDimension()];
		Arrays.fill(averageVector, 0);
		double idfTotal = 0;
		for (int k = 0; k < vectors.size(); k++) {
			float[] vector = vectors.get(k);
			double idfScore = idfScores.get(k);
			idfTotal += idfScore;
			for (int i = 0; i < vector.length; i++)
				averageVector[i] += idfScore * vector[i];
		}
		// This is a weighted mean: weights 2 and 1 on vectors (1, 0) and (0, 3) give (2, 3) / 3,
		// about (0.67, 1). When no word matched, idfTotal stays 0 and the zero vector is returned.
		if (idfTotal != 0)
			for (int i = 0; i < averageVector.length; i++)
				averageVector[i] /= idfTotal;
		
		return new DenseDataPoint(averageVector);
	}
}
