/*
 * Finds the minimum and maximum of each dimension of concatenated word vectors over the n-gram
 * samples from an NgramReader, for min-max scaling to [lower, upper]. calScale reads samples in
 * chunks, splits each chunk across threads that run scaleTask, and merges each task's bounds into
 * feature_max and feature_min. scale relies on those bounds, so it should be called after
 * calScale. wordvec is static, so every instance shares the model set by the most recent
 * constructor.
 */
package renviza.watson.ngramEmbedding;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

import renviza.datastructure.Pair;
import renviza.threads.WorkQueueResult;
import renviza.util.NumUtils;
import renviza.watson.WordVectorAligner;

public class DepNgramScaler implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Scans samples[start, end) and splits each sample on whitespace, so each sample must hold at
	 * most Ngram words. The vector of word j fills slots j*dim to j*dim+dim-1; with dim 300,
	 * component 5 of the second word goes to index 305.
	 */
	class scaleTask implements Callable<Pair<double[], double[]>>{
		List<String> samples;
		int start, end;
	
		public scaleTask(List<String> samples, int start, int end){
			this.start = start; this.end = end;
			this.samples = samples;
		}

		@Override
		public Pair<double[], double[]> call() throws Exception {
			int dim = Ngram*wordvec.getDimension();
			double [] max = new double[dim];
			double [] min = new double[dim];
			
			// These sentinels make the first real value always replace them, and a task with an
			// empty range returns them unchanged.
			Arrays.fill(max, -Double.MAX_VALUE);
			Arrays.fill(min, Double.MAX_VALUE);
			for(int i = start;i<end;i++){
				String bigram = samples.get(i);
				String [] terms = bigram.split("\\s+");
			
				for(int j = 0; j<terms.length; j++){
					float [] vector = wordvec.getWordVectorUNK(terms[j].toLowerCase());
				
					int bias = wordvec.getDimension()*j;
					for(int k = 0; k<wordvec.getDimension(); k++){
						double curValue = vector[k];
						int curIndex = bias + k;
						if( max[curIndex] < curValue)
							max[curIndex] = curValue;
						if(min[curIndex] > curValue)
							min[curIndex] = curValue;
					}
				}
			}
			return new Pair<double[],double []>(max, min);
		}		
	}
	
	/**
	 * Ngram is the number of words per sample, and the feature arrays have length Ngram*dimension.
	 */
	int Ngram = 2;
	double lower = 0., upper = 1.;
	double [] feature_max, feature_min;
	
	public static WordVectorAligner wordvec;
	
	/**
	 * The constructor sets the shared static model and starts both bound arrays at sentinels.
	 */
	public DepNgramScaler(int Ngram, WordVectorAligner wv){
		this.Ngram = Ngram;
		wordvec = wv;
		feature_max = new double[Ngram*wordvec.getDimension()];
		feature_min = new double[Ngram*wordvec.getDimension()];
		Arrays.fill(feature_max, -Double.MAX_VALUE);
		Arrays.fill(feature_min, Double.MAX_VALUE);
	}
	
	/**
	 * The exact-match checks return the bounds directly, and when min equals max the value maps
	 * to lower instead of dividing by zero. Example: min -1, max 3, value 1 gives 0.5.
	 */
	public double scale(int index, double value){
		if( value == feature_min[index] || feature_max[index] == feature_min[index])
			value = lower;
		else if(value == feature_max[index])
			value = upper;
		else
			value = lower + (upper-lower)*(value-feature_min[index])/(feature_max[index]-feature_min[index]);
		return value;
	}
	
	/**
	 * Bounds are never reset here, so repeated calls widen the same feature_max and feature_min.
	 */
	public void calScale(NgramReader reader, int numThreads, int samplePerCPU) throws IOException{
		reader.reset();
		int num = numThreads*samplePerCPU;
		
		List<String> samples = new ArrayList<String>(num);
		for(int i = 0; i<num && reader.hasNext(); i++){
			samples.add(reader.next());
		}
		
		while(!samples.isEmpty()){
			// samples never holds more than num entries, so this is 1 for any non-empty chunk.
			int numBatches = NumUtils.upperBound((float)samples.size()/num);
			for(int i = 0; i<numBatches;i++){
				int start = num * i;
				int end = start+num;
				if(end>samples.size())
					end = samples.size();
				
				// Threads are capped at the sample count, and each gets ceil(size/threads)
				// samples. For example, 10 samples on 4 threads give the ranges 0-3, 3-6, 6-9 and
				// 9-10.
				int actualThreads = samples.size()>numThreads ? numThreads : samples.size();
				int actualMiniSize = NumUtils.upperBound((float)samples.size()/actualThreads);
				WorkQueueResult<Pair<double[], double[]>> wq = new WorkQueueResult<Pair<double[], double[]>>(actualThreads);
				for(int k = 0; k<actualThreads; k++){
					int curStart = k*actualMiniSize;
					int curEnd = curStart + actualMiniSize;
					if(curEnd>samples.size())
						curEnd = samples.size();
					
					FutureTask<Pair<double[], double[]>> task = new FutureTask<Pair<double[], double[]>>(new scaleTask(samples, curStart, curEnd));
					wq.submit(task);
				}
				// Results are merged element-wise, and a task that fails is printed and skipped
				// without updating the bounds.
				for(Future<Pair<double[], double[]>> task :wq.getTasks()){
					try {
						Pair<double[], double[]> pair = task.get();
						double [] max = pair.getFirst();
						double [] min = pair.getSecond();
						
						for(int k = 0;k<feature_max.length;k++){
							if(max[k]>feature_max[k])
								feature_max[k] = max[k];
							if( min[k] < feature_min[k])
								feature_min[k] = min[k];
						}
					} catch (InterruptedException e) {
						e.printStackTrace();
					} catch (ExecutionException e) {
						e.printStackTrace();
					}
				}
				wq.finishWork();
			}
			
			// The next chunk is refilled from the reader, and the loop stops once the reader gives
			// nothing more.
			samples.clear();
			for(int i = 0; i<num && reader.hasNext(); i++){
				samples.add(reader.next());
			}
		}
	}
	
	public static void main(String [] args) {
		String wordVecPath = "/nls/p/1193/ws/ws/word2vec/data/download/glove.42B.300d.txt.gz";
		
	}
}
