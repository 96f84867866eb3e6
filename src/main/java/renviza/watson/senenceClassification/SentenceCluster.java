/*
 * Scores how well a candidate sentence matches a query sentence. Each sentence matrix goes through
 * a convolutional representation network, the two output vectors are joined, and the joined vector
 * feeds a one-unit sigmoid network whose output is the score. buildModels must run before any
 * scoring or training because all three network fields start null; after it runs, the query and
 * candidate fields point to one shared network, so both sentences are encoded with the same
 * weights. A training step chains feedForward, trainWithOneSample (loss, output error,
 * backPropagate, calGradient), summing and scaling of the gradient triples, and updateParameters.
 * siameseTraining trains on all labelled same-domain pairs in multi-threaded batches, trainByRank
 * trains on each query's current ranking, and evaluate reports how often the top-ranked candidate
 * is relevant.
 */
package renviza.watson.senenceClassification;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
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
import renviza.util.NumUtils;
import renviza.watson.WordVectorAligner;
import renviza.watson.math.DoubleMatrix;
import renviza.watson.math.DoubleVector;
import renviza.watson.math.nn.ConvolutionalLayer;
import renviza.watson.math.nn.DoubleTensor;
import renviza.watson.math.nn.NNLayer;
import renviza.watson.math.nn.NeuralNetwork;
import renviza.watson.wea.common.ExternalResourceReader;

public class SentenceCluster  implements Serializable{
	private static final long serialVersionUID = 1L;
	/**
	 * Set by buildModels; candidateRepresentModel is then assigned this same object, so the query
	 * and candidate gradients both update one network.
	 */
	NeuralNetwork queryRepresentModel;
	NeuralNetwork candidateRepresentModel;
	/**
	 * One fully connected layer with 2*dimension inputs and one sigmoid output; its single output
	 * is the relevance score.
	 */
	NeuralNetwork rankModel;
	
	/**
	 * Sums gradients and losses over samples[start, end) so one thread handles one slice of a
	 * batch. An empty range returns a null gradient triple, which the collecting loop in
	 * siameseTraining skips.
	 */
	class TrainTask implements Callable<Pair<Triple<List<DoubleTensor>, List<DoubleTensor>, List<DoubleTensor>>, Double>>{
		List<Triple<DoubleMatrix, DoubleMatrix, DoubleVector>> samples;
		int start;
		int end;
		public TrainTask(
				List<Triple<DoubleMatrix, DoubleMatrix, DoubleVector>> samples,
				int start, int end) {
			this.samples = samples;
			this.start = start;
			this.end = end;
		}
		@Override
		public Pair<Triple<List<DoubleTensor>, List<DoubleTensor>, List<DoubleTensor>>, Double> call() throws Exception {
			Triple<List<DoubleTensor>, List<DoubleTensor>, List<DoubleTensor>> gradients = null;
			double loss = 0;
			// Each sample's forward and backward pass reads the shared networks and leaves their
			// parameters untouched; weights change only later, in siameseTraining's
			// updateParameters.
			for(int i=start; i<end; i++){
				Triple<DoubleMatrix, DoubleMatrix, DoubleVector> curSample = samples.get(i);
				Pair<Triple<List<DoubleTensor>, List<DoubleTensor>, List<DoubleTensor>>, Double> pair = trainWithOneSample(curSample.getFirst(), 
						curSample.getSecond(), 
						curSample.getThird());
				Triple<List<DoubleTensor>, List<DoubleTensor>, List<DoubleTensor>> gradient = pair.getFirst();
				loss += pair.getSecond();
				// The first sample's gradient triple becomes the accumulator, and later gradients
				// are added into it in place, so no zeroed buffer is needed.
				if(gradients == null){
					gradients = gradient;
				}else{
					inplaceAdd4TensorList(gradients, gradient);
				}
			}
			return new Pair<Triple<List<DoubleTensor>, List<DoubleTensor>, List<DoubleTensor>>, Double>(gradients, loss);
		}
	}
	
	/**
	 * Length of each sentence's representation vector; the rank network's input is twice this, and
	 * the constructor replaces the default of 100.
	 */
	int dimension = 100;
	public SentenceCluster(int dim){
		this.dimension = dim;
	}
	
	
	/**
	 * Creates fresh, randomly initialised networks from a time-based seed. Any call discards
	 * trained weights, which siameseTraining, trainByRank and the main methods rely on to start
	 * from scratch.
	 */
	public void buildModels(){
		Random rnd = new Random();
		rnd.setSeed(System.currentTimeMillis());
		String lossType = "binaryCrossentropy";
			
		//build query/candidate representation model;
		{
			List<String> layerConfigs = new ArrayList<String>();
			layerConfigs.add("layerType=convolutional inMapSize=1 outMapSize=2 kernelRowSize=2 kernelColumnSize=1 activationType=tanh isAdaGrad=true");
			layerConfigs.add("layerType=convolutional inMapSize=2 outMapSize=4 kernelRowSize=2 kernelColumnSize=1 activationType=tanh isAdaGrad=true");
			layerConfigs.add("layerType=MaxPooling rowK=2 columnK=1");
			layerConfigs.add("layerType=convolutional inMapSize=4 outMapSize=8 kernelRowSize=2 kernelColumnSize=1 activationType=tanh isAdaGrad=true");
			layerConfigs.add("layerType=ColumnMaxPooling k=2");
			// Only this last convolution has outMapSize set to dimension; feedForward copies its
			// flattened output into a buffer of 2*dimension, so each sentence's output must fit in
			// dimension values.
			layerConfigs.add("layerType=convolutional inMapSize=8 outMapSize="+this.dimension+" kernelRowSize=2 kernelColumnSize=300 activationType=tanh isAdaGrad=true");
			
			queryRepresentModel = new NeuralNetwork(layerConfigs, lossType, rnd);
			// Assigning the same instance rather than building a second network makes the two
			// branches share weights.
			candidateRepresentModel = queryRepresentModel;
		}
		//build decision model
		{
			List<String> layerConfigs = new ArrayList<String>();
			// fanIn 2*dimension matches the joined query and candidate vectors; the sigmoid output
			// pairs with the binaryCrossentropy loss and the 0 or 1 targets used in training.
			layerConfigs.add("layerType=fullconnection fanIn="+2*this.dimension+" fanOut=1 activationType=sigmoid isAdaGrad=true");
			rankModel = new NeuralNetwork(layerConfigs, lossType, rnd);
			
		}
	}
	
	/**
	 * Returns the full activation lists of all three networks, not just the score, because
	 * backPropagate and calGradient need every layer's activations from this same pass.
	 */
	public Triple<List<DoubleTensor>, List<DoubleTensor>, List<DoubleTensor>> feedForward(DoubleMatrix query, DoubleMatrix candidate){
		List<DoubleTensor> queryActivations = queryRepresentModel.feedForward(new DoubleTensor(query));
		List<DoubleTensor> candidateActivations = candidateRepresentModel.feedForward(new DoubleTensor(candidate));
		// Tells getDoubleVector how to flatten the last representation tensor; backPropagate
		// computes the same flag to reshape the error back into that layout.
		boolean isConvLayer = (queryRepresentModel.getLayers().get(queryRepresentModel.getLayers().size()-1) instanceof ConvolutionalLayer);
		double[] queryOutVector = queryActivations.get(queryActivations.size()-1).getDoubleVector(isConvLayer).toArray();
		double[] candidateOutVector = candidateActivations.get(candidateActivations.size()-1).getDoubleVector(isConvLayer).toArray();
		// The query output takes the first slots and the candidate output follows it. With
		// dimension 50, the query fills indices 0 to 49 and the candidate fills 50 to 99.
		double[] inputVector = new double[this.dimension*2];
		System.arraycopy(queryOutVector, 0, inputVector, 0, queryOutVector.length);
		System.arraycopy(candidateOutVector, 0, inputVector, queryOutVector.length, candidateOutVector.length);
		
		DoubleVector inputVec = new DoubleVector(inputVector);
		List<DoubleTensor> rankActivations = rankModel.feedForward(new DoubleTensor(inputVec));
		return new Triple<List<DoubleTensor>, List<DoubleTensor>, List<DoubleTensor>>(queryActivations, candidateActivations, rankActivations);
	}
	
	/**
	 * The score is the single value at (0,0,0) of the rank network's last activation. Training
	 * uses target 1 for relevant pairs, so a higher score means the pair looks more relevant.
	 */
	public double score(DoubleMatrix query, DoubleMatrix candidate){
		Triple<List<DoubleTensor>, List<DoubleTensor>, List<DoubleTensor>> result = feedForward(query, candidate);
		List<DoubleTensor> rankActivations = result.getThird();
		return rankActivations.get(rankActivations.size()-1).get(0, 0, 0);
	}
	
	/**
	 * The rank network's error is pushed through its first layer once more to get the error with
	 * respect to its input vector. The representation network's last activation type is passed
	 * because that input is the representation output.
	 */
	public Triple<List<DoubleTensor>, List<DoubleTensor>, List<DoubleTensor>> backPropagate(
			DoubleTensor outLayerError, Triple<List<DoubleTensor>, List<DoubleTensor>, List<DoubleTensor>> activations){
		List<DoubleTensor> rankErrors = rankModel.backPropagate(outLayerError, activations.getThird());
		DoubleTensor rankBottomErrors = rankModel.getLayers().get(0).backPropagate(rankErrors.get(0), activations.getThird().get(0), queryRepresentModel.getLayers().get(queryRepresentModel.getLayers().size()-1).getActivationType());
		double[] bottomErrors = rankBottomErrors.getDoubleVector().toArray();
		// The split mirrors the joined layout from feedForward: with 100 bottom errors, entries 0
		// to 49 go to the query branch and 50 to 99 go to the candidate branch. The length is
		// always 2*dimension, so both halves are equal.
		double[] qErrors = new double[bottomErrors.length/2];
		double[] cErrors = new double[bottomErrors.length/2];
		System.arraycopy(bottomErrors, 0, qErrors, 0, qErrors.length);
		System.arraycopy(bottomErrors, qErrors.length, cErrors, 0, cErrors.length);
		
		boolean isConvLayer = (queryRepresentModel.getLayers().get(queryRepresentModel.getLayers().size()-1) instanceof ConvolutionalLayer);
		DoubleTensor qErrorTensor = new DoubleTensor(new DoubleVector(qErrors), isConvLayer);
		DoubleTensor cErrorTensor = new DoubleTensor(new DoubleVector(cErrors), isConvLayer);
		
		// Both calls run on the same shared network, each with its own activation list, so the two
		// branches yield separate error lists for one set of weights.
		List<DoubleTensor> queryErrors = queryRepresentModel.backPropagate(qErrorTensor, activations.getFirst());
		List<DoubleTensor> candidateErrors = candidateRepresentModel.backPropagate(cErrorTensor, activations.getSecond());
		
		return new Triple<List<DoubleTensor>, List<DoubleTensor>, List<DoubleTensor>>(queryErrors, candidateErrors, rankErrors);
	}
	
	/**
	 * Each network's gradient comes from the activations and errors of its own branch; the triple
	 * keeps the query, candidate and rank order used throughout.
	 */
	public Triple<List<DoubleTensor>, List<DoubleTensor>, List<DoubleTensor>> calGradient(
			Triple<List<DoubleTensor>, List<DoubleTensor>, List<DoubleTensor>> activations, 
			Triple<List<DoubleTensor>, List<DoubleTensor>, List<DoubleTensor>> errors){
		List<DoubleTensor> queryGradient = queryRepresentModel.calGradient(activations.getFirst(), errors.getFirst());
		List<DoubleTensor> candidateGradient = candidateRepresentModel.calGradient(activations.getSecond(),errors.getSecond());
		List<DoubleTensor> rankGradient = rankModel.calGradient(activations.getThird(), errors.getThird());
		return new Triple<List<DoubleTensor>, List<DoubleTensor>, List<DoubleTensor>>(queryGradient, candidateGradient, rankGradient);
	}
	
	/**
	 * Computes the loss and the gradient for one pair without changing any weights; callers
	 * average the gradients and apply them through updateParameters.
	 */
	public Pair<Triple<List<DoubleTensor>, List<DoubleTensor>, List<DoubleTensor>>, Double> trainWithOneSample(DoubleMatrix query, DoubleMatrix candidate, DoubleVector target){
		Triple<List<DoubleTensor>, List<DoubleTensor>, List<DoubleTensor>> activations = feedForward(query, candidate);
		
		NNLayer outLayer = this.rankModel.getLayers().get(this.rankModel.getLayers().size()-1);
		// The hypothesis is the rank network's output flattened to a vector, compared with the
		// one-element target to get the loss and the output error.
		DoubleVector hypothesis = activations.getThird().get(activations.getThird().size()-1).getDoubleVector(outLayer instanceof ConvolutionalLayer);
		
		double loss = rankModel.getLoss(target, hypothesis);
		DoubleTensor outLayerError = rankModel.getOutLayerError(target, hypothesis);
		Triple<List<DoubleTensor>, List<DoubleTensor>, List<DoubleTensor>> errors = backPropagate(outLayerError, activations); 
		Triple<List<DoubleTensor>, List<DoubleTensor>, List<DoubleTensor>> gradient = calGradient(activations, errors);
		return new Pair<Triple<List<DoubleTensor>, List<DoubleTensor>, List<DoubleTensor>>, Double>(gradient, loss);		
	}

	/**
	 * Builds every ordered (query, candidate) pair that shares a domain and labels it 1.0 if
	 * SentenceMatrix.isRelevant holds, else 0.0. When the same list is passed twice and
	 * allowExactMatch is false, self-pairs and duplicate texts are dropped by the case-insensitive
	 * text check. For example, 100 sentences in one domain give at most 10,000 pairs, the size
	 * reserved up front.
	 */
	public List<Triple<DoubleMatrix, DoubleMatrix, DoubleVector>> getSamples4SiameseTraining(List<SentenceMatrix> queries, List<SentenceMatrix> candidates, boolean allowExactMatch){
		List<Triple<DoubleMatrix, DoubleMatrix, DoubleVector>> results = new ArrayList<Triple<DoubleMatrix,DoubleMatrix,DoubleVector>>(queries.size()*candidates.size());
		for(SentenceMatrix query: queries){
			for(SentenceMatrix candidate: candidates){
				// Pairs from different domains are never produced. Texts that differ only in
				// letter case count as exact matches.
				if(query.getDomain().equals(candidate.getDomain()) && (allowExactMatch || !(query.getSentence().toLowerCase().equals(candidate.getSentence().toLowerCase())))){
					boolean isRelevant = SentenceMatrix.isRelevant(query, candidate);
					double targetValue = isRelevant ?  1.0 : 0.0;
					DoubleVector target = new DoubleVector(1, targetValue);
					
					results.add(new Triple<DoubleMatrix, DoubleMatrix, DoubleVector>(query.getMatrix(), candidate.getMatrix(), target));
				}
			}
		}
		return results;
	}
	
	/**
	 * Rebuilds the models first, so earlier training is lost. Each pass shuffles all pairs, cuts
	 * them into batches of num samples and splits each batch across threads. The summed gradient,
	 * divided by the batch size, is applied once per batch.
	 */
	public void siameseTraining(List<SentenceMatrix> trainSentences, List<SentenceMatrix> devSentences, int Iter, int samplePerCore, int numThreads, double alpha, double beta){
		buildModels();
		List<Triple<DoubleMatrix, DoubleMatrix, DoubleVector>> trainSet = this.getSamples4SiameseTraining(trainSentences, trainSentences, false);
		double bestAccuracy = Double.NEGATIVE_INFINITY;
		
		// num is the number of samples per batch.
		int num = samplePerCore*numThreads;
		// For example, 1000 pairs with samplePerCore 8 and numThreads 4 give num = 32, and 1000/32
		// = 31.25 before NumUtils.upperBound. The end clamp below trims the final batch to
		// whatever pairs remain.
		int numBatches = NumUtils.upperBound((float)trainSet.size()/num);
		System.out.println("Iterate "+Iter+" times, and the batch size for each iteration is "+numBatches);
		for(int iter = 0; iter<Iter; iter++){
			System.out.println("Iteration "+iter+"\n Batch:");
			NumUtils.shuffle(trainSet);
			double totalLoss = 0;
			long startTime = System.currentTimeMillis();
			for(int i=0; i<numBatches; i++){
				int start = num*i;
				// Guards against a batch index whose start lies past the data, which would
				// otherwise produce an empty sample list.
				if(start >= trainSet.size()){
					continue;
				}
				int end = start+num;
				if(end > trainSet.size()){
					end = trainSet.size();
				}

				if(i%100 == 0){System.out.print(" "+i);}
				List<Triple<DoubleMatrix, DoubleMatrix, DoubleVector>> samples = new ArrayList<Triple<DoubleMatrix,DoubleMatrix,DoubleVector>>(num);
				for(int k=start; k<end; k++){
					samples.add(trainSet.get(k));
				}
							
				// Never more threads than samples. A final batch of 3 pairs with 4 threads runs 3
				// tasks of one pair each.
				int actualThreads = samples.size() > numThreads ? numThreads : samples.size();
				int actualMiniSize = NumUtils.upperBound((float)samples.size()/actualThreads);
				WorkQueueResult<Pair<Triple<List<DoubleTensor>, List<DoubleTensor>, List<DoubleTensor>>, Double>> wq = new WorkQueueResult<Pair<Triple<List<DoubleTensor>,List<DoubleTensor>,List<DoubleTensor>>,Double>>(numThreads);
				for(int k=0; k<actualThreads; k++){
					// Slices are contiguous. The start check skips a thread whose slice would
					// begin past the end, and the end clamp keeps the last slice inside the batch.
					int curStart = k*actualMiniSize;
					if(curStart >= samples.size()){
						continue;
					}
					int curEnd = curStart + actualMiniSize;
					if(curEnd > samples.size()){
						curEnd = samples.size();
					}
					Callable<Pair<Triple<List<DoubleTensor>, List<DoubleTensor>, List<DoubleTensor>>, Double>> task = new TrainTask(samples, curStart, curEnd);
					FutureTask<Pair<Triple<List<DoubleTensor>, List<DoubleTensor>, List<DoubleTensor>>, Double>> task2 = new FutureTask<Pair<Triple<List<DoubleTensor>, List<DoubleTensor>, List<DoubleTensor>>, Double>>(task);
					wq.submit(task2);
				}
				Triple<List<DoubleTensor>, List<DoubleTensor>, List<DoubleTensor>> gradients = null;
				double loss = 0;
				// Results are read in submission order. A null gradient (an empty slice) or a task
				// that threw is reported and left out of the sum, while the other tasks still
				// count.
				for(Future<Pair<Triple<List<DoubleTensor>, List<DoubleTensor>, List<DoubleTensor>>, Double>> task: wq.getTasks()){
					try {
						Pair<Triple<List<DoubleTensor>, List<DoubleTensor>, List<DoubleTensor>>, Double> pair = task.get();
						if(pair.getFirst() == null){
							System.err.println("*");
							continue;
						}
						
						loss += pair.getSecond();
						
						if(gradients == null){
							gradients = pair.getFirst();
						}else{
							inplaceAdd4TensorList(gradients, pair.getFirst());
						}
					} catch (InterruptedException e) {
						e.printStackTrace();
					} catch (ExecutionException e) {
						e.printStackTrace();
					}
				}
				// finishWork is called once every future has been read, before the weights are
				// updated, so this batch's tasks are done before the next batch starts.
				wq.finishWork();
				totalLoss += loss;
				// The summed gradient is divided by the number of samples, not by the number of
				// tasks, so 32 samples give a factor of 1/32 whatever the thread split.
				inpalceMultiply4TensorList(gradients, 1.0/samples.size());
				updateParameters(gradients, alpha, beta);
			}
			System.out.println();
			long endTime = System.currentTimeMillis();
			System.out.println("Train Time: "+(endTime-startTime)/1000.0);
			System.out.println("Total Loss for this iteration is "+totalLoss);
			// Dev queries are ranked against the training sentences with exact matches allowed,
			// using one thread per available processor; bestAccuracy is only printed.
			if(devSentences != null){
				double accuracy = this.evaluate(devSentences, trainSentences, Runtime.getRuntime().availableProcessors(), true);
				System.out.println("Accuracy: "+accuracy);
				if(accuracy > bestAccuracy){
					bestAccuracy = accuracy;
				}
			}
			System.gc();
		}
		if(devSentences != null)
			System.out.println("bestAccuracy: "+bestAccuracy);
	}
	
	/**
	 * Adds the second triple into the first, element by element and in place; the three lists must
	 * have matching shapes.
	 */
	public static void inplaceAdd4TensorList(Triple<List<DoubleTensor>, List<DoubleTensor>, List<DoubleTensor>> tensors1, Triple<List<DoubleTensor>, List<DoubleTensor>, List<DoubleTensor>> tensors2){
		NeuralNetwork.inplaceAdd4TensorList(tensors1.getFirst(), tensors2.getFirst());
		NeuralNetwork.inplaceAdd4TensorList(tensors1.getSecond(), tensors2.getSecond());
		NeuralNetwork.inplaceAdd4TensorList(tensors1.getThird(), tensors2.getThird());
	}
	
	/**
	 * Scales every tensor of all three gradient lists by factor in place; the callers use it to
	 * turn sums into averages.
	 */
	public static void inpalceMultiply4TensorList(Triple<List<DoubleTensor>, List<DoubleTensor>, List<DoubleTensor>> tensors, double factor){
		NeuralNetwork.inpalceMultiply4TensorList(tensors.getFirst(), factor);
		NeuralNetwork.inpalceMultiply4TensorList(tensors.getSecond(), factor);
		NeuralNetwork.inpalceMultiply4TensorList(tensors.getThird(), factor);
	}

	/**
	 * alpha and beta are passed unchanged to NeuralNetwork.updateParameters. Because the query and
	 * candidate fields hold the same network, that network gets two updates per call, one from
	 * each branch's gradient.
	 */
	public void updateParameters(Triple<List<DoubleTensor>, List<DoubleTensor>, List<DoubleTensor>> tensors, double alpha, double beta){
		this.queryRepresentModel.updateParameters(tensors.getFirst(), alpha, beta);
		this.candidateRepresentModel.updateParameters(tensors.getSecond(), alpha, beta);
		this.rankModel.updateParameters(tensors.getThird(), alpha, beta);
	}
	
	/**
	 * Trains one query at a time. Each query's same-domain candidates are ranked with the current
	 * weights, the top hit counts toward train accuracy, and the weights are then updated from the
	 * irrelevant candidates ranked above the first relevant one, plus that relevant one.
	 */
	public void trainByRank(final List<SentenceMatrix> trainSentences, List<SentenceMatrix> devSentences, int Iter, int samplePerCore, int numThreads, double alpha, double beta){
		buildModels();
		
		double bestAccuracy = Double.NEGATIVE_INFINITY;
		System.out.println("Start training!");
		for(int iter =0; iter<Iter; iter++){
			System.out.println("Iteration: "+iter);
			long startTime = System.currentTimeMillis();
						
			// Shuffling reorders the caller's list in place, and because trainSentences is also
			// the candidate pool, every query is ranked against the whole list.
			NumUtils.shuffle(trainSentences);
			int correct = 0;
			for(int i=0; i<trainSentences.size(); i++){
				if(i%50 == 0){
					System.out.print(i+" ");
				}
				SentenceMatrix query = trainSentences.get(i);
				
				// Index 0 is taken as the top-ranked candidate. A query with no other same-domain
				// sentence of different text yields an empty list, and get(0) then throws.
				List<SentenceMatrix> candidates = rankOneSentenceParallel(query, trainSentences, numThreads, false).getFirst();
				if(SentenceMatrix.isRelevant(query, candidates.get(0))){
					correct++;
				}
				
				int kbest = 5;
				int positiveKbest = 1;
				List<SentenceMatrix> correctCandidates = new ArrayList<SentenceMatrix>(positiveKbest);
				List<SentenceMatrix> inCorrectCandidates = new ArrayList<SentenceMatrix>();
				// Walks down the ranking and stops at the first relevant candidate. For the
				// ranking [A wrong, B wrong, C right, D wrong], the wrong list is {A, B} and the
				// right list is {C}; D is never looked at. If the top hit is relevant, the wrong
				// list stays empty.
				for(SentenceMatrix candidate: candidates){
					boolean isRelevant = SentenceMatrix.isRelevant(query, candidate);
					if(isRelevant && correctCandidates.size()<positiveKbest){
						correctCandidates.add(candidate);
					}
					if(!isRelevant && inCorrectCandidates.size()<kbest && correctCandidates.size()==0){
						inCorrectCandidates.add(candidate);
					}
					if(correctCandidates.size() >= positiveKbest)
						break;
				}
				// A query with no relevant candidate gets no update, even when irrelevant
				// candidates were collected; it still counts in the accuracy denominator.
				if(correctCandidates.isEmpty()){
					continue;
				}
				
				Triple<List<DoubleTensor>, List<DoubleTensor>, List<DoubleTensor>> gradients = null;
				Triple<List<DoubleTensor>, List<DoubleTensor>, List<DoubleTensor>> negativeGradients = null;
				for(SentenceMatrix candidate: inCorrectCandidates){
					Triple<List<DoubleTensor>, List<DoubleTensor>, List<DoubleTensor>> g = trainWithOneSample(query.getMatrix(), candidate.getMatrix(), new DoubleVector(1, 0)).getFirst();
					if(negativeGradients == null){
						negativeGradients = g;
					}else{
						inplaceAdd4TensorList(negativeGradients, g);
					}
				}
				if(negativeGradients != null){
					// Each group is averaged separately and the two averages are added. With four
					// wrong candidates, each contributes 1/4 while the single right one
					// contributes 1, so both groups weigh the same.
					inpalceMultiply4TensorList(negativeGradients, 1.0/inCorrectCandidates.size());
					gradients = negativeGradients;
				}
				
				Triple<List<DoubleTensor>, List<DoubleTensor>, List<DoubleTensor>> positiveGradients = null;
				for(SentenceMatrix candidate: correctCandidates){
					Triple<List<DoubleTensor>, List<DoubleTensor>, List<DoubleTensor>> g = trainWithOneSample(query.getMatrix(), candidate.getMatrix(), new DoubleVector(1, 1)).getFirst();
					if(positiveGradients == null){
						positiveGradients = g;
					}else{
						inplaceAdd4TensorList(positiveGradients, g);
					}
				}
				if(positiveGradients != null){
					inpalceMultiply4TensorList(positiveGradients, 1.0/correctCandidates.size());
					if(gradients == null){
						gradients = positiveGradients;
					}else{
						inplaceAdd4TensorList(gradients, positiveGradients);
					}
				}
				// Weights change after every query, so later queries in the same pass are ranked
				// with weights that already include the earlier updates.
				if(gradients != null){
					updateParameters(gradients, alpha, beta);
				}
			}

			System.out.println();
			long endTime = System.currentTimeMillis();
			System.out.println("Train Time: "+(endTime-startTime)/1000.0);
			// Percentage of all training queries whose top hit was relevant before their own
			// update. For example, 30 correct out of 120 gives 25.0.
			double trainAccuracy = (double)correct/trainSentences.size()*100.0;
			System.out.println("Train Accuracy: "+trainAccuracy+", total: "+trainSentences.size()+", correct: "+correct);
			if(devSentences != null){
				double accuracy = this.evaluate(devSentences, trainSentences, Runtime.getRuntime().availableProcessors(), true);
				System.out.println("Accuracy: "+accuracy);
				if(accuracy > bestAccuracy){
					bestAccuracy = accuracy;
				}
			}
			System.gc();
		}
		
		System.out.println("The best accuracy is "+bestAccuracy);
	}
	
	/**
	 * Splits the queries into contiguous slices, one per thread, and ranks each query serially
	 * with rankOneSentence. The result is the share of queries whose top-ranked candidate is
	 * relevant, times 100; for example, 7 hits out of 20 queries return 35.0.
	 */
	public double evaluate(final List<SentenceMatrix> queries, final List<SentenceMatrix> candidates, int numThreads, final boolean allowExactMatch){
		final int[] correct = new int[1];
		correct[0] = 0;
		// guards the shared counter updated by the worker threads
		final Semaphore semaphore = new Semaphore(1);
		
		int batchSize = NumUtils.upperBound((float)queries.size()/numThreads);
		WorkQueue wq = new WorkQueue(numThreads);
		
		for(int i=0; i<numThreads; i++){
			final int start = i*batchSize;
			if(start >= queries.size()){
				continue;
			}
			int end = start + batchSize;
			if(end > queries.size()){
				end = queries.size();
			}
			final int fend = end;
			Runnable task = new Runnable(){
				public void run(){
					for(int k=start; k<fend; k++){
						SentenceMatrix curSentence = queries.get(k);
						// Worker threads only call score on the shared networks, which runs
						// forward passes and leaves the parameters unchanged.
						SentenceMatrix mostRelevantSentence = rankOneSentence(curSentence, candidates, allowExactMatch).getFirst().get(0);
						if(SentenceMatrix.isRelevant(curSentence, mostRelevantSentence)){
							try {
								semaphore.acquire();
							} catch (InterruptedException e1) {
								e1.printStackTrace();
							}
							correct[0] ++;
							semaphore.release();
						}
					}
				}
			};
			wq.execute(task);
		}
		wq.finishWork();
		return (double)correct[0]/queries.size()*100.0;
	}
	
	/**
	 * Keeps only same-domain candidates whose text differs from the query's (unless
	 * allowExactMatch is true), scores each, and sorts the two lists together with BubbleSort so
	 * each sentence stays aligned with its score. Callers take index 0 as the best match.
	 */
	public Pair<List<SentenceMatrix>, List<Double>> rankOneSentence(SentenceMatrix query, List<SentenceMatrix> candidates, boolean allowExactMatch){
		List<SentenceMatrix> relevantSentences = new ArrayList<SentenceMatrix>();
		List<Double> scores = new ArrayList<Double>();
		for(SentenceMatrix candidate: candidates){
			if(query.getDomain().equals(candidate.getDomain()) 
					&& (allowExactMatch || !(query.getSentence().toLowerCase().equals(candidate.getSentence().toLowerCase())))){
				double score = score(query.getMatrix(), candidate.getMatrix());
				relevantSentences.add(candidate);
				scores.add(score);
			}
		}
		SortAlgorithm.BubbleSort(scores, relevantSentences);
		
		return new Pair<List<SentenceMatrix>, List<Double>>(relevantSentences, scores);
	}
	
	/**
	 * Same result as rankOneSentence, but scoring is split across threads. Each thread scores its
	 * slice into a local list and appends it under the semaphore, so the shared list is touched
	 * once per thread.
	 */
	public Pair<List<SentenceMatrix>, List<Double>> rankOneSentenceParallel(SentenceMatrix query, List<SentenceMatrix> candidates, int numThreads, final boolean allowExactMatch){
		List<SentenceMatrix> relevantSentences = new ArrayList<SentenceMatrix>();
		for(SentenceMatrix candidate: candidates){
			if(query.getDomain().equals(candidate.getDomain()) 
					&& (allowExactMatch || !(query.getSentence().toLowerCase().equals(candidate.getSentence().toLowerCase())))){
				relevantSentences.add(candidate);
			}
		}
		// Pairs keep each sentence with its own score, since threads append their blocks in
		// whatever order they finish.
		final List<Pair<SentenceMatrix, Double>> all_sentence_score_pairs = new ArrayList<Pair<SentenceMatrix, Double>>(relevantSentences.size());
		// guards the shared result list filled by the worker threads
		final Semaphore semaphore = new Semaphore(1);
		
		int batchSize = NumUtils.upperBound((float)relevantSentences.size()/numThreads);
		WorkQueue wq = new WorkQueue(numThreads);
		for(int i=0; i<numThreads; i++){
			final int start = i*batchSize;
			if(start >= relevantSentences.size()){
				continue;
			}
			int end = start + batchSize;
			if(end > relevantSentences.size()){
				end = relevantSentences.size();
			}
			final int fend = end;
			Runnable task = new Runnable(){
				public void run(){
					List<Pair<SentenceMatrix, Double>> sentence_score_pairs = new ArrayList<Pair<SentenceMatrix, Double>>(batchSize);
					for(int k=start; k<fend; k++){
						SentenceMatrix curSentence = relevantSentences.get(k);
						double score = score(query.getMatrix(), curSentence.getMatrix());
						sentence_score_pairs.add(new Pair<SentenceMatrix, Double>(curSentence, score));
					}
					
					try {
						semaphore.acquire();
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}
					all_sentence_score_pairs.addAll(sentence_score_pairs);
					semaphore.release();
				}
			};
			wq.execute(task);
		}
		
		// The lists are rebuilt from all_sentence_score_pairs only after finishWork is called, so
		// the tasks' additions are collected first.
		wq.finishWork();
		
		// relevantSentences is reused and refilled from the pairs so it lines up index by index
		// with scores before the joint sort.
		relevantSentences.clear();
		List<Double> scores = new ArrayList<Double>(all_sentence_score_pairs.size());
		for(int i=0; i<all_sentence_score_pairs.size(); i++){
			Pair<SentenceMatrix, Double> curPair = all_sentence_score_pairs.get(i);
			relevantSentences.add(curPair.getFirst());
			scores.add(curPair.getSecond());
		}
		SortAlgorithm.BubbleSort(scores, relevantSentences);
		
		return new Pair<List<SentenceMatrix>, List<Double>>(relevantSentences, scores);
	}

	/**
	 * Small check on random 8x300 matrices: repeatedly takes a gradient for (q1, c1) with target
	 * 0, applies it with alpha 0.1 and beta 0, and prints the pair's score after each of the 50
	 * steps.
	 */
	public static void main1(String[] args){
		SentenceCluster cluster = new SentenceCluster(50);
		cluster.buildModels();
		Random rnd = new Random();
		rnd.setSeed(System.currentTimeMillis());
		DoubleMatrix q1 = new DoubleMatrix(8, 300, rnd, 0.01);
		DoubleMatrix c1 = new DoubleMatrix(8, 300, rnd, 0.01);
		DoubleVector t1 = new DoubleVector(1, 1);
		DoubleMatrix c2 = new DoubleMatrix(8, 300, rnd, 0.01);
		DoubleVector t2 = new DoubleVector(1, 0);
		
		for(int i=0; i<50; i++){
			double loss = 0;
			Pair<Triple<List<DoubleTensor>, List<DoubleTensor>, List<DoubleTensor>>, Double> result = cluster.trainWithOneSample(q1, c1, t2);
			cluster.updateParameters(result.getFirst(), 0.1, 0.0);
			loss += result.getSecond();
			
			System.out.println(cluster.score(q1, c1));
		}
		System.out.println("DONE!");
	}
	
	/**
	 * Loads the IDF table, word vectors and stop words, reads the sentence CSV, fills each
	 * sentence's matrix, then trains on the first sentence alone for 20 rounds while printing its
	 * full ranking each round. Unlike main, it adds the single relevant candidate's gradient
	 * without averaging it.
	 */
	public static void main2(String[] args) throws IOException{
		String trainPath = "/5mb/d/bolt-zh/exampleuser/1193/ws/watson/wea_data/competition4/preprocessed/search/CNN/sample.csv";
		String idfPath = "/nls/p/1193/ws/ws/watson/wea_data/competition4/preprocessed/IDF/combine.idf";
		String wordvecPath = "/5mb/d/bolt-zh/exampleuser/1193/ws/watson/wea_data/competition4/preprocessed/word2vec/WEA_english_vectors_300.bin";
		String wordvecType = "word2vec";
		String funtionalWordPath = "/nls/p/1193/ws/ws/watson/wea_data/common/en.spont";
		int minimumLength = 8;
		boolean isWeights = false;
		int dimension = 50;
		double alpha = 0.1;
		double beta = 0.0000001;
		
		System.out.print("Building word IDF table ... ");
		Map<String, Double> IDFScoreTable = ExternalResourceReader.readIDFTable(idfPath);
		System.out.println("DONE!");

		System.out.print("Loading word vector ... ");
		WordVectorAligner wordvec = new WordVectorAligner(wordvecPath, wordvecType);
		System.out.println("DONE!");
		
		Set<String> ignoreWordsSet = ExternalResourceReader.readStopWordsSet(funtionalWordPath);
		
		System.out.print("Building model ... ");
		SentenceCluster cluster = new SentenceCluster(dimension);
		System.out.println("DONE!");
		
		System.out.print("Build training set ... ");
		List<SentenceMatrix> trainSentences = SentenceMatrix.readSentencesFromCSVFile(trainPath, null);
		SentenceMatrix.fillMatrix(trainSentences, 1, IDFScoreTable, ignoreWordsSet, wordvec, isWeights, minimumLength);
		System.out.println("DONE!");
		
		cluster.buildModels();
		
		// The query is the first sentence read, and it is ranked against the whole set, itself
		// included, with exact matches excluded.
		SentenceMatrix query = trainSentences.get(0);
		
		// rebuild the models until the top-ranked sentence for the query is not relevant
		boolean isCorrect = true;
		while(isCorrect){
			cluster.buildModels();
			SentenceMatrix maxScoringSentence = cluster.rankOneSentence(query, trainSentences, false).getFirst().get(0);
			isCorrect = SentenceMatrix.isRelevant(query, maxScoringSentence);
		}
		
		
		for(int iter = 0; iter<20; iter++){
		// Each round ranks the query again with the weights from the previous round, so the
		// printed table of relevance, score and sentence shows the effect of each update.
		Pair<List<SentenceMatrix>, List<Double>> rankResult = cluster.rankOneSentence(query, trainSentences, false);
		List<SentenceMatrix> candidates = rankResult.getFirst();
		List<Double> scores = rankResult.getSecond();
		for(int i=0; i<scores.size(); i++){
			boolean isRelevant = SentenceMatrix.isRelevant(query, candidates.get(i));
			System.out.println(isRelevant+"\t"+scores.get(i)+"\t"+candidates.get(i).getSentence());
		}
		System.out.println("====================");
		
		int kbest = 5;
		//choose correct candidate
		SentenceMatrix correctCandidate = null;
		List<SentenceMatrix> inCorrectCandidates = new ArrayList<SentenceMatrix>();
		// Collects up to kbest irrelevant candidates ranked above the first relevant one, and
		// stops at that relevant one.
		for(SentenceMatrix candidate: candidates){
			boolean isRelevant = SentenceMatrix.isRelevant(query, candidate);
			if(isRelevant && correctCandidate==null){
				correctCandidate = candidate;
			}
			if(!isRelevant && inCorrectCandidates.size()<kbest && correctCandidate==null){
				inCorrectCandidates.add(candidate);
			}
			if(correctCandidate != null){
				break;
			}
		}
		if(correctCandidate == null){
			continue;
		}
		
		Triple<List<DoubleTensor>, List<DoubleTensor>, List<DoubleTensor>> gradients = null;
		for(SentenceMatrix candidate: inCorrectCandidates){
			Triple<List<DoubleTensor>, List<DoubleTensor>, List<DoubleTensor>> g = cluster.trainWithOneSample(query.getMatrix(), candidate.getMatrix(), new DoubleVector(1, 0)).getFirst();
			if(gradients == null){
				gradients = g;
			}else{
				inplaceAdd4TensorList(gradients, g);
			}
		}
		// Wrong candidates are averaged, but the right candidate's gradient is added at full
		// weight: three wrong ones contribute 1/3 each and the right one contributes 1.
		if(gradients != null){
			inpalceMultiply4TensorList(gradients, 1.0/inCorrectCandidates.size());
		}
		if(correctCandidate != null){
			Triple<List<DoubleTensor>, List<DoubleTensor>, List<DoubleTensor>> g = cluster.trainWithOneSample(query.getMatrix(), correctCandidate.getMatrix(), new DoubleVector(1, 1)).getFirst();
			if(gradients == null){
				gradients = g;
			}else{
				inplaceAdd4TensorList(gradients, g);
			}
		}
		if(gradients != null){
			cluster.updateParameters(gradients, alpha, beta);
		}
		}

	}
	
	/**
	 * Same setup and single-query loop as main2, but it picks relevant candidates through a list
	 * capped at positiveKbest and averages them, matching the update rule in trainByRank.
	 */
	public static void main(String[] args) throws IOException{
		String trainPath = "/5mb/d/bolt-zh/exampleuser/1193/ws/watson/wea_data/competition4/preprocessed/search/CNN/sample.csv";
		String idfPath = "/nls/p/1193/ws/ws/watson/wea_data/competition4/preprocessed/IDF/combine.idf";
		String wordvecPath = "/5mb/d/bolt-zh/exampleuser/1193/ws/watson/wea_data/competition4/preprocessed/word2vec/WEA_english_vectors_300.bin";
		String wordvecType = "word2vec";
		String funtionalWordPath = "/nls/p/1193/ws/ws/watson/wea_data/common/en.spont";
		int minimumLength = 8;
		boolean isWeights = false;
		int dimension = 50;
		double alpha = 0.1;
		double beta = 0.0000001;
		
		System.out.print("Building word IDF table ... ");
		Map<String, Double> IDFScoreTable = ExternalResourceReader.readIDFTable(idfPath);
		System.out.println("DONE!");

		System.out.print("Loading word vector ... ");
		WordVectorAligner wordvec = new WordVectorAligner(wordvecPath, wordvecType);
		System.out.println("DONE!");
		
		Set<String> ignoreWordsSet = ExternalResourceReader.readStopWordsSet(funtionalWordPath);
		
		System.out.print("Building model ... ");
		SentenceCluster cluster = new SentenceCluster(dimension);
		System.out.println("DONE!");
		
		System.out.print("Build training set ... ");
		List<SentenceMatrix> trainSentences = SentenceMatrix.readSentencesFromCSVFile(trainPath, null);
		SentenceMatrix.fillMatrix(trainSentences, 1, IDFScoreTable, ignoreWordsSet, wordvec, isWeights, minimumLength);
		System.out.println("DONE!");
		
		cluster.buildModels();
		
		// Training and ranking here concern only this first sentence; the other sentences serve as
		// candidates.
		SentenceMatrix query = trainSentences.get(0);
		
		// rebuild the models until the top-ranked sentence for the query is not relevant
		boolean isCorrect = true;
		while(isCorrect){
			cluster.buildModels();
			SentenceMatrix maxScoringSentence = cluster.rankOneSentence(query, trainSentences, false).getFirst().get(0);
			isCorrect = SentenceMatrix.isRelevant(query, maxScoringSentence);
		}
		
		
		// Twenty rounds of rank, select and update on the single query; a round with no relevant
		// candidate makes no update.
		for(int iter = 0; iter<20; iter++){
		Pair<List<SentenceMatrix>, List<Double>> rankResult = cluster.rankOneSentence(query, trainSentences, false);
		List<SentenceMatrix> candidates = rankResult.getFirst();
		List<Double> scores = rankResult.getSecond();
		for(int i=0; i<scores.size(); i++){
			boolean isRelevant = SentenceMatrix.isRelevant(query, candidates.get(i));
			System.out.println(isRelevant+"\t"+scores.get(i)+"\t"+candidates.get(i).getSentence());
		}
		System.out.println("====================");
		
		// kbest caps the wrong candidates collected above the first relevant one at 5, and
		// positiveKbest caps the relevant ones at 1, so the selection stops at the first relevant
		// candidate.
		int kbest = 5;
		int positiveKbest = 1;
		//choose correct candidate
		List<SentenceMatrix> correctCandidates = new ArrayList<SentenceMatrix>(positiveKbest);
		List<SentenceMatrix> inCorrectCandidates = new ArrayList<SentenceMatrix>();
		for(SentenceMatrix candidate: candidates){
			boolean isRelevant = SentenceMatrix.isRelevant(query, candidate);
			if(isRelevant && correctCandidates.size()<positiveKbest){
				correctCandidates.add(candidate);
			}
			if(!isRelevant && inCorrectCandidates.size()<kbest && correctCandidates.size()==0){
				inCorrectCandidates.add(candidate);
			}
			if(correctCandidates.size() >= positiveKbest)
				break;
		}
		if(correctCandidates.isEmpty()){
			continue;
		}
		
		Triple<List<DoubleTensor>, List<DoubleTensor>, List<DoubleTensor>> gradients = null;
		Triple<List<DoubleTensor>, List<DoubleTensor>, List<DoubleTensor>> negativeGradients = null;
		for(SentenceMatrix candidate: inCorrectCandidates){
			Triple<List<DoubleTensor>, List<DoubleTensor>, List<DoubleTensor>> g = cluster.trainWithOneSample(query.getMatrix(), candidate.getMatrix(), new DoubleVector(1, 0)).getFirst();
			if(negativeGradients == null){
				negativeGradients = g;
			}else{
				inplaceAdd4TensorList(negativeGradients, g);
			}
		}
		// Wrong and right gradients are each averaged before being added, so each group weighs the
		// same in the update whatever its size.
		if(negativeGradients != null){
			inpalceMultiply4TensorList(negativeGradients, 1.0/inCorrectCandidates.size());
			gradients = negativeGradients;
		}
		
		Triple<List<DoubleTensor>, List<DoubleTensor>, List<DoubleTensor>> positiveGradients = null;
		for(SentenceMatrix candidate: correctCandidates){
			Triple<List<DoubleTensor>, List<DoubleTensor>, List<DoubleTensor>> g = cluster.trainWithOneSample(query.getMatrix(), candidate.getMatrix(), new DoubleVector(1, 1)).getFirst();
			if(positiveGradients == null){
				positiveGradients = g;
			}else{
				inplaceAdd4TensorList(positiveGradients, g);
			}
		}
		if(positiveGradients != null){
			inpalceMultiply4TensorList(positiveGradients, 1.0/correctCandidates.size());
			if(gradients == null){
				gradients = positiveGradients;
			}else{
				inplaceAdd4TensorList(gradients, positiveGradients);
			}
		}
		if(gradients != null){
			cluster.updateParameters(gradients, alpha, beta);
		}
		}

	}
}
