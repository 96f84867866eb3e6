/*
 * Two reporting helpers over a question file read by WEAQuestion.readAllQuestions. countLabels
 * collects the distinct PAUTID labels per domain and prints each domain's label count and sorted
 * labels. countContentWords prints each question's count of tokens outside a stop-word set, then
 * the average. main runs only countLabels on a fixed training file.
 */
package renviza.watson.senenceClassification;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import renviza.util.StrUtils;
import renviza.watson.wea.common.WEAQuestion;

public class Statistics {
	

	public static void countLabels(String inpath) throws IOException{
		List<WEAQuestion> questions = WEAQuestion.readAllQuestions(inpath, 0);
		Map<String, Set<String>> domain_labels_map = new TreeMap<String, Set<String>>();
		for (WEAQuestion question : questions){
			String domain = question.getDomain();
			List<String> PAUTIDs = question.getPAUTIDs();
			Set<String> labels = null;
			// A domain seen for the first time gets a new TreeSet, so repeated labels count once;
			// questions in domain A labeled {x, y} and {y} print "A 2" then "[x, y]".
			if (domain_labels_map.containsKey(domain)){
				labels = domain_labels_map.get(domain);
			}else{
				labels = new TreeSet<String>();
			}
			labels.addAll(PAUTIDs);
			// The TreeMap keeps domains sorted, so the report loop below prints them in
			// alphabetical order.
			domain_labels_map.put(domain, labels);
		}
		
		for (String domain : domain_labels_map.keySet()){
			Set<String> labels = domain_labels_map.get(domain);
			System.out.println(domain + "\t" + labels.size());
			System.out.println(labels);
		}
	}
	
	public static void countContentWords(String inpath, Set<String> ignoreWordsSet) throws IOException{
		List<WEAQuestion> questions = WEAQuestion.readAllQuestions(inpath, 0);
		int total = 0;
		for (WEAQuestion question : questions){
			String questionText = question.getQuestionText();
			// Tokens are lowercased and split on runs of whitespace, so stop-word entries only
			// match when written in lowercase.
			String[] qWords=StrUtils.concatenate(questionText).toLowerCase().split("\\s+");
			int count = 0;
			for (String word : qWords){
				if (! ignoreWordsSet.contains(word)){
					count += 1;
				}
			}
			total += count;
			System.out.println(count);
		}
		// An empty file gives 0 / 0.0 in double arithmetic, which prints NaN instead of throwing.
		double average = (double) total / questions.size();
		System.out.println("average: " + average);
	}
	
	public static void main(String[] args) throws IOException{
		String inpath = "/5mb/d/bolt-zh/jdoe/1193/ws/watson/wea_data/competition4/original/Combined_4.0_train.csv";
		countLabels(inpath);
		
		String idfPath = "/nls/p/1193/ws/ws/watson/wea_data/competition4/preprocessed/IDF/combine.idf";
		String stopWordPath = "/nls/p/1193/ws/ws/watson/wea_data/common/en.spont";
		
		String wordvecPath = "/5mb/d/bolt-zh/jdoe/1193/ws/watson/wea_data/competition4/preprocessed/word2vec/WEA_english_vectors_300.bin";
		String wordvecType = "word2vec";
		System.out.println("DONE!");
	}
	
}
