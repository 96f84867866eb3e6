/*
 * Tokenizes the question column of CSV question files: each line is parsed, its first field is
 * tokenized with SIRETokenizerWrapper for the given language, and it is written back with the
 * remaining fields as classes; main does this for every .csv file in one directory, writing a .tok
 * file beside it.
 */
package renviza.watson.wea.common.nlc_json;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import renviza.util.CSVUtils;
import renviza.util.IOUtils;

public class TokenizeCSVFile {
	public static void token(String inpath, String outpath, String lang) throws IOException
	{
		BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outpath);
		try {
		
		List<String> lines = IOUtils.readLines(inpath);
		for(String line : lines)
		{
			List<String> items = CSVUtils.parseOneLine(line);
			String questionText = items.get(0);
			List<String> PAUTIDs = new ArrayList<String>();
			for(int i = 1; i < items.size(); i++)
				PAUTIDs.add(items.get(i));
			String classString = PAUTIDs.toString();
			// List.toString gives "[C1, C2]"; cutting the first and last characters leaves "C1,
			// C2", or an empty string when the line has only a question field.
			classString = classString.substring(1, classString.length() - 1);
			questionText = SIRETokenizerWrapper.tokenize(questionText, lang);
			// Only the question text is CSV-escaped; class ids are written as they are, joined by
			// a comma and a space.
			String outline = CSVUtils.escape(questionText) + "," + classString;
			outFile.write(outline + "\n");
		}
		
		} finally {
			outFile.close();
		}
	}
	
	public static void main(String[] args) throws IOException{
		String lang = "fr-fr";
		String baseDir = "/5mb/e/qaRanker01/fr/questionSet";
		File inDir = new File(baseDir);
		String[] filenames = inDir.list();
		for(int i = 0; i < filenames.length; i++)
		{
			if(filenames[i].endsWith(".csv"))
			{
				String inpath = baseDir + "/" +  filenames[i];
				System.out.println(inpath);
				String outpath = inpath + ".tok";
				token(inpath, outpath, lang);
			}
		}
		
		System.out.println("DONE!");
	}
}
