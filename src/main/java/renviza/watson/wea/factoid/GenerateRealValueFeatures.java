/*
 * Turns candidate answer files into real-valued feature lines: for every answer of every question
 * it builds a vector from word-vector alignment in both directions plus an IDF-weighted overlap
 * score, then appends that vector to the answer's fourth tab field. main loads an IDF table, a
 * stop-word set and word2vec vectors, then calls generateFeatures on each colon-separated dev path
 * and writes path + ".features". generateFeatures splits the questions into contiguous batches on
 * a work queue, gathers results behind a semaphore and writes them only after finishWork returns.
 * buildScaler and dumpOutScaleFeatures form a separate step: the first learns scaling from a
 * training file's feature field, the second rewrites another file with scaled features.
 */
package renviza.watson.wea.factoid;

import org.kohsuke.args4j.CmdLineException;
import org.kohsuke.args4j.CmdLineParser;
import org.kohsuke.args4j.Option;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Semaphore;

import renviza.datastructure.Pair;
import renviza.datastructure.Triple;
import renviza.threads.WorkQueue;
import renviza.util.IOUtils;
import renviza.util.NumUtils;
import renviza.watson.WordVectorAligner;
import renviza.watson.WordVectorQuestionAnswerRanker;
import renviza.watson.cluser.algorithm.Sentence2DataPoint;
import renviza.watson.wea.ScaleValues;
import renviza.watson.wea.common.ExternalResourceReader;

public class GenerateRealValueFeatures {
	/**
	 * The result holds the forward alignment values, then the reverse alignment values, then one
	 * overlap score. Both texts are lowercased and split on whitespace, so word positions here
	 * line up with the positions in counts.
	 */
	static public List<Double> calFeatureVector(String questionText, String answerText, WordVectorAligner wordvec, Map<String, Double> IDFScoreTable, Set<String> ignoreWordsSet) {
		String[] qWords = questionText.toLowerCase().split("\\s+");
		String[] rqWords = answerText.toLowerCase().split("\\s+");

		// align question words against answer words
		Pair<List<Double>, String> forwardPair = WordVectorQuestionAnswerRanker.alignQAPair(qWords, rqWords, wordvec, IDFScoreTable, ignoreWordsSet);

		// align answer words against question words
		Pair<List<Double>, String> reversePair = WordVectorQuestionAnswerRanker.alignQAPair(rqWords, qWords, wordvec, IDFScoreTable, ignoreWordsSet);

		// counts is read by question-word position in the loop below, so it must hold at least
		// qWords.length entries.
		List<Integer> counts = wordvec.countRelevenctWords(qWords, rqWords, ignoreWordsSet);

		// a special feature
		double score = 0.0;
		double contentWords = 0.0;
		// Ignored words add to neither the numerator nor contentWords. Example: two kept words
		// with IDF 2.0 and 1.0 and counts 1 and 0 give a score of 2.0 / 3.0.
		for (int i = 0; i < qWords.length; i++) {
			String word = qWords[i];
			if (ignoreWordsSet != null && ignoreWordsSet.contains(word))
				continue;

			double wordWeight = ExternalResourceReader.getIDFScore(word, IDFScoreTable);

			contentWords += wordWeight;

			score += counts.get(i) * wordWeight;
		}
		// When every question word is ignored, this is 0.0 / 0.0, which gives NaN; the check below
		// resets it to 0.
		score /= contentWords;

		if (Double.isNaN(score))
			score = 0.0;

		// the final feature vector
		List<Double> fv = new ArrayList<Double>();

		fv.addAll(forwardPair.getFirst());
		fv.addAll(reversePair.getFirst());

		fv.add(score);

		return fv;
	}
	
	/**
	 * Splits the question words that have vectors into those found verbatim in the answer and
	 * those not, and returns the IDF-weighted mean vector of each group, covered first, for 2 ×
	 * dimension values. Ignored words and words missing from the vector model are dropped, and
	 * without an IDF table each word weighs 1.0.
	 */
	static public List<Double> calCoveredVector(String questionText, String answerText, WordVectorAligner wordvec, Map<String, Double> IDFScoreTable, Set<String> ignoreWordsSet) {
		String[] words = questionText.toLowerCase().split("\\s+");
		List<String> answerWords = Arrays.asList(answerText.toLowerCase().split("\\s+")); 

		List<float[]> coveredVectors = new ArrayList<float[]>(words.length);
		List<Double> coveredIdfScores = new ArrayList<Double>(words.length);
		
		List<float[]> uncoveredVectors = new ArrayList<float[]>(words.length);
		List<Double> uncoveredIdfScores = new ArrayList<Double>(words.length);
		
		for (String word : words) {
			if (ignoreWordsSet != null && ignoreWordsSet.contains(word))
				continue;
			
			if (!wordvec.containWord(word))
				continue;
			
			double idfScore = 1.0;
			if (IDFScoreTable != null)
				idfScore = ExternalResourceReader.getIDFScore(word, IDFScoreTable);
			
			// This is an exact token match against the lowercased, whitespace-split answer; a
			// question word that repeats is added once for each occurrence.
			if (answerWords.contains(word)) {
				coveredVectors.add(wordvec.getVector(word));
				coveredIdfScores.add(idfScore);
			}
			else {
				uncoveredVectors.add(wordvec.getVector(word));
				uncoveredIdfScores.add(idfScore);
			}
		}
		
		// the covered vector
		double[] coveredAverageVector = new double[wordvec.getDimension()];
		Arrays.fill(coveredAverageVector, 0.0);
		
		double idfTotal = 0.0;
		for (int k = 0; k < coveredVectors.size(); k++) {
			float[] vector = coveredVectors.get(k);
			double idfScore = coveredIdfScores.get(k);

			idfTotal += idfScore;
			
			for (int i = 0; i < vector.length; i++) {
				coveredAverageVector[i] += idfScore * vector[i];
			}
		}
		
		// An empty group leaves the total at 0, so its mean stays all zeros instead of dividing by
		// zero. Example: covered vectors [1,2] with IDF 3 and [3,0] with IDF 1 give [(3+3)/4,
		// (6+0)/4] = [1.5, 1.5].
		if (idfTotal != 0.0) {
			for (int i = 0; i < coveredAverageVector.length; i++) {
				coveredAverageVector[i] /= idfTotal;
			}
		}
		
		// the uncovered vector
		double[] uncoveredAverageVector = new double[wordvec.getDimension()];
		Arrays.fill(uncoveredAverageVector, 0.0);
		
		// The total is reset because the variable is reused for the second group.
		idfTotal = 0.0;
		for (int k = 0; k < uncoveredVectors.size(); k++) {
			float[] vector = uncoveredVectors.get(k);
			double idfScore = uncoveredIdfScores.get(k);

			idfTotal += idfScore;
			
			for (int i = 0; i < vector.length; i++) {
				uncoveredAverageVector[i] += idfScore * vector[i];
			}
		}
		
		if (idfTotal != 0.0) {
			for (int i = 0; i < uncoveredAverageVector.length; i++) {
				uncoveredAverageVector[i] /= idfTotal;
			}
		}
	
		
		List<Double> features = new ArrayList<Double>(wordvec.getDimension() * 2);
		
		for (double value : coveredAverageVector) {
			features.add(value);
		}
		
		for (double value : uncoveredAverageVector) {
			features.add(value);
		}
		
		return features;
	}

	/**
	 * Returns the chunk's sentence vector minus the question's, element by element. The loop runs
	 * over the chunk vector's length, so both vectors from Sentence2DataPoint must have the same
	 * size.
	 */
	static public List<Double> chunkDiffVector(String questionText, String chunk, WordVectorAligner wordvec, Map<String, Double> IDFScoreTable, Set<String> ignoreWordsSet) {
		double[] questionVector = Sentence2DataPoint.getSentenceVector(questionText, wordvec, IDFScoreTable, ignoreWordsSet).getValues();
		double[] chunkVector = Sentence2DataPoint.getSentenceVector(chunk, wordvec, IDFScoreTable, ignoreWordsSet).getValues();
		
		for (int i = 0; i < chunkVector.length; i++)
			chunkVector[i] -= questionVector[i];
		
		List<Double> features = new ArrayList<>();
		
		for (double value : chunkVector)
			features.add(value);
		
		return features;
	}
	
	static public void generateFeatures(String inpath, String outpath, final WordVectorAligner wordvec, final Map<String, Double> IDFScoreTable, final Set<String> ignoreWordsSet) throws IOException {
		final List<Pair<String, List<String>>> candidates = AnswerChunkErrorAnalysis.readCandidates(inpath);
		
	    int numThreads = Runtime.getRuntime().availableProcessors();
	    System.out.println("Current available processors: " + numThreads);

	    // Thread i takes the slice from i * batchSize; slices that start past the end are skipped
	    // and the last one is clipped to the list size. Example: with 10 candidates and a
	    // batchSize of 3, the slices are 0–3, 3–6, 6–9 and 9–10.
	    int batchSize = NumUtils.upperBound((float)candidates.size() / numThreads);
	    
	    // The single permit lets only one thread at a time add to the shared ArrayList, which is
	    // not synchronised. Entries land in the order threads finish, not in input order.
	    final Semaphore sem = new Semaphore(1);
	    WorkQueue wq = new WorkQueue(numThreads);

	    final List<Triple<String, List<String>, List<String>>> results = new ArrayList<Triple<String, List<String>,  List<String>>>(candidates.size());
	    
	    for (int i = 0; i < numThreads; i++) {
	       final int start = i * batchSize;
	       if (start >= candidates.size())
	    	   continue;
	       
	       int end = start + batchSize;
	        if (end > candidates.size())
	        	end = candidates.size();
	        final int fend = end;
	        
	        wq.execute(new Runnable() {
	            public void run() {
	            	for (int k = start; k < fend; k++) {
	            		Pair<String, List<String>> pair = candidates.get(k);
	            		
	            		String questionLine = pair.getFirst();
	            		List<String> answerLines = pair.getSecond();
	            		
	            		List<String> features = new ArrayList<>();
	            		// The question text is the first tab field of the question line, and the
	            		// answer text is field 1 of each answer line.
	            		String questionText = questionLine.split("\t")[0];

	            		for (String answerLine : answerLines) {
	            			String[] items = answerLine.split("\t");
	            			String answerText = items[1];
	            			
		            		List<Double> curFeatures = calFeatureVector(questionText, answerText, wordvec, IDFScoreTable, ignoreWordsSet);
		            		
		            		String chunk = items[4];
		            		
		            		String featureString = "";
		            		for (Double feature : curFeatures)
		            			featureString = featureString + " " + feature;
		            		// Each answer yields one space-joined string in calFeatureVector's
		            		// order, so list index i matches answerLines index i when the file is
		            		// written.
		            		features.add(featureString.trim());
	            		}
	            		
	            		try {
	            			sem.acquire();
	                        results.add(new Triple<String, List<String>, List<String>>(questionLine, answerLines, features));                	
	            		} catch (InterruptedException e) {
	            			e.printStackTrace();
	            		}
	            		sem.release();
	            	}
	                     
	            }
	        });
	    }

	    wq.finishWork();
	    
	    dumpOutInstances1(results, outpath);
	}
	
	/**
	 * Writes each question line, then its answer lines with the i-th feature string added to field
	 * 3, then a blank line that separates questions.
	 */
	static public void dumpOutInstances1(List<Triple<String, List<String>, List<String>>> results, String outpath) throws IOException {
		BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outpath);
		
		for (Triple<String, List<String>, List<String>> instance : results) {
			String questionLine = instance.getFirst();
			List<String> answerLines = instance.getSecond(); 
			List<String> features = instance.getThird();
			
			outFile.write(questionLine + "\n");
            
            for (int i = 0; i < answerLines.size(); i++) {
            	String[] items = answerLines.get(i).split("\t");
            	// trim drops the joining space when field 3 is empty: an empty field with features
            	// "0.5 0.2" becomes "0.5 0.2".
            	items[3] = (items[3] + " " + features.get(i)).trim();
            	
            	if (items[3] == null)
            		items[3] = "     ";
            	
            	outFile.write(String.join("\t", items) + "\n");
            }
            outFile.write("\n");
		}
		
		outFile.close();
	}
	
	/**
	 * Same layout as dumpOutInstances1, except that field 3 is replaced by the feature string
	 * instead of extended.
	 */
	static public void dumpOutInstances(List<Triple<String, List<String>, List<String>>> results, String outpath) throws IOException {
		BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outpath);
		
		for (Triple<String, List<String>, List<String>> instance : results) {
			String questionLine = instance.getFirst();
			List<String> answerLines = instance.getSecond(); 
			List<String> features = instance.getThird();
			
			outFile.write(questionLine + "\n");
            
            for (int i = 0; i < answerLines.size(); i++) {
            	String[] items = answerLines.get(i).split("\t");
            	items[3] = features.get(i).trim();
            	
            	if (items[3] == null)
            		items[3] = "     ";
            	
            	outFile.write(String.join("\t", items) + "\n");
            }
            outFile.write("\n");
		}
		
		outFile.close();
	}
	
	/**
	 * Reads field 3 of every answer, scales each question's list with sv and writes the file with
	 * field 3 replaced. Passing in the scaler built by buildScaler applies the training file's
	 * scaling to this file.
	 */
	static public void dumpOutScaleFeatures(String inpath, String outpath, ScaleValues sv) throws IOException {
		List<Pair<String, List<String>>> questions = AnswerChunkErrorAnalysis.readCandidates(inpath);
		List<Triple<String, List<String>, List<String>>> results = new ArrayList<Triple<String, List<String>, List<String>>>();
		
		for (Pair<String, List<String>> question : questions) {
			String questionText = question.getFirst();
			List<String> answers = question.getSecond();
			
			List<String> features = new ArrayList<>(answers.size());
			for (String answer : answers) {
				String feature = answer.split("\t")[3];
				features.add(feature);
			}

			// scale the features
			features = sv.scale(features);
			results.add(new Triple<String, List<String>, List<String>>(questionText, answers, features));
		}
		
		dumpOutInstances(results, outpath);
	}
	
	/**
	 * Gathers the field-3 feature string of every answer across all training questions into one
	 * list, from which ScaleValues collects its scaling information.
	 */
	static public ScaleValues buildScaler(String trainPath) throws IOException {
		List<Pair<String, List<String>>> trainQuestions = AnswerChunkErrorAnalysis.readCandidates(trainPath);
		
		List<String> trainInstances = new ArrayList<>();
		for (Pair<String, List<String>> trainQuestion : trainQuestions) {
			List<String> answers = trainQuestion.getSecond();
			
			for (String answer : answers) {
				String feature = answer.split("\t")[3];
				trainInstances.add(feature);
			}
		}
		
		ScaleValues sv = new ScaleValues();
		sv.collectInformationForScale(trainInstances);
		
		return sv;
	}
	
	/**
	 * Option fields are filled by args4j from the command line; -dev may list several files
	 * separated by colons.
	 */
	@Option(name = "-dev", required = true)
	String devPaths = null;

	@Option(name = "-stop", required = true)
	String stopWordListPath = "/nls/p/1193/ws/ws/watson/wea_data/common/en.spont";

	@Option(name = "-wordvec", required = true)
	String wordVecPath = "/nls/p/1172/ws2/qa/wordvec/wordvec.bin";

	@Option(name = "-idf", required = true)
	String IDFTablePath = "/nls/p/1193/ws/ws/watson/wea_data/competition4/preprocessed/IDF/combine.idf";

	public static void main(String[] args) throws IOException {
		GenerateRealValueFeatures cmdOptions = new GenerateRealValueFeatures();
		CmdLineParser cmdParser = new CmdLineParser(cmdOptions);
		try {
			cmdParser.parseArgument(args);
		} catch (CmdLineException e) {
			e.printStackTrace();
			System.out.println("---------------GenerateRealValueFeatures ---------------");
			System.out.println("Usages:");
			cmdParser.printUsage(System.out);
			System.out.println("----------------------------------------------------------------------");
			System.exit(-1);
		}

		// ////// Load resources	
		System.out.print("Loading word IDF table ... ");
		Map<String, Double> IDFScoreTable = ExternalResourceReader.readIDFTable(cmdOptions.IDFTablePath);
		System.out.println("DONE!");

		System.out.print("Loading ignore words table ... ");
		Set<String> ignoreWordsSet = ExternalResourceReader.readStopWordsSet(cmdOptions.stopWordListPath);
		System.out.print(ignoreWordsSet.size());
		System.out.println(" DONE!");

		WordVectorAligner wordvec = null;
		String wordVecType = "word2vec";
		System.out.print("Loading word vector ... ");
		wordvec = new WordVectorAligner(cmdOptions.wordVecPath, wordVecType);
		System.out.print(wordvec.getWordSize());
		System.out.println(" DONE!");
		
		// Each dev file gets its own output named by appending ".features" to its path.
		String[] paths = cmdOptions.devPaths.split(":");
		for (String path : paths) {
			System.out.print("Generating features for " + path);
			generateFeatures(path, path + ".features", wordvec, IDFScoreTable, ignoreWordsSet);
			System.out.println(" DONE!");
		}
	}
}
