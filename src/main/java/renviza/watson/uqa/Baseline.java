/*
 * Picks an answer span from a passage for a question by how well each span's surrounding words
 * cover the question. predict lists every run of up to maxChunkSize whitespace tokens, gathers up
 * to windowSize non-ignored tokens on each side, and scores the question words against that
 * context by either IDF-weighted exact matching or IDF-weighted best embedding similarity. The
 * chunk that SortAlgorithm.BubbleSort places first is returned. predictOneFile runs predict on
 * each JSON line of a file, and main loads the IDF table, stop words and, only for embedding
 * scoring, the word vectors.
 */
package renviza.watson.uqa;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

import renviza.datastructure.SortAlgorithm;
import renviza.util.IOUtils;
import renviza.watson.WordVectorAligner;
import renviza.watson.wea.common.ExternalResourceReader;
import renviza.watson.wea.factoid.AnswerChunkRanker;

public class Baseline {
	
	/**
	 * Returns the share of question-word weight found in the context: with weights 2 and 1 for "a"
	 * and "b" and only "b" in cWords, the score is 1/3. A null table gives each word weight 1, so
	 * the score becomes the plain fraction matched; a repeated question word is counted each time.
	 */
	public static double weighted_word_count_score(List<String> qWords, List<String> cWords, Map<String, Double> IDFScoreTable){
		double score = 0.0, total = 0.0;
		for (String word : qWords){
			double weight = 1.0;
			if (IDFScoreTable != null)
				weight = ExternalResourceReader.getIDFScore(word, IDFScoreTable);
			total += weight;
			if (cWords.contains(word))
				score += weight;
		}
		// An empty qWords list, or weights summing to zero, would divide by zero, so the score is
		// forced to 0.
		if (total != 0.0)
			score /= total;
		else
			score = 0.0;
		return score;
	}

	/**
	 * Each question word earns its weight times its best alignment similarity to any context word,
	 * and the sum is divided by the total weight. With weights 1 and 1 and best similarities 0.9
	 * and 0.3, the 0.3 falls below the 0.4 cutoff, so the score is (0.9 + 0) / 2 = 0.45.
	 */
	public static double weighted_word_vec_score(List<String> qWords, List<String> cWords, WordVectorAligner wordvec, Map<String, Double> IDFScoreTable){
		double threshold = 0.4, score = 0.0, total = 0.0;
		for (String word : qWords){
			double weight = 1.0;
			if (IDFScoreTable != null)
				weight = ExternalResourceReader.getIDFScore(word, IDFScoreTable);
			total += weight;
			double maxSimilarity = AnswerChunkRanker.maxAlignmentScore(word, cWords, wordvec);
			if (maxSimilarity < threshold)
				maxSimilarity = 0.0;
			score += weight * maxSimilarity;
		}
		if (total != 0.0)
			score /= total;
		else
			score = 0.0;
		return score;
	}
	
	public static String predict(String passageText, String questionText, 
			WordVectorAligner wordvec, 
			Map<String, Double> IDFScoreTable, Set<String> ignoreWordsSet, 
			String scoreType, 
			int maxChunkSize, int windowSize){
		// Question and passage are lowercased the same way, so exact matches against context words
		// are case-insensitive; ignored words are dropped from the question.
		String[] questionWords = questionText.toLowerCase().split("\\s+");
		List<String> qWords = new ArrayList<String>();
		for (String word : questionWords)
			if (ignoreWordsSet == null || !ignoreWordsSet.contains(word))
				qWords.add(word);
		String[] passageWords = passageText.toLowerCase().split("\\s+");

		List<Double> scores = new ArrayList<Double>();
		List<String> chunks = new ArrayList<String>();
		for (int i = 0; i < passageWords.length; i++)
			for (int ngram = 1; ngram <= maxChunkSize; ngram++){
				int j = i + ngram;
				// Chunks that would run past the passage end are skipped rather than cut short.
				if (j > passageWords.length)	continue;
				String curChunk = "";
				for (int k=i; k<j; k++)
					curChunk += " " + passageWords[k];
				curChunk = curChunk.trim();
				// A chunk that is itself in the ignore set is never a candidate.
				if (ignoreWordsSet != null && ignoreWordsSet.contains(curChunk))
					continue;
				// context words up to windowSize positions on each side of the chunk
				List<String> cWords = new ArrayList<String>(2*windowSize);
				// The k-th neighbour on the left is i-k and on the right j-1+k. For 6 tokens, i=2
				// and ngram=2 (j=4) with windowSize 3, the left side takes tokens 1 and 0 and the
				// right side takes 4 and 5; out-of-range positions are skipped.
				for (int k = 1; k<=windowSize; k++){
					int left = i-k;
					if (left >= 0){
						String curWord = passageWords[left];
						if (ignoreWordsSet == null || !ignoreWordsSet.contains(curWord))
							cWords.add(curWord);
					}
					int right = j-1+k;
					if (right < passageWords.length){
						String curWord = passageWords[right];
						if (ignoreWordsSet == null || !ignoreWordsSet.contains(curWord))
							cWords.add(curWord);
					}
				}
				double score = 0.0;
				// Any scoreType other than "word_count" uses embeddings, so wordvec must be
				// non-null in that case.
				if (scoreType.equals("word_count"))
					score = weighted_word_count_score(qWords, cWords, IDFScoreTable);
				else
					score = weighted_word_vec_score(qWords, cWords, wordvec, IDFScoreTable);
				// scores and chunks are parallel lists; the sort reorders both together, so their
				// indices must stay aligned.
				scores.add(score);
				chunks.add(curChunk);
			}
		SortAlgorithm.BubbleSort(scores, chunks);
		// If every chunk was skipped, the list is empty and get(0) throws
		// IndexOutOfBoundsException.
		return chunks.get(0);
				
	}
	
	/**
	 * Writes one "gold answer<TAB>prediction" line for each input line that parses as JSON; lines
	 * that fail to parse are printed and skipped.
	 */
	public static void predictOneFile(String inpath, String outpath, 
			WordVectorAligner wordvec, 
			Map<String, Double> IDFScoreTable, Set<String> ignoreWordsSet, 
			String scoreType, 
			int maxChunkSize, int windowSize) throws IOException{

		BufferedReader inFile = IOUtils.build_UTF8_InputStream(inpath);
		BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outpath);
		JSONParser json_parser = new JSONParser();
		
		String line = "";
		try {
		while ((line = inFile.readLine()) != null) {
			try {
				JSONObject instance = (JSONObject) json_parser.parse(line);
				String passage = (String) instance.get("passage");
				String question1 = (String) instance.get("question1");
				String answer = (String) instance.get("answer");
				String answer_type = (String) instance.get("answer_type");
				String ID = (String) instance.get("ID");
				System.out.println(ID);

				String prediction = predict(passage, question1, wordvec, IDFScoreTable, ignoreWordsSet, scoreType, maxChunkSize, windowSize);
				
				outFile.write(answer + "\t" + prediction + "\n");
			
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		
		} finally {
			// Both streams are closed even when predict throws partway through the file.
			inFile.close();
			outFile.close();
		}

	}
	
	public static void main(String[] args) throws IOException {
		
		String scoreType = "word_count";
		
		int maxChunkSize = 5;
		int windowSize = 3;
		
		String idfPath = "/nls/p/1193/ws/ws/watson/wea_data/competition4/preprocessed/IDF/combine.idf";
		String stopWordPath = "/nls/p/1193/ws/ws/watson/wea_data/common/en.spont";
		String wordVecPath = "/nls/p/1172/ws2/qa/wordvec/wordvec.bin";

		System.out.println("Loading IDF table ... ");
		Map<String, Double> IDFScoreTable = ExternalResourceReader.readIDFTable(idfPath);
		System.out.println("Loading stop words table ... ");
		Set<String> ignoreWordsSet = ExternalResourceReader.readStopWordsSet(stopWordPath);
		WordVectorAligner wordvec = null;
		// Embeddings are loaded only when they will be used, because word_count scoring never
		// reads wordvec.
		if (!scoreType.equals("word_count")){
			System.out.println("Loading word embeddings ... ");
			wordvec = new WordVectorAligner(wordVecPath, "word2vec");
		}
		
		String indir = "/nls/p/1172/ws2/qa/search/UQA/";
		String infile = "dev.json";
		String inpath = indir + "gold" + "/" + infile;
		// The output is written beside the input, with ".prediction" appended to its name.
		String outpath = indir + "gold" + "/" + infile + ".prediction";

		predictOneFile(inpath, outpath, wordvec, IDFScoreTable, ignoreWordsSet, scoreType, maxChunkSize, windowSize);

		System.out.println("DONE!");
	}

}
