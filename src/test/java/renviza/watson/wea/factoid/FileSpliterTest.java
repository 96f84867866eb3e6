package renviza.watson.wea.factoid;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The question-file splitter of the factoid pipeline. */
public class FileSpliterTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** One-line <Q> blocks are split as whole blocks; an unterminated last block is dropped. */
	@Test
	public void oneLineBlocksSplitAndAnOpenLastBlockIsDropped() throws Exception {
		File in = tmp.newFile("q.xml");
		Files.write(in.toPath(), Arrays.asList("<QDOC>", "<Q><QNUM>1</QNUM></Q>", "<Q><QNUM>2</QNUM></Q>", "<Q>", "<QNUM>3"));
		String prefix = new File(tmp.getRoot(), "part").getPath();
		FileSpliter.main(new String[] { "-in", in.getPath(), "-out", prefix, "-n", "2" });
		assertEquals(Arrays.asList("<QDOC>", "<Q><QNUM>1</QNUM></Q>", "</QDOC>"), Files.readAllLines(new File(prefix + ".0").toPath()));
		assertEquals(Arrays.asList("<QDOC>", "<Q><QNUM>2</QNUM></Q>", "</QDOC>"), Files.readAllLines(new File(prefix + ".1").toPath()));
	}
}
