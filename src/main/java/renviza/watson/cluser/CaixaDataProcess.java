/*
 * Turns a question CSV into question/label files and scores clusters against those labels. The
 * first step writes an XML-like file, and the second step reads its tokenized form back into
 * tab-separated lines. alignClassAndEvaluate reads a four-column cluster file, builds a
 * true-by-predicted overlap matrix, and matches true classes to predicted ones. It then reports
 * how often a line's ranked predictions reach one of its true classes within the top k, for k from
 * 1 to 10.
 */
package renviza.watson.cluser;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import renviza.datastructure.Bipartite_Matching;
import renviza.datastructure.Indexer;
import renviza.datastructure.Triple;
import renviza.util.CSVUtils;
import renviza.util.IOUtils;

public class CaixaDataProcess {
	/**
	 * Column 0 of each CSV row is the question, and every later column holding exactly "1"
	 * contributes its column number as a label id.
	 */
	public static void buildXMLFile4Tokenization() throws IOException {
		String inpath = "/5mb/e/qaRanker01/cluster/data/caixa/caixa.csv";
		String outpath = "/5mb/e/qaRanker01/cluster/data/caixa/caixa.xml";
		
		BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outpath);
		List<String> lines = IOUtils.readLines(inpath);
		for (int i = 0; i < lines.size(); i++) {
			List<String> items = CSVUtils.parseOneLine(lines.get(i));
			String question = items.get(0);
			String PAUTIDs = null;
			// Example: the row "q,0,1,0,1" marks columns 2 and 4, so the id list becomes "2, 4".
			for (int j = 1; j < items.size(); j++) {
				if (items.get(j).equals("1")) {
					if (PAUTIDs == null)
						PAUTIDs = j + "";
					else
						PAUTIDs = PAUTIDs + ", " + j;
				}			
			}
			// Brackets the list, as in "[2, 4]", which is the form later split on ", " after
			// stripping the brackets.
			PAUTIDs = "[" + PAUTIDs + "]";

			outFile.write("<question PAUTIDs=\"" + PAUTIDs + "\">\n");
			outFile.write(question + "\n");
			outFile.write("</question>\n");
		}
		outFile.close();
	}
	
	/**
	 * Expects the tokenized XML layout: an opening question tag, one or more text lines, then a
	 * line that is exactly "</question>".
	 */
	public static void buildTSVFileWithTokenizedFile() throws IOException {
		String inpath = "/5mb/e/qaRanker01/cluster/data/caixa/caixa.clean";
		String outpath = "/5mb/e/qaRanker01/cluster/data/caixa/caixa.tsv";
		
		BufferedReader inFile = IOUtils.build_UTF8_InputStream(inpath);
		BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outpath);
		String line = "";
		while ((line = inFile.readLine()) != null) {
			// "<question PAUTIDs=\"[2, 15]\">"
			if (!line.startsWith("<question"))
				continue;
			// Takes the text between the first and last double quote, so the shown tag yields "[2,
			// 15]".
			String PAUTIDs = line.substring(line.indexOf("\"") + 1, line.lastIndexOf("\""));
			// get question
			String question = "";
			// Joins every text line up to the closing tag with single spaces, trimming each line
			// so line breaks from tokenization vanish.
			while (!(line = inFile.readLine()).equals("</question>"))
				question += " " + line.trim();
			question = question.trim();
			outFile.write(question + "\t" + PAUTIDs + "\n");
		}
		
		outFile.close();
		inFile.close();
	}
	
	/**
	 * Each input line must have four tab-separated fields: the sentence, its bracketed true
	 * labels, one predicted label, and a ranked predicted list. Scores are shared-sentence counts
	 * divided by the number of lines.
	 */
	public static Triple<Indexer<String>, Indexer<String>, double[][]> calculateAlignmentScore(String inpath) throws IOException {
		Indexer<String> true_class_index = new Indexer<String>();
		Indexer<String> predict_class_index = new Indexer<String>();
		// Keyed by the indexer's returned id so that map keys line up with matrix rows and
		// columns.
		Map<Integer, Set<String>> true_class_sentence_map = new TreeMap<Integer, Set<String>>();
		Map<Integer, Set<String>> predict_class_sentence_map = new TreeMap<Integer, Set<String>>();
		
		int total = 0;
		
		BufferedReader inFile = IOUtils.build_UTF8_InputStream(inpath);
		String line = "";
		while ((line = inFile.readLine()) != null) {
			// Counts lines, not distinct sentences, and is the denominator for every score.
			total += 1;	
			String[] items = line.split("\t");
			String sentence = items[0];
			String true_labels_String = items[1];
			String predict_label = items[2];
			String predict_labels = items[3];
			
			// remove [ and ]
			List<String> true_labels = Arrays.asList(true_labels_String.substring(1, true_labels_String.length()-1).split(", "));
			// A sentence is filed under every one of its true labels, so true classes may overlap.
			for (String true_label : true_labels) {				
				int true_id = true_class_index.add(true_label);
				Set<String> true_sentences = null;
				if (true_class_sentence_map.containsKey(true_id))
					true_sentences = true_class_sentence_map.get(true_id);
				else
					true_sentences = new TreeSet<String>();
				true_sentences.add(sentence);
				true_class_sentence_map.put(true_id, true_sentences);
			}

			int predict_id = predict_class_index.add(predict_label);
			Set<String> predict_sentences = null;
			if (predict_class_sentence_map.containsKey(predict_id))
				predict_sentences = predict_class_sentence_map.get(predict_id);
			else
				predict_sentences = new TreeSet<String>();
			predict_sentences.add(sentence);
			predict_class_sentence_map.put(predict_id, predict_sentences);
		}
		inFile.close();
		
		// Sized from the indexers after all lines are read, so ids run from 0 to size-1.
		double[][] alignScores = new double[true_class_index.size()][predict_class_index.size()];
		
		for (int true_id = 0; true_id < true_class_index.size(); true_id++) {
			for (int predict_id = 0; predict_id < predict_class_index.size(); predict_id++) {
				// Sets hold sentence text, so identical sentences on different lines count once in
				// an overlap.
				Set<String> sentences_for_true_class = true_class_sentence_map.get(true_id);
				Set<String> sentences_for_predict_class = predict_class_sentence_map.get(predict_id);
				
				Set<String> intersection = new TreeSet<String>(sentences_for_true_class);
				intersection.retainAll(sentences_for_predict_class);		
				
				int overlap = intersection.size();
				// Example: 3 sentences shared by a true and a predicted class over 10 lines gives
				// 0.3.
				double prob = (double)overlap / total;
				alignScores[true_id][predict_id] = prob;
			}
		}		
		
		return new Triple<Indexer<String>, Indexer<String>, double[][]>(true_class_index, predict_class_index, alignScores);
	}
	
	/**
	 * Matches true classes to predicted classes from the overlap matrix, then re-reads the same
	 * file to measure top-k hits.
	 */
	public static void alignClassAndEvaluate() throws IOException {
		String inpath = "/5mb/e/qaRanker01/cluster/data/caixa/caixa.cluster";
		
		Triple<Indexer<String>, Indexer<String>, double[][]> alignScoreComponent = calculateAlignmentScore(inpath);
		Indexer<String> true_class_index = alignScoreComponent.getFirst();
		Indexer<String> predict_class_index = alignScoreComponent.getSecond();
		double[][] alignScores = alignScoreComponent.getThird();
		
		// 1) generate mapping using bipartite matching
		Bipartite_Matching task = new Bipartite_Matching(true_class_index.size(), predict_class_index.size());
		// Each cell's weight is the overlap score, with rows as true classes and columns as
		// predicted classes.
		for (int i = 0; i < alignScores.length; i++) {
			for (int j = 0; j < alignScores[i].length; j++)
				task.setWeight(i, j, alignScores[i][j]);
		}
		// perform the matching
		int[] matches = task.getMatching();
		
		// Both directions are kept, but only predict2true_map is read below.
		Map<String, String> true2predict_map = new TreeMap<String, String>();
		Map<String, String> predict2true_map = new TreeMap<String, String>();
		
		// i is the index of the true class, matches[i] the index of the predicted class
		for (int i = 0; i < matches.length; i++) {
			// matches[i] is read as the predicted-class index paired with true class i.
			String true_class = true_class_index.getObject(i);			
			String predict_class = predict_class_index.getObject(matches[i]);
			
			true2predict_map.put(true_class, predict_class);
			predict2true_map.put(predict_class, true_class);
			
			System.out.println(true_class + " <==> " + predict_class);
		}
		
		// 2) evaluate top-k accuracy
		int total = 0;
		// Ten cutoffs; correct holds, for each k, how many lines scored a hit within the first k
		// ranked labels.
		List<Integer> k_values = Arrays.asList(1, 2, 3, 4, 5, 6, 7, 8, 9, 10);
		Map<Integer, Integer> correct = new TreeMap<Integer, Integer>();
		
		BufferedReader inFile = IOUtils.build_UTF8_InputStream(inpath);
		String line = "";
		while ((line = inFile.readLine()) != null) {
			total += 1;
			String[] items = line.split("\t");
			String sentence = items[0];			
			String true_labels_String = items[1];
			String predict_label = items[2];
			String predict_labels_String = items[3];
			
			List<String> true_labels = Arrays.asList(true_labels_String.substring(1, true_labels_String.length()-1).split(", "));
			List<String> predict_labels = Arrays.asList(predict_labels_String.substring(1, predict_labels_String.length()-1).split(", "));
			
			// Walks the ranked predictions in order; a label with no matched true class maps to
			// null and cannot hit.
			for (int i = 0; i < predict_labels.size(); i++) {
				String mapped_class = predict2true_map.get(predict_labels.get(i));
				
				if (true_labels.contains(mapped_class)) {
					for (int k : k_values) {
						// The first hit at rank i counts for every k above i. Example: i = 2 adds
						// one to k = 3 through 10 but not to k = 1 or 2.
						if (i < k) {
							int count = 0;
							if (correct.containsKey(k))
								count = correct.get(k);
							correct.put(k, count + 1);
						}
					}
					// only need to know the first occurrence
					break;
				}
			}
		}
		inFile.close();
		
		for (int k : k_values) {
			// A k with no hits reads as 0, and each count is divided by the number of lines.
			double accuracy = (double)(correct.containsKey(k) ? correct.get(k) : 0) / total;
			System.out.println("top-" + k + "\t" + accuracy);
		}	
	}
	
	/**
	 * Runs only the evaluation; the two file-building steps must already have produced the cluster
	 * file.
	 */
	public static void main(String[] args) throws IOException {
		alignClassAndEvaluate();
		
		System.out.println("DONE!");
	}
}
