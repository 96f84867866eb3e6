/*
 * Covers three dataset tools: joining STS pairs with gold scores through CoreNLP, collecting a
 * vocabulary across the train, dev and test files, and adding to candidates the raw text fetched
 * from a Lucene index.
 */
package renviza.watson.wea.sts;

import static org.junit.Assert.assertEquals;

import java.io.BufferedWriter;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.TreeSet;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import edu.stanford.nlp.pipeline.StanfordCoreNLP;
import edu.stanford.nlp.util.PropertiesUtils;
import renviza.util.IOUtils;
import renviza.watson.wea.factoid.BuildLuceneIndex;

/**
 * The sentence-match data-set tools: a pair file joined with the gold scores found by naming
 * ("input" becomes "gs"), tokenized on CoreNLP with the annotators the tool sets, and the
 * thresholded vocabulary.
 */
public class SentenceMatchDatasetTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void pairsAreTokenizedNextToTheirGoldScore() throws Exception {
		File input = tmp.newFolder("input");
		File gs = tmp.newFolder("gs");
		Files.write(new File(input, "STS.input.news.txt").toPath(),
				"A man plays.\tThe man's guitar.\nNo score.\tSkipped.\n".getBytes("UTF-8"));
		// The second line of the gold file is empty, so the second pair has no score and is left
		// out.
		Files.write(new File(gs, "STS.gs.news.txt").toPath(), "4.2\n\n".getBytes("UTF-8"));
		// ssplit.isOneSentence keeps each side as one sentence.
		StanfordCoreNLP pipeline = new StanfordCoreNLP(PropertiesUtils.asProperties("annotators",
				"tokenize,ssplit,pos,lemma,ner", "ssplit.isOneSentence", "true", "tokenize.language", "en"));
		String outPath = new File(tmp.getRoot(), "train.txt").getPath();
		BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outPath);
		// The caller owns the writer and closes it before the file is read back.
		DatasetProcessing.processOneFile(new File(input, "STS.input.news.txt").getPath(), outFile, pipeline);
		outFile.close();
		// Output row: score, first and second sentence tokenized, then the two raw sentences.
		assertEquals(Arrays.asList("4.2\tA man plays .\tThe man 's guitar .\tA man plays.\tThe man's guitar."),
				IOUtils.readLines(outPath));
	}

	@Test
	public void vocabularyKeepsFrequentShortWords() throws Exception {
		File dir = tmp.getRoot();
		// All three split files hold the same block; with threshold 3 the test expects lowercased
		// words, so El and el are one entry, with supercalifragilistico and the ids and label left
		// out.
		for (String split : new String[] { "train", "dev", "test" })
			Files.write(new File(dir, split + ".tsv").toPath(),
					"el presidente supercalifragilistico\tQ1\n1\tEl rey\tP1\n\n".getBytes("UTF-8"));
		ProcessEnglishSpanishFactoidDataset.collectVocab(dir.getPath(), 3);
		assertEquals(new TreeSet<String>(Arrays.asList("el", "presidente", "rey")),
				new TreeSet<String>(IOUtils.readLines(dir + "/vocab.txt")));
	}

	/** A candidate whose document is missing from the index is left out; the others get their raw text. */
	@Test
	public void candidateOfAMissingDocumentIsSkipped() throws Exception {
		File docs = tmp.newFile("docs");
		Files.write(docs.toPath(), ("<DOCID>\nd1\n<RAW>\nParis is big.\n</RAW>\n<TEXT>\nparis is big .\n</TEXT>\n"
				+ "<PARSE>\n0: [S x S]\n</PARSE>\n<TOKINFO>\n<SENT>\nT: 0 Paris NNP 0 4 x x\nT: 1 is VBZ 6 7 x x\n"
				+ "</SENT>\n</TOKINFO>\n").getBytes("UTF-8"));
		File fof = tmp.newFile("fof");
		Files.write(fof.toPath(), (docs.getPath() + "\n").getBytes("UTF-8"));
		String index = new File(tmp.getRoot(), "index").getPath();
		BuildLuceneIndex.buildLuceneIndex(index, fof.getPath());
		File in = tmp.newFile("cand");
		// Candidate ids start with the document id followed by dash-separated numbers; d9 is not
		// in the index, so its line is dropped.
		Files.write(in.toPath(), "q\tQ1\n1\tparis is\td9-0-0-8-0-1-0-2\n1\tparis is\td1-0-0-8-0-1-0-2\n".getBytes("UTF-8"));
		String out = new File(tmp.getRoot(), "out").getPath();
		ProcessEnglishSpanishFactoidDataset.extractRawText(in.getPath(), index, out);
		// The raw text goes between the candidate text and its id.
		assertEquals(Arrays.asList("q\tQ1", "1\tparis is\tParis is\td1-0-0-8-0-1-0-2"), IOUtils.readLines(out));
	}
}
