/*
 * Scores sentence pairs for paraphrase identification and turns the scores into 0/1 predictions
 * with a threshold. Each score mixes a word-vector similarity with an alignment's dispersion and
 * its count of unaligned words. main loads function words into the static
 * DispersionAndWordSimilarityAligner.ignoreWordsSet, then loads the word vectors and the IDF map.
 * In "parametertune" mode it rescores the data for every alpha/penalty pair, keeps the best of
 * nine thresholds for each via searchBestTreshold, and prints threshold, accuracy and F1 tables.
 * In "test" mode it scores once with the given alpha, beta as the penalty and threshold.
 * scoreSentencePairs yields (report, polarity, score) triples, which testWithGivenThreshold turns
 * into accuracy and positive-class F1.
 */
package renviza.watson;

import org.kohsuke.args4j.CmdLineException;
import org.kohsuke.args4j.CmdLineParser;
import org.kohsuke.args4j.Option;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import renviza.datastructure.Pair;
import renviza.datastructure.SortAlgorithm;
import renviza.datastructure.Triple;
import renviza.util.IOUtils;

public class ParaphraseIdentification {
	@Option(name = "-q")
	public String questionPath;

	@Option(name = "-a")
	public String answerPath;

	@Option(name = "-p")
	public String polarityPath;

	/**
	 * In test mode an empty value means no per-pair report file is written.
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
	 * Only "parametertune" and "test" do any scoring; any other value just loads the function
	 * words and prints DONE.
	 */
	@Option(name = "-mode")
	public String mode = "parametertune";

	@Option(name = "-alpha")
	public double alpha = 0.0;

	/**
	 * Used as the per-unaligned-word penalty in test mode.
	 */
	@Option(name = "-beta")
	public double beta = 0.0;

	/**
	 * In test mode, scores strictly below this value are predicted "0", and all others "1".
	 */
	@Option(name = "-threshold")
	public double threshold = 0.0;

	public static void main(String[] args) throws IOException {
		ParaphraseIdentification options = new ParaphraseIdentification();
		CmdLineParser cmdParser = new CmdLineParser(options);
		try {
			cmdParser.parseArgument(args);
		} catch (CmdLineException e) {
			System.out.println(
					"---------------Paraphrase identification with both Dispersion and word similairty---------------");
			System.out.println("Usages:");
			cmdParser.printUsage(System.out);
			System.out.println("----------------------------------------------------------------------");
			System.exit(-1);
		}

		// read function word list.

		BufferedReader sInFile = IOUtils.build_UTF8_InputStream(options.funtionalWordPath);
		String line1 = "";
		while ((line1 = sInFile.readLine()) != null) {
			// The set is filled before scoring because scoreSentencePairs hands it to the word
			// vector aligner.
			DispersionAndWordSimilarityAligner.ignoreWordsSet.add(line1.trim().toLowerCase());
		}
		sInFile.close();

		if (options.mode.equals("parametertune")) {
			System.out.print("Loading word vector ... ");
			WordVectorAligner wordvec = new WordVectorAligner(options.wordVecPath);
			System.out.println("DONE!");

			System.out.print("Building word IDF table ... ");
			Map<String, Double> word_prob_map = ExtractAbeThesisData.buildWordIDFMap(options.wordFreqPath);
			System.out.println("DONE!");

			// The grid is 18 penalties by 14 alphas, which is 252 full rescorings of the input;
			// the result matrices are indexed [penalty][alpha] to match printMetric's arguments.
			double[] alphas = { 0.0, 0.01, 0.1, 0.2, 0.3, 0.4, 0.5, 0.6, 0.7, 0.8, 0.9, 0.99, 0.9999, 1.0 };
			double[] penaltys = { 0.0, 2, 4, 6, 8, 10, 15, 20, 30, 40, 50, 80, 100, 500, 600, 800, 1000, 2000 };
			double[][] accuarcies = new double[penaltys.length][alphas.length];
			double[][] Fscores = new double[penaltys.length][alphas.length];
			double[][] thresholds = new double[penaltys.length][alphas.length];

			for (int i = 0; i < penaltys.length; i++) {
				double penalty = penaltys[i];

				for (int j = 0; j < alphas.length; j++) {
					double alpha = alphas[j];

					System.out.println("Ranking with alpha=" + alpha + " penalty=" + penalty);

					String tmpOutPath = options.outPath + "." + alpha + "." + penalty;
					List<Triple<String, String, Double>> triples = scoreSentencePairs(options.wordAlignPath,
							options.polarityPath, wordvec, word_prob_map,
							DispersionAndWordSimilarityAligner.ignoreWordsSet, alpha, penalty);

					// The triple holds the chosen threshold, its accuracy and its F1, in that
					// order.
					Triple<Double, Double, Double> result = searchBestTreshold(triples);
					thresholds[i][j] = result.getFirst();
					accuarcies[i][j] = result.getSecond();
					Fscores[i][j] = result.getThird();
				}
			}

			System.out.println("thresholds");
			System.out.println(DispersionAndWordSimilarityAligner.printMetric(thresholds, alphas, penaltys));
			System.out.println("accuarcies");
			System.out.println(DispersionAndWordSimilarityAligner.printMetric(accuarcies, alphas, penaltys));
			System.out.println("Fscores");
			System.out.println(DispersionAndWordSimilarityAligner.printMetric(Fscores, alphas, penaltys));
		} else if (options.mode.equals("test")) {
			System.out.print("Loading word vector ... ");
			WordVectorAligner wordvec = new WordVectorAligner(options.wordVecPath);
			System.out.println("DONE!");

			System.out.print("Building word IDF table ... ");
			Map<String, Double> word_prob_map = ExtractAbeThesisData.buildWordIDFMap(options.wordFreqPath);
			System.out.println("DONE!");

			List<Triple<String, String, Double>> triples = scoreSentencePairs(options.wordAlignPath,
					options.polarityPath, wordvec, word_prob_map, DispersionAndWordSimilarityAligner.ignoreWordsSet,
					options.alpha, options.beta);
			Pair<Double, Double> result = testWithGivenThreshold(triples, options.threshold,
					options.outPath.isEmpty() ? null : options.outPath);

			System.out.println("Accuracy\tF1");
			System.out.println(result.getFirst() + "\t" + result.getSecond());
		}

		System.out.println("DONE!");
	}

	/**
	 * Polarities are compared as the strings "1" and "0", and "1" is the positive class for
	 * precision and recall. An empty list gives NaN accuracy, and zero positive predictions make
	 * precision 0/0, which is NaN in double arithmetic.
	 */
	public static Pair<Double, Double> testWithGivenThreshold(
			List<Triple<String, String, Double>> OutputString_Polarity_Score_List, double threshold, String outPath)
			throws IOException {

		BufferedWriter outFile = null;
		if (outPath != null) {
			outFile = IOUtils.build_UTF8_OutputStream(outPath);
		}

		int correct = 0;
		int positiveTotal = 0;
		int positivePredictTotal = 0;
		int positiveCorrect = 0;

		int total = OutputString_Polarity_Score_List.size();
		for (Triple<String, String, Double> t : OutputString_Polarity_Score_List) {
			double score = t.getThird();
			String polarity = t.getSecond();

			String predict = "1";
			if (score < threshold) {
				predict = "0";
			}

			if (predict.equals(polarity)) {
				correct++;
			}

			if (predict.equals("1")) {
				positivePredictTotal++;
			}

			if (polarity.equals("1")) {
				positiveTotal++;
			}

			if (predict.equals(polarity) && polarity.equals("1")) {
				positiveCorrect++;
			}

			if (outFile != null) {
				outFile.write(t.getFirst() + "\nPredict: " + predict + "\n\n");
			}

		}

		double accuracy = (double) correct / (double) total;
		double positivePrecision = (double) positiveCorrect / (double) positivePredictTotal;
		double positiveRecall = (double) positiveCorrect / (double) positiveTotal;
		// Worked example: precision 0.5 and recall 1.0 give F = 2*0.5*1.0/1.5 ≈ 0.667.
		double Fscore = 2 * positivePrecision * positiveRecall / (positivePrecision + positiveRecall);

		if (outFile != null) {
			outFile.close();
		}

		return new Pair<Double, Double>(accuracy, Fscore);
	}

	/**
	 * Tries thresholds at 10% through 90% of the observed score range and keeps the one with the
	 * highest accuracy. Because the test is a strict >, a tie keeps the earlier, lower threshold.
	 * The F1 returned belongs to that threshold and need not be the best F1. An empty list makes
	 * every threshold NaN and returns (0.0, -1, -1).
	 */
	public static Triple<Double, Double, Double> searchBestTreshold(
			List<Triple<String, String, Double>> OutputString_Polarity_Score_List) throws IOException {
		double maxScore = Double.NEGATIVE_INFINITY;
		double minScore = Double.POSITIVE_INFINITY;

		for (Triple<String, String, Double> t : OutputString_Polarity_Score_List) {
			double score = t.getThird();
			if (score > maxScore) {
				maxScore = score;
			}

			if (score < minScore) {
				minScore = score;
			}
		}

		double bestThreshold = 0.0;
		double bestFscore = -1;
		double bestAccuracy = -1;

		double[] gammas = { 0.1, 0.2, 0.3, 0.4, 0.5, 0.6, 0.7, 0.8, 0.9 };
		for (double gamma : gammas) {
			// For example, min -4 and max 6 with gamma 0.3 give -4 + 10*0.3 = -1.
			double threshold = minScore + (maxScore - minScore) * gamma;
			Pair<Double, Double> results = testWithGivenThreshold(OutputString_Polarity_Score_List, threshold, null);
			double Fscore = results.getSecond();
			double accuracy = results.getFirst();

			if (accuracy > bestAccuracy) {
				bestFscore = Fscore;
				bestAccuracy = accuracy;
				bestThreshold = threshold;
			}
		}

		return new Triple<>(bestThreshold, bestAccuracy, bestFscore);
	}

	/**
	 * Each record starts at a line beginning "<bead beadid". The next line is read as the answer
	 * and the one after as the question, each minus its first six characters. Lines are then
	 * skipped up to "<alignment>", and alignment lines are read until "</alignment>". The polarity
	 * file supplies one line per record.
	 */
	public static List<Triple<String, String, Double>> scoreSentencePairs(String wordAlignPath, String polarityPath,
			WordVectorAligner wordvec, Map<String, Double> word_prob_map, Set<String> ignoreWordsSet, double alpha,
			double penalty) throws NumberFormatException, IOException {
		BufferedReader inFile = IOUtils.build_UTF8_InputStream(wordAlignPath);
		BufferedReader polarityInFile = IOUtils.build_UTF8_InputStream(polarityPath);
		String line = "";
		List<Triple<String, String, Double>> OutputString_Polarity_Score_List = new ArrayList<Triple<String, String, Double>>();

		while ((line = inFile.readLine()) != null) {
			if (!line.startsWith("<bead beadid")) {
				continue;
			}

			String answer = inFile.readLine().substring(6);
			// no beginning tag in question and answer
			answer = answer.trim();

			String question = inFile.readLine().substring(6);
			question = question.trim();

			String polarity = polarityInFile.readLine().trim();
			// sentence1 is the question side; the unaligned count, the similarity loop and the
			// final normalization all measure it.
			String[] sentence1 = question.toLowerCase().split("\\s+");
			String[] sentence2 = answer.toLowerCase().split("\\s+");

			String alignmentString = "";
			// The record must contain "<alignment>"; otherwise readLine returns null at end of
			// file and equals is called on it.
			while (!(line = inFile.readLine()).equals("<alignment>")) {
			}

			// Keep only alignment pairs with non-zero question and answer IDs
			List<Double> questionIDs = new ArrayList<Double>();
			List<Double> questionAlignments = new ArrayList<Double>();

			while (!(line = inFile.readLine()).equals("</alignment>")) {
				// Lines ending "e_0" or containing "// f_0 <===>" are left out of the report text
				// but are still parsed below, where any zero value is dropped anyway.
				if (!line.endsWith("e_0") && !line.contains("// f_0 <===>")) {
					alignmentString += line + "\n";
				}

				String[] terms = line.split("\\s+");

				// The second token may hold several comma-separated values, and each non-zero one
				// forms its own pair with the first token's value.
				String[] qIDs = terms[1].split(",");
				for (String qID : qIDs) {
					double questionID = Double.valueOf(qID);

					if (questionID != 0) {
						double questionAlignment = Double.valueOf(terms[0]);
						if (questionAlignment != 0) {
							questionIDs.add(questionID);
							questionAlignments.add(questionAlignment);
						}
					}
				}

			}

			// dispersion
			SortAlgorithm.BubbleSort(questionIDs, questionAlignments, false);

			// Dispersion is the root of summed squared gaps between consecutive alignment values
			// after the BubbleSort call, less one per step, so adjacent values add nothing; for
			// example 1, 2, 5 give gaps 0 and 2, so dispersion is sqrt(4) = 2.
			double dispersion = 0.0;
			for (int i = 1; i < questionIDs.size(); i++) {
				double positionDiff = questionAlignments.get(i) - questionAlignments.get(i - 1) - 1.0;
				dispersion += positionDiff * positionDiff;
			}
			dispersion = Math.sqrt(dispersion);

			// unaligned words
			int unalignedWords = sentence1.length - questionIDs.size();

			// similarity

			Pair<List<Integer>, List<Double>> pair = wordvec.alignSentence(sentence1, sentence2, ignoreWordsSet);
			List<Double> alignedScores = pair.getSecond();
			List<Integer> alignedPositions = pair.getFirst();

			// Similarity sums log(score) plus the IDF weight of each question word with a non-zero
			// alignment score. Words missing from the map use the "UNK" entry, so the map needs
			// that key whenever an unseen word is aligned.
			double similarity = 0;
			String wordvecAlignment = "";
			for (int i = 0; i < alignedScores.size(); i++) {
				double s = alignedScores.get(i);
				if (s != 0) {
					int alignedPosition = alignedPositions.get(i);
					double wordWeight = 0;
					String word = sentence1[i];

					// the IDF lookup uses the original word, not a stemmed or lemmatized one
					if (word_prob_map.containsKey(word)) {
						wordWeight = word_prob_map.get(word);
					} else {
						wordWeight = word_prob_map.get("UNK");
					}

					similarity += Math.log(s) + wordWeight;

					wordvecAlignment += sentence1[i] + " <===> " + sentence2[alignedPosition] + " Sim=" + s
							+ " IDFWeight=" + wordWeight + "\n";
				}
			}

			// total score

			double score = (alpha * similarity + (1 - alpha) * (-1 * (dispersion + unalignedWords * penalty)))
					/ sentence1.length;

			// For example, alpha 0.5, similarity -2, dispersion 2, one unaligned word, penalty 4
			// and a four-token question give (0.5*-2 + 0.5*-(2+4))/4 = -1.0.
			String outString = question + "\n" + answer + "\n";
			outString += "Overall Score: " + score + "\n";
			outString += "Polarity: " + polarity + "\n";
			outString += "Dispersion: " + dispersion + "\n";
			outString += "Similarity: " + similarity + "\n";
			outString += "UnalignedWords: " + unalignedWords + "\n";

			// Placeholders keep the report readable when neither aligner contributed a line.
			if (alignmentString.equals("")) {
				alignmentString = "No Alignment from aligner";
			}
			outString += "Alignment:\n" + alignmentString + "\n";
			if (wordvecAlignment.equals("")) {
				wordvecAlignment = "No Alignment from wordVec Aligner";
			}
			outString += "Word vector alignment:\n" + wordvecAlignment + "\n";

			// The report text is written only when a test-mode output path is given; the polarity
			// and score drive the threshold metrics.
			Triple<String, String, Double> outString_Polarity_Score = new Triple<String, String, Double>(outString,
					polarity, score);
			OutputString_Polarity_Score_List.add(outString_Polarity_Score);
		}

		// The readers are closed only when parsing finishes normally.
		inFile.close();
		polarityInFile.close();

		return OutputString_Polarity_Score_List;
	}
}
