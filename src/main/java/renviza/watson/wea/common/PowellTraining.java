/*
 * Trains candidate-ranking weights with the Powell optimizer and scores them on held-out data.
 * Questions read from several XML files become lists of (feature list, polarity) pairs. The
 * training samples drive an accuracy-based evaluator during optimization, and the resulting
 * weights are then measured by accuracy, MAP and MRR on the development samples.
 */
package renviza.watson.wea.common;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import renviza.datastructure.Pair;
import renviza.datastructure.Triple;
import renviza.optimization.Powell;
import renviza.util.NumUtils;
import renviza.watson.QAEvaluater;

public class PowellTraining {
	//读入数据
	public static List<List<Pair<List<Double>, String>>> readSamples(String prefix,int fold) throws IOException{
		List<WEAQuestion> questionSet = NewXmlIOUtils2SupportDependency.readQuestionsFromSeveralXMLFiles(prefix, fold);
		List<List<Pair<List<Double>, String>>> allSamples = new ArrayList<List<Pair<List<Double>, String>>>(questionSet.size());
		// contains(i) autoboxes the int index, so zero-based positions 7 and 9 are dropped; a
		// 12-value vector therefore yields 10 features in their original order.
		List<Integer> ignoreFeatures = Arrays.asList(7, 9); //忽略第7和第9个特征
		for(WEAQuestion question:questionSet){
			List<WEAAnswerCandidate> candidates = question.getAnswerCandidates();
			// One sample per question, one pair per candidate, with the candidate's polarity
			// string kept as its label.
			List<Pair<List<Double>, String>> sample = new ArrayList<Pair<List<Double>, String>>(candidates.size());
			for(WEAAnswerCandidate candidate:candidates){
				String polarity = candidate.getPolarity();
				double[] fv = candidate.getFeatureVector();
				List<Double> features = new ArrayList<Double>(fv.length);
				
				for(int i=0;i<fv.length;i++){
					if(ignoreFeatures.contains(i)) 
						continue;
					features.add(fv[i]);
				}
				sample.add(new Pair<List<Double>, String>(features, polarity));
			}
			allSamples.add(sample);
		}
		return allSamples;
	}
	public static void main(String[] args) throws IOException {
		String devPrefix = "/nls/p/1193/ws/ws/watson/wea_data/competition4/preprocessed/search/spj/output/dev/dev_onlyQuestion.fv";
		int devFold = 20;
		List<List<Pair<List<Double>, String>>> devSamples = readSamples(devPrefix, devFold);
		String trainPrefix = "/nls/p/1193/ws/ws/watson/wea_data/competition4/preprocessed/search/spj/output/train/train_onlyQuestion.fv";
		int trainFold = 30;
		List<List<Pair<List<Double>, String>>> trainSamples = readSamples(trainPrefix, trainFold);
		QAEvaluater qaEval = new QAEvaluater(trainSamples,"Accuracy");
		//Powell
		double[] weights = new double[qaEval.length()];
		for(int i=0;i<qaEval.length();i++){
			weights[i] = NumUtils.randomWeight(0.1);
		}
		Powell.debug = true;
		System.out.println("Powell training ... ");
		// The Powell object is not kept; the weights are printed afterwards as the best
		// parameters, so the code relies on the constructor running the optimization and updating
		// this array in place.
		new Powell(qaEval, weights, 0.1);
		System.out.println("Best Params");
		for(int i=0;i<weights.length;i++) System.out.print(weights[i]+", ");
			// Despite its indentation this println is outside the loop and runs once, ending the
			// line of weights.
			System.out.println();
		// The trained weights are scored on the development samples, which took no part in
		// training.
		Triple<Double, Double, Double> result = QAEvaluater.calcualte_accuracy_MAP_MRR(weights, devSamples);
		System.out.println("Accuracy\tMAP\tMRR");
		System.out.println(result.getFirst()+"\t"+result.getSecond()+"\t"+result.getThird());
		
		System.out.println("DONE!");
	}
}
