/*
 * Stores a point as a plain double array and implements the k-means vector operations on it.
 * reset, add and divid change the array in place, so a centroid can be rebuilt as the mean of its
 * members. Distances go to DistanceUtils, and ordering, equality and hashing all work from the
 * coordinate values.
 */
package renviza.watson.cluser.algorithm;

import java.util.Arrays;

public class DenseDataPoint implements DataPoint {
	/**
	 * The constructor keeps the caller's array itself, so in-place updates show through any other
	 * reference to that array.
	 */
	double[] values;
	
	public DenseDataPoint(double[] v) {
		this.values = v;
	}
	
	public double distance(DataPoint d) {
		return this.distance(d, "euclidean");
	}
	
	public double distance(DataPoint d, String type) {
		DenseDataPoint dd = (DenseDataPoint) d;
		double[] d_values = dd.getValues();
		// Any type string starting with "e" selects Euclidean distance, and every other string
		// selects cosine distance.
		if (type.startsWith("e"))
			return DistanceUtils.euclideanDistance(values, d_values);
		else
			return DistanceUtils.cosineDistance(values, d_values);
		
	}
	
	public double[] getValues() {
		return values;
	}
	
	@Override
	public int getDimension() {
		return values.length;
	}
	
	@Override
	public DataPoint deepCopy() {
		double[] copy_values = new double[this.values.length];
		for (int i = 0; i < this.values.length; i++)
			copy_values[i] = this.values[i];
		return new DenseDataPoint(copy_values);
	}
	
	@Override
	public DataPoint zeroPoint() {
		double[] copy_values = new double[this.values.length];
		Arrays.fill(copy_values, 0);
		return new DenseDataPoint(copy_values);
	}
	
	@Override
	public void reset() {
		for (int i = 0; i < values.length; i++)
			values[i] = 0;
	}
	
	@Override
	public void add(DataPoint point) {
		DenseDataPoint p = (DenseDataPoint) point;
		double[] p_values = p.getValues();
		// Loops over the other point's length, so both points are expected to have the same
		// dimension.
		for (int i = 0; i < p_values.length; i++)
			values[i] += p_values[i];
	}
	
	@Override
	public void divid(int factor) {
		for (int i = 0; i < values.length; i++)
			values[i] /= factor;
	}
	
	public String toString() {
		String line = "";
		for (int i = 0; i < values.length; i++)
			line += " " + values[i];
		return line.trim();
	}
	
	public int hashCode() {
		return this.toString().hashCode();
	}
	
	public boolean equals(Object point) {
		DenseDataPoint p = (DenseDataPoint) point;
		double[] p_values = p.getValues();
		if (p_values.length != values.length) return false;
		for (int i = 0; i < p_values.length; i++)
			if (values[i] != p_values[i]) return false;
		return true;
	}

	@Override
	public int compareTo(DataPoint o) {
		// Points of different length sort shorter first; otherwise the first differing coordinate
		// decides, so (1, 5) sorts before (2, 0).
		if (this.equals(o)) return 0;
		double[] o_values = ((DenseDataPoint) o).getValues();
		if (values.length != o_values.length) return values.length < o_values.length ? -1 : 1;
		for (int i = 0; i < values.length; i++) {
			int c = Double.compare(values[i], o_values[i]);
			if (c != 0) return c;
		}
		return 0;
	}
}
