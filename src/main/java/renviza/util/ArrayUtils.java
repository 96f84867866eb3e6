package renviza.util;

import renviza.watson.math.DoubleMatrix;

public class ArrayUtils {

	/**
	 * The values separated by single spaces, as in a word-vector file line after the word.
	 */
	public static String floatArray2String(float[] array) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < array.length; i++) {
			if (i > 0) {
				sb.append(' ');
			}
			sb.append(array[i]);
		}
		return sb.toString();
	}

	/**
	 * One line per row, values separated by spaces; stringToDoubleMatrix reads it back.
	 */
	public static String matrix2String(DoubleMatrix matrix) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < matrix.getRowSize(); i++) {
			for (int j = 0; j < matrix.getColumnSize(); j++) {
				if (j > 0) {
					sb.append(' ');
				}
				sb.append(matrix.get(i, j));
			}
			sb.append('\n');
		}
		return sb.toString();
	}

	public static DoubleMatrix stringToDoubleMatrix(String text) {
		String[] rows = text.trim().split("\n");
		double[][] values = new double[rows.length][];
		for (int i = 0; i < rows.length; i++) {
			String[] items = rows[i].trim().split("\\s+");
			values[i] = new double[items.length];
			for (int j = 0; j < items.length; j++) {
				values[i][j] = Double.parseDouble(items[j]);
			}
		}
		return new DoubleMatrix(values);
	}
}
