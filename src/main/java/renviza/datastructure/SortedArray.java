/*
 * Slots start at negative infinity and fill from the front. add inserts a value by shifting
 * smaller entries one place down, so the smallest falls off the end. minValue and maxValue read
 * the last and first slot.
 */
package renviza.datastructure;

import java.util.Arrays;

// keeps the largest values seen so far, in descending order
public class SortedArray {

	double values[];
	int size;

	public SortedArray(int size) {
		this.size = size;
		this.values = new double[size];
		Arrays.fill(values, Double.NEGATIVE_INFINITY);
	}

	public boolean add(double value) {

		// Double.equals treats NaN as equal to NaN, unlike ==. NaN would also slip past the <=
		// test below, since every comparison with NaN is false.
		if(((Double)value).equals(Double.NaN))
			return false;
		if (value <= minValue())
			return false;
		
		// Finds the first slot holding a smaller value; for example, with [7, 5, 3], adding 6
		// gives position 1 and the result [7, 6, 5].
		int position = 0;
		for (position = 0; position < size; position++) {
			if (values[position] < value)
				break;
		}		
		for (int i = size - 1; i > position; i--) {
			// Empty slots are not copied, so they stay at negative infinity.
			if (values[i - 1] != Double.NEGATIVE_INFINITY)
				values[i] = values[i - 1];
		}
		if (position >= size ) {
			System.out.println(size + " " + position + " " + value);
			System.exit(-1);
		}
		values[position] = value;
		return true;
	}

	public double minValue() {
		return values[size - 1];
	}
 
	public double maxValue() {
		return values[0];
	}
 
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("[");
		for (int i = 0; i < size; i++) {
			sb.append(values[i] + ", ");
		}
		String result = sb.substring(0, sb.length() - 2);
		result = result + "]";
		return result;
	}

	/**
	 * Resets every slot to negative infinity, so any finite value is accepted again.
	 */
	public void clear() {
		Arrays.fill(values, Double.NEGATIVE_INFINITY);
	}

	public static void main(String[] args) {
		SortedArray a = new SortedArray(3);
		a.clear();
		a.add(5);
		a.add(3);
		a.add(7);
		System.out.println(a);
		a.add(2);
		System.out.println(a);
		a.add(10);
		System.out.println(a);
		System.out.println(a.maxValue());
		System.out.println(a.minValue());
		double e = Double.NaN;
		System.out.println(((Double)e).equals(Double.NaN));
	}
}
