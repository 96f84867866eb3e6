/*
 * Regroups a prediction file by label for manual error inspection. outputClusterFiles reads
 * tab-separated lines of sentence, true label and predicted label, and writes two files. One is
 * grouped by true label, with each sentence followed by its predicted label. The other is grouped
 * by predicted label, with each sentence followed by its true label.
 */
package renviza.watson.cluser;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import renviza.util.IOUtils;

public class ErrorAnalysis {
	
	/**
	 * Within a label, sentences keep their input order, while TreeMap sorts the labels as strings,
	 * so "10" comes before "2". Each line needs at least three tab-separated fields.
	 */
	public static void outputClusterFiles(String inpath, String outPrefix) throws IOException {
		Map<String, List<String>> label_true_sentences_map = new TreeMap<String, List<String>>();
		Map<String, List<String>> label_predict_sentences_map =  new TreeMap<String, List<String>>();
		
		BufferedReader inFile = IOUtils.build_UTF8_InputStream(inpath);
		String line = "";
		
		while((line = inFile.readLine()) != null) {
						
			String[] items = line.split("\t");
			
			String sentence = items[0];
			String label_true = items[1];
			String label_predict = items[2];			
			
			List<String> sentences = null;
			
			if(label_true_sentences_map.containsKey(label_true)) {
				sentences = label_true_sentences_map.get(label_true);
			}else {
				sentences = new ArrayList<String>();
			}
			sentences.add(sentence + "\t" + label_predict);			
			label_true_sentences_map.put(label_true, sentences);						
			
			sentences = null;			
			if(label_predict_sentences_map.containsKey(label_predict)) {
				sentences = label_predict_sentences_map.get(label_predict);
			}else {
				sentences = new ArrayList<String>();
			}
			sentences.add(sentence + "\t" + label_true);			
			label_predict_sentences_map.put(label_predict, sentences);			
			
		}
		
		inFile.close();
		
		// Sections are headed ===label=== and separated by two blank lines; the second file uses
		// the suffix .preidict_cluster as spelled.
		String outpath = outPrefix + ".true_cluster";
		BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outpath);
		for(String true_label : label_true_sentences_map.keySet()) {			
			List<String> sentences = label_true_sentences_map.get(true_label);
			outFile.write("===" + true_label + "===\n");
			
			for(String sentence : sentences) {				
				outFile.write(sentence + "\n");				
			}
			
			outFile.write("\n\n");
		}		
		outFile.close();
		
		outpath = outPrefix + ".preidict_cluster";
		outFile = IOUtils.build_UTF8_OutputStream(outpath);
		for(String predict_label : label_predict_sentences_map.keySet()) {			
			List<String> sentences = label_predict_sentences_map.get(predict_label);
			outFile.write("===" + predict_label + "===\n");
			
			for(String sentence : sentences) {				
				outFile.write(sentence + "\n");				
			}
			
			outFile.write("\n\n");
		}		
		outFile.close();		
		
	}	
	
	public static void main(String[] args) throws IOException {
		String inpath = "/5mb/e/qaRanker01/cluster/data/output/wow_en.wordvec.idf.stop.scale";
		String outDir = "/5mb/e/qaRanker01/cluster/data/output2/wordvec.idf.stop.scale";
		
		outputClusterFiles(inpath, outDir);
		
		System.out.println("DONE!");
	}

}
