/*
 * Scores ranked answer chunks from a TSV of questions. Column 6 holds the answer patterns, and
 * each column from 12 on is a candidate chunk. AnswerChunkGenerater.judgeChunkWithPattern marks
 * each chunk "1" or "0", and the per-question lists feed both the top-k counts and QAEvaluater's
 * ACC/MAP/MRR. A histogram of the token lengths of correct chunks is printed last.
 */
package renviza.watson.wea.factoid;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import renviza.datastructure.Counter;
import renviza.datastructure.Triple;
import renviza.util.IOUtils;
import renviza.watson.QAEvaluater;

public class EvaluateYodaQA {
	public static void evaluate(String inpath) throws IOException{
		List<String> lines = IOUtils.readLines(inpath);
		List<List<String>> AllLists = new ArrayList<List<String>>();
		
		Counter<Integer> correctAnswerLength = new Counter<Integer>();
		
		for (String line : lines) {
			String []items = line.split("\t");
			String questionText = items[2];
			String patterns = items[6];
			
			List<String> polarities = new ArrayList<String>();
			for (int i=12; i<items.length; i++) {
				String curChunk = items[i];
				// Drops everything from the last colon on, so every chunk must contain one. For
				// example, "Barack Obama:0.73" becomes "Barack Obama", a size of 2.
				curChunk = curChunk.substring(0, curChunk.lastIndexOf(":"));
				
				int size = curChunk.split("\\s+").length;
				
				boolean correct = AnswerChunkGenerater.judgeChunkWithPattern(curChunk, patterns);
				if (correct)
					correctAnswerLength.add(size);
				String polarity = correct ? "1" : "0";
				polarities.add(polarity);
			}
			AllLists.add(polarities);
		}
		
		// A question counts for top-k if any of its first k chunks is correct. The total includes
		// questions with no candidates. For example, 4 hits among 10 questions prints 40.00, and
		// an empty file prints NaN.
		int []kbests = new int[]{1, 5, 10, 20, 30, 50};
		int total = AllLists.size();
		for (int n : kbests) {
			int correct = 0;
			for (List<String> polarities : AllLists) {
				for (int i=0; i<n && i<polarities.size(); i++) {
					if (polarities.get(i).equals("1")) {
						correct++;
						break;
					}
				}
			}
			float acc = (float)correct/(float)total*100;
			System.out.println(String.format("Top-%d:\t%.2f", n, acc));
		}
		
		Triple<Double, Double, Double> performance = QAEvaluater.calcualte_accuracy_MAP_MRR(AllLists);
		System.out.println(String.format("ACC:\t%.2f", performance.getFirst()));
		System.out.println(String.format("MAP:\t%.2f", performance.getSecond()));
		System.out.println(String.format("MRR:\t%.2f", performance.getThird()));
		
		System.out.println(correctAnswerLength.toString());
		
	}
	

	public static void main(String[] args) throws IOException {
		String inpath = "/nls/p/1172/ws2/qa/search/research_set_20160620/large2470-test-ovt-36fcfa0.tsv";
		
		evaluate(inpath);
	}

}
