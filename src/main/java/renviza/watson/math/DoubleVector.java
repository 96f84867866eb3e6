package renviza.watson.math;

import java.io.Serializable;
import java.util.Arrays;

/**
 * Dense vector kept in one flat array, the 1d counterpart of DoubleMatrix.
 */
public class DoubleVector implements Serializable {

	private static final long serialVersionUID = 1L;
	private double[] vector;

	public DoubleVector(final int dimension) {
		this.vector = new double[dimension];
	}

	public DoubleVector(final int dimension, final double defaultValue) {
		this(dimension);
		Arrays.fill(this.vector, defaultValue);
	}

	/**
	 * The given array becomes the storage as is, so later writes to it show in this vector.
	 */
	public DoubleVector(final double[] vector) {
		this.vector = vector;
	}

	/**
	 * Concatenation: the values of first followed by those of second.
	 */
	public DoubleVector(final DoubleVector first, final DoubleVector second) {
		this(first.getDimension() + second.getDimension());
		System.arraycopy(first.vector, 0, this.vector, 0, first.getDimension());
		System.arraycopy(second.vector, 0, this.vector, first.getDimension(), second.getDimension());
	}

	public double get(final int index) {
		return this.vector[index];
	}

	public void set(final int index, final double value) {
		this.vector[index] = value;
	}

	public int getDimension() {
		return this.vector.length;
	}

	/**
	 * Returns the backing array itself, so writes to it change this vector.
	 */
	public double[] toArray() {
		return this.vector;
	}

	public DoubleVector deepCopy() {
		return new DoubleVector(Arrays.copyOf(this.vector, this.vector.length));
	}

	public void inplaceAdd(final DoubleVector other) {
		for (int i = 0; i < this.vector.length; i++) {
			this.vector[i] += other.get(i);
		}
	}

	public void inplaceMultiply(final double factor) {
		for (int i = 0; i < this.vector.length; i++) {
			this.vector[i] *= factor;
		}
	}

	@Override
	public String toString() {
		return Arrays.toString(this.vector);
	}
}
