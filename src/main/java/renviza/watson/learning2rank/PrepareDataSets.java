/*
 * Converts question XML files to tab-separated lines and measures sentence lengths in those lines.
 * FAQ_based_data_sets runs xml2tsv over every domain and split pair and names each output
 * "<domain>.<split>.tsv". The no-argument averageLength reads files with those same names from a
 * directory and prints each file's mean, minimum and maximum word count through
 * averageLength(String). main runs only the length report.
 */
package renviza.watson.learning2rank;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import renviza.util.IOUtils;
import renviza.util.StrUtils;
import renviza.watson.wea.common.NewXmlIOUtils2SupportDependency;
import renviza.watson.wea.common.WEAQuestion;

public class PrepareDataSets {
	public static void xml2tsv(String inpath, String outpath) throws IOException{
		List<WEAQuestion> questions = NewXmlIOUtils2SupportDependency.readWEAQuestionsFromXMLFile(inpath);
		
		BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outpath);
		for(WEAQuestion question: questions){
			String QID = question.getQID();
			// The question text is held as pieces and joined into one string; the third column is
			// the id list's toString form.
			String text = StrUtils.concatenate(question.getQuestionText());
			String PAUTIDs = question.getPAUTIDs().toString();
			
			outFile.write(QID + "\t" + text + "\t" + PAUTIDs + "\n");
		}
		outFile.close();
	}
	public static void FAQ_based_data_sets() throws IOException {
		String inDir = "/nls/p/1193/ws/ws/watson/wea_data/competition4/preprocessed/search/data/split/";
		String outDir = "/5mb/e/qaRanker01/learn2rank/data/";
		
		List<String> domains = Arrays.asList("usaa", "jewel", "allstate");
		List<String> names = Arrays.asList("train", "dev1", "dev2");
		
		for(String domain: domains){
			for(String name: names){
				// Input names put the split first and output names put the domain first, so
				// "train.usaa.question.xml" becomes "usaa.train.tsv".
				String inPath = inDir + name + "." + domain + ".question.xml";
				String outPath = outDir + domain + "." + name + ".tsv";
				
				System.out.println(inPath);
				xml2tsv(inPath, outPath);
			}
		}
	}
	
	public static double averageLength(String inpath) throws IOException{
		int total_words = 0, total_sent = 0;
		// Starting at the extreme int values lets the first line set both bounds; an empty file
		// prints those extremes unchanged.
		int max_length = Integer.MIN_VALUE;
		int min_length = Integer.MAX_VALUE;
		
		BufferedReader inFile = IOUtils.build_UTF8_InputStream(inpath);
		String line = "";
		while( (line = inFile.readLine()) != null){
			total_sent += 1;
			// Trimming before splitting drops whitespace at the ends of the line; the sentence is
			// the second tab field, as xml2tsv writes it.
			String[] items = line.trim().split("\t");
			String sentence = items[1];
			String[] words = sentence.split("\\s+");
			
			if( max_length < words.length ){
				max_length = words.length;
			}
			if( min_length > words.length){
				min_length = words.length;
			}
		
			total_words += words.length;
		}
		inFile.close();
		
		System.out.println("max_len: " + max_length);
		System.out.println("min_len: " + min_length);
		// Casting before dividing keeps the fraction: 3 lines of 4, 5 and 6 words give 15/3 = 5.0,
		// and no lines give NaN.
		return (double) total_words / total_sent;
	}
	
	public static void averageLength() throws IOException{
		String inDir = "/5mb/e/qaRanker01/learn2rank/data/FAQ/";
		List<String> domains = Arrays.asList("usaa", "jewel", "allstate");
		List<String> names = Arrays.asList("train", "dev1", "dev2");
		for(String domain: domains){
			for(String name: names){
				String inPath = inDir +  domain + "." + name + ".tsv";
				System.out.println(inPath);
				System.out.println(averageLength(inPath));
			}
		}
		
	}
	public static void main(String[] args) throws IOException{
		averageLength();
		System.out.println("DONE!");
	}
}
