package renviza.constituent.eval;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ParseEvaluationTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private String write(String name, String text) throws Exception {
		File file = tmp.newFile(name);
		Files.write(file.toPath(), text.getBytes("UTF-8"));
		return file.getPath();
	}

	@Test
	public void bracketsAndTagsAreScoredAgainstGold() throws Exception {
		// gold S, NP(0,2), VP(2,5), NP(3,5); the parse has NP(3,4) instead of NP(3,5) and one wrong tag
		String gold = write("gold", "( (S (NP-SBJ (DT The) (NN dog)) (VP (VBD saw) (NP (DT a) (NN cat))) (. .)) )\n");
		String pred = write("pred", "( (S (NP (DT The) (NN dog)) (VP (VBD saw) (NP (DT a)) (VB cat)) (. .)) )\n");
		Measure m = Evaluater.evaluate(pred, gold);
		assertEquals(0.75, m.Precision(), 1e-9);
		assertEquals(0.75, m.Recall(), 1e-9);
		assertEquals(0.75, m.Fscore(), 1e-9);
		assertEquals(5.0 / 6, m.POSPrecision(), 1e-9);
		assertEquals(Collections.singletonMap("NN_VB", 1), POSEvaluater.evaluate(pred, gold));
	}

	@Test
	public void parseBracketsOverAOneWordGoldSentenceCountAsWrong() throws Exception {
		// the gold sentence is a bare tag; the parse adds an NP bracket over the one word
		String gold = write("gold1", "( (S (NP (NN Dogs)) (VP (VBP bark))) )\n( (NN Yes) )\n");
		String pred = write("pred1", "( (S (NP (NN Dogs)) (VP (VBP bark))) )\n( (NP (NN Yes)) )\n");
		Measure m = Evaluater.evaluate(pred, gold);
		assertEquals(0.75, m.Precision(), 1e-9);
		assertEquals(1.0, m.Recall(), 1e-9);
		assertEquals(1.0, m.POSPrecision(), 1e-9);
		assertEquals(3, m.POSNum);
	}
}
