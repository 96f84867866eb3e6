/*
 * Measures the top-1 retrieval accuracy of three baselines. For each query question, every
 * candidate question gets a score, and the scores and candidates are passed together to
 * SortAlgorithm.BubbleSort. A query counts as correct when WEAQuestion.isRelevant accepts the
 * candidate left at index 0. The three scorers are random values, shared-word counts and
 * IDF-weighted shared-word counts; the last two both go through score. main loads the IDF table,
 * stop words and question files, then prints each baseline's percentage for the dev and test sets.
 */
package renviza.watson.wea.common;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import renviza.datastructure.SortAlgorithm;

public class SimpleBaselines {
	/**
	 * Random Baseline
	 * @param queries
	 * @param candidates
	 * @return
	 */
	public static double RandomBaseline(List<WEAQuestion> queries, List<WEAQuestion> candidates) {
		// The generator is seeded from the clock, so the random baseline's accuracy can differ
		// between runs.
		Random rnd = new Random();
		rnd.setSeed(System.currentTimeMillis());
		int correct = 0;
		int total = 0;
		for (WEAQuestion query : queries) {
			List<Double> scores = new ArrayList<Double>(candidates.size());
			// Each candidate gets one uniform value in [0,1), so the order after sorting ignores
			// the question text entirely.
			for (int i = 0; i < candidates.size(); ++i) {
				double score = rnd.nextDouble();
				scores.add(score);
			}
			// The check below reads candidates.get(0), so it depends on the sort reordering
			// candidates in step with scores. Because the same list serves every query, each query
			// starts from whatever order the previous sort left.
			SortAlgorithm.BubbleSort(scores, candidates);
			if (WEAQuestion.isRelevant(query, candidates.get(0))) {
				correct += 1;
			}
			total += 1;
		}
		// This is the percentage of queries whose top candidate is relevant; for example, 3
		// correct out of 4 gives 75.0. With no queries, total is 0 and the double division yields
		// NaN.
		double accuracy = 1.0 * correct / total * 100;
		return accuracy;
	}

	/**
	 * word count score ignoring high-frequency words
	 * @param query
	 * @param candidate
	 * @param IDFScoreTable
	 * @param ignoreWordsSet
	 * @return
	 */
	public static double score(String query, String candidate,
			Map<String, Double> IDFScoreTable, Set<String> ignoreWordsSet) {
		// Lowercasing makes matching case-insensitive. Splitting on runs of whitespace gives the
		// tokens, but leading whitespace yields an empty first token that is treated like any
		// other word.
		String[] queryWords = query.toLowerCase().split("\\s+");
		String[] candidateWords = candidate.toLowerCase().split("\\s+");
		List<String> qWords = new ArrayList<String>();
		for (String word : queryWords) {
			if (!ignoreWordsSet.contains(word)) {
				qWords.add(word);
			}
		}
		List<String> cWords = new ArrayList<String>();
		for (String word : candidateWords) {
			if (!ignoreWordsSet.contains(word)) {
				cWords.add(word);
			}
		}

		double score = 0.0;
		// Each query word, duplicates included, adds its weight once if it appears anywhere in the
		// candidate. For example, query "the cat cat", candidate "cat" and ignore set {"the"} give
		// 2.0 when there is no IDF table.
		for (String word : qWords) {
			if (cWords.contains(word)) {
				double weight = 1.0;
				// A null table makes every match weigh 1.0, so the sum becomes a plain count of
				// shared words; otherwise the weight comes from
				// ExternalResourceReader.getIDFScore.
				if (IDFScoreTable != null) {
					weight = ExternalResourceReader.getIDFScore(word, IDFScoreTable);
				}
				score += weight;
			}
		}

		return score;
	}

	/**
	 * Word Count Baseline
	 * @param queries
	 * @param candidates
	 * @return
	 */
	public static double WordCountBaseline(List<WEAQuestion> queries, List<WEAQuestion> candidates,
			Set<String> ignoreWordsSet) {
		int correct = 0;
		int total = 0;
		for (WEAQuestion query : queries) {
			List<Double> scores = new ArrayList<Double>(candidates.size());
			for (int i = 0; i < candidates.size(); ++i) {
				// Passing null as the IDF table makes this an unweighted count of shared
				// non-ignored words.
				double score = score(query.getQuestionText(),
						candidates.get(i).getQuestionText(),
						null,
						ignoreWordsSet);
				scores.add(score);
			}
			SortAlgorithm.BubbleSort(scores, candidates);
			if (WEAQuestion.isRelevant(query, candidates.get(0))) {
				correct += 1;
			}
			total += 1;
		}
		double accuracy = 1.0 * correct / total * 100;
		return accuracy;
	}

	public static double WeightWordCountBaseline(List<WEAQuestion> queries, List<WEAQuestion> candidates,
			Set<String> ignoreWordsSet, Map<String, Double> IDFScoreTable) {
		int correct = 0;
		int total = 0;
		for (WEAQuestion query : queries) {
			List<Double> scores = new ArrayList<Double>(candidates.size());
			for (int i = 0; i < candidates.size(); ++i) {
				// This is the same loop as WordCountBaseline, except that each matching word is
				// weighted through the IDF table.
				double score = score(query.getQuestionText(),
						candidates.get(i).getQuestionText(),
						IDFScoreTable,
						ignoreWordsSet);
				scores.add(score);
			}
			SortAlgorithm.BubbleSort(scores, candidates);
			if (WEAQuestion.isRelevant(query, candidates.get(0))) {
				correct += 1;
			}
			total += 1;
		}
		double accuracy = 1.0 * correct / total * 100;
		return accuracy;
	}

	public static void main(String[] args) throws IOException {
		String IDFTablePath = "/5mb/e/qaRanker01/ja-jp/IDF/WEA_jp.idf";
		String stopWordListPath = "/5mb/e/qaRanker01/ja-jp/IDF/jp.stop";
		System.out.print("Building word IDF table ... ");
		Map<String, Double> IDFScoreTable = ExternalResourceReader.readIDFTable(IDFTablePath);
		System.out.println("DONE!");
		Set<String> ignoreWordsSet = ExternalResourceReader.readStopWordsSet(stopWordListPath);

		String trainPath = "/5mb/e/qaRanker01/ja-jp/questionData/xml/train.question.xml";
		String devPath = "/5mb/e/qaRanker01/ja-jp/questionData/xml/dev.question.xml";
		String testPath = "/5mb/e/qaRanker01/ja-jp/questionData/xml/test.question.xml";
		String pauTitlePath = "/5mb/e/qaRanker01/ja-jp/questionData/xml/pauTitle.question.xml";

		// The pauTitle questions are appended to the training questions, so together they form the
		// candidate pool searched for every dev and test query.
		List<WEAQuestion> trainQuestions = NewXmlIOUtils2SupportDependency.readWEAQuestionsFromXMLFile(trainPath);
		trainQuestions.addAll(NewXmlIOUtils2SupportDependency.readWEAQuestionsFromXMLFile(pauTitlePath));
		List<WEAQuestion> devQuestions = NewXmlIOUtils2SupportDependency.readWEAQuestionsFromXMLFile(devPath);
		List<WEAQuestion> testQuestions = NewXmlIOUtils2SupportDependency.readWEAQuestionsFromXMLFile(testPath);

		double devRandAcc = SimpleBaselines.RandomBaseline(devQuestions, trainQuestions);
		double devWordCntAcc = SimpleBaselines.WordCountBaseline(devQuestions, trainQuestions, ignoreWordsSet);
		double devWWordCntAcc = SimpleBaselines.WeightWordCountBaseline(devQuestions, trainQuestions, ignoreWordsSet, IDFScoreTable);
		// Prints the random, word-count and weighted word-count accuracies, tab-separated, with
		// two decimals each.
		System.out.println("wow_jp-dev\t" + String.format("%.2f\t%.2f\t%.2f", devRandAcc,
				devWordCntAcc, devWWordCntAcc));

		double testRandAcc = SimpleBaselines.RandomBaseline(testQuestions, trainQuestions);
		double testWordCntAcc = SimpleBaselines.WordCountBaseline(testQuestions, trainQuestions, ignoreWordsSet);
		double testWWordCntAcc = SimpleBaselines.WeightWordCountBaseline(testQuestions, trainQuestions, ignoreWordsSet, IDFScoreTable);
		System.out.println("wow_jp-test\t" + String.format("%.2f\t%.2f\t%.2f", testRandAcc,
				testWordCntAcc, testWWordCntAcc));
	}
}
