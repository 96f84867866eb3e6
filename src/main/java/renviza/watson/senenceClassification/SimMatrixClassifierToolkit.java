/*
 * Trains a sentence classifier from the command line. Parsed options fill an instance of this
 * class, then the process name, arguments and start time are logged. In "train" mode it loads IDF
 * scores, word vectors and stop words, reads the train, dev and optional unlabeled question files
 * for one domain, and builds a SimMatrixClassifier from the training questions. Each question set
 * is turned into tensor/target sample pairs, optionally scaled and then trained on, and the whole
 * classifier is serialized. The classifier must exist before samples are generated, and scale
 * factors come from the training samples alone.
 */
package renviza.watson.senenceClassification;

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

import renviza.datastructure.Pair;
import renviza.util.IOUtils;
import renviza.watson.WordVectorAligner;
import renviza.watson.math.DoubleVector;
import renviza.watson.math.nn.DoubleTensor;
import renviza.watson.wea.common.ExternalResourceReader;
import renviza.watson.wea.common.NewXmlIOUtils2SupportDependency;
import renviza.watson.wea.common.WEAQuestion;

public class SimMatrixClassifierToolkit {

	/**
	 * Only "train" does any work; any other value skips straight to the final "DONE!" message.
	 */
	@Option(name="-mode")
	String mode = "train";
	
	@Option(name="-train")
	String trainPath = "/5mb/d/bolt-zh/jdoe/1193/ws/watson/wea_data/competition4/preprocessed/search/data/train.question.dependency.xml";
	@Option(name="-dev")
	String devPath = "/5mb/d/bolt-zh/jdoe/1193/ws/watson/wea_data/competition4/preprocessed/search/data/dev1.question.dependency.xml";
	/**
	 * Left null, no unlabeled set is read and the pretraining phase on mixed data is skipped
	 * entirely.
	 */
	@Option(name="-unlabeled")
	String unlabeledPath = null;
	
	@Option(name="-numThreads")
	public int numThreads = 0;
	
	/**
	 * Passed as the alpha argument to both pretrain calls.
	 */
	@Option(name="-alpha")
	public double alpha = 0.1;
	
	@Option(name="-beta")
	public double beta = 0.0000001;
	
	/**
	 * Pass count for the final pretrain call only; the unlabeled phase uses a fixed 20 passes
	 * instead.
	 */
	@Option(name="-Iter")
	public int iterations = 50;

	@Option(name="-model")
	public String modelPath = "/nls/p/1193/ws/ws/watson/wea_data/competition4/preprocessed/search/CNN/model.gz";

	@Option(name="-domain")
	public String domain = "usaa";
	
	@Option(name="-idf")
	public String idfPath = "/nls/p/1193/ws/ws/watson/wea_data/competition4/preprocessed/IDF/combine.idf";
	
	@Option(name="-wordvec")
	public String wordvecPath = "/5mb/d/bolt-zh/jdoe/1193/ws/watson/wea_data/competition4/preprocessed/word2vec/WEA_english_vectors_300.bin";
	
	@Option(name="-wordvecType")
	public String wordvecType = "word2vec";
	
	@Option(name="-stop")
	public String funtionalWordPath = "/nls/p/1193/ws/ws/watson/wea_data/common/en.spont";
	
	/**
	 * Colon-separated feature names; main splits this into a set that both the classifier
	 * constructor and every generateSamples call receive.
	 */
	@Option(name = "-featureType")
	String featureType = "forwardword:reverseword:binarydep:sibling:grandchild:bigram:trigram:fourgram:extra"; 
	
	@Option(name = "-hiddenSize")
	int hiddenSize = 500;
	
	/**
	 * When true, scale factors are neither computed nor applied, so samples reach training exactly
	 * as generated.
	 */
	@Option(name = "-unScale")
	boolean unScale = false;
	
	
	public static void main(String[] args) throws IOException, ClassNotFoundException {
		SimMatrixClassifierToolkit options = new SimMatrixClassifierToolkit();
		CmdLineParser cmdParser = new CmdLineParser(options);
		try{
			// A malformed argument prints the stack trace and usage text, then exits with status
			// -1 before any resource is loaded.
			cmdParser.parseArgument(args);
		}catch (CmdLineException e){
			e.printStackTrace();
			System.out.println("---------------Sentence Classifier Tookit---------------");
			System.out.println("Usages:");
			cmdParser.printUsage(System.out);
			System.out.println("----------------------------------------------------------------------");
			System.exit(-1); 
		}
		
		String name = ManagementFactory.getRuntimeMXBean().getName();
		System.out.println(name);
		
		for (int i = 0; i < args.length; i++) {
			System.out.print(args[i]+" ");
		}
		System.out.println();
		
		Date date = new Date(); 
		String str = String.format("Current Date/Time : %tc", date);  
		System.out.println(str);
		
		// A TreeSet drops repeated names and keeps them sorted, so "bigram:trigram:bigram" yields
		// the two entries {bigram, trigram}.
		Set<String> featureSet = new TreeSet<String>(); 
		String[] tmps = options.featureType.split(":");
		for (String f : tmps){
			featureSet.add(f);
		}
		
		// A -numThreads value above zero is used as given; otherwise the processor count is used.
		if (options.numThreads <= 0)
			options.numThreads = Runtime.getRuntime().availableProcessors();
		
		System.out.println("Current available processors: " + options.numThreads);
		
		if (options.mode.equals("train")){
			System.out.print("Building word IDF table ... ");
			Map<String, Double> IDFScoreTable = ExternalResourceReader.readIDFTable(options.idfPath);
			System.out.println("DONE!");
			
			System.out.print("Loading word vector ... ");
			WordVectorAligner wordvec = new WordVectorAligner(options.wordvecPath,options.wordvecType);
			System.out.println("DONE!");
			
			Set<String> ignoreWordsSet = ExternalResourceReader.readStopWordsSet(options.funtionalWordPath);
			
			// All three question files are filtered by the same domain option that is given to the
			// classifier.
			List<WEAQuestion> trainQuestions = NewXmlIOUtils2SupportDependency.readWEAQuestionsFromXMLFile(options.trainPath, options.domain);
			System.out.println("trainQuestion Size is: "+trainQuestions.size());
			List<WEAQuestion> devQuestions = NewXmlIOUtils2SupportDependency.readWEAQuestionsFromXMLFile(options.devPath, options.domain);
			System.out.println("devQuestion Size is: "+devQuestions.size());
			List<WEAQuestion> unlabeledQuestions = null;
			if (options.unlabeledPath != null){
				unlabeledQuestions = NewXmlIOUtils2SupportDependency.readWEAQuestionsFromXMLFile(options.unlabeledPath, options.domain);
				System.out.println("unlabeledQuestion Size is: "+unlabeledQuestions.size());
			}

			System.out.print("Building model ... ");
			// Built from the training questions only, so the label count printed next reflects
			// labels seen in training.
			SimMatrixClassifier classifier = new SimMatrixClassifier(trainQuestions, options.domain, options.hiddenSize,
					IDFScoreTable, ignoreWordsSet, wordvec, featureSet);
			System.out.print(classifier.labels.size() + " labels ");
			System.out.println("DONE!");
			
			System.out.print("Build training set ... ");
			List<Pair<DoubleTensor, DoubleVector>> trainSet = classifier.generateSamples(trainQuestions, IDFScoreTable, ignoreWordsSet, wordvec, 
					featureSet, options.numThreads);
			System.out.print(trainSet.size() + " samples ");
			System.out.println("DONE!");
			
			System.out.print("Build dev set ... ");
			List<Pair<DoubleTensor, DoubleVector>> devSet = classifier.generateSamples(devQuestions, IDFScoreTable, ignoreWordsSet, wordvec, 
					featureSet, options.numThreads);
			System.out.print(devSet.size() + " samples ");
			System.out.println("DONE!");
			
			List<Pair<DoubleTensor, DoubleVector>> unlabeledSet = null;
			if (unlabeledQuestions != null){
				System.out.print("Build unlabeled set ... ");
				unlabeledSet = classifier.generateSamples(unlabeledQuestions, IDFScoreTable, ignoreWordsSet, wordvec, 
						featureSet, options.numThreads);
				System.out.print(unlabeledSet.size() + " samples ");
				System.out.println("DONE!");
			}
			
			if (! options.unScale){
				System.out.print("scaling ... ");
				// calculateScales must run before any scale call, and it sees only trainSet, so
				// dev and unlabeled samples are scaled with training statistics rather than their
				// own.
				classifier.calculateScales(trainSet);
				classifier.scale(trainSet);
				classifier.scale(devSet);
				if (unlabeledSet != null){
					classifier.scale(unlabeledSet);
				}
				System.out.println("DONE!");
			}
			
			if (unlabeledSet != null){
				System.out.println("========pretraining========");
				// Presized to hold both lists; training samples come first, followed by the
				// unlabeled ones.
				List<Pair<DoubleTensor, DoubleVector>> mixTrainSet = new ArrayList<Pair<DoubleTensor, DoubleVector>>(unlabeledSet.size() + trainSet.size());
				mixTrainSet.addAll(trainSet);
				mixTrainSet.addAll(unlabeledSet);
				int nThread  = 5;
				int nSample = 2;
				if (unlabeledSet.size() > 5000){
					nThread = options.numThreads;
					nSample = 10;
				}
				// First phase: 20 passes over the mixed set, checked against dev, with the extra
				// false argument. clearSumGradSquare then resets the model's accumulated
				// squared-gradient sums so fine-tuning does not inherit them.
				classifier.model.pretrain(mixTrainSet, devSet, 20, 1, 1, options.alpha, options.beta, false);
				classifier.model.clearSumGradSquare();
				System.out.println("=======Finetuning========");
			}
			
			// With no unlabeled set this is the only training run; otherwise it fine-tunes on
			// labeled samples for options.iterations passes.
			classifier.model.pretrain(trainSet, devSet, options.iterations, 1, 1, options.alpha, options.beta);
			
			System.out.print("Writing model to " + options.modelPath + "...");
			// The whole classifier is serialized, not just the network, so its labels and model
			// are stored together.
			IOUtils.writeObjFile(options.modelPath, classifier);
			System.out.println("DONE!");
		}
		
		System.out.println("DONE!");
	}
}
