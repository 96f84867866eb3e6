/*
 * Converts constituency trees into dependency structures by finding a head word for every phrase.
 * The constructor loads a head-rule table once. change2HeadTree then copies a string tree into a
 * tree of HeadNode labels and annotates it bottom-up: each word and its preterminal take their own
 * position as head, and each phrase takes the head of the child the table picks. change2dependency
 * passes the annotated tree to DependencyStructure, and the static helpers turn annotated trees
 * back into string trees or word lists.
 */
package renviza.dependency;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import renviza.constituent.Tree;
import renviza.constituent.TreeReader;
import renviza.headrule.HeadNode;
import renviza.headrule.HeadRuleTable;
import renviza.util.IOUtils;

public class Phrase2Dependency {

	/**
	 * Head-rule table used for every conversion; it is bound at construction, so a different rule
	 * set needs a new instance.
	 */
	HeadRuleTable table;

	/**
	 * Rules are loaded before any tree is converted; an IOException from reading them propagates
	 * to the caller.
	 */
	public Phrase2Dependency(String tablepath) throws IOException {
		table = new HeadRuleTable(tablepath);
		table.loadHeadRules();
	}

	public DependencyStructure change2dependency(Tree<String> phraseTree) {

		Tree<HeadNode> headedTree = change2HeadTree(phraseTree);
		DependencyStructure dependency = new DependencyStructure(headedTree);
		return dependency;
	}

	/**
	 * Building must come before annotating, because annotation writes head and span values into
	 * the new tree's HeadNode labels in place, leaving the input tree untouched.
	 */
	public Tree<HeadNode> change2HeadTree(Tree<String> phraseTree) {

		Tree<HeadNode> headedTree = buildHeadTree(phraseTree);
		annotatedTree(headedTree);
		return headedTree;
	}

	/**
	 * Copies the tree node by node, recursing into children first, so shape and child order are
	 * kept; only the label text is set here.
	 */
	private Tree<HeadNode> buildHeadTree(Tree<String> phraseTree) {

		if (phraseTree.isLeaf()) {
			HeadNode headedNode = new HeadNode(new String(phraseTree.getLabel()));
			return new Tree<HeadNode>(headedNode);
		}

		List<Tree<HeadNode>> children = new ArrayList<Tree<HeadNode>>();
		for (Tree<String> child : phraseTree.getChildren())
			children.add(buildHeadTree(child));

		HeadNode headedNode = new HeadNode(new String(phraseTree.getLabel()));
		return new Tree<HeadNode>(headedNode, children);
	}
	
	/**
	 * Assumes each word sits under exactly one preterminal, so the terminal and preterminal yields
	 * line up by position; word i and its tag both get head i, head child 0 and span i to i+1,
	 * e.g. the third word gets head 2 and span 2 to 3.
	 */
	private void annotatedTree(Tree<HeadNode> tree) {
		List<HeadNode> words = tree.getTerminalYield();
		List<HeadNode> tags = tree.getPreTerminalYield();
		
		for (int i = 0; i < words.size(); i++) {
			words.get(i).setHead(i);
			words.get(i).setSpan(i, i+1);
			words.get(i).setHeadChild(0);
			
			tags.get(i).setHead(i);
			tags.get(i).setHeadChild(0);
			tags.get(i).setSpan(i, i+1);
		}
		
		annotatedTreeHelper(tree);
	}
	
	/**
	 * Post-order, since a node's head and span are read from its children; a head other than -1
	 * marks a node already done, which stops the recursion at the preterminals set by
	 * annotatedTree.
	 */
	private void annotatedTreeHelper(Tree<HeadNode> tree) {
		if (tree.getLabel().getHead() != -1) return;
		
		List<String> children = new ArrayList<String>();
		for (Tree<HeadNode> child : tree.getChildren()) {
			annotatedTreeHelper(child);
			children.add(child.getLabel().getLabel());
		}
		// The table picks a child position from the parent and child labels; e.g. NP over DT (head
		// 0, span 0-1) and NN (head 1, span 1-2) with choice 1 gets head word 1, head child 1 and
		// span 0-2.
		int head = table.getHead(tree.getLabel().getLabel(), children);
		
		tree.getLabel().setHead(tree.getChildren().get(head).getLabel().getHead());
		tree.getLabel().setHeadChild(head);
		tree.getLabel().setSpan
		(
				tree.getChildren().get(0).getLabel().getLeftSpan(),
				tree.getChildren().get(tree.getChildren().size() -1).getLabel().getRightSpan()
				);
	}

	public static List<String> getAllWords(Tree<HeadNode> tree) {
		List<HeadNode> heads = tree.getTerminalYield();
		List<String> words = new ArrayList<String>(heads.size());
		for (int i = 0; i < heads.size(); i++)
			words.add(heads.get(i).getLabel());
		
		return words;
	}
	
	/**
	 * Labels come from HeadNode.toString here, while change2PlainTree keeps only the bare label.
	 */
	public static Tree<String> change2StringTree(Tree<HeadNode> tree) {
		if (tree.isLeaf())
			return new Tree<String>(tree.getLabel().toString());
		 
		 List<Tree<String>> children = new ArrayList<Tree<String>>();
		 for (Tree<HeadNode> child : tree.getChildren())
			 children.add(change2StringTree(child));
		 return new Tree<String>(tree.getLabel().toString(), children);
	}
	
	public static Tree<String> change2PlainTree(Tree<HeadNode> tree) {
		if (tree.isLeaf())
			return new Tree<String>(tree.getLabel().getLabel());
		 
		 List<Tree<String>> children = new ArrayList<Tree<String>>();
		 for (Tree<HeadNode> child : tree.getChildren())
			 children.add(change2PlainTree(child));
		 return new Tree<String>(tree.getLabel().getLabel(), children);
	}
	
	/**
	 * Converts every parseable line of one tree file and discards the results; lines that
	 * TreeReader returns as null are skipped.
	 */
	public static void main2(String[] args) throws IOException {
		String headrulepath = "F:/my-own-document/ACL2011/Chinese/treebank/chn_headrules";
		Phrase2Dependency transformer = new Phrase2Dependency(headrulepath);
		
		String inPath = "F:/my-own-document/软件学报2010-4-13/2011.09.05修改/example.tree";
		String outPicDir = "F:/my-own-document/软件学报2010-4-13/2011.09.05修改/graph/";
		BufferedReader inFile = new BufferedReader(new InputStreamReader(new FileInputStream(inPath),Charset.forName("utf-8")));
		String line = "";
		Tree<String> tree = null;
		
		int i = 0;
		while ((line=inFile.readLine())!=null)
		{
			i++;
			tree = TreeReader.parseTreeLine(line);
			if (tree == null) continue;
			
			transformer.change2dependency(tree);
		}
		inFile.close();
		
		System.out.println("DONE");
	}
	
	/**
	 * Writes one dependency structure per parsed input line for two corpora, each with its own head-rule
	 * table. Progress prints every 500 lines, with a line break every 50000.
	 */
	public static void main3(String[] args) throws IOException {
		String BaseDir = "F:/my-own-document/2012-04-17词对齐journal/大语料/";
		String chCorpusPath = BaseDir + "clean.ch.";
		String enCorpusPath = BaseDir + "clean.en.";
		
		String line = "";
		
		BufferedReader chCorpus = IOUtils.build_UTF8_InputStream(chCorpusPath+"tree");
		BufferedWriter chOutFile = IOUtils.build_UTF8_OutputStream(chCorpusPath+"depTree");
		
		String headrulepath = "F:/my-own-document/ACL2011/Chinese/treebank/chn_headrules";
		 
		System.out.println("Testing ch corpus...");
		Phrase2Dependency transformer = new Phrase2Dependency(headrulepath);
		int i = 0;
		while ((line=chCorpus.readLine())!=null)
		{
			i++;
			if (i%500 == 0) System.out.print(i + " ");
			if (i%50000 == 0) System.out.println();
			
			Tree<String> tree = TreeReader.parseTreeLine(line);
			
			// Unparsed lines produce no output but were already counted, so the printed sentence
			// number counts input lines.
			if (tree == null) continue;
			DependencyStructure dep = transformer.change2dependency(tree);
			chOutFile.write(dep.toString() + "\n");
		}
		System.out.println("\nch corpus sentence num is " + i);
		chCorpus.close();
		chOutFile.close();
		
		BufferedReader enCorpus = IOUtils.build_UTF8_InputStream(enCorpusPath+"tree");
		BufferedWriter enOutFile = IOUtils.build_UTF8_OutputStream(enCorpusPath+"depTree");

		System.out.println("Testing en corpus...");
		i = 0;
		// The second corpus has its own rule table, which needs a new converter since the table is
		// bound at construction.
		headrulepath = "F:/my-own-document/ACL2011/headrules";
		transformer = new Phrase2Dependency(headrulepath);
		while ((line=enCorpus.readLine())!=null)
		{
			i++;
			if (i%500 == 0) System.out.print(i + " ");
			if (i%50000 == 0) System.out.println();
			
			Tree<String> tree = TreeReader.parseTreeLine(line);
			
			if (tree == null) continue;
			DependencyStructure dep = transformer.change2dependency(tree);
			enOutFile.write(dep.toString() + "\n");
		}
		System.out.println("\nen corpus sentence num is " + i);
		enCorpus.close();
		enOutFile.close();
		
	}
}
