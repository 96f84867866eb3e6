/*
 * Converts labeled classification data between CSV, a tag-delimited text layout and TSV, and crops
 * a word-vector file to the vocabulary of four datasets. convertToXMLFormat writes each record as
 * a <label> line, a <text> line, the body and a </text> line, and convertXMLToTsvFormat reads that
 * layout back as one "label<TAB>text" line per record.
 */
package renviza.watson.cluster4classify;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import renviza.util.CSVUtils;
import renviza.util.IOUtils;
import renviza.watson.WordVectorAligner;
import renviza.watson.learning2rank.CropWordVectors;
import renviza.watson.wea.common.WordVectorCrop;

public class DataSetProcessing {

	/**
	 * convert csv dataset to xml format
	 * 
	 * for each instance, label is put in [label] and text is the content in
	 * [text]
	 * 
	 * @param inPath
	 * @param outPath
	 * @throws IOException
	 */
	public static void convertToXMLFormat(String inPath, String outPath) throws IOException {
		BufferedReader inFile = IOUtils.build_UTF8_InputStream(inPath);
		BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outPath);
		String line = "";

		try {
		while ((line = inFile.readLine()) != null) {
			// Column 0 is the label and column 1 the text. A third column is appended after a
			// space, so "3","Title","Body" gives "Title Body"; any columns after that are dropped.
			List<String> items = CSVUtils.parseOneLine(line);
			String label = items.get(0);
			String text = items.get(1);
			if (items.size() > 2) {
				text += " " + items.get(2);
			}

			// format
			outFile.write("<label>" + label + "</label>" + "\n");
			outFile.write("<text>" + "\n");
			outFile.write(text + "\n");
			outFile.write("</text>" + "\n");
		}
		} finally {
			// The nested finally closes the input even if closing the output throws.
			try {
				outFile.close();
			} finally {
				inFile.close();
			}
		}

	}
	
	public static void convertXMLToTsvFormat(String inPath, String outPath) throws IOException{
		BufferedReader inFile = IOUtils.build_UTF8_InputStream(inPath);
		BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outPath);
		String line = "";

		try {
		while ((line = inFile.readLine()) != null) {
			if(!line.startsWith("<label>")) continue;
			
			// Takes the text between the first ">" and the last "<", so "<label>3</label>" gives
			// "3".
			String label = line.substring(line.indexOf(">")+1, line.lastIndexOf("<"));
			// Lines are compared exactly, with no trimming. If the file ends before a "<text>" or
			// "</text>" line, readLine returns null and equals throws NullPointerException.
			while(!(line = inFile.readLine()).equals("<text>")) {}
			
			String text = "";
			while(!(line = inFile.readLine()).equals("</text>")){
				// Joins body lines with single spaces, and the later trim removes the leading one,
				// so a multi-line body becomes one TSV field.
				text += " " + line;
			}
			
			//format
			outFile.write(label + "\t" + text.trim() + "\n");
		}
		} finally {
			try {
				outFile.close();
			} finally {
				inFile.close();
			}
		}
	}

	/**
	 * Loads the vector file once and, for each of the four datasets, crops it to the vocabulary of
	 * that dataset's train and test TSV files into a separate binary file.
	 */
	public static void crop_wordvec() throws IOException {
		String wordVecPath = "/nls/p/1193/ws/ws/watson/wea_data/competition4/preprocessed/word2vec/WEA_english_new_vectors_300.bin";
		String wordVecType = "word2vec";

		System.out.print("Loading word vector ... ");
		WordVectorAligner wordvec = new WordVectorAligner(wordVecPath, wordVecType);
		System.out.print(wordvec.getWordSize());
		System.out.println(" DONE!");

		List<String> domains = Arrays.asList(new String[] { "ag_news", "dbpedia", "yahoo_answers", "yelp_review_full" });
		List<String> names = Arrays.asList(new String[] { "train", "test" });

		String baseDir = "/5mb/e/qaRanker01/sent_sim/data/classification/tsv/";

		for (String domain : domains) {

			System.out.print("Collecting vocabulary ... ");

			Set<String> vocab = new TreeSet<String>();
			for (String name : names) {
				String inpath = baseDir + domain + "." + name + ".tsv";
				vocab.addAll(CropWordVectors.collectAllWords(inpath));
			}
			System.out.println(vocab.size() + " DONE!");

			String outPath = "/5mb/e/qaRanker01/sent_sim/data/classification/tsv/wordvecs/" + domain
					+ ".cropped_word_vec.bin";
			WordVectorCrop.crop_to_bin_file(wordvec, vocab, outPath);
		} // end for domain
	}// end function

	public static void main(String args[]) throws IOException {
		crop_wordvec();

		System.out.println("DONE!");
	}
}
