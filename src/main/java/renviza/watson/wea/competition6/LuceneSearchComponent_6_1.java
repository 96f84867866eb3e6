/*
 * Builds a Lucene index of questions, and optionally of passage units (PAUs), then retrieves
 * candidate questions for each input question and scores how often a relevant one appears near the
 * top. Questions and PAUs both go into one "questionText" field with whitespace analysis, so a
 * single query ranks both kinds of document together. The search methods open the index, turn each
 * question's lowercased text into a query, and wrap each hit as a WEACandidateCAS inside a
 * WEAQuestionCAS. A candidate is labeled "1" when it shares a PAUTID with the question. The index
 * at a path must be built before any search method opens that path.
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
import renviza.util.StrUtils;
import renviza.watson.wea.common.NewXmlIOUtils2SupportDependency;
import renviza.watson.wea.common.WEAPAU;
import renviza.watson.wea.common.WEAQuestion;
import renviza.watson.wea.common.sharefile.WEACandidateCAS;
import renviza.watson.wea.common.sharefile.WEAEval;
import renviza.watson.wea.common.sharefile.WEAQuestionCAS;

public class LuceneSearchComponent_6_1 {

	public static void buildIndex(String indexPath, List<WEAQuestion> allQuestions, 
			Map<String, WEAPAU> PAUs) {

		Date start = new Date();
		try {
			System.out.println("Indexing to directory '" + indexPath + "'...");

			Directory dir = FSDirectory.open(Paths.get(indexPath));
			Analyzer analyzer = new WhitespaceAnalyzer();
			IndexWriterConfig iwc = new IndexWriterConfig(analyzer);
			// CREATE replaces any existing index at this path, so each build starts from an empty
			// index rather than adding to an old one.
			iwc.setOpenMode(IndexWriterConfig.OpenMode.CREATE);

			IndexWriter writer = new IndexWriter(dir, iwc);
			indexDoc_with_questions(writer, allQuestions);

			// A null map gives an index of questions only, as buildIndex_without_PAUs relies on.
			if (PAUs != null) 
				indexDoc_with_PAUs(writer, PAUs);

			writer.close();

			Date end = new Date();
			System.out.println(end.getTime() - start.getTime() + " total milliseconds");

		} catch (IOException e) {
			// The IOException is printed, not rethrown, so callers return normally even when
			// indexing did not finish.
			System.out.println(" caught a " + e.getClass() +
					"\n with message: " + e.getMessage());
		}

	}

	public static void indexDoc_with_questions(IndexWriter writer, List<WEAQuestion> questions) throws IOException {
		for (WEAQuestion question : questions) {
			Document doc = new Document();

			// A StringField indexes but doesn't tokenize:
			doc.add(new StringField("lineNum", question.getLineNum()+"",
					Field.Store.YES));
			doc.add(new StringField("QID", question.getQID(), Field.Store.YES));
			// The text is lowercased here because WhitespaceAnalyzer only splits on whitespace and
			// does not lowercase; the search methods lowercase their queries to match it.
			String questionText = StrUtils.concatenate(
					question.getQuestionText()).toLowerCase();
			doc.add(new TextField("questionText", questionText, Field.Store.YES));
			// The PAUTIDs collection is stored in its toString form; searchForOneQuestion hands
			// this string back to the WEAQuestion constructor for each hit.
			doc.add(new StringField("PAUTIDs", question.getPAUTIDs().toString(),
					Field.Store.YES));
			writer.addDocument(doc);
		}
	}

	public static void indexDoc_with_PAUs(IndexWriter writer, Map<String, WEAPAU> PAUs) throws IOException {
		for (String PAUTID : PAUs.keySet()) {
			WEAPAU PAU = PAUs.get(PAUTID);
			Document doc = new Document();

			// The "from-" prefix keeps a PAU's id apart from question QIDs in the exact-match
			// check of searchForOneQuestion.
			doc.add(new StringField("QID", "from-"+PAU.getPAUTID(), Field.Store.YES));
			// Sentence-delimiter markers become spaces and the dashed separator line is dropped;
			// title and content then share the questionText field, so PAUs are matched by the same
			// queries as questions.
			String title = StrUtils.concatenate(PAU.getTitle()).toLowerCase()
					.replace("<sentdelimiter>", " ")
					.replace("--------------------------------------------------------------------------------", "");
			String content = StrUtils.concatenate(PAU.getContent()).toLowerCase()
					.replace("<sentdelimiter>", " ")
					.replace("--------------------------------------------------------------------------------", "");
			doc.add(new TextField("questionText", title+" "+content, Field.Store.YES));
			// The id is wrapped in brackets to mirror the list toString form used for question
			// PAUTIDs.
			doc.add(new StringField("PAUTIDs", "["+PAU.getPAUTID()+"]", Field.Store.YES));
			writer.addDocument(doc);
		}
	}

	/**
	 * Interactive console search that loops until stdin reaches end of input or a blank line is
	 * entered.
	 */
	public static void search(String indexPath) 
			throws IOException, ParseException {
		String field = "questionText";
		IndexReader reader = DirectoryReader.open(FSDirectory.open(Paths.get(indexPath)));
		IndexSearcher searcher = new IndexSearcher(reader);
		Analyzer analyzer = new WhitespaceAnalyzer();

		BufferedReader in = new BufferedReader(new InputStreamReader(
				System.in, StandardCharsets.UTF_8));
		QueryParser parser = new QueryParser(field, analyzer);
		while (true) {
			System.out.println("Enter query: ");

			String line = in.readLine();

			if (line == null || line.length() == -1) {
				break;
			}

			// The input is lowercased to match the lowercased indexed text; it is parsed
			// unescaped, so query syntax typed by the user takes effect.
			line = line.trim().toLowerCase();
			if (line.length() == 0) {
				break;
			}

			Query query = parser.parse(line);
			System.out.println("Searching for: " + query.toString(field));

			// Only 3 hits are requested, so the min(5, ...) below yields at most 3 printed
			// results.
			TopDocs results = searcher.search(query, 3);
			ScoreDoc[] hits = results.scoreDocs;

			int start = 0;
			int end = Math.min(5, hits.length);

			for (int i = start; i < end; i++) {
				Document doc = searcher.doc(hits[i].doc);
				System.out.println("========================");
				System.out.println("score: "+hits[i].score);
				System.out.println("QID: "+doc.get("QID"));
				System.out.println("questionText: "+doc.get("questionText"));
				System.out.println("PAUTIDs"+doc.get("PAUTIDs"));
			}
		}

		reader.close();
	}

	/**
	 * 
	 * @param n, number of candi questions to get.
	 * @param allowExactMatch.
	 * 		 Whether allow return exactly same question.
	 * 		 If set false, both the QID and the question text itself, 
	 * 			if the same to some candi question, will be removed.
	 */
	public static List<WEACandidateCAS> searchForOneQuestion(IndexSearcher searcher, 
			QueryParser parser, WEAQuestion question, int n, boolean allowExactMatch) 
					throws ParseException, IOException{
		// The fixed word is appended to every query, so the query string is never empty even when
		// the question text is.
		String pseudoWord = "aaabbbcccddd";
		int maxWords = 200;
		String line = StrUtils.concatenate(question.getQuestionText()).toLowerCase();
		String queryLine = line;
		String[] words = queryLine.split("\\s+");
		// Long questions are cut to their first 200 whitespace tokens; for example, a 250-word
		// question keeps words 0 through 199.
		if (words.length > maxWords) {
			queryLine = "";
			for (int i = 0; i < maxWords; i++) 
				queryLine += " " + words[i];
		}
		// Escaping makes characters such as '?' or ':' in the question literal instead of query
		// operators; the parser's default OR operator lets any term match.
		Query query = parser.parse(QueryParser.escape(queryLine.trim()+" "+pseudoWord));
		TopDocs results = searcher.search(query, n);
		ScoreDoc[] hits = results.scoreDocs;

		List<WEACandidateCAS> candidates = new ArrayList<>(n);
		int start = 0;
		int end = Math.min(n, hits.length);
		for (int i = start; i < end; i++) {
			Document doc = searcher.doc(hits[i].doc);
			String curQuestionText = doc.get("questionText");
			String QID = doc.get("QID");
			// With exact matches disallowed, a hit is skipped if it has the question's QID or
			// identical stored text. Skipped hits are not refilled, so fewer than n candidates can
			// come back, and the rank i used as the candidate's line number then has gaps.
			if (allowExactMatch || (!question.getQID().equals(QID) 
					&& !curQuestionText.toLowerCase().equals(line.toLowerCase()))) {
				WEAQuestion candiQuestion = new WEAQuestion(i+"", doc.get("QID"), 
						doc.get("questionText"), question.getDomain(), doc.get("PAUTIDs"));
				// Polarity stays "0" when the question has no PAUTIDs. Otherwise it becomes "1" if
				// any candidate PAUTID is in the question's list; for example, a question with
				// [p1, p2] and a candidate with [p2] gives "1".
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
		}
		return candidates;
	}


	/**
	 * Opens the index once and shares one searcher and parser across all questions, closing the
	 * reader afterward; results keep the input order.
	 */
	public static List<WEAQuestionCAS> searchCandidatesForQuestions(String indexPath, List<WEAQuestion> questions, 
			int n, boolean allowExactMatch) 
					throws IOException, ParseException {
		String field = "questionText";
		IndexReader reader = DirectoryReader.open(FSDirectory.open(Paths.get(indexPath)));
		IndexSearcher searcher = new IndexSearcher(reader);
		Analyzer analyzer = new WhitespaceAnalyzer();

		QueryParser parser = new QueryParser(field, analyzer);
		List<WEAQuestionCAS> searchResults = new ArrayList<>(questions.size());
		for (WEAQuestion question : questions) {
			List<WEACandidateCAS> candidates = searchForOneQuestion(searcher, 
					parser, question, n, allowExactMatch);
			WEAQuestionCAS questionCAS = new WEAQuestionCAS(question, candidates);
			searchResults.add(questionCAS);
		}
		reader.close();
		return searchResults;
	}

	
	/**
	 * Same retrieval as searchCandidatesForQuestions, but the caller owns the searcher, and the
	 * results are written to outPath instead of returned.
	 */
	public static void generateRerankFile(IndexSearcher searcher, 
			QueryParser parser, List<WEAQuestion> questions, 
			int n, boolean allowExactMatch, String outPath) 
					throws IOException, ParseException {
		List<WEAQuestionCAS> searchResults = new ArrayList<>(questions.size());
		for (WEAQuestion question : questions) {
			List<WEACandidateCAS> candidates= searchForOneQuestion(searcher, parser, question,
					n, allowExactMatch);
			WEAQuestionCAS questionCAS = new WEAQuestionCAS(question, candidates);
			searchResults.add(questionCAS);
		}
		WEAQuestionCAS.outputAllCAS(searchResults, outPath);
	}

	/**
	 * Splits the questions into batches and writes one rerank file per batch, named
	 * outPrefix.i.xml, reusing one open index for every batch.
	 */
	public static void generateRerankFiles(String indexPath, String questionPath, int n, 
			boolean allowExactMatch, String outPrefix, int batchSize) 
					throws IOException, ParseException {
		String field = "questionText";
		IndexReader reader = DirectoryReader.open(FSDirectory.open(Paths.get(indexPath)));
		IndexSearcher searcher = new IndexSearcher(reader);
		Analyzer analyzer = new WhitespaceAnalyzer();

		QueryParser parser = new QueryParser(field, analyzer);
		
		List<WEAQuestion> questions = NewXmlIOUtils2SupportDependency.readWEAQuestionsFromXMLFile(questionPath);
		int numBatches = NumUtils.upperBound((float)questions.size()/batchSize);
		for (int i = 0; i < numBatches; i++) {
			System.out.print(i+" ");
			// Batch i covers indices start to min(start + batchSize, size); with 250 questions and
			// batchSize 100, batch 2 covers 200 to 249. A start equal to size is not skipped and
			// still writes an empty file.
			int start = i*batchSize;
			if (start > questions.size())
				continue;
			int end = start + batchSize;
			if (end > questions.size())
				end = questions.size();
			int fend = end;
			List<WEAQuestion> curQuestions = new ArrayList<>(batchSize);
			for (int k = start; k < fend; k++)
				curQuestions.add(questions.get(k));
			String outPath = outPrefix+"."+i+".xml";
			generateRerankFile(searcher, parser, curQuestions, n, allowExactMatch, outPath);
		}
		reader.close();
		System.out.println("DONE!");
	}


	/**
	 * Indexes the two training question files together with the PAU collection at fixed paths.
	 */
	public static void buildIndex_with_PAUs() throws IOException, ParseException {
		String index_train_path = "/5mb/e/qaRanker01/competition6/data_6_1/tok/clean/index_train.raw.xml.tok.clean";
		String other_train_path = "/5mb/e/qaRanker01/competition6/data_6_1/tok/clean/other_train.raw.xml.tok.clean";
		List<WEAQuestion> allQuestions = new ArrayList<>();
		allQuestions.addAll(QuestionsFileProcess.readQuestionFromRawFile(index_train_path, null));
		allQuestions.addAll(QuestionsFileProcess.readQuestionFromRawFile(other_train_path, null));
		
		String inPAUPath = "/5mb/e/qaRanker01/competition6/data_6_1/tok/clean/PAUs.xml.tok.clean";
		Map<String, WEAPAU> PAUs = NewXmlIOUtils2SupportDependency.readPAUsFromRawFile(inPAUPath);
		
		String index_path = "/5mb/e/qaRanker01/competition6/lucene/comp6_1";
		
		buildIndex(index_path, allQuestions, PAUs);
	}

	/**
	 * Builds the questions-only index at a separate path, so it does not overwrite the PAU index.
	 */
	public static void buildIndex_without_PAUs() throws IOException, ParseException {
		String index_train_path = "/5mb/e/qaRanker01/competition6/data_6_1/tok/clean/index_train.raw.xml.tok.clean";
		String other_train_path = "/5mb/e/qaRanker01/competition6/data_6_1/tok/clean/other_train.raw.xml.tok.clean";
		List<WEAQuestion> allQuestions = new ArrayList<>();
		allQuestions.addAll(QuestionsFileProcess.readQuestionFromRawFile(index_train_path, null));
		allQuestions.addAll(QuestionsFileProcess.readQuestionFromRawFile(other_train_path, null));
		
		Map<String, WEAPAU> PAUs = null;
		
		String index_path = "/5mb/e/qaRanker01/competition6/lucene/comp6_1_wo_paus";
		
		buildIndex(index_path, allQuestions, PAUs);
	}

	
	/**
	 * Retrieves 1000 candidates per test question and prints accuracy at each cutoff. The cutoffs
	 * stop at n, because no question has more than n candidates.
	 */
	public static void search_and_evaluate(String questionPath, String indexPath) throws IOException, ParseException {
		
		boolean allowExactMatch = true;
		int n = 1000;
		
		List<WEAQuestion> questions = NewXmlIOUtils2SupportDependency
				.readQuestionFromRawFile(questionPath, null);
		System.out.print("Searching for "+questionPath+" ... ");
		List<WEAQuestionCAS> searchResults = searchCandidatesForQuestions(indexPath, questions, n, allowExactMatch);
		System.out.println("DONE!");
		
		List<Integer> topKs = Arrays.asList(1,5,10,20,30,40,50,60,70,80,90,100,
				200,300,400,500,600,700,800,900,1000);
		
		for (int topK : topKs) {
			double acc = WEAEval.accuracy(searchResults, topK, false);
			System.out.println("top-"+topK+"\t"+String.format("%.2f", acc));
		}
		
	}
	
	public static void search_and_evaluate(String indexPath,
			List<WEAQuestion> questions) throws IOException, ParseException {
		
		boolean allowExactMatch = true;
		// This overload retrieves only 100 candidates, so its cutoffs end at 100.
		int n = 100;
		
		List<WEAQuestionCAS> searchResults = searchCandidatesForQuestions(indexPath, questions, n, allowExactMatch);
		System.out.println("DONE!");
		
		List<Integer> topKs = Arrays.asList(1,5,10,20,30,40,50,60,70,80,90,100);
		
		for (int topK : topKs) {
			double acc = WEAEval.accuracy(searchResults, topK, false);
			System.out.println("top-"+topK+"\t"+String.format("%.2f", acc));
		}
		
	}

	public static void main(String[] args) throws IOException, ParseException {

		// The PAU index is rebuilt with CREATE on every run before the evaluation searches it.
		buildIndex_with_PAUs();
		
		String questionPath = "/5mb/e/qaRanker01/competition6/data_6_1/tok/clean/test.tok.xml";
		String indexPath = "/5mb/e/qaRanker01/competition6/lucene/comp6_1";
		search_and_evaluate(questionPath, indexPath);

		System.out.println("DONE!");
	}

}
