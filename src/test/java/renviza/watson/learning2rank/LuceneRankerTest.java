package renviza.watson.learning2rank;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import renviza.util.IOUtils;
import renviza.watson.wea.common.WEAQuestion;
import renviza.watson.wea.competition6.LuceneSearchComponent_6_1;

public class LuceneRankerTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File write(String name, String text) throws Exception {
		File f = tmp.newFile(name);
		try (PrintWriter out = new PrintWriter(f, "UTF-8")) {
			out.print(text);
		}
		return f;
	}

	/**
	 * A training set ranked against its own index: each block is the question, then
	 * "polarity, text, labels" lines of the best hits other than the question itself, positive
	 * where labels meet.
	 */
	@Test
	public void rankListAgainstOwnIndex() throws Exception {
		File train = write("train.csv", "q1\tHow do I pay my loan\t[bank]\nq2\tpay the loan today\t[bank]\n"
				+ "q3\tmy car brake is loud\t[car]\nq4\tloud brake on my car\t[car]\n");
		List<WEAQuestion> questions = LuceneRanker.readAllQuestionsFromTsv(train.getPath());
		String index = tmp.newFolder("index").getPath(), out = tmp.getRoot() + "/train.ranklist";
		LuceneSearchComponent_6_1.buildIndex(index, questions, null);
		LuceneRanker.generateRerankFile(index, questions, 2, false, out);
		List<String> lines = IOUtils.readLines(out);
		assertEquals(Arrays.asList("how do i pay my loan", "1\tpay the loan today\t[bank]", ""), lines.subList(0, 3));
		assertEquals(Arrays.asList("my car brake is loud", "1\tloud brake on my car\t[car]", ""), lines.subList(6, 9));
	}

	/**
	 * Sentence pairs are tokenized (CoreNLP tokenizer behind SIRETokenizerWrapper) and the score
	 * column moves to the front.
	 */
	@Test
	public void sentencePairsAreTokenized() throws Exception {
		File in = write("pairs.txt", "id\ts1\ts2\tscore\n7\tI can't pay (my) loan.\tMoney, now!\t2.5\n");
		String out = tmp.getRoot() + "/pairs.tsv";
		ProcessSentencePairData.transform_to_tsv_file(in.getPath(), out);
		assertEquals(Arrays.asList("2.5\tI ca n't pay ( my ) loan .\tMoney , now !"), IOUtils.readLines(out));
	}
}
