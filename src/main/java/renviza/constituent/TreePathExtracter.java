/*
 * Finds paths between nodes of a head-annotated tree using only word spans: a node is on another
 * node's root path when its span covers that node's span. getPathFromRootToLeaf returns the
 * covering nodes in pre-order, so ancestors come before descendants. getCommonNode and
 * getPathBetweenTwoNodes compare two such lists position by position to pick a shared node, and
 * getPathBetweenTwoNodes then repeats the span search under that node to join the two halves.
 */
package renviza.constituent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import renviza.dataprocess.PennAndIBMFromatChange;
import renviza.dependency.Phrase2Dependency;
import renviza.headrule.HeadNode;

public class TreePathExtracter {
	
	/**
	 * Keeps every node in the pre-order traversal whose span contains node's span, so node itself
	 * and any other node with an identical span are included, and the list starts at the root.
	 */
	public static List<Tree<HeadNode>> getPathFromRootToLeaf(Tree<HeadNode> tree, Tree<HeadNode> node)
	{
		int start = node.getLabel().getLeftSpan();
		int end = node.getLabel().getRightSpan();
		List<Tree<HeadNode>> treeSeqs = tree.getPreOrderTraversal();
		List<Tree<HeadNode>> result = new ArrayList<Tree<HeadNode>>();
		
		for (Tree<HeadNode> curNode : treeSeqs)
		{
			int curStart = curNode.getLabel().getLeftSpan();
			int curEnd = curNode.getLabel().getRightSpan();
			if (curStart <= start && curEnd >= end)
				result.add(curNode);
		}
		
		return result;
	}
	
	public static Tree<HeadNode> getCommonNode(Tree<HeadNode> tree, Tree<HeadNode> node1, Tree<HeadNode> node2)
	{
		List<Tree<HeadNode>> seq1 = getPathFromRootToLeaf(tree, node1);
		List<Tree<HeadNode>> seq2 = getPathFromRootToLeaf(tree, node2);
		Tree<HeadNode> commonNode = null;
		
		//max length of path is the length of the shorter path.
		int length = seq1.size() < seq2.size() ? seq1.size() : seq2.size();
		
		// The last index at which both lists hold equal labels wins, so the result is the deepest
		// matching position within the shorter list; it stays null if no position matches.
		for (int i = 0; i < length; i++)
		{
			if(seq1.get(i).getLabel().equals(seq2.get(i).getLabel()))
				commonNode = seq1.get(i);
		}
		
		return commonNode;
	}
	
	public static List<Tree<HeadNode>> getPathBetweenTwoNodes(Tree<HeadNode> tree, Tree<HeadNode> node1, Tree<HeadNode> node2)
	{
		List<Tree<HeadNode>> seq1 = getPathFromRootToLeaf(tree, node1);
		List<Tree<HeadNode>> seq2 = getPathFromRootToLeaf(tree, node2);
		Tree<HeadNode> commonNode = null;
		
		//max length of path is the length of the shorter path.
		int length = seq1.size() < seq2.size() ? seq1.size() : seq2.size();
		
		for (int i = 0; i < length; i++)
		{
			if(seq1.get(i).getLabel().equals(seq2.get(i).getLabel()))
				commonNode = seq1.get(i);
		}
		
		seq1 = getPathFromRootToLeaf(commonNode, node1);
		seq2 = getPathFromRootToLeaf(commonNode, node2);
		List<Tree<HeadNode>> result = new ArrayList<Tree<HeadNode>>();
		// Inserting at the front reverses node1's side so it runs upward; with seq1 = [C, X,
		// node1] and seq2 = [C, Y, node2], this loop gives [X] and the next loop gives [X, C, Y,
		// node2].
		for (Tree<HeadNode> curNode: seq1)
		{
			if (curNode == commonNode || curNode == node1)
				continue;
			result.add(0, curNode);
		}
		for (Tree<HeadNode> curNode: seq2)
			result.add(curNode);
		
		return result;
	}
	
	public static void main(String args[]) throws IOException
	{
		String treeString = "[S [NP Which_WDT NFL_NNP team_NN NP] [VP represented_VBD [NP [NP the_DT AFC_NNP NP] "
				+ "[PP-LOC at_IN [NP Super_NNP Bowl_NNP 50_CD NP] PP-LOC] NP] VP] ?_. S]";
		treeString = PennAndIBMFromatChange.change2PennFormat(treeString);
		Tree<String> tree = TreeReader.parseTreeLine(treeString);
		String headrulepath = "/u/someuser/Downloads/headrules.txt";
		Phrase2Dependency transformer = new Phrase2Dependency(headrulepath);
		Tree<HeadNode> headedTree = transformer.change2HeadTree(tree);
		// Prints the labels on the path between the seventh and tenth terminals of the demo
		// sentence.
		List<Tree<HeadNode>> pathNodes = TreePathExtracter.getPathBetweenTwoNodes(headedTree,
				headedTree.getTerminals().get(6), headedTree.getTerminals().get(9));
		for (Tree<HeadNode> node : pathNodes)
			System.out.println(node.getLabel().toString());
		
		System.out.println("DONE!");
	}
}
