/*
 * Dependency-tree node holding a word's index, form, tag and head index, plus a link to its head's
 * tree node and alignment data (a span pair and a list of aligned points) that clear resets.
 * change2depHeadTree copies a tree of depNode labels into these nodes, then resolves each head
 * index to the matching tree node. The change2Tree methods flatten such a tree into a string Tree
 * for display and differ only in their label text.
 */
package renviza.dependency;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import renviza.constituent.Tree;

public class depHeadNode implements Serializable, Comparable {
	
	private static final long serialVersionUID = 1L;
	
	int index;
	String word;
	String pos;
	int headIndex;
	
	/**
	 * Tree node of this word's head, set by change2depHeadTree; null when the head index is -2 or
	 * no node has that index.
	 */
	DependencyTree<depHeadNode> headNode;
	
	/**
	 * Span bounds default to -1 and alignPoints to null, the same values clear restores.
	 */
	public int p_span_l = -1;
	public int p_span_r = -1;
	public List<Integer> alignPoints = null;
	
	public depHeadNode(int index, String word, String pos, int headIndex) {
		this.index = index;
		this.word = word;
		this.pos = pos;
		this.headIndex = headIndex;
	}
	
	/**
	 * Copies only index, head index, word and tag; the head link and the alignment fields keep
	 * their defaults.
	 */
	public depHeadNode(depNode node) {
		this.index = node.index;
		this.headIndex = node.headIndex;
		this.word = node.word;
		this.pos = node.pos;
	}
	
	public void setHeadNode(DependencyTree<depHeadNode> node) {
		this.headNode = node;
	}
	
	public DependencyTree<depHeadNode> getHeadNode() {
		return headNode;
	}
	
	public int getIndex() {
		return index;
	}
	
	public String getWord() {
		return word;
	}
	
	public String getPOS() {
		return pos;
	}
	
	public int getHeadIndex() {
		return headIndex;
	}
	
	public List<Integer> getAlignPoint() {
		return alignPoints;
	}
	
	public int get_p_span_l() {
		return p_span_l;
	}
	
	public int get_p_span_r() {
		return p_span_r;
	}
	
	/**
	 * alignPoints prints as null until a list is assigned, e.g. word dog with no alignment gives
	 * dog_null_[-1,-1].
	 */
	public String toString(){
		return word + "_" + alignPoints + "_[" + p_span_l + "," + p_span_r + "]";
	}
	
	public String toString2() {
		return word + "(" + index + ")";
	}
	
	public String toString1() {
		return word + "[" + pos + "]" + "(" + index + ")";
	}
	
	public String toString0() {
		return word;
	}
	
	public String toString3() {
		String result = word + "(" + alignPoints + ")" + "[" + p_span_l + "," + p_span_r + "]";
		return result;
	}
	
	
	public void clear() {
		this.p_span_l = -1;
		this.p_span_r = -1;
		this.alignPoints = null;
	}
	
	/**
	 * Hashes the word, tag and index string, so nodes that are equal under equals, which compares
	 * the same three fields, always hash alike.
	 */
	@Override
	public int hashCode()
	{
		return this.toString1().hashCode();
	}

	
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		if (!(obj instanceof depHeadNode))
			return false;
		depHeadNode other = (depHeadNode) obj;

		if (this.index != other.index)
			return false;
		if (!this.word.equals(other.word))
			return false;
		if (!this.pos.equals(other.pos))
			return false;
		
		return true;
	}
	
	/**
	 * Orders by hash code, not by position in the sentence; two nodes with the same hash compare
	 * as 0.
	 */
	@Override
	public int compareTo(Object obj) {
		depHeadNode other = (depHeadNode) obj;
		
		if (this.hashCode() < other.hashCode())
			return -1;
		else if (this.hashCode() > other.hashCode())
			return 1;
		else 
			return 0;
	}
	
	
	/**
	 * For each node, a linear scan over the flattened node list takes the first node whose index
	 * equals the head index; with no match the link stays null.
	 */
	public static DependencyTree<depHeadNode> change2depHeadTree(DependencyTree<depNode> depTree) {
		//根据head索引，为每个单元设置其head节点
		DependencyTree<depHeadNode> depHeadTree = buildDepHeadTree(depTree);
		List<DependencyTree<depHeadNode>> depHeadTrees = depHeadTree.toSequence(false);
		for (int i = 0; i < depHeadTrees.size(); i++)
		{
			int headIndex = depHeadTrees.get(i).getLabel().getHeadIndex();
			if (headIndex != -2) {
				for (int j = 0; j < depHeadTrees.size(); j++)
				{
					int curIndex = depHeadTrees.get(j).getLabel().getIndex();
					if (headIndex == curIndex) {
						depHeadTrees.get(i).getLabel().setHeadNode(depHeadTrees.get(j));
						break;
					}
				}
			}
			else
				depHeadTrees.get(i).getLabel().setHeadNode(null);
		}
		return depHeadTree;
	}
	
	/**
	 * Rebuilds the tree recursively, keeping left and right children apart and in their original
	 * order.
	 */
	private static DependencyTree<depHeadNode> buildDepHeadTree(DependencyTree<depNode> depTree) {
		depHeadNode curNode = new depHeadNode(depTree.getLabel());
		List<DependencyTree<depHeadNode>> lc = new ArrayList<DependencyTree<depHeadNode>>();
		for (DependencyTree<depNode> l : depTree.lchildren)
			lc.add(buildDepHeadTree(l));
		List<DependencyTree<depHeadNode>> rc = new ArrayList<DependencyTree<depHeadNode>>();
		for (DependencyTree<depNode> r : depTree.rchildren)
			rc.add(buildDepHeadTree(r));
		DependencyTree<depHeadNode> depHeadTree = new DependencyTree<depHeadNode>(
				curNode, lc, rc);
		
		return depHeadTree;
	}
	
	/**
	 * Bubble sort in place, ascending; each pass moves the largest remaining value to position i,
	 * e.g. [3, 1, 2] becomes [1, 3, 2], then [1, 2, 3] in the first pass. Null or empty lists are
	 * left as they are.
	 */
	public static void sort(List<Integer> Points) {
		if (Points == null || Points.size() == 0) return;
		
		for (int i = Points.size() - 1; i >= 0; i--)
			for (int j = 0; j < i; j++)
				if (Points.get(j) > Points.get(j + 1)) {
					Integer tmp = Points.get(j);
					Points.set(j, Points.get(j + 1));
					Points.set(j + 1, tmp);
				}
	}
	
	/**
	 * Left children are added from the last in the list to the first, then right children in list
	 * order, so all left dependents precede all right ones; labels come from toString.
	 */
	public static Tree<String> change2Tree(DependencyTree<depHeadNode> depTree) {
		Tree<String> curNode = new Tree<String>(depTree.label.toString());
		List<Tree<String>> children = new ArrayList<Tree<String>>();
		for (int i = depTree.lchildren.size() - 1; i >= 0; i--){
			Tree<String> tree = change2Tree(depTree.lchildren.get(i));
			children.add(tree);
		}
		for (int i = 0; i < depTree.rchildren.size(); i++) {
			Tree<String> tree = change2Tree(depTree.rchildren.get(i));
			children.add(tree);
		}
		
		curNode.setChildren(children);
		return curNode;
	}
	
	/**
	 * Same child layout as change2Tree, labelled with the bare word.
	 */
	public static Tree<String> change2Tree2(DependencyTree<depHeadNode> depTree) {
		Tree<String> curNode = new Tree<String>(depTree.label.toString0());
		List<Tree<String>> children = new ArrayList<Tree<String>>();
		for (int i = depTree.lchildren.size() - 1; i >= 0; i--){
			Tree<String> tree = change2Tree2(depTree.lchildren.get(i));
			children.add(tree);
		}
		for (int i = 0; i < depTree.rchildren.size(); i++) {
			Tree<String> tree = change2Tree2(depTree.rchildren.get(i));
			children.add(tree);
		}
		
		curNode.setChildren(children);
		return curNode;
	}
	
	/**
	 * Same child layout as change2Tree, labelled with word, alignment list and span.
	 */
	public static Tree<String> change2Tree3(DependencyTree<depHeadNode> depTree) {
		Tree<String> curNode = new Tree<String>(depTree.label.toString3());
		List<Tree<String>> children = new ArrayList<Tree<String>>();
		for (int i = depTree.lchildren.size() - 1; i >= 0; i--){
			Tree<String> tree = change2Tree3(depTree.lchildren.get(i));
			children.add(tree);
		}
		for (int i = 0; i < depTree.rchildren.size(); i++) {
			Tree<String> tree = change2Tree3(depTree.rchildren.get(i));
			children.add(tree);
		}
		
		curNode.setChildren(children);
		return curNode;
	}
	
	
	/**
	 * Builds a tree from tab-separated word, tag and head triples, links the heads, then prints
	 * each node's word, tag and head index, looking nodes up by index from 0 to the node count
	 * minus two.
	 */
	public static void main1(String[] args) {
		String inString = "My PRP$ 2\tfellow JJ 2\tcitizens NNS 11\t, , 11\tat IN 11\tthis DT 6\thour NN 4\tAmerican JJ 10\tand CC 10\tcoalition NN 10\tforces NNS 11\tare VBP -1\tin IN 11\tthe DT 15\tearly JJ 15\tstages NNS 12\tof IN 15\tmilitary JJ 18\toperations NNS 16\tto TO 20\tdisarm VB 15\tIraq NNP 20\t, , 20\tto TO 24\tfree VB 20\tits PRP$ 26\tpeople NNS 24\tand CC 24\tto TO 29\tdefend VB 24\tthe DT 31\tworld NN 29\tfrom IN 29\tgrave JJ 34\tdanger NN 32\t. . 11";
		DependencyTree<depNode> depTree = DependencyTree.depBuilder(-1, new DependencyStructure(inString));
		DependencyTree<depHeadNode> depHeadTree = depHeadNode.change2depHeadTree(depTree);
		List<DependencyTree<depHeadNode>> depHeadTrees = depHeadTree.toSequence(true);
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < depHeadTrees.size()-1; i++) {
			for (DependencyTree<depHeadNode> node : depHeadTrees)
				if (node.getLabel().getIndex() == i) {
					sb.append(node.getLabel().word + " " + node.getLabel().pos + " " + node.getLabel().getHeadNode().getLabel().getIndex() + "\t");
					break;
				}
		}
		
		System.out.println(sb.toString().trim());
	}
}
