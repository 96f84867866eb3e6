package renviza.dataprocess;

import renviza.constituent.Tree;
import renviza.constituent.TreeReader;

/**
 * Converts trees between the IBM bracketed form, for example
 * "[S [NP Which_WDT team_NN NP] ?_. S]", and the Penn form "( (S (NP (WDT Which) (NN team)) (. ?)) )".
 */
public class PennAndIBMFromatChange {

	/**
	 * In the IBM form "[X" opens a constituent, "X]" closes it and "word_POS" is a preterminal
	 * (split at the last underscore). The Penn result is wrapped in an unlabelled root, which
	 * TreeReader reads as ROOT. An unbalanced line or an unknown token gives null.
	 */
	public static String change2PennFormat(String ibmString) {
		if (ibmString == null)
			return null;
		String[] tokens = ibmString.trim().split("\\s+");
		StringBuilder sb = new StringBuilder("(");
		int depth = 0;
		for (String token : tokens) {
			if (token.isEmpty())
				continue;
			int underscore = token.lastIndexOf('_');
			if (underscore > 0 && underscore < token.length() - 1) {
				sb.append(" (" + token.substring(underscore + 1) + " " + token.substring(0, underscore) + ")");
			} else if (token.length() > 1 && token.startsWith("[")) {
				sb.append(" (" + token.substring(1));
				depth++;
			} else if (token.length() > 1 && token.endsWith("]")) {
				sb.append(")");
				depth--;
				if (depth < 0)
					return null;
			} else {
				return null;
			}
		}
		if (depth != 0)
			return null;
		return sb.append(" )").toString();
	}

	/**
	 * The reverse of change2PennFormat: "(NP (DT the) (NN dog))" gives "[NP the_DT dog_NN NP]".
	 * A root without label (read as ROOT) over one phrase is left out.
	 */
	public static String change2IBMFormat(String pennString) {
		Tree<String> tree = TreeReader.parseTreeLine(pennString);
		if (tree.getLabel().equals(TreeReader.ROOT_LABEL) && tree.getChildren() != null
				&& tree.getChildren().size() == 1 && !tree.getChildren().get(0).isLeaf())
			tree = tree.getChildren().get(0);
		return tree.toIBMString();
	}
}
