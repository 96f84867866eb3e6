/*
 * Covers the sort helpers. BubbleSort reorders a score list and moves a parallel element list in
 * step. SortedArray keeps only a fixed number of the largest values.
 */
package renviza.datastructure;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class SortAlgorithmTest {
	@Test
	public void bubbleSortMovesElementsWithTheirScores() {
		List<Double> scores = new ArrayList<Double>(Arrays.asList(2.0, 3.0, 1.0, 3.0));
		List<String> elements = new ArrayList<String>(Arrays.asList("b", "c1", "a", "c2"));
		SortAlgorithm.BubbleSort(scores, elements);
		// The default order is descending, and equal scores keep their order, so c1 stays ahead of
		// c2.
		assertEquals(Arrays.asList("c1", "c2", "b", "a"), elements);
		SortAlgorithm.BubbleSort(scores, elements, false);
		// With false the order is ascending, and the score list itself ends up sorted too.
		assertEquals(Arrays.asList("a", "b", "c1", "c2"), elements);
		assertEquals(Arrays.asList(1.0, 2.0, 3.0, 3.0), scores);
	}

	@Test
	public void sortedArrayKeepsTheLargestValues() {
		SortedArray array = new SortedArray(3);
		// NaN and values below the three kept are left out. 7 appears twice because duplicates are
		// kept.
		for (double v : new double[] {5, 3, 7, 2, Double.NaN, 10, 7})
			array.add(v);
		assertEquals("[10.0, 7.0, 7.0]", array.toString());
		// 6 is below the smallest kept value, so add returns false.
		assertEquals(false, array.add(6));
	}
}
