package renviza.watson.wea.universal;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The monolingual data preparation cuts words of at least six characters into overlapping
 * character n-grams after peeling punctuation off; shorter words stay whole.
 */
public class MonolingualDataPrepareTest {

	@Test
	public void longWordsBecomeCharacterNgrams() {
		assertEquals("how do you learn inf nfo for orm rma mat ati tio ion ?",
				MonolingualDataPrepare.toCharacterNgram("how do you learn information?", 3));
	}
}
