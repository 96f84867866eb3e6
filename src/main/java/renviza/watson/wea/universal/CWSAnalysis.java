/*
 * Offline analysis of a word-segmentation dataset and of character and image embeddings, written
 * as static methods that each read fixed local files and print or write their results. Two methods
 * list test words or characters that never occur in the training data. Two others take each
 * unknown character or word and pick the first known neighbor from a char-based log and from an
 * image-based log. One method builds word vectors by concatenating character vectors. combine
 * reads the compare.N.log files, which use the path pattern that similarWordsForUnknownWords2
 * writes for length N.
 */
package renviza.watson.wea.universal;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import renviza.util.IOUtils;

public class CWSAnalysis {
	
	/**
	 * Prints each distinct test token that does not equal a whole line of the vocabulary file,
	 * sorted by the TreeSet, and List.contains scans the vocabulary on every lookup.
	 */
	public static void calculateUnknownWords() throws IOException {
		String vocab_path = "/5mb/e/qaRanker01/char_image/wordseg/icwb2-data/gold/pku_training_words.utf8";
		String test_path = "/5mb/e/qaRanker01/char_image/wordseg/icwb2-data/gold/pku_test_gold.utf8";
		
		List<String> vocab = IOUtils.readLines(vocab_path);
		
		Set<String> test_words = new TreeSet<String>();
		List<String> test_lines = IOUtils.readLines(test_path);
		for (String line : test_lines) {
			// Splits on each single whitespace character, so two adjacent spaces give an empty
			// token, and that token enters the set too.
			String[] words = line.split("\\s");
			for (String word : words) {
				test_words.add(word);
			}
		}
		
		for (String word : test_words) {
			if (!vocab.contains(word)) {
				System.out.println(word);
			}
		}
	}
	
	
	/**
	 * Works at character level: every char of every line, spaces included, is collected from
	 * training and from test, and test characters unseen in training are printed in char order.
	 */
	public static void calculateUnknownCharacters() throws IOException {
		String train_path = "/5mb/e/qaRanker01/char_image/wordseg/icwb2-data/training/pku_training.utf8";
		String test_path = "/5mb/e/qaRanker01/char_image/wordseg/icwb2-data/gold/pku_test_gold.utf8";
		
		Set<Character> train_chars = new TreeSet<Character>();
		List<String> train_lines = IOUtils.readLines(train_path);
		for (String line : train_lines) {
			for (int i = 0; i < line.length(); i++) {
				train_chars.add(line.charAt(i));
			}
		}
		
		Set<Character> test_chars = new TreeSet<Character>();
		List<String> test_lines = IOUtils.readLines(test_path);
		for (String line : test_lines) {
			for (int i = 0; i < line.length(); i++) {
				test_chars.add(line.charAt(i));
			}
		}
		
		for (Character ch : test_chars) {
			if (!train_chars.contains(ch)) {
				System.out.println(ch);
			}
		}
	}
	
	public static void similarCharacterForUnknownChars() throws IOException {
		String char_similar_path = "/5mb/e/qaRanker01/char_image/embedding/char_rep.log";
		String image_similar_path = "/5mb/e/qaRanker01/char_image/embedding/image_rep.log";

		String train_path = "/5mb/e/qaRanker01/char_image/embedding/words/vocab_train.txt";
		String out_path = "/5mb/e/qaRanker01/char_image/embedding/compare.log";
		
		//read in known characters
		Set<Character> known_chars = new TreeSet<Character>();
		
		List<String> lines = IOUtils.readLines(train_path);
		for (String line : lines) {
			for (int i = 0; i < line.length(); i++) {
				known_chars.add(line.charAt(i));
			}
		}
		System.out.println(known_chars.size());
		
		//read in char similar
		Map<Character, String> char_map = new TreeMap<Character, String>();
		
		lines = IOUtils.readLines(char_similar_path);
		for (String line : lines) {
			// Each line holds the query character, then tab-separated fields in which indices 1,
			// 3, 5… are candidate characters and the even slots after them are skipped.
			String[] tmps = line.split("\t");
			Character ch = tmps[0].charAt(0);
			
			Character sim_ch = null;
			// Keeps only the first candidate found in the training characters, e.g. with candidate
			// A unknown and then B known, the result is B.
			for (int i = 1; i < tmps.length; i+=2) {				
				if (known_chars.contains(tmps[i].charAt(0))) {
					sim_ch = tmps[i].charAt(0);
					break;
				}
			}
			
			// When no candidate is known, sim_ch stays null and the concatenation stores the
			// string "null".
			char_map.put(ch, "" + sim_ch);			
		}
		
		//read in image similar
		Map<Character, String> image_map = new TreeMap<Character, String>();
		lines = IOUtils.readLines(image_similar_path);
		for (String line : lines) {
			String[] tmps = line.split("\t");
			Character ch = tmps[0].charAt(0);
			
			Character sim_ch = null;
			for (int i = 1; i < tmps.length; i+=2) {				
				if (known_chars.contains(tmps[i].charAt(0))) {
					sim_ch = tmps[i].charAt(0);
					break;
				}
			}
			
			image_map.put(ch, "" + sim_ch);			
		}
		
		//write out
		BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(out_path);
		// Walks image_map keys only, so a character found only in the char log is never written,
		// and a key missing from char_map prints "null" in its column.
		for (Character ch : image_map.keySet()) {
			if (known_chars.contains(ch)) {
				continue;
			}
			outFile.write(ch + "\t" + char_map.get(ch) + "\t" + image_map.get(ch) + "\n");
			outFile.write("\n");
		}
		outFile.close();
	}
	
	/**
	 * Builds a vector for each word in words.<len> by joining its characters' vectors, and writes
	 * them in the same header-plus-rows text format as the character file.
	 */
	public static void similarWordsForUnknownWords() throws IOException {
		String type = "image";
		int len = 1;
		
		String char_embedding_path = "/5mb/e/qaRanker01/char_image/embedding/" + type + "_rep.txt";
		String in_words_path_path = "/5mb/e/qaRanker01/char_image/embedding/words/words." + len;
		String out_word_embedding_path = "/5mb/e/qaRanker01/char_image/embedding/words/embedding." + type + "." + len + ".txt";
		
		//read char embedding
		Map<Character, String> char_embedding_map = new TreeMap<Character,String>();
		List<String> lines = IOUtils.readLines(char_embedding_path);
		
		// The first line is a header of vocabulary size and dimension, and each later line is a
		// character, a tab, and its space-separated vector.
		String[] tmps = lines.get(0).split("\t");
		int word_size = Integer.valueOf(tmps[0]);
		int word_dim = Integer.valueOf(tmps[1]);
		for (int i = 1; i < lines.size(); i++) {
			tmps = lines.get(i).split("\t");
			Character ch = tmps[0].charAt(0);
			String vector = tmps[1];
			char_embedding_map.put(ch, vector);
		}
		
		//read words
		List<String> words = IOUtils.readLines(in_words_path_path);
		
		Map<String, String> word_embedding_map = new TreeMap<String,String>();
		for (String word : words) {
			String vector = "";
			for (int i = 0; i < word.length(); i++) {
				Character ch = word.charAt(i);
				// If any character has no vector, the whole word is dropped, which is signalled by
				// setting vector to null.
				if (!char_embedding_map.containsKey(ch)) {
					vector = null;
					break;
				} else {
					vector += " " + char_embedding_map.get(ch);
				}
			}
			
			if (vector != null) {
				word_embedding_map.put(word, vector.trim());
			}
		}		
		
		// The header count is replaced by the number of words that actually received a vector.
		word_size = word_embedding_map.size();
		// Assumes every word has exactly len characters, e.g. len 2 with 50-dim character vectors
		// gives 100.
		word_dim = len * word_dim;
		
		//write out
		BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(out_word_embedding_path);
		
		outFile.write(word_size + "\t" + word_dim + "\n");
		for (String word : word_embedding_map.keySet()) {
			String vector = word_embedding_map.get(word);
			outFile.write(word + "\t" + vector + "\n");
		}
		
		outFile.close();
	}
	
	/**
	 * Word-level form of similarCharacterForUnknownChars for words of the given length, writing
	 * the word, its char-based neighbor and its image-based neighbor.
	 */
	public static void similarWordsForUnknownWords2() throws IOException {		
		int length = 2;
		
		String char_similar_path = "/5mb/e/qaRanker01/char_image/embedding/words/embedding.char." + length + ".log";
		String image_similar_path = "/5mb/e/qaRanker01/char_image/embedding/words/embedding.image." + length + ".log";
		String train_path = "/5mb/e/qaRanker01/char_image/embedding/words/train." + length;
		String out_path = "/5mb/e/qaRanker01/char_image/embedding/words/compare." + length + ".log";

		
		//read in known words
		List<String> known_words = IOUtils.readLines(train_path);
		System.out.println(known_words.size());
		
		//read in char similar
		Map<String, String> char_map = new TreeMap<String, String>();
		
		List<String> lines = IOUtils.readLines(char_similar_path);
		for (String line : lines) {
			String[] tmps = line.split("\t");
			String word = tmps[0];
			
			String sim_word = null;
			for (int i = 1; i < tmps.length; i+=2) {				
				if (known_words.contains(tmps[i])) {
					sim_word = tmps[i];
					break;
				}
			}
			
			// Unlike image_map below, a null is stored here when no candidate is known, so that
			// output column then reads "null".
			char_map.put(word, sim_word);			
		}
		
		//read in image similar
		Map<String, String> image_map = new TreeMap<String, String>();
		lines = IOUtils.readLines(image_similar_path);
		for (String line : lines) {
			String[] tmps = line.split("\t");
			String word = tmps[0];
			
			String sim_word = null;
			for (int i = 1; i < tmps.length; i+=2) {				
				if (known_words.contains(tmps[i])) {
					sim_word = tmps[i];
					break;
				}
			}
			
			// Only words with a known image neighbor enter image_map, and its keys alone decide
			// which words are written.
			if (sim_word != null) {
				image_map.put(word, sim_word);	
			}
		}
		
		//write out
		BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(out_path);
		for (String word : image_map.keySet()) {
			if (known_words.contains(word)) {
				continue;
			}
			
			outFile.write(word + "\t" + char_map.get(word) + "\t" + image_map.get(word) + "\n");
		}
		outFile.close();
	}
	
	/**
	 * Attaches both neighbor columns to each word listed in the error-analysis file.
	 */
	public static void combine() throws IOException {
		String error_analysis_path = "/5mb/e/qaRanker01/char_image/embedding/words/stat.img_wro_cha_cor.txt";
		String out_path = error_analysis_path + ".simwords";

		String compare_path1 = "/5mb/e/qaRanker01/char_image/embedding/words/compare.1.log";
		String compare_path2 = "/5mb/e/qaRanker01/char_image/embedding/words/compare.2.log";
		String compare_path3 = "/5mb/e/qaRanker01/char_image/embedding/words/compare.3.log";
		
		Map<String, String> word_simWords_map = new TreeMap<String, String>();
		List<String> lines = IOUtils.readLines(compare_path1);
		// The three logs are merged in order, so a word present in more than one keeps the entry
		// from the later file.
		lines.addAll(IOUtils.readLines(compare_path2));
		lines.addAll(IOUtils.readLines(compare_path3));
		
		for (String line : lines) {
			String[] words = line.split("\t");
			// Each compare line needs at least three tab fields, and the second and third are
			// stored together as one tab-joined value.
			word_simWords_map.put(words[0], words[1] + "\t" + words[2]);
		}
		
		BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(out_path);
		List<String> words = IOUtils.readLines(error_analysis_path);
		for (String word : words) {
			// Words with no compare entry are skipped, and output order and duplicates follow the
			// error-analysis file.
			if (!word_simWords_map.containsKey(word)) {
				continue;
			}
			
			outFile.write(word + "\t" + word_simWords_map.get(word) + "\n");
		}
		outFile.close();
	}
	
	public static void main(String[] args) throws IOException {
		combine();
		
		
		System.out.println("DONE");
	}
}
