/*
 * Prepares sentence-pair data as tab-separated lines of id, label, text1 and text2, then annotates
 * it. extractRawData filters a wider TSV by a list of ids into that layout, and convertMSRP
 * reorders an MSRP-style TSV into the same layout. processParallel reads the four-column file and
 * annotates both texts of each pair in parallel batches through ProcessSQuADWithDependency. It
 * writes one JSON object holding an "instances" array. main runs processParallel on the test and
 * then the train file of a fixed directory, with dependency parsing and 10 threads.
 */
package renviza.watson.wea.factoid.process;

import edu.stanford.nlp.pipeline.StanfordCoreNLP;
import edu.stanford.nlp.util.PropertiesUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.ParseException;

import renviza.threads.WorkQueue;
import renviza.util.IOUtils;
import renviza.util.NumUtils;
import renviza.watson.wea.factoid.json.ProcessSQuADWithDependency;

public class ProcessQuoraDataset {
	/**
	 * Keeps the input lines whose first column is in the id file, in input order, and writes their
	 * columns 0, 5, 3 and 4 as id, label, text1 and text2; each kept line needs at least six
	 * tab-separated fields.
	 */
	public static void extractRawData(String wholePath, String idsPath, String outPath) throws IOException {
		List<String> allIDs = IOUtils.readLines(idsPath);
		BufferedReader inFile = IOUtils.build_UTF8_InputStream(wholePath);
		BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outPath);
		String line ="";
		while((line=inFile.readLine())!=null) {
			String [] items = line.split("\t");
			if(!allIDs.contains(items[0]))
				continue;
			String id = items[0];
			String text1 = items[3];
			String text2 = items[4];
			String label = items[5];
			outFile.write(id+"\t"+label+"\t"+text1+"\t"+text2+"\n");
		}
		inFile.close();
		outFile.close();
		
	}
	public static void processParallel(String inpath, String outpath, boolean withDep, int numThreads) throws IOException, ParseException{
		
		JSONArray instances = new JSONArray();
		BufferedReader inFile = IOUtils.build_UTF8_InputStream(inpath);
		String line = "";
		while((line=inFile.readLine())!=null) {
			// Each line needs at least four tab-separated fields, or the indexing below throws.
			String [] items = line.split("\t");
			String id = items[0];
			String label = items[1];
			String sent1 = items[2];
			String sent2 = items[3];
			
			JSONObject instance = new JSONObject();
			instance.put("id", id);
			instance.put("label", label);
			instance.put("text1", sent1);
			instance.put("text2", sent2);
			instances.add(instance);
			
		}

		inFile.close();
		
		System.out.println("number of instances: "+ instances.size());
		
		System.out.println("Current available processors: "+numThreads);
		System.out.flush(); 
		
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
				
				wq.execute(new Runnable(){

				    @Override
				    public void run() {
						// set up pipeline properties
				    	StanfordCoreNLP pipeline = null;
				    	// withDep picks the pipeline: with it, depparse, mention and coref are
				    	// added and a UD dependency model is set; without it the pipeline ends at
				    	// ner. The same flag is passed on to ProcessSQuADWithDependency.process.
				    	if(withDep)
				    	{
					    	pipeline = new StanfordCoreNLP(PropertiesUtils.asProperties(
								"annotators", "tokenize, ssplit, pos, lemma, ner"+
												", depparse,mention,coref",
								"tokenize.language", "en",
								"depparse.model", "edu/stanford/nlp/models/parser/nndep/english_UD.gz"));
				    	}
				    	else {
				    		pipeline = new StanfordCoreNLP(PropertiesUtils.asProperties(
								"annotators", "tokenize, ssplit, pos, lemma, ner ",
								"tokenize.language", "en"));
				    		
				    	}
						
						for(int j=start; j<fend; j++) {
							// Batches cover disjoint index ranges and each task builds its own
							// pipeline, so every instance is changed by one task only.
							JSONObject instance = (JSONObject) instances.get(j);
							
							String text1 = (String) instance.get("text1");
							String text2 = (String) instance.get("text2");
							
							JSONObject annotation1 = ProcessSQuADWithDependency.process(text1, pipeline, withDep);
							JSONObject annotation2 = ProcessSQuADWithDependency.process(text2, pipeline, withDep);

							instance.put("annotation1", annotation1);
							instance.put("annotation2", annotation2);
						}
				
				
					}
				});
			}
			
			
		}
		// 3. Wait for all work to finish
		wq.finishWork();
		
		// Built after finishWork returns, wrapping the annotated instances under "instances"
		// instead of writing the bare array.
		JSONObject dataset = new JSONObject();
		dataset.put("instances", instances);
		
		
		BufferedWriter file = IOUtils.build_UTF8_OutputStream(outpath);
		file.write(dataset.toJSONString());
		file.close();

	}
	
	public static void convertMSRP(String inPath, String outPath) throws IOException {
		BufferedReader inFile = IOUtils.build_UTF8_InputStream(inPath);
		BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outPath);
		// skip the header line
		String line = inFile.readLine();
		while((line=inFile.readLine())!=null) {
			String[] items = line.split("\t");
			String label = items[0];
			// label comes from column 0 and the id joins columns 1 and 2 with a dash, so 12 and 34
			// give "12-34".
			String id = items[1]+"-"+items[2];
			
			String text1 = items[3];
			String text2 = items[4];
			
			outFile.write(id+"\t"+label+"\t"+text1+"\t"+text2+"\n");

		}
		inFile.close();
		outFile.close();
		
	}
	
	public static void main(String[] args) throws IOException, ParseException {
		boolean withDep = true;
		int numThreads = 10;

		String[] datasets = new String[]{"test", "train"};
		String baseDir = "/u/jdoe/jdoe1/sentence_match/msrp/json/";
		for(String dataset: datasets) {
			
			String inpath = baseDir+dataset+".tsv";
			String outpath = baseDir+dataset+".json";
			
			System.out.println(inpath);
			processParallel(inpath, outpath, withDep, numThreads);
			
		
		}
		System.out.println("DONE!");
		
	}
}
