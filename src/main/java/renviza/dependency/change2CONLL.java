/*
 * Pairs a tagged text file with a CoNLL-format dependency file, token by token. Each line of the
 * tagged file is one sentence of space-separated word/tag tokens. Each token consumes one CoNLL
 * line, and one more line is skipped after each sentence as the blank separator. Both methods rely
 * on the two files holding the same tokens in the same order.
 */
package renviza.dependency;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;

public class change2CONLL {

	/**
	 * Writes one 8-column CoNLL line per token, with the word as both form and lemma and the tag
	 * in both tag columns; head and relation are copied from CoNLL columns 7 and 8 (array indexes
	 * 6 and 7).
	 */
	public static void buildTestFile(String CONLLinfile, String POSinfile,
			String outfile) throws IOException {

		InputStreamReader CONLLin = new InputStreamReader(
				new FileInputStream(CONLLinfile), Charset.forName("utf-8"));
		BufferedReader CONLLinFile = new BufferedReader(CONLLin);
		InputStreamReader POSin = new InputStreamReader(new FileInputStream(
				POSinfile), Charset.forName("utf-8"));
		BufferedReader POSinFile = new BufferedReader(POSin);
		OutputStreamWriter out = new OutputStreamWriter(new FileOutputStream(
				outfile), Charset.forName("utf-8"));
		BufferedWriter outFile = new BufferedWriter(out);

		try {
		String line = "";
		while ((line = POSinFile.readLine()) != null) {
			String[] word_POSs = line.split(" ");
System.out.println(line);
			for (int i = 0; i < word_POSs.length; i++) {
				// Splitting at the last slash keeps slashes inside the word, so 1/2/CD yields word
				// 1/2 and tag CD.
				int slash = word_POSs[i].lastIndexOf('/');
				String word = word_POSs[i].substring(0, slash);
				String POS = word_POSs[i].substring(slash + 1);

				String CONLLline = CONLLinFile.readLine();
				String[] tmp = CONLLline.split("\t");
				String head = tmp[6];
				String label = tmp[7];

				String outline = (i + 1) + "\t" + word + "\t" + word + "\t"
						+ POS + "\t" + POS + "\t" + "_" + "\t" + head + "\t"
						+ label;

				outFile.write(outline + "\n");
			}

			CONLLinFile.readLine();
			outFile.write("\n");
		}

		} finally {
			POSinFile.close();
			CONLLinFile.close();
			outFile.close();
		}
	}

	
	/**
	 * Prints the share of tokens whose tag equals the gold tag in CoNLL column 4; with no tokens
	 * at all the double division prints NaN.
	 */
	public static void POSAccuracy(String CONLLinfile, String POSinfile)
			throws IOException {

		InputStreamReader CONLLin = new InputStreamReader(
				new FileInputStream(CONLLinfile), Charset.forName("utf-8"));
		BufferedReader CONLLinFile = new BufferedReader(CONLLin);
		InputStreamReader POSin = new InputStreamReader(new FileInputStream(
				POSinfile), Charset.forName("utf-8"));
		BufferedReader POSinFile = new BufferedReader(POSin);

		try {
		int total = 0;
		int correct = 0;
		String line = "";
		while ((line = POSinFile.readLine()) != null) {
			String[] word_POSs = line.split(" ");

			for (int i = 0; i < word_POSs.length; i++) {
				int slash = word_POSs[i].lastIndexOf('/');
				String word = word_POSs[i].substring(0, slash);
				String POS = word_POSs[i].substring(slash + 1);

				String CONLLline = CONLLinFile.readLine();
				String[] tmp = CONLLline.split("\t");
				String goldPOS = tmp[3];

				total++;
				if (goldPOS.equals(POS))
					correct++;

			}

			CONLLinFile.readLine();
		}

		System.out.println((double) correct / total);
		} finally {
			POSinFile.close();
			CONLLinFile.close();
		}
	}

	public static void main(String[] args) throws IOException {
		String CONLLinfile = "F:/my-own-document/EMNLP2011/CHN_testSet.CONLL";
		String POSinfile = "F:/my-own-document/EMNLP2011/POS";
		String outfile = "F:/my-own-document/EMNLP2011/result.txt";

		POSAccuracy(CONLLinfile, POSinfile);

		System.out.println("DONE");
	}
}
