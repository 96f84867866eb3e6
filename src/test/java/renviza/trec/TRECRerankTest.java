package renviza.trec;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.PrintWriter;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import renviza.util.IOUtils;

public class TRECRerankTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Question/answer pairs in the Yao XML form become a rerank file, from which EvalUtils writes
	 * the trec_eval prediction lines "QID Q0 AID rank score QAligner".
	 */
	@Test
	public void yaoPairsToPredictFile() throws Exception {
		File yao = tmp.newFile("dev.xml");
		try (PrintWriter out = new PrintWriter(yao, "UTF-8")) {
			out.print("<QApairs id='32.1'>\n<question>\nwho\twrote\tit\n</question>\n<positive>\nhe\twrote\tit\n</positive>\n"
					+ "<negative>\nit\trained\n</negative>\n</QApairs>\n");
		}
		String rerank = tmp.getRoot() + "/dev.rerank.xml", predict = tmp.getRoot() + "/dev.predict";
		GenerateRerankFile.buildRerankFileWithYaoData(yao.getPath(), rerank);
		EvalUtils.buildPredictFile(tmp.getRoot() + "/dev.rerank", predict);
		assertEquals(Arrays.asList("32.1 Q0 32.1-0 0 0.0 QAligner", "32.1 Q0 32.1-1 1 0.0 QAligner"), IOUtils.readLines(predict));
	}

	/**
	 * A DOCNO written without spaces around the id keeps the whole id.
	 */
	@Test
	public void docnoWithoutSpacesKeepsWholeId() throws Exception {
		File docs = tmp.newFile("docs.txt");
		try (PrintWriter out = new PrintWriter(docs, "UTF-8")) {
			out.print("<DOC>\n<DOCNO>AP-12</DOCNO>\nfirst line\n</DOC>\n<DOC>\n<DOCNO> AP-13 </DOCNO>\n</DOC>\n");
		}
		assertEquals(Arrays.asList("AP-12", "AP-13"), new java.util.ArrayList<>(JudgementFileUtils.readAllDocumentsFromOneFile(docs.getPath()).keySet()));
	}
}
