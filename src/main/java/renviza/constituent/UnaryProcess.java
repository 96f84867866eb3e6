/*
 * Measures chains of single-child nodes in parse trees. treeOrder returns the longest chain in one
 * tree. UnaryOrderCollect tallies each chain's length in a map, then resumes below the chain's
 * bottom so no chain is counted twice. The path overload loads and normalizes a treebank and
 * prints the tallies.
 */
package renviza.constituent;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * stage 0: UnaryOrderCollect
 * 		Collect the number of unary productions in tree bank <unary_production_order, count> 
 */
public class UnaryProcess 
{
	/**
	 * get the order of tree.
	 * @param tree
	 * @return the highest unary chain order in the tree
	 */
	public static int treeOrder(Tree<String> tree)
	{
		int order = 0;
		if (tree.isLeaf() || tree.isPreTerminal())
			return 0;
		
		if (tree.getChildren().size() == 1)
		{
			Tree<String> curTree = tree;
			Tree<String> nextTree = curTree.getChildren().get(0);
			// A link counts only when it leads to a non-pre-terminal: for X -> Y -> Z -> P with P
			// pre-terminal, the links to Y and Z count and the link to P does not, giving 2.
			if (!nextTree.isPreTerminal())
				order++;
			while (nextTree.getChildren().size() == 1 && ! nextTree.isPreTerminal())
			{
				curTree = nextTree;
				nextTree = curTree.getChildren().get(0);
				if (!nextTree.isPreTerminal())
					order++;
			}
			
			// The chain's own length competes with the best chain below its bottom node, so the
			// result is a maximum, not a sum.
			for (Tree<String> child : nextTree.getChildren())
			{	
				int childOrder = treeOrder(child);
				if (childOrder > order)
					order = childOrder;
			}
		}
		else
		{
			for (Tree<String> child : tree.getChildren())
			{
				int childOrder = treeOrder(child);
				if (childOrder > order)
					order = childOrder;
			}
		}
		return order;
	}
	
	/**
	 * Work of stage 0: Collect the number of unary productions in tree bank <unary_production_order, count>.
	 * @param tree
	 * @param countMap
	 */
	public static void UnaryOrderCollect(Tree<String> tree, Map<Integer, Integer> countMap)
	{
		int order = 0;
		if (tree.isLeaf() || tree.isPreTerminal())
			return ;
		
		if (tree.getChildren().size() == 1)
		{
			Tree<String> curTree = tree;
			Tree<String> nextTree = curTree.getChildren().get(0);
			// Unlike treeOrder, every link counts here, even one into a pre-terminal, so X -> Y ->
			// P is tallied as 2 where treeOrder gives 1.
			order++;
			while (nextTree.getChildren().size() == 1 && ! nextTree.isPreTerminal())
			{
				curTree = nextTree;
				nextTree = curTree.getChildren().get(0);
				order++;
			}
			
			if (order > 0)
			{
				int count = 0;
				if (countMap.containsKey(order))
					count = countMap.get(order);
				countMap.put(order, count+1);
			}
			for (Tree<String> child : nextTree.getChildren())
				UnaryOrderCollect(child, countMap);
		}
		else
		{
			for (Tree<String> child : tree.getChildren())
				UnaryOrderCollect(child, countMap);
		}
	}
	
	/**
	 * Interface of stage 0.
	 * @param trainPath
	 * @throws IOException
	 */
	public static void UnaryOrderCollect(String trainPath) throws IOException
	{
		Map<Integer, Integer> countMap = new TreeMap<Integer, Integer>();
		System.out.println("Collecting ... ");
		List<Tree<String>> trees = TreeReader.loadSingleFile(trainPath);
		for (Tree<String> tree : trees)
		{
			// Starts from the root's first child, so the top node is not measured as a chain link.
			tree = tree.getChildren().get(0);
			UnaryOrderCollect(tree, countMap);
		}
		System.out.println("Output:");
		// TreeMap keys print in ascending chain length.
		for (Integer order : countMap.keySet())
		{
			int count = countMap.get(order);
			System.out.println(order + ": " + count);
		}
	}
	
	public static void main(String[] args) throws IOException
	{
		String inpath = "C:/someuser/document/2015-01-05NNParser/experiment/data/EnglishTrainSetWithAutoPOS/02-21.autoTree";
		UnaryOrderCollect(inpath);
	}
}
