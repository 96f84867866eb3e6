/*
 * Builds labelled, feature-scored answer candidates for test questions and writes them to XML, or
 * splits a question set into folds. In search mode, main loads an IDF table, word vectors, a
 * stop-word set and an alignment table keyed by question/title pair.
 * generateAnswerCandidateForCompetition4 then splits the questions into contiguous batches, one
 * per worker thread, and gives each question the candidate list for its domain. Each worker calls
 * generateCandidateAndFeatures4OneQuestion, which filters and scores the candidates and stores
 * them on the question. After the queue finishes, the questions are sorted by line number and
 * written out.
 */
package renviza.watson.wea.common;

import org.kohsuke.args4j.CmdLineException;
import org.kohsuke.args4j.CmdLineParser;
import org.kohsuke.args4j.Option;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import renviza.datastructure.SortAlgorithm;
import renviza.threads.WorkQueue;
import renviza.util.FileSpliter;
import renviza.util.NumUtils;
import renviza.util.StrUtils;
import renviza.watson.WordVectorAligner;
import renviza.watson.WordVectorQuestionAnswerRanker;

public class GenerateCandidatesAndFeatures4MEAlignment {
	@Option(name = "-test")
	public String testSetPath = "/5mb/d/bolt-zh/someuser/1193/ws/watson/wea_data/competition4/preprocessed/tok/dev.question.tok";
	
	/**
	 * No default, so it stays null unless -out is given.
	 */
	@Option(name = "-out")
	public String outpath;
	
	@Option(name = "-isAllowExactMatch")
	public boolean isAllowExactMatch = false;

	@Option(name = "-usaaPAU")
	public String usaaPAUPath = "/nls/p/1193/ws/ws/watson/wea_data/competition4/IR/search/usaa.searchCandidates.xml";
	
	@Option(name = "-jewelPAU")
	public String jewelPAUPath = "/nls/p/1193/ws/ws/watson/wea_data/competition4/IR/search/jewel.searchCandidates.xml";
	
	@Option(name = "-allstatePAU")
	public String allstatePAUPath = "/nls/p/1193/ws/ws/watson/wea_data/competition4/IR/search/allstate.searchCandidates.xml";
	
	@Option(name = "-numThreads")
	public int numThreads = 0;
	
	@Option(name = "-idf")
	public String idfPath = "/nls/p/1193/ws/ws/watson/wea_data/competition4/preprocessed/IDF/en.general.idf"; 
	
	@Option(name = "-wordvec")
	public String wordvecPath = "/nls/p/1193/ws/ws/word2vec/data/download/glove.42B.300d.txt.gz"; 

	@Option(name = "-stop")
	public String funtionalWordPath = "/nls/p/1193/ws/ws/watson/wea_data/common/en.spont";

	@Option(name = "-alignPrefix")
	public String alignPrefix = "/5mb/d/bolt-zh/someuser/1193/ws/watson/wea_data/competition4/IR/alignment/ForMEAligner";
	
	@Option(name = "-mode")
	public String mode = "search"; //search, split
	
	/**
	 * -fold and -prefix are read only in split mode, which writes files prefix.0 through
	 * prefix.(fold-1).
	 */
	@Option(name = "-fold")
	public int fold = 10;
	
	@Option(name = "-prefix")
	public String prefix;
	
	/**
	 * Sets the question's candidates to a filtered, scored copy of searchCandidates; the input
	 * list is only read, so one list can serve every thread handling the same domain.
	 */
	public static void generateCandidateAndFeatures4OneQuestion(final WEAQuestion question, 
			List<WEAAnswerCandidate> searchCandidates, 
			boolean isAllowExactMatch, 
			Map<String, Double> IDFScoreTable,
			Set<String> ignoreWordsSet,	
			WordVectorAligner wordvec,
			Map<String, String> questionPair_alignment_map) {
		List<WEAAnswerCandidate> candidates = new ArrayList<WEAAnswerCandidate>(searchCandidates.size());

		String questionText = StrUtils.concatenate(question.getQuestionText());
		
		List<String> correctPAUTIDs = question.getPAUTIDs();
		for (WEAAnswerCandidate candidate: searchCandidates) {
			String curPAUTID = candidate.getPAUTID(); 
			
			String title = StrUtils.concatenate(candidate.getQuestionText());
			
			// Because && binds before ||, a title of "none" is skipped even when exact matches are
			// allowed; a case-insensitive exact title match is skipped only when they are not
			// allowed.
			if (!isAllowExactMatch 
					&& questionText.toLowerCase().equals(title.toLowerCase())  || title.equals("none"))
				continue;
			
			// discard very long document
			String content = candidate.getPAUContent();
			// Length is counted in lines of the raw content, before concatenation; more than 500
			// lines drops the candidate.
			String[] sentences = content.split("\n");
			if (sentences.length > 500) {
				continue;
			}
			
			content = StrUtils.concatenate(candidate.getPAUContent());
			
			// The key is question text and title joined by a newline, e.g. "how do i pay" and "pay
			// bill" give "how do i pay\npay bill"; a pair with no alignment is not a candidate.
			String MEAlignment = questionPair_alignment_map.get(questionText + "\n" + title);
			if (MEAlignment == null) {
				continue;
			}
			MEAlignment = MEAlignment.trim();
			
			// The same alignment is scored in both directions, chosen by the last flag; only the
			// first part of each result becomes features.
			List<Double> forwardAlignment = MEAlignmentScorer.calculateScores(questionText, title, MEAlignment, wordvec, IDFScoreTable, ignoreWordsSet, false).getFirst();
			List<Double> reverseAlignment = MEAlignmentScorer.calculateScores(questionText, title, MEAlignment, wordvec, IDFScoreTable, ignoreWordsSet, true).getFirst();
			
			String[] qWords = StrUtils.concatenate(questionText).toLowerCase().split("\\s+");
			String[] cWords = content.toLowerCase().split("\\s+");
			List<Double> contentAlignment = WordVectorQuestionAnswerRanker.alignQAPair(qWords, cWords, wordvec, IDFScoreTable, ignoreWordsSet).getFirst();
			// counts is read below by question-word position, so it must hold one entry per
			// element of qWords.
			List<Integer> counts = wordvec.countRelevenctWords(qWords, cWords, ignoreWordsSet);
			
			// The score is an IDF-weighted average of counts over non-stop question words: weights
			// 2 and 1 with counts 3 and 0 give (3*2+0*1)/(2+1)=2.
			double score = 0.0;
			double contentWords = 0.0;
			for (int i = 0; i < qWords.length; i++) {
				String word = qWords[i];
				if (ignoreWordsSet != null && ignoreWordsSet.contains(word))
					continue;
				double wordWeight = ExternalResourceReader.getIDFScore(word, IDFScoreTable);
				contentWords += wordWeight;
				score += counts.get(i) * wordWeight;
			}
			score /= contentWords;
			// When no weight was added (e.g. every question word is a stop word), 0/0 is NaN and
			// the score becomes 0.
			if (Double.isNaN(score)) {
				score = 0;
			}
			
			
			// Features go in the order forward, reverse, content alignment, then weighted count;
			// reordering changes the meaning of each position in the feature string.
			List<Double> allScores = new ArrayList<Double>();
			allScores.addAll(forwardAlignment);
			allScores.addAll(reverseAlignment);
			allScores.addAll(contentAlignment);
			allScores.add(score);
			
			String polarity; 
			if (correctPAUTIDs.contains(curPAUTID)) {
				polarity = "1";
			} else {
				polarity = "0";
			}
			WEAAnswerCandidate newCandidate = new WEAAnswerCandidate(candidate.getQID(), candidate.getQuestionText(), 
					candidate.getPAUTID(), candidate.getPAUTitle(), candidate.getPAUContent(), polarity, StrUtils.List2String(allScores), MEAlignment);
			candidates.add(newCandidate);
		}
		question.setAnswerCandidates(candidates);
	}
	
	/**
	 * numThreads must be above zero, as it divides the question count and sets the number of
	 * batches.
	 */
	public static void generateAnswerCandidateForCompetition4(String testQuestionPath, 
			boolean isAllowExactMatch,
			String USAAPAUPath,
			String JewelPAUPath,
			String AllStatePAUPath,
			Map<String, Double> IDFScoreTable,
			Set<String> ignoreWordsSet,
			WordVectorAligner wordvec,
			Map<String, String> questionPair_alignment_map,
			int numThreads,
			String outPath) throws IOException {
		final List<WEAQuestion> testQuestions = WEAQuestion.readQuestionFromXMLFile(testQuestionPath);
		List<WEAAnswerCandidate> USAASearchCandidates = WEAAnswerCandidate.readSearchCandidatesFromXMLFile(USAAPAUPath);  
		List<WEAAnswerCandidate> JewelSearchCandidates = WEAAnswerCandidate.readSearchCandidatesFromXMLFile(JewelPAUPath);
		List<WEAAnswerCandidate> AllStateSearchCandidates = WEAAnswerCandidate.readSearchCandidatesFromXMLFile(AllStatePAUPath);
		
		System.out.println("Start quering ...");
		
		// Thread i takes [i*batchSize, min(i*batchSize+batchSize, size)); e.g. 10 questions, 4
		// threads and batch size 3 give 0-2, 3-5, 6-8 and 9. A start past the end gives an empty
		// range.
		int batchSize = NumUtils.upperBound((float)testQuestions.size() / numThreads);
		WorkQueue wq = new WorkQueue(numThreads);
		for (int i = 0; i < numThreads; i++) {
			final int start = i * batchSize;
			int end = start + batchSize;
			if (end > testQuestions.size())
				end = testQuestions.size();
			final int fend  = end;
			wq.execute(new Runnable() {
				@Override
				public void run() {
					// Each worker writes candidates only onto questions in its own range, so no
					// two threads set the same question.
					for (int k = start; k < fend; k++) {
						WEAQuestion curQuestion = testQuestions.get(k);
						
						List<WEAAnswerCandidate> candidates = null;
						String curDomain = curQuestion.getDomain();
						if (curDomain.equals("usaa")) {
							candidates = USAASearchCandidates;
						} else if (curDomain.equals("jewel")) {
							candidates = JewelSearchCandidates;
						} else if (curDomain.equals("allstate")) {
							candidates = AllStateSearchCandidates;
						} else {
							// This throws inside the worker, ending run() and leaving the rest of
							// that batch without candidates.
							throw new RuntimeException("Unsupported domain: " + curQuestion.getDomain());
						}
						
						generateCandidateAndFeatures4OneQuestion(curQuestion, 
								candidates, isAllowExactMatch, 
								IDFScoreTable, ignoreWordsSet,
								wordvec, questionPair_alignment_map);
					}
				}
			});
		}
		wq.finishWork();
		System.out.println("End query");
		
		// Line numbers are the sort keys; the sort reorders testQuestions in step with ranks
		// before writing.
		List<Double> ranks = new ArrayList<Double>(testQuestions.size());
		for (WEAQuestion question: testQuestions) {
			double rank = question.getLineNum(); 
			ranks.add(rank);
		}
		SortAlgorithm.BubbleSort(ranks, testQuestions, false);
		WEAQuestionSetReader.writeToXMLFile(testQuestions, outPath);
	}
	
	/**
	 * Any -mode other than search or split just prints DONE.
	 */
	public static void main(String[] args) throws IOException {
		GenerateCandidatesAndFeatures4MEAlignment options = new GenerateCandidatesAndFeatures4MEAlignment();
		CmdLineParser cmdParser = new CmdLineParser(options);
		
		try {
			cmdParser.parseArgument(args);
		}catch(CmdLineException cle){
			cle.printStackTrace();
			
			System.out.println("---------------Generate Candidates And Features 4 MEAlignment---------------");
			System.out.println("Usages:");
			cmdParser.printUsage(System.out);
			System.out.println("----------------------------------------------------------------------");
			
			System.exit(-1);
		}

		if (options.mode.equals("search")) {
			System.out.println("=========search mode=========");
			
			// A -numThreads value above zero is used as given; otherwise the processor count is used.
			if (options.numThreads <= 0)
				options.numThreads = Runtime.getRuntime().availableProcessors();
			System.out.println("Current available processors: " + options.numThreads);
			
			System.out.print("Building word IDF table ... ");
			Map<String, Double> IDFScoreTable = ExternalResourceReader.readIDFTable(options.idfPath);
			System.out.println("DONE!");
			
			System.out.print("Loading word vector ... ");
			WordVectorAligner wordvec = new WordVectorAligner(options.wordvecPath);
			System.out.println("DONE!");
			
			Set<String> ignoreWordsSet = ExternalResourceReader.readStopWordsSet(options.funtionalWordPath);
			
			System.out.print("Loading ME Alignment ... ");
			Map<String, String> questionPair_alignment_map = ExternalResourceReader.readAlignmentTable(options.alignPrefix); 
			System.out.println("DONE!");
			
			long startTime, endTime;
			startTime = System.currentTimeMillis();
			
			generateAnswerCandidateForCompetition4(options.testSetPath, 
					options.isAllowExactMatch,
					options.usaaPAUPath,
					options.jewelPAUPath,
					options.allstatePAUPath,
					IDFScoreTable, 
					ignoreWordsSet,
					wordvec,
					questionPair_alignment_map,
					options.numThreads,
					options.outpath);
			
			endTime = System.currentTimeMillis();
			// Elapsed seconds cover only candidate generation and writing, not resource loading.
			System.out.println("Time: " + (endTime - startTime) / 1000.0);
		} else if (options.mode.equals("split")) {
			System.out.println("=========split mode=========");
			
			List<WEAQuestion> testQuestions = WEAQuestion.readQuestionFromXMLFile(options.testSetPath);
			
			NumUtils.shuffle(testQuestions);
			NumUtils.shuffle(testQuestions);
			NumUtils.shuffle(testQuestions);
			// split must return at least fold lists, because each index from 0 to fold-1 is read.
			List<List<WEAQuestion>> foldedQuestions = FileSpliter.split(testQuestions, options.fold);
			for (int i = 0; i < options.fold; i++) {
				String outPath = options.prefix + "." + i;
				WEAQuestion.outputToXMLFile(foldedQuestions.get(i), outPath);
			}
		}
		
		System.out.println("DONE!");
	}
}
