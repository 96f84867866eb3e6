/*
 * Builds word-level training samples for a two-layer sigmoid network. The constructor reads one
 * domain's questions, indexes every PAUTID seen and sizes the output layer to that label count.
 * generateTrainingSamples rereads a question file, cuts it into contiguous slices, one per thread,
 * and runs a GenerateTrainSampleTask on each through a WorkQueueResult. Results are concatenated
 * in submission order. Each kept word becomes its own sample: its vector paired with the multi-hot
 * label vector of its question.
 */
package renviza.watson.senenceClassification;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

import renviza.datastructure.Indexer;
import renviza.datastructure.Pair;
import renviza.threads.WorkQueueResult;
import renviza.util.NumUtils;
import renviza.util.StrUtils;
import renviza.watson.WordVectorAligner;
import renviza.watson.math.DoubleMatrix;
import renviza.watson.math.DoubleVector;
import renviza.watson.math.nn.DoubleTensor;
import renviza.watson.math.nn.NeuralNetwork;
import renviza.watson.wea.common.WEAQuestion;

public class WordClassifier implements Serializable{
	private static final long serialVersionUID = 1L;
	/**
	 * Maps label strings to positions; its size fixes both the output layer width and the length
	 * of every target vector.
	 */
	Indexer<String> labels;
	NeuralNetwork model;
	String domain;
	
	/**
	 * Declared as an inner class so each task reads the enclosing classifier's labels while
	 * building targets.
	 */
	class GenerateTrainSampleTask implements Callable<List<Pair<DoubleTensor, DoubleVector>>> {
		
		List<WEAQuestion> trainSet;
		int start; // inclusive
		int end;   // exclusive
		
		Map<String, Double> IDFScoreTable;
		Set<String> ignoreWordsSet;
		WordVectorAligner wordvec;
		boolean isWeights;
		
		public GenerateTrainSampleTask(List<WEAQuestion> trainSet, 
				int start, int end, 
				Map<String, Double> IDFScoreTable,
				Set<String> ignoreWordsSet,
				WordVectorAligner wordvec,
				boolean isWeights) {
			this.start = start;
			this.end = end;
			this.trainSet = trainSet;
			this.IDFScoreTable = IDFScoreTable;
			this.ignoreWordsSet = ignoreWordsSet;
			this.wordvec = wordvec;
			this.isWeights = isWeights;
		}

		@Override
		public List<Pair<DoubleTensor, DoubleVector>> call() throws Exception {
			List<Pair<DoubleTensor, DoubleVector>> results = new ArrayList<Pair<DoubleTensor, DoubleVector>>(end - start + 1);
			for (int i = start; i < end; ++i){
				WEAQuestion question = trainSet.get(i);
				// The question text is concatenated, lowercased and split on whitespace, so each
				// token is looked up independently, with no phrase handling.
				String[] words = StrUtils.concatenate(question.getQuestionText()).toLowerCase().split("\\s+");
				for (String word : words){
					// A null ignore set skips no words.
					if (ignoreWordsSet != null && ignoreWordsSet.contains(word)) continue;
					// Words without a vector yield no sample, so a question whose words all lack
					// vectors contributes nothing.
					if (wordvec.containWord(word)){
						float[] vecs = wordvec.getVector(word);
						// Copies the float vector into a DoubleVector of the same length, which is
						// then wrapped as a one-vector matrix and tensor.
						DoubleVector vector = new DoubleVector(vecs.length, 0.0);
						for (int k = 0; k < vecs.length; ++k){
							vector.set(k, vecs[k]);
						}
						
						DoubleMatrix matrix = new DoubleMatrix(vector);
						// Multi-hot target: each PAUTID whose index falls in 0..size-1 sets that
						// slot to 1.0, and other labels are dropped. A question with three kept
						// words yields three samples with identical targets.
						DoubleVector target = new DoubleVector(labels.size(), 0.0);
						List<String> PAUTIDs = question.getPAUTIDs();
						for (String PAUTID : PAUTIDs){
							int index = labels.indexOf(PAUTID);
							if (index >=0 && index < labels.size()){
								target.set(index, 1.0);
							}
						}
						
						results.add(new Pair<DoubleTensor, DoubleVector>(new DoubleTensor(matrix), target));
					}
				}
			}
			return results;
		}
		
	}
	
	public WordClassifier(String questionPath, String domain) throws IOException{
		this.domain = domain;
		labels = new Indexer<String>();
		// Only questions read for this domain contribute labels.
		List<WEAQuestion> trainSet = WEAQuestion.readAllQuestions(questionPath, 0, domain);
		for (WEAQuestion question : trainSet){
			List<String> PAUTIDs = question.getPAUTIDs();
			for (String PAUTID : PAUTIDs){
				labels.add(PAUTID);
			}
		}
		
		List<String> layerConfigs = new ArrayList<String>();
		// The input width is fixed at 300, so word vectors must have 300 dimensions; the hidden
		// layer is 100 wide, and the output layer has one unit per label.
		layerConfigs.add("layerType=fullconnection fanIn=300 fanOut=100 type=sigmoid isAdaGrad=true");
		layerConfigs.add("layerType=fullconnection fanIn=100 fanOut="+labels.size()+" type=sigmoid isAdaGrad=true");
		String lossType = "crossentropy";
		model = new NeuralNetwork(layerConfigs, lossType);
	}
	
	public List<Pair<DoubleTensor, DoubleVector>> generateTrainingSamples(
			String questionPath, 
			Map<String, Double> IDFScoreTable,
			Set<String> ignoreWordsSet,
			WordVectorAligner wordvec,
			boolean isWeights,
			int numThreads) throws IOException{
		List<WEAQuestion> trainSet = WEAQuestion.readAllQuestions(questionPath, 0, domain);
		// For a given batchSize b, thread i covers [b*i, min(b*i+b, size)); with b = 3 and 10
		// questions, four threads get [0,3), [3,6), [6,9) and [9,10).
		int batchSize = NumUtils.upperBound((float) trainSet.size()/numThreads);
		
		WorkQueueResult<List<Pair<DoubleTensor, DoubleVector>>> wq = new WorkQueueResult<List<Pair<DoubleTensor, DoubleVector>>>(numThreads);
		for (int i = 0; i < numThreads; ++i){
			int start = batchSize * i;
			// A thread whose start lies past the end submits no task, so fewer tasks than threads
			// may run.
			if (start < trainSet.size()){
				int end = start + batchSize;
				if (end > trainSet.size()){
					end = trainSet.size();
				}
				
				if (start >= trainSet.size()){
					throw new RuntimeException("start is greater than end: " + start + " > " + end);
				}
				
				FutureTask<List<Pair<DoubleTensor, DoubleVector>>> task = new FutureTask<List<Pair<DoubleTensor, DoubleVector>>>
				(new GenerateTrainSampleTask(trainSet, start, end, IDFScoreTable, ignoreWordsSet, wordvec, isWeights));
				wq.submit(task);
			}
		}
		
		List<Pair<DoubleTensor, DoubleVector>> results = new ArrayList<Pair<DoubleTensor, DoubleVector>>(trainSet.size());
		// Each future is awaited in turn. If a task fails or is interrupted, its stack trace is
		// printed and its samples are simply absent from the result.
		for (Future<List<Pair<DoubleTensor, DoubleVector>>> task : wq.getTasks()){
			try {
				results.addAll(task.get());
			} catch (InterruptedException e) {
				e.printStackTrace();
			} catch (ExecutionException e) {
				e.printStackTrace();
			}
		}
		
		// Called only after every future has been read, so no submitted task is still pending
		// here.
		wq.finishWork();

		return results;
	}
}
