/*
 * Reads per-question document lists, pairs them across two sources, and does small dataset
 * preparation. A document list file is a series of blocks: a question id line, then document
 * lines, ended by an empty line or end of file. readDocumentList loads such a file into a map
 * sorted by id, and transform keeps the ids of one file while taking document text from the other.
 * clean strips literal "\b" markers from the third tab column of question lines, and both
 * cleanFile and pickDevForResearchSet use it.
 */
package renviza.watson.wea.factoid;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import renviza.util.IOUtils;
import renviza.util.NumUtils;

public class GenerateDocumentListFromSolr {

	/**
	 * In this layout a line with no tab is a question id, and the tab-bearing lines after it are
	 * its documents, joined with newlines. Each new id stores the previous id's documents, so an
	 * id with no documents is stored as null; the last id is stored only if it has documents.
	 */
	public static Map<String, String> readSolrFile(String inpath) throws IOException{
		BufferedReader inFile = IOUtils.build_UTF8_InputStream(inpath);
		
		String line = "";
		
		String curQID = null;
		String curDocs = null;
		Map<String, String> qid_docs_map = new TreeMap<>();
		while ((line = inFile.readLine()) != null){
			
			String[] items = line.split("\t");
			
			if (items.length == 1 ) { // qid
				if (curQID != null){ // not first line
					qid_docs_map.put(curQID, curDocs);
					curQID = null;
				} 
				curQID = line; 
				curDocs = null;
			}
			else {
				if (curDocs == null){
					curDocs = line;
				} else {
					curDocs += "\n" + line;
				}
			}
		}
		inFile.close();
		
		if (curDocs != null){
			qid_docs_map.put(curQID, curDocs);
		}
		
		return qid_docs_map;
	}
	
	/**
	 * Each block's first line is taken as the id, even if empty, and the value is null when no
	 * document lines follow. A repeated id replaces the earlier block.
	 */
	public static Map<String, String> readDocumentList(String inpath) throws IOException{
		BufferedReader inFile = IOUtils.build_UTF8_InputStream(inpath);
		
		String line = "";
		
		Map<String, String> qid_docs_map = new TreeMap<>();
		while ((line = inFile.readLine()) != null){

			String qid = line;
			String docs = null;
			// a block ends at an empty line or at the end of the file
			while ((line = inFile.readLine()) != null && !line.isEmpty()) {
				if (docs == null){
					docs = line;
				} else {
					docs += "\n" + line;
				}
			}
			qid_docs_map.put(qid, docs);
		}
		inFile.close();

		return qid_docs_map;
	}

	/**
	 * Ids come from the Lucene list in sorted order and contents from the Solr list. Ids missing
	 * from the Solr list are skipped, so the output holds only ids found in both.
	 */
	public static void transform(String solrInPath, String luceneInPath, String outPath) throws IOException{
		
		Map<String, String> lucene_qid_docs_map = readDocumentList(luceneInPath);
		Map<String, String> solr_qid_docs_map = readDocumentList(solrInPath);
		
		BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outPath);
		for (String qid:lucene_qid_docs_map.keySet()){
			if (!solr_qid_docs_map.containsKey(qid)){
				continue;
			}
			outFile.write(qid+"\n");
			outFile.write(solr_qid_docs_map.get(qid)+"\n");
			outFile.write("\n");
		}
		outFile.close();
	}
	
	public static void converteSolrToLucene() throws IOException{
		// convert all solr result to lucene format
		String trainPath = "/5mb/d/watson3/ws/ws1172/qa/search/solr_doc/searchResults.train";
		String inDir = "/5mb/d/watson3/ws/ws1172/qa/search/comp7_1_ar_20160616/train_passages/";
		String extension = ".docs";
		
		String outDir = "/nls/p/1172/ws2/qa/search/comp7_1_ar_solr/train_passages/";
		
		List<String> allPaths = IOUtils.getAllFilesWithPrefixAndExtension(inDir, extension);
		
		for (String path:allPaths){
			// Each output file keeps the input's name after its last slash and is placed under
			// outDir.
			String basename = path.substring(path.lastIndexOf("/")+1);
			System.out.println(basename);
			String outPath = outDir+basename;
			transform(trainPath, path, outPath);
		}
	}

	public static void pickDevForResearchSet() throws IOException{
		String inpath = "/nls/p/1172/ws2/qa/questions/research/dataset-factoid-curated-master/large2470-train.tsv.tab";
		
		List<String> lines = IOUtils.readLines(inpath);
		
		// random shuffle the lines
		NumUtils.shuffle(lines);
		// Shuffles three times before splitting.
		NumUtils.shuffle(lines);
		NumUtils.shuffle(lines);
		
		// the first 200 questions as the dev set
		String outDevPath = "/nls/p/1172/ws2/qa/questions/research/dev.tab";
		BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outDevPath);
		
		// The first 200 shuffled lines become the dev set and all later ones the training set;
		// fewer than 200 lines throws.
		for (int i=0; i<200; i++){
			String line = lines.get(i);
			line = clean(line);
			outFile.write(line+"\n");
		}
		
		outFile.close();
		
		// use the rest questions as the training set
		String outTrainPath = "/nls/p/1172/ws2/qa/questions/research/train.tab";
		outFile = IOUtils.build_UTF8_OutputStream(outTrainPath);
		
		for (int i=200; i<lines.size(); i++){
			String line = lines.get(i);
			line = clean(line);
			outFile.write(line+"\n");
		}
		
		
		outFile.close();
	}
	
	public static void cleanFile(String inpath, String outpath) throws IOException{
		List<String> lines = IOUtils.readLines(inpath);
		
		BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outpath);
		
		// Writes only the first 200 lines, so a shorter input throws.
		for (int i=0; i<200; i++){
			String line = lines.get(i);
			line = clean(line);
			outFile.write(line+"\n");
		}
		
		outFile.close();
	}
	
	public static String clean(String inString){
		
		String [] items = inString.split("\t");
		
		// The regex matches the two characters backslash and b, so "\bParis\b" becomes "Paris".
		// Lines need at least three tab columns, and any columns after the third are dropped.
		String []pattens = items[2].split("\\\\b");
		String p = String.join("", Arrays.asList(pattens));
		
		return items[0]+"\t"+items[1]+"\t"+p;
	}
	
	public static void main(String[] args) throws IOException {
		String inpath = "/nls/p/1172/ws2/qa/questions/research/test.tab";
		String outpath = "/nls/p/1172/ws2/qa/questions/research/test.tab.clean";
				
		cleanFile(inpath, outpath);
		
		System.out.println("DONE!");
	}
}
