/*
 * Aligns the whitespace-separated tokens of two sentences. Tokens are first matched when a word or
 * n-gram occurs exactly once on each side, and an alignment can then be extended with word-vector
 * dot products. exactAlign builds an Alignment from shared unique n-grams, and alignWithWordVector
 * or alignWithWordVectorGreedy then fill positions that are still unaligned; the string-returning
 * aligners emit "src:tgt" pairs instead. The static stopWords set and isOneBased flag are shared
 * state that change the results of several methods, so they must be set before aligning. The
 * driver methods read parallel sentence and parse-tree files and write the SynchronousTree output
 * for each pair to a numbered .tex file.
 */
package renviza.paraphrase;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import renviza.constituent.drawer.SynchronousTree;
import renviza.dataprocess.PennAndIBMFromatChange;
import renviza.dataprocess.Word2Vec;
import renviza.datastructure.Pair;
import renviza.util.IOUtils;

public class SimpleAligner {

	/**
	 * Tokens to ignore; null disables filtering. getNgramSingleton drops only stopword unigrams,
	 * so a stopword still counts inside longer n-grams, and the vector aligners skip stopwords on
	 * both sides. alignSentencePairSimply does not consult it.
	 */
	public static Set<String> stopWords = null;
	/**
	 * When true, every position the aligners write is the 0-based token index plus one. The vector
	 * aligners always check and add positions as index+1, so they agree with exactAlign's
	 * positions only while this stays true.
	 */
	public static boolean isOneBased = true;
	
	
	/**
	 * Pairs words that occur exactly once in each sentence, case-sensitively and without stopword
	 * filtering. Example: "a b a c" and "c a b" share the singletons b and c, since a repeats in
	 * the source, giving 2:3 and 4:1 in HashSet order.
	 */
	public static String alignSentencePairSimply(String src, String tgt) {
		List<String> srcWords = getWords(src);
		Set<String> srcSingleton = getSingleton(srcWords);
		
		List<String> tgtWords = getWords(tgt);
		Set<String> tgtSingleton = getSingleton(tgtWords);
		
		Set<String> alignedWords = new HashSet<String>();
		for(String word : srcSingleton) {
			if(tgtSingleton.contains(word)) {
				alignedWords.add(word);
			}
		}
		
		StringBuffer sb = new StringBuffer();
		for(String alignedWord : alignedWords) {
			// indexOf finds the only occurrence, because each aligned word is a singleton on both
			// sides.
			int srcPosition = srcWords.indexOf(alignedWord);
			int tgtPosition = tgtWords.indexOf(alignedWord);
			
			if(isOneBased) {
				srcPosition += 1;
				tgtPosition += 1;
			}
			
			sb.append(srcPosition+":"+tgtPosition+" ");
		}
		
		// trim drops the trailing space; with no shared singletons the result is an empty string.
		return sb.toString().trim();
	}
	
	/**
	 * String.split keeps a leading empty token when the sentence starts with whitespace, and an
	 * empty sentence yields one empty token.
	 */
	public static List<String> getWords(String sentence) {
		String[] words = sentence.split("\\s+");

		List<String> ws = new ArrayList<String>();
		for(int i = 0; i < words.length; i++) {
			ws.add(words[i]);
		}
		return ws;
	}
	
	/**
	 * Returns the 0-based start of the first place where the ngram's words appear consecutively,
	 * or -1. The bound s + parts.length <= size keeps words.get(s+i) in range, so an ngram longer
	 * than the list returns -1 at once.
	 */
	private static int ngramPosition(List<String> words, String ngram) {
		String[] parts = ngram.split("\\s+");
		for(int s = 0; s + parts.length <= words.size(); s++) {
			boolean match = true;
			for(int i = 0; i < parts.length && match; i++) {
				match = words.get(s+i).equals(parts[i]);
			}
			if(match) {
				return s;
			}
		}
		return -1;
	}
	
	/**
	 * Counts each token and keeps only those seen exactly once; a duplicated token is excluded
	 * entirely rather than kept once.
	 */
	public static Set<String> getSingleton(List<String> words) {
		Map<String, Integer> word_count = new HashMap<String, Integer>();
		for(String word : words) {
			int count = 0;
			if(word_count.containsKey(word)) {
				count = word_count.get(word);
			}
			word_count.put(word, count+1);
		}
		
		Set<String> singleton = new HashSet<String>();
		for(String word : word_count.keySet()) {
			int count = word_count.get(word);
			if(count == 1) {
				singleton.add(word);
			}
		}
		return singleton;
	}
	
	
	/**
	 * Inclusive range of n-gram lengths, in tokens, that getNgramSingleton counts.
	 */
	public static int lowerNgarm = 1;
	public static int higherNgram = 6;
	/**
	 * Counts every contiguous n-gram of each length in range, joined by single spaces, and returns
	 * those occurring exactly once. Example: "a b a" has unigrams a(2) and b(1), bigrams "a b" and
	 * "b a", and trigram "a b a", so the set is b, "a b", "b a", "a b a".
	 */
	public static Set<String> getNgramSingleton(List<String> words) {
		Map<String, Integer> ngram_count = new HashMap<String, Integer>();
		for(int n = lowerNgarm; n <= higherNgram; n++) {
			for(int s = 0; s < words.size(); s++) {
				int e = s + n;
				// Windows that run past the end are skipped rather than truncated, so every
				// counted n-gram has exactly n tokens.
				if(e <= words.size()) {
					String ngram = "";
					for(int i = s; i < e; i++) {
						ngram += " " + words.get(i);
					}
					ngram = ngram.trim();
					// A stopword unigram is never counted, so it is never a singleton and is never
					// aligned on its own.
					if(stopWords != null && n == 1 && stopWords.contains(ngram)) {
						continue;
					}
					
					int count = 0;
					if(ngram_count.containsKey(ngram)) {
						count = ngram_count.get(ngram);
					}
					ngram_count.put(ngram, count+1);
				}
				
			}
		}
		
		Set<String> singleton = new HashSet<String>();
		for(String word : ngram_count.keySet()) {
			int count = ngram_count.get(word);
			if(count == 1) {
				singleton.add(word);
			}
		}
		return singleton;
	}
	
	
	/**
	 * Each n-gram that occurs exactly once in both sentences yields one diagonal pair per token,
	 * starting from its two start positions. Output order follows HashSet iteration, not position.
	 */
	public static String alignSentencePairWithNgramMatch(String src, String tgt) {
		// Lowercasing before tokenizing makes the n-gram matching case-insensitive.
		src = src.toLowerCase();
		tgt = tgt.toLowerCase();
		
		List<String> srcWords = getWords(src);
		Set<String> srcSingleton = getNgramSingleton(srcWords);
		
		List<String> tgtWords = getWords(tgt);
		Set<String> tgtSingleton = getNgramSingleton(tgtWords);
		
		Set<String> alignedNgrams = new HashSet<String>();
		for(String ngram : srcSingleton) {
			if(tgtSingleton.contains(ngram)) {
				alignedNgrams.add(ngram);
			}
		}
		
		Set<Pair<Integer,Integer>> alignment = new HashSet<Pair<Integer, Integer>>();
		for(String alignedNgram : alignedNgrams) {
			int n = alignedNgram.split("\\s+").length;
			
			// The word index of an n-gram is the token index where its words occur in sequence in
			// the word list. For "a b c" and "b c" this gives 1.
			int s = ngramPosition(srcWords, alignedNgram);
			int t = ngramPosition(tgtWords, alignedNgram);
			
			if(isOneBased) {
				s++;
				t++;
			}
			
			
			// A source position can receive more than one target. For "a b c" and "a b d b c", "a
			// b" gives 1:1 and 2:2, while "b c" gives 2:4 and 3:5.
			for(int i = 0; i < n; i++) {
				alignment.add(new Pair<Integer, Integer>(s+i, t+i));
			}
		}

		StringBuffer sb = new StringBuffer();
		for(Pair<Integer, Integer> pair : alignment) {
			sb.append(" "+pair.getFirst()+":"+pair.getSecond());
		}
		
		return sb.toString().trim();
	}
	
	/**
	 * Uses the same unique n-gram matching as alignSentencePairWithNgramMatch, but returns an
	 * Alignment holding the lowercased token lists for the vector aligners to extend.
	 */
	public static Alignment exactAlign(String src, String tgt) {
		src = src.toLowerCase();
		tgt = tgt.toLowerCase();
		
		List<String> srcWords = getWords(src);
		Set<String> srcSingleton = getNgramSingleton(srcWords);
		
		List<String> tgtWords = getWords(tgt);
		Set<String> tgtSingleton = getNgramSingleton(tgtWords);
		
		Set<String> alignedNgrams = new HashSet<String>();
		for(String ngram : srcSingleton) {
			if(tgtSingleton.contains(ngram)) {
				alignedNgrams.add(ngram);
			}
		}
		
		Alignment alignment = new Alignment(srcWords, tgtWords);
		for(String alignedNgram : alignedNgrams) {
			int n = alignedNgram.split("\\s+").length;
			
			int s = ngramPosition(srcWords, alignedNgram);
			int t = ngramPosition(tgtWords, alignedNgram);
			
			if(isOneBased) {
				s++;
				t++;
			}
			
			
			for(int i = 0; i < n; i++) {
				// Exact matches are added without a score, unlike the vector-based additions.
				alignment.addAlignment(s+i, t+i);
			}
		}
		
		return alignment;
	}
	
	/**
	 * For each unaligned, non-stopword source token that has a vector, finds the unaligned,
	 * non-stopword target token with the largest raw dot product and aligns them if the score
	 * exceeds 100. Source tokens are decided one at a time, left to right, without weighing other
	 * source words' scores; alignWithWordVectorGreedy ranks all pairs together instead.
	 */
	public static void alignWithWordVector (Alignment alignment, Word2Vec vec) {
		List<String> srcWords = alignment.getSrcWords();
		List<String> tgtWords = alignment.getTgtWords();
		for(int i = 0; i < srcWords.size(); i++) {
			if(alignment.isSrcPositionAligned(i+1)) {
				continue;
			}
			
			String srcWord = srcWords.get(i);
			if(stopWords != null && stopWords.contains(srcWord)) {
				continue;
			}
			if(!vec.containWord(srcWord)) {
				System.out.println("vector does not contain srcWord: "+srcWord);
				continue;
			}
			float[] srcWordVector = vec.getWordVector(srcWord);
			// Negative infinity lets any finite score win; bestPosition stays -1 when every target
			// is skipped.
			double bestScore = Double.NEGATIVE_INFINITY;
			int bestPosition = -1;
			for(int j = 0; j < tgtWords.size(); j++) {
				if(alignment.isTgtPositionAligned(j+1)) {
					continue;
				}
				String tgtWord = tgtWords.get(j);
				if(stopWords != null && stopWords.contains(tgtWord)) {
					continue;
				}
				if(!vec.containWord(tgtWord)) {
					System.out.println("vector does not contain tgtWord: "+tgtWord);
					continue;
				}
				float[] tgtWordVector = vec.getWordVector(tgtWord);
				// Plain dot product without normalisation, summed over the target vector's length.
				double similarity = 0;
				for(int k = 0; k < tgtWordVector.length; k++) {
					similarity += srcWordVector[k] * tgtWordVector[k];
				}
				
				// The strict comparison keeps the leftmost target on ties.
				if(similarity > bestScore) {
					bestScore = similarity;
					bestPosition = j;
				}
			}
			
			System.out.println(srcWords.get(i));
			
			// A candidate must exceed the fixed threshold of 100 before it is added with its
			// score.
			if(bestPosition != -1 && bestScore > 100) {
				System.out.println(srcWords.get(i)+" <==> "+tgtWords.get(bestPosition) + " similary: "+bestScore);
				alignment.addAlignment(i+1, bestPosition+1, bestScore);
			}
		}
	}
	
	/**
	 * Collects candidate positions once, using the same filters as alignWithWordVector, and caches
	 * their dot products. Each round then adds the best still-free pair if its score exceeds 100.
	 * Example: with A-X 150, A-Y 140, B-X 145 and B-Y 90, A-X is taken first; only B-Y at 90
	 * remains, so B stays unaligned.
	 */
	public static void alignWithWordVectorGreedy (Alignment alignment, Word2Vec vec) {
		List<String> srcWords = alignment.getSrcWords();
		List<String> tgtWords = alignment.getTgtWords();
		
		// list is more convenient for traversal
		List<Integer> srcPositions = new ArrayList<Integer>();
		List<Integer> tgtPositions = new ArrayList<Integer>();
		
		for(int i = 0; i < srcWords.size(); i++) {
			if(alignment.isSrcPositionAligned(i+1)) {
				continue;
			}
			
			String srcWord = srcWords.get(i);
			if(stopWords != null && stopWords.contains(srcWord)) {
				continue;
			}
			
			if(!vec.containWord(srcWord)) {
				continue;
			}
			srcPositions.add(i);
		}
		
		for(int i = 0; i < tgtWords.size(); i++) {
			if(alignment.isTgtPositionAligned(i+1)) {
				continue;
			}
			
			String tgtWord = tgtWords.get(i);
			if(stopWords != null && stopWords.contains(tgtWord)) {
				continue;
			}
			
			if(!vec.containWord(tgtWord)) {
				continue;
			}
			tgtPositions.add(i);
		}
		
		// With no candidates on one side nothing can be paired, so the alignment is left
		// unchanged.
		if(srcPositions.size() == 0 || tgtPositions.size() == 0) {
			return;
		}
		
		// Row i and column j refer to srcPositions.get(i) and tgtPositions.get(j), which are
		// 0-based token indices; the scores are reused in every round.
		double[][] similarities = new double[srcPositions.size()][tgtPositions.size()];
		for(int i = 0; i < srcPositions.size(); i++) {
			for(int j = 0; j < tgtPositions.size(); j++) {

				String srcWord = srcWords.get(srcPositions.get(i));
				String tgtWord = tgtWords.get(tgtPositions.get(j));
				float[] srcWordVector = vec.getWordVector(srcWord);
				float[] tgtWordVector = vec.getWordVector(tgtWord);
				
				similarities[i][j] = 0;
				for(int k = 0; k < tgtWordVector.length; k++) {
					similarities[i][j] += srcWordVector[k] * tgtWordVector[k];
				}
			}
		}
		
		
		// The loop ends only when a round adds nothing, so it relies on addAlignment making
		// isSrcPositionAligned and isTgtPositionAligned report the new pair in the next round.
		boolean isChanged = true;
		while(isChanged) {
			isChanged = false;
			double bestScore = Double.NEGATIVE_INFINITY;
			int bestSrcPosition = -1;
			int bestTgtPosition = -1;
			for(int i = 0; i < srcPositions.size(); i++) {
				
				int srcPosition = srcPositions.get(i);
				if (alignment.isSrcPositionAligned(srcPosition+1)) {
					continue;
				}
				for(int j = 0; j < tgtPositions.size(); j++) {
					
					int tgtPosition = tgtPositions.get(j);
					if(alignment.isTgtPositionAligned(tgtPosition+1)) {
						continue;
					}
					
					// The strict > keeps the first pair in row-then-column order on ties.
					if(similarities[i][j] > bestScore) {
						bestScore = similarities[i][j];
						bestSrcPosition = srcPosition;
						bestTgtPosition = tgtPosition;
					}
					
				}
			}
			if(bestSrcPosition != -1 && bestTgtPosition != -1 && bestScore > 100) {
				isChanged = true;
				alignment.addAlignment(bestSrcPosition+1, bestTgtPosition+1, bestScore);
			}
		}
		
	}
	
	/**
	 * Runs the simple word aligner on one fixed sentence pair and prints the SynchronousTree
	 * output for the two converted parse trees.
	 */
	public static void test(String[] args) {
		String src = "allow me to present the following points , which we view as basic in our discussion today .";
		String tgt = "allow me to present the following points , which we believe are fundamental to our debate today .";
		String srcTree = "[S [VP Allow_VB [NP me_PRP NP] [S [VP to_TO [VP present_VB [NP [NP the_DT following_JJ points_NNS NP] ,_, [SBAR [WHNP which_WDT WHNP] [S [NP-SBJ we_PRP NP-SBJ] [VP view_VBP [PP-CLR as_IN [ADJP basic_JJ ADJP] PP-CLR] [PP-LOC in_IN [NP our_PRP$ discussion_NN NP] PP-LOC] [NP-TMP today_NN NP-TMP] VP] S] SBAR] NP] VP] VP] S] VP] ._. S]";
		String tgtTree = "[S [VP Allow_VB [NP me_PRP NP] [S [VP to_TO [VP present_VB [NP [NP the_DT following_JJ points_NNS NP] ,_, [SBAR [WHNP which_WDT WHNP] [S [NP-SBJ we_PRP NP-SBJ] [VP believe_VBP VP] S] SBAR] NP] VP] VP] S] VP] [VP are_VBP [ADJP-PRD fundamental_JJ [PP to_TO [NP our_PRP$ debate_NN NP] PP] ADJP-PRD] [NP-TMP today_NN NP-TMP] VP] ._. S]";
		String format = "IBM";
		
		if(format.equals("IBM")) {
			srcTree = PennAndIBMFromatChange.change2PennFormat(srcTree);
			tgtTree = PennAndIBMFromatChange.change2PennFormat(tgtTree);
		}
		
		
		
		String alignment = alignSentencePairSimply(src, tgt);
		String result = SynchronousTree.SynTree(srcTree, tgtTree, alignment);
		System.out.println(result);
		
	}
	
	/**
	 * Loads stopwords, reads the four parallel files in step, and writes SynTree output for the
	 * first ten source lines with at least five tokens, using exact n-gram alignment only.
	 */
	public static void test2(String[] args) throws IOException {
		String baseDir = "C:/user/document/2014-07-04paraphrase/sentencesimiliarity/data/preprocess/";
		String srcPath = baseDir+"srcfile.txt.lc";
		String tgtPath = baseDir+"tgtfile.txt.lc";
		String srcTreePath = baseDir+"srcfile.txt.parse";
		String tgtTreePath = baseDir+"tgtfile.txt.parse";
		String stopWordPath = baseDir+"stopword.txt";
		
		// load stopword list
		stopWords = new HashSet<String>();
		// Each line is taken whole as one stopword, with no trimming.
		BufferedReader inFile = IOUtils.build_UTF8_InputStream(stopWordPath);
		String line = "";
		while((line = inFile.readLine()) != null) {
			stopWords.add(line);
		}
		inFile.close();
		
		String outpath = "C:/user/document/2014-07-04paraphrase/sentencesimiliarity/data/preprocess/graph/";
		
		int i = 0;
		int num = 10;
		String format = "IBM";
		
		BufferedReader srcInFile = IOUtils.build_UTF8_InputStream(srcPath);
		BufferedReader tgtInFile = IOUtils.build_UTF8_InputStream(tgtPath);
		
		BufferedReader srcTreeInFile = IOUtils.build_UTF8_InputStream(srcTreePath);
		BufferedReader tgtTreeInFile = IOUtils.build_UTF8_InputStream(tgtTreePath);
		
		String src = "";
		while((src = srcInFile.readLine()) != null) {
			// The other three files are read before the length check, so a skipped line still
			// advances them and all four stay on the same line.
			String tgt = tgtInFile.readLine();
			String srcTree = srcTreeInFile.readLine();
			String tgtTree = tgtTreeInFile.readLine();
			
			String[] words = src.split("\\s+");
			if(words.length < 5) {
				continue;
			}
			
			// Short lines are skipped before counting, so i numbers only processed sentences; the
			// eleventh is read and then the loop stops, leaving 1.tex to 10.tex.
			i++;
			if(i > num) {
				break;
			}
			
			if(format.equals("IBM")) {
				srcTree = PennAndIBMFromatChange.change2PennFormat(srcTree);
				tgtTree = PennAndIBMFromatChange.change2PennFormat(tgtTree);
			}
			
			String alignment = exactAlign(src, tgt).sureAlignmentToString();
			System.out.println(alignment);
			String result = SynchronousTree.SynTree(tgtTree, srcTree, alignment);
			
			BufferedWriter outFile = IOUtils.build_GBK_OutputStream(outpath+i+".tex");
			outFile.write(result+"\n");
			outFile.close();
			
		}
		
		srcInFile.close();
		tgtInFile.close();
		srcTreeInFile.close();
		tgtTreeInFile.close();
		
		System.out.println("DONE!");
	}
	
	/**
	 * Runs the same batch loop as test2, but loads GloVe vectors once and extends each exact
	 * alignment greedily before passing the sure and possible alignment strings to
	 * SynTreeWithPossibleAlignment.
	 */
	public static void main(String[] args) throws IOException {
		String baseDir = "C:/user/document/2014-07-04paraphrase/sentencesimiliarity/data/preprocess/";
		String srcPath = baseDir+"a.txt";
		String tgtPath = baseDir+"b.txt";
		String srcTreePath = baseDir+"a.tree";
		String tgtTreePath = baseDir+"b.tree";
		String stopWordPath = baseDir+"stopword.txt";
		
		// load stopword list
		stopWords = new HashSet<String>();
		BufferedReader inFile = IOUtils.build_UTF8_InputStream(stopWordPath);
		String line = "";
		while((line = inFile.readLine()) != null) {
			stopWords.add(line);
		}
		inFile.close();
		
		
		// load word vector
		String wordVectorPath = baseDir + "glove.6B.300d.txt.gz";
		
		System.out.println("Loading Word Vector ... ");
		long startTime = System.currentTimeMillis();
		Word2Vec vec = new Word2Vec(wordVectorPath, "glove");
		long endTime = System.currentTimeMillis();
		System.out.println("Loading Time: "+(endTime-startTime)/1000.0);
		
		
		String outpath = "C:/user/document/2014-07-04paraphrase/sentencesimiliarity/data/preprocess/graph/";
		int i = 0;
		int num = 10;
		String format = "IBM";
		BufferedReader srcInFile = IOUtils.build_UTF8_InputStream(srcPath);
		BufferedReader tgtInFile = IOUtils.build_UTF8_InputStream(tgtPath);
		
		BufferedReader srcTreeInFile = IOUtils.build_UTF8_InputStream(srcTreePath);
		BufferedReader tgtTreeInFile = IOUtils.build_UTF8_InputStream(tgtTreePath);
		
		String src = "";
		while((src = srcInFile.readLine()) != null) {
			String tgt = tgtInFile.readLine();
			String srcTree = srcTreeInFile.readLine();
			String tgtTree = tgtTreeInFile.readLine();
			
			String[] words = src.split("\\s+");
			if(words.length < 5) {
				continue;
			}
			i++;
			// This is printed before the limit check, so "Sentence 11" appears just before the
			// loop stops.
			System.out.println("Sentence "+i);
			if(i > num) {
				break;
			}
			
			if(format.equals("IBM")) {
				srcTree = PennAndIBMFromatChange.change2PennFormat(srcTree);
				tgtTree = PennAndIBMFromatChange.change2PennFormat(tgtTree);
			}
			
			Alignment alignment = exactAlign(src, tgt);
			// Order matters: the vector step fills only positions that exactAlign left unaligned.
			alignWithWordVectorGreedy(alignment, vec);
			
			String result = SynchronousTree.SynTreeWithPossibleAlignment(tgtTree, srcTree, alignment.sureAlignmentToString(), alignment.possibleAlignmentToString());
			
			BufferedWriter outFile = IOUtils.build_GBK_OutputStream(outpath+i+".tex");
			outFile.write(result+"\n");
			outFile.close();
			
		}
		
		srcInFile.close();
		tgtInFile.close();
		srcTreeInFile.close();
		tgtTreeInFile.close();
		
		System.out.println("DONE!");
	}
}
