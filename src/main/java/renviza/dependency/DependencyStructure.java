/*
 * Holds one sentence's dependency parse as parallel arrays of words, POS tags and head indexes.
 * heads[i] is the 0-based position of word i's head, and -1 marks a root word. The arrays can be
 * filled in three ways: from tab-separated "word tag head" triples, from a line of plain
 * whitespace-separated triples, or by reading heads off a head-annotated constituent tree. The
 * string forms, equality and hashing all go through toString, and the path methods walk the heads
 * array upward.
 */
package renviza.dependency;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import renviza.constituent.Tree;
import renviza.constituent.TreeReader;
import renviza.dataprocess.PennAndIBMFromatChange;
import renviza.headrule.HeadNode;

public class DependencyStructure implements Serializable,Comparable<DependencyStructure>{
	private static final long serialVersionUID = 1L;
	
	/**
	 * Number of words; each array below has this length, and the no-argument constructor leaves it
	 * at 0.
	 */
	public int length;
	public String[] words;
	public String[] tags;
	public int[] heads;
	
	public DependencyStructure(){
		words = new String[0];
		tags = new String[0];
		heads = new int[0];
	}
	
	/**
	 * Each tab-separated term needs at least three whitespace-separated fields, the third an
	 * integer. A leading tab would give an empty first term, so callers trim before passing the
	 * line in.
	 */
	public DependencyStructure(String inline){ //in the form of "\t word pos head \t word pos head \n";
		String []terms = inline.split("\t");
		length = terms.length;
		words = new String[length];
		tags = new String[length];
		heads = new int[length];
		
		for(int i=0; i<length; i++){
			String []term = terms[i].split("\\s+");
			words[i] = term[0];
			tags[i] = term[1];
			heads[i] = Integer.valueOf(term[2]);
		}
	}
	
	/**
	 * Turns a flat line of triples such as "The DT 1 dog NN -1" into "The DT 1\tdog NN -1" and
	 * parses that. Lines starting with "<", empty lines and lines whose token count is not a
	 * multiple of three give null.
	 */
	public static DependencyStructure buildDependencyStructureWithIBMInputFormat(String line){
		if(line.startsWith("<") || line.isEmpty())return null;
		String[] terms = line.split("\\s+");
		if(terms.length%3 != 0){
			return null;
		}else{
			String outLine = "";
			for(int i=0; i<terms.length; i+=3){
				outLine += "\t" + terms[i] + " " + terms[i+1] + " " + terms[i+2];
			}
			// trim drops the tab placed before the first triple.
			return new DependencyStructure(outLine.trim());
		}
	}
	
	public DependencyStructure(Tree<HeadNode> tree){
		build(tree);
	}
	
	public int getLength(){
		return length;
	}
	
	public String getWord(int i){
		return words[i];
	}
	
	public String getPOS(int i){
		return tags[i];
	}
	
	public int getHead(int i){
		return heads[i];
	}
	
	/**
	 * Words come from the terminals and tags from the pre-terminals at the same position, so both
	 * lists must line up one-to-one. Each node's head is used as a word index into them.
	 */
	public void build(Tree<HeadNode> tree){
		List<Tree<HeadNode>> terminals = tree.getTerminals();
		List<Tree<HeadNode>> preTerminals = tree.getPreTerminals();
		length = terminals.size();
		words = new String[length];
		tags = new String[length];
		heads = new int[length];
		for(int i=0; i<length; i++){
			words[i] = terminals.get(i).getLabel().getLabel(); //Check here, cannot distinguish two words with the same word;
			tags[i] = preTerminals.get(i).getLabel().getLabel();
			heads[i] = -1; //default;
		}
		heads[tree.getLabel().getHead()] = -1;
		fill(tree);
	}
	
	/**
	 * In each phrase, a child whose head word differs from the phrase's head word is a dependent,
	 * so that word's head becomes the phrase's head. The child sharing the head passes it upward,
	 * which leaves the sentence head at -1. Example: an NP over "the dog" headed by 1 sets
	 * heads[0]=1.
	 */
	private void fill(Tree<HeadNode> tree){
		if(tree.isLeaf() || tree.isPreTerminal())return;
		for(Tree<HeadNode> child : tree.getChildren()){
			if(child.getLabel().getHead() != tree.getLabel().getHead()){
				heads[child.getLabel().getHead()] = tree.getLabel().getHead();
			}
			fill(child);
		}
	}
	
	public String toString1(){
		String result = "";
		for(int i=0; i<length; i++){
			result += i + "\t" + words[i] + "\t" + tags[i] + "\t" + heads[i] + "\n";
		}
		return result;
	}
	
	/**
	 * Same layout the String constructor reads, so for words without whitespace new
	 * DependencyStructure(s.toString()) rebuilds an equal structure.
	 */
	public String toString(){
		  StringBuffer sb = new StringBuffer();
		  for (int i = 0; i < length; i++) {
		    sb.append(words[i] + " " + tags[i] + " " + heads[i] + "\t");
		  }
		  return sb.toString().trim();
	}
	
	/**
	 * Space-separated triples, the layout buildDependencyStructureWithIBMInputFormat accepts.
	 */
	public String toIBMString(){
		  StringBuffer sb = new StringBuffer();
		  for (int i = 0; i < length; i++) {
		    sb.append(words[i] + " " + tags[i] + " " + heads[i] + " ");
		  }
		  return sb.toString().trim();
	}
	
	
    @Override
    public boolean equals(Object o) {
     if (this == o) {
       return true;
     }

     if (!(o instanceof DependencyStructure)) {
       return false;
     }

     DependencyStructure other = (DependencyStructure) o;
     // Two structures are equal when all words, tags and heads match in order.
     return toString().equals(other.toString());
    }
    
    @Override
    public int hashCode(){
    	return toString().hashCode();
    }
    
    /**
     * Orders by the hash of the string form; structures with matching hashes compare as 0.
     */
    @Override
	public int compareTo(DependencyStructure o) {
		if(hashCode() > o.hashCode()) return 1;
		else if(hashCode() < o.hashCode())return -1;
		else return 0;
	}
    
    /**
     * Follows heads from id until it reaches -1, so the list starts at id and ends at a root word.
     * With heads {1,-1,1}, id 2 gives [2,1]. The heads must contain no cycle or the loop does not
     * end.
     */
    public List<Integer> getPathToRoot(int id){
    	List<Integer> positions = new ArrayList<Integer>();
    	int curID = id;
    	int curHead;
    	while(curID != -1){
    		curHead = heads[curID];
    		positions.add(curID);
    		curID  = curHead;
    	}
    	return positions;
    }
    
    /**
     * Returns the words strictly between start and end on the tree path through their lowest
     * common head. With heads {1,-1,1}, start 0 and end 2 give paths [0,1] and [2,1], which meet
     * at 1; the full path is [0,1,2] and the result is [words[1]]. When start equals end the
     * result is empty.
     */
    public List<String> getPathBetween(int start, int end){
    	List<Integer> path1 = getPathToRoot(start);
    	List<Integer> path2 = getPathToRoot(end);
    	int commonNode = -1;
    	// The first node on start's path that also lies on end's path is the lowest common head.
    	for(Integer node : path1){
    		if(path2.contains(node)){
    			commonNode = node;
    			break;
    		}
    	}
    	
    	List<Integer> resultPath = new ArrayList<Integer>();	
    	List<Integer> path1_to_common = new ArrayList<Integer>();
    	for(int i=0; i<path1.size(); i++){
    		int node = path1.get(i);
    		if(node == commonNode)break;
    		path1_to_common.add(node);
    	}
    	
    	List<Integer> path2_to_common = new ArrayList<Integer>();
    	for(int i=0; i<path2.size(); i++){
    		int node = path2.get(i);
    		if(node == commonNode)break;
    		path2_to_common.add(node);
    	}
    	
    	resultPath.addAll(path1_to_common);
    	if(commonNode != -1)resultPath.add(commonNode);
    	// end's segment is reversed so the combined path runs from start to end.
    	Collections.reverse(path2_to_common);
    	resultPath.addAll(path2_to_common);
    	
    	List<String> pathWords = new ArrayList<String>();
    	// Index 0 is start and the last index is end, so both are skipped.
    	for(int i=1; i<resultPath.size()-1; i++){
    		int node = resultPath.get(i);
    		pathWords.add(words[node]);
    	}
		return pathWords;
    }
    
  /**
   * Runs the whole pipeline: converts a bracketed tree string to Penn format, parses it, and turns
   * it into a dependency structure using head rules from a file. It then prints the structure and
   * the words between positions 1 and 8.
   */
  public static void main(String[] args) throws Exception {
	  String treeString = "[S [NP Which_WDT NFL_NNP team_NN NP] [VP represented_VBD [NP [NP the_DT AFC_NNP NP] [PP-LOC at_IN [NP Super_NNP Bowl_NNP 50_CD NP] PP-LOC] NP] VP] ?_. S]";
	  treeString = PennAndIBMFromatChange.change2PennFormat(treeString);
	  Tree<String> tree = TreeReader.parseTreeLine(treeString);
	  String headrulepath = "/u/exampleuser/Downloads/headrules.txt";
      Phrase2Dependency transformer = new Phrase2Dependency(headrulepath);
      DependencyStructure depTree = transformer.change2dependency(tree);
      System.out.println(depTree);
      System.out.println(depTree.getPathBetween(1, 8));
	  System.out.println("DONE!");
  }
  
}
