/*
 * Builds a small word-vector file and word-count table for three topics, then writes matching
 * question, answer and label files. Each question gets three candidate answers. The files feed
 * WordVectorAligner, buildWordIDFMap, collectQuestionAnswers and collectTrainSamples, which
 * produce per-question feature samples. Powell then tunes the three weights against a QAEvaluater
 * built on those samples.
 */
package renviza.watson;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.PrintWriter;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import renviza.datastructure.Pair;
import renviza.optimization.Powell;

public class WordVectorQuestionAnswerRankerTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Creates the file in the rule's temporary folder and writes the text as UTF-8. It returns the
	 * file so its path can go straight to the loaders.
	 */
	private File write(String name, String text) throws Exception {
		File f = tmp.newFile(name);
		try (PrintWriter out = new PrintWriter(f, "UTF-8")) {
			out.print(text);
		}
		return f;
	}

	/**
	 * Parameter tuning as in main: Powell moves bad starting weights of the three alignment
	 * features to weights that rank every correct answer first.
	 */
	@Test
	public void powellTunesRankingWeights() throws Exception {
		String[][] topics = {{"money", "loan", "credit"}, {"engine", "brake", "tire"}, {"pizza", "bread", "soup"}};
		// A fixed seed keeps the vectors and counts the same on every run, so the tuned result is
		// repeatable.
		Random rnd = new Random(2);
		// "the" and "is" appear in every question or answer line, and their counts are far above
		// the topic words' counts of 100 to 999.
		StringBuilder vec = new StringBuilder(), freq = new StringBuilder("the 900000\nis 900000\nUNK 10\n");
		for (String[] topic : topics) {
			double[] center = new double[8];
			for (int i = 0; i < 8; i++) center[i] = rnd.nextGaussian();
			for (String word : topic) {
				vec.append(word);
				// Each dimension is the topic centre plus Gaussian noise scaled by 0.3, so words
				// of one topic lie close together and far from the other topics.
				for (int i = 0; i < 8; i++) vec.append(' ').append((float) (center[i] + 0.3 * rnd.nextGaussian()));
				vec.append('\n');
				freq.append(word).append(' ').append(100 + rnd.nextInt(900)).append('\n');
			}
		}
		StringBuilder q = new StringBuilder(), a = new StringBuilder(), p = new StringBuilder();
		// There are six questions, with k cycling through topics 0, 1, 2, 0, 1, 2. Answer j comes
		// from topic (k + j) % 3, so only j == 0 shares the question's topic and gets label 1. For
		// k = 1, the question is "the engine brake" and the answers are "engine is tire" (1),
		// "pizza is soup" (0) and "money is credit" (0).
		for (int k = 0; k < 6; k++) {
			String[] t = topics[k % 3];
			for (int j = 0; j < 3; j++) {
				String[] u = topics[(k + j) % 3];
				q.append("the\t" + t[0] + "\t" + t[1] + "\n");
				a.append(u[0] + "\tis\t" + u[2] + "\n");
				p.append(j == 0 ? "1\n" : "0\n");
			}
		}
		WordVectorAligner wordvec = new WordVectorAligner(write("vec.txt", vec.toString()).getPath());
		Map<String, Double> idf = ExtractAbeThesisData.buildWordIDFMap(write("freq.txt", freq.toString()).getPath());
		Map<String, List<Pair<String, String>>> qa = WordVectorQuestionAnswerRanker.collectQuestionAnswers(
				write("q", q.toString()).getPath(), write("a", a.toString()).getPath(), write("p", p.toString()).getPath());
		List<List<Pair<List<Double>, String>>> samples = WordVectorQuestionAnswerRanker.collectTrainSamples(qa, wordvec, idf,
				new HashSet<String>());

		// These starting signs must rank some correct answer below first, which the check after
		// the next line asserts.
		double[] weights = {-1.0, 1.0, -1.0};
		QAEvaluater eval = new QAEvaluater(samples);
		double start = eval.eval(weights);
		assertTrue(QAEvaluater.calcualte_accuracy_MAP_MRR(weights, samples).getSecond() < 100.0);
		// The constructor runs the optimisation. The test relies on it rewriting the weights array
		// in place, because the same array is evaluated afterwards.
		new Powell(eval, weights, 1.0e-5);
		assertTrue(eval.eval(weights) < start);
		assertEquals(100.0, QAEvaluater.calcualte_accuracy_MAP_MRR(weights, samples).getSecond(), 1e-9);
	}
}
