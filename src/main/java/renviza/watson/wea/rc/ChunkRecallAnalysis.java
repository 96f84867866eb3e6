/*
 * Finds development questions where, among the top ranked passages, the first sentence containing
 * an answer pattern ranks earlier than the first sentence holding a matching candidate chunk after
 * pruning. collectMissingChunks resolves each passage entry to a sentence index and asks
 * isCorrectPassage and hasCorrectChunk for their judgements. When the chunk rank is later, it
 * prints the question, its patterns and both sentences. hasCorrectChunk builds the headed parse
 * tree, flattens it, lets CandidatesGenerator.pruneCandidates filter the nodes, and tests the span
 * of each remaining node.
 */
package renviza.watson.wea.rc;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.lucene.index.IndexReader;
import org.apache.lucene.queryparser.classic.QueryParser;
import org.apache.lucene.search.IndexSearcher;

import renviza.constituent.Tree;
import renviza.datastructure.Triple;
import renviza.dependency.Phrase2Dependency;
import renviza.headrule.HeadNode;
import renviza.watson.wea.common.ExternalResourceReader;
import renviza.watson.wea.factoid.AnswerDocument;
import renviza.watson.wea.factoid.ChunkEvaluater;
import renviza.watson.wea.factoid.DocumentFetcher;
import renviza.watson.wea.factoid.FactoidQuestion;

public class ChunkRecallAnalysis {
	
	/**
	 * The stop-word set and ngram are passed only to the pruning step; num_passages caps how many
	 * ranked entries are examined per question.
	 */
	public static void collectMissingChunks(String questionPath, String indexPath, int num_passages, int ngram) throws IOException {
		
		String stopWordPath = "/nls/p/1193/ws/ws/watson/wea_data/common/en.spont";
		Set<String> ignoreWordsSet = ExternalResourceReader.readStopWordsSet(stopWordPath);
		
		String headrulepath = "/u/exampleuser/Downloads/headrules.txt";
		Phrase2Dependency transformer = new Phrase2Dependency(headrulepath);
		
		List<FactoidQuestion> questions = FactoidQuestion.readQuestions(questionPath);
		
		System.out.print("Loading lucene index ...");
		Triple<IndexReader, IndexSearcher, QueryParser> triple = DocumentFetcher.readDocLuceneIndex(indexPath);
		IndexSearcher searcher = triple.getSecond();
		QueryParser parser = triple.getThird();
		System.out.println("DONE!");
		
		int total = questions.size();
		int totalChunks = 0;
		for (FactoidQuestion question : questions) {
			String questionID = question.getQID();
			List<String> patterns = question.getPatterns();
			patterns = ChunkEvaluater.cleanPatterns(patterns);
			String questionText = question.getQuestionText();
			
			List<String> passageIDs = question.getPassages();
			// Only the first entry's document ID is used, and every later entry is read as a
			// sentence of this same document. An empty first entry skips the question, and an
			// empty list throws on get(0).
			if (passageIDs.get(0).isEmpty()) {
				continue;
			}
			String passageID = passageIDs.get(0);
			String[] items = passageID.split("\t");
			String docID = items[0];
			AnswerDocument doc = DocumentFetcher.readDocFromLuceneIndex(docID, searcher, parser);
			if (doc == null) {
				continue;
			}
			
			List<Boolean> passageJudgements = new ArrayList<>();
			List<Boolean> chunkJudgements = new ArrayList<>();
			List<String> sents = new ArrayList<>();
			int firstPassageCorrect = -1;
			int firstChunkCorrect = -1;
			
			// The sentence index is derived as in AnswerTypeProcessor. For example, sentStart 2
			// gives sentence 3, and sentStart 0 with start 0 stays 0. Ranks are list positions
			// starting at 0.
			for (int i = 0; i < passageIDs.size() && i < num_passages; i++) {
				String[] cur_items = passageIDs.get(i).split("\t");
				int cur_start = Integer.valueOf(cur_items[2]);
				int cur_sentStart = Integer.valueOf(cur_items[4]);
				int cur_curSentenceID = cur_sentStart;
				if (cur_curSentenceID != 0 || cur_start > 0) {
					cur_curSentenceID ++;
				}
				String cur_curSentence = doc.getSentence(cur_curSentenceID);
				boolean passageJudgement = isCorrectPassage(doc, cur_curSentenceID, patterns);
				boolean chunkJudgement = hasCorrectChunk(doc, cur_curSentenceID, patterns, transformer, questionText, ngram, ignoreWordsSet);
				passageJudgements.add(passageJudgement);
				chunkJudgements.add(chunkJudgement);
				sents.add(cur_curSentence);
				if (firstPassageCorrect == -1 && passageJudgement) {
					firstPassageCorrect = i;
				}
				if (firstChunkCorrect == -1 && chunkJudgement) {
					firstChunkCorrect = i;
				}
			}
			
			// Overall, this keeps only questions where both judgements were found and the chunk
			// rank is strictly later than the passage rank. For example, passage rank 0 with chunk
			// rank 4 is printed, while ranks 2 and 2 are skipped.
			if (firstPassageCorrect == -1 || firstChunkCorrect == -1 || firstChunkCorrect == firstPassageCorrect
					|| firstChunkCorrect <= firstPassageCorrect) {
				continue;
			}
			
			System.out.println("================================");
			System.out.println("qid: " + questionID);
			System.out.println("patterns: " + patterns);
			System.out.println("questionText: "+ questionText);
			System.out.println("First correct passage @ rank " + firstPassageCorrect + ": " + sents.get(firstPassageCorrect));
			System.out.println("First correct chunk @ rank " + firstChunkCorrect + ": "  + sents.get(firstChunkCorrect));
			
		}
		// total is the number of loaded questions, including skipped ones.
		System.out.println(total);
		System.out.println(totalChunks);
	}
	
	
	/**
	 * Judges the whole sentence text against the patterns, without any chunking.
	 */
	public static boolean isCorrectPassage(AnswerDocument doc, int sentID, List<String> patterns) {
		String passageText = doc.getSentence(sentID);
		return ChunkEvaluater.judge_SQuAD_passage(passageText, patterns);
	}
	
	/**
	 * Unlike AnswerTypeProcessor, this tests every node that survives pruning, not only
	 * preterminals, and stops at the first match. The end index is made inclusive the same way as
	 * there.
	 */
	public static boolean hasCorrectChunk(AnswerDocument doc, int sentID, List<String> patterns, Phrase2Dependency transformer, String questionText, int ngram, Set<String> ignoreWordsSet) {
		Tree<String> tree = doc.getParseTree(sentID);
		Tree<HeadNode> headedTree = transformer.change2HeadTree(tree);
		List<Tree<HeadNode>> candidates = Tree.toSequence(headedTree, true);
		candidates = CandidatesGenerator.pruneCandidates(questionText, candidates, ngram, ignoreWordsSet);
		boolean hasCorrectChunks = false;
		
		for (Tree<HeadNode> candidate : candidates) {
			int startID = candidate.getLabel().getLeftSpan();
			int endID = candidate.getLabel().getRightSpan() - 1;
			String curChunk = doc.getChunk(sentID, startID, endID);
			
			if (ChunkEvaluater.judge_SQuAD_chunk(curChunk, patterns)) {
				hasCorrectChunks = true;
				break;
			}
		}
		return hasCorrectChunks;
	}
	
	
	/**
	 * Checks the top 50 passages per development question, using 3 as the ngram for pruning.
	 */
	public static void main(String[] args) throws IOException {
		String questionPath = "/nls/p/1172/ws2/qa/search/SQuAD/dev-question-list.xml.ents.with_ranked_passages";
		String indexPath = "/nls/p/1172/ws2/qa/search/SQuAD/corpus/luceneIndex";
		System.out.println(questionPath);
		int num_passages = 50;
		int ngram = 3;
		collectMissingChunks(questionPath, indexPath, num_passages, ngram);
		System.out.println("DONE!");
	}

}
