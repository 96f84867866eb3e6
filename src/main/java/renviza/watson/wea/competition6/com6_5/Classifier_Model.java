/*
 * Collects a vocabulary as a sorted set of distinct strings from the listed document files, then
 * loads a word2vec-type vector file through WordVectorAligner. It passes the loaded vectors, the
 * vocabulary and an output path to WordVectorCrop.crop_to_bin_file. main runs this once.
 */
package renviza.watson.wea.competition6.com6_5;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import renviza.watson.WordVectorAligner;
import renviza.watson.wea.common.WordVectorCrop;
import renviza.watson.wea.competition6.CropWordVectorsComp6;

public class Classifier_Model {

	public static void cropWordVec() throws IOException {
		
		String wordVecPath = "/5mb/e/qaRanker01/competition6/word2vec/universal.100.bin";
		String outPath = "/5mb/e/qaRanker01/competition6/data_6_5/passages/20151124/tmp/all.wordvec";

		System.out.print("Collecting vocabulary ... ");
		// The TreeSet merges results from every input path without duplicates, so the size printed
		// below is the distinct count.
		Set<String> vocab = new TreeSet<String>();
		List<String> paths = Arrays.asList(new String[] {
				"/5mb/e/qaRanker01/competition6/data_6_5/passages/20151124/tmp/all.documents"
		});
		for (String inpath : paths) {
			vocab.addAll(CropWordVectorsComp6.collectAllWords(inpath));
		}
		System.out.println(vocab.size());

		String wordVecType = "word2vec";
		System.out.print("Loading word vector ... ");
		WordVectorAligner wordvec = new WordVectorAligner(wordVecPath, wordVecType);
		System.out.print(wordvec.getWordSize());
		System.out.println(" DONE!");

		// The vocabulary must be complete before this call, because it is passed in a single call.
		WordVectorCrop.crop_to_bin_file(wordvec, vocab, outPath);
	}

	public static void main(String[] args) throws IOException {
		cropWordVec();
		System.out.println("DONE!");
	}
}
