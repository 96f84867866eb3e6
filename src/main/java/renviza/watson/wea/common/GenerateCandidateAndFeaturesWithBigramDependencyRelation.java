package renviza.watson.wea.common;

import org.kohsuke.args4j.CmdLineException;
import org.kohsuke.args4j.CmdLineParser;
import org.kohsuke.args4j.Option;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import renviza.datastructure.Pair;
import renviza.datastructure.SortAlgorithm;
import renviza.threads.WorkQueue;
import renviza.util.FileSpliter;
import renviza.util.NumUtils;
import renviza.util.StrUtils;
import renviza.watson.WordVectorAligner;
import renviza.watson.WordVectorQuestionAnswerRanker;
import renviza.watson.ngramEmbedding.NgramItem;
import renviza.watson.sentencesimilarity.BLEUMetric;
import renviza.watson.sentencesimilarity.SentenceSimilarity;
import renviza.watson.wea.competition4.AddFeatureVectorForXmlFile;

/**
 * Builds answer candidates for each test question from search candidates and annotates each with
 * word, dependency-relation and n-gram alignment features computed from word vectors and IDF
 * scores.
 */
public class GenerateCandidateAndFeaturesWithBigramDependencyRelation
{	
	/**
	 * add features with dependency relations
	 * @param question
	 * @param candidate
	 * @param IDFScoreTable
	 * @param ignoreWordsSet
	 * @param wordvec
	 * @param questionPair_alignment_map
	 */
	public static void annotateOneQAPair2(WEAQuestion question, WEAAnswerCandidate candidate,
			Map<String, Double> IDFScoreTable, Set<String> ignoreWordsSet, WordVectorAligner wordvec,
			Map<String, String> questionPair_alignment_map)
	{		
		// get question and relevant question
		String questionText = StrUtils.concatenate(question.getQuestionText()).toLowerCase();
		String title = StrUtils.concatenate(candidate.getQuestionText()).toLowerCase();
		
		// word alignment
		// first get its forward and reverse alignment scores and descriptions
		String[] qWords = StrUtils.concatenate(questionText).toLowerCase().split("\\s+");
		// Both texts are already concatenated and lowercased above; splitting on whitespace gives
		// the word arrays for the forward and reverse alignment.
		String[] rqWords = StrUtils.concatenate(title).toLowerCase().split("\\s+");
		
		Pair<List<Double>, String> forwardPair = WordVectorQuestionAnswerRanker.alignQAPair(qWords, rqWords,
				wordvec, IDFScoreTable, ignoreWordsSet);
		Pair<List<Double>, String> reversePair = WordVectorQuestionAnswerRanker.alignQAPair(rqWords, qWords,
				wordvec, IDFScoreTable, ignoreWordsSet);
			
		// get binary dependency alignment
		Pair<List<Double>, String> binaryDependencyAlignment = dependencyAlignForOneQAPair(question.getDependencyTree(),
						candidate.getQuestionDependency(), null,
						wordvec, IDFScoreTable, ignoreWordsSet, "binary");
		
		// get sibling dependency alignment
		Pair<List<Double>, String> siblingDependencyAlignment = dependencyAlignForOneQAPair(question.getDependencyTree(),
				candidate.getQuestionDependency(), null,
				wordvec, IDFScoreTable, ignoreWordsSet, "sibling");
		
		// get grandchild dependency alignment
		Pair<List<Double>, String> grandchildDependencyAlignment = dependencyAlignForOneQAPair(question.getDependencyTree(),
				candidate.getQuestionDependency(), null,
				wordvec, IDFScoreTable, ignoreWordsSet, "grandchild");
		
		// get bi-gram alignment
		// first get its forward and reverse alignment scores and descriptions
		Pair<List<Double>, String> bigramAlignment = ngramAlignForOneQAPair(questionText, title, null, 2,
				wordvec, IDFScoreTable, ignoreWordsSet);
		
		// get tri-gram alignment
		// first get its forward and reverse alignment scores and descriptions
		Pair<List<Double>, String> trigramAlignment = ngramAlignForOneQAPair(questionText, title, null, 3,
				wordvec, IDFScoreTable, ignoreWordsSet);
		
		// get four-gram alignment
		// first get its forward and reverse alignment scores and descriptions
		Pair<List<Double>, String> fourgramAlignment = ngramAlignForOneQAPair(questionText, title, null, 4,
				wordvec, IDFScoreTable, ignoreWordsSet);
		
		// get the new return values
		List<Double> features = new ArrayList<Double>();
		// Feature order here is forward word, reverse word, binary, sibling and grandchild
		// dependency, then 2-, 3- and 4-gram alignment; the vector length depends on the lengths
		// of the lists returned.
		features.addAll(forwardPair.getFirst());
		features.addAll(reversePair.getFirst());
		features.addAll(binaryDependencyAlignment.getFirst());
		features.addAll(siblingDependencyAlignment.getFirst());
		features.addAll(grandchildDependencyAlignment.getFirst());
		features.addAll(bigramAlignment.getFirst());
		features.addAll(trigramAlignment.getFirst());
		features.addAll(fourgramAlignment.getFirst());
		
		String alignment = "===foward word alignment====\n" + forwardPair.getSecond() + "\n"
				+ "===reverse word alignment===\n" + reversePair.getSecond() + "\n"
				+ binaryDependencyAlignment.getSecond() + "\n" + bigramAlignment.getSecond()
				+ "\n" + trigramAlignment.getSecond() + "\n" + fourgramAlignment.getSecond()
				+ "\n" + siblingDependencyAlignment.getSecond() + "\n"
				+ grandchildDependencyAlignment.getSecond();
		
		// set to the candidate
		candidate.setFeatureVector(features);
		candidate.setAlignment(alignment);
	}
	
	/**
	 * add features with dependency relations
	 * @param question
	 * @param candidate
	 * @param IDFScoreTable
	 * @param ignoreWordsSet
	 * @param wordvec
	 * @param questionPair_alignment_map
	 */
	public static void annotateOneQAPair(WEAQuestion question, WEAAnswerCandidate candidate,
					Map<String, Double> IDFScoreTable, Set<String> ignoreWordsSet, WordVectorAligner wordvec,
					Map<String, String> questionPair_alignment_map)
	{		
		// get question, relevant question, title dependency, and pau content
		String questionText = StrUtils.concatenate(question.getQuestionText()).toLowerCase();
		String title = StrUtils.concatenate(candidate.getQuestionText()).toLowerCase();
		// Title dependency is lowercased here, while the content dependency field is passed as it
		// is.
		String titleDependency = candidate.getQuestionDependency().toLowerCase();
		// Content is passed without concatenation or lowercasing, unlike the question and title.
		String content = candidate.getPAUContent();
		
		// get the alignment feature among question, title, and content
		Pair<List<Double>, String> wordAlignment = wordAlignForOneQAPair(questionText, title, content,
						wordvec, IDFScoreTable, ignoreWordsSet);
		
		// dependency alignment
		// get binary dependency alignment
		Pair<List<Double>, String> binaryDependencyAlignment = dependencyAlignForOneQAPair(question.getDependencyTree(),
						titleDependency, candidate.PAUContentDependency,
						wordvec, IDFScoreTable, ignoreWordsSet, "binary");
		
		// get sibling dependency alignment
		Pair<List<Double>, String> siblingDependencyAlignment = dependencyAlignForOneQAPair(question.getDependencyTree(),
				titleDependency, candidate.PAUContentDependency,
				wordvec, IDFScoreTable, ignoreWordsSet, "sibling");
		
		// get grandchild dependency alignment
		Pair<List<Double>, String> grandchildDependencyAlignment = dependencyAlignForOneQAPair(question.getDependencyTree(),
				titleDependency, candidate.PAUContentDependency,
				wordvec, IDFScoreTable, ignoreWordsSet, "grandchild");
		
		// get bi-gram alignment
		// first get its forward and reverse alignment scores and descriptions
		Pair<List<Double>, String> bigramAlignment = ngramAlignForOneQAPair(questionText, title, content, 2,
				wordvec, IDFScoreTable, ignoreWordsSet);
		
		// get tri-gram alignment
		// first get its forward and reverse alignment scores and descriptions
		Pair<List<Double>, String> trigramAlignment = ngramAlignForOneQAPair(questionText, title, content, 3,
				wordvec, IDFScoreTable, ignoreWordsSet);
		
		// get four-gram alignment
		// first get its forward and reverse alignment scores and descriptions
		Pair<List<Double>, String> fourgramAlignment = ngramAlignForOneQAPair(questionText, title, content, 4,
				wordvec, IDFScoreTable, ignoreWordsSet);
		
		// get the new return values
		List<Double> features = new ArrayList<Double>();
		
		// add alignment features
		List<Double> wordAlignmentScores = wordAlignment.getFirst();
		// Positions in this vector are fixed by the order of these blocks: 13 word-alignment
		// scores (indices 0 to 12), then nine each for binary, sibling and grandchild dependency
		// and for 2-, 3- and 4-gram alignment, 67 values in all. Reordering a block shifts every
		// later index, and a score list shorter than the indices read here throws
		// IndexOutOfBoundsException.
		features.add(wordAlignmentScores.get(0));
		features.add(wordAlignmentScores.get(1));
		features.add(wordAlignmentScores.get(2));
		features.add(wordAlignmentScores.get(3));
		features.add(wordAlignmentScores.get(4));
		features.add(wordAlignmentScores.get(5));
		features.add(wordAlignmentScores.get(6));
		features.add(wordAlignmentScores.get(7));
		features.add(wordAlignmentScores.get(8));
		features.add(wordAlignmentScores.get(9));
		features.add(wordAlignmentScores.get(10));
		features.add(wordAlignmentScores.get(11));
		features.add(wordAlignmentScores.get(12));
		
		// add binary dependency features
		List<Double> binaryDependencyScores = binaryDependencyAlignment.getFirst();
		features.add(binaryDependencyScores.get(0));
		features.add(binaryDependencyScores.get(1));
		features.add(binaryDependencyScores.get(2));
		features.add(binaryDependencyScores.get(3));
		features.add(binaryDependencyScores.get(4));
		features.add(binaryDependencyScores.get(5));
		features.add(binaryDependencyScores.get(6));
		features.add(binaryDependencyScores.get(7));
		features.add(binaryDependencyScores.get(8));
		
		// add sibling dependency features
		List<Double> siblingDependencyScores = siblingDependencyAlignment.getFirst();
		features.add(siblingDependencyScores.get(0));
		features.add(siblingDependencyScores.get(1));
		features.add(siblingDependencyScores.get(2));
		features.add(siblingDependencyScores.get(3));
		features.add(siblingDependencyScores.get(4));
		features.add(siblingDependencyScores.get(5));
		features.add(siblingDependencyScores.get(6));
		features.add(siblingDependencyScores.get(7));
		features.add(siblingDependencyScores.get(8));
		
		// add grandchild dependency features
		List<Double> grandchildDependencyScores = grandchildDependencyAlignment.getFirst();
		features.add(grandchildDependencyScores.get(0));
		features.add(grandchildDependencyScores.get(1));
		features.add(grandchildDependencyScores.get(2));
		features.add(grandchildDependencyScores.get(3));
		features.add(grandchildDependencyScores.get(4));
		features.add(grandchildDependencyScores.get(5));
		features.add(grandchildDependencyScores.get(6));
		features.add(grandchildDependencyScores.get(7));
		features.add(grandchildDependencyScores.get(8));
		
		// add bigram features
		List<Double> bigramScores = bigramAlignment.getFirst();
		features.add(bigramScores.get(0));
		features.add(bigramScores.get(1));
		features.add(bigramScores.get(2));
		features.add(bigramScores.get(3));
		features.add(bigramScores.get(4));
		features.add(bigramScores.get(5));
		features.add(bigramScores.get(6));
		features.add(bigramScores.get(7));
		features.add(bigramScores.get(8));
		
		// add trigram features
		List<Double> trigramScores = trigramAlignment.getFirst();
		features.add(trigramScores.get(0));
		features.add(trigramScores.get(1));
		features.add(trigramScores.get(2));
		features.add(trigramScores.get(3));
		features.add(trigramScores.get(4));
		features.add(trigramScores.get(5));
		features.add(trigramScores.get(6));
		features.add(trigramScores.get(7));
		features.add(trigramScores.get(8));
		
		// add fourgram features
		List<Double> fourgramScores = fourgramAlignment.getFirst();
		features.add(fourgramScores.get(0));
		features.add(fourgramScores.get(1));
		features.add(fourgramScores.get(2));
		features.add(fourgramScores.get(3));
		features.add(fourgramScores.get(4));
		features.add(fourgramScores.get(5));
		features.add(fourgramScores.get(6));
		features.add(fourgramScores.get(7));
		features.add(fourgramScores.get(8));
		
		// The text sections run word, binary, bigram, trigram, fourgram, sibling, grandchild,
		// which is not the feature order above, so a section's position here says nothing about
		// where its scores sit in the vector.
		String alignment = wordAlignment.getSecond() + "\n"
				+ binaryDependencyAlignment.getSecond() + "\n"
				+ bigramAlignment.getSecond() + "\n"
				+ trigramAlignment.getSecond() + "\n"
				+ fourgramAlignment.getSecond() + "\n"
				+ siblingDependencyAlignment.getSecond() + "\n"
				+ grandchildDependencyAlignment.getSecond();
		
		// set to the candidate
		candidate.setFeatureVector(features);
		candidate.setAlignment(alignment);
	}
	
	/**
	 * add features with word alignment and binary dependency relations
	 * @param question
	 * @param candidate
	 * @param IDFScoreTable
	 * @param ignoreWordsSet
	 * @param wordvec
	 * @param questionPair_alignment_map
	 */
	public static void annotateOneQAPair123(WEAQuestion question, WEAAnswerCandidate candidate,
					Map<String, Double> IDFScoreTable, Set<String> ignoreWordsSet, WordVectorAligner wordvec,
					Map<String, String> questionPair_alignment_map)
	{		
		// get question, relevant question, title dependency, and pau content
		String questionText = StrUtils.concatenate(question.getQuestionText()).toLowerCase();
		String title = StrUtils.concatenate(candidate.getQuestionText()).toLowerCase();
		String titleDependency = candidate.getQuestionDependency().toLowerCase();
		String content = candidate.getPAUContent().toLowerCase();
		// Content is concatenated and lowercased the same way as the question and title before
		// word alignment.
		content = StrUtils.concatenate(candidate.getPAUContent()).toLowerCase();
		
		// get the alignment feature among question, title, and content
		Pair<List<Double>, String> wordAlignment = wordAlignForOneQAPair(questionText, title, content,
						wordvec, IDFScoreTable, ignoreWordsSet);
		
		// get binary dependency alignment
		Pair<List<Double>, String> binaryDependencyAlignment = dependencyAlignForOneQAPair(question.getDependencyTree(),
						titleDependency, candidate.PAUContentDependency,
						wordvec, IDFScoreTable, ignoreWordsSet, "binary");
		
		// get the new return values
		List<Double> features = new ArrayList<Double>();
		
		// add alignment features
		features.addAll(wordAlignment.getFirst());
		
		// add binary dependency features
		features.addAll(binaryDependencyAlignment.getFirst());
		
		String alignment = wordAlignment.getSecond() + "\n" + binaryDependencyAlignment.getSecond();
		
		// set to the candidate
		candidate.setFeatureVector(features);
		// Replaces any earlier feature vector and alignment on the candidate.
		candidate.setAlignment(alignment);
	}
	
	/**
	 * add features
	 * @param question
	 * @param candidate
	 * @param IDFScoreTable
	 * @param ignoreWordsSet
	 * @param wordvec
	 * @param questionPair_alignment_map
	 */
	public static void annotateOneQAPair_bak(WEAQuestion question, WEAAnswerCandidate candidate,
			Map<String, Double> IDFScoreTable, Set<String> ignoreWordsSet, WordVectorAligner wordvec,
			Map<String, String> questionPair_alignment_map)
	{		
		// get question, relevant question, title dependency, and pau content
		String questionText = StrUtils.concatenate(question.getQuestionText()).toLowerCase();
		String title = StrUtils.concatenate(candidate.getQuestionText()).toLowerCase();
		String titleDependency = candidate.getQuestionDependency().toLowerCase();
		String content = candidate.getPAUContent().toLowerCase();
		content = StrUtils.concatenate(candidate.getPAUContent()).toLowerCase();
		
		// get the alignment feature among question, title, and content
		Pair<List<Double>, String> wordAlignment = wordAlignForOneQAPair(questionText, title, content,
						wordvec, IDFScoreTable, ignoreWordsSet);
		
		// get binary dependency alignment
		Pair<List<Double>, String> binaryDependencyAlignment = dependencyAlignForOneQAPair(question.getDependencyTree(),
						titleDependency, candidate.PAUContentDependency,
						wordvec, IDFScoreTable, ignoreWordsSet, "binary");
		
		// get sibling dependency alignment
		Pair<List<Double>, String> siblingDependencyAlignment = dependencyAlignForOneQAPair(question.getDependencyTree(),
				titleDependency, candidate.PAUContentDependency,
				wordvec, IDFScoreTable, ignoreWordsSet, "sibling");
		
		// get grandchild dependency alignment
		Pair<List<Double>, String> grandchildDependencyAlignment = dependencyAlignForOneQAPair(question.getDependencyTree(),
				titleDependency, candidate.PAUContentDependency,
				wordvec, IDFScoreTable, ignoreWordsSet, "grandchild");
		
		// get ME Alignment (source: question and target: title)
		String MEAlignment = questionPair_alignment_map.get(questionText + "\n" + title);
		// A missing alignment is scored as an empty alignment rather than skipping the ME
		// features, so the feature count does not depend on whether the pair is in the map.
		if(MEAlignment == null)
		{
			MEAlignment = "";
		}
		else
		{
			MEAlignment = MEAlignment.trim();
		}
		Pair<List<Double>, String> pair = MEAlignmentScorer.calculateScores(questionText, title,
						MEAlignment, wordvec, IDFScoreTable, ignoreWordsSet, false);
		List<Double> forwardAlignment = pair.getFirst();
		String MEAlignmentString = pair.getSecond();
		
		// The same alignment string is scored a second time with the flag set to true; only the
		// first call's description goes into the alignment text.
		List<Double> reverseAlignment = MEAlignmentScorer.calculateScores(questionText, title,
				MEAlignment, wordvec, IDFScoreTable, ignoreWordsSet, true).getFirst();
		
		// get bi-gram alignment
		// first get its forward and reverse alignment scores and descriptions
		Pair<List<Double>, String> bigramAlignment = ngramAlignForOneQAPair(questionText, title, content, 2,
				wordvec, IDFScoreTable, ignoreWordsSet);
		
		// get tri-gram alignment
		// first get its forward and reverse alignment scores and descriptions
		Pair<List<Double>, String> trigramAlignment = ngramAlignForOneQAPair(questionText, title, content, 3,
				wordvec, IDFScoreTable, ignoreWordsSet);
		
		// get four-gram alignment
		// first get its forward and reverse alignment scores and descriptions
		Pair<List<Double>, String> fourgramAlignment = ngramAlignForOneQAPair(questionText, title, content, 4,
				wordvec, IDFScoreTable, ignoreWordsSet);
		
		// get the new return values
		List<Double> features = new ArrayList<Double>();
		
		// add alignment features
		features.addAll(wordAlignment.getFirst());

		// add binary dependency features
		features.addAll(binaryDependencyAlignment.getFirst());
		
		// add sibling dependency features
		features.addAll(siblingDependencyAlignment.getFirst());
		
		// add grandchild dependency features
		features.addAll(grandchildDependencyAlignment.getFirst());
		
		// add ME alignment features
		features.addAll(forwardAlignment);
		// Forward ME scores come before reverse ME scores, between the dependency features and the
		// n-gram features.
		features.addAll(reverseAlignment);
		
		// add bigram features
		features.addAll(bigramAlignment.getFirst());
		
		// add trigram features
		features.addAll(trigramAlignment.getFirst());
		
		// add fourgram features
		features.addAll(fourgramAlignment.getFirst());
		
		String alignment = wordAlignment.getSecond() + "\n"
				+ binaryDependencyAlignment.getSecond() + "\n"
				+ "====Alignment from MEAligner====\n" + MEAlignmentString
				+ "\n" + bigramAlignment.getSecond() + "\n"
				+ trigramAlignment.getSecond() + "\n"
				+ fourgramAlignment.getSecond() + "\n"
				+ siblingDependencyAlignment.getSecond() + "\n"
				+ grandchildDependencyAlignment.getSecond();
		
		// set to the candidate
		candidate.setFeatureVector(features);
		candidate.setAlignment(alignment);
	}
	
	/**
	 * concatenate the question vector and the title vector
	 * @param questionText
	 * @param title
	 * @param IDFScoreTable
	 * @param ignoreWordsSet
	 * @param wordvec
	 * @return
	 */
	public static double[] getSentenceConcatenateVectors(String questionText, String title,
					Map<String, Double> IDFScoreTable, Set<String> ignoreWordsSet, WordVectorAligner wordvec)
	{
		questionText = StrUtils.concatenate(questionText).toLowerCase();
		title = StrUtils.concatenate(title).toLowerCase();
		
		// first get question vector
		double[] qVector = getSentenceVector(questionText, wordvec, IDFScoreTable, ignoreWordsSet);
		
		// second get title vector
		double[] tVector = getSentenceVector(title, wordvec, IDFScoreTable, ignoreWordsSet);
		
		// initialize the pair vector
		double[] pairVector = new double[qVector.length + tVector.length];
		
		// concatenate qVector and tVector
		System.arraycopy(qVector, 0, pairVector, 0, qVector.length);
		System.arraycopy(tVector, 0, pairVector, qVector.length, tVector.length);
		
		return pairVector;
	}
	
	/**
	 * basically, element-wise minus the question vector and title vector
	 * @param questionText
	 * @param title
	 * @param IDFScoreTable
	 * @param ignoreWordsSet
	 * @param wordvec
	 * @return
	 */
	public static double[] getSentenceDifferenceVectors(String questionText, String title,
					Map<String, Double> IDFScoreTable, Set<String> ignoreWordsSet, WordVectorAligner wordvec)
	{
		questionText = StrUtils.concatenate(questionText).toLowerCase();
		title = StrUtils.concatenate(title).toLowerCase();
		
		// first get question vector
		double[] qVector = getSentenceVector(questionText, wordvec, IDFScoreTable, ignoreWordsSet);
		
		// second get title vector
		double[] tVector = getSentenceVector(title, wordvec, IDFScoreTable, ignoreWordsSet);
		
		// subtract the vector
		for(int i = 0; i < qVector.length; i++)
		{
			// qVector is a fresh array from getSentenceVector, so subtracting in place changes no
			// shared data; both vectors have the model's dimension, so indices line up.
			qVector[i] -= tVector[i];
		}
		
		return qVector;
	}
	
	/**
	 * for each question word that has an aligned word in the title,
	 * get its word vector, then take the vector average
	 * @param questionText
	 * @param title
	 * @param IDFScoreTable
	 * @param ignoreWordsSet
	 * @param wordvec
	 * @return
	 */
	public static double[] getAlignedWordVectors(String questionText, String title,
					Map<String, Double> IDFScoreTable, Set<String> ignoreWordsSet, WordVectorAligner wordvec)
	{
		// get words of the two sentences
		String[] words1 = StrUtils.concatenate(questionText).toLowerCase().split("\\s+");
		String[] words2 = StrUtils.concatenate(title).toLowerCase().split("\\s+");
		
		// align sentence
		Pair<List<Integer>, List<Double>> pair = wordvec.alignSentence(words1, words2, ignoreWordsSet);
		List<Integer> alignedPositions = pair.getFirst();
		int alignedWordSize = 0;
		
		// initialize the new Vector
		double[] newVector = new double[wordvec.getDimension()];
		
		Arrays.fill(newVector, 0.0);
		
		// get the sum vector
		for(int i = 0; i < words1.length; i++)
		{
			// get the current position
			int alignedPosition = alignedPositions.get(i);
			
			// continue if no alginedPosition
			if(alignedPosition < 0)
			{
				continue;
			}
			
			// get the current word
			String alignedWord = words1[i];
			
			// continue if the model do not contain the aligned word
			if(!wordvec.containWord(alignedWord))
			{
				continue;
			}
			
			// update the aligned word size
			alignedWordSize += 1;
			
			// get the vector
			float[] wordVector = wordvec.getVector(alignedWord);
			
			// adding current wordVector to the sum vector
			for(int j = 0; j < wordVector.length; j++)
			{
				// Average over the counted words only. For example, aligned words with vectors
				// [1,2] and [3,4] give [2,3].
				newVector[j] += wordVector[j];
			}
		}
		
		// take the average
		if(alignedWordSize == 0)
		{
			// With no aligned in-vocabulary words, the zero vector is returned instead of dividing
			// by zero.
			return newVector;
		}
		
		for(int j = 0; j < newVector.length; j++)
		{
			newVector[j] /= alignedWordSize;
		}
		
		return newVector;
	}

	/**
	 * use the new representation
	 * concatenate question vector and title vector
	 * @param question
	 * @param candidate
	 * @param IDFScoreTable
	 * @param ignoreWordsSet
	 * @param wordvec
	 * @param questionPair_alignment_map
	 */
	public static void annotateOneQAPair1(WEAQuestion question, WEAAnswerCandidate candidate,
			Map<String, Double> IDFScoreTable, Set<String> ignoreWordsSet, WordVectorAligner wordvec,
			Map<String, String> questionPair_alignment_map)
	{
		// get the pair vector
		double[] pairVector = getSentenceConcatenateVectors(question.getQuestionText(), candidate.getQuestionText(),
				IDFScoreTable, ignoreWordsSet, wordvec);
		
		// set to the candidate
		candidate.setFeatureVector(pairVector);
	}
	
	/**
	 * get sentence vector
	 * @param sentence
	 * @param wordvec
	 * @param IDFScoreTable
	 * @param ignoreWordsSet
	 * @return
	 */
	public static double[] getSentenceVector(String sentence,
							WordVectorAligner wordvec, Map<String, Double> IDFScoreTable, Set<String> ignoreWordsSet)
	{
		// get the words in the sentence
		String[] words = StrUtils.concatenate(sentence).toLowerCase().split("\\s+");
		
		// initialize the word vectors and the idf scores
		List<float[]> vectors = new ArrayList<float[]>(words.length);
		List<Double> idfScores = new ArrayList<Double>(words.length);
		
		// loop each word
		for(String word : words)
		{
			// continue if current word is stop word or the model do not contain the word
			if((ignoreWordsSet.contains(word)) || (!wordvec.containWord(word)))
			{
				continue;
			}
			
			// add the vector
			vectors.add(wordvec.getVector(word));
			
			// get the idf score of the word
			double idfScore = ExternalResourceReader.getIDFScore(word, IDFScoreTable);
			idfScores.add(idfScore);
		}
		
		// get the average vector
		double[] averageVector = new double[wordvec.getDimension()];
		
		// initialize the this vector
		Arrays.fill(averageVector, 0.0);
		
		float[] vector;
		double idfScore;
		double idfTotal = 0.0;
		
		// sum up
		for(int k = 0; k < vectors.size(); k++)
		{
			vector = vectors.get(k);
			idfScore = idfScores.get(k);
			idfTotal += idfScore;
			for(int i = 0; i < vector.length; i++)
			{
				// IDF-weighted average of the kept word vectors. For example, [1,0] with IDF 2 and
				// [0,3] with IDF 1 sum to [2,3], and dividing by the IDF total 3 gives about
				// [0.667, 1.0].
				averageVector[i] += idfScore * vector[i];
			}
		}
		
		// With no kept words, or IDF weights that sum to zero, the all-zero vector of model
		// dimension is returned rather than dividing by zero.
		if(idfTotal == 0.0)
		{
			return averageVector;
		}
		
		// take the average
		for(int i = 0; i < averageVector.length; i++)
		{
			averageVector[i] /= idfTotal;
		}
		
		return averageVector;
	}
	
	/**
	 * Minimum length passed to StrUtils.split2Words in getAlignmentMatrix.
	 */
	private static int minimumSentenceLength = 7;
	
	/**
	 * get word alignment score matrix
	 * @param sentence1
	 * @param sentence2
	 * @param wordvec
	 * @param IDFScoreTable
	 * @param ignoreWordsSet
	 * @return
	 */
	public static double[][] getAlignmentMatrix(String sentence1, String sentence2,
			WordVectorAligner wordvec, Map<String, Double> IDFScoreTable, Set<String> ignoreWordsSet)
	{
		// first make sure the input sentences are legal
		String[] words1 = StrUtils.split2Words(sentence1, minimumSentenceLength, "a");
		String[] words2 = StrUtils.split2Words(sentence2, minimumSentenceLength, "a");
		
		// A null from split2Words for either sentence makes the whole matrix null, so callers must
		// check for null before indexing.
		if(words1 == null || words2 == null)
		{
			return null;
		}
		
		// first get the idf Score sum in the first sentence
		double idfSum = 0.0;
		double idfScore;
		for(int i = 0; i < words1.length; i++)
		{
			if(ignoreWordsSet.contains(words1[i]))
			{
				continue;
			}
			idfScore = ExternalResourceReader.getIDFScore(words1[i], IDFScoreTable);
			// Words in ignoreWordsSet are left out of idfSum but still get their own row weight
			// below, so with ignored words present the row weights add up to more than 1. If every
			// word is ignored, idfSum stays 0.0 and Java double division fills the matrix with
			// infinite or NaN values.
			idfSum += idfScore;
		}
		
		// get the alignment matrix
		double[][] alignMatrix = new double[words1.length][words2.length];
		
		// calculating the alignment matrix
		for(int i = 0; i < words1.length; i++)
		{
			// first get the idf score for the current word
			idfScore = ExternalResourceReader.getIDFScore(words1[i], IDFScoreTable);
			for(int j = 0; j < words2.length; j++)
			{
				// Each cell is the question word's share of the first sentence's IDF times the
				// word-vector alignment score. For example, two kept words with IDF 1 and 3 give
				// idfSum 4 and row weights 0.25 and 0.75.
				alignMatrix[i][j] = (idfScore / idfSum) * wordvec.alignScoreForTwoWord(words1[i], words2[j], ignoreWordsSet);
			}
		}
		
		return alignMatrix;
	}
	
	/**
	 * align the words of the question and relevant question
	 * @param questionText
	 * @param relevantQuestionText
	 * @param PAUContent
	 * @param wordvec
	 * @param IDFScoreTable
	 * @param ignoreWordsSet
	 * @return
	 */
	public static Pair<List<Double>, String> wordAlignForOneQAPair(String questionText, String relevantQuestionText, String PAUContent,
					WordVectorAligner wordvec, Map<String, Double> IDFScoreTable, Set<String> ignoreWordsSet)
	{
		// first get words from questionText and relevantQuestionText
		String[] qWords = StrUtils.concatenate(questionText).toLowerCase().split("\\s+");
		
		// Both word arrays are lowercased here; PAUContent is handed to calFeatureVector as given.
		String[] rqWords = StrUtils.concatenate(relevantQuestionText).toLowerCase().split("\\s+");
		
		return AddFeatureVectorForXmlFile.calFeatureVector(qWords, rqWords, PAUContent,
				wordvec, IDFScoreTable, ignoreWordsSet);
	}
	
	/**
	 * get additional similarity information
	 * @param questionText
	 * @param relevantQuestionText
	 * @return
	 */
	public static List<Double> getAdditionalSimilarity(String questionText, String relevantQuestionText)
	{
		// lower and concatenate the question and relevant question
		questionText = StrUtils.concatenate(questionText).toLowerCase();
		relevantQuestionText = StrUtils.concatenate(relevantQuestionText).toLowerCase();	
		
		// first get the words
		List<String> words1 = Arrays.asList(questionText.split("\\s+"));
		List<String> words2 = Arrays.asList(relevantQuestionText.split("\\s+"));
		
		// initialize the list of similarities
		List<Double> similarities = new ArrayList<Double>();
		
		// start add
		// first BLEU bi-gram similarity
		similarities.add(BLEUMetric.BLUEScore(questionText, relevantQuestionText, 2, true));
		
		// second BLEU tri-gram similarity
		similarities.add(BLEUMetric.BLUEScore(questionText, relevantQuestionText, 3, true));
		
		// third BLEU four-gram similarity
		similarities.add(BLEUMetric.BLUEScore(questionText, relevantQuestionText, 4, true));
		
		// fourth dice coefficient similarity
		similarities.add(SentenceSimilarity.DiceCoefficientSimilarity(questionText, relevantQuestionText));
		
		// fifth Levenshtein Distance
		similarities.add((double)SentenceSimilarity.LevenshteinDistance(words1, words2));
		
		// sixth JaroWinkler Similarity
		similarities.add(SentenceSimilarity.JaroWinklerSimilarity(words1, words2));
		
		// seventh Longest Common Subsequence Similarity
		similarities.add(SentenceSimilarity.LongestCommonSubsequenceSimilarity(words1, words2));
		
		// Always seven values, in the fixed order BLEU-2, BLEU-3, BLEU-4, Dice, Levenshtein,
		// Jaro-Winkler and LCS.
		return similarities;
	}

	
	/**
	 * generalized ngram alignment
	 * @param question
	 * @param title
	 * @param content
	 * @param n
	 * @param wordvec
	 * @param IDFScoreTable
	 * @param ignoreWordsSet
	 * @return
	 */
	public static Pair<List<Double>, String> ngramAlignForOneQAPair(String question, String title, String content, int n,
					WordVectorAligner wordvec, Map<String, Double> IDFScoreTable, Set<String> ignoreWordsSet)
	{
		// initialize alignment
		List<Double> features = new ArrayList<Double>();
		String alignment = "";
				
		// concatenate the question and title
		question = StrUtils.concatenate(question).toLowerCase();
		title = StrUtils.concatenate(title).toLowerCase();
		
		// first get all ngrams in question text
		List<NgramItem> questionNgrams = NgramItem.getAllNgrams(question, n);
		
		// prune trashy ngrams
		questionNgrams = NgramItem.pruneTrashyNgrams(questionNgrams, wordvec, IDFScoreTable, ignoreWordsSet);

		// second get all ngrams in title text
		List<NgramItem> titleNgrams = NgramItem.getAllNgrams(title, n);
		
		// prune trashy ngrams
		titleNgrams = NgramItem.pruneTrashyNgrams(titleNgrams, wordvec, IDFScoreTable, ignoreWordsSet);
		
		// first forward ngram similarity
		Pair<List<Double>, String> forwardPair = NgramItem.ngramsAlign(questionNgrams, titleNgrams, ignoreWordsSet);
		// Forward (question to title) scores come first, reverse scores second, and the
		// question-content scores last.
		features.addAll(forwardPair.getFirst());
		alignment = alignment + "======forward " + n + "-gram alignment======\n"
				+ forwardPair.getSecond();
		
		// second reverse ngram similarity
		Pair<List<Double>, String> reversePair = NgramItem.ngramsAlign(titleNgrams, questionNgrams, ignoreWordsSet);
		features.addAll(reversePair.getFirst());
		alignment = alignment + "======reverse " + n + "-gram alignment======\n"
				+ reversePair.getSecond();
		
		// third question-content ngram similarity, as annotateOneQAPair reads; a null content is aligned as empty
		features.addAll(NgramItem.ngramsAlign(questionNgrams, NgramItem.pruneTrashyNgrams(NgramItem.getAllNgrams(
				StrUtils.concatenate(content == null ? "" : content).toLowerCase(), n), wordvec, IDFScoreTable, ignoreWordsSet), ignoreWordsSet).getFirst());
		
		return new Pair<List<Double>, String>(features, alignment);
	}

	/**
	 * get all binary dependency relations in a given string
	 * @param line
	 * @param wordvec
	 * @param IDFScoreTable
	 * @param ignoreWordsSet
	 * @return
	 */
	public static List<NgramItem> getAllBinaryDependencies(String line, WordVectorAligner wordvec, Map<String, Double> IDFScoreTable,
			Set<String> ignoreWordsSet)
	{
		// initialize the return values
		List<NgramItem> allRelations = new ArrayList<NgramItem>();

		// first check null or empty
		if(line == null || line.isEmpty())
		{
			// Null or empty input gives an empty list, so callers may pass absent dependencies.
			return allRelations;
		}
		
		// split the line with "\n"
		String[] lines = line.split("\n");

		// initialize the dependency relations
		List<NgramItem> relations;

		// get all relations in order
		for(String curLine : lines)
		{
			// get all dependency relations
			relations = NgramItem.getAllBinaryDependencyRelations(curLine);
			
			// prune trashy dependency relations
			relations = NgramItem.pruneTrashyNgrams(relations, wordvec, IDFScoreTable, ignoreWordsSet);

			// add those relations
			allRelations.addAll(relations);
		}

		return allRelations;
	}
	
	/**
	 * get all sibling dependency relations in a given string
	 * @param line
	 * @param wordvec
	 * @param IDFScoreTable
	 * @param ignoreWordsSet
	 * @return
	 */
	public static List<NgramItem> getAllSiblingDependencyRelations(String line, WordVectorAligner wordvec,
			Map<String, Double> IDFScoreTable, Set<String> ignoreWordsSet)
	{
		// initialize the return values
		List<NgramItem> allRelations = new ArrayList<NgramItem>();

		// first check null or empty
		if(line == null || line.isEmpty())
		{
			return allRelations;
		}
		
		// split the line with "\n"
		String[] lines = line.split("\n");

		// initialize the dependency relations
		List<NgramItem> relations;

		// get all relations in order
		for(String curLine : lines)
		{
			// get all dependency relations
			relations = NgramItem.getAllSiblingDependencyRelations(curLine);
			
			// prune trashy dependency relations
			relations = NgramItem.pruneTrashyNgrams(relations, wordvec, IDFScoreTable, ignoreWordsSet);

			// add those relations
			allRelations.addAll(relations);
		}

		return allRelations;
	}
	
	/**
	 * get all grandchild dependency relations in a given string
	 * @param line
	 * @param wordvec
	 * @param IDFScoreTable
	 * @param ignoreWordsSet
	 * @return
	 */
	public static List<NgramItem> getAllGrandchildDependencyRelations(String line, WordVectorAligner wordvec,
			Map<String, Double> IDFScoreTable, Set<String> ignoreWordsSet)
	{
		// initialize the return values
		List<NgramItem> allRelations = new ArrayList<NgramItem>();

		// first check null or empty
		if(line == null || line.isEmpty())
		{
			return allRelations;
		}
		
		// split the line with "\n"
		String[] lines = line.split("\n");

		// initialize the dependency relations
		List<NgramItem> relations;

		// get all relations in order
		for(String curLine : lines)
		{
			// get all dependency relations
			relations = NgramItem.getAllGrandchildDependencyRelations(curLine);
			
			// prune trashy dependency relations
			relations = NgramItem.pruneTrashyNgrams(relations, wordvec, IDFScoreTable, ignoreWordsSet);

			// add those relations
			allRelations.addAll(relations);
		}

		return allRelations;
	}
	
	/**
	 * align the question and relevant question for the different variation of dependency relations
	 * @param questionDependency
	 * @param titleDependency
	 * @param contentDependency
	 * @param wordvec
	 * @param IDFScoreTable
	 * @param ignoreWordsSet
	 * @param type
	 * @return
	 */
	public static Pair<List<Double>, String> dependencyAlignForOneQAPair(String questionDependency, String titleDependency,
					String contentDependency,
					WordVectorAligner wordvec, Map<String, Double> IDFScoreTable, Set<String> ignoreWordsSet, String type)
	{
		// initialize dependency relations
		List<NgramItem> questionRelations = null;
		List<NgramItem> titleRelations = null;
		List<NgramItem> contentRelations = null;
		
		// type must be exactly "binary", "sibling" or "grandchild", compared case-sensitively;
		// anything else throws a RuntimeException before any alignment is done.
		if(type.equals("binary"))
		{
			// first get all binary dependency relations for the question
			questionRelations = getAllBinaryDependencies(questionDependency, wordvec, IDFScoreTable, ignoreWordsSet);
			
			// get all binary dependency relations for the title
			titleRelations = getAllBinaryDependencies(titleDependency, wordvec, IDFScoreTable, ignoreWordsSet);
			
			// get all binary dependency relations for the content
			contentRelations = getAllBinaryDependencies(contentDependency, wordvec, IDFScoreTable, ignoreWordsSet);
		}
		else if(type.equals("sibling"))
		{
				// get all sibling dependency relations for the question
				questionRelations = getAllSiblingDependencyRelations(questionDependency,
						wordvec, IDFScoreTable, ignoreWordsSet);
				
				// get all sibling dependency relations for the title
				titleRelations = getAllSiblingDependencyRelations(titleDependency,
							wordvec, IDFScoreTable, ignoreWordsSet);
				
				// get all sibling dependency relations for the content
				contentRelations = getAllSiblingDependencyRelations(contentDependency, wordvec, IDFScoreTable, ignoreWordsSet);
		}
		else if(type.equals("grandchild"))
		{
			// get all grandchild dependency relations for the question
			questionRelations = getAllGrandchildDependencyRelations(questionDependency,
					wordvec, IDFScoreTable, ignoreWordsSet);
			
			// get all grandchild dependency relations for the title
			titleRelations = getAllGrandchildDependencyRelations(titleDependency,
						wordvec, IDFScoreTable, ignoreWordsSet);
			
			// get all grandchild dependency relations for the content
			contentRelations = getAllGrandchildDependencyRelations(contentDependency,
					wordvec, IDFScoreTable, ignoreWordsSet);
		}
		else
		{
			throw new RuntimeException("Do not support this type in DependencyAlignForOneQAPair()!!");
		}
		
		// initialize the alignment features
		// question VS. title, title VS. question
		List<Double> features = new ArrayList<Double>();
		
		// initialize the alignment
		String alignment;
		
		// first align (question title)
		Pair<List<Double>, String> forwardPair = NgramItem.ngramsAlign(questionRelations,
																			titleRelations, ignoreWordsSet);
		// Features are the forward scores followed by the reverse (and content) scores, while the
		// returned text holds only the forward description.
		features.addAll(forwardPair.getFirst());
		
		// update the alignment
		alignment = forwardPair.getSecond();
		
		// second reverse align (title question)
		Pair<List<Double>, String> reversePair = NgramItem.ngramsAlign(titleRelations,
																			questionRelations, ignoreWordsSet);
		features.addAll(reversePair.getFirst());
		
		// third align (question content), as annotateOneQAPair reads; an absent content has no relations
		features.addAll(NgramItem.ngramsAlign(questionRelations, contentRelations, ignoreWordsSet).getFirst());
		
		return new Pair<List<Double>, String>(features, alignment);
	}
	
	/**
	 * retrieve answer candidate for one question
	 * @param question
	 * @param searchCandidates
	 * @param isAllowExactMatch
	 * @param IDFScoreTable
	 * @param ignoreWordsSet
	 * @param wordvec
	 * @param questionPair_alignment_map
	 */
	public static void Retrieve4OneQuestion(WEAQuestion question, List<WEAAnswerCandidate> searchCandidates,
					boolean isAllowExactMatch,
					Map<String, Double> IDFScoreTable, Set<String> ignoreWordsSet, WordVectorAligner wordvec,
					Map<String, String> questionPair_alignment_map)
	{
		// initialize the candidate set for this questionID
		List<WEAAnswerCandidate> candidates = new ArrayList<WEAAnswerCandidate>(searchCandidates.size());
		
		// first get the questionText
		String questionText = StrUtils.concatenate(question.getQuestionText());
		
		// get the correct PAUTIDs
		List<String> correctPAUTIDs = question.getPAUTIDs();
		
		// loop each candidate
		for(WEAAnswerCandidate candidate : searchCandidates)
		{
			// get current PAU TID
			String curPAUTID = candidate.getPAUTID();
			
			// get the current title
			String title = StrUtils.concatenate(candidate.getQuestionText());
			
			// continue if not allow exact match and exact match
			if(!isAllowExactMatch && questionText.toLowerCase().equals(title.toLowerCase()))
			{
				continue;
			}
			
			// skip candidates without a title
			if(title.equals("none"))
			{
				title = candidate.getPAUTitle();
				if(title.contains(":"))
				{
					title = title.substring(title.lastIndexOf(":") + 1);
				}
				continue;
			}
			
			// get the polarity label
			String polarity = correctPAUTIDs.contains(curPAUTID) ? "1" : "0";
			
			// create a new answer candidate
			WEAAnswerCandidate newCandidate = WEAAnswerCandidate.createWEAAnswerCandidateWithDependency(candidate.getQID(),
					candidate.getQuestionText(), candidate.getPAUTID(), candidate.getPAUTitle(), candidate.getPAUContent(),
					candidate.getQuestionDependency(), candidate.getPAUTitleDependency(), candidate.getPAUContentDependency());
			
			// set the polarity for the newCandidate
			newCandidate.setPolarity(polarity);
			
			// set the feature vector
			// Important: currently can only set featureVector and the alignment!!
			if(wordvec != null)
			{
				// annotation
				annotateOneQAPair(question, newCandidate, IDFScoreTable, ignoreWordsSet, wordvec, questionPair_alignment_map);
				
				// do not output content of PAU, and also the content dependency
				newCandidate.setAlignment("");
				// These are cleared only after annotateOneQAPair, because that call still reads
				// the PAU content and content dependency of newCandidate.
				newCandidate.setPAUContent("");
				newCandidate.setPAUContentDependency("");
			}
			
			// add to list
			candidates.add(newCandidate);
		}
		
		// just set to question
		question.setAnswerCandidates(candidates);
	}
	
	/**
	 * retrieve answer candidates for competition 2.
	 * @param testQuestionPath
	 * @param searchCandidatePath
	 * @param isAllowExactMatch
	 * @param IDFScoreTable
	 * @param ignoreWordsSet
	 * @param wordvec
	 * @param questionPair_alignment_map
	 * @param numThreads
	 * @param outPath
	 */
	public static void generateAnswerCandidateForCompetition2(String testQuestionPath, String searchCandidatePath,
					boolean isAllowExactMatch,
																								final Map<String, Double> IDFScoreTable,
																								final Set<String> ignoreWordsSet,
																								final WordVectorAligner wordvec,
																								final Map<String, String> questionPair_alignment_map,
																								int numThreads, String outPath) throws IOException
	{
		// first read in testQuestions
		final List<WEAQuestion> testQuestions = NewXmlIOUtils2SupportDependency.readWEAQuestionsFromXMLFile(testQuestionPath);
		// second read in searchCandidates
		final List<WEAAnswerCandidate> searchCandidates = NewXmlIOUtils2SupportDependency.readSearchCandidatesFromXMLFile(searchCandidatePath);
		
		System.out.println("Start quering ...");
		// Batch size comes from the question count divided by the thread count, so numThreads must
		// be positive.
		int batchSize = NumUtils.upperBound(((float)testQuestions.size()) / ((float)numThreads));
		//create function objects
		WorkQueue wq = new WorkQueue(numThreads);
		//threaded invocation
		for(int i = 0; i < numThreads; i ++)
		{
			// Each thread takes the contiguous slice [start, fend). When start is past the end of
			// the list, fend is clamped to the list size and the loop body never runs, so extra
			// threads do no work.
			final int start = i * batchSize;
			int end = start + batchSize;
			if(end > testQuestions.size())
			{
				end = testQuestions.size();
			}
			final int fend = end;
			wq.execute(new Runnable()
			{
				@Override
				public void run()
				{
					for(int k = start; k < fend; k ++)
					{
						WEAQuestion curQuestion = testQuestions.get(k);
						Retrieve4OneQuestion(curQuestion, searchCandidates, isAllowExactMatch,
								IDFScoreTable, ignoreWordsSet, wordvec, questionPair_alignment_map);
					}
				}
			});
		}
		// Results are read and sorted only after finishWork returns.
		wq.finishWork();
		System.out.println("End query");
		
		List<Double> ranks = new ArrayList<Double>(testQuestions.size());
		for(WEAQuestion question : testQuestions)
		{
			double rank = question.getLineNum();
			ranks.add(rank);
		}
		
		// Reorders testQuestions by their line numbers before writing, using getLineNum as the
		// sort key.
		SortAlgorithm.BubbleSort(ranks, testQuestions, false);
		
		//output results
		NewXmlIOUtils2SupportDependency.outputWEAQuestionsToXMLFile(testQuestions, outPath);
	}

	/**
	 * retrieve answer candidates for competition 4.
	 * @param testQuestionPath
	 * @param isAllowExactMatch
	 * @param USAAPAUPath
	 * @param JewelPAUPath
	 * @param AllStatePAUPath
	 * @param IDFScoreTable
	 * @param ignoreWordsSet
	 * @param wordvec
	 * @param questionPair_alignment_map
	 * @param numThreads
	 * @param outPath
	 */
	public static void generateAnswerCandidateForCompetition4(String testQuestionPath, boolean isAllowExactMatch,
					String USAAPAUPath, String JewelPAUPath, String AllStatePAUPath,
					final Map<String, Double> IDFScoreTable, final Set<String> ignoreWordsSet,
					final WordVectorAligner wordvec, final Map<String, String> questionPair_alignment_map,
					int numThreads, String outPath) throws IOException
	{
		// first read in testQuestions
		final List<WEAQuestion> testQuestions = NewXmlIOUtils2SupportDependency.readWEAQuestionsFromXMLFile(testQuestionPath);
		// second read in USAA, Jewel, and AllState search Candidates
		final List<WEAAnswerCandidate> USAASearchCandidates = NewXmlIOUtils2SupportDependency.readSearchCandidatesFromXMLFile(USAAPAUPath);
		final List<WEAAnswerCandidate> JewelSearchCandidates = NewXmlIOUtils2SupportDependency.readSearchCandidatesFromXMLFile(JewelPAUPath);
		final List<WEAAnswerCandidate> AllStateSearchCandidates = NewXmlIOUtils2SupportDependency.readSearchCandidatesFromXMLFile(AllStatePAUPath);
		
		System.out.println("Start quering ...");
		int batchSize = NumUtils.upperBound(((float)testQuestions.size()) / ((float)numThreads));
		//create function objects
		WorkQueue wq = new WorkQueue(numThreads);
		//threaded invocation
		for(int i = 0; i < numThreads; i ++)
		{
			final int start = i * batchSize;
			int end = start + batchSize;
			if(end > testQuestions.size())
			{
				end = testQuestions.size();
			}
			final int fend = end;
			wq.execute(new Runnable()
			{
				@Override
				public void run()
				{
					for(int k = start; k < fend; k ++)
					{
						WEAQuestion curQuestion = testQuestions.get(k);
						// The candidate list is chosen per question, so a single thread may serve
						// questions from different domains.
						List<WEAAnswerCandidate> searchCandidates = null;
						// first choose the correct search candidate
						String curDomain = curQuestion.getDomain();
						// Domain tags are compared case-sensitively against three fixed strings;
						// any other domain throws inside the worker thread for that question.
						if(curDomain.equals("usaa"))
						{
							searchCandidates = USAASearchCandidates;
						}
						else if(curDomain.equals("jewel"))
						{
							searchCandidates =JewelSearchCandidates;
						}
						else if(curDomain.equals("allstate"))
						{
							searchCandidates = AllStateSearchCandidates;
						}
						else
						{
							throw new RuntimeException("Unsupported domain: "
									+ curQuestion.getDomain());
						}
						Retrieve4OneQuestion(curQuestion, searchCandidates, isAllowExactMatch,
								IDFScoreTable, ignoreWordsSet, wordvec, questionPair_alignment_map);
					}
				}
			});
		}
		wq.finishWork();
		System.out.println("End query");
		
		List<Double> ranks = new ArrayList<Double>(testQuestions.size());
		for(WEAQuestion question : testQuestions)
		{
			double rank = question.getLineNum();
			ranks.add(rank);
		}
		
		SortAlgorithm.BubbleSort(ranks, testQuestions, false);
		
		//output results
		NewXmlIOUtils2SupportDependency.outputWEAQuestionsToXMLFile(testQuestions, outPath);
	}
	
	/**
	 * Off by default, so candidates whose text equals the question are left out.
	 */
	@Option(name = "-isAllowExactMatch")
	public boolean isAllowExactMatch = false;
	
	@Option(name = "-test")
	public String testSetPath;
	
	@Option(name = "-search")
	public String searchCandidatePath;
	
	@Option(name = "-usaaSearch")
	public String usaaSearchSetPath = "/nls/p/1193/ws/ws/watson/wea_data/competition4/preprocessed/search/data/usaa.searchCandidates.dependency.xml";
	
	@Option(name = "-jewelSearch")
	public String jewelSearchSetPath = "/nls/p/1193/ws/ws/watson/wea_data/competition4/preprocessed/search/data/jewel.searchCandidates.dependency.xml";
	
	@Option(name = "-allstateSearch")
	public String allstateSearchSetPath = "/nls/p/1193/ws/ws/watson/wea_data/competition4/preprocessed/search/data/allstate.searchCandidates.dependency.xml";
	
	@Option(name = "-out")
	public String outpath;
	
	/**
	 * Used only where main does not override it with the processor count.
	 */
	@Option(name = "-numThreads")
	public int numThreads = 0;

	@Option(name = "-idf")
	public String idfPath = "/nls/p/1193/ws/ws/watson/wea_data/competition4/preprocessed/IDF/combine.idf";
	
	@Option(name = "-wordvec")
	public String wordvecPath = "/5mb/d/bolt-zh/researcher/1193/ws/watson/wea_data/competition4/preprocessed/word2vec/WEA_english_vectors_300.bin";
	
	@Option(name = "-wordvecType")
	public String wordvecType = "word2vec";
	
	@Option(name = "-stop")
	public String funtionalWordPath = "/nls/p/1193/ws/ws/watson/wea_data/common/en.spont";
	
	/**
	 * Selects the run; see main for how the values are matched.
	 */
	@Option(name = "-mode")
	public String mode = "search";
	
	/**
	 * Number of output files written in split mode.
	 */
	@Option(name = "-fold")
	public int fold = 10;
	
	@Option(name = "-prefix")
	public String prefix;

	@Option(name = "-srcAlign")
	public String srcAlignPath = "/5mb/d/bolt-zh/researcher/1193/ws/watson/wea_data/competition4/IR/alignment/ForMEAligner.src";
	
	@Option(name = "-tgtAlign")
	public String tgtAlignPath = "/5mb/d/bolt-zh/researcher/1193/ws/watson/wea_data/competition4/IR/alignment/ForMEAligner.tgt";
	
	@Option(name = "-align")
	public String alignPath = "/5mb/d/bolt-zh/researcher/1193/ws/watson/wea_data/competition4/IR/alignment/ForMEAligner.src.align.20150312";
	
	public static void main1(String[] args) throws IOException
	{
		// set parameters
		String testPath = "/nls/p/1193/ws/ws/watson/wea_data/competition4/preprocessed/search/spj/output/dev/dev_onlyQuestion.0";
		String searchPath = "/nls/p/1193/ws/ws/watson/wea_data/competition4/preprocessed/search/data/allstate.searchCandidates.dependency.xml";
		String outPath = "/nls/p/1193/ws/ws/watson/wea_data/competition4/preprocessed/search/spj/output/dev/dev_onlyQuestion.fv.0";
		String usaaSearchSetPath = "/nls/p/1193/ws/ws/watson/wea_data/competition4/preprocessed/search/data/usaa.searchCandidates.dependency.xml";
		String jewelSearchSetPath = "/nls/p/1193/ws/ws/watson/wea_data/competition4/preprocessed/search/data/jewel.searchCandidates.dependency.xml";
		String allstateSearchSetPath = "/nls/p/1193/ws/ws/watson/wea_data/competition4/preprocessed/search/data/allstate.searchCandidates.dependency.xml";
		
		// Null IDF table, stop words, word vectors and alignment map are passed here, so
		// candidates are generated without feature vectors, and with one thread.
		generateAnswerCandidateForCompetition4(testPath, false, usaaSearchSetPath, jewelSearchSetPath, allstateSearchSetPath, null, null, null,
				null, 1, outPath);

		System.out.println("DONE!");
	}
	
	public static void main(String[] args) throws IOException
	{
		// get parameters
		GenerateCandidateAndFeaturesWithBigramDependencyRelation options = new GenerateCandidateAndFeaturesWithBigramDependencyRelation();
		
		// parse command line options
		CmdLineParser cmdParser = new CmdLineParser(options);
		try
		{
			cmdParser.parseArgument(args);
		}
		catch(CmdLineException e)
		{
			e.printStackTrace();
			System.out.println("---------------Generate Candidate And Features With Bigram Dependency Relation---------------");
			System.out.println("Usages:");
			cmdParser.printUsage(System.out);
			System.out.println("----------------------------------------------------------------------");
			// A bad command line prints the parser's usage text and exits with status -1 before
			// anything is loaded.
			System.exit(-1);
		}
		
		// Prints the runtime name of this JVM, followed by the arguments and the current time, for
		// the run log.
		String name = ManagementFactory.getRuntimeMXBean().getName();
		System.out.println(name);
		
		for(int i = 0; i < args.length; i++)
			System.out.print(args[i] + " ");
		System.out.println();
		Date date = new Date();
		String dateTimeText = String.format("Current Date/Time : %tc", date);
		System.out.println(dateTimeText);
		
		// Any mode starting with "search" loads all resources; "search4" then runs the per-domain
		// path and every other search mode runs the single-search-file path.
		if(options.mode.startsWith("search"))
		{
			System.out.println("=========" + options.mode + " mode=========");
			
			// A -numThreads value above zero is used as given; otherwise the processor count is used.
			if (options.numThreads <= 0)
				options.numThreads = Runtime.getRuntime().availableProcessors();
			System.out.println("Current available processors: " + options.numThreads);
			
			// first load IDF Table
			System.out.print("Building word IDF table ... ");
			Map<String, Double> IDFScoreTable = ExternalResourceReader.readIDFTable(options.idfPath);
			System.out.println("DONE!");
			
			// second load word vectors
			System.out.print("Loading word vector ... ");
			WordVectorAligner wordvec = new WordVectorAligner(options.wordvecPath, options.wordvecType);
			System.out.println("DONE!");
			
			// initialize stop word list
			Set<String> ignoreWordsSet = ExternalResourceReader.readStopWordsSet(options.funtionalWordPath);
			
			// load ME Alignment Table
			System.out.print("Loading ME Alignment ... ");
			Map<String, String> questionPair_alignment_map = ExternalResourceReader.readAlignmentTable(options.srcAlignPath,
														options.tgtAlignPath, options.alignPath);
			System.out.println("DONE!");
	
			long startTime = System.currentTimeMillis();
			// All resources are loaded before the timer starts, so the reported time covers only
			// candidate generation and output.
			if(options.mode.equals("search4"))
			{
				System.out.println("=========For competition 4=========");
				generateAnswerCandidateForCompetition4(options.testSetPath, options.isAllowExactMatch, options.usaaSearchSetPath,
								options.jewelSearchSetPath, options.allstateSearchSetPath,
								IDFScoreTable, ignoreWordsSet, wordvec, questionPair_alignment_map, options.numThreads, options.outpath);
			}
			else
			{
				generateAnswerCandidateForCompetition2(options.testSetPath, options.searchCandidatePath, options.isAllowExactMatch,
														IDFScoreTable, ignoreWordsSet, wordvec, questionPair_alignment_map, options.numThreads, options.outpath);
			}
			long endTime = System.currentTimeMillis();
			// Elapsed time is printed in seconds.
			System.out.println("Time: " + (endTime-startTime)/1000.0);
		}
		else if(options.mode.equals("split"))
		{
			System.out.println("=========split mode=========");
			
			// read in all questions (I am not sure if it is correct or not, may need to change to answers)
			List<WEAQuestion> testQuestions = NewXmlIOUtils2SupportDependency.readWEAQuestionsFromXMLFile(options.testSetPath);
			
			// shuffle the questions
			NumUtils.shuffle(testQuestions);
			// Shuffles the questions before they are split into folds.
			NumUtils.shuffle(testQuestions);
			NumUtils.shuffle(testQuestions);
			
			// split the current questions into n-folds
			List<List<WEAQuestion>> foldedQuestions = FileSpliter.split(testQuestions, options.fold);
			
			String outPath;
			// loop fold set
			for(int i = 0; i < options.fold; i++)
			{
				// get the outPath
				outPath = options.prefix + "." + i;
				
				// output to xml format
				NewXmlIOUtils2SupportDependency.outputWEAQuestionsToXMLFile(foldedQuestions.get(i), outPath);
			}
		}
		
		// Modes that are neither a search mode nor "split" do nothing but print this line.
		System.out.println("DONE!");
	}
}
