/*
 * Converts raw question-answering and paraphrase corpora into line-aligned plain text files. Two
 * readers load TREC-style files into ID-keyed TreeMaps. Two converters read question, answer and
 * judgement files that share one path prefix and join them on (question ID, answer index) pairs.
 * They write .question, .answer and .polarity files, one line per pair, plus a .mix file that
 * groups each triple into a blank-line-separated block. A fourth converter does the same for a
 * tab-separated sentence-pair file. Because every loop iteration writes one line to each file,
 * line k of the separate files describes the same item.
 */
package renviza.watson;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;

import renviza.datastructure.Pair;
import renviza.util.EnglishTokenizer;
import renviza.util.IOUtils;

public class PrepareTRECData {
	
	/**
	 * Keeps only lines ending in type="FACTOID"> and takes the text between the first two double
	 * quotes as the question ID, so a line such as <q id="12" type="FACTOID"> yields ID "12". IDs
	 * are String keys, so the TreeMap orders them lexically ("10" before "9"), and a repeated ID
	 * keeps the last question.
	 */
	public static Map<String, String> readAllFactiodQuestions(String inpath) throws IOException {
		Map<String, String> ID_Question_Map = new TreeMap<String, String>();
		BufferedReader inFile = IOUtils.build_UTF8_InputStream(inpath);
		String line = "";
		while((line = inFile.readLine()) != null) {
			if(!line.endsWith("type=\"FACTOID\">")) {
				continue;
			}
			
			int position = line.indexOf("\"");
			line = line.substring(position + 1);
			position = line.indexOf("\"");
			
			String QID = line.substring(0, position);
			
			// The question must sit on the very next line; if a marker is the last line, readLine
			// returns null and trim throws a NullPointerException.
			line = inFile.readLine().trim();
			String question = EnglishTokenizer.tokenize2(line);
			
			ID_Question_Map.put(QID, question);
		}
		inFile.close();
		
		return ID_Question_Map;
	}
	
	/**
	 * Splits each line at its first space into ID and pattern and echoes both to standard output.
	 * A line without a space makes indexOf return -1, and substring then throws.
	 */
	public static Map<String, String> readAllQuestionPattern(String inpath) throws IOException{
		Map<String, String> QID_Pattern_Map = new TreeMap<String, String>();
		BufferedReader inFile = IOUtils.build_UTF8_InputStream(inpath);
		String line = "";
		
		while((line = inFile.readLine()) != null) {
			int position = line.indexOf(" ");
			String QID = line.substring(0, position);
			String pattern = line.substring(position + 1);
			QID_Pattern_Map.put(QID, pattern);
			System.out.println(QID);
			System.out.println(pattern);
		}
		
		inFile.close();
		return QID_Pattern_Map;
	}

	/**
	 * Three passes build maps from the question, answer and judgement files. The answer map then
	 * drives the output, so only pairs that have an answer are written. A pair lacking a question
	 * or a judgement is written as the text "null".
	 */
	public static void  prepareDataFromMengqiuEMNLPData(String pathPrefix, String outPrefix) throws IOException{
		String questionPath = pathPrefix + ".question";
		String answerPath = pathPrefix + ".answer";
		String judgementPath = pathPrefix + ".judgement";
		
		// A question block opens with <ID> and has its question on the next line; Integer keys
		// keep the IDs in numeric order.
		Map<Integer, String> QID_Question_Map = new TreeMap<Integer, String>();
		BufferedReader inFile = IOUtils.build_UTF8_InputStream(questionPath);
		String line = "";
		while((line = inFile.readLine()) != null) {
			if(!line.startsWith("<")) {
				continue;
			}
			
			Integer QID = Integer.valueOf(line.substring(1, line.indexOf(">")));
			String question = inFile.readLine().trim();
			
			QID_Question_Map.put(QID, question);
			
			// skip the rest of this question block
			while((line = inFile.readLine()) != null && !line.startsWith("</")) {
				
			}
		}
		inFile.close();
		
		
		Map<Pair<Integer, Integer>, String> QID_AID_Answer_Map = new TreeMap<Pair<Integer,Integer>, String>();
		inFile = IOUtils.build_UTF8_InputStream(answerPath);
		line = "";
		int curQID = -1;
		int curAID = -1;
		// A header <ID> other than <num> starts a new question at answer index 0, and each empty
		// line advances the index; any other line leaves both counters unchanged. After each such
		// line, the next line is the answer unless it is a closing tag, and four more lines are
		// consumed unconditionally. For example, <12>, answer, four lines, "", answer gives keys
		// (12,0) and (12,1).
		while((line = inFile.readLine()) != null) {
			if(line.startsWith("</")) {
				continue;
			}
			if(line.startsWith("<") && !line.startsWith("<num>")) {
				curQID = Integer.valueOf(line.substring(1, line.indexOf(">")));
				curAID = 0;
			} else if(line.equals("")) {
				curAID += 1;
			}
			
			String answer = inFile.readLine().trim();
			if(answer.startsWith("</")) {
				continue;
			}
			QID_AID_Answer_Map.put(new Pair<Integer, Integer>(curQID, curAID), answer);
			
			line = inFile.readLine();
			line = inFile.readLine();
			line = inFile.readLine();
			line = inFile.readLine();
		}
		inFile.close();
		
		
		// Judgement lines are whitespace-separated: column 0 is the question ID, column 2 the
		// answer index and column 3 the label, while column 1 is ignored. For example, "12 0 1 1"
		// maps (12,1) to 1.
		Map<Pair<Integer, Integer>, Integer> QID_AID_Polarity_Map = new TreeMap<Pair<Integer,Integer>, Integer>();
		inFile = IOUtils.build_UTF8_InputStream(judgementPath);
		line = "";
		try {
			while((line = inFile.readLine()) != null) {
				String[] terms = line.split("\\s+");
				Integer QID = Integer.valueOf(terms[0]);
				Integer AID = Integer.valueOf(terms[2]);
				Integer Polarity = Integer.valueOf(terms[3]);
				
				QID_AID_Polarity_Map.put(new Pair<Integer, Integer>(QID, AID), Polarity);
			}
		} finally {
			inFile.close();
		}
		
		BufferedWriter questionOutFile = IOUtils.build_UTF8_OutputStream(outPrefix + ".question");
		BufferedWriter answerOutFile = IOUtils.build_UTF8_OutputStream(outPrefix + ".answer");
		BufferedWriter polarityOutFile = IOUtils.build_UTF8_OutputStream(outPrefix + ".polarity");
		BufferedWriter mixOutFile = IOUtils.build_UTF8_OutputStream(outPrefix + ".mix");
		
		// Iterates in the map's key order, which Pair's ordering determines, so the questions are
		// written grouped by answer.
		for(Pair<Integer, Integer> QID_AID_Pair: QID_AID_Answer_Map.keySet()) {
			String question = QID_Question_Map.get(QID_AID_Pair.getFirst());
			String answer = QID_AID_Answer_Map.get(QID_AID_Pair);
			
			Integer polarity = QID_AID_Polarity_Map.get(QID_AID_Pair);
			
			questionOutFile.write(question + "\n");
			answerOutFile.write(answer + "\n");
			polarityOutFile.write(polarity + "\n");
			
			mixOutFile.write(question + "\n");
			mixOutFile.write(answer + "\n");
			mixOutFile.write(polarity + "\n");
			// The empty line ends each question/answer/label block in the .mix file.
			mixOutFile.write("\n");
		}
		
		questionOutFile.close();
		answerOutFile.close();
		polarityOutFile.close();
		mixOutFile.close();
	}

	/**
	 * Uses the same pipeline as the converter above but parses answers block by block. After a
	 * <ID> header the next line becomes answer 0. Inside the block, each empty line is followed by
	 * the next answer, whose index is raised only if that line is not a closing tag. The parsed
	 * answers are printed to standard output before the judgement file is read.
	 */
	public static void  prepareDataFromMengqiuEMNLPData1(String pathPrefix, String outPrefix) throws IOException{
		String questionPath = pathPrefix + ".question";
		String answerPath = pathPrefix + ".answer";
		String judgementPath = pathPrefix + ".judgement";
		
		Map<Integer, String> QID_Question_Map = new TreeMap<Integer, String>();
		BufferedReader inFile = IOUtils.build_UTF8_InputStream(questionPath);
		String line = "";
		while((line = inFile.readLine()) != null) {
			if(!line.startsWith("<")) {
				continue;
			}
			
			Integer QID = Integer.valueOf(line.substring(1, line.indexOf(">")));
			String question = inFile.readLine().trim();
			
			QID_Question_Map.put(QID, question);
			
			// skip the rest of this question block
			while((line = inFile.readLine()) != null && !line.startsWith("</")) {
				
			}
		}
		inFile.close();
		
		
		Map<Pair<Integer, Integer>, String> QID_AID_Answer_Map = new TreeMap<Pair<Integer,Integer>, String>();
		inFile = IOUtils.build_UTF8_InputStream(answerPath);
		line = "";
		
		while((line = inFile.readLine()) != null) {
			if(!line.startsWith("<")) {
				continue;
			}
			
			Integer QID = Integer.valueOf(line.substring(1, line.indexOf(">")));
			int AID = 0;
			
			String answer = inFile.readLine().trim();
			QID_AID_Answer_Map.put(new Pair<Integer, Integer>(QID, AID), answer);
			// Stops at the block's closing tag or at end of file; the break on a closing tag read
			// as an answer leaves the outer loop to look for the next header.
			while((line = inFile.readLine()) != null && !line.startsWith("</")) {
				if(line.equals("")) {
					answer = inFile.readLine().trim();
					if(answer.startsWith("</")) {
						break;
					}
					AID += 1;
					
					QID_AID_Answer_Map.put(new Pair<Integer, Integer>(QID, AID), answer);
				}
			}
		}
		inFile.close();
		
		for(Pair<Integer, Integer> pair: QID_AID_Answer_Map.keySet()) {
			String answer = QID_AID_Answer_Map.get(pair);
			System.out.println(pair.getFirst() + "\t" + pair.getSecond() + "\t" + answer);
		}
		
		
		Map<Pair<Integer, Integer>, Integer> QID_AID_Polarity_Map = new TreeMap<Pair<Integer,Integer>, Integer>();
		inFile = IOUtils.build_UTF8_InputStream(judgementPath);
		line = "";
		try {
			while((line = inFile.readLine()) != null) {
				String[] terms = line.split("\\s+");
				Integer QID = Integer.valueOf(terms[0]);
				Integer AID = Integer.valueOf(terms[2]);
				Integer Polarity = Integer.valueOf(terms[3]);
				
				QID_AID_Polarity_Map.put(new Pair<Integer, Integer>(QID, AID), Polarity);
			}
		} finally {
			inFile.close();
		}
		
		BufferedWriter questionOutFile = IOUtils.build_UTF8_OutputStream(outPrefix + ".question");
		BufferedWriter answerOutFile = IOUtils.build_UTF8_OutputStream(outPrefix + ".answer");
		BufferedWriter polarityOutFile = IOUtils.build_UTF8_OutputStream(outPrefix + ".polarity");
		BufferedWriter mixOutFile = IOUtils.build_UTF8_OutputStream(outPrefix + ".mix");
		
		for(Pair<Integer, Integer> QID_AID_Pair: QID_AID_Answer_Map.keySet()) {
			String question = QID_Question_Map.get(QID_AID_Pair.getFirst());
			String answer = QID_AID_Answer_Map.get(QID_AID_Pair);
			
			Integer polarity = QID_AID_Polarity_Map.get(QID_AID_Pair);
			
			questionOutFile.write(question + "\n");
			answerOutFile.write(answer + "\n");
			polarityOutFile.write(polarity + "\n");
			
			mixOutFile.write(question + "\n");
			mixOutFile.write(answer + "\n");
			mixOutFile.write(polarity + "\n");
			mixOutFile.write("\n");
		}
		
		questionOutFile.close();
		answerOutFile.close();
		polarityOutFile.close();
		mixOutFile.close();
	}

	
	/**
	 * Reads a tab-separated file whose first line is a header. Each row gives the label in column
	 * 0 and the two sentences in columns 3 and 4. The sentences are tokenized and written in input
	 * order. A row with fewer than five columns throws ArrayIndexOutOfBoundsException, and the
	 * finally block still closes the four writers.
	 */
	public static void PrepareParaphraseDataFromMicrosoftData(String inpath, String outPrefix) throws IOException {
		BufferedWriter sentence1OutFile = IOUtils.build_UTF8_OutputStream(outPrefix + ".s1");
		BufferedWriter sentence2OutFile = IOUtils.build_UTF8_OutputStream(outPrefix + ".s2");
		BufferedWriter polarityOutFile = IOUtils.build_UTF8_OutputStream(outPrefix + ".polarity");
		BufferedWriter mixOutFile = IOUtils.build_UTF8_OutputStream(outPrefix + ".mix");
		
		try {
			BufferedReader inFile = IOUtils.build_UTF8_InputStream(inpath);
			// first line is the header
			String line = inFile.readLine();
			while((line = inFile.readLine()) != null) {
				String[] terms = line.split("\t");
				String polarity = terms[0];
				String sentence1 = terms[3];
				String sentence2 = terms[4];
				
				sentence1 = EnglishTokenizer.tokenize2(sentence1);
				sentence2 = EnglishTokenizer.tokenize2(sentence2);
				
				sentence1OutFile.write(sentence1 + "\n");
				sentence2OutFile.write(sentence2 + "\n");
				polarityOutFile.write(polarity + "\n");
				
				mixOutFile.write(sentence1 + "\n");
				mixOutFile.write(sentence2 + "\n");
				mixOutFile.write(polarity + "\n");
				mixOutFile.write("\n");
			}
			inFile.close();
		} finally {
			sentence1OutFile.close();
			sentence2OutFile.close();
			polarityOutFile.close();
			mixOutFile.close();
		}
	}
	
	
	/**
	 * Converts the "test" split from a fixed input directory to a fixed output directory using the
	 * first converter.
	 */
	public static void main(String [] args) throws IOException {
		String inpath = "C:/user/document/2015-02-05Paraphrase/data/MQW_EMNLP07_Data/";
		String outpath = "C:/user/document/2015-02-05Paraphrase/data/QAData/";
		String type = "test";
		
		PrepareTRECData.prepareDataFromMengqiuEMNLPData(inpath + type, outpath + type);
		System.out.println("DONE!");
	}
}
