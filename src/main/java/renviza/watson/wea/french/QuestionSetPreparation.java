package renviza.watson.wea.french;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import renviza.util.IOUtils;
import renviza.util.StrUtils;
import renviza.watson.wea.arabic.QuestionSetPreparsion;
import renviza.watson.wea.common.NewXmlIOUtils2SupportDependency;
import renviza.watson.wea.common.WEAQuestion;
import renviza.watson.wea.common.nlc_json.JSON2CSVConvert;
import renviza.watson.wea.common.nlc_json.JSONQuestion;
import renviza.watson.wea.common.nlc_json.JSONTrainSet;
import renviza.watson.wea.wow_en.GeneratePAUFiles;

public class QuestionSetPreparation {

	/**
	 * read questions from raw file
	 * 
	 * @param inpath
	 * @throws IOException
	 */
	public static List<WEAQuestion> readQuestionFromRawFile(String inpath, String DOMAIN) throws IOException {
		List<WEAQuestion> allQuestions = new ArrayList<WEAQuestion>();

		// <question lineNum="12"
		// domain="wow_en" QID="signs_of_hypothyroidism" PAUTIDs="[332210,
		// 339457]">
		BufferedReader inFile = IOUtils.build_UTF8_InputStream(inpath);
		String line = "";
		while ((line = inFile.readLine()) != null) {
			if (!line.startsWith("<question lineNum=")) {
				continue;
			}
			String lineNum = "";
			if (line.contains("lineNum")) {
				int position = line.indexOf("lineNum=\"") + "lineNum=\"".length();
				String tmp = line.substring(position);
				lineNum = tmp.substring(0, tmp.indexOf("\"")).trim();
			}

			String domain = "wow_fr";
			if (line.contains("domain")) {
				int position = line.indexOf("domain=\"") + "domain=\"".length();
				String tmp = line.substring(position);
				domain = tmp.substring(0, tmp.indexOf("\"")).trim();
			}

			String QID = "";
			if (line.contains("QID")) {
				int position = line.indexOf("QID=\"") + "QID=\"".length();
				String tmp = line.substring(position);
				QID = tmp.substring(0, tmp.indexOf("\"")).trim();
			}

			String PAUTIDs = null;
			if (line.contains("PAUTIDs")) {
				int position = line.indexOf("PAUTIDs=\"") + "PAUTIDs=\"".length();
				String tmp = line.substring(position);
				PAUTIDs = tmp.substring(0, tmp.indexOf("\"")).trim();
				if (PAUTIDs.contains(", ") && !PAUTIDs.startsWith("[")) {
					PAUTIDs = "[" + PAUTIDs + "]";// list of PAUTIDs
				}
			}
			String questionText = null;

			while ((line = inFile.readLine()) != null) {
				if (line.equals("</question>")) {
					break;
				}

				if (questionText == null) {
					questionText = line.trim();
				} else {
					questionText += " " + line.trim();
				}
			}

			// ensure the domain is same
			if (DOMAIN != null && !domain.equals(DOMAIN)) {
				continue;
			}

			// exclude missing question
			if (questionText.equals("MISSING_FRE_QUESTION")) {
				continue;
			}

			WEAQuestion question = new WEAQuestion(lineNum, QID, questionText.toLowerCase(), domain, PAUTIDs);
			allQuestions.add(question);
		}

		inFile.close();
		return allQuestions;
	}

	/**
	 * extract data according to English part
	 * 
	 * @throws IOException
	 */
	public static void extractData() throws IOException {
		// read questions
		String questionPath = "/5mb/e/qaRanker01/fr/questionSet/wow_fr.questionSet";
		List<WEAQuestion> questions = readQuestionFromRawFile(questionPath, null);
		QuestionSetPreparsion.cleanLabel(questions);
		System.out.println(questions.size());

		// dispatch original
		Map<String, WEAQuestion> qid_question_map = QuestionSetPreparsion.dispatch(questions);

		// read training/dev/test in English setting
		String inDir = "/5mb/e/qaRanker01/wow_en/xml/";
		String outDir = "/5mb/e/qaRanker01/fr/questionSet/";
		List<String> names = Arrays.asList("train", "dev", "test");

		for (String name : names) {
			String inPath = inDir + name + ".question.xml";
			String outPath = outDir + "wow_fr." + name + ".json";
			String outCSVPath = outDir + "wow_fr." + name + ".csv";
			System.out.println(inPath);

			List<WEAQuestion> englishQuestions = NewXmlIOUtils2SupportDependency.readWEAQuestionsFromXMLFile(inPath);
			List<String> QIDs = QuestionSetPreparsion.getAllQIDs(englishQuestions);

			List<WEAQuestion> allQuestions = QuestionSetPreparsion.extractQuestions(qid_question_map, QIDs);
			System.out.println(allQuestions.size());

			JSONTrainSet.outputToJSONFile(allQuestions, outPath, "fr");
			JSON2CSVConvert.convert(outPath, outCSVPath);
		}
	}

	/**
	 * Prepare positive PAU file
	 * 
	 * @throws IOException
	 */
	public static void preparePositivePAUFile() throws IOException {
		// read PAU title
		String PAUTitlePath = "/ikm/156/ws/watson/QA/folder/translated/ITA/text/wow_en.titles.txt";
		Map<String, String> PAUTID_PAUTitle_map = QuestionSetPreparsion.readPAUTitleFromRawFile(PAUTitlePath);
		System.out.println(PAUTID_PAUTitle_map.keySet());

		// output to file,
		// PAU_ID, PAU_title, PAU_content
		String PAUDir = "/ikm/156/ws/watson/QA/folder/translated/ITA/text/";
		String outPath = "/5mb/e/qaRanker01/it/questionSet/PAU.positive.raw.xml";
		BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outPath);
		File inDir = new File(PAUDir);
		String[] filenames = inDir.list();
		outFile.write("<PAUSet>\n");
		for (int i = 0; i < filenames.length; i++) {
			String filename = filenames[i].trim();
			if (filename.contains(".")) {
				continue;
			}
			if (!PAUTID_PAUTitle_map.containsKey(filename)) {
				System.out.println(filename);
				continue;
			}

			String PAUTIDTitle = PAUTID_PAUTitle_map.get(filename);
			List<String> allLines = IOUtils.readLines(PAUDir + filename);
			String PAUContent = "";
			for (String line : allLines) {
				PAUContent += " " + line;
			}
			PAUContent = PAUContent.trim();
			outFile.write("<PAU id=\"" + filename + "\">\n");
			outFile.write("<PAUTitle>\n");
			outFile.write(PAUTIDTitle + "\n");
			outFile.write("</PAUTitle>\n");
			outFile.write("<PAUContent>\n");
			outFile.write(PAUContent + "\n");
			outFile.write("</PAUContent>\n");
			outFile.write("</PAU>\n");
		}
		outFile.write("</PAUSet>\n");
		outFile.close();
	}

	/**
	 * enlarge training set by using positive PAU content to generate pseudo
	 * question.
	 * 
	 * @throws IOException
	 */
	public static void enlargeTrainSetWithPseudoQuestions() throws IOException {
		String trainPath = "/5mb/e/qaRanker01/it/questionSet/wow_it.train.json";
		String PAUPath = "/5mb/e/qaRanker01/it/questionSet/PAU.positive.raw.xml";
		String outPath = "/5mb/e/qaRanker01/it/questionSet/wow_it.train.withPositivePAU.json";

		boolean withContent = true;
		GeneratePAUFiles.addPsuedoQuestionsWithPAU(trainPath, PAUPath, outPath, withContent);
	}

	/**
	 * add given PAU titles to train set
	 * 
	 * @throws IOException
	 */
	public static void addAllPAUTitles() throws IOException {
		String PAUTitlePath = "/ikm/156/ws/watson/QA/folder/translated/ITA/text/wow_en.titles.txt";
		Map<String, String> PAUTID_PAUTitle_map = QuestionSetPreparsion.readPAUTitleFromRawFile(PAUTitlePath);
		System.out.println(PAUTID_PAUTitle_map.keySet());

		// read original train set
		String trainPath = "/5mb/e/qaRanker01/it/questionSet/wow_it.train.withPositivePAU.json";
		JSONTrainSet trainSet = JSONTrainSet.readFromJSONFile(trainPath);
		Set<String> containedPAUs = new TreeSet<String>();
		for (JSONQuestion question : trainSet.getTraining_data()) {
			List<String> PAUTIDs = question.getClasses();
			containedPAUs.addAll(PAUTIDs);
		}

		for (String PAUTID : PAUTID_PAUTitle_map.keySet()) {
			if (containedPAUs.contains(PAUTID)) {
				continue;
			}
			String title = StrUtils.escapeForJson(PAUTID_PAUTitle_map.get(PAUTID));
			trainSet.addTrainSample(new JSONQuestion(title, PAUTID));
		}
		String outPath = "/5mb/e/qaRanker01/it/questionSet/wow_it.train.withAllPAU.json";
		JSONTrainSet.outputToJSONFile(trainSet, outPath);
	}
	
	public static void generateJSONForPAUSet()throws IOException{
		String PAUPath = "/nls/p/1172/ws/tmp/wow_fr.mapped_tmp.PAU.yy.xml";
		String trainPath = "/5mb/e/qaRanker01/fr/questionSet/wow_fr.train.json";
		String devPath = "/5mb/e/qaRanker01/fr/questionSet/wow_fr.dev.json";
		String testPath = "/5mb/e/qaRanker01/fr/questionSet/wow_fr.test.json";
		String outPath = "/5mb/e/qaRanker01/fr/questionSet/wow_fr.pau.json";
		
		GeneratePAUFiles.buildPAUJSONFile(trainPath, devPath, testPath, PAUPath, outPath);
	}

	public static void main(String[] args) throws IOException {
		generateJSONForPAUSet();

		System.out.println("DONE!");
	}

}
