/*
 * Represents a word sequence (an n-gram, or a pair or triple taken from a dependency parse) that
 * can be filtered, weighted by IDF and compared through word vectors. Static extractors turn a raw
 * line or a dependency string into lists of items. pruneTrashyNgrams then drops items made only of
 * ignored words or holding words without vectors, and fills each survivor's idfScore and per-word
 * vectors. The vector-based similarity and ngramsAlign read those fields, so items must pass
 * through pruneTrashyNgrams first. Equality and hashing use only the word list.
 */
package renviza.watson.ngramEmbedding;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import renviza.constituent.Tree;
import renviza.datastructure.Pair;
import renviza.dependency.DependencyStructure;
import renviza.dependency.DependencyTree;
import renviza.dependency.depNode;
import renviza.watson.WordVectorAligner;
import renviza.watson.wea.common.ExternalResourceReader;

public class NgramItem implements Serializable, Comparable<NgramItem>{
	public NgramItem(List<String> ws){
		words = ws;
	}	
	public List<String> getWords(){
		return words;
	}
	public String getWord(int i){
		return words.get(i);
	}
	public double getIdfScore() {
		return idfScore;
	}
	public void setIdfScore(double idfScore) {
		this.idfScore = idfScore;
	}
	public List<float[]> getVectors() {
		return vectors;
	}
	public void setVectors(List<float[]> vectors) {
		this.vectors = vectors;
	}
	public void addVector(float[] vector){
		// The list is created on the first add, with room for one vector per word. Each call
		// appends, so vectors.get(i) matches word i only when vectors are added once each, in word
		// order.
		if(vectors == null) vectors = new ArrayList<float[]>(ngramSize());
		vectors.add(vector);
	}
	public int ngramSize(){
		if(words == null) return 0;
		return words.size();
	}

	/**
	 * Returns true when at least one word is outside the ignore set. A null set means nothing is
	 * ignored, so any item passes, even one with a null word list; otherwise a null word list
	 * fails.
	 */
	public boolean containsContentWords(Set<String> ignoreWordsSet){
		if(ignoreWordsSet == null) return true;
		if(words == null) return false;
		for(String word : words){
			if(!ignoreWordsSet.contains(word)){
				return true;
			}
		}
		return false;
	}
	
	/**
	 * A null word list counts as unknown, so such items are dropped by pruneTrashyNgrams;
	 * otherwise this is true as soon as one word has no vector in wordvec.
	 */
	public boolean containsUnknownWords(WordVectorAligner wordvec){
		if(words == null) return true;
		for(String word : words){
			if(!wordvec.containWord(word)) return true;
		}
		return false;
	}
	
	/**
	 * Averages per-word IDF over the item, with ignored words counted as 1 and the sum seeded with
	 * 1: for (the, cat) with "the" ignored and cat scoring 3.0, the result is (1 + 1 + 3.0) / 2 =
	 * 2.5.
	 */
	public double getIDFScore(Map<String, Double> IDFScoreTable, Set<String> ignoreWordsSet){
		if(words == null) return 0;
		double idfScore = 1;
		for(String word : words){
			double curIDFScore = 1;
			if(ignoreWordsSet == null || !ignoreWordsSet.contains(word)){
				curIDFScore = ExternalResourceReader.getIDFScore(word, IDFScoreTable);	
			}
			idfScore = idfScore + curIDFScore;
		}
		return idfScore/ngramSize();
	}
	
	@Override
	public boolean equals(Object o){
		if(this == o) return true;
		if(! (o instanceof NgramItem) ) return false;
		NgramItem ngram = (NgramItem) o;
		// Items are equal only when they hold the same words in the same order; idfScore and
		// vectors are not compared, which keeps equals consistent with hashCode.
		if(ngram.ngramSize() != this.ngramSize()) return false;
		for(int i = 0; i < ngram.ngramSize(); i++){
			if(!ngram.getWord(i).equals(this.getWord(i))) return false;
		}
		return true;
	}
	
	@Override
	public int hashCode(){
		int result = 0;
		if (words != null){
			for (int i = 0; i < words.size(); i++){
				// Each step computes result * 1001 + the word's hash in int arithmetic, so
				// overflow wraps and word order feeds into the result.
				result = result + result * 1000 + words.get(i).hashCode(); 
			}
		}
		return result;
	}
	
	@Override
	public String toString(){
		// Produces "(a, b, c)" with ", " between words, or "()" for a null list; ngramsAlign puts
		// this form into its report.
		if(words == null) return "()";
		String outString = "(";
		for(int i = 0; i < words.size(); i++){
			if(i == 0) outString = outString + words.get(i);
			else outString = outString + ", " + words.get(i);
		}
		return outString + ")";
	}
	
	@Override
	public int compareTo(NgramItem p) {
		// Orders by hash code alone, so two different items whose hashes collide compare as 0, and
		// the order carries no lexical meaning.
		if (this.hashCode() > p.hashCode()) return 1;
		else if (this.hashCode() < p.hashCode()) return -1;
		else return 0;
	}
	
	public static List<NgramItem> getAllNgrams(String line, int n){
		List<NgramItem> ngrams = new ArrayList<NgramItem>();
		line = line.toLowerCase();
		String[] ws = line.split("\\s+");
		if(ws.length < n) return ngrams;
		// The line is lowercased and split on whitespace runs, and a line with fewer than n tokens
		// gives an empty list. Example: "A b C" with n = 2 gives 3 - 2 + 1 = 2 windows, (a, b) and
		// (b, c).
		for(int i = 0; i < ws.length - n + 1; i++){
			List<String> nws = new ArrayList<String>(n);
			for(int j = 0; j < n; j++) nws.add(ws[i+j]); // ws[i], ws[i+1], ws[i+2], ..., ws[i+n-1]
			NgramItem ngram = new NgramItem(nws);
			ngrams.add(ngram);
		}
		return ngrams;
	}
	
	public static List<NgramItem> getAllBinaryDependencyRelations(String dependency){
		List<NgramItem> ngrams = new ArrayList<NgramItem>();
		if(dependency == null) return ngrams;
		dependency = dependency.toLowerCase();
		DependencyStructure dep = DependencyStructure.buildDependencyStructureWithIBMInputFormat(dependency);
		if(dep == null) return ngrams;
		for(int i = 0; i < dep.getLength(); i++){
			int curHead = dep.getHead(i);
			// A head of -1 marks a token with no governor, which yields nothing; every other token
			// yields one (head, modifier) item, head first, in lowercase.
			if(curHead == -1) continue;
			String modifier = dep.getWord(i);
			String head = dep.getWord(curHead);
			List<String> nws = new ArrayList<String>(2);
			nws.add(head);
			nws.add(modifier);
			NgramItem ngram = new NgramItem(nws);
			ngrams.add(ngram);
		}
		return ngrams;
	}
	
	public static List<NgramItem> getAllSiblingDependencyRelations(String dependency){
		List<NgramItem> ngrams = new ArrayList<NgramItem>();
		if(dependency == null) return ngrams;
		dependency = dependency.toLowerCase();
		DependencyStructure dep = DependencyStructure.buildDependencyStructureWithIBMInputFormat(dependency);
		if(dep == null) return ngrams;
		DependencyTree<depNode> depTree = DependencyTree.depBuilder(dep);
		Tree<String> tree = DependencyTree.change2Tree(depTree);
		List<Tree<String>> treeNodeSequence = Tree.toSequence(tree, true);
		for(Tree<String> headNode : treeNodeSequence){
			if(headNode.isLeaf() || headNode.getChildren().size() < 2) continue;
			String head = headNode.getLabel();
			// Only adjacent siblings are paired: children a, b, c under head h give (h, a, b) and
			// (h, b, c), never (h, a, c).
			for(int i = 0; i < headNode.getChildren().size() - 1; i++){
				String modifier1 = headNode.getChildren().get(i).getLabel();
				String modifier2 = headNode.getChildren().get(i + 1).getLabel();
				List<String> nws = new ArrayList<String>(3);
				nws.add(head);
				nws.add(modifier1);
				nws.add(modifier2);
				NgramItem ngram = new NgramItem(nws);
				ngrams.add(ngram);
			}
		}
		return ngrams;
	}
	
	// include all grand-child dependency relations
	public static List<NgramItem> getAllGrandchildDependencyRelations(String dependency){
		List<NgramItem> ngrams = new ArrayList<NgramItem>();
		if(dependency == null) return ngrams;
		dependency = dependency.toLowerCase();
		DependencyStructure dep = DependencyStructure.buildDependencyStructureWithIBMInputFormat(dependency);
		if(dep == null) return ngrams;
		DependencyTree<depNode> depTree = DependencyTree.depBuilder(dep);
		Tree<String> tree = DependencyTree.change2Tree(depTree);
		List<Tree<String>> treeNodeSequence = Tree.toSequence(tree, true);
		for(Tree<String> headNode : treeNodeSequence){
			if(headNode.isLeaf()) continue;
			String head = headNode.getLabel();
			// A node labeled "ROOT" is not used as a head, and leaf children are skipped because
			// they have no grandchildren.
			if(head.equals("ROOT")) continue;
			for(Tree<String> childNode : headNode.getChildren()){
				if(childNode.isLeaf()) continue;
				String child = childNode.getLabel();
				// Each grandchild of each non-leaf child yields one (head, child, grandchild)
				// triple, so a head with two children that each have two children gives four
				// items.
				for(Tree<String> grandchildNode : childNode.getChildren()){
					String grandchild = grandchildNode.getLabel();
					List<String> nws = new ArrayList<String>(3);
					nws.add(head);
					nws.add(child);
					nws.add(grandchild);
					NgramItem ngram = new NgramItem(nws);
					ngrams.add(ngram);
				}
			}
		}
		return ngrams;
	}
	
	public static List<NgramItem> pruneTrashyNgrams(List<NgramItem> ngrams, WordVectorAligner wordvec,
			Map<String, Double> IDFScoreTable, Set<String> ignoreWordsSet){
		// Kept items are changed in place and the same instances are returned. idfScore is
		// overwritten, but vectors are appended, so a second pass over the same items would double
		// each vectors list.
		List<NgramItem> newNgrams = new ArrayList<NgramItem>(ngrams.size());
		for(NgramItem ngram : ngrams){
			// stop-word-only ngrams are not good
			if(!ngram.containsContentWords(ignoreWordsSet)) continue;
			
			// if any word vector is missing, the ngram is filtered
			if(ngram.containsUnknownWords(wordvec)) continue;

			double idfScore = ngram.getIDFScore(IDFScoreTable, ignoreWordsSet);
			ngram.setIdfScore(idfScore);
			
			// Vectors are added in word order so that position i matches word i, which similarity
			// reads by index.
			for(int i = 0; i < ngram.ngramSize(); i++){
				float[] curWordVector = wordvec.getVector(ngram.getWord(i));
				ngram.addVector(curWordVector);
			}
			newNgrams.add(ngram);
		}
		return newNgrams;
	}
	
	// words in the ignore list must match under a stricter threshold
	public static double similarity(NgramItem ngram1, NgramItem ngram2, Set<String> ignoreWordsSet, double threshold){
		// threshold2 is the stricter bar for positions where either word is ignored: 0.9 for glove
		// vectors, 0.7 otherwise. ngram2 needs at least as many words as ngram1.
		double threshold2 = WordVectorAligner.type.equals("glove") ? 0.9 : 0.7;
		double sim = 0;
		for(int i = 0; i < ngram1.ngramSize(); i++){
			String word1 = ngram1.getWord(i);
			String word2 = ngram2.getWord(i);
			double s = 0;
			// Any position below its bar makes the whole score 0. With glove and threshold 0.7,
			// content-word cosines of 0.8 and 0.85 plus 0.95 for an ignored word all pass (0.95 >=
			// 0.9), giving a mean of 0.867.
			if(ignoreWordsSet == null || !ignoreWordsSet.contains(word1) && !ignoreWordsSet.contains(word2)){
				s = WordVectorAligner.CosineSimilarity(ngram1.getVectors().get(i), ngram2.getVectors().get(i), threshold);
				if(s < threshold) return 0;
			}else{
				s = WordVectorAligner.CosineSimilarity(ngram1.getVectors().get(i), ngram2.getVectors().get(i), threshold);
				if(s < threshold2) return 0;
			}
			sim = sim + s;			
		}
		sim = sim/ngram1.ngramSize();
		if(sim < threshold) return 0;
		else return sim;
	}
	
	/**
	 * Uses the same gating as the vector-based overload, but cosines are looked up by word through
	 * wordvec. The content-word bar is fixed by vector type: 0.7 for glove, 0.3 otherwise.
	 */
	public static double similarity(List<String> ngram1, List<String> ngram2, Set<String> ignoreWordsSet, WordVectorAligner wordvec){
		double threshold = WordVectorAligner.type.equals("glove") ? 0.7 : 0.3;
		double threshold2 = WordVectorAligner.type.equals("glove") ? 0.9 : 0.7;
		double sim = 0;
		for(int i = 0; i < ngram1.size(); i++){
			String word1 = ngram1.get(i);
			String word2 = ngram2.get(i);
			double s = 0;
			if(ignoreWordsSet == null || !ignoreWordsSet.contains(word1) && !ignoreWordsSet.contains(word2)){
				s = wordvec.CosineSimilarity(word1, word2);
				if(s < threshold) return 0;
			}else{
				s = wordvec.CosineSimilarity(word1, word2);
				if(s < threshold2) return 0;
			}
			sim = sim + s;			
		}
		sim = sim/ngram1.size();
		if(sim < threshold) return 0;
		else return sim;
	}
	
	
	public static Pair<List<Double>, String> ngramsAlign(List<NgramItem> ngrams1, List<NgramItem> ngrams2, Set<String> ignoreWordsSet){
		double threshold = WordVectorAligner.type.equals("glove") ? 0.7 : 0.3; 
		double[][] alignScores = new double[ngrams1.size()][ngrams2.size()];
		for(int i = 0; i < ngrams1.size(); i++){
			NgramItem ngram1 = ngrams1.get(i);
			for(int j = 0; j < ngrams2.size(); j++){
				NgramItem ngram2 = ngrams2.get(j);
				alignScores[i][j] = similarity(ngram1, ngram2, ignoreWordsSet, threshold);
			}
		}
		
		// The loop below reads alignedScores.get(i) and alignedPositions.get(i) together with
		// ngrams1.get(i), one entry per matrix row; a score of 0 marks that row as unaligned.
		Pair<List<Integer>, List<Double>> pair = WordVectorAligner.greedyAlign(alignScores);
		List<Double> alignedScores = pair.getSecond();
		List<Integer> alignedPositions = pair.getFirst();
		double similarity = 0;
		String wordvecAlignment = "";
		double unalignedPenalty = 0;
		double allWords = 0;
		double exactMatch = 0;
		String idfTable = "";
		
		List<Double> idfScores = new ArrayList<Double>(alignedScores.size());
		List<Double> contentWordAlignmentScores = new ArrayList<Double>(alignedScores.size());
		
		for(int i = 0; i < alignedScores.size(); i++){
			NgramItem ngram1 = ngrams1.get(i);
			double idfScore = ngram1.getIdfScore();
			idfTable = idfTable + "\t" + ngram1.toString() + ":" + String.format("%.3f", idfScore);
			allWords = allWords + idfScore;
			double s = alignedScores.get(i);
			idfScores.add(idfScore);
			contentWordAlignmentScores.add(s);
			// Each ngrams1 item adds its IDF to allWords. An unaligned item also adds it to the
			// penalty; an aligned one adds s * idf to similarity, and its full IDF to exactMatch
			// when both items have identical words.
			if(s == 0){
				unalignedPenalty = unalignedPenalty + idfScore;
			}else{
				int alignedPosition = alignedPositions.get(i);
				NgramItem alignedNgram = ngrams2.get(alignedPosition);
				if(alignedNgram.equals(ngram1)) exactMatch = exactMatch + idfScore;
				similarity = similarity + s * idfScore;
				wordvecAlignment = wordvecAlignment + ngram1 + " === " + alignedNgram + "\tSim=" + String.format("%.3f", s) + "\tIDFWeight=" + String.format("%.3f", idfScore) + "\n";
			}
		}
		// The report header shows the raw weighted sums, since it is built before the divisions
		// below.
		wordvecAlignment = "similarity=" + String.format("%.3f", similarity) + ", penalty=" + String.format("%.3f", unalignedPenalty) + "\nIDFs: "+idfTable.trim()+"\n" + wordvecAlignment;
		
		// Each total is divided by the summed IDF. With idf 2 for an exactly matched row at s =
		// 0.8 and idf 1 for an unaligned row, the results are 1.6/3 = 0.533, 1/3 and 2/3.
		similarity = similarity/allWords;
		unalignedPenalty = unalignedPenalty/allWords;
		exactMatch = exactMatch/allWords;
		double defaultNum = 0;
		// With no IDF mass the divisions give NaN, so all three scores are reset to 0.
		if (allWords == 0){
			similarity = defaultNum;
			unalignedPenalty = defaultNum;
			exactMatch = defaultNum;
		}
		// Scores come in a fixed order: similarity, unaligned penalty, exact match.
		List<Double> scores = new ArrayList<Double>(3);
		scores.add(similarity);
		scores.add(unalignedPenalty);
		scores.add(exactMatch);
		return new Pair<List<Double>, String>(scores, wordvecAlignment);
	}
	
	List<String> words;
	/**
	 * Set by pruneTrashyNgrams and used by ngramsAlign as the item's weight; it stays 0 until set.
	 */
	double idfScore;
	/**
	 * Holds one vector per word, filled by addVector; it is null until the first add.
	 */
	List<float[]> vectors;
	private static final long serialVersionUID = 1L;
	/**
	 * Prints the sibling and grandchild triples taken from a sample parse string.
	 */
	public static void main(String[] args){
		String dependency = "I PRP 1 am VBP -1 trying VBG 1 to TO 4 process VB 2 an DT 6 endorsement NN 4 on IN 6 this DT 9 policy NN 7 with IN 4 the DT 13 effective JJ 13 date NN 10 of IN 13 $date NNP 14 and CC 1 I PRP 18 am VBP 1 getting VBG 18 the DT 21 message NN 19 that IN 25 this DT 24 policy NN 25 is VBZ 21 in IN 25 issue NN 26 not RB 25 taken VBN 25 status NN 29 but CC 25 the DT 34 $date JJ 34 payment NN 35 was VBD 25 withdrawn VBN 35 on IN 36 ezp NN 39 $num NN 37 ? . 1";
		List<NgramItem> deps = getAllSiblingDependencyRelations(dependency);
		System.out.println(deps);
		List<NgramItem> deps2 = getAllGrandchildDependencyRelations(dependency);
		System.out.println(deps2);
		
	}
}
