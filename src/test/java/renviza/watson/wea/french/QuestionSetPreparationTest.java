/*
 * Checks that a PAUTIDs attribute written as a bracketed, comma-separated list is read into
 * separate ids.
 */
package renviza.watson.wea.french;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The questions QuestionSetPreparation reads from the raw French question file.
 */
public class QuestionSetPreparationTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void bracketedIdListGivesEachId() throws Exception {
		File in = tmp.newFile("wow_fr.questionSet");
		// One question element per block, with its text on the lines between the tags.
		Files.write(in.toPath(), ("<question lineNum=\"12\" domain=\"wow_fr\" QID=\"signs_of_hypothyroidism\" PAUTIDs=\"[332210, 339457]\">\n"
				+ "Quels sont les signes ?\n</question>\n").getBytes("UTF-8"));
		// The list gives two ids, without brackets or spaces.
		assertEquals(Arrays.asList("332210", "339457"),
				QuestionSetPreparation.readQuestionFromRawFile(in.getPath(), null).get(0).getPAUTIDs());
	}
}
