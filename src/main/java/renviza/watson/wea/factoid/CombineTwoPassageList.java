/*
 * Merges passage lists for the same questions from two tagged text files into one file in the same
 * layout. readOneXMLFile parses each file into a map from qid to body text and newline-joined
 * passages. combine_two_file walks the first file's qids in sorted order and keeps up to n1
 * passages from the first file, then up to n2 new ones from the second. Passages that differ only
 * in their second tab field count as repeats. main reads -in1, -in2, -out, -n1 and -n2 through
 * args4j and exits on bad arguments.
 */
package renviza.watson.wea.factoid;

import org.kohsuke.args4j.CmdLineException;
import org.kohsuke.args4j.CmdLineParser;
import org.kohsuke.args4j.Option;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import renviza.datastructure.Pair;
import renviza.util.IOUtils;

public class CombineTwoPassageList {
	
	/**
	 * Maps qid to (body text, passages). The body starts with the <QNUM> line and its qid line.
	 * Other lines are appended except the passages, which are joined with newlines. Passages stay
	 * null when a block has none. A block is stored when the next <Q> starts or at end of file. A
	 * repeated qid overwrites the earlier block. An unterminated last block is dropped.
	 */
	public static Map<String, Pair<String, String>> readOneXMLFile(String inpath) throws IOException {
		BufferedReader inFile = IOUtils.build_UTF8_InputStream(inpath);
		String line = "";
		
		String curQID = null;
		String curBodyText = null;
		String curPassages = null;
		Map<String, Pair<String, String>> allQuestions = new TreeMap<>();
		while ((line = inFile.readLine()) != null) {
			// Outside a block, any line that is not exactly <Q> is skipped, including wrapper
			// tags.
			if (!line.equals("<Q>"))
				continue;
			// store the previous question
			if (curQID != null) {
				allQuestions.put(curQID, new Pair<>(curBodyText, curPassages));
				curQID = null;
				curBodyText = null;
				curPassages = null;
			}
			
			while ((line = inFile.readLine()) != null && !line.equals("</Q>")) {
				if (line.equals("<QNUM>")) {
					curBodyText = line;
					line = inFile.readLine();
					curQID = line.trim();
					curBodyText += "\n" + line;
				}
				else if (line.equals("<PASSAGES>")) {
					// Each <PASSAGES> needs a matching </PASSAGES>; if the file ends first,
					// readLine returns null and the equals call throws NullPointerException.
					while (!(line = inFile.readLine()).equals("</PASSAGES>")) {
						if (curPassages == null)
							curPassages = line;
						else
							curPassages += "\n" + line;
					}						
				}
				else {
					curBodyText += "\n" + line;
				}					
			}
			if (line == null)
				curQID = null;
		}
		if (curQID != null) {
			allQuestions.put(curQID, new Pair<>(curBodyText, curPassages));
			curQID = null;
			curBodyText = null;
			curPassages = null;
		}
		
		inFile.close();
		return allQuestions;
		
	}
	
	/**
	 * Two passages match when all tab fields except index 1 are equal. For example, "a\t0.9\tx"
	 * and "a\t0.4\tx" both become "a\t0\tx". A passage with no tab throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public static boolean equals(String passage1, String passage2) {
		String [] items1 = passage1.split("\t");
		items1[1] = "0";
		String [] items2 = passage2.split("\t");
		items2[1] = "0";
		return String.join("\t", items1).equals(String.join("\t", items2));
	}
	
	
	/**
	 * Applies the same normalization as equals, and combine_two_file uses the result as its
	 * duplicate key.
	 */
	public static String removeSimilarity(String passage) {
		String [] items1 = passage.split("\t");
		items1[1] = "0";
		return String.join("\t", items1);
	}
	
	
	public static void combine_two_file(String inpath1, 
			String inpath2, 
			String outpath,
			int n1,
			int n2) throws IOException {
		Map<String, Pair<String, String>> allQuestions1 = readOneXMLFile(inpath1);
		System.out.println("Number of questions from inpath1: " + allQuestions1.keySet().size());
		Map<String, Pair<String, String>> allQuestions2 = readOneXMLFile(inpath2);
		System.out.println("Number of questions from inpath2: " + allQuestions2.keySet().size());
		
		// Try-with-resources closes the writer even if writing throws.
		try (BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outpath)) {

		outFile.write("<QDOC>\n");
		outFile.write("<QDOCS>\n");

		// Only qids from the first file are written, and each must also exist in the second, or
		// pair2 is null. A body mismatch only prints a warning, and the first file's body is
		// written.
		for (String qid : allQuestions1.keySet()) {
			Pair<String, String> pair1 = allQuestions1.get(qid);
			Pair<String, String> pair2 = allQuestions2.get(qid);
			
			if (!pair1.getFirst().equals(pair2.getFirst())) {
				System.err.println("Question Mismatching!");
			}
			
			String curBodyText = pair1.getFirst();
			List<String> passages = new ArrayList<>();
			// Holds the normalized keys of kept passages, in step with passages, so repeats are
			// dropped both within and across the two files.
			List<String> removeSimilarityPassages = new ArrayList<>();
			
			if (pair1.getSecond() != null) {
				String[] passage1 = pair1.getSecond().split("\n");
				// Only the first n1 passages of the first file are examined, so repeats in that
				// range leave fewer than n1 kept.
				for (int i = 0; i < n1 && i < passage1.length; ++i) {
					String curPassage = passage1[i];
					String tmp = removeSimilarity(curPassage);
					if (!removeSimilarityPassages.contains(tmp)) {
						removeSimilarityPassages.add(tmp);
						passages.add(curPassage);
					}
				}
			}
			
			if (pair2.getSecond() != null) {
				String[] passage2 = pair2.getSecond().split("\n");
				int num = 0;
				// The second file is scanned in full, and only newly kept passages count toward
				// n2. For example, with n2 = 2 and passages A (a repeat), B, C, D, the loop keeps
				// B and C.
				for (int i = 0; i < passage2.length; ++i) {
					String curPassage = passage2[i];
					String tmp = removeSimilarity(curPassage);
					if (!removeSimilarityPassages.contains(tmp)) {
						removeSimilarityPassages.add(tmp);
						passages.add(curPassage);
						++num;
						if (num >= n2)
							break;
					}
				}
			}
			
			outFile.write("<Q>\n");
			outFile.write(curBodyText + "\n");
			outFile.write("<PASSAGES>\n");
			// With no passages kept, the join is empty and a blank line is written between the
			// tags.
			outFile.write(String.join("\n", passages) + "\n");
			outFile.write("</PASSAGES>\n");
			outFile.write("</Q>\n");	
		}
		

		outFile.write("</QDOCS>\n");
		outFile.write("</QDOC>\n");

		}
		
		System.out.println("DONE!");
	}
	
	/**
	 * Parsed by args4j; -n1 and -n2 default to 200 when not given.
	 */
	@Option(name = "-in1", usage = ".", required = true)
	String inpath1 = null;
	@Option(name = "-in2", usage = ".", required = true)
	String inpath2 = null;
	@Option(name = "-out", usage = ".", required = true)
	String outpath = null;
	@Option(name = "-n1", usage = ".")
	int n1 = 200;
	@Option(name = "-n2", usage = ".")
	int n2 = 200;
	
	public static void main(String[] args) throws IOException {
		CombineTwoPassageList cmdOptions = new CombineTwoPassageList();
		CmdLineParser cmdParser = new CmdLineParser(cmdOptions);
		
		try {
			cmdParser.parseArgument(args);
		}
		catch (CmdLineException e) { // handling of wrong arguments
			e.printStackTrace();
			System.out.println("---------------Combine Two Passage List---------------");
			System.out.println("Usages:");
			cmdParser.printUsage(System.out);
			System.out.println("----------------------------------------------------------------------");
			// On bad arguments the usage text is printed and the process exits with status -1
			// before any file is read.
			System.exit(-1);
		}
		combine_two_file(cmdOptions.inpath1, 
				cmdOptions.inpath2, 
				cmdOptions.outpath,
				cmdOptions.n1,
				cmdOptions.n2);
		
		System.out.println("DONE!");		
	}
}
