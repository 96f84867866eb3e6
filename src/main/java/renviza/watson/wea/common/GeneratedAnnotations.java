/*
 * Turns the alignment of two tokenised questions into tab-separated annotation rows. Each scored
 * unit gets one MATCH or MISS row, and summary lines follow for IDF-weighted similarity,
 * positional dispersion and unaligned penalty. Word-level alignment comes either from a
 * WordVectorAligner or, in MEAlignerAnnotation, from an external "source-target" index string.
 * Phrase-level alignment scores every n-gram or dependency-relation pair and lets
 * WordVectorAligner.greedyAlign pick a partner for each left-hand item. getDependencyAlignments
 * and getNgramAlignments only build the item lists and hand them to ngramsAlign, which does the
 * scoring. All methods are static and share only the two label fields.
 */
package renviza.watson.wea.common;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import renviza.datastructure.Pair;
import renviza.datastructure.SortAlgorithm;
import renviza.util.StrUtils;
import renviza.watson.WordVectorAligner;
import renviza.watson.ngramEmbedding.NgramItem;

public class GeneratedAnnotations {
	
	/**
	 * Prefixes of rows for aligned and unaligned units; they are public and non-final, so
	 * reassigning either changes every row written afterwards.
	 */
	public static String alignedLabel = "MATCH";
	public static String missingLabel = "MISS";
	
	/**
	 * Get word alignment result based on sentence structure
	 */
	@SuppressWarnings("unused")
	public static List<String> getWordAlignment(String[] sentence1, String[] sentence2, WordVectorAligner wordvec, Map<String, Double> word_prob_map, Set<String> ignoreWordsSet) {
		// The loop below reads sentence1[i] for each index of the returned score list, so that
		// list must not be longer than sentence1 and its positions must be parallel to it.
		Pair <List<Integer>, List<Double>> pair = wordvec.alignSentence(sentence1, sentence2, ignoreWordsSet);
		List<Double> alignedScores = pair.getSecond();
		List<Integer> alignedPositions = pair.getFirst();
		List<String> allAlignments = new ArrayList<String>();
		double similarity = 0.0;
		double weightedUnalignedPenalty = 0.0;
		int contentWords = 0;
		String curAlignment;
		String word, alignedWord;
		double s;
		// Target positions of aligned words in sentence1 order; used only for the dispersion
		// measure.
		List<Integer> questionAlignments = new ArrayList<Integer>();
		for (int i = 0; i < alignedScores.size(); i++) {
			word = sentence1[i];
			// Ignored words get no row and do not count as content words; a null set ignores
			// nothing.
			if (ignoreWordsSet != null && ignoreWordsSet.contains(word)) continue;
			double wordWeight = ExternalResourceReader.getIDFScore(word, word_prob_map);
			contentWords ++;
			s = alignedScores.get(i);
			// A score of exactly 0 marks the word as unaligned: its IDF weight goes into the
			// penalty and a three-field MISS row is written.
			if (s == 0) {
				weightedUnalignedPenalty += wordWeight;
				curAlignment = missingLabel + "\t" + sentence1[i] + "\t" + String.format("%.3f", wordWeight);
				allAlignments.add(curAlignment);
			}
			else {
				int alignedPosition = alignedPositions.get(i);
				alignedWord = sentence2[alignedPosition];
				questionAlignments.add(alignedPosition);
				similarity += s * wordWeight;
				// MATCH rows hold word, partner, score, weight and partner index, e.g. MATCH, how,
				// what, 0.812, 2.300, 1 separated by tabs.
				curAlignment = alignedLabel + "\t" + sentence1[i] + "\t" +  alignedWord + "\t" + String.format("%.3f", s)
									+ "\t" + String.format("%.3f", wordWeight) + "\t" + alignedPosition;
				allAlignments.add(curAlignment);
			}
		}	
		double dispersion=0.0;
		// Adjacent targets cost nothing because 1 is subtracted from each gap; targets 2, 3, 7
		// give 0 + 3*3 = 9, and the square root below makes it 3.
		for (int i=1; i<questionAlignments.size(); i++) {
			double positionDiff = Math.abs(questionAlignments.get(i)-questionAlignments.get(i-1)) - 1.0;
			dispersion += positionDiff * positionDiff;
		}	
		dispersion = Math.sqrt(dispersion);
		double averageDispersion = 7.0;
		// Each unaligned content word adds a fixed 7.0, so three misses add 21; the total is then
		// capped at 300.
		dispersion += (contentWords-questionAlignments.size()) * averageDispersion;
		if (dispersion > 300) {
			dispersion = 300.0;
		}
		// Summary lines are added only when at least one row exists, so a sentence made entirely
		// of ignored words yields an empty list.
		if (!allAlignments.isEmpty()) {
			allAlignments.add("similarity" + "\t" + String.format("%.3f", similarity));
			allAlignments.add("dispersion" + "\t" + String.format("%.3f", dispersion));
			allAlignments.add("penalty"    + "\t" + String.format("%.3f", weightedUnalignedPenalty));
		}
		return allAlignments;
	}
	
	/**
	 * Align N-grams by computing similarity of N-gram pairs between two questions
	 */
	@SuppressWarnings("unused")
	public static List<String> ngramsAlign(List<NgramItem> ngrams1, List<NgramItem> ngrams2, Set<String> ignoreWordsSet) {
		List<String> allAlignments = new ArrayList<String>();
		// Full score matrix with a row per ngrams1 item and a column per ngrams2 item; the work
		// grows with the product of the two list sizes.
		double[][] alignScores = new double[ngrams1.size()][ngrams2.size()];
		for (int i=0; i<ngrams1.size(); i++) {
			NgramItem ngram1 = ngrams1.get(i);
			for (int j=0; j<ngrams2.size(); j++) {
				NgramItem ngram2 = ngrams2.get(j);
				// Every pair is scored with the same ignore set and the fixed 0.3 argument.
				alignScores[i][j] = NgramItem.similarity(ngram1, ngram2, ignoreWordsSet, 0.3);
			}
		}
		// greedyAlign yields, per row, a chosen column and its score; a score of 0 below means the
		// row has no partner.
		Pair <List<Integer>, List<Double>> pair = WordVectorAligner.greedyAlign(alignScores);
		List<Double> alignedScores = pair.getSecond();
		List<Integer> alignedPositions = pair.getFirst();
		NgramItem ngram1, ngram2;
		double similarity=0.0;
		double weightedUnalignedPenalty=0.0;
		for (int i=0; i< alignedScores.size(); i++) {
			ngram1 = ngrams1.get(i);
			// Each left-hand n-gram carries its own IDF weight, used for both similarity and
			// penalty; unlike getWordAlignment no dispersion line is produced.
			double idfScore = ngram1.getIdfScore();
			double s = alignedScores.get(i);
			if (s==0) {
				weightedUnalignedPenalty += idfScore;
				String curAlignment = missingLabel + "\t" + ngram1 + "\t" + String.format("%.3f", idfScore);
				allAlignments.add(curAlignment);
			}
			else {
				int alignedPosition = alignedPositions.get(i);
				ngram2 = ngrams2.get(alignedPosition);
				similarity += s * idfScore;
				String curAlignment = alignedLabel + "\t" + ngram1 + "\t" + ngram2 + "\t" + String.format("%.3f", s)
										+ "\t" + String.format("%.3f", idfScore) + "\t" + alignedPosition;
				allAlignments.add(curAlignment);
			}
		}	
		if (!allAlignments.isEmpty()) {
			allAlignments.add("similarity" +  "\t" + String.format("%.3f", similarity));
			allAlignments.add("penalty" + "\t" + String.format("%.3f" ,weightedUnalignedPenalty));
		}
		return allAlignments;
	}
	
	/**
	 * Align dependency relations in two questions 
	 */
	public static List<String> getDependencyAlignments(String questionDependency, String titleDependency, WordVectorAligner wordvec, 
			Map<String, Double> IDFScoreTable, Set<String> ignoreWordsSet, String type) {
		
		List<NgramItem> questionRelations = null;
		List<NgramItem> titleRelations = null;
		// type picks one extraction routine, applied to both texts so the two relation lists are
		// of the same kind. Only "binary", "sibling" and "grandchild" are accepted; any other
		// value throws, and a null type fails on equals.
		if (type.equals("binary")) {
			questionRelations = GenerateCandidateAndFeaturesWithBigramDependencyRelation.getAllBinaryDependencies(questionDependency, wordvec, IDFScoreTable, ignoreWordsSet);
			titleRelations = GenerateCandidateAndFeaturesWithBigramDependencyRelation.getAllBinaryDependencies(titleDependency, wordvec, IDFScoreTable, ignoreWordsSet);				
		} 
		else if (type.equals("sibling")) {
			questionRelations = GenerateCandidateAndFeaturesWithBigramDependencyRelation.getAllSiblingDependencyRelations(questionDependency, wordvec, IDFScoreTable, ignoreWordsSet);
			titleRelations = GenerateCandidateAndFeaturesWithBigramDependencyRelation.getAllSiblingDependencyRelations(titleDependency, wordvec, IDFScoreTable, ignoreWordsSet);
		}
		else if (type.equals("grandchild")) {
			questionRelations = GenerateCandidateAndFeaturesWithBigramDependencyRelation.getAllGrandchildDependencyRelations(questionDependency, wordvec, IDFScoreTable, ignoreWordsSet);
			titleRelations = GenerateCandidateAndFeaturesWithBigramDependencyRelation.getAllGrandchildDependencyRelations(titleDependency, wordvec, IDFScoreTable, ignoreWordsSet);
		}
		else throw new RuntimeException("Do not support this type in DependencyAlignForOneQAPair()!!");
		return ngramsAlign(questionRelations, titleRelations, ignoreWordsSet);		
	}
	
	/**
	 * Align N-Gram 
	 */
	public static List<String> getNgramAlignments(String question, String title, int n, WordVectorAligner wordvec, 
			Map<String, Double> IDFScoreTable, Set<String> ignoreWordsSet) {
		// Both texts are concatenated and lower-cased before n-grams are cut, so case never
		// affects matching.
		question = StrUtils.concatenate(question).toLowerCase();
		title    = StrUtils.concatenate(title).toLowerCase();
		List <NgramItem> questionNgrams = NgramItem.getAllNgrams(question, n);
		// Pruning happens before scoring, so a pruned n-gram gets neither a MATCH nor a MISS row.
		questionNgrams = NgramItem.pruneTrashyNgrams(questionNgrams, wordvec, IDFScoreTable, ignoreWordsSet);
		List <NgramItem> titleNgrams    = NgramItem.getAllNgrams(title, n);
		titleNgrams = NgramItem.pruneTrashyNgrams(titleNgrams, wordvec, IDFScoreTable, ignoreWordsSet);
		return GeneratedAnnotations.ngramsAlign(questionNgrams, titleNgrams, ignoreWordsSet);		
	}
	
	
	/**
	 * Scores an externally supplied word alignment between s1 and s2 and writes it as annotation
	 * rows. alignment is a space-separated list of "source-target" token indexes such as "0-1
	 * 2-4"; an empty string means no pairs, so every content word becomes a MISS row.
	 */
	public static List <String> MEAlignerAnnotation(String s1, String s2, String alignment, WordVectorAligner wordvec, 
			Map<String, Double> word_prob_map, Set<String> ignoreWordsSet, boolean isReverse) {
		String[] sentence1 = StrUtils.concatenate(s1).toLowerCase().split("\\s+");
		String[] sentence2 = StrUtils.concatenate(s2).toLowerCase().split("\\s+");
		
		List <Double> sourcePositions = new ArrayList<Double> (sentence1.length);
		List <Double> targetPositions = new ArrayList<Double> (sentence2.length);
		
		if (!alignment.isEmpty()) {
			// A pair without a dash, a non-numeric index or an index past either sentence throws
			// here instead of being skipped.
			String[] aligns = alignment.trim().split("\\s+");
			Map<Integer, Double> srcPosition_Score_Map = new TreeMap<Integer, Double>();
			for (String align: aligns) {
				String[] terms = align.split("-");
				int srcPosition = Integer.valueOf(terms[0]);
				int tgtPosition = Integer.valueOf(terms[1]);
				String srcWord = sentence1[srcPosition];
				String tgtWord = sentence2[tgtPosition];
				
				// ignoreWordsSet must be non-null in this method; pairs touching an ignored word
				// or rejected by canAligned are dropped.
				if (ignoreWordsSet.contains(srcWord) || ignoreWordsSet.contains(tgtWord)) continue;
				if (!MEAlignmentScorer.canAligned(srcWord, tgtWord)) continue;
				double sim = wordvec.CosineSimilarity(srcWord, tgtWord);
				
				// When a source index repeats, the target with the higher cosine similarity wins
				// and a tie keeps the earlier pair. Positions are stored as Double, so indexOf
				// needs a double key.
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
				}
			}
		}
		
		// reverse question pair
		if (isReverse) {
			// Reversing swaps both sentences and both position lists, so everything below is
			// computed from s2's side; the TreeMap keyed on s1 positions is not used afterwards.
			String[] tmp = sentence1;
			sentence1 = sentence2;
			sentence2 = tmp;			
			
			List <Double> tmp1 = sourcePositions;
			sourcePositions = targetPositions;
			targetPositions = tmp1;
		}
		
		// Both lists go to BubbleSort together; dispersion below measures gaps between
		// neighbouring targetPositions entries as they stand after this call.
		SortAlgorithm.BubbleSort(sourcePositions, targetPositions, false);
		
		List <String> allAlignments = new ArrayList<String> ();
		double alignmentScore=0.0;
		//----------------------------------------------------
		// sum up alignment similarity score
		//----------------------------------------------------
		for (int i=0; i<sourcePositions.size(); i++) {
			int srcPosition = (int) sourcePositions.get(i).doubleValue();
			int tgtPosition = (int) targetPositions.get(i).doubleValue();
			String srcWord = sentence1[srcPosition];
			String tgtWord = sentence2[tgtPosition];
			
			double similarity  = wordvec.CosineSimilarity(srcWord, tgtWord);
			double idfScore = ExternalResourceReader.getIDFScore(srcWord, word_prob_map);
			
			// Pairs whose vectors give a similarity of exactly 0 add nothing.
			if (similarity != 0) {
				alignmentScore += similarity*idfScore;
			}
		}
		
		//----------------------------------------------------
		// Compute dispersion score of word alignment
		//----------------------------------------------------
		double dispersionScore=0.0;
		for (int i=1; i<targetPositions.size(); i++) {
			double positionDiff = Math.abs(targetPositions.get(i)-targetPositions.get(i-1)) - 1.0;
			dispersionScore += positionDiff*positionDiff;
		}
		dispersionScore = Math.sqrt(dispersionScore);
		
		// Content words are tokens that are neither ignored nor contain the delimiter marker,
		// counted on the sentence after any reversal.
		int contentWords=0;
		for (String word: sentence1) {
			if (ignoreWordsSet.contains(word)) continue;
			if (word.contains("<sentdelimiter>")) continue;
			contentWords ++;
		}
		
		double averageDispersion = 7.0;
		dispersionScore += (contentWords - targetPositions.size())*averageDispersion;
		// Here the cap is 30, not the 300 used in getWordAlignment.
		if (dispersionScore > 30) dispersionScore = 30;
		
		//----------------------------------------------------
		// sum up penalty alignment score
		//----------------------------------------------------
		double penaltyScore = 0.0;
		// Rows follow sentence1 token order. A word whose index is in sourcePositions gives a
		// MATCH row with its partner index; any other content word gives a MISS row and adds its
		// IDF to the penalty.
		for (int i=0; i<sentence1.length; i++) {
			String word = sentence1[i];
			if (ignoreWordsSet.contains(word)) continue;
			if (word.contains("<sentdelimiter>")) continue;
			
			double idfScore = ExternalResourceReader.getIDFScore(word, word_prob_map);
			if (sourcePositions.contains((double)i)) {
				int index = sourcePositions.indexOf((double)i);
				int srcPosition = (int) sourcePositions.get(index).doubleValue();
				int tgtPosition = (int) targetPositions.get(index).doubleValue();
				String srcWord = sentence1[srcPosition];
				String tgtWord = sentence2[tgtPosition];
				double similarity = wordvec.CosineSimilarity(srcWord, tgtWord);
				String curAlignment = alignedLabel + "\t" + srcWord +"\t" + tgtWord + "\t" 
									+ String.format("%.3f", similarity) + "\t" + String.format("%.3f", idfScore) + "\t" + tgtPosition;
				allAlignments.add(curAlignment);
			}
			else {
				penaltyScore += idfScore;
				String curAlignment = missingLabel + "\t" + word + "\t" + String.format("%.3f", idfScore);
				allAlignments.add(curAlignment);
			}
		}
		
		if (!allAlignments.isEmpty()) {
			allAlignments.add("similarity" +  "\t" + String.format("%.3f", alignmentScore));
			allAlignments.add("dispersion" + "\t" + String.format("%.3f", dispersionScore));
			allAlignments.add("penalty" + "\t" + String.format("%.3f" ,penaltyScore));
		}
		
		return allAlignments;
	}
	
}
