/*
 * Exercises the competition-4 systems on small fixtures in a temporary folder. Some tests build
 * fixture files through SpanishRerankTest.writeFixture for the search, rerank and rescoring tools.
 * Others build questions in memory with questionWithVectors. Tools run through main methods and
 * chain through files: folds written under a prefix are read back by the merge, combine, recall,
 * training and test modes. Assertions check candidate order and polarity, vector length, accuracy,
 * file contents and written scores.
 */
package renviza.watson.wea.competition4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import renviza.datastructure.Triple;
import renviza.util.IOUtils;
import renviza.watson.WordVectorAligner;
import renviza.watson.wea.common.ExternalResourceReader;
import renviza.watson.wea.common.NewXmlIOUtils2SupportDependency;
import renviza.watson.wea.common.WEAAnswerCandidate;
import renviza.watson.wea.common.WEAQuestion;
import renviza.watson.wea.common.WEAQuestionSetReader;
import renviza.watson.wea.common.sharefile.WEACandidateCAS;
import renviza.watson.wea.common.sharefile.WEAQuestionCAS;
import renviza.watson.wea.competition5.SpanishReranker;
import renviza.watson.wea.competition5.SpanishRerankTest;

/**
 * The competition-4 systems: the vector-aligned search over PAU candidates, the linear models
 * trained on feature vectors, and the rank/rerank systems that score, evaluate and write results.
 */
public class Competition4SystemsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** In train mode the k best negatives come first and the k best positives after; exact repeats of the question are skipped. */
	@Test
	public void searchKeepsKBestNegativesThenPositives() throws Exception {
		File dir = tmp.getRoot();
		// The vectors, idf and stop files read below come from this fixture.
		SpanishRerankTest.writeFixture(dir, "usaa");
		WordVectorAligner wordvec = new WordVectorAligner(dir + "/vectors");
		WEAQuestion question = new WEAQuestion("0", "q", "change the driver on my car policy", "usaa", "P1");
		// The question's answer id is P1. c1 repeats the question text exactly, c2 shares P1, and
		// c3 and c4 carry other ids.
		List<WEAAnswerCandidate> search = Arrays.asList(
				new WEAAnswerCandidate("c1", "change the driver on my car policy", "P1", "t", "change my car policy", null, null, null),
				new WEAAnswerCandidate("c2", "add a driver to my car", "P1", "t", "change my car policy", null, null, null),
				new WEAAnswerCandidate("c3", "pay my bill online", "P3", "t", "pay my bill online", null, null, null),
				new WEAAnswerCandidate("c4", "none", "P2", "add a driver to my car", "change my car policy", null, null, null));

		IRComponent.Retrieve4OneQuestionTrainOrTest(question, search, false, 1,
				ExternalResourceReader.readIDFTable(dir + "/idf"), ExternalResourceReader.readStopWordsSet(dir + "/stop"),
				wordvec, "train");

		List<WEAAnswerCandidate> got = question.getAnswerCandidates();
		// c1 is dropped as an exact repeat, and c3 loses the single negative slot to c4. That
		// leaves c4 at polarity 0 ahead of c2 at polarity 1.
		assertEquals(Arrays.asList("c4", "c2"), Arrays.asList(got.get(0).getQID(), got.get(1).getQID()));
		assertEquals(Arrays.asList("0", "1"), Arrays.asList(got.get(0).getPolarity(), got.get(1).getPolarity()));
		// c2 gets a 55-value feature vector and an empty PAU content.
		assertEquals(55, got.get(1).getFeatureVector().length);
		assertEquals("", got.get(1).getPAUContent());
		// The expected 4.0 is twice the 2.0 weight of insurance, the only word in the map, which
		// appears twice in the second sentence.
		assertEquals(4.0, WEASearchComponent.scoreSentencePairWithIDFScore("car insurance", "insurance insurance claim",
				java.util.Collections.singletonMap("insurance", 2.0)), 1e-9);
	}

	/** Searches of two domains clear each candidate's content; combine, recall and the merger read those empty elements. */
	@Test
	public void searchedDomainsCombineAndRecall() throws Exception {
		File dir = tmp.getRoot();
		SpanishRerankTest.writeFixture(dir, "usaa");
		// One PAU file of two candidates serves as the PAU set for all three domains.
		WEAAnswerCandidate.writeSearchCandidatesToXMLFile(Arrays.asList(
				new WEAAnswerCandidate("c1", "add a driver to my car", "P1", "t", "change my car policy", null, null, null),
				new WEAAnswerCandidate("c2", "pay my bill online", "P2", "t", "pay my bill online", null, null, null)), dir + "/pau");
		String[] domains = { "usaa", "jewel" };
		for (int i = 0; i < 2; i++) {
			// Each question goes to its own file with the loop's domain, and the search output for
			// question i becomes fold i under the set prefix.
			WEAQuestion.outputToXMLFile(Arrays.asList(new WEAQuestion(i + "", "q" + i, "change the driver", domains[i], "P1")), dir + "/q" + i);
			IRComponent.main(new String[] { "-test", dir + "/q" + i, "-out", dir + "/set." + i, "-kbest", "1", "-idf", dir + "/idf",
					"-wordvec", dir + "/vectors", "-stop", dir + "/stop", "-usaaPAU", dir + "/pau", "-jewelPAU", dir + "/pau",
					"-allstatePAU", dir + "/pau" });
		}
		// Merging reads both folds into one file, which is checked below to hold both questions.
		MergeFeatureVectorFiles.main(new String[] { "-prefix", dir + "/set", "-fold", "2", "-out", dir + "/merged" });
		// The combined file, read below at the bare prefix, must keep the folds in order.
		IRComponent.main(new String[] { "-mode", "combine", "-prefix", dir + "/set", "-fold", "2" });
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		java.io.PrintStream stdout = System.out;
		// Recall prints its report, which is captured as UTF-8, and System.out is restored even if
		// recall throws.
		System.setOut(new java.io.PrintStream(out, true, "UTF-8"));
		try {
			IRComponent.main(new String[] { "-mode", "recall", "-prefix", dir + "/set" });
		} finally {
			System.setOut(stdout);
		}
		List<WEAQuestion> combined = WEAQuestionSetReader.readQuestionsFromXMLFile(dir + "/set");
		assertEquals(Arrays.asList("usaa", "jewel"), Arrays.asList(combined.get(0).getDomain(), combined.get(1).getDomain()));
		assertEquals("", combined.get(1).getAnswerCandidates().get(0).getPAUContent());
		assertEquals(2, WEAQuestionSetReader.readQuestionsFromXMLFile(dir + "/merged").size());
		assertTrue(out.toString("UTF-8").contains("Recall: 100.0"));
	}

	/**
	 * Builds a question with answer id P0 and one candidate per vector. Candidate i has id Pi and
	 * QID ci, and only candidate 0 has polarity 1.
	 */
	static WEAQuestion questionWithVectors(int lineNum, String domain, double[]... fvs) {
		WEAQuestion q = new WEAQuestion(lineNum + "", "q" + lineNum, "text " + lineNum, domain, "P0");
		q.setAnswerCandidates(new ArrayList<WEAAnswerCandidate>());
		for (int i = 0; i < fvs.length; i++) {
			WEAAnswerCandidate c = new WEAAnswerCandidate("c" + i, "cand " + i, "P" + i, "t", "x", i == 0 ? "1" : "0", null, null);
			c.setFeatureVector(fvs[i]);
			q.addAnswerCandidate(c);
		}
		return q;
	}

	/**
	 * The perceptron-style linear model learns to put the positive (first feature high) on top; the
	 * PRO export writes "QID, polarity, features" rows and the PRO weights rank the same way.
	 */
	@Test
	public void linearModelsRankThePositiveFirst() throws Exception {
		List<WEAQuestion> set = new ArrayList<WEAQuestion>();
		// Six questions alternate between two domains. Each has the positive [1, 0] and the
		// negatives [0, 1] and [0.2, 0.5].
		for (int i = 0; i < 6; i++)
			set.add(questionWithVectors(i, i % 2 == 0 ? "usaa" : "jewel", new double[] { 1, 0 }, new double[] { 0, 1 },
					new double[] { 0.2, 0.5 }));
		String prefix = tmp.getRoot() + "/fv";
		// Only the first question is written, as fold 0, which the PRO export reads as its single
		// fold.
		NewXmlIOUtils2SupportDependency.outputWEAQuestionsToXMLFile(set.subList(0, 1), prefix + ".0");
		String csv = tmp.getRoot() + "/pro.csv";
		LinearModelWithPROTuning.generateFile4PRO(prefix, 1, csv);
		// There is one row per candidate: QID, polarity, then each feature.
		assertEquals(Arrays.asList("q0, 1, 1.0, 0.0", "q0, 0, 0.0, 1.0", "q0, 0, 0.2, 0.5"), IOUtils.readLines(csv));

		String weights = tmp.getRoot() + "/weights";
		// Under a weighted sum with F0 at 1.0 and F1 at -1.0, the candidates score 1.0, -1.0 and
		// 0.2 - 0.5 = -0.3, which puts the positive first.
		Files.write(new File(weights).toPath(), "F0 1.0\nF1 -1.0\n".getBytes(StandardCharsets.UTF_8));
		LinearModelWithPROTuning pro = new LinearModelWithPROTuning();
		// The loaded weights go straight into the params field.
		pro.params = LinearModelWithPROTuning.loadModel(weights);
		assertEquals(100.0, pro.evaluate(set, 2), 1e-9);

		WEAQALinearModel linear = new WEAQALinearModel(2);
		// The same set serves as both training and dev data.
		linear.train(set, set, 20, 2, 0.5, 0.0, true);
		assertEquals(100.0, linear.evaluate(set, 2), 1e-9);
	}

	/** The linear-model tool trains without a dev set on the default feature set and ranks a positive that comes second first. */
	@Test
	public void linearModelToolTrainsWithoutADevSet() throws Exception {
		List<WEAQuestion> set = new ArrayList<WEAQuestion>();
		for (int i = 0; i < 6; i++) {
			// Polarities are swapped after construction, so the positive [1, 0] is the second
			// candidate and the model must move it up.
			WEAQuestion q = questionWithVectors(i, "usaa", new double[] { 0, 1 }, new double[] { 1, 0 });
			q.getAnswerCandidates().get(0).setPolarity("0");
			q.getAnswerCandidates().get(1).setPolarity("1");
			set.add(q);
		}
		String prefix = tmp.getRoot() + "/fv", model = tmp.getRoot() + "/linear.model";
		NewXmlIOUtils2SupportDependency.outputWEAQuestionsToXMLFile(set, prefix + ".0");
		// trainFold 1 reads only prefix.0, no -dev or feature set is given, and the model is
		// written as an object that is read back below.
		WEAQALinearModel.main(new String[] { "-mode", "train", "-train", prefix, "-trainFold", "1", "-inDimension", "2",
				"-Iter", "20", "-model", model });
		assertEquals(100.0, ((WEAQALinearModel) IOUtils.readObjFile(model)).evaluate(set, 2), 1e-9);
	}

	/** Test mode prunes features 7 and 9 as training did, so values there leave the written scores unchanged. */
	@Test
	public void linearModelToolTestPrunesAsTrainingDid() throws Exception {
		String dir = tmp.getRoot() + "", model = dir + "/linear.model";
		// The model is trained on one question whose 10-value vectors have zeros at features 7 and
		// 9.
		NewXmlIOUtils2SupportDependency.outputWEAQuestionsToXMLFile(Arrays.asList(questionWithVectors(0, "usaa",
				new double[] { 1, 0, 0, 0, 0, 0, 0, 0, 0, 0 }, new double[] { 0, 1, 0, 0, 0, 0, 0, 0, 0, 0 })), dir + "/train.0");
		WEAQALinearModel.main(new String[] { "-mode", "train", "-train", dir + "/train", "-trainFold", "1",
				"-inDimension", "10", "-Iter", "2", "-model", model });
		List<List<String>> scores = new ArrayList<List<String>>();
		// The test set is written twice, with 0 and then 50 at features 7 and 9 of the first
		// candidate. Because v is a double, the outputs are named rank0.0 and rank50.0.
		for (double v : new double[] { 0, 50 }) {
			NewXmlIOUtils2SupportDependency.outputWEAQuestionsToXMLFile(Arrays.asList(questionWithVectors(0, "usaa",
					new double[] { 1, 0, 0, 0, 0, 0, 0, v, 0, v }, new double[] { 0, 1, 0, 0, 0, 0, 0, 0, 0, 0 })), dir + "/test.0");
			WEAQALinearModel.main(new String[] { "-mode", "test", "-in", dir + "/test", "-testFold", "1",
					"-inDimension", "10", "-model", model, "-out", dir + "/rank" + v });
			List<String> lines = new ArrayList<String>(IOUtils.readLines(dir + "/rank" + v));
			// Only score lines are compared.
			lines.removeIf(line -> !line.startsWith("score:"));
			scores.add(lines);
		}
		assertEquals(scores.get(0), scores.get(1));
	}

	/** The XML output keeps the top-K candidates; a submission line holds five domain-prefixed ids with clamped confidences. */
	@Test
	public void rankSystemWritesTopKAndSubmissionLines() throws Exception {
		WEAQuestion query = new WEAQuestion("3", "q", "text", "usaa", "P1");
		List<WEAQuestion> ranked = new ArrayList<WEAQuestion>();
		// The second entry lists two ids, and the fourth holds the no-answer marker.
		String[] ids = { "P1", "P2 P1", "P3", "${noAnswer}", "P4", "P5" };
		for (int i = 0; i < ids.length; i++)
			ranked.add(new WEAQuestion(i + "", "c" + i, "cand", "usaa", ids[i]));
		List<Triple<WEAQuestion, List<WEAQuestion>, List<Double>>> triples = new ArrayList<>();
		triples.add(new Triple<>(query, ranked, Arrays.asList(1.0, 0.5, 0.4, 0.3, 0.2, 0.0)));

		String xml = tmp.getRoot() + "/rank.xml";
		QARankSystemForCompetition4.outputToXMLFile(triples, xml, 0, 1, 2);
		// This counts QID opening tags in the written XML. split leaves one more piece than there
		// are tags, hence the minus one.
		assertEquals(2 + 1, new String(Files.readAllBytes(new File(xml).toPath()), StandardCharsets.UTF_8).split("<QID>").length - 1);

		String sub = tmp.getRoot() + "/sub";
		QARankSystemForCompetition4.generateSubmissionFile(triples, sub);
		// Five of the six entries go out. Each id is prefixed with the domain and a hyphen except
		// the no-answer marker, the two-id entry gives only P2, the top confidence 1.0 is written
		// as 0.999999, and the last entry is dropped.
		assertEquals(Arrays.asList("0, usaa-P1, 0.999999, usaa-P2, 0.5, usaa-P3, 0.4, ${noAnswer}, 0.3, usaa-P4, 0.2"),
				IOUtils.readLines(sub));
	}

	/** The rerank system rescores the candidate lists of a file with a trained reranker model. */
	@Test
	public void rerankSystemRescoresWithATrainedModel() throws Exception {
		File dir = tmp.getRoot();
		SpanishRerankTest.writeFixture(dir, "usaa");
		List<String> common = SpanishRerankTest.resourceArgs(dir);
		List<String> train = new ArrayList<String>(common);
		// Trains one reranker from the fixture's train and dev folds into model.gz, which the
		// rescoring run then loads for every domain.
		train.addAll(Arrays.asList("-mode", "train", "-Iter", "11", "-model", dir + "/model.gz",
				"-train", dir + "/train/train", "-dev", dir + "/dev/dev"));
		SpanishReranker.main(train.toArray(new String[0]));

		List<String> rescore = new ArrayList<String>(common);
		rescore.addAll(Arrays.asList("-mode", "rescore", "-binaryFeature", "", "-dev", dir + "/dev/dev.0.candidates.xml",
				"-out", dir + "/rescored.xml", "-usaaModel", dir + "/model.gz", "-jewelModel", dir + "/model.gz",
				"-allstateModel", dir + "/model.gz"));
		// Every table option points at the same file, named empty, in the fixture folder.
		for (String option : new String[] { "-wordPair", "-bigramTable", "-matchedWord", "-matchedBigram", "-matchedBinDep",
				"-matchedWordTarget", "-matchedBigramTarget", "-matchedBinDepTarget", "-miss" })
			rescore.addAll(Arrays.asList(option, dir + "/empty"));
		QARerankSystemForCompetition4.main(rescore.toArray(new String[0]));

		// The test fails if any rescored candidate still has a score of 1.0, 2.0 or 0.5.
		for (WEAQuestionCAS cas : WEAQuestionCAS.readAllCAS(dir + "/rescored.xml"))
			for (WEACandidateCAS c : cas.getRelevantQuestions())
				assertFalse(Arrays.asList(1.0, 2.0, 0.5).contains(c.getScore()));
	}
}
