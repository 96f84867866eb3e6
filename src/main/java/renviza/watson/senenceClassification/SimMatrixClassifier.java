/*
 * A multi-label classifier that predicts PAUTID labels for a question with a neural network. A
 * question's input vector concatenates the pairwise feature vector between it and every training
 * question, in training-list order. The output has one sigmoid unit per label in the labels index.
 * Samples come from generateOneSample or generateSamples. Optional min-max scaling is learned once
 * with calculateScales and then applied to each sample, and classifyOneQuestion scales a
 * question's sample, scores it and returns the labels paired with their sorted scores.
 */
package renviza.watson.senenceClassification;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Semaphore;

import renviza.datastructure.Indexer;
import renviza.datastructure.Pair;
import renviza.datastructure.SortAlgorithm;
import renviza.threads.WorkQueue;
import renviza.util.NumUtils;
import renviza.watson.WordVectorAligner;
import renviza.watson.math.DoubleVector;
import renviza.watson.math.nn.DoubleTensor;
import renviza.watson.math.nn.NeuralNetwork;
import renviza.watson.wea.common.OnlyConsiderQuestions;
import renviza.watson.wea.common.WEAQuestion;

public class SimMatrixClassifier implements Serializable {
	private static final long serialVersionUID = 1L;
	
	String domain;
	Indexer<String> labels;
	NeuralNetwork model;
	/**
	 * Equals eachDim times the number of training questions; for example, 5 features for each of 3
	 * training questions gives 15 inputs.
	 */
	int inDim = 0;
	int eachDim = 0;
	/**
	 * This order fixes the input layout: question j fills slots [j*eachDim, (j+1)*eachDim).
	 */
	List<WEAQuestion> trainQuestions;
	
	/**
	 * Stays false until calculateScales runs, and every public scale method does nothing while it
	 * is false.
	 */
	private boolean isScale = false;
	private double lower = -1.0;
	private double upper = 1.0;
	/**
	 * Stays -1 until calculateScales sets it to inDim, which is also how many leading features get
	 * scaled.
	 */
	private int dimension = -1;
	private double[] feature_max;
	private double[] feature_min;
	
	/**
	 * Collects every PAUTID of every training question into the labels index, which fixes the
	 * output size. An empty training list throws at get(0).
	 */
	@SuppressWarnings("deprecation")
	public SimMatrixClassifier(List<WEAQuestion> trainQuestions, String domain, int hiddenSize, Map<String, Double> IDFScoreTable, Set<String> ignoreWordsSet, WordVectorAligner wordvec, Set<String> featureSet) {
		this.domain = domain;
		this.trainQuestions = trainQuestions;
		labels = new Indexer<String>();
		for (WEAQuestion question: trainQuestions) {
			List<String> PAUTIDs = question.getPAUTIDs();
			for (String PAUTID: PAUTIDs) {
				labels.add(PAUTID);
			}
		}
		
		// Pairs the first question with itself only to learn the per-pair feature length; the
		// values themselves are discarded.
		double[] featureVector = OnlyConsiderQuestions.extractFeatureVector(trainQuestions.get(0), trainQuestions.get(0), IDFScoreTable, ignoreWordsSet, wordvec, featureSet, null);
		eachDim = featureVector.length;
		inDim = featureVector.length * trainQuestions.size();
		
		List<String> layerConfigs = new ArrayList<String>();
		// With hiddenSize <= 0 there is a single sigmoid layer (for example fanIn=15 fanOut=4 for
		// 4 labels); otherwise a tanh hidden layer feeds the sigmoid output layer.
		if (hiddenSize <= 0) {
			layerConfigs.add("layerType=fullconnection fanIn=" + inDim + " fanOut=" + labels.size() + " activationType=sigmoid isAdaGrad=true");
		} else {
			layerConfigs.add("layerType=fullconnection fanIn=" + inDim + " fanOut=" + hiddenSize + " activationType=tanh isAdaGrad=true");
			layerConfigs.add("layerType=fullconnection fanIn=" + hiddenSize + " fanOut=" + labels.size() + " activationType=sigmoid isAdaGrad=true");
		}
		String lossType = "Crossentropy"; // Crossentropy
		model = new NeuralNetwork(layerConfigs, lossType);
		for (String layerConfig: layerConfigs) {
			System.out.println(layerConfig);
		}
		System.out.println("eachDim is " + eachDim);
	}
	
	/**
	 * Builds one input/target pair, where the target is multi-hot: 1.0 at each of the question's
	 * labels that is found in the index, 0.0 elsewhere.
	 */
	public Pair<DoubleTensor, DoubleVector> generateOneSample(WEAQuestion question, Map<String, Double> IDFScoreTable, Set<String> ignoreWordsSet, WordVectorAligner wordvec, Set<String> featureSet) {
		double[] features = new double[inDim];
		Arrays.fill(features, 0.0);
		for (int j=0; j<trainQuestions.size(); j++) {
			WEAQuestion candidate = trainQuestions.get(j);
			double[] featureVector = OnlyConsiderQuestions.extractFeatureVector(question, candidate, IDFScoreTable, ignoreWordsSet, wordvec, featureSet, null);
			System.arraycopy(featureVector, 0, features, j*eachDim, eachDim);
		}
		DoubleVector target = new DoubleVector(labels.size(), 0.0);
		List<String> PAUTIDs = question.getPAUTIDs();
		for (String PAUTID: PAUTIDs) {
			int index = labels.indexOf(PAUTID);
			// A label unseen in training gets an index outside 0..size-1 and is skipped rather
			// than set.
			if (index >=0 && index < labels.size()) {
				target.set(index, 1.0);
			}
		}
		return new Pair<DoubleTensor, DoubleVector>(new DoubleTensor(new DoubleVector(features)), target);
	}
	
	/**
	 * Each task builds its batch privately and then appends it under a one-permit semaphore, so
	 * only one task at a time calls addAll. The result order follows task completion, not the
	 * order of devQuestions.
	 */
	public List<Pair<DoubleTensor, DoubleVector>> generateSamples(final List<WEAQuestion> devQuestions, final Map<String, Double> IDFScoreTable, final Set<String> ignoreWordsSet, final WordVectorAligner wordvec, final Set<String> featureSet, int numThreads) {
		final List<Pair<DoubleTensor, DoubleVector>> results = new ArrayList<Pair<DoubleTensor, DoubleVector>>(devQuestions.size());
		final Semaphore semaphore = new Semaphore(1);
		final int batchSize = NumUtils.upperBound((float) devQuestions.size() / numThreads);
		// init executor
		WorkQueue wq =  new WorkQueue (numThreads);
		for (int i=0; i<numThreads; i++) {
			final int start = i*batchSize;
			// Uses > rather than >=, so a task whose start equals the size is still submitted; its
			// loop runs zero times and it adds nothing.
			if (start > devQuestions.size()) {
				break;
			}
			int end = start + batchSize;
			if (end > devQuestions.size()) {
				end = devQuestions.size();
			}
			final int batchEnd = end;
			wq.execute(new Runnable() {
				@Override
				public void run() {
					List<Pair<DoubleTensor, DoubleVector>> pairs = new ArrayList<Pair<DoubleTensor, DoubleVector>>(batchSize);
					for (int k=start; k<batchEnd; k++) {
						WEAQuestion question = devQuestions.get(k);
						Pair<DoubleTensor, DoubleVector> sample = SimMatrixClassifier.this.generateOneSample(question, IDFScoreTable, ignoreWordsSet, wordvec, featureSet);
						pairs.add(sample);
					}
					
					try {
						semaphore.acquire();
					} catch (InterruptedException ex) {
						ex.printStackTrace();
					}
					results.addAll(pairs);
			        semaphore.release();
				}
			});
		}
		wq.finishWork();
		return results;
	}
	
	/**
	 * Records each feature's minimum and maximum over the given samples; for example, values 2, 5
	 * and 8 give min 2 and max 8. These bounds are later applied to every sample, including dev
	 * and test ones.
	 */
	public void calculateScales(List<Pair<DoubleTensor, DoubleVector>> trainSamples) {
		isScale = true;
		dimension = inDim;
		feature_max = new double[dimension];
		feature_min = new double[dimension];
		Arrays.fill(feature_max, Double.NEGATIVE_INFINITY);
		Arrays.fill(feature_min, Double.POSITIVE_INFINITY);
		for (Pair<DoubleTensor, DoubleVector> sample: trainSamples) {
			double[] features = sample.getFirst().getDoubleVector().toArray();
			for (int i=0; i<dimension; i++) {
				double curValue = features[i];
				if (feature_max[i] < curValue) {
					feature_max[i] = curValue;
				}
				if (feature_min[i] >  curValue) {
					feature_min[i] =  curValue;
				}
			}
		}
	}
	
	/**
	 * Maps a value linearly into [lower, upper] and clamps values outside the training range. With
	 * min 2 and max 8, a value of 5 gives -1 + 2*(3/6) = 0.0 and a value of 10 gives 1.0. A
	 * constant feature (max equal to min) is returned unchanged.
	 */
	private double scale(int index, double value) {
		if (index >= dimension) {
			return value;
		}
		if ((feature_max[index] - feature_min[index]) == 0) {
			return value;
		}
		if (value <=  feature_min[index]) {
			value  = lower;
		} else if (value >= feature_max[index]) {
			value = upper;
		} else {
			value = lower + (upper - lower) * (value - feature_min[index]) / (feature_max[index] - feature_min[index]);
		}
		return value;
	}
	
	public void scale(List<Pair<DoubleTensor, DoubleVector>> trainSamples) {
		if (!isScale) {
			return;
		}
		for (Pair<DoubleTensor, DoubleVector> sample: trainSamples) {
			scale(sample);
		}	
	}
	
	public void scale(Pair<DoubleTensor, DoubleVector> sample) {
		if (!isScale) {
			return;
		}
		// Writes the scaled values into the array returned by toArray; nothing is returned.
		double[] features = sample.getFirst().getDoubleVector().toArray();
		scale(features);
	}
	
	private void scale(double[] features){
		if (!isScale) {
			return;
		}
		for (int i=0; i<dimension; i++) {
			double curValue = scale(i, features[i]);
			features[i] = curValue;
		}
	}
	
	/**
	 * Scales the sample with the training bounds, takes one score per output unit and pairs score
	 * i with label i from the index.
	 */
	public Pair<List<String>, List<Double>> classifyOneQuestion(WEAQuestion question, Map<String, Double> IDFScoreTable, Set<String> ignoreWordsSet, WordVectorAligner wordvec, Set<String> featureSet) {
		Pair<DoubleTensor, DoubleVector> sample = generateOneSample(question, IDFScoreTable, ignoreWordsSet, wordvec, featureSet);
		scale(sample);
		double[] probs = model.predictScores(sample.getFirst());
		List<Double> scores = new ArrayList<Double>(probs.length);
		List<String> labelSet = new ArrayList<String>(probs.length);
		for (int i=0; i<probs.length; i++) {
			scores.add(probs[i]);
			labelSet.add(labels.getObject(i));
		}
		// Reorders both lists together, so each label stays aligned with its score after sorting.
		SortAlgorithm.BubbleSort(scores, labelSet);
		return new Pair<List<String>, List<Double>>(labelSet, scores);
	}
	
}
