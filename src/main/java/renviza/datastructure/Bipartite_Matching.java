package renviza.datastructure;

import java.util.Arrays;

/**
 * Maximum-weight one-to-one matching between n left nodes and m right nodes (Hungarian method).
 */
public class Bipartite_Matching {

	private double[][] weights;

	public Bipartite_Matching(int numLeft, int numRight) {
		this.weights = new double[numLeft][numRight];
	}

	public void setWeight(int left, int right, double weight) {
		weights[left][right] = weight;
	}

	/**
	 * matches[i] is the right node paired with left node i, or -1 when there are more left nodes
	 * than right ones and i is left over. The sum of the weights of the pairs is the largest.
	 */
	public int[] getMatching() {
		int[] matches = new int[weights.length];
		Arrays.fill(matches, -1);
		if (weights.length == 0 || weights[0].length == 0) {
			return matches;
		}
		for (int[] pair : HungarianAlgorithm.hgAlgorithm(weights, "max")) {
			matches[pair[0]] = pair[1];
		}
		return matches;
	}
}
