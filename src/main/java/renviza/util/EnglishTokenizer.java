package renviza.util;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import edu.stanford.nlp.ling.CoreLabel;
import edu.stanford.nlp.process.CoreLabelTokenFactory;
import edu.stanford.nlp.process.PTBTokenizer;

/**
 * English word tokenizer (Penn Treebank rules). Punctuation is split off from words; the words keep
 * their own characters (no -LRB- or `` escaping).
 */
public class EnglishTokenizer {

	/**
	 * @param text A sentence or a paragraph.
	 * @return The tokens in text order.
	 */
	public static List<String> tokenize(String text) {
		PTBTokenizer<CoreLabel> tokenizer = new PTBTokenizer<>(new StringReader(text),
				new CoreLabelTokenFactory(), "ptb3Escaping=false,untokenizable=noneKeep");
		List<String> words = new ArrayList<>();
		while (tokenizer.hasNext()) {
			words.add(tokenizer.next().word());
		}
		return words;
	}

	/**
	 * @return The tokens of text joined by single blank spaces.
	 */
	public static String tokenize2(String text) {
		return String.join(" ", tokenize(text));
	}
}
