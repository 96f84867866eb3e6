/*
 * Draws a parse tree as a Graphviz DOT graph and runs the external dot program to turn it into a
 * JPG. drawEdges writes parent-to-child edges. productDotFile adds the graph header and a row that
 * pins the leaves in sentence order. DrawIt writes the .dot file and then runs dot on it. Graphviz
 * identifies nodes by their quoted label text, so DrawTree first passes the tree through
 * Evaluater's span-tree conversion and back, while DrawAnnotatedTree draws the labels as given.
 * The DrawFile variants draw one image for each input line.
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

public class TreeDotDrawer 
{
	/**
	 * Walks the tree in preorder and writes one edge for each parent–child pair. The root is also
	 * written as a standalone node, so a tree with a single node still shows up.
	 */
	private static String drawEdges(Tree<String> tree,boolean isRoot)
    {
        String result ="";
        if(isRoot) result += "\""+ tree.getLabel()+"\";\n";
        if(!tree.getChildren().isEmpty())
        {
            for(Tree<String>tr:tree.getChildren())
            {
                result += "\""+tree.getLabel()+"\"->\""+tr.getLabel()+"\";\n";
                result+=drawEdges(tr,false);
            }
        }else return result;
        return result;
    }
    
    private static void productDotFile(String filename,Tree<String> tree)
        throws IOException
    {
        OutputStreamWriter out = new OutputStreamWriter(new FileOutputStream(filename),"UTF-8");
        BufferedWriter bout = new BufferedWriter(out);
        try {
        bout.write("digraph G {\n");
        bout.write("charset=\"utf-8\";\n");
        bout.write("node [ fontname=\"simhei.ttf\" ];\n");
        bout.write("edge [ fontname=\"simhei.ttf\" ];\n");
            
        bout.write(drawEdges(tree,true));
        // Leaves share one rank and are chained with edges under ordering=out, so they line up
        // left to right in yield order.
        List<Tree<String>> terminal = tree.getTerminals();
        String tmp="{ rank = same; ";
        for(Tree<String>tr:terminal)
        {
            tmp += "\""+tr.getLabel()+"\"; ";
        }
        tmp += "}\n";
        tmp += "{ordering=out;";
        // Reads the first terminal with no check, so the tree must have at least one leaf.
        tmp+="\""+terminal.get(0).getLabel()+"\"";
        for(int i=1;i<terminal.size();i++)
           tmp+=" -> \""+terminal.get(i).getLabel()+"\"";
        tmp+=";}\n";
        bout.write(tmp);
        bout.write("}");
        } finally {
            bout.close();
        }
    }
    
    public static void DrawIt(String filename, Tree<String> tree) throws IOException
    {
    	productDotFile(filename+".dot", tree);
    	java.lang.Runtime r= java.lang.Runtime.getRuntime();
        Process p=null;
        try 
        {
            // This needs dot on the PATH. waitFor blocks until filename.jpg is written, but the
            // exit status is never checked.
            p = r.exec(new String[] {"dot", "-Tjpg", filename+".dot", "-o", filename+".jpg"});
            p.waitFor();
        } catch (InterruptedException e) 
        {
            e.printStackTrace();
        }
    }

    public static void DrawTree(String filename, Tree<String> tree)
    {
    	Tree<spanNode>spanParse = Evaluater.getSpanTree(tree);
    	try {
			DrawIt(filename, Evaluater.change2StringTree(spanParse));
		} catch (IOException e) {
			e.printStackTrace();
		}
    }
    public static void DrawAnnotatedTree(String filename, Tree<String> tree)
    {
        try 
        {
            DrawIt(filename, tree);
        } 
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }
    
    public static void DrawTree(String line, String filename)
    {
    	Tree<String> tree = TreeReader.parseTreeLine(line);
    	DrawTree(filename, tree);
    }
    
    public static void DrawFile(String infile, String outDir) throws IOException
    {
        InputStreamReader in = new InputStreamReader(new FileInputStream(infile),Charset.forName("utf-8"));
        BufferedReader inFile = new BufferedReader(in);
        try {
        
        int sentNum =0;
        String line ="";
        while((line= inFile.readLine()) != null)
        {
            String outname ="";
            // Output files are named by the 0-based line index, and '/' is added when outDir lacks
            // it.
            outname = outDir.endsWith("/") ? outDir+sentNum : outDir+"/"+sentNum;
            DrawTree(line, outname);
            sentNum++;
        }
        } finally {
            inFile.close();
        }
    }
    
    public static void DrawFile(String infile, String outDir, int num) throws IOException
    {
        InputStreamReader in = new InputStreamReader(new FileInputStream(infile),Charset.forName("utf-8"));
        BufferedReader inFile = new BufferedReader(in);
        try {
        
        int sentNum =0;
        String line ="";
        while((line= inFile.readLine()) != null)
        {
            String outname ="";
            outname = outDir.endsWith("/") ? outDir+sentNum : outDir+"/"+sentNum;
            DrawTree(line, outname);
            sentNum++;
            if(sentNum>num) break;
        }
        } finally {
            inFile.close();
        }
    }

	/**
	 * Draws one fixed bracketed tree to a test path.
	 */
	public static void main(String[] argvs) throws Exception 
	{		
		String outpath = "F:/my-own-document/ACL2011/tmp/test1";
		String line = "( (dj (sp (nS 上海) (nS 浦东)) (vp (vp (v 开发) (cC 与) (np (n 法制) (vN 建设))) (v 同步))) )";
		Tree<String> tree = TreeReader.parseTreeLine(line);
		DrawTree(outpath, tree);
		System.out.println("DONE!");
	}
}
