/*
 * Adds binary n-gram match features to answer candidate files. Column 8 of each answer line holds
 * matched n-grams, and calFeatureVector turns them into feature strings that are appended to
 * column 2. generateFeatures reads all candidates and splits them into contiguous ranges for
 * WorkQueue tasks, which rewrite answer lines in place; the whole list is written back out after
 * finishWork. calFeatureVector uses collectFeatures for single and paired name-value features, and
 * isNum, containNum and IDFScore decide which prefixes fire. main loads one IDF table and reuses
 * it for every input path.
 */
package renviza.watson.wea.factoid;

import org.kohsuke.args4j.CmdLineException;
import org.kohsuke.args4j.CmdLineParser;
import org.kohsuke.args4j.Option;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import renviza.datastructure.Pair;
import renviza.threads.WorkQueue;
import renviza.util.IOUtils;
import renviza.util.NumUtils;
import renviza.util.StrUtils;
import renviza.watson.wea.common.ExternalResourceReader;

public class GenerateBinaryFeatures2 {
	
	/**
	 * Each n-gram record is whitespace-separated: field 0 is the order, field 1 the question
	 * n-gram with words joined by underscores, field 3 the answer-side n-gram, and fields 2 and 4
	 * dash-separated tokens whose third part is a distance. Distances are capped at 20 so larger
	 * ones share one value, e.g. qDist 35 and aDist 4 become 20 and 4, giving distDiff 16.
	 */
	public static List<String> calFeatureVector(String matchedNgrams, Map<String, Double> IDFScoreTable){
		
		List<String> fv = new ArrayList<>();
		String[] ngrams = matchedNgrams.split(Pattern.quote(" || || "));
		
		for (String ngram:ngrams){
			
			String[] items = ngram.split("\\s+");
			String order = items[0];
			String[] qNgram = items[1].replace("_", " ").split("\\s+");
			int qDist = Integer.valueOf(items[2].split("-")[2]);
			if (qDist > 20) qDist = 20;
			int aDist = Integer.valueOf(items[4].split("-")[2]);
			if (aDist > 20) aDist = 20;
			// The IDF value is the sum of per-word scores rounded to an int, so word scores 1.6
			// and 2.1 give 4.
			int idf = Math.round((float) IDFScore(qNgram, IDFScoreTable));
			int distDiff = Math.abs(qDist - aDist);
			
			// the basic feature names and values
			String[] values = {order, idf+"", qDist+"", aDist+"", distDiff+""};
			String[] names = {"order", "idf", "qDist", "aDist", "distDiff"};
			
			// collect basic features
			fv.addAll(collectFeatures("ngram", names, values));
			
			// collect exact features
			if (items[1].equals(items[3])){
				fv.addAll(collectFeatures("exact", names, values));
			}
			
			// collect is_num features
			if (isNum(qNgram)){
				fv.addAll(collectFeatures("num", names, values));
				if (items[1].equals(items[3])){
					fv.addAll(collectFeatures("exact-num", names, values));
				}
			} else {
				// collect contain num features
				if (containNum(qNgram)){
					fv.addAll(collectFeatures("contain_num", names, values));
					if (items[1].equals(items[3])){
						fv.addAll(collectFeatures("exact-contain_num", names, values));
					}
				}
			}
		}
	
		return fv;
	}

	
	/**
	 * Emits each name-value pair, then every unordered pair of them, so five names give 5 + 10 =
	 * 15 strings. With prefix "exact", order "2" and idf "7", two of them are "exact-order-2" and
	 * "exact-order-2-idf-7". names and values must have the same length.
	 */
	public static List<String> collectFeatures(String prefix, String[] names, String[] values){
		List<String> fv = new ArrayList<>();

		// single features
		for (int i=0; i<names.length; i++){
			fv.add(prefix+"-"+names[i]+"-"+values[i]);
		}
		
		// 2-combined features
		for (int i=0; i < names.length; i++) {
			for (int j=i+1; j < names.length; j++){
				fv.add(prefix+"-"+names[i]+"-"+values[i]+"-"+names[j]+"-"+values[j]);
			}
		}
		
		return fv;
	}
	
	/**
	 * True only when every word passes StrUtils.isNum; an empty array gives true.
	 */
	public static boolean isNum(String[] words){
		for (int i=0; i<words.length; i++) {
			if (!StrUtils.isNum(words[i])){
				return false;
			}
		}
		return true;
	}
	
	/**
	 * True as soon as any word contains a number; an empty array gives false.
	 */
	public static boolean containNum(String[] words){
		for (int i=0; i<words.length; i++) {
			if (NumUtils.containNum(words[i])){
				return true;
			}
		}
		return false;
	}
	
	public static double IDFScore(String[] words, Map<String, Double> IDFScoreTable){
		double idf = 0;
		for (String word:words) {
			double wordWeight = ExternalResourceReader.getIDFScore(word, IDFScoreTable);
			idf += wordWeight;
		}
		return idf;
	}
	
	
	/**
	 * @param inpath
	 * @param outpath
	 * @param IDFScoreTable
	 * @throws IOException
	 */
	public static void generateFeatures(String inpath, String outpath, Map<String, Double> IDFScoreTable) throws IOException{
		
		// reading candidates
		List<Pair<String, List<String>>> candidates = AnswerChunkErrorAnalysis.readCandidates(inpath);

		// One task per processor, each over a contiguous block of batchSize questions. If
		// upperBound rounds 10/4 = 2.5 up to 3, the blocks are [0,3), [3,6), [6,9) and [9,10). The
		// blocks do not overlap, so each task only sets entries in its own questions' answer
		// lists.
		int numThreads = Runtime.getRuntime().availableProcessors();
		System.out.println("Current available processors: "+numThreads);
		int batchSize = NumUtils.upperBound((float)candidates.size()/numThreads);
		
		WorkQueue wq = new WorkQueue(numThreads);
		for (int i=0; i<numThreads; i++){
			
			final int start =i*batchSize;
			// Stops creating tasks once the blocks cover all candidates, so an empty input starts
			// none.
			if (start>=candidates.size()) break;
			
			int end = start+batchSize;
			if (end>candidates.size()) end=candidates.size();
			final int fend = end;
			
			wq.execute(new Runnable() {

				@Override
				public void run() {
					   for (int k=start; k<fend; k++){
						   Pair<String, List<String>> pair = candidates.get(k);
						   List<String> answerLines = pair.getSecond();
						   for (int j=0; j<answerLines.size(); j++){
							   String answerLine = answerLines.get(j);
							   String[] items = answerLine.split("\t");
							   
							   // Lines with fewer than nine tab fields stay unchanged. Otherwise
							   // the features are joined with spaces after the existing column 2
							   // text, and the fields are rejoined with tabs.
							   if (items.length >= 9){							   
								   List<String> features = GenerateBinaryFeatures2.calFeatureVector(items[8], IDFScoreTable);
								   
								   String s = items[2];
								   items[2] = s+" "+String.join(" ", features);
								   
								   answerLines.set(j, String.join("\t", items));
							   }
						   }
					   }
				}
			});
		}
		// The write loop below reads the lists the tasks changed, so it comes after finishWork.
		wq.finishWork();
		
		
		BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outpath);
		for (Pair<String, List<String>> question:candidates){
			String questionLine = question.getFirst();
			List<String> answerLines = question.getSecond();

			// Each question block is written as its line, its answer lines, then an empty line.
			outFile.write(questionLine+"\n");
			for (int i=0; i<answerLines.size(); i++){
				outFile.write(answerLines.get(i) + "\n");
			}
			outFile.write("\n");
		}
		outFile.close();		
	}
	
	
	//************************   CmdOptions ************************
	@Option(name = "-in", required=true) public String inPath = null;
	public String stopWordListPath = "/nls/p/1193/ws/ws/watson/wea_data/common/en.spont";
	public String wordVecPath = "/nls/p/1172/ws2/qa/wordvec/wordvec.bin";
	public String IDFTablePath = "/nls/p/1193/ws/ws/watson/wea_data/competition4/preprocessed/IDF/combine.idf";
	

	/**
	 * @throws IOException 
	 */
	public static void main(String[] args) throws IOException {
		
		GenerateBinaryFeatures2 cmdOptions = new GenerateBinaryFeatures2();
		CmdLineParser cmdParser = new CmdLineParser(cmdOptions);

		try {
			cmdParser.parseArgument(args);
		} catch (CmdLineException e) {
			e.printStackTrace();
			System.out.println("---------------GenerateRealValueFeatures ---------------");
			System.out.println("Usages:");
			cmdParser.printUsage(System.out);
			System.out.println("----------------------------------------------------------------------");
			System.exit(-1);
		}


		// loading IDF table
		System.out.print("Loading word IDF table ... ");
		Map<String, Double> IDFScoreTable = ExternalResourceReader.readIDFTable(cmdOptions.IDFTablePath);
		System.out.println("DONE!");
		
		// -in may list several files separated by colons, and each gets its own output with
		// ".binary_features2" added.
		String paths[] = cmdOptions.inPath.split(":");
		for (String path:paths){
			System.out.print("Generating features for "+path+" ...");
			generateFeatures(path, path+".binary_features2", IDFScoreTable);
			System.out.println(" DONE!");
		}
	}
}
