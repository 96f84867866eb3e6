/*
 * A dense matrix of doubles kept in one flat row-major array, where element (row, col) sits at row
 * * numColumns + col. Constructors fill that array from a constant, a Random, a 2D array or
 * vectors, and every accessor goes through getIndex. Arithmetic methods either build a new matrix
 * or, in the inplace variants, overwrite this one's storage. The static helpers handle index
 * conversion, 2D sliding-window sums and 180-degree rotation; convnFull zero-pads its input and
 * then hands it to convolutionValid, which adds its sums into an output matrix the caller
 * supplies.
 */
package renviza.watson.math;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import renviza.util.NumUtils;

public class DoubleMatrix implements Serializable {

	private static final long serialVersionUID = 1L;
	/**
	 * Flat storage of length rows * columns; with 3 columns, element (1, 2) is at index 1 * 3 + 2
	 * = 5.
	 */
	private double[] matrix;
	private int numRows;
	private int numColumns;

	public DoubleMatrix(final int rows, final int columns) {
		this.numRows = rows;
		this.numColumns = columns;
		// Java zero-initialises the new array, so the plain constructor gives an all-zero matrix.
		this.matrix = new double[columns * rows];
	}
	
	public DoubleMatrix(final int rows, final int columns, final double defaultValue) {
		this(rows, columns);
		Arrays.fill(this.matrix, defaultValue);
	}

	public DoubleMatrix(final int rows, final int columns, final double[] matrix) {
		this.numRows = rows;
		this.numColumns = columns;
		// The array is kept as given, so later writes through either reference are seen by both,
		// and get and set only map correctly when its length is rows * columns.
		this.matrix = matrix;
	}
	
	public DoubleMatrix(final int rows, final int columns, final Random rand) {
		this(rows, columns);
		for(int i = 0; i < matrix.length; i++) {
			// Each element is drawn from nextDouble, so it lies in [0, 1).
			matrix[i] = rand.nextDouble();
		}
	}
	
	public DoubleMatrix(final int rows, final int columns, final Random rand, final double range) {
		this(rows, columns);
		for(int i = 0; i < matrix.length; i++) {
			matrix[i] = NumUtils.randomWeight(range, rand);
		}
	}

	public DoubleMatrix(final double[][] matrix) {
		// The column count comes from the first row only, so shorter later rows leave trailing
		// zeros, and an empty outer array fails at matrix[0].
		this(matrix.length, matrix[0].length);
		for (int row = 0; row < matrix.length; row++) {
			for (int col = 0; col < matrix[row].length; col++) {
				set(row, col, matrix[row][col]);
			}
		}
	}
	
	public DoubleMatrix(final List<DoubleVector> vec) {
		// Each vector becomes one row and the column count comes from the first vector, so an
		// empty list fails at get(0).
		this(vec.size(), vec.get(0).getDimension());
		int row = 0;
		for (final DoubleVector value : vec) {
			for (int col = 0; col < value.getDimension(); col++) {
				set(row, col, value.get(col));
			}
			row++;
		}
	}

	public DoubleMatrix(final DoubleVector[] vectorArray) {
		this(Arrays.asList(vectorArray));
	}
	
	public DoubleMatrix(final DoubleVector vec) {
		// Produces a single-row 1 x n matrix, with n the vector's dimension.
		this.matrix = vec.toArray();
		this.numRows = 1;
		this.numColumns = matrix.length;
	}
	
	public DoubleMatrix deepCopy() {
		// Copying through toArray builds a fresh 2D array, so the copy has its own storage.
		return new DoubleMatrix(this.toArray());
	}

	public boolean isEmpty() {

		// Only a null backing array counts as empty; a 0 x 0 matrix built by the size constructors
		// returns false.
		if (matrix == null) {
			return true;
		}

		return false;
	}

	public double get(final int row, final int col) {
		return this.matrix[getIndex(row, col, this.numColumns)];
	}

	public void set(final int row, final int col, final double value) {
		this.matrix[getIndex(row, col, this.numColumns)] = value;
	}

	public int getColumnSize() {
		return this.numColumns;
	}

	public int getRowSize() {
		return this.numRows;
	}

	public double[][] toArray() {
		final double[][] mat = new double[getRowSize()][getColumnSize()];
		for (int col = 0; col < getColumnSize(); col++) {
			for (int row = 0; row < getRowSize(); row++) {
				mat[row][col] = get(row, col);
			}
		}
		return mat;
	}

	public double[] getArray() {
		// Returns the backing array itself, so writes to it change this matrix.
		return this.matrix;
	}

	public DoubleVector getDoubleVector() {
		// The vector is built over the flat row-major array, so rows are laid end to end.
		return new DoubleVector(this.matrix);
	}

	public DoubleMatrix add(final DoubleMatrix other) {

		// Iteration follows this matrix's shape, so other must have at least as many rows and
		// columns.
		final DoubleMatrix m = new DoubleMatrix(this.numRows, this.numColumns);

		for (int i = 0; i < this.numRows; i++) {
			for (int j = 0; j < this.numColumns; j++) {
				m.set(i, j, this.matrix[getIndex(i, j, this.numColumns)] + other.get(i, j));
			}
		}

		return m;
	}
	
	public void inplaceAdd(final double scalar) {
		for (int i = 0; i < this.numRows; i++) {
			for (int j = 0; j < this.numColumns; j++) {
				double value = get(i, j);
				set(i, j, value + scalar);
			}
		}
	}
	
	public void inplaceAdd(final DoubleMatrix other) {
		for (int i = 0; i < this.numRows; i++) {
			for (int j = 0; j < this.numColumns; j++) {
				double value = get(i, j) + other.get(i, j);
				set(i, j, value);
			}
		}
	}
	
	/**
	 * Computes amount minus each element, the reverse of subtract(double): with amount 1 and
	 * element 0.3 the result is 0.7.
	 */
	public DoubleMatrix subtractBy(final double amount) {
		final double[] result = new double[this.numRows * this.numColumns];
		for (int i = 0; i < this.matrix.length; i++) {
			result[i] = amount - this.matrix[i];
		}
	
		return new DoubleMatrix(numRows, numColumns, result);
	}
	
	public DoubleMatrix subtract(final double amount) {
		final double[] result = new double[this.numRows * this.numColumns];
		for (int i = 0; i < this.matrix.length; i++) {
			result[i] = this.matrix[i] - amount;
		}
	
		return new DoubleMatrix(numRows, numColumns, result);
	}
	
	public DoubleMatrix subtract(final DoubleMatrix other) {

		final DoubleMatrix m = new DoubleMatrix(this.numRows, this.numColumns);

		for (int i = 0; i < this.numRows; i++) {
			for (int j = 0; j < this.numColumns; j++) {
				m.set(i, j, this.matrix[getIndex(i, j, this.numColumns)] - other.get(i, j));
			}
		}

		return m;
	}

	public DoubleMatrix multiply(final double scalar) {
		final double[] result = new double[this.numRows * this.numColumns];
		for (int i = 0; i < this.matrix.length; i++) {
			result[i] = this.matrix[i] * scalar;
		}

		return new DoubleMatrix(numRows, numColumns, result);
	}
	
	public void inplaceMultiply(final double factor) {
		for (int i = 0; i < this.matrix.length; i++) {
			this.matrix[i] *= factor;
		}
	}

	/**
	 * Multiplies an m x n matrix by an n x p one to give m x p; other is read for rows 0 to n - 1,
	 * so its row count should equal this column count.
	 */
	public DoubleMatrix multiply(final DoubleMatrix other) {

		final int m = this.numRows;
		final int n = this.numColumns;
		final int p = other.getColumnSize();
		
		final DoubleMatrix matrix = new DoubleMatrix(m, p);
		
		// The k loop runs outermost, so each result cell builds up its dot product across n
		// passes, starting from the zero-filled new matrix.
		for (int k = 0; k < n; k++) {
			for (int i = 0; i < m; i++) {
				for (int j = 0; j < p; j++) {
					matrix.set(i, j, matrix.get(i, j) + get(i, k) * other.get(k, j));
				}
			}
		}

		return matrix;
	}
	
	/**
	 * Multiplies matching cells (a Hadamard product) and needs other to be at least this matrix's
	 * size.
	 */
	public DoubleMatrix multiplyElementWise(final DoubleMatrix other) {
		final DoubleMatrix matrix = new DoubleMatrix(this.numRows, this.numColumns);
		for (int i = 0; i < numRows; i++) {
			for (int j = 0; j < numColumns; j++) {
				matrix.set(i, j, this.get(i, j) * other.get(i, j));
			}
		}
		
		return matrix;
	}
	
	/**
	 * Computes A v: v needs at least getColumnSize() entries and the result has one entry per row.
	 */
	public DoubleVector multiplyVectorRow(final DoubleVector v) {
		final DoubleVector vector = new DoubleVector(getRowSize());
		for (int row = 0; row < this.numRows; ++row) {
			double sum = 0.0;
			for (int col = 0; col < this.numColumns; ++col) {
				sum += matrix[getIndex(row, col, numColumns)]
						* v.get(col);
			}
			vector.set(row, sum);
		}
		return vector;
	}

	/**
	 * Calculate the vector multiplication column wise: v'A
	 */
	public DoubleVector multiplyVectorColumn(final DoubleVector v) {
		// The result has one entry per column, and v is indexed by row, so it needs at least
		// getRowSize() entries.
		final DoubleVector vector = new DoubleVector(getColumnSize());
		for (int col = 0; col < this.numColumns; ++col) {
			double sum = 0.0;
			for (int row = 0; row < this.numRows; ++row) {
				sum += matrix[getIndex(row, col, numColumns)]
						* v.get(row);
			}
			vector.set(col, sum);
		}
		return vector;
	}

	public DoubleMatrix divide(final DoubleMatrix other) {

		final DoubleMatrix m = new DoubleMatrix(this.numRows, this.numColumns);

		for (int i = 0; i < this.numRows; i++) {
			for (int j = 0; j < this.numColumns; j++) {
				// Double division never throws, so a zero divisor gives an infinity or NaN in that
				// cell.
				m.set(i, j, this.matrix[getIndex(i, j, this.numColumns)] / other.get(i, j));
			}
		}

		return m;
	}

	public DoubleMatrix divide(final double scalar) {
		final double[] result = new double[this.numRows * this.numColumns];
		for (int i = 0; i < this.matrix.length; i++) {
			result[i] = this.matrix[i] / scalar;
		}

		return new DoubleMatrix(numRows, numColumns, result);
	}

	public DoubleMatrix transpose() {

		// The result swaps the dimensions: a 2 x 3 matrix becomes 3 x 2.
		final DoubleMatrix m = new DoubleMatrix(this.numColumns, this.numRows);

		for (int i = 0; i < this.numRows; i++) {
			for (int j = 0; j < this.numColumns; j++) {
				m.set(j, i, this.matrix[getIndex(i, j, this.numColumns)]);
			}
		}

		return m;
	}

	public DoubleMatrix pow(final double x) {

		final double[] result = new double[this.numRows * this.numColumns];

		for (int i = 0; i < this.matrix.length; i++) {
			// An exponent of exactly 2 uses a plain product; any other exponent goes through
			// Math.pow, which gives NaN for a negative base with a fractional exponent.
			if (x == 2.0d) {
				result[i] = this.matrix[i] * this.matrix[i];
			} else {
				result[i] = Math.pow(this.matrix[i], x);
			}
		}

		return new DoubleMatrix(numRows, numColumns, result);
	}

	public double max(final int column) {
		// Starting at -Double.MAX_VALUE means a matrix with no rows returns that value.
		double max = -Double.MAX_VALUE;
		final int offset = getIndex(0, column, numColumns);
		for (int i = 0; i < getRowSize(); i++) {
			// row-major storage: step one full row per element of the column
			final double d = this.matrix[offset + i * numColumns];
			if (d > max) {
				max = d;
			}
		}

		return max;
	}

	public double min(final int column) {
		// Mirrors max: a matrix with no rows returns Double.MAX_VALUE.
		double min = Double.MAX_VALUE;
		final int offset = getIndex(0, column, numColumns);
		for (int i = 0; i < getRowSize(); i++) {
			final double d = this.matrix[offset + i * numColumns];
			if (d < min) {
				min = d;
			}
		}

		return min;
	}

	public double sum() {

		double s = 0.0;

		for (int i = 0; i < this.matrix.length; i++) {
			s += this.matrix[i];
		}

		return s;
	}

	public DoubleMatrix slice(final int row, final int col) {
		// Takes the top-left block: rows 0 to row - 1 and columns 0 to col - 1.
		return slice(0, row, 0, col);
	}

	public DoubleMatrix slice(final int row1, final int row2, final int col1, final int col2) {
		
		// Both ranges are half-open, so slice(1, 3, 0, 2) yields the 2 x 2 block of rows 1 and 2
		// and columns 0 and 1.
		final DoubleMatrix m = new DoubleMatrix(row2 - row1, col2 - col1);
		
		for (int row = row1; row < row2; row++) {
			for (int col = col1; col < col2; col++) {
				m.set(row - row1, col - col1, get(row, col));
			}
		}

		return m;
	}

	@Override
	public String toString() {

		final StringBuffer sb = new StringBuffer();
		sb.append(getRowSize() + "X" + getColumnSize() + "\n");
		for (int i = 0; i < this.numRows; i++) {
			String outString = "";
			for (int j = 0; j < this.numColumns; j++) {
				outString += get(i, j) + ", ";
			}
			// Trimming drops the trailing space, and the substring then drops the final comma;
			// with zero columns the string is empty and substring(0, -1) throws.
			outString = outString.trim();
			outString = outString.substring(0, outString.length() - 1);
			sb.append("[" + outString + "]\n");
		}
		return sb.toString().trim();
	}


	public String sizeToString() {
		return numRows + "x" + numColumns;
	}

	/**
	 * Row-major offset; getRow and getColumn invert it, so index 7 with 3 columns gives row 2 and
	 * column 1.
	 */
	public static int getIndex(final int row, final int col, final int numColumns) {
		return row * numColumns + col;
	}

	public static int getRow(final int index, final int numColumns) {
		return index / numColumns;
	}

	public static int getColumn(final int index, final int numColumns) {
		return index % numColumns;
	}
	
	/**
	 * Slides the kernel over inMap without flipping it and adds each window sum to the value
	 * already in outMap, so outMap needs zeros beforehand unless sums are meant to accumulate. For
	 * a 5 x 5 input and a 3 x 3 kernel, outMap should be 3 x 3 so that i + ki stays inside inMap.
	 */
	public static void convolutionValid(DoubleMatrix inMap, DoubleMatrix kernel, DoubleMatrix outMap) {
		for(int i = 0; i < outMap.getRowSize(); ++i) {
			for(int j = 0; j < outMap.getColumnSize(); ++j) {
				double sum = 0.0;
				for(int ki = 0; ki < kernel.getRowSize(); ++ki) {
					for(int kj = 0; kj < kernel.getColumnSize(); ++kj) {
						sum += inMap.get(i + ki, j + kj) * kernel.get(ki, kj);
					}
				}
				double value = outMap.get(i, j);
				outMap.set(i, j, sum + value);
			}
		}
	}
	
	public static void convnFull(DoubleMatrix matrix, DoubleMatrix kernel, DoubleMatrix outMap) {
		final int m = matrix.getRowSize();
		final int n = matrix.getColumnSize();
		final int km = kernel.getRowSize();
		final int kn = kernel.getColumnSize();
		// Pads with km - 1 zero rows and kn - 1 zero columns on each side: a 4 x 4 input with a 3
		// x 3 kernel becomes 8 x 8, and the valid pass over it fills a 6 x 6 outMap.
		DoubleMatrix extendMatrix = new DoubleMatrix(m + 2 * (km - 1), n + 2 * (kn - 1), 0.0);
		for(int i = 0; i < m; ++i) {
			for(int j = 0; j < n; ++j) {
				extendMatrix.set(i + km - 1, j + kn - 1, matrix.get(i, j));
			}
		}
		convolutionValid(extendMatrix, kernel, outMap);
	}
	
	public static DoubleMatrix rotate180(final DoubleMatrix oldMatrix) {
		// Works on a copy so the argument is left unchanged.
		DoubleMatrix newMatrix = oldMatrix.deepCopy();
		final int m = newMatrix.getRowSize();
		final int n = newMatrix.getColumnSize();
		// Reversing every row and then every column turns each element through 180 degrees, so
		// [[1,2],[3,4]] becomes [[4,3],[2,1]]; with an odd size the middle row or column stays in
		// place during the matching pass.
		for(int i = 0; i < m; ++i) {
			for(int j = 0; j < n/2; ++j) {
				double tmp = newMatrix.get(i, j);
				newMatrix.set(i, j, newMatrix.get(i, n - 1 - j));
				newMatrix.set(i, n - 1 - j, tmp);
			}
		}
		
		for(int j = 0; j < n; ++j) {
			for(int i = 0; i < m/2; ++i) {
				double tmp = newMatrix.get(i, j);
				newMatrix.set(i, j, newMatrix.get(m - 1 - i, j));
				newMatrix.set(m - 1 - i, j, tmp);
			}
		}
		
		return newMatrix;
	}
	
	public static void main(String[] args) {
		Random rnd = new Random();
		// Seeding from the clock gives a different random 4 x 4 input on each run, printed next to
		// its rotation.
		rnd.setSeed(System.currentTimeMillis());
		DoubleMatrix inMap = new DoubleMatrix(4, 4, rnd);
		DoubleMatrix result = DoubleMatrix.rotate180(inMap);
		System.out.println("inMap:" + "\n" + inMap);
		System.out.println("result:" + "\n" + result);
	}
}
