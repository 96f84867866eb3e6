/*
 * Element-wise helpers on DoubleVector and DoubleMatrix: a guarded logarithm, average and spread
 * statistics, a scaling step that uses those statistics, and in-place random zeroing of
 * activations.
 */
package renviza.watson.math;

import java.util.Random;

public class MathUtils {
	public static DoubleVector logVector(DoubleVector input){
		// A new vector is returned and the input is left as it was.
		DoubleVector log = new DoubleVector(input.getDimension());
		for (int col = 0; col < log.getDimension(); col++) {
			log.set(col, guardLogarithm(input.get(col)));
		}
		return log;
	}

	public static double guardLogarithm(double input) {
		// The result is always finite: non-finite input gives 0 and non-positive input gives -10,
		// so 0 maps to -10 and e maps to 1.
		if (Double.isNaN(input) || Double.isInfinite(input)) {
			return 0.0;
		} else if (input <= 0.0 || input <= -0.0) { // -0.0 <= 0.0 == true
			return -10.0;
		} else {
			return Math.log(input);
		}
	}

	public static double getAverage(DoubleVector m) {
		double sum = 0.0;
		for (int i = 0; i < m.getDimension(); i++) {
			sum += m.get(i);
		}
		// An empty vector gives 0/0, which is NaN.
		return sum / m.getDimension();
	}

	public static double getStandardDeviation(DoubleVector m) {

		double largestValue = Double.NEGATIVE_INFINITY;
		double smallestValue = Double.POSITIVE_INFINITY;

		for (int i = 0; i < m.getDimension(); i++) {
			double value = m.get(i);
			if (value > largestValue) {
				largestValue = value;
			}
			if (value < smallestValue) {
				smallestValue = value;
			}
		}

		// The result is the gap between the largest and smallest entry, so [2,7,4] gives 5.
		return largestValue - smallestValue;
	}

	public static double normalizeData(double x, double average,
									   double standardDeviation) {
		// A zero spread would divide by zero, so the value is only centred: x=5 with average 3
		// gives 2.
		if (standardDeviation == 0) {
			standardDeviation = 1.0;
		}
		return (x - average) / standardDeviation;
	}
	
	public static void dropout(Random rnd, DoubleMatrix activations, double p){
		for (int row = 0; row < activations.getRowSize(); row++) {
			for (int col = 0; col < activations.getColumnSize(); col++) {
				// nextDouble lies in [0,1), so each entry is zeroed with probability about p, and
				// p>=1 zeroes every entry.
				if(rnd.nextDouble() <= p) {
					activations.set(row, col, 0);
				}
			}
		}
	}
}
