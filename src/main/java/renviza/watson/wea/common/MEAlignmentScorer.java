/*
 * Decides which word pairs may be aligned and turns an externally supplied "source-target" index
 * alignment into three scores: IDF-weighted similarity, positional dispersion and unaligned
 * penalty, each divided by the summed IDF of content words. The string overload tokenises like
 * GeneratedAnnotations.MEAlignerAnnotation and delegates to the array overload, which also builds
 * a readable text of the kept pairs. GeneratedAnnotations uses canAligned as its filter for
 * candidate pairs.
 */
package renviza.watson.wea.common;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import renviza.datastructure.Pair;
import renviza.datastructure.SortAlgorithm;
import renviza.util.NumUtils;
import renviza.util.StrUtils;
import renviza.watson.WordVectorAligner;

public class MEAlignmentScorer {
	
	/**
	 * Check if two words are compatible for word alignment 
	 */
	public static boolean canAligned(String srcWord, String tgtWord) {
		// The delimiter token never aligns. Tokens with a digit, "...", "==" or "$url" align only
		// to an identical token, so "3" matches "3" but not "three"; "@" must appear on both sides
		// or on neither. Anything else passes.
		if (srcWord.equals("<sentdelimiter>") || tgtWord.equals("<sentdelimiter>")) return false; 
		if (NumUtils.containNum(srcWord) || NumUtils.containNum(tgtWord)) {
			if (srcWord.equals(tgtWord)) return true;
			else return false;
		}
		if (srcWord.contains("...") || tgtWord.contains("...")) {
			if (srcWord.equals(tgtWord)) return true;
			else return false;		
		}
		if (srcWord.contains("==") || tgtWord.contains("==")) {
			if (srcWord.equals(tgtWord)) return true;
			else return false;
		}
		if (srcWord.contains("$url") || tgtWord.contains("$url")) {
			if (srcWord.equals(tgtWord)) return true;
			else return false;
		}
		
		if (srcWord.contains("@") && !tgtWord.contains("@")) return false;
		if (!srcWord.contains("@") && tgtWord.contains("@")) return false;	
		
		return true;
	}
	
	/**
	 * Splits both texts on whitespace after concatenation and lower-casing, then scores them as
	 * the array overload does.
	 */
	public static Pair <List<Double>, String> calculateScores( String s1, String s2, String alignment, WordVectorAligner wordvec, Map<String, Double> word_prob_map, Set<String> ignoreWordsSet, boolean isReverse) {
		String[] sentence1 = StrUtils.concatenate(s1).toLowerCase().split("\\s+");
		String[] sentence2 = StrUtils.concatenate(s2).toLowerCase().split("\\s+");
		
		return MEAlignmentScorer.calculateScores(sentence1, sentence2, alignment, wordvec, word_prob_map, ignoreWordsSet, isReverse);
	}
	
	/**
	 * Returns the list [similarity, dispersion, penalty] plus a text headed by those values and
	 * one "src <===> tgt" line per kept source index. That line records the first accepted pair;
	 * when a later, more similar pair replaces its target, the text keeps the first.
	 */
	public static Pair <List<Double>, String> calculateScores( String[] sentence1, String[] sentence2, String alignment, WordVectorAligner wordvec, Map<String, Double> word_prob_map, Set<String> ignoreWordsSet, boolean isReverse) {
		List <Double> sourcePositions = new ArrayList<Double> (sentence1.length);
		List <Double> targetPositions = new ArrayList<Double> (sentence2.length);

		String alignmentString = "";
		
		if (!alignment.isEmpty()) {
			String[] aligns = alignment.trim().split("\\s+");
			Map<Integer, Double> srcPosition_Score_Map = new TreeMap<Integer, Double>();
			for (String align: aligns) {
				String[] terms = align.split("-");
				int srcPosition = Integer.valueOf(terms[0]);
				int tgtPosition = Integer.valueOf(terms[1]);
				String srcWord = sentence1[srcPosition];
				String tgtWord = sentence2[tgtPosition];
				
				// Same rules as MEAlignerAnnotation: ignored words and pairs rejected by
				// canAligned are skipped, and a repeated source index keeps the more similar
				// target.
				if (ignoreWordsSet.contains(srcWord) || ignoreWordsSet.contains(tgtWord)) continue;
				if (!MEAlignmentScorer.canAligned(srcWord, tgtWord)) continue;
				double sim = wordvec.CosineSimilarity(srcWord, tgtWord);
				
				if (srcPosition_Score_Map.containsKey(srcPosition)) {
					double prevSim = srcPosition_Score_Map.get(srcPosition);
					if (prevSim < sim) {
						srcPosition_Score_Map.put(srcPosition, sim);
						int index = sourcePositions.indexOf((double)srcPosition);
						targetPositions.set(index, (double) tgtPosition);
					}
				}
				else {
					sourcePositions.add((double)srcPosition);
					targetPositions.add((double)tgtPosition);
					srcPosition_Score_Map.put(srcPosition, sim);
					alignmentString += srcWord + " <===> " + tgtWord + "\n";
				}
			}
		}
		
		// reverse question pair
		if (isReverse) {
			String[] tmp = sentence1;
			sentence1 = sentence2;
			sentence2 = tmp;			
			
			List <Double> tmp1 = sourcePositions;
			sourcePositions = targetPositions;
			targetPositions = tmp1;
		}
		
		SortAlgorithm.BubbleSort(sourcePositions, targetPositions, false);
		
		double alignmentScore=0.0;
		//----------------------------------------------------
		// sum up alignment similarity score
		//----------------------------------------------------
		for (int i=0; i<sourcePositions.size(); i++) {
			int srcPosition = (int) sourcePositions.get(i).doubleValue();
			int tgtPosition = (int) targetPositions.get(i).doubleValue();
			String srcWord = sentence1[srcPosition];
			String tgtWord = sentence2[tgtPosition];
			
			double similarity = wordvec.CosineSimilarity(srcWord, tgtWord);
			if (similarity != 0) {
				double idfScore = ExternalResourceReader.getIDFScore(srcWord, word_prob_map);
				alignmentScore += similarity*idfScore;
			}
		}
		
		//----------------------------------------------------
		// Compute dispersion score of word alignment
		//----------------------------------------------------
		double dispersionScore=0.0;
		// Targets 1, 4, 8 give (4-1-1)^2 + (8-4-1)^2 = 4 + 9 = 13, whose root is about 3.606.
		for (int i=1; i<targetPositions.size(); i++) {
			double positionDiff = Math.abs(targetPositions.get(i)-targetPositions.get(i-1)) - 1.0;
			dispersionScore += positionDiff*positionDiff;
		}
		dispersionScore = Math.sqrt(dispersionScore);
		
		//----------------------------------------------------
		// sum up penalty alignment score
		//----------------------------------------------------
		double penaltyScore=0.0;
		// This sums IDF weights rather than counting words, and it is the common divisor of all
		// three scores.
		double contentWords=0;
		for (int i=0; i<sentence1.length; i++) {
			String word = sentence1[i];
			if (ignoreWordsSet.contains(word)) continue;
			if (word.contains("<sentdelimiter>")) continue;
			
			double idfScore = ExternalResourceReader.getIDFScore(word, word_prob_map);
			contentWords += idfScore;
			if (sourcePositions.contains((double)i)) {
				continue;
			}
			else penaltyScore += idfScore;
		}
	
		double averageDispersion = 7.0;
		// The term subtracts an alignment count from an IDF sum: an IDF total of 10.5 with 3
		// aligned pairs adds (10.5-3)*7 = 52.5, which the cap then cuts to 30.
		dispersionScore += (contentWords - targetPositions.size())*averageDispersion;
		if (dispersionScore > 30) dispersionScore = 30;
		
		// With no content words these divisions give NaN or an infinite value; the check below
		// resets all three to 0.
		alignmentScore/=contentWords;
		dispersionScore/=contentWords;
		penaltyScore/=contentWords;
		
		if (contentWords==0) {
			alignmentScore = dispersionScore = penaltyScore = 0.0;
		}
		
		// Callers rely on this order: similarity, dispersion, penalty.
		List <Double> scores = new ArrayList<Double>();
		scores.add(alignmentScore);
		scores.add(dispersionScore);
		scores.add(penaltyScore);
		
		alignmentString = "similarity="+alignmentScore + ", dispersion="+dispersionScore + ", penalty="+penaltyScore + "\nAligment:\n" + alignmentString;
		return new Pair <List<Double>, String>(scores, alignmentString);
	}
	
	/**
	 * Runs the pair sort alone: parses a fixed alignment without any sentences, sorts the two
	 * position lists and prints them.
	 */
	public static void main(String[] args) {
		String alignment = "0-1 9-10 2-4 3-8";
		List <Double> sourcePositions = new ArrayList<Double>();
		List <Double> targetPositions = new ArrayList<Double>();
		String[] aligns = alignment.trim().split("\\s+");
		for (String align: aligns) {
			String[] terms = align.split("-");
			int srcPosition = Integer.valueOf(terms[0]);
			int tgtPosition = Integer.valueOf(terms[1]);
			
			sourcePositions.add((double)srcPosition);
			targetPositions.add((double)tgtPosition);
		}
		SortAlgorithm.BubbleSort(sourcePositions, targetPositions, false);
		System.out.println(sourcePositions);
		System.out.println(targetPositions);
	}
}
