/*
 * Builds a Lucene index of question texts, and optionally passage units, with a whitespace
 * analyzer, then retrieves the top-scoring indexed entries for each input question as candidates.
 * Each candidate gets polarity "1" when it shares a PAUTID with the query question. buildIndex
 * must have filled the index path before any search method opens it. searchForOneQuestion is the
 * shared core: searchCandidatesForQuestions keeps its results in memory, generateRerankFiles
 * writes them to one file per batch through generateRerankFile, and main runs retrieval on the dev
 * set and prints accuracy at many cut-offs.
 */
package renviza.watson.wea.competition6;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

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
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;

import renviza.util.NumUtils;
import renviza.watson.wea.common.NewXmlIOUtils2SupportDependency;
import renviza.watson.wea.common.WEAPAU;
import renviza.watson.wea.common.WEAQuestion;
import renviza.watson.wea.common.sharefile.WEACandidateCAS;
import renviza.watson.wea.common.sharefile.WEAEval;
import renviza.watson.wea.common.sharefile.WEAQuestionCAS;

public class LuceneSearchComponent {

	public static void buildIndex(String indexPath, String inQuestionPath, String inPAUPath) {
		Date start = new Date();
		try {
			System.out.println("Indexing to directory '" + indexPath + "'...");

			Directory dir = FSDirectory.open(Paths.get(indexPath));
			Analyzer analyzer = new WhitespaceAnalyzer();
			IndexWriterConfig iwc = new IndexWriterConfig(analyzer);
			// CREATE mode replaces any index already at indexPath instead of appending to it, so
			// every run rebuilds from the given files alone.
			iwc.setOpenMode(IndexWriterConfig.OpenMode.CREATE);

			IndexWriter writer = new IndexWriter(dir, iwc);
			try {
				indexDoc(writer, inQuestionPath);
				if (inPAUPath != null)
					indexDoc2(writer, inPAUPath);
			} catch (IOException e) {
				// Rollback discards the documents added since the last commit and closes the
				// writer; the rethrow reaches the outer catch, which only prints the error, so
				// callers of buildIndex cannot tell that it failed.
				writer.rollback();
				throw e;
			}

			writer.close();

			Date end = new Date();
			System.out.println((end.getTime() - start.getTime()) + " total milliseconds");

		} catch (IOException e) {
			System.out.println(" caught a " + e.getClass() +
					"\n with message: " + e.getMessage());
		}

	}

	/**
	 * QID and PAUTIDs are StringFields, so they are stored as whole untokenized values; only
	 * questionText is tokenized and searchable by words. PAUTIDs holds the collection's toString
	 * text, which searchForOneQuestion later passes back into a WEAQuestion.
	 */
	public static void indexDoc(IndexWriter writer, String inQuestionPath) throws IOException {

		List<WEAQuestion> questions = NewXmlIOUtils2SupportDependency.readWEAQuestionsFromXMLFile(inQuestionPath);
		for (WEAQuestion question : questions) {
			Document doc = new Document();
			doc.add(new StringField("QID", question.getQID(), Field.Store.YES));
			doc.add(new TextField("questionText", question.getQuestionText(), Field.Store.YES));
			doc.add(new StringField("PAUTIDs", question.getPAUTIDs().toString(), Field.Store.YES));
			writer.addDocument(doc);
		}
	}

	/**
	 * Each passage unit is indexed as a pseudo-question. The "from-" QID prefix sets it apart from
	 * real question QIDs, and its PAUTIDs field holds only its own id in brackets, matching the
	 * bracketed form used for questions.
	 */
	public static void indexDoc2(IndexWriter writer, String inPAUPath) throws IOException {

		Map<String, WEAPAU> PAUs = NewXmlIOUtils2SupportDependency.readPAUsFromRawFile(inPAUPath);
		for (String PAUTID : PAUs.keySet()) {
			WEAPAU PAU = PAUs.get(PAUTID);
			Document doc = new Document();
			doc.add(new StringField("QID", "from-" + PAU.getPAUTID(), Field.Store.YES));
			// The title and content are joined by a newline, which the whitespace analyzer treats
			// as a separator, so words from both are searchable.
			doc.add(new TextField("questionText", PAU.getTitle() + "\n" + PAU.getContent(), Field.Store.YES));
			doc.add(new StringField("PAUTIDs", "[" + PAU.getPAUTID() + "]", Field.Store.YES));
			writer.addDocument(doc);
		}
	}

	/**
	 * Interactive loop for checking the index by hand; it ends at end of input or on a blank line.
	 */
	public static void search(String indexPath) throws IOException, ParseException {
		String field = "questionText";
		IndexReader reader = DirectoryReader.open(FSDirectory.open(Paths.get(indexPath)));
		IndexSearcher searcher = new IndexSearcher(reader);
		Analyzer analyzer = new WhitespaceAnalyzer();
		BufferedReader in = new BufferedReader(
				new InputStreamReader(System.in, StandardCharsets.UTF_8));

		QueryParser parser = new QueryParser(field, analyzer);
		while (true) {
			System.out.println("Enter query: ");

			String line = in.readLine();

			if (line == null || line.length() == -1) {
				break;
			}

			line = line.trim();
			if (line.length() == 0) {
				break;
			}

			// Raw input is parsed as Lucene query syntax, so operators and quotes are honoured,
			// and a syntax error throws ParseException out of the method.
			Query query = parser.parse(line);
			System.out.println("Searching for: " + query.toString(field));

			// Only 3 hits are requested, so the loop below prints at most 3 even though its bound
			// allows 5.
			TopDocs results = searcher.search(query, 3);

			ScoreDoc[] hits = results.scoreDocs;

			int start = 0;
			int end = Math.min(5, hits.length);
			for (int i = start; i < end; i++) {
				Document doc = searcher.doc(hits[i].doc);
				System.out.println("========================");
				System.out.println("score: " + hits[i].score);
				System.out.println("QID: " + doc.get("QID"));
				System.out.println("questionText: " + doc.get("questionText"));
				System.out.println("PAUTIDs" + doc.get("PAUTIDs"));
			}
		}

		reader.close();

	}
	
	public static List<WEACandidateCAS> searchForOneQuestion(IndexSearcher searcher, QueryParser parser,
			WEAQuestion question, int n, boolean allowExactMatch) throws ParseException, IOException {
		// Appending this fixed word guarantees the parsed query holds at least one term, even when
		// the question text is blank.
		String pseudoWord = "aaabbbcccddd";
		int maxWords = 200;
		String line = question.getQuestionText();
		
		// deal with too long question
		String queryLine = line;
		String[] words = queryLine.split("\\s+");
		// Long questions are cut to their first 200 whitespace-separated words; a 250-word
		// question keeps words 0 to 199. The exact-match check below still compares against the
		// full untruncated text.
		if (words.length > maxWords) {
			queryLine = "";
			for (int i = 0; i < maxWords; i++)
				queryLine += " " + words[i];
		}
		
		// Escaping turns punctuation such as ? or : inside the question into plain text rather
		// than query syntax, and words are parsed as optional terms, so documents matching any
		// word can score.
		Query query = parser.parse(QueryParser.escape(queryLine.trim() + " " + pseudoWord));
		TopDocs results = searcher.search(query, n);
		ScoreDoc[] hits = results.scoreDocs;
		
		List<WEACandidateCAS> candidates = new ArrayList<>(n);

		int start = 0;
		int end = Math.min(n, hits.length);
		for (int i = start; i < end; i++) {
			Document doc = searcher.doc(hits[i].doc);
			String curQuestionText = doc.get("questionText");
			// When exact matches are disallowed, a hit whose text equals the question ignoring
			// case is skipped. The result can then hold fewer than n entries, and the rank-based
			// ids leave gaps: 0, 2, 3 if rank 1 was skipped.
			if (!allowExactMatch && curQuestionText.toLowerCase().equals(line.toLowerCase()))
				continue;

			WEAQuestion candiQuestion = new WEAQuestion(i + "", doc.get("QID"),
					doc.get("questionText"), question.getDomain(), doc.get("PAUTIDs"));
			
			// Polarity stays "0" when the question has no PAUTIDs; otherwise it becomes "1" if any
			// PAUTID of the candidate is among the question's.
			String polarity = "0";
			if (question.getPAUTIDs() != null && !question.getPAUTIDs().isEmpty())
				for (String PAUTID : candiQuestion.getPAUTIDs()) {
					if (question.getPAUTIDs().contains(PAUTID)) {
						polarity = "1";
					}
				}
			
			WEACandidateCAS candidate = new WEACandidateCAS(candiQuestion, polarity);
			candidate.setScore(hits[i].score);
			candidates.add(candidate);
		}
		
		return candidates;
	}
	
	
	/**
	 * The reader is closed in finally, after every candidate list has been built. Results keep the
	 * order of the questions in the file.
	 */
	public static List<WEAQuestionCAS> searchCandidatesForQuestions(String indexPath, String questionPath, 
			int n, boolean allowExactMatch) throws IOException, ParseException {
		String field = "questionText";
		IndexReader reader = DirectoryReader.open(FSDirectory.open(Paths.get(indexPath)));
		try {
			IndexSearcher searcher = new IndexSearcher(reader);
			Analyzer analyzer = new WhitespaceAnalyzer();
			QueryParser parser = new QueryParser(field, analyzer);

			List<WEAQuestion> questions = NewXmlIOUtils2SupportDependency.readWEAQuestionsFromXMLFile(questionPath);

			List<WEAQuestionCAS> searchResults = new ArrayList<>(questions.size());


			for (WEAQuestion question : questions) {
				List<WEACandidateCAS> candidates = searchForOneQuestion(searcher, parser, question, n, allowExactMatch);
				WEAQuestionCAS questionCAS = new WEAQuestionCAS(question, candidates);
				searchResults.add(questionCAS);
			} // one question
			
			return searchResults;
		} finally {
			reader.close();
		}
	}
	
	/**
	 * The caller owns the searcher and parser and must keep the reader open; this method only
	 * searches and writes the batch to outPath.
	 */
	public static void generateRerankFile(IndexSearcher searcher, QueryParser parser, List<WEAQuestion> questions,
			int n, boolean allowExactMatch, String outPath) throws IOException, ParseException {
		
		List<WEAQuestionCAS> searchResults = new ArrayList<>(questions.size());
		
		for (WEAQuestion question : questions) {
			List<WEACandidateCAS> candidates = searchForOneQuestion(searcher, parser, question, n, allowExactMatch);
			WEAQuestionCAS questionCAS = new WEAQuestionCAS(question, candidates);
			searchResults.add(questionCAS);
		} // one question
		
		WEAQuestionCAS.outputAllCAS(searchResults, outPath);
	}
	
	public static void generateRerankFiles(String indexPath, String questionPath, int n, boolean allowExactMatch, 
			String outPrefix, int batchSize) throws IOException, ParseException {
		String field = "questionText";
		Directory dir = FSDirectory.open(Paths.get(indexPath));
		IndexReader reader = DirectoryReader.open(dir);
		try {
			IndexSearcher searcher = new IndexSearcher(reader);
			Analyzer analyzer = new WhitespaceAnalyzer();
			QueryParser parser = new QueryParser(field, analyzer);

			List<WEAQuestion> questions = NewXmlIOUtils2SupportDependency.readWEAQuestionsFromXMLFile(questionPath);
			
			// split the questions into batches, one output file each
			int numBatches = NumUtils.upperBound((float)questions.size() / batchSize);
			for (int i = 0; i < numBatches; i++) {
				System.out.print(i + " ");
				int start = i * batchSize;
				// A batch starting beyond the last question is skipped, so no file is written for
				// it.
				if (start > questions.size())
					continue;
				int end = start + batchSize;
				if (end > questions.size())
					end = questions.size();
				final int fend = end;
				List<WEAQuestion> curQuestions = new ArrayList<>(batchSize);
				for (int k = start; k < fend; k++) {
					curQuestions.add(questions.get(k));
				}
				
				String outPath = outPrefix + "." + i + ".xml";
				generateRerankFile(searcher, parser, curQuestions, n, allowExactMatch, outPath);
			}
		} finally {
			// The reader is closed before the directory it was opened on.
			reader.close();
			dir.close();
		}
		
		System.out.println("DONE!");
	}
	
	public static void main(String[] args) throws IOException, ParseException {
		
		// With type set to "dev", exact text matches stay in the results; setting it to "train"
		// drops hits identical to the question.
		boolean allowExactMatch = true;
		int n = 3000;
		List<WEAQuestionCAS> searchResults;
		String type = "dev";
		if (type.equals("train"))
			allowExactMatch = false;
		String indexPath = "/5mb/e/qaRanker01/competition6/lucene/comp6_2";
		String questionPath = "/5mb/e/qaRanker01/competition6/xml/cmp6."+ type +".xml";
		System.out.print("Searching for " + questionPath + "... ");
		searchResults = searchCandidatesForQuestions(indexPath, questionPath, 
				n, allowExactMatch);
		System.out.println("DONE!");
		
		// The largest cut-off equals n, so the last accuracy covers every retrieved candidate.
		List<Integer> topKs = Arrays.asList(1, 5, 10, 20, 30, 40, 50, 60, 70, 80, 90, 100, 200, 300, 400,
				500, 600, 700, 800, 900, 1000, 1100, 1200, 1300, 1400, 1500, 1600, 1700, 1800, 1900, 2000, 2500, 3000);
		
		// evaluate
		for (int topK : topKs) {
			// The same result list is scored at each cut-off, so retrieval runs only once for all
			// these figures.
			double acc = WEAEval.accuracy(searchResults, topK, false);
			System.out.println("top-" + topK + "\t" + String.format("%.2f", acc));
		}
		
		System.out.println("DONE!");
	}

}
