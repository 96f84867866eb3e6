/*
 * Loads reranking models for three domains and shared lexical resources, then either ranks and
 * scores a set of dev questions or rescores them and writes them back out. main parses options
 * into an instance of this class, builds the IDF table, word vectors, stop words and a fixed-order
 * list of ten indexers, reads the dev CAS data and one model list per domain, then dispatches on
 * the mode. In eval mode rank splits the queries into contiguous batches on a work queue, picks
 * each query's models by its domain, combines them through voteRankOneSentence, and merges batch
 * results under a one-permit semaphore; evaluate then prints top-1 accuracy. In rescore mode only
 * the first model per domain scores each question in place before the questions are written to the
 * output path.
 */
package renviza.watson.wea.competition4;

import org.kohsuke.args4j.CmdLineException;
import org.kohsuke.args4j.CmdLineParser;
import org.kohsuke.args4j.Option;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.util.ArrayList;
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
import renviza.datastructure.Triple;
import renviza.threads.WorkQueue;
import renviza.util.IOUtils;
import renviza.util.NumUtils;
import renviza.watson.WordVectorAligner;
import renviza.watson.wea.common.ExternalResourceReader;
import renviza.watson.wea.common.WEAQuestion;
import renviza.watson.wea.common.sharefile.BuildFeatureVector;
import renviza.watson.wea.common.sharefile.WEACandidateCAS;
import renviza.watson.wea.common.sharefile.WEAQuestionCAS;
import renviza.watson.wea.common.sharefile.WEAReranker;

/**
 * Each instance only carries the args4j-bound options for main; every processing method is static
 * and takes its inputs as arguments.
 */
public class QARerankSystemForCompetition4 {
	
	/**
	 * A spec containing a colon is read as prefix:count pairs, and each pair loads prefix.0.gz
	 * through prefix.(count-1).gz, so "m:3" loads m.0.gz, m.1.gz and m.2.gz. A spec without a
	 * colon is loaded as one file path. Pairs are taken as tmps.length/2, so a trailing prefix
	 * with no count adds no model, and a count of 0 adds none for that prefix.
	 */
	public static List<WEAReranker> readModels(final String modelString) throws ClassNotFoundException, IOException{
		final List<WEAReranker> models = new ArrayList<WEAReranker>();
		if( modelString.contains(":") ){
			final String[] tmps = modelString.split(":");
			for( int i = 0; i < tmps.length/2; i++ ){
				final String modelPrefix = tmps[i*2];
				// A count that is not an integer throws NumberFormatException here and stops
				// loading.
				final int fold = Integer.valueOf(tmps[i*2+1]);
				for( int k = 0; k < fold; k++ ){
					final String modelPath = modelPrefix + "." + k + ".gz";
					System.out.print("Loading model from " + modelPath + " ... ");
					// The cast throws ClassCastException if the serialized object is not a
					// WEAReranker.
					final WEAReranker model = (WEAReranker) IOUtils.readObjFile(modelPath);
					System.out.println("DONE!");
					models.add(model);
				}
			}
		}
		else{
			System.out.print("Loading model from " + modelString + " ... ");
			final WEAReranker model = (WEAReranker) IOUtils.readObjFile(modelString);
			System.out.println("DONE!");
			models.add(model);
		}
		return models;
	}
	
	/**
	 * Builds and stores a feature vector on every candidate, then returns ranked questions with
	 * scores. With one model the model ranks and scores directly; with several, each model votes
	 * on its top n and a question's score is its share of all votes. For example, with n = 3 and
	 * two models, each model hands out 3 + 2 + 1 = 6 points, totalPolls is 12, and a question
	 * ranked first by both scores 6/12 = 0.5.
	 */
	public static Pair<List<WEAQuestion>, List<Double>> voteRankOneSentence(
			final WEAQuestionCAS query,
			final List<WEAReranker> models,
			final int n,
			final Map<String, Double> IDFScoreTable,
			final Set<String> ignoreWordsSet,
			final List<Indexer2<String>> indexers,
			final WordVectorAligner wordvec,
			final Set<String> featureSet,
			final boolean useMEAligner){
		final WEAQuestion q = query.getInputQuestion();
		final List<WEACandidateCAS> candidates = new ArrayList<WEACandidateCAS>();
		// The copy holds the same candidate objects as the query, so the feature vectors set below
		// are visible when the models later read query.getRelevantQuestions().
		candidates.addAll(query.getRelevantQuestions());
		
		// Sorting before the loop means the index i passed to buildFeatureVector follows the
		// sorted order, not the query's original order.
		BuildFeatureVector.sortCandidates(candidates);
		for( int i = 0; i < candidates.size(); i++ ){
			final WEACandidateCAS candidate = candidates.get(i);
			final double[] features = BuildFeatureVector.buildFeatureVector(
										query.getInputQuestion(),
										candidate,
										wordvec,
										IDFScoreTable,
										ignoreWordsSet,
										indexers,
										useMEAligner,
										featureSet,
										i, null);
			
			// scale features with the first model
			final double[] newFeatures = models.get(0).scale2(features);
			// Every model in the list then works from vectors scaled by the first model, not by
			// its own scaling.
			candidate.setFeatureVectors(newFeatures);
		}

		// The single-model path does not apply n; the cut-off is only used in the voting path
		// below.
		if( models.size() == 1 ) return models.get(0).rankOneSentenceWithScores(candidates);
		
		final Counter<WEAQuestion> counter = new Counter<WEAQuestion>();
		double totalPolls = 0;
		for( int i = 0; i < models.size(); i++ ){
			final WEAReranker curModel = models.get(i);
			final List<WEAQuestion> questions = curModel.rankOneSentence(query.getRelevantQuestions(), n);
			// A model that returns fewer than n questions just casts fewer votes; position j earns
			// n - j points, so with n = 5 the first question gets 5 and the fifth gets 1.
			for( int j = 0; j < n && j < questions.size(); j++ ){
				final int count = n - j;
				totalPolls += count;
				counter.add(questions.get(j), count);
			}
		}

		// If no model returned any question the counter is empty, the loop never divides by a zero
		// totalPolls, and both lists come back empty.
		final List<Double> scores = new ArrayList<Double>(counter.size());
		final List<WEAQuestion> questions = new ArrayList<WEAQuestion>(counter.size());
		for( final WEAQuestion question : counter.keySet() ){
			final double count = counter.getCount(question);
			// Dividing by totalPolls makes the scores of all voted questions add up to 1.
			scores.add(count/totalPolls);
			questions.add(question);
		}
		// evaluate takes position 0 of the question list as the chosen answer, so the order this
		// sort leaves decides accuracy.
		SortAlgorithm.BubbleSort(scores, questions);
		return new Pair<List<WEAQuestion>, List<Double>>(questions, scores);
	}
	
	/**
	 * Ranks every query in parallel and returns one triple per query holding the input question,
	 * its ranked questions and their scores. Batches append to the shared list as they complete,
	 * so the result order need not follow the order of queries.
	 */
	public static List<Triple<WEAQuestion, List<WEAQuestion>, List<Double>>> rank(
				final List<WEAQuestionCAS> queries,
				final int n,
				final int numThreads,
				final List<WEAReranker> usaaModels,
				final List<WEAReranker> jewelModels,
				final List<WEAReranker> allstateModels,
				final Map<String, Double> IDFScoreTable,
				final Set<String> ignoreWordsSet,
				final List<Indexer2<String>> indexers,
				final WordVectorAligner wordvec,
				final Set<String> featureSet,
				final boolean useMEAligner){
		final List<Triple<WEAQuestion, List<WEAQuestion>, List<Double>>> allResults = new ArrayList<Triple<WEAQuestion, List<WEAQuestion>, List<Double>>>(queries.size());
		// One permit makes the semaphore a mutual-exclusion lock around addAll on the shared
		// ArrayList, which is not safe for concurrent writers.
		final Semaphore semaphore = new Semaphore(1);
		// With 10 queries, 4 threads and a batchSize of 3, the batches are [0,3), [3,6), [6,9) and
		// [9,10); the clamp below trims the last one.
		final int batchSize = NumUtils.upperBound((float) queries.size() / (float) numThreads);
		final WorkQueue wq = new WorkQueue(numThreads);
		for( int i = 0; i < numThreads; i++ ){
			final int start = i * batchSize;
			// A thread whose start is past the end of the list gets no task at all.
			if( start < queries.size() ){
				int end = start + batchSize;
				if( end > queries.size() ) end = queries.size();
				final int fend = end;
				wq.execute(new Runnable(){
					@Override
					public void run() {
						// Each worker fills its own list and takes the lock only once, when
						// merging its whole batch.
						final List<Triple<WEAQuestion, List<WEAQuestion>, List<Double>>> batchResults = new ArrayList<Triple<WEAQuestion, List<WEAQuestion>, List<Double>>>(batchSize);
						for( int k = start; k < fend; k++ ){
							final WEAQuestionCAS curQuestion = queries.get(k);
							final List<WEAReranker> models;
							// The domain string picks the model list; any value other than the
							// three names throws and ends that worker's batch.
							final String domain = curQuestion.getInputQuestion().getDomain();
							if( domain.equals("usaa") ){
								models = usaaModels;
							}
							else if( domain.equals("jewel") ){
								models = jewelModels;
							}
							else if( domain.equals("allstate") ){
								models = allstateModels;
							}
							else{
								throw new RuntimeException("Unsupport domain: " + domain);
							}
							final Pair<List<WEAQuestion>, List<Double>> curResults = voteRankOneSentence(curQuestion, models, n, IDFScoreTable, ignoreWordsSet, indexers, wordvec, featureSet, useMEAligner);
							batchResults.add(new Triple<WEAQuestion, List<WEAQuestion>, List<Double>>(curQuestion.getInputQuestion(), curResults.getFirst(), curResults.getSecond()));
						}
						try {
							semaphore.acquire();
						} catch (InterruptedException e1) {
							e1.printStackTrace();
						}
						allResults.addAll(batchResults);
						semaphore.release();
					}
				});
			}
		}
		// allResults is returned only after wq.finishWork() returns.
		wq.finishWork();
		return allResults;
	}
	
	/**
	 * Computes top-1 accuracy in percent, printing one line per domain and one overall line, and
	 * returns the overall figure. A query counts as correct only when its first ranked question
	 * passes WEAQuestion.isRelevant; a null or empty ranking counts in the total but never as
	 * correct. For example, 8 usaa queries with 6 correct print 75.0 for that domain.
	 */
	public static double evaluate(List<Triple<WEAQuestion, List<WEAQuestion>, List<Double>>> triples){
		final Counter<String> totalCounter = new Counter<String>();
		final Counter<String> correctCounter = new Counter<String>();
		final int total = triples.size();
		int correct = 0;
		
		for( final Triple<WEAQuestion, List<WEAQuestion>, List<Double>> triple : triples ){
			final WEAQuestion query = triple.getFirst();
			final String domain = query.getDomain();
			totalCounter.add(domain);
			if( triple.getSecond() != null && !triple.getSecond().isEmpty() ){
				final WEAQuestion mostRelevant = triple.getSecond().get(0);
				boolean isRelevant = WEAQuestion.isRelevant(query, mostRelevant);
				if( isRelevant ){
					correctCounter.add(domain);
					correct++;
				}
			}
		}
		
		for( final String domain : totalCounter.keySet() ){
			final double domainTotal = totalCounter.getCount(domain);
			final double domainCorrect = correctCounter.getCount(domain);
			final double domainAccuracy = domainCorrect / domainTotal * 100;
			System.out.println(domain + " Accuracy:\t" + domainAccuracy + "\t" + domainTotal + "\t" + domainCorrect);
		}
		
		// With an empty triple list this is 0.0 / 0.0, so the double result is NaN rather than an
		// exception.
		final double Accuracy = (double)correct / (double)total * 100;
		System.out.println("Average Accuracy:\t" + Accuracy + "\t" + total + "\t" + correct);
		
		return Accuracy;
	}
	
	/**
	 * Uses the same contiguous batching as rank but one model per domain and no shared result
	 * list; whatever scoreOneQuestion records stays on each question object, which main writes out
	 * afterwards.
	 */
	public static void rescore(
			final List<WEAQuestionCAS> queries,
			final int numThreads,
			final WEAReranker usaaModel,
			final WEAReranker jewelModel,
			final WEAReranker allstateModel,
			final Map<String, Double> IDFScoreTable,
			final Set<String> ignoreWordsSet,
			final List<Indexer2<String>> indexers,
			final WordVectorAligner wordvec,
			final Set<String> featureSet,
			final boolean useMEAligner){
		final int batchSize = NumUtils.upperBound((float) queries.size() / (float) numThreads);
		final WorkQueue wq = new WorkQueue(numThreads);
		for( int i = 0; i < numThreads; i++ ){
			final int start = i * batchSize;
			if( start < queries.size() ){
				int end = start + batchSize;
				if( end > queries.size() ) end = queries.size();
				final int fend = end;
				wq.execute(new Runnable(){
					@Override
					public void run() {
						for( int k = start; k < fend; k++ ){
							final WEAQuestionCAS curQuestion = queries.get(k);
							final WEAReranker model;
							final String domain = curQuestion.getInputQuestion().getDomain();
							if( domain.equals("usaa") ){
								model = usaaModel;
							}
							else if( domain.equals("jewel") ){
								model = jewelModel;
							}
							else if( domain.equals("allstate") ){
								model = allstateModel;
							}
							else{
								// As in rank, any domain other than the three names throws inside
								// the worker.
								throw new RuntimeException("Unsupport domain: " + domain);
							}
							WEAReranker.scoreOneQuestion(curQuestion, model, useMEAligner, wordvec, IDFScoreTable, ignoreWordsSet, indexers, featureSet, null);
						}
					}
				});
			}
		}
		wq.finishWork();
	}
	
	/**
	 * Sets every alignment annotation and the feature vector of each candidate to null; main calls
	 * it in rescore mode when -plain is given, before writing the questions out.
	 */
	public static void clearAnnotations( List<WEAQuestionCAS> devQuestions ){
		for( final WEAQuestionCAS cas : devQuestions ){
			for( final WEACandidateCAS candidate : cas.getRelevantQuestions() ){
				candidate.setWordAlignments(null);
				candidate.setBinaryDepAlignments(null);
				candidate.setSiblingAlignments(null);
				candidate.setGrandchildAlignments(null);
				candidate.setBigramAlignments(null);
				candidate.setTrigramAlignments(null);
				candidate.setFourgramAlignments(null);
				candidate.setFeatureVectors(null);
				candidate.setMEAlignment(null);
				candidate.setMEAlignments(null);
			}
		}
	}
	
	/**
	 * Zero or a negative value is replaced in main by the number of available processors.
	 */
	@Option(name = "-numThreads")
	int numThreads = 0;
	
	@Option(name = "-idf")
	String idfPath = "/nls/p/1193/ws/ws/watson/wea_data/competition4/preprocessed/IDF/combine.idf";
	
	@Option(name = "-wordvec")
	String wordvecPath = "/5mb/d/bolt-zh/user1/1193/ws/watson/wea_data/competition4/preprocessed/word2vec/WEA_english_vectors_300.bin";
	
	@Option(name = "-wordvecType")
	String wordvecType = "word2vec";
	
	@Option(name = "-stop")
	String funtionalWordPath = "/nls/p/1193/ws/ws/watson/wea_data/common/en.spont";
	
	@Option(name = "-dev")
	String devPath = "/5mb/d/bolt-zh/user1/1193/ws/watson/wea_data/competition4/preprocessed/search/data/dev1.question.dependency.xml";
	
	/**
	 * Colon-separated feature names; main splits them into a sorted set, so duplicates collapse.
	 */
	@Option(name = "-featureType")
	String featureType = "forwardword:reverseword:binarydep:sibling:grandchild:bigram:trigram:fourgram:extra";
	
	/**
	 * Has no default and must be given; readModels calls contains on it and accepts either a
	 * single path or prefix:count pairs.
	 */
	@Option(name = "-usaaModel")
	String usaaModelPath;
	
	@Option(name = "-jewelModel")
	String jewelModelPath;
	
	@Option(name = "-allstateModel")
	String allstateModelPath;
	
	/**
	 * Only "eval" and "rescore" do any work; any other value still loads every resource and model,
	 * then just prints DONE.
	 */
	@Option(name = "-mode")
	String mode = "eval";
	
	/**
	 * Used as n in the vote; in eval mode zero or a negative value becomes Integer.MAX_VALUE,
	 * which removes the cut-off.
	 */
	@Option(name = "-top")
	int topK = 5;
	
	/**
	 * Read only in rescore mode, as the destination for the rescored questions.
	 */
	@Option(name = "-out")
	String outPath;
	
	@Option(name = "-useMEAligner")
	boolean useMEAligner = false;
	
	@Option(name = "-plain")
	boolean plain = false;
	
	@Option(name = "-wordPair")
	String wordPairPath = "/nls/p/1193/ws/ws/watson/wea_data/competition4/preprocessed/search/similarSentence/newFiles/wordpair";
	@Option(name = "-bigramTable")
	String bigramTablePath	= "/nls/p/1172/ws/competition4/clusters/bigram.featsfromclusters.top200.idf";
	@Option(name = "-matchedWord")
	String matchedWordPath 	= "/nls/p/1193/ws/ws/watson/wea_data/competition4/preprocessed/search/similarSentence/newFiles/binaryFeatures/matchedWord";
	@Option(name = "-matchedBigram")
	String matchedBigramPath = "/nls/p/1193/ws/ws/watson/wea_data/competition4/preprocessed/search/similarSentence/newFiles/binaryFeatures/matchedBigram";
	@Option(name = "-matchedBinDep")
	String matchedBinDepPath = "/nls/p/1193/ws/ws/watson/wea_data/competition4/preprocessed/search/similarSentence/newFiles/binaryFeatures/matchedBinDep";
	
	// binary selection features from target
	@Option(name = "-matchedWordTarget")
	String matchedWordTargetPath 	= "/nls/p/1193/ws/ws/watson/wea_data/competition4/preprocessed/search/similarSentence/newFiles/binaryFeatures/target.matchedWord";
	@Option(name = "-matchedBigramTarget")
	String matchedBigramTargetPath 	= "/nls/p/1193/ws/ws/watson/wea_data/competition4/preprocessed/search/similarSentence/newFiles/binaryFeatures/target.matchedBigram";
	@Option(name = "-matchedBinDepTarget")
	String matchedBinDepTargetPath 	= "/nls/p/1193/ws/ws/watson/wea_data/competition4/preprocessed/search/similarSentence/newFiles/binaryFeatures/target.matchedBinDep";
	
	@Option(name = "-miss")
	String missWordPath = "/nls/p/1193/ws/ws/watson/wea_data/competition4/preprocessed/search/similarSentence/newFiles/binaryFeatures/miss";
	
	/**
	 * Checked with String.contains, so each keyword keeps its indexer when it appears anywhere in
	 * the string; the default has no "miss", so the miss-word indexer is cleared unless the value
	 * is changed.
	 */
	@Option(name = "-binaryFeature")
	String binaryFeature = "wordalign:bigramIDF:wordsel:bigramsel:bindepsel:tgtw:tgtbi:tgtdep";
	
	public static void main( String[] args ) throws IOException, ClassNotFoundException {
		final QARerankSystemForCompetition4 options = new QARerankSystemForCompetition4();
		final CmdLineParser cmdParser = new CmdLineParser(options);
		try {
			cmdParser.parseArgument(args);
		} catch (CmdLineException e) {
			e.printStackTrace();
			System.out.println("---------------QARerank System For Competition #4---------------");
			System.out.println("Usages:");
			cmdParser.printUsage(System.out);
			System.out.println("----------------------------------------------------------------------");
			System.exit(-1);
		}
		
        // The runtime name, the raw arguments and the current time are printed first so each log
        // can be matched to its run.
        String name = ManagementFactory.getRuntimeMXBean().getName();
        System.out.println(name);
        for( int i = 0; i < args.length; i++ ){
        	System.out.print(args[i] + " ");
        }
        System.out.println();
        Date date = new Date();
        String str = String.format("Current Date/Time : %tc", date ); 
        System.out.println(str);
        // A -numThreads value above zero is used as given; otherwise the processor count is used.
        if (options.numThreads <= 0)
            options.numThreads = Runtime.getRuntime().availableProcessors();
		System.out.println("Current available processors: " + options.numThreads);
        
        // The TreeSet removes duplicate names from featureType.
        final Set<String> featureSet = new TreeSet<String>();
        final String[] tmps = options.featureType.split(":");
        for( final String f : tmps ){
        	featureSet.add(f);
        }
        
		System.out.print("Building word IDF table ... ");
		final Map<String, Double> IDFScoreTable = ExternalResourceReader.readIDFTable( options.idfPath );
		System.out.println("DONE!");
		
		System.out.print("Loading word vector ... ");
		final WordVectorAligner wordvec = new WordVectorAligner(options.wordvecPath, options.wordvecType);
		System.out.println("DONE!");
		
		final Set<String> ignoreWordsSet = ExternalResourceReader.readStopWordsSet(options.funtionalWordPath);
		final Indexer2<String> wordPairIndexer = ExternalResourceReader.readInexer(options.wordPairPath);
		// A disabled indexer is still read from its file and then cleared rather than dropped, so
		// it keeps its slot in the indexers list.
		if( !options.binaryFeature.contains("wordalign") ) wordPairIndexer.clear();
		final Indexer2<String> bigramTable = ExternalResourceReader.readBigramTable(options.bigramTablePath);
		if( !options.binaryFeature.contains("bigramIDF") ) bigramTable.clear();
		
		final Indexer2<String> matchedWordIndexer = ExternalResourceReader.readInexer(options.matchedWordPath);
		if( !options.binaryFeature.contains("wordsel") ) matchedWordIndexer.clear();
		final Indexer2<String> matchedBigramIndexer = ExternalResourceReader.readInexer(options.matchedBigramPath);
		if( !options.binaryFeature.contains("bigramsel") ) matchedBigramIndexer.clear();
		final Indexer2<String> matchedBinDepIndexer = ExternalResourceReader.readInexer(options.matchedBinDepPath);
		if( !options.binaryFeature.contains("bindepsel") ) matchedBinDepIndexer.clear();
		
		final Indexer2<String> matchedWordTargetIndexer = ExternalResourceReader.readInexer(options.matchedWordTargetPath);
		if( !options.binaryFeature.contains("tgtw") ) matchedWordTargetIndexer.clear();
		final Indexer2<String> matchedBigramTargetIndexer = ExternalResourceReader.readInexer(options.matchedBigramTargetPath);
		if( !options.binaryFeature.contains("tgtbi") ) matchedBigramTargetIndexer.clear();
		final Indexer2<String> matchedBinDepTargetIndexer = ExternalResourceReader.readInexer(options.matchedBinDepTargetPath);
		if( !options.binaryFeature.contains("tgtdep") ) matchedBinDepTargetIndexer.clear();
		
		final Indexer2<String> missWordIndexer = ExternalResourceReader.readInexer(options.missWordPath);
		if( !options.binaryFeature.contains("miss") ) missWordIndexer.clear();
		
		// The order of these adds fixes each resource's position in the list handed to feature
		// building, so new entries belong at the end.
		final List<Indexer2<String>> indexers = new ArrayList<Indexer2<String>>();
		indexers.add(wordPairIndexer );
		indexers.add(bigramTable);
		indexers.add(matchedWordIndexer);
		indexers.add(matchedBigramIndexer);
		indexers.add(matchedBinDepIndexer);
		indexers.add(matchedWordTargetIndexer);
		indexers.add(matchedBigramTargetIndexer);
		indexers.add(matchedBinDepTargetIndexer);
		indexers.add(missWordIndexer);
		indexers.add(new Indexer2<String>()); // all word pairs, filled by none here
		
		// Questions are read before the models, and all three model lists are loaded in either
		// mode.
		final List<WEAQuestionCAS> devQuestions = WEAQuestionCAS.readAllCAS( options.devPath );
		System.out.println("devQuestion Size is: " + devQuestions.size());
		
		final List<WEAReranker> usaaModels = readModels(options.usaaModelPath);
		final List<WEAReranker> jewelModels = readModels(options.jewelModelPath);
		final List<WEAReranker> allstateModels = readModels(options.allstateModelPath);
		
		if( options.mode.equals("eval") ){
			// The change to topK is made only in eval mode, right before it is passed as n.
			if( options.topK <= 0 ) options.topK = Integer.MAX_VALUE;
			System.out.print("Ranking ... ");
			final List<Triple<WEAQuestion, List<WEAQuestion>, List<Double>>> triples = rank(devQuestions, options.topK, options.numThreads, usaaModels, jewelModels, allstateModels, IDFScoreTable, ignoreWordsSet, indexers, wordvec, featureSet, options.useMEAligner);
			System.out.println("DONE!");
			evaluate(triples);
		}
		else if( options.mode.equals("rescore") ){
			// Only the first model of each domain's list is used here, so a prefix:count spec
			// loads folds that rescore never reads.
			rescore(devQuestions, options.numThreads, usaaModels.get(0), jewelModels.get(0), allstateModels.get(0), IDFScoreTable, ignoreWordsSet, indexers, wordvec, featureSet, options.useMEAligner);
			if( options.plain ){
				clearAnnotations(devQuestions);
			}
			// If -plain was set, clearAnnotations has already nulled every candidate's alignments
			// and feature vectors before this write.
			WEAQuestionCAS.outputAllCAS(devQuestions, options.outPath);
		}
		
		System.out.println("DONE!");
	}
}
