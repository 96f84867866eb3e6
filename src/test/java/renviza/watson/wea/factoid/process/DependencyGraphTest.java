package renviza.watson.wea.factoid.process;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.junit.Test;

import edu.stanford.nlp.pipeline.StanfordCoreNLP;
import edu.stanford.nlp.util.PropertiesUtils;

/**
 * The entity graph that DependencyGraph writes for each question and passage.
 */
public class DependencyGraphTest {

	@Test
	public void entityGraphKeepsItsRenumberedNodesAndLinks() {
		StanfordCoreNLP pipeline = new StanfordCoreNLP(PropertiesUtils.asProperties("annotators", "tokenize,ssplit,pos,ner,depparse",
				"ner.model", "edu/stanford/nlp/models/ner/english.all.3class.distsim.crf.ser.gz", "ner.useSUTime", "false", "ner.applyNumericClassifiers", "false",
				"depparse.model", "edu/stanford/nlp/models/parser/nndep/english_UD.gz"));
		JSONObject annotations = DependencyGraph.ProcessOneDocument("Barack Obama saw the dog.", pipeline, true);
		List<String> graph = new ArrayList<String>();
		for (Object node : (JSONArray) annotations.get("nodes"))
			graph.add(((JSONObject) node).get("id") + ":" + ((JSONObject) node).get("word"));
		for (Object link : (JSONArray) annotations.get("links"))
			graph.add(((JSONObject) link).get("source") + "-" + ((JSONObject) link).get("label") + "-" + ((JSONObject) link).get("target"));
		assertEquals("[0:Barack Obama, 1:saw, 2:dog, 1-nsubj-0, 1-dobj-2]", graph.toString());
	}
}
