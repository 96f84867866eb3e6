/*
 * Converts the question XML splits into JSON. The training output merges the train and pseudo
 * question files and goes through the training writer. Dev and test are each converted on their
 * own through the test writer. The printed training count includes the pseudo questions.
 */
package renviza.watson.wea.japanese;

import java.io.IOException;
import java.util.List;

import renviza.watson.wea.common.NewXmlIOUtils2SupportDependency;
import renviza.watson.wea.common.WEAQuestion;
import renviza.watson.wea.wow_en.GeneratePlainFilesBasedXMLFile;

public class Wow_jp_Process {
	public static void buildJSONFile() throws IOException{
		String inDir = "/5mb/e/qaRanker01/ja-jp/questionData/xml/";
		
		String trainPath = inDir + "train.question.xml";
		String devPath = inDir + "dev.question.xml";
		String testPath = inDir + "test.question.xml";
		String psuedoPath = inDir + "pseudo.question.xml";
		
		String trainOutPath = "/5mb/e/qaRanker01/ja-jp/questionData/json/wow_jp.train.withTitleContent.json";
		String devOutPath = "/5mb/e/qaRanker01/ja-jp/questionData/json/wow_jp.dev.json";
		String testOutPath = "/5mb/e/qaRanker01/ja-jp/questionData/json/wow_jp.test.json";
		
		List<WEAQuestion> trainQuestions = NewXmlIOUtils2SupportDependency.readWEAQuestionsFromXMLFile(trainPath);
		// Pseudo questions are appended after the real training questions, so both end up in one
		// training JSON file.
		trainQuestions.addAll(NewXmlIOUtils2SupportDependency.readWEAQuestionsFromXMLFile(psuedoPath));
		
		GeneratePlainFilesBasedXMLFile.generateJSON4Train(trainQuestions, trainOutPath, "faux");
		
		List<WEAQuestion> devQuestions = NewXmlIOUtils2SupportDependency.readWEAQuestionsFromXMLFile(devPath);
		GeneratePlainFilesBasedXMLFile.generateJSON4Test(devQuestions, devOutPath);
	
		List<WEAQuestion> testQuestions = NewXmlIOUtils2SupportDependency.readWEAQuestionsFromXMLFile(testPath);
		GeneratePlainFilesBasedXMLFile.generateJSON4Test(testQuestions, testOutPath);
		
		System.out.println(trainQuestions.size());
	}

	public static void main(String[] args) throws IOException {
		buildJSONFile();	
		System.out.println("DONE!");
	}

}
