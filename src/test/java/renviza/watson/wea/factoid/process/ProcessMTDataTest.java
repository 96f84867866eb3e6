/*
 * Checks that an empty input line yields an empty parse string rather than a tree.
 */
package renviza.watson.wea.factoid.process;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import edu.stanford.nlp.pipeline.StanfordCoreNLP;
import edu.stanford.nlp.util.PropertiesUtils;

/**
 * The parse ProcessMTData writes for each input line.
 */
public class ProcessMTDataTest {

	@Test
	public void blankLineGivesAnEmptyParse() {
		StanfordCoreNLP pipeline = new StanfordCoreNLP(PropertiesUtils.asProperties("annotators", "tokenize,ssplit,parse"));
		// The pipeline runs tokenize, ssplit and parse, yet the test expects no parse text for
		// blank input.
		assertEquals("", ProcessMTData.processOneSentence("", pipeline));
	}
}
