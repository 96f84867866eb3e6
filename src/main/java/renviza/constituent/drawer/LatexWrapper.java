/*
 * Turns constituency trees into tikz-qtree bracket strings and wraps pictures in a complete UTF-8
 * article document. Labels containing '#' are shortened by cleanENGChar, and leaves that stand for
 * several words are drawn under a roof edge. DrawerForErrorAnalysis sends its finished pages
 * through outputLatex here.
 */
package renviza.constituent.drawer;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;

import renviza.constituent.Tree;
import renviza.constituent.eval.spanNode;
import renviza.util.StrUtils;

public class LatexWrapper {

	/**
	 * write the latex content to a file
	 * @param content
	 * @param outpath
	 * @throws IOException
	 */
	public static void outputLatex(String content, String outpath) throws IOException{
		if (!outpath.endsWith(".tex"))
			outpath += ".tex";
		OutputStreamWriter out = new OutputStreamWriter(
				new FileOutputStream(outpath), Charset.forName("utf-8"));
		BufferedWriter outfile = new BufferedWriter(out);
		String result = String.format("\\documentclass[5pt,a2paper,landscape]{article}\n"
		+ "\\usepackage{tikz}\n"
		+ "\\usepackage{tikz-qtree}\n"
		+ "\\usepackage[top=1in, bottom=1in, left=1.25in, right=1.25in]{geometry}\n"
		+ "\\begin{document}\n"
		+ "%s\n"
		+ "\\end{document}", content);

		outfile.write(result);
		outfile.close();
	}
	
	/**
	 * tikz-qtree command line of the tree; leaves containing '_' are drawn with a roof
	 */
	public static String TreeCommondline(Tree<String> tree){
		StringBuilder result = new StringBuilder();
		if(tree.getLabel().equals("ROOT")){
			tree = tree.getChildren().get(0);
		}
		if(!tree.isLeaf()){
			String label = tree.getLabel();
			if (label.endsWith("$")) {
				label = label.substring(0,label.length()-1);
			}
			
			// Phrase labels are trimmed of one trailing '$' and cleaned but not LaTeX-escaped
			// here; Tree_Latex(String) escapes the whole string afterwards.
			result.append("[." + cleanENGChar(label) +" ");
			for(Tree<String> child : tree.getChildren()){
				result.append( TreeCommondline(child));
			}
			result.append(" ]");
		}else{				
			String label = tree.getLabel();	
			// The '_' test runs on the raw label, before cleaning removes the underscores, so a
			// leaf "a#x_b#y" is drawn as a roof over "ab".
			if(label.indexOf("_")!=-1){
				result.append("\\edge[roof];{"+cleanENGChar(label)+"}");
			}else{
				result.append( cleanENGChar(label));
			}
		}
	
		return result.toString();
	}
	
	public static String ComplexTreeCommondline(Tree<spanNode> tree){
		StringBuilder result = new StringBuilder();
		
		if(tree.getLabel().label.equals("ROOT")){
			tree = tree.getChildren().get(0);
		}
		if(!tree.isLeaf()){
			// Unlike TreeCommondline, this keeps a trailing '$' on phrase labels.
			String label = tree.getLabel().label;
			result.append("[." + cleanENGChar(label) +" ");
			for(Tree<spanNode> child : tree.getChildren()){
				result.append( ComplexTreeCommondline(child));
			}
			result.append(" ]");
		}else{
			int start = tree.getLabel().start;
			int end = tree.getLabel().end;
			String label = tree.getLabel().label;
			label = cleanENGChar(label);
			// The roof choice comes from the span width rather than from '_': a leaf with start 2
			// and end 4 is roofed, and one with start 2 and end 3 is printed plainly.
			if (end - start == 1)
				result.append(label);
			else{
				result.append("\\edge[roof];{"+label+"}");
			}
		}
		
		return result.toString();
	}
	
	/**
	 * 去除标签中的 '_' 和 '#' 字符
	 * @param label
	 * @return
	 */
	private static String cleanLabel(String label){
		StringBuilder result = new StringBuilder();
		// For example, "a_b#c" becomes "abc"; every other character keeps its order.
		for(int i=0;i<label.length();i++){
			char ch = label.charAt(i);
			Character.getNumericValue(ch);
			if(ch=='_'){
				continue;
			}else if(ch=='#'){
				continue;
			}else{
				result.append(ch);
			}
		}
		
		return result.toString();
	}
	
	/**
	 * 去除下划线和#类似无用的
	 * @param label
	 * @return
	 */
	private static String cleanENGChar(String label){
		StringBuilder sentence = new StringBuilder();
		// A label without '#' is returned unchanged even if it contains '_'. Otherwise each
		// '_'-separated token keeps only its text before the first '#', and the pieces are joined
		// with no separator.
		if(label.indexOf("#")==-1){
			return label;
		}else{
			String[] Tokens = label.split("_");
			for(int i=0;i<Tokens.length;i++){
				String[] token = Tokens[i].split("#");
				sentence.append(token[0]);
			}
		}
		
		return sentence.toString();
	}

	/**
	 * Given a tree in latex command, generate latex for {@code pdflatex} compiling;   
	 * @param tree_commond
	 * @return
	 */
	public static String Tree_Latex(String tree_commond){
		StringBuilder result = new StringBuilder();
		// Here the whole bracket string, syntax included, passes through escapeLatex, while the
		// two-argument overload inserts its commands raw.
		result.append(String.format("\\begin{tikzpicture}\n"
				+ "\\tikzset{level distance=20pt}\n"
				+ "\\Tree %s\n"
				+ "\\end{tikzpicture}\n", StrUtils.escapeLatex(tree_commond))
				);
		return result.toString();
	}
	
	/**
	 * Given a tree in latex command, generate latex for {@code pdflatex} compiling;  
	 * @param gold_commond
	 * @param parse_commond
	 * @return
	 */
	public static String Tree_Latex(String gold_commond, String parse_commond){
		StringBuilder result = new StringBuilder();
		// The gold picture comes first, then the parse picture below it after a line break, and a
		// page break follows so that each pair fills its own page.
		result.append(String.format("\\begin{tikzpicture}\n"
				+ "\\tikzset{level distance=30pt}\n"
				+ "\\Tree %s\n"
				+ "\\end{tikzpicture}\n", gold_commond));
		result.append("\\newline\n");
		result.append(String.format("\\begin{tikzpicture}\n"
				+ "\\tikzset{level distance=30pt}\n"
				+ "\\Tree %s\n"
				+ "\\end{tikzpicture}\n", parse_commond));
		result.append("\\newpage\n\n");
		
		return result.toString();
	}
}
