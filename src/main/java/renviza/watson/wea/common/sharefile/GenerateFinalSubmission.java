/*
 * Turns scored candidate lists into a ranked-answer submission file. generateSubmission reads
 * question CAS records from one or more ':'-joined paths and orders them by input line number. For
 * each question it calls voteForOneQuestion, which lets the leading candidates vote for the
 * PAUTIDs they carry with weight (1/(rank+1))^a and normalizes the votes into confidences. Up to
 * five voted PAUTIDs per question are written as one comma-separated line. Both main methods only
 * fix the input and output paths passed to generateSubmission.
 */
package renviza.watson.wea.common.sharefile;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import renviza.datastructure.Counter;
import renviza.datastructure.Pair;
import renviza.datastructure.SortAlgorithm;
import renviza.util.IOUtils;

public class GenerateFinalSubmission {
	public static Pair<List<String>, List<Double>> voteForOneQuestion(WEAQuestionCAS cas, int topK, double a){
		//step 1: sort the candidates according to their scores
		List<WEACandidateCAS> relevantQuestions = cas.getRelevantQuestions();
		// Copies the candidates so that the sort below reorders this copy rather than the list
		// held by cas.
		List<WEACandidateCAS> candidates = new ArrayList<WEACandidateCAS>();
		candidates.addAll(relevantQuestions);
		List<Double> scores = new ArrayList<Double>(candidates.size());
		for(int i=0; i<candidates.size(); i++){
			WEACandidateCAS candidate = candidates.get(i);
			scores.add(candidate.getScore());
		}
		SortAlgorithm.BubbleSort(scores, candidates);
		//step 2: for each of the top candidates, we distribute (1/(rank + 1))^a to its PAUTIDs
		Counter<String> PAUCounter = new Counter<String>();
		double totalCount = 0;
		// Only the first topK sorted candidates vote; when there are fewer candidates, fewer votes
		// are cast.
		for(int i=0; i<topK && i<candidates.size(); i++){
			WEACandidateCAS candidate = candidates.get(i);
			// With a = 1, ranks 0, 1 and 2 cast 1, 0.5 and 0.333; a larger a favours the leading
			// candidates more, and a = 0 gives every voter weight 1.
			double poll =  Math.pow(1.0/(i+1), a);
			for(String PAUTID : candidate.getRelevantQuestion().getPAUTIDs()){
				PAUCounter.add(PAUTID, poll);
				// totalCount grows once per PAUTID, so a candidate with two PAUTIDs counts twice
				// and the normalized scores still sum to 1.
				totalCount += poll;
			}
		}
		
		//step 3: normalize and sort
		List<String> PAUTIDs = new ArrayList<String>(PAUCounter.size());
		scores = new ArrayList<Double>(PAUCounter.size());
		for(String key : PAUCounter.keySet()){
			// Example with a = 1: candidate 0 carries X and Y and candidate 1 carries X, so X =
			// 1.5, Y = 1 and the total is 2.5, giving X 0.6 and Y 0.4. With no votes the key set
			// is empty, so no division by a zero total happens.
			double count = PAUCounter.getCount(key)/totalCount;
			PAUTIDs.add(key);
			scores.add(count);
		}
		SortAlgorithm.BubbleSort(scores, PAUTIDs);
		return new Pair<List<String>, List<Double>>(PAUTIDs, scores);
	}
	
	public static void generateSubmission(String pathString, String outpath) throws IOException{
		List<String> paths = new ArrayList<String>();
		// Several input files may be joined with ':'; each is read in turn and the records are
		// merged.
		if(pathString.contains(":")){
			String[] tmps = pathString.split(":");
			paths.addAll(Arrays.asList(tmps));
		}else{
			paths.add(pathString);
		}
		
		List<WEAQuestionCAS> wea_cases = new ArrayList<WEAQuestionCAS>();
		for(String path : paths){
			System.out.print("Reading from " + path + "... ");
			wea_cases.addAll(WEAQuestionCAS.readAllCAS(path));
			System.out.println("DONE!");
		}
		List<Double> lineNums = new ArrayList<Double>(wea_cases.size());
		for(int i=0; i<wea_cases.size(); i++){
			lineNums.add((double) wea_cases.get(i).getInputQuestion().getLineNum());
		}
		// Orders the questions by input line number, keeping wea_cases aligned with lineNums, so
		// the output follows the input order.
		SortAlgorithm.BubbleSort(lineNums, wea_cases, false);
		BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outpath);
		try{
		for(WEAQuestionCAS cas : wea_cases){
			int lineNum = cas.getInputQuestion().getLineNum();
			String domain = cas.getInputQuestion().getDomain();
			// Voting uses the top 100 candidates with a rank-weight exponent of 1.
			Pair<List<String>, List<Double>> candidatePairs = voteForOneQuestion(cas, 100, 1);
			List<String> PAUTIDs = candidatePairs.getFirst();
			List<Double> confidences = candidatePairs.getSecond();
			// The int addition runs before the string concatenation, so line number 4 is written
			// as "5".
			String outString = lineNum + 1 + "";
			// At most five voted PAUTIDs per question; a question with fewer gets a shorter line.
			for(int i=0; i<5 && i<PAUTIDs.size(); i++){
				String curPAUTID = PAUTIDs.get(i);
				double curConfidence = confidences.get(i);
				// The no-answer marker is written unchanged; every other PAUTID is prefixed with
				// the question's domain.
				if(!curPAUTID.equals("${noAnswer}")){
					curPAUTID = domain + "-" + curPAUTID;
				}
				// Confidences are clamped into [0.000001, 0.999999], so a lone PAUTID with a
				// normalized score of 1.0 is written as 0.999999.
				if(curConfidence < 0.000001) curConfidence = 0.000001;
				if(curConfidence > 0.999999) curConfidence = 0.999999;
				outString = outString + "," + curPAUTID + "," + curConfidence;
			}
			outFile.write(outString + "\n");
		}
		}finally{
			// Closing in finally releases the writer even when reading or voting throws.
			outFile.close();
		}
	}
	
	/**
	 * Runs the submission over seven numbered shard files, joined with ':', into one output file.
	 */
	public static void main1(String[] args) throws IOException{
		String name = "old.bigramTable.binary.wordalign.bigramIDF.wordsel.bigramsel.bindepsel.tgtw.tgtbi.tgtdep.0.03";
		String baseDir = "/nls/p/1193/ws/ws/watson/wea_data/competition4/preprocessed/search/similarSentence/newFiles/";
		String pathString = baseDir + "public.4.1.candidates.0.xml.mealign.rescore." + name + ".plain"
				+ ":" + baseDir + "public.4.1.candidates.1.xml.mealign.rescore." + name + ".plain"
				+ ":" + baseDir + "public.4.1.candidates.2.xml.mealign.rescore." + name + ".plain"
				+ ":" + baseDir + "public.4.1.candidates.3.xml.mealign.rescore." + name + ".plain"
				+ ":" + baseDir + "public.4.1.candidates.4.xml.mealign.rescore." + name + ".plain"
				+ ":" + baseDir + "public.4.1.candidates.5.xml.mealign.rescore." + name + ".plain"
				+ ":" + baseDir + "public.4.1.candidates.6.xml.mealign.rescore." + name + ".plain";
		String outpath = baseDir + "QAligner.public";
		generateSubmission(pathString, outpath);
		System.out.println("DONE!");
	}

	public static void main(String[] args) throws IOException{
		String name = "old.bigramTable.binary.wordalign.bigramIDF.wordsel.bigramsel.bindepsel.tgtw.tgtbi.tgtdep.0.03";
		String baseDir = "/nls/p/1193/ws/ws/watson/wea_data/competition4/preprocessed/search/similarSentence/newFiles/";
		String inpath = baseDir + "Combined_4.1_blind.candidates.0.xml.mealign.rescore." + name + ".plain";
		String outpath = baseDir + "QAligner.blind";
		generateSubmission(inpath, outpath);
		System.out.println("DONE!");
	}
}
