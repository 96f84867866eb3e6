/*
 * Reads tab-separated question records (ID, text, PAUTIDs), optionally cuts the text or divides it
 * into windows, indexes them through LuceneSearchComponent_6_1.buildIndex, and searches that index
 * to report top-k accuracy. For search, searchCandidatesForQuestions opens one reader, splits each
 * question into overlapping word windows with splitQuestion, and sends each window through
 * searchForOneQuestion. It gathers all window hits under the original question for
 * WEAEval.accuracy. The "-split-N" suffix that splitQuestion puts on window IDs is removed again
 * during search, so hits from the question itself can be recognized and, if wanted, dropped.
 */
package renviza.watson.wea.competition6;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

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
import renviza.util.NumUtils;
import renviza.util.StrUtils;
import renviza.watson.wea.common.WEAQuestion;
import renviza.watson.wea.common.sharefile.WEACandidateCAS;
import renviza.watson.wea.common.sharefile.WEAEval;
import renviza.watson.wea.common.sharefile.WEAQuestionCAS;

/**
 * Test for truncated query and passage.
 */
public class TruncatePassageTest {
	/**
	 * Remove the stop words. The data is still tokenized.
	 * @param inString Data is tokenized.
	 * @param ignoreWordsSet
	 * @return
	 * @throws IOException
	 */
	public static String remove_stop_words(String inString, Set<String> ignoreWordsSet) throws IOException {
		String[] words = inString.split("\\s+");
		String outString = "";
		for (String word : words) {
			if (!ignoreWordsSet.contains(word)) {
				// Each kept word gets a leading space, and the final trim removes only the first
				// one. For example, "the cat sat" with the set {"the"} builds " cat sat" and
				// returns "cat sat".
				outString += " " + word;
			}
		}
		return outString.trim();
	}
	
	public static List<WEAQuestion> readQuestionsFromCleanFile(String inpath, int max_length) throws IOException {
		List<WEAQuestion> questions = new ArrayList<WEAQuestion>();
		BufferedReader inFile = IOUtils.build_UTF8_InputStream(inpath);
		String line = "";
		while ((line = inFile.readLine()) != null) {
			// Each line needs at least three tab-separated fields in the order ID, text, PAUTIDs.
			// A shorter line throws ArrayIndexOutOfBoundsException when the fields are read.
			String[] items = line.trim().split("\t");
			String QID = items[0];
			String text = items[1];
			
			// A max_length of zero or less turns truncation off. The cut counts characters, not
			// words, so max_length 5 turns "hello world" into "hello".
			if ((max_length > 0) && (text.length() > max_length)) {
				text = text.substring(0, max_length);
			}
			
			String PAUTIDs = items[2];
			
			WEAQuestion question = new WEAQuestion("-1", QID, text, "comp6", PAUTIDs);
			questions.add(question);
		}
		inFile.close();
		return questions;
	}
	
	public static List<WEAQuestion> readQuestionsFromCleanFile_split(String inpath, int max_length) throws IOException {
		List<WEAQuestion> questions = new ArrayList<WEAQuestion>();
		BufferedReader inFile = IOUtils.build_UTF8_InputStream(inpath);
		String line = "";
		while ((line = inFile.readLine()) != null) {
			String[] items = line.trim().split("\t");
			String QID = items[0];
			String text = items[1];
			String PAUTIDs = items[2];
			
			int length = text.length();
			// Chunks are character ranges of max_length each, numbered from 0 and appended to the
			// QID with "-".
			int sent_num = NumUtils.upperBound(1.0f * length / max_length);
			for (int i = 0; i < sent_num; i++) {
				int start = i * max_length;
				int end = (i + 1) * max_length;
				// The chunk that would run past the end is moved back so it ends at the text end
				// and stays max_length long where possible. For example, with length 250 and
				// max_length 100, the chunk at 200..300 becomes 150..250 and overlaps the one
				// before it; a 60-character text starts at 0.
				if (end > length) {
					end = length;
					start = length - max_length;
					start = start > 0 ? start : 0;
				}
				String cur_text = text.substring(start, end);
				WEAQuestion question = new WEAQuestion("-1", QID + "-" + i, cur_text, "comp6", PAUTIDs);
				questions.add(question);
			}
		}
		inFile.close();
		return questions;
	}
	
	public static List<WEAQuestion> readQuestionsFromCleanFile_split_withoverlap(String inpath, int max_length) throws IOException {
		// Windows move forward by half their width, so neighbouring windows share about
		// max_length/2 words. With max_length 100 on a 120-word text, windows start at 0, 50 and
		// 100, and each end is cut off at 120.
		int move_step = max_length / 2;
		List<WEAQuestion> questions = new ArrayList<WEAQuestion>();
		BufferedReader inFile = IOUtils.build_UTF8_InputStream(inpath);
		String line = "";
		while ((line = inFile.readLine()) != null) {
			String[] items = line.trim().split("\t");
			String QID = items[0];
			String text = items[1];
			String PAUTIDs = items[2];
			
			String[] words = text.split("\\s+");
			int length = words.length;
			int sent_num = NumUtils.upperBound(1.0f * length / move_step);
			for (int i = 0; i < sent_num; i++) {
				int start = i * move_step;
				int end = start + max_length;
				if (end > length) {
					end = length;
				}
				
				String cur_text = "";
				for (int j = start; j < end; j++) {
					// Words are joined with trailing spaces, which the trim removes when the
					// question is built.
					cur_text += words[j] + " ";
				}
				
				WEAQuestion question = new WEAQuestion("-1", QID + "-" + i, cur_text.trim(), "comp6", PAUTIDs);
				questions.add(question);
			}
		}
		inFile.close();
		return questions;
	}
	
	public static void build_index() throws IOException {
		int max_length = 100;
		String trainPath = "/5mb/e/qaRanker01/competition6/data_6_1/learn2rank/train.sentences.clean";
		// Each 100-word window of every training question becomes its own indexed document.
		List<WEAQuestion> questions = readQuestionsFromCleanFile_split_withoverlap(trainPath, max_length);
		
		System.out.println("Number of questions is " + questions.size());
		String index_path = "/5mb/e/qaRanker01/competition6/lucene/comp6_1_trunc_50";
		
		LuceneSearchComponent_6_1.buildIndex(index_path, questions, null);
	}
	
	public static void search_and_evaluate() throws IOException, ParseException {
		boolean allowExactMatch = true;
		int n = 200;
		// This window width is far larger than any question, so splitQuestion's first window holds
		// the whole question and the search runs unsplit.
		int max_length = 1000000;
		String devPath = "/5mb/e/qaRanker01/competition6/data_6_1/learn2rank/dev.sentences.clean";
		String index_path = "/5mb/e/qaRanker01/competition6/lucene/comp6_1_trunc_50";
		
		// The -1 turns off character truncation, so dev questions keep their full text.
		List<WEAQuestion> questions = readQuestionsFromCleanFile(devPath, -1);
		System.out.println("Number of questions is " + questions.size());
		
		System.out.print("Searching for " + devPath + " ... ");
		List<WEAQuestionCAS> searchResults = searchCandidatesForQuestions(index_path, questions, n, allowExactMatch, max_length);
		System.out.println("DONE!");
		
		List<Integer> topKs = Arrays.asList(1, 5, 10, 20, 30, 40, 50, 100, 200);
		for (int topK : topKs) {
			// Candidates from all windows are joined in window order and are not re-ranked before
			// accuracy is measured at each cutoff.
			double acc = WEAEval.accuracy(searchResults, topK, false);
			System.out.println("top-" + topK + "\t" + String.format("%.2f", acc));
		}
	}
	
	public static List<WEACandidateCAS> searchForOneQuestion(IndexSearcher searcher, QueryParser parser, WEAQuestion question, 
			int n, boolean allowExactMatch) throws ParseException, IOException {
		// A pseudo word appended so that the query is never empty.
		String pseudoWord = "aaabbbcccddd";
		int maxWords = 200; // Limit the length of paragraph.
		
		// This lowercased full text is also used for the exact-text comparison below, even when
		// the query itself is cut short.
		String line = StrUtils.concatenate(question.getQuestionText()).toLowerCase();
		
		// Truncate question paragraph to avoid too long queries.
		String queryLine = line;
		String[] words = queryLine.split("\\s+");
		// Only the first maxWords words go into the query, so a 250-word question searches with
		// its first 200.
		if (words.length > maxWords) {
			queryLine = "";
			for (int i = 0; i < maxWords; i++) {
				queryLine += " " + words[i];
			}
		}
		
		// Escaping keeps query-syntax characters in the text from being read as operators. With
		// WhitespaceAnalyzer and the parser's default OR, any shared term can score a document.
		Query query = parser.parse(QueryParser.escape(queryLine.trim() + " " + pseudoWord));
		TopDocs results = searcher.search(query, n);
		ScoreDoc[] hits = results.scoreDocs;
		List<WEACandidateCAS> candidates = new ArrayList<WEACandidateCAS>(n);
		
		String baseQID = question.getQID();
		// Removes the window suffix so the QID matches the base IDs of indexed documents, which
		// are stripped the same way below.
		int splitPos = baseQID.lastIndexOf("-split-");
		if (splitPos >= 0) {
			baseQID = baseQID.substring(0, splitPos);
		}
		
		int start = 0;
		// The search can return fewer than n hits, so the loop stops at whichever is smaller.
		int end = Math.min(n, hits.length);
		for (int i = start; i < end; i++) {
			Document doc = searcher.doc(hits[i].doc);
			
			String curQuestionText = doc.get("questionText");
			String QID = doc.get("QID");
			if (QID.contains("-split-")) {
				QID = QID.substring(0, QID.lastIndexOf("-split-"));
			}
			
			// When exact matches are not allowed, a hit is skipped if it comes from the same base
			// question or its text equals the query text. For example, query "q7-split-0" skips a
			// document with QID "q7-split-3".
			if (allowExactMatch 
					|| !(baseQID.equals(QID) || curQuestionText.toLowerCase().equals(line.toLowerCase()))) {
				// The candidate ID is its rank i in the hit list, so skipped hits leave gaps in
				// the numbering.
				WEAQuestion candiQuestion = new WEAQuestion(i + "", doc.get("QID"), doc.get("questionText"), 
							question.getDomain(), doc.get("PAUTIDs"));
				
				// Set polarity
				String polarity = "0";
				// Polarity becomes "1" if the candidate shares at least one PAUTID with the query
				// question. A question with no PAUTIDs leaves every candidate at "0".
				if ((question.getPAUTIDs() != null) && (!question.getPAUTIDs().isEmpty())) {
					for (String PAUTID : candiQuestion.getPAUTIDs()) {
						if (question.getPAUTIDs().contains(PAUTID)) {
							polarity = "1";
						}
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
	 * Search candidates for each question, split into overlapping sub-questions.
	 * @param indexPath
	 * @param questions
	 * @param n
	 * @param allowExactMatch
	 * @param max_length
	 * @return
	 * @throws IOException 
	 * @throws ParseException 
	 */
	public static List<WEAQuestionCAS> searchCandidatesForQuestions(String indexPath, List<WEAQuestion> questions, 
			int n, boolean allowExactMatch, int max_length) throws IOException, ParseException {
		
		String field = "questionText";
		
		// One reader serves every question and is closed only after the last search.
		IndexReader reader = DirectoryReader.open(FSDirectory.open(Paths.get(indexPath)));
		IndexSearcher searcher = new IndexSearcher(reader);
		
		// Whitespace tokenization keeps short words in the query.
		Analyzer analyzer = new WhitespaceAnalyzer();
		QueryParser parser = new QueryParser(field, analyzer);
		
		List<WEAQuestionCAS> searchResults = new ArrayList<WEAQuestionCAS>(questions.size());
		for (WEAQuestion question : questions) {
			// Windows are used only for searching; the results are stored against the original,
			// unsplit question.
			List<WEAQuestion> subquestions = splitQuestion(question, max_length);
			List<WEACandidateCAS> candidates = new ArrayList<WEACandidateCAS>();
			
			for (WEAQuestion subquestion : subquestions) {
				candidates.addAll(searchForOneQuestion(searcher, parser, subquestion, n, allowExactMatch));
			}
			WEAQuestionCAS questionCAS = new WEAQuestionCAS(question, candidates);
			searchResults.add(questionCAS);
		}
		reader.close();
		
		return searchResults;
	}
	
	public static List<WEAQuestion> splitQuestion(WEAQuestion question, int max_length) {
		List<WEAQuestion> subquestions = new ArrayList<WEAQuestion>();
		
		int move_step = max_length / 2;
		String QID = question.getQID();
		String text = question.getQuestionText();
		String PAUTIDs = question.getPAUTIDs().toString();
		
		String[] words = text.split("\\s+");
		int length = words.length;
		// Window count, start and end follow the same scheme as
		// readQuestionsFromCleanFile_split_withoverlap, but the words are joined with leading
		// spaces.
		int sent_num = NumUtils.upperBound(1.0f * length / move_step);
		for (int i = 0; i < sent_num; i++) {
			int start = i * move_step;
			int end = start + max_length;
			if (end > length) {
				end = length;
			}
			
			String cur_text = "";
			for (int j = start; j < end; j++) {
				cur_text += " " + words[j];
			}
			
			// The "-split-" marker is what searchForOneQuestion looks for to recover the base QID.
			WEAQuestion subquestion = new WEAQuestion("-1", QID + "-split-" + i, cur_text.trim(), "comp6", PAUTIDs);
			subquestions.add(subquestion);
		}
		
		return subquestions;
	}
	
	public static void build_index_with_split_files() throws IOException {
		String inpath = "/5mb/e/qaRanker01/competition6/data_6_1/learn2rank/train.sentence.clean.split";
		List<WEAQuestion> questions = new ArrayList<WEAQuestion>();
		BufferedReader inFile = IOUtils.build_UTF8_InputStream(inpath);
		String line = "";
		while ((line = inFile.readLine()) != null) {
			// Split-file lines have four fields: index, QID, text, PAUTIDs. Unlike the other
			// readers, this one does not trim the line first, and the index is kept as the
			// question's first constructor argument.
			String[] items = line.split("\t");
			String index = items[0];
			String QID = items[1];
			String text = items[2];
			String PAUTIDs = items[3];
			WEAQuestion question = new WEAQuestion(index, QID, text, "comp6", PAUTIDs);
			questions.add(question);
		}
		inFile.close();
		
		String index_path = "/5mb/e/qaRanker01/competition6/lucene/comp6_1_split";
		LuceneSearchComponent_6_1.buildIndex(index_path, questions, null);
	}
	
	public static void main(String[] args) throws IOException, ParseException {
		// Only the index from the pre-split file is built here; search and evaluation are not run.
		build_index_with_split_files();
		
		System.out.println("DONE!");
	}
}
