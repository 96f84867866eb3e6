/*
 * Renders a pair of bracketed parse trees and the word alignment between their leaves as a LaTeX
 * document that draws both trees with tikz-qtree. Each tree line is parsed by TreeReader and
 * turned into a span tree by Evaluater, so every leaf knows its end position. TreeCommondline
 * names each leaf node after that position with an "s" or "t" prefix, and the alignment helpers
 * emit \draw commands that connect those names. SynTree and SynTreeWithPossibleAlignment put the
 * pieces into one fixed document template. extractEaxmples reads three parallel files line by
 * line, filters the sentences and writes one .tex file for each sentence it keeps.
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

import renviza.constituent.Tree;
import renviza.constituent.TreeReader;
import renviza.constituent.eval.Evaluater;
import renviza.constituent.eval.spanNode;

public class SynchronousTree 
{
    public static String SynTreeWithPossibleAlignment(String sourceline, String targetline, String sureAlignments, String possibleAlignments)
    {
    	// With no possible links this delegates to SynTree, so the output has no empty
    	// labelled-link scope.
    	if (possibleAlignments.isEmpty()) return SynTree(sourceline, targetline, sureAlignments);
        Tree<spanNode> sourceTree = Evaluater.getSpanTree(TreeReader.parseTreeLine(sourceline));
        Tree<spanNode> targetTree = Evaluater.getSpanTree(TreeReader.parseTreeLine(targetline));
        // The "s" and "t" prefixes keep the leaf names of the two trees apart, because both trees
        // number their leaves by span end from the same range.
        String source = TreeCommondline(sourceTree, "s");
        String target = TreeCommondline(targetTree, "t");
        
        // The fourth argument adds the possible links, each labelled with its score, in a separate
        // styled scope after the dashed sure links.
        String result = String.format("\\documentclass[3pt,a2paper,landscape]{cctart}\n"+
        		"\\usepackage{tikz}\n"+
        		"\\usepackage{tikz-qtree}\n"+
        		"\\usepackage[top=1in, bottom=1in, left=1.25in, right=1.25in]{geometry}\n"+
        		"\\begin{document}\n"+
        		"\\begin{tikzpicture}\n"+
        		"\\tikzset{level distance=20pt}\n"+
        		"\\Tree %s\n"+
        		"\n\\begin{scope}[yshift=-7in,grow'=up]\n"+
        		"\\tikzset{every leaf node/.style={font=\\kaishu}}\n"+
        		"\\Tree %s\n"+
        		"\\end{scope}\n"+
        		"\\begin{scope}[dashed]\n%s\n\\end{scope}\n"+
        		"\\begin{scope}[fill=red, draw=green,text=blue]\n%s\n\\end{scope}\n"+
        		"\\end{tikzpicture}\n"+
        		"\\end{document}",source, target, AlignCommondline(sureAlignments.trim()), AlignCommondline2(possibleAlignments.trim()));
        return result;
    }
    
    /**
     * The target tree is drawn 7in below the source and grows upward, so matching leaves face each
     * other and the alignment lines run between the two leaf rows.
     */
    public static String SynTree(String sourceline, String targetline, String alignline)
    {
        Tree<spanNode> sourceTree = Evaluater.getSpanTree(TreeReader.parseTreeLine(sourceline));
        Tree<spanNode> targetTree = Evaluater.getSpanTree(TreeReader.parseTreeLine(targetline));
        String source = TreeCommondline(sourceTree, "s");
        String target = TreeCommondline(targetTree, "t");
        String alignment = AlignCommondline(alignline.trim());
        
        String result = String.format("\\documentclass[3pt,a2paper,landscape]{cctart}\n"+
        		"\\usepackage{tikz}\n"+
        		"\\usepackage{tikz-qtree}\n"+
        		"\\usepackage[top=1in, bottom=1in, left=1.25in, right=1.25in]{geometry}\n"+
        		"\\begin{document}\n"+
        		"\\begin{tikzpicture}\n"+
        		"\\tikzset{level distance=20pt}\n"+
        		"\\Tree %s\n"+
        		"\n\\begin{scope}[yshift=-7in,grow'=up]\n"+
        		"\\tikzset{every leaf node/.style={font=\\kaishu}}\n"+
        		"\\Tree %s\n"+
        		"\\end{scope}\n"+
        		"\\begin{scope}[dashed]\n%s\n\\end{scope}\n"+
        		"\\end{tikzpicture}\n"+
        		"\\end{document}",source, target, alignment);
        return result;
    }
    
    /**
     * Builds tikz-qtree bracket syntax recursively: an inner node becomes "[.LABEL children ]" and
     * a leaf becomes a named \node. For example, a leaf "问题" with span end 2 under leafTag "s"
     * gives \node(s2){问题};.
     */
    public static String TreeCommondline(Tree<spanNode> tree,String leafTag)
    {
      
        String result ="";
        // A ROOT node is replaced by its first child only; any other children are never drawn.
        if(tree.getLabel().label.equals("ROOT"))
            tree = tree.getChildren().get(0);
        if(!tree.isLeaf())
        {
            // strip a trailing '$' from the label
            String label = tree.getLabel().label;
            // '$' starts math mode in LaTeX, so a label such as "PRP$" is drawn as "PRP". Only a
            // trailing '$' is removed.
            if (label.endsWith("$"))
            {
                label = label.substring(0,label.length()-1);
            }
            result += "[."+label+" ";
            for(Tree<spanNode> child: tree.getChildren())
            {
                result += TreeCommondline(child,leafTag);
            }
            result += " ]";
            return result;                
        }else
        {
            // The node name uses the span end, so it must match the leaf indices that appear in
            // the alignment strings.
            result = String.format("\\node(%s){%s};", leafTag+tree.getLabel().end, cleanLabel(tree.getLabel().label));
            return result;
        }        
    }
    
	/**
	 * Escapes only '$' and '%' for LaTeX, for example "5%" becomes "5\%". A label without either
	 * character is returned as the same object.
	 */
	public static String cleanLabel(String label)
	{
		if(!label.contains("$") && !label.contains("%"))
			return label;
		else 
		{
			StringBuffer sb = new StringBuffer();
			for(int i=0; i<label.length(); ++i)
			{
				char ch = label.charAt(i);
				if(ch=='$')
					sb.append("\\$");
				else if(ch=='%')
					sb.append("\\%");
				else sb.append(ch);
			}
			return sb.toString();
		}
	}
    
    /**
     * Takes tokens separated by single spaces, in the form "a:b". It draws from source leaf "s"+b
     * to target leaf "t"+a. A token without ':' or with non-numeric parts throws, and so does an
     * empty token left by two spaces in a row.
     */
    public static String AlignCommondline(String alignline)
    {
    	if (alignline.isEmpty()) return "";
        String result = "";
        String []alignments = alignline.split(" ");
        for(String align:alignments)
        {
            String []tmp = align.trim().split(":");
            // Links whose indices differ by more than 4 are drawn as curves instead of straight
            // lines. For example, "10:5" (difference 5) gives a curve, while "2:1" gives \draw
            // (s1)--(t2);.
            if(Math.abs(Integer.valueOf(tmp[0])-Integer.valueOf(tmp[1]))>4)
            {
                result +=String.format("\\draw (%s)..controls + (south:5) and + (north:4)..(%s);\n", "s"+tmp[1],"t"+tmp[0]);
            }else
            {
                result += String.format("\\draw (%s)--(%s);\n","s"+tmp[1], "t"+tmp[0]);
            }
        }
        return result;
    }
    
    /**
     * Same as AlignCommondline, but each token needs a third field "a:b:p". p is printed with two
     * decimals above the middle of the line, for example "3:2:0.456" gives the label 0.46.
     */
    public static String AlignCommondline2(String alignline)
    {
    	if(alignline.isEmpty()) return "";
    	String result = "";
    	String []alignments = alignline.split(" ");
    	for(String align:alignments)
    	{
    		String []tmp = align.trim().split(":");
    		 if(Math.abs(Integer.valueOf(tmp[0])-Integer.valueOf(tmp[1]))>4)
             {
                 result +=String.format("\\draw (%s)..controls + (south:5) and + (north:4)..(%s) node[midway,above] {%.2f};\n", "s"+tmp[1],"t"+tmp[0], Double.valueOf(tmp[2]));
             }else
             {
                 result += String.format("\\draw (%s)--(%s) node[midway,above] {%.2f};\n","s"+tmp[1], "t"+tmp[0], Double.valueOf(tmp[2]));
             }
    	}
    	return result;
    }
    
    /******************************************************************************
     * 抽取示例
     ******************************************************************************/
    public void extractEaxmples(String sourcePath, String targetPath, String alignPath,String outDir, int Num) throws IOException
    {
        // The source file is read as GB18030, while the target and alignment files are read as
        // UTF-8. The three files are read in step, one line each per loop.
        InputStreamReader sourcein = new InputStreamReader(new FileInputStream(sourcePath),Charset.forName("GB18030"));
        BufferedReader sourceinFile = new BufferedReader(sourcein);
        InputStreamReader targetin = new InputStreamReader(new FileInputStream(targetPath),Charset.forName("utf-8"));
        BufferedReader targetinFile = new BufferedReader(targetin);
        InputStreamReader alignin = new InputStreamReader(new FileInputStream(alignPath),Charset.forName("utf-8"));
        BufferedReader aligninFile = new BufferedReader(alignin);
        
        int count = 0;
        String source="", target="", align="";
        try
        {
        // count rises only for sentences that are kept, so output files are numbered 1..Num with
        // no gaps.
        while((source=sourceinFile.readLine())!=null && count<Num)
        {
            target = targetinFile.readLine();
            align = aligninFile.readLine();
            String temp = new String(source);
            Tree<String> tree  = TreeReader.parseTreeLine(temp);
            List<String> leaves = tree.getTerminalYield();
            // Keeps only source sentences with at least 20 leaves and at least two full-width
            // commas.
            if(leaves.size() < 20) 
                    continue;
            int CommaNum = 0;
            for(int i=0;i<leaves.size();i++)
            {
                if(leaves.get(i).equals("，")) CommaNum++;
            }
            if(CommaNum <2) 
                continue;
            count++;
            System.out.print(count+" ");
            
            String outString = SynTree(source, target, align);

            // outDir is joined to the name as it is, so it must end with a path separator.
            String filename = outDir+count+".tex";

            // Each .tex file is written as GB18030 and closed in finally, even if write fails.
            OutputStreamWriter out = new OutputStreamWriter(new FileOutputStream(filename), "GB18030");
            BufferedWriter bout = new BufferedWriter(out);
           
            try
            {
                bout.write(outString);
            }
            finally
            {
                bout.close();
            }
        }
        
        }
        finally
        {
            // The nested finally blocks try to close all three readers even if an earlier close
            // throws.
            try
            {
                sourceinFile.close();
            }
            finally
            {
                try
                {
                    targetinFile.close();
                }
                finally
                {
                    aligninFile.close();
                }
            }
        }
    }
    
    /**
     * Prints the LaTeX for one fixed Chinese–English tree pair and its alignment to standard
     * output.
     */
    public static void main(String[] argvs)
    {    	  
        String sourceline = " (   ( IP  ( NP  ( DP  ( DT 这些 )  )   ( NP  ( NN 问题 )  )  )   ( VP  ( VV 影响 )   ( NP  ( DNP  ( NP  ( NP  ( DP  ( DT 全 )  )   ( NP  ( NN 港 )  )  )   ( NP  ( NN 市民 )  )  )   ( DEG 的 )  )   ( NP  ( NN 生活 )  )  )  )   ( PU 。 )  )   ) ";
        String targetline = " (   ( S  ( CC and )   ( NP  ( DT these )   ( NNS issues )  )   ( VP  ( VBD affected )   ( NP  ( NP  ( DT the )   ( JJ whole )   ( NN livelihood )  )   ( PP  ( IN of )   ( NP  ( JJ hong )   ( NN kong )  )  )  )  )   ( . . )  )   ) ";
        String alignline = "2:1 3:2 4:3 5:7 6:4 7:8 8:7 9:5 10:5 10:6 11:9";
        SynchronousTree Synchronous = new SynchronousTree();
        String result = Synchronous.SynTree(sourceline, targetline, alignline);
        System.out.println(result);
    }

	/**
	 * Extracts the first 20 qualifying examples from a training corpus into .tex files.
	 */
	public static void main1(String[] args) throws IOException 
	{
        String Dir = "F:/my-own-document/2011-05-25SMT/data/李华EMNLP实验数据/";
        String sourcePath = Dir+"train.ch.tree";
        String targetPath = Dir+"train.en.tree";
        String alignPath = Dir+"train.align";
        String outDir = Dir+"example/";
    
        SynchronousTree Synchronous = new SynchronousTree();
        Synchronous.extractEaxmples(sourcePath, targetPath, alignPath, outDir, 20);

        System.out.println("DONE!");
	}

}
