/*
 * Merges a directory of per-document files into one PAUSet file. extractDocumentCollection lists
 * the directory, keeps the .xml names, and writes an id, title and content element for each one.
 * readEachFile supplies those three values by scanning the file's lines for the pauTid, title and
 * text tags.
 */
package renviza.watson.wea.competition6;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;

import renviza.datastructure.Triple;
import renviza.util.IOUtils;

public class PAUFilesProcess {

	public static void extractDocumentCollection(String inDirPath, String outPath) 
			throws IOException {
		File inDir = new File(inDirPath);
		
		String[] filenames = inDir.list();

		BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outPath);
		
		outFile.write("<PAUSet>\n");
		// The output order follows File.list, which Java does not guarantee to be sorted.
		for (int i = 0; i < filenames.length; i++) {
			String filename = filenames[i];
			if (!filename.endsWith(".xml")) 
				continue;
			System.out.println(filename);
			// The path is formed by plain concatenation, so inDirPath must end with a separator,
			// as main's path does.
			Triple<String, String, String> result = 
					readEachFile(inDirPath+filename);
			
			//PAUTID
			outFile.write("<PAU id=\""+result.getFirst()+"\">\n");
			
			//PAUTitle
			outFile.write("<PAUTitle>\n");
			String PAUTitle = result.getSecond();
			outFile.write(PAUTitle+"\n");
			outFile.write("</PAUTitle>\n");
			
			//PAUContent
			outFile.write("<PAUContent>\n");
			String PAUContent = result.getThird();
			outFile.write(PAUContent+"\n");
			outFile.write("</PAUContent>\n");
			
			outFile.write("</PAU>\n");
		}
		outFile.write("</PAUSet>\n");
		outFile.close();
	}
	
	public static Triple<String, String, String> readEachFile(String inpath) 
			throws IOException {
		
		BufferedReader inFile = IOUtils.build_UTF8_InputStream(inpath);
		int position, position2;
		String PAUTID = "";
		String title = "";
		String passage = "";
		String line = "";
		// When a tag occurs more than once in a file, the later occurrence overwrites the earlier
		// value.
		while ((line = inFile.readLine()) != null) {
			if (line.startsWith("<meta:key:pauTid>")) {
				position = line.indexOf(">");
				position2 = line.lastIndexOf("<");
				PAUTID = line.substring(position+1, position2);
			} else if (line.startsWith("<title>")) {
				// Lines are joined with spaces until the closing tag ends the line; for example,
				// "<title>A" followed by "B</title>" becomes "<title>A B</title>", and the text
				// between the first '>' and the last '<' gives "A B".
				while (!line.endsWith("</title>")) {
					line += " "+inFile.readLine();
				}
				position = line.indexOf(">");
				position2 = line.lastIndexOf("<");
				title = line.substring(position+1, position2);
			} else if (line.startsWith("<text>")) {
				while (!line.endsWith("</text>")) {
					line += " "+inFile.readLine();
				}
				position = line.indexOf(">");
				position2 = line.lastIndexOf("<");
				passage = line.substring(position+1, position2);
			}
		}
		inFile.close();
		
		// Any tag that never appears leaves its value as an empty string in the result.
		return new Triple<>(PAUTID, title.trim(), passage.trim());
	}
	
	public static void main(String[] args) throws IOException {
		String inputDir = "/10mb/d/scratch_96hrs/usr/user1/competition6/trec/";
		String outPath = "/5mb/e/qaRanker01/competition6/raw/PAUs.xml";
		extractDocumentCollection(inputDir, outPath);
		System.out.println("DONE!");
	}

}
