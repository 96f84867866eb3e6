/*
 * Trains and applies a ranking model that scores how well a candidate sentence matrix matches a
 * query sentence matrix. Two convolutional NeuralNetwork towers turn the query and the candidate
 * into vectors, feedForward concatenates them, and a one-layer sigmoid rank network maps the pair
 * to one score; backPropagate walks the same path in reverse, splitting the rank network's input
 * error back into the two towers. Gradients travel as a Triple ordered query tower, candidate
 * tower, rank network, and every helper through updateParameters keeps that order. Training either
 * treats every labelled (query, candidate) pair as a separate example or, per query, ranks the
 * candidates, takes the first one labelled "1" as the positive and picks near-miss negatives by
 * margin. evaluate reports the percentage of dev queries whose top candidate is labelled "1", and
 * main parses args4j options, builds the sample sets, trains and writes the object to a file.
 */
package renviza.watson.senenceClassification;

import org.kohsuke.args4j.CmdLineException;
import org.kohsuke.args4j.CmdLineParser;
import org.kohsuke.args4j.Option;

import java.io.IOException;
import java.io.Serializable;
import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.Semaphore;

import renviza.datastructure.Pair;
import renviza.datastructure.SortAlgorithm;
import renviza.datastructure.Triple;
import renviza.threads.WorkQueue;
import renviza.threads.WorkQueueResult;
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

/**
 * Implements Serializable because main writes the whole reranker, networks included, with
 * IOUtils.writeObjFile.
 */
public class SiameseReranker implements Serializable {
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * Worker for classifyTraining that sums gradients and loss over the half-open slice [start,
	 * end) of its sample list, so one Future carries one slice's totals; as an inner class it runs
	 * calualteGradientWithOneSample on the enclosing reranker's networks.
	 */
	class TrainTask implements Callable<Pair<Triple<List<DoubleTensor>, List<DoubleTensor>, List<DoubleTensor>>, Double>> {
		
		List<Triple<DoubleMatrix, DoubleMatrix, DoubleVector>> samples;
		int start, end;
		
		public TrainTask(List<Triple<DoubleMatrix, DoubleMatrix, DoubleVector>> samples, int start, int end) {
			this.samples = samples;
			this.start = start;
			this.end = end;
		}
		
		public Pair<Triple<List<DoubleTensor>, List<DoubleTensor>, List<DoubleTensor>>, Double> call() throws Exception {
			// Stays null when start equals end; classifyTraining treats a null gradient in the
			// result as an empty slice.
			Triple<List<DoubleTensor>, List<DoubleTensor>, List<DoubleTensor>> gradients = null;
			double loss = 0;
			for (int i = start; i < end; i++) {
				Triple<DoubleMatrix, DoubleMatrix, DoubleVector> curSample = samples.get(i);
				Pair<Triple<List<DoubleTensor>, List<DoubleTensor>, List<DoubleTensor>>, Double> pair = calualteGradientWithOneSample(curSample.getFirst(), curSample.getSecond(), curSample.getThird());
				Triple<List<DoubleTensor>, List<DoubleTensor>, List<DoubleTensor>> gradient = pair.getFirst();
				loss += pair.getSecond().doubleValue();
				if (gradients == null) {
					// The first sample's gradient object becomes the running total, so later
					// gradients are added into it in place instead of into a freshly zeroed
					// structure.
					gradients = gradient;
				} else {
					inplaceAdd4TensorList(gradients, gradient);
				}
			}
			// The loss is a sum over the slice, not a mean; classifyTraining divides only the
			// gradients by the batch size.
			return new Pair<Triple<List<DoubleTensor>, List<DoubleTensor>, List<DoubleTensor>>, Double>(gradients, loss);
		}
		
	}

	/**
	 * Query tower; its last activation, flattened, fills the first half of the rank network's
	 * input.
	 */
	NeuralNetwork queryRepresentModel;
	/**
	 * Candidate tower; its flattened output fills the second half of the rank network's input.
	 */
	NeuralNetwork candidateRepresentModel;
	/**
	 * One fully connected sigmoid layer taking 2 * dimension inputs and giving the single score.
	 */
	NeuralNetwork rankModel;

	/**
	 * Number of output maps of each tower's last convolution, hence the length of each tower
	 * vector; the constructor always overwrites this default.
	 */
	int dimension = 100; // hidden layer size

	public SiameseReranker(int dim) {
		dimension = dim;
	}
	
	/**
	 * Creates fresh networks, discarding any existing weights; trainByRank, miniBatchTrainByRank,
	 * trainByRank_bak and trainByClassification all call it before training.
	 */
	public void buildModels() {
		Random rnd = new Random();
		// Seed 10000 fixes the random stream that all three network constructors receive.
		rnd.setSeed(10000);
		String lossType = "binaryCrossentropy";
		List<String> layerConfigs = new ArrayList<String>();
	
		// Four 2x1 convolutions double the map count at each step, 1, 2, 4, 8, 16, before the
		// column max pooling.
		layerConfigs.add("layerType=convolutional inMapSize=1 outMapSize=2 kernelRowSize=2 kernelColumnSize=1 activationType=tanh isAdaGrad=true");
		layerConfigs.add("layerType=convolutional inMapSize=2 outMapSize=4 kernelRowSize=2 kernelColumnSize=1 activationType=tanh isAdaGrad=true");
		layerConfigs.add("layerType=convolutional inMapSize=4 outMapSize=8 kernelRowSize=2 kernelColumnSize=1 activationType=tanh isAdaGrad=true");
		layerConfigs.add("layerType=convolutional inMapSize=8 outMapSize=16 kernelRowSize=2 kernelColumnSize=1 activationType=tanh isAdaGrad=true");
		layerConfigs.add("layerType=ColumnMaxPooling k=1");
		// The final convolution has dimension output maps, which is what lets feedForward place
		// each tower's flattened output into exactly half of the 2 * dimension rank input.
		layerConfigs.add("layerType=convolutional inMapSize=16 outMapSize=" +  dimension + " kernelRowSize=1 kernelColumnSize=300 activationType=tanh isAdaGrad=true");
		queryRepresentModel = new NeuralNetwork(layerConfigs, lossType, rnd);
		// Built from the same config list as the query tower, so both towers share a layout but
		// are separate NeuralNetwork objects with their own parameters.
		candidateRepresentModel = new NeuralNetwork(layerConfigs, lossType, rnd);
		// A new list is assigned rather than clearing the old one, leaving the list handed to the
		// two towers as it was.
		layerConfigs = new ArrayList<>();
		// fanIn must equal the two concatenated tower outputs; with dim 50 that is 100 inputs
		// feeding one sigmoid output.
		layerConfigs.add("layerType=fullconnection fanIn=" + (2 * dimension) + " fanOut=1 activationType=sigmoid isAdaGrad=true");
		rankModel = new NeuralNetwork(layerConfigs, lossType, rnd);
	}
	
	/**
	 * Returns all three activation lists, not just the score, because backPropagate and
	 * calGradient need every layer's activations from this same pass.
	 */
	public Triple<List<DoubleTensor>, List<DoubleTensor>, List<DoubleTensor>> feedForward(DoubleMatrix query, DoubleMatrix candidate) {
		List<DoubleTensor> queryActivations = queryRepresentModel.feedForward(new DoubleTensor(query));
		List<DoubleTensor> candidateActivations = candidateRepresentModel.feedForward(new DoubleTensor(candidate));
		// This flag tells DoubleTensor how to flatten a tower output; both towers are flattened
		// with the query tower's flag since they share one layout.
		boolean isConvLayer = queryRepresentModel.getLayers().get(queryRepresentModel.getLayers().size() - 1) instanceof ConvolutionalLayer;
		double[] queryOutVector = queryActivations.get(queryActivations.size() - 1).getDoubleVector(isConvLayer).toArray();
		double[] candidateOutVector = candidateActivations.get(candidateActivations.size() - 1).getDoubleVector(isConvLayer).toArray();
		// Query values fill indices 0 to dimension - 1 and candidate values the rest;
		// backPropagate splits the input error at the same midpoint, so the two orders must match.
		double[] inputVector = new double[dimension * 2];
		System.arraycopy(queryOutVector, 0, inputVector, 0, queryOutVector.length);
		System.arraycopy(candidateOutVector, 0, inputVector, queryOutVector.length, candidateOutVector.length);
		DoubleVector inputVec = new DoubleVector(inputVector);
		List<DoubleTensor> rankActivations = rankModel.feedForward(new DoubleTensor(inputVec));
		return new Triple<List<DoubleTensor>, List<DoubleTensor>, List<DoubleTensor>>(queryActivations, candidateActivations, rankActivations);
	}
	
	/**
	 * Reads element (0, 0, 0) of the rank network's last activation, the single sigmoid output;
	 * this is the value rankOneSentence sorts on and calGradientWithOneSample compares with
	 * margin.
	 */
	public double score(DoubleMatrix query, DoubleMatrix candidate) {
		Triple<List<DoubleTensor>, List<DoubleTensor>, List<DoubleTensor>> result = feedForward(query, candidate);	
		List<DoubleTensor> rankActivations = result.getThird();
		return rankActivations.get(rankActivations.size() - 1).get(0, 0, 0);
	}
	
	/**
	 * Pushes the output error through the rank network and then into the towers; a second call on
	 * the rank network's first layer carries the error below that layer, to the concatenated
	 * input, using the query tower's output activation type for the derivative.
	 */
	public Triple<List<DoubleTensor>, List<DoubleTensor>, List<DoubleTensor>> backPropagate(
			DoubleTensor outLayerError,
			Triple<List<DoubleTensor>, List<DoubleTensor>, List<DoubleTensor>> activations) {
		// first from out layer to the 2 * dimension layer
		List<DoubleTensor> rankErrors = rankModel.backPropagate(outLayerError, activations.getThird());
		// calculate bottom errors for q and c
		DoubleTensor rankBottomErrors = rankModel.getLayers().get(0).backPropagate(rankErrors.get(0), activations.getThird().get(0), queryRepresentModel.getLayers().get(queryRepresentModel.getLayers().size() - 1).getActivationType());
		double[] bottomErrors = rankBottomErrors.getDoubleVector().toArray();
		// The input error is split at its midpoint: with dimension 50, entries 0 to 49 go to the
		// query tower and 50 to 99 to the candidate tower, mirroring the concatenation in
		// feedForward.
		double[] qErrors = new double[bottomErrors.length / 2];
		double[] cErrors = new double[bottomErrors.length / 2];
		System.arraycopy(bottomErrors, 0, qErrors, 0, qErrors.length);
		System.arraycopy(bottomErrors, qErrors.length, cErrors, 0, cErrors.length);
		boolean isConvLayer = queryRepresentModel.getLayers().get(queryRepresentModel.getLayers().size() - 1) instanceof ConvolutionalLayer;
		// Reshaped with the same convolution flag feedForward used when flattening, so each error
		// matches the shape of its tower's last activation.
		DoubleTensor qErrorTensor = new DoubleTensor(new DoubleVector(qErrors), isConvLayer);
		DoubleTensor cErrorTensor = new DoubleTensor(new DoubleVector(cErrors), isConvLayer);
		List<DoubleTensor> queryErrors = queryRepresentModel.backPropagate(qErrorTensor, activations.getFirst());
		List<DoubleTensor> candidateErrors = candidateRepresentModel.backPropagate(cErrorTensor, activations.getSecond());
		// Returned in the query, candidate, rank order that calGradient pairs with the
		// activations.
		return new Triple<List<DoubleTensor>, List<DoubleTensor>, List<DoubleTensor>>(queryErrors, candidateErrors, rankErrors);
	}

	/**
	 * Pairs each network's activations with its errors; both Triples must come from the same
	 * sample's forward and backward pass.
	 */
	public Triple<List<DoubleTensor>, List<DoubleTensor>, List<DoubleTensor>> calGradient(
			Triple<List<DoubleTensor>, List<DoubleTensor>, List<DoubleTensor>> activations,
			Triple<List<DoubleTensor>, List<DoubleTensor>, List<DoubleTensor>> errors) {
		List<DoubleTensor> queryGradient = queryRepresentModel.calGradient(activations.getFirst(), errors.getFirst());
		List<DoubleTensor> candidateGradient = candidateRepresentModel.calGradient(activations.getSecond(), errors.getSecond());
		List<DoubleTensor> rankGradient = rankModel.calGradient(activations.getThird(), errors.getThird());
		return new Triple<List<DoubleTensor>, List<DoubleTensor>, List<DoubleTensor>>(queryGradient, candidateGradient, rankGradient);
	}
	
	/**
	 * Full gradient step for one labelled pair: forward pass, loss and output error from the rank
	 * network's binaryCrossentropy setting against target, back-propagation through all three
	 * networks, then per-layer gradients. target is a one-element vector, 1.0 for a match and 0.0
	 * otherwise; callers sum, scale and pass the result to updateParameters.
	 */
	public Pair<Triple<List<DoubleTensor>, List<DoubleTensor>, List<DoubleTensor>>, Double> calualteGradientWithOneSample(DoubleMatrix query, DoubleMatrix candidate, DoubleVector target) {
		Triple<List<DoubleTensor>, List<DoubleTensor>, List<DoubleTensor>> activations = feedForward(query, candidate);
		NNLayer outLayer = rankModel.getLayers().get(rankModel.getLayers().size() - 1);
		DoubleVector hypothesis = activations.getThird().get(activations.getThird().size() - 1).getDoubleVector(outLayer instanceof ConvolutionalLayer);
		double loss = rankModel.getLoss(target, hypothesis);
		DoubleTensor outLayerError = rankModel.getOutLayerError(target, hypothesis);
		Triple<List<DoubleTensor>, List<DoubleTensor>, List<DoubleTensor>> errors = backPropagate(outLayerError, activations);
		Triple<List<DoubleTensor>, List<DoubleTensor>, List<DoubleTensor>> gradient = calGradient(activations, errors);
		
		return new Pair<Triple<List<DoubleTensor>, List<DoubleTensor>, List<DoubleTensor>>, Double>(gradient, loss);
	}

	/**
	 * Adds tensors2 into tensors1 network by network, mutating tensors1; every accumulation loop
	 * here relies on this to reuse the first gradient as the running total.
	 */
	public static void inplaceAdd4TensorList(
			Triple<List<DoubleTensor>, List<DoubleTensor>, List<DoubleTensor>> tensors1,
			Triple<List<DoubleTensor>, List<DoubleTensor>, List<DoubleTensor>> tensors2) {
		NeuralNetwork.inplaceAdd4TensorList(tensors1.getFirst(), tensors2.getFirst());
		NeuralNetwork.inplaceAdd4TensorList(tensors1.getSecond(), tensors2.getSecond());
		NeuralNetwork.inplaceAdd4TensorList(tensors1.getThird(), tensors2.getThird());
	}
	
	/**
	 * Scales every tensor in place; used to turn summed gradients into averages, for example
	 * factor 1/4 after four samples.
	 */
	public static void inpalceMultiply4TensorList(
			Triple<List<DoubleTensor>, List<DoubleTensor>, List<DoubleTensor>> tensors, double factor) {
		NeuralNetwork.inpalceMultiply4TensorList(tensors.getFirst(), factor);
		NeuralNetwork.inpalceMultiply4TensorList(tensors.getSecond(), factor);
		NeuralNetwork.inpalceMultiply4TensorList(tensors.getThird(), factor);
	}
	
	/**
	 * Applies one update to all three networks with the same alpha and beta, reading the Triple in
	 * query, candidate, rank order.
	 */
	public void updateParameters(Triple<List<DoubleTensor>, List<DoubleTensor>, List<DoubleTensor>> tensors, double alpha, double beta) {
		queryRepresentModel.updateParameters(tensors.getFirst(), alpha, beta);
		candidateRepresentModel.updateParameters(tensors.getSecond(), alpha, beta);
		rankModel.updateParameters(tensors.getThird(), alpha, beta);
	}
	
	/**
	 * Builds a ranking-driven gradient for one query, or returns null when no candidate is
	 * labelled "1", in which case callers skip the update. Candidates are scored with the current
	 * networks first, so which negatives are chosen depends on the model at call time.
	 */
	public Triple<List<DoubleTensor>, List<DoubleTensor>, List<DoubleTensor>> calGradientWithOneSample(Pair<SentenceMatrix, List<Pair<SentenceMatrix, String>>> trainSample, int numThreads, final double margin) {
		SentenceMatrix query = trainSample.getFirst();
		// The returned pair holds the candidates list after SortAlgorithm.BubbleSort has run over
		// it together with the scores, so candidates and scores line up by index.
		Pair<List<Pair<SentenceMatrix, String>>, List<Double>> rankResult = rankOneSentence(query, trainSample.getSecond(), numThreads);
		List<Pair<SentenceMatrix, String>> candidates = rankResult.getFirst();
		List<Double> scores = rankResult.getSecond();
		
		SentenceMatrix firstCorrectCandidate = null;
		double firstCorrectScore = 0;
		
		// Takes the first candidate labelled "1" in sorted order, with its score; any later
		// positives are not used.
		for (int k = 0; k < candidates.size(); k++) {
			Pair<SentenceMatrix, String> candidate = candidates.get(k);
			double score = scores.get(k);
			if (candidate.getSecond().equals("1")) {
				firstCorrectScore = score;
				firstCorrectCandidate = candidate.getFirst();
				break;
			}
		}
		
		if (firstCorrectCandidate == null) {
			return null;
		}
		
		List<SentenceMatrix> inCorrectCandidates = new ArrayList<SentenceMatrix>();
		List<SentenceMatrix> correctCandidates = new ArrayList<SentenceMatrix>(1);
		correctCandidates.add(firstCorrectCandidate);
		for (int k = 0; k < candidates.size(); k++) {
			Pair<SentenceMatrix, String> candidate = candidates.get(k);
			double curScore = scores.get(k);
			// A negative is kept when its score is less than margin below the positive's, which
			// includes negatives scoring above it. With margin 0.03 and the positive at 0.80,
			// negatives at 0.78 and 0.90 are kept and one at 0.70 is not.
			if (!candidate.getSecond().equals("1") && firstCorrectScore - curScore < margin) {
				inCorrectCandidates.add(candidate.getFirst());
			}
		}
		
		Triple<List<DoubleTensor>, List<DoubleTensor>, List<DoubleTensor>> gradients = null;
		
		Triple<List<DoubleTensor>, List<DoubleTensor>, List<DoubleTensor>> negativeGradients = null;
		for (SentenceMatrix candidate : inCorrectCandidates) {
			// Each kept pair runs its own forward pass here, since ranking kept no activations;
			// target 0.0 trains these pairs toward a low score.
			Triple<List<DoubleTensor>, List<DoubleTensor>, List<DoubleTensor>> g = calualteGradientWithOneSample(query.getMatrix(), candidate.getMatrix(), new DoubleVector(1, 0.0)).getFirst();
			if (negativeGradients == null) {
				negativeGradients = g;
			} else {
				inplaceAdd4TensorList(negativeGradients, g);
			}
		}
		
		if (negativeGradients != null) {
			// Negatives and the positive are averaged separately and then added, so the one
			// positive weighs as much as all kept negatives together; with four negatives each
			// gets a quarter.
			inpalceMultiply4TensorList(negativeGradients, 1.0 / inCorrectCandidates.size());
			gradients = negativeGradients;
		}
		
		Triple<List<DoubleTensor>, List<DoubleTensor>, List<DoubleTensor>> positiveGradients = null;
		for (SentenceMatrix candidate : correctCandidates) {
			// Target 1.0 trains the chosen positive toward a high score.
			Triple<List<DoubleTensor>, List<DoubleTensor>, List<DoubleTensor>> g = calualteGradientWithOneSample(query.getMatrix(), candidate.getMatrix(), new DoubleVector(1, 1.0)).getFirst();

			if (positiveGradients == null) {
				positiveGradients = g;
			} else {
				inplaceAdd4TensorList(positiveGradients, g);
			}
		}
		
		if (positiveGradients != null) {
			inpalceMultiply4TensorList(positiveGradients, 1.0 / correctCandidates.size());
			if (gradients == null) {
				gradients = positiveGradients;
			} else {
				inplaceAdd4TensorList(gradients, positiveGradients);				
			}

		}
		
		// Never null at this point, because correctCandidates always holds the positive found
		// above.
		return gradients;
	}
	
	/**
	 * Ranking-driven training in batches of samplePerCore queries: each query's gradient is
	 * computed in its own WorkQueue task and the batch average is applied once, so all queries in
	 * a batch are ranked against the same parameters.
	 */
	public void miniBatchTrainByRank(List<Pair<SentenceMatrix, List<Pair<SentenceMatrix, String>>>> trainSentences,
			List<Pair<SentenceMatrix, List<Pair<SentenceMatrix, String>>>> devSentences,
			int Iter, int samplePerCore, int numThreads, final double alpha, final double beta, final double margin) {
		// Fixed seed for the Random handed to NumUtils.shuffle on every iteration.
		Random rnd = new Random();
		rnd.setSeed(10000);
		buildModels();
		
		double bestAccuracy = Double.NEGATIVE_INFINITY;
		System.out.println("Start training!");

		// Here samplePerCore is the number of queries in one mini-batch, and numBatches is the
		// number of mini-batches. 1000 queries with 32 per batch give ceil(31.25) = 32 batches.
		int num = samplePerCore;
		int numBatches = NumUtils.upperBound((float) trainSentences.size() / num);
		System.out.println("Iterate " + Iter + " times, and the batch size for each iteration is " + numBatches);
		for (int iter = 0; iter < Iter; iter++) {
			System.out.println("Iteration: " + iter);
			long startTime = System.currentTimeMillis();
			NumUtils.shuffle(trainSentences, rnd);
			for (int i = 0; i < numBatches; i++) {
				System.out.print(" " + i);
				int start = num * i;
				// With the ceiling batch count above only the last batch can be short; a start
				// past the end is skipped and a long end is clamped.
				if (start >= trainSentences.size()) {
					continue;
				}
				int end = start + num;
				if (end > trainSentences.size()) {
					end = trainSentences.size();
				}

				// Guards the shared ArrayList that several tasks add to at once.
				final Semaphore semaphore = new Semaphore(1);
				final List<Triple<List<DoubleTensor>, List<DoubleTensor>, List<DoubleTensor>>> gradients = new ArrayList<Triple<List<DoubleTensor>, List<DoubleTensor>, List<DoubleTensor>>>(num);
				// Queue sized to the batch; each task's rankOneSentence call also creates its own
				// WorkQueue of numThreads.
				final WorkQueue wq = new WorkQueue(num);
				for (int k = start; k < end; k++) {
					final int fk = k;
					wq.execute(new Runnable() {

						@Override
						public void run() {
							Pair<SentenceMatrix, List<Pair<SentenceMatrix, String>>> trainSample = trainSentences.get(fk);
							Triple<List<DoubleTensor>, List<DoubleTensor>, List<DoubleTensor>> curGradients = calGradientWithOneSample(trainSample, numThreads, margin);
							
							// A query with no candidate labelled "1" gives null and is left out of
							// the list, and so out of the average below.
							if (curGradients != null) {
								try {
									semaphore.acquire();
								} catch (InterruptedException e1) {
									e1.printStackTrace();
								}
								gradients.add(curGradients);
								semaphore.release();
							}
						}
					});					
				}
				wq.finishWork();
				Triple<List<DoubleTensor>, List<DoubleTensor>, List<DoubleTensor>> totalGradients = null;
				for (Triple<List<DoubleTensor>, List<DoubleTensor>, List<DoubleTensor>> gradient: gradients) {
					if (totalGradients == null) {
						totalGradients = gradient;
					} else {
						inplaceAdd4TensorList(totalGradients, gradient);
					}
				}

				if (totalGradients != null) {
					// Averages over the queries that produced a gradient, not the batch size: 32
					// queries with 2 lacking a positive give factor 1/30.
					inpalceMultiply4TensorList(totalGradients, 1.0 / gradients.size());
					updateParameters(totalGradients, alpha, beta);
				}
			}
			System.out.println();	
			long endTime = System.currentTimeMillis();
			System.out.println("Train Time: " + ((endTime - startTime) / 1000.0));
			
			if (devSentences != null) {
				// Dev accuracy always uses every available processor regardless of numThreads;
				// bestAccuracy is only printed, and the parameters kept are those after the last
				// iteration.
				double accuracy = evaluate(devSentences, Runtime.getRuntime().availableProcessors());
				System.out.println("Accuracy: " + accuracy);	
				if (accuracy > bestAccuracy) {
					bestAccuracy = accuracy;
				}
			}
			
			System.gc();
		}
		
		System.out.println("The best accuracy is " + bestAccuracy);
	}

	/**
	 * Online ranking-driven training: queries are taken one at a time in shuffled order and each
	 * gradient is applied at once, so the next query is ranked by the updated networks.
	 */
	public void trainByRank(List<Pair<SentenceMatrix, List<Pair<SentenceMatrix, String>>>> trainSentences,
			List<Pair<SentenceMatrix, List<Pair<SentenceMatrix, String>>>> devSentences,
			int Iter, int samplePerCore, int numThreads, final double alpha, final double beta, final double margin) {
		Random rnd = new Random();
		rnd.setSeed(10000);
		buildModels();
		
		double bestAccuracy = Double.NEGATIVE_INFINITY;
		System.out.println("Start training!");
		for (int iter = 0; iter < Iter; iter++) {
			System.out.println("Iteration: " + iter);
			long startTime = System.currentTimeMillis();
			NumUtils.shuffle(trainSentences, rnd);
			for (int i = 0; i < trainSentences.size(); i++) {
				if (i % 50 == 0) {
					System.out.print(i + " ");
				}
				
				Pair<SentenceMatrix, List<Pair<SentenceMatrix, String>>> trainSample = trainSentences.get(i);
				// Null for a query with no label "1", which leaves the parameters unchanged.
				Triple<List<DoubleTensor>, List<DoubleTensor>, List<DoubleTensor>> gradients = calGradientWithOneSample(trainSample, numThreads, margin);
				
				if (gradients != null) {
					updateParameters(gradients, alpha, beta);
				}
			}
			
			System.out.println();	
			long endTime = System.currentTimeMillis();
			System.out.println("Train Time: " + ((endTime - startTime) / 1000.0));
			
			if (devSentences != null) {
				// Measured after each full pass over the shuffled training set.
				double accuracy = evaluate(devSentences, Runtime.getRuntime().availableProcessors());
				System.out.println("Accuracy: " + accuracy);	
				if (accuracy > bestAccuracy) {
					bestAccuracy = accuracy;
				}
			}
			
			System.gc();
		}
		
		System.out.println("The best accuracy is " + bestAccuracy);
	}
	

	
	/**
	 * Online ranking training with a different negative choice: only non-relevant candidates
	 * ranked above the first relevant one, at most five, are used, with no margin. It also reports
	 * training accuracy, the share of queries whose top candidate was labelled "1" before that
	 * query's update.
	 */
	public void trainByRank_bak(List<Pair<SentenceMatrix, List<Pair<SentenceMatrix, String>>>> trainSentences,
			List<Pair<SentenceMatrix, List<Pair<SentenceMatrix, String>>>> devSentences,
			int Iter, int samplePerCore, int numThreads, final double alpha, final double beta) {
		
		Random rnd = new Random();
		rnd.setSeed(10000);
		buildModels();
		
		double bestAccuracy = Double.NEGATIVE_INFINITY;
		System.out.println("Start training!");
		for (int iter = 0; iter < Iter; iter++) {
			System.out.println("Iteration: " + iter);
			long startTime = System.currentTimeMillis();
			NumUtils.shuffle(trainSentences, rnd);
			int correct = 0;
			for (int i = 0; i < trainSentences.size(); i++) {
				if (i % 50 == 0) {
					System.out.print(i + " ");
				}
				
				Pair<SentenceMatrix, List<Pair<SentenceMatrix, String>>> trainSample = trainSentences.get(i);
				SentenceMatrix query = trainSample.getFirst();
				List<Pair<SentenceMatrix, String>> candidates;
				// Uses the single-threaded rankOneSentence overload.
				candidates = rankOneSentence(query, trainSample.getSecond()).getFirst();
				// Counted before the relevance check below, so queries with no positive still sit
				// in the accuracy denominator.
				if (candidates.get(0).getSecond().equals("1")) {
					correct++;
				}
				
				int kbest = 5;
				int positiveKbest = 1;
				List<SentenceMatrix> correctCandidates = new ArrayList<SentenceMatrix>(positiveKbest);
				List<SentenceMatrix> inCorrectCandidates = new ArrayList<SentenceMatrix>();
				
				// Walks the ranked list up to the first relevant candidate: order N, N, R gives
				// two negatives and one positive, while R first gives no negatives; negatives stop
				// being added at five.
				for (Pair<SentenceMatrix, String> candidate : candidates) {
					boolean isRelevant = candidate.getSecond().equals("1");
					if (isRelevant && correctCandidates.size() < positiveKbest) {
						correctCandidates.add(candidate.getFirst());
					}
					
					if ( (!isRelevant) && inCorrectCandidates.size() < kbest && correctCandidates.size() == 0) {
						inCorrectCandidates.add(candidate.getFirst());
					}
					
					if (correctCandidates.size() >= positiveKbest) {
						break;
					}
				}
				
				// No relevant candidate at all means no update for this query.
				if (correctCandidates.isEmpty()) {
					continue;
				}
				
				Triple<List<DoubleTensor>, List<DoubleTensor>, List<DoubleTensor>> gradients = null;
				
				Triple<List<DoubleTensor>, List<DoubleTensor>, List<DoubleTensor>> negativeGradients = null;
				for (SentenceMatrix candidate : inCorrectCandidates) {
					Triple<List<DoubleTensor>, List<DoubleTensor>, List<DoubleTensor>> g = calualteGradientWithOneSample(query.getMatrix(), candidate.getMatrix(), new DoubleVector(1, 0.0)).getFirst();
					if (negativeGradients == null) {
						negativeGradients = g;
					} else {
						inplaceAdd4TensorList(negativeGradients, g);
					}
				}
				
				if (negativeGradients != null) {
					inpalceMultiply4TensorList(negativeGradients, 1.0 / inCorrectCandidates.size());
					gradients = negativeGradients;
				}
				
				Triple<List<DoubleTensor>, List<DoubleTensor>, List<DoubleTensor>> positiveGradients = null;
				for (SentenceMatrix candidate : correctCandidates) {
					Triple<List<DoubleTensor>, List<DoubleTensor>, List<DoubleTensor>> g = calualteGradientWithOneSample(query.getMatrix(), candidate.getMatrix(), new DoubleVector(1, 1.0)).getFirst();
					if (positiveGradients == null) {
						positiveGradients = g;
					} else {
						inplaceAdd4TensorList(positiveGradients, g);
					}
				}
			
				if (positiveGradients != null) {
					inpalceMultiply4TensorList(positiveGradients, 1.0 / correctCandidates.size());
					if (gradients == null) {
						gradients = positiveGradients;
					} else {
						inplaceAdd4TensorList(gradients, positiveGradients);				
					}
					
				}
				
				if (gradients != null) {
					updateParameters(gradients, alpha, beta);
				}
			}
			
			System.out.println();	
			long endTime = System.currentTimeMillis();
			System.out.println("Train Time: " + ((endTime - startTime) / 1000.0));
			
			// Percentage of all training queries: 80 correct out of 200 gives 40.0.
			double trainAccuracy = (double)correct / trainSentences.size() * 100;
			System.out.println("Train Accuracy: " + trainAccuracy + ", total: " + trainSentences.size() + ", correct: " + correct);
			
			if (devSentences != null) {
				double accuracy = evaluate(devSentences, Runtime.getRuntime().availableProcessors());
				System.out.println("Accuracy: " + accuracy);	
				if (accuracy > bestAccuracy) {
					bestAccuracy = accuracy;
				}
			}
			
			System.gc();
		}
		
		System.out.println("The best accuracy is " + bestAccuracy);
	}
	
	/**
	 * Scores every candidate against the query on the calling thread, then sorts the candidates
	 * together with their scores; evaluate calls this form from its worker tasks.
	 */
	public Pair<List<Pair<SentenceMatrix, String>>, List<Double>> rankOneSentence(SentenceMatrix query, final List<Pair<SentenceMatrix, String>> candidates) {
		final List<Double> scores = new ArrayList<Double>(candidates.size());
		for (Pair<SentenceMatrix, String> candidate : candidates) {
			double score = score(query.getMatrix(), candidate.getFirst().getMatrix());
			scores.add(score);
		}
		
		// SortAlgorithm.BubbleSort receives both lists so the candidates can be reordered with the
		// scores; the caller's candidates list is the one returned.
		SortAlgorithm.BubbleSort(scores, candidates);
		return new Pair<List<Pair<SentenceMatrix, String>>, List<Double>>(candidates, scores);
	}
	
	/**
	 * Same ranking with scoring split across numThreads WorkQueue tasks; each task writes only its
	 * own indices of ss, and the array is read only after finishWork.
	 */
	public Pair<List<Pair<SentenceMatrix, String>>, List<Double>> rankOneSentence(final SentenceMatrix query, final List<Pair<SentenceMatrix, String>> candidates, int numThreads) {
		final Double[] ss = new Double[candidates.size()];
		// Prefilled with 0.0 so no slot is null when the array becomes a list.
		Arrays.fill(ss, 0.0d);
		// Ceiling split: 10 candidates on 4 threads give batchSize 3 and ranges [0,3), [3,6),
		// [6,9), [9,10); with 3 candidates on 4 threads batchSize is 1 and the fourth range starts
		// at the end and is skipped.
		int batchSize = NumUtils.upperBound((float) candidates.size() / numThreads);
		WorkQueue wq = new WorkQueue(numThreads);
		for (int i = 0; i < numThreads; i++) {
			int start = i * batchSize;
			if (start >= candidates.size()) {
				continue;
			}
			int end = start + batchSize;
			if (end > candidates.size()) {
				end = candidates.size();
			}
			final int fend = end;
			wq.execute(new Runnable() {

				@Override
				public void run() {
					for (int k = start; k < fend; k++) {
						Pair<SentenceMatrix, String> curCandidate = candidates.get(k);
						double score = score(query.getMatrix(), curCandidate.getFirst().getMatrix());
						ss[k] = score;
					}
				}
			});
		}
		wq.finishWork();
		
		
		// Arrays.asList gives a fixed-size list backed by ss, so elements can be set but none
		// added or removed.
		List<Double> scores = Arrays.asList(ss);
		SortAlgorithm.BubbleSort(scores, candidates);
		return new Pair<List<Pair<SentenceMatrix, String>>, List<Double>>(candidates, scores);
	}
	
	/**
	 * Returns dev accuracy as a percentage: the share of queries whose candidate ranked first by
	 * rankOneSentence is labelled "1". Queries are split across numThreads tasks with the same
	 * ceiling scheme as the threaded rankOneSentence, and each task ranks its queries with the
	 * single-threaded overload.
	 */
	public double evaluate(final List<Pair<SentenceMatrix, List<Pair<SentenceMatrix, String>>>> devSentences, int numThreads) {
		// A one-element array lets the anonymous Runnables change a shared count despite captured
		// locals having to be effectively final; the semaphore serialises the increments.
		final int[] correct = new int[1];
		correct[0] = 0;
		final Semaphore semaphore = new Semaphore(1);
		int batchSize = NumUtils.upperBound((float) devSentences.size() / numThreads);
		WorkQueue wq = new WorkQueue(numThreads);
		for (int i = 0; i < numThreads; i++) {
			int start = i * batchSize;
			if (start >= devSentences.size()) {
				continue;
			}
			int end = start + batchSize;
			if (end > devSentences.size()) {
				end = devSentences.size();
			}
			final int fend = end;
			wq.execute(new Runnable() {

				@Override
				public void run() {
					for (int k = start; k < fend; k++) {
						Pair<SentenceMatrix, List<Pair<SentenceMatrix, String>>> sample = devSentences.get(k);
						Pair<List<Pair<SentenceMatrix, String>>, List<Double>> rankResult = rankOneSentence(sample.getFirst(), sample.getSecond());
						
						if (rankResult.getFirst().get(0).getSecond().equals("1")) {
							try {
								semaphore.acquire();
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							correct[0]++;
							semaphore.release();
						}
					}
				}
			});
		}
		wq.finishWork();
		// For example 45 correct out of 60 dev queries gives 75.0.
		return (double)correct[0] / devSentences.size() * 100;
	}
	
	/**
	 * Classification training: every (query, candidate) pair becomes an independent example with
	 * target 1.0 or 0.0, and classifyTraining runs Iter times with one pass each, so dev accuracy
	 * is printed after every pass.
	 */
	public void trainByClassification(List<Pair<SentenceMatrix, List<Pair<SentenceMatrix, String>>>> trainSentences,
			List<Pair<SentenceMatrix, List<Pair<SentenceMatrix, String>>>> devSentences,
			int Iter, int samplePerCore, int numThreads, double alpha, double beta) {
		buildModels();
		List<Triple<DoubleMatrix, DoubleMatrix, DoubleVector>> allSamples = collectAllSamples(trainSentences); 
		for (int i = 0; i < Iter; i++) {
			// Each call creates a new Random seeded with 10000 before shuffling allSamples.
			classifyTraining(allSamples, 1, samplePerCore, numThreads, alpha, beta);
			if (devSentences != null) {
				double accuracy = evaluate(devSentences, Runtime.getRuntime().availableProcessors());
				System.out.println("Accuracy: " + accuracy);	
			}
			System.gc();
		}
	}
	
	/**
	 * Flattens queries into one triple per candidate; a query with five candidates yields five
	 * triples sharing the query's matrix. Only the label "1" maps to 1.0, and any other label
	 * string maps to 0.0.
	 */
	public List<Triple<DoubleMatrix, DoubleMatrix, DoubleVector>> collectAllSamples(List<Pair<SentenceMatrix, List<Pair<SentenceMatrix, String>>>> trainSentences) {
		List<Triple<DoubleMatrix, DoubleMatrix, DoubleVector>> allSamples = new ArrayList<Triple<DoubleMatrix, DoubleMatrix, DoubleVector>>();
		for (Pair<SentenceMatrix, List<Pair<SentenceMatrix, String>>> sample : trainSentences) {
			SentenceMatrix query = sample.getFirst();
			for (Pair<SentenceMatrix, String> pair : sample.getSecond()) {
				SentenceMatrix candidate = pair.getFirst();
				String polarity = pair.getSecond();
				double value = polarity.equals("1") ? 1.0 : 0.0;
				DoubleVector target = new DoubleVector(1, value);
				allSamples.add(new Triple<DoubleMatrix, DoubleMatrix, DoubleVector>(query.getMatrix(), candidate.getMatrix(), target));
			}
		}
		
		return allSamples;
	}
	
	/**
	 * Batch training on independent pairs: each batch is split across TrainTask futures, their
	 * summed gradients and losses are combined, and the gradient is divided by the batch size
	 * before one update. A batch in which any task fails is dropped whole.
	 */
	public void classifyTraining(List<Triple<DoubleMatrix, DoubleMatrix, DoubleVector>> trainSet, int Iter, int samplePerCore, int numThreads, double alpha, double beta) {
		Random rnd = new Random();
		rnd.setSeed(10000);
		// One mini-batch holds samplePerCore * numThreads samples, and numBatches counts
		// mini-batches. With 5 per thread, 26 threads and 1000 samples, each batch holds 130
		// samples and there are 8 batches, the last holding 90.
		int num = samplePerCore * numThreads;
		int numBatches = NumUtils.upperBound((float) trainSet.size() / num);
		System.out.println("Iterate " + Iter + " times, and the batch size for each iteration is " + numBatches);

		for (int iter = 0; iter < Iter; iter++) {
			System.out.println("Iteration " + iter + "\n Batch:");
			NumUtils.shuffle(trainSet, rnd);
			double totalLoss = 0;
			long startTime = System.currentTimeMillis();
			for (int i = 0; i < numBatches; i++) {
				int start = num * i;
				if (start >= trainSet.size()) {
					continue;
				}
				int end = start + num;
				if (end > trainSet.size()) {
					end = trainSet.size();
				}
				
				if (i % 100 == 0) {
					System.out.print(" " + i);
				}
				
				List<Triple<DoubleMatrix, DoubleMatrix, DoubleVector>> samples = new ArrayList<Triple<DoubleMatrix, DoubleMatrix, DoubleVector>>(num);
				for (int k = start; k < end; k++) {
					samples.add(trainSet.get(k));
				}
				
				// Fewer samples than threads means one sample per task. With a last batch of 90 on
				// 26 threads, actualMiniSize is ceil(90 / 26) = 4, so 23 tasks cover 88 + 2
				// samples and the slices starting at 92, 96 and 100 are skipped.
				int actualThreads = samples.size() > numThreads? numThreads : samples.size();
				int actualMiniSize = NumUtils.upperBound((float) samples.size() / actualThreads);
				// The queue is sized to numThreads even when fewer tasks are submitted.
				WorkQueueResult<Pair<Triple<List<DoubleTensor>, List<DoubleTensor>, List<DoubleTensor>>, Double>> wq = new WorkQueueResult<Pair<Triple<List<DoubleTensor>, List<DoubleTensor>, List<DoubleTensor>>, Double>>(numThreads);
				
				for (int k = 0; k < actualThreads; k++) {
					int curStart = k * actualMiniSize;
					if (curStart >= samples.size()) {
						continue;
					}
					int curEnd = curStart + actualMiniSize;
					if (curEnd > samples.size()) {
						curEnd = samples.size();
					}
					FutureTask<Pair<Triple<List<DoubleTensor>, List<DoubleTensor>, List<DoubleTensor>>, Double>> task
					= new FutureTask<Pair<Triple<List<DoubleTensor>, List<DoubleTensor>, List<DoubleTensor>>, Double>>(new TrainTask(samples, curStart, curEnd));
					wq.submit(task);
				}
				
				Triple<List<DoubleTensor>, List<DoubleTensor>, List<DoubleTensor>> gradients = null;
				double loss = 0;
				boolean failed = false;
				// Future.get blocks until that slice's result is ready; wq.finishWork runs only
				// after all results are collected.
				for (Future<Pair<Triple<List<DoubleTensor>, List<DoubleTensor>, List<DoubleTensor>>, Double>> task : wq.getTasks()) {
					try {
						Pair<Triple<List<DoubleTensor>, List<DoubleTensor>, List<DoubleTensor>>, Double> pair = task.get();
						// A null gradient marks an empty slice; it is flagged with an asterisk on
						// stderr and skipped.
						if (pair.getFirst() == null) {
							System.err.println("*");
							continue;
						}
						loss += pair.getSecond();
						if (gradients == null) {
							gradients = pair.getFirst();
						} else {
							inplaceAdd4TensorList(gradients, pair.getFirst());					
						}
						
					} catch (InterruptedException e) {
						e.printStackTrace();
						// One interrupted or failed task marks the whole batch, which is then
						// skipped without a parameter update.
						failed = true;
					} catch (ExecutionException e) {
						e.printStackTrace();
						failed = true;
					}
				}
				
				wq.finishWork();
				
				if (failed || gradients == null) {
					continue;
				}
				// totalLoss adds summed per-sample losses without averaging, so it grows with the
				// size of the training set.
				totalLoss += loss;
				// Divides by the batch's sample count: 130 samples give factor 1/130, turning the
				// summed gradient into a mean.
				inpalceMultiply4TensorList(gradients, 1.0 / samples.size());
				updateParameters(gradients, alpha, beta);
			}
			System.out.println();
			
			long endTime = System.currentTimeMillis();
			System.out.println("Train Time: " + ((endTime - startTime) / 1000.0));
			System.out.println("Total Loss for this iteration is " + totalLoss);
			System.gc();
		}

	}
	
	/**
	 * Any value starting with "train" loads the data; only "train-rank" and "train-classify" then
	 * run a trainer.
	 */
	@Option(name = "-mode")
	String mode = "train";
	
	/**
	 * The -train and -dev files are read with SentenceSampleReader.readAllSamples.
	 */
	@Option(name = "-train")
	String trainPath = "/5mb/d/bolt-zh/user01/1193/ws/watson/wea_data/competition4/preprocessed/search/CNN/rank-train";
	
	@Option(name = "-dev")
	String devPath = "/5mb/d/bolt-zh/user01/1193/ws/watson/wea_data/competition4/preprocessed/search/CNN/rank-dev";
	
	@Option(name = "-numThreads")
	public int numThreads = 0;
	
	/**
	 * -alpha and -beta are passed unchanged to every updateParameters call.
	 */
	@Option(name = "-alpha")
	public double alpha = 0.1;
	
	@Option(name = "-beta")
	public double beta = 1e-7;
	
	@Option(name = "-Iter")
	public int iterations = 20;
	
	/**
	 * Destination of the serialized reranker after training.
	 */
	@Option(name = "-model")
	String modelPath = "/nls/p/1193/ws/ws/watson/wea_data/competition4/preprocessed/search/CNN/model.gz";
	
	@Option(name = "-idf")
	String idfPath = "/nls/p/1193/ws/ws/watson/wea_data/competition4/preprocessed/IDF/combine.idf";
	
	@Option(name = "-wordvec")
	String wordvecPath = "/5mb/d/bolt-zh/user01/1193/ws/watson/wea_data/competition4/preprocessed/word2vec/WEA_english_vectors_300.bin";
	
	@Option(name = "-wordvecType")
	String wordvecType = "word2vec";
	
	@Option(name = "-stop")
	String funtionalWordPath = "/nls/p/1193/ws/ws/watson/wea_data/common/en.spont";
	
	/**
	 * -miniLen and -isWeights are handed through to SentenceSampleReader.fillMatrix.
	 */
	@Option(name = "-miniLen")
	public int minimumLength = 14;
	
	@Option(name = "-isWeights")
	boolean isWeights = false;
	
	@Option(name = "-domain")
	String domain = null;
	
	/**
	 * Becomes the trained reranker's dimension, the length of each tower's output vector.
	 */
	@Option(name = "-dim")
	int dim = 50;
	
	/**
	 * Parses options, prints the runtime name, arguments and time, and for a mode starting with
	 * "train" reads the IDF table, word vectors and stop-word set, builds the train and dev
	 * matrices, runs the chosen trainer and writes the reranker with IOUtils.writeObjFile.
	 */
	public static void main(String[] args) throws IOException, ClassNotFoundException {
		// The dimension passed here does not matter: this instance only receives the parsed
		// options, and a separate reranker is built with -dim.
		SiameseReranker options = new SiameseReranker(0);

		CmdLineParser cmdParser = new CmdLineParser(options);
		// Parse the arguments
		try {
			cmdParser.parseArgument(args);
		} catch (CmdLineException e) {
			e.printStackTrace();
			System.out.println("---------------SiameseReranker---------------");
			System.out.println("Usages:");
			cmdParser.printUsage(System.out);
			System.out.println("----------------------------------------------------------------------");
			// Bad arguments print the usage and end the JVM with status -1.
			System.exit(-1);
		}
		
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
		
		if (options.mode.startsWith("train")) {
			System.out.print("Building word IDF table ... ");
			Map<String, Double> IDFScoreTable = ExternalResourceReader.readIDFTable(options.idfPath);
			
			System.out.println("DONE!");
			
			System.out.print("Loading word vector ... ");
			WordVectorAligner wordvec = new WordVectorAligner(options.wordvecPath, options.wordvecType);
			System.out.println("DONE!");
			
			Set<String> ignoreWordsSet = ExternalResourceReader.readStopWordsSet(options.funtionalWordPath);
			
			System.out.print("Building model ... ");
			SiameseReranker reranker = new SiameseReranker(options.dim);
			System.out.println("DONE!");
			
			System.out.print("Build training set ... ");
			List<Pair<SentenceMatrix, List<Pair<SentenceMatrix, String>>>> trainSentences = SentenceSampleReader.readAllSamples(options.trainPath);
			// fillMatrix gets the IDF table, stop words, word vectors, weighting flag and minimum
			// length, using numThreads, before any trainer reads the matrices.
			SentenceSampleReader.fillMatrix(trainSentences, options.numThreads, IDFScoreTable, ignoreWordsSet, wordvec, options.isWeights, options.minimumLength);
			System.out.println("DONE!");
			
			System.out.print("Build dev set ... ");
			List<Pair<SentenceMatrix, List<Pair<SentenceMatrix, String>>>> devSentences = SentenceSampleReader.readAllSamples(options.devPath);
			SentenceSampleReader.fillMatrix(devSentences, options.numThreads, IDFScoreTable, ignoreWordsSet, wordvec, options.isWeights, options.minimumLength);
			System.out.println("DONE!");
			
			if (options.mode.equals("train-rank")) {
				System.out.println("========train-rank============");
				// train-rank uses a fixed margin of 0.03 and passes 0 for samplePerCore;
				// train-classify passes 5 samples per thread.
				double margin = 0.03;
				reranker.trainByRank(trainSentences, devSentences, options.iterations, 0, options.numThreads, options.alpha, options.beta, margin);			}
			else if (options.mode.equals("train-classify")) {
				System.out.println("========train-classify============");
				reranker.trainByClassification(trainSentences, devSentences, options.iterations, 5, options.numThreads, options.alpha, options.beta);
			}
			// Reached for every mode starting with "train"; if neither trainer ran, buildModels
			// was never called on this reranker and its network fields are null when written.
			System.out.print("Writing model to " + options.modelPath + "...");
			IOUtils.writeObjFile(options.modelPath, reranker);
			System.out.println("DONE!");
		}
		
		System.out.println("DONE!");
	}
}
