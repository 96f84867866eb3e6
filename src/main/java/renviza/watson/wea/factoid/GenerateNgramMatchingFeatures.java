package renviza.watson.wea.factoid;

import org.kohsuke.args4j.CmdLineException;
import org.kohsuke.args4j.CmdLineParser;
import org.kohsuke.args4j.Option;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import renviza.datastructure.Pair;
import renviza.threads.WorkQueue;
import renviza.util.IOUtils;
import renviza.util.NumUtils;
import renviza.watson.WordVectorAligner;
import renviza.watson.wea.common.ExternalResourceReader;

///////////////////////////////////////////////////////////////////////////////
// The feature includes all matched phrases.
// Use the separator " || || " to separate two matched items.
// Each matched item includes five parts (separated by space):
//	(1) length of the phrase
//  (2) the matched phrase in the question, and separate each word by "_"
//  (3) the distance (# of tokens) to focus word / noun
//	(4) the matched phrase in the chunk, and separate each word by "_"
//  (5) the distance (# of tokens) to chunk.
///////////////////////////////////////////////////////////////////////////////
public class GenerateNgramMatchingFeatures {
	
		
	/**
	 * Exact-match alignment, used when no word vectors are given: 1 for identical words, otherwise
	 * 0. Rows follow sentence1 and columns sentence2.
	 */
	public static double[][] getAlignmentMatrix(List<String> sentence1, List<String> sentence2) {

		double [][]alignScores = new double[sentence1.size()][sentence2.size()];

		for (int i=0; i<sentence1.size(); i++ ) {
			for (int j=0; j<sentence2.size(); j++ ) {

				String word1 = sentence1.get(i);
				String word2 = sentence2.get(j);
				
				double score = 0;
				
				if (word1.equals(word2)) {
					score = 1;
				}
				
				alignScores[i][j] = score;

			}
		}

		return alignScores;

	}
	
	/**
	 * For each question position, tries 4-grams down to 1-grams and keeps the first length that
	 * aligns with a contiguous answer span. Only same-offset pairs are compared (question i+k
	 * against answer j+k). The span score is the lowest pair score, and every pair must reach the
	 * threshold. All inputs are lowercased first.
	 */
	public static List<String> ngramMatch(String question, String answer, String focus, WordVectorAligner wordvec, Set<String> ignoreWordsSet) {
		// With the exact-match matrix, only identical words pass, since scores are only 0 or 1.
		double threshold = 0.4;
		
		question = question.toLowerCase();
		answer = answer.toLowerCase();
		focus = focus.toLowerCase();
		
		List<String> questionWords = Arrays.asList(question.split("\\s+"));
		List<String> answerWords = Arrays.asList(answer.split("\\s+"));
		List<String> focusWords = Arrays.asList(focus.split("\\s+"));
		
		List<Integer> focusPositions = new ArrayList<>();
		for (int i=0; i<questionWords.size(); i++) {
			// Focus positions are the question indexes whose word appears anywhere in the focus
			// text.
			if (focusWords.contains(questionWords.get(i))) {
				focusPositions.add(i);
			}
		}
		
		List<Integer> chunkPositions = new ArrayList<>();
		for (int i=0; i<answerWords.size(); i++) {
			// Answer tokens starting with "t_" mark the chunk. They can never be part of a match,
			// but they serve as anchors for dist-chunk.
			if (answerWords.get(i).startsWith("t_")) {
				chunkPositions.add(i);
			}
		}
		
		
		double[][] alignMatrix = null;
		if (wordvec != null) {
			alignMatrix = wordvec.getAlignmentMatrix(questionWords, answerWords);
		}
		else {
			alignMatrix = getAlignmentMatrix(questionWords, answerWords);
		}
		
		
		List<String> matchedItems = new ArrayList<>();
		for (int i=0; i<questionWords.size(); i++) {
			
			// A stop word never starts an n-gram.
			if (ignoreWordsSet != null && ignoreWordsSet.contains(questionWords.get(i)) ) {
				continue;
			}
			
			for (int ngram = 4; ngram > 0; ngram--) {
				
				// True means: this starting word can not be part of a ngram phrase.
				boolean isTmp = false;
				
				if (i + ngram <= questionWords.size()) {
					
					// If the last word in the ngram word sequence is a stop word.
					// Then we do not do alignment for this sequence.
					if (ignoreWordsSet != null && ignoreWordsSet.contains(questionWords.get(i+ngram-1)) ) {
						isTmp = true;
					}
					
					// this starting word can be part of ngram, do the ngram matching
					if (!isTmp) {
						// Any accepted span scores at least the threshold, so the first accepted
						// span always replaces this start value. Ties keep the earlier answer
						// position because the comparison is strict.
						double bestScore = Double.MIN_VALUE;
						int bestPosition = -1;

						for (int j=0; j<=answerWords.size()-ngram; j++) {
							
							isTmp = false;
							
							// If the starting word in the ngram word sequence is a stop word.
							// Then we do not do alignment for this sequence.
							if (ignoreWordsSet != null && ignoreWordsSet.contains(answerWords.get(j)) ) {
								isTmp = true;
							}
							
							// If the last word in the ngram word sequence is a stop word.
							// Then we do not do alignment for this sequence.
							if (ignoreWordsSet != null && ignoreWordsSet.contains(answerWords.get(j+ngram-1)) ) {
								isTmp = true;
							}

							
							if (isTmp) {
								continue;
							}
							
							// stores the min score in the current ngram match.
							double curScore = Double.MAX_VALUE;

							
							// we assume the continuous phrase in the answer can be matched in the question
							// we exclude the case that two discontinuous phrases in the answer matched togther in the question
							boolean matched = true;
							for (int k=0; k<ngram; k++) {
								// Can not match any word in the chunk
								if (answerWords.get(j+k).startsWith("t_")) {
									matched = false;
									break;
								}
								
								// word dissimilarity, can not be matched
								if (alignMatrix[i+k][j+k] < threshold) {
									matched = false;
									break;
								}
								
								if (curScore > alignMatrix[i+k][j+k]) {
									curScore = alignMatrix[i+k][j+k];
								}
							}
							
							if (matched && curScore > bestScore) {
								bestScore = curScore;
								bestPosition = j;
							}
						}
						
						if (bestPosition != -1) {
						
							// Found an ngram match item, add it to the list
							
							int distance_to_focus = distanceTo(i, i+ngram, focusPositions);
							String curNgram = null;
							for (int l=i; l<i+ngram; l++) {
								if (curNgram == null) {
									curNgram = questionWords.get(l);
								}
								else {
									curNgram = curNgram + "_" + questionWords.get(l);
								}
							}
							
							
							int distance_to_chunk = distanceTo(bestPosition, bestPosition+ngram, chunkPositions);
							String curMatchedNgram = null;
							for (int l=bestPosition; l<bestPosition+ngram; l++) {
								if (curMatchedNgram == null) {
									curMatchedNgram = answerWords.get(l);
								}
								else {
									curMatchedNgram = curMatchedNgram + "_" + answerWords.get(l);
								}
							}
							
							
							// One item per match in the layout given in the class comment: "n
							// q_words dist-focus-D a_words dist-chunk-C".
							matchedItems.add(ngram+ " " + curNgram + " dist-focus-" + distance_to_focus  + " " + curMatchedNgram + " dist-chunk-" + distance_to_chunk);
							// Together with the loop's i++, this moves to the word right after the
							// matched n-gram, so its words never start another match. Example: a
							// 3-gram at i=2 makes the next i equal 5. The break skips shorter
							// lengths.
							i += ngram-1;
							break;
						}
					}
				}
			}			
		}
		
		return matchedItems;
		
		
	}
	
	
	/**
	 * Token gap between the span [start, end) and the nearest position, capped at 20. Example:
	 * span [5,7) with position 10 gives 3; with position 2 it also gives 3. An empty list leaves
	 * MAX_VALUE, which the cap turns into 20.
	 */
	public static int distanceTo(int start, int end, List<Integer> positions) {
		int bestDist = Integer.MAX_VALUE;
		for (int position : positions) {
			int curDist = 0;
			if (end <= position) {
				curDist = position - end;
			}
			else {
				curDist = Math.max(0, start - position);
			}
			
			if (curDist < bestDist) {
				bestDist = curDist;
			}
		}
		
		bestDist = Math.abs(bestDist);
		if (bestDist > 20) {
			bestDist = 20;
		}
		
		return bestDist;
	}
	
	/**
	 * Each thread rewrites the answer lines of its own candidate range in place; nothing is
	 * written until all threads finish.
	 */
	public static void generateFeatures(String inpath, String outpath, final WordVectorAligner wordvec,
					final Set<String> ignoreWordsSet) throws IOException {

		final List<Pair<String, List<String>>> candidates = AnswerChunkErrorAnalysis.readCandidates( inpath );

		int numThreads = Runtime.getRuntime().availableProcessors();
		System.out.println("Current available processors: "+numThreads);

		int batchSize = NumUtils.upperBound((float)candidates.size() /(float)numThreads);


		WorkQueue wq = new WorkQueue(numThreads);

		for (int i=0; i<numThreads; i++) {

			final int start = i * batchSize;
			if (start >= candidates.size()) {
				continue;
			}

			int end = start + batchSize;

			if (end > candidates.size()) {
				end = candidates.size();
			}

			final int fend = end;

			wq.execute(new Runnable() {

				@Override
				public void run() {
					for (int k=start; k<fend; k++) {

						Pair<String, List<String>> pair = candidates.get(k);

						String questionLine = pair.getFirst();
						List<String> answerLines = pair.getSecond();

						String questionText = questionLine.split("\t")[0];

						for (int j=0; j<answerLines.size(); j++) {

							String answerLine = answerLines.get(j);

							String[] items = answerLine.split("\t");

							// Answer lines need at least six tab fields: field 1 is the answer
							// text and field 5 is the focus.
							String answerText = items[1];

							String focus = items[5];
							
							List<String> matchedNgrams = ngramMatch( questionText, answerText, focus, wordvec, ignoreWordsSet );
							
							// Matched items become a new last tab column joined by " || || "; with
							// no matches the column is empty.
							answerLines.set(j, answerLine + "\t" + String.join(" || || ", matchedNgrams));
						}
					}


				}

			});

		}

		// Must wait here, because the output is built from the lists the threads rewrote in place.
		wq.finishWork();

		BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outpath);

		for (Pair<String, List<String>> question : candidates) {

			String questionLine = question.getFirst();
			List<String> answerLines = question.getSecond();

			outFile.write(questionLine + "\n");
			for (int i=0; i<answerLines.size(); i++) {
				outFile.write(answerLines.get(i)+"\n");
			}

			outFile.write("\n");

		}

		outFile.close();
	}

	@Option(name="-in", required=true)
	String inPath = null;

	String stopWordListPath = "/nls/p/1193/ws/ws/watson/wea_data/common/en.spont";


	String wordVecPath = "/nls/p/1172/ws2/qa/wordvec/wordvec.bin";

	String IDFTablePath = "/nls/p/1193/ws/ws/watson/wea_data/competition4/preprocessed/IDF/combine.idf";

	public static void main(String[] args) throws IOException {

		GenerateNgramMatchingFeatures cmdOptions = new GenerateNgramMatchingFeatures();
		CmdLineParser cmdParser = new CmdLineParser(cmdOptions);
		try {
			cmdParser.parseArgument( args );
		} catch (CmdLineException e) {
			e.printStackTrace();
			System.out.println("---------------GenerateNgramMatchingFeatures ---------------");
			System.out.println("Usages:");
			cmdParser.printUsage(System.out);
			System.out.println("----------------------------------------------------------------------");
			System.exit(-1);
		}


		System.out.print("Loading ignore words table ... ");
		Set<String> ignoreWordsSet = ExternalResourceReader.readStopWordsSet( cmdOptions.stopWordListPath );
		System.out.print(ignoreWordsSet.size());
		System.out.println(" DONE!");


		WordVectorAligner wordvec = null;

		String wordVecType = "word2vec";

		System.out.print("Loading word vector ... ");
		
		wordvec = new WordVectorAligner( cmdOptions.wordVecPath, wordVecType );
		
		System.out.print(wordvec.getWordSize());
		System.out.println(" DONE!");


		// -in takes several inputs separated by ':'; each writes to path + ".ngram_match".
		for (String path : cmdOptions.inPath.split(":") ) {

			System.out.print("Generating features for "+path+" ...");

			generateFeatures( path, path+".ngram_match", wordvec, ignoreWordsSet );			

			System.out.println(" DONE!");

		}


	}



}
