/*
 * Reads a list of input paths, one per line, and parses each with
 * AnswerDocument.readDocuments_plain. It writes the lowercased text of every document to one UTF-8
 * output file, followed by a newline. Each path is echoed to stdout as it is processed.
 */
package renviza.watson.wea.factoid;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.List;

import renviza.util.IOUtils;

public class CollectAllWikiIDFromCompetitionCorpus {

	public static void collectAllTextFromSire(String fofPath, String outPath) throws IOException {
		List<String> files = IOUtils.readLines(fofPath);
		BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outPath);
		
		for (String inpath : files) {
			System.out.println(inpath);
			List<AnswerDocument> documents = AnswerDocument.readDocuments_plain(inpath);
			for (AnswerDocument document : documents)
				outFile.write(document.docText.toLowerCase() + "\n");		
		}		
		
		outFile.close();
	}
	
	public static void main(String[] args) throws IOException {
		String fofPath = "/nls/p/1172/ws2/qa/wordvec/en.wiki.fof";
		String outPath = "/nls/p/1172/ws2/qa/wordvec/en.wiki.txt";
		collectAllTextFromSire(fofPath, outPath);
		System.out.println("DONE!");
	}

}
