/*
 * Prints label statistics for XML question sets. longTailQuestionStatistic groups question–PAUTID
 * pairs by how many pairs each PAUTID has and prints the percentage of pairs in each size bucket.
 * getAllPAUTIDs and PAUTIDCoverage measure how many dev and test labels also occur in training,
 * and main runs that check for the competition6 splits.
 */
package renviza.watson.wea.wow_en;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import renviza.datastructure.Counter;
import renviza.datastructure.SortAlgorithm;
import renviza.watson.wea.common.NewXmlIOUtils2SupportDependency;
import renviza.watson.wea.common.WEAQuestion;

public class QuestionSetStatistic {
	
	public static void longTailQuestionStatistic(String questionSetPath) throws IOException {
		List<WEAQuestion> questions = NewXmlIOUtils2SupportDependency.readWEAQuestionsFromXMLFile(questionSetPath);
		// Counts question–PAUTID pairs rather than questions, so a question with two PAUTIDs adds
		// 2. This keeps it consistent with the cluster-size sums used below.
		double total = 0.0;
		
		// PAUTID -> corresponding question count (cluster size)
		Counter<String> PAUCounter = new Counter<>();
		for (WEAQuestion question : questions) {
			for (String PAUTID : question.getPAUTIDs()) {
				++total;
				PAUCounter.add(PAUTID);
			}
		}
		
		// cluster size -> number of clusters with that size
		Counter<Double> ClusterNum = new Counter<>();
		for (String PAUTID : PAUCounter.keySet()) {
			double count = PAUCounter.getCount(PAUTID);
			// Converts per-PAUTID counts into a count of clusters per size. For example, three
			// PAUTIDs each seen 4 times give key 4.0 the value 3.
			ClusterNum.add(count);
		}
		
		// <cluster name, cluster count>
		List<Double> clusterName = new ArrayList<>();
		List<Double> clusterCount = new ArrayList<>();
		for (double key: ClusterNum.keySet()) {
			double count = ClusterNum.getCount(key);
			clusterName.add(key);
			clusterCount.add(count);
		}
		// sort the cluster arrays according to cluster name
		SortAlgorithm.BubbleSort(clusterName, clusterCount, false);
		
		// based on the cluster distributions, I build the histogram
		Counter<String> histgram = new Counter<>();
		for (int i = 0; i < clusterName.size(); ++i) {			
			double name  = clusterName.get(i);
			double count = clusterCount.get(i);
			// size × clusters is the number of pairs in clusters of that size. With total 100 and
			// three clusters of size 4, that gives 12 pairs and a ratio of 12.0.
			double curTotal = name * count;
			double curRatio = curTotal / total * 100.0;
			
			String curName = "";	
			// Buckets accumulate ratios across sizes, so the printed values add up to 100 when
			// total is above zero. Every size above 30 goes into the last bucket. An empty
			// question list prints nothing.
			if (name == 1) curName = "(0,1]";
			else if (name <= 5) curName = "(1,5]";
			else if (name <= 10) curName = "(5,10]";
			else if (name <= 20) curName = "(10,20]";
			else if (name <= 30) curName = "(20,30]";
			else curName = "(30,100]";
			histgram.add(curName, curRatio);
		}
		for (String name: histgram.keySet()) {
			double value = histgram.getCount(name);
			System.out.println(name + "\t" + String.format("%.2f", value));
		}
	}
	
	public static Set<String> getAllPAUTIDs(List<WEAQuestion> questions) {
		// The TreeSet removes repeated PAUTIDs across questions and keeps them in sorted order.
		Set<String> allPAUTIDs = new TreeSet<>();
		for (WEAQuestion question : questions) {
			allPAUTIDs.addAll(question.getPAUTIDs());
		}
		return allPAUTIDs;
	}
	
	public static double PAUTIDCoverage(Set<String> set1, Set<String> set2) { 
		// set2's PAUTID is covered by set1 or not
		int total = set2.size();
		int covered = 0;
		for (String PAUTID: set2) {
			if (set1.contains(PAUTID)) ++covered;
		}		
		double accuacy = (double)covered / (double)total * 100.0;
		// Prints total, covered and percentage tab-separated before returning, so main's println
		// shows the percentage a second time.
		System.out.println(total + "\t" + covered + "\t" + accuacy );
		return accuacy;
	}
	
	public static void main(String[] args) throws IOException {
		String inpath = "/5mb/e/qaRanker01/competition6/xml/cmp6.train.xml";
		List<WEAQuestion> trainQuestions = NewXmlIOUtils2SupportDependency.readWEAQuestionsFromXMLFile(inpath);
		// Training labels are the reference; dev and test are each measured against them.
		Set<String> trainPAUTIDs = getAllPAUTIDs(trainQuestions);
		
		inpath = "/5mb/e/qaRanker01/competition6/xml/cmp6.dev.xml";
		List<WEAQuestion> devQuestions = NewXmlIOUtils2SupportDependency.readWEAQuestionsFromXMLFile(inpath);
		Set<String> devPAUTIDs = getAllPAUTIDs(devQuestions);
		System.out.println(PAUTIDCoverage(trainPAUTIDs, devPAUTIDs));
		
		inpath = "/5mb/e/qaRanker01/competition6/xml/cmp6.test.xml";
		List<WEAQuestion> testQuestions = NewXmlIOUtils2SupportDependency.readWEAQuestionsFromXMLFile(inpath);
		Set<String> testPAUTIDs = getAllPAUTIDs(testQuestions);
		System.out.println(PAUTIDCoverage(trainPAUTIDs, testPAUTIDs));
	}
}
