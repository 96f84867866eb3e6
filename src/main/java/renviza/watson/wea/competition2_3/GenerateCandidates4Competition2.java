/*
 * Builds scored answer candidates for every test question against a shared pool of search
 * candidates, or splits a question set into folds, as chosen by the -mode option. In search mode
 * main loads an IDF table, word vectors and a stop-word set.
 * generateAnswerCandidateForCompetition2 then reads the questions and candidates, divides the
 * questions into contiguous batches run on a WorkQueue, and calls Retrieve4OneQuestion for each
 * question. Retrieve4OneQuestion filters the candidates, labels each one by PAU ID and attaches
 * alignment features. After all batches finish, questions are reordered by line number and written
 * out, while split mode shuffles the questions and writes one file per fold.
 */
package renviza.watson.wea.competition2_3;

import org.kohsuke.args4j.CmdLineException;
import org.kohsuke.args4j.CmdLineParser;
import org.kohsuke.args4j.Option;

import java.io.IOException;
import java.util.ArrayList;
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
import renviza.watson.wea.common.ExternalResourceReader;
import renviza.watson.wea.common.WEAAnswerCandidate;
import renviza.watson.wea.common.WEAQuestion;
import renviza.watson.wea.common.WEAQuestionSetReader;
import renviza.watson.wea.competition4.AddFeatureVectorForXmlFile;

public class GenerateCandidates4Competition2 {


	/**
	 * Builds a fresh candidate list for one question and replaces the question's candidates with
	 * it; the shared searchCandidates are only read, never modified.
	 */
	public static void Retrieve4OneQuestion(WEAQuestion question, List<WEAAnswerCandidate> searchCandidates, boolean isAllowExactMatch, Map<String, Double> IDFScoreTable, Set<String> ignoreWordsSet, WordVectorAligner wordvec){
		List<WEAAnswerCandidate> candidates = new ArrayList<>(searchCandidates.size());

		String questionText = StrUtils.concatenate(question.getQuestionText());	
		List<String> correctPAUTIDs = question.getPAUTIDs();
		
		for(WEAAnswerCandidate candidate : searchCandidates){
			String curPAUTID = candidate.getPAUTID();
			String title = StrUtils.concatenate(candidate.getQuestionText());
			// Exact match is tested case-insensitively on the concatenated texts, so with exact
			// matches disallowed a candidate whose question text equals the input question is
			// dropped.
			if(isAllowExactMatch == false && questionText.toLowerCase().equals(title.toLowerCase()))
				continue;//remove exact match
			
			// A candidate question text of "none" falls back to the PAU title, keeping only what
			// follows the last colon; e.g. "Accounts: Closing an account" becomes " Closing an
			// account", leading space included.
			if(title.equals("none")){
				title = candidate.getPAUTitle();
				if(title.contains(":")){
					title = title.substring(title.lastIndexOf(":")+1);
				}
			}
			
			String content = candidate.getPAUContent();
			// The line count uses the raw content; PAUs with more than 500 lines are skipped and
			// never appear in the result.
			String[] sentences = content.split("\n");
			if(sentences.length > 500)
				continue;
			
			content = StrUtils.concatenate(candidate.getPAUContent());
			
			// Polarity is "1" only when this PAU ID is one of the question's correct PAUTIDs,
			// otherwise "0".
			String polarity = correctPAUTIDs.contains(curPAUTID) ? "1" : "0";
			WEAAnswerCandidate newCandidate = new WEAAnswerCandidate(
					candidate.getQID(), 
					candidate.getQuestionText(), 
					candidate.getPAUTID(), 
					candidate.getPAUTitle(), 
					candidate.getPAUContent(), 
					polarity, null, null);

			// The title is passed for both title arguments; the first part of the result pair
			// becomes the feature vector and the second is stored as the alignment.
			Pair<String, String> resultPair = AddFeatureVectorForXmlFile.alignForOneNode(questionText, title, title, content, wordvec, IDFScoreTable, ignoreWordsSet);
			newCandidate.setFeatureVector(WEAAnswerCandidate.change2List(resultPair.getFirst()));
			
			newCandidate.setAlignment(resultPair.getSecond());
			
			//we don't need the PAU's content
			newCandidate.setPAUContent("");

			candidates.add(newCandidate);
		}
		question.setAnswerCandidates(candidates);
	}
	

	/**
	 * Generate answer candidates for all the questions
	 * @param testQuestionPath
	 * @param searchCandidatePath
	 * @param isAllowExactMatch
	 * @param IDFScoreTable
	 * @param ignoreWordsSet
	 * @param wordvec
	 * @param numThreads
	 * @param outPath
	 * @throws IOException
	 */
	public static void generateAnswerCandidateForCompetition2(String testQuestionPath, String searchCandidatePath, boolean isAllowExactMatch, 
			Map<String, Double> IDFScoreTable, Set<String> ignoreWordsSet, WordVectorAligner wordvec, int numThreads, String outPath) throws IOException{
		List<WEAQuestion> testQuestions = WEAQuestion.readQuestionFromXMLFile(testQuestionPath);
		final List<WEAAnswerCandidate> searchCandidates = WEAAnswerCandidate.readSearchCandidatesFromXMLFile(searchCandidatePath);
		System.out.println("Start quering ...");
		// Questions are split into numThreads contiguous ranges of batchSize each, with end
		// clamped to the list size. A range whose start is at or past the end runs no iterations,
		// e.g. 10 questions with batchSize 2 and 8 threads leave threads 5 to 7 idle.
		int batchSize = NumUtils.upperBound(testQuestions.size()/(float)numThreads);
		WorkQueue wq = new WorkQueue(numThreads);
		for (int i = 0; i < numThreads; i++) {
			int start = i*batchSize;
			int end = start+batchSize;
			if(end > testQuestions.size())
				end = testQuestions.size();
			final int fend = end;
			wq.execute(new Runnable() {
				@Override
				public void run() {
					// Each task writes candidates only into questions of its own range, while the
					// search candidates, IDF table, stop words and word vectors are shared by all
					// tasks.
					for (int k = start; k < fend; k++) {
						WEAQuestion curQuestion = testQuestions.get(k);
						Retrieve4OneQuestion(curQuestion, searchCandidates, isAllowExactMatch, IDFScoreTable, ignoreWordsSet, wordvec);
					}
				}
			});
		}
		// Waits for the queued tasks before the results are sorted and written.
		wq.finishWork();		
		System.out.println("End query");
		

		// The sort keys are the questions' line numbers, passed alongside the question list so
		// SortAlgorithm.BubbleSort reorders both together.
		List<Double> ranks = new ArrayList<Double>(testQuestions.size());
		for (WEAQuestion question : testQuestions) {
			double rank = question.getLineNum();
			ranks.add(rank);
		}
		SortAlgorithm.BubbleSort(ranks, testQuestions, false);		
		WEAQuestionSetReader.writeToXMLFile(testQuestions, outPath);
		
	}
	
	@Option(name = "-test")
	public String testSetPath = "/5mb/d/bolt-zh/jdoe/1193/ws/watson/wea_data/competition2/preprocessed/tok/dev.question.tok";
	
	@Option(name = "-out")
	public String outpath;

	@Option(name = "-isAllowExactMatch")
	//allow exact-match or not
	public boolean isAllowExactMatch = false;
	
	@Option(name = "-search")
	//the search candidates file
	public String searchCandidatePath;
	
	@Option(name = "-numThreads")
	public int numThreads = 0;	

	
	@Option(name = "-idf")
	public String idfPath="/nls/p/1193/ws/ws/watson/wea_data/competition4/preprocessed/IDF/combine.idf";
	
	@Option(name = "-wordvec")
	public String wordvecPath="/nls/p/1193/ws/ws/word2vec/data/download/glove.42B.300d.txt.gz";	
	
	@Option(name = "-stop")
	public String funtionalWordPath = "/nls/p/1193/ws/ws/watson/wea_data/common/en.spont";	

	/**
	 * "search" builds candidates and "split" writes fold files; any other value does nothing but
	 * print DONE.
	 */
	@Option(name = "-mode")
	public String mode = "search";	
	
	@Option(name = "-fold")
	public int fold = 10;	
	
	@Option(name = "-prefix")
	public String prefix;	
	
	public static void main(String[] args) throws IOException {
		
		GenerateCandidates4Competition2 options = new GenerateCandidates4Competition2();
		CmdLineParser cmdParser = new CmdLineParser(options);
		
		try {
			cmdParser.parseArgument(args);
		} catch (CmdLineException e) {
			e.printStackTrace();
			System.out.println("---------------GenerateCandidates4Competition2---------------");
			System.out.println("Usages:");
			cmdParser.printUsage(System.out);
			System.out.println("----------------------------------------------------------------------");
			System.exit(-1);
		}
		
		if(options.mode.equals("search")){
			System.out.println("=========search mode=========");

			// A -numThreads value above zero is used as given; otherwise the processor count is used.
			if (options.numThreads <= 0)
				options.numThreads = Runtime.getRuntime().availableProcessors();
			System.out.println("Current available processors: "+options.numThreads);
			
			System.out.print("Building word IDF table ... ");
			Map<String, Double> IDFScoreTable = ExternalResourceReader.readIDFTable(options.idfPath);
			System.out.println("DONE!");
			System.out.print("Loading word vector ... ");
			WordVectorAligner wordvec = new WordVectorAligner(options.wordvecPath);
			System.out.println("DONE!");
			Set<String> ignoreWordsSet = ExternalResourceReader.readStopWordsSet(options.funtionalWordPath);
			
			long startTime = System.currentTimeMillis();
			
			generateAnswerCandidateForCompetition2(options.testSetPath, options.searchCandidatePath, options.isAllowExactMatch, IDFScoreTable, ignoreWordsSet, wordvec, options.numThreads, options.outpath);
			
			long endTime = System.currentTimeMillis();
			System.out.println("Time: "+(endTime-startTime)/1000.0);
		}else if(options.mode.equals("split")){
			System.out.println("=========split mode=========");
			List<WEAQuestion> testQuestions = WEAQuestion.readQuestionFromXMLFile(options.testSetPath);
			// The questions are shuffled three times before being divided into the number of folds
			// given by -fold.
			NumUtils.shuffle(testQuestions);
			NumUtils.shuffle(testQuestions);
			NumUtils.shuffle(testQuestions);
			List<List<WEAQuestion>> foldedQuestions = FileSpliter.split(testQuestions, options.fold);
			
			for(int i=0; i<options.fold; i++){
				// Fold i is written to the prefix followed by "." and the index, e.g. "dev.3" for
				// prefix "dev"; the loop expects split to return at least fold lists.
				String outPath = options.prefix+"."+i;
				WEAQuestion.outputToXMLFile(foldedQuestions.get(i), outPath);
			}			
		}

		System.out.println("DONE!");
	}
	
}
