/*
 * Splits one input file into a given number of contiguous parts, written to the prefix plus .0, .1
 * and so on.
 */
package renviza.util;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileSpliterTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void mainSplitsTenLinesIntoThreeContiguousFolds() throws Exception {
		File in = tmp.newFile("data.txt");
		Files.write(in.toPath(), Arrays.asList("1", "2", "3", "4", "5", "6", "7", "8", "9", "10"));
		String prefix = new File(tmp.getRoot(), "part").getPath();
		// Ten lines in three folds: the first two folds get four lines each, and the last gets the
		// remaining two.
		FileSpliter.main(new String[] {"-in", in.getPath(), "-outPrefix", prefix, "-fold", "3"});
		assertEquals(Arrays.asList("1", "2", "3", "4"), IOUtils.readLines(prefix + ".0"));
		assertEquals(Arrays.asList("5", "6", "7", "8"), IOUtils.readLines(prefix + ".1"));
		assertEquals(Arrays.asList("9", "10"), IOUtils.readLines(prefix + ".2"));
	}
}
