/*
 * Turns a bracketed constituency tree string into shift and reduce action strings: the tree is
 * parsed, left-binarized and turned into a span tree, whose subtrees are visited in the order
 * Tree.toSequence returns. main prints a sample tree, its LaTeX drawings and its actions.
 */
package renviza.constituent;

import java.util.ArrayList;
import java.util.List;

import renviza.constituent.drawer.TreeLatexDrawer;
import renviza.constituent.eval.Evaluater;
import renviza.constituent.eval.spanNode;

public class TreeActionUtils {
	//get shift reduce actions
	public static List<String> toActionSequence(Tree<spanNode> tree){
		List<Tree<spanNode>> treeSequence = Tree.toSequence(tree, true);
		List<String> actionSequence = new ArrayList<String>();
		
		for (Tree<spanNode> subTree : treeSequence){
			String curSpan = subTree.getLabel().start + ":" + subTree.getLabel().end;
			
			// A preterminal yields a shift tagged with the word beneath it, giving
			// sh-word:start:end.
			if (subTree.isPreTerminal ()) {
				String curLabel = subTree.getChildren().get(0).getLabel().label;
				curSpan = curLabel + ":" + curSpan;
				actionSequence.add("sh-" + curSpan);
			}else {
				// Nodes with exactly one child add no action, so reductions come only from
				// branching nodes, as rd-label:start:end.
				if (subTree.getChildren().size() == 1) {
					continue;
				}
				String curLabel = subTree.getLabel().label;
				curSpan = curLabel + ":" + curSpan;
				actionSequence.add("rd-" + curSpan);
			}
		} 
		return actionSequence;
	}
	
	public static List<String> getShiftReduceActions(String treeString){
		Tree<String> tree = TreeReader.parseTreeLine(treeString);
		// Binarizing first means each reduce covers at most two children.
		tree = TreeBinarizer.leftBinarize(tree);
		Tree<spanNode> spanTree = Evaluater.getSpanTree(tree);
		return toActionSequence(spanTree);
	} 
	
	public static void main(String args[]) {
		String treeString="( (IP (NP (NP (NR w0)) (NP (NN w1))) (VP (VV w2) (IP (VP (VV w3) (NP (NP (DP (DT w4)) (NP (NN w5))) (CC w6) (NP (NN w7)))))) (PU w8)) )";
		System.out.println(treeString);
		
		Tree<String> tree = TreeReader.parseTreeLine(treeString);
		tree = TreeBinarizer.leftBinarize(tree);
		
		String latexString = TreeLatexDrawer.Tree_Latex(tree);
		System.out.println(latexString);  
		
		Tree<spanNode> spanTree = Evaluater.getSpanTree(tree);
		latexString = TreeLatexDrawer.Tree_Latex(spanTree.toString());
		System.out.println(latexString);
		
		System.out.println(toActionSequence(spanTree));
	} 
}
