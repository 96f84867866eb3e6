/*
 * Reads and writes word-level resource files. These are IDF tables stored as word-tab-score lines,
 * stop word sets, source/target alignment tables and string indexers. An IDF table can be built
 * from a word count table, mixed from two tables by a weight or joined by letting the first table
 * win. The tables written here use the tab layout that readIDFTable reads back. getIDFScore looks
 * up a word in such a table and falls back to a fixed value.
 */
package renviza.watson.wea.common;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import renviza.datastructure.Indexer2;
import renviza.util.IOUtils;

public class ExternalResourceReader {
	
	/**
	 * The first line must contain a colon followed by the total document count, and each later
	 * line gives a word and its count separated by whitespace. Lines with fewer than two tokens
	 * are skipped. Each count becomes ln(total/count): with a total of 1000 and a count of 10 this
	 * is ln(100), about 4.605.
	 */
	public static Map<String, Double> calWordIdfFromCounteTable(String wordFreqPath) throws IOException {

		Map<String, Double> word_prob_map = new TreeMap<String, Double>();

		BufferedReader wordFreqInFile = IOUtils.build_UTF8_InputStream(wordFreqPath);

		int totalDocumentCollection;
		try {
		totalDocumentCollection = Integer.valueOf(wordFreqInFile.readLine().split(":")[1].trim());

		String line = "";
		while ((line = wordFreqInFile.readLine()) != null) {
			line = line.trim();
			String[] terms = line.split("\\s+");
			if (terms.length < 2)
				continue;
			String word = terms[0];
			Double count = Double.valueOf(terms[1]);
			word_prob_map.put(word, count);
		}

		} finally {
			wordFreqInFile.close();
		}

		// Starting at 0 means the "UNK" value is never negative, even if every computed IDF is.
		double maxIDF = 0;
		for (String word : word_prob_map.keySet()) {

			Double count = word_prob_map.get(word);
			double idf = totalDocumentCollection / count;
			idf = Math.log(idf);
			
			if (idf > maxIDF)
				maxIDF = idf;
			
			// Replacing the values of existing keys adds no keys, so the keySet iteration
			// continues over the same words.
			word_prob_map.put(word, idf);
		}
		
		// "UNK" gets the largest IDF, overwriting any "UNK" entry read from the file.
		word_prob_map.put("UNK", maxIDF);
		
		return word_prob_map;
	}
	
	/**
	 * Writes the words in sorted TreeMap order as word-tab-idf lines.
	 */
	public static void buildIdfTableByCountTable(String inpath, String outpath) throws IOException {
		Map<String, Double> word_prob_map = calWordIdfFromCounteTable(inpath);
		
		BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outpath);
		for (String word:word_prob_map.keySet()) {
			double idf = word_prob_map.get(word);
			outFile.write(word+"\t"+idf+"\n");
		}
		outFile.close();
	}
	
	/**
	 * Each line needs a tab: the trimmed first field is the word and the second is parsed as the
	 * score. A line without a tab throws ArrayIndexOutOfBoundsException, and a repeated word keeps
	 * its last score.
	 */
	public static Map<String, Double> readIDFTable(String inpath) throws IOException {
		
		Map<String, Double> idfTable = new TreeMap<String, Double>();
		
		BufferedReader inFile = IOUtils.build_UTF8_InputStream(inpath);
		String line = "";
		try {
		while ((line=inFile.readLine()) != null) {
			String[] terms = line.split("\t");
			String word = terms[0].trim();
			double idfScore = Double.valueOf(terms[1]);
			idfTable.put(word, idfScore);
		}
		} finally {
			inFile.close();
		}
		
		return idfTable;
	}
	
	/**
	 * Takes the union of words, with a word missing from one table counting as 0 there. With gamma
	 * 0.7 and scores 4 and 2 the result is 0.7*4 + 0.3*2 = 3.4.
	 */
	public static void combineTwoIdfTable(String inpath1, String inpath2, String outpath, double gamma) throws IOException {
		
		Map<String, Double> idf1Table = readIDFTable(inpath1);
		Map<String, Double> idf2Table = readIDFTable(inpath2);
		
		Set<String> words = new TreeSet<String>();
		Map<String, Double> newIdfTable = new TreeMap<String, Double>();
		words.addAll(idf1Table.keySet());
		words.addAll(idf2Table.keySet());
		
		for (String word: words) {
			double idfScore1 = 0;
			if (idf1Table.containsKey(word))
				idfScore1 = idf1Table.get(word);
			
			double idfScore2 = 0;
			
			if (idf2Table.containsKey(word))
				idfScore2 = idf2Table.get(word);
			
			double idfScore = gamma*idfScore1 + (1-gamma)*idfScore2;
			
			newIdfTable.put(word, idfScore);
		}
		
		BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outpath);
		for (String word:newIdfTable.keySet()) {
			double idf = newIdfTable.get(word);
			outFile.write(word+"\t"+idf+"\n");
		}
		outFile.close();
	}
	
	
	/**
	 * For words in both tables the first table's score wins, and otherwise the second table's
	 * score is used.
	 */
	public static void unionTwoIdfTable(String inpath1, String inpath2, String outpath) throws IOException {
		
		Map<String, Double> idf1Table = readIDFTable(inpath1);
		Map<String, Double> idf2Table = readIDFTable(inpath2);
		
		Set<String> words = new TreeSet<String>();
		Map<String, Double> newIdfTable = new TreeMap<String, Double>();
		words.addAll(idf1Table.keySet());
		words.addAll(idf2Table.keySet());
		
		for (String word: words) {
			double idfScore = 0;
			if (idf1Table.containsKey(word))
				idfScore = idf1Table.get(word);
			else 
				idfScore = idf2Table.get(word);
			
			
			newIdfTable.put(word, idfScore);
		}
		
		BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outpath);
		for (String word:newIdfTable.keySet()) {
			double idf = newIdfTable.get(word);
			outFile.write(word+"\t"+idf+"\n");
		}
		outFile.close();
	}
	
	/**
	 * Keeps the lowercased first tab field of each trimmed line.
	 */
	public static Set<String> readStopWordsSet(String funtionalWordPath) throws IOException {
		
		BufferedReader sInFile = IOUtils.build_UTF8_InputStream(funtionalWordPath);
		String line1 = "";
		Set<String> ignoreWordsSet = new HashSet<String>();
		while ((line1 = sInFile.readLine()) != null) {
			String curWord = line1.trim().toLowerCase();
			curWord = curWord.split("\t")[0];
			ignoreWordsSet.add(curWord);
		}
		sInFile.close();
		
		return ignoreWordsSet;
	}
	
	/**
	 * Reads prefix.src, prefix.tgt and prefix.align.1line.txt in lockstep, keying each alignment
	 * line by the source and target lines joined with a newline. Reading stops at the end of the
	 * source file, and a repeated key keeps its last alignment.
	 */
	public static Map<String, String> readAlignmentTable(String alignmentPrefix) throws IOException {
		
		BufferedReader srcInFile = IOUtils.build_UTF8_InputStream(alignmentPrefix+".src");
		BufferedReader tgtInFile = null;
		BufferedReader alignInFile = null;
		Map<String, String> questionPair_alignment_map = new TreeMap<String, String>();
		try {
		tgtInFile = IOUtils.build_UTF8_InputStream(alignmentPrefix+".tgt");
		alignInFile = IOUtils.build_UTF8_InputStream(alignmentPrefix+".align.1line.txt");

		String line = "";
		while ((line = srcInFile.readLine()) != null) {
			String src = line;
			String tgt = tgtInFile.readLine();
			String alignment = alignInFile.readLine();
			questionPair_alignment_map.put(src + "\n" + tgt, alignment);
		}
		} finally {
			srcInFile.close();
			if (tgtInFile != null)
				tgtInFile.close();
			if (alignInFile != null)
				alignInFile.close();
		}
		
		return questionPair_alignment_map;
	}
	
	/**
	 * Returns null if any of the three paths is null, and otherwise reads the files in lockstep as
	 * above.
	 */
	public static Map<String, String> readAlignmentTable(String srcPath, String tgtPath, String alignPath) throws IOException {
		if (srcPath == null || tgtPath == null || alignPath == null)
			return null;
		
		BufferedReader srcInFile = IOUtils.build_UTF8_InputStream(srcPath);
		BufferedReader tgtInFile = IOUtils.build_UTF8_InputStream(tgtPath);
		BufferedReader alignInFile = IOUtils.build_UTF8_InputStream(alignPath);

		Map<String, String> questionPair_alignment_map = new TreeMap<String, String>();
		String line = "";
		while ((line = srcInFile.readLine()) != null) {
			String src = line;
			String tgt = tgtInFile.readLine();
			String alignment = alignInFile.readLine();
			questionPair_alignment_map.put(src + "\n" + tgt, alignment);
		}
		srcInFile.close();
		tgtInFile.close();
		alignInFile.close();
		
		return questionPair_alignment_map;
	}
	
	/**
	 * Words absent from the table get the fixed weight 7.
	 */
	public static double getIDFScore(String word, Map<String, Double> word_prob_map) {
		double wordWeight = 0;
		if (word_prob_map.containsKey(word))
			wordWeight = word_prob_map.get(word);
		else
			wordWeight =  7;

		return wordWeight;
	}
	
	/**
	 * Indexes the first two tab fields of each line, rejoined with a tab.
	 */
	public static Indexer2<String> readWordPairs(String inpath) throws IOException {
		Indexer2<String> indexer = new Indexer2<String>();
		
		BufferedReader inFile = IOUtils.build_UTF8_InputStream(inpath);
		String line = "";
		while ((line=inFile.readLine()) != null) {
			String[] tmps = line.split("\t");
			indexer.add(tmps[0]+"\t"+tmps[1]);
		}
		inFile.close();
		
		return indexer;
	}
	
	/**
	 * Takes the first space-separated token and splits it on '_', so "new_york 12" is indexed as
	 * "new\tyork".
	 */
	public static Indexer2<String> readBigramTable(String inpath) throws IOException {
		Indexer2<String> indexer = new Indexer2<String>();
		
		BufferedReader inFile = IOUtils.build_UTF8_InputStream(inpath);
		String line = "";
		try {
		while ((line=inFile.readLine()) != null) {
			String[] tmps = line.split(" ")[0].split("_");
			indexer.add(tmps[0]+"\t"+tmps[1]);
		}
		} finally {
			inFile.close();
		}
		
		return indexer;
	}
	
	/**
	 * Joins all fields except the last, so "a\tb\t5" is indexed as "a\tb". The trim removes the
	 * leading tab, and a one-field line is indexed as an empty string.
	 */
	public static Indexer2<String> readInexer(String inpath) throws IOException {
		Indexer2<String> indexer = new Indexer2<String>();
		
		BufferedReader inFile = IOUtils.build_UTF8_InputStream(inpath);
		String line = "";
		while ((line=inFile.readLine()) != null) {
			String[] tmps = line.split("\t");
			String outline = "";
			for (int i=0; i<tmps.length-1; i++) {
				outline += "\t" + tmps[i];
			}
			indexer.add(outline.trim());
		}
		inFile.close();
		
		return indexer;
	}
	
	/**
	 * Loads an indexer from a fixed path, then prints its keys and its size.
	 */
	public static void main(String[] args) throws IOException {
		String inpath = "/nls/p/1193/ws/ws/watson/wea_data/competition4/preprocessed/search/similarSentence/newFiles/binaryFeatures/matchedWord.bak";
		
		
		Indexer2<String> indexer = readInexer(inpath);
		for (String key:indexer.keySet()) {
			System.out.println(key);
		}
		System.out.println(indexer.size());
		System.out.println("DONE!");
	}
}
