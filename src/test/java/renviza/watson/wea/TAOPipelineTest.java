/*
 * Writes a toy wow_en corpus: questions, question-to-answer ids and a document collection, along
 * with word vectors and word counts. It then runs candidate generation, feature building and
 * scaling on files sharing one prefix. The scaled test samples are ranked with a weight vector
 * that uses only the first feature, and the test checks both the accuracy and the debug file. Two
 * more tests check ScaleValues alone and the reading of one SGML document.
 */
package renviza.watson.wea;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import renviza.datastructure.Pair;
import renviza.datastructure.Triple;
import renviza.util.IOUtils;
import renviza.watson.ExtractAbeThesisData;
import renviza.watson.QAEvaluater;
import renviza.watson.WordVectorAligner;

/**
 * The wow_en pipeline as TAOPipeline.main runs it: candidates, alignment features, scaling,
 * weights and the ranked debug file.
 */
public class TAOPipelineTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Writes UTF-8 text into the temporary folder and returns the path, replacing any earlier file
	 * of that name.
	 */
	String write(String name, String text) throws Exception {
		File f = new File(tmp.getRoot(), name);
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return f.getPath();
	}

	@Test
	public void pipelineRanksTheAnswerOfTheSimilarQuestionFirst() throws Exception {
		String prefix = new File(tmp.getRoot(), "wow_en").getPath();
		// Questions come in paraphrase pairs, and each pair shares one answer id in QID_AID.
		write("wow_en.QID_questions", "Q1\tWhy is caviar so salty?\nQ2\tWhy does caviar taste of salt?\nQ3\tHow can I open a bank account?\n"
				+ "Q4\tWhat do I need to open an account?\nQ5\tWhy is the sky blue?\nQ6\tWhat makes the sky look blue?\n");
		write("wow_en.QID_AID", "Q1\tA1\nQ2\tA1\nQ3\tA2\nQ4\tA2\nQ5\tA3\nQ6\tA3\n");
		write("wow_en.documentCollection", "A1\tCaviar: Why is caviar salty?\tCaviar is cured with salt.\n"
				+ "A2\tBank: How do I open an account?\tVisit a branch to open an account.\n"
				+ "A3\tWeather: Why is the sky blue?\tAir scatters blue light.\n");
		StringBuilder vectors = new StringBuilder();
		StringBuilder idf = new StringBuilder();
		String[][] groups = {{"caviar", "salty", "salt", "taste", "cured"}, {"bank", "account", "open", "branch", "need"},
				{"sky", "blue", "light", "air", "look"}, {"why", "is", "so", "does", "of", "how", "can", "i", "a", "what", "do", "to",
				"an", "the", "makes", "with", "visit", "scatters", "?", "."}};
		for (int g = 0; g < groups.length; g++)
			for (int w = 0; w < groups[g].length; w++) {
				// Position g marks the group and position 4 tells the words within a group apart.
				// For "salt" (g = 0, w = 2), the line reads "salt 1.0 0.0 0.0 0.0 0.2" once
				// brackets and commas are stripped.
				double[] v = new double[5];
				v[g] = 1;
				v[4] = 0.1 * w;
				vectors.append(groups[g][w]).append(' ').append(Arrays.toString(v).replaceAll("[\\[\\],]", "")).append('\n');
				// Words of the function-word group get count 200000 and topic words get 1000.
				idf.append(groups[g][w]).append(' ').append(g == 3 ? 200000 : 1000).append('\n');
			}
		WordVectorAligner wordvec = new WordVectorAligner(write("glove.txt", vectors.toString()));
		Map<String, Double> word_prob_map = ExtractAbeThesisData.buildWordIDFMap(write("IDF.table", idf.toString()));
		Set<String> stopWords = new HashSet<String>(Arrays.asList("the", "is", "a", "do", "i", "?"));

		Map<String, String> questions = WEADataCleaner.Read_QID_Question_Map(prefix + ".QID_questions");
		Map<String, String> answers = WEADataCleaner.read_QID_AID_Map(prefix + ".QID_AID");
		// The test questions Q4 and Q6 each have their paraphrase (Q3 and Q5) in train.
		List<String> train = Arrays.asList("Q1", "Q3", "Q5", "Q2");
		List<String> test = Arrays.asList("Q4", "Q6");
		// Writes the candidate files under the prefix, including the ".answerCandidates.AID" file
		// that rank reads later.
		WEADataCleaner.generatedCandiatesAnswers(questions, answers, WEADataCleaner.readDocumentCollection(prefix + ".documentCollection"),
				train, test, prefix);
		BuildFeatureFile.generateFeatureFilesForBothTrainAndTestSet(prefix, train, test, questions, answers, wordvec, word_prob_map, stopWords);
		// Reads the ".feature" files under the prefix and writes the ".feature.scale" files that
		// are read next.
		ScaleValues.scaleForTrainAndTestFile(prefix);

		List<List<Pair<List<Double>, String>>> trainSamples = TAOAligner.readSamples(prefix + ".train.feature.scale");
		// The weight vector gets one slot per feature, as reported by QAEvaluater.length().
		double[] weights = new double[new QAEvaluater(trainSamples, "Accuracy").length()];
		weights[0] = 1; // forward alignment score of the question pair
		List<List<Pair<List<Double>, String>>> testSamples = TAOAligner.readSamples(prefix + ".test.feature.scale");
		Triple<Double, Double, Double> result = QAEvaluater.calcualte_accuracy_MAP_MRR(weights, testSamples);
		assertEquals(2, testSamples.size());
		// 100.0 on the first value means both test questions are ranked correctly.
		assertEquals(100.0, result.getFirst(), 1e-9);

		TAOAligner.rank(weights, prefix + ".test.feature.scale", prefix + ".QID_questions", prefix + ".answerCandidates.AID",
				prefix + ".test.debug", wordvec, word_prob_map, stopWords, result);
		String debug = String.join("\n", IOUtils.readLines(prefix + ".test.debug"));
		// The debug entry for Q6 must show its paraphrase Q5 as the relevant question at rank 0.
		assertTrue(debug.contains("Rank: 0\nQuestion: What makes the sky look blue?\nQID: Q6\nRelevant Question: (Q5) Why is the sky blue?"));
	}

	@Test
	public void scalingMapsTrainRangeOntoZeroOneAndKeepsConstantColumnsAtLower() {
		ScaleValues sv = new ScaleValues();
		// Column 1 spans 2 to 6 in the training input, so x maps to (x - 2) / 4: 3 gives 0.25 and
		// 8 gives 1.5, which is not clipped. Column 2 is the constant 5, so it maps to 0.0 even
		// when 7 appears later.
		sv.collectInformationForScale(Arrays.asList("2 5", "6 5"));
		assertEquals(Arrays.asList("0.25 0.0", "1.5 0.0"), sv.scale(Arrays.asList("3 5", "8 5")));
		assertEquals(Arrays.asList("0.25 0.0"), sv.scale(Arrays.asList("3 7")));
	}

	@Test
	public void documentFileGivesIdAndTitleWithoutTheOtherAttributes() throws Exception {
		// The id comes from the doc element and the title from the post's title attribute. The
		// text is the post body without the surrounding tags.
		Triple<String, String, String> doc = WEADataCleaner.readEachFile(write("page_1515.sgml",
				"<doc id=\"page_1515\" system=\"posts\" origlang=\"eng\">\n"
				+ "<post id=\"1515\" dateline=\"\" title=\"Why does Caviar have bubbles?\" thread=\"1515\">\n"
				+ "Caviar is cured with salt.\n</post>\n</doc>\n"));
		assertEquals("page_1515", doc.getFirst());
		assertEquals("Why does Caviar have bubbles?", doc.getSecond());
		assertEquals("Caviar is cured with salt.", doc.getThird());
	}
}
