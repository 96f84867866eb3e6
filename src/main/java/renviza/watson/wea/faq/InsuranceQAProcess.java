package renviza.watson.wea.faq;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;

import renviza.util.IOUtils;

public class InsuranceQAProcess {
	public static void main(String[] args) throws IOException {
		Map<String, Integer> key_count_map = new TreeMap<>();
		
		String inpath = "/5mb/e/qaRanker01/learn2rank/data/insuranceQA-master/question.train.token_idx.label";
		
		
		BufferedReader inFile = IOUtils.build_UTF8_InputStream(inpath);
		String line = "";
		while ((line = inFile.readLine()) != null) {
			String[] tmps = line.split("\t");
			String[] aids = tmps[1].split(" ");
			for (String aid : aids) {
				int count = 0;
				if (key_count_map.containsKey(aid)) {
					count = key_count_map.get(aid);
				}
				key_count_map.put(aid, count + 1);
			}
		}
		inFile.close();
		
		for (String aid : key_count_map.keySet()) {
			int count = key_count_map.get(aid);
			System.out.println(aid + "\t" + count);
		}
		
		System.out.println(key_count_map.size());
	}
}
