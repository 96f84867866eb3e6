/*
 * Turns question lists into line-oriented JSON for a text classifier's training and test input,
 * and scores the classifier's output against ground truth. The writers join and quote-escape each
 * question's text. The readers work by fixed line layout rather than a JSON parser: they match a
 * "text" line and take the following lines by position. Ground truth comes from a training-format
 * JSON file or an XML question list and is keyed by joined question text, so prediction keys must
 * match that text exactly. The evaluators count a question correct when any of its first topK
 * predicted classes is among its true IDs, and return a percentage.
 */
package renviza.watson.wea.japanese;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import renviza.util.IOUtils;
import renviza.util.StrUtils;
import renviza.watson.wea.common.NewXmlIOUtils2SupportDependency;
import renviza.watson.wea.common.WEAQuestion;

public class SLADFormat {
	
	/**
	 * Writes one object holding a "training_data" array. A question whose escaped text is empty is
	 * skipped, and a question with no IDs gets an empty "classes" array; IDs a and b produce ["a",
	 * "b"].
	 */
	public static void generateJSON4Train(List<WEAQuestion> trainQuestions, String outpath) throws IOException{
		BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outpath);
		outFile.write("{\n");
		outFile.write("\"language\": \"faux\", \"training_data\": [\n");
		String pending = null;
		for(int i = 0; i < trainQuestions.size(); i ++){
			WEAQuestion trainQuestion = trainQuestions.get(i);
			String text = StrUtils.escapeQuote(StrUtils.concatenate(trainQuestion.getQuestionText()));
			if(text.isEmpty()) continue;
			String PAUTIDs = null;
			for(String PAUTID : trainQuestion.getPAUTIDs()){
				if(PAUTIDs == null){
					PAUTIDs = "\""+PAUTID+"\"";
				}else{
					PAUTIDs += ", \""+PAUTID+"\"";
				}
			}
			PAUTIDs = "["+(PAUTIDs == null ? "" : PAUTIDs)+"]";
			String outline = "{ \"text\": \""+text+"\", \"classes\": "+PAUTIDs+"}";
			// An entry gets its trailing comma only once a following written entry is known, so
			// the array closes as valid JSON.
			if(pending != null){
				outFile.write(pending+",\n");
			}
			pending = outline;
		}
		if(pending != null){
			outFile.write(pending+"\n");
		}
		outFile.write("]}\n");
		outFile.close();
	}
	
	/**
	 * Writes one object per line, with no enclosing array or commas between them. Unlike the
	 * training writer it uses escapeQuote2 and does not skip empty texts.
	 */
	public static void generateJSON4Test(List<WEAQuestion> questions, String outpath) throws IOException{
		BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outpath);
		for(int i = 0; i < questions.size(); i ++){
			WEAQuestion question = questions.get(i);
			String text = StrUtils.escapeQuote2(StrUtils.concatenate(question.getQuestionText()));
			String outline = "{ \"text\": \""+text+"\"}\n";
			
			outFile.write(outline);
		}
		outFile.close();
	}
	
	/**
	 * Maps each result's text to its top class, and a repeated text overwrites the earlier entry.
	 * The text line must end in a quote and a comma, because substring drops the first character
	 * and the last two. The line right after it is taken as the top-class line.
	 */
	public static Map<String, String> readJSONResult(String inpath) throws IOException{
		Map<String, String> question_ID_map = new TreeMap<String, String>();
		BufferedReader inFile = IOUtils.build_UTF8_InputStream(inpath);
		String line = "";
		try{
		while((line  = inFile.readLine()) != null){
			line = line.trim();
			if(!line.startsWith("\"text\": \"")) continue;
			
			// The limit of 2 keeps any ": " inside the question text intact.
			String text = line.split(": ", 2)[1];
			text = text.substring(1, text.length()-2);
			
			String topClass = inFile.readLine();
			topClass = topClass.split(": ")[1];
			topClass = topClass.substring(1, topClass.length()-2);
			
			question_ID_map.put(text, topClass);
		}
		}finally{
			inFile.close();
		}
		return question_ID_map;
	}
	
	/**
	 * Parses like readJSONResult but stores the five class names that follow the top-class line.
	 * The top class is parsed and then dropped. A result with fewer than five class entries
	 * reaches a null readLine and throws.
	 */
	public static Map<String , List<String>> readJSONResultList(String inpath) throws IOException{
		Map<String, List<String>> question_ID_map = new TreeMap<String, List<String>>();
		BufferedReader inFile = IOUtils.build_UTF8_InputStream(inpath);
		String line = "";
		try{
		while((line  = inFile.readLine()) != null){
			line = line.trim();
			if(!line.startsWith("\"text\": \"")) continue;
			
			String text = line.split(": ", 2)[1];
			text = text.substring(1, text.length()-2);
			
			String topClass = inFile.readLine();
			topClass = topClass.split(": ")[1];
			topClass = topClass.substring(1, topClass.length()-2);
			
			List<String> classes = new ArrayList<String>();
			// Skips the line that opens the classes array.
			line = inFile.readLine();
			// each of the five class entries spans four lines; the second one holds the class name
			for(int i = 0; i < 5; i ++){
				line = inFile.readLine();
				String cText = inFile.readLine().trim();
				cText = cText.split(": ")[1];
				cText = cText.substring(1, cText.length()-2);
				line = inFile.readLine();
				line = inFile.readLine();
				classes.add(cText);
			}
			question_ID_map.put(text, classes);
		}
		}finally{
			inFile.close();
		}
		return question_ID_map;
	}
	
	/**
	 * Reads lines in the format generateJSON4Train writes; { "text": "q", "classes": ["a", "b"]}
	 * yields key q with [a, b]. The text ends at the first quote-comma-classes marker, so a text
	 * containing that marker is cut short there.
	 */
	public static Map<String, List<String>> readGrouldTruthFromJSONFile(String inpath) throws IOException{
		Map<String , List<String>> question_ID_map = new TreeMap<String, List<String>>();
		BufferedReader inFile = IOUtils.build_UTF8_InputStream(inpath);
		String line = "";
		try{
		while((line = inFile.readLine()) != null){
			if(!line.startsWith("{ \"text\": \"")) continue;
			line = line.substring("{ \"text\": \"".length());

			int position = line.indexOf("\", \"classes\":");
			String text = line.substring(0, position);
			
			// The +1 also skips the space after the colon.
			line = line.substring(position + "\", \"classes\":".length() + 1);
			line = line.substring(line.indexOf("[")+1, line.lastIndexOf("]"));
			String[] items = line.split(", ");
			List<String> PAUTIDs = new ArrayList<String>();
			for(String item : items){
				// An empty array splits into one empty string, which is skipped here.
				if(item.isEmpty()) continue;
				// Strips the surrounding quotes from each ID.
				item = item.substring(1, item.length()-1);
				PAUTIDs.add(item);
			}
			question_ID_map.put(text, PAUTIDs);
		}
		
		}finally{
			inFile.close();
		}
		return question_ID_map;
	}
	
	public static Map<String, List<String>> readGroundTruthFromXMLFile(String inpath) throws IOException{
		List<WEAQuestion> questions = NewXmlIOUtils2SupportDependency.readWEAQuestionsFromXMLFile(inpath);
		return readGroundTruthFromXMLFile(questions);
	}
	
	/**
	 * Keys are the joined text without escaping, whereas the JSON ground truth keeps the escaped
	 * form.
	 */
	public static Map<String, List<String>> readGroundTruthFromXMLFile(List<WEAQuestion> questions) throws IOException{
		Map<String , List<String>> question_ID_map = new TreeMap<String, List<String>>();
		for(WEAQuestion question : questions){
			String text = StrUtils.concatenate(question.getQuestionText());
			List<String> PAUTIDs = question.getPAUTIDs();
			question_ID_map.put(text, PAUTIDs);
		}
		return question_ID_map;
	}
	
	/**
	 * The total counts every predicted question, including those missing from the truth, so
	 * unknown questions lower the score. For example, 4 predicted, 1 unknown and 2 hits give 50.0.
	 * An empty prediction map divides 0.0 by 0 and returns NaN.
	 */
	public static double evalute(Map<String, List<String>> predict, Map<String, List<String>> truth, int topK){
		int correct = 0;
		int total = predict.keySet().size();
		for(String question : predict.keySet()){
			List<String> predictPAUTIDs = predict.get(question);
			List<String> truthPAUTIDs = truth.get(question);
			if(truthPAUTIDs == null){
				System.out.println("Unknown question: "+question);
				continue;
			}
			for(int i = 0; i < topK && i < predictPAUTIDs.size(); i ++){
				String predictPAUTID = predictPAUTIDs.get(i);
				if(truthPAUTIDs.contains(predictPAUTID)){
					correct ++;
					break;
				}
			}
		}
		return correct*1.0/total*100;
	}
	
	/**
	 * Collapses whitespace runs to single spaces and turns a standalone backslash-quote token back
	 * into a plain quote. This lets the text match ground-truth keys.
	 */
	public static String recoverSentence(String sentence){
		String[] words = sentence.split("\\s+");
		String outline = "";
		for(String word : words){
			if(word.equals("\\\"")) word = "\"";
			outline += " "+word;
		}
		return outline.trim();
	}
	
	// top-K accuracy of a classifier output file against the ground truth
	public static double evalute(String inpath , Map<String, List<String>> truth, int topK) throws IOException{
		int correct = 0;
		int total = 0;
		BufferedReader inFile = IOUtils.build_UTF8_InputStream(inpath);
		String line = "";
		try{
		while((line  = inFile.readLine()) != null){
			line = line.trim();
			if(!line.startsWith("\"text\": \"")) continue;
			
			// The +2 skips the colon and the following space.
			String text = line.substring(line.indexOf(":") + 2);
			text = text.substring(1, text.length()-2);
			text = recoverSentence(text);
			
			String topClass = inFile.readLine();
			// The line just read has been consumed, so a text line without a top_class line after
			// it is dropped.
			if(!topClass.trim().startsWith("\"top_class\": \"")) continue;
			topClass = topClass.split(": ")[1];
			topClass = topClass.substring(1, topClass.length()-2);
			
			List<String> classes = new ArrayList<String>();
			line = inFile.readLine();
			// each of the five class entries spans four lines; the second one holds the class name
			for(int i = 0; i < 5; i ++){
				line = inFile.readLine();
				String cText = inFile.readLine().trim();
				cText = cText.split(": ")[1];
				cText = cText.substring(1, cText.length()-2);
				line = inFile.readLine();
				line = inFile.readLine();
				classes.add(cText);
			}
			
			// Counted after parsing but before the truth lookup, so unknown questions count as
			// wrong.
			total ++;
			List<String> truthPAUTIDs = truth.get(text);
			if(truthPAUTIDs == null){
				System.out.println("Unknown question: "+text);
				continue;
			}
			
			for(int i = 0; i < topK && i < classes.size(); i ++){
				String predictPAUTID = classes.get(i);
				if(truthPAUTIDs.contains(predictPAUTID)){
					correct ++;
					break;
				}
			}
		}
		}finally{
			inFile.close();
		}
		double accuracy = correct*1.0/total*100;
		System.out.println("top-"+topK+"\t"+String.format("%.2f", accuracy)+"\tcorrent: "+correct+"\ttotal: "+total);
		return accuracy;
	}
	
	/**
	 * Single-prediction variant. It prints the question, the prediction and the true IDs for each
	 * hit, and it keeps the same total and NaN behaviour as the list variant.
	 */
	public static double evalute(Map<String, String> predict, Map<String, List<String>> truth){
		int correct = 0;
		int total = predict.keySet().size();
		for(String question : predict.keySet()){
			String predictPAUTID = predict.get(question);
			List<String> truthPAUTIDs = truth.get(question);
			if(truthPAUTIDs == null){
				System.out.println("Unknown question: "+question);
				continue;
			}
			if(truthPAUTIDs.contains(predictPAUTID)){
				correct ++;
				System.out.println("questionText: "+question);
				System.out.println("predictPAUTID: "+predictPAUTID);
				System.out.println("truePAUTIDs: "+truthPAUTIDs);
			}
		}
		return correct*1.0/total*100;
	}
	
	/**
	 * Evaluates the dev predictions at top-1 through top-5, and each call rereads the prediction
	 * file.
	 */
	public static void main (String[] args) throws IOException{
		
		String type = "dev";
		String devTruthPath = "/5mb/e/qaRanker01/wow_raw_json/wow_jp."+type+".withRefs.json";
		String devPredictPath = "/5mb/d/bolt-zh/user1/1193/ws/NLC/wow_jp."+type+".output.json.20150625";
		
		//read ground truth
		Map<String, List<String>> truth = readGrouldTruthFromJSONFile(devTruthPath);
		System.out.println("truth size is: "+ truth.size());
		
		//calculate the accuracy
		evalute(devPredictPath, truth, 1);
		evalute(devPredictPath, truth, 2);
		evalute(devPredictPath, truth, 3);
		evalute(devPredictPath, truth, 4);
		evalute(devPredictPath, truth, 5);
		System.out.println("DONE!");
	}
	
}
