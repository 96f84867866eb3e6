/*
 * Command-line entry point: args4j fills the option fields below from the arguments, then main
 * loads the word vectors, trains an NgramVectorModel with them and writes the trained model object
 * to the output path. A parse error prints the usage and exits with status -1.
 */
package renviza.watson.ngramEmbedding;

import org.kohsuke.args4j.CmdLineException;
import org.kohsuke.args4j.CmdLineParser;
import org.kohsuke.args4j.Option;

import java.io.IOException;

import renviza.util.IOUtils;
import renviza.watson.WordVectorAligner;

public class NgramVectorToolkit {
	public static void main(String[] args) throws IOException{
		NgramVectorToolkit options = new NgramVectorToolkit();
		CmdLineParser cmdParser = new CmdLineParser(options);
		try{
			cmdParser.parseArgument(args);
		}catch (CmdLineException e) {
			e.printStackTrace();
			System.out.println("---------------Ngram Vector Toolkit---------------");
			System.out.println("Usages:");
			cmdParser.printUsage(	System.out);
			System.out.println("----------------------------------------------------------------------");
			System.exit(-1);
		}
		
		System.out.print("Loading the word vector ...");
		WordVectorAligner word2vec = new WordVectorAligner(options.wordvecPath, "glove");
		System.out.println("DONE!");
		
		// Ngram must equal the number of words on each input line, or transformToTensor throws
		// during training.
		NgramVectorModel model = new NgramVectorModel(options.Ngram, word2vec);
		System.out.println("Start training");
		model.train(options.inpath, options.iterations, options.numThreads, options.samplePerCPU, options.alpha, options.beta, options.isAdaGrad);
		System.out.print("Writing model to "+options.outpath+"...");
		// The model's static word-vector field is not part of this serialized object.
		IOUtils.writeObjFile(options.outpath, model);
		System.out.println("DONE!");
	}
	
	/**
	 * Batches hold numThreads × samplePerCPU lines, which is 2600 with these defaults.
	 */
	@Option(name="-numThreads")
	public int numThreads = 26;
	@Option(name="-samplePerCPU")
	public int samplePerCPU = 100;
	@Option(name="-Ngram")
	public int Ngram = 2;
	
	@Option(name="-fof")
	public String inpath = "/nls/p/1193/ws/ws/watson/wea_data/binaryDependency/data/depbigram.fof";
	@Option(name="-out")
	public String outpath = "/nls/p/1193/ws/ws/watson/wea_data/binaryDependency/model.gz";
	@Option(name="-wordvec")
	public String wordvecPath = "/nls/p/1193/ws/ws/word2vec/data/download/glove.42B.300d.txt.gz";
	
	@Option(name="-alpha")
	public double alpha = 0.01;
	/**
	 * alpha and beta are both passed to each layer's updateParameters.
	 */
	@Option(name="-beta")
	public double beta = 0.00001;
	@Option(name="-Iter")
	public int iterations = 10;
	
	@Option(name="-isAdaGrad")
	public boolean isAdaGrad = true;
}
