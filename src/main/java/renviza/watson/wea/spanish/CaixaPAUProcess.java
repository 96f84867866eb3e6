/*
 * Builds extra question records from per-answer files, and merges labelled question sets into one
 * training file. Two line scanners pull a quoted field value out of a JSON-like file. Two
 * directory builders turn each file in a folder into zero or more questions, label them with that
 * file's name, number them with a running counter and write them through
 * JapaneseDataPrepare.generateRawFile. The main method instead reads three XML question files,
 * lowercases every question text and writes them as one JSON training set.
 */
package renviza.watson.wea.spanish;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import renviza.util.IOUtils;
import renviza.watson.wea.common.NewXmlIOUtils2SupportDependency;
import renviza.watson.wea.common.WEAQuestion;
import renviza.watson.wea.common.nlc_json.JSONTrainSet;
import renviza.watson.wea.japanese.JapaneseDataPrepare;

public class CaixaPAUProcess {

	/**
	 * Returns the value from the first trimmed line that starts with the responseMarkup key, or
	 * null if no line matches. The value must be in quotes and followed by one more character: for
	 * `"responseMarkup": "Abrir cuenta",` the text after the colon is `"Abrir cuenta",`, and
	 * dropping the first character and the last two leaves `Abrir cuenta`.
	 */
	public static String readResponseMarkupField(String inpath) throws IOException {
		BufferedReader inFile = IOUtils.build_UTF8_InputStream(inpath);
		String line = "";
		while ((line = inFile.readLine()) != null) {
			line = line.trim();
			if (line.startsWith("\"responseMarkup\": ")) {
				line = line.substring(line.indexOf(":") + 1).trim();
				line = line.substring(1, line.length() - 2);
				break;
			}
		}
		inFile.close();
		return line;
	}

	public static void constructPseudoQuestionsWithResponseMarkups(String inDirPath, String outPath) throws IOException {
		File inDir = new File(inDirPath);
		String[] filenames = inDir.list();

		List<WEAQuestion> questions = new ArrayList<WEAQuestion>();
		int num = 0;
		for (int i = 0; i < filenames.length; i++) {
			String filename = filenames[i];
			System.out.println(filename);
			// The directory path is joined by plain concatenation, so it must end with a
			// separator. The file name also becomes the question's label.
			String inpath = inDirPath + filename;
			String PAUTID = filename;
			BufferedReader inFile = IOUtils.build_UTF8_InputStream(inpath);
			String line = null;
			while ((line = inFile.readLine()) != null) {
				line = line.trim();
				// Drops a literal backslash-n pair (two characters) left at the end of the line;
				// this is not a real line break.
				if (line.endsWith("\\n")) {
					line = line.substring(0, line.length() - 2);
				}
				// A line needs at least five whitespace-separated tokens to become a question.
				if (line.split("\\s+").length < 5) {
					continue;
				}
				// The counter runs across all files, so the numbers given to questions never
				// repeat within one output.
				WEAQuestion question = new WEAQuestion("" + num, "content-" + PAUTID, line, "caixa", PAUTID);
				questions.add(question);
				num++;
			}
			inFile.close();
		}

		JapaneseDataPrepare.generateRawFile(questions, outPath);
	}

	/**
	 * Finds the title field the same way readResponseMarkupField finds its field, then keeps only
	 * the text after the last colon, so `A: B: Cuenta nómina` becomes `Cuenta nómina`. Returns
	 * null if there is no title line.
	 */
	public static String readTitle(String inpath) throws IOException {
		BufferedReader inFile = IOUtils.build_UTF8_InputStream(inpath);
		String line = "";
		while ((line = inFile.readLine()) != null) {
			line = line.trim();
			if (line.startsWith("\"title\": ")) {
				line = line.substring(line.indexOf(":") + 1).trim();
				line = line.substring(1, line.length() - 2);
				break;
			}
		}
		inFile.close();
		if (line != null && line.contains(":")) {
			line = line.substring(line.lastIndexOf(":") + 1).trim();
		}
		return line;
	}

	public static void constructPseudoQuestionsWithTitles(String inDirPath, String outPath) throws IOException {
		File inDir = new File(inDirPath);
		String[] filenames = inDir.list();

		List<WEAQuestion> questions = new ArrayList<WEAQuestion>();
		int num = 0;
		for (int i = 0; i < filenames.length; i++) {
			String filename = filenames[i].trim();
			String inpath = inDirPath + filename;
			String PAUTID = filename;

			String title = readTitle(inpath);
			// Single-word titles are skipped; a null title comes from a file with no title line.
			if (title != null && title.split("\\s+").length >= 2) {
				WEAQuestion question = new WEAQuestion("" + num, "title-" + PAUTID, title, "caixa", PAUTID);
				questions.add(question);
				num++;
			}
		}

		JapaneseDataPrepare.generateRawFile(questions, outPath);
	}

	public static void main(String[] args) throws IOException {
		String inDir = "/5mb/e/qaRanker01/caixa/xml/";
		String outDir = "/5mb/e/qaRanker01/caixa/json/";
		String pauTitlePath = inDir + "title-1053.xml";
		String responseMarkupPath = inDir + "ResponseMarkup-1053.xml";
		String trainPath = inDir + "caixa.train.xml";

		String outpath = outDir + "caixa.train.withTitle_ResponseMarkup_1053.json";

		// Training questions come first, then the titles, then the response markups, and the JSON
		// keeps this order.
		List<WEAQuestion> trainQuestions = NewXmlIOUtils2SupportDependency.readWEAQuestionsFromXMLFile(trainPath);
		trainQuestions.addAll(NewXmlIOUtils2SupportDependency.readWEAQuestionsFromXMLFile(pauTitlePath));
		trainQuestions.addAll(NewXmlIOUtils2SupportDependency.readWEAQuestionsFromXMLFile(responseMarkupPath));

		// Lowercasing edits the merged list in place before it is written.
		CaixabankProcess.lowercaseQuestions(trainQuestions);

		JSONTrainSet.outputToJSONFile(trainQuestions, outpath);

		System.out.println("DONE!");
	}

}
