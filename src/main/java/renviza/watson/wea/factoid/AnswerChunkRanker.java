/*
 * Ranks and filters candidate answer passages read from block files. Each block is a tab-separated
 * question line, then candidate lines whose first field is a label (a leading "1" marks a correct
 * candidate) and whose second field is the passage text, then an empty line. rank and parallelRank
 * score each candidate against the question with an IDF-weighted word-count or word-vector scorer,
 * reorder by score, and keep the top k plus every correct candidate; rank also prints top-k
 * accuracy. The removeUselessWords methods drop passage words whose best cosine similarity to any
 * non-stop question word falls below a threshold. The parallel methods load all blocks into
 * memory, give each thread a contiguous batch whose candidate lists it rewrites in place, and
 * write the result through outputRankList once the work queue finishes. main parses -in, -out and
 * -k and runs parallelRank with word-count scoring.
 */
package renviza.watson.wea.factoid;

import org.kohsuke.args4j.CmdLineException;
import org.kohsuke.args4j.CmdLineParser;
import org.kohsuke.args4j.Option;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import renviza.datastructure.Counter;
import renviza.datastructure.Pair;
import renviza.datastructure.SortAlgorithm;
import renviza.threads.WorkQueue;
import renviza.util.IOUtils;
import renviza.util.NumUtils;
import renviza.watson.WordVectorAligner;
import renviza.watson.wea.common.ExternalResourceReader;

/**
 * Instances only carry the parsed command-line options; every processing method is static and
 * takes its inputs as arguments.
 */
public class AnswerChunkRanker {

	// ===============ranking candidates==========================//

	public static void rank(String chunkPath, String scoreType, String outPath, int topK) throws IOException {

		/* Read resource */
		String idfTablePath = "/nls/p/1193/ws/ws/watson/wea_data/competition4/preprocessed/IDF/combine.idf";
		// Streams the chunk file one block at a time, so memory holds one question's candidates.
		// Every block must end with an empty line: if the file ends inside a block, readLine
		// returns null and the equals test throws.
		System.out.print("Loading word IDF table ... ");
		Map<String, Double> idfScoreTable = ExternalResourceReader.readIDFTable(idfTablePath);
		System.out.println("DONE!");

		String stopWordListPath = "/nls/p/1193/ws/ws/watson/wea_data/common/en.spont";
		System.out.print("Loading ignore words table ... ");
		Set<String> ignoreWordsSet = ExternalResourceReader.readStopWordsSet(stopWordListPath);
		System.out.print(ignoreWordsSet.size());
		System.out.println(" DONE!");

		// Word vectors are loaded only when the score type is not "word_count", because only the
		// vector scorer reads them.
		WordVectorAligner wordvec = null;
		if (!scoreType.equals("word_count")) {
			String wordVecPath = "/nls/p/1193/ws/ws/watson/wea_data/competition4/preprocessed/word2vec/WEA_english_vectors_300.bin";
			String wordVecType = "word2vec";

			System.out.print("Loading word vector ... ");
			wordvec = new WordVectorAligner(wordVecPath, wordVecType);
			System.out.print(wordvec.getWordSize());
			System.out.println(" DONE!");
		}

		int total = 0;
		// Rank cut-offs for accuracy; correctCounter counts, per cutoff, the questions whose first
		// correct candidate falls inside it.
		int[] kValues = { 1, 3, 5, 10, 50, 100, 200, 500, 1000, 1500, 2000 };
		Counter<Integer> correctCounter = new Counter<Integer>();
		BufferedReader inFile = IOUtils.build_UTF8_InputStream(chunkPath);
		BufferedWriter outFile = null;
		if (outPath != null)
			outFile = IOUtils.build_UTF8_OutputStream(outPath);
		String line = "";
		while ((line = inFile.readLine()) != null) {
			// The question line is copied unchanged so the output keeps the block layout that this
			// reader and readCandidates expect.
			if (outPath != null)
				outFile.write(line + "\n");
			total++;
			System.out.print(total + " ");

			String[] items = line.split("\t");
			String questionText = items[0];
			String QID = items[1];
			String patterns = items[2];

			List<String> candidates = new ArrayList<>();
			List<Double> scores = new ArrayList<>();

			// Reads candidates up to the blank line that closes the block; field 1 of each
			// candidate line is the passage that gets scored.
			while (!(line = inFile.readLine()).equals("")) {
				candidates.add(line);

				String passageText = line.split("\t")[1];
				double score = 0.0;
				if (scoreType.equals("word_count")) {
					score = GeneratePassages.weighted_word_count_score(questionText, passageText, idfScoreTable,
							ignoreWordsSet);
				} else {
					score = GeneratePassages.weighted_word_vec_score(questionText, passageText, wordvec, idfScoreTable,
							ignoreWordsSet);
				}
				scores.add(score);
			}

			// Reorders candidates in step with their scores; the output and accuracy code below
			// treat index 0 as the best-ranked candidate.
			SortAlgorithm.BubbleSort(scores, candidates);

			if (outPath != null) {
				for (int i = 0; i < candidates.size(); i++) {
					String curLine = candidates.get(i);
					// Correct candidates are written even below the cut-off, so with topK 100 a
					// correct passage at rank 250 still reaches the output.
					if (i < topK || curLine.startsWith("1\t")) {						
						outFile.write(curLine + "\n");
					}
				}
				outFile.write("\n");
			}

			// compute top-k accuracy
			int firstCorrect = 1000000;
			for (int i = 0; i < candidates.size(); i++) {
				if (candidates.get(i).startsWith("1\t")) {
					firstCorrect = i;
					break;
				}
			}
			// Counts every cutoff greater than the first correct index: a first correct candidate
			// at index 4 counts for k = 5 and above, but not for k = 1 or 3.
			for (int k : kValues) {
				if (firstCorrect < k) {
					correctCounter.add(k);
				}
			}
		}
		inFile.close();
		if (outPath != null)
			outFile.close();
		System.out.println("DONE!");

		for (int k : kValues) {
			double correct = correctCounter.getCount(k);
			// correct is a double, so this divides in floating point; with zero blocks read it is
			// 0/0 and prints NaN.
			double accuracy = correct / total * 100.0;
			System.out.println(String.format("top-%d\t%.2f", k, accuracy));
		}
	}

	/**
	 * Same scoring and top-k selection as rank, without accuracy reporting. It holds every block
	 * in memory and writes the output only after all threads have finished. The IDF table, stop
	 * words and word vectors are shared across all threads. wordvec may be null when scoreType is
	 * "word_count", since only the vector scorer uses it.
	 */
	public static void parallelRank(String chunkPath, String scoreType, String outPath, int topK,
			Map<String, Double> idfScoreTable, Set<String> ignoreWordsSet, WordVectorAligner wordvec)
					throws IOException {

		/* Read candidates */
		List<Pair<String, List<String>>> questions = AnswerChunkErrorAnalysis.readCandidates(chunkPath);

		/* Rank candidates in parallel */
		int numThreads = Runtime.getRuntime().availableProcessors();
		System.out.println("Current available processors: " + numThreads);
		// Batch size comes from NumUtils.upperBound of questions per thread. With 10 questions and
		// a batch size of 3, the loop below makes batches [0,3), [3,6), [6,9) and [9,10).
		int batchSize = NumUtils.upperBound((float) questions.size() / (float) numThreads);

		WorkQueue wq = new WorkQueue(numThreads);
		for (int i = 0; i < numThreads; i++) {
			final int start = i * batchSize;
			// Threads whose batch would start past the last question get no task, and the last
			// batch's end is clamped to the list size.
			if (start < questions.size()) {
				int end = start + batchSize;
				if (end > questions.size())
					end = questions.size();
				final int fend = end;
				wq.execute(new Runnable() {

					@Override
					public void run() {
						// Each task reads and replaces only the pairs in its own index range, so
						// no two tasks write the same candidate list.
						for (int k = start; k < fend; k++) {
							Pair<String, List<String>> pair = questions.get(k);
							String questionLine = pair.getFirst();
							List<String> answerLines = pair.getSecond();
							List<Double> scores = new ArrayList<>(answerLines.size());
							// readCandidates returns the raw question line as the pair's first
							// element, so the question text is its first tab field.
							String questionText = questionLine.split("\t")[0];

							for (int j = 0; j < answerLines.size(); j++) {
								String answerLine = answerLines.get(j);
								String[] items = answerLine.split("\t");

								String passageText = items[1];
								double score = 0.0;
								if (scoreType.equals("word_count")) {
									score = GeneratePassages.weighted_word_count_score(questionText, passageText,
											idfScoreTable, ignoreWordsSet);
								} else {
									score = GeneratePassages.weighted_word_vec_score(questionText, passageText, wordvec,
											idfScoreTable, ignoreWordsSet);
								}
								scores.add(score);
							}
							// Sorts the candidate list in place in step with its scores; the
							// filtered copy below then replaces it in the pair.
							SortAlgorithm.BubbleSort(scores, answerLines);

							List<String> newLines = new ArrayList<>();
							for (int i = 0; i < answerLines.size(); i++) {
								String curLine = answerLines.get(i);
								if (i < topK || curLine.startsWith("1\t")) {
									newLines.add(curLine);
								}
							}
							// The list is swapped for a new one holding the top k plus every
							// correct candidate, the same rule rank applies.
							pair.setSecond(newLines);
						}
					}
				});
			}
		}
		// Called before outputRankList, which reads the lists that the tasks rewrite in place.
		wq.finishWork();

		/* Output ranking list */
		outputRankList(questions, outPath);
	}

	/**
	 * Prints one row per block: QID, candidate count, number of correct candidates, and the
	 * longest and shortest correct passage in whitespace tokens. A block with no correct candidate
	 * prints -1 and 1000000 for the lengths. Correct passages longer than 500 tokens are also
	 * printed in full.
	 */
	public static void statistic(String chunkPath) throws IOException {

		try (BufferedReader inFile = IOUtils.build_UTF8_InputStream(chunkPath)) {

		String line = "";
		while ((line = inFile.readLine()) != null) {
			String[] items = line.split("\t");
			String questionText = items[0];
			String QID = items[1];
			String patterns = items[2];

			List<String> candidates = new ArrayList<>();
			int maxLen = -1;
			int minLen = 1000000;
			int correct = 0;
			while (!(line = inFile.readLine()).equals("")) {
				candidates.add(line);
				String passageText = line.split("\t")[1];

				// Only correct candidates feed the counts and lengths, but every candidate goes
				// into the size count.
				if (!line.startsWith("1\t"))
					continue;

				correct++;
				int length = passageText.split("\\s+").length;
				if (length > 500) {
					System.out.println(passageText);
				}
				if (maxLen < length)
					maxLen = length;
				if (minLen > length)
					minLen = length;
			}
			System.out.println(QID + "\t" + candidates.size() + "\t" + correct + "\t" + maxLen + "\t" + minLen);
		}
		}
	}

	// ===============using word vectors==========================//

	public static double maxAlignmentScore(String targetWord, List<String> words, WordVectorAligner wordvec) {

		// Cosine similarity is never below -1, so -1.0 is a safe start, and an empty word list
		// returns -1.0 unchanged.
		double maxSimilarity = -1.0;
		for (String word : words) {
			double curSimilarity = wordvec.CosineSimilarity(targetWord, word);
			if (maxSimilarity < curSimilarity) {
				maxSimilarity = curSimilarity;
			}
		}
		return maxSimilarity;
	}

	/**
	 * True when the best similarity to any word in the list reaches the threshold (inclusive); an
	 * empty list yields -1, which fails any threshold above -1.
	 */
	public static boolean isMatch(String word, List<String> words, WordVectorAligner wordvec, double threshold) {
		double maxSimilarity = maxAlignmentScore(word, words, wordvec);
		if (maxSimilarity < threshold)
			return false;

		return true;
	}

	/**
	 * Passages shorter than 20 tokens come back as given, original case included; longer ones come
	 * back lowercased and filtered. If every question word is a stop word, the question list is
	 * empty, so every ordinary passage word scores -1 and is dropped. Only "||" and "t_" tokens
	 * survive then.
	 */
	public static String removeUselessWords_bak(String question, String passage, WordVectorAligner wordvec,
			Set<String> ignoreWordsSet, double threshold) {
		String[] pWords = passage.toLowerCase().split("\\s+");

		if(pWords.length < 20)
			return passage;
		
		// questionWords
		String[] qWords = question.toLowerCase().split("\\s+");
		List<String> questionWords = new ArrayList<>();
		for (String qWord : qWords) {
			if (ignoreWordsSet != null && ignoreWordsSet.contains(qWord))
				continue;
			questionWords.add(qWord);
		}

		// passageWords
		List<String> passageWords = new ArrayList<>();
		for (String pWord : pWords) {

			// remain seperator words
			if (pWord.equals("||")) {
				// "||" tokens are kept without scoring, and so is any token starting with "t_".
				// That test runs before the stop-word test, so a "t_" token is kept even if it is
				// listed as a stop word.
				passageWords.add(pWord);
				continue;
			}

			// removing ignore words for passage
			if (pWord.startsWith("t_")) {
				passageWords.add(pWord);
				continue;
			} else if (ignoreWordsSet != null && ignoreWordsSet.contains(pWord)) {
				continue;
			}

			// A word survives only if some question word is at least threshold-similar. Raising
			// the threshold from 0.3 to 0.6 can only shrink the result, since the max similarity
			// does not change.
			double maxSimilarity = maxAlignmentScore(pWord, questionWords, wordvec);
			if (maxSimilarity < threshold)
				continue;

			passageWords.add(pWord);
		}

		// Filtered passages over 500 words lose repeated words, keeping the first occurrence of
		// each. The contains test scans the list, so the cost grows with the square of the length.
		if (passageWords.size() > 500) {
			List<String> newPassageWords = new ArrayList<>();
			for (String word : passageWords) {
				if (newPassageWords.contains(word))
					continue;
				newPassageWords.add(word);
			}
			passageWords = newPassageWords;
		}

		return String.join(" ", passageWords);
	}
	
	/**
	 * Filters like the single-passage removeUselessWords_bak, but also carries a parallel list of
	 * per-word distance tokens. Token i of distText travels with passage token i, so distText
	 * needs at least as many tokens as the passage, or the indexing below throws. Passages of
	 * fewer than 2 tokens are returned unchanged.
	 */
	public static Pair<String, String> removeUselessWords(String question, String passage, String distText, WordVectorAligner wordvec,
			Set<String> ignoreWordsSet, double threshold) {
		String[] pWords = passage.toLowerCase().split("\\s+");
		String[] pDists = distText.toLowerCase().split("\\s+");

		if(pWords.length < 2)
			return new Pair<>(passage, distText);
		
		// questionWords
		String[] qWords = question.toLowerCase().split("\\s+");
		List<String> questionWords = new ArrayList<>();
		for (String qWord : qWords) {
			if (ignoreWordsSet != null && ignoreWordsSet.contains(qWord))
				continue;
			questionWords.add(qWord);
		}

		// passageWords
		List<String> passageWords = new ArrayList<>();
		List<String> passageDists = new ArrayList<>();
		for (int i = 0; i < pWords.length; i++) {
			String pWord = pWords[i];
			String pDist = pDists[i];
			
			// remain seperator words
			if (pWord.equals("||")) {
				passageWords.add(pWord);
				passageDists.add(pDist);
				continue;
			}

			// removing ignore words for passage
			if (pWord.startsWith("t_")) {
				passageWords.add(pWord);
				passageDists.add(pDist);
				continue;
			} else if (ignoreWordsSet != null && ignoreWordsSet.contains(pWord)) {
				continue;
			}

			// Keeping or dropping a word always applies to both lists at once, so the two outputs
			// stay the same length and aligned.
			double maxSimilarity = maxAlignmentScore(pWord, questionWords, wordvec);
			if (maxSimilarity < threshold)
				continue;

			passageWords.add(pWord);
			passageDists.add(pDist);
		}

		if (passageWords.size() > 500) {
			List<String> newPassageWords = new ArrayList<>();
			List<String> newPassageDists = new ArrayList<>();
			for (int i = 0; i < passageWords.size(); i++) {
				String word = passageWords.get(i);
				String dist = passageDists.get(i);
				// Deduplication keys on the word alone; the distance kept is the one from the
				// word's first occurrence.
				if (newPassageWords.contains(word))
					continue;
				newPassageWords.add(word);
				newPassageDists.add(dist);
			}
			passageWords = newPassageWords;
			passageDists = newPassageDists;
		}

		return new Pair<>(String.join(" ", passageWords), String.join(" ", passageDists));
	}
	
	/**
	 * Writes a human-readable report for correct candidates only. Each report gives the question,
	 * the candidate line, the raw passage, then for each threshold from 0.1 to 0.8 the filtered
	 * passage and "before --> after" token counts. Blocks must end with an empty line, as in rank.
	 */
	public static void removeUselessWords_bak(String chunkPath, String outPath) throws IOException {

		String stopWordListPath = "/nls/p/1193/ws/ws/watson/wea_data/common/en.spont";
		System.out.print("Loading ignore words table ... ");
		Set<String> ignoreWordsSet = ExternalResourceReader.readStopWordsSet(stopWordListPath);
		System.out.print(ignoreWordsSet.size());
		System.out.println(" DONE!");

		WordVectorAligner wordvec = null;
		String wordVecPath = "/nls/p/1172/ws2/qa/wordvec/wordvec.bin";
		String wordVecType = "word2vec";

		System.out.print("Loading word vector ... ");
		wordvec = new WordVectorAligner(wordVecPath, wordVecType);
		System.out.print(wordvec.getWordSize());
		System.out.println(" DONE!");
		
		int num = 0;
		double[] thresholds = { 0.1, 0.2, 0.3, 0.4, 0.5, 0.6, 0.7, 0.8 };
		BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outPath);
		BufferedReader inFile = IOUtils.build_UTF8_InputStream(chunkPath);

		String line = "";
		while ((line = inFile.readLine()) != null) {
			String[] items = line.split("\t");
			String questionText = items[0];
			String QID = items[1];
			String patterns = items[2];

			while (!(line = inFile.readLine()).equals("")) {

				if (!line.startsWith("1\t"))
					continue;

				String passageText = line.split("\t")[1];
				outFile.write(questionText + "\n");
				outFile.write(line + "\n");
				outFile.write(passageText + "\n");
				outFile.write("------------------\n");
				int passageLength = passageText.split("\\s+").length;
				for (double threshold : thresholds) {
					String modifiedPassage = removeUselessWords_bak(questionText, passageText, wordvec, ignoreWordsSet,
							threshold);
					outFile.write(threshold + "\n");
					outFile.write(modifiedPassage + "\n");
					
					int curLength = modifiedPassage.split("\\s+").length;
					outFile.write(passageLength + " --> " + curLength + "\n");
				}
				outFile.write("==================\n");
				
				num++;
			}
		}
		inFile.close();
		outFile.close();
	}
	
	/**
	 * Rewrites a chunk file with each passage filtered at one threshold. Each candidate line must
	 * have at least four tab fields, and only the first four are written back.
	 */
	public static void removeUselessWords_bak(String chunkPath, String outPath, double threshold) throws IOException {

		String stopWordListPath = "/nls/p/1193/ws/ws/watson/wea_data/common/en.spont";
		System.out.print("Loading ignore words table ... ");
		Set<String> ignoreWordsSet = ExternalResourceReader.readStopWordsSet(stopWordListPath);
		System.out.print(ignoreWordsSet.size());
		System.out.println(" DONE!");

		WordVectorAligner wordvec = null;
		String wordVecPath = "/nls/p/1172/ws2/qa/wordvec/wordvec.bin";
		String wordVecType = "word2vec";

		System.out.print("Loading word vector ... ");
		wordvec = new WordVectorAligner(wordVecPath, wordVecType);
		System.out.print(wordvec.getWordSize());
		System.out.println(" DONE!");
		
		BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outPath);
		BufferedReader inFile = IOUtils.build_UTF8_InputStream(chunkPath);

		String line = "";
		while ((line = inFile.readLine()) != null) {
			String[] items = line.split("\t");
			String questionText = items[0];
			
			outFile.write(line + "\n");
			
			// The header line was copied above; each candidate is rebuilt from label, filtered
			// passage, entity and entity types, and the block is closed with a blank line.
			while (!(line = inFile.readLine()).equals("")) {

				items = line.split("\t");
				String polarity = items[0];
				String passageText = items[1];
				String entity = items[2];
				String entityTypes = items[3];
				
				String modifiedPassage = removeUselessWords_bak(questionText, passageText, wordvec, ignoreWordsSet, threshold);
				outFile.write(polarity + "\t" + modifiedPassage + "\t" + entity + "\t" + entityTypes + "\n");
			}
			outFile.write("\n");
			
		}
		inFile.close();
		outFile.close();
	}

	/**
	 * Like the previous method, but writes back every tab field of the candidate, with only field
	 * 1 replaced by the filtered passage.
	 */
	public static void removeUselessWords(String chunkPath, String outPath, double threshold) throws IOException {

		String stopWordListPath = "/nls/p/1193/ws/ws/watson/wea_data/common/en.spont";
		System.out.print("Loading ignore words table ... ");
		Set<String> ignoreWordsSet = ExternalResourceReader.readStopWordsSet(stopWordListPath);
		System.out.print(ignoreWordsSet.size());
		System.out.println(" DONE!");

		WordVectorAligner wordvec = null;
		String wordVecPath = "/nls/p/1172/ws2/qa/wordvec/wordvec.bin";
		String wordVecType = "word2vec";

		System.out.print("Loading word vector ... ");
		wordvec = new WordVectorAligner(wordVecPath, wordVecType);
		System.out.print(wordvec.getWordSize());
		System.out.println(" DONE!");

		BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outPath);
		BufferedReader inFile = IOUtils.build_UTF8_InputStream(chunkPath);

		String line = "";
		while ((line = inFile.readLine()) != null) {
			String[] items = line.split("\t");
			String questionText = items[0];
			
			outFile.write(line + "\n");
			
			while (!(line = inFile.readLine()).equals("")) {
				
				items = line.split("\t");
				String passageText = items[1];
				String modifiedPassage = removeUselessWords_bak(questionText, passageText, wordvec, ignoreWordsSet, threshold);
				items[1] = modifiedPassage;
				
				String outString = null;
				// Rejoins the fields with tabs. String.split drops trailing empty fields, so a
				// line ending in empty fields comes back shorter.
				for(int i=0; i<items.length; i++) {
					if(outString == null) {
						outString = items[i];
					} else {
						outString = outString + "\t" + items[i];
					}
				}
				
				outFile.write(outString + "\n");
			}
			outFile.write("\n");
			
		}
		inFile.close();
		outFile.close();
	}

	/**
	 * Writes blocks in the same layout the readers consume: question line, candidate lines, then a
	 * blank line.
	 */
	public static void outputRankList(List<Pair<String, List<String>>> questions, String outpath) throws IOException {
		BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outpath);

		for (Pair<String, List<String>> question : questions) {
			String questionText = question.getFirst();
			List<String> answerTexts = question.getSecond();

			outFile.write(questionText + "\n");
			for (String answerText : answerTexts) {
				// Empty strings mark candidates that the parallel filters blanked out, so those
				// candidates disappear from the output.
				if (answerText.isEmpty())
					continue;
				outFile.write(answerText + "\n");
			}
			outFile.write("\n");
		}
		outFile.close();
	}
	
	/**
	 * Parallel passage filtering using the same batch split as parallelRank, always with the
	 * single-passage filter. It keeps the full field list of each candidate line and writes the
	 * result through outputRankList.
	 */
	public static void parallelRemoveUselessWords_passages(String chunkPath, String outPath, double threshold,
			Set<String> ignoreWordsSet, WordVectorAligner wordvec) throws IOException {

		/* Read candidates */
		List<Pair<String, List<String>>> questions = AnswerChunkErrorAnalysis.readCandidates(chunkPath);

		/* Process questions in parallel */
		int numThreads = Runtime.getRuntime().availableProcessors();
		System.out.println("Current available processors: " + numThreads);
		int batchSize = NumUtils.upperBound((float) questions.size() / (float) numThreads);

		WorkQueue wq = new WorkQueue(numThreads);
		for (int i = 0; i < numThreads; i++) {
			final int start = i * batchSize;
			if (start < questions.size()) {
				int end = start + batchSize;
				if (end > questions.size())
					end = questions.size();
				final int fend = end;
				wq.execute(new Runnable() {

					@Override
					public void run() {
						for (int k = start; k < fend; k++) {
							Pair<String, List<String>> pair = questions.get(k);
							String questionLine = pair.getFirst();
							List<String> answerLines = pair.getSecond();
							String questionText = questionLine.split("\t")[0];

							for (int j = 0; j < answerLines.size(); j++) {
								String answerLine = answerLines.get(j);
								String[] items = answerLine.split("\t");

								String passageText = items[1];
								String modifiedPassage = removeUselessWords_bak(questionText, passageText, wordvec, ignoreWordsSet, threshold);
								// An empty filtered passage falls back to the original text, so a
								// candidate is not blanked just because no word passed the
								// threshold.
								if(modifiedPassage.isEmpty())
									modifiedPassage = passageText;
								
								items[1] = modifiedPassage;
								
								String outString = null;
								if(modifiedPassage == null || modifiedPassage.isEmpty()) {
									outString = "";
								} else {
									for(int i=0; i<items.length; i++) {
										if(outString == null) {
											outString = items[i];
										} else {
											outString = outString + "\t" + items[i];
										}
									}
									// Trimming removes leading and trailing whitespace from the
									// whole rebuilt line before it replaces the original in place.
									outString = outString.trim();
								}
								answerLines.set(j, outString);
							}
						}
					}
				});
			}
		}
		wq.finishWork();

		/* Output ranking list */
		outputRankList(questions, outPath);
	}
	
	/**
	 * Parallel filtering that also keeps the distance field in step. Unlike
	 * parallelRemoveUselessWords_passages, an empty filtered passage blanks the whole candidate
	 * line, so outputRankList drops that candidate.
	 */
	public static void parallelRemoveUselessWords(String chunkPath, String outPath, double threshold,
			Set<String> ignoreWordsSet, WordVectorAligner wordvec) throws IOException {

		/* Read candidates */
		List<Pair<String, List<String>>> questions = AnswerChunkErrorAnalysis.readCandidates(chunkPath);

		/* Process questions in parallel */
		int numThreads = Runtime.getRuntime().availableProcessors();
		System.out.println("Current available processors: " + numThreads);
		int batchSize = NumUtils.upperBound((float) questions.size() / (float) numThreads);

		WorkQueue wq = new WorkQueue(numThreads);
		for (int i = 0; i < numThreads; i++) {
			final int start = i * batchSize;
			if (start < questions.size()) {
				int end = start + batchSize;
				if (end > questions.size())
					end = questions.size();
				final int fend = end;
				wq.execute(new Runnable() {

					@Override
					public void run() {
						for (int k = start; k < fend; k++) {
							Pair<String, List<String>> pair = questions.get(k);
							String questionLine = pair.getFirst();
							List<String> answerLines = pair.getSecond();
							String questionText = questionLine.split("\t")[0];

							for (int j = 0; j < answerLines.size(); j++) {
								String answerLine = answerLines.get(j);
								String[] items = answerLine.split("\t");

								String passageText = items[1];
								String modifiedPassage = null;
								
								// the last field holds per-word distances when present
								if(items.length > 6) {
									// The distance-aware filter returns the passage and distances
									// as a pair; both fields are written back so they stay aligned
									// token for token.
									String distText = items[items.length-1];
									Pair<String,String> modifiedPair = removeUselessWords(questionText, passageText, distText, wordvec, ignoreWordsSet, threshold);
									modifiedPassage = modifiedPair.getFirst();
									String modifiedDist = modifiedPair.getSecond();
									
									items[1] = modifiedPassage;
									items[items.length-1] = modifiedDist;
								} else {
									modifiedPassage = removeUselessWords_bak(questionText, passageText, wordvec, ignoreWordsSet, threshold);
									items[1] = modifiedPassage;
								}
								
								String outString = null;
								// For example, a long passage with no "||" or "t_" token and no
								// word reaching the threshold filters to an empty string, and this
								// candidate is removed from the output.
								if(modifiedPassage == null || modifiedPassage.isEmpty()) {
									outString = "";
								} else {
									for(int i=0; i<items.length; i++) {
										if(outString == null) {
											outString = items[i];
										} else {
											outString = outString + "\t" + items[i];
										}
									}
									outString = outString.trim();
								}
								answerLines.set(j, outString);
							}
						}
					}
				});
			}
		}
		wq.finishWork();

		/* Output ranking list */
		outputRankList(questions, outPath);
	}
	
	// ===============options==========================//

	@Option(name = "-in", usage = ".", required = true)
	public String inPath = null;

	/**
	 * Required output path; parsing fails without it.
	 */
	@Option(name = "-out", usage = ".", required = true)
	public String outPath = null;

	/**
	 * Number of top-ranked candidates kept per question; correct candidates are kept beyond it.
	 * Defaults to 100.
	 */
	@Option(name = "-k", usage = ".")
	public int topK = 100;

	/**
	 * Bad arguments print the stack trace and usage, then exit with status -1 before any resources
	 * are loaded.
	 */
	public static void main(String[] args) throws IOException {
		AnswerChunkRanker cmdOptions = new AnswerChunkRanker();
		CmdLineParser cmdParser = new CmdLineParser(cmdOptions);
		try {
			// parse the arguments.
			cmdParser.parseArgument(args);

		} catch (CmdLineException e) { // on invalid arguments, print the usage and exit
			e.printStackTrace();
			System.out.println("---------------Generate passages for each question ---------------");
			System.out.println("Usages:");
			cmdParser.printUsage(System.out);
			System.out.println("----------------------------------------------------------------------");
			System.exit(-1);
		}

		/* Read resource */
		String stopWordListPath = "/nls/p/1193/ws/ws/watson/wea_data/common/en.spont";
		System.out.print("Loading ignore words table ... ");
		Set<String> ignoreWordsSet = ExternalResourceReader.readStopWordsSet(stopWordListPath);
		System.out.print(ignoreWordsSet.size());
		System.out.println(" DONE!");

		// Left null because scoring is fixed to "word_count" below, and that scorer never reads
		// the word vectors.
		WordVectorAligner wordvec = null;

		String idfTablePath = "/nls/p/1193/ws/ws/watson/wea_data/competition4/preprocessed/IDF/combine.idf";
		System.out.print("Loading word IDF table ... ");
		Map<String, Double> idfScoreTable = ExternalResourceReader.readIDFTable(idfTablePath);
		System.out.println("DONE!");

		String scoreType = "word_count";
		AnswerChunkRanker.parallelRank(cmdOptions.inPath, scoreType, cmdOptions.outPath, cmdOptions.topK, idfScoreTable,
				ignoreWordsSet, wordvec);

		System.out.println("DONE!");
	}
}
