package renviza.watson.wea.wow_en;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import renviza.util.IOUtils;
import renviza.watson.wea.common.WEAQuestion;

/**
 * The classifier training JSON written from a question list stays valid when its last question
 * is skipped for empty text.
 */
public class GeneratePlainFilesBasedXMLFileTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void aSkippedLastQuestionLeavesNoTrailingComma() throws Exception {
		String out = new File(tmp.getRoot(), "train.json").getPath();
		GeneratePlainFilesBasedXMLFile.generateJSON4Train(Arrays.asList(new WEAQuestion("0", "Q1", "a b", "en", "P1"),
				new WEAQuestion("1", "Q2", "", "en", "P2")), out, "en");
		assertEquals(Arrays.asList("{", "\"language\": \"en\", \"training_data\": [",
				"{ \"text\": \"a b\", \"classes\": [\"P1\"]}", "]}"), IOUtils.readLines(out));
	}
}
