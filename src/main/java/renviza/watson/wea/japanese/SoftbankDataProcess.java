/*
 * Prepares Japanese question sets for a QA ranker through independent static steps, each reading
 * question files from fixed paths and writing derived files. Questions are read from XML or raw
 * files, grouped by their first PAUTID or matched by lowercased text, and written back as XML, raw
 * files or train/test JSON. Some steps read what others write: splitNewQuestionSetIntoTwoPart
 * writes original200.xml and newQuestions.xml, splitNewQuestionSetIntoTrainAndTestSets turns
 * newQuestions.xml into train and test XML, and generateJSONFiles reads all three. In the same
 * way, buildJSONFileForEachFold reads the fold-i.xml files that splitIntoFiveFold writes, and both
 * must use the same fold count.
 */
package renviza.watson.wea.japanese;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import renviza.datastructure.Counter;
import renviza.util.IOUtils;
import renviza.util.NumUtils;
import renviza.watson.wea.common.NewXmlIOUtils2SupportDependency;
import renviza.watson.wea.common.WEAQuestion;
import renviza.watson.wea.spanish.CaixabankProcess;
import renviza.watson.wea.wow_en.GeneratePlainFilesBasedXMLFile;

public class SoftbankDataProcess {
	
	/**
	 * Prints a histogram of cluster sizes: each question is counted under its first PAUTID, and
	 * then each distinct count is printed with the number of PAUTIDs that have it. For example,
	 * IDs A, A, B give A=2 and B=1, so the lines "1.0\t1.0" and "2.0\t1.0" are printed. Every
	 * question needs at least one PAUTID, or get(0) throws.
	 */
	public static void tailQuestions(String questionSetPath) throws IOException{
		List<WEAQuestion> questions = NewXmlIOUtils2SupportDependency.readWEAQuestionsFromXMLFile(questionSetPath);
		
		Counter<String> PAUCounter = new Counter<String>();
		for(WEAQuestion question: questions){
			PAUCounter.add(question.getPAUTIDs().get(0));
		}
		
		Counter<Double> ClusterNum = new Counter<Double>();
		
		for(String PAUTID: PAUCounter.keySet()){
			double count = PAUCounter.getCount(PAUTID);
			ClusterNum.add(count);
		}
		
		for(Double key: ClusterNum.keySet()){
			double count = ClusterNum.getCount(key);
			System.out.println(key + "\t"+ count);
		}
				
	}
	
	/**
	 * Builds a question list that includes paraphrases from two annotation files and writes it as
	 * a raw file.
	 */
	public static void extendQuestionSetWithParapharses() throws IOException{
		String originalQuestionPath = "/5mb/e/qaRanker01/ja-jp/softbank/raw/softbank.question";
		
		List<WEAQuestion> questions = NewXmlIOUtils2SupportDependency.readQuestionFromRawFile(originalQuestionPath, null);
		// The map is keyed by trimmed text, so when two questions share a text, the later one
		// wins.
		Map<String, WEAQuestion> text_question_map = new TreeMap<String, WEAQuestion>();
		
		for(WEAQuestion question: questions){
			text_question_map.put(question.getQuestionText().trim(), question);
		}
		
		// allText holds every text already emitted across both files, so a paraphrase or original
		// that appears in several records is added only once.
		Set<String> allText = new TreeSet<String>(); 
		List<WEAQuestion> extendedQuestions = new ArrayList<WEAQuestion>();
		String inpath1 = "/5mb/e/qaRanker01/ja-jp/softbank/paraphrase/softbank-notes.txt";
		BufferedReader inFile = IOUtils.build_UTF8_InputStream(inpath1);
		
		String line = "";
		
		// Records in this file are five lines: the original text, two ignored lines, the
		// paraphrase, and one more ignored line.
		while((line = inFile.readLine())!= null){
			String rawQuestion = line.trim();
			inFile.readLine(); // skipped line
			inFile.readLine(); // skipped line
			String question2 = inFile.readLine();
			inFile.readLine(); // skipped line
			
			WEAQuestion question = text_question_map.get(rawQuestion);
			
			// Originals that do not match any question are printed and skipped, so their
			// paraphrases are dropped.
			if(question == null){
				System.out.println(rawQuestion);
				continue;
			}
			
			// The paraphrase becomes a new question with the original's line number, domain and
			// PAUTID list (passed as its toString), and with "-2" appended to the QID. Unlike the
			// original text, it is not trimmed.
			if(allText.contains(question2) == false){
				extendedQuestions.add(new WEAQuestion(""+question.getLineNum(), question.getQID()+"-2", 
						question2, question.getDomain(), question.getPAUTIDs().toString()));
				allText.add(question2);
			}
			
			if(allText.contains(rawQuestion) == false){
				extendedQuestions.add(question);
				allText.add(rawQuestion);
			}
		}
		inFile.close();
		
		
		String inpath2 = "/5mb/e/qaRanker01/ja-jp/softbank/paraphrase/softbank.questions-and-paraphrases.txt";
		inFile = IOUtils.build_UTF8_InputStream(inpath2);
		
		// Records in this file are four lines: the original, an ignored line, the paraphrase, and
		// another ignored line. Misses are printed with the prefix "2\t".
		while((line = inFile.readLine()) != null){
			String rawQuestion = line.trim();
			inFile.readLine(); // skipped line
			String question2 = inFile.readLine();
			inFile.readLine(); // skipped line

			WEAQuestion question = text_question_map.get(rawQuestion);
			
			if(question == null){
				System.out.println("2\t"+rawQuestion);
				continue;
			}
			
			if(allText.contains(question2) == false){
				extendedQuestions.add(new WEAQuestion(""+question.getLineNum(), question.getQID() + "-2", question2, question.getDomain(), question.getPAUTIDs().toString()));
				allText.add(question2);
			}
			
			if(allText.contains(rawQuestion) == false){
				extendedQuestions.add(question);
				allText.add(rawQuestion);
			}
		}
		inFile.close();
		
		// Questions whose text was not emitted from either file are appended last, in input order.
		// An original whose text equals an emitted paraphrase is also skipped here.
		for(WEAQuestion question: questions){
			if(allText.contains(question.getQuestionText().trim())){
				continue;
			}
			
			extendedQuestions.add(question);
		}
		
		String outPath = "/5mb/e/qaRanker01/ja-jp/softbank/paraphrase/softbank.extend.question";
		
		JapaneseDataPrepare.generateRawFile(extendedQuestions, outPath);
	}
	
	
	
	/**
	 * Splits the questions, in file order, into contiguous chunks of foldSize and writes chunk i
	 * to fold-i.xml. With foldSize 5 and 23 questions, five folds hold 5, 5, 5, 5 and 3 questions.
	 */
	public static void splitIntoFiveFold(String inpath, String outPrefix, int fold) throws IOException{
		List<WEAQuestion> questions = NewXmlIOUtils2SupportDependency.readWEAQuestionsFromXMLFile(inpath);
		
		if(outPrefix.endsWith("/") == false){
			outPrefix = outPrefix + "/";
		}
		
		int foldSize = NumUtils.upperBound(1.0f * questions.size() / fold);
		for(int i = 0; i < fold; i++){
			int start = i * foldSize;
			// Only a start beyond the end skips a fold. When start equals the size (for example 10
			// questions, foldSize 5, three folds), an empty fold-2.xml is still written.
			if(start > questions.size()){
				//do nothing
			}else{
				int end = start + foldSize;
				if(end > questions.size()){
					end = questions.size();
				}
				List<WEAQuestion> curQuestions = new ArrayList<WEAQuestion>();
				for(int k = start; k < end; k++){
					curQuestions.add(questions.get(k));
				}
				String outpath = outPrefix + "fold-" + i + ".xml";
				NewXmlIOUtils2SupportDependency.outputWEAQuestionsToXMLFile(curQuestions, outpath);
			}
		}
	}
	
	
	/**
	 * Builds cross-validation files: in round i, fold-i is the test set and every other fold goes
	 * to training. The external questions, if a path is given, are appended to each training set.
	 * Every fold file is re-read in each round, so a fold count of k means k*k reads.
	 */
	public static void buildJSONFileForEachFold(String inPrefix, String outPrefix, int fold, String externalPath) throws IOException{
		List<WEAQuestion> externalQuestions = new ArrayList<WEAQuestion>();
		if(externalPath != null){
			externalQuestions.addAll(NewXmlIOUtils2SupportDependency.readWEAQuestionsFromXMLFile(externalPath));
		}
		
		if(inPrefix.endsWith("/") == false){
			inPrefix = inPrefix + "/";
		}
		
		if(outPrefix.endsWith("/")== false){
			outPrefix = outPrefix + "/";
		}
		
		for(int i = 0; i < fold; i++){
			List<WEAQuestion> trainQuesions = new ArrayList<WEAQuestion>();
			List<WEAQuestion> testQuesions = new ArrayList<WEAQuestion>();
			
			for(int j = 0; j < fold; j++){
				String inpath = inPrefix + "fold-" + j + ".xml";
				List<WEAQuestion> questions = NewXmlIOUtils2SupportDependency.readWEAQuestionsFromXMLFile(inpath);
				
				if(j == i){
					testQuesions.addAll(questions);
				}else{
					trainQuesions.addAll(questions);
				}
			}
			trainQuesions.addAll(externalQuestions);
			
			String trainPath = outPrefix + "train." + i + ".json";
			// The training set goes through the training JSON writer with the "faux" argument. The
			// test set is written both as test JSON and as test.i.xml for later scoring against
			// the XML.
			GeneratePlainFilesBasedXMLFile.generateJSON4Train(trainQuesions, trainPath, "faux");
			
			String testPath = outPrefix + "test." + i + ".json";
			GeneratePlainFilesBasedXMLFile.generateJSON4Test(testQuesions, testPath);
			
			String testPath2 = outPrefix + "test." + i + ".xml";
			NewXmlIOUtils2SupportDependency.outputWEAQuestionsToXMLFile(testQuesions, testPath2);
			
		}
	}
	
	
	/**
	 * Reads the backup XML with JapaneseDataPrepare's reader rather than the common one, prints
	 * the question count, sets every question's domain to "softbank", and writes the set as a raw
	 * file.
	 */
	public static void extractQuestionSetFromTheOriginalXMLFile() throws IOException{
		String inpath = "/5mb/e/qaRanker01/ja-jp/softbank/original/newData/GT_backup_admin_06_10_2015_175424.xml";
		String outpath = "/5mb/e/qaRanker01/ja-jp/softbank/raw/softbank.new.xml";
		
		List<WEAQuestion> questions = JapaneseDataPrepare.readWEAQuestionsFromXMLFile(inpath);
		
		System.out.println(questions.size());
		
		CaixabankProcess.setDomain(questions, "softbank");
		
		JapaneseDataPrepare.generateRawFile(questions, outpath);
		
	}
	
	
	
	/**
	 * Collects lowercased, untrimmed question texts, so texts that differ only in case collapse
	 * into one entry.
	 */
	public static Set<String> getAllQuestionText(List<WEAQuestion> questions){
		Set<String> questionTextSet = new TreeSet<String>();
		for(WEAQuestion question: questions){
			questionTextSet.add(question.getQuestionText().toLowerCase());
		}
			
		return questionTextSet;
	}
	
	/**
	 * Prints the QID of each original question whose lowercased text has no exact match in the new
	 * set.
	 */
	public static void searchOrignial200QuestionsFromTheNewSet() throws IOException{
		String originalPath = "/5mb/e/qaRanker01/ja-jp/softbank/tok/softbank.question.xml";
		String newPath = "/5mb/e/qaRanker01/ja-jp/softbank/xml/softbank.new.xml";
		
		List<WEAQuestion> originalQuestions = NewXmlIOUtils2SupportDependency.readWEAQuestionsFromXMLFile(originalPath);
		List<WEAQuestion> newQuestions = NewXmlIOUtils2SupportDependency.readWEAQuestionsFromXMLFile(newPath);
		
		Set<String> newQuestionText = getAllQuestionText(newQuestions);
		
		for(WEAQuestion question: originalQuestions){
			String text = question.getQuestionText().toLowerCase();
			if(newQuestionText.contains(text)){
				//do nothing;
			}else{
				System.out.println(question.getQID());
			}
		}
	}
	
	/**
	 * Splits the new set by whether each question's lowercased text occurs among the originals:
	 * matches go to original200.xml and the rest to newQuestions.xml, each in the new set's order.
	 */
	public static void splitNewQuestionSetIntoTwoPart() throws IOException{
		String originalPath = "/5mb/e/qaRanker01/ja-jp/softbank/tok/softbank.question.xml";
		String newPath = "/5mb/e/qaRanker01/ja-jp/softbank/xml/softbank.new.xml";
		
		String orignial200OutPath = "/5mb/e/qaRanker01/ja-jp/softbank/xml/original200.xml";
		String newOutPath = "/5mb/e/qaRanker01/ja-jp/softbank/xml/newQuestions.xml";
		
		List<WEAQuestion> originalQuestions = NewXmlIOUtils2SupportDependency.readWEAQuestionsFromXMLFile(originalPath);
		List<WEAQuestion> newQuestions = NewXmlIOUtils2SupportDependency.readWEAQuestionsFromXMLFile(newPath);
		
		List<WEAQuestion> questionSet1 = new ArrayList<WEAQuestion>();
		List<WEAQuestion> questionSet2 = new ArrayList<WEAQuestion>();
		Set<String> originalQuestionText = getAllQuestionText(originalQuestions);
		
		for(WEAQuestion question: newQuestions){
			String text = question.getQuestionText().toLowerCase();
			if(originalQuestionText.contains(text)){
				questionSet1.add(question);
			}else{
				questionSet2.add(question);
			}
		}
		
		NewXmlIOUtils2SupportDependency.outputWEAQuestionsToXMLFile(questionSet1, orignial200OutPath);
		NewXmlIOUtils2SupportDependency.outputWEAQuestionsToXMLFile(questionSet2, newOutPath);
	}
	
	public static void splitNewQuestionSetIntoTrainAndTestSets() throws IOException{
		String inpath = "/5mb/e/qaRanker01/ja-jp/softbank/xml/newQuestions.xml";
		List<WEAQuestion> questions = NewXmlIOUtils2SupportDependency.readWEAQuestionsFromXMLFile(inpath);
		
		// The TreeMap visits PAUTIDs in sorted order, so test and train questions come out grouped
		// by PAUTID in that order.
		Map<String, List<WEAQuestion>> PAUTID_Questions_Map = new TreeMap<String, List<WEAQuestion>>();
		for(WEAQuestion question: questions){
			String PAUTID = question.getPAUTIDs().get(0);
			List<WEAQuestion> curQuestions = null;
			if(PAUTID_Questions_Map.containsKey(PAUTID)){
				curQuestions = PAUTID_Questions_Map.get(PAUTID);
			}else{
				curQuestions = new ArrayList<WEAQuestion>();
			}
			
			// Putting the list back is only needed for a new key; for an existing key it re-stores
			// the same list.
			curQuestions.add(question);
			PAUTID_Questions_Map.put(PAUTID, curQuestions);
		}
		
		List<WEAQuestion> testQuestions = new ArrayList<WEAQuestion>();
		List<WEAQuestion> trainQuestions = new ArrayList<WEAQuestion>();
		
		for(String PAUTID: PAUTID_Questions_Map.keySet()){
			List<WEAQuestion> curQuestions = PAUTID_Questions_Map.get(PAUTID);
			// After shuffling, the first two questions of each group go to test and the rest to
			// train, so a group of 5 gives 2 test and 3 train. A PAUTID with fewer than two
			// questions makes get(1) throw.
			NumUtils.shuffle(curQuestions);
			NumUtils.shuffle(curQuestions);
			NumUtils.shuffle(curQuestions);
			
			testQuestions.add(curQuestions.get(0));
			testQuestions.add(curQuestions.get(1));
			
			for(int i = 2; i < curQuestions.size(); i++){
				trainQuestions.add(curQuestions.get(i));
			}
		}
		
		String testPath = "/5mb/e/qaRanker01/ja-jp/softbank/xml/softbank.test.xml";
		String trianPath = "/5mb/e/qaRanker01/ja-jp/softbank/xml/softbank.train.xml";
		
		NewXmlIOUtils2SupportDependency.outputWEAQuestionsToXMLFile(testQuestions, testPath);
		NewXmlIOUtils2SupportDependency.outputWEAQuestionsToXMLFile(trainQuestions, trianPath);
		
	}
	
	/**
	 * Writes training JSON with and without the original200 questions, plus test JSON, after
	 * lowercasing each set.
	 */
	public static void generateJSONFiles() throws IOException{
		String inDir = "/5mb/e/qaRanker01/ja-jp/softbank/xml/";
		String outDir = "/5mb/e/qaRanker01/ja-jp/softbank/json/";
		
		String trainPath = inDir + "softbank.train.xml";
		String outpath = outDir+ "softbank.train.json";
		List<WEAQuestion> trainQuestions = NewXmlIOUtils2SupportDependency.readWEAQuestionsFromXMLFile(trainPath);
		//Lowercase the train questions
		CaixabankProcess.lowercaseQuestions(trainQuestions);
		
		GeneratePlainFilesBasedXMLFile.generateJSON4Train(trainQuestions	, outpath, "faux");
		
		String extra200QuestionPath = "/5mb/e/qaRanker01/ja-jp/softbank/xml/original200.xml";
		String outpath2 = outDir + "softbank.train.plus200.json";
		List<WEAQuestion> extra200Questions = NewXmlIOUtils2SupportDependency.readWEAQuestionsFromXMLFile(extra200QuestionPath);
		CaixabankProcess.lowercaseQuestions(extra200Questions);
		
		// addAll changes trainQuestions itself, so the plus200 file holds the train questions
		// followed by original200. The first JSON file was already written, so it is unaffected.
		trainQuestions.addAll(extra200Questions);
		GeneratePlainFilesBasedXMLFile.generateJSON4Train(trainQuestions, outpath2, "faux");
		
		
		String testPath = inDir + "softbank.test.xml";
		List<WEAQuestion> testQuestions = NewXmlIOUtils2SupportDependency.readWEAQuestionsFromXMLFile(testPath);
		//Lowercase the test questions text 
		CaixabankProcess.lowercaseQuestions(testQuestions);
		
		GeneratePlainFilesBasedXMLFile.generateJSON4Test(testQuestions, outDir + "softbank.test.json");
		// The test questions are also written through the training writer, which produces a copy
		// that keeps their reference answers.
		GeneratePlainFilesBasedXMLFile.generateJSON4Train(testQuestions, outDir + "softbank.test.withRefs.json", "faux");
	}
	
	
	
	/**
	 * Passes the tokenized PAU file to PseudoQuestionUtils, which builds pseudo-questions from the
	 * PAU content under the domain "softbank".
	 */
	public static void PrepareNewPAUSet() throws IOException{
		String PAUTokPath = "/5mb/e/qaRanker01/ja-jp/softbank/tok/softbank.new.PAU";
		String outpath = "/5mb/e/qaRanker01/ja-jp/softbank/tok/pauContent.question.xml";
		
		PseudoQuestionUtils.buildPseudoQuestionWithPAUContent(PAUTokPath, outpath, "softbank");
		
	}
	
	
	
	
	
	public static void main(String[] args) throws IOException {
		System.out.println("DONE!");
	}

}
