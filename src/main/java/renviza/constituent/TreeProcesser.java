package renviza.constituent;

import java.util.ArrayList;
import java.util.List;

/**
 * Transformations applied to treebank trees before use.
 */
public class TreeProcesser {

	public static interface TreeTransformer<L> {
		public Tree<L> transformTree(Tree<L> tree);
	}

	/**
	 * The usual treebank normalisation: empty elements (-NONE- and the phrases left without words
	 * by their removal) are dropped, function tags and indices are stripped from phrase and POS
	 * labels (NP-SBJ-1 and NP=2 become NP; -NONE-, -LRB- and the like keep their form), and a node
	 * over a single child of the same label is merged with it (X over X). Words are kept as they
	 * are; labels are interned, as TreeReader does.
	 */
	public static class StandardTreeNormalizer implements TreeTransformer<String> {

		public Tree<String> transformTree(Tree<String> tree) {
			Tree<String> result = normalize(tree);
			// a tree that is nothing but empty elements is kept as it was
			return result == null ? tree : result;
		}

		private static Tree<String> normalize(Tree<String> tree) {
			if (tree.isLeaf())
				return new Tree<String>(tree.getLabel());
			String label = stripFunctionTags(tree.getLabel());
			if (label.equals("-NONE-"))
				return null;
			List<Tree<String>> children = new ArrayList<Tree<String>>();
			for (Tree<String> child : tree.getChildren()) {
				Tree<String> newChild = child.isLeaf() ? new Tree<String>(child.getLabel()) : normalize(child);
				if (newChild != null)
					children.add(newChild);
			}
			if (children.isEmpty())
				return null;
			if (children.size() == 1 && !children.get(0).isLeaf() && children.get(0).getLabel().equals(label))
				return children.get(0);
			return new Tree<String>(label, children);
		}

		/** NP-SBJ-1, NP=2 -> NP; a label starting with '-' (-NONE-, -LRB-) is kept whole. */
		private static String stripFunctionTags(String label) {
			if (label.startsWith("-"))
				return label;
			int cut = label.length();
			int dash = label.indexOf('-');
			int equal = label.indexOf('=');
			if (dash > 0)
				cut = dash;
			if (equal > 0 && equal < cut)
				cut = equal;
			return label.substring(0, cut).intern();
		}
	}
}
