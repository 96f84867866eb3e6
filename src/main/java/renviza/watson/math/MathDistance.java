/*
 * Distance and similarity measures between two double vectors. Each walks both arrays up to the
 * first array's length, so the second must be at least as long. The DoubleVector overloads convert
 * with toArray and delegate to the array versions, and cosine distance is one minus cosine
 * similarity.
 */
package renviza.watson.math;

public class MathDistance {
	public static double CosionSimilarity(double[] vec1, double[] vec2)
	{
		double dotProduct = 0;
		double lengthSquaredp1 = 0;
		double lengthSquaredp2 = 0;
		// Both squared lengths and the dot product are gathered in a single pass.
		for (int i = 0; i < vec1.length; i++)
		{
			lengthSquaredp1 += vec1[i] * vec1[i];
			lengthSquaredp2 += vec2[i] * vec2[i];
			dotProduct += vec1[i] * vec2[i];
		}
		double denominator = Math.sqrt(lengthSquaredp1) * Math.sqrt(lengthSquaredp2);
		// Rounding can push the dot product slightly above the length product, so raising the
		// denominator keeps the result at most 1.
		if (denominator < dotProduct) {
			denominator = dotProduct;
		}
		// A zero-length vector yields similarity 0 instead of a division by zero, so its cosine
		// distance is 1.
		if (denominator == 0.) {
			return 0;
		}
		return dotProduct / denominator;
	}

	public static double CosineDistance(double[] vec1, double[] vec2) {
		double similarity = CosionSimilarity(vec1, vec2);
		return 1.0 - similarity;
	}

	public static double CosineDistance(DoubleVector vec1, DoubleVector vec2) {
		return CosineDistance(vec1.toArray(), vec2.toArray());
	}

	public static double EuclidianDistance(double[] vec1, double[] vec2)
	{
		double sum = 0;
		int length = vec1.length;
		for (int i = 0; i < length; i++)
		{
			double diff = vec2[i] - vec1[i];
			sum += diff*diff;
		}
		return Math.sqrt(sum);
	}

	public static double EuclidianDistance(DoubleVector vec1, DoubleVector vec2) {
		return EuclidianDistance(vec1.toArray(), vec2.toArray());
	}

	public double ManhattanDistance(double[] vec1, double[] vec2)
	{
		double sum = 0;
		int length = vec1.length;
		for (int i = 0; i < length; i++)
		{
			sum += Math.abs(vec1[i] - vec2[i]);
		}
		return sum;
	}

	public double ManhattanDistance(DoubleVector vec1, DoubleVector vec2) {
		return ManhattanDistance(vec1.toArray(), vec2.toArray());
	}

	public double HammingDistance(double[] vec1, double[] vec2)
	{
		double sum = 0;
		int length = vec1.length;
		for (int i = 0; i < length; i++)
		{
			// Only exact inequality counts, so [1,2,3] against [1,5,3] gives 1.
			if (vec1[i] != vec2[i]) {
				sum += 1;
			}
		}
		return sum;
	}
}
