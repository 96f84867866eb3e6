/*
 * Turns question and answer-candidate pairs into space-separated binary feature names built from
 * word alignments. generateFeatures reads candidate records and gives one batch per processor to a
 * WorkQueue. For each answer, its task calls calFeatureVector forward (question words against
 * answer) and backward (answer words against question). The tasks collect results in a shared list
 * guarded by a one-permit semaphore, so record order can differ from input order. dumpOutInstances
 * then appends each answer's features to its third tab field.
 */
package renviza.watson.wea.factoid;

import org.kohsuke.args4j.CmdLineException;
import org.kohsuke.args4j.CmdLineParser;
import org.kohsuke.args4j.Option;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Semaphore;

import renviza.datastructure.Pair;
import renviza.datastructure.Triple;
import renviza.threads.WorkQueue;
import renviza.util.IOUtils;
import renviza.util.NumUtils;
import renviza.util.StrUtils;
import renviza.watson.WordVectorAligner;
import renviza.watson.wea.common.ExternalResourceReader;

public class GenerateBinaryFeatures {

	/**
	 * Walks the first text from left to right, trying n-grams of length 4 down to 1 at each
	 * position. A matched n-gram emits match, distance and number features, and the walk jumps
	 * past its words. A missed n-gram emits MISS features, then the next shorter one is tried.
	 */
	public static List<String> calFeatureVector(
			String questionText, 
			String answerText, 
			WordVectorAligner wordvec,
			Map<String,Double> IDFScoreTable, 
			Set<String> ignoreWordsSet,
			String prefix){
		
		// Overwriting the parameter means alignSentence receives null and the ignore-word check
		// below never fires, so consecutive stays true.
		ignoreWordsSet = null;
		String[] qWords = questionText.toLowerCase().split("\\s+");
		String[] rqWords = answerText.toLowerCase().split("\\s+");
		
		// From its use below, the first list gives each questionText word an index into rqWords,
		// or -1 when the word is unaligned; the second list goes unused.
		Pair<List<Integer>,List<Double>> pair = wordvec.alignSentence(qWords, rqWords, ignoreWordsSet);
		List<Integer> alignedPoints = pair.getFirst();
		
		List<String> fv = new ArrayList<String>();
		
		// Tokens starting with "t_" mark chunk positions on each side; distance features are
		// measured to them.
		List<Integer> chunkPositions = new ArrayList<Integer>();
		for(int i = 0;i < rqWords.length;i++){
			if(rqWords[i].startsWith("t_")){
				chunkPositions.add(i);
			}
		}
		
		List<Integer> self_chunkPositions = new ArrayList<Integer>();
		for(int i = 0;i < qWords.length;i++){
			if(qWords[i].startsWith("t_")){
				self_chunkPositions.add(i);
			}
		}
		
		for(int i = 0;i < qWords.length;i++){
			
			for(int ngram = 4;ngram>0;ngram--){
				boolean matched = true;
				boolean exactMatched = true;
				boolean consecutive = true;
				boolean isNum = true;
				boolean containNum = false;
				// idf becomes the largest rounded IDF among the n-gram's words, with a floor of 1.
				// Weights 0.4 and 3.6 round to 0 and 4, giving 4.
				int idf  = 1;
				List<Integer> alignments = new ArrayList<Integer>(ngram);
				
				for(int j = 0;j < ngram;j++){
					
					// Near the end an n-gram is cut short but keeps its nominal length in feature
					// names. With 5 words, i=3 and ngram=4, only words 3 and 4 are checked.
					if(i+j >= qWords.length)
						break;
					
					String curWord = qWords[i+j];
					if(!StrUtils.isNum(curWord))
						isNum = false;
					
					if(NumUtils.containNum(curWord))
						containNum = true;
					
					if(ignoreWordsSet!=null && ignoreWordsSet.contains(curWord)){
						consecutive = false;
						break;
					}
					
					double wordWeight = ExternalResourceReader.getIDFScore(curWord, IDFScoreTable);
					int curidf = Math.round((float)wordWeight);
					if(curidf> idf){
						idf = curidf;
					}
					
					if(alignedPoints.get(i+j) == -1){
						matched = false;		
					}
					else{
						String alignedWord = rqWords[alignedPoints.get(i+j)];
						if(!alignedWord.equals(curWord))
							exactMatched = false;
					}
					alignments.add(alignedPoints.get(i+j));
				}
				
				// Backward unigrams emit nothing; skipping the jump is harmless because a unigram
				// advances i by 0.
				if(prefix.equals("backward") && ngram == 1)
					continue;
				
				if(!consecutive)
					continue;
				
				if(!self_chunkPositions.isEmpty() && matched){
					int dist = 10000;
					for(int chunkPosition:self_chunkPositions){
						int dist_start = Math.abs(chunkPosition - i);
						// The end position is clipped to the last word. Example: chunk at 7 and an
						// n-gram spanning 2 to 4 gives distances 5 and 3, so dist is 3. 10000 is a
						// start value above any real distance, and the result is capped at 20.
						int dist_end = Math.abs(chunkPosition - Math.min(i + ngram - 1, qWords.length - 1));
						if(dist > dist_start)
							dist = dist_start;
						if(dist> dist_end)
							dist = dist_end;
					}
					if(dist > 20)
						dist = 20;
					
					fv.add(prefix + "_selfDist_" + dist + "_" + ngram + "gram_IDF_" + idf);
					if(exactMatched){
						fv.add(prefix + "_selfExact_Dist_" + dist + "_" + ngram + "gram_IDF_" + idf);
					}
				}
				
				if(matched){
					fv.add(prefix + "_Match_" + ngram+ "gram_IDF_" + idf);
					if(exactMatched){
						fv.add(prefix + "_ExactMatch_" + ngram + "gram_IDF_" + idf);
					}
					
					// Unigrams always count as consecutive, so they still get Dist features, but
					// only multi-word n-grams get Consecutive features.
					if(isConsecutive(alignments)){
						if(ngram > 1){
							fv.add(prefix + "_Consecutive_Match_" + ngram + "gram_IDF_" + idf);
							if(exactMatched){
								fv.add(prefix + "_Exact_Consecutive_Match_" + ngram + "gram_IDF_" + idf);
							}
						}
						
						//add distance features
						if(!chunkPositions.isEmpty()){
							int dist = 10000;
							for(int chunkPosition:chunkPositions){
								// Measured in answer positions, from the first and last aligned
								// indexes to the nearest "t_" token.
								int dist_start = Math.abs(chunkPosition - alignments.get(0));
								int dist_end = Math.abs(chunkPosition - alignments.get(alignments.size()-1));
								if(dist > dist_start)
									dist = dist_start;
								if(dist > dist_end)
									dist = dist_end;
							}
							if(dist > 20)
								dist = 20;
							
							fv.add(prefix + "_Dist_" + dist + "_" + ngram + "gram_IDF_" + idf);
							if(exactMatched){
								fv.add(prefix + "_Exact_Dist_" + dist + "_" + ngram + "gram_IDF_" + idf);
							}
						}
					}
					
					//number match features
					if(isNum){
						if(exactMatched){
							fv.add(prefix + "_NumExactMatch");
							
						}
						else{
							fv.add(prefix + "_NumFuzzyMatch");
						}
					}
					else if(containNum){
						if(exactMatched){
							fv.add(prefix + "_ContainNumExactMatch");
							
						}
						else{
							fv.add(prefix + "_ContainNumFuzzyMatch");
						}
					}
					
				}
				else{
					// Backward misses emit no features, so the backward side only reports what it
					// found.
					if(prefix.equals("backward"))
						continue;
					
					fv.add(prefix + "_MISS_" + ngram + "gram_IDF_" + idf);
					//number match features			
					if(isNum){
						fv.add(prefix + "_MISS_Num");					
					}
					else if(containNum){
						fv.add(prefix + "_MISS_ContainNum");
					}
				}
				
				//skip the words already counted.
				if(matched && consecutive){
					i += (ngram-1);
					break;
				}
			}//finish check all consecutive ngram
		}
		
		return fv;
	}
	
	/**
	 * Returns true when the aligned positions rise by exactly one each step. [5,6,7] is true,
	 * [5,7] is false, and an empty list is true.
	 */
	public static boolean isConsecutive(List<Integer> alignments){
		if(alignments.size()==1)
			return true;
		
		for(int i = 1;i < alignments.size();i++){
			if(alignments.get(i) - alignments.get(i-1) != 1)
				return false;
		}

		return true;
	}
	
	public static void generateFeatures(
			String inpath, 
			String outpath, 
			final WordVectorAligner wordvec, 
			final Map<String,Double> IDFScoreTable,
			final Set<String> ignoreWordsSet) throws IOException{
		List<Pair<String,List<String>>> candidates = AnswerChunkErrorAnalysis.readCandidates(inpath);
		
		int numThreads = Runtime.getRuntime().availableProcessors();
		System.out.println("Current available processors: " + numThreads);
		// Splits the records into one contiguous batch per available processor, using the same
		// slicing as FileSpliter.
		int batchSize = NumUtils.upperBound((float)candidates.size()/numThreads);
		
		final Semaphore sem = new Semaphore(1);
		WorkQueue wq = new WorkQueue(numThreads);
		final List<Triple<String,List<String>,List<String>>> results = new ArrayList<Triple<String,List<String>,List<String>>>(candidates.size());
		
		for(int i = 0;i < numThreads;i++){
			int start = i*batchSize;
			if(start < candidates.size()){
				int end = start + batchSize;
				if(end > candidates.size())
					end = candidates.size();
				
				final int fend = end;
				wq.execute(new Runnable() {					
					@Override
					public void run() {
						for(int k = start;k < fend;k++){
							Pair<String,List<String>> pair = candidates.get(k);
							String questionLine = pair.getFirst();
							List<String> answerLines = pair.getSecond();	
							List<String> features = new ArrayList<String>();
							// The question text is the first tab field of the question line, and
							// each answer's text is the second tab field of its line.
							String questionText = questionLine.split("\t")[0]; 
							
							for(String answerLine:answerLines){
								String answerText = answerLine.split("\t")[1]; 
							
								List<String> curFeatures = calFeatureVector(
										questionText, 
										answerText, 
										wordvec, 
										IDFScoreTable, 
										ignoreWordsSet, 
										"forward");
								curFeatures.addAll(calFeatureVector(
										answerText, 
										questionText, 
										wordvec, 
										IDFScoreTable, 
										ignoreWordsSet, 
										"backward"));
								
								// Features are added in answerLines order, so dumpOutInstances can
								// pair them with the answers by index.
								features.add(String.join(" ", curFeatures));
							}
							
							try {
								// ArrayList is not synchronized, so this semaphore with one permit
								// serializes the adds from the worker threads.
								sem.acquire();
								results.add(new Triple<String, List<String>, List<String>>(
										questionLine, 
										answerLines,
										features));
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							sem.release();
						}
					}
				});
			}
		}
		wq.finishWork();
		// results is read only after wq.finishWork() returns.
		dumpOutInstances(results, outpath);
	}
	
	/**
	 * Writes each record as its question line, then its answer lines, then a blank line. A blank
	 * third field is replaced by the features and a non-blank one is extended with a space. An
	 * answer line without a third field throws ArrayIndexOutOfBoundsException.
	 */
	public static void dumpOutInstances(
			List<Triple<String,List<String>,List<String>>> results, 
			String outpath) throws IOException{
		BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outpath);
		
		for(Triple<String,List<String>,List<String>> instance:results){
			String questionLine = instance.getFirst();
			List<String> answerLines = instance.getSecond();
			List<String> features = instance.getThird();		
			
			outFile.write(questionLine+"\n");
			for(int i = 0;i < answerLines.size();i++){
				String[] items = answerLines.get(i).split("\t");
				if(items[2].trim().isEmpty()){
					items[2] = features.get(i);
				}
				else{
					items[2] = items[2] + " " + features.get(i);
				}
				
				if(items[2] == null){
					items[2] = "    ";
				}
				
				outFile.write(String.join("\t", items) + "\n");
			}
			outFile.write("\n");
		}
			
		outFile.close();
	}
	
	/**
	 * Drops tokens that begin with "MISS" or "SENTMISS" and rejoins the rest with single spaces.
	 */
	public static String clean_missing_words(String features){
		String[] items = features.split("\\s+");
		
		List<String> remainFeatures = new ArrayList<String>();
		for(String item : items){
			if(item.startsWith("MISS") || item.startsWith("SENTMISS"))
				continue;
			remainFeatures.add(item);
		}
		
		return String.join(" ", remainFeatures);
	}
	
	/**
	 * A colon-separated list of input files; each one gets its own ".binary_features" output
	 * beside it.
	 */
	@Option(name ="-in", required = true)
	public String inPaths = null;
	
	@Option(name = "-stop")
	public String stopWordListPath = "/nls/p/1193/ws/ws/watson/wea_data/common/en.spont";
	
	@Option(name = "-wordvec")
	public String wordVecPath = "/nls/p/1172/ws2/qa/wordvec/wordvec.bin";
	
	@Option(name = "-idf")
	public String IDFTablePath = "/nls/p/1193/ws/ws/watson/wea_data/competition4/preprocessed/IDF/combine.idf";

	public static void main(String[] args) throws IOException {
		GenerateBinaryFeatures cmdOptions = new GenerateBinaryFeatures();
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
		
		//loading IDF Table
		
		System.out.print("Loading word IDF table ... ");
		// The IDF table, ignore-word set and word vectors are loaded once and shared across all
		// input paths and worker threads.
		Map<String,Double> IDFScoreTable = ExternalResourceReader.readIDFTable(cmdOptions.IDFTablePath);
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
		
		String[] paths = cmdOptions.inPaths.split(":");
		for(String path : paths){
			System.out.print("Generating features for " + path + " ...");
			generateFeatures(path, path + ".binary_features", wordvec, IDFScoreTable, ignoreWordsSet);
			System.out.println(" DONE!");
		}

	}

}
