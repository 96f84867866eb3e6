package renviza.watson.cluser;

import static org.junit.Assert.assertArrayEquals;

import java.io.File;
import java.io.PrintWriter;
import java.util.Map;
import java.util.Set;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import renviza.datastructure.Bipartite_Matching;
import renviza.datastructure.Indexer;
import renviza.datastructure.Pair;
import renviza.datastructure.Triple;

public class ClusterAlignerTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * True classes are paired with clusters by the largest total overlap, not greedily: A shares
	 * most with c0, but pairing A with c1 lets B take c0. A third class with no cluster left gets -1.
	 */
	@Test
	public void alignsClassesWithClustersByBestMatching() throws Exception {
		File dump = tmp.newFile("dump_out");
		String[][] rows = {{"A", "c0"}, {"A", "c0"}, {"A", "c0"}, {"A", "c1"}, {"A", "c1"}, {"B", "c0"}, {"B", "c0"},
				{"B", "c0"}, {"C", "c1"}};
		try (PrintWriter out = new PrintWriter(dump, "UTF-8")) {
			for (int i = 0; i < rows.length; i++) {
				out.println("s" + i + "\t" + rows[i][0] + "\t" + rows[i][1] + "\t[" + rows[i][1] + "]");
			}
		}
		Pair<Map<String, Set<String>>, Map<String, Set<String>>> clusters = ClusterAligner.readClusters(dump.getPath());
		Triple<Indexer<String>, Indexer<String>, double[][]> scores = ClusterAligner.calculateAlignmentScore(clusters.getFirst(),
				clusters.getSecond());
		Bipartite_Matching task = new Bipartite_Matching(scores.getFirst().size(), scores.getSecond().size());
		for (int i = 0; i < scores.getThird().length; i++)
			for (int j = 0; j < scores.getThird()[i].length; j++)
				task.setWeight(i, j, scores.getThird()[i][j]);
		// A, B, C are true ids 0, 1, 2; c0, c1 are predicted ids 0, 1
		assertArrayEquals(new int[] {1, 0, -1}, task.getMatching());
	}
}
