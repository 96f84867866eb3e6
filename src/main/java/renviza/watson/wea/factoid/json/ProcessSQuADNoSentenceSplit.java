/*
 * Annotates a SQuAD-format JSON file with CoreNLP tokens, POS tags, NER tags and token positions,
 * and maps each answer's character span to a token span. Each paragraph context is treated as one
 * token sequence, not a list of sentences. processSQuAD does this with one pipeline on one thread.
 * processSQuADParallel instead flattens all paragraphs into a list, splits it into index batches,
 * and runs each batch in a WorkQueue task with its own pipeline, mutating the parsed JSON in
 * place. main runs the parallel version on the dev split and then the train split.
 */
package renviza.watson.wea.factoid.json;

import edu.stanford.nlp.pipeline.StanfordCoreNLP;
import edu.stanford.nlp.util.PropertiesUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

import renviza.datastructure.Pair;
import renviza.threads.WorkQueue;
import renviza.util.IOUtils;
import renviza.util.NumUtils;

public class ProcessSQuADNoSentenceSplit {

	/** process the SQuAD file by tokenization, pos, ner, using corenlp */
	public static void processSQuAD(String inpath, String outpath)
			throws IOException {

		boolean withParseTreeSpans = false;
		boolean isLower = true;

		StanfordCoreNLP pipeline = new StanfordCoreNLP(
				PropertiesUtils.asProperties("annotators",
						"tokenize, ssplit, pos, lemma, ner",
						"tokenize.language", "en"));

		JSONParser parser = new JSONParser();

		try {

			// The reader is closed in finally right after parsing, whether or not the JSON is
			// valid, and all later work uses the in-memory tree.
			BufferedReader reader = IOUtils.build_UTF8_InputStream(inpath);
			JSONObject SQuADDataset;
			try {
				SQuADDataset = (JSONObject) parser.parse(reader);
			} finally {
				reader.close();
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
					String context = (String) paragraph.get("context");
					// process the context
					List<String> contextResults = ProcessWithCoreNLP
							.processWithWordSplit(context, pipeline,
									withParseTreeSpans);
					// The four strings returned by processWithWordSplit are read by position as
					// tokens, POS tags, NER tags and token positions. Questions below use the same
					// indices and keys.
					JSONObject contextAnnotations = new JSONObject();
					contextAnnotations.put("toks", contextResults.get(0));
					contextAnnotations.put("POSs", contextResults.get(1));
					contextAnnotations.put("NERs", contextResults.get(2));
					contextAnnotations.put("positions", contextResults.get(3));
					paragraph.put("annotations", contextAnnotations);

					// Because the whole context is one TokenizedSentence, answer offsets go to
					// RawSpan2TokSpan unchanged, measured from the start of the context.
					TokenizedSentence contextSentence = new TokenizedSentence(
							context, contextResults.get(0),
							contextResults.get(3), isLower);

					JSONArray questions = (JSONArray) paragraph.get("qas");
					Iterator<JSONObject> questionIter = questions.iterator();
					while (questionIter.hasNext()) {
						JSONObject question = questionIter.next();
						String qid = (String) question.get("id");
						String questionText = (String) question.get("question");
						
						// Questions use the same shared pipeline and the same four keys as the
						// context. No TokenizedSentence is built for them, because answers are
						// located only in the context.
						List<String> questionResults = ProcessWithCoreNLP
								.processWithWordSplit(questionText, pipeline,
										withParseTreeSpans);
						JSONObject questionAnnotations = new JSONObject();

						questionAnnotations.put("toks", questionResults.get(0));
						questionAnnotations.put("POSs", questionResults.get(1));
						questionAnnotations.put("NERs", questionResults.get(2));
						questionAnnotations.put("positions",
								questionResults.get(3));

						question.put("annotations", questionAnnotations);

						JSONArray answers = (JSONArray) question.get("answers");
						Iterator<JSONObject> answerIter = answers.iterator();
						while (answerIter.hasNext()) {
							JSONObject answer = answerIter.next();
							int answer_start = Math.toIntExact((long) answer
									.get("answer_start"));
							String text = (String) answer.get("text");
							// The end is exclusive. For example, answer_start 50 with a
							// 14-character text gives 64, and the pair 50 to 64 is mapped to token
							// indices.
							int answer_end = answer_start + text.length();
							Pair<Integer, Integer> tokSpan = contextSentence
									.RawSpan2TokSpan(answer_start, answer_end);
							// When the span cannot be mapped to tokens, the answer is left without
							// tok_start and tok_end, and the remaining answers are still
							// processed.
							if (tokSpan == null) {
								continue;
							} else {
								answer.put("tok_start", tokSpan.getFirst());
								answer.put("tok_end", tokSpan.getSecond());
							}
							
						}

					}
				}
			}

			// Written only if parsing succeeded.
			BufferedWriter file = IOUtils.build_UTF8_OutputStream(outpath);
			file.write(SQuADDataset.toJSONString());
			file.flush();
			file.close();
		} catch (ParseException e) {
			// A parse error is wrapped in an IOException, so callers see a single checked
			// exception type. The output file is opened only after the loops finish.
			throw new IOException(e);
		}
	}

	/**
	 * process the SQuAD file by tokenization, pos, ner, using corenlp in
	 * parallel
	 * 
	 * @throws ParseException
	 */
	public static void processSQuADParallel(final String inpath,
			final String outpath) throws IOException, ParseException {

		final boolean withParseTreeSpans = false;
		final boolean isLower = true;

		// The list holds the same paragraph objects that sit inside SQuADDataset, so annotations
		// the tasks write through it end up in the serialized output.
		final List<JSONObject> allParagraphs = new ArrayList<JSONObject>();

		JSONParser parser = new JSONParser();

		BufferedReader reader = IOUtils.build_UTF8_InputStream(inpath);
		JSONObject SQuADDataset;
		try {
			// Unlike processSQuAD, this method lets a ParseException reach the caller unwrapped.
			SQuADDataset = (JSONObject) parser.parse(reader);
		} finally {
			reader.close();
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
				allParagraphs.add(paragraph);
			}
		}

		System.out.println("number of paragraph: " + allParagraphs.size());
		int numThreads = Runtime.getRuntime().availableProcessors();
		numThreads = 10;
		System.out.println("Current available processors: " + numThreads);
		System.out.flush();

		// Paragraphs past numThreads times batchSize would get no task. For example, with 95
		// paragraphs and a batch size of 10, batch 9 starts at 90 and its end of 100 is clipped to
		// 95.
		int batchSize = NumUtils.upperBound(allParagraphs.size() * 1.0f
				/ numThreads);

		// The queue is sized with the same count as the batch loop below. Batches cover disjoint
		// index ranges, so no paragraph object is written by two tasks.
		WorkQueue wq = new WorkQueue(numThreads);
		for (int i = 0; i < numThreads; i++) {
			final int start = i * batchSize;
			if (start < allParagraphs.size()) {
				int end = start + batchSize;
				if (end > allParagraphs.size()) {
					end = allParagraphs.size();
				}
				final int fend = end;
				final int curBatch = i;
				wq.execute(new Runnable() {

					@Override
					public void run() {
						// Each task constructs its own pipeline inside run, so no StanfordCoreNLP
						// instance is used by more than one task.
						StanfordCoreNLP pipeline = new StanfordCoreNLP(
								PropertiesUtils.asProperties("annotators",
										"tokenize, ssplit, pos, lemma, ner",
										"tokenize.language", "en"));
						for (int j = start; j < fend; j++) {
							JSONObject paragraph = allParagraphs.get(j);
							String context = (String) paragraph.get("context");
							List<String> contextResults = ProcessWithCoreNLP
									.processWithWordSplit(context, pipeline,
											withParseTreeSpans);
							JSONObject contextAnnotations = new JSONObject();
							contextAnnotations.put("toks", contextResults.get(0));
							contextAnnotations.put("POSs", contextResults.get(1));
							contextAnnotations.put("NERs", contextResults.get(2));
							contextAnnotations.put("positions",
									contextResults.get(3));
							paragraph.put("annotations", contextAnnotations);
							
							// Offsets here are measured from the start of the context, as in
							// processSQuAD, since the paragraph is not split into sentences.
							TokenizedSentence contextSentence = new TokenizedSentence(
									context, contextResults.get(0),
									contextResults.get(3), isLower);
							
							JSONArray questions = (JSONArray) paragraph.get("qas");
							Iterator<JSONObject> questionIter = questions.iterator();
							while (questionIter.hasNext()) {
								JSONObject question = questionIter.next();
								String qid = (String) question.get("id");
								String questionText = (String) question.get("question");
								
								List<String> questionResults = ProcessWithCoreNLP
										.processWithWordSplit(questionText, pipeline,
												withParseTreeSpans);
								JSONObject questionAnnotations = new JSONObject();

								questionAnnotations.put("toks", questionResults.get(0));
								questionAnnotations.put("POSs", questionResults.get(1));
								questionAnnotations.put("NERs", questionResults.get(2));
								questionAnnotations.put("positions",
										questionResults.get(3));

								question.put("annotations", questionAnnotations);

								JSONArray answers = (JSONArray) question.get("answers");
								Iterator<JSONObject> answerIter = answers.iterator();
								while (answerIter.hasNext()) {
									JSONObject answer = answerIter.next();
									int answer_start = Math.toIntExact((long) answer
											.get("answer_start"));
									String text = (String) answer.get("text");
									int answer_end = answer_start + text.length();
									
									Pair<Integer, Integer> tokSpan = contextSentence
											.RawSpan2TokSpan(answer_start, answer_end);
									if (tokSpan == null) {
										continue;
									} else {
										answer.put("tok_start", tokSpan.getFirst());
										answer.put("tok_end", tokSpan.getSecond());
									}

								}

							}
						}

					}

				});
			}
		}
		// The dataset must not be serialized before this point, because tasks are still adding
		// annotations and token spans to its objects.
		wq.finishWork();
		
		BufferedWriter file = IOUtils.build_UTF8_OutputStream(outpath);
		file.write(SQuADDataset.toJSONString());
		file.close();

	}

	public static void main(String[] args) throws IOException, ParseException {
		String[] datasets = { "dev", "train" };
		// The dev split is processed completely, including writing its output file, before the
		// train split starts.
		for (String dataset : datasets) {
			String inpath = "/u/someuser/data1/SQuAD/process/" + dataset
					+ "-v1.1.json";
			String outpath = "/u/someuser/data1/sentence_match/SQuAD/newTokenizer/"
					+ dataset + ".json";

			System.out.println(inpath);
			System.out.println(outpath);
			processSQuADParallel(inpath, outpath);
		}
		System.out.println("DONE!");
	}

}
