/*
 * Splits one question set into dev, test and train XML files, with fixed numbers of answered and
 * no-answer questions in dev and test. Questions are divided by their first label and each group
 * is shuffled. Fixed index ranges are then taken from each group, and each resulting set is
 * shuffled again before being written.
 */
package renviza.watson.wea.spanish;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import renviza.util.NumUtils;
import renviza.watson.wea.common.NewXmlIOUtils2SupportDependency;
import renviza.watson.wea.common.WEAQuestion;

public class WoW_es_mtProcess {

	public static void main(String[] args) throws IOException {
		String questionSetPath = "/5mb/e/qaRanker01/wow_es/translated/wow.questionSet";

		List<WEAQuestion> questions = NewXmlIOUtils2SupportDependency.readQuestionFromRawFile(questionSetPath, null);
		List<WEAQuestion> hasAnswerQuestions = new ArrayList<WEAQuestion>();
		List<WEAQuestion> noAnswerQuestions = new ArrayList<WEAQuestion>();
		for (WEAQuestion question : questions) {
			// Only the first label is checked, so each question needs at least one label.
			if (question.getPAUTIDs().get(0).equals("${noAnswer}")) {
				noAnswerQuestions.add(question);
			} else {
				hasAnswerQuestions.add(question);
			}
		}
		System.out.println("question size: " + questions.size());
		System.out.println("hasAnswer size: " + hasAnswerQuestions.size());
		System.out.println("noAnswerQuestions: " + noAnswerQuestions.size());

		// Shuffling before the split makes the index ranges below pick random questions.
		NumUtils.shuffle(hasAnswerQuestions);
		NumUtils.shuffle(hasAnswerQuestions);
		NumUtils.shuffle(hasAnswerQuestions);
		NumUtils.shuffle(noAnswerQuestions);
		NumUtils.shuffle(noAnswerQuestions);
		NumUtils.shuffle(noAnswerQuestions);

		List<WEAQuestion> trainQuestions = new ArrayList<>();
		List<WEAQuestion> devQuestions = new ArrayList<WEAQuestion>();
		List<WEAQuestion> testQuestions = new ArrayList<WEAQuestion>();

		// Dev takes 300 answered and 50 no-answer questions, 350 in all, and test takes the next
		// 300 and 50 the same way. The ranges never overlap, so no question lands in two sets. At
		// least 600 answered and 100 no-answer questions are needed.
		for (int i = 0; i < 300; i++) {
			devQuestions.add(hasAnswerQuestions.get(i));
		}
		for (int i = 0; i < 50; i++) {
			devQuestions.add(noAnswerQuestions.get(i));
		}
		// Questions were added in two blocks, so shuffling after merging mixes the two kinds.
		NumUtils.shuffle(devQuestions);
		NumUtils.shuffle(devQuestions);
		NumUtils.shuffle(devQuestions);
		System.out.println("dev set size is " + devQuestions.size());

		for (int i = 300; i < 600; i++) {
			testQuestions.add(hasAnswerQuestions.get(i));
		}
		for (int i = 50; i < 100; i++) {
			testQuestions.add(noAnswerQuestions.get(i));
		}
		NumUtils.shuffle(testQuestions);
		NumUtils.shuffle(testQuestions);
		NumUtils.shuffle(testQuestions);
		System.out.println("test set size is " + testQuestions.size());

		// Train takes everything left in both groups.
		for (int i = 600; i < hasAnswerQuestions.size(); i++) {
			trainQuestions.add(hasAnswerQuestions.get(i));
		}
		for (int i = 100; i < noAnswerQuestions.size(); i++) {
			trainQuestions.add(noAnswerQuestions.get(i));
		}
		NumUtils.shuffle(trainQuestions);
		NumUtils.shuffle(trainQuestions);
		NumUtils.shuffle(trainQuestions);
		System.out.println("train set size is " + trainQuestions.size());

		String outDir = "/5mb/e/qaRanker01/wow_es/xml/";
		NewXmlIOUtils2SupportDependency.outputWEAQuestionsToXMLFile(devQuestions, outDir + "wow_es_mt.dev.xml");
		NewXmlIOUtils2SupportDependency.outputWEAQuestionsToXMLFile(testQuestions, outDir + "wow_es_mt.test.xml");
		NewXmlIOUtils2SupportDependency.outputWEAQuestionsToXMLFile(trainQuestions, outDir + "wow_es_mt.train.xml");
	}

}
