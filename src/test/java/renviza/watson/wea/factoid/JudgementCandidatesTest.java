/*
 * Checks that the rank-list reader keeps a final block that has no blank line after it, and how it
 * labels an answer that scores below the threshold.
 */
package renviza.watson.wea.factoid;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import renviza.datastructure.Triple;

public class JudgementCandidatesTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** The last block is read although no empty line follows it. */
	@Test
	public void lastBlockWithoutEmptyLine() throws Exception {
		File in = tmp.newFile("ranklist");
		Files.write(in.toPath(), Arrays.asList("q1", "1\ta1\tx\t0.9", "", "q2", "1\ta2\tx\t0.3"));
		// With threshold 0.4, the only answer of q2 scores 0.3, and the test expects its label
		// list to hold "0" while the third list carries the answer text a2.
		List<Triple<String, List<String>, List<String>>> blocks = JudgementCandidates.readRankList(in.getPath(), 0.4);
		assertEquals(2, blocks.size());
		assertEquals(Arrays.asList("0"), blocks.get(1).getSecond());
		assertEquals(Arrays.asList("a2"), blocks.get(1).getThird());
	}
}
