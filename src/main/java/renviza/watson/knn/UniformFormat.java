package renviza.watson.knn;

import org.kohsuke.args4j.Option;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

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

import renviza.datastructure.Pair;
import renviza.datastructure.Triple;
import renviza.threads.WorkQueue;
import renviza.util.IOUtils;
import renviza.util.NumUtils;
import renviza.util.StrUtils;

/**
 * Convert tab separated format to UIMA XML format.
 * 
 *
 */
public class UniformFormat {

	/**
	 * Transform adhoc format to uniform format:
	 * format in: <[label]\t[text]>
	 * format out: xml format
	 * 
	 * @param inpath
	 * @param outpath
	 * @param idPrefix
	 * @throws Exception
	 */
	public static void tsv2xml(String inpath, String outpath, String idPrefix) throws Exception {
		BufferedReader inFile = IOUtils.build_UTF8_InputStream(inpath);
		BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outpath);
		
		String line = "";
		int num = 0;
		while ((line = inFile.readLine()) != null) {
			String[] items = line.trim().split("\t");
			String label = items[0];
			String text = items[1];

			String id = idPrefix + "-" + num;
			// write to file
			outFile.write("<document>\n");
			outFile.write("<id>" + id + "</id>\n");
			outFile.write("<answerkeys>" + label + "</answerkeys>\n");
			outFile.write("<text>\n");
			outFile.write(text.trim() + "\n");
			outFile.write("</text>\n");
			outFile.write("</document>\n");
			num++;
		}
		
		inFile.close();
		outFile.close();
	}
	
	/**
	 * Transform adhoc format to uniform format:
	 * format in: <[id]\t[text]\t[label]>
	 * format out: xml format
	 * 
	 * @param inpath
	 * @param outpath
	 * @throws Exception
	 */
	public static void tsv2xml(String inpath, String outpath) throws Exception {
		BufferedReader inFile = IOUtils.build_UTF8_InputStream(inpath);
		BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outpath);
		
		String line = "";
		while ((line = inFile.readLine()) != null) {
			String[] items = line.trim().split("\t");
			String id = items[0];
			String text = items[1];
			String label = items[2];

			// write to file
			outFile.write("<document>\n");
			outFile.write("<id>" + id + "</id>\n");
			outFile.write("<answerkeys>" + label + "</answerkeys>\n");
			outFile.write("<text>\n");
			outFile.write(text.trim() + "\n");
			outFile.write("</text>\n");
			outFile.write("</document>\n");
		}
		
		inFile.close();
		outFile.close();
	}
	
	/**
	 * Build a lucene format document for building index.
	 * The input is uniform format of a collect of documents (e.g., technotes or questions)
	 * The output is lucene format for building.
	 * 
	 * 
	 * @param documentPath
	 * @param trainPath
	 * @param outPath
	 * @throws Exception
	 */
	public static void build_a_document_collect_for_lucene_index(String documentPath, String trainPath, String outPath) throws Exception {
		build_a_document_collect_for_lucene_index(documentPath, trainPath, outPath, 100);
	}
	
	/**
	 * Build a lucene format document for building index.
	 * The input is uniform format of a collect of documents (e.g., technotes or questions)
	 * The output is lucene format for building.
	 * 
	 * Documents are chunked into overlapping windows of passage_len words,
	 * at most six passages per document.
	 * 
	 * @param documentPath
	 * @param trainPath
	 * @param outPath
	 * @param passage_len
	 * @throws Exception
	 */
	public static void build_a_document_collect_for_lucene_index(String documentPath, String trainPath, String outPath, int passage_len) throws Exception {
		List<Triple<String, List<String>, List<String>>> allTechnotes = readDocuments(documentPath);
		List<Triple<String, List<String>, List<String>>> allQuestions = readDocuments(trainPath);
		allTechnotes.addAll(allQuestions);
		BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outPath);
		
		for (Triple<String, List<String>, List<String>> document: allTechnotes) {
			String id = document.getFirst();
			List<String> texts = document.getSecond();
			List<String> answerKeys = document.getThird();
			
			String fullText = String.join(" ", texts);
			String[] words = fullText.split("\\s+");
			int step = passage_len / 2;
			
			int sub_id = 0;
			boolean isEnd = false;
			for (int i = 0; i < words.length && sub_id <= 5; i +=step, sub_id++) {
				int end = i + passage_len;
				if (end > words.length) {
					end = words.length;
					isEnd = true;
				}
				
				// got current passage 
				String curPassage = "";
				for (int j = i; j < end; j++) {
					curPassage += " " + words[j]; 
				}
				
				// write to file
				outFile.write("<document>\n");
				outFile.write("<id>" + id + "-" + sub_id + "</id>\n");
				outFile.write("<answerkeys>" + String.join(" ", answerKeys).trim() + "</answerkeys>\n");
				outFile.write("<text>\n");
				outFile.write(clean(curPassage.trim()) + "\n");
				outFile.write("</text>\n");
				outFile.write("</document>\n");
				
				if (isEnd) {
					break;
				}
			}
		}
		
		outFile.close();
	}
	
	/**
	 * Read a collect of train/test questions/passages from files.
	 * 
	 * @param inpath
	 * @return
	 * @throws Exception
	 */
	public static List<Triple<String, List<String>, List<String>>> readDocuments(String inpath)
			throws Exception {
		List<Triple<String, List<String>, List<String>>> allQuestions = new ArrayList<Triple<String, List<String>, List<String>>>();

		BufferedReader inFile = IOUtils.build_UTF8_InputStream(inpath);
		String line = "";
		while ((line = inFile.readLine()) != null) {
			if (!line.startsWith("<document>"))
				continue;

			line = inFile.readLine();
			if (!line.startsWith("<id>"))
				throw new Exception("Format error. Should be <id></id>");
			String id = line.substring(line.indexOf(">") + 1, line.lastIndexOf("<"));

			line = inFile.readLine();
			if (!line.startsWith("<answerkeys>"))
				throw new Exception("Format error. Should be <answerkeys></answerkeys>");
			String keysString = line.substring(line.indexOf(">") + 1, line.lastIndexOf("<"));
			List<String> answerKeys = null;
			if (keysString == null || keysString.isEmpty()) {
				answerKeys = new ArrayList<String>();
			} else {
				answerKeys = Arrays.asList(keysString.trim().split("\\s+"));
			}

			List<String> texts = new ArrayList<String>();
			while (!(line = inFile.readLine()).startsWith("</document>")) {
				if (line.startsWith("<"))
					continue;

				texts.add(line);
			}

			Triple<String, List<String>, List<String>> curQuestion = new Triple<String, List<String>, List<String>>(id, texts, answerKeys);
			allQuestions.add(curQuestion);
		}
		inFile.close();

		return allQuestions;
	}
	
	/**
	 * Concatenate words and remove adjacent repetition of words. 
	 * 
	 * @param text
	 * @return
	 */
	public static String clean(String text) {
		String[] words = text.split("\\s+");
		String outString = "";
		String preWord = "";
		for (String word: words) {
			if ( word.equals(preWord) )
				continue;
			
			outString += " " + word;
			preWord = word;
		}
		
		return outString.trim();
	}
	
	/**
	 * Dump a lot of documents to local disk.
	 * 
	 * @param allDocuments
	 * @param outPath
	 * @throws IOException
	 */
	public static void dumpDocuments(List<Triple<String, List<String>, List<String>>> allDocuments, String outPath) throws IOException {
		BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outPath);
		for (Triple<String, List<String>, List<String>> document: allDocuments) {
			String id = document.getFirst();
			List<String> texts = document.getSecond();
			List<String> answerKeys = document.getThird();
			// write to file
			outFile.write("<document>\n");
			outFile.write("<id>" + id + "</id>\n");
			outFile.write("<answerkeys>" + String.join(" ", answerKeys).trim() + "</answerkeys>\n");
			outFile.write("<text>\n");
			String text = clean(String.join(" ", texts));
			outFile.write(text + "\n");
			outFile.write("</text>\n");
			outFile.write("</document>\n");
		}
		
		outFile.close();
	}
	
	/**
	 * Build an index by reading passages file.
	 * 
	 * @param indexPath
	 * @param passagePath
	 * @throws Exception 
	 */
	public static void buildLuceneIndex(String indexPath, String passagePath) throws Exception {

		// read all passages from file
		List<Triple<String, List<String>, List<String>>> passages = readDocuments(passagePath);
		System.out.println("Number of passages is " + passages.size());
		buildLuceneIndex(indexPath, passages);
	}

	/**
	 * Build a lucene index from input documents
	 * 
	 * @param indexPath
	 * @param allTrainQuestions
	 */
	public static void buildLuceneIndex(
			String indexPath,
			List<Triple<String, List<String>, List<String>>> allTrainQuestions) {
		Date start = new Date();
		try {
			System.out.println("Indexing to directory '" + indexPath + "'...");

			Directory dir = FSDirectory.open(Paths.get(indexPath));
			Analyzer analyzer = new WhitespaceAnalyzer();
			IndexWriterConfig iwc = new IndexWriterConfig(analyzer);
			iwc.setOpenMode(IndexWriterConfig.OpenMode.CREATE);

			IndexWriter writer = new IndexWriter(dir, iwc);

			// for each question in training set
			for (Triple<String, List<String>, List<String>> question : allTrainQuestions) {
				Document doc = new Document();

				doc.add(new StringField("id", question.getFirst(), Field.Store.YES));
				doc.add(new StringField("answerkeys", String.join(" ", question.getThird()), Field.Store.YES));
				doc.add(new TextField("text", StrUtils.concatenate(question.getSecond()).toLowerCase(), Field.Store.YES));

				// add doc to index
				writer.addDocument(doc);
			}
			writer.close();

			Date end = new Date();
			System.out.println(end.getTime() - start.getTime() + " total milliseconds");

		} catch (IOException e) {
			System.out.println(" caught a " + e.getClass() + "\n with message: " + e.getMessage());
			throw new RuntimeException(e);
		}
	}	
	
	/**
	 * Search for one question, return key: O/1, Value: answer ID.
	 * 
	 * @param searcher
	 * @param parser
	 * @param question
	 * @param n: max number of results
	 * @param allowExactMatch: True if allow exact match of question text
	 * @return
	 * @throws ParseException
	 * @throws IOException
	 */
	public static Pair<List<String>, List<String>> searchForOneQuestion(IndexSearcher searcher, 
			QueryParser parser,
			Triple<String, List<String>, List<String>> question,
			int n,
			boolean allowExactMatch) throws ParseException, IOException {
		return searchForOneQuestion(searcher, parser, question, n, allowExactMatch, 500);
	}

	/**
	 * Search for one question, return key: O/1, Value: answer ID.
	 * 
	 * @param searcher
	 * @param parser
	 * @param question
	 * @param n: max number of results
	 * @param allowExactMatch: True if allow exact match of question text
	 * @param maxWords: max number of words, only the first maxWords words of a long question are used
	 * @return
	 * @throws ParseException
	 * @throws IOException
	 */
	public static Pair<List<String>, List<String>> searchForOneQuestion(IndexSearcher searcher, 
			QueryParser parser,
			Triple<String, List<String>, List<String>> question,
			int n,
			boolean allowExactMatch,
			int maxWords) throws ParseException, IOException {
		String questionID = question.getFirst();
		List<String> questionText = question.getSecond();
		List<String> questionAIDs = question.getThird();
		
		// create query; the pseudo word keeps the query from being empty
		String pseudoWord = "aaabbbcccddd";
		String line = String.join(" ", questionText).toLowerCase();
		String queryLine = line;
		String[] words = queryLine.split("\\s+");
		if (words.length > maxWords) {
			queryLine = "";
			for (int i = 0; i < maxWords; i++) {
				queryLine += " " + words[i];
			}
		}
		Query query = parser.parse(QueryParser.escape(queryLine.trim() + " " + pseudoWord));

		// get top n hits
		TopDocs results = searcher.search(query, n);
		ScoreDoc[] hits = results.scoreDocs;

		// search result
		List<String> polarities = new ArrayList<String>(n);	// 0/1 positive or negative
		List<String> aids = new ArrayList<String>(n);		// answer IDs

		int start = 0;
		int end = Math.min(n, hits.length);

		for (int i = start; i < end; i++) {
			Document doc = searcher.doc(hits[i].doc);

			// not consider the same question
			String curID = doc.get("id");
			if (allowExactMatch
					|| (!questionID.equals(curID)
							&& !curID.startsWith(questionID) 
							&& !StrUtils.concatenate(doc.get("text")).toLowerCase().equals(line.toLowerCase())
						)
			) {
				List<String> curAIDs = Arrays.asList(doc.get("answerkeys").trim().split("\\s+"));
				String polarity = "0";
				for (String curAID : curAIDs) {
					if (questionAIDs.contains(curAID)) {
						polarity = "1";
						break;
					}
				}

				polarities.add(polarity);
				aids.add(curID);
			}
		}
		
		return new Pair<List<String>, List<String>>(polarities, aids);
	}
	
	/**
	 * Search for neighbors passages for a collect of questions.
	 * Here questions are parameters maybe passages.
	 * The returned result will combine all results together.
	 * 
	 * @param searcher
	 * @param parser
	 * @param questions
	 * @param n
	 * @param allowExactMatch
	 * @return
	 * @throws IOException 
	 * @throws ParseException 
	 */
	public static List<Triple<String, List<String>, List<String>>> searchCandidatesForQuestions(IndexSearcher searcher,
			QueryParser parser,
			List<Triple<String, List<String>, List<String>>> questions,
			int n,
			boolean allowExactMatch) throws IOException, ParseException {
		return searchCandidatesForQuestions(searcher, parser, questions, n, allowExactMatch, 500);
	}
	
	/**
	 * Search for neighbors passages for a collect of questions.
	 * Here questions are parameters maybe passages.
	 * The returned result will combine all results together.
	 * 
	 * @param searcher
	 * @param parser
	 * @param questions
	 * @param n
	 * @param allowExactMatch
	 * @param maxWords
	 * @return
	 * @throws IOException 
	 * @throws ParseException 
	 */
	public static List<Triple<String, List<String>, List<String>>> searchCandidatesForQuestions(IndexSearcher searcher,
			QueryParser parser,
			List<Triple<String, List<String>, List<String>>> questions,
			int n,
			boolean allowExactMatch,
			int maxWords) throws IOException, ParseException {
		List<Triple<String, List<String>, List<String>>> searchResults = new ArrayList<Triple<String, List<String>, List<String>>>(questions.size());
		for (int i = 0; i < questions.size(); i++) {
			if ( i % 100 == 0) {
				System.out.print(i + " ");
			}

			Triple<String, List<String>, List<String>> question = questions.get(i);
			Pair<List<String>, List<String>> candidates = searchForOneQuestion(searcher, parser, question, n, allowExactMatch, maxWords);
			searchResults.add(new Triple<String, List<String>, List<String>>(question.getFirst(), candidates.getFirst(), candidates.getSecond()));
		}
		System.out.println("DONE!");
		
		return searchResults;
	}
	
	/**
	 * Search for neighbors passages for a collect of questions.
	 * Here questions are parameters maybe passages.
	 * 
	 * This version is for parallel search and output result to a file.
	 * 
	 * @param searcher
	 * @param parser
	 * @param questions
	 * @param n
	 * @param allowExactMatch
	 * @param outPath
	 * @throws IOException 
	 * @throws ParseException 
	 */
	public static void searchCandidatesForQuestions(IndexSearcher searcher,
			QueryParser parser,
			List<Triple<String, List<String>, List<String>>> questions,
			int n,
			boolean allowExactMatch,
			String outPath) throws IOException, ParseException {
		int maxWords = 500;
		BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outPath);
		
		for (int i = 0; i < questions.size(); i++) {
			if ( i % 100 == 0) {
				System.out.print(i + " ");
			}
			
			Triple<String, List<String>, List<String>> question = questions.get(i);
			Pair<List<String>, List<String>> candidates = searchForOneQuestion(searcher, parser, question, n, allowExactMatch, maxWords);
			
			// format
			// CODE\n
			// 0/1\tAnswerID\n
			outFile.write(question.getFirst() + "\n");
			List<String> polarities = candidates.getFirst();
			List<String> aids = candidates.getSecond();
			for (int j = 0; j < polarities.size(); j++) {
				outFile.write(polarities.get(j) + "\t" + aids.get(j) + "\n");
			}
			outFile.write("\n");
		}
		
		outFile.close();
		System.out.println("DONE!");
	
	}

	/**
	 * Output search result to a file.
	 * 
	 * @param searchResults
	 * @param outPath
	 * @throws IOException
	 */
	public static void outputRankList(List<Triple<String, List<String>, List<String>>> searchResults, String outPath) throws IOException 
	{
		BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outPath);
		// foreach question in test set
		for (int i = 0; i < searchResults.size(); i++) {
			Triple<String, List<String>, List<String>> candidates = searchResults.get(i);
			// format
			// CODE\n
			// 0/1\tAnswerID\n
			outFile.write(candidates.getFirst() + "\n");
			List<String> polarities = candidates.getSecond();
			List<String> aids = candidates.getThird();
			for (int j = 0; j < polarities.size(); j++) {
				outFile.write(polarities.get(j) + "\t" + aids.get(j) + "\n");
			}
			outFile.write("\n");
		}
		outFile.close();
	}
	
	/**
	 * Read search result from file
	 * 
	 * @param inpath
	 * @return
	 * @throws IOException
	 */
	public static List<Triple<String, List<String>, List<String>>> readRankList(String inpath) throws IOException {
		return readRankList(inpath, 1000, false);
	}
	
	
	/**
	 * Read search result from file. 
	 * Only return TOP-n candidates.
	 * 
	 * @param inpath
	 * @param n
	 * @param removeAllNegative: Remove question if all candidates are negative.
	 * @return
	 * @throws IOException
	 */
	public static List<Triple<String, List<String>, List<String>>> readRankList(String inpath, int n, boolean removeAllNegative) throws IOException {
		return readRankList(inpath, n, removeAllNegative, false);
	}
	
	/**
	 * Read search result from file. 
	 * Only return TOP-n candidates.
	 * If keepAllCorrect is set and there are no positive answers among TOP-n, but there is a positive answer in further positions,
	 * the first such positive answer will be kept.
	 * 
	 * @param inpath
	 * @param n
	 * @param removeAllNegative: Remove question if all candidates are negative.
	 * @param keepAllCorrect
	 * @return
	 * @throws IOException
	 */
	public static List<Triple<String, List<String>, List<String>>> readRankList(String inpath, int n, boolean removeAllNegative, boolean keepAllCorrect) throws IOException {
		BufferedReader inFile = IOUtils.build_UTF8_InputStream(inpath);
		List<Triple<String, List<String>, List<String>>> allQuestions = new ArrayList<Triple<String, List<String>, List<String>>>();
		
		String line = "";
		while ( (line = inFile.readLine()) != null) {
			String id = line;
			List<String> aids = new ArrayList<String>();
			List<String> polarities = new ArrayList<String>();
			
			boolean hasCorrect = false;
			int num = 0;
			while ( !(line = inFile.readLine()).isEmpty() ) {
				String[] items = line.split("\t");
				String polarity = items[0];
				String aid = items[1];
				if (num < n) {
					if (polarity.equals("1")) {
						hasCorrect = true;
					}
					aids.add(aid);
					polarities.add(polarity);
				} else {
					// if there are no positive candidates among top-n,
					// but later there are positive candidates,
					// add the first later positive candidate
					if (!hasCorrect && keepAllCorrect && polarity.equals("1")) {
						aids.add(aid);
						polarities.add(polarity);
						hasCorrect = true;
					} 
				}
				
				num++;
			}
			
			// need to remove the question if all candidates are negative.
			if (removeAllNegative && !hasCorrect) {
				continue;
			}
			
			allQuestions.add(new Triple<String, List<String>, List<String>>(id, polarities, aids));
		}
		
		inFile.close();
		return allQuestions;
	}
	
	/**
	 * Read a collect of ranklists with same prefix.
	 * These files has format [prefix]*
	 * 
	 * @param ranklistPrefix
	 * @param n
	 * @param removeAllNegative
	 * @return
	 * @throws IOException
	 */
	public static List<Triple<String, List<String>, List<String>>> readRankListByPrefix(String ranklistPrefix, int n, boolean removeAllNegative) throws IOException {
		String basePath = ranklistPrefix.substring(0, ranklistPrefix.lastIndexOf("/"));
		String prefix = ranklistPrefix.substring(ranklistPrefix.lastIndexOf("/")+1);

		List<Triple<String, List<String>, List<String>>> allRanklist = new ArrayList<Triple<String, List<String>, List<String>>>();
		File inDir = new File(basePath);
		String[] filenames = inDir.list();
		for (int i = 0; i < filenames.length; i++) {
			if ( filenames[i].startsWith(prefix) ) {
				String inpath = basePath + "/" + filenames[i];
				System.out.println(inpath);
				List<Triple<String, List<String>, List<String>>> curRanklist = readRankList(inpath, n, removeAllNegative);
				allRanklist.addAll(curRanklist);
			}
		}
		
		System.out.println(allRanklist.size());
		return allRanklist;
	}
	
	/**
	 * Calculate top-n accuracy of data set questions.
	 * 
	 * 
	 * @param questions: 
	 * 			a collect of questions with search result.
	 * 			key for positive or negative answer.
	 * 			value: answer IDs
	 * @param n: top n to consider
	 * @return
	 */
	public static float accuacy(List<Triple<String, List<String>, List<String>>> questions, int n) {
		int total = questions.size();	// question number
		int correct = 0;				// question number that contains positive keys in TOP-n

		// for each question in dev set
		for (Triple<String, List<String>, List<String>> question : questions) {
			List<String> polarities = question.getSecond();
			
			// only consider the top n candidates
			for (int i = 0; i < n && i < polarities.size(); i++) {
				// if positive answer included in final set
				if ( polarities.get(i).equals("1") ) {
					correct++;
					break;
				}
			}
		}

		return (float) correct / total * 100.0f;
	}
	
	/**
	 * Calculate top-K accuracy for different K
	 * 
	 * @param allQuestions
	 */
	public static void evaluate(List<Triple<String, List<String>, List<String>>> allQuestions) {
		List<Integer> topKs = Arrays.asList(new Integer[]{1, 2, 3, 4, 5, 10, 20, 50, 100, 200, 500, 1000});
		for (int topK : topKs) {
			double acc = accuacy(allQuestions, topK);
			System.out.println("top-" + topK + "\t" + String.format("%.2f", acc));
		}
	}

	
	/**
	 * Calculate top-K accuracy for different K
	 * @param indexPath
	 * @param questionPath
	 * @throws Exception
	 */
	public static void evaluate(String indexPath, String questionPath) throws Exception {
		// load and parse test questions
		List<Triple<String, List<String>, List<String>>> questions = readDocuments(questionPath);

		// read index
		System.out.print("Loading indexer ... ");
		// prepare things for search
		String field = "text";
		IndexReader reader = DirectoryReader.open(FSDirectory.open(Paths.get(indexPath)));
		IndexSearcher searcher = new IndexSearcher(reader);
		Analyzer analyzer = new WhitespaceAnalyzer();
		QueryParser parser = new QueryParser(field, analyzer);
		System.out.println("DONE!");

		// search for questions
		int n = 1000;	// top n related candidates
		boolean allowExactMatch = true;
		List<Triple<String, List<String>, List<String>>> curResults = searchCandidatesForQuestions(
				searcher, parser, questions, n, allowExactMatch);

		// evaluate on test set
		evaluate(curResults);
	}
	
	/**
	 * Read ranklist from raw search file.
	 * Check topK accuracy.
	 * 
	 * @param ranklistPrefix
	 * @throws IOException 
	 */
	public static void evaluate(String ranklistPrefix) throws IOException {
		// load search result
		List<Triple<String, List<String>, List<String>>> allRanklist = readRankListByPrefix(ranklistPrefix, 1000, false);

		// evaluate on test set
		evaluate(allRanklist);
	}
	
	/**
	 * Parallel search of questions.
	 * 
	 * @param indexPath
	 * @param inPath
	 * @param outPath
	 * @param n
	 * @param allowExactMatch
	 * @throws Exception
	 */
	public static void parallelSearch(
			String indexPath,	// index for search 
			String inPath,		// questions to be searched
			String outPath,		// output search result to a file
			int n,				// TOP-n
			boolean allowExactMatch // allow same questions
			) throws Exception {
		// load and parse test questions
		System.out.print("Reading questions ... ");
		List<Triple<String, List<String>, List<String>>> questions = readDocuments(inPath);
		System.out.println("DONE!");
		
		// 1. Get available processors
		int numThreads = Runtime.getRuntime().availableProcessors();
		System.out.println("Current available processors: " + numThreads);
		int batchSize = NumUtils.upperBound((float) questions.size() / numThreads);
		
		// 2. Parallel search
		final AtomicBoolean failed = new AtomicBoolean(false);
		WorkQueue wq = new WorkQueue(numThreads);
		for (int i = 0; i < numThreads; i++) {
			int start = i * batchSize;
			if (start >= questions.size())
				continue;
			
			final int fstart = start;
			int end = start + batchSize;
			if (end > questions.size())
				end = questions.size();
			
			final int fend = end;
			final int curBatch = i;
			
			Runnable task = new Runnable() {
				@Override
				public void run() {
					try {
						// read index
						String field = "text";
						IndexReader reader = DirectoryReader.open(FSDirectory.open(Paths.get(indexPath)));
						try {
						IndexSearcher searcher = new IndexSearcher(reader);
						Analyzer analyzer = new WhitespaceAnalyzer();
						QueryParser parser = new QueryParser(field, analyzer);
						
						String outpath = outPath + ".batch-" + curBatch;
						List<Triple<String, List<String>, List<String>>> curQuestions = new ArrayList<Triple<String, List<String>, List<String>>>();
						for (int j = fstart; j < fend; j++) {
							curQuestions.add(questions.get(j));
						}
						
						// search for the questions of this batch and write them to the batch file
						searchCandidatesForQuestions(searcher, parser, curQuestions, n, allowExactMatch, outpath);
						
						} finally {
							reader.close();
						}
					} catch (IOException e) {
						failed.set(true);
						e.printStackTrace();
					} catch (ParseException e) {
						failed.set(true);
						e.printStackTrace();
					}
				}
			};
			
			// run
			wq.execute(task);
		}
		
		wq.finishWork();
		if (failed.get())
			throw new IOException("A search batch failed; " + outPath + " was not written.");
		
		// 3. Merge all files
		IOUtils.mergeAllFiles(outPath + ".batch-", outPath, true);
	}
	
	/**
	 * Only keep TOP-n search result on input ranklist.
	 * 
	 * @param inpath
	 * @param outpath
	 * @param n
	 * @param removeAllNegative
	 * @throws IOException
	 */
	public static void only_keep_topk(String inpath, String outpath, int n, boolean removeAllNegative) throws IOException {
		// read all train questions from file
		List<Triple<String, List<String>, List<String>>> allTrainQuestions = readRankList(inpath, n, removeAllNegative);
		// write to file
		outputRankList(allTrainQuestions, outpath);
	}
	
	/**
	 * Read a large set of ranklist, keep TOP-n of each ranklist.
	 * Could ensure one positive sample is kept for each question.
	 * 
	 * @param prefix
	 * @param outpath
	 * @param n
	 * @param removeAllNegative
	 * @param keepAtLeastOnePositive
	 * @throws IOException
	 */
	public static void filter_ranklist(
			String prefix,
			String outpath,
			int n,
			boolean removeAllNegative,
			boolean keepAtLeastOnePositive) throws IOException {
		// read all train questions from file
		List<Triple<String, List<String>, List<String>>> allTrainQuestions = readRankListByPrefix(prefix, 1000, removeAllNegative);
		for (Triple<String, List<String>, List<String>> trainQuestion : allTrainQuestions) {
			String id = trainQuestion.getFirst();
			List<String> polarities = trainQuestion.getSecond();
			List<String> aids = trainQuestion.getThird();
			List<String> keptPolarities = new ArrayList<String>(n);
			List<String> keptAids = new ArrayList<String>(n);
			
			boolean hasPositive = false;
			for (int i = 0; i < polarities.size() && i < n; i++) {
				keptPolarities.add(polarities.get(i));
				keptAids.add(aids.get(i));
				if (polarities.get(i).equals("1")) {
					hasPositive = true;
				}
			}
			
			if ( keepAtLeastOnePositive &&
					!hasPositive &&
					n < polarities.size()
			) {
				for (int i = n; i < polarities.size(); i++) {
					if (polarities.get(i).equals("1")) {
						// only change the last candidate 
						int size = keptPolarities.size();
						keptPolarities.set(size - 1, polarities.get(i));
						keptAids.set(size - 1, aids.get(i));
						break;
					}
				}
			}
			
			polarities.clear();
			aids.clear();
			polarities.addAll(keptPolarities);
			aids.addAll(keptAids);
		}
		// write to file
		outputRankList(allTrainQuestions, outpath);
	}
	
	// input and output configure
	@Option(name = "-index", usage = "path for the index file.", required = true)
	public String indexPath = null;
	
	@Option(name = "-in", usage = "path for the input file.", required = true)
	public String inPath = null;
	
	@Option(name = "-out", usage = "path for the output file", required = true)
	public String outPath = null;
	
	// number of candidates searched
	@Option(name = "-k")
	public int kbest = 1000;
	
	// whether allow exact match of two questions
	@Option(name = "-exact")
	public boolean allExactMatch = false;
	
	public static void main(String[] args) throws Exception {
		// evaluate a ranklist
		String inpath = "/5mb/d/watson3/ws/ws1172/qa/search/comp7_1_en_with_nnchunkextractor_20160622/test_chunks/en.test.tab.xml.ents.with_ranked_passages.chunks.binary.realvalue.distvec.removewords.scale";
		List<Triple<String, List<String>, List<String>>> allRanklist = readRankList(inpath, 100000, false);
		System.out.println("Number of questions: " + allRanklist.size());
		evaluate(allRanklist);
		System.out.println("DONE!");
	}

}
