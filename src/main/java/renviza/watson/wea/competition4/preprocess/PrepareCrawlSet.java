/*
 * Gathers every ".txt" file in a directory into one crawl file. The file is wrapped in <CrawlSet>
 * and holds a <doc name="..."> block per file with that file's trimmed, non-empty lines. Files
 * appear in the order File.list returns, which the platform does not fix.
 */
package renviza.watson.wea.competition4.preprocess;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.util.List;

import renviza.util.IOUtils;

public class PrepareCrawlSet
{
	public static void extractCrawlData(String inDirPath, String outPath) throws IOException
	{
		File inDir = new File(inDirPath);
		String[] filenames = inDir.list();
		BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outPath);
		try
		{
			
		outFile.write("<CrawlSet>\n");
		for(int i=0;i<filenames.length;++i)
		{
			String filename = filenames[i];
			if(!filename.endsWith(".txt"))
				continue;
			// The path is plain concatenation, so inDirPath must end with a separator, as main's
			// value does.
			List<String> lines = IOUtils.readLines(inDirPath + filename);
			
			outFile.write("<doc name=\"" + filename + "\">\n"); 
			
			for(String line : lines)
			{
				line = line.trim();
				if(line.isEmpty())
					continue;
				
				outFile.write(line + "\n");
			}
			
			outFile.write("</doc>\n"); 
		}
		outFile.write("</CrawlSet>\n"); 
		
		}
		finally
		{
			// The finally block closes the writer even when reading a file throws.
			outFile.close();
		}
	}
	
	public static void main(String[] args) throws IOException
	{
		String inDirPath = "/ikm/scratch_24hrs-a/usr/researcher/";
		String outPath = "/5mb/d/bolt-zh/researcher/1193/ws/watson/wea_data/competition4/preprocessed/usaa.crawl";

		extractCrawlData(inDirPath, outPath);
				
		System.out.println("DONE!");
	}
}
