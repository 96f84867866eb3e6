/*
 * Clusters lines of text with k-means over tf-idf bag-of-words vectors. For every line it writes
 * the nearest and second-nearest cluster plus a representative sentence for that second cluster,
 * grouped by nearest cluster. main parses options into the instance fields, reads and lowercases
 * the lines, builds an IDF table and a frequency-limited vocabulary, and turns each line into a
 * DataPoint. It then runs KMeansClusteringParallel and ranks the centroids for each point.
 * KMeans.distanceType is static shared state: it is set before clustering and passed to every
 * later distance call, so labeling measures distance the same way.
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

public class SentenceClusteringAnalysisToolkit {
	/**
	 * Copies non-empty lines until the 51st line that starts with the marker. The output therefore
	 * holds any text before the first marker plus the first 50 clusters of a file in the
	 * "############id############" layout that SentenceClusteringToolkit writes. Marker lines and
	 * blank lines are not copied.
	 */
	public static void main1(String[] args) throws IOException{
		String inpath = "/5mb/e/qaRanker01/example_client/cluster/result.cluster.200.debug";
		String outpath = "/5mb/e/qaRanker01/example_client/cluster/sample.txt";
		BufferedReader inFile = IOUtils.build_UTF8_InputStream(inpath);
		BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outpath);
		String line = "";
		int total = 0;
		while((line=inFile.readLine())!=null){
			if(line.startsWith("############")){
				total++;
				if(total>50){
					break;
				}
			}else if(!line.equals("")){
				outFile.write(line+"\n");
			}
		}		
		inFile.close();
		outFile.close();
		System.out.println("DONE!");
	}	
	
	@Option(name = "-in", usage = "path for the input file.", required = true)
	public String inpath = null;
	
	@Option(name = "-out", usage = "path for the out file.", required = true)
	public String outpath = null;
	
	@Option(name = "-k", usage = "Specify number of clusters. (Default: 100)", required = true)
	public int clusterSize = 100;
	
	@Option(name = "-wordSize", usage = "Set the size of vocabulary, words are ranked by frequency and only the top-N words are kept.")
	public int wordSize = 1000000;
	
	/**
	 * A negative value, the default, makes main replace it with the number of available
	 * processors.
	 */
	@Option(name = "-iteration", usage = "Number of clustering iteations.")
	public int iterations = -1;
	
	@Option(name = "-debug", usage = "Whether to output the debug file.")
	public boolean debug = false;

	public static void main(String[] args) throws IOException, ClassNotFoundException{
		
		SentenceClusteringAnalysisToolkit cmdOptions  = new SentenceClusteringAnalysisToolkit();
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
		
		List<String> sentences = new ArrayList<>();
		String line = "";
		while((line=inFile.readLine())!=null){
			// Every line becomes a sentence, blank ones included, so the indexes of sentences,
			// points and both assignment lists line up with input line order.
			String sentence = line.trim().toLowerCase();
			sentences.add(sentence);
		}
		inFile.close();	
		System.out.println("DONE!");
		System.out.println("Number of sentences is "+sentences.size());

		
		System.out.print("Building idf table ... ");
		Map<String, Double> IDFScoreTable  = ClusterExperiment.collectIDFTable(sentences);			
		System.out.println("DONE!");
		
		System.out.print("Collecting vocabulary ... ");
		
		Map<String, Integer> wordCountMap  = new TreeMap<>();
		for(String sentence:sentences){
			// A blank sentence splits to a single empty token, which is then counted like a word.
			// Example: "a b a" adds 2 to the count of a and 1 to the count of b.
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
		// The paired sort reorders allWords together with wordCounts, and the vocabulary below
		// takes the first wordSize words of that order.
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
		
		
		
		
		if(cmdOptions.iterations<0){
			cmdOptions.iterations = Runtime.getRuntime().availableProcessors();
		}
		
		System.out.println("Start clustering with "+cmdOptions.iterations+" initial points.");

		
		// Set before clustering because KMeans reads this static field; the labeling below passes
		// the same value to distance.
		KMeans.distanceType = "euclidean";
		boolean useKMeansPP = true;
		boolean useEpsilon = true;
		DataPoint[] centroids = KMeans.KMeansClusteringParallel(points, cmdOptions.clusterSize, cmdOptions.iterations, useKMeansPP, useEpsilon);
		

		System.out.print("Labeling ... ");
		
		List<Integer> firstAssignment = new ArrayList<>();		
		List<Integer> secondAssignment = new ArrayList<>();
		
		for(int i=0; i<points.size(); i++){
			List<Integer> clusters = new ArrayList<>();
			List<Double> distances = new ArrayList<>();
			for(int j=0; j<centroids.length; j++){
				double cur_distance = points.get(i).distance(centroids[j], KMeans.distanceType);
				clusters.add(j);
				distances.add(cur_distance);
			}
			// clusters is reordered along with distances, and positions 0 and 1 are then read as
			// the first and second choice, so get(1) needs at least two centroids.
			SortAlgorithm.BubbleSort(distances, clusters, false);
			firstAssignment.add(clusters.get(0));
			secondAssignment.add(clusters.get(1));
		}
		
		// For each cluster j the representative is the closest point whose first assignment is j;
		// a cluster that no point chose first keeps the empty string.
		Map<Integer, String> centroidSentences = new TreeMap<>();
		for(int j=0; j<centroids.length; j++){
			String minSentence = "";
			Double minValue = Double.POSITIVE_INFINITY;
			for(int i=0; i<points.size(); i++){
				if(firstAssignment.get(i)==j){
					double cur_distance = points.get(i).distance(centroids[j], KMeans.distanceType);
					if(cur_distance<minValue){
						minValue = cur_distance;
						minSentence = sentences.get(i);
					}
					
				}
			}
			centroidSentences.put(j, minSentence);
		}
		
		System.out.println("DONE!");
		Map<Integer, List<String>> cluster_sentences_map = new TreeMap<>();
		for(int i=0; i<points.size(); i++){
			Integer clusterLabel = firstAssignment.get(i);
			// Each output line holds the sentence, first cluster, second cluster and the
			// representative sentence of the second cluster, tab separated. Lines are written
			// grouped by first cluster in ascending order, keeping input order within a group.
			String outline = sentences.get(i)+"\t"+firstAssignment.get(i)+"\t"+secondAssignment.get(i) + "\t"+centroidSentences.get(secondAssignment.get(i));
			List<String> cur_sentences = null;
			if(cluster_sentences_map.containsKey(clusterLabel)){
				cur_sentences = cluster_sentences_map.get(clusterLabel);
			}else{
				cur_sentences = new ArrayList<>();
			}
			cur_sentences.add(outline);
			
			cluster_sentences_map.put(clusterLabel, cur_sentences);	
		}
		BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(cmdOptions.outpath);
		for(Integer clusterLabel:cluster_sentences_map.keySet()){
			List<String> cur_sentences = cluster_sentences_map.get(clusterLabel);
			for(String cur_sentence:cur_sentences){
				outFile.write(cur_sentence + "\n");
			}
		}
		outFile.close();
		System.out.println("DONE!");
	}

}
