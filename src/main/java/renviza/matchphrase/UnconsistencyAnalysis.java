/*
 * Compares how automatic and gold parse trees bracket the same word string, using a
 * collected-sentences file. Each block in that file is an n-gram line, the line "auto parse
 * trees:", the auto tree lines, then optionally "gold parse trees:" and the gold tree lines,
 * ending with an empty line. reportsForAllNgram, extractATestFile and buildANewCollectedSentences
 * each read this format with the same loop. reportsForAllNgram passes each block to
 * reportForOneNgram, which counts bracketings with getSubtrees and draws them with
 * TreeLatexDrawer. extractATestFile writes the words of each auto tree.
 * buildANewCollectedSentences writes the file back with the auto trees taken from another parse
 * file.
 */
package renviza.matchphrase;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import renviza.constituent.Tree;
import renviza.constituent.TreeReader;
import renviza.constituent.drawer.TreeLatexDrawer;
import renviza.util.IOUtils;

public class UnconsistencyAnalysis {

	/**
	 * Over all given trees, counts each distinct printed subtree whose word string equals ngram.
	 * Leaves and unary non-preterminal nodes are skipped, so a unary chain is counted once, at its
	 * lowest branching node. For example, if "the dog" appears three times as (NP (DT the) (NN
	 * dog)) and once under another label, the map holds two keys with counts 3 and 1.
	 */
	public static Map<String, Integer> getSubtrees(String ngram,
			List<String> treeStrings) {

		Map<String, Integer> subtree_count = new HashMap<String, Integer>();
		for (String treeString : treeStrings) {
			Tree<String> tree = TreeReader.parseTreeLine(treeString);
			
			List<Tree<String>> subtrees = tree.getPreOrderTraversal();
			for(Tree<String> subtree : subtrees){
				if(subtree.isLeaf() || 
						!subtree.isPreTerminal() && subtree.getChildren().size() == 1 ){
					continue;
				}
				// Only the node's word string is trimmed before the comparison, so the ngram
				// passed in must have no leading or trailing spaces to match.
				String curNgram = UnconsistencyStatistic.getNgram(subtree).trim();
				if(curNgram.equals(ngram)){
					String subtreeString = subtree.toString();
					
					int count = 0;
					if(subtree_count.containsKey(subtreeString)){
						count = subtree_count.get(subtreeString);
					}
					subtree_count.put(subtreeString, count + 1);
				}
			}
			
		}

		return subtree_count;
	}

	/**
	 * Builds one text with an auto section and then a gold section. Each drawing is preceded by
	 * its count. The HashMap gives the drawings no set order.
	 */
	public static void reportForOneNgram(String ngram,
			List<String> autoTreeString, List<String> goldTreeString,
			String outpath) throws IOException {
		
		Map<String, Integer> autoSubtrees = 
			getSubtrees(ngram, autoTreeString);
		Map<String, Integer> goldSubtrees = 
			getSubtrees(ngram, goldTreeString);
		
		String content = ngram + "\n\n";
		
		content += "autoSubtrees:\n\n";
		for(String subtree : autoSubtrees.keySet()){
			int count = autoSubtrees.get(subtree);
			content += "count: " + count + "\n\n";
			content += TreeLatexDrawer.Tree_Latex(subtree) + "\n\n";
		}
		
		content += "goldSubtrees:\n\n";
		for(String subtree : goldSubtrees.keySet()){
			int count = goldSubtrees.get(subtree);
			content += "count: " + count + "\n\n";
			content += TreeLatexDrawer.Tree_Latex(subtree) + "\n\n";
		}
		
		TreeLatexDrawer.outputString(content, outpath);
	}

	/**
	 * Writes one report per block to the prefix plus a zero-based block number. For example, the
	 * prefix "outmy" gives "outmy0", "outmy1" and so on.
	 */
	public static void reportsForAllNgram(String inpath, String outPrefix)
			throws IOException {

		BufferedReader inFile = IOUtils.build_UTF8_InputStream(inpath);
		String line = "";

		int i = 0;
		while ((line = inFile.readLine()) != null) {
			if (line.isEmpty())
				continue;
			String ngram = line;

			// Every block must end with an empty line before the end of the file, because each
			// line read here and in the inner loops has methods called on it.
			line = inFile.readLine();
			// A block whose second line is not exactly this header stops the whole program, after
			// printing that line.
			if (!line.equals("auto parse trees:")) {
				System.out.println(line);
				System.exit(-1);
			}

			List<String> autoTreeString = new ArrayList<String>();
			line = inFile.readLine();
			// The auto section ends either at the gold header or at the empty line, so a block may
			// have no gold trees at all.
			while (!line.startsWith("gold parse trees:") && !line.isEmpty()) {
				autoTreeString.add(line);
				line = inFile.readLine();
			}

			List<String> goldTreeString = new ArrayList<String>();
			if (line.startsWith("gold parse trees:")) {
				line = inFile.readLine();
				while (!line.isEmpty()) {
					goldTreeString.add(line);
					line = inFile.readLine();
				}
			}

			reportForOneNgram(ngram, autoTreeString, goldTreeString, outPrefix
					+ i);

			++i;
		}

		inFile.close();
	}

	/**
	 * Writes the word string of each auto tree, one per line and in file order. Gold trees are
	 * read only so that the reader reaches the next block.
	 */
	public static void extractATestFile(String inpath, String outpath) throws IOException{
		BufferedReader inFile = IOUtils.build_UTF8_InputStream(inpath);
		BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outpath);
		String line = "";

		int i = 0;
		while ((line = inFile.readLine()) != null) {
			if (line.isEmpty())
				continue;
			String ngram = line;

			line = inFile.readLine();
			if (!line.equals("auto parse trees:")) {
				System.out.println(line);
				System.exit(-1);
			}

			List<String> autoTreeString = new ArrayList<String>();
			line = inFile.readLine();
			while (!line.startsWith("gold parse trees:") && !line.isEmpty()) {
				autoTreeString.add(line);
				line = inFile.readLine();
			}

			List<String> goldTreeString = new ArrayList<String>();
			if (line.startsWith("gold parse trees:")) {
				line = inFile.readLine();
				while (!line.isEmpty()) {
					goldTreeString.add(line);
					line = inFile.readLine();
				}
			}

			for(String treeString : autoTreeString){
				Tree<String> tree = TreeReader.parseTreeLine(treeString);
				String sentence = UnconsistencyStatistic.getNgram(tree);
				outFile.write(sentence +"\n");
			}
			
			++i;
		}

		inFile.close();
		outFile.close();
	}

	public static void buildANewCollectedSentences(
			String collectedPath,
			String parsePath,
			String outPath) throws IOException{

		BufferedReader inFile = IOUtils.build_UTF8_InputStream(collectedPath);
		BufferedReader parseInFile = IOUtils.build_UTF8_InputStream(parsePath);
		BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outPath);
		String line = "";

		while ((line = inFile.readLine()) != null) {
			if (line.isEmpty())
				continue;
			String ngram = line;

			line = inFile.readLine();
			if (!line.equals("auto parse trees:")) {
				System.out.println(line);
				System.exit(-1);
			}

			List<String> autoTreeString = new ArrayList<String>();
			line = inFile.readLine();
			while (!line.startsWith("gold parse trees:") && !line.isEmpty()) {
				autoTreeString.add(line);
				line = inFile.readLine();
			}

			List<String> goldTreeString = new ArrayList<String>();
			if (line.startsWith("gold parse trees:")) {
				line = inFile.readLine();
				while (!line.isEmpty()) {
					goldTreeString.add(line);
					line = inFile.readLine();
				}
			}
			
			// replace the auto trees with the same number of lines from the parse file
			int autoTreeSize = autoTreeString.size();
			autoTreeString.clear();
			for(int i =0; i < autoTreeSize; ++i){
				String treeString = parseInFile.readLine();
				autoTreeString.add(treeString);
			}
			
			// Writes the same block format, including the closing empty line, so the output can be
			// read back by the methods in this class.
			outFile.write(ngram + "\n");
			outFile.write("auto parse trees:\n");
			for (String treeString : autoTreeString) {
				outFile.write(treeString + "\n");
			}
			outFile.write("gold parse trees:\n");
			for (String treeString : goldTreeString) {
				outFile.write(treeString + "\n");
			}
			outFile.write("\n");
		}

		inFile.close();
		parseInFile.close();
		outFile.close();
	}
	
	/**
	 * Produces LaTeX reports for a fixed sample collected-sentences file, writing files whose
	 * names are the sample prefix plus "my" and a block number.
	 */
	public static void main(String[] args) throws IOException {
		String inpath = "C:/analyst/document/2014-05-28SystemOpen/model/collectedSentences";
		String outPrefix = "C:/analyst/document/2014-05-28SystemOpen/model/sample/sample";

		reportsForAllNgram(outPrefix + ".my.collectedSentences", outPrefix + "my");
		
		System.out.println("DONE!");
	}

}
