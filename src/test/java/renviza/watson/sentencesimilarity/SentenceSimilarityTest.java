package renviza.watson.sentencesimilarity;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class SentenceSimilarityTest {

	/**
	 * The sentence-pair features: BLEU with add-one smoothing above unigrams, and the word-level
	 * edit, Jaro-Winkler and LCS measures and the character-bigram Dice coefficient.
	 */
	@Test
	public void similarityMeasures() {
		assertEquals(0.8366, BLEUMetric.BLUEScore("a b c d e f g", "b c d e f g h", 4, false), 1e-4);
		assertEquals(1.0, BLEUMetric.BLUEScore("a b c", "a b c", 2, false), 1e-12);

		List<String> s1 = Arrays.asList("how", "do", "i", "pay", "my", "loan");
		List<String> s2 = Arrays.asList("how", "can", "i", "pay", "the", "loan", "now");
		assertEquals(3, SentenceSimilarity.LevenshteinDistance(s1, s2));
		assertEquals(4.0 / 7, SentenceSimilarity.LongestCommonSubsequenceSimilarity(s1, s2), 1e-12);
		// 4 matches, no transpositions, common prefix "how": jaro = (4/6 + 4/7 + 1) / 3
		double jaro = (4.0 / 6 + 4.0 / 7 + 1) / 3;
		assertEquals(jaro + 0.1 * (1 - jaro), SentenceSimilarity.JaroWinklerSimilarity(s1, s2), 1e-12);
		// bigrams "ni","ig","gh","ht" and "na","ac","ch","ht": one shared of eight
		assertEquals(0.25, SentenceSimilarity.DiceCoefficientSimilarity("night", "nacht"), 1e-12);
	}
}
