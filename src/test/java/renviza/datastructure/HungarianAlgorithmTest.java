package renviza.datastructure;

import static org.junit.Assert.assertEquals;

import java.util.Random;

import org.junit.Test;

public class HungarianAlgorithmTest {
	// the best total over all ways to pair every row of the smaller side, by trying them all
	static double best(double[][] m, int row, boolean[] used, boolean max) {
		if (row == m.length)
			return 0;
		double best = max ? Double.NEGATIVE_INFINITY : Double.POSITIVE_INFINITY;
		for (int j = 0; j < m[0].length; j++) {
			if (used[j])
				continue;
			used[j] = true;
			double v = m[row][j] + best(m, row + 1, used, max);
			used[j] = false;
			best = max ? Math.max(best, v) : Math.min(best, v);
		}
		return best;
	}

	static double total(double[][] m, int[][] assignment) {
		boolean[] rows = new boolean[m.length], cols = new boolean[m[0].length];
		double sum = 0;
		for (int[] pair : assignment) {
			assertEquals(false, rows[pair[0]] || cols[pair[1]]);
			rows[pair[0]] = cols[pair[1]] = true;
			sum += m[pair[0]][pair[1]];
		}
		return sum;
	}

	@Test
	public void assignmentIsOptimalOnSquareAndRectangularMatrices() {
		Random random = new Random(7);
		for (int[] shape : new int[][] {{4, 4}, {3, 6}, {6, 3}, {1, 5}}) {
			double[][] m = new double[shape[0]][shape[1]];
			for (double[] row : m)
				for (int j = 0; j < row.length; j++)
					row[j] = random.nextInt(20);
			double[][] wide = m.length <= m[0].length ? m : new double[m[0].length][m.length];
			for (int i = 0; wide != m && i < m.length; i++)
				for (int j = 0; j < m[0].length; j++)
					wide[j][i] = m[i][j];
			for (String type : new String[] {"min", "max"}) {
				int[][] assignment = HungarianAlgorithm.hgAlgorithm(m, type);
				assertEquals(Math.min(shape[0], shape[1]), assignment.length);
				assertEquals(best(wide, 0, new boolean[wide[0].length], type.equals("max")), total(m, assignment), 1e-9);
			}
		}
	}
}
