/*
 * Command-line driver that trains a sentence classifier and saves it. In train mode, main loads
 * IDF weights, word vectors and a stop-word set, then reads the train and dev sentences and builds
 * the classifier from the training labels. It fills each sentence matrix, converts the sentences
 * to samples, trains the network and serializes the classifier to -model; any other mode only does
 * the startup logging. fillMatrix must run before sample generation, because
 * generateSamples4SentenceClassification reads each sentence's matrix.
 */
package renviza.watson.senenceClassification;

import org.kohsuke.args4j.CmdLineException;
import org.kohsuke.args4j.CmdLineParser;
import org.kohsuke.args4j.Option;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import renviza.datastructure.Pair;
import renviza.util.IOUtils;
import renviza.watson.WordVectorAligner;
import renviza.watson.math.DoubleVector;
import renviza.watson.math.nn.DoubleTensor;
import renviza.watson.wea.common.ExternalResourceReader;

public class SentenceClassifierToolkit {
	/**
	 * Only the value "train" does any work; other values skip straight to the final message.
	 */
	@Option(name = "-mode")
	String mode = "train";
	@Option(name = "-train")
	String trainPath = "/5mb/d/bolt-zh/asmith/1193/ws/watson/wea_data/competition4/preprocessed/search/data/train.question.dependency.xml";
	@Option(name = "-dev")
	String devPath = "/5mb/d/bolt-zh/asmith/1193/ws/watson/wea_data/competition4/preprocessed/search/data/dev.question.dependency.xml";
	/**
	 * The default of 0 makes main fall back to the processor count.
	 */
	@Option(name = "-numThreads")
	public int numThreads = 0;
	/**
	 * alpha and beta are passed as the last two arguments of pretrain.
	 */
	@Option(name = "-alpha")
	public double alpha = 0.1;
	@Option(name = "-beta")
	public double beta = 1e-7;
	@Option(name = "-Iter")
	public int iterations = 20;
	@Option(name = "-model")
	public String modelPath = "/nls/p/1193/ws/ws/watson/wea_data/competition4/preprocessed/search/CNN/model.gz";
	@Option(name = "-domain")
	public String domain = "usaa";
	@Option(name = "-idf")
	public String idfPath = "/nls/p/1193/ws/ws/watson/wea_data/competition4/preprocessed/IDF/combine.idf";
	@Option(name = "-wordvec")
	public String wordvecPath = "/5mb/d/bolt-zh/asmith/1193/ws/watson/wea_data/competition4/preprocessed/word2vec/WEA_english_vectors_300.bin";
	@Option(name = "-wordvecType")
	public String wordvecType = "word2vec";
	@Option(name = "-stop")
	public String funtionalWordPath = "/nls/p/1193/ws/ws/watson/wea_data/common/en.spont";
	/**
	 * Passed to fillMatrix together with isWeights.
	 */
	@Option(name = "-miniLen")
	public int minimumLength = 8;
	@Option(name = "-isWeights")
	boolean isWeights = false;

	public static void main(String[] args) throws IOException, ClassNotFoundException {
		SentenceClassifierToolkit options = new SentenceClassifierToolkit();
		CmdLineParser cmdParser = new CmdLineParser(options);
		try {
			cmdParser.parseArgument(args);
		} catch (CmdLineException e) {
			e.printStackTrace();
			System.out.println("---------------Sentence Classifier Tookit---------------");
			System.out.println("Usages:");
			cmdParser.printUsage(System.out);
			System.out.println("----------------------------------------------------------------------");
			System.exit(-1);
		}

		// Get name representing the running Java virtual machine.
		String name = ManagementFactory.getRuntimeMXBean().getName();
		System.out.println(name);

		// The arguments and start time are echoed so that a log can be matched to its run
		// settings.
		for (int i = 0; i < args.length; i++)
			System.out.print(args[i] + " ");
		System.out.println();

		Date date = new Date();
		String str = String.format("Current Date/Time : %tc", date);
		System.out.println(str);

		// A -numThreads value above zero is used as given; otherwise the processor count is used.
		if (options.numThreads <= 0)
			options.numThreads = Runtime.getRuntime().availableProcessors();
		System.out.println("Current available processors: " + options.numThreads);

		if (options.mode.equals("train")) {
			System.out.print("Building word IDF table ... ");
			Map<String, Double> IDFScoreTable = ExternalResourceReader.readIDFTable(options.idfPath);
			System.out.println("DONE!");

			System.out.print("Loading word vector ... ");
			WordVectorAligner wordvec = new WordVectorAligner(options.wordvecPath, options.wordvecType);
			System.out.println("DONE!");
			Set<String> ignoreWordsSet = ExternalResourceReader.readStopWordsSet(options.funtionalWordPath);
			List<SentenceMatrix> trainSentences = SentenceMatrix.readSentencesFromXMLFile(options.trainPath,
					options.domain);
			List<SentenceMatrix> devSentences = SentenceMatrix.readSentencesFromXMLFile(options.devPath, options.domain);
			System.out.print("Building model ... ");
			// The label index comes from the training sentences only, so a dev label id not seen
			// in training gets no entry in its target.
			SentenceClassifier classifier = new SentenceClassifier(trainSentences, options.domain);
			System.out.print(classifier.labels.size() + " labels ");
			System.out.println("DONE!");

			System.out.print("Build training set ... ");
			// Uses the IDF table, stop words and word vectors loaded above to fill each training
			// sentence's matrix, using options.numThreads threads.
			SentenceMatrix.fillMatrix(trainSentences, options.numThreads, IDFScoreTable, ignoreWordsSet, wordvec,
					options.isWeights, options.minimumLength);
			List<Pair<DoubleTensor, DoubleVector>> trainSet = classifier.generateSamples4SentenceClassification(trainSentences);
			System.out.print(trainSet.size() + " samples ");
			System.out.println("DONE!");

			System.out.print("Build dev set ... ");
			SentenceMatrix.fillMatrix(devSentences, options.numThreads, IDFScoreTable, ignoreWordsSet, wordvec,
					options.isWeights, options.minimumLength);
			List<Pair<DoubleTensor, DoubleVector>> devSet = classifier.generateSamples4SentenceClassification(devSentences);
			System.out.print(devSet.size() + " samples ");
			System.out.println("DONE!");

			// pretrain receives 1 for samplePerCore and 1 for the thread count, while fillMatrix
			// above uses options.numThreads.
			classifier.model.pretrain(trainSet, devSet, options.iterations, 1, 1, options.alpha, options.beta);
			System.out.print("Writing model to " + options.modelPath + "...");
			// The whole classifier is serialized, so the label index is stored alongside the
			// trained network.
			IOUtils.writeObjFile(options.modelPath, classifier);
			System.out.println("DONE!");
		}

		System.out.println("DONE!");
	}

}
