/*
 * Represents a dependency tree whose nodes keep left and right dependents in separate lists.
 * depBuilder builds it recursively from a DependencyStructure's head array under a virtual ROOT
 * node and stores each side nearest-to-head first. change2Tree restores sentence order for a
 * constituent Tree. change2ComplexDepTree copies the tree into complexNode labels and gives each
 * childless node a sentinel leaf child. Traversal helpers return pre- or post-order sequences, the
 * largest branching and the depth, while equality, hashing and ordering look only at the label.
 */
package renviza.dependency;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import renviza.constituent.Tree;
import renviza.constituent.TreeReader;

public class DependencyTree<T> implements Serializable,Comparable<DependencyTree<T>>{
	private static final long serialVersionUID = 1L;
	T label;
	List<DependencyTree<T>> lchildren;
	List<DependencyTree<T>> rchildren;
	
	public DependencyTree(T label){
		this.label = label;
		lchildren = new ArrayList<DependencyTree<T>>();
		rchildren = new ArrayList<DependencyTree<T>>();
	}
	
	/**
	 * The given lists are stored as references, so later changes to them show up in this tree.
	 */
	public DependencyTree(T label, List<DependencyTree<T>> lchildren, List<DependencyTree<T>> rchildren){
		this.label = label;
		this.lchildren = lchildren;
		this.rchildren = rchildren;
	}
	
	 public T getLabel() {
		 return label;
	  }
	 
	 public List<DependencyTree<T>> getLchildren(){
		 return lchildren;
	 }
	 
	 public List<DependencyTree<T>> getRchildren(){
		 return rchildren;
	 }
	 
	 public boolean isLeaf(){
		 if(lchildren.size()+rchildren.size()==0)return true;
		 else		return false;
	 }
	 
	 /**
	  * Looks only at the passed node's index, not at this tree.
	  */
	 public boolean isRoot(depHeadNode node){
		 if(node.index==-1) return true;
		 else               return false;
	 }
	 
	 public int childrenState(){
		 //0 for no child, 1 for one child in the right, 2 for one child in the left, 3 for two children
		 if(lchildren.size() != 0 && rchildren.size() != 0) return 3;
		 else if(lchildren.size() != 0)return 2;
		 else if(rchildren.size() != 0)return 1;
		 else return 0;
	 }
	 
	 /**
	  * Largest child count of any node in this subtree: a root with two children, one of which has
	  * three, gives 3.
	  */
	 public int Arity(){
		 int arity = lchildren.size() + rchildren.size();
		 for(int i=0; i<lchildren.size(); i++){
			 int a = lchildren.get(i).Arity();
			 if(a > arity)arity = a;
		 }
		 for(int i=0; i<rchildren.size(); i++){
			 int a = rchildren.get(i).Arity();
			 if(a > arity)arity = a;
		 }
		 return arity;
	 }
	 
	 /**
	  * Counts nodes on the longest downward path, so a lone node has depth 1.
	  */
	 public int depth(){
		 int max = 0;
		 for(int i=0; i<lchildren.size(); i++){
			 int a = lchildren.get(i).depth();
			 if(max < a)max = a;
		 }
		 for(int i=0; i<rchildren.size(); i++){
			 int a = rchildren.get(i).depth();
			 if(max < a)max = a;
		 }
		 return max+1;
	 }
	 
	 
	 /**
	  * Prints the label, then the left children on one line and the right children on the next,
	  * each child's own text nested recursively.
	  */
	 public String toString(){
		  String out = "";
		  out += label.toString()+"\n";
		  for(int i=0; i<lchildren.size(); i++){
			 	 out += lchildren.get(i).toString()+" ";
		  }
		  out += "\n";
		  
		  for(int i=0; i<rchildren.size(); i++){
			 	 out += rchildren.get(i).toString()+" ";
		  }
		  out += "\n";
		  return out;
	}
	 
	 /**
	  * Hash and equality depend only on the label, so trees with equal labels but different
	  * children are equal.
	  */
	 @Override
	 public int hashCode(){
	  return label.hashCode();
	 }
	 
			
		@Override
	    public boolean equals(Object obj) {
		    if (this == obj)
		      return true;
		    if (obj == null)
		      return false;
		    if (getClass() != obj.getClass())
		      return false;
		    if (!(obj instanceof DependencyTree))
			      return false;
		    @SuppressWarnings("unchecked")
			DependencyTree<T> other = (DependencyTree<T>) obj;
		    if (!label.equals(other.label))
		      return false;
		    return true;
	    }
		
		
		/**
		 * Orders by label hash; different labels with the same hash compare as 0.
		 */
		@Override
		public int compareTo(DependencyTree<T> o) {
			if(hashCode() < o.hashCode())return -1;
			else if(hashCode() > o.hashCode())return 1;
			else return 0;
		}

		
    /**
     * isReverse true gives pre-order (node, left subtrees, right subtrees); false gives
     * post-order, with the node last.
     */
    public List<DependencyTree<T>> toSequence(boolean isReverse){
	  	List<DependencyTree<T>> sequence = new ArrayList<DependencyTree<T>>();
	  	if(isReverse)sequence.add(this);
	  	for(int i=0; i<lchildren.size(); i++){
	  		DependencyTree<T> lc = lchildren.get(i);
	  		sequence.addAll(lc.toSequence(isReverse));
	  	}
	  	for(int i=0; i<rchildren.size(); i++){
	  		DependencyTree<T> rc = rchildren.get(i);
		  	sequence.addAll(rc.toSequence(isReverse));
	  	}
	  	if(!isReverse)sequence.add(this);
	  	return sequence;
    }
	
	/**
	 * Starts at index -1, so every word whose head is -1 becomes a right child of ROOT, since each
	 * index is greater than -1.
	 */
	public static DependencyTree<depNode> depBuilder(DependencyStructure depTree){
		return depBuilder(-1, depTree);
	}
	
	public static DependencyTree<depNode> depBuilder(int id, DependencyStructure depTree){
	  	depNode curNode;
	  	if(id == -1){
	  		curNode = new depNode(-1, "ROOT", "ROOT", -2);
	  	}else{
	  		curNode = new depNode(id, depTree.words[id], depTree.tags[id], depTree.heads[id]);
	  	}
	  	List<Integer> lcID = new ArrayList<Integer>();
	  	List<Integer> rcID = new ArrayList<Integer>();
	  	// Scans all words for dependents of id, so building takes quadratic time. The heads must
	  	// form a tree under -1 or the recursion does not end. Dependents before id go left and
	  	// those after go right.
	  	for(int i=0; i<depTree.length; i++){
	  		if(depTree.heads[i] == id){
	  			if(i<id)lcID.add(i);
	  			if(i>id)rcID.add(i);
	  		}
	  	}
	  	List<DependencyTree<depNode>> lc = new ArrayList<DependencyTree<depNode>>();
	  	// Left dependents are collected in sentence order and added backwards, so lchildren runs
	  	// from the word nearest the head outward, matching rchildren's nearest-first order.
	  	for(int i=lcID.size()-1; i>=0; i--){
	  		lc.add(depBuilder(lcID.get(i), depTree));
	  	}
	  	
	  	List<DependencyTree<depNode>> rc = new ArrayList<DependencyTree<depNode>>();
	  	for(int i=0; i<rcID.size(); i++){
	  		rc.add(depBuilder(rcID.get(i), depTree));
	  	}
	  	
	  	return new DependencyTree<depNode>(curNode, lc, rc);
	}
	
	/**
	 * Every node gets the same stateNum.
	 */
	public static DependencyTree<complexNode> change2ComplexDepTree(DependencyTree<depNode> depTree, int stateNum){
		complexNode curNode = new complexNode(depTree.getLabel(), stateNum);
		
		List<DependencyTree<complexNode>> lc = new ArrayList<DependencyTree<complexNode>>();
		for(DependencyTree<depNode> l : depTree.lchildren)lc.add(change2ComplexDepTree(l, stateNum));
		
		List<DependencyTree<complexNode>> rc = new ArrayList<DependencyTree<complexNode>>();
		for(DependencyTree<depNode> r : depTree.rchildren)rc.add(change2ComplexDepTree(r, stateNum));
				
		// A node with no dependents gets one left child holding a "leaf" sentinel with index -2,
		// so in the result only sentinels are childless.
		if(lc.size()+rc.size()==0){
			complexNode finalNode = new complexNode(new depNode(-2, "leaf", "leaf", -2), stateNum);
			lc.add(new DependencyTree<complexNode>(finalNode, new ArrayList<DependencyTree<complexNode>>(0), 
					new ArrayList<DependencyTree<complexNode>>(0)));
		}
		
		return new DependencyTree<complexNode>(curNode, lc, rc);
	}
	
	
	/**
	 * Labels each node with its word. Left children are walked backwards to undo depBuilder's
	 * nearest-first order, so the children come out in sentence order, and the head word appears
	 * only as the parent label.
	 */
	public static Tree<String> change2Tree(DependencyTree<depNode> depTree){
		Tree<String> curNode = new Tree<String>(depTree.label.getWord());
		List<Tree<String>> children = new ArrayList<Tree<String>>();
		
		for(int i=depTree.lchildren.size()-1; i>=0; i--){
			children.add(change2Tree(depTree.lchildren.get(i)));
		}
		for(int i=0; i<depTree.rchildren.size(); i++){
			children.add(change2Tree(depTree.rchildren.get(i)));
		}
		curNode.setChildren(children);
		return curNode;
	}
	
	
	/**
	 * Converts a Chinese bracketed tree with head rules, builds the tree with depBuilder and
	 * prints its pre-order labels. It then prints the complexNode version, built with stateNum 4,
	 * in post-order.
	 */
	public static void main1(String[] args) throws IOException {
		String headrulepath = "F:/my-own-document/ACL2011/Chinese/treebank/chn_headrules";
		String line = "( (NP (NP (NN 和平) (PU 、) (NN 发展) (PU 、) (NN 合作))"+
		" (PU ──) (NP (NP (ADJP (JJ 新)) (NP (NN 时期))) (DNP (NP (NP (NR 中国)) (NP (NN 外交)))"+
				 " (DEG 的)) (NP (NN 旗帜)))) )";
		Tree<String> tree = TreeReader.parseTreeLine(line);
		Phrase2Dependency transformer = new Phrase2Dependency(headrulepath);
		DependencyStructure dep = transformer.change2dependency(tree);
		DependencyTree<depNode> depTree = DependencyTree.depBuilder(-1, dep);
		List<DependencyTree<depNode>> depTrees = depTree.toSequence(true);
		for(int i=0; i<depTrees.size(); i++)System.out.print(depTrees.get(i).getLabel().toString()+" " );
		System.out.println();
		
		DependencyTree<complexNode> comDepTree = DependencyTree.change2ComplexDepTree(depTree, 4);
		
		List<DependencyTree<complexNode>> comdepTrees = comDepTree.toSequence(false);
		for(int i=0; i<comdepTrees.size(); i++)System.out.print(comdepTrees.get(i).getLabel().toString()+" " );
		System.out.println("DONE!");
	}
	
}
