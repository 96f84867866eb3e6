/*
 * Runs a full CoreNLP pipeline, including constituency and dependency parsing and coreference,
 * over a text. The constructor keeps a flat, document-wide list of tokens with their POS tags, NER
 * tags and positions, plus the distinct constituent spans translated into that global token
 * numbering. treeString and the three dependency strings are overwritten for every sentence, so
 * after construction they describe only the last sentence. Dependency edges, coreference chains
 * and per-sentence mentions are printed to standard output rather than stored. main annotates one
 * sample paragraph with a shared pipeline and prints the token list.
 */
package renviza.watson.wea.factoid.process;

import edu.stanford.nlp.coref.CorefCoreAnnotations;
import edu.stanford.nlp.coref.data.CorefChain;
import edu.stanford.nlp.coref.data.Mention;
import edu.stanford.nlp.ling.CoreAnnotations;
import edu.stanford.nlp.ling.CoreLabel;
import edu.stanford.nlp.pipeline.Annotation;
import edu.stanford.nlp.pipeline.StanfordCoreNLP;
import edu.stanford.nlp.semgraph.SemanticGraph;
import edu.stanford.nlp.semgraph.SemanticGraphCoreAnnotations;
import edu.stanford.nlp.semgraph.SemanticGraphEdge;
import edu.stanford.nlp.trees.Tree;
import edu.stanford.nlp.trees.TreeCoreAnnotations;
import edu.stanford.nlp.util.CoreMap;
import edu.stanford.nlp.util.IntPair;
import edu.stanford.nlp.util.PropertiesUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ProcessedSentence {

	String rawText;

	List<String> words;

	List<String> POSs;

	List<String> NERs;

	List<String> positions;

	/**
	 * Distinct constituent spans as "start-end" token indices in the document-wide numbering, in
	 * pre-order of first appearance across sentences.
	 */
	List<String> allSpans;

	/**
	 * Holds only the last sentence's tree, since each loop iteration overwrites it.
	 */
	String treeString;

	/**
	 * Like treeString, these three strings keep only the last sentence's dependency lists.
	 */
	String BasicDependenciesAnnotation;
	String EnhancedDependenciesAnnotation;
	String EnhancedPlusPlusDependenciesAnnotation;

	public ProcessedSentence(String text,StanfordCoreNLP pipeline)
	{

		// A null pipeline makes every call load a fresh set of models, which is slow; passing a
		// shared pipeline avoids this.
		if(pipeline == null)
		{
			pipeline = new StanfordCoreNLP(PropertiesUtils.asProperties(
					"annotators", "tokenize, ssplit, pos, lemma, ner, parse, depparse,mention,coref",
					"tokenize.language", "en",
					"depparse.model", "edu/stanford/nlp/models/parser/nndep/english_UD.gz"));
		}




		// create an empty Annotation just with the given text
		Annotation document = new Annotation(text);

		// run all Annotators on this text
		pipeline.annotate(document);

		// these are all the sentences in this document
		// a CoreMap is essentially a Map that uses class objects as keys and has values with custom types
		List<CoreMap> sentences = document.get(CoreAnnotations.SentencesAnnotation.class);

		words = new ArrayList<>();
		POSs = new ArrayList<>();
		NERs = new ArrayList<>();

		positions = new ArrayList<>();

		allSpans = new ArrayList<>();

		int wordID=0;
		for(CoreMap sentence: sentences) {

			// Number of tokens in earlier sentences; it shifts sentence-local tree spans and
			// dependency indices into the global token numbering.
			int offset = words.size();

			for (CoreLabel token: sentence.get(CoreAnnotations.TokensAnnotation.class)) {

				String word = token.get(CoreAnnotations.TextAnnotation.class);

				String pos = token.get(CoreAnnotations.PartOfSpeechAnnotation.class);

				String ne = token.get(CoreAnnotations.NamedEntityTagAnnotation.class);

				int start = token.beginPosition();
				int end = token.endPosition();

				words.add(word);
				POSs.add(pos);
				NERs.add(ne);

				// Format is globalTokenIndex-charBegin-charEnd, matching ProcessSentenceMatchFile.
				positions.add(wordID+"-"+start+"-"+end);

				wordID++;
			}
			// traversing the words in the current sentence

			Tree tree = sentence.get(TreeCoreAnnotations.TreeAnnotation.class);
			// setSpans must run before getSpan below, because it assigns each node the range of
			// leaves it covers.
			tree.setSpans();

			this.treeString = tree.toString();
			List<Tree> allNodes = tree.preOrderNodeList();

			for(Tree node: allNodes)
			{

				if(node.isLeaf())
					continue;

				IntPair curSpan = node.getSpan();

				String label = node.label().value();

				int start = curSpan.getSource();
				int end = curSpan.getTarget();

				// calculate offset
				start = start + offset;
				// For example, if the first sentence had 12 tokens, a node with local span 0-3 in
				// the second sentence is stored as "12-15".
				end = end + offset;

				String span_text = start + "-" + end;

				// Unary chains such as an NP over a single NN share one span; pre-order visits the
				// parent first, so only the outermost node's span is recorded. contains is a
				// linear scan of the whole list.
				if(allSpans.contains(span_text)==false)
					allSpans.add(span_text);
			}

			SemanticGraph dependencies = sentence.get(SemanticGraphCoreAnnotations.BasicDependenciesAnnotation.class);
			BasicDependenciesAnnotation = dependencies.toList();


			dependencies = sentence.get(SemanticGraphCoreAnnotations.EnhancedDependenciesAnnotation.class);
			EnhancedDependenciesAnnotation = dependencies.toList();

			dependencies = sentence.get(SemanticGraphCoreAnnotations.EnhancedPlusPlusDependenciesAnnotation.class);
			EnhancedPlusPlusDependenciesAnnotation = dependencies.toList();

			System.out.println(EnhancedPlusPlusDependenciesAnnotation);

			// dependencies now refers to the enhanced++ graph, so only its edges are walked here.
			for(SemanticGraphEdge edge: dependencies.edgeListSorted())
			{
				String relation = edge.getRelation().getLongName();

				int fromID = edge.getSource().index();
				int toID = edge.getTarget().index();

				System.out.println("edge: "+edge);
				System.out.println(fromID + " " + relation + " "+ toID);

				// edge indices are 1-based within the current sentence
				System.out.println(words.get(offset+fromID-1));
				// Converts 1-based sentence indices to the global list; for example, with offset
				// 12, an edge index of 1 maps to words.get(12).
				System.out.println(words.get(offset+toID-1));

			}



		}



		// Coreference chains are document-level, so this runs once after all sentences, keyed by
		// chain id.
		Map<Integer, CorefChain> graph = 
				document.get(CorefCoreAnnotations.CorefChainAnnotation.class);

		System.out.println("---");
		System.out.println("coref chains");
		for (CorefChain cc : graph.values()) {
			System.out.println("\t" + cc);


			CorefChain.CorefMention representativeMention = cc.getRepresentativeMention();
			List<CorefChain.CorefMention> mentions = cc.getMentionsInTextualOrder();

			System.out.println("\t\t" + representativeMention);

			System.out.println("\t\t" + representativeMention.startIndex);
			System.out.println("\t\t" + representativeMention.endIndex);


			System.out.println("\t\t" + representativeMention.headIndex);
			System.out.println("\t\t" + representativeMention.mentionType);


			System.out.println("\t\t" + representativeMention.mentionSpan);

			System.out.println("\t\t" + mentions);
		}

		for (CoreMap sentence : sentences) {
			System.out.println("---");
			System.out.println("mentions");
			// Mention detection results are stored per sentence, so they are read from each
			// sentence map rather than from the document.
			for (Mention m : sentence.get(CorefCoreAnnotations.CorefMentionsAnnotation.class)) {
				System.out.println("\t" + m + "\t" + m.nerName());
				System.out.println(m.startIndex);
				System.out.println(m.endIndex);
			}
		}

	}

	public static void main(String args[])
	{
		StanfordCoreNLP pipeline = new StanfordCoreNLP(PropertiesUtils.asProperties(
				"annotators", "tokenize, ssplit, pos, lemma, ner, parse, depparse,mention,coref",
				"tokenize.language", "en",
				"depparse.model", "edu/stanford/nlp/models/parser/nndep/english_UD.gz"));

		// Multi-sentence sample paragraph; the constructor handles any number of sentences.
		String text = "Super Bowl 50 was an American football game to determine the champion of the National Football League (NFL) for the 2015 season. The American Football Conference (AFC) champion Denver Broncos defeated the National Football Conference (NFC) champion Carolina Panthers 24\u201310 to earn their third Super Bowl title. The game was played on February 7, 2016, at Levi's Stadium in the San Francisco Bay Area at Santa Clara, California. As this was the 50th Super Bowl, the league emphasized the \"golden anniversary\" with various gold-themed initiatives, as well as temporarily suspending the tradition of naming each Super Bowl game with Roman numerals (under which the game would have been known as \"Super Bowl L\"), so that the logo could prominently feature the Arabic numerals 50.";

		ProcessedSentence sentence = new ProcessedSentence(text,pipeline);

		System.out.println(sentence.words);
		
		System.out.println();
	}

}
