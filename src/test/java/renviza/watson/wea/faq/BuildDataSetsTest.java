/*
 * Checks where the fold split puts an example that does not fit an even ten-way division.
 */
package renviza.watson.wea.faq;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import renviza.util.IOUtils;

/**
 * The ten-fold train/dev/test split of BuildDataSets.
 */
public class BuildDataSetsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void examplesPastTheLastFoldGoToTrain() throws Exception {
		String positives = "", negatives = "";
		// Eleven positives and ten negatives leave one positive, p10, beyond ten folds of one
		// each; the test expects it in the train file of fold 0.
		for (int i = 0; i < 11; i++)
			positives += "p" + i + "\n";
		for (int i = 0; i < 10; i++)
			negatives += "n" + i + "\n";
		Files.write(new File(tmp.getRoot(), "faq.pos").toPath(), positives.getBytes("UTF-8"));
		Files.write(new File(tmp.getRoot(), "faq.neg").toPath(), negatives.getBytes("UTF-8"));
		// Inputs are read as the prefix plus .pos and .neg; output names are the prefix, the fold
		// number, then .train.xml.
		BuildDataSets.splitDataSetForCrossValiation(tmp.getRoot() + "/faq", tmp.getRoot() + "/split");
		assertTrue(IOUtils.readLines(tmp.getRoot() + "/split.0.train.xml").contains("p10"));
	}
}
