/*
 * Reads a training set through JSONTrainSet and writes one CSV line per question: the CSV-escaped
 * text, then its classes separated by comma and space. main runs this on fixed paths.
 */
package renviza.watson.wea.common.nlc_json;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.List;

import renviza.util.CSVUtils;
import renviza.util.IOUtils;

/**
 * Convert JSON format file to CSV format file.
 *
 */
public class JSON2CSVConvert {
	
	public static void convert(String inpath, String outpath) throws IOException {
		BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outpath);
		
		JSONTrainSet trainSet = JSONTrainSet.readFromJSONFile(inpath);		
		List<JSONQuestion> questions = trainSet.getTraining_data();
		
		for(int i=0; i<questions.size(); i++) {
			JSONQuestion question = questions.get(i);
			
			String text = question.getText();
			// Questions over 1024 characters are dropped entirely, not truncated.
			if(text.length() > 1024) {
				continue;
			}
			List<String> classes = question.getClasses();
			// E.g. classes [A1, B2] give `A1, B2`; an empty list gives an empty class column.
			String classString = classes.toString();
			classString = classString.substring(1, classString.length()-1);
			
			String outline = CSVUtils.escape(text) + "," + classString;
			outFile.write(outline + "\n");

		}
		
		outFile.close();
	}
	

	public static void main(String[] args) throws IOException {
		String inpath = "/5mb/e/qaRanker01/wow_raw_json/20150707/wow_es.ht.dev.withRefs.20150707.json";
		String outpath = "/5mb/e/qaRanker01/competition6/QSimilarity/data/csv/wow_es.dev.csv";
		
		convert(inpath, outpath);
		
		System.out.println("DONE!");
	}

}
