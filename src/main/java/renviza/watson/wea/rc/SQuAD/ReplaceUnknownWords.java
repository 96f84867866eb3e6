/*
 * Maps each unknown word to the known word with the most similar spelling, using a Lucene index of
 * characters. Known words are indexed with their lowercased characters as separate whitespace
 * terms. Each unknown word is turned into the same kind of sequence and queried, and the top hit
 * is written as word, tab, match. The index must be built before it is searched, as main does, and
 * both steps read only the first tab-separated column of each input line.
 */
package renviza.watson.wea.rc.SQuAD;

import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.List;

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

import renviza.util.IOUtils;

public class ReplaceUnknownWords {

	// lowercases the word and separates its characters by spaces, so each character is one term
	public static String word2charseq(String word) {
		word = word.toLowerCase();
		String seq = "";
		for (int i = 0; i < word.length(); i++) {
			seq = seq + " " + word.charAt(i);
		}
		// For "Ab1" the result is "a b 1"; an empty word gives an empty string.
		return seq.trim();
	}

	public static void buildLuceneIndexWithKnownWords(String knownWordsPath, String luceneIndexPath)
			throws IOException {

		System.out.println("Indexing to directory '" + luceneIndexPath + "'...");

		Analyzer analyzer = new WhitespaceAnalyzer();
		IndexWriterConfig iwc = new IndexWriterConfig(analyzer);
		// CREATE replaces any index already at the path, so every build starts from only this
		// file's words.
		iwc.setOpenMode(IndexWriterConfig.OpenMode.CREATE);
		try (Directory dir = FSDirectory.open(Paths.get(luceneIndexPath));
				IndexWriter writer = new IndexWriter(dir, iwc)) {

		List<String> lines = IOUtils.readLines(knownWordsPath);

		for (String line : lines) {
			String[] items = line.split("\t");
			String word = items[0];

			String charSeq = word2charseq(word);

			Document doc = new Document();
			// StringField keeps the word as one untokenized, stored term so a search can return
			// it. The charSeq TextField is split by the whitespace analyzer into one term per
			// character.
			doc.add(new StringField("word", word, Field.Store.YES));
			doc.add(new TextField("charSeq", charSeq, Field.Store.YES));
			writer.addDocument(doc);
			
		}

		}
		System.out.println("DONE!");
	}

	public static void searchWithLucene(String indexPath, String unkPath, String similaryMappingPath)
			throws IOException, ParseException {

		System.out.println("Loading lucene index from " + indexPath + "... ");

		String field = "charSeq";

		try (Directory dir = FSDirectory.open(Paths.get(indexPath));
				IndexReader reader = DirectoryReader.open(dir)) {
		IndexSearcher searcher = new IndexSearcher(reader);
		Analyzer analyzer = new WhitespaceAnalyzer();

		QueryParser parser = new QueryParser(field, analyzer);

		System.out.println(" DONE!");

		List<String> lines = IOUtils.readLines(unkPath);

		BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(similaryMappingPath);

		// Only the single best-scoring known word is kept for each unknown word.
		int nbest = 1;

		for (String line : lines) {
			String[] items = line.split("\t");
			String word = items[0];

			String charSeq = word2charseq(word);

			// Escaping keeps characters such as '(' or '*' in a word from being read as query
			// syntax. The classic parser joins the character terms with OR by default, so a known
			// word scores higher the more characters it shares, regardless of their order.
			Query query = parser.parse(QueryParser.escape(charSeq));
			TopDocs results = searcher.search(query, nbest);

			ScoreDoc[] hits = results.scoreDocs;

			// There is no hit when the word shares no character with any indexed word; it is
			// reported on standard error and left out of the mapping.
			if (hits.length <= 0) {
				System.err.println(word + " has no matched word.");
				continue;
			}

			Document doc = searcher.doc(hits[0].doc);

			String similarWord = doc.get("word");
			System.out.println(word + "\t" + similarWord);
			outFile.write(word + "\t" + similarWord + "\n");
			
		}

		outFile.close();
		}
	}

	public static void main(String[] args) throws IOException, ParseException {
		// The flag is appended to every file and index name as "true" or "false", which selects
		// one set of inputs and outputs.
		boolean isLower = true;

		String knownWordPath = "/u/jdoe/jdoe1/SQuAD/process/unk/knownWords." + isLower;
		String unknownWordPath = "/u/jdoe/jdoe1/SQuAD/process/unk/unknownWords." + isLower;
		String similarMappingPath = "/u/jdoe/jdoe1/SQuAD/process/unk/similarMapping." + isLower;

		String luceneIndexPath = "/u/jdoe/jdoe1/SQuAD/process/unk/luenceIndex-" + isLower;

		buildLuceneIndexWithKnownWords(knownWordPath, luceneIndexPath);

		searchWithLucene(luceneIndexPath, unknownWordPath, similarMappingPath);

		System.out.println("DONE");
	}

}
