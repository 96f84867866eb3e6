/*
 * Builds a question set from a folder of PAU files, one question per file that has a title, and
 * checks that a file with no title field is skipped.
 */
package renviza.watson.wea.spanish;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import renviza.util.IOUtils;

/**
 * The pseudo questions built from the titles of a folder of PAU files, one file per PAU.
 */
public class CaixaPAUProcessTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void aFileWithoutTitleIsSkipped() throws Exception {
		File dir = tmp.newFolder("pau");
		// The title value becomes the question text; P2 has only a responseMarkup field.
		Files.write(new File(dir, "P1").toPath(), "{\n  \"title\": \"Abrir una cuenta\",\n}\n".getBytes("UTF-8"));
		Files.write(new File(dir, "P2").toPath(), "{\n  \"responseMarkup\": \"Hola\",\n}\n".getBytes("UTF-8"));
		String out = new File(tmp.getRoot(), "titles.xml").getPath();
		CaixaPAUProcess.constructPseudoQuestionsWithTitles(dir.getPath() + "/", out);
		// The question id is "title-" plus the file name, the PAU list holds that name, and
		// lineNum counts from 0.
		assertEquals(Arrays.asList("<QuestionSet>", "<question lineNum=\"0\" domain=\"caixa\" QID=\"title-P1\" PAUTIDs=\"[P1]\">",
				"Abrir una cuenta", "</question>", "</QuestionSet>"), IOUtils.readLines(out));
	}
}
