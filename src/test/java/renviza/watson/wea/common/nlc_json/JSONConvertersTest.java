/*
 * Writes small inputs to a temporary folder, runs each converter and reads its output back. TSV
 * becomes a classifier JSON set, that set is exported to CSV and TSV, and the CSV survives a round
 * trip through XML. Further tests cover JSON escaping of a PAU set and the parsing, formatting,
 * top-n check and pruning of a classifier result.
 */
package renviza.watson.wea.common.nlc_json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.google.gson.Gson;

import renviza.util.IOUtils;

/**
 * Question-set conversion: TSV to the classifier's JSON set, JSON to CSV/TSV, CSV to XML and back,
 * the PAU set to JSON; and the reading of classifier results.
 */
public class JSONConvertersTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	String path(String name) {
		return new File(tmp.getRoot(), name).getPath();
	}

	@Test
	public void questionSetConvertsBetweenTsvJsonCsvAndXml() throws Exception {
		// There are two TSV rows of text and class: the first text holds a comma and the second
		// holds a non-ASCII letter.
		Files.write(new File(path("q.tsv")).toPath(), "How do I, reset it?\tP1\nO\u00f9 est l'agence ?\tP2\n".getBytes(StandardCharsets.UTF_8));
		JSONTransformer.main(new String[] {"-tsv", path("q.tsv"), "-json", path("q.json"), "-lang", "fr"});
		JSONTrainSet set = JSONTrainSet.readFromJSONFile(path("q.json"));
		assertEquals("fr", set.getLanguage());
		assertEquals("O\u00f9 est l'agence ?", set.getTraining_data().get(1).getText());
		assertEquals(Arrays.asList("P2"), set.getTraining_data().get(1).getClasses());

		JSON2CSVConvert.convert(path("q.json"), path("q.csv"));
		List<String> csv = IOUtils.readLines(path("q.csv"));
		// Only the text that contains a comma is quoted in the CSV.
		assertEquals(Arrays.asList("\"How do I, reset it?\",P1", "O\u00f9 est l'agence ?,P2"), csv);
		JSON2TsvConvert.convert(path("q.json"), path("q.out.tsv"));
		// TSV rows start with a zero-based index and list the classes in brackets.
		assertEquals("1\tO\u00f9 est l'agence ?\t[P2]", IOUtils.readLines(path("q.out.tsv")).get(1));

		CSV_and_XML_transformator.main(new String[] {"-i", path("q.csv"), "-o", path("q.xml"), "-m", "c2x"});
		CSV_and_XML_transformator.main(new String[] {"-i", path("q.xml"), "-o", path("q2.csv"), "-m", "x2c"});
		// Converting CSV to XML and back must reproduce the exported CSV line for line.
		assertEquals(csv, IOUtils.readLines(path("q2.csv")));
	}

	@Test
	public void quotedCsvQuestionKeepsOneQuoteThroughXml() throws Exception {
		Files.write(new File(path("q.csv")).toPath(), "\"Is it \"\"free\"\", then?\",P1\n".getBytes(StandardCharsets.UTF_8));
		CSV_and_XML_transformator.main(new String[] {"-i", path("q.csv"), "-o", path("q.xml"), "-m", "c2x"});
		// The text sits on the third line of the XML file, with its quotes single and unescaped.
		assertEquals("Is it \"free\", then?", IOUtils.readLines(path("q.xml")).get(2));
		CSV_and_XML_transformator.main(new String[] {"-i", path("q.xml"), "-o", path("q2.csv"), "-m", "x2c"});
		assertEquals(IOUtils.readLines(path("q.csv")), IOUtils.readLines(path("q2.csv")));
	}

	@Test
	public void pauSetBecomesValidJsonWithEscapedTextAndUnescapedLetters() throws Exception {
		Files.write(new File(path("pau.xml")).toPath(), ("<PAUs><PAU id=\"P1\"><PAUTitle>\u00bfC\u00f3mo \"abrir\"?</PAUTitle>"
				+ "<PAUContent>Line one\tand\ntwo \\ end</PAUContent></PAU></PAUs>").getBytes(StandardCharsets.UTF_8));
		GeneratePAUJSONFile.main(new String[] {"-in", path("pau.xml"), "-out", path("pau.json")});
		String json = new String(Files.readAllBytes(new File(path("pau.json")).toPath()), StandardCharsets.UTF_8);
		// Quotes are escaped with backslashes, while accented letters stay as literal characters
		// rather than escape codes.
		assertTrue(json.contains("\u00bfC\u00f3mo \\\"abrir\\\"?"));
		// Parsing with Gson shows the file is valid JSON and returns the tab, newline and
		// backslash intact.
		Map<?, ?>[] paus = new Gson().fromJson(json, Map[].class);
		assertEquals("P1", paus[0].get("className"));
		assertEquals("Line one\tand\ntwo \\ end", paus[0].get("text"));
	}

	@Test
	public void resultsAreReadPrunedAndCheckedAgainstTheTopN() throws Exception {
		BufferedReader in = new BufferedReader(new StringReader("{\n  \"text\": \"hi\",\n  \"top_class\": \"A\",\n  \"classes\": [\n"
				+ "    {\"class_name\": \"A\", \"confidence\": 0.6},\n    {\"class_name\": \"B\", \"confidence\": 0.3}\n  ]\n}\n"));
		// readOneJSON returns one multi-line object per call and null once the input is used up.
		JSONResult result = JSONResult.string2Result(JSONResult.readOneJSON(in));
		assertNull(JSONResult.readOneJSON(in));
		// The format is the top class, a tab, the text, a newline, and then each class as name,
		// colon, confidence and a trailing space.
		assertEquals("A\thi\nA: 0.6 B: 0.3 ", result.toString());
		assertFalse(NLClassifierWrapper.isCorrect(Arrays.asList("B"), result.getClasses(), 1));
		// B is the second class, so the gold class is missed at top 1 and found at top 2.
		assertTrue(NLClassifierWrapper.isCorrect(Arrays.asList("B"), result.getClasses(), 2));
		result.prune(0.3);
		// One class remains, so a threshold of 0.3 does not keep both A at 0.6 and B at exactly
		// 0.3.
		assertEquals(1, result.getClasses().size());
	}
}
