/*
 * Runs Stanford CoreNLP over a text and flattens its per-token annotations into one tab-separated
 * string, whose fields are space-joined lists aligned by token index. Every method except tokenize
 * takes a pipeline and builds its own when given null, so callers can reuse one pipeline across
 * many texts; tokenize builds a new one on every call. Positions are written as id-begin-end,
 * where id counts tokens across the whole text and begin and end are character offsets. parse and
 * depparse also emit constituency spans shifted to text-wide token indices, and depparse
 * additionally prints trees, dependencies and coreference output.
 */
package renviza.watson.wea.rc.SQuAD;

import edu.stanford.nlp.coref.CorefCoreAnnotations;
import edu.stanford.nlp.coref.data.CorefChain;
import edu.stanford.nlp.coref.data.Mention;
import edu.stanford.nlp.ling.CoreAnnotations;
import edu.stanford.nlp.ling.CoreLabel;
import edu.stanford.nlp.pipeline.Annotation;
import edu.stanford.nlp.pipeline.StanfordCoreNLP;
import edu.stanford.nlp.semgraph.SemanticGraph;
import edu.stanford.nlp.semgraph.SemanticGraphCoreAnnotations;
import edu.stanford.nlp.trees.Tree;
import edu.stanford.nlp.trees.TreeCoreAnnotations;
import edu.stanford.nlp.util.CoreMap;
import edu.stanford.nlp.util.IntPair;
import edu.stanford.nlp.util.PropertiesUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class CoreNLPProcesser {

	/**
	 * Returns the words, a tab, then the positions. For example, "Hi there" gives "Hi there\t0-0-2
	 * 1-3-8".
	 */
	public static String tokenize(String text) {
		// isOneSentence keeps the whole text as a single sentence, and splitHyphenated breaks
		// hyphenated words into separate tokens.
		Properties props = PropertiesUtils.asProperties("annotators", "tokenize,ssplit,pos,lemma,ner",
				"tokenize.options", "splitHyphenated=true", "ssplit.isOneSentence", "true", "tokenize.language", "en");

		StanfordCoreNLP pipeline = new StanfordCoreNLP(props);

		Annotation document = new Annotation(text);
		pipeline.annotate(document);
		List<CoreMap> sentences = document.get(CoreAnnotations.SentencesAnnotation.class);

		List<String> words = new ArrayList<String>();
		List<String> positions = new ArrayList<String>();

		// The id is not reset per sentence, so ids number tokens across the whole text.
		int wordID = 0;
		for (CoreMap sentence : sentences) {
			for (CoreLabel token : sentence.get(CoreAnnotations.TokensAnnotation.class)) {
				String word = token.get(CoreAnnotations.TextAnnotation.class);
				int start = token.beginPosition();
				int end = token.endPosition();
				words.add(word);
				positions.add(wordID + "-" + start + "-" + end);
				wordID++;
			}
		}
		return String.join(" ", words) + "\t" + String.join(" ", positions);
	}

	/**
	 * Tokenizes with the same settings as tokenize but returns only the space-joined words. A
	 * pipeline built here for a null argument is local and is not returned to the caller.
	 */
	public static String just_tokenize(String text, StanfordCoreNLP pipeline) {
		if (pipeline == null) {
			Properties props = PropertiesUtils.asProperties("annotators", "tokenize,ssplit,pos,lemma,ner",
					"tokenize.options", "splitHyphenated=true", "ssplit.isOneSentence", "true", "tokenize.language",
					"en");

			pipeline = new StanfordCoreNLP(props);
		}

		Annotation document = new Annotation(text);
		pipeline.annotate(document);
		List<CoreMap> sentences = document.get(CoreAnnotations.SentencesAnnotation.class);

		List<String> words = new ArrayList<String>();
		List<String> positions = new ArrayList<String>();

		int wordID = 0;
		for (CoreMap sentence : sentences) {
			for (CoreLabel token : sentence.get(CoreAnnotations.TokensAnnotation.class)) {
				String word = token.get(CoreAnnotations.TextAnnotation.class);
				int start = token.beginPosition();
				int end = token.endPosition();
				words.add(word);
				positions.add(wordID + "-" + start + "-" + end);
				wordID++;
			}
		}
		return String.join(" ", words);
	}

	/**
	 * Returns five tab-separated fields, each with one entry per token: words, positions, POS
	 * tags, NER tags and lemmas. Unlike tokenize, the default pipeline here omits splitHyphenated,
	 * so hyphenated words can be tokenized differently.
	 */
	public static String process(String text, StanfordCoreNLP pipeline) {
		if (pipeline == null) {
			Properties props = PropertiesUtils.asProperties("annotators", "tokenize,ssplit,pos,lemma,ner",
					"ssplit.isOneSentence", "true", "tokenize.language", "en");

			pipeline = new StanfordCoreNLP(props);
		}

		Annotation document = new Annotation(text);
		pipeline.annotate(document);
		List<CoreMap> sentences = document.get(CoreAnnotations.SentencesAnnotation.class);

		List<String> words = new ArrayList<String>();
		List<String> POSs = new ArrayList<String>();
		List<String> NERs = new ArrayList<String>();
		List<String> lemmas = new ArrayList<String>();
		List<String> positions = new ArrayList<String>();

		int wordID = 0;
		for (CoreMap sentence : sentences) {
			for (CoreLabel token : sentence.get(CoreAnnotations.TokensAnnotation.class)) {
				String word = token.get(CoreAnnotations.TextAnnotation.class);
				String pos = token.get(CoreAnnotations.PartOfSpeechAnnotation.class);
				String ne = token.get(CoreAnnotations.NamedEntityTagAnnotation.class);
				String lemma = token.get(CoreAnnotations.LemmaAnnotation.class);
				int start = token.beginPosition();
				int end = token.endPosition();
				words.add(word);
				POSs.add(pos);
				NERs.add(ne);
				lemmas.add(lemma);
				positions.add(wordID + "-" + start + "-" + end);
				wordID++;
			}
		}
		return String.join(" ", words) + "\t" + String.join(" ", positions) + "\t" + String.join(" ", POSs) + "\t"
				+ String.join(" ", NERs) + "\t" + String.join(" ", lemmas);
	}

	/**
	 * Returns words, positions, POS tags, NER tags and then constituency spans. The default
	 * pipeline splits the text into sentences normally and adds the parse annotator; a pipeline
	 * passed in must also produce trees, because every sentence's tree is read.
	 */
	public static String parse(String text, StanfordCoreNLP pipeline) {
		if (pipeline == null) {
			Properties props = PropertiesUtils.asProperties("annotators", "tokenize, ssplit, pos, lemma, ner, parse",
					"tokenize.language", "en");

			pipeline = new StanfordCoreNLP(props);
		}

		Annotation document = new Annotation(text);
		pipeline.annotate(document);
		List<CoreMap> sentences = document.get(CoreAnnotations.SentencesAnnotation.class);

		List<String> words = new ArrayList<String>();
		List<String> POSs = new ArrayList<String>();
		List<String> NERs = new ArrayList<String>();
		List<String> positions = new ArrayList<String>();
		List<String> allSpans = new ArrayList<String>();

		int wordID = 0;
		for (CoreMap sentence : sentences) {
			// Counts the tokens of all earlier sentences, taken before this sentence's tokens are
			// added, so it can serve as the shift from sentence-local indices.
			int offset = words.size();
			for (CoreLabel token : sentence.get(CoreAnnotations.TokensAnnotation.class)) {
				String word = token.get(CoreAnnotations.TextAnnotation.class);
				String pos = token.get(CoreAnnotations.PartOfSpeechAnnotation.class);
				String ne = token.get(CoreAnnotations.NamedEntityTagAnnotation.class);
				int start = token.beginPosition();
				int end = token.endPosition();
				words.add(word);
				POSs.add(pos);
				NERs.add(ne);
				positions.add(wordID + "-" + start + "-" + end);
				wordID++;
			}

			Tree tree = sentence.get(TreeCoreAnnotations.TreeAnnotation.class);
			// setSpans gives each node its span of leaf indices, counted from 0 within this
			// sentence.
			tree.setSpans();
			List<Tree> allNodes = tree.preOrderNodeList();
			for (Tree node : allNodes) {
				// Leaves are skipped, so only internal nodes (phrases and the tag nodes above
				// single words) produce spans.
				if (node.isLeaf())
					continue;

				IntPair curSpan = node.getSpan();
				node.label().value();
				int start = curSpan.getSource();
				int end = curSpan.getTarget();

				// shift sentence-local token indices to document-wide indices
				start += offset;
				end += offset;

				String span_text = start + "-" + end;
				// Nodes in a unary chain cover the same tokens, so each span text is kept once, in
				// first-seen pre-order.
				if (!allSpans.contains(span_text)) {
					allSpans.add(span_text);
				}
			}
		}
		return String.join(" ", words) + "\t" + String.join(" ", positions) + "\t" + String.join(" ", POSs) + "\t"
				+ String.join(" ", NERs) + "\t" + String.join(" ", allSpans);
	}

	/**
	 * Returns the same five fields as parse. It also prints each sentence's Penn tree and its
	 * basic, enhanced and enhanced++ dependencies, then the coreference chains and mentions. The
	 * default pipeline adds a UD dependency model plus the mention and coref annotators; a
	 * pipeline passed in must produce these too, since their annotations are read.
	 */
	public static String depparse(String text, StanfordCoreNLP pipeline) {
		if (pipeline == null) {
			Properties props = PropertiesUtils.asProperties("annotators",
					"tokenize, ssplit, pos, lemma, ner, parse, depparse,mention,coref", "tokenize.language", "en",
					"depparse.model", "edu/stanford/nlp/models/parser/nndep/english_UD.gz");

			pipeline = new StanfordCoreNLP(props);
		}

		Annotation document = new Annotation(text);
		pipeline.annotate(document);
		List<CoreMap> sentences = document.get(CoreAnnotations.SentencesAnnotation.class);

		List<String> words = new ArrayList<String>();
		List<String> POSs = new ArrayList<String>();
		List<String> NERs = new ArrayList<String>();
		List<String> positions = new ArrayList<String>();
		List<String> allSpans = new ArrayList<String>();

		int wordID = 0;
		for (CoreMap sentence : sentences) {
			int offset = words.size();
			for (CoreLabel token : sentence.get(CoreAnnotations.TokensAnnotation.class)) {
				String word = token.get(CoreAnnotations.TextAnnotation.class);
				String pos = token.get(CoreAnnotations.PartOfSpeechAnnotation.class);
				String ne = token.get(CoreAnnotations.NamedEntityTagAnnotation.class);
				int start = token.beginPosition();
				int end = token.endPosition();
				words.add(word);
				POSs.add(pos);
				NERs.add(ne);
				positions.add(wordID + "-" + start + "-" + end);
				wordID++;
			}

			Tree tree = sentence.get(TreeCoreAnnotations.TreeAnnotation.class);
			tree.setSpans();
			System.out.println(tree.pennString());
			List<Tree> allNodes = tree.preOrderNodeList();
			for (Tree node : allNodes) {
				if (node.isLeaf())
					continue;

				IntPair curSpan = node.getSpan();
				node.label().value();
				int start = curSpan.getSource();
				int end = curSpan.getTarget();

				// shift sentence-local token indices to document-wide indices
				start += offset;
				end += offset;

				String span_text = start + "-" + end;
				if (!allSpans.contains(span_text)) {
					allSpans.add(span_text);
				}
			}

			SemanticGraph dependencies = sentence.get(SemanticGraphCoreAnnotations.BasicDependenciesAnnotation.class);
			System.out.println("Basic Dependencies Annotation:\n" + dependencies);

			dependencies = sentence
					.get(SemanticGraphCoreAnnotations.EnhancedDependenciesAnnotation.class);
			System.out.println("Enhanced Dependencies Annotation:\n" + dependencies);

			dependencies = sentence.get(
					SemanticGraphCoreAnnotations.EnhancedPlusPlusDependenciesAnnotation.class);
			System.out.println("Enhanced Plus Plus Dependencies Annotation:\n" + dependencies.toList());

		}

		// Coreference chains belong to the whole document rather than to one sentence, so they are
		// printed after the per-sentence loop.
		Map<Integer, CorefChain> graph = document.get(CorefCoreAnnotations.CorefChainAnnotation.class);

		System.out.println("---");
		System.out.println("coref chains");
		for (CorefChain cc : graph.values()) {
			System.out.println("\t" + cc);
		}
		// A second pass over the sentences prints the coreference mentions found in each one.
		for (CoreMap sentence : document.get(CoreAnnotations.SentencesAnnotation.class)) {
			System.out.println("---");
			System.out.println("mentions");
			for (Mention m : sentence.get(CorefCoreAnnotations.CorefMentionsAnnotation.class)) {
				System.out.println("\t" + m);
			}
		}

		// Only the token fields and spans are returned; the printed dependency and coreference
		// output is not part of the result.
		return String.join(" ", words) + "\t" + String.join(" ", positions) + "\t" + String.join(" ", POSs) + "\t"
				+ String.join(" ", NERs) + "\t" + String.join(" ", allSpans);
	}

	/**
	 * Runs process with a fresh pipeline on a fixed sentence and prints each of the five fields on
	 * its own line.
	 */
	public static void main(String[] args) {
		String text = "Carolina (2008-2009) suffered a major setback when "
				+ "Thomas Davis, an 11-year veteran who had already overcome three ACL "
				+ "tears in his career, went down with a broken arm in the NFC Championship Game.";

		String[] result = process(text, null).split("\t");
		for (String str : result) {
			System.out.println(str);
		}

	}

}
