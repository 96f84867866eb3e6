/*
 * Holds a word-level alignment between a source and a target word list, with sure links kept as
 * position pairs and possible links as position pairs with a probability. Both addAlignment
 * overloads also record the positions in two index sets, so isSrcPositionAligned and
 * isTgtPositionAligned answer for either kind of link. removeAlignment keeps those sets in step by
 * dropping a position only when no remaining link uses it. The word lists are only read back by
 * index and are never checked against the positions.
 */
package renviza.paraphrase;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import renviza.datastructure.Pair;
import renviza.datastructure.Triple;

/**
 * Sentence Alignment
 * 
 */
public class Alignment implements Serializable{
      private static final long serialVersionUID = 1L;
    
      /**
       * Sure links as (source position, target position) pairs; containsSureAlignment builds a new
       * Pair and relies on the set finding an equal one.
       */
      private Set<Pair<Integer,Integer>> sureAlignments;
      /**
       * Covers source positions from both sure and possible links; the add methods fill it and
       * removeAlignment prunes it.
       */
      private Set<Integer> srcAlignments; // all the aligned src positions
      private Set<Integer> tgtAlignments; // all the aligned tgt positions
      /**
       * Possible links carry a probability as the third element; every search here matches on the
       * first two elements only and ignores the probability.
       */
      private Set<Triple<Integer, Integer, Double>> possibleAlignments;
      
      private List<String> srcWords;
      private List<String> tgtWords;
      
      /**
       * Keeps the given list objects rather than copies, so later changes to them show through the
       * getters; all link sets start empty.
       */
      public Alignment(List<String> sWords, List<String> tWords) {
            srcWords = sWords;
            tgtWords = tWords;
            
            sureAlignments = new HashSet<Pair<Integer,Integer>>();
            possibleAlignments = new HashSet<Triple<Integer,Integer,Double>>();
            srcAlignments = new HashSet<Integer>();
            tgtAlignments = new HashSet<Integer>();
      }
      
      public List<String> getSrcWords(){
            return srcWords;
      }
      
      public String getSrcWord(int i){
            return srcWords.get(i);
      }
      
      public List<String> getTgtWords(){
            return tgtWords;
      }
      
      public String getTgtWord(int i){
            return tgtWords.get(i);
      }
      
      public boolean containsSureAlignment(int srcPosition, int tgtPosition){
            return sureAlignments.contains(new Pair<Integer,Integer>(srcPosition, tgtPosition));
      }
      
      /**
       * Scans every possible link because the probability is part of each element, so a lookup key
       * cannot be built from the two positions alone.
       */
      public boolean containsPossibleAlignment(int srcPosition, int tgtPosition){
            for(Triple<Integer,Integer,Double> t : possibleAlignments){
                  if(t.getFirst() == srcPosition && t.getSecond() == tgtPosition)
                        return true;
            }
            return false;
      }
      
      public boolean isSrcPositionAligned(int srcPosition){
            return srcAlignments.contains(srcPosition);
      }
      
      public boolean isTgtPositionAligned(int tgtPosition){
            return tgtAlignments.contains(tgtPosition);
      }
      
      public void addAlignment(int srcPos, int tgtPos){
            Pair<Integer, Integer> alignment = new Pair<Integer, Integer>(srcPos, tgtPos);
            sureAlignments.add(alignment);
            srcAlignments.add(srcPos);
            tgtAlignments.add(tgtPos);
      }
      
      public void addAlignment(int srcPos, int tgtPos, double prob){
            Triple<Integer, Integer, Double> alignment = new Triple<Integer, Integer, Double>(srcPos, tgtPos, prob);
            possibleAlignments.add(alignment);
            srcAlignments.add(srcPos);
            tgtAlignments.add(tgtPos);
      }
      
      /**
       * Removes the pair (i, j) from the sure links and every possible link with those positions,
       * whatever its probability, then rescans what remains. For example, with links 2:5 and 2:7,
       * removing 2:5 keeps source 2 marked aligned but drops target 5.
       */
      public void removeAlignment(int i, int j){
            Pair<Integer, Integer> al = Pair.newPair(i, j);
            if(sureAlignments.contains(al)){
                  sureAlignments.remove(al);
            }
            Iterator<Triple<Integer,Integer,Double>> it = possibleAlignments.iterator();
            while (it.hasNext()){
                  Triple<Integer,Integer,Double> t = it.next();
                  if (t.getFirst() == i && t.getSecond() == j)
                        it.remove();
            }

            boolean srcUsed = false, tgtUsed = false;
            for(Pair<Integer,Integer> p : sureAlignments){
                  if(p.getFirst() == i) srcUsed = true;
                  if(p.getSecond() == j) tgtUsed = true;
            }
            for(Triple<Integer,Integer,Double> t : possibleAlignments){
                  if(t.getFirst() == i) srcUsed = true;
                  if(t.getSecond() == j) tgtUsed = true;
            }
            if(!srcUsed) srcAlignments.remove(i);
            if(!tgtUsed) tgtAlignments.remove(j);
      }
      
      /**
       * Produces space-separated src:tgt tokens such as "0:0 3:1" in the set's iteration order; an
       * empty set gives an empty string.
       */
      public String sureAlignmentToString(){
            StringBuffer sb = new StringBuffer();
            for(Pair<Integer,Integer> pair : sureAlignments){
                  sb.append(" " + pair.getFirst() + ":" + pair.getSecond());
            }
            return sb.toString().trim();
      }
      
      /**
       * Uses the same layout with the probability appended to each token, e.g. "2:4:0.75".
       */
      public String possibleAlignmentToString(){
            StringBuffer sb = new StringBuffer();
            for(Triple<Integer,Integer, Double> pair : possibleAlignments){
                  sb.append(" " + pair.getFirst() + ":" + pair.getSecond() + ":" + pair.getThird());
            }
            return sb.toString().trim();
      }
}
