/*
 * Rewrites a file of bracketed parse trees so that each multiword span takes the bracketing most
 * often seen for its word string in that same file. replace first builds a table from word string
 * to tree with getHighestFrequencySubtree, then reads the file a second time, parsing each line,
 * rewriting the tree in place with repalceOnTree and writing it out. The table keys come from
 * UnconsistencyStatistic.collectAllFragments and the lookups from UnconsistencyStatistic.getNgram,
 * so both must produce the same string for the same words.
 */
package renviza.matchphrase;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import renviza.constituent.Tree;
import renviza.constituent.TreeReader;
import renviza.util.IOUtils;

public class SubtreeReplacement {


	public static void replace(
			String inpath, String outpath) throws IOException{

		// The table is built once from the whole input and is not changed while trees are
		// rewritten, so the rewriting of one line never affects another.
		Map<String, Tree<String>> ngram_highfrequency_subtree =
			getHighestFrequencySubtree(inpath);
		
		BufferedReader inFile = IOUtils.build_UTF8_InputStream(inpath);
		BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outpath);
		
		String line = "";
		while ((line = inFile.readLine()) != null){
			String treeString = line.trim();
			if(treeString == null || treeString.isEmpty()) continue;
			if(treeString == null || treeString.isEmpty()) continue;
			
			// Trees are parsed one line at a time, so each input line must hold exactly one
			// complete bracketed tree.
			Tree<String> tree = TreeReader.parseTreeLine(treeString);
			
			repalceOnTree(tree, ngram_highfrequency_subtree);
			
			// Wraps the tree below ROOT in an unlabeled outer bracket, giving lines like "( (S ...))".
			outFile.write("( " + tree.getChildren().get(0).toString() + ")\n");
		}
		
		inFile.close();
		outFile.close();
	}
	
	/**
	 * Walks the tree top-down and edits it in place. A unary non-preterminal node gets no lookup
	 * and passes straight to its only child. Leaves and preterminals stop the walk. Any other node
	 * whose word string is in the table and whose printed form differs from the table tree takes
	 * that tree's label and children. The walk then goes into the new children, so smaller spans
	 * inside a replaced span can be replaced again by their own most frequent bracketing.
	 */
	public static void repalceOnTree(Tree<String> tree,
			Map<String, Tree<String>> ngram_highfrequency_subtree){
		
		// unary nodes are passed through to their child
		if(!tree.isPreTerminal() && tree.getChildren().size() == 1){
			for(Tree<String> child : tree.getChildren()){
				repalceOnTree(child, ngram_highfrequency_subtree);
			}
			return;
		}
		if(tree.isLeaf() || tree.isPreTerminal()) return;
		
		String ngram = UnconsistencyStatistic.getNgram(tree);
		String subtreeString = tree.toString().trim();
		if(ngram_highfrequency_subtree.containsKey(ngram)){
			Tree<String> highTree = ngram_highfrequency_subtree.get(ngram);
			String highTreeString = highTree.toString().trim();
			if(!highTreeString.equals(subtreeString)){
				// Reparsing the table tree's string gives this node its own children. Later
				// in-place edits below therefore change a new tree rather than the table entry
				// that every match shares.
				Tree<String> highCopy = TreeReader.parseTreeLine(highTreeString);
				tree.setChildren(highCopy.getChildren());
				tree.setLabel(highCopy.getLabel());
			}
		}
		
		for(Tree<String> child : tree.getChildren()){
			repalceOnTree(child, ngram_highfrequency_subtree);
		}
		return;
	}
	
	/**
	 * For each word string of 2 to 5 words, keeps the subtree string with the highest count and
	 * parses it into a tree. Because the comparison is strict, ties go to whichever string the map
	 * yields first. For example, counts {A:3, B:5, C:5} give B or C depending on iteration order.
	 */
	public static Map<String, Tree<String>> getHighestFrequencySubtree(String inpath) throws IOException{
		
		Map<String, Map<String, Integer>> ngram_subtree_count = 
			UnconsistencyStatistic.collectAllFragments(inpath, "Penn");
		
		Map<String, Tree<String>> ngram_highfrequency_subtree = new HashMap<String, Tree<String>>();
		
		for(String ngram : ngram_subtree_count.keySet()){
			// Words are counted by splitting on single spaces. "the big dog" gives 3 and is kept;
			// a single word gives 1 and is skipped.
			int n = ngram.split(" ").length;
			if(n <= 1 || n > 5) continue;
			
			Map<String, Integer> subtree_count = ngram_subtree_count.get(ngram);
			int bestCount = 0;
			String bestSubtree = "";
			for(String subtree : subtree_count.keySet()){
				int count = subtree_count.get(subtree);
				if(count > bestCount){
					bestCount = count;
					bestSubtree = subtree;
				}
			}
			
			Tree<String> tree = TreeReader.parseTreeLine(bestSubtree);
			
			ngram_highfrequency_subtree.put(ngram, tree);
		}
		return ngram_highfrequency_subtree;
	}
	
	/**
	 * Runs the replacement on a fixed sample tree file and writes the rewritten trees next to it.
	 */
	public static void main(String[] args) throws IOException{
		String inpath = "C:/analyst/document/2014-05-28SystemOpen/model/sample/sample.my.tree";
		String outpath = "C:/analyst/document/2014-05-28SystemOpen/model/sample/sample.my.replace.tree";
		
		replace(inpath, outpath);

		System.out.println("DONE!");
	}
}
