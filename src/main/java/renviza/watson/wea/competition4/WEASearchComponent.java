/*
 * Builds answer candidates for each test question by IDF-weighted word overlap against a training
 * question set and three domain collections of PAUs, then writes the questions with their
 * candidates to an XML file. main fills an instance from args4j options, loads the IDF table and
 * calls generateAnswerCandidateForTrainFile. That method loads all inputs and runs contiguous
 * batches of test questions on a WorkQueue. Each worker calls retrieveForCompetition4, which hands
 * the question's domain data to retrieveCandidatesForOneQuestionInTrainFile, where candidates are
 * scored and stored on the question itself.
 */
package renviza.watson.wea.competition4;

import org.kohsuke.args4j.CmdLineException;
import org.kohsuke.args4j.CmdLineParser;
import org.kohsuke.args4j.Option;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import renviza.datastructure.SortAlgorithm;
import renviza.threads.WorkQueue;
import renviza.util.EnglishTokenizer;
import renviza.util.NumUtils;
import renviza.watson.ExtractAbeThesisData;
import renviza.watson.wea.common.WEAAnswerCandidate;
import renviza.watson.wea.common.WEAPAU;
import renviza.watson.wea.common.WEAQuestion;
import renviza.watson.wea.common.WEAQuestionSetReader;

/**
 * Serves both as the args4j options holder read by main and as the owner of the instance method
 * that drives the run.
 */
public class WEASearchComponent implements Serializable{

	private static final long serialVersionUID = 1L;

	
	/**
	 * Sums, over each token of text2 that also occurs among text1's tokens, that token's IDF
	 * value, or 0 when the table has no entry. Repeats in text2 count each time, so the score is
	 * not symmetric: with text1 "car insurance", text2 "insurance insurance claim" and insurance
	 * at 2.0, the result is 4.0.
	 */
	public static double scoreSentencePairWithIDFScore(String text1, String text2, Map<String, Double> IDFScoreTable){
		List<String> qWords = EnglishTokenizer.tokenize(text1.toLowerCase());
		List<String> aWords = EnglishTokenizer.tokenize(text2.toLowerCase());

		double score = 0;
		for(String aWord : aWords){
			if(qWords.contains(aWord)){
				double prob = 0;
				if(IDFScoreTable.containsKey(aWord)){
					prob = IDFScoreTable.get(aWord);
				}
				score += prob;
			}
		}
		return score;
	}
	
	/**
	 * offset goes only to the test-set reader; the training set is read with 0. Results are not
	 * returned but set on each test question and then written to outPath.
	 */
	public void generateAnswerCandidateForTrainFile(
			String testQuestionPath, 
			int offset,
			final String trainQuestionPath, 
			final boolean isAllowExactMatch,
			final String USAAPAUPath, 
			final String JewelPAUPath, 
			final String AllStatePAUPath, 
			final Map<String, Double> IDFScoreTable, 
			int kbest,
			final int numThreads,
			final String outPath) throws IOException {

		final List<WEAQuestion> testQuestions = WEAQuestion.readAllQuestions(testQuestionPath, offset);

		// step 1: read and split train question set into domains
		List<WEAQuestion> trainQuestions = WEAQuestion.readAllQuestions(trainQuestionPath, 0);
		// The domain keys looked up below must be the same strings that retrieveForCompetition4
		// compares against, or a domain's data is never reached.
		Map<String, Set<WEAQuestion>> domain_questions_Map = WEAQuestion.splitIntoDomains(trainQuestions);

		// step 2: group questions by PAUTID and read in PAUs
		final Set<WEAQuestion> USAAQuestionSet = domain_questions_Map.get("usaa");
		final Set<WEAQuestion> JewelQuestionSet = domain_questions_Map.get("jewel");
		final Set<WEAQuestion> AllStateQuestionSet = domain_questions_Map.get("allstate");

		// These PAUTID indexes are used later to gather the training questions that share a gold
		// PAUTID with the test question.
		final Map<String, Set<WEAQuestion>> USAAQuestionGroups = WEAQuestion.indexWithPAUTID(USAAQuestionSet);
		final Map<String, Set<WEAQuestion>> JewelQuestionGroups = WEAQuestion.indexWithPAUTID(JewelQuestionSet);
		final Map<String, Set<WEAQuestion>> AllStateQuestionGroups = WEAQuestion.indexWithPAUTID(AllStateQuestionSet);

		final Map<String, WEAPAU> USAAPAUs = WEAPAU.readAllPAU(USAAPAUPath);
		final Map<String, WEAPAU> JewelPAUs = WEAPAU.readAllPAU(JewelPAUPath);
		final Map<String, WEAPAU> AllStatePAUs = WEAPAU.readAllPAU(AllStatePAUPath);

		System.out.println("Start quering ...");

		// step 3 : produce pairs of <question, answer candidate>, split into batches over the threads
		int batchSize = NumUtils.upperBound((float)testQuestions.size() / numThreads);
		// With batchSize b, thread i covers indexes from i*b up to but not including min((i+1)*b,
		// size); e.g. b=3, size 10, 4 threads gives [0,3), [3,6), [6,9), [9,10). A start past the
		// end leaves that thread's loop empty.
		WorkQueue wq = new WorkQueue(numThreads);	
		for (int i = 0; i < numThreads; i++){
			int start = i * batchSize;
			int end = start + batchSize; if( end > testQuestions.size() ) end = testQuestions.size(); 
			// end is reassigned above, so the anonymous Runnable cannot capture it; this copy is
			// never reassigned and can be captured, as can start.
			final int fend = end;
			wq.execute(new Runnable(){
				public void run(){
					for (int k = start; k < fend; k++){
						WEAQuestion question = testQuestions.get(k);
						// Each worker handles a disjoint range of questions, and the shared maps
						// and IDF table are only read along this call path.
						retrieveForCompetition4(question, isAllowExactMatch, USAAQuestionSet, JewelQuestionSet, AllStateQuestionSet, 
								USAAQuestionGroups, JewelQuestionGroups, AllStateQuestionGroups, 
								USAAPAUs, JewelPAUs, AllStatePAUs, IDFScoreTable, kbest);
					}

				}
			});
		}
		// finishWork is called before the reorder and the write below, which read the candidates
		// the workers set.
		wq.finishWork();
		System.out.println("End query");

		// Line numbers are boxed as doubles because the sort takes a List<Double> as its keys.
		List<Double> ranks = new ArrayList<Double>(testQuestions.size());
		for(WEAQuestion question:testQuestions){
			double rank = question.getLineNum();
			ranks.add(rank);
		}
		// Reorders testQuestions in step with their line-number keys, so the output order depends
		// on input line order rather than on thread timing.
		SortAlgorithm.BubbleSort(ranks, testQuestions, false);

		WEAQuestionSetReader.writeToXMLFile(testQuestions, outPath);
	}
	
	/**
	 * Chooses the domain's question set, PAUTID groups and PAUs by exact, case-sensitive match on
	 * the question's domain string; any other value throws a RuntimeException.
	 */
	public static void retrieveForCompetition4(WEAQuestion question, boolean isAllowExactMatch, Set<WEAQuestion> USAAQuestionSet,
			Set<WEAQuestion> JewelQuestionSet, Set<WEAQuestion> AllStateQuestionSet,
			Map<String, Set<WEAQuestion>> USAAQuestionGroups, Map<String, Set<WEAQuestion>> JewelQuestionGroups, Map<String, Set<WEAQuestion>> AllStateQuestionGroups,
			Map<String, WEAPAU> USAAPAUs, Map<String, WEAPAU> JewelPAUs, Map<String, WEAPAU> AllStatePAUs, 
			Map<String, Double> IDFScoreTable, int kbest){

		String domain = question.getDomain();
		Map<String, WEAPAU> domainPAUSet = null;
		Set<WEAQuestion> domainQuestionSet = null;
		Map<String, Set<WEAQuestion>> domainQuestionGroup = null;

		if(domain.equals("usaa")){
			domainPAUSet = USAAPAUs;
			domainQuestionSet = USAAQuestionSet;
			domainQuestionGroup = USAAQuestionGroups;
		}else if(domain.equals("jewel")){
			domainPAUSet = JewelPAUs;
			domainQuestionSet = JewelQuestionSet;
			domainQuestionGroup = JewelQuestionGroups;
		}else if(domain.equals("allstate")){
			domainPAUSet = AllStatePAUs;
			domainQuestionSet = AllStateQuestionSet;
			domainQuestionGroup = AllStateQuestionGroups;
		}else{
			throw new RuntimeException("Unsupported domain!");
		}

		retrieveCandidatesForOneQuestionInTrainFile(question, isAllowExactMatch, domainQuestionSet, domainQuestionGroup, domainPAUSet, IDFScoreTable, kbest);
	}
	
	/**
	 * Sets on the question up to kbest negative candidates followed by up to kbest positive ones,
	 * so at most 2*kbest in total. Each candidate's score is the overlap of the lowercased
	 * question text with a candidate question text or PAU title, plus its overlap with the PAU
	 * content.
	 */
	public static void retrieveCandidatesForOneQuestionInTrainFile(
			WEAQuestion question, 
			boolean isAllowExactMatch, 
			Set<WEAQuestion> domainQuestionSet,
			Map<String, Set<WEAQuestion>> domainQuestionGroup,
			Map<String, WEAPAU> domainPAUSet,
			Map<String, Double> IDFScoreTable,
			int kbest){

		String questionText = question.getQuestionText().toLowerCase();

		List<WEAAnswerCandidate> candidates = new ArrayList<WEAAnswerCandidate>();
		List<Double> scores = new ArrayList<Double>();

		for(WEAQuestion candidateQuestion : domainQuestionSet){

			// Needed when the test and training sets are the same file, where the question would
			// otherwise match its own copy.
			if(candidateQuestion.getQID().equals(question.getQID())) continue; // do not consider itself
			// The flag governs only this negative pass; the gold pass below always drops
			// exact-text matches.
			if(!isAllowExactMatch){
				if(candidateQuestion.getQuestionText().toLowerCase().equals(questionText))
					continue; // do not consider exact match question
			}

			for (String PAUTID : candidateQuestion.getPAUTIDs()){
				// Pairs whose PAUTID is one of the question's own are skipped, so this loop yields
				// only polarity "0" candidates.
				String polarity = question.getPAUTIDs().contains(PAUTID) ? "1":"0";
				if(polarity.equals("1"))continue;
				WEAAnswerCandidate candidate = new WEAAnswerCandidate(candidateQuestion, domainPAUSet.get(PAUTID), polarity);

				double score = scoreSentencePairWithIDFScore(questionText, candidate.getQuestionText(), IDFScoreTable) 
						+ scoreSentencePairWithIDFScore(questionText, candidate.getPAUContent(), IDFScoreTable);

				candidates.add(candidate);
				scores.add(score);
			}
		}

		// Adds each domain PAU on its own as a further negative, scored by its title rather than
		// by a question text.
		for(WEAPAU PAU : domainPAUSet.values()){
			// PAUs of 5000 or more whitespace-separated tokens are left out of the negatives; the
			// gold loop below has no such limit.
			int PAUContentLength = PAU.getContent().split("\\s+").length;
			if(PAUContentLength >= 5000) 
				continue;

			String polarity = question.getPAUTIDs().contains(PAU.getPAUTID()) ? "1":"0";
			if(polarity.equals("1"))continue;

			WEAAnswerCandidate candidate = new WEAAnswerCandidate(PAU, polarity);
			double score = scoreSentencePairWithIDFScore(questionText, candidate.getPAUTitle(), IDFScoreTable) 
					+ scoreSentencePairWithIDFScore(questionText, candidate.getPAUContent(), IDFScoreTable);

			candidates.add(candidate);
			scores.add(score);
		}

		// Sorts the candidates in step with their scores; the first kbest after sorting are kept
		// as negatives.
		SortAlgorithm.BubbleSort(scores, candidates);
		List<WEAAnswerCandidate> kbestCandidates = new ArrayList<WEAAnswerCandidate>();

		for (int i = 0; i < kbest && i < candidates.size(); i++) {
			WEAAnswerCandidate candidate = candidates.get(i);
			kbestCandidates.add(candidate);
		}
		// The full negative list is no longer needed, so only kbestCandidates keeps those objects
		// reachable.
		candidates = null;

		// A TreeSet removes questions found under several gold PAUTIDs, so each is visited once;
		// this relies on WEAQuestion being comparable.
		Set<WEAQuestion> relevantQuestions = new TreeSet<WEAQuestion>();
		for(String PAUTID : question.getPAUTIDs()){
			if(domainQuestionGroup.containsKey(PAUTID))
				relevantQuestions.addAll(domainQuestionGroup.get(PAUTID));
		}

		List<WEAAnswerCandidate> goldCandidates = new ArrayList<WEAAnswerCandidate>();
		// The scores list is reused for the gold pass, so it must be emptied to keep it aligned
		// index for index with goldCandidates.
		scores.clear();
		for (WEAQuestion candidateQuestion : relevantQuestions){

			if(candidateQuestion.getQID().equals(question.getQID())) continue; // do not consider itself
			if(candidateQuestion.getQuestionText().toLowerCase().equals(questionText))
				continue; // do not consider exact match question

			// A relevant question yields one positive candidate for each gold PAUTID it shares
			// with the test question.
			for (String PAUTID : question.getPAUTIDs()){
				if(candidateQuestion.getPAUTIDs().contains(PAUTID)){
					WEAAnswerCandidate candidate = new WEAAnswerCandidate(candidateQuestion, domainPAUSet.get(PAUTID), "1");

					double score = scoreSentencePairWithIDFScore(questionText, candidate.getQuestionText(), IDFScoreTable) 
							+ scoreSentencePairWithIDFScore(questionText, candidate.getPAUContent(), IDFScoreTable);

					goldCandidates.add(candidate);
					scores.add(score);
				}
			}
		}

		// Each gold PAU is also added directly as a positive, scored by title plus content.
		for (String PAUTID : question.getPAUTIDs()){
			WEAPAU PAU = domainPAUSet.get(PAUTID);
			WEAAnswerCandidate candidate = new WEAAnswerCandidate(PAU, "1");
			double score = scoreSentencePairWithIDFScore(questionText, candidate.getPAUTitle(), IDFScoreTable) 
					+ scoreSentencePairWithIDFScore(questionText, candidate.getPAUContent(), IDFScoreTable);
			scores.add(score);
			goldCandidates.add(candidate);
		}

		SortAlgorithm.BubbleSort(scores, goldCandidates);

		// With kbest 50, 120 negatives and 3 positives, the question gets 50 negatives then 3
		// positives, 53 in all.
		for (int i = 0; i < kbest && i < goldCandidates.size(); i++){
			WEAAnswerCandidate candidate = goldCandidates.get(i);
			kbestCandidates.add(candidate);
		}

		// Replaces the question's candidates with the combined list; this is the only output of
		// the method.
		question.setAnswerCandidates(kbestCandidates);
		
	}
	
	/**
	 * A value of 0 or less is replaced by the processor count in main.
	 */
	@Option(name = "-numThreads")
	public int numThreads = 0;

	@Option(name = "-train")
	public String trainSetPath = "/nls/p/1193/ws/ws/watson/wea_data/competition4/original/Combined_4.0_train.csv";

	/**
	 * Defaults to the same file as -train, so the QID self-check applies to every question by
	 * default.
	 */
	@Option(name = "-test")
	public String testSetPath = "/nls/p/1193/ws/ws/watson/wea_data/competition4/original/Combined_4.0_train.csv";

	@Option(name = "-isAllowExactMatch")
	public boolean isAllowExactMatch = false;

	@Option(name = "-usaaPAU")
	public String usaaPAUPath = "/nls/p/1193/ws/ws/watson/wea_data/competition4/processed/usaa.PAUs";

	@Option(name = "-jewelPAU")
	public String jewelPAUPath = "/nls/p/1193/ws/ws/watson/wea_data/competition4/processed/jewel.PAUs";

	@Option(name = "-allstatePAU")
	public String allstatePAUPath = "/nls/p/1193/ws/ws/watson/wea_data/competition4/processed/allstate.PAUs";

	@Option(name = "-kbest")
	public int kbest = 50;

	@Option(name = "-offset")
	public int offset = 0;

	@Option(name = "-idf")
	public String idfPath = "/nls/p/1193/ws/ws/watson/IDF.table";

	@Option(name = "-out")
	public String	outpath			= "/nls/p/1193/ws/ws/watson/wea_data/competition4/IR/IRResults2trainset";

	@Option(name = "-wordvec")
	public String wordvecPath = "/nls/p/1193/ws/ws/word2vec/data/download/glove.42B.300d.txt.gz";

	
	public static void main(String[] args) throws IOException{

		WEASearchComponent options = new WEASearchComponent();
		CmdLineParser cmdParser = new CmdLineParser(options);

		// On a parse error the stack trace and usage are printed and the process exits with status
		// -1.
		try {
			cmdParser.parseArgument(args);
		} catch (CmdLineException e) {
			e.printStackTrace();
			System.out.println("---------------WEA Search Component---------------");
			System.out.println("Usages:");
			cmdParser.printUsage(System.out);
			System.out.println("----------------------------------------------------------------------");
			System.exit(-1);
		}

		// A -numThreads value above zero is used as given; otherwise the processor count is used.
		if (options.numThreads <= 0)
			options.numThreads = Runtime.getRuntime().availableProcessors();
		System.out.println("Current available processors: "+options.numThreads);

		System.out.print("Building word IDF table ... ");
		// Built once and passed to every worker, which only reads it.
		Map<String, Double> IDFScoreTable = ExtractAbeThesisData.buildWordIDFMap(options.idfPath); // used for score the QA pair
		System.out.println("DONE!");

		long startTime = System.currentTimeMillis();
		
		options.generateAnswerCandidateForTrainFile(options.testSetPath, options.offset, options.trainSetPath, 
				options.isAllowExactMatch, options.usaaPAUPath, options.jewelPAUPath, options.allstatePAUPath, 
				IDFScoreTable, options.kbest, options.numThreads, options.outpath);

		long endTime = System.currentTimeMillis();
		// Elapsed time covers only candidate generation and output, not the IDF load, and is
		// printed in seconds.
		System.out.println("Time: "+(endTime-startTime) * 1.0 / 1000);
		System.out.println("DONE!");
	}

}
