/*
 * Ranks candidate answers for each question by aligning their tab-separated tokens with a
 * word-vector aligner and turning the alignment into IDF-weighted features. main loads function
 * words, word vectors and IDF weights. It then either tunes three weights with Powell, applies
 * given weights, or tunes on one set and tests on another. collectQuestionAnswers groups answer
 * and polarity lines under their question, and both collectTrainSamples and rank run alignQAPair
 * over that map. rank scores with the first three features, sorts the candidates and hands the
 * polarity order for each question to QAEvaluater for accuracy, MAP and MRR. The static ignore set
 * is shared by all these steps and grows when main reads the function-word file.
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
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;

import renviza.datastructure.Pair;
import renviza.datastructure.SortAlgorithm;
import renviza.datastructure.Triple;
import renviza.optimization.Powell;
import renviza.util.IOUtils;
import renviza.util.NumUtils;
import renviza.watson.wea.common.ExternalResourceReader;

/**
 * Given a question answer list.
 * Using the word vector file to align all words in two sentences
 * Use different features to train ranking models
 */
public class WordVectorQuestionAnswerRanker {

	/**
	 * Path of tab-separated question tokens, one candidate per line; used only by the
	 * parametertune and test modes, since all reads its own dev and test files.
	 */
	@Option(name = "-q")
	public String questionPath;

	@Option(name = "-a")
	public String answerPath;

	@Option(name = "-p")
	public String polarityPath;

	/**
	 * All three rank calls in main write their ranked dump to this path, including both calls in
	 * the all mode.
	 */
	@Option(name = "-o")
	public String outPath = "";

	@Option(name = "-wordAlign")
	public String wordAlignPath;

	@Option(name = "-wordvec")
	public String wordVecPath = "/nls/p/1193/ws/ws/word2vec/data/download/glove.42B.300d.txt.gz";

	@Option(name = "-funcWords")
	String funtionalWordPath = "/nls/p/1193/ws/ws/watson/bothPositiveAndNegative/en.spont";

	@Option(name = "-wordFreq")
	public String wordFreqPath = "/nls/p/1167/ws/en-us_es-es/01062015/voc/en-us.voc.mergedBase.freq";

	/**
	 * Only parametertune, test and all do work; any other value loads the resources and then only
	 * prints DONE.
	 */
	@Option(name = "-mode")
	public String mode = "parametertune";

	/**
	 * Weights of similarity, unaligned penalty and exact match that rank uses in test mode; the
	 * other modes tune their own.
	 */
	@Option(name = "-alpha")
	public double alpha;

	@Option(name = "-beta")
	public double beta;

	@Option(name = "-gammar")
	public double gammar;
	
	/**
	 * Tokens skipped during alignment and feature scoring; the set is static and mutable, and main
	 * adds each trimmed, lowercased line of the function-word file.
	 */
	public static Set<String> ignoreWordsSet = new HashSet<String>(Arrays.asList("''", "``", "?", "how", "that", "been", "who", "what", // question words
			"why", "where"));

	public static void main(String[] args) throws IOException {
		WordVectorQuestionAnswerRanker options = new WordVectorQuestionAnswerRanker();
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
		
		// load functional words to ignore
		BufferedReader sInFile = IOUtils.build_UTF8_InputStream(options.funtionalWordPath);
		String line1 = "";
		while((line1=sInFile.readLine())!=null){
			// Lowercasing matches the callers, which lowercase both sentences before alignment, so
			// set lookups compare like with like.
			ignoreWordsSet.add(line1.trim().toLowerCase());
		}
		sInFile.close();

		System.out.print("Loading word vector ... ");
		WordVectorAligner wordvec = new WordVectorAligner(options.wordVecPath);
		System.out.println("DONE!");

		System.out.print("Building word IDF table ... ");
		Map<String, Double> word_prob_map = ExtractAbeThesisData.buildWordIDFMap(options.wordFreqPath);
		System.out.println("DONE!");

		if (options.mode.equals(("parametertune"))) {
			// parameter tuning mode
			System.out.println("collectQuestionAnswers ... ");
			Map<String, List<Pair<String, String>>> question_answers_polarity_map = collectQuestionAnswers(options.questionPath,
					options.answerPath, options.polarityPath);

			System.out.println("collectTrainSamples ... ");
			// Feature lists come out in the TreeMap's key order, one inner list per question,
			// which is the grouping QAEvaluater receives.
			List<List<Pair<List<Double>, String>>> trainSamples = collectTrainSamples(question_answers_polarity_map, wordvec,
					word_prob_map, ignoreWordsSet);

			QAEvaluater qaEval = new QAEvaluater(trainSamples);

			// parameter training
			double[] weights = new double[3];
			// Unseeded, so the starting weights in [0,1), and with them the tuned result, can
			// differ between runs.
			Random rand = new Random();
			for (int i = 0; i < 3; i++) {
				weights[i] = rand.nextFloat();
			}
			Powell.debug = true;
			System.out.println("Powell training ... ");
			// rank below reads whatever values weights holds once this constructor returns.
			new Powell(qaEval, weights, 1.0e-5);
			
			// apply the parameter
			System.out.println("Testing ... ");
			Triple<Double, Double, Double> result = rank(question_answers_polarity_map, weights[0], weights[1], weights[2], wordvec,
					word_prob_map, ignoreWordsSet, options.outPath);
			System.out.println("Accuracy\tMAP\tMRR");
			System.out.println(result.getFirst() + "\t" + result.getSecond() + "\t" + result.getThird());
			System.out.println(weights[0]+"\t"+weights[1]+"\t"+weights[2]);
		} else if (options.mode.equals(("test"))) {
			// test mode
			System.out.println("collectQuestionAnswers ... ");
			Map<String, List<Pair<String, String>>> question_answers_polarity_map = collectQuestionAnswers(options.questionPath,
					options.answerPath, options.polarityPath);

			System.out.println("Testing ... ");
			Triple<Double, Double, Double> result = rank(question_answers_polarity_map, options.alpha, options.beta, options.gammar, wordvec,
					word_prob_map, ignoreWordsSet, options.outPath);
			System.out.println("Accuracy\tMAP\tMRR");
			System.out.println(result.getFirst() + "\t" + result.getSecond() + "\t" + result.getThird());
		} else if (options.mode.equals("all")) {
			// parameter tuning and test
			String baseDir = "/nls/p/1193/ws/ws/watson/TRECQAData/";

			System.out.println("collect QuestionAnswers from dev set ... ");
			Map<String, List<Pair<String, String>>> question_answers_polarity_map = collectQuestionAnswers(baseDir + "dev.question",
					baseDir + "dev.answer", baseDir + "dev.polarity");

			System.out.println("collect TrainSamples ... ");
			List<List<Pair<List<Double>, String>>> trainSamples = collectTrainSamples(question_answers_polarity_map, wordvec,
					word_prob_map, ignoreWordsSet);

			QAEvaluater qaEval = new QAEvaluater(trainSamples);

			// parameter training
			double[] weights = new double[3];
			for (int i = 0; i < 3; i++) {
				weights[i] = NumUtils.randomWeight(0.1);
			}
			Powell.debug = true;
			System.out.println("Powell training ... ");
			new Powell(qaEval, weights, 1.0e-5);

			// apply the parameter
			System.out.println("Testing on dev set ... ");
			Triple<Double, Double, Double> result = rank(question_answers_polarity_map, weights[0], weights[1], weights[2], wordvec,
					word_prob_map, ignoreWordsSet, options.outPath);
			System.out.println("Accuracy\tMAP\tMRR");
			System.out.println(result.getFirst() + "\t" + result.getSecond() + "\t" + result.getThird());
			System.out.println(weights[0] + "\t" + weights[1] + "\t" + weights[2]);

			System.out.println("collect QuestionAnswers from test set ... ");
			// The weights tuned on the dev set are reused unchanged on the test set.
			question_answers_polarity_map = collectQuestionAnswers(baseDir + "test.question", baseDir + "test.answer", baseDir + "test.polarity");

			System.out.println("Testing ... ");
			result = rank(question_answers_polarity_map, weights[0], weights[1], weights[2], wordvec, word_prob_map, ignoreWordsSet, options.outPath);
			System.out.println("Accuracy\tMAP\tMRR");
			System.out.println(result.getFirst() + "\t" + result.getSecond() + "\t" + result.getThird());
		}

		System.out.println("DONE!");
	}

	/**
	 * Returns an 18-value feature list and a readable alignment dump. The first three values are
	 * IDF-weighted similarity, weighted unaligned penalty and weighted exact-match share, each
	 * divided by the IDF sum of content words. Then come three values for each of five content
	 * words, taken in the order left by the parallel sort on IDF: alignment score, IDF if aligned,
	 * and their product.
	 */
	public static Pair<List<Double>, String> alignQAPair(String[] sentence1, String[] sentence2, WordVectorAligner wordvec,
			Map<String, Double> word_prob_map, Set<String> ignoreWordsSet) {
		Pair<List<Integer>, List<Double>> pair = wordvec.alignSentence(sentence1, sentence2, ignoreWordsSet);
		List<Double> alignedScores = pair.getSecond();
		List<Integer> alignedPositions = pair.getFirst(); // get the aligned word in sentence 2 for each word in sentence 1
		double similarity = 0.0; // the weighted similarity
		double unweightedSimilarity = 0.0;
		String wordvecAlignment = "";
		double weightedUnalignedPenalty = 0.0;
		double exactMatchScore = 0.0; // the weighted sum of exact match words
		List<Integer> questionAlignments = new ArrayList<Integer>();
		double contentWords = 0.0;
		String idfTable = "";
		int unalignedWords = 0;

		List<Double> idfScores = new ArrayList<Double>(alignedScores.size());
		List<Double> contentWordAlignmentScores = new ArrayList<Double>(alignedScores.size());
		// alignedScores sets the loop bound, so sentence1 and alignedPositions must have at least
		// that many entries.
		for (int i = 0; i < alignedScores.size(); i++) {
			String word = sentence1[i];

			// A null set makes every word count as content.
			if (ignoreWordsSet == null || !ignoreWordsSet.contains(word)) {
				double wordWeight = ExternalResourceReader.getIDFScore(word, word_prob_map);
				contentWords += wordWeight;
				idfTable += "\t" + word + ":" + String.format("%.3f", wordWeight);
				double s = alignedScores.get(i);
				idfScores.add(wordWeight);
				contentWordAlignmentScores.add(s);
				// A score of exactly 0.0 marks a word the aligner left unaligned; its IDF goes to
				// the penalty and no position is recorded, so dispersion only sees aligned words.
				if (s == 0.0) {
					weightedUnalignedPenalty += wordWeight;
					unalignedWords++;
				} else {
					int alignedPosition = alignedPositions.get(i);
					String alignedWord = sentence2[alignedPosition];
					questionAlignments.add(alignedPosition);
					similarity += s * wordWeight; // weighted similarity
					unweightedSimilarity += s;
					// Exact matches also add to similarity; e.g. a word with IDF 4.0 aligned to
					// itself at score 1.0 adds 4.0 to both sums.
					if (alignedWord.equals(word)) {
						exactMatchScore += wordWeight;
					}

					wordvecAlignment += sentence1[i] + " === " + alignedWord + "\t" + "Sim=" + String.format("%.3f", s) + "\t" + "IDFWeight="
							+ String.format("%.3f", wordWeight) + "\n";
				}
			}
		}
		double dispersion = 0.0;
		for (int i = 1; i < questionAlignments.size(); i++) {
			// Adjacent answer positions add zero; e.g. positions 2, 3, 7 give gaps 0 and 3, so the
			// sum is 9 and its square root 3. Positions come in sentence1 order, so backward jumps
			// count by their absolute size.
			double positionDiff = (Math.abs(questionAlignments.get(i) - questionAlignments.get(i - 1)) - 1);
			dispersion += positionDiff * positionDiff;
		}
		dispersion = Math.sqrt(dispersion);
		double averageDispersion = 7.0; // TODO: when is a dispersion of 0 ideal?
		// contentWords is a sum of IDF weights, not a word count, so this term subtracts the
		// number of aligned words from a weight sum; e.g. contentWords 5.0 with two alignments
		// adds 3.0 times 7.0, which is 21.0.
		dispersion += (contentWords - questionAlignments.size()) * averageDispersion;
		// Caps dispersion at 300 before it is divided by contentWords.
		if(dispersion>300){
			dispersion = 300;
		}
		// The dump shows the raw sums, taken before the normalisation below.
		wordvecAlignment = "similarity=" + String.format("%.3f", similarity) + ", dispersion=" + String.format("%.3f", dispersion) + ", penalty="
				+ String.format("%.3f", weightedUnalignedPenalty) +

				"\nIDFs: " + idfTable.trim() + "\n" + wordvecAlignment;

		// three overall scores
		double defaultNum = 0.0;
		// With no content words these divisions give NaN or infinity, which the check below
		// replaces with 0.0, so the check must come after them.
		similarity /= contentWords;
		weightedUnalignedPenalty /= contentWords;
		dispersion /= contentWords;
		exactMatchScore /= contentWords;
		if(contentWords == 0.0){
			similarity = defaultNum;
			weightedUnalignedPenalty = defaultNum;
			dispersion = defaultNum;
			exactMatchScore = defaultNum;
		}
		// rank reads indexes 0, 1 and 2 as similarity, penalty and exact match, so this order must
		// be kept.
		List<Double> scores = new ArrayList<Double>();
		scores.add(similarity);
		scores.add(weightedUnalignedPenalty);
		scores.add(exactMatchScore);

		// the word alignment score of each important (i.e., high IDF) word
		SortAlgorithm.BubbleSort(idfScores, contentWordAlignmentScores);
		int importanceNum = 5;
		for (int i = 0; i < importanceNum; i++) {
			double curScore = 0.0;
			double curIDFScore = 0.0;
			// Zero padding keeps the list at 3 + 5 * 3 = 18 values when there are fewer than five
			// content words.
			if (i < contentWordAlignmentScores.size()) {
				curScore = contentWordAlignmentScores.get(i);
				curIDFScore = idfScores.get(i);
			}
			scores.add(curScore);

			// E.g. score 0.8 at IDF 4.0 adds 0.8, 4.0 and 3.2; an unaligned word adds three zeros.
			double curAligned = (curScore > 0.0) ? 1.0 : 0.0;
			scores.add(curAligned * curIDFScore);
			scores.add(curAligned * curIDFScore * curScore);
		}

		return new Pair<List<Double>, String>(scores, wordvecAlignment);
	}

	/**
	 * Reads the three files in lockstep and groups (answer, polarity) pairs under their question
	 * line in file order. Question lines are used untrimmed as keys, so only identical lines share
	 * an entry; answers and polarities are trimmed. The TreeMap gives a sorted, repeatable key
	 * order, which collectTrainSamples and rank both iterate.
	 */
	public static Map<String, List<Pair<String, String>>> collectQuestionAnswers(String questionPath, String answerPath,
			String polarityPath) throws IOException {
		Map<String, List<Pair<String, String>>> question_answers_polarity_map = new TreeMap<String, List<Pair<String, String>>>();
		BufferedReader questionInFile = IOUtils.build_UTF8_InputStream(questionPath);
		BufferedReader answerInFile = IOUtils.build_UTF8_InputStream(answerPath);
		BufferedReader polarityInFile = IOUtils.build_UTF8_InputStream(polarityPath);
		String line = "";
		try {
		while ((line = questionInFile.readLine()) != null) {
			String question = line;
			// If the answer or polarity file has fewer lines than the question file, readLine
			// returns null and trim throws NullPointerException; the finally block still closes
			// all three readers.
			String answer = answerInFile.readLine().trim();
			String polarity = polarityInFile.readLine().trim();

			List<Pair<String, String>> candidates = null;
			if (question_answers_polarity_map.containsKey(question)) {
				candidates = question_answers_polarity_map.get(question);
			} else {
				candidates = new ArrayList<Pair<String, String>>();
			}
			candidates.add(new Pair<String, String>(answer, polarity));
			question_answers_polarity_map.put(question, candidates);
		}
		} finally {
		questionInFile.close();
		answerInFile.close();
		polarityInFile.close();
		}

		return question_answers_polarity_map;
	}

	/**
	 * For each candidate answer, calculate its feature values, and pair them with the answer polarity to form
	 * the training sample
	 */
	public static List<List<Pair<List<Double>, String>>> collectTrainSamples(
			Map<String, List<Pair<String, String>>> question_answers_polarity_map, WordVectorAligner wordvec,
			Map<String, Double> word_prob_map, Set<String> ignoreWordsSet) {
		// The outer list follows the map's key order and the inner list follows candidate order,
		// so each feature list stays paired with its polarity label.
		List<List<Pair<List<Double>, String>>> trainSamples = new ArrayList<List<Pair<List<Double>, String>>>(
				question_answers_polarity_map.size());
		for (String question : question_answers_polarity_map.keySet()) {
			// Tokens are tab-separated and lowercased to match the lowercase ignore set.
			String[] sentence1 = question.toLowerCase().split("\t");
			List<Pair<String, String>> candidates = question_answers_polarity_map.get(question);
			List<Pair<List<Double>, String>> trainSamplesForEachQuestion = new ArrayList<Pair<List<Double>, String>>(candidates.size());
			for (Pair<String, String> pair : candidates) {
				String answer = pair.getFirst();
				String[] sentence2 = answer.toLowerCase().split("\t");
				String polarity = pair.getSecond();
				Pair<List<Double>, String> result = alignQAPair(sentence1, sentence2, wordvec, word_prob_map, ignoreWordsSet);

				trainSamplesForEachQuestion.add(new Pair<List<Double>, String>(result.getFirst(), polarity));
			}
			trainSamples.add(trainSamplesForEachQuestion);
		}

		return trainSamples;
	}

	/**
	 * Scores each candidate as alpha times similarity minus beta times penalty minus gammar times
	 * exact match. It writes each candidate's dump in sorted order, with a separator after each
	 * question. It returns accuracy, MAP and MRR computed from the polarity order of every
	 * question.
	 */
	public static Triple<Double, Double, Double> rank(Map<String, List<Pair<String, String>>> question_answers_polarity_map, double alpha,
			double beta, double gammar, WordVectorAligner wordvec, Map<String, Double> word_prob_map, Set<String> ignoreWordsSet, String outPath)
			throws IOException {
		BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outPath);

		List<List<String>> polarityList = new ArrayList<List<String>>(question_answers_polarity_map.size());
		for (String question : question_answers_polarity_map.keySet()) {
			String[] sentence1 = question.toLowerCase().split("\t");
			List<Pair<String, String>> candidates = question_answers_polarity_map.get(question);
			List<Double> scores = new ArrayList<Double>(candidates.size());
			List<String> outStrings = new ArrayList<String>(candidates.size());
			for (Pair<String, String> pair : candidates) {
				String answer = pair.getFirst();

				String[] sentence2 = answer.toLowerCase().split("\t");
				String polarity = pair.getSecond();
				Pair<List<Double>, String> result = alignQAPair(sentence1, sentence2, wordvec, word_prob_map, ignoreWordsSet);

				List<Double> features = result.getFirst();
				// Only the first three features enter the score; e.g. features 0.6, 0.2 and 0.1
				// with weights 1, 1 and 1 give 0.3.
				double score = alpha * features.get(0) - beta * features.get(1) - gammar * features.get(2);
				scores.add(score);
				String outString = result.getSecond();
				// The polarity must stay on the third line, because it is parsed back out after
				// sorting.
				outString = question + "\n" + answer + "\n" + polarity + "\n" + "overall score: " + score + "\n" + outString;
				outStrings.add(outString);
			}
			// Sorts the scores and reorders the dump strings in parallel, so each dump follows its
			// score.
			SortAlgorithm.BubbleSort(scores, outStrings);
			List<String> polarities = new ArrayList<String>(scores.size());
			for (String outString : outStrings) {
				outFile.write(outString + "\n");
				// Recovers the polarity from the third line, which relies on the question and
				// answer holding no newline; this holds because both came from readLine.
				String polarity = outString.split("\n")[2].trim();
				polarities.add(polarity);
			}
			polarityList.add(polarities);
			outFile.write("================================================\n");
		}
		outFile.close();
		return QAEvaluater.calcualte_accuracy_MAP_MRR(polarityList);
	}
}
