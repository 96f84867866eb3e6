/*
 * Trains an autoencoder for n-grams: each line of n words becomes the concatenation of their word
 * vectors, a sigmoid encoder maps it to a hidden vector the size of one word vector, and a linear
 * decoder reconstructs the input. train reads lines in batches and splits each batch across
 * TrainTask threads, which call transformToTensor and trainWithOneSample per line. The summed
 * gradients are averaged and passed to updateParameters, with index 0 for the encoder and 1 for
 * the decoder throughout. The word vectors are shared through a static field.
 */
package renviza.watson.ngramEmbedding;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

import renviza.datastructure.Pair;
import renviza.threads.WorkQueueResult;
import renviza.util.NumUtils;
import renviza.watson.WordVectorAligner;
import renviza.watson.math.DoubleVector;
import renviza.watson.math.nn.ActivationFunction;
import renviza.watson.math.nn.DoubleTensor;
import renviza.watson.math.nn.FullConnectionLayer;
import renviza.watson.math.nn.LossFunction;
import renviza.watson.math.nn.NeuralNetwork;

public class NgramVectorModel implements Serializable{
	private static final long serialVersionUID = 1L;
	FullConnectionLayer encoderLayer;
	FullConnectionLayer decoderLayer;
	/**
	 * Runs forward and backward passes for samples[start, end) of a list that all tasks share and
	 * only read. It sums their gradients into the first sample's gradient list and adds up their
	 * losses; an empty range returns null gradients and zero loss.
	 */
	class TrainTask implements Callable< Pair<List<DoubleTensor>, Double> >{
		List<String> samples;
		int start, end;
		double lamada;
		public TrainTask(List<String> samples, int start, int end, double lamada){
			this.samples = samples;
			this.start = start;
			this.end = end;
			this.lamada = lamada;
		}
		@Override
		public Pair<List<DoubleTensor>, Double> call() throws Exception {
			List<DoubleTensor> gradients = null;
			double loss = 0;
			for(int i=start; i<end; i++){
				DoubleTensor input = transformToTensor(samples.get(i));
				Pair<List<DoubleTensor>, Double> pair = trainWithOneSample(input, lamada);
				List<DoubleTensor> gradient = pair.getFirst();
				loss += pair.getSecond();
				if(gradients==null){
					gradients = gradient;
				}else{
					NeuralNetwork.inplaceAdd4TensorList(gradients, gradient);
				}
			}
			return new Pair<List<DoubleTensor>,Double>(gradients, loss);
		}
	}
	
	/**
	 * Sets the loss that getLoss reports per sample; the error fed to backpropagation comes from
	 * SquaredMeanDerivative instead.
	 */
	LossFunction.LossType lossFunctionType = LossFunction.LossType.SquaredSum;
	int Ngram=2;
	
	/**
	 * Static, so every instance uses the aligner from the most recent constructor call, and it is
	 * not written when the model is serialized.
	 */
	public static WordVectorAligner wordvec;
	public NgramVectorModel(int ngram, WordVectorAligner wv){
		Ngram = ngram;
		wordvec = wv;
	}
	/**
	 * Input size is Ngram times the word-vector dimension, e.g. 2 × 3 = 6 inputs and 3 hidden
	 * units; the time-based seed makes each initialization different.
	 */
	public void initialize(boolean isAdaGrad){
		Random rnd = new Random();
		rnd.setSeed(System.currentTimeMillis());
		
		int inputSize = Ngram * wordvec.getDimension();
		int hiddenSize = wordvec.getDimension();
		
		encoderLayer = new FullConnectionLayer(inputSize, hiddenSize, ActivationFunction.ActivationType.SIGMOID, isAdaGrad);
		decoderLayer = new FullConnectionLayer(hiddenSize, inputSize, ActivationFunction.ActivationType.LINEAR, isAdaGrad);
		
		encoderLayer.initialize(rnd);
		decoderLayer.initialize(rnd);
	}
	
	/**
	 * Calls initialize first, so every call starts from fresh random weights; each iteration
	 * rereads the file from its start.
	 */
	public void train(String trainPath, int Iter, int numThreads, int samplePerCPU, 
			final double alpha, final double beta, boolean isAdaGrad) throws IOException{
		initialize(isAdaGrad);
		
		NgramReader trainSet = new NgramReader(trainPath);
		
		for(int iter=0; iter<Iter; iter++){
			System.out.println("Iteration "+iter +"\n Batch:");
			double totalLoss = 0;
			long startTime = System.currentTimeMillis();
			
			trainSet.reset();
			//read samplePerCPU * numThreads in memory and train each batch
			final int num = numThreads * samplePerCPU;
			List<String> samples = new ArrayList<String>(num);
			for(int i=0; i<num && trainSet.hasNext(); i++){
				samples.add(trainSet.next());
			}
			int batchNum = 0;
			// Stops when the reader yields no more lines; an empty training file leaves the
			// weights at their initial values.
			while(!samples.isEmpty()){
				if(batchNum%100==0){
					System.out.print(" "+batchNum);
				}
				batchNum ++;
				// With fewer lines than threads, each line gets its own task.
				int actualThreads = samples.size() > numThreads ? numThreads : samples.size();
				// If upperBound rounds up, 250 lines over 26 threads gives ranges of 10, and the
				// last range is clamped to 250..250 and stays empty.
				int actualMiniSize = NumUtils.upperBound((float)samples.size() / actualThreads);
				WorkQueueResult<Pair<List<DoubleTensor>, Double>> wq = new WorkQueueResult<Pair<List<DoubleTensor>, Double>>(actualThreads);
				for(int k=0; k<actualThreads; k++){
					int curStart = k * actualMiniSize;
					int curEnd = curStart + actualMiniSize;
					if(curEnd>samples.size()){
						curEnd = samples.size();
					}
					FutureTask<Pair<List<DoubleTensor>, Double>> task = new FutureTask<Pair<List<DoubleTensor>, Double>>
						(new TrainTask(samples, curStart, curEnd, beta));
					wq.submit(task);
				}
				List<DoubleTensor> gradients = null;
				double loss = 0;
				// Results are taken in submission order. A task that threw is printed and left out
				// of the loss and gradient sums, and null gradients from empty ranges are skipped.
				for(Future<Pair<List<DoubleTensor>, Double>> task : wq.getTasks()){
					try {
						Pair<List<DoubleTensor>, Double> pair = task.get();
						loss += pair.getSecond();
						if(gradients==null){
							gradients = pair.getFirst();
						}else if(pair.getFirst()!=null){
							NeuralNetwork.inplaceAdd4TensorList(gradients, pair.getFirst());
						}
					} catch (InterruptedException e) {
						e.printStackTrace();
					} catch (ExecutionException e) {
						e.printStackTrace();
					}
				}
				wq.finishWork();
				totalLoss += loss;
				// Turns the summed gradients into a batch mean, e.g. factor 1/250 = 0.004; this
				// must run before samples is cleared.
				NeuralNetwork.inpalceMultiply4TensorList(gradients, (1.0/samples.size()));
				updateParameters(gradients, alpha, beta);

				//read batch
				samples.clear();
				for(int i=0; i<num && trainSet.hasNext(); i++){
					samples.add(trainSet.next());
				}
			}
			System.out.println();
			long endTime = System.currentTimeMillis();
			System.out.println("Train Time: "+((endTime-startTime)*1./1000));
			// Sum of the per-sample losses over all batches of this iteration.
			System.out.println("LogLoss: "+totalLoss);
			System.gc();
		}
		trainSet.close();
	}
	
	/**
	 * transform input the tensor instance on demand
	 * @param ngramString
	 */
	public DoubleTensor transformToTensor(String ngramString){
		// Each line must hold exactly Ngram whitespace-separated words or an exception is thrown;
		// leading whitespace yields an empty first token and fails this check.
		String[] words = ngramString.split("\\s+");
		if(words.length != Ngram){
			throw new RuntimeException("The input word size is different from Ngram order!");
		}
		// Word i fills positions i*d to i*d+d-1, so with d = 3 the words "a b" give [a0, a1, a2,
		// b0, b1, b2].
		double[] vectors = new double[Ngram * wordvec.getDimension()];
		for(int i=0; i<words.length; i++){
			int startPosition = i * wordvec.getDimension();
			float[] curVector = wordvec.getWordVectorUNK(words[i]);
			for(int j=0; j<wordvec.getDimension(); j++){
				int curIndex = startPosition + j;
				vectors[curIndex] = curVector[j];
			}
		}
		DoubleVector dv = new DoubleVector(vectors);
		return new DoubleTensor(dv);
	}
	
	/**
	 * Returns hidden activations at index 0 and output at index 1, the order trainWithOneSample
	 * reads them in.
	 */
	public List<DoubleTensor> feedForward(DoubleTensor input){
		DoubleTensor hiddenActivations = encoderLayer.feedForward(input);
		DoubleTensor outputActivations = decoderLayer.feedForward(hiddenActivations);
		
		List<DoubleTensor> results = new ArrayList<DoubleTensor>(2);
		results.add(hiddenActivations);
		results.add(outputActivations);
		return results;
	}
	
	/**
	 * Carries the output error back through the decoder weights to the hidden layer, passing the
	 * encoder's activation type because the hidden activations came from the encoder.
	 */
	public DoubleTensor backPropagate(DoubleTensor outLayerErrors, DoubleTensor hiddenActivations){
		DoubleTensor hiddenErrors = decoderLayer.backPropagate(outLayerErrors, 
				hiddenActivations, encoderLayer.getActivationType());
		return hiddenErrors;
	}
	
	/**
	 * The encoder gradient pairs the raw input with the hidden errors, and the decoder gradient
	 * pairs the hidden activations with the output errors; the list order must match
	 * updateParameters.
	 */
	public List<DoubleTensor> calGradient(DoubleTensor input, DoubleTensor hiddenActivations, 
			DoubleTensor outLayerErrors, DoubleTensor hiddenLayerErrors){
		DoubleTensor gradient1 = encoderLayer.calGradients(input, hiddenLayerErrors);
		DoubleTensor gradient2 = decoderLayer.calGradients(hiddenActivations, outLayerErrors);
		List<DoubleTensor> results = new ArrayList<DoubleTensor>(2);
		results.add(gradient1);
		results.add(gradient2);
		return results;
	}
	/**
	 * Computes hypothesis minus target element by element over the hypothesis length, e.g. y = 0.5
	 * and t = 0.2 give 0.3.
	 */
	public static DoubleVector SquaredMeanDerivative(DoubleVector target, DoubleVector hypothesis){
		DoubleVector errors = new DoubleVector(hypothesis.getDimension());
		for(int i=0; i<hypothesis.getDimension(); i++){
			double y = hypothesis.get(i);
			double t = target.get(i);
			double error = y-t;
			errors.set(i, error);
		}
		return errors;
	}
	public DoubleTensor getOutLayerError(DoubleVector target, DoubleVector hypothesis){
		DoubleVector errors = SquaredMeanDerivative(target, hypothesis);
		return new DoubleTensor(errors);
	}
	
	public double getLoss(DoubleVector target, DoubleVector hypothesis){
		return LossFunction.getLoss(target, hypothesis, lossFunctionType);
	}
	
	/**
	 * The input is also the target, so the network learns to reconstruct its own n-gram vector.
	 */
	public Pair<List<DoubleTensor>, Double> trainWithOneSample(DoubleTensor input, double lamada){
		List<DoubleTensor> activationPair = feedForward(input);
		DoubleTensor hiddenActivations = activationPair.get(0);
		DoubleTensor outputActivations = activationPair.get(1);
		DoubleVector hypothesis = outputActivations.getDoubleVector();
		DoubleVector target = input.getDoubleVector();
		double loss = getLoss(target, hypothesis);
		
		DoubleTensor outLayerErrors = getOutLayerError(target, hypothesis);
		DoubleTensor hiddenLayerErrors = backPropagate(outLayerErrors, hiddenActivations);

		List<DoubleTensor> gradient = calGradient(input, hiddenActivations, outLayerErrors, hiddenLayerErrors);
		return new Pair<List<DoubleTensor>, Double>(gradient, loss);
	}
	
	public void updateParameters(List<DoubleTensor> gradients, double alpha, double beta){
		encoderLayer.updateParameters(gradients.get(0), alpha, beta);
		decoderLayer.updateParameters(gradients.get(1), alpha, beta);
	}
}
