/*
 * Helper steps for preparing question sets. They edit question lists in place (domain, lowercase,
 * accents, label clean-up) and compute label statistics. Two builders produce files:
 * extractPAUTitles turns a folder of title files into questions labelled by file name.
 * prepareRawFiles reads raw XML question sets, normalizes the no-answer label, and writes each
 * set, alone or merged with extra title and content questions, as a JSON file tagged "es". The
 * main method runs only prepareRawFiles.
 */
package renviza.watson.wea.spanish;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import renviza.util.IOUtils;
import renviza.watson.wea.common.NewXmlIOUtils2SupportDependency;
import renviza.watson.wea.common.WEAQuestion;
import renviza.watson.wea.common.nlc_json.JSONTrainSet;
import renviza.watson.wea.japanese.JapaneseDataPrepare;

public class CaixabankProcess {

	public static void setDomain(List<WEAQuestion> questions, String domain) {
		for (WEAQuestion question : questions) {
			question.setDomain(domain);
		}
	}

	/**
	 * A TreeSet removes duplicate labels and keeps them in sorted order.
	 */
	public static Set<String> getAllPAUTIDs(List<WEAQuestion> questions) {
		Set<String> allPAUTIDs = new TreeSet<String>();

		for (WEAQuestion question : questions) {
			allPAUTIDs.addAll(question.getPAUTIDs());
		}

		return allPAUTIDs;
	}

	/**
	 * Gives the percentage of labels in set2 that also appear in set1, and prints total, covered
	 * and percentage separated by tabs. For example, set2 {a,b,c,d} with a and c in set1 gives 2 /
	 * 4 * 100 = 50.0. An empty set2 gives 0.0 / 0.0, which is NaN.
	 */
	public static double PAUTIDCoverage(Set<String> set1, Set<String> set2) {
		int total = set2.size();
		int covered = 0;
		for (String PAUTID : set2) {
			if (set1.contains(PAUTID)) {
				covered++;
			}
		}

		double accuacy = (double) covered / (double) total * 100.0;

		System.out.println(total + "\t" + covered + "\t" + accuacy);

		return accuacy;
	}

	public static void extractPAUTitles() throws IOException {
		String inDirPath = "/5mb/e/qaRanker01/caixa/PAU/titles/";
		String outPath = "/5mb/e/qaRanker01/caixa/raw/pauTitle.xml";

		File inDir = new File(inDirPath);
		String[] filenames = inDir.list();

		List<WEAQuestion> questions = new ArrayList<WEAQuestion>();
		int num = 0;
		for (int i = 0; i < filenames.length; i++) {
			String filename = filenames[i];
			System.out.println(filename);
			String inpath = inDirPath + filename;
			String PAUTID = filename;
			BufferedReader inFile = IOUtils.build_UTF8_InputStream(inpath);
			String line = null;
			String title = null;
			// All lines of the file are joined with single spaces into one title string.
			while ((line = inFile.readLine()) != null) {
				if (title == null) {
					title = line.trim();
				} else {
					title = title + " " + line.trim();
				}
			}

			// only use the last field as the title
			if (title != null && title.isEmpty() == false) {
				// lastIndexOf returns -1 when there is no colon, so substring(0) keeps the whole
				// text. With `Cuentas: Abrir cuenta`, only `Abrir cuenta` stays.
				int position = title.lastIndexOf(":");
				title = title.substring(position + 1).trim();
				inFile.close();
				// A title needs at least two tokens to become a question.
				if (title.isEmpty() == false && title.split("\\s+").length > 1) {
					WEAQuestion question = new WEAQuestion("" + num, "title-" + PAUTID, title, "caixa", PAUTID);
					questions.add(question);
					num++;
				}
			}

		}

		JapaneseDataPrepare.generateRawFile(questions, outPath);
	}

	public static void lowercaseQuestions(List<WEAQuestion> questions) {
		for (WEAQuestion question : questions) {
			String curQuestionText = question.getQuestionText();
			// Changes the question objects in place; nothing is returned.
			question.setQuestionText(curQuestionText.toLowerCase());
		}
	}

	public static void removeAccent(List<WEAQuestion> questions) {
		for (WEAQuestion question : questions) {
			String curQuestionText = question.getQuestionText();
			curQuestionText = RemoveAccentForWord2VectorTraining.removeAccents(curQuestionText);
			question.setQuestionText(curQuestionText);
		}
	}

	public static void cleanNoAnswerLabel(List<WEAQuestion> questions) {
		for (WEAQuestion question : questions) {
			List<String> PAUTIDs = question.getPAUTIDs();
			// replace "${noAnswer}" with "noAnswer"
			List<String> newPAUTIDs = new ArrayList<String>(PAUTIDs.size());
			// Only an exact match of the placeholder is renamed; all other labels keep their place
			// and order in the new list.
			for (String PAUTID : PAUTIDs) {
				if (PAUTID.equals("${noAnswer}")) {
					PAUTID = "noAnswer";
				}
				newPAUTIDs.add(PAUTID);
			}

			// The question's label list is replaced, not edited.
			question.setPAUTIDs(newPAUTIDs);
		}
	}

	public static void prepareRawFiles() throws IOException {
		String trainpath = "/5mb/e/qaRanker01/caixa/raw/caixa.train.xml";
		String testpath = "/5mb/e/qaRanker01/caixa/raw/caixa.test.xml";
		String devpath = "/5mb/e/qaRanker01/caixa/raw/caixa.dev.xml";

		String pauTitlePath = "/5mb/e/qaRanker01/caixa/raw/pauTitle.xml";
		String pauContentPath = "/5mb/e/qaRanker01/caixa/raw/ResponseMarkup.xml";
		String pauTitleLargePath = "/5mb/e/qaRanker01/caixa/raw/title-1053.xml";
		String pauContentLargePath = "/5mb/e/qaRanker01/caixa/raw/ResponseMarkup-1053.xml";

		String outpath = "/5mb/e/qaRanker01/caixa/raw/json/caixa.test.raw.json";
		// readQuestionFromRawFile is called with null as its second argument for every set.
		List<WEAQuestion> questions = NewXmlIOUtils2SupportDependency.readQuestionFromRawFile(testpath, null);
		cleanNoAnswerLabel(questions);
		JSONTrainSet.outputToJSONFile(questions, outpath, "es");

		outpath = "/5mb/e/qaRanker01/caixa/raw/json/caixa.dev.raw.json";
		questions = NewXmlIOUtils2SupportDependency.readQuestionFromRawFile(devpath, null);
		cleanNoAnswerLabel(questions);
		JSONTrainSet.outputToJSONFile(questions, outpath, "es");

		outpath = "/5mb/e/qaRanker01/caixa/raw/json/caixa.train.raw.json";
		questions = NewXmlIOUtils2SupportDependency.readQuestionFromRawFile(trainpath, null);
		cleanNoAnswerLabel(questions);
		JSONTrainSet.outputToJSONFile(questions, outpath, "es");

		// questions still holds the training set here. So this file has the training questions
		// plus the titles, and the next file adds the content on top of both.
		outpath = "/5mb/e/qaRanker01/caixa/raw/json/caixa.train.withTitle.raw.json";
		questions.addAll(NewXmlIOUtils2SupportDependency.readQuestionFromRawFile(pauTitlePath, null));
		// Running cleanNoAnswerLabel again on the merged list changes only the newly added
		// questions, because labels already renamed no longer match the placeholder.
		cleanNoAnswerLabel(questions);
		JSONTrainSet.outputToJSONFile(questions, outpath, "es");

		outpath = "/5mb/e/qaRanker01/caixa/raw/json/caixa.train.withTitleAndContent.raw.json";
		questions.addAll(NewXmlIOUtils2SupportDependency.readQuestionFromRawFile(pauContentPath, null));
		cleanNoAnswerLabel(questions);
		JSONTrainSet.outputToJSONFile(questions, outpath, "es");

		outpath = "/5mb/e/qaRanker01/caixa/raw/json/caixa.train.with1053TitleAndContent.raw.json";
		// The training set is read fresh, so this output holds only the training questions and the
		// larger title and content sets, not the smaller ones added above.
		questions = NewXmlIOUtils2SupportDependency.readQuestionFromRawFile(trainpath, null);
		questions.addAll(NewXmlIOUtils2SupportDependency.readQuestionFromRawFile(pauTitleLargePath, null));
		questions.addAll(NewXmlIOUtils2SupportDependency.readQuestionFromRawFile(pauContentLargePath, null));
		cleanNoAnswerLabel(questions);
		JSONTrainSet.outputToJSONFile(questions, outpath, "es");
	}

	public static void main(String[] args) throws IOException {
		prepareRawFiles();

		System.out.println("DONE!");
	}

}
