/*
 * Builds training and test question sets for three split sizes, and runs side analyses over the
 * cluster identifiers (PAUTIDs) attached to each question. Each split is a plain-text list of
 * question IDs: extractQuestions picks the matching questions from a pool, and indexByPAUTID
 * groups questions by cluster. Most methods read the same pair of question XML files into one
 * pool, filter it by ID or PAUTID, then write JSON, XML or a text report. The methods share no
 * state. main runs only BuildRawJsonFile.
 */
package renviza.watson.wea.japanese;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import renviza.util.IOUtils;
import renviza.watson.wea.common.NewXmlIOUtils2SupportDependency;
import renviza.watson.wea.common.WEAQuestion;
import renviza.watson.wea.common.nlc_json.JSONTrainSet;
import renviza.watson.wea.spanish.CaixabankProcess;
import renviza.watson.wea.wow_en.GeneratePlainFilesBasedXMLFile;

public class SoftbankNewSplit {

	/**
	 * Output keeps the order of the questions list, not of IDs. A question is added once even if
	 * its ID repeats in IDs, and IDs with no matching question are ignored. IDs.contains is a
	 * linear scan, so the cost grows with questions times IDs.
	 */
	public static List<WEAQuestion> extractQuestions(List<WEAQuestion> questions, List<String> IDs){
		List<WEAQuestion> extractedQuestions = new ArrayList<WEAQuestion>();
		for(WEAQuestion question : questions){
			if(IDs.contains(question.getQID()))
				extractedQuestions.add(question);
		}
		return extractedQuestions;
	}
	
	/**
	 * A question is grouped under every PAUTID it carries, so one with two PAUTIDs lands in both
	 * lists. The TreeMap keeps the keys sorted, which fixes the order of the cluster blocks in the
	 * analysis output.
	 */
	public static Map<String, List<WEAQuestion>> indexByPAUTID(List<WEAQuestion> questions){
		Map<String, List<WEAQuestion>> PAUTID_Questions_Map = new TreeMap<String, List<WEAQuestion>>();
		for(WEAQuestion question: questions){
			for(String PAUTID: question.getPAUTIDs()){
				List<WEAQuestion> curQuestions = null;
				
				if(PAUTID_Questions_Map.containsKey(PAUTID)){
					curQuestions = PAUTID_Questions_Map.get(PAUTID);
				}else{
					curQuestions = new ArrayList<WEAQuestion>();
				}
				
				curQuestions.add(question);
				// The put is needed to store a newly created list. For an existing key it just
				// stores the same list again.
				PAUTID_Questions_Map.put(PAUTID, curQuestions);
			}
		}
		return PAUTID_Questions_Map;
	}
	
	/**
	 * For each split size, writes one training JSON that holds the listed training questions plus
	 * every title question. No test output is written here.
	 */
	public static void BuildJsonFile() throws IOException{
		String pauTitle = "/5mb/e/qaRanker01/ja-jp/softbank/tok/pauTitle.question.xml";
		
		//read original 
		String newPath = "/5mb/e/qaRanker01/ja-jp/softbank/xml/newQuestions.xml";
		String oldPath = "/5mb/e/qaRanker01/ja-jp/softbank/xml/original200.xml";
		
		// The two files are concatenated, so a question ID present in both would be picked twice
		// by extractQuestions.
		List<WEAQuestion> questions = NewXmlIOUtils2SupportDependency.readWEAQuestionsFromXMLFile(newPath);
		questions.addAll(NewXmlIOUtils2SupportDependency.readWEAQuestionsFromXMLFile(oldPath));
		CaixabankProcess.lowercaseQuestions(questions);
		
		List<WEAQuestion> pauTitleQuestions = NewXmlIOUtils2SupportDependency.readWEAQuestionsFromXMLFile(pauTitle);
		CaixabankProcess.lowercaseQuestions(pauTitleQuestions);
		
		List<String> types = Arrays.asList("749", "549", "200");
		for(String type: types){
			String testPath = "/5mb/e/qaRanker01/ja-jp/softbank/newsplit/list/question_set_all_" + type + "_20150608.txt";
			String trainPath = "/5mb/e/qaRanker01/ja-jp/softbank/newsplit/list/train_set_all_" + type + "_20150608.txt";
			
			// the test list is read but not used here
			IOUtils.readLines(testPath);
			
			List<String> trainIDs = IOUtils.readLines(trainPath);
			
			// extractQuestions returns a fresh list on each pass, so adding the title questions to
			// it does not carry them into the next split size.
			List<WEAQuestion> trainQuestions = extractQuestions(questions, trainIDs);
			trainQuestions.addAll(pauTitleQuestions);
			
			String trainOutPath = "/5mb/e/qaRanker01/ja-jp/softbank/newsplit/json/train_" + type + ".withPauTitle" +".json";
			GeneratePlainFilesBasedXMLFile.generateJSON4Train(trainQuestions, trainOutPath, "faux");
		}
		System.out.println("DONE!");
	}

	/**
	 * Reads one raw question file instead of the two XML files, prints how many questions were
	 * read, and writes both the train and the test JSON for each split size, without title
	 * questions.
	 */
	public static void BuildRawJsonFile() throws IOException{
		//read original 
		String newPath = "/5mb/e/qaRanker01/ja-jp/softbank/raw/softbank.new.xml";
		List<WEAQuestion> questions = NewXmlIOUtils2SupportDependency.readQuestionFromRawFile(newPath, null);
		System.out.println(questions.size());
		
		List<String> types = Arrays.asList("749", "549", "200");
		for(String type: types){
			String testPath = "/5mb/e/qaRanker01/ja-jp/softbank/newsplit/list/question_set_all_" + type + "_20150608.txt";
			String trainPath = "/5mb/e/qaRanker01/ja-jp/softbank/newsplit/list/train_set_all_" + type + "_20150608.txt";
			
			List<String> testIDs = IOUtils.readLines(testPath);
			List<String> trainIDs = IOUtils.readLines(trainPath);
			
			List<WEAQuestion> trainQuestions = extractQuestions(questions, trainIDs);
			String trainOutPath = "/5mb/e/qaRanker01/ja-jp/softbank/newsplit/json_raw/train_" + type + ".20150716.json";
			JSONTrainSet.outputToJSONFile(trainQuestions, trainOutPath, "ja");
			
			// Test questions come from the same pool as training, so a question listed in both ID
			// files ends up in both outputs.
			List<WEAQuestion> testQuestions = extractQuestions(questions, testIDs);
			String testOutPath= "/5mb/e/qaRanker01/ja-jp/softbank/newsplit/json_raw/test_" + type + ".20150716.json";
			JSONTrainSet.outputToJSONFile(testQuestions, testOutPath, "ja");
		}
	}
	
	/**
	 * Covers the 549 split only. For each cluster with questions in both train and test, writes
	 * one block that lists the training texts and then the test texts.
	 */
	public static void analysisSimialrityBetweenTrainAndTest() throws IOException{
		String type = "549";
		
		String testPath = "/5mb/e/qaRanker01/ja-jp/softbank/newsplit/list/question_set_all_" + type + "_20150608.txt";
		String trainPath = "/5mb/e/qaRanker01/ja-jp/softbank/newsplit/list/train_set_all_" + type + "_20150608.txt";
		
		List<String> testIDs = IOUtils.readLines(testPath);
		List<String> trainIDs = IOUtils.readLines(trainPath);
		
		String newPath = "/5mb/e/qaRanker01/ja-jp/softbank/xml/newQuestions.xml";
		String oldPath = "/5mb/e/qaRanker01/ja-jp/softbank/xml/original200.xml";
		
		List<WEAQuestion> questions = NewXmlIOUtils2SupportDependency.readWEAQuestionsFromXMLFile(newPath);
		questions.addAll(NewXmlIOUtils2SupportDependency.readWEAQuestionsFromXMLFile(oldPath));
		
		CaixabankProcess.lowercaseQuestions(questions);
		
		List<WEAQuestion> trainQuestions = extractQuestions(questions, trainIDs);
		List<WEAQuestion> testQuestions = extractQuestions(questions, testIDs);
		
		Map<String, List<WEAQuestion>> train_PAUTID_Questions_Map = indexByPAUTID(trainQuestions);
		Map<String, List<WEAQuestion>> test_PAUTID_Questions_Map = indexByPAUTID(testQuestions);
		
		String outPath = "/5mb/e/qaRanker01/ja-jp/softbank/newsplit/analysis/similarComparsion.txt";
		BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outPath);
		
		// The loop walks the test keys, so clusters found only in test are skipped by this check,
		// and clusters found only in training are never visited.
		for(String PAUTID: test_PAUTID_Questions_Map.keySet()){
			if(!train_PAUTID_Questions_Map.containsKey(PAUTID))
				continue;
			
			// These assignments reuse the earlier list variables. The full train and test lists
			// are not read again after indexing.
			testQuestions = test_PAUTID_Questions_Map.get(PAUTID);
			trainQuestions = train_PAUTID_Questions_Map.get(PAUTID);
			
			outFile.write("========Cluster: " + PAUTID + "=========\n");
			
			outFile.write("train questions: \n");
			for(WEAQuestion question: trainQuestions){
				outFile.write(question.getQuestionText() + "\n");
			}
			
			outFile.write("\ntest questions: \n");
			for(WEAQuestion question: testQuestions){
				outFile.write(question.getQuestionText() + "\n");
			}
			outFile.write("\n");
		}
		outFile.close();
	}
	
	/**
	 * Prints each PAUTID that appears in the train/test question files but is carried by no title
	 * question.
	 */
	public static void PAUTIDCoverageTest() throws IOException{
		String pauTitle = "/5mb/e/qaRanker01/ja-jp/softbank/tok/pauTitle.question.xml";
		List<WEAQuestion> pauTitleQuestions = NewXmlIOUtils2SupportDependency.readWEAQuestionsFromXMLFile(pauTitle);
		CaixabankProcess.lowercaseQuestions(pauTitleQuestions);
	
		Set<String> allPAUTIDs = new TreeSet<String>();
		for(WEAQuestion question: pauTitleQuestions){
			allPAUTIDs.addAll(question.getPAUTIDs());
		}
		
		String newPath = "/5mb/e/qaRanker01/ja-jp/softbank/xml/newQuestions.xml";
		String oldPath = "/5mb/e/qaRanker01/ja-jp/softbank/xml/original200.xml";
		List<WEAQuestion> questions = NewXmlIOUtils2SupportDependency.readWEAQuestionsFromXMLFile(oldPath);
		questions.addAll(NewXmlIOUtils2SupportDependency.readWEAQuestionsFromXMLFile(newPath));
		
		Set<String> PAUTIDs = new TreeSet<String>();
		for(WEAQuestion question: questions){
			PAUTIDs.addAll(question.getPAUTIDs());
		}
		
		// TreeSet iteration prints the uncovered IDs in sorted order, each once.
		for(String PAUTID: PAUTIDs){
			if(!allPAUTIDs.contains(PAUTID))
				System.out.println(PAUTID);
		}
	}
	
	/**
	 * Splits the title questions into those whose cluster occurs among the train/test questions
	 * (positive) and the rest (negative). Each group is written to its own XML file.
	 */
	public static void dividePAUTitleIntoPositiveAndNegative() throws IOException{
		//read original 
		String newPath = "/5mb/e/qaRanker01/ja-jp/softbank/xml/newQuestions.xml";
		String oldPath = "/5mb/e/qaRanker01/ja-jp/softbank/xml/original200.xml";
		
		List<WEAQuestion> questions = NewXmlIOUtils2SupportDependency.readWEAQuestionsFromXMLFile(newPath);
		questions.addAll(NewXmlIOUtils2SupportDependency.readWEAQuestionsFromXMLFile(oldPath));
		
		Set<String> PAUTIDs = new TreeSet<String>();
		for(WEAQuestion question: questions){
			PAUTIDs.addAll(question.getPAUTIDs());
		}
		
		// Prints the number of distinct PAUTIDs across both question files.
		System.out.println(PAUTIDs.size());
		
		String pauTitle = "/5mb/e/qaRanker01/ja-jp/softbank/tok/pauTitle.question.xml";
		List<WEAQuestion> pauTitleQuestions = NewXmlIOUtils2SupportDependency.readWEAQuestionsFromXMLFile(pauTitle);
		CaixabankProcess.lowercaseQuestions(pauTitleQuestions);
		
		List<WEAQuestion> positiveQuestions = new ArrayList<WEAQuestion>();
		List<WEAQuestion> negativeQuestions = new ArrayList<WEAQuestion>();
		
		for(WEAQuestion question: pauTitleQuestions){
			// Only the first PAUTID decides the group. A title question with an empty PAUTID list
			// makes get(0) throw IndexOutOfBoundsException.
			String curPAUTID = question.getPAUTIDs().get(0);
			if(PAUTIDs.contains(curPAUTID)){
				positiveQuestions.add(question);
			}else{
				negativeQuestions.add(question);
			}
		}
		
		String positiveOutPath = "/5mb/e/qaRanker01/ja-jp/softbank/newsplit/analysis/positive.pauTitle.xml";
		String negativeOutPath = "/5mb/e/qaRanker01/ja-jp/softbank/newsplit/analysis/negative.pauTitle.xml";
		NewXmlIOUtils2SupportDependency.outputWEAQuestionsToXMLFile(positiveQuestions, positiveOutPath);
		NewXmlIOUtils2SupportDependency.outputWEAQuestionsToXMLFile(negativeQuestions, negativeOutPath);
	}

	/**
	 * The other public methods are not reached from here.
	 */
	public static void main(String[] args) throws IOException {
		BuildRawJsonFile();
		System.out.println("DONE!");
	}

}
