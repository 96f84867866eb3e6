/*
 * Checks that readQuestionFromRawFile turns a bracketed, comma-separated PAUTIDs attribute in a
 * one-question raw set into a plain list of ids.
 */
package renviza.watson.wea.common;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The questions readQuestionFromRawFile reads from a raw question set.
 */
public class NewXmlIOUtils2SupportDependencyTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void bracketedIdListGivesEachId() throws Exception {
		File in = tmp.newFile("questionSet.raw");
		Files.write(in.toPath(), ("<QuestionSet>\n<question lineNum=\"0\" domain=\"wow_jp\" QID=\"q1\" PAUTIDs=\"[332210, 339457]\">\n"
				+ "a b\n</question>\n</QuestionSet>\n").getBytes("UTF-8"));
		// Both the brackets and the space after the comma are stripped, and the second argument is
		// passed as null.
		assertEquals(Arrays.asList("332210", "339457"),
				NewXmlIOUtils2SupportDependency.readQuestionFromRawFile(in.getPath(), null).get(0).getPAUTIDs());
	}
}
