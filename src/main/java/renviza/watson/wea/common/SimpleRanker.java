/*
 * Holds small evaluation experiments. main reads answer candidates from 20 numbered feature files,
 * ranks each question's candidates by their first feature value, and counts questions whose top
 * candidate has polarity "1". main2 and main3 measure how many development questions reappear
 * verbatim, after lowercasing, among the training questions. main2 reads XML input, while main3
 * reads CSV input through the two reader helpers.
 */
package renviza.watson.wea.common;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import renviza.datastructure.SortAlgorithm;
import renviza.util.CSVUtils;
import renviza.util.IOUtils;

public class SimpleRanker {

	public static void main(String[] args) {
		int fold = 20;
		String prefix = "/nls/p/1193/ws/ws/watson/wea_data/competition4/IR/search/spj/output/dev/dev_onlyQuestion.fv";
		int total = 0;
		int correct = 0;
		// Fold files are named prefix.0 through prefix.19, and total accumulates the question
		// count across all of them.
		for (int i = 0; i < fold; ++i) {
			String inpath = prefix + "." + i;
			System.out.println("Reading from " + inpath);
			List<WEAQuestion> subSet = WEAEfficientReader.readQuestionAnswerCandidatesFromXMLFile(inpath);
			total += subSet.size();

			for(WEAQuestion q : subSet){
				List<WEAAnswerCandidate> candidates = q.answerCandidates;
				List<Double> scores = new ArrayList<Double>(candidates.size());
				for (WEAAnswerCandidate c : candidates) {
							// Only the first feature value serves as the ranking score; the other
							// features are ignored.
							double score = c.fv[0];
									scores.add(score);
				}
				SortAlgorithm.BubbleSort(scores, candidates);	
				// A question counts as correct when the candidate at index 0 after sorting is
				// labelled "1". Only the raw counts are printed, not a ratio.
				if (candidates.get(0).polarity.equals("1")) {
					correct++;
				}
			}
		}
		System.out.println("Total: "+total);
		System.out.println("Correct: "+correct);
	}
	public static void main2(String[] args) throws IOException {
		String trainPath = "/5mb/d/bolt-zh/user1/1193/ws/watson/wea_data/competition4/preprocessed/tok/train.question.tok";
		String devPath = "/5mb/d/bolt-zh/user1/1193/ws/watson/wea_data/competition4/preprocessed/tok/dev.question.tok";

		List<WEAQuestion> devQuestions = WEAQuestion.readQuestionFromXMLFile(devPath);
		List<WEAQuestion> trainQuestions = WEAQuestion.readQuestionFromXMLFile(trainPath);

		List<String> devQues = new ArrayList<String>(devQuestions.size());
		List<String> trainQues = new ArrayList<String>(trainQuestions.size());

		for (WEAQuestion q : devQuestions) {
			devQues.add(q.questionText.toLowerCase());
		}
		for (WEAQuestion q : trainQuestions) {
			trainQues.add(q.questionText.toLowerCase());
		}

		int i = 0;
		for (String q : devQues) {
			// List.contains makes this an exact string match, with a linear scan of the training
			// list for each dev question.
			if (trainQues.contains(q)) {
				i++;
				System.out.println(q);
			}
		}
		System.out.println(devQues.size());
		System.out.println(i);
		// This is the fraction of dev questions already seen in training; it is NaN if the dev
		// file yields no questions.
		System.out.println(1.0 * i / devQues.size());
	}

	public static List<String> readQuestionsFromTrainCSVFile(String inpath) throws IOException {
		List<String> lines = IOUtils.readLines(inpath);
		List<String> questions = new ArrayList<String>(lines.size());
		for (String line : lines) {
			List<String> terms = CSVUtils.parseOneLine(line);
			// Only the first CSV field of each line, lowercased, is kept as the question.
			questions.add(terms.get(0).toLowerCase());
		}
		return questions;
	}

	public static List<String> readQuestionsFromDevCSVFile(String inpath) throws IOException {
		List<String> lines = IOUtils.readLines(inpath);
		List<String> questions = new ArrayList<String>(lines.size());
		for (String line : lines) {
			List<String> terms = CSVUtils.parseOneLine(line);
			String ques = terms.get(0);
			// Drops the first and last characters of the field, so "Hi" wrapped in quotes becomes
			// hi. A field shorter than two characters makes substring throw.
			ques = ques.substring(1, ques.length() - 1);
			questions.add(ques.toLowerCase());
		}
		return questions;
	}

	public static void main3(String[] args) throws IOException {
		String trainPath = "/nls/p/1193/ws/ws/watson/wea_data/competition3/Jewel_labeled_3.1.csv";
		String devPath = "/nls/p/1193/ws/ws/watson/wea_data/competition3/Jewel_unlabeled_3.1.csv";

		List<String> trainQuestions = readQuestionsFromTrainCSVFile(trainPath);
		List<String> devQuestions = readQuestionsFromDevCSVFile(devPath);

		int i = 0;
		for (String q : devQuestions) {
			// Performs the same exact-match overlap count as main2, but over the question lists
			// read from CSV.
			if (trainQuestions.contains(q)) {
				i++;
				System.out.println(q);
			}
		}
		System.out.println(devQuestions.size());
		System.out.println(i);
		System.out.println(1.0 * i / devQuestions.size());
	}

}
