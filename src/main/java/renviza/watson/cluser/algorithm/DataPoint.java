/*
 * Common contract for clustering points: distances, dimension, copies, and in-place reset, add and
 * divid used to average centroids.
 */
package renviza.watson.cluser.algorithm;

public interface DataPoint extends Comparable<DataPoint> {
	public double distance(DataPoint d);
	public double distance(DataPoint d, String distanceType);
	public int getDimension();
	public DataPoint deepCopy();
	public DataPoint zeroPoint();
	public void reset();
	public void add(DataPoint point);
	public void divid(int k);
}
