/*
 * Builds LibSVM-format feature files for the train split and then the test split of a
 * sentence-pair data set. main parses the options and builds a set of words to ignore: a few fixed
 * tokens plus one lower-cased word per line of the function-word file. It then loads the word
 * vectors and the IDF map and calls generateLibSVMFileForAParapharseDataSet once per split under
 * baseDir. That method walks three line-aligned files in lockstep and aligns each pair in both
 * directions through WordVectorQuestionAnswerRanker.alignQAPair. For each pair it writes one line:
 * the polarity followed by the joined features.
 */
package renviza.watson;

import org.kohsuke.args4j.CmdLineException;
import org.kohsuke.args4j.CmdLineParser;
import org.kohsuke.args4j.Option;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import renviza.util.IOUtils;

public class GenerateLibSVMFileForParaphrseTask {
	@Option(name = "-wordvec")
	public String wordVecPath = "/nls/p/1193/ws/ws/word2vec/data/download/glove.42B.300d.txt.gz";

	@Option(name = "-funcWords")
	String funtionalWordPath = "/nls/p/1193/ws/ws/watson/bothPositiveAndNegative/en.spont";

	@Option(name = "-wordFreq")
	public String wordFreqPath = "/nls/p/1167/ws/en-us_es-es/01062015/voc/en-us.voc.mergedBase.freq";

	@Option(name = "-baseDir")
	public String baseDir = "/nls/p/1193/ws/ws/watson/ParapharseData";

	public static void main(String[] args) throws IOException {
		GenerateLibSVMFileForParaphrseTask options = new GenerateLibSVMFileForParaphrseTask();
		CmdLineParser cmdParser = new CmdLineParser(options);
		try {
			cmdParser.parseArgument(args);
		} catch (CmdLineException e) {
			System.out.println("---------------WordVectorQuestionAnswerRanker---------------");
			System.out.println("Usages:");
			cmdParser.printUsage(System.out);
			System.out.println("----------------------------------------------------------------------");
			System.exit(-1);
		}

		// read function word list.
		Set<String> ignoreWordsSet = new HashSet<String>(Arrays.asList("''", "``", "?", "that", "been"));
		// Each line is trimmed and lower-cased so it can match the lower-cased tokens produced
		// when sentences are split later.
		BufferedReader sInFile = IOUtils.build_UTF8_InputStream(options.funtionalWordPath);
		String line1 = "";
		while ((line1 = sInFile.readLine()) != null) {
			ignoreWordsSet.add(line1.trim().toLowerCase());
		}
		sInFile.close();

		System.out.print("Loading word vector ... ");
		WordVectorAligner wordvec = new WordVectorAligner(options.wordVecPath);
		System.out.println("DONE!");

		System.out.print("Building word IDF table ... ");
		Map<String, Double> word_prob_map = ExtractAbeThesisData.buildWordIDFMap(options.wordFreqPath);
		System.out.println("DONE!");

		// File names are appended directly to baseDir, so a trailing slash is added first; for
		// example "/data" becomes "/data/" and then "/data/train.s1".
		if (!options.baseDir.endsWith("/")) {
			options.baseDir = options.baseDir + "/";
		}

		System.out.print("Processing train file ... ");
		String questionPath = options.baseDir + "train.s1";
		String answerPath = options.baseDir + "train.s2";
		String polarityPath = options.baseDir + "train.polarity";
		String outPath = options.baseDir + "train.libsvm.original";
		generateLibSVMFileForAParapharseDataSet(questionPath, answerPath, polarityPath, outPath, wordvec,
				word_prob_map, ignoreWordsSet);

		System.out.println("DONE!");

		System.out.print("Processing test file ... ");

		questionPath = options.baseDir + "test.s1";
		answerPath = options.baseDir + "test.s2";
		polarityPath = options.baseDir + "test.polarity";
		outPath = options.baseDir + "test.libsvm.original";
		generateLibSVMFileForAParapharseDataSet(questionPath, answerPath, polarityPath, outPath, wordvec,
				word_prob_map, ignoreWordsSet);

		System.out.println("DONE!");
	}

	/**
	 * Reads the s1, s2 and polarity files line by line in lockstep, with the s1 file driving the
	 * loop, and overwrites outPath with one LibSVM line per pair. The s2 and polarity files need
	 * at least as many lines as s1, since a null readLine would be trimmed.
	 */
	public static void generateLibSVMFileForAParapharseDataSet(String questionPath, String answerPath,
			String polarityPath, String outPath, WordVectorAligner wordvec, Map<String, Double> word_prob_map,
			Set<String> ignoreWordsSet) throws IOException {
		BufferedReader questionInFile = null;
		BufferedReader answerInFile = null;
		BufferedReader polarityInFile = null;
		BufferedWriter outFile = null;
		try {
		questionInFile = IOUtils.build_UTF8_InputStream(questionPath);
		answerInFile = IOUtils.build_UTF8_InputStream(answerPath);
		polarityInFile = IOUtils.build_UTF8_InputStream(polarityPath);
		outFile = IOUtils.build_UTF8_OutputStream(outPath);
		String line = "";

		while ((line = questionInFile.readLine()) != null) {
			String question = line.trim();
			String answer = answerInFile.readLine().trim();
			String polarity = polarityInFile.readLine().trim();

			// no beginning tag in question and answer
			String[] sentence1 = question.toLowerCase().split("\\s+");
			String[] sentence2 = answer.toLowerCase().split("\\s+");

			// Features from aligning s1 against s2 come first and features from s2 against s1
			// follow, so this call order fixes which feature index each value gets.
			List<Double> features1 = WordVectorQuestionAnswerRanker
					.alignQAPair(sentence1, sentence2, wordvec, word_prob_map, ignoreWordsSet).getFirst();
			List<Double> features2 = WordVectorQuestionAnswerRanker
					.alignQAPair(sentence2, sentence1, wordvec, word_prob_map, ignoreWordsSet).getFirst();
			List<Double> features = new ArrayList<Double>(features1.size() + features2.size());
			features.addAll(features1);
			features.addAll(features2);

			// LibSVM indices start at 1; for example polarity "1" with features [0.5, 0.2] yields
			// "1 1:0.5 2:0.2".
			String outString = polarity;
			for (int i = 0; i < features.size(); i++) {
				outString += " " + (i + 1) + ":" + features.get(i);
			}

			outFile.write(outString.trim() + "\n");
		}

		} finally {
			// Each stream is closed only if it was opened, so a failure while opening a later file
			// still releases the earlier ones.
			if (outFile != null) {
				outFile.close();
			}
			if (questionInFile != null) {
				questionInFile.close();
			}
			if (answerInFile != null) {
				answerInFile.close();
			}
			if (polarityInFile != null) {
				polarityInFile.close();
			}
		}
	}
}
