/*
 * Tokenizes sentence-pair files and writes reduced word-vector files for two groups of them.
 * process_all_files sends every ".txt" file of a raw directory through transform_to_tsv_file into
 * a tok directory under the same name. crop_word_vectors then reads tokenized files from that tok
 * directory to build its vocabularies. main runs only the tokenizing step.
 */
package renviza.watson.learning2rank;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.util.Set;
import java.util.TreeSet;

import renviza.util.IOUtils;
import renviza.watson.WordVectorAligner;
import renviza.watson.wea.common.WordVectorCrop;
import renviza.watson.wea.common.nlc_json.SIRETokenizerWrapper;

public class ProcessSentencePairData {
	public static void transform_to_tsv_file(String inpath, String outpath) throws IOException{
		BufferedReader inFile = IOUtils.build_UTF8_InputStream(inpath);
		BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outpath);
		try {
		
		// The first line is read and dropped as a header.
		String line = inFile.readLine();
		while( (line = inFile.readLine()) != null ){
			// Column 0 is dropped; columns 1 and 2 are the two texts and column 3 the score, which
			// moves to the front of the output row.
			String[] items = line.split("\t");
			String text1 = items[1];
			String text2 = items[2];
			String score = items[3];
			
			text1 = SIRETokenizerWrapper.tokenize(text1);
			text2 = SIRETokenizerWrapper.tokenize(text2);
			
			outFile.write(score + "\t" + text1 + "\t" + text2 + "\n");
		}
		} finally {
			try {
				inFile.close();
			} finally {
				outFile.close();
			}
		}
	}
	
	public static void process_all_files() throws IOException{
		String inDirPath = "/5mb/e/qaRanker01/sent_sim/data/sentence_pair/raw/";
		String outDirPath = "/5mb/e/qaRanker01/sent_sim/data/sentence_pair/tok/";
		
		File inDir = new File(inDirPath);
		// Only names ending in ".txt" are processed, and each output keeps the same file name in
		// the tok directory.
		for(String filename: inDir.list()){
			if( filename.endsWith(".txt")){
				String inpath = inDirPath + filename;
				System.out.println(inpath);
				String outpath = outDirPath + filename;
				transform_to_tsv_file(inpath, outpath);
			}
		}
	}

	public static void crop_word_vectors() throws IOException {
		String wordVecPath = "/nls/p/1193/ws/ws/watson/wea_data/competition4/preprocessed/word2vec/WEA_english_vectors_300.bin";
		String wordVecType = "word2vec";
		System.out.print("Loading word vector ... ");
		// One vector set is loaded once and reused for both crops below.
		WordVectorAligner wordvec = new WordVectorAligner(wordVecPath, wordVecType);
		System.out.print(wordvec.getWordSize());
		System.out.println(" DONE!");
		
		System.out.print("Collecting vocabulary ... ");
		Set<String> vocab = new TreeSet<>();
		vocab.addAll(paraphraseRecognitionProcess.collectAllWords("/5mb/e/qaRanker01/sent_sim/data/sentence_pair/tok/SICK_test_annotated.txt"));
		vocab.addAll(paraphraseRecognitionProcess.collectAllWords("/5mb/e/qaRanker01/sent_sim/data/sentence_pair/tok/SICK_train.txt"));
		vocab.addAll(paraphraseRecognitionProcess.collectAllWords("/5mb/e/qaRanker01/sent_sim/data/sentence_pair/tok/SICK_trial.txt"));
		System.out.println(vocab.size() + " DONE!");
		
		String outPath = "/5mb/e/qaRanker01/sent_sim/data/sentence_pair/tok/SICK.cropped_word_vec.bin";
		WordVectorCrop.crop_to_bin_file(wordvec, vocab, outPath);
		
		System.out.print("Collecting vocabulary ... ");
		// A fresh set makes the second cropped file draw only on the second group's words, not
		// those of the first group.
		vocab = new TreeSet<>();
		vocab.addAll(paraphraseRecognitionProcess.collectAllWords("/5mb/e/qaRanker01/sent_sim/data/sentence_pair/tok/MSRVID_train.txt"));
		vocab.addAll(paraphraseRecognitionProcess.collectAllWords("/5mb/e/qaRanker01/sent_sim/data/sentence_pair/tok/MSRVID_dev.txt"));
		System.out.println(vocab.size() + " DONE!");
		
		outPath = "/5mb/e/qaRanker01/sent_sim/data/sentence_pair/tok/MSRVID.cropped_word_vec.bin";
		WordVectorCrop.crop_to_bin_file(wordvec, vocab, outPath);
	}

	public static void main(String[] args) throws IOException {
		process_all_files();
		
		System.out.println("DONE!");
	}
}
