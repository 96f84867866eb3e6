/*
 * Turns constituency trees into dependencies through a head-rule table, then checks the
 * DependencyStructure and DependencyTree forms, dependency accuracy and the CoNLL test-file
 * builder. The head rules are written to a temporary file before each test and passed by path to
 * Phrase2Dependency, HeadRuleTable and EvalDependency. Each rule line is a label, a tab, then
 * semicolon-separated groups that begin with l or r.
 */
package renviza.dependency;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import renviza.constituent.Tree;
import renviza.constituent.TreePathExtracter;
import renviza.constituent.TreeReader;
import renviza.dependency.eval.EvalDependency;
import renviza.headrule.HeadNode;
import renviza.headrule.HeadRuleTable;
import renviza.util.IOUtils;

public class PhraseToDependencyTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static final String TREE = "( (S (NP-SBJ (DT the) (NN dog)) (VP (VBD saw) (NP (DT a) (NN cat))) (. .)) )";
	private String rules;

	private String write(String name, String text) throws Exception {
		File file = tmp.newFile(name);
		Files.write(file.toPath(), text.getBytes("UTF-8"));
		return file.getPath();
	}

	@Before
	public void writeHeadRules() throws Exception {
		// NP searches with r among NN and NNS, while VP and S search with l. FRAG has no line,
		// which the lookup check relies on.
		rules = write("headrules", "S\tl VP;l S;l\nVP\tl VBD VB;l\nNP\tr NN NNS;r\n");
	}

	@Test
	public void headRulesGiveTheHeadsOfASmallTree() throws Exception {
		Phrase2Dependency transformer = new Phrase2Dependency(rules);
		DependencyStructure dep = transformer.change2dependency(TreeReader.parseTreeLine(TREE));
		// Each token prints as word, tag and the index of its head, tab-separated. -1 marks the
		// root, so 'saw' heads dog, cat and the period.
		assertEquals("the DT 1\tdog NN 2\tsaw VBD -1\ta DT 4\tcat NN 2\t. . 2", dep.toString());
		// Parsing the printed form back gives an equal structure.
		assertEquals(dep, new DependencyStructure(dep.toString()));
		// Between 'the' (0) and 'a' (3) the path climbs to dog and saw and comes down through cat.
		// The end words are not listed.
		assertEquals(Arrays.asList("dog", "saw", "cat"), dep.getPathBetween(0, 3));
		// two root words: the path runs up one tree and down the other
		DependencyStructure twoRoots = new DependencyStructure("dogs NNS 1\tbark VBP -1\tcats NNS 3\tmew VBP -1");
		assertEquals(Arrays.asList("bark", "mew"), twoRoots.getPathBetween(0, 2));

		// change2HeadTree keeps the phrase tree but labels each node with a HeadNode. The path
		// from 'the' to 'cat' starts at the pre-terminal DT and ends at the leaf cat.
		Tree<HeadNode> headed = transformer.change2HeadTree(TreeReader.parseTreeLine(TREE));
		List<Tree<HeadNode>> path = TreePathExtracter.getPathBetweenTwoNodes(headed,
				headed.getTerminals().get(0), headed.getTerminals().get(4));
		assertEquals("[DT, NP-SBJ, S, VP, NP, NN, cat]", labels(path).toString());

		// one of six heads differs: "." attached to "cat"
		String gold = write("gold", TREE + "\n");
		String parse = write("parse", "( (S (NP (DT the) (NN dog)) (VP (VBD saw) (NP (DT a) (NN cat) (. .)))) )\n");
		assertEquals(5.0 / 6, EvalDependency.eval(gold, parse, rules).accuracy(), 1e-9);
	}

	/**
	 * Collects the phrase label of each HeadNode along a path, in path order.
	 */
	private static List<String> labels(List<Tree<HeadNode>> nodes) {
		List<String> labels = new java.util.ArrayList<String>();
		for (Tree<HeadNode> node : nodes)
			labels.add(node.getLabel().getLabel());
		return labels;
	}

	@Test
	public void headRuleLookupMatchesByPrefixAndFallsBackToTheRightmostChild() throws Exception {
		HeadRuleTable table = new HeadRuleTable(rules);
		table.loadHeadRules();
		// NP-SBJ uses the NP rule, and NN#2 is accepted as NN. Searching from the right, it is
		// found at index 1.
		assertEquals(1, table.getHead("NP-SBJ", Arrays.asList("DT", "NN#2", "JJ")));
		// Searching from the left, VB at index 0 is a listed label and is taken before VBD.
		assertEquals(0, table.getHead("VP", Arrays.asList("VB", "VBD")));
		// FRAG has no rule, so the last child, index 2, is the head.
		assertEquals(2, table.getHead("FRAG", Arrays.asList("DT", "NN", "JJ")));
	}

	@Test
	public void dependencyTreesAreBuiltFromHeadsAndConvertedBack() throws Exception {
		// The tokens are word, tag, head-index triples in one space-separated string.
		DependencyTree<depNode> depTree = IBMDependencyUtils.buildDependencyTree("the DT 1 dog NN 2 saw VBD -1 a DT 4 cat NN 2 . . 2");
		// change2Tree nests each dependent under its head word, all under a ROOT node.
		assertEquals("(ROOT (saw (dog the) (cat a) .))", DependencyTree.change2Tree(depTree).toString());
		List<DependencyTree<depNode>> preOrder = depTree.toSequence(true);
		// The pre-order sequence starts with the added ROOT at index -1. Position 2 is dog,
		// reached right after saw.
		assertEquals("ROOT(-1)", preOrder.get(0).getLabel().toString());
		assertEquals("dog(1)", preOrder.get(2).getLabel().toString());
		DependencyTree<depHeadNode> headTree = depHeadNode.change2depHeadTree(depTree);
		for (DependencyTree<depHeadNode> node : headTree.toSequence(true))
			if (node.getLabel().getIndex() == 0)
				assertEquals(1, node.getLabel().getHeadNode().getLabel().getIndex());
		// every childless node gets one "leaf" marker child
		int leaves = 0;
		// The childless words are the, a and the period, three in all.
		for (DependencyTree<complexNode> node : DependencyTree.change2ComplexDepTree(depTree, 2).toSequence(true))
			if (node.getLabel().toString().startsWith("leaf"))
				leaves++;
		assertEquals(3, leaves);
	}

	@Test
	public void conllFileTakesTagsFromThePosFile() throws Exception {
		// CoNLL rows are tab-separated, and a blank line ends the sentence. The fourth and fifth
		// columns hold the tags.
		String conll = write("c.conll", "1\tA\tA\tNR\tNR\t_\t2\tNMOD\n2\tB\tB\tVV\tVV\t_\t0\tROOT\n\n");
		String pos = write("pos", "A/NN B/VV\n");
		String out = new File(tmp.getRoot(), "out").getPath();
		// Each row is kept, but both tag columns take the tag from the matching word/tag pair in
		// the pos file, so NR becomes NN here.
		change2CONLL.buildTestFile(conll, pos, out);
		assertEquals(Arrays.asList("1\tA\tA\tNN\tNN\t_\t2\tNMOD", "2\tB\tB\tVV\tVV\t_\t0\tROOT", ""), IOUtils.readLines(out));
		// a word that holds a slash keeps it; the tag follows the last slash
		change2CONLL.buildTestFile(conll, write("pos2", "1/2/CD B/VV\n"), out);
		assertEquals(Arrays.asList("1\t1/2\t1/2\tCD\tCD\t_\t2\tNMOD", "2\tB\tB\tVV\tVV\t_\t0\tROOT", ""), IOUtils.readLines(out));
	}
}
