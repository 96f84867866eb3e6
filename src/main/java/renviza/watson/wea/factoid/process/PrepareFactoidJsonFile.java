/*
 * Converts question and passage data from tab-separated text to JSON and annotates it with
 * Stanford CoreNLP. transformTSV2JSON turns blocks of tab-separated lines into a {"questions":
 * [...]} document. The three parallel methods read such a document, split its question list into
 * contiguous index ranges and run one WorkQueue task per range, each task with its own pipeline.
 * The tasks edit the question objects in place, no two tasks touch the same question, and the
 * whole document is written out after finishWork. main fills an instance's option fields from the
 * command line and runs only processQAPair_Parallel.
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
import java.util.Set;
import java.util.TreeSet;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

import renviza.threads.WorkQueue;
import renviza.util.IOUtils;
import renviza.util.NumUtils;
import renviza.watson.wea.factoid.json.ProcessSQuADWithDependency;
import renviza.watson.wea.factoid.json.ProcessWithCoreNLP;

/**
 * The annotated fields below make an instance of this class the holder for its own command-line
 * options.
 */
public class PrepareFactoidJsonFile {
	/**
	 * transform tsv format to json format 
	 * 
	 * @param inpath
	 * @param outpath
	 * @throws IOException 
	 */
	@SuppressWarnings("unchecked")
	public static  void transformTSV2JSON(String inpath, String outpath) throws IOException{
		// Input is read as blocks. Each block is a question line with at least four tab-separated
		// fields (tokenized text, raw text, qid, regex), followed by passage lines with at least
		// four fields (judgement, tokenized text, raw text, pid), and ends at an empty line or the
		// end of the file.
		JSONArray questions  = new JSONArray();
		try (BufferedReader inFile = IOUtils.build_UTF8_InputStream(inpath)) {
		String line ="";
		while((line = inFile.readLine())!=null){
			JSONObject question = new JSONObject();
			//first line is question
			String questionLine = line;
			String[] items= questionLine.split("\t");
			String questionTok = items[0];
			String questionRaw = items[1];
			String QID = items[2];
			String regex = items[3];
			question.put("qid", QID);
			question.put("text", questionRaw);
			question.put("regex", regex);
			//following lines are passages
			JSONArray passages = new JSONArray();
			// Passages are deduplicated by their tokenized text, and the set is rebuilt for each
			// question, so one passage may still appear under several questions.
			Set<String> allPassages = new TreeSet<>();
			int rank = 0;
			// This read also consumes the blank separator line, so the outer read starts on the
			// next question line.
			while((line=inFile.readLine())!=null && !line.isEmpty()){
				String[] items1 = line.split("\t");
				String judgement = items1[0];
				String passageTok = items1[1];
				String passageRaw = items1[2];
				String PID = items1[3];
				
				// A skipped duplicate does not advance rank, so ranks run 0, 1, 2 over the kept
				// passages; for example, passages A, A, B get ranks 0 and 1.
				if(allPassages.contains(passageTok)) continue;
				allPassages.add(passageTok);
				
				JSONObject passage = new JSONObject();
				passage.put("pid", PID);
				passage.put("judgement",judgement);
				passage.put("text", passageRaw);
				passage.put("rank", rank);
				passages.add(passage);
				rank++;
			}
			question.put("passages", passages);
			questions.add(question);
		}
		}
		JSONObject dataset = new JSONObject();
		dataset.put("questions", questions);
		// A write failure is printed and rethrown, so the caller can tell that the output
		// is missing.
		try (BufferedWriter file = IOUtils.build_UTF8_OutputStream(outpath)) {
			file.write(dataset.toJSONString());
			file.flush();
		}catch(IOException e){
			e.printStackTrace();
			throw e;
		}
	}
	/**
	 * 
	 * @param inpath a json file with a list of questions and their passages
	 * @throws IOException 
	 * @throws ParseException 
	 */
	public static void processFactoidParallel(String inpath, String outpath, boolean withDep, boolean mergeEntity,int numThreads,int maxNumPassage, String language)throws IOException, ParseException{
		// The input must be a JSON object whose "questions" array holds objects with a "text"
		// string and a "passages" array of objects with "text", as transformTSV2JSON writes.
		JSONObject dataset;
		try (BufferedReader inFile = IOUtils.build_UTF8_InputStream(inpath)) {
			JSONParser parser = new JSONParser();
			dataset = (JSONObject) parser.parse(inFile);
		}
		// allQuestions holds the same objects as the parsed array, so the edits the tasks make
		// show up when dataset is written.
		List<JSONObject> allQuestions = new ArrayList<>();
		JSONArray data = (JSONArray)dataset.get("questions");
		Iterator<JSONObject> questionIter = data.iterator();
		while(questionIter.hasNext()){
			JSONObject question = questionIter.next();
			allQuestions.add(question);
		}
		
		System.out.println("Number of questions: "+allQuestions.size());
		System.out.println("Current available processors: "+ numThreads);
		System.out.flush();
		
		// Batch i covers indices [i*batchSize, min(i*batchSize+batchSize, n)). With 10 questions
		// and a batchSize of 4 the ranges are 0-4, 4-8 and 8-10, and threads whose start falls
		// past the end get no task.
		int batchSize = NumUtils.upperBound(((float)allQuestions.size())/numThreads);
		WorkQueue wq = new WorkQueue(numThreads);
		for(int i=0;i<numThreads;i++){
			int start = i*batchSize;
			if(start>=allQuestions.size()) continue;
			int end = start + batchSize;
			if(end>allQuestions.size()) end = allQuestions.size();
			// fend is an effectively final copy of end, so the anonymous Runnable can capture it.
			int fend = end;
			int curBatch = i;
			wq.execute(new Runnable(){
				public void run() {
					// The pipeline is built once per batch, before the loop, not once per
					// question. Language is checked first and is case-sensitive, so "zh" selects
					// the Chinese pipeline whatever withDep is. The dependency, mention and
					// coreference annotators are added only for other languages, and only when
					// withDep is set.
					StanfordCoreNLP pipeline = null;
					if(language.equals("zh")){
						System.out.println("Process with Chinese pipeline");
						pipeline =ProcessWithCoreNLP.createChinesePipeline();
					}else if(withDep){
						pipeline= new StanfordCoreNLP(PropertiesUtils.asProperties(
								"annotators", "tokenize, ssplit, pos, lemma, ner, depparse,mention,coref",
								"tokenize.language", "en",
								"depparse.model", "edu/stanford/nlp/models/parser/nndep/english_UD.gz"));
					}else{
						pipeline= new StanfordCoreNLP(PropertiesUtils.asProperties(
								"annotators", "tokenize, ssplit, pos, lemma, ner ",
								"tokenize.language", "en"));
					}
					
					for(int j=start;j< fend;j++){
						JSONObject question = allQuestions.get(j);
						String questionText = (String)question.get("text");
						question.put("questionGraph", ProcessSQuADWithDependency.process(questionText, pipeline, false));
						//process passage
						JSONArray passages = (JSONArray)question.get("passages");
						Iterator<JSONObject> passageIter =passages.iterator();
						int num_passage = 0;
						String rawPassage = "";
						while(passageIter.hasNext()){
							JSONObject passage = passageIter.next();
							String passageText = (String)passage.get("text");
							if(passageText.isEmpty()) continue;
							// Up to maxNumPassage non-empty passage texts are joined with spaces
							// in array order, and empty texts are neither joined nor counted.
							// Because the limit is checked after the increment, a maxNumPassage of
							// 0 or less still keeps one passage.
							rawPassage = rawPassage + " "+ passageText;
							num_passage ++;
							if(num_passage >=maxNumPassage) break;
						}
						// Trimming removes the leading space left by the first join; if no passage
						// text is non-empty, the combined text is empty.
						rawPassage = rawPassage.trim();
						question.put("passageGraph", ProcessSQuADWithDependency.process(rawPassage, pipeline, false));
						// The passages array is dropped, so the output keeps only the combined
						// passageGraph for each question.
						question.remove("passages");
					}
				}
			});
		}
		// The write below must stay after this call, because it serializes the objects the tasks
		// fill.
		wq.finishWork();
		//output file
		try (BufferedWriter file = IOUtils.build_UTF8_OutputStream(outpath)) {
			file.write(dataset.toJSONString());
		}

	}
	
	/**
	 * 
	 * @param inpath a json file with a list of questions and their passages
	 * @param outpath of the json format with annotations
	 * @param withDep only for english
	 * @throws IOException
	 * @throws ParseException 
	 */
	public static void processQAPair_Parallel(String inpath, String outpath, boolean withDep, boolean mergeEntity,int numThreads,int maxNumPassage, String language)throws IOException, ParseException{
		JSONObject dataset;
		try (BufferedReader inFile = IOUtils.build_UTF8_InputStream(inpath)) {
			JSONParser parser = new JSONParser();
			dataset = (JSONObject) parser.parse(inFile);
		}
		List<JSONObject> allQuestions = new ArrayList<>();
		JSONArray data = (JSONArray)dataset.get("questions");
		Iterator<JSONObject> questionIter = data.iterator();
		while(questionIter.hasNext()){
			JSONObject question = questionIter.next();
			allQuestions.add(question);
		}
		
		System.out.println("Number of questions: "+allQuestions.size());
		System.out.println("Current available processors: "+ numThreads);
		System.out.flush();
		int batchSize = NumUtils.upperBound(((float)allQuestions.size())/numThreads);
		WorkQueue wq = new WorkQueue(numThreads);
		for(int i=0;i<numThreads;i++){
			int start = i*batchSize;
			if(start>=allQuestions.size()) continue;
			int end = start + batchSize;
			if(end>allQuestions.size()) end = allQuestions.size();
			int fend = end;
			int curBatch = i;
			wq.execute(new Runnable(){
				public void run() {
					StanfordCoreNLP pipeline = null;
					if(language.equals("zh")){
						System.out.println("Process with Chinese pipeline");
						pipeline =ProcessWithCoreNLP.createChinesePipeline();
					}else if(withDep){
						pipeline= new StanfordCoreNLP(PropertiesUtils.asProperties(
								"annotators", "tokenize, ssplit, pos, lemma, ner, depparse,mention,coref",
								"tokenize.language", "en",
								"depparse.model", "edu/stanford/nlp/models/parser/nndep/english_UD.gz"));
					}else{
						pipeline= new StanfordCoreNLP(PropertiesUtils.asProperties(
								"annotators", "tokenize, ssplit, pos, lemma, ner ",
								"tokenize.language", "en"));
					}
					
					for(int j=start;j< fend;j++){
						JSONObject question = allQuestions.get(j);
						String questionText = (String)question.get("text");
						// Unlike processFactoidParallel, this method leaves the passages in place
						// and gives each one its own annotations instead of one combined graph.
						JSONObject questionAnnotations =ProcessSQuADWithDependency.process(questionText, pipeline, false);
						question.put("annotations",questionAnnotations);
						
						//process passage
						JSONArray passages = (JSONArray)question.get("passages");
						Iterator<JSONObject> passageIter =passages.iterator();
						int num_passage = 0;
						String rawPassage = "";
						while(passageIter.hasNext()){
							JSONObject passage = passageIter.next();
							String passageText = (String)passage.get("text");
							// Empty passages are skipped and keep no "annotations" key.
							if(passageText.isEmpty()) continue;
							JSONObject passageAnnotations =ProcessSQuADWithDependency.process(passageText, pipeline, false);
							passage.put("annotations", passageAnnotations);
						}
					}
				}
			});
		}
		wq.finishWork();
		//output file	
		try (BufferedWriter file = IOUtils.build_UTF8_OutputStream(outpath)) {
			file.write(dataset.toJSONString());
		}
	}
	
	/**
	 * Re-annotates the passage text stored in each question's passageGraph.raw_text, so the input
	 * must already carry passageGraph objects with that key. Unlike the other two methods, it
	 * passes withDep on to ProcessSQuADWithDependency.process.
	 */
	public static void processPassageGraphParallel(String inpath, String outpath, boolean withDep, boolean mergeEntity,int numThreads,int maxNumPassage, String language)throws IOException, ParseException{
		JSONObject dataset;
		try (BufferedReader inFile = IOUtils.build_UTF8_InputStream(inpath)) {
			JSONParser parser = new JSONParser();
			dataset = (JSONObject) parser.parse(inFile);
		}
		List<JSONObject> allQuestions = new ArrayList<>();
		JSONArray data = (JSONArray)dataset.get("questions");
		Iterator<JSONObject> questionIter = data.iterator();
		while(questionIter.hasNext()){
			JSONObject question = questionIter.next();
			allQuestions.add(question);
		}
		
		System.out.println("Number of questions: "+allQuestions.size());
		System.out.println("Current available processors: "+ numThreads);
		System.out.flush();
		
		int batchSize = NumUtils.upperBound(((float)allQuestions.size())/numThreads);
		WorkQueue wq = new WorkQueue(numThreads);
		for(int i=0;i<numThreads;i++){
			int start = i*batchSize;
			if(start>=allQuestions.size()) continue;
			int end = start + batchSize;
			if(end>allQuestions.size()) end = allQuestions.size();
			int fend = end;
			int curBatch = i;
			wq.execute(new Runnable(){
				public void run() {
					StanfordCoreNLP pipeline = null;
					if(language.equals("zh")){
						System.out.println("Process with Chinese pipeline");
						pipeline =ProcessWithCoreNLP.createChinesePipeline();
					}else if(withDep){
						pipeline= new StanfordCoreNLP(PropertiesUtils.asProperties(
								"annotators", "tokenize, ssplit, pos, lemma, ner, depparse,mention,coref",
								"tokenize.language", "en",
								"depparse.model", "edu/stanford/nlp/models/parser/nndep/english_UD.gz"));
					}else{
						pipeline= new StanfordCoreNLP(PropertiesUtils.asProperties(
								"annotators", "tokenize, ssplit, pos, lemma, ner ",
								"tokenize.language", "en"));
					}
					
					for(int j=start;j< fend;j++){
						JSONObject question = allQuestions.get(j);
						String questionText = (String)question.get("text");
						//get passage graph
						String passageText = (String)((JSONObject)question.get("passageGraph")).get("raw_text");
						JSONObject passageGraph =ProcessSQuADWithDependency.process(passageText, pipeline, withDep);
						// raw_text is copied onto the new graph, so the output can be fed to this
						// method again.
						passageGraph.put("raw_text", passageText);
						question.put("passageGraph", passageGraph);
					}
				}
			});
		}
		wq.finishWork();
		//output file
		try (BufferedWriter file = IOUtils.build_UTF8_OutputStream(outpath)) {
			file.write(dataset.toJSONString());
		}
	}

	/**
	 * These fields are filled by args4j in main, and the defaults apply when a flag is absent.
	 */
	@Option(name = "-in" , usage=".")
	String inPath;
	@Option(name = "-out" , usage=".")
	String outPath;
	@Option(name = "-lang" , usage=".")
	String language = "en";
	@Option(name = "-withDep" , usage=".")
	boolean withDep = false;
	@Option(name = "-mergeEntity" , usage=".")
	boolean mergeEntity = false;
	/**
	 * numThreads sets both the number of batches and the number of pipelines built, one per batch.
	 */
	@Option(name = "-numThreads" , usage=".")
	int numThreads = 10;
	@Option(name = "-maxNumPassage" , usage=".")
	int maxNumPassage = 10;
	public static void main(String[] args) throws IOException, ParseException {
		PrepareFactoidJsonFile cmdOptions = new PrepareFactoidJsonFile();
		CmdLineParser cmdParser = new CmdLineParser(cmdOptions);
	    	try{
	    		cmdParser.parseArgument(args);
	    	}catch(CmdLineException e ){
	    		e.printStackTrace();
	    		System.out.println("---------------Prepare factoid json file---------------");
	    		System.out.println("Usages:");
	    		cmdParser.printUsage(System.out);
	    		System.out.println("----------------------------------------------------------------------");
	    		System.exit(-1);
	    	} 
			// language is passed on unchanged, so it must be exactly "zh" to select the Chinese
			// pipeline.
			processQAPair_Parallel(cmdOptions.inPath, cmdOptions.outPath, cmdOptions.withDep, cmdOptions.mergeEntity,cmdOptions.numThreads,cmdOptions.maxNumPassage,cmdOptions.language);
			System.out.println("DONE!");
			System.out.println("DONE!");
	}

}
