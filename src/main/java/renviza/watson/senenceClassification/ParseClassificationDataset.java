/*
 * Reads tab-separated label and text lines, annotates each text with a CoreNLP pipeline, and
 * writes every instance with its tokens, POS tags, NER tags, character offsets and a shift-reduce
 * action sequence as one JSON array. parallelProcess cuts the lines into contiguous batches, and
 * each worker builds its own pipeline and calls process once per line. Each worker then appends
 * its finished batch to a shared list under a semaphore, so batches appear in the order they
 * finish while lines within a batch keep their input order. main parses -in, -out and -numThreads
 * and runs the whole job.
 */
package renviza.watson.senenceClassification;

import org.kohsuke.args4j.CmdLineException;
import org.kohsuke.args4j.CmdLineParser;
import org.kohsuke.args4j.Option;

import edu.stanford.nlp.ling.CoreAnnotations;
import edu.stanford.nlp.ling.CoreLabel;
import edu.stanford.nlp.pipeline.Annotation;
import edu.stanford.nlp.pipeline.StanfordCoreNLP;
import edu.stanford.nlp.trees.Tree;
import edu.stanford.nlp.trees.TreeCoreAnnotations;
import edu.stanford.nlp.util.CoreMap;
import edu.stanford.nlp.util.PropertiesUtils;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import renviza.constituent.TreeActionUtils;
import renviza.threads.WorkQueue;
import renviza.util.IOUtils;
import renviza.util.NumUtils;

public class ParseClassificationDataset {
	@Option(name = "-in", usage = ".")
	String inPath;
	@Option(name = "-out", usage = ".")
	String outPath;
	 
	/**
	 * With a null pipeline a new one is built for this call alone, which reloads every annotator.
	 * Word ids in positions run across all sentences, and offsets are character positions in the
	 * text. Example: "Hi there." gives "0-0-2 1-3-8 2-8-9".
	 */
	public static JSONObject process(String text, StanfordCoreNLP pipeline){
	    if (pipeline == null){
	    	pipeline = new StanfordCoreNLP(PropertiesUtils.asProperties(
		            "annotators", "tokenize, ssplit, pos, lemma, ner, parse",
		            "tokenize.language", "en"));
	    }
	    // create an empty Annotation just with the given text
	    Annotation document = new Annotation(text);

	    // run all Annotators on this text
	    pipeline.annotate(document);
	    // these are all the sentences in this document
	    // a CoreMap is essentially a Map that uses class objects as keys and has values with custom types
	    List<CoreMap> sentences = document.get(CoreAnnotations.SentencesAnnotation.class);
	    
	    List<String> words = new ArrayList<String>(), POSs = new ArrayList<String>(), NERs = new ArrayList<String>(), 
	    		positions = new ArrayList<String>(), parseTrees = new ArrayList<String>();
	    int wordID = 0;
	    for(CoreMap sentence: sentences) {
	      // traversing the words in the current sentence
	      // a CoreLabel is a CoreMap with additional token-specific methods
	      for (CoreLabel token: sentence.get(CoreAnnotations.TokensAnnotation.class)) {
	        // this is the text of the token
	        String word = token.get(CoreAnnotations.TextAnnotation.class);
	        // this is the POS tag of the token
	        String pos = token.get(CoreAnnotations.PartOfSpeechAnnotation.class);
	        // this is the NER label of the token
	        String ne = token.get(CoreAnnotations.NamedEntityTagAnnotation.class);
	        int start = token.beginPosition();
	        int end = token.endPosition();
	        
	        words.add(word);
	        POSs.add(pos);
	        NERs.add(ne);
	        positions.add(wordID+"-"+start+"-"+end);
	        wordID ++;
	        
	      }
	      // this is the parse tree of the current sentence
	      Tree tree = sentence.get(TreeCoreAnnotations.TreeAnnotation.class);
	      parseTrees.add(tree.getChild(0).toString());
	    }
	    String parseTreeText = "(XX "+String.join(" ", parseTrees)+")";
	    String shiftReduceSeqs = String.join(" ", TreeActionUtils.getShiftReduceActions(parseTreeText));
	    JSONObject annotation = new JSONObject();
	    annotation.put("toks", String.join(" ", words));
	    annotation.put("POSs", String.join(" ", POSs));
	    annotation.put("NERs", String.join(" ", NERs));
	    
	    annotation.put("positions", String.join(" ", positions));
	    
	    annotation.put("SRSeq", shiftReduceSeqs);
	    return annotation;
	}
	/**
	 * Whole input is held in memory and the output is written only after every batch finishes.
	 */
	public static void parallelProcess(final String inPath, String outPath, int numThreads) throws IOException {
	    final List<String> lines = IOUtils.readLines(inPath);
	    System.out.println("Number of instances is: "+lines.size());
	    // Batch size derives from the line count over numThreads; a worker whose start is past the
	    // end gets no batch.
	    int batchSize = NumUtils.upperBound(1.0f*lines.size()/numThreads);
	    
	    WorkQueue wq = new WorkQueue(numThreads);
	    final Semaphore sem = new Semaphore(1);
	    final List<JSONObject> allInstances = new ArrayList<JSONObject>();
	    for(int i = 0; i < numThreads; i++){
	    	final int start = i*batchSize;
	    	if (start >= lines.size()) continue;
	    	int end = start + batchSize;
	    	if (end > lines.size()) end = lines.size();
	    	final int fend = end, curBatch = i;
	    	wq.execute(new Runnable(){
	    		@Override
				public void run() {
					// Each worker builds one pipeline and reuses it for its whole batch, so model
					// loading is paid once per thread, not once per line.
					StanfordCoreNLP pipeline = new StanfordCoreNLP(PropertiesUtils.asProperties(
							"annotators", "tokenize, ssplit, pos, lemma, ner, parse",
							"tokenize.language", "en"));
	    			List<JSONObject> curInstances = new ArrayList<JSONObject>();
	    			for(int j = start; j < fend; j++){
	    				// Only the first two tab-separated fields are used; a line with no tab
	    				// throws ArrayIndexOutOfBoundsException and ends that worker's batch.
	    				String[] temps = lines.get(j).split("\t");
	    				String curLabel = temps[0], curText = temps[1];
	    				JSONObject curAnnotation = process(curText, pipeline);
	    				
	    				JSONObject instance = new JSONObject();
	    				instance.put("label", curLabel);
	    				instance.put("text", curText);
	    			    instance.put("annotations", curAnnotation);
	    			    curInstances.add(instance);
	    			}
	    			try {
						sem.acquire();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
	    			// The semaphore makes additions from different workers to the shared ArrayList
	    			// happen one at a time.
	    			allInstances.addAll(curInstances);
	    			sem.release();
				}
	    	});
	    }
	    // Writing starts only after finishWork returns, once every batch has been added.
	    wq.finishWork();
	    
	    // Writes the whole array as one UTF-8 JSON string.
	    BufferedWriter file = IOUtils.build_UTF8_OutputStream(outPath);
	    file.write(JSONArray.toJSONString(allInstances));
	    file.close();
	}
	 
	/**
	 * Number of worker tasks and batches; 4 unless given.
	 */
	@Option(name = "-numThreads", usage = ".")
	int numThreads = 4;
	 
  public static void main(String[] args) throws IOException {
	  ParseClassificationDataset cmdOptions = new ParseClassificationDataset();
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
	  parallelProcess(cmdOptions.inPath, cmdOptions.outPath, cmdOptions.numThreads);
		
		
	System.out.println("DONE!");
  }

}
