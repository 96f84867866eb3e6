/*
 * Groups a tab-separated file of question, answer and label rows by question, and rewrites it as
 * blocks. Each block is the question on its own line, then one "label<TAB>answer" line per
 * candidate, then a blank line. clean does this work and main runs it. main2 separately prints the
 * mean number of whitespace-separated tokens per line of another file.
 */
package renviza.watson.learning2rank;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import renviza.datastructure.Pair;
import renviza.util.IOUtils;

public class PrePareDataSetForWikiQA {
	public static void main(String[] args) throws IOException{
		clean();
		System.out.println("DONE!");
	}

	public static void main2(String[] args) throws IOException {
		String inpath = "/5mb/e/qaRanker01/learn2rank/data/FAQ/ranklist/jewel.train.ranklist";
		BufferedReader inFile = IOUtils.build_UTF8_InputStream(inpath);
		String line = "";
		int total = 0;
		int num = 0;
		while( (line = inFile.readLine()) != null){
			num += 1;
			// Runs of whitespace count as one separator, so "a  b\tc" gives 3 tokens.
			int length = line.split("\\s+").length;
			total += length; 
		}
		
		inFile.close();
		
		// The float multiply forces real division, so 10 tokens over 4 lines prints 2.5; an empty
		// file gives 0/0 and prints NaN.
		System.out.println(1.0f*total/num);
	}

	public static void clean() throws IOException {
		String name = "test";
	
		String inpath = "/5mb/e/qaRanker01/learn2rank/data/wikiQA/WikiQA-" + name + ".txt";
		String outpath = "/5mb/e/qaRanker01/learn2rank/data/wikiQA/clean/" + name + ".ranklist";
		BufferedReader inFile = IOUtils.build_UTF8_InputStream(inpath);
		String line = "";
		Map<String, List<Pair<String, String>>> question_polarity_answer_map;
		
		// A TreeMap writes questions in sorted string order rather than input order, while each
		// question's answers keep their input order.
		question_polarity_answer_map = new TreeMap<>();
		while( (line = inFile.readLine()) != null){
			// Every line needs at least three tab-separated fields; the third field is stored as
			// the label.
			String[] items = line.split("\t");
			String question = items[0];
			String answer = items[1];
			String polarity = items[2];
			
			List<Pair<String, String>> polarity_answer_list = null;
			if( question_polarity_answer_map.containsKey(question) ){
				polarity_answer_list = question_polarity_answer_map.get(question);
			}else{
				polarity_answer_list = new ArrayList<>();
			}
			polarity_answer_list.add( new Pair<>(polarity, answer) );
			// Storing the list again matters only for a new question; for an existing one it
			// replaces the entry with the same list.
			question_polarity_answer_map.put(question, polarity_answer_list);
		}
		inFile.close();
		
		BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outpath);
		for(String question: question_polarity_answer_map.keySet()){
			List<Pair<String, String>> polarity_answer_list = question_polarity_answer_map.get(question);
			
			
			boolean hasCorrect = false;
			for(Pair<String, String> pair: polarity_answer_list){
				if( pair.getFirst().equals("1") ){
					hasCorrect = true;
					break;
				}
			}
			
			outFile.write(question + "\n");
			for(Pair<String, String> pair: polarity_answer_list){
				outFile.write(pair.getFirst() + "\t" + pair.getSecond() + "\n");
			}
			outFile.write("\n");
		}
		outFile.close();
		System.out.println("DONE!");
	}
}
