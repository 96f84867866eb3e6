/*
 * Produces ranked, labelled passage lists for question answering. For each question, the documents
 * in its rank list are fetched from a Lucene index and cut into overlapping character windows or
 * one- or three-line groups. Each piece is scored against the question by IDF-weighted word
 * overlap or by word-vector alignment, sorted, marked correct or not with the question's answer
 * patterns, and written out. parallel_process splits the rank lists into batches, and each batch
 * runs serial_process into its own split file. The split files are then merged and evaluated.
 * main1 maps command-line options onto the instance fields and drives that pipeline, while main
 * reranks tab-separated lines of existing files with the word-count score.
 */
package renviza.watson.wea.factoid;

import org.kohsuke.args4j.CmdLineException;
import org.kohsuke.args4j.CmdLineParser;
import org.kohsuke.args4j.Option;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.lucene.index.IndexReader;
import org.apache.lucene.queryparser.classic.QueryParser;
import org.apache.lucene.search.IndexSearcher;

import renviza.datastructure.Pair;
import renviza.datastructure.Quadruple;
import renviza.datastructure.SortAlgorithm;
import renviza.datastructure.Triple;
import renviza.threads.WorkQueue;
import renviza.util.IOUtils;
import renviza.util.NumUtils;
import renviza.util.StrUtils;
import renviza.watson.WordVectorAligner;
import renviza.watson.cluser.algorithm.DenseDataPoint;
import renviza.watson.cluser.algorithm.DistanceUtils;
import renviza.watson.cluser.algorithm.Sentence2DataPoint;
import renviza.watson.knn.UniformFormat;
import renviza.watson.wea.common.ExternalResourceReader;

public class GeneratePassages {

	/**
	 * Returns the IDF-weighted share of question words that also occur in the passage. Both texts
	 * are lowercased and split on whitespace, and ignore words are dropped from both sides. A
	 * repeated question word counts once per occurrence. With no table every weight is 1. Example:
	 * question words [wrote, hamlet] with weights 2 and 5, and a passage containing only "hamlet",
	 * give 5 / 7 ≈ 0.714.
	 */
	public static double weighted_word_count_score(String questionText, String passageText, Map<String, Double> IDFScoreTable, Set<String> ignoreWordsSet){
		
		String[] questionWords = questionText.toLowerCase().split("\\s+");
		String[] passageWords = passageText.toLowerCase().split("\\s+");
		List<String> qWords = new ArrayList<String>();
		for (String word : questionWords){
			// A null ignore set keeps every token. A leading space makes split produce an empty
			// first token, which is kept unless the set contains it.
			if (ignoreWordsSet == null || !ignoreWordsSet.contains(word))
				qWords.add(word);
		}
		List<String> cWords = new ArrayList<String>();
		for (String word : passageWords){
			if (ignoreWordsSet == null || !ignoreWordsSet.contains(word))
				cWords.add(word);
		}
		double score = 0.0;
		double total = 0.0;
		for (String word : qWords){
			double weight = 1.0;
			if (IDFScoreTable != null)
			 weight = ExternalResourceReader.getIDFScore(word, IDFScoreTable);
			total += weight;
			// Membership only: a question word that appears several times in the passage still
			// adds its weight once per question occurrence.
			if (cWords.contains(word))
				score += weight;
		}
		// When no question words survive the filter (or all weights are zero), the score is 0
		// instead of a division by zero.
		if (total != 0)
			score = score / total;		
		else
			score = 0;
		
		return score;
	}
	
	/**
	 * Like weighted_word_count_score, but each question word earns its weight times the value
	 * AnswerChunkRanker.maxAlignmentScore returns for it against the filtered passage words.
	 * Values below 0.4 are zeroed first. Example: weights 2 and 5 with values 0.9 and 0.3 give (2
	 * × 0.9 + 5 × 0) / 7 ≈ 0.257. The result is a weighted mean, divided by the summed weights.
	 */
	public static double weighted_word_vec_score(String questionText, String passageText, WordVectorAligner wordvec, Map<String, Double> IDFScoreTable, Set<String> ignoreWordsSet){
		double threshold = 0.4;
		String[] questionWords = questionText.toLowerCase().split("\\s+");
		String[] passageWords = passageText.toLowerCase().split("\\s+");
		List<String> qWords = new ArrayList<String>();
		for (String word : questionWords){
			if (ignoreWordsSet == null || !ignoreWordsSet.contains(word))
				qWords.add(word);
		}
		List<String> cWords = new ArrayList<String>();
		for (String word : passageWords){
			if (ignoreWordsSet == null || !ignoreWordsSet.contains(word))
				cWords.add(word);
		}

		double score = 0.0;
		double total = 0.0;
		for (String word : qWords){
			double weight = 1.0;
			if (IDFScoreTable != null)
			  weight = ExternalResourceReader.getIDFScore(word, IDFScoreTable);
			total += weight;
			double maxSimilarity = AnswerChunkRanker.maxAlignmentScore(word, cWords, wordvec);
			// Below the threshold a word earns nothing at all rather than a small partial credit,
			// so weak matches cannot add up across many words.
			if (maxSimilarity < threshold)
				maxSimilarity = 0.0;
			score += weight * maxSimilarity;

		}
		if (total != 0)
			score = score / total;		
		else
			score = 0;
		
		return score;
	}
	 
	/**
	 * Builds one vector per text with Sentence2DataPoint.getSentenceVector, using the same word
	 * vectors, IDF table and ignore set, and returns their cosine similarity. It is not called
	 * anywhere in this file.
	 */
	public static double weighted_word_vec_score_bak(String questionText, String passageText, WordVectorAligner wordvec, Map<String, Double> IDFScoreTable, Set<String> ignoreWordsSet){
		DenseDataPoint questionPoint = Sentence2DataPoint.getSentenceVector(questionText, wordvec, IDFScoreTable, ignoreWordsSet);
		DenseDataPoint passagePoint = Sentence2DataPoint.getSentenceVector(passageText, wordvec, IDFScoreTable, ignoreWordsSet);
		return DistanceUtils.cosineSimilarity(questionPoint.getValues(), passagePoint.getValues());
	}
	
	/**
	 * One lowercase passage per line, after removeSIREClassLabel. Blank lines and lines beginning
	 * with "<" or "_done" are skipped, so the result keeps no offsets.
	 */
	public static List<String> splitDocumentIntoPassagesBySentence(String docText){
		List<String> passages = new ArrayList<String>();
		docText = StrUtils.removeSIREClassLabel(docText).toLowerCase();
		for (String line : docText.split("\n")){
			line = line.trim();
			if (line.startsWith("<") || line.startsWith("_done") || line.equals(""))
				continue;
			passages.add(line);
		}
		return passages;
	}
	
	/**
	 * Slides a window of passage_len characters over the cleaned single-line text in steps of
	 * passage_len / 2, so neighbouring windows overlap by about half. Example: with length 10 and
	 * text length 23, the windows are [0,10), [5,15), [10,20) and [15,23), and the last sets
	 * isEnd. IDs are docID-0, docID-1 and so on.
	 */
	public static List<Pair<String, String>> splitDocumentIntoPassagesByLength(String docID, String docText, int passage_len){
		List<Pair<String, String>> passages = new ArrayList<Pair<String, String>>();
		docText = StrUtils.removeSIREClassLabel(docText).toLowerCase();
		docText = cleanDocument(docText);
		int step = passage_len / 2;
		int docLength = docText.length();
		int passageID = 0;
		for (int i = 0; i < docLength; i += step){
			int end = i + passage_len;
			boolean isEnd = false;
			if (end > docText.length()){
				end = docText.length();
				isEnd = true;
			}
			String curPassage = docText.substring(i, end);
			
			// A window that does not start at 0 drops the partial word before its first space.
			if (i != 0){
				int position = curPassage.indexOf(" ");
				if (position > -1)
					curPassage = curPassage.substring(position).trim();
			 
			}
			  
			// A window that does not reach the text end drops the partial word after its last
			// space, so passages hold whole words.
			if (end != docLength){
				int position = curPassage.lastIndexOf(" ");
				if (position > -1)
				  curPassage = curPassage.substring(0, position).trim(); 
				 
			}
			
			
			passages.add(new Pair<String, String>(docID + "-" + passageID, curPassage));
			passageID++;
			if (isEnd)
				break;
		}
		return passages;
	}
	
	/**
	 * Dispatches on passage_len: below -1 (for example -2) gives three-line windows, and -1 gives
	 * one passage per line. Otherwise it makes half-overlapping character windows over the
	 * lowercased text with newlines kept. start and end are moved to word boundaries so that the
	 * offsets encoded in the ID match the kept text.
	 */
	public static List<Pair<String, String>> splitDocumentIntoPassagesBySentenceAndLength(String docID, String docText, int passage_len){
		if (passage_len < -1)
			return splitDocumentIntoPassagesByThreeSentence(docID, docText);
		if (passage_len < 0)
			return splitDocumentIntoPassagesBySentence(docID, docText);
		
		List<Pair<String, String>> passages = new ArrayList<Pair<String, String>>();
		docText = StrUtils.removeSIREClassLabel(docText).toLowerCase();
		int step = passage_len / 2;
		int docLength = docText.length();
		int passageID = 0;
		for (int start = 0; start < docLength; start += step){
			int end = start + passage_len;
			boolean isEnd = false;
			if (end >= docText.length()){
				end = docText.length();
				isEnd = true;
			}
			String curPassage = docText.substring(start, end);	
			
			if (start != 0){
				int position = curPassage.indexOf(" ");
				if (position > -1){
					curPassage = curPassage.substring(position).trim();
					// start is moved past the first space so the offsets below refer to the
					// trimmed text. Because start is also the loop variable, the next window
					// begins step characters after this adjusted value.
					start += position + 1;
				}
			}
				
			if (end != docLength){
				int position = curPassage.lastIndexOf(" ");
				if (position > -1){
				  curPassage = curPassage.substring(0, position).trim(); 
				  // end becomes the document index of the last kept space, measured from the
				  // adjusted start, and serves as the exclusive end of the passage.
				  end = start + position;
				}
			}  
			
			// sentStart is the index of the line that contains start, counted as lines before it.
			// startOffsetWithinSentence is the number of whitespace tokens of that line before
			// start. Example: text "the cat sat\non the mat" with start 15 gives prefix lines
			// ["the cat sat", "on "], so sentStart = 1 and offset = 1.
			String[] beforeStartSentences = docText.substring(0, start).split("\n");
			int sentStart = beforeStartSentences.length - 1;
			int startOffsetWithinSentence = 0;
			if (!beforeStartSentences[sentStart].isEmpty())
				startOffsetWithinSentence = beforeStartSentences[sentStart].trim().split("\\s").length;
			
			// sentEnd is one past the index of the line containing end, and
			// endOffsetWithinSentence counts the tokens of that line before end.
			String[] beforeEndSentences = docText.substring(0, end).split("\n");
			int sentEnd = beforeEndSentences.length;
			int endOffsetWithinSentence = 0;
			if (!beforeEndSentences[sentEnd - 1].isEmpty())
				endOffsetWithinSentence = beforeEndSentences[sentEnd - 1].trim().split("\\s").length;
			// Newlines become spaces so each passage fits on one line of the tab-separated output.
			curPassage = curPassage.replace('\n', ' ');
			
			// Windows under 10 characters are dropped without using a passageID. This skip also
			// bypasses the isEnd break, so looping goes on while start stays below the text
			// length.
			if (curPassage.length() < 10)
				continue;
			
			// ID: docID-passageID-start-end-sentStart-sentEnd-startOffset-endOffset
			passages.add(new Pair<String, String>(docID + "-" + passageID + "-" + start + "-" + end + "-" + sentStart + "-" + sentEnd + "-" + startOffsetWithinSentence + "-" + endOffsetWithinSentence, curPassage));
			passageID++;
			if (isEnd)
				break;
		}
		return passages;
	}
	
	/**
	 * One passage per line of the lowercased text. start tracks each line's character offset (line
	 * length plus one for the newline). passageID is the line index, so IDs skip numbers where
	 * short lines are dropped.
	 */
	public static List<Pair<String, String>> splitDocumentIntoPassagesBySentence(String docID, String docText){
		List<Pair<String, String>> passages = new ArrayList<Pair<String, String>>();
		docText = StrUtils.removeSIREClassLabel(docText).toLowerCase();
		String[] sentences = docText.split("\n");
		int start = 0;
		for (int passageID = 0; passageID < sentences.length; passageID++) {
			String curSentence = sentences[passageID];
			String curPassage = curSentence;
			
			int end = start + curPassage.length();
			boolean isEnd = false;
			// The last line reaches the text length, which sets isEnd and ends the loop after it
			// is added.
			if (end >= docText.length()){
				end = docText.length();
				isEnd = true;
			}
			
			String[] beforeStartSentences = docText.substring(0, start).split("\n");
			int sentStart = beforeStartSentences.length - 1;
			int startOffsetWithinSentence = 0;
			if (!beforeStartSentences[sentStart].isEmpty())
				startOffsetWithinSentence = beforeStartSentences[sentStart].trim().split("\\s").length;
			
			String[] beforeEndSentences = docText.substring(0, end).split("\n");
			int sentEnd = beforeEndSentences.length;
			int endOffsetWithinSentence = 0; 
			if (!beforeEndSentences[sentEnd - 1].isEmpty())
				endOffsetWithinSentence = beforeEndSentences[sentEnd - 1].trim().split("\\s").length;
			
			curPassage = curPassage.replace('\n', ' ');
			String curID = docID + "-" + passageID + "-" + start + "-" + end + "-" + sentStart + "-" + sentEnd + "-" + startOffsetWithinSentence + "-" + endOffsetWithinSentence;
			// start advances before the short-line check, so dropped lines still move the offsets
			// of later ones.
			start += curSentence.length() + 1;
			
			if (curPassage.length() < 10)
				continue;
			
			passages.add(new Pair<String, String>(curID, curPassage));
			if (isEnd)
				break;
		}
		return passages;
	}
	
	public static List<Pair<String, String>> splitDocumentIntoPassagesByThreeSentence(String docID, String docText){
		List<Pair<String, String>> passages = new ArrayList<Pair<String, String>>();
		docText = StrUtils.removeSIREClassLabel(docText).toLowerCase();
		String[] sentences = docText.split("\n");
		int start = 0;
		for (int passageID = 0; passageID < sentences.length; passageID++) {
			if (passageID == sentences.length - 1 || (sentences.length >= 3 && passageID == 0))
				continue;
			if (passageID > 1)
				start += sentences[passageID - 2].length() + 1;
			String curSentence = sentences[passageID];
			String curPassage = curSentence;
			if (passageID > 0)
				curPassage = sentences[passageID - 1] + " " + curPassage;
			if (passageID < sentences.length - 1)
				curPassage = curPassage + " " + sentences[passageID + 1];
			
			// The joined text uses single spaces where the document has single newlines, so its
			// length equals the span it covers in docText.
			int end = start + curPassage.length();
			
			
			String[] beforeStartSentences = docText.substring(0, start).split("\n");
			int sentStart = beforeStartSentences.length - 1;
			int startOffsetWithinSentence = 0;
			if (!beforeStartSentences[sentStart].isEmpty())
				startOffsetWithinSentence = beforeStartSentences[sentStart].trim().split("\\s").length;
			
			String[] beforeEndSentences = docText.substring(0, end).split("\n");
			int sentEnd = beforeEndSentences.length;
			int endOffsetWithinSentence = 0; 
			if (!beforeEndSentences[sentEnd - 1].isEmpty())
				endOffsetWithinSentence = beforeEndSentences[sentEnd - 1].trim().split("\\s").length;
			
			curPassage = curPassage.replace('\n', ' ');
			
			passages.add(new Pair<String, String>(docID + "-" + passageID + "-" + start + "-" + end + "-" + sentStart + "-" + sentEnd + "-" + startOffsetWithinSentence + "-" + endOffsetWithinSentence, curPassage));

		}
		return passages;
	}
	
	
	/**
	 * In-memory variant: every document is split with the same passage_len rules, and the pieces
	 * are gathered in a TreeSet, which orders them by Pair's comparison and drops equal pairs.
	 * Pieces are then deduplicated by text, scored, and reordered together with their scores by
	 * SortAlgorithm.BubbleSort. Correctness is judged on the passage text with
	 * judgeAnswerWithPatterns. The four returned lists are index-aligned.
	 */
	public static Quadruple<List<Integer>, List<String>, List<String>, List<Double>> extractPassages(String questionText, List<String> patterns, List<Pair<String, String>> docTexts, int n_passages,
			WordVectorAligner wordvec, Map<String, Double> IDFScoreTable, Set<String> ignoreWordsSet,
			String scoreType, boolean keepAllCorrect, int passage_len){
		Set<Pair<String, String>> passagesSet = new TreeSet<Pair<String, String>>();
		
		for (int i = 0; i < docTexts.size(); i++){
			Pair<String, String> curPair = docTexts.get(i);
			String docID = curPair.getFirst();
			String docText = curPair.getSecond();
			List<Pair<String, String>> cur_passages =  splitDocumentIntoPassagesBySentenceAndLength(docID, docText, passage_len);
			passagesSet.addAll(cur_passages);
		}
		List<Pair<String, String>> passages = new ArrayList<Pair<String, String>>();
		//Remove duplicated passages
		Set<String> removeDuplications = new TreeSet<String>();
		for (Pair<String, String> passage : passagesSet){
			String curText = passage.getSecond();
			if (removeDuplications.contains(curText))
				continue;
			removeDuplications.add(curText);
			passages.add(passage);
		}
		
		List<Double> scores = new ArrayList<Double>(passages.size());
		
		for (int i = 0; i < passages.size(); i++){
			String passageText = passages.get(i).getSecond();
			double score = 0.0;
			if (scoreType.equals("word_count"))
				score = weighted_word_count_score(questionText, passageText, IDFScoreTable, ignoreWordsSet);
			else
				score = weighted_word_vec_score(questionText, passageText, wordvec, IDFScoreTable, ignoreWordsSet);
			 
			scores.add(score);
		}
		// BubbleSort receives both lists, and the code below reads scores.get(i) together with
		// passages.get(i), relying on the two staying aligned.
		SortAlgorithm.BubbleSort(scores, passages);
		
		List<Integer> polarities = new ArrayList<Integer>(n_passages);
		List<String> keptPassages = new ArrayList<String>(n_passages);
		List<String> keptPassageIDs = new ArrayList<String>(n_passages);
		List<Double> keptScores = new ArrayList<Double>(n_passages);
		int i = 0;
		boolean hasCorrect = false;
		// Without keepAllCorrect the loop stops after n_passages. With it, the loop scans the
		// whole list looking for extra correct passages.
		for (; i < passages.size() && (keepAllCorrect || i < n_passages); i++){
			Pair<String, String> curPassage = passages.get(i);
			String passageID = curPassage.getFirst();
			String passageText = curPassage.getSecond();
			double curScore = scores.get(i);
			boolean isCorrect = SearchWithLuceneIndex.judgeAnswerWithPatterns(passageText, patterns);
			Integer polarity = isCorrect ? 1 : 0;
			
			// The first n_passages are always kept. Beyond them, only the first correct passage is
			// added, and only if none kept so far was correct. Example: with n = 3 and the only
			// correct passage at index 5, indices 0, 1, 2 and 5 are kept. If index 1 is correct,
			// nothing past index 2 is kept.
			if (i < n_passages || (i >= n_passages && !hasCorrect && isCorrect)){
				keptPassages.add(passageText);
				keptScores.add(curScore);
				polarities.add(polarity);
				keptPassageIDs.add(passageID);	
				if (isCorrect == true)
					hasCorrect = true;
				continue;
			}
		}

		return new Quadruple<List<Integer>, List<String>, List<String>, List<Double>>(polarities, keptPassages, keptPassageIDs, keptScores);
	}
	
	/**
	 * Loads the IDF table and ignore words, and loads word vectors only for non-word_count
	 * scoring. It then reads the questions and rank lists, writes passages in parallel to outPath,
	 * and evaluates that file. The depth n_passages + 1 leaves room for the single extra correct
	 * passage the selection rule can append.
	 */
	public static void extractPassages(String questionPath, String ranklistPath, final int n_passages,
			final int ndocs, String scoreType, String outPath, boolean keepAllCorrect, int passage_len, 
			String indexPath, String IDFTablePath, String stopWordListPath, String wordVecPath, boolean removeNoAnswer) throws Exception{
		System.out.print("Loading word IDF table ... ");
		final Map<String, Double> IDFScoreTable = ExternalResourceReader.readIDFTable(IDFTablePath);
		System.out.println("DONE!");

		System.out.print("Loading ignore words table ... ");
		final Set<String> ignoreWordsSet = ExternalResourceReader.readStopWordsSet(stopWordListPath);
		System.out.print(ignoreWordsSet.size());
		System.out.println(" DONE!");
		
		WordVectorAligner wordvec = null;
		// For word_count scoring wordvec stays null, and only weighted_word_count_score is reached
		// with it.
		if (!scoreType.equals("word_count")){
		String wordVecType = "word2vec";

		System.out.print("Loading word vector ... ");
		 wordvec = new WordVectorAligner(wordVecPath,
				wordVecType);
		 System.out.print(wordvec.getWordSize());
		System.out.println(" DONE!");
		}
		
		final Map<String, Pair<String, List<String>>> questions = Evaluater.readQuestions(questionPath, false);
		 System.out.println("Number of questions: " + questions.size());
		final List<Triple<String, List<String>, List<String>>> ranklists = UniformFormat.readRankList(ranklistPath,
				ndocs, false, keepAllCorrect);
		System.out.println("Number of ranklist: " + ranklists.size());
		parallel_process(questions, ranklists, outPath, n_passages, wordvec, IDFScoreTable, ignoreWordsSet, scoreType, keepAllCorrect, passage_len, indexPath, removeNoAnswer);
		evaluatePassage(outPath, n_passages + 1);
	}
	
	/**
	 * Processes the given rank lists in order. The Lucene index and the output file are opened per
	 * call, which lets parallel tasks each hold their own. For each question, the documents are
	 * fetched, split, deduplicated, scored, labelled, sorted and trimmed with the same keep rule
	 * as extractPassages. The result is written as a header line, one line per passage and a blank
	 * line.
	 */
	public static void serial_process(Map<String, Pair<String, List<String>>> questions, List<Triple<String, List<String>, List<String>>> ranklists, String outPath,
			int n_passages, WordVectorAligner wordvec, Map<String, Double> IDFScoreTable, Set<String> ignoreWordsSet, 
			String scoreType, boolean keepAllCorrect, int passage_len, String indexPath, boolean removeNoAnswer) throws IOException {
		Triple<IndexReader, IndexSearcher, QueryParser> luceneComponents = DocumentFetcher
				.readDocLuceneIndex(indexPath);
		IndexReader reader = luceneComponents.getFirst();
		IndexSearcher searcher = luceneComponents.getSecond();
		QueryParser parser = luceneComponents.getThird();
		BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outPath);
		
		// SQuAD mode is detected from the pattern format of the first question found in the map
		String curQID = ranklists.get(0).getFirst();
		for (Triple<String, List<String>, List<String>> curRankList : ranklists) {
			if (questions.containsKey(curRankList.getFirst())) {
				curQID = curRankList.getFirst();
				break;
			}
		}
		boolean isInSQuADMode = false;
		if (questions.containsKey(curQID))
		for (String pattern : questions.get(curQID).getSecond()){
			// A pattern of the form (\s|^)(\Q…\E)(\W|$), a quoted literal phrase between
			// boundaries, switches on SQuAD mode. The mode then applies to every question in this
			// call.
			if (pattern.startsWith("(\\s|^)(\\Q") && pattern.endsWith("\\E)(\\W|$)")){
	          isInSQuADMode = true;
	          break;
			}
		}

		if (isInSQuADMode)
			System.out.println("In SQuAD Reading Comprehension mode.");
		else
			System.out.println("In factoid QA mode.");
		
		for (Triple<String, List<String>, List<String>> curRankLists : ranklists) {
			String qid = curRankLists.getFirst();
			
			if (!questions.containsKey(qid)){
				continue;
			}
			
			String questionText = questions.get(qid).getFirst();
			// The question value must contain a tab: items[1] is the text that is scored, and
			// items[0] is the raw text echoed in the header.
			String[] items = questionText.split("\t");
			questionText = items[1];
			String rawQuestionText = items[0];
			
			List<String> patterns = questions.get(qid).getSecond();
			
			if (isInSQuADMode)
				patterns = ChunkEvaluater.cleanPatterns(patterns);
			
			List<String> aids = curRankLists.getThird();
			List<Triple<String, String, Integer>> passages = new ArrayList<Triple<String, String, Integer>>(); 
			List<Double> scores = new ArrayList<Double>();
			for (int i = 0; i < aids.size(); i++) {
				String curDocID = aids.get(i);
				AnswerDocument doc = DocumentFetcher
						.readDocFromLuceneIndex(curDocID, searcher, parser);
				 
				if (doc == null)
					continue;
				
				 List<Pair<String, String>> cur_passages  =  splitDocumentIntoPassagesBySentenceAndLength(doc.getDocID(), doc.getDocText(), passage_len);
				 
				 // Duplicate texts are removed only within one document. The same text coming from
				 // two documents is kept twice.
				 Set<String> removeDuplications = new TreeSet<String>();
				 
				 for (Pair<String, String> passage: cur_passages){
					 String passageID = passage.getFirst();
					 String curText = passage.getSecond();
					 if (removeDuplications.contains(curText))
							continue;
					 removeDuplications.add(curText);
					 
					 double score = 0.0;
					 
					 if (scoreType.equals("word_count"))
							score = weighted_word_count_score(questionText, curText, IDFScoreTable, ignoreWordsSet);
						else
							score = weighted_word_vec_score(questionText, curText, wordvec, IDFScoreTable, ignoreWordsSet);
					 
					 scores.add(score);
					 // Correctness is judged on the raw passage that the document returns for this
					 // ID, not on the lowercased scored text.
					 String rawPassage = doc.extractRawPassage(passageID);
					 
					 boolean isCorrect = false;
					 
					 if (isInSQuADMode)
						 isCorrect = ChunkEvaluater.judge_SQuAD_passage(rawPassage, patterns);  
					 else
						 isCorrect = SearchWithLuceneIndex.judgeAnswerWithPatterns(rawPassage, patterns);
					 Integer polarity = isCorrect ? 1 : 0;
					 // The stored text is the scored text and the raw passage joined by a tab, so
					 // each output line carries both as separate columns.
					 passages.add(new Triple<String, String, Integer>(passageID, curText + "\t" + rawPassage, polarity));
				 }
			}
			
			// Questions whose documents are all missing, or yield no passages, produce no output
			// block.
			if (scores.isEmpty())
				continue;
			
			SortAlgorithm.BubbleSort(scores, passages);
			
			List<Integer> keptpolarities = new ArrayList<Integer>();
			List<String> keptPassages = new ArrayList<String>(n_passages);
			List<String> keptPassageIDs = new ArrayList<String>(n_passages);
			List<Double> keptScores = new ArrayList<Double>(n_passages);
			int i = 0;
			boolean hasCorrect = false;
			for (; i < passages.size() && (keepAllCorrect || i < n_passages); i++){
				Triple<String, String, Integer> curPassage = passages.get(i);
				String passageID = curPassage.getFirst();
				String passageText = curPassage.getSecond();
				Integer polarity = curPassage.getThird();
				double curScore = scores.get(i);
				boolean isCorrect = polarity == 1;
				// Same keep rule as in extractPassages: the top n_passages, plus at most one later
				// correct passage when none of those was correct.
				if (i < n_passages || (i >= n_passages && !hasCorrect && isCorrect)){
					keptPassages.add(passageText);
					keptScores.add(curScore);
					keptpolarities.add(polarity);
					keptPassageIDs.add(passageID);	
					if (isCorrect == true)
						hasCorrect = true;
					continue;
				}
			}
			
			// With removeNoAnswer, a question is written only if at least one kept passage is
			// correct.
			if (removeNoAnswer && hasCorrect == false)
				continue;
			
			int passage_size = keptPassages.size();
			// The header holds the scored question, the raw question, the qid and the pattern
			// list's toString, separated by tabs.
			outFile.write(questionText + "\t" + rawQuestionText + "\t" + qid
					+ "\t" + patterns + "\n");
			
			for (i = 0; i < passage_size; i++) {
				Integer polarity = keptpolarities.get(i);
				String passage = keptPassages.get(i);
				String PassageID = keptPassageIDs.get(i);
				Double score = keptScores.get(i);
				// Each line holds polarity (1 correct, 0 not), the scored and raw passage texts,
				// the passage ID and the score with six decimals.
				outFile.write(String.format("%d\t%s\t%s\t%.6f\n", polarity, passage, PassageID, score));
			}
			outFile.write("\n");
			
		}
		outFile.close();
		reader.close();
	}
	/**
	 * Same output shape, but fetches each document's text as a string, adding an entry even for
	 * IDs the index may lack. It delegates splitting, scoring and selection to the in-memory
	 * extractPassages. It uses the whole question text, judges correctness on the scored text, has
	 * no SQuAD handling and prints per-question counts.
	 */
	public static void serial_process_bak(Map<String, Pair<String, List<String>>> questions, List<Triple<String, List<String>, List<String>>> ranklists, String outPath,
			int n_passages, WordVectorAligner wordvec, Map<String, Double> IDFScoreTable, Set<String> ignoreWordsSet, 
			String scoreType, boolean keepAllCorrect, int passage_len, String indexPath, boolean removeNoAnswer) throws IOException {
		Triple<IndexReader, IndexSearcher, QueryParser> luceneComponents = DocumentFetcher
				.readDocLuceneIndex(indexPath);
		IndexReader reader = luceneComponents.getFirst();
		IndexSearcher searcher = luceneComponents.getSecond();
		QueryParser parser = luceneComponents.getThird();
		BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outPath);
		for (Triple<String, List<String>, List<String>> curRankLists : ranklists) {
			String qid = curRankLists.getFirst();
			
			if (!questions.containsKey(qid)){
				continue;
			}
			
			String questionText = questions.get(qid).getFirst();
			List<String> patterns = questions.get(qid).getSecond();
			List<String> aids = curRankLists.getThird();
			List<Pair<String, String>> docTexts = new ArrayList<Pair<String, String>>();

			for (int i = 0; i < aids.size(); i++) {
				String curDocID = aids.get(i);
				String docText = DocumentFetcher.readDocLuceneIndex(curDocID,
						searcher, parser);
				docTexts.add(new Pair<String, String>(curDocID, docText));
			}
			Quadruple<List<Integer>, List<String>, List<String>, List<Double>> passages = extractPassages(
					questionText, patterns, docTexts, n_passages, wordvec,
					IDFScoreTable, ignoreWordsSet, scoreType, keepAllCorrect,
					passage_len);
			// Scans the returned polarities and skips the question when none is 1.
			if (removeNoAnswer) {
				List<Integer> polarities = passages.getFirst();
				boolean hasCorrect = false;
				for (Integer polarity : polarities){
					if (polarity == 1){
						hasCorrect = true;
						break;
					}
				}
				if (hasCorrect == false)
					continue;
			}
			int passage_size = passages.getFirst().size();
			System.out.println(qid + "\t" + aids.size() + "\t" + passage_size);
			outFile.write(questionText + "\t" + qid + "\t" + patterns + "\n");
			for (int i = 0; i < passage_size; i++) {
				Integer polarity = passages.getFirst().get(i);
				String passage = passages.getSecond().get(i);
				String PassageID = passages.getThird().get(i);
				Double score = passages.getFourth().get(i);
				outFile.write(String.format("%d\t%s\t%s\t%.6f\n", polarity, passage, PassageID, score));
			}
			outFile.write("\n");
		}
		outFile.close();
		reader.close();
	}
	
	
	/**
	 * Cuts the rank lists into contiguous batches of batchSize, computed with NumUtils.upperBound
	 * from size / numThreads. Each batch runs serial_process on the work queue into
	 * outPath.split_<batch>. After all batches finish, the split files are merged into outPath
	 * unless some batch reported an IOException.
	 */
	public static void parallel_process(Map<String, Pair<String, List<String>>> questions, List<Triple<String, List<String>, List<String>>> ranklists, final String outPath,
			final int n_passages, final WordVectorAligner wordvec, final Map<String, Double> IDFScoreTable, final Set<String> ignoreWordsSet, 
			final String scoreType, final boolean keepAllCorrect, final int passage_len, final String indexPath, final boolean removeNoAnswer) throws IOException {
		int numThreads = Runtime.getRuntime().availableProcessors();
		// numThreads is fixed at 10 here, so the pool size and the batch count do not depend on
		// the processor count read above.
		numThreads = 10;
		System.out.println("Current available processors: " + numThreads);
		final int batchSize = NumUtils.upperBound((float)ranklists.size()/ numThreads);
		WorkQueue wq = new WorkQueue(numThreads);
		final AtomicBoolean failed = new AtomicBoolean(false);
		for (int i = 0; i < numThreads; i++) {
			final int start = i * batchSize;
			// Example: with 25 rank lists and a batch size of 3, batches 0–7 take three each,
			// batch 8 takes the last one, and batch 9 starts at 27 and is skipped.
			if (start >= ranklists.size())
				continue;
			int end = start + batchSize;
			if (end > ranklists.size())
				end = ranklists.size();
			final int fend = end;
			final int curBatch = i;
			// The question map, word vectors, IDF table and ignore set are shared by all tasks,
			// and the shown code only reads them. Each task opens its own index reader and writes
			// its own split file.
			wq.execute(new Runnable() {
				@Override
				public void run() {
					List<Triple<String, List<String>, List<String>>> cur_ranklists = new ArrayList<Triple<String, List<String>, List<String>>>();
					for (int k = start; k < fend; k++) {
						cur_ranklists.add(ranklists.get(k));
					}
					String curOutPath = outPath + ".split_" + curBatch;
					try {
						serial_process(questions, cur_ranklists, curOutPath, n_passages, wordvec, IDFScoreTable, ignoreWordsSet, scoreType, keepAllCorrect, passage_len, indexPath, removeNoAnswer);
					} catch (IOException e) {
						// Only an IOException sets the flag; any other exception thrown inside a
						// task leaves it unset.
						failed.set(true);
						// A failed task prints its error and the others continue; the merge is then refused.
						e.printStackTrace();
					}
				}
			});

		}
		// The failure flag is checked, and the split files are merged, only after finishWork
		// returns.
		wq.finishWork();
		if(failed.get()){
			throw new IOException("Failed to write one or more split files");
		}
		IOUtils.mergeAllFiles(outPath + ".split_", outPath, true);
	}

	/**
	 * Reads the written passage file back as rank lists with depth n, prints how many were read
	 * and passes them to UniformFormat.evaluate.
	 */
	public static void evaluatePassage(String inpath, int n) throws IOException {
		List<Triple<String, List<String>, List<String>>> allPassages = UniformFormat
				.readRankList(inpath, n, false);
		System.out.println(allPassages.size());
		UniformFormat.evaluate(allPassages);
	}

	/**
	 * Lowercases the text and joins its kept lines with single spaces into one line. Blank lines
	 * and lines beginning with "<" or "_done" are removed, the same filter as
	 * splitDocumentIntoPassagesBySentence.
	 */
	public static String cleanDocument(String docText) {
		docText = StrUtils.removeSIREClassLabel(docText).toLowerCase();
		String[] lines = docText.split("\n");
		docText = "";
		for (String line : lines) {
			line = line.trim();
			if (line.startsWith("<") || line.startsWith("_done")
					|| line.equals(""))
				continue;
			docText += " " + line;
		}
		return docText.trim();
	}

	@Option(name = "-index", usage = "path for the index file.", required = true)
	public String indexPath = null;

	@Option(name = "-question", usage = "question file path.", required = true)
	public String questionPath = null;

	@Option(name = "-ranklist", usage = "path for the corresponding ranklist.", required = true)
	public String ranklistPath = null;

	@Option(name = "-out", usage = "path for the output files.", required = true)
	public String outPath = null;

	/**
	 * Number of documents per question taken from the rank list.
	 */
	@Option(name = "-n_doc")
	int ndocs = 1000;

	/**
	 * Passages kept per question before the optional extra correct one.
	 */
	@Option(name = "-n_passage")
	int n_passages = 1000;

	/**
	 * "word_count" selects the overlap score. Any other value selects weighted_word_vec_score and
	 * loads word vectors from wordvecPath.
	 */
	@Option(name = "-score_type")
	String scoreType = "word_count";

	/**
	 * Window length in characters. -1 means one passage per line, and values below -1 mean
	 * three-line windows.
	 */
	@Option(name = "-passage_len")
	int passage_len = 1000;

	/**
	 * When set, a correct passage ranked below n_passages may be appended if none of the top ones
	 * is correct.
	 */
	@Option(name = "-keepAllCorrect")
	boolean keepAllCorrect = false;

	/**
	 * When set, questions with no correct kept passage are left out of the output.
	 */
	@Option(name = "-removeNoAnswer")
	boolean removeNoAnswer = false;

	@Option(name = "-idf")
	String IDFTablePath = "/nls/p/1193/ws/ws/watson/wea_data/competition4/preprocessed/IDF/combine.idf";

	@Option(name = "-stop")
	String stopWordListPath = "/nls/p/1193/ws/ws/watson/wea_data/common/en.spont";

	/**
	 * Only read when scoreType is not "word_count".
	 */
	@Option(name = "-wordvec")
	String wordvecPath;

	/**
	 * Parses the arguments into a fresh instance's option fields. On a parse error it prints the
	 * stack trace and usage and exits with -1. Otherwise it echoes the main settings and runs the
	 * full extract, merge and evaluate pipeline.
	 */
	public static void main1(String[] args) throws Exception {
		GeneratePassages cmdOptions = new GeneratePassages();
		CmdLineParser cmdParser = new CmdLineParser(cmdOptions);
		{
			try {
				cmdParser.parseArgument(args);

			} catch (CmdLineException e) {
				e.printStackTrace();
				System.out
						.println("---------------Generate passages for each question ---------------");
				System.out.println("Usages:");
				cmdParser.printUsage(System.out);
				System.out
						.println("----------------------------------------------------------------------");
				System.exit(-1);
			}
		}

		System.out.println("ndocs: " + cmdOptions.ndocs);
		System.out.println("n_passages: " + cmdOptions.n_passages);
		System.out.println("passage_len: " + cmdOptions.passage_len);
		System.out.println("isKeepAllCorrect: " + cmdOptions.keepAllCorrect);

		extractPassages(cmdOptions.questionPath, cmdOptions.ranklistPath,
				cmdOptions.n_passages, cmdOptions.ndocs,
				cmdOptions.scoreType, cmdOptions.outPath, cmdOptions.keepAllCorrect,
				cmdOptions.passage_len, cmdOptions.indexPath, cmdOptions.IDFTablePath,
				cmdOptions.stopWordListPath, cmdOptions.wordvecPath, cmdOptions.removeNoAnswer);
		System.out.println("DONE!");

	}
	
	
	/**
	 * The input line is question, then passages, all tab-separated. Each passage is scored with
	 * weighted_word_count_score, and the passages are reordered by SortAlgorithm.BubbleSort with
	 * their scores. The result is the question followed by the passages in the new order; the
	 * scores themselves are not written. A line with no tab returns just the question and a
	 * trailing tab.
	 */
	public static String rankOneInstance(String line, Map<String, Double> IDFScoreTable, Set<String> ignoreWordsSet){
		String[] sentences = line.split("\t");
		int passageSize = sentences.length-1;
		String questionText = sentences[0];
		List<String> passages = new ArrayList<String>(passageSize);
		List<Double> scores = new ArrayList<Double>(passageSize);
		for (int i=1; i<sentences.length; i++){
			String passageText = sentences[i];
			passages.add(passageText);
			double score = 0.0;
			score = weighted_word_count_score(questionText, passageText, IDFScoreTable, ignoreWordsSet);
            scores.add(score);			
		}
		SortAlgorithm.BubbleSort(scores, passages);
		return questionText + "\t"+ String.join("\t", passages);		
	}
	
	
	/**
	 * Writes exactly one reranked line per input line, in input order.
	 */
	public static void rankOneFile(String inpath, String outpath, Map<String, Double> IDFScoreTable, Set<String> ignoreWordsSet) 
	  throws IOException{
		BufferedReader inFile = IOUtils.build_UTF8_InputStream(inpath);
		BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outpath);
 
		String line="";
		while ((line=inFile.readLine()) != null){			
			outFile.write(rankOneInstance(line, IDFScoreTable, ignoreWordsSet)+"\n");
		}
		inFile.close();
		outFile.close();
	}
	
	/**
	 * Loads an IDF table and a stop-word set from fixed paths, then reranks a dev file and a train
	 * file with rankOneFile, writing each to a sibling output file.
	 */
	public static void main(String args[]) throws Exception{
		String IDF_path = "/u/jdoe/jdoe1/sentence_match/SQuAD_QA/wiki/corpus.fromlucene.idf";
		String stopwords_path = "/u/jdoe/jdoe1/sentence_match/SQuAD_QA/wiki/corpus.fromlucene.stoplist";
		
		
		System.out.print("Loading word IDF table ... ");
		final Map<String, Double> IDFScoreTable = ExternalResourceReader.readIDFTable(IDF_path);
		System.out.println("DONE!");

		System.out.print("Loading ignore words table ... ");
		final Set<String> ignoreWordsSet = ExternalResourceReader.readStopWordsSet(stopwords_path);
		System.out.println("DONE!");		
					
		
		System.out.println("Processing dev set .... ");
		String inpath = "/dccstor/asmith/exp.multihop_qa/data.wikihop/dev.rerank";
		String outpath = "/dccstor/asmith/exp.multihop_qa/data.wikihop/dev.rerank.jdoe";
		rankOneFile(inpath, outpath, IDFScoreTable, ignoreWordsSet);
		
		System.out.println("Processing train set .... ");
		inpath = "/dccstor/asmith/exp.multihop_qa/data.wikihop/train.rerank";
		outpath = "/dccstor/asmith/exp.multihop_qa/data.wikihop/train.rerank.jdoe";
		rankOneFile(inpath, outpath, IDFScoreTable, ignoreWordsSet);		
		System.out.println("DONE!");
	}
}
