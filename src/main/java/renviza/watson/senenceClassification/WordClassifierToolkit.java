/*
 * Trains the word-level classifier from the command line. Options are parsed into an instance of
 * this class, and the process name, arguments and start time are logged. In "train" mode it loads
 * IDF scores, word vectors and stop words, then builds a WordClassifier from the training file
 * with the literal domain "usaa". It generates train and dev samples through the classifier,
 * trains its network and serializes the whole classifier. There is no scaling step, so raw
 * word-vector values feed the network.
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

public class WordClassifierToolkit {

	/**
	 * Only "train" does any work; any other value skips straight to the final message.
	 */
	@Option(name="-mode")
	String mode = "train";
	
	@Option(name="-train")
	String trainPath = "/5mb/d/bolt-zh/jdoe/1193/ws/watson/wea_data/competition4/original/Combined_4.0_train.csv";
	@Option(name="-dev")
	String devPath = "/5mb/d/bolt-zh/jdoe/1193/ws/watson/wea_data/competition4/original/Combined_4.0_validation.csv";
	@Option(name="-numThreads")
	public int numThreads = 0;
	
	@Option(name="-alpha")
	public double alpha = 0.1;
	
	@Option(name="-beta")
	public double beta = 0.0000001;
	
	/**
	 * Pass count handed to the single pretrain call.
	 */
	@Option(name="-Iter")
	public int iterations = 20;

	@Option(name="-model")
	public String modelPath = "/nls/p/1193/ws/ws/watson/wea_data/competition4/preprocessed/search/CNN/model.gz";

	@Option(name="-domain")
	public String domain = null;
	
	/**
	 * The loaded table is passed through to sample generation along with the stop words and
	 * vectors.
	 */
	@Option(name="-idf")
	public String idfPath = "/nls/p/1193/ws/ws/watson/wea_data/competition4/preprocessed/IDF/combine.idf";
	
	@Option(name="-wordvec")
	public String wordvecPath = "/5mb/d/bolt-zh/jdoe/1193/ws/watson/wea_data/competition4/preprocessed/word2vec/WEA_english_vectors_300.bin";
	
	@Option(name="-wordvecType")
	public String wordvecType = "word2vec";
	
	@Option(name="-stop")
	public String funtionalWordPath = "/nls/p/1193/ws/ws/watson/wea_data/common/en.spont";
	
	
	public static void main(String[] args) throws IOException, ClassNotFoundException {
		WordClassifierToolkit options = new WordClassifierToolkit();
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

			System.out.print("Building model ... ");
			// Labels and output-layer width come from the training file's questions in the "usaa"
			// domain, read here once and again for sample generation.
			WordClassifier classifier = new WordClassifier(options.trainPath, "usaa");
			System.out.print(classifier.labels.size() + " labels ");
			System.out.println("DONE!");
			
			System.out.print("Build training set ... ");
			// The training file is read a second time inside generateTrainingSamples; false is
			// passed as the isWeights flag.
			List<Pair<DoubleTensor, DoubleVector>> trainSet = classifier.generateTrainingSamples(options.trainPath, IDFScoreTable, ignoreWordsSet, wordvec,
					false, options.numThreads);
			System.out.print(trainSet.size() + " samples ");
			System.out.println("DONE!");
			
			System.out.print("Build dev set ... ");
			// Dev targets use the label index built from training, so a dev label never seen in
			// training leaves its question's target slot unset.
			List<Pair<DoubleTensor, DoubleVector>> devSet = classifier.generateTrainingSamples(options.devPath, IDFScoreTable, ignoreWordsSet, wordvec,
					false, options.numThreads);
			System.out.print(devSet.size() + " samples ");
			System.out.println("DONE!");
			
			// Trains on word samples with the same positional arguments 1, 1 as the other toolkit,
			// checking against the dev samples.
			classifier.model.pretrain(trainSet, devSet, options.iterations, 1, 1, options.alpha, options.beta);
			
			System.out.print("Writing model to " + options.modelPath + "...");
			// Serializes the full classifier, keeping its label index alongside the trained
			// network.
			IOUtils.writeObjFile(options.modelPath, classifier);
			System.out.println("DONE!");
		}
		
		System.out.println("DONE!");
	}
}
