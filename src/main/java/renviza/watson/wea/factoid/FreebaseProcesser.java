/*
 * Simplifies a gzipped tab-separated triple dump. Each of the first three fields is cut down to
 * its last path segment, with any closing angle bracket removed. The fields are rewritten as
 * tab-separated subject, predicate, object and "." into a gzipped file.
 */
package renviza.watson.wea.factoid;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;

import renviza.util.IOUtils;

public class FreebaseProcesser {
	
	/**
	 * Appends ".gz" to the output path when it is missing. A line with fewer than three tab fields
	 * throws ArrayIndexOutOfBoundsException and stops the run, and fields after the third are
	 * dropped.
	 */
	public static void removeRedundantURLs(String inpath, String outpath) throws IOException{
		if(!outpath.endsWith(".gz")){
			outpath += ".gz";
		}
		
		BufferedReader inFile = IOUtils.openInGZip(inpath);
		BufferedWriter outFile = IOUtils.writeGZip(outpath);
		String line = "";
		while((line = inFile.readLine())!=null){
			String[] items = line.split("\t");
			String subject = items[0];
			String predicate = items[1];
			String object = items[2];
			subject = stripURL(subject);
			predicate = stripURL(predicate);
			object = stripURL(object);
			String outString = subject + "\t" + predicate  + "\t" + object + "\t" + ".";
			
			outFile.write(outString + "\n");
		}
		
		inFile.close();
		outFile.close();
	}
	
	/**
	 * The cut after the last "/" runs first, so only a ">" after that slash can trim the end.
	 * Example: "<a/b/c>" becomes "c>" and then "c".
	 */
	public static String stripURL(String inString){
		if(inString.contains("/")){
			inString = inString.substring(inString.lastIndexOf("/")+1);
		}
		if(inString.contains(">")){
			inString = inString.substring(0, inString.lastIndexOf(">"));
		}
		return inString;
	}

	/**
	 * Runs the simplification with fixed input and output locations.
	 */
	public static void main(String[] args) throws IOException {
		String inpath = "/nls/p/1172/ws2/qa/knowledgeGraph/freebase-rdf-latest.gz";
		String outpath = "/nls/p/1172/ws2/qa/knowledgeGraph/freebase-rdf.simplified.gz";
		
		removeRedundantURLs(inpath, outpath);
		System.out.println("DONE!");
	}

}
