/*
 * Measures ranking accuracy over WEAQuestionCAS cases. Each method copies a case's relevant
 * questions, and optionally its passages, sorts them together with their scores through
 * SortAlgorithm.BubbleSort, and treats position 0 as the top rank. It then scores the case in one
 * of three ways: any polarity "1" within the top K, the top candidate's first PAUTID, or a
 * rank-weighted PAUTID vote compared with the input question's PAUTIDs. Every result is 100 times
 * the number of hits divided by the number of cases. The main methods read development data and
 * print accuracies for a range of K values.
 */
package renviza.watson.wea.common.sharefile;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import renviza.datastructure.Counter;
import renviza.datastructure.SortAlgorithm;
import renviza.watson.wea.common.QAligner;
import renviza.watson.wea.common.WEAQuestion;

public class WEAEval {

	/**
	 * Get, for each question, the polarities of its candidates sorted by score
	 */
	public static List<List<String>> getRankedList(List<WEAQuestionCAS> wea_cases) {
		List<List<String>> PolarityLists = new ArrayList<List<String>>(wea_cases.size());
		for (WEAQuestionCAS cas : wea_cases) {
			List<WEACandidateCAS> relevantQuestions = cas.getRelevantQuestions();
			List<WEACandidateCAS> candidates = new ArrayList<WEACandidateCAS>();
			// Copied so the sort below works on a separate list from the one the case holds.
			candidates.addAll(relevantQuestions);
			// Scores are filled in the same order as candidates so the two lists line up position
			// by position when passed to the sort.
			List<Double> scores = new ArrayList<Double>(candidates.size());
			for (int i = 0; i < candidates.size(); ++i) {
				WEACandidateCAS candidate = candidates.get(i);
				scores.add(candidate.getScore());
			}
			SortAlgorithm.BubbleSort(scores, candidates);
			List<String> polarities = new ArrayList<String>(candidates.size());
			for (WEACandidateCAS candidate : candidates) {
				polarities.add(candidate.getPolarity());
			}
			PolarityLists.add(polarities);
		}
		return PolarityLists;
	}

	/**
	 * A case counts once if any of its top K candidates has polarity "1"; the break stops a second
	 * hit from being counted. Cases with no candidates still count in total as misses. For
	 * example, 37 hits over 50 cases gives 74.0, and an empty case list gives NaN.
	 */
	public static double accuracy(List<WEAQuestionCAS> wea_cases, int topK, boolean considerPassage) {
		int total = wea_cases.size();
		int correct = 0;
		for (WEAQuestionCAS cas : wea_cases) {
			List<WEACandidateCAS> relevantQuestions = cas.getRelevantQuestions();
			List<WEACandidateCAS> candidates = new ArrayList<WEACandidateCAS>();
			candidates.addAll(relevantQuestions);
			// consider passage
			if (considerPassage) {
				List<WEACandidateCAS> relevantPassages = cas.getRelevantPassages();
				candidates.addAll(relevantPassages);
			}
			List<Double> scores = new ArrayList<Double>(candidates.size());
			for (int i = 0; i < candidates.size(); ++i) {
				WEACandidateCAS candidate = candidates.get(i);
				scores.add(candidate.getScore());
			}
			SortAlgorithm.BubbleSort(scores, candidates);
			// The bound on size lets topK exceed the number of candidates.
			for (int i = 0; i < topK && i < candidates.size(); ++i) {
				String polarity = candidates.get(i).getPolarity();
				if (polarity.equals("1")) {
					correct++;
					break;
				}
			}
		}
		return 100.0 * correct / total;
	}

	/**
	 * Cases with no relevant questions are skipped but remain in total, so they lower the
	 * percentage.
	 */
	public static double top1accuracy(List<WEAQuestionCAS> wea_cases) {
		int total = wea_cases.size();
		int correct = 0;
		for (WEAQuestionCAS cas : wea_cases) {
			List<WEACandidateCAS> relevantQuestions = cas.getRelevantQuestions();
			List<WEACandidateCAS> candidates = new ArrayList<WEACandidateCAS>();
			candidates.addAll(relevantQuestions);
			if (candidates.isEmpty()) {
				continue;
			}
			List<Double> scores = new ArrayList<Double>(candidates.size());
			for (int i = 0; i < candidates.size(); ++i) {
				WEACandidateCAS candidate = candidates.get(i);
				scores.add(candidate.getScore());
			}
			SortAlgorithm.BubbleSort(scores, candidates);
			WEAQuestion inputQuestion = cas.getInputQuestion();
			// Only the first PAUTID of the top candidate is checked against the input question's
			// PAUTIDs.
			String firstPAUTID = candidates.get(0).getRelevantQuestion().getPAUTIDs().get(0);
			if (inputQuestion.getPAUTIDs().contains(firstPAUTID)) {
				correct++;
			}
		}
		return 100.0 * correct / total;
	}

	/**
	 * Each of the top K candidates adds the weight (1/rank)^exponent to every one of its PAUTIDs,
	 * and the PAUTID with the largest total is checked against the input question.
	 */
	public static double accuracyPAUVote(List<WEAQuestionCAS> wea_cases, double exponent, int topK) {
		int total = wea_cases.size();
		int correct = 0;
		for (WEAQuestionCAS cas : wea_cases) {
			List<WEACandidateCAS> relevantQuestions = cas.getRelevantQuestions();
			if (relevantQuestions == null || relevantQuestions.isEmpty()) {
				continue;
			}
			List<WEACandidateCAS> candidates = new ArrayList<WEACandidateCAS>();
			candidates.addAll(relevantQuestions);

			List<Double> scores = new ArrayList<Double>(candidates.size());
			for (int i = 0; i < candidates.size(); ++i) {
				WEACandidateCAS candidate = candidates.get(i);
				scores.add(candidate.getScore());
			}
			SortAlgorithm.BubbleSort(scores, candidates);

			WEAQuestion inputQuestion = cas.getInputQuestion();
			Counter<String> PAUCounter = new Counter<String>();
			for (int i = 0; i < topK && i < candidates.size(); i++) {
				WEACandidateCAS candidate = candidates.get(i);
				// i is 0-based, so rank is i + 1. With exponent 1, ranks 1, 2 and 3 give weights
				// 1, 0.5 and 0.333; with exponent 2 they give 1, 0.25 and 0.111.
				double poll = Math.pow(1.0 / (i + 1), exponent);
				for (String PAUTID : candidate.getRelevantQuestion().getPAUTIDs()) {
					PAUCounter.add(PAUTID, poll);
				}
			}
			List<String> PAUTIDs = new ArrayList<String>(PAUCounter.size());
			scores = new ArrayList<Double>(PAUCounter.size());
			for (String key : PAUCounter.keySet()) {
				double count = PAUCounter.getCount(key);
				PAUTIDs.add(key);
				scores.add(count);
			}
			// The totals are sorted together with the PAUTIDs, and index 0 is taken as the winner.
			// For example, candidates at ranks 1 to 3 with PAUTIDs A, B and A, using exponent 1,
			// give A = 1.333 and B = 0.5, so A is chosen.
			SortAlgorithm.BubbleSort(scores, PAUTIDs);
			String firstPAUTID = PAUTIDs.get(0);
			if (inputQuestion.getPAUTIDs().contains(firstPAUTID)) {
				correct++;
			}
		}
		return 100.0 * correct / total;
	}

	/**
	 * Reads an XML rerank list and prints the question-only accuracy for each K from 1 to 100.
	 */
	public static void main(String[] args) {
		String testPath = "/nls/p/1193/ws/ws/watson/wea_data/QAligner/queryOutput/dev1.wow_es";
		System.out.print("Reading dev set ... ");
		List<WEAQuestionCAS> devQuestions = QAligner.readRerankList(testPath, "xml");
		System.out.println(devQuestions.size() + " DONE!");
		List<Integer> topKs = Arrays.asList(1, 5, 10, 20, 30, 40, 50, 60, 70, 80, 90, 100);
		for (int topK : topKs) {
			double acc = accuracy(devQuestions, topK, false);
			System.out.println("top-" + topK + "\t" + String.format("%.2f", acc));
		}
	}

	/**
	 * Combines two rescored files for one domain, then prints the top-K accuracies, the first-PAU
	 * accuracy and the vote accuracy over 100 candidates.
	 */
	public static void main2(String[] args) {
		String domain = "allstate";
		String name = "old.bigramTable.binary.wordalign.bigramIDF.wordsel.bigramsel.bindepsel.tgtw.tgtbi.tgtdep.0.03";
		String inpath = "/nls/p/1193/ws/ws/watson/wea_data/competition4/preprocessed/search/similarSentence/newFiles/dev1.candidates.0.xml.mealign.rescore."
				+ name + ".plain";
		String inpath2 = "/nls/p/1193/ws/ws/watson/wea_data/competition4/preprocessed/search/similarSentence/newFiles/dev2.candidates.0.xml.mealign.rescore."
				+ name + ".plain";

		System.out.print("Reading ... ");
		List<WEAQuestionCAS> wea_cases = new ArrayList<WEAQuestionCAS>();
		wea_cases.addAll(WEAQuestionCAS.readAllCAS(inpath, domain));
		wea_cases.addAll(WEAQuestionCAS.readAllCAS(inpath2, domain));
		System.out.println("DONE!");
		List<Integer> topKs = Arrays.asList(1, 5, 10, 20, 30, 40, 50, 60, 70, 80, 90, 100);
		for (int topK : topKs) {
			double acc = accuracy(wea_cases, topK, false);
			System.out.println("top-" + topK + "\t" + String.format("%.2f", acc));
		}
		System.out.println("Relevant question accuracy: "
				+ String.format("%.2f", accuracy(wea_cases, 1, false)));
		System.out.println("First PAU accuracy: " + String.format("%.2f", top1accuracy(wea_cases)));
		System.out.println("vote 100-list accuracy: "
				+ String.format("%.2f", accuracyPAUVote(wea_cases, 1, 100)));
	}

	/**
	 * Passes a null domain to the reader and prints the vote accuracy at each K in the list.
	 */
	public static void main1(String[] args) {
		String inputPath = "/nls/p/1193/ws/ws/watson/wea_data/competition4/preprocessed/search/similarSentence/newFiles/dev2.candidates.0.xml.mealign.rescore.old.noAnswer.plain";
		String domain = null;
		System.out.print("Reading ... ");
		List<WEAQuestionCAS> wea_cases = new ArrayList<WEAQuestionCAS>();
		wea_cases.addAll(WEAQuestionCAS.readAllCAS(inputPath, domain));
		System.out.println("DONE!");
		System.out.println("Relevant question accuracy: "
				+ String.format("%.2f", accuracy(wea_cases, 1, false)));
		System.out.println("First PAU accuracy: " + String.format("%.2f", top1accuracy(wea_cases)));
		List<Integer> topKs = Arrays.asList(1, 5, 10, 20, 30, 40, 50, 60, 70, 80, 90, 100);
		for (int topK : topKs) {
			System.out.println("vote " + topK + "-list accuracy: "
					+ String.format("%.2f", accuracyPAUVote(wea_cases, 1, topK)));
		}

	}

}
