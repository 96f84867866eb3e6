package renviza.util;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import renviza.datastructure.span;
import renviza.watson.wea.rc.NgramChunkGenerator;

/**
 * The chunk pruning of the reading-comprehension job rests on StrUtils.collectNgram collecting the
 * n-grams of every length up to n: a phrase sharing one content word with the question is dropped,
 * while one sharing only an ignore word ("the") is kept.
 */
public class StrUtilsRulesTest {

	@Test
	public void pruneCandidatesDropsPhrasesSharingAShorterNgram() {
		List<span<String>> candidates = Arrays.asList(
				new span<String>("the first company\tNP", 0, 3),
				new span<String>("the new firm\tNP", 3, 6));
		List<span<String>> kept = NgramChunkGenerator.pruneCandidates(
				"who founded the company in 1999 ?", candidates, 3, null);
		assertEquals(1, kept.size());
		assertEquals("the new firm\tNP", kept.get(0).getLabel());
	}
}
