/*
 * Reads a SQuAD-format JSON file and either prints its contents or rewrites it with CoreNLP
 * annotations and token-level answer positions. processSQuAD runs one shared pipeline, including
 * constituency parsing, over each paragraph sentence by sentence. It stores per-sentence
 * annotations on the paragraph and flat annotations on each question. It then maps each answer's
 * character span to a sentence index and token span through TokenizedSentence. readSQuAD walks the
 * same data, paragraphs, qas and answers nesting and prints each field, and main runs processSQuAD
 * on a fixed training file, writing the result beside it.
 */
package renviza.watson.wea.factoid.json;

import edu.stanford.nlp.pipeline.StanfordCoreNLP;
import edu.stanford.nlp.util.PropertiesUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

import renviza.datastructure.Pair;
import renviza.util.IOUtils;

public class ProcessSQuAD {

	/** read the SQuAD dataset
	 * @throws IOException */
	public static void readSQuAD() throws IOException {
		String inpath = "/u/someuser/data1/SQuAD/process/dev-v1.1.json";
		JSONParser parser = new JSONParser();

		// Errors are not rethrown here. A missing file, a read failure or malformed JSON only
		// prints a stack trace, and printing stops where the failure happened.
		try (FileReader reader = new FileReader(inpath)) {
			JSONObject SQuADDataset = (JSONObject) parser
					.parse(reader);
			String version = (String) SQuADDataset.get("version");
			System.out.println(version);
			JSONArray data = (JSONArray) SQuADDataset.get("data");
			Iterator<JSONObject> articleIter = data.iterator();
			while (articleIter.hasNext()) {
				JSONObject article = articleIter.next();
				String title = (String) article.get("title");
				System.out.println(title);
				JSONArray paragraphs = (JSONArray) article.get("paragraphs");
				Iterator<JSONObject> paragraphIter = paragraphs.iterator();
				while (paragraphIter.hasNext()) {
					JSONObject paragraph = paragraphIter.next();
					String context = (String) paragraph.get("context");
					System.out.println(context);
					JSONArray questions = (JSONArray) paragraph.get("qas");
					Iterator<JSONObject> questionIter = questions.iterator();
					while (questionIter.hasNext()) {
						JSONObject question = questionIter.next();
						String qid = (String) question.get("id");
						String questionText = (String) question.get("question");
						System.out.println(qid);
						System.out.println(questionText);
						JSONArray answers = (JSONArray) question.get("answers");
						Iterator<JSONObject> answerIter = answers.iterator();
						while (answerIter.hasNext()) {
							JSONObject answer = answerIter.next();
							// json-simple parses JSON integers as Long, so the offset is cast to
							// long rather than int.
							long answer_start = (long) answer
									.get("answer_start");
							String text = (String) answer.get("text");
							System.out.println(answer_start);
							System.out.println(text);
						}

					}
				}

			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ParseException e) {
			e.printStackTrace();
		}

	}

	/** process the SQuAD file by tokenization, pos, ner, and parser using corenlp */
	public static void processSQuAD(String inpath, String outpath) throws IOException{
		boolean withParseTreeSpans = true;
		boolean isLower = true;
		
		// One pipeline is reused for every context and question in turn, on a single thread.
		StanfordCoreNLP pipeline = new StanfordCoreNLP(PropertiesUtils.asProperties(
				"annotators", "tokenize, ssplit, pos, lemma, ner, parse",
				"tokenize.language", "en"));
		
		JSONParser parser = new JSONParser();

		try (BufferedReader reader = IOUtils.build_UTF8_InputStream(inpath)) {

			JSONObject SQuADDataset = (JSONObject) parser
					.parse(reader);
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
					// Each element of the returned list describes one sentence as seven strings,
					// read by position below: raw text, tokenized text, POS tags, NER tags, token
					// positions, all spans and the sentence span.
					List<List<String>> contextResults = ProcessWithCoreNLP
							.processAndSplitSentences(context, pipeline, withParseTreeSpans);
					// sentences, sentStarts and sentEnds are filled in the same order, so index i
					// in each refers to the same sentence. The answer search below depends on
					// this.
					List<TokenizedSentence> sentences = new ArrayList<TokenizedSentence>(contextResults.size());
					// add sentence spans
					List<Integer> sentStarts = new ArrayList<Integer>(contextResults.size());
					List<Integer> sentEnds = new ArrayList<Integer>(contextResults.size());
					
					JSONArray contextAnnotations = new JSONArray();
					for(List<String> contextResult: contextResults){
						String rawText = contextResult.get(0);
						String tokText = contextResult.get(1);
						String POSs = contextResult.get(2);
						String NERs = contextResult.get(3);
						String positions = contextResult.get(4);
						String allSpans = contextResult.get(5);
						String sentSpan = contextResult.get(6);
						sentences.add(new TokenizedSentence(rawText, tokText, positions, isLower));
						
						// The span is expected as "start-end", in the same character coordinates
						// as answer_start. For example, "120-245" gives start 120 and end 245.
						String[] tmp = sentSpan.split("-");
						sentStarts.add(Integer.valueOf(tmp[0]));
						sentEnds.add(Integer.valueOf(tmp[1]));
						
						JSONObject curAnnotation = new JSONObject();
						curAnnotation.put("rawText", rawText);
						curAnnotation.put("tokText", tokText);
						curAnnotation.put("POSs", POSs);
						curAnnotation.put("NERs", NERs);
						curAnnotation.put("positions", positions);
						curAnnotation.put("allSpans", allSpans);
						curAnnotation.put("sentSpan", sentSpan);
						
						contextAnnotations.add(curAnnotation);
					}
					
					paragraph.put("annotations", contextAnnotations);
					
					JSONArray questions = (JSONArray) paragraph.get("qas");
					Iterator<JSONObject> questionIter = questions.iterator();
					while (questionIter.hasNext()) {
						JSONObject question = questionIter.next();
						String qid = (String) question.get("id");
						String questionText = (String) question.get("question");
						List<String> questionResults = ProcessWithCoreNLP.process(questionText, pipeline, withParseTreeSpans);
						
						JSONObject questionAnnotations = new JSONObject();
						
						// Questions are not split into sentences. The four strings from
						// ProcessWithCoreNLP.process are stored by position as toks, POSs, NERs
						// and positions.
						questionAnnotations.put("toks", questionResults.get(0));
						questionAnnotations.put("POSs", questionResults.get(1));
						questionAnnotations.put("NERs", questionResults.get(2));
						questionAnnotations.put("positions", questionResults.get(3));
						
						
						question.put("annotations", questionAnnotations);
						
						JSONArray answers = (JSONArray) question.get("answers");
						Iterator<JSONObject> answerIter = answers.iterator();
						while (answerIter.hasNext()) {
							JSONObject answer = answerIter.next();
							// Math.toIntExact throws ArithmeticException if the offset does not
							// fit in an int.
							int answer_start = Math.toIntExact((long) answer.get("answer_start"));
							String text = (String) answer.get("text");
							// The end is exclusive. An answer starting at 130 with a 10-character
							// text gives 140.
							int answer_end = answer_start + text.length();
							// find the related sentence
							for(int i=0;i<sentences.size();i++){
								int curSentStart = sentStarts.get(i);
								int curSentEnd = sentEnds.get(i);
								TokenizedSentence curSentence = sentences.get(i);
								// The first sentence that fully contains the answer and yields a
								// token span wins. With a sentence span of 120-245 and an answer
								// from 130 to 140, RawSpan2TokSpan receives 10 and 20, measured
								// from the sentence start. An answer that crosses a sentence
								// boundary, or that no sentence can map, gets no sent_id,
								// tok_start or tok_end.
								if(answer_start>=curSentStart&&answer_end<=curSentEnd){
									// related sentences
									// check can locate the tok span
									Pair<Integer,Integer> tokSpan = curSentence.RawSpan2TokSpan(answer_start-curSentStart, answer_end-curSentStart);
									if(tokSpan!=null){
										answer.put("sent_id", i);
										answer.put("tok_start", tokSpan.getFirst());
										answer.put("tok_end", tokSpan.getSecond());
										break;
									}
								}
							}

						}

					}
				}
			}
			
			// Reached only when parsing succeeded.
			BufferedWriter file = IOUtils.build_UTF8_OutputStream(outpath);
			file.write(SQuADDataset.toJSONString());
			file.flush();
			file.close();
		} catch (ParseException e) {
			// Malformed JSON is rethrown as an IOException with the parse error as its cause, and
			// no output file is created.
			throw new IOException(e);
		}

	}
	
	/** main */
	public static void main(String[] args) throws IOException{
		String inpath = "/u/someuser/data1/SQuAD/process/train-v1.1.json";
		// The output path is the input path with ".processed" appended.
		String outpath = inpath+".processed";
		System.out.println(inpath);
		processSQuAD(inpath,outpath);
		System.out.println("DONE!");
	}
}
