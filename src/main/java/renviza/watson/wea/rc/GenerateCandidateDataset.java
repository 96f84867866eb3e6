/*
 * Builds labelled candidate-answer datasets from factoid questions. For each question it fetches
 * retrieved passages from a Lucene index and turns answer sentences into candidate chunks, either
 * parse-tree constituents or n-gram spans. It labels each chunk 1 or 0 by matching it against the
 * question's cleaned answer patterns, then writes one tab-separated block per question: a header
 * line, one line per candidate, and a blank line. main binds command-line options to instance
 * fields and calls generateChunks_Parallel, which loads shared resources once and runs
 * generateChunks_BasedOnNgrams on one contiguous question batch per processor before merging the
 * split files. The other generateChunks variants share this shape but differ in which sentences
 * they read, how they encode candidates and which token positions they write. The word-pruning
 * helpers and extractBinaryFeatures supply alignment-based filtering and sparse string features.
 */
package renviza.watson.wea.rc;

import org.kohsuke.args4j.CmdLineException;
import org.kohsuke.args4j.CmdLineParser;
import org.kohsuke.args4j.Option;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.stream.Collectors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.lucene.index.IndexReader;
import org.apache.lucene.queryparser.classic.QueryParser;
import org.apache.lucene.search.IndexSearcher;

import renviza.constituent.Tree;
import renviza.datastructure.Triple;
import renviza.datastructure.span;
import renviza.dependency.DependencyStructure;
import renviza.dependency.Phrase2Dependency;
import renviza.headrule.HeadNode;
import renviza.threads.WorkQueue;
import renviza.util.IOUtils;
import renviza.util.NumUtils;
import renviza.util.StrUtils;
import renviza.watson.WordVectorAligner;
import renviza.watson.wea.common.ExternalResourceReader;
import renviza.watson.wea.factoid.AnswerChunkRanker;
import renviza.watson.wea.factoid.AnswerDocument;
import renviza.watson.wea.factoid.ChunkEvaluater;
import renviza.watson.wea.factoid.DocumentFetcher;
import renviza.watson.wea.factoid.FactoidQuestion;
import renviza.watson.wea.factoid.GenerateBinaryFeatures;

/**
 * Holds the args4j-bound option fields used by main, and static dataset builders that share no
 * state, so each builder can run on its own thread with its own index handles and output files.
 */
public class GenerateCandidateDataset {

	/**
	 * Prunes a four-field encoded answer: tokens, distances, relations and relation distances,
	 * where field i of each holds the entry for answer word i. A word is dropped when it is in the
	 * ignore set or when its best alignment score against the non-ignored question words is below
	 * threshold. Words starting with t_ are always kept. The result is rebuilt from the surviving
	 * positions and lowercased. Otherwise the input is returned untouched.
	 */
	public static String removeUselessWords(String question, String encodedAnswer, WordVectorAligner wordvec,
			Set<String> ignoreWordsSet, double threshold) {
		// Question words are lowercased and stripped of ignore-set members. A null ignore set
		// keeps every question word and also disables the ignore-set test on answer words below.
		String[] qWords = question.toLowerCase().split("\\s+");
		List<String> questionWords = new ArrayList<String>();
		for (String qWord : qWords) {
			if (ignoreWordsSet == null || ignoreWordsSet.contains(qWord) == false) {
				questionWords.add(qWord);
			}
		}

		// The encoded answer must have at least four tab-separated fields, otherwise indexing
		// items throws ArrayIndexOutOfBoundsException.
		String[] items = encodedAnswer.split("\t");
		String answerText = items[0];
		String distText = items[1];
		String relationText = items[2];
		String reldists = items[3];

		String[] aWords = answerText.toLowerCase().split("\\s+");

		List<Integer> uselessPositions = new ArrayList<Integer>();
		for (int i = 0; i < aWords.length; i++) {
			String aWord = aWords[i];
			// Tokens with the t_ prefix fall into the empty branch, so they are never added to
			// uselessPositions whatever their alignment score.
			if (aWord.startsWith("t_") || false) {
			} else {
				if (ignoreWordsSet != null && ignoreWordsSet.contains(aWord)) {
					uselessPositions.add(i);
				} else {
					// The position is kept only if some question word aligns with it at or above
					// threshold. For example, with threshold 0.4 a best score of 0.35 marks it
					// useless and 0.4 keeps it.
					double maxSimilarity = AnswerChunkRanker.maxAlignmentScore(aWord, questionWords, wordvec);
					if (maxSimilarity < threshold) {
						uselessPositions.add(i);
					}
				}
			}
		}

		// Pruning is skipped when nothing or everything is useless, so the answer never becomes
		// empty. For example, three words all below threshold return the original string as it
		// was, without the lowercasing applied in the other branch.
		if (uselessPositions.isEmpty() || uselessPositions.size() == aWords.length) {
			return encodedAnswer;
		} else {
			String[] distToks = distText.split("\\s+");
			// Relation entries are separated by " ||| " rather than whitespace, so a single
			// relation may itself contain spaces without shifting the positions of later entries.
			String[] relations = relationText.split(" \\|\\|\\| ");
			String[] reldistToks = reldists.split("\\s+");

			List<String> toks = new ArrayList<String>();
			List<String> dists = new ArrayList<String>();
			List<String> rels = new ArrayList<String>();
			List<String> relDists = new ArrayList<String>();
			// The same index selects from all four arrays, so distToks, relations and reldistToks
			// each need at least as many entries as there are answer words. For example, words "a
			// b c" with position 1 useless keep entries 0 and 2 of every field.
			for (int i = 0; i < aWords.length; i++) {
				if (uselessPositions.contains(i) == false) {
					toks.add(aWords[i]);
					dists.add(distToks[i]);
					rels.add(relations[i]);
					relDists.add(reldistToks[i]);
				}
			}

			String newAnswer = toks.stream().collect(Collectors.joining(" ")) + "\t"
					+ dists.stream().collect(Collectors.joining(" ")) + "\t"
					+ rels.stream().collect(Collectors.joining(" ||| ")) + "\t"
					+ relDists.stream().collect(Collectors.joining(" "));
			// The whole rebuilt string is lowercased, including distance and relation fields, not
			// only the tokens.
			return newAnswer.toLowerCase();
		}
	}

	/**
	 * Returns the distinct lowercased words of answerText that are in the ignore set or whose best
	 * alignment against the filtered question words is below threshold. Unlike the positional
	 * removeUselessWords, it has no t_ exemption and works on words rather than positions. A word
	 * that occurs twice is therefore reported once and judged once per occurrence with the same
	 * outcome.
	 */
	public static Set<String> collectUselessWords(String questionText, String answerText, WordVectorAligner wordvec,
			Set<String> ignoreWordsSet, double threshold) {
		String[] qWords = questionText.toLowerCase().split("\\s+");
		List<String> questionWords = new ArrayList<String>();
		for (String qWord : qWords) {
			if (ignoreWordsSet == null || ignoreWordsSet.contains(qWord) == false) {
				questionWords.add(qWord);
			}
		}

		String[] aWords = answerText.toLowerCase().split("\\s+");

		// A TreeSet keeps the result sorted and free of duplicates, so callers can only test
		// membership, not recover positions.
		Set<String> uselessWords = new TreeSet<String>();
		for (int i = 0; i < aWords.length; i++) {
			String aWord = aWords[i];
			if (ignoreWordsSet != null && ignoreWordsSet.contains(aWord)) {
				uselessWords.add(aWord);
			} else {
				double maxSimilarity = AnswerChunkRanker.maxAlignmentScore(aWord, questionWords, wordvec);
				if (maxSimilarity < threshold) {
					uselessWords.add(aWord);
				}
			}
		}

		return uselessWords;
	}

	/**
	 * Prunes a five-field encoded answer: lexical items joined by " ||| ", nonterminal labels,
	 * distances, relations joined by " ||| ", and relation distances, all aligned by position.
	 * Positions whose distance is d-0 are copied unchanged. At every other position, words found
	 * in uselessWords are removed from the lexical item, and the position is dropped from all five
	 * fields if no word remains. The rebuilt string is lowercased.
	 */
	public static String removeUselessWords(String encodedAnswer, Set<String> uselessWords) {
		// The input needs five tab-separated fields, and fields two to five need at least as many
		// entries as there are lexical items, or indexing throws.
		String[] items = encodedAnswer.split("\t");
		String[] lexs = items[0].split(" \\|\\|\\| ");
		String[] NTs = items[1].split("\\s+");
		String[] dists = items[2].split("\\s+");
		String[] relations = items[3].split(" \\|\\|\\| ");
		String[] rel_dists = items[4].split("\\s+");

		List<String> remain_lexs = new ArrayList<String>();
		List<String> remain_NTs = new ArrayList<String>();
		List<String> remain_dists = new ArrayList<String>();
		List<String> remain_relations = new ArrayList<String>();
		List<String> remain_rel_dists = new ArrayList<String>();

		for (int i = 0; i < lexs.length; i++) {
			// Trimming strips any space left at the ends of an item so the whitespace split below
			// yields no empty leading word.
			String curTerm = lexs[i].trim();
			String curDist = dists[i];

			if (curDist.equals("d-0") == false) {
				// not answer terms
				String[] words = curTerm.split("\\s+");
				List<String> remainWords = new ArrayList<String>();
				for (String word : words) {
					// Membership is an exact, case-sensitive match, so an uppercase word in the
					// lexical item is kept even when its lowercase form is in uselessWords. For
					// example, with uselessWords {the}, "the big dog" becomes "big dog" but "The
					// dog" stays whole.
					if (uselessWords.contains(word) == false) {
						remainWords.add(word);
					}
				}

				// A position survives only if at least one of its words remains. For example, the
				// lexical item "the" with uselessWords {the} removes that position's label,
				// distance, relation and relation distance as well.
				if (false == remainWords.isEmpty()) {
					remain_lexs.add(remainWords.stream().collect(Collectors.joining(" ")));
					remain_NTs.add(NTs[i]);
					remain_dists.add(dists[i]);
					remain_relations.add(relations[i]);
					remain_rel_dists.add(rel_dists[i]);
				}
			} else {
				// d-0 positions keep the untrimmed lexical item and are never filtered, whatever
				// uselessWords contains.
				remain_lexs.add(lexs[i]);
				remain_NTs.add(NTs[i]);
				remain_dists.add(dists[i]);
				remain_relations.add(relations[i]);
				remain_rel_dists.add(rel_dists[i]);
			}
		}

		String newEncodedAnswer = remain_lexs.stream().collect(Collectors.joining(" ||| ")) + "\t"
				+ remain_NTs.stream().collect(Collectors.joining(" ")) + "\t"
				+ remain_dists.stream().collect(Collectors.joining(" ")) + "\t"
				+ remain_relations.stream().collect(Collectors.joining(" ||| ")) + "\t"
				+ remain_rel_dists.stream().collect(Collectors.joining(" "));
		return newEncodedAnswer.toLowerCase();
	}

	/**
	 * Writes two parallel datasets for constituent candidates of the first num_passages passage
	 * entries. outPath gets the full dependency encoding of each answer, and outPath2 gets the
	 * same lines with the encoding pruned by the four-field removeUselessWords. Each question is
	 * parsed once into a dependency tree and an entity-annotated head tree, which give the encoded
	 * question, the question words and its length. Each accepted passage sentence is then
	 * converted the same way, its pruned constituents become candidates, and each candidate is
	 * labelled, featurised and encoded.
	 */
	public static void generateChunks(List<FactoidQuestion> questions, String indexPath, int num_passages, int ngram,
			String outPath, String outPath2, double threshold, Set<String> ignoreWordsSet, WordVectorAligner wordvec,
			Map<String, Double> IDFScoreTable, boolean onlyCorrectPassages) throws IOException {
		// The head-rule file drives both the dependency and head-tree conversions. One
		// Phrase2Dependency is built per call and reused for every question and passage.
		String headrulepath = "/u/user/Downloads/headrules.txt";

		Phrase2Dependency transformer = new Phrase2Dependency(headrulepath);
		System.out.print("Loading lucene index ...");
		// The triple carries the index reader, a searcher and a query parser. Only the searcher
		// and parser are used to load documents by id below.
		Triple<IndexReader, IndexSearcher, QueryParser> triple = DocumentFetcher.readDocLuceneIndex(indexPath);
		IndexSearcher searcher = triple.getSecond();
		QueryParser parser = triple.getThird();
		System.out.println("DONE!");

		int total = questions.size();
		System.out.println("Number of questions: " + total);
		BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outPath);
		BufferedWriter removeUselessWordsOutFile = IOUtils.build_UTF8_OutputStream(outPath2);
		// Both writers are closed in the finally block, so a parse or I/O failure midway still
		// flushes what was written so far.
		try {

		for (FactoidQuestion question : questions) {
			String questionID = question.getQID();
			String questionText = question.getQuestionText();
			List<String> patterns = question.getPatterns();
			// Patterns are cleaned once per question and then reused for every passage and chunk
			// judgement, as well as printed in the header.
			patterns = ChunkEvaluater.cleanPatterns(patterns);
			String parseTree = question.getParseTree();
			Tree<String> tree = CandidatesGenerator.parseTreeLine(parseTree);

			DependencyStructure questionDepTree = transformer.change2dependency(tree);
			Tree<HeadNode> questionTree = transformer.change2HeadTree(tree);
			questionTree = RelationExtracter.annotateEntityOnParseTree(question.getEntityLine(), questionTree);
			List<String> questionWords = RelationExtracter.getQuestionWords(questionTree);
			String encodedQuestion = RelationExtracter.encodeQuestion(questionTree, questionDepTree);
			// The question's terminal count is passed to encodeAnswer along with the answer trees.
			int questionLength = tree.getTerminals().size();

			List<String> passageIDs = question.getPassages();

			List<String> outputLines = new ArrayList<String>();
			List<String> outputLines2 = new ArrayList<String>();
			// At most num_passages entries are examined, in list order. Empty entries are skipped
			// but still use up one of the slots.
			for (int i = 0; i < passageIDs.size() && i < num_passages; i++) {
				String passageID = passageIDs.get(i);
				if (passageID.isEmpty()) {
					continue;
				}

				// A passage entry holds eight tab-separated fields: document id, similarity,
				// character start and end, sentence start and end, and word start and end. Fewer
				// fields, or a non-integer in any of the six numeric fields, throws here.
				String items[] = passageID.split("\t");
				String docID = items[0];
				String similarity = items[1];
				int start = Integer.valueOf(items[2]);
				int end = Integer.valueOf(items[3]);
				int sentStart = Integer.valueOf(items[4]);
				int sentEnd = Integer.valueOf(items[5]);
				int wordStart = Integer.valueOf(items[6]);
				int wordEnd = Integer.valueOf(items[7]);

				// The sentence index is sentStart, plus one unless both sentStart and start are
				// zero. For example, sentStart 0 with start 0 gives 0, sentStart 0 with start 12
				// gives 1, and sentStart 3 gives 4.
				int sentenceID = sentStart;
				if (sentenceID != 0 || start > 0) {
					sentenceID += 1;
				}

				// The document is fetched for every entry, even when several entries name the same
				// document. A null result skips the entry without stopping the question.
				AnswerDocument doc = DocumentFetcher.readDocFromLuceneIndex(docID, searcher, parser);
				if (doc == null) {
					continue;
				}
				// With onlyCorrectPassages, the raw passage text for the whole entry must match
				// one of the patterns, otherwise none of its candidates are produced.
				if (onlyCorrectPassages) {
					String passage = doc.extractRawPassage(passageID);
					boolean judgement = ChunkEvaluater.judge_SQuAD_passage(passage, patterns);
					if (!judgement) {
						continue;
					}
				}

				Tree<String> aTree = doc.getParseTree(sentenceID);
				DependencyStructure answerDepTree = transformer.change2dependency(aTree);

				Tree<HeadNode> headedTree = transformer.change2HeadTree(aTree);
				headedTree = RelationExtracter.annotateEntityOnParseTree(doc.getEntityLine(sentenceID), headedTree);
				// Candidates are subtrees of the entity-annotated head tree of the answer
				// sentence. They are then pruned against the question text using the ngram limit
				// and the ignore set.
				List<Tree<HeadNode>> candidates = Tree.toSequence(headedTree, true);
				candidates = CandidatesGenerator.pruneCandidates(question.getQuestionText(), candidates, ngram,
						ignoreWordsSet);

				String answerText = doc.getSentence(sentenceID);
				// The useless-word set is built from the whole answer sentence, once per passage,
				// before any candidate is processed.
				Set<String> uselessWords = collectUselessWords(questionText, answerText, wordvec, ignoreWordsSet,
						threshold);
				for (Tree<HeadNode> candidate : candidates) {
					// The right span is exclusive, as the feature loops running i < end show, so
					// one is subtracted to give the last token index for getChunk.
					int startID = candidate.getLabel().getLeftSpan();
					int endID = candidate.getLabel().getRightSpan() - 1;
					String tokChunk = RelationExtracter.outputLeavesString(candidate);

					String curChunk = doc.getChunk(sentenceID, startID, endID);
					curChunk = StrUtils.concatenate(curChunk);

					// A chunk is labelled 1 when it matches one of the cleaned patterns and 0
					// otherwise. The same polarity is written to both output files.
					boolean judgement = ChunkEvaluater.judge_SQuAD_chunk(curChunk, patterns);
					String polarity = judgement ? "1" : "0";

					List<String> binaryFeatures = extractBinaryFeatures(headedTree, candidate, questionTree,
							questionText, questionWords, wordvec, IDFScoreTable, ignoreWordsSet);

					String encodedAnswer = RelationExtracter.encodeAnswer(headedTree, candidate, answerDepTree,
							questionLength);

					String features = String.join(" ", binaryFeatures).toLowerCase();
					// The line holds the polarity, the raw chunk, the tokenised chunk, the encoded
					// answer (which itself spans several tab-separated fields) and the
					// space-joined lowercase features.
					String outputLine = polarity + "\t" + curChunk + "\t" + tokChunk + "\t" + encodedAnswer + "\t"
							+ features + "\n";
					outputLines.add(outputLine);

					// The simplified answer is recomputed per candidate from questionText, so two
					// candidates with the same encoding always prune identically.
					String simplifiedAnswer = removeUselessWords(questionText, encodedAnswer, wordvec, ignoreWordsSet,
							threshold);
					String outputLine2 = polarity + "\t" + curChunk + "\t" + tokChunk + "\t" + simplifiedAnswer + "\t"
							+ features + "\n";
					outputLines2.add(outputLine2);
				}
			}

			// Questions without any candidate line get no header, which keeps every written block
			// non-empty in both files.
			if (outputLines.isEmpty()) {
				continue;
			}

			// The patterns list is written through its toString, so the header shows it in
			// bracketed, comma-separated form.
			outFile.write(questionID + "\t" + patterns + "\t" + encodedQuestion + "\n");
			removeUselessWordsOutFile.write(questionID + "\t" + patterns + "\t" + encodedQuestion + "\n");
			// outputLines and outputLines2 are filled in pairs, so the same index gives the full
			// and pruned lines for one candidate.
			for (int i = 0; i < outputLines.size(); i++) {
				outFile.write(outputLines.get(i));
				removeUselessWordsOutFile.write(outputLines2.get(i));
			}
			outFile.write("\n");
			removeUselessWordsOutFile.write("\n");
		}
		} finally {
			outFile.close();
			removeUselessWordsOutFile.close();
		}
	}

	/**
	 * Runs dataset generation in parallel. It loads the IDF table, the ignore-word set, the word
	 * vectors and the questions once, and shares those objects with every worker. Questions are
	 * cut into contiguous batches, one per available processor. Each batch runs
	 * generateChunks_BasedOnNgrams into split files named after outPath with the batch number
	 * appended. After all workers finish, any batch failure raises an IOException; otherwise the
	 * full split files are merged into one.
	 */
	static public void generateChunks_Parallel(String questionPath, String indexPath, int num_passages, int ngram,
			String outPath, double threshold, String stopWordListPath, String wordVecPath, String IDFTablePath,
			boolean onlyCorrectPassages) throws IOException {
		System.out.print("Loading word IDF table ... ");
		final Map<String, Double> IDFScoreTable = ExternalResourceReader.readIDFTable(IDFTablePath);
		System.out.println("DONE!");

		System.out.print("Loading ignore words table ... ");
		final Set<String> ignoreWordsSet = ExternalResourceReader.readStopWordsSet(stopWordListPath);
		System.out.print(ignoreWordsSet.size());
		System.out.println(" DONE!");

		String wordVecType = "word2vec";
		System.out.print("Loading word vector ... ");
		final WordVectorAligner wordvec = new WordVectorAligner(wordVecPath, wordVecType);
		System.out.print(wordvec.getWordSize());
		System.out.println(" DONE!");

		System.out.print("Loading quesitons ... ");
		final List<FactoidQuestion> questions = FactoidQuestion.readQuestions(questionPath);
		System.out.println(" DONE!");
		System.out.println("Number of quesitons: " + questions.size());

		// One batch per available processor, and the work queue gets that many threads.
		int numThreads = Runtime.getRuntime().availableProcessors();
		System.out.println("Current available processors: " + numThreads);

		// batchSize is NumUtils.upperBound of questions per thread. If that rounds 10 / 4 = 2.5 up
		// to 3, the batches are [0,3), [3,6), [6,9) and [9,10).
		final int batchSize = NumUtils.upperBound(questions.size() / (float) numThreads);
		WorkQueue wq = new WorkQueue(numThreads);
		final AtomicBoolean failed = new AtomicBoolean(false);
		for (int i = 0; i < numThreads; i++) {
			int start = i * batchSize;
			// Batches starting at or past the end are skipped, so fewer than numThreads split
			// files can be written. For example, 2 questions on 4 processors with batch size 1
			// give only batches 0 and 1.
			if (start >= questions.size()) {
				continue;
			}
			int end = start + batchSize;
			// The last batch is clipped to the list size so questions.get never runs past the end.
			if (end > questions.size()) {
				end = questions.size();
			}
			// The anonymous Runnable can only capture effectively final locals, hence these copies
			// of the loop values.
			final int fend = end;
			final int curBatch = i;

			wq.execute(new Runnable() {
				@Override
				public void run() {
					List<FactoidQuestion> curQuestions = new ArrayList<FactoidQuestion>();
					for (int k = start; k < fend; k++) {
						curQuestions.add(questions.get(k));
					}
					// Each batch writes to its own numbered path, so threads never share a writer.
					String curOutPath = outPath + ".full." + curBatch;
					String curRemoveUselessPath = outPath + ".removeUselessWords." + curBatch;
					try {
						// Each worker opens its own Lucene index inside
						// generateChunks_BasedOnNgrams, so index handles are not shared between
						// threads.
						generateChunks_BasedOnNgrams(curQuestions, indexPath, num_passages, ngram, curOutPath,
								curRemoveUselessPath, threshold, ignoreWordsSet, wordvec, IDFScoreTable,
								onlyCorrectPassages);
					} catch (IOException | RuntimeException e) {
						failed.set(true);
						e.printStackTrace();
					}
				}
			});
		}
		wq.finishWork();
		// failed is read only after wq.finishWork returns, and a set flag stops the merge from
		// running over incomplete split files.
		if(failed.get()){
			throw new IOException("Failed to write one or more split files");
		}

		// Only files whose names start with outPath plus ".full." are merged into outPath plus
		// ".full". The removeUselessWords split paths are not part of the merge.
		IOUtils.mergeAllFiles(outPath + ".full.", outPath + ".full", true);
	}

	/**
	 * Computes word-vector alignment features in both directions, first text1 against text2 tagged
	 * forward and then text2 against text1 tagged backward. Every feature is then prefixed with
	 * prefix and a hyphen. For example, prefix "al" and a feature f yield "al-f", which keeps
	 * features from the left, right and inside windows distinct.
	 */
	public static List<String> extractAlignmentFeatures(String text1, String text2, WordVectorAligner wordvec,
			Map<String, Double> IDFScoreTable, Set<String> ignoreWordsSet, String prefix) {
		List<String> curFeatures = GenerateBinaryFeatures.calFeatureVector(text1, text2, wordvec, IDFScoreTable,
				ignoreWordsSet, "forward");
		curFeatures.addAll(GenerateBinaryFeatures.calFeatureVector(text2, text1, wordvec, IDFScoreTable, ignoreWordsSet,
				"backward"));

		List<String> features = new ArrayList<String>(curFeatures.size());
		for (String feature : curFeatures) {
			features.add(prefix + "-" + feature);
		}
		return features;
	}

	/**
	 * Builds sparse string features for one candidate span in its sentence tree. The features are
	 * word-vector alignment of the left five words, right five words and inside words against the
	 * question; whether the sentence and question head words match or occur in each other; length
	 * buckets capped at 15; the constituent label with neighbouring POS tags; and POS unigrams,
	 * bigrams, edges and head POS. Most features are crossed with each question word from
	 * getQuestionWords.
	 */
	static public List<String> extractBinaryFeatures(Tree<HeadNode> tree, Tree<HeadNode> candidate,
			Tree<HeadNode> questionTree, String questionText, List<String> questionWords, WordVectorAligner wordvec,
			Map<String, Double> IDFScoreTable, Set<String> ignoreWordsSet) {
		List<String> words = new ArrayList<String>();
		List<String> POSs = new ArrayList<String>();
		// words and POSs are filled from the terminal and preterminal yields in the same order, so
		// index i gives the word and tag of sentence token i.
		for (HeadNode wordNode : tree.getTerminalYield()) {
			words.add(wordNode.getLabel());
		}
		for (HeadNode POSNode : tree.getPreTerminalYield()) {
			POSs.add(POSNode.getLabel());
		}

		// The candidate covers tokens start up to end - 1, with end exclusive.
		int start = candidate.getLabel().getLeftSpan();
		int end = candidate.getLabel().getRightSpan();

		List<String> allFeatures = new ArrayList<String>();
		{ // alignment features
			// The left window covers up to five words before the candidate, clamped at the
			// sentence start. For example, start 3 gives curStart 0 and words 0 to 2.
			int window_size = 5;
			String text = "";
			// left context
			int curStart = start - window_size;
			if (curStart < 0) {
				curStart = 0;
			}
			for (int i = curStart; i < start; i++) {
				text += " " + words.get(i);
			}
			text = text.trim();
			// An empty window adds no alignment features, so a candidate at the start of the
			// sentence gets no al features at all.
			if (text != null && !text.isEmpty()) {
				allFeatures.addAll(
						extractAlignmentFeatures(text, questionText, wordvec, IDFScoreTable, ignoreWordsSet, "al"));
			}

			text = "";
			// right context
			int curEnd = end + window_size;
			// The right window is clamped at the sentence end. For example, end 8 in a 10-word
			// sentence covers words 8 and 9 only.
			if (curEnd > words.size()) {
				curEnd = words.size();
			}
			for (int i = end; i < curEnd; i++) {
				text += " " + words.get(i);
			}
			text = text.trim();
			if (text != null && !text.isEmpty()) {
				allFeatures.addAll(
						extractAlignmentFeatures(text, questionText, wordvec, IDFScoreTable, ignoreWordsSet, "ar"));
			}

			text = "";
			// inside context
			for (int i = start; i < end; i++) {
				text += " " + words.get(i);
			}
			text = text.trim();
			if (text != null && !text.isEmpty()) {
				allFeatures.addAll(
						extractAlignmentFeatures(text, questionText, wordvec, IDFScoreTable, ignoreWordsSet, "ai"));
			}
		}
		{ // conjunction features
			// The head index of the sentence tree is looked up in words and the head index of the
			// question tree in its own terminal yield, so both are treated as token positions.
			String answerRoot = words.get(tree.getLabel().getHead());
			String questionRoot = questionTree.getTerminalYield().get(questionTree.getLabel().getHead()).getLabel();
			if (answerRoot.equals(questionRoot)) {
				allFeatures.add("r_m");
			} else {
				allFeatures.add("r_nm");
			}
			// words.contains is an exact token test, while questionText.contains below is a
			// substring test. For example, answer root "art" counts as present in a question
			// containing "start".
			if (words.contains(questionRoot)) {
				allFeatures.add("r_qi");
			} else {
				allFeatures.add("r_qni");
			}
			if (questionText.contains(answerRoot)) {
				allFeatures.add("r_ai");
			} else {
				allFeatures.add("r_ani");
			}

			// left context length
			int length = start;
			// Lengths are capped at 15, so every longer distance shares one bucket. For example,
			// start 20 produces "ll_15".
			if (length > 15) {
				length = 15;
			}
			allFeatures.add("ll_" + length);
			// Each length bucket is also crossed with every question word. An empty questionWords
			// list leaves only the uncrossed bucket features.
			for (String whWord : questionWords) {
				allFeatures.add("llw_" + length + "_" + whWord);
			}
			// candidateLength
			length = end - start;
			if (length > 15) {
				length = 15;
			}
			allFeatures.add("li_" + length);
			for (String whWord : questionWords) {
				allFeatures.add("liw_" + length + "_" + whWord);
			}
			// right context length
			length = words.size() - end;
			if (length > 15) {
				length = 15;
			}
			allFeatures.add("lr_" + length);
			for (String whWord : questionWords) {
				allFeatures.add("lrw_" + length + "_" + whWord);
			}
			// total length
			length = words.size();
			if (length > 15) {
				length = 15;
			}
			allFeatures.add("lw_" + length);
			for (String whWord : questionWords) {
				allFeatures.add("l2w_" + length + "_" + whWord);
			}

			// "nn" fills neighbour words and tags that fall outside the sentence. For example,
			// start 1 sets l1 and lp1 from token 0 but leaves l2 and lp2 as "nn".
			String l1 = "nn", lp1 = "nn";
			if (start > 0) {
				l1 = words.get(start - 1);
				lp1 = POSs.get(start - 1);
			}
			String l2 = "nn", lp2 = "nn";
			if (start > 1) {
				l2 = words.get(start - 2);
				lp2 = POSs.get(start - 2);
			}
			String r1 = "nn", rp1 = "nn";
			if (end < words.size()) {
				r1 = words.get(end);
				rp1 = POSs.get(end);
			}
			String r2 = "nn", rp2 = "nn";
			// Requiring end < size - 1 keeps end + 1 in range. For example, in a 10-word sentence,
			// end 9 sets r1 from token 9 and leaves r2 as "nn".
			if (end < words.size() - 1) {
				r2 = words.get(end + 1);
				rp2 = POSs.get(end + 1);
			}

			// constituent Label
			String chunkLabel = candidate.getLabel().getLabel();
			// The constituent label is combined with the tags one and two positions outside the
			// span, giving six features per question word.
			for (String whWord : questionWords) {
				allFeatures.add("c_" + chunkLabel + "_" + whWord);
				allFeatures.add("c1_" + lp1 + "_" + chunkLabel + "_" + rp1 + "_" + whWord);
				allFeatures.add("c2_" + lp1 + "_" + chunkLabel + "_" + whWord);
				allFeatures.add("c3_" + chunkLabel + "_" + rp1 + "_" + whWord);
				allFeatures.add("c4_" + lp2 + "_" + chunkLabel + "_" + whWord);
				allFeatures.add("c5_" + chunkLabel + "_" + rp2 + "_" + whWord);
			}

			for (String whWord : questionWords) {
				// POS features
				List<String> curPOSs = new ArrayList<String>();
				// The inside POS tags are collected again for every question word, so each tag
				// yields one pu_ feature per question word.
				for (int i = start; i < end; i++) {
					curPOSs.add(POSs.get(i));
					allFeatures.add("pu_" + POSs.get(i) + "_" + whWord);
				}

				// collectNgram returns a Set, so a POS bigram repeated inside the span contributes
				// a single pb_ feature per question word.
				Set<String> bigrams = StrUtils.collectNgram(curPOSs, 2);
				for (String bigram : bigrams) {
					allFeatures.add("pb_" + bigram + "_" + whWord);
				}

				// curPOSs.get(0) assumes the candidate covers at least one token, that is, start <
				// end.
				allFeatures.add("pil_" + curPOSs.get(0) + "_" + whWord);
				allFeatures.add("pir_" + curPOSs.get(curPOSs.size() - 1) + "_" + whWord);
				// left/right POS features
				allFeatures.add("pol_" + lp1 + "_" + whWord);
				allFeatures.add("polb_" + lp1 + "_" + curPOSs.get(0) + "_" + whWord);
				allFeatures.add("polt_" + lp2 + "_" + lp1 + "_" + curPOSs.get(0) + "_" + whWord);
				allFeatures.add("pols_" + lp2 + "_" + curPOSs.get(0) + "_" + whWord);

				allFeatures.add("por_" + rp1 + "_" + whWord);
				allFeatures.add("porb_" + rp1 + "_" + curPOSs.get(curPOSs.size() - 1) + "_" + whWord);
				allFeatures.add("port_" + rp2 + "_" + rp1 + "_" + curPOSs.get(curPOSs.size() - 1) + "_" + whWord);
				allFeatures.add("pors_" + rp2 + "_" + curPOSs.get(curPOSs.size() - 1) + "_" + whWord);
				// The candidate's head index is used directly as a position in the sentence-level
				// POSs list.
				allFeatures.add("ph_" + POSs.get(candidate.getLabel().getHead()) + "_" + whWord);
			}
		}
		// f_n is returned only when no feature at all was produced, so callers never receive an
		// empty list.
		if (allFeatures.isEmpty()) {
			allFeatures.add("f_n");
		}

		return allFeatures;
	}

	/**
	 * Writes a dataset built from one answer sentence per question: the first passage entry that
	 * loads and, with onlyCorrectPassages, matches a pattern. The header carries the question id,
	 * patterns, question text, focus and the sentence wrapped in <s> and </s>. Each candidate line
	 * gives its polarity, chunk text, t_-prefixed labels, and 1-based token positions in that
	 * wrapped sentence for a left window, the chunk, and a right window, each window being the
	 * question's length in tokens.
	 */
	static public void generateChunks_LSTM(List<FactoidQuestion> questions, String indexPath, int num_passages,
			int ngram, String outPath, String outPath2, double threshold, Set<String> ignoreWordsSet,
			WordVectorAligner wordvec, Map<String, Double> IDFScoreTable, boolean onlyCorrectPassages)
			throws IOException {
		String headrulepath = "/u/user/Downloads/headrules.txt";
		Phrase2Dependency transformer = new Phrase2Dependency(headrulepath);

		System.out.print("Loading lucene index ...");
		Triple<IndexReader, IndexSearcher, QueryParser> triple = DocumentFetcher.readDocLuceneIndex(indexPath);
		IndexSearcher searcher = triple.getSecond();
		QueryParser parser = triple.getThird();
		System.out.println("DONE!");

		int total = questions.size();
		System.out.println("Number of questions: " + total);
		BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outPath);
		try {

		for (FactoidQuestion question : questions) {

			String questionID = question.getQID();
			String questionText = question.getQuestionText();
			String questionFocus = question.getFocus().toLowerCase();
			List<String> patterns = question.getPatterns();
			patterns = ChunkEvaluater.cleanPatterns(patterns);

			String parseTree = question.getParseTree();
			Tree<String> tree = CandidatesGenerator.parseTreeLine(parseTree);

			Tree<HeadNode> questionTree = transformer.change2HeadTree(tree);
			questionTree = RelationExtracter.annotateEntityOnParseTree(question.getEntityLine(), questionTree);

			int questionLength = tree.getTerminals().size();

			List<String> passageIDs = question.getPassages();

			List<String> outputLines = new ArrayList<String>();

			// answerText stays null when no passage entry is used, but then outputLines is also
			// empty and the question is skipped before the header is written.
			String answerText = null;
			for (int i = 0; i < passageIDs.size() && i < num_passages; i++) {
				String passageID = passageIDs.get(i);
				if (passageID.isEmpty()) {
					continue;
				}

				String items[] = passageID.split("\t");
				String docID = items[0];
				String similarity = items[1];
				int start = Integer.valueOf(items[2]);
				int end = Integer.valueOf(items[3]);
				int sentStart = Integer.valueOf(items[4]);
				int sentEnd = Integer.valueOf(items[5]);
				int wordStart = Integer.valueOf(items[6]);
				int wordEnd = Integer.valueOf(items[7]);

				int sentenceID = sentStart;
				if (sentenceID != 0 || start > 0) {
					sentenceID += 1;
				}

				AnswerDocument doc = DocumentFetcher.readDocFromLuceneIndex(docID, searcher, parser);
				if (doc == null) {
					continue;
				}
				if (onlyCorrectPassages) {
					String passage = doc.extractRawPassage(passageID);
					boolean judgement = ChunkEvaluater.judge_SQuAD_passage(passage, patterns);
					if (!judgement) {
						continue;
					}
				}

				Tree<String> aTree = doc.getParseTree(sentenceID);
				Tree<HeadNode> headedTree = transformer.change2HeadTree(aTree);
				// Parent labels are annotated before entity labels. The candidate labels split on
				// "=" below come from these annotations.
				headedTree = RelationExtracter.annotateParentLabel(headedTree);
				headedTree = RelationExtracter.annotateEntityOnParseTree(doc.getEntityLine(sentenceID), headedTree);
				List<Tree<HeadNode>> candidates = Tree.toSequence(headedTree, true);
				candidates = CandidatesGenerator.pruneCandidates(question.getQuestionText(), candidates, ngram,
						ignoreWordsSet);

				answerText = doc.getSentence(sentenceID);
				// The leading <s> takes position 0 of the wrapped sentence, which is why every
				// token index below is written as contextID + 1.
				answerText = "<s> " + answerText.trim() + " </s>";
				int passageLength = aTree.getTerminals().size();
				for (Tree<HeadNode> candidate : candidates) {
					int startID = candidate.getLabel().getLeftSpan();
					int endID = candidate.getLabel().getRightSpan();
					String tokChunk = RelationExtracter.outputLeavesString(candidate);

					String curChunk = doc.getChunk(sentenceID, startID, endID - 1);
					curChunk = StrUtils.concatenate(curChunk);

					boolean judgement = ChunkEvaluater.judge_SQuAD_chunk(curChunk, patterns);
					String polarity = judgement ? "1" : "0";

					String NTType = candidate.getLabel().getLabel();
					// The label is split on "=" and each part gets a t_ prefix. For example, a
					// label "A=B" becomes "t_A t_B".
					List<String> NTs = Arrays.asList(NTType.split("="));
					List<String> newNTs = new ArrayList<String>();
					for (String NT : NTs) {
						newNTs.add("t_" + NT);
					}
					NTs = newNTs;

					List<String> left_context_index = new ArrayList<String>();
					List<String> right_context_index = new ArrayList<String>();
					List<String> chunk_index = new ArrayList<String>();
					// The left window reaches back the question's length in tokens. For example,
					// questionLength 6 and startID 2 give contextStart -4, which is clamped to 0,
					// and the left indices "0 1 2", where 0 is the <s> marker.
					int contextStart = startID - questionLength;
					if (contextStart < 0) {
						contextStart = 0;
						// The 0 index for <s> is added only when the window reaches the start of
						// the sentence.
						left_context_index.add("0");
					}
					for (int contextID = contextStart; contextID < startID; contextID++) {
						left_context_index.add(contextID + 1 + "");
					}

					for (int contextID = startID; contextID < endID; contextID++) {
						chunk_index.add(contextID + 1 + "");
					}

					int contextEnd = endID + questionLength;
					// The bound passageLength + 1 lets the right window include index
					// passageLength + 1, the </s> marker. For example, passageLength 10 and endID
					// 10 give the single index 11.
					for (int contextID = endID; contextID < passageLength + 1 && contextID < contextEnd; contextID++) {
						right_context_index.add(contextID + 1 + "");
					}

					String contextStartStr = String.join(" ", left_context_index);
					String contextEndStr = String.join(" ", right_context_index);
					String chunkStr = String.join(" ", chunk_index);

					// The line has seven tab-separated fields: polarity, chunk, tokenised chunk,
					// labels, left window, chunk positions and right window.
					String outputLine = polarity + "\t" + curChunk + "\t" + tokChunk + "\t" + String.join(" ", NTs)
							+ "\t" + contextStartStr + "\t" + chunkStr + "\t" + contextEndStr;
					outputLines.add(outputLine);
				}

				// only the first usable passage is taken (with onlyCorrectPassages, the first correct
				// one), since the header holds that one sentence
				break;
			}

			if (outputLines.isEmpty()) {
				continue;
			}

			// The header is written only after all candidates are collected, because answerText is
			// set inside the passage loop.
			outFile.write(questionID + "\t" + patterns + "\t" + questionText + "\t" + questionFocus + "\t" + answerText
					+ "\n");
			for (int i = 0; i < outputLines.size(); i++) {
				outFile.write(outputLines.get(i) + "\n");
			}
			outFile.write("\n");
		}
		} finally {
			outFile.close();
		}
	}

	/**
	 * Like generateChunks_LSTM, but uses every accepted entry among the first num_passages. Each
	 * accepted sentence is appended to answerText, each wrapped in its own <s> and </s>, and
	 * positions are shifted by the tokens already written. The context windows are at least 15
	 * tokens wide. Each line also carries boundary positions and the features from
	 * extractBinaryFeatures.
	 */
	static public void generateChunks_fromMoreSentences_LSTM(List<FactoidQuestion> questions, String indexPath,
			int num_passages, int ngram, String outPath, String outPath2, double threshold,
			Set<String> ignoreWordsSet, WordVectorAligner wordvec, Map<String, Double> IDFScoreTable,
			boolean onlyCorrectPassages) throws IOException {
		String headrulepath = "/u/user/Downloads/headrules.txt";
		Phrase2Dependency transformer = new Phrase2Dependency(headrulepath);

		System.out.print("Loading lucene index ...");
		Triple<IndexReader, IndexSearcher, QueryParser> triple = DocumentFetcher.readDocLuceneIndex(indexPath);
		IndexSearcher searcher = triple.getSecond();
		QueryParser parser = triple.getThird();
		System.out.println("DONE!");

		int total = questions.size();
		System.out.println("Number of questions: " + total);
		BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outPath);
		try {

		for (FactoidQuestion question : questions) {

			String questionID = question.getQID();
			String questionText = question.getQuestionText();
			String questionFocus = question.getFocus().toLowerCase();
			List<String> patterns = question.getPatterns();
			patterns = ChunkEvaluater.cleanPatterns(patterns);

			String parseTree = question.getParseTree();
			Tree<String> tree = CandidatesGenerator.parseTreeLine(parseTree);

			Tree<HeadNode> questionTree = transformer.change2HeadTree(tree);
			questionTree = RelationExtracter.annotateEntityOnParseTree(question.getEntityLine(), questionTree);
			List<String> questionWords = RelationExtracter.getQuestionWords(questionTree);

			int questionLength = tree.getTerminals().size();

			List<String> passageIDs = question.getPassages();

			List<String> outputLines = new ArrayList<String>();

			String answerText = null;
			// passageOffset is the whitespace token count of answerText so far, which is the
			// position of the current sentence's own <s> marker. It is 0 for the first sentence.
			int passageOffset = 0;
			// Windows are at least 15 tokens, so short questions still get wide context.
			if (questionLength < 15) {
				questionLength = 15;
			}
			for (int i = 0; i < passageIDs.size() && i < num_passages; i++) {
				String passageID = passageIDs.get(i);
				if (passageID.isEmpty()) {
					continue;
				}

				String items[] = passageID.split("\t");
				String docID = items[0];
				String similarity = items[1];
				int start = Integer.valueOf(items[2]);
				int end = Integer.valueOf(items[3]);
				int sentStart = Integer.valueOf(items[4]);
				int sentEnd = Integer.valueOf(items[5]);
				int wordStart = Integer.valueOf(items[6]);
				int wordEnd = Integer.valueOf(items[7]);

				int sentenceID = sentStart;
				if (sentenceID != 0 || start > 0) {
					sentenceID += 1;
				}

				AnswerDocument doc = DocumentFetcher.readDocFromLuceneIndex(docID, searcher, parser);
				if (doc == null) {
					continue;
				}
				if (onlyCorrectPassages) {
					String passage = doc.extractRawPassage(passageID);
					boolean judgement = ChunkEvaluater.judge_SQuAD_passage(passage, patterns);
					if (!judgement) {
						continue;
					}
				}

				Tree<String> aTree = doc.getParseTree(sentenceID);
				Tree<HeadNode> headedTree = transformer.change2HeadTree(aTree);
				headedTree = RelationExtracter.annotateParentLabel(headedTree);
				headedTree = RelationExtracter.annotateEntityOnParseTree(doc.getEntityLine(sentenceID), headedTree);
				List<Tree<HeadNode>> candidates = Tree.toSequence(headedTree, true);
				candidates = CandidatesGenerator.pruneCandidates(question.getQuestionText(), candidates, ngram,
						ignoreWordsSet);

				int passageLength = aTree.getTerminals().size();
				for (Tree<HeadNode> candidate : candidates) {
					int startID = candidate.getLabel().getLeftSpan();
					int endID = candidate.getLabel().getRightSpan();
					String tokChunk = RelationExtracter.outputLeavesString(candidate);

					String curChunk = doc.getChunk(sentenceID, startID, endID - 1);
					curChunk = StrUtils.concatenate(curChunk);

					boolean judgement = ChunkEvaluater.judge_SQuAD_chunk(curChunk, patterns);
					String polarity = judgement ? "1" : "0";

					String NTType = candidate.getLabel().getLabel();
					List<String> NTs = Arrays.asList(NTType.split("="));
					List<String> newNTs = new ArrayList<String>();
					for (String NT : NTs) {
						newNTs.add("t_" + NT);
					}
					NTs = newNTs;

					List<String> left_context_index = new ArrayList<String>();
					List<String> right_context_index = new ArrayList<String>();
					List<String> chunk_index = new ArrayList<String>();
					int contextStart = startID - questionLength;

					if (contextStart < 0) {
						contextStart = 0;
						// When the window hits the sentence start, passageOffset itself is written
						// as the index of this sentence's <s>. For example, after "<s> a b </s>"
						// the offset is 4, which is where the next sentence's <s> sits.
						left_context_index.add(passageOffset + "");
					}
					for (int contextID = contextStart; contextID < startID; contextID++) {
						left_context_index.add(passageOffset + contextID + 1 + "");
					}

					for (int contextID = startID; contextID < endID; contextID++) {
						chunk_index.add(passageOffset + contextID + 1 + "");
					}

					int contextEnd = endID + questionLength;
					// The right window can end on this sentence's </s>, at passageOffset +
					// passageLength + 1.
					for (int contextID = endID; contextID < passageLength + 1 && contextID < contextEnd; contextID++) {
						right_context_index.add(passageOffset + contextID + 1 + "");
					}

					// Boundary positions are up to two tokens on each side of the chunk, clipped
					// to the sentence's own tokens and excluding the chunk. For example, startID
					// 1, endID 3 and passageLength 4 scan 0 to 3 and keep tokens 0 and 3, written
					// as offset + 1 and offset + 4.
					int boundaryStart = startID - 2;
					if (boundaryStart < 0) {
						boundaryStart = 0;
					}
					int boundaryEnd = endID + 2;
					if (boundaryEnd > passageLength) {
						boundaryEnd = passageLength;
					}
					List<String> boundary_index = new ArrayList<String>();
					for (int countextID = boundaryStart; countextID < boundaryEnd; countextID++) {
						if (countextID >= startID && countextID < endID) {
							continue;
						}
						boundary_index.add(passageOffset + countextID + 1 + "");
					}

					// Binary features are computed per candidate and written space-joined as the
					// last column, without lowercasing.
					List<String> binaryFeatures = extractBinaryFeatures(headedTree, candidate, questionTree,
							questionText, questionWords, wordvec, IDFScoreTable, ignoreWordsSet);
					String outputLine = polarity + "\t" + curChunk + "\t" + tokChunk + "\t" + String.join(" ", NTs)
							+ "\t" + String.join(" ", left_context_index) + "\t" + String.join(" ", chunk_index) + "\t"
							+ String.join(" ", right_context_index) + "\t" + String.join(" ", boundary_index) + "\t"
							+ String.join(" ", binaryFeatures);

					outputLines.add(outputLine);
				}

				// The sentence is appended only after its candidates are written, so they use the
				// offset that points at this sentence's <s>.
				String curAnswerText = doc.getSentence(sentenceID);
				if (answerText == null) {
					answerText = "<s> " + curAnswerText.trim() + " </s>";
				} else {
					answerText += " <s> " + curAnswerText.trim() + " </s>";
				}
				// The offset counts whitespace tokens of the text, so positions stay aligned only
				// while each sentence's text has as many tokens as its parse tree has terminals.
				passageOffset = answerText.split("\\s+").length;
			}

			if (outputLines.isEmpty()) {
				continue;
			}

			outFile.write(questionID + "\t" + patterns + "\t" + questionText + "\t" + questionFocus + "\t" + answerText
					+ "\n");
			for (int i = 0; i < outputLines.size(); i++) {
				outFile.write(outputLines.get(i) + "\n");
			}
			outFile.write("\n");
		}
		} finally {
			outFile.close();
		}
	}

	/**
	 * Uses the document of the first passage entry and turns every sentence in it into candidates.
	 * Each candidate's start and exclusive end are written as positions in one passage string,
	 * "<s>" followed by all sentences and "</s>". The num_passages limit is not consulted. With
	 * onlyCorrectPassages, a question is kept only if at least one chunk matches a pattern.
	 */
	static public void generateChunks_from_whole_passage(List<FactoidQuestion> questions, String indexPath,
			int num_passages, int ngram, String outPath, String outPath2, double threshold,
			Set<String> ignoreWordsSet, WordVectorAligner wordvec, Map<String, Double> IDFScoreTable,
			boolean onlyCorrectPassages) throws IOException {
		String headrulepath = "/u/user/Downloads/headrules.txt";
		Phrase2Dependency transformer = new Phrase2Dependency(headrulepath);

		System.out.print("Loading lucene index ...");
		Triple<IndexReader, IndexSearcher, QueryParser> triple = DocumentFetcher.readDocLuceneIndex(indexPath);
		IndexSearcher searcher = triple.getSecond();
		QueryParser parser = triple.getThird();
		System.out.println("DONE!");

		int total = questions.size();
		System.out.println("Number of questions: " + total);
		BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outPath);
		try {

		for (FactoidQuestion question : questions) {

			String questionID = question.getQID();
			String questionText = question.getQuestionText();
			String questionFocus = question.getFocus().toLowerCase();
			List<String> patterns = question.getPatterns();
			patterns = ChunkEvaluater.cleanPatterns(patterns);

			String parseTree = question.getParseTree();
			Tree<String> tree = CandidatesGenerator.parseTreeLine(parseTree);

			Tree<HeadNode> questionTree = transformer.change2HeadTree(tree);
			questionTree = RelationExtracter.annotateEntityOnParseTree(question.getEntityLine(), questionTree);
			List<String> questionWords = RelationExtracter.getQuestionWords(questionTree);

			int questionLength = tree.getTerminals().size();

			List<String> passageIDs = question.getPassages();
			// An empty passage list throws here. An empty first entry skips the question even if
			// later entries exist.
			String passageID = passageIDs.get(0);
			if (passageID.isEmpty()) {
				continue;
			}

			String docID = passageID.split("\t")[0];

			AnswerDocument doc = DocumentFetcher.readDocFromLuceneIndex(docID, searcher, parser);
			if (doc == null) {
				continue;
			}

			List<String> outputLines = new ArrayList<String>();

			String answerText = "<s> ";
			// Offset 1 accounts for the single leading <s> shared by the whole passage.
			int passageOffset = 1;
			if (questionLength < 15) {
				questionLength = 15;
			}
			boolean hasCorrectChunk = false;
			for (int sentenceID = 0; sentenceID < doc.gentSentenceSize(); sentenceID++) {

				String curSentence = doc.getSentence(sentenceID);
				boolean passageJudgement = ChunkEvaluater.judge_SQuAD_passage(curSentence, patterns);

				Tree<String> aTree = doc.getParseTree(sentenceID);
				Tree<HeadNode> headedTree = transformer.change2HeadTree(aTree);
				headedTree = RelationExtracter.annotateParentLabel(headedTree);
				headedTree = RelationExtracter.annotateEntityOnParseTree(doc.getEntityLine(sentenceID), headedTree);
				List<Tree<HeadNode>> candidates = Tree.toSequence(headedTree, true);
				candidates = CandidatesGenerator.pruneCandidates(question.getQuestionText(), candidates, ngram,
						ignoreWordsSet);

				for (Tree<HeadNode> candidate : candidates) {
					int startID = candidate.getLabel().getLeftSpan();
					int endID = candidate.getLabel().getRightSpan();
					String tokChunk = RelationExtracter.outputLeavesString(candidate);

					String curChunk = doc.getChunk(sentenceID, startID, endID - 1);
					curChunk = StrUtils.concatenate(curChunk);

					boolean judgement = ChunkEvaluater.judge_SQuAD_chunk(curChunk, patterns);
					String polarity = judgement ? "1" : "0";

					String NTType = candidate.getLabel().getLabel();
					List<String> NTs = Arrays.asList(NTType.split("="));
					List<String> newNTs = new ArrayList<String>();
					for (String NT : NTs) {
						newNTs.add("t_" + NT);
					}
					NTs = newNTs;

					// For example, in the first sentence startID 2 and endID 4 give 3 and 5, which
					// cover tokens 3 and 4 of the split passage string.
					int curStart = passageOffset + startID;
					int curEnd = passageOffset + endID;
					String outputLine = polarity + "\t" + curChunk + "\t" + tokChunk + "\t" + String.join(" ", NTs)
							+ "\t" + curStart + "\t" + curEnd;

					outputLines.add(outputLine);

					if (judgement) {
						hasCorrectChunk = true;
					}
				}

				String curAnswerText = doc.getSentence(sentenceID);
				answerText += " " + curAnswerText.trim();
				// The offset is recounted after each append. For example, "<s> " plus " a b c"
				// splits into four tokens, so the next sentence's token 0 sits at position 4.
				passageOffset = answerText.split("\\s+").length;
			}
			answerText += " </s>";

			if (outputLines.isEmpty()) {
				continue;
			}

			// This filter runs after all sentences are processed, so a single matching chunk
			// anywhere keeps every candidate line of the question.
			if (onlyCorrectPassages && !hasCorrectChunk) {
				continue;
			}

			outFile.write(questionID + "\t" + patterns + "\t" + questionText + "\t" + questionFocus + "\t" + answerText
					+ "\n");
			for (int i = 0; i < outputLines.size(); i++) {
				outFile.write(outputLines.get(i) + "\n");
			}
			outFile.write("\n");
		}
		} finally {
			outFile.close();
		}
	}

	/**
	 * Like generateChunks_from_whole_passage, but only sentences named by the ranked passage
	 * entries yield candidates. All sentences are still appended to the passage string, so
	 * positions always count the whole document.
	 */
	static public void generateChunks_from_whole_passage_based_on_rankedlist(List<FactoidQuestion> questions,
			String indexPath, int num_passages, int ngram, String outPath, String outPath2, double threshold,
			Set<String> ignoreWordsSet, WordVectorAligner wordvec, Map<String, Double> IDFScoreTable,
			boolean onlyCorrectPassages) throws IOException {
		String headrulepath = "/u/user/Downloads/headrules.txt";
		Phrase2Dependency transformer = new Phrase2Dependency(headrulepath);

		System.out.print("Loading lucene index ...");
		Triple<IndexReader, IndexSearcher, QueryParser> triple = DocumentFetcher.readDocLuceneIndex(indexPath);
		IndexSearcher searcher = triple.getSecond();
		QueryParser parser = triple.getThird();
		System.out.println("DONE!");

		int total = questions.size();
		System.out.println("Number of questions: " + total);
		BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outPath);
		try {

		for (FactoidQuestion question : questions) {

			String questionID = question.getQID();
			String questionText = question.getQuestionText();
			String questionFocus = question.getFocus().toLowerCase();
			List<String> patterns = question.getPatterns();
			patterns = ChunkEvaluater.cleanPatterns(patterns);

			String parseTree = question.getParseTree();
			Tree<String> tree = CandidatesGenerator.parseTreeLine(parseTree);

			Tree<HeadNode> questionTree = transformer.change2HeadTree(tree);
			questionTree = RelationExtracter.annotateEntityOnParseTree(question.getEntityLine(), questionTree);
			List<String> questionWords = RelationExtracter.getQuestionWords(questionTree);

			int questionLength = tree.getTerminals().size();

			List<String> passageIDs = question.getPassages();
			String passageID = passageIDs.get(0);
			if (passageID.isEmpty()) {
				continue;
			}

			String docID = passageID.split("\t")[0];

			AnswerDocument doc = DocumentFetcher.readDocFromLuceneIndex(docID, searcher, parser);
			if (doc == null) {
				continue;
			}

			List<String> outputLines = new ArrayList<String>();

			String answerText = "<s> ";
			int passageOffset = 1;
			if (questionLength < 15) {
				questionLength = 15;
			}
			boolean hasCorrectChunk = false;
			List<Integer> ranklist = new ArrayList<Integer>();
			boolean hasCorrectPassage = false;
			// Every entry is parsed here, not just the first num_passages. Each needs numeric
			// fields at index 2 and 4 and is looked up in the document of entry 0.
			for (int i = 0; i < passageIDs.size(); i++) {
				String[] items2 = passageIDs.get(i).split("\t");
				int start2 = Integer.valueOf(items2[2]);
				int sentStart2 = Integer.valueOf(items2[4]);
				int curSentenceID = sentStart2;

				if (curSentenceID != 0 || start2 > 0) {
					curSentenceID += 1;
				}

				String curSentence = doc.getSentence(curSentenceID);
				boolean passageJudgement = ChunkEvaluater.judge_SQuAD_passage(curSentence, patterns);
				// Sentences from the top num_passages entries are always ranked. Past them, with
				// onlyCorrectPassages, the first matching entry is also added, but only if no
				// earlier entry matched. For example, with num_passages 3, entries 0 to 2 failing
				// and entry 4 matching, the list gets four sentences.
				if (i < num_passages) {
					ranklist.add(curSentenceID);
				} else if (!hasCorrectPassage && onlyCorrectPassages) {
					if (passageJudgement) {
						ranklist.add(curSentenceID);
					}
				}
				// hasCorrectPassage is set after the check above, so at most one extra sentence
				// beyond the top entries is ever added.
				if (passageJudgement) {
					hasCorrectPassage = true;
				}
			}
			for (int sentenceID = 0; sentenceID < doc.gentSentenceSize(); sentenceID++) {

				Tree<String> aTree = doc.getParseTree(sentenceID);
				Tree<HeadNode> headedTree = transformer.change2HeadTree(aTree);
				headedTree = RelationExtracter.annotateParentLabel(headedTree);
				headedTree = RelationExtracter.annotateEntityOnParseTree(doc.getEntityLine(sentenceID), headedTree);
				List<Tree<HeadNode>> candidates = Tree.toSequence(headedTree, true);
				candidates = CandidatesGenerator.pruneCandidates(question.getQuestionText(), candidates, ngram,
						ignoreWordsSet);
				// Unranked sentences are still parsed but yield no candidates, and they are still
				// appended to answerText below so later offsets stay right.
				if (ranklist.contains(sentenceID) == false) {
					candidates = new ArrayList<Tree<HeadNode>>();
				}

				for (Tree<HeadNode> candidate : candidates) {
					int startID = candidate.getLabel().getLeftSpan();
					int endID = candidate.getLabel().getRightSpan();
					String tokChunk = RelationExtracter.outputLeavesString(candidate);

					String curChunk = doc.getChunk(sentenceID, startID, endID - 1);
					curChunk = StrUtils.concatenate(curChunk);

					boolean judgement = ChunkEvaluater.judge_SQuAD_chunk(curChunk, patterns);
					String polarity = judgement ? "1" : "0";

					String NTType = candidate.getLabel().getLabel();
					List<String> NTs = Arrays.asList(NTType.split("="));
					List<String> newNTs = new ArrayList<String>();
					for (String NT : NTs) {
						newNTs.add("t_" + NT);
					}
					NTs = newNTs;

					int curStart = passageOffset + startID;
					int curEnd = passageOffset + endID;
					String outputLine = polarity + "\t" + curChunk + "\t" + tokChunk + "\t" + String.join(" ", NTs)
							+ "\t" + curStart + "\t" + curEnd;

					outputLines.add(outputLine);

					if (judgement) {
						hasCorrectChunk = true;
					}
				}

				String curAnswerText = doc.getSentence(sentenceID);
				answerText += " " + curAnswerText.trim();
				passageOffset = answerText.split("\\s+").length;
			}
			answerText += " </s>";

			if (outputLines.isEmpty()) {
				continue;
			}

			if (onlyCorrectPassages && !hasCorrectChunk) {
				continue;
			}

			outFile.write(questionID + "\t" + patterns + "\t" + questionText + "\t" + questionFocus + "\t" + answerText
					+ "\n");
			for (int i = 0; i < outputLines.size(); i++) {
				outFile.write(outputLines.get(i) + "\n");
			}
			outFile.write("\n");
		}
		} finally {
			outFile.close();
		}
	}

	/**
	 * Does the per-batch work for generateChunks_Parallel. Ranked sentences are chosen as in the
	 * ranked-list variant, but each entry is judged on its raw passage text. Candidates are n-gram
	 * spans from NgramChunkGenerator, and gold chunks are added for matching passages when
	 * onlyCorrectPassages is set. Unlike the ranked-list variant, unranked sentences are left out
	 * of the passage string entirely. The index reader is closed when the method ends.
	 */
	static public void generateChunks_BasedOnNgrams(List<FactoidQuestion> questions, String indexPath,
			int num_passages, int ngram, String outPath, String outPath2, double threshold,
			Set<String> ignoreWordsSet, WordVectorAligner wordvec, Map<String, Double> IDFScoreTable,
			boolean onlyCorrectPassages) throws IOException {
		String headrulepath = "/u/user/Downloads/headrules.txt";
		Phrase2Dependency transformer = new Phrase2Dependency(headrulepath);

		System.out.print("Loading lucene index ...");
		Triple<IndexReader, IndexSearcher, QueryParser> triple = DocumentFetcher.readDocLuceneIndex(indexPath);
		IndexSearcher searcher = triple.getSecond();
		QueryParser parser = triple.getThird();
		System.out.println("DONE!");

		int total = questions.size();
		System.out.println("Number of questions: " + total);
		BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outPath);
		try {

		for (FactoidQuestion question : questions) {

			String questionID = question.getQID();
			String questionText = question.getQuestionText();
			String questionFocus = question.getFocus().toLowerCase();
			List<String> patterns = question.getPatterns();
			patterns = ChunkEvaluater.cleanPatterns(patterns);
			List<String> usePatterns = null;
			if (onlyCorrectPassages) {
				usePatterns = patterns;
			}

			String parseTree = question.getParseTree();
			Tree<String> tree = CandidatesGenerator.parseTreeLine(parseTree);

			Tree<HeadNode> questionTree = transformer.change2HeadTree(tree);
			questionTree = RelationExtracter.annotateEntityOnParseTree(question.getEntityLine(), questionTree);
			List<String> questionWords = RelationExtracter.getQuestionWords(questionTree);

			int questionLength = tree.getTerminals().size();

			List<String> passageIDs = question.getPassages();
			String passageID = passageIDs.get(0);
			if (passageID.isEmpty()) {
				continue;
			}

			String docID = passageID.split("\t")[0];

			AnswerDocument doc = DocumentFetcher.readDocFromLuceneIndex(docID, searcher, parser);
			if (doc == null) {
				continue;
			}

			List<String> outputLines = new ArrayList<String>();

			String answerText = "<s> ";
			int passageOffset = 1;
			if (questionLength < 15) {
				questionLength = 15;
			}
			boolean hasCorrectChunk = false;
			List<Integer> ranklist = new ArrayList<Integer>();
			boolean hasCorrectPassage = false;
			// The map links each sentence index to its passage entry for the later raw-passage
			// lookup. If two entries give the same sentence index, the later entry wins.
			Map<Integer, String> sentID_passageID = new TreeMap<Integer, String>();
			for (int i = 0; i < passageIDs.size(); i++) {
				String curPassageID = passageIDs.get(i);
				String[] candItems = curPassageID.split("\t");
				int start2 = Integer.valueOf(candItems[2]);
				int sentStart2 = Integer.valueOf(candItems[4]);
				int curSentenceID = sentStart2;
				if (curSentenceID != 0 || start2 > 0) {
					curSentenceID += 1;
				}
				sentID_passageID.put(curSentenceID, curPassageID);

				String curSentence = doc.getSentence(curSentenceID);
				// Judging uses the raw passage text of the entry rather than the parsed sentence
				// text, which can differ from the ranked-list variant's result.
				String curRawSentence = doc.extractRawPassage(curPassageID);
				boolean passageJudgement = ChunkEvaluater.judge_SQuAD_passage(curRawSentence, patterns);
				if (i < num_passages) {
					ranklist.add(curSentenceID);
				} else if (!hasCorrectPassage && onlyCorrectPassages) {
					if (passageJudgement) {
						ranklist.add(curSentenceID);
					}
				}
				if (passageJudgement) {
					hasCorrectPassage = true;
				}
			}
			for (int sentenceID = 0; sentenceID < doc.gentSentenceSize(); sentenceID++) {

				// Skipped sentences are not appended to answerText, so positions count only ranked
				// sentences in document order.
				if (ranklist.contains(sentenceID) == false) {
					continue;
				}

				String curSentence = doc.getSentence(sentenceID);
				Tree<String> aTree = doc.getParseTree(sentenceID);
				Tree<HeadNode> headedTree = transformer.change2HeadTree(aTree);
				// n-gram spans come from the head tree with the ngram limit, then are pruned
				// against the question with a fixed value of 3 and the ignore set.
				List<span<String>> candidates = NgramChunkGenerator.collectAllChunks(headedTree, ngram);
				candidates = NgramChunkGenerator.pruneCandidates(question.getQuestionText(), candidates, 3,
						ignoreWordsSet);
				if (onlyCorrectPassages) {
					String curPassageID = sentID_passageID.get(sentenceID);
					String curRawSentence = doc.extractRawPassage(curPassageID);
					boolean passagejudgement = ChunkEvaluater.judge_SQuAD_passage(curRawSentence, patterns);
					if (passagejudgement) {
						// The candidate list is handed to addCorrectChunks only for a sentence
						// whose raw passage matches, and only when onlyCorrectPassages is set.
						NgramChunkGenerator.addCorrectChunks(candidates, headedTree, ngram, patterns, doc, sentenceID);
					}
				}

				for (span<String> candidate : candidates) {
					int startID = candidate.getStart();
					int endID = candidate.getEnd();
					String curLabel = candidate.getLabel();

					// Span labels hold the tokenised chunk and the label separated by a tab. The
					// label parts are written as they are, without the t_ prefix the constituent
					// variants add.
					String tokChunk = curLabel.split("\t")[0];

					String curChunk = doc.getChunk(sentenceID, startID, endID - 1);
					curChunk = StrUtils.concatenate(curChunk);

					boolean judgement = ChunkEvaluater.judge_SQuAD_chunk(curChunk, patterns);
					String polarity = judgement ? "1" : "0";

					String NTType = curLabel.split("\t")[1];
					List<String> NTs = Arrays.asList(NTType.split("="));
					int curStart = passageOffset + startID;
					int curEnd = passageOffset + endID;
					String outputLine = polarity + "\t" + curChunk + "\t" + tokChunk + "\t" + String.join(" ", NTs)
							+ "\t" + curStart + "\t" + curEnd;
					outputLines.add(outputLine);

					if (judgement) {
						hasCorrectChunk = true;
					}
				}

				String curAnswerText = doc.getSentence(sentenceID);
				answerText += " " + curAnswerText.trim();
				passageOffset = answerText.split("\\s+").length;
			}
			answerText += " </s>";

			if (outputLines.isEmpty()) {
				continue;
			}

			if (onlyCorrectPassages && !hasCorrectChunk) {
				continue;
			}

			outFile.write(questionID + "\t" + patterns + "\t" + questionText + "\t" + questionFocus + "\t" + answerText
					+ "\n");
			for (int i = 0; i < outputLines.size(); i++) {
				outFile.write(outputLines.get(i) + "\n");
			}
			outFile.write("\n");
		}
		} finally {
			outFile.close();
			// The index reader is closed after the writer and also on failure, because each
			// parallel batch opens its own reader.
			triple.getFirst().close();
		}
	}

	/**
	 * Like generateChunks_fromMoreSentences_LSTM, but candidates are n-gram spans from
	 * NgramChunkGenerator, label parts get no t_ prefix, and the features column is the literal
	 * "none". As there, accepted sentences are appended in entry order, each wrapped in <s> and
	 * </s>, and all positions are offset into that text.
	 */
	static public void generateChunks_fromMoreSentences_BasedOnNGram(List<FactoidQuestion> questions, String indexPath,
			int num_passages, int ngram, String outPath, String outPath2, double threshold,
			Set<String> ignoreWordsSet, WordVectorAligner wordvec, Map<String, Double> IDFScoreTable,
			boolean onlyCorrectPassages) throws IOException {
		String headrulepath = "/u/user/Downloads/headrules.txt";
		Phrase2Dependency transformer = new Phrase2Dependency(headrulepath);

		System.out.print("Loading lucene index ...");
		Triple<IndexReader, IndexSearcher, QueryParser> triple = DocumentFetcher.readDocLuceneIndex(indexPath);
		IndexSearcher searcher = triple.getSecond();
		QueryParser parser = triple.getThird();
		System.out.println("DONE!");

		int total = questions.size();
		System.out.println("Number of questions: " + total);
		BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outPath);
		try {

		for (FactoidQuestion question : questions) {

			String questionID = question.getQID();
			String questionText = question.getQuestionText();
			String questionFocus = question.getFocus().toLowerCase();
			List<String> patterns = question.getPatterns();
			patterns = ChunkEvaluater.cleanPatterns(patterns);
			List<String> usePatterns = null;
			if (onlyCorrectPassages) {
				usePatterns = patterns;
			}

			String parseTree = question.getParseTree();
			Tree<String> tree = CandidatesGenerator.parseTreeLine(parseTree);

			Tree<HeadNode> questionTree = transformer.change2HeadTree(tree);
			questionTree = RelationExtracter.annotateEntityOnParseTree(question.getEntityLine(), questionTree);
			List<String> questionWords = RelationExtracter.getQuestionWords(questionTree);

			int questionLength = tree.getTerminals().size();

			List<String> passageIDs = question.getPassages();

			List<String> outputLines = new ArrayList<String>();

			String answerText = null;
			int passageOffset = 0;
			if (questionLength < 15) {
				questionLength = 15;
			}
			for (int i = 0; i < passageIDs.size() && i < num_passages; i++) {
				String passageID = passageIDs.get(i);
				if (passageID.isEmpty()) {
					continue;
				}

				String items[] = passageID.split("\t");
				String docID = items[0];
				String similarity = items[1];
				int start = Integer.valueOf(items[2]);
				int end = Integer.valueOf(items[3]);
				int sentStart = Integer.valueOf(items[4]);
				int sentEnd = Integer.valueOf(items[5]);
				int wordStart = Integer.valueOf(items[6]);
				int wordEnd = Integer.valueOf(items[7]);

				int sentenceID = sentStart;
				if (sentenceID != 0 || start > 0) {
					sentenceID += 1;
				}

				AnswerDocument doc = DocumentFetcher.readDocFromLuceneIndex(docID, searcher, parser);
				if (doc == null) {
					continue;
				}
				if (onlyCorrectPassages) {
					String passage = doc.extractRawPassage(passageID);
					boolean judgement = ChunkEvaluater.judge_SQuAD_passage(passage, patterns);
					if (!judgement) {
						continue;
					}
				}

				Tree<String> aTree = doc.getParseTree(sentenceID);
				Tree<HeadNode> headedTree = transformer.change2HeadTree(aTree);

				// Spans are collected from the head tree without parent or entity annotation, then
				// pruned against the question with a fixed value of 3.
				List<span<String>> candidates = NgramChunkGenerator.collectAllChunks(headedTree, ngram);
				candidates = NgramChunkGenerator.pruneCandidates(question.getQuestionText(), candidates, 3,
						ignoreWordsSet);

				int passageLength = aTree.getTerminals().size();
				for (span<String> candidate : candidates) {
					int startID = candidate.getStart();
					int endID = candidate.getEnd();
					String curLabel = candidate.getLabel();

					String tokChunk = curLabel.split("\t")[0];

					String curChunk = doc.getChunk(sentenceID, startID, endID - 1);
					curChunk = StrUtils.concatenate(curChunk);

					boolean judgement = ChunkEvaluater.judge_SQuAD_chunk(curChunk, patterns);
					String polarity = judgement ? "1" : "0";

					String NTType = curLabel.split("\t")[1];
					List<String> NTs = Arrays.asList(NTType.split("="));

					List<String> left_context_index = new ArrayList<String>();
					List<String> right_context_index = new ArrayList<String>();
					List<String> chunk_index = new ArrayList<String>();
					int contextStart = startID - questionLength;

					if (contextStart < 0) {
						contextStart = 0;
						// As in the LSTM variant, the window reaching the sentence start adds
						// passageOffset, which is the position of this sentence's <s>.
						left_context_index.add(passageOffset + "");
					}
					for (int contextID = contextStart; contextID < startID; contextID++) {
						left_context_index.add(passageOffset + contextID + 1 + "");
					}

					for (int contextID = startID; contextID < endID; contextID++) {
						chunk_index.add(passageOffset + contextID + 1 + "");
					}

					int contextEnd = endID + questionLength;
					for (int contextID = endID; contextID < passageLength + 1 && contextID < contextEnd; contextID++) {
						right_context_index.add(passageOffset + contextID + 1 + "");
					}

					int boundaryStart = startID - 2;
					if (boundaryStart < 0) {
						boundaryStart = 0;
					}
					// Boundary positions are clipped to the sentence's own tokens, so neither <s>
					// nor </s> ever appears among them.
					int boundaryEnd = endID + 2;
					if (boundaryEnd > passageLength) {
						boundaryEnd = passageLength;
					}
					List<String> boundary_index = new ArrayList<String>();
					for (int countextID = boundaryStart; countextID < boundaryEnd; countextID++) {
						if (countextID >= startID && countextID < endID) {
							continue;
						}
						boundary_index.add(passageOffset + countextID + 1 + "");
					}

					// The column keeps the same nine-field line layout as
					// generateChunks_fromMoreSentences_LSTM without computing any features.
					String binaryFeatures = "none";
					String outputLine = polarity + "\t" + curChunk + "\t" + tokChunk + "\t" + String.join(" ", NTs)
							+ "\t" + String.join(" ", left_context_index) + "\t" + String.join(" ", chunk_index) + "\t"
							+ String.join(" ", right_context_index) + "\t" + String.join(" ", boundary_index) + "\t"
							+ binaryFeatures;

					outputLines.add(outputLine);
				}

				String curAnswerText = doc.getSentence(sentenceID);
				if (answerText == null) {
					answerText = "<s> " + curAnswerText.trim() + " </s>";
				} else {
					answerText += " <s> " + curAnswerText.trim() + " </s>";
				}
				// The offset is recomputed from the full text after each append, so it points at
				// the next sentence's <s>.
				passageOffset = answerText.split("\\s+").length;
			}

			if (outputLines.isEmpty()) {
				continue;
			}

			outFile.write(questionID + "\t" + patterns + "\t" + questionText + "\t" + questionFocus + "\t" + answerText
					+ "\n");
			for (int i = 0; i < outputLines.size(); i++) {
				outFile.write(outputLines.get(i) + "\n");
			}
			outFile.write("\n");
		}
		} finally {
			outFile.close();
		}
	}

	/**
	 * Writes per-sentence rather than per-passage positions. The header line is followed by one
	 * line listing every kept sentence as its polarity, a tab and the sentence wrapped in <s> and
	 * </s>, joined by tabs. Each chunk line carries the zero-based number of its sentence among
	 * the kept ones and token positions within that wrapped sentence. Sentences are chosen by the
	 * same ranked-list rule as the other whole-document variants.
	 */
	static public void generateChunks_MultiSentences_Ngrams(List<FactoidQuestion> questions, String indexPath,
			int num_passages, int ngram, String outPath, String outPath2, double threshold,
			Set<String> ignoreWordsSet, WordVectorAligner wordvec, Map<String, Double> IDFScoreTable,
			boolean onlyCorrectPassages) throws IOException {
		String headrulepath = "/u/user/Downloads/headrules.txt";
		Phrase2Dependency transformer = new Phrase2Dependency(headrulepath);

		System.out.print("Loading lucene index ...");
		Triple<IndexReader, IndexSearcher, QueryParser> triple = DocumentFetcher.readDocLuceneIndex(indexPath);
		IndexSearcher searcher = triple.getSecond();
		QueryParser parser = triple.getThird();
		System.out.println("DONE!");

		int total = questions.size();
		System.out.println("Number of questions: " + total);
		BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outPath);
		try {

		for (FactoidQuestion question : questions) {

			String questionID = question.getQID();
			String questionText = question.getQuestionText();
			String questionFocus = question.getFocus().toLowerCase();
			List<String> patterns = question.getPatterns();
			patterns = ChunkEvaluater.cleanPatterns(patterns);

			String parseTree = question.getParseTree();
			Tree<String> tree = CandidatesGenerator.parseTreeLine(parseTree);

			Tree<HeadNode> questionTree = transformer.change2HeadTree(tree);
			questionTree = RelationExtracter.annotateEntityOnParseTree(question.getEntityLine(), questionTree);

			int questionLength = tree.getTerminals().size();

			List<String> passageIDs = question.getPassages();
			String passageID = passageIDs.get(0);
			if (passageID.isEmpty()) {
				continue;
			}

			String docID = passageID.split("\t")[0];

			AnswerDocument doc = DocumentFetcher.readDocFromLuceneIndex(docID, searcher, parser);
			if (doc == null) {
				continue;
			}

			List<String> outputChunks = new ArrayList<String>();
			List<String> outputPassages = new ArrayList<String>();

			if (questionLength < 15) {
				questionLength = 15;
			}
			boolean hasCorrectChunk = false;
			List<Integer> ranklist = new ArrayList<Integer>();
			boolean hasCorrectPassage = false;
			for (int i = 0; i < passageIDs.size(); i++) {
				String[] items2 = passageIDs.get(i).split("\t");
				int start2 = Integer.valueOf(items2[2]);
				int sentStart2 = Integer.valueOf(items2[4]);
				int curSentenceID = sentStart2;

				if (curSentenceID != 0 || start2 > 0) {
					curSentenceID += 1;
				}

				String curSentence = doc.getSentence(curSentenceID);
				boolean passageJudgement = ChunkEvaluater.judge_SQuAD_passage(curSentence, patterns);
				if (i < num_passages) {
					ranklist.add(curSentenceID);
				} else if (!hasCorrectPassage && onlyCorrectPassages) {
					if (passageJudgement) {
						ranklist.add(curSentenceID);
					}
				}
				if (passageJudgement) {
					hasCorrectPassage = true;
				}
			}
			// num_sent starts at -1 and is incremented as each sentence is kept, so the first kept
			// sentence is number 0.
			int num_sent = -1;
			for (int sentenceID = 0; sentenceID < doc.gentSentenceSize(); sentenceID++) {

				if (ranklist.contains(sentenceID) == false) {
					continue;
				}
				String passageText = doc.getSentence(sentenceID);
				boolean passageJudgement = ChunkEvaluater.judge_SQuAD_passage(passageText, patterns);
				// With onlyCorrectPassages, sentences whose text matches no pattern are dropped
				// before they are numbered or listed.
				if (onlyCorrectPassages && !passageJudgement) {
					continue;
				}
				String passagePolarity = passageJudgement ? "1" : "0";
				// The passage entry is recorded before candidates are checked, so a sentence keeps
				// its number even when its chunks are dropped below.
				outputPassages.add(passagePolarity + "\t<s> " + passageText + " </s>");
				num_sent++;

				Tree<String> aTree = doc.getParseTree(sentenceID);
				Tree<HeadNode> headedTree = transformer.change2HeadTree(aTree);
				List<span<String>> candidates = NgramChunkGenerator.collectAllChunks(headedTree, ngram);
				candidates = NgramChunkGenerator.pruneCandidates(question.getQuestionText(), candidates, 3,
						ignoreWordsSet);
				if (onlyCorrectPassages && passageJudgement) {
					NgramChunkGenerator.addCorrectChunks(candidates, headedTree, ngram, patterns, doc, sentenceID);
				}

				List<String> curOutputChunks = new ArrayList<String>();
				boolean curHasCorrectChunk = false;
				for (span<String> candidate : candidates) {
					int startID = candidate.getStart();
					int endID = candidate.getEnd();
					String curLabel = candidate.getLabel();
					String tokChunk = curLabel.split("\t")[0];
					String curChunk = doc.getChunk(sentenceID, startID, endID - 1);
					curChunk = StrUtils.concatenate(curChunk);

					boolean judgement = ChunkEvaluater.judge_SQuAD_chunk(curChunk, patterns);
					String polarity = judgement ? "1" : "0";

					String NTType = curLabel.split("\t")[1];
					List<String> NTs = Arrays.asList(NTType.split("="));

					// Positions are relative to the wrapped sentence, with <s> at 0. For example,
					// startID 0 and endID 2 give 1 and 3.
					int curStart = 1 + startID;
					int curEnd = 1 + endID;
					String outputLine = polarity + "\t" + curChunk + "\t" + tokChunk + "\t" + String.join(" ", NTs)
							+ "\t" + num_sent + "\t" + curStart + "\t" + curEnd;
					curOutputChunks.add(outputLine);

					if (judgement) {
						hasCorrectChunk = true;
						curHasCorrectChunk = true;
					}
				}
				// With onlyCorrectPassages, a sentence's chunks are kept only if one of them
				// matches. Its passage entry stays in outputPassages, so the sentence numbers of
				// later chunks do not shift.
				if (onlyCorrectPassages) {
					if (curHasCorrectChunk) {
						outputChunks.addAll(curOutputChunks);
					}
				} else {
					outputChunks.addAll(curOutputChunks);
				}

			}

			if (outputChunks.isEmpty()) {
				continue;
			}

			if (onlyCorrectPassages && !hasCorrectChunk) {
				continue;
			}

			outFile.write(questionID + "\t" + patterns + "\t" + questionText + "\t" + questionFocus + "\n");
			// All kept sentences go on one tab-joined line between the header and the chunk lines.
			outFile.write(String.join("\t", outputPassages) + "\n");
			for (int i = 0; i < outputChunks.size(); i++) {
				outFile.write(outputChunks.get(i) + "\n");
			}
			outFile.write("\n");
		}
		} finally {
			outFile.close();
		}
	}

	/**
	 * Path of the question file read by FactoidQuestion.readQuestions, which must be given on
	 * every run.
	 */
	@Option(name = "-question", usage = ".", required = true)
	String questionPath = null;

	/**
	 * Base output path. Split files append ".full." or ".removeUselessWords." and a batch number,
	 * and the merged file is this path plus ".full".
	 */
	@Option(name = "-out", usage = ".", required = true)
	String outPath = null;

	/**
	 * Minimum alignment score that keeps an answer word, passed through to each batch builder.
	 */
	@Option(name = "-threshold", usage = ".")
	double threshold = 0.4;

	/**
	 * Lucene index holding the documents named by passage entries. Each worker opens it
	 * separately.
	 */
	@Option(name = "-index", usage = ".")
	String indexPath = "/nls/p/1172/ws2/qa/search/SQuAD/corpus/luceneIndex";

	/**
	 * Number of top-ranked passage entries per question whose sentences are used.
	 */
	@Option(name = "-num_passages", usage = ".")
	int num_passages = 3;

	/**
	 * Limit passed to NgramChunkGenerator.collectAllChunks when building candidate spans.
	 */
	@Option(name = "-ngram", usage = ".")
	int ngram = 3;

	/**
	 * Word list loaded as the ignore set, which is shared by pruning and feature extraction.
	 */
	@Option(name = "-stop", usage = ".")
	String stopWordListPath = "/nls/p/1193/ws/ws/watson/wea_data/common/en.spont.rc";

	/**
	 * Word vector file, loaded as word2vec and shared by all workers.
	 */
	@Option(name = "-wordvec", usage = ".")
	String wordVecPath = "/nls/p/1172/ws2/qa/wordvec/wordvec.en.wiki_gigaword.100.skip.bin";

	/**
	 * When set, questions are restricted to passages and chunks that match their answer patterns.
	 */
	@Option(name = "-onlyCorrectPassages", usage = ".")
	boolean onlyCorrectPassages = false;

	/**
	 * IDF table passed through to the alignment feature builders.
	 */
	@Option(name = "-idf")
	String IDFTablePath = "/nls/p/1193/ws/ws/watson/wea_data/competition4/preprocessed/IDF/combine.idf";

	/**
	 * Parses arguments into a fresh instance's fields and runs the parallel generator with them.
	 */
	public static void main(String[] args) throws IOException {
		GenerateCandidateDataset cmdOptions = new GenerateCandidateDataset();
		CmdLineParser cmdParser = new CmdLineParser(cmdOptions);
		try {
			cmdParser.parseArgument(args);
		} catch (CmdLineException e) {
			e.printStackTrace();
			System.out.println("---------------Generate Candidate Dataset---------------");
			System.out.println("Usages:");
			cmdParser.printUsage(System.out);
			System.out.println("----------------------------------------------------------------------");
			// Exiting here keeps generation from running with missing required options.
			System.exit(-1);
		}

		generateChunks_Parallel(cmdOptions.questionPath, cmdOptions.indexPath, cmdOptions.num_passages, cmdOptions.ngram,
				cmdOptions.outPath, cmdOptions.threshold, cmdOptions.stopWordListPath, cmdOptions.wordVecPath,
				cmdOptions.IDFTablePath, cmdOptions.onlyCorrectPassages);

		// Reached only when every batch succeeded and the merge finished, because failures surface
		// as the IOException thrown above.
		System.out.println("DONE!");
	}
}
