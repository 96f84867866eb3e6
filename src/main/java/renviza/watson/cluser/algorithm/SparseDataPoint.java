/*
 * Stores a point as a map from coordinate index to value, where an absent index means zero, and
 * implements the k-means vector operations on that map. Distances go to the map versions in
 * DistanceUtils, and equality, hashing and ordering all compare the "index:value" text that
 * toString produces.
 */
package renviza.watson.cluser.algorithm;

import java.util.Map;
import java.util.TreeMap;

public class SparseDataPoint implements DataPoint {
	Map<Integer, Double> values_map;
	/**
	 * Only getDimension reports this value; distances and arithmetic work from the map keys.
	 */
	int dimension;
	
	public SparseDataPoint(Map<Integer, Double> values_map, int d) {
		this.values_map = values_map;
		this.dimension = d;
	}
	
	@Override
	public double distance(DataPoint d) {
		return this.distance(d, "euclidean");
	}
	
	@Override
	public double distance(DataPoint d, String type) {
		SparseDataPoint p = (SparseDataPoint) d;
		Map<Integer, Double> p_values_map = p.values_map;
		if (type.startsWith("e"))
			return DistanceUtils.euclideanDistance(this.values_map, p_values_map);
		else
			return DistanceUtils.cosineDistance(this.values_map, p_values_map);
	}

	@Override
	public int getDimension() {
		return dimension;
	}

	@Override
	public DataPoint deepCopy() {
		Map<Integer, Double> new_values_map = new TreeMap<>();
		for (Integer key : values_map.keySet()) {
			double value = values_map.get(key);
			new_values_map.put(key, value);
		}
		return new SparseDataPoint(new_values_map, dimension);
	}

	@Override
	public DataPoint zeroPoint() {
		return new SparseDataPoint(new TreeMap<Integer, Double>(), this.dimension);
	}

	@Override
	public void reset() {
		// Clearing the map makes the point all zeros.
		this.values_map.clear();
	}

	@Override
	public void add(DataPoint point) {
		SparseDataPoint p = (SparseDataPoint) point;
		Map<Integer, Double> p_values_map = p.values_map;
		// Keys present only in the other point are added, so the key set of the sum is the union
		// of both key sets.
		for (Integer key : p_values_map.keySet()) {
			double p_value = p_values_map.get(key);
			
			double cur_value = 0.0;
			if (values_map.containsKey(key))
				cur_value = values_map.get(key);
			
			values_map.put(key, cur_value+p_value);
		}
	}

	@Override
	public void divid(int factor) {
		// Replacing the value of an existing key is not a structural change, so updating the map
		// while walking its key set is allowed.
		for (Integer key : values_map.keySet()) {
			double value = values_map.get(key);
			value = value/factor;
			values_map.put(key, value);
		}
	}

	@Override
	public String toString() {
		String line = "";
		for (Integer key : values_map.keySet()) {
			double value = values_map.get(key);
			line += key + ":" + value + " ";
		}
		return line.trim();
	}
	
	@Override
	public int hashCode() {
		return this.toString().hashCode();
	}
	
	@Override
	public boolean equals(Object point) {
		SparseDataPoint p = (SparseDataPoint) point;
		return this.toString().equals(p.toString());
	}

	@Override
	public int compareTo(DataPoint o) {
		if (this.equals(o)) return 0;
		// Unequal points are ordered by their text, so "1:2.0" sorts before "3:1.0".
		return this.toString().compareTo(o.toString());
	}
	
}
