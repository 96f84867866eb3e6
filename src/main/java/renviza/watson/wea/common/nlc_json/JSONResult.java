/*
 * Gson-mapped holder for one classifier response: the classifier id, URL, input text, top class
 * and scored classes, with field names matching the JSON keys. readOneJSON cuts a stream of
 * consecutive pretty-printed objects into single-object strings, and string2Result or main turns
 * each one into a JSONResult. prune then drops low-confidence classes in place.
 */
package renviza.watson.wea.common.nlc_json;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import renviza.util.IOUtils;

public class JSONResult {
	
	String classifier_id;
	String url;
	String text;
	String top_class;
	List<JSONAnswer> classes;
	
	/**
	 * Keeps only classes scoring strictly above the threshold and replaces the list; with 0.5, a
	 * class at 0.5 is dropped and one at 0.51 kept.
	 */
	public void prune(double threshold) {
		List<JSONAnswer> remainingClasses = new ArrayList<>();
		
		for(JSONAnswer curClass : classes) {
			if(curClass.getConfidence() > threshold) {
				remainingClasses.add(curClass);
			}
		}
		classes = remainingClasses;
	}
	
	public String getClassifier_id() {
		return classifier_id;
	}
	public void setClassifier_id(String classifier_id) {
		this.classifier_id = classifier_id;
	}
	public String getUrl() {
		return url;
	}
	public void setUrl(String url) {
		this.url = url;
	}
	public String getText() {
		return text;
	}
	public void setText(String text) {
		this.text = text;
	}
	public String getTop_class() {
		return top_class;
	}
	public void setTop_class(String top_class) {
		this.top_class = top_class;
	}
	public List<JSONAnswer> getClasses() {
		return classes;
	}
	public void setClasses(List<JSONAnswer> classes) {
		this.classes = classes;
	}
	@Override
	public String toString() {
		// The first line holds the top class and the text; the second lists `name: confidence`
		// pairs separated by spaces.
		String outline = top_class + "\t" + text + "\n";
		for(JSONAnswer answer : classes) {
			outline += answer.getClass_name() + ": " + answer.getConfidence() + " ";
		}
		return outline;
	}
	
	public static JSONResult string2Result(String json) {
		Gson gson = new GsonBuilder().setPrettyPrinting().create();
		
		JSONResult result = new JSONResult();
		// The new instance only supplies the class to Gson, which returns a separate object.
		result = gson.fromJson(json, result.getClass());
		return result;
	}
	
	/**
	 * Gathers lines until one starts with `}`, relying on only the top-level closing brace being
	 * unindented. That line is dropped and `\n}` appended, so `{`, `  "a": 1`, `}` gives `{\n
	 * "a": 1\n}`. It returns null only when no line was read, which ends the caller's loop.
	 */
	public static String readOneJSON(BufferedReader inFile) throws IOException {
		String result = null;
		
		String line = null;
		while ((line = inFile.readLine()) != null) {
			if(line.startsWith("}"))
				break;
			
			if(result == null) 
				result = line;
			else
				result += "\n" + line;
		}
		if(result != null)
			result += "\n}";
		
		return result;
		
	}

	public static void main(String[] args) throws IOException {	
		Gson gson = new GsonBuilder().setPrettyPrinting().create();

		String inpath = "/5mb/d/bolt-zh/someuser/1193/ws/NLC/caixa.dev.json.20150626";
		BufferedReader inFile = IOUtils.build_UTF8_InputStream(inpath);
		
		String line = null;
		while ((line = readOneJSON(inFile)) != null) {
			JSONResult result = new JSONResult();
			result = gson.fromJson(line, result.getClass());
			System.out.println(result);
		}
		inFile.close();
	}

}
