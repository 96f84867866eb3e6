/*
 * Draws parse trees as LaTeX tree markup, as aligned tree pairs, and as a Graphviz graph rendered
 * to an image. GOLD and PRED differ only in where NN dog attaches, so the error-analysis drawing
 * has exactly one wrong NP to colour. drawOnTree and DrawTree take an output path without an
 * extension and add .tex, .dot or .jpg, as the reads show.
 */
package renviza.constituent.drawer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TreeDrawingTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static final String GOLD = "( (S (NP (DT the) (NN dog)) (VP (VBD barks))) )";
	/**
	 * PRED lifts NN dog out of the NP, so its NP covers only 'the' and matches no gold bracket.
	 */
	private static final String PRED = "( (S (NP (DT the)) (NN dog) (VP (VBD barks))) )";

	private String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), "UTF-8");
	}

	@Test
	public void latexDrawingsShowTheTreeAndColourWrongNodes() throws Exception {
		File out = new File(tmp.getRoot(), "one");
		TreeLatexDrawer.drawOnTree(GOLD, out.getPath());
		// Each node opens as [.LABEL and closes with ], with its words between.
		assertTrue(read(new File(out + ".tex")).contains("\\Tree [.S [.NP [.DT the ][.NN dog ] ][.VP [.VBD barks ] ] ]"));

		Files.write(new File(tmp.getRoot(), "gold").toPath(), (GOLD + "\n").getBytes("UTF-8"));
		Files.write(new File(tmp.getRoot(), "sys").toPath(), (PRED + "\n").getBytes("UTF-8"));
		File cmp = new File(tmp.getRoot(), "cmp.tex");
		// The list names files under the directory, gold first and then the system output. The NP
		// that covers only 'the' has no gold match, so it is wrapped in a red colour command.
		DrawerForErrorAnalysis.drawing4FileErrorAnalysis2(tmp.getRoot().getPath(), Arrays.asList("gold", "sys"), cmp.getPath(), 1, 1);
		assertTrue(read(cmp).contains("[.S [.{\\color{red} NP} [.DT the ] ][.NN dog ][.VP [.VBD barks ] ] ]"));

		// Each pair in the alignment string becomes one \draw edge between a source node sN and a
		// target node tN.
		String syn = SynchronousTree.SynTree(GOLD, "( (S (NP (NN Hund)) (VP (VBZ bellt))) )", "2:1 3:2");
		assertTrue(syn.contains("\\draw (s1)--(t2);") && syn.contains("\\draw (s2)--(t3);"));
	}

	/** Words such as %, $ and & are escaped, so they neither break LaTeX nor comment out the rest of the tree. */
	@Test
	public void latexSpecialWordsAreEscaped() throws Exception {
		String tree = "( (S (NP (CD 5) (NN %)) (VP (VBD rose) (PP (TO to) (NP ($ $) (CD 3))))) )";
		File out = new File(tmp.getRoot(), "one");
		TreeLatexDrawer.drawOnTree(tree, out.getPath());
		String tex = read(new File(out + ".tex"));
		// The tag $ loses its trailing dollar and prints empty, as in [. \$ ], while the word $ is
		// escaped. The last check is the plain sentence line written after the tree.
		assertTrue(tex.contains("[.NN \\% ]") && tex.contains("[. \\$ ]") && tex.contains(" 5 \\% rose to \\$ 3\n"));
		// compareString escapes words the same way when a tree is compared with itself.
		assertTrue(TreeLatexDrawer.compareString(tree, tree).contains("[.NN \\% ]"));
	}

	/** A label's trailing '$' is cut before escaping, so PRP$ draws as PRP. */
	@Test
	public void possessiveTagsDrawWithoutTheirDollar() throws Exception {
		Files.write(new File(tmp.getRoot(), "gold").toPath(), "( (S (NP (PRP$ His) (NN dog)) (VP (VBD barks))) )\n".getBytes("UTF-8"));
		File cmp = new File(tmp.getRoot(), "cmp.tex");
		DrawerForErrorAnalysis.drawing4FileErrorAnalysis2(tmp.getRoot().getPath(), Arrays.asList("gold", "gold"), cmp.getPath(), 1, 1);
		// Splitting with limit -1 keeps trailing empty pieces, so the piece count minus one counts
		// the matches: one PRP per drawn tree, two trees.
		assertEquals(2, read(cmp).split("\\[\\.PRP His \\]", -1).length - 1);
	}

	@Test
	public void dotDrawingWritesTheGraphAndRendersItWithGraphviz() throws Exception {
		File out = new File(tmp.getRoot(), "tree");
		TreeDotDrawer.DrawTree(GOLD, out.getPath());
		String dot = read(new File(out + ".dot"));
		// Node names join the label and the word span. Edges run from parent to child, and the
		// words are chained left to right in one statement.
		assertTrue(dot.contains("\"NP:0-2\"->\"DT:0-1\";") && dot.contains("\"the:0-1\" -> \"dog:1-2\" -> \"barks:2-3\""));
		// The .jpg exists only after the external dot command has rendered the .dot file.
		assertTrue("Graphviz dot must be installed", new File(out + ".jpg").length() > 0);
	}
}
