/*
 * Strips diacritics from text, and builds a lowercased monolingual corpus in which in-domain
 * documents are repeated around general text. removeAccents is also used by
 * CaixabankProcess.removeAccent.
 */
package renviza.watson.wea.spanish;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.text.Normalizer;

import renviza.util.IOUtils;

public class RemoveAccentForWord2VectorTraining {

	/**
	 * NFD splits each accented letter into its base letter and combining marks, and the regex
	 * removes the marks. So "canción" becomes "cancion" and "ñ" becomes "n". Null input gives
	 * null.
	 */
	public static String removeAccents(String text) {
		return text == null ? null
				: Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{InCombiningDiacriticalMarks}+", "");
	}

	public static void buildMonolingualDataForCaixaBank() throws IOException {

		String inpath = "/nls/p/1193/ws/ws/watson/wea_data/competition5/preprocessed/word2vec/spanish_train.txt";
		String caixaPath = "/5mb/e/qaRanker01/caixa/tok/documents.txt.tok";
		String outpath = "/nls/p/1193/ws/ws/watson/wea_data/competition5/preprocessed/word2vec/spanish_train_for_caixa.txt";

		BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outpath);

		// the in-domain data is written five times before and five times after the general data
		for (int i = 0; i < 5; i++) {
			BufferedReader inFile = IOUtils.build_UTF8_InputStream(caixaPath);
			String line = "";

			while ((line = inFile.readLine()) != null) {
				line = line.trim().toLowerCase();
				if (line.isEmpty()) {
					continue;
				}
				// Only in-domain lines get sentence markers and have blank lines dropped. General
				// lines below are written as they are, blank ones included.
				line = "<s> " + line + " </s>";
				outFile.write(line + "\n");
			}
			inFile.close();
		}

		BufferedReader inFile = IOUtils.build_UTF8_InputStream(inpath);
		String line = "";
		while ((line = inFile.readLine()) != null) {
			line = line.trim().toLowerCase();
			outFile.write(line + "\n");
		}
		inFile.close();

		for (int i = 0; i < 5; i++) {
			inFile = IOUtils.build_UTF8_InputStream(caixaPath);
			line = "";
			while ((line = inFile.readLine()) != null) {
				line = line.trim().toLowerCase();
				if (line.isEmpty()) {
					continue;
				}
				line = "<s> " + line + " </s>";
				outFile.write(line + "\n");
			}
			inFile.close();
		}
		outFile.close();
	}

	public static void main(String[] args) throws IOException {
		buildMonolingualDataForCaixaBank();

		System.out.println("DONE!");
	}

}
