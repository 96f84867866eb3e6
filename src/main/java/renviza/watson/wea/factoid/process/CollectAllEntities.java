/*
 * Runs CoreNLP tokenization and named-entity tagging over a text and prints each run of
 * consecutive tokens sharing a non-"O" label. process annotates the text, flattens every
 * sentence's tokens into document-wide lists, and passes the words and labels to
 * collectAllEntities, which finds the runs and prints them followed by the full label list.
 * Nothing is returned; all output goes to standard out.
 */
package renviza.watson.wea.factoid.process;

import edu.stanford.nlp.ling.CoreAnnotations;
import edu.stanford.nlp.ling.CoreLabel;
import edu.stanford.nlp.pipeline.Annotation;
import edu.stanford.nlp.pipeline.StanfordCoreNLP;
import edu.stanford.nlp.util.CoreMap;
import edu.stanford.nlp.util.PropertiesUtils;

import java.util.ArrayList;
import java.util.List;

public class CollectAllEntities {


	public static void process(String text, StanfordCoreNLP pipeline) {
		// A null pipeline is replaced by one that treats the whole text as a single sentence and
		// runs the annotators up to NER.
		if (pipeline == null) {
			pipeline = new StanfordCoreNLP(
				PropertiesUtils.asProperties(
			    "annotators", "tokenize,ssplit,pos,lemma,ner",
			    "ssplit.isOneSentence", "true",
			    "tokenize.language", "en"));
			    
		}
		Annotation document = new Annotation(text);
		pipeline.annotate(document);
		
		List<CoreMap> sentences = document.get(CoreAnnotations.SentencesAnnotation.class);
		List<String> words = new ArrayList<String>();
		List<String> POSs = new ArrayList<String>();
		List<String> NERs = new ArrayList<String>();
		List<String> positions = new ArrayList<String>();
		// wordID keeps counting across sentences, so ids are indices into the flattened lists
		// rather than within a sentence.
		int wordID = 0;
		for(CoreMap sentence: sentences) {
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
		}
		collectAllEntities (words, NERs);
		return;
	}
	
	/**
	 * words and NERs must be parallel lists. A chunk closes whenever the label changes, so
	 * adjacent entities with different labels stay separate: labels [ORG, O, DATE, DATE, PERSON]
	 * give chunks 0-0, 2-3 and 4-4.
	 */
	public static void collectAllEntities (List<String> words, List<String> NERs) {
		String cur_label = "O";
		String prev_label = "O";
		int cur_start = -1;
		List<Integer> chunk_starts = new ArrayList<Integer>();
		List<Integer> chunk_ends = new ArrayList<Integer>();
		int i = 0;
		for (i = 0; i < NERs.size(); i++) {
			cur_label = NERs.get(i);
			if (!cur_label.equals(prev_label)) {
				if (cur_start != -1) {
					chunk_starts.add(cur_start);
					chunk_ends.add(i-1);
					cur_start = -1;
				} 
				if (!cur_label.equals("O")) {
					cur_start = i;
				}
			} 
			prev_label = cur_label;
		}
		// A run that reaches the last token is not closed inside the loop, because no label change
		// follows it.
		if (cur_start != -1) {
			chunk_starts.add(cur_start);
			chunk_ends.add(NERs.size()-1);				
		}
		for (i = 0; i < chunk_starts.size(); i++) {
			String curLabel = NERs.get(chunk_starts.get(i));
			int start = chunk_starts.get(i);
			int end = chunk_ends.get(i);
			// Each word is prefixed with a space, so the printed chunk text starts with a space.
			String curWord = "";
			for (int j = start; j<=end; j++) {
				curWord = curWord+ " " + words.get(j);
			}
			System.out.println(start+"-"+end+"-"+curWord+"-"+curLabel);
		}
		System.out.println(NERs);
		return;
	}
	
	public static void main(String args[]) {
		String text = "Apple announced iOS 9 on June 8, 2015 at its annual Apple Worldwide Developers Conference (WWDC) event, with public release on September 16, 2015.";
		process(text,null);
		return;
	}
	
	
}
