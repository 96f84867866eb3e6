/*
 * Splits a segmented and a POS-tagged treebank into per-genre train, dev and test files, and
 * builds vocabulary resources from the segmented splits. Source names take the form
 * name.genre.suffix: the genre is the text between the first and last dot, and the last character
 * of the name picks the split. Lines beginning with "<" are dropped. Per genre it can then produce
 * a character list with rendered images, a training word list and a pinyin table. main builds only
 * the character resources, which read the seg splits that collectWordSegmentationData writes.
 */
package renviza.watson.chinese;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import renviza.util.IOUtils;
import renviza.watson.chinese.pinyin.PinyinException;
import renviza.watson.chinese.pinyin.PinyinFormat;
import renviza.watson.chinese.pinyin.PinyinHelper;
import renviza.watson.wea.universal.characterToImage;

public class ProcessTreebank {

	/**
	 * Output writers are opened only for these genres, so the genre of every matching source file
	 * has to be in this list.
	 */
	public static List<String> genres = Arrays.asList("nw", "mz", "bn", "bc", "wb", "df", "sc", "cs");

	/**
	 * Prints each directory entry's genre and then the sorted distinct set, for checking these
	 * names against the genres list.
	 */
	public static void checkAllGenres() {

		String inDir = "/u/jdoe/jdoe1/LDC2016T13_ctb9.0/data/segmented";
		File file = new File(inDir);
		String[] allPaths = file.list();

		Set<String> allGenres = new TreeSet<String>();
		for (String curPath : allPaths) {
			// For a name like abc_0101.nw.seg this keeps nw, the text between the first and the
			// last dot.
			curPath = curPath.substring(curPath.indexOf(".") + 1, curPath.lastIndexOf("."));
			System.out.println(curPath);
			allGenres.add(curPath);
		}
		System.out.println(allGenres);
	}

	/**
	 * All writers for every genre and split are opened before the directory is scanned and kept in
	 * three maps keyed by genre. Lines from many source files therefore append to the same output,
	 * and the writers are closed only after every source file is copied.
	 */
	public static void collectWordSegmentationData() throws IOException {

		String suffix = "seg";
		String inDir = "/u/jdoe/jdoe1/LDC2016T13_ctb9.0/data/segmented";
		String outDir = "/u/jdoe/jdoe1/LDC2016T13_ctb9.0/clean/seg";

		Map<String, BufferedWriter> devSets = new TreeMap<String, BufferedWriter>();
		Map<String, BufferedWriter> testSets = new TreeMap<String, BufferedWriter>();
		Map<String, BufferedWriter> trainSets = new TreeMap<String, BufferedWriter>();

		for (String genre : genres) {
			devSets.put(genre, IOUtils.build_UTF8_OutputStream(outDir + "/" + genre + "/dev." + suffix));
			testSets.put(genre, IOUtils.build_UTF8_OutputStream(outDir + "/" + genre + "/test." + suffix));
			trainSets.put(genre, IOUtils.build_UTF8_OutputStream(outDir + "/" + genre + "/train." + suffix));
		}

		File file = new File(inDir);
		String[] allPaths = file.list();
		for (String curPath : allPaths) {
			System.out.println(curPath);
			// Entries without the suffix are still printed above but are not copied.
			if (!curPath.endsWith(suffix))
				continue;

			String fileName = curPath.substring(0, curPath.indexOf("."));
			String genre = curPath.substring(curPath.indexOf(".") + 1, curPath.lastIndexOf("."));

			// The split depends on the last character of the name before the first dot: 0 goes to
			// dev, 1 to test, and anything else to train; for example abc_0120 goes to dev,
			// abc_0121 to test and abc_0125 to train.
			Map<String, BufferedWriter> dataSet = trainSets;
			if (fileName.endsWith("0"))
				dataSet = devSets;
			else if (fileName.endsWith("1"))
				dataSet = testSets;

			BufferedWriter outFile = dataSet.get(genre);

			List<String> lines = IOUtils.readLines(inDir + "/" + curPath);
			for (String line : lines) {
				// Lines starting with "<" are left out; every other line is copied unchanged.
				if (line.startsWith("<"))
					continue;
				outFile.write(line + "\n");
			}
		}

		for (String genre : genres) {
			devSets.get(genre).close();
			testSets.get(genre).close();
			trainSets.get(genre).close();
		}
	}

	/**
	 * Runs the same procedure on the postagged directory with the suffix pos, writing the
	 * train.pos, dev.pos and test.pos files that PrepareForPOSExperiments reads per genre.
	 */
	public static void collectPOSData() throws IOException {

		String suffix = "pos";
		String inDir = "/u/jdoe/jdoe1/LDC2016T13_ctb9.0/data/postagged";
		String outDir = "/u/jdoe/jdoe1/LDC2016T13_ctb9.0/clean/pos";

		Map<String, BufferedWriter> devSets = new TreeMap<String, BufferedWriter>();
		Map<String, BufferedWriter> testSets = new TreeMap<String, BufferedWriter>();
		Map<String, BufferedWriter> trainSets = new TreeMap<String, BufferedWriter>();

		for (String genre : genres) {
			devSets.put(genre, IOUtils.build_UTF8_OutputStream(outDir + "/" + genre + "/dev." + suffix));
			testSets.put(genre, IOUtils.build_UTF8_OutputStream(outDir + "/" + genre + "/test." + suffix));
			trainSets.put(genre, IOUtils.build_UTF8_OutputStream(outDir + "/" + genre + "/train." + suffix));
		}

		File file = new File(inDir);
		String[] allPaths = file.list();
		for (String curPath : allPaths) {
			System.out.println(curPath);
			if (!curPath.endsWith(suffix))
				continue;

			String fileName = curPath.substring(0, curPath.indexOf("."));
			String genre = curPath.substring(curPath.indexOf(".") + 1, curPath.lastIndexOf("."));

			Map<String, BufferedWriter> dataSet = trainSets;
			if (fileName.endsWith("0"))
				dataSet = devSets;
			else if (fileName.endsWith("1"))
				dataSet = testSets;

			BufferedWriter outFile = dataSet.get(genre);

			List<String> lines = IOUtils.readLines(inDir + "/" + curPath);
			for (String line : lines) {
				if (line.startsWith("<"))
					continue;
				outFile.write(line + "\n");
			}
		}

		for (String genre : genres) {
			devSets.get(genre).close();
			testSets.get(genre).close();
			trainSets.get(genre).close();
		}
	}

	/**
	 * Reads raw lines rather than split words, so every character except the plain space is
	 * collected, underscores included.
	 */
	public static Set<Character> collectAllChar(String inpath) throws IOException {
		Set<Character> chars = new TreeSet<Character>();

		BufferedReader inFile = IOUtils.build_UTF8_InputStream(inpath);
		String line = "";
		while ((line = inFile.readLine()) != null) {
			for (int i = 0; i < line.length(); i++) {
				char ch = line.charAt(i);
				if (ch != ' ')
					chars.add(ch);
			}
		}

		inFile.close();
		return chars;
	}

	/**
	 * Character indices follow the sorted union of the three seg splits, so any new character in
	 * the data can shift every later index and the image set with it.
	 */
	public static void collectCharVocab(String inDir) throws IOException {
		Set<Character> allChars = new TreeSet<Character>();
		allChars.addAll(collectAllChar(inDir + "/dev.seg"));
		allChars.addAll(collectAllChar(inDir + "/test.seg"));
		allChars.addAll(collectAllChar(inDir + "/train.seg"));

		List<Character> chars = new ArrayList<Character>(allChars);

		String outpath = inDir + "/char.vocab";
		BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outpath);
		for (int i = 0; i < chars.size(); i++)
			outFile.write(chars.get(i) + "\t" + i + "\n");
		outFile.close();

		String formatName = "jpg";
		String outDir = inDir + "/images";
		int fontsize = 20;
		new File(outDir).mkdirs();
		// The image directory is created first, and the renderer reads the char.vocab that was
		// just closed.
		characterToImage.convertForVocabulary(outpath, outDir, formatName, fontsize);
	}

	/**
	 * Builds word.vocab from train.seg only, unlike generateAcousticTable, which uses all three
	 * splits; a line with leading whitespace adds an empty string to the set.
	 */
	public static void collectAllWords(String inDir) throws IOException {
		String inpath = inDir + "/train.seg";
		String outpath = inDir + "/word.vocab";

		BufferedReader inFile = IOUtils.build_UTF8_InputStream(inpath);
		String line = "";

		Set<String> allWords = new TreeSet<String>();
		while ((line = inFile.readLine()) != null)
			allWords.addAll(Arrays.asList(line.split("\\s+")));

		inFile.close();

		BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outpath);
		for (String word : allWords)
			outFile.write(word + "\n");
		outFile.close();
	}

	/**
	 * Same reading as collectAllWords, but the set is returned instead of written, so callers can
	 * merge several splits.
	 */
	public static Set<String> collectAllWordsForOneFile(String inpath) throws IOException {
		BufferedReader inFile = IOUtils.build_UTF8_InputStream(inpath);
		String line = "";

		Set<String> allWords = new TreeSet<String>();
		while ((line = inFile.readLine()) != null)
			allWords.addAll(Arrays.asList(line.split("\\s+")));

		inFile.close();
		return allWords;
	}

	/**
	 * Covers the union of train, dev and test words; a word whose conversion throws is reported
	 * and gets no row, and the output is written tab-separated as in PrepareForPOSExperiments.
	 */
	public static void generateAcousticTable(String inDir) throws IOException {

		Set<String> allWords = collectAllWordsForOneFile(inDir + "/train.seg");
		allWords.addAll(collectAllWordsForOneFile(inDir + "/dev.seg"));
		allWords.addAll(collectAllWordsForOneFile(inDir + "/test.seg"));

		String outpath = inDir + "/acoustic.vocab";
		BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outpath);
		for (String word : allWords) {
			try {
				String acousticWithTone = PinyinHelper.convertToPinyinString(word, ",", PinyinFormat.WITH_TONE_MARK);
				String acousticWithToneNumber = PinyinHelper.convertToPinyinString(word, ",", PinyinFormat.WITH_TONE_NUMBER);
				String acousticWithoutTone = PinyinHelper.convertToPinyinString(word, ",", PinyinFormat.WITHOUT_TONE);

				outFile.write(word + "\t" + acousticWithTone + "\t" + acousticWithToneNumber + "\t" + acousticWithoutTone + "\n");
			} catch (PinyinException e) {
				e.printStackTrace();
			}
		}
		outFile.close();
	}

	public static void main(String[] args) throws IOException {

		// Expects the clean/seg genre directories with dev.seg, test.seg and train.seg to exist
		// already.
		for (String genre : genres) {
			String inDir = "/u/jdoe/jdoe1/LDC2016T13_ctb9.0/clean/seg/" + genre;
			System.out.println(inDir);

			collectCharVocab(inDir);
		}

		System.out.println("DONE!");
	}
}
