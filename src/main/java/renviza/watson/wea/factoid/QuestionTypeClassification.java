package renviza.watson.wea.factoid;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import renviza.datastructure.Pair;
import renviza.util.IOUtils;

public class QuestionTypeClassification {

	public static void splitDataSet() throws IOException {
		String questionPath = "/nls/p/1172/ws2/qa/questionTagger/data2/combinedTrain.que";
		String typePath = "/nls/p/1172/ws2/qa/questionTagger/data2/combinedTrain.atp";
		List<String> questions = IOUtils.readLines(questionPath);
		List<String> questionTypes = IOUtils.readLines(typePath);
		
		//mapping of question type into question
		Map<String, List<String>> type_question_map = new TreeMap<String, List<String>>();
		for (int i = 0; i < questions.size(); i ++) {
			String question = questions.get(i).trim();
			String type = questionTypes.get(i).trim();
			List<String> allQuestions = null;
			if (type_question_map.containsKey(type)) {
				allQuestions = type_question_map.get(type);
			} else {
				allQuestions = new ArrayList<String>();
			}
			allQuestions.add(question);
			type_question_map.put(type, allQuestions);
		}

		// split that question into dev, test, and train
		List<Pair<String, String>> trainSet = new ArrayList<Pair<String, String>>();
		List<Pair<String, String>> devSet = new ArrayList<Pair<String, String>>();
		List<Pair<String, String>> testSet = new ArrayList<Pair<String, String>>();
		for (String type: type_question_map.keySet()) {
			List<String> allQuestions = type_question_map.get(type);
			System.out.println(type + ": " + allQuestions.size());
			int size = 0;
			// types with fewer than 3 questions go entirely to train
			if (allQuestions.size() >= 3) {
				size = allQuestions.size() / 12;
				if (size < 1) {
					size = 1;
				}
			}
			for (int i = 0; i < size; i ++) {
				devSet.add(new Pair<String, String>(type, allQuestions.get(i)));
			}
			for (int i = size; i < 2 * size; i ++) {
				testSet.add(new Pair<String, String>(type, allQuestions.get(i)));
			}
			for (int i = 2 * size; i < allQuestions.size(); i ++) {
				trainSet.add(new Pair<String, String>(type, allQuestions.get(i)));
			}
		}

		
		//output xml format
		String trainPath = "/nls/p/1172/ws2/qa/questionTagger/data2/newsplit/atp.train.xml";
		String devPath = "/nls/p/1172/ws2/qa/questionTagger/data2/newsplit/atp.dev.xml";
		String testPath = "/nls/p/1172/ws2/qa/questionTagger/data2/newsplit/atp.test.xml";
		
		outputXML(trainSet, "train", trainPath);
		outputXML(devSet, "dev", devPath);
		outputXML(testSet, "test", testPath);
	}

	public static void buildBlindTestSet() throws IOException {
		String questionPath = "/nls/p/1172/ws2/qa/questionTagger/data2/test/test.que";
		String typePath = "/nls/p/1172/ws2/qa/questionTagger/data2/test/test.atp";
		List<String> questions = IOUtils.readLines(questionPath);
		List<String> questionTypes = IOUtils.readLines(typePath);
		List<Pair<String, String>> testSet = new ArrayList<Pair<String, String>>();
		for (int i = 0; i < questions.size(); i ++) {
			String type = questionTypes.get(i);
			String question = questions.get(i);
			testSet.add(new Pair<String, String>(type, question));
			String testPath = "/nls/p/1172/ws2/qa/questionTagger/data2/newsplit/atp.blind.xml";
			outputXML(testSet, "bline", testPath);
		}
	}

	public static void outputXML(
			List<Pair<String, String>> dataSet,
			String prefix,
			String outpath) throws IOException {
		BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outpath);
		for (int i = 0; i < dataSet.size(); i ++) {
			Pair<String, String> pair = dataSet.get(i);
			String type = pair.getFirst();
			String question = pair.getSecond();
			String qid = prefix + "-" + i;
			outFile.write("<document>\n");
			outFile.write("<id>" + qid + "</id>\n");
			outFile.write("<answerkeys>" + type + "</answerkeys>\n");
			outFile.write("<text>\n");
			outFile.write(question + "\n");
			outFile.write("</text>\n");
			outFile.write("</document>\n");
		}
		outFile.close();
	}

	public static void main(String[] args) throws IOException {
		buildBlindTestSet();
		System.out.println("DONE!");
	}
}
