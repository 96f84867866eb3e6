/*
 * Parses one XML document of sentences, tokens and entity mentions into parallel lists and a
 * per-sentence mention map. The constructor first walks the sentences, keeping per-sentence token
 * strings plus document-wide lists of token offsets, sentence ids, positions, POS tags and lemmas.
 * It then maps each kept mention's character offsets to a token span through
 * projectRawSpanToTokSpan and groups mentions by sentence. The getters read these structures
 * afterwards.
 */
package renviza.watson.uqa;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

import renviza.datastructure.Quadruple;
import renviza.datastructure.Triple;

public class SIREDocument {
	String docID;
	String text;
	List<String> rawSents = new ArrayList<String>();
	List<Integer> sentBegins = new ArrayList<Integer>();
	List<Integer> sentEnds = new ArrayList<Integer>();
	List<List<String>> toks = new ArrayList<List<String>>();
	/**
	 * tokBegins through lemmas are parallel, one entry per token across the whole document, while
	 * toks holds one list per sentence.
	 */
	List<Integer> tokBegins = new ArrayList<Integer>();
	List<Integer> tokEnds = new ArrayList<Integer>();
	List<Integer> tokSentIDs = new ArrayList<Integer>();
	/**
	 * Position within the sentence, counted from 0 in element order rather than read from the tid
	 * attribute.
	 */
	List<Integer> tokInSentIDs = new ArrayList<Integer>();
	List<String> POSs = new ArrayList<String>();
	List<String> lemmas = new ArrayList<String>();
	/**
	 * Sentence id to kept mentions as (first token, last token, text, entity type), ordered by
	 * sentence id.
	 */
	Map<Integer, List<Quadruple<Integer, Integer, String, String>>> sentID_mentions_map = 
			new TreeMap<Integer, List<Quadruple<Integer, Integer, String, String>>>();
	
	
	/**
	 * Parse failure becomes an IllegalArgumentException; rejected feature settings are only
	 * reported and the reader is still used.
	 */
	public SIREDocument(InputStream is){
		SAXReader reader = new SAXReader();
		// keep the parser from resolving external entities and DTDs
		try {
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (SAXException e) {
			e.printStackTrace();
		}
		Document document = null;
		try {
			document = reader.read(is);
		} catch (DocumentException e) {			
			throw new IllegalArgumentException("Could not parse XML document", e);
		}
		// The read above either succeeded or threw, so document is set here.
		Element root = document.getRootElement();
		docID = root.attributeValue("id");
		text = root.elementText("text");

		Element sentences = root.element("sents");
		Iterator<Element> sentIter = sentences.elementIterator();
		while (sentIter.hasNext()) {
		    Element sentElement = sentIter.next();
		    String rawSent = sentElement.elementText("text");
		    int sentID = Integer.valueOf(sentElement.attributeValue("sid"));
		    int sent_tok_begin = Integer.valueOf(sentElement.attributeValue("begin"));
		    int sent_tok_end = Integer.valueOf(sentElement.attributeValue("end"));

			rawSents.add(rawSent);
			sentBegins.add(sent_tok_begin);
			sentEnds.add(sent_tok_end);
		    Element tokensElement = sentElement.element("tokens");
		    List<String> curToks = new ArrayList<String>();
		    int curTokID = 0;
		    Iterator<Element> tokIter = tokensElement.elementIterator();
				while (tokIter.hasNext()) {
				    Element tokElement = tokIter.next();
				    String token = tokElement.getText();
				    int tok_begin = Integer.valueOf(tokElement.attributeValue("begin"));
				    int tok_end = Integer.valueOf(tokElement.attributeValue("end"));
				    int tid = Integer.valueOf(tokElement.attributeValue("tid"));
				    String POS = tokElement.attributeValue("POS");
				    String lemma = tokElement.attributeValue("lemma");
				    curToks.add(token);
				    tokBegins.add(tok_begin);
				    tokEnds.add(tok_end);
				    tokSentIDs.add(sentID);
				    tokInSentIDs.add(curTokID);
				    POSs.add(POS);
				    lemmas.add(lemma);
				    curTokID++;
				}
				toks.add(curToks);
		
		}
		
		// Mentions are resolved against the token offsets gathered above, so sentences must be
		// read first.
		Element mentions = root.element("mentions");
		Iterator<Element> mentionIter = mentions.elementIterator();
		while (mentionIter.hasNext()) {
		    Element mentionElement = mentionIter.next();
		    String mention = mentionElement.getText();
		    int mention_begin = Integer.valueOf(mentionElement.attributeValue("begin"));
		    int mention_end = Integer.valueOf(mentionElement.attributeValue("end"));
		    String mention_type = mentionElement.attributeValue("etype");
		    String mtype = mentionElement.attributeValue("mtype");
		    // Nominal, pronoun and "O" mentions are skipped.
		    if (mtype.equals("NOM") || mtype.equals("PRO") || mtype.equals("O"))
		    		continue;
		    // An unmatched boundary stays -1; a mention matching no token is filed under sentence
		    // -1.
		    Triple<Integer, Integer, Integer> position = projectRawSpanToTokSpan(mention_begin, mention_end);
		    int sentPosition = position.getFirst();
		    int beginPosition = position.getSecond();
		    int endPosition = position.getThird();
		    
		    List<Quadruple<Integer, Integer, String, String>> entities = null;
		    if (sentID_mentions_map.containsKey(sentPosition))
		    {
		    		entities = sentID_mentions_map.get(sentPosition);
		    }
		    else
		    		entities = new ArrayList<Quadruple<Integer, Integer, String, String>>();
		    entities.add(new Quadruple<Integer, Integer, String, String>(beginPosition, endPosition, mention, mention_type));
		    sentID_mentions_map.put(sentPosition, entities);
		}	
		
	}
	
	
	/**
	 * Scans all tokens for one starting exactly at begin and one ending exactly at end; with
	 * tokens 10–14 and 15–20 at positions 3 and 4 of sentence 2, a mention 10–20 gives (2, 3, 4).
	 * The sentence comes from the last matching token.
	 */
	public Triple<Integer, Integer, Integer> projectRawSpanToTokSpan(int begin, int end)
	{
		int sentPosition = -1;
		int beginPosition = -1;
		int endPosition = -1;
		for (int i = 0; i < tokBegins.size(); i++)
		{
			if (tokBegins.get(i) == begin)
			{
				sentPosition = tokSentIDs.get(i);
				beginPosition = tokInSentIDs.get(i);
			}
			if (tokEnds.get(i) == end)
			{
				sentPosition = tokSentIDs.get(i);
				endPosition = tokInSentIDs.get(i);
			}
		}
		return new Triple<Integer, Integer, Integer> (sentPosition, beginPosition, endPosition);
	}
	
	public int getSentenceSize()
	{
		return toks.size();
	}
	
	/**
	 * Returns null for a sentence with no kept mentions.
	 */
	public List<Quadruple<Integer, Integer, String, String>> getEntities(int sentID)
	{
		return sentID_mentions_map.get(sentID);
	}
	
	/**
	 * Indexes toks by order of appearance, while getEntities keys on the sid attribute; they agree
	 * only when sids count from 0 in order.
	 */
	public List<String> getSentence(int sentID)
	{
		return toks.get(sentID);
	}
	
	public String getDocID()
	{
		return docID;
	}
	
	
	
	/**
	 * Parses one file and prints its text.
	 */
	public static void main(String[] args) throws IOException
	{
		String inpath = "/nls/p/1172/ws2/qa/corpora/en_gigaword/test.txt";
		InputStream is = new FileInputStream(inpath);
		SIREDocument doc = new SIREDocument(is);
		System.out.println(doc.text);
		System.out.println("DONE!");
	}

}
