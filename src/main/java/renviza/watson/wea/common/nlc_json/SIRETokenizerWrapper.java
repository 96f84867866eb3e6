package renviza.watson.wea.common.nlc_json;

import java.io.StringReader;
import java.util.List;

import edu.stanford.nlp.international.french.process.FrenchTokenizer;
import edu.stanford.nlp.international.spanish.process.SpanishTokenizer;
import edu.stanford.nlp.ling.CoreLabel;
import edu.stanford.nlp.process.CoreLabelTokenFactory;
import edu.stanford.nlp.process.PTBTokenizer;
import edu.stanford.nlp.process.TokenizerFactory;

/**
 * Tokenizes a text into words separated by single spaces, handed on to CoreNLP's tokenizers.
 */
public class SIRETokenizerWrapper {

	public static String tokenize(String text) {
		return tokenize(text, "en-us");
	}

	/**
	 * @param language a locale such as "en-us", "fr-fr" or "es-es"; French and Spanish get their
	 *  own tokenizers, every other language the English (PTB) one.
	 */
	public static String tokenize(String text, String language) {
		String lang = language.toLowerCase();
		TokenizerFactory<CoreLabel> factory;
		if (lang.startsWith("fr")) {
			factory = FrenchTokenizer.factory();
		} else if (lang.startsWith("es")) {
			factory = SpanishTokenizer.factory(new CoreLabelTokenFactory(), "invertible=false");
		} else {
			factory = PTBTokenizer.factory(new CoreLabelTokenFactory(), "invertible=false,ptb3Escaping=false");
		}
		List<CoreLabel> tokens = factory.getTokenizer(new StringReader(text)).tokenize();
		StringBuilder sb = new StringBuilder();
		for (CoreLabel token : tokens) {
			if (sb.length() > 0) {
				sb.append(' ');
			}
			sb.append(token.word());
		}
		return sb.toString();
	}
}
