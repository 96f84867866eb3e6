/*
 * Turns a question and each of its candidate questions into a word-alignment matrix, rescales the
 * matrix cells column by column into a fixed range, and trains a small convolutional network whose
 * single output ranks candidates so that one marked "1" comes first. getSamples builds one list of
 * (polarity, matrix) pairs per question; calculateScales then scale or scaleOneSample rescale
 * those matrices in place with shared per-column minimum and maximum arrays. buildModel must run
 * before score, train or evaluate, because the model field stays null until then. train ranks each
 * question's candidates, takes gradients toward 1 for the top correct candidate and toward 0 for
 * incorrect ones within a margin, and updates the network. evaluate measures top-1 accuracy over
 * several worker threads.
 */
package renviza.watson.wea.common;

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
import renviza.datastructure.SortAlgorithm;
import renviza.threads.WorkQueue;
import renviza.util.NumUtils;
import renviza.watson.WordVectorAligner;
import renviza.watson.math.DoubleMatrix;
import renviza.watson.math.DoubleVector;
import renviza.watson.math.nn.ConvolutionalLayer;
import renviza.watson.math.nn.DoubleTensor;
import renviza.watson.math.nn.NNLayer;
import renviza.watson.math.nn.NeuralNetwork;
import renviza.watson.wea.common.sharefile.WEACandidateCAS;
import renviza.watson.wea.common.sharefile.WEAQuestionCAS;

public class CNNSentenceAligner implements Serializable{

	private static final long serialVersionUID = 1L;
	/**
	 * Null until buildModel is called; every scoring and training method reads it.
	 */
	NeuralNetwork model;
	/**
	 * Stays false until calculateScales runs, so scale and scaleOneSample leave matrices untouched
	 * before then.
	 */
	private boolean isScale = false;
	/**
	 * Target range for scaled values: a column's training minimum maps to lower and its maximum
	 * maps to upper.
	 */
	private double lower = -1.0, upper = 1.0;
	/**
	 * Number of columns covered by the scaling arrays, taken from the first training matrix; -1
	 * until calculateScales runs.
	 */
	private int dimension = -1;
	private double feature_max[];
	private double feature_min[];
	
	/**
	 * Builds one row of 12 hand-made features per content word of sent1, from its greedy alignment
	 * to sent2's words. Rows beyond the word count, up to minimumLength, stay zero. Returns null
	 * when sent1 has no content words.
	 */
	public static DoubleMatrix buildAlignmentMatrix_bak(String sent1, String sent2, 
			Map<String, Double> IDFScoreTable, Set<String> ignoreWordsSet,
			WordVectorAligner wordvec, int minimumLength) {
		List<String> words1 = WordVectorAligner.getAllContentWords(sent1, ignoreWordsSet);
		if (words1 == null || words1.size() == 0)
			return null;
		List<String> words2 = WordVectorAligner.getAllContentWords(sent2, ignoreWordsSet);
		double [][] alignMatrix = wordvec.getAlignmentMatrix(words1, words2);
		// greedyAlign yields, for each word of sent1, the matched position in sent2 (negative when
		// unaligned) and the similarity of that match.
		Pair<List<Integer>, List<Double>> alignResult = WordVectorAligner.greedyAlign(alignMatrix);
		List<Integer> alignedPositions = alignResult.getFirst();
		List<Double> alignedScores = alignResult.getSecond();
		
		//calculate the IDF scores
		List<Double> idfScores = new ArrayList<>(words1.size());
		// IDF weights are divided by their sum below, so each row's weight is that word's share of
		// the sentence's total IDF.
		double idfTotal = 0.0;
		for (String word : words1) {
			double idfScore = ExternalResourceReader.getIDFScore(word, IDFScoreTable);
			idfScores.add(idfScore);
			idfTotal += idfScore;
		}
		
		//normalize the IDF scores
		for (int i = 0; i < idfScores.size(); i++) {
			idfScores.set(i, idfScores.get(i) / idfTotal);
		}
		
		//get the features
		double defaultDispersionForUnalignedWords = 7;
		// Position in sent2 of the most recent aligned word; -1 until the first word aligns.
		int previousPosition = -1;
		double overallSimilairty = 0.0;
		double overallWeightedSimilairty = 0.0;
		double overallDispersion = 0.0;
		double overallPenalty = 0.0;
		double overallWeightedPenalty = 0.0;
		List<Double> dispersions = new ArrayList<>();
		List<Double> penalties = new ArrayList<>();
		List<Double> relevantCounts = new ArrayList<>();
		for (int i = 0; i < alignedScores.size(); i++) {
			double idfScore = idfScores.get(i);
			double similarity = alignedScores.get(i);
			// A similarity of exactly 0 counts as a missed word: penalty 1, plus its IDF share
			// added to the weighted penalty.
			if (similarity == 0) {
				penalties.add(1.0);
				overallPenalty += 1.0;
				overallWeightedPenalty += idfScore;
			} else {
				penalties.add(0.0);
				overallWeightedSimilairty += (similarity * idfScore);
				overallSimilairty += similarity;
			}
			double dispersion = 0;
			int alignedPosition = alignedPositions.get(i);
			// Dispersion is the squared gap between consecutive aligned positions; for example,
			// positions 2 then 5 give (|5 - 2| - 1)^2 = 4. The first aligned word and every
			// unaligned word get the default of 7.
			if (alignedPosition >= 0) {
				if (previousPosition >= 0) {
					dispersion = Math.abs(alignedPosition - previousPosition) - 1;
					dispersion *= dispersion;
				} else //the first element
					dispersion = defaultDispersionForUnalignedWords;
			} else //unaligned
				dispersion = defaultDispersionForUnalignedWords;
			dispersions.add(dispersion);
			// Only aligned words move previousPosition, so an unaligned word between two aligned
			// ones does not break the gap measurement.
			if (alignedPosition >= 0) {
				previousPosition = alignedPosition;
			}
			overallDispersion += dispersion;
			double relevantCount = 0.0;
			// Sums this word's whole row of the similarity matrix, a measure of how much of sent2
			// relates to it at all.
			for(int j = 0; j < alignMatrix[i].length; j++){
				relevantCount += alignMatrix[i][j];
			}
			relevantCounts.add(relevantCount);
		}
		// The total dispersion goes under a square root and is capped at 300.
		overallDispersion = Math.sqrt(overallDispersion);
		if (overallDispersion > 300)
			overallDispersion = 300;
		
		// Row count is at least minimumLength; for example, 3 words with minimumLength 5 give 5
		// rows, rows 3 and 4 all zero.
		int row = words1.size()> minimumLength ? words1.size() : minimumLength;
		DoubleMatrix matrix = null;
		for (int i = 0; i < words1.size(); i++) {
			double idfScore = idfScores.get(i);
			double alignedScore = alignedScores.get(i);
			double penalty = penalties.get(i);
			double relevantCount = relevantCounts.get(i);
			double dispersion = dispersions.get(i);
			
			// Column order: the word's own score, weighted score, dispersion, penalty, weighted
			// penalty, relevant count and weighted relevant count, then five sentence-wide totals
			// repeated on every row.
			List<Double> features = new ArrayList<>();
			features.add(alignedScore);//0
			features.add(alignedScore * idfScore);//1
			features.add(dispersion);//2
			features.add(penalty);
			features.add(penalty * idfScore);
			features.add(relevantCount);
			features.add(idfScore * relevantCount);
			features.add(overallSimilairty);
			features.add(overallWeightedSimilairty);
			features.add(overallDispersion);
			features.add(overallPenalty);
			features.add(overallWeightedPenalty);
			
			// The matrix is created once, on the first row, when the feature count is known.
			if (matrix == null)
				matrix = new DoubleMatrix(row, features.size(), 0.0);
			
			for (int j = 0; j < features.size(); j++) {
				double feature = features.get(j);
				matrix.set(i, j, feature);
			}
		}
		
		return matrix;
	}
	
	/**
	 * Copies the raw word-to-word similarity matrix of sent1's and sent2's content words into a
	 * zero-padded matrix. Returns null only when sent1 has no content words.
	 */
	public static DoubleMatrix buildAlignmentMatrix(String sent1, String sent2, 
			Map<String, Double> IDFScoreTable, Set<String> ignoreWordsSet,
			WordVectorAligner wordvec, int minimumLength) {
		List<String> words1 = WordVectorAligner.getAllContentWords(sent1, ignoreWordsSet);
		if (words1 == null || words1.size() == 0)
			return null;
		List<String> words2 = WordVectorAligner.getAllContentWords(sent2, ignoreWordsSet);
		double [][] alignMatrix = wordvec.getAlignmentMatrix(words1, words2);
		
		// Both sides are padded up to minimumLength; for example, 3 by 8 words with minimumLength
		// 5 give a 5 by 8 matrix whose last two rows are zero.
		int row = words1.size() > minimumLength ? words1.size() : minimumLength;
		int column = words2.size() > minimumLength ? words2.size() : minimumLength;
		DoubleMatrix matrix = new DoubleMatrix(row, column, 0.0);
		for (int i = 0; i < words1.size(); i++) {
			for (int j = 0; j < words2.size(); j++) {
				matrix.set(i, j, alignMatrix[i][j]);
			}
		}
		return matrix;
	}
	
	/**
	 * Returns one inner list per question, in question order, of (polarity, matrix) pairs. When
	 * the question text has no content words, every candidate's matrix is null, so that inner list
	 * ends up empty.
	 */
	public static List<List<Pair<String, DoubleMatrix>>> getSamples(List<WEAQuestionCAS> trainQuestions,
			Map<String, Double> IDFScoreTable, Set<String> ignoreWordsSet,
			WordVectorAligner wordvec, int minimumLength) {
		List<List<Pair<String, DoubleMatrix>>> samples = new ArrayList<>(trainQuestions.size());
		for (WEAQuestionCAS question : trainQuestions) {
			String questionText = question.getInputQuestion().getQuestionText();
			List<WEACandidateCAS> candidates = question.getRelevantQuestions();
			List<Pair<String, DoubleMatrix>> oneSample = new ArrayList<>(candidates.size());
			for (WEACandidateCAS candidate : question.getRelevantQuestions()) {
				String candidateText = candidate.getRelevantQuestion().getQuestionText();
				// The polarity string is kept as is; train and evaluate treat only "1" as a
				// correct candidate.
				String polarity = candidate.getPolarity();
				DoubleMatrix matrix = buildAlignmentMatrix(questionText, candidateText, 
						IDFScoreTable, ignoreWordsSet, wordvec, minimumLength);
				if (matrix != null) {
					oneSample.add(new Pair<String, DoubleMatrix>(polarity, matrix));
				}
			}
			samples.add(oneSample);
		}
		return samples;
	}

	/**
	 * Stacks two convolutions (1 to 2 to 4 maps, 2x2 kernels), row max pooling, two more (4 to 8
	 * to 16 maps), column max pooling, and a final 4x4 convolution to one sigmoid map. Binary
	 * cross-entropy matches the 0 and 1 targets used in calGradient. The fixed seed makes
	 * initialization repeatable.
	 */
	public void buildModel(int inputDim) {
		List<String> layerConfigs = new ArrayList<String>();
		layerConfigs.add("layerType=convolutional inMapSize=1 outMapSize=2 kernelRowSize=2 kernelColumnSize=2 activationType=tanh isAdaGrad=true");		
		layerConfigs.add("layerType=convolutional inMapSize=2 outMapSize=4 kernelRowSize=2 kernelColumnSize=2 activationType=tanh isAdaGrad=true");
		layerConfigs.add("layerType=RowMaxPooling k=6");
		layerConfigs.add("layerType=convolutional inMapSize=4 outMapSize=8 kernelRowSize=2 kernelColumnSize=2 activationType=tanh isAdaGrad=true");
		layerConfigs.add("layerType=convolutional inMapSize=8 outMapSize=16 kernelRowSize=2 kernelColumnSize=2 activationType=tanh isAdaGrad=true");
		layerConfigs.add("layerType=ColumnMaxPooling k=4");
		layerConfigs.add("layerType=convolutional inMapSize=16 outMapSize=1 kernelRowSize=4 kernelColumnSize=4 activationType=sigmoid isAdaGrad=true");

		String lossType = "binaryCrossentropy";
		Random rnd = new Random();
		rnd.setSeed(100);
		model = new NeuralNetwork(layerConfigs, lossType, rnd);
	}
	
	/**
	 * Takes dimension from the first matrix of the first sample, so that sample must be non-empty.
	 * A matrix with fewer columns adds only the columns it has. Zero padding cells take part in the
	 * min and max.
	 */
	public void calculateScales(List<List<Pair<String, DoubleMatrix>>> trainSamples){
		isScale = true;
		dimension = trainSamples.get(0).get(0).getSecond().getColumnSize();
		feature_max = new double[dimension];
		feature_min = new double[dimension];
		// Starting at the infinities lets the first value seen set both the maximum and the
		// minimum.
		Arrays.fill(feature_max, Double.NEGATIVE_INFINITY);
		Arrays.fill(feature_min, Double.POSITIVE_INFINITY);
		double curValue;
		for(List<Pair<String, DoubleMatrix>> sample : trainSamples){
			for(Pair<String, DoubleMatrix> candidatePair : sample){
				DoubleMatrix features = candidatePair.getSecond();
				for(int r = 0; r < features.getRowSize(); r++){
					for(int i = 0; i < dimension && i < features.getColumnSize(); i++){
						curValue = features.get(r, i);
						if(feature_max[i] < curValue)
							feature_max[i] = curValue;
						if(feature_min[i] > curValue)
							feature_min[i] = curValue;
					}
				}
			}
		}
	}
	
	/**
	 * Maps a value linearly into [lower, upper] and clamps values outside the training range. For
	 * example, with min 0 and max 2, 0.5 becomes -1 + 2 * 0.5 / 2 = -0.5. Columns at or past
	 * dimension, and constant columns, are returned unchanged.
	 */
	private double scale(int index, double value){
		if(index >= dimension)
			return value;
		if(feature_max[index] - feature_min[index] == 0)
			return value;
		if(value <= feature_min[index])
			value = lower;
		else if(value >= feature_max[index])
			value = upper;
		else
			value = lower + (upper - lower) * (value - feature_min[index]) / (feature_max[index] - feature_min[index]);
		return value;
	}
	
	/**
	 * Rescales every question's matrices in place with the training minimum and maximum, so
	 * calling it twice on the same data scales twice.
	 */
	public void scale(List<List<Pair<String, DoubleMatrix>>> trainSamples){
		if(!isScale)
			return;
		for(List<Pair<String, DoubleMatrix>> sample : trainSamples){
			scaleOneSample(sample);
		}
	}
	
	/**
	 * Overwrites each matrix cell in place; dev and test data must pass through here with the same
	 * scaling arrays as the training data.
	 */
	public void scaleOneSample(List<Pair<String, DoubleMatrix>> trainSamples){
		if(!isScale)
			return;
			for(Pair<String, DoubleMatrix> sample : trainSamples){
				DoubleMatrix features = sample.getSecond();
				for(int r = 0; r < features.getRowSize(); r++){
					for(int i = 0; i < features.getColumnSize(); i++){
						double curValue = features.get(r, i);
						curValue = scale(i, curValue);
						features.set(r, i, curValue);
					}
				}
			}
	}
	
	/**
	 * Wraps the matrix as a one-map tensor and reads the first cell of the final layer's output,
	 * which lies between 0 and 1 because of the sigmoid.
	 */
	public double score(DoubleMatrix feature) {
		DoubleTensor inputTensor = new DoubleTensor(feature);
		List<DoubleTensor> outputTensors = model.feedForward(inputTensor);
		return outputTensors.get(outputTensors.size() - 1).get(0, 0, 0);
	}
	
	/**
	 * Scores each pair, then BubbleSort reorders the scores together with the pairs. The returned
	 * pair holds the very lists that were passed in, and callers read index 0 as the top-ranked
	 * candidate.
	 */
	public Pair<List<Pair<String, DoubleMatrix>>, List<Double>> rankOneSentence2(List<Pair<String, DoubleMatrix>> pairs) {
		List<Double> scores = new ArrayList<>(pairs.size());
		for (Pair<String, DoubleMatrix> pair : pairs) {
			DoubleMatrix features = pair.getSecond();
			double score = score(features);
			scores.add(score);
		}
		SortAlgorithm.BubbleSort(scores, pairs);
		return new Pair<List<Pair<String,DoubleMatrix>>, List<Double>>(pairs, scores);
	}
	
	/**
	 * Runs a forward pass, the output error against targetValue, and backpropagation to get
	 * per-layer gradients. Parameters are not changed here; train applies them.
	 */
	public List<DoubleTensor> calGradient(DoubleMatrix features, double targetValue){
		DoubleVector target = new DoubleVector(1, targetValue);

		DoubleTensor inputTensor = new DoubleTensor(features);
		List<DoubleTensor> activations = model.feedForward(inputTensor);
		NNLayer outLayer = model.getLayers().get(model.getLayers().size() - 1);
		DoubleVector hypothesis = activations.get(activations.size() - 1).getDoubleVector(
				outLayer instanceof ConvolutionalLayer);
		
		DoubleTensor outLayerError = model.getOutLayerError(target, hypothesis);
		List<DoubleTensor> errors = model.backPropagate(outLayerError, activations);
		List<DoubleTensor> gradient = model.calGradient(activations, errors);
		return gradient;
	}
	
	/**
	 * Iter sets the epoch count, alpha and beta go to updateParameters, and numThreads is used
	 * only by evaluate.
	 */
	public void train(List<List<Pair<String, DoubleMatrix>>> trainSet, List<List<Pair<String, DoubleMatrix>>> devSet,
			int Iter, int numThreads, double alpha, double beta, double margin) throws IOException {
		Random rnd = new Random();
		rnd.setSeed(100);
		double bestAccuracy = 0;
		List<DoubleTensor> bestParams = null;
		for (int iter = 0; iter < Iter; iter++) {
			System.out.println("Iteration: " + iter);
			long startTime = System.currentTimeMillis();
			
			// Shuffles the caller's list in place with the seeded generator, so the order is
			// repeatable from run to run.
			NumUtils.shuffle(trainSet, rnd);
			
			int correct = 0;
			int total = 0;
			for (int i = 0; i < trainSet.size(); i++) {
				if (i % 50 == 0) {
					System.out.print(i + " ");
				}
				List<Pair<String, DoubleMatrix>> trainSample = trainSet.get(i);
				
				Pair<List<Pair<String, DoubleMatrix>>, List<Double>> candidatePairs = rankOneSentence2(trainSample);
				List<Double> scores = candidatePairs.getSecond();
				List<Pair<String, DoubleMatrix>> candidates = candidatePairs.getFirst();
				Pair<String, DoubleMatrix> firstCorrectCandidate = null;
				double firstCorrectScore = 0;
				// Since candidates are already ranked, the first one with polarity "1" is the
				// best-scored correct candidate.
				labels:
				for(int k = 0; k < candidates.size(); k++){
					Pair<String, DoubleMatrix> candidate = candidates.get(k);
					String polarity = candidate.getFirst();
					if(polarity.equals("1")){
						firstCorrectScore = scores.get(k);
						firstCorrectCandidate = candidate;
						break labels;
					}
				}
				// Questions with no correct candidate are skipped entirely and do not count in
				// total.
				if(firstCorrectCandidate != null){
					total++;
					if(candidates.get(0).getFirst().equals("1"))
						correct++;
					List<Pair<String, DoubleMatrix>> correctCandidates = new ArrayList<Pair<String, DoubleMatrix>>(1);
					correctCandidates.add(firstCorrectCandidate);
					// incorrect candidates scored within the margin of the best correct one
					List<Pair<String, DoubleMatrix>> inCorrectCandidates = new ArrayList<>();
					for(int k = 0; k < candidates.size(); k++){
						Pair<String, DoubleMatrix> candidate = candidates.get(k);
						double curScore = scores.get(k);
						if(candidate.getFirst().equals("1"))
							continue;
						// With margin 0.5 and a correct score of 0.8, an incorrect candidate at
						// 0.4 (difference 0.4) is pushed down, but one at 0.2 (difference 0.6) is
						// not. Any incorrect candidate scored above the correct one has a negative
						// difference and is always included.
						if(firstCorrectScore - curScore < margin)
							inCorrectCandidates.add(candidate);
					}
					List<DoubleTensor> gradients = null;
					List<DoubleTensor> negativeGradients = null;
					for(Pair<String, DoubleMatrix> candidatePair : inCorrectCandidates){
						List<DoubleTensor> g = calGradient(candidatePair.getSecond(), 0);
						if(negativeGradients == null)
							negativeGradients = g;
						else
							NeuralNetwork.inplaceAdd4TensorList(negativeGradients, g);
					}
					if(negativeGradients != null){
						// Averaging the negative gradients gives the whole incorrect set the same
						// weight as the single correct candidate before the two are summed.
						NeuralNetwork.inpalceMultiply4TensorList(negativeGradients, 1.0 / inCorrectCandidates.size());
						gradients = negativeGradients;
					}
					List<DoubleTensor> positiveGradients = null;
					for(Pair<String, DoubleMatrix> candidatePair : correctCandidates){
						List<DoubleTensor> g = calGradient(candidatePair.getSecond(), 1);
						if(positiveGradients == null)
							positiveGradients = g;
						else
							NeuralNetwork.inplaceAdd4TensorList(positiveGradients, g);
					}
					if(positiveGradients != null){
						NeuralNetwork.inpalceMultiply4TensorList(positiveGradients, 1.0 / correctCandidates.size());
						if(gradients == null)
							gradients = positiveGradients;
						else
							NeuralNetwork.inplaceAdd4TensorList(gradients, positiveGradients);
					}
					
					if(gradients != null){
						model.updateParameters(gradients, alpha, beta);
					}
				}
			}
			System.out.println();

			long endTime = System.currentTimeMillis();
			System.out.println("Train Time: " + ((endTime - startTime) / 1000.0));
			
			// Train accuracy reflects rankings made during the epoch, before each question's own
			// update.
			double trainAccuracy = ((double) correct / total) * 100.0;
			System.out.println("Train Accuracy: " + trainAccuracy + ", total: " + total + ", correct: " + correct);
			
			startTime = System.currentTimeMillis();
			double accuracy = 0;
			if (devSet != null)
				accuracy = evaluate(devSet, numThreads);
			endTime = System.currentTimeMillis();
			System.out.println("Evaluating Time: " + ((endTime - startTime) / 1000.0));
			System.out.println("Accuracy: " + accuracy);
			
			double compareAccuracy = devSet != null ? accuracy : trainAccuracy;
			// The best parameters are recorded only from iteration 10 on. Ties replace the earlier
			// record, so the latest equally good epoch wins.
			if (iter >= 10 && bestAccuracy <= compareAccuracy) {
				bestAccuracy = compareAccuracy;
				bestParams = model.getParams();
			}
		}
		
		System.out.println("The best accuracy is " + bestAccuracy);
		// Restores the best parameters found, if any were tracked, in place of the ones from the last iteration.
		if (bestParams != null)
			model.setParams(bestParams);
	}
	
	/**
	 * Splits the questions into contiguous ranges, one per thread. For example, with 10 questions
	 * and 3 threads and a batchSize of 4, the ranges are [0,4), [4,8) and [8,10); any thread whose
	 * start is past the end gets no task.
	 */
	public double evaluate(List<List<Pair<String, DoubleMatrix>>> questions, int numThreads){
		// A one-element array lets the anonymous Runnables increment a shared counter, and the
		// semaphore serializes those increments.
		final int[] correct = new int[1];
		correct[0] = 0;
		final Semaphore semaphore = new Semaphore(1);
		int batchSize = NumUtils.upperBound((float)questions.size() / numThreads);
		WorkQueue wq = new WorkQueue(numThreads);
		for (int i = 0; i < numThreads; i++) {
			final int start = i * batchSize;
			if (start < questions.size()) {
				int end = start + batchSize;
				if (end > questions.size())
					end = questions.size();
				final int fend = end;

				wq.execute(new Runnable() {
					public void run() {
						for (int k = start; k < fend; k++) {
							List<Pair<String, DoubleMatrix>> oneSample = questions.get(k);
							if (oneSample.isEmpty())
								continue;
							// A question counts as correct when its top-ranked candidate has
							// polarity "1".
							String polarity = rankOneSentence2(oneSample).getFirst().get(0).getFirst();
							try {
								semaphore.acquire();
							} catch (InterruptedException e1) {
								e1.printStackTrace();
							}
							if (polarity.equals("1")) {
								correct[0]++;
							}
							semaphore.release();
						}
					}
				});
			}
		}

		wq.finishWork();
		
		// Questions with no candidates were skipped above but still count in this total, so they
		// lower the accuracy.
		int total = questions.size();
		double top1Accuracy = ((double)correct[0] / total) * 100.0;
		System.out.println("Top-1 accuracy: " + top1Accuracy);
		return top1Accuracy;
	}
}
