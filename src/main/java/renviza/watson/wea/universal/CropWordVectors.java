/*
 * Produces reduced word-vector files that keep only words occurring in question sets.
 * collectAllWords gathers lowercase tokens from the second tab column of a TSV file. Each crop
 * method unions those tokens over its chosen files, loads a word2vec binary through
 * WordVectorAligner, and passes the vectors, the vocabulary and an output path to
 * WordVectorCrop.crop_to_bin_file. The crop methods differ only in which files feed the vocabulary
 * and in vector dimension, and main runs one of them.
 */
package renviza.watson.wea.universal;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import renviza.util.IOUtils;
import renviza.watson.WordVectorAligner;
import renviza.watson.wea.common.WordVectorCrop;

public class CropWordVectors {
	
	/**
	 * Each line must have at least two tab-separated columns; the second is lowercased and split
	 * on whitespace runs, and a leading space yields an empty-string token.
	 */
	public static Set<String> collectAllWords(String inpath) throws IOException {  
		List<String> lines = IOUtils.readLines(inpath);

		Set<String> wordSet = new TreeSet<String>();
		for(String line : lines) {
			String[] tmps = line.split("\t");

			String query = tmps[1];

			String[] words = query.toLowerCase().split("\\s+");
			for(String word : words) {
				wordSet.add(word);
			}
		}	

		return wordSet;
	}

	public static void crop_wordvec_for_allfiles() throws IOException {
		System.out.print("Collecting vocabulary ... ");
		Set<String> vocab = new TreeSet<String>();		
		
		String inDir = "/5mb/e/qaRanker01/universal/questionSets/";

		File inDirFile = new File(inDir);
		// File.list returns null when the directory cannot be listed, which would throw here; its
		// order is not guaranteed, but the TreeSet makes the result independent of it.
		for (String filename : inDirFile.list()) {
			if (!filename.endsWith(".tsv")) {
				continue;
			}

			String inpath = inDir + filename;
			System.out.println(inpath);

			vocab.addAll(collectAllWords(inpath));
		}
		System.out.println(vocab.size() + " DONE!");
		
		// dim sets both the input vector file and the output name, so the two stay matched.
		String dim = "100";
		String wordVecPath = "/5mb/e/qaRanker01/universal/monolingual/universal." + dim + ".bin";
		String wordVecType = "word2vec";
		
		System.out.print("Loading word vector ... ");
		WordVectorAligner wordvec = new WordVectorAligner(wordVecPath, wordVecType);		
		System.out.print(wordvec.getWordSize());
		System.out.println(" DONE!");
		
		String outPath = "/5mb/e/qaRanker01/universal/monolingual/cropped_wordvec/universal." + dim + ".bin";
		WordVectorCrop.crop_to_bin_file(wordvec, vocab, outPath);
	}
	
	public static void crop_wordvec_for_each_domain() throws IOException {
		String dim = "300";		
		String wordVecPath = "/5mb/e/qaRanker01/universal/monolingual/universal." + dim + ".bin";
		String wordVecType = "word2vec";
		
		System.out.print("Loading word vector ... ");
		// Vectors are loaded once and reused for every domain, since only the vocabulary changes
		// per iteration.
		WordVectorAligner wordvec = new WordVectorAligner(wordVecPath, wordVecType);		
		System.out.print(wordvec.getWordSize());
		System.out.println(" DONE!");
		
		String inDir = "/5mb/e/qaRanker01/universal/questionSets/";
		List<String> domains = Arrays.asList("wow_en", "wow_es", "wow_ja", "wow_pt", "wow_ar");
		
		for (String domain : domains) {			
			System.out.print("Collecting vocabulary ... ");
			// A fresh set per domain keeps each cropped file limited to that domain's words.
			Set<String> vocab = new TreeSet<String>();		

			File inDirFile = new File(inDir);

			for (String filename : inDirFile.list()) {
				// A file counts for a domain only if its name starts with the domain prefix and
				// ends in .tsv.
				if (!filename.startsWith(domain) || !filename.endsWith(".tsv")) {
					continue;
				}

				String inpath = inDir + filename;
				System.out.println(inpath);

				vocab.addAll(collectAllWords(inpath));
			}
			System.out.println(vocab.size() + " DONE!");		
		
			String outPath = "/5mb/e/qaRanker01/universal/monolingual/cropped_wordvec/" + domain + "." + dim + ".bin";
			WordVectorCrop.crop_to_bin_file(wordvec, vocab, outPath);
		}
	}
	
	public static void crop_wordvec_for_caixa() throws IOException {
		String wordVecPath = "/nls/p/1193/ws/ws/watson/wea_data/competition5/preprocessed/word2vec/WEA_spanish_vectors_300.bin";
		String wordVecType = "word2vec";
		
		System.out.print("Loading word vector ... ");
		WordVectorAligner wordvec = new WordVectorAligner(wordVecPath, wordVecType);		
		System.out.print(wordvec.getWordSize());
		System.out.println(" DONE!");
		
		System.out.print("Collecting vocabulary ... ");
		Set<String> vocab = new TreeSet<String>();		

		// Train, dev and test files all feed the vocabulary, so the cropped vectors cover every
		// split.
		vocab.addAll(collectAllWords("/5mb/e/qaRanker01/wow/tsv/tok/caixa.train.withTitle_ResponseMarkup_1053.tsv"));
		vocab.addAll(collectAllWords("/5mb/e/qaRanker01/wow/tsv/tok/caixa.dev.tsv"));
		vocab.addAll(collectAllWords("/5mb/e/qaRanker01/wow/tsv/tok/caixa.test.tsv"));
		
		System.out.println(vocab.size() + " DONE!");		
	
		String outPath = "/5mb/e/qaRanker01/wow/croped_word_vectors.caixa.bin";
		WordVectorCrop.crop_to_bin_file(wordvec, vocab, outPath);		
	}

	public static void main(String[] args) throws IOException {
		crop_wordvec_for_caixa();

		System.out.println("DONE!");
	}

}
