/*
 * Scores predicted clusters against true classes and reports top-k accuracy. readClusters groups
 * sentences by their single true class and by their predicted class. calculateAlignmentScore turns
 * those groups into an overlap matrix, and main feeds the matrix to a bipartite matching. main
 * then re-reads the file, maps each ranked predicted label back to a true class, and counts the
 * first rank that hits. greedyAlign is a standalone alternative that pairs rows and columns by
 * repeatedly taking the largest remaining score.
 */
package renviza.watson.cluser;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import renviza.datastructure.Bipartite_Matching;
import renviza.datastructure.Indexer;
import renviza.datastructure.Pair;
import renviza.datastructure.Triple;
import renviza.util.IOUtils;

public class ClusterAligner {
	// return true and predict class sentence mapping
	public static Pair<Map<String, Set<String>>, Map<String, Set<String>>> 
			readClusters(String inpath) throws IOException {
		// Each line needs at least three tab fields: the sentence, one true class, and one
		// predicted class. Sentences are stored in TreeSets, so repeats within a class collapse.
		List<String> allLines = IOUtils.readLines(inpath);
		Map<String, Set<String>> true_class_sentence_map = new TreeMap<String, Set<String>>();
		Map<String, Set<String>> predict_class_sentence_map = new TreeMap<String, Set<String>>();
 		
		for (String line : allLines) {
			String[] items = line.split("\t");
			String sentence = items[0];
			String true_class = items[1];
			String predict_class = items[2];
			
			Set<String> sentences_for_true_class = null;
			if (true_class_sentence_map.containsKey(true_class))
				sentences_for_true_class = true_class_sentence_map.get(true_class);
			else
				sentences_for_true_class = new TreeSet<String>();
			sentences_for_true_class.add(sentence);
			true_class_sentence_map.put(true_class, sentences_for_true_class);
			
			Set<String> sentences_for_predict_class = null;
			if (predict_class_sentence_map.containsKey(predict_class))
				sentences_for_predict_class = predict_class_sentence_map.get(predict_class);
			else
				sentences_for_predict_class = new TreeSet<String>();
			sentences_for_predict_class.add(sentence);
			predict_class_sentence_map.put(predict_class, sentences_for_predict_class);
		}
					
		return new Pair<Map<String, Set<String>>, Map<String, Set<String>>>(true_class_sentence_map, predict_class_sentence_map);
	}
	
	/**
	 * Walks both key sets in sorted map order and places each overlap at the ids the indexers
	 * return.
	 */
	public static Triple<Indexer<String>, Indexer<String>, double[][]> 
		calculateAlignmentScore(Map<String, Set<String>> true_class_sentence_map, 
							    Map<String, Set<String>> predict_class_sentence_map) {
		Indexer<String> true_class_index = new Indexer<String>();
		Indexer<String> predict_class_index = new Indexer<String>();
		
		double[][] alignScores = new double[true_class_sentence_map.keySet().size()][predict_class_sentence_map.keySet().size()];
		
		// The denominator is the number of true classes. Example: 4 shared sentences with 8 true
		// classes gives 0.5.
		int total = true_class_sentence_map.keySet().size();
		
		for (String true_class : true_class_sentence_map.keySet()) {
			int true_id = true_class_index.add(true_class);
			Set<String> sentences_for_true_class = true_class_sentence_map.get(true_class);
			for (String predict_class : predict_class_sentence_map.keySet()) {
				// Called once per true class for the same predicted keys, so the id returned for a
				// given predicted class is reused for its column each time.
				int predict_id = predict_class_index.add(predict_class);
				Set<String> sentences_for_predict_class = predict_class_sentence_map.get(predict_class);
				
				Set<String> intersection = new TreeSet<String>(sentences_for_true_class);
				intersection.retainAll(sentences_for_predict_class);
				
				int overlap = intersection.size();
				double prob = (double)overlap / total;
				alignScores[true_id][predict_id] = prob;
			}
		}
		
		return new Triple<Indexer<String>, Indexer<String>, double[][]>(true_class_index, predict_class_index, alignScores);
	}
	
	// align predicted to true class
	public static Pair<List<Integer>, List<Double>> greedyAlign(double[][] alignScores) {
		// Each round scans all unused rows and columns for the largest score and fixes that pair.
		// There are at most one round per row, so no row or column is taken twice.
		Set<Integer> rows = new TreeSet<Integer>();
		Set<Integer> columns = new TreeSet<Integer>();
		Map<Integer, Integer> alignment = new TreeMap<Integer, Integer>();
		
		for (int l = 0; l < alignScores.length; l++) {
			double bestScore = 0;
			int bestRow = -1;
			int bestColumns = -1;
			for (int j = 0; j < alignScores.length; j++) {
				if (rows.contains(j))
					continue;
				
				for (int k = 0; k < alignScores[0].length; k++) {
					if (columns.contains(k))
						continue;
					// The comparison is strict and starts at 0, so only positive cells are picked.
					// Ties keep the earliest row and then the earliest column.
					if (alignScores[j][k] > bestScore) {
						bestScore = alignScores[j][k];
						bestRow = j;
						bestColumns = k;
					}
				}
			}
			// If no positive cell remains, the round adds nothing. Example: for
			// [[0.5,0.2],[0.4,0.1]], round one takes (0,0) and round two takes (1,1).
			if (bestRow != -1) {
				rows.add(bestRow);
				columns.add(bestColumns);
				alignment.put(bestRow, bestColumns);
			}
		}
		
		List<Double> alignedScores = new ArrayList<Double>(alignScores.length);
		List<Integer> alignedPoints = new ArrayList<Integer>(alignScores.length);
		// Produces one entry per row: the aligned column and its score, or -1 and 0 for a row left
		// unmatched. The example above gives [0,1] and [0.5,0.1].
		for (int i = 0; i < alignScores.length; i++) {
			int alignPoint = -1;
			double alignedScore = 0;
			
			if (alignment.get(i) != null) {
				alignPoint = alignment.get(i);
				alignedScore = alignScores[i][alignPoint];
			}
			
			alignedPoints.add(alignPoint);
			alignedScores.add(alignedScore);
		}
		
		return new Pair<List<Integer>, List<Double>>(alignedPoints, alignedScores);
	}
	
	/**
	 * Steps 1 to 4 must run in order: the matching needs the indexers and matrix, and the
	 * evaluation needs predict2true_map.
	 */
	public static void main(String[] args) throws IOException {
		String inpath = "/5mb/e/qaRanker01/cluster/data/output/dump_out";
		
		// 1) read the clusters
		Pair<Map<String, Set<String>>, Map<String, Set<String>>> clusters = readClusters(inpath);
		
		// 2) calc the alignment score, using overlap size / total
		Triple<Indexer<String>, Indexer<String>, double[][]> tmp = calculateAlignmentScore(clusters.getFirst(), clusters.getSecond());
		
		Indexer<String> true_class_index = tmp.getFirst();
		Indexer<String> predict_class_index = tmp.getSecond();
		double[][] alignScores = tmp.getThird();
		
		// 3) generate mapping using bipartite matching
		Bipartite_Matching task = new Bipartite_Matching(true_class_index.size(), predict_class_index.size());
		// Rows are true classes and columns are predicted classes, so matches[i] is read as the
		// predicted index for true class i.
		for (int i = 0; i < alignScores.length; i++) {
			for (int j = 0; j < alignScores[i].length; j++)
				task.setWeight(i, j, alignScores[i][j]);
		}

		// perform the matching
		int[] matches = task.getMatching();
		
		Map<String, String> true2predict_map = new TreeMap<String, String>();
		Map<String, String> predict2true_map = new TreeMap<String, String>();
		// If two true classes get the same predicted class, the later one overwrites it in
		// predict2true_map.
		for (int i = 0; i < matches.length; i++) {
			String true_class = true_class_index.getObject(i);			
			String predict_class = predict_class_index.getObject(matches[i]);
			
			true2predict_map.put(true_class, predict_class);
			predict2true_map.put(predict_class, true_class);
			
			System.out.println(true_class + " <==> " + predict_class);
		}
		
		// 4) evaluate top-k accuracy
		int total = 0;
		List<Integer> k_values = Arrays.asList(1, 2, 3, 4, 5, 6, 7, 8, 9, 10);
		Map<Integer, Integer> correct = new TreeMap<Integer, Integer>();
		
		BufferedReader inFile = IOUtils.build_UTF8_InputStream(inpath);
		String line = "";
		while ((line = inFile.readLine()) != null) {
			total += 1;
			String[] items = line.split("\t");
			String sentence = items[0];
			
			String true_class = items[1];
			String predict_class = items[2];
			String other = items[3];
			
			// The fourth field is a bracketed, ranked list like "[c3, c1]"; the brackets are
			// stripped before splitting on ", ".
			other = other.substring(1, other.length()-1);
			String[] labels = other.split(", ");
			
			
			for (int i = 0; i < labels.length; i++) {
				String mapped_class = predict2true_map.get(labels[i]);
				
				// Each line has only one true class, so a hit needs an exact match, and an
				// unmapped label's null never matches.
				if (true_class.equals(mapped_class)) {
					for (int k : k_values) {
						// A first hit at rank i is credited to every cutoff k greater than i.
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
			// A k with no hits reads as 0, and each count is divided by the number of lines read.
			double accuracy = (double)(correct.containsKey(k) ? correct.get(k) : 0) / total;
			System.out.println("top-" + k + "\t" + accuracy);
		}
		
		System.out.println("DONE!");
	}
}
