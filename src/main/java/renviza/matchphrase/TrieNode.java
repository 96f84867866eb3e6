/*
 * A node of a prefix tree over integer word ids: the ids on the path from the root spell an
 * n-gram. A node flagged isLeaf ends a stored n-gram and holds counts of the bracketed subtree
 * strings seen for it. isLeaf does not mean the node has no children. addChild builds paths,
 * addSubtree and setSubtrees record counts, and the recursive methods visit every node below the
 * one they are called on. outputPhrase, getPath, order and hashCode climb parent links until they
 * reach a node whose name is -1. The root must therefore be created with -1, and no word may use
 * that id.
 */
package renviza.matchphrase;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import renviza.datastructure.Indexer2;

public class TrieNode implements Serializable{
	private static final long serialVersionUID = 1L;

	Integer name;
    boolean isLeaf = false;
    /**
     * Maps a subtree string to how often it was seen for this node's n-gram. The field is null
     * until it is first set or added to.
     */
    Map<String, Integer> subtrees;

    TrieNode parent;
    /**
     * Maps a child's id to its position in children, so lookup needs no scan. addChild fills both
     * together, which keeps them in step.
     */
    Map<Integer, Integer> name2index;
    List<TrieNode> children;
    
    public TrieNode(int name){
        this.name = name;
    }

    /**
     * Returns -1 both when the node has no children yet and when no child carries this id.
     */
    private Integer indexOfChild(Integer name){
        if(children == null) return -1;

        if(name2index.containsKey(name))
            return name2index.get(name);
        return -1;
    }
    
    private void addChild(TrieNode node){
    	if (name2index==null) {
			name2index = new HashMap<Integer, Integer>();
		}
        if(children==null){
            children = new ArrayList<TrieNode>();
        }
        name2index.put(node.name, children.size());
        children.add(node);
    }
    
    /**
     * need not to check whether already exist.
     */
    public TrieNode addChild(Integer name){
        TrieNode child = null;
        Integer index = indexOfChild(name);
        if(index == -1){
            child = new TrieNode(name);
            child.parent = this;
            addChild(child);
        }else{
            child = children.get(index);
        }
        return child;
    }
    
    /**
     * Unlike addChild, this never creates a node and returns null when the id is absent.
     */
    public TrieNode getChild(Integer name){
    	TrieNode child = null;
    	Integer index = indexOfChild(name);
    	if(index != -1){
    		child = children.get(index);
    	}
    	return child;
    }
    
    /**
     * Keeps the given map itself, not a copy, and marks the node as the end of an n-gram.
     */
    public void setSubtrees(Map<String, Integer> subtrees){
    	this.subtrees = subtrees;
    	isLeaf = true;
    }
    
    /**
     * Adds c to the stored count, starting from 0. For example, adding ("x",2) and then ("x",3)
     * gives 5. The TreeMap keeps subtree strings in sorted order for every later loop over them.
     */
    public void addSubtree(String subtree, int c){
    	if(subtrees == null){
    		subtrees = new TreeMap<String, Integer>();
    	}
    	isLeaf = true;
    	
    	int count = 0;
    	if(subtrees.containsKey(subtree)){
    		count = subtrees.get(subtree);
    	}
    	subtrees.put(subtree, count + c);
    }
    
    /**
     * Replaces all counts with one entry. The isLeaf flag is left as it is.
     */
    public void resetSubtree(String subtree, int c){
    	if(subtrees == null){
    		subtrees = new TreeMap<String, Integer>();
    	}
    	subtrees.clear();
    	subtrees.put(subtree, c);
    }
    
    /**
     * At every n-gram end below this node, keeps only the highest-count subtree. Starting from
     * MIN_VALUE ensures an entry is picked even when counts are zero or negative. With the strict
     * comparison over a sorted map, ties go to the smallest string. For example, {"(NP a b)":2,
     * "(VP a b)":4} becomes {"(VP a b)":4}.
     */
    public void pruneAllSubtree(){
    	if(isLeaf){
    		int bestCount = Integer.MIN_VALUE;
    		String bestSubtree = "";
    		for(String subtree : subtrees.keySet()){
    			int count = subtrees.get(subtree);
    			if(count > bestCount){
    				bestCount = count;
    				bestSubtree = subtree;
    			}
    		}
    		resetSubtree(bestSubtree, bestCount);
    	}
    		
    	if(children == null) return;    	
		for(TrieNode child : children){
			child.pruneAllSubtree();
		}
    }
    
    public boolean isLeaf(){
        return isLeaf;
    }

    public List<TrieNode> getChildren(){
        return children;
    }
    
    /**
     * Prepends each word while climbing, so the result reads from root to node and ends with a
     * space. For example, the node for "a b" gives "a b ".
     */
    public String outputPhrase(Indexer2<String> vocabulary){
    	String phrase = "";
    	TrieNode curNode = this;
    	while(curNode.name != -1){
    		phrase = vocabulary.getObject(curNode.name) + " " + phrase;
    		curNode = curNode.parent;
    	}
    	return phrase;
    }
    
    /**
     * Builds the same root-to-node listing as outputPhrase, but from raw ids, which lets equals
     * compare nodes without a vocabulary.
     */
    public String getPath(){
    	String phrase = "";
    	TrieNode curNode = this;
    	while(curNode.name != -1){
    		phrase = curNode.name + " " + phrase;
    		curNode = curNode.parent;
    	}
    	return phrase;
    }
    
    /**
     * Visits nodes in preorder, so a shorter n-gram is written before the longer n-grams that
     * extend it.
     */
    public void outputAll(BufferedWriter outFile, Indexer2<String> vocabulary) throws IOException{
    	if(isLeaf){
    		outFile.write(outputPhrase(vocabulary) + "\n");
    	}
    	
    	if(children == null) return;
    	
		for(TrieNode child : children){
			child.outputAll(outFile, vocabulary);
		}	
    }
    
    /**
     * The count of steps to the root, which is the number of words in this node's n-gram.
     */
    public int order(){
    	int o = 0;
    	TrieNode curNode = this;
    	while(curNode.name != -1){
    		++o;
    		curNode = curNode.parent;
    	}
    	return o;
    }
    
    /**
     * Counts the stored n-grams in this subtree, including this node if it ends one.
     */
    public int size(){
    	int s = 0;
    	if(isLeaf) ++s;
    	
    	if(children == null) return s;
    	
		for(TrieNode child : children){
			s += child.size();
		}
		
    	return s;
    }
    
    /**
     * Adds to a histogram of n-gram length to how many stored n-grams have that length. For
     * example, two bigrams and one trigram give {2:2, 3:1}.
     */
    public void sizeByNgram(Map<Integer, Integer> ngram_count_map){
    	if(isLeaf){
	    	int order = order();
	    	int count = 0;
	    	if(ngram_count_map.containsKey(order))
	    		count = ngram_count_map.get(order); 
	    	ngram_count_map.put(order, count + 1);
    	}
    	
    	if(children == null) return;
    	
		for(TrieNode child : children){
			child.sizeByNgram(ngram_count_map);
		}
    }
    
    /**
     * Puts this node's own counts map into the result, keyed by outputPhrase, so each key ends
     * with a space.
     */
    public void setNgramSubtreeCountMap(Map<String, Map<String, Integer>> ngram_subtree_count_map, 
    		Indexer2<String> vocabulary){
    	if(isLeaf){
    		String ngram = outputPhrase(vocabulary);
    		ngram_subtree_count_map.put(ngram, getSubtrees());
    	}
    	
    	if(children == null) return;
    	
		for(TrieNode child : children){
			child.setNgramSubtreeCountMap(ngram_subtree_count_map,vocabulary);
		}
    }
    
    public Map<String, Integer> getSubtrees(){
    	return subtrees;
    }
    
    @Override
    public boolean equals(Object o){
    	if(this == o) {
    		return true;
    	}
    	
    	if(o instanceof TrieNode){
    		TrieNode note = (TrieNode) o;
    		if(this.getPath().equals(note.getPath())){
    			return true;
    		}
    	}
    	
    	return false;
    }
    
    @Override
    public int hashCode(){
    	int hash = 0;
    	
    	TrieNode curNode = this;
    	while(curNode.name != -1){
    		hash += hash<<3+curNode.name;
    		curNode = curNode.parent;
    	}
    	
    	return hash;
    }
    
    /**
     * True only for an n-gram end with exactly one subtree string whose count is exactly 1. The
     * loop returns on that single key.
     */
    public boolean isSingleton(){
    	if (!isLeaf){
    		return false;
    	}else if(subtrees.keySet().size() != 1){
    		return false;
    	}else{
    		for(String subtree : subtrees.keySet()){
    			int count = subtrees.get(subtree);
    			if(count == 1){
    				return true;
    			}else{
    				return false;
    			}
    		}
    	}
    	
    	return true;
    }

    /**
     * Needs subtrees to be set; it reads the map without a null check.
     */
    public boolean hasOnlyOneSubtree(){
    	if( subtrees.keySet().size() == 1){
    		return true;
    	}else{
    		return false;
    	}
    }
    
    public boolean hasNonPhrase(){
    	if(subtrees.keySet().contains(PhraseMemory.dummyNode)){
    		return true;
    	}else{
    		return false;
    	}
    }
    
    /**
     * The order of checks matters. A singleton also has only one subtree, so it must be tested
     * first. A single subtree seen more than once is reported as oneSubtree even when that subtree
     * is the dummy node.
     */
    public String getType(){
    	if(isSingleton()) return "Singleton";
    	else if(hasOnlyOneSubtree()) return "oneSubtree";
    	else if(hasNonPhrase()) return "nonPhrase";
    	else return "multiPhrase";
    }
    
    /**
     * Unmarks n-gram ends whose counts include the dummy node but keeps the node, its children and
     * its counts. Longer n-grams beneath it stay reachable.
     */
    public void nonphrasePruning(){
    	if(isLeaf && hasNonPhrase()){
    		isLeaf = false;
    	}
    		
    	if(children == null) return;    	
		for(TrieNode child : children){
			child.nonphrasePruning();
		}
    }
}
