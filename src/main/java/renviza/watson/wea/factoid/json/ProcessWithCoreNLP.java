/*
 * Runs text through a Stanford CoreNLP pipeline and flattens the annotations into space-joined
 * strings: tokens, POS tags, NER tags, "id-begin-end" character positions, and "start-end-label"
 * token spans. The spans come either from the constituency parse nodes or, when parse spans are
 * not requested, from runs of equal NER tags via collectAllEntities. process covers the whole
 * text. processWithWordSplit also breaks tokens at hyphens and slashes. processAndSplitSentences
 * returns one record per sentence with sentence-relative numbering. processWithDependencyAndCoref
 * also prints dependency edges and coreference chains.
 */
package renviza.watson.wea.factoid.json;

import edu.stanford.nlp.coref.CorefCoreAnnotations;
import edu.stanford.nlp.coref.data.CorefChain;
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

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import renviza.datastructure.Triple;

/**
 * Holds only static helpers; the shared delimiters list is its only state.
 */
public class ProcessWithCoreNLP {

	/**
	 * Returns five strings, in order: tokens, POS tags, NER tags, positions and spans, each
	 * space-joined so that the i-th item of the first four lists refers to the same token; span
	 * indices are global token IDs across all sentences.
	 */
	public static List<String> process(String text, StanfordCoreNLP pipeline, boolean withParseTreeSpans) {
		if (pipeline == null) {
			// Model loading happens on every call that passes null, so callers that run many texts
			// should build one pipeline and pass it in.
			pipeline = new StanfordCoreNLP(PropertiesUtils.asProperties(
					"annotators", "tokenize, ssplit, pos, lemma, ner, parse",
					"tokenize.language", "en"));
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
			// Counts the tokens of all earlier sentences; adding it turns the parse tree's
			// sentence-local token indices into global IDs matching the positions list.
			int offset = words.size();
			for (CoreLabel token : sentence
					.get(CoreAnnotations.TokensAnnotation.class)) {
				// Retrieve data from the tokens.
				String word = token
						.get(CoreAnnotations.TextAnnotation.class);
				String pos = token
						.get(CoreAnnotations.PartOfSpeechAnnotation.class);
				String ne = token
						.get(CoreAnnotations.NamedEntityTagAnnotation.class);
				int start = token.beginPosition();
				int end = token.endPosition();
				// Extend the temporal lists.
				words.add(word);
				POSs.add(pos);
				NERs.add(ne);
				// Start and end are character offsets into the input text, with end exclusive, so
				// "2-10-15" means token 2 covers characters 10 to 14.
				positions.add(wordID + "-" + start + "-" + end);
				wordID++;
			}
			if (withParseTreeSpans){
				Tree tree = sentence.get(TreeCoreAnnotations.TreeAnnotation.class);
				// Steps below the tree's top node so that node itself adds no span; its child
				// usually covers the whole sentence.
				tree = tree.getChild(0);
				// Gives every node the 0-based, inclusive range of leaf indices it covers, which
				// is what getSpan reads below.
				tree.setSpans();
				List<Tree> allNodes = tree.preOrderNodeList();
				List<String> curSpans = new ArrayList<String>();
				for (Tree node : allNodes) {
					// Leaves are words and carry no span, but their POS preterminal parents are
					// kept, so single-token spans such as "3-3-NN" can appear.
					if (node.isLeaf())
						continue;
					IntPair curSpan = node.getSpan();
					String curLabel = node.label().value();
					int start = curSpan.getSource();
					int end = curSpan.getTarget();
					start += offset;
					end += offset;
					// Pre-order visits parents first, so on a unary chain only the outermost label
					// is kept: for (NP (NNP John)) at token 0, "0-0-NP" is added and NNP is
					// skipped.
					if (curSpans.contains(start+"-" + end))
						continue;
					curSpans.add(start + "-" + end);
					String span_text = start + "-" + end + "-" + curLabel;
					allSpans.add(span_text);
				}
			}
		}
		if (!withParseTreeSpans) {
			// Replaces the spans with NER entity runs, computed over the whole text's tag list so
			// the indices are already global.
			allSpans = collectAllEntities(NERs);
		}
		List<String> results = new ArrayList<String>();
		results.add(String.join(" ", words));
		results.add(String.join(" ", POSs));
		results.add(String.join(" ", NERs));
		results.add(String.join(" ", positions));
		results.add(String.join(" ", allSpans));
		return results;
	}
	
	/**
	 * Characters at which processWithWordSplit breaks tokens; splitWords compares single-character
	 * strings, so each entry must be exactly one character.
	 */
	public static List<String> delimiters = new ArrayList<String>(Arrays.asList("-", "/"));
	/**
	 * Same five-string output as process, except that tokens passing checkWordSplit become several
	 * pieces, and every ID and span counts pieces instead of tokens.
	 */
	public static List<String> processWithWordSplit(String text, StanfordCoreNLP pipeline, boolean withParseTreeSpans) {
		if (pipeline == null) {
			pipeline = new StanfordCoreNLP(PropertiesUtils.asProperties(
					"annotators", "tokenize, ssplit, pos, lemma, ner, parse",
					"tokenize.language", "en"));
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
			// Sentence-local word IDs of the first and last piece of each token, by token index.
			List<Integer> tokenFirst = new ArrayList<Integer>();
			List<Integer> tokenLast = new ArrayList<Integer>();
			for (CoreLabel token : sentence
					.get(CoreAnnotations.TokensAnnotation.class)) {
				// Retrieve data from the tokens.
				String word = token
						.get(CoreAnnotations.TextAnnotation.class);
				String pos = token
						.get(CoreAnnotations.PartOfSpeechAnnotation.class);
				String ne = token
						.get(CoreAnnotations.NamedEntityTagAnnotation.class);
				int start = token.beginPosition();
				int end = token.endPosition();
				// Extend the temporal lists.
				tokenFirst.add(words.size() - offset);
				// Either delimiter qualifies the token, but splitWords then cuts at every
				// character in delimiters, so "a-b/c" yields five pieces.
				if (checkWordSplit(word, "-") || checkWordSplit(word, "/")) {
					Triple<List<String>, List<Integer>, List<Integer>> result = splitWords(word, start, end, delimiters);
					List<String> curWords = result.getFirst();
					List<Integer> curStarts = result.getSecond();
					List<Integer> curEnds = result.getThird();
					for (int i=0; i<curWords.size(); i++){
						words.add(curWords.get(i));
						// Each piece copies the POS and NER tag of the whole token, keeping all
						// four lists the same length.
						POSs.add(pos);
						NERs.add(ne);
						positions.add(wordID + "-" + curStarts.get(i) + "-" + curEnds.get(i));
						wordID++;
					}
				}else{
					words.add(word);
					POSs.add(pos);
					NERs.add(ne);
					positions.add(wordID + "-" + start + "-" + end);
					wordID++;
				}
				// Records the last piece of the token just added; for an unsplit token this equals
				// its tokenFirst entry.
				tokenLast.add(words.size() - 1 - offset);
			}
			if (withParseTreeSpans){
				Tree tree = sentence.get(TreeCoreAnnotations.TreeAnnotation.class);
				tree = tree.getChild(0);
				tree.setSpans();
				List<Tree> allNodes = tree.preOrderNodeList();
				List<String> curSpans = new ArrayList<String>();
				for (Tree node : allNodes) {
					if (node.isLeaf())
						continue;
					IntPair curSpan = node.getSpan();
					String curLabel = node.label().value();
					// Maps token indices to piece indices: with tokens "pages" and "3-5", pieces
					// are pages, 3, -, 5, tokenFirst is [0,1] and tokenLast is [0,3], so a node
					// over token 1 becomes span 1-3 before the offset is added.
					int start = tokenFirst.get(curSpan.getSource());
					int end = tokenLast.get(curSpan.getTarget());
					start += offset;
					end += offset;
					if (curSpans.contains(start+"-" + end))
						continue;
					curSpans.add(start + "-" + end);
					String span_text = start + "-" + end + "-" + curLabel;
					allSpans.add(span_text);
				}
			}
		}
		if (!withParseTreeSpans) {
			// NER runs are found over the piece-level tags, so entity spans use piece IDs too.
			allSpans = collectAllEntities(NERs);
		}
		List<String> results = new ArrayList<String>();
		results.add(String.join(" ", words));
		results.add(String.join(" ", POSs));
		results.add(String.join(" ", NERs));
		results.add(String.join(" ", positions));
		results.add(String.join(" ", allSpans));
		return results;
	}

	/**
	 * Annotates the whole text once, then emits one seven-string record per sentence; word IDs,
	 * character positions and parse spans all restart at zero for each sentence.
	 */
	public static List<List<String>> processAndSplitSentences(String text, StanfordCoreNLP pipeline, boolean withParseTreeSpans) {
		if (pipeline == null) {
			pipeline = new StanfordCoreNLP(PropertiesUtils.asProperties(
					"annotators", "tokenize, ssplit, pos, lemma, ner, parse",
					"tokenize.language", "en"));
		}
		List<List<String>> results = new ArrayList<List<String>>();
		
		Annotation document = new Annotation(text);
		pipeline.annotate(document);
		List<CoreMap> sentences = document.get(CoreAnnotations.SentencesAnnotation.class);
		for (CoreMap sentence : sentences) {
			List<String> words = new ArrayList<String>();
			List<String> POSs = new ArrayList<String>();
			List<String> NERs = new ArrayList<String>();
			List<String> positions = new ArrayList<String>();
			List<String> allSpans = new ArrayList<String>();
			int wordID = 0;
			int sentStart = -1;
			int sentEnd = -1;
			for (CoreLabel token : sentence
					.get(CoreAnnotations.TokensAnnotation.class)) {
				// Retrieve data from the tokens.
				String word = token
						.get(CoreAnnotations.TextAnnotation.class);
				String pos = token
						.get(CoreAnnotations.PartOfSpeechAnnotation.class);
				String ne = token
						.get(CoreAnnotations.NamedEntityTagAnnotation.class);
				int start = token.beginPosition();
				int end = token.endPosition();
				// Positions are made relative to the start of the sentence.
				if (sentStart == -1 && wordID == 0){
					sentStart = start;
				}
				// Overwritten by each token, so it ends as the last token's end offset.
				sentEnd = end;
				start -= sentStart;
				end -= sentStart;
				words.add(word);
				POSs.add(pos);
				NERs.add(ne);
				positions.add(wordID + "-" + start + "-" + end);
				wordID++;
			}
			if (withParseTreeSpans){
				Tree tree = sentence.get(TreeCoreAnnotations.TreeAnnotation.class);
				tree = tree.getChild(0);
				tree.setSpans();
				List<Tree> allNodes = tree.preOrderNodeList();
				List<String> curSpans = new ArrayList<String>();
				for (Tree node : allNodes) {
					if (node.isLeaf())
						continue;
					IntPair curSpan = node.getSpan();
					String curLabel = node.label().value();
					// No offset is added here because numbering is per sentence.
					int start = curSpan.getSource();
					int end = curSpan.getTarget();
					if (curSpans.contains(start+"-" + end))
						continue;
					curSpans.add(start + "-" + end);
					String span_text = start + "-" + end + "-" + curLabel;
					allSpans.add(span_text);
				}
			}else{
				allSpans = collectAllEntities(NERs);
			}
			List<String> result = new ArrayList<String>();
			// Cuts the raw sentence from the input, which relies on token offsets indexing into
			// the same string that was annotated.
			result.add(text.substring(sentStart, sentEnd));
			result.add(String.join(" ", words));
			result.add(String.join(" ", POSs));
			result.add(String.join(" ", NERs));
			result.add(String.join(" ", positions));
			result.add(String.join(" ", allSpans));
			// Record order: sentence text, tokens, POS, NER, positions, spans, then the sentence's
			// character range in the input.
			result.add(sentStart + "-" + sentEnd);
			results.add(result);
		}
		return results;
	}
	
	// Groups runs of tokens sharing the same non-"O" tag into "start-end-label" spans.
	public static List<String> collectAllEntities(List<String> NERs){
		// Starting as "O" means a leading "O" tag opens nothing, while a leading entity tag opens
		// a run at index 0.
		String prev_label = "O";
		int cur_start = -1;
		List<Integer> chunk_starts = new ArrayList<Integer>();
		List<Integer> chunk_ends = new ArrayList<Integer>();
		for (int i=0; i<NERs.size(); i++){
			String cur_label = NERs.get(i);
			// A run closes at any tag change, so adjacent entities with different labels stay
			// separate; tags must be non-null since equals is called on each. Trace: [O, PERSON,
			// PERSON, O, LOCATION] gives "1-2-PERSON" and "4-4-LOCATION".
			if (!cur_label.equals(prev_label)){
				if (cur_start != -1){
					chunk_starts.add(cur_start);
					chunk_ends.add(i - 1);
					cur_start = -1;
				}
				if (!cur_label.equals("O")){
					cur_start = i;
				}
			}
			prev_label = cur_label;
		}
		// Closes a run that lasts to the final tag; an empty tag list yields no spans.
		if (cur_start != -1){
			chunk_starts.add(cur_start);
			chunk_ends.add(NERs.size()-1);
		}
		List<String> spans = new ArrayList<String>();
		for (int i=0; i<chunk_starts.size(); i++){
			String curLabel = NERs.get(chunk_starts.get(i));
			int start = chunk_starts.get(i);
			int end = chunk_ends.get(i);
			spans.add(start+"-" + end + "-" + curLabel);
		}
		return spans;
	}
	
	/**
	 * Prints every non-overlapping regex match of the text with its start and exclusive end index.
	 */
	public static void printMatches(String text, String regex){
		Pattern pattern = Pattern.compile(regex);
		Matcher matcher = pattern.matcher(text);
		
		while(matcher.find()){
			System.out.print("Start index: " + matcher.start());
			System.out.print(" End index: "+ matcher.end());
			System.out.println(" Found: " + matcher.group());
		}
	}
	
	/**
	 * Accepts whatever Double.parseDouble accepts, such as "1e3", "-2.5" or "NaN".
	 */
	public static boolean isNumeric(String str) {  
	  try {  
	    Double.parseDouble(str);  
	  } catch(NumberFormatException nfe) {  
	    return false;  
	  }  
	  return true;  
	}

	/**
	 * True only if the word contains "-", does not start with it, and the text before the first
	 * "-" parses as a number: "3-5" passes, "a-5" fails.
	 */
	public static boolean checkWordSplit_bak(String word){
		if (word == null)
			return false;
		if (!word.contains("-"))
			return false;
		if (word.startsWith("-"))
			return false;
		String firstPart = word.split("-")[0];
		if (isNumeric(firstPart)){
			return true;
		}
		return false;
	}
	
	/**
	 * Accepts a word that contains the delimiter, has no "--" or "//" anywhere, and neither starts
	 * nor ends with the delimiter, so splitWords gets no empty leading or trailing piece: "a-b"
	 * passes, "-a" and "a--b" fail.
	 */
	public static boolean checkWordSplit(String word, String delimiter){
		if (word == null)
			return false;
		if (!word.contains(delimiter))
			return false;
		if (word.contains("--"))
			return false;
		if (word.contains("//"))
			return false;
		if (word.startsWith(delimiter))
			return false;
		if (word.endsWith(delimiter))
			return false;
		return true;
	}
	
	/**
	 * Cuts the word at each delimiter, keeping the delimiter as its own piece, and converts
	 * positions with start as the word's offset in the text. For "3-5" at 10 to 13, pieces are "3"
	 * 10-11, "-" 11-12 and "5" 12-13.
	 */
	public static Triple<List<String>, List<Integer>, List<Integer>> splitWords(String word, int start, int end, List<String> delimeters){
		List<String> words = new ArrayList<String>();
		List<Integer> starts = new ArrayList<Integer>();
		List<Integer> ends = new ArrayList<Integer>();
		int curStart = 0;
		for (int i=0; i<word.length(); i++){
			String curChar = word.charAt(i)+"";
			// Text since the previous cut is emitted first, then the delimiter, and the next piece
			// begins just after it.
			if (delimeters.contains(curChar)){
				words.add(word.substring(curStart, i));
				starts.add(curStart+start);
				ends.add(start+i);
				words.add(word.substring(i, i+1));
				starts.add(i+start);
				ends.add(start+i+1);
				curStart = i+1;
			}
		}
		// Adds the trailing piece, ending at the token's given end offset; a word ending in a
		// delimiter gets none.
		if (curStart < word.length()){
			words.add(word.substring(curStart));
			starts.add(start+curStart);
			ends.add(end);
		}
		return new Triple<>(words, starts, ends);
	}
	
	/**
	 * Returns the same five strings as process and also prints, for each sentence, its basic
	 * dependency edges, then every coreference chain with its mentions rebuilt from the global
	 * token list.
	 */
	public static List<String> processWithDependencyAndCoref(String text, StanfordCoreNLP pipeline, boolean withParseTreeSpans) {
		if (pipeline == null) {
			// The constituency parser is loaded only when parse spans are requested; dependencies
			// come from depparse with the named English model, and mention and coref produce the
			// chains read below.
			pipeline = new StanfordCoreNLP(PropertiesUtils.asProperties(
					"annotators", withParseTreeSpans ? "tokenize, ssplit, pos, lemma, ner, parse, depparse,mention,coref" : "tokenize, ssplit, pos, lemma, ner, depparse,mention,coref",
					"tokenize.language", "en", "depparse.model", "edu/stanford/nlp/models/parser/nndep/english_UD.gz"));
		}
		
		Annotation document = new Annotation(text);
		pipeline.annotate(document);
		List<CoreMap> sentences = document.get(CoreAnnotations.SentencesAnnotation.class);
		List<String> words = new ArrayList<String>();
		List<String> POSs = new ArrayList<String>();
		List<String> NERs = new ArrayList<String>();
		List<String> positions = new ArrayList<String>();
		List<String> allSpans = new ArrayList<String>();
		List<Integer> offsets = new ArrayList<Integer>();
		int wordID = 0;
		for (CoreMap sentence : sentences) {
			int offset = words.size();
			// Stored per sentence so coreference mentions, which give only a sentence number, can
			// be mapped to global token IDs.
			offsets.add(offset);
			String curSent = "";
			int curWordSize = 0;
			for (CoreLabel token : sentence
					.get(CoreAnnotations.TokensAnnotation.class)) {
				// Retrieve data from the tokens.
				String word = token
						.get(CoreAnnotations.TextAnnotation.class);
				String pos = token
						.get(CoreAnnotations.PartOfSpeechAnnotation.class);
				String ne = token
						.get(CoreAnnotations.NamedEntityTagAnnotation.class);
				int start = token.beginPosition();
				int end = token.endPosition();
				// Extend the temporal lists.
				words.add(word);
				POSs.add(pos);
				NERs.add(ne);
				positions.add(wordID + "-" + start + "-" + end);
				wordID++;
				curSent += " " + word;
				curWordSize++;
			}
			curSent = curSent.trim();
			if (withParseTreeSpans){
				Tree tree = sentence.get(TreeCoreAnnotations.TreeAnnotation.class);
				tree = tree.getChild(0);
				tree.setSpans();
				List<Tree> allNodes = tree.preOrderNodeList();
				List<String> curSpans = new ArrayList<String>();
				for (Tree node : allNodes) {
					if (node.isLeaf())
						continue;
					IntPair curSpan = node.getSpan();
					String curLabel = node.label().value();
					int start = curSpan.getSource();
					int end = curSpan.getTarget();
					start += offset;
					end += offset;
					if (curSpans.contains(start+"-" + end))
						continue;
					curSpans.add(start + "-" + end);
					String span_text = start + "-" + end + "-" + curLabel;
					allSpans.add(span_text);
				}
			}
			System.out.println("Current sentence is: " + curSent);
			System.out.println("Number of words in the current sentence is: " + curWordSize);
			// Basic dependencies are a tree over this sentence's tokens only.
			SemanticGraph dependencies = sentence.get(SemanticGraphCoreAnnotations.BasicDependenciesAnnotation.class);
			System.out.println("Number of edges in the current sentence is: " + dependencies.edgeListSorted().size());
			for (SemanticGraphEdge edge : dependencies.edgeListSorted()){
				String relation = edge.getRelation().getShortName();
				// Dependency word indices are 1-based within the sentence, so one is subtracted
				// before adding the sentence offset; the printouts show the tokens' text, not
				// their IDs.
				int fromWordID = edge.getSource().index()-1 + offset;
				int toWordID = edge.getTarget().index()-1 + offset;
				System.out.println("edge: " + edge);
				System.out.println("relation: " + relation);
				System.out.println("fromWordID: " + words.get(fromWordID));
				System.out.println("toWordID: " + words.get(toWordID));
				System.out.println();
			}
		}
		Map<Integer, CorefChain> graph = 
			      document.get(CorefCoreAnnotations.CorefChainAnnotation.class);
		for (CorefChain cc : graph.values()) {
			System.out.println("\t"+ cc);
			for (CorefChain.CorefMention mention : cc.getMentionsInTextualOrder()){
				// Sentence numbers are 1-based.
				int sentNum = mention.sentNum-1;
				int offset = offsets.get(sentNum);
				int startIndex = mention.startIndex-1 + offset;
				// Mention startIndex is 1-based and endIndex points one past the last token, so
				// subtracting 2 gives the inclusive last index: startIndex 3 and endIndex 5 at
				// offset 10 select words 12 and 13.
				int endIndex = mention.endIndex-2 + offset;
				String mentionString = "";
				for (int i=startIndex; i<= endIndex; i++){
					mentionString += " " + words.get(i);
				}
				mentionString = mentionString.trim();
				System.out.println("\t\tMention: " + mention);
				System.out.println("\t\tStartIndex: " + mention.startIndex);
				System.out.println("\t\tEndIndex: " + mention.endIndex);
				System.out.println("\t\tSentNum: " + mention.sentNum);
				System.out.println("\t\tHeadIndex: " + mention.headIndex);
				System.out.println("\t\tMetionType: " + mention.mentionType);
				System.out.println("\t\tmentionSpan: " + mention.mentionSpan);
				System.out.println("\t\tmentionString: " + mentionString);
				System.out.println();
			}
		}    
		// Entity spans are computed after the coreference printout and do not depend on it.
		if (!withParseTreeSpans) {
			allSpans = collectAllEntities(NERs);
		}
		List<String> results = new ArrayList<String>();
		results.add(String.join(" ", words));
		results.add(String.join(" ", POSs));
		results.add(String.join(" ", NERs));
		results.add(String.join(" ", positions));
		results.add(String.join(" ", allSpans));
		return results;
	}

	/**
	 * Builds a pipeline with Chinese segmentation, tagging, NER and shift-reduce parsing models,
	 * splitting sentences on the given boundary-token regex; the result can be passed to any
	 * process method in place of the English default.
	 */
	public static StanfordCoreNLP createChinesePipeline(){
		StanfordCoreNLP pipeline = new StanfordCoreNLP(PropertiesUtils.asProperties(
				"annotators", "tokenize, ssplit, pos, lemma, ner, parse",
				"tokenize.language", "zh", 
				"segment.model", "edu/stanford/nlp/models/segmenter/chinese/ctb.gz", 
				"segment.sighanCorporaDict", "edu/stanford/nlp/models/segmenter/chinese",
				"segment.serDictionary", "edu/stanford/nlp/models/segmenter/chinese/dict-chris6.ser.gz", 
				"segment.sighanPostProcessing", "true", 
				"ssplit.boundaryTokenRegex", "[.\u3002]|[!?\uff01\uff1f]+", 
				"pos.model", "edu/stanford/nlp/models/pos-tagger/chinese-distsim/chinese-distsim.tagger", 
				"ner.language", "chinese",
				"ner.model", "edu/stanford/nlp/models/ner/chinese.misc.distsim.crf.ser.gz", 
				"ner.applyNumericClassifiers", "true", 
				"ner.useSUTime", "false", 
				"regexner.mapping", "edu/stanford/nlp/models/kbp/cn_regexner_mapping.tab", 
				"regexner.validpospattern", "^(NR|NN|JJ).*", 
				"regexner.ignorecase", "true", 
				"regexner.noDefaultOverwriteLabels", "CITY",
				"parse.model", "edu/stanford/nlp/models/srparser/chineseSR.ser.gz", 
				"depparse.model", "edu/stanford/nlp/models/parser/nndep/UD_Chinese.gz", 
				"depparse.language", "chinese"));
		return pipeline;
	}
	
	/**
	 * Loads pipeline settings from the named properties resource, runs process with parse spans on
	 * a fixed sample sentence, and prints the text followed by each of the five result strings.
	 */
	public static void main(String[] args) throws IOException{
		StanfordCoreNLP pipeline = new StanfordCoreNLP("StanfordCoreNLP-chinese.properties");

		String text = "\u514b\uf9f4\u987f\u8bf4\uff0c\u534e\u76db\u987f\u5c06\u9010\u6b65\uf918\u5b9e\u5bf9\u97e9\u56fd\u7684\u7ecf\u6d4e\u63f4\u52a9\u3002";
		List<String> results = process(text, pipeline, true);
		System.out.println(text);
		for (int i=0; i<results.size(); i++){
			System.out.println(results.get(i));
		}
		
		System.out.println("DONE!");
	}
}
