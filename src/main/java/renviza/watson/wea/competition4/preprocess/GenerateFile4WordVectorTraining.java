/*
 * Builds one word-vector training corpus from lists of token files. main opens a single writer and
 * hands it to processFOFFile once per list entry, which passes it to processOneFile for each
 * listed file. Each kept line is written as "<s> line </s>" on its own line. Only main closes the
 * writer, so the helpers must finish before that close.
 */
package renviza.watson.wea.competition4.preprocess;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import renviza.util.IOUtils;
import renviza.util.StrUtils;

public class GenerateFile4WordVectorTraining
{

	/**
	 * Reads one UTF-8 file line by line and appends its kept lines to the shared writer without
	 * closing that writer.
	 */
	public static void processOneFile(String inpath, BufferedWriter outFile) throws IOException
	{
		BufferedReader inFile = IOUtils.build_UTF8_InputStream(inpath);

		String line = "";
		while((line = inFile.readLine()) != null)
		{
			// The test runs before trimming, so a line holding only spaces is kept and written as
			// "<s>  </s>". Any line starting with "<" is dropped.
			if(line.isEmpty() || line.startsWith("<"))
				continue;
			
			// The text is lowercased and then trimmed, so an input of "Pay Bill " (with no label)
			// is written as "<s> pay bill </s>".
			line = StrUtils.removeSIREClassLabel(line).toLowerCase().trim();
			outFile.write("<s> "+line+" </s>\n");
			
		}
		
		inFile.close();
	}
	
	/**
	 * Each line of the list file is taken as a path and read in order into the same writer.
	 */
	public static void processFOFFile(String fofPath, BufferedWriter outFile) throws IOException
	{
		List<String> files = IOUtils.readLines(fofPath);
		for(String file : files)
		{
			processOneFile(file, outFile);
		}
	}
	public static void main(String[] args) throws IOException
	{
		// read in the data
		List<String> fofFiles = Arrays.asList(
				"/nls/p/1193/ws/ws/watson/wea_data/competition4/preprocessed/tokfiles",
				"/nls/p/1193/ws/ws/watson/wea_data/competition4/preprocessed/tokfiles",
				"/nls/p/1193/ws/ws/watson/wea_data/competition4/preprocessed/tokfiles",
				"/nls/p/1193/ws/ws/watson/wea_data/competition4/preprocessed/tokfiles",
				"/nls/p/1193/ws/ws/watson/wea_data/competition4/preprocessed/tokfiles",
				"/nls/p/1172/ws/gigaWord/en-us/tokfiles",
				"/nls/p/1193/ws/ws/watson/wea_data/competition4/preprocessed/tokfiles",
				"/nls/p/1193/ws/ws/watson/wea_data/competition4/preprocessed/tokfiles",
				"/nls/p/1193/ws/ws/watson/wea_data/competition4/preprocessed/tokfiles",
				"/nls/p/1193/ws/ws/watson/wea_data/competition4/preprocessed/tokfiles",
				"/nls/p/1193/ws/ws/watson/wea_data/competition4/preprocessed/tokfiles"					
				);
		
		String outPath = "/nls/p/1193/ws/ws/watson/wea_data/competition4/preprocessed/word2vec/english_train_duplicate.txt";
		BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outPath);
		
		// The first list path appears ten times in fofFiles and the other path once. The files
		// named by the first list are therefore copied ten times into the output, which weights
		// them more heavily in the corpus.
		for(String fofFile : fofFiles)
		{
			System.out.println(fofFile);
			processFOFFile(fofFile, outFile);
		}
		
		outFile.close();
		
		System.out.println("DONE!");
	}
	
}
