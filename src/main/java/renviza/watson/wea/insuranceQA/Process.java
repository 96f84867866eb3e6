/*
 * Turns files of vocabulary token ids back into text, using a map from token id to word read from
 * a tab-separated vocabulary file. process_v1 builds that map and a map from answer id to answer
 * text once. It passes both to generate_question_file for the dev, test1 and test2 pools. Each
 * question becomes a text line, then one 0/1 label and answer text per pooled answer, then an
 * empty line. The answer file is written as passage, tab, id, and the training file as question
 * text, tab, ids.
 */
package renviza.watson.wea.insuranceQA;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import renviza.util.IOUtils;

public class Process {
	/**
	 * Token ids missing from the vocabulary map give null, which String.join writes as the word
	 * "null".
	 */
	public static void generate_answer_file(Map<String,String> id_word_map) throws IOException{
		String answerPath = "/u/user/user1/sentence_match/insuranceQA/insuranceQA-master/V1/answers.label.token_idx";
		String answerOutPath = "/u/user/user1/sentence_match/insuranceQA/answers.txt";
		List<String> lines = IOUtils.readLines(answerPath);
		BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(answerOutPath);
		for (String line:lines){
			String[] items = line.split("\t");
			String ID = items[0];
			String word_ids = items[1];
			String[] words = word_ids.split("\\s+");
			List<String> ws = new ArrayList<String>();
			for (String word:words){
				ws.add(id_word_map.get(word));
			}
			
			outFile.write(String.join(" ", ws)+"\t"+ID+"\n");
		}
		outFile.close();
	}
	
	/**
	 * Columns are correct ids, question token ids and pool ids; a pool id gets label 1 only when
	 * it occurs among the space-split correct ids.
	 */
	public static void generate_question_file(Map<String,String> id_word_map,Map<String,String> id_answer_map,String inpath,String outpath) throws IOException{
		List<String> lines = IOUtils.readLines(inpath);
		BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outpath);
		for (String line:lines){
			String[] items = line.split("\t");
			String truth = items[0];
			String word_ids = items[1];
			String pools = items[2];
			String[] words = word_ids.split("\\s+");
			List<String> ws = new ArrayList<String>();
			for (String word:words){
				ws.add(id_word_map.get(word));
			}
			outFile.write(String.join(" ", ws)+"\n");
			
			List<String> correctIDs = Arrays.asList(truth.split("\\s+"));
			String[] IDs = pools.split("\\s+");
			for (String ID:IDs){
				String judgement = "0";
				if (correctIDs.contains(ID)){
					judgement = "1";
				}
				// A pool id not in id_answer_map is written as "null".
				outFile.write(judgement + "\t" + id_answer_map.get(ID)+"\n");
			}
			outFile.write("\n");
		}
		outFile.close();	
	}
	
	/**
	 * Here the question tokens are in column 0 and the truth ids in column 1, the reverse of the
	 * pool files; the ids are copied unchanged.
	 */
	public static void generate_train_file(Map<String,String> id_word_map,String inpath,String outpath) throws IOException{
		List<String> lines = IOUtils.readLines(inpath);
		BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outpath);
		for (String line:lines){
			String[] items = line.split("\t");
			String truth = items[1];
			String word_ids = items[0];
			String[] words = word_ids.split("\\s+");
			List<String> ws = new ArrayList<String>();
			for (String word:words){
				ws.add(id_word_map.get(word));
			}
			outFile.write(String.join(" ", ws)+"\t"+truth+"\n");
		}
		outFile.close();	
		
	}
	/**
	 * A vocabulary id that appears twice keeps the word from its last line, and the printed size
	 * counts distinct ids.
	 */
	public static void process_v1() throws IOException{
		String baseDir = "/u/user/user1/sentence_match/insuranceQA/insuranceQA-master/V1/";
		
		String vocabPath = baseDir + "/vocabulary";
		Map<String,String> id_word_map = new TreeMap<String,String>();
		List<String> lines = IOUtils.readLines(vocabPath);
		for (String line:lines){
			String[] items = line.split("\t");
			id_word_map.put(items[0], items[1]);
		}
		System.out.println(id_word_map.size());
		
		String answerPath = baseDir + "answers.label.token_idx";
		Map<String,String> id_answer_map = new TreeMap<String,String>();
		lines = IOUtils.readLines(answerPath);
		// The answer texts are decoded once here and shared by all three question-file conversions
		// that follow.
		for (String line:lines){
			String[] items = line.split("\t");
			String ID = items[0];
			String word_ids = items[1];
			String[] words = word_ids.split("\\s+");
			List<String> ws = new ArrayList<String>();
			for (String word:words){
				ws.add(id_word_map.get(word));
			}
			
			id_answer_map.put(ID, String.join(" ", ws));
		}
		
		String inpath = baseDir + "question.dev.label.token_idx.pool";
		String outpath = "/u/user/user1/sentence_match/insuranceQA/dev.tsv";
		generate_question_file(id_word_map,id_answer_map,inpath,outpath);
		
		inpath = baseDir + "question.test1.label.token_idx.pool";
		outpath = "/u/user/user1/sentence_match/insuranceQA/test1.tsv";
		generate_question_file(id_word_map,id_answer_map,inpath,outpath);
		
		inpath = baseDir + "question.test2.label.token_idx.pool";
		outpath = "/u/user/user1/sentence_match/insuranceQA/test2.tsv";
		generate_question_file(id_word_map,id_answer_map,inpath,outpath);
	}
	/**
	 * Only process_v1 runs, so only the dev and test pool files are written.
	 */
	public static void main(String[] args) throws IOException {
		process_v1();
		System.out.println("DONE!");
	}

}
