/*
 * Writes reference JSON for two Japanese questions with generateJSON4Train, reads it back with
 * readGrouldTruthFromJSONFile, and scores hand-built classifier output with evalute at top 1 and
 * top 2. The other two tests check the training writer of SLADFormat when the last text is empty
 * and when a question has an empty id list.
 */
package renviza.watson.wea.japanese;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import renviza.watson.wea.common.WEAQuestion;
import renviza.watson.wea.wow_en.GeneratePlainFilesBasedXMLFile;

/**
 * The top-k evaluation of classifier output matches the texts the classifier echoes (Japanese as
 * is) with the reference set written by generateJSON4Train.
 */
public class SLADFormatTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void outputTextsMatchTheWrittenReferences() throws Exception {
		String refs = new File(tmp.getRoot(), "refs.json").getPath();
		List<WEAQuestion> questions = Arrays.asList(new WEAQuestion("0", "J1", "\u53e3\u5ea7 \u3092 \u958b\u304f", "ja", "P1"),
				new WEAQuestion("1", "J2", "\u7a7a \u306f \u9752\u3044", "ja", "P2"));
		GeneratePlainFilesBasedXMLFile.generateJSON4Train(questions, refs, "ja");
		Map<String, List<String>> truth = SLADFormat.readGrouldTruthFromJSONFile(refs);
		StringBuilder out = new StringBuilder();
		// The first prediction puts P9 on top although the reference is P1; the second puts P2,
		// its reference, on top.
		String[][] predicted = {{"\u53e3\u5ea7 \u3092 \u958b\u304f", "P9"}, {"\u7a7a \u306f \u9752\u3044", "P2"}};
		for (String[] p : predicted) {
			// Each record lists the top class first and then P1, P3, P4 and P5, so P1 is second in
			// the first record.
			out.append("{\n  \"text\": \"").append(p[0]).append("\",\n  \"top_class\": \"").append(p[1]).append("\",\n  \"classes\": [\n");
			for (String c : new String[] {p[1], "P1", "P3", "P4", "P5"})
				out.append("    {\n      \"class_name\": \"").append(c).append("\",\n      \"confidence\": 0.2\n    },\n");
			out.append("  ]\n}\n");
		}
		File predict = tmp.newFile("predict.json");
		Files.write(predict.toPath(), out.toString().getBytes(StandardCharsets.UTF_8));
		// At top 1, one of two texts is right, giving 50 percent; at top 2, P1 is within the first
		// two classes of the first record, so both count, giving 100 percent.
		assertEquals(50.0, SLADFormat.evalute(predict.getPath(), truth, 1), 1e-9);
		assertEquals(100.0, SLADFormat.evalute(predict.getPath(), truth, 2), 1e-9);
	}

	@Test
	public void trainingArrayEndsWithoutCommaWhenLastTextIsEmpty() throws Exception {
		File out = new File(tmp.getRoot(), "train.json");
		SLADFormat.generateJSON4Train(Arrays.asList(new WEAQuestion("0", "J1", "a b", "ja", "P1"),
				new WEAQuestion("1", "J2", "", "ja", "P2")), out.getPath());
		// The empty second text gives no entry, and the array closes right after the first entry,
		// with no trailing comma.
		assertEquals("{\n\"language\": \"faux\", \"training_data\": [\n{ \"text\": \"a b\", \"classes\": [\"P1\"]}\n]}\n",
				new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8));
	}

	@Test
	public void questionWithoutIdsReadsBackWithNoIds() throws Exception {
		String refs = new File(tmp.getRoot(), "refs.json").getPath();
		WEAQuestion noIds = new WEAQuestion("1", "J2", "c d", "ja", "P2");
		noIds.setPAUTIDs(new ArrayList<String>());
		SLADFormat.generateJSON4Train(Arrays.asList(new WEAQuestion("0", "J1", "a b", "ja", "P1"), noIds), refs);
		// An empty id list set on the second question makes its text read back with an empty list.
		assertEquals(Collections.emptyList(), SLADFormat.readGrouldTruthFromJSONFile(refs).get("c d"));
	}
}
