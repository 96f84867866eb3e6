/*
 * Reads a ranked candidate list, turns positive labels whose score is below a threshold into
 * negatives, and evaluates the resulting per-question labels once for each threshold.
 */
package renviza.watson.wea.factoid;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import renviza.datastructure.Triple;
import renviza.util.IOUtils;
import renviza.watson.knn.UniformFormat;

public class JudgementCandidates {

	/**
	 * Blocks begin with a header that is the whole question id, followed by tab-separated lines
	 * whose fourth field is the score. The number of changed labels is printed.
	 */
	public static List<Triple<String, List<String>, List<String>>> readRankList(String inpath, double threshold) throws IOException{
		BufferedReader inFile = IOUtils.build_UTF8_InputStream(inpath);
		
		List<Triple<String, List<String>, List<String>>> allQuestions  = new ArrayList<Triple<String, List<String>, List<String>>>();
		
		String line = "";
		int changed = 0;
		while((line = inFile.readLine()) != null){
			String id = line;
			List<String> aids = new ArrayList<String> ();
			List<String> polarities = new ArrayList<String>();
			
			while((line = inFile.readLine()) != null && line.isEmpty() == false){
				String[] items = line.split("\t");
				String polarity = items[0];
				String aid = items[1];
				double score = Double.valueOf(items[3]);
				
				// With a threshold of 0.5, a label of "1" with score 0.42 becomes "0" and is
				// counted, while a label of "0" never changes.
				if(score < threshold  && polarity.equals("1")){
					polarity = "0";
					changed ++;
				}
				
				aids.add(aid);
				polarities.add(polarity);
				
			}
			// The two lists are filled in step, so index i of the polarities matches index i of
			// the ids.
			allQuestions.add(new Triple(id, polarities, aids));
		}
		inFile.close();
		
		System.out.println("Number of changed labels: " + changed);
		return allQuestions;
	}
	
	
	public static void main(String[] args) throws IOException{
		
		String inpath = "/nls/p/1172/ws2/qa/search/passages/comp7.0.dev.passages";
		
		for (double threshold : new Double[]{0.4, 0.5}){
			System.out.println("======== Threshold=" + threshold + "========");
			List<Triple<String, List<String>, List<String>>> allQuestions = JudgementCandidates.readRankList(inpath, threshold);
			UniformFormat.evaluate(allQuestions);
		}
		
		
		
		System.out.println("DONE!");
	}
	
}
