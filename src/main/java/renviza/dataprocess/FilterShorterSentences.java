/*
 * Copies a UTF-8 text file line by line, keeping only lines with more than lengthThreshold
 * whitespace-separated tokens.
 */
package renviza.dataprocess;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;

import renviza.util.IOUtils;

public class FilterShorterSentences {

	public static int lengthThreshold = 2;
	
	public static void clean(String inpath,String outpath) throws IOException{
		BufferedReader inFile = IOUtils.build_UTF8_InputStream(inpath);
		BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outpath);
		
		String line = "";
		while ( (line=inFile.readLine())!=null ){
			String[] temps = line.split("\\s+");
			// A line "a b" has two tokens and is dropped at the default of 2; an empty line splits
			// into one empty token and is dropped too.
			if ( temps.length<=lengthThreshold )
				continue;
			outFile.write(line+"\n");
		}
		outFile.close();
		inFile.close();
	}
	
	public static void main(String[] args) throws IOException{	
		String inpath = "C:/someuser/document/2014-10-15USD/Normativas.clean";
		String outpath  = "C:/someuser/document/2014-10-15USD/Normativas.clean2";	

		clean(inpath,outpath);
	}
	
}
