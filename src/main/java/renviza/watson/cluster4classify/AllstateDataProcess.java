/*
 * Runs offline preparation steps on tab-separated FAQ files where column 0 is an ID, column 1 the
 * text and column 2 a bracketed label list such as "[a, b]". The steps are label statistics, a
 * shuffled re-split into test, dev and train files, a check of which dev labels appear in train,
 * input for clustering, projecting majority training labels onto unlabeled sentences of each
 * cluster, sentence cleanup, word-vector cropping, and merged files for label propagation.
 * toLabels is the shared parser for column 2 and is also used by ReduceMultiLabelInstance. split
 * writes the newsplit train, dev and test files that coverage, build_data_for_clustering,
 * label_clusters and build_files_for_label_propagation read, so it has to run before them. main
 * runs only the label propagation step.
 */
package renviza.watson.cluster4classify;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import renviza.datastructure.Counter;
import renviza.datastructure.SortAlgorithm;
import renviza.util.IOUtils;
import renviza.util.NumUtils;
import renviza.watson.WordVectorAligner;
import renviza.watson.learning2rank.CropWordVectors;
import renviza.watson.wea.common.WordVectorCrop;

public class AllstateDataProcess {
	/**
	 * Takes the union of labels from the three original files into a sorted set, so a label used
	 * in several files is printed and counted once.
	 */
	public static void statistics() throws IOException {
		String trainPath = "/5mb/e/qaRanker01/learn2rank/data/FAQ/allstate.train.tsv";
		String devPath = "/5mb/e/qaRanker01/learn2rank/data/FAQ/allstate.dev1.tsv";
		String testPath = "/5mb/e/qaRanker01/learn2rank/data/FAQ/allstate.dev2.tsv";
		Set<String> labels = new TreeSet<String>();
		labels.addAll(allLabels(trainPath));
		labels.addAll(allLabels(devPath));
		labels.addAll(allLabels(testPath));
		System.out.println(labels);
		System.out.println(labels.size());
	}

	/**
	 * Removes at most one leading "[" and one trailing "]" and then splits on ", ". For example,
	 * "[a, b]" gives [a, b]. "[]" gives a one-element list holding the empty string, because
	 * splitting "" yields [""]. The result comes from Arrays.asList, so it is fixed-size and
	 * callers must not add to it.
	 */
	public static List<String> toLabels(String line) {
		if (line.startsWith("["))
			line = line.substring(1);
		if (line.endsWith("]"))
			line = line.substring(0, line.length() - 1);
		return Arrays.asList(line.split(", "));
	}

	public static Set<String> allLabels(String inpath) throws IOException {
		Set<String> labels = new TreeSet<String>();
		BufferedReader inFile = IOUtils.build_UTF8_InputStream(inpath);
		String line = "";
		while ((line = inFile.readLine()) != null) {
			// A line with fewer than three tab-separated fields makes items[2] throw
			// ArrayIndexOutOfBoundsException.
			String[] items = line.split("\t");
			List<String> curLabels = toLabels(items[2]);
			labels.addAll(curLabels);
		}
		inFile.close();
		return labels;
	}

	/**
	 * Groups whole lines by label across all three files, so a line with two labels is counted
	 * under both. Output is one "label<TAB>count" line per label in sorted order.
	 */
	public static void label_instance_count() throws IOException {
		List<String> filenames = Arrays.asList(
				new String[] { "/5mb/e/qaRanker01/learn2rank/data/FAQ/allstate.train.tsv",
						"/5mb/e/qaRanker01/learn2rank/data/FAQ/allstate.dev1.tsv",
						"/5mb/e/qaRanker01/learn2rank/data/FAQ/allstate.dev2.tsv", });

		Map<String, List<String>> label_instances_map = new TreeMap<String, List<String>>();
		for (String filename : filenames) {
			BufferedReader inFile = IOUtils.build_UTF8_InputStream(filename);
			String line = "";
			while ((line = inFile.readLine()) != null) {
				String[] items = line.split("\t");
				List<String> curLabels = toLabels(items[2]);
				for (String label : curLabels) {
					List<String> instances = null;
					if (label_instances_map.containsKey(label))
						instances = label_instances_map.get(label);
					else
						instances = new ArrayList<String>();
					instances.add(line);
					// The put is needed only when the list was just created; for an existing label
					// it re-stores the same list.
					label_instances_map.put(label, instances);
				} // end for
			} // end while
			inFile.close();
		} // end for filename

		for (String label : label_instances_map.keySet()) {
			List<String> instances = label_instances_map.get(label);
			System.out.println(label + "\t" + instances.size());
		}
	}

	/**
	 * Pools every line of the three original files, shuffles the pool, and deals it out by
	 * position. Lines are copied unchanged, so the .csv outputs still hold tab-separated fields.
	 */
	public static void split() throws IOException {
		List<String> filenames = Arrays.asList(
				new String[] { "/5mb/e/qaRanker01/learn2rank/data/FAQ/allstate.train.tsv",
						"/5mb/e/qaRanker01/learn2rank/data/FAQ/allstate.dev1.tsv",
						"/5mb/e/qaRanker01/learn2rank/data/FAQ/allstate.dev2.tsv", });

		List<String> allLines = new ArrayList<String>();

		for (String filename : filenames) {
			BufferedReader inFile = IOUtils.build_UTF8_InputStream(filename);
			String line = "";
			while ((line = inFile.readLine()) != null) {
				allLines.add(line);
			}
			inFile.close();
		}

		NumUtils.shuffle(allLines);
		NumUtils.shuffle(allLines);
		NumUtils.shuffle(allLines);
		NumUtils.shuffle(allLines);

		String testPath = "/5mb/e/qaRanker01/learn2rank/data/FAQ/newsplit/allstate.test.csv";
		String devPath = "/5mb/e/qaRanker01/learn2rank/data/FAQ/newsplit/allstate.dev.csv";
		String trainPath = "/5mb/e/qaRanker01/learn2rank/data/FAQ/newsplit/allstate.train.csv";

		BufferedWriter testFile = IOUtils.build_UTF8_OutputStream(testPath);
		BufferedWriter devFile = IOUtils.build_UTF8_OutputStream(devPath);
		BufferedWriter trainFile = IOUtils.build_UTF8_OutputStream(trainPath);

		// Index 0–199 goes to test, 200–399 to dev and the rest to train; 1000 lines give
		// 200/200/600. With 300 lines, train receives nothing.
		for (int i = 0; i < allLines.size(); i++) {
			BufferedWriter outFile = null;
			if (i < 200)
				outFile = testFile;
			else if (i < 400)
				outFile = devFile;
			else
				outFile = trainFile;
			outFile.write(allLines.get(i) + "\n");
		}
		testFile.close();
		devFile.close();
		trainFile.close();
	}

	/**
	 * Counts dev lines that share at least one label with the set of labels seen in train. A line
	 * with labels [x, y] counts as covered if only y occurs in train.
	 */
	public static void coverage() throws IOException {
		String testPath = "/5mb/e/qaRanker01/learn2rank/data/FAQ/newsplit/allstate.test.csv";
		String devPath = "/5mb/e/qaRanker01/learn2rank/data/FAQ/newsplit/allstate.dev.csv";
		String trainPath = "/5mb/e/qaRanker01/learn2rank/data/FAQ/newsplit/allstate.train.csv";

		Set<String> labels = allLabels(trainPath);

		BufferedReader devFile = IOUtils.build_UTF8_InputStream(devPath);
		String line = "";

		int total = 0;
		int covered = 0;

		while ((line = devFile.readLine()) != null) {
			total++;
			String[] items = line.split("\t");
			List<String> curLabels = toLabels(items[2]);
			boolean isContain = false;
			for (String label : curLabels) {
				if (labels.contains(label)) {
					isContain = true;
					break;
				}
			}
			if (isContain)
				covered++;
		}
		devFile.close();

		System.out.println("total is " + total);
		System.out.println("covered is " + covered);
		// The cast makes this float division, so an empty dev file prints NaN instead of throwing.
		System.out.println("ratio is " + (float) covered / total);
	}

	/**
	 * Writes one "ID<TAB>text" line per sentence. Train IDs become "l_" plus the original ID, and
	 * each unlabeled line becomes "ul_" plus its 0-based position, with the whole line used as
	 * text.
	 */
	public static void build_data_for_clustering() throws IOException {
		String trainPath = "/5mb/e/qaRanker01/learn2rank/data/FAQ/newsplit/allstate.train.csv";
		String unlabeledPath = "/5mb/e/qaRanker01/sent_sim/data/allstate.unlabeled";

		String outpath = "/5mb/e/qaRanker01/learn2rank/data/FAQ/newsplit/allstate.data4cluster";
		BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outpath);

		BufferedReader trainFile = IOUtils.build_UTF8_InputStream(trainPath);
		String line = "";

		while ((line = trainFile.readLine()) != null) {
			String[] items = line.split("\t");
			String ID = "l_" + items[0];
			String text = items[1];
			outFile.write(ID + "\t" + text + "\n");
		}
		trainFile.close();

		BufferedReader unlabeledFile = IOUtils.build_UTF8_InputStream(unlabeledPath);
		line = "";
		int num = 0;
		while ((line = unlabeledFile.readLine()) != null) {
			String ID = "ul_" + num;
			outFile.write(ID + "\t" + line + "\n");
			num++;
		}
		unlabeledFile.close();

		outFile.close();
	}

	/**
	 * Reads lines of ID, text and cluster, and groups the texts by cluster in sets, so repeated
	 * texts in a cluster count once. Train sentences are matched to clusters by exact text, not by
	 * ID.
	 */
	public static void label_clusters() throws IOException {
		// ID text cluster
		String clusterPath = "/5mb/e/qaRanker01/learn2rank/data/FAQ/newsplit/allstate.cluster500";
		Map<String, Set<String>> cluster_sentences_map = new TreeMap<String, Set<String>>();
		BufferedReader inFile = IOUtils.build_UTF8_InputStream(clusterPath);
		String line = "";
		while ((line = inFile.readLine()) != null) {
			String[] items = line.split("\t");
			String text = items[1];
			String cluster = items[2];
			Set<String> sentences = null;
			if (cluster_sentences_map.containsKey(cluster))
				sentences = cluster_sentences_map.get(cluster);
			else
				sentences = new TreeSet<String>();
			sentences.add(text);
			cluster_sentences_map.put(cluster, sentences);
		} // end while
		inFile.close();

		String trainPath = "/5mb/e/qaRanker01/learn2rank/data/FAQ/newsplit/allstate.train.csv";
		Set<String> allSentences = new TreeSet<String>();
		// A text that occurs on several train lines keeps the union of all its labels.
		Map<String, Set<String>> sentences_labels_map = new TreeMap<String, Set<String>>();
		inFile = IOUtils.build_UTF8_InputStream(trainPath);
		line = "";
		while ((line = inFile.readLine()) != null) {
			String[] items = line.split("\t");
			String text = items[1];
			allSentences.add(text);
			List<String> curLabels = toLabels(items[2]);
			Set<String> labels = null;
			if (sentences_labels_map.containsKey(text))
				labels = sentences_labels_map.get(text);
			else
				labels = new TreeSet<String>();
			labels.addAll(curLabels);
			sentences_labels_map.put(text, labels);
		} // end while
		inFile.close();

		String outpath = "/5mb/e/qaRanker01/learn2rank/data/FAQ/newsplit/allstate.cluster500.labeled";
		int num = 0;
		BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outpath);
		for (String cluster : cluster_sentences_map.keySet()) {
			Set<String> sentences = cluster_sentences_map.get(cluster);
			// Each training sentence adds one count to every label it carries. For example,
			// sentences labeled {a} and {a, b} give a=2 and b=1.
			Counter<String> labelCounter = new Counter<String>();
			for (String sentence : sentences) {
				// only consider training sample
				if (!allSentences.contains(sentence))
					continue;

				// This lookup cannot return null, because allSentences and sentences_labels_map
				// are filled from the same train texts.
				Set<String> labels = sentences_labels_map.get(sentence);
				for (String label : labels)
					labelCounter.add(label);
			} // end for sentence
			// A cluster with no training sentence gets no label, and none of its sentences are
			// written.
			if (labelCounter.size() == 0)
				System.out.println(cluster + " was not aligned.");
			else {

				List<String> cur_labels = new ArrayList<String>();
				List<Double> scores = new ArrayList<Double>();
				for (String label : labelCounter.keySet()) {
					double count = labelCounter.getCount(label);
					cur_labels.add(label);
					scores.add(count);
				}
				// Reorders the labels together with their counts, and the label placed first is
				// assigned to the cluster; which one that is depends on the ordering BubbleSort
				// produces.
				SortAlgorithm.BubbleSort(scores, cur_labels);

				String alignedLabel = cur_labels.get(0);
				int cur_num = 0;
				for (String sentence : sentences) {
					// only consider unlabel sample
					if (allSentences.contains(sentence))
						continue;

					// num runs across all clusters, so the "ul_" IDs in the output are unique and
					// are not the IDs from the cluster file.
					outFile.write("ul_" + num + "\t" + sentence + "\t" + alignedLabel + "\n");
					num++;
					cur_num++;
				}
				System.out.println(cluster + " was aligned to " + alignedLabel + " " + cur_num + " samples.");
			}
		} // end for cluster
		outFile.close();
	}

	/**
	 * Drops everything up to the first ">" when a line starts with "<s>". When a line ends with
	 * "</s>", it cuts at the first "<" left in the line. Then it trims, so "<s> hello </s>"
	 * becomes "hello".
	 */
	public static void build_unlabled_data() throws IOException {
		String inpath = "/5mb/e/qaRanker01/learn2rank/data/FAQ/newsplit/sentence.all.clean.en";
		String outpath = "/5mb/e/qaRanker01/learn2rank/data/FAQ/newsplit/sentences.clean";

		List<String> allLines = IOUtils.readLines(inpath);
		BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outpath);
		for (String line : allLines) {
			if (line.startsWith("<s>"))
				line = line.substring(line.indexOf(">") + 1);
			if (line.endsWith("</s>"))
				line = line.substring(0, line.indexOf("<"));
			outFile.write(line.trim() + "\n");
		}
		outFile.close();
	}

	/**
	 * Loads the full vector file, then collects a vocabulary from the three original allstate
	 * files, the allstate unlabeled file and the clustered sentence file. It writes vectors for
	 * that vocabulary only into one binary file.
	 */
	public static void crop_wordvec__allstate() throws IOException {
		String wordVecPath = "/nls/p/1193/ws/ws/watson/wea_data/competition4/preprocessed/word2vec/WEA_english_new_vectors_300.bin";
		String wordVecType = "word2vec";

		System.out.print("Loading word vector ... ");
		WordVectorAligner wordvec = new WordVectorAligner(wordVecPath, wordVecType);
		System.out.print(wordvec.getWordSize());
		System.out.println(" DONE!");

		List<String> domains = Arrays.asList(new String[] { "allstate", });
		List<String> names = Arrays.asList(new String[] { "train", "dev1", "dev2" });

		String baseDir = "/5mb/e/qaRanker01/learn2rank/data/FAQ/";

		for (String domain : domains) {

			System.out.print("Collecting vocabulary ... ");

			Set<String> vocab = new TreeSet<String>();
			for (String name : names) {
				String inpath = baseDir + domain + "." + name + ".tsv";
				vocab.addAll(CropWordVectors.collectAllWords(inpath));
			}

			String unlabeled = "/5mb/e/qaRanker01/sent_sim/data/" + domain + ".unlabeled";
			vocab.addAll(CropWordVectors.collectAllWords(unlabeled));

			unlabeled = "/5mb/e/qaRanker01/learn2rank/data/FAQ/newsplit/sentences.clean.cluster";
			vocab.addAll(CropWordVectors.collectAllWords(unlabeled));

			System.out.println(vocab.size() + " DONE!");

			String outPath = "/5mb/e/qaRanker01/learn2rank/data/FAQ/newsplit/" + domain + ".cropped_word_vec2.bin";
			WordVectorCrop.crop_to_bin_file(wordvec, vocab, outPath);
		} // end for domain
	}// end function

	/**
	 * Writes two files in the same order: unlabeled first, then train. Only the second file then
	 * also receives dev and test.
	 */
	public static void build_files_for_label_propagation() throws IOException {
		String unlabeledPath = "/5mb/e/qaRanker01/sent_sim/data/allstate.unlabeled";
		String trainPath = "/5mb/e/qaRanker01/learn2rank/data/FAQ/newsplit/allstate.train.csv";
		String devPath = "/5mb/e/qaRanker01/learn2rank/data/FAQ/newsplit/allstate.dev.csv";
		String testPath = "/5mb/e/qaRanker01/learn2rank/data/FAQ/newsplit/allstate.test.csv";

		List<String> unlabeledSentences = IOUtils.readLines(unlabeledPath);
		List<String> trainSentences = IOUtils.readLines(trainPath);
		List<String> devSentences = IOUtils.readLines(devPath);
		List<String> testSentences = IOUtils.readLines(testPath);

		String outPath1 = "/5mb/e/qaRanker01/learn2rank/data/FAQ/newsplit/allstate.combine.train_unlabeled";
		String outPath2 = "/5mb/e/qaRanker01/learn2rank/data/FAQ/newsplit/allstate.combine.train_dev_test_unlabeled";

		BufferedWriter outFile1 = IOUtils.build_UTF8_OutputStream(outPath1);
		BufferedWriter outFile2 = IOUtils.build_UTF8_OutputStream(outPath2);

		// add unlabeled data
		for (int i = 0; i < unlabeledSentences.size(); i++) {
			String sentence = unlabeledSentences.get(i);
			// Unlabeled lines get ID "u-" plus their 0-based index and the placeholder label
			// column "None". This keeps all lines at three tab-separated fields.
			String outLine = "u-" + i + "\t" + sentence + "\tNone";
			outFile1.write(outLine + "\n");
			outFile2.write(outLine + "\n");
		}

		// add train data
		for (String sentence : trainSentences) {
			// The prefix is joined to the whole line, so only the ID field changes, e.g.
			// "12<TAB>text<TAB>[a]" becomes "train-12<TAB>text<TAB>[a]", and the label column is
			// kept.
			String outLine = "train-" + sentence;
			outFile1.write(outLine + "\n");
			outFile2.write(outLine + "\n");
		}

		// add dev data
		for (String sentence : devSentences) {
			String outLine = "dev-" + sentence;
			outFile2.write(outLine + "\n");
		}

		// add test data
		for (String sentence : testSentences) {
			String outLine = "test-" + sentence;
			outFile2.write(outLine + "\n");
		}

		outFile2.close();
		outFile1.close();
	}

	public static void main(String args[]) throws IOException {
		build_files_for_label_propagation();

		System.out.println("DONE!");
	}
}
