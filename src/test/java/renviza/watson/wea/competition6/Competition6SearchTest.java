package renviza.watson.wea.competition6;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import renviza.datastructure.Triple;
import renviza.watson.wea.common.WEAQuestion;
import renviza.watson.wea.common.sharefile.WEAEval;
import renviza.watson.wea.common.sharefile.WEAQuestionCAS;

/**
 * The competition-6 search components index questions and passages with Lucene, label each hit by
 * the answer ids it shares with the query, and write rank lists that the evaluation reads back.
 */
public class Competition6SearchTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private String write(String name, String text) throws Exception {
		File f = tmp.newFile(name);
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return f.getPath();
	}

	private static String xmlQuestion(int lineNum, String QID, String text, String PAUTID) {
		return "<question><lineNum>" + lineNum + "</lineNum><QID>" + QID + "</QID><questionText>" + text
				+ "</questionText><domain>comp6</domain><PAUTIDs>[" + PAUTID + "]</PAUTIDs></question>\n";
	}

	/** Questions and PAUs share one index; a query is right at top-1 when its best hit shares its PAU. */
	@Test
	public void searchComponentFindsQuestionsAndPAUs() throws Exception {
		String train = write("train.xml", "<QuestionSet>\n"
				+ xmlQuestion(0, "t1", "how do i reset my password", "a1")
				+ xmlQuestion(1, "t2", "printer driver will not install", "a2") + "</QuestionSet>\n");
		String paus = write("paus", "<PAU id=\"a3\">\n<PAUTitle>\nJava heap\n</PAUTitle>\n<PAUContent>\n"
				+ "set the java heap size\nthen restart the server\n</PAUContent>\n</PAU>\n");
		String dev = write("dev.xml", "<QuestionSet>\n" + xmlQuestion(0, "d1", "reset password", "a1")
				+ xmlQuestion(1, "d2", "server java heap error", "a3")
				+ xmlQuestion(2, "d3", "install the printer driver", "a1") + "</QuestionSet>\n");
		String index = tmp.newFolder("index").getPath();

		LuceneSearchComponent.buildIndex(index, train, paus);
		List<WEAQuestionCAS> results = LuceneSearchComponent.searchCandidatesForQuestions(index, dev, 5, true);

		assertEquals("t1", results.get(0).getRelevantQuestions().get(0).getRelevantQuestion().getQID());
		assertEquals("from-a3", results.get(1).getRelevantQuestions().get(0).getRelevantQuestion().getQID());
		assertEquals("0", results.get(2).getRelevantQuestions().get(0).getPolarity());
		assertEquals(200.0 / 3, WEAEval.accuracy(results, 1, false), 1e-9);
	}

	/**
	 * Train rank lists drop every piece of the query's own question ("-split-" ids) and list the
	 * others as "polarity TAB lineNum" under the query's line number; Evaluate reads them back.
	 */
	@Test
	public void rankListLeavesOutTheQuestionItselfAndIsReadBack() throws Exception {
		List<WEAQuestion> questions = Arrays.asList(
				new WEAQuestion("0", "q1-split-0", "reset my password", "comp6", "a1"),
				new WEAQuestion("1", "q1-split-1", "my password is lost", "comp6", "a1"),
				new WEAQuestion("2", "q2-split-0", "change the password", "comp6", "a1"),
				new WEAQuestion("3", "q3-split-0", "my printer cable is lost", "comp6", "a2"));
		String index = tmp.newFolder("split").getPath();
		LuceneSearchComponent_6_1.buildIndex(index, questions, null);
		String out = new File(tmp.getRoot(), "train.ranklist").getPath();

		GenerateRankListWithLucene.generateRerankFile(index, questions.subList(0, 1), 10, false, out);

		assertEquals(Arrays.asList("0", "1\t2", "0\t3", ""), Files.readAllLines(new File(out).toPath()));
		assertEquals(Arrays.asList(Arrays.asList("1", "0")), Evaluate.readRankLists(out));
	}

	/** The last rank list counts even when the file does not end with a blank line. */
	@Test
	public void evaluateReadsTheLastRankListWithoutATrailingBlankLine() throws Exception {
		String path = write("ranklist", "0\n1\t2\n0\t3\n\n1\n0\t4\n1\t5");

		assertEquals(Arrays.asList(Arrays.asList("1", "0"), Arrays.asList("0", "1")), Evaluate.readRankLists(path));
	}

	/** readRankList keeps the first n entries, and with removeAllNegative drops lists without a hit. */
	@Test
	public void rankListReaderCutsAndFilters() throws Exception {
		String path = write("r", "q1\n0\tx\n1\ty\n\nq2\n0\tz\n\nq3\n1\tw\n\n");

		List<Triple<String, List<String>, List<String>>> firstOnly = LuceneSearchComponent_6_2.readRankList(path, 1, true);
		List<Triple<String, List<String>, List<String>>> all = LuceneSearchComponent_6_2.readRankList(path, 1000, true);

		assertEquals(1, firstOnly.size());
		assertEquals("q3", firstOnly.get(0).getFirst());
		assertEquals(Arrays.asList("q1", "q3"), Arrays.asList(all.get(0).getFirst(), all.get(1).getFirst()));
		assertEquals(50.0f, LuceneSearchComponent_6_2.accuacy(all, 1), 1e-6);
		assertEquals(100.0f, LuceneSearchComponent_6_2.accuacy(all, 2), 1e-6);
	}
}
