/*
 * Small tokenizer experiments. One method prints Lucene StandardTokenizer terms with their
 * character offsets. The other prints CoreNLP tokens with their offsets for a fixed question. main
 * runs only the CoreNLP experiment.
 */
package renviza.watson.wea.rc;

import edu.stanford.nlp.ling.CoreAnnotations;
import edu.stanford.nlp.ling.CoreLabel;
import edu.stanford.nlp.pipeline.Annotation;
import edu.stanford.nlp.pipeline.StanfordCoreNLP;
import edu.stanford.nlp.util.CoreMap;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.lucene.analysis.standard.StandardTokenizer;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.analysis.tokenattributes.OffsetAttribute;
import org.apache.lucene.analysis.tokenattributes.TypeAttribute;

public class Test {

	/**
	 * Prints one "start end: term" line per token, where start and end are character offsets into
	 * the input.
	 */
	private static String printTokenOffsets(String input) throws IOException {
		StringReader reader = new StringReader(input);
		StandardTokenizer tokenizer = new StandardTokenizer();
		tokenizer.setReader(reader);
		// The TokenStream contract requires reset before the first incrementToken, and end then
		// close after the last one.
		tokenizer.reset();

		// The attribute objects are fetched once and updated in place by each incrementToken, so
		// they are read inside the loop.
		CharTermAttribute charTermAttrib = tokenizer.getAttribute(CharTermAttribute.class);
		TypeAttribute typeAtt = tokenizer.getAttribute(TypeAttribute.class);
		OffsetAttribute offset = tokenizer.getAttribute(OffsetAttribute.class);

		List<String> tokens = new ArrayList<String>();

		while (tokenizer.incrementToken()) {

			tokens.add(charTermAttrib.toString());

			System.out.println(offset.startOffset() + " " + offset.endOffset() + ": " + charTermAttrib.toString());

		}

		tokenizer.end();
		tokenizer.close();

		return null;
	}

	public static void coreNLP() {
		Properties props = new Properties();
		// With only tokenize and ssplit, no tags are produced, and the text may be split into
		// several sentences.
		props.setProperty("annotators", "tokenize, ssplit");
		StanfordCoreNLP pipeline = new StanfordCoreNLP(props);

		String text = "To calculate instant angular acceleration of, a rigid body what would you use?";

		Annotation document = new Annotation(text);
		pipeline.annotate(document);
		List<CoreMap> sentences = document.get(CoreAnnotations.SentencesAnnotation.class);

		for (CoreMap sentence : sentences) {
			for (CoreLabel token : sentence.get(CoreAnnotations.TokensAnnotation.class)) {
				String word = token.get(CoreAnnotations.TextAnnotation.class);
				int start = token.beginPosition();
				int end = token.endPosition();

				// Prints word, begin and end separated by tabs, where begin and end are character
				// offsets into the text.
				System.out.println(word + "\t" + start + "\t" + end);

			}
		}
	}

	public static void main(String[] args) throws IOException {

		coreNLP();
	}
}
