/*
 * Tests how the lemma-replacement tool writes XML and how it merges passage lists into question
 * files, each on small files in a fresh temporary folder.
 */
package renviza.watson.wea.factoid.arabic;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.TreeMap;

import org.dom4j.io.SAXReader;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Lemma documents written back as XML, and ranked passages put into question files. */
public class ReplaceTokenWithLemmasTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private String write(String name, String text) throws Exception {
		File f = new File(tmp.getRoot(), name);
		Files.write(f.toPath(), text.getBytes("UTF-8"));
		return f.getPath();
	}

	@Test
	public void lemmaTextStaysReadableXml() throws Exception {
		// The token line holds an escaped ampersand, so the written TEXT must be escaped again to
		// parse; the test expects the TEXT to be rebuilt from the token words joined by spaces,
		// reading back as AT&T rose.
		String in = write("docs.xml", "<DOCS><DOC><DOCID>d1</DOCID><TEXT>x</TEXT><TOKINFO><SENT>\n"
				+ "T: 0 AT&amp;T x\nT: 1 rose x\n</SENT></TOKINFO></DOC></DOCS>");
		String out = new File(tmp.getRoot(), "out.xml").getPath();
		ReplaceTokenWithLemmas.convertDocuments(in, out);
		assertEquals("AT&T rose", new SAXReader().read(new File(out)).getRootElement()
				.element("DOC").elementText("TEXT").trim());
	}

	@Test
	public void questionWithoutPassagesGetsAnEmptyBlock() throws Exception {
		String in = write("q.xml", "<Q>\n<QNUM>\nq1\n</QNUM>\n</Q>\n");
		String out = in + ".out";
		// An empty passage map still gives the question an empty PASSAGES block before its closing
		// tag.
		ReplaceTokenWithLemmas.integrate(in, out, new TreeMap<String, String>());
		assertEquals(Arrays.asList("<Q>", "<QNUM>", "q1", "</QNUM>", "<PASSAGES>", "</PASSAGES>", "</Q>"),
				Files.readAllLines(new File(out).toPath()));
	}

	@Test
	public void passageListWithAnUnterminatedLastBlockIsRead() throws Exception {
		// The second Q has no closing tag and no PASSAGES block, so the map holds only q1.
		String in = write("p.xml", "<Q>\n<QNUM>\nq1\n</QNUM>\n<PASSAGES>\np1\n</PASSAGES>\n</Q>\n<Q>\n<QNUM>\nq2\n</QNUM>\n");
		assertEquals("{q1=p1}", ReplaceTokenWithLemmas.readPassageList(in).toString());
	}
}
