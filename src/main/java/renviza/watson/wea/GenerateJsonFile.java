/*
 * Scores a classifier's predictions against gold labels: readJSONResult pulls text-to-top-class
 * pairs out of pretty-printed JSON by matching line prefixes, readGroudTruth reads a tab-separated
 * ID-to-ID map, and evalute returns the percentage of predicted keys whose gold value matches.
 * Prediction keys are question texts, so they only match gold entries keyed by the same text.
 */
package renviza.watson.wea;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;

import renviza.util.IOUtils;

public class GenerateJsonFile {

	public static Map<String, String> readJSONResult(String inpath) throws IOException{
		Map<String, String> question_ID_map = new TreeMap<>();
		BufferedReader inFile = IOUtils.build_UTF8_InputStream(inpath);
		String line ="";
		while ((line = inFile.readLine()) != null){
			line = line.trim();
			// Parsing depends on layout: a trimmed line beginning with the text field holds the
			// key, and the very next line must hold the top class, or the readLine result is null
			// and the split throws.
			if (!line.startsWith("\"text\": \"")){
				continue;
			}
			
			String text = line.split(": ", 2)[1];
			// substring(1, length - 2) strips the opening quote and the closing quote plus
			// trailing comma, e.g. "\"Who won?\"," becomes Who won?.
			text = text.substring(1, text.length()-2);
			
			String topClass = inFile.readLine();
			// Without a split limit, only the part between the first and second ": " of the class
			// line is kept before the quotes and comma are stripped.
			topClass = topClass.split(": ")[1];
			topClass = topClass.substring(1, topClass.length()-2);
			
			question_ID_map.put(text, topClass);
		}
		inFile.close();
		return question_ID_map;
	}
	
	public static Map<String, String> readGroudTruth(String inpath) throws IOException{
		Map<String, String> QID_AID_Map = new TreeMap<>();
		
		BufferedReader inFile = IOUtils.build_UTF8_InputStream(inpath);
		String line = "";
		while ((line = inFile.readLine()) != null){
			String tmps[] = line.split("\t");
			String QID = tmps[0];
			String AID = tmps[1];
			// Lines need at least two tab-separated columns; a repeated key keeps its last value.
			QID_AID_Map.put(QID, AID);
		}
		inFile.close();
		return QID_AID_Map;
	}
	
	// calculate accuracy
	public static double evalute(Map<String, String> predict, Map<String, String> truth){
		int correct = 0;
		// The denominator counts every prediction, including unknown questions, so those count as
		// wrong. Example: 10 predictions, 7 matches and 1 unknown give 70.0; an empty prediction
		// map gives 0.0 / 0, which is NaN.
		int total = predict.keySet().size();
		for (String question : predict.keySet()){
			String predictPAUTID = predict.get(question);
			String truthPAUTIDs = truth.get(question);
			
			if (truthPAUTIDs == null){
				System.out.println("Unknown question: " + question);
				continue;
			}
			
			if (truthPAUTIDs.equals(predictPAUTID)){
				correct ++;
			}
		}
		return correct *1.0 / total *100;
	}
	
	public static void main(String[] args) throws IOException {
		String groundTruthPath = "/5mb/d/bolt-zh/jdoe/1193/ws/NLC/wow_en.test.gold";
		String predictPath = "/5mb/d/bolt-zh/jdoe/1193/ws/NLC/wow_en.test.output.json.20150327";
		Map<String, String> question_ID_map = readJSONResult(predictPath);
		Map<String, String> groundTruth = readGroudTruth(groundTruthPath);
		double accuracy = evalute(question_ID_map, groundTruth);
		System.out.println(accuracy);
	
		System.out.println("DONE!");
	}
}
