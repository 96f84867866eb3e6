package renviza.watson.wea.competition5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.TreeSet;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import renviza.util.IOUtils;
import renviza.watson.wea.common.WEAQuestion;
import renviza.watson.wea.common.sharefile.GenerateFinalSubmission;
import renviza.watson.wea.common.sharefile.WEACandidateCAS;
import renviza.watson.wea.common.sharefile.WEAQuestionCAS;
import renviza.watson.wea.common.sharefile.WEAReranker;

/**
 * The reranker job trains on Lucene candidate lists (CAS files), rescores a file with the saved
 * model, and SpanishEval turns rescored lists into accuracy and submission lines.
 */
public class SpanishRerankTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** query, its correct candidate, then wrong ones; the answer id is the first word of a candidate's text */
	static final String[][] DATA = {
			{ "change the driver on my car policy", "P1 change my car policy", "P2 file a claim after an accident", "P3 pay my bill online" },
			{ "file a claim after a crash", "P2 how do i file a claim", "P1 add a driver to my car", "P3 when is my bill due" },
			{ "pay the bill online", "P3 pay my bill online", "P2 status of my claim", "P1 change my car policy" },
			{ "add a car to the policy", "P1 add a driver to my car", "P3 pay my bill online", "P2 file a claim after an accident" } };

	static WEAQuestionCAS cas(int lineNum, String domain, String query, String gold, String[] candidates, double[] scores) {
		WEAQuestion input = new WEAQuestion(lineNum + "", "q" + lineNum, query, domain, gold);
		List<WEACandidateCAS> list = new ArrayList<WEACandidateCAS>();
		for (int i = 0; i < candidates.length; i++) {
			String id = candidates[i].split(" ")[0];
			WEACandidateCAS c = new WEACandidateCAS(new WEAQuestion(i + "", "c" + lineNum + i,
					candidates[i].substring(id.length() + 1), domain, id), input.getPAUTIDs().contains(id) ? "1" : "0");
			c.setScore(scores[i]);
			list.add(c);
		}
		return new WEAQuestionCAS(input, list);
	}

	/**
	 * Writes train/train.0.candidates.xml, dev/dev.0.candidates.xml, idf, stop, vectors (GloVe
	 * text) and an empty file "empty" into dir. Lucene scores put a wrong candidate first.
	 */
	public static void writeFixture(File dir, String domain) throws Exception {
		List<WEAQuestionCAS> all = new ArrayList<WEAQuestionCAS>();
		TreeSet<String> words = new TreeSet<String>();
		for (int i = 0; i < DATA.length; i++) {
			all.add(cas(i, domain, DATA[i][0], DATA[i][1].split(" ")[0], Arrays.copyOfRange(DATA[i], 1, 4), new double[] { 1.0, 2.0, 0.5 }));
			for (String s : DATA[i])
				words.addAll(Arrays.asList(s.toLowerCase().split(" ")));
		}
		new File(dir, "train").mkdirs();
		new File(dir, "dev").mkdirs();
		WEAQuestionCAS.outputAllCAS(all, dir + "/train/train.0.candidates.xml");
		WEAQuestionCAS.outputAllCAS(all.subList(0, 2), dir + "/dev/dev.0.candidates.xml");
		StringBuilder idf = new StringBuilder(), vec = new StringBuilder();
		Random rnd = new Random(3);
		for (String w : words) {
			idf.append(w).append("\t2.0\n");
			vec.append(w);
			for (int k = 0; k < 5; k++)
				vec.append(" ").append(rnd.nextDouble() - 0.5);
			vec.append("\n");
		}
		Files.write(new File(dir, "idf").toPath(), idf.toString().getBytes(StandardCharsets.UTF_8));
		Files.write(new File(dir, "vectors").toPath(), vec.toString().getBytes(StandardCharsets.UTF_8));
		Files.write(new File(dir, "stop").toPath(), "the\nmy\na\n".getBytes(StandardCharsets.UTF_8));
		Files.write(new File(dir, "empty").toPath(), new byte[0]);
	}

	/** The options SpanishReranker.main and the competition-4 reranker share for the fixture in dir. */
	public static List<String> resourceArgs(File dir) {
		return Arrays.asList("-idf", dir + "/idf", "-wordvec", dir + "/vectors", "-wordvecType", "glove",
				"-stop", dir + "/stop", "-featureType", "forwardword:reverseword:bigram:extra");
	}

	/**
	 * A model trained in train mode keeps the indexers (here the bigram table of -binaryFeature
	 * bigramIDF), so score-onefile can rebuild the same features and replace the Lucene scores.
	 */
	@Test
	public void trainedModelRescoresACandidateFile() throws Exception {
		File dir = tmp.getRoot();
		writeFixture(dir, "wow_es");
		Files.write(new File(dir, "bigrams").toPath(), "car_policy 3\nfile_claim 2\n".getBytes(StandardCharsets.UTF_8));
		List<String> args = new ArrayList<String>(resourceArgs(dir));
		args.addAll(Arrays.asList("-Iter", "11", "-model", dir + "/model.gz", "-binaryFeature", "bigramIDF",
				"-bigramTable", dir + "/bigrams"));
		List<String> train = new ArrayList<String>(args);
		train.addAll(Arrays.asList("-mode", "train", "-train", dir + "/train/train", "-dev", dir + "/dev/dev"));
		SpanishReranker.main(train.toArray(new String[0]));
		assertEquals(2, ((WEAReranker) IOUtils.readObjFile(dir + "/model.gz")).getIndexers().get(1).size());

		List<String> score = new ArrayList<String>(args);
		score.addAll(Arrays.asList("-mode", "score-onefile", "-in", dir + "/dev/dev.0.candidates.xml",
				"-out", dir + "/dev/dev.0.rescored.xml"));
		SpanishReranker.main(score.toArray(new String[0]));

		List<WEAQuestionCAS> rescored = SpanishEval.readAllCASs(dir + "/dev/dev.0", "rescored.xml");
		for (WEACandidateCAS c : rescored.get(0).getRelevantQuestions())
			assertFalse(Arrays.asList(1.0, 2.0, 0.5).contains(c.getScore()));
		assertTrue(new File(dir, "dev/dev.0.rescored.xml.txt").exists());
	}

	/** Below the threshold only a no-answer top candidate is right; at or above it, polarity decides. */
	@Test
	public void evalAppliesTheNoAnswerThreshold() {
		String[] answered = { "P1 change my car policy", "P2 file a claim" };
		String[] noAnswerFirst = { "${noAnswer} hello there", "P1 car policy" };
		List<WEAQuestionCAS> cases = Arrays.asList(cas(0, "d", "car policy", "P1", answered, new double[] { 0.6, 0.2 }),
				cas(1, "d", "hello car", "P1", noAnswerFirst, new double[] { 0.3, 0.1 }));

		assertEquals(0.6, SpanishEval.getNoAnswerThreshold(cases), 1e-9);
		assertEquals(50.0, SpanishEval.eval(cases, 0.0), 1e-9);
		assertEquals(100.0, SpanishEval.eval(cases, 0.5), 1e-9);
		assertEquals(50.0, SpanishEval.eval(cases, 0.7), 1e-9);
	}

	/** A submission line is the 1-based line number and five distinct ids with clamped confidences. */
	@Test
	public void submissionPutsNoAnswerFirstWhenTheBestScoreIsLow() throws Exception {
		String[] candidates = { "P1 a", "P2 b", "P2 c", "P3 d", "P4 e", "P5 f" };
		List<WEAQuestionCAS> cases = Arrays.asList(cas(4, "d", "x", "P1", candidates, new double[] { 0.95, 0.5, 0.4, 0.3, 0.2, -1 }),
				cas(2, "d", "y", "P1", candidates, new double[] { 0.05, 0.04, 0.03, 0.02, 0.01, 0.0 }));
		WEAQuestionCAS.outputAllCAS(cases, tmp.getRoot() + "/dev.0.candidates.xml");
		String out = tmp.getRoot() + "/submission";

		SpanishEval.generateSubmission(tmp.getRoot() + "/dev", "candidates.xml", out, 0.1);

		assertEquals(Arrays.asList("3,${noAnswer},0.15000000000000002,P1,0.05,P2,0.04,P3,0.02,P4,0.01",
				"5,P1,0.95,P2,0.5,P3,0.3,P4,0.2,P5,1.0E-6"), IOUtils.readLines(out));
	}

	/**
	 * A case with fewer than five distinct ids gets a shorter line instead of stopping the submission,
	 * here and in the voted submission of GenerateFinalSubmission.
	 */
	@Test
	public void submissionWritesCasesWithFewerThanFiveIds() throws Exception {
		String[] candidates = { "P1 a", "P2 b", "P1 c" };
		List<WEAQuestionCAS> cases = Arrays.asList(cas(0, "d", "x", "P1", candidates, new double[] { 0.9, 0.5, 0.4 }));
		WEAQuestionCAS.outputAllCAS(cases, tmp.getRoot() + "/dev.0.candidates.xml");
		String out = tmp.getRoot() + "/submission";

		SpanishEval.generateSubmission(tmp.getRoot() + "/dev", "candidates.xml", out, 0.1);
		assertEquals(Arrays.asList("1,P1,0.9,P2,0.5"), IOUtils.readLines(out));

		SpanishEval.generateSubmission2(tmp.getRoot() + "/dev", "candidates.xml", out, 0.1);
		assertEquals(Arrays.asList("1,P1,0.9,P2,0.5"), IOUtils.readLines(out));

		GenerateFinalSubmission.generateSubmission(tmp.getRoot() + "/dev.0.candidates.xml", out);
		assertEquals(Arrays.asList("1,d-P1,0.7272727272727273,d-P2,0.27272727272727276"), IOUtils.readLines(out));
	}
}
