package renviza.watson.wea.faq;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import renviza.datastructure.Pair;
import renviza.util.IOUtils;
import renviza.watson.wea.factoid.QuestionTypeClassification;

public class BuildDataSets { 
	public static void splitDataSetForCrossValiation (String inPrefix, String outPrefix) throws IOException {
		String positivePath = inPrefix + ".pos";
		String negativePath = inPrefix + ".neg";
		List<String> positives = IOUtils.readLines(positivePath);
		List<String> negatives = IOUtils.readLines(negativePath);
		
		int folds = 10;
		int pFoldSize = positives.size()/folds;
		int nFoldSize = negatives.size()/folds;
		
		for (int i = 0; i < folds; i++) {
			List<Pair<String, String>> trainSet = new ArrayList<>();
			List<Pair<String, String>> devSet = new ArrayList<>();
			List<Pair<String, String>> testSet = new ArrayList<>();
			
			int devFold = i;
			for (int j = 0; j < pFoldSize; j++) {
				int curID = devFold*pFoldSize + j;
				devSet.add(new Pair<String, String>("1", positives.get(curID)));
			}
			for (int j = 0; j < nFoldSize; j++) {
				int curID = devFold*nFoldSize + j;
				devSet.add(new Pair<String, String>("0", negatives.get(curID)));
			}
			
			int testFold = i + 1;
			if (testFold >= folds) {
				testFold = 0;
			}
			for (int j = 0; j < pFoldSize; j++) {
				int curID = testFold*pFoldSize + j;
				testSet.add(new Pair<String, String>("1", positives.get(curID)));
			}
			for (int j = 0; j < nFoldSize; j++) {
				int curID = testFold*nFoldSize + j;
				testSet.add(new Pair<String, String>("0", negatives.get(curID)));
			}
			
			for (int trainFold = 0; trainFold < folds; trainFold++) {
				if (trainFold == devFold) continue;
				if (trainFold == testFold) continue;
				
				for (int j = 0; j < pFoldSize; j++) {
					int curID = trainFold*pFoldSize + j;
					trainSet.add(new Pair<String, String>("1", positives.get(curID)));
				}
				for (int j = 0; j < nFoldSize; j++) {
					int curID = trainFold*nFoldSize + j;
					trainSet.add(new Pair<String, String>("0", negatives.get(curID)));
				}
			}
			
			for (int curID = folds*pFoldSize; curID < positives.size(); curID++) {
				trainSet.add(new Pair<String, String>("1", positives.get(curID)));
			}
			for (int curID = folds*nFoldSize; curID < negatives.size(); curID++) {
				trainSet.add(new Pair<String, String>("0", negatives.get(curID)));
			}
			
			String trainPath = outPrefix + "." + i + ".train" + ".xml";
			String devPath   = outPrefix + "." + i + ".dev" + ".xml";
			String testPath  = outPrefix + "." + i + ".test" + ".xml";
			
			QuestionTypeClassification.outputXML(trainSet, "train", trainPath);
			QuestionTypeClassification.outputXML(devSet, "dev", devPath);
			QuestionTypeClassification.outputXML(testSet, "test", testPath);
		}
	}
	
	public static void tsv2xml (String inpath, String outpath, String prefix) throws IOException {
		List<String> lines = IOUtils.readLines(inpath);
		List<Pair<String, String>> instances = new ArrayList<>();
		for (String line : lines) {
			String[] items = line.split("\t");
			instances.add(new Pair<String, String>(items[0], items[1]));
		}
		
		QuestionTypeClassification.outputXML(instances, prefix, outpath);
	}
	
	public static void main(String[] args) throws IOException {
		String[] dataSets = {"train", "dev", "test"};
		String inDir = "/nls/p/1193/ws/ws/watson/wea_data/sentenceClassify/data/QuestionType/";
		String outDir = "/nls/p/1193/ws/ws/watson/wea_data/sentenceClassify/data/split/";
		
		/* create xml format */
		for (String dataSet : dataSets) {
			String inpath  = inDir + dataSet + ".questionType";
			String outpath = outDir + "questionType." + dataSet + ".xml";
			tsv2xml(inpath, outpath, dataSet);
		}
	}
}
