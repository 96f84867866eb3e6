/*
 * Runs Evaluater.evaluateWithEvalb with a program directory, a gold file and a predicted file, and
 * expects the labelled-bracket F1 as a percentage. The gold lines come in three shapes: no
 * wrapper, a ROOT wrapper, and a bare '( )' wrapper with a function tag. A match therefore also
 * depends on each shape being read.
 */
package renviza.constituent.eval;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * evalb mode against the stand-in stubs/evalb with its stubs/COLLINS.prm.
 */
public class EvalbStandInTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void evaluateWithEvalbReturnsTheLabelledBracketF1() throws Exception {
		File gold = tmp.newFile("gold");
		Files.write(gold.toPath(), Arrays.asList(
				"(S (NP (DT The) (NN dog)) (VP (VBZ barks) (PP (IN at) (NP (DT the) (NN cat)))) (. .))",
				"(ROOT (S (NP (PRP He)) (VP (VBD saw) (NP (NP (DT a) (NN man)) (PP (IN with) (NP (DT a) (NN telescope))))) (. .)))",
				"( (S (NP-SBJ (NNP John)) (VP (VBZ runs)) (. .)) )"));
		// The second line attaches the PP to the VP. This loses the gold NP over 'a man with a
		// telescope', which is the one missed bracket.
		File pred = tmp.newFile("pred");
		Files.write(pred.toPath(), Arrays.asList(
				"(S (NP (DT The) (NN dog)) (VP (VBZ barks) (PP (IN at) (NP (DT the) (NN cat)))) (. .))",
				"(ROOT (S (NP (PRP He)) (VP (VBD saw) (NP (DT a) (NN man)) (PP (IN with) (NP (DT a) (NN telescope)))) (. .)))",
				"(S (NP (NNP John)) (VP (VBZ runs)) (. .))"));
		// 14 of 15 gold brackets found, all 14 predicted ones right: R 93.33, P 100, F 96.55.
		assertEquals(96.55, Evaluater.evaluateWithEvalb("stubs", gold.getPath(), pred.getPath()), 1e-9);
	}
}
