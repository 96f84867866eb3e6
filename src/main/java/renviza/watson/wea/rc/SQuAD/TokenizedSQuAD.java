/*
 * Loads a tokenized reading-comprehension dataset from three files that share a prefix
 * (.questions, .passages, .meta), and runs batch jobs over it. Each meta instance points at one
 * question and one passage by list position and carries answer chunks with raw character spans.
 * The jobs use TokenizedSentence to map those spans to token spans. They then either crop passages
 * to a token window around the answer and write tab-separated training lines, check that span
 * conversions round-trip, or gather the vocabulary for word-vector cropping and unknown-word
 * matching. The constructor must run first, because every job reads the three lists it fills.
 */
package renviza.watson.wea.rc.SQuAD;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import renviza.datastructure.Pair;
import renviza.datastructure.Triple;
import renviza.util.IOUtils;
import renviza.watson.WordVectorAligner;
import renviza.watson.wea.common.WordVectorCrop;
import renviza.watson.wea.rc.CropWordVectors;

public class TokenizedSQuAD {

	/**
	 * The IDs stored in metaInstances index into the question and passage lists, so list order
	 * must match the line order of the files.
	 */
	List<TokenizedSentence> questions;
	List<TokenizedSentence> passages;
	List<MetaInstance> metaInstances;

	/**
	 * Builds the three paths by appending fixed suffixes to prefix. isLower only lowercases the
	 * tokenized text of questions and passages. A sentence file that fails to read gives an empty
	 * list rather than an exception.
	 */
	public TokenizedSQuAD(String prefix, boolean isLower) {
		String passagePath = prefix + ".passages";
		String questionPath = prefix + ".questions";
		String metaPath = prefix + ".meta";

		questions = TokenizedSentence.readTokSentences(questionPath, isLower);
		passages = TokenizedSentence.readTokSentences(passagePath, isLower);
		metaInstances = MetaInstance.readMetaInstances(metaPath);
	}

	/**
	 * Counts meta instances, which is the number of question and passage pairs to process, not the
	 * number of questions or passages.
	 */
	public int size() {
		return metaInstances.size();
	}

	public List<TokenizedSentence> getQuestions() {
		return questions;
	}

	public void setQuestions(List<TokenizedSentence> questions) {
		this.questions = questions;
	}

	public List<TokenizedSentence> getPassages() {
		return passages;
	}

	public void setPassages(List<TokenizedSentence> passages) {
		this.passages = passages;
	}

	public List<MetaInstance> getMetaInstances() {
		return metaInstances;
	}

	public void setMetaInstances(List<MetaInstance> metaInstances) {
		this.metaInstances = metaInstances;
	}

	/**
	 * Merges the token vocabulary of every question and passage into a sorted set, so duplicates
	 * collapse and anything written from it comes out in natural string order. Casing follows the
	 * isLower flag used at construction, so the same data gives different vocabularies under the
	 * two settings.
	 */
	public Set<String> collectAllWords() {
		Set<String> allWords = new TreeSet<String>();

		for (TokenizedSentence question : questions) {
			allWords.addAll(Arrays.asList(question.words));
		}

		for (TokenizedSentence passage : passages) {
			allWords.addAll(Arrays.asList(passage.words));
		}

		return allWords;
	}

	/**
	 * For each instance, tries every answer span and skips those whose raw offsets do not fall on
	 * token boundaries. The crop from the last span that maps cleanly overwrites any earlier one.
	 * Each output line holds the tokenized question, the cropped passage, and the answer's start
	 * and end token indices relative to the crop, separated by tabs. Example: answer tokens
	 * 120..122 with window_size 50 in a long passage give crop 70..172 and indices 50 and 52.
	 */
	public void generateTraningInstance(String outpath, int window_size) throws IOException {
		BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outpath);

		try {
		for (MetaInstance metaInstance : metaInstances) {
			int questionID = metaInstance.getQuestionID();
			int passageID = metaInstance.getPassageID();
			List<String> chunks = metaInstance.getChunks();
			List<Pair<Integer, Integer>> spans = metaInstance.getSpans();

			// IDs index straight into the lists, so an ID past the list size throws
			// IndexOutOfBoundsException.
			TokenizedSentence question = getQuestions().get(questionID);
			String questionText = question.getTokText();

			String passageText = null;
			int newStartTokID = 0;
			int newEndTokID = 0;

			TokenizedSentence passage = getPassages().get(passageID);

			for (int i = 0; i < chunks.size(); ++i) {
				Pair<Integer, Integer> curSpan = spans.get(i);

				// This check has to come first because cropPassageBasedOnCorrectSpan dereferences
				// the token span without testing it for null.
				Pair<Integer, Integer> tokSpan = passage.RawSpan2TokSpan(curSpan.getFirst(), curSpan.getSecond());
				if (tokSpan == null) {
					continue;
				}

				Triple<String, Integer, Integer> cropPassage = passage.cropPassageBasedOnCorrectSpan(
						curSpan.getFirst(), curSpan.getSecond(), window_size);

				passageText = cropPassage.getFirst();
				newStartTokID = cropPassage.getSecond();
				newEndTokID = cropPassage.getThird();
			}

			// An instance with no usable span writes no line, so the output can have fewer lines
			// than size().
			if (passageText != null) {
				outFile.write(questionText + "\t" + passageText + "\t" + newStartTokID + "\t" + newEndTokID + "\n");
			}
					
		}

		} finally {
			// Closing in finally flushes the buffered writer even when a lookup throws partway
			// through.
			outFile.close();
		}
	}

	/**
	 * Runs the same per-instance steps as generateTraningInstance, but loads a fixed dataset
	 * itself with case kept, and names the output after the input path plus the window size.
	 */
	public static void buildTrainingSet(int window_size) throws IOException {
		String inpath = "/u/jdoe/jdoe1/SQuAD/process/train-v1.1.json";
		String outpath = inpath + ".crop-passages." + window_size;

		BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outpath);

		try {
		TokenizedSQuAD dataset = new TokenizedSQuAD(inpath, false);

		for (MetaInstance metaInstance : dataset.metaInstances) {
			int questionID = metaInstance.getQuestionID();
			int passageID = metaInstance.getPassageID();
			List<String> chunks = metaInstance.getChunks();
			List<Pair<Integer, Integer>> spans = metaInstance.getSpans();

			TokenizedSentence question = dataset.getQuestions().get(questionID);
			String questionText = question.getTokText();

			String passageText = null;
			int newStartTokID = 0;
			int newEndTokID = 0;

			TokenizedSentence passage = dataset.getPassages().get(passageID);

			for (int i = 0; i < chunks.size(); ++i) {
				Pair<Integer, Integer> curSpan = spans.get(i);

				Pair<Integer, Integer> tokSpan = passage.RawSpan2TokSpan(curSpan.getFirst(), curSpan.getSecond());
				if (tokSpan == null) {
					continue;
				}

				Triple<String, Integer, Integer> cropPassage = passage.cropPassageBasedOnCorrectSpan(
						curSpan.getFirst(), curSpan.getSecond(), window_size);

				passageText = cropPassage.getFirst();
				newStartTokID = cropPassage.getSecond();
				newEndTokID = cropPassage.getThird();
			}

			if (passageText != null) {
				outFile.write(questionText + "\t" + passageText + "\t" + newStartTokID + "\t" + newEndTokID + "\n");
			}
					
		}

		} finally {
			outFile.close();
		}
	}

	/**
	 * For each answer span that maps to tokens, converts the token span back to raw offsets.
	 * Whenever the round trip gives a different pair, it prints the token span, the given chunk,
	 * the raw text at the given span, the token text and the raw text at the round-tripped span.
	 * Spans that do not map to tokens are skipped without output.
	 */
	public static void checkFileFormat() {
		String inpath = "/u/jdoe/jdoe1/SQuAD/process/train-v1.1.json";

		TokenizedSQuAD dataset = new TokenizedSQuAD(inpath, false);

		for (MetaInstance metaInstance : dataset.metaInstances) {
			int questionID = metaInstance.getQuestionID();
			int passageID = metaInstance.getPassageID();
			List<String> chunks = metaInstance.getChunks();
			List<Pair<Integer, Integer>> spans = metaInstance.getSpans();

			TokenizedSentence question = dataset.getQuestions().get(questionID);
			TokenizedSentence passage = dataset.getPassages().get(passageID);

			for (int i = 0; i < chunks.size(); ++i) {
				String curChunk = chunks.get(i);
				Pair<Integer, Integer> curSpan = spans.get(i);

				String retrivedChunk = passage.getRawChunk(curSpan.getFirst(), curSpan.getSecond());

				Pair<Integer, Integer> tokSpan = passage.RawSpan2TokSpan(curSpan.getFirst(), curSpan.getSecond());

				if (tokSpan == null) {
					continue;
				}

				String tokChunk = passage.getTokChunk(tokSpan.getFirst(), tokSpan.getSecond());

				Pair<Integer, Integer> rawSpan = passage.TokSpan2RawSpan(tokSpan.getFirst(), tokSpan.getSecond());

				if (!rawSpan.equals(curSpan)) {
					System.out.println(tokSpan);
					System.out.println(curChunk);
					System.out.println(retrivedChunk);
					System.out.println(tokChunk);

					System.out.println(passage.getRawChunk(rawSpan.getFirst(), rawSpan.getSecond()));
					System.out.println();
				}

			}

		}
	}

	/**
	 * Uses a fixed window of 50 tokens. It re-splits each cropped passage, reads the words at the
	 * returned relative indices, and prints the original token chunk beside the rebuilt one
	 * whenever they differ.
	 */
	public static void checkCropPassage() {
		int window_size = 50;
		String inpath = "/u/jdoe/jdoe1/SQuAD/process/train-v1.1.json";

		TokenizedSQuAD dataset = new TokenizedSQuAD(inpath, false);

		for (MetaInstance metaInstance : dataset.metaInstances) {
			int questionID = metaInstance.getQuestionID();
			int passageID = metaInstance.getPassageID();
			List<String> chunks = metaInstance.getChunks();
			List<Pair<Integer, Integer>> spans = metaInstance.getSpans();

			TokenizedSentence question = dataset.getQuestions().get(questionID);
			TokenizedSentence passage = dataset.getPassages().get(passageID);

			for (int i = 0; i < chunks.size(); ++i) {
				String curChunk = chunks.get(i);
				Pair<Integer, Integer> curSpan = spans.get(i);

				String retrivedChunk = passage.getRawChunk(curSpan.getFirst(), curSpan.getSecond());

				Pair<Integer, Integer> tokSpan = passage.RawSpan2TokSpan(curSpan.getFirst(), curSpan.getSecond());

				if (tokSpan == null) {
					continue;
				}

				String tokChunk = passage.getTokChunk(tokSpan.getFirst(), tokSpan.getSecond());

				Triple<String, Integer, Integer> cropPassage = passage.cropPassageBasedOnCorrectSpan(
						curSpan.getFirst(), curSpan.getSecond(), window_size);

				String newPassage = cropPassage.getFirst();
				int newStartTokID = cropPassage.getSecond();
				int newEndTokID = cropPassage.getThird();

				// Re-splitting on whitespace lines up with the crop indices only if no token
				// contains whitespace, because the crop was joined with single spaces.
				String[] words = newPassage.split("\\s+");
				List<String> keptWords = new ArrayList<>();
				for (int j = newStartTokID; j <= newEndTokID; ++j) {
					keptWords.add(words[j]);
				}

				String newChunk = String.join(" ", keptWords);

				if (!newChunk.equals(tokChunk)) {
					System.out.println(tokChunk);
					System.out.println(newChunk);
					System.out.println();
				}


			}

		}
	}


	/**
	 * Builds the training-set vocabulary with case kept, loads a pretrained text word-vector file,
	 * and has WordVectorCrop write vectors for that vocabulary to a binary file. Progress goes to
	 * standard output, including the vector count after loading.
	 */
	public static void crop_wordvec() throws IOException {
		boolean isLower = false;

		String trainpath = "/u/jdoe/jdoe1/SQuAD/process/train-v1.1.json";

		TokenizedSQuAD trainSet = new TokenizedSQuAD(trainpath, isLower);

		Set<String> allWords = trainSet.collectAllWords();

		String outPath = "/u/jdoe/jdoe1/SQuAD/process/glove_cased_word_vec.bin";

		String wordVecPath = "/u/jdoe/jdoe1/wordvec/glove.840B.300d.txt.1";
		String wordVecType = "glove";

		System.out.print("Loading word vector ... ");
		WordVectorAligner wordvec = new WordVectorAligner(wordVecPath, wordVecType);
		System.out.print(wordvec.getWordSize());
		System.out.println(" DONE!");

		WordVectorCrop.crop_to_bin_file(wordvec, allWords, outPath);

		String knowWordsPath = "/u/jdoe/jdoe1/SQuAD/process/knownWords.txt";
		String unkWordsPath = "/u/jdoe/jdoe1/SQuAD/process/unkWords.txt";
		String similarPath = "/u/jdoe/jdoe1/SQuAD/process/similar.txt";

		
		System.out.println(" DONE!");
	}

	/**
	 * Works on lowercased text. Training words become the known list, and dev words absent from
	 * training become the unknown list. Both files then go to CropWordVectors, which maps unknown
	 * words to similar known ones. The file names end in the isLower value, so runs with different
	 * casing write to separate files.
	 */
	public static void collectUNKWords() throws IOException {
		boolean isLower = true;

		String devpath = "/u/jdoe/jdoe1/SQuAD/process/dev-v1.1.json";
		String trainpath = "/u/jdoe/jdoe1/SQuAD/process/train-v1.1.json";


		TokenizedSQuAD devSet = new TokenizedSQuAD(devpath, isLower);
		TokenizedSQuAD trainSet = new TokenizedSQuAD(trainpath, isLower);

		Set<String> knownWords = trainSet.collectAllWords();
		Set<String> devWords = devSet.collectAllWords();

		String knownWordPath = "/u/jdoe/jdoe1/SQuAD/process/unk/knownWords." + isLower;
		String unknownWordPath = "/u/jdoe/jdoe1/SQuAD/process/unk/unknownWords." + isLower;
		String similarMappingPath = "/u/jdoe/jdoe1/SQuAD/process/unk/similarMapping." + isLower;

		// Each word file is closed before the similarity step runs, because that step reads the
		// files by path and needs the buffered contents flushed.
		BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(knownWordPath);

		for (String word : knownWords) {
			outFile.write(word + "\n");
		}
		outFile.close();

		outFile = IOUtils.build_UTF8_OutputStream(unknownWordPath);

		// devWords is a TreeSet, so the unknown list comes out sorted and free of repeats.
		for (String word : devWords) {
			if (knownWords.contains(word)) {
				continue;
			}
			outFile.write(word + "\n");
		}
		outFile.close();

		CropWordVectors.findTheMostSimilarWordsForUNK_Parallel(unknownWordPath, knownWordPath, similarMappingPath);
	}

	/**
	 * Only the word-vector crop runs from here; none of the other static jobs is called.
	 */
	public static void main(String[] args) throws IOException {

		crop_wordvec();

		System.out.println("DONE!");
	}
}
