package renviza.watson;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import renviza.datastructure.Pair;

public class WordVectorAlignerTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * A glove text model turned into a binary word2vec model (WordVectorAligner main) loads back
	 * with the same vectors, and aligns each word with its most similar word of the other sentence.
	 */
	@Test
	public void gloveToWord2vecAndAlign() throws Exception {
		File glove = tmp.newFile("vec.txt");
		try (PrintWriter out = new PrintWriter(glove, "UTF-8")) {
			out.print("loan 1 0.1 0\ncredit 0.9 0.2 0\nbrake 0 0 1\ntire 0.1 0 0.9\nthe 0.5 0.5 0.5\n");
		}
		String bin = tmp.getRoot() + "/vec.bin";
		WordVectorAligner.transformGloveModelToWord2vecModel(glove.getPath(), bin);
		WordVectorAligner wordvec = new WordVectorAligner(bin, "word2vec");
		assertEquals(5, wordvec.getWordSize());
		assertEquals(3, wordvec.getDimension());
		assertArrayEquals(new float[] {0.1f, 0f, 0.9f}, wordvec.getVector("tire"), 0f);

		Pair<List<Integer>, List<Double>> alignment = wordvec.alignSentence(new String[] {"the", "tire", "loan"},
				new String[] {"credit", "the", "brake"}, new HashSet<String>(Arrays.asList("the")));
		assertEquals(Arrays.asList(2, 0), alignment.getFirst().subList(1, 3));
		assertEquals(0.0, alignment.getSecond().get(0), 0);
	}

	/** A model file that can't be read stops the run instead of giving an aligner without vectors. */
	@Test(expected = RuntimeException.class)
	public void missingModelFileFails() {
		new WordVectorAligner(tmp.getRoot() + "/missing.txt", "glove");
	}
}
