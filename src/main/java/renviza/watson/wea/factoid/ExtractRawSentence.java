/*
 * Adds the raw sentence text, fetched from a Lucene index, to candidate-sentence files. extract
 * splits a passage id into a document id, a sentence range and offsets within the sentence, then
 * asks the fetched document for the raw passage. The first extractRawText copies every line that
 * is not a candidate line. The second handles blocks of a question header plus candidate lines
 * ended by a blank line: it adds the raw question text from a QID map, removes candidates with
 * repeated tokenized sentences and keeps at most kbest. main loads the index and the question map
 * once, then runs the block version on each rank list.
 */
package renviza.watson.wea.factoid;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.lucene.index.IndexReader;
import org.apache.lucene.queryparser.classic.QueryParser;
import org.apache.lucene.search.IndexSearcher;

import renviza.datastructure.Triple;
import renviza.util.IOUtils;

public class ExtractRawSentence {
	public static void extractRawText(String inPath, String outPath, IndexSearcher searcher, QueryParser parser)
			throws IOException {
		try (BufferedReader inFile = IOUtils.build_UTF8_InputStream(inPath);
				BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outPath)) {

		String line;
		while ((line = inFile.readLine()) != null) {
			// Only lines opening with label "0" or "1" and a tab are candidates: label, tokenized
			// sentence, passage id.
			if (!line.startsWith("0\t") && !line.startsWith("1\t")) {
				outFile.write(line + "\n");
				continue;
			}

			String[] items = line.split("\t");
			String label = items[0];
			String tokSent = items[1];
			String PID = items[2];
			String rawSent = extract(PID, searcher, parser);
			// A candidate whose document is not found is dropped rather than copied.
			if (rawSent == null)
				continue;

			// Output columns: label, tokenized sentence, raw sentence, passage id.
			outFile.write(label + "\t" + tokSent + "\t" + rawSent + "\t" + PID + "\n");
		}

		}
	}

	/**
	 * Writes each question with its raw text, followed by up to kbest
	 * candidates with distinct tokenized sentences and their raw text.
	 */
	public static void extractRawText(String inPath, String outPath, IndexSearcher searcher, QueryParser parser,
			int kbest, Map<String, String> QID_Question_map) throws IOException {
		try (BufferedReader inFile = IOUtils.build_UTF8_InputStream(inPath);
				BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outPath)) {

		String line;
		while ((line = inFile.readLine()) != null) {
			// The first line of a block is the question header: tokens, QID and a parenthesized
			// regex.
			String question = line;
			String[] items = question.split("\t");
			String questionToks = items[0];
			String QID = items[1];
			// note the pattern has added ()
			String regex = items[2].substring(1, items[2].length() - 1);
			// Map values are whole question-file lines, whose second field is the raw question;
			// the QID must be present in the map.
			String questionRaw = QID_Question_map.get(QID).split("\t")[1];
			outFile.write(questionToks + "\t" + questionRaw + "\t" + QID + "\t" + regex + "\n");

			List<String> sentences = new ArrayList<String>();
			List<String> candidates = new ArrayList<String>();
			// Candidate lines are read until a blank line or the end of the file, so the blank
			// line also ends the block.
			while ((line = inFile.readLine()) != null && !line.isEmpty()) {
				String[] items1 = line.split("\t");
				String tokSent = items1[1];
				// The first candidate with a given tokenized sentence wins, keeping the file's
				// order.
				if (sentences.contains(tokSent))
					continue;

				sentences.add(tokSent);
				candidates.add(line);
			}

			// kbest also counts candidates later dropped for missing raw text, so a block can hold
			// fewer than kbest lines.
			for (int i = 0; i < kbest && i < candidates.size(); i++) {
				line = candidates.get(i);
				String[] items1 = line.split("\t");
				String label = items1[0];
				String tokSent = items1[1];
				String PID = items1[2];
				String rawSent = extract(PID, searcher, parser);
				if (rawSent == null)
					continue;

				outFile.write(label + "\t" + tokSent + "\t" + rawSent + "\t" + PID + "\n");
			}
			// The blank line keeps the output in the same block layout as the input.
			outFile.write("\n");
		}
		}
	}

	public static String extract(String PID, IndexSearcher searcher, QueryParser parser) throws IOException {
		// Splitting on '-' needs at least eight fields; field 0 is the document id, so it cannot
		// itself contain '-'.
		String[] items = PID.split("-");
		String docID = items[0];
		int docStart = Integer.valueOf(items[2]);
		int docEnd = Integer.valueOf(items[3]);
		int sentStart = Integer.valueOf(items[4]);
		int sentEnd = Integer.valueOf(items[5]);
		int startOffsetWithinSentence = Integer.valueOf(items[6]);
		int endOffsetWithinSentence = Integer.valueOf(items[7]);

		AnswerDocument document = DocumentFetcher.readDocFromLuceneIndex(docID, searcher, parser);
		if (document == null)
			return null;

		// Fields 4 and 5 give the sentence range and fields 6 and 7 the offsets within the
		// sentence.
		return document.extractRawPassage(sentStart, sentEnd, startOffsetWithinSentence, endOffsetWithinSentence);
	}

	public static void main(String[] args) throws IOException {
		// The language picks the index and the data file names; only "es" switches the index.
		String language = "en";

		String indexPath = "/nls/p/1172/ws2/qa/luceneIndex/SQuAD/luceneIndex";
		if (language.equals("es"))
			indexPath = "/nls/p/1172/ws2/qa/luceneIndex/es_wiki_raw/luceneIndex";
		String[] questionPaths = {
				"/nls/p/1172/ws2/qa/search/en_es_compare/data/" + language + ".train.tsv",
				"/nls/p/1172/ws2/qa/search/en_es_compare/data/" + language + ".dev.tsv",
				"/nls/p/1172/ws2/qa/search/en_es_compare/data/" + language + ".public.tsv" };
		String[] paths = {
				"/nls/p/1172/ws2/qa/search/en_es_compare/" + language + "/ranklist/dev.tsv.ranklist",
				"/nls/p/1172/ws2/qa/search/en_es_compare/" + language + "/ranklist/test.tsv.ranklist",
				"/nls/p/1172/ws2/qa/search/en_es_compare/" + language + "/ranklist/train.tsv.ranklist",
		};

		int kbest = 20;

		System.out.print("Loading lucene index ...");
		Triple<IndexReader, IndexSearcher, QueryParser> triple = DocumentFetcher.readDocLuceneIndex(indexPath);
		IndexSearcher searcher = triple.getSecond();
		QueryParser parser = triple.getThird();
		System.out.println("DONE!");

		// read question_map
		Map<String, String> QID_questions_map = new TreeMap<String, String>();
		// When a QID appears in several question files, the line read last is kept.
		for (String questionPath : questionPaths) {
			List<String> lines = IOUtils.readLines(questionPath);
			for (String line : lines) {
				String[] items = line.split("\t");
				QID_questions_map.put(items[0], line);
			}
		}

		for (String inPath : paths) {
			// Each output goes next to its input, with ".with_raw" appended to the name.
			String outPath = inPath + ".with_raw";
			System.out.println(inPath);
			extractRawText(inPath, outPath, searcher, parser, kbest, QID_questions_map);
		}

		System.out.println("DONE!");
	}
}
