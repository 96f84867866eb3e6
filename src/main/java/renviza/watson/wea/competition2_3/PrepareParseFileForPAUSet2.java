/*
 * Loads a term substitution map from a terminology file, then passes it with an input directory
 * and an output path to PrepareParseFileForPAUSet.extractDocumentCollection, and prints DONE once
 * extraction returns.
 */
package renviza.watson.wea.competition2_3;

import java.io.IOException;
import java.util.Map;

import renviza.watson.wea.competition4.preprocess.PrepareParseFileForPAUSet;
import renviza.watson.wea.competition4.preprocess.USAATerminologyDictionary;

/**
 * Extracts the PAU document collection of competition 2,
 * substituting domain terms from the terminology dictionary.
 */
public class PrepareParseFileForPAUSet2 {


	public static void main(String[] args) throws IOException {
		
		String termInpath = "/5mb/d/bolt-zh/jdoe/1193/ws/watson/wea_data/competition4/original/wea_clientb_domainterms.xml";
		Map<String, String> term_substitution_map = USAATerminologyDictionary.readTerminology(termInpath);
		
		String inputDir = "/ikm/scratch_24hrs-a/usr/jdoe/competition2/";
		String outPath = "/nls/p/1193/ws/ws/watson/wea_data/competition2/preprocessed/PAUs";
		PrepareParseFileForPAUSet.extractDocumentCollection(inputDir, outPath, term_substitution_map);		
			
		System.out.println("DONE!");
	}
}
