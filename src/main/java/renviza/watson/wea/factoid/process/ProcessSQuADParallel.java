/*
 * Annotates a SQuAD-style JSON file in place. processSQuAD parses the top-level object and
 * flattens every paragraph and each of its questions into one list of references. It splits that
 * list into contiguous batches run on a WorkQueue, and each item gets an "annotation" object from
 * ProcessSentenceMatchFile. Because the list holds the same objects as the parsed tree, writing
 * the tree after finishWork yields the original data with annotations added. main reads -in, -out
 * and -numThreads and calls processSQuAD.
 */
package renviza.watson.wea.factoid.process;

import org.kohsuke.args4j.CmdLineException;
import org.kohsuke.args4j.CmdLineParser;
import org.kohsuke.args4j.Option;

import edu.stanford.nlp.pipeline.StanfordCoreNLP;
import edu.stanford.nlp.util.PropertiesUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileNotFoundException;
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

public class ProcessSQuADParallel {
	@Option (name="-in", usage=".")
	String inPath;
	@Option (name="-out", usage=".")
	String outPath;
	/**
	 * Errors are printed and rethrown; a ParseException is wrapped in an IOException, so callers
	 * handle only IOException.
	 */
	public static void processSQuAD(String inpath, String outpath, int numThreads ) throws IOException{
		
		JSONParser parser = new JSONParser();

		try {
			
			List<JSONObject> instances = new ArrayList<JSONObject>();
			
			JSONObject SQuADDataset;
			try (BufferedReader reader = IOUtils.build_UTF8_InputStream(inpath)) {
				SQuADDataset = (JSONObject) parser.parse(reader);
			}
			String version = (String) SQuADDataset.get("version");
			JSONArray data = (JSONArray) SQuADDataset.get("data");

			
			Iterator<JSONObject> articleIter = data.iterator();
			while(articleIter.hasNext()) {
				JSONObject article = articleIter.next();
				JSONArray paragraphs  = (JSONArray) article.get("paragraphs");
	
				Iterator<JSONObject> paragraphIter = paragraphs.iterator();
				while(paragraphIter.hasNext()) {
					JSONObject paragraph = paragraphIter.next();
					// A paragraph is added before its questions, so an article whose paragraphs
					// have 3 and 2 questions gives 7 items: P1, its 3 questions, P2, its 2
					// questions.
					instances.add(paragraph);
					
					JSONArray questions = (JSONArray) paragraph.get("qas");
					Iterator<JSONObject> questionIter = questions.iterator();
					while(questionIter.hasNext()) {
						JSONObject question = questionIter.next();
						
						instances.add(question);

					}
						
				}
				
			}
			System.out.println("number of instances: "+ instances.size());
			
			System.out.println("Current available processors: "+numThreads);
			System.out.flush(); 
			
			// Batch i covers [i*batchSize, min((i+1)*batchSize, size)); a batch whose start is at
			// or past the size gets no task.
			int batchSize = NumUtils.upperBound((float)instances.size()/(float)numThreads);
			// 1. Create work queue
			WorkQueue wq = new WorkQueue(numThreads);

			for(int i=0; i<numThreads; i++) {
				final int start =  i*batchSize;
				if(start<instances.size()) {
					int end = start + batchSize;
					if(end> instances.size()) {
						end = instances.size();
					}
					final int fend = end;
					final int curBatch = i;
					
					// Each task builds its own pipeline and works on a disjoint range, so no
					// pipeline or item is shared between threads.
					wq.execute(new Runnable(){

					    @Override
					    public void run() {
							// set up pipeline properties
							StanfordCoreNLP pipeline = new StanfordCoreNLP(PropertiesUtils.asProperties(
								"annotators", "tokenize, ssplit, pos, lemma, ner",
								"tokenize.language", "en"));
							
							for(int j=start; j<fend; j++) {
								JSONObject instance = instances.get(j);
								
								String text = "";
								// Items with a "context" key are paragraphs; any other item is
								// annotated through its "question" text.
								if(instance.containsKey("context"))
									text = (String) instance.get("context");
								else
									text = (String) instance.get("question");
								
								JSONObject annotation = ProcessSentenceMatchFile.processOneSentence(text, pipeline);
								instance.put("annotation", annotation);
			
							}
				
				
						}
					});
				}
				
				
			}
			// 3. Wait for all work to finish
			wq.finishWork();

			//write the file
			BufferedWriter file = IOUtils.build_UTF8_OutputStream(outpath);
			// Runs only after finishWork, so the written tree holds every annotation the tasks
			// added.
			file.write(SQuADDataset.toJSONString());
			file.flush();
			file.close();
			

		} catch (FileNotFoundException e) {
			e.printStackTrace();
			throw e;
		} 
		catch (IOException e) {
			e.printStackTrace();
			throw e;
		}
		catch (ParseException e) {
			e.printStackTrace();
			throw new IOException(e);
		}
	}
	
	/**
	 * Default number of batches and worker threads.
	 */
	@Option (name="-numThreads", usage=".")
	int numThreads = 16;
	
	
	public static void main(String[] args) throws IOException, ParseException{
		ProcessSQuADParallel cmdOptions = new ProcessSQuADParallel();
		CmdLineParser cmdParser = new CmdLineParser(cmdOptions);
		try{
			cmdParser.parseArgument(args);
		}
		catch(CmdLineException e) {
			// if there's a problem in The Command Line,
			// you'll get this exception. this will report
		    // an error message.
			e.printStackTrace();
			System.out.println("---------------Process Sentence Match File---------------");
			System.out.println("Usages:");
	        cmdParser.printUsage(System.out);
	        System.out.println("----------------------------------------------------------------------");
	        System.exit(-1);
		}
		
		ProcessSQuADParallel.processSQuAD(cmdOptions.inPath, cmdOptions.outPath, cmdOptions.numThreads);
		
		
		System.out.println("DONE!");
		
	}
}
