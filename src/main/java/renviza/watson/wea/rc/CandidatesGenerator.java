/*
 * Measures how well parse-tree constituents from retrieved passages cover the answer patterns of
 * factoid questions, and writes labeled candidate chunks to a file. Each entry point loads
 * questions and a Lucene index, then walks each question's ranked passage IDs. For each ID it
 * fetches the document, picks one sentence, turns its parse tree into a head tree and prunes the
 * candidate constituents. The survivors are judged against the cleaned patterns. The
 * pruneCandidates overloads filter candidates, and the parseTreeLine overloads turn question parse
 * strings into trees. No state is shared between calls: each entry point opens its own index and
 * keeps its own counters.
 */
package renviza.watson.wea.rc;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.ArrayList;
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
import renviza.constituent.TreeReader;
import renviza.constituent.drawer.PennTreeRenderer;
import renviza.dataprocess.PennAndIBMFromatChange;
import renviza.datastructure.Triple;
import renviza.dependency.DependencyStructure;
import renviza.dependency.Phrase2Dependency;
import renviza.headrule.HeadNode;
import renviza.util.IOUtils;
import renviza.util.StrUtils;
import renviza.watson.knn.UniformFormat;
import renviza.watson.wea.common.ExternalResourceReader;
import renviza.watson.wea.factoid.AnswerDocument;
import renviza.watson.wea.factoid.ChunkEvaluater;
import renviza.watson.wea.factoid.DocumentFetcher;
import renviza.watson.wea.factoid.FactoidQuestion;

public class CandidatesGenerator {
	/**
	 * Passage-level recall: a question counts as correct when any of its retrieved passages
	 * matches a pattern. Per question, a rank-ordered list of "1"/"0" polarities is handed to
	 * UniformFormat.evaluate. The method then prints the number of questions with a correct
	 * passage, followed by the total.
	 */
	public static void evaluatePassages(String questionPath, String indexPath)
			throws IOException{
		List<FactoidQuestion> questions = FactoidQuestion.readQuestions(questionPath);
		/* read in lucene index */
		System.out.print("Loading lucene index ...");
		Triple<IndexReader, IndexSearcher, QueryParser> triple = DocumentFetcher.readDocLuceneIndex(indexPath);
		IndexSearcher searcher = triple.getSecond();
		QueryParser parser = triple.getThird();
		System.out.println("DONE!");	
		int total = questions.size(), hasCorrectNum = 0;
		List<Triple<String, List<String>, List<String>>> judgements = new ArrayList<>();
		for (FactoidQuestion question : questions){
			String questionID = question.getQID();
			List<String> patterns = question.getPatterns();
			patterns = ChunkEvaluater.cleanPatterns(patterns);
			List<String> polarities = new ArrayList<>();
			boolean hasCorrect = false;
			for (int i=0; i<question.getPassages().size(); i++){
				String passageID = question.getPassages().get(i);
						
				// An empty ID prints the question ID and adds no polarity, as does a null document
				// below, so a polarity list can be shorter than the passage list.
				if (passageID.isEmpty()){
					System.out.println(questionID);
					continue;
				}
				// Only the first tab field, the document ID, is used for lookup; the whole ID
				// string still goes to extractRawPassage.
				String[] items = passageID.split("\t");
				String docID = items[0];
				AnswerDocument doc = DocumentFetcher.readDocFromLuceneIndex(docID, searcher, parser);
				if (doc == null){
					continue;
				}
				String passage = doc.extractRawPassage(passageID);
				
				boolean judgement = ChunkEvaluater.judge_SQuAD_passage(passage, patterns);
				String polarity = judgement ? "1" : "0";
				polarities.add(polarity);
				if (judgement){
					hasCorrect = true;
				}
			}
			if (hasCorrect){
				hasCorrectNum++;
			}
			judgements.add(new Triple<>(questionID, polarities, null));
		}
		UniformFormat.evaluate(judgements);
		System.out.println(hasCorrectNum);
		System.out.println(total);
	}
	
	/**
	 * Lowercases the question, splits it on whitespace and collects its n-grams. A single-word
	 * candidate (pre-terminal or leaf) is dropped if it is similar to a question word at threshold
	 * 0.95, is punctuation or a ChunkEvaluater ignore word, or is in the optional ignoreWordsSet.
	 * A multi-word candidate is dropped if it is a unary node, spans more than 15 terminals, or
	 * shares a counted n-gram with the question. Survivors keep their input order.
	 */
	public static List<Tree<HeadNode>> pruneCandidates(
			String questionText, List<Tree<HeadNode>> candidates, int ngram, Set<String> ignoreWordsSet) {
		List<String> questionWords = Arrays.asList(questionText.toLowerCase().split("\\s+"));
		Set<String> ngramQuestionWords = StrUtils.collectNgram(questionWords, ngram);
		
		List<Tree<HeadNode>> results = new ArrayList<>();
		for (Tree<HeadNode> candidate : candidates){
			
			if (candidate.isPreTerminal() || candidate.isLeaf()){
				// For a pre-terminal or leaf, the first terminal's label is the whole word;
				// ignoreWordsSet is consulted only in this branch, never for multi-word n-grams.
				String word = candidate.getTerminalYield().get(0).getLabel().toLowerCase();
				if (StrUtils.containsSimilarWords(word, questionWords, 0.95)){
					continue;
				}
				if (ChunkEvaluater.punctuations.contains(word) || ChunkEvaluater.ignoreWords.contains(word)){
					continue;
				}
				if (ignoreWordsSet != null && ignoreWordsSet.contains(word)){
					continue;
				}
			} else{
				// The size cap is absolute: a 20-token clause is dropped even with no overlap.
				if (candidate.isUnaryRule() || candidate.getTerminals().size() > 15){
					continue;
				}
				List<String> words = new ArrayList<>();
				for (HeadNode node : candidate.getTerminalYield()){
					String word = node.getLabel().toLowerCase();
					words.add(word);
				}
				Set<String> candidateNgrams = StrUtils.collectNgram(words, ngram);
				boolean hasOverlap = false;
				// A single shared n-gram rejects the whole chunk; n-grams that are punctuation or
				// ignore words are skipped and never cause rejection.
				for (String curNgram : candidateNgrams){
					if (ChunkEvaluater.punctuations.contains(curNgram) || ChunkEvaluater.ignoreWords.contains(curNgram)){
						continue;
					}
					if (ngramQuestionWords.contains(curNgram)){
						hasOverlap = true;
						break;
					}
				}
				if (hasOverlap){
					continue;
				}
			}
			
			results.add(candidate);
		}
		
		return results;
	}
	
	/**
	 * Keeps the candidates whose node label is in labels. Returns the input list itself when
	 * labels is null or empty, or when no candidate matches, so the result is empty only if the
	 * input is.
	 */
	public static List<Tree<HeadNode>> pruneCandidates(
			Set<String> labels, List<Tree<HeadNode>> candidates) {
		if (labels == null || labels.isEmpty()){
			return candidates;
		}
		List<Tree<HeadNode>> results = new ArrayList<>();
		for (Tree<HeadNode> candidate : candidates){
			String label = candidate.getLabel().getLabel();
			if (!labels.contains(label)){
				continue;
			}
			results.add(candidate);
		}
		
		if (results.isEmpty()){
			return candidates;
		}
		
		return results;
	}
	
	/**
	 * Chunk recall over the first num_passages ranked passages. Each question adds at most one to
	 * rawCorrect and at most one to tokCorrect: the first is for a chunk cut from the document
	 * text, the second for a chunk built from tree leaves. It also counts distinct lowercased
	 * whitespace tokens across the questions and the selected passage sentences.
	 */
	public static void evaluateChunks(String questionPath, String indexPath, int num_passages, int ngram)
			throws IOException{
		// The stop words read from this fixed path become the extra ignore set passed to
		// pruneCandidates.
		String stopWordPath = "/nls/p/1193/ws/ws/watson/wea_data/common/en.spont";
		Set<String> ignoreWordsSet = ExternalResourceReader.readStopWordsSet(stopWordPath);
		String headrulepath = "/u/jdoe/Downloads/headrules.txt";
		Phrase2Dependency transformer = new Phrase2Dependency(headrulepath);
		List<FactoidQuestion> questions = FactoidQuestion.readQuestions(questionPath);
		/* read in lucene index */
		System.out.print("Loading lucene index ...");
		Triple<IndexReader, IndexSearcher, QueryParser> triple = DocumentFetcher.readDocLuceneIndex(indexPath);
		IndexSearcher searcher = triple.getSecond();
		QueryParser parser = triple.getThird();
		System.out.println("DONE!");	
		int total = questions.size(), rawCorrect = 0, tokCorrect = 0, totalChunks = 0;
		Set<String> allWords = new TreeSet<>();
		for (FactoidQuestion question : questions){
			String questionID = question.getQID();
			
			List<String> patterns = question.getPatterns();
			patterns = ChunkEvaluater.cleanPatterns(patterns);
			String questionText = question.getQuestionText();
			allWords.addAll(Arrays.asList(questionText.toLowerCase().split("\\s+")));
			
			String parseTree = question.getParseTree();
			Tree<HeadNode> questionTree = parseTreeLine(parseTree, transformer);
			RelationExtracter.getQuestionWords(questionTree);
			boolean hasRawCorrect = false, hasTokCorrect = false;
			for (int i=0; i<question.getPassages().size(); i++){
				// Only the first num_passages ranked entries are examined; with 50, entries 50 and
				// beyond are never fetched.
				if (i >= num_passages){
					break;
				}
				String passageID = question.getPassages().get(i);
						
				if (passageID.isEmpty()){
					continue;
				}
				// The ID must have at least eight tab fields, with fields 2 to 7 numeric. Fewer
				// fields throw ArrayIndexOutOfBoundsException, and non-numeric ones throw
				// NumberFormatException.
				String[] items = passageID.split("\t");
				String docID = items[0];
				String similarity = items[1];
				int start = Integer.valueOf(items[2]);
				int end = Integer.valueOf(items[3]);
				int sentStart = Integer.valueOf(items[4]);
				int sentEnd = Integer.valueOf(items[5]);
				int startID = Integer.valueOf(items[6]);
				int endID = Integer.valueOf(items[7]);
				
				// The sentence index is sentStart, moved up by one unless sentStart is 0 and start
				// is at most 0. For example, sentStart 0 with start 0 gives 0, sentStart 0 with
				// start 12 gives 1, and sentStart 3 gives 4.
				int sentenceID = sentStart;
				if (sentenceID != 0 || start > 0){
					sentenceID++;
				}
				AnswerDocument doc = DocumentFetcher.readDocFromLuceneIndex(docID, searcher, parser);
				if (doc == null){
					continue;
				}
				Tree<String> tree = doc.getParseTree(sentenceID);
				String passageText = doc.getSentence(sentenceID);
				allWords.addAll(Arrays.asList(passageText.toLowerCase().split("\\s+")));
				Tree<HeadNode> headedTree = transformer.change2HeadTree(tree);
				List<Tree<HeadNode>> candidates = Tree.toSequence(headedTree, true);
				candidates = pruneCandidates(question.getQuestionText(), candidates, ngram, ignoreWordsSet);
				totalChunks += candidates.size();
				for (Tree<HeadNode> candidate : candidates){
					// The right span is treated as one past the last token, so getChunk gets an
					// inclusive range: spans 2 to 5 cover tokens 2, 3 and 4.
					int startIdx = candidate.getLabel().getLeftSpan();
					int endIdx = candidate.getLabel().getRightSpan() - 1;
	
					// The same span is judged twice, once as the leaf string and once as the
					// document's own text, because the two strings can differ.
					String tokChunk = RelationExtracter.outputLeavesString(candidate);
					String curChunk = doc.getChunk(sentenceID, startIdx, endIdx);
					if (!hasRawCorrect && ChunkEvaluater.judge_SQuAD_chunk(curChunk, patterns)){
						rawCorrect++;
						hasRawCorrect = true;
					}
					if (!hasTokCorrect && ChunkEvaluater.judge_SQuAD_chunk(tokChunk, patterns)){
						tokCorrect++;
						hasTokCorrect = true;
					}
					// This break stops only the current passage's candidates. Later passages are
					// still fetched and their chunks still added to totalChunks, while the flags
					// block double counting.
					if (hasTokCorrect && hasRawCorrect){
						break;
					}
				}
			}
			
		}
		System.out.println("Number of words: " + allWords.size());
		// Every ratio divides by the question count, and both recalls are shown as percentages.
		// With no questions, the divisions give NaN.
		System.out.println(String.format("Average chunks@%d: %d / %d = %.2f", 
				num_passages, totalChunks, total, (double)totalChunks/total));
		System.out.println(String.format("raw chunk recall@%d: %d / %d = %.2f", 
				num_passages, rawCorrect, total, (double)rawCorrect/total * 100));
		System.out.println(String.format("tok chunk recall@%d: %d / %d = %.2f", 
				num_passages, tokCorrect, total, (double)tokCorrect/total * 100));
	}
	
	/**
	 * For each question it looks only at the top passage. If that passage's raw text matches a
	 * pattern, the method looks for an unpruned constituent whose document text also matches. When
	 * one matches and the sentence has fewer than 15 terminals, it prints the question ID, text,
	 * patterns and the rendered sentence tree.
	 */
	public static void answerAndConstituentMismatch(String questionPath, String indexPath)
			throws IOException{
		String headrulepath = "/u/jdoe/Downloads/headrules.txt";
		Phrase2Dependency transformer = new Phrase2Dependency(headrulepath);
		List<FactoidQuestion> questions = FactoidQuestion.readQuestions(questionPath);
		/* read in lucene index */
		System.out.print("Loading lucene index ...");
		Triple<IndexReader, IndexSearcher, QueryParser> triple = DocumentFetcher.readDocLuceneIndex(indexPath);
		IndexSearcher searcher = triple.getSecond();
		QueryParser parser = triple.getThird();
		System.out.println("DONE!");	
		for (FactoidQuestion question : questions){
			String questionID = question.getQID();
			
			List<String> patterns = question.getPatterns();
			patterns = ChunkEvaluater.cleanPatterns(patterns);
			boolean hasRawCorrect = false;
			// only the top-ranked passage is inspected
			String passageID = question.getPassages().get(0);
					
			// An empty passage list throws at get(0) above; an empty first ID just skips the
			// question.
			if (passageID.isEmpty()){
				continue;
			}
			String[] items = passageID.split("\t");
			String docID = items[0];
			String similarity = items[1];
			int start = Integer.valueOf(items[2]);
			int end = Integer.valueOf(items[3]);
			int sentStart = Integer.valueOf(items[4]);
			int sentEnd = Integer.valueOf(items[5]);
			int startID = Integer.valueOf(items[6]);
			int endID = Integer.valueOf(items[7]);
			
			int sentenceID = sentStart;
			if (sentenceID != 0 || start > 0){
				sentenceID++;
			}
			
			AnswerDocument doc = DocumentFetcher.readDocFromLuceneIndex(docID, searcher, parser);
			if (doc == null){
				continue;
			}
			Tree<String> tree = doc.getParseTree(sentenceID);
			String rawPassage = doc.extractRawPassage(passageID);
			// The passage-level filter comes first, so constituents are checked only when the
			// answer text is known to be in the passage.
			boolean judgement = ChunkEvaluater.judge_SQuAD_passage(rawPassage, patterns);
			if (!judgement){
				continue;
			}
			
			Tree<HeadNode> headedTree = transformer.change2HeadTree(tree);
			// The flag false here differs from the true used in the other methods, and these
			// candidates are not pruned.
			List<Tree<HeadNode>> candidates = Tree.toSequence(headedTree, false);
			
			for (Tree<HeadNode> candidate : candidates){
				int startIdx = candidate.getLabel().getLeftSpan();
				int endIdx = candidate.getLabel().getRightSpan() - 1;

				String curChunk = doc.getChunk(sentenceID, startIdx, endIdx);
				if (!hasRawCorrect && ChunkEvaluater.judge_SQuAD_chunk(curChunk, patterns)){
					hasRawCorrect = true;
				}
				if (hasRawCorrect){
					break;
				}
			}
			if (hasRawCorrect && tree.getTerminals().size() < 15){
				System.out.println(questionID);
				System.out.println(question.getQuestionText());
				System.out.println(question.getPatterns());
				System.out.println(PennTreeRenderer.render(tree));
			}
			
			
		}
	}
	
	/**
	 * Builds a bracket string for a tree-drawing package, recursing over the children: an internal
	 * node yields "[.LABEL " plus its children plus " ]", and a leaf yields its label. So (NP (DT
	 * the) (NN cat)) gives "[.NP [.DT the ][.NN cat ] ]". A node found in candidates by
	 * List.contains has its label wrapped as " \node[text=red]{LABEL}; ".
	 */
	public static String TreeCommondline(Tree<HeadNode> tree, List<Tree<HeadNode>> candidates){
		String result = "";
		// At any depth, a ROOT node is replaced by its first child, and that child is rendered
		// instead.
		if (tree.getLabel().getLabel().equals("ROOT")){
			tree = tree.getChildren().get(0);
		}
		if (tree.isLeaf() == false){
			String label = tree.getLabel().getLabel();
			// A trailing "$" is cut from internal labels only, so "PRP$" is shown as "PRP"; leaf
			// labels are left as they are.
			if (label.endsWith("$")){
				label = label.substring(0, label.length()-1);
			}
			if (candidates.contains(tree)){
				label = String.format(" \\node[text=red]{%s}; ", label);
			}
			result += "[." + label +" ";
			for (Tree<HeadNode> child : tree.getChildren()){
				result += TreeCommondline(child, candidates);
			}
			result += " ]";
		}else{
			String label = tree.getLabel().getLabel();
			if (candidates.contains(tree)){
				label = String.format(" \\node[text=red]{%s}; ", label);
			}
			result += label;
		}
		return result;
	}

	/**
	 * Strips the class labels with StrUtils.removeSIREClassLabel, converts to Penn bracket format,
	 * parses, and converts to a head tree with the given transformer. The overload below runs the
	 * same first three steps but returns the plain tree.
	 */
	public static Tree<HeadNode> parseTreeLine(String parseTree, Phrase2Dependency transformer) {
		parseTree = StrUtils.removeSIREClassLabel(parseTree);
		String UpennTreeString = PennAndIBMFromatChange.change2PennFormat(parseTree);
		Tree<String> tree = TreeReader.parseTreeLine(UpennTreeString);
		Tree<HeadNode> headedTree = transformer.change2HeadTree(tree);
		return headedTree;
	}
	
	public static Tree<String> parseTreeLine(String parseTree) {
		parseTree = StrUtils.removeSIREClassLabel(parseTree);
		String UpennTreeString = PennAndIBMFromatChange.change2PennFormat(parseTree);
		Tree<String> tree = TreeReader.parseTreeLine(UpennTreeString);
		return tree;
	}
	
	// writes each encoded question followed by its labeled, encoded candidate chunks to outPath
	public static void generateChunks(String questionPath, String indexPath, int num_passages, int ngram, String outPath)
			throws IOException{
		// The output has one line per question, "ID, patterns as List.toString, encoded question",
		// separated by tabs. Each kept candidate adds "polarity, raw chunk, encoded answer", and a
		// blank line ends the question. Unlike evaluateChunks, this loop never breaks early, so
		// every pruned candidate is written.
		String stopWordPath = "/nls/p/1193/ws/ws/watson/wea_data/common/en.spont";
		Set<String> ignoreWordsSet = ExternalResourceReader.readStopWordsSet(stopWordPath);
		String headrulepath = "/u/jdoe/Downloads/headrules.txt";
		Phrase2Dependency transformer = new Phrase2Dependency(headrulepath);
		List<FactoidQuestion> questions = FactoidQuestion.readQuestions(questionPath);
		/* read in lucene index */
		System.out.print("Loading lucene index ...");
		Triple<IndexReader, IndexSearcher, QueryParser> triple = DocumentFetcher.readDocLuceneIndex(indexPath);
		IndexSearcher searcher = triple.getSecond();
		QueryParser parser = triple.getThird();
		System.out.println("DONE!");	
		int total = questions.size(), rawCorrect = 0, tokCorrect = 0, totalChunks = 0;
		// The writer is closed in the finally block even if a lookup or parse throws; the summary
		// lines print only when the loop completes.
		BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outPath);
		try {
		for (FactoidQuestion question : questions){
			String questionID = question.getQID();
			
			List<String> patterns = question.getPatterns();
			patterns = ChunkEvaluater.cleanPatterns(patterns);
			
			String parseTree = question.getParseTree();
			// The question is parsed twice: the plain tree feeds the dependency structure, and the
			// head tree feeds encodeQuestion.
			Tree<String> qtree = parseTreeLine(parseTree);
			Tree<HeadNode> questionTree = parseTreeLine(parseTree, transformer);
			DependencyStructure questionDepTree = transformer.change2dependency(qtree);
			String encodedQuestion = RelationExtracter.encodeQuestion(questionTree, questionDepTree);
			outFile.write(questionID + "\t" + patterns + "\t" + encodedQuestion + "\n");
			boolean hasRawCorrect = false, hasTokCorrect = false;
			for (int i=0; i<question.getPassages().size(); i++){
				if (i >= num_passages){
					break;
				}
				String passageID = question.getPassages().get(i);
						
				if (passageID.isEmpty()){
					continue;
				}
				String[] items = passageID.split("\t");
				String docID = items[0];
				String similarity = items[1];
				int start = Integer.valueOf(items[2]);
				int end = Integer.valueOf(items[3]);
				int sentStart = Integer.valueOf(items[4]);
				int sentEnd = Integer.valueOf(items[5]);
				int startID = Integer.valueOf(items[6]);
				int endID = Integer.valueOf(items[7]);
				
				int sentenceID = sentStart;
				if (sentenceID != 0 || start > 0){
					sentenceID++;
				}
				AnswerDocument doc = DocumentFetcher.readDocFromLuceneIndex(docID, searcher, parser);
				if (doc == null){
					continue;
				}
				Tree<String> tree = doc.getParseTree(sentenceID);
				Tree<HeadNode> headedTree = transformer.change2HeadTree(tree);
				// The dependency structure comes from the same sentence tree as the head tree, so
				// both describe identical tokens for encodeAnswer.
				DependencyStructure answerDepTree = transformer.change2dependency(tree);
				List<Tree<HeadNode>> candidates = Tree.toSequence(headedTree, true);
				candidates = pruneCandidates(question.getQuestionText(), candidates, ngram, ignoreWordsSet);
				totalChunks += candidates.size();
				
				for (Tree<HeadNode> candidate : candidates){
					int startIdx = candidate.getLabel().getLeftSpan();
					int endIdx = candidate.getLabel().getRightSpan() - 1;
	
					String tokChunk = RelationExtracter.outputLeavesString(candidate);
					String curChunk = doc.getChunk(sentenceID, startIdx, endIdx);
					// The written polarity comes from the raw document chunk; the leaf-string
					// judgement only updates tokCorrect.
					boolean judgement = ChunkEvaluater.judge_SQuAD_chunk(curChunk, patterns);
					String polarity = judgement?"1":"0";
					outFile.write(polarity + "\t" + curChunk + "\t" + 
							RelationExtracter.encodeAnswer(headedTree, candidate, answerDepTree, 100) + "\n");
					if (!hasRawCorrect && judgement){
						rawCorrect++;
						hasRawCorrect = true;
					}
					if (!hasTokCorrect && ChunkEvaluater.judge_SQuAD_chunk(tokChunk, patterns)){
						tokCorrect++;
						hasTokCorrect = true;
					}
				}
			}
			outFile.write("\n");
			
		}
		} finally {
			outFile.close();
		}
		System.out.println(String.format("Average chunks@%d: %d / %d = %.2f", 
				num_passages, totalChunks, total, (double)totalChunks/total));
		System.out.println(String.format("raw chunk recall@%d: %d / %d = %.2f", 
				num_passages, rawCorrect, total, (double)rawCorrect/total * 100));
		System.out.println(String.format("tok chunk recall@%d: %d / %d = %.2f", 
				num_passages, tokCorrect, total, (double)tokCorrect/total * 100));
	}
	
	/**
	 * Runs two passes per question. The first pass goes over every ranked passage, ignoring
	 * num_passages, and maps each pruned chunk's leaf string to its raw text. The second pass goes
	 * over the top num_passages passages and judges each collected chunk whose leaf string occurs
	 * in that passage's sentence.
	 */
	public static void evaluateChunks_CollectChunkFromWholePassage(String questionPath, String indexPath, int num_passages, int ngram)
			throws IOException{
		String stopWordPath = "/nls/p/1193/ws/ws/watson/wea_data/common/en.spont";
		Set<String> ignoreWordsSet = ExternalResourceReader.readStopWordsSet(stopWordPath);
		String headrulepath = "/u/jdoe/Downloads/headrules.txt";
		Phrase2Dependency transformer = new Phrase2Dependency(headrulepath);
		List<FactoidQuestion> questions = FactoidQuestion.readQuestions(questionPath);
		/* read in lucene index */
		System.out.print("Loading lucene index ...");
		Triple<IndexReader, IndexSearcher, QueryParser> triple = DocumentFetcher.readDocLuceneIndex(indexPath);
		IndexSearcher searcher = triple.getSecond();
		QueryParser parser = triple.getThird();
		System.out.println("DONE!");	
		int total = questions.size(), rawCorrect = 0, tokCorrect = 0, totalChunks = 0;
		Map<String, String> allPossibleChunks = new TreeMap<>();
		for (FactoidQuestion question : questions){
			// Clearing the shared map keeps one question's chunks out of the next question's
			// matching.
			allPossibleChunks.clear();
			String questionID = question.getQID();
			
			List<String> patterns = question.getPatterns();
			patterns = ChunkEvaluater.cleanPatterns(patterns);
			
			String questionText = question.getQuestionText();
			boolean hasRawCorrect = false, hasTokCorrect = false;
			// collect candidate chunks from all passages
			for (int i=0; i<question.getPassages().size(); i++){
				String passageID = question.getPassages().get(i);
						
				if (passageID.isEmpty()){
					continue;
				}
				String[] items = passageID.split("\t");
				String docID = items[0];
				String similarity = items[1];
				int start = Integer.valueOf(items[2]);
				int end = Integer.valueOf(items[3]);
				int sentStart = Integer.valueOf(items[4]);
				int sentEnd = Integer.valueOf(items[5]);
				int startID = Integer.valueOf(items[6]);
				int endID = Integer.valueOf(items[7]);
				
				int sentenceID = sentStart;
				if (sentenceID != 0 || start > 0){
					sentenceID++;
				}
				AnswerDocument doc = DocumentFetcher.readDocFromLuceneIndex(docID, searcher, parser);
				if (doc == null){
					continue;
				}
				Tree<String> tree = doc.getParseTree(sentenceID);
				Tree<HeadNode> headedTree = transformer.change2HeadTree(tree);
				List<Tree<HeadNode>> candidates = Tree.toSequence(headedTree, true);
				candidates = pruneCandidates(question.getQuestionText(), candidates, ngram, ignoreWordsSet);
				for (Tree<HeadNode> candidate : candidates){
					
					int startIdx = candidate.getLabel().getLeftSpan();
					int endIdx = candidate.getLabel().getRightSpan() - 1;
	
					String tokChunk = RelationExtracter.outputLeavesString(candidate);
					String curChunk = doc.getChunk(sentenceID, startIdx, endIdx);
					// Keys are leaf strings, so the same leaf string from several passages keeps
					// the raw text of the last passage that produced it.
					allPossibleChunks.put(tokChunk, curChunk);
				}
			}
			// match collected chunks against the top passages
			for (int i=0; i<question.getPassages().size() && i < num_passages; i++){
				String passageID = question.getPassages().get(i);
				if (passageID.isEmpty()){
					continue;
				}
				String[] items = passageID.split("\t");
				String docID = items[0];
				String similarity = items[1];
				int start = Integer.valueOf(items[2]);
				int end = Integer.valueOf(items[3]);
				int sentStart = Integer.valueOf(items[4]);
				int sentEnd = Integer.valueOf(items[5]);
				int startID = Integer.valueOf(items[6]);
				int endID = Integer.valueOf(items[7]);
				
				int sentenceID = sentStart;
				if (sentenceID != 0 || start > 0){
					sentenceID++;
				}
				AnswerDocument doc = DocumentFetcher.readDocFromLuceneIndex(docID, searcher, parser);
				if (doc == null){
					continue;
				}
				Tree<String> tree = doc.getParseTree(sentenceID);
				String passageText = doc.getSentence(sentenceID);
				// The TreeMap iterates keys in sorted order. The break below therefore depends on
				// that order, and totalChunks counts only the chunks examined before the break.
				for (String curTokChunk : allPossibleChunks.keySet()){
					// This is a plain substring test on the sentence text, so a short chunk such
					// as "the" also matches inside "other".
					if (!passageText.contains(curTokChunk)){
						continue;
					}
					totalChunks++;
					String rawChunk = allPossibleChunks.get(curTokChunk);
					if (!hasRawCorrect && ChunkEvaluater.judge_SQuAD_chunk(rawChunk, patterns)){
						rawCorrect++;
						hasRawCorrect = true;
					}
					if (!hasTokCorrect && ChunkEvaluater.judge_SQuAD_chunk(curTokChunk, patterns)){
						tokCorrect++;
						hasTokCorrect = true;
					}
					if (hasTokCorrect && hasRawCorrect){
						break;
					}
				}
			}
		}
		System.out.println(String.format("Average chunks@%d: %d / %d = %.2f", 
				num_passages, totalChunks, total, (double)totalChunks/total));
		System.out.println(String.format("raw chunk recall@%d: %d / %d = %.2f", 
				num_passages, rawCorrect, total, (double)rawCorrect/total * 100));
		System.out.println(String.format("tok chunk recall@%d: %d / %d = %.2f", 
				num_passages, tokCorrect, total, (double)tokCorrect/total * 100));
	}
	
	
	/**
	 * Runs evaluateChunks on fixed question and index paths with the top 50 passages and 3-grams;
	 * no other entry point is called.
	 */
	public static void main(String[] args) throws IOException{
		String questionPath = "/nls/p/1172/ws2/qa/search/SQuAD/dev-question-list.xml.ents.with_ranked_passages";
		String indexPath = "/nls/p/1172/ws2/qa/search/SQuAD/corpus/luceneIndex";
		
		System.out.println(questionPath);
		int num_passages = 50;
		int ngram = 3;
		evaluateChunks(questionPath, indexPath, num_passages, ngram);
		System.out.println("DONE!");
	}
}
