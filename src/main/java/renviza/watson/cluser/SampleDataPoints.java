/*
 * Groups a tab-separated label/text file by label, shuffles each group and writes at most a fixed
 * number of lines per label. main then does this for several corpora and crops a loaded
 * word-vector set down to the words of each sampled file. The vector set is loaded once before the
 * loop and reused for every domain.
 */
package renviza.watson.cluser;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import renviza.util.IOUtils;
import renviza.util.NumUtils;
import renviza.watson.WordVectorAligner;
import renviza.watson.wea.common.WordVectorCrop;
import renviza.watson.wea.universal.CropWordVectors;

public class SampleDataPoints {
	
	/**
	 * Each input line must hold a tab, since items[1] is read without a check; text after a second
	 * tab is dropped. Output lines come out grouped by label in sorted label order, because the
	 * map is a TreeMap.
	 */
	public static void sample(String inpath, String outpath, int samplePerClass) throws IOException{
		Map<String, List<String>> class_instances_map =  new TreeMap<>();
		BufferedReader inFile = IOUtils.build_UTF8_InputStream(inpath);
		String line = "";
		while((line=inFile.readLine())!=null){
			String[] items = line.split("\t");
			String label = items[0];
			String text = items[1];
			List<String> instances = null;
			if(class_instances_map.containsKey(label)){
				instances = class_instances_map.get(label);
			}else{
				instances = new ArrayList<>();
			}
			instances.add(text);
			// The put matters only for a label seen the first time; for a known label it stores
			// the same list again.
			class_instances_map.put(label, instances);
		}
		inFile.close();
	
		BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outpath);
		for(String label:class_instances_map.keySet()){
			List<String> instances = class_instances_map.get(label);
			NumUtils.shuffle(instances);
			NumUtils.shuffle(instances);
			NumUtils.shuffle(instances);
			// A class with fewer instances than samplePerClass, say 300 against 1000, writes all
			// 300 of them.
			for(int i=0; i<samplePerClass && i<instances.size(); i++){
				String text = instances.get(i);
				outFile.write(label+"\t"+text+"\n");
			}
		}
		outFile.close();
	}
	
	public static void main(String[] args) throws IOException{
		String wordVecPath = "/nls/p/1193/ws/ws/watson/wea_data/competition4/preprocessed/word2vec/WEA_english_new_vectors_300.bin";
		String wordVecType = "word2vec";
		
		System.out.print("Loading word vector ... ");
		WordVectorAligner wordvec = new WordVectorAligner(wordVecPath, wordVecType);
		System.out.print(wordvec.getWordSize());
		System.out.println(" DONE!");
				
		String inBaseDir = "/5mb/e/qaRanker01/sent_sim/data/classification/tsv/";
		List<String> domains = Arrays.asList("ag_news", "dbpedia", "yahoo_answers");
		int samplePerClass = 1000;
		String outBaseDir = "/5mb/e/qaRanker01/cluster/data/short_text/";
		
		for(String domain:domains){
			String inpath = inBaseDir+domain+".train.tsv";
			String outpath = outBaseDir+domain+".txt";
			System.out.println(inpath);
			SampleDataPoints.sample(inpath, outpath, samplePerClass);
			
			// outpath is read only after sample has closed it, so this step sees the full written
			// sample.
			Set<String> vocab = CropWordVectors.collectAllWords(outpath);			
			String wordvecOutPath = outBaseDir+domain+".croped_word_vectors.bin";
			WordVectorCrop.crop_to_bin_file(wordvec, vocab, wordvecOutPath);
		}
		
		
		System.out.println("DONE!");
		
	}

}
