/*
 * Builds per-split TSV and JSON question files for three languages by joining split membership
 * with raw question content. Each method loads a raw question set into a QID-keyed map, then for
 * each split reads that split's XML file and keeps only the QIDs also found in the raw map. It
 * writes one TSV row per kept question and hands the kept raw questions to the JSON generators in
 * GeneratePlainFilesBasedXMLFile. main runs only the Spanish variant.
 */
package renviza.watson.wea.wow_en;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import renviza.util.IOUtils;
import renviza.util.StrUtils;
import renviza.watson.wea.common.NewXmlIOUtils2SupportDependency;
import renviza.watson.wea.common.WEAQuestion;

public class GenerateRawQuestionSet {
	
	//generate raw plain files and also JSON file
	public static void extractRawFiles4_wow_en() throws IOException {
		String rawPath = "/5mb/e/qaRanker01/wow_en/raw/wow_en.questionSet";
		List<WEAQuestion> rawQuestions = NewXmlIOUtils2SupportDependency.readQuestionFromRawFile(rawPath, null); 
		// This raw map supplies the text and PAUTIDs that get written; the split XML files below
		// only decide which QIDs belong to each split.
		Map<String, WEAQuestion> raw_QID_Question = GeneratePlainFilesBasedXMLFile.to_QID_Question_Map(rawQuestions);
		
		String inDir = "/5mb/e/qaRanker01/wow_en/xml/";
		String outDir = "/5mb/e/qaRanker01/wow_en/json/";
		List<String> types = Arrays.asList("train", "dev", "test");
		for (String type: types) {
			// For example, type "dev" reads dev.question.xml and produces dev.tsv, wow_en.dev.json
			// and wow_en.dev.withRefs.json.
			String inpath = inDir + type + ".question.xml";
			String outpath = "/5mb/e/qaRanker01/wow_en/tsv/" + type + ".tsv";
			List<WEAQuestion> questions = NewXmlIOUtils2SupportDependency.readWEAQuestionsFromXMLFile(inpath);
			Map<String, WEAQuestion> QID_Question_Map = GeneratePlainFilesBasedXMLFile.to_QID_Question_Map(questions);
			List<WEAQuestion> curSets = new ArrayList<WEAQuestion>();
			
			BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outpath);
			// The finally block closes the TSV writer even if a write throws, and it runs before
			// the JSON step.
			try {
			for (String QID: QID_Question_Map.keySet()) {
				// A QID that appears in the split XML but not in the raw set produces no TSV row
				// and no JSON entry, so output counts can be smaller than the XML's question
				// count.
				if (!raw_QID_Question.containsKey(QID)) continue;
				// current question
				WEAQuestion question = raw_QID_Question.get(QID);
				
				// The question text goes through concatenate and then escapeQuote, so quotes in
				// the first TSV column are escaped the way StrUtils defines.
				String text = StrUtils.escapeQuote(StrUtils.concatenate(question.getQuestionText()));
				// Only the first PAUTID is written, and the code assumes every matched question
				// has at least one.
				String PAUTID = question.getPAUTIDs().get(0);
				outFile.write(text + "\t" + PAUTID + "\n");
				curSets.add(question);
			}
			} finally {
				outFile.close();
			}
			
			// Train gets a single JSON written in train form with the language code. Each other
			// split gets a test-form JSON plus a ".withRefs" copy in train form.
			if (type.equals("train")) {
				GeneratePlainFilesBasedXMLFile.generateJSON4Train(curSets, outDir + "wow_en." + type + ".json", "en");
			} else {
				GeneratePlainFilesBasedXMLFile.generateJSON4Test(curSets, outDir + "wow_en." + type + ".json");
				GeneratePlainFilesBasedXMLFile.generateJSON4Train(curSets, outDir + "wow_en." + type + ".withRefs.json", "en");
			}
		}
	}
	
	/**
	 * Follows the same steps as the English method, with Japanese paths, "wow_jp" file names and
	 * the "ja" language code.
	 */
	public static void extractRawFiles4_wow_jp() throws IOException {
		String rawPath = "/5mb/e/qaRanker01/ja-jp/questionData/raw/wow_jp.questionSet";
		List<WEAQuestion> rawQuestions = NewXmlIOUtils2SupportDependency.readQuestionFromRawFile(rawPath, null); 
		Map<String, WEAQuestion> raw_QID_Question = GeneratePlainFilesBasedXMLFile.to_QID_Question_Map(rawQuestions);
		
		String inDir = "/5mb/e/qaRanker01/ja-jp/questionData/xml/";
		String outDir = "/5mb/e/qaRanker01/ja-jp/questionData/json_raw/";
		List<String> types = Arrays.asList("train", "dev", "test");
		for (String type: types) {
			String inpath = inDir + type + ".question.xml";
			String outpath = "/5mb/e/qaRanker01/ja-jp/questionData/tsv/" + type + ".tsv";
			List<WEAQuestion> questions = NewXmlIOUtils2SupportDependency.readWEAQuestionsFromXMLFile(inpath);
			Map<String, WEAQuestion> QID_Question_Map = GeneratePlainFilesBasedXMLFile.to_QID_Question_Map(questions);
			List<WEAQuestion> curSets = new ArrayList<WEAQuestion>();
			
			BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outpath);
			try {
			for (String QID: QID_Question_Map.keySet()) {
				if (!raw_QID_Question.containsKey(QID)) continue;
				// current question
				WEAQuestion question = raw_QID_Question.get(QID);
				
				String text = StrUtils.escapeQuote(StrUtils.concatenate(question.getQuestionText()));
				String PAUTID = question.getPAUTIDs().get(0);
				outFile.write(text + "\t" + PAUTID + "\n");
				curSets.add(question);
			}
			} finally {
				outFile.close();
			}
			
			if (type.equals("train")) {
				GeneratePlainFilesBasedXMLFile.generateJSON4Train(curSets, outDir + "wow_jp." + type + ".json", "ja");
			} else {
				GeneratePlainFilesBasedXMLFile.generateJSON4Test(curSets, outDir + "wow_jp." + type + ".json");
				GeneratePlainFilesBasedXMLFile.generateJSON4Train(curSets, outDir + "wow_jp." + type + ".withRefs.json", "ja");
			}
		}
	}
	
	public static void extractRawFiles4_wow_es() throws IOException {
		String rawPath = "/nls/p/1193/ws/ws/watson/wea_data/competition5/preprocessed/raw/train.question";
		List<WEAQuestion> rawQuestions = NewXmlIOUtils2SupportDependency.readQuestionFromRawFile(rawPath, null); 
		rawPath = "/nls/p/1193/ws/ws/watson/wea_data/competition5/preprocessed/raw/dev.question";
		// Train and dev raw questions are merged before building the map, so a split QID matches
		// if it occurs in either raw file.
		rawQuestions.addAll(NewXmlIOUtils2SupportDependency.readQuestionFromRawFile(rawPath, null));
		Map<String, WEAQuestion> raw_QID_Question = GeneratePlainFilesBasedXMLFile.to_QID_Question_Map(rawQuestions);
		
		String inDir = "/nls/p/1193/ws/ws/watson/wea_data/competition5/preprocessed/search/data/";
		// These split names only choose input and TSV paths; the JSON names are remapped below.
		List<String> types = Arrays.asList("train", "dev1", "dev2");
		for (String type: types) {
			String inpath = inDir + type + ".question.dependency.xml";
			String outpath = "/nls/p/1193/ws/ws/watson/wea_data/competition5/preprocessed/search/data/tsv/" + type + ".tsv";
			List<WEAQuestion> questions = NewXmlIOUtils2SupportDependency.readWEAQuestionsFromXMLFile(inpath);
			Map<String, WEAQuestion> QID_Question_Map = GeneratePlainFilesBasedXMLFile.to_QID_Question_Map(questions);
			List<WEAQuestion> curSets = new ArrayList<WEAQuestion>();
			
			BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outpath);
			try {
			for (String QID: QID_Question_Map.keySet()) {
				if (!raw_QID_Question.containsKey(QID)) continue;
				// current question
				WEAQuestion question = raw_QID_Question.get(QID);
				
				String text = StrUtils.escapeQuote(StrUtils.concatenate(question.getQuestionText()));
				String PAUTID = question.getPAUTIDs().get(0);
				outFile.write(text + "\t" + PAUTID + "\n");
				curSets.add(question);
			}
			} finally {
				outFile.close();
			}
			
			String outDir = "/nls/p/1193/ws/ws/watson/wea_data/competition5/preprocessed/search/data/json_raw/";
			if (type.equals("train")) {
				GeneratePlainFilesBasedXMLFile.generateJSON4Train(curSets, outDir + "wow_es." + type + ".json", "es");
			} else {
				// dev1 is written under the "dev" JSON names and dev2 under the "test" names.
				// Train keeps its own name.
				if (type.equals("dev1")) {
					GeneratePlainFilesBasedXMLFile.generateJSON4Test(curSets, outDir + "wow_es.dev.json");
					GeneratePlainFilesBasedXMLFile.generateJSON4Train(curSets, outDir + "wow_es.dev.withRefs.json", "es");
				} else {
					GeneratePlainFilesBasedXMLFile.generateJSON4Test(curSets, outDir + "wow_es.test.json");
					GeneratePlainFilesBasedXMLFile.generateJSON4Train(curSets, outDir + "wow_es.test.withRefs.json", "es");
				} 
			}
		}
	}
	
	/**
	 * Only the Spanish extraction is run; the English and Japanese methods have to be called
	 * explicitly.
	 */
	public static void main(String[] args) throws IOException {
		extractRawFiles4_wow_es();
		System.out.println("DONE!");
	}
}
