/*
 * Fetches document or passage text by ID, either from a line-based TCP document server or from a
 * Lucene index. readDocLuceneIndex(indexPath) opens the reader, searcher and parser that the other
 * lookup methods take. The caller keeps that reader and must close it. Every index lookup parses
 * the ID as a query on the "id" field and reads the top hit's stored fields.
 */
package renviza.watson.wea.factoid;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;
import java.nio.file.Paths;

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
import renviza.util.IOUtils;
import renviza.util.StrUtils;

public class DocumentFetcher {
	public static String ipAdress = "docserver.example";
	/**
	 * The port comes from the system property renviza.docserver.port and falls back to 6000.
	 */
	public static int port = Integer.getInteger("renviza.docserver.port", 6000);

	/**
	 * Sends the ID followed by a newline, then reads until the server closes the connection,
	 * trimming each line and joining the lines with "\n". The finally block closes the socket even
	 * when reading throws.
	 */
	public static String readDocFromTCPClinent(String docID) throws IOException{
		// The property renviza.docserver.host, when set, replaces the address (e.g. localhost).
		Socket clientSocket = new Socket(System.getProperty("renviza.docserver.host", ipAdress), port);
		try {
		DataOutputStream outToServer = new DataOutputStream(clientSocket.getOutputStream());
		BufferedReader inFromServer = new BufferedReader(new InputStreamReader(clientSocket.getInputStream()));
		outToServer.writeBytes(docID + '\n');
		String outLine = null;
		String line = null;
		while ((line = inFromServer.readLine()) != null) {
			line = line.trim();
			if (outLine == null)
				outLine = line;
			else
				outLine += "\n" + line;
		}

		clientSocket.close();
		outToServer.close();
		inFromServer.close();
		return outLine.trim();
		} finally {
			clientSocket.close();
		}
	}

	/**
	 * Reads hits[0] without a length check, so the ID must match at least one document. A query
	 * parse failure is printed and yields null.
	 */
	public static String readDocLuceneIndex(String docID, IndexSearcher searcher, QueryParser parser)
			throws IOException {
		try {
			Query query = parser.parse(docID);
			TopDocs results = searcher.search(query, 1);
			ScoreDoc[] hits = results.scoreDocs;
			Document doc = searcher.doc(hits[0].doc);
			String text = doc.get("text");
			return text;
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * This is the only lookup that returns null when nothing matches. It fills the AnswerDocument
	 * from the stored text, raw, tokinfo, parseinfo and entityinfo fields.
	 */
	public static AnswerDocument readDocFromLuceneIndex(String docID, IndexSearcher searcher, QueryParser parser)
			throws IOException {
		try {
			Query query = parser.parse(docID);
			TopDocs results = searcher.search(query, 1);
			ScoreDoc[] hits = results.scoreDocs;
			if (hits.length <= 0)
				return null;
			
			Document doc = searcher.doc(hits[0].doc);
			String text = doc.get("text");
			String rawText = doc.get("raw");
			String tokinfo = doc.get("tokinfo");
			AnswerDocument aDoc = new AnswerDocument(docID, text, rawText, tokinfo);

			String parseInfo = doc.get("parseinfo");
			String entityInfo = doc.get("entityinfo");
			aDoc.setParseInfo(parseInfo);
			aDoc.setEntityInfo(entityInfo);

			return aDoc;
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Takes the characters from start up to end (exclusive) of the stored text, so both must lie
	 * within the text's length.
	 */
	public static String readPassageBasedOnID(String docID, int start, int end, IndexSearcher searcher,
			QueryParser parser) throws IOException {
		try {
			Query query = parser.parse(docID);
			TopDocs results = searcher.search(query, 1);
			ScoreDoc[] hits = results.scoreDocs;
			Document doc = searcher.doc(hits[0].doc);
			String text = doc.get("text");
			String curPassage = text.substring(start, end);
			curPassage = StrUtils.concatenate(curPassage);
			return curPassage;
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Expects a tab-separated passage ID with at least eight columns, of which only the document
	 * ID and the start and end offsets are used. For example, "D1\t0.8\t10\t25\t..." yields
	 * characters 10 through 24. A non-numeric offset throws NumberFormatException, which is not
	 * caught.
	 */
	public static String readPassageBasedOnID(String passageID, IndexSearcher searcher,
			QueryParser parser) throws IOException {
		try {
			String[] items = passageID.split("\t");
			String docID = items[0];
			String similarity = items[1];
			
			int start = Integer.valueOf(items[2]);
			int end = Integer.valueOf(items[3]);
			int sentStart = Integer.valueOf(items[4]);
			int sentEnd = Integer.valueOf(items[5]);
			int startOffsetWithinSentence = Integer.valueOf(items[6]);
			int endOffsetWithinSentence = Integer.valueOf(items[7]);
			
			Query query = parser.parse(docID);
			TopDocs results = searcher.search(query, 1);
			ScoreDoc[] hits = results.scoreDocs;
			Document doc = searcher.doc(hits[0].doc);
			
			String text = doc.get("text");
			String curPassage = text.substring(start, end);
			curPassage = StrUtils.concatenate(curPassage);
			
			return curPassage;
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * The WhitespaceAnalyzer splits query text only on whitespace, so IDs are matched against the
	 * "id" field without lowercasing or stemming.
	 */
	public static Triple<IndexReader, IndexSearcher, QueryParser> readDocLuceneIndex(String indexPath)
			throws IOException {
		String field = "id";
		IndexReader reader = DirectoryReader.open(FSDirectory.open(Paths.get(indexPath)));
		IndexSearcher searcher = new IndexSearcher(reader);
		Analyzer analyzer = new WhitespaceAnalyzer();
		QueryParser parser = new QueryParser(field, analyzer);
		return new Triple<IndexReader, IndexSearcher, QueryParser>(reader, searcher, parser);
	}

	/**
	 * When the hit has no stored "entities" field, this falls back to readDocFromLuceneIndex,
	 * which repeats the search and builds the richer document. Otherwise the returned ID is the
	 * stored one, not the query text.
	 */
	public static AnswerDocument fetchOneDocumentFromLucene(String docID, IndexSearcher searcher, QueryParser parser)
			throws IOException {
		try {
			Query query = parser.parse(docID);
			TopDocs results = searcher.search(query, 1);
			ScoreDoc[] hits = results.scoreDocs;
			Document doc = searcher.doc(hits[0].doc);
			String curID = doc.get("id");
			String text = doc.get("text");
			String entities = doc.get("entities");
			if (entities == null)
				return readDocFromLuceneIndex(docID, searcher, parser);
			return new AnswerDocument(curID, text, entities);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Opens and closes a whole index on every call. For many lookups, open it once with
	 * readDocLuceneIndex(indexPath) instead.
	 */
	public static String readDocumentBasedOnID(String indexPath, String docID)
			throws IOException, ParseException {
		Triple<IndexReader, IndexSearcher, QueryParser> triple = readDocLuceneIndex(indexPath);
		IndexSearcher searcher = triple.getSecond();
		QueryParser parser = triple.getThird();

		try {
		Query query = parser.parse(docID);
		TopDocs results = searcher.search(query, 1);
		ScoreDoc[] hits = results.scoreDocs;
		Document doc = searcher.doc(hits[0].doc);
		String text = doc.get("text");
		return text;
		} finally {
			triple.getFirst().close();
		}
	}

	public static void main(String[] argv) throws Exception {
		String indexPath = "/nls/p/1172/ws2/qa/search/SQuAD/corpus/luceneIndex";
		Triple<IndexReader, IndexSearcher, QueryParser> indexer = readDocLuceneIndex(indexPath);
		IndexSearcher searcher = indexer.getSecond();
		QueryParser parser = indexer.getThird();

		String inpath = "/nls/p/1172/ws2/qa/search/SQuAD/train_passages/train-question-list.xml.ents.9.docs";
		BufferedReader inFile = IOUtils.build_UTF8_InputStream(inpath);
		String line = "";
		while ((line = inFile.readLine()) != null) {
			// Only lines that start with "1" and contain a tab are checked. The second column is
			// the document ID, and IDs with no index hit are printed.
			if (line.startsWith("1") && line.contains("\t")) {
				String docID = line.split("\t")[1];
				AnswerDocument aa = readDocFromLuceneIndex(docID, searcher, parser);
				if (aa == null)
					System.out.println(docID);
			}
		}
		inFile.close();
	}
}
