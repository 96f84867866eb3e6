/*
 * Builds a Lucene index over an answer file and searches it with a question that matches the first
 * answer exactly, then compares the whole output block.
 */
package renviza.watson.wea.insuranceQA;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The candidate block of a question keeps every retrieved hit, also those ranked below the
 * correct answer.
 */
public class GenerateCandidatesWithLuceneTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void hitsBelowTheCorrectAnswerStayCandidates() throws Exception {
		File answers = tmp.newFile("answers.txt");
		// Each line is text, tab, id; the question's id 1 names the first answer as its correct
		// one.
		Files.write(answers.toPath(), "car insurance covers accidents\t1\ncar insurance price\t2\ncar loans\t3\n".getBytes(StandardCharsets.UTF_8));
		File questions = tmp.newFile("questions.txt");
		Files.write(questions.toPath(), "car insurance covers accidents\t1\n".getBytes(StandardCharsets.UTF_8));
		String index = new File(tmp.getRoot(), "index").getPath();
		File out = new File(tmp.getRoot(), "out.tsv");
		GenerateCandidatesWithLucene.buildLuceneIndexWithWordVectors(answers.getPath(), index);
		GenerateCandidatesWithLucene.searchWithLucene(questions.getPath(), index, out.getPath(), 3, false);
		// The block is the question text, then one label-tab-text line per hit with 1 for the
		// correct answer, then an empty line; all three hits allowed by the limit of 3 appear.
		assertEquals("car insurance covers accidents\n1\tcar insurance covers accidents\n0\tcar insurance price\n0\tcar loans\n\n",
				new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8));
	}
}
