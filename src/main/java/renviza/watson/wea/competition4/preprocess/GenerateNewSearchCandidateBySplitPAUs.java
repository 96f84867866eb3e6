/*
 * Adds candidates to search-candidate XML files by scoring each sentence of a multi-sentence
 * answer-unit content against the candidate's question. The score is the mean of forward and
 * reverse word-vector alignment, weighted with the IDF table and stop-word set. Sentences scoring
 * at least 0.5 become new candidates. splitSearchCandidate and splitSearchCandidate1 keep every
 * original candidate and add "fromPAU" candidates whose question is the sentence itself,
 * deduplicated per answer ID and sentence. splitSearchCandidate2 instead rebuilds each candidate
 * around its matching sentences. main loads the resources once and runs splitSearchCandidate over
 * three domain files.
 */
package renviza.watson.wea.competition4.preprocess;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import renviza.util.StrUtils;
import renviza.watson.WordVectorAligner;
import renviza.watson.WordVectorQuestionAnswerRanker;
import renviza.watson.wea.common.ExternalResourceReader;
import renviza.watson.wea.common.NewXmlIOUtils2SupportDependency;
import renviza.watson.wea.common.WEAAnswerCandidate;

public class GenerateNewSearchCandidateBySplitPAUs
{

	/**
	 * The output lists all input candidates first, then the added ones in the order they were
	 * generated.
	 */
	public static void splitSearchCandidate(String inpath, String outpath, Map<String, Double> IDFScoreTable, Set<String> ignoreWordsSet, WordVectorAligner wordvec) throws IOException
	{
		List<WEAAnswerCandidate> searchCandidates = NewXmlIOUtils2SupportDependency.readSearchCandidatesFromXMLFile(inpath);
		
		List<WEAAnswerCandidate> newCandidates = new ArrayList<WEAAnswerCandidate>();
		newCandidates.addAll(searchCandidates);
		// This set is shared across every candidate in the file, so an answer-unit sentence
		// reached through several questions is added only once.
		Set<String> generatedPAUs = new TreeSet<String>();
		
		for(WEAAnswerCandidate candidate : searchCandidates)
		{
			// Candidates whose ID is "${noAnswer}" have no content to split.
			if(candidate.getPAUTID().equals("${noAnswer}"))
				continue;
			
			String[] qWords = StrUtils.concatenate(candidate.getQuestionText()).toLowerCase().split("\\s+");
			// Content and its dependency parse hold one sentence per line, and index i pairs
			// sentences[i] with dependencies[i].
			String[] sentences = candidate.getPAUContent().split("\n");
			String[] dependencies = candidate.getPAUContentDependency().split("\n");
			// A count mismatch aborts the whole file before anything is written, because the write
			// happens only at the end.
			if(sentences.length != dependencies.length)
				throw new RuntimeException("The sentences are not marched with the dependencies!");
			// One-sentence content yields no sub-sentence, so the candidate is only kept through
			// the initial copy.
			if(sentences.length == 1)
				continue;
			double[] scores = new double[sentences.length];
			Arrays.fill(scores, 0);
			
			for(int i=0;i<sentences.length;++i)
			{
				String[] cWords = StrUtils.concatenate(sentences[i]).toLowerCase().split("\\s+");
				// Both directions use the first value of the first list returned by alignQAPair.
				// Averaging them makes the score symmetric between question and sentence.
				double forwardScore = WordVectorQuestionAnswerRanker.alignQAPair(qWords, cWords, wordvec, IDFScoreTable, ignoreWordsSet).getFirst().get(0);
				double reverseScore = WordVectorQuestionAnswerRanker.alignQAPair(cWords, qWords, wordvec, IDFScoreTable, ignoreWordsSet).getFirst().get(0);
				double score = (forwardScore + reverseScore) / 2.0;
				scores[i] = score;
			}
			
			int num = 0;
			for(int i=0;i<scores.length;++i)
			{
				// Averages below 0.5 are dropped. Forward 0.6 and reverse 0.5 give 0.55, which is
				// kept, while 0.6 and 0.3 give 0.45, which is dropped.
				if(scores[i] < 0.5)
					continue;
				
				String key = candidate.getPAUTID() + "-" + sentences[i];
				if(generatedPAUs.contains(key))
					continue;
				
				generatedPAUs.add(key);
				
				// The QID is "fromPAU", the sentence takes the question-text slot, and
				// dependencies[i] takes the question-dependency slot. The answer unit's title,
				// full content and parses are kept, so the sentence acts as a new question paired
				// with its own answer unit.
				WEAAnswerCandidate newCandidate = WEAAnswerCandidate.createWEAAnswerCandidateWithDependency("fromPAU", sentences[i], 
						candidate.getPAUTID(), candidate.getPAUTitle(), candidate.getPAUContent(), 
						dependencies[i], candidate.getPAUTitleDependency(), candidate.getPAUContentDependency());
				newCandidates.add(newCandidate);
				num++;
			}
		}
		
		NewXmlIOUtils2SupportDependency.writeSearchCandidatesToXMLFile(newCandidates, outpath);
	}
	
	/**
	 * Starts from an empty list, so only the candidates produced below reach the output.
	 * "${noAnswer}" and one-sentence candidates are therefore left out.
	 */
	public static void splitSearchCandidate2(String inpath, String outpath, Map<String, Double> IDFScoreTable, Set<String> ignoreWordsSet, WordVectorAligner wordvec) throws IOException
	{
		List<WEAAnswerCandidate> searchCandidates = NewXmlIOUtils2SupportDependency.readSearchCandidatesFromXMLFile(inpath);
		
		List<WEAAnswerCandidate> newCandidates = new ArrayList<WEAAnswerCandidate>();
		
		for(WEAAnswerCandidate candidate : searchCandidates)
		{
			if(candidate.getPAUTID().equals("${noAnswer}"))
				continue;
			
			String[] qWords = StrUtils.concatenate(candidate.getQuestionText()).toLowerCase().split("\\s+");
			String[] sentences = candidate.getPAUContent().split("\n");
			String[] dependencies = candidate.getPAUContentDependency().split("\n");
			if(sentences.length != dependencies.length)
				throw new RuntimeException("The sentences are not marched with the dependencies!");
			if(sentences.length == 1)
				continue;
			double[] scores = new double[sentences.length];
			Arrays.fill(scores, 0);
			
			for(int i=0;i<sentences.length;++i)
			{
				String[] cWords = StrUtils.concatenate(sentences[i]).toLowerCase().split("\\s+");
				double forwardScore = WordVectorQuestionAnswerRanker.alignQAPair(qWords, cWords, wordvec, IDFScoreTable, ignoreWordsSet).getFirst().get(0);
				double reverseScore = WordVectorQuestionAnswerRanker.alignQAPair(cWords, qWords, wordvec, IDFScoreTable, ignoreWordsSet).getFirst().get(0);
				double score = (forwardScore + reverseScore) / 2.0;
				scores[i] = score;
			}
			
			int total = 0;
			for(int i=0;i<scores.length;++i)
			{
				if(scores[i] < 0.5)
					continue;
						
				// This keeps the original question and QID but replaces the content and content
				// parse with the single matching sentence, so one candidate can become several.
				WEAAnswerCandidate newCandidate = WEAAnswerCandidate.createWEAAnswerCandidateWithDependency(candidate.getQID(), 
						candidate.getQuestionText(), 
						candidate.getPAUTID(), candidate.getPAUTitle(), sentences[i], 
						candidate.getQuestionDependency(), candidate.getPAUTitleDependency(), dependencies[i]);
				newCandidates.add(newCandidate);
				total++;
			}
			
			// When no sentence reaches 0.5, the unsplit candidate is kept so its question still
			// has this answer unit.
			if(total <= 0)
				newCandidates.add(candidate);
		}
		
		NewXmlIOUtils2SupportDependency.writeSearchCandidatesToXMLFile(newCandidates, outpath);
	}
	
	/**
	 * Gives the same output as splitSearchCandidate: originals first, then deduplicated "fromPAU"
	 * sentence candidates.
	 */
	public static void splitSearchCandidate1(String inpath, String outpath, Map<String, Double> IDFScoreTable, Set<String> ignoreWordsSet, WordVectorAligner wordvec) throws IOException
	{
		List<WEAAnswerCandidate> searchCandidates = NewXmlIOUtils2SupportDependency.readSearchCandidatesFromXMLFile(inpath);
		
		List<WEAAnswerCandidate> newCandidates = new ArrayList<WEAAnswerCandidate>();
		newCandidates.addAll(searchCandidates);
		Set<String> generatedPAUs = new TreeSet<String>();
		
		for(WEAAnswerCandidate candidate : searchCandidates)
		{
			if(candidate.getPAUTID().equals("${noAnswer}"))
				continue;
			
			String[] qWords = StrUtils.concatenate(candidate.getQuestionText()).toLowerCase().split("\\s+");
			String[] sentences = candidate.getPAUContent().split("\n");
			String[] dependencies = candidate.getPAUContentDependency().split("\n");
			if(sentences.length != dependencies.length)
				throw new RuntimeException("The sentences are not marched with the dependencies!");
			if(sentences.length == 1)
				continue;
			double[] scores = new double[sentences.length];
			Arrays.fill(scores, 0);
			
			for(int i=0;i<sentences.length;++i)
			{
				String[] cWords = StrUtils.concatenate(sentences[i]).toLowerCase().split("\\s+");
				double forwardScore = WordVectorQuestionAnswerRanker.alignQAPair(qWords, cWords, wordvec, IDFScoreTable, ignoreWordsSet).getFirst().get(0);
				double reverseScore = WordVectorQuestionAnswerRanker.alignQAPair(cWords, qWords, wordvec, IDFScoreTable, ignoreWordsSet).getFirst().get(0);
				double score = (forwardScore + reverseScore) / 2.0;
				scores[i] = score;
			}
			
			for(int i=0;i<scores.length;++i)
			{
				if(scores[i] < 0.5)
					continue;
				
				String key = candidate.getPAUTID() + "-" + sentences[i];
				if(generatedPAUs.contains(key))
					continue;
				
				generatedPAUs.add(key);
				
				WEAAnswerCandidate newCandidate = WEAAnswerCandidate.createWEAAnswerCandidateWithDependency("fromPAU", sentences[i], 
						candidate.getPAUTID(), candidate.getPAUTitle(), candidate.getPAUContent(), 
						dependencies[i], candidate.getPAUTitleDependency(), candidate.getPAUContentDependency());
				newCandidates.add(newCandidate);
			}
		}
		
		NewXmlIOUtils2SupportDependency.writeSearchCandidatesToXMLFile(newCandidates, outpath);
	}
	
	public static void main(String[] args) throws IOException
	{
		String idfPath = "/nls/p/1193/ws/ws/watson/wea_data/competition4/preprocessed/IDF/combine.idf";
		String stopWordPath = "/nls/p/1193/ws/ws/watson/wea_data/common/en.spont";
		String wordvecPath = "/5mb/d/bolt-zh/researcher/1193/ws/watson/wea_data/competition4/preprocessed/word2vec/WEA_english_vectors_300.bin";
		String wordvecType = "word2vec";
		System.out.print("Building word IDF table ... ");
		// The IDF table, word vectors and stop words are loaded once and shared by all three calls
		// below.
		Map<String, Double> IDFScoreTable = ExternalResourceReader.readIDFTable(idfPath);
		System.out.println("DONE!");
		System.out.print("Loading word vector ... ");
		WordVectorAligner wordvec = new WordVectorAligner(wordvecPath, wordvecType);
		System.out.println("DONE!");
		Set<String> ignoreWordsSet = ExternalResourceReader.readStopWordsSet(stopWordPath);
		
		System.out.println("usaa");
		String baseDir = "/5mb/d/bolt-zh/researcher/1193/ws/watson/wea_data/competition4/preprocessed/search/data/";
		String inpath = baseDir + "usaa.searchCandidates.dependency.xml";
		String outpath = baseDir + "usaa_extend.searchCandidates.dependency.xml";
		// Each domain file is read and a separate _extend file is written next to it. The input
		// files are left unchanged.
		splitSearchCandidate(inpath, outpath, IDFScoreTable, ignoreWordsSet, wordvec);
		
		System.out.println("jewel");
		inpath = baseDir + "jewel.searchCandidates.dependency.xml";
		outpath = baseDir + "jewel_extend.searchCandidates.dependency.xml";
		splitSearchCandidate(inpath, outpath, IDFScoreTable, ignoreWordsSet, wordvec);
		
		System.out.println("allstate");
		inpath = baseDir + "allstate.searchCandidates.dependency.xml";
		outpath = baseDir + "allstate_extend.searchCandidates.dependency.xml";
		splitSearchCandidate(inpath, outpath, IDFScoreTable, ignoreWordsSet, wordvec);
		
		System.out.println("DONE!");
	}
}
