/*
 * Runs DataProcess on a training JSON and a PAU XML file, then converts the result to TSV so the
 * rows can be compared.
 */
package renviza.watson.wea.portuguese;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import renviza.util.IOUtils;
import renviza.watson.wea.common.nlc_json.JSON2TsvConvert;

/**
 * The per-language preparation of a classifier training set: PAU titles (of three words or more,
 * after the last colon) and content sentences join the training questions as pseudo questions.
 */
public class DataProcessTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void positivePausAddTitleAndEverySentence() throws Exception {
		File train = tmp.newFile("train.json"), pau = tmp.newFile("pau.xml");
		Files.write(train.toPath(), "{\"language\": \"pt\", \"training_data\": [{\"text\": \"como abrir uma conta?\", \"classes\": [\"P1\"]}]}"
				.getBytes(StandardCharsets.UTF_8));
		// The P1 title keeps only the text after its last colon, and its content splits at the
		// period and the exclamation mark, with the unpunctuated tail kept as a sentence of its
		// own; P2 is on no training question, so nothing of it is added.
		Files.write(pau.toPath(), ("<PAU id=\"P1\">\n<PAUTitle>\nConta: como abrir uma conta\n</PAUTitle>\n<PAUContent>\nV\u00e1 ao banco. Leve o RG! Pronto\n</PAUContent>\n</PAU>\n"
				+ "<PAU id=\"P2\">\n<PAUTitle>\nfechar conta agora\n</PAUTitle>\n<PAUContent>\nLigue.\n</PAUContent>\n</PAU>\n").getBytes(StandardCharsets.UTF_8));
		String out = new File(tmp.getRoot(), "out.json").getPath();
		DataProcess.addPsuedoQuestionsWithPAU(train.getPath(), pau.getPath(), out, true, true);
		JSON2TsvConvert.convert(out, out + ".tsv");
		// Each row is index, text and class list, and the original question stays first.
		assertEquals(Arrays.asList("0\tcomo abrir uma conta?\t[P1]", "1\tcomo abrir uma conta\t[P1]", "2\tV\u00e1 ao banco.\t[P1]",
				"3\tLeve o RG!\t[P1]", "4\tPronto\t[P1]"), IOUtils.readLines(out + ".tsv"));
	}
}
