/*
 * Turns each answer string of a QA JSON array into token and character-offset annotations. The
 * file-level process parses the array and runs the text-level process on every string in each
 * instance's "answers" list, sharing one tokenize/ssplit pipeline. It stores the results under
 * "annotation" and writes the whole array back out.
 */
package renviza.watson.wea.factoid.process;

import org.kohsuke.args4j.CmdLineException;
import org.kohsuke.args4j.CmdLineParser;
import org.kohsuke.args4j.Option;

import edu.stanford.nlp.ling.CoreAnnotations;
import edu.stanford.nlp.ling.CoreLabel;
import edu.stanford.nlp.pipeline.Annotation;
import edu.stanford.nlp.pipeline.StanfordCoreNLP;
import edu.stanford.nlp.util.CoreMap;
import edu.stanford.nlp.util.PropertiesUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

import renviza.util.IOUtils;

public class ProcessMultihopQAAnswer {
	/**
	 * Input is a JSON array of objects, each with an "answers" list of strings.
	 */
	@Option (name="-in", usage=".")
	String inPath;
	@Option (name="-out", usage=".")
	String outPath;
	
	/**
	 * Returns "toks", the tokens joined by single spaces, and "positions", one "id-begin-end"
	 * entry per token, where id counts tokens across all sentences and begin/end are character
	 * offsets into text; "New York." gives "New York ." and "0-0-3 1-4-8 2-8-9".
	 */
	public static JSONObject process(String text, StanfordCoreNLP pipeline) {
		// A null pipeline makes this call build its own tokenize/ssplit pipeline; the file-level
		// process passes one in so that it is built once.
		if(pipeline == null) {
			pipeline = new StanfordCoreNLP(PropertiesUtils.asProperties(
								"annotators", "tokenize, ssplit",
								"tokenize.language", "en"));
		}

		
		// read the data
		Annotation document = new Annotation(text);
		// run the pipeline on the whole document
		pipeline.annotate(document);
		
		List<CoreMap> sentences = document.get(CoreAnnotations.SentencesAnnotation.class);
		List<String> words = new ArrayList<String>();
		List<String> positions = new ArrayList<String>();
		
		List<Integer> offsets = new ArrayList<Integer>();
		int wordID = 0;
		for(CoreMap sentence: sentences) {
			int offset = words.size();
			offsets.add(offset);

			for(CoreLabel token: sentence.get(CoreAnnotations.TokensAnnotation.class)) {
				String word = token.get(CoreAnnotations.TextAnnotation.class);
				int start = token.beginPosition();
				int end = token.endPosition();
				
				words.add(word);
				// wordID is not reset per sentence, so ids stay unique over the whole text.
				String position = wordID+"-"+start+"-"+end;
				positions.add(position);
				wordID++;
			}
			
			
			
		}
		JSONObject annotations = new JSONObject();
		annotations.put("toks", String.join(" ", words));
		annotations.put("positions", String.join(" ", positions));
		return annotations;
		
	}
	public static void process(String inpath, String outpath) throws IOException, ParseException {
		StanfordCoreNLP pipeline = new StanfordCoreNLP(PropertiesUtils.asProperties(
													"annotators", "tokenize, ssplit",
													"tokenize.language", "en"));
	
		BufferedReader inFile = IOUtils.build_UTF8_InputStream(inpath);
		
		JSONParser parser = new JSONParser();
		JSONArray data = (JSONArray) parser.parse(inFile);
		Iterator<JSONObject> instIter = data.iterator();
	
		while(instIter.hasNext()) {
			JSONObject inst = instIter.next();
			List<String> answers = (List<String>) inst.get("answers");
			JSONArray annotationArray = new JSONArray();
			// answers must be a non-null list of strings; an empty list yields an empty
			// "annotation" array.
			for(String answer: answers) {
				JSONObject curAnotation = process(answer, pipeline);
				annotationArray.add(curAnotation);
			}
			// The array keeps the order of "answers", so annotation i belongs to answer i.
			inst.put("annotation", annotationArray);
			
		}
		
		//write the file
		inFile.close();
		BufferedWriter file = IOUtils.build_UTF8_OutputStream(outpath);
		file.write(data.toJSONString());
		file.flush();
		file.close();
		
	}
	public static void main(String[] args) throws IOException, ParseException{
		ProcessMultihopQAAnswer cmdOptions = new ProcessMultihopQAAnswer();
		CmdLineParser cmdParser = new CmdLineParser(cmdOptions);
		try{
			cmdParser.parseArgument(args);
		}
		catch(CmdLineException e) {
			// if there's a problem in The Command Line,
			// you'll get this exception. this will report
		    // an error message.
			e.printStackTrace();
			System.out.println("---------------ProcessMultihopQAAnswer---------------");
			System.out.println("Usages:");
	        cmdParser.printUsage(System.out);
	        System.out.println("----------------------------------------------------------------------");
	        System.exit(-1);
		}
		
		ProcessMultihopQAAnswer.process(cmdOptions.inPath, cmdOptions.outPath);
		System.out.println("DONE!");
	}
}
