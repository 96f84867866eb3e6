/*
 * Trains and evaluates a binary classifier over sentence pairs using a sigmoid neural network, and
 * prepares its data. Pairs are read as aligned lines from three files. generateSamples turns each
 * pair into a feature vector in parallel, paired with a 0/1 target. calculateScales records
 * per-feature minima and maxima, and scale then maps features into [lower, upper]. The scale
 * methods do nothing until calculateScales has run, and buildModel must be called before train,
 * test or eval. splitTrainSetIntoTrainAndDev writes a balanced dev set and a shuffled train set.
 */
package renviza.trec.paraphrase;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.Semaphore;

import renviza.datastructure.Pair;
import renviza.datastructure.Triple;
import renviza.threads.WorkQueue;
import renviza.util.IOUtils;
import renviza.util.NumUtils;
import renviza.watson.WordVectorAligner;
import renviza.watson.math.DoubleVector;
import renviza.watson.math.nn.DoubleTensor;
import renviza.watson.math.nn.NeuralNetwork;
import renviza.watson.wea.common.OnlyConsiderQuestions;
import renviza.watson.wea.common.WEAQuestion;

public class paraphraseClassifier implements Serializable {
	private static final long serialVersionUID = 1L;
	/**
	 * Set only by buildModel; train, test and eval all call through it.
	 */
	NeuralNetwork model;
	
	/**
	 * Stays false until calculateScales runs; while false, both public and array scale calls
	 * return without changing anything.
	 */
	private boolean isScale = false;
	private double lower = -1;
	private double upper = 1;
	/**
	 * Feature count taken from the first sample in calculateScales; indexes at or beyond it are
	 * passed through unscaled.
	 */
	private int dimension = -1;
	private double[] feature_max;
	private double[] feature_min;
	
	Set<String> featureTypes;
	
	/**
	 * A hiddenSize of zero or less builds a single sigmoid layer from the input straight to one
	 * output. Otherwise a sigmoid hidden layer of that width sits in front of the output.
	 */
	public void buildModel(int inputDim, int hiddenSize) {
		List<String> layerConfigs = new ArrayList<String>();
		if (hiddenSize <= 0) {
			layerConfigs.add("layerType=fullconnection fanIn=" + inputDim + " fanOut=" + 1 + " activationType=sigmoid isAdaGrad=true");
		} else {
			layerConfigs.add("layerType=fullconnection fanIn=" + inputDim + " fanOut=" + hiddenSize + " activationType=sigmoid isAdaGrad=true");
			layerConfigs.add("layerType=fullconnection fanIn=" + hiddenSize + " fanOut=" + 1 + " activationType=sigmoid isAdaGrad=true");
		}
		
		String lossType = "binaryCrossentropy";
		Random rnd = new Random();
		// The fixed seed gives the Random handed to NeuralNetwork the same sequence on every run.
		rnd.setSeed(100);
		model = new NeuralNetwork(layerConfigs, lossType, rnd);
	}
	
	public Set<String> getFeatureTypes() {
		return featureTypes;
	}
	
	public void setFeatureTypes(Set<String> featureTypes) {
		this.featureTypes = featureTypes;
	}
	
	public void calculateScales(List<Pair<DoubleTensor, DoubleVector>> samples) {
		isScale = true;
		// The list must be non-empty, and every sample needs at least this many features. An empty
		// list makes get(0) throw.
		dimension = samples.get(0).getFirst().getDoubleVector().getDimension();
		feature_max = new double[dimension]; 
		feature_min = new double[dimension]; 
		Arrays.fill(feature_max, Double.NEGATIVE_INFINITY);
		Arrays.fill(feature_min, Double.POSITIVE_INFINITY);
		for (Pair<DoubleTensor, DoubleVector> sample : samples) {
			double[] features = sample.getFirst().getDoubleVector().toArray();
			for (int i = 0; i < dimension; i++) {
				double curValue = features[i];
				if (feature_max[i] < curValue) {
					feature_max[i] = curValue;
				}
				
				if (feature_min[i] > curValue) {
					feature_min[i] = curValue;
				}
			}
		}
	}
	
	private double scale(int index, double value) {
		if (index >= dimension) { // this may happen if we only extract part of the feature types in training stage
			return value;
		}
		
		// A feature that never varied in the scaling data is returned unchanged rather than
		// divided by zero.
		if (feature_max[index] - feature_min[index] == 0) {
			return value;
		}
		
		if (value <= feature_min[index]) {
			value =  lower;
		} else if (value >= feature_max[index]) {
			value = upper;
		} else {
			// Values outside the recorded range are clamped to lower or upper above. Inside the
			// range, with min 2, max 6 and the default [-1, 1], a value of 4 maps to -1 + 2 * (4 -
			// 2) / 4 = 0.
			value =  lower + (upper - lower) * (value - feature_min[index]) / (feature_max[index] - feature_min[index]);
		}
		
		return value;
	}
	
	/**
	 * normalize the features into the range of [lower, upper]
	 * @param samples
	 */
	public void scale(List<Pair<DoubleTensor, DoubleVector>> samples) {
		if (!isScale) return;
		
		for (Pair<DoubleTensor, DoubleVector> sample : samples) {
			double[] features = sample.getFirst().getDoubleVector().toArray();
			// Each sample's feature array from toArray is handed to the array version, which
			// writes the scaled values back into that array.
			scale(features);
		}
	}
	
	/**
	 * normalize the features into the range of [lower, upper]
	 * @param features
	 */
	private void scale(double[] features) {
		if (!isScale) return;
		
		for (int i = 0; i < dimension; i++) {
			double curValue = scale(i, features[i]);
			features[i] = curValue;
		}
	}
	
	public void train(List<Pair<DoubleTensor, DoubleVector>> trainSet,
					  List<Pair<DoubleTensor, DoubleVector>> devSet,
					  int Iter, int samplePerCore, int numThreads, double alpha, double beta) {
		model.pretrain(trainSet, devSet, Iter, samplePerCore, numThreads, alpha, beta);
	}
	
	public void test(List<Pair<DoubleTensor, DoubleVector>> testQuestions, double threshold, String outpath) throws IOException {
		BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outpath);
		for (Pair<DoubleTensor, DoubleVector> sample : testQuestions) {
			// Writes one predicted label per line, in the same order as the input list.
			int label = model.predict(sample.getFirst(), threshold);
			outFile.write(label + "\n");
		}
		outFile.close();
	}
	
	/**
	 * evaluate the model
	 * @param testQuestions
	 * @param threshold
	 */
	public void eval(List<Pair<DoubleTensor, DoubleVector>> testQuestions, double threshold) throws IOException {
		int total = 0;
		int correct = 0;
		int positiveGoldTotal = 0;
		int positivePredictTotal = 0;
		int positiveCorrect = 0;
		
		
		for (Pair<DoubleTensor, DoubleVector> sample : testQuestions) {
			double similarity = model.predictScores(sample.getFirst())[0];
			int goldLabel = (int) sample.getSecond().get(0);
			// The comparison is strict, so a score equal to the threshold counts as 0.
			int label = similarity > threshold ? 1 : 0;
			total++;
			if (goldLabel == label) {
				correct++;
				if (goldLabel == 1) {
					positiveCorrect++;
				}
			}
			if (goldLabel == 1) positiveGoldTotal++;
			if (label == 1) positivePredictTotal++;
			System.out.println(goldLabel + "\t" + label + "\t" + similarity);
		}
		
		// Example: 10 samples, 4 gold positives, 5 predicted positives, 3 correct positives and 7
		// correct overall give ACC 70, Prec 60, Recall 75 and F = 2 * 60 * 75 / 135 = 66.67.
		// Because the numerators are cast to double, an empty list or zero predicted or gold
		// positives gives NaN instead of throwing.
		double accuracy = (double) correct / total * 100;
		double precision = (double) positiveCorrect / positivePredictTotal * 100;
		double recall = (double) positiveCorrect / positiveGoldTotal * 100;
		double F = 2 * precision * recall / (precision + recall);
		
		System.out.println("Threshold\tACC\tPrec\tRecall\tF");
		System.out.println(String.format("%.2f\t%.2f\t%.2f\t%.2f\t%.2f", threshold, accuracy, precision, recall, F));
		
	}
	
	public static double[] extractFeatureVector(String query, String candidate, Map<String, Double> IDFScoreTable, Set<String> ignoreWordsSet, WordVectorAligner wordvec, Set<String> featureSet) {
		WEAQuestion question1 = new WEAQuestion("-1", "s1", query, "paraphrase", "s1");
		WEAQuestion question2 = new WEAQuestion("-1", "s2", candidate, "paraphrase", "s2");
		
		// Each string is wrapped as a WEAQuestion with id "-1" so that the question-only feature
		// extractor can compare them.
		return OnlyConsiderQuestions.extractFeatureVector(question1, question2, IDFScoreTable, ignoreWordsSet, wordvec, featureSet, null);
	}
	
	public static List<Pair<DoubleTensor, DoubleVector>> generateSamples(List<Triple<String, String, String>> samples, Map<String, Double> IDFScoreTable, Set<String> ignoreWordsSet, WordVectorAligner wordvec, Set<String> featureSet, int numThreads) {
		List<Pair<DoubleTensor, DoubleVector>> results = new ArrayList<Pair<DoubleTensor, DoubleVector>>(samples.size());
		final Semaphore semaphore = new Semaphore(1);
		// Samples are cut into numThreads contiguous ranges of batchSize. The end is clamped to
		// the list size, so the last range may be shorter, and a start beyond the size skips that
		// thread.
		int batchSize = NumUtils.upperBound((float) samples.size() / numThreads);
		WorkQueue wq = new WorkQueue(numThreads);

		for (int i = 0; i < numThreads; i++) {
			final int start = i * batchSize;
			
			if (start > samples.size()) {
				continue;
			}
			int end = start + batchSize;
			if (end > samples.size()) {
				end = samples.size();
			}
			
			final int fend = end;
			wq.execute(new Runnable() { // run parallel
				@Override
				public void run() {
					List<Pair<DoubleTensor, DoubleVector>> pairs = new ArrayList<Pair<DoubleTensor, DoubleVector>>(batchSize);
					for (int k = start; k < fend; k++) {
						Triple<String, String, String> sample = samples.get(k);
						String polarity = sample.getThird();
						// Only the polarity string "1" gives target 1.0; any other value gives
						// 0.0.
						DoubleVector target = new DoubleVector(1, polarity.equals("1") ? 1.0 : 0.0);
						double[] features = extractFeatureVector(sample.getFirst(), sample.getSecond(), IDFScoreTable, ignoreWordsSet, wordvec, featureSet);
						pairs.add(new Pair<DoubleTensor, DoubleVector>(new DoubleTensor(new DoubleVector(features)), target));
					}

					try {
						// The shared results list is appended to only while holding this single
						// permit, so one batch is added at a time. Batches land in the order their
						// workers reach this point.
						semaphore.acquire();
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}
					results.addAll(pairs);
					semaphore.release();
				}
			});
		}

		// results is read only after finishWork returns, so every batch must have been added by
		// then.
		wq.finishWork();
		return results;
	}
	
	public static List<Triple<String, String, String>> readSentencePairs(String prefix) throws IOException {
		List<Triple<String, String, String>> samples = new ArrayList<Triple<String,String,String>>();
		BufferedReader s1InFile = IOUtils.build_UTF8_InputStream(prefix + ".s1.tok");
		BufferedReader s2InFile = IOUtils.build_UTF8_InputStream(prefix + ".s2.tok");
		BufferedReader polarityInFile = IOUtils.build_UTF8_InputStream(prefix + ".polarity");
		String line = "";
		// The polarity file drives the loop, and line i of the two sentence files is paired with
		// line i of the polarity file. If a sentence file runs out first, readLine returns null
		// for that sentence.
		while ((line = polarityInFile.readLine()) != null) {
			String sent1 = s1InFile.readLine();
			String sent2 = s2InFile.readLine();
			samples.add(new Triple<String, String, String>(sent1, sent2, line));
		}
		
		s1InFile.close();
		s2InFile.close();
		polarityInFile.close();
		
		return samples;
	}
	
	public static void splitTrainSetIntoTrainAndDev(String prefix, String outprefix) throws IOException {
		List<Triple<String, String, String>> allSamples = readSentencePairs(prefix);
		List<Triple<String, String, String>> positiveSamples = new ArrayList<Triple<String,String,String>>();
		List<Triple<String, String, String>> negativeSamples = new ArrayList<Triple<String,String,String>>();
		for (Triple<String, String, String> sample : allSamples) {
			String polarity = sample.getThird();
			// Only the polarity string "1" counts as positive; every other value goes to the
			// negative list.
			if (polarity.equals("1")) {
				positiveSamples.add(sample);
			} else {
				negativeSamples.add(sample);
			}
		}
		
		// shuffle data
		NumUtils.shuffle(positiveSamples);
		NumUtils.shuffle(positiveSamples);
		NumUtils.shuffle(positiveSamples);
		NumUtils.shuffle(negativeSamples);
		NumUtils.shuffle(negativeSamples);
		NumUtils.shuffle(negativeSamples);
		
		// get dev data
		BufferedWriter devS1OutFile = IOUtils.build_UTF8_OutputStream(outprefix + "dev.s1.tok");
		BufferedWriter devS2OutFile = IOUtils.build_UTF8_OutputStream(outprefix + "dev.s2.tok");
		BufferedWriter devPolarityOutFile = IOUtils.build_UTF8_OutputStream(outprefix + "dev.polarity");
		// The dev set takes the first 100 of each class after shuffling, interleaved positive then
		// negative, for 200 lines. Each class must hold at least 100 samples, or get(i) throws.
		for (int i = 0; i < 100; i++) {
			Triple<String, String, String> positiveSample = positiveSamples.get(i);
			devS1OutFile.write(positiveSample.getFirst() + "\n");
			devS2OutFile.write(positiveSample.getSecond() + "\n");
			devPolarityOutFile.write(positiveSample.getThird() + "\n");
			
			Triple<String, String, String> negativeSample = negativeSamples.get(i);
			devS1OutFile.write(negativeSample.getFirst() + "\n");
			devS2OutFile.write(negativeSample.getSecond() + "\n");
			devPolarityOutFile.write(negativeSample.getThird() + "\n");
		}
		
		devS1OutFile.close();
		devS2OutFile.close();
		devPolarityOutFile.close();
		
		// get train data
		allSamples.clear();
		for (int i = 100; i < positiveSamples.size(); i++) {
			allSamples.add(positiveSamples.get(i));
		}
		for (int i = 100; i < negativeSamples.size(); i++) {
			allSamples.add(negativeSamples.get(i));
		}
		
		NumUtils.shuffle(allSamples);
		NumUtils.shuffle(allSamples);
		NumUtils.shuffle(allSamples);
		
		// Output names are outprefix joined directly to "train.s1.tok" and the like, with no
		// separator added, so outprefix should end with a path separator or a dot.
		BufferedWriter trainS1OutFile = IOUtils.build_UTF8_OutputStream(outprefix + "train.s1.tok");
		BufferedWriter trainS2OutFile = IOUtils.build_UTF8_OutputStream(outprefix + "train.s2.tok");
		BufferedWriter trainPolarityOutFile = IOUtils.build_UTF8_OutputStream(outprefix + "train.polarity");
		
		for (int i = 0; i < allSamples.size(); i++) {
			Triple<String, String, String> sample = allSamples.get(i);
			trainS1OutFile.write(sample.getFirst() + "\n");
			trainS2OutFile.write(sample.getSecond() + "\n");
			trainPolarityOutFile.write(sample.getThird() + "\n");
		}
		
		trainS1OutFile.close();
		trainS2OutFile.close();
		trainPolarityOutFile.close();
		
	}
	
	public static void main(String args[]) throws IOException {
		String allSamplePrefix = "/5mb/e/qaRanker01/paraphrase/data/originalTrain/train";
		String outPrefix = "/5mb/e/qaRanker01/paraphrase/data/";
		// Running the class only performs the train/dev split on fixed paths.
		splitTrainSetIntoTrainAndDev(allSamplePrefix, outPrefix);
		
		System.out.println("DONE!");
		
	}
}
