/*
 * Tests the entity graph and the TSV-to-JSON conversion of DependencyGraph, on CoreNLP pipelines
 * built in each test with a 3-class NER model and a UD dependency model, with SUTime and the
 * numeric classifiers off.
 */
package renviza.watson.wea.factoid.process;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import edu.stanford.nlp.pipeline.StanfordCoreNLP;
import edu.stanford.nlp.util.PropertiesUtils;

/**
 * The entity graph that DependencyGraph writes for each question and passage.
 */
public class DependencyGraphTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void entityGraphKeepsItsRenumberedNodesAndLinks() {
		StanfordCoreNLP pipeline = new StanfordCoreNLP(PropertiesUtils.asProperties("annotators", "tokenize,ssplit,pos,ner,depparse",
				"ner.model", "edu/stanford/nlp/models/ner/english.all.3class.distsim.crf.ser.gz", "ner.useSUTime", "false", "ner.applyNumericClassifiers", "false",
				"depparse.model", "edu/stanford/nlp/models/parser/nndep/english_UD.gz"));
		// The multi-word name is a single node, the determiner and the period get no node, and
		// node ids run from 0 in sentence order, so only the nsubj and dobj links remain.
		JSONObject annotations = DependencyGraph.ProcessOneDocument("Barack Obama saw the dog.", pipeline, true);
		List<String> graph = new ArrayList<String>();
		for (Object node : (JSONArray) annotations.get("nodes"))
			graph.add(((JSONObject) node).get("id") + ":" + ((JSONObject) node).get("word"));
		for (Object link : (JSONArray) annotations.get("links"))
			graph.add(((JSONObject) link).get("source") + "-" + ((JSONObject) link).get("label") + "-" + ((JSONObject) link).get("target"));
		assertEquals("[0:Barack Obama, 1:saw, 2:dog, 1-nsubj-0, 1-dobj-2]", graph.toString());
	}

	@Test
	public void mentionSharingItsNodeWithAnotherChainKeepsIt() {
		// "his" (chain of John) and "his mother" (chain of She) both collapse into the node of "his".
		JSONObject annotations = DependencyGraph.ProcessOneDocument_MergeAllMentions("John met his mother. She smiled at him.", null);
		List<String> links = new ArrayList<String>();
		for (Object link : (JSONArray) annotations.get("links"))
			links.add(((JSONObject) link).get("source") + "-" + ((JSONObject) link).get("label") + "-" + ((JSONObject) link).get("target"));
		// John is node 0 and "him" joins it, so "at" attaches to 0 and the nmod of smiled points
		// to 0; "She" lands on node 2, the node shared with "his".
		assertEquals("[1-nsubj-0, 1-dobj-2, 1-punct-3, 4-nsubj-2, 0-case-5, 4-nmod-0, 4-punct-6]", links.toString());
	}

	@Test
	public void lastBlockWithoutBlankLineIsConverted() throws Exception {
		File in = tmp.newFile("dev.tsv");
		// A block is a question line (tokens, raw text, id, answer) followed by passage lines
		// (label, tokens, raw text, id); the file ends without the blank line that would close the
		// block.
		Files.write(in.toPath(), "who saw it ?\tWho saw it?\tq1\tObama\n1\tObama saw it .\tObama saw it.\tp1\n".getBytes("UTF-8"));
		File out = new File(tmp.getRoot(), "dev.json");
		StanfordCoreNLP pipeline = new StanfordCoreNLP(PropertiesUtils.asProperties("annotators", "tokenize,ssplit,pos,ner,depparse",
				"ner.model", "edu/stanford/nlp/models/ner/english.all.3class.distsim.crf.ser.gz", "ner.useSUTime", "false", "ner.applyNumericClassifiers", "false",
				"depparse.model", "edu/stanford/nlp/models/parser/nndep/english_UD.gz"));
		DependencyGraph.transformTSV2JSON(in.getPath(), out.getPath(), pipeline);
		// The passage id p1 in the JSON shows that the unterminated block was converted.
		assertTrue(new String(Files.readAllBytes(out.toPath()), "UTF-8").contains("\"pid\":\"p1\""));
	}
}
