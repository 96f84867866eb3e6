package renviza.watson.wea.factoid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Fetching answer documents from the stand-ins of stubs/: the TCP document server behind
 * Evaluater and the getDoc.perl script behind AnswerDocument.fetchOneDocument.
 */
public class DocumentStandInTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * TemporaryFolder.newFile fails if docs.txt already exists, so each test calls this once.
	 */
	File documents() throws Exception {
		File docs = tmp.newFile("docs.txt");
		Files.write(docs.toPath(), Arrays.asList("<DOC>", "<DOCID>", "d1", "</DOCID>", "<TEXT>",
				"The Eiffel Tower is in Paris .", "It opened in 1889 & still stands .", "</TEXT>", "</DOC>",
				"<DOC>", "<DOCID>", "d2", "</DOCID>", "<TEXT>", "Mount Everest is in Nepal .", "</TEXT>", "</DOC>"));
		return docs;
	}

	@Test
	public void evaluaterRanksDocumentsFetchedFromTheDocumentServer() throws Exception {
		// Port 0 lets the server choose a free port; stderr is inherited so server errors appear
		// in the test output.
		Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/DocServer.java",
				documents().getPath(), "0").redirectError(ProcessBuilder.Redirect.INHERIT).start();
		int oldPort = DocumentFetcher.port;
		PrintStream oldOut = System.out;
		try {
			String line = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
			// The regex keeps the digits after " port "; if the line has no such text, replaceAll
			// leaves it unchanged and parseInt throws.
			DocumentFetcher.port = Integer.parseInt(line.replaceAll(".* port (\\d+) .*", "$1"));
			File questions = tmp.newFile("q.xml");
			Files.write(questions.toPath(), Arrays.asList("<QUESTIONS>",
					"<Q><QNUM>1</QNUM><TEXT>Where is the Eiffel Tower ?</TEXT><QPATS><QPAT>Paris</QPAT></QPATS></Q>",
					"<Q><QNUM>2</QNUM><TEXT>Where is Everest ?</TEXT><QPATS><QPAT>Nepal</QPAT></QPATS></Q>",
					"<Q><QNUM>3</QNUM><TEXT>Who built it ?</TEXT><QPATS><QPAT>Eiffel himself</QPAT></QPATS></Q>",
					"</QUESTIONS>"));
			File ranklist = tmp.newFile("ranklist");
			// Question 2 is right at rank 1, question 1 only at rank 2, question 3 never: 1/3
			// gives 33.33 at top-1 and 2/3 gives 66.67 at top-3.
			Files.write(ranklist.toPath(), Arrays.asList("1", "0\td2", "1\td1", "", "2", "1\td2", "", "3", "0\td1", ""));
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// Evaluater prints its scores to standard output, so they are captured here.
			System.setOut(new PrintStream(out, true));
			Evaluater.evaluate_with_TCP_server(questions.getPath(), ranklist.getPath(), "localhost");
			assertTrue(out.toString(), out.toString().startsWith("Total:\t3\nTop-1:\t33.33\nTop-3:\t66.67\n"));
		} finally {
			System.setOut(oldOut);
			DocumentFetcher.port = oldPort;
			server.destroy();
		}
	}

	@Test
	public void fetchOneDocumentReadsTheDocumentThatGetDocPrints() throws Exception {
		System.setProperty("renviza.getdoc.script", "stubs/getDoc.perl");
		System.setProperty("renviza.getdoc.index", documents().getPath());
		try {
			AnswerDocument doc = AnswerDocument.fetchOneDocument("d1");
			assertEquals("d1", doc.getDocID());
			// Index 1 is the second TEXT line, and the "&" comes back unchanged.
			assertEquals("It opened in 1889 & still stands .", doc.getSentence(1));
		} finally {
			System.clearProperty("renviza.getdoc.script");
			System.clearProperty("renviza.getdoc.index");
		}
	}
}
