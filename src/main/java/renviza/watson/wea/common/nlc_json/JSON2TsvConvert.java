/*
 * Reads a training set through JSONTrainSet and writes one tab-separated row per question: its
 * position, its text and its class list. token_convert applies this to each matching file in a
 * fixed directory, and main to one fixed file.
 */
package renviza.watson.wea.common.nlc_json;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.util.List;

import renviza.util.IOUtils;

/**
 * Convert JSON format file to TSV format file.
 *
 */
public class JSON2TsvConvert {
	
	public static void convert(String inpath, String outpath) throws IOException {
		BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outpath);
		
		JSONTrainSet trainSet = JSONTrainSet.readFromJSONFile(inpath);		
		List<JSONQuestion> questions = trainSet.getTraining_data();
		
		for(int i=0; i<questions.size(); i++) {
			JSONQuestion question = questions.get(i);
			
			String text = question.getText();
			// Tabs and line breaks become spaces so each question stays on one row with its
			// columns intact; a null text is written as `null`.
			if (text != null)
				text = text.replaceAll("[\\t\\r\\n]", " ");
			List<String> classes = question.getClasses();
			
			// The classes column keeps List.toString brackets, e.g. `[A1, B2]`, and the row number
			// is the question's index in training_data.
			outFile.write(i + "\t" + text + "\t" + classes + "\n");

		}
		
		outFile.close();
	}
	
	/**
	 * The fixed input directory must exist. Only names ending in `.raw.json` and containing `wow`
	 * are converted, and dropping the last 5 characters strips `.json`, so `wow_es.raw.json`
	 * becomes `wow_es.raw.tsv` under the output directory.
	 */
	public static void token_convert() throws IOException {
		String outDir = "/5mb/e/qaRanker01/wow/tsv/raw/";
		String inDir = "/5mb/e/qaRanker01/arabic/questionSet/json/";
		File inputDir = new File(inDir);
		String[] filenames = inputDir.list();
		for (String filename : filenames) {
			if( !filename.endsWith(".raw.json"))
				continue;
			if( !filename.contains("wow"))
				continue;
			System.out.println(filename);
			String baseName = filename.substring(0, filename.length()-5);
			convert(inDir + filename, outDir + baseName + ".tsv");
		}
		
	}
	

	public static void main(String[] args) throws IOException {
		String inpath = "/5mb/e/qaRanker01/caixa/json/caixa.train.withTitle.json";
		String outpath = "/5mb/e/qaRanker01/wow/tsv/tok/caixa.train.withTitle.tsv";
		convert(inpath, outpath);
		
		System.out.println("DONE!");
	}

}
