/*
 * Groups DataPoint values into k clusters. It seeds k centroids by uniform sampling or k-means++,
 * then repeats assignment, in-place centroid update and WCSS scoring until the stop rule fires.
 * The sequential method repeats this for several restarts, the parallel one runs one restart per
 * task, and both keep the centroids with the lowest WCSS. Every distance call reads the shared
 * static distanceType, and centroids are deep copies, so the input points are not changed.
 */
package renviza.watson.cluser.algorithm;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

import renviza.datastructure.Pair;
import renviza.datastructure.SortAlgorithm;
import renviza.threads.WorkQueueResult;

public class KMeans {
	/**
	 * Relative WCSS decrease below which the epsilon stop rule ends a run; 0.001 means an
	 * improvement under 0.1%.
	 */
	private static double epsilon = 0.001;
	/**
	 * Passed to every distance call; a value starting with "e" gives Euclidean distance and
	 * anything else gives cosine distance.
	 */
	public static String distanceType = "euclidean";
	
	/**
	 * KMeans Clustering Algorithm
	 * @param points
	 * @param k
	 * @param iterations
	 * @param useKMeansPP
	 * @param useEpsilon
	 * @return
	 */
	public static DataPoint[] KMeansClustering(List<DataPoint> points, int k, int iterations, boolean useKMeansPP, boolean useEpsilon) {
		double bestWCSS = Double.POSITIVE_INFINITY;
		DataPoint[] bestCentroids = null;
		
		// Each pass is an independent restart with fresh random seeds, so iterations counts
		// restarts, not update loops.
		for(int n = 0; n < iterations; n++) {
			System.out.println("Iteration " + n);
			DataPoint[] centroids = null;
			if(!useKMeansPP) centroids = basicRandSample(points,k);
			else centroids = plusplus(points,k);
			
			// Starting at infinity makes the first stop check compare against infinity, which
			// never stops, so each run does at least two update loops.
			double WCSS = Double.POSITIVE_INFINITY;
			int total = 0;
			double prevWCSS=0;
			do{
				List<Integer> assignment = assignmentStep(points,centroids);
				updateStep(points,assignment,centroids);
				prevWCSS = WCSS;
				WCSS = calcWCSS(points,assignment,centroids);
				total++;
				System.out.print(WCSS + " ");
			}while(!stop(WCSS,prevWCSS,useEpsilon));
			System.out.println();
			if(WCSS < bestWCSS){
				bestWCSS = WCSS;
				// Each restart seeds its own new array, so keeping the reference is enough.
				bestCentroids = centroids;
			}
			System.out.println("WCSS is " + WCSS + ". Number of loops is "+total);
		}
		return bestCentroids;
	}
	
	/**
	 * KMeans Clustering Parallel Algorithm
	 * @param points
	 * @param k
	 * @param numThreads
	 * @param useKMeansPP
	 * @param useEpsilon
	 * @return
	 */
	public static DataPoint[] KMeansClusteringParallel(List<DataPoint> points, int k, int numThreads, boolean useKMeansPP, boolean useEpsilon) {
		double bestWCSS = Double.POSITIVE_INFINITY;
		DataPoint[] bestCentroids = null;
		
		WorkQueueResult<Pair<DataPoint[], Double>> wq = new WorkQueueResult<Pair<DataPoint[], Double>>(numThreads);
		for (int i = 0; i < numThreads; i++) {
			 // Each task owns its centroid array but shares the points list with the other tasks.
			 class ClusterTask implements Callable<Pair<DataPoint[], Double>> {
				List<DataPoint> points;
				int k;
				public ClusterTask(List<DataPoint> points, int k) {
					this.points = points;
					this.k = k;
				}
				
				@Override
				public Pair<DataPoint[], Double> call() throws Exception {
					DataPoint[] centroids = null;
					centroids = plusplus(points,k);
					
					double WCSS = Double.POSITIVE_INFINITY;
					double prevWCSS=0;
					do {
						List<Integer> assignment = assignmentStep(points,centroids);
						updateStep(points,assignment,centroids);
						prevWCSS = WCSS;
						WCSS = calcWCSS(points,assignment,centroids);
					} while(!stop(WCSS,prevWCSS,true));
					return new Pair<DataPoint[], Double>(centroids, WCSS);
				}
			}
			FutureTask<Pair<DataPoint[], Double>> task = new FutureTask<Pair<DataPoint[], Double>>(new ClusterTask(points,k));
			wq.submit(task); 
		}
			
		for (Future<Pair<DataPoint[], Double>> task : wq.getTasks()) {
			try {
				// get blocks until that task finishes. A task that threw is printed and skipped,
				// so the result is null if every task fails.
				Pair<DataPoint[], Double> pair = task.get();
				DataPoint[] centroids = pair.getFirst();
				double WCSS = pair.getSecond();
				if(WCSS < bestWCSS){
					bestWCSS = WCSS;
					bestCentroids = centroids;
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			} catch (ExecutionException e) {
				e.printStackTrace();
			}
		}
		wq.finishWork();
		return bestCentroids;
	}
	
	/**
	 * basic random sampling algorithm
	 * @param points
	 * @param k
	 * @return
	 */
	public static DataPoint[] basicRandSample(List<DataPoint> points, int k) {
		DataPoint[] centroids = new DataPoint[k];
		Random gen = new Random();
		Set<Integer> selectedPoints = new TreeSet<Integer>();
		for (int i = 0; i < k; i++) {
			int sample = -1;
			while (selectedPoints.contains(sample = gen.nextInt(points.size())));
			
			centroids[i] = points.get(sample).deepCopy();
			selectedPoints.add(sample);
		}
		return centroids;
	}
		
	/**
	 * KMeans++ algorithm
	 * @param points
	 * @param k
	 * @return
	 */
	public static DataPoint[] plusplus(List<DataPoint> points, int k) {
		int m = points.size();
		DataPoint[] centroids = new DataPoint[k];
		double[] distToClosestCentroid = new double[m];
		double[] weightedDistribution = new double[m];
		Random gen = new Random();
		for(int c = 0; c < k; c++)
		{
			int choose = 0;
			if(c!=0){
				// Only the centroid added in the previous round is measured, and the running
				// minimum keeps each point's distance to its nearest centroid so far.
				for (int p=0;p<m;p++) {
					double tempDistance = points.get(p).distance(centroids[c-1],distanceType);
					if(c == 1) distToClosestCentroid[p] = tempDistance;
					else{
						if(tempDistance < distToClosestCentroid[p]) distToClosestCentroid[p] = tempDistance;
					}
					
					// weightedDistribution holds cumulative sums of squared distances, so each
					// point owns a slice proportional to its squared distance.
					if(p == 0){
						weightedDistribution[0] = distToClosestCentroid[0] * distToClosestCentroid[0];
					}else{
						weightedDistribution[p] = weightedDistribution[p-1] + distToClosestCentroid[p] * distToClosestCentroid[p];
					}
				}
				
				double rand = gen.nextDouble();
				// Picks the highest j whose preceding cumulative share is below rand, or index 0
				// if there is none. For squared distances 1, 3, 0, 4 the sums are 1, 4, 4, 8: rand
				// 0.6 picks 3, rand 0.3 picks 1, and the zero-weight point 2 is never picked. If
				// all distances are zero, the shares are NaN and index 0 is chosen.
				for(int j=m-1;j>0;j--){
					if(rand > (weightedDistribution[j-1] / weightedDistribution[m-1])){
						choose = j;
						break;
					}
				}
			}else{
				choose = gen.nextInt(m);
			}
			
			centroids[c] = points.get(choose).deepCopy(); 
		}
		return centroids;
	}
	
	
	/**
	 * Assignment Step
	 * @param points
	 * @param centroids
	 * @return
	 */
	public static List<Integer> assignmentStep(List<DataPoint> points, DataPoint[] centroids) {
		List<Integer> assignment = new ArrayList<Integer>();
		for(int i = 0; i < points.size(); i++) {
			int minLocation = 0;
			double minValue = Double.POSITIVE_INFINITY;
			for(int j = 0; j < centroids.length;j++) {
				double tempDist = points.get(i).distance(centroids[j],distanceType);
				// The strict comparison sends ties to the lowest centroid index; entry i of the
				// result belongs to point i.
				if (tempDist < minValue) {
					minValue = tempDist;
					minLocation = j;
				}
			}
			assignment.add(minLocation);
		}
	
		return assignment;
	}
	
	/**
	 * given one data point, give its possible clustering labels of 0~k.
	 * @param point
	 * @param centroids
	 * @return
	 */
	public static List<String> predictLabels(DataPoint point, DataPoint[] centroids) {
		List<String> labels = new ArrayList<String>();
		List<Double> distances = new ArrayList<Double>();
		for(int i = 0; i < centroids.length; i++) {
			double distance = point.distance(centroids[i], distanceType);
			labels.add(""+i);
			distances.add(distance);
		}
		// The labels are sorted alongside their distances, so the result lists centroid indices in
		// distance order rather than in index order.
		SortAlgorithm.BubbleSort(distances, labels, false);
		return labels;
	}
	
	/**
	 * Update Step
	 * @param points
	 * @param assignment
	 * @param centroids
	 */
	public static void updateStep(List<DataPoint> points, List<Integer> assignment, DataPoint[] centroids) {
		// Centroids are cleared and refilled in place, so the caller's array holds the new means
		// when this returns.
		for(int i = 0; i < centroids.length; i++) {
			centroids[i].reset();
		}
		
		int[] clustSize = new int[centroids.length]; 
		for(int i = 0; i < points.size(); i++) {
			clustSize[assignment.get(i)]++;
			centroids[assignment.get(i)].add(points.get(i));
		}
		
		HashSet<Integer> emptyCentroids = new HashSet<Integer>();
		for (int i = 0; i < centroids.length; i++) {
			if (clustSize[i] == 0) {
				emptyCentroids.add(i);
			} else {
				centroids[i].divid(clustSize[i]);
			}
		}
		
		// An empty cluster is reseeded with a random point whose value differs from every
		// surviving centroid and every earlier reseed, checked through equals and hashCode.
		if (emptyCentroids.size() != 0) {
			HashSet<DataPoint> nonemptyCentroids = new HashSet<DataPoint>(centroids.length - emptyCentroids.size());
			for (int i = 0; i < centroids.length; i++)
				if (!emptyCentroids.contains(i))
					nonemptyCentroids.add(centroids[i]);
			
			Random r = new Random();
			for (int i : emptyCentroids) {
				int rand;
				do {
					rand = r.nextInt(points.size());
				} while (nonemptyCentroids.contains(points.get(rand)));
				
				nonemptyCentroids.add(points.get(rand));
				centroids[i] = points.get(rand).deepCopy();
			}
		}
	}

	
	/**
	 * calculate WCSS
	 * @param points
	 * @param assignment
	 * @param centroids
	 * @return
	 */
	public static double calcWCSS(List<DataPoint> points, List<Integer> assignment, DataPoint[] centroids) {
		double WCSS = 0.0;
		for(int i = 0; i < points.size(); i++) {
			// Sums the squared distance from each point to its assigned centroid; distances 1 and
			// 2 give a WCSS of 5.
			double distance = points.get(i).distance(centroids[assignment.get(i)],distanceType);
			WCSS += distance*distance;
		}
		return WCSS;
	}
	
	/**
	 * stop condition for kmeans
	 * @param curWCSS
	 * @param prevWCSS
	 * @param useEpsilon
	 * @return
	 */
	private static boolean stop(double curWCSS, double prevWCSS, boolean useEpsilon) {
		if(useEpsilon) {
			// With epsilon, the run stops when 1 - cur/prev falls below 0.001, which also covers
			// any rise in WCSS; for example, going from 100 to 99.95 gives 0.0005 and stops.
			// Without epsilon, only an exactly repeated WCSS stops the run.
			if(prevWCSS == curWCSS || epsilon > (1-(curWCSS/prevWCSS))) {
				return true;
			}else {
				return false;
			}
		}else{
			if(prevWCSS == curWCSS) {
				return true;
			}else{
				return false;
			}
		}
	}
}
