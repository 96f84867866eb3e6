/*
 * Loads word embeddings from one of several file formats into an in-memory map from word to float
 * vector, then uses them to score and align words and sentences. The constructor picks a loader
 * from a type string. The loader fills wordMap and sets dimension and wordSize, and every later
 * method reads that map. Sentence methods look up each token's vector once and build scores from
 * three sources: cosine similarity, exact matching for tokens that contain digits, and
 * edit-distance similarity for unknown or near-identical words. They then take a per-word maximum,
 * or pass the score matrix to greedyAlign for a one-to-one alignment. Static helpers convert
 * between formats by loading through a constructor and writing the map back out.
 */
package renviza.watson;

import org.kohsuke.args4j.Option;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.zip.GZIPInputStream;

import renviza.dataprocess.ReplaceRareWords;
import renviza.datastructure.Pair;
import renviza.util.IOUtils;
import renviza.util.NumUtils;
import renviza.util.StrUtils;
import renviza.watson.wea.common.WordVectorCrop;

public class WordVectorAligner {

	/**
	 * Holds one neighbour found by getSimilarWords. compareTo orders by descending score and never
	 * returns 0, so a TreeSet of these keeps entries whose scores are equal instead of collapsing
	 * them.
	 */
	public class WordEntry implements Comparable<WordEntry> {
		public String	name;
		public float	score;

		public WordEntry(String name, float score) {
			this.name = name;
			this.score = score;
		}

		public String getName() {
			return name;
		}

		public float getScore() {
			return score;
		}

		@Override
		public String toString() {
			return this.name + "\t" + this.score;
		}

		@Override
		public int compareTo(WordEntry o) {
			if (this.score > o.score)
				return -1;
			else
				return 1;
		}
	}

	/**
	 * Maps each word to its vector array. The arrays are shared with callers of getVector and
	 * getWordMap, and scaleToRange edits them in place.
	 */
	private HashMap<String, float[]>	wordMap		= new HashMap<String, float[]>();
	private int							wordSize;
	private int							dimension;
	/**
	 * Static, so each constructor call overwrites it for every instance. The per-instance copy in
	 * modelType is what the alignment thresholds read.
	 */
	public static String				type			= "glove";
	private String						modelType		= type;

	/**
	 * Leaves the map empty and dimension at 0, so every lookup returns null and similarities fall
	 * back to 0 or edit distance.
	 */
	public WordVectorAligner() {

	}

	public WordVectorAligner(String modelPath) {
		this(modelPath, "glove");
	}

	/**
	 * Any type string other than word2vec, nlc or georgiana is read with the GloVe text loader.
	 * Read failures surface as an unchecked RuntimeException that keeps the IOException as its
	 * cause.
	 */
	public WordVectorAligner(String modelPath, String type) {
		WordVectorAligner.type = type;
		this.modelType = type;
		try {
			if (type.equals("word2vec")) {
				loadFromWord2VecModel(modelPath);
			} else if (type.equals("nlc")) {
				loadFromNLCModel(modelPath);
			} else if (type.equals("georgiana")) {
				loadFromGeorgianaModel(modelPath);
			} else {
				loadFromGloveModel(modelPath);
			}
		} catch (IOException e) {
			throw new RuntimeException("Cannot read word vectors from " + modelPath, e);
		}
	}

	/**
	 * Min-max scales every dimension independently across all words, in place. Example: if
	 * dimension 0 ranges from -2 to 2 and a word has 0 there, scaling to [0,1] gives 0 +
	 * 1*(0-(-2))/4 = 0.5.
	 */
	public void scaleToRange(float lower, float upper) {
		float[] feature_max = new float[dimension];
		float[] feature_min = new float[dimension];
		// Starting at the opposite extremes ensures the first word seen sets both the max and the
		// min for each dimension.
		Arrays.fill(feature_max, -Float.MAX_VALUE);
		Arrays.fill(feature_min, Float.MAX_VALUE);
		for (String word : wordMap.keySet()) {
			float[] tempVector = wordMap.get(word);
			for (int i = 0; i < dimension; i++) {
				float curValue = tempVector[i];
				if (curValue > feature_max[i]) {
					feature_max[i] = curValue;
				}
				if (curValue < feature_min[i]) {
					feature_min[i] = curValue;
				}
			}
		}
		for (String word : wordMap.keySet()) {
			float[] tempVector = wordMap.get(word);
			for (int i = 0; i < dimension; i++) {
				tempVector[i] = scale(i, tempVector[i], lower, upper, feature_max, feature_min);
			}
			wordMap.put(word, tempVector);
		}
	}

	/**
	 * Values equal to the observed min or max map straight to the bounds. When a dimension is
	 * constant, every value equals its min and becomes lower, so the division below is never
	 * reached for it.
	 */
	private float scale(int index, float value, float lower, float upper, float[] feature_max, float[] feature_min) {
		if (value == feature_min[index])
			value = lower;
		else if (value == feature_max[index])
			value = upper;
		else
			value = lower + (upper - lower) * (value - feature_min[index]) / (feature_max[index] - feature_min[index]);
		return value;
	}

	private void loadFromGloveModel(String path) throws IOException {
		BufferedReader inFile = null;
		if (path.endsWith(".gz"))
			inFile = new BufferedReader(new InputStreamReader(new GZIPInputStream(new FileInputStream(path)), Charset.forName("utf-8")));
		else
			inFile = new BufferedReader(new InputStreamReader(new FileInputStream(path), Charset.forName("utf-8")));
		String line = "";
		try {
		// Each line holds a word followed by whitespace-separated floats. dimension is reset on
		// every line, so after loading it reflects the last line read.
		while ((line = inFile.readLine()) != null) {
			String[] items = line.split("\\s+");
			dimension = items.length - 1;
			String word = items[0];
			float[] vectors = new float[dimension];
			for (int i = 0; i < dimension; ++i) {
				vectors[i] = Float.valueOf(items[i + 1]);
			}
			wordMap.put(word, vectors);
		}
		// Counted from the map, so a word repeated in the file is counted once and keeps the
		// vector from its last occurrence.
		wordSize = wordMap.keySet().size();
		} finally {
		if (inFile != null)
			inFile.close();
		}
	}

	/**
	 * Each line is a word, a tab, then space-separated floats. wordSize counts lines, so duplicate
	 * words are counted each time even though the map keeps one entry.
	 */
	private void loadFromNLCModel(String inpath) throws IOException {
		BufferedReader inFile = IOUtils.build_UTF8_InputStream(inpath);
		String line = "";
		String[] items;
		wordSize = 0;
		try {
		while ((line = inFile.readLine()) != null) {
			line = line.trim();
			items = line.split("\t");
			String word = items[0];
			// A line with no tab makes items[1] out of range, and loading stops with an exception.
			items = items[1].split("\\s+");
			dimension = items.length;
			wordSize++;
			float[] vectors = new float[dimension];
			for (int j = 0; j < dimension; ++j) {
				vectors[j] = Float.valueOf(items[j]);
			}
			wordMap.put(word, vectors);
		}
		} finally {
		inFile.close();
		}
	}

	/**
	 * The first line gives the word count and dimension, and the vectors follow one per line. This
	 * is the same layout that transformWord2VecModelToTextModel writes.
	 */
	private void loadFromGeorgianaModel(String inpath) throws IOException {
		BufferedReader inFile = IOUtils.build_UTF8_InputStream(inpath);
		try {
		String line = inFile.readLine();
		String[] items = line.split("\\s+");
		wordSize = Integer.parseInt(items[0]);
		dimension = Integer.parseInt(items[1]);
		while ((line = inFile.readLine()) != null) {
			line = line.trim();
			items = line.split("\\s+");
			String word = items[0];
			// Vectors are sized from the header. A line with fewer values leaves trailing zeros,
			// and a line with more values than the header dimension throws.
			float[] vectors = new float[dimension];
			for (int j = 1; j < items.length; ++j) {
				vectors[j - 1] = Float.valueOf(items[j]);
			}
			wordMap.put(word, vectors);
		}
		} finally {
		inFile.close();
		}
	}

	private void loadFromNLCModel_bin(String path) throws IOException {
		BufferedInputStream bis = null;
		if (path.endsWith(".gz"))
			bis = new BufferedInputStream(new GZIPInputStream(new FileInputStream(path)));
		else
			bis = new BufferedInputStream(new FileInputStream(path));
		DataInputStream dis = new DataInputStream(bis);
		wordSize = 813067;
		dimension = 100;
		for (int i = 0; i < wordSize; i++) {
			String word = IOUtils.readString(dis);
			float[] vectors = new float[dimension];
			double len = 0;
			for (int j = 0; j < dimension; j++) {
				float vector = IOUtils.readFloat(dis);
				len += vector * vector;
				vectors[j] = vector;
			}
			len = Math.sqrt(len);
			for (int j = 0; j < vectors.length; j++) {
				vectors[j] = (float) (vectors[j] / len);
			}
			wordMap.put(word, vectors);
			dis.read();
		}
		bis.close();
		dis.close();
	}

	/**
	 * Binary layout: a word count and a dimension read as strings, then for each word its string,
	 * dimension floats and one trailing byte.
	 */
	private void loadFromWord2VecModel(String path) throws IOException {
		BufferedInputStream bis = null;
		if (path.endsWith(".gz"))
			bis = new BufferedInputStream(new GZIPInputStream(new FileInputStream(path)));
		else
			bis = new BufferedInputStream(new FileInputStream(path));
		DataInputStream dis = new DataInputStream(bis);
		try {
		wordSize = Integer.parseInt(IOUtils.readString(dis));
		dimension = Integer.parseInt(IOUtils.readString(dis));
		for (int i = 0; i < wordSize; i++) {
			String word = IOUtils.readString(dis);
			float[] vectors = new float[dimension];
			double len = 0;
			for (int j = 0; j < dimension; j++) {
				float vector = IOUtils.readFloat(dis);
				len += vector * vector;
				vectors[j] = vector;
			}
			wordMap.put(word, vectors);
			dis.read(); // \n
		}
		} finally {
		bis.close();
		dis.close();
		}
	}

	/**
	 * Equivalent to wordMap.containsKey.
	 */
	public boolean containWord(String word) {
		return this.wordMap.keySet().contains(word);
	}

	/**
	 * Returns the stored array itself, so a caller that writes into it changes the model.
	 */
	public float[] getVector(String word) {
		if (!containWord(word)) {
			return null;
		}
		return wordMap.get(word);
	}

	/**
	 * Tries the exact word, then the signature from ReplaceRareWords, then the literal key unk.
	 * The result is null if unk is also absent.
	 */
	public float[] getWordVectorUNK(String word) {
		if (!wordMap.containsKey(word)) {
			word = ReplaceRareWords.getSignature(word);
			if (!wordMap.containsKey(word))
				word = "unk";
		}
		return wordMap.get(word);
	}

	public int getDimension() {
		return dimension;
	}

	public int getWordSize() {
		return wordSize;
	}

	/**
	 * A live view of the map's keys, not a copy.
	 */
	public Set<String> getAllWords() {
		return this.wordMap.keySet();
	}

	public HashMap<String, float[]> getWordMap() {
		return wordMap;
	}

	/**
	 * Returns 0 when either word has no vector, rather than falling back to edit distance.
	 */
	public double wordsSimilarity(String word1, String word2) {
		double similarity = 0;
		float[] wv1 = getVector(word1);
		float[] wv2 = getVector(word2);
		if (wv1 != null && wv2 != null) {
			similarity = CosineSimilarity(wv1, wv2);
		}
		return similarity;
	}

	/**
	 * The shorter token list is always the one aligned, so output lines follow the shorter
	 * sentence's words whichever argument it came from.
	 */
	public String alignSentences(String sentence1, String sentence2) {
		String alignment = "";
		String[] words1 = sentence1.toLowerCase().split("\\s+");
		String[] words2 = sentence2.toLowerCase().split("\\s+");

		if (words1.length > words2.length) {
			String[] tmp = words1;
			words1 = words2;
			words2 = tmp;
		}

		float[][] vs1 = new float[words1.length][];
		for (int i = 0; i < words1.length; i++) {
			vs1[i] = getVector(words1[i]);
		}
		float[][] vs2 = new float[words2.length][];
		for (int i = 0; i < words2.length; i++) {
			vs2[i] = getVector(words2[i]);
		}
		for (int i = 0; i < vs1.length; i++) {
			// Starting maxScore at 0 means negative cosines are never chosen. Because of >=, ties
			// go to the later column. If every score is 0, for example when the word is unknown,
			// it aligns to the last word of the longer sentence with score 0.0.
			int maxPosition = 0;
			double maxScore = 0;
			for (int j = 0; j < vs2.length; j++) {
				double s = CosineSimilarity(vs1[i], vs2[j]);
				if (s >= maxScore) {
					maxScore = s;
					maxPosition = j;
				}
			}
			alignment += words1[i] + " <==> " + words2[maxPosition] + " " + maxScore + "\n";
		}

		return alignment;
	}

	/**
	 * Sums the log of each shorter-sentence word's best cosine, so the result is at most 0 when
	 * scores lie in [0,1]. Example: best scores 1.0 and 0.5 give 0 + ln 0.5 ≈ -0.693. Words whose
	 * best score is 0 are skipped rather than sent to log.
	 */
	public double sentencesSimilarity(String sentence1, String sentence2) {
		String[] words1 = sentence1.toLowerCase().split("\\s+");
		String[] words2 = sentence2.toLowerCase().split("\\s+");

		if (words1.length > words2.length) {
			String[] tmp = words1;
			words1 = words2;
			words2 = tmp;
		}

		float[][] vs1 = new float[words1.length][];
		for (int i = 0; i < words1.length; i++) {
			vs1[i] = getVector(words1[i]);
		}
		float[][] vs2 = new float[words2.length][];
		for (int i = 0; i < words2.length; i++) {
			vs2[i] = getVector(words2[i]);
		}
		double similarity = 0.0;
		for (int i = 0; i < vs1.length; i++) {
			double maxScore = 0.0;
			for (int j = 0; j < vs2.length; j++) {
				double s = CosineSimilarity(vs1[i], vs2[j]);
				if (s >= maxScore) {
					maxScore = s;
				}
			}
			if (maxScore != 0.0)
				similarity += Math.log(maxScore);
		}

		return similarity;
	}

	/**
	 * Digit-bearing word1 forces an exact-match score of 1 or 0. Otherwise known pairs use cosine,
	 * and a pair with a missing vector uses edit-distance similarity.
	 */
	public double CosineSimilarity(String word1, String word2) {
		double similarity = 0.0;
		float[] v1 = getVector(word1);
		float[] v2 = getVector(word2);
		if (NumUtils.containNum(word1)) {
			if (word1.equals(word2))
				similarity = 1;
			else
				similarity = 0;
			return similarity;
		}
		if (v1 != null && v2 != null) {
			return CosineSimilarity(v1, v2);
		} else {
			return StrUtils.similarityBasedOnEditDistance(word1, word2);
		}
	}

	public static double CosineSimilarity(float[] v1, float[] v2) {
		return CosineSimilarity(v1, v2, 0.0);
	}

	/**
	 * Iterates over v1's length, so v2 must be at least as long. Example: (1,0) and (1,1) give
	 * 1/1/√2 ≈ 0.707. A zero vector gives 0/0 = NaN, which is not below the threshold and is
	 * returned.
	 */
	public static double CosineSimilarity(float[] v1, float[] v2, double threshold) {
		if (v1 != null && v2 != null) {
			double inner = 0;
			double l2 = 0;
			double l1 = 0;
			for (int i = 0; i < v1.length; i++) {
				l1 += v1[i] * v1[i];
				l2 += v2[i] * v2[i];
				inner += v1[i] * v2[i];
			}
			l1 = Math.sqrt(l1);
			l2 = Math.sqrt(l2);
			double similarity = inner / l1 / l2;
			if (similarity < threshold)
				similarity = 0;
			return similarity;
		}
		return 0;
	}

	/**
	 * Averages the cosines of vectors paired by index, then applies the threshold to the average.
	 * v2s must have at least as many entries as v1s.
	 */
	public static double CosineSimilarity(List<float[]> v1s, List<float[]> v2s, double threshold) {
		if (v1s != null && v2s != null && !v1s.isEmpty() && !v2s.isEmpty()) {
			double similarity = 0;
			for (int i = 0; i < v1s.size(); i++) {
				similarity += CosineSimilarity(v1s.get(i), v2s.get(i));
			}
			similarity /= v1s.size();
			if (similarity < threshold)
				similarity = 0;
			return similarity;
		}
		return 0;
	}

	/**
	 * For each word of sentence1, counts the words of sentence2 scoring above 0.7. An
	 * edit-distance score above 0.8 is taken directly. Otherwise cosine is used, zeroed below 0.6,
	 * so only cosines in (0.7, 1] count. Example: edit score 0.5 with cosine 0.65 does not count,
	 * while cosine 0.75 does.
	 */
	public List<Integer> countRelevenctWords(String[] sentence1, String[] sentence2, Set<String> ignoreWordsSet) {
		float[][] vs1 = new float[sentence1.length][];
		for (int i = 0; i < sentence1.length; i++) {
			vs1[i] = getVector(sentence1[i]);
		}
		float[][] vs2 = new float[sentence2.length][];
		for (int i = 0; i < sentence2.length; i++) {
			vs2[i] = getVector(sentence2[i]);
		}

		List<Integer> counts = new ArrayList<Integer>(sentence1.length);
		for (int i = 0; i < sentence1.length; i++) {
			String word1 = sentence1[i];
			int count = 0;
			for (int j = 0; j < sentence2.length; j++) {
				String word2 = sentence2[j];
				double similarity = 0;
				if (ignoreWordsSet != null && (ignoreWordsSet.contains(word1) || ignoreWordsSet.contains(word2))) {
					similarity = 0.0;
				} else if (NumUtils.containNum(word1)) {
					if (word1.equals(word2))
						similarity = 1;
					else
						similarity = 0;
				} else {
					double si = StrUtils.similarityBasedOnEditDistance(sentence1[i], sentence2[j]);
					if (si > 0.8)
						similarity = si;
					else {
						si = CosineSimilarity(vs1[i], vs2[j]);
						if (si < 0.6)
							si = 0;
						similarity = si;
					}
				}
				if (similarity > 0.7)
					count++;
			}
			counts.add(count);
		}
		return counts;
	}


	/**
	 * ignoreWordsSet must be non-null here, since it is queried without a check.
	 */
	public double alignScoreForTwoWord(String word1, String word2, Set<String> ignoreWordsSet) {
		if (ignoreWordsSet.contains(word1) || ignoreWordsSet.contains(word2))
			return 0.0;
		float[] v1 = getVector(word1);
		float[] v2 = getVector(word2);
		if (v1 != null && v2 != null) {
			return CosineSimilarity(v1, v2);
		} else {
			return StrUtils.similarityBasedOnEditDistance(word1, word2);
		}
	}

	/**
	 * Keeps order and duplicates. A null ignore set keeps every word.
	 */
	public static List<String> getAllContentWords(String sent, Set<String> ignoreWordsSet) {
		String[] words = StrUtils.concatenate(sent).toLowerCase().split("\\s+");
		return getAllContentWords(words, ignoreWordsSet);
	}

	public static List<String> getAllContentWords(String[] words, Set<String> ignoreWordsSet) {
		List<String> ws = new ArrayList<String>(words.length);
		for (String word : words) {
			if (ignoreWordsSet == null || !ignoreWordsSet.contains(word)) {
				ws.add(word);
			}
		}
		return ws;
	}

	/**
	 * Ignored words are removed before scoring, so the matrix rows and columns index the filtered
	 * lists, not the original arrays.
	 */
	public double[][] getAlignmentMatrix(String[] sentence1, String[] sentence2, Set<String> ignoreWordsSet) {
		List<String> words1 = getAllContentWords(sentence1, ignoreWordsSet);
		List<String> words2 = getAllContentWords(sentence2, ignoreWordsSet);
		return getAlignmentMatrix(words1, words2);
	}

	public double[][] getAlignmentMatrix(List<String> sentence1, List<String> sentence2) {
		float[][] vs1 = new float[sentence1.size()][];
		for (int i = 0; i < sentence1.size(); i++) {
			vs1[i] = getVector(sentence1.get(i));
		}
		float[][] vs2 = new float[sentence2.size()][];
		for (int i = 0; i < sentence2.size(); i++) {
			vs2[i] = getVector(sentence2.get(i));
		}
		double[][] alignScores = new double[sentence1.size()][sentence2.size()];
		for (int i = 0; i < sentence1.size(); i++) {
			for (int j = 0; j < sentence2.size(); j++) {
				String word1 = sentence1.get(i);
				String word2 = sentence2.get(j);
				if (NumUtils.containNum(word1)) {
					if (word1.equals(word2))
						alignScores[i][j] = 1;
					else
						alignScores[i][j] = 0;
				} else {
					double si = 0;
					// Edit distance is tried only when a vector is missing. If it is 0.8 or lower,
					// the cosine below returns 0 for the missing vector.
					if (vs1[i] == null || vs2[j] == null) {
						si = StrUtils.similarityBasedOnEditDistance(sentence1.get(i), sentence2.get(j));
						if (si > 0.8) {
							alignScores[i][j] = si;
							continue;
						}
					}
					si = CosineSimilarity(vs1[i], vs2[j]);
					// glove models need a higher cosine (0.6) than other types (0.3) before a pair
					// scores above zero.
					double threshold = modelType.equals("glove") ? 0.6 : 0.3;
					if (si < threshold)
						si = 0;
					type.equalsIgnoreCase("word2vec");
					alignScores[i][j] = si;
				}
			}
		}
		return alignScores;
	}

	/**
	 * Unlike getAlignmentMatrix, ignored words stay in place and score 0, so returned indexes
	 * refer to the original arrays.
	 */
	public Pair<List<Integer>, List<Double>> alignSentence(String[] sentence1, String[] sentence2, Set<String> ignoreWordsSet) {
		float[][] vs1 = new float[sentence1.length][];
		for (int i = 0; i < sentence1.length; i++) {
			vs1[i] = getVector(sentence1[i]);
		}
		float[][] vs2 = new float[sentence2.length][];
		for (int i = 0; i < sentence2.length; i++) {
			vs2[i] = getVector(sentence2[i]);
		}
		double[][] alignScores = new double[sentence1.length][sentence2.length];
		for (int i = 0; i < sentence1.length; i++) {
			for (int j = 0; j < sentence2.length; j++) {
				String word1 = sentence1[i];
				String word2 = sentence2[j];
				if (ignoreWordsSet != null && (ignoreWordsSet.contains(word1) || ignoreWordsSet.contains(word2))) {
					alignScores[i][j] = 0;
				} else if (NumUtils.containNum(word1)) {
					if (word1.equals(word2))
						alignScores[i][j] = 1;
					else
						alignScores[i][j] = 0;
				} else {
					double si = 0;
					if (vs1[i] == null || vs2[j] == null) {
						si = StrUtils.similarityBasedOnEditDistance(sentence1[i], sentence2[j]);
						if (si > 0.8) {
							alignScores[i][j] = si;
							continue;
						}
					}
					si = CosineSimilarity(vs1[i], vs2[j]);
					// Cosine scores below 0.6 for glove, or below 0.3 for any other type, count as
					// 0, using the type this aligner was constructed with.
					double threshold = modelType.equals("glove") ? 0.6 : 0.3;
					if (si < threshold)
						si = 0;
					// Doubling after thresholding lets word2vec scores reach 2.0, which gives
					// positive logs in sim2.
					if (modelType.equalsIgnoreCase("word2vec"))
						si *= 2.0;
					alignScores[i][j] = si;
				}
			}
		}
		return greedyAlign(alignScores);
	}

	// Repeatedly picks the highest-scoring pair among rows and columns not yet aligned.
	public static Pair<List<Integer>, List<Double>> greedyAlign(double[][] alignScores) {
		Set<Integer> rows = new TreeSet<Integer>();
		Set<Integer> columns = new TreeSet<Integer>();
		Map<Integer, Integer> alignment = new TreeMap<Integer, Integer>();
		// Runs once per row. Each pass picks the single highest strictly positive score among
		// unused rows and columns, so alignment stops growing once no positive score remains.
		// Reading alignScores[0] inside the loop only happens when there is at least one row.
		for (int l = 0; l < alignScores.length; l++) {
			double bestScore = 0;
			int bestRow = -1;
			int bestColumns = -1;
			for (int j = 0; j < alignScores.length; j++) {
				if (rows.contains(j)) {
					continue;
				}
				for (int k = 0; k < alignScores[0].length; k++) {
					if (columns.contains(k)) {
						continue;
					}
					// Strict > keeps the first maximum found, scanning row by row, then column by
					// column. Example: [[0.9,0.8],[0.85,0.1]] first takes (0,0) at 0.9, leaving
					// only (1,1) at 0.1.
					if (alignScores[j][k] > bestScore) {
						bestScore = alignScores[j][k];
						bestRow = j;
						bestColumns = k;
					}
				}
			}
			if (bestRow != -1) {
				rows.add(bestRow);
				columns.add(bestColumns);
				alignment.put(bestRow, bestColumns);
			}
		}
		List<Double> alignedScores = new ArrayList<Double>(alignScores.length);
		List<Integer> alignedPoints = new ArrayList<Integer>(alignScores.length);
		// Both lists are indexed by row. An unaligned row gets column -1 and score 0, which
		// happens when columns run out or its remaining scores are not positive.
		for (int i = 0; i < alignScores.length; i++) {
			int alignPoint = -1;
			double alignedScore = 0;
			if (alignment.get(i) != null) {

				alignPoint = alignment.get(i);
				alignedScore = alignScores[i][alignPoint];

			}
			alignedPoints.add(alignPoint);
			alignedScores.add(alignedScore);
		}
		return new Pair<List<Integer>, List<Double>>(alignedPoints, alignedScores);
	}

	/**
	 * Rows that greedyAlign left unaligned produce no output line.
	 */
	public String alignTwoSentences(String s1, String s2, Set<String> ignoreWordsSet) {
		String[] sentence1 = s1.toLowerCase().split("\\s+");
		String[] sentence2 = s2.toLowerCase().split("\\s+");
		Pair<List<Integer>, List<Double>> pair = alignSentence(sentence1, sentence2, ignoreWordsSet);
		List<Double> alignedScores = pair.getSecond();
		List<Integer> alignedPoints = pair.getFirst();
		String alignmentString = "";
		for (int i = 0; i < sentence1.length; i++) {
			String curWord1 = sentence1[i];
			if (alignedPoints.get(i) != -1) {
				String alignedWord = sentence2[alignedPoints.get(i)];
				alignmentString += curWord1 + " <==> " + alignedWord + " score: " + alignedScores.get(i) + "\n";
			}
		}
		return alignmentString;
	}

	/**
	 * Sums the natural log of each aligned score and skips zeros. Scores below 1 lower the total,
	 * and doubled word2vec scores above 1 raise it.
	 */
	public double sim2(String s1, String s2, Set<String> ignoreWordsSet) {
		String[] sentence1 = s1.toLowerCase().split("\\s+");
		String[] sentence2 = s2.toLowerCase().split("\\s+");
		Pair<List<Integer>, List<Double>> pair = alignSentence(sentence1, sentence2, ignoreWordsSet);
		List<Double> alignedScores = pair.getSecond();
		double score = 0.0;
		for (int i = 0; i < alignedScores.size(); i++) {
			double s = alignedScores.get(i);
			if (s != 0)
				score += Math.log(s);
		}
		return score;
	}

	/**
	 * Scans every word once, excluding the query itself, and keeps the best topNSize by cosine.
	 * The result is null for an unknown word and is ordered from highest to lowest score.
	 */
	public Set<WordEntry> getSimilarWords(String word, int topNSize) {
		float[] wordVector = getVector(word);
		if (wordVector == null)
			return null;

		Set<Map.Entry<String, float[]>> entrySet = wordMap.entrySet();
		float[] tempVector;
		List<WordEntry> wordEntrys = new ArrayList<WordEntry>(topNSize);

		String name = null;
		for (Map.Entry<String, float[]> entry : entrySet) {
			name = entry.getKey();
			if (name.equals(word))
				continue;
			tempVector = entry.getValue();
			float similarity = (float) CosineSimilarity(wordVector, tempVector);
			insertTopN(name, similarity, wordEntrys, topNSize);
		}
		return new TreeSet<WordEntry>(wordEntrys);
	}

	/**
	 * Appends until the list holds topNSize entries. After that, it replaces the current lowest
	 * entry only when the new score is strictly higher, and finding that entry is a linear scan.
	 * With topNSize 0 nothing is ever added.
	 */
	private void insertTopN(String name, float score, List<WordEntry> wordsEntrys, int topNSize) {
		if (wordsEntrys.size() < topNSize) {
			wordsEntrys.add(new WordEntry(name, score));
			return;
		}

		float min = Float.MAX_VALUE;
		int minOffe = 0;
		for (int i = 0; i < topNSize; ++i) {
			WordEntry wordEntry = wordsEntrys.get(i);
			if (min > wordEntry.score) {
				min = wordEntry.score;
				minOffe = i;
			}
		}

		if (score > min) {
			wordsEntrys.set(minOffe, new WordEntry(name, score));
		}
	}

	/**
	 * Every component, including the last, is followed by a comma and a space.
	 */
	public String outputOneWord(String word) {
		float[] vector1 = this.getVector(word);
		String outString = word + ": ";
		if (vector1 == null) {
			outString += "null";
		} else {
			for (int i = 0; i < this.getDimension(); i++) {
				outString += vector1[i] + ", ";
			}
		}

		return outString;
	}

	/**
	 * The conversions below load through the constructor with the matching type, then pass the
	 * aligner to WordVectorCrop.crop_to_bin_file with a null second argument.
	 */
	public static void transformNLCModelToWord2vecModel(String inpath, String outpath) throws IOException {
		WordVectorAligner wordvec = new WordVectorAligner(inpath, "nlc");
		WordVectorCrop.crop_to_bin_file(wordvec, null, outpath);
	}

	public static void transformGeorgianaModelToWord2vecModel(String inpath, String outpath) throws IOException {
		WordVectorAligner wordvec = new WordVectorAligner(inpath, "georgiana");
		WordVectorCrop.crop_to_bin_file(wordvec, null, outpath);
	}

	public static void transformGloveModelToWord2vecModel(String inpath, String outpath) throws IOException {
		WordVectorAligner wordvec = new WordVectorAligner(inpath, "glove");
		WordVectorCrop.crop_to_bin_file(wordvec, null, outpath);
	}

	/**
	 * Writes a header of wordSize and dimension, then one line per word in the map's iteration
	 * order. That is the layout loadFromGeorgianaModel reads back.
	 */
	public static void transformWord2VecModelToTextModel(String inpath, String outpath) throws IOException {
		WordVectorAligner wordvec = new WordVectorAligner(inpath, "word2vec");
		BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outpath);
		try {
		int dimension = wordvec.getDimension();
		int wordSize = wordvec.getWordSize();
		HashMap<String, float[]> wordMap = wordvec.getWordMap();
		outFile.write(wordSize + " " + dimension + "\n");
		for (String word : wordMap.keySet()) {
			float[] vectors = wordMap.get(word);
			outFile.write(word + " " + float2String(vectors) + "\n");
		}
		} finally {
		outFile.close();
		}
	}

	/**
	 * Joins the values with single spaces, with no leading or trailing space.
	 */
	public static String float2String(float[] values) {
		String outString = "";
		for (float value : values) {
			outString += " " + value;
		}
		return outString.trim();
	}

	@Option(name = "-wordvec", usage = ".")
	public String	wordVecPath			= "/nls/p/1172/ws2/qa/wordvec/wordvec.bin";

	@Option(name = "-stop", usage = ".")
	public String	stopWordListPath	= "/nls/p/1193/ws/ws/watson/wea_data/common/en.spont";

	/**
	 * args4j rejects a command line that omits this required option.
	 */
	@Option(name = "-src", usage = ".", required = true)
	public String	srcPath				= "";

	@Option(name = "-tgt", usage = ".", required = true)
	public String	tgtPath				= "";

	@Option(name = "-out", usage = ".", required = true)
	public String	outPath				= "";

	/**
	 * Converts a GloVe text file to the binary layout and reports completion. The option fields
	 * above are not parsed here.
	 */
	public static void main(String[] args) throws IOException {
		String inpath = "/u/someuser/someuser1/wordvec/glove/glove.840B.300d.txt";
		String outpath = "/u/someuser/someuser1/wordvec/glove/glove.840B.300d.bin";
		transformGloveModelToWord2vecModel(inpath, outpath);
		System.out.println("DONE!");
	}
}
