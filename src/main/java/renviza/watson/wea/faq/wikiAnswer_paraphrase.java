package renviza.watson.wea.faq;

import org.kohsuke.args4j.Option;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import renviza.datastructure.Counter;
import renviza.datastructure.Pair;
import renviza.datastructure.Triple;
import renviza.util.IOUtils;
import renviza.util.NumUtils;
import renviza.watson.knn.UniformFormat;
import renviza.watson.wea.factoid.QuestionTypeClassification;

public class wikiAnswer_paraphrase {
	@Option(name = "-margin", usage = ".", required = true)
	public int margin;

	@Option(name = "-minSize", usage = ".", required = true)
	public int minSize;

	@Option(name = "-out", usage = ".", required = true)
	public String outPath;

	public static void extractQuestionCluster() throws IOException {
		String inpath = "/5mb/e/qaRanker01/learn2rank/data/wikianswers-paraphrases-1.0/word_alignments.txt";
		String outpath = "/5mb/e/qaRanker01/learn2rank/data/wikianswers-paraphrases-1.0/question_clusters.txt";

		BufferedReader inFile = IOUtils.build_UTF8_InputStream(inpath);
		String line = "";
		String previous = null;
		Map<Integer, Set<String>> clusterID_sentences_map = new TreeMap<Integer, Set<String>>();
		Map<String, Integer> sentence_clusterID_map = new TreeMap<String, Integer>();

		while ((line = inFile.readLine()) != null) {
			String[] items = line.split("\t");
			String sentence1 = items[0];
			String sentence2 = items[1];

			// get cluster ID
			int clusterID = clusterID_sentences_map.size();
			if (sentence_clusterID_map.containsKey(sentence1)) {
				clusterID = sentence_clusterID_map.get(sentence1);
			}

			// get sentences in the cluster
			Set<String> allSentences = null;
			if (clusterID_sentences_map.containsKey(clusterID)) {
				allSentences = clusterID_sentences_map.get(clusterID);
			} else {
				allSentences = new TreeSet<String>();
			}

			// add two sentences
			allSentences.add(sentence1);
			allSentences.add(sentence2);
			clusterID_sentences_map.put(clusterID, allSentences);

			// map both sentences to this cluster
			sentence_clusterID_map.put(sentence1, clusterID);
			sentence_clusterID_map.put(sentence2, clusterID);
		}
		inFile.close();

		// output clusters
		BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outpath);
		for (Integer clusterID : clusterID_sentences_map.keySet()) {
			Set<String> allSentences = clusterID_sentences_map.get(clusterID);
			outFile.write("<id>" + clusterID + "</id>\n");
			for (String sentence : allSentences) {
				outFile.write(sentence + "\n");
			}
			outFile.write("\n");
		}
		outFile.close();
	}

	public static void statistics() throws IOException {
		String inpath = "/5mb/e/qaRanker01/learn2rank/data/wikianswers-paraphrases-1.0/question_clusters.txt";

		Counter<Integer> histgramCounter = new Counter<Integer>();
		BufferedReader inFile = IOUtils.build_UTF8_InputStream(inpath);
		String line = "";
		while ((line = inFile.readLine()) != null) {
			if (!line.startsWith("<id>")) {
				continue;
			}
			String curID = line;
			int count = 0;
			while (!(line = inFile.readLine()).equals("")) {
				count++;
			}
			histgramCounter.add(count);
		}
		inFile.close();
		System.out.println(histgramCounter.toString());
	}

	/**
	 * Split the whole dataset into different set
	 * 
	 * @throws Exception
	 */
	public static void splitDataSet(String inpath, String outPrefix) throws Exception {
		List<Pair<String, String>> trainSet = new ArrayList<Pair<String, String>>();
		List<Pair<String, String>> devSet = new ArrayList<Pair<String, String>>();
		List<Pair<String, String>> testSet = new ArrayList<Pair<String, String>>();

		List<Triple<String, List<String>, List<String>>> allQuestions = UniformFormat.readDocuments(inpath);

		// pick a development set
		Map<String, List<String>> cluster_sentence_map = new TreeMap<String, List<String>>();

		// get all cluster members
		for (Triple<String, List<String>, List<String>> question : allQuestions) {
			String QID = question.getFirst();
			String questionText = question.getSecond().get(0);
			String clusterID = question.getThird().get(0);

			// built map between cluster sentence
			List<String> sentences = null;
			if (cluster_sentence_map.containsKey(clusterID)) {
				sentences = cluster_sentence_map.get(clusterID);
			} else {
				sentences = new ArrayList<String>();
			}
			sentences.add(questionText);
			cluster_sentence_map.put(clusterID, sentences);
		}

		// shuffle each cluster
		for (String clusterID : cluster_sentence_map.keySet()) {
			List<String> sentences = cluster_sentence_map.get(clusterID);
			NumUtils.shuffle(sentences);
			NumUtils.shuffle(sentences);
			NumUtils.shuffle(sentences);
			for (int i = 0; i < sentences.size(); i++) {
				if (i == 0) {
					testSet.add(new Pair<String, String>(clusterID, sentences.get(i)));
				} else if (i == 1) {
					devSet.add(new Pair<String, String>(clusterID, sentences.get(i)));
				} else {
					trainSet.add(new Pair<String, String>(clusterID, sentences.get(i)));
				}
			}
		}

		String trainPath = outPrefix + ".train.xml";
		String devPath = outPrefix + ".dev.xml";
		String testPath = outPrefix + ".test.xml";
		QuestionTypeClassification.outputXML(trainSet, "train", trainPath);
		QuestionTypeClassification.outputXML(devSet, "dev", devPath);
		QuestionTypeClassification.outputXML(testSet, "test", testPath);
	}

	/**
	 * build xml files
	 * 
	 * @throws IOException
	 */
	public static void build_xml_file_4_whole_set() throws IOException {

		List<Pair<String, String>> trainSet = new ArrayList<Pair<String, String>>();

		String inpath = "/5mb/e/qaRanker01/learn2rank/data/wikianswers-paraphrases-1.0/question_clusters.txt";
		String outpath = "/5mb/e/qaRanker01/learn2rank/data/wikianswers-paraphrases-1.0/wikiAnswer.all.xml";
		BufferedReader inFile = IOUtils.build_UTF8_InputStream(inpath);
		String line = "";
		while ((line = inFile.readLine()) != null) {
			if (!line.startsWith("<id>")) {
				continue;
			}
			String clusterID = line.substring(line.indexOf(">") + 1, line.lastIndexOf("<"));
			int count = 0;
			List<String> sentences = new ArrayList<String>();
			while (!(line = inFile.readLine()).equals("")) {
				sentences.add(line);
				count++;
			}
			if (count >= 5) {
				for (int i = 0; i < sentences.size(); i++) {
					trainSet.add((new Pair<String, String>(clusterID, sentences.get(i))));
				}
			}
		}
		inFile.close();
		// output all training files
		QuestionTypeClassification.outputXML(trainSet, "all", outpath);
	}

	/**
	 * A moderate difficultset has a number of al wrong results, from which a
	 * relevant answer is picked
	 * 
	 * @param margin
	 * @param minSize
	 * @param outPath
	 * @throws IOException
	 */
	public static int extractAModerateDifficultySet(int margin, int minSize, String outPath) throws IOException {
		String clusterPath = "/5mb/e/qaRanker01/learn2rank/data/wikianswers-paraphrases-1.0/wikiAnswer.all.xml";
		String ranklistPath = "/5mb/e/qaRanker01/learn2rank/data/wikianswers-paraphrases-1.0/moderate/ranklist/train.ranklist";
		Map<String, Pair<String, String>> qid_answerkey_map = new TreeMap<String, Pair<String, String>>();
		BufferedReader inFile = IOUtils.build_UTF8_InputStream(clusterPath);
		String line = "";
		while ((line = inFile.readLine()) != null) {
			if (!line.startsWith("<id>")) {
				continue;
			}
			String qid = line.substring(line.indexOf(">") + 1, line.lastIndexOf("<"));

			line = inFile.readLine();
			String answerKey = line.substring(line.indexOf(">") + 1, line.lastIndexOf("<"));

			line = inFile.readLine(); // <text>
			line = inFile.readLine(); // text
			String text = line;
			qid_answerkey_map.put(qid, new Pair<String, String>(answerKey, text));
		}
		inFile.close();

		int totalCluster = 0;
		BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outPath);
		inFile = IOUtils.build_UTF8_InputStream(ranklistPath);
		Set<String> coveredClusters = new TreeSet<String>();
		while ((line = inFile.readLine()) != null) {
			String qid = line;
			List<String> lines = new ArrayList<String>();
			while (!(line = inFile.readLine()).equals("")) {
				lines.add(line);
			}
			String curAnwerkey = qid_answerkey_map.get(qid).getFirst();

			if (coveredClusters.contains(curAnwerkey)) {
				continue;
			}
			coveredClusters.add(curAnwerkey);

			int negative = 0;
			List<String> collectedLines = new ArrayList<String>();
			for (String candidate : lines) {
				String[] items = candidate.split("\t");
				String polarity = items[0];
				String aid = items[1];

				if (polarity.equals("0")) {
					negative++;
				} else {
					if (negative > margin) {
						collectedLines.add(aid);
						negative = 0;
					}
				}
			}
			if (collectedLines.size() > minSize) {
				totalCluster++;
				collectedLines.add(qid);
				for (String aid : collectedLines) {
					String text = qid_answerkey_map.get(aid).getSecond();
					outFile.write("<document>\n");
					outFile.write("<id>" + aid + "</id>\n");
					outFile.write("<answerkeys>" + curAnwerkey + "</answerkeys>\n");
					outFile.write("<text>\n");
					outFile.write(text + "\n");
					outFile.write("</text>\n");
					outFile.write("</document>\n");
				}
			}
		}
		inFile.close();
		outFile.close();
		return totalCluster;
	}

	/**
	 * Extract the ranking result
	 * 
	 * @throws IOException
	 */
	public static void collect(String inpath) throws IOException {
		BufferedReader inFile = IOUtils.build_UTF8_InputStream(inpath);
		String line = inFile.readLine();
		String result = inFile.readLine();
		while ((line = inFile.readLine()) != null) {
			if (!line.startsWith("top-1")) {
				continue;
			}
			result += "\t" + line.split("\t")[1];
		}
		inFile.close();
		if (result.contains("NaN")) {
			return;
		}
		System.out.println(result);
	}

	public static void main(String[] args) throws Exception {
		String inpath = "/5mb/e/qaRanker01/learn2rank/data/wikianswers-paraphrases-1.0/moderate/extract/data/faq.20.7/test.ranklist";
		UniformFormat.evaluate(inpath);

		System.out.println("DONE!");
	}
}
