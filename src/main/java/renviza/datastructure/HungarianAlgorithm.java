package renviza.datastructure;

import java.util.Arrays;

/**
 * The Hungarian method for the assignment problem on a rectangular matrix.
 */
public class HungarianAlgorithm {

	/**
	 * Pairs rows with columns so that the total of the chosen cells is least ("min") or greatest
	 * ("max"). Returns min(rows, columns) pairs {row, column}; a row or column is used at most once.
	 */
	public static int[][] hgAlgorithm(double[][] array, String sumType) {
		boolean transposed = array.length > array[0].length;
		int n = transposed ? array[0].length : array.length;
		int m = transposed ? array.length : array[0].length;
		double maxWeight = Double.NEGATIVE_INFINITY;
		for (double[] row : array)
			for (double value : row)
				maxWeight = Math.max(maxWeight, value);
		// cost[i][j], 1-based, with n <= m
		double[][] cost = new double[n + 1][m + 1];
		for (int i = 1; i <= n; i++) {
			for (int j = 1; j <= m; j++) {
				double value = transposed ? array[j - 1][i - 1] : array[i - 1][j - 1];
				cost[i][j] = sumType.equalsIgnoreCase("max") ? maxWeight - value : value;
			}
		}
		// row and column potentials; match[j] is the row assigned to column j
		double[] u = new double[n + 1], v = new double[m + 1];
		int[] match = new int[m + 1], way = new int[m + 1];
		for (int i = 1; i <= n; i++) {
			match[0] = i;
			int j0 = 0;
			double[] minv = new double[m + 1];
			boolean[] used = new boolean[m + 1];
			Arrays.fill(minv, Double.POSITIVE_INFINITY);
			do {
				used[j0] = true;
				int i0 = match[j0], j1 = 0;
				double delta = Double.POSITIVE_INFINITY;
				for (int j = 1; j <= m; j++) {
					if (used[j])
						continue;
					double cur = cost[i0][j] - u[i0] - v[j];
					if (cur < minv[j]) {
						minv[j] = cur;
						way[j] = j0;
					}
					if (minv[j] < delta) {
						delta = minv[j];
						j1 = j;
					}
				}
				for (int j = 0; j <= m; j++) {
					if (used[j]) {
						u[match[j]] += delta;
						v[j] -= delta;
					} else {
						minv[j] -= delta;
					}
				}
				j0 = j1;
			} while (match[j0] != 0);
			do {
				int j1 = way[j0];
				match[j0] = match[j1];
				j0 = j1;
			} while (j0 != 0);
		}
		int[][] assignment = new int[n][2];
		for (int j = 1; j <= m; j++) {
			if (match[j] == 0)
				continue;
			int i = match[j] - 1;
			assignment[i][0] = transposed ? j - 1 : i;
			assignment[i][1] = transposed ? i : j - 1;
		}
		return assignment;
	}
}
