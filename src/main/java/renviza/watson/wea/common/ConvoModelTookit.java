/*
 * Command-line driver for a convolutional question-answer ranking model, plus helpers that enrich
 * answer candidates using several worker threads. main fills the args4j-annotated fields of an
 * instance, settles the thread count, turns the feature-set string into a list of feature indices,
 * then branches on the mode. Train mode reads, filters, prunes and optionally scales the train and
 * dev sets, can append sentence vectors, then trains and serializes the model. Eval and test modes
 * load a serialized model and prepare the test set the same way, and test mode also ranks,
 * annotates alignments and writes output. The two parallel helpers split the question list into
 * contiguous batches, one per thread, and change the shared question objects in place.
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

import renviza.threads.WorkQueue;
import renviza.util.IOUtils;
import renviza.util.NumUtils;
import renviza.watson.WordVectorAligner;
import renviza.watson.wea.competition4.WEAQALinearModel;

/**
 * In the multi-tread case, WEAQuestion type is passed in by reference. Therefore, updating to these question
 * objects will take effect without explicitly assign the new object back to question list.
 * 
 */
public class ConvoModelTookit{

	/**
	 * Appends a sentence vector to every candidate of every question, spreading the questions over
	 * numThreads tasks. Results are written into the question objects themselves, so the caller's
	 * list shows them without any reassignment.
	 */
	public static void calculateSentenceVectorForQAPair(final List<WEAQuestion> testQuestions, int numThreads,
			final Map<String, Double> IDFScoreTable, final Set<String> ignoreWordsSet, final WordVectorAligner wordvec){
		System.out.println("Start annotating ...");
		// The batch size comes from size divided by numThreads. For example, with 10 questions and
		// a batch of 3, thread i covers [3i, 3i+3): the ranges are [0,3), [3,6), [6,9) and [9,10).
		int batchSize = NumUtils.upperBound((float) testQuestions.size() / numThreads);
		WorkQueue wq = new WorkQueue(numThreads);
		for (int i = 0; i < numThreads; i++) {
			final int start = i * batchSize;
			int end = start + batchSize;
			// When the batch size times the thread count exceeds the list size, the last range is
			// cut at the list end. Later starts can pass the end entirely: with 9 questions, 8
			// threads and a batch of 2, thread 5 starts at 10, end clamps to 9, and its loop never
			// runs.
			if (end > testQuestions.size()) {
				end = testQuestions.size();
			}
			// The anonymous Runnable can only capture effectively final locals, and end is
			// reassigned above, so its final value is copied here.
			final int finalEnd = end;
			wq.execute(new Runnable() {
				@Override
				public void run() {
					// Ranges do not overlap, so no two tasks touch the same question.
					for (int k = start; k < finalEnd; k++) {
						WEAQuestion curQuestion = testQuestions.get(k);
						calculateSentenceVector(curQuestion, IDFScoreTable, ignoreWordsSet, wordvec);
					}
				}
			});
		}
		// The start and end messages bracket all the queued work.
		wq.finishWork();
		System.out.println("End annotating.");
	}

	/**
	 * For each candidate, builds an aligned word-vector representation of the question text
	 * against the candidate's question text, and appends it after the existing features. For
	 * example, 20 features plus a 300-value vector give a 320-value array, with the old features
	 * at 0–19 and the new values at 20–319. Calling this twice on the same question appends twice.
	 */
	public static void calculateSentenceVector(WEAQuestion testQuestion, Map<String, Double> IDFScoreTable,
			Set<String> ignoreWordsSet, WordVectorAligner wordvec){
		for (WEAAnswerCandidate candidate : testQuestion.getAnswerCandidates()) {
			double[] fv = candidate.getFeatureVector();
			double[] vector = GenerateCandidateAndFeaturesWithBigramDependencyRelation.getAlignedWordVectors(
					testQuestion.getQuestionText(), candidate.getQuestionText(), IDFScoreTable, ignoreWordsSet, wordvec);
			// A new array is built and set on the candidate rather than growing the old one,
			// because Java arrays have a fixed length.
			double[] newfv = new double[fv.length + vector.length];
			System.arraycopy(fv, 0, newfv, 0, fv.length);
			System.arraycopy(vector, 0, newfv, fv.length, vector.length);
			candidate.setFeatureVector(newfv);
		}
	}

	/**
	 * Uses the same contiguous per-thread batching as calculateSentenceVectorForQAPair, but runs
	 * annodateAlignment on each question with the shared alignment map.
	 */
	public static void annotateAlignment(final List<WEAQuestion> testQuestions, int numThreads,
			final Map<String, Double> IDFScoreTable, final Set<String> ignoreWordsSet, final WordVectorAligner wordvec,
			final Map<String, String> questionPair_alignment_map){
		System.out.println("Start annotating ...");
		int batchSize = NumUtils.upperBound((float) testQuestions.size() / numThreads);
		WorkQueue wq = new WorkQueue(numThreads);
		for (int i = 0; i < numThreads; i++) {
			final int start = i * batchSize;
			int end = start + batchSize;
			if (end > testQuestions.size()) {
				end = testQuestions.size();
			}
			final int finalEnd = end;
			wq.execute(new Runnable() {
				@Override
				public void run() {
					for (int k = start; k < finalEnd; k++) {
						WEAQuestion curQuestion = testQuestions.get(k);
						annodateAlignment(curQuestion, IDFScoreTable, ignoreWordsSet, wordvec, questionPair_alignment_map);
					}
				}
			});
		}
		wq.finishWork();
		System.out.println("End annotating.");
	}

	/**
	 * This method is similar to calculateSentenceVector
	 * 
	 * @param question
	 * @param IDFScoreTable
	 * @param ignoreWordsSet
	 * @param wordvec
	 * @param questionPair_alignment_map
	 */
	public static void annodateAlignment(WEAQuestion question, Map<String, Double> IDFScoreTable,
			Set<String> ignoreWordsSet, WordVectorAligner wordvec, Map<String, String> questionPair_alignment_map){
		// Walks the candidates in their stored order. Every candidate up to and including the
		// first one with polarity "1" is annotated; after that, only further polarity "1"
		// candidates are. For example, polarities 0,0,1,0,1,0 annotate positions 0, 1, 2 and 4.
		boolean isCorrectFound = false;
		for (WEAAnswerCandidate candidate : question.getAnswerCandidates()) {
			boolean isOutput = true;
			if (isCorrectFound) {
				if (!candidate.getPolarity().equals("1"))
					isOutput = false;
			}
			if (!isOutput)
				continue;

			GenerateCandidateAndFeaturesWithBigramDependencyRelation.annotateOneQAPair(question, candidate, IDFScoreTable,
					ignoreWordsSet, wordvec, questionPair_alignment_map);

			// The flag is set after annotating, so the first correct candidate is itself
			// annotated.
			if (candidate.getPolarity().equals("1"))
				isCorrectFound = true;
		}
	}

	/**
	 * main acts on "train", "eval", "test", "compare" and "dumpoutModel"; any other value skips
	 * every branch and only prints the final DONE.
	 */
	@Option(name = "-mode")
	String mode = "train";

	@Option(name = "-config")
	String configPath = "/nls/p/1193/ws/ws/watson/wea_data/competition4/preprocessed/search/CNN/net.config";

	@Option(name = "-isScale")
	boolean isScale = false;

	@Option(name = "-scaleType")
	String scaleType = "rescaling";

	@Option(name = "-isAddSentVec")
	boolean isAddSentenceVector = false;

	@Option(name = "-train")
	String trainPath = "/nls/p/1193/ws/ws/watson/wea_data/competition4/preprocessed/search/spj/output/train/train_onlyQuestion.fv";

	/**
	 * A fold value of -1 reads a single XML file through WEAQuestionSetReader; any other value
	 * goes to the multi-file reader with this count. The same rule holds for devFold and testFold.
	 */
	@Option(name = "-trainFold")
	public int trainFold = 30;

	@Option(name = "-dev")
	String devPath = "/nls/p/1193/ws/ws/watson/wea_data/competition4/preprocessed/search/spj/output/dev/dev_onlyQuestion.fv";

	@Option(name = "-devFold")
	public int devFold = 20;

	/**
	 * A value of 0 or less is replaced in main by the number of available processors.
	 */
	@Option(name = "-numThreads")
	public int numThreads = 0;

	@Option(name = "-alpha")
	public double alpha = 0.1; // learning rate

	@Option(name = "-beta")
	public double beta = 1e-7; // regularization term coefficient

	/**
	 * Together with pretrainIterations, alpha and beta, this is passed to ConvoModel.train in
	 * train mode only.
	 */
	@Option(name = "-Iter")
	public int iterations = 20; // total training iterations

	@Option(name = "-pretrainIter")
	public int pretrainIterations = 10; // pretraining iterations

	@Option(name = "-model")
	public String modelPath = "/nls/p/1193/ws/ws/watson/wea_data/competition4/preprocessed/search/CNN/model.gz";

	@Option(name = "-domain")
	public String domain = null;

	/**
	 * A comma-separated list of indices and inclusive ranges. For example, "5,1-3,2" becomes
	 * [5,1,2,3]. When this field is left null, the activated list stays null as well.
	 */
	@Option(name = "-featureSet")
	public String featureSet; // set by numbers separated by comma

	@Option(name = "-test")
	String testInPath = "/nls/p/1193/ws/ws/watson/wea_data/competition4/preprocessed/search/spj/output/dev/dev_onlyQuestion.fv";

	@Option(name = "-testFold")
	public int testFold = 20;

	@Option(name = "-out")
	public String outPath = "/nls/p/1193/ws/ws/watson/wea_data/competition4/preprocessed/search/CNN/rank.out";

	@Option(name = "-idf")
	public String idfPath = "/nls/p/1193/ws/ws/watson/wea_data/competition4/preprocessed/IDF/combine.idf";

	@Option(name = "-wordvec")
	public String wordvecPath = "/nls/p/1193/ws/ws/word2vec/data/download/glove.42B.300d.txt.gz";

	/**
	 * Only test mode passes this to the WordVectorAligner constructor; train mode uses the
	 * single-argument constructor.
	 */
	@Option(name = "-wordvecType")
	public String wordvecType = "glove"; // by default use "glove" format

	@Option(name = "-stop")
	public String funtionalWordPath = "/nls/p/1193/ws/ws/watson/wea_data/common/en.spont";

	/**
	 * rank1Path, rank2Path and compareOutPath are read only in compare mode.
	 */
	@Option(name = "-rank1")
	String rank1Path;

	@Option(name = "-rank2")
	String rank2Path;

	@Option(name = "-compareOut")
	String compareOutPath;

	/**
	 * The three alignment paths are read only in test mode.
	 */
	@Option(name = "-srcAlign")
	public String srcAlignPath = "/5mb/d/bolt-zh/user1/1193/ws/watson/wea_data/competition4/IR/alignment/ForMEAligner.src";

	@Option(name = "-tgtAlign")
	public String tgtAlignPath = "/5mb/d/bolt-zh/user1/1193/ws/watson/wea_data/competition4/IR/alignment/ForMEAligner.tgt";

	@Option(name = "-align")
	public String alignPath = "/5mb/d/bolt-zh/user1/1193/ws/watson/wea_data/competition4/IR/alignment/ForMEAligner.src.align.20150312";

	/**
	 * A fixed-path training run that takes no arguments. It trains on one fold with no dev set, 1
	 * iteration, 0 pretraining iterations, 1 thread, and 0.1 for both alpha and beta, following
	 * the argument order used in main. The trained model is neither saved nor returned.
	 */
	public static void main1(String[] args) throws IOException{
		String configPath = "/nls/p/1193/ws/ws/watson/wea_data/competition4/preprocessed/search/CNN/net.config";
		String trainPath = "/nls/p/1193/ws/ws/watson/wea_data/competition4/preprocessed/search/spj/output/dev/dev_onlyQuestion.fv";
		int trainFold = 1;
		List<WEAQuestion> trainSet = NewXmlIOUtils2SupportDependency.readQuestionsFromSeveralXMLFiles(trainPath, trainFold);
		ConvoModel model = new ConvoModel(configPath);
		System.out.println(model.toString());

		model.train(trainSet, null, 1, 0, 1, 0.1, 0.1);
	}
	
	/**
	 * Fields of this instance act as the parsed options; main mutates numThreads before use.
	 */
	public static void main(String[] args) throws IOException, ClassNotFoundException{
		ConvoModelTookit options = new ConvoModelTookit();
		CmdLineParser cmdParser = new CmdLineParser(options);

		try {
			// A parse error prints the stack trace and usage, then exits with status -1, so
			// nothing below runs.
			cmdParser.parseArgument(args);
		} catch (CmdLineException e) {
			e.printStackTrace();
			System.out.println("---------------Convo Model Tookit---------------");
			System.out.println("Usages:");
			cmdParser.printUsage(System.out);
			System.out.println("----------------------------------------------------------------------");
			System.exit(-1);
		}
		// The runtime name, the raw arguments and the start time are printed for the run log.
		String name = ManagementFactory.getRuntimeMXBean().getName();
		System.out.println(name);
		for (int i = 0; i < args.length; i++) {
			System.out.print(args[i] + " ");
		}
		System.out.println();
		Date date = new Date();
		String str = String.format("Current Date/Time : %tc", date);
		System.out.println(str);

		// A -numThreads value above zero is used as given; otherwise the processor count is used.
		if (options.numThreads <= 0)
			options.numThreads = Runtime.getRuntime().availableProcessors();
		System.out.println("Current available processors: " + options.numThreads);

		// Parse feature set into integers
		List<Integer> activatedFeatures = null;
		// Indices keep the order in which they first appear. The contains check drops duplicates,
		// at a cost that grows with the list length.
		if (options.featureSet != null) {
			activatedFeatures = new ArrayList<Integer>();
			String[] terms = options.featureSet.split(",");
			for (String term : terms) {
				// A range such as "3-1" adds nothing, because the loop condition is false from the
				// start.
				if (term.contains("-")) {
					String[] tmps = term.split("-");
					int start = Integer.valueOf(tmps[0]);
					int end = Integer.valueOf(tmps[1]);
					for (int index = start; index <= end; index++) {
						if (!activatedFeatures.contains(index))
							activatedFeatures.add(index);
					}
				} else {
					int index = Integer.valueOf(term);
					if (!activatedFeatures.contains(index))
						activatedFeatures.add(index);
				}
			}
		}

		if (options.mode.equals("train")) {
			System.out.println("===============in ConvoModelTookit train mode==========");

			System.out.println("Reading train set ... ");
			List<WEAQuestion> trainSet = null;
			if (options.trainFold == -1) {
				trainSet = WEAQuestionSetReader.readQuestionsFromXMLFile(options.trainPath);
			} else {
				trainSet = NewXmlIOUtils2SupportDependency.readQuestionsFromSeveralXMLFiles(options.trainPath, options.trainFold);
			}
			// The domain filter runs before pruning, so only questions that survive the filter are
			// pruned.
			trainSet = WEAQALinearModel.extractDomainQuestions(trainSet, options.domain);
			System.out.println("DONE!");

			System.out.println("Reading dev set ... ");
			List<WEAQuestion> devSet = null;
			// With no dev path, devSet stays null and skips the domain filter and pruning.
			if (options.devPath != null) {
				if (options.devFold == -1) {
					devSet = WEAQuestionSetReader.readQuestionsFromXMLFile(options.devPath);
				} else {
					devSet = NewXmlIOUtils2SupportDependency.readQuestionsFromSeveralXMLFiles(options.devPath, options.devFold);
				}
			}
			if (devSet != null)
				devSet = WEAQALinearModel.extractDomainQuestions(devSet, options.domain);
			System.out.println("DONE!");

			// activatedFeatures may be null here when no -featureSet was given.
			WEAQALinearModel.featurePruning(trainSet, activatedFeatures, options.numThreads);
			if (devSet != null)
				WEAQALinearModel.featurePruning(devSet, activatedFeatures, options.numThreads);

			ConvoModel model = new ConvoModel(options.configPath);
			// Scales are computed from the training set alone and then applied to both sets, so
			// dev data uses training statistics.
			if (options.isScale) {
				System.out.print("scaling ... ");
				model.calculateScales(trainSet, options.scaleType);
				model.scale(trainSet);
				model.scale(devSet);
				System.out.println("DONE!");
			}

			// This runs after scaling, so the appended sentence-vector values are not rescaled.
			if(options.isAddSentenceVector){
				System.out.print("Building word IDF table ... ");
				Map<String, Double> IDFScoreTable = ExternalResourceReader.readIDFTable(options.idfPath);
				System.out.println("DONE!");
				
				System.out.print("Loading word vector ... ");
				WordVectorAligner wordvec = new WordVectorAligner(options.wordvecPath);
				System.out.println("DONE!");

				Set<String> ignoreWordsSet = ExternalResourceReader.readStopWordsSet(options.funtionalWordPath);
				
				System.out.print("Add sentence vectors ... ");
				calculateSentenceVectorForQAPair(trainSet, options.numThreads, IDFScoreTable, ignoreWordsSet, wordvec);
				calculateSentenceVectorForQAPair(devSet, options.numThreads, IDFScoreTable, ignoreWordsSet, wordvec);
				System.out.println("DONE!");
			}
			
			model.train(trainSet, devSet, options.iterations, options.pretrainIterations, options.numThreads, options.alpha,
					options.beta);

			System.out.print("Writing model to " + options.modelPath + "...");
			// The serialized file is what eval and test modes read back with readObjFile.
			IOUtils.writeObjFile(options.modelPath, model);
			System.out.println("DONE!");
		} else if (options.mode.equals("eval")) {
			System.out.print("Loading model from " + options.modelPath + "...");
			ConvoModel model = (ConvoModel) IOUtils.readObjFile(options.modelPath);
			System.out.println("DONE!");

			System.out.print("Reading test set ... ");
			List<WEAQuestion> testSet = null;
			if (options.testFold == -1) {
				testSet = WEAQuestionSetReader.readQuestionsFromXMLFile(options.testInPath);
			} else {
				testSet = NewXmlIOUtils2SupportDependency.readQuestionsFromSeveralXMLFiles(options.testInPath, options.testFold);
			}
			System.out.println("DONE!");

			WEAQALinearModel.featurePruning(testSet, activatedFeatures, options.numThreads);
			// The test set is scaled only when the loaded model reports scaling, using the scales
			// stored in that model, to match how the training data was prepared.
			if (model.isScale()) {
				model.scale(testSet);
			}
			System.out.println("Accuracy: " + model.evaluate(testSet, options.numThreads));
		} else if (options.mode.equals("test")) {
			System.out.print("Loading model from " + options.modelPath + "...");
			ConvoModel model = (ConvoModel) IOUtils.readObjFile(options.modelPath);
			System.out.println("DONE!");

			System.out.print("Building word IDF table ... ");
			Map<String, Double> IDFScoreTable = ExternalResourceReader.readIDFTable(options.idfPath);
			System.out.println("DONE!");

			System.out.print("Loading word vector ... ");
			WordVectorAligner wordvec = new WordVectorAligner(options.wordvecPath, options.wordvecType);
			System.out.println("DONE!");

			Set<String> ignoreWordsSet = ExternalResourceReader.readStopWordsSet(options.funtionalWordPath);
			
			System.out.print("Loading ME Alignment ... ");
			Map<String, String> questionPair_alignment_map = ExternalResourceReader.readAlignmentTable(options.srcAlignPath,
					options.tgtAlignPath, options.alignPath);
			System.out.println("DONE!");
			
			System.out.print("Reading test set ... ");
			List<WEAQuestion> testSet = null;
			if (options.testFold == -1) {
				testSet = WEAQuestionSetReader.readQuestionsFromXMLFile(options.testInPath);
			} else {
				testSet = NewXmlIOUtils2SupportDependency.readQuestionsFromSeveralXMLFiles(options.testInPath, options.testFold);
			}
			System.out.println("DONE!");

			WEAQALinearModel.featurePruning(testSet, activatedFeatures, options.numThreads);

			if (model.isScale()) {
				model.scale(testSet);
			}

			// The return value of evaluate is discarded here. Ranking and alignment annotation
			// then work on the same question objects, in this order.
			model.evaluate(testSet, options.numThreads);
			WEAQuestion.rankWithLineNum(testSet);
			
			annotateAlignment(testSet, options.numThreads, IDFScoreTable, ignoreWordsSet, wordvec, questionPair_alignment_map);
			
			// Ranked XML goes to outPath, and a text version is written next to it with ".txt"
			// appended.
			NewXmlIOUtils2SupportDependency.outputRankedResult(testSet, options.outPath);
			NewXmlIOUtils2SupportDependency.transformRankedXMLtoTxtFile(options.outPath, options.outPath + ".txt");
		} else if (options.mode.equals("compare")) {
			// Compare mode loads no model or data set; it only needs the two rank files and an
			// output path.
			NewXmlIOUtils2SupportDependency.compareTwoRankResults(options.rank1Path, options.rank2Path, options.compareOutPath);
		} else if (options.mode.equals("dumpoutModel")) {
			// This mode ignores -model and always loads its own fixed path.
			String modelPath = "/nls/p/1193/ws/ws/watson/wea_data/competition4/preprocessed/search/CNN/model.forward.gz";
			System.out.print("Loading model");
			ConvoModel model = (ConvoModel) IOUtils.readObjFile(modelPath);
			System.out.println("DONE!");

			System.out.println(model);
		}
		// Printed for every mode, including unrecognized ones.
		System.out.println("DONE!");
	}
}
