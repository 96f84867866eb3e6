/*
 * Produces candidate rank lists for question-to-question retrieval with Lucene. Questions are read
 * from tab-separated files into WEAQuestion objects, and the training questions are indexed by
 * LuceneSearchComponent_6_1.buildIndex. generateRerankFile then queries that index once per
 * question through searchForOneQuestion. For each question it writes a block: the question text,
 * up to n labeled hits, then a blank line. Each driver method builds the index before generating
 * rank lists against it, and then evaluates every written file.
 */
package renviza.watson.learning2rank;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.core.WhitespaceAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.queryparser.classic.QueryParser;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.store.FSDirectory;

import renviza.util.IOUtils;
import renviza.util.StrUtils;
import renviza.watson.wea.common.WEAQuestion;
import renviza.watson.wea.competition6.Evaluate;
import renviza.watson.wea.competition6.LuceneSearchComponent_6_1;

/**
 * Use lucene to generate rank list.
 */
public class LuceneRanker {
	
	/**
	 * Each line must have at least three tab-separated fields: QID, question text and PAUTIDs. A
	 * shorter line throws ArrayIndexOutOfBoundsException. The zero-based line number is the first
	 * WEAQuestion argument, the text is lowercased, and the domain argument is the same fixed
	 * string for every file.
	 */
	public static List<WEAQuestion> readAllQuestionsFromTsv(String inpath) throws IOException {
		
		List<WEAQuestion> questions = new ArrayList<>();
		BufferedReader inFile = IOUtils.build_UTF8_InputStream(inpath);
		int lineNum = 0;
		String line = "";
		while ((line = inFile.readLine()) != null) {
			
			String[] items = line.trim().split("\t");
			String QID = items[0];
			String questionText = items[1].toLowerCase();
			String PAUTIDs = items[2];
			WEAQuestion question = new WEAQuestion("" + lineNum, QID, questionText, "usaa", PAUTIDs);
			questions.add(question);
			lineNum++;
		}
		inFile.close();
		return questions;
	}
	
	/**
	 * Same parsing as readAllQuestionsFromTsv, except every question gets "-1" in place of its
	 * line number.
	 */
	public static List<WEAQuestion> readAllQuestionsFromTsv_ForTest(String inpath) throws IOException {
		
		List<WEAQuestion> questions = new ArrayList<>();
		BufferedReader inFile = IOUtils.build_UTF8_InputStream(inpath);
		int lineNum = 0;
		String line = "";
		while ((line = inFile.readLine()) != null) {
			
			String[] items = line.trim().split("\t");
			String QID = items[0];
			String questionText = items[1].toLowerCase();
			String PAUTIDs = items[2];
			WEAQuestion question = new WEAQuestion("-1", QID, questionText, "usaa", PAUTIDs);
			questions.add(question);
			lineNum++;
		}
		inFile.close();
		return questions;
	}
	
	/**
	 * Each whole line is one question. Its zero-based index becomes the QID, its line-number
	 * argument is "-1", and its PAUTIDs argument is the literal string none.
	 */
	public static List<WEAQuestion> readUnlabeledQuestions(String inpath) throws IOException {
		
		List<String> allLines = IOUtils.readLines(inpath);
		List<WEAQuestion> questions = new ArrayList<>(allLines.size());
		for (int i = 0; i < allLines.size(); ++i) {
			String QID = "" + i;
			String questionText = allLines.get(i).toLowerCase();
			String PAUTIDs = "none";
			WEAQuestion question = new WEAQuestion("-1", QID, questionText, "usaa", PAUTIDs);
			questions.add(question);
		}
		return questions;
	}
	
	/**
	 * Queries are parsed against the questionText field with WhitespaceAnalyzer, which splits on
	 * whitespace only, without stemming, stop words or lowercasing. Blocks are written in the same
	 * order as the input list. The writer, reader and directory are closed only after every
	 * question has been searched.
	 */
	public static void generateRerankFile(String indexPath, List<WEAQuestion> questions, int n, boolean allowExactMatch, final String outPath) throws IOException, ParseException {
		
		final String field = "questionText"; // the indexed field.
	
		FSDirectory directory = FSDirectory.open(Paths.get(indexPath));
		IndexReader reader = DirectoryReader.open(directory);
	    IndexSearcher searcher = new IndexSearcher(reader);
	    //Use white space analyzer
	    Analyzer analyzer = new WhitespaceAnalyzer();
	    QueryParser parser = new QueryParser(field, analyzer);
	    
	    BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outPath);
	    
		for (int i = 0; i < questions.size(); ++i) {
			
			// Progress marker printed every 100 questions; 250 questions print 0 100 200.
			if (i % 100 == 0) {
				System.out.print(i + " ");
			}
			WEAQuestion question = questions.get(i);
			List<String> candidates = searchForOneQuestion(searcher, parser, question, n, allowExactMatch);
			if (candidates != null) {
				for (String line : candidates) {
					outFile.write(line + "\n");
				}
				// The empty line closes this question's block, separating its candidates from the
				// next question's.
				outFile.write("\n");
			}
		}
		System.out.println();
		outFile.close();
		reader.close();
		directory.close();
	}
	
	/**
	 * Returns the question text as the first element, followed by one line per kept hit in score
	 * order. Each hit line is polarity, tab, hit text with tabs turned into spaces, tab, the hit's
	 * PAUTIDs. Fewer than n hit lines are returned when the index has fewer matches or some hits
	 * are skipped.
	 */
	public static List<String> searchForOneQuestion(IndexSearcher searcher, QueryParser parser, WEAQuestion question, int n, boolean allowExactMatch) throws ParseException, IOException {
		
		// This token is appended to every query, so the parsed string is never empty, even for a
		// question with no words.
		String pseudoWord = "aaabbbcccddd";
		// Queries are cut to the first 200 whitespace tokens. A 250-word question keeps words 0 to
		// 199, rebuilt with a leading space that trim removes before parsing.
		int maxWords = 200;
		String line = StrUtils.concatenate(question.getQuestionText()).toLowerCase();
	    String queryLine = line.toLowerCase();
	    String[] words = queryLine.split("\\s+");
	    if (words.length > maxWords) {
	    	queryLine = "";
	    	for (int i = 0; i < maxWords; ++i) {
	    		queryLine += " " + words[i];
	    	}
	    }
	    // escape turns characters that the classic query syntax reads as operators, such as ? : (
	    // or -, into literals, so question punctuation cannot make parsing fail. Under the
	    // parser's default OR operator, any shared token can produce a hit.
	    Query query = parser.parse(QueryParser.escape(queryLine.trim() + " " + pseudoWord));
	    
	    //Return list of strings
	    TopDocs results = searcher.search(query, n);
	    ScoreDoc[] hits = results.scoreDocs;
	    List<String> candidates = new ArrayList<String>(n);
	    //The question itself in the first row
	    String questionLineNum = question.getLineNum() + "";
	    candidates.add(question.getQuestionText());
	    
	    int start = 0;
	    int end = Math.min(n, hits.length);
	    
	    boolean hasPositive = false;
	    // A QID of the form base-split-k is reduced to base before comparison. For example,
	    // Q7-split-2 becomes Q7, so all pieces of one split question compare as the same question.
	    String inputQuestionID = question.getQID();
	    if (inputQuestionID.contains("-split-")) {
	    	inputQuestionID = inputQuestionID.split("-split-")[0];
	    }
	    for (int i = start; i < end; i++) {
	    	
		    Document doc = searcher.doc(hits[i].doc);
	    	String curQuestionText = doc.get("questionText");
	    	String QID = doc.get("QID");
	    	String curLineNum = doc.get("lineNum");
	    	// With exact matches disallowed, a hit is dropped when its base QID equals the
	    	// query's, or when its lowercased text equals the lowercased query text. For training
	    	// queries this removes the question's own indexed copy and its other pieces.
	    	if (!allowExactMatch) {
	    		if (QID.contains("-split-")) {
	    			QID = QID.split("-split-")[0];
	    		}
		    	if (inputQuestionID.equals(QID)) continue;
		    	if (curQuestionText.toLowerCase().equals(line.toLowerCase())) continue;
	    	}
	    	// The hit's rank i is passed as the candidate's line-number argument, and the
	    	// candidate takes the query question's domain.
	    	WEAQuestion candiQuestion = new WEAQuestion("" + i, doc.get("QID"), doc.get("questionText"), question.getDomain(), doc.get("PAUTIDs"));
	    	// Polarity is 1 when any PAUTID of the hit is contained in the query's PAUTIDs, and 0
	    	// otherwise. A query with null or empty PAUTIDs labels every hit 0. For example, query
	    	// IDs [A1, A2] and hit IDs [A2] give 1.
	    	String polarity = "0";
	    	if (question.getPAUTIDs() != null && !question.getPAUTIDs().isEmpty()) {
	    		for (String PAUTID: candiQuestion.getPAUTIDs()) {
	    			if (question.getPAUTIDs().contains(PAUTID)) {
	    				polarity = "1";
	    			}
	    		}
	    	}
	    	if (polarity.equals("1")) {
	    		hasPositive = true;
	    	}
			// Only tabs inside the hit text are replaced, so the polarity, text and PAUTIDs stay
			// in their own tab-separated columns.
			String outline = polarity + "\t" + curQuestionText.replace("\t", " ")  +
					"\t" + candiQuestion.getPAUTIDs();
			candidates.add(outline);
	    }
	    return candidates;
	}
	
	/**
	 * For each domain only the training questions are indexed. Train, dev1 and dev2 questions are
	 * then ranked against that index and written as the train, dev and test rank lists, and each
	 * file is read back and evaluated. Exact-match filtering is on only for the train pass,
	 * because those queries are themselves in the index; dev and test keep every hit.
	 */
	public static void generateRerankListForUSAA_Jewel_Allstate_Corpus() throws IOException, ParseException {
		
		List<String> domains = Arrays.asList("usaa", "jewel", "allstate");
    	String inpath = "/5mb/e/qaRanker01/learn2rank/data/FAQ/";
    	for (String domain : domains) {
    		
    		System.out.println(domain);
    		String trainpath = inpath + domain + ".train.tsv";
    		String devpath = inpath + domain + ".dev1.tsv";
        	String testpath = inpath + domain + ".dev2.tsv";
        	
        	System.out.println("Build index ... ");
        	String indexPath = "/5mb/e/qaRanker01/learn2rank/data/lucene/" + domain;
        	List<WEAQuestion> questions = readAllQuestionsFromTsv(trainpath);
        	LuceneSearchComponent_6_1.buildIndex(indexPath, questions, null);
        	
        	System.out.println("Generating rank list for train set ... ");
        	boolean allowExactMatch = false;
        	int n = 100;
        	String outPath = "/5mb/e/qaRanker01/learn2rank/data/FAQ/ranklist/" + domain + ".train.ranklist";
        	generateRerankFile(indexPath, questions, n, allowExactMatch, outPath);
        	Evaluate.evaluate(Evaluate.readRankLists(outPath));
        	
        	System.out.println("Generating rank list for dev set ... ");
        	// This also stays true for the test pass below.
        	allowExactMatch = true;
        	questions = readAllQuestionsFromTsv(devpath);
        	outPath = "/5mb/e/qaRanker01/learn2rank/data/FAQ/ranklist/" + domain + ".dev.ranklist";
        	generateRerankFile(indexPath, questions, n, allowExactMatch, outPath);
        	Evaluate.evaluate(Evaluate.readRankLists(outPath));
        	
        	System.out.println("Generating rank list for test set ... ");
        	questions = readAllQuestionsFromTsv(testpath);
        	outPath = "/5mb/e/qaRanker01/learn2rank/data/FAQ/ranklist/" + domain + ".test.ranklist";
        	generateRerankFile(indexPath, questions, n, allowExactMatch, outPath);
        	Evaluate.evaluate(Evaluate.readRankLists(outPath));
    	}
	}
	
	/**
	 * Same index-then-rank flow for one domain over the newsplit files, which are parsed with
	 * readAllQuestionsFromTsv. The rank lists go to the newsplit ranklist directory, while the
	 * index uses the same per-domain index path as the other drivers.
	 */
	public static void generateRankListForNewSplit() throws IOException, ParseException {
		
		List<String> domains = Arrays.asList("allstate");
    	String inpath = "/5mb/e/qaRanker01/learn2rank/data/FAQ/newsplit/";
    	for (String domain : domains) {
    		
    		System.out.println(domain);
    		String trainpath = inpath + domain + ".train.csv";
    		String devpath = inpath + domain + ".dev.csv";
        	String testpath = inpath + domain + ".test.csv";
        	
        	System.out.println("Build index ... ");
        	String indexPath = "/5mb/e/qaRanker01/learn2rank/data/lucene/" + domain;
        	List<WEAQuestion> questions = readAllQuestionsFromTsv(trainpath);
        	LuceneSearchComponent_6_1.buildIndex(indexPath, questions, null);
        	
        	System.out.println("Generating rank list for train set ... ");
        	boolean allowExactMatch = false;
        	int n = 100;
        	String outPath = "/5mb/e/qaRanker01/learn2rank/data/FAQ/newsplit/ranklist/" + domain + ".train.ranklist";
        	generateRerankFile(indexPath, questions, n, allowExactMatch, outPath);
        	Evaluate.evaluate(Evaluate.readRankLists(outPath));
        	
        	System.out.println("Generating rank list for dev set ... ");
        	allowExactMatch = true;
        	questions = readAllQuestionsFromTsv(devpath);
        	outPath = "/5mb/e/qaRanker01/learn2rank/data/FAQ/newsplit/ranklist/" + domain + ".dev.ranklist";
        	generateRerankFile(indexPath, questions, n, allowExactMatch, outPath);
        	Evaluate.evaluate(Evaluate.readRankLists(outPath));
        	
        	System.out.println("Generating rank list for test set ... ");
        	questions = readAllQuestionsFromTsv(testpath);
        	outPath = "/5mb/e/qaRanker01/learn2rank/data/FAQ/newsplit/ranklist/" + domain + ".test.ranklist";
        	generateRerankFile(indexPath, questions, n, allowExactMatch, outPath);
        	Evaluate.evaluate(Evaluate.readRankLists(outPath));
    	}
	}
	
	/**
	 * Same three-pass flow for the three language domains, building one index per domain. The rank
	 * lists are written to the same ranklist directory that the FAQ driver uses.
	 */
	public static void generateRerankListForWOWCorpus() throws IOException, ParseException {
		
		List<String> domains = Arrays.asList("wow_en", "wow_es", "wow_ja");
    	for (String domain : domains) {
    		
    		System.out.println(domain);
    		String trainpath = "/5mb/e/qaRanker01/wow/tsv/tok/" + domain + ".train.tsv";
    		String devpath = "/5mb/e/qaRanker01/wow/tsv/tok/" + domain + ".dev.tsv";
        	String testpath = "/5mb/e/qaRanker01/wow/tsv/tok/" + domain + ".test.tsv";
        	
        	System.out.println("Build index ... ");
        	String indexPath = "/5mb/e/qaRanker01/learn2rank/data/lucene/" + domain;
        	List<WEAQuestion> questions = readAllQuestionsFromTsv(trainpath);
        	LuceneSearchComponent_6_1.buildIndex(indexPath, questions, null);
        	
        	System.out.println("Generating rank list for train set ... ");
        	boolean allowExactMatch = false;
        	int n = 100;
        	String outPath = "/5mb/e/qaRanker01/learn2rank/data/FAQ/ranklist/" + domain + ".train.ranklist";
        	generateRerankFile(indexPath, questions, n, allowExactMatch, outPath);
        	Evaluate.evaluate(Evaluate.readRankLists(outPath));
        	
        	System.out.println("Generating rank list for dev set ... ");
        	allowExactMatch = true;
        	questions = readAllQuestionsFromTsv(devpath);
        	outPath = "/5mb/e/qaRanker01/learn2rank/data/FAQ/ranklist/" + domain + ".dev.ranklist";
        	generateRerankFile(indexPath, questions, n, allowExactMatch, outPath);
        	Evaluate.evaluate(Evaluate.readRankLists(outPath));
        	
        	System.out.println("Generating rank list for test set ... ");
        	questions = readAllQuestionsFromTsv(testpath);
        	outPath = "/5mb/e/qaRanker01/learn2rank/data/FAQ/ranklist/" + domain + ".test.ranklist";
        	generateRerankFile(indexPath, questions, n, allowExactMatch, outPath);
        	Evaluate.evaluate(Evaluate.readRankLists(outPath));
    	}
	}
	
	/**
	 * Only the newsplit driver runs; the other drivers are reached only by changing this call.
	 */
	public static void main(String[] args) throws IOException, ParseException {

		generateRankListForNewSplit();
		
		System.out.println("DONE!");
	}
}
