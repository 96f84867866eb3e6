/*
 * Turns raw sentence-pair files into tab-separated pairs tokenized by CoreNLP for sentence
 * matching. tokenizeDataset merges a positive and a negative file under labels 1 and 0,
 * process610Dataset assigns labels by line position, and processNewTestSet keeps an ID built from
 * its first two columns in place of a label. main runs processNewTestSet on each raw file, then
 * rereads each .tok output to gather a lowercased, sorted vocabulary across all of them, so it
 * depends on the three-column layout that method writes.
 */
package renviza.watson.wea.sts;

import edu.stanford.nlp.pipeline.StanfordCoreNLP;
import edu.stanford.nlp.util.PropertiesUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import renviza.util.IOUtils;
import renviza.watson.wea.rc.SQuAD.CoreNLPProcesser;

public class ProcessKoreaEnglishDataset {

	/**
	 * Reads prefix.positive.datasetType before prefix.negative.datasetType, so all positive pairs
	 * precede the negative ones in the output; rows need at least four fields although only the
	 * first two are used.
	 */
	public static void tokenizeDataset(String prefix, String datasetType,  String outpath) throws IOException {
		StanfordCoreNLP pipeline = new StanfordCoreNLP(PropertiesUtils.asProperties("annotators",
				"tokenize,ssplit,pos,lemma,ner", "ssplit.isOneSentence", "true", "tokenize.language", "en"));
		BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outpath);
		
		String line;
		BufferedReader positiveInFile = IOUtils.build_UTF8_InputStream(prefix + ".positive." + datasetType);
		while ((line = positiveInFile.readLine()) != null) {
			String[] items = line.split("\t");
			if (items.length < 4)
				continue;
			
			String sentence1 = items[0];
			String sentence2 = items[1];
			if (sentence1 == null || sentence1.isEmpty())
				continue;
			if (sentence2 == null || sentence2.isEmpty())
				continue;
			
			// Emptiness is checked again after trimming so a pair that is only whitespace is
			// skipped instead of being tokenized to nothing.
			sentence1 = sentence1.trim(); 
			sentence2 = sentence2.trim();
			if (sentence1 == null || sentence1.isEmpty())
				continue;
			if (sentence2 == null || sentence2.isEmpty())	
				continue;
			
			String sent1_tok = CoreNLPProcesser.just_tokenize(sentence1, pipeline);
			String sent2_tok = CoreNLPProcesser.just_tokenize(sentence2, pipeline);
			outFile.write("1\t" + sent1_tok + "\t" + sent2_tok + "\n");
		}
		positiveInFile.close();
		
		BufferedReader negativeInFile = IOUtils.build_UTF8_InputStream(prefix + ".negative." + datasetType);
		while ((line = negativeInFile.readLine()) != null) {
			String[] items = line.split("\t");
			if (items.length < 4)
				continue;

			String sentence1 = items[0];
			String sentence2 = items[1];
			if (sentence1 == null || sentence1.isEmpty())
				continue;
			if (sentence2 == null || sentence2.isEmpty())
				continue;
			
			sentence1 = sentence1.trim(); 
			sentence2 = sentence2.trim();
			if (sentence1 == null || sentence1.isEmpty())
				continue;
			if (sentence2 == null || sentence2.isEmpty())	
				continue;
			
			String sent1_tok = CoreNLPProcesser.just_tokenize(sentence1, pipeline);
			String sent2_tok = CoreNLPProcesser.just_tokenize(sentence2, pipeline);
			outFile.write("0\t" + sent1_tok + "\t" + sent2_tok + "\n");
		}
		
		negativeInFile.close();
		outFile.close();
	}
	
	
	public static void process610Dataset() throws IOException {
		StanfordCoreNLP pipeline = new StanfordCoreNLP(PropertiesUtils.asProperties("annotators",
				"tokenize,ssplit,pos,lemma,ner", "ssplit.isOneSentence", "true", "tokenize.language", "en"));
	
		String inpath = "/gpfs/dcc01/n17/user1/sentence_match/korea_english/data/610.human.TEST";
		String outpath = "/gpfs/dcc01/n17/user1/sentence_match/korea_english/data/610.human.TEST.tsv";
		BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outpath);
		List<String> lines = IOUtils.readLines(inpath);
		for (int i = 0; i < lines.size(); i++) {
			// The label depends only on the position in the file: indices below 220 get 1 and the
			// rest 0, e.g. index 219 is positive and 220 negative. Skipped lines still advance i,
			// so dropping a line does not shift the boundary.
			String polarity = "1";
			if (i >= 220)
				polarity = "0";
			
			String line = lines.get(i);
			String[] items = line.split("\t");
			if (items.length < 2)
				continue;
			
			String sentence1 = items[0];
			String sentence2 = items[1];
			if (sentence1 == null || sentence1.isEmpty())
				continue;
			if (sentence2 == null || sentence2.isEmpty())
				continue;
			
			sentence1 = sentence1.trim(); 
			sentence2 = sentence2.trim();
			if (sentence1 == null || sentence1.isEmpty())
				continue;
			if (sentence2 == null || sentence2.isEmpty())	
				continue;
			
			String sent1_tok = CoreNLPProcesser.just_tokenize(sentence1, pipeline);
			String sent2_tok = CoreNLPProcesser.just_tokenize(sentence2, pipeline);
			outFile.write(polarity + "\t" + sent1_tok + "\t" + sent2_tok + "\n");
		}
		
		outFile.close();
	}
	
	
	public static void processNewTestSet(String inpath, String outpath) throws IOException {
		StanfordCoreNLP pipeline = new StanfordCoreNLP(PropertiesUtils.asProperties("annotators",
				"tokenize,ssplit,pos,lemma,ner", "ssplit.isOneSentence", "true", "tokenize.language", "en"));
		
		BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outpath);
		List<String> lines = IOUtils.readLines(inpath);
		for (int i = 0; i < lines.size(); i++) {
			String line = lines.get(i);
			String[] items = line.split("\t");
			if (items.length < 4)
				continue;
			
			// Joins the first two columns with a dash, e.g. q7 and 2 give the ID q7-2.
			String ID = items[0] + "-" + items[1];
			String sentence1 = items[2];
			String sentence2 = items[3];
			
			if (sentence1 == null || sentence1.isEmpty())
				continue;
			if (sentence2 == null || sentence2.isEmpty())
				continue;
			
			sentence1 = sentence1.trim(); 
			sentence2 = sentence2.trim();
			if (sentence1 == null || sentence1.isEmpty())
				continue;
			if (sentence2 == null || sentence2.isEmpty())	
				continue;
			
			String sent1_tok = CoreNLPProcesser.just_tokenize(sentence1, pipeline);
			String sent2_tok = CoreNLPProcesser.just_tokenize(sentence2, pipeline);
			outFile.write(ID + "\t" + sent1_tok + "\t" + sent2_tok + "\n");
		}
		
		outFile.close();
	}
	
	public static void main(String[] args) throws IOException {
		String[] filenames = new String[] {"other1.raw", "other2.raw", "other3.raw", "other4.raw", "other5.raw", "other6.raw"};
		String baseDir = "/gpfs/dcc01/n17/user1/sentence_match/korea_english_2/test_dir2/";
		
		Set<String> words = new TreeSet<String>();
		String outpath = baseDir + "vocab.txt"; 
		for (String filename: filenames) {
			String inpath = baseDir + filename;
			System.out.println(inpath);
			// Each raw file is tokenized into a .tok file beside it, which the loop below rereads.
			processNewTestSet(inpath, inpath + ".tok");
			
			String line = ""; 
			BufferedReader inFile = IOUtils.build_UTF8_InputStream(inpath + ".tok");
			while ((line = inFile.readLine()) != null) {
				String[] items = line.split("\t");
				// Fields 1 and 2 are the two tokenized sentences; lowercasing and the TreeSet fold
				// case variants and duplicates together across all six files.
				words.addAll(Arrays.asList(items[1].toLowerCase().split("\\s+")));
				words.addAll(Arrays.asList(items[2].toLowerCase().split("\\s+")));
			}
			inFile.close();
		}
		
		// The vocabulary is written once, after every file has been processed.
		BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outpath);
		for (String word: words)
			outFile.write(word + "\n");
		outFile.close();
		
		System.out.println("DONE!");
	}
}
