package renviza.watson.cluser.algorithm;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;

import org.junit.Test;

public class KMeansTest {

	/**
	 * Three well separated groups come out as three clusters, each holding exactly one group.
	 * k-means++ seeding draws from an unseeded Random, and about one restart in 40 ends in a
	 * local minimum, so ten restarts make the best one reliable.
	 */
	@Test
	public void separatesThreeGroups() {
		double[][] centers = {{0, 0}, {10, 0}, {0, 10}};
		Random rnd = new Random(4);
		List<DataPoint> points = new ArrayList<>();
		for (int i = 0; i < 30; i++) {
			double[] c = centers[i % 3];
			points.add(new DenseDataPoint(new double[] {c[0] + rnd.nextGaussian(), c[1] + rnd.nextGaussian()}));
		}
		KMeans.distanceType = "euclidean";
		DataPoint[] centroids = KMeans.KMeansClustering(points, 3, 10, true, true);
		List<Integer> assignment = KMeans.assignmentStep(points, centroids);
		HashSet<Integer> labels = new HashSet<>();
		for (int i = 0; i < 30; i++) {
			assertEquals(assignment.get(i % 3), assignment.get(i));
			labels.add(assignment.get(i));
		}
		assertEquals(3, labels.size());
	}

	/**
	 * Groups of identical points bring WCSS to exactly 0; the epsilon stop must still end the run.
	 */
	@Test(timeout = 10000)
	public void stopsWhenClustersAreExact() {
		List<DataPoint> points = new ArrayList<>();
		for (int i = 0; i < 6; i++)
			points.add(new DenseDataPoint(new double[] {i % 2 * 10, 0}));
		KMeans.distanceType = "euclidean";
		DataPoint[] centroids = KMeans.KMeansClustering(points, 2, 1, true, true);
		assertEquals(0.0, KMeans.calcWCSS(points, KMeans.assignmentStep(points, centroids), centroids), 0);
	}
}
