/*
 * Trains a convolutional network that scores a query sentence matrix against a candidate sentence
 * matrix, with the two stacked as the two input channels of one tensor. buildModels must run
 * before any scoring or gradient call, because it creates the shared model field that
 * rankOneSentence, calualteGradientWithOneSample and evaluate all read. trainByClassification
 * flattens every query-candidate pair into labelled samples for the network's pretrain routine.
 * trainByRank instead re-ranks each query's candidates with the current model and updates on the
 * top relevant candidate and the irrelevant ones ranked above it. main parses options, builds
 * train and dev matrices, trains, and serializes the whole object.
 */
package renviza.watson.senenceClassification;

import org.kohsuke.args4j.CmdLineException;
import org.kohsuke.args4j.CmdLineParser;
import org.kohsuke.args4j.Option;

import java.io.IOException;
import java.io.Serializable;
import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.Semaphore;

import renviza.datastructure.Pair;
import renviza.datastructure.SortAlgorithm;
import renviza.threads.WorkQueue;
import renviza.util.IOUtils;
import renviza.util.NumUtils;
import renviza.watson.WordVectorAligner;
import renviza.watson.math.DoubleMatrix;
import renviza.watson.math.DoubleVector;
import renviza.watson.math.nn.ConvolutionalLayer;
import renviza.watson.math.nn.DoubleTensor;
import renviza.watson.math.nn.NNLayer;
import renviza.watson.math.nn.NeuralNetwork;
import renviza.watson.wea.common.ExternalResourceReader;

public class BiChannelReranker implements Serializable {

	private static final long serialVersionUID = 1L;
	/**
	 * Null until buildModels runs, so ranking, evaluating or computing gradients before training
	 * fails with a NullPointerException; both training methods call buildModels first, which
	 * discards any earlier weights.
	 */
	NeuralNetwork model;
	
	/**
	 * The clock-seeded Random gives different initial weights on each call. Channel counts run 2
	 * to 4 to 8, then a row max-pool, 8 to 16, a column max-pool, and a final layer with one
	 * output map and sigmoid activation, so the score lies in (0, 1) to match the binary
	 * cross-entropy loss.
	 */
	public void buildModels(){
		Random rnd = new Random();
		rnd.setSeed(System.currentTimeMillis());

		String lossType = "binaryCrossentropy";
		List<String> layerConfigs = new ArrayList<String>();
		layerConfigs.add("layerType=convolutional inMapSize=2 outMapSize=4 kernelRowSize=2 kernelColumnSize=1 activationType=tanh isAdaGrad=true");
		layerConfigs.add("layerType=convolutional inMapSize=4 outMapSize=8 kernelRowSize=2 kernelColumnSize=1 activationType=tanh isAdaGrad=true");
		layerConfigs.add("layerType=MaxPooling rowK=2 columnK=1");
		layerConfigs.add("layerType=convolutional inMapSize=8 outMapSize=16 kernelRowSize=2 kernelColumnSize=1 activationType=tanh isAdaGrad=true");
		layerConfigs.add("layerType=ColumnMaxPooling k=2");
		layerConfigs.add("layerType=convolutional inMapSize=16 outMapSize=1 kernelRowSize=2 kernelColumnSize=300 activationType=sigmoid isAdaGrad=true");
		model = new NeuralNetwork(layerConfigs, lossType, rnd);
	}
	
	/**
	 * Channel 0 is the query and channel 1 the candidate, matching inMapSize=2 of the first layer;
	 * swapping the arguments feeds the channels in the other order.
	 */
	public DoubleTensor buildInputTensor(DoubleMatrix m1, DoubleMatrix m2){
		DoubleTensor result = new DoubleTensor(2);
		result.add(m1);
		result.add(m2);
		return result;
	}
	/**
	 * Runs one forward and backward pass and returns the gradient without touching the weights, so
	 * trainByRank can average several of these before one updateParameters call.
	 */
	public List<DoubleTensor> calualteGradientWithOneSample(DoubleMatrix query, DoubleMatrix candidate, DoubleVector target){
		DoubleTensor inputTensor = buildInputTensor(query, candidate);

		List<DoubleTensor> activations = model.feedForward(inputTensor);
		NNLayer outLayer = model.getLayers().get(model.getLayers().size()-1);

		// The prediction is read from the last activation; the flag tells getDoubleVector whether
		// the output layer is convolutional, which it is with the layers built in buildModels.
		DoubleVector hypothesis = activations.get(activations.size()-1).getDoubleVector(outLayer instanceof ConvolutionalLayer);
		// compute loss
		DoubleTensor outLayerError = model.getOutLayerError(target, hypothesis);
		List<DoubleTensor> errors = model.backPropagate(outLayerError, activations);
		List<DoubleTensor> gradient = model.calGradient(activations, errors);
		return gradient;
	}
	/**
	 * Only a label exactly equal to "1" gets target 1; any other string, such as "0", "2" or " 1",
	 * gets 0. For example, a query whose candidates carry labels "1", "0", "2" yields three
	 * samples with targets 1, 0, 0, each pairing the same query matrix with one candidate.
	 */
	public List<Pair<DoubleTensor, DoubleVector> > collectAllSamples(List<Pair<SentenceMatrix, List<Pair<SentenceMatrix, String> > > >  trainSentences){
		List<Pair<DoubleTensor, DoubleVector> > allSamples = new ArrayList<Pair<DoubleTensor, DoubleVector> >();
		for(Pair<SentenceMatrix, List<Pair<SentenceMatrix, String> > >  sample: trainSentences){
			SentenceMatrix query = sample.getFirst();
			for(Pair<SentenceMatrix, String> pair : sample.getSecond()){
				SentenceMatrix candidate = pair.getFirst();
				String label = pair.getSecond();
				double value = 0;
				if (label.equals("1")) value = 1;
				else value = 0;
				DoubleTensor inputTensor = buildInputTensor(query.getMatrix(), candidate.getMatrix());
				DoubleVector target = new DoubleVector(1, value);
				allSamples.add(new Pair<DoubleTensor, DoubleVector>(inputTensor, target));
			}
		}
		return allSamples;
	}
	/**
	 * Runs Iter passes of one pretrain call each over the flattened samples; dev accuracy uses
	 * every available processor regardless of numThreads.
	 */
	public void trainByClassification(List<Pair<SentenceMatrix, List<Pair<SentenceMatrix, String> > > >  trainSentences,
			List<Pair<SentenceMatrix, List<Pair<SentenceMatrix, String> > > >  devSentences, int Iter, int samplePerCore, int numThreads, double alpha, double beta){
		this.buildModels();
		List<Pair<DoubleTensor, DoubleVector> > allSamples = this.collectAllSamples(trainSentences);
		for(int i=0;i<Iter;i++){
			model.pretrain(allSamples, 1, samplePerCore, numThreads, alpha, beta);
			if (devSentences != null){
				double accuracy = evaluate(devSentences, Runtime.getRuntime().availableProcessors());
				System.out.println("Accuracy: "+accuracy);
			}
			System.gc();
		}
	}

	/**
	 * Each iteration updates the weights once per query, so the model changes while the pass is
	 * still ranking later queries.
	 */
	public void trainByRank(List<Pair<SentenceMatrix, List<Pair<SentenceMatrix, String> > > > trainSentences,
			List<Pair<SentenceMatrix, List<Pair<SentenceMatrix, String> > > > devSentences, int Iter, int samplePerCore, int numThreads, double alpha, double beta){
		this.buildModels();
		double bestAccuracy = Double.NEGATIVE_INFINITY;
		System.out.println("Start training!");
		for(int iter = 0; iter<Iter;iter++){
			System.out.println("Iteration: "+iter);
			long startTime = System.currentTimeMillis();
			// Shuffles the caller's list in place, so its order is changed after training.
			NumUtils.shuffle(trainSentences);
			int correct = 0;
			for(int i = 0; i < trainSentences.size(); i++){
				if (i % 50 == 0) System.out.print(i+" ");
				Pair<SentenceMatrix, List<Pair<SentenceMatrix, String> > > trainSample = trainSentences.get(i);
				SentenceMatrix query = trainSample.getFirst();
				// rankOneSentence also reorders this query's candidate list in place; element 0 is
				// treated as the top candidate, and a query with no candidates throws here.
				List<Pair<SentenceMatrix, String> > candidates = rankOneSentence(query, trainSample.getSecond()).getFirst();
				// Training accuracy is counted with the model as it stood before this query's
				// update.
				if (candidates.get(0).getSecond().equals("1")){
					correct++;
				}
				// pick the top-ranked relevant candidate and the irrelevant ones ranked above it
				int kbest = 5, positiveKbest = 1;
				List<SentenceMatrix> correctCandidates = new ArrayList<SentenceMatrix>(positiveKbest);
				List<SentenceMatrix> inCorrectCandidates = new ArrayList<SentenceMatrix>();
				// Walks the ranking top down: irrelevant candidates are kept only until the first
				// relevant one is found, up to five of them. Example: ranked labels 0, 0, 1, 0, 1
				// keep the first two as negatives and the third as the positive, then break. If
				// the top candidate is relevant, there are no negatives and only the positive
				// gradient is applied.
				for(Pair<SentenceMatrix, String> candidate: candidates){
					boolean isRelevant = candidate.getSecond().equals("1");
					if (isRelevant && correctCandidates.size() < positiveKbest) correctCandidates.add(candidate.getFirst());
					if (!isRelevant && inCorrectCandidates.size() < kbest && correctCandidates.size() == 0)
						inCorrectCandidates.add(candidate.getFirst());
					if (correctCandidates.size() >=positiveKbest) break;
				}
				// A query with no relevant candidate yields no update.
				if (correctCandidates.isEmpty()) continue;
				List<DoubleTensor> gradients = null;
				{
					List<DoubleTensor> negativeGradients = null;
					for(SentenceMatrix candidate: inCorrectCandidates){
						List<DoubleTensor> g = this.calualteGradientWithOneSample(query.getMatrix(), candidate.getMatrix(), new DoubleVector(1, 0));
						if (negativeGradients == null) negativeGradients = g;
						else{
							// Adds into the first gradient list itself, so that list becomes the
							// running sum.
							NeuralNetwork.inplaceAdd4TensorList(negativeGradients, g);
						}

					}
					if (negativeGradients != null){
						// Averaging makes the negatives together weigh the same as the positive,
						// whether one or five were kept.
						NeuralNetwork.inpalceMultiply4TensorList(negativeGradients, 1.0/inCorrectCandidates.size());
						gradients = negativeGradients;
					}
				}
				{
					List<DoubleTensor> positiveGradients = null;
					for(SentenceMatrix candidate: correctCandidates){
						List<DoubleTensor> g = this.calualteGradientWithOneSample(query.getMatrix(), candidate.getMatrix(), new DoubleVector(1, 1));
						if (positiveGradients == null) positiveGradients = g;
						else{
							NeuralNetwork.inplaceAdd4TensorList(positiveGradients, g);
						}

					}
					if (positiveGradients != null){
						NeuralNetwork.inpalceMultiply4TensorList(positiveGradients, 1.0/correctCandidates.size());
						// The final gradient is the average negative gradient plus the average
						// positive gradient.
						if (gradients == null) gradients = positiveGradients;
						else
							NeuralNetwork.inplaceAdd4TensorList(gradients, positiveGradients);
					}
				}
				if (gradients != null)
					model.updateParameters(gradients, alpha, beta);
			}
			System.out.println();
			long endTime = System.currentTimeMillis();
			System.out.println("Train Time: "+((endTime-startTime)/1000.0));
			// Percentage of queries whose top candidate was relevant; 120 correct of 400 gives
			// 30.0, and an empty training list gives NaN.
			double trainAccuracy = 1.0*correct/trainSentences.size()*100;
			System.out.println("Train Accuracy: "+trainAccuracy+", total: "+trainSentences.size()+", correct: "+correct);
			if (devSentences != null){
				double accuracy = evaluate(devSentences, Runtime.getRuntime().availableProcessors());
				System.out.println("Accuracy: "+accuracy);
				// bestAccuracy is only printed at the end and stays negative infinity when there
				// is no dev set.
				if (accuracy > bestAccuracy) bestAccuracy = accuracy;
			}
			System.gc();
		}
		System.out.println("The best accuracy is "+bestAccuracy);
	}

	/**
	 * Scores every candidate with model.bestScore, then BubbleSort reorders the scores and the
	 * caller's candidate list together, so the returned list is the same list object and
	 * scores.get(i) stays aligned with candidate i.
	 */
	public Pair<List<Pair<SentenceMatrix, String> >, List<Double> > rankOneSentence(SentenceMatrix query, List<Pair<SentenceMatrix, String> > candidates){
		List<Double> scores = new ArrayList<Double>(candidates.size());
		for(Pair<SentenceMatrix, String> candidate: candidates){
			double score = model.bestScore(buildInputTensor(query.getMatrix(), candidate.getFirst().getMatrix()));
			scores.add(score);
		}
		SortAlgorithm.BubbleSort(scores, candidates);
		return new Pair<List<Pair<SentenceMatrix, String> >, List<Double> >(candidates, scores);
	}
	/**
	 * Splits the dev queries into contiguous ranges, one task per range, each ranking its own
	 * queries against the shared model.
	 */
	public double evaluate(final List<Pair<SentenceMatrix, List<Pair<SentenceMatrix, String> > > >  devSentences, int numThreads){
		// A one-element array because the anonymous Runnable can only capture effectively final
		// locals; the semaphore serializes increments from different tasks.
		final int[] correct = new int[1];
		correct[0] = 0;
		Semaphore semaphore = new Semaphore(1);
		// If upperBound rounds up, 10 queries on 4 threads give batch size 3 and ranges 0-3, 3-6,
		// 6-9 and 9-10.
		int batchSize = NumUtils.upperBound(1.0f*devSentences.size()/numThreads);
		WorkQueue wq = new WorkQueue(numThreads);
		for(int i = 0;  i < numThreads; i++){
			final int start = i*batchSize;
			// A task whose start is past the end gets no range and is skipped.
			if (start >= devSentences.size()) continue;
			int end = start + batchSize;
			if (end > devSentences.size()) end = devSentences.size();
			final int fend = end;
			wq.execute(new Runnable(){
				@Override
				public void run() {
					for(int k=start;k<fend;k++){
						Pair<SentenceMatrix, List<Pair<SentenceMatrix, String> > >  sample = devSentences.get(k);
						Pair<List<Pair<SentenceMatrix, String> >, List<Double> > rankResult = rankOneSentence(sample.getFirst(), sample.getSecond());
						if (rankResult.getFirst().get(0).getSecond().equals("1")){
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
		// correct[0] is read only after finishWork returns, once the queued tasks have run.
		wq.finishWork();
		// Percentage of dev queries whose top-ranked candidate has label "1".
		return 1.0*correct[0]/devSentences.size()*100;
	}

	
	 
	/**
	 * "train-rank" selects trainByRank; any other value starting with "train" selects
	 * trainByClassification; any other value skips training and saving.
	 */
	@Option(name = "-mode")
	String mode = "train-rank";
	
	@Option(name = "-train")
	String trainPath = "/5mb/d/bolt-zh/user/1193/ws/watson/wea_data/competition4/preprocessed/search/CNN/rank-train";
	
	@Option(name = "-dev")
	String devPath = "/5mb/d/bolt-zh/user/1193/ws/watson/wea_data/competition4/preprocessed/search/CNN/rank-dev";
	
	/**
	 * Zero or below is replaced by the processor count in main.
	 */
	@Option(name = "-numThreads")
	public int numThreads = 0; 
	
	@Option(name = "-alpha")
	public double alpha = 1e-1;
	
	@Option(name = "-beta")
	public double beta = 1e-7;
	
	@Option(name = "-Iter")
	public int iterations = 20;
	
	/**
	 * Destination of the serialized reranker written after training.
	 */
	@Option(name = "-model")
	String modelPath = "/nls/p/1193/ws/ws/watson/wea_data/competition4/preprocessed/search/CNN/model.gz";
	
	@Option(name = "-idf")
	String idfPath = "/nls/p/1193/ws/ws/watson/wea_data/competition4/preprocessed/IDF/combine.idf";
	@Option(name = "-wordvec")
	String wordvecPath = "/5mb/d/bolt-zh/user/1193/ws/watson/wea_data/competition4/preprocessed/word2vec/WEA_english_vectors_300.bin";
	@Option(name = "-wordvecType")
	String wordvecType = "word2vec";
	@Option(name = "-stop")
	String funtionalWordPath = "/nls/p/1193/ws/ws/watson/wea_data/common/en.spont";
	
	/**
	 * Passed to fillMatrix in two argument positions for both the train and dev sets.
	 */
	@Option(name = "-miniLen")
	public int minimumLength = 8; 
	
	@Option(name = "-isWeights")
	boolean isWeights = false;
	@Option(name = "-domain")
	String domain = null;
	
	@Option(name = "-dim")
	int dim = 50; 
	/**
	 * The parsed options live in one instance, while training and saving use a separate fresh
	 * reranker whose option fields keep their defaults.
	 */
	public static void main(String[] args) throws IOException, ClassNotFoundException {
		BiChannelReranker options = new BiChannelReranker();
		CmdLineParser cmdParser = new CmdLineParser(options);
		try {
			cmdParser.parseArgument(args);
		} catch (CmdLineException e) {
			e.printStackTrace();
			System.out.println("---------------BiChannelReranker---------------");
			System.out.println("Usages:");
			cmdParser.printUsage(System.out);
			System.out.println("----------------------------------------------------------------------");
			System.exit(-1);
		}


		// Prints the runtime name reported by the JVM, followed by the raw arguments and the
		// current date and time, to label the log.
		String name = ManagementFactory.getRuntimeMXBean().getName();
		System.out.println(name);
		for (int i=0; i<args.length ; i++)
		{
			System.out.print(args[i] + " ");
		}
		System.out.println();
		Date date = new Date();
		String str = String.format("Current Date/Time : %tc", date );
		System.out.println(str);
		
		// A -numThreads value above zero is used as given; otherwise the processor count is used.
		if (options.numThreads <= 0)
			options.numThreads = Runtime.getRuntime().availableProcessors();
		
		System.out.println("Current available processors: "+options.numThreads);
		if (options.mode.startsWith("train")){
			System.out.print("Building word IDF table ... ");
			Map<String, Double> IDFScoreTable = ExternalResourceReader.readIDFTable(options.idfPath);
			System.out.println("DONE!");
			System.out.print("Loading word vector ... ");
			WordVectorAligner wordvec = new WordVectorAligner(options.wordvecPath, options.wordvecType);
			System.out.println("DONE!");
			
			Set<String> ignoreWordsSet = ExternalResourceReader.readStopWordsSet(options.funtionalWordPath);
			
			System.out.print("Building model ... ");
			BiChannelReranker reranker = new BiChannelReranker();
			System.out.println("DONE!");

			System.out.print("Build training set ... ");
			List<Pair<SentenceMatrix, List<Pair<SentenceMatrix, String> > > >  trainSentences = SentenceSampleReader.readAllSamples(options.trainPath);
			SentenceSampleReader.fillMatrix(trainSentences, options.numThreads, IDFScoreTable, ignoreWordsSet, wordvec, 
					options.isWeights, options.minimumLength, -1, options.minimumLength);
			System.out.println("DONE!");
			
			System.out.print("Build dev set ... ");
			List<Pair<SentenceMatrix, List<Pair<SentenceMatrix, String> > > >  devSentences = SentenceSampleReader.readAllSamples(options.devPath);
			SentenceSampleReader.fillMatrix(devSentences, options.numThreads, IDFScoreTable, ignoreWordsSet, wordvec, 
					options.isWeights, options.minimumLength, -1, options.minimumLength);
			System.out.println("DONE!");
			
			if (options.mode.equals("train-rank")){
				// Both training paths pass a fixed samplePerCore of 5.
				reranker.trainByRank(trainSentences, devSentences, options.iterations, 5, options.numThreads, options.alpha, options.beta);
			}else{
				reranker.trainByClassification(trainSentences, devSentences, options.iterations, 5, options.numThreads,options.alpha, options.beta);
			}
			System.out.print("Saving model ... ");
			// Serializes the whole reranker, option fields included, so the network and its layers
			// must be Serializable or Java throws NotSerializableException.
			IOUtils.writeObjFile(options.modelPath, reranker);
			System.out.println("DONE!");
		}
		System.out.println("DONE!");
	}
}
