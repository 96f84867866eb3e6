/*
 * Gson model of a classifier training set, a language code plus a list of questions with their
 * classes. readFromJSONFile and outputToJSONFile map it to and from pretty-printed JSON, and one
 * outputToJSONFile overload builds the set from WEAQuestion objects first. change2Trigram chains a
 * read, an in-place rewrite of every text into character trigrams, and a write.
 */
package renviza.watson.wea.common.nlc_json;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import renviza.util.IOUtils;
import renviza.watson.wea.common.WEAQuestion;
import renviza.watson.wea.spanish.NgramForWordEmbedding;

/**
 * JSON Training set for the IBM Watson Natural Language Classifier.
 * 
 *
 */
public class JSONTrainSet {
		
	/**
	 * Gson fills objects through the no-argument constructor, so a file with no language key keeps
	 * this default.
	 */
	String language = "faux";
	/**
	 * Stays null until set or read from JSON, so it must be set before addTrainSample is called.
	 */
	List<JSONQuestion> training_data;
	
	public String getLanguage() {
		return language;
	}
	public void setLanguage(String language) {
		this.language = language;
	}
	public List<JSONQuestion> getTraining_data() {
		return training_data;
	}
	public void setTraining_data(List<JSONQuestion> training_data) {
		this.training_data = training_data;
	}
	public void addTrainSample(JSONQuestion question) {
		training_data.add(question);
	}
	
	public static JSONTrainSet readFromJSONFile(String inpath) throws IOException {
		JSONTrainSet trainSet = new JSONTrainSet();
		
		Gson gson = new GsonBuilder().setPrettyPrinting().create();
		BufferedReader inFile = IOUtils.build_UTF8_InputStream(inpath);
		try {
			// The reader is closed in the finally block even when Gson fails.
			trainSet = gson.fromJson(inFile, trainSet.getClass());
		} finally {
			inFile.close();
		}
		
		return trainSet;
	}
	
	public static void outputToJSONFile(JSONTrainSet trainSet, String outpath) throws IOException {
		Gson gson = new GsonBuilder().setPrettyPrinting().create();
		String outString = gson.toJson(trainSet);
		
		BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outpath);
		outFile.write(outString);
		outFile.close();
		
	}
	
	/**
	 * Uses `en` as the language.
	 */
	public static void outputToJSONFile(List<WEAQuestion> trainQuestions, String outpath) throws IOException {
		outputToJSONFile(trainQuestions, outpath, "en");
	}
	
	/**
	 * Each WEAQuestion becomes one entry whose text is the question text and whose classes are its
	 * PAUTIDs.
	 */
	public static void outputToJSONFile(List<WEAQuestion> trainQuestions, String outpath, String lang) throws IOException {
		JSONTrainSet trainSet = new JSONTrainSet();
		trainSet.setLanguage(lang);
		
		List<JSONQuestion> training_data = new ArrayList<>();
		for(WEAQuestion question : trainQuestions) {
			JSONQuestion q = new JSONQuestion();
			
			String text = question.getQuestionText();			
			q.setText(text);
			q.setClasses(question.getPAUTIDs());
			training_data.add(q);
		}
		trainSet.setTraining_data(training_data);
		
		Gson gson = new GsonBuilder().setPrettyPrinting().create();
		String outString = gson.toJson(trainSet);
		
		BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outpath);
		outFile.write(outString);
		outFile.close();
	}
	
	
	/**
	 * Texts are replaced in the loaded objects before the whole set is written to outpath.
	 */
	public static void change2Trigram(String inpath, String outpath) throws IOException {
		JSONTrainSet trainSet = JSONTrainSet.readFromJSONFile(inpath);
		
		for(JSONQuestion question : trainSet.getTraining_data()) {
			String text = question.getText();
			text = NgramForWordEmbedding.toCharacterNgram(text, 3);
			question.setText(text);
		}
		JSONTrainSet.outputToJSONFile(trainSet, outpath);
	}

	public static void main(String[] args) throws IOException {
		String inpath = "/5mb/e/qaRanker01/caixa/json/caixa.train.withTitle_ResponseMarkup_1053.json";
		String outpath = "/5mb/e/qaRanker01/caixa/json/caixa.train.withTitle_ResponseMarkup_1053.trigram.json";
		
		JSONTrainSet.change2Trigram(inpath, outpath);
		
		System.out.println("DONE!");		
	}


}
