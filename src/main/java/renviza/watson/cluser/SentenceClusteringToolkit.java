/*
 * Clusters the text column of tab-separated lines with k-means over tf-idf bag-of-words vectors
 * and writes each kept input line back with its cluster id appended. main parses options into the
 * instance fields, then builds an IDF table and a frequency-limited vocabulary from the lowercased
 * sentences. It turns the sentences into DataPoints, clusters them with KMeansClusteringParallel
 * and labels each point with KMeans.assignmentStep. KMeans.distanceType is static shared state and
 * is set before clustering. With -debug, a second file groups sentences under
 * "############id############" headers, the layout that SentenceClusteringAnalysisToolkit.main1
 * reads.
 */
package renviza.watson.cluser;

import org.kohsuke.args4j.CmdLineException;
import org.kohsuke.args4j.CmdLineParser;
import org.kohsuke.args4j.Option;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import renviza.datastructure.Indexer;
import renviza.datastructure.SortAlgorithm;
import renviza.util.IOUtils;
import renviza.watson.cluser.algorithm.DataPoint;
import renviza.watson.cluser.algorithm.KMeans;
import renviza.watson.cluser.algorithm.Sentence2DataPoint;

public class SentenceClusteringToolkit {
	@Option(name = "-in", usage = "path for the input file.", required = true)
	public String inpath = null;
	
	@Option(name = "-out", usage = "path for the out file.", required = true)
	public String outpath = null;
	
	@Option(name = "-k", usage = "Specify number of clusters. (Default: 100)", required = true)
	public int clusterSize = 100;
	
	@Option(name = "-wordSize", usage = "Set the size of vocabulary, words are ranked by frequency and only the top-N words are kept.")
	public int wordSize = 100000;
	
	@Option(name = "-iteration", usage = "Number of clustering iteations.")
	public int iterations = -1;
	
	@Option(name = "-debug", usage = "Whether to output the debug file.")
	public boolean debug = false;

	public static void main(String[] args) throws IOException, ClassNotFoundException{
		
		SentenceClusteringToolkit cmdOptions  = new SentenceClusteringToolkit();
		CmdLineParser cmdParser = new CmdLineParser(cmdOptions);
		try {
			cmdParser.parseArgument(args);
		} catch (CmdLineException e) {
			e.printStackTrace();
			System.out.println("---------------Sentence Clustering Toolkit---------------");
			System.out.println("Usages:");
			cmdParser.printUsage(System.out);
			System.out.println("----------------------------------------------------------------------");			
			System.exit(-1);
		}		
		
		System.out.print("Reading sentences ... ");
		BufferedReader inFile = IOUtils.build_UTF8_InputStream(cmdOptions.inpath);
		
		List<String> allLines = new ArrayList<>();
		List<String> sentences = new ArrayList<>();
		String line = "";
		while((line=inFile.readLine())!=null){
			// Trim runs before the tab check, so a line whose only tab is leading or trailing
			// loses it and is skipped; for example "label\t" becomes "label".
			line = line.trim();
			if(!line.contains("\t")) continue;
			// allLines and sentences grow together, which keeps index i of both tied to the same
			// input line for the output loop below.
			allLines.add(line);
			String[] items = line.split("\t");
			// The second column is the sentence; any further columns stay only in allLines and
			// reach the output unchanged.
			String sentence = items[1].toLowerCase();
			sentences.add(sentence);
		}
		inFile.close();	
		System.out.println("DONE!");
		System.out.println("Number of sentences is "+sentences.size());

		

		
		System.out.print("Building idf table ... ");
		Map<String, Double> IDFScoreTable  = ClusterExperiment.collectIDFTable(sentences);			
		System.out.println("DONE!");
		
		System.out.print("Collecting vocabulary ... ");
		
		// Counts word frequencies; splitting an empty sentence on whitespace yields one empty
		// token, and that token is counted too.
		Map<String, Integer> wordCountMap  = new TreeMap<>();
		for(String sentence:sentences){
			String[] words = sentence.split("\\s+");
			for(String word:words){
				int count = 0;
				if(wordCountMap.containsKey(word)){
					count = wordCountMap.get(word);
				}
				wordCountMap.put(word, count+1);
			}
		}
		List<String> allWords = new ArrayList<>(wordCountMap.keySet().size());
		List<Double> wordCounts = new ArrayList<>(wordCountMap.keySet().size());
		for(String word:wordCountMap.keySet()){
			int count = wordCountMap.get(word);			
			allWords.add(word);
			wordCounts.add((double)count);
		}
		// The paired sort reorders allWords together with wordCounts, and the vocabulary takes the
		// first wordSize words of that order (100000 unless -wordSize is given).
		SortAlgorithm.BubbleSort(wordCounts, allWords);
		
		
		
		int maxSize = cmdOptions.wordSize;
		Indexer<String> vocabulary = new Indexer<>();
		for(int i=0; i<maxSize && i<allWords.size(); i++){
			vocabulary.add(allWords.get(i));
		}
		System.out.println("DONE!");

		
		
		
		
		System.out.print("Transform sentences into data points ... ");
		List<DataPoint> points = new ArrayList<>();
		for(String sentence:sentences){
			DataPoint point = Sentence2DataPoint.BagOfWordPoint(sentence, vocabulary, "tfidf", IDFScoreTable, null);
			points.add(point);
		}
		System.out.println("DONE!");
		
		
		
		
		// A negative -iteration, the default, becomes the processor count, which main then reports
		// as the number of initial points.
		if(cmdOptions.iterations<0){
			cmdOptions.iterations = Runtime.getRuntime().availableProcessors();
		}
		
		System.out.println("Start clustering with "+cmdOptions.iterations+" initial points.");

		
		KMeans.distanceType = "euclidean";

		boolean useKMeansPP = true;
		boolean useEpsilon = true;
		DataPoint[] centroids = KMeans.KMeansClusteringParallel(points, cmdOptions.clusterSize, cmdOptions.iterations, useKMeansPP, useEpsilon);
		

		System.out.print("Labeling ... ");
		
		List<Integer> assignment = KMeans.assignmentStep(points, centroids);
		BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(cmdOptions.outpath);
		// Pairs allLines.get(i) with assignment.get(i), so it relies on the assignment list
		// following the order of points. For example, "sports\tgreat match" placed in cluster 7 is
		// written as "sports\tgreat match\t7".
		for(int i=0; i<assignment.size(); i++){
			outFile.write(allLines.get(i)+"\t"+assignment.get(i)+"\n");
		}
		outFile.close();
		System.out.println("DONE!");
		
		
		if(cmdOptions.debug){
			// Groups the lowercased sentences by cluster id in ascending order, keeping input
			// order within a group; each group ends with a blank line.
			Map<Integer, List<String>> cluster_sentences_map = new TreeMap<>();
			for(int i=0; i<assignment.size(); i++){
				Integer clusterLabel = assignment.get(i);
				List<String> cur_sentences = null;
				if(cluster_sentences_map.containsKey(clusterLabel)){
					cur_sentences = cluster_sentences_map.get(clusterLabel);
				}else{
					cur_sentences = new ArrayList<>();
				}
				cur_sentences.add(sentences.get(i));
				cluster_sentences_map.put(clusterLabel, cur_sentences);	
			}
			BufferedWriter debugFile = IOUtils.build_UTF8_OutputStream(cmdOptions.outpath+".debug");
			for(Integer clusterLabel:cluster_sentences_map.keySet()){
				List<String> cur_sentences = cluster_sentences_map.get(clusterLabel);
				debugFile.write("############"+clusterLabel+"############\n");
				for(String cur_sentence:cur_sentences){
					debugFile.write(cur_sentence + "\n");
				}
				debugFile.write("\n");
			}
			debugFile.close();
		}

	}

}
