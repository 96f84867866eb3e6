/*
 * Mines alignment items that separate a correct candidate from the wrong candidates ranked above
 * it, for questions whose first-ranked candidate is wrong. Each feature method copies a question's
 * relevant candidates and sorts them together with their scores. It skips the question if the
 * first candidate has polarity "1" or if no candidate has it. It then gathers items from the
 * candidates before the first polarity-"1" candidate and counts each item of that candidate that
 * none of them contain. The methods differ only in the alignment items they read and in sending
 * the first 200 sorted counts to stdout or a file; main is a separate column-swapping utility.
 */
package renviza.watson.wea.competition4.preprocess;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import renviza.datastructure.Counter;
import renviza.datastructure.SortAlgorithm;
import renviza.util.IOUtils;
import renviza.watson.wea.common.sharefile.AlignmentItem;
import renviza.watson.wea.common.sharefile.WEACandidateCAS;
import renviza.watson.wea.common.sharefile.WEAQuestionCAS;

public class SparseFeatureExtractor {
	/**
	 * Counts word/ME alignment pairs and prints them. For example, if the sorted order is A
	 * (wrong), B (wrong), C (polarity "1"), D, then the pairs of A and B form the exclusion set.
	 * Each pair of C that is absent from that set adds one to its count, and D is never read.
	 * Counts accumulate across all questions in the one counter.
	 */
	public static void wordPairFeatures(List<WEAQuestionCAS> wea_cases){
		Counter<String> wordPairCounter = new Counter<String>();
		
		for(WEAQuestionCAS cas:wea_cases){
			List<WEACandidateCAS> relevantQuestions = cas.getRelevantQuestions();
			// Sorting this copy leaves the order of the question's own list untouched.
			List<WEACandidateCAS> candidates = new ArrayList<WEACandidateCAS>();
			candidates.addAll(relevantQuestions);
			// A question with no candidates is skipped, because get(0) below would fail on an
			// empty list.
			if(candidates.isEmpty()) continue;
			List<Double> scores = new ArrayList<Double>(candidates.size());
			for (int i = 0; i < candidates.size(); ++i) {
				WEACandidateCAS candidate = candidates.get(i);
				scores.add(candidate.getScore());
			}
			// Scores and candidates are reordered in step, so index i of each list still refers to
			// the same candidate. The candidate left at index 0 is treated as the prediction.
			SortAlgorithm.BubbleSort(scores, candidates);
			
			String polarity = candidates.get(0).getPolarity();
			
			/** we only care about wrong predictions  */
			if(polarity.equals("1")) continue;
			WEACandidateCAS trueCandidate = null;
			List<WEACandidateCAS> incorrectCandidates = new ArrayList<WEACandidateCAS>();
			// Candidates before the first polarity-"1" candidate become the incorrect set; the
			// loop stops there, so lower-ranked candidates play no part.
			for(int i=0;i<candidates.size();i++){
				WEACandidateCAS candidate = candidates.get(i);
				String curPolarity = candidate.getPolarity();
				if(curPolarity.equals("1")){
					trueCandidate = candidate;
					break;
				}
				incorrectCandidates.add(candidate);
			}
			// Without a correct candidate there is nothing to contrast, so the question adds no
			// counts.
			if(trueCandidate == null) continue;
			// The TreeSet removes duplicates and serves only for the membership test below.
			Set<String> alignmentsInIncorrectCandidates = new TreeSet<String>();
			for(WEACandidateCAS incorrectCandidate:incorrectCandidates){
				alignmentsInIncorrectCandidates.addAll(incorrectCandidate.getWordAlignments().getAlignmentPairs());
				alignmentsInIncorrectCandidates.addAll(incorrectCandidate.getMEAlignments().getAlignmentPairs());
			}
			List<String> alignmentPairs = trueCandidate.getWordAlignments().getAlignmentPairs();
			List<String> MEAlignmentPairs = trueCandidate.getMEAlignments().getAlignmentPairs();
			// Merges the ME pairs into the word pairs, skipping ones already present, so a pair
			// found by both aligners is not added twice.
			for(String alignment:MEAlignmentPairs){
				if(alignmentPairs.contains(alignment)) continue;
				alignmentPairs.add(alignment);
			}		
			
			for(String alignment:alignmentPairs){
				if(alignmentsInIncorrectCandidates.contains(alignment)) continue;
				wordPairCounter.add(alignment);
			}
			
		}
		
		// Parallel key and count lists are sorted together, and the first 200 entries are printed
		// as "pair<TAB>count".
		List<String> wordPairs = new ArrayList<String>(wordPairCounter.size());
		List<Double> scores = new ArrayList<Double>(wordPairCounter.size());
		for(String pair:wordPairCounter.keySet()){
			double count = wordPairCounter.getCount(pair);
			wordPairs.add(pair);
			scores.add(count);
		}
		SortAlgorithm.BubbleSort(scores, wordPairs);
		for(int i = 0; i<200 && i<wordPairs.size(); i++){
			System.out.println(wordPairs.get(i)+"\t"+scores.get(i));
		}
	}
	
	/**
	 * Same selection and contrast as wordPairFeatures, but it counts matched items from the word
	 * and ME alignments. It writes up to 200 "item<TAB>count" lines to outPath in UTF-8.
	 */
	public static void matchedWordFeatures(List<WEAQuestionCAS> wea_cases, String outPath) throws IOException{
		Counter<String> matchedWordCounter = new Counter<String>();
		
		for(WEAQuestionCAS cas:wea_cases){
			List<WEACandidateCAS> relevantQuestions = cas.getRelevantQuestions();
			List<WEACandidateCAS> candidates = new ArrayList<WEACandidateCAS>();
			candidates.addAll(relevantQuestions);
			if(candidates.isEmpty()) continue;
			List<Double> scores = new ArrayList<Double>(candidates.size());
			for (int i = 0; i < candidates.size(); ++i) {
				WEACandidateCAS candidate = candidates.get(i);
				scores.add(candidate.getScore());
			}
			SortAlgorithm.BubbleSort(scores, candidates);
			
			String polarity = candidates.get(0).getPolarity();
			
			/** we only care about wrong predictions  */
			if(polarity.equals("1")) continue;
			WEACandidateCAS trueCandidate = null;
			List<WEACandidateCAS> incorrectCandidates = new ArrayList<WEACandidateCAS>();
			for(int i=0;i<candidates.size();i++){
				WEACandidateCAS candidate = candidates.get(i);
				String curPolarity = candidate.getPolarity();
				if(curPolarity.equals("1")){
					trueCandidate = candidate;
					break;
				}
				incorrectCandidates.add(candidate);
			}
			if(trueCandidate == null) continue;
			Set<String> matchedWordsInIncorrectCandidates = new TreeSet<String>();
			for(WEACandidateCAS incorrectCandidate:incorrectCandidates){
				matchedWordsInIncorrectCandidates.addAll(incorrectCandidate.getWordAlignments().getMatchedItems());
				matchedWordsInIncorrectCandidates.addAll(incorrectCandidate.getMEAlignments().getMatchedItems());
			}
			// Items from the ME alignment are appended only when they are not already listed, so
			// each item enters the count loop once per source entry.
			List<String> matchedWordsInCorrectCandidate = trueCandidate.getWordAlignments().getMatchedItems();
			List<String> MEMatchedItems = trueCandidate.getMEAlignments().getMatchedItems();
			for(String alignment:MEMatchedItems){
				if(matchedWordsInCorrectCandidate.contains(alignment)) continue;
				matchedWordsInCorrectCandidate.add(alignment);
			}
			
			
			for(String alignment:matchedWordsInCorrectCandidate){
				if(matchedWordsInIncorrectCandidates.contains(alignment)) continue;
				matchedWordCounter.add(alignment);
			}
			
		}
		
		List<String> matchedWordsList = new ArrayList<String>(matchedWordCounter.size());
		List<Double> scores = new ArrayList<Double>(matchedWordCounter.size());
		for(String pair:matchedWordCounter.keySet()){
			double count = matchedWordCounter.getCount(pair);
			matchedWordsList.add(pair);
			scores.add(count);
		}
		SortAlgorithm.BubbleSort(scores, matchedWordsList);
		// The output file is opened only after all counting is finished, and it is closed once the
		// last line is written.
		BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outPath);
		for(int i = 0; i<200 && i<matchedWordsList.size(); i++){
			outFile.write(matchedWordsList.get(i)+"\t"+scores.get(i)+"\n");
		}
		outFile.close();
	}
	
	/**
	 * Same flow as matchedWordFeatures, but it reads only the binary-dependency alignments.
	 */
	public static void matchedBigramFeatures(List<WEAQuestionCAS> wea_cases, String outPath) throws IOException{
		Counter<String> matchedWordCounter = new Counter<String>();
		
		for(WEAQuestionCAS cas:wea_cases){
			List<WEACandidateCAS> relevantQuestions = cas.getRelevantQuestions();
			List<WEACandidateCAS> candidates = new ArrayList<WEACandidateCAS>();
			candidates.addAll(relevantQuestions);
			if(candidates.isEmpty()) continue;
			List<Double> scores = new ArrayList<Double>(candidates.size());
			for (int i = 0; i < candidates.size(); ++i) {
				WEACandidateCAS candidate = candidates.get(i);
				scores.add(candidate.getScore());
			}
			SortAlgorithm.BubbleSort(scores, candidates);
			
			String polarity = candidates.get(0).getPolarity();
			
			/** we only care about wrong predictions  */
			if(polarity.equals("1")) continue;
			WEACandidateCAS trueCandidate = null;
			List<WEACandidateCAS> incorrectCandidates = new ArrayList<WEACandidateCAS>();
			for(int i=0;i<candidates.size();i++){
				WEACandidateCAS candidate = candidates.get(i);
				String curPolarity = candidate.getPolarity();
				if(curPolarity.equals("1")){
					trueCandidate = candidate;
					break;
				}
				incorrectCandidates.add(candidate);
			}
			if(trueCandidate == null) continue;
			Set<String> matchedWordsInIncorrectCandidates = new TreeSet<String>();
			for(WEACandidateCAS incorrectCandidate:incorrectCandidates){
				AlignmentItem aa = incorrectCandidate.getBinaryDepAlignments();
				// A wrong candidate without binary-dependency alignments contributes nothing to
				// the exclusion set.
				if(aa == null) continue;
				matchedWordsInIncorrectCandidates.addAll(aa.getMatchedItems());

			}
			AlignmentItem aa = trueCandidate.getBinaryDepAlignments();
			// If the correct candidate has no binary-dependency alignments, the whole question is
			// skipped.
			if(aa == null) continue;
			List<String> matchedWordsInCorrectCandidate = aa.getMatchedItems();

			for(String alignment:matchedWordsInCorrectCandidate){
				if(matchedWordsInIncorrectCandidates.contains(alignment)) continue;
				matchedWordCounter.add(alignment);
			}
			
		}
		
		List<String> matchedWordsList = new ArrayList<String>(matchedWordCounter.size());
		List<Double> scores = new ArrayList<Double>(matchedWordCounter.size());
		for(String pair:matchedWordCounter.keySet()){
			double count = matchedWordCounter.getCount(pair);
			matchedWordsList.add(pair);
			scores.add(count);
		}
		SortAlgorithm.BubbleSort(scores, matchedWordsList);
		BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outPath);
		for(int i = 0; i<200 && i<matchedWordsList.size(); i++){
			outFile.write(matchedWordsList.get(i)+"\t"+scores.get(i)+"\n");
		}
		outFile.close();
	}

	/**
	 * Counts target-side matched items from the word and ME alignments; each alignment is
	 * null-checked on both sides. Gathering the correct candidate's items into a set means an item
	 * reported by both aligners counts once per question.
	 */
	public static void matchedTargetSideWord(List<WEAQuestionCAS> wea_cases, String outPath) throws IOException{
		Counter<String> matchedWordCounter = new Counter<String>();
		
		for(WEAQuestionCAS cas:wea_cases){
			List<WEACandidateCAS> relevantQuestions = cas.getRelevantQuestions();
			List<WEACandidateCAS> candidates = new ArrayList<WEACandidateCAS>();
			candidates.addAll(relevantQuestions);
			if(candidates.isEmpty()) continue;
			List<Double> scores = new ArrayList<Double>(candidates.size());
			for (int i = 0; i < candidates.size(); ++i) {
				WEACandidateCAS candidate = candidates.get(i);
				scores.add(candidate.getScore());
			}
			SortAlgorithm.BubbleSort(scores, candidates);
			
			String polarity = candidates.get(0).getPolarity();
			
			/** we only care about wrong predictions  */
			if(polarity.equals("1")) continue;
			WEACandidateCAS trueCandidate = null;
			List<WEACandidateCAS> incorrectCandidates = new ArrayList<WEACandidateCAS>();
			for(int i=0;i<candidates.size();i++){
				WEACandidateCAS candidate = candidates.get(i);
				String curPolarity = candidate.getPolarity();
				if(curPolarity.equals("1")){
					trueCandidate = candidate;
					break;
				}
				incorrectCandidates.add(candidate);
			}
			if(trueCandidate == null) continue;
			Set<String> matchedWordsInIncorrectCandidates = new TreeSet<String>();
			for(WEACandidateCAS incorrectCandidate:incorrectCandidates){
				AlignmentItem aa = incorrectCandidate.getWordAlignments();
				if(aa!=null) matchedWordsInIncorrectCandidates.addAll(aa.getTargetSideMatchedItems());
				aa = incorrectCandidate.getMEAlignments();
				if(aa!=null) matchedWordsInIncorrectCandidates.addAll(aa.getTargetSideMatchedItems());
			}
			Set<String> matchedWordsInCorrectCandidates = new TreeSet<String>();
			AlignmentItem aa = trueCandidate.getWordAlignments();
			if(aa!=null) matchedWordsInCorrectCandidates.addAll(aa.getTargetSideMatchedItems());
			aa = trueCandidate.getMEAlignments();
			if(aa!=null) matchedWordsInCorrectCandidates.addAll(aa.getTargetSideMatchedItems());

			
			for(String alignment:matchedWordsInCorrectCandidates){
				if(matchedWordsInIncorrectCandidates.contains(alignment)) continue;
				matchedWordCounter.add(alignment);
			}
			
		}
		
		List<String> matchedWordsList = new ArrayList<String>(matchedWordCounter.size());
		List<Double> scores = new ArrayList<Double>(matchedWordCounter.size());
		for(String pair:matchedWordCounter.keySet()){
			double count = matchedWordCounter.getCount(pair);
			matchedWordsList.add(pair);
			scores.add(count);
		}
		SortAlgorithm.BubbleSort(scores, matchedWordsList);
		BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outPath);
		for(int i = 0; i<200 && i<matchedWordsList.size(); i++){
			outFile.write(matchedWordsList.get(i)+"\t"+scores.get(i)+"\n");
		}
		outFile.close();
	}
	
	/**
	 * Target-side counterpart of matchedBigramFeatures: it reads getTargetSideMatchedItems from
	 * the binary-dependency alignments. A null alignment contributes nothing instead of skipping
	 * the question.
	 */
	public static void matchedTargetSideBigram(List<WEAQuestionCAS> wea_cases, String outPath) throws IOException{
		Counter<String> matchedWordCounter = new Counter<String>();
		
		for(WEAQuestionCAS cas:wea_cases){
			List<WEACandidateCAS> relevantQuestions = cas.getRelevantQuestions();
			List<WEACandidateCAS> candidates = new ArrayList<WEACandidateCAS>();
			candidates.addAll(relevantQuestions);
			if(candidates.isEmpty()) continue;
			List<Double> scores = new ArrayList<Double>(candidates.size());
			for (int i = 0; i < candidates.size(); ++i) {
				WEACandidateCAS candidate = candidates.get(i);
				scores.add(candidate.getScore());
			}
			SortAlgorithm.BubbleSort(scores, candidates);
			
			String polarity = candidates.get(0).getPolarity();
			
			/** we only care about wrong predictions  */
			if(polarity.equals("1")) continue;
			WEACandidateCAS trueCandidate = null;
			List<WEACandidateCAS> incorrectCandidates = new ArrayList<WEACandidateCAS>();
			for(int i=0;i<candidates.size();i++){
				WEACandidateCAS candidate = candidates.get(i);
				String curPolarity = candidate.getPolarity();
				if(curPolarity.equals("1")){
					trueCandidate = candidate;
					break;
				}
				incorrectCandidates.add(candidate);
			}
			if(trueCandidate == null) continue;
			Set<String> matchedWordsInIncorrectCandidates = new TreeSet<String>();
			for(WEACandidateCAS incorrectCandidate:incorrectCandidates){
				AlignmentItem aa = incorrectCandidate.getBinaryDepAlignments();
				if(aa!=null) matchedWordsInIncorrectCandidates.addAll(aa.getTargetSideMatchedItems());
			}
			Set<String> matchedWordsInCorrectCandidates = new TreeSet<String>();
			AlignmentItem aa = trueCandidate.getBinaryDepAlignments();
			if(aa!=null) matchedWordsInCorrectCandidates.addAll(aa.getTargetSideMatchedItems());	

			
			for(String alignment:matchedWordsInCorrectCandidates){
				if(matchedWordsInIncorrectCandidates.contains(alignment)) continue;
				matchedWordCounter.add(alignment);
			}
			
		}
		
		List<String> matchedWordsList = new ArrayList<String>(matchedWordCounter.size());
		List<Double> scores = new ArrayList<Double>(matchedWordCounter.size());
		for(String pair:matchedWordCounter.keySet()){
			double count = matchedWordCounter.getCount(pair);
			matchedWordsList.add(pair);
			scores.add(count);
		}
		SortAlgorithm.BubbleSort(scores, matchedWordsList);
		BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outPath);
		for(int i = 0; i<200 && i<matchedWordsList.size(); i++){
			outFile.write(matchedWordsList.get(i)+"\t"+scores.get(i)+"\n");
		}
		outFile.close();
	}
	
	/**
	 * Copies at most the first 100 lines of the input file to the output file, with the first two
	 * whitespace-separated columns swapped.
	 */
	public static void main(String[] args) throws IOException {
		String domain = "jewel";
		String inpath = "/nls/p/1193/ws/ws/watson/wea_data/competition4/preprocessed/search/similarSentence/newFiles/"+domain+".miss.hist.onlyrelevant";
		String outpath = "/nls/p/1193/ws/ws/watson/wea_data/competition4/preprocessed/search/similarSentence/newFiles/binaryFeatures/"+domain+".miss";
		BufferedReader inFile = IOUtils.build_UTF8_InputStream(inpath);
		BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outpath);
		int n=100;
		for(int i=0;i<n;i++){
			String line = inFile.readLine();
			// Reading stops early when the file has fewer than n lines.
			if(line == null) break;
			String[] tmps = line.trim().split("\\s+");
			// Each line needs at least two tokens; for example, "a b c" becomes "b<TAB>a", and any
			// further columns are dropped.
			String outline = tmps[1]+"\t"+tmps[0];
			outFile.write(outline.trim()+"\n");
		}
		inFile.close();
		outFile.close();
		
		System.out.println("DONE!");
	}

}
