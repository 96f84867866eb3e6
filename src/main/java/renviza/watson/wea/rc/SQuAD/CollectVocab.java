/*
 * Loads a word-vector model, reads a vocabulary file with one word per line, and writes each word
 * the model knows as one line: the word, then its vector values separated by spaces. Words the
 * model does not contain are only counted and reported on standard output.
 */
package renviza.watson.wea.rc.SQuAD;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import renviza.util.IOUtils;
import renviza.watson.WordVectorAligner;

public class CollectVocab {

	public static void collect_word_embedding(String vocabPath, String outPath, String wordvecPath, String wordvecType)
			throws IOException {
		System.out.print("Loading word vector ... ");
		WordVectorAligner wordvec = new WordVectorAligner(wordvecPath, wordvecType);
		System.out.print(wordvec.getWordSize());
		System.out.println(" DONE!");

		List<String> words = IOUtils.readLines(vocabPath);

		BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outPath);

		List<String> unkwords = new ArrayList<>();
		for (String word : words) {
			if (wordvec.containWord(word)) {
				float[] values = wordvec.getVector(word);
				// A word the model reports as known can still yield a null vector; such a word is
				// skipped and is not counted as unknown.
				if (null == values) {
					continue;
				}
				String vector = "";
				for (float value : values) {
					vector = vector + " " + value;
				}
				// The loop puts a space before every value, so trim removes the leading one:
				// values {0.5, 1.0} build " 0.5 1.0", which becomes "0.5 1.0".
				vector = vector.trim();
				outFile.write(word + " " + vector + "\n");
			} else {
				unkwords.add(word);
			}
		}

		System.out.println("Number of unk words is: " + unkwords.size());

		outFile.close();
	}

	public static void main(String[] args) throws IOException {
		String vocabPath = "/u/jdoe/jdoe1/openQA/data/SQuAD_SIRE/vocab.txt";
		String outPath = "/u/jdoe/jdoe1/openQA/data/SQuAD_SIRE/vocab.wo_lucene.txt";
		String wordvecPath = "/u/jdoe/jdoe1/openQA/data/SQuAD_SIRE/wordvec/wordvec.bin";
		String wordvecType = "word2vec";
		collect_word_embedding(vocabPath, outPath, wordvecPath, wordvecType);

		System.out.println("DONE!");
	}

}
