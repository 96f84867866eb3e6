/*
 * Command-line driver that reads question sets with ranked candidates, turns the candidates into
 * feature vectors with BuildFeatureVector, scales them and trains a WEAReranker, or loads a saved
 * one to score a file. main fills the option fields through args4j, loads the IDF table, word
 * vectors, stop words, optional PAUs and ten positional indexers, then dispatches on -mode.
 * Training reads colon-separated train and dev paths, prunes train questions that lack a correct
 * candidate, scales with statistics from the train set only and serializes the model with its
 * indexers. The incremental mode repeats training for 50 rounds, each time scoring the train set
 * with the new model and mining alignment items from correct candidates that incorrect
 * higher-ranked ones lack; these are merged into the shared indexers, so the next round's feature
 * vectors include them.
 */
package renviza.watson.wea.competition5;

import org.kohsuke.args4j.CmdLineException;
import org.kohsuke.args4j.CmdLineParser;
import org.kohsuke.args4j.Option;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.Semaphore;

import renviza.datastructure.Counter;
import renviza.datastructure.Indexer2;
import renviza.datastructure.Pair;
import renviza.datastructure.SortAlgorithm;
import renviza.threads.WorkQueue;
import renviza.util.IOUtils;
import renviza.util.NumUtils;
import renviza.watson.WordVectorAligner;
import renviza.watson.wea.common.ExternalResourceReader;
import renviza.watson.wea.common.WEAPAU;
import renviza.watson.wea.common.sharefile.AlignmentItem;
import renviza.watson.wea.common.sharefile.BuildFeatureVector;
import renviza.watson.wea.common.sharefile.ShareFileUtils;
import renviza.watson.wea.common.sharefile.WEACandidateCAS;
import renviza.watson.wea.common.sharefile.WEAQuestionCAS;
import renviza.watson.wea.common.sharefile.WEAReranker;

/**
 * Instances serve only as holders for the args4j-bound option fields; every method here is static.
 */
public class SpanishReranker {
	
	/**
	 * Returns a new list in input order, keeping a question only if it has a correct answer (with
	 * passages counted when considerPassage is set) and, when unuseNoAnswer is set, only if it is
	 * not a no-answer question; the input list is left unchanged.
	 */
	public static List<WEAQuestionCAS> pruneUnusefulSample(List<WEAQuestionCAS> trainQuestions, boolean considerPassage, boolean unuseNoAnswer) {
		List<WEAQuestionCAS> samples = new ArrayList<WEAQuestionCAS>(trainQuestions.size());
		for (WEAQuestionCAS sample : trainQuestions) {
			if (unuseNoAnswer && sample.getInputQuestion().isNoAnswerQuestion()) {
				continue;
			}
			if (sample.hasCorrectAnswer(considerPassage)) {
				samples.add(sample);
			}
		}
		return samples;
	}
	
	/**
	 * Runs one full training pass and returns the model paired with the accuracy that the chosen
	 * training call reports; the indexers passed in shape the feature vectors, so calling it again
	 * after they have grown yields a different input dimension.
	 */
	public static Pair<WEAReranker /** model */, Double > train(List<WEAQuestionCAS> trainQuestions,
			List<WEAQuestionCAS> devQuestions, WordVectorAligner wordvec,
			Map<String, Double> IDFScoreTable, Set<String> ignoreWordsSet,
			List<Indexer2<String>> indexers, boolean useMEAligner, Set<String> featureSet, 
			int hiddenSize, boolean usePassage, int Iter, int numThreads, double alpha, double beta, double margin, Map<String, WEAPAU> pauMap, String trainMode) throws IOException {
		System.out.print("Collecting feature vectors ...");
		// Train and dev candidates are featurized with the same indexers, feature set and PAU map,
		// so their vectors share one layout.
		BuildFeatureVector.getAllSamples(trainQuestions, numThreads, wordvec ,IDFScoreTable, ignoreWordsSet, indexers, 
				useMEAligner, featureSet, usePassage, pauMap);
		System.out.print(" train " + trainQuestions.size());
		BuildFeatureVector.getAllSamples(devQuestions, numThreads, wordvec, IDFScoreTable, ignoreWordsSet, indexers, 
				useMEAligner, featureSet, usePassage, pauMap);
		System.out.print(" dev " + devQuestions.size());
		System.out.println(" DONE!");
		WEAReranker model = new WEAReranker();
		System.out.print("scaling ... ");
		// Scale statistics come from the train set only and are then applied to both sets, so dev
		// is normalized with train numbers; calculateScales must run before either scale call.
		model.calculateScales(trainQuestions);
		model.scale(trainQuestions);
		model.scale(devQuestions);
		System.out.println("DONE!");
		// Needs at least one train question whose first relevant candidate exists, otherwise
		// get(0) throws; the vector length of that one candidate is taken as the input size for
		// every sample.
		int inDim = trainQuestions.get(0).getRelevantQuestions().get(0).getFeatureVectors().length;
		System.out.println("input dimension is " + inDim);
		model.buildModel(inDim, hiddenSize);
		double bestAccuracy = 0;
		// Only the exact string "listwise" selects the ranking trainer; any other value falls
		// through to train_classify.
		if (trainMode.equals("listwise"))
			bestAccuracy = model.train(trainQuestions, devQuestions, Iter, 0, numThreads, alpha, beta, margin);
		else bestAccuracy = model.train_classify(trainQuestions, devQuestions, Iter, 0, numThreads, alpha, beta, true, margin);
		return new Pair<WEAReranker, Double>(model, bestAccuracy);
	}
	
	/**
	 * Expects indexers in exactly the order main builds them (positions 0 to 9); items mined from
	 * the newly scored train questions are merged into some of these shared indexers in place.
	 */
	public static void collectSparseFeatures(List<WEAQuestionCAS> trainQuestions, int numThreads, WordVectorAligner wordvec,
			Map<String, Double> IDFScoreTable, Set<String> ignoreWordsSet,
			List<Indexer2<String>> indexers, WEAReranker model, boolean useMEAligner, Set<String> featureSet, Map<String, WEAPAU> pauMap) throws IOException {
		Indexer2<String> wordPairIndexer = indexers.get(0);
		Indexer2<String> bigramTable = indexers.get(1);
		Indexer2<String> matchedWordIndexer = indexers.get(2);
		Indexer2<String> matchedBigramIndexer = indexers.get(3);
		Indexer2<String> matchedBinDepIndexer = indexers.get(4);
		Indexer2<String> matchedWordTargetIndexer = indexers.get(5);
		Indexer2<String> matchedBigramTargetIndexer = indexers.get(6);
		Indexer2<String> matchedBinDepTargetIndexer = indexers.get(7);
		Indexer2<String> missWordIndexer = indexers.get(8);
		Indexer2<String> allWordPairIndexer = indexers.get(9);
		
		// Scoring must come first because matchedWordFeatures ranks each question's candidates by
		// the scores written here.
		scoreQuestions(trainQuestions, numThreads, wordvec, IDFScoreTable, ignoreWordsSet, indexers, model, useMEAligner, featureSet, pauMap);
		/** collect sparse features */
		Indexer2<String> srcWordMatchIndexer = matchedWordFeatures(trainQuestions, "srcword", numThreads);
		Indexer2<String> tgtWordMatchIndexer = matchedWordFeatures(trainQuestions, "tgtword", numThreads);
		matchedWordFeatures(trainQuestions, "srcbigram", numThreads);
		matchedWordFeatures(trainQuestions, "tgtbigram", numThreads);
		Indexer2<String> alignWordPairMatchIndexer = matchedWordFeatures(trainQuestions, "alignpair", numThreads);
		Indexer2<String> missWordMatchIndexer = matchedWordFeatures(trainQuestions, "missword", numThreads);
		matchedWordFeatures(trainQuestions, "wordpair", numThreads, null, ignoreWordsSet);
		// Word matches from the source side go to position 2, target-side word matches to position
		// 5, alignment pairs to position 0 and missed words to position 8.
		matchedWordIndexer.add(srcWordMatchIndexer);
		matchedWordTargetIndexer.add(tgtWordMatchIndexer);
		wordPairIndexer.add(alignWordPairMatchIndexer);
		missWordIndexer.add(missWordMatchIndexer);
	}
	
	/**
	 * Scores every question with the given model in parallel, one contiguous batch of questions
	 * per worker, so no two workers touch the same question.
	 */
	public static void scoreQuestions(List<WEAQuestionCAS> trainQuestions, int numThreads,
			WordVectorAligner wordvec, Map<String, Double> IDFScoreTable,
			Set<String> ignoreWordsSet, List<Indexer2<String>> indexers,
			WEAReranker model, boolean useMEAligner, Set<String> featureSet, Map<String, WEAPAU> pauMap) {
		// Batch i covers indices from i times batchSize up to the smaller of the next multiple and
		// the list size; for example, if upperBound gives 4 for 10 questions on 3 threads, the
		// batches are 0 to 3, 4 to 7 and 8 to 9.
		int batchSize = NumUtils.upperBound((float)trainQuestions.size() / numThreads);
		WorkQueue wq = new WorkQueue(numThreads);
		for (int i = 0; i < numThreads; i++) {
			int start = i * batchSize;
			// A batch whose start is past the end of the list is not queued; one that starts
			// exactly at the end is queued but loops zero times.
			if (start <= trainQuestions.size()){
				int end = start + batchSize;
				if (end > trainQuestions.size()) {
					end = trainQuestions.size();
				}
				final int fend = end;
				wq.execute(new Runnable() {
					@Override
					public void run() {
						for (int k = start; k < fend; k++) {
							WEAQuestionCAS curQuestion = trainQuestions.get(k);
							WEAReranker.scoreOneQuestion(curQuestion, model, useMEAligner, 
									wordvec, IDFScoreTable, ignoreWordsSet, indexers, featureSet, pauMap); 
						}
					}
				});
			}
		}
		wq.finishWork();
	}
	
	/**
	 * Convenience form with no base indexer to exclude from and no ignore-word set.
	 */
	public static Indexer2<String> matchedWordFeatures(List<WEAQuestionCAS> wea_cases, final String type, int numThreads) throws IOException {
		return matchedWordFeatures(wea_cases, type, numThreads, null, null);
	}
	
	/**
	 * For each question whose top-ranked candidate is not correct, counts items that the first
	 * correct candidate has but that no incorrect candidate ranked above it has, then returns an
	 * indexer holding up to 200 of the most frequent counted items that baseIndexer has not
	 * already seen.
	 */
	public static Indexer2<String> matchedWordFeatures(final List<WEAQuestionCAS> wea_cases, final String type, int numThreads, Indexer2<String> baseIndexer, final Set<String> ignoreWordsSet) throws IOException {
		final Counter<String> matchedWordCounter = new Counter<String>();
		// A single-permit semaphore serves as a lock, because all workers add into one shared
		// counter.
		final Semaphore semaphore = new Semaphore(1);
		int batchSize = NumUtils.upperBound((float)wea_cases.size() / numThreads);
		WorkQueue wq = new WorkQueue(numThreads);
		for (int i = 0; i < numThreads; i++) {
			int start = i * batchSize;
			if (start <= wea_cases.size()){
				int end = start + batchSize;
				if (end > wea_cases.size()) {
					end = wea_cases.size();
				}
				final int fend = end;
				wq.execute(new Runnable() {
					@Override
					public void run() {
						for (int k = start; k < fend; k++) {
							WEAQuestionCAS cas = wea_cases.get(k);
							List<WEACandidateCAS> relevantQuestions = cas.getRelevantQuestions();
							List<WEACandidateCAS> candidates = new ArrayList<WEACandidateCAS>();
							candidates.addAll(relevantQuestions);
							List<Double> scores = new ArrayList<Double>(candidates.size());
							// The scores list is kept parallel to candidates so the sort can
							// reorder both together.
							for (int i = 0; i < candidates.size(); i++) {
								WEACandidateCAS candidate = candidates.get(i);
								scores.add(candidate.getScore());
							}
							// After this sort the first entry is treated as the model's top
							// choice; the later walk relies on the same order.
							SortAlgorithm.BubbleSort(scores, candidates);
							// Each question needs at least one relevant candidate or get(0)
							// throws; a question whose top candidate has polarity "1" is already
							// ranked correctly and contributes nothing.
							String polarity = candidates.get(0).getPolarity();
							if (!polarity.equals("1")) {
								WEACandidateCAS trueCandidate = null;
								List<WEACandidateCAS> incorrectCandidates = new ArrayList<WEACandidateCAS>();
								// Collects the incorrect candidates ranked above the first
								// candidate with polarity "1" and stops at that candidate.
								for (int i = 0; i < candidates.size(); i++) {
									WEACandidateCAS candidate = candidates.get(i);
									String curPolarity = candidate.getPolarity();
									if (curPolarity.equals("1")) {
										trueCandidate = candidate;
										break;
									} else incorrectCandidates.add(candidate);
								}
								// When no candidate is correct, trueCandidate stays null and the
								// question is skipped.
								if (trueCandidate != null) {
									// A set, so an item found in several incorrect candidates is
									// checked only once; a candidate with a null alignment adds
									// nothing.
									Set<String> matchedWordsInIncorrectCandidates = new TreeSet<String>();
									for (WEACandidateCAS incorrectCandidate : incorrectCandidates) {
										if (type.equals("srcword")) {
											AlignmentItem alignment = incorrectCandidate.getWordAlignments();
											if (alignment != null) matchedWordsInIncorrectCandidates.addAll(alignment.getMatchedItems());
										} else if (type.equals("tgtword")) {
											AlignmentItem alignment = incorrectCandidate.getWordAlignments();
											if (alignment != null) matchedWordsInIncorrectCandidates.addAll(alignment.getTargetSideMatchedItems());
										} else if (type.equals("srcbigram")) {
											AlignmentItem alignment = incorrectCandidate.getBigramAlignments();
											if (alignment != null) matchedWordsInIncorrectCandidates.addAll(alignment.getMatchedItems());
										} else if (type.equals("tgtbigram")) {
											AlignmentItem alignment = incorrectCandidate.getBigramAlignments();
											if (alignment != null) matchedWordsInIncorrectCandidates.addAll(alignment.getTargetSideMatchedItems());
										} else if (type.equals("alignpair")) {
											AlignmentItem alignment = incorrectCandidate.getWordAlignments();
											if (alignment != null) matchedWordsInIncorrectCandidates.addAll(alignment.getAlignmentPairs());
										} else if (type.equals("missword")) {
											AlignmentItem alignment = incorrectCandidate.getWordAlignments();
											if (alignment != null) matchedWordsInIncorrectCandidates.addAll(alignment.getMissItems());
										} else if (type.equals("wordpair")) {
											// Word pairs are built against the question's input
											// question, with ignoreWordsSet passed through to
											// filter them.
											matchedWordsInIncorrectCandidates.addAll(incorrectCandidate.getAllWordPair(cas.getInputQuestion(), ignoreWordsSet));
										} else throw new RuntimeException("Unsupported type: " + type);
									}
									
									// A list, not a set, so an item repeated in the correct
									// candidate is counted once per repeat.
									List<String> matchedWordsInCorrectCandidate = new ArrayList<String>();
									if (type.equals("srcword")) {
										AlignmentItem alignment = trueCandidate.getWordAlignments();
										if (alignment != null) matchedWordsInCorrectCandidate.addAll(alignment.getMatchedItems());
									} else if (type.equals("tgtword")) {
										AlignmentItem alignment = trueCandidate.getWordAlignments();
										if (alignment != null) matchedWordsInCorrectCandidate.addAll(alignment.getTargetSideMatchedItems());
									} else if (type.equals("srcbigram")) {
										AlignmentItem alignment = trueCandidate.getBigramAlignments();
										if (alignment != null) matchedWordsInCorrectCandidate.addAll(alignment.getMatchedItems());
									} else if (type.equals("tgtbigram")) {
										AlignmentItem alignment = trueCandidate.getBigramAlignments();
										if (alignment != null) matchedWordsInCorrectCandidate.addAll(alignment.getTargetSideMatchedItems());
									} else if (type.equals("alignpair")) {
										AlignmentItem alignment = trueCandidate.getWordAlignments();
										if (alignment != null) matchedWordsInCorrectCandidate.addAll(alignment.getAlignmentPairs());
									} else if (type.equals("missword")) {
										AlignmentItem alignment = trueCandidate.getWordAlignments();
										if (alignment != null) matchedWordsInCorrectCandidate.addAll(alignment.getMissItems());
									} else if (type.equals("wordpair")) {
										matchedWordsInCorrectCandidate.addAll(trueCandidate.getAllWordPair(cas.getInputQuestion(), ignoreWordsSet));
									} else throw new RuntimeException("Unsupported type: " + type);
									
									// Example: if the correct candidate has items a, b, b and the
									// incorrect ones above it have b, only a is counted, once;
									// with no b among the incorrect ones, b would add 2.
									for (String alignmentString : matchedWordsInCorrectCandidate) {
										if (matchedWordsInIncorrectCandidates.contains(alignmentString)) {
											continue;
										}
										// The counter update sits between acquire and release so
										// that concurrent adds from different batches do not
										// interleave.
										try {
											semaphore.acquire();
										} catch (InterruptedException e1) {
											e1.printStackTrace();
										}
										matchedWordCounter.add(alignmentString);
										semaphore.release();
									}
								}	
							}
						}
					}
				});
			}
		}
		// The shared counter is read only after finishWork, once every batch has been queued.
		wq.finishWork();
		
		// Items and their counts are copied into parallel lists so the sort can reorder both
		// together.
		List<String> matchedWordsList = new ArrayList<String>(matchedWordCounter.size());
		List<Double> scores = new ArrayList<Double>(matchedWordCounter.size());
		for (String pair : matchedWordCounter.keySet()) {
			double count = matchedWordCounter.getCount(pair);
			matchedWordsList.add(pair);
			scores.add(count);
		}
		SortAlgorithm.BubbleSort(scores, matchedWordsList);
		
		Indexer2<String> indexer = new Indexer2<String>();
		// The 200 cap counts only items actually added, so seen items do not use up slots; if the
		// first 5 in sorted order are already in baseIndexer, positions 6 to 205 are taken.
		for (int i = 0; indexer.size() < 200 && i < matchedWordsList.size(); i++) {
			String curItem = matchedWordsList.get(i);
			if (baseIndexer == null || !baseIndexer.hasSeen(curItem)) indexer.add(curItem);
		}
		return indexer;
	}
	
	/**
	 * Selects the branch in main: "train", "incrementalTrain" or "score-onefile"; any other value
	 * loads the resources and then does nothing else.
	 */
	@Option(name = "-mode")
	String mode = "train";
	@Option(name = "-numThreads")
	int numThreads = 0;
	@Option(name = "-idf")
	String idfPath = "/nls/p/1193/ws/ws/watson/wea_data/competition5/preprocessed/IDF/combine.idf";
	@Option(name = "-wordvec")
	String wordvecPath = "/nls/p/1193/ws/ws/watson/wea_data/competition5/preprocessed/word2vec/WEA_spanish_vectors_300.bin";
	@Option(name = "-wordvecType")
	String wordvecType = "word2vec";
	@Option(name = "-stop")
	String funtionalWordPath = "/nls/p/1193/ws/ws/watson/wea_data/competition5/preprocessed/IDF/es-es_en-us.es-es.spont";
	/**
	 * Passed as the hidden size to buildModel in both training modes.
	 */
	@Option(name = "-hiddenSize")
	int hiddenSize = 0;
	@Option(name = "-alpha")
	double alpha = 0.1;
	@Option(name = "-beta")
	double beta = 0.0000001;
	@Option(name = "-Iter")
	int iterations = 20;
	@Option(name = "-model")
	String modelPath = "/nls/p/1193/ws/ws/watson/wea_data/competition5/preprocessed/search/CNN/models/model.reranker.gz";
	@Option(name = "-useMEAligner")
	boolean useMEAligner = false;
	/** arguments needed in test mode */
	@Option(name = "-in")
	String inpath;
	@Option(name = "-out")
	String outpath;
	
	/**
	 * Colon-separated list turned into featureSet; the token "pau" also makes main load the PAU
	 * file.
	 */
	@Option(name = "-featureType")
	String featureType = "forwardword:reverseword:binarydep:sibling:grandchild:bigram:trigram:fourgram:extra";
	/**
	 * May hold several paths joined by ":", read and concatenated in order; it must be set in
	 * either training mode, since main calls contains on it.
	 */
	@Option(name = "-train")
	String trainPath;
	@Option(name = "-dev")
	String devPath;
	@Option(name = "-pau")
	String pauPath = "/nls/p/1193/ws/ws/watson/wea_data/competition5/preprocessed/tok/original.PAUs.tok";
	
	@Option(name = "-domain")
	String domain = null;
	@Option(name = "-trainDomain")
	String trainDomain = null;
	@Option(name = "-unlabeled")
	String unlabeledPath = null;
	/**
	 * When set, no-answer questions are removed from the train set during pruning; the dev set is
	 * never pruned.
	 */
	@Option(name = "-unuseNoAnswer")
	boolean unuseNoAnswer = false;
	/**
	 * Controls both whether passages count as a correct answer during pruning and whether they are
	 * used when building feature vectors.
	 */
	@Option(name = "-usePassage")
	boolean usePassage = false;
	/**
	 * Forwarded to the reranker's training call unchanged.
	 */
	@Option(name = "-margin")
	double margin = 0;
	
	@Option(name = "-wordPair")
	String wordPairPath = "/nls/p/1193/ws/ws/watson/wea_data/competition4/preprocessed/search/similarSentence/newFiles/wordpair";
	@Option(name = "-bigramTable")
	String bigramTablePath = "/nls/p/1172/ws/competition4/clusters/bigram.featsfromclusters.top200.idf";
	@Option(name = "-matchedWord")
	String matchedWordPath = "/nls/p/1193/ws/ws/watson/wea_data/competition4/preprocessed/search/similarSentence/newFiles/binaryFeatures/matchedWord";
	@Option(name = "-matchedBigram")
	String matchedBigramPath = "/nls/p/1193/ws/ws/watson/wea_data/competition4/preprocessed/search/similarSentence/newFiles/binaryFeatures/matchedBigram";
	@Option(name = "-matchedBinDep")
	String matchedBinDepPath = "/nls/p/1193/ws/ws/watson/wea_data/competition4/preprocessed/search/similarSentence/newFiles/binaryFeatures/matchedBinDep";
	
	@Option(name = "-matchedWordTarget")
	String matchedWordTargetPath = "/nls/p/1193/ws/ws/watson/wea_data/competition4/preprocessed/search/similarSentence/newFiles/binaryFeatures/target.matchedWord";
	@Option(name = "-matchedBigramTarget")
	String matchedBigramTargetPath = "/nls/p/1193/ws/ws/watson/wea_data/competition4/preprocessed/search/similarSentence/newFiles/binaryFeatures/target.matchedBigram";
	@Option(name = "-matchedBinDepTarget")
	String matchedBinDepTargetPath = "/nls/p/1193/ws/ws/watson/wea_data/competition4/preprocessed/search/similarSentence/newFiles/binaryFeatures/target.matchedBinDep";
	
	@Option(name = "-miss")
	String missWordPath = "/nls/p/1193/ws/ws/watson/wea_data/competition4/preprocessed/search/similarSentence/newFiles/binaryFeatures/miss";
	
	@Option(name = "-noAnswerSpecial")
	String noAnswerSpecialWordPath = "/nls/p/1193/ws/ws/watson/wea_data/competition5/preprocessed/IDF/noAnswerSpecialWords.txt";
	/**
	 * Checked by substring, so one string such as "wordsel:miss" enables several resource files;
	 * an indexer whose key is absent stays empty.
	 */
	@Option(name = "-binaryFeature")
	String binaryFeature = ""; 

	/**
	 * Parses options, loads every shared resource once, then runs the chosen mode; the resources
	 * are loaded before the mode is checked, so every mode pays for them.
	 */
	public static void main(String[] args) throws IOException, ClassNotFoundException {
		SpanishReranker options = new SpanishReranker();
		CmdLineParser cmdParser = new CmdLineParser(options);		
		try {
			// A parse error prints the usage text and ends the process with status -1.
			cmdParser.parseArgument(args);
		} catch (CmdLineException e) {
			e.printStackTrace();
			System.out.println("---------------SpanishReranker---------------");
			System.out.println("Usages:");
			cmdParser.printUsage(System.out);
			System.out.println("----------------------------------------------------------------------");
			System.exit(-1);
		}

	    // The runtime bean name and the raw arguments are echoed so a log can be matched to its
	    // process and its settings.
	    String name = ManagementFactory.getRuntimeMXBean().getName();
	    System.out.println(name);
		for (int i=0; i<args.length; i++) {
			System.out.print(args[i] + " ");
		}
		System.out.println();
		Date date= new Date();
		String str = String.format("Current Date/Time : %tc", date );
		System.out.println(str);
		// A -numThreads value above zero is used as given; otherwise the processor count is used.
		if (options.numThreads <= 0)
			options.numThreads = Runtime.getRuntime().availableProcessors();
		System.out.println("Current available processors: "+options.numThreads);
		System.out.print("Building word IDF table ... ");
		// The IDF table, word vectors and stop words are loaded once here and shared by all
		// threads and every training round.
		Map<String, Double> IDFScoreTable = ExternalResourceReader.readIDFTable(options.idfPath);
		System.out.println("DONE!");

		System.out.print("Loading word vector ... ");
		WordVectorAligner wordvec = new WordVectorAligner(options.wordvecPath, options.wordvecType);
		System.out.println("DONE!");

		Set<String> featureSet = new TreeSet<String>();
		// Duplicate tokens collapse because featureSet is a set.
		for (String f : options.featureType.split(":")) {
			featureSet.add(f);
		}
		Set<String> ignoreWordsSet = ExternalResourceReader.readStopWordsSet(options.funtionalWordPath);
		

		
		/** prepare indexers */
		Indexer2<String> wordPairIndexer = new Indexer2<String>();
		// Each indexer starts empty and is replaced by a file only when its key appears in
		// binaryFeature.
		if (options.binaryFeature.contains("wordalign"))
			wordPairIndexer = ExternalResourceReader.readInexer(options.wordPairPath);
		Indexer2<String> bigramTable = new Indexer2<String>();
		if (options.binaryFeature.contains("bigramIDF"))
			bigramTable = ExternalResourceReader.readBigramTable(options.bigramTablePath);
		Indexer2<String> matchedWordIndexer = new Indexer2<String>();
		if (options.binaryFeature.contains("wordsel"))
			matchedWordIndexer = ExternalResourceReader.readInexer(options.matchedWordPath);
		Indexer2<String> matchedBigramIndexer = new Indexer2<String>();
		if (options.binaryFeature.contains("bigramsel"))
			matchedBigramIndexer = ExternalResourceReader.readInexer(options.matchedBigramPath);
		Indexer2<String> matchedBinDepIndexer = new Indexer2<String>();
		if (options.binaryFeature.contains("bindepsel"))
			matchedBinDepIndexer = ExternalResourceReader.readInexer(options.matchedBinDepPath);
		Indexer2<String> matchedWordTargetIndexer = new Indexer2<String>();
		if (options.binaryFeature.contains("tgtw"))
			matchedWordTargetIndexer = ExternalResourceReader.readInexer(options.matchedWordTargetPath);
		Indexer2<String> matchedBigramTargetIndexer = new Indexer2<String>();
		if (options.binaryFeature.contains("tgtbi"))
			matchedBigramTargetIndexer = ExternalResourceReader.readInexer(options.matchedBigramTargetPath);
		Indexer2<String> matchedBinDepTargetIndexer = new Indexer2<String>();
		if (options.binaryFeature.contains("tgtdep"))
			matchedBinDepTargetIndexer = ExternalResourceReader.readInexer(options.matchedBinDepTargetPath);
		Indexer2<String> missWordIndexer = new Indexer2<String>();
		if (options.binaryFeature.contains("miss"))
			missWordIndexer = ExternalResourceReader.readInexer(options.missWordPath);
		Indexer2<String> allWordPairIndexer = new Indexer2<String>();
		// The position of each indexer in this list is a contract: collectSparseFeatures reads
		// them by index 0 to 9, so this order must not change.
		List<Indexer2<String>> indexers = new ArrayList<Indexer2<String>>();
		indexers.add(wordPairIndexer);
		indexers.add(bigramTable);
		indexers.add(matchedWordIndexer);
		indexers.add(matchedBigramIndexer);
		indexers.add(matchedBinDepIndexer);
		indexers.add(matchedWordTargetIndexer);
		indexers.add(matchedBigramTargetIndexer);
		indexers.add(matchedBinDepTargetIndexer);
		indexers.add(missWordIndexer);
		indexers.add(allWordPairIndexer);
		
		
		
		/** read PAUs */
		Map<String, WEAPAU> pauMap = null;
		// pauMap stays null unless "pau" is in featureSet, and it is passed on as null in that
		// case.
		if (featureSet.contains("pau")) {
			System.out.print("Reading pau set ... ");
			pauMap = WEAPAU.readPAUsFromXMLFile(options.pauPath);
			System.out.println(pauMap.size() + " Done!");
		}
		
		if (options.mode.equals("train")) {
			System.out.print("Reading train set ... ");
			List<String> trainPaths = new ArrayList<String>();
			// A path without ":" is used as a single entry.
			if (options.trainPath.contains(":")) {
				String[] paths = options.trainPath.split(":");
				trainPaths.addAll(Arrays.asList(paths));
			} else {
				trainPaths.add(options.trainPath);
			}
			List<WEAQuestionCAS> trainQuestions = new ArrayList<WEAQuestionCAS>();
			for (String trainPath : trainPaths) {
				trainQuestions.addAll(SpanishEval.readAllCASs(trainPath, "candidates.xml"));
			}
			// Only the train set is pruned; the dev set keeps every question so accuracy is
			// measured on all of them.
			System.out.print("before pruning " + trainQuestions.size());
			trainQuestions = pruneUnusefulSample(trainQuestions, options.usePassage, options.unuseNoAnswer);
			System.out.println(" after pruning " + trainQuestions.size() + " DONE!");
			
			System.out.print("Reading dev set ... ");
			List<String> devPaths = new ArrayList<String>();
			if (options.devPath.contains(":")) {
				String[] paths = options.devPath.split(":");
				devPaths.addAll(Arrays.asList(paths));
			} else {
				devPaths.add(options.devPath);
			}
			List<WEAQuestionCAS> devQuestions = new ArrayList<WEAQuestionCAS>();
			for (String devPath: devPaths) {
				devQuestions.addAll(SpanishEval.readAllCASs(devPath, "candidates.xml"));
			}
			System.out.println(devQuestions.size() + " DONE!");

			System.out.print("Collecting feature vectors ...");
			BuildFeatureVector.getAllSamples(trainQuestions, options.numThreads, wordvec, IDFScoreTable, ignoreWordsSet, indexers, 
					options.useMEAligner, featureSet, options.usePassage, pauMap);
			System.out.print(" train " + trainQuestions.size());			
			BuildFeatureVector.getAllSamples(devQuestions, options.numThreads, wordvec, IDFScoreTable, ignoreWordsSet, indexers, 
					options.useMEAligner, featureSet, options.usePassage, pauMap);
			System.out.print(" dev " + devQuestions.size());
			
			// Same steps as the static train method, but always with the listwise trainer and
			// without keeping the returned accuracy.
			WEAReranker model = new WEAReranker();
			System.out.print("scaling ... ");
			model.calculateScales(trainQuestions);
			model.scale(trainQuestions);
			model.scale(devQuestions);
			System.out.println("DONE!");
			int inDim = trainQuestions.get(0).getRelevantQuestions().get(0).getFeatureVectors().length;
			System.out.println("input dimension is " + inDim);
			model.buildModel(inDim, options.hiddenSize);
			model.train(trainQuestions, devQuestions, options.iterations, 0, options.numThreads, options.alpha, options.beta, options.margin);
			// The indexers are attached to the model so that score-onefile can rebuild the same
			// features from the saved file.
			model.setIndexers(indexers);
			System.out.print("Writing model to " + options.modelPath + "...");
			IOUtils.writeObjFile(options.modelPath, model);
			System.out.println("DONE!");				
		} else if (options.mode.equals("incrementalTrain")) {
			System.out.print("Reading train set ... ");
			List<String> trainPaths = new ArrayList<String>();
			if (options.trainPath.contains(":")) {
				String[] paths = options.trainPath.split(":");
				trainPaths.addAll(Arrays.asList(paths));
			} else {
				trainPaths.add(options.trainPath);
			}
			List<WEAQuestionCAS> trainQuestions = new ArrayList<WEAQuestionCAS>();
			for (String trainPath : trainPaths) {
				trainQuestions.addAll(SpanishEval.readAllCASs(trainPath, "candidates.xml"));
			}
			System.out.print("before pruning " + trainQuestions.size());
			trainQuestions = pruneUnusefulSample(trainQuestions, options.usePassage, options.unuseNoAnswer);
			System.out.println(" after pruning " + trainQuestions.size() + " DONE!");
			
			System.out.print("Reading dev set ... ");
			List<String> devPaths = new ArrayList<String>();
			if (options.devPath.contains(":")) {
				String[] paths = options.devPath.split(":");
				devPaths.addAll(Arrays.asList(paths));
			} else {
				devPaths.add(options.devPath);
			}
			List<WEAQuestionCAS> devQuestions = new ArrayList<WEAQuestionCAS>();
			for (String devPath: devPaths) {
				devQuestions.addAll(SpanishEval.readAllCASs(devPath, "candidates.xml"));
			}
			System.out.println(devQuestions.size() + " DONE!");
			
			// Each round retrains from scratch on the same questions, using indexers that the
			// previous round's collectSparseFeatures may have grown.
			for (int i = 0; i < 50; i++) {
				System.out.println("===============Incremental "+ i + " =============");
				WEAReranker model = train(trainQuestions, devQuestions, wordvec, IDFScoreTable, 
						ignoreWordsSet, indexers, 
						options.useMEAligner, featureSet, 
						options.hiddenSize, options.usePassage, options.iterations,
						options.numThreads, options.alpha, options.beta, options.margin, pauMap, "listwise").getFirst();
				model.setIndexers(indexers);
				// Each round gets its own file, formed by appending the round number and ".gz" to
				// -model, for example model.reranker.gz.0.gz for round 0.
				String modelPath = options.modelPath+"."+i+".gz";
				System.out.print("Writing model to " + modelPath + "...");
				IOUtils.writeObjFile(modelPath, model);
				System.out.println("DONE!");	
				System.out.print("Collecting sparse features ... ");
				// Runs after the write, so this round's saved model holds the indexers used to
				// train it, and only later rounds see the new items.
				collectSparseFeatures(trainQuestions, options.numThreads, wordvec, IDFScoreTable, ignoreWordsSet, indexers, 
						model, options.useMEAligner, featureSet, pauMap);
				System.out.println("DONE!");
			}
		} else if (options.mode.equals("score-onefile")) {
			System.out.print("Loading model from " + options.modelPath + " ... ");
			// Scoring uses the indexers saved inside the model, while the feature set, word
			// vectors and IDF table come from this run's options.
			WEAReranker model = (WEAReranker) IOUtils.readObjFile(options.modelPath);
			System.out.println("DONE!");
			WEAReranker.scoreOneFile(options.inpath, options.outpath, options.numThreads, model, options.useMEAligner, wordvec, 
					IDFScoreTable, ignoreWordsSet, model.getIndexers(), featureSet, pauMap);
			// A plain-text copy of the scored output is written next to it with ".txt" appended to
			// the name.
			ShareFileUtils.generatePlainDebugFile(options.outpath, options.outpath + ".txt");
		}
		// Printed for every mode, including an unrecognized one.
		System.out.println("DONE!");
	}
}
