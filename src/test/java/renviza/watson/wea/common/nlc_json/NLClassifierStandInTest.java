/*
 * Tests the classifier and language-identification clients against local HTTP servers. Each server
 * is launched as a separate Java process from a source file under stubs/ and asked to bind port 0.
 * The port the server prints reaches the client through a static URL field or a system property.
 * Captured stdout is compared with the expected report, and finally blocks restore that setting
 * and destroy the process.
 */
package renviza.watson.wea.common.nlc_json;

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
 * The classifier and language-identification jobs against the stand-ins of stubs/, started on a
 * free localhost port.
 */
public class NLClassifierStandInTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Starts a stand-in and returns it with the port it printed. */
	static Process start(String stub, int[] port) throws Exception {
		// The java launcher runs the source file directly, port 0 lets the server pick a free
		// port, and the server's stderr goes to the test's stderr.
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/" + stub, "0")
				.redirectError(ProcessBuilder.Redirect.INHERIT).start();
		String line = new BufferedReader(new InputStreamReader(p.getInputStream())).readLine();
		// The port is the last space-separated token of the first line the server prints, and the
		// port array serves as an out-parameter.
		port[0] = Integer.parseInt(line.substring(line.lastIndexOf(' ') + 1));
		return p;
	}

	interface Call {
		void run() throws Exception;
	}

	static String stdout(Call r) throws Exception {
		PrintStream old = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// System.out is swapped for a buffer and restored even if the call throws.
		System.setOut(new PrintStream(out, true));
		try {
			r.run();
		} finally {
			System.setOut(old);
		}
		return out.toString();
	}

	@Test
	public void trainedClassifierScoresCSVWithEvaluateNLClassifier() throws Exception {
		int[] port = new int[1];
		Process server = start("NLClassifierServer.java", port);
		// urlAdd is static, so it is saved here and put back afterwards for other tests.
		String oldUrl = NLClassifierWrapper.urlAdd;
		try {
			File train = tmp.newFile("train.csv");
			Files.write(train.toPath(), Arrays.asList("how do I reset my password,account",
					"I forgot my password,account", "where is my parcel,shipping", "track the delivery of my parcel,shipping",
					"refund the charge on my card,billing", "I was charged twice,billing"));
			File test = tmp.newFile("test.csv");
			// The last row is labelled account but shares words with the shipping and billing
			// rows, and 3 of 4 top-1 hits gives the expected 75.00.
			Files.write(test.toPath(), Arrays.asList("reset password,account", "parcel delivery,shipping",
					"charged on card,billing", "parcel charged twice,account"));
			NLClassifierWrapper.urlAdd = "http://localhost:" + port[0] + "/api/v1/classifiers";
			String id = JSONResult.string2Result(NLClassifierWrapper.trainClassifier(train.getPath())).getClassifier_id();
			// The new classifier must report Available before evaluation starts.
			assertTrue(NLClassifierWrapper.checkClassifierStatus(id).contains("\"Available\""));

			String out = stdout(() -> EvaluateNLClassifier.main(new String[] { "-u", "u", "-p", "p", "-id", id, "-in",
					test.getPath(), "-url", "http://localhost:" + port[0] + "/api" }));
			assertTrue(out, out.contains("top-1: 75.00\ntop-3: 100.00\n"));
		} finally {
			NLClassifierWrapper.urlAdd = oldUrl;
			server.destroy();
		}
	}

	@Test
	public void languageIdentificationMainNamesEachLanguage() throws Exception {
		int[] port = new int[1];
		Process server = start("LanguageIdServer.java", port);
		System.setProperty("renviza.lid.url", "http://localhost:" + port[0] + "/api/v2/identify");
		try {
			String out = stdout(() -> LanguageIdentification.main(new String[0]));
			// The output is one language code per line, in the order the main method identifies
			// them.
			assertEquals("en\nja\nes\npt\n", out);
		} finally {
			System.clearProperty("renviza.lid.url");
			server.destroy();
		}
	}
}
