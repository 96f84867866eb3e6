/*
 * Reads serialized question CASs from every file in a directory whose name matches a prefix and
 * extension, then scores or exports the candidate rankings each CAS holds. The eval methods count
 * a case as correct when its top candidate has polarity "1", or when a no-answer question wins
 * after the top score falls below a cut-off; eval2 uses the ratio of the best in-domain to the
 * best no-answer score instead. The generateSubmission methods write one CSV line per case, with
 * up to five PAUTIDs and clamped confidences, optionally led by "${noAnswer}". main sweeps
 * thresholds over the dev split and prints accuracy for each.
 */
package renviza.watson.wea.competition5;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import renviza.datastructure.SortAlgorithm;
import renviza.util.IOUtils;
import renviza.util.StrUtils;
import renviza.watson.wea.common.WEAQuestion;
import renviza.watson.wea.common.sharefile.BuildFeatureVector;
import renviza.watson.wea.common.sharefile.WEACandidateCAS;
import renviza.watson.wea.common.sharefile.WEAQuestionCAS;

public class SpanishEval {

	public static List<WEAQuestionCAS> readAllCASs(String prefix, String extension) {
		// The prefix must contain a "/": with none, lastIndexOf gives -1 and substring(0, -1)
		// throws. A missing directory makes File.list return null, so the loop below fails with a
		// NullPointerException.
		int position = prefix.lastIndexOf("/");
		String baseDir = prefix.substring(0, position);
		prefix = prefix.substring(position + 1);

		List<WEAQuestionCAS> wea_cases = new ArrayList<WEAQuestionCAS>();
		// File.list gives no guaranteed order, so the result follows directory order and callers
		// that need a fixed order must sort it.
		for (String filename : new File(baseDir).list()) {
			if (filename.startsWith(prefix) && filename.endsWith(extension)) {
				String inpath = baseDir + "/" + filename;
				System.out.println(inpath);
				wea_cases.addAll(WEAQuestionCAS.readAllCAS(inpath));
			}
		}
		return wea_cases;
	}
	
	public static double getNoAnswerThreshold(List<WEAQuestionCAS> wea_cases) {
		// Stays Double.MAX_VALUE when no case has a winning in-domain candidate of polarity "1".
		// Each case must have at least one candidate, or get(0) throws.
		double threshold = Double.MAX_VALUE;
		for (WEAQuestionCAS cas : wea_cases) {
			List<WEACandidateCAS> relevantQuestions = cas.getRelevantQuestions();
			// A copy is reordered so the CAS's own candidate list keeps its order.
			List<WEACandidateCAS> candidates = new ArrayList<WEACandidateCAS>();
			candidates.addAll(relevantQuestions);
			List<Double> scores = new ArrayList<Double>(candidates.size());
			for (int i = 0; i < candidates.size(); ++i) {
				WEACandidateCAS candidate = candidates.get(i);
				scores.add(candidate.getScore());
			}
			SortAlgorithm.BubbleSort(scores, candidates);
			WEACandidateCAS bestCandidate = candidates.get(0);
			if (!bestCandidate.getRelevantQuestion().isNoAnswerQuestion()) {
				String polarity = bestCandidate.getPolarity();
				if (polarity.equals("1")) {
					double bestScore = bestCandidate.getScore();
					// Keeps the lowest such top score, so any threshold at or below it leaves
					// every correctly answered in-domain case above the cut-off.
					if (threshold > bestScore) threshold = bestScore;
				}
			}
		}
		return threshold;
	}
	
	public static double eval(List<WEAQuestionCAS> wea_cases,  double threshold) {
		int correct = 0;
		
		for (WEAQuestionCAS cas : wea_cases) {
			List<WEACandidateCAS> relevantQuestions = cas.getRelevantQuestions();
			List<WEACandidateCAS> candidates = new ArrayList<WEACandidateCAS>();
			candidates.addAll(relevantQuestions);
			List<Double> scores = new ArrayList<Double>(candidates.size());
			for (int i = 0; i < candidates.size(); ++i) {
				WEACandidateCAS candidate = candidates.get(i);
				scores.add(candidate.getScore());
			}
			SortAlgorithm.BubbleSort(scores, candidates);
			WEACandidateCAS bestCandidate = candidates.get(0);
			double bestScore = bestCandidate.getScore();
			String polarity = bestCandidate.getPolarity();
			
			// A case counts as correct if a low top score picks a no-answer question, or if a top
			// score at or above the threshold has polarity "1". A low-scoring in-domain winner is
			// wrong whatever its polarity.
			if (bestScore < threshold) {
				if (bestCandidate.getRelevantQuestion().isNoAnswerQuestion()) {
					++correct;
				}
			}
			else {
				if (polarity.equals("1")) {
					++correct;
				}
			}
		}
		// Percentage of cases: 3 correct out of 4 gives 75.0. An empty list gives 0.0 / 0, which
		// is NaN.
		return ((double) correct) / wea_cases.size() * 100.0;
	}
	
	public static double eval2(List<WEAQuestionCAS> wea_cases,  double threshold) {
		int correct = 0;
		
		for (WEAQuestionCAS cas : wea_cases) {
			List<WEACandidateCAS> relevantQuestions = cas.getRelevantQuestions();
			List<WEACandidateCAS> candidates = new ArrayList<WEACandidateCAS>();
			candidates.addAll(relevantQuestions);
			List<Double> scores = new ArrayList<Double>(candidates.size());
			for (int i = 0; i < candidates.size(); ++i) {
				WEACandidateCAS candidate = candidates.get(i);
				scores.add(candidate.getScore());
			}
			SortAlgorithm.BubbleSort(scores, candidates);
			
			// check whether out-domain exist.
			WEACandidateCAS bestInDomainCandidate = null;
			WEACandidateCAS bestOutDomainCandidate = null;
			// Takes the first in-domain and the first no-answer candidate in the reordered list,
			// and stops once both are found.
			for (WEACandidateCAS candidate : candidates) {
				if (bestInDomainCandidate != null && bestOutDomainCandidate != null) break;
				if (candidate.getRelevantQuestion().isNoAnswerQuestion()) {
					if (bestOutDomainCandidate == null)
						bestOutDomainCandidate = candidate;
				}
				else if (bestInDomainCandidate == null) {
					bestInDomainCandidate = candidate;
				}
			}
			
			
			WEACandidateCAS bestCandidate = candidates.get(0);
			String polarity = candidates.get(0).getPolarity();
			if (bestInDomainCandidate != null && bestOutDomainCandidate != null) {
				// A zero out-of-domain score gives Infinity or NaN. NaN fails the comparison
				// below, so the best in-domain candidate's polarity decides the case.
				double ratio = bestInDomainCandidate.getScore() / bestOutDomainCandidate.getScore();
				// For example, an in-domain score of 0.6 and a no-answer score of 0.8 give a ratio
				// of 0.75. With threshold 1.0 that predicts no answer, which is correct only if
				// the overall top candidate is a no-answer question.
				if (ratio < threshold) {
					if (bestCandidate.getRelevantQuestion().isNoAnswerQuestion()) {
						++correct;
					}
				}
				else {
					if (bestInDomainCandidate.getPolarity().equals("1")) {
						++correct;
					}
				}
			}
			else {
				// When one kind of candidate is absent no ratio exists, so the top candidate's
				// polarity alone decides.
				if (polarity.equals("1")) {
					++correct;
				}
			}
		}
		return ((double) correct) / wea_cases.size() * 100.0;
	}
	
	/**
	 * Returns lower-cased tokens that appear in some no-answer question but in no answerable one,
	 * in TreeSet order. Splitting text with leading whitespace yields an empty first token, which
	 * can end up in the result.
	 */
	public static Set<String> spcialWordsForNoAnswerQuestion(List<WEAQuestion> questions) {
		Set<String> hasAnswerWords = new TreeSet<String>();
		Set<String> noAnswerWords = new TreeSet<String>();
		for (WEAQuestion question : questions) {
			String questionText = StrUtils.concatenate(question.getQuestionText());
			if (question.isNoAnswerQuestion()) {
				noAnswerWords.addAll(Arrays.asList(questionText.toLowerCase().split("\\s+")));
			}
			else {
				hasAnswerWords.addAll(Arrays.asList(questionText.toLowerCase().split("\\s+")));
			}
			
			
		}
		Set<String> diff = new TreeSet<String> ();
		for (String word : noAnswerWords) {
			if (hasAnswerWords.contains(word)) continue;
			diff.add(word);
		}
		return diff;
	}
	
	public static void generateSubmission(String prefix, String extension, String outpath) throws IOException {
		// Default threshold 0 adds "${noAnswer}" only when the top score is at most 0.
		generateSubmission(prefix, extension, outpath, 0);
	}
	
	public static void generateSubmission(String prefix, String extension, String outpath, double threshold) throws IOException {
		List<WEAQuestionCAS> wea_cases = readAllCASs(prefix, extension);
		
		// Sort cases by input line number.
		List<Double> lineNums = new ArrayList<Double>(wea_cases.size());
		for (int i = 0; i < wea_cases.size(); ++i) {
			lineNums.add((double) wea_cases.get(i).getInputQuestion().getLineNum());
		}
		// Output lines follow this line-number order, not the order the files were read in.
		SortAlgorithm.BubbleSort(lineNums, wea_cases, false);
		
		BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outpath);
		for (WEAQuestionCAS cas : wea_cases) {
			BuildFeatureVector.sortCandidates(cas.getRelevantQuestions());
			int lineNum = cas.getInputQuestion().getLineNum();
			
			List<String> PAUTIDs = new ArrayList<String>();
			List<Double> confidences = new ArrayList<Double>();
			double bestScore = cas.getRelevantQuestions().get(0).getScore();
			String bestPAUTID = cas.getRelevantQuestions().get(0).getRelevantQuestion().getPAUTIDs().get(0);
			// Puts "${noAnswer}" first, unless it already leads, with a confidence 0.1 above the
			// top score. A top score of 0.0 gives 0.1.
			if (bestScore <= threshold && !bestPAUTID.equals("${noAnswer}")) {
				PAUTIDs.add("${noAnswer}");
				confidences.add(bestScore + 0.1);
			}
			for (WEACandidateCAS candidate : cas.getRelevantQuestions()) {
				// Only the first PAUTID of each candidate is used, so a candidate with an empty
				// PAUTID list throws. The contains check drops repeats, including a later
				// "${noAnswer}".
				String PAUTID = candidate.getRelevantQuestion().getPAUTIDs().get(0);
				double confidence = candidate.getScore();
				if (PAUTIDs.contains(PAUTID)) continue;
				
				PAUTIDs.add(PAUTID);
				confidences.add(confidence);
				if (PAUTIDs.size() >= 5) break;
			}
			
			String outString = lineNum + 1 + "";
			for (int i = 0; i < 5 && i < PAUTIDs.size(); ++i) {
				String curPAUTID = PAUTIDs.get(i);
				double curConfidence = confidences.get(i);
				// Confidences are clamped to [1e-6, 1 - 1e-6]. A score of 0 prints as 1.0E-6, and
				// 1.2 prints as 0.999999.
				if (curConfidence < 1e-6) curConfidence = 1e-6;
				if (curConfidence > 1.0 - 1e-6) curConfidence = 1.0 - 1e-6;
				outString += ("," + curPAUTID + "," + curConfidence);
			}
			outFile.write(outString + "\n");
		}
		outFile.close();
	}
	
	public static void generateSubmission2(String prefix, String extension, String outpath, double threshold) throws IOException {
		List<WEAQuestionCAS> wea_cases = readAllCASs(prefix, extension);
		
		// Sort cases by input line number.
		List<Double> lineNums = new ArrayList<Double>(wea_cases.size());
		for (int i = 0; i < wea_cases.size(); ++i) {
			lineNums.add((double) wea_cases.get(i).getInputQuestion().getLineNum());
		}
		SortAlgorithm.BubbleSort(lineNums, wea_cases, false);
		
		BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outpath);
		for (WEAQuestionCAS cas : wea_cases) {
			// Sorts the CAS's own list in place, unlike eval, so get(0) below reads from the
			// sorted order.
			BuildFeatureVector.sortCandidates(cas.getRelevantQuestions());
			int lineNum = cas.getInputQuestion().getLineNum();
			
			List<String> PAUTIDs = new ArrayList<String>();
			List<Double> confidences = new ArrayList<Double>();
			double bestScore = cas.getRelevantQuestions().get(0).getScore();
			String bestPAUTID = cas.getRelevantQuestions().get(0).getRelevantQuestion().getPAUTIDs().get(0);
			
			// check whether out-domain exist.
			WEACandidateCAS bestInDomainCandidate = null;
			WEACandidateCAS bestOutDomainCandidate = null;
			for (WEACandidateCAS candidate : cas.getRelevantQuestions()) {
				if (bestInDomainCandidate != null && bestOutDomainCandidate != null) break;
				if (candidate.getRelevantQuestion().isNoAnswerQuestion()) {
					if (bestOutDomainCandidate == null)
						bestOutDomainCandidate = candidate;
				}
				else if (bestInDomainCandidate == null) {
					bestInDomainCandidate = candidate;
				}
			}
			
			// check whether no answer exist.

			if (bestInDomainCandidate != null && bestOutDomainCandidate != null) {
				// A zero no-answer score gives Infinity or NaN. Neither is below the threshold, so
				// no "${noAnswer}" entry is added.
				double ratio = bestInDomainCandidate.getScore() / bestOutDomainCandidate.getScore();
				if (ratio < threshold && !bestPAUTID.equals("${noAnswer}")) {
					PAUTIDs.add("${noAnswer}");
					// The confidence still comes from the top candidate's score, not from the
					// ratio.
					confidences.add(bestScore + 0.1);
				}
			}
			
			// The rest matches generateSubmission: up to five unique first PAUTIDs, clamped and
			// written under the 1-based line number.
			for (WEACandidateCAS candidate : cas.getRelevantQuestions()) {
				String PAUTID = candidate.getRelevantQuestion().getPAUTIDs().get(0);
				double confidence = candidate.getScore();
				if (PAUTIDs.contains(PAUTID)) continue;

				PAUTIDs.add(PAUTID);
				confidences.add(confidence);
				if (PAUTIDs.size() >= 5) break;
			}

			String outString = lineNum + 1 + "";
			for (int i = 0; i < 5 && i < PAUTIDs.size(); ++i) {
				String curPAUTID = PAUTIDs.get(i);
				double curConfidence = confidences.get(i);
				if (curConfidence < 1e-6) curConfidence = 1e-6;
				if (curConfidence > 1.0 - 1e-6) curConfidence = 1.0 - 1e-6;
				outString += ("," + curPAUTID + "," + curConfidence);
			}
			outFile.write(outString + "\n");
		}
		outFile.close();
	}
	

	public static void main(String[] args) throws IOException {
		String baseDir = "/nls/p/1193/ws/ws/watson/wea_data/competition5/preprocessed/search/similarSentence/split/candidates/";
		String name = ".stop2";
		String extension = "candidates.rescore" + name + ".xml";
		String devPrefix = baseDir + "dev";
		List<WEAQuestionCAS> dev_cases = readAllCASs(devPrefix, extension);
		// Tries thresholds 0.00, 0.01 and so on up to 0.99 with the plain score rule. Each line
		// prints the threshold and the accuracy percentage, separated by a tab.
		for (int i = 0; i < 100; ++i) {
			double curThreshold = 0.01 * i;
			System.out.println(String.format("%.3f", curThreshold) + "\t" + 
					String.format("%.3f", eval(dev_cases, curThreshold)));
		}
		
		System.out.println("DONE!");
	}
}
