package renviza.watson.wea.factoid;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class FactoidQuestionTest {
	/** An entity on the last token lines, as in a question without final punctuation, is kept. */
	@Test
	public void entityOnTheLastTokensIsKept() {
		assertEquals("1-3-ORGANIZATION", FactoidQuestion.extractAllEntities("T: 0 which WDT 2 det\n"
				+ "T: 1 nfl NNP 2 name E0 ORGANIZATION\nT: 2 team NN 3 nsubj E0 ORGANIZATION"));
	}
}
