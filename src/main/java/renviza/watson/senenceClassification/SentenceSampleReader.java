/*
 * Builds ranking samples, each a query sentence paired with a list of (candidate sentence,
 * polarity) pairs in which polarity "1" marks a relevant candidate and "0" any other. Samples come
 * either from a tab-separated text file or from question CAS objects. In both cases the sentence
 * matrices stay unfilled until fillMatrix computes them in parallel. Each worker gets its own
 * contiguous range of samples and writes only the matrices of those samples. Two helpers report
 * simple percentages over the samples, and main reads a fixed file and prints one of them.
 */
package renviza.watson.senenceClassification;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import renviza.datastructure.Pair;
import renviza.threads.WorkQueue;
import renviza.util.IOUtils;
import renviza.util.NumUtils;
import renviza.watson.WordVectorAligner;
import renviza.watson.wea.common.WEAQuestion;
import renviza.watson.wea.common.sharefile.WEACandidateCAS;
import renviza.watson.wea.common.sharefile.WEAQuestionCAS;

public class SentenceSampleReader {
	/**
	 * Expects a header line "input question: <text>", one line that is ignored, then candidate
	 * lines "polarity\t...\ttext" up to a blank line or end of file. For example, "1\tx\twhat is
	 * y" yields polarity "1" and candidate "what is y". Lines before a header are skipped.
	 */
	public static List<Pair<SentenceMatrix, List<Pair<SentenceMatrix, String>>>> readAllSamples(String inpath) throws IOException {
		List<Pair<SentenceMatrix, List<Pair<SentenceMatrix, String>>>> allSamples = new ArrayList<Pair<SentenceMatrix, List<Pair<SentenceMatrix, String>>>>();
		BufferedReader inFile = IOUtils.build_UTF8_InputStream(inpath);
		try {
		String line = "";
		while ((line = inFile.readLine()) != null) {
			if (!line.startsWith("input question: ")) {
				continue;
			}
			SentenceMatrix inputSentence = SentenceMatrix.buildSentenceMatrix(line.substring("input question: ".length()).trim());
			
			// Reads and discards the line right after the header, so candidates start on the
			// second line after it.
			line = inFile.readLine();
			
			List<Pair<SentenceMatrix, String>> candidates = new ArrayList<Pair<SentenceMatrix, String>>(11);
			// A blank line ends the candidate block. A candidate line with fewer than three
			// tab-separated fields throws ArrayIndexOutOfBoundsException.
			while ((line = inFile.readLine()) != null && !line.isEmpty()) {
				String[] items = line.trim().split("\t");
				String polarity = items[0];
				SentenceMatrix candidate = SentenceMatrix.buildSentenceMatrix(items[2]);
				candidates.add(new Pair<SentenceMatrix, String>(candidate, polarity));
			}
			allSamples.add(new Pair<SentenceMatrix, List<Pair<SentenceMatrix, String>>>(inputSentence, candidates));
		}
		} finally {
			// Runs even when parsing throws, so the reader is closed on every path.
			inFile.close();
		}
		return allSamples;
	}	
	
	public static List<Pair<SentenceMatrix, List<Pair<SentenceMatrix, String>>>> change2SentMatrixTopLists(List<WEAQuestionCAS> trainQuestions) throws IOException {
		List<Pair<SentenceMatrix, List<Pair<SentenceMatrix, String>>>> allSamples = new ArrayList<Pair<SentenceMatrix, List<Pair<SentenceMatrix, String>>>>();
		for (WEAQuestionCAS question: trainQuestions) {
			WEAQuestion inputQuestion = question.getInputQuestion();
			// Matrices are not built here; fillMatrix must run before any code reads them.
			SentenceMatrix inputSentence = new SentenceMatrix(inputQuestion.getQID(), inputQuestion.getQuestionText(), inputQuestion.getDomain(), inputQuestion.getPAUTIDs());
			List<Pair<SentenceMatrix, String>> candidates = new ArrayList<Pair<SentenceMatrix, String>>(11);
			for (WEACandidateCAS candidateQuestion: question.getRelevantQuestions()) {
				WEAQuestion candiQuestion = candidateQuestion.getRelevantQuestion();
				SentenceMatrix candidateSentence = new SentenceMatrix(candiQuestion.getQID(), candiQuestion.getQuestionText(), candiQuestion.getDomain(), candiQuestion.getPAUTIDs());
				// Polarity comes from WEAQuestion.isRelevant on the pair, and candidates keep the
				// order given by getRelevantQuestions.
				String polarity = WEAQuestion.isRelevant(inputQuestion, candiQuestion)? "1": "0";
				candidates.add(new Pair<SentenceMatrix, String>(candidateSentence, polarity));
			}
			allSamples.add(new Pair<SentenceMatrix, List<Pair<SentenceMatrix, String>>>(inputSentence, candidates));
		}
		return allSamples;
	}	
	
	public static void fillMatrix(final List<Pair<SentenceMatrix, List<Pair<SentenceMatrix, String>>>> allSamples, int numThreads, final Map<String, Double> IDFScoreTable, final Set<String> ignoreWordsSet, final WordVectorAligner wordvec, final boolean isWeights, final int minimumLength) {
		// Passing -1 for both limits makes columnK non-positive, so every sentence goes through
		// buildSentenceMap.
		fillMatrix(allSamples, numThreads, IDFScoreTable, ignoreWordsSet, wordvec, isWeights, minimumLength, -1, -1);
	}
	
	public static void fillMatrix(final List<Pair<SentenceMatrix, List<Pair<SentenceMatrix, String>>>> allSamples, int numThreads, final Map<String, Double> IDFScoreTable, final Set<String> ignoreWordsSet, final WordVectorAligner wordvec, final boolean isWeights, final int minimumLength, final int rowK, final int columnK) {
		// Samples are split into contiguous ranges [start, min(start + batchSize, size)); for
		// example, a batch size of 3 over 10 samples gives 0-3, 3-6, 6-9 and 9-10.
		final int batchSize = NumUtils.upperBound((float) allSamples.size() / numThreads);
		// init executor
		WorkQueue wq =  new WorkQueue (numThreads);
		for (int i=0; i<numThreads; i++) {
			final int start = i*batchSize;
			// Stops submitting once the ranges cover every sample, so surplus threads get no task,
			// and an empty list submits nothing.
			if (start >= allSamples.size()) {
				break;
			}
			int end = start + batchSize;
			if (end > allSamples.size()) {
				end = allSamples.size();
			}
			final int batchEnd = end;
			wq.execute(new Runnable() {
				@Override
				public void run() {
					for (int k=start; k<batchEnd; k++) {
						Pair<SentenceMatrix, List<Pair<SentenceMatrix, String>>> sample = allSamples.get(k);
						SentenceMatrix query = sample.getFirst();
						// A positive columnK selects buildSentenceMap2, otherwise
						// buildSentenceMap; the query and its candidates always go through the
						// same builder.
						if (columnK > 0) {
							query.matrix = SentenceMatrix.buildSentenceMap2(query.getSentence(), IDFScoreTable, ignoreWordsSet, wordvec, isWeights, minimumLength);	
						} else {
							query.matrix = SentenceMatrix.buildSentenceMap(query.getSentence(), IDFScoreTable, ignoreWordsSet, wordvec, isWeights, minimumLength);	
						}
						for (Pair<SentenceMatrix, String> pair: sample.getSecond()) {
							SentenceMatrix candidate = pair.getFirst();
							if (columnK > 0) {
								candidate.matrix = SentenceMatrix.buildSentenceMap2(candidate.getSentence(), IDFScoreTable, ignoreWordsSet, wordvec, isWeights, minimumLength);
							} else {
								candidate.matrix = SentenceMatrix.buildSentenceMap(candidate.getSentence(), IDFScoreTable, ignoreWordsSet, wordvec, isWeights, minimumLength);
							}
						}
					}
				}
			});
		}
		// Called once, after the last batch has been submitted.
		wq.finishWork();
	}
	
	/**
	 * Returns the percentage of samples whose candidate list holds at least one "1"; for example,
	 * 3 of 4 gives 75.0, and an empty list gives 0.0/0.0, which is NaN.
	 */
	public static double recall(List<Pair<SentenceMatrix, List<Pair<SentenceMatrix, String>>>> allSamples) {
		int correct = 0;
		for (Pair<SentenceMatrix, List<Pair<SentenceMatrix, String>>> sample: allSamples) {
			boolean hasCorrect = false;
			for (Pair<SentenceMatrix, String> pair: sample.getSecond()) {
				if (pair.getSecond().equals("1")) {
					hasCorrect = true;
					break;
				}
			}
			if (hasCorrect) {
				correct ++;
			}
		}
		return (double)correct / (double)allSamples.size() * 100.0;
	}
	
	/**
	 * Checks only the first 10 samples, counts those whose first candidate has polarity "1", and
	 * always divides by 10. For example, 4 hits give 40.0. A sample with an empty candidate list
	 * throws IndexOutOfBoundsException.
	 */
	public static double randomAccuracy(List<Pair<SentenceMatrix, List<Pair<SentenceMatrix, String>>>> allSamples) {
		int correct = 0;
		int num = 0;
		for (Pair<SentenceMatrix, List<Pair<SentenceMatrix, String>>> sample: allSamples) {
			num ++;
			List<Pair<SentenceMatrix, String>> candidates = sample.getSecond();
			if (candidates.get(0).getSecond().equals("1")) {
				correct ++;
			}
			if (num >= 10) {
				break;
			}
		}
		return correct / 10.0 * 100.0;
	}
	
	public static void main(String[] args) throws IOException {
		String inpath = "/5mb/d/bolt-zh/someuser/1193/ws/watson/wea_data/competition4/preprocessed/search/CNN/rank-dev";
		List<Pair<SentenceMatrix, List<Pair<SentenceMatrix, String>>>> allSamples = SentenceSampleReader.readAllSamples(inpath);
		System.out.println(randomAccuracy(allSamples));	
		System.out.println("DONE!");
	}
}
