/*
 * Builds a Lucene index of answer passages, then for each question retrieves the best-scoring
 * passages and writes a labelled candidate list. The index has to exist before searching: main
 * builds it first and then searches four question files against the same index path.
 * searchWithLucene ranks candidates by question text, then reads each candidate's text back with
 * an exact query on its id. It also counts how often a correct id appears within fixed rank
 * cut-offs and prints those percentages after the last question.
 */
package renviza.watson.wea.insuranceQA;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.core.WhitespaceAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.StringField;
import org.apache.lucene.document.TextField;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.queryparser.classic.QueryParser;
import org.apache.lucene.queryparser.flexible.standard.QueryParserUtil;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;

import renviza.util.IOUtils;

public class GenerateCandidatesWithLucene {
  /**
   * Each input line is passage, tab, id, and a line without a tab throws
   * ArrayIndexOutOfBoundsException; OpenMode.CREATE replaces any index already at the path, so
   * passages are never indexed twice.
   */
  public static void buildLuceneIndexWithWordVectors(String answerPath,String luceneIndexPath) throws IOException{
  	System.out.println("Indexing to directory '" + luceneIndexPath+ "'...");
  	Directory dir = FSDirectory.open(Paths.get(luceneIndexPath));
  	Analyzer analyzer =  new WhitespaceAnalyzer();
  	IndexWriterConfig iwc =  new IndexWriterConfig(analyzer); 	
		iwc.setOpenMode(IndexWriterConfig.OpenMode.CREATE);
		IndexWriter writer = new IndexWriter(dir, iwc);
		
		BufferedReader inFile = IOUtils.build_UTF8_InputStream(answerPath);
		String line = "";
		while ((line=inFile.readLine())!=null){
			String[] items = line.split("\t");
			String sentence = items[0];
			String id = items[1];
			Document doc = new Document();
	    // StringField keeps the id as one untokenized term, which is what lets the id query in
	    // searchWithLucene match it exactly.
	    doc.add(new StringField("id", id, Field.Store.YES));
	    // WhitespaceAnalyzer does no lowercasing, so passages are lowercased here and questions
	    // are lowercased before parsing to make their terms match.
	    doc.add(new TextField("passage", sentence.toLowerCase(), Field.Store.YES));
	    writer.addDocument(doc);
		}
		writer.close();
		inFile.close();
  	System.out.println("DONE!");
  }
  
  // Escapes boolean operators and query syntax characters so the text is parsed literally
  public static String escape(String query){
  	// The word boundaries leave words such as ORDER or NOTE untouched. Only upper-case AND, OR and
  	// NOT get a leading backslash, after the general escaping, so it is not escaped again.
		query = QueryParserUtil.escape(query);
  	query = query.replaceAll("\\b(AND|OR|NOT)\\b", "\\\\$1");	
		return query;
  }
  
  /**
   * Input lines are question, tab, space-separated correct ids. The output gets one block per
   * question: the question line, one "label tab passage" line per candidate, then an empty line.
   */
  public static void searchWithLucene(String inPath,String indexPath, String outPath,int nbest,boolean addPositive) throws IOException, ParseException{
  	System.out.println("Loading lucene index from " + indexPath + "... ");
  	Directory directory = FSDirectory.open(Paths.get(indexPath));
  	IndexReader reader = DirectoryReader.open(directory);
     // Now search the index:
  	IndexSearcher searcher = new IndexSearcher(reader);
  	Analyzer analyzer =  new WhitespaceAnalyzer();
  	QueryParser id_parser = new QueryParser("id", analyzer);
  	QueryParser passage_parser = new QueryParser("passage", analyzer);
  	System.out.println(" DONE!");
  	int total = 0;
  	List<Integer> top_ks = Arrays.asList(1,3,5,10,20,50,100,200,300,500,1000);
  	Map<Integer,Integer> top_k_correct = new TreeMap<Integer,Integer>();
  	List<String> lines = IOUtils.readLines(inPath);
  	BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outPath);
  	for (String line:lines){
  		total+=1;
  		String[] items = line.split("\t");
  		String question = items[0].toLowerCase();
  		String truth = items[1];
  		List<String> allTruth = Arrays.asList(truth.split("\\s+"));
  		
			// The escaped question is parsed into a query on the passage field, and up to nbest
			// hits come back in score order.
			Query query = passage_parser.parse(escape(question));
			TopDocs results = searcher.search(query, nbest);
			ScoreDoc[] hits = results.scoreDocs;
			// 10000 marks "no correct hit"; it exceeds every cut-off (at most 1000), so such a
			// question adds to no count.
			int correctRank = 10000;

			Set<String> allIDs = new TreeSet<String>();
			// With addPositive the correct ids are candidates even when retrieval missed them; the
			// TreeSet drops duplicates and orders ids as strings, not by score.
			if (addPositive){
				allIDs.addAll(allTruth);
			}
			
			for (int i=0;i<hits.length;i++){
				ScoreDoc hit = hits[i];
				double score = hit.score;
				Document doc = searcher.doc(hit.doc);
				String id = doc.get("id");
				String passage = doc.get("passage");
				allIDs.add(id);
				if (allTruth.contains(id) && correctRank == 10000){
					correctRank = i;
					// Hits ranked below the first correct one are still added to allIDs.
				}
			}
			// Every cut-off above the 0-based rank is counted: a first correct hit at index 2 adds
			// one to k=3, 5 and up, but not to k=1. Only nbest hits are fetched, so with 50 the
			// counts for 100 and above equal the count for 50.
			for (int top_k:top_ks){
				if (top_k <= correctRank){
					continue;
				}
				int count = 0;
				if (top_k_correct.containsKey(top_k)){
					count = top_k_correct.get(top_k);
				}
				top_k_correct.put(top_k, count+1);
			}
			// Dump to file
			outFile.write(question + "\n");
			
			for (String curID:allIDs){
				// Each id is fetched again to read its stored passage; an id absent from the index
				// leaves scoreDocs empty, and [0] then throws.
				ScoreDoc hit = searcher.search(id_parser.parse(escape(curID)), 1).scoreDocs[0];
				Document doc = searcher.doc(hit.doc);
				String id = doc.get("id");
				String passage = doc.get("passage");
				String polarity = "0";
				if (allTruth.contains(curID)){
					polarity = "1";
				}
				// This check runs only when assertions are enabled.
				assert curID.equals(id);
				outFile.write(polarity + "\t" + passage + "\n");
			}
			outFile.write("\n");
  	}
  	outFile.close();
  	reader.close();
  	directory.close();
  	System.out.println("Total:\t" + total);
  	for (int top_k:top_ks){
			int correct = 0;
			if (top_k_correct.containsKey(top_k)){
				correct = top_k_correct.get(top_k);
			}
			// An empty input leaves total at 0, and 0.0/0 prints as NaN.
			double accuracy = (double) correct / total * 100;
			System.out.println(String.format("Top-%d:\t%.2f",top_k,accuracy));
  	}
  	
  }
  
	/**
	 * The index comes first, then each split's name.txt is searched and written to name.50.tsv.
	 */
	public static void main(String[] args) throws IOException, ParseException {
		String answerPath = "/u/user/user1/sentence_match/insuranceQA/answers.txt";
		String luceneIndexPath = "/u/user/user1/sentence_match/insuranceQA/luceneIndex/";
		buildLuceneIndexWithWordVectors(answerPath,luceneIndexPath);
		
		String[] names = {"test1","test2","dev","train"};
		int nbest = 50;
		boolean addPositive = true;
		for (String name:names){
			System.out.println(name);
			String inPath = "/u/user/user1/sentence_match/insuranceQA/" + name + ".txt";
			String outPath = "/u/user/user1/sentence_match/insuranceQA/" + name + "." + nbest + ".tsv";
			searchWithLucene(inPath,luceneIndexPath, outPath,nbest,addPositive);
		}
	}

}
