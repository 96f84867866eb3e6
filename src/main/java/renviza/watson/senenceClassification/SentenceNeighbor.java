/*
 * Ranks sentences, each held as a matrix, against a query sentence using two separate
 * convolutional networks, one for queries and one for candidates, and compares their final-layer
 * outputs with a negated Euclidean distance. Both networks start null, so buildModels must run
 * before any ranking, scoring or gradient call. trainByRank takes each shuffled training sentence
 * as a query and ranks the training set against it in parallel. It then builds gradients with
 * target -1.0 for up to five irrelevant sentences ranked before the first relevant one and +1.0
 * for that relevant one, and updates both networks. evaluate reports the percentage of queries
 * whose top-ranked candidate is relevant, splitting queries across worker threads; main runs the
 * same kind of update repeatedly on a single query.
 */
package renviza.watson.senenceClassification;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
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
import renviza.watson.math.nn.DoubleTensor;
import renviza.watson.math.nn.NeuralNetwork;
import renviza.watson.wea.common.ExternalResourceReader;

public class SentenceNeighbor implements Serializable{
	private static final long serialVersionUID = 1L;
	/**
	 * Encodes query sentences; it stays null until buildModels runs.
	 */
	NeuralNetwork queryModel;
	/**
	 * Encodes candidate sentences with its own parameters, separate from queryModel.
	 */
	NeuralNetwork candidateModel;
	
	/**
	 * Length of each representation; it becomes the outMapSize of the last layer and sizes the
	 * error vectors in calGradients.
	 */
	int dimension = 100;
		
	public SentenceNeighbor(int dim){
		this.dimension = dim;
	}
	
	/**
	 * Creates new networks on every call, so any trained parameters are replaced; trainByRank and
	 * main both call it.
	 */
	public void buildModels(){
		Random rnd = new Random();
		// Seeding from the clock gives each rebuild a different start, which the rebuild loop in
		// main needs to reach a different top-ranked sentence.
		rnd.setSeed(System.currentTimeMillis());
		String lossType = "binaryCrossentropy";
		
		List<String> layerConfigs = new ArrayList<String>();
		layerConfigs.add("layerType=convolutional inMapSize=1 outMapSize=2 kernelRowSize=2 kernelColumnSize=1 activationType=tanh isAdaGrad=true");
		layerConfigs.add("layerType=convolutional inMapSize=2 outMapSize=4 kernelRowSize=2 kernelColumnSize=1 activationType=tanh isAdaGrad=true");
		layerConfigs.add("layerType=MaxPooling rowK=2 columnK=1");
		layerConfigs.add("layerType=convolutional inMapSize=4 outMapSize=8 kernelRowSize=2 kernelColumnSize=1 activationType=tanh isAdaGrad=true");
		layerConfigs.add("layerType=ColumnMaxPooling k=2");
		// The last layer's 300-column kernel matches the 300-column matrices used in main1, and
		// its outMapSize fixes the representation length.
		layerConfigs.add("layerType=convolutional inMapSize=8 outMapSize=" + dimension + " kernelRowSize=2 kernelColumnSize=300 activationType=linear isAdaGrad=true");
		queryModel = new NeuralNetwork(layerConfigs, lossType, rnd);
		// Both networks are built from the same layer list and the same Random, so they share an
		// architecture but are separate objects.
		candidateModel = new NeuralNetwork(layerConfigs, lossType, rnd);	
	}
	
	/**
	 * Only the last element of the activation list is the representation; earlier elements are
	 * intermediate layer outputs.
	 */
	public DoubleVector getRepresentation(DoubleMatrix matrix, boolean isQuery){
		List<DoubleTensor> activations = null;
		if(isQuery){
			activations = this.queryModel.feedForward(new DoubleTensor(matrix));
		}else {
			activations = this.candidateModel.feedForward(new DoubleTensor(matrix));
		}
		DoubleVector representation = activations.get(activations.size()-1).getDoubleVector(true);
		return representation;
	}
	
	/**
	 * Returns every layer's activations, not just the last, because calGradients needs them all
	 * for backpropagation.
	 */
	public Pair<List<DoubleTensor>, List<DoubleTensor>> feedForward(DoubleMatrix query, DoubleMatrix candidate){
		List<DoubleTensor> queryActivations = this.queryModel.feedForward(new DoubleTensor(query));
		List<DoubleTensor> candidateActivations = this.candidateModel.feedForward(new DoubleTensor(candidate));
		
		return new Pair<List<DoubleTensor>,List<DoubleTensor>>(queryActivations, candidateActivations);
	}
	
	public double score(DoubleMatrix query, DoubleMatrix candidate){
		Pair<List<DoubleTensor>, List<DoubleTensor>> result = this.feedForward(query, candidate);
		DoubleVector queryRepresentation = result.getFirst().get(result.getFirst().size()-1).getDoubleVector(true);
		DoubleVector candidateRepresentation = result.getSecond().get(result.getSecond().size()-1).getDoubleVector(true);
		
		return score(queryRepresentation, candidateRepresentation);
	}
	
	// negated half of the Euclidean distance: closer representations score higher
	public double score(DoubleVector queryRepresentation, DoubleVector candidateRepresentation){
		double distance = 0.0;
		for(int i=0;i<queryRepresentation.getDimension();i++){
			double dist = queryRepresentation.get(i) - candidateRepresentation.get(i);
			distance = distance + dist*dist;
		}
		distance = Math.sqrt(distance)/2.0;	
		return distance * -1.0;
	}
	
	/**
	 * Per output unit the query error is (query - candidate) * target and the candidate error is
	 * its negation, the derivative of half the squared distance scaled by target. Example: query
	 * 0.5, candidate 0.2, target 1.0 gives 0.3 and -0.3; target -1.0 flips both. Gradients are
	 * returned, not applied.
	 */
	public Pair<List<DoubleTensor>, List<DoubleTensor>> calGradients(DoubleMatrix query, DoubleMatrix candidate, double target){
		Pair<List<DoubleTensor>, List<DoubleTensor>> activations = this.feedForward(query, candidate);
		DoubleVector queryRepresentation = activations.getFirst().get(activations.getFirst().size()-1).getDoubleVector(true);
		DoubleVector candidateRepresentation = activations.getSecond().get(activations.getSecond().size()-1).getDoubleVector(true);
		
		// The loop is bounded by dimension, so each representation must have exactly dimension
		// entries.
		DoubleVector queryErrors = new DoubleVector(this.dimension, 0.0);
		DoubleVector candidateErrors = new DoubleVector(this.dimension, 0.0);
		for(int i=0;i<dimension;i++){
			double queryValue = queryRepresentation.get(i);
			double candidateValue = candidateRepresentation.get(i);
			
			double queryError = (queryValue - candidateValue)*target;
			double candidateError = (candidateValue - queryValue)*target;
			queryErrors.set(i, queryError);
			candidateErrors.set(i, candidateError);
		}
		// Each error vector is backpropagated through its own network, using the activations from
		// the same forward pass, before the weight gradients are computed.
		List<DoubleTensor> queryEs = this.queryModel.backPropagate(new DoubleTensor(queryErrors, true), activations.getFirst());
		List<DoubleTensor> candidateEs = this.candidateModel.backPropagate(new DoubleTensor(candidateErrors, true), activations.getSecond());
		
		List<DoubleTensor> queryGradients = this.queryModel.calGradient(activations.getFirst(), queryEs);
		List<DoubleTensor> candidateGradients = this.candidateModel.calGradient(activations.getSecond(), candidateEs);
		
		return new Pair<List<DoubleTensor>,List<DoubleTensor>>(queryGradients, candidateGradients);
	}
	
	
	/**
	 * Rebuilds the models first, so any earlier training is discarded; Iter is the number of
	 * passes over trainSentences, and alpha and beta go unchanged to updateParameters.
	 */
	public void trainByRank(List<SentenceMatrix> trainSentences, List<SentenceMatrix> devSentences, int Iter, int samplePerCore, int numThreads, double alpha, double beta){
		this.buildModels();
		
		double bestAccuracy = Double.NEGATIVE_INFINITY;
		System.out.println("Start training!");
		for(int iter=0;iter<Iter;iter++){
			System.out.println("Iteration: " + iter);
			long startTime = System.currentTimeMillis();
			NumUtils.shuffle(trainSentences);
			int correct= 0;
			for(int i=0;i<trainSentences.size();i++){
				if(i%50 == 0){
					System.out.print(i + " ");
				}
				SentenceMatrix query = trainSentences.get(i);
				// The query ranks its own training set with allowExactMatch false, so candidates
				// whose text equals the query's text, ignoring case, are skipped; index 0 is the
				// top-ranked candidate.
				List<SentenceMatrix> candidates = this.rankOneSentenceParallel(query, trainSentences, numThreads, false).getFirst();
				// Training accuracy is measured before this query's update, so it reflects the
				// models as they stood during the pass.
				if(SentenceMatrix.isRelevant(query, candidates.get(0))) correct++;
				
				int kbest = 5;
				SentenceMatrix correctCandidate = null;
				List<SentenceMatrix> inCorrectCandidates = new ArrayList<SentenceMatrix>();
				for(SentenceMatrix candidate : candidates){
					boolean isRelevant = SentenceMatrix.isRelevant(query, candidate);
					if(isRelevant && correctCandidate == null) correctCandidate = candidate;
					// Irrelevant candidates are collected only while no relevant one has been
					// seen, giving at most five that outrank the first relevant candidate.
					if(!isRelevant && inCorrectCandidates.size()<kbest && correctCandidate==null) inCorrectCandidates.add(candidate);
					if(correctCandidate != null) break;
				}
				
				// No update is made when no candidate is relevant; if the first candidate is
				// relevant, the negative list is empty and only the positive gradient applies.
				if(correctCandidate != null){
					Pair<List<DoubleTensor>, List<DoubleTensor>> gradients = null;
					for(SentenceMatrix candidate : inCorrectCandidates){
						Pair<List<DoubleTensor>, List<DoubleTensor>> g = this.calGradients(query.getMatrix(), candidate.getMatrix(), -1.0);
						if(gradients == null){
							gradients = g;
						}else{
							NeuralNetwork.inplaceAdd4TensorList(gradients.getFirst(), g.getFirst());
							NeuralNetwork.inplaceAdd4TensorList(gradients.getSecond(), g.getSecond());
						}
					}
					if(gradients != null){
						// Averaging the negatives: with three of them each is scaled by 1/3, so
						// together they weigh the same as the single positive gradient added next.
						NeuralNetwork.inpalceMultiply4TensorList(gradients.getFirst(), 1.0/inCorrectCandidates.size());
						NeuralNetwork.inpalceMultiply4TensorList(gradients.getSecond(), 1.0/inCorrectCandidates.size());
					}
					if(correctCandidate != null){
						Pair<List<DoubleTensor>, List<DoubleTensor>> g = this.calGradients(query.getMatrix(), correctCandidate.getMatrix(), 1.0);
						if(gradients == null){
							gradients = g;
						}else{
							NeuralNetwork.inplaceAdd4TensorList(gradients.getFirst(), g.getFirst());
							NeuralNetwork.inplaceAdd4TensorList(gradients.getSecond(), g.getSecond());
						}
					}
					if(gradients != null){
						this.queryModel.updateParameters(gradients.getFirst(), alpha, beta);
						this.candidateModel.updateParameters(gradients.getSecond(), alpha, beta);
					}
					
				}
			}
			
			System.out.println();
			long endTime = System.currentTimeMillis();
			System.out.println("Train Time: " + (endTime - startTime)/1000.0);
		
			// Example: 40 correct tops out of 200 training sentences gives 20.0.
			double trainAccuracy = (correct*1.0/trainSentences.size()) * 100.0;
		    System.out.println("Train Accuracy: " + trainAccuracy + ", total: " + trainSentences.size() + ", correct: " + correct);
		    
			if(devSentences != null){
				// Dev sentences are ranked against the training sentences with exact matches
				// allowed, using every available processor rather than numThreads.
				double accuracy = this.evaluate(devSentences, trainSentences, Runtime.getRuntime().availableProcessors(), true);
				System.out.println("Accuracy: " + accuracy);
				if(accuracy > bestAccuracy) bestAccuracy = accuracy;
			}
			System.gc();
		}
		System.out.println("The best accuracy is " + bestAccuracy);	
	}
	
	/**
	 * Returns the percentage of queries whose top-ranked candidate is relevant.
	 */
	public double evaluate(List<SentenceMatrix> queries, List<SentenceMatrix> candidates,  int numThreads, final boolean allowExactMatch){
		// A one-element array lets the anonymous workers change a shared count, and the one-permit
		// semaphore makes the increments run one at a time.
		final int[] correct = new int[1];
		correct[0] = 0;
		final Semaphore semaphore = new Semaphore(1);
		
		// Each worker i takes queries from i*batchSize up to the next start, clamped to the list
		// size; with 10 queries and a batch size of 3 the slices are [0,3), [3,6), [6,9) and
		// [9,10), and workers whose start is past the end are skipped.
		final int batchSize = NumUtils.upperBound((float)queries.size() / numThreads);
		WorkQueue wq = new WorkQueue(numThreads);
		for(int i=0;i<numThreads;i++){
			int start = i * batchSize;
			if(start >= queries.size()) continue;
			int end = start + batchSize;
			if(end > queries.size()) end = queries.size();
			final int fstart = start;
			final int fend = end;
			wq.execute(new Runnable(){
				@Override
				public void run() {
					for(int k=fstart;k<fend;k++){
						SentenceMatrix curSentence = queries.get(k);
						// Each worker ranks sequentially; parallelism here is across queries, not
						// candidates.
						SentenceMatrix mostRelevantSentence = rankOneSentence(curSentence, candidates, allowExactMatch).getFirst().get(0);
								
						if(SentenceMatrix.isRelevant(curSentence, mostRelevantSentence)){
								try {
									semaphore.acquire();
								} catch (InterruptedException e1) {
									e1.printStackTrace();
								}
								correct[0] = correct[0] + 1;
								semaphore.release();
						}
					}
				}
		    });
		}
		wq.finishWork();
		// The count is read after finishWork; with an empty query list this divides 0.0 by 0 and
		// yields NaN.
		double accuracy = correct[0]*1.0 / queries.size() * 100.0;
		return accuracy;
	}
	
	
	/**
	 * Only candidates in the query's domain are scored, and the query representation is computed
	 * once for all of them.
	 */
	public Pair<List<SentenceMatrix>, List<Double>> rankOneSentence(SentenceMatrix query, List<SentenceMatrix> candidates,  boolean allowExactMatch) {
		List<SentenceMatrix> relevantSentences = new ArrayList<SentenceMatrix>();
		List<Double> scores = new ArrayList<Double>();
		
		DoubleVector queryRepresentation = getRepresentation(query.getMatrix(), true);
		for(SentenceMatrix candidate: candidates){
			if (!query.getDomain().equals(candidate.getDomain())) continue;
			if(!allowExactMatch){
				 if(query.getSentence().toLowerCase().equals(candidate.getSentence().toLowerCase())) continue;
			}
			 DoubleVector candidateRepresentation = this.getRepresentation(candidate.getMatrix(), false);
			 double score = score(queryRepresentation, candidateRepresentation);
			 relevantSentences.add(candidate);
			 scores.add(score);
		}
		// Scores and sentences are reordered together so they stay aligned by index; callers take
		// index 0 as the best match.
		SortAlgorithm.BubbleSort(scores, relevantSentences);
		return new Pair<List<SentenceMatrix>, List<Double>>(relevantSentences, scores);
	}
	
	
	/**
	 * Same result as rankOneSentence, but candidate representations are computed by numThreads
	 * workers over contiguous slices.
	 */
	public Pair<List<SentenceMatrix>, List<Double>> rankOneSentenceParallel(SentenceMatrix query, List<SentenceMatrix> candidates, int numThreads, boolean allowExactMatch) {
		
		List<SentenceMatrix> relevantSentences = new ArrayList<SentenceMatrix>();
		// Filtering happens before the workers start so every slice indexes one fixed list.
		for(SentenceMatrix candidate: candidates){
			if (!query.getDomain().equals(candidate.getDomain())) continue;
			if(!allowExactMatch){
				 if(query.getSentence().toLowerCase().equals(candidate.getSentence().toLowerCase())) continue;
			}
			relevantSentences.add(candidate);
		}
		final List<SentenceMatrix> fRelevantSentences = relevantSentences;
		final DoubleVector queryRepresentation = getRepresentation(query.getMatrix(), true);
		
		// Shared by all workers; each fills a local list and appends it in one step under the
		// semaphore, so batches arrive in completion order, which the final sort makes irrelevant
		// except among ties.
		List<Pair<SentenceMatrix, Double>> all_sentence_score_pairs = new ArrayList<Pair<SentenceMatrix, Double>>(relevantSentences.size());
		final Semaphore semaphore = new Semaphore(1);
		
		int batchSize = NumUtils.upperBound((float)relevantSentences.size() / numThreads);
		WorkQueue wq = new WorkQueue(numThreads);
		for(int i=0;i<numThreads;i++){
			final int start = i * batchSize;
			if(start >= relevantSentences.size()) continue;
			int end = start + batchSize;
			if(end > relevantSentences.size()) end = relevantSentences.size();
			final int fend = end;
			
			wq.execute(new Runnable(){
				@Override
				public void run() {
					List<Pair<SentenceMatrix, Double>> sentence_score_pairs = new ArrayList<Pair<SentenceMatrix, Double>>(batchSize);
					for(int k=start;k<fend;k++){
						SentenceMatrix curSentence = fRelevantSentences.get(k);
						DoubleVector candidateRepresentation = getRepresentation(curSentence.getMatrix(), false);
						double score = score(queryRepresentation, candidateRepresentation);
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
		    });
		}
		wq.finishWork();
		
		// The filtered list is reused and refilled from the pairs so that sentences and scores
		// line up by index before sorting.
		relevantSentences.clear();
		List<Double> scores = new ArrayList<Double>(all_sentence_score_pairs.size());
		for(int i=0;i<all_sentence_score_pairs.size();i++){
			Pair<SentenceMatrix, Double> curPair = all_sentence_score_pairs.get(i);
			relevantSentences.add(curPair.getFirst());
			scores.add(curPair.getSecond());
		}
		
		SortAlgorithm.BubbleSort(scores, relevantSentences);
		
		return new Pair<List<SentenceMatrix>, List<Double>>(relevantSentences, scores);
	}
	
	/**
	 * Applies 50 updates with target -1.0, alpha 0.2 and beta 0.0 to one fixed query/candidate
	 * pair and prints the score after each, so the change in distance can be watched.
	 */
	public static void main1(String args[]){
		SentenceNeighbor cluster = new SentenceNeighbor(50);
		cluster.buildModels();

		Random rnd = new Random();
		rnd.setSeed(System.currentTimeMillis());
		
		DoubleMatrix q1 = new DoubleMatrix(8, 300, 4.0);
		DoubleMatrix c1 = new DoubleMatrix(8, 300, 1.0);
		
		for(int i=0;i<50;i++){
			Pair<List<DoubleTensor>, List<DoubleTensor>> gradients = cluster.calGradients(q1, c1, -1.0);
			cluster.queryModel.updateParameters(gradients.getFirst(), 0.2, 0.0);
			cluster.candidateModel.updateParameters(gradients.getSecond(), 0.2, 0.0);
		
			double score = cluster.score(q1, c1);
			System.out.println(score);
		}
		System.out.println("DONE!");
	}
	
	
	
	/**
	 * Loads an IDF table, word vectors and a stop-word set, turns the training CSV into matrices,
	 * then repeatedly trains the networks on the first sentence alone.
	 */
	public static void main(String args[]) throws IOException{
		String trainPath = "/5mb/d/bolt-zh/someuser/1193/ws/watson/wea_data/competition4/preprocessed/search/CNN/sample.csv";
		String idfPath = "/nls/p/1193/ws/ws/watson/wea_data/competition4/preprocessed/IDF/combine.idf";
		String wordvecPath = "/5mb/d/bolt-zh/someuser/1193/ws/watson/wea_data/competition4/preprocessed/word2vec/WEA_english_vectors_300.bin";
		String wordvecType = "word2vec";
		String funtionalWordPath = "/nls/p/1193/ws/ws/watson/wea_data/common/en.spont";
		// Passed to fillMatrix along with the IDF table, stop words and word vectors when the
		// sentence matrices are built.
		int minimumLength = 8;
		boolean isWeights = false;
		
		int dimension = 50;
		double alpha = 0.1;
		double beta = 0.0;
		
		System.out.print("Building word IDF table ... ");
		Map<String, Double> IDFScoreTable = ExternalResourceReader.readIDFTable(idfPath);
		System.out.println("DONE!");
		
		System.out.print("Loading word vector ... ");
		WordVectorAligner wordvec = new WordVectorAligner(wordvecPath, wordvecType);
		System.out.println("DONE!");
		
		Set<String> ignoreWordsSet = ExternalResourceReader.readStopWordsSet(funtionalWordPath);
		
		System.out.print("Building model ... ");
		SentenceNeighbor cluster = new SentenceNeighbor(dimension);
		System.out.println("DONE!");
		
		System.out.print("Build training set ... ");
		List<SentenceMatrix> trainSentences = SentenceMatrix.readSentencesFromCSVFile(trainPath, null);
		SentenceMatrix.fillMatrix(trainSentences, 1, IDFScoreTable, ignoreWordsSet, wordvec, isWeights, minimumLength);
		System.out.println("DONE!");
		
		cluster.buildModels();
		SentenceMatrix query = trainSentences.get(0);
		SentenceMatrix first;
		boolean isCorrect = true;
		// rebuild the models until the top-ranked sentence is not relevant
		while(isCorrect){
			cluster.buildModels();
			first = cluster.rankOneSentence(query, trainSentences, false).getFirst().get(0);
			isCorrect = SentenceMatrix.isRelevant(query, first);
		}
		
		// Each of 20 rounds prints the full ranking as relevance, score and sentence text, then
		// applies one update.
		for(int iter=0;iter<20;iter++){
			Pair<List<SentenceMatrix>, List<Double>> rankResult = cluster.rankOneSentence(query, trainSentences, false);
			List<SentenceMatrix> candidates = rankResult.getFirst();
			List<Double> scores = rankResult.getSecond();
			
			for(int i=0;i<scores.size();i++){
				boolean isRelevant = SentenceMatrix.isRelevant(query, candidates.get(i));
				System.out.println(isRelevant + "\t"+ scores.get(i) + "\t" + candidates.get(i).getSentence());
			}
			System.out.println("====================");
			
			int kbest = 5;
			// At most one relevant candidate is collected, and negatives only before it, as in
			// trainByRank.
			int positiveKbest = 1;
			List<SentenceMatrix> correctCandidates = new ArrayList<SentenceMatrix>(positiveKbest);
			List<SentenceMatrix> inCorrectCandidates = new ArrayList<SentenceMatrix>();
			for(SentenceMatrix candidate : candidates){
				boolean isRelevant = SentenceMatrix.isRelevant(query, candidate);
				if(isRelevant && correctCandidates.size() < positiveKbest) correctCandidates.add(candidate);
				if(!isRelevant && inCorrectCandidates.size()<kbest && correctCandidates.size()==0) inCorrectCandidates.add(candidate);
				if(correctCandidates.size() >= positiveKbest) break;
			}
			
			// Negatives and positives are each averaged on their own side and then summed, so the
			// two sides carry equal weight whatever their counts.
			if(!correctCandidates.isEmpty()){
				Pair<List<DoubleTensor>, List<DoubleTensor>> gradients = null;
				Pair<List<DoubleTensor>, List<DoubleTensor>> negativeGradients = null;
				for(SentenceMatrix candidate : inCorrectCandidates){
					Pair<List<DoubleTensor>, List<DoubleTensor>> g = cluster.calGradients(query.getMatrix(), candidate.getMatrix(), -1.0);
					if(negativeGradients == null){
						negativeGradients = g;
					}else{
						NeuralNetwork.inplaceAdd4TensorList(negativeGradients.getFirst(), g.getFirst());
						NeuralNetwork.inplaceAdd4TensorList(negativeGradients.getSecond(), g.getSecond());
					}
				}
				if(negativeGradients != null){
					NeuralNetwork.inpalceMultiply4TensorList(negativeGradients.getFirst(), 1.0/inCorrectCandidates.size());
					NeuralNetwork.inpalceMultiply4TensorList(negativeGradients.getSecond(), 1.0/inCorrectCandidates.size());
					gradients = negativeGradients;
				}
				
				Pair<List<DoubleTensor>, List<DoubleTensor>> positiveGradients = null;
				for(SentenceMatrix candidate : correctCandidates){
					Pair<List<DoubleTensor>, List<DoubleTensor>> g = cluster.calGradients(query.getMatrix(), candidate.getMatrix(), 1.0);
					if(positiveGradients == null){
						positiveGradients = g;
					}else{
						NeuralNetwork.inplaceAdd4TensorList(positiveGradients.getFirst(), g.getFirst());
						NeuralNetwork.inplaceAdd4TensorList(positiveGradients.getSecond(), g.getSecond());
					}
				}
				if(positiveGradients != null){
					NeuralNetwork.inpalceMultiply4TensorList(positiveGradients.getFirst(), 1.0/correctCandidates.size());
					NeuralNetwork.inpalceMultiply4TensorList(positiveGradients.getSecond(), 1.0/correctCandidates.size());
				
					if(gradients==null) gradients = positiveGradients;
					else{
						NeuralNetwork.inplaceAdd4TensorList(gradients.getFirst(), positiveGradients.getFirst());
						NeuralNetwork.inplaceAdd4TensorList(gradients.getSecond(), positiveGradients.getSecond());
					}
				}
				if(gradients != null){
					cluster.queryModel.updateParameters(gradients.getFirst(), alpha, beta);
					cluster.candidateModel.updateParameters(gradients.getSecond(), alpha, beta);
				}
			}
		}
		
	}
}
