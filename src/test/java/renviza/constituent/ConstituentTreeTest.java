/*
 * Parses one-line bracketed trees with TreeReader and checks what can be read back from them:
 * printing, yields, IBM form, binarization, shift-reduce actions, unary chains and covering
 * subtrees. Each check builds its own tree from a literal string. Only the loading check writes to
 * disk, through a TemporaryFolder rule that JUnit creates before each test and deletes after it.
 */
package renviza.constituent;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ConstituentTreeTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void readerPrintsBackWhatItParsesIncludingParenWords() {
		// The last two pre-terminals have a bare parenthesis as their word, so the reader must
		// take ( and ) as words here, not as brackets. The unlabelled outer wrapper is named ROOT,
		// as the next checks show.
		String line = "( (IP (NP (NR 上海)) (VP (VV 开发)) (PU () (PU ))) )";
		Tree<String> tree = TreeReader.parseTreeLine(line);
		// The wrapper is rebuilt around the first child because the tree's own toString prints the
		// ROOT label, not the bare '( )'.
		assertEquals(line, "( " + tree.getChildren().get(0) + " )");
		assertEquals("ROOT", tree.getLabel());
		assertEquals(Arrays.asList("上海", "开发", "(", ")"), tree.getTerminalYield());
		assertEquals(Arrays.asList("NR", "VV", "PU", "PU"), tree.getPreTerminalYield());
		assertEquals("上海 开发 ( )", Tree.getSentence(tree));
		// In IBM form a pre-terminal prints as word_TAG, and each phrase closes by repeating its
		// label.
		assertEquals("[IP [NP 上海_NR NP] [VP 开发_VV VP] (_PU )_PU IP]", tree.getChildren().get(0).toIBMString());
	}

	@Test
	public void loadingNormalisesFunctionTagsEmptyElementsAndXOverX() throws Exception {
		File file = tmp.newFile("t.tree");
		// The NP-SBJ-1 over only a -NONE- trace is dropped as an empty element. The function tags
		// -SBJ and =2 are cut, and the NP over a lone NP collapses into one. The -LRB- leaf stays.
		Files.write(file.toPath(), ("( (S (NP-SBJ-1 (-NONE- *T*)) (NP-SBJ (NP (DT the) (NN dog))) "
				+ "(VP=2 (VBD ran) (-LRB- -LRB-)) (. .)) )\n").getBytes("UTF-8"));
		List<Tree<String>> trees = TreeReader.loadSingleFile(file.getPath());
		assertEquals("(ROOT (S (NP (DT the) (NN dog)) (VP (VBD ran) (-LRB- -LRB-)) (. .)))", trees.get(0).toString());
	}

	@Test
	public void binarizeThenDebinarizeRestoresTheTree() {
		Tree<String> tree = TreeReader.parseTreeLine("( (A (B b) (C c) (D d) (E e)) )");
		Tree<String> left = TreeBinarizer.leftBinarize(tree);
		// Left binarization keeps the first child and pushes the rest under @A->_... nodes, whose
		// names list the children already taken. Four children give two such nodes.
		assertEquals("(ROOT (A (B b) (@A->_B (C c) (@A->_B_C (D d) (E e)))))", left.toString());
		Tree<String> right = TreeBinarizer.rightBinarize(tree);
		// Right binarization works from the end: E is kept first, and the node name grows with E,
		// then D.
		assertEquals("(ROOT (A (@A->_E (@A->_E_D (B b) (C c)) (D d)) (E e)))", right.toString());
		// Debinarize removes the @ nodes for either direction, so both results print as the input.
		assertEquals(tree.toString(), TreeBinarizer.debinarize(left).toString());
		assertEquals(tree.toString(), TreeBinarizer.debinarize(right).toString());
	}

	@Test
	public void shiftReduceActionsComeBottomUpFromTheBinarizedTree() {
		List<String> actions = TreeActionUtils.getShiftReduceActions("( (S (NP (DT a) (NN b)) (VP (V c)) (. d)) )");
		// Each shift names the word and its one-word span, and each reduce names the label and
		// span of a finished node. S has three children and is binarized first, so VP and the last
		// word are reduced into @S->_NP over 2:4 before S over 0:4. The unary VP over V adds no
		// action.
		assertEquals(Arrays.asList("sh-a:0:1", "sh-b:1:2", "rd-NP:0:2", "sh-c:2:3", "sh-d:3:4",
				"rd-@S->_NP:2:4", "rd-S:0:4"), actions);
	}

	@Test
	public void unaryChainsAreCountedByLength() throws Exception {
		Tree<String> tree = TreeReader.parseTreeLine("( (S (VP (NP (NN x)))) )");
		// The single-child nodes S, VP and NP stand above the tag NN, and treeOrder reports 2 for
		// this chain.
		assertEquals(2, UnaryProcess.treeOrder(tree.getChildren().get(0)));
		tree = TreeReader.parseTreeLine("( (S (VP (NP (NN x))) (ADVP (RB y)) (NP (DT a) (NN b))) )");
		Map<Integer, Integer> counts = new TreeMap<Integer, Integer>();
		UnaryProcess.UnaryOrderCollect(tree.getChildren().get(0), counts);
		// The VP chain is counted once at length 2 and the ADVP over RB once at length 1. The
		// two-child NP adds no entry. A TreeMap keeps the keys sorted, so the printed map is
		// stable.
		assertEquals("{1=1, 2=1}", counts.toString());
	}

	@Test
	public void subtreesOnSpanAreTheFewestCoveringNodes() {
		Tree<String> tree = TreeReader.parseTreeLine(
				"( (S (NP (NP (DT the) (NN man)) (PP (IN in) (NP-LOC (NN park)))) (VP (VBD slept))) )");
		// Spans are word offsets with an exclusive end, so 0..2 is 'the man', which is exactly one
		// NP node.
		assertEquals("[(NP (DT the) (NN man))]", Tree.getAllSubtreesOnSpan(tree, 0, 2).toString());
		// 1..4 crosses the inner NP's boundary, so the fewest nodes that tile it are NN man and
		// the whole PP.
		assertEquals("[(NN man), (PP (IN in) (NP-LOC (NN park)))]", Tree.getAllSubtreesOnSpan(tree, 1, 4).toString());
		// The full five-word sentence is covered by a single node.
		assertEquals(1, Tree.getAllSubtreesOnSpan(tree, 0, 5).size());
		// The base NPs are NP nodes with no NP below them. NP-LOC still counts, while the outer NP
		// that holds an NP is skipped.
		assertEquals("[(NP (DT the) (NN man)), (NP-LOC (NN park))]", Tree.getBaseNPs(tree).toString());
	}
}
