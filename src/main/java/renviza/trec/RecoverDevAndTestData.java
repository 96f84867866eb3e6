/*
 * Reads questions, answer texts and labels from three line-aligned files and builds
 * candidate-answer datasets from them, either as newly numbered CAS lists or by aligning them with
 * an existing rerank CAS file through trigram overlap. readMQWFiles produces the
 * question-to-answers map that generateDataSet, extractDataSet and one statistic overload consume.
 * The other statistic overload and main report, for each question and overall, how many questions
 * have at least one answer labelled "1".
 */
package renviza.trec;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import renviza.datastructure.Pair;
import renviza.util.IOUtils;
import renviza.watson.wea.common.WEAQuestion;
import renviza.watson.wea.common.sharefile.WEACandidateCAS;
import renviza.watson.wea.common.sharefile.WEAQuestionCAS;
import renviza.watson.wea.competition5.SpanishEval;

public class RecoverDevAndTestData {

	/**
	 * Line n of the ".question", ".answer" and ".polarity" files describes the same pair, so the
	 * files must have matching line counts. Tabs are replaced with spaces. Identical question
	 * lines merge into one sorted key, whose answer list keeps file order.
	 */
	public static Map<String, List<Pair<String, String>>> readMQWFiles(String inPrefix) throws IOException {

		String questionPath = inPrefix + ".question";
		String answerPath = inPrefix + ".answer";
		String polarityPath = inPrefix + ".polarity";

		Map<String, List<Pair<String, String>>> question_answers_map = new TreeMap<String, List<Pair<String, String>>>();
		BufferedReader questionInFile = null;
		BufferedReader answerInFile = null;
		BufferedReader polarityInFile = null;
		try {
		questionInFile = IOUtils.build_UTF8_InputStream(questionPath);
		answerInFile = IOUtils.build_UTF8_InputStream(answerPath);
		polarityInFile = IOUtils.build_UTF8_InputStream(polarityPath);

		String line = "";
		while((line = questionInFile.readLine()) != null) {

			line = line.replace("\t", " ");
			String answer = answerInFile.readLine();
			answer = answer.replace("\t", " ");
			String polarity = polarityInFile.readLine();

			List<Pair<String, String>> answers = null;
			if(question_answers_map.containsKey(line)) 
				answers = question_answers_map.get(line);
			else
				answers = new ArrayList<Pair<String, String>>();

			answers.add(new Pair<String, String>(answer, polarity));
			question_answers_map.put(line, answers);
		}

		} finally {
			try {
				if(questionInFile != null)
					questionInFile.close();
			} finally {
				try {
					if(answerInFile != null)
						answerInFile.close();
				} finally {
					if(polarityInFile != null)
						polarityInFile.close();
				}
			}
		}

		return question_answers_map;
	}

	/**
	 * IDs follow the map's sorted question order, so the third question of type "dev" is "dev-2"
	 * and its first answer is "dev-2-0".
	 */
	public static void generateDataSet(Map<String, List<Pair<String, String>>> question_answers_map, String outpath, String type) throws IOException {

		List<WEAQuestionCAS> allQuestions = new ArrayList<WEAQuestionCAS>();

		int num = -1;
		for(String question : question_answers_map.keySet()) {

			num++;
			String QID = type + "-" + num;
			WEAQuestion inputQuestion = new WEAQuestion("-1", QID, question, "TREC", QID);

			List<Pair<String, String>> text_judgements = question_answers_map.get(question);
			List<WEACandidateCAS> candidates = new ArrayList<WEACandidateCAS>();

			for(int i=0;i<text_judgements.size(); i++) {

				Pair<String, String> pair = text_judgements.get(i);
				String candidateText = pair.getFirst();
				String polarity = pair.getSecond();
				String curID = QID + "-" + i;
				WEAQuestion candidate = new WEAQuestion("-1", curID, candidateText, "TREC", curID);
				candidates.add(new WEACandidateCAS(candidate, polarity));
			}
			allQuestions.add(new WEAQuestionCAS(inputQuestion, candidates));
		}
		WEAQuestionCAS.outputAllCAS(allQuestions, outpath);
	}

	public static double matchScore(String sent1, String sent2) {

		return triGramMatchScore(sent1, sent2);
	}

	/**
	 * Each trigram is three consecutive lowercase tokens joined with a leading space, such as " a
	 * b c". A sentence of fewer than three tokens yields no trigrams and scores 0 against
	 * anything. Duplicate trigrams in sent1 each count. For example, "a b c d" against "b c d e"
	 * shares only " b c d", so it scores 1.
	 */
	public static double triGramMatchScore(String sent1, String sent2) {

		List<String> words1 = Arrays.asList(sent1.toLowerCase().split("\\s+"));
		List<String> words2 = Arrays.asList(sent2.toLowerCase().split("\\s+"));

		List<String> trigrams1 = new ArrayList<String>();
		for(int i=0; i<=words1.size()-3; i++) {

			String curTrigram = "";
			for(int j=0; j<3; j++) {
				curTrigram += " " + words1.get(i + j);
			}
			trigrams1.add(curTrigram);
		}

		List<String> trigrams2 = new ArrayList<String>();
		for(int i=0; i<=words2.size()-3; i++) {

			String curTrigram = "";
			for(int j=0; j<3; j++) {
				curTrigram += " " + words2.get(i + j);
			}
			trigrams2.add(curTrigram);
		}

		double count = 0.0;				
		for(String word : trigrams1) {
			if(trigrams2.contains(word))
				count++;
		}

		return count;
	}

	/**
	 * Each question is matched to the rerank entry with the highest trigram overlap, with the
	 * earliest entry winning ties. Because the starting score is negative infinity, an entry is
	 * chosen even when the overlap is 0. Each answer is likewise matched to one candidate of that
	 * entry, so the output keeps the rerank entry's own question and candidates, and one candidate
	 * can appear more than once.
	 */
	public static void extractDataSet(Map<String, List<Pair<String, String>>> question_answers_map, String rerankPath, String outPath) throws IOException {

		List<WEAQuestionCAS> rerankList = SpanishEval.readAllCASs(rerankPath, "");
		List<WEAQuestionCAS> extractedList = new ArrayList<WEAQuestionCAS>(question_answers_map.size());

		for(String question : question_answers_map.keySet()) {

			WEAQuestionCAS bestQuestion = null;
			double bestScore = Double.NEGATIVE_INFINITY;

			for(WEAQuestionCAS q : rerankList) {

				double score = matchScore(question, q.getInputQuestion().getQuestionText());
				if(score > bestScore) {

					bestScore = score;
					bestQuestion = q;
				}
			}

			System.out.println("question: " + question);
			System.out.println("relevant: " + bestQuestion.getInputQuestion().getQuestionText());

			List<Pair<String, String>> answers = question_answers_map.get(question);
			List<WEACandidateCAS> relevantQuestions = bestQuestion.getRelevantQuestions();
			List<WEACandidateCAS> extractedCandidates = new ArrayList<WEACandidateCAS>(answers.size());

			for(Pair<String, String> answerPair : answers) {

				String answer = answerPair.getFirst();
				String polarity = answerPair.getSecond();
				
				double bestCandScore = Double.NEGATIVE_INFINITY;
				WEACandidateCAS bestCandidate = null;

				for(WEACandidateCAS candidate : relevantQuestions) {
					double score = matchScore(answer, candidate.getRelevantQuestion().getQuestionText());
					if(score > bestCandScore) {

						bestCandScore = score;
						bestCandidate = candidate;
					}
				}
				
				System.out.println("answer: " + answer);
				System.out.println("relevant: " + bestCandidate.getRelevantQuestion().getQuestionText());

				extractedCandidates.add(bestCandidate);
			}

			extractedList.add(new WEAQuestionCAS(bestQuestion.getInputQuestion(), extractedCandidates));
		}

		WEAQuestionCAS.outputAllCAS(extractedList, outPath);
	}

	/**
	 * This prints the total number of questions, the number with at least one "1" label, and that
	 * count as a percentage to two decimals.
	 */
	public static void statistic(Map<String, List<Pair<String, String>>> question_answers_map) {

		int numHasPositive = 0;
		for(String question : question_answers_map.keySet()) {

			int positive = 0;
			int negative = 0;

			for(Pair<String, String> pair : question_answers_map.get(question)) {
				String judgement = pair.getSecond();

				if(judgement.equals("1")) 
					positive++;
				else
					negative++;
			}

			if(positive > 0)
				numHasPositive++;
		}

		int total = question_answers_map.size();
		double percent = numHasPositive / (double)total * 100.0;
		System.out.println(total + "\t" + numHasPositive + "\t" + String.format("%.2f", percent));
	}

	/**
	 * This prints QID, positive count and negative count for every question, with any label other
	 * than "1" counted as negative. The text of each question with no positive is written to
	 * standard error, followed at the end by the same summary line as the map overload.
	 */
	public static void statistic(String inpath) {

		List<WEAQuestionCAS> questions = SpanishEval.readAllCASs(inpath, "");

		int numHasPositive = 0;
		for(WEAQuestionCAS question : questions) {

			String QID = question.getInputQuestion().getQID();
			int positive = 0;
			int negative = 0;

			for(WEACandidateCAS candidate : question.getRelevantQuestions()) {
				String judgement = candidate.getPolarity();

				if(judgement.equals("1")) 
					positive++;
				else
					negative++;
			}

			if(positive > 0)
				numHasPositive++;
			else
				System.err.println(question.getInputQuestion().getQuestionText());

			System.out.println(QID + "\t" + positive + "\t" + negative);
		}

		int total = questions.size();
		double percent = numHasPositive / (double)total * 100.0;
		System.out.println(total + "\t" + numHasPositive + "\t" + String.format("%.2f", percent));
	}

	public static void main(String[] args) throws IOException {

		String rerankPath = "/5mb/e/qaRanker01/TREC/XCY_NAACL2013_Data/xml/dev.rerank.xml";
		statistic(rerankPath);
		System.out.println("DONE!");
	}

}
