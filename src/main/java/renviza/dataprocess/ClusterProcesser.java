/*
 * Reads and filters word-to-cluster and related dictionary files, all as UTF-8 tab-separated text
 * opened through IOUtils. clusterFileFilter combines readClusterFile and readAllWords to keep only
 * the cluster entries for words that occur in a whitespace-tokenized corpus. The remaining methods
 * each read or rewrite one file on their own. getSemanticDict copies two columns, and the two
 * readWordHeadCharactor variants build nested maps keyed word-then-POS or POS-then-word.
 */
package renviza.dataprocess;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import renviza.util.IOUtils;

public class ClusterProcesser {

	/**
	 * Output lines are word, tab, cluster, written in the sorted order of the corpus word set.
	 * Corpus words that have no cluster are dropped.
	 */
	public static void clusterFileFilter(String clusterPath, String outPath, String filterPath) 
	throws IOException
	{
		Map<String,String> wordClusterMap = readClusterFile(clusterPath);
		Set<String> words = readAllWords(filterPath);
		
		BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outPath);
		
		for(String word : words) {
			if(wordClusterMap.containsKey(word) ) {
				String cluster = wordClusterMap.get(word);
				outFile.write(word+"\t"+cluster+"\n");
			}		
		}
		
		outFile.close();
	}
	
	
	public static Map<String,String> readClusterFile(String clusterPath) 
	throws IOException
	{
		Map<String,String> wordClusterMap = new TreeMap<String,String>();
		
		BufferedReader inFile = IOUtils.build_UTF8_InputStream(clusterPath);
		try {
		
		String line = "";
		while((line = inFile.readLine()) != null) {
			String[] items = line.split("\t");
			
			String cluster="", word="";
			// A three-field line holds the cluster first and the word second. Any other line is
			// read as word then cluster, and a line with a single field throws
			// ArrayIndexOutOfBoundsException. A word seen twice keeps its last cluster.
			if(items.length == 3) {
				cluster = items[0];
				word = items[1];
			}else {
				word = items[0];
				cluster = items[1];
			}
			wordClusterMap.put(word, cluster);
		}
		
		} finally {
			inFile.close();
		}
		
		return wordClusterMap;
	}
	
	public static Set<String> readAllWords(String filterPath)
	throws IOException
	{
		Set<String> words = new TreeSet<String>();
		
		BufferedReader inFile = IOUtils.build_UTF8_InputStream(filterPath);
		
		String line = "";
		while((line = inFile.readLine()) != null) {
			// A line starting with whitespace yields an empty first token, which is added to the
			// set like any other word.
			String[] items = line.split("\\s+");
			
			for(int i=0; i<items.length; i++) {
				words.add(items[i]);
			}
		}
		
		inFile.close();
		
		return words;
	}

	
	public static void getSemanticDict(String inpath, String outpath)
	throws IOException
	{
		BufferedReader inFile = IOUtils.build_UTF8_InputStream(inpath);
		BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outpath);
		try {
		
		String line = "";
		while((line = inFile.readLine()) != null) {
			
			String[] items = line.trim().split("\t");
			// Keeps the second and third fields of each trimmed line and drops the first; a line
			// with fewer than three fields throws.
			outFile.write(items[1]+"\t"+items[2]+"\n");
			
		}
		
		} finally {
			try {
				inFile.close();
			} finally {
				outFile.close();
			}
		}
	}
	
	/**
	 * Each line is word, POS, character. The result maps a word to a POS-to-character map, and a
	 * repeated word/POS pair keeps its last character.
	 */
	public static Map<String,Map<String,String>> readWordHeadCharactor(String infile)
	throws IOException
	{
		Map<String,Map<String,String>> WordPOSCharMap = new TreeMap<String,Map<String,String>>();
		BufferedReader inFile = IOUtils.build_UTF8_InputStream(infile);
		
		String line = "";
		while((line = inFile.readLine()) != null) {
			
			String[] items = line.split("\t");
			String word = items[0];
			String POS = items[1];
			String charactor = items[2];
			
			Map<String,String> POSCharMap = null;
			if(WordPOSCharMap.containsKey(word)) {
				POSCharMap = WordPOSCharMap.get(word);
			}else {
				POSCharMap = new TreeMap<String,String>();
			}
			
			POSCharMap.put(POS, charactor);
			// Putting the inner map back matters only when it was just created; for an existing
			// word it replaces the entry with the same map.
			WordPOSCharMap.put(word, POSCharMap);
		}
		
		inFile.close();
		return WordPOSCharMap;
	}
	
	/**
	 * Reads the same input as readWordHeadCharactor but nests it the other way, from POS to a
	 * word-to-character map.
	 */
	public static Map<String,Map<String,String>> readWordHeadCharactor1(String infile)
	throws IOException
	{
		Map<String,Map<String,String>> POSWordCharMap = new TreeMap<String,Map<String,String>>();
		BufferedReader inFile = IOUtils.build_UTF8_InputStream(infile);
		
		String line = "";
		while((line = inFile.readLine()) != null) {
			
			String[] items = line.split("\t");
			String word = items[0];
			String POS = items[1];
			String charactor = items[2];
			
			Map<String,String> WordCharMap = null;
			if(POSWordCharMap.containsKey(POS)) {
				WordCharMap = POSWordCharMap.get(POS);
			}else {
				WordCharMap = new TreeMap<String,String>();
			}
			
			WordCharMap.put(word, charactor);
			POSWordCharMap.put(POS, WordCharMap);
		}
		
		inFile.close();
		return POSWordCharMap;
	}
	
	
	public static void main(String[] args)
	throws IOException
	{
		String CTB6 = "D:/someuser/data/corpus/CTB6from6/CTB6.seg";
		
		String inpath = "D:/someuser/2013-11-09ParseErrorCorrection/语义资源/xiaopen.dict";
		String outpath = "D:/someuser/2013-11-09ParseErrorCorrection/语义资源/xiaopen.dict.filter";
		clusterFileFilter(inpath,outpath,CTB6);
		System.out.println("DONE!");
	}
	

}
