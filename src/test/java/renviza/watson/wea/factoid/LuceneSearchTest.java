/*
 * Runs the factoid retrieval tools end to end on small files in a temporary folder. The tests
 * cover indexing and searching a question file, the interactive console, stop-word and idf export,
 * the passage rank list taken through the NNChunkQAMaster modes into question XML, and the
 * answer-pattern matcher. Each test builds its own index, and the only state the tests share is
 * the JUnit temporary-folder rule, which gives every test a fresh root.
 */
package renviza.watson.wea.factoid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import renviza.util.LuceneTFIDFUtils;

/**
 * The passage-search job: BuildLuceneIndex's main indexes plain documents, SearchWithLuceneIndex's
 * main ranks them for a question file and marks the documents holding the answer, and the
 * SearchInterface console returns passages for a typed question.
 */
public class LuceneSearchTest {

	/**
	 * A fresh folder per test, so fixed names such as docs.txt and index never clash between
	 * tests.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Writes the text as UTF-8 under the given name in the temporary root, replacing any earlier
	 * file of that name, and returns the path.
	 */
	private String write(String name, String text) throws Exception {
		File f = new File(tmp.getRoot(), name);
		Files.write(f.toPath(), text.getBytes("UTF-8"));
		return f.getPath();
	}

	@Test
	public void indexSearchAndConsole() throws Exception {
		// Each document is a DOCID tag, the id on the next line, and a TEXT block; d2 holds two
		// sentences.
		String docs = write("docs.txt", "<DOCID>\nd1\n<TEXT>\nParis is the capital of France .\n</TEXT>\n"
				+ "<DOCID>\nd2\n<TEXT>\nBerlin is the capital of Germany .\nThe Berlin Wall fell in 1989 .\n</TEXT>\n");
		// The file-of-files lists one document-file path per line, so its only content is the path
		// of docs.txt.
		String fof = write("docs.fof", docs + "\n");
		String index = new File(tmp.getRoot(), "index").getPath();
		BuildLuceneIndex.main(new String[] { "-index", index, "-fof", fof });

		// Question fields are tab-separated: id, a second field, the question text and an answer
		// pattern; the test expects 1989 to be found in d2 only.
		String questions = write("q.tsv", "q2\tx\twhen did the berlin wall fall ?\tP (1) 1989 (2)\n");
		String ranklist = new File(tmp.getRoot(), "ranklist").getPath();
		SearchWithLuceneIndex.main(new String[] { "-index", index, "-in", questions, "-out", ranklist, "-kbest", "2" });
		// The rank list holds the question id, then one line per hit as label, tab, document id,
		// then a blank line; d2 ranks first and is labelled 1 because it contains the answer.
		assertEquals(Arrays.asList("q2", "1\td2", "0\td1", ""), Files.readAllLines(new File(ranklist).toPath()));

		String idf = write("idf", "berlin\t3.0\nwall\t3.0\ncapital\t1.0\n");
		String stop = write("stop", "the\nis\nof\n");
		// Standard input and output are swapped for buffers so the console can be driven and read;
		// the finally block restores them even if main throws, so later tests keep the real
		// streams.
		InputStream in = System.in;
		PrintStream out = System.out;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try {
			// The question is followed by an exit line, so main returns after answering one
			// question.
			System.setIn(new ByteArrayInputStream("Where is the Berlin Wall ?\nexit\n".getBytes("UTF-8")));
			System.setOut(new PrintStream(bytes, true, "UTF-8"));
			SearchInterface.main(new String[] { "-index", index, "-kbest", "1", "-IDF", idf, "-stop", stop });
		} finally {
			System.setIn(in);
			System.setOut(out);
		}
		String console = bytes.toString("UTF-8");
		// Passage ids start with the document id and a dash, so d2- shows the Berlin Wall passage
		// came from d2.
		assertTrue(console, console.contains("passage ID: d2-"));
		assertTrue(console, console.contains("Search Documents: "));
	}

	/** LuceneTFIDFUtils lists each stop word of BuildLuceneIndex's plain index once, with its classic idf. */
	@Test
	public void stopWordsAndIdfsOfThePlainIndex() throws Exception {
		// Both documents hold 300 copies of "the" and three of "cat", so each word is in both
		// documents; the test expects only "the" on the stop list and the same idf 1.0 for both
		// words.
		String text = String.join(" ", java.util.Collections.nCopies(300, "the")) + " cat cat cat";
		String docs = write("docs.txt", "<DOCID>\nd1\n<TEXT>\n" + text + "\n</TEXT>\n<DOCID>\nd2\n<TEXT>\n" + text + "\n</TEXT>\n");
		String index = new File(tmp.getRoot(), "index").getPath();
		BuildLuceneIndex.main(new String[] { "-index", index, "-fof", write("docs.fof", docs + "\n") });
		String out = new File(tmp.getRoot(), "tfidf").getPath();
		LuceneTFIDFUtils.main(new String[] { "-index", index, "-out", out });
		assertEquals(Arrays.asList("the"), Files.readAllLines(new File(out + ".stoplist").toPath()));
		assertEquals(Arrays.asList("cat\t1.0", "the\t1.0"), Files.readAllLines(new File(out + ".idf").toPath()));
	}

	/** gen_passage_ranklist's passages go through extract_passage_features into the question file. */
	@Test
	public void passageRanklistThroughFeatureSteps() throws Exception {
		// The document carries the full annotated format: raw text, lowercased tokens, a parse,
		// and token lines with index, word, tag and character start and end offsets.
		String docs = write("docs.txt", "<DOCID>\nd1\n<RAW>\nParis is the capital of France.\n</RAW>\n<TEXT>\n"
				+ "paris is the capital of france .\n</TEXT>\n<PARSE>\n0: [S x S]\n</PARSE>\n<TOKINFO>\n<SENT>\n"
				+ "T: 0 Paris NNP 0 4 x x\nT: 1 is VBZ 6 7 x x\nT: 2 the DT 9 11 x x\nT: 3 capital NN 13 19 x x\n"
				+ "T: 4 of IN 21 22 x x\nT: 5 France NNP 24 29 x x\nT: 6 . . 30 30 x x\n</SENT>\n</TOKINFO>\n");
		String index = new File(tmp.getRoot(), "index").getPath();
		String idf = write("idf", "paris\t3.0\ncapital\t1.0\nfrance\t3.0\n");
		String stop = write("stop", "the\nis\nof\n");
		NNChunkQAMaster.main(new String[] { "-mode", "build_lucene_index", "-index", index, "-fof", write("fof", docs) });
		String questions = write("q.tsv", "q1\tWhat is it?\twhat is the capital of france ?\tP (1) paris (2)\n");
		// Keeps one document and one passage with a length limit of 100; the output goes next to
		// the question file with the suffix .docs.passages, which the next step reads.
		NNChunkQAMaster.main(new String[] { "-mode", "gen_passage_ranklist", "-quesiton", questions, "-outDir",
				tmp.getRoot().getPath(), "-index", index, "-idf", idf, "-stop", stop, "-num_docs", "1",
				"-num_passages", "1", "-passage_len", "100" });
		String passages = questions + ".docs.passages";
		NNChunkQAMaster.main(new String[] { "-mode", "extract_passage_features", "-quesiton", passages, "-idf", idf,
				"-stop", stop, "-wordvec", write("vec.bin", "0 1\n") });
		String xml = write("q.xml", "<Q>\n<QNUM>\nq1\n</QNUM>\n</Q>\n");
		// The feature step leaves a file with the suffix .format.binary.realvalue.removewords,
		// which is merged into the question XML as a PASSAGES block holding one tab-separated line
		// for d1.
		IntegrateRanklistWithXmlFile.main(new String[] { "-ranklist", passages + ".format.binary.realvalue.removewords",
				"-xml", xml, "-out", xml + ".out" });
		assertEquals(Arrays.asList("<Q>", "<QNUM>", "q1", "</QNUM>", "<PASSAGES>", "d1\t0.222222\t0\t32\t0\t1\t0\t7",
				"</PASSAGES>", "</Q>"), Files.readAllLines(new File(xml + ".out").toPath()));
	}

	/** Answer patterns match at the edges of a passage too, and the matched chunk is the answer. */
	@Test
	public void answerPatternsMatchAtPassageEdges() {
		// The pattern needs whitespace or the start of the text before Paris, and a non-word
		// character or the end of the text after it, so a match at either edge counts, while
		// "parisian" fails because "i" is a word character.
		List<String> patterns = Arrays.asList("(\\s|^)(\\QParis\\E)(\\W|$)");
		assertEquals(Arrays.asList("paris"), SearchWithLuceneIndex.findChunks("paris is nice", patterns));
		assertEquals(Arrays.asList("paris"), SearchWithLuceneIndex.findChunks("capital : paris", patterns));
		assertTrue(SearchWithLuceneIndex.findChunks("parisian food", patterns).isEmpty());
	}
}
