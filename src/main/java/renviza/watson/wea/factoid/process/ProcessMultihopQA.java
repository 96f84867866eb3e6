/*
 * Annotates a multi-hop QA dataset, which is a JSON array of question objects. Each holds a
 * "question" string and a "web_snippets" array of objects with a "snippet" string.
 * GetRichAnnotations, using a CoreNLP pipeline that runs up to coref, gives each text an
 * "annotations" object. main reads -in, -out and -numThreads and calls processParallel. That
 * method splits the questions into contiguous index batches and runs one WorkQueue task per batch,
 * with each task writing its questions as JSON lines to its own side file; the files are merged
 * only after every task has ended and none failed.
 */
package renviza.watson.wea.factoid.process;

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
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

import renviza.threads.WorkQueue;
import renviza.util.IOUtils;
import renviza.util.NumUtils;

public class ProcessMultihopQA {
	@Option (name="-in", usage=".")
	String inPath;
	@Option (name="-out", usage=".")
	String outPath;
	/**
	 * Puts each question object and then its snippet objects into texts, so both kinds are batched
	 * alike; annotations go into the same objects that data holds, which is why writing data at
	 * the end carries them.
	 */
	public static void processParallel_bak(String inpath, String outpath, int numThreads) throws IOException, ParseException{
		BufferedReader inFile = IOUtils.build_UTF8_InputStream(inpath);
		JSONParser parser = new JSONParser();
		JSONArray data = (JSONArray) parser.parse(inFile);
		
		List<JSONObject> texts = new ArrayList<JSONObject>();
		
		Iterator<JSONObject> questionIter = data.iterator();
		while(questionIter.hasNext()) {
			JSONObject question = questionIter.next();
			
			texts.add(question);
			JSONArray passages = (JSONArray) question.get("web_snippets");
			texts.addAll(passages);
		}
		System.out.println("number of texts: "+ texts.size());
		
		System.out.println("Current available processors: "+numThreads);
		System.out.flush(); 
		
		// Batches are contiguous ranges of batchSize items: with 10 texts and batchSize 3, the
		// tasks get [0,3), [3,6), [6,9) and [9,10), the last end being clamped to the list size; a
		// batch whose start is at or past the size gets no task.
		int batchSize = NumUtils.upperBound((float)texts.size()/(float)numThreads);
		// 1. Create work queue
		WorkQueue wq = new WorkQueue(numThreads);

		for(int i=0; i<numThreads; i++) {
			final int start =  i*batchSize;
			if(start<texts.size()) {
				int end = start + batchSize;
				if(end> texts.size()) {
					end = texts.size();
				}
				final int fend = end;
				final int curBatch = i;
				
				// Each task builds its own pipeline inside run and works on a disjoint index
				// range, so no pipeline or JSONObject is touched by two tasks.
				wq.execute(new Runnable(){

				    @Override
				    public void run() {
						// set up pipeline properties
						StanfordCoreNLP pipeline = new StanfordCoreNLP(PropertiesUtils.asProperties(
							"annotators", "tokenize, ssplit, pos, lemma, ner"+
											",depparse, mention,coref",
							"tokenize.language", "en"));
						
						for(int j=start; j<fend; j++) {
							JSONObject textObject = texts.get(j);
							
							String text = null;
							// Objects with a "question" key are taken as questions; every other
							// object is read through its "snippet" key.
							if(textObject.containsKey("question")) {
								text =  (String) textObject.get("question");
							}
							else {
								text = (String) textObject.get("snippet");
							}
							
							JSONObject contextAnnotations = GetRichAnnotations.process(text, pipeline, true);
							textObject.put("annotations", contextAnnotations);
							
							
							}
						
						}
				
				
				});
			}
			
			
		}
		// 3. Wait for all work to finish
		wq.finishWork();
		inFile.close();
		BufferedWriter file = IOUtils.build_UTF8_OutputStream(outpath);
		file.write(data.toJSONString());
		file.close();

	}
	public static void processParallel(String inpath, String outpath, int numThreads) throws IOException, ParseException{
		BufferedReader inFile = IOUtils.build_UTF8_InputStream(inpath);
		JSONParser parser = new JSONParser();
		JSONArray data = (JSONArray) parser.parse(inFile);
		
		List<JSONObject> texts = new ArrayList<JSONObject>();
		
		texts.addAll(data);
		
	
		System.out.println("number of texts: "+ texts.size());
		
		System.out.println("Current available processors: "+numThreads);
		System.out.flush(); 
		
		int batchSize = NumUtils.upperBound((float)texts.size()/(float)numThreads);
		// 1. Create work queue
		WorkQueue wq = new WorkQueue(numThreads);
		// Shared by all tasks and set from worker threads; the main thread reads it only after
		// finishWork returns.
		final AtomicBoolean failed = new AtomicBoolean(false);

		for(int i=0; i<numThreads; i++) {
			final int start =  i*batchSize;
			if(start<texts.size()) {
				int end = start + batchSize;
				if(end> texts.size()) {
					end = texts.size();
				}
				final int fend = end;
				final int curBatch = i;
				
				wq.execute(new Runnable(){

				    @Override
				    public void run() {
						// set up pipeline properties
						StanfordCoreNLP pipeline = new StanfordCoreNLP(PropertiesUtils.asProperties(
							"annotators", "tokenize, ssplit, pos, lemma, ner"+
											",depparse, mention,coref",
							"tokenize.language", "en"));
						
						try {
							// Batch i writes to outpath plus ".batch_" plus i, for example
							// out.json.batch_2; try-with-resources closes the file even when the
							// loop throws.
							try (BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outpath+".batch_"+curBatch)) {
						
							for(int j=start; j<fend; j++) {
								JSONObject textObject = texts.get(j);
								try {
								
									textObject.put("annotations", GetRichAnnotations.process((String) textObject.get("question"), pipeline, true));
								}
								catch(Exception e) {
									// a failed question annotation does not stop the passages from being processed
									e.printStackTrace();
								}
								
								// "web_snippets" must be present: with no such key passages is
								// null and iterator() throws a NullPointerException, which the
								// IOException handler below does not catch.
								JSONArray passages = (JSONArray) textObject.get("web_snippets");
								Iterator<JSONObject> passageIter = passages.iterator();
								while(passageIter.hasNext()) {
									JSONObject passage = passageIter.next();
									String curPassage = (String) passage.get("snippet");
									// Snippets are trimmed first, then null or empty ones are
									// skipped and get no "annotations" key; the trimmed text is
									// what gets annotated.
									if(curPassage != null)
										curPassage = curPassage.trim();
									if(curPassage ==null || curPassage.equals(""))
										continue;
									try {
									passage.put("annotations", GetRichAnnotations.process(curPassage, pipeline, true));
									}
									catch(Exception e)
									{
										// On failure only the snippet text is printed and the loop
										// goes on, leaving that passage without annotations.
										System.out.println(curPassage);
									}
								}
								
								// one instance per line
								outFile.write(textObject.toJSONString()+"\n");
							
								}
							
							}
							}
						catch (IOException e) {
							failed.set(true);
							// An IOException ends only this batch; the other batches still run, but the merge is refused.
							e.printStackTrace();
						}	
						}
				
				
				});
			}
			
			
		}
		// 3. Wait for all work to finish
		wq.finishWork();
		inFile.close();
		// Checked after finishWork, so every task has had its chance to set the flag; on failure
		// the batch files are left unmerged and the caller gets the IOException.
		if(failed.get()){
			throw new IOException("Failed to write one or more split files");
		}
		
		// merge the per-batch files into the final output
		IOUtils.mergeAllFiles(outpath+".batch_", outpath, true);

	}
	
	
	@Option (name="-numThreads", usage=".")
	int numThreads = 4;
	public static void main(String[] args) throws IOException, ParseException{
		ProcessMultihopQA cmdOptions = new ProcessMultihopQA();
		CmdLineParser cmdParser = new CmdLineParser(cmdOptions);
		try{
			cmdParser.parseArgument(args);
		}
		catch(CmdLineException e) {
			// if there's a problem in The Command Line,
			// you'll get this exception. this will report
		    // an error message.
			e.printStackTrace();
			System.out.println("---------------Process SQuAD dataset---------------");
			System.out.println("Usages:");
	        cmdParser.printUsage(System.out);
	        System.out.println("----------------------------------------------------------------------");
	        // Exits with status -1 after printing usage, so processParallel never runs on unparsed
	        // options.
	        System.exit(-1);
		}
		ProcessMultihopQA.processParallel(cmdOptions.inPath, cmdOptions.outPath, cmdOptions.numThreads);		
		System.out.println("DONE!");
	}
}
