/*
 * Builds one reranking feature vector per candidate by appending several blocks: the base features
 * from OnlyConsiderQuestions, optional ME-aligner scores, ten binary blocks and three one-hot
 * QID-prefix slots. Each binary block has one slot per entry of an indexer, and an item is mapped
 * to a slot by its nearest indexed key. Alignments are first stored on the candidate and then read
 * back by the blocks, so the setters must run before the block loop. getAllSamples splits the
 * training questions into contiguous batches on a WorkQueue, optionally splits candidates per PAU
 * ID, and stores each vector on its candidate.
 */
package renviza.watson.wea.common.sharefile;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import renviza.datastructure.Indexer2;
import renviza.datastructure.SortAlgorithm;
import renviza.threads.WorkQueue;
import renviza.util.NumUtils;
import renviza.util.StrUtils;
import renviza.watson.WordVectorAligner;
import renviza.watson.ngramEmbedding.NgramItem;
import renviza.watson.wea.common.GeneratedAnnotations;
import renviza.watson.wea.common.MEAlignmentScorer;
import renviza.watson.wea.common.OnlyConsiderQuestions;
import renviza.watson.wea.common.WEAPAU;
import renviza.watson.wea.common.WEAQuestion;
import renviza.watson.wea.competition4.preprocess.GenerateSimilarSentenceBasedOnQASystem;

public class BuildFeatureVector {
	public static int topK=100;

	/**
	 * Result length is features.length + meFeatures.size() + the ten indexer sizes + 3; e.g. 20
	 * base features, no ME features and ten indexers of size 5 give 20 + 0 + 50 + 3 = 73.
	 */
	public static double[] buildFeatureVector(WEAQuestion query, WEACandidateCAS candidate,
			WordVectorAligner wordvec, Map<String,Double> IDFScoreTable,
			Set<String> ignoreWordsSet, List<Indexer2<String>> indexers, 
			boolean useMEAligner, Set<String> featureSet, int rank, Map<String,WEAPAU> pauMap){
		
		// The blocks below need at least seven lists, read in the order word, binary dependency,
		// sibling, grandchild, bigram, trigram and fourgram.
		List<List<String>> annotations = OnlyConsiderQuestions.getAnnotations(query, candidate.getRelevantQuestion(), 
				IDFScoreTable, ignoreWordsSet, wordvec);
		
		// The blocks below read these back through the candidate's getters, so they must be set
		// before any block runs.
		candidate.setWordAlignments(new AlignmentItem(annotations.get(0)));
		candidate.setBinaryDepAlignments(new AlignmentItem(annotations.get(1)));
		candidate.setSiblingAlignments(new AlignmentItem(annotations.get(2)));
		candidate.setGrandchildAlignments(new AlignmentItem(annotations.get(3)));
		candidate.setBigramAlignments(new AlignmentItem(annotations.get(4)));
		candidate.setTrigramAlignments(new AlignmentItem(annotations.get(5)));
		candidate.setFourgramAlignments(new AlignmentItem(annotations.get(6)));
		
		double[] features = OnlyConsiderQuestions.extractFeatureVector(query, candidate.getRelevantQuestion(), 
				IDFScoreTable, ignoreWordsSet, wordvec, featureSet, pauMap);
		// With the ME aligner off this list stays empty, so the ME section takes no slots and the
		// first block starts right after the base features.
		List<Double> meFeatures = new ArrayList<Double>();
		if (useMEAligner){
			// This call also stores the ME alignments on the candidate, which the word,
			// target-word and miss-word blocks read.
			meFeatures = buildFVWithMEAlignerFeatures(query, candidate, wordvec, IDFScoreTable,ignoreWordsSet);
		}
		
		// The indexers list must hold at least ten entries in this fixed order; each indexer's
		// size is the width of its block.
		Indexer2<String> wordPairIndexer = indexers.get(0);
		Indexer2<String> bigramTable = indexers.get(1);
		Indexer2<String> matchedWordIndexer = indexers.get(2);
		Indexer2<String> matchedBigramIndexer = indexers.get(3);
		Indexer2<String> matchedBinDepIndexer = indexers.get(4);
		Indexer2<String> matchedWordTargetIndexer = indexers.get(5);
		Indexer2<String> matchedBigramTargetIndexer = indexers.get(6);
		Indexer2<String> matchedBinDepTargetIndexer = indexers.get(7);
		Indexer2<String> missWordIndexer = indexers.get(8);
		Indexer2<String> allWordPairIndexer = indexers.get(9);

		int wordPairSize = wordPairIndexer.size();
		int bigramSize = bigramTable.size();
		int matchedWordSize = matchedWordIndexer.size();
		int matchedBigramSize = matchedBigramIndexer.size();
		int matchedBinDepSize = matchedBinDepIndexer.size();
		int matchedWordTargetSize = matchedWordTargetIndexer.size();
		int matchedBigramTargetSize = matchedBigramTargetIndexer.size();
		int matchedBinDepTargetSize = matchedBinDepTargetIndexer.size();
		int missWordSize = missWordIndexer.size();
		int allWordPairSize = allWordPairIndexer.size();
		
		// add one-hot features for the QID prefix
		double[] newFVs= new double[features.length+meFeatures.size()+
		                            wordPairSize+bigramSize+
		                            matchedWordSize+matchedBigramSize+matchedBinDepSize+
		                            matchedWordTargetSize+matchedBigramTargetSize+matchedBinDepTargetSize+
		                            missWordSize+allWordPairSize+3]; // 3 for One-Hot features 
				
		Arrays.fill(newFVs, 0.0);
		System.arraycopy(features, 0, newFVs, 0, features.length);
		
		for (int i=0;i<meFeatures.size();i++){
			newFVs[features.length+i] = meFeatures.get(i);
		}
		
		// base is the start offset of the current block. It is advanced by the full block size
		// even when a block is skipped or nothing matches, so every slot keeps the same position
		// for every candidate.
		int base = features.length + meFeatures.size();
		
		if (wordPairSize>0){
			// The TreeSet merges the pairs from the word and ME alignments, so a pair found by
			// both is looked up only once.
			Set<String> allWordPairs = new TreeSet<String>();
			AlignmentItem alignment = candidate.getWordAlignments();
			if (alignment!=null){
				allWordPairs.addAll(alignment.getAlignmentPairs());
			}
			alignment = candidate.getMEAlignments();
			if (alignment!=null){
				allWordPairs.addAll(alignment.getAlignmentPairs());
			}
			for (String wordPair:allWordPairs){
				int index = indexOfNgram(wordPair, wordPairIndexer, wordvec, ignoreWordsSet);
				if  (index >= 0){
					String item = wordPairIndexer.getObject(index);
					candidate.addMatchedWordPair(wordPair + " == " + item);
					// Several pairs can map to the same slot; it stays 1.0, so these features mark
					// presence, not counts.
					newFVs[base+index] = 1.0;
				}
			}
		}
		base += wordPairSize;
		
		if (bigramSize>0){
			// Unlike the other blocks, this one reads the bigram alignments without a null check;
			// they are set above from the bigram annotations.
			List<String> matchedBigrams = candidate.getBigramAlignments().getMatchedItems();
			for (String matchedBigram:matchedBigrams){
				int index = indexOfNgram(matchedBigram, bigramTable, wordvec, ignoreWordsSet);
				if (index >= 0){
					newFVs[base+index] = 1.0;
				}
			}
		}
		base += bigramSize;
		
		// Single-word blocks use cosine similarity through indexOf, while the bigram, dependency
		// and pair blocks use n-gram similarity through indexOfNgram.
		if (matchedWordSize>0){
			List<String> matches = new ArrayList<String>();
			AlignmentItem aa = candidate.getWordAlignments();
			if (aa!=null){
				matches.addAll(aa.getMatchedItems());
			}
			aa = candidate.getMEAlignments();
			if (aa!=null){
				matches.addAll(aa.getMatchedItems());
			}
			for (String matchedItem:matches){
				int index = indexOf(matchedItem, matchedWordIndexer, wordvec);
				if (index>=0){
					String item = matchedWordIndexer.getObject(index);
					candidate.addMatchedWords(matchedItem + " == " + item);
					newFVs[base+index] = 1.0;					
				}
			}
		}
		base += matchedWordSize;
		
		if (matchedBigramSize>0){
			List<String> matches = new ArrayList<String>();
			AlignmentItem aa = candidate.getBigramAlignments();
			if (aa!=null){
				matches.addAll(aa.getMatchedItems());
			}
			for (String matchedItem:matches){
				int index = indexOfNgram(matchedItem, matchedBigramIndexer, wordvec, ignoreWordsSet);
				if (index>=0){
					String item = matchedBigramIndexer.getObject(index);
					candidate.addMatchedBigram(matchedItem + " == " + item);
					newFVs[base+index] = 1.0;					
				}
			}
		}
		base += matchedBigramSize;
		
		if (matchedBinDepSize>0){
			List<String> matches = new ArrayList<String>();
			AlignmentItem aa = candidate.getBinaryDepAlignments();
			if (aa!=null){
				matches.addAll(aa.getMatchedItems());
			}
			for (String matchedItem:matches){
				int index = indexOfNgram(matchedItem, matchedBinDepIndexer, wordvec, ignoreWordsSet);
				if (index>=0){
					newFVs[base+index] = 1.0;					
				}
			}
		}
		base += matchedBinDepSize;
		
		// Same lookup as the matched-word block, but it uses the items matched on the candidate's
		// side of the alignment.
		if (matchedWordTargetSize>0){
			List<String> matches = new ArrayList<String>();
			AlignmentItem aa = candidate.getWordAlignments();
			if (aa!=null){
				matches.addAll(aa.getTargetSideMatchedItems());
			}
			aa = candidate.getMEAlignments();
			if (aa!=null){
				matches.addAll(aa.getTargetSideMatchedItems());
			}
			for (String matchedItem:matches){
				int index = indexOf(matchedItem, matchedWordTargetIndexer, wordvec);
				if (index>=0){
					String item = matchedWordTargetIndexer.getObject(index);
					candidate.addMatchedTargetWords(matchedItem + " == " + item);
					newFVs[base+index] = 1.0;					
				}
			}
		}
		base += matchedWordTargetSize;
		
		if (matchedBigramTargetSize>0){
			List<String> matches = new ArrayList<String>();
			AlignmentItem aa = candidate.getBigramAlignments();
			if (aa!=null){
				matches.addAll(aa.getTargetSideMatchedItems());
			}
			for (String matchedItem:matches){
				int index = indexOfNgram(matchedItem, matchedBigramTargetIndexer, wordvec, ignoreWordsSet);
				if (index>=0){
					String item = matchedBigramTargetIndexer.getObject(index);
					candidate.addMatchedTargetBigram(matchedItem + " == " + item);
					newFVs[base+index] = 1.0;					
				}
			}
		}
		base += matchedBigramTargetSize;
		
		if (matchedBinDepTargetSize>0){
			List<String> matches = new ArrayList<String>();
			AlignmentItem aa = candidate.getBinaryDepAlignments();
			if (aa!=null){
				matches.addAll(aa.getTargetSideMatchedItems());
			}
			for (String matchedItem:matches){
				int index = indexOfNgram(matchedItem, matchedBinDepTargetIndexer, wordvec, ignoreWordsSet);
				if (index>=0){
					newFVs[base+index] = 1.0;					
				}
			}
		}
		base += matchedBinDepTargetSize;
		
		// The miss-word block marks the alignment's miss items that are close to an indexed word.
		if (missWordSize>0){
			List<String> matches = new ArrayList<String>();
			AlignmentItem aa = candidate.getWordAlignments();
			if (aa!=null){
				matches.addAll(aa.getMissItems());
			}
			aa = candidate.getMEAlignments();
			if (aa!=null){
				matches.addAll(aa.getMissItems());
			}
			for (String matchedItem:matches){
				int index = indexOf(matchedItem, missWordIndexer, wordvec);
				if (index>=0){
					String item = missWordIndexer.getObject(index);
					candidate.addMatchedMissingWords(matchedItem + " == " + item);
					newFVs[base+index] = 1.0;					
				}
			}
		}
		base += missWordSize;
	
		if (allWordPairSize > 0){
			List<String> matches = new ArrayList<String>();
			// These pairs come from getAllWordPair on the query and candidate, not from the stored
			// alignments.
			matches.addAll(candidate.getAllWordPair(query,ignoreWordsSet));
			for (String matchedItem:matches){
				int index = indexOfNgram(matchedItem, allWordPairIndexer, wordvec, ignoreWordsSet);
				if (index>=0){
					newFVs[base+index] = 1.0;					
				}
			}
		}
		base += allWordPairSize;
		// Exactly one of the last three slots is set: "title-" gives base, "from-" gives base+1
		// and any other QID gives base+2.
		String QID = candidate.getRelevantQuestion().getQID();
		if (QID.startsWith("title-")){
			newFVs[base] = 1.0;
		}
		else if (QID.startsWith("from-")){	
			newFVs[base+1] = 1.0;
		}
		else{
			newFVs[base+2] = 1.0;
		}
		
		features = newFVs;
		return features;
	}
	
	/*
	 * Returns the index of the most similar indexed word, or -1 if the best similarity is below 0.3
	 */
	public static int indexOf(String word, Indexer2<String> indexer, WordVectorAligner wordvec){
		String bestWord = "";
		double bestScore = Double.NEGATIVE_INFINITY;
		// Linear scan over every key, so each lookup costs one similarity per indexed word.
		// Because the test is strict, ties keep the key reached first in keySet order. With an
		// empty indexer bestScore stays negative infinity and -1 is returned.
		for (String w:indexer.keySet()){
			double curScore = wordvec.CosineSimilarity(word, w);
			if (curScore > bestScore){
				bestScore = curScore;
				bestWord = w;
			}
		}
		// A score of exactly 0.3 still counts as a match.
		if (bestScore < 0.3){
			return -1;
		}
		return indexer.indexOf(bestWord);
	}
	
	/*
	 *ngram is one or more words concatenated by "\t"
	 */
	public static int indexOfNgram(String ngram1, Indexer2<String> indexer, WordVectorAligner wordvec, Set<String> ignoreWordsSet){
		
		// A string with no tab becomes a one-word list, so single words can also be looked up
		// here.
		List<String> words1 = Arrays.asList(ngram1.split("\t"));
		
		String bestWord = "";
		double bestScore = Double.NEGATIVE_INFINITY;
		for (String w:indexer.keySet()){
			List<String> words2 = Arrays.asList(w.split("\t"));
			// Both sides are compared as word lists, with ignoreWordsSet passed through to
			// NgramItem.similarity; the same 0.3 cutoff as indexOf applies.
			double curScore = NgramItem.similarity(words1, words2, ignoreWordsSet, wordvec);
			if (curScore > bestScore){
				bestScore = curScore;
				bestWord = w;
			}
		}
		if (bestScore < 0.3){
			return -1;
		}
		return indexer.indexOf(bestWord);
	}
	
	/**
	 * Buckets the absolute length difference: 0–1 gives 0, 2–3 gives 1, 4–5 gives 2, 6–7 gives 3
	 * and 8 or more gives 4; e.g. lengths 10 and 15 differ by 5, giving 2.
	 */
	public static int lengthDiff(int len1, int len2){
		int diff = Math.abs(len1-len2);
		if (diff < 2){
			return 0;
		}
		if (diff < 4){
			return 1;
		}
		if (diff < 6){
			return 2;
		}
		if (diff < 8){
			return 3;
		}
		return 4;
	}
	
	public static List<Double> buildFVWithMEAlignerFeatures(WEAQuestion query, WEACandidateCAS candidate,
			WordVectorAligner wordvec, Map<String,Double> IDFScoreTable, Set<String> ignoreWordsSe){
		
		// Newlines in both texts are replaced by the shared sentence delimiter before the ME
		// alignment is annotated and scored.
		String questionText = StrUtils.replacePatterns(query.getQuestionText(), "\n", GenerateSimilarSentenceBasedOnQASystem.sentenceDelimiter);
		String candidateText = StrUtils.replacePatterns(candidate.getRelevantQuestion().getQuestionText(), 
				"\n", GenerateSimilarSentenceBasedOnQASystem.sentenceDelimiter);
		List<String> annotations = GeneratedAnnotations.MEAlignerAnnotation(questionText, candidateText,
				candidate.getMEAlignment(), wordvec, IDFScoreTable, ignoreWordsSe,false);
		AlignmentItem MEAlignmentItem = new AlignmentItem(annotations);
		// The ME alignments stored here are what the word-based blocks of buildFeatureVector later
		// read through getMEAlignments.
		candidate.setMEAlignments(MEAlignmentItem);

		// The scores are computed twice, with the last flag false and then true, and the second
		// list is appended to the first. addAll writes into the list returned by getFirst, so that
		// list must allow adding.
		List<Double> features =  MEAlignmentScorer.calculateScores(questionText, candidateText,
				candidate.getMEAlignment(), wordvec, IDFScoreTable, ignoreWordsSe, false).getFirst();
		features.addAll(MEAlignmentScorer.calculateScores(questionText, candidateText,
				candidate.getMEAlignment(), wordvec, IDFScoreTable, ignoreWordsSe, true).getFirst());
		
		
		return features;
	}
	
	/**
	 * A candidate whose question has exactly one PAU ID is kept as it is. Otherwise one new
	 * candidate is built per PAU ID, copying the line number, QID, text and domain and keeping the
	 * polarity; e.g. IDs [a, b] give two candidates. A question with no PAU IDs produces no
	 * candidates.
	 */
	public static List<WEACandidateCAS> splitCandidatesWithPAU(List<WEACandidateCAS> relevantQuestions, List<String> goldPAUs){
		List<WEACandidateCAS> relevantQuestions2 = new ArrayList<WEACandidateCAS>();
		for (WEACandidateCAS candidate:relevantQuestions){
			WEAQuestion question = candidate.getRelevantQuestion();
			if (question.getPAUTIDs().size() == 1){
				relevantQuestions2.add(candidate);
				continue;
			}

			for (String PAUTID:question.getPAUTIDs()){
				String polarity = candidate.getPolarity();
				WEAQuestion newQuestion = new WEAQuestion(question.getLineNum()+"", question.getQID(), 
						question.getQuestionText(), question.getDomain(), PAUTID);
				WEACandidateCAS cand = new WEACandidateCAS(newQuestion, polarity);
				relevantQuestions2.add(cand);
			}
		}
		
		return relevantQuestions2;
	}
	
	public static void getAllSamples(final List<WEAQuestionCAS> trainQuestions, int numThreads, final WordVectorAligner wordvec,
			final Map<String,Double> IDFScoreTable, final Set<String> ignoreWordsSet, final List<Indexer2<String>> indexers,
			final boolean useMEAligner, final Set<String> featureSet, final boolean usePassage, final Map<String,WEAPAU> pauMap) {
	
		// Batches are contiguous index ranges; e.g. a batch size of 3 for 10 questions gives
		// [0,3), [3,6), [6,9) and [9,10).
		int batchSize = NumUtils.upperBound((float)trainQuestions.size()/numThreads);
		WorkQueue wq = new WorkQueue(numThreads);
		for (int i=0;i<numThreads;i++){
			int start = i*batchSize;
			// When start equals the list size, the queued task gets an empty range and does
			// nothing.
			if (start<=trainQuestions.size()){
				int end = start+batchSize;
				if (end>trainQuestions.size()){
					end=trainQuestions.size();
				}
				final int fend = end;//must define final from there
				wq.execute(new Runnable() {//This wraps the start and end indices into a runnable in the queue
					@Override
					public void run() {
						// Each task writes only to the questions in its own range, while the
						// indexers, word vectors, tables and maps are shared read-only by all
						// tasks.
						for (int k=start;k<fend;k++){ 
							WEAQuestionCAS question = trainQuestions.get(k);
							List<WEACandidateCAS> relevantQuestions = new ArrayList<WEACandidateCAS>();
							relevantQuestions.addAll(question.getRelevantQuestions());
							if (usePassage && question.getRelevantPassages()!=null){
								relevantQuestions.addAll(question.getRelevantPassages());
							}

							if (!relevantQuestions.isEmpty()){
								if (featureSet.contains("pau")){
									// PAU splitting runs before feature extraction, so every split
									// candidate gets its own vector.
									relevantQuestions = splitCandidatesWithPAU(relevantQuestions, question.getInputQuestion().getPAUTIDs());
								}
								for (int i=0;i<relevantQuestions.size();i++){
									WEACandidateCAS candidate = relevantQuestions.get(i);
									// The loop index is passed as the rank argument.
									double[] features = buildFeatureVector(question.getInputQuestion(), candidate, wordvec, 
											IDFScoreTable, ignoreWordsSet, indexers, useMEAligner, featureSet, i,pauMap);
									candidate.setFeatureVectors(features);
								}
								// Passages were merged into relevantQuestions above, so they are
								// kept there and relevantPassages is cleared.
								question.setRelevantQuestions(relevantQuestions);
								question.setRelevantPassages(null);
							}
						}
					}
				});
			}	
		}
		// finishWork is called only after every batch has been queued.
		wq.finishWork();
	}
	
	public static void sortCandidates(List<WEACandidateCAS> relevantQuestions){
		// Scores are collected into a parallel list so that BubbleSort can reorder the candidates
		// by their scores.
		List<Double> scores = new ArrayList<Double>();
		for (WEACandidateCAS candidate:relevantQuestions){
			scores.add(candidate.getScore());
		}
		SortAlgorithm.BubbleSort(scores, relevantQuestions);
	}
}
