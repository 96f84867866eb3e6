package renviza.util;

import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * Number helpers: rounding up, shuffling, random initial weights, number checks and cosine
 * similarity.
 */
public class NumUtils {
	private static final Random RANDOM = new Random();

	/**
	 * The smallest int not below value, e.g. 2.5 gives 3 and 3.0 gives 3.
	 */
	public static int upperBound(float value) {
		return (int) Math.ceil(value);
	}

	public static <T> void shuffle(List<T> list) {
		Collections.shuffle(list, RANDOM);
	}

	public static <T> void shuffle(List<T> list, Random random) {
		Collections.shuffle(list, random);
	}

	/**
	 * A weight drawn uniformly from [-range, range).
	 */
	public static double randomWeight(double range) {
		return randomWeight(range, RANDOM);
	}

	public static double randomWeight(double range, Random random) {
		return (random.nextDouble() * 2 - 1) * range;
	}

	/**
	 * True when the string holds at least one digit.
	 */
	public static boolean containNum(String str) {
		for (int i = 0; i < str.length(); i++) {
			if (Character.isDigit(str.charAt(i))) {
				return true;
			}
		}
		return false;
	}

	public static boolean isInteger(String str) {
		try {
			Integer.parseInt(str.trim());
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	public static boolean isDouble(String str) {
		try {
			Double.parseDouble(str.trim());
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	/**
	 * Cosine of the angle between two vectors of the same length; 0 when either is all zeros.
	 */
	public static double CosineSimilarity(float[] v1, float[] v2) {
		double dot = 0, norm1 = 0, norm2 = 0;
		for (int i = 0; i < v1.length; i++) {
			dot += v1[i] * v2[i];
			norm1 += v1[i] * v1[i];
			norm2 += v2[i] * v2[i];
		}
		if (norm1 == 0 || norm2 == 0) {
			return 0;
		}
		return dot / (Math.sqrt(norm1) * Math.sqrt(norm2));
	}
}
