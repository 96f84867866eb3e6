package renviza.util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import renviza.constituent.Tree;
import renviza.constituent.TreeReader;
import renviza.dataprocess.PennAndIBMFromatChange;

/**
 * This class contains utils functions for processing FOF file (File Of Files)
 */
public class FOFUtils {
	/**
	 * Given a FOF file, read its content and store all them in a single file. 
	 */
	public static void readAllLinesIntoOneFile(String fofPath, String outPath) throws IOException {
		// Files are appended in the order the FOF file lists them.
		List<String> files = IOUtils.readFOFFile(fofPath);
		BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outPath);
		for(String filePath : files) {
			BufferedReader inFile = IOUtils.build_UTF8_InputStream(filePath);
			String line = "";
			while((line = inFile.readLine()) != null) {
				// Every line, including a last line without a newline, is written with a trailing
				// "\n".
				outFile.write(line+"\n");
			}
			inFile.close();
		}
		outFile.close();
	}
	
	/**
	 * Given a FOF file, return the number of lines pointed to by this FOF file.
	 */
	public static int numOfLinesInFOFFile(String fofPath) throws IOException {
		int count = 0;
		List<String> files = IOUtils.readFOFFile(fofPath);
		for(String filePath : files) {
			BufferedReader inFile = IOUtils.build_UTF8_InputStream(filePath);
			String line = "";
			// readLine also returns a last line without a newline; an empty file adds 0.
			while((line = inFile.readLine()) != null) {
				count++;
			}
			inFile.close();
		}
		return count;
	}
	
	/**
	 * Writes the trees of the files listed in the FOF file, converted to Penn format,
	 * skipping those whose sentence already occurs among the parse trees of the tree file.
	 */
	public static void filterParseTreesFromFOFFile(String fofPath, String treePath, String outPath) throws IOException {
		// All sentences from the tree file are collected before any listed file is read, so every
		// tree is checked against the whole set.
		Set<String> sentences = new TreeSet<>();
		
		BufferedReader inTreeFile = IOUtils.build_UTF8_InputStream(treePath);
		String line = "";
		while((line = inTreeFile.readLine()) != null) {
			String treeString = line.trim();
			if(treeString == null || treeString.isEmpty()) {
				continue;
			}
			Tree<String> tree = TreeReader.parseTreeLine(treeString);			
			sentences.add(Tree.getSentence(tree));
		}
		inTreeFile.close();
		
		List<String> files = IOUtils.readFOFFile(fofPath);
		BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outPath);
		for(String filePath : files) {
			BufferedReader inFile = IOUtils.build_UTF8_InputStream(filePath);
			line = "";
			while((line = inFile.readLine()) != null) {
				String treeString = line.trim();
				if(treeString == null || treeString.isEmpty()) {
					continue;
				}
				
				// Conversion starts from the untrimmed line; a null or empty result skips the
				// line.
				treeString = PennAndIBMFromatChange.change2PennFormat(line);
				if(treeString == null || treeString.isEmpty()) {
					continue;
				}
				
				Tree<String> tree = TreeReader.parseTreeLine(treeString);
				String sentence = Tree.getSentence(tree);
				// Only the tree file's sentences exclude a tree; written sentences are not added,
				// so repeats among the listed files are all kept.
				if(sentences.contains(sentence)) {
					continue;
				}
				// The converted Penn-format string is written, not the input line.
				outFile.write(treeString+"\n");
			}
			inFile.close();
		}
		
		outFile.close();
	}

}
