/*
 * Stores a set of multi-word phrases as a trie keyed by integer word ids and matches sentences
 * against it, either exactly or with one or two words swapped for any other word. The constructors
 * and addAPhrase map each word through the vocabulary indexer and walk or grow the trie from the
 * root node, attaching subtree data at the last node. Every lookup must use the same vocabulary,
 * because the trie holds ids and not strings. The matchers walk the trie word by word with
 * findOneWord and treat nodes for which isLeaf holds as matched phrases, and the similarity
 * methods score fuzzy candidates with word vectors. The whole object can be written and read back
 * with Java serialization.
 */
package renviza.matchphrase;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import renviza.constituent.Tree;
import renviza.constituent.TreeReader;
import renviza.dataprocess.Word2Vec;
import renviza.datastructure.Indexer2;
import renviza.datastructure.Pair;
import renviza.datastructure.SortAlgorithm;
import renviza.datastructure.span;
import renviza.util.IOUtils;

public class PhraseMemory implements Serializable{
	private static final long serialVersionUID = 1L;
	/**
	 * Length window for the phrases the two bulk constructors keep: more than minOrder and at most
	 * maxOrder words, which is 2 to 8 words with these values. Both are static and not final, so a
	 * change affects every later construction, and serialize does not store them.
	 */
	public static int maxOrder = 8;
	public static int minOrder = 1;
	public static String dummyNode = "dummy";
	/**
	 * Root of the trie, holding no word itself; every walk starts here, and
	 * allPossibleFuzzyMaxMatch compares against it by reference to stop the first word from being
	 * the free word.
	 */
	TrieNode memory = new TrieNode(-1);
	/**
	 * Maps each word string to the integer id used as a trie child key; outputPhrase needs it to
	 * turn a node's path back into words.
	 */
	Indexer2<String> vocabulary = new Indexer2<String>();
	/**
	 * Reads phrase types with their subtree counts from a tree file through
	 * UnconsistencyStatistic, passing "Penn" as the format. Each n-gram inside the length window
	 * is inserted with its subtree-count map on its final node; shorter or longer n-grams are
	 * skipped without notice.
	 */
	public PhraseMemory(String inpath) throws IOException{
		Map<String, Map<String, Integer>> train_ngram_subtree_count = UnconsistencyStatistic.collectAllPhraseTypes(inpath, "Penn", maxOrder, minOrder);
		for (String ngram : train_ngram_subtree_count.keySet()){
			String[] words = ngram.split(" ");
			int n = words.length;
			if (n > maxOrder || n <= minOrder){continue;}
			TrieNode curNode = memory;
			for (int i=0; i<n; i++){
				String curWord = words[i];
				Integer wordIndex = vocabulary.add(curWord);
				curNode = curNode.addChild(wordIndex);
			}
			curNode.setSubtrees(train_ngram_subtree_count.get(ngram));
		}
	}
	
	/**
	 * Inserts a set of phrases that carry no subtree data. A phrase without a space is treated as
	 * a character sequence, so "abc" becomes the three words a, b, c; otherwise it is split on
	 * single spaces. The same length window as the file constructor applies.
	 */
	public PhraseMemory(Set<String> ngrams){
		for (String ngram : ngrams){
			String[] words = null;
			if (!ngram.contains(" ")){
				words = new String[ngram.length()];
				for (int i=0; i<ngram.length(); i++){
					words[i] = ngram.charAt(i)+"";
				}
			}else{
				words = ngram.split(" ");
			}
			int n = words.length;
			if (n > maxOrder || n <= minOrder){continue;}
			TrieNode curNode = memory;
			for (int i=0; i<n; i++){
				String curWord = words[i];
				Integer wordIndex = vocabulary.add(curWord);
				curNode = curNode.addChild(wordIndex);
			}
			// There are no counts to attach here, so the end node gets a null subtree map.
			curNode.setSubtrees(null);
		}
	}

	/**
	 * Writes the trie's phrases, decoded through the vocabulary, to a UTF-8 file.
	 */
	public void outputAllPhrases(String outpath) throws IOException{
		BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outpath);
		memory.outputAll(outFile, vocabulary);
		outFile.close();
	}
	
	public int getNumOfPhrases(){
		return memory.size();
	}
	
	/**
	 * Fills a TreeMap, so the counts come back ordered by ascending n-gram length.
	 */
	public Map<Integer,Integer> getNumOfPhrasesByNgram(){
		Map<Integer, Integer> ngram_count_map = new TreeMap<Integer, Integer>();
		memory.sizeByNgram(ngram_count_map);
		return ngram_count_map;
	}
	
	/**
	 * Rebuilds the ngram to subtree-count map that the file constructor consumed, sorted by ngram
	 * text.
	 */
	public Map<String, Map<String, Integer>> transformToNgramSubtreeCountMap(){
		Map<String, Map<String, Integer>> ngram_subtree_count_map = new TreeMap<String, Map<String,Integer>>();
		memory.setNgramSubtreeCountMap(ngram_subtree_count_map, vocabulary);
		return ngram_subtree_count_map;
	}
	
	public void nonphrasePruning(){
		this.memory.nonphrasePruning();
	}
	
	/**
	 * Follows the trie one space-separated word at a time and returns the node reached, or null as
	 * soon as a word has no child. The node may be an inner prefix node, so callers check isLeaf
	 * when they need a complete phrase.
	 */
	public TrieNode find(String phrase){
		String[] words = phrase.trim().split(" ");
		TrieNode curNode = memory;
		for (int i=0; i<words.length && curNode!=null; i++){
			curNode = findOneWord(words[i], curNode);
		}
		return curNode;
	}
	
	/**
	 * Translates the word to its vocabulary id and steps one level down from startNode; every
	 * matcher advances through this method.
	 */
	public TrieNode findOneWord(String word, TrieNode startNode){
		Integer index = vocabulary.indexOf(word);
		return startNode.getChild(index);
	}
	
	
	/**
	 * Greedy, non-overlapping longest match from the left. From start it follows the trie word by
	 * word. When the next word has no child, it emits a span [start, end) if the last node reached
	 * satisfies isLeaf and resumes scanning at end; otherwise start moves one word right. Each
	 * span's label is that node's subtree-count map.
	 */
	public List<span<Map<String, Integer>>> LeftToRightMaxMatch(String sentence){
		List<span<Map<String, Integer>>> allSpans = new ArrayList<span<Map<String, Integer>>>();		
		String[] words = sentence.trim().split("\\s+");
		int sentenceLength = words.length;
		int start = 0;
		int end = 0;
		while (end < sentenceLength){
			end = start;
			TrieNode preNode = memory;
			TrieNode curNode = memory;
			while (curNode!=null && end<sentenceLength){
				preNode = curNode;
				curNode = findOneWord(words[end], preNode);
				if (curNode != null){
					end++;
					// The sentence ran out while the walk was still matching, so no mismatch will
					// trigger emission; the final node is checked here instead.
					if (end == sentenceLength && curNode.isLeaf()){
						span<Map<String, Integer>> span = new span<Map<String, Integer>>(curNode.getSubtrees(), start, end);
						allSpans.add(span);
					}
				}else {
					if (preNode.isLeaf()){
						span<Map<String, Integer>> span = new span<Map<String, Integer>>(preNode.getSubtrees(), start, end);
						allSpans.add(span);
						// Jumping past the matched phrase keeps spans from overlapping. On both
						// branches curNode is null, which ends the inner loop and restarts the
						// walk from the new start.
						start = end;
					}else{start++;}
				}
			}
		}
		return allSpans;
	}
	
	/**
	 * Tries a trie walk from every start position except the last word and records a span wherever
	 * the walk stops on a node for which isLeaf holds, so spans may overlap. preEnd holds the end
	 * of the last recorded span, and a new span is kept only if it ends further right. For
	 * example, with a b c and b c stored, a b c d gives [0, 3), and the walk from 1, which stops
	 * at 3, adds nothing.
	 */
	public List<span<Map<String, Integer>>> allPossibleMaxExactMatch(String sentence){
		List<span<Map<String, Integer>>> allSpans = new ArrayList<span<Map<String, Integer>>>();		
		String[] words = sentence.trim().split("\\s+");
		int sentenceLength = words.length;
		int start = 0;
		int end = 0;
		int preEnd = 0;
		while (start < sentenceLength -1){
			end = start;
			TrieNode preNode = memory;
			TrieNode curNode = memory;
			while (curNode!=null && end<sentenceLength){
				preNode = curNode;
				curNode = findOneWord(words[end], preNode);
				if (curNode != null){
					end++;
					if (end == sentenceLength && curNode.isLeaf() && preEnd < end){
						preEnd = end;
						span<Map<String, Integer>> span = new span<Map<String, Integer>>(curNode.getSubtrees(), start, end);
						allSpans.add(span);
					}
				}else {
					if (preNode.isLeaf() && preEnd < end){
						preEnd = end;
						span<Map<String, Integer>> span = new span<Map<String, Integer>>(preNode.getSubtrees(), start, end);
						allSpans.add(span);
					}
				}
			}
			start++;
		}
		return allSpans;
	}
	
	/**
	 * Prints, for every span of three or more words, the stored phrases that match it with one
	 * interior word replaced by any word, while the first and last words stay fixed. For each
	 * position i it walks the exact prefix words[start..i), fans out over all children for the
	 * free word, then narrows the set by each following word. Surviving nodes for which isLeaf
	 * holds are the candidates. A span is printed only when its own text is not among them, that
	 * is, when the span is not itself stored as a complete phrase.
	 */
	public void oneOrderFuzzyMatchPhrases(String sentence){
		String[] words = sentence.trim().split("\\s+");
		int sentenceLength = words.length;
		// start and end bound spans of at least three words, so at least one interior position
		// exists; for five words the spans are [0,3), [0,4), [0,5), [1,4), [1,5) and [2,5).
		for (int start=0; start <= sentenceLength - 3; start++){
			for (int end=start+3; end <= sentenceLength; end++){
				List<TrieNode> replacements = new ArrayList<TrieNode>();
				for (int i=start+1; i<end-1; i++){
					TrieNode curNode = memory;
					for (int j=start; j<i && curNode!=null; j++){
						curNode = findOneWord(words[j], curNode);
					}
					if (curNode != null){
						List<TrieNode> localAllPossible = curNode.getChildren();
						if (localAllPossible != null){
							for (int j=i+1; j<end && curNode != null; j++){
								List<TrieNode> remaining = new ArrayList<TrieNode>();
								for (TrieNode node : localAllPossible){
									if ((node = findOneWord(words[j], node))!=null){
										remaining.add(node);
									}
								}
								localAllPossible = remaining;
							}
							for (TrieNode node: localAllPossible){
								if (node.isLeaf()){
									replacements.add(node);
								}
							}
						}
					}
				}
				if (!replacements.isEmpty()){
					String ngram = "";
					for (int i=start; i<end; i++){
						ngram += words[i] +" ";
					}
					ngram = ngram.trim();
					List<String> replaceNgrams = new ArrayList<String>(); 
					for (TrieNode node : replacements){
						replaceNgrams.add(node.outputPhrase(vocabulary).trim());
					}
					if (!replaceNgrams.contains(ngram)){
						System.out.print("ngram: " + ngram);
						for (String replaceNgram : replaceNgrams){
							System.out.print(" | " + replaceNgram);
						}
						System.out.println();
					}
				}
			}
		}
	}
	
	/**
	 * Same printout as oneOrderFuzzyMatchPhrases, extended with phrases that differ at two
	 * interior positions i1 < i2. It prints whenever any candidate exists, even if the span itself
	 * is stored, and a phrase found by both passes can be listed more than once.
	 */
	public void twoOrderFuzzyMatchPhrases(String sentence){
		String[] words = sentence.trim().split("\\s+");
		int sentenceLength = words.length;
		for (int start=0; start <= sentenceLength - 3; start++){
			for (int end=start+3; end <= sentenceLength; end++){
				List<TrieNode> replacements = new ArrayList<TrieNode>();
				for (int i=start+1; i<end-1; i++){
					TrieNode curNode = memory;
					for (int j=start; j<i && curNode!=null; j++){
						curNode = findOneWord(words[j], curNode);
					}
					if (curNode != null){
						List<TrieNode> localAllPossible = curNode.getChildren();
						if (localAllPossible != null){
							for (int j=i+1; j<end && !localAllPossible.isEmpty(); j++){
								List<TrieNode> remaining = new ArrayList<TrieNode>();
								for (TrieNode node : localAllPossible){
									if ((node = findOneWord(words[j], node))!=null){
										remaining.add(node);
									}
								}
								localAllPossible = remaining;
							}
							for (TrieNode node: localAllPossible){
								if (node.isLeaf()){
									replacements.add(node);
								}
							}
						}
					}
				}
				// i1 and i2 range over interior positions only, so this pass needs a span of at
				// least four words; for [0,5) the pairs are (1,2), (1,3) and (2,3).
				for (int i1=start+1; i1<end-2; i1++){
					for (int i2=i1+1; i2<end-1; i2++){
						TrieNode curNode = memory;
						for (int j=start; j<i1 && curNode!=null; j++){
							curNode = findOneWord(words[j], curNode);
						}
						if (curNode != null){
							List<TrieNode> localAllPossible = curNode.getChildren();
							if (localAllPossible != null){
								for (int j=i1+1; j<i2 && !localAllPossible.isEmpty(); j++){
									List<TrieNode> remaining = new ArrayList<TrieNode>();
									for (TrieNode node : localAllPossible){
										if ((node = findOneWord(words[j], node))!=null){
											remaining.add(node);
										}
									}
									localAllPossible = remaining;
								}
								if (!localAllPossible.isEmpty()){
									// Second fan-out: each node reached after words[i1+1..i2)
									// contributes all its children as the free word at i2, and the
									// rest of the span then narrows them.
									List<TrieNode> localAllPossible2 = new ArrayList<TrieNode>();
									for (TrieNode node: localAllPossible){
										if (node.getChildren()!=null)
											localAllPossible2.addAll(node.getChildren());
									}
									for (int j=i2+1; j<end && !localAllPossible2.isEmpty(); j++){
										List<TrieNode> remaining = new ArrayList<TrieNode>();
										for (TrieNode node : localAllPossible2){
											if ((node = findOneWord(words[j], node))!=null){
												remaining.add(node);
											}
										}
										localAllPossible2 = remaining;
									}
									for (TrieNode node: localAllPossible2){
										if (node.isLeaf()){
											replacements.add(node);
										}
									}
								}
							}
						}
					}
				}
				if (!replacements.isEmpty()){
					String ngram = "";
					for (int i=start; i<end; i++){
						ngram += words[i] +" ";
					}
					ngram = ngram.trim();
					List<String> replaceNgrams = new ArrayList<String>(); 
					for (TrieNode node : replacements){
						replaceNgrams.add(node.outputPhrase(vocabulary).trim());
					}
					System.out.print("ngram: " + ngram);
					for (String replaceNgram : replaceNgrams){
						System.out.print(" | " + replaceNgram);
					}
					System.out.println();
				}
			}
		}
	}
	
	/**
	 * Looks the whole phrase up through find; the node may be a prefix node, so callers check
	 * isLeaf.
	 */
	public TrieNode getExactPhrase(String phrase){
		String[] words = phrase.trim().split("\\s+");
		int ngramLength = words.length;
		return this.getExactPhrase(words, 0, ngramLength, phrase);
	}
	
	public TrieNode getExactPhrase(String[] words, int start, int end, String ngram){
		return find(ngram);
	}
	
	public Map<Integer, List<TrieNode>> getFirstOrderPhrases(String phrase){
		return this.getFirstOrderPhrases(phrase, false);
	}
	
	/**
	 * Splits the phrase on whitespace and searches it as a whole from position 0.
	 */
	public Map<Integer, List<TrieNode>> getFirstOrderPhrases(String phrase, boolean allowSEDiff){
		String[] words = phrase.trim().split("\\s+");
		int ngramLength = words.length;
		return this.getFirstOrderPhrases(words, 0, ngramLength, phrase, allowSEDiff);
	}
	
	public Map<Integer, List<TrieNode>> getFirstOrderPhrases(String[] words, int start, int end, String ngram){
		return this.getFirstOrderPhrases(words, start, end, ngram, false);
	}
	
	/**
	 * Finds stored phrases that equal words[fstart..fend) except at one position i, where any word
	 * may stand. With allowSEDiff false, only positions fstart+1 to fend-2 vary; true lets the
	 * first and last words vary too. For each i it walks the exact prefix up to i, takes all
	 * children of that node as the free word, and filters them by each later word up to fend.
	 * Surviving nodes for which isLeaf holds and whose text differs from ngram are returned, keyed
	 * by i. For a two-word span without allowSEDiff no position is tried and the map is empty.
	 */
	public Map<Integer, List<TrieNode>> getFirstOrderPhrases(String[] words, int fstart, int fend, String ngram, boolean allowSEDiff){
		int start = fstart;
		int end = fend;
		if (!allowSEDiff){
			start += 1;
			end -=1;
		}
		Map<Integer, List<TrieNode>> position_replacements = new HashMap<Integer, List<TrieNode>>();
		for (int i=start; i<end; i++){
			TrieNode curNode = memory;
			for (int j=fstart; j<i && curNode!=null; j++){
				curNode = findOneWord(words[j], curNode);
			}
			if (curNode != null){
				List<TrieNode> localAllPossible = curNode.getChildren();
				if (localAllPossible != null){
					for (int j=i+1; j<fend && !localAllPossible.isEmpty(); j++){
						List<TrieNode> remaining = new ArrayList<TrieNode>();
						for (TrieNode node : localAllPossible){
							if ((node = findOneWord(words[j], node))!=null){
								remaining.add(node);
							}
						}
						localAllPossible = remaining;
					}
					List<TrieNode> replacements = new ArrayList<TrieNode>();
					for (TrieNode node: localAllPossible){
						if (node.isLeaf()){
							String curNgram = node.outputPhrase(vocabulary).trim();
							// The fan-out includes the original word itself, so the unchanged
							// phrase would appear among the candidates; comparing the text drops
							// it.
							if (!curNgram.equals(ngram)){
								replacements.add(node);
							}
						}
					}
					if (!replacements.isEmpty()){
						position_replacements.put(i, replacements);
					}
				}
			}
		}
		return position_replacements;
	}
	
	public Map<Pair<Integer, Integer>, List<TrieNode>> getSecondOrderPhrases(String phrase){
		String[] words = phrase.trim().split("\\s+");
		int ngramLength = words.length;
		return this.getSecondOrderPhrases(words, 0, ngramLength, phrase);
	}
	
	/**
	 * Same search as getFirstOrderPhrases with two free interior positions, start+1 <= i1 < i2 <=
	 * end-2, keyed by the pair. Each fan-out also includes the original word, so results can
	 * include phrases that differ at only one of the two positions; the text check removes only
	 * the unchanged phrase.
	 */
	public Map<Pair<Integer, Integer>, List<TrieNode>> getSecondOrderPhrases(String[] words, int start, int end, String ngram){
		Map<Pair<Integer, Integer>, List<TrieNode>> pair_replacement = new HashMap<Pair<Integer,Integer>, List<TrieNode>>();
		for (int i1=start+1; i1<end-2; i1++){
			for (int i2=i1+1; i2<end-1; i2++){
				TrieNode curNode = memory;
				for (int j=start; j<i1 && curNode!=null; j++){
					curNode = findOneWord(words[j], curNode);
				}
				if (curNode != null){
					List<TrieNode> localAllPossible = curNode.getChildren();
					if (localAllPossible != null){
						for (int j=i1+1; j<i2 && !localAllPossible.isEmpty(); j++){
							List<TrieNode> remaining = new ArrayList<TrieNode>();
							for (TrieNode node : localAllPossible){
								if ((node = findOneWord(words[j], node))!=null){
									remaining.add(node);
								}
							}
							localAllPossible = remaining;
						}
						if (!localAllPossible.isEmpty()){
							List<TrieNode> localAllPossible2 = new ArrayList<TrieNode>();
							for (TrieNode node: localAllPossible){
								if (node.getChildren()!=null)
									localAllPossible2.addAll(node.getChildren());
							}
							for (int j=i2+1; j<end && !localAllPossible2.isEmpty(); j++){
								List<TrieNode> remaining = new ArrayList<TrieNode>();
								for (TrieNode node : localAllPossible2){
									if ((node = findOneWord(words[j], node))!=null){
										remaining.add(node);
									}
								}
								localAllPossible2 = remaining;
							}
							List<TrieNode> replacements = new ArrayList<TrieNode>();
							for (TrieNode node: localAllPossible2){
								if (node.isLeaf()){
									String curNgram = node.outputPhrase(vocabulary).trim();
									if (!curNgram.equals(ngram)){
										replacements.add(node);
									}
								}
							}
							if (!replacements.isEmpty()){
								pair_replacement.put(new Pair<Integer, Integer>(i1, i2), replacements);
							}
						}
					}
				}
			}
		}
		return pair_replacement;
	}
	
	/**
	 * Order 3 enables both first- and second-order candidates.
	 */
	public Map<Pair<Integer, Integer>, Pair<List<Double>, List<TrieNode>>> getAllSimilaryPhrases(String sentence, Word2Vec vec){
		return this.getAllSimilaryPhrases(sentence, vec, 3);
	}
	
	/**
	 * For every span of at least POSSequenceReplacement.LowestNgram words, it collects the stored
	 * exact match and, depending on order, first- and second-order variants. Each is scored by the
	 * mean, over the span, of the dot product between the candidate's word vector and the
	 * sentence's word vector at that position. Unchanged positions contribute the squared norm
	 * held in wordSimilarity. Example: squared norms 1.0, 2.0 and 3.0 give the exact match
	 * (1+2+3)/3 = 2.0, and swapping the middle word for one whose dot product with it is 0.5 gives
	 * (6-2+0.5)/3 = 1.5.
	 */
	public Map<Pair<Integer, Integer>, Pair<List<Double>, List<TrieNode>>> getAllSimilaryPhrases(String sentence, Word2Vec vec, int order){
		Map<Pair<Integer, Integer>, Pair<List<Double>, List<TrieNode>>> span_phrases_map = new HashMap<Pair<Integer, Integer>, Pair<List<Double>, List<TrieNode>>>();
		String[] words = sentence.trim().split("\\s+");
		float[][] wordVectors = new float[words.length][];
		double[] wordSimilarity = new double[words.length];
		// Vectors are looked up only when fuzzy matching is on; with order 0 every wordSimilarity
		// stays 0, so exact matches score 0.
		if (order >= 1){
			for (int i=0; i<words.length; i++){
				wordVectors[i] = vec.getWordVector(words[i]);
				wordSimilarity[i] = 0.0;
				for (int j=0; j<wordVectors[i].length; j++){
					wordSimilarity[i]+=wordVectors[i][j]*wordVectors[i][j];
				}
			}
		}
		int sentenceLength = words.length;
		for (int start=0; start <= sentenceLength - POSSequenceReplacement.LowestNgram; start++){
			for (int end=start+POSSequenceReplacement.LowestNgram; end <= sentenceLength; end++){
				double ngramSimilarity = 0.0;
				String ngram = "";
				for (int i=start; i<end; i++){
					ngramSimilarity+=wordSimilarity[i];
					ngram += words[i] +" ";
				}
				ngram = ngram.trim();
				int ngramLength = end - start;
				
				List<TrieNode> matchPhrases = new ArrayList<TrieNode>();
				List<Double> phrasesScores = new ArrayList<Double>();
				
				TrieNode exactNode = this.getExactPhrase(words, start, end, ngram);
				if (exactNode != null && exactNode.isLeaf()){
					matchPhrases.add(exactNode);
					phrasesScores.add(ngramSimilarity/ngramLength);
				}
				
				// First-order variants need an interior word, so spans of one or two words skip
				// this step.
				if (order >= 1 && ngramLength > 2){
					Map<Integer, List<TrieNode>> fuzzy1_phrases = this.getFirstOrderPhrases(words, start, end, ngram);
					if (!fuzzy1_phrases.isEmpty()){
						for (Integer fuzzy1 : fuzzy1_phrases.keySet()){
							List<TrieNode> phrases = fuzzy1_phrases.get(fuzzy1);
							for (TrieNode node : phrases){
								// A node may already be present from the exact match or from
								// another position; skipping it keeps the first score and lists
								// the phrase once.
								if (matchPhrases.contains(node)){continue;}
								String phrase = node.outputPhrase(vocabulary).trim();
								String[] phraseWords = phrase.split(" ");
								// The stored phrase begins at the span start, so sentence position
								// fuzzy1 is index fuzzy1 - start in the phrase; for a span [4, 8)
								// with fuzzy1 = 5, this reads phraseWords[1].
								String fuzzyWord = phraseWords[fuzzy1-start];
								float[] fuzzyVector = vec.getWordVector(fuzzyWord);
								double curSimilarity = ngramSimilarity - wordSimilarity[fuzzy1];
								for (int k=0; k<fuzzyVector.length; k++){
									curSimilarity += fuzzyVector[k]*wordVectors[fuzzy1][k];
								}
								matchPhrases.add(node);
								phrasesScores.add(curSimilarity/ngramLength);
							}
						}
					}
				}
				// No length guard is needed here, because getSecondOrderPhrases yields nothing for
				// spans under four words.
				if (order >= 2){
					Map<Pair<Integer, Integer>, List<TrieNode>> fuzzy1_fuzzy2_phrases = this.getSecondOrderPhrases(words, start, end, ngram);
					if (!fuzzy1_fuzzy2_phrases.isEmpty()){
						for (Pair<Integer, Integer> fuzzy1_fuzzy2 : fuzzy1_fuzzy2_phrases.keySet()){
							Integer fuzzy1 = fuzzy1_fuzzy2.getFirst();
							Integer fuzzy2 = fuzzy1_fuzzy2.getSecond();
							List<TrieNode> phrases = fuzzy1_fuzzy2_phrases.get(fuzzy1_fuzzy2);
							for (TrieNode node : phrases){
								if (matchPhrases.contains(node)){continue;}
								String phrase = node.outputPhrase(vocabulary).trim();
								String[] phraseWords = phrase.split(" ");
								String fuzzyWord1 = phraseWords[fuzzy1-start];
								String fuzzyWord2 = phraseWords[fuzzy2-start];
								float[] fuzzyVector1 = vec.getWordVector(fuzzyWord1);
								float[] fuzzyVector2 = vec.getWordVector(fuzzyWord2);
								// Both swapped positions drop their squared-norm term and add the
								// dot product with the candidate's word, the same rule as the
								// single-swap score.
								double curSimilarity = ngramSimilarity - wordSimilarity[fuzzy1] - wordSimilarity[fuzzy2];
								for (int k=0; k<fuzzyVector1.length; k++){
									curSimilarity += fuzzyVector1[k]*wordVectors[fuzzy1][k];
								}
								for (int k=0; k<fuzzyVector2.length; k++){
									curSimilarity += fuzzyVector2[k]*wordVectors[fuzzy2][k];
								}
								matchPhrases.add(node);
								phrasesScores.add(curSimilarity/ngramLength);
							}
						}
					}
				}
				
				if (!matchPhrases.isEmpty()){
					// phrasesScores and matchPhrases are parallel lists, with score i belonging to
					// node i, and both are passed to the sort together.
					SortAlgorithm.BubbleSort(phrasesScores, matchPhrases);
					span_phrases_map.put(new Pair<Integer, Integer>(start, end), new Pair<List<Double>, List<TrieNode>>(phrasesScores, matchPhrases));
				}
			}
		}
		return span_phrases_map;
	}

	/**
	 * Scores candidates for one whole phrase the way getAllSimilaryPhrases scores a span, but the
	 * span is fixed at 0 to the phrase length, so fuzzy positions index phraseWords directly.
	 * Vectors are looked up whatever order is, and the pair holds empty lists when nothing
	 * matches.
	 */
	public Pair<List<Double>, List<TrieNode>> getAllSimilaryPhrasesForAPhrase(String ngram, Word2Vec vec, int order) {
		ngram = ngram.trim();
		String[] words = ngram.trim().split("\\s+");
		float[][] wordVectors = new float[words.length][];
		double[] wordSimilarity = new double[words.length];
		double ngramSimilarity = 0.0;
		for (int i=0; i<words.length; i++){
			wordVectors[i] = vec.getWordVector(words[i]);
			wordSimilarity[i] = 0.0;
			for (int j=0; j<wordVectors[i].length; j++){
				wordSimilarity[i]+=wordVectors[i][j]*wordVectors[i][j];
			}
			ngramSimilarity+=wordSimilarity[i];
		}
		int ngramLength = words.length;
		
		List<TrieNode> matchPhrases = new ArrayList<TrieNode>();
		List<Double> phrasesScores = new ArrayList<Double>();
		
		TrieNode exactNode = this.getExactPhrase(words, 0, ngramLength, ngram);
		if (exactNode != null && exactNode.isLeaf()){
			matchPhrases.add(exactNode);
			phrasesScores.add(ngramSimilarity/ngramLength);
		}
		
		// No length check guards this call; getFirstOrderPhrases returns nothing for phrases under
		// three words.
		if (order >= 1){
			Map<Integer, List<TrieNode>> fuzzy1_phrases = this.getFirstOrderPhrases(words, 0, ngramLength, ngram);
			if (!fuzzy1_phrases.isEmpty()){
				for (Integer fuzzy1 : fuzzy1_phrases.keySet()){
					List<TrieNode> phrases = fuzzy1_phrases.get(fuzzy1);
					for (TrieNode node : phrases){
						if (matchPhrases.contains(node)){continue;}
						String phrase = node.outputPhrase(vocabulary).trim();
						String[] phraseWords = phrase.split(" ");
						String fuzzyWord = phraseWords[fuzzy1];
						float[] fuzzyVector = vec.getWordVector(fuzzyWord);
						double curSimilarity = ngramSimilarity - wordSimilarity[fuzzy1];
						for (int k=0; k<fuzzyVector.length; k++){
							curSimilarity += fuzzyVector[k]*wordVectors[fuzzy1][k];
						}
						matchPhrases.add(node);
						phrasesScores.add(curSimilarity/ngramLength);
					}
				}
			}
		}
		if (order >= 2){
			Map<Pair<Integer, Integer>, List<TrieNode>> fuzzy1_fuzzy2_phrases = this.getSecondOrderPhrases(words, 0, ngramLength, ngram);
			if (!fuzzy1_fuzzy2_phrases.isEmpty()){
				for (Pair<Integer, Integer> fuzzy1_fuzzy2 : fuzzy1_fuzzy2_phrases.keySet()){
					Integer fuzzy1 = fuzzy1_fuzzy2.getFirst();
					Integer fuzzy2 = fuzzy1_fuzzy2.getSecond();
					List<TrieNode> phrases = fuzzy1_fuzzy2_phrases.get(fuzzy1_fuzzy2);
					for (TrieNode node : phrases){
						if (matchPhrases.contains(node)){continue;}
						String phrase = node.outputPhrase(vocabulary).trim();
						String[] phraseWords = phrase.split(" ");
						String fuzzyWord1 = phraseWords[fuzzy1];
						String fuzzyWord2 = phraseWords[fuzzy2];
						float[] fuzzyVector1 = vec.getWordVector(fuzzyWord1);
						float[] fuzzyVector2 = vec.getWordVector(fuzzyWord2);
						double curSimilarity = ngramSimilarity - wordSimilarity[fuzzy1] - wordSimilarity[fuzzy2];
						for (int k=0; k<fuzzyVector1.length; k++){
							curSimilarity += fuzzyVector1[k]*wordVectors[fuzzy1][k];
						}
						for (int k=0; k<fuzzyVector2.length; k++){
							curSimilarity += fuzzyVector2[k]*wordVectors[fuzzy2][k];
						}
						matchPhrases.add(node);
						phrasesScores.add(curSimilarity/ngramLength);
					}
				}
			}
		}
		if (!matchPhrases.isEmpty()){
			SortAlgorithm.BubbleSort(phrasesScores, matchPhrases);
		}
		return new Pair<List<Double>, List<TrieNode>>(phrasesScores, matchPhrases);
		
	}
	
	/**
	 * Character-level variant: each character of the sentence is one word. For every length from
	 * RareNgramReplacement.lowestOrder to hightestOrder and every start, it gathers the stored
	 * exact match plus first-order variants, with no vector scoring, and keeps only spans with a
	 * match, keyed by (start, end).
	 */
	public Map<Pair<Integer, Integer>, List<TrieNode>> getAllSimilaryNgram(String sentence){
		Map<Pair<Integer, Integer>, List<TrieNode>> span_phrases_map = new HashMap<Pair<Integer, Integer>, List<TrieNode>>();
		String[] words = new String[sentence.length()];
		for (int i=0; i<sentence.length(); i++){
			words[i] = sentence.charAt(i)+"";
		}
		for (int n=RareNgramReplacement.lowestOrder; n<=RareNgramReplacement.hightestOrder; n++){
			for (int start=0; start<=sentence.length()-n; start++){
				int end = start + n;
				String ngram = "";
				for (int i=start; i<end; i++){
					ngram += words[i] +" ";
				}
				ngram = ngram.trim();
				
				List<TrieNode> matchPhrases = new ArrayList<TrieNode>();
				
				TrieNode exactNode;
				exactNode = this.getExactPhrase(words, start, end, ngram);
				if (exactNode != null && exactNode.isLeaf()){
					matchPhrases.add(exactNode);
				}
				
				Map<Integer, List<TrieNode>> fuzzy1_phrases = this.getFirstOrderPhrases(words, start, end, ngram);
				if (!fuzzy1_phrases.isEmpty()){
					for (Integer fuzzy1 : fuzzy1_phrases.keySet()){
						List<TrieNode> phrases = fuzzy1_phrases.get(fuzzy1);
						for (TrieNode node : phrases){
							matchPhrases.add(node);
						}
					}
				}
				
				if (!matchPhrases.isEmpty()){
					span_phrases_map.put(new Pair<Integer, Integer>(start, end), matchPhrases);
				}
			}
		}
		return span_phrases_map;
	}
	
	/**
	 * Greedy left-to-right segmentation that allows one word per phrase to be replaced by any
	 * word. Three frontiers advance together. ExactNode follows the words exactly;
	 * FuzzyUnFinishedNodes are the children of the previous exact node, with the current word
	 * taken as the free word; FuzzyFinishedNodes have used their free word and matched every word
	 * since. A free-word path counts only after one more word matches, so a phrase never ends on
	 * its replaced word. A sentence with no spaces is split into characters.
	 */
	public List<span<List<TrieNode>>> LeftToRightMaxFuzzyMatch(String sentence){
		List<span<List<TrieNode>>> allSpans = new ArrayList<span<List<TrieNode>>>();	
		String[] words = null;
		if (!sentence.contains(" ")){
			words = new String[sentence.length()];
			for (int i=0; i<sentence.length(); i++){
				words[i] = sentence.charAt(i)+"";
			}
		}else{
			words = sentence.trim().split("\\s+");
		}
		int sentenceLength = words.length;
		int start = 0;
		int end = 0;
		while (end < sentenceLength){
			end = start;
			TrieNode ExactNode = memory;
			List<TrieNode> FuzzyUnFinishedNodes = new ArrayList<TrieNode>();
			List<TrieNode> FuzzyFinishedNodes = new ArrayList<TrieNode>();
			boolean hasMatch;
			
			while ((ExactNode!=null || !FuzzyFinishedNodes.isEmpty() || !FuzzyUnFinishedNodes.isEmpty()) && end<sentenceLength){
				TrieNode cur_ExactNode = null;
				List<TrieNode> cur_FuzzyUnFinishedNodes = new ArrayList<TrieNode>();
				List<TrieNode> cur_FuzzyFinishedNodes = new ArrayList<TrieNode>();
				
				if (ExactNode != null){
					cur_ExactNode = findOneWord(words[end], ExactNode);
				}
				
				// An unfinished node that matches words[end] becomes finished, because its free
				// word lies one position back.
				for (TrieNode unFinishedNode : FuzzyUnFinishedNodes){
					unFinishedNode = findOneWord(words[end], unFinishedNode);
					if (unFinishedNode != null){
						cur_FuzzyFinishedNodes.add(unFinishedNode);
					}
				}
				for (TrieNode FinishedNode : FuzzyFinishedNodes){
					FinishedNode = findOneWord(words[end], FinishedNode);
					if (FinishedNode != null){
						cur_FuzzyFinishedNodes.add(FinishedNode);
					}
				}
				// Every child of the exact node can take words[end] as the free word; these
				// children are checked against the next word on the following step.
				if (ExactNode != null && ExactNode.getChildren()!=null){
					cur_FuzzyUnFinishedNodes = ExactNode.getChildren();
				}
				
				// Stops when neither the exact nor the finished paths can take words[end], and
				// either no free-word branch is left or a complete phrase is already in hand, so a
				// complete phrase is not given up to chase a longer fuzzy one. If ExactNode is
				// null, cur_FuzzyUnFinishedNodes is empty, and the OR stops before
				// ExactNode.isLeaf is called.
				if (cur_ExactNode == null && cur_FuzzyFinishedNodes.isEmpty() && (cur_FuzzyUnFinishedNodes.isEmpty() || ExactNode.isLeaf() || hasLeaf(FuzzyFinishedNodes))){
					hasMatch = false;
					List<TrieNode> nodes = new ArrayList<TrieNode>();
					if (ExactNode!=null && ExactNode.isLeaf()){
						nodes.add(ExactNode);
						hasMatch = true;
					}
					for (TrieNode node : FuzzyFinishedNodes){
						if (node.isLeaf() && !nodes.contains(node)){
							nodes.add(node);
							hasMatch = true;
						}
					}
					// A span is added even when nodes is empty, which records the unmatched
					// stretch [start, end).
					span<List<TrieNode>> span = new span<List<TrieNode>>(nodes, start, end);
					allSpans.add(span);
					// After a match the next search starts where this one ended; otherwise it
					// restarts one word to the right of the old start.
					if (!hasMatch){
						start++;
					}else{start = end;}
					
					// These assignments leave every frontier empty or null, which ends the inner
					// loop so that the outer loop restarts from the new start.
					ExactNode = cur_ExactNode;
					FuzzyUnFinishedNodes = new ArrayList<TrieNode>();
					FuzzyFinishedNodes = cur_FuzzyFinishedNodes;
				}else{
					ExactNode = cur_ExactNode;
					FuzzyUnFinishedNodes = cur_FuzzyUnFinishedNodes;
					FuzzyFinishedNodes = cur_FuzzyFinishedNodes;
					end++;
					
					// The last word was consumed without a stop, so the complete phrases the
					// frontiers hold are emitted now, possibly as an empty list.
					if (end == sentenceLength){
						List<TrieNode> nodes = new ArrayList<TrieNode>();
						if (ExactNode!=null && ExactNode.isLeaf()){
							nodes.add(ExactNode);
						}
						for (TrieNode node : FuzzyFinishedNodes){
							if (node.isLeaf() && !nodes.contains(node)){
								nodes.add(node);
							}
						}
						span<List<TrieNode>> span = new span<List<TrieNode>>(nodes, start, end);
						allSpans.add(span);
					}
				}
			}
		}
		return allSpans;
	}
		
	/**
	 * Runs the same three-frontier walk as LeftToRightMaxFuzzyMatch from every start position
	 * except the last word, so spans may overlap. preEnd keeps the end of the most recent stop,
	 * whether or not that stop recorded a span, and a stop yields nodes only if it reaches further
	 * right. Spans without nodes are not recorded.
	 */
	public List<span<List<TrieNode>>> allPossibleFuzzyMaxMatch(String sentence){
		List<span<List<TrieNode>>> allSpans = new ArrayList<span<List<TrieNode>>>();	
		String[] words = null;
		if (!sentence.contains(" ")){
			words = new String[sentence.length()];
			for (int i=0; i<sentence.length(); i++){
				words[i] = sentence.charAt(i)+"";
			}
		}else{
			words = sentence.trim().split("\\s+");
		}
		int sentenceLength = words.length;
		int start = 0;
		int end = 0;
		int preEnd = 0;
		while (start < sentenceLength - 1){
			end = start;
			TrieNode ExactNode = memory;
			List<TrieNode> FuzzyUnFinishedNodes = new ArrayList<TrieNode>();
			List<TrieNode> FuzzyFinishedNodes = new ArrayList<TrieNode>();
			
			while ((ExactNode!=null || !FuzzyFinishedNodes.isEmpty() || !FuzzyUnFinishedNodes.isEmpty()) && end<sentenceLength){
				TrieNode cur_ExactNode = null;
				List<TrieNode> cur_FuzzyUnFinishedNodes = new ArrayList<TrieNode>();
				List<TrieNode> cur_FuzzyFinishedNodes = new ArrayList<TrieNode>();
				
				if (ExactNode != null){
					cur_ExactNode = findOneWord(words[end], ExactNode);
				}				
				for (TrieNode unFinishedNode : FuzzyUnFinishedNodes){
					unFinishedNode = findOneWord(words[end], unFinishedNode);
					if (unFinishedNode != null){
						cur_FuzzyFinishedNodes.add(unFinishedNode);
					}
				}
				for (TrieNode FinishedNode : FuzzyFinishedNodes){
					FinishedNode = findOneWord(words[end], FinishedNode);
					if (FinishedNode != null){
						cur_FuzzyFinishedNodes.add(FinishedNode);
					}
				}
				// Excluding the root means the first word of a phrase is never the free word,
				// unlike in LeftToRightMaxFuzzyMatch.
				if (ExactNode != null && ExactNode!=memory && ExactNode.getChildren()!=null){
					cur_FuzzyUnFinishedNodes = ExactNode.getChildren();
				}
				
				if (cur_ExactNode == null && cur_FuzzyFinishedNodes.isEmpty() && (cur_FuzzyUnFinishedNodes.isEmpty() || ExactNode.isLeaf() || hasLeaf(FuzzyFinishedNodes))){
					List<TrieNode> nodes = new ArrayList<TrieNode>();
					if (ExactNode!=null && ExactNode.isLeaf() && preEnd < end){
						nodes.add(ExactNode);
					}
					for (TrieNode node : FuzzyFinishedNodes){
						if (node.isLeaf() && !nodes.contains(node) && preEnd < end){
							nodes.add(node);
						}
					}
					if (!nodes.isEmpty()){
						span<List<TrieNode>> span = new span<List<TrieNode>>(nodes, start, end);
						allSpans.add(span);
					}
					
					preEnd = end;
					
					ExactNode = cur_ExactNode;
					FuzzyUnFinishedNodes = new ArrayList<TrieNode>();
					FuzzyFinishedNodes = cur_FuzzyFinishedNodes;
				}else{
					ExactNode = cur_ExactNode;
					FuzzyUnFinishedNodes = cur_FuzzyUnFinishedNodes;
					FuzzyFinishedNodes = cur_FuzzyFinishedNodes;
					end++;
					
					if (end == sentenceLength){
						List<TrieNode> nodes = new ArrayList<TrieNode>();
						if (ExactNode!=null && ExactNode.isLeaf() && preEnd < end){
							nodes.add(ExactNode);
						}
						for (TrieNode node : FuzzyFinishedNodes){
							if (node.isLeaf() && !nodes.contains(node) && preEnd < end){
								nodes.add(node);
							}
						}
						if (!nodes.isEmpty()){
							span<List<TrieNode>> span = new span<List<TrieNode>>(nodes, start, end);
							allSpans.add(span);
						}
						
						preEnd = end;
					}
				}
			}
			start++;
		}
		return allSpans;
	}
	
	/**
	 * Returns false for an empty list.
	 */
	private static boolean hasLeaf(List<TrieNode> nodes){
		for (TrieNode node : nodes){
			if (node.isLeaf()){return true;}
		}
		return false;
	}
	
	/**
	 * Writes this object with Java serialization, gzip-compressed when the file name ends in .gz.
	 * Errors are printed and swallowed, so the caller gets no signal of failure.
	 */
	public void serialize(String filename){
		try (FileOutputStream fos = new FileOutputStream(filename)){
			ObjectOutputStream oos;
			if (filename.endsWith(".gz")){
				GZIPOutputStream gzos = new GZIPOutputStream(fos);
				oos = new ObjectOutputStream(gzos);
			}else
				oos = new ObjectOutputStream(fos);
			oos.writeObject(this);
			oos.flush();
			oos.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Reads an object written by serialize, choosing gzip by the same .gz suffix. If reading
	 * fails, it prints the stack trace and returns null.
	 */
	public static PhraseMemory deserialize(String filename){	
		PhraseMemory phraseMemory;
		try (FileInputStream fis = new FileInputStream(filename)){
			ObjectInputStream ois;
			if (filename.endsWith(".gz")){
				GZIPInputStream gzis = new GZIPInputStream(fis);
				ois = new ObjectInputStream(gzis);
			}else
				ois = new ObjectInputStream(fis);
			phraseMemory = (PhraseMemory)ois.readObject();
			ois.close();
			return phraseMemory;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Turns span labels from the exact matchers into a map from ngram to subtree-string sets. The
	 * key is computed from the parsed subtrees, and the last one iterated wins; spans sharing an
	 * ngram overwrite each other's set.
	 */
	public static Map<String, Set<String>> getNgramSubtrees(List<span<Map<String, Integer>>> allSpans){
		Map<String, Set<String>> ngram_subtrees = new HashMap<String, Set<String>>();
		for (span<Map<String, Integer>> span : allSpans){
			Map<String, Integer> subtrees = span.getLabel();
			String ngram = "";
			Set<String> allsubtrees = new HashSet<String>();
			for (String subtree : subtrees.keySet()){
				allsubtrees.add(subtree);
				Tree<String> tree = TreeReader.parseTreeLine(subtree);
				ngram = UnconsistencyStatistic.getNgram(tree);
			}
			ngram_subtrees.put(ngram, allsubtrees);
		}
		return ngram_subtrees;
	}
	
	
	/**
	 * Empty memory, to be filled through addAPhrase.
	 */
	public PhraseMemory(){};
	
	/**
	 * Inserts a phrase split on single spaces, with no length window, and gives its end node a
	 * null subtree map.
	 */
	public void addAPhrase(String phrase, int count){
		String[] words = phrase.split(" ");
		int n = words.length;
		TrieNode curNode = memory;
		for (int i=0; i<n; i++){
			String curWord = words[i];
			Integer wordIndex = vocabulary.add(curWord);
			curNode = curNode.addChild(wordIndex);
		}
		curNode.setSubtrees(null);
	}
	
	/**
	 * Inserts the phrase like the other overload, but adds the subtree with its count to the end
	 * node's data.
	 */
	public void addAPhrase(String phrase, String subtree, int count){
		String[] words = phrase.split(" ");
		int n = words.length;
		TrieNode curNode = memory;
		for (int i=0; i<n; i++){
			String curWord = words[i];
			Integer wordIndex = vocabulary.add(curWord);
			curNode = curNode.addChild(wordIndex);
		}
		curNode.addSubtree(subtree, count);
	}
	
	public String getPhrase(TrieNode node){
		return node.outputPhrase(vocabulary);
	}
	
	public void pruneAllSubtree(){
		memory.pruneAllSubtree();
	}
	
	/**
	 * Returns the word at position index of the phrase that ends at node; an index past its length
	 * throws ArrayIndexOutOfBoundsException.
	 */
	public String getWord(TrieNode node, int index){
		String phrase = getPhrase(node);
		String[] words = phrase.split("\\s+");
		return words[index];
	}
	
	/**
	 * Also true for a proper prefix of a stored phrase, because find does not require isLeaf.
	 */
	public boolean isInMemory(String phrase){
		if (find(phrase)!=null){
			return true;
		}
		return false;
	}
	
	/**
	 * Builds a memory from a training tree file and loads word vectors. For each test tree it
	 * prints every span's similar phrases with their scores and counts how many matched spans are
	 * covered by exactly one subtree. At the end it prints the total, that count and their ratio.
	 */
	public static void main(String[] args) throws IOException{
		String outpath = "C:/someuser/document/2014-08-13ParseTreeUnconsistency/data/phrasesMem";
		String inpath = "C:/someuser/document/2014-05-28SystemOpen/model/data/train.tree";
		
		Runtime rt = Runtime.getRuntime();
		// The memory figure is the difference in free heap before and after building, so garbage
		// collection in between can shift it.
		long freeMemorySize = rt.freeMemory();
		long startTime = System.currentTimeMillis();
		System.out.print("Building Phrase Memory ... ");
		PhraseMemory phraseM = new PhraseMemory(inpath);
		System.out.println("DONE!");
		long endTime = System.currentTimeMillis();
		System.out.println("Time: " + ((endTime - startTime)/1000.0));
		System.out.println("Mem: " + (freeMemorySize - rt.freeMemory()));
		
		String basepath = "C:/someuser/document/2014-05-28SystemOpen/model/data/";
		String wordVecPath = basepath + "vectors.bin";
		System.out.println("Loading ... ");
		startTime = System.currentTimeMillis();
		Word2Vec vec = new Word2Vec(wordVecPath);
		endTime = System.currentTimeMillis();
		System.out.println("Loading Time: " + ((endTime - startTime)/1000.0));
		
		String testpath = "C:/someuser/document/2014-05-28SystemOpen/model/data/test.tree";
		BufferedReader inFile = IOUtils.build_UTF8_InputStream(testpath);
		String line = "";
		double correctPhrase = 0.0;
		double totalPhrase = 0.0;
		while ((line = inFile.readLine()) != null){
			Tree<String> tree = TreeReader.parseTreeLine(line);
			line = Tree.getSentence(tree);
			// The span bounds returned below index this word array to rebuild each ngram's text.
			String[] words = line.trim().split(" ");
			
			// Order 1 limits candidates to the exact match and single-word variants.
			Map<Pair<Integer, Integer>, Pair<List<Double>, List<TrieNode>>> span_phrases_map = phraseM.getAllSimilaryPhrases(line, vec, 1);
			
			for (Pair<Integer, Integer> span : span_phrases_map.keySet()){
				int start = span.getFirst();
				int end = span.getSecond();
				String ngram = "";
				for (int i=start; i<end; i++){
					ngram += words[i] +" ";
				}
				ngram = ngram.trim();
				Pair<List<Double>, List<TrieNode>> phrases = span_phrases_map.get(span);
				List<TrieNode> matchPhrases = phrases.getSecond(); 
				List<Double> phrasesScores = phrases.getFirst();
				int subtreeNum = Tree.getAllSubtreesOnSpan(tree, start, end).size();
				
				totalPhrase++;
				// A span counts as correct when Tree.getAllSubtreesOnSpan finds exactly one
				// subtree over it.
				if (subtreeNum == 1){correctPhrase++;}
				
				System.out.print(ngram);
				for (int i=0; i<matchPhrases.size(); i++){
					System.out.print(" | " + matchPhrases.get(i).outputPhrase(phraseM.vocabulary) + "," + phrasesScores.get(i));
				}				
				System.out.println();
			}
			System.out.println();
		}
		inFile.close();
		System.out.println(totalPhrase +"\t"+ correctPhrase +"\t" + (correctPhrase/totalPhrase));
		System.out.println("Finished!!");
	}
}
