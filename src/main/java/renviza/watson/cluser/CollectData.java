/*
 * Prepares inputs for the clustering experiments. collectWOW_data and generateTSVForMTDataSet
 * write sentence-tab-label files. generateSentenceRepresentation writes one IDF-weighted average
 * word vector per question, space-separated, followed by its first label, using getSentenceVector
 * and array2String as helpers. main writes three vector files that differ only in whether IDF
 * weights and stop-word removal are used, with each file named by matching suffixes.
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

import renviza.util.IOUtils;
import renviza.util.StrUtils;
import renviza.watson.WordVectorAligner;
import renviza.watson.wea.common.ExternalResourceReader;
import renviza.watson.wea.common.NewXmlIOUtils2SupportDependency;
import renviza.watson.wea.common.WEAQuestion;
import renviza.watson.wea.common.nlc_json.JSONQuestion;
import renviza.watson.wea.common.nlc_json.JSONTrainSet;

public class CollectData {
	/**
	 * Concatenates the three JSON splits into one TSV, keeping only the first class of each
	 * question as its label.
	 */
	public static void collectWOW_data(String[] args) throws IOException {

		List<String> inpaths = Arrays.asList("/5mb/e/qaRanker01/wow/wow_en.train.json",
				"/5mb/e/qaRanker01/wow/wow_en.dev.withRefs.json", "/5mb/e/qaRanker01/wow/wow_en.test.withRefs.json");

		String outpath = "/5mb/e/qaRanker01/cluster/data/wow_en.tsv";

		BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outpath);

		for (String inpath : inpaths) {

			System.out.println(inpath);

			JSONTrainSet trainSet = JSONTrainSet.readFromJSONFile(inpath);

			for (JSONQuestion question : trainSet.getTraining_data()) {
				String text = question.getText();
				String PAUTID = question.getClasses().get(0);

				outFile.write(text + "\t" + PAUTID + "\n");
			}
		}
		outFile.close();

		System.out.println("DONE!");
	}

	/**
	 * Reads the input in blocks of five lines: the first four are written with the same id and the
	 * fifth is read and dropped. Block 0 gives four rows labelled 0, block 1 gives four rows
	 * labelled 1, and so on.
	 */
	public static void generateTSVFromMTReference(String inpath, String outpath) throws IOException {

		BufferedReader inFile = IOUtils.build_UTF8_InputStream(inpath);
		BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outpath);
		int id = 0;

		String line = "";

		while ((line = inFile.readLine()) != null) {
			outFile.write(line + "\t" + id + "\n");
			line = inFile.readLine();
			outFile.write(line + "\t" + id + "\n");
			line = inFile.readLine();
			outFile.write(line + "\t" + id + "\n");
			line = inFile.readLine();
			outFile.write(line + "\t" + id + "\n");
			line = inFile.readLine();

			id++;
		}

		inFile.close();
		outFile.close();

	}

	public static void generateTSVForMTDataSet(String[] args) throws IOException {

		String[] names = { "02", "03", "04", "05", "06", "08" };

		for (String name : names) {
			String inpath = "/5mb/e/qaRanker01/cluster/data/raw/MT_" + name + ".txt";
			String outpath = "/5mb/e/qaRanker01/cluster/data/raw/MT_" + name + ".tsv";

			System.out.println(inpath);
			generateTSVFromMTReference(inpath, outpath);
		}

		System.out.println("DONE!");
	}

	/**
	 * Returns the IDF-weighted mean of the vectors of the words the model knows, skipping unknown
	 * and ignored words. With IDF 2 for word a and 1 for word b, the result is (2·a + 1·b) / 3. A
	 * null table weights every word 1, giving a plain mean.
	 */
	public static double[] getSentenceVector(String sentence, WordVectorAligner wordvec,
			Map<String, Double> IDFScoreTable, Set<String> ignoreWordsSet) {

		String[] words = StrUtils.concatenate(sentence).toLowerCase().split("\\s+");

		List<float[]> vectors = new ArrayList<float[]>(words.length);
		List<Double> idfScores = new ArrayList<Double>(words.length);

		for (String word : words) {

			if (ignoreWordsSet != null && ignoreWordsSet.contains(word)) {
				continue;
			}

			if (wordvec.containWord(word)) {
				vectors.add(wordvec.getVector(word));
							
				double idfScore = 1;
				
				if(IDFScoreTable != null) {
					idfScore = ExternalResourceReader.getIDFScore(word, IDFScoreTable);					
				}			

				idfScores.add(idfScore);
			}
		}

		double[] averageVector = new double[wordvec.getDimension()];

		Arrays.fill(averageVector, 0);

		double idfTotal = 0;

		for (int k = 0; k < vectors.size(); k++) {
			float[] vector = vectors.get(k);
			double idfScore = idfScores.get(k);

			idfTotal += idfScore;

			for (int i = 0; i < vector.length; i++) {
				averageVector[i] += idfScore * vector[i];
			}
		}

		// If no word survives, idfTotal is 0 and the vector stays all zeros instead of being
		// divided by zero.
		if (idfTotal != 0) {

			for (int i = 0; i < averageVector.length; i++) {
				averageVector[i] /= idfTotal;
			}
		}

		return averageVector;
	}

	/**
	 * Each flag loads its resource and appends a suffix, so the three calls in main produce names
	 * ending in .tsv, .idf.tsv and .idf.stop.tsv.
	 */
	public static void generateSentenceRepresentation(boolean useIDF, boolean useStopWords) throws IOException {
		String outpath = "/5mb/e/qaRanker01/cluster/data/wow_en.wordvec";

		String wordVecPath = "/nls/p/1193/ws/ws/watson/wea_data/competition4/preprocessed/word2vec/WEA_english_vectors_300.bin";
		String wordVecType = "word2vec";

		System.out.print("Loading word vector ... ");
		WordVectorAligner wordvec = new WordVectorAligner(wordVecPath, wordVecType);
		System.out.println(wordvec.getWordSize());
		System.out.println("DONE!");

		Map<String, Double> IDFScoreTable = null;
		
		if(useIDF) {
			String idfPath = "/nls/p/1193/ws/ws/watson/wea_data/competition4/preprocessed/IDF/combine.idf";
			System.out.print("Building word IDF table ... ");
			IDFScoreTable = ExternalResourceReader.readIDFTable(idfPath);
			System.out.println("DONE!");					
			outpath += ".idf";
					
		}
		
		Set<String> ignoreWordsSet = null;
		
		if(useStopWords) {
			String funtionalWordPath = "/nls/p/1193/ws/ws/watson/wea_data/common/en.spont";
			ignoreWordsSet = ExternalResourceReader.readStopWordsSet(funtionalWordPath);
			outpath += ".stop";
		}
		
		outpath += ".tsv";
		
		String inpath = "/5mb/e/qaRanker01/wow_en/tok/wow_en.questionSet.tok";

		BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outpath);
		List<WEAQuestion> trainQuestions = NewXmlIOUtils2SupportDependency.readQuestionFromRawFile(inpath, null);

		for (WEAQuestion question : trainQuestions) {
			double[] vector = getSentenceVector(question.getQuestionText(), wordvec, IDFScoreTable, ignoreWordsSet);
			String PAUTID = question.getPAUTIDs().get(0);

			outFile.write(array2String(vector) + "\t" + PAUTID + "\n");
		}

		outFile.close();
	}

	/**
	 * Joins the values with single spaces using Double's default text form; an empty array returns
	 * null rather than an empty string.
	 */
	public static String array2String(double[] vector) {
		String outString = null;

		for (double value : vector) {
			if (outString == null) {
				outString = value + "";
			} else {
				outString += " " + value;
			}
		}

		return outString;
	}

	public static void main(String[] args) throws IOException {

		generateSentenceRepresentation(false, false);
		generateSentenceRepresentation(true, false);
		generateSentenceRepresentation(true, true);

		System.out.println("DONE!");
	}

}
