package renviza.paraphrase;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import renviza.dataprocess.Word2Vec;

public class ParaphraseAlignmentTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	Word2Vec vectors(String... lines) throws Exception {
		File glove = tmp.newFile();
		Files.write(glove.toPath(), Arrays.asList(lines));
		return new Word2Vec(glove.getPath(), "glove");
	}

	@Test
	public void exactMatchesThenWordVectorsAlignASentencePair() throws Exception {
		Word2Vec vec = vectors("view 8 7 1", "believe 7 7 0", "we 1 0 0", "dog 0 1 0", "today 3 -3 0");
		Alignment alignment = SimpleAligner.exactAlign("We view the dog today .", "we believe the dog today .");
		SimpleAligner.alignWithWordVectorGreedy(alignment, vec);
		Set<String> sure = new TreeSet<String>(Arrays.asList(alignment.sureAlignmentToString().split(" ")));
		assertEquals("[1:1, 3:3, 4:4, 5:5, 6:6]", sure.toString());
		assertEquals("2:2:105.0", alignment.possibleAlignmentToString());
	}

	@Test
	public void ngramInsideAnEarlierWordIsAlignedAtItsOwnPosition() {
		assertEquals("3:1", SimpleAligner.alignSentencePairWithNgramMatch("concat and cat", "cat"));
	}

	/** A segment keeps its last character when no space stands before its closing tag. */
	@Test
	public void referencesAreExtractedWholePerSystem() throws Exception {
		File sgm = tmp.newFile(), out = tmp.newFile();
		Files.write(sgm.toPath(), Arrays.asList("<doc docid=\"d\" sysid=\"r1\">", "<seg id=\"1\">我 爱 北京。</seg>",
				"<doc docid=\"d\" sysid=\"r2\">", "<seg id=\"1\"> 我 喜欢 北京 。 </seg>"));
		extractDataSetFromMTSet.extractOneFileVersion3(sgm.getPath(), out.getPath());
		assertEquals(Arrays.asList("我 爱 北京。", "我 喜欢 北京 。", ""), Files.readAllLines(out.toPath()));
	}

	@Test
	public void editDistancesOfWordSequences() throws Exception {
		// one substitution (cost 2) over deleting 3 and inserting 3 words
		assertEquals(1.0 / 3, StringEditDistance.LevenshteinDistance("a b c", "a x c"), 1e-9);
		Word2Vec vec = vectors("evil 1 0", "disastrous 1 0", "acts 0 1", "effects 0 1");
		// the assignment pairs evil/disastrous and acts/effects (cost 0)
		assertEquals(0.0, StringEditDistance.similarity("evil acts", "disastrous effects", 0.7, 0.7, 0.7, vec), 1e-9);
		// "good" has no vector, so evil/good keeps the substitution cost 0.7
		assertEquals(0.7, StringEditDistance.similarity("evil acts", "good effects", 0.7, 0.7, 0.7, vec), 1e-9);
		// the two words missing from the shorter sentence are inserted at 0.7 each
		assertEquals(1.4, StringEditDistance.similarity("evil", "evil acts now", 0.7, 0.7, 0.7, vec), 1e-9);
	}
}
