/*
 * Builds IDF tables from two count files, one for the domain and one general, then merges the two
 * written tables into one, passing 0.9 as the weight to combineTwoIdfTable.
 */
package renviza.watson.wea.competition5;

import java.io.IOException;

import renviza.watson.wea.common.ExternalResourceReader;

public class GenerateIDFTable {

	public static void main(String[] args) throws IOException {
		String inpath = "/nls/p/1193/ws/ws/watson/wea_data/competition5/preprocessed/IDF/WEA.count";
		String outpath = "/nls/p/1193/ws/ws/watson/wea_data/competition5/preprocessed/IDF/WEA.idf";
		ExternalResourceReader.buildIdfTableByCountTable(inpath, outpath);
		
		inpath = "/nls/p/1172/ws/gigaWord/es-es/unigram.df";
		outpath = "/nls/p/1193/ws/ws/watson/wea_data/competition5/preprocessed/IDF/es.general.idf";
		ExternalResourceReader.buildIdfTableByCountTable(inpath, outpath);
		
		// The merge reads the two files written just above, so it must run after both build steps.
		String inpath1 = "/nls/p/1193/ws/ws/watson/wea_data/competition5/preprocessed/IDF/WEA.idf";
		String inpath2 = "/nls/p/1193/ws/ws/watson/wea_data/competition5/preprocessed/IDF/es.general.idf";
		outpath = "/nls/p/1193/ws/ws/watson/wea_data/competition5/preprocessed/IDF/combine.idf";
		ExternalResourceReader.combineTwoIdfTable(inpath1, inpath2, outpath, 0.9);
		
		System.out.println("DONE!");
	}

}
