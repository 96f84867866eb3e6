/*
 * Trains and applies a feed-forward network that scores each candidate (related question or
 * passage) of an input question, then ranks candidates by that score. Feature vectors are min-max
 * scaled with per-dimension bounds learned from the training set, and those bounds travel with the
 * instance so scoring applies the same mapping. Training works one question at a time: the
 * best-ranked correct candidate is pushed toward 1 and close-scoring negatives toward 0, with a
 * dev evaluation after each pass and a snapshot of the best parameters. The class also holds the
 * command-line options; main parses arguments into an instance, loads shared resources, and then
 * trains one model, trains several, or rescores files, depending on -mode. calculateScales must
 * run before any scale call and buildModel before any score or train call.
 */
package renviza.watson.wea.common.sharefile;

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
import java.util.TreeSet;
import java.util.concurrent.Semaphore;

import renviza.datastructure.Counter;
import renviza.datastructure.Indexer2;
import renviza.datastructure.Pair;
import renviza.datastructure.SortAlgorithm;
import renviza.datastructure.Triple;
import renviza.threads.WorkQueue;
import renviza.util.IOUtils;
import renviza.util.NumUtils;
import renviza.watson.QAEvaluater;
import renviza.watson.WordVectorAligner;
import renviza.watson.math.DoubleVector;
import renviza.watson.math.nn.ConvolutionalLayer;
import renviza.watson.math.nn.DoubleTensor;
import renviza.watson.math.nn.NNLayer;
import renviza.watson.math.nn.NeuralNetwork;
import renviza.watson.wea.common.ExternalResourceReader;
import renviza.watson.wea.common.WEAPAU;
import renviza.watson.wea.common.WEAQuestion;

public class WEAReranker implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Null until buildModel runs or a saved instance is loaded; score, calGradient and both train
	 * methods dereference it directly.
	 */
	NeuralNetwork model;

	/**
	 * Only stored and returned through the accessors; main builds its own indexer list and passes
	 * it as a parameter instead of storing it here.
	 */
	List<Indexer2<String>> indexers;

	/**
	 * Stays false until calculateScales or copyScaleModel sets it; while false, all three scale
	 * methods return their input untouched.
	 */
	private boolean isScale = false;
	/**
	 * Scaled values land in [lower, upper], so [-1, 1] here.
	 */
	private double lower = -1.0;
	private double upper = 1.0;
	/**
	 * Number of leading feature positions that get scaled, taken from the first training vector;
	 * -1 means bounds were never computed.
	 */
	private int dimension = -1;
	/**
	 * Per-position maximum and minimum seen over every training candidate, filled by
	 * calculateScales.
	 */
	private double[] feature_max;
	private double[] feature_min;
	
	/**
	 * Only read and written through the accessors below.
	 */
	Set<String> featureTypes;
	
	public Set<String> getFeatureTypes() {
		return featureTypes;
	}

	public void setFeatureTypes(Set<String> featureTypes) {
		this.featureTypes = featureTypes;
	}

	public NeuralNetwork getModel() {
		return this.model;
	}

	/**
	 * Copies the scaling range and bounds into fresh arrays, so later changes to the other
	 * instance's bounds do not leak into this one. The other instance must already have bounds:
	 * with dimension still -1 the array allocation throws NegativeArraySizeException.
	 */
	public void copyScaleModel(WEAReranker other) {
		this.isScale = other.isScale;
		this.lower = other.lower;
		this.upper = other.upper;
		this.dimension = other.dimension;

		this.feature_max = new double[dimension];
		System.arraycopy(other.feature_max, 0, this.feature_max, 0, dimension);
		this.feature_min = new double[dimension];
		System.arraycopy(other.feature_min, 0, this.feature_min, 0, dimension);
	}

	public void setIndexers(List<Indexer2<String>> indexers) {
		this.indexers = indexers;
	}

	public List<Indexer2<String>> getIndexers() {
		return this.indexers;
	}

	/**
	 * A hiddenSize of zero or less gives one sigmoid layer from inputDim straight to a single
	 * output; otherwise two sigmoid layers, inputDim to hiddenSize to one. For example inputDim 40
	 * and hiddenSize 0 yields the single config "fanIn=40 fanOut=1". The loss is binary
	 * cross-entropy and the random source is seeded with 100, so building twice with the same
	 * sizes starts from the same initial weights.
	 */
	public void buildModel(int inputDim, int hiddenSize) {
		List<String> layerConfigs = new ArrayList<String>();
		if (hiddenSize <= 0) {
			layerConfigs.add("layerType=fullconnection fanIn=" + inputDim
					+ " fanOut=1 activationType=sigmoid isAdaGrad=true");
		} else {
			layerConfigs.add("layerType=fullconnection fanIn=" + inputDim
					+ " fanOut=" + hiddenSize
					+ " activationType=sigmoid isAdaGrad=true");
			layerConfigs.add("layerType=fullconnection fanIn=" + hiddenSize
					+ " fanOut=1 activationType=sigmoid isAdaGrad=true");
		}
		String lossType = "binaryCrossentropy";
		Random rnd = new Random();
		rnd.setSeed(100l);
		model = new NeuralNetwork(layerConfigs, lossType, rnd);
	}

	/**
	 * Runs a forward pass and reads element (0,0,0) of the last activation, which is the single
	 * sigmoid output unit, so the score lies between 0 and 1. The vector length must equal the
	 * first layer's fanIn.
	 */
	public double score(double[] fv) {
		DoubleVector fvs = new DoubleVector(fv);

		DoubleTensor inputTensor = new DoubleTensor(fvs);
		List<DoubleTensor> outputTensors = this.model.feedForward(inputTensor);
		return outputTensors.get(outputTensors.size() - 1).get(0, 0, 0);
	}

	/**
	 * Scores every candidate, then BubbleSort reorders the scores and the candidate list together.
	 * The caller's list is reordered in place and the same list object is returned; callers treat
	 * index 0 as the top-scored candidate.
	 */
	public List<WEACandidateCAS> rankOneSentence(List<WEACandidateCAS> candidates) {
		List<Double> scores = new ArrayList<Double>(candidates.size());

		for (WEACandidateCAS pair : candidates) {

			double[] features = pair.getFeatureVectors();
			double score = this.score(features);
			scores.add(score);
		}

		SortAlgorithm.BubbleSort(scores, candidates);

		return candidates;
	}

	/**
	 * Same as rankOneSentence, but also returns the sorted scores, so scores.get(k) belongs to
	 * candidates.get(k); train depends on that alignment.
	 */
	public Pair<List<WEACandidateCAS>, List<Double>> rankOneSentence2(
			List<WEACandidateCAS> candidates) {
		List<Double> scores = new ArrayList<Double>(candidates.size());

		for (WEACandidateCAS cs : candidates) {

			double[] features = cs.getFeatureVectors();
			double score = this.score(features);
			scores.add(score);
		}

		SortAlgorithm.BubbleSort(scores, candidates);

		return new Pair<List<WEACandidateCAS>, List<Double>>(candidates, scores);
	}

	/**
	 * n is clamped to the list size, so asking for 5 from 3 candidates returns 3 questions. The
	 * candidate list is reordered in place before the first n relevant questions are taken.
	 */
	public List<WEAQuestion> rankOneSentence(List<WEACandidateCAS> candidates,
			int n) {
		if (n > candidates.size())
			n = candidates.size();

		List<Double> scores = new ArrayList<Double>(n);

		for (WEACandidateCAS pair : candidates) {

			double[] features = pair.getFeatureVectors();
			double score = this.score(features);
			scores.add(score);
		}

		SortAlgorithm.BubbleSort(scores, candidates);

		List<WEAQuestion> results = new ArrayList<WEAQuestion>();
		for (int i = 0; i < n && i < candidates.size(); i++) {
			results.add(candidates.get(i).getRelevantQuestion());
		}

		return results;
	}

	/**
	 * Sorts a new list of relevant questions in step with the scores, so the caller's candidate
	 * list keeps its original order.
	 */
	public Pair<List<WEAQuestion>, List<Double>> rankOneSentenceWithScores(
			List<WEACandidateCAS> candidates) {
		List<Double> scores = new ArrayList<Double>(candidates.size());
		List<WEAQuestion> questions = new ArrayList<WEAQuestion>(
				candidates.size());

		for (WEACandidateCAS pair : candidates) {
			WEAQuestion curQuestion = pair.getRelevantQuestion();
			double[] features = pair.getFeatureVectors();
			double score = this.score(features);
			scores.add(score);
			questions.add(curQuestion);
		}

		SortAlgorithm.BubbleSort(scores, questions);

		return new Pair<List<WEAQuestion>, List<Double>>(questions, scores);
	}

	/**
	 * Computes one sample's parameter gradient without changing the network: forward pass, output
	 * error against a one-element target, backpropagation, then per-layer gradients. train sums
	 * and averages these lists and applies them once per question.
	 */
	public List<DoubleTensor> calGradient(double[] features, double targetValue) {
		DoubleVector target = new DoubleVector(1, targetValue);

		DoubleTensor inputTensor = new DoubleTensor(new DoubleVector(features));
		List<DoubleTensor> activations = this.model.feedForward(inputTensor);
		NNLayer outLayer = this.model.getLayers().get(
				this.model.getLayers().size() - 1);
		// The boolean tells getDoubleVector whether the output layer is convolutional, so the
		// final activation is read in the shape that layer produces.
		DoubleVector hypothesis = activations.get(activations.size() - 1)
				.getDoubleVector(outLayer instanceof ConvolutionalLayer);
		DoubleTensor outLayerError = this.model
				.getOutLayerError(target, hypothesis);
		List<DoubleTensor> errors = this.model.backPropagate(outLayerError,
				activations);
		List<DoubleTensor> gradient = this.model
				.calGradient(activations, errors);
		return gradient;
	}

	/**
	 * Convenience overload that always keeps the best dev snapshot (selectModel true).
	 */
	public double train(List<WEAQuestionCAS> trainSet, List<WEAQuestionCAS> devSet,
			int Iter, int pretrainIter, int numThreads, double alpha,
			double beta, double margin) throws IOException {
		return train(trainSet, devSet, Iter, pretrainIter, numThreads, alpha,
				beta, true, margin);
	}

	/**
	 * Returns the best accuracy seen from iteration 10 onward, so with Iter of 10 or less it
	 * returns 0.0 and never swaps parameters. Each pass shuffles the training list in place,
	 * reranks every question with the current weights, and makes at most one parameter update per
	 * question.
	 */
	public double train(List<WEAQuestionCAS> trainSet, List<WEAQuestionCAS> devSet,
			int Iter, int pretrainIter, int numThreads, double alpha,
			double beta, boolean selectModel, double margin) throws IOException {
		// A margin outside [0, 1) falls back to 0, e.g. 1.5 or -0.2 both become 0.0.
		if (margin < 0.0 || margin >= 1.0)
			margin = 0.0;

		// Fixed seed makes the shuffle order repeatable from run to run.
		Random rnd = new Random();
		rnd.setSeed(100l);
		double bestAccuracy = 0.0;
		List<DoubleTensor> bestParams = null;
		for (int iter = 0; iter < Iter; iter++) {
			System.out.println("Iteration: " + iter);
			long startTime = System.currentTimeMillis();
			NumUtils.shuffle(trainSet, rnd);
			int correct = 0;
			for (int i = 0; i < trainSet.size(); i++) {
				if (i % 50 == 0)
					System.out.print(i + " ");
				WEAQuestionCAS trainSample = trainSet.get(i);

				Pair<List<WEACandidateCAS>, List<Double>> rankResults = rankOneSentence2(trainSample
						.getRelevantQuestions());
				List<Double> scores = rankResults.getSecond();
				List<WEACandidateCAS> candidates = rankResults.getFirst();

				// Because candidates are already sorted by score, the first one with polarity "1"
				// is the highest-scored correct candidate.
				WEACandidateCAS firstCorrectCandidate = null;
				double firstCorrectScore = 0.;

				for (int k = 0; k < candidates.size(); k++) {
					WEACandidateCAS candidate = candidates.get(k);
					if (candidate.getPolarity().equals("1")) {
						firstCorrectScore = scores.get(k);
						firstCorrectCandidate = candidate;
						break;
					}
				}

				// Questions with no correct candidate get no update and no credit, yet still count
				// in the trainSet.size() denominator of the train accuracy.
				if (firstCorrectCandidate != null) {
					// Counts a top-1 hit when the highest-ranked candidate, before this question's
					// update, is correct.
					if (rankResults.getFirst().get(0).getPolarity().equals("1"))
						correct++;

					List<WEACandidateCAS> inCorrectCandidates = new ArrayList<WEACandidateCAS>();
					List<WEACandidateCAS> correctCandidates = new ArrayList<WEACandidateCAS>(
							1);

					correctCandidates.add(firstCorrectCandidate);

					// negatives scored within the margin of the best correct candidate
					for (int k = 0; k < candidates.size(); k++) {
						WEACandidateCAS candidate = candidates.get(k);
						double curScore = scores.get(k);

						if (!candidate.getPolarity().equals("1")) {
							// Example: correct candidate at 0.70. With margin 0, only negatives
							// above 0.70 are kept (0.75 gives -0.05 < 0). With margin 0.1, a
							// negative at 0.65 is also kept (0.05 < 0.1), while one at 0.50 is not
							// (0.20).
							if (firstCorrectScore - curScore < margin) {
								inCorrectCandidates.add(candidate);
							}
						}
					}

					List<DoubleTensor> gradients = null;
					List<DoubleTensor> negativeGradients = null;
					// Each calGradient call runs its own forward pass with the current weights;
					// gradients are summed in place into the first list returned, which avoids
					// allocating a new list.
					for (WEACandidateCAS candidatePair : inCorrectCandidates) {
						List<DoubleTensor> g = this.calGradient(
								candidatePair.getFeatureVectors(), 0.0);
						if (negativeGradients == null)
							negativeGradients = g;
						else
							NeuralNetwork
									.inplaceAdd4TensorList(negativeGradients, g);
					}
					if (negativeGradients != null) {
						// Averages the negative gradients, e.g. three selected negatives are each
						// weighted by 1/3, so questions with many close negatives do not dominate
						// the update.
						NeuralNetwork.inpalceMultiply4TensorList(
								negativeGradients,
								1.0 / inCorrectCandidates.size());
						gradients = negativeGradients;
					}

					List<DoubleTensor> positiveGradients = null;
					// correctCandidates holds exactly one element here, so the averaging factor
					// below is 1.0.
					for (WEACandidateCAS candidatePair : correctCandidates) {
						List<DoubleTensor> g = this.calGradient(
								candidatePair.getFeatureVectors(), 1.0);
						if (positiveGradients == null)
							positiveGradients = g;
						else
							NeuralNetwork
									.inplaceAdd4TensorList(positiveGradients, g);
					}
					if (positiveGradients != null) {
						NeuralNetwork.inpalceMultiply4TensorList(
								positiveGradients,
								1.0 / correctCandidates.size());
						// The final gradient is the averaged negative gradient plus the positive
						// one; if no negative was within the margin, only the positive gradient is
						// applied.
						if (gradients == null)
							gradients = positiveGradients;
						else
							NeuralNetwork.inplaceAdd4TensorList(gradients,
									positiveGradients);
					}
					// alpha and beta are passed through unchanged; the network's layers were
					// configured with isAdaGrad=true.
					if (gradients != null)
						this.model.updateParameters(gradients, alpha, beta);

				}
			}

			System.out.println();
			long endTime = System.currentTimeMillis();
			System.out.println("Train Time: " + (endTime - startTime) / 1000.);
			// Percentage, e.g. 45 correct out of 60 questions gives 75.0.
			double trainAccuracy = (double) correct / trainSet.size() * 100.0;
			System.out.println("Train Accuracy: "
					+ trainAccuracy + ", total: "
					+ trainSet.size() + ", correct: "
					+ correct);

			startTime = System.currentTimeMillis();
			// Dev accuracy comes from evaluate, which reranks each dev question's candidate list
			// in place.
			double accuracy = evaluate(devSet, numThreads);
			endTime = System.currentTimeMillis();
			System.out.println("Accuracy: " + accuracy);
			System.out.println("Evaluating Time: " + (endTime - startTime) / 1000.);

			// Snapshots start at iteration index 10, so with 20 iterations only passes 10 to 19
			// compete; the strict comparison keeps the earliest of equal accuracies.
			if (iter >= 10) {
				double compareAccuracy = devSet != null ? accuracy
						: trainAccuracy;
				if (bestAccuracy < compareAccuracy) {
					bestAccuracy = compareAccuracy;
					bestParams = this.model.getParams();
				}
			}
		}
		System.out.println("The best accuracy is " + bestAccuracy);
		// With selectModel true and a snapshot taken, the network ends with the best snapshot's
		// parameters, not the last iteration's. The returned value is that snapshot's accuracy.
		if (selectModel && bestParams != null)
			this.model.setParams(bestParams);
		return bestAccuracy;
	}

	/**
	 * Flattens every candidate of every question into one independent sample: the feature vector
	 * as an input tensor and a one-element target of 1.0 for polarity "1", 0.0 otherwise.
	 */
	public static List<Pair<DoubleTensor, DoubleVector>> extractPairwiseSamples(
			List<WEAQuestionCAS> trainSet) {
		List<Pair<DoubleTensor, DoubleVector>> samples = new ArrayList<Pair<DoubleTensor, DoubleVector>>();

		for (WEAQuestionCAS question : trainSet) {
			for (WEACandidateCAS candidate : question.getRelevantQuestions()) {
				String polarity = candidate.getPolarity();
				double[] features = candidate.getFeatureVectors();
				DoubleVector target = new DoubleVector(1, polarity.equals("1") ? 1.
						: 0.);
				samples.add(new Pair<DoubleTensor, DoubleVector>(
						new DoubleTensor(new DoubleVector(features)), target));
			}
		}

		return samples;
	}

	/**
	 * Trains candidates as independent binary samples through the network's own pretrain routine,
	 * one call per outer iteration, but picks the best parameters with the same ranking accuracy
	 * from evaluate. Snapshots start at iteration 10, as in train.
	 */
	public double train_classify(List<WEAQuestionCAS> trainSet, List<WEAQuestionCAS> devSet,
			int Iter, int pretrainIter, int numThreads, double alpha,
			double beta, boolean selectModel, double margin) throws IOException {
		if (margin < 0.0 || margin >= 1.0)
			margin = 0.0;

		Random rnd = new Random();
		rnd.setSeed(100l);

		double bestAccuracy = 0.0;
		List<DoubleTensor> bestParams = null;

		List<Pair<DoubleTensor, DoubleVector>> trainSamples = extractPairwiseSamples(trainSet);
		List<Pair<DoubleTensor, DoubleVector>> devSamples = extractPairwiseSamples(devSet);

		System.out.println("training sample size is " + trainSamples.size());
		System.out.println("dev sample size is " + devSamples.size());

		for (int iter = 0; iter < Iter; iter++) {
			System.out.println("Iteration: " + iter);
			long startTime = System.currentTimeMillis();

			// The flattened sample list is reshuffled before every pretrain call with the seed-100
			// random source.
			NumUtils.shuffle(trainSamples, rnd);

			model.pretrain(trainSamples, devSamples, 1, 5, numThreads, alpha,
					beta, false);

			System.out.println();
			long endTime = System.currentTimeMillis();
			System.out.println("Train Time: " + (endTime - startTime) / 1000.);

			startTime = System.currentTimeMillis();
			double accuracy = evaluate(devSet, numThreads);
			endTime = System.currentTimeMillis();
			System.out.println("Accuracy: " + accuracy);
			System.out.println("Evaluating Time: " + (endTime - startTime) / 1000.);

			if (iter >= 10) {
				double compareAccuracy = accuracy;
				if (bestAccuracy < compareAccuracy) {
					bestAccuracy = compareAccuracy;
					bestParams = this.model.getParams();
				}
			}
		}
		System.out.println("The best accuracy is " + bestAccuracy);
		if (selectModel && bestParams != null)
			this.model.setParams(bestParams);
		return bestAccuracy;
	}

	/**
	 * Top-1 accuracy in percent: a question counts as correct when its highest-scored candidate
	 * has polarity "1". The questions are split into numThreads contiguous batches; with 10
	 * questions and a batchSize of 3, threads start at 0, 3, 6 and 9, and the last batch is [9,
	 * 10). A thread whose start is past the end gets no task. Each question's candidate list is
	 * reordered in place.
	 */
	public double evaluate(List<WEAQuestionCAS> questions, int numThreads) {
		// One-element arrays let the anonymous Runnable change counts that the enclosing method
		// reads afterwards.
		final int[] correct = new int[1];
		correct[0] = 0;
		final Counter<String> domainTotal = new Counter<>();
		final Counter<String> domainCorrect = new Counter<>();
		// Index 0 counts questions of each kind, index 1 counts the correctly answered ones of
		// that kind.
		final int[] noAnswerNum = new int[2];
		final int[] hasAnswerNum = new int[2];
		Arrays.fill(noAnswerNum, 0);
		Arrays.fill(hasAnswerNum, 0);

		// A single permit serialises updates to the shared counters and arrays across worker
		// threads; the ranking itself runs outside the lock.
		final Semaphore semaphore = new Semaphore(1);

		final int batchSize = NumUtils.upperBound((float) questions.size()
				/ numThreads);
		WorkQueue wq = new WorkQueue(numThreads);

		for (int i = 0; i < numThreads; i++) {
			final int start = i * batchSize;

			if (start < questions.size()) {
				int end = start + batchSize;
				if (end > questions.size())
					end = questions.size();

				final int fend = end;

				wq.execute(new Runnable() {

					@Override
					public void run() {
						for (int k = start; k < fend; ++k) {
							WEAQuestionCAS question = questions.get(k);
							WEAQuestion curInputQuestion = question
									.getInputQuestion();
							String polarity = rankOneSentence(
									question.getRelevantQuestions()).get(0)
									.getPolarity();

							try {
								semaphore.acquire();
							} catch (InterruptedException e1) {
								e1.printStackTrace();
							}
							domainTotal.add(curInputQuestion.getDomain());

							if (curInputQuestion.isNoAnswerQuestion())
								noAnswerNum[0]++;
							else
								hasAnswerNum[0]++;

							if (polarity.equals("1")) {
								correct[0]++;
								domainCorrect.add(curInputQuestion.getDomain());

								if (curInputQuestion.isNoAnswerQuestion())
									noAnswerNum[1]++;
								else
									hasAnswerNum[1]++;
							}

							semaphore.release();
						}
					}
				});
			}
		}

		// Blocks until every batch has run, so the counters are complete before they are read
		// below.
		wq.finishWork();

		for (String domain : domainTotal.keySet()) {
			double dTotal = domainTotal.getCount(domain);
			double dCorrect = domainCorrect.getCount(domain);
			// Per-domain percentage, e.g. 8 correct out of 10 in a domain prints 80.0.
			double dAccuracy = dCorrect / dTotal * 100.0;

			System.out.println(domain
					+ " accuracy: " + dAccuracy + "\t"
					+ dTotal + "\t" + dCorrect);
		}

		int total = questions.size();
		// The denominator is every question, including those whose top candidate was wrong.
		double top1Accuracy = (double) correct[0] / total * 100.0;
		System.out
				.println("${noAnswer} Questions: "
						+ (double) noAnswerNum[1] / noAnswerNum[0] * 100.0
						+ "\tTotal: " + noAnswerNum[0]
						+ "\t" + noAnswerNum[1]);
		System.out
				.println("hasAnswer Questions: "
						+ (double) hasAnswerNum[1] / hasAnswerNum[0] * 100.0
						+ "\tTotal: " + hasAnswerNum[0]
						+ "\t" + hasAnswerNum[1]);
		System.out.println("Top-1 accuracy: " + top1Accuracy);

		return top1Accuracy;
	}

	/**
	 * Takes the vector length from the first candidate of the first question, so the list and that
	 * candidate list must be non-empty, and every other vector must be at least that long. Bounds
	 * start at -inf and +inf so the first value seen sets both. Example: values 2, 6, 4 in
	 * position 0 give min 2 and max 6.
	 */
	public void calculateScales(List<WEAQuestionCAS> trainSamples) {
		this.isScale = true;
		this.dimension = trainSamples.get(0).getRelevantQuestions().get(0)
				.getFeatureVectors().length;

		this.feature_max = new double[dimension];
		this.feature_min = new double[dimension];

		Arrays.fill(feature_max, Double.NEGATIVE_INFINITY);
		Arrays.fill(feature_min, Double.POSITIVE_INFINITY);

		for (WEAQuestionCAS sample : trainSamples) {
			for (WEACandidateCAS candidate : sample.getRelevantQuestions()) {
				double[] features = candidate.getFeatureVectors();
				for (int i = 0; i < dimension; i++) {
					double curValue = features[i];
					if (feature_max[i] < curValue)
						feature_max[i] = curValue;

					if (feature_min[i] > curValue)
						feature_min[i] = curValue;
				}
			}
		}
	}

	/**
	 * Positions at or beyond dimension, and positions whose training min equals max, pass through
	 * unchanged. Values at or below the minimum map to lower, values at or above the maximum to
	 * upper, others linearly in between. Example with min 2, max 6: value 3 becomes -1 + 2 * (3 -
	 * 2) / 4 = -0.5; a dev value of 9 is clamped to 1.0.
	 */
	private double scale(int index, double value) {
		if (index >= this.dimension)
			return value;

		if (feature_max[index] - feature_min[index] == 0.0)
			return value;

		if (value <= feature_min[index]) {
			value = this.lower;
		} else if (value >= feature_max[index]) {
			value = this.upper;
		} else {
			value = this.lower
					+ (this.upper - this.lower)
					* (value - feature_min[index])
					/ (feature_max[index] - feature_min[index]);
		}

		return value;
	}

	/**
	 * Overwrites the values of the array each candidate returns through the in-place overload;
	 * does nothing while scaling is off.
	 */
	public void scale(List<WEAQuestionCAS> trainSamples) {
		if (!this.isScale)
			return;

		for (WEAQuestionCAS sample : trainSamples) {
			for (WEACandidateCAS candidate : sample.getRelevantQuestions()) {
				double[] features = candidate.getFeatureVectors();
				scale(features);
			}
		}
	}

	private void scale(double[] features) {
		if (!this.isScale)
			return;

		// Only the first dimension positions are visited.
		for (int i = 0; i < this.dimension; i++) {
			double curValue = scale(i, features[i]);
			features[i] = curValue;
		}
	}

	/**
	 * Writes into a new array and leaves the input untouched, which lets scoreOneQuestion keep raw
	 * and scaled vectors apart. With scaling off, the same array is returned, not a copy. Only
	 * positions below dimension are filled.
	 */
	public double[] scale2(double[] features) {
		if (!this.isScale)
			return features;

		double[] newFeatures = new double[features.length];
		for (int i = 0; i < this.dimension; i++) {
			double curValue = scale(i, features[i]);
			newFeatures[i] = curValue;
		}

		return newFeatures;
	}

	/**
	 * Rescores every question in parallel batches with the same split as evaluate, waits for all
	 * of them, and then prints top-1, top-3 and top-5 accuracy and the other WEAEval figures. The
	 * Triple from QAEvaluater is printed as accuracy, MAP and MRR in that order.
	 */
	public static void eval(List<WEAQuestionCAS> questions, int numThreads,
			WEAReranker model, boolean useMEAligner, WordVectorAligner wordvec,
			Map<String, Double> IDFScoreTable, Set<String> ignoreWordsSet,
			List<Indexer2<String>> indexers, Set<String> featureSet,
			Map<String, WEAPAU> pauMap)
			throws IOException {
		final int batchSize = NumUtils.upperBound((float) questions.size()
				/ numThreads);
		WorkQueue wq = new WorkQueue(numThreads);

		for (int i = 0; i < numThreads; i++) {
			final int start = i * batchSize;

			if (start < questions.size()) {
				int end = start + batchSize;
				if (end > questions.size())
					end = questions.size();

				final int fend = end;

				wq.execute(new Runnable() {

					@Override
					public void run() {
						for (int k = start; k < fend; ++k) {
							WEAQuestionCAS question = questions.get(k);
							WEAReranker.scoreOneQuestion(question, model, useMEAligner, wordvec,
									IDFScoreTable, ignoreWordsSet, indexers, featureSet, pauMap);
						}
					}
				});
			}
		}

		wq.finishWork();

		System.out.println("Top-1\t" + String.format("%.2f", WEAEval.accuracy(questions, 1, false)));
		System.out.println("Top-3\t" + String.format("%.2f", WEAEval.accuracy(questions, 3, false)));
		System.out.println("Top-5\t" + String.format("%.2f", WEAEval.accuracy(questions, 5, false)));

		System.out.println("First PAU accuracy: " + String.format("%.2f", WEAEval.top1accuracy(questions)));

		System.out
				.println("vote 100-list accuracy: "
						+ String.format("%.2f", WEAEval.accuracyPAUVote(questions, 1.0, 100)));

		Triple<Double, Double, Double> results = QAEvaluater
				.calcualte_accuracy_MAP_MRR(WEAEval
						.getRankedList(questions));
		final double accuracy = results.getFirst();
		final double MAP = results.getSecond();
		final double MRR = results.getThird();

		System.out.println("Acc\tMAP\tMRR");
		System.out.println(String.format("%.2f\t%.2f\t%.2f", accuracy, MAP, MRR));

	}

	/**
	 * Same flow as eval, except the questions are read from inpath first and the rescored,
	 * re-sorted questions are written to outpath at the end. The top-k lines here print
	 * unformatted doubles.
	 */
	public static void scoreOneFile(String inpath, final String outpath,
			int numThreads, final WEAReranker model,
			final boolean useMEAligner, final WordVectorAligner wordvec,
			final Map<String, Double> IDFScoreTable,
			final Set<String> ignoreWordsSet,
			final List<Indexer2<String>> indexers, final Set<String> featureSet,
			final Map<String, WEAPAU> pauMap)
			throws IOException {
		System.out.print("Loading data set ... ");
		List<WEAQuestionCAS> questions = WEAQuestionCAS.readAllCAS(inpath);
		System.out.println("DONE!");

		final int batchSize = NumUtils.upperBound((float) questions.size()
				/ numThreads);
		WorkQueue wq = new WorkQueue(numThreads);

		for (int i = 0; i < numThreads; i++) {
			final int start = i * batchSize;

			if (start < questions.size()) {
				int end = start + batchSize;
				if (end > questions.size())
					end = questions.size();

				final int fend = end;

				wq.execute(new Runnable() {

					@Override
					public void run() {
						for (int k = start; k < fend; ++k) {
							WEAQuestionCAS question = questions.get(k);
							WEAReranker.scoreOneQuestion(question, model, useMEAligner, wordvec,
									IDFScoreTable, ignoreWordsSet, indexers, featureSet, pauMap);
						}
					}
				});
			}
		}

		wq.finishWork();
		System.out.println("Top-1\t" + WEAEval.accuracy(questions, 1, false));
		System.out.println("Top-3\t" + WEAEval.accuracy(questions, 3, false));
		System.out.println("Top-5\t" + WEAEval.accuracy(questions, 5, false));

		System.out.println("First PAU accuracy: " + String.format("%.2f", WEAEval.top1accuracy(questions)));

		System.out
				.println("vote 100-list accuracy: "
						+ String.format("%.2f", WEAEval.accuracyPAUVote(questions, 1.0, 100)));

		Triple<Double, Double, Double> results = QAEvaluater
				.calcualte_accuracy_MAP_MRR(WEAEval
						.getRankedList(questions));
		final double accuracy = results.getFirst();
		final double MAP = results.getSecond();
		final double MRR = results.getThird();

		System.out.println("Acc\tMAP\tMRR");
		System.out.println(String.format("%.2f\t%.2f\t%.2f", accuracy, MAP, MRR));
		
		
		WEAQuestionCAS.outputAllCAS(questions, outpath);
	}

	/**
	 * Handles the related questions and the related passages separately, in the same way. Each
	 * list is copied, optionally split by the input question's PAU ids when featureSet contains
	 * "pau", and each candidate gets a feature vector built with its position i after the split.
	 * The vector is scaled with the model's own bounds and scored, the score and scaled vector are
	 * stored on the candidate, and the sorted list replaces the original. Null or empty lists are
	 * skipped.
	 */
	public static void scoreOneQuestion(WEAQuestionCAS question, WEAReranker model,
			boolean useMEAligner, WordVectorAligner wordvec,
			Map<String, Double> IDFScoreTable, Set<String> ignoreWordsSet,
			List<Indexer2<String>> indexers, Set<String> featureSet,
			Map<String, WEAPAU> pauMap) {
		if (question.getRelevantQuestions() != null
				&& !question.getRelevantQuestions().isEmpty()) {
			// Works on a copy so the question's stored list is swapped only after every candidate
			// has been scored and sorted.
			List<WEACandidateCAS> candidates = new ArrayList<WEACandidateCAS>();
			candidates.addAll(question.getRelevantQuestions());

			if (featureSet.contains("pau")) {

				candidates = BuildFeatureVector.splitCandidatesWithPAU(candidates,
						question.getInputQuestion().getPAUTIDs());
			}
			
			for(int i=0; i<candidates.size(); i++) {
				WEACandidateCAS candidate = candidates.get(i);

				double[] features = BuildFeatureVector
						.buildFeatureVector(question.getInputQuestion(), candidate,
								wordvec, IDFScoreTable, ignoreWordsSet, indexers,
								useMEAligner, featureSet, i, pauMap);
				// The model's saved training bounds are used here, so features are built with the
				// current options but scaled exactly as during training.
				double[] newFeatures = model.scale2(features);
				double score = model.score(newFeatures);
				candidate.setScore(score);
				candidate.setFeatureVectors(newFeatures);
			}

			BuildFeatureVector.sortCandidates(candidates);

			question.setRelevantQuestions(candidates);
		}

		if (question.getRelevantPassages() != null
				&& !question.getRelevantPassages().isEmpty()) {
			List<WEACandidateCAS> candidates = new ArrayList<WEACandidateCAS>();
			candidates.addAll(question.getRelevantPassages());

			if (featureSet.contains("pau")) {
				
				candidates = BuildFeatureVector.splitCandidatesWithPAU(candidates,
						question.getInputQuestion().getPAUTIDs());
			}
			
			for(int i=0; i<candidates.size(); i++) {
				WEACandidateCAS candidate = candidates.get(i);

				double[] features = BuildFeatureVector
						.buildFeatureVector(question.getInputQuestion(), candidate,
								wordvec, IDFScoreTable, ignoreWordsSet, indexers,
								useMEAligner, featureSet, i, pauMap);
				double[] newFeatures = model.scale2(features);
				double score = model.score(newFeatures);
				candidate.setScore(score);
				candidate.setFeatureVectors(newFeatures);
			}

			BuildFeatureVector.sortCandidates(candidates);

			question.setRelevantPassages(candidates);
		}
	}

	/**
	 * Selects the branch of main: "train", "train-multiple", "score" or "score-onefile"; any other
	 * value loads the resources and exits without doing work.
	 */
	@Option(name = "-mode")
	String mode = "train";

	/**
	 * Zero or less means one thread per available processor.
	 */
	@Option(name = "-numThreads")
	int numThreads = 0;

	@Option(name = "-idf")
	String idfPath = "/nls/p/1193/ws/ws/watson/wea_data/competition4/preprocessed/IDF/combine.idf";

	@Option(name = "-wordvec")
	String wordvecPath = "/5mb/d/bolt-zh/user1/1193/ws/watson/wea_data/competition4/preprocessed/word2vec/WEA_english_vectors_300.bin";

	@Option(name = "-wordvecType")
	String wordvecType = "word2vec";

	@Option(name = "-stop")
	String funtionalWordPath = "/nls/p/1193/ws/ws/watson/wea_data/common/en.spont";

	/**
	 * Zero keeps the network to a single sigmoid layer; see buildModel.
	 */
	@Option(name = "-hiddenSize")
	int hiddenSize = 0;

	@Option(name = "-alpha")
	double alpha = 0.1;

	@Option(name = "-beta")
	double beta = 1e-7;

	/**
	 * Number of training passes; best-model snapshots start only from pass 10.
	 */
	@Option(name = "-Iter")
	int iterations = 20;

	/**
	 * In train-multiple mode this must be "<prefix>:<count>"; in the other modes it is a plain
	 * file path.
	 */
	@Option(name = "-model")
	String modelPath = "/nls/p/1193/ws/ws/watson/wea_data/competition4/preprocessed/search/CNN/model.reranker.gz";

	@Option(name = "-useMEAligner")
	boolean useMEAligner = false;

	@Option(name = "-in")
	String inpath;

	@Option(name = "-out")
	String outpath;

	/**
	 * Colon-separated list turned into the featureSet passed to feature building.
	 */
	@Option(name = "-featureType")
	String featureType = "forwardword:reverseword:binarydep:sibling:grandchild:bigram:trigram:fourgram:extra";

	/**
	 * Both -train and -dev take one path or several joined by ':'.
	 */
	@Option(name = "-train")
	String trainPath;

	@Option(name = "-dev")
	String devPath;

	@Option(name = "-domain")
	String domain = null;

	@Option(name = "-trainDomain")
	String trainDomain = null;

	/**
	 * In train mode only its presence matters: the train paths are read again without a domain
	 * filter. In train-multiple mode this path is read directly.
	 */
	@Option(name = "-unlabeled")
	String unlabeledPath = null;

	@Option(name = "-unuseNoAnswer")
	boolean unuseNoAnswer = false;

	/**
	 * Outside [0, 1) train treats it as 0.
	 */
	@Option(name = "-margin")
	double margin = 0.0;

	@Option(name = "-wordPair")
	String wordPairPath = "/nls/p/1193/ws/ws/watson/wea_data/competition4/preprocessed/search/similarSentence/newFiles/wordpair";

	@Option(name = "-bigramTable")
	String bigramTablePath = "/nls/p/1172/ws/competition4/clusters/bigram.featsfromclusters.top200.idf";

	@Option(name = "-matchedWord")
	String matchedWordPath = "/nls/p/1193/ws/ws/watson/wea_data/competition4/preprocessed/search/similarSentence/newFiles/binaryFeatures/matchedWord";

	@Option(name = "-matchedBigram")
	String matchedBigramPath = "/nls/p/1193/ws/ws/watson/wea_data/competition4/preprocessed/search/similarSentence/newFiles/binaryFeatures/matchedBigram";

	@Option(name = "-matchedBinDep")
	String matchedBinDepPath = "/nls/p/1193/ws/ws/watson/wea_data/competition4/preprocessed/search/similarSentence/newFiles/binaryFeatures/matchedBinDep";

	@Option(name = "-matchedWordTarget")
	String matchedWordTargetPath = "/nls/p/1193/ws/ws/watson/wea_data/competition4/preprocessed/search/similarSentence/newFiles/binaryFeatures/target.matchedWord";

	@Option(name = "-matchedBigramTarget")
	String matchedBigramTargetPath = "/nls/p/1193/ws/ws/watson/wea_data/competition4/preprocessed/search/similarSentence/newFiles/binaryFeatures/target.matchedBigram";

	@Option(name = "-matchedBinDepTarget")
	String matchedBinDepTargetPath = "/nls/p/1193/ws/ws/watson/wea_data/competition4/preprocessed/search/similarSentence/newFiles/binaryFeatures/target.matchedBinDep";

	@Option(name = "-miss")
	String missWordPath = "/nls/p/1193/ws/ws/watson/wea_data/competition4/preprocessed/search/similarSentence/newFiles/binaryFeatures/miss";

	/**
	 * Each indexer loaded in main is cleared unless its key occurs in this string as a substring.
	 * Because "miss" is absent from the default value, the missed-word indexer is loaded and then
	 * emptied.
	 */
	@Option(name = "-binaryFeature")
	String binaryFeature = "wordalign:bigramIDF:wordsel:bigramsel:bindepsel:tgtw:tgtbi:tgtdep";

	/**
	 * Reads options, loads the IDF table, word vectors, stop words and the ten indexers once, then
	 * runs the chosen mode with them. pauMap stays null in every mode.
	 */
	public static void main(String[] args) throws IOException,
			ClassNotFoundException {
		WEAReranker options = new WEAReranker();
		CmdLineParser cmdParser = new CmdLineParser(options);

		try {
			cmdParser.parseArgument(args);
		} catch (CmdLineException e) {
			e.printStackTrace();
			System.out.println("---------------WEAReranker---------------");
			System.out.println("Usages:");
			cmdParser.printUsage(System.out);
			System.out
					.println("----------------------------------------------------------------------");
			System.exit(-1);
		}

		// Prints the runtime's name and the raw arguments so a log can be matched to its process
		// and command line.
		String name = ManagementFactory.getRuntimeMXBean().getName();
		System.out.println(name);
		for (int i = 0; i < args.length; i++) {
			System.out.print(args[i] + " ");
		}
		System.out.println();
		Date d = new Date();
		String str = String.format("Current Date/Time : %tc", d);
		System.out.println(str);

		if (options.numThreads <= 0)
			options.numThreads = Runtime.getRuntime().availableProcessors();
		System.out.println("Current available processors: " + options.numThreads);

		System.out.print("Building word IDF table ... ");
		Map<String, Double> IDFScoreTable = ExternalResourceReader
				.readIDFTable(options.idfPath);
		System.out.println("DONE!");

		System.out.print("Loading word vector ... ");
		WordVectorAligner wordvec = new WordVectorAligner(options.wordvecPath,
				options.wordvecType);
		System.out.println("DONE!");

		Set<String> featureSet = new TreeSet<String>();
		String[] tmps = options.featureType.split(":");
		for (String f : tmps)
			featureSet.add(f);

		Set<String> ignoreWordsSet = ExternalResourceReader
				.readStopWordsSet(options.funtionalWordPath);

		Indexer2<String> wordPairIndexer = ExternalResourceReader
				.readInexer(options.wordPairPath);
		// Each indexer is still read from disk and then cleared when its feature key is absent
		// from -binaryFeature.
		if (!options.binaryFeature.contains("wordalign"))
			wordPairIndexer.clear();
		Indexer2<String> bigramTable = ExternalResourceReader
				.readBigramTable(options.bigramTablePath);
		if (!options.binaryFeature.contains("bigramIDF"))
			bigramTable.clear();

		Indexer2<String> matchedWordIndexer = ExternalResourceReader
				.readInexer(options.matchedWordPath);
		if (!options.binaryFeature.contains("wordsel"))
			matchedWordIndexer.clear();
		Indexer2<String> matchedBigramIndexer = ExternalResourceReader
				.readInexer(options.matchedBigramPath);
		if (!options.binaryFeature.contains("bigramsel"))
			matchedBigramIndexer.clear();
		Indexer2<String> matchedBinDepIndexer = ExternalResourceReader
				.readInexer(options.matchedBinDepPath);
		if (!options.binaryFeature.contains("bindepsel"))
			matchedBinDepIndexer.clear();

		Indexer2<String> matchedWordTargetIndexer = ExternalResourceReader
				.readInexer(options.matchedWordTargetPath);
		if (!options.binaryFeature.contains("tgtw"))
			matchedWordTargetIndexer.clear();
		Indexer2<String> matchedBigramTargetIndexer = ExternalResourceReader
				.readInexer(options.matchedBigramTargetPath);
		if (!options.binaryFeature.contains("tgtbi"))
			matchedBigramTargetIndexer.clear();
		Indexer2<String> matchedBinDepTargetIndexer = ExternalResourceReader
				.readInexer(options.matchedBinDepTargetPath);
		if (!options.binaryFeature.contains("tgtdep"))
			matchedBinDepTargetIndexer.clear();

		Indexer2<String> missWordIndexer = ExternalResourceReader
				.readInexer(options.missWordPath);
		if (!options.binaryFeature.contains("miss"))
			missWordIndexer.clear();

		// The order of additions fixes each indexer's position in the list, so it must stay the
		// same between training and scoring.
		List<Indexer2<String>> indexers = new ArrayList<Indexer2<String>>();
		indexers.add(wordPairIndexer);
		indexers.add(bigramTable);

		indexers.add(matchedWordIndexer);
		indexers.add(matchedBigramIndexer);
		indexers.add(matchedBinDepIndexer);

		indexers.add(matchedWordTargetIndexer);
		indexers.add(matchedBigramTargetIndexer);
		indexers.add(matchedBinDepTargetIndexer);

		indexers.add(missWordIndexer);
		indexers.add(new Indexer2<String>()); // all word pairs: BuildFeatureVector reads ten indexers

		Map<String, WEAPAU> pauMap = null;

		if (options.mode.equals("train")) {

			// Reading training data
			System.out.print("Reading train set ... ");

			List<String> trainPaths = new ArrayList<String>();

			if (options.trainPath.contains(":")) {
				String[] paths = options.trainPath.split(":");
				trainPaths.addAll(Arrays.asList(paths));
			} else {
				trainPaths.add(options.trainPath);
			}

			List<WEAQuestionCAS> trainQuestions = new ArrayList<WEAQuestionCAS>();
			for (String trainPath : trainPaths) {
				trainQuestions.addAll(WEAQuestionCAS.readAllCAS(trainPath,
						options.trainDomain));
			}
			System.out.println(trainQuestions.size() + " DONE!");

			System.out.print("Reading dev set ... ");
			List<String> devPaths = new ArrayList<String>();
			if (options.devPath.contains(":")) {
				String[] paths = options.devPath.split(":");
				devPaths.addAll(Arrays.asList(paths));
			} else {
				devPaths.add(options.devPath);
			}

			List<WEAQuestionCAS> devQuestions = new ArrayList<WEAQuestionCAS>();
			for (String devPath : devPaths) {
				devQuestions.addAll(WEAQuestionCAS.readAllCAS(devPath,
						options.domain));
			}
			System.out.println(devQuestions.size() + " DONE!");

			List<WEAQuestionCAS> unlabeledQuestions = null;
			if (options.unlabeledPath != null) {
				unlabeledQuestions = new ArrayList<WEAQuestionCAS>();
				for (String trainPath : trainPaths) {
					unlabeledQuestions.addAll(WEAQuestionCAS
							.readAllCAS(trainPath));
				}

				System.out.println("unlabeledQuestion Size is: " + unlabeledQuestions.size());
			}

			System.out.print("Collecting feature vectors ...");

			// The boolean is !unuseNoAnswer for the train and unlabeled sets and false for the dev
			// set.
			BuildFeatureVector.getAllSamples(trainQuestions, options.numThreads,
					wordvec, IDFScoreTable, ignoreWordsSet, indexers,
					options.useMEAligner, featureSet, !options.unuseNoAnswer,
					pauMap);
			System.out.print(" train " + trainQuestions.size());

			BuildFeatureVector.getAllSamples(devQuestions, options.numThreads,
					wordvec, IDFScoreTable, ignoreWordsSet, indexers,
					options.useMEAligner, featureSet, false, pauMap);
			System.out.print(" dev " + devQuestions.size());

			if (unlabeledQuestions != null) {
				BuildFeatureVector.getAllSamples(unlabeledQuestions,
						options.numThreads, wordvec, IDFScoreTable,
						ignoreWordsSet, indexers, options.useMEAligner,
						featureSet, !options.unuseNoAnswer, pauMap);
				System.out.print(" unlabeled " + unlabeledQuestions.size());
			}

			System.out.println(" DONE!");

			System.out.print("scaling ... ");
			// Bounds come only from the training set and are then applied to dev and unlabeled
			// data, so values outside the training range are clamped.
			options.calculateScales(trainQuestions);
			options.scale(trainQuestions);
			options.scale(devQuestions);
			if (unlabeledQuestions != null) {
				options.scale(unlabeledQuestions);
			}

			System.out.println("DONE!");

			// The input size is read after scaling from the first training candidate, which must
			// exist.
			int inDim = trainQuestions.get(0).getRelevantQuestions().get(0)
					.getFeatureVectors().length;
			System.out.println("input dimension is " + inDim);
			options.buildModel(inDim, options.hiddenSize);

			if (unlabeledQuestions != null) {
				System.out.println("========pretraining========");
				// Only the unlabeled questions are added here. That set is trained for 20 passes
				// with selectModel false, so the last parameters are kept, and clearSumGradSquare
				// runs before finetuning on the labeled set.
				List<WEAQuestionCAS> mixTrainSet = new ArrayList<WEAQuestionCAS>(
						trainQuestions.size() + unlabeledQuestions.size());
				mixTrainSet.addAll(unlabeledQuestions);

				options.train(mixTrainSet, devQuestions, 20, 0,
						options.numThreads, options.alpha, options.beta, false,
						options.margin);
				options.model.clearSumGradSquare();

				System.out.println("========finetuning========");
			}
			options.train(trainQuestions, devQuestions, options.iterations, 0,
					options.numThreads, options.alpha, options.beta,
					options.margin);

			System.out.print("Writing model to " + options.modelPath + "...");
			// The whole options instance is written, so the network, the scale bounds and the
			// option fields are stored together and read back by the scoring modes.
			IOUtils.writeObjFile(options.modelPath, options);
			System.out.println("DONE!");
		} else if (options.mode.equals("train-multiple")) {
			// Reading training data
			List<String> trainDomains = new ArrayList<String>(3);
			if(options.trainDomain == null) {
				trainDomains.add("usaa");
				trainDomains.add("jewel");
				trainDomains.add("allstate");
			} else {
				trainDomains.add(options.trainDomain);
			}
			
			System.out.print("Reading train set ... ");
			List<WEAQuestionCAS> trainQuestions = new ArrayList<WEAQuestionCAS>();
			for(String domain : trainDomains) {
				String path = "/nls/p/1193/ws/ws/watson/wea_data/competition4/preprocessed/search/similarSentence/"+domain+".train.similar.txt.xml.mealign";
				trainQuestions.addAll(WEAQuestionCAS.readAllCAS(path));
			}
			
			System.out.println("DONE!");

			List<String> devDomains = new ArrayList<String>(3);
			if(options.domain == null) {
				devDomains.add("usaa");
				devDomains.add("jewel");
				devDomains.add("allstate");
			} else {
				devDomains.add(options.domain);
			}
			
			System.out.print("Reading dev set ... ");
			List<WEAQuestionCAS> devQuestions = new ArrayList<WEAQuestionCAS>();
			for(String domain : devDomains) {
				String path = "/nls/p/1193/ws/ws/watson/wea_data/competition4/preprocessed/search/similarSentence/"+domain+".dev.similar.txt.xml.mealign";
				devQuestions.addAll(WEAQuestionCAS.readAllCAS(path));
			}
			
			System.out.println("DONE!");

			List<WEAQuestionCAS> unlabeledQuestions = null;
			if (options.unlabeledPath != null) {
				System.out.print("Reading unlabeled set ... ");
				
				unlabeledQuestions = ShareFileUtils.readAutoLabeledQuestions(options.unlabeledPath);
				
				System.out.println("unlabeledQuestion Size is: " + unlabeledQuestions.size());
			}

			System.out.print("Collecting feature vectors ...");

			// In this mode the flag is false for the train, dev and unlabeled sets alike.
			BuildFeatureVector.getAllSamples(trainQuestions, options.numThreads,
					wordvec, IDFScoreTable, ignoreWordsSet, indexers,
					options.useMEAligner, featureSet, false,
					pauMap);
			System.out.print(" train " + trainQuestions.size());

			BuildFeatureVector.getAllSamples(devQuestions, options.numThreads,
					wordvec, IDFScoreTable, ignoreWordsSet, indexers,
					options.useMEAligner, featureSet, false, pauMap);
			System.out.print(" dev " + devQuestions.size());

			if (unlabeledQuestions != null) {
				BuildFeatureVector.getAllSamples(unlabeledQuestions,
						options.numThreads, wordvec, IDFScoreTable,
						ignoreWordsSet, indexers, options.useMEAligner,
						featureSet, false, pauMap);
				System.out.print(" unlabeled " + unlabeledQuestions.size());
			}

			System.out.println(" DONE!");

			System.out.print("scaling ... ");
			options.calculateScales(trainQuestions);
			options.scale(trainQuestions);
			options.scale(devQuestions);
			if (unlabeledQuestions != null) {
				options.scale(unlabeledQuestions);
			}

			System.out.println("DONE!");

			List<WEAQuestionCAS> mixTrainSet = null;
			// Unlike train mode, the pretraining set here holds both labeled and unlabeled
			// questions.
			if (unlabeledQuestions != null) {
				mixTrainSet = new ArrayList<WEAQuestionCAS>(
						trainQuestions.size() + unlabeledQuestions.size());
				mixTrainSet.addAll(trainQuestions);
				mixTrainSet.addAll(unlabeledQuestions);
			}

			int inDim = trainQuestions.get(0).getRelevantQuestions().get(0)
					.getFeatureVectors().length;
			System.out.println("input dimension is " + inDim);

			// modelPath has the form "<prefix>:<number of models>"
			tmps = options.modelPath.split(":");
			String modelPrefix = tmps[0];
			int fold = Integer.valueOf(tmps[1]);

			for (int i = 0; i < fold; i++) {
				System.out.println("=============Training model: " + i + "==================");
				// Each model gets fresh weights from buildModel but shares the bounds computed
				// once on the full training set.
				WEAReranker foldModel = new WEAReranker();
				foldModel.copyScaleModel(options);
				foldModel.buildModel(inDim, options.hiddenSize);

				if (mixTrainSet != null) {
					System.out.println("========pretraining========");

					foldModel.train(mixTrainSet, devQuestions, 20, 0,
							options.numThreads, options.alpha, options.beta,
							false, options.margin);
					foldModel.model.clearSumGradSquare();

					System.out.println("========finetuning========");
				}
				foldModel.train(trainQuestions, devQuestions, options.iterations,
						0, options.numThreads, options.alpha, options.beta,
						options.margin);

				String modelPath = modelPrefix + "." + i + ".gz";

				System.out.print("Writing model to " + modelPath + " ... ");
				IOUtils.writeObjFile(modelPath, foldModel);
				System.out.println("DONE!");
			}
		} else if (options.mode.equals("score")) {
			System.out.print("Loading model ... ");
			// The loaded instance supplies the network and scale bounds; features are still built
			// from this run's indexers and featureSet, which must yield the dimension the network
			// was trained on.
			WEAReranker model = (WEAReranker) IOUtils
					.readObjFile(options.modelPath);
			System.out.println("DONE!");

			// Rescores the dev file of each of three fixed domains and writes the result next to
			// it with a ".rescore" suffix.
			List<String> domains = Arrays.asList("usaa", "allstate", "jewel");
			for (String domain : domains) {
				System.out.println("Processing " + domain);
				String inpath = "/nls/p/1193/ws/ws/watson/wea_data/competition4/preprocessed/search/similarSentence/"
						+ domain + ".dev.similar.txt.xml.mealign";
				String outpath = "/nls/p/1193/ws/ws/watson/wea_data/competition4/preprocessed/search/similarSentence/"
						+ domain
						+ ".dev.similar.txt.xml.mealign.rescore";
				WEAReranker.scoreOneFile(inpath, outpath, options.numThreads, model,
						options.useMEAligner, wordvec, IDFScoreTable,
						ignoreWordsSet, indexers, featureSet, pauMap);
			}

		} else if (options.mode.equals("score-onefile")) {
			System.out.print("Loading model ... ");
			WEAReranker model = (WEAReranker) IOUtils
					.readObjFile(options.modelPath);
			System.out.println("DONE!");

			// Rescores the single -in file and writes the result to -out.
			WEAReranker.scoreOneFile(options.inpath, options.outpath,
					options.numThreads, model, options.useMEAligner, wordvec,
					IDFScoreTable, ignoreWordsSet, indexers, featureSet, pauMap);
		}

		System.out.println("DONE!");
	}

}
