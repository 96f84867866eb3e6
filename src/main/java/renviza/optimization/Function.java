package renviza.optimization;

/**
 * A function of length() real variables, to be minimised by Powell.
 */
public abstract class Function {

	/**
	 * The value at point x, whose length is length().
	 */
	protected abstract double eval(double[] x);

	/**
	 * The number of variables.
	 */
	public abstract int length();
}
