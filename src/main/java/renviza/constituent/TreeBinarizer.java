package renviza.constituent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import renviza.dependency.Phrase2Dependency;
import renviza.headrule.HeadNode;

/* ====================================================================
 * Converts an n-ary tree to a binary branching tree.  The new binary
 * tree will have the same tags at the nodes as the original tree, but 
 * any nodes with more than two children will have pseudo-nodes inserted. 
 * For example, left-binarizing tree (A B C D E) gives (A B (@A->_B C (@A->_B_C D
 * E))), where the nodes labelled with a leading "@" are created for binarization.
 */
public class TreeBinarizer {
	
    /**
	 * Kinds of binarization. 
	 */
	public enum Binarization {LEFT, RIGHT, PARENT, HEAD}

	/**
	 * Applies the left-binarization operation to supplied tree.
	 * @param tree Tree to binarize.
	 * @return A binarized tree.
	 */
	public static Tree<String> leftBinarize(Tree<String> tree) {
		String label = tree.getLabel();
		List<Tree<String>> children = tree.getChildren();
		if (tree.isLeaf())
			return new Tree<String>(tree.getLabel());
		// A unary node gets no intermediate node; only its child is binarized.
		if (children.size() == 1) {
			return new Tree<String>(label, 
					Collections.singletonList(leftBinarize(children.get(0))));
		}
		// The "@" prefix is what debinarize uses to splice these nodes out again. Each deeper
		// level appends "_" plus the label of the child already split off, so (A B C D) yields (A
		// B (@A->_B C D)).
		String intermediateLabel = "@" + label + "->";
		Tree<String> intermediateTree = leftBinarizeHelper(tree, 0, intermediateLabel);
		// Only the helper's children are kept, so the top node keeps the original label and no
		// "@A->" node sits directly under it.
		return new Tree<String>(label, intermediateTree.getChildren());	
	}

	private static Tree<String> leftBinarizeHelper(Tree<String> tree, int numChildrenGenerated, String intermediateLabel) {
		Tree<String> leftTree = tree.getChildren().get(numChildrenGenerated);
		List<Tree<String>> children = new ArrayList<Tree<String>>(2);
		children.add(leftBinarize(leftTree));
		// Once two children remain, both go into this node and the recursion stops. Callers only
		// enter with at least two children, so the index never passes size-2.
		if (numChildrenGenerated == tree.getChildren().size() - 2) {
			children.add(leftBinarize(tree.getChildren().get(numChildrenGenerated+1)));
		} else if (numChildrenGenerated < tree.getChildren().size() - 2) {
			Tree<String> rightTree = leftBinarizeHelper(tree, numChildrenGenerated + 1,
					(intermediateLabel+ "_" + leftTree.getLabel()));
			children.add(rightTree);
		}
		return new Tree<String>(intermediateLabel,children);
	} 
	
	    /**
		 * Applies the right-binarization operation to supplied tree.
		 * @param tree Tree to binarize.
		 * @return A binarized tree.
		 */
		public static Tree<String> rightBinarize(Tree<String> tree) {
			String label = tree.getLabel();
			List<Tree<String>> children = tree.getChildren();
			if (tree.isLeaf()) 
				return new Tree<String>(tree.getLabel());
			if (children.size() == 1) {
				return new Tree<String>(label,
						Collections.singletonList(rightBinarize(children.get(0))));
			}
			String intermediateLabel = "@" + label + "->";
			// Starts from the last child and works leftwards, so the label collects right
			// siblings: (A B C D) yields (A (@A->_D B C) D).
			Tree<String> intermediateTree = rightBinarizeHelper(tree, children.size()-1, intermediateLabel);
			return new Tree<String>(label, intermediateTree.getChildren());	
		}
		
		private static Tree<String> rightBinarizeHelper(Tree<String> tree, int numChildrenLeft, String intermediateLabel) {
			Tree<String> rightTree = tree.getChildren().get(numChildrenLeft);
			List<Tree<String>> children = new ArrayList<Tree<String>>(2);
			if (numChildrenLeft == 1) {
				children.add(rightBinarize(tree.getChildren().get(numChildrenLeft-1)));
			} else if (numChildrenLeft > 1) {
				Tree<String> leftTree = rightBinarizeHelper(tree, numChildrenLeft - 1,
						(intermediateLabel + "_" + rightTree.getLabel()));
				children.add(leftTree);
			}
			// The child split off at this level is added last, so it stays on the right.
			children.add(rightBinarize(rightTree));
			return new Tree<String>(intermediateLabel,children);
		} 
	
		/**
		 * Applies the binarization operation to supplied tree.
		 * @param tree Tree<HeadNode> to binarize.
		 * @return A binarized tree.
		 */
		public static Tree<HeadNode> headBinarize(Tree<HeadNode> tree) 
		{			
			if (tree.isPreTerminal()) {
				// Preterminals are returned as the same object, not rebuilt, so the result shares
				// these subtrees with the input.
				return tree;
			}
			List<Tree<HeadNode>> children = tree.getChildren();
			if (children.size() == 0) {
				return tree;
			} else if (children.size() == 1) {
				List<Tree<HeadNode>> kids = new ArrayList<Tree<HeadNode>>(1);
				kids.add(headBinarize(children.get(0)));
				return new Tree<HeadNode>(tree.getLabel(), kids);
			} else if (children.size() == 2) {
				List<Tree<HeadNode>> kids = new ArrayList<Tree<HeadNode>>(2);
				kids.add(headBinarize(children.get(0)));
				kids.add(headBinarize(children.get(1)));
				return new Tree<HeadNode>(tree.getLabel(), kids);
			} else {
				// Only nodes with three or more children get "@" nodes. With one or two children
				// the node is rebuilt around binarized children.
				return headBinarizeHelper(tree);
			}
		}

		private static Tree<HeadNode> headBinarizeHelper(Tree<HeadNode> tree) 
		{
			int headchild = tree.getLabel().getHeadChild();
			int head = tree.getLabel().getHead();
			String label = tree.getLabel().getLabel();
			int childrenSize = tree.getChildren().size();
			
			Tree<HeadNode> tmp = tree.getChildren().get(headchild);
			// left and right hold the span covered so far. right grows while right siblings are
			// added, then left grows with each left sibling, so each "@" node spans exactly its
			// two children.
			int left = tmp.getLabel().getLeftSpan();
			int right = tmp.getLabel().getRightSpan();
			Tree<HeadNode> virtualTree = headBinarize(tmp);
			
			//Build the right branch
			for (int i = headchild+1; i < childrenSize; i++)
			{
				tmp  = tree.getChildren().get(i);
				right = tmp.getLabel().getRightSpan();
				Tree<HeadNode> tree2 = headBinarize(tmp);
				// The 0 here and the 1 below match the index at which the subtree holding the head
				// child is placed.
				HeadNode node = new HeadNode("@"+label,head,0,left,right);
				List<Tree<HeadNode>> children = new ArrayList<Tree<HeadNode>>(2);
				children.add(virtualTree);
				children.add(tree2);
				virtualTree = new Tree<HeadNode>(node,children);
			}
		
			//Build the left branch
			for (int i = headchild-1; i >=0; i--)
			{
				tmp  = tree.getChildren().get(i);
				left = tmp.getLabel().getLeftSpan();
				Tree<HeadNode> tree2 = headBinarize(tmp);
				HeadNode node = new HeadNode("@"+label,head,1,left,right);
				List<Tree<HeadNode>> children = new ArrayList<Tree<HeadNode>>(2);
				children.add(tree2);
				children.add(virtualTree);
				virtualTree = new Tree<HeadNode>(node,children);
			}
			
			// With three or more children at least two "@" nodes are built, so this relabels a
			// fresh node and never one from the input. The top node thus drops its "@" and
			// survives debinarize.
			virtualTree.getLabel().setLabel(label);
			return virtualTree;
		} 
		
		/**
		 * Nodes whose label starts with "@" (and is longer than "@") are
		 * marked as intermediate nodes and spliced out of their parents.  
		 * @param annotatedTree Tree to debinarize
		 * @return A debinarized tree with the "@" nodes spliced out,
		 *         or null if nothing remains
		 */
		public static <T> Tree<T> debinarize(Tree<T> annotatedTree) {
			List<Tree<T>> rootList = debinarizeHelper(annotatedTree);
			if (rootList.size() > 1)
				throw new IllegalArgumentException("spliceNodes: no unique root after splicing");
			if (rootList.size() < 1) {
				return null;
			}
			return rootList.get(0);
		}

		private static <L> List<Tree<L>> debinarizeHelper(Tree<L> tree) 
		{
			List<Tree<L>> splicedChildren = new ArrayList<Tree<L>>();
			for (Tree<L> child : tree.getChildren()) {
				List<Tree<L>> splicedChildList = debinarizeHelper(child);
				splicedChildren.addAll(splicedChildList);
			}

			// The test uses the label's toString form, and a label of just "@" is kept as an
			// ordinary node. Children are spliced first, so nested "@" nodes collapse into the
			// nearest ordinary ancestor with their order kept.
			String curLabel = tree.getLabel().toString();
			if (curLabel.startsWith("@") && curLabel.length() > 1) {
				return splicedChildren;
			} else {
				Tree<L> newTree = new Tree<L>(tree.getLabel());
				newTree.setChildren(splicedChildren);
				return Collections.singletonList(newTree);
			}
		}
		
		public static void main(String args[]) throws IOException
		{
			String line = "( (IP (NP (DP (DT 这) (QP (CD 三) (CLP (M 个)))) (NP (NN 项目)))"
					+ " (VP (VC 是) (NP (CP (IP (VP (ADVP (AD 分别))"
					+ " (PP (P 由) (NP (NP (NN 国务院) (NN 发展) (NN 研究) (NN 中心))"
					+ " (NP (NP (NN 国际) (NN 技术) (NN 经济) (NN 研究所))"
					+ " (NP (NR 上海)) (NP (NN 分所))) (CC 和)"
					+ " (NP (NP (NR 上海市)) (NP (NR 浦东)) (NP (ADJP (JJ 继续)) (NP (NN 教育)))"
					+ " (NP (NN 中心))))) (PU ，) (PP (P 与)"
					+ " (NP (NP (NR 美国) (NN 知识) (NN 信息) (NN 网络) (NN 公司)) (PU 、) "
					+ "(NP (NN 世界) (NN 学习) (NN 组织)) (PU 、) (NP (NR 海赛克) (NN 公司)))) "
					+ "(VP (VV 签订)))) (DEC 的)))) (PU 。)) )";
			Tree<String> tree = TreeReader.parseTreeLine(line);
			String headrulepath = "F:/research/2013-06-26DeepLearning4Parsing/experiment/chn_headrules";
			Phrase2Dependency transformer = new Phrase2Dependency(headrulepath);
			Tree<HeadNode> headedTree = transformer.change2HeadTree(tree);
			Tree<HeadNode> binarizedTree = headBinarize(headedTree);
			debinarize(binarizedTree);
			System.out.println("------------");
		}
}
