/*
 * Learns to rank stored questions by relevance to an input question. Each query–candidate pair
 * becomes a feature vector of word, dependency, n-gram and optional passage alignment scores. The
 * vectors are min–max scaled with bounds taken from training data, and a small sigmoid network
 * scores them. Training ranks each query's candidates with the current network, pushes the first
 * relevant candidate toward 1 and close irrelevant ones toward 0, and keeps the best-scoring
 * parameters from iteration 10 on. The network and scaling bounds live on the same serializable
 * object that holds the command-line options, so a saved model carries both. main runs one mode:
 * train, train several models, cross-validate, vote, train on rerank lists, or write rankings as
 * text and XML.
 */
package renviza.watson.wea.common;

import org.kohsuke.args4j.CmdLineException;
import org.kohsuke.args4j.CmdLineParser;
import org.kohsuke.args4j.Option;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.Semaphore;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;

import renviza.datastructure.Counter;
import renviza.datastructure.Pair;
import renviza.datastructure.SortAlgorithm;
import renviza.threads.WorkQueue;
import renviza.util.IOUtils;
import renviza.util.NumUtils;
import renviza.util.StrUtils;
import renviza.watson.WordVectorAligner;
import renviza.watson.WordVectorQuestionAnswerRanker;
import renviza.watson.math.DoubleVector;
import renviza.watson.math.nn.ConvolutionalLayer;
import renviza.watson.math.nn.DoubleTensor;
import renviza.watson.math.nn.NNLayer;
import renviza.watson.math.nn.NeuralNetwork;
import renviza.watson.wea.competition4.preprocess.GenerateSimilarSentenceBasedOnQASystem;

/**
 * Serializable because main writes the whole instance, options included, with
 * IOUtils.writeObjFile, and the vote-rank and rank modes read it back; model, the scaling fields
 * and featureTypes travel with it.
 */
public class OnlyConsiderQuestions implements Serializable {
	private static final long serialVersionUID = 1L;
	/**
	 * Network created by buildModel; score, calGradient and the train methods all dereference it,
	 * so buildModel or deserialization must come first.
	 */
	NeuralNetwork model;
	
	/**
	 * Set only by calculateScales or copied by copyScaleModel; while false every scale method
	 * leaves vectors untouched, so an instance that never saw training data scores raw features.
	 */
	private boolean isScale = false;
	/**
	 * Target range of the min–max scaling: a value at or below a feature's training minimum maps
	 * to lower, one at or above its maximum to upper.
	 */
	private double lower = -1.0;
	private double upper = 1.0;
	/**
	 * Number of leading features that get scaled; -1 until calculateScales reads it from the first
	 * training vector. Positions at or beyond it pass through unchanged.
	 */
	private int dimension = -1;
	/**
	 * Per-feature maxima and minima over every training candidate vector, indexed like the feature
	 * vector.
	 */
	private double[] feature_max;
	private double[] feature_min;
	
	/**
	 * Gives a fresh model the same scaling as other, so samples scaled once by other are valid
	 * input for every fold model trained in train-multiple and cross-validate. The arrays are new
	 * copies, so later changes to other's bounds do not reach this one. other must already have
	 * run calculateScales: with dimension still -1 the array allocation throws
	 * NegativeArraySizeException.
	 */
	public void copyScaleModel(OnlyConsiderQuestions other){
		this.isScale = other.isScale;
		this.lower = other.lower;
		this.upper = other.upper;
		this.dimension = other.dimension;
		this.feature_max = new double[this.dimension];
		System.arraycopy(other.feature_max, 0, this.feature_max, 0, this.dimension);
		this.feature_min = new double[this.dimension];
		System.arraycopy(other.feature_min, 0, this.feature_min, 0, this.dimension);
	}

	/**
	 * Builds the scoring network from layer config strings. With hiddenSize 0 or below, one
	 * sigmoid layer maps inputDim features straight to one output; otherwise a sigmoid hidden
	 * layer of hiddenSize units feeds a one-unit sigmoid output. For example inputDim 40 and
	 * hiddenSize 0 give the single config fanIn=40 fanOut=1. The sigmoid output in (0,1) fits the
	 * binaryCrossentropy loss and the 0/1 targets that calGradient uses.
	 */
	public void buildModel(int inputDim, int hiddenSize) {
		List<String> layerConfigs = new ArrayList<String>();
		
		if (hiddenSize <= 0) {
			layerConfigs
					.add("layerType=fullconnection fanIn="
							+ inputDim
							+ " fanOut="
							+ 1
							+ " activationType=sigmoid isAdaGrad=true");
		} else {
			layerConfigs
					.add("layerType=fullconnection fanIn="
							+ inputDim
							+ " fanOut="
							+ hiddenSize
							+ " activationType=sigmoid isAdaGrad=true");
			layerConfigs
					.add("layerType=fullconnection fanIn="
							+ hiddenSize
							+ " fanOut="
							+ 1
							+ " activationType=sigmoid isAdaGrad=true");
		}
		String lossType = "binaryCrossentropy";
		// The fixed seed 100 makes the Random handed to NeuralNetwork produce the same sequence on
		// every build.
		Random rnd = new Random();
		rnd.setSeed(100);
		model = new NeuralNetwork(layerConfigs, lossType, rnd);
	}

	/**
	 * Feature names that rankParallel passes to rank. main never sets it, so a caller of
	 * rankParallel must call setFeatureTypes first with the names used in training.
	 */
	Set<String> featureTypes;

	public Set<String> getFeatureTypes() {
		return featureTypes;
	}

	public void setFeatureTypes(Set<String> featureTypes) {
		this.featureTypes = featureTypes;
	}
	
	
	/**
	 * Collects seven alignment annotation lists for one question pair, in a fixed order: word
	 * alignment, then dependency alignments for the binary, sibling and grandchild relations, then
	 * 2-, 3- and 4-gram alignments. Both texts are lower-cased before splitting on whitespace, and
	 * the dependency trees are passed as stored.
	 */
	public static List<List<String>> getAnnotations(WEAQuestion query, WEAQuestion candidate, Map<String, Double> IDFScoreTable,Set<String> ignoreWordsSet, WordVectorAligner wordvec){
		List<List<String>> results = new ArrayList<List<String>>();
		String queryText = StrUtils.concatenate(query.getQuestionText()).toLowerCase();
		String candidateText = StrUtils.concatenate(candidate.getQuestionText()).toLowerCase();
		String queryDependency = query.getDependencyTree();
		String candidateDependency = candidate.getDependencyTree();
		
		String[] qWords = StrUtils.concatenate(queryText).toLowerCase().split("\\s+");
		String[] cWords = StrUtils.concatenate(candidateText).toLowerCase().split("\\s+");
		
		
		results.add(GeneratedAnnotations.getWordAlignment(qWords, cWords, wordvec, IDFScoreTable, ignoreWordsSet));
		
		results.add(GeneratedAnnotations.getDependencyAlignments(queryDependency, candidateDependency, wordvec, IDFScoreTable,ignoreWordsSet, "binary"));
		
		results.add(GeneratedAnnotations.getDependencyAlignments(queryDependency, candidateDependency, wordvec, IDFScoreTable,ignoreWordsSet, "sibling"));
		
		results.add(GeneratedAnnotations.getDependencyAlignments(queryDependency, candidateDependency, wordvec, IDFScoreTable,ignoreWordsSet, "grandchild"));
		
		results.add(GeneratedAnnotations.getNgramAlignments(queryText, candidateText, 2, wordvec, IDFScoreTable, ignoreWordsSet));
		
		results.add(GeneratedAnnotations.getNgramAlignments(queryText, candidateText, 3, wordvec, IDFScoreTable, ignoreWordsSet));
		
		results.add(GeneratedAnnotations.getNgramAlignments(queryText, candidateText, 4, wordvec, IDFScoreTable, ignoreWordsSet));
		
		return results;
	}
	
	/**
	 * Turns one query–candidate pair into a flat feature vector by appending, for each enabled
	 * feature name, the score list its aligner returns. The order of the blocks is fixed by the
	 * order of the if statements below, not by featureSet's iteration order. The vector length
	 * depends on which names are present, so a trained model must be fed vectors built from the
	 * same featureSet. Names that match no branch add nothing.
	 */
	public static double[] extractFeatureVector(WEAQuestion query,
			WEAQuestion candidate, Map<String, Double> IDFScoreTable,
			Set<String> ignoreWordsSet, WordVectorAligner wordvec,
			Set<String> featureSet, 
			Map<String, WEAPAU> pauMap) {
		String queryText = StrUtils.concatenate(query.getQuestionText())
				.toLowerCase();
		String candidateText = StrUtils.concatenate(
				candidate.getQuestionText()).toLowerCase();
		String queryDependency = query.getDependencyTree();
		String candidateDependency = candidate.getDependencyTree();

		String[] qWords = StrUtils.concatenate(queryText).toLowerCase()
				.split("\\s+");
		String[] cWords = StrUtils.concatenate(candidateText).toLowerCase()
				.split("\\s+");

		List<Double> features = new ArrayList<Double>();

		// forwardword aligns query words against candidate words while skipping ignoreWordsSet.
		// The WithStopWord variants pass null instead, so stop words take part, and the reverse
		// variants swap the two word arrays.
		if (featureSet.contains("forwardword")) {
			Pair<List<Double>, String> forwardPair = WordVectorQuestionAnswerRanker
					.alignQAPair(qWords, cWords, wordvec, IDFScoreTable,
							ignoreWordsSet);
			List<Double> forward = forwardPair.getFirst();
			features.addAll(forward);
		}

		if (featureSet.contains("forwardWithStopWord")) {
			Pair<List<Double>, String> forwardPair = WordVectorQuestionAnswerRanker
					.alignQAPair(qWords, cWords, wordvec, IDFScoreTable, null);
			List<Double> forward = forwardPair.getFirst();
			features.addAll(forward);
		}

		if (featureSet.contains("reverseword")) {
			Pair<List<Double>, String> reversePair = WordVectorQuestionAnswerRanker
					.alignQAPair(cWords, qWords, wordvec, IDFScoreTable,
							ignoreWordsSet);
			List<Double> reverse = reversePair.getFirst();
			features.addAll(reverse);
		}

		if (featureSet.contains("reverseWithStopWord")) {
			Pair<List<Double>, String> reversePair = WordVectorQuestionAnswerRanker
					.alignQAPair(cWords, qWords, wordvec, IDFScoreTable, null);
			List<Double> reverse = reversePair.getFirst();
			features.addAll(reverse);
		}

		// The three dependency blocks differ only in the relation type string passed to
		// dependencyAlignForOneQAPair; only the first element of each returned Pair, the score
		// list, is kept.
		if (featureSet.contains("binarydep")) {
			Pair<List<Double>, String> binaryDependencyAlignment = GenerateCandidateAndFeaturesWithBigramDependencyRelation
					.dependencyAlignForOneQAPair(queryDependency,
							candidateDependency, null, wordvec,
							IDFScoreTable, ignoreWordsSet, "binary");
			List<Double> binaryDependency = binaryDependencyAlignment
					.getFirst();
			features.addAll(binaryDependency);
		}

		if (featureSet.contains("sibling")) {
			Pair<List<Double>, String> siblingDependencyAlignment = GenerateCandidateAndFeaturesWithBigramDependencyRelation
					.dependencyAlignForOneQAPair(queryDependency,
							candidateDependency, null, wordvec,
							IDFScoreTable, ignoreWordsSet, "sibling");
			List<Double> siblingDependency = siblingDependencyAlignment
					.getFirst();
			features.addAll(siblingDependency);
		}

		if (featureSet.contains("grandchild")) {
			Pair<List<Double>, String> grandchildDependencyAlignment = GenerateCandidateAndFeaturesWithBigramDependencyRelation
					.dependencyAlignForOneQAPair(queryDependency,
							candidateDependency, null, wordvec,
							IDFScoreTable, ignoreWordsSet, "grandchild");
			List<Double> grandchildDependency = grandchildDependencyAlignment
					.getFirst();
			features.addAll(grandchildDependency);
		}

		// The n-gram blocks pass the whole lower-cased texts rather than the word arrays, with n
		// set to 2, 3 or 4.
		if (featureSet.contains("bigram")) {
			Pair<List<Double>, String> bigramAlignment = GenerateCandidateAndFeaturesWithBigramDependencyRelation
					.ngramAlignForOneQAPair(queryText, candidateText, null, 2,
							wordvec, IDFScoreTable, ignoreWordsSet);
			List<Double> bigramAlignments = bigramAlignment.getFirst();
			features.addAll(bigramAlignments);
		}

		if (featureSet.contains("trigram")) {
			Pair<List<Double>, String> trigramAlignment = GenerateCandidateAndFeaturesWithBigramDependencyRelation
					.ngramAlignForOneQAPair(queryText, candidateText, null, 3,
							wordvec, IDFScoreTable, ignoreWordsSet);
			List<Double> trigramAlignments = trigramAlignment.getFirst();
			features.addAll(trigramAlignments);
		}

		if (featureSet.contains("fourgram")) {
			Pair<List<Double>, String> fourgramAlignment = GenerateCandidateAndFeaturesWithBigramDependencyRelation
					.ngramAlignForOneQAPair(queryText, candidateText, null, 4,
							wordvec, IDFScoreTable, ignoreWordsSet);
			List<Double> fourgramAlignments = fourgramAlignment.getFirst();
			features.addAll(fourgramAlignments);
		}
		
		// The passage block runs only when a pauMap is given. It reads the candidate's first PAU
		// id, so the candidate must have at least one. An id missing from the map leaves the
		// content empty, and the block is still appended instead of skipped.
		if (featureSet.contains("pau") && pauMap != null) {
			String PAUTID = candidate.getPAUTIDs().get(0);
			String pauContent = "";
			if (pauMap.containsKey(PAUTID)) {
				pauContent = pauMap.get(PAUTID).getContent();
			}
			String[] tWords = StrUtils.concatenate(pauContent).toLowerCase().split("\\s+");
			features.addAll(collectFeaturesFromPAU(qWords, tWords, IDFScoreTable, ignoreWordsSet, wordvec));
		}

		return list2array(features);
	}

	
	/**
	 * Scores how well the passage words cWords cover the query words qWords. It returns the
	 * forward word-alignment scores, then the IDF-weighted mean of the per-word relevance counts
	 * over content words, then three values for each of five slots. The slots come from the
	 * content words after their IDF weights and counts are sorted together. Each slot adds the
	 * count, the IDF when the count is positive (else 0), and IDF times count. Slots beyond the
	 * number of content words add zeros, so the part after the alignment scores is always 16
	 * values.
	 */
	public static List<Double> collectFeaturesFromPAU(String[] qWords, String[] cWords, Map<String, Double> IDFScoreTable,Set<String> ignoreWordsSet, WordVectorAligner wordvec) {
		List<Double> scores = new ArrayList<Double>();
		
		Pair<List<Double>, String> forwardPair = WordVectorQuestionAnswerRanker.alignQAPair(qWords, cWords, wordvec, IDFScoreTable, ignoreWordsSet);
		scores.addAll(forwardPair.getFirst());
		
		// counts is read by query position i, so countRelevenctWords must return one entry per
		// element of qWords, stop words included.
		List<Integer> counts = wordvec.countRelevenctWords(qWords, cWords, ignoreWordsSet);
		double score = 0;
		int contentWords = 0 ;
		List<Double> idfScores = new ArrayList<Double>(qWords.length);
		List<Double> contentWordAlignmentScores = new ArrayList<Double>(qWords.length);
		// Example: qWords how reset password with how ignored gives contentWords 2. If reset has
		// count 1 and IDF 3.0 and password has count 0 and IDF 4.0, score becomes (1*3.0 + 0*4.0)
		// / 2 = 1.5.
		for (int i = 0 ; i < qWords.length ; i++) {
			String word = qWords[i];
			// A null ignore set makes every word a content word.
			if (ignoreWordsSet!=null && ignoreWordsSet.contains(word)) continue;
			contentWords ++;
			double wordWeight = ExternalResourceReader.getIDFScore(word, IDFScoreTable) ;
			double count = counts.get(i);
			score += count * wordWeight;
			idfScores.add(wordWeight);
			contentWordAlignmentScores.add(count);
		}
		score /= contentWords;
		// With no content words the division is 0.0 / 0, which is NaN; it is replaced by 0.0 so
		// the feature stays finite.
		if (Double.isNaN(score)) {
			score = 0.0 ;
		}
		scores.add(score);
		// idfScores and contentWordAlignmentScores are sorted as a pair, so slot i below still
		// matches each word's IDF with its own count.
		SortAlgorithm.BubbleSort(idfScores, contentWordAlignmentScores);
		
		int importanceNum = 5 ;
		for (int i = 0 ; i  < importanceNum ; i++) {
			double curScore = 0.0 ;
			double curIDFScore = 0.0 ;
			if (i < contentWordAlignmentScores.size()) {
				curScore = contentWordAlignmentScores.get(i);
				curIDFScore = idfScores.get(i);
			}
			scores.add(curScore);
			// A word with count 1.0 and IDF 2.5 adds 1.0, 2.5 and 2.5; a word with count 0 adds
			// three zeros even though its IDF is known.
			double curAligned = curScore > 0 ? 1.0 : 0.0 ;
			scores.add(curAligned * curIDFScore);
			scores.add(curAligned * curIDFScore * curScore);
		}
		
		return scores ;
	}

	/**
	 * Unboxes the list into a new array of the same length and order; a null element would throw
	 * on unboxing.
	 */
	public static double[] list2array(List<Double> features) {
		double[] fs = new double[features.size()];
		for (int i = 0; i < features.size(); i++) {
			fs[i] = features.get(i);
		}
		return fs;
	}

	/**
	 * Builds one (candidate, features) pair for every candidate in the query's domain, in
	 * candidate order. When allowExactMatch is false it also drops the query itself, matched by
	 * QID, and any candidate whose text is the same ignoring case, so a query ranked against its
	 * own pool cannot win by matching itself.
	 */
	public static List<Pair<WEAQuestion, double[]>> extractFeatureVectors(
			WEAQuestion query, List<WEAQuestion> candidates,
			Map<String, Double> IDFScoreTable, Set<String> ignoreWordsSet,
			WordVectorAligner wordvec, boolean allowExactMatch,
			Set<String> featureSet,
			Map<String, WEAPAU> pauMap) {
		List<Pair<WEAQuestion, double[]>> results = new ArrayList<Pair<WEAQuestion, double[]>>();
		for (WEAQuestion candidate : candidates) {
			if (!candidate.getDomain().equals(query.getDomain())) {
				continue;
			}
			if (!allowExactMatch && (candidate.getQID().equals(query.getQID()) || candidate.getQuestionText().toLowerCase().equals(query.getQuestionText().toLowerCase()))) {
				continue;
			}
			double[] features = extractFeatureVector(query, candidate,
					IDFScoreTable, ignoreWordsSet, wordvec, featureSet, pauMap);
			results.add(new Pair<WEAQuestion, double[]>(candidate, features));
		}
		return results;
	}

	/**
	 * Shorthand for the full extractFeatures with unUseNoAnswer false and no pruning.
	 */
	public static List<Pair<WEAQuestion, List<Pair<WEAQuestion, double[]>>>> extractFeatures(
			List<WEAQuestion> queries, 
			List<WEAQuestion> candidates,
			int numThreads,
			Map<String, Double> IDFScoreTable,
			Set<String> ignoreWordsSet,
			WordVectorAligner wordvec,
			boolean allowExactMatch, 
			Set<String> featureSet,
			Map<String, WEAPAU> pauMap) {
		return extractFeatures(queries, candidates, numThreads,
				IDFScoreTable, ignoreWordsSet, wordvec, allowExactMatch,
				featureSet, false, pauMap);
	}

	/**
	 * True when some candidate other than the query itself (same QID) is relevant to it by
	 * WEAQuestion.isRelevant; an empty list gives false.
	 */
	public static boolean containRelevantQuestion(WEAQuestion query,List<WEAQuestion> candidates) {
		boolean contain = false ;
		for (WEAQuestion candidate : candidates) {
			if (candidate.getQID().equals(query.getQID())) {
				continue;
			}
			if (WEAQuestion.isRelevant(query, candidate)) {
				contain = true ;
				break;
			}
		}
		return contain ;
	}

	/**
	 * Builds the candidate feature lists of every query in parallel. Queries are split into
	 * numThreads contiguous slices; each worker fills a private list and appends it to allPairs
	 * once, under the single-permit semaphore that acts as a lock. Slices append in the order they
	 * finish, so query order holds inside a slice but not across slices. unUseNoAnswer drops
	 * queries whose PAU ids contain ${noAnswer}, and pruneTrain drops queries with no relevant
	 * candidate.
	 */
	public static List<Pair<WEAQuestion, List<Pair<WEAQuestion, double[]>>>> extractFeatures(
			List<WEAQuestion> queries, 
			final List<WEAQuestion> candidates,
			int numThreads,
			final Map<String, Double> IDFScoreTable,
			final Set<String> ignoreWordsSet,
			final WordVectorAligner wordvec,
			final boolean allowExactMatch, 
			final Set<String> featureSet,
			final boolean unUseNoAnswer,
			final Map<String, WEAPAU> pauMap,
			final boolean pruneTrain) {
		final List<Pair<WEAQuestion, List<Pair<WEAQuestion, double[]>>>> allPairs = new ArrayList<Pair<WEAQuestion, List<Pair<WEAQuestion, double[]>>>>();
		final Semaphore semaphore = new Semaphore(1);
		// The slices cover every query only if batchSize * numThreads reaches the query count. For
		// example 10 queries on 4 threads with a batch of 3 give [0,3), [3,6), [6,9), [9,10). A
		// slice that starts exactly at the size runs empty.
		int batchSize = NumUtils.upperBound((float) queries.size() / numThreads);
		WorkQueue wq = new WorkQueue(numThreads);
		for (int i = 0; i < numThreads; i++) {
			final int start = i * batchSize;
			if (start > queries.size()) {
				continue;
			}
			int end = start + batchSize;
			if (end > queries.size()) {
				end = queries.size();
			}
			// The bounds are copied into final locals so the anonymous Runnable captures this
			// slice's values.
			final int fend = end;
			wq.execute(new Runnable() {
				public void run() {
					List<Pair<WEAQuestion, List<Pair<WEAQuestion, double[]>>>> pairs = new ArrayList<Pair<WEAQuestion, List<Pair<WEAQuestion, double[]>>>>();
					for (int k = start; k < fend; k++) {
						WEAQuestion curQuestion = queries.get(k);
						
						if (unUseNoAnswer) {
							if (curQuestion.getPAUTIDs().contains("${noAnswer}")) {
								continue;
							}
						}
						
						if (pruneTrain) {
							// containRelevantQuestion scans every candidate, so pruning costs one
							// extra pass per query before its features are built.
							if (!containRelevantQuestion(curQuestion, candidates)) {
								continue;
							}
						}
						List<Pair<WEAQuestion, double[]>> allCandidatePairs = extractFeatureVectors(curQuestion, candidates,
								IDFScoreTable, ignoreWordsSet, wordvec, allowExactMatch,
								featureSet, pauMap);
						pairs.add(new Pair<WEAQuestion, List<Pair<WEAQuestion, double[]>>>(curQuestion, allCandidatePairs));
					}
					// Results merge once per worker, which keeps the locked section short;
					// allPairs is a plain ArrayList, and the lock is what keeps concurrent addAll
					// calls apart.
					try {
						semaphore.acquire();
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}
					allPairs.addAll(pairs);
					semaphore.release();
				}
			});
		}
		// The returned list is complete only because finishWork is expected to wait for every
		// queued Runnable before returning.
		wq.finishWork();
		return allPairs;
	}

	public static List<Pair<WEAQuestion, List<Pair<WEAQuestion, double[]>>>> extractFeatures(
			List<WEAQuestion> queries, 
			List<WEAQuestion> candidates, 
			int numThreads,
			Map<String, Double> IDFScoreTable,
			Set<String> ignoreWordsSet,
			WordVectorAligner wordvec,
			boolean allowExactMatch, 
			Set<String> featureSet, 
			boolean unUseNoAnswer,
			Map<String, WEAPAU> pauMap) {
		return extractFeatures(queries, candidates, numThreads, IDFScoreTable,
				ignoreWordsSet, wordvec, allowExactMatch, featureSet,
				unUseNoAnswer, pauMap, false);
	}
	
	/**
	 * Variant for rerank lists: each query arrives with its own candidate list, and features are
	 * built only against that list. Slicing, locking and merge order work as in the overload
	 * above; the no-answer and pruning filters do not apply.
	 */
	public static List<Pair<WEAQuestion, List<Pair<WEAQuestion, double[]>>>> extractFeatures(
			List<Pair<WEAQuestion,List<WEAQuestion>>> queries, 
			int numThreads,
			Map<String, Double> IDFScoreTable,
			Set<String> ignoreWordsSet,
			WordVectorAligner wordvec,
			boolean allowExactMatch, 
			Set<String> featureSet,
			Map<String,WEAPAU> pauMap) {
		final List<Pair<WEAQuestion,List<Pair<WEAQuestion, double[]>>>> allPairs = new ArrayList<Pair<WEAQuestion,List<Pair<WEAQuestion, double[]>>>>();
		final Semaphore semaphore = new Semaphore(1);
		int batchSize = NumUtils.upperBound((float) queries.size() / numThreads);
		WorkQueue wq = new WorkQueue(numThreads);
		for (int i = 0; i < numThreads; i++) {
			final int start = i * batchSize;
			if (start > queries.size()) {
				continue;
			}
			int end = start + batchSize;
			if (end > queries.size()) {
				end = queries.size();
			}
			final int fend = end;
			wq.execute(new Runnable() {
				public void run() {
					List<Pair<WEAQuestion,List<Pair<WEAQuestion, double[]>>>> pairs = new ArrayList<Pair<WEAQuestion,List<Pair<WEAQuestion, double[]>>>>();
					for (int k = start; k < fend; k++) {
						Pair<WEAQuestion,List<WEAQuestion>> curPair = queries.get(k);
						WEAQuestion curQuestion = curPair.getFirst();
						List<Pair<WEAQuestion, double[]>> allCandidatePairs = extractFeatureVectors(curQuestion, curPair.getSecond(),
								IDFScoreTable, ignoreWordsSet, wordvec, allowExactMatch,
								featureSet, pauMap);
						pairs.add(new Pair<WEAQuestion,List<Pair<WEAQuestion, double[]>>>(curQuestion, allCandidatePairs));
					}
					try {
						semaphore.acquire();
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}
					allPairs.addAll(pairs);
					semaphore.release();
				}
			});
		}
		wq.finishWork();
		return allPairs;
	}
	
	/**
	 * Measures top-1 accuracy: a query counts as correct when the candidate the model ranks first
	 * is relevant to it. Besides returning the percentage, it prints per-domain accuracy and
	 * separate rates for no-answer queries and the rest. Ranking sorts each query's candidate list
	 * in place, so allPairs comes back reordered by score.
	 */
	public double evaluate(List<Pair<WEAQuestion, List<Pair<WEAQuestion, double[]>>>> allPairs, int numThreads) {
		// Counters are one-element arrays so the anonymous Runnables can update them; every
		// update, including those to the shared Counter objects, happens while holding the
		// semaphore.
		final int[] correct = new int[1];
		correct[0] = 0;
		
		final Counter<String> domainTotal = new Counter<String>();
		final Counter<String> domainCorrect = new Counter<String>();
		// Index 0 counts queries of the kind, index 1 those ranked correctly.
		final int[] noAnswerNum = new int[2];
		final int[] hasAnswerNum = new int[2];
		Arrays.fill(noAnswerNum, 0);
		Arrays.fill(hasAnswerNum, 0);
		
		final Semaphore semaphore = new Semaphore(1);
		int batchSize = NumUtils.upperBound((float) allPairs.size() / numThreads);
		WorkQueue wq = new WorkQueue(numThreads);
		for (int i = 0; i < numThreads; i++) {
			final int start = i * batchSize;
			// Here a slice that starts exactly at the end is skipped rather than run empty.
			if (start >= allPairs.size()) {
				continue;
			}
			int end = start + batchSize;
			if (end > allPairs.size()) {
				end = allPairs.size();
			}
			final int fend = end;
			wq.execute(new Runnable() {
				public void run() {
					for (int k = start; k < fend; k++) {
						Pair<WEAQuestion, List<Pair<WEAQuestion, double[]>>> curPair = allPairs.get(k);
						WEAQuestion curQuestion = curPair.getFirst();
						// Scoring runs outside the lock, so workers rank their queries
						// concurrently and only the bookkeeping below is serialized. Each query
						// needs at least one candidate, since index 0 is read.
						WEAQuestion mostRelevantSentence = OnlyConsiderQuestions.this.rankOneSentence(curPair.getSecond()).get(0).getFirst();
						
						try {
							semaphore.acquire();
						} catch (InterruptedException e1) {
							e1.printStackTrace();
						}
						domainTotal.add(curQuestion.getDomain());
						if (curQuestion.isNoAnswerQuestion()) {
							noAnswerNum[0] ++;
						}
						else {
							hasAnswerNum[0] ++;
						}
						if (WEAQuestion.isRelevant(curQuestion, mostRelevantSentence)) {
							correct[0]++;
							domainCorrect.add(curQuestion.getDomain());
							if (curQuestion.isNoAnswerQuestion()) {
								noAnswerNum[1] ++;
							}
							else {
								hasAnswerNum[1] ++;
							}
						}
						semaphore.release();
					}
				}
			});
		}
		wq.finishWork();
		
		for (String domain : domainTotal.keySet()) {
			double dTotal = domainTotal.getCount(domain);
			double dCorrect = domainCorrect.getCount(domain);
			// Example: 30 correct of 40 queries in a domain prints 75.0, followed by the total and
			// correct counts.
			double dAccuracy = (dCorrect / dTotal) * 100.0;
			System.out.println(domain+" accuracy: " + dAccuracy + "\t" + dTotal + "\t" + dCorrect);
		}
		int total = allPairs.size();
		// A percentage: 37 correct out of 50 queries gives 74.0.
		double top1Accuracy = (double) correct[0] / (double) total * 100.0;
		
		System.out.println("${noAnswer} Questions: " + (double)noAnswerNum[1] / noAnswerNum[0] * 100 + "\t" + "Total: " + noAnswerNum[0] + "\t" + noAnswerNum[1]);
		System.out.println("hasAnswer Questions: " + (double)hasAnswerNum[1] / hasAnswerNum[0] * 100 + "\t" + "Total: " + hasAnswerNum[0] + "\t" + hasAnswerNum[1]);
		System.out.println("Top-1 accuracy: " + top1Accuracy);
		return top1Accuracy;
	}

	/**
	 * Feeds one feature vector through the network and returns element (0,0,0) of the last
	 * activation, the single sigmoid output. The vector must already be scaled like the training
	 * vectors; this method does no scaling.
	 */
	public double score(double[] fv) {
		DoubleVector fvs = new DoubleVector(fv);
		DoubleTensor inputTensor = new DoubleTensor(fvs);
		List<DoubleTensor> outputTensors = model.feedForward(inputTensor);
		return outputTensors.get(outputTensors.size() - 1).get(0, 0, 0);
	}

	/**
	 * Scores every candidate and sorts the given list itself together with the scores, then
	 * returns that same list; callers take index 0 as the best candidate. The scores are
	 * discarded.
	 */
	public List<Pair<WEAQuestion, double[]>> rankOneSentence(
			List<Pair<WEAQuestion, double[]>> candidates) {

		List<Double> scores = new ArrayList<Double>(candidates.size());
		for (Pair<WEAQuestion, double[]> pair : candidates) {
			double[] features = pair.getSecond();
			double score = this.score(features);
			scores.add(score);
		}

		SortAlgorithm.BubbleSort(scores, candidates);

		return candidates;
	}

	/**
	 * Like rankOneSentence, but also returns the scores. train reads them by the same index as the
	 * sorted candidates, so both lists must stay aligned after sorting.
	 */
	public Pair<List<Pair<WEAQuestion, double[]>>, List<Double>> rankOneSentence2(List<Pair<WEAQuestion, double[]>> candidates) {
		List<Double> scores = new ArrayList<Double>(candidates.size());
		for (Pair<WEAQuestion, double[]> pair : candidates) {
			double[] features = pair.getSecond();
			double score = this.score(features);
			scores.add(score);
		}
		SortAlgorithm.BubbleSort(scores, candidates);
		return new Pair<List<Pair<WEAQuestion, double[]>>, List<Double>>(candidates, scores);
	}

	/**
	 * Sorts candidates in place like rankOneSentence and returns the questions of the first n; n
	 * of 0 or below returns an empty list, and n beyond the list size returns all of them.
	 */
	public List<WEAQuestion> rankOneSentence(List<Pair<WEAQuestion, double[]>> candidates, int n) {
		List<Double> scores = new ArrayList<Double>(candidates.size());
		for (Pair<WEAQuestion, double[]> pair : candidates) {
			double[] features = pair.getSecond();
			double score = this.score(features);
			scores.add(score);
		}
		SortAlgorithm.BubbleSort(scores, candidates);
		List<WEAQuestion> results = new ArrayList<WEAQuestion>();
		for (int i = 0 ; i < n && i< candidates.size() ; i++) {
			results.add(candidates.get(i).getFirst());
		}
		return results ;
	}

	/**
	 * Sorts a separate list of questions together with the scores, so unlike the other rank
	 * methods the caller's candidates list keeps its order.
	 */
	public Pair<List<WEAQuestion>, List<Double>> rankOneSentenceWithScores(List<Pair<WEAQuestion, double[]>> candidates) {
		List<Double> scores = new ArrayList<Double>(candidates.size());
		List<WEAQuestion> questions = new ArrayList<WEAQuestion>(candidates.size());
		for (Pair<WEAQuestion, double[]> pair : candidates) {
			double[] features = pair.getSecond();
			double score = this.score(features);
			scores.add(score);
			questions.add(pair.getFirst());
		}
		
		SortAlgorithm.BubbleSort(scores, questions);
		return new Pair<List<WEAQuestion>, List<Double>>(questions, scores);
	}

	/**
	 * Computes the parameter gradient for one example. A forward pass keeps every layer's
	 * activations, the output error against targetValue is propagated back, and model.calGradient
	 * combines errors and activations into one tensor per parameter. Nothing is updated here: the
	 * train methods average and add the returned lists before calling updateParameters.
	 * targetValue is 1.0 for a relevant candidate and 0.0 for an irrelevant one.
	 */
	public List<DoubleTensor> calGradient(double[] features, double targetValue) {
		DoubleVector target = new DoubleVector(1, targetValue);
		DoubleTensor inputTensor = new DoubleTensor(new DoubleVector(features));
		List<DoubleTensor> activations = model.feedForward(inputTensor);

		NNLayer outLayer = model.getLayers().get(model.getLayers().size() - 1);
		// The flag tells getDoubleVector whether the output layer is a ConvolutionalLayer;
		// buildModel's configs name only fullconnection layers.
		DoubleVector hypothesis = activations.get(activations.size() - 1)
				.getDoubleVector(outLayer instanceof ConvolutionalLayer);
		DoubleTensor outLayerError = model.getOutLayerError(target, hypothesis);
		List<DoubleTensor> errors = model.backPropagate(outLayerError,activations);
		List<DoubleTensor> gradient = model.calGradient(activations, errors);
		return gradient;
	}

	/**
	 * Trains with model selection on, so after the last iteration the best tracked parameters are
	 * restored.
	 */
	public void train(List<Pair<WEAQuestion, List<Pair<WEAQuestion, double[]>>>> trainSet,
			List<Pair<WEAQuestion, List<Pair<WEAQuestion, double[]>>>> devSet, 
			int Iter, int pretrainIter, int numThreads, 
			double alpha, double beta, double margin) throws IOException {
		train(trainSet, devSet, Iter, pretrainIter, numThreads, alpha, beta, true, margin);
	}
	
	/**
	 * Training over ranked lists. Each iteration shuffles trainSet in place with rnd, seeded at
	 * 100, ranks each query's candidates with the current network, and skips queries with no
	 * relevant candidate. For the rest it takes the highest-ranked relevant candidate as the
	 * positive and every irrelevant candidate scoring within margin of it as a negative. It
	 * averages the negative gradients, adds the positive gradient, and makes one update per query.
	 */
	public void train(List<Pair<WEAQuestion, List<Pair<WEAQuestion, double[]>>>> trainSet,
			List<Pair<WEAQuestion, List<Pair<WEAQuestion, double[]>>>> devSet, 
			int Iter, int pretrainIter, int numThreads, double alpha, double beta, boolean selectModel, double margin) throws IOException {
		Random rnd = new Random();
		rnd.setSeed(100);
		double bestAccuracy = 0.0;
		List<DoubleTensor> bestParams = null;
		for (int iter = 0; iter < Iter; iter++) {
			System.out.println("Iteration: " + iter);
			long startTime = System.currentTimeMillis();
			NumUtils.shuffle(trainSet,rnd);
			int correct = 0;
			int total = 0 ;
			for (int i = 0; i < trainSet.size(); i++) {
				// Progress marker: prints the sample index every 50 queries.
				if (i % 50 == 0) {
					System.out.print(i + " ");
				}
				
				Pair<WEAQuestion, List<Pair<WEAQuestion, double[]>>> trainSample = trainSet.get(i);
				Pair<List<Pair<WEAQuestion, double[]>>, List<Double>> candidatePairs = rankOneSentence2(trainSample.getSecond());
				
				List<Double> scores = candidatePairs.getSecond();
				List<Pair<WEAQuestion, double[]>> candidates = candidatePairs.getFirst();
				
				Pair<WEAQuestion, double[]> firstCorrectCandidate = null;
				double firstCorrectScore = 0.0 ;
				// Candidates are already sorted, so the first relevant one found is the
				// highest-scoring relevant candidate; its score is read from the same index in
				// scores.
				for (int k = 0;  k < candidates.size() ; k++) {
					Pair<WEAQuestion, double[]> candidate = candidates.get(k);
					
					if (WEAQuestion.isRelevant(trainSample.getFirst(), candidates.get(k).getFirst())) {
						firstCorrectScore = scores.get(k);
						firstCorrectCandidate = candidate;
						break;
					}
				}
				
				if (firstCorrectCandidate != null) {
					total ++ ;
					// A query counts as correct when its top-ranked candidate is relevant, and
					// only queries that have a relevant candidate enter total.
					if (WEAQuestion.isRelevant(trainSample.getFirst(), candidates.get(0).getFirst())) {
						correct ++ ;
					}

					List<Pair<WEAQuestion, double[]>> correctCandidates = new ArrayList<Pair<WEAQuestion, double[]>>(1);
					correctCandidates.add(firstCorrectCandidate);
					
					// negatives scoring within the margin of the first correct candidate
					List<Pair<WEAQuestion, double[]>> inCorrectCandidates = new ArrayList<Pair<WEAQuestion, double[]>>();
					for (int k = 0; k < candidates.size(); k++) {
						Pair<WEAQuestion, double[]> candidate = candidates.get(k);
						double curScore = scores.get(k);
						if (WEAQuestion.isRelevant(trainSample.getFirst(), candidate.getFirst())) {
							continue;
						}
						// A negative is kept when firstCorrectScore - curScore < margin. With a
						// correct score of 0.8 and margin 0.1, a negative at 0.75 is kept and one
						// at 0.6 is not. With the default margin 0, only negatives scoring
						// strictly above the correct one are kept, and a tie is not. With a
						// positive margin, negatives ranked just below the positive can qualify
						// too.
						if (!(firstCorrectScore-curScore < margin)) continue;
						inCorrectCandidates.add(candidate);
					}
					
					List<DoubleTensor> gradients = null;
					
					List<DoubleTensor> negativeGradients = null;
					// Negative gradients are summed into the first list in place and then scaled
					// by 1/count, so the negatives share one unit of weight however many there
					// are. For example three negatives get 1/3 each, while the single positive
					// keeps weight 1.
					for (Pair<WEAQuestion, double[]> candidatePair : inCorrectCandidates) {
						List<DoubleTensor> g = calGradient(candidatePair.getSecond(), 0.0);
						if (negativeGradients == null) {
							negativeGradients = g;
						} else {
							NeuralNetwork.inplaceAdd4TensorList(negativeGradients, g);
						}
					}
					
					if (negativeGradients != null) {
						NeuralNetwork.inpalceMultiply4TensorList(negativeGradients, 1.0 / inCorrectCandidates.size());
						gradients = negativeGradients;
					}
					
					List<DoubleTensor> positiveGradients = null;
					for (Pair<WEAQuestion, double[]> candidatePair : correctCandidates) {
						List<DoubleTensor> g = calGradient(candidatePair.getSecond(), 1.0);
						if (positiveGradients == null) {
							positiveGradients = g;
						} else {
							NeuralNetwork.inplaceAdd4TensorList(positiveGradients, g);
						}
					}
					
					if (positiveGradients != null) {
						NeuralNetwork.inpalceMultiply4TensorList(positiveGradients, 1.0/correctCandidates.size());
						if (gradients == null) {
							gradients = positiveGradients;
						} else {
							NeuralNetwork.inplaceAdd4TensorList(gradients, positiveGradients);
						}
					}
					
					if (gradients != null) {
						model.updateParameters(gradients, alpha, beta);
					}
				}
			}
			System.out.println();
			long endTime = System.currentTimeMillis();
			System.out.println("Train Time: " + (double) (endTime - startTime) / 1000.0);
			// Training accuracy as a percentage of the queries that had a relevant candidate, e.g.
			// 45 of 60 gives 75.0.
			double trainAccuracy = (double) correct / (double)total * 100.0;
			System.out.println("Train Accuracy: " + trainAccuracy + ", total: " + total + ", correct: " + correct);
			
			startTime = System.currentTimeMillis();
			// Evaluation reorders each dev query's candidates in place; later iterations rescore
			// them, so the order carries nothing forward.
			double accuracy = evaluate(devSet, numThreads);
			endTime = System.currentTimeMillis();
			System.out.println("Evaluating Time: " + (double) (endTime - startTime) / 1000.0);
			System.out.println("Accuracy: " + accuracy);
			
			// Selection compares dev accuracy when a dev set is given, otherwise training
			// accuracy.
			double compareAccuracy = devSet != null ? accuracy : trainAccuracy;
			// Selection starts only at iteration 10, and ties go to the later iteration. With ten
			// iterations or fewer, no parameters are tracked and the last iteration's stay.
			if (iter >= 10) {
				if (bestAccuracy <= compareAccuracy) {
					bestAccuracy = compareAccuracy;
					bestParams = model.getParams();
				}
			}
		}
		
		System.out.println("The best accuracy is " + bestAccuracy);
		// With selectModel false, as in the pretraining phase of main, the parameters from the
		// final iteration are kept.
		if (selectModel && bestParams != null) {
			model.setParams(bestParams);
		}
	}

	/**
	 * Training variant with the same shuffling, evaluation and selection as train, but it picks
	 * negatives by rank instead of by margin. It uses up to five irrelevant candidates ranked
	 * above the first relevant one, with that relevant one as the single positive. When the top
	 * candidate is already relevant there are no negatives, and only the positive gradient is
	 * applied.
	 */
	public void train_bak2(List<Pair<WEAQuestion, List<Pair<WEAQuestion, double[]>>>> trainSet,
			List<Pair<WEAQuestion, List<Pair<WEAQuestion, double[]>>>> devSet, 
			int Iter, int pretrainIter, int numThreads, double alpha, double beta, boolean selectModel) throws IOException {
		Random rnd = new Random();
		rnd.setSeed(100);
		double bestAccuracy = 0.0;
		List<DoubleTensor> bestParams = null;
		for (int iter = 0; iter < Iter; iter++) {
			System.out.println("Iteration: " + iter);
			long startTime = System.currentTimeMillis();
			NumUtils.shuffle(trainSet,rnd);
			int correct = 0;
			int total = 0 ;
			for (int i = 0; i < trainSet.size(); i++) {
				if (i % 50 == 0) {
					System.out.print(i + " ");
				}
				
				Pair<WEAQuestion, List<Pair<WEAQuestion, double[]>>> trainSample = trainSet.get(i);
				
				List<Pair<WEAQuestion, double[]>> candidatePairs = rankOneSentence(trainSample.getSecond());
				// Here correct is counted over every query, while total below counts only queries
				// with a relevant candidate.
				if (WEAQuestion.isRelevant(trainSample.getFirst(), candidatePairs.get(0).getFirst())) {
					correct ++ ;
				}
				
				int kbest = 5 ;
				int positiveKbest = 1 ;
				List<Pair<WEAQuestion, double[]>> correctCandidates = new ArrayList<Pair<WEAQuestion, double[]>>(positiveKbest);
				List<Pair<WEAQuestion, double[]>> inCorrectCandidates = new ArrayList<Pair<WEAQuestion, double[]>>(kbest);
				// Example: a ranking N, N, P, N collects the two leading negatives, takes P as the
				// positive and stops, so the N after P is never seen.
				for (Pair<WEAQuestion, double[]> candidatePair : candidatePairs) {
					boolean polarity = WEAQuestion.isRelevant(trainSample.getFirst(), candidatePair.getFirst());
					
					if (polarity && correctCandidates.size() < positiveKbest) {
						correctCandidates.add(candidatePair);
					}
					
					if (!polarity && inCorrectCandidates.size() < kbest && correctCandidates.size() == 0) {
						inCorrectCandidates.add(candidatePair);
					}
					
					if (correctCandidates.size() >= positiveKbest) {
						break;
					}
				}
				if (!correctCandidates.isEmpty()) {
					total ++ ;
					List<DoubleTensor> gradients = null;
					
					List<DoubleTensor> negativeGradients = null;
					for (Pair<WEAQuestion, double[]> candidatePair : inCorrectCandidates) {
						List<DoubleTensor> g = calGradient(candidatePair.getSecond(), 0.0);
						if (negativeGradients == null) {
							negativeGradients = g;
						} else {
							NeuralNetwork.inplaceAdd4TensorList(negativeGradients, g);
						}
					}
					
					if (negativeGradients != null) {
						NeuralNetwork.inpalceMultiply4TensorList(negativeGradients, 1.0 / inCorrectCandidates.size());
						gradients = negativeGradients;
					}
					
					List<DoubleTensor> positiveGradients = null;
					for (Pair<WEAQuestion, double[]> candidatePair : correctCandidates) {
						List<DoubleTensor> g = calGradient(candidatePair.getSecond(), 1.0);
						if (positiveGradients == null) {
							positiveGradients = g;
						} else {
							NeuralNetwork.inplaceAdd4TensorList(positiveGradients, g);
						}
					}
					
					if (positiveGradients != null) {
						NeuralNetwork.inpalceMultiply4TensorList(positiveGradients, 1.0/correctCandidates.size());
						if (gradients == null) {
							gradients = positiveGradients;
						} else {
							NeuralNetwork.inplaceAdd4TensorList(gradients, positiveGradients);
						}
					}
					
					if (gradients != null) {
						model.updateParameters(gradients, alpha, beta);
					}
				}
			}
			System.out.println();
			long endTime = System.currentTimeMillis();
			System.out.println("Train Time: " + (double) (endTime - startTime) / 1000.0);
			double trainAccuracy = (double) correct / (double)total * 100.0;
			System.out.println("Train Accuracy: " + trainAccuracy + ", total: " + total + ", correct: " + correct);
			
			startTime = System.currentTimeMillis();
			double accuracy = evaluate(devSet, numThreads);
			endTime = System.currentTimeMillis();
			System.out.println("Evaluating Time: " + (double) (endTime - startTime) / 1000.0);
			System.out.println("Accuracy: " + accuracy);
			
			double compareAccuracy = devSet != null ? accuracy : trainAccuracy;
			if (iter >= 10) {
				if (bestAccuracy <= compareAccuracy) {
					bestAccuracy = compareAccuracy;
					bestParams = model.getParams();
				}
			}
		}
		
		System.out.println("The best accuracy is " + bestAccuracy);
		if (selectModel && bestParams != null) {
			model.setParams(bestParams);
		}
	}

	/**
	 * Variant that takes up to five irrelevant candidates ranked above the first relevant one,
	 * plus that relevant one. It shuffles without the seeded generator and measures accuracy over
	 * every training query. It tracks parameters from the first iteration, only on a strict
	 * improvement, and always restores the best tracked set.
	 */
	public void train_bak(List<Pair<WEAQuestion, List<Pair<WEAQuestion, double[]>>>> trainSet,
			List<Pair<WEAQuestion, List<Pair<WEAQuestion, double[]>>>> devSet, 
			int Iter, int pretrainIter, int numThreads, double alpha, double beta) throws IOException {
		double bestAccuracy = 0.0;
		List<DoubleTensor> bestParams = null;
		for (int iter = 0; iter < Iter; iter++) {
			System.out.println("Iteration: " + iter);
			long startTime = System.currentTimeMillis();
			NumUtils.shuffle(trainSet);
			int correct = 0;
			for (int i = 0; i < trainSet.size(); i++) {
				if (i % 50 == 0) {
					System.out.print(i + " ");
				}
				
				Pair<WEAQuestion, List<Pair<WEAQuestion, double[]>>> trainSample = trainSet.get(i);
				List<Pair<WEAQuestion, double[]>> candidatePairs = rankOneSentence(trainSample.getSecond());
				if (WEAQuestion.isRelevant(trainSample.getFirst(), candidatePairs.get(0).getFirst())) {
					correct ++ ;
				}
				
				int kbest = 5 ;
				
				Pair<WEAQuestion, double[]> correctCandidate = null;
				List<Pair<WEAQuestion, double[]>> inCorrectCandidates = new ArrayList<Pair<WEAQuestion, double[]>>();
				for (Pair<WEAQuestion, double[]> candidatePair : candidatePairs) {
					boolean polarity = WEAQuestion.isRelevant(trainSample.getFirst(), candidatePair.getFirst());
					if (polarity && correctCandidate == null) {
						correctCandidate = candidatePair; 
					}
					if (!polarity && inCorrectCandidates.size() < kbest && correctCandidate == null) {
						inCorrectCandidates.add(candidatePair);
					}
					
					if (correctCandidate != null) {
						break;
					}
				}
				if (correctCandidate != null) {
					List<DoubleTensor> gradients = null;
					for (Pair<WEAQuestion, double[]> candidatePair : inCorrectCandidates) {
						List<DoubleTensor> g = calGradient(candidatePair.getSecond(), 0.0);
						if (gradients == null) {
							gradients = g;
						} else {
							NeuralNetwork.inplaceAdd4TensorList(gradients, g);
						}
					}
					// The negative sum is averaged before the positive gradient is added, so the
					// positive keeps full weight.
					if (gradients != null) {
						NeuralNetwork.inpalceMultiply4TensorList(gradients, 1.0/inCorrectCandidates.size());
					}
					
					if (correctCandidate != null) {
						List<DoubleTensor> g = calGradient(correctCandidate.getSecond(), 1.0);
						if (gradients == null) {
							gradients = g;
						} else {
							NeuralNetwork.inplaceAdd4TensorList(gradients, g);
						}
					}
					
					if (gradients != null) {
						model.updateParameters(gradients, alpha, beta);
					}
				}
			}
			System.out.println();
			long endTime = System.currentTimeMillis();
			System.out.println("Train Time: " + (double) (endTime - startTime) / 1000.0);
			double trainAccuracy = (double) correct / (double) trainSet.size() * 100.0;
			System.out.println("Train Accuracy: " + trainAccuracy + ", total: " + trainSet.size() + ", correct: " + correct);
			
			startTime = System.currentTimeMillis();
			double accuracy = evaluate(devSet, numThreads);
			endTime = System.currentTimeMillis();
			System.out.println("Evaluating Time: " + (double) (endTime - startTime) / 1000.0);
			System.out.println("Accuracy: " + accuracy);
			
			double compareAccuracy = devSet != null ? accuracy : trainAccuracy;
			// Strict comparison: on a tie the earlier iteration's parameters stay selected.
			if (bestAccuracy < compareAccuracy) {
				bestAccuracy = compareAccuracy;
				bestParams = model.getParams();
			}
		}
		
		System.out.println("The best accuracy is " + bestAccuracy);
		if (bestParams != null)
			model.setParams(bestParams);
	}

	/**
	 * Writes a readable dump. For each query it writes the query text, then each candidate's
	 * relevance flag, text and feature vector via array2string, with a blank line between queries.
	 * Vectors are written as they are at call time, so they are scaled values if scale has already
	 * run.
	 */
	public static void outputFeatures(List<Pair<WEAQuestion, List<Pair<WEAQuestion, double[]>>>> devSamples, String outpath) throws IOException {
		BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outpath);
		for (Pair<WEAQuestion, List<Pair<WEAQuestion, double[]>>> sample : devSamples) {
			WEAQuestion inputQuestion = sample.getFirst();
			outFile.write("input question: " + inputQuestion.getQuestionText() + "\n");
			for (Pair<WEAQuestion, double[]> candidatePair : sample.getSecond()) {
				WEAQuestion candidate = candidatePair.getFirst() ;
				double[] features = candidatePair.getSecond() ;
				boolean polarity = WEAQuestion.isRelevant(inputQuestion, candidate);
				outFile.write("polarity: " + polarity + "\n");
				outFile.write(candidate.getQuestionText()+"\n");
				outFile.write(array2string(features) + "\n");
			}
			outFile.write("\n");
		}
		outFile.close();
	}
	
	/**
	 * Formats features as [a, b, c] using Java's default double text; string2array reads this form
	 * back.
	 */
	public static String array2string(double[] features) {
		String outline = null;
		for (int i =0 ; i < features.length ; i++) {
			if (i == 0) {
				outline = "" + features[0];
			} else {
				outline = outline + ", " + features[i];
			}
		}
		return "[" +outline+"]";
	}
	
	/**
	 * Parses the form array2string writes. Brackets are stripped only when both are present, and
	 * items must be separated by exactly a comma and a space; e.g. [0.5, 1.0] gives {0.5, 1.0}. A
	 * malformed number throws NumberFormatException.
	 */
	public static double[] string2array(String inline) {
		if (inline.startsWith("[") && inline.endsWith("]")) {
			inline = inline.substring(1, inline.length()-1);
		}
		String[] tmps = inline.split(", ");
		double[] features = new double[tmps.length];
		for (int i = 0 ; i < tmps.length ; i++) {
			features[i] = Double.valueOf(tmps[i]);
		}
		return features;
	}
	
	/**
	 * Scores a raw question pair end to end: it builds the feature vector, scales it in place with
	 * this model's training bounds, then runs the network. rank uses this path, so the candidates
	 * it scores get the same scaling as the stored training vectors, provided featureSet matches
	 * the training feature names.
	 */
	public double score(WEAQuestion q1, WEAQuestion q2, Map<String, Double> IDFScoreTable,
			Set<String> ignoreWordsSet, WordVectorAligner wordvec, Set<String> featureSet, Map<String, WEAPAU> pauMap) {
		double[] features = extractFeatureVector(q1, q2, IDFScoreTable, ignoreWordsSet, wordvec, featureSet, pauMap);
		scale(features);
		return score(features);
	}

	// only candidates whose QID starts with "from-" must share a content word with the query
	public static boolean isOverlap(WEAQuestion query, WEAQuestion candidate, Set<String> ignoreWordsSet) {
		if (!candidate.getQID().startsWith("from-")) {
			return true ;
		}
		String queryText = StrUtils.concatenate(query.getQuestionText()).toLowerCase();
		String candidateText = StrUtils.concatenate(
				candidate.getQuestionText()).toLowerCase();
		String[] qWords = StrUtils.concatenate(queryText).toLowerCase().split("\\s+");
		// Both sides become word sets after dropping words in ignoreWordsSet, which must not be
		// null here. Example: a query reset my password and a candidate change password, with my
		// ignored, share password, so the candidate is kept; a candidate sharing only ignored
		// words is rejected.
		Set<String> qSet = new TreeSet<String>();
		for (String word : qWords){
			if(ignoreWordsSet.contains(word))continue;
			qSet.add(word);
		}
		String[] cWords = StrUtils.concatenate(candidateText).toLowerCase().split("\\s+");
		Set<String> cSet = new TreeSet<String>();
		for (String word : cWords){
			if(ignoreWordsSet.contains(word))continue;
			cSet.add(word);
		}
		for (String word : qSet) {
			if (cSet.contains(word)) {
				return true ;
			}
		}
		return false ;
	}
	
	/**
	 * Ranks queries in batches of bSize and writes each batch to its own pair of files,
	 * outPrefix.N.txt and outPrefix.N.xml, where N is the batch index. The WorkQueue has one
	 * thread, so batches run one after another, and the parallel work happens inside rank, which
	 * scores candidates on numThreads workers. Every query is ranked with this.featureTypes. An
	 * IOException in a batch is printed, and that batch's output stops.
	 */
	public void rankParallel(
			final List<WEAQuestion> queries, 
			final List<WEAQuestion> candidates, 
			final Map<String, Double> IDFScoreTable,
			final Set<String> ignoreWordsSet,
			final WordVectorAligner wordvec,
			final int numThreads,
			final int bSize,
			final int topK,
			final boolean allowExactMatch, 
			final Map<String, WEAPAU> pauMap,
			final String outPrefix) {
		// foldSize is the batch count. For example 45 queries with bSize 20 give batches [0,20),
		// [20,40) and [40,45) when upperBound rounds 2.25 up to 3.
		int foldSize = NumUtils.upperBound((float) queries.size() / bSize);
		WorkQueue wq = new WorkQueue(1);
		for(int i = 0 ; i < foldSize ; i++){
			final int start = i * bSize;
			if (start > queries.size()) {
				continue;
			}
			int end = start + bSize;
			if (end > queries.size()) {
				end = queries.size();
			}
			final int fend = end;
			final int foldNum = i;

			wq.execute(new Runnable() {
				public void run() {
					String outputPath = outPrefix +"."+foldNum+".txt";
					try {
						BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outputPath);
						Document doc = DocumentHelper.createDocument();
						Element root = doc.addElement("RankResults");
						for (int k = start; k < fend; k++) {
							WEAQuestion query = queries.get(k);
							Pair<List<WEAQuestion>, List<Double>> results = OnlyConsiderQuestions.this.rank(query, candidates, IDFScoreTable, 
									ignoreWordsSet, wordvec, numThreads, allowExactMatch, OnlyConsiderQuestions.this.featureTypes, pauMap);
							List<WEAQuestion> rankedCandidates = results.getFirst();
							List<Double> scores = results.getSecond();
							outFile.write("input question: " + StrUtils.concatenate(query.getQuestionText()) + "\n");
							outFile.write("domain: " + query.getDomain()+"\n");
							
							Element questionElement = root.addElement("inputQuestion");
							GenerateSimilarSentenceBasedOnQASystem.writeOutQuestionToXMLFile(query, questionElement, -1, null);
							Element relevantQuestionsElement = questionElement.addElement("relevantQuestions");
							
							// Each of the first topK candidates is written as relevance 1 or 0,
							// score, QID and text, and also as an XML question element carrying
							// the score and flag.
							for (int i = 0 ; i < topK && i < rankedCandidates.size() ; i++) {
								WEAQuestion candidate =  rankedCandidates.get(i);
								double score = scores.get(i);
								String isRelevant = WEAQuestion.isRelevant(query, candidate) ? "1" : "0";
								outFile.write(isRelevant + "\t" + score + "\t" + candidate.getQID() + "\t" +StrUtils.concatenate(candidate.getQuestionText()) + "\n");
								
								Element relevantQuestionElement = relevantQuestionsElement.addElement("question");
								GenerateSimilarSentenceBasedOnQASystem.writeOutQuestionToXMLFile(candidate, relevantQuestionElement, 
										score, isRelevant);
							}
							outFile.write("\n");
						}
						// The text file is closed first; the XML document, built in memory for the
						// whole batch, is then written in one go.
						outFile.close();
						
						OutputFormat format = OutputFormat.createPrettyPrint();
						format.setEncoding("UTF-8");
						
						File file = new File(outPrefix+"."+foldNum+".xml");
						XMLWriter writer = new XMLWriter(new FileOutputStream(file),format);
						writer.write(doc);
						writer.close();
						
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			});
		}
		wq.finishWork();
	}
	
	/**
	 * Ranks the stored questions for one query. Candidates are first filtered: they must share the
	 * query's domain, differ in text ignoring case unless allowExactMatch is set, and pass
	 * isOverlap. The survivors are scored in numThreads slices through score(q1, q2, ...), which
	 * extracts and scales features, and merged under a semaphore. The result is the questions and
	 * their scores as two lists sorted together.
	 */
	public Pair<List<WEAQuestion>,List<Double>> rank(WEAQuestion query, List<WEAQuestion> candidates, 
			final Map<String, Double> IDFScoreTable,
			final Set<String> ignoreWordsSet,
			final WordVectorAligner wordvec,
			final int numThreads,
			final boolean allowExactMatch, 
			final Set<String> featureSet,
			final Map<String, WEAPAU> pauMap) {
		List<WEAQuestion> relevantQuestions = new ArrayList<WEAQuestion>();
		for (WEAQuestion candidate : candidates) {
			if (!candidate.getDomain().equals(query.getDomain())) {
				continue;
			}
			// Unlike extractFeatureVectors, this filter does not compare QIDs, only text.
			if (!allowExactMatch && candidate.getQuestionText().toLowerCase().equals(query.getQuestionText().toLowerCase())) {
				continue;
			}
			if (!OnlyConsiderQuestions.isOverlap(query, candidate, ignoreWordsSet)) {
				continue;
			}
			relevantQuestions.add(candidate);
		}
		final List<Pair<WEAQuestion, Double>> allPairs = new ArrayList<Pair<WEAQuestion, Double>>();
		final Semaphore semaphore = new Semaphore(1);
		int batchSize = NumUtils.upperBound((float) relevantQuestions.size() / numThreads);
		WorkQueue wq = new WorkQueue(numThreads);
		for (int i = 0; i < numThreads; i++) {
			final int start = i * batchSize;
			if (start > relevantQuestions.size()) {
				continue;
			}
			int end = start + batchSize;
			if (end > relevantQuestions.size()) {
				end = relevantQuestions.size();
			}
			final int fend = end;
			wq.execute(new Runnable() {
				public void run() {
					List<Pair<WEAQuestion, Double>> pairs = new ArrayList<Pair<WEAQuestion, Double>>();
					for (int k = start; k < fend; k++) {
						WEAQuestion curQuestion = relevantQuestions.get(k);
						double score = OnlyConsiderQuestions.this.score(query, curQuestion, IDFScoreTable, ignoreWordsSet, wordvec, featureSet, pauMap);
						pairs.add(new Pair<WEAQuestion, Double>(curQuestion, score));
					}
					try {
						semaphore.acquire();
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}
					allPairs.addAll(pairs);
					semaphore.release();
				}
			});
		}
		wq.finishWork();
		// relevantQuestions is rebuilt from allPairs so that it lines up index for index with
		// scores; the workers' merge order differs from the filtered order.
		relevantQuestions.clear();
		List<Double> scores = new ArrayList<Double>(allPairs.size());
		for (int i = 0; i < allPairs.size(); i++) {
			Pair<WEAQuestion, Double> curPair  = allPairs.get(i);
			relevantQuestions.add(curPair.getFirst());
			scores.add(curPair.getSecond());
		}
		SortAlgorithm.BubbleSort(scores, relevantQuestions);
		return new Pair<List<WEAQuestion>, List<Double>>(relevantQuestions,scores);
	}

	/**
	 * Records the per-feature minimum and maximum over every candidate vector of every training
	 * query and turns scaling on. The dimension comes from the first candidate of the first query,
	 * so trainSamples and that first list must be non-empty, and every vector must be at least
	 * that long. Bounds start at negative and positive infinity, so the first value seen sets
	 * both.
	 */
	public void calculateScales(
			
			List<Pair<WEAQuestion, List<Pair<WEAQuestion, double[]>>>> trainSamples) {
		this.isScale = true;
		this.dimension = trainSamples.get(0).getSecond().get(0).getSecond().length;
		this.feature_max = new double[this.dimension];
		this.feature_min = new double[this.dimension];
		Arrays.fill(this.feature_max, Double.NEGATIVE_INFINITY);
		Arrays.fill(this.feature_min, Double.POSITIVE_INFINITY);
		
		for (Pair<WEAQuestion, List<Pair<WEAQuestion, double[]>>> sample : trainSamples) {
			for (Pair<WEAQuestion, double[]> candidatePair : sample.getSecond()) {
				double[] features = candidatePair.getSecond();
				for (int i = 0 ; i < this.dimension ; i++) {
					double curValue = features[i];
					if (this.feature_max[i] < curValue) {
						this.feature_max[i] = curValue;
					}
					if (this.feature_min[i] > curValue) {
						this.feature_min[i] = curValue;
					}
				}
			}
		}
	}
	
	/**
	 * Maps one feature value linearly from [min, max] onto [lower, upper] and clamps values
	 * outside that range. Example with min 0, max 4 and the default range: 1 becomes -1 + 2 * (1 -
	 * 0) / 4 = -0.5, 5 becomes 1.0, and -2 becomes -1.0. A feature that was constant over
	 * training, with max equal to min, is returned unchanged instead of divided by zero.
	 */
	private double scale(int index, double value) {
		if (index >= this.dimension) {
			return value ;
		}
		
		if (this.feature_max[index] - this.feature_min[index] == 0.0) {
			return value;
		}
		
		if (value <= this.feature_min[index]){
			value = this.lower ;
		} else if (value >= this.feature_max[index]){
			value = this.upper ;
		} else {
			value = this.lower + (this.upper - this.lower) * (value - this.feature_min[index])/(this.feature_max[index] - this.feature_min[index]);
		}
		return value ;
	}
	
	/**
	 * Scales every candidate vector in place. Because the arrays are overwritten, scaling a set
	 * twice rescales values that are already scaled, so each sample set must be scaled exactly
	 * once. main scales the train, dev and unlabeled sets once each, and vote-rank scales once.
	 */
	public void scale(List<Pair<WEAQuestion, List<Pair<WEAQuestion, double[]>>>> trainSamples) {
		if (!this.isScale) {
			return ;
		}
		for (Pair<WEAQuestion, List<Pair<WEAQuestion, double[]>>> sample : trainSamples) {
			scaleOneSample(sample.getSecond());
		}
	}
	
	public void scaleOneSample(List<Pair<WEAQuestion, double[]>> trainSamples) {
		if (!this.isScale) {
			return ;
		}
		
		for (Pair<WEAQuestion, double[]> sample : trainSamples) {
			double[] features = sample.getSecond();
			scale(features);
		}
	}
	
	/**
	 * Only the first dimension entries are rewritten; a shorter array throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private void scale(double[] features) {
		if(!this.isScale) {
			return ;
		}
		
		for (int i = 0 ; i < this.dimension ; i++) {
			double curValue = scale(i, features[i]);
			features[i] = curValue ;
		}
	}
	
	/**
	 * Returns a scaled copy and leaves the input untouched; with scaling off it returns the input
	 * array itself, not a copy.
	 */
	private double[] scale_deepcopy(double[] features) {
		if(!this.isScale) {
			return features ;
		}
		
		double[] result = new double[features.length];
		for (int i = 0 ; i < this.dimension ; i++) {
			result[i] = scale(i, features[i]);
		}
		return result ;
	}	
	
	/**
	 * Returns all the original questions followed by extra per-sentence questions. A question is
	 * split only when its text has more than one line and its dependency tree has the same number
	 * of lines, so line i pairs with dependency i. Sentences under three tokens are skipped, and
	 * each new question keeps its source's QID, domain and PAU ids, passed as the list's toString
	 * form. Example: three lines with 5, 2 and 4 tokens and three dependency lines add two
	 * questions.
	 */
	public static List<WEAQuestion> splitQuestions(List<WEAQuestion> questions) {
		List<WEAQuestion> results = new ArrayList<WEAQuestion>();
		results.addAll(questions);
		for(WEAQuestion question : questions) {
			String[] sentences = question.getQuestionText().split("\n");
			if (sentences.length <= 1) {
				continue;
			}
			String[] dependencies = question.getDependencyTree().split("\n");
			if (sentences.length != dependencies.length) {
				continue;
			}
			for (int i = 0 ; i < sentences.length ; i++) {
				if (sentences[i].split("\\s+").length < 3) {
					continue;
				}
				WEAQuestion newQuestion = new WEAQuestion(null, question.getQID(), sentences[i], 
						question.getDomain(), question.getPAUTIDs().toString(), dependencies[i]);
				results.add(newQuestion);
			}
		}
		return results ;
	}
	
	/**
	 * Top-1 accuracy of an ensemble: each query's candidates are ranked by the mean score of all
	 * models and sorted in place, and the query counts when the first one is relevant. Only the
	 * shared counter update is locked. Every model must accept the same scaled vectors, which
	 * holds when they share scaling through copyScaleModel.
	 */
	public static double evaluate(List<Pair<WEAQuestion, List<Pair<WEAQuestion, double[]>>>> allPairs, 
			int numThreads, 
			final List<OnlyConsiderQuestions> models) {
		final int[] correct = new int[1];
		correct[0] = 0;
		final Semaphore semaphore = new Semaphore(1);
		int batchSize = NumUtils.upperBound((float) allPairs.size() / numThreads);
		WorkQueue wq = new WorkQueue(numThreads);
		for (int i = 0; i < numThreads; i++) {
			final int start = i * batchSize;
			if (start >= allPairs.size()) {
				continue;
			}
			int end = start + batchSize;
			if (end > allPairs.size()) {
				end = allPairs.size();
			}
			final int fend = end;
			wq.execute(new Runnable() {
				public void run() {
					for (int k = start; k < fend; k++) {
						Pair<WEAQuestion, List<Pair<WEAQuestion, double[]>>> curPair = allPairs.get(k);
						WEAQuestion curQuestion = curPair.getFirst();
						WEAQuestion mostRelevantSentence = OnlyConsiderQuestions.rankOneSentence(
								curPair.getSecond(), models).get(0).getFirst();
						if (WEAQuestion.isRelevant(curQuestion, mostRelevantSentence)) {
							try {
								semaphore.acquire();
							} catch (InterruptedException e1) {
								e1.printStackTrace();
							}
							correct[0]++;
							semaphore.release();
						}
					}
				}
			});
		}
		wq.finishWork();
		return (double) correct[0] / allPairs.size() * 100.0;
	}
	
	/**
	 * Averages the models' scores for each candidate; e.g. two models giving 0.6 and 0.8 yield
	 * 0.7. An empty models list gives 0 / 0, so every score is NaN.
	 */
	public static List<Pair<WEAQuestion, double[]>> rankOneSentence(
			List<Pair<WEAQuestion, double[]>> candidates,
			List<OnlyConsiderQuestions> models) {

		List<Double> scores = new ArrayList<Double>(candidates.size());
		for (Pair<WEAQuestion, double[]> pair : candidates) {
			double[] features = pair.getSecond();
			double score = 0 ;
			for (int i = 0 ; i < models.size() ; i++) {
				score += models.get(i).score(features);
			}
			scores.add(score / models.size());
		}
		SortAlgorithm.BubbleSort(scores, candidates);
		return candidates;
	}
	
	/**
	 * Keeps only the queries that have at least one relevant candidate, in their original order.
	 */
	public static List<Pair<WEAQuestion, List<Pair<WEAQuestion, double[]>>>> pruneUnusefulSample(List<Pair<WEAQuestion, List<Pair<WEAQuestion, double[]>>>> trainSamples) {
		List<Pair<WEAQuestion, List<Pair<WEAQuestion, double[]>>>> samples = new ArrayList<Pair<WEAQuestion, List<Pair<WEAQuestion, double[]>>>>();
		for (Pair<WEAQuestion, List<Pair<WEAQuestion, double[]>>> sample : trainSamples) {
			boolean hasCorrectAnswer = false ;
			WEAQuestion curQuestion = sample.getFirst();
			List<Pair<WEAQuestion, double[]>> candidates = sample.getSecond();
			for (Pair<WEAQuestion, double[]> candidate : candidates) {
				WEAQuestion candidateQuestion = candidate.getFirst() ;
				if (WEAQuestion.isRelevant(curQuestion, candidateQuestion)) {
					hasCorrectAnswer = true ;
					break;
				}
			}
			if (hasCorrectAnswer) {
				samples.add(sample);
			}
		}
		return samples ;
	}
	
	/**
	 * Selects the branch in main: train, train-multiple, cross-validate, vote-rank, rerank-train,
	 * or any value starting with rank (rank-train ranks the training questions, others rank the
	 * dev questions). Any other value loads only the shared resources and finishes.
	 */
	@Option(name = "-mode")
	String mode = "train";

	/**
	 * 0 or below means use the available processor count.
	 */
	@Option(name = "-numThreads")
	int numThreads = 0;

	/**
	 * IDF table read by ExternalResourceReader.readIDFTable; its weights drive the alignment
	 * features.
	 */
	@Option(name = "-idf")
	String idfPath = "/nls/p/1193/ws/ws/watson/wea_data/competition4/preprocessed/IDF/combine.idf";

	/**
	 * Word vector file, passed with wordvecType to WordVectorAligner.
	 */
	@Option(name = "-wordvec")
	String wordvecPath = "/5mb/d/bolt-zh/jdoe/1193/ws/watson/wea_data/competition4/preprocessed/word2vec/WEA_english_vectors_300.bin";

	@Option(name = "-wordvecType")
	String wordvecType = "word2vec";

	/**
	 * Stop-word list that becomes ignoreWordsSet for every feature extractor.
	 */
	@Option(name = "-stop")
	String funtionalWordPath = "/nls/p/1193/ws/ws/watson/wea_data/common/en.spont";

	/**
	 * Training questions. In cross-validate this file is the whole data set; in rerank-train it
	 * holds questions together with their candidate lists.
	 */
	@Option(name = "-train")
	String trainPath = "/5mb/d/bolt-zh/jdoe/1193/ws/watson/wea_data/competition4/preprocessed/search/data/train.question.dependency.xml";

	/**
	 * Dev questions; in rerank-train, dev questions with their candidate lists.
	 */
	@Option(name = "-dev")
	String devPath = "/5mb/d/bolt-zh/jdoe/1193/ws/watson/wea_data/competition4/preprocessed/search/data/dev1.question.dependency.xml";
	
	/**
	 * Optional extra questions appended to the training pool, read only in train mode.
	 */
	@Option(name = "-pauTitle")
	String pauTitlePath ;

	/**
	 * Optional unlabeled set used for a 20-iteration pretraining pass before finetuning, in train
	 * and train-multiple.
	 */
	@Option(name = "-unlabeled")
	String unlabeledPath = null;
	
	/**
	 * 0 or below builds a network without a hidden layer.
	 */
	@Option(name = "-hiddenSize")
	int hiddenSize = 0;

	/**
	 * Passed to updateParameters as its alpha argument.
	 */
	@Option(name = "-alpha")
	double alpha = 0.1;

	/**
	 * Passed to updateParameters as its beta argument.
	 */
	@Option(name = "-beta")
	double beta = 0.0000001;

	/**
	 * Finetuning iterations; model selection in train starts only at iteration 10.
	 */
	@Option(name = "-Iter")
	int iterations = 20;
	
	/**
	 * In train, rerank-train and rank, a single file. In train-multiple it is prefix:count, naming
	 * prefix.0.gz up to prefix.(count-1).gz; in vote-rank it is one or more prefix:count pairs; in
	 * cross-validate it is a base that gets .foldN.gz appended. Example: m:3 names m.0.gz, m.1.gz
	 * and m.2.gz.
	 */
	@Option(name = "-model")
	String modelPath = "/nls/p/1193/ws/ws/watson/wea_data/competition4/preprocessed/search/CNN/model.onlyQuestion.gz";

	/**
	 * Text ranking output for rank modes; the XML copy goes to this path with .xml appended.
	 */
	@Option(name = "-outpath")
	String outPath = "/nls/p/1193/ws/ws/watson/wea_data/competition4/preprocessed/search/CNN/ranking";

	/**
	 * Candidates written per query in rank modes; 0 or below means all.
	 */
	@Option(name = "-top")
	int topK = 20;
	
	/**
	 * Number of cross-validation folds; vote-rank uses it only as a list capacity.
	 */
	@Option(name = "-fold")
	int fold = 5;
	
	/**
	 * Colon-separated names matched by extractFeatureVector; a name that no branch handles adds no
	 * features.
	 */
	@Option(name = "-featureType")
	String featureType = "forwardword:reverseword:binarydep:sibling:grandchild:bigram:trigram:fourgram:extra";
	
	/**
	 * Domain filter passed to the XML reader for dev questions.
	 */
	@Option(name = "-domain")
	String domain = null ;
	
	/**
	 * Domain filter passed to the XML reader for training and pauTitle questions.
	 */
	@Option(name = "-trainDomain")
	String trainDomain = null ;
	
	/**
	 * Score gap within which train treats an irrelevant candidate as a negative.
	 */
	@Option(name = "-margin")
	double margin = 0 ;
	
	/**
	 * When true, queries whose PAU ids contain ${noAnswer} are left out of every feature set built
	 * with this flag.
	 */
	@Option(name = "-unuseNoAnswer")
	boolean unuseNoAnswer = false ;
	
	/**
	 * Parses options into the instance that also becomes the saved model, loads the IDF table,
	 * word vectors and stop words that every mode shares, then runs the branch chosen by -mode.
	 */
	public static void main(String[] args) throws IOException,
			ClassNotFoundException {
		OnlyConsiderQuestions options = new OnlyConsiderQuestions();
		final CmdLineParser cmdParser = new CmdLineParser(options);
		try {
			cmdParser.parseArgument(args);
		} catch (final CmdLineException e) {
			e.printStackTrace();
			System.out.println("---------------Convo Model Tookit---------------");
			System.out.println("Usages:");
			cmdParser.printUsage(System.out);
			System.out.println("----------------------------------------------------------------------");
			System.exit(-1);
		}
		String name = ManagementFactory.getRuntimeMXBean().getName();
		System.out.println(name);
		for (int i =0 ; i < args.length ; i++) {
			System.out.print(args[i] + " ");
		}
		System.out.println();
		Date date = new Date();
		String str = String.format("Current Date/Time : %tc", date);
		System.out.println(str);
		// A -numThreads value above zero is used as given; otherwise the processor count is used.
		if (options.numThreads <= 0)
			options.numThreads = Runtime.getRuntime().availableProcessors();
		System.out.println("Current available processors: "
				+ options.numThreads);

		// A TreeSet is enough here because extractFeatureVector fixes the order of the feature
		// blocks itself.
		Set<String> featureSet = new TreeSet<String>();
		String[] tmps = options.featureType.split(":");
		for (String f : tmps) {
			featureSet.add(f);
		}
		
		System.out.print("Building word IDF table ... ");
		Map<String, Double> IDFScoreTable = ExternalResourceReader
				.readIDFTable(options.idfPath);
		System.out.println("DONE!");

		System.out.print("Loading word vector ... ");
		WordVectorAligner wordvec = new WordVectorAligner(
				options.wordvecPath, options.wordvecType);
		System.out.println("DONE!");

		Set<String> ignoreWordsSet = ExternalResourceReader
				.readStopWordsSet(options.funtionalWordPath);
		
		if (options.mode.equals("train")) {
			List<WEAQuestion> trainQuestions = NewXmlIOUtils2SupportDependency.readWEAQuestionsFromXMLFile(options.trainPath, options.trainDomain);
			System.out.println("trainQuestion Size is: " + trainQuestions.size());
			
			if (options.pauTitlePath != null) {
				List<WEAQuestion> pauTitleQuestions = NewXmlIOUtils2SupportDependency.readWEAQuestionsFromXMLFile(options.pauTitlePath, options.trainDomain);
				System.out.println("pauTitleQuestion Size is: " + pauTitleQuestions.size());
				trainQuestions.addAll(pauTitleQuestions);
			}
			
			List<WEAQuestion> devQuestions = NewXmlIOUtils2SupportDependency
					.readWEAQuestionsFromXMLFile(options.devPath, options.domain);
			System.out.println("devQuestion Size is: " + devQuestions.size());
			
			List<WEAQuestion> unlabeledQuestions = null;
			if (options.unlabeledPath != null) {
				unlabeledQuestions = NewXmlIOUtils2SupportDependency
						.readWEAQuestionsFromXMLFile(options.unlabeledPath);
				System.out.println("unlabeledQuestion Size is: " + unlabeledQuestions.size());
			}

			// extract features for train set
			System.out.print("Extract features for train set ... ");
			// Training queries are matched against the training pool with exact matches excluded,
			// so a query never gets itself as a candidate; dev queries below match the same pool
			// with exact matches allowed.
			List<Pair<WEAQuestion, List<Pair<WEAQuestion, double[]>>>> trainSamples = extractFeatures(
					trainQuestions, trainQuestions, options.numThreads,
					IDFScoreTable, ignoreWordsSet, wordvec, false,
					featureSet, options.unuseNoAnswer, null);
			System.out.println("DONE!");

			// drop train samples without any relevant candidate
			System.out.print("Train set pruning. Before: " + trainSamples.size());
			// Pruning runs before calculateScales, so the scaling bounds come only from the kept
			// queries.
			trainSamples = pruneUnusefulSample(trainSamples);
			System.out.println("After: " + trainSamples.size());
			
			// extract features for dev set
			System.out.print("Extract features for dev set ... ");
			List<Pair<WEAQuestion, List<Pair<WEAQuestion, double[]>>>> devSamples = extractFeatures(
					devQuestions, trainQuestions,
					options.numThreads, IDFScoreTable, ignoreWordsSet,
					wordvec, true, featureSet, null);
			System.out.println("DONE!");

			List<Pair<WEAQuestion, List<Pair<WEAQuestion, double[]>>>> unlabeledSamples = null;
			if (unlabeledQuestions != null) {
				// extract features for pretrain set
				System.out.print("Extract features for pretrain set ... ");
				unlabeledSamples = extractFeatures(unlabeledQuestions,
						unlabeledQuestions, options.numThreads, IDFScoreTable,
						ignoreWordsSet, wordvec, false,
						featureSet, options.unuseNoAnswer, null);
				System.out.println("DONE!");
			}

			// scaling
			System.out.print("scaling ... ");
			// Bounds come from the training samples alone and are then applied once to the dev and
			// unlabeled samples, so all three share the training scale.
			options.calculateScales(trainSamples);
			options.scale(trainSamples);
			options.scale(devSamples);
			if (unlabeledSamples != null) {
				options.scale(unlabeledSamples);
			}
			System.out.println("DONE!");

			// build model
			final int inDim = trainSamples.get(0).getSecond().get(0).getSecond().length;
			System.out.println("input dimension is " + inDim);
			
			// The input size is the length of the first training vector, which scaling leaves
			// unchanged.
			options.buildModel(inDim, options.hiddenSize);
			
			// start training
			if (unlabeledSamples != null) {
				System.out.println("========pretraining========");
				List<Pair<WEAQuestion, List<Pair<WEAQuestion, double[]>>>> pretrainSamples = new ArrayList<Pair<WEAQuestion, List<Pair<WEAQuestion, double[]>>>>(
						trainSamples.size() + unlabeledSamples.size());
				// Only the unlabeled samples are pretrained on, for 20 iterations with selectModel
				// false.
				pretrainSamples.addAll(unlabeledSamples);
				options.train(pretrainSamples,
						devSamples, 20, 0,
						options.numThreads, options.alpha, options.beta, false, options.margin);
				// Clears the network's accumulated squared-gradient sums between pretraining and
				// finetuning.
				options.model.clearSumGradSquare();

				System.out.println("========finetuning========");
			}
			options.train(trainSamples, devSamples, options.iterations,
					0, options.numThreads, options.alpha, options.beta, options.margin);
			System.out.print("Writing model to " + options.modelPath + "...");
			// The whole options object is written, so the saved file holds the network, the
			// scaling bounds and the options.
			IOUtils.writeObjFile(options.modelPath, options);
			System.out.println("DONE!");
		} else if (options.mode.equals("train-multiple")) {
			List<WEAQuestion> trainQuestions = NewXmlIOUtils2SupportDependency
					.readWEAQuestionsFromXMLFile(options.trainPath, options.trainDomain);
			System.out.println("trainQuestion Size is: " + trainQuestions.size());
			List<WEAQuestion> devQuestions = NewXmlIOUtils2SupportDependency
					.readWEAQuestionsFromXMLFile(options.devPath, options.domain);
			System.out.println("devQuestion Size is: " + devQuestions.size());
			List<WEAQuestion> unlabeledQuestions = null;
			if (options.unlabeledPath != null) {
				unlabeledQuestions = NewXmlIOUtils2SupportDependency
						.readWEAQuestionsFromXMLFile(options.unlabeledPath);
				System.out.println("unlabeledQuestion Size is: " + unlabeledQuestions.size());
			}

			// extract features for train set
			System.out.print("Extract features for train set ... ");
			List<Pair<WEAQuestion, List<Pair<WEAQuestion, double[]>>>> trainSamples = extractFeatures(
					trainQuestions, trainQuestions, options.numThreads,
					IDFScoreTable, ignoreWordsSet, wordvec, false,
					featureSet, options.unuseNoAnswer, null);
			System.out.println("DONE!");

			// extract features for dev set
			System.out.print("Extract features for dev set ... ");
			List<Pair<WEAQuestion, List<Pair<WEAQuestion, double[]>>>> devSamples = extractFeatures(
					devQuestions, trainQuestions,
					options.numThreads, IDFScoreTable, ignoreWordsSet,
					wordvec, true, featureSet, null);
			System.out.println("DONE!");

			List<Pair<WEAQuestion, List<Pair<WEAQuestion, double[]>>>> unlabeledSamples = null;
			if (unlabeledQuestions != null) {
				// extract features for pretrain set
				System.out.print("Extract features for pretrain set ... ");
				unlabeledSamples = extractFeatures(unlabeledQuestions,
						unlabeledQuestions, options.numThreads, IDFScoreTable,
						ignoreWordsSet, wordvec, false,
						featureSet, options.unuseNoAnswer, null);
				System.out.println("DONE!");
			}

			// scaling
			System.out.print("scaling ... ");
			options.calculateScales(trainSamples);
			options.scale(trainSamples);
			options.scale(devSamples);
			if (unlabeledSamples != null) {
				options.scale(unlabeledSamples);
			}
			System.out.println("DONE!");
			
			List<Pair<WEAQuestion, List<Pair<WEAQuestion, double[]>>>> pretrainSamples = null;
			if (unlabeledSamples != null) {
				pretrainSamples = new ArrayList<Pair<WEAQuestion, List<Pair<WEAQuestion, double[]>>>>(unlabeledSamples.size());
				pretrainSamples.addAll(unlabeledSamples);
			}

			final int inDim = trainSamples.get(0).getSecond().get(0).getSecond().length;
			System.out.println("input dimension is " + inDim);
			
			// modelPath here must be prefix:count; count models are each built from scratch with
			// the shared scaling, trained, and saved as prefix.i.gz.
			tmps = options.modelPath.split(":");
			String modelPrefix = tmps[0] ;
			int fold = Integer.valueOf(tmps[1]);
			for (int i = 0 ; i < fold ; i++) {
				System.out.println("=============Training model: "+i+"==================");
				OnlyConsiderQuestions foldModel = new OnlyConsiderQuestions();
				// Each model copies the scaling computed on options, so it reads the samples that
				// were already scaled with those bounds.
				foldModel.copyScaleModel(options);
				foldModel.buildModel(inDim, options.hiddenSize);
				if (pretrainSamples != null) {
					System.out.println("========pretraining========");
					foldModel.train(pretrainSamples,
							devSamples, 20, 0,
							options.numThreads, options.alpha, options.beta, false, options.margin);
					foldModel.model.clearSumGradSquare();

					System.out.println("========finetuning========");
				}
				foldModel.train(trainSamples, devSamples, options.iterations,
						0, options.numThreads, options.alpha, options.beta, options.margin);
				
				String modelPath = modelPrefix + "." + i + ".gz";
				System.out.print("Writing model to " + modelPath + " ... ");
				IOUtils.writeObjFile(modelPath, foldModel);
				System.out.println("DONE!");
			}
		} 
		else if (options.mode.equals("cross-validate")) {
			List<WEAQuestion> allQuestions = NewXmlIOUtils2SupportDependency
					.readWEAQuestionsFromXMLFile(options.trainPath);
			System.out.println("allQuestion Size is: " + allQuestions.size());

			// extract features for train set
			System.out.print("Extract features for train set ... ");
			List<Pair<WEAQuestion, List<Pair<WEAQuestion, double[]>>>> allSamples = extractFeatures(
					allQuestions, allQuestions, options.numThreads,
					IDFScoreTable, ignoreWordsSet, wordvec, false,
					featureSet, options.unuseNoAnswer, null);
			System.out.println("DONE!");

			// scaling
			System.out.print("scaling ... ");
			// In cross-validation the bounds come from all samples, held-out folds included,
			// before the split.
			options.calculateScales(allSamples);
			options.scale(allSamples);
			System.out.println("DONE!");

			NumUtils.shuffle(allSamples);
			NumUtils.shuffle(allSamples);
			NumUtils.shuffle(allSamples);
			
			List<Pair<WEAQuestion, List<Pair<WEAQuestion, double[]>>>>[] foldQuestions = new List[options.fold];
			// Folds are contiguous slices of the shuffled samples; e.g. 23 samples in 5 folds give
			// a batch of 5 and folds of 5, 5, 5, 5 and 3.
			int batchSize = NumUtils.upperBound((float) allSamples.size()
					/ options.fold);
			for (int i = 0; i < options.fold; i++) {
				int start = i * batchSize;
				int end = start + batchSize;
				if (end > allSamples.size()) {
					end = allSamples.size();
				}
				foldQuestions[i] = new ArrayList<Pair<WEAQuestion, List<Pair<WEAQuestion, double[]>>>>(
						batchSize);
				for (int k = start; k < end; k++) {
					foldQuestions[i].add(allSamples.get(k));
				}
			}

			// Each fold serves once as the dev set while the remaining folds train a new model.
			for (int i = 0; i < options.fold; i++) {
				System.out.println("=============fold: " + i + "==================");
				List<Pair<WEAQuestion, List<Pair<WEAQuestion, double[]>>>> trainSamples = new ArrayList<Pair<WEAQuestion, List<Pair<WEAQuestion, double[]>>>>();
				List<Pair<WEAQuestion, List<Pair<WEAQuestion, double[]>>>> devSamples = new ArrayList<Pair<WEAQuestion, List<Pair<WEAQuestion, double[]>>>>();
				for (int k = 0; k < options.fold; k++) {
					if (k == i) {
						devSamples.addAll(foldQuestions[k]);
					} else {
						trainSamples.addAll(foldQuestions[k]);
					}
				}

				System.out.println("trainSamples Size is: " + trainSamples.size());
				System.out.println("devSamples Size is: " + devSamples.size());

				OnlyConsiderQuestions foldModel = new OnlyConsiderQuestions();
				foldModel.copyScaleModel(options);
				final int inDim = trainSamples.get(0).getSecond().get(0).getSecond().length;
				System.out.println("input dimension is " + inDim);
				
				foldModel.buildModel(inDim, options.hiddenSize);
				
				foldModel.train(trainSamples, devSamples, options.iterations,
						0, options.numThreads, options.alpha, options.beta, options.margin);
				
				String modelPath = options.modelPath +".fold"+i+".gz";
				System.out.print("Writing model to " + modelPath + " ... ");
				IOUtils.writeObjFile(modelPath, foldModel);
				System.out.println("DONE!");
			}
		}
		else if(options.mode.equals("vote-rank")){
			List<WEAQuestion> trainQuestions = NewXmlIOUtils2SupportDependency
					.readWEAQuestionsFromXMLFile(options.trainPath, options.trainDomain);
			System.out.println("trainQuestion Size is: " + trainQuestions.size());
			List<WEAQuestion> devQuestions = NewXmlIOUtils2SupportDependency
					.readWEAQuestionsFromXMLFile(options.devPath, options.domain);
			System.out.println("devQuestion Size is: " + devQuestions.size());
			
			System.out.print("Extract features ... ");
			List<Pair<WEAQuestion, List<Pair<WEAQuestion, double[]>>>> allSamples = extractFeatures(
					devQuestions, trainQuestions,
					options.numThreads, IDFScoreTable, ignoreWordsSet,
					wordvec, false, featureSet, options.unuseNoAnswer, null);
			System.out.println("DONE!");
			
			List<OnlyConsiderQuestions> models = new ArrayList<OnlyConsiderQuestions>(options.fold);
			tmps = options.modelPath.split(":");
			String outString = null ;
			boolean isScaled = false ;
			// modelPath is read as prefix:count pairs, so a leftover single item is ignored; each
			// listed model is evaluated alone first, and all are evaluated together at the end.
			for(int i = 0 ; i < tmps.length/2 ; i++){
				String modelPrefix = tmps[i*2];
				int fold = Integer.valueOf(tmps[i*2+1]);
				for (int k = 0 ; k < fold ; k++){
					String modelPath = modelPrefix + "." + k + ".gz";
					System.out.print("Loading model from " + modelPath + " ... ");	
					OnlyConsiderQuestions model = (OnlyConsiderQuestions) IOUtils.readObjFile(modelPath);
					System.out.println("DONE!");
					models.add(model);
					// Samples are scaled once, with the first loaded model's bounds; models
					// trained together by train-multiple share those bounds, and scaling in place
					// again would rescale the values.
					if (!isScaled) {
						System.out.print("scaling ... ");
						model.scale(allSamples);
						System.out.println("DONE!");
						isScaled = true ;
					}
					double accuracy = model.evaluate(allSamples, options.numThreads);
					System.out.println("Accuracy is: "+accuracy);
					if (outString == null) {
						outString = accuracy + "" ;
					} else {
						outString += "\n" + accuracy ;
					}
				}
			}
			System.out.println(outString);
			// Ensemble accuracy averages every loaded model's score per candidate.
			double accuracy = evaluate(allSamples, options.numThreads, models);
			System.out.println("Voting Accuracy is: "+accuracy);
		}
		else if (options.mode.equals("rerank-train")) {
			System.out.print("Extract features for train set ... ");
			// rerank-train reads each query with its own candidate list and trains on those lists
			// instead of the whole question pool.
			List<Pair<WEAQuestion,List<WEAQuestion>>> trainQuestions = 
					GenerateSimilarSentenceBasedOnQASystem.readQuestionAndSimilarQuestionsFromXMLFile(options.trainPath);
			List<Pair<WEAQuestion, List<Pair<WEAQuestion, double[]>>>> trainSamples = extractFeatures(
					trainQuestions, options.numThreads, IDFScoreTable,
					ignoreWordsSet, wordvec, false, featureSet, null);
			System.out.println("DONE!");
			
			// extract features for dev set
			System.out.print("Extract features for dev set ... ");
			List<Pair<WEAQuestion,List<WEAQuestion>>> devQuestions = 
					GenerateSimilarSentenceBasedOnQASystem.readQuestionAndSimilarQuestionsFromXMLFile(options.devPath);
			List<Pair<WEAQuestion, List<Pair<WEAQuestion, double[]>>>> devSamples = extractFeatures(
					devQuestions, options.numThreads, IDFScoreTable, ignoreWordsSet, wordvec, true, featureSet, null);
			System.out.println("DONE!");

			// scaling
			System.out.print("scaling ... ");
			options.calculateScales(trainSamples);
			options.scale(trainSamples);
			options.scale(devSamples);
			System.out.println("DONE!");

			// build model
			final int inDim = trainSamples.get(0).getSecond().get(0).getSecond().length;
			System.out.println("input dimension is " + inDim);
			
			options.buildModel(inDim, options.hiddenSize);
			
			// start training
			options.train(trainSamples, devSamples, options.iterations,
					0, options.numThreads, options.alpha, options.beta, options.margin);
			
			System.out.print("Writing model to " + options.modelPath + "...");
			IOUtils.writeObjFile(options.modelPath, options);
			System.out.println("DONE!");
		}
		else if (options.mode.startsWith("rank")) {
			List<WEAQuestion> trainQuestions = NewXmlIOUtils2SupportDependency.readWEAQuestionsFromXMLFile(options.trainPath);
			System.out.println("trainQuestion Size is: " + trainQuestions.size());
			List<WEAQuestion> devQuestions = NewXmlIOUtils2SupportDependency.readWEAQuestionsFromXMLFile(options.devPath);
			System.out.println("devQuestion Size is: " + devQuestions.size());
			
			System.out.print("Loading model ... ");
			OnlyConsiderQuestions model = (OnlyConsiderQuestions) IOUtils
					.readObjFile(options.modelPath);
			System.out.println("DONE!");
			
			List<WEAQuestion> queryQuestions = null ;
			boolean allowExactMatch = false ;
			// rank-train ranks the training questions against themselves without exact matches;
			// every other rank mode ranks dev questions against the training pool with exact
			// matches allowed.
			if (options.mode.equals("rank-train")) {
				queryQuestions = trainQuestions;
				allowExactMatch = false ;
			} else {
				queryQuestions = devQuestions;
				allowExactMatch = true ;
			}
			
			if (options.topK <= 0) {
				options.topK = Integer.MAX_VALUE ;
			}
			
			BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(options.outPath);
			Document doc = DocumentHelper.createDocument();
			Element root = doc.addElement("RankResults");
			for(int k = 0 ; k < queryQuestions.size() ; k++){
				if (k%50 == 0) {
					System.out.print(k + " ");
				}
				WEAQuestion query = queryQuestions.get(k);
				// model.rank scales each candidate's features with the loaded model's bounds, so
				// no separate scaling step is needed. featureSet comes from this run's
				// -featureType and must match the training run.
				Pair<List<WEAQuestion>, List<Double>> results = model.rank(query, trainQuestions, IDFScoreTable, 
						ignoreWordsSet, wordvec, options.numThreads, allowExactMatch, featureSet, null);
				List<WEAQuestion> candidates = results.getFirst();
				List<Double> scores = results.getSecond();
				outFile.write("input question: " + StrUtils.concatenate(query.getQuestionText()) + "\n");
				outFile.write("domain: " + query.getDomain()+"\n");
				
				Element questionElement = root.addElement("inputQuestion");
				GenerateSimilarSentenceBasedOnQASystem.writeOutQuestionToXMLFile(query, questionElement, -1, null);
				Element relevantQuestionsElement = questionElement.addElement("relevantQuestions");
				
				boolean containCorrect = false ;
				
				for(int i = 0 ; i < options.topK && i < candidates.size() ; i++) {
					WEAQuestion candidate =  candidates.get(i) ;
					double score = scores.get(i);
					String isRelevant = WEAQuestion.isRelevant(query, candidate) ? "1" : "0";
					
					if (isRelevant.equals("1")) {
						containCorrect = true ;
					}
					outFile.write(isRelevant + "\t" + score + "\t" + StrUtils.concatenate(candidate.getQuestionText()) + "\n");
					
					Element relevantQuestionElement = relevantQuestionsElement.addElement("question");
					GenerateSimilarSentenceBasedOnQASystem.writeOutQuestionToXMLFile(candidate, relevantQuestionElement, 
							score, isRelevant);
				}
				//if there is no correct answer within the top candidates
				if (!containCorrect && options.mode.equals("rank-train")) {
					// Only the first relevant candidate below the cutoff is appended, so a
					// rank-train query gets at least one positive whenever its pool has one.
					for(int i = options.topK ; i < candidates.size() ; i++) {
						WEAQuestion candidate =  candidates.get(i) ;
						double score = scores.get(i);
						String isRelevant = WEAQuestion.isRelevant(query, candidate) ? "1" : "0";
					
						if (isRelevant.equals("1")) {
							outFile.write(isRelevant + "\t" + score + "\t" + StrUtils.concatenate(candidate.getQuestionText()) + "\n");
							
							Element relevantQuestionElement = relevantQuestionsElement.addElement("question");
							GenerateSimilarSentenceBasedOnQASystem.writeOutQuestionToXMLFile(candidate, relevantQuestionElement, 
									score, isRelevant);
							break;
						}
					}
				}
				outFile.write("\n");
			}
			outFile.close();
			
			OutputFormat format = OutputFormat.createPrettyPrint();
			format.setEncoding("UTF-8");
			
			// The XML copy is written after the text file is closed, to outPath with .xml
			// appended.
			File file = new File(options.outPath+".xml");
			XMLWriter writer = new XMLWriter(new FileOutputStream(file),format);
			writer.write(doc);
			writer.close();
			
			System.out.println("DONE!");
		}

		System.out.println("DONE!");
	}
}
