/*
 * Retrieves candidate documents from a Lucene index for factoid questions and labels each hit
 * correct when its raw text matches one of the question's answer regexes. Questions travel as (id,
 * text, pattern list) triples. searchForOneQuestion queries one of them and returns parallel lists
 * of polarity labels, document ids and texts, and searchCandidatesForQuestions applies it to a
 * list. parallelSearch splits the question file into batches run on a work queue, each with its
 * own index reader, merges their results under a one-permit semaphore, writes a rank list and
 * passes the merged results to UniformFormat.evaluate.
 */
package renviza.watson.wea.factoid;

import org.kohsuke.args4j.CmdLineException;
import org.kohsuke.args4j.CmdLineParser;
import org.kohsuke.args4j.Option;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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

import renviza.datastructure.Triple;
import renviza.threads.WorkQueue;
import renviza.util.IOUtils;
import renviza.util.NumUtils;
import renviza.util.StrUtils;
import renviza.watson.knn.UniformFormat;

public class SearchWithLuceneIndex {

	/**
	 * Read questions and patterns from input file
	 * 
	 * @param inpath
	 * @param removeNoAnswer
	 * @return List:QID, QuestionText(lowercase), AnswerPattern
	 * @throws Exception
	 */
	public static List<Triple<String, String, List<String>>> readQuestions_backup(String inpath,
			boolean removeNoAnswer) throws Exception {
		List<Triple<String, String, List<String>>> questions = new ArrayList<Triple<String, String, List<String>>>();
		BufferedReader inFile = IOUtils.build_UTF8_InputStream(inpath);
		String line = "";
		while ((line = inFile.readLine()) != null) {
			if (!line.startsWith("<Q>")) {
				continue;
			}
			// parse qid
			line = inFile.readLine().trim();
			String QID = line.substring(line.indexOf(">") + 1, line.lastIndexOf("<"));
			// parse text
			line = inFile.readLine();
			if (!line.startsWith("<QUE>")) {
				throw new Exception("Format error. Should be <QUE>");
			}
			String text = null;
			while (!(line = inFile.readLine()).startsWith("</QUE>")) {
				line = line.trim();
				if (text == null) {
					text = line;
					continue;
				} else {
					text += "\n" + line;
				}
			}
			text = StrUtils.removeSIREClassLabel(text);
			text = text.toLowerCase();

			// parse patterns
			line = inFile.readLine();
			if (!line.startsWith("<QPATS>")) {
				throw new Exception("Format error. Should be <QPATS>");
			}
			List<String> patterns = new ArrayList<String>();
			while (!(line = inFile.readLine()).startsWith("</QPATS>")) {
				line = line.trim();
				if (!line.startsWith("<QPAT>")) {
					throw new Exception("Format error. Should be <QPAT>");
				}
				String pattern = line.substring(line.indexOf(">") + 1, line.lastIndexOf("<"));
				pattern = "(^|\\s)(" + pattern + ")($|\\s)";
				patterns.add(pattern);
			}
			if (removeNoAnswer && patterns.isEmpty()) {
				continue;
			}
			questions.add(new Triple<String, String, List<String>>(QID, text, patterns));
		}
		inFile.close();
		return questions;
	}
	
	/**
	 * Builds the same triples from FactoidQuestion.readQuestions, dropping questions without
	 * patterns when removeNoAnswer is set.
	 */
	public static List<Triple<String, String, List<String>>> readQuestions_bak(String inpath,
			boolean removeNoAnswer) throws Exception {
		List<Triple<String, String, List<String>>> questions = new ArrayList<Triple<String, String, List<String>>>();
		
		List<FactoidQuestion> qs = FactoidQuestion.readQuestions(inpath);
		for (FactoidQuestion question : qs){
			String QID = question.getQID();
			String questionText = question.getQuestionText();
			List<String> patterns = question.getPatterns();
			if (removeNoAnswer && patterns.isEmpty()) {
				continue;
			}
			questions.add(new Triple<String, String, List<String>>(QID, questionText, patterns));
		}
		return questions;
	}

	/**
	 * Reads one question per tab-separated line: column 0 is the id, column 2 the text and column
	 * 3 an answer regex whose outer groups are stripped and rebuilt. The text is trimmed but not
	 * lowercased here.
	 */
	public static List<Triple<String, String, List<String>>> readQuestions(String inpath,
			boolean removeNoAnswer) throws Exception {
		List<Triple<String, String, List<String>>> questions = new ArrayList<Triple<String, String, List<String>>>();

		List<String> lines = IOUtils.readLines(inpath);
		for (String line : lines){
			String[] items = line.split("\t");
			String QID = items[0].trim();
			String questionText = items[2].trim();
			String curPattern = items[3].trim();
			// The two cuts keep what lies between the first and last groups: for
			// (^|\s)(paris|france)($|\s) the first ')' is at 5, so the text from 7 is
			// paris|france)($|\s), and ending one before its last '(' leaves paris|france.
			curPattern = curPattern.substring(curPattern.indexOf(")") + 2);
			curPattern = curPattern.substring(0, curPattern.lastIndexOf("(") - 1);
			// Each alternative is wrapped with Pattern.quote so regex characters inside it match
			// literally, e.g. (\s|^)(\Qparis\E|\Qfrance\E)(\W|$), which needs whitespace or the
			// start before a match and a non-word character or the end after it.
			String[] ps = curPattern.split("\\|");
			curPattern = null;
			for (String p : ps) {
				if (curPattern == null) {
					curPattern = Pattern.quote(p);
				} else {
					curPattern += "|" + Pattern.quote(p);
				}
			}
			curPattern = "(\\s|^)(" + curPattern + ")(\\W|$)";
			
			List<String> patterns = new ArrayList<String>();
			patterns.add(curPattern);
			if (removeNoAnswer && patterns.isEmpty()) {
				continue;
			}
			questions.add(new Triple<String, String, List<String>>(QID, questionText, patterns));
			
		}
		return questions;
	}

	/**
	 * Returns three lists of equal length, one entry per hit up to n: polarity "1" if the stored
	 * raw field matches any answer pattern, else "0"; the stored id; and the stored text.
	 */
	public static Triple<List<String>, List<String>, List<String>> searchForOneQuestion(IndexSearcher searcher,
			QueryParser parser, Triple<String, String, List<String>> question, int n, int maxWords) 
					throws ParseException, IOException {
	
		String QID = question.getFirst();
		String questionText = question.getSecond();
		List<String> answerPatterns = question.getThird();
		
		String pseudoWord = "aaabbbcccddd";	// dummy term appended to every query
		
		String line = String.join(" ", questionText);
		line = line.toLowerCase();
		
		/** Only use the first maxWords terms for a query **/
		String queryLine = line;
		// With 150 words and maxWords 100 the query is rebuilt from words 0 to 99 with a leading
		// space that the later trim removes; a question within the limit keeps its original
		// spacing.
		String[] words = queryLine.split("\\s+");
		if (words.length > maxWords){
			queryLine = "";
			for (int i=0; i < maxWords; i++){
				queryLine += " " + words[i];
			}
		}
		
		// QueryParser.escape makes query-syntax characters such as ? or : literal so they are not
		// read as operators; the dummy term is appended before escaping and becomes part of every
		// parsed query.
		Query query = parser.parse(QueryParser.escape(queryLine.trim() + " " + pseudoWord));

		TopDocs results = searcher.search(query, n);
		ScoreDoc[] hits = results.scoreDocs;

		List<String> polarities = new ArrayList<String>(n);
		List<String> aids = new ArrayList<String>(n);
		List<String> answers = new ArrayList<String>(n);
		
		int start = 0;
		// Math.min covers fewer hits than requested; no hits give three empty lists.
		int end = Math.min(n, hits.length);
		for (int i = start; i < end; i++) {
			Document doc = searcher.doc(hits[i].doc);
			String curID = doc.get("id");
			String text = doc.get("text");
			String rawtext = doc.get("raw");
			String polarity = "0";
			if (judgeAnswerWithPatterns(rawtext, answerPatterns)) {
				polarity = "1";
			}
			polarities.add(polarity);
			aids.add(curID);
			answers.add(text);
		}
		return new Triple<List<String>, List<String>, List<String>>(polarities, aids, answers);
	}

	/**
	 * Search candidate answers for a batch of questions 
	 * 
	 * @param searcher
	 * @param parser
	 * @param questions
	 * @param n
	 * @return list:QID-polarities-aids
	 * @throws IOException
	 * @throws ParseException
	 */
	public static List<Triple<String, List<String>, List<String>>> searchCandidatesForQuestions(IndexSearcher searcher,
			QueryParser parser, List<Triple<String, String, List<String>>> questions, int n, int maxWords)
			throws IOException, ParseException {
		// Runs the questions one by one in list order and keeps only polarities and ids, dropping
		// the document texts.
		List<Triple<String, List<String>, List<String>>> qid_polarity_aids_list = new ArrayList<Triple<String, List<String>, List<String>>>();
		for (int i = 0; i < questions.size(); i++) {
			Triple<String, String, List<String>> question = questions.get(i);
			String QID = question.getFirst();
			Triple<List<String>, List<String>, List<String>> result = searchForOneQuestion(searcher, parser, question, n,
					maxWords);
			List<String> polarities = result.getFirst();
			List<String> aids = result.getSecond();
			qid_polarity_aids_list.add(new Triple<String, List<String>, List<String>>(QID, polarities, aids));
		}

		return qid_polarity_aids_list;
	}

	public static void parallelSearch(final String indexPath, final String inPath, final String outPath, final int n,
			final boolean removeNoAnswer) throws Exception {
		System.out.print("Reading questions ... ");
		final List<Triple<String, String, List<String>>> questions = readQuestions(inPath, removeNoAnswer);
		System.out.println("DONE!");
		System.out.println("Question size: " + questions.size());

		final List<Triple<String, List<String>, List<String>>> qid_polarity_aids_list = new ArrayList<Triple<String, List<String>, List<String>>>();

		// A single-permit semaphore serves as a lock around the shared result list, a plain
		// ArrayList that several workers append to.
		final Semaphore semaphore = new Semaphore(1);
		// Set by any worker whose search throws IOException or ParseException; it is checked only
		// after all batches have run.
		final AtomicBoolean batchFailed = new AtomicBoolean(false);
		int numThreads = Runtime.getRuntime().availableProcessors();
		numThreads = 10;
		System.out.println("Current available processors: " + numThreads);

		// With 95 questions and a batch size of 10, the batches cover [0,10) through [90,95); a
		// batch whose start is at or past the question count is skipped.
		int batchSize = NumUtils.upperBound((float) questions.size() / numThreads);


		WorkQueue wq = new WorkQueue(numThreads);

		for (int i = 0; i < numThreads; i++) {
			int start = i * batchSize;
			if (start >= questions.size()) {
				continue;
			}
			int end = start + batchSize;
			if (end > questions.size()) {
				end = questions.size();
			}

			// Copied into final locals so the anonymous Runnable can capture the range and batch
			// number.
			final int fstart = start, fend = end;

			final int curBatch = i;

			wq.execute(new Runnable() {
				@Override
				public void run() {
					try {
						String field = "text";
						// Each batch opens its own directory and reader, so no searcher is shared
						// between threads; the finally block closes both even when the search
						// throws.
						FSDirectory directory = FSDirectory.open(Paths.get(indexPath));
						IndexReader reader = null;
						List<Triple<String, List<String>, List<String>>> cur_qid_polarity_aids_list;
						try {
							reader = DirectoryReader.open(directory);
							IndexSearcher searcher = new IndexSearcher(reader);
							Analyzer analyzer = new WhitespaceAnalyzer();
							QueryParser parser = new QueryParser(field, analyzer);

							List<Triple<String, String, List<String>>> curQuestions = new ArrayList<Triple<String, String, List<String>>>();
							for (int j = fstart; j < fend; j++) {
								curQuestions.add(questions.get(j));
							}

							// Batches cap queries at 500 words, while SearchInterface passes 100.
							cur_qid_polarity_aids_list = searchCandidatesForQuestions(
									searcher, parser, curQuestions, n, 500);
						} finally {
							if (reader != null) {
								reader.close();
							}
							directory.close();
						}

						try {
							// Whole batches are appended in the order they finish, so the merged
							// list is grouped by batch, but the batches themselves can come in any
							// order.
							semaphore.acquire();
							qid_polarity_aids_list.addAll(cur_qid_polarity_aids_list);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						semaphore.release();

					} catch (IOException e) {
						batchFailed.set(true);
						e.printStackTrace();
					} catch (ParseException e) {
						batchFailed.set(true);
						e.printStackTrace();
					}
				}
			});

		}
		wq.finishWork();
		// A failed batch throws here, before the output file is opened, so no partial rank list is
		// written.
		if (batchFailed.get()) {
			throw new IOException("Search failed for at least one batch of questions");
		}

		String ranklistPath = outPath;
		BufferedWriter ranklistFile = IOUtils.build_UTF8_OutputStream(ranklistPath);
		for (int i = 0; i < qid_polarity_aids_list.size(); i++) {
			Triple<String, List<String>, List<String>> curCandidates = qid_polarity_aids_list.get(i);
			String QID = curCandidates.getFirst();
			List<String> polarities = curCandidates.getSecond();
			List<String> aids = curCandidates.getThird();

			// Questions with no hits are left out of the file; each other question is written as
			// its id line, one polarity<TAB>id line per hit, then a blank line.
			if (polarities.isEmpty()) {
				continue;
			}

			ranklistFile.write(QID + "\n");
			for (int j = 0; j < polarities.size(); j++) {
				ranklistFile.write(polarities.get(j) + "\t" + aids.get(j) + "\n");
			}
			ranklistFile.write("\n");
		}
		ranklistFile.close();

		// Evaluation receives the full merged list, including questions that had no hits.
		UniformFormat.evaluate(qid_polarity_aids_list);
	}

	/**
	 * Compiles the pattern afresh on every call, case-insensitively, and reports whether it occurs
	 * anywhere in the text.
	 */
	public static boolean judgeAnswerWithPattern(String text, String p) {
		Pattern pattern = Pattern.compile(p, Pattern.CASE_INSENSITIVE);
		Matcher matcher = pattern.matcher(text);
		if (matcher.find()) {
			return true;
		}
		return false;
	}

	/**
	 * Stops at the first matching pattern; an empty list yields false, so every hit for a question
	 * without patterns is labelled "0".
	 */
	public static boolean judgeAnswerWithPatterns(String text, List<String> patterns) {
		for (String p : patterns) {
			if (judgeAnswerWithPattern(text, p)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Collects every non-overlapping match of one pattern, in text order.
	 */
	public static List<String> findChunks(String text, String p) {
		Pattern pattern = Pattern.compile(p, Pattern.CASE_INSENSITIVE);
		Matcher matcher = pattern.matcher(text);
		List<String> listMatches = new ArrayList<String>();
		while (matcher.find()) {
			listMatches.add(matcher.group(0));
		}
		return listMatches;
	}

	/**
	 * Merges the matches of all patterns, trimmed, keeping only the first occurrence of each
	 * chunk: " paris" from one pattern and "paris " from another become a single "paris".
	 */
	public static List<String> findChunks(String text, List<String> patterns) {
		List<String> listMatches = new ArrayList<String>();
		for (String p : patterns) {
			List<String> curChunks = findChunks(text, p);
			for (String chunk : curChunks) {
				chunk = chunk.trim();
				if (!listMatches.contains(chunk)) {
					listMatches.add(chunk);
				}
			}
		}
		return listMatches;
	}

	@Option(name = "-index", usage = "path for the index file.", required = true)
	public String indexPath = null;

	@Option(name = "-in", usage = "path for the input question file.", required = true)
	public String inPath = null;

	@Option(name = "-out", usage = "path for the output files.", required = true)
	public String outPath = null;

	/**
	 * When set, questions whose pattern list is empty are dropped.
	 */
	@Option(name = "-removeNoAnswer")
	public boolean removeNoAnswer = false;

	/**
	 * Number of hits retrieved per question.
	 */
	@Option(name = "-kbest")
	public int kbest = 1000;

	/**
	 * A parse error prints the usage and exits with -1; otherwise "DONE!" is printed only if
	 * parallelSearch returns without throwing.
	 */
	public static void main(String[] args) throws Exception {

		SearchWithLuceneIndex cmdOptions = new SearchWithLuceneIndex();
		CmdLineParser cmdParser = new CmdLineParser(cmdOptions);
		try {
			cmdParser.parseArgument(args);
		} catch (CmdLineException e) {
			e.printStackTrace();
			System.out.println("---------------Search Candidate Answers for a Question File---------------");
			System.out.println("Usages:");
			cmdParser.printUsage(System.out);
			System.out.println("----------------------------------------------------------------------");
			System.exit(-1);
		}

		parallelSearch(cmdOptions.indexPath, cmdOptions.inPath, cmdOptions.outPath, cmdOptions.kbest,
				cmdOptions.removeNoAnswer);


		System.out.println("DONE!");
	}

}
