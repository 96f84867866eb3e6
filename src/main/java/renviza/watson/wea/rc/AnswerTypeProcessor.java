/*
 * Learns which constituent labels mark answer-bearing nodes, grouped by the question words found
 * in each question's parse tree. buildQuetionWordsAndAnswerTypeMap loads the head-rule
 * transformer, the questions and a Lucene index. For every passage entry of a question it fetches
 * the document, turns that sentence's parse into a headed tree and tests each preterminal's chunk
 * against the question's cleaned answer patterns. The labels that match are merged into a map
 * keyed by question word, which is written as tab-separated lines. readQuestionAnswerTypeMapping
 * reads that file format back into the same map shape.
 */
package renviza.watson.wea.rc;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.apache.lucene.index.IndexReader;
import org.apache.lucene.queryparser.classic.QueryParser;
import org.apache.lucene.search.IndexSearcher;

import renviza.constituent.Tree;
import renviza.datastructure.Triple;
import renviza.dependency.Phrase2Dependency;
import renviza.headrule.HeadNode;
import renviza.util.IOUtils;
import renviza.watson.wea.common.ExternalResourceReader;
import renviza.watson.wea.factoid.AnswerDocument;
import renviza.watson.wea.factoid.ChunkEvaluater;
import renviza.watson.wea.factoid.DocumentFetcher;
import renviza.watson.wea.factoid.FactoidQuestion;

public class AnswerTypeProcessor {
	
	/**
	 * The index reader is closed in the finally block whether the loop finishes or throws, but the
	 * output writer is closed only on normal completion. A question word reaches the output only
	 * if at least one of its questions produced a matching chunk.
	 */
	public static void buildQuetionWordsAndAnswerTypeMap(String questionPath, String indexPath, String outPath) throws IOException {
		String stopWordPath = "/nls/p/1193/ws/ws/watson/wea_data/common/en.spont";
		ExternalResourceReader.readStopWordsSet(stopWordPath);
		
		String headrulepath = "/u/exampleuser/Downloads/headrules.txt";
		Phrase2Dependency transformer = new Phrase2Dependency(headrulepath);
		
		List<FactoidQuestion> questions = FactoidQuestion.readQuestions(questionPath);
		
		System.out.print("Loading lucene index ...");
		Triple<IndexReader, IndexSearcher, QueryParser> triple = DocumentFetcher.readDocLuceneIndex(indexPath);
		try {
		IndexSearcher searcher = triple.getSecond();
		QueryParser parser = triple.getThird();
		System.out.println("DONE!");
		
		// mapping question words with possible answer types
		Map<String, Set<String>> questionWord_AnswerType_Map = new TreeMap<>();
		int total = questions.size();
		int rawCorrect = 0;
		int tokCorrect = 0;
		int totalChunks = 0;
		for (FactoidQuestion question : questions) {
			// retrieve question patterns
			String questionID = question.getQID();
			System.out.println(questionID);
			List<String> patterns = question.getPatterns();
			patterns = ChunkEvaluater.cleanPatterns(patterns);
			
			// retrieve question words
			String parseTree = question.getParseTree();
			Tree<HeadNode> questionTree = CandidatesGenerator.parseTreeLine(parseTree, transformer);
			List<String> questionWords = RelationExtracter.getQuestionWords(questionTree);
			
			Set<String> correctLabels = new TreeSet<>();
			for (int i = 0; i < question.getPassages().size(); i++) {
				String passageID = question.getPassages().get(i);
				// Each passage entry is a tab-separated record. Integer.valueOf throws on a
				// non-numeric field, and a record with fewer than eight fields throws on the array
				// access.
				if (passageID.isEmpty()) {
					continue;
				}
				String[] items = passageID.split("\t");
				String docID = items[0];
				String similarity = items[1];
				int start = Integer.valueOf(items[2]);
				int end = Integer.valueOf(items[3]);
				int sentStart = Integer.valueOf(items[4]);
				int sentEnd = Integer.valueOf(items[5]);
				int rawStart = Integer.valueOf(items[6]);
				int rawEnd = Integer.valueOf(items[7]);
				// The sentence index is sentStart, plus one unless both sentStart and start are
				// zero. For example, sentStart 0 and start 5 give sentence 1, sentStart 3 gives 4,
				// and sentStart 0 with start 0 stays 0.
				int sentenceID = sentStart;
				if (sentenceID != 0 || start > 0) {
					sentenceID ++;
				}
				AnswerDocument doc = DocumentFetcher.readDocFromLuceneIndex(docID, searcher, parser);
				// A document missing from the index comes back as null, and its passage adds no
				// labels.
				if (doc == null) {
					continue;
				}
				Tree<String> tree = doc.getParseTree(sentenceID);
				Tree<HeadNode> headedTree = transformer.change2HeadTree(tree);
				List<Tree<HeadNode>> candidates = Tree.toSequence(headedTree, true);
				
				for (Tree<HeadNode> candidate : candidates) {
					// Only preterminal nodes are tested, so every recorded label belongs to a node
					// directly above a word.
					if (! candidate.isPreTerminal()) {
						continue;
					}
					int startID = candidate.getLabel().getLeftSpan();
					// The right span is exclusive, so one is subtracted to get the inclusive end
					// index that getChunk takes.
					int endID = candidate.getLabel().getRightSpan() - 1;
					String curChunk = doc.getChunk(sentenceID, startID, endID);
					
					if (ChunkEvaluater.judge_SQuAD_chunk(curChunk, patterns)) {
						// The node's label is recorded, not its text, whenever its chunk matches
						// any cleaned pattern.
						String curLabel = candidate.getLabel().getLabel();
						correctLabels.add(curLabel);
					}
				}
			}
			// Questions with no matching label leave the map untouched.
			if (correctLabels.isEmpty()) {
				continue;
			}
			
			// Every question word of this question gets the union of its earlier labels and this
			// question's labels, so a word seen in several questions accumulates labels from all
			// of them.
			for (String qWord : questionWords) {
				Set<String> possibleLabels = null;
				if (questionWord_AnswerType_Map.containsKey(qWord)) {
					possibleLabels = questionWord_AnswerType_Map.get(qWord);
				} else {
					possibleLabels = new TreeSet<>();
				}
				possibleLabels.addAll(correctLabels);
				questionWord_AnswerType_Map.put(qWord, possibleLabels);
			}
		}
		// write out map
		BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outPath);
		for (String qWord : questionWord_AnswerType_Map.keySet()) {
			Set<String> possibleLabels = questionWord_AnswerType_Map.get(qWord);
			// Line format: the question word, a tab, then the labels joined by single spaces.
			outFile.write(qWord + "\t" + String.join(" ", possibleLabels) + "\n");
		}
		outFile.close();
		} finally {
			triple.getFirst().close();
		}
	}
	
	/**
	 * Takes the first tab field as the key and splits the second field on whitespace. A line
	 * without a tab throws at items[1], and a repeated key replaces the earlier set instead of
	 * merging with it.
	 */
	public static Map<String, Set<String>> readQuestionAnswerTypeMapping(String inpath) throws IOException {
		Map<String, Set<String>> questionWord_AnswerType_Map = new TreeMap<>(); 
		List<String> lines = IOUtils.readLines(inpath);
		for (String line : lines) {
			String[] items = line.split("\t");
			String qWord = items[0];
			Set<String> possibleLabels = new TreeSet<>(Arrays.asList(items[1].split("\\s+")));
			questionWord_AnswerType_Map.put(qWord, possibleLabels);
		}
		return questionWord_AnswerType_Map;
	}
	
	/**
	 * Runs the build on the SQuAD training questions and writes the map to a fixed output file.
	 */
	public static void main(String[] args) throws IOException {
		String questionPath = "/nls/p/1172/ws2/qa/search/SQuAD/train-question-list.xml.ents.with_ranked_passages";
		String indexPath = "/nls/p/1172/ws2/qa/search/SQuAD/corpus/luceneIndex";
		String outPath = "/nls/p/1172/ws2/qa/search/SQuAD/chunks/answerType2.txt";
		buildQuetionWordsAndAnswerTypeMap(questionPath, indexPath, outPath);
		
		System.out.println("DONE!");
	}


}
