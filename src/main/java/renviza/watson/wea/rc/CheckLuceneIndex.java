/*
 * Diagnostic main method. It loads the Lucene document index and counts question-to-document map
 * entries whose document cannot be found, printing each missing document ID once. It then dumps
 * one fixed document: its full text, each passage from splitting it by sentence in both raw and
 * tokenized form, and a word-by-word alignment of sentence tokens to the single-word chunks
 * getChunk returns.
 */
package renviza.watson.wea.rc;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.apache.lucene.index.IndexReader;
import org.apache.lucene.queryparser.classic.QueryParser;
import org.apache.lucene.search.IndexSearcher;

import renviza.datastructure.Pair;
import renviza.datastructure.Triple;
import renviza.util.IOUtils;
import renviza.watson.wea.factoid.AnswerDocument;
import renviza.watson.wea.factoid.ChunkEvaluater;
import renviza.watson.wea.factoid.DocumentFetcher;
import renviza.watson.wea.factoid.GeneratePassages;

public class CheckLuceneIndex {
	
	public static void main(String[] args) throws IOException {
		String indexPath = "/nls/p/1172/ws2/qa/search/SQuAD/corpus/luceneIndex";
		System.out.print("Loading lucene index ...");
		Triple<IndexReader, IndexSearcher, QueryParser> triple = DocumentFetcher.readDocLuceneIndex(indexPath);
		IndexSearcher searcher = triple.getSecond();
		QueryParser parser = triple.getThird();
		System.out.println("DONE!");
		
		String inpath = "/nls/p/1172/ws2/qa/search/SQuAD/dev-questionid-docid-map";
		List<String> lines = IOUtils.readLines(inpath);
		Set<String> ids = new TreeSet<>();
		int numOfMissingDocs = 0;
		int numOfMissingQuestions = 0;
		for (String line : lines) {
			// The second tab field of each map line is the document ID. numOfMissingQuestions
			// counts every failed lookup, while numOfMissingDocs counts distinct IDs by using the
			// set.
			String docID = line.split("\t")[1];
			AnswerDocument doc = DocumentFetcher.readDocFromLuceneIndex(docID, searcher, parser);
			if (doc == null) {
				numOfMissingQuestions ++;
				if (! ids.contains(docID)) {
					System.out.println(docID);
					ids.add(docID);
					numOfMissingDocs ++;
				}
			}
		}
		System.out.println("Number of missing questions: " + numOfMissingQuestions);
		System.out.println("Number of missing documents: " + numOfMissingDocs);
		
		String docID = "17971";
		// If this ID is absent from the index, doc is null and the next print throws.
		AnswerDocument doc = DocumentFetcher.readDocFromLuceneIndex(docID, searcher, parser);
		System.out.println("=============");
		System.out.println(doc.getDocText());
		System.out.println("=============");
		
		List<String> patterns = Arrays.asList(new String[]{"use a place value numeral system"});
		patterns = ChunkEvaluater.cleanPatterns(patterns);
		List<Pair<String, String>> cur_passages = GeneratePassages.splitDocumentIntoPassagesBySentenceAndLength(doc.getDocID(), doc.getDocText(), -1);
		for (Pair<String, String> passage : cur_passages) {
			String passageID = passage.getFirst();
			String curText = passage.getSecond();
			String rawPassage = doc.extractRawPassage(passageID);
			String tokPassage = doc.extractTokPassage(passageID);
			boolean isCorrect = false;
			isCorrect = ChunkEvaluater.judge_SQuAD_passage(rawPassage, patterns);
			
			System.out.println("pas: " + curText);
			System.out.println("tok: " + tokPassage);
			System.out.println("raw: " + rawPassage);
			System.out.println("=============");
			
		}
		
		String docText = doc.getDocText();
		
		// The sentence count comes from splitting the text on newlines, so sentence i is taken to
		// be line i of the text.
		int numSentences = docText.split("\n").length;
		for (int i = 0; i < numSentences; i++){
			String curSentence = doc.getSentence(i);
			String[] words = curSentence.split("\\s+");
			for (int j = 0; j < words.length; j++) {
				String curWord = words[j];
				// Passing j as both start and end asks for the single word at j, because the end
				// is inclusive. The printout then shows each token beside the chunk it maps to.
				String mappedWord = doc.getChunk(i, j, j);
				System.out.println(curWord + "\t" + mappedWord);
			}
		}
		
		System.out.println("DONE!");
	}

}
