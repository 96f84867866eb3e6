/*
 * Builds per-genre resources for part-of-speech experiments from the train, dev and test files in
 * one genre directory. The union of their words (token text before the first underscore) is
 * written as a sorted word list. The characters of those words go to an indexed character list,
 * which is then rendered to images. Each word's pinyin is written in three formats as a
 * tab-separated table, and a pretrained word vector file is loaded and handed over with this
 * vocabulary for cropping. main repeats this for each genre in the genres list.
 */
package renviza.watson.chinese;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import renviza.util.IOUtils;
import renviza.watson.WordVectorAligner;
import renviza.watson.chinese.pinyin.PinyinException;
import renviza.watson.chinese.pinyin.PinyinFormat;
import renviza.watson.chinese.pinyin.PinyinHelper;
import renviza.watson.wea.common.WordVectorCrop;
import renviza.watson.wea.universal.characterToImage;

public class PrepareForPOSExperiments {

	public static List<String> getAllWords(String line) {
		List<String> words = new ArrayList<String>();

		String[] items = line.split("\\s+");
		for (String item : items)
			words.add(item.split("_")[0]);

		return words;
	}

	public static Set<String> collectAllWords(String inpath) throws IOException {
		BufferedReader inFile = IOUtils.build_UTF8_InputStream(inpath);
		String line = "";

		Set<String> allWords = new TreeSet<String>();
		while ((line = inFile.readLine()) != null)
			allWords.addAll(getAllWords(line));

		inFile.close();
		return allWords;
	}

	public static Set<Character> collectAllChar(Set<String> allWords) throws IOException {

		Set<Character> chars = new TreeSet<Character>();
		for (String word : allWords) {
			for (int i = 0; i < word.length(); i++) {
				char ch = word.charAt(i);
				if (ch != ' ')
					chars.add(ch);
			}
		}
		return chars;
	}

	/**
	 * Words from all three splits form one vocabulary, so dev and test words also get rows in
	 * every output file.
	 */
	public static void processOneGenre(String inDir) throws IOException {

		Set<String> allWords = collectAllWords(inDir + "/train.pos");
		allWords.addAll(collectAllWords(inDir + "/dev.pos"));
		allWords.addAll(collectAllWords(inDir + "/test.pos"));

		String wordPath = inDir + "/word.vocab";
		BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(wordPath);
		for (String word : allWords)
			outFile.write(word + "\n");
		outFile.close();

		Set<Character> allChars = collectAllChar(allWords);
		// Copying the sorted set into a list fixes the index written beside each character: 0 for
		// the smallest char value, 1 for the next, and so on.
		List<Character> chars = new ArrayList<Character>(allChars);

		String charPath = inDir + "/char.vocab";
		outFile = IOUtils.build_UTF8_OutputStream(charPath);
		for (int i = 0; i < chars.size(); i++)
			outFile.write(chars.get(i) + "\t" + i + "\n");
		outFile.close();

		String formatName = "jpg";
		String outDir = inDir + "/images";
		int fontsize = 20;
		// char.vocab is already closed at this point, so its full contents are on disk when the
		// renderer reads it by path.
		new File(outDir).mkdirs();
		characterToImage.convertForVocabulary(charPath, outDir, formatName, fontsize);

		String acousticPath = inDir + "/acoustic.vocab";
		outFile = IOUtils.build_UTF8_OutputStream(acousticPath);
		for (String word : allWords) {
			// When conversion throws for a word, the stack trace is printed, the word gets no row
			// in acoustic.vocab, and the loop goes on to the next word.
			try {
				String acousticWithTone = PinyinHelper.convertToPinyinString(word, ",", PinyinFormat.WITH_TONE_MARK);
				String acousticWithToneNumber = PinyinHelper.convertToPinyinString(word, ",", PinyinFormat.WITH_TONE_NUMBER);
				String acousticWithoutTone = PinyinHelper.convertToPinyinString(word, ",", PinyinFormat.WITHOUT_TONE);

				// Row layout is word, tone marks, tone numbers, no tones, with syllables inside
				// each column joined by commas.
				outFile.write(word + "\t" + acousticWithTone + "\t" + acousticWithToneNumber + "\t" + acousticWithoutTone + "\n");
			} catch (PinyinException e) {
				e.printStackTrace();
			}
		}
		outFile.close();

		String outPath = inDir + "/crop_wordvec.bin";
		String wordVecPath = "/u/jdoe/jdoe1/wordvec/chinese/vectors100.bin";
		String wordVecType = "word2vec";

		System.out.print("Loading word vector ... ");
		WordVectorAligner wordvec = new WordVectorAligner(wordVecPath, wordVecType);
		System.out.print(wordvec.getWordSize());
		System.out.println(" DONE!");

		// The loaded vectors and the full genre vocabulary are passed together, and the result is
		// written to crop_wordvec.bin in the genre directory.
		WordVectorCrop.crop_to_bin_file(wordvec, allWords, outPath);
	}

	/**
	 * Genre subdirectory names processed by main, in this order.
	 */
	public static List<String> genres = Arrays.asList("nw", "mz", "bn", "bc", "wb", "df", "sc", "cs");

	public static void main(String[] args) throws IOException {

		for (String genre : genres) {
			String inDir = "/u/jdoe/jdoe1/LDC2016T13_ctb9.0/clean/pos/" + genre;
			System.out.println(inDir);

			processOneGenre(inDir);
		}

		System.out.println("DONE!");
	}
}
