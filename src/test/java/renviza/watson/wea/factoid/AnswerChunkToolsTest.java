package renviza.watson.wea.factoid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import renviza.watson.WordVectorAligner;

/**
 * The answer-chunk jobs on one candidate file (blocks of a question line, then "polarity, passage,
 * binary features, real features, chunk" lines): features, ranking, voting over a classifier's rank
 * file, evaluation of a chunk list against answer patterns and the submission file.
 */
public class AnswerChunkToolsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static final String CANDIDATES = "what is the capital of france ?\tq1\n"
			+ "0\tberlin is the capital of germany\tB1\t0.2\tberlin\n"
			+ "1\tparis is the capital of france\tB2\t0.5\tparis\n\n";

	private String write(String name, String text) throws Exception {
		File f = new File(tmp.getRoot(), name);
		Files.write(f.toPath(), text.getBytes("UTF-8"));
		return f.getPath();
	}

	private List<String> read(String path) throws Exception {
		return Files.readAllLines(new File(path).toPath());
	}

	@Test
	public void featuresAreAppendedToTheirColumns() throws Exception {
		String in = write("cand", CANDIDATES);
		// a binary word2vec file: header, then each word, a space and its floats (little-endian)
		File vec = new File(tmp.getRoot(), "vec.bin");
		try (DataOutputStream out = new DataOutputStream(new FileOutputStream(vec))) {
			out.writeBytes("2 2\n");
			for (String w : new String[] { "paris", "france" }) {
				out.writeBytes(w + " ");
				out.writeInt(Integer.reverseBytes(Float.floatToIntBits(0.5f)));
				out.writeInt(Integer.reverseBytes(Float.floatToIntBits(-0.5f)));
				out.writeBytes("\n");
			}
		}
		WordVectorAligner wordvec = new WordVectorAligner(vec.getPath(), "word2vec");
		Map<String, Double> idf = new TreeMap<String, Double>();
		idf.put("paris", 3.0);
		idf.put("france", 3.0);
		Set<String> stop = new HashSet<String>(Arrays.asList("the", "is", "of"));

		GenerateBinaryFeatures.generateFeatures(in, in + ".bin", wordvec, idf, stop);
		String[] binary = read(in + ".bin").get(2).split("\t");
		assertTrue(binary[2], binary[2].startsWith("B2 forward_"));
		assertEquals("paris", binary[4]);

		GenerateRealValueFeatures.generateFeatures(in, in + ".real", wordvec, idf, stop);
		String[] real = read(in + ".real").get(2).split("\t");
		assertEquals("0.5", real[3].split(" ")[0]);
		assertTrue(real[3].split(" ").length > 10);
	}

	/** N-gram matching reaches the last word of the question and of the answer. */
	@Test
	public void ngramMatchesReachTheLastWords() {
		assertEquals(Arrays.asList("3 city_in_france dist-focus-0 city_in_france dist-chunk-4"),
				GenerateNgramMatchingFeatures.ngramMatch("which city in france", "t_loc is a big city in france", "city", null, null));
	}

	/** A focus word inside the matched question n-gram is at distance 0. */
	@Test
	public void focusInsideTheMatchIsAtDistanceZero() {
		assertEquals(Arrays.asList("4 big_city_in_france dist-focus-0 big_city_in_france dist-chunk-3"),
				GenerateNgramMatchingFeatures.ngramMatch("which big city in france", "t_loc is a big city in france", "city", null, null));
	}

	@Test
	public void rankVoteEvaluateAndSubmit() throws Exception {
		String in = write("cand", CANDIDATES);
		Map<String, Double> idf = new TreeMap<String, Double>();
		idf.put("france", 3.0);
		String ranked = new File(tmp.getRoot(), "ranked").getPath();
		AnswerChunkRanker.parallelRank(in, "word_count", ranked, 1, idf, new HashSet<String>(), null);
		assertEquals(Arrays.asList("what is the capital of france ?\tq1",
				"1\tparis is the capital of france\tB2\t0.5\tparis", ""), read(ranked));

		// the classifier's ranks: question number (from 1), then candidate index and score pairs
		String ranks = write("rank.csv", "1,0,0.9,1,0.3,1,0.4\n");
		String voted = new File(tmp.getRoot(), "voted").getPath();
		AnswerChunkVoter.main(new String[] { "-inTSV", in, "-inCSV", ranks, "-out", voted });
		assertEquals(Arrays.asList("q1\tberlin\t1.000000\tparis\t0.000000"), read(voted));

		String xml = write("q.xml", "<QS><Q><QNUM>q1</QNUM><TEXT>What is the capital ?</TEXT>"
				+ "<QPATS><QPAT>paris|city of light</QPAT></QPATS><CHUNKS>"
				+ "<CHUNK>CHK: Chunk : Berlin</CHUNK><CHUNK>CHK: Chunk : Paris</CHUNK></CHUNKS></Q></QS>");
		ChunkEvaluater.main(new String[] { "-in", xml });
		assertEquals(Arrays.asList("q1\tBerlin\t0", "q1\tParis\t1"), read(xml + ".decision"));

		String chunks = write("chunks", "q1\tparis\t0.9\tberlin\t0.3\tlyon\t0.1\tnice\t0.05\n");
		String submission = new File(tmp.getRoot(), "submission").getPath();
		GenerateSubmissionFile.generateChunkFile(chunks, submission, "en-", 2);
		assertEquals(Arrays.asList("en-q1\tparis\t0.800000\tberlin\t0.200000"), read(submission));
	}

	/** A parsed one-sentence document "C has the capital X", its first and last words GPE entities. */
	private static String capitalDoc(String id, String country, String city) {
		String[] words = (country + " has the capital " + city).split(" ");
		String doc = "<DOCID>\n" + id + "\n<RAW>\n" + String.join(" ", words) + "\n</RAW>\n<TEXT>\n"
				+ String.join(" ", words).toLowerCase() + "\n</TEXT>\n<PARSE>\n0: [S x S]\n</PARSE>\n<TOKINFO>\n<SENT>\n";
		for (int i = 0, at = 0; i < words.length; at += words[i++].length() + 1) {
			// fields 4-5: the raw span, end included; 8-9: entity id and type
			doc += "T: " + i + " " + words[i] + " X " + at + " " + (at + words[i].length() - 1) + " x x"
					+ (i == 0 || i == 4 ? " E" + i + " GPE" : "") + "\n";
		}
		return doc + "</SENT>\n</TOKINFO>\n";
	}

	/**
	 * Both chunk writers read their entities from the index NNChunkQAMaster builds, including those
	 * at a passage's first word (offset 0) and at a sentence's last word; the offsets count words, and
	 * d2's passage "germany has the capital" ends before Berlin.
	 */
	@Test
	public void chunksFromTheBuiltEntityIndex() throws Exception {
		String docs = write("docs", capitalDoc("d1", "France", "Paris") + capitalDoc("d2", "Germany", "Berlin"));
		String index = new File(tmp.getRoot(), "index").getPath();
		NNChunkQAMaster.main(new String[] { "-mode", "build_lucene_index", "-index", index, "-fof", write("fof", docs) });
		String question = "what is the capital of france ?\tq1\t[(^|\\s)(paris)($|\\s)]";
		String passages = write("passages", question + "\n1\t0.9\td1-0-0-28-0-1-0-5\n0\t0.5\td2-0-0-23-0-1-0-4\n\n");
		String berlin = "0\tgermany has the capital t_GPE\tBerlin\t[GPE]";
		String paris = "1\tfrance has the capital t_GPE\tParis\t[GPE]";

		String all = new File(tmp.getRoot(), "all").getPath();
		AnswerChunkGeneraterWithCombination.main(new String[] { "-passage", passages, "-out", all, "-index", index });
		assertEquals(Arrays.asList(question, "0\tt_GPE has the capital paris\tFrance\t[GPE]",
				"0\tt_GPE has the capital berlin\tGermany\t[GPE]", paris, ""), read(all));
		// the same passages with no blank line after the last block
		String lastBlockOpen = write("passages2", question + "\n1\t0.9\td1-0-0-28-0-1-0-5\n0\t0.5\td2-0-0-23-0-1-0-4\n");
		String all2 = new File(tmp.getRoot(), "all2").getPath();
		AnswerChunkGeneraterWithCombination.main(new String[] { "-passage", lastBlockOpen, "-out", all2, "-index", index });
		assertEquals(read(all), read(all2));

		// the chunk file AnswerChunkGenerater writes: judgement, entity, type, doc-sentence-start-end
		String chunks = write("chunks", "q1\ntrue\tParis\tGPE\td1-0-4-5\nfalse\tBerlin\tGPE\td2-0-4-5\n\n");
		String out = new File(tmp.getRoot(), "out").getPath();
		AnswerChunk.main(new String[] { "-passage", passages, "-chunk", chunks, "-out", out, "-index", index });
		assertEquals(Arrays.asList(question, berlin, paris, ""), read(out));
	}

	/** Chunk judgement needs the whole chunk to match; pattern lists split only before "(". */
	@Test
	public void chunkPatternRules() {
		List<String> patterns = AnswerChunkGenerater.patterns_str2list("[(^|\\s)(paris)($|\\s), (a, b)]");
		assertEquals(Arrays.asList("(^|\\s)(paris)($|\\s)", "(a, b)"), patterns);
		assertTrue(AnswerChunkGenerater.judgeChunkWithPatterns("Paris", patterns));
		assertTrue(!AnswerChunkGenerater.judgeChunkWithPatterns("Paris Hilton", patterns));
	}

	/** Every whole-token occurrence of the chunk is replaced by its type, also two in a row. */
	@Test
	public void chunkReplacedAtEachOccurrence() {
		assertEquals("t_loc t_loc lie on the seine", DataProcessForAbesChunkFiles.replaceChunkWithType("Paris paris lie on the Seine", "paris", "t_loc"));
	}
}
