/*
 * Annotates a text with CoreNLP and packs the results into a JSON object whose values are
 * space-separated strings over one document-wide token numbering. process flattens the tokens of
 * all sentences into parallel word, POS, NER and "wordID-start-end" position lists, recording each
 * sentence's first token index in offsets. Those offsets turn sentence-relative mention and
 * coreference indices into document-wide inclusive spans, so the indices in "mentions" and
 * "corefs" refer to positions in "toks". Coreference chains are added only when withDep is true.
 */
package renviza.watson.wea.factoid.process;

import edu.stanford.nlp.coref.CorefCoreAnnotations;
import edu.stanford.nlp.coref.data.CorefChain;
import edu.stanford.nlp.coref.data.Mention;
import edu.stanford.nlp.ling.CoreAnnotations;
import edu.stanford.nlp.ling.CoreLabel;
import edu.stanford.nlp.pipeline.Annotation;
import edu.stanford.nlp.pipeline.StanfordCoreNLP;
import edu.stanford.nlp.util.CoreMap;
import edu.stanford.nlp.util.PropertiesUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class GetRichAnnotations {


	@SuppressWarnings("unchecked")
	public static JSONObject process(String text, StanfordCoreNLP pipeline, boolean withDep) {
		// A supplied pipeline must include the mention annotator, and coref when withDep is true,
		// because their annotations are iterated below.
		if (pipeline == null) {
			pipeline = new StanfordCoreNLP(
				PropertiesUtils.asProperties(
		    	"annotators", "tokenize, ssplit, pos, lemma, ner, depparse,"
		        +"mention,coref,natlog,openie",
			    "tokenize.language", "en"));
			    
		}
		Annotation document = new Annotation(text);
		pipeline.annotate(document);
		
		List<CoreMap> sentences = document.get(CoreAnnotations.SentencesAnnotation.class);
		List<String> words = new ArrayList<String>();
		List<String> POSs = new ArrayList<String>();
		List<String> NERs = new ArrayList<String>();
		List<String> positions = new ArrayList<String>();
		List<Integer> offsets = new ArrayList<Integer>();
		List<String> mentions = new ArrayList<String>();
		int wordID = 0;


		for(CoreMap sentence: sentences) {	

			// index of the sentence's first token in the whole document
			int offset = words.size();			
			// offset is read before this sentence's tokens are appended, so it counts only tokens
			// of earlier sentences.
			offsets.add(offset);

			for (CoreLabel token: sentence.get(CoreAnnotations.TokensAnnotation.class)) {		
				String word = token.get(CoreAnnotations.TextAnnotation.class);
				String pos = token.get(CoreAnnotations.PartOfSpeechAnnotation.class);
				String ne = token.get(CoreAnnotations.NamedEntityTagAnnotation.class);       
				int start = token.beginPosition();
				int end = token.endPosition();
				
				words.add(word);
				POSs.add(pos);
				NERs.add(ne);
				positions.add(wordID + "-" + start + "-" + end);				
				wordID ++;
			}
			
			for (Mention m: sentence.get(CorefCoreAnnotations.CorefMentionsAnnotation.class)) {
				// The offset makes the span document-wide and the end is lowered by one so it
				// names the last token: a one-token mention at index 0 of a sentence with offset 6
				// becomes "6-6".
				mentions.add((offset + m.startIndex) + "-" + (offset + m.endIndex - 1));		
			}
		}
	
		
		JSONObject annotations = new JSONObject();
		annotations.put("toks", String.join(" ", words));
		annotations.put("POSs", String.join(" ", POSs));
		annotations.put("NERs", String.join(" ", NERs));
		annotations.put("positions", String.join(" ", positions));
		annotations.put("mentions", String.join(" ", mentions));	
		
		
		if (withDep) {
			JSONArray corefs = new JSONArray();
			Map<Integer, CorefChain> graph = document.get(CorefCoreAnnotations.CorefChainAnnotation.class);			
			// Each chain becomes one string of "start-end-head" triples in textual order. For
			// "Obama was born in Hawaii. He is our president." the second sentence has offset 6,
			// so "He" (sentNum 2, startIndex 1, endIndex 2, headIndex 1) gives 6-6-6, and a chain
			// linking it to "Obama" reads "0-0-0 6-6-6".
			for (CorefChain cc : graph.values()) {
				String curChain = "";
			    for (CorefChain.CorefMention mention : cc.getMentionsInTextualOrder()) {
			    	// coref mention indices are 1-based and endIndex is exclusive
			    	int sentNum = mention.sentNum - 1;
			    	int offset = offsets.get(sentNum);
			    	
			    	int startIndex = mention.startIndex-1 + offset;
		    		// Subtracting two turns the 1-based exclusive end into a 0-based inclusive
		    		// one.
		    		int endIndex = mention.endIndex-2 + offset;
		    		int headIndex = mention.headIndex-1 + offset;
		    		
		    		curChain = curChain + " " + startIndex + "-" + endIndex + "-" + headIndex;	
			    }
			    // trim drops the space that prefixes the first triple.
			    corefs.add(curChain.trim());
			}	
			annotations.put("corefs", corefs);
			return annotations;
	    } else {
	    	return annotations;	    	
	    }
	}
		
	/**
	 * Runs the two-sentence example with coreference enabled and prints the resulting JSON.
	 */
	public static void main(String args[]) {
		StanfordCoreNLP pipeline = new StanfordCoreNLP(
				PropertiesUtils.asProperties(
				"annotators", "tokenize, ssplit, pos, lemma, ner, parse, depparse,"
				+"mention,coref,natlog,openie",
				"tokenize.language","en"));
		String text = "Obama was born in Hawaii. He is our president.";
		boolean withDep = true;
		JSONObject result = process(text, pipeline, withDep);
		System.out.println(result);
		return;
	}
	
	
}
