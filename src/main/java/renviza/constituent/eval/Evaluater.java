/*
 * Scores predicted constituency trees against gold trees by bracket matching. Each Tree<String> is
 * copied into a Tree<spanNode>; terminals get spans [i, i+1), and each internal node gets the
 * start of its first child and the end of its last child. Phrase nodes are gathered into sets and
 * matched by spanNode equality, preterminals are compared by position, and the counts go into a
 * Measure that evaluateStringTrees sums over a corpus. evaluateWithEvalb instead runs an external
 * evalb executable and reads the F value from its summary block, and main fills the three option
 * fields from the command line.
 */
package renviza.constituent.eval;

import org.kohsuke.args4j.CmdLineException;
import org.kohsuke.args4j.CmdLineParser;
import org.kohsuke.args4j.Option;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import renviza.constituent.Tree;
import renviza.constituent.TreeReader;

public class Evaluater {
	
	public static Measure evaluate(String autoTrees, String goldTrees) throws IOException
	{
		// Both files are loaded whole, and trees are paired by their index in the two lists.
		List<Tree<String>> parses = TreeReader.loadSingleFile(autoTrees);
		List<Tree<String>> golds = TreeReader.loadSingleFile(goldTrees);
		return evaluateStringTrees(parses, golds);
	}
	
	public static Measure evaluateStringTrees(List<Tree<String>> parses, List<Tree<String>> goldTrees)
	{
		Measure result = new Measure();
		// The loop runs over the parse count, so goldTrees must hold at least as many trees as
		// parses.
		int size = parses.size();
		for (int i=0; i<size; i++)
		{
			result.add(evaluateStringTree(parses.get(i), goldTrees.get(i)));
		}
		return result;
	}

	/** 评价两颗字符表示的结点  */
	public static Measure evaluateSingleTree(String autoTreeLine, String goldTreeLine)
	{
		Tree<String> autoTree = TreeReader.parseTreeLine(autoTreeLine);
		Tree<String> goldTree = TreeReader.parseTreeLine(goldTreeLine);
		
		return evaluateStringTree(autoTree, goldTree);
	}

	/** 评价两颗字符表示的结点  */
	public static Measure evaluateStringTree(Tree<String> parse, Tree<String> goldTree)
	{
		Tree<spanNode> spanParse = getSpanTree(parse);
		Tree<spanNode> spanGold = getSpanTree(goldTree);
		
		return evaluate(spanParse, spanGold);
	}
	
	/** 输入两颗句法树结点，返回水平评价  */
	public static Measure evaluate(Tree<spanNode> parse, Tree<spanNode> goldTree)
	{
		Measure result = new Measure();
		int correct = 0;
		// Scoring starts at child 0 of each tree, so the top wrapper node and its span are not
		// counted.
		Set<spanNode> goldNodes = getAllPhraseNodes(goldTree.getChildren().get(0));
		Set<spanNode> parseNodes = getAllPhraseNodes(parse.getChildren().get(0));
		//parse方不含非终结节点
		if (parseNodes==null)
		{
			//goldNodes有结点，而parseNodes为null
			if (goldNodes!=null)
				result.setNum(0, goldNodes.size(), 0, 0, 0);
			
			if (goldNodes==null)
				result.setNum(0, 0, 0, 0, 0);
			
			return result;
		}
		if (goldNodes==null)
			goldNodes = new HashSet<spanNode>();

		//计算正确的结点数目
		for (spanNode node: parseNodes)
			if (goldNodes.contains(node))
				++correct;
		
		int correctPOSs = 0;
		List<spanNode> POSs = parse.getPreTerminalYield();
		List<spanNode> goldPOSs = goldTree.getPreTerminalYield();
		
		// Tags are compared position by position over the gold length, so the parse must have at
		// least as many preterminals as the gold tree.
		for (int i=0; i<goldPOSs.size();i++)
			if (goldPOSs.get(i).equals(POSs.get(i)))
				correctPOSs++;

		
		// For example, 3 gold phrases, 4 parsed phrases and 2 shared gives setNum(2, 3, 4, ...)
		// and an F of 4/7.
		result.setNum(correct, goldNodes.size(), parseNodes.size(), correctPOSs, goldPOSs.size());
		return result;
	}

	/** 返回所给树的所有非终结节点（不含词性节点）  */
	public static Set<spanNode> getAllPhraseNodes(Tree<spanNode> tree)
	{
		// Leaves and preterminals return null instead of an empty set, and callers must check for
		// this.
		if (tree.isLeaf())
			return null;
		
		if (tree.isPreTerminal())
			return null;
		
		Set<spanNode> phraseNodes = new HashSet<spanNode>();
		List<Tree<spanNode>> children = tree.getChildren();
		for (Tree<spanNode> child : children)
		{
			Set<spanNode> Nodes = getAllPhraseNodes(child);
			if (Nodes!=null)
				phraseNodes.addAll(Nodes);
		}
		
		// Each node is added after its children, so the set holds this node and every phrase node
		// below it, but no tag nodes.
		phraseNodes.add(tree.getLabel());
		return phraseNodes;
	}

	/** 返回所给树的所有非终结节点，包括词性节点  */
	public static Set<spanNode> getAllPhraseNodesWithPOS(Tree<spanNode> tree)
	{
		// Unlike getAllPhraseNodes, only leaves are excluded here, so preterminal tag nodes are
		// included.
		if (tree.isLeaf())
			return null;
		
		Set<spanNode> phraseNodes = new HashSet<spanNode>();
		List<Tree<spanNode>> children = tree.getChildren();
		for (Tree<spanNode> child : children)
		{
			Set<spanNode> Nodes = getAllPhraseNodesWithPOS(child);
			if (Nodes!=null)
				phraseNodes.addAll(Nodes);
		}
		
		phraseNodes.add(tree.getLabel());
		return phraseNodes;
	}

	/** 将 一颗Tree<String> 转成 一颗 Tree<span>  */
	public static Tree<spanNode> getSpanTree(Tree<String> tree)
	{
		Tree<spanNode> spanTree = buildEvalTree(tree);
		
		//对单词初始化span值
		List<Tree<spanNode>> words = spanTree.getTerminals();
		// Words are numbered from 0 in yield order; for "a b c", b gets [1,2), and a parent of b
		// and c later gets [1,3).
		for  (int i=0; i<words.size(); i++)
		{
			Tree<spanNode> word = words.get(i);
			// Leaf spans must be set before annotateSpans, which reads them as its base case.
			word.getLabel().setSpan(i, i+1);
		}
		
		annotateSpans(spanTree);
		return spanTree;
	}

	/** 把Tree<String>变成Tree<spanNode>  */
	private static Tree<spanNode> buildEvalTree(Tree<String> tree)
	{
		spanNode node = new spanNode(tree.getLabel());
		//若为叶子结点
		if (tree.isLeaf()) 
			return new Tree<spanNode>(node);
		
		List<Tree<spanNode>> children = new ArrayList<Tree<spanNode>>();
		for (Tree<String> child : tree.getChildren())
			children.add(buildEvalTree(child));

		return new Tree<spanNode>(node, children);
	}

	/** 对每个内部结点进行设置连续的起始位置  */
	private static void annotateSpans(Tree<spanNode> tree)
	{
		//返回终结节点
		if (tree.isLeaf())
			return;
		
		List<Tree<spanNode>> children = tree.getChildren();
		//若没有对子节点标注，则递归标注span
		if (!isAnnotated(children))
		{
			for (Tree<spanNode> child : children)
				annotateSpans(child);
		}
		
		//输入的tree 根据 children 关系对内部节点进行词跨度的标注
		int start = children.get(0).getLabel().start;
		int end = children.get(children.size()-1).getLabel().end;
		tree.getLabel().setSpan(start, end);
		return;
	}
	
	/** 判断树中的节点是否已经有了起始位置属性  */
	private static boolean isAnnotated(Tree<spanNode> tree)
	{
		// A start or end of -1 is treated as unset.
		if (tree.getLabel().start!=-1 && tree.getLabel().end!=-1)
			return true;
		else 
			return false;
	}
	
	/** 多叉树的重载  */
	private static boolean isAnnotated(List<Tree<spanNode>> trees)
	{
		// The children are joined with AND, so one unannotated child makes the result false, and
		// an empty list gives true.
		boolean flag = true;
		for (Tree<spanNode> tree : trees )
			flag &= isAnnotated(tree);
		
		return flag;
	}

	/** 将 一颗Tree<spanNode> 转成 一颗 Tree<String>  */
	public static Tree<String> change2StringTree(Tree<spanNode> tree)
	{
		// Every label, including leaves, becomes spanNode.toString(), so the result holds whatever
		// that method prints, not the original strings.
		String label = tree.getLabel().toString();
		
		if (tree.isLeaf())
			return new Tree<String>(label);
			
		List<Tree<String>> children = new ArrayList<Tree<String>>();
		for (Tree<spanNode> child : tree.getChildren())
			children.add(change2StringTree(child));

		return new Tree<String>(label, children);
	}
	
	/** 利用evalb的工具来评价，返回F值  */
	public static double evaluateWithEvalb(String evalbPath, String goldPath, String predPath)
	{
		if (!evalbPath.endsWith("/"))
			evalbPath = evalbPath+"/";
		
		double FScore = 0;
		// Both the program and its COLLINS.prm parameter file are taken from evalbPath, which has
		// just been given a trailing '/'.
		String cmd = String.format("%sevalb -p %sCOLLINS.prm %s %s", evalbPath, evalbPath, goldPath, predPath);
		
		Runtime run = Runtime.getRuntime();
        try
        {
        	Process p  = run.exec(cmd);
			BufferedInputStream in = new BufferedInputStream(p.getInputStream());
			BufferedReader inFile = new BufferedReader(new InputStreamReader(in));
			String line = "";
			String outLine="";
			while ( (line = inFile.readLine()) != null)
			{
				// Lines before the "=== Summary ===" header are skipped. If the header never
				// appears, outLine stays empty and FScore stays 0.
				if (!line.startsWith("=== Summary ==="))
					continue;
				
				/** 3 - 11,  R=47.01 P=52.96 F=49.82 POS=89.36 */
				double R = 0;
				double P = 0;
				double F = 0;
				double POS = 0;
				//MatchingBracket
				line = inFile.readLine();
				//testMatchingBracket
				line = inFile.readLine();
				//gold Bracket
				line = inFile.readLine();
				//crossing
				line = inFile.readLine();
				//number of sentence
				line = inFile.readLine();
				//doesn't
				line = inFile.readLine();
				//R=47.01
				line = inFile.readLine();
				//intR
				R = Double.valueOf(line.substring(line.indexOf("=")+1));
				
				//P=52.96
				line = inFile.readLine();
				//intP
				P = Double.valueOf(line.substring(line.indexOf("=")+1));
				
				//F=49.82
				line = inFile.readLine();
				//intF
				F = Double.valueOf(line.substring(line.indexOf("=")+1));
				
				//complete match
				line = inFile.readLine();
				//averageLength
				line = inFile.readLine();
				//result
				line = inFile.readLine();
				//POSAcc
				line = inFile.readLine();
				//POSACC
				line = inFile.readLine();
				
				POS = Double.valueOf(line.substring(line.indexOf("=")+1));
				outLine = String.format("P\tR\tF\tPOS\n"
										+ "%.2f\t%.2f\t%.2f\t%.2f"
										, P, R, F, POS);
				FScore = F;
				break;
			}
			
			System.out.println("Parsing Result:\n"+outLine);

			// The output is read fully before waitFor, and a nonzero exit only prints a message;
			// the parsed F is still returned.
			if (p.waitFor()!= 0)
			{
				if (p.exitValue() == 1)
                   System.err.println("Command Failt!!");
			}
			inFile.close();
			in.close();
			return FScore;
        }
        catch (Exception e){
        	// Any failure, including a parse error on a summary line, is printed and leaves the F
        	// value at 0, or at whatever was set before the failure.
        	e.printStackTrace();
        }
		return FScore;
	}
	
	/**
	 * args4j fills the three public fields from -evalb, -gold and -pred, and any option not given
	 * stays null.
	 */
	@Option(name="-evalb")
	public String evalbPath = null;	

	@Option(name="-gold")
	public String goldPath = null;	
	
	@Option(name="-pred")
	public String predPath = null;	
	
	/** args： -evalb [evalb路径] -gold [gold文件] -pred [预测文件]  */
	public static void main(String[] args)
	{
		//系统参数 传入
		Evaluater options = new Evaluater();
		CmdLineParser cmdParser = new CmdLineParser(options);
		
		try
		{
			// Bad arguments print the usage text and end the program with status -1 before evalb
			// is run.
			cmdParser.parseArgument(args);
		}
		catch(CmdLineException e)
		{
			//参数输入错误时，在这里终止程序
			System.out.println("---------------Evalb Toolkit---------------");
	        System.out.println("Usages:");
	        cmdParser.printUsage(System.out);
	        System.out.println("----------------------------------------------------------------------");
	        e.printStackTrace();
	        System.exit(-1);
		}
		
		double F = evaluateWithEvalb(options.evalbPath, options.goldPath, options.predPath);
		System.out.println(F);
		System.out.println("DONE!");
	}
}
