/*
 * Draws gold-standard and system-predicted constituency trees as tikz-qtree LaTeX pages so that
 * parser errors can be inspected by eye. A gold tree file and one file per system are read line by
 * line in lockstep, so line n of every file is taken as the same sentence. Each sentence in a
 * 1-based window gets a plain gold drawing, then one drawing per system. In each system drawing,
 * phrase labels whose spanNode is not in the gold node set are colored red. The pages are
 * accumulated in memory and written through LatexWrapper.outputLatex once all readers are closed.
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
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import renviza.constituent.Tree;
import renviza.constituent.TreeReader;
import renviza.constituent.eval.Evaluater;
import renviza.constituent.eval.spanNode;
import renviza.util.StrUtils;

public class DrawerForErrorAnalysis{
	
	/**
	 * write the latex content to a file
	 * @param content
	 * @param outpath
	 * @throws IOException
	 */
	public static void outputLatex(String content, String outpath) throws IOException{
		// A missing extension is appended, so "out" becomes "out.tex", while "out.tex" is left as
		// it is.
		if (!outpath.endsWith(".tex"))
			outpath += ".tex";
		// This writer uses GB18030 and the cctart class, whereas LatexWrapper.outputLatex writes
		// UTF-8 with the article class.
		OutputStreamWriter out = new OutputStreamWriter(new FileOutputStream(outpath),Charset.forName("GB18030"));
		BufferedWriter outfile = new BufferedWriter(out);
		// The content goes in as a format argument, so a '%' inside it is copied literally rather
		// than read as a format specifier.
		String result = String.format("\\documentclass[5pt,a2paper,landscape]{cctart}\n"
				+ "\\usepackage{tikz}\n"
				+ "\\usepackage{tikz-qtree}\n"
				+ "\\usepackage[top=1in, bottom=1in, left=1.25in, right=1.25in]{geometry}\n"
				+ "\\begin{document}\n"
				+ "%s\n"
				+ "\\end{document}", content);

		outfile.write(result);
		// Closing flushes the BufferedWriter; without this call the buffered text might never
		// reach the file.
		outfile.close();
	}
	
	/**
	 * @param tree
	 * @return tikz-qtree command line of the input tree  
	 */
	private static String TreeCommandline(Tree<String> tree){
		String result="";
		// ROOT is unwrapped at any depth by keeping only its first child; any further children of
		// ROOT are not drawn.
		if(tree.getLabel().equals("ROOT")){
			tree = tree.getChildren().get(0);
		}
		// The nesting is bracketed recursively, e.g. (NP (DT the) (NN dog)) becomes "[.NP [.DT the
		// ][.NN dog ] ]". Child strings are joined with no separator, because each nested "[. ...
		// ]" closes itself.
		if(!tree.isLeaf()){
			String label = tree.getLabel();		
			// A single trailing '$' is cut from phrase labels before escaping; leaf labels keep
			// theirs.
			if (label.endsWith("$")) {
				label = label.substring(0,label.length()-1);
			}
			label = StrUtils.escapeLatex(label);			
			
			result += "[."+label+" ";
			for(Tree<String> child : tree.getChildren()){
				result +=  TreeCommandline(child);
			}
			result += " ]";
			return result;
		}
		
		// Leaves are escaped but never trimmed of '$'.
		result = tree.getLabel();
		result = StrUtils.escapeLatex(result);
		return result;
	}
	
	/**
	 * Given a tree in latex command, generate latex for {@code pdflatex} compiling;   
	 * @param tree_commond the latex command for generating tree using qtree package. 
	 * @return
	 */
	public static String Tree_Latex(String tree_commond){
		StringBuilder result = new StringBuilder();
		// The gold tree is spaced 30pt per level; predicted trees in compareString use 20pt.
		result.append(String.format("\\begin{tikzpicture}\n"
				+ "\\tikzset{level distance=30pt}\n"
				+ "\\Tree %s\n"
				+ "\\end{tikzpicture}\n", tree_commond));
		return result.toString();
	}
	
	/**
	 * tikz-qtree command line of the tree; labels of phrase nodes not in {@code nodes} are colored
	 * @param tree
	 * @param nodes
	 * @param color
	 * @return
	 */
	private static String treeCommondLineWithColor(Tree<spanNode> tree, Set<spanNode> nodes, String color){
		String result="";
		if(tree.getLabel().equals("ROOT")){
			tree = tree.getChildren().get(0);
		}
		if(!tree.isLeaf()){
			String label = tree.getLabel().label;
			
			if (label.endsWith("$")) {
				label = label.substring(0,label.length()-1);
			}
			label = StrUtils.escapeLatex(label);			
						
			result += "[.";
			// Membership depends on how spanNode defines equality, since nodes from the predicted
			// tree are looked up in a set built from the gold tree. A miss wraps the label, e.g.
			// "{\color{red} NP}". Leaves never reach this branch, so they are never colored.
			if(nodes.contains(tree.getLabel()))
				result += label;
			else
				result += "{\\color{"+color+"} "+label+"}";
			result += " ";
			for(Tree<spanNode> child : tree.getChildren()){
				result +=  treeCommondLineWithColor(child, nodes, color);
			}
			result += " ]";
			return result;
		}
		
		result = tree.getLabel().label;
		result = StrUtils.escapeLatex(result);
		return result;
	}
	
	public static String compareString(Tree<spanNode> predSpanTree, Set<spanNode> goldNodes){
		// The red drawing of one predicted tree is returned with a trailing newline, and the
		// caller appends the system caption.
		String predDrawLine = String.format("\\begin{tikzpicture}\n"
				+ "\\tikzset{level distance=20pt}\n"
				+ "\\Tree %s\n"
				+ "\\end{tikzpicture}\n", treeCommondLineWithColor(predSpanTree, goldNodes, "red"));

		String result = predDrawLine;
		result += "\n";
		return result;
	}

	public static void drawing4FileErrorAnalysis(
			String dir, 
			List<String> systems, 
			String outfile,
			int start, int end) throws IOException {
		// The trailing slash makes the gold path "dir/test.tree" and a system path
		// "dir/berkeley.test.tree".
		if (!dir.endsWith("/"))
			dir += "/";
		
		String set = "test";
		String goldPath = dir + set+ ".tree";
		BufferedReader goldFile = new BufferedReader( 
				new InputStreamReader( 
				new FileInputStream(goldPath),Charset.forName("utf-8")));
		
		// System readers are opened inside the try, so if one fails to open, those already opened
		// are closed in finally. The gold reader is opened before the try.
		List<BufferedReader> autoFiles=new ArrayList<BufferedReader>(systems.size());
		StringBuilder content = new StringBuilder();
		try {
		for(String system: systems){
			String autoPath = dir + system+ "."+set+".tree";
			autoFiles.add(
					new BufferedReader( 
					new InputStreamReader( 
					new FileInputStream(autoPath),Charset.forName("utf-8"))));
		}
		
		int num=0;
		String goldLine = "";
		while((goldLine = goldFile.readLine()) != null){
			List<String> autoLines = new ArrayList<String>();			
			// A line is read from every system file before the window check, which keeps each
			// reader aligned with gold line num even for skipped sentences. A system file that
			// runs out yields null.
			for(int i=0; i< autoFiles.size(); i++){
				String predLine = autoFiles.get(i).readLine();
				autoLines.add(predLine);
			}
			num++;
			if (num < start)
				continue;
			if (num > end)
				break;
			
			Tree<String> goldTree = TreeReader.parseTreeLine(goldLine);
			Tree<spanNode> goldSpanTree = Evaluater.getSpanTree(goldTree);
			// The first child of the span tree is drawn, and the gold node set is collected from
			// that same subtree. Predicted span trees are cut the same way, so the two are
			// compared at the same level.
			goldSpanTree = goldSpanTree.getChildren().get(0);
			Set<spanNode> goldNodes = (Evaluater.getAllPhraseNodesWithPOS(goldSpanTree));
			// The gold drawing starts from the string tree's first child; TreeCommandline
			// additionally unwraps it if that child is itself labelled ROOT.
			content.append(Tree_Latex(TreeCommandline(goldTree.getChildren().get(0))));
			content.append("\ngold standard\n\\newline\n\n");
			
			for(int i=0; i< autoFiles.size(); i++){
				String predLine = autoLines.get(i);
				Tree<String> predTree = TreeReader.parseTreeLine(predLine);
				Tree<spanNode> predSpanTree = Evaluater.getSpanTree(predTree);
				predSpanTree = predSpanTree.getChildren().get(0);
				
				content.append(compareString(predSpanTree, goldNodes));
				content.append("\n"+systems.get(i)+"\n\\newline\n\n");
			}
			// Each sentence, with its gold tree and all system trees, gets its own page.
			content.append("\\newpage\n\n");
		}
		
		} finally {
		for(int i=0; i< autoFiles.size(); i++){
			autoFiles.get(i).close();
		}
		goldFile.close();
		}
		// The file is written only after all readers are closed. If anything above throws, no file
		// is written.
		LatexWrapper.outputLatex(content.toString(), outfile);
	}
	
	public static void drawing4FileErrorAnalysis2(
			String dir, 
			List<String> systems, 
			String outfile,
			int start, int end) throws IOException {
		if (!dir.endsWith("/"))
			dir += "/";
		
		// In this variant, the first entry of systems is the gold file name and the others are
		// system file names, all taken relative to dir without adding a set suffix. The list must
		// be non-empty.
		String goldPath = dir + systems.get(0);
		BufferedReader goldFile = new BufferedReader( 
				new InputStreamReader( 
				new FileInputStream(goldPath),Charset.forName("utf-8")));
		
		List<BufferedReader> autoFiles=new ArrayList<BufferedReader>(systems.size()-1);
		StringBuilder content = new StringBuilder();
		try {
		for(int i=1;i < systems.size(); i++){
			String system = systems.get(i);
			String autoPath = dir + system;
			autoFiles.add(
					new BufferedReader( 
					new InputStreamReader( 
					new FileInputStream(autoPath),Charset.forName("utf-8"))));
		}
		
		int num=0;
		String goldLine = "";
		while((goldLine = goldFile.readLine()) != null){
			List<String> autoLines = new ArrayList<String>();			
			for(int i=0; i< autoFiles.size(); i++){
				String predLine = autoFiles.get(i).readLine();
				autoLines.add(predLine);
			}
			num++;
			if (num < start)
				continue;
			if (num > end)
				break;
			
			Tree<String> goldTree = TreeReader.parseTreeLine(goldLine);
			Tree<spanNode> goldSpanTree = Evaluater.getSpanTree(goldTree);
			goldSpanTree = goldSpanTree.getChildren().get(0);
			Set<spanNode> goldNodes = (Evaluater.getAllPhraseNodesWithPOS(goldSpanTree));
			content.append(Tree_Latex(TreeCommandline(goldTree.getChildren().get(0))));
			content.append("\ngold standard\n\\newline\n\n");
			
			for(int i=0; i< autoFiles.size(); i++){
				String predLine = autoLines.get(i);
				Tree<String> predTree = TreeReader.parseTreeLine(predLine);
				Tree<spanNode> predSpanTree = Evaluater.getSpanTree(predTree);
				predSpanTree = predSpanTree.getChildren().get(0);
				
				content.append(compareString(predSpanTree, goldNodes));
				// The offset is needed because reader i belongs to systems entry i+1, the entry
				// after the gold file.
				content.append("\n"+systems.get(i+1)+"\n\\newline\n\n");
			}
			content.append("\\newpage\n\n");
		}
		
		} finally {
		for(int i=0; i< autoFiles.size(); i++){
			autoFiles.get(i).close();
		}
		goldFile.close();
		}
		LatexWrapper.outputLatex(content.toString(), outfile);
	}

	/**
	 * run this main function to output files for latex generating. 
	 * @param args
	 * @throws IOException
	 */
	public static void main(String[] args) throws IOException {		
		String dir = "D:/parser/data/predictTree/";
		List<String> systems = new ArrayList<String>();
		systems.add("berkeley");
		systems.add("pipeline");
		systems.add("baseline");
		systems.add("padding");
		systems.add("cellCompare");
		systems.add("cluster");
		systems.add("nonlocal");
		systems.add("clusterNonlocal");
		systems.add("CTB6.0.cluster.nonlocal");
		
		// 348 / 5 rounded up gives 70 batches. Batch i asks for start = 5i + 1 and end = 5i + 5;
		// batch 0 is 1..5, matching num, which starts at 1.
		int total = 348;
		int batch = 5;
		int epoch = (total + batch - 1) / batch;
		for (int i=0 ; i < epoch; i++){
			// Each batch writes its own file, from abc0.tex to abc69.tex. Every call reopens all
			// the inputs and rereads them from the first line, skipping lines up to start.
			String outfile = "D:/parser/data/graph/abc" + i + ".tex";
			int start = i * batch + 1;
			int end = (i+1) * batch;
			drawing4FileErrorAnalysis(dir, systems, outfile, start, end);
		}
		
		System.out.println("DONE!");
	}	
}
