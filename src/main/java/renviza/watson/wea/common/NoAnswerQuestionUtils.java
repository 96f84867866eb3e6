/*
 * Searches for a cutoff that decides, for each input question, whether to answer with a ranked
 * candidate or to predict that the question has no answer. It does this by trying many thresholds
 * and keeping the one with the highest accuracy. Each search method calls its matching eval method
 * once per threshold. Every eval call copies a question's relevant-candidate list, sorts it
 * together with a parallel score list through SortAlgorithm.BubbleSort, and reads the top entries.
 * The _OLD pair compares the top candidate's raw score with the threshold, while the current pair
 * compares the ratio of the best in-domain score to the best no-answer-candidate score; all
 * methods are static and share no state.
 */
package renviza.watson.wea.common;

import java.util.ArrayList;
import java.util.List;

import renviza.datastructure.SortAlgorithm;
import renviza.watson.wea.common.sharefile.WEACandidateCAS;
import renviza.watson.wea.common.sharefile.WEAQuestionCAS;

/**
 * @description 为 no answer question 寻找一个阈值：高于该阈值则选择分数最高的候选作为答案，否则预测为 no answer question
 */
public class NoAnswerQuestionUtils {
	//旧版阈值选择：以正确预测的最高分中的最小值为中心，在其附近搜索阈值
	public static double getNoAnswerThreshold_OLD(List<WEAQuestionCAS> wea_cases){
		// Starts at Double.MAX_VALUE so the first qualifying score replaces it; if no question
		// qualifies it stays there, start stays near MAX_VALUE while end is clamped to 1.0, the
		// scan below never runs and the method returns 0.
		double threshold = Double.MAX_VALUE;
		for(WEAQuestionCAS cas:wea_cases){
			List<WEACandidateCAS> relevantQuestions = cas.getRelevantQuestions();
			// Sorting works on this new list, so the order of the list returned by
			// getRelevantQuestions is left as it was.
			List<WEACandidateCAS> candidates = new ArrayList<WEACandidateCAS>();//排序
			candidates.addAll(relevantQuestions);
			List<Double> scores = new ArrayList<Double>(candidates.size());
			for(int i=0;i<candidates.size();i++){
				WEACandidateCAS candidate = candidates.get(i);
				scores.add(candidate.getScore());
			}
			// The code relies on BubbleSort reordering scores and candidates in step and treats
			// index 0 afterwards as the best candidate; a question with no candidates makes get(0)
			// throw IndexOutOfBoundsException.
			SortAlgorithm.BubbleSort(scores, candidates);
			WEACandidateCAS bestCandidate = candidates.get(0);
			
			// Questions whose top candidate is itself a no-answer entry are left out of the centre
			// estimate.
			if(bestCandidate.getRelevantQuestion().isNoAnswerQuestion())
				continue;
			
			String polarity = bestCandidate.getPolarity();
			// Only correct top predictions (polarity "1") count, and the smallest such top score
			// becomes the centre of the search window.
			if(polarity.equals("1")){
				double bestScore = bestCandidate.getScore();
				if(threshold>bestScore)
					threshold = bestScore;
			}
		}
		// Searches 0.3 either side of the centre, clamped to [0, 1]; for example a centre of 0.45
		// gives start 0.15 and end 0.75, about 60 thresholds at step 0.01.
		double start = threshold - 0.3;
		if(start<0) start = 0;
		double end = threshold + 0.3;
		if(end > 1.0) end = 1.0;
		double step = 0.01;
		
		double bestAccuracy = Double.NEGATIVE_INFINITY;
		double bestThreshold = 0;
		// Repeated addition of 0.01 accumulates floating-point rounding, so tested thresholds are
		// only close to exact hundredths, and end itself is excluded.
		for(double curThreshold=start;curThreshold<end;curThreshold+=step){
			double curAccuracy = eval_OLD(wea_cases, curThreshold, false);
			System.out.println(curThreshold+"\t"+curAccuracy);
			if(bestAccuracy < curAccuracy){
				bestAccuracy = curAccuracy;
				bestThreshold = curThreshold;
			}
		}
		return bestThreshold;
	}

	/**
	 * Returns the percentage of questions predicted right when the top candidate's score is
	 * compared with threshold; with debug set it also prints accuracy over no-answer questions,
	 * which is NaN when there are none.
	 */
	public static double eval_OLD(List<WEAQuestionCAS> wea_cases,double threshold,boolean debug){
		int correct = 0;
		int noAnswerCorrect = 0, noAnswerTotal = 0;
		for(WEAQuestionCAS cas:wea_cases){
			boolean isNoAnswerQuestion = cas.getInputQuestion().isNoAnswerQuestion();
			if(isNoAnswerQuestion)
				noAnswerTotal++;
			List<WEACandidateCAS> relevantQuestions = cas.getRelevantQuestions();
			List<WEACandidateCAS> candidates = new ArrayList<WEACandidateCAS>();//排序
			candidates.addAll(relevantQuestions);
			List<Double> scores = new ArrayList<Double>(candidates.size());
			for(int i=0;i<candidates.size();i++){
				WEACandidateCAS candidate = candidates.get(i);
				scores.add(candidate.getScore());
			}
			SortAlgorithm.BubbleSort(scores, candidates);
			WEACandidateCAS bestCandidate = candidates.get(0);
			double bestScore = bestCandidate.getScore();
			String polarity = bestCandidate.getPolarity();
			
			boolean isCorrect = false;
			// A score strictly below threshold predicts no answer, which is right only for a
			// no-answer input question; for example score 0.42 at threshold 0.45 predicts no
			// answer.
			if(bestScore<threshold){//低于阈值，预测no answer question
				if(isNoAnswerQuestion){
					isCorrect = true;
				}
			}else{//不低于阈值，预测in domain question
				// At or above threshold the top candidate is the prediction, counted right only
				// when its polarity is "1", even for a no-answer input question.
				if(polarity.equals("1")){
					isCorrect = true;
				}
			}
			
			if(isCorrect){
				correct++;
				if(isNoAnswerQuestion)
					noAnswerCorrect++;
			}
		}
		// Accuracy is a percentage, e.g. 37 correct of 50 gives 74.0; an empty list gives 0/0,
		// which is NaN.
		double accuracy = (double)correct/wea_cases.size()*100;
		if(debug){
			double noAnswerAccuracy = (double)noAnswerCorrect/noAnswerTotal*100;
			System.out.println("noAnswer: "+noAnswerAccuracy+"\t"+noAnswerTotal+"\t"+noAnswerCorrect);
			System.out.println("total: "+accuracy+"\t"+wea_cases.size()+"\t"+correct);
		}
		
		return accuracy;
	}

	/**
	 * Tries ratio thresholds from 0.1 up to but excluding 1.5 in steps of 0.01, about 140 values,
	 * printing each with its accuracy.
	 */
	public static double getNoAnswerThreshold(List<WEAQuestionCAS> wea_cases){
		double start = 0.1;
		double end = 1.5;
		double step = 0.01;
		
		double bestAccuracy = Double.NEGATIVE_INFINITY;
		double bestThreshold = 0;
		for(double threshold=start;threshold<end;threshold+=step){
			double curAccuracy = eval(wea_cases, threshold);
			System.out.println(threshold+"\t"+curAccuracy);
			// Strict comparison keeps the lowest threshold among equal accuracies; NaN never
			// compares greater, so an empty case list leaves bestThreshold at 0.
			if(bestAccuracy < curAccuracy){
				bestAccuracy = curAccuracy;
				bestThreshold = threshold;
			}
		}
		return bestThreshold;
	}
	public static double eval(List<WEAQuestionCAS> wea_cases,double threshold){
		return eval(wea_cases, threshold, false);
	}
	public static double eval(List<WEAQuestionCAS> wea_cases,double threshold,boolean debug){
		int correct = 0;
		int noAnswerCorrect = 0, noAnswerTotal = 0;
		
		for(WEAQuestionCAS cas:wea_cases){
			boolean isNoAnswerQuestion = cas.getInputQuestion().isNoAnswerQuestion();
			if(isNoAnswerQuestion)
				noAnswerTotal++;
			
			List<WEACandidateCAS> relevantQuestions = cas.getRelevantQuestions();
			List<WEACandidateCAS> candidates = new ArrayList<WEACandidateCAS>();//排序
			candidates.addAll(relevantQuestions);
			List<Double> scores = new ArrayList<Double>(candidates.size());
			for(int i=0;i<candidates.size();i++){
				WEACandidateCAS candidate = candidates.get(i);
				scores.add(candidate.getScore());
			}
			SortAlgorithm.BubbleSort(scores, candidates);
			// Out-domain means the candidate's relevant question is a no-answer entry; walking the
			// sorted list keeps the first of each kind and stops once both are found.
			WEACandidateCAS bestInDomainCandidate = null, bestOutDomainCandidate = null;
			for(WEACandidateCAS candidate:candidates){//取分数最高的 in domain question 和 out domain question 进行判定
				if(bestInDomainCandidate!=null && bestOutDomainCandidate!=null)
						break;
				if(candidate.getRelevantQuestion().isNoAnswerQuestion()){
					if(bestOutDomainCandidate==null)
						bestOutDomainCandidate = candidate;
				}else{
					if(bestInDomainCandidate==null)
						bestInDomainCandidate = candidate;
				}
				
			}
			
			// The overall top candidate's polarity is used only in the fallback branch below.
			String polarity = candidates.get(0).getPolarity();
			
			boolean isCorrect = false;
			if(bestInDomainCandidate!=null && bestOutDomainCandidate!=null){
				double bestInDomainScore = bestInDomainCandidate.getScore();
				double bestOutDomainScore = bestOutDomainCandidate.getScore();
				// E.g. in-domain 0.6 over out-domain 0.5 gives 1.2, predicting no answer at
				// threshold 1.3 and in-domain at 1.0; an out-domain score of 0 gives Infinity, or
				// NaN when both are 0, and neither is below threshold, so the in-domain branch is
				// taken.
				double ratio = bestInDomainScore/bestOutDomainScore;
				if(ratio<threshold){//低于阈值，预测no answer question
					if(isNoAnswerQuestion){
						isCorrect = true;
					}
				}else{//不低于阈值，预测in domain question
					// The in-domain prediction is judged by the best in-domain candidate, which
					// may rank below the overall top candidate.
					if(bestInDomainCandidate.getPolarity().equals("1")){
						isCorrect = true;
					}
				}
			}else{//缺少in domain candidate或out domain candidate时，按分数最高的候选正常判定
				// No threshold applies here, so these questions score the same at every threshold
				// tried.
				if(polarity.equals("1")){
					isCorrect = true;
				}
			}
			
			if(isCorrect){
				correct++;
				if(isNoAnswerQuestion)
					noAnswerCorrect++;
			}
		}
		double accuracy = (double)correct/wea_cases.size()*100;
		if(debug){
			double noAnswerAccuracy = (double)noAnswerCorrect/noAnswerTotal*100;
			System.out.println("noAnswer: "+noAnswerAccuracy+"\t"+noAnswerTotal+"\t"+noAnswerCorrect);
			System.out.println("total: "+accuracy+"\t"+wea_cases.size()+"\t"+correct);
		}
		
		return accuracy;
	}
	
	
	public static void main(String[] args) {
		String domain = "wow_es";
		String baseDir = "/nls/p/1193/ws/ws/watson/wea_data/QAligner/rerankOutput/";
		String dev1_path = baseDir+"dev1."+domain;
		String dev2_path = baseDir+"dev2."+domain;
	}
}
