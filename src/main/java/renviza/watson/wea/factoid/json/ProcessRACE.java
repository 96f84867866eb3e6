/*
 * Reads a question-answering JSON dataset nested as data, paragraphs, qas and answers, annotates
 * each paragraph context, question and answer text with Stanford CoreNLP through
 * ProcessSQuADWithDependency.process, and writes the enriched dataset back out as JSON. The parsed
 * tree is flattened into one list of paragraph objects. That list is cut into contiguous index
 * batches handed to a WorkQueue, and each task builds its own pipeline and adds "annotations"
 * entries straight into the shared JSON objects. main fills the options with args4j and then runs
 * the parallel pass.
 */
package renviza.watson.wea.factoid.json;

import org.kohsuke.args4j.CmdLineException;
import org.kohsuke.args4j.CmdLineParser;
import org.kohsuke.args4j.Option;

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

import renviza.threads.WorkQueue;
import renviza.util.IOUtils;
import renviza.util.NumUtils;

public class ProcessRACE {

	public static void processRACEParallel(final String inpath, final String outpath,final boolean withDep, int numThreads)
			throws IOException, ParseException {

		boolean withParseTreeSpans = false;
		boolean isLower = true;

		// The whole input is parsed into memory before any annotation starts. The reader is closed
		// in finally even if parsing throws, and a ParseException propagates to the caller.
		BufferedReader inFile = IOUtils.build_UTF8_InputStream(inpath);

		final List<JSONObject> allParagraphs = new ArrayList<JSONObject>();

		JSONParser parser = new JSONParser();

		JSONObject SQuADDataset;
		try {
			SQuADDataset = (JSONObject) parser.parse(inFile);
		} finally {
			inFile.close();
		}
		String version = (String) SQuADDataset.get("version");
		JSONArray data = (JSONArray) SQuADDataset.get("data");
		// Paragraph objects are collected by reference, so annotations added later through
		// allParagraphs land inside SQuADDataset and appear in the output.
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
		System.out.println("Current available processors: " + numThreads);
		System.out.flush();

		// Paragraphs at or beyond index numThreads times batchSize are never given to a task. For
		// example, with 25 paragraphs, 10 threads and a batch size of 3, batches start at 0, 3,
		// ..., 27. The batch at 24 is clipped to end at 25, and the one at 27 is skipped by the
		// start check.
		int batchSize = NumUtils.upperBound(allParagraphs.size() * 1.0f
				/ numThreads);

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
						// Each task builds its own pipeline, so no CoreNLP object is shared across
						// threads. With withDep, the annotator chain adds dependency parsing,
						// mention detection and coreference, using the English UD dependency model
						// loaded from the classpath.
						StanfordCoreNLP pipeline = null;
						if (withDep) {
							pipeline = new StanfordCoreNLP(
									PropertiesUtils.asProperties("annotators",
											"tokenize, ssplit, pos, lemma, ner, depparse,mention,coref",
											"tokenize.language", "en",
											"depparse.model",
											"edu/stanford/nlp/models/parser/nndep/english_UD.gz"));
						} else {
							pipeline = new StanfordCoreNLP(
									PropertiesUtils
									.asProperties("annotators",
											"tokenize, ssplit, pos, lemma, ner ",
											"tokenize.language", "en"));
						}
						// Batches are disjoint index ranges, so each paragraph object is mutated
						// by at most one task.
						for (int j = start; j < fend; j++) {
							JSONObject paragraph = allParagraphs.get(j);
							String context = (String) paragraph.get("context");
							JSONObject contextAnnotations = ProcessSQuADWithDependency
									.process(context, pipeline, withDep);
							paragraph.put("annotations", contextAnnotations);

							JSONArray questions = (JSONArray) paragraph
									.get("qas");
							Iterator<JSONObject> questionIter = questions
									.iterator();
							while (questionIter.hasNext()) {
								JSONObject question = questionIter.next();
								String qid = (String) question.get("id");
								String questionText = (String) question
										.get("question");
								// questions with fewer than three words are skipped
								if(questionText.split("\\s+").length<3){
									// A skipped question gets no "annotations" entry, and its
									// answers stay unannotated too. For example, "Who wrote it"
									// has three words and is processed, while "Who won?" splits
									// into two and is skipped.
									continue;
								}
									
								JSONObject questionAnnotations = ProcessSQuADWithDependency
										.process(questionText, pipeline,
												withDep);
								question.put("annotations", questionAnnotations);
								
								JSONArray answers = (JSONArray) question.get("answers");
								
								Iterator<JSONObject> answerIter = answers
										.iterator();
								while (answerIter.hasNext()) {
									JSONObject answer = answerIter.next();
									
									String text = (String) answer.get("text");
									
									// Each answer text of a kept question is annotated on its own,
									// with no matching of offsets against the context.
									JSONObject answerAnnotations = ProcessSQuADWithDependency
											.process(text, pipeline,
													withDep);
									answer.put("annotations", answerAnnotations);

								}

							}
						}

					}

				});
			}
		}
		// Writing has to wait until here, because the tasks add annotations to objects inside
		// SQuADDataset.
		wq.finishWork();
		
		BufferedWriter file = IOUtils.build_UTF8_OutputStream(outpath);
		file.write(SQuADDataset.toJSONString());
		file.close();
	}
	
	/**
	 * args4j fills the four fields from -in, -out, -withDep and -numThreads. -withDep defaults to
	 * false and -numThreads to 4.
	 */
	@Option(name = "-in", usage = ".")
	String inPath;

	@Option(name = "-out", usage = ".")
	String outPath;

	@Option(name = "-withDep", usage = ".")
	boolean withDep = false;

	@Option(name = "-numThreads", usage = ".")
	int numThreads = 4;

	public static void main(String[] args) throws IOException, ParseException {
		ProcessRACE cmdOptions = new ProcessRACE();
		CmdLineParser cmdParser = new CmdLineParser(cmdOptions);
		try {
			cmdParser.parseArgument(args);
		} catch (CmdLineException e) {
			// On a bad argument, the stack trace and usage text are printed and the process exits
			// with status -1 before any file is read or written.
			e.printStackTrace();
			System.out
					.println("---------------Process SQuAD dataset---------------");
			System.out.println("Usages:");
			cmdParser.printUsage(System.out);
			System.out
					.println("----------------------------------------------------------------------");
			System.exit(-1);
		}
		processRACEParallel(cmdOptions.inPath, cmdOptions.outPath,
				cmdOptions.withDep, cmdOptions.numThreads);
		System.out.println("DONE!");
	}

}
