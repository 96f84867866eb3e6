/*
 * Renders constituency trees into LaTeX tikz-qtree markup and writes that markup into .tex
 * documents. TreeCommondline turns a Tree<String> into qtree bracket notation, and Tree_Latex
 * wraps that in a centred tikzpicture followed by the sentence's words. The file-level methods
 * read one bracketed tree per line, append one rendered block per tree, and pass the text to
 * outputString or LatexWrapper. compareString builds Evaluater span trees for a gold and a
 * predicted tree, so that constituents missing from the other tree can be coloured for error
 * analysis.
 */
package renviza.constituent.drawer;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.util.List;
import java.util.Set;

import renviza.constituent.Tree;
import renviza.constituent.TreeReader;
import renviza.constituent.eval.Evaluater;
import renviza.constituent.eval.spanNode;
import renviza.util.StrUtils;

public class TreeLatexDrawer {

	/** 将一行见的树进行    将单个树 转成latex  */
	public static String Tree_Latex(String tree_String)
	{
		// The String overload only parses the bracketed line and hands the tree to the Tree_Latex
		// overload below.
		Tree<String> tree = TreeReader.parseTreeLine(tree_String);
		return Tree_Latex(tree);
	}

	/** 将一颗树转成latex字符串  */
	public static String Tree_Latex(Tree<String> tree)
	{	
		String result = "";
		// The bracket string is built unescaped by TreeCommondline and escaped here as a whole,
		// then inserted through %s, so it is not read as a format pattern.
		result = String.format(	"\\begin{center}\n" +
								"\\begin{tikzpicture}\n" +
									"\\tikzset{level distance=20pt}\n" + 
									"\\Tree %s\n" +
								"\\end{tikzpicture}\n" +
								"\\end{center}\n"
								,StrUtils.escapeLatex(TreeCommondline(tree)));
		
		//添加树的语句
		StringBuilder line = new StringBuilder();
		line.append("\\begin{center}\n");
		// The terminal yield is printed under the tree as the plain sentence, each word escaped
		// and preceded by one space.
		List<String> words = tree.getTerminalYield();
		for (String word : words)
			line.append(" ").append(StrUtils.escapeLatex(word));
		line.append("\n\\end{center}\n");
		
		result += line.toString()+"\n";
		return result;
	}
	
	public static String TreeCommondline(Tree<String> tree)
	{
		String result = "";
		// Only the first child of a ROOT node is kept, and the check applies once per call, at the
		// node being rendered.
		if (tree.getLabel().equals("ROOT"))
		{
			//跳过ROOT 节点
			tree = tree.getChildren().get(0);
		}
		// An internal node becomes "[.LABEL " + children + " ]", with child strings joined
		// directly; for (S (NP I) (VP ran)) this gives "[.S [.NP I ][.VP ran ] ]".
		if (!tree.isLeaf())
		{
			String label = tree.getLabel();
			//对'$'特殊字符进行处理
			if (label.endsWith("$"))
				label = label.substring(0, label.length()-1);
			// A trailing '$' was stripped just above, so a label "X$" is written as "X".
			result += "[."+label+" ";
			for (Tree<String> child : tree.getChildren())
				result += TreeCommondline(child);
			
			result += " ]";
			return result;
		}
		else
			//叶子结点直接输出词
			result = tree.getLabel();
		return result;
	}

	
	
	/** read a file and extract tree with trace  */
	public String extractFJs(String path, int n)  throws IOException
	{
		// This reader decodes the input as GBK, while the other readers in this file use UTF-8.
		InputStreamReader in = new InputStreamReader(new FileInputStream(path), Charset.forName("GBK"));
		BufferedReader inFile = new BufferedReader(in);

		//逐行换行
		StringBuilder content = new StringBuilder();
		String line = "";
		int i = 0;
		while ((line=inFile.readLine())!=null)
		{
			// Lines without an "fj" marker are skipped and do not count toward n, so n limits how
			// many matching trees are rendered, not how many lines are read.
			if (!hasFJ(line) )
				continue;
			
			// Reading stops at the first match after n. With n <= 0 the loop breaks on the first
			// match and an empty string is returned.
			if (++i<=n)
				content.append(Tree_Latex(line));
			else
				break;
		}
		inFile.close();
		
		return content.toString();
	}
	
	/** 判断是否含有 'fj'标记，用来表征空节点  */
	private boolean hasFJ(String line)
	{
		// This is a plain substring test, so "fj" anywhere in the line counts, whether in a label
		// or inside a word.
		int index = line.indexOf("fj");
		if (index==-1)
			return false;
		else 
			return true;
	}
	
	/**
	 * output latex file
	 **/
	public static void outputString(String content, String outpath) throws IOException
	{
		//强制加为tex文件
		if (!outpath.endsWith(".tex"))
			outpath += ".tex";
		
		// The output is always UTF-8, and any existing file at outpath is overwritten.
		OutputStreamWriter out =new OutputStreamWriter(new FileOutputStream(outpath), Charset.forName("utf-8"));
		BufferedWriter outfile = new BufferedWriter(out);
		
		// The preamble loads tikz and tikz-qtree for the \Tree blocks made by Tree_Latex, and the
		// caller's content goes between \begin{document} and \end{document}.
		String result = String.format(				"\\documentclass[5pt,a2paper,landscape]{cctart}\n" +
													"\\usepackage{tikz}\n" +
													"\\usepackage{tikz-qtree}\n" +
													"\\usepackage[top=1in, bottom=1in, left=1.25in, right=1.25in]{geometry}\n" +
													"\\begin{document}\n" +
													"%s\n" +
													"\\end{document}",
													content);
		
		outfile.write(result);
		
		outfile.close();
	}
	
	/**
	 * 画单颗树
	 * @param inTree  输入树的格式
	 * @param outPath 输出tex文件的路径
	 **/
	public static void drawOnTree(String inTree, String outPath) throws IOException
	{
		// Renders one bracketed tree line and writes it as a complete .tex document through
		// outputString.
		String treeout = Tree_Latex(inTree);
		outputString(treeout, outPath);
	}
	
	/** 将一个文件中的所有树都画出来，放在每页里面  */
	public void drawer4file(String inpath, String outfile, int num) throws IOException
	{
		BufferedReader inFile = new BufferedReader(new InputStreamReader(new FileInputStream(inpath), Charset.forName("utf-8")));
		StringBuilder content = new StringBuilder();
		String line = "";
		int i = 0;
		while ((line = inFile.readLine())!=null)
		{
			// The counter is raised before parsing, so lines that fail to parse still count toward
			// num; at most num lines are read.
			if (++i>num)
				break;
			
			// A null parse skips the line. Each parsed tree is rendered through LatexWrapper and
			// followed by \newpage, giving one tree per page.
			Tree<String> tree = TreeReader.parseTreeLine(line);
			if (tree==null)
				continue;
			
			String treeCommond = TreeCommondline(tree);
			content.append(LatexWrapper.Tree_Latex(treeCommond));
			content.append("\\newpage\n\n");
		}
		inFile.close();
		LatexWrapper.outputLatex(content.toString(), outfile);
	}
	
	/** 给出三个test文件，文件中的每一树对应
	 * @throws IOException */
	public static void drawing4ErrorAnalysis(String goldPath, String BerkeleyPath, String ShiftReducePath, String outfile, int num) throws IOException
	{
		// The three files are read in lockstep, so line i of each file must describe the same
		// sentence.
		BufferedReader goldFile = new BufferedReader(new InputStreamReader(new FileInputStream(goldPath), Charset.forName("utf-8")));
		BufferedReader berkeleyFile = new BufferedReader(new InputStreamReader(new FileInputStream(BerkeleyPath), Charset.forName("utf-8")));
		BufferedReader shiftReduceFile = new BufferedReader(new InputStreamReader(new FileInputStream(ShiftReducePath), Charset.forName("utf-8")));
		StringBuilder content = new StringBuilder();
		String line = "";
		int i = 0;
		try
		{
			while ((line=goldFile.readLine())!=null)
			{
				// As in drawer4file, num caps the number of gold lines read, whether or not they
				// produce a page.
				if (++i>num)
					break;
				
				String berkeleyLine = berkeleyFile.readLine();
				String shiftReduceLine = shiftReduceFile.readLine();
				Tree<String> goldTree = TreeReader.parseTreeLine(line);
				Tree<String> berkeleyTree = berkeleyLine==null ? null : TreeReader.parseTreeLine(berkeleyLine);
				Tree<String> shiftReduceTree = shiftReduceLine==null ? null : TreeReader.parseTreeLine(shiftReduceLine);
				// If either system file has run out or any of the three lines fails to parse, the
				// whole triple is skipped and the files stay aligned.
				if (goldTree==null || berkeleyTree==null || shiftReduceTree==null)
					continue;
				
				content.append(LatexWrapper.Tree_Latex(TreeCommondline(goldTree)));
				content.append("\ngold standard\n\\newline\n\n");
				
				content.append(LatexWrapper.Tree_Latex(TreeCommondline(berkeleyTree)));
				content.append("\nBerkeley\n\\newline\n\n");

				content.append(LatexWrapper.Tree_Latex(TreeCommondline(shiftReduceTree)));
				content.append("\nShiftReduce\n\\newpage\n\n");
			}
		}
		finally
		{
			// The finally block closes all three readers even when parsing throws, but
			// LatexWrapper.outputLatex is then never reached.
			goldFile.close();
			berkeleyFile.close();
			shiftReduceFile.close();
		}
		LatexWrapper.outputLatex(content.toString(), outfile);
	}

	/** 比较 gold standard tree 和 一颗自动分析的树，返回两颗树的latex字符串  */
	public static String compareString(String goldLine, String predLine)
	{	
		Tree<String> goldTree = TreeReader.parseTreeLine(goldLine);
		Tree<String> predTree = TreeReader.parseTreeLine(predLine);
		
		// Span trees are built so that nodes from the two trees can be matched by spanNode
		// equality; the children.get(0) calls drop each top node.
		Tree<spanNode> goldSpanTree = Evaluater.getSpanTree(goldTree);
		Tree<spanNode> predSpanTree = Evaluater.getSpanTree(predTree);
		goldSpanTree = goldSpanTree.getChildren().get(0);
		predSpanTree = predSpanTree.getChildren().get(0);
		
		// The WithPOS variant is used here, so preterminal tag nodes are also matched and can be
		// coloured.
		Set<spanNode> goldNodes = Evaluater.getAllPhraseNodesWithPOS(goldSpanTree);
		Set<spanNode> parseNodes = Evaluater.getAllPhraseNodesWithPOS(predSpanTree);
		
		//输出两颗树
		String goldDrawLine = String.format("\\begin{tikzpicture}\n" +
				"\\tikzset{level distance=20pt}\n" +  
				"\\Tree %s\n" +
				"\\end{tikzpicture}\n",treeCommondLineWithColor(goldSpanTree, parseNodes, "blue"));
		
		String predDrawLine = String.format("\\begin{tikzpicture}\n" +
				"\\tikzset{level distance=20pt}\n" +  
				"\\Tree %s\n" +
				"\\end{tikzpicture}\n", treeCommondLineWithColor(predSpanTree, goldNodes, "red"));		
		
		String result = "";
		result += goldDrawLine;
		result += "\ngold standard\n\\newline\n\n";
		
		result += predDrawLine;
		result += "\npredict tree\n\\newpage\n\n";
		
		return result;
	}

	/**  nodes 中含有的结点为黑色，nodes 中没有的结点用给定的颜色标出  */
	private static String treeCommondLineWithColor(Tree<spanNode> tree, Set<spanNode> nodes, String color)
	{
		String result = "";
		if (tree.getLabel().equals("ROOT"))
		{
			//跳过ROOT 节点
			tree = tree.getChildren().get(0);
		}
		if (!tree.isLeaf())
		{
			String label = tree.getLabel().label;
			//对'$'特殊字符进行处理
			if (label.endsWith("$"))
				label = label.substring(0, label.length()-1);
			label = StrUtils.escapeLatex(label);
			
			// A node found in nodes keeps its plain label; any other node becomes "{\color{red}
			// NP}" for color "red" and label "NP". Unlike TreeCommondline, labels and words are
			// escaped node by node.
			result += "[.";
			//若 nodes 中也含有该node
			if (nodes.contains(tree.getLabel()))
				result += label;
			else 
			{
				result += "{\\color{";
				result += color;
				result += "} ";
				result += label+"}";
			}
			result += " ";
			
			for (Tree<spanNode> child : tree.getChildren())
				result += treeCommondLineWithColor(child, nodes, color);
			
			result += " ]";
			return result;
		}
		else
			//叶子结点直接输出词
			result = StrUtils.escapeLatex(tree.getLabel().label);
		return result;
	}
	
	public static void drawing4TwoErrorAnalysis(String goldPath, String ShiftReducePath, String outfile, int start, int end) throws IOException
	{
		BufferedReader goldFile = new BufferedReader(new InputStreamReader(new FileInputStream(goldPath), Charset.forName("utf-8")));
		BufferedReader shiftReduceFile = new BufferedReader(new InputStreamReader(new FileInputStream(ShiftReducePath), Charset.forName("utf-8")));
		StringBuilder content = new StringBuilder();
		String line = "";
		int i = 0;
		while ((line=goldFile.readLine())!=null)
		{
			// The second file is read before the range test, so both files advance together even
			// on skipped lines.
			String line2 = shiftReduceFile.readLine();
			++i;
			if (i<start)
				continue;
			if (i>end)
				break;
			
			content.append(compareString(line, line2));
		}
		goldFile.close();
		shiftReduceFile.close();
		LatexWrapper.outputLatex(content.toString(), outfile);
	}

	
	/** 将一个文件中的所有树都画出来，放在每页里面  */
	public static void main1(String[] args) throws IOException
	{
		// Renders the first 200 lines of a fixed input file into one page per tree.
		String inpath = "F:/my-own-document/数据备份/中文树库/CTB划分/test.chn_raw";
		String outpath = "F:/my-own-document/lexical_VS_unlexical/tmp/graph.tex";
		
		TreeLatexDrawer drawer = new TreeLatexDrawer();
		drawer.drawer4file(inpath, outpath, 200);
		System.out.println("DONE!");
	}
	
	/** 将一个文件中的前100颗树画出来，放在每页里面 */
	public static void main(String[] args) throws IOException
	{
		// Same as main1, but for the first 100 lines of another fixed file.
		String inpath = "C:/user/document/2014-05-28SystemOpen/data/PennSplit/dev.tree";
		String outpath = "C:/user/document/2015-01-05NNParser/experiment/data/EnglishDevSetResults/treeGraph/dev_gold.tex";

		TreeLatexDrawer drawer = new TreeLatexDrawer();
		drawer.drawer4file(inpath, outpath, 100);
		System.out.println("DONE!");
	}
}
