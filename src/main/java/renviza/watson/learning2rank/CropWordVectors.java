/*
 * Builds vocabularies from tokenized text files and writes word-vector files limited to those
 * words. collectAllWords reads one file into a sorted, de-duplicated set of lowercased tokens.
 * Each crop_* method unions those sets across a dataset's splits and loads a word2vec model
 * through WordVectorAligner. It prints the vocabulary and the model's word count, then passes both
 * with an output path to WordVectorCrop.crop_to_bin_file. The vocabulary must be complete before
 * that call, since the crop uses whatever set it is given.
 */
package renviza.watson.learning2rank;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import renviza.util.IOUtils;
import renviza.watson.WordVectorAligner;
import renviza.watson.wea.common.WordVectorCrop;

/**
 * used to crop the large word vector files
 */
public class CropWordVectors {
	
	public static Set<String> collectAllWords(String inpath) throws IOException {
		
		List<String> lines = IOUtils.readLines(inpath);
		Set<String> wordSet = new TreeSet<String>();
		
		for (String line : lines) {
			
			String[] words = null;
			if (line.contains("\t")) {
				String[] items = line.split("\t");
				// Such a line contributes nothing when the split has fewer than two fields. For
				// example, "abc\t" splits to just ["abc"] because split drops trailing empty
				// strings.
				if (items.length < 2) continue;
				words = line.split("\t")[1].toLowerCase().split("\\s+");
			} else {
				words = line.toLowerCase().split("\\s+");
			}

			for (String word : words) {
				wordSet.add(word);
			}
		}
		return wordSet;
	}

	/**
	 * Each of the three domains is handled on its own. Its vocabulary is the union of its train,
	 * dev and test files. The English model is the default, and the domain name swaps in the
	 * Spanish or Japanese model. The chosen model is reloaded on every iteration, and one cropped
	 * binary named after the domain is written each time.
	 */
	public static void crop_wordvec_for_wow() throws IOException {
		
		System.out.print("Collecting vocabulary ... ");
    	List<String> domains = Arrays.asList("wow_en", "wow_es", "wow_ja");
    	List<String> names = Arrays.asList("train", "dev", "test");
    	String baseDir = "/5mb/e/qaRanker01/wow/tsv/tok/";
        for (String domain : domains) {
        	System.out.println(domain);
        	// A fresh set for each domain keeps each cropped file limited to that domain's own
        	// words.
        	Set<String> vocab = new TreeSet<String>();
        	for (String name : names) {
        		String inpath = baseDir + domain + "." + name + ".tsv";
        		vocab.addAll(collectAllWords(inpath));
        	}
        	System.out.println(vocab.size() + " DONE!");
        	System.out.println(vocab);
        	
        	String wordVecPath = "/5mb/e/qaRanker01/competition6/word2vec/english_comp6_vectors_300.bin";
        	if (domain.equals("wow_es")) {
        		wordVecPath = "/nls/p/1193/ws/ws/watson/wea_data/competition5/preprocessed/word2vec/WEA_spanish_vectors_300.bin";
        	} else if (domain.equals("wow_ja")) {
        		wordVecPath = "/5mb/e/qaRanker01/ja-jp/word2vec/WEA_japanese_vectors_300.bin";
        	}
        	String wordVecType = "word2vec";
        	System.out.print("Loading word vector ... ");
        	WordVectorAligner wordvec = new WordVectorAligner(wordVecPath, wordVecType);
        	System.out.print(wordvec.getWordSize());
        	System.out.println(" DONE!");
        	String outPath = "/5mb/e/qaRanker01/wow/croped_word_vectors/" + domain + ".bin";
        	WordVectorCrop.crop_to_bin_file(wordvec, vocab, outPath);
        }
	}
    
    /**
     * Gathers one vocabulary over all three FAQ domains and their train, dev1 and dev2 splits,
     * then prints its size and contents. No vector file is loaded or written here.
     */
    public static void crop_wordvec_by_sentences() throws IOException {
    	
    	System.out.print("Collecting vocabulary ... ");
    	List<String> domains = Arrays.asList("usaa", "jewel", "allstate");
    	List<String> names = Arrays.asList("train", "dev1", "dev2");
    	String baseDir = "/5mb/e/qaRanker01/learn2rank/data/FAQ/";
    	Set<String> vocab = new TreeSet<String>();
        for (String domain : domains) {
        	for (String name : names) {
        		String inpath = baseDir + domain + "." + name + ".tsv";
        		vocab.addAll(collectAllWords(inpath));
        	}
        }
        System.out.println(vocab.size() + " DONE!");
        System.out.println(vocab);
    }
    
    /**
     * The English model is loaded once before the loop and reused for every domain, so only the
     * vocabulary changes per iteration. Each domain's vocabulary also takes in the words of its
     * unlabeled sentence file. The output name is the domain name followed directly by
     * cropped_word_vec.bin.
     */
    public static void crop_wordvec_usaa_jewel_allstate() throws IOException {
    
    	String wordVecPath = "/nls/p/1193/ws/ws/watson/wea_data/competition4/preprocessed/word2vec/WEA_english_new_vectors_300.bin";
    	String wordVecType = "word2vec";
    	System.out.print("Loading word vector ... ");
    	WordVectorAligner wordvec = new WordVectorAligner(wordVecPath, wordVecType);
    	System.out.print(wordvec.getWordSize());
    	System.out.println(" DONE!");
    	
    	List<String> domains = Arrays.asList("usaa", "jewel", "allstate");
    	List<String> names = Arrays.asList("train", "dev1", "dev2");
    	String baseDir = "/5mb/e/qaRanker01/learn2rank/data/FAQ/";
        for (String domain : domains) {
        	System.out.print("Collecting vocabulary ... ");
        	Set<String> vocab = new TreeSet<String>();
    		for (String name : names) {
	    		String inpath = baseDir + domain + "." + name + ".tsv";
	    		vocab.addAll(collectAllWords(inpath));
    		}
	    	String unlabeled = "/5mb/e/qaRanker01/sent_sim/data/" + domain + ".unlabeled";
	    	vocab.addAll(collectAllWords(unlabeled));
	    	System.out.println(vocab.size() + " DONE!");
	    	System.out.println(vocab);
	    	String outPath = "/5mb/e/qaRanker01/sent_sim/" + domain + "cropped_word_vec.bin";
	    	WordVectorCrop.crop_to_bin_file(wordvec, vocab, outPath);
        }
    }
    
    /**
     * Single-dataset variant whose vocabulary comes from the train, dev and test .ranklist files.
     * For a tab-separated row such as 1\tHow to pay\tX, only the middle field is tokenized, giving
     * how, to, pay. A row with no tab contributes all of its words.
     */
    public static void crop_wordvec_wikiQA() throws IOException {
    	
    	String wordVecPath = "/nls/p/1193/ws/ws/watson/wea_data/competition4/preprocessed/word2vec/WEA_english_new_vectors_300.bin";
    	String wordVecType = "word2vec";
    	System.out.print("Loading word vector ... ");
    	WordVectorAligner wordvec = new WordVectorAligner(wordVecPath, wordVecType);
    	System.out.print(wordvec.getWordSize());
    	System.out.println(" DONE!");
    	
    	List<String> names = Arrays.asList("train", "dev", "test");
    	String baseDir = "/5mb/e/qaRanker01/learn2rank/data/wikiQA/clean/";
    	System.out.print("Collecting vocabulary ... ");
        	Set<String> vocab = new TreeSet<String>();
    		for (String name : names) {
	    		String inpath = baseDir + name + ".ranklist";
	    		vocab.addAll(collectAllWords(inpath));
    		}
	    	System.out.println(vocab.size() + " DONE!");
	    	System.out.println(vocab);
	    	String outPath = "/5mb/e/qaRanker01/learn2rank/data/wikiQA/clean/cropped_word_vec.bin";
	    	WordVectorCrop.crop_to_bin_file(wordvec, vocab, outPath);
    }
    
    /**
     * The base path ends in a dot. Appending train or test therefore gives the split file names,
     * and appending cropped_word_vec.bin places the output beside them.
     */
    public static void crop_wordvec_question_type() throws IOException {
    	
    	String wordVecPath = "/nls/p/1193/ws/ws/watson/wea_data/competition4/preprocessed/word2vec/WEA_english_new_vectors_300.bin";
    	String wordVecType = "word2vec";
    	System.out.print("Loading word vector ... ");
    	WordVectorAligner wordvec = new WordVectorAligner(wordVecPath, wordVecType);
    	System.out.print(wordvec.getWordSize());
    	System.out.println(" DONE!");
    	
    	List<String> names = Arrays.asList("train", "test");
    	String baseDir = "/5mb/e/qaRanker01/sent_sim/data/classification/question_type/questionType.";
    	System.out.print("Collecting vocabulary ... ");
        Set<String> vocab = new TreeSet<String>();
    	for (String name : names) {
    		String inpath = baseDir + name;
    		vocab.addAll(collectAllWords(inpath));
		}
    	System.out.println(vocab.size() + " DONE!");
    	System.out.println(vocab);
    	String outPath = baseDir + "cropped_word_vec.bin";
    	WordVectorCrop.crop_to_bin_file(wordvec, vocab, outPath);
    }
    
    /**
     * Runs exactly one cropping job; the other crop_* methods are reached only by changing this
     * call.
     */
    public static void main(String[] args) throws IOException {
    	
    	CropWordVectors.crop_wordvec_wikiQA();
    		
    	
        System.out.println("DONE!");
    }
}
