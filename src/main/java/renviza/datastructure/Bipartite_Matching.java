package renviza.datastructure;

/**
 * Maximum-weight one-to-one matching between n left nodes and m right nodes (Hungarian method).
 */
public class Bipartite_Matching {

	private int numLeft;
	private int numRight;
	private double[][] weights;

	public Bipartite_Matching(int numLeft, int numRight) {
		this.numLeft = numLeft;
		this.numRight = numRight;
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
		int n = Math.max(numLeft, numRight);
		// square cost matrix, 1-based: cost = -weight, padding rows/columns cost 0
		double[] u = new double[n + 1], v = new double[n + 1];
		int[] p = new int[n + 1], way = new int[n + 1];
		for (int i = 1; i <= n; i++) {
			p[0] = i;
			int j0 = 0;
			double[] minv = new double[n + 1];
			boolean[] used = new boolean[n + 1];
			java.util.Arrays.fill(minv, Double.POSITIVE_INFINITY);
			do {
				used[j0] = true;
				int i0 = p[j0], j1 = 0;
				double delta = Double.POSITIVE_INFINITY;
				for (int j = 1; j <= n; j++) {
					if (!used[j]) {
						double cur = cost(i0 - 1, j - 1) - u[i0] - v[j];
						if (cur < minv[j]) {
							minv[j] = cur;
							way[j] = j0;
						}
						if (minv[j] < delta) {
							delta = minv[j];
							j1 = j;
						}
					}
				}
				for (int j = 0; j <= n; j++) {
					if (used[j]) {
						u[p[j]] += delta;
						v[j] -= delta;
					} else {
						minv[j] -= delta;
					}
				}
				j0 = j1;
			} while (p[j0] != 0);
			do {
				int j1 = way[j0];
				p[j0] = p[j1];
				j0 = j1;
			} while (j0 != 0);
		}
		int[] matches = new int[numLeft];
		java.util.Arrays.fill(matches, -1);
		for (int j = 1; j <= numRight; j++) {
			if (p[j] >= 1 && p[j] <= numLeft) {
				matches[p[j] - 1] = j - 1;
			}
		}
		return matches;
	}

	private double cost(int left, int right) {
		return left < numLeft && right < numRight ? -weights[left][right] : 0.0;
	}
}
