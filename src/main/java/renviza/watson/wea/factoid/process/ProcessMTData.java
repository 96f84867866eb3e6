/*
 * Parses a text file line by line with Stanford CoreNLP and writes one bracketed constituency tree
 * string per input line, in input order. parseOneFile reads every line into a Pair whose second
 * slot starts empty, then splits the list into contiguous batches handled by WorkQueue tasks. Each
 * task builds its own pipeline and stores processOneSentence's result in each Pair of its batch.
 * The file is written after finishWork, and main lowercases the -language value before passing it
 * on.
 */
package renviza.watson.wea.factoid.process;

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

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.simple.parser.ParseException;

import renviza.datastructure.Pair;
import renviza.threads.WorkQueue;
import renviza.util.IOUtils;
import renviza.util.NumUtils;

public class ProcessMTData {

	
	@Option(name = "-in" , usage=".")
	String inPath;
	@Option(name = "-out" , usage=".")
	String outPath;

	/**
	 * The pipeline must produce a tree for each sentence. Each tree loses its root node by taking
	 * child 0. One sentence returns that subtree's string, and several are joined under a single
	 * XX node; for example, sentences S1 and S2 give "(XX S1 S2)".
	 */
	public static String processOneSentence(String text , StanfordCoreNLP pipeline){
		  Annotation document = new Annotation(text);
		  pipeline.annotate(document);
		  List<CoreMap> sentences = document.get(CoreAnnotations.SentencesAnnotation.class);
		  List<String> words = new ArrayList<>(); 
		  List<String> trees = new ArrayList<>();
		  for(CoreMap sentence: sentences) {
		    for (CoreLabel token: sentence.get(CoreAnnotations.TokensAnnotation.class)) {
		      String word = token.get(CoreAnnotations.TextAnnotation.class);
		      words.add(word);
		    }
		    Tree tree = sentence.get(TreeCoreAnnotations.TreeAnnotation.class);
		    tree = tree.getChild(0);
		    trees.add(tree.toString());
		  }
		  // Text that yields no sentence, such as an empty line, gives an empty string
		  // here.
		  String treeString = trees.isEmpty() ? "" : trees.get(0);
		  //Combine multiple sentences under a single XX node
		  if(trees.size()>1){
			  treeString = "(XX "+ String.join(" ", trees)+")";
		  }
		  return treeString;
	  }
	
	public static void parseOneFile(String inpath, String outpath,int numThreads, String language) throws IOException{
		// Each result goes into its own Pair's second slot, so the output keeps the input line
		// order whatever order the tasks finish in.
		List<Pair<String,String>> instances = new ArrayList<>();
		BufferedReader inFile = IOUtils.build_UTF8_InputStream(inpath);
		String line = "";
		while((line=inFile.readLine())!=null){
			instances.add(new Pair<String,String>(line,""));
		}
		inFile.close();
		System.out.println("number of instances: "+ instances.size());
		System.out.println("Current available processors: "+ numThreads);
		System.out.flush();
		
				
		// Batches are contiguous index ranges of batchSize lines, with the last one clipped to the
		// line count. Threads whose start falls past the end get no task.
		int batchSize = NumUtils.upperBound(((float)instances.size())/numThreads);
		WorkQueue wq = new WorkQueue(numThreads);
		for(int i=0;i<numThreads;i++){
			int start = i*batchSize;
			if(start>=instances.size()) continue;
			int end = start + batchSize;
			if(end>instances.size()) end = instances.size();
			int fend = end;
			int curBatch = i;
			wq.execute(new Runnable(){
				public void run() {
					StanfordCoreNLP pipeline = null;
					// Only en, zh, es, ar, fr and de select a pipeline. English is configured
					// inline with a parse annotator, and the other languages load the named
					// per-language properties files.
					if(language.equals("en")){
						pipeline= new StanfordCoreNLP(PropertiesUtils.asProperties(
								"annotators", "tokenize, ssplit, pos,parse, lemma, ner, depparse,mention,coref",
								"tokenize.language", "en",
								"depparse.model", "edu/stanford/nlp/models/parser/nndep/english_UD.gz"));
					}else if(language.equals("zh")){
						pipeline= new StanfordCoreNLP("StanfordCoreNLP-chinese.properties");	
					}else if(language.equals("es")){
						pipeline= new StanfordCoreNLP("StanfordCoreNLP-spanish.properties");
					}else if(language.equals("ar")){
						pipeline= new StanfordCoreNLP("StanfordCoreNLP-arabic.properties");
					}
					else if(language.equals("fr")){
						pipeline= new StanfordCoreNLP("StanfordCoreNLP-french.properties");
					}else if(language.equals("de")){
						pipeline= new StanfordCoreNLP("StanfordCoreNLP-german.properties");
					}
					
					for(int j=start;j< fend;j++){
						Pair<String,String> instance = instances.get(j);
						String parseTree = processOneSentence(instance.getFirst(), pipeline);
						instance.setSecond(parseTree);
					}
				}
			});
		}
		wq.finishWork();
		// One output line is written per input line, so a line that yielded no sentence leaves a
		// blank line in the output.
		BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outpath);
		for(int i =0;i< instances.size();i++){
			outFile.write(instances.get(i).getSecond()+"\n");
		}
		outFile.close();
	}
	
	/**
	 * main lowercases this value, so "EN" or "Zh" match as well.
	 */
	@Option(name = "-numThreads" , usage=".")
	int numThreads = 16;
	@Option(name = "-language" , usage=".")
	String language = "en";

	public static void main(String[] args) throws IOException, ParseException {
		ProcessMTData cmdOptions = new ProcessMTData();
		CmdLineParser cmdParser = new CmdLineParser(cmdOptions);
	    	try{
	    		cmdParser.parseArgument(args);
	    	}catch(CmdLineException e ){
	    		e.printStackTrace();
	    		System.out.println("---------------Process Sentence Match File---------------");
	    		System.out.println("Usages:");
	    		cmdParser.printUsage(System.out);
	    		System.out.println("----------------------------------------------------------------------");
	    		System.exit(-1);
	    	} 
	    	parseOneFile(cmdOptions.inPath,cmdOptions.outPath,cmdOptions.numThreads,cmdOptions.language.toLowerCase());
			System.out.println("DONE!");
	}

}
