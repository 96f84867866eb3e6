package renviza.watson.sentencesimilarity;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SentenceSimilarityTest {

	/**
	 * BLEU with add-one smoothing above unigrams: a shifted sentence scores below a copy, which
	 * scores 1.
	 */
	@Test
	public void bleuScores() {
		assertEquals(0.8366, BLEUMetric.BLUEScore("a b c d e f g", "b c d e f g h", 4, false), 1e-4);
		assertEquals(1.0, BLEUMetric.BLUEScore("a b c", "a b c", 2, false), 1e-12);
	}
}
