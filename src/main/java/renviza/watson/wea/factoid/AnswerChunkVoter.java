/*
 * Reranks candidate answer chunks for factoid questions by pooling the scores a ranker gave to
 * individual answer lines, then reports how often a correct chunk reaches the top positions. Rank
 * lines of the form "row,aid,score,aid,score,..." are joined to the candidate table from
 * AnswerChunkErrorAnalysis.readCandidates: row is a 1-based index into that table and aid indexes
 * the question's answer lines. In each answer line, tab field 0 is the polarity, 1 the passage, 3
 * the real-valued features and 4 the chunk text. The evaluate methods fold the pairs into one
 * score per distinct chunk (summed, first-seen or counted), sort, run hard_normalize, print Top-k
 * accuracy and mostly also write "QID\tchunk\tscore..." lines plus a ".ref" file of correct
 * chunks. The generate methods write rank files in that same format, the merged-chunk readers load
 * evaluate output back for error analysis, and main chooses one evaluate path from the
 * command-line options.
 */
package renviza.watson.wea.factoid;

import org.kohsuke.args4j.CmdLineException;
import org.kohsuke.args4j.CmdLineParser;
import org.kohsuke.args4j.Option;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import renviza.datastructure.Pair;
import renviza.datastructure.SortAlgorithm;
import renviza.datastructure.Triple;
import renviza.util.IOUtils;
import renviza.watson.QAEvaluater;

public class AnswerChunkVoter
{
	/**
	 * Maps each question id to the rest of its line, splitting only at the first comma, so
	 * "3,7,0.5,2,0.1" becomes key "3" with value "7,0.5,2,0.1". A line with no comma makes
	 * substring(0, -1) throw StringIndexOutOfBoundsException, and a repeated id keeps its last
	 * line. Keys are strings in a TreeMap, so they sort as text, with "10" before "2".
	 */
	public static Map<String, String> readOneRankFile(String inpath) throws IOException {
		Map<String, String> id_rank_result = new TreeMap<String, String>();
		
		BufferedReader inFile = IOUtils.build_UTF8_InputStream(inpath);
		String line = "";
		while ((line = inFile.readLine()) != null) {
			int position = line.indexOf(",");
			String qid = line.substring(0, position);
			String rankResult = line.substring(position + 1);
			
			id_rank_result.put(qid, rankResult);
		}
		inFile.close();
		
		return id_rank_result;
	}
	
	/**
	 * Reads every path listed in the FOF file and concatenates each question's pair lists across
	 * files, putting the newer file's pairs in front. If file A gives "1,0.5" and file B gives
	 * "2,0.3" for id "4", the result is "2,0.3,1,0.5". The values hold no leading id, which is why
	 * the map-based evaluateByVoting starts its pair loop at index 0.
	 */
	public static Map<String, String> readRankFiles(String fofPath) throws IOException {
		Map<String, String> id_rank_result = new TreeMap<String, String>();
	
		List<String> paths = IOUtils.readFOFFile(fofPath);
		for(String path : paths) {
			Map<String, String> cur_id_rank_result = readOneRankFile(path);
			
			for(String id : cur_id_rank_result.keySet()) {
				String curRankResult = cur_id_rank_result.get(id);
				if (id_rank_result.containsKey(id)) {
					curRankResult = curRankResult + "," + id_rank_result.get(id);
				}
				id_rank_result.put(id, curRankResult);
			}
		}
		
		return id_rank_result;
	}
	
	/**
	 * Writes one reference line per rank line: the question's QID, followed by each distinct chunk
	 * whose polarity starts with "1". Scores are summed as in the voting methods, but they never
	 * reach the output, so only which answers the rank file mentions decides the result.
	 */
	public static void buildRefFile(List<Pair<String, List<String>>> candidates, 
			String rankPath, String outPath) throws IOException {
		BufferedWriter outRefFile = IOUtils.build_UTF8_OutputStream(outPath);
		BufferedReader rankFile = IOUtils.build_UTF8_InputStream(rankPath);
		String line = "";
		while ((line = rankFile.readLine()) != null) {
			String[] items = line.split(",");
			int qid = Integer.valueOf(items[0]);
			
			// The rank file's first field is a 1-based position in the candidate list, hence qid -
			// 1. A value of 0, or one beyond the list size, throws IndexOutOfBoundsException.
			Pair<String, List<String>> pair = candidates.get(qid - 1);
			String questionLine = pair.getFirst();
			String curQID = questionLine.split("\t")[1];
			List<String> answers = pair.getSecond();
			
			Map<String, Double> chunk_score_map = new TreeMap<String, Double>();
			Map<String, String> chunk_polarity_map = new TreeMap<String, String>();
			
			// Pairs start at index 1, after the id. A line with an odd number of trailing fields
			// makes items[i+1] throw ArrayIndexOutOfBoundsException.
			for(int i=1; i<items.length; i+=2) {
				int aid = Integer.valueOf(items[i]);
				double score = Double.valueOf(items[i+1]);
				String curLine = answers.get(aid);
				String[] curItems = curLine.split("\t");
				String polarity = curItems[0];
				String chunk = curItems[4];
				
				double totalScore = 0.0;
				if (chunk_score_map.containsKey(chunk)) {
					totalScore = chunk_score_map.get(chunk);
				}
				
				chunk_score_map.put(chunk, totalScore + score);
				// Polarity is overwritten on each occurrence, so a chunk keeps the polarity of its
				// last answer line in rank order.
				chunk_polarity_map.put(chunk, polarity);
			}
			
			List<Double> scores = new ArrayList<Double>();
			List<Pair<String, String>> polarity_chunk_pairs = new ArrayList<Pair<String,String>>();
			for(String chunk : chunk_score_map.keySet()) {
				double score = chunk_score_map.get(chunk);
				String polarity = chunk_polarity_map.get(chunk);
				
				polarity_chunk_pairs.add(new Pair<String, String>(polarity, chunk));
				scores.add(score);
			}
			
			// No sort is applied in this method, so chunks appear in the TreeMap's alphabetical
			// order. A question with no correct chunk gets a line holding only its QID.
			String outRefString = curQID;
			for(int i=0; i<scores.size(); i++) {
				Pair<String, String> curPair = polarity_chunk_pairs.get(i);
				String polarity = curPair.getFirst();
				String chunk = curPair.getSecond();
				
				if (polarity.startsWith("1")) {
					outRefString += "\t" + chunk;
				}
			}
			
			outRefFile.write(outRefString + "\n");
		}
		
		rankFile.close();
		outRefFile.close();
	}
	
	/**
	 * Uses the same pooling as the file-reading overload, but over the merged map from
	 * readRankFiles, so each chunk gets the sum of its scores across every listed rank file.
	 * Questions are visited in the map's text order of keys, so output lines follow "1", "10", "2"
	 * rather than numeric order.
	 */
	public static void evaluateByVoting(List<Pair<String, List<String>>> candidates, 
			Map<String, String> id_rank_result, String outPath) throws IOException {
		List<List<String>> allList = new ArrayList<List<String>>();
		
		BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outPath);	
		for(String id : id_rank_result.keySet()) {
			int qid = Integer.valueOf(id);
			String[] items = id_rank_result.get(id).split(",");
			
			Pair<String, List<String>> pair = candidates.get(qid - 1);
			String questionLine = pair.getFirst();
			String curQID = questionLine.split("\t")[1];
			List<String> answers = pair.getSecond();
			
			Map<String, Double> chunk_score_map = new TreeMap<String, Double>();
			Map<String, String> chunk_polarity_map = new TreeMap<String, String>();
			
			// The values carry no leading id, so pairs start at index 0 here, unlike in the
			// file-reading methods.
			for(int i=0; i<items.length; i+=2) {
				int aid = Integer.valueOf(items[i]);
				double score = Double.valueOf(items[i+1]);
				String curLine = answers.get(aid);
				String[] curItems = curLine.split("\t");
				String polarity = curItems[0];
				String chunk = curItems[4];
				
				double totalScore = 0.0;
				if (chunk_score_map.containsKey(chunk)) {
					totalScore = chunk_score_map.get(chunk);
				}
				
				chunk_score_map.put(chunk, totalScore + score);
				chunk_polarity_map.put(chunk, polarity);
			}
			
			List<Double> scores = new ArrayList<Double>();
			List<Pair<String, String>> polarity_chunk_pairs = new ArrayList<Pair<String,String>>();
			for(String chunk : chunk_score_map.keySet()) {
				double score = chunk_score_map.get(chunk);
				String polarity = chunk_polarity_map.get(chunk);
				
				polarity_chunk_pairs.add(new Pair<String, String>(polarity, chunk));
				scores.add(score);
			}
			// scores and polarity_chunk_pairs were filled in step from the same key iteration, so
			// index i in each names the same chunk. Both lists go to the sort, and the loop below
			// reads them by the same index; the top-k check treats index 0 as the first-ranked
			// chunk.
			SortAlgorithm.BubbleSort(scores, polarity_chunk_pairs);
			
			String outString = curQID;
			List<String> polarities = new ArrayList<String>();
			
			// hard_normalize rescales values without reordering them, so it changes only the
			// printed numbers, not the polarity order used for accuracy.
			scores = hard_normalize(scores);
			for(int i=0; i<scores.size(); i++) {
				Pair<String, String> curPair = polarity_chunk_pairs.get(i);
				String polarity = curPair.getFirst();
				String chunk = curPair.getSecond();
				
				outString += "\t" + chunk + "\t" + String.format("%.6f", scores.get(i));
				polarities.add(polarity);
			}
			
			outFile.write(outString + "\n");
			allList.add(polarities);
		}		
		outFile.close();
		
		// For each cutoff n, a question counts as correct if any of its first n chunks has a
		// polarity of exactly "1"; accuracy is correct / total * 100. With 4 questions whose first
		// "1" sits at positions 0, 3, none and 7, Top-1 is 25.00, Top-5 is 50.00 and Top-10 is
		// 75.00. With no questions, total is 0 and the float division prints NaN.
		int[] kbests = {1, 5, 10, 20, 30, 50};
		int total = allList.size();
		for(int n : kbests) {
			int correct = 0;
			for(List<String> polarities : allList) {
				for(int i=0; i<n && i < polarities.size(); i++) {
					if (polarities.get(i).equals("1")) {
						++correct;
						break;
					}
				}
			}
			
			float acc = (float)correct / total * 100;
			System.out.println(String.format("Top-%d\t%.2f", n, acc));
		}
	}
	
	/**
	 * Scores with the pooled results of all the rank files listed in the FOF file, but builds the
	 * ".ref" file from the first listed rank file only. The references therefore cover just the
	 * chunks that file mentions. An empty list makes paths.get(0) throw.
	 */
	public static void evaluateByVotingForFOFFile(String candidatePath, String rankPaths,
			String outPath) throws IOException {
		List<Pair<String, List<String>>> candidates = AnswerChunkErrorAnalysis.readCandidates(candidatePath, true);
		Map<String, String> id_rank_result = readRankFiles(rankPaths);
		
		evaluateByVoting(candidates, id_rank_result, outPath);
		
		List<String> paths = IOUtils.readFOFFile(rankPaths);
		buildRefFile(candidates, paths.get(0), outPath + ".ref");
	}
	
	/**
	 * Applies a default cap of 100 distinct chunks per question.
	 */
	public static void evaluateByVoting(String candidatePath, String rankPath, 
			String outPath) throws IOException {
		evaluateByVoting(candidatePath, rankPath, outPath, 100);
	}
	
	/**
	 * Pools scores per chunk, applying several filters in rank-line order. Once topN distinct
	 * chunks are held, every later pair is skipped, including pairs for chunks already held. A
	 * "nan" score counts as 0, chunks whose words all occur in the question are dropped, and a
	 * chunk stops collecting after 11 passages. Writes the ranked chunks to outPath and the
	 * correct chunks to outPath + ".ref", then prints Top-k accuracy, MAP and MRR.
	 */
	public static void evaluateByVoting(String candidatePath, String rankPath, 
			String outPath, int topN) throws IOException {
		List<List<String>> allList = new ArrayList<List<String>>();
		
		List<Pair<String, List<String>>> candidates = AnswerChunkErrorAnalysis.readCandidates(candidatePath, true);
		BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outPath);
		BufferedWriter outRefFile = IOUtils.build_UTF8_OutputStream(outPath + ".ref");		
		BufferedReader rankFile = IOUtils.build_UTF8_InputStream(rankPath);
		String line = "";
		while ((line = rankFile.readLine()) != null) {
			String[] items = line.split(",");
			int qid = Integer.valueOf(items[0]);
			
			Pair<String, List<String>> pair = candidates.get(qid - 1);
			String questionLine = pair.getFirst();
			String[] questionItems = questionLine.split("\t");
			String curQID = questionItems[1];
			String questionText = questionItems[0];
			
			List<String> answers = pair.getSecond();
			
			Map<String, Double> chunk_score_map = new TreeMap<String, Double>();
			Map<String, String> chunk_polarity_map = new TreeMap<String, String>();
			Map<String, List<String>> chunk_passages_map = new TreeMap<String, List<String>>();
			
			for(int i=1; i<items.length; i+=2) {
				// Counts distinct chunks, not pairs. With topN 2 and chunks A, B, A in that order,
				// the third pair is skipped even though A is already held, so A keeps only its
				// first score.
				if (chunk_score_map.keySet().size() >= topN) {
					continue;
				}
				
				int aid = Integer.valueOf(items[i]);
				double score = 0.0;
				
				//to avoid "nan" case
				if (!items[i+1].equals("nan")) {
					// Double.valueOf accepts "NaN" but not lower-case "nan", which would throw
					// NumberFormatException, so that token becomes a zero vote instead.
					score = Double.valueOf(items[i+1]);
				}
				
				String curLine = answers.get(aid);
				String[] curItems = curLine.split("\t");
				String polarity = curItems[0];
				String chunk = curItems[4];
				// The passage lists are used here only for the 11-passage cap; this method writes
				// no passage text.
				String passage = curItems[1];
				
				//whether all words in chunk are included in the question
				if (allOverlap(chunk, questionText)) {
					continue;
				}
				
				double totalScore = 0.0;
				List<String> passages = null;
				if (chunk_score_map.containsKey(chunk)) {
					totalScore = chunk_score_map.get(chunk);
					passages = chunk_passages_map.get(chunk);
				} else {
					passages = new ArrayList<String>();
				}
				
				//to avoid too many passages
				if (passages.size() > 10) {
					continue;
				}
				
				// This line is reached only when the list held 10 or fewer entries, so a chunk
				// ends with at most 11 passages and 11 summed scores; later occurrences add
				// nothing.
				passages.add(passage);
				
				// For a new chunk, totalScore is 0.0 and the passage list is fresh, so these puts
				// create all three entries together, and the three maps keep the same key set.
				chunk_score_map.put(chunk, totalScore + score);
				chunk_polarity_map.put(chunk, polarity);
				chunk_passages_map.put(chunk, passages);
			}
			
			List<Double> scores = new ArrayList<Double>();
			List<Pair<String, String>> polarity_chunk_pairs = new ArrayList<Pair<String,String>>();
			for(String chunk : chunk_score_map.keySet()) {
				double score = chunk_score_map.get(chunk);
				String polarity = chunk_polarity_map.get(chunk);
				
				polarity_chunk_pairs.add(new Pair<String, String>(polarity, chunk));
				scores.add(score);
			}
			// The sort is given both lists, which were built in step, so the pairs can follow the
			// score order used by the output loop.
			SortAlgorithm.BubbleSort(scores, polarity_chunk_pairs);
			
			String outString = curQID;
			String outRefString = curQID;
			List<String> polarities = new ArrayList<String>();
			
			//hardNormalize the scores
			scores = hard_normalize(scores);
			for(int i=0; i<scores.size(); i++) {
				Pair<String, String> curPair = polarity_chunk_pairs.get(i);
				String polarity = curPair.getFirst();
				String chunk = curPair.getSecond();
				
				outString += "\t" + chunk + "\t" + String.format("%.6f", scores.get(i));
				
				// The reference test accepts any polarity beginning with "1", while the accuracy
				// count below requires exactly "1".
				if (polarity.startsWith("1")) {
					outRefString += "\t" + chunk;
				}
				
				polarities.add(polarity);
			}
			
			outFile.write(outString + "\n");
			outRefFile.write(outRefString + "\n");
			allList.add(polarities);
		}
		rankFile.close();
		outFile.close();
		outRefFile.close();
		
		int[] kbests = {1, 5, 10, 20, 30, 50};
		int total = allList.size();
		for(int n : kbests) {
			int correct = 0;
			for(List<String> polarities : allList) {
				for(int i=0; i<n && i < polarities.size(); i++) {
					if (polarities.get(i).equals("1")) {
						++correct;
						break;
					}
				}
			}
			
			float acc = (float)correct / total * 100;
			System.out.println(String.format("Top-%d:\t%.2f", n, acc));
		}
		
		//Output the MAP and MRR results
		Triple<Double, Double, Double> performance = QAEvaluater.calcualte_accuracy_MAP_MRR(allList);
		// Only the second and third entries of the triple, printed as MAP and MRR, are used here.
		System.out.println(String.format("MAP:\t%.2f", performance.getSecond()));
		System.out.println(String.format("MRR:\t%.2f", performance.getThird()));		
	}
	
	/**
	 * Accuracy-only variant with no output files. topN caps the number of rank pairs read, whether
	 * or not a pair's chunk was already seen, so with topN 3 only the first three pairs vote. No
	 * word filter, passage cap or "nan" handling is applied, and candidates come from the
	 * one-argument readCandidates.
	 */
	public static void evaluateByVoting(String candidatePath, String rankPath, int topN) throws IOException {
		List<List<String>> allList = new ArrayList<List<String>>();
		
		List<Pair<String, List<String>>> candidates = AnswerChunkErrorAnalysis.readCandidates(candidatePath);
		BufferedReader rankFile = IOUtils.build_UTF8_InputStream(rankPath);
		String line = "";
		while ((line = rankFile.readLine()) != null) {
			String[] items = line.split(",");
			int qid = Integer.valueOf(items[0]);
			
			Pair<String, List<String>> pair = candidates.get(qid - 1);
			String questionLine = pair.getFirst();
			String curQID = questionLine.split("\t")[1];
			List<String> answers = pair.getSecond();
			
			Map<String, Double> chunk_score_map = new TreeMap<String, Double>();
			Map<String, String> chunk_polarity_map = new TreeMap<String, String>();
			
			int curNum = 0;
			// curNum rises once per pair, so the cap counts votes, not distinct chunks.
			for(int i=1; i<items.length && curNum<topN; i+=2) {
				++curNum;
				
				int aid = Integer.valueOf(items[i]);
				double score = Double.valueOf(items[i+1]);
				String curLine = answers.get(aid);
				String[] curItems = curLine.split("\t");
				String polarity = curItems[0];
				String chunk = curItems[4];
				
				double totalScore = 0.0;
				if (chunk_score_map.containsKey(chunk)) {
					totalScore = chunk_score_map.get(chunk);
				}
				
				chunk_score_map.put(chunk, totalScore + score);
				chunk_polarity_map.put(chunk, polarity);
			}
			
			List<Double> scores = new ArrayList<Double>();
			List<Pair<String, String>> polarity_chunk_pairs = new ArrayList<Pair<String,String>>();
			for(String chunk : chunk_score_map.keySet()) {
				double score = chunk_score_map.get(chunk);
				String polarity = chunk_polarity_map.get(chunk);
				
				polarity_chunk_pairs.add(new Pair<String, String>(polarity, chunk));
				scores.add(score);
			}
			SortAlgorithm.BubbleSort(scores, polarity_chunk_pairs);
			
			List<String> polarities = new ArrayList<String>();
			//hardNormalize the scores
			scores = hard_normalize(scores);
			for(int i=0; i<scores.size(); i++) {
				Pair<String, String> curPair = polarity_chunk_pairs.get(i);
				String polarity = curPair.getFirst();
				polarities.add(polarity);
			}
			
			allList.add(polarities);
		}
		rankFile.close();
		
		int[] kbests = {1, 5, 10, 20, 30, 50};
		int total = allList.size();
		for(int n : kbests) {
			int correct = 0;
			for(List<String> polarities : allList) {
				for(int i=0; i<n && i < polarities.size(); i++) {
					if (polarities.get(i).equals("1")) {
						++correct;
						break;
					}
				}
			}
			
			float acc = (float)correct / total * 100;
			System.out.println(String.format("Top-%d\t%.2f", n, acc));
		}
	}
	
	// shifts the scores so that the minimum is zero, then divides them by their sum
	public static List<Double> hard_normalize(List<Double> scores) {
		// A single score is returned unchanged, even if it is not 0 or 1. An empty list passes
		// through every loop untouched and comes back empty.
		if (scores.size() == 1) {
			return scores;
		}
		
		// min starts at Double.MAX_VALUE, so any real score replaces it.
		double min = Double.MAX_VALUE;
		for(double score : scores) {
			if (min > score) {
				min = score;
			}
		}
		
		double sum = 0.0;
		for(int i=0; i<scores.size(); i++) {
			// The list is changed in place and the lowest score always becomes 0. For [3, 1, 2],
			// min is 1, the shifted list is [2, 0, 1] and sum is 3.
			double score = scores.get(i) - min;
			scores.set(i, score);
			sum += score;
		}
		
		// Continuing the example, [2, 0, 1] / 3 gives about [0.667, 0, 0.333], summing to 1. If
		// all scores are equal, sum is 0 and each entry becomes 0/0, which is NaN.
		for(int i=0; i<scores.size(); i++) {
			double score = scores.get(i) / sum;
			scores.set(i, score);
		}
		
		return scores;
	}
	
	/**
	 * Writes a rank file from scores stored in FactoidQuestion chunks. Line j+1 is written for the
	 * j-th candidate, followed by "i,score" for each chunk i of the question with the matching
	 * QID. The evaluate methods read the row number as the candidate position and i as the answer
	 * index, so the candidate table and the question chunks must list their entries in the same
	 * order. A candidate whose QID is not among the loaded questions leaves question null and
	 * throws on getChunks.
	 */
	public static void generateRankFileForMEResult(String candidatePath, 
			String prefixs, String extension, String outpath) throws IOException {
		
		List<Pair<String, List<String>>> candidates = AnswerChunkErrorAnalysis.readCandidates(candidatePath);
		List<FactoidQuestion> questions = FactoidQuestion.readQuestionsFromFOFFileParallel(prefixs, extension);
		System.out.println("Questions from XML file: " + questions.size());
		
		// A later question with a repeated QID replaces the earlier one.
		Map<String, FactoidQuestion> qid_question_map = new TreeMap<String, FactoidQuestion>();
		for(FactoidQuestion question : questions) {
			String qid = question.getQID();
			qid_question_map.put(qid, question);
		}
		
		BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outpath);
		for(int j=0; j<candidates.size(); j++) {
			Pair<String, List<String>> candidate = candidates.get(j);
			String questionLine = candidate.getFirst();
			String[] items = questionLine.split("\t");
			String qid = items[1];
			
			FactoidQuestion question = qid_question_map.get(qid);
			List<String> chunks = question.getChunks();
			
			String outString = (j+1) + "";
			
			for(int i=0; i<chunks.size(); i++) {
				String chunk = chunks.get(i);
				String FinalMeScore = FactoidQuestion.extractFinalMeScore(chunk);
				
				outString += "," + i + "," + FinalMeScore;
			}
			
			outFile.write(outString + "\n");
		}
		outFile.close();
	}
	
	/**
	 * Writes a rank file that scores every answer line by the token at index 24 of its tab field
	 * 3, split on single spaces. Rows are numbered from 1 and answers from 0, matching how the
	 * evaluate methods index them.
	 */
	public static void generateRankFileForMEResult(String candidatePath, String rankPath) throws IOException {
		List<Pair<String, List<String>>> candidates = AnswerChunkErrorAnalysis.readCandidates(candidatePath);
		
		BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(rankPath);
		for(int i=0; i<candidates.size(); i++) {
			Pair<String, List<String>> pair = candidates.get(i);
			List<String> answers = pair.getSecond();
			
			String outString = (i+1) + "";
			
			for(int j=0; j<answers.size(); j++) {
				String answer = answers.get(j);
				String scores[] = answer.split("\t")[3].split(" ");
				
				// The score token is copied as text without parsing. A field with fewer than 25
				// tokens throws ArrayIndexOutOfBoundsException.
				String score = scores[24];
				outString += "," + j + "," + score;
			}
			
			outFile.write(outString + "\n");
		}
		outFile.close();
	}
	
	/**
	 * Indexes lines of evaluate output by their first tab field, the QID, keeping each whole line
	 * so callers can split out the chunk and score pairs. A repeated QID keeps the last line.
	 */
	public static Map<String, String> readMergeChunkFile(String inpath) throws IOException {
		Map<String, String> QID_Chunks_Map = new TreeMap<String, String>();
		
		List<String> lines = IOUtils.readLines(inpath);
		for(String line : lines) {
			String QID = line.split("\t")[0];
			QID_Chunks_Map.put(QID, line);
		}
		
		return QID_Chunks_Map;
	}
	
	/**
	 * Reads a ".ref" file into a map from QID to its set of correct chunks. A reference line for a
	 * question with no correct chunk holds only the QID and has no tab, so it is skipped; such
	 * questions are absent from the map rather than mapped to an empty set.
	 */
	public static Map<String, Set<String>> readMergeChunkRefFile(String inpath) throws IOException {
		Map<String, Set<String>> QID_Chunks_Map = new TreeMap<String, Set<String>>();
		
		List<String> lines = IOUtils.readLines(inpath);
		for(String line : lines) {
			if (!line.contains("\t")) {
				continue;
			}
			
			String[] items = line.split("\t");
			String QID = items[0];
			Set<String> answers = new TreeSet<String>();
			for(int i=1; i<items.length; i++) {
				answers.add(items[i]);
			}
			
			QID_Chunks_Map.put(QID, answers);
		}
		
		return QID_Chunks_Map;
	}
	
	/**
	 * Joins three sources by QID: the candidates give question text and patterns, the chunk file
	 * gives ranked "QID\tchunk\tscore..." lines, and the reference file gives the correct sets.
	 * Questions missing from the reference file are passed over. A QID found in the reference file
	 * but not in the chunk file makes get return null, and split then throws.
	 */
	public static void errorAnalysisForMergedChunks(String candidatePath, 
			String chunkPath, String chunkRefPath, String outPath) throws IOException {
		List<Pair<String, List<String>>> candidates = AnswerChunkErrorAnalysis.readCandidates(candidatePath);
		Map<String, String> QID_Chunks_Map = readMergeChunkFile(chunkPath); 
		Map<String, Set<String>> QID_Answers_Map = readMergeChunkRefFile(chunkRefPath);
		
		BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outPath);
		for(int i=0; i<candidates.size(); i++) {
			Pair<String, List<String>> pair = candidates.get(i);
			String questionLine = pair.getFirst();
			String[] items = questionLine.split("\t");
			String question = items[0];
			String QID = items[1];
			String patterns = items[2];
			
			
			if (QID_Answers_Map.containsKey(QID)) {
				//only questions whose best chunk is not a reference answer are written out
				String[] chunks = QID_Chunks_Map.get(QID).split("\t");
				String bestChunk = chunks[1];
				// TreeSet.contains matches exact strings, so a chunk that differs only in case or
				// spacing counts as wrong. The printed Judgement is always false, since only that
				// case is written.
				boolean judgement = QID_Answers_Map.get(QID).contains(bestChunk);
				
				if (!judgement) {
					outFile.write("===========\n");
					outFile.write("QID: " + QID + "\n");
					outFile.write("QuestionText: " + question + "\n");
					outFile.write("Patterns: " + patterns + "\n");
					outFile.write("Judgement: " + judgement + "\n");
					outFile.write("Answers:" + "\n");
					
					for(int j=1; j<chunks.length; j+=2) {
						outFile.write(chunks[j] + "\t" + chunks[j+1] + "\n");
					}
				}
			}
		}
		
		outFile.close();
	}
	
	/**
	 * Same flow and outputs as the four-argument evaluateByVoting, without its filters or caps,
	 * but each chunk keeps the score of its first pair in the rank line instead of a sum. Pairs A
	 * 0.9, B 0.5, A 0.8 give A 0.9 and B 0.5, where summing would give A 1.7. Later pairs for the
	 * same chunk change neither its score nor its polarity.
	 */
	public static void evaluateByMaxVoting(String candidatePath, String rankPath, 
			String outPath) throws IOException {
		List<List<String>> allList = new ArrayList<List<String>>();
		
		List<Pair<String, List<String>>> candidates = AnswerChunkErrorAnalysis.readCandidates(candidatePath);
		BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outPath);
		BufferedWriter outRefFile = IOUtils.build_UTF8_OutputStream(outPath + ".ref");		
		BufferedReader rankFile = IOUtils.build_UTF8_InputStream(rankPath);
		String line = "";
		while ((line = rankFile.readLine()) != null) {
			String[] items = line.split(",");
			int qid = Integer.valueOf(items[0]);
			
			Pair<String, List<String>> pair = candidates.get(qid - 1);
			String questionLine = pair.getFirst();
			String curQID = questionLine.split("\t")[1];
			List<String> answers = pair.getSecond();
			
			Map<String, Double> chunk_score_map = new TreeMap<String, Double>();
			Map<String, String> chunk_polarity_map = new TreeMap<String, String>();
			
			for(int i=1; i<items.length; i+=2) {
				int aid = Integer.valueOf(items[i]);
				double score = Double.valueOf(items[i+1]);
				String curLine = answers.get(aid);
				String[] curItems = curLine.split("\t");
				String polarity = curItems[0];
				String chunk = curItems[4];
				
				double totalScore = 0.0;
				
				//only the first occurrence of each chunk counts
				if (!chunk_score_map.containsKey(chunk)) {
					// totalScore is still 0.0 here, so this stores the pair's own score.
					chunk_score_map.put(chunk, totalScore + score);
					chunk_polarity_map.put(chunk, polarity);				
				}
			}
			
			List<Double> scores = new ArrayList<Double>();
			List<Pair<String, String>> polarity_chunk_pairs = new ArrayList<Pair<String,String>>();
			for(String chunk : chunk_score_map.keySet()) {
				double score = chunk_score_map.get(chunk);
				String polarity = chunk_polarity_map.get(chunk);
				
				polarity_chunk_pairs.add(new Pair<String, String>(polarity, chunk));
				scores.add(score);
			}
			SortAlgorithm.BubbleSort(scores, polarity_chunk_pairs);
			
			String outString = curQID;
			String outRefString = curQID;
			List<String> polarities = new ArrayList<String>();
			
			scores = hard_normalize(scores);
			for(int i=0; i<scores.size(); i++) {
				Pair<String, String> curPair = polarity_chunk_pairs.get(i);
				String polarity = curPair.getFirst();
				String chunk = curPair.getSecond();
				
				outString += "\t" + chunk + "\t" + String.format("%.6f", scores.get(i));
				
				if (polarity.startsWith("1")) {
					outRefString += "\t" + chunk;
				}
				
				polarities.add(polarity);
			}
			
			outFile.write(outString + "\n");
			outRefFile.write(outRefString + "\n");
			allList.add(polarities);
		}
		rankFile.close();
		outFile.close();
		outRefFile.close();
		
		int[] kbests = {1, 5, 10, 20, 30, 50};
		int total = allList.size();
		for(int n : kbests) {
			int correct = 0;
			for(List<String> polarities : allList) {
				for(int i=0; i<n && i < polarities.size(); i++) {
					if (polarities.get(i).equals("1")) {
						++correct;
						break;
					}
				}
			}
			
			float acc = (float)correct / total * 100;
			System.out.println(String.format("Top-%d\t%.2f", n, acc));
		}
	}
	
	/**
	 * Ranks chunks by a single feature, with no rank file. Every candidate question is processed
	 * in file order, and output lines start with the QID and carry normalized scores, followed by
	 * printed Top-k accuracy.
	 */
	public static void generateGlobalSearchFeatures(String candidatePath, String outPath, int n) throws IOException {
		List<Pair<String, List<String>>> candidates = AnswerChunkErrorAnalysis.readCandidates(candidatePath);
		List<List<String>> allList = new ArrayList<List<String>>();
		
		BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outPath);
		for(int i=0; i<candidates.size(); i++) {
			Pair<String, List<String>> pair = candidates.get(i);
			String questionLine = pair.getFirst();
			String[] items = questionLine.split("\t");
			String question = items[0];
			String QID = items[1];
			String patterns = items[2];
			
			List<String> answers = pair.getSecond();
			
			Map<String, Double> chunk_score_map = new TreeMap<String, Double>();
			Map<String, String> chunk_polarity_map = new TreeMap<String, String>();
			
			for(String answerLine : answers) {
				String[] answerItems = answerLine.split("\t");
				String realValueFeatures = answerItems[3];
				String chunk = answerItems[4];
				
				String[] values = realValueFeatures.split("\\s+");
				// Reads the value at index 24 + n of the whitespace-split feature field. n = 0
				// reads the same column that the two-argument generateRankFileForMEResult reads.
				// An index past the end throws ArrayIndexOutOfBoundsException.
				double value = Double.valueOf(values[24 + n]);
	
				String polarity = answerItems[0];
				// The first answer line of a chunk fixes both its feature value and its polarity;
				// later lines for that chunk are ignored.
				if (chunk_score_map.containsKey(chunk)) {
					continue;
				} else {
					chunk_score_map.put(chunk, value);
					chunk_polarity_map.put(chunk, polarity);
				}
			}
			
			List<Double> scores = new ArrayList<Double>();
			List<Pair<String, String>> polarity_chunk_pairs = new ArrayList<Pair<String,String>>();
			for(String chunk : chunk_score_map.keySet()) {
				double score = chunk_score_map.get(chunk);
				String polarity = chunk_polarity_map.get(chunk);
				
				polarity_chunk_pairs.add(new Pair<String, String>(polarity, chunk));
				scores.add(score);
			}
			SortAlgorithm.BubbleSort(scores, polarity_chunk_pairs);
			
			String outString = QID;
			List<String> polarities = new ArrayList<String>();
			
			scores = hard_normalize(scores);
			for(int j=0; j<scores.size(); j++) {
				Pair<String, String> curPair = polarity_chunk_pairs.get(j);
				String polarity = curPair.getFirst();
				String chunk = curPair.getSecond();
				
				outString += "\t" + chunk + "\t" + String.format("%.6f", scores.get(j));
				polarities.add(polarity);
			}
			
			outFile.write(outString + "\n");
			allList.add(polarities);
		}
		
		outFile.close();
		
		int[] kbests = {1, 5, 10, 20, 30, 50};
		int total = allList.size();
		for(int k : kbests) {
			int correct = 0;
			for(List<String> polarities : allList) {
				for(int i=0; i<k && i < polarities.size(); i++) {
					if (polarities.get(i).equals("1")) {
						++correct;
						break;
					}
				}
			}
			
			float acc = (float)correct / total * 100;
			System.out.println(String.format("Top-%d\t%.2f", k, acc));
		}
	}
	
	/**
	 * Compares two picks per rank line: the chunk of the first pair, reported as "max", and the
	 * top chunk after summing scores per chunk, reported as "sum". Questions where both picks have
	 * the same polarity are skipped. For the rest, writes both chunks, the first pair's passage
	 * and every passage that voted for the summed winner. maxWins and sumWins gather "first =>
	 * summed" chunk pairs across all questions and are written after the loop.
	 */
	public static void votingMechanismAnalysis(String candidatePath, 
			String rankPath, String outPath) throws IOException {
		List<String> maxWins = new ArrayList<String>();
		List<String> sumWins = new ArrayList<String>();
		List<Pair<String, List<String>>> candidates = AnswerChunkErrorAnalysis.readCandidates(candidatePath);
		BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outPath);	
		BufferedReader rankFile = IOUtils.build_UTF8_InputStream(rankPath);
		String line = "";
		while ((line = rankFile.readLine()) != null) {
			String[] items = line.split(",");
			int qid = Integer.valueOf(items[0]);
			
			Pair<String, List<String>> pair = candidates.get(qid - 1);
			String questionLine = pair.getFirst();
			String[] questionItems = questionLine.split("\t");
			String questionText = questionItems[0];
			String curQID = questionItems[1];
			String patterns = questionItems[2];
			
			List<String> answers = pair.getSecond();
			
			Map<String, Double> chunk_score_map = new TreeMap<String, Double>();
			Map<String, String> chunk_polarity_map = new TreeMap<String, String>();
			Map<String, List<String>> chunk_passages_map = new TreeMap<String, List<String>>();
			
			String bestPolarity = null;
			String bestChunk = null;
			String bestPassage = null;
			
			for(int i=1; i<items.length; i+=2) {
				int aid = Integer.valueOf(items[i]);
				double score = Double.valueOf(items[i+1]);
				String curLine = answers.get(aid);
				String[] curItems = curLine.split("\t");
				String polarity = curItems[0];
				String chunk = curItems[4];
				String passage = curItems[1];
				
				// i == 1 marks the first pair on the line, whose chunk, polarity and passage
				// become the "max" pick.
				if (i == 1) {
					bestPolarity = polarity;
					bestChunk = chunk;
					bestPassage = passage;
				}
				
				double totalScore = 0.0;
				List<String> passages = null;
				if (chunk_score_map.containsKey(chunk)) {
					totalScore = chunk_score_map.get(chunk);
					passages = chunk_passages_map.get(chunk);
				} else {
					passages = new ArrayList<String>();
				}
				
				passages.add(passage);
				
				chunk_score_map.put(chunk, totalScore + score);
				chunk_polarity_map.put(chunk, polarity);
				chunk_passages_map.put(chunk, passages);
			}
			
			List<Double> scores = new ArrayList<Double>();
			List<Pair<String, String>> polarity_chunk_pairs = new ArrayList<Pair<String,String>>();
			for(String chunk : chunk_score_map.keySet()) {
				double score = chunk_score_map.get(chunk);
				String polarity = chunk_polarity_map.get(chunk);
				
				polarity_chunk_pairs.add(new Pair<String, String>(polarity, chunk));
				scores.add(score);
			}
			SortAlgorithm.BubbleSort(scores, polarity_chunk_pairs);
			
			// A rank line with no pairs leaves the map empty, so get(0) throws
			// IndexOutOfBoundsException.
			Pair<String, String> curPair = polarity_chunk_pairs.get(0);
			String voteBestPolarity = curPair.getFirst();
			String voteBestChunk = curPair.getSecond();
			
			if (bestPolarity.equals(voteBestPolarity)) {
				continue;
			}
			
			//Print the details of different results after voting
			outFile.write("=========================\n");
			outFile.write("QID: " + curQID + "\n");
			outFile.write("Question: " + questionText + "\n");
			outFile.write("Patterns: " + patterns + "\n");
			
			// Defaults to "max". Only the exact polarity combinations "1"/"0" and "0"/"1" are
			// added to a win list, so other differing values print as "max" but go into neither
			// list.
			String comparsion = "max";
			if (bestPolarity.equals("1") && voteBestPolarity.equals("0")) {
				comparsion = "max";
				
				maxWins.add(bestChunk + "\t=======>\t" + voteBestChunk);
			} else if (bestPolarity.equals("0") && voteBestPolarity.equals("1")) {
				comparsion = "sum";
				
				sumWins.add(bestChunk + "\t=======>\t" + voteBestChunk);
			}
			outFile.write("------------------------\n");
			outFile.write("Comparsion: " + comparsion + "\n");
			
			outFile.write("------------------------\n");
			outFile.write("maxPolarity: " + bestPolarity + "\n");
			outFile.write("maxChunk: " + bestChunk + "\n");
			outFile.write("maxPassage: " + bestPassage + "\n");
			
			outFile.write("------------------------\n");
			outFile.write("sumPolarity: " + voteBestPolarity + "\n");
			outFile.write("sumChunk: " + voteBestChunk + "\n");
			outFile.write("sumPassage: " + "\n");
			
			// Unlike the evaluate methods, this method has no passage cap, so every occurrence of
			// the winning chunk is listed.
			List<String> sumPassages = chunk_passages_map.get(voteBestChunk);
			for(String passage : sumPassages) {
				outFile.write(passage + "\n");
			}
		}
		
		outFile.write("************max wins************" + "\n");
		for(String passage : maxWins) {
			outFile.write(passage + "\n");
		}

		outFile.write("************sum wins************" + "\n");
		for(String passage : sumWins) {
			outFile.write(passage + "\n");
		}
		
		rankFile.close();
		outFile.close();
	}
	
	/**
	 * Returns true when at least one lowercased, whitespace-separated token of the chunk is also a
	 * token of the question. Punctuation stays attached, so "paris," does not match "paris".
	 * Example: "New York" and "is new jersey near" share "new", so the result is true.
	 */
	public static boolean overlap(String chunk, String question) {
		chunk = chunk.toLowerCase();
		question = question.toLowerCase();
		
		List<String> questionWords = Arrays.asList(question.split("\\s+"));
		List<String> chunkWords = Arrays.asList(chunk.split("\\s+"));
		
		for(String chunkWord : chunkWords) {
			if (questionWords.contains(chunkWord)) {
				return true;
			}
		}
	
		return false;
	}
	
	/**
	 * Returns true only when every chunk token appears in the question, using the same lowercasing
	 * and tokens as overlap. "New York" against "where is new york" is true, so the voting methods
	 * drop that chunk; against "where is new jersey" it is false.
	 */
	public static boolean allOverlap(String chunk, String question) {
		chunk = chunk.toLowerCase();
		question = question.toLowerCase();
		
		List<String> questionWords = Arrays.asList(question.split("\\s+"));
		List<String> chunkWords = Arrays.asList(chunk.split("\\s+"));
		
		for(String chunkWord : chunkWords) {
			if (!questionWords.contains(chunkWord)) {
				return false;
			}
		}
	
		return true;
	}

	/**
	 * Accuracy-only variant with the word-overlap filter and the 11-passage cap. No output files
	 * are written.
	 */
	public static void evaluateByVotingWithFilter(String candidatePath, String rankPath, int topN) throws IOException {
		List<List<String>> allList = new ArrayList<List<String>>();
		
		List<Pair<String, List<String>>> candidates = AnswerChunkErrorAnalysis.readCandidates(candidatePath);
		BufferedReader rankFile = IOUtils.build_UTF8_InputStream(rankPath);
		String line = "";
		while ((line = rankFile.readLine()) != null) {
			String[] items = line.split(",");
			int qid = Integer.valueOf(items[0]);
			
			Pair<String, List<String>> pair = candidates.get(qid - 1);
			String questionLine = pair.getFirst();
			String[] questionItems = questionLine.split("\t");
			String curQID = questionItems[1];
			String questionText = questionItems[0];
			
			List<String> answers = pair.getSecond();
			
			Map<String, Double> chunk_score_map = new TreeMap<String, Double>();
			Map<String, String> chunk_polarity_map = new TreeMap<String, String>();
			Map<String, List<String>> chunk_passages_map = new TreeMap<String, List<String>>();
			
			int curNum = 0;
			// curNum rises before the filters run, so topN counts pairs read, including dropped
			// ones; with topN 5 and two filtered pairs, only three votes are kept.
			for(int i=1; i<items.length && curNum<topN; i+=2) {
				++curNum;
				
				int aid = Integer.valueOf(items[i]);
				double score = Double.valueOf(items[i+1]);
				String curLine = answers.get(aid);
				String[] curItems = curLine.split("\t");
				String polarity = curItems[0];
				String chunk = curItems[4];
				String passage = curItems[1];
				
				//whether all words in chunk are included in the question
				if (allOverlap(chunk, questionText)) {
					continue;
				}
				
				double totalScore = 0.0;
				List<String> passages = null;
				if (chunk_score_map.containsKey(chunk)) {
					totalScore = chunk_score_map.get(chunk);
					passages = chunk_passages_map.get(chunk);
				} else {
					passages = new ArrayList<String>();
				}
				if (passages.size() > 10) {
					continue;
				}
				
				passages.add(passage);
				
				chunk_score_map.put(chunk, totalScore + score);
				chunk_polarity_map.put(chunk, polarity);
				chunk_passages_map.put(chunk, passages);
			}
			
			List<Double> scores = new ArrayList<Double>();
			List<Pair<String, String>> polarity_chunk_pairs = new ArrayList<Pair<String,String>>();
			for(String chunk : chunk_score_map.keySet()) {
				double score = chunk_score_map.get(chunk);
				String polarity = chunk_polarity_map.get(chunk);
				
				polarity_chunk_pairs.add(new Pair<String, String>(polarity, chunk));
				scores.add(score);
			}
			SortAlgorithm.BubbleSort(scores, polarity_chunk_pairs);
			
			List<String> polarities = new ArrayList<String>();
			
			scores = hard_normalize(scores);
			for(int i=0; i<scores.size(); i++) {
				Pair<String, String> curPair = polarity_chunk_pairs.get(i);
				String polarity = curPair.getFirst();
				polarities.add(polarity);
			}
			
			allList.add(polarities);
		}
		rankFile.close();
		
		int[] kbests = {1, 5, 10, 20, 30, 50};
		int total = allList.size();
		for(int n : kbests) {
			int correct = 0;
			for(List<String> polarities : allList) {
				for(int i=0; i<n && i < polarities.size(); i++) {
					if (polarities.get(i).equals("1")) {
						++correct;
						break;
					}
				}
			}
			
			float acc = (float)correct / total * 100;
			System.out.println(String.format("Top-%d\t%.2f", n, acc));
		}
	}
	
	/**
	 * Uses the same filters and pair cap as evaluateByVotingWithFilter, but each kept pair votes
	 * 1.0, so a chunk's score is how many of its pairs survived, at most 11.
	 */
	public static void evaluateByWeightedVoting(String candidatePath, String rankPath, int topN) throws IOException {
		List<List<String>> allList = new ArrayList<List<String>>();
		
		List<Pair<String, List<String>>> candidates = AnswerChunkErrorAnalysis.readCandidates(candidatePath);
		BufferedReader rankFile = IOUtils.build_UTF8_InputStream(rankPath);
		String line = "";
		while ((line = rankFile.readLine()) != null) {
			String[] items = line.split(",");
			int qid = Integer.valueOf(items[0]);
			
			Pair<String, List<String>> pair = candidates.get(qid - 1);
			String questionLine = pair.getFirst();
			List<String> answers = pair.getSecond();
			String[] questionItems = questionLine.split("\t");
			String curQID = questionItems[1];
			String questionText = questionItems[0];
			
			Map<String, Double> chunk_score_map = new TreeMap<String, Double>();
			Map<String, String> chunk_polarity_map = new TreeMap<String, String>();
			Map<String, List<String>> chunk_passages_map = new TreeMap<String, List<String>>();
			
			int curNum = 0;
			for(int i=1; i<items.length && curNum < topN; i+=2) {
				++curNum;
				
				int aid = Integer.valueOf(items[i]);
				double score = Double.valueOf(items[i+1]);
				// The parsed score is discarded, but parsing still runs first, so a non-numeric
				// score field such as "nan" still throws NumberFormatException.
				score = 1.0;
				
				String curLine = answers.get(aid);
				String[] curItems = curLine.split("\t");
				String polarity = curItems[0];
				String chunk = curItems[4];
				String passage = curItems[1];
				
				//whether all words in chunk are included in the question
				if (allOverlap(chunk, questionText)) {
					continue;
				}
				
				double totalScore = 0.0;
				List<String> passages = null;
				if (chunk_score_map.containsKey(chunk)) {
					totalScore = chunk_score_map.get(chunk);
					passages = chunk_passages_map.get(chunk);
				} else {
					passages = new ArrayList<String>();
				}
				
				//to avoid too many passages
				if (passages.size() > 10) {
					continue;
				}
				
				passages.add(passage);
				
				chunk_score_map.put(chunk, totalScore + score);
				chunk_polarity_map.put(chunk, polarity);
				chunk_passages_map.put(chunk, passages);
			}
			
			List<Double> scores = new ArrayList<Double>();
			List<Pair<String, String>> polarity_chunk_pairs = new ArrayList<Pair<String,String>>();
			for(String chunk : chunk_score_map.keySet()) {
				double score = chunk_score_map.get(chunk);
				String polarity = chunk_polarity_map.get(chunk);
				
				polarity_chunk_pairs.add(new Pair<String, String>(polarity, chunk));
				scores.add(score);
			}
			SortAlgorithm.BubbleSort(scores, polarity_chunk_pairs);
			
			List<String> polarities = new ArrayList<String>();
			
			//hardNormalize the scores
			scores = hard_normalize(scores);
			for(int i=0; i<scores.size(); i++) {
				Pair<String, String> curPair = polarity_chunk_pairs.get(i);
				String polarity = curPair.getFirst();
				
				polarities.add(polarity);
			}
			
			allList.add(polarities);
		}
		rankFile.close();
		
		int[] kbests = {1, 5, 10, 20, 30, 50};
		int total = allList.size();
		for(int n : kbests) {
			int correct = 0;
			for(List<String> polarities : allList) {
				for(int i=0; i<n && i < polarities.size(); i++) {
					if (polarities.get(i).equals("1")) {
						++correct;
						break;
					}
				}
			}
			
			float acc = (float)correct / total * 100;
			System.out.println(String.format("Top-%d\t%.2f", n, acc));
		}
	}
	
	/**
	 * Path of the candidate table given to AnswerChunkErrorAnalysis.readCandidates.
	 */
	@Option(name="-inTSV", usage =".")
	public String inTSVPath = null;
	
	
	/**
	 * Path of a rank file, or of a list of rank files when the path ends in ".fof".
	 */
	@Option(name="-inCSV", usage =".")
	public String inCSVPath = null;
	
	/**
	 * Output path; the reference file is written to this path with ".ref" appended.
	 */
	@Option(name="-out", usage =".")
	public String outPath = null;
	
	/**
	 * Selects first-score-per-chunk voting; it has no effect when -inCSV ends in ".fof".
	 */
	@Option(name="-max", usage =".")
	boolean isMaxVoting = false;
	
	/**
	 * Parses the options into a fresh instance, then dispatches to one evaluate method and prints
	 * "DONE!". A parse error prints the stack trace and usage, then exits with status -1.
	 */
	public static void main(String[] args) throws IOException {
		AnswerChunkVoter cmdOptions = new AnswerChunkVoter();
		CmdLineParser cmdParser = new CmdLineParser(cmdOptions);
		try {
			cmdParser.parseArgument(args);
		} catch (CmdLineException e) {
			e.printStackTrace();
			
			System.out.println("---------------Answer Chunk Voter ---------------");
			System.out.println("Usages:");
			cmdParser.printUsage(System.out);
			System.out.println("----------------------------------------------------------------------");
			
			System.exit(-1);
		}
		
		// The ".fof" check comes first, so it overrides -max; otherwise the four-argument
		// evaluateByVoting runs with its default of 100 chunks. Omitting -inCSV leaves it null,
		// and endsWith throws NullPointerException.
		if (cmdOptions.inCSVPath.endsWith(".fof")) {
			evaluateByVotingForFOFFile(cmdOptions.inTSVPath, cmdOptions.inCSVPath, cmdOptions.outPath);
		} else if (cmdOptions.isMaxVoting) {
			evaluateByMaxVoting(cmdOptions.inTSVPath, cmdOptions.inCSVPath, cmdOptions.outPath);
		} else {
			evaluateByVoting(cmdOptions.inTSVPath, cmdOptions.inCSVPath, cmdOptions.outPath);
		}
		System.out.println("DONE!");
	}
}
