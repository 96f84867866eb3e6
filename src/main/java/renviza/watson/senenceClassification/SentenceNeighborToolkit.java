/*
 * Parses command-line flags into the fields of a fresh instance with args4j, logs the JVM runtime
 * name, the raw arguments and the current time, then, when the mode starts with "train", trains
 * and saves a sentence neighbor model. In the training branch the IDF table, word vectors and
 * stop-word set are loaded once and shared by both the train and dev sets. Each set is read from
 * XML and has its sentence matrices filled before SentenceNeighbor.trainByRank runs. The trained
 * model is serialized to the model path only after training returns; any other mode goes straight
 * to the final DONE line.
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

import renviza.util.IOUtils;
import renviza.watson.WordVectorAligner;
import renviza.watson.wea.common.ExternalResourceReader;

/**
 * Command-line entry point for training a sentence neighbor model.
 */
public class SentenceNeighborToolkit {
	// general options 
	@Option(name = "-mode")
	String mode = "train-siamesis"; // train-siamesis
	
	@Option(name = "-train")
	String trainPath = "/5mb/d/bolt-zh/someuser/1193/ws/watson/wea_data/competition4/preprocessed/search/data/train.question.dependency.xml";
	
	@Option(name = "-dev")
	String devPath = "/5mb/d/bolt-zh/someuser/1193/ws/watson/wea_data/competition4/preprocessed/search/data/dev.question.dependency.xml"; 
	
	/**
	 * Used both by fillMatrix for the two sets and by trainByRank, so one value controls all
	 * parallel work.
	 */
	@Option(name = "-numThreads")
	public int numThreads = 0;
	
	// matrix options 
	// hyper parameters
	@Option(name = "-alpha")
	public double alpha = 0.1;
	
	/**
	 * alpha and beta are passed unchanged as the last two arguments of trainByRank.
	 */
	@Option(name = "-beta")
	public double beta = 0.0000001;
	
	/**
	 * The flag is spelled "-Iter" with a capital I, and args4j matches flag names exactly.
	 */
	@Option(name = "-Iter")
	public int iterations = 20;

	// external resources
	@Option(name = "-model")
	public String modelPath = "/nls/p/1193/ws/ws/watson/wea_data/competition4/preprocessed/search/CNN/model.gz";
	
	@Option(name = "-idf")
	public String idfPath = "/nls/p/1193/ws/ws/watson/wea_data/competition4/preprocessed/IDF/combine.idf"; 
	
	@Option(name = "-wordvec")
	public String wordvecPath = "/5mb/d/bolt-zh/someuser/1193/ws/watson/wea_data/competition4/preprocessed/word2vec/WEA_english_vectors_300.bin"; 
	
	@Option(name = "-wordvecType")
	public String wordvecType = "word2vec";
	
	@Option(name = "-stop")
	public String funtionalWordPath = "/nls/p/1193/ws/ws/watson/wea_data/common/en.spont";
	
	/**
	 * Passed to fillMatrix for both the train and dev sets, so both are built under the same
	 * length setting.
	 */
	@Option(name = "-miniLen")
	public int minimumLength = 8; 
	
	@Option(name = "-isWeights")
	boolean isWeights = false;
	
	// method option
	@Option(name = "-dim")
	int dimension = 50; // dimension of matrix representation 
	
	/**
	 * Left null unless -domain is given, and passed unchanged to readSentencesFromXMLFile for both
	 * sets.
	 */
	@Option(name = "-domain")
	String domain = null;
	
	@SuppressWarnings("deprecation")
	public static void main(String[] args) throws IOException, ClassNotFoundException {
		SentenceNeighborToolkit options = new SentenceNeighborToolkit();
		CmdLineParser cmdParser = new CmdLineParser(options);
		//to read the arguments passed from the commnad line and assign them to the optins class variables 
		try {
			// On an unknown flag or a value that cannot be converted to the field's type, this
			// throws CmdLineException.
			cmdParser.parseArgument(args); //<-- Here it assigns the arguments to other variables
		} catch (CmdLineException e) {
			e.printStackTrace();
			System.out.println("---------------Sentence Neighbor Tookit---------------");
			System.out.println("Usages:");
			cmdParser.printUsage(System.out);
			System.out.println("----------------------------------------------------------------------");
			// Exits after printing the usage, so no resources are loaded and no training runs on
			// partly parsed options.
			System.exit(-1);
		}
		
		//print info to system 
		String name = ManagementFactory.getRuntimeMXBean().getName();
		System.out.println(name);
		
		// Echoes the exact invocation, one space after each argument, so a log can be tied to the
		// flags that produced it.
		for (int i = 0; i < args.length; i++) {
			System.out.print(args[i] + " ");
		}
		System.out.println();

		Date date = new Date();
		String dateTime = String.format("Current Date/Time : %tc", date);
		System.out.println(dateTime);
		
		// A -numThreads value above zero is used as given; otherwise the processor count is used.
		if (options.numThreads <= 0)
			options.numThreads = Runtime.getRuntime().availableProcessors();
		System.out.println("Current available processors: " + options.numThreads);
		
		// The default "train-siamesis" takes this branch, as does any mode that begins with
		// "train".
		if (options.mode.startsWith("train")) {
			System.out.print("Building word IDF table ... ");
			Map<String, Double> IDFScoreTable = ExternalResourceReader.readIDFTable(options.idfPath); //get the idf score 
			System.out.println("DONE!");
		
			System.out.print("Loading word vector ... ");
			WordVectorAligner wordvec = new WordVectorAligner(options.wordvecPath, options.wordvecType);
			System.out.println("DONE!");
			
			//build stop word set 
			Set<String> ignoreWordsSet = ExternalResourceReader.readStopWordsSet(options.funtionalWordPath);
			
			// build model
			System.out.print("Building model ... ");
			// The model is created with the -dim size before any data is read, so a bad dimension
			// fails before the slower data loading.
			SentenceNeighbor cluster = new SentenceNeighbor(options.dimension);
			System.out.println("DONE!");
			
			//read training set 
			System.out.print("Build training set ... ");
			List<SentenceMatrix> trainSentences = SentenceMatrix.readSentencesFromXMLFile(options.trainPath, options.domain);
			// Fills each sentence's matrix in place; it must run after the read and before
			// training, because trainByRank uses the filled matrices.
			SentenceMatrix.fillMatrix(trainSentences, options.numThreads, IDFScoreTable, ignoreWordsSet, wordvec, options.isWeights, options.minimumLength);
			System.out.println("DONE!");
			
			//read development set 
			System.out.print("Build dev set ... ");
			List<SentenceMatrix> devSentences = SentenceMatrix.readSentencesFromXMLFile(options.devPath, options.domain);
			SentenceMatrix.fillMatrix(devSentences, options.numThreads, IDFScoreTable, ignoreWordsSet, wordvec, options.isWeights, options.minimumLength);
			System.out.println("DONE!");
			
			// do machine learning
			cluster.trainByRank(trainSentences, devSentences, options.iterations, 5, options.numThreads, options.alpha, options.beta);
			System.out.print("Writing model to " + options.modelPath + "...");
			// Reached only after training returns normally, so an exception during training writes
			// no new model file.
			IOUtils.writeObjFile(options.modelPath, cluster);
			System.out.println("DONE!");
		}
		System.out.println("DONE!");
	}
}
