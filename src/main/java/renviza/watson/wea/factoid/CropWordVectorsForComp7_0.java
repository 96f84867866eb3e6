/*
 * Builds the set of words that occur in fixed lists of QA data files and passes it, with the full
 * word2vec vectors, to WordVectorCrop.crop_to_bin_file to write a cropped binary vector file. Each
 * crop method runs the same order: union the vocabulary from its files through collectAllWords,
 * load the vectors with WordVectorAligner, then call the crop with its own output path. The
 * methods share no state, and main runs only crop_wordvec_for_bline.
 */
package renviza.watson.wea.factoid;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.Set;
import java.util.TreeSet;

import renviza.util.IOUtils;
import renviza.watson.WordVectorAligner;
import renviza.watson.wea.common.WordVectorCrop;

public class CropWordVectorsForComp7_0 {

	/**
	 * Reads a block format in which the first line of each block gives words from its first tab
	 * column and every following line up to a blank line gives words from its second column; all
	 * text is lowercased. For example, a header "What is X\tfoo" adds "what", "is" and "x", and a
	 * line "d1\tThe cat" adds "the" and "cat". Each non-header line needs at least two tab
	 * columns.
	 */
	public static Set<String> collectAllWords(String inpath) throws IOException {
		BufferedReader inFile = IOUtils.build_UTF8_InputStream(inpath);
		Set<String> wordSet = new TreeSet<String>();
		String line = "";
		while ((line = inFile.readLine()) != null) {
			String []items = line.toLowerCase().split("\t");
			String []words = items[0].split("\\s+");
			for (String word : words)
				wordSet.add(word);
			
			// following lines up to a blank line carry their text in the second column
			while ((line = inFile.readLine()) != null && line.equals("") == false) {
				items = line.toLowerCase().split("\t");
				words = items[1].split("\\s+");
				for (String word : words)
					wordSet.add(word);
			}
		}
		inFile.close();
		return wordSet;
	}

	/**
	 * Uses a flat format instead: blank lines are skipped, case is kept, and a row with at most
	 * four tab columns gives words from column 0, while a wider row gives words from column 1. For
	 * example, a 3-column row uses its first column and a 6-column row its second.
	 */
	public static Set<String> collectAllWords_bak(String inpath) throws IOException {
		BufferedReader inFile = IOUtils.build_UTF8_InputStream(inpath);
		Set<String> wordSet = new TreeSet<String>();
		String line = "";
		while ((line = inFile.readLine()) != null) {
			if (line.equals(""))
				continue;
			String[] items = line.split("\t");
			String []words = null;
			if (items.length <= 4)
				words = items[0].split("\\s+");
			else if (items.length > 4)
				words = items[1].split("\\s+");
			for (String word : words)
				wordSet.add(word);
		}
		inFile.close();
		return wordSet;
	}

	public static void crop_wordvec_for_allfiles() throws IOException {
		System.out.print("Collecting vocabulary ... ");
		String[] allFilenames = new String[] { "/nls/p/1172/ws2/qa/search/passages/comp7.0.train.passages", // train set
				"/nls/p/1172/ws2/qa/search/passages/comp7.0.dev.passages", // dev set
				"/nls/p/1172/ws2/qa/search/passages/comp7.0.test.passages", // test set
				"/nls/p/1172/ws2/qa/search/passages/comp7.0.public.passages" }; // public set
		// The TreeSet drops words repeated across the train, dev, test and public files, so the
		// printed size counts distinct words.
		Set<String> vocab = new TreeSet<String>();
		for (String filename : allFilenames)
			vocab.addAll(collectAllWords(filename));
		System.out.println(vocab.size());

		String wordVecPath = "/nls/p/1172/ws2/qa/wordvec/wordvec.bin";
		String wordVecType = "word2vec";
		System.out.print("Loading word vector ... ");
		// The full vector file is loaded only after the vocabulary is complete, and the cropped
		// output depends on both.
		WordVectorAligner wordvec = new WordVectorAligner(wordVecPath, wordVecType);
		System.out.print(wordvec.getWordSize());
		System.out.println(" DONE!");

		String outPath = "/nls/p/1172/ws2/qa/wordvec/wordvec_crop.bin";
		WordVectorCrop.crop_to_bin_file(wordvec, vocab, outPath);
	}

	public static void crop_wordvec_for_chunk_files() throws IOException {
		System.out.print("Collecting vocabulary ... ");
		String[] allFilenames = new String[] {
				"/nls/p/1172/ws2/qa/search/chunk/chunkEvidence/removeUselessWords/comp7.0.dev.chunkEvidence.filter",
				"/nls/p/1172/ws2/qa/search/chunk/chunkEvidence/removeUselessWords/comp7.0.test.chunkEvidence.filter",
				"/nls/p/1172/ws2/qa/search/chunk/chunkEvidence/removeUselessWords/comp7.0.train.chunkEvidence.filter"};
		Set<String> vocab = new TreeSet<String>();
		for (String filename : allFilenames)
			vocab.addAll(collectAllWords(filename));
		System.out.println(vocab.size());

		String wordVecPath = "/nls/p/1172/ws2/qa/wordvec/wordvec.bin";
		String wordVecType = "word2vec";
		System.out.print("Loading word vector ... ");
		WordVectorAligner wordvec = new WordVectorAligner(wordVecPath, wordVecType);
		System.out.print(wordvec.getWordSize());
		System.out.println(" DONE!");

		String outPath = "/nls/p/1172/ws2/qa/search/chunk/chunkEvidence/removeUselessWords/wordvec_crop.bin";
		WordVectorCrop.crop_to_bin_file(wordvec, vocab, outPath);
	}

	public static void crop_wordvec_for_bline() throws IOException {
		System.out.print("Collecting vocabulary ... ");
		String[] allFilenames = new String[] { "/nls/p/1172/ws2/qa/search/blind/comp7.0.blind.tab.xml.ents.passages.ranklist", 
				"/5mb/d/watson3/ws/ws1172/qa/search/public/comp7.0.public.tab.xml.ents.passages.ranklist",
				"/5mb/d/watson3/ws/ws1172/qa/search/comp7q/dev/comp7.0.dev.chunks.ranklist.global_search.features.scale.binary_features.distvector.remove_words",
				"/5mb/d/watson3/ws/ws1172/qa/search/comp7q/test/comp7.0.test.chunks.ranklist.global_search.features.scale.binary_features.distvector.remove_words",
				"/5mb/d/watson3/ws/ws1172/qa/search/comp7q/train/comp7.0.train.chunks.ranklist",};
		Set<String> vocab = new TreeSet<String>();
		for (String filename : allFilenames)
			vocab.addAll(collectAllWords(filename));
		System.out.println(vocab.size());

		String wordVecPath = "/nls/p/1172/ws2/qa/wordvec/wordvec.bin";
		String wordVecType = "word2vec";
		System.out.print("Loading word vector ... ");
		WordVectorAligner wordvec = new WordVectorAligner(wordVecPath, wordVecType);
		System.out.print(wordvec.getWordSize());
		System.out.println(" DONE!");

		String outPath = "/nls/p/1172/ws2/qa/search/comp7q/train/wordvec_crop.bin";
		WordVectorCrop.crop_to_bin_file(wordvec, vocab, outPath);
	}

	public static void main(String[] args) throws IOException {
		crop_wordvec_for_bline();
		
		System.out.println("DONE!");
	}
}
