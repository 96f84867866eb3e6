package renviza.watson.wea.common;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import renviza.datastructure.SortAlgorithm;
import renviza.util.ArrayUtils;
import renviza.util.IOUtils;
import renviza.util.StrUtils;
import renviza.watson.WordVectorAligner;

public class WordVectorCrop {
	
	/**
	 * Text output: a header line "count dimension", then one line per kept word holding the word,
	 * a space and its vector rendered by ArrayUtils.floatArray2String; words wordvec lacks are
	 * silently dropped.
	 */
	public static void crop(WordVectorAligner wordvec, Set<String> vocab, String outpath) throws IOException{
		Set<String> newVocab = new TreeSet<String>();
		for(String word:vocab){
			if(wordvec.containWord(word)){
				newVocab.add(word);
			}
		}
		BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outpath);
		outFile.write(newVocab.size()+" "+wordvec.getDimension()+"\n");
		for(String word:newVocab){
			float[] wordVector = wordvec.getVector(word);
			String line = ArrayUtils.floatArray2String(wordVector);
			outFile.write(word+" "+line+"\n");
		}
		outFile.close();		
	}
	
	/**
	 * Writes through DataOutputStream, so the count and dimension are big-endian ints and each
	 * record is a modified-UTF-8 word followed by its floats in big-endian order.
	 */
	public static void crop_to_bin_file_bak(WordVectorAligner wordvec, Set<String> vocab, String outpath) throws IOException{
		Set<String> newVocab = new TreeSet<String>();
		for(String word:vocab){
			if(wordvec.containWord(word)){
				newVocab.add(word);
			}
		}		
		
		DataOutputStream dataOutputStream = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(outpath)));
		dataOutputStream.writeInt(newVocab.size());
		dataOutputStream.writeInt(wordvec.getDimension());
		for(String word:newVocab){
			dataOutputStream.writeUTF(word);
			float[] wordVector = wordvec.getVector(word);
			for(float d:wordVector){
				dataOutputStream.writeFloat(d);
			}
		}
		dataOutputStream.close();		
		
	}	
	
	/**
	 * Layout: an ASCII header "count dimension\n", then per word its UTF-8 bytes and a space, the
	 * raw little-endian floats, and a '\n'.
	 */
	public static void crop_to_bin_file(WordVectorAligner wordvec, Set<String> vocab, String outpath) throws IOException{
		Set<String> newVocab = new TreeSet<String>();
		if(vocab != null){
			for(String word:vocab){
				if(wordvec.containWord(word)){
					newVocab.add(word);
				}
			}
		}else{
			// A null vocab means every word in wordvec is written, in the iteration order of the
			// set getAllWords returns rather than a TreeSet order.
			newVocab = wordvec.getAllWords();
		}
		Charset cs = Charset.forName("UTF-8");
		DataOutputStream dataOutputStream = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(outpath)));
		String header = String.format("%d %d\n", newVocab.size(), wordvec.getDimension());
		dataOutputStream.write(header.getBytes(cs));
		// One buffer is reused for every record, holding 4 bytes per float; for example, dimension
		// 300 gives 1200 bytes.
		ByteBuffer buffer = ByteBuffer.allocate(4 * wordvec.getDimension());
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		for(String word:newVocab){
			dataOutputStream.write(String.format("%s ", word).getBytes(cs));
			// clear rewinds the position so each vector fills the buffer from byte 0; array() then
			// writes the whole backing array, so every vector must hold exactly getDimension
			// floats, and a longer one makes putFloat throw BufferOverflowException.
			buffer.clear();
			float[] wordVector = wordvec.getVector(word);
			for(float d:wordVector){
				buffer.putFloat(d);
			}
			dataOutputStream.write(buffer.array());
			dataOutputStream.write('\n');
		}
		dataOutputStream.flush();
		dataOutputStream.close();		
		
	}		
	
	/**
	 * For a line containing a tab, only the second tab field is kept and lowercased; e.g.
	 * "LOC\tWhere is Rome ?" yields "where", "is", "rome", "?". Lines without a tab are split on
	 * whitespace as they stand, with no lowercasing.
	 */
	public static Set<String> collectVocab(String inpath) throws IOException{
		Set<String> vocab = new TreeSet<String>();
		BufferedReader inFile = IOUtils.build_UTF8_InputStream(inpath);
		String line = "";
		while((line = inFile.readLine()) != null){
			if(line.contains("\t")){
				line = line.split("\t", -1)[1].toLowerCase();
			}
			for(String word:line.split("\\s+")){
				vocab.add(word);
			}
		}
		inFile.close();
		return vocab;
	}
	
	/**
	 * Scores every known word against the unknown one, sorts both parallel lists together by
	 * score, and returns whichever candidate the sort puts first; an empty allKnownWords makes
	 * get(0) throw IndexOutOfBoundsException.
	 */
	public static String findTheMostSimilarWordsForUNK(String unknownWord, Set<String> allKnownWords) throws IOException{
		System.out.println(unknownWord);
		List<String> candidates = new ArrayList<String>();
		List<Double> similarities = new ArrayList<Double>();
		for(String candidate:allKnownWords){
			double similarity = StrUtils.similarityBasedOnEditDistance(unknownWord, candidate);
			candidates.add(candidate);
			similarities.add(similarity);
		}
		SortAlgorithm.BubbleSort(similarities, candidates, true);
		String similarWord = candidates.get(0);
		double similarity = similarities.get(0);
		System.out.println(unknownWord + " <==> " + similarWord + " (" + similarity +")");
		return similarWord;
	}
	
	/**
	 * Writes every vocab word under its original spelling, and the header count is vocab.size().
	 * The vector comes from an exact match, then the lowercased form, and only then from the
	 * substitute word mapped in unk_similar_map.
	 */
	public static void crop_to_bin_file_by_replace_unk_with_similar_word(WordVectorAligner wordvec, Set<String> vocab, Map<String, String> unk_similar_map, String outpath) throws IOException{
		Charset cs = Charset.forName("UTF-8");
		DataOutputStream dataOutputStream = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(outpath)));
		String header = String.format("%d %d\n", vocab.size(), wordvec.getDimension());
		dataOutputStream.write(header.getBytes(cs));
		ByteBuffer buffer = ByteBuffer.allocate(4 * wordvec.getDimension());
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		for(String word:vocab){
			float[] wordVector = null;
			if(wordvec.containWord(word)){
				wordVector = wordvec.getVector(word);
			}else if(wordvec.containWord(word.toLowerCase())){
				wordVector = wordvec.getVector(word.toLowerCase());
			}else{
				String similarWord = unk_similar_map.get(word);
				wordVector = wordvec.getVector(similarWord);
			}
			dataOutputStream.write(String.format("%s ", word).getBytes(cs));
			buffer.clear();
			for(float d:wordVector){
				buffer.putFloat(d);
			}
			dataOutputStream.write(buffer.array());
			dataOutputStream.write('\n');
		}
		dataOutputStream.flush();
		dataOutputStream.close();		
		
	}		
	
	/**
	 * Collects the vocabulary of a training file, loads word2vec vectors and writes the cropped
	 * text table.
	 */
	public static void main(String[] args) throws IOException {
		String trainpath = "/nls/p/1193/ws/ws/watson/wea_data/sentenceClassify/data/QuestionType/train.questionType";
		Set<String> vocab = collectVocab(trainpath);
		System.out.println(vocab.size());
		
		String wordVecPath = "/nls/p/1193/ws/ws/watson/wea_data/competition4/preprocessed/word2vec/WEA_english_vectors_300.bin";
		String wordVecType = "word2vec";
		System.out.print("Loading word vector ... ");
		WordVectorAligner wordvec = new WordVectorAligner(wordVecPath, wordVecType);
		System.out.println(wordvec.getWordSize());
		System.out.println("DONE!");
		String outpath = "/nls/p/1193/ws/ws/watson/wea_data/sentenceClassify/word2vec/crop.questionType.wordvec";
		crop(wordvec, vocab, outpath);
		System.out.println("DONE!");
	}
	
}
