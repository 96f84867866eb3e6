/*
 * Sorts two parallel lists in place by the values in the first. Each swap is applied to both
 * lists, so element i stays paired with score i. Descending order is the default, and main shows
 * both directions on nine letter-score pairs.
 */
package renviza.datastructure;

import java.util.ArrayList;
import java.util.List;

public class SortAlgorithm {
	public static <T> void BubbleSort(List<Double> scores, List<T> elements){
		BubbleSort(scores, elements, true);
	}
	/**
	 * The pass length comes from elements, so scores must be at least that long.
	 */
	public static <T> void BubbleSort(List<Double> scores, List<T> elements, boolean isDecrease){
		int n = elements.size();
		boolean doMore = true;
		while(doMore){
			// After each pass, the last unsorted slot holds its final value, so the next pass can
			// stop one place earlier.
			n--;
			doMore = false;
			for(int i = 0; i < n; i++){
				// The comparisons are strict, so equal scores are never swapped and ties keep
				// their original order.
				if((isDecrease == false && scores.get(i) > scores.get(i+1)) ||
						(isDecrease == true && scores.get(i) < scores.get(i+1))){
					Double scoreTemp = scores.get(i);
					scores.set(i, scores.get(i+1));
					scores.set(i+1, scoreTemp);
					
					T elementTemp = elements.get(i);
					elements.set(i, elements.get(i+1));
					elements.set(i+1, elementTemp);
					
					// A pass with no swaps means the lists are sorted and ends the loop; an empty
					// list makes one empty pass.
					doMore = true;
				}
			}
		}
	}
	public static void main(String[] args){
		List<String> elements = new ArrayList<String>();
		List<Double> scores = new ArrayList<Double>();
		
		elements.add("G");
		scores.add(7.0);
		
		elements.add("H");
		scores.add(8.0);
		
		elements.add("C");
		scores.add(3.0);
		
		elements.add("D");
		scores.add(4.0);
		
		elements.add("I");
		scores.add(9.0);
		
		elements.add("A");
		scores.add(1.0);
		
		elements.add("B");
		scores.add(2.0);
		
		elements.add("F");
		scores.add(6.0);
		
		elements.add("E");
		scores.add(5.0);
		for(int i = 0; i < elements.size(); i++)
			System.out.print(elements.get(i)+","+scores.get(i)+ " | ");
		System.out.println();
		
		// With the default descending order, the pairs end as I,9.0 first down to A,1.0 last.
		BubbleSort(scores, elements);
		
		for(int i = 0; i < elements.size(); i++) 
			System.out.print(elements.get(i)+","+scores.get(i)+ " | ");
		
		System.out.println();
		
		BubbleSort(scores, elements, false);
		
		for(int i = 0; i < elements.size(); i++) 
			System.out.print(elements.get(i)+","+scores.get(i)+ " | ");
		System.out.println();		
	}
}
