/*
 * Prints top-k accuracy for one fixed rank-list file by delegating to GenerateKNN.evaluate.
 */
package renviza.watson.knn;

public class Evaluate {
	
	public static void main(String[] args) throws Exception {
		String inpath = "/u/someuser/someuser1/sentence_classification/amazon_review_full_csv/ranklist/test.ranklist";
		GenerateKNN.evaluate(inpath);
	}

}
