package renviza.constituent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A constituent tree node: a label and an ordered list of children. Words are leaves, POS tags are
 * preterminals. The text form is the bracketed one TreeReader parses: a leaf prints its label,
 * any other node "(label child1 child2 ...)".
 */
public class Tree<L> implements Serializable {
	private static final long serialVersionUID = 1L;
	L label;
	List<Tree<L>> children;
	boolean isRoot = false;

	public Tree(L label) {
		this.label = label;
		this.children = new ArrayList<Tree<L>>();
	}

	public Tree(L label, List<Tree<L>> children) {
		this.label = label;
		this.children = children;
	}

	/** isRoot marks the top node read by TreeReader; children may be null for "(X)". */
	public Tree(L label, List<Tree<L>> children, boolean isRoot) {
		this.label = label;
		this.children = children;
		this.isRoot = isRoot;
	}

	public L getLabel() {
		return label;
	}

	public void setLabel(L label) {
		this.label = label;
	}

	public List<Tree<L>> getChildren() {
		return children;
	}

	public void setChildren(List<Tree<L>> children) {
		this.children = children;
	}

	public boolean isLeaf() {
		return children == null || children.isEmpty();
	}

	/** A node whose only child is a leaf, i.e. a POS tag over its word. */
	public boolean isPreTerminal() {
		return children != null && children.size() == 1 && children.get(0).isLeaf();
	}

	/** A node with exactly one child. */
	public boolean isUnaryRule() {
		return children != null && children.size() == 1;
	}

	/** A leaf has depth 1, a preterminal 2. */
	public int getDepth() {
		int max = 0;
		if (children != null)
			for (Tree<L> child : children)
				max = Math.max(max, child.getDepth());
		return max + 1;
	}

	public List<Tree<L>> getTerminals() {
		List<Tree<L>> terminals = new ArrayList<Tree<L>>();
		collectTerminals(this, terminals);
		return terminals;
	}

	private static <L> void collectTerminals(Tree<L> tree, List<Tree<L>> terminals) {
		if (tree.isLeaf()) {
			terminals.add(tree);
			return;
		}
		for (Tree<L> child : tree.children)
			collectTerminals(child, terminals);
	}

	public List<Tree<L>> getPreTerminals() {
		List<Tree<L>> preTerminals = new ArrayList<Tree<L>>();
		collectPreTerminals(this, preTerminals);
		return preTerminals;
	}

	private static <L> void collectPreTerminals(Tree<L> tree, List<Tree<L>> preTerminals) {
		if (tree.isLeaf())
			return;
		if (tree.isPreTerminal()) {
			preTerminals.add(tree);
			return;
		}
		for (Tree<L> child : tree.children)
			collectPreTerminals(child, preTerminals);
	}

	public List<L> getTerminalYield() {
		List<L> yield = new ArrayList<L>();
		for (Tree<L> terminal : getTerminals())
			yield.add(terminal.getLabel());
		return yield;
	}

	public List<L> getPreTerminalYield() {
		List<L> yield = new ArrayList<L>();
		for (Tree<L> preTerminal : getPreTerminals())
			yield.add(preTerminal.getLabel());
		return yield;
	}

	/** Every node, leaves included, each before its children. */
	public List<Tree<L>> getPreOrderTraversal() {
		List<Tree<L>> nodes = new ArrayList<Tree<L>>();
		traverse(this, nodes, true, true);
		return nodes;
	}

	/** Every node, leaves included, each after its children. */
	public List<Tree<L>> getPostOrderTraversal() {
		List<Tree<L>> nodes = new ArrayList<Tree<L>>();
		traverse(this, nodes, false, true);
		return nodes;
	}

	private static <L> void traverse(Tree<L> tree, List<Tree<L>> nodes, boolean preOrder, boolean withLeaves) {
		if (tree.isLeaf()) {
			if (withLeaves)
				nodes.add(tree);
			return;
		}
		if (preOrder)
			nodes.add(tree);
		for (Tree<L> child : tree.children)
			traverse(child, nodes, preOrder, withLeaves);
		if (!preOrder)
			nodes.add(tree);
	}

	/**
	 * The nodes of the tree other than its leaves (words): true lists each node after its
	 * children (bottom-up, the order of shift-reduce actions), false before them.
	 */
	public static <L> List<Tree<L>> toSequence(Tree<L> tree, boolean isPostOrder) {
		List<Tree<L>> nodes = new ArrayList<Tree<L>>();
		traverse(tree, nodes, !isPostOrder, false);
		return nodes;
	}

	/** The words of the tree joined by single spaces. */
	public static String getSentence(Tree<String> tree) {
		StringBuilder sb = new StringBuilder();
		for (String word : tree.getTerminalYield()) {
			if (sb.length() > 0)
				sb.append(' ');
			sb.append(word);
		}
		return sb.toString();
	}

	/**
	 * The fewest subtrees below the given node whose words, left to right, are exactly words
	 * [start, end); of a unary chain the top node is taken. One subtree means the span is a
	 * constituent.
	 */
	public static List<Tree<String>> getAllSubtreesOnSpan(Tree<String> tree, int start, int end) {
		List<Tree<String>> subtrees = new ArrayList<Tree<String>>();
		collectSubtreesOnSpan(tree, 0, start, end, subtrees);
		return subtrees;
	}

	private static void collectSubtreesOnSpan(Tree<String> tree, int offset, int start, int end, List<Tree<String>> subtrees) {
		if (tree.isLeaf())
			return;
		for (Tree<String> child : tree.children) {
			int length = child.getTerminals().size();
			int childEnd = offset + length;
			if (offset >= start && childEnd <= end)
				subtrees.add(child);
			else if (offset < end && childEnd > start)
				collectSubtreesOnSpan(child, offset, start, end, subtrees);
			offset = childEnd;
		}
	}

	/** The NP nodes (function tags allowed, e.g. NP-SBJ) with no NP below them, left to right. */
	public static List<Tree<String>> getBaseNPs(Tree<String> tree) {
		List<Tree<String>> baseNPs = new ArrayList<Tree<String>>();
		for (Tree<String> node : toSequence(tree, false)) {
			if (!isNP(node.getLabel()))
				continue;
			boolean hasNP = false;
			for (Tree<String> child : node.children)
				for (Tree<String> below : toSequence(child, false))
					hasNP |= isNP(below.getLabel());
			if (!hasNP)
				baseNPs.add(node);
		}
		return baseNPs;
	}

	private static boolean isNP(String label) {
		return label.equals("NP") || label.startsWith("NP-") || label.startsWith("NP=");
	}

	/**
	 * The IBM bracketed form: a preterminal is "word_POS", any other node "[X child ... X]",
	 * e.g. "[S [NP Which_WDT team_NN NP] ?_. S]".
	 */
	public String toIBMString() {
		if (isLeaf())
			return String.valueOf(label);
		if (isPreTerminal())
			return children.get(0).getLabel() + "_" + label;
		StringBuilder sb = new StringBuilder();
		sb.append('[').append(label);
		for (Tree<L> child : children)
			sb.append(' ').append(child.toIBMString());
		sb.append(' ').append(label).append(']');
		return sb.toString();
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		toStringBuilder(sb);
		return sb.toString();
	}

	private void toStringBuilder(StringBuilder sb) {
		// a node read from "(X)" has no child list and prints as "(X)" again
		if (children != null && children.isEmpty()) {
			sb.append(label);
			return;
		}
		sb.append('(').append(label);
		if (children != null)
			for (Tree<L> child : children) {
				sb.append(' ');
				child.toStringBuilder(sb);
			}
		sb.append(')');
	}
}
