/*
 * Scores, ranks and trains answer candidates for questions using the feedForward,
 * trainWithOneSample and updateParameters methods inherited from NeuralNetwork. getInputMatrix
 * turns each candidate into an input matrix according to the inputType read from the config file,
 * score feeds it forward to one number, and the ranking methods sort a question's candidates by
 * those numbers. Training alternates, per question, between a parallel ranking pass and an update
 * that pushes the first correct candidate up and the wrong ones ranked above it down, then keeps
 * the parameters with the best held-out top-1 accuracy. Optional feature scaling must be computed
 * with calculateScales before scale is applied, and both share the dimension, feature_min and
 * feature_max state.
 */
package renviza.watson.wea.common;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import renviza.datastructure.Counter;
import renviza.datastructure.Pair;
import renviza.datastructure.SortAlgorithm;
import renviza.threads.WorkQueue;
import renviza.util.IOUtils;
import renviza.util.NumUtils;
import renviza.watson.math.DoubleMatrix;
import renviza.watson.math.DoubleVector;
import renviza.watson.math.nn.DoubleTensor;
import renviza.watson.math.nn.KMaxPoolingLayer;
import renviza.watson.math.nn.NeuralNetwork;

public class ConvoModel extends NeuralNetwork{

	private static final long serialVersionUID = 1L;

	/**
	 * Replaced by the inputType value from the config file. The default "fullConnection" matches
	 * none of the branches in getInputMatrix, so without that line the raw align matrix is used as
	 * input.
	 */
	private String modelType = "fullConnection";
	private boolean isScale = false;
	/**
	 * Target range for rescaling: the smallest value seen for a feature maps to lower and the
	 * largest to upper.
	 */
	private double lower = -1.0, upper = 1.0; 
	/**
	 * Number of leading feature positions that have statistics; it stays -1 until calculateScales
	 * sets it to the length of the first candidate's feature vector.
	 */
	private int dimension = -1;
	private double[] feature_max, feature_min;
	private String scaleType = "rescaling";
	
	public ConvoModel(String configFile)throws IOException{
		super(configFile);
		BufferedReader inFile = IOUtils.build_UTF8_InputStream(configFile);
		String line = "";
		String inputType = null;
		// Only the first line starting with "inputType" is used; the file is read a second time
		// here, after the superclass constructor has used it.
		while((line=inFile.readLine())!=null){
			line = line.trim();
			if(line.startsWith("inputType")){
				inputType = line;
				break;
			}
		}
		inFile.close();
		if(inputType != null){
			// Takes the text between the first and second '=' exactly as written, so spaces around
			// the value stay part of it and will not match the names tested in getInputMatrix.
			modelType = inputType.split("=")[1];
		}		
	}

	public boolean isScale(){
		return isScale;
	}
	
	public DoubleMatrix getInputMatrix(WEAAnswerCandidate candidate){	
		if(modelType.equals("full")){
			DoubleVector dv = new DoubleVector(candidate.getFeatureVector());
			return new DoubleMatrix(dv);
		}
		else if(modelType.equals("matrix")){
			// Both "matrix" and "featureVectorAndMatrix" apply k-max pooling with k = 5, first
			// over columns and then over rows. The pooled matrix is then flattened into a vector
			// so that it can be passed on as a matrix built from one vector.
			DoubleMatrix newMatrix = KMaxPoolingLayer.columnKMaxPooling(candidate.getAlignMatrix(), 5);
			newMatrix = KMaxPoolingLayer.rowKMaxPooling(newMatrix, 5);
			DoubleVector dv = new DoubleVector(newMatrix.getArray());
			return new DoubleMatrix(dv);
		}
		else if(modelType.equals("featureVectorAndMatrix")){
			DoubleMatrix newMatrix = KMaxPoolingLayer.columnKMaxPooling(candidate.getAlignMatrix(), 5);
			newMatrix = KMaxPoolingLayer.rowKMaxPooling(newMatrix, 5);
			DoubleVector fv1 = new DoubleVector(newMatrix.getArray());
			DoubleVector fv2 = new DoubleVector(candidate.getFeatureVector());
			// The pooled alignment values and the raw feature vector are combined into one vector,
			// passed in that order.
			return new DoubleMatrix(new DoubleVector(fv1, fv2));
		}
		return candidate.getAlignMatrix();
	}
	
	public double score(WEAAnswerCandidate candidate){
		DoubleMatrix alignMatrix = getInputMatrix(candidate);
		DoubleTensor inputTensor = new DoubleTensor(alignMatrix);
		List<DoubleTensor> outputTensors = feedForward(inputTensor);
		// The last tensor in the feedForward list is the network output, and its first element is
		// taken as the candidate's score.
		return outputTensors.get(outputTensors.size()-1).get(0, 0, 0);
	}
	
	public List<DoubleTensor> calGradient(WEAAnswerCandidate candidate, 
			double targetValue){
		// The target is a one-element vector: 1.0 for a correct answer and 0 for a wrong one, as
		// train passes it.
		DoubleVector target = new DoubleVector(1, targetValue);
		DoubleTensor inputTensor = new DoubleTensor(getInputMatrix(candidate));
		Pair<List<DoubleTensor>, Double> pair = trainWithOneSample(inputTensor, target);
		// Only the gradient list is returned; the Double in the pair is dropped.
		return pair.getFirst();
	}
	
	public List<WEAAnswerCandidate> rankOneQuestion(WEAQuestion question){
		List<WEAAnswerCandidate> candidates = question.getAnswerCandidates();
		// The list is shuffled in place before sorting, so the final order of equally scored
		// candidates does not follow the stored order as long as the sort leaves ties where they
		// are. The same list object is returned, and scores are also stored on each candidate.
		NumUtils.shuffle(candidates);
		List<Double> scores = new ArrayList<Double>(candidates.size());
		for(WEAAnswerCandidate candidate : candidates){
			double score = score(candidate);
			scores.add(score);
			candidate.setScore(score);
		}
		SortAlgorithm.BubbleSort(scores, candidates);
		return candidates;
	}
	
	public List<WEAAnswerCandidate> rankOneQuestionParallel(WEAQuestion question, int numThreads){
		List<WEAAnswerCandidate> candidates = question.getAnswerCandidates();
		NumUtils.shuffle(candidates);
		// The candidates are split into numThreads contiguous ranges. Every candidate is covered
		// only when batchSize * numThreads reaches the list size. For example, 23 candidates on 4
		// threads with a batch of 6 give ranges 0-6, 6-12, 12-18 and 18-23.
		int batchSize = NumUtils.upperBound(candidates.size()/(float)numThreads);
		WorkQueue wq = new WorkQueue(numThreads);
		for(int i=0;i<numThreads;i++){
			final int start = i * batchSize;
			int end = start + batchSize;
			// Clamping the end keeps the last range inside the list. A range whose start lies at
			// or past the end runs no iterations, which happens when there are fewer candidates
			// than threads.
			if(end>candidates.size())end=candidates.size();
			final int fend = end;
			wq.execute(new Runnable(){
				@Override
				public void run() {
					for(int k=start;k<fend;k++){
						WEAAnswerCandidate candidate = candidates.get(k);
						double score = score(candidate);
						candidate.setScore(score);
					}	
				}				
			});
		}
		wq.finishWork();
		// Scores are read back from the candidates after finishWork, in the shuffled list order,
		// so that the sort moves scores and candidates together.
		List<Double> scores = new ArrayList<Double>(candidates.size());
		for(WEAAnswerCandidate candidate : candidates){
			scores.add(candidate.getScore());
		}
		SortAlgorithm.BubbleSort(scores, candidates);
		return candidates;
	}

	public void rank(final List<WEAQuestion> devSet, int numThreads){
		if(devSet==null)return;
		// Questions are split into contiguous ranges the same way as in rankOneQuestionParallel,
		// and each worker ranks its questions one after another.
		int miniBatch = NumUtils.upperBound(devSet.size()/(float)numThreads);
		WorkQueue wq = new WorkQueue(numThreads);
		for(int i=0;i<numThreads;i++){
			final int start = i * miniBatch;
			int end = start + miniBatch;
			if(end>devSet.size())end=devSet.size();
			final int fend = end;
			wq.execute(new Runnable(){
				@Override
				public void run(){
					for(int k=start;k<fend;k++){
						rankOneQuestion(devSet.get(k));
					}
				}
			});
		}
		wq.finishWork();	
	}
	
	public double evaluate(final List<WEAQuestion> devSet, int numThreads){
		// rank returns early on null by itself. evaluate then reads each question's order back
		// through getAnswerCandidates, so it relies on ranking having reordered that list in
		// place.
		rank(devSet, numThreads);		
		if(devSet==null)return 0;
		int total = devSet.size();
		int correct = 0, top5Correct = 0, top10Correct = 0;
		Counter<String> domainTotal = new Counter<String>();
		Counter<String> domainCorrect = new Counter<String>();
		int totalNoAnswer = 0;
		int correctNoAnswer = 0;
		int totalHasAnswer = 0;
		int correctHasAnswer = 0;
		for(WEAQuestion question : devSet){
			// The top-ranked candidate is position 0, and a candidate counts as correct when its
			// polarity is the string "1". A question with no candidates makes get(0) throw.
			WEAAnswerCandidate firstCandidate = question.getAnswerCandidates().get(0);
			String domain = question.getDomain();
			domainTotal.add(domain);
			if(question.isNoAnswerQuestion()){
				totalNoAnswer++;
			}else {
				totalHasAnswer++;
			}
			if(firstCandidate.getPolarity().equals("1")){
				correct++;
				domainCorrect.add(domain);
				if(question.isNoAnswerQuestion()){
					correctNoAnswer++;
				}else {
					correctHasAnswer++;
				}
			}
			// A question is counted at most once in top-5 and top-10, because the loops stop at
			// the first correct candidate. Questions with fewer candidates are checked only as far
			// as their list goes.
			for(int i=0;i<5 && i<question.getAnswerCandidates().size();i++){
				if(question.getAnswerCandidates().get(i).getPolarity().equals("1")){
					top5Correct++;
					break;
				}
			}
			for(int i=0;i<10 && i<question.getAnswerCandidates().size();i++){
				if(question.getAnswerCandidates().get(i).getPolarity().equals("1")){
					top10Correct++;
					break;
				}
			}
		}
		for(String domain : domainTotal.keySet()){
			double dTotal = domainTotal.getCount(domain);
			double dCorrect = domainCorrect.getCount(domain);
			double dAccuracy = dCorrect / dTotal * 100;
			System.out.println(domain+" accuracy: "+dAccuracy+"\t"+dTotal+"\t"+dCorrect);
		}
		double top1Accuracy = correct/(double)total * 100;		
		// When a group is empty, the percentage printed for it is NaN, since 0 is divided by 0.0.
		// The same happens to every accuracy when devSet is empty.
		System.out.println("${noAnswer} Questions: "+correctNoAnswer/(double)totalNoAnswer*100+"\tTotal: "+totalNoAnswer+"\t"+correctNoAnswer);
		System.out.println("hasAnswer Questions: "+correctHasAnswer/(double)totalHasAnswer*100+"\tTotal: "+totalHasAnswer+"\t"+correctHasAnswer);
		System.out.println("Top-1 accuracy: "+top1Accuracy);
		System.out.println("Top-5 accuracy: "+top5Correct/(double)total*100);
		System.out.println("Top-10 accuracy: "+top10Correct/(double)total*100);
		// Returns top-1 accuracy as a percentage: for example, 40 questions correct out of 50
		// gives 80.0.
		return top1Accuracy;
	}
	
	public List<Pair<DoubleTensor, DoubleVector>> collectAllSamples(List<WEAQuestion> trainSet){
		List<Pair<DoubleTensor, DoubleVector>> samples = new ArrayList<Pair<DoubleTensor, DoubleVector>>();
		for(WEAQuestion question : trainSet){
			for(WEAAnswerCandidate candidate : question.getAnswerCandidates()){
				DoubleMatrix input = getInputMatrix(candidate);
				// Candidates whose input matrix is empty yield no sample. Every other candidate
				// becomes one sample with target 1.0 if its polarity is "1" and 0 otherwise.
				if(input.isEmpty())continue;
				double targetValue = candidate.getPolarity().equals("1")? 1.0:0;
				DoubleVector target = new DoubleVector(1, targetValue);
				samples.add(new Pair<DoubleTensor, DoubleVector>(new DoubleTensor(input), target));
			}
		}
		return samples;
	}
	
	public void train(List<WEAQuestion> trainSet, List<WEAQuestion> devSet, int Iter, int pretrainIter, 
			int numThreads, double alpha, double beta) throws IOException{
		System.out.println("Start training!");
		if(pretrainIter>0){
			System.out.print("Collecting all samples for pretraining ... ");
			List<Pair<DoubleTensor, DoubleVector>> samples = collectAllSamples(trainSet);
			System.out.println("DONE!");
			System.out.println("Pretraining ... ");
			pretrain(samples, pretrainIter, 5, numThreads, alpha, beta);
			System.out.println("Pretrain---DONE!");
			// Called only after pretraining, so that the update phase below starts with the state
			// that clearSumGradSquare resets already cleared.
			clearSumGradSquare();
		}
		
		double bestAccuracy = 0;
		List<DoubleTensor> bestParams = null;
		for(int iter=0;iter<Iter;iter++){
			System.out.println("Iteration: "+iter);
			long startTime = System.currentTimeMillis();
			NumUtils.shuffle(trainSet);
			int correct = 0;
			for(int i=0;i<trainSet.size();i++){	
				if(i%50==0)System.out.print(i+" ");
				WEAQuestion trainQuestion = trainSet.get(i);
				// Questions are ranked with the current parameters, and the training accuracy
				// counts top-1 hits before any update for that question.
				List<WEAAnswerCandidate> candidates = rankOneQuestionParallel(trainQuestion, numThreads);
				if(candidates.get(0).getPolarity().equals("1"))correct++;
				int kbest = 5;
				WEAAnswerCandidate correctCandidate = null;
				List<WEAAnswerCandidate> inCorrectCandidates = new ArrayList<WEAAnswerCandidate>();
				// Walks the ranking from the top and stops at the first correct candidate,
				// collecting up to five candidates with polarity "0" that rank above it.
				// Candidates with any other polarity are neither collected nor used to stop the
				// walk.
				for(WEAAnswerCandidate candidate : candidates){
					String polarity = candidate.getPolarity();	
					if(polarity.equals("1") && correctCandidate==null){
						correctCandidate = candidate;
					}
					if(polarity.equals("0") && inCorrectCandidates.size()<kbest && correctCandidate==null){
						inCorrectCandidates.add(candidate);
					}
					if(correctCandidate!=null)break;
				}
				
				// A question with no correct candidate gets no update. When the correct candidate
				// is ranked first, only its own gradient is applied.
				if(correctCandidate != null){
					List<DoubleTensor> gradients = null;
					for(WEAAnswerCandidate candidate : inCorrectCandidates){
						List<DoubleTensor> g = calGradient(candidate, 0);
						if(gradients==null){
							gradients = g;
						}else {
							inplaceAdd4TensorList(gradients, g);
						}					
					}
					if(gradients != null){
						// The wrong candidates' gradients are averaged before the correct one is
						// added. For example, with two wrong candidates above the correct one, the
						// update uses (g1 + g2) / 2 + gc in a single updateParameters call.
						inpalceMultiply4TensorList(gradients, 1.0/inCorrectCandidates.size());
					}
					
					if(correctCandidate != null){
						List<DoubleTensor> g = calGradient(correctCandidate, 1.0);
						if(gradients==null){
							gradients = g;
						}else {
							inplaceAdd4TensorList(gradients, g);
						}
					}
					
					if(gradients != null){
						updateParameters(gradients, alpha, beta);
					}
				}
			}			
			System.out.println();
			long endTime = System.currentTimeMillis();
			System.out.println("Train Time: "+(endTime-startTime)/1000.0);
			double trainAccuracy = correct / (double) trainSet.size() * 100;
			System.out.println("Train Accuracy: "+trainAccuracy+", total: "+trainSet.size()+", correct: "+correct);
			startTime = System.currentTimeMillis();
			double accuracy = evaluate(devSet, numThreads);
			endTime = System.currentTimeMillis();
			System.out.println("Evaluating Time: "+(endTime-startTime)/1000.0);
			System.out.println("Accuracy: "+accuracy);
			// Dev accuracy drives model selection; when devSet is null, evaluate returns 0 and
			// training accuracy is used instead.
			double compareAccuracy = devSet!=null? accuracy:trainAccuracy;
			// Strict comparison keeps the earliest iteration among ties. bestAccuracy starts at 0,
			// so if no iteration scores above 0, bestParams stays null and the last iteration's
			// parameters remain.
			if(bestAccuracy<compareAccuracy){
				bestAccuracy = compareAccuracy;
				bestParams = getParams();
			}
		}
		System.out.println("The best accuracy is "+bestAccuracy);
		if(bestParams!=null)setParams(bestParams);
	}	
	
	public void train_bak(List<WEAQuestion> trainSet, List<WEAQuestion> devSet, int Iter, int pretrainIter, 
			int numThreads, double alpha, double beta) throws IOException{
		System.out.println("Start training!");
		if(pretrainIter>0){
			System.out.print("Collecting all samples for pretraining ... ");
			List<Pair<DoubleTensor, DoubleVector>> samples = collectAllSamples(trainSet);
			System.out.println("DONE!");
			System.out.println("Pretraining ... ");
			pretrain(samples, pretrainIter, 5, numThreads, alpha, beta);
			System.out.println("Pretrain---DONE!");
			clearSumGradSquare();
		}
		
		double bestAccuracy = 0;
		List<DoubleTensor> bestParams = null;
		for(int iter=0;iter<Iter;iter++){
			System.out.println("Iteration: "+iter);
			long startTime = System.currentTimeMillis();
			NumUtils.shuffle(trainSet);
			int correct = 0;
			for(int i=0;i<trainSet.size();i++){	
				if(i%50==0)System.out.print(i+" ");
				WEAQuestion trainQuestion = trainSet.get(i);
				List<WEAAnswerCandidate> candidates = rankOneQuestionParallel(trainQuestion, numThreads);
				if(candidates.get(0).getPolarity().equals("1"))correct++;
				int kbest = 5;
				WEAAnswerCandidate correctCandidate = null;
				List<WEAAnswerCandidate> inCorrectCandidates = new ArrayList<WEAAnswerCandidate>();
				for(WEAAnswerCandidate candidate : candidates){
					String polarity = candidate.getPolarity();	
					if(polarity.equals("1") && correctCandidate==null){
						correctCandidate = candidate;
					}
					if(polarity.equals("0") && inCorrectCandidates.size()<kbest && correctCandidate==null){
						inCorrectCandidates.add(candidate);
					}
					if(correctCandidate!=null)break;
				}
				
				// Unlike train, two separate updates are made here. The correct candidate's
				// gradient is applied first, and the averaged gradient of the wrong candidates is
				// then computed with the already updated parameters and applied on its own.
				if(correctCandidate != null){
					List<DoubleTensor> gradients = null;
					if(correctCandidate != null){
						gradients = calGradient(correctCandidate, 1.0);
						updateParameters(gradients, alpha, beta);
					}					
					gradients = null;
					for(WEAAnswerCandidate candidate : inCorrectCandidates){
						List<DoubleTensor> g = calGradient(candidate, 0);
						if(gradients==null){
							gradients = g;
						}else {
							inplaceAdd4TensorList(gradients, g);
						}					
					}
					
					if(gradients != null){
						inpalceMultiply4TensorList(gradients, 1.0/inCorrectCandidates.size());
						updateParameters(gradients, alpha, beta);
					}
				}
			}			
			System.out.println();
			long endTime = System.currentTimeMillis();
			System.out.println("Train Time: "+(endTime-startTime)/1000.0);
			double trainAccuracy = correct / (double) trainSet.size() * 100;
			System.out.println("Train Accuracy: "+trainAccuracy+", total: "+trainSet.size()+", correct: "+correct);
			startTime = System.currentTimeMillis();
			double accuracy = evaluate(devSet, numThreads);
			endTime = System.currentTimeMillis();
			System.out.println("Evaluating Time: "+(endTime-startTime)/1000.0);
			System.out.println("Accuracy: "+accuracy);
			double compareAccuracy = devSet!=null? accuracy:trainAccuracy;
			if(bestAccuracy<compareAccuracy){
				bestAccuracy = compareAccuracy;
				bestParams = getParams();
			}
		}
		System.out.println("The best accuracy is "+bestAccuracy);
		if(bestParams!=null)setParams(bestParams);
	}
	
	public void calculateScales(List<WEAQuestion> questionSet, String type){
		isScale = true;
		scaleType = type;
		// Needs a non-empty questionSet whose first question has at least one candidate. Every
		// later candidate must have at least dimension features, or the statistics loops index
		// past its array.
		int fvSize = questionSet.get(0).getAnswerCandidates().get(0).getFeatureVector().length;
		dimension = fvSize;
		if(dimension > fvSize)dimension = fvSize;
		feature_max = new double[dimension];
		feature_min = new double[dimension];
		// The scale type is stored, and every later scale call dispatches on it.
		if(scaleType.equals("rescaling")){
			calculateScales4Rescaling(questionSet);
		}
		else if(scaleType.equals("standardizing")){
			calculateScales4Standardizing(questionSet);
		}else {
			throw new RuntimeException("Unsupported scaling type: "+type);
		}
	}
	
	public void calculateScales4Rescaling(List<WEAQuestion> questionSet){
		Arrays.fill(feature_max, -Double.MAX_VALUE);
		Arrays.fill(feature_min, Double.MAX_VALUE);
		for(WEAQuestion question : questionSet){
			for(WEAAnswerCandidate candidate : question.answerCandidates){
				double[] fv = candidate.getFeatureVector();
				for(int i=0;i<dimension;i++){
					double curValue = fv[i];
					// The starting values of -MAX_VALUE and MAX_VALUE mean the first candidate's
					// value replaces both bounds.
					if(feature_max[i] < curValue){
						feature_max[i] = curValue;
					}
					if(feature_min[i] > curValue){
						feature_min[i] = curValue;
					}
				}
			}
		}
	}
	
	// For standardizing, feature_min holds the mean and feature_max the standard deviation
	public void calculateScales4Standardizing(List<WEAQuestion> questionSet){
		Arrays.fill(feature_max, 0);
		Arrays.fill(feature_min, 0);
		int N = 0;
		for(WEAQuestion question : questionSet){
			for(WEAAnswerCandidate candidate : question.answerCandidates){N++;
				double[] fv = candidate.getFeatureVector();
				for(int i=0;i<dimension;i++){
					double curValue = fv[i];
					feature_min[i] += curValue;
				}
			}
		}
		
		for(int i=0;i<dimension;i++){
			// First pass: the sums become per-feature means, with N counting every candidate in
			// every question.
			feature_min[i] /= N;
		}
		
		for(WEAQuestion question : questionSet){
			for(WEAAnswerCandidate candidate : question.answerCandidates){
				double[] fv = candidate.getFeatureVector();
				for(int i=0;i<dimension;i++){
					double curValue = fv[i];
					double diff = curValue - feature_min[i];
					feature_max[i] += diff*diff;
				}
			}
		}
		
		for(int i=0;i<dimension;i++){
			// Second pass gives the sample standard deviation, using N-1. For example, values 2, 4
			// and 6 have mean 4, squared deviations summing to 8, and a deviation of sqrt(8 / 2) =
			// 2. With a single candidate, N-1 is 0 and each deviation becomes NaN.
			feature_max[i] = Math.sqrt(feature_max[i]/(N-1));
		}
	}
	
	private double scale(int index, double value){		
		if(scaleType.equals("rescaling")){
			return scale4Rescaling(index, value);
		}else if(scaleType.equals("standardizing")){
			return scale4Standardizing(index, value);
		}else{
			throw new RuntimeException("Unsupported scaling type: "+scaleType);
		}	
	}

	private double scale4Rescaling(int index, double value){
		// Positions past dimension have no statistics and pass through unchanged, and so does a
		// feature whose minimum equals its maximum.
		if(index >= dimension)return value;
		if(feature_max[index] - feature_min[index] == 0)
			return value;
		if(value == feature_min[index])
			value = lower;
		else if(value == feature_max[index])
			value = upper;
		else
			value = lower + (upper-lower) * (value-feature_min[index])/(feature_max[index]-feature_min[index]);
		return value;  
	}
	
	private double scale4Standardizing(int index, double value){
		if(index >= dimension)return value;
		// Z-score: for example, with mean 4, deviation 2 and value 7, the result is 1.5.
		value = (value - feature_min[index]) / feature_max[index];
		// A zero deviation first gives an infinite or NaN quotient, which is then replaced by 0.
		if(feature_max[index] == 0)value = 0;
		return value;
	}
	
	public void scale(List<WEAQuestion> questionSet){
		// Does nothing until calculateScales has run. Each call transforms the current values
		// again, so applying it twice to the same set scales twice.
		if(!isScale) return;
		for(WEAQuestion question : questionSet){
			for(WEAAnswerCandidate candidate : question.answerCandidates){
				double[] fv = candidate.getFeatureVector();
				// Runs over the full vector length, not just dimension, and relies on the
				// per-index helpers to leave positions past dimension unchanged. The array is
				// changed in place and also handed back through setFeatureVector.
				for(int i=0;i<fv.length;i++){
					double curValue = scale(i, fv[i]);
					fv[i] = curValue;
				}
				candidate.setFeatureVector(fv);
			}
		}
	}
	
	/**
	 * Prints the smallest and largest align-matrix row and column counts over correct candidates
	 * whose question text is not "none". It also prints details of any candidate whose matrix has
	 * a single row or column. If no candidate qualifies, the minimums print as Integer.MAX_VALUE
	 * and the maximums as 0.
	 */
	public static void countMatrixSize(String prefix, int fold)throws IOException{
		int maxRow = 0, minRow = Integer.MAX_VALUE;
		int maxColumn = 0, minColumn = Integer.MAX_VALUE;
		List<WEAQuestion> questionSet = NewXmlIOUtils2SupportDependency.readQuestionsFromSeveralXMLFiles(prefix, fold);
		for(WEAQuestion question : questionSet){
			for(WEAAnswerCandidate candidate : question.answerCandidates){
				if(!candidate.getPolarity().equals("1"))continue;
				if(candidate.getQuestionText().equals("none"))continue;
				DoubleMatrix alignMatrix = candidate.getAlignMatrix();
				int row = alignMatrix.getRowSize(), column = alignMatrix.getColumnSize();
				if(row==1 || column==1){
					System.out.println("input question: "+question.getQuestionText());
					System.out.println("questionText: "+candidate.getQuestionText());
					System.out.println("PAUTitle: "+candidate.getPAUTitle());
					System.out.println("===================");
				}
				if(row > maxRow) maxRow = row;
				if(row < minRow) minRow = row;
				if(column > maxColumn) maxColumn = column;
				if(column < minColumn) minColumn = column;
			}
		}
		System.out.println("maxRow: "+maxRow);
		System.out.println("minRow: "+minRow);
		System.out.println("maxColumn: "+maxColumn);
		System.out.println("minColumn: "+minColumn);
	}
}
