/*
 * Answers free-text questions against a Lucene index by first retrieving top documents and then
 * cutting them into scored passages. The static search method and the interactive loop in main run
 * the same two-step pipeline. First SearchWithLuceneIndex.searchForOneQuestion fetches document
 * ids and texts, which are paired by index. The pairs then go to GeneratePassages.extractPassages.
 * main parses options with args4j, opens the index and loads the IDF table and stop-word set once,
 * then reads questions from standard input until "exit" or end of input, printing each passage
 * with its id, score and the timings of both steps.
 */
package renviza.watson.wea.factoid;

import org.kohsuke.args4j.CmdLineException;
import org.kohsuke.args4j.CmdLineParser;
import org.kohsuke.args4j.Option;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.core.WhitespaceAnalyzer;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.queryparser.classic.QueryParser;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.store.FSDirectory;

import renviza.datastructure.Pair;
import renviza.datastructure.Quadruple;
import renviza.datastructure.Triple;
import renviza.util.Stopwatch;
import renviza.watson.WordVectorAligner;
import renviza.watson.wea.common.ExternalResourceReader;

public class SearchInterface {

	/**
	 * Terminal escape sequences that colour console output; ANSI_RESET ends each coloured span so
	 * later text prints in the default colour.
	 */
	public static final String ANSI_RESET = "\u001B[0m";
    public static final String ANSI_BLACK = "\u001B[30m";
    public static final String ANSI_RED = "\u001B[31m";
    public static final String ANSI_GREEN = "\u001B[32m";
    public static final String ANSI_YELLOW = "\u001B[33m";
    public static final String ANSI_BLUE = "\u001B[34m";
    public static final String ANSI_PURPLE = "\u001B[35m";
    public static final String ANSI_CYAN = "\u001B[36m";
    public static final String ANSI_WHITE = "\u001B[37m";
	
	public static Quadruple<List<Integer>, List<String>, List<String>, List<Double> > search(
			String msg, 
			IndexSearcher searcher, QueryParser parser, 
			int documentKbest,
			int passagesKbest, int passagesLength,
			WordVectorAligner wordvec,
			Map<String, Double> IDFScoreTable, Set<String> ignoreWordsSet) throws ParseException, IOException{
		// The question is lowercased and trimmed once, and that same string feeds both retrieval
		// and passage extraction.
		msg = msg.toLowerCase().trim();
		
		// With an empty pattern list no retrieved document can be labelled correct, so only the
		// ids and texts of the retrieval result matter here; the question id is fixed at "0".
		List<String> patterns = new ArrayList<String>(0);
		Triple<String, String, List<String>> question = new Triple<String, String, List<String>>("0", msg, patterns);
		
		// Retrieves at most documentKbest documents, building the query from only the first 100
		// words of msg.
		Triple< List<String>, List<String>, List<String> > 
		documents = SearchWithLuceneIndex.searchForOneQuestion(searcher, parser, question, documentKbest, 100);
		
		List<String> ids = documents.getSecond();
		List<String> docTexts = documents.getThird();
		
		// Zips the parallel id and text lists into (id, text) pairs by position; both lists are
		// filled in the same hit loop, so they have equal length.
		List<Pair<String, String>> docText = new ArrayList<Pair<String, String>>(docTexts.size());
		for (int i=0; i < docTexts.size(); i++){
			docText.add(new Pair<String, String>(ids.get(i), docTexts.get(i)));
		}
		
		
		// The extractor's result is returned unchanged; main reads its second, third and fourth
		// lists as passage texts, passage ids and scores.
		Quadruple<List<Integer>, List<String>, List<String>, List<Double> >
			passages = GeneratePassages.extractPassages(msg, patterns, docText, 
				passagesKbest, wordvec, IDFScoreTable, ignoreWordsSet, "word_count", false, passagesLength);
		
		return passages;
	}
	
	/**
	 * Required, so parsing fails without it and main prints the usage and exits with -1.
	 */
	@Option(name = "-index", usage = "path for the index file.", required = true)
	String indexPath = null;

	/**
	 * One value bounds both the number of retrieved documents and the number of passages kept per
	 * question.
	 */
	@Option(name = "-kbest")
	int kbest = 100;
	
	@Option(name = "-passageLen")
	int passageLength = 1000;
	
	@Option(name = "-IDF", usage = "path for the index file.")
	String idfPath = "/nls/p/1193/ws/ws/watson/wea_data/competition4/preprocessed/IDF/combine.idf";

	@Option(name = "-stop", usage = "path for the index file.")
	String stopPath = "/nls/p/1193/ws/ws/watson/wea_data/common/en.spont";

	
	public static void main(String[] args) throws Exception{
		SearchInterface cmdOptions = new SearchInterface();
		CmdLineParser cmdParser = new CmdLineParser(cmdOptions);
		try {
			cmdParser.parseArgument(args);
		} catch (CmdLineException e) {
			e.printStackTrace();
			System.out.println("---------------Search Interface ---------------");
			System.out.println("Usages:");
			cmdParser.printUsage(System.out);
			System.out
					.println("----------------------------------------------------------------------");			
			System.exit(-1);
		}
		
		System.out.println("Loading lucene index from "+cmdOptions.indexPath+"... ");
		
		String field = "text";
		// The reader is opened once, shared by every question in the loop, and closed only on
		// exit.
		IndexReader reader = DirectoryReader.open(FSDirectory.open(Paths.get(cmdOptions.indexPath)));
		IndexSearcher searcher = new IndexSearcher(reader);
		// Whitespace tokenization only, against the "text" field, so query terms must match
		// indexed tokens as typed after lowercasing.
		Analyzer analyzer = new WhitespaceAnalyzer();
		QueryParser parser = new QueryParser(field, analyzer);
		
		String IDFTablePath = cmdOptions.idfPath;
		System.out.print("Loading word IDF table ... ");
		Map<String, Double> IDFScoreTable = ExternalResourceReader.readIDFTable(IDFTablePath);
		System.out.println("DONE!");
		
		String stopWordListPath = cmdOptions.stopPath;
		System.out.print("Loading ignore words table ... ");
		Set<String> ignoreWordsSet = ExternalResourceReader.readStopWordsSet(stopWordListPath);
		System.out.print(ignoreWordsSet.size());
		System.out.println(" DONE!");
		
		// No word vectors are loaded; null is passed straight through to the passage extractor.
		WordVectorAligner wordvec = null;
		List<String> patterns = new ArrayList<String>();
		
		int documentKbest = cmdOptions.kbest;
		int passagesKbest = cmdOptions.kbest;
		int passagesLength = cmdOptions.passageLength;
		
		Stopwatch sw = new Stopwatch();
		
		BufferedReader br = new BufferedReader( new InputStreamReader(System.in));
		while(true) {
			System.out.println(ANSI_RED+"Please input you question or type \"exit\" to exit the system:"+ANSI_RESET);
			String msg = br.readLine();
			// end of input is handled like "exit"
			if (msg == null) {
				msg = "exit";
			}
			
			// Lowercasing and trimming before the comparison means " EXIT " also ends the loop.
			msg = msg.toLowerCase().trim();
			if (msg.equals("exit")) {
				br.close();
				reader.close();
				System.out.println("DONE!");
				return ;
			}
			System.out.println(ANSI_YELLOW + "Your question: " + msg + ANSI_RESET);
			// Retrieval and passage generation are timed separately; each start/end pair is turned
			// into a label string before the next start resets the stopwatch.
			sw.start();
			Triple<String, String, List<String>> question = new Triple<String, String, List<String>>("0", msg, patterns);
			
			Triple< List<String>, List<String>, List<String> > 
				documents = SearchWithLuceneIndex.searchForOneQuestion(searcher, parser, question, documentKbest, 100);
			
			List<String> ids = documents.getSecond();
			List<String> docTexts = documents.getThird();
			
			List<Pair<String, String>> docText = new ArrayList<Pair<String, String>>(docTexts.size());
			for (int i=0; i < docTexts.size(); i++){
				docText.add(new Pair<String, String>(ids.get(i), docTexts.get(i)));
			}
			sw.end();
			String docuemntSearchTime = sw.output("Search Documents");
			
			sw.start();
			Quadruple<List<Integer>, List<String>, List<String>, List<Double> >
				passages = GeneratePassages.extractPassages(msg, patterns, docText, 
					passagesKbest, wordvec, IDFScoreTable, ignoreWordsSet, "word_count", false, passagesLength);
			sw.end();
			String PassagesGenerateTime = sw.output("Generate Passages");
			
			List<String> passageTexts = passages.getSecond();
			List<Double> passageScores = passages.getFourth();
			List<String> passageIDs = passages.getThird();
			
			// Passages print in the order the extractor returned them, numbered from 0.
			for (int i=0; i < passageTexts.size(); i++){
				System.out.println(ANSI_YELLOW+"=======Passages "+i + " =========="+ANSI_RESET);
				System.out.println("passage ID: " + passageIDs.get(i));
				System.out.println("Score: " + passageScores.get(i));
				System.out.println(passageTexts.get(i));
			}
			System.out.println("+++++++++++++++++++");
			
			System.out.println(ANSI_GREEN + docuemntSearchTime + ANSI_RESET);
			System.out.println(ANSI_GREEN + PassagesGenerateTime + ANSI_RESET);
		}
	}
}
