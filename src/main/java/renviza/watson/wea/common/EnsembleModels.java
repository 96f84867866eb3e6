/*
 * Scores an ensemble of ranking models on dev questions. main parses the options and reads the IDF
 * table, word vectors, stop words and train/dev questions. It then extracts one candidate list
 * with feature vectors per dev question and loads each model fold, printing each model's own
 * accuracy. It finishes by scoring the whole ensemble with "average" and with "vote-1" to
 * "vote-4". evaluate shares out the samples across worker threads, and rankOneSentence picks the
 * combining rule from the type string.
 */
package renviza.watson.wea.common;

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
import renviza.datastructure.Pair;
import renviza.datastructure.SortAlgorithm;
import renviza.threads.WorkQueue;
import renviza.util.IOUtils;
import renviza.util.NumUtils;
import renviza.watson.WordVectorAligner;

public class EnsembleModels {

	
	/**
	 * Splits allPairs into contiguous batches, one per thread, and counts the questions whose
	 * top-ranked candidate is relevant. Threads whose start index falls past the end get no task,
	 * and the last batch is clipped to the list size. The result is a percentage: 37 hits out of
	 * 50 pairs gives 74.0, and an empty list gives 0.0/0, which is NaN.
	 */
	public static double evaluate(
			final List<Pair<WEAQuestion, List<Pair<WEAQuestion, double[]>>>> allPairs, int numThreads, 
			final List<OnlyConsiderQuestions> models, final String type, final int n) {
		// A one-element array lets the anonymous Runnables update a count that a final local could
		// not hold directly.
		final int[] correct = new int[1];
		correct[0] = 0;
		// One permit, so only one worker at a time increments correct[0].
		final Semaphore semaphore = new Semaphore(1);
		final int batchSize = NumUtils.upperBound((float)allPairs.size()/numThreads);
		
		WorkQueue wq = new WorkQueue(numThreads);
		for (int i=0; i<numThreads; i++) {
			final int start = i*batchSize;
			if (start < allPairs.size()) {
				
				int end = start + batchSize;
				if (end > allPairs.size())
					end = allPairs.size();
				
				final int fend = end;
				wq.execute(new Runnable() {
					
					@Override
					public void run() {
						for (int k=start; k<fend; k++) {
							Pair<WEAQuestion, List<Pair<WEAQuestion, double[]>>> curPair = allPairs.get(k);
							WEAQuestion curQuestion = curPair.getFirst();
							
							// Only the first entry of the combined ranking is checked, so this
							// measures top-1 accuracy.
							WEAQuestion mostRelevantSentence = rankOneSentence(curPair.getSecond(), models, type, n).get(0);
							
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
		}
		// The count is read only after finishWork returns.
		wq.finishWork();
		
		return (double)correct[0]/allPairs.size()*100;
		
	}
	
	/**
	 * "average" averages model scores. Any type starting with "vote" uses ranked voting, with the
	 * factor taken from the text after the first '-': "vote-3" gives 3 and plain "vote" gives 1. A
	 * non-numeric suffix throws NumberFormatException, and every other type returns null.
	 */
	public static List<WEAQuestion> rankOneSentence(
			List<Pair<WEAQuestion, double[]>> candidates, 
			List<OnlyConsiderQuestions> models, String type,
			int n) {
		if (type.equals("average")) {
			return averageRankOneSentence(candidates, models, n);
		} else if (type.startsWith("vote")) {
			int factor = 1;
			if (type.contains("-")) {
				String[] tmps = type.split("-");
				factor = Integer.valueOf(tmps[1]);
			}
			return voteRankOneSentence(candidates, models, n, factor);
		} else {
			return null;
		}
	}
	
	/**
	 * Each candidate's score is the mean of all models' scores on its feature vector, so an empty
	 * model list yields NaN. Scores and candidates are sorted together so their positions stay
	 * aligned. The first n candidates are then taken, or all of them if there are fewer than n.
	 */
	public static List<WEAQuestion> averageRankOneSentence(
			List<Pair<WEAQuestion, double[]>> candidates, 
			List<OnlyConsiderQuestions> models,
			int n) {
		List<Double> scores = new ArrayList<Double>(candidates.size());
		for (Pair<WEAQuestion, double[]> pair:candidates) {
			double[] features = pair.getSecond();
			double score = 0;
			for (int i=0; i<models.size(); i++) {
				score += models.get(i).score(features);
			}
			scores.add(score/models.size());
		}
		SortAlgorithm.BubbleSort(scores, candidates);
		List<WEAQuestion> results = new ArrayList<WEAQuestion>(n);
		for (int i=0; i<n && i<candidates.size(); i++) {
			results.add(candidates.get(i).getFirst());
		}
		return results;
	}
	
	/**
	 * Each model ranks the candidates, and the item at position j within its top n earns
	 * factor*(n-j) points. With n=5 and factor=2, first place earns 10 and fifth earns 2. Points
	 * from all models are summed per question, and every question that got points is returned
	 * sorted by its total, without cutting the list to n.
	 */
	public static List<WEAQuestion> voteRankOneSentence(
			List<Pair<WEAQuestion, double[]>> candidates, 
			List<OnlyConsiderQuestions> models,
			int n,
			int factor) {
		Counter<WEAQuestion> counter = new Counter<WEAQuestion>();
		for (int i=0; i<models.size(); i++) {
			OnlyConsiderQuestions curModel = models.get(i);
			List<WEAQuestion> questions = curModel.rankOneSentence(candidates, n);
			for (int j=0; j<n && j<questions.size(); j++) {
				int count = factor*(n-j);
				counter.add(questions.get(j), count);
			}
		}
		
		
		// The counter is flattened into two parallel lists so the same joint sort used for
		// averaging can order them.
		List<Double> scores = new ArrayList<Double>(counter.size());
		List<WEAQuestion> questions = new ArrayList<WEAQuestion>(counter.size());
		
		for (WEAQuestion question:counter.keySet()) {
			double count = counter.getCount(question);
			scores.add(count);
			questions.add(question);
		}
		
		
		SortAlgorithm.BubbleSort(scores, questions);
		
		
		return questions;
	}
	
	/**
	 * A value of zero or below is replaced by the processor count in main.
	 */
	@Option(name="-numThreads")
	int numThreads = 0;
	
	@Option(name="-idf")
	String idfPath = "/nls/p/1193/ws/ws/watson/wea_data/competition4/preprocessed/IDF/combine.idf";
	
	@Option(name="-wordvec")
	String wordvecPath = "/5mb/d/bolt-zh/jdoe/1193/ws/watson/wea_data/competition4/preprocessed/word2vec/WEA_english_vectors_300.bin";
	
	@Option(name="-wordvecType")
	String wordvecType = "word2vec";
	
	@Option(name="-stop")
	String funtionalWordPath = "/nls/p/1193/ws/ws/watson/wea_data/common/en.spont";
	
	@Option(name="-train")
	String trainPath = "/5mb/d/bolt-zh/jdoe/1193/ws/watson/wea_data/competition4/preprocessed/search/data/train.question.dependency.xml";
	
	@Option(name="-dev")
	String devPath = "/5mb/d/bolt-zh/jdoe/1193/ws/watson/wea_data/competition4/preprocessed/search/data/dev1.question.dependency.xml";
	
	@Option(name="-hiddenSize")
	int hiddenSize = 0;
	
	@Option(name="-alpha")
	double alpha = 0.1;
	
	@Option(name="-beta")
	double beta = 1e-07;
	
	@Option(name="-Iter")
	int iterations = 20;
	
	// colon-separated pairs of model prefix and fold count
	@Option(name="-model")
	String modelPath = "/nls/p/1193/ws/ws/watson/wea_data/competition4/preprocessed/search/CNN/model.onlyQuestion.gz";
	
	/**
	 * Colon-separated feature names, split into a set in main and passed to feature extraction.
	 */
	@Option(name="-featureType")
	String featureType = "forwardword:reverseword:binarydep:sibling:grandchild:bigram:trigram:fourgram:extra";
	
	/**
	 * Domain filter passed with the dev file; trainDomain is passed with the train file.
	 */
	@Option(name="-domain")
	String domain = null;
	
	@Option(name="-trainDomain")
	String trainDomain = null;
	
	/**
	 * Order matters: the IDF table, word vectors and stop words must be loaded before feature
	 * extraction, and the features must exist before models can be scaled and evaluated.
	 */
	public static void main(String[] args) throws IOException, ClassNotFoundException {
		EnsembleModels options = new EnsembleModels();
		
		
		CmdLineParser cmdParser = new CmdLineParser(options);
		try {
			cmdParser.parseArgument(args);
		} catch (CmdLineException e) {
			e.printStackTrace();
			
			System.out.println("---------------Convo Model Tookit---------------");
			System.out.println("Usages:");
			cmdParser.printUsage(System.out);
			System.out.println("----------------------------------------------------------------------");
			
			// A parse failure prints the usage and exits with status -1 before any resource is
			// loaded.
			System.exit(-1);
		}
		// Prints the runtime name, the arguments and the current time so the run can be identified
		// in the log.
		String name = ManagementFactory.getRuntimeMXBean().getName();
		System.out.println(name);
		for (int i=0; i<args.length; i++)
			System.out.print(args[i]+" ");
		System.out.println();
		Date date = new Date();
		String dateText = String.format("Current Date/Time : %tc", date);
		System.out.println(dateText);
		
		// A -numThreads value above zero is used as given; otherwise the processor count is used.
		if (options.numThreads <= 0)
			options.numThreads = Runtime.getRuntime().availableProcessors();
		System.out.println("Current available processors: "+options.numThreads);
		
		// A TreeSet drops duplicate feature names.
		Set<String> featureSet = new TreeSet<String>();
		
		String[] tmps = options.featureType.split(":"); 
		for (String f:tmps)
			featureSet.add(f);
		
		
		System.out.print("Building word IDF table ... ");
		Map<String, Double> IDFScoreTable = ExternalResourceReader.readIDFTable(options.idfPath);
		System.out.println("DONE!");
		
		System.out.print("Loading word vector ... ");
		WordVectorAligner wordvec = new WordVectorAligner(options.wordvecPath, options.wordvecType);
		System.out.println("DONE!");
		
		Set<String> ignoreWordsSet = ExternalResourceReader.readStopWordsSet(options.funtionalWordPath);
		
		List<WEAQuestion> trainQuestions = NewXmlIOUtils2SupportDependency.readWEAQuestionsFromXMLFile(options.trainPath, options.trainDomain);
		System.out.println("trainQuestion Size is: "+trainQuestions.size());
		
		List<WEAQuestion> devQuestions = NewXmlIOUtils2SupportDependency.readWEAQuestionsFromXMLFile(options.devPath, options.domain);
		System.out.println("devQuestion Size is: "+devQuestions.size());
		
		
		System.out.print("Extract features ... ");
		List<Pair<WEAQuestion, List<Pair<WEAQuestion, double[]>>>> allSamples = OnlyConsiderQuestions.extractFeatures(devQuestions, trainQuestions, 
				options.numThreads, IDFScoreTable, ignoreWordsSet, wordvec, false, featureSet, false, null);
		System.out.println("DONE!");
		
		
		List<OnlyConsiderQuestions> models = new ArrayList<OnlyConsiderQuestions>();
		
		
		// The option is read as prefix/count pairs: "a:3:b:2" loads a.0.gz, a.1.gz, a.2.gz, b.0.gz
		// and b.1.gz. Because the loop runs tmps.length/2 times, an unpaired trailing element is
		// ignored.
		tmps = options.modelPath.split(":");
		String outString = null;
		boolean isScaled = false;
		for (int i=0; i<tmps.length/2; i++) {
			String modelPrefix = tmps[i*2];
			int fold = Integer.valueOf(tmps[i*2+1]);
			for (int k=0; k<fold; k++) {
				String modelPath = modelPrefix + "."+k+".gz";
				System.out.print("Loading model from "+modelPath+" ... ");
				OnlyConsiderQuestions model = (OnlyConsiderQuestions) IOUtils.readObjFile(modelPath);
				System.out.println("DONE!");
				
				models.add(model);
				
				// scale is called once, with the first loaded model, on the shared samples before
				// any evaluation.
				if (!isScaled) {
					System.out.print("scaling ... ");
					model.scale(allSamples);
					System.out.println("DONE!");
					isScaled = true;
				}
				
				double accuracy = model.evaluate(allSamples, options.numThreads);
				System.out.println("Accuracy is: "+accuracy);
				// Per-model accuracies are collected one per line and printed together after
				// loading.
				if (outString == null)
					outString = accuracy+"";
				else 
					outString = outString + "\n" + accuracy;
			}
		}
		
		System.out.println(outString);
		
		
		// Ensemble runs use the top 5 of each ranking.
		double accuracy = evaluate(allSamples, options.numThreads, models, "average", 5);
		System.out.println("Average Accuracy is: "+accuracy);
		
		// Votes with factors 1 through 4, each weighting positions as factor*(5-j).
		for (int i=1; i<5; i++) {
			accuracy = evaluate(allSamples, options.numThreads, models, "vote-"+i, 5);
			System.out.println("vote"+i+" Accuracy is: "+accuracy);
		}
		
		
		System.out.println("DONE!");
	}

}
