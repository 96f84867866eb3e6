/*
 * Scores a linear ranking model as a Function objective. Each question has candidates, and each
 * candidate carries a feature vector and a label, where "1" marks a relevant answer. eval dots the
 * weight vector with every candidate's features and reorders the labels by score through
 * SortAlgorithm.BubbleSort. It then computes accuracy, MAP and MRR over those orders and turns the
 * chosen metric into a value to minimize.
 */
package renviza.watson;

import java.util.ArrayList;
import java.util.List;

import renviza.datastructure.Pair;
import renviza.datastructure.SortAlgorithm;
import renviza.datastructure.Triple;
import renviza.optimization.Function;

public class QAEvaluater extends Function{
	
	private List<List<Pair<List<Double>, String>>> trainSamples = null;
	
	private String Objective = "MAP";  // MAP, MRR or ACC
	
	public QAEvaluater(List<List<Pair<List<Double>, String>>> trainSamples) {
		this(trainSamples, "MAP");
	}
	
	public QAEvaluater(List<List<Pair<List<Double>, String>>> trainSamples, String obj) {
		this.trainSamples = trainSamples;
		Objective = obj;
	}

	@Override
	protected double eval(double[] xt) {
		Triple<Double, Double, Double> result = calcualte_accuracy_MAP_MRR(xt, trainSamples);	
		
		double score = 0.0;
		if(Objective.equals("MAP")) {
			score = result.getSecond();
		} else if(Objective.equals("MRR")) {
			score = result.getThird();
		} else {
			score = result.getFirst();
		}
		
		double squaredValue = 0.0;
		for(int i = 0; i < xt.length; i += 1) {
			squaredValue += xt[i] * xt[i];
		}
		squaredValue = Math.sqrt(squaredValue);
		
		// negated score plus the L2 norm of the weights, to be minimized
		return -1.0 * score + 1.0 * squaredValue;
	}

	@Override
	public int length() {
		// Reads the dimension from the first candidate of the first question, so an empty sample
		// list throws.
		return trainSamples.get(0).get(0).getFirst().size();
	}
	
	/**
	 * Accuracy counts questions whose top label is "1". Average precision averages precision@k
	 * over the relevant ranks, and reciprocal rank uses the first relevant rank. For labels 0,1,1:
	 * AveP=(1/2+2/3)/2≈0.583, RR=0.5, not accurate. A question with no "1" adds 0 but still counts
	 * in total. An empty list divides by zero and yields NaN.
	 */
	public static Triple<Double, Double, Double> calcualte_accuracy_MAP_MRR(List<List<String>> PolarityLists) {
		int total = PolarityLists.size();
		int accurate = 0;
		double MAP = 0.0;
		double MRR = 0.0;
		
		
		for(List<String> polarities: PolarityLists) {
			int numOfRelevant = 0;
			double AveP = 0.0;
			int rank = -1;
			for(int i = 0; i < polarities.size(); i += 1) {
				String polarity = polarities.get(i);
				if (i == 0 && polarity.equals("1")) {
					accurate += 1;
				}
				
				if(polarity.equals("1")){
					if(rank == -1) {
						rank = i + 1;
					}
					numOfRelevant++;
					double pk = 1.0 * numOfRelevant / (i + 1);
					AveP += pk;
				}
			}
			
			if (numOfRelevant != 0) {
				AveP /= numOfRelevant;
			}
			MAP += AveP;
			if(rank != -1) {
				MRR += 1.0 / rank;
			}
		}
		
		double accuracy = (double) accurate / total * 100.0;
		MAP /= total;
		MAP *= 100;
		
		MRR /= total;
		MRR *= 100;
		
		return new Triple<Double, Double, Double>(accuracy, MAP, MRR);
	}
	
	/**
	 * Labels are reordered together with the scores, so each label list follows score order. Every
	 * feature list needs at least xt.length entries.
	 */
	public static Triple<Double, Double, Double> calcualte_accuracy_MAP_MRR(double [] xt, List<List<Pair<List<Double>, String>>> trainSamples) {
		List<List<String>> PolarityLists = new ArrayList<List<String>>(trainSamples.size());
				
		for(List<Pair<List<Double>, String>> trainSamplesForEachQuestion: trainSamples) {
			List<Double> scores = new ArrayList<Double>(trainSamplesForEachQuestion.size());
			List<String> polarities = new ArrayList<String>(trainSamplesForEachQuestion.size());
			
			for(Pair<List<Double>, String> pair: trainSamplesForEachQuestion) {
				List<Double> features = pair.getFirst();
				String polarity = pair.getSecond();
				double score = 0.0;
				for(int i = 0; i < xt.length; i += 1) {
					score += xt[i] * features.get(i);
				}
				scores.add(score);
				polarities.add(polarity);
			}
			
			SortAlgorithm.BubbleSort(scores, polarities);
			PolarityLists.add(polarities);
		}
		
		return calcualte_accuracy_MAP_MRR(PolarityLists);
	}
}
