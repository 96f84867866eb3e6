/*
 * Rewrites text corpora so every word is replaced by its overlapping character n-grams, for use as
 * word-embedding training data. toCharacterNgram does the per-line work. The three converters
 * lowercase and trim each input line, pass it through with n = 3, and write one output line per
 * input line. The Portuguese converter reads many files listed in one file and skips blank lines.
 * The main method runs only the English converter.
 */
package renviza.watson.wea.spanish;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.util.List;

import renviza.util.IOUtils;

public class NgramForWordEmbedding {

	// splits every word into its character n-grams; shorter words are kept as they are
	public static String toCharacterNgram(String line, int n) {
		// Callers trim the line first; otherwise a leading blank would produce an empty first
		// token.
		String[] words = line.split("\\s+");
		String outLine = "";
		for (String word : words) {
			if (word.length() >= n) {
				// A word of length L gives L - n + 1 n-grams. "casa" with n = 3 gives "cas" and
				// "asa", so "casa de" becomes "cas asa de".
				for (int i = 0; i < word.length() - n + 1; i++) {
					String curWord = "";
					for (int j = 0; j < n; j++) {
						curWord = curWord + word.charAt(i + j);
					}
					outLine = outLine + " " + curWord.trim();
				}
			} else {
				// An empty line yields one empty token here, so it comes out as an empty string.
				outLine = outLine + " " + word;
			}
		}
		outLine = outLine.trim();
		return outLine;
	}

	public static void change2Trigram() throws IOException {
		// input a raw sentence
		String inpath = "/nls/p/1193/ws/ws/watson/wea_data/competition5/preprocessed/word2vec/spanish_train.txt";
		// output a sentence with trigram
		String outpath = "/5mb/e/qaRanker01/caixa/word2vec/spanish_train_trigram.txt";
		BufferedReader inFile = IOUtils.build_UTF8_InputStream(inpath);
		BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outpath);
		String line = "";
		// Blank input lines are written as blank output lines, which keeps line counts equal.
		while ((line = inFile.readLine()) != null) {
			line = line.toLowerCase().trim();
			line = toCharacterNgram(line, 3);
			outFile.write(line + "\n");
		}
		inFile.close();
		outFile.close();
	}

	public static void change2Trigram4English() throws IOException {
		// input a raw sentence
		String inpath = "/nls/p/1193/ws/ws/watson/wea_data/competition4/preprocessed/word2vec/english_train.txt";
		// output a sentence with trigram
		String outpath = "/5mb/e/qaRanker01/wow_en/word2vec/english_trigram.txt";
		BufferedReader inFile = IOUtils.build_UTF8_InputStream(inpath);
		BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outpath);
		String line = "";
		while ((line = inFile.readLine()) != null) {
			line = line.toLowerCase().trim();
			line = toCharacterNgram(line, 3);
			outFile.write(line + "\n");
		}
		inFile.close();
		outFile.close();
	}

	public static void change2Trigram4Portuguese() throws IOException {
		// input a list of raw files
		String inpath = "/nls/p/1218/autobuilder_ws/en-us_pt-br/20150625/pt.20150625.raw.fof";
		// output a sentence with trigram
		String outpath = "/5mb/e/qaRanker01/portugal/word2vec/portugal_train_trigram.txt";
		BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outpath);

		// readFOFFile supplies the input file names, and every file is written into the single
		// output in list order.
		List<String> filenames = IOUtils.readFOFFile(inpath);
		for (String filename : filenames) {
			BufferedReader inFile = IOUtils.build_UTF8_InputStream(filename);
			String line = "";
			while ((line = inFile.readLine()) != null) {
				line = line.trim();
				if (line.isEmpty()) {
					continue;
				}
				line = line.toLowerCase();
				line = toCharacterNgram(line, 3);
				outFile.write(line + "\n");
			}
			inFile.close();
		}
		outFile.close();
	}

	public static void main(String[] args) throws IOException {
		change2Trigram4English();
		System.out.println("DONE!");
	}

}
