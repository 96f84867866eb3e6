/*
 * Stacks layers built from "layerType=..." config lines and trains them by mini-batch gradient
 * descent under one loss type. For one sample, feedForward collects each layer's input and output,
 * the loss function gives the error at the top output, backPropagate carries it down, and
 * calGradient turns each layer's input and output error into one gradient tensor per layer.
 * pretrain splits each shuffled mini batch into slices run by TrainTask workers, sums their
 * gradient lists, scales them and hands them to updateParameters. All workers of a batch share
 * this model's layers, and parameters are updated only after every task of that batch has been
 * read.
 */
package renviza.watson.math.nn;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.Semaphore;

import renviza.datastructure.Pair;
import renviza.threads.WorkQueue;
import renviza.threads.WorkQueueResult;
import renviza.util.IOUtils;
import renviza.util.NumUtils;
import renviza.watson.math.DoubleVector;

public class NeuralNetwork implements Serializable {
	private static final long serialVersionUID = 1L;

	List<NNLayer> layers;
	LossFunction.LossType lossFunctionType;

	/**
	 * Sums gradients and loss over samples[start, end) of one mini batch. The first sample's
	 * gradient list becomes the accumulator and later lists are added into it in place. When start
	 * equals end, the gradient list returned is null, and pretrain skips it.
	 */
	class TrainTask implements Callable<Pair<List<DoubleTensor>, Double>> {

		NeuralNetwork model;
		List<Pair<DoubleTensor, DoubleVector>> samples;
		int start;
		int end;

		public TrainTask(List<Pair<DoubleTensor, DoubleVector>> samples, int start, int end,
				NeuralNetwork model) {
			this.model = model;
			this.samples = samples;
			this.start = start;
			this.end = end;
		}

		@Override
		public Pair<List<DoubleTensor>, Double> call() throws Exception {
			List<DoubleTensor> gradients = null;
			double loss = 0;
			for (int i = start; i < end; i++) {
				Pair<List<DoubleTensor>, Double> pair = model.trainWithOneSample(
						samples.get(i).getFirst(), samples.get(i).getSecond());
				List<DoubleTensor> gradient = pair.getFirst();
				double curloss = pair.getSecond();
				loss += curloss;
				if (gradients == null) {
					gradients = gradient;
				} else {
					NeuralNetwork.inplaceAdd4TensorList(gradients, gradient);
				}
			}
			return new Pair<List<DoubleTensor>, Double>(gradients, loss);
		}
	}

	/**
	 * Weight of the l2Norm term added to each sample's reported loss in trainWithOneSample; no
	 * code here adds it to the gradients.
	 */
	double lamada = 1e-5;

	/**
	 * Skips blank lines and lines starting with % or #. Each line starting with "layerType"
	 * becomes a layer, in file order, and the last "lossType" line wins. The loss name is the text
	 * between the first and second "=", so "lossType=X" gives X.
	 */
	public NeuralNetwork(String configFile) throws IOException {
		List<String> layerConfigs = new ArrayList<String>();
		String lossConfig = "";
		BufferedReader inFile = IOUtils.build_UTF8_InputStream(configFile);
		String line = "";
		while ((line = inFile.readLine()) != null) {
			line = line.trim();
			if (line.startsWith("%") || line.startsWith("#") || line.isEmpty())
				continue;
			if (line.startsWith("layerType"))
				layerConfigs.add(line);
			if (line.startsWith("lossType"))
				lossConfig = line;
		}
		inFile.close();
		String lossType = lossConfig.split("=")[1];
		build(layerConfigs, lossType);
	}

	public NeuralNetwork(List<String> layerConfigs, String lossType) {
		this(layerConfigs, lossType, null);
	}

	public NeuralNetwork(List<String> layerConfigs, String lossType, Random rnd) {
		build(layerConfigs, lossType, rnd);
	}

	private void build(List<String> layerConfigs, String lossType) {
		build(layerConfigs, lossType, null);
	}

	/**
	 * Builds one layer per config string in list order, then initializes every layer with rnd.
	 * Without rnd, a Random seeded from the clock is used, so passing one is how a caller controls
	 * the random sequence the layers draw from.
	 */
	private void build(List<String> layerConfigs, String lossType, Random rnd) {
		layers = new ArrayList<NNLayer>(layerConfigs.size());
		for (int i = 0; i < layerConfigs.size(); i++) {
			layers.add(NeuralNetwork.buildNeuralNetworkLayer(layerConfigs.get(i)));
		}
		lossFunctionType = LossFunction.getLossFunctionType(lossType);
		if (rnd == null) {
			rnd = new Random();
			rnd.setSeed(System.currentTimeMillis());
		}
		this.initialize(rnd);
	}

	public static NeuralNetwork buildNeuralNetwork(List<String> layerConfigs, String lossType) {
		return new NeuralNetwork(layerConfigs, lossType);
	}

	public void initialize(Random rnd) {
		for (int i = 0; i < layers.size(); i++) {
			NNLayer layer = layers.get(i);
			layer.initialize(rnd);
		}
	}

	/**
	 * Returns layers.size()+1 tensors: index 0 is the input itself and index i+1 is the output of
	 * layer i, so activations.get(i) is always the input of layer i.
	 */
	public List<DoubleTensor> feedForward(DoubleTensor input) {
		List<DoubleTensor> activations = new ArrayList<DoubleTensor>(layers.size() + 1);
		activations.add(input);
		DoubleTensor prevActivations = input;
		for (int i = 0; i < layers.size(); i++) {
			NNLayer layer = layers.get(i);
			DoubleTensor nextActivations = layer.feedForward(prevActivations);
			activations.add(nextActivations);
			prevActivations = nextActivations;
		}
		return activations;
	}

	/**
	 * Walks from the top layer down to layer 1, asking layer i for the error at its input from the
	 * error above, its input activations.get(i) and layer i-1's activation type. Layer 0 is never
	 * asked, so the result holds layers.size() errors.
	 */
	public List<DoubleTensor> backPropagate(DoubleTensor outLayerError,
			List<DoubleTensor> activations) {
		List<DoubleTensor> errors = new ArrayList<DoubleTensor>(layers.size());
		errors.add(outLayerError);

		DoubleTensor highLayerError = outLayerError;

		for (int i = layers.size() - 1; i > 0; i--) {
			NNLayer layer = layers.get(i);
			NNLayer lowLayer = layers.get(i - 1);
			DoubleTensor lowLayerActivation = activations.get(i);
			DoubleTensor lowLayerError = layer.backPropagate(highLayerError, lowLayerActivation,
					lowLayer.getActivationType());
			errors.add(lowLayerError);
			highLayerError = lowLayerError;
		}

		// Reverses so errors.get(i) is the error at layer i's output. With 3 layers, [e2, e1, e0]
		// becomes [e0, e1, e2], matching calGradient's indexing.
		List<DoubleTensor> reverseErrors = new ArrayList<DoubleTensor>(errors.size());
		for (int i = errors.size() - 1; i >= 0; i--) {
			reverseErrors.add(errors.get(i));
		}
		return reverseErrors;
	}

	/**
	 * Pairs layer i's input activations.get(i) with the error at its output errors.get(i), giving
	 * gradients in layer order. The last activation, the network output, is not read here.
	 */
	public List<DoubleTensor> calGradient(List<DoubleTensor> activations,
			List<DoubleTensor> errors) {
		List<DoubleTensor> gradients = new ArrayList<DoubleTensor>(layers.size());
		for (int i = 0; i < layers.size(); i++) {
			DoubleTensor activation = activations.get(i);
			DoubleTensor error = errors.get(i);
			NNLayer layer = layers.get(i);
			DoubleTensor gradient = layer.calGradients(activation, error);
			gradients.add(gradient);
		}
		return gradients;
	}

	/**
	 * Sum of the values each layer reports from its own l2Norm.
	 */
	public double l2Norm() {
		double norm = 0;
		for (int i = 0; i < layers.size(); i++) {
			norm += layers.get(i).l2Norm();
		}
		return norm;
	}

	/**
	 * Reads the top activation as a vector, using the convolutional layout when the top layer is
	 * convolutional. Gradients come only from the loss function's output error. Parameters are
	 * left unchanged; the caller applies the gradients.
	 */
	public Pair<List<DoubleTensor>, Double> trainWithOneSample(DoubleTensor inputTensor,
			DoubleVector target) {
		List<DoubleTensor> activations = feedForward(inputTensor);

		NNLayer outLayer = layers.get(layers.size() - 1);
		DoubleVector hypothesis = activations.get(activations.size() - 1).getDoubleVector(
																outLayer instanceof ConvolutionalLayer);
		double loss = getLoss(target, hypothesis) + lamada * l2Norm();
		DoubleTensor outLayerError = getOutLayerError(target, hypothesis);
		List<DoubleTensor> errors = backPropagate(outLayerError, activations);
		List<DoubleTensor> gradient = calGradient(activations, errors);
		return new Pair<List<DoubleTensor>, Double>(gradient, loss);
	}

	/**
	 * The error vector is wrapped with the same layout flag used to read the hypothesis, so the
	 * top layer receives it in its own shape.
	 */
	public DoubleTensor getOutLayerError(DoubleVector target, DoubleVector hypothesis) {
		if (target.getDimension() != hypothesis.getDimension()) {
			throw new RuntimeException(
					"Output dimensions are not martched! target dimension is " + target.getDimension()
							+ " hypotheis dimension is " + hypothesis.getDimension());
		}
		DoubleVector errors = LossFunction.getErrors(target, hypothesis, lossFunctionType);
		NNLayer outLayer = layers.get(layers.size() - 1);
		return new DoubleTensor(errors, outLayer instanceof ConvolutionalLayer);
	}

	public double getLoss(DoubleVector target, DoubleVector hypothesis) {
		return LossFunction.getLoss(target, hypothesis, lossFunctionType);
	}

	/**
	 * The target is read as one-hot: a hit requires exactly 1 at the predicted label. A single
	 * output is a binary decision (see predict), so there the label must equal the target value.
	 */
	public boolean isCorrect(DoubleVector target, int label) {
		// For example, target [0,1,0] with label 1 is a hit, and a one-element target of 0 matches
		// label 0.
		if (target.getDimension() == 1) {
			return target.get(0) == label;
		}
		if (target.get(label) == 1) {
			return true;
		}
		return false;
	}

	/**
	 * Takes the index of the highest score. Only strictly greater values replace the best, so ties
	 * keep the lowest index: scores [0.2, 0.5, 0.5] give 1.
	 */
	public int predict(DoubleTensor input) {
		double[] hypothesis = predictScores(input);

		// a single output node is treated as a binary decision
		if (hypothesis.length == 1) {
			// A score above 0.5 gives 1; otherwise the result is 0, including exactly 0.5.
			return predict(input, 0.5);
		}

		int bestLabel = 0;
		double bestScore = Double.NEGATIVE_INFINITY;
		for (int i = 0; i < hypothesis.length; i++) {
			double curValue = hypothesis[i];
			if (curValue > bestScore) {
				bestScore = curValue;
				bestLabel = i;
			}
		}
		return bestLabel;
	}

	/**
	 * Label 1 needs a score strictly above threshold. Throws for networks with more than one
	 * output.
	 */
	public int predict(DoubleTensor input, double threshold) {
		double[] hypothesis = predictScores(input);
		if (hypothesis.length != 1) {
			throw new RuntimeException("The output node size is not 1! It is " + hypothesis.length);
		}
		int bestLabel = hypothesis[0] > threshold ? 1 : 0;
		return bestLabel;
	}

	/**
	 * One forward pass; the top layer's output is flattened, in the convolutional layout when that
	 * layer is convolutional.
	 */
	public double[] predictScores(DoubleTensor input) {
		List<DoubleTensor> activations = feedForward(input);
		DoubleVector hypothesis = activations.get(activations.size() - 1).getDoubleVector(
																layers.get(layers.size() - 1) instanceof ConvolutionalLayer);
		return hypothesis.toArray();
	}

	/**
	 * @param input	tensor
	 * @return	the best score; `-infinity`, if there are no scores
	 */
	public double bestScore(DoubleTensor input) {
		double[] hypothesis = predictScores(input);
		// maximum score
		double bestScore = Double.NEGATIVE_INFINITY;
		for (int i = 0; i < hypothesis.length; i++) {
			double curValue = hypothesis[i];
			if (curValue > bestScore) {
				bestScore = curValue;
			}
		}
		return bestScore;
	}

	/**
	 * gradients.get(i) goes to layer i, so the list must be in layer order, as calGradient and
	 * pretrain produce it; alpha and beta are passed to each layer unchanged.
	 */
	public void updateParameters(List<DoubleTensor> gradients, double alpha, double beta) {
		for (int i = 0; i < layers.size(); i++) {
			NNLayer layer = layers.get(i);
			layer.updateParameters(gradients.get(i), alpha, beta);
		}
	}

	public void clearSumGradSquare() {
		for (int i = 0; i < layers.size(); i++) {
			NNLayer layer = layers.get(i);
			layer.clearSumGradSquare();
		}
	}

	/**
	 * One tensor per layer in layer order, the order setParams reads them back in; pretrain keeps
	 * such a list as its best-on-dev snapshot.
	 */
	public List<DoubleTensor> getParams() {
		List<DoubleTensor> params = new ArrayList<DoubleTensor>(layers.size());
		for (int i = 0; i < layers.size(); i++) {
			NNLayer layer = layers.get(i);
			params.add(layer.getParams());
		}
		return params;
	}

	public void setParams(List<DoubleTensor> params) {
		for (int i = 0; i < layers.size(); i++) {
			NNLayer layer = layers.get(i);
			layer.setParams(params.get(i));
		}
	}

	/*
	 * Utils for tensor list management
	 */
	public static List<DoubleTensor> buildSameShapeTensorList(List<DoubleTensor> tensors) {
		// Builds a new list holding one tensor per entry, each from
		// DoubleTensor.buildSameShapeTensor.
		List<DoubleTensor> newTensors = new ArrayList<DoubleTensor>(tensors.size());
		for (int i = 0; i < tensors.size(); i++) {
			newTensors.add(DoubleTensor.buildSameShapeTensor(tensors.get(i)));
		}
		return newTensors;
	}

	/**
	 * Changes tensors1's tensors in place by adding tensors2 element-wise. The lists must be the
	 * same length, or the method throws with both lists in the message.
	 */
	public static void inplaceAdd4TensorList(List<DoubleTensor> tensors1,
			List<DoubleTensor> tensors2) {
		if (tensors1.size() != tensors2.size()) {
			String outString = "tensors1.size=" + tensors1.size() + "\n" + "tensors2.size="
					+ tensors2.size();
			outString += "\n" + tensors1;
			outString += "\n" + tensors2;
			throw new RuntimeException(outString);
		}
		for (int i = 0; i < tensors1.size(); i++) {
			tensors1.get(i).inplaceAdd(tensors2.get(i));
		}
	}

	/**
	 * Scales every tensor in place; pretrain passes one over the number of contributing tasks.
	 */
	public static void inpalceMultiply4TensorList(List<DoubleTensor> tensors, double factor) {
		for (int i = 0; i < tensors.size(); i++) {
			tensors.get(i).inplaceMultiply(factor);
		}
	}

	/**
	 * Chooses the layer class by a case-sensitive prefix of the config line, testing prefixes in
	 * this order. Any other prefix throws.
	 */
	public static NNLayer buildNeuralNetworkLayer(String configString) {
		if (configString.startsWith("layerType=fullconnection")) {
			return new FullConnectionLayer(configString);
		} else if (configString.startsWith("layerType=convolutional")) {
			return new ConvolutionalLayer(configString);
		} else if (configString.startsWith("layerType=ColumnMaxPooling")) {
			return new ColumnKMaxPoolingLayer(configString);
		} else if (configString.startsWith("layerType=RowMaxPooling")) {
			return new RowKMaxPoolingLayer(configString);
		} else if (configString.startsWith("layerType=MaxPooling")) {
			return new MaxPoolingLayer(configString);
		} else if (configString.startsWith("layerType=softmax4convolayer")) {
			return new Softmax4ConvoLayer(configString);
		} else {
			throw new RuntimeException("Unsupported layer type " + configString);
		}
	}

	/**
	 * Without a dev set, no model selection happens and the last iteration's parameters remain.
	 */
	public void pretrain(List<Pair<DoubleTensor, DoubleVector>> trainSet, 
			  int Iter, int samplePerCore, int numThreads, double alpha, double beta){
		pretrain(trainSet, null, Iter, samplePerCore, numThreads, alpha, beta, true);
	}
	
	public void pretrain(List<Pair<DoubleTensor, DoubleVector>> trainSet, 
						 List<Pair<DoubleTensor, DoubleVector>> devSet, 
						 int Iter, int samplePerCore, int numThreads, double alpha, double beta){
		pretrain(trainSet, devSet, Iter, samplePerCore, numThreads, alpha, beta, true);
	}
	
	/**
	 * Shuffles trainSet in place with a fixed seed, so the caller's list is reordered but the
	 * order repeats on every run. num samples form one mini batch and numBatches is the number of
	 * mini batches per iteration, the last one possibly shorter. With a dev set and selectModel,
	 * the parameters with the best dev accuracy are restored at the end.
	 */
	public void pretrain(List<Pair<DoubleTensor, DoubleVector>> trainSet, 
						 List<Pair<DoubleTensor, DoubleVector>> devSet, 
						 int Iter, int samplePerCore, int numThreads, double alpha, double beta, boolean selectModel) {
		Random rnd = new Random();
		rnd.setSeed(100);
		// Starting at negative infinity means the first dev evaluation is always recorded as best.
		double bestAccuracy = Double.NEGATIVE_INFINITY;
		List<DoubleTensor> bestParams = null;
		// num is the mini-batch size, for example samplePerCore 8 times numThreads 4 gives 32.
		// With 100 samples, the batch starting at 96 gets its end clamped from 128 to 100.
		int num = samplePerCore * numThreads;
		int numBatches = NumUtils.upperBound((float) (trainSet.size()) / num);
		System.out.println("Iterate " + Iter + " times, and the batch size for each iteration is "
				+ numBatches);
		for (int iter = 0; iter < Iter; iter++) {
			System.out.println("Iteration " + iter + "\n Batch:");
			NumUtils.shuffle(trainSet, rnd);
			NumUtils.shuffle(trainSet, rnd);
			NumUtils.shuffle(trainSet, rnd);
			double totalLoss = 0;
			long startTime = System.currentTimeMillis();
			for (int i = 0; i < numBatches; i++) {
				int start = num * i;
				// Skips a batch whose start lies past the data.
				if (start < trainSet.size()) {
					int end = start + num;
					if (end > trainSet.size())
						end = trainSet.size();
					// process each batch, construct the mini batch
					if (i % 100 == 0) {
						System.out.print(" " + i);
					}
					List<Pair<DoubleTensor, DoubleVector>> samples = new ArrayList<Pair<DoubleTensor, DoubleVector>>(
							num);
					for (int k = start; k < end; k++) {
						samples.add(trainSet.get(k));
					}
					// train on one batch using multithread
					// process the mini batch
					int actualThreads = samples.size() > numThreads ? numThreads : samples.size();
					int actualMiniSize = NumUtils.upperBound((float) (samples.size()) / actualThreads);
					WorkQueueResult<Pair<List<DoubleTensor>, Double>> wq = new WorkQueueResult<Pair<List<DoubleTensor>, Double>>(
							numThreads);
					for (int k = 0; k < actualThreads; k++) {
						int curStart = k * actualMiniSize;
						if (curStart < samples.size()) {
							int curEnd = curStart + actualMiniSize;
							if (curEnd > samples.size()) {
								curEnd = samples.size();
							}
							FutureTask<Pair<List<DoubleTensor>, Double>> task = new FutureTask<Pair<List<DoubleTensor>, Double>>(
									new TrainTask(samples, curStart, curEnd, this));
							wq.submit(task);
						}
					}
					List<DoubleTensor> gradients = null;
					double loss = 0;
					int factor = 0;
					// Reads results in submission order. A task that threw is printed and skipped,
					// so its samples add neither loss nor gradient. factor counts only the tasks
					// whose gradients were summed.
					for (Future<Pair<List<DoubleTensor>, Double>> task : wq.getTasks()) {
						try {
							Pair<List<DoubleTensor>, Double> pair = task.get();
							if (pair.getFirst() == null) {
								continue;
							}
							loss += pair.getSecond();
							factor++;
							if (gradients == null) {
								gradients = pair.getFirst();
								continue;
							}
							inplaceAdd4TensorList(gradients, pair.getFirst());
						} catch (InterruptedException e) {
							e.printStackTrace();
						} catch (ExecutionException e) {
							e.printStackTrace();
						}
					}
					// Called only after every future has been read, so no task of this batch still
					// uses the layers when they are updated below.
					wq.finishWork();// finish the mini batch, the current should be empty
					if(gradients != null){
						totalLoss += loss;
						// The summed gradients are divided by the task count, not the sample
						// count. For example, 32 samples in 4 tasks give the 32 summed gradients
						// times 1/4.
						inpalceMultiply4TensorList(gradients, 1.0 / factor);
						updateParameters(gradients, alpha, beta);
					}
				}
			}
			System.out.println();
			long endTime = System.currentTimeMillis();
			System.out.println("Train Time: " + ((double) (endTime - startTime)) / 1000);
			System.out.println("Total Loss for this iteration is " + totalLoss);
			// Evaluates with one worker per available processor.
			System.out.println("TrainSet Accuracy: " + eval(trainSet, Runtime.getRuntime().availableProcessors()));
			if (devSet != null) {
				double accuracy = eval(devSet, Runtime.getRuntime().availableProcessors());
				System.out.println("Accuracy: " + accuracy);
				// The >= comparison means a later iteration with equal dev accuracy replaces the
				// earlier snapshot.
				if (accuracy >= bestAccuracy) {
					bestAccuracy = accuracy;
					bestParams = getParams();
				}
			}
			System.gc();
		}
		if (devSet != null) {
			System.out.println("bestAccuracy: " + bestAccuracy);
			// When selectModel is false, the last iteration's parameters are kept even with a dev
			// set.
			if(selectModel && bestParams != null){
				this.setParams(bestParams);
			}
		}
	}

	/**
	 * Splits testQuestions into at most numThreads contiguous slices, each predicted by its own
	 * worker. The result is hits as a percentage of the list size, so an empty list gives 0.0/0.0,
	 * which is NaN.
	 */
	public double eval(final List<Pair<DoubleTensor, DoubleVector>> testQuestions, int numThreads) {
		// Held in a one-element array so the anonymous Runnables can increment a count this method
		// reads afterwards. Each increment is taken under the single-permit semaphore.
		int[] correct = new int[1];
		correct[0] = 0;
		final Semaphore semaphore = new Semaphore(1);
		final int batchSize = NumUtils.upperBound((float) (testQuestions.size()) / numThreads);
		WorkQueue wq = new WorkQueue(numThreads);
		for (int i = 0; i < numThreads; i++) {
			final int start = i * batchSize;
			if (start >= testQuestions.size())
				continue;
			int end = start + batchSize;
			if (end > testQuestions.size())
				end = testQuestions.size();
			final int fend = end;
				wq.execute(new Runnable() {
					@Override
					public void run() {
						for (int k = start; k < fend; k++) {
							Pair<DoubleTensor, DoubleVector> curQuestion = 
									testQuestions.get(k);
							int label = predict(curQuestion.getFirst());
							if (isCorrect(curQuestion.getSecond(), label)) {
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
		wq.finishWork();
		return (((double) correct[0]) / ((double) (testQuestions.size())) * 100);
	}
	
	/**
	 * Same slicing as above, but a hit means predict(input, threshold) equals the target's first
	 * value, which suits single-output networks. For example, target 1.0 with score 0.7 and
	 * threshold 0.5 is a hit.
	 */
	public double eval(final List<Pair<DoubleTensor, DoubleVector>> testQuestions, int numThreads,
					   final double threshold) {
		int[] correct = new int[1];
		correct[0] = 0;
		final Semaphore semaphore = new Semaphore(1);
		final int batchSize = NumUtils.upperBound((float) (testQuestions.size()) / numThreads);
		WorkQueue wq = new WorkQueue(numThreads);
		for (int i = 0; i < numThreads; i++) {
			final int start = i * batchSize;
			if (start >= testQuestions.size())
				continue;
			int end = start + batchSize;
			if (end > testQuestions.size())
				end = testQuestions.size();
			final int fend = end;
				wq.execute(new Runnable() {
					@Override
					public void run() {
						for (int k = start; k < fend; k++) {
							Pair<DoubleTensor, DoubleVector> curQuestion = 
									testQuestions.get(k);
							int label = predict(curQuestion.getFirst(), threshold);
							if (curQuestion.getSecond().get(0) == label) {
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
		wq.finishWork();
		return (((double) correct[0]) / ((double) (testQuestions.size())) * 100);
	}

	/**
	 * One line per layer's own toString, followed by the loss type.
	 */
	public String toString() {
		String outString = "";
		for (NNLayer layer : layers) {
			outString += layer.toString() + "\n";
		}
		outString += lossFunctionType;
		return outString;
	}

	public List<NNLayer> getLayers() {
		return layers;
	}

	/**
	 * Replaces the list without initializing the new layers or checking them against the loss
	 * type.
	 */
	public void setLayers(List<NNLayer> layers) {
		this.layers = layers;
	}
}
