/*
 * Reads JSON training sets through JSONTrainSet and reports on them: one path groups question
 * texts by class id and writes each group to a text file, the other lowercases the questions of a
 * training set and a dev set and counts how many dev questions also appear in training. main runs
 * only the overlap count, on two fixed files.
 */
package renviza.watson.wea.common.nlc_json;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import renviza.util.IOUtils;

public class NLClassifierErrorAnalysis {
	public static Map<String, List<String>> collectQuestionCluster(String inpath) throws IOException
	{
		List<JSONQuestion> questions = JSONTrainSet.readFromJSONFile(inpath).getTraining_data();
		// A TreeMap keeps the class ids sorted, which fixes the order in which the groups are
		// written out.
		Map<String, List<String>> PAUTID_Question_Map = new TreeMap<String, List<String>>();
		
		for(JSONQuestion question : questions)
		{
			List<String> PAUTIDs = question.getClasses();
			String text = question.getText();
			
			// A question with several classes is added to each of their lists, and a text repeated
			// under one class is kept every time it appears.
			for(String PAUTID : PAUTIDs)
			{
				List<String> qs = null;
				if(PAUTID_Question_Map.containsKey(PAUTID))
					qs = PAUTID_Question_Map.get(PAUTID);
				else
					qs = new ArrayList<String>();
				qs.add(text);
				// The put matters only for a new list; for an existing key it stores the same list
				// again.
				PAUTID_Question_Map.put(PAUTID, qs);
			}
		}
		
		return PAUTID_Question_Map;
	}
	
	public static void collectQuestionCluster(String inpath, String outpath) throws IOException
	{
		Map<String, List<String>> PAUTID_Question_Map = collectQuestionCluster(inpath);
		
		BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outpath);
		
		// Output per class is a "PAUTID: id" header line, then its questions one per line, then a
		// blank line.
		for(String PAUTID : PAUTID_Question_Map.keySet())
		{
			List<String> qs = PAUTID_Question_Map.get(PAUTID);
			outFile.write("PAUTID: " + PAUTID + "\n");
			for(String question : qs)
				outFile.write(question + "\n");
			outFile.write("\n");
		}
		
		outFile.close();
	}
	
	public static List<String> readAllQuestions(String inpath) throws IOException
	{
		List<String> allQuestions = new ArrayList<String>();
		List<JSONQuestion> questions = JSONTrainSet.readFromJSONFile(inpath).getTraining_data();
		for(JSONQuestion question : questions)
		{
			String text = question.getText();
			allQuestions.add(text.toLowerCase());
		}
		
		return allQuestions;
	}
	
	public static void computeOverlap(String trainPath, String devPath) throws IOException
	{
		List<String> trainQuestions = readAllQuestions(trainPath);
		List<String> devQuestions = readAllQuestions(devPath);
		
		int total = devQuestions.size();
		int overlap = 0;
		for(String question : devQuestions)
		{
			// Matching is exact after lowercasing, so "What is X?" and "what is x?" match but
			// extra spaces do not; every dev entry is checked, so a duplicated dev question found
			// in training adds two. contains scans the whole list, so the cost grows with the
			// product of the two sizes.
			if(trainQuestions.contains(question))
				overlap++;
		}
		
		System.out.println("total: " + total);
		System.out.println("overlap: " + overlap);
	}
	
	public static void main(String[] args) throws IOException{
		String trainPath = "/5mb/e/qaRanker01/wow_raw_json/20150715/wow_en.train.withPAUTitle.20150715.json";
		String devPath = "/5mb/e/qaRanker01/wow_raw_json/20150707/wow_en.dev.withRefs.20150707.json";
		computeOverlap(trainPath, devPath);
		System.out.println("DONE!");
	}
}
