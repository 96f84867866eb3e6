/*
 * Reads a tab-separated file of labelled sentence pairs, annotates each sentence with Stanford
 * CoreNLP on several worker threads, and writes the results as one JSON object per line.
 * processParallel loads every line into an in-memory JSONArray first, then splits it into
 * contiguous index ranges, one per thread. Each worker builds its own pipeline, adds "annotation1"
 * and, when present, "annotation2" (made by processOneSentence) to its instances, and writes them
 * to its own batch file. A shared AtomicBoolean records write failures; it is checked only after
 * all work is finished, and the batch files are merged into the output path only if it stays
 * false.
 */
package renviza.watson.wea.factoid.process;

import org.kohsuke.args4j.CmdLineException;
import org.kohsuke.args4j.CmdLineParser;
import org.kohsuke.args4j.Option;

import edu.stanford.nlp.ling.CoreAnnotations;
import edu.stanford.nlp.ling.CoreLabel;
import edu.stanford.nlp.pipeline.Annotation;
import edu.stanford.nlp.pipeline.StanfordCoreNLP;
import edu.stanford.nlp.util.CoreMap;
import edu.stanford.nlp.util.PropertiesUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.ParseException;

import renviza.threads.WorkQueue;
import renviza.util.IOUtils;
import renviza.util.NumUtils;

public class ProcessSentenceMatchFile {

	@Option(name="-in",usage=".")
	String inPath;

	@Option(name="-out",usage=".")
	String outPath;
	
	
	/**
	 * Tokens from every sentence in text go into one flat sequence, so wordID counts across
	 * sentence boundaries. Each list gets exactly one entry per token, which keeps all five output
	 * strings aligned index by index.
	 */
	public static JSONObject processOneSentence(String text,StanfordCoreNLP pipeline)
	{

		// create an empty Annotation just with the given text
		Annotation document = new Annotation(text);

		// run all Annotators on this text
		pipeline.annotate(document);

		// these are all the sentences in this document
		// a CoreMap is essentially a Map that uses class objects as keys and has values with custom types
		List<CoreMap> sentences = document.get(CoreAnnotations.SentencesAnnotation.class);

		List<String> words = new ArrayList<>();
		List<String> POSs = new ArrayList<>();
		List<String> NERs = new ArrayList<>();
		List<String> lemmas = new ArrayList<>();
		
		List<String> positions = new ArrayList<>();
		List<Integer>  offsets = new ArrayList<>();


		int wordID=0;
		for(CoreMap sentence: sentences) {

			int offset = words.size();
			offsets.add(offset);

			String curSent = "";

			for (CoreLabel token: sentence.get(CoreAnnotations.TokensAnnotation.class)) {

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

				// Format is globalTokenIndex-charBegin-charEnd; e.g. for "Hi there." the positions
				// are "0-0-2 1-3-8 2-8-9".
				positions.add(wordID+"-"+start+"-"+end);
				
				wordID++;

				curSent = curSent + " " + word;
			}
			// traversing the words in the current sentence
			curSent= curSent.trim();



		}
		// traversing all sentences
		JSONObject annotations = new JSONObject();
		// Each annotation is stored as a single space-joined string rather than a JSON array, so
		// readers must split on spaces to recover the per-token values.
		annotations.put("positions", String.join(" ",positions));
		
		annotations.put("toks", String.join(" ",words));
		annotations.put("POSs", String.join(" ",POSs));
		annotations.put("NERs", String.join(" ",NERs));
		annotations.put("lemmas", String.join(" ",lemmas));

		return annotations;
		

	}


	public static void processParallel(String inpath,String outpath, int numThreads) throws IOException, ParseException
	{
		
		JSONArray instances = new JSONArray();


		String line = "";

		BufferedReader inFile = IOUtils.build_UTF8_InputStream(inpath);

		// Starting at -1 makes the first line's default ID "0", so unlabelled instances get
		// zero-based line numbers.
		int id = -1;
		while((line = inFile.readLine())!=null)
		{
			// line format: label \t sent1 [\t sent2 [\t ID]]
			id++;

			// Each line needs at least one tab, since items[1] is read unconditionally.
			// String.split drops trailing empty fields, so an empty trailing ID column counts as
			// absent and the line number is used instead.
			String[] items = line.split("\t");
			String label = items[0];
			String sent1 = items[1];

			String curID = id + "";
			if(items.length >= 4)
				curID = items[3];

			JSONObject instance = new JSONObject();
			instance.put("ID",curID);
			instance.put("truth",label);
			instance.put("sent1",sent1);

			if(items.length >= 3)
			{
				String sent2 = items[2];
				instance.put("sent2",sent2);
			}


			instances.add(instance);

		}
		inFile.close();

		System.out.println("number of instances: " + instances.size());


		System.out.println("Current available processors: "+numThreads);
		System.out.flush();
		// building parallel processing
		int batchSize = NumUtils.upperBound(1.0f*instances.size() / numThreads);
		WorkQueue wq = new WorkQueue(numThreads);
		final AtomicBoolean failed = new AtomicBoolean(false);


		for (int i = 0; i < numThreads; i++)
		{
			int start = i * batchSize;
			if (start >= instances.size())
				continue;
			int end = start + batchSize;
			if (end > instances.size())
				end = instances.size();

			// Copies of end and i are made because end is reassigned above and the anonymous
			// Runnable can only capture effectively final locals.
			int fend = end;
			int curBatch = i;
			wq.execute(new Runnable() {
				@Override
				public void run() {

					// create a StanfordCoreNLP object, with POS tagging, lemmatization, NER, parsing, and coreference resolution 
					Properties props = PropertiesUtils.asProperties(
							"annotators", "tokenize, ssplit, pos,parse, lemma, ner, depparse,mention,coref",
							"tokenize.language", "en",
							"depparse.model", "edu/stanford/nlp/models/parser/nndep/english_UD.gz");

					// Every worker loads its own pipeline, so no StanfordCoreNLP instance is used
					// by two threads, at the cost of loading the models once per batch.
					StanfordCoreNLP pipeline = new StanfordCoreNLP(props);


					try {

						// The batch number becomes the file suffix (outpath.batch_0,
						// outpath.batch_1, ...). The try-with-resources block closes the file even
						// if writing throws.
						try (BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outpath+".batch_"+curBatch)) {
						for (int j = start; j < fend; j++) {

							// Workers only touch indices inside their own disjoint range, so each
							// instance object is modified by exactly one thread.
							JSONObject instance = (JSONObject)(instances.get(j));

							String text1 = (String)instance.get("sent1");

							JSONObject annotation1 = processOneSentence(text1,pipeline);
							instance.put("annotation1",annotation1);

							if(instance.containsKey("sent2"))
							{
								String text2 = (String)instance.get("sent2");
								JSONObject annotation2 = processOneSentence(text2,pipeline);
								instance.put("annotation2",annotation2);

							}

							outFile.write(instance.toJSONString()+"\n");


						}// 一個batch跑完


						}


					} catch (IOException e) {
						// run() cannot throw checked exceptions, so an IOException is recorded in
						// the shared flag for the main thread to see; only IOException is caught
						// here.
						failed.set(true);
						e.printStackTrace();
					}
				}
			});
		}

		// 多個batches都跑完
		wq.finishWork();
		// Checked after finishWork, so the merge below runs only when no worker recorded a write
		// failure.
		if(failed.get()){
			throw new IOException("Failed to write one or more split files");
		}

		// Concatenates the files sharing the ".batch_" prefix into the final output path.
		IOUtils.mergeAllFiles(outpath+".batch_", outpath, true);
		return;

	}

	/**
	 * Defaults to 16 worker threads when -numThreads is not given.
	 */
	@Option(name="-numThreads",usage=".")
	int numThreads = 16;

	
	public static void main(String args[]) throws IOException, ParseException
	{
		ProcessSentenceMatchFile cmdOptions = new ProcessSentenceMatchFile();
		CmdLineParser cmdParser = new CmdLineParser(cmdOptions);
		
		try {
			cmdParser.parseArgument(args);
		} catch (CmdLineException e) {
			e.printStackTrace();
			System.out.println("---------------Process Sentence Match File---------------");
			System.out.println("Usages:");
			cmdParser.printUsage(System.out);
			System.out.println("----------------------------------------------------------------------");
			
			// Bad arguments print the stack trace and usage text, then end the process before any
			// input is read.
			System.exit(-1);
		}
		

		processParallel(cmdOptions.inPath, cmdOptions.outPath,cmdOptions.numThreads);

		System.out.println("DONE!");


		return;

	}

}
