package renviza.optimization;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PowellTest {

	/**
	 * A curved valley (Rosenbrock) needs the direction set to adapt: the minimum (1, 1) is reached
	 * from (-1.2, 1) and left in the given array.
	 */
	@Test
	public void findsMinimumOfCurvedValley() {
		double[] x = {-1.2, 1.0};
		new Powell(new Function() {
			@Override
			protected double eval(double[] p) {
				return 100 * Math.pow(p[1] - p[0] * p[0], 2) + Math.pow(1 - p[0], 2);
			}

			@Override
			public int length() {
				return 2;
			}
		}, x, 1e-12);
		assertEquals(1.0, x[0], 1e-3);
		assertEquals(1.0, x[1], 1e-3);
	}
}
