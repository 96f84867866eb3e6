package renviza.constituent.drawer;

import renviza.constituent.Tree;

/**
 * Prints a tree in the indented layout of the Penn Treebank files: a node whose children are all
 * words or POS tags stays on one line, otherwise each child starts a new line two spaces further
 * in. For example (S (NP (DT the) (NN dog)) (VP (VBZ barks))) gives
 * <pre>
 * (S
 *   (NP (DT the) (NN dog))
 *   (VP (VBZ barks)))
 * </pre>
 */
public class PennTreeRenderer {

	public static String render(Tree<String> tree) {
		StringBuilder sb = new StringBuilder();
		render(tree, 0, sb);
		return sb.append('\n').toString();
	}

	private static void render(Tree<String> tree, int indent, StringBuilder sb) {
		if (tree.isLeaf() || isFlat(tree)) {
			sb.append(tree.toString());
			return;
		}
		sb.append('(').append(tree.getLabel());
		for (Tree<String> child : tree.getChildren()) {
			sb.append('\n');
			for (int i = 0; i < indent + 2; i++)
				sb.append(' ');
			render(child, indent + 2, sb);
		}
		sb.append(')');
	}

	private static boolean isFlat(Tree<String> tree) {
		for (Tree<String> child : tree.getChildren())
			if (!child.isLeaf() && !child.isPreTerminal())
				return false;
		return true;
	}
}
