/*
 * Builds SIRE-style XML documents and zips them into a jar. QADatasetConstruction then samples
 * questions from them, and the test checks that each answer span lies in the passage and that
 * question2 is question1 with the answer masked. The same jar is indexed, and searching with the
 * questions must give one candidate each. Further tests check that sent_ID points at the sampled
 * sentence inside the passage and that Baseline.predict can return the last passage word.
 */
package renviza.watson.uqa;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import renviza.util.IOUtils;

/**
 * The unsupervised QA question sets: questions sampled from entity-rich sentences of the documents
 * in a jar, the sentence index, and the search that keeps other sentences holding an entity and
 * the answer (matched in the index's lowercase).
 */
public class UqaToolsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** One SIRE document; an upper-case token is a PERSON or GPE mention, joined with its neighbour. */
	private static String document(String id, String... sentences) {
		// Offsets count characters across the whole document, at word length plus one space per
		// word. tid counts tokens across all sentences.
		StringBuilder sents = new StringBuilder(), mentions = new StringBuilder();
		int offset = 0, tid = 0;
		for (int sid = 0; sid < sentences.length; sid++) {
			String[] words = sentences[sid].split(" ");
			StringBuilder toks = new StringBuilder();
			int sentBegin = offset, mentionBegin = -1;
			for (int i = 0; i < words.length; i++) {
				toks.append(String.format("<tok tid=\"%d\" begin=\"%d\" end=\"%d\" POS=\"X\" lemma=\"x\">%s</tok>",
						tid++, offset, offset + words[i].length(), words[i]));
				// A capitalised word counts as a name only if it is not the first word of its
				// sentence.
				boolean name = Character.isUpperCase(words[i].charAt(0)) && i > 0;
				if (name && mentionBegin < 0)
					mentionBegin = offset;
				// A mention ends at the last word of a run of capitalised words. For "John Smith",
				// John opens the mention at its offset and Smith closes it, giving one PERSON
				// mention "John Smith".
				boolean next = i + 1 < words.length && Character.isUpperCase(words[i + 1].charAt(0));
				if (name && !next) {
					String type = words[i].equals("Paris") || words[i].equals("London") ? "GPE" : "PERSON";
					// The mention text is cut from the sentence with offsets made relative to
					// sentBegin.
					mentions.append(String.format("<m begin=\"%d\" end=\"%d\" etype=\"%s\" mtype=\"NAM\">%s</m>",
							mentionBegin, offset + words[i].length(), type, sentences[sid].substring(
									mentionBegin - sentBegin, offset + words[i].length() - sentBegin)));
					mentionBegin = -1;
				}
				// After the last word, offset sits one past the final space, so the sentence end
				// is offset - 1. For "a short one ." at offset 0, the word lengths 1, 5, 3 and 1
				// give offset 14 and end 13, the text's length.
				offset += words[i].length() + 1;
			}
			sents.append(String.format("<sent sid=\"%d\" begin=\"%d\" end=\"%d\"><text>%s</text><tokens>%s</tokens></sent>",
					sid, sentBegin, offset - 1, sentences[sid], toks));
		}
		return String.format("<doc id=\"%s\"><text>x</text><sents>%s</sents><mentions>%s</mentions></doc>", id, sents,
				mentions);
	}

	@Test
	public void questionsFromDocumentsAndParaphrasesFromIndex() throws Exception {
		File jar = tmp.newFile("docs.jar");
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(jar))) {
			zip.putNextEntry(new ZipEntry("a/1.xml.docxml"));
			zip.write(document("D1", "so the painter John Smith moved to Paris and worked there for ten long years .")
					.getBytes("UTF-8"));
			zip.putNextEntry(new ZipEntry("a/2.xml.docxml"));
			zip.write(document("D2", "in the end John Smith went to Paris where he worked as a painter for years .",
					"a short one .").getBytes("UTF-8"));
			// fewer than 15 tokens: no question
			zip.putNextEntry(new ZipEntry("a/3.xml.docxml"));
			zip.write(document("D3", "then John Smith saw London .").getBytes("UTF-8"));
		}
		String prefix = new File(tmp.getRoot(), "uqa.json").getPath();
		// The questions are written to files whose names start with "uqa.json_", which the loop
		// below collects.
		QADatasetConstruction.main(new String[] { "-in", jar.getPath(), "-out", prefix });
		List<String> lines = new java.util.ArrayList<String>();
		for (File part : tmp.getRoot().listFiles())
			if (part.getName().startsWith("uqa.json_"))
				lines.addAll(IOUtils.readLines(part.getPath()));
		// Each of the two long sentences, from D1 and D2, gives one question.
		assertEquals(2, lines.size());
		for (String line : lines) {
			JSONObject q = (JSONObject) new JSONParser().parse(line);
			String[] passage = ((String) q.get("passage")).split("\\s+");
			String answer = (String) q.get("answer");
			long start = (Long) q.get("start"), end = (Long) q.get("end");
			// start and end are inclusive token indices into the passage split on whitespace.
			assertEquals(answer, String.join(" ", java.util.Arrays.copyOfRange(passage, (int) start, (int) end + 1)));
			assertEquals(((String) q.get("question1")).replace(answer, "XXX"), q.get("question2"));
		}

		// This list file first names the jar for indexing. It is then rewritten to name the
		// question file for the search.
		File fof = tmp.newFile("docs.fof");
		Files.write(fof.toPath(), (jar.getPath() + "\n").getBytes("UTF-8"));
		String index = new File(tmp.getRoot(), "index").getPath();
		IndexAndSearchTools.main(new String[] { "-mode", "index", "-fof", fof.getPath(), "-index", index });
		// All collected questions go into a single file, prefix + "_0".
		File questions = new File(prefix + "_0");
		Files.write(questions.toPath(), lines);
		Files.write(fof.toPath(), (questions.getPath() + "\n").getBytes("UTF-8"));
		IndexAndSearchTools.main(new String[] { "-mode", "search", "-fof", fof.getPath(), "-index", index });
		// The search writes its results beside the input file, with ".kNN" appended.
		List<String> found = IOUtils.readLines(questions.getPath() + ".kNN");
		assertEquals(2, found.size());
		for (String line : found) {
			JSONObject q = (JSONObject) new JSONParser().parse(line);
			assertEquals(1, ((List<?>) q.get("candidates")).size());
		}
	}

	@Test
	public void sentenceIdIsThePositionOfTheSelectedSentenceInThePassage() throws Exception {
		String sentence = "in the end John Smith went to Paris where he worked as a painter for years .";
		// Five sentences, of which only the second is long enough to give a question.
		SIREDocument doc = new SIREDocument(new ByteArrayInputStream(
				document("D", "a short one .", sentence, "b c .", "d e .", "f g .").getBytes("UTF-8")));
		// the drawn slot (0 to 4) is random, but at most one sentence can precede this one
		for (int k = 0; k < 30; k++) {
			JSONObject q = QADatasetConstruction.sampleOneInstance(doc);
			// The lookbehind splits only after " .", so each sentence keeps its final period and
			// can be compared as a whole.
			String[] sentences = ((String) q.get("passage")).split("(?<= \\.)\\s+");
			assertEquals(sentence, sentences[(Integer) q.get("sent_ID")]);
		}
	}

	@Test
	public void baselineChunksIncludeTheLastPassageWord() {
		// Both calls must return the passage's last word, "paris".
		assertEquals("paris", Baseline.predict("lived in paris", "lived in", null, null, null, "word_count", 1, 2));
		assertEquals("paris", Baseline.predict("paris", "where", null, null, null, "word_count", 3, 3));
	}
}
