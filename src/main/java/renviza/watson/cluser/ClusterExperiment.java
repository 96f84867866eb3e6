/*
 * Clusters labelled sentences with k-means and scores the clusters against the gold labels.
 * experiment reads sentence/label lines, builds an IDF table and a capped vocabulary, and turns
 * each sentence into a dense or tf-idf sparse point. It then clusters with k equal to the number
 * of distinct labels. Clusters are paired one-to-one with true labels by a bipartite matching over
 * overlap fractions. That pairing drives both the per-cluster dump file and the top-k accuracy
 * printed at the end, while EnglishTest and SpanishTest only fix inputs and call experiment.
 */
package renviza.watson.cluser;

import java.io.BufferedWriter;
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
import renviza.datastructure.SortAlgorithm;
import renviza.util.IOUtils;
import renviza.watson.WordVectorAligner;
import renviza.watson.cluser.algorithm.DataPoint;
import renviza.watson.cluser.algorithm.KMeans;
import renviza.watson.cluser.algorithm.Sentence2DataPoint;
import renviza.watson.wea.common.ExternalResourceReader;

public class ClusterExperiment {

	/**
	 * Returns, for each whitespace-separated token, log(N / df), where N is the number of
	 * sentences and df is how many sentences contain the token. For example, 100 sentences with a
	 * word in 10 of them gives log(10) ≈ 2.30, and a word present in every sentence gives 0. The
	 * ignore-word set is not applied here, so stop words get scores too.
	 */
	public static Map<String, Double> collectIDFTable(List<String> sentences) {

		Map<String, Double> idfTable = new TreeMap<>();

		// iterate all sentence to count the occurrence of each word
		for (String sentence : sentences) {
			String[] words = sentence.split("\\s+");
			// The set makes a word repeated inside one sentence count once, which is what document
			// frequency needs.
			Set<String> uniqueWords = new TreeSet<>(Arrays.asList(words));
			for (String word : uniqueWords) {

				double count = 0;
				if (idfTable.containsKey(word)) {
					count = idfTable.get(word);
				}

				idfTable.put(word, count + 1);
			}
		}

		int total = sentences.size();

		// iterate all words to calculate the idf score

		for (String word : idfTable.keySet()) {
			double count = idfTable.get(word);
			// total is an int but count is a double, so the division is floating point; Math.log
			// is the natural logarithm.
			double idfScore = Math.log(total / count);
			// Replacing the count with the score in place is allowed during keySet iteration
			// because no key is added or removed.
			idfTable.put(word, idfScore);
		}

		return idfTable;

	}

	/**
	 * A type of "dense" averages word vectors from wordvec; any other value builds tf-idf
	 * bag-of-words points over the vocabulary. ignoreWordsSet may be null, which means no word is
	 * skipped. Each input line needs at least two tab-separated fields.
	 */
	public static void experiment(String inpath, String outpath, String type, Set<String> ignoreWordsSet,
			WordVectorAligner wordvec) throws IOException {

		// =========================================================================
		// read the sentences
		// =========================================================================
		System.out.print("Reading sentences ... ");
		List<String> allLines = IOUtils.readLines(inpath);
		List<String> sentences = new ArrayList<String>(allLines.size());

		List<List<String>> labels = new ArrayList<List<String>>();
		Set<String> labelSet = new TreeSet<>();

		for (String line : allLines) {
			String[] items = line.split("\t");
			// Only the working copy is lowercased; allLines keeps the original text, which is what
			// the output file prints.
			String sentence = items[0].toLowerCase();

			String curLabelsString = items[1];
			// Strips an optional surrounding bracket pair, so "[a, b]" and "a, b" both yield the
			// labels a and b; the separator must be exactly a comma plus a space.
			if (curLabelsString.startsWith("[")) {
				curLabelsString = curLabelsString.substring(1);
			}

			if (curLabelsString.endsWith("]")) {
				curLabelsString = curLabelsString.substring(0, curLabelsString.length() - 1);
			}

			List<String> curLabels = Arrays.asList(curLabelsString.split(", "));

			sentences.add(sentence);
			labels.add(curLabels);
			// labelSet holds the distinct labels across all lines, and its size later becomes k
			// for clustering.
			labelSet.addAll(curLabels);
		}

		System.out.println("DONE!");
		System.out.println("Number of sentences is " + sentences.size());
		System.out.println("Number of labels is " + labelSet.size());

		// =========================================================================
		// calculate IDF scores
		// =========================================================================

		System.out.print("Building idf table ... ");
		// IDF is computed from the same sentences that are clustered, after lowercasing.
		Map<String, Double> IDFScoreTable = collectIDFTable(sentences);
		System.out.println("DONE!");

		// =========================================================================
		// build vocabulary
		// =========================================================================

		System.out.print("Collecting vocabulary ... ");

		Map<String, Integer> wordCountMap = new TreeMap<String, Integer>();

		for (String sentence : sentences) {
			for (String word : sentence.split("\\s+")) {
				// Ignored words are left out of the vocabulary counts, so they never get a
				// vocabulary entry.
				if (ignoreWordsSet != null && ignoreWordsSet.contains(word)) {
					continue;
				}

				int count = 0;

				if (wordCountMap.containsKey(word)) {
					count = wordCountMap.get(word);
				}

				wordCountMap.put(word, count + 1);
			}

		}

		List<String> allWords = new ArrayList<String>(wordCountMap.keySet().size());
		List<Double> wordCounts = new ArrayList<Double>(wordCountMap.keySet().size());

		for (String word : wordCountMap.keySet()) {
			int count = wordCountMap.get(word);
			allWords.add(word);
			wordCounts.add((double) count);
		}

		// SortAlgorithm reorders wordCounts and allWords together so each word stays beside its
		// count; the vocabulary below takes the first maxSize words of that order.
		SortAlgorithm.BubbleSort(wordCounts, allWords);

		int maxSize = 10000;
		Indexer<String> vocabulary = new Indexer<String>();
		// Caps the vocabulary at 10000 entries; a smaller corpus keeps every counted word.
		for (int i = 0; i < maxSize && i < allWords.size(); i++) {
			vocabulary.add(allWords.get(i));
		}
		System.out.println("DONE!");

		// =========================================================================
		// transform sentences to data points
		// =========================================================================

		System.out.print("Transform sentences into data points ... ");
		List<DataPoint> points = new ArrayList<DataPoint>();

		for (String sentence : sentences) {
			DataPoint point = null;

			// The dense branch needs wordvec to be non-null; the sparse branch does not pass it
			// on.
			if (type.equals("dense")) {
				point = Sentence2DataPoint.getSentenceVector(sentence, wordvec, IDFScoreTable, ignoreWordsSet);
			} else {
				point = Sentence2DataPoint.BagOfWordPoint(sentence, vocabulary, "tfidf", IDFScoreTable, ignoreWordsSet);
			}

			points.add(point);
		}

		System.out.println("DONE!");

		// =========================================================================
		// Run clustering algorithms
		// =========================================================================
		System.out.println("Start clustering.");
		// The distance setting lives in a static field of KMeans, so it is shared by every KMeans
		// call in the process and must be set before clustering starts.
		KMeans.distanceType = "euclidean";
		int iterations = 10;
		boolean useKMeansPP = true;
		boolean useEpsilon = true;

		// k equals the number of distinct true labels, so a one-to-one pairing of clusters and
		// labels is possible; the iteration cap of 10, k-means++ seeding and the epsilon flag are
		// fixed here.
		DataPoint[] centroids = KMeans.KMeansClustering(points, labelSet.size(), iterations, useKMeansPP, useEpsilon);

		// =========================================================================
		// Convert to bipartite matching algorithm
		// =========================================================================
		System.out.print("Calculate relations between predict labels and true labels ... ");
		// assignment.get(i) is the cluster index of points.get(i); points, sentences, labels and
		// allLines share the same index i throughout.
		List<Integer> assignment = KMeans.assignmentStep(points, centroids);

		Indexer<String> true_class_index = new Indexer<String>();
		Indexer<String> predict_class_index = new Indexer<String>();

		Map<Integer, Set<Integer>> true_class_sentence_map = new TreeMap<Integer, Set<Integer>>();
		Map<Integer, Set<Integer>> predict_class_sentence_map = new TreeMap<Integer, Set<Integer>>();

		for (int i = 0; i < points.size(); i++) {
			List<String> true_labels = labels.get(i);
			for (String true_label : true_labels) {

				// Indexer.add returns the label's id. The score loops below walk ids from 0 to
				// size-1 and read both maps by those ids.
				int true_id = true_class_index.add(true_label);
				Set<Integer> true_sentences = null;

				if (true_class_sentence_map.containsKey(true_id)) {
					true_sentences = true_class_sentence_map.get(true_id);
				} else {
					true_sentences = new TreeSet<Integer>();
				}
				true_sentences.add(i);
				true_class_sentence_map.put(true_id, true_sentences);
			}

			// Cluster indices are turned into strings so they can use the same Indexer and map
			// handling as true labels; the same strings are looked up in predict2true_map when
			// scoring predictLabels output.
			String predict_label = assignment.get(i) + "";
			int predict_id = predict_class_index.add(predict_label);

			Set<Integer> predict_sentences = null;

			if (predict_class_sentence_map.containsKey(predict_id)) {
				predict_sentences = predict_class_sentence_map.get(predict_id);
			} else {
				predict_sentences = new TreeSet<Integer>();
			}
			predict_sentences.add(i);

			predict_class_sentence_map.put(predict_id, predict_sentences);

		}

		int total = points.size();

		double[][] alignScores = new double[true_class_index.size()][predict_class_index.size()];

		for (int true_id = 0; true_id < true_class_index.size(); true_id++) {
			for (int predict_id = 0; predict_id < predict_class_index.size(); predict_id++) {

				Set<Integer> sentences_for_true_class = true_class_sentence_map.get(true_id);
				Set<Integer> sentences_for_predict_class = predict_class_sentence_map.get(predict_id);

				Set<Integer> intersection = new TreeSet<Integer>(sentences_for_true_class);
				intersection.retainAll(sentences_for_predict_class);
				int overlap = intersection.size();

				// The score is the fraction of all sentences that both carry the true label and
				// sit in the cluster; for example, 12 shared sentences out of 400 gives 0.03.
				double prob = overlap / (double) total;

				alignScores[true_id][predict_id] = prob;
			}
		}
		System.out.println("DONE!");
		System.out.println("Aligning cluster labels ... ");

		Bipartite_Matching task = new Bipartite_Matching(true_class_index.size(), predict_class_index.size());
		for (int i = 0; i < alignScores.length; i++) {
			for (int j = 0; j < alignScores[i].length; j++) {
				task.setWeight(i, j, alignScores[i][j]);
			}
		}

		// matches is indexed by true-label id and holds the paired cluster id. Both directions are
		// stored because the dump walks clusters while the accuracy step maps cluster labels back
		// to true labels.
		int[] matches = task.getMatching();

		Map<String, String> true2predict_map = new TreeMap<String, String>();
		Map<String, String> predict2true_map = new TreeMap<String, String>();

		for (int i = 0; i < matches.length; i++) {

			String true_class = true_class_index.getObject(i);
			String predict_class = predict_class_index.getObject(matches[i]);

			true2predict_map.put(true_class, predict_class);
			predict2true_map.put(predict_class, true_class);

			System.out.println(true_class + " <==> " + predict_class);
		}

		// For each cluster in id order, writes its original lines and then the original lines of
		// the true label paired with it, so the two groups can be compared side by side.
		BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outpath);
		for (Integer predict_class : predict_class_sentence_map.keySet()) {
			Set<Integer> predict_sentences = predict_class_sentence_map.get(predict_class);
			String preidct_class_label = predict_class_index.getObject(predict_class);

			String true_class_label = predict2true_map.get(preidct_class_label);
			Integer true_class = true_class_index.getIndex(true_class_label);
			Set<Integer> true_sentences = true_class_sentence_map.get(true_class);

			outFile.write("======predict cluster label: " + preidct_class_label + "======\n");
			for (int i : predict_sentences) {
				outFile.write(allLines.get(i) + "\n");
			}
			outFile.write("======mapped true cluster label: " + true_class_label + "======\n");
			for (int i : true_sentences) {
				outFile.write(allLines.get(i) + "\n");
			}
			outFile.write("\n\n");

		}
		outFile.close();

		System.out.println("Calculate ... ");
		List<Integer> k_values = Arrays.asList(1, 2, 3, 4, 5, 6, 7, 8, 9, 10);
		Map<Integer, Integer> correct = new TreeMap<Integer, Integer>();
		// A sentence counts as correct at top-k when the first ranked prediction whose mapped true
		// label is among its gold labels sits at position j < k. For example, a first hit at j = 2
		// is counted for k = 3 through 10 but not for k = 1 or 2.
		for (int i = 0; i < points.size(); i++) {
			DataPoint point = points.get(i);
			List<String> predict_labels = KMeans.predictLabels(point, centroids);
			List<String> true_labels = labels.get(i);

			for (int j = 0; j < predict_labels.size(); j++) {
				String mapped_class = predict2true_map.get(predict_labels.get(j));

				if (true_labels.contains(mapped_class)) {
					for (int k : k_values) {

						if (j < k) {

							int count = 0;

							if (correct.containsKey(k)) {
								count = correct.get(k);
							}

							correct.put(k, count + 1);

						}
					}

					// Stopping at the first hit means a sentence adds at most one to each k.
					break;
				}
			}
		}

		for (int k : k_values) {
			// Divides by all sentences, so sentences with no hit lower every top-k score; a k with
			// no entry counts as zero.
			double accuracy = (correct.containsKey(k) ? correct.get(k) : 0) / (double) total;
			System.out.println("top-" + k + "\t" + accuracy);
		}

	}

	/**
	 * Loads English word vectors and a stop-word list, then runs the sparse tf-idf experiment on
	 * the English data.
	 */
	public static void EnglishTest() throws IOException {

		String wordVecPath = "/nls/p/1193/ws/ws/watson/wea_data/competition4/preprocessed/word2vec/WEA_english_vectors_300.bin";
		String wordVecType = "word2vec";

		System.out.print("Loading word vector ... ");
		WordVectorAligner wordvec = new WordVectorAligner(wordVecPath, wordVecType);
		System.out.println(wordvec.getWordSize());
		System.out.println("DONE!");

		String funtionalWordPath = "/nls/p/1193/ws/ws/watson/wea_data/common/en.spont";
		Set<String> ignoreWordsSet = ExternalResourceReader.readStopWordsSet(funtionalWordPath);
		System.out.println("DONE!");

		ignoreWordsSet = null;

		String inpath = "/5mb/e/qaRanker01/cluster/data/wow_en.tsv";
		String type = "sparse";
		String outpath = "/5mb/e/qaRanker01/cluster/data/output2/wow_en.debug";

		experiment(inpath, outpath, type, ignoreWordsSet, wordvec);
	}

	/**
	 * Same setup as EnglishTest with Spanish vectors and no ignore-word set.
	 */
	public static void SpanishTest() throws IOException {

		String wordVecPath = "/nls/p/1193/ws/ws/watson/wea_data/competition5/preprocessed/word2vec/WEA_spanish_vectors_300.bin";
		String wordVecType = "word2vec";

		System.out.print("Loading word vector ... ");
		WordVectorAligner wordvec = new WordVectorAligner(wordVecPath, wordVecType);
		System.out.println(wordvec.getWordSize());
		System.out.println("DONE!");

		Set<String> ignoreWordsSet = null;

		String inpath = "/5mb/e/qaRanker01/cluster/data/caixa/caixa.tsv";
		String type = "sparse";
		String outpath = "/5mb/e/qaRanker01/cluster/data/output2/caixa.debug";

		experiment(inpath, outpath, type, ignoreWordsSet, wordvec);
	}

	public static void main(String[] args) throws IOException {

		EnglishTest();
		System.out.println("DONE!");
	}

}
