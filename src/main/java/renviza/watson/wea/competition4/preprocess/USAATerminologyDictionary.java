/*
 * Builds a map from short capitalised surface forms of domain terms to a longer standard form,
 * read from an XML terminology file, and then rewrites sentences with that map. readTerminology
 * must run first to produce the map that substitute consumes. The map is a TreeMap, so substitute
 * visits terms in sorted key order. main runs both steps on one sample sentence and prints it
 * before and after.
 */
package renviza.watson.wea.competition4.preprocess;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import renviza.util.IOUtils;

public class USAATerminologyDictionary {

	/**
	 * Walks only the direct children of the root. Each entry needs an id attribute, and the text
	 * after its first colon seeds the standard term, so an id without a colon fails. When two
	 * entries share a surface form, the later entry's mapping wins.
	 */
	public static Map<String, String> readTerminology(String inpath) {

		Map<String, String> term_substitution_map = new TreeMap<String, String>();

		// Read in XML file
		Document document = IOUtils.readInXmlFile(inpath);
		Element root = document.getDocumentElement();

		for (Node entry = root.getFirstChild(); entry != null; entry = entry.getNextSibling()) {
			if (entry.getNodeName().equals("entry")) {
				Node id = entry.getAttributes().getNamedItem("id");
				if (id!=null) {
					String sterm = id.getNodeValue().split(":")[1];

					// the surface form with the most words becomes the standard term
					List<String> terms = new ArrayList<String>();
					for (Node surfaceform = entry.getFirstChild(); surfaceform != null; surfaceform = surfaceform
							.getNextSibling()) {
						if (surfaceform.getNodeName().equals("surfaceform")) {
							String term = surfaceform.getAttributes().getNamedItem("text").getNodeValue();
							terms.add(term);
							// Words are counted by splitting on whitespace. A surface form
							// replaces the standard only if it has strictly more words, so on a
							// tie the earlier one stays. Example: seed "ABC" with forms "ABC" and
							// "alpha beta gamma" gives the standard "alpha beta gamma".
							if (term.split("\\s+").length>sterm.split("\\s+").length) {
								sterm = term;
							}
						}
					}

					// Only single-word forms with at least one upper-case letter become keys,
					// excluding "USA" and the standard itself; in the example, "ABC" maps to
					// "alpha beta gamma".
					for (String term : terms) {
						if (term.equals("USA")) continue;
						if (term.equals(sterm)) continue;
						if (term.split("\\s+").length>1) continue;
						if (!containsUpperCase(term)) continue;
						term_substitution_map.put(term, sterm);
					}
				}
			}
		}

		return term_substitution_map;
	}
	
	public static boolean containsUpperCase(String term) {
		for (int i=0; i<term.length(); i++) {
			char ch = term.charAt(i);
			if (Character.isUpperCase(ch)) {
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * replaceAll reads both the term and its substitution as regular expressions, so the leading
	 * rule also rewrites every later "term " in the string. The guards skip a term whose expansion
	 * already starts the sentence or already appears anywhere in it, which keeps an expanded term
	 * from being expanded again.
	 */
	public static String substitute(String inString, Map<String, String> term_substitution_map) {
		for (String term : term_substitution_map.keySet()) {
			String substitution = term_substitution_map.get(term);
			if (inString.startsWith(term+" ") &&
				!inString.startsWith(substitution+" ")) {
				inString = inString.replaceAll(term+" ", substitution+" ");
			}
			if (inString.contains(" "+term) &&
					!inString.contains(substitution)) {
					// The lookahead rejects a match inside a longer word: with ABC mapped as
					// above, "ask ABC now" becomes "ask alpha beta gamma now", but "ask ABCD" is
					// left unchanged.
					inString = inString.replaceAll(" "+term+"(?!\\w)", " "+substitution);
			}
		}
		return inString;
	}

	public static void main(String[] args) {
		String inpath = "/5mb/d/bolt-zh/researcher/1193/ws/watson/wea_data/competition4/original/wea_usaa_domainterms.xml";

		Map<String, String> term_substitution_map = readTerminology(inpath);
		
		String inString = "Are there any places in the United States or her overseas territories, where USAA is unable to provide services?";
		System.out.println(inString);
		inString = substitute(inString, term_substitution_map);
		System.out.println(inString);
		
		System.out.println("DONE!");
	}

}
