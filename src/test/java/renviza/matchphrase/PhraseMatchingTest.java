/*
 * Matches phrases against a memory built from trees or strings. Covered here are similar-phrase
 * search scored by word vectors, fuzzy matching with one differing word, and majority bracketing
 * replacement. Also covered are spelling correction from character n-grams, tag-sequence patterns
 * and an entropy measure of bracketing consistency. TREES holds three parses of 'the big dog': two
 * flat and one with an inner ADJP, which gives the frequency-based checks a majority.
 */
package renviza.matchphrase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import renviza.dataprocess.Word2Vec;
import renviza.datastructure.Pair;
import renviza.datastructure.span;
import renviza.matchphrase.correction.SpellingCorrection;
import renviza.util.IOUtils;

public class PhraseMatchingTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	static final List<String> TREES = Arrays.asList(
			"( (S (NP (DT the) (JJ big) (NN dog)) (VP (VBZ barks)) (. .)) )",
			"( (S (NP (DT the) (JJ big) (NN dog)) (VP (VBZ sleeps)) (. .)) )",
			"( (S (NP (DT the) (ADJP (JJ big) (NN dog))) (VP (VBZ eats) (NP (DT the) (NN food))) (. .)) )");

	@Test
	public void phraseWithOneOtherWordIsMatchedAndScoredByWordVectors() throws Exception {
		File train = tmp.newFile("train.tree"), glove = tmp.newFile("glove.txt");
		Files.write(train.toPath(), TREES);
		// Each line is a word followed by its vector. 'the small dog' and 'the big dog' differ
		// only in small versus big.
		Files.write(glove.toPath(), Arrays.asList("the 1 0", "small 0 1", "big 0 2", "dog 1 1", "runs 1 0"));
		PhraseMemory phraseM = new PhraseMemory(train.getPath());
		Word2Vec vec = new Word2Vec(glove.getPath(), "glove");
		// Keys are word spans with an exclusive end, and values pair the scores with the matched
		// trie nodes.
		Map<Pair<Integer, Integer>, Pair<List<Double>, List<TrieNode>>> spans = phraseM.getAllSimilaryPhrases("the small dog runs", vec);
		// The span 0..3 covers 'the small dog', one word off from the stored phrase.
		Pair<List<Double>, List<TrieNode>> match = spans.get(new Pair<Integer, Integer>(0, 3));
		assertEquals("the big dog", match.getSecond().get(0).outputPhrase(phraseM.vocabulary).trim());
		// (|the|^2 + small.big + |dog|^2) / 3
		assertEquals(5.0 / 3, match.getFirst().get(0), 1e-9);
		// The key 2..4 is 'big dog', the ADJP phrase of the third tree, found at the end of the
		// sentence.
		assertTrue(phraseM.getAllSimilaryPhrases("runs the big dog", vec).containsKey(new Pair<Integer, Integer>(2, 4)));
	}

	@Test
	public void phraseWithOneOtherInnerWordIsFuzzyMatched() {
		// This memory is built from a set of strings, with no trees.
		PhraseMemory phraseM = new PhraseMemory(new HashSet<String>(Arrays.asList("the big dog")));
		// 'small' differs from 'big' in the middle of the phrase, and one span is found that ends
		// at word 3.
		List<span<List<TrieNode>>> spans = phraseM.allPossibleFuzzyMaxMatch("the small dog runs");
		assertEquals(1, spans.size());
		assertEquals(3, spans.get(0).getEnd());
		assertEquals("the big dog", spans.get(0).getLabel().get(0).outputPhrase(phraseM.vocabulary).trim());
	}

	@Test
	public void eachPhraseTakesItsMostFrequentBracketing() throws Exception {
		File in = tmp.newFile("in.tree"), out = new File(tmp.getRoot(), "out.tree");
		Files.write(in.toPath(), TREES);
		// The third tree's ADJP bracketing of 'the big dog' is replaced by the flat form seen
		// twice. The written line also has no space before the final ')'.
		SubtreeReplacement.replace(in.getPath(), out.getPath());
		assertEquals("( (S (NP (DT the) (JJ big) (NN dog)) (VP (VBZ eats) (NP (DT the) (NN food))) (. .)))",
				IOUtils.readLines(out.getPath()).get(2));
	}

	/** With -isRecursive, the inside of a phrase that matched the model is replaced too. */
	@Test
	public void recursiveReplacementReachesInsideAMatchedPhrase() throws Exception {
		File in = tmp.newFile("in.tree"), fof = tmp.newFile("fof"), model = tmp.newFile("model");
		Files.write(in.toPath(), Arrays.asList(TREES.get(2)));
		Files.write(fof.toPath(), Arrays.asList(in.getPath()));
		// Model lines read phrase _#_ bracketing _##_ count. The inner 'the food' entry tags food
		// as NNS.
		Files.write(model.toPath(), Arrays.asList("eats the food _#_ (VP (VBZ eats) (NP (DT the) (NN food))) _##_ 3",
				"the food _#_ (NP (DT the) (NNS food)) _##_ 3"));
		// With -isRecursive the VP is matched first, and the NP inside it then takes the model's
		// NNS tag. The output path is the input path plus .x.
		SubtreeReplacementMemoryEfficency.main(new String[] { "-mode", "replaceSubtree1", "-isRecursive", "-format", "Penn",
				"-fof", fof.getPath(), "-model", model.getPath(), "-numThreads", "1", "-extension", "x" });
		assertTrue(IOUtils.readLines(in.getPath() + ".x").get(0).contains("(VP (VBZ eats) (NP (DT the) (NNS food)))"));
	}

	@Test
	public void spellingCorrectionProposesTheCharacterOfAKnownNgram() throws Exception {
		File ngrams = tmp.newFile("ngrams"), fof = tmp.newFile("fof");
		// Each line is a spaced character n-gram followed by its count.
		Files.write(ngrams.toPath(), Arrays.asList("克 林 顿 政 府 42", "克 林 顿 总 统 30"));
		Files.write(fof.toPath(), Arrays.asList(ngrams.getPath()));
		PhraseMemory phraseM = SpellingCorrection.LoadPhraseMemory(fof.getPath());
		// The third character fits no n-gram while its neighbours match, so position 2 is given
		// the n-gram's character. A trailing character outside any n-gram does not change that.
		assertEquals("2 顿", SpellingCorrection.correctionsToString(SpellingCorrection.correctOneSentence("克林吨政府的", phraseM)));
		assertEquals("2 顿", SpellingCorrection.correctionsToString(SpellingCorrection.correctOneSentence("克林吨政府", phraseM)));
	}

	@Test
	public void ngramsEndingASentenceAreLearnt() throws Exception {
		File train = tmp.newFile("pos.tree");
		Files.write(train.toPath(), TREES);
		// Keys are word sequences and values their tag sequences. 'barks .' ends the first tree.
		assertEquals("VBZ .", POSSequenceReplacement.getAllReplacementPattern(train.getPath(), "Penn", 1, "file").get("barks ."));
	}

	@Test
	public void entropyIsAveragedPerNgramOrderInBits() {
		Map<String, Map<String, Integer>> counts = new HashMap<String, Map<String, Integer>>();
		counts.put("the big dog", new HashMap<String, Integer>());
		counts.get("the big dog").put("(NP (DT the) (JJ big) (NN dog))", 3);
		counts.get("the big dog").put("(NP (DT the) (ADJP (JJ big) (NN dog)))", 1);
		counts.put("big dog", new HashMap<String, Integer>());
		counts.get("big dog").put("(ADJP (JJ big) (NN dog))", 2);
		// Entropy in bits of each phrase's bracketing counts. 'the big dog' with 3 and 1 gives
		// -(0.75 log2 0.75 + 0.25 log2 0.25) ≈ 0.811278, and 'big dog' with one form gives 0.
		// Fields with no phrase show NaN(0), and the last field averages the two phrases:
		// 0.405639.
		assertEquals("0.000000(1)\t0.811278(1)\tNaN(0)\tNaN(0)\t0.405639(2)", ConsistencyMetric.calEntropy(counts));
	}
}
