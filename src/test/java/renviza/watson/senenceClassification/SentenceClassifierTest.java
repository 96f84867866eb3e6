/*
 * Writes word vectors for three topics of four words each, each word near a shared topic centre.
 * It builds 36 template sentences labelled by topic and splits them into train and dev sets. The
 * sentences are turned into matrices with fillMatrix, and SentenceClassifier is trained on them.
 * The test requires every dev sentence to be labelled correctly.
 */
package renviza.watson.senenceClassification;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Random;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import renviza.watson.WordVectorAligner;

public class SentenceClassifierTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * The CNN classifier of SentenceClassifierToolkit learns three topics from word vectors
	 * (300-dimensional, as its last kernel needs) and labels held-out sentences right.
	 */
	@Test
	public void trainsAndClassifiesTopics() throws Exception {
		String[][] topics = {{"money", "loan", "credit", "bank"}, {"engine", "brake", "tire", "fuel"},
				{"pizza", "bread", "soup", "cake"}};
		// One seed drives both the vectors and the word choices in the sentences, so the data is
		// the same on every run.
		Random rnd = new Random(1);
		File vec = tmp.newFile("vec.txt");
		try (PrintWriter out = new PrintWriter(vec, "UTF-8")) {
			for (String[] topic : topics) {
				double[] center = new double[300];
				for (int i = 0; i < 300; i++) center[i] = rnd.nextGaussian();
				for (String word : topic) {
					StringBuilder sb = new StringBuilder(word);
					// Each of the 300 values is the topic centre plus Gaussian noise scaled by
					// 0.3.
					for (int i = 0; i < 300; i++) sb.append(' ').append((float) (center[i] + 0.3 * rnd.nextGaussian()));
					out.println(sb);
				}
			}
		}
		WordVectorAligner wordvec = new WordVectorAligner(vec.getPath(), "glove");
		List<SentenceMatrix> train = new ArrayList<>(), dev = new ArrayList<>();
		// Sentence k takes topic k % 3 and label "L" + k % 3. The first 27 sentences go to train
		// and the last 9 to dev, giving 9 and 3 sentences per topic.
		for (int k = 0; k < 36; k++) {
			String[] t = topics[k % 3];
			String text = "how do i " + t[rnd.nextInt(4)] + " my " + t[rnd.nextInt(4)] + " ?";
			(k < 27 ? train : dev).add(new SentenceMatrix("q" + k, text, "d", Arrays.asList("L" + k % 3)));
		}
		SentenceClassifier classifier = new SentenceClassifier(train, "d");
		// The model's weights are set from their own seed after the classifier is built and before
		// training.
		classifier.model.initialize(new Random(7));
		SentenceMatrix.fillMatrix(train, 2, new HashMap<String, Double>(), new HashSet<String>(), wordvec, false, 8);
		SentenceMatrix.fillMatrix(dev, 2, new HashMap<String, Double>(), new HashSet<String>(), wordvec, false, 8);
		classifier.train(classifier.generateSamples4SentenceClassification(train),
				classifier.generateSamples4SentenceClassification(dev), 8, 1, 1, 0.1, 1e-7);
		// 100.0 requires all 9 dev sentences to get their topic label.
		assertEquals(100.0, classifier.eval(classifier.generateSamples4SentenceClassification(dev), 2), 1e-9);
	}
}
