/*
 * Reads a SQuAD-style JSON dataset, runs Stanford CoreNLP over paragraph contexts, questions and
 * (in the parallel path) answers, and writes the same JSON back with added "annotations" objects
 * and token-level answer spans. process and process_with_parse_tree_span turn a text into
 * space-joined strings of tokens, POS tags, NER tags and "id-start-end" character positions, plus
 * dependency edges and coref chains, or constituency spans. Each answer's character span is mapped
 * to token indices by a TokenizedSentence built from the context's "toks" and "positions", so
 * those two strings must stay aligned one-to-one. main reads the command-line options and calls
 * processSQuADParallel, which edits the parsed JSON tree in place from several workers and
 * serializes it once at the end.
 */
package renviza.watson.wea.factoid.json;

import org.kohsuke.args4j.CmdLineException;
import org.kohsuke.args4j.CmdLineParser;
import org.kohsuke.args4j.Option;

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

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

import renviza.datastructure.Pair;
import renviza.datastructure.Triple;
import renviza.threads.WorkQueue;
import renviza.util.IOUtils;
import renviza.util.NumUtils;

public class ProcessSQuADWithDependency {

	/**
	 * Characters that splitWords breaks on; checkWordSplit is called with "-" and "/" as literals,
	 * so a change here affects splitting but not the decision to split.
	 */
	public static List<String> delimiters = new ArrayList<String>(Arrays.asList("-", "/"));

	/**
	 * Returns true only when the word contains the delimiter, does not start or end with it, and
	 * contains none of "--", "//", "/-" or "-/" (these pair checks apply whatever delimiter is
	 * passed). Examples: "wheel-chair" with "-" gives true, "-ish" gives false, "a--b" gives
	 * false, null gives false.
	 */
	public static boolean checkWordSplit(String word, String delimeter) {
		if (word == null) {
			return false;
		}
		if (!word.contains(delimeter)) {
			return false;
		}

		if (word.contains("--")) {
			return false;
		}

		if (word.contains("//")) {
			return false;
		}

		if (word.contains("/-")) {
			return false;
		}

		if (word.contains("-/")) {
			return false;
		}

		if (word.startsWith(delimeter)) {
			return false;
		}

		if (word.endsWith(delimeter)) {
			return false;
		}

		return true;
	}

	/**
	 * Emits every delimiter as its own one-character token and the text between delimiters as
	 * separate tokens, with absolute character offsets (start plus index). Trace: "wheel-chair",
	 * start 10, end 21 gives "wheel" 10-15, "-" 15-16, "chair" 16-21. Callers gate this with
	 * checkWordSplit so that the pieces between delimiters are non-empty.
	 */
	public static Triple<List<String>, List<Integer>, List<Integer>> splitWords(String word, int start, int end,
			List<String> delimeters) {
		List<String> words = new ArrayList<String>();
		List<Integer> starts = new ArrayList<Integer>();
		List<Integer> ends = new ArrayList<Integer>();

		int curStart = 0;

		for (int i = 0; i < word.length(); i++) {
			String curChar = word.charAt(i) + "";
			if (delimeters.contains(curChar)) {
				// new word
				words.add(word.substring(curStart, i));
				starts.add(curStart + start);
				// The preceding piece ends, exclusively, at the delimiter's absolute offset.
				ends.add(start + i);  

				words.add(word.substring(i, i + 1));
				starts.add(i + start);
				ends.add(start + i + 1);

				curStart = i + 1;
			}
		}
		// A word that ends with a delimiter has no trailing piece, because curStart already equals
		// its length.
		if (curStart < word.length()) {
			words.add(word.substring(curStart));
			starts.add(start + curStart);
			// The last piece takes the token's own end offset, so it ends exactly where the
			// original token ended.
			ends.add(end);
		}
		return new Triple<List<String>, List<Integer>, List<Integer>>(words, starts, ends);
	}

	/**
	 * With a null pipeline, a new dependency-plus-coref pipeline is built on each call. A pipeline
	 * passed in must run depparse and coref when withDep is true, because those annotations are
	 * read without null checks. Splitting of hyphen and slash words happens only when withDep is
	 * false, because dependency and coref indices are CoreNLP token indices and extra pieces would
	 * shift them.
	 */
	public static JSONObject process(String text, StanfordCoreNLP pipeline, boolean withDep) {
		if (pipeline == null) {
			Properties props = PropertiesUtils.asProperties("annotators",
					"tokenize, ssplit, pos, lemma, ner, depparse,mention,coref", "tokenize.language", "en",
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

		List<String> depEdges = new ArrayList<String>();

		// Word count before each sentence, indexed by 0-based sentence number; the coref
		// conversion below relies on it.
		List<Integer> offsets = new ArrayList<Integer>();

		// IDs run continuously across sentences, so the first token of each sentence gets the next
		// number after the previous sentence's last token.
		int wordID = 0;

		for (CoreMap sentence : sentences) {
			// Converts sentence-local, 1-based token indices to document-wide, 0-based IDs. For
			// example, if 12 words came before this sentence, its token index 3 becomes 3 - 1 + 12
			// = 14.
			int offset = words.size();
			offsets.add(offset);

			for (CoreLabel token : sentence.get(CoreAnnotations.TokensAnnotation.class)) {
				// this is the text of the token
				String word = token.get(CoreAnnotations.TextAnnotation.class);
				String pos = token.get(CoreAnnotations.PartOfSpeechAnnotation.class);
				String ne = token.get(CoreAnnotations.NamedEntityTagAnnotation.class);
				int start = token.beginPosition();
				int end = token.endPosition();

				if ((!withDep) && (checkWordSplit(word, "-") || checkWordSplit(word, "/"))) {
					// word = word_1+word_2+...+word_n
					// starts = start_1+start_2+...+start_n
					// ends = end_1+end_2+...+end_n
					// word_{i} = word[starts_{i}-start:ends_{i}-start]

					// wheel-chair -> wheel - chair
					// GeForce/Direct3D -> GeForce / Direct3D
					// '--' -> --

					// only split '-' or '/'
					// and no words with '--' or '//' or '/-' or '-/' or
					// start
					// or end with '-' or '/'

					Triple<List<String>, List<Integer>, List<Integer>> result = splitWords(word, start, end, delimiters);
					List<String> curWords = result.getFirst();
					List<Integer> curStarts = result.getSecond();
					List<Integer> curEnds = result.getThird();

					for (int i = 0; i < curWords.size(); i++) {
						words.add(curWords.get(i));
						// Every split piece copies the POS and NER tag of the token it came from,
						// so all four lists keep the same length.
						POSs.add(pos);
						NERs.add(ne);
						// Format "id-start-end", where start and end are character offsets into
						// the text passed in.
						positions.add(wordID + "-" + curStarts.get(i) + "-" + curEnds.get(i));
						wordID += 1;
					}
				} else {
					words.add(word);
					POSs.add(pos);
					NERs.add(ne);
					positions.add(wordID + "-" + start + "-" + end);
					wordID += 1;
				}
			}
			if (withDep) {
				SemanticGraph dependencies = sentence
						.get(SemanticGraphCoreAnnotations.BasicDependenciesAnnotation.class);
				// Each edge becomes "governorID-dependentID-relation", using the same IDs as
				// "positions".
				for (SemanticGraphEdge edge : dependencies.edgeListSorted()) {
					String relation = edge.getRelation().getShortName();
					int fromWordID = edge.getSource().index() - 1 + offset;
					int toWordID = edge.getTarget().index() - 1 + offset;
					depEdges.add(fromWordID + "-" + toWordID + "-" + relation);
				}
			}
		}
		JSONObject annotations = new JSONObject();
		annotations.put("toks", String.join(" ", words));
		annotations.put("POSs", String.join(" ", POSs));
		annotations.put("NERs", String.join(" ", NERs));
		annotations.put("positions", String.join(" ", positions));
		if (withDep) {
			annotations.put("dependencies", String.join(" ", depEdges));
			JSONArray corefs = new JSONArray();

			// Each chain becomes one string of space-separated "start-end-head" triples, in
			// textual order.
			Map<Integer, CorefChain> graph = document.get(CorefCoreAnnotations.CorefChainAnnotation.class);
			for (CorefChain cc : graph.values()) {
				String curChain = "";
				for (CorefChain.CorefMention mention : cc.getMentionsInTextualOrder()) {
					// sentNum is 1-based, while offsets is indexed from 0.
					int sentNum = mention.sentNum - 1;
					int offset = offsets.get(sentNum);
					int startIndex = mention.startIndex - 1 + offset;
					// endIndex is 1-based and exclusive, so subtracting 2 gives a 0-based
					// inclusive end. For example, a first-sentence mention with startIndex 4 and
					// endIndex 6 becomes "3-4".
					int endIndex = mention.endIndex - 2 + offset;
					int headIndex = mention.headIndex - 1 + offset;

					curChain += " " + startIndex + "-" + endIndex + "-" + headIndex;
				}
				corefs.add(curChain.trim());
			}
			annotations.put("corefs", corefs);
			return annotations;
		}
		return annotations;
	}

	/**
	 * Same token, tag and position output as process, without word splitting, and adds "raw_text"
	 * and "all_spans". With a null pipeline it builds a constituency-parse pipeline, which
	 * withParseTreeSpans requires.
	 */
	public static JSONObject process_with_parse_tree_span(String text, StanfordCoreNLP pipeline,
			boolean withParseTreeSpans) {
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
			// Shifts sentence-local leaf indices from the tree to document-wide token IDs, as in
			// process.
			int offset = words.size();

			for (CoreLabel token : sentence.get(CoreAnnotations.TokensAnnotation.class)) {
				// this is the text of the token
				String word = token.get(CoreAnnotations.TextAnnotation.class);
				String pos = token.get(CoreAnnotations.PartOfSpeechAnnotation.class);
				String ne = token.get(CoreAnnotations.NamedEntityTagAnnotation.class);
				int start = token.beginPosition();
				int end = token.endPosition();

				words.add(word);
				POSs.add(pos);
				NERs.add(ne);
				positions.add(wordID + "-" + start + "-" + end);
				wordID += 1;
			}
			if (withParseTreeSpans) {
				Tree tree = sentence.get(TreeCoreAnnotations.TreeAnnotation.class);
				// Skips the tree's root node, so spans start at its first child.
				tree = tree.getChild(0);
				tree.setSpans();
				List<Tree> allNodes = tree.preOrderNodeList();
				List<String> curSpans = new ArrayList<String>();
				for (Tree node : allNodes) {
					// Leaves are words; preterminals are not leaves, so single-token spans are
					// recorded with their POS label.
					if (node.isLeaf()) {
						continue;
					}
					IntPair curSpan = node.getSpan();
					String curLabel = node.label().value();
					int start = curSpan.getSource();
					int end = curSpan.getTarget();
					start += offset;
					end += offset;
					// Nodes in a unary chain share one span. Preorder visits the outer node first,
					// so only the highest label for each span is kept.
					if (curSpans.contains(start + "-" + end)) {
						// this span has been added
						continue;
					}
					curSpans.add(start + "-" + end);
					// Entries are "start-end-label" and are joined with spaces into "all_spans".
					String span_text = start + "-" + end + "-" + curLabel;
					allSpans.add(span_text);
				}
			}
		}
		JSONObject annotations = new JSONObject();
		annotations.put("raw_text", text);
		annotations.put("toks", String.join(" ", words));
		annotations.put("POSs", String.join(" ", POSs));
		annotations.put("NERs", String.join(" ", NERs));
		annotations.put("positions", String.join(" ", positions));
		annotations.put("all_spans", String.join(" ", allSpans));

		return annotations;
	}

	/**
	 * Single-threaded variant: it always runs with dependencies and coref, annotates contexts and
	 * questions but not answers, and wraps JSON parse errors as IOException.
	 */
	public static void processSQuAD_serial(String inpath, String outpath) throws IOException {
		// process the SQuAD json file
		Properties props = PropertiesUtils.asProperties("annotators",
				"tokenize, ssplit, pos, lemma, ner, depparse,mention,coref", "tokenize.language", "en",
				"depparse.model", "edu/stanford/nlp/models/parser/nndep/english_UD.gz");
		StanfordCoreNLP pipeline = new StanfordCoreNLP(props);
		JSONParser parser = new JSONParser();

		try (BufferedReader reader = IOUtils.build_UTF8_InputStream(inpath)) {
			Object obj = parser.parse(reader);

			JSONObject SQuADDataset = (JSONObject) obj;
			String version = (String) SQuADDataset.get("version");
			JSONArray data = (JSONArray) SQuADDataset.get("data");
			Iterator<JSONObject> articleIter = data.iterator();

			while (articleIter.hasNext()) {
				JSONObject article = articleIter.next();
				String title = (String) article.get("title");
				JSONArray paragraphs = (JSONArray) article.get("paragraphs");
				Iterator<JSONObject> paragraphIter = paragraphs.iterator();
				while (paragraphIter.hasNext()) {
					JSONObject paragraph = paragraphIter.next();
					String context = (String) paragraph.get("context");
					// process context
					JSONObject contextAnnotations = process(context, pipeline, true);
					paragraph.put("annotations", contextAnnotations);

					String contextToks = (String) contextAnnotations.get("toks");
					String contextPositions = (String) contextAnnotations.get("positions");

					TokenizedSentence contextSentence = new TokenizedSentence(context, contextToks, contextPositions,
							false);

					JSONArray questions = (JSONArray) paragraph.get("qas");
					Iterator<JSONObject> questionIter = questions.iterator();

					while (questionIter.hasNext()) {
						JSONObject question = questionIter.next();

						// first filter out noisy questions
						String qid = (String) question.get("id");
						String questionText = (String) question.get("question");

						// Questions with fewer than three whitespace-separated parts (for example
						// "Who?") are skipped entirely: no annotations, and no token spans for
						// their answers.
						if (questionText.split("\\s+").length < 3) {
							continue;
						}
						JSONObject questionAnnotations = process(questionText, pipeline, true);
						question.put("annotations", questionAnnotations);

						JSONArray answers = (JSONArray) question.get("answers");
						Iterator<JSONObject> answerIter = answers.iterator();
						while (answerIter.hasNext()) {
							JSONObject answer = answerIter.next();
							// json-simple parses integers as Long; toIntExact throws if the value
							// does not fit in an int.
							int answer_start = Math.toIntExact((long) answer.get("answer_start"));
							String text = ((String) answer.get("text"));
							// Exclusive character end. For example, answer_start 10 with text
							// "Paris" gives 15.
							int answer_end = answer_start + text.length();
							Pair<Integer, Integer> tokSpan = contextSentence.RawSpan2TokSpan(answer_start, answer_end);
							// Answers that cannot be aligned keep only their original fields.
							if (tokSpan == null) {
								// can't align, just skip this answer
								continue;
							}
							answer.put("tok_start", tokSpan.getFirst());
							answer.put("tok_end", tokSpan.getSecond());
						}

					}
				}
			}

			// The file is written only after every paragraph has been processed, so a failure
			// partway through produces no output.
			BufferedWriter file = IOUtils.build_UTF8_OutputStream(outpath);
			file.write(SQuADDataset.toJSONString());
			file.flush();
			file.close();

		} catch (ParseException e) {
			throw new IOException(e);
		}
	}

	/**
	 * Collects every paragraph in document order, gives worker i the contiguous range
	 * [i*batchSize, min((i+1)*batchSize, n)), and writes the whole dataset after the workers run.
	 * With 10 paragraphs and a batchSize of 3, the ranges are 0-3, 3-6, 6-9 and 9-10.
	 */
	public static void processSQuADParallel(String inpath, String outpath, boolean withDep, boolean withParseTreeSpans,
			int numThreads) throws IOException, ParseException {
		// process the SQuAD json file
		boolean isLower = true;

		BufferedReader inFile = IOUtils.build_UTF8_InputStream(inpath);

		List<JSONObject> allParagraphs = new ArrayList<JSONObject>();
		JSONParser parser = new JSONParser();
		JSONObject SQuADDataset;
		try {
			// The reader is closed even when parsing throws.
			SQuADDataset = (JSONObject) parser.parse(inFile);
		} finally {
			inFile.close();
		}

		String version = (String) SQuADDataset.get("version");
		JSONArray data = (JSONArray) SQuADDataset.get("data");
		Iterator<JSONObject> articleIter = data.iterator();

		while (articleIter.hasNext()) {
			JSONObject article = articleIter.next();
			String title = (String) article.get("title");
			JSONArray paragraphs = (JSONArray) article.get("paragraphs");
			Iterator<JSONObject> paragraphIter = paragraphs.iterator();
			while (paragraphIter.hasNext()) {
				JSONObject paragraph = paragraphIter.next();
				// The list holds references into the parsed tree, so edits made by workers appear
				// in the serialized dataset.
				allParagraphs.add(paragraph);
			}
		}

		System.out.println("number of paragraph: " + allParagraphs.size());
		System.out.println("Current available processors: " + numThreads);
		System.out.flush();

		int batchSize = NumUtils.upperBound((float) allParagraphs.size() / numThreads);

		// parallel processing
		WorkQueue wq = new WorkQueue(numThreads);

		for (int i = 0; i < numThreads; i++) {
			final int start = i * batchSize;
			// Workers whose range would begin at or past the end get no task. For example, with 2
			// paragraphs and a batchSize of 1, workers 2 and 3 are skipped.
			if (start >= allParagraphs.size()) {
				continue;
			}
			final int fend = (start + batchSize > allParagraphs.size()) ? allParagraphs.size() : start + batchSize;
			final int curBatch = i;
			wq.execute(new Runnable() {
				public void run() {
					// Each task builds its own pipeline. Parse-tree spans take precedence over
					// withDep; with neither flag set, only tokenize through ner runs, and process
					// then splits hyphen and slash words.
					StanfordCoreNLP pipeline = null;
					if (withParseTreeSpans) {
						Properties props = PropertiesUtils.asProperties("annotators",
								"tokenize, ssplit, pos, lemma, ner, parse", "tokenize.language", "en");
						pipeline = new StanfordCoreNLP(props);
					} else if (withDep) {

						Properties props = PropertiesUtils.asProperties("annotators",
								"tokenize, ssplit, pos, lemma, ner, depparse,mention,coref", "tokenize.language", "en",
								"depparse.model", "edu/stanford/nlp/models/parser/nndep/english_UD.gz");
						pipeline = new StanfordCoreNLP(props);
					} else {
						Properties props = PropertiesUtils.asProperties("annotators", "tokenize, ssplit, pos, lemma, ner ",
								"tokenize.language", "en");
						pipeline = new StanfordCoreNLP(props);
					}

					for (int j = start; j < fend; j++) {
						// Ranges are disjoint, so each task writes only to its own paragraph
						// objects and their questions and answers.
						JSONObject paragraph = allParagraphs.get(j);
						String context = (String) paragraph.get("context");
						// process context
						JSONObject contextAnnotations = null;
						if (withParseTreeSpans) {
							contextAnnotations = process_with_parse_tree_span(context, pipeline, withParseTreeSpans);
						} else {
							contextAnnotations = process(context, pipeline, withDep);
						}

						paragraph.put("annotations", contextAnnotations);

						String contextToks = (String) contextAnnotations.get("toks");
						String contextPositions = (String) contextAnnotations.get("positions");

						TokenizedSentence contextSentence = new TokenizedSentence(context, contextToks,
								contextPositions, false);

						JSONArray questions = (JSONArray) paragraph.get("qas");
						Iterator<JSONObject> questionIter = questions.iterator();

						while (questionIter.hasNext()) {
							JSONObject question = questionIter.next();

							// first filter out noisy questions
							String qid = (String) question.get("id");
							String questionText = (String) question.get("question");

							if (questionText.split("\\s+").length < 3) {
								continue;
							}
							JSONObject questionAnnotations = null;
							if (withParseTreeSpans) {
								questionAnnotations = process_with_parse_tree_span(questionText, pipeline,
										withParseTreeSpans);
							} else {
								questionAnnotations = process(questionText, pipeline, withDep);
							}

							question.put("annotations", questionAnnotations);

							JSONArray answers = (JSONArray) question.get("answers");
							Iterator<JSONObject> answerIter = answers.iterator();
							while (answerIter.hasNext()) {
								JSONObject answer = answerIter.next();
								int answer_start = Math.toIntExact((long) answer.get("answer_start"));
								String text = ((String) answer.get("text"));
								int answer_end = answer_start + text.length();
								Pair<Integer, Integer> tokSpan = contextSentence.RawSpan2TokSpan(answer_start,
										answer_end);
								if (tokSpan == null) {
									// can't align, just skip this answer
									continue;
								}
								answer.put("tok_start", tokSpan.getFirst());
								answer.put("tok_end", tokSpan.getSecond());

								// Unlike the serial path, aligned answers also get their own
								// annotations; unaligned ones were skipped by the continue above.
								JSONObject answerAnnotation = null;
								if (withParseTreeSpans) {
									answerAnnotation = process_with_parse_tree_span(text, pipeline, withParseTreeSpans);
								} else {
									answerAnnotation = process(text, pipeline, withDep);
								}

								answer.put("annotations", answerAnnotation);
							}
						}
					}
				}
			});
		}

		// The output is serialized after wq.finishWork, from the same in-memory dataset that the
		// tasks annotated in place.
		wq.finishWork();
		// save results
		BufferedWriter file = IOUtils.build_UTF8_OutputStream(outpath);
		file.write(SQuADDataset.toJSONString());
		file.close();
	}

	@Option(name = "-in", usage = ".")
	String inPath;

	@Option(name = "-out", usage = ".")
	String outPath;

	/**
	 * Ignored when -withParseTreeSpans is set, because that flag selects its own pipeline and
	 * method.
	 */
	@Option(name = "-withDep", usage = ".")
	boolean withDep = false;

	@Option(name = "-withParseTreeSpans", usage = ".")
	boolean withParseTreeSpans = false;

	/**
	 * Sets both the WorkQueue size and the number of paragraph batches.
	 */
	@Option(name = "-numThreads", usage = ".")
	int numThreads = 4;

	/**
	 * On invalid arguments, prints the stack trace and usage, then exits with -1; otherwise runs
	 * the parallel path with the parsed options.
	 */
	public static void main(String[] args) throws IOException, ParseException {

		ProcessSQuADWithDependency cmdOptions = new ProcessSQuADWithDependency();
		CmdLineParser cmdParser = new CmdLineParser(cmdOptions);

		try {
			cmdParser.parseArgument(args);
		} catch (CmdLineException e) {
			e.printStackTrace();
			System.out.println("---------------Process SQuAD dataset---------------");
			System.out.println("Usages:");
			cmdParser.printUsage(System.out);
			System.out.println("----------------------------------------------------------------------");
			System.exit(-1);
		}
		processSQuADParallel(cmdOptions.inPath, cmdOptions.outPath, cmdOptions.withDep, cmdOptions.withParseTreeSpans,
				cmdOptions.numThreads);

		System.out.println("DONE!");
	}
}
