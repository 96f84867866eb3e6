package renviza.watson.wea.factoid;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.apache.lucene.index.IndexReader;
import org.apache.lucene.queryparser.classic.QueryParser;
import org.apache.lucene.search.IndexSearcher;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import renviza.datastructure.Quadruple;
import renviza.datastructure.Triple;

/**
 * Parsed documents (raw text, tokens, parse and token lines whose fields 4-5 give the raw span and
 * 8-9 the entity id and type) go through the full index, and the fetcher that the
 * reading-comprehension tools use gets back the parse and the entities with their raw text.
 */
public class AnswerDocumentIndexTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void fullIndexKeepsParseAndEntities() throws Exception {
		String doc = "<DOCID>\nd1\n<RAW>\nNew York is big.\n</RAW>\n<TEXT>\nnew york is big .\n</TEXT>\n"
				+ "<PARSE>\n0: [S [NP new_NNP york_NNP NP] [VP is_VBZ big_JJ VP] ._. S]\n</PARSE>\n<TOKINFO>\n<SENT>\n"
				+ "T: 0 New NNP 0 2 x x E1 GPE\nT: 1 York NNP 4 7 x x E1 GPE\nT: 2 is VBZ 9 10 x x\n"
				+ "T: 3 big JJ 12 14 x x\nT: 4 . . 15 15 x x\n</SENT>\n</TOKINFO>\n";
		File docs = tmp.newFile("docs");
		Files.write(docs.toPath(), doc.getBytes("UTF-8"));
		File fof = tmp.newFile("fof");
		Files.write(fof.toPath(), (docs.getPath() + "\n").getBytes("UTF-8"));
		String index = new File(tmp.getRoot(), "index").getPath();
		BuildLuceneIndex.buildLuceneIndex(index, fof.getPath());

		Triple<IndexReader, IndexSearcher, QueryParser> t = DocumentFetcher.readDocLuceneIndex(index);
		AnswerDocument fetched = DocumentFetcher.readDocFromLuceneIndex("d1", t.getSecond(), t.getThird());
		t.getFirst().close();
		assertEquals("[S [NP new_NNP york_NNP NP] [VP is_VBZ big_JJ VP] ._. S]", fetched.getParse(0));
		List<Quadruple<Integer, Integer, String, String>> entities = fetched.getEntities(0);
		assertEquals(1, entities.size());
		assertEquals("New York", entities.get(0).getThird());
		assertEquals(2, (int) entities.get(0).getSecond());
		assertEquals("GPE", entities.get(0).getFourth());
	}

	/** A passage that starts at a word without a raw span begins at the nearest word before it. */
	@Test
	public void rawPassageStartsBeforeAWordWithoutRawSpan() {
		AnswerDocument doc = new AnswerDocument("d1", "new york is big .", "New York is big.", "0-2 x-x 9-10 12-14 15-15");
		assertEquals("New York is", doc.extractRawPassage("d1-0-4-11-0-1-1-3"));
	}
}
