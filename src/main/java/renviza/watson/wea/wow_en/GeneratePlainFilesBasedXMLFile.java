/*
 * Converts question lists read from XML into plain-text and JSON files. change2PlainFile writes
 * one tab-separated text and PAUTID line per question. generateJSON4Train writes one JSON object
 * holding the language and a training_data array. generateJSON4Test writes one text-only JSON
 * object per line. main reads train, dev and test XML files and writes the training format for all
 * three, plus the text-only format for dev and test.
 */
package renviza.watson.wea.wow_en;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import renviza.util.IOUtils;
import renviza.util.StrUtils;
import renviza.watson.wea.common.NewXmlIOUtils2SupportDependency;
import renviza.watson.wea.common.WEAQuestion;

public class GeneratePlainFilesBasedXMLFile {

	public static void change2PlainFile(String inpath, String outpath) throws IOException{
		List<WEAQuestion> trainQuestions = NewXmlIOUtils2SupportDependency.readWEAQuestionsFromXMLFile(inpath);
		BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outpath);
		try {
		for (WEAQuestion question : trainQuestions){
			String text = StrUtils.escapeQuote(StrUtils.concatenate(question.getQuestionText()));
			// Only the first PAUTID of each question is written, so the question must have at
			// least one.
			String PAUTID = question.getPAUTIDs().get(0);
			outFile.write(text + "\t" + PAUTID + "\n");
		}
		} finally {
			outFile.close();
		}
	}	
	
	/**
	 * The TreeMap keeps keys sorted by QID, and a duplicate QID keeps the question that comes last
	 * in the list.
	 */
	public static Map<String, WEAQuestion> to_QID_Question_Map(List<WEAQuestion> questions){
		Map<String, WEAQuestion> QID_Question_Map = new TreeMap<>();
		for (WEAQuestion question : questions){
			QID_Question_Map.put(question.getQID(), question);
		}
		return QID_Question_Map;
	}
	
	/**
	 * Questions whose escaped text is empty are skipped. The PAUTIDs become a quoted JSON array,
	 * for example two ids A and B give ["A", "B"], and no ids give [].
	 */
	public static void generateJSON4Train(List<WEAQuestion> trainQuestions, String outpath, String lang) throws IOException{
		BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outpath);
		outFile.write("{\n");
		outFile.write("\"language\": \"" + lang + "\", \"training_data\": [\n");
		String pending = null;
		for (int i = 0; i < trainQuestions.size(); ++i){
			WEAQuestion trainQuestion = trainQuestions.get(i);
			String text = StrUtils.escapeForJson(trainQuestion.getQuestionText());
			if (text.isEmpty()){
				continue;
			}
			
			String PAUTIDs = null;
			for (String PAUTID : trainQuestion.getPAUTIDs()){
				if (PAUTIDs == null){
					PAUTIDs = "\"" + PAUTID + "\"";
				}else{
					PAUTIDs += ", " + "\"" + PAUTID + "\"";
				}
			}
			PAUTIDs = "[" + (PAUTIDs == null ? "" : PAUTIDs) + "]";
			String outline = "{ \"text\": \"" + text + "\", \"classes\": " + PAUTIDs + "}";			
			// An entry gets its trailing comma only once a following written entry is known.
			if (pending != null){
				outFile.write(pending + ",\n");
			}
			pending = outline;
		}
		// The last kept entry is written without a comma, so three entries get commas after the
		// first two only. If every question was skipped, the array stays empty.
		if (pending != null){
			outFile.write(pending + "\n");
		}
		outFile.write("]}\n");
		outFile.close();
	}

	/**
	 * No enclosing array is written, so each output line is a separate JSON object.
	 */
	public static void generateJSON4Test(List<WEAQuestion> questions, String outpath) throws IOException{
		BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outpath);
		
		for (int i = 0; i < questions.size(); ++i){
			WEAQuestion question = questions.get(i);
			String text = StrUtils.escapeForJson(question.getQuestionText());
			if (text.isEmpty()){
				continue;
			}

			String outline = "{ \"text\": \"" + text + "\"}\n";				
			outFile.write(outline);
		}

		outFile.close();
	}
	
	public static void main(String[] args) throws IOException {
		String inDir = "/5mb/e/qaRanker01/ja-jp/questionData/xml/";
		String outDir = "/5mb/e/qaRanker01/wow/";
		
		String trainPath = inDir + "train.question.xml";
		String outpath = outDir + "wow_jp.train.json";
		List<WEAQuestion> trainQuestions = NewXmlIOUtils2SupportDependency.readWEAQuestionsFromXMLFile(trainPath);
		// The withRefs files repeat dev and test questions in the training format, so their
		// classes stay available next to the text-only files.
		generateJSON4Train(trainQuestions, outpath, "faux");

		String devPath = inDir + "dev.question.xml";
		List<WEAQuestion> devQuestions = NewXmlIOUtils2SupportDependency.readWEAQuestionsFromXMLFile(devPath);
		generateJSON4Test(devQuestions, outDir + "wow_jp.dev.json");
		generateJSON4Train(devQuestions, outDir + "wow_jp.dev.withRefs.json", "faux");

		String testPath = inDir + "test.question.xml";
		List<WEAQuestion> testQuestions = NewXmlIOUtils2SupportDependency.readWEAQuestionsFromXMLFile(testPath);
		generateJSON4Test(testQuestions, outDir + "wow_jp.test.json");
		generateJSON4Train(testQuestions, outDir + "wow_jp.test.withRefs.json", "faux");
		
		System.out.println("DONE!");
	}

}
