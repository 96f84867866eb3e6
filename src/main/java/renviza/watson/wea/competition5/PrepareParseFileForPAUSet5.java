/*
 * Runs the document-collection extraction from the competition4 preprocessing class on a directory
 * of lemmatised passage files, writing the result to one output path.
 */
package renviza.watson.wea.competition5;

import java.io.IOException;

import renviza.watson.wea.competition4.preprocess.PrepareParseFileForPAUSet;

public class PrepareParseFileForPAUSet5 {
	
	public static void main(String[] args) throws IOException {
		String lemmatizedInputDir = "/5mb/d/bolt-zh/researcher/1193/ws/watson/wea_data/competition5/original/TREC_Lemmatized/";
		String lemmatizedOutPath = "/5mb/d/bolt-zh/researcher/1193/ws/watson/wea_data/competition5/preprocessed/lemmatzied.PAUs";
		PrepareParseFileForPAUSet.extractDocumentCollection(lemmatizedInputDir, lemmatizedOutPath);
		
		System.out.println("DONE!");
	}

}
