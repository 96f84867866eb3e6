/*
 * Splits a question set by external train and test ID lists and prints statistics about it. main3
 * and main5 sort each question by QID into a dev file (train list), a test file (test list) or a
 * train file (neither), reading from XML or from a raw file. main1 and main2 count IDs that have
 * no match; main counts how many passages have each number of questions; main6 measures how many
 * test question texts equal a passage title text. numOfRelevant counts distinct relevant
 * candidates for one query. Only main is the program entry point; the numbered variants are plain
 * static methods.
 */
package renviza.watson.wea.japanese;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import renviza.datastructure.Counter;
import renviza.watson.wea.WEADataCleaner;
import renviza.watson.wea.common.NewXmlIOUtils2SupportDependency;
import renviza.watson.wea.common.WEAQuestion;

public class QuestionSetSplit {
	public static void main1(String[] args) throws IOException {
		String questionSetPath = "/5mb/e/qaRanker01/ja-jp/questionData/xml/questionSet.xml";
		
		List<WEAQuestion> questions = NewXmlIOUtils2SupportDependency.readWEAQuestionsFromXMLFile(questionSetPath);
		// Keyed by QID; if two questions share a QID, the later one replaces the earlier.
		Map<String, WEAQuestion> QID_Question_Map = new TreeMap<String, WEAQuestion>();
		
		for(WEAQuestion question : questions) {
			String QID = question.getQID();
			QID_Question_Map.put(QID, question);
		}
		
		String testIDListPath = "/nls/p/1193/ws/ws/watson/wea_data/wow_en.testList";
		int num = 0;
		
		List<String> testQIDs = WEADataCleaner.readQIDs(testIDListPath);
		// Prints each test-list QID that has no question in the set, then the list size and that
		// missing count.
		for(String QID : testQIDs) {
			if(QID_Question_Map.containsKey(QID))
				continue;
			
			System.out.println(QID);
			num++;
		}
		
		System.out.println(testQIDs.size()+"\t"+num);
		System.out.println("DONE!");
	}
	
	public static void main2(String[] args) throws IOException {
		String questionSetPath = "/5mb/e/qaRanker01/ja-jp/questionData/xml/questionSet.xml";
		
		List<WEAQuestion> questions = NewXmlIOUtils2SupportDependency.readWEAQuestionsFromXMLFile(questionSetPath);

		
		String idListPath = "/nls/p/1193/ws/ws/watson/wea_data/wow_en.trainList";
		List<String> trainTestQIDs = WEADataCleaner.readQIDs(idListPath);
		
		idListPath = "/nls/p/1193/ws/ws/watson/wea_data/wow_en.testList";
		// Train and test IDs are merged into one list, so a question is skipped if either list
		// holds its QID.
		trainTestQIDs.addAll(WEADataCleaner.readQIDs(idListPath));
		
		int num = 0;
		for(WEAQuestion question : questions) {
			String QID = question.getQID();
			// List.contains scans the whole list, so this loop costs questions times IDs.
			if(trainTestQIDs.contains(QID))
				continue;
			
			num++;
		}
		
		System.out.println(num);
		System.out.println(questions.size());
		System.out.println("DONE!");
	}
	
	public static void main3(String[] args) throws IOException {
		String questionSetPath = "/5mb/e/qaRanker01/ja-jp/questionData/xml/questionSet.xml";
		
		List<WEAQuestion> questions = NewXmlIOUtils2SupportDependency.readWEAQuestionsFromXMLFile(questionSetPath);

		
		String trainIDListPath = "/nls/p/1193/ws/ws/watson/wea_data/wow_en.trainList";
		List<String> trainQIDs = WEADataCleaner.readQIDs(trainIDListPath);
		
		String testIDListPath = "/nls/p/1193/ws/ws/watson/wea_data/wow_en.testList";
		List<String> testQIDs = WEADataCleaner.readQIDs(testIDListPath);
		
		List<WEAQuestion> trainQuestions = new ArrayList<WEAQuestion>();
		List<WEAQuestion> testQuestions = new ArrayList<WEAQuestion>();
		List<WEAQuestion> remainingQuestions = new ArrayList<WEAQuestion>();
		
		for(WEAQuestion question : questions) {
			String QID = question.getQID();
			
			// The flag keeps a question out of the remaining list once any list has claimed it. A
			// QID present in both lists is written to both the test and the dev output.
			boolean removed = false;
			if(testQIDs.contains(QID)) {
				testQuestions.add(question);
				removed = true;
			}
			
			if(trainQIDs.contains(QID)) {
				trainQuestions.add(question);
				removed = true;
			}
			
			if(!removed)
				remainingQuestions.add(question);
		}
		
		String outDir = "/5mb/e/qaRanker01/ja-jp/questionData/xml/";
		// Questions from the train ID list go to dev.question.xml, while unlisted ones become
		// train.question.xml.
		NewXmlIOUtils2SupportDependency.outputWEAQuestionsToXMLFile(trainQuestions, outDir+"dev.question.xml");
		NewXmlIOUtils2SupportDependency.outputWEAQuestionsToXMLFile(testQuestions, outDir+"test.question.xml");
		NewXmlIOUtils2SupportDependency.outputWEAQuestionsToXMLFile(remainingQuestions, outDir+"train.question.xml");
		
		System.out.println("DONE!");
	}

	
	/**
	 * Counts candidates that differ from the query by QID and that WEAQuestion.isRelevant accepts,
	 * counting each question text once: three relevant candidates with texts "a", "a", "b" give 2.
	 */
	public static int numOfRelevant(WEAQuestion query, List<WEAQuestion> candidates) {
		int relevantNum = 0;
		List<String> questionTexts = new ArrayList<String>();
		
		for(WEAQuestion candidate : candidates) {
			if(query.getQID().equals(candidate.getQID()))
				continue;
			
			if(!WEAQuestion.isRelevant(candidate, query))
				continue;
			
			// Exact string match on the question text; texts differing only in spacing count
			// separately.
			if(questionTexts.contains(candidate.getQuestionText()))
				continue;
			
			questionTexts.add(candidate.getQuestionText());
			relevantNum++;
		}
		
		return relevantNum;
	}
	
	public static void main(String[] args) throws IOException {
		String questionSetPath = "/5mb/e/qaRanker01/ja-jp/questionData/xml/train.question.xml";
		
		List<WEAQuestion> questions = NewXmlIOUtils2SupportDependency.readWEAQuestionsFromXMLFile(questionSetPath);
		
		Counter<String> PAUCounter = new Counter<String>();
		for(WEAQuestion question : questions) {
			// Only the first passage ID of each question is counted; a question with an empty ID
			// list throws IndexOutOfBoundsException.
			PAUCounter.add(question.getPAUTIDs().get(0));
		}

		// Builds a histogram of cluster sizes: if passages X and Y each have 3 questions and Z has
		// 1, this holds 3.0 → 2 and 1.0 → 1. Keys are doubles because getCount returns a double.
		Counter<Double> ClusterNum = new Counter<Double>();
		for(String PAUTID : PAUCounter.keySet()) {
			double count = PAUCounter.getCount(PAUTID);
			ClusterNum.add(count);
		}
		
		for(Double key : ClusterNum.keySet()) {
			double count = ClusterNum.getCount(key);
			System.out.println(key+"\t"+count);
		}
		System.out.println("DONE!");
	}

	public static void main5(String[] args) throws IOException {
		String inpath = "/5mb/e/qaRanker01/ja-jp/questionData/raw/wow_jp.questionSet";
		
		List<WEAQuestion> questions = NewXmlIOUtils2SupportDependency.readQuestionFromRawFile(inpath, null);

		
		String trainIDListPath = "/nls/p/1193/ws/ws/watson/wea_data/wow_en.trainList";
		List<String> trainQIDs = WEADataCleaner.readQIDs(trainIDListPath);
		
		String testIDListPath = "/nls/p/1193/ws/ws/watson/wea_data/wow_en.testList";
		List<String> testQIDs = WEADataCleaner.readQIDs(testIDListPath);
		
		List<WEAQuestion> trainQuestions = new ArrayList<WEAQuestion>();
		List<WEAQuestion> testQuestions = new ArrayList<WEAQuestion>();
		List<WEAQuestion> remainingQuestions = new ArrayList<WEAQuestion>();
		
		// Same three-way split as main3, but questions come from the raw question file and the
		// output goes to the raw/split directory.
		for(WEAQuestion question : questions) {
			String QID = question.getQID();
			
			boolean removed = false;
			if(testQIDs.contains(QID)) {
				testQuestions.add(question);
				removed = true;
			}
			
			if(trainQIDs.contains(QID)) {
				trainQuestions.add(question);
				removed = true;
			}
			
			if(!removed)
				remainingQuestions.add(question);
		}
		
		String outDir = "/5mb/e/qaRanker01/ja-jp/questionData/raw/split/";
		NewXmlIOUtils2SupportDependency.outputWEAQuestionsToXMLFile(trainQuestions, outDir+"dev.question.xml");
		NewXmlIOUtils2SupportDependency.outputWEAQuestionsToXMLFile(testQuestions, outDir+"test.question.xml");
		NewXmlIOUtils2SupportDependency.outputWEAQuestionsToXMLFile(remainingQuestions, outDir+"train.question.xml");
		
		System.out.println("DONE!");
	}
	
	public static void main6(String[] args) throws IOException {
		String pauTitlePath = "/5mb/e/qaRanker01/ja-jp/questionData/xml/pauTitle.question.xml";
		List<WEAQuestion> pauTitleQuestions = NewXmlIOUtils2SupportDependency.readWEAQuestionsFromXMLFile(pauTitlePath);
		
		// A set of title texts, so duplicate titles collapse and each lookup is an exact string
		// match.
		Set<String> pauTextSet = new TreeSet<String>();
		for(WEAQuestion pauTitle : pauTitleQuestions) {
			pauTextSet.add(pauTitle.getQuestionText());
		}
		
		String testPath = "/5mb/e/qaRanker01/ja-jp/questionData/xml/test.question.xml";
		List<WEAQuestion> testQuestions = NewXmlIOUtils2SupportDependency.readWEAQuestionsFromXMLFile(testPath);
		
		int overlap = 0;
		for(WEAQuestion question : testQuestions) {
			String curText = question.getQuestionText();
			if(pauTextSet.contains(curText)) {
				++overlap;
			}
		}
		
		// Prints total, overlap count and overlap percentage, e.g. 30 of 200 gives 15.0; an empty
		// test file gives NaN from the 0/0 division.
		System.out.println(testQuestions.size()+"\t"+overlap+"\t"+((double) overlap/testQuestions.size())*100.0);
		
		System.out.println("DONE!");
	}
}
