/*
 * Prepares tab-separated sentence-classification data. parallelProcess splits an input file into
 * contiguous batches, runs each batch through its own CoreNLP pipeline via process, and writes the
 * tokenized lines. The other static methods convert, split, subsample or relabel datasets. The
 * grouping methods share one pattern: read every line into a TreeMap keyed by its first
 * tab-separated column, so labels are visited in sorted order, shuffle each label's list, then
 * write a prefix of it. main parses -in, -out and -numThreads and runs only parallelProcess.
 */
package renviza.watson.senenceClassification;

import org.kohsuke.args4j.CmdLineException;
import org.kohsuke.args4j.CmdLineParser;
import org.kohsuke.args4j.Option;

import edu.stanford.nlp.pipeline.StanfordCoreNLP;
import edu.stanford.nlp.util.PropertiesUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Semaphore;

import renviza.threads.WorkQueue;
import renviza.util.IOUtils;
import renviza.util.NumUtils;
import renviza.watson.wea.factoid.json.ProcessWithCoreNLP;

public class ProcessDataSet {
	/**
	 * Expects each line as label, tab, text, with an optional third column. The text is replaced
	 * by the first string returned from processWithWordSplit and the line is rebuilt with tabs, so
	 * a line without a tab makes items[1] throw ArrayIndexOutOfBoundsException.
	 */
	public static List<String> process(List<String> lines, StanfordCoreNLP pipeline) {
		List<String> result = new ArrayList<String>();
		for (String line : lines) {
			String[] items = line.split("\t");
			String toks = ProcessWithCoreNLP.processWithWordSplit(items[1], pipeline, false).get(0);
			String outString = items[0] + "\t" + toks;
			// Only the third column is carried over; any fourth or later column is not written.
			if (items.length >= 3)
				outString += "\t" + items[2];
			result.add(outString);
		}
		return result;
	}

	public static void parallelProcess(String inPath, String outPath, int numThreads) throws IOException {
		final List<String> lines = IOUtils.readLines(inPath);
		System.out.println("Number of instances is: " + lines.size());
		// Each worker gets batchSize consecutive lines, so the number of batches is at most
		// numThreads.
		int batchSize = NumUtils.upperBound((float) lines.size() / numThreads);
		WorkQueue wq = new WorkQueue(numThreads);
		final Semaphore sem = new Semaphore(1);
		final List<String> results = new ArrayList<String>();
		for (int i = 0; i < numThreads; i++) {
			// With 10 lines, 4 threads and a batch size of 3, the batches are [0,3), [3,6), [6,9)
			// and [9,10); a start at or past the end is skipped so no worker gets an empty range.
			final int start = i * batchSize;
			if (start >= lines.size())
				continue;
			int end = start + batchSize;
			if (end > lines.size())
				end = lines.size();
			// Copies into final locals because the anonymous Runnable can only capture final or
			// effectively final values.
			final int fend = end;
			final int curBatch = i;
			wq.execute(new Runnable() {
				@Override
				public void run() {
					// each worker builds its own pipeline
					StanfordCoreNLP pipeline = new StanfordCoreNLP(PropertiesUtils.asProperties("annotators",
							"tokenize, ssplit, pos, lemma, ner", "tokenize.language", "en"));
					List<String> curLines = new ArrayList<String>();
					for (int j = start; j < fend; j++)
						curLines.add(lines.get(j));
					// Tokenization runs outside the lock, so workers only contend for the short
					// append below.
					List<String> curResults = process(curLines, pipeline);
					try {
						// The one-permit semaphore serializes addAll on the shared ArrayList.
						// Batches are appended in the order workers reach this point, so output
						// line order can differ from input order.
						sem.acquire();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					results.addAll(curResults);
					sem.release();
				}
			});

		}
		// The output is written only after finishWork returns, from whatever the workers added to
		// results.
		wq.finishWork();
		BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outPath);
		for (String line : results)
			outFile.write(line + "\n");
		outFile.close();
	}

	public static void processTrec(String inpath, String outpath) throws IOException {
		// trec -> tsv
		List<String> lines = IOUtils.readLines(inpath);
		BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outpath);
		for (String line : lines) {
			// Splits at the first space: "A B C" is written as "A", tab, "B C".
			int position = line.indexOf(" ");
			String label = line.substring(0, position).trim();
			String question = line.substring(position).trim();
			outFile.write(label + "\t" + question + "\n");
		}
		outFile.close();

	}

	public static void splitTrainIntoDev(String baseDir) throws IOException {
		// TreeMap keys keep labels in sorted order, which fixes the order labels are written in.
		Map<String, List<String>> label_instances = new TreeMap<String, List<String>>();
		BufferedReader inFile = IOUtils.build_UTF8_InputStream(baseDir + "/train_org.tsv");
		String line = "";
		while ((line = inFile.readLine()) != null) {
			String label = line.split("\t")[0];
			List<String> instances = null;
			if (label_instances.containsKey(label))
				instances = label_instances.get(label);
			else
				instances = new ArrayList<String>();
			instances.add(line);
			// The put is needed for a newly created list; for an existing list it stores the same
			// reference again.
			label_instances.put(label, instances);
		}
		inFile.close();

		BufferedWriter trainFile = IOUtils.build_UTF8_OutputStream(baseDir + "/train.tsv");
		BufferedWriter devFile = IOUtils.build_UTF8_OutputStream(baseDir + "/dev.tsv");
		for (String label : label_instances.keySet()) {
			List<String> instances = label_instances.get(label);
			// Each label is shuffled independently, so the dev sample is drawn per label rather
			// than from the whole file.
			NumUtils.shuffle(instances);
			NumUtils.shuffle(instances);
			NumUtils.shuffle(instances);
			// Each label sends its first 500 shuffled lines to dev and the rest to train. A label
			// with 1200 lines gives 500 and 700, and one with 300 lines goes entirely to dev.
			for (int i = 0; i < 500 && i < instances.size(); i++)
				devFile.write(instances.get(i) + "\n");
			for (int i = 500; i < instances.size(); i++)
				trainFile.write(instances.get(i) + "\n");
		}
		trainFile.close();
		devFile.close();
	}

	// build an imbalanced set: the k-th label keeps up to 1000 * 2^k instances
	public static void unbalanceDataset() throws IOException {
		String inpath = "/gpfs/dcc01/n17/jdoe1/sentence_classification/ag_news_csv/train.tok";
		String outpath = "/gpfs/dcc01/n17/jdoe1/sentence_classification/imbalance2/train.tok";
		Map<String, List<String>> label_instances = new TreeMap<String, List<String>>();
		BufferedReader inFile = IOUtils.build_UTF8_InputStream(inpath);
		String line = "";
		while ((line = inFile.readLine()) != null) {
			String label = line.split("\t")[0];
			List<String> instances = null;
			if (label_instances.containsKey(label))
				instances = label_instances.get(label);
			else
				instances = new ArrayList<String>();
			instances.add(line);
			label_instances.put(label, instances);
		}
		inFile.close();
		int num = 0;
		BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outpath);
		for (String label : label_instances.keySet()) {
			// num is incremented before it is used, so the first label in sorted order is capped
			// at 2000, the second at 4000 and the third at 8000; a label with fewer lines keeps
			// all of them.
			num++;
			List<String> instances = label_instances.get(label);
			NumUtils.shuffle(instances);
			NumUtils.shuffle(instances);
			NumUtils.shuffle(instances);
			System.out.println(label + "\t" + instances.size() + "\t" + 1000 * Math.pow(2, num));
			for (int i = 0; i < 1000 * Math.pow(2, num) && i < instances.size(); i++)
				outFile.write(instances.get(i) + "\n");
		}
		outFile.close();
	}

	public static String fineGrainedLabel(double value) {
		// Five bins of width 0.2, each closed on the right, with 0 joining the first: 0.2 gives
		// "0", 0.21 gives "1", 1.0 gives "4".
		if (value >= 0 && value <= 0.2)
			return "0";
		else if (value > 0.2 && value <= 0.4)
			return "1";
		else if (value > 0.4 && value <= 0.6)
			return "2";
		else if (value > 0.6 && value <= 0.8)
			return "3";
		else if (value > 0.8 && value <= 1)
			return "4";
		// Values below 0, above 1, or NaN match no bin and return null.
		return null;
	}

	public static String polarityLabel(double value) {
		// For example 0.7 gives "1", 0.4 gives "0", and 0.5 gives null, so the band above 0.4 up
		// to 0.6 has no polarity.
		if (value > 0.6)
			return "1";
		else if (value <= 0.4)
			return "0";
		return null;
	}

	public static void processStanfordSentimentTreebank() throws IOException {
		String sentPath = "/u/jdoe/jdoe1/sentence_classification/SST/stanfordSentimentTreebank/datasetSentences.txt";
		String splitPath = "/u/jdoe/jdoe1/sentence_classification/SST/stanfordSentimentTreebank/datasetSplit.txt";
		String phrasePath = "/u/jdoe/jdoe1/sentence_classification/SST/stanfordSentimentTreebank/dictionary.txt";
		String sentimentPath = "/u/jdoe/jdoe1/sentence_classification/SST/stanfordSentimentTreebank/sentiment_labels.txt";
		// Read sentences, phrases and labels, then write the split files

		Map<String, String> phrase_ID_map = new TreeMap<String, String>();
		BufferedReader inFile = IOUtils.build_UTF8_InputStream(phrasePath);
		// Each of the four input files starts with a header line, which this readLine discards
		// before the loop.
		String line = inFile.readLine();
		while ((line = inFile.readLine()) != null) {
			// Dictionary lines are phrase|id; split takes a regular expression, so the pipe is
			// escaped.
			String[] items = line.split("\\|");
			String phrase = items[0].trim();
			String id = items[1];
			phrase_ID_map.put(phrase, id);
		}
		inFile.close();
		Map<String, Double> ID_label_map = new TreeMap<String, Double>();
		inFile = IOUtils.build_UTF8_InputStream(sentimentPath);
		line = inFile.readLine();
		while ((line = inFile.readLine()) != null) {
			String[] items = line.split("\\|");
			String id = items[0];
			double sentiment = Double.valueOf(items[1]);
			ID_label_map.put(id, sentiment);
		}
		inFile.close();

		Map<String, String> ID_sentence_map = new TreeMap<String, String>();
		inFile = IOUtils.build_UTF8_InputStream(sentPath);
		line = inFile.readLine();
		while ((line = inFile.readLine()) != null) {
			String[] items = line.split("\t");
			String id = items[0];
			String sentence = items[1].trim();
			ID_sentence_map.put(id, sentence);
		}
		inFile.close();
		String baseDir = "/u/jdoe/jdoe1/sentence_classification/SST2";
		BufferedWriter trainFile = IOUtils.build_UTF8_OutputStream(baseDir + "/train.tok");
		BufferedWriter devFile = IOUtils.build_UTF8_OutputStream(baseDir + "/dev.tok");
		BufferedWriter testFile = IOUtils.build_UTF8_OutputStream(baseDir + "/test.tok");
		inFile = IOUtils.build_UTF8_InputStream(splitPath);
		line = inFile.readLine();
		while ((line = inFile.readLine()) != null) {
			// Split lines are sentence id, comma, split code: code 1 goes to train, 3 to dev and 2
			// to test.
			String[] items = line.split(",");
			String sentID = items[0];
			String label = items[1];
			BufferedWriter outFile = null;
			if (label.equals("1"))
				outFile = trainFile;
			else if (label.equals("3"))
				outFile = devFile;
			else if (label.equals("2"))
				outFile = testFile;
			String sentence = ID_sentence_map.get(sentID);
			// The sentence is looked up in the phrase dictionary with -LRB- and -RRB- turned back
			// into parentheses, while the written line keeps the original form.
			String phraseID = phrase_ID_map.get(sentence.replace("-LRB-", "(").replace("-RRB-", ")"));
			// A sentence with no dictionary entry is printed and left out of every output file.
			if (phraseID == null) {
				System.out.println(sentence.replace("-LRB-", "(").replace("-RRB-", ")"));
				continue;
			}
			double sentiment = ID_label_map.get(phraseID);
			// label now holds the binary polarity instead of the split code; a neutral score
			// returns null and the sentence is dropped.
			label = polarityLabel(sentiment);
			if (label == null)
				continue;
			outFile.write(label + "\t" + sentence + "\n");
		}
		inFile.close();

		trainFile.close();
		devFile.close();
		testFile.close();
	}

	public static void addID(String inpath, String outpath, String prefix) throws IOException {
		BufferedReader inFile = IOUtils.build_UTF8_InputStream(inpath);
		BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outpath);
		int num = 0;
		String line = "";
		while ((line = inFile.readLine()) != null) {
			// IDs count from zero within each call: prefix "dev" gives dev-0, dev-1 and so on.
			outFile.write(line + "\t" + prefix + "-" + num + "\n");
			num++;
		}
		inFile.close();
		outFile.close();
	}

	public static void partialTraining(double ratio) throws IOException {
		// generate partial training set of ag_news
		String inpath = "/gpfs/dcc01/n17/jdoe1/sentence_classification/ag_news_csv/train.tok";
		// The directory number is ratio times ten, cast to int; for example 0.5 gives p5.
		String outpath = "/u/jdoe/jdoe1/sentence_classification/partial/p" + (int) (ratio * 10) + "/train.tok";
		System.out.println(outpath);
		Map<String, List<String>> label_instances = new TreeMap<String, List<String>>();
		BufferedReader inFile = IOUtils.build_UTF8_InputStream(inpath);
		String line = "";
		while ((line = inFile.readLine()) != null) {
			String label = line.split("\t")[0];
			List<String> instances = null;
			if (label_instances.containsKey(label))
				instances = label_instances.get(label);
			else
				instances = new ArrayList<String>();
			instances.add(line);
			label_instances.put(label, instances);
		}
		inFile.close();

		BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outpath);
		for (String label : label_instances.keySet()) {
			List<String> instances = label_instances.get(label);
			NumUtils.shuffle(instances);
			NumUtils.shuffle(instances);
			NumUtils.shuffle(instances);
			// Each label keeps the floor of its size times ratio from its shuffled lines, so class
			// proportions are kept. For example, 1000 lines at 0.5 keep 500.
			int size = (int) (instances.size() * ratio);
			System.out.println(label + "\t" + size);
			for (int i = 0; i < size; i++)
				outFile.write(instances.get(i) + "\n");
		}
		outFile.close();
	}

	/**
	 * args4j fills these fields in main; only -in is required.
	 */
	@Option(name = "-in", usage = "inpath path", required = true)
	public String inPath = null;
	@Option(name = "-out", usage = "outpat path")
	public String outPath = null;
	/**
	 * Also sets how many batches parallelProcess cuts the input into.
	 */
	@Option(name = "-numThreads", usage = "outpat path")
	public int numThreads = 15;

	public static void main(String[] args) throws IOException {
		ProcessDataSet cmdOptions = new ProcessDataSet();
		CmdLineParser cmdParser = new CmdLineParser(cmdOptions);
		try {
			// On a parse error the usage is printed and the process exits with status -1 before
			// any processing.
			cmdParser.parseArgument(args);
		} catch (CmdLineException e) {
			e.printStackTrace();
			System.out.println("---------------ProcessDataSet ---------------");
			System.out.println("Usages:");
			cmdParser.printUsage(System.out);
			System.out.println("----------------------------------------------------------------------");
			System.exit(-1);
		}
		parallelProcess(cmdOptions.inPath, cmdOptions.outPath, cmdOptions.numThreads);
		System.out.println("DONE!");
	}
}
