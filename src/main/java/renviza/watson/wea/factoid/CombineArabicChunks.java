/*
 * Merges two chunk files question by question, and separately concatenates two text word-vector
 * files. read_chunk_file parses blocks into a map keyed by qid. combine_chunks_files walks the
 * union of both key sets in sorted order and interleaves answers for qids found in both files.
 * process loads stop words and word vectors into one NNChunkQAMaster, runs the distance-vector and
 * word-removal steps on the train, dev and test chunk files, then crops the word vectors to the
 * vocabulary of the result.
 */
package renviza.watson.wea.factoid;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import renviza.datastructure.Pair;
import renviza.util.IOUtils;
import renviza.watson.wea.common.WordVectorCrop;

public class CombineArabicChunks {

	/**
	 * Each block is a header line whose second tab field is the qid, then answer lines up to an
	 * empty line, which the last block may leave out. A repeated qid replaces the earlier block.
	 */
	public static Map<String, Pair<String, List<String>>> read_chunk_file(String inpath) throws IOException {
		Map<String, Pair<String, List<String>>> questions = new TreeMap<>();
		
		BufferedReader inFile = IOUtils.build_UTF8_InputStream(inpath);
		String line = "";
		while ((line = inFile.readLine()) != null) {
			
			String question = line;
			// Every header must have at least two tab fields; if not, index 1 throws
			// ArrayIndexOutOfBoundsException.
			String qid = line.split("\t")[1];
			
			List<String> answers = new ArrayList<String>();
			// The inner loop also consumes the empty terminator line, so the next outer read
			// starts on the next header.
			while ((line = inFile.readLine()) != null && !line.isEmpty())
				answers.add(line);
			questions.put(qid, new Pair<>(question, answers));			
		}
		inFile.close();
		
		return questions;
		
	}
	
	
	public static void combine_chunks_files(String path1, String path2, String outpath, int size) throws IOException {
		Map<String, Pair<String, List<String>>> questions1 = read_chunk_file(path1);	
		Map<String, Pair<String, List<String>>> questions2 = read_chunk_file(path2);
		
		BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outpath);
		
		
		// The TreeSet union visits every qid from either file exactly once, in sorted order.
		Set<String> qids = new TreeSet<>();
		qids.addAll(questions1.keySet());
		qids.addAll(questions2.keySet());
		
		for (String qid : qids) {
			Pair<String, List<String>> question1 = questions1.get(qid);
			Pair<String, List<String>> question2 = questions2.get(qid);
			
			// A qid found in only one file has its header copied unchanged, followed by at most
			// size of its answers.
			if (question1 == null || question2 == null) {
				if (question1 == null)
					question1 = question2;
				
				outFile.write(question1.getFirst() + "\n");
				
				List<String> answers = question1.getSecond();
				int cur_size = size;
				if(cur_size > answers.size())
					cur_size = answers.size();
			
				for (int i = 0; i < cur_size; ++i) 
					outFile.write(answers.get(i) + "\n");
				
				outFile.write("\n");
				
				continue;				
			}
			
			// Header fields are text at 0, qid at 1 and patterns at 2; the patterns come from the
			// first file only, and the second header contributes only its text.
			String[] items = question1.getFirst().split("\t");
			String text1 = items[0];
			String patterns = items[2];
			String text2 = question2.getFirst().split("\t")[0];
			
			List<String> answers1 = question1.getSecond();
			List<String> answers2 = question2.getSecond();
			
			// The pair count is clipped to the shorter list so that index i is valid in both. For
			// example, size 10 with 7 and 4 answers gives 4 pairs, which is 8 lines, and the last
			// 3 answers of the first file are dropped.
			int cur_size = size;
			if(cur_size > answers1.size())
				cur_size = answers1.size();
			if(cur_size > answers2.size())
				cur_size = answers2.size();
			
			outFile.write(text1 + " " + text2 + "\t" + qid + "\t" + patterns + "\n");
			// Answers alternate, the first file's answer before the second's.
			for (int i = 0; i < cur_size; ++i) {
				outFile.write(answers1.get(i) + "\n");
				outFile.write(answers2.get(i) + "\n");
			}
			
			outFile.write("\n");
		}
		
		outFile.close();		
	}
	
	
	public static void combine_word_vectors(String path1, String path2, String outpath) throws IOException {
		BufferedReader inFile1 = IOUtils.build_UTF8_InputStream(path1);
		BufferedReader inFile2 = IOUtils.build_UTF8_InputStream(path2);
		BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outpath);
		
		// Each file starts with a "vocab_size dim" header line. The output header sums both
		// vocabulary sizes and takes the dimension from the first file only. The body lines are
		// then copied verbatim, first file then second, with no check for duplicate words.
		String line = inFile1.readLine();
		String[] items = line.split(" ");
		
		int vocab_size1 = Integer.valueOf(items[0]);
		int word_dim = Integer.valueOf(items[1]);
		int vocab_size2 = Integer.valueOf(inFile2.readLine().split(" ")[0]);
				
		
		outFile.write(""+(vocab_size1+vocab_size2) +" " + word_dim + "\n");
		
		while ((line = inFile1.readLine()) != null)
			outFile.write(line + "\n");
		inFile1.close();
		
		while ((line = inFile2.readLine()) != null)
			outFile.write(line + "\n");
		
		outFile.close();
		inFile2.close();
	}
	
	
	public static void process() throws IOException {
		String stopWordsPath = "/nls/p/1172/ws2/qa/search/comp7_1_en_ar_E2E/combine/stoplist";
		String wordvecPath = "/nls/p/1172/ws2/qa/search/comp7_1_en_ar_E2E/combine/wordvec.txt";
		String type = "georgiana";

		// Stop words and vectors are loaded into this single instance before any dataset is
		// processed, and its wordvec field is cropped at the end.
		NNChunkQAMaster nnChunkQA = new NNChunkQAMaster();

		System.out.print("Loading ignore words table ... ");
		nnChunkQA.loadStopWordList(stopWordsPath);
		System.out.println("DONE!");
		
		System.out.print("Loading word vector ... from " + wordvecPath);
		nnChunkQA.loadWordVector(wordvecPath, type);
		System.out.println("DONE!");
		
		String[] datasets = {"train", "dev", "test"};
	
		for (String dataset : datasets) {
			String inpath = "/nls/p/1172/ws2/qa/search/comp7_1_en_ar_E2E/combine/" + dataset + ".chunks";
			
			// Step 5 reads the .distvec file written by step 4, and the vocabulary pass below
			// reopens the resulting .distvec.removewords files by the same naming.
			System.out.println("=======step 4: extract distance vector features=======");
			String distvecPath = inpath + ".distvec";
			nnChunkQA.generate_distance_vector(inpath, distvecPath);			
			System.out.println("DONE!");

			System.out.println("=======step 5: remove useless words=======");
			String removeWordsPath = distvecPath + ".removewords";
			nnChunkQA.remove_useless_words_for_chunks(distvecPath, removeWordsPath);			
			System.out.println("DONE!");
		}
		
		System.out.print("Collecting vocabulary ... ");
		Set<String> vocab = new TreeSet<>();
		for (String dataset : datasets) {
			String filename = "/nls/p/1172/ws2/qa/search/comp7_1_en_ar_E2E/combine/" + dataset + ".chunks.distvec.removewords";
			vocab.addAll(NNChunkQAMaster.collectAllWords(filename));
		}
		System.out.println(vocab.size());
		
		// The vocabulary is the union over all three datasets, so one cropped binary file serves
		// train, dev and test.
		String wordOutPath = "/nls/p/1172/ws2/qa/search/comp7_1_en_ar_E2E/combine/cropped_word_vec.bin";
		WordVectorCrop.crop_to_bin_file(nnChunkQA.wordvec, vocab, wordOutPath);
		
	}
	
	public static void main(String[] args) throws IOException {
		process();
		
		System.out.println("DONE!");
		
	}

}
