/*
 * Builds word sets from several corpora (tab-separated training files, KBQA files, a Lucene index,
 * factoid questions), then checks them against a vocabulary file and crops a word-vector model
 * down to a vocabulary. Words missing from the vocabulary can be written out by
 * collectUnknownWords, and each can then be matched to its closest vocabulary word by
 * edit-distance similarity, either one word at a time or split across worker threads. The
 * vocabulary file is read the same way each time: only lines with a tab are kept in most methods,
 * and the first column is the word. main runs only the Spanish cropping step.
 */
package renviza.watson.wea.rc;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.Semaphore;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.queryparser.classic.QueryParser;
import org.apache.lucene.search.IndexSearcher;

import renviza.datastructure.Pair;
import renviza.datastructure.SortAlgorithm;
import renviza.datastructure.Triple;
import renviza.threads.WorkQueue;
import renviza.util.IOUtils;
import renviza.util.NumUtils;
import renviza.util.StrUtils;
import renviza.watson.WordVectorAligner;
import renviza.watson.wea.common.WordVectorCrop;
import renviza.watson.wea.factoid.DocumentFetcher;
import renviza.watson.wea.factoid.FactoidQuestion;

public class CropWordVectors {
	/**
	 * Reads a tab-separated file and collects every lowercased, whitespace-split token from two
	 * sentence columns plus a " ||| "-separated list in the next column. Lines whose first column
	 * is "0" or "1" carry an extra leading label, so every column shifts right by one: for
	 * "1\tq\ta\tb\tc1 ||| c2" the columns read are 3, 4 and 5.
	 */
	public static Set<String> collectAllWords(String inpath) throws IOException {		
		BufferedReader inFile = IOUtils.build_UTF8_InputStream(inpath);
		String line = "";
		Set<String> wordSet = new TreeSet<String>();
		try {
		while ((line = inFile.readLine()) != null) {
			if (line.isEmpty())
				continue;
			String[] items = line.split("\t");
			List<String> sentences = new ArrayList<String>();
			// Any first value other than exactly "0" or "1" is treated as the layout with no label
			// column.
			if (!(items[0].equals("0") || items[0].equals("1") )) {
				sentences.add(items[2]);
				sentences.add(items[3]);
				sentences.addAll(Arrays.asList(items[4].split(" \\|\\|\\| ")));
			} else {
				sentences.add(items[3]);
				sentences.add(items[4]);
				sentences.addAll(Arrays.asList(items[5].split(" \\|\\|\\| ")));
			}
			
			for (String sentence: sentences) {
				// The TreeSet drops duplicates and keeps words sorted, so the same word in many
				// lines is stored once.
				for (String word: sentence.toLowerCase().split("\\s+"))
					wordSet.add(word);
			}			
		}
		} finally {
		inFile.close();
		}
		
		return wordSet;
	}
	
	/**
	 * Collects lowercased tokens from columns 4, 5 and 6 of each tab-separated line. Commas are
	 * first replaced by spaces, so "a,b c" yields "a", "b" and "c".
	 */
	public static Set<String> collectAllWordsForKBQA(String inpath) throws IOException {		
		BufferedReader inFile = IOUtils.build_UTF8_InputStream(inpath);
		String line = "";
		Set<String> wordSet = new TreeSet<String>();
		try {
		while ((line = inFile.readLine()) != null) {
			if (line.isEmpty())
				continue;
			String[] items = line.split("\t");
			List<String> sentences = new ArrayList<String>();
			sentences.add(items[4].replace(",", " "));
			sentences.add(items[5].replace(",", " "));
			sentences.add(items[6].replace(",", " "));
						
			for (String sentence: sentences) {
				for (String word: sentence.toLowerCase().split("\\s+"))
					wordSet.add(word);
			}			
		}
		} finally {
		inFile.close();
		}
		
		return wordSet;
	}
	
	
	/**
	 * Reads every stored document in the Lucene index and adds the whitespace tokens of its "text"
	 * field. Unlike the file readers, tokens are not lowercased. The searcher and parser returned
	 * with the reader are not used here.
	 */
	public static Set<String> collectAllWordsFromLuceneIndex(String indexPath) throws IOException {
		System.out.print("Loading lucene index ..."); 
		Triple<IndexReader, IndexSearcher, QueryParser> triple = DocumentFetcher.readDocLuceneIndex(indexPath);
		IndexReader reader = triple.getFirst();
	    IndexSearcher searcher = triple.getSecond();
	    QueryParser parser = triple.getThird();
	    System.out.println("DONE!");
	    
	    Set<String> allWords = new TreeSet<String>();
	    int docNum = 0;
	    // Iterating up to maxDoc visits every document slot by its internal id.
	    for (int i = 0; i < reader.maxDoc(); i++) {
	        Document doc = reader.document(i);
	        String text = doc.get("text");
	        allWords.addAll(Arrays.asList(text.split("\\s+")));
	        docNum ++;
	    }
	    System.out.println("Number of documents is " + docNum);
	    reader.close();
	    
	    return allWords;	    
	}
	
	/**
	 * Adds the whitespace-split tokens of each question's text, with case kept as is.
	 */
	public static Set<String> collectAllWordsFromQuestionSet(String questionPath) throws IOException {
		Set<String> allWords = new TreeSet<String>();
		List<FactoidQuestion> questions = FactoidQuestion.readQuestions(questionPath);
		for (FactoidQuestion question: questions) {
			String questionText = question.getQuestionText();
			allWords.addAll(Arrays.asList(questionText.split("\\s+")));
		}
		return allWords;
	}
	
	/**
	 * Writes each word of the given set that is not in the vocabulary, one per line, in the set's
	 * own iteration order. A vocabulary line is kept only if it has at least two tab-separated
	 * columns, and its first column is the word.
	 */
	public static void collectUnknownWords(String vocabPath, Set<String> words, String outPath) throws IOException {
		List<String> lines = IOUtils.readLines(vocabPath);
		Set<String> vocabWords = new TreeSet<String>();
		for (String line: lines) {
			String[] items = line.split("\t");
			if (items.length < 2) continue;
			vocabWords.add(items[0]);
		}
		BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outPath);
		
		for (String word: words) {
			if (vocabWords.contains(word)) continue;
			outFile.write(word + "\n");
		}
		
		outFile.close();
	}
	
	/**
	 * For each unknown word, scores every vocabulary word with
	 * StrUtils.similarityBasedOnEditDistance and writes the word, the candidate at index 0 after
	 * sorting, and its score. The two lists are sorted together so each score stays paired with
	 * its candidate.
	 */
	public static void findTheMostSimilarWordsForUNK(String unknownPath, String vocabPath, String outPath) throws IOException {
		List<String> lines = IOUtils.readLines(vocabPath);
		Set<String> vocabWords = new TreeSet<String>();
		for (String line: lines) {
			String[] items = line.split("\t");
			if (items.length < 2) continue;
			vocabWords.add(items[0]);
		}
		
		List<String> words = IOUtils.readLines(unknownPath);
		BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outPath);
		for (String word: words) {
			System.out.println(word);
			List<String> candidates = new ArrayList<String>();
			List<Double> similarities = new ArrayList<Double>();
			for (String candidate: vocabWords) {
				double similarity = StrUtils.similarityBasedOnEditDistance(word, candidate);
				candidates.add(candidate);
				similarities.add(similarity);
			}
			// Every vocabulary entry is scored for every unknown word, so the work grows with the
			// number of unknown words times the vocabulary size.
			SortAlgorithm.BubbleSort(similarities, candidates, true);
			
			System.out.println("similar word: " + candidates.get(0));
			outFile.write(word + "\t" + candidates.get(0) + "\t" + similarities.get(0) + "\n");
		}
		
		outFile.close();		
	}
	
	
	// parallel version
	public static void findTheMostSimilarWordsForUNK_Parallel(String unknownPath, String vocabPath, String outPath) throws IOException {
		List<String> lines = IOUtils.readLines(vocabPath);
		Set<String> vocabWords = new TreeSet<String>();
		for (String line: lines) {
			String[] items = line.split("\t");
			vocabWords.add(items[0]);
		}
		
		List<String> words = IOUtils.readLines(unknownPath);
		int numThreads = Runtime.getRuntime().availableProcessors();
        System.out.println("Current available processors: " + numThreads);
        // Words are split into contiguous ranges, one per thread. With 10 words, 4 threads and a
        // batch size of 3, the ranges are [0,3), [3,6), [6,9) and [9,10).
        int batchSize = NumUtils.upperBound((float)(words.size()) / numThreads);
        WorkQueue wq = new WorkQueue(numThreads);
        List<Pair<String, String>> results = new ArrayList<Pair<String, String>>();
        final Semaphore sem = new Semaphore(1);
        for (int i = 0; i < numThreads; ++i) {
        	int start = i * batchSize;
        	// A thread whose start is past the end of the list gets no task, and end is clamped so
        	// the last range stops at the list size.
        	if (start < words.size()) {
        		int end = start + batchSize;
                if (end > words.size()) end = words.size();
                final int starti = start;
                final int endi   = end;
                final int THREAD_NO  = i;
                wq.execute(new Runnable() {
                	public void run() {
                		// Each task builds its pairs in a local list, then holds the one-permit
                		// semaphore while appending to the shared results list. This keeps
                		// concurrent addAll calls on the ArrayList apart.
                		List<Pair<String, String>> cur_pairs = new ArrayList<Pair<String, String>>();
                		for (int k = starti; k < endi; ++k) {
                			String curWord = words.get(k);
               
                			String similarWord = findSimilarWord(curWord, vocabWords);
            			
                			cur_pairs.add(new Pair<String, String>(curWord, similarWord));
                		}
                		
                		try {
                			sem.acquire();
                			results.addAll(cur_pairs);
                		} catch (InterruptedException e) {
                			e.printStackTrace();
                		}
                		
                		sem.release();
                	}
                });
        	}
        }    
        // The output is written only after finishWork, which the code relies on to have every
        // batch in results. Lines appear in the order the batches finished, not in the input
        // order.
        wq.finishWork();
        
        BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outPath);
		for (Pair<String, String> pair: results) {
			outFile.write(pair.getFirst() + "\t" + pair.getSecond() + "\n");
		}
		outFile.close();
	}
	
	/**
	 * Returns the vocabulary word found at index 0 after sorting candidates and their
	 * edit-distance similarities together. An empty vocabulary leaves the list empty, so get(0)
	 * throws IndexOutOfBoundsException.
	 */
	public static String findSimilarWord(String word, Set<String> vocabs) {
		List<String> candidates = new ArrayList<String>();
		List<Double> similarities = new ArrayList<Double>();
		for (String candidate: vocabs) {
			double similarity = StrUtils.similarityBasedOnEditDistance(word, candidate);
			candidates.add(candidate);
			similarities.add(similarity);
		}
		SortAlgorithm.BubbleSort(similarities, candidates, true);
		System.out.println(word + "\t" + candidates.get(0) + "\t" + similarities.get(0));
		return candidates.get(0);
	}
	
	/**
	 * Loads a word2vec model through WordVectorAligner, reads the vocabulary with each whole line
	 * taken as one word, and writes only those words' vectors to a binary file via
	 * WordVectorCrop.crop_to_bin_file.
	 */
	public static void cropWordVecForSpanish() throws IOException {
		String vocabPath = "/u/user1/data1/es_factoid/data/vocab.txt";
		String wordVecPath = "/u/user1/data1/es_factoid/data/WEA_spanish_vectors_300.bin";
		String wordVecType = "word2vec";
		
		System.out.print("Loading word vector ... ");
		WordVectorAligner wordvec = new WordVectorAligner(wordVecPath, wordVecType);
		System.out.print(wordvec.getWordSize());
		System.out.println(" DONE!");
		
		// The HashSet removes duplicate vocabulary lines before cropping.
		Set<String> vocab = new HashSet<String>(IOUtils.readLines(vocabPath));
		
		String outPath = "/u/user1/data1/es_factoid/data/wordvec_crop.bin";
		WordVectorCrop.crop_to_bin_file(wordvec, vocab, outPath);
		
		System.out.println(" DONE!");
	}
	
	public static void main(String[] args) throws IOException {
		cropWordVecForSpanish();
		
		System.out.println("DONE!");
	}

}
