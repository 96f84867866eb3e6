package renviza.watson.wea.factoid.json;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.json.simple.JSONObject;
import org.junit.Test;

import edu.stanford.nlp.pipeline.StanfordCoreNLP;
import edu.stanford.nlp.util.PropertiesUtils;

/**
 * The CoreNLP processing of QA sets (SQuAD, RACE, generation sets), with the annotators ProcessRACE
 * sets without dependencies: tokens with tags and character offsets, hyphenated and slashed words
 * split into pieces that keep the offsets and tags of the whole token.
 */
public class CoreNLPAnnotationTest {

	@Test
	public void tokensSplitAtHyphensAndKeepOffsets() {
		StanfordCoreNLP pipeline = new StanfordCoreNLP(PropertiesUtils.asProperties(
				"annotators", "tokenize, ssplit, pos, lemma, ner ", "tokenize.language", "en"));
		JSONObject a = ProcessSQuADWithDependency.process("Obama sat in a wheel-chair.", pipeline, false);
		assertEquals("Obama sat in a wheel - chair .", a.get("toks"));
		assertEquals("0-0-5 1-6-9 2-10-12 3-13-14 4-15-20 5-20-21 6-21-26 7-26-27", a.get("positions"));
		assertEquals("PERSON O O O O O O O", a.get("NERs"));
	}

	@Test
	public void treeSpansCoverAllPiecesOfASplitToken() {
		StanfordCoreNLP pipeline = new StanfordCoreNLP(PropertiesUtils.asProperties(
				"annotators", "tokenize, ssplit, pos, parse", "tokenize.language", "en"));
		List<String> r = ProcessWithCoreNLP.processWithWordSplit("A wheel-chair broke.", pipeline, true);
		assertEquals("A wheel - chair broke .", r.get(0));
		assertEquals("0-5-S 0-3-NP 0-0-DT 1-3-NN 4-4-VP 5-5-.", r.get(4));
	}
}
