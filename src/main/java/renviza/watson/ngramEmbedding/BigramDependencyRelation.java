/*
 * Models a head–modifier word pair from a dependency parse, carrying an IDF weight and the two
 * words' vectors. getAllRelations turns one parsed line into pairs through
 * GenerateBinaryDependencyData.processOneSentence. pruneTrashyRelations keeps only pairs whose
 * words are in the vector model, and fills in their weight and vectors. relationsAlign then
 * compares two pruned lists and returns a weighted similarity, an unaligned penalty and a text
 * trace. Pruning has to come before alignment, because alignment reads the vectors and weights
 * that pruning sets.
 */
package renviza.watson.ngramEmbedding;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import renviza.datastructure.Pair;
import renviza.watson.WordVectorAligner;
import renviza.watson.wea.common.ExternalResourceReader;

public class BigramDependencyRelation implements Serializable, Comparable<BigramDependencyRelation>{
	private static final long serialVersionUID = 1L;
	
	/**
	 * head is the governing word, or the root placeholder word; modifier is the dependent word.
	 */
	String head, modifier;
	double idfScore;
	/**
	 * Stays null until addVector or setVector is called; after pruning it holds the head vector at
	 * index 0 and the modifier vector at index 1.
	 */
	List<float[]> vectors;
	
	

	public BigramDependencyRelation(String head, String modifier) {
		super();
		this.head = head;
		this.modifier = modifier;
	}

	public String getHead() {
		return head;
	}

	public void setHead(String head) {
		this.head = head;
	}

	public String getModifier() {
		return modifier;
	}

	public void setModifier(String modifier) {
		this.modifier = modifier;
	}

	public double getIdfScore() {
		return idfScore;
	}

	public void setIdfScore(double idfScore) {
		this.idfScore = idfScore;
	}

	public List<float []> getVectors() {
		return vectors;
	}

	public void setVector(List<float []> vectors) {
		this.vectors = vectors;
	}

	/**
	 * The list starts with capacity 2 because pruning adds exactly two vectors; each further call
	 * appends, so a relation should pass through pruning only once.
	 */
	public void addVector(float [] vector) {
		if(vectors==null){
			vectors = new ArrayList<float[]>(2);
		}
		vectors.add(vector);
	}

	/**
	 * Only head and modifier take part in equality, and both are compared null-safely; the IDF
	 * weight and the vectors are ignored.
	 */
	@Override
	public boolean equals(Object o) {
		if(this==o)  return true;
		if( !(o instanceof BigramDependencyRelation)) return false;
		BigramDependencyRelation pair = (BigramDependencyRelation) o;
		if(  (head != null ? !head.equals(pair.head):pair.head!=null)   )
			return false;
		if( (modifier != null ? !modifier.equals(pair.modifier):pair.modifier!=null)  )
			return false;
		return true;
	}

	/**
	 * The hash is 1000*hash(head)+hash(modifier), with int overflow wrapping around, and a null
	 * word counts as 0.
	 */
	@Override
	public int hashCode() {
		int result = head != null ? head.hashCode() : 0;
		result = 1000*result +  (modifier != null ? modifier.hashCode() : 0);
		return result;
	}
	
	public String toString(){
		return "(" + head + ", " + modifier + ")";
	}

	/**
	 * Pairs are ordered by hashCode value alone, so any two relations with equal hashes compare as
	 * 0.
	 */
	@Override
	public int compareTo(BigramDependencyRelation p) {
		if(this.hashCode() > p.hashCode())
			return 1;
		else if(this.hashCode()<p.hashCode())
			return -1;
		return 0;
	}
	
	
	
	/**
	 * The whole line is lowercased first, and its tokens must come in word/tag/head-index triples.
	 * Each output line "headWord word" becomes one relation, and a line starting with "<" gives an
	 * empty list.
	 */
	public static List<BigramDependencyRelation> getAllRelations(String line){
		List<BigramDependencyRelation> relations = new ArrayList<BigramDependencyRelation>();
		line = line.toLowerCase();
		String result = GenerateBinaryDependencyData.processOneSentence(line);
		if(result==null){
			return relations;
		}
		
		String [] dependencies = result.split("\n");
		for(String dependency:dependencies){
			String [] terms = dependency.split(" ");
			relations.add(new BigramDependencyRelation(terms[0], terms[1]));
		}
		return relations;
	}
	
	/**
	 * Input objects are reused and changed in place, and their order is kept. Only the head is
	 * checked against ignoreWordsSet. The weight is the product of the two IDFs, so a head IDF of
	 * 2.0 and a modifier IDF of 1.5 give 3.0.
	 */
	public static List<BigramDependencyRelation> pruneTrashyRelations(List<BigramDependencyRelation> relations, WordVectorAligner wordvec, Map<String,Double> IDFScoreTable, Set<String> ignoreWordsSet){
		List<BigramDependencyRelation> newRelations = new ArrayList<BigramDependencyRelation>(relations.size());
		
		for(BigramDependencyRelation relation:relations){
			if ( (ignoreWordsSet != null && ignoreWordsSet.contains(relation.getHead())) || !wordvec.containWord(relation.getHead())||!wordvec.containWord(relation.getModifier())) 
				continue;
			double headIdfScore = ExternalResourceReader.getIDFScore(relation.getHead(), IDFScoreTable);
			double modifierIdfScore = ExternalResourceReader.getIDFScore(relation.getModifier(), IDFScoreTable);
			relation.setIdfScore(headIdfScore * modifierIdfScore);
			
			float [] headVector = wordvec.getVector(relation.getHead());
			float [] modifierVector = wordvec.getVector(relation.getModifier());
			
			relation.addVector(headVector);
			relation.addVector(modifierVector);
			
			newRelations.add(relation);
		}
		return newRelations;
	}
	
	public static Pair<List<Double>,String> relationsAlign(List<BigramDependencyRelation> relations1,List<BigramDependencyRelation> relations2){
		// Row i holds the similarity of relations1[i] against every relation in relations2, and
		// greedyAlign picks from this matrix.
		double [][] alignScores = new double[relations1.size()][relations2.size()];
		for(int i = 0;i<relations1.size();i++)
			for(int j = 0;j<relations2.size();j++){
				BigramDependencyRelation relation1 = relations1.get(i);
				BigramDependencyRelation relation2 = relations2.get(j);
				double alignscore = WordVectorAligner.CosineSimilarity(relation1.getVectors(), relation2.getVectors(), 0.6);
				alignScores[i][j] = alignscore;
			}

		Pair<List<Integer>, List<Double>>  pair = WordVectorAligner.greedyAlign(alignScores);
		List<Double> alignedScores = pair.getSecond();
		List<Integer> alignedPositions = pair.getFirst();
		
		double similarity = 0., contentWords = 0.,weightedUnalignedPenalty = 0., s;
		String wordvecAlignment = "";
		// A zero aligned score adds the relation's weight to the penalty; any other score adds
		// score*weight to the similarity and logs the pair. For example, weights 2 and 1 with
		// scores 0.8 and 0 give a similarity of 1.6/3≈0.533 and a penalty of 1/3.
		for (int i = 0;i<alignedScores.size();i++) {
			int alignedPosition;
			BigramDependencyRelation relation1 = relations1.get(i);
			double idfScore = relation1.getIdfScore();	
			contentWords += idfScore;
			s = alignedScores.get(i);
			if(s==0){
				weightedUnalignedPenalty += idfScore;				
			}else{
				alignedPosition = alignedPositions.get(i);
				similarity +=  s*idfScore;
				wordvecAlignment +=relation1 + " <===> " +relations2.get(alignedPosition) +"\tSim="+s+"\tIDFWeight="+idfScore +"\n";
			}
		}
		
		// The header line shows the raw weighted sums, before they are divided by the total
		// weight.
		wordvecAlignment = "similarity="+similarity+", penalty="+weightedUnalignedPenalty+"\n" + wordvecAlignment;
		

		double defaultNum = 0.;
		similarity /= contentWords;
		weightedUnalignedPenalty  /=  contentWords;
		// When the total weight is zero, for example because relations1 is empty, both results are
		// reset to 0 in place of the quotients from dividing by zero.
		if(contentWords==0.){
			similarity = defaultNum;
			weightedUnalignedPenalty  = defaultNum;
		}
		
		// Index 0 holds the normalized similarity and index 1 the normalized unaligned penalty.
		List<Double> scores = new ArrayList<Double>();
		scores.add(similarity);
		scores.add(weightedUnalignedPenalty);
		
		return new Pair<List<Double>, String>(scores, wordvecAlignment);
	}
	
	
	/**
	 * Parses a sample word/tag/head triple line and prints the resulting pairs.
	 */
	public static void main(String [] args){
		String line = "how WRB 2 long RB 0 do VBP -1 I PRP 2 have VB 2 to TO 6 execute VB 4 my PRP$ 9 retirement NN 9 pcs NNS 10 move VB 6 ? . 2";
		List<BigramDependencyRelation> relations= getAllRelations(line);
		
		System.out.println(relations);
	}
}
