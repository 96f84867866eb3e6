package renviza.dataprocess;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.zip.GZIPInputStream;

import renviza.util.IOUtils;
import renviza.util.NumUtils;

/**
 * Word vectors read from a binary word2vec model (the default, for example vectors.bin) or from a
 * GloVe text file (type "glove": "word v1 v2 ..." per line); a path ending in .gz is unzipped.
 */
public class Word2Vec {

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

		// Never 0, so a TreeSet keeps words of equal score, highest score first.
		@Override
		public int compareTo(WordEntry o) {
			return this.score > o.score ? -1 : 1;
		}
	}

	private HashMap<String, float[]>	wordMap		= new HashMap<String, float[]>();
	private int							topNSize	= 40;

	public Word2Vec(String modelPath) {
		this(modelPath, "word2vec");
	}

	// As in WordVectorAligner, an IOException is only printed, leaving the vectors read so far.
	public Word2Vec(String modelPath, String type) {
		try {
			if (type.equals("glove"))
				loadGloveModel(modelPath);
			else
				loadWord2VecModel(modelPath);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private static InputStream open(String path) throws IOException {
		InputStream in = new FileInputStream(path);
		return path.endsWith(".gz") ? new GZIPInputStream(in) : in;
	}

	private void loadGloveModel(String path) throws IOException {
		BufferedReader inFile = new BufferedReader(new InputStreamReader(open(path), Charset.forName("utf-8")));
		try {
			String line = "";
			while ((line = inFile.readLine()) != null) {
				String[] items = line.trim().split("\\s+");
				if (items.length < 2)
					continue;
				float[] vector = new float[items.length - 1];
				for (int i = 0; i < vector.length; i++)
					vector[i] = Float.parseFloat(items[i + 1]);
				wordMap.put(items[0], vector);
			}
		} finally {
			inFile.close();
		}
	}

	/**
	 * The binary word2vec form: a header "words dimension", then per word the word, a space, the
	 * floats and a newline. Vectors are scaled to unit length as word2vec's distance tool does.
	 */
	private void loadWord2VecModel(String path) throws IOException {
		DataInputStream dis = new DataInputStream(new BufferedInputStream(open(path)));
		try {
			int wordSize = Integer.parseInt(IOUtils.readString(dis));
			int dimension = Integer.parseInt(IOUtils.readString(dis));
			for (int i = 0; i < wordSize; i++) {
				String word = IOUtils.readString(dis);
				float[] vector = new float[dimension];
				double len = 0;
				for (int j = 0; j < dimension; j++) {
					vector[j] = IOUtils.readFloat(dis);
					len += vector[j] * vector[j];
				}
				len = Math.sqrt(len);
				for (int j = 0; j < dimension && len > 0; j++)
					vector[j] = (float) (vector[j] / len);
				wordMap.put(word, vector);
			}
		} finally {
			dis.close();
		}
	}

	public boolean containWord(String word) {
		return wordMap.containsKey(word);
	}

	public float[] getWordVector(String word) {
		return wordMap.get(word);
	}

	public void setTopNSize(int topNSize) {
		this.topNSize = topNSize;
	}

	/**
	 * The topNSize words nearest to word by cosine, highest first, the word itself left out;
	 * null if the word has no vector.
	 */
	public Set<WordEntry> distance(String word) {
		float[] center = wordMap.get(word);
		if (center == null)
			return null;
		TreeSet<WordEntry> result = new TreeSet<WordEntry>();
		for (Map.Entry<String, float[]> entry : wordMap.entrySet()) {
			if (entry.getKey().equals(word))
				continue;
			result.add(new WordEntry(entry.getKey(), (float) NumUtils.CosineSimilarity(center, entry.getValue())));
			if (result.size() > topNSize)
				result.pollLast();
		}
		return result;
	}
}
