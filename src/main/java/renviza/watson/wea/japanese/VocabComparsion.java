/*
 * Compares word counts from two vocabulary files for every word found in a tokenized document
 * file. Output is one tab-separated line per word with both counts and their difference.
 * buildVocab collects the words to check and readVocab loads each count file into a map. compare
 * joins them and reorders the lines by difference before writing.
 */
package renviza.watson.wea.japanese;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import renviza.datastructure.SortAlgorithm;
import renviza.util.IOUtils;

public class VocabComparsion {

	/**
	 * Splits each trimmed, lowercased line on whitespace. An empty line adds an empty-string token
	 * to the set.
	 */
	public static Set<String> buildVocab(String inpath) throws IOException{
		Set<String> vocab = new TreeSet<String>();
		BufferedReader inFile = IOUtils.build_UTF8_InputStream(inpath);
		
		String line = "";
		
		while((line=inFile.readLine())!=null){
			line = line.trim().toLowerCase();
			String[] words = line.split("\\s+");
			vocab.addAll(Arrays.asList(words));
		}
		inFile.close();
		return vocab;
	} 
	
	/**
	 * Each line must start with a word and an integer count. A line with fewer than two fields, or
	 * with a non-numeric count, throws. A repeated word keeps its last count.
	 */
	public static Map<String,Integer> readVocab(String vocabPath) throws IOException{
		Map<String,Integer> word_freq_map = new TreeMap<String, Integer>();
		BufferedReader inFile = IOUtils.build_UTF8_InputStream(vocabPath);
		
		String line = "";
		
		while((line=inFile.readLine())!=null){
			String[] items = line.trim().split("\\s+");
			word_freq_map.put(items[0], Integer.valueOf(items[1]));
		}
		
		inFile.close();
		return word_freq_map;
	}
	
	public static void compare() throws IOException{
		//paths
		String documentPath = "/5mb/e/qaRanker01/caixa/tok/documents.txt.tok";
		String beforeAdpatVocabPath = "/5mb/e/qaRanker01/caixa/word2vec/wordvec/faux.token.vocabs";
		String afterAdaptVocabPath = "/5mb/e/qaRanker01/caixa/word2vec/wordvec4Caixa/faux.token.vocabs";
		String outpath = "/5mb/e/qaRanker01/caixa/word2vec/compare.txt";
		
		//findout word which need to be compared
		Set<String> focusWords = buildVocab(documentPath);
		
		Map<String,Integer> before_word_freq_map = readVocab(beforeAdpatVocabPath);
		Map<String,Integer> after_word_freq_map = readVocab(afterAdaptVocabPath);
		
		List<String> lines = new ArrayList<String>();
		List<Double> diffs = new ArrayList<Double>();
		
		for(String word: focusWords){
			// A word absent from a vocabulary counts as 0. For example, a word seen 5 times before
			// and missing after gives a diff of -5.0.
			int before = 0;
			if(before_word_freq_map.containsKey(word))
				before = before_word_freq_map.get(word);
			
			int after = 0;
			if(after_word_freq_map.containsKey(word))
				after = after_word_freq_map.get(word);
			
			double diff = after - before;
			diffs.add(diff);
			lines.add(word + "\t" + before + "\t" + after + "\t" + diff);
		}
		
		// lines and diffs were filled in the same order, so index i in each describes the same
		// word. Passing both lets the lines be reordered together with their differences.
		SortAlgorithm.BubbleSort(diffs, lines);
		
		BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outpath);
		for(String line: lines){
			outFile.write(line+"\n");
		}
		outFile.close();
	}

	public static void main(String[] args) throws IOException {
		compare();
		System.out.println("DONE!");
	}

}
