package renviza.watson.knn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.io.File;
import java.io.PrintWriter;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import renviza.util.IOUtils;

public class GenerateKNNTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Index a labelled file, search another against it: every block lists the query's id and
	 * label, then its neighbours, the nearest of which shares the label ("1").
	 */
	@Test
	public void nearestNeighboursShareTheLabel() throws Exception {
		String[][] topics = {{"money", "loan", "credit", "bank"}, {"engine", "brake", "tire", "fuel"}};
		File train = tmp.newFile("train.tsv"), test = tmp.newFile("test.tsv");
		try (PrintWriter tr = new PrintWriter(train, "UTF-8"); PrintWriter te = new PrintWriter(test, "UTF-8")) {
			for (int t = 0; t < 2; t++)
				for (int i = 0; i < 4; i++) {
					String[] w = topics[t];
					tr.println("L" + t + "\thow do I " + w[i] + " " + w[(i + 1) % 4]);
					if (i < 2) te.println("L" + t + "\tmy " + w[(i + 2) % 4] + " please");
				}
		}
		String index = tmp.newFolder("index").getPath(), out = tmp.getRoot() + "/test.ranklist";
		GenerateKNN.buildLuceneIndex(train.getPath(), index);
		GenerateKNN.parallelSearch(index, test.getPath(), out, 3, "test", false);
		List<String> lines = IOUtils.readLines(out);
		int blocks = 0;
		for (int i = 0; i < lines.size(); i++) {
			if (i == 0 || lines.get(i - 1).isEmpty()) {
				if (lines.get(i).isEmpty()) continue;
				blocks++;
				assertEquals(lines.get(i), "1", lines.get(i + 1).split("\t")[0]);
			}
		}
		assertEquals(4, blocks);
	}

	/**
	 * Searching the indexed file against itself leaves each sentence out of its own neighbours,
	 * also when its lines carry an id and a further field.
	 */
	@Test
	public void sentenceIsNotItsOwnNeighbour() throws Exception {
		File train = tmp.newFile("train.tsv");
		try (PrintWriter tr = new PrintWriter(train, "UTF-8")) {
			for (int i = 0; i < 4; i++)
				tr.println("L" + (i % 2) + "\tthe bank loan number " + i + "\tq" + i + "\tsource");
		}
		String index = tmp.newFolder("index").getPath(), out = tmp.getRoot() + "/train.ranklist";
		GenerateKNN.buildLuceneIndex(train.getPath(), index);
		GenerateKNN.parallelSearch(index, train.getPath(), out, 4, "train", false);
		String id = null;
		int neighbours = 0;
		for (String line : IOUtils.readLines(out)) {
			if (line.isEmpty()) id = null;
			else if (id == null) id = line.split("\t")[0];
			else {
				assertNotEquals(id, line.split("\t")[1]);
				neighbours++;
			}
		}
		assertEquals(12, neighbours);
	}
}
