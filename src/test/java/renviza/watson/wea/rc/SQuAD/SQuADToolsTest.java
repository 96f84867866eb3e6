package renviza.watson.wea.rc.SQuAD;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import renviza.util.IOUtils;

/**
 * The SQuAD tools on CoreNLP (annotators tokenize, ssplit, pos, lemma, ner as SQuADDataset sets
 * them): the three row-aligned files, with repeated answers dropped and empty paragraphs skipped,
 * and the training instances that TokenizedSQuAD crops around the answer.
 */
public class SQuADToolsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void preprocessAndCropAroundAnswers() throws Exception {
		String json = "{\"version\": \"1.1\", \"data\": [{\"title\": \"t\", \"paragraphs\": ["
				+ "{\"context\": \"Paris is the capital of France.\\nIt has 2 million people.\", \"qas\": ["
				+ "{\"id\": \"q1\", \"question\": \"What is the capital of France?\", \"answers\": ["
				+ "{\"answer_start\": 0, \"text\": \"Paris\"}, {\"answer_start\": 0, \"text\": \"Paris\"}]}]},"
				+ "{\"context\": \" \", \"qas\": [{\"id\": \"q0\", \"question\": \"Empty?\", \"answers\": []}]},"
				+ "{\"context\": \"Berlin is in Germany.\", \"qas\": [{\"id\": \"q2\", \"question\": \"Where is Berlin?\","
				+ " \"answers\": [{\"answer_start\": 13, \"text\": \"Germany\"}, {\"answer_start\": 14, \"text\": \"ermany\"}]}]}]}]}";
		File in = tmp.newFile("train.json");
		Files.write(in.toPath(), json.getBytes("UTF-8"));
		String prefix = new File(tmp.getRoot(), "train").getPath();
		SQuADDataset.main(new String[] { "-in", in.getPath(), "-out", prefix });

		assertEquals(Arrays.asList("0\t0\tq1\tParis\t0-5", "1\t1\tq2\tGermany ||| ermany\t13-20 14-20"),
				IOUtils.readLines(prefix + ".meta"));
		List<String> passages = IOUtils.readLines(prefix + ".passages");
		assertEquals(2, passages.size());
		assertEquals(Arrays.asList("Berlin is in Germany.", "Berlin is in Germany .", "0-0-6 1-7-9 2-10-12 3-13-20 4-20-21",
				"NNP VBZ IN NNP .", "LOCATION O O LOCATION O", "Berlin be in Germany ."), Arrays.asList(passages.get(1).split("\t")));

		// The span 14-20 starts inside a token and is skipped, so q2 keeps "Germany".
		TokenizedSQuAD dataset = new TokenizedSQuAD(prefix, false);
		String out = new File(tmp.getRoot(), "crop").getPath();
		dataset.generateTraningInstance(out, 2);
		assertEquals(Arrays.asList("What is the capital of France ?\tParis is the\t0\t0",
				"Where is Berlin ?\tis in Germany .\t2\t2"), IOUtils.readLines(out));
	}
}
