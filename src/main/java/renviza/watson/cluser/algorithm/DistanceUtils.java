/*
 * Computes Euclidean and cosine measures between vectors held either as dense arrays or as sparse
 * index-to-value maps. The sparse versions walk the union of both key sets and read a missing key
 * as zero, so they give the same result as the dense versions would give on the expanded vectors.
 */
package renviza.watson.cluser.algorithm;

import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class DistanceUtils {
	public static double euclideanDistance(double[] x, double[] y) {
		double sum = 0.0;
		// Iterates over x's length, so y must be at least as long as x.
		for (int i = 0; i < x.length; i++)
			sum += (x[i]-y[i])*(x[i]-y[i]);
		return Math.sqrt(sum);
	}
	
	public static double euclideanDistance(Map<Integer, Double> x, Map<Integer, Double> y) {
		Set<Integer> allKeys = new TreeSet<>();
		allKeys.addAll(x.keySet());
		allKeys.addAll(y.keySet());
		
		double sum = 0.0;
		for (Integer key : allKeys) {
			double x_value = 0;
			if (x.containsKey(key)) x_value = x.get(key);
			double y_value = 0;
			if (y.containsKey(key)) y_value = y.get(key);
			
			double diff = x_value - y_value;
			sum += diff * diff;
		}
		
		return Math.sqrt(sum);
	}
	
	public static double cosineSimilarity(double[] v1, double[] v2) {
		double inner = 0.0, l2 = 0.0, l1 = 0.0;
		for (int i = 0; i < v1.length; i++) {
			l1 += v1[i] * v1[i];
			l2 += v2[i] * v2[i];
			inner += v1[i] * v2[i];
		}
		l1 = Math.sqrt(l1);
		l2 = Math.sqrt(l2);
		// A zero-norm vector has no direction, so similarity is reported as 0 instead of dividing
		// by zero.
		if(l1==0.0 | l2==0.0) return 0;
		double similarity = inner / l1 / l2;
		return similarity;
	}
	
	public static double cosineDistance(double[] v1, double[] v2) {
		double inner = 0.0, l2 = 0.0, l1 = 0.0;
		for (int i = 0; i < v1.length; i++) {
			l1 += v1[i] * v1[i];
			l2 += v2[i] * v2[i];
			inner += v1[i] * v2[i];
		}
		l1 = Math.sqrt(l1);
		l2 = Math.sqrt(l2);
		// Distance 1 for a zero vector matches the similarity of 0 that cosineSimilarity uses.
		if(l1==0.0 | l2==0.0) return 1;
		double similarity = inner / l1 / l2;
		// For (1, 0) and (1, 1): the inner product is 1 and the norms are 1 and about 1.414, so
		// similarity is about 0.707 and distance about 0.293.
		return 1 - similarity;
	}
	
	public static double cosineDistance(Map<Integer, Double> x, Map<Integer, Double> y) {
		Set<Integer> allKeys = new TreeSet<>();
		allKeys.addAll(x.keySet());
		allKeys.addAll(y.keySet());
		
		double inner = 0.0, l2 = 0.0, l1 = 0.0;
		for (Integer key : allKeys) {
			double x_value = 0;
			if (x.containsKey(key)) x_value = x.get(key);
			double y_value = 0;
			if (y.containsKey(key)) y_value = y.get(key);
			
			l1 += x_value * x_value;
			l2 += y_value * y_value;
			inner += x_value * y_value;
		}
		l1 = Math.sqrt(l1);
		l2 = Math.sqrt(l2);
		if(l1==0.0 | l2==0.0) return 1;
		double similarity = inner / l1 / l2;
		return 1 - similarity;
	}
}
