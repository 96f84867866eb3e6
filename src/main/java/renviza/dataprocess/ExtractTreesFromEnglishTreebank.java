/*
 * Extracts bracketed parse trees from treebank .MRG files and writes them one tree per line.
 * extractAllTreeFromOneFile gathers the lines of one file into tree strings, parses each with
 * TreeReader, normalizes it with the shared StandardTreeNormalizer and rewraps it. split walks the
 * numbered section directories and routes sections 02-21, 22 and 23 into the train, dev and test
 * files.
 */
package renviza.dataprocess;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import renviza.constituent.Tree;
import renviza.constituent.TreeProcesser;
import renviza.constituent.TreeReader;
import renviza.util.IOUtils;

public class ExtractTreesFromEnglishTreebank {
	public static String treeFileSuffix = ".MRG";
	/**
	 * This static normalizer is shared and applied to every tree, so replacing it changes the
	 * output of every extraction.
	 */
	public static TreeProcesser.TreeTransformer<String> treeTransformer = 
			new TreeProcesser.StandardTreeNormalizer();
	
	public static List<String> extractAllTreeFromOneFile(String inpath)
	  throws IOException
	{
		
		List<String> trees = new ArrayList<String>();
		
		BufferedReader inFile =  IOUtils.build_UTF8_InputStream(inpath);
		try {
		String line = "";
		
		String curSentence = "";
		while((line=inFile.readLine()) != null)
		{
			// A trimmed line starting with "<", or an empty line, ends the current tree if there
			// is one, and the line itself is dropped.
			if(line.trim().startsWith("<") || line.equals(""))
			{
				if(!(curSentence.equals("")))
				{
					curSentence = curSentence.trim();
            		Tree<String> tree = TreeReader.parseTreeLine(curSentence);
            		
            		tree = treeTransformer.transformTree(tree);
            		// Only the first child of the normalized root is kept, wrapped in a label-less
            		// "( ... )". For example, a root over (S ...) is written as "( (S ...) )".
            		String outline = "( "+tree.getChildren().get(0).toString()+" )";
            		
            		trees.add(outline);
            		curSentence = "";
				}
				continue;
			}
			
			// A line with "(" in column 0 starts a new tree, so the tree collected so far is
			// flushed first. Indented continuation lines fall through and are appended with a
			// space separator.
			if(line.startsWith("("))
			{
				if(!(curSentence.equals("")))
				{
					curSentence = curSentence.trim();
            		Tree<String> tree = TreeReader.parseTreeLine(curSentence);
            		
            		tree = treeTransformer.transformTree(tree);
            		String outline = "( "+tree.getChildren().get(0).toString()+" )";
            		
            		trees.add(outline);
            		curSentence = "";
				}
				curSentence = curSentence + line.trim()+" ";
				continue;
			}
			
			curSentence = curSentence + line.trim()+" ";
		}
		
		// Flushes the last tree when the file ends without a blank line or tag line after it.
		if(!(curSentence.equals("")))
		{
			curSentence = curSentence.trim();
    		Tree<String> tree = TreeReader.parseTreeLine(curSentence);
    		
    		tree = treeTransformer.transformTree(tree);
    		String outline = "( "+tree.getChildren().get(0).toString()+" )";
    		
    		trees.add(outline);
    		curSentence = "";
		}
									
		} finally {
			inFile.close();
		}
		return trees;
	}
	
	/**
	 * 
	 * @param corpusPath ：　树库文件的路径（含 02-23 各子目录）
	 * @param outDir : 输出目录，里面在运行完后有三个文件，分别是"train.tree","dev.tree","test.tree"
	 * @throws IOException
	 */
	public static void split(String corpusPath,String outDir)
	throws IOException
	{
		if (!(corpusPath.endsWith("/"))) corpusPath = corpusPath+"/";
		if (!(outDir.endsWith("/"))) outDir = outDir+"/";
		
		System.out.print("Extracting training set ... ");
		String trainPath = outDir+"train.tree";
		BufferedWriter trainFile = IOUtils.build_UTF8_OutputStream(trainPath);
		try {
		// String.format("%02d", i) gives directory names 02 through 21; corpusPath already ends in
		// "/" from the checks above.
		for(int i=2; i<=21; i++)
		{
			String filePrefix = corpusPath+String.format("%02d", i);
			// File.list() returns names in no guaranteed order, so tree order within a section
			// follows the file system. It returns null when the path is not a directory, and the
			// loop then throws NullPointerException. Only names ending in the case-sensitive
			// ".MRG" suffix are read.
			for(String file : new File(filePrefix).list())
			{
				if(file.endsWith(treeFileSuffix))
				{
					String inpath = filePrefix+"/"+file;
					List<String> trees = extractAllTreeFromOneFile(inpath);
					for(String tree : trees)
					{
						trainFile.write(tree+"\n");
					}
				}
			}
		}
		} finally {
			// The writer is closed in finally, so a parse failure in any file still releases it.
			// The dev and test blocks below repeat this pattern for sections 22 and 23.
			trainFile.close();
		}
		System.out.println("DONE!");
		
		
		System.out.print("Extracting dev set ... ");
		String devPath = outDir+"dev.tree";
		BufferedWriter devFile = IOUtils.build_UTF8_OutputStream(devPath);
		String filePrefix = corpusPath+"22";
		try {
		for(String file : new File(filePrefix).list())
		{
			if(file.endsWith(treeFileSuffix))
			{
				String inpath = filePrefix+"/"+file;
				List<String> trees = extractAllTreeFromOneFile(inpath);
				for(String tree : trees)
				{
					devFile.write(tree+"\n");
				}
			}
		}
		} finally {
			devFile.close();
		}
		System.out.println("DONE!");
		
		System.out.print("Extracting test set ... ");
		String testPath = outDir+"test.tree";
		BufferedWriter testFile = IOUtils.build_UTF8_OutputStream(testPath);
		try {
		filePrefix = corpusPath+"23";
		for(String file : new File(filePrefix).list())
		{
			if(file.endsWith(treeFileSuffix))
			{
				String inpath = filePrefix+"/"+file;
				List<String> trees = extractAllTreeFromOneFile(inpath);
				for(String tree : trees)
				{
					testFile.write(tree+"\n");
				}
			}
		}
		} finally {
			testFile.close();
		}
		System.out.println("DONE!");
		
	}
	
	
	public static void main(String[] args)
	throws IOException
	{
		String inpath = "C:/someuser/document/2014-05-28SystemOpen/data/PennSplit/dev.tree";
		String outpath = "C:/someuser/document/2014-05-28SystemOpen/data/PennSplit/dev";

		// main does not call split; it passes the dev tree file and an output path to
		// ExtractTreesFromTreebank.extractPOSSegFile.
		ExtractTreesFromTreebank.extractPOSSegFile(inpath, outpath);
		System.out.println("DONE!");
	}
	
}
