/*
 * Builds a head-annotated tree from a bracketed parse with a small head-rule file, then checks the
 * candidate spans, one label, and what remains after pruning against a question. A second test
 * checks removeUselessWords on one candidate line.
 */
package renviza.watson.wea.rc;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import renviza.constituent.Tree;
import renviza.datastructure.span;
import renviza.dependency.Phrase2Dependency;
import renviza.headrule.HeadNode;

/**
 * The reading-comprehension candidates of one parsed sentence: constituents plus n-grams, each
 * token span once (a constituent and an n-gram over the same tokens are one candidate), and the
 * constituents left after removing what the question already says.
 */
public class ChunkCandidatesTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void candidatesFromParseTree() throws Exception {
		File rules = tmp.newFile("headrules");
		// Head rules per phrase label, with alternatives separated by semicolons.
		Files.write(rules.toPath(), "S\tl VP\nVP\tl VBZ\nNP\tr NN NNP;l NP\nPP\tl IN\n".getBytes("UTF-8"));
		Phrase2Dependency transformer = new Phrase2Dependency(rules.getPath());
		Tree<HeadNode> tree = CandidatesGenerator.parseTreeLine(
				"[S [NP Paris_NNP NP] [VP is_VBZ [NP [NP the_DT capital_NN NP] [PP of_IN [NP France_NNP NP] PP] NP] VP] ._. S]",
				transformer);

		// Spans are end-exclusive token ranges; constituents come first, children before their
		// parents, then the n-grams 0-2 and 3-5, and a bigram such as 2-4 that equals a
		// constituent is not repeated.
		List<span<String>> chunks = NgramChunkGenerator.collectAllChunks(tree, 2);
		List<String> spans = new ArrayList<String>();
		for (span<String> chunk : chunks)
			spans.add(chunk.getStart() + "-" + chunk.getEnd());
		assertEquals("[0-1, 1-2, 2-3, 3-4, 2-4, 4-5, 5-6, 4-6, 2-6, 1-6, 6-7, 0-7, 0-2, 3-5]", spans.toString());
		// Index 12 is the n-gram 0-2; its label is the words, a tab, then their tags.
		assertEquals("Paris is\tNNP VBZ", chunks.get(12).getLabel());

		// The test expects only the constituent whose leaves are "paris" to remain after pruning
		// against a question that already names the capital of France.
		List<Tree<HeadNode>> kept = CandidatesGenerator.pruneCandidates("what is the capital of france ?",
				Tree.toSequence(tree, true), 3, null);
		assertEquals(1, kept.size());
		assertEquals("paris", RelationExtracter.outputLeavesString(kept.get(0)));
	}

	@Test
	public void removingUselessWordsKeepsRelationDistances() {
		// "the" and "city" are dropped from the first field, and the second and fourth fields lose
		// the entries at the same positions, keeping d-0 and rd-0.
		assertEquals("t_np\td-0\tr_candi\trd-0", GenerateCandidateDataset.removeUselessWords("where is it",
				"t_np the city\td-0 d-1 d-2\tr_candi ||| r_a ||| r_b\trd-0 rd-2 rd-3", null,
				new TreeSet<String>(Arrays.asList("the", "city")), 0.5));
	}
}
