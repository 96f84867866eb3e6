/*
 * Computes a smoothed sentence-level BLEU score of one candidate against one reference. Both
 * strings are split on whitespace, every n-gram up to the given order is counted, and the
 * candidate counts are clipped in place to the reference counts. Matched and possible n-gram
 * counts then give per-order precisions, which are combined as a geometric mean and multiplied by
 * a brevity penalty. The doNakovExtension flag adds one to the reference length and smooths the
 * unigram precision as well.
 */
package renviza.watson.sentencesimilarity;

import java.util.Set;
import java.util.TreeSet;

import renviza.datastructure.Counter;

public class BLEUMetric
{
        /**
         * Computes the sentence-level BLEU score of the candidate against a single reference.
         * 
         * @param candidate
         * @param reference
         * @param order
         * @param doNakovExtension
         * @return
         */
        public static double BLUEScore(String candidate, String reference, int order, boolean doNakovExtension)
        {
                String[] words1 = candidate.split("\\s+");
                String[] words2 = reference.split("\\s+"); 
                
                Counter<String> candidateCounts = collectAllNgrams(words1, order);
                Counter<String> maxReferenceCount = collectAllNgrams(words2, order);
                // After this call candidateCounts holds, for each n-gram, the smaller of its
                // candidate and reference counts. The reference counter is left unchanged.
                minCountUnionInplace(candidateCounts, maxReferenceCount);
                        
                int[] localPossibleMatchCounts = new int[order];
                for (int i=0; i<order; i++)
                {
                        // Index i stands for (i+1)-grams. A 7-word candidate has 7, 6, 5 and 4
                        // possible n-grams of sizes 1 to 4.
                        localPossibleMatchCounts[i] = possibleNgramCount(i, words1.length);
                }

                double[] localCounts = localMatchCounts(candidateCounts, order);
                int localC = words1.length;
                int localR = words2.length;

                if (doNakovExtension)
                {
                        localR++;
                }

                double localLogBP;
                // The penalty applies only when the candidate is shorter. With the flag on, 7
                // words against a 7-word reference gives r = 8 and logBP = 1 - 8/7 ≈ -0.143.
                if (localC<localR)
                {
                        localLogBP = 1.0 - localR/(1.0*localC);
                }else{
                        localLogBP = 0;
                }

                double[] localPrecisions = new double[order];
                for (int i=0; i<order; i++)
                {
                        // Only the unigram precision is left unsmoothed, and only without the
                        // flag. Zero unigram matches then give log(0), and the score becomes 0.
                        // Every other order uses (matches + 1) / (possible + 1).
                        if (i==0 && !doNakovExtension)
                        {
                                localPrecisions[i] = 1.0*localCounts[i] / localPossibleMatchCounts[i];
                        }else{
                                localPrecisions[i] = (localCounts[i] + 1.0) / (localPossibleMatchCounts[i] + 1.0);
                        }
                }
                
                double localNgramPrecisionScore = 0;
                for (int i=0; i<order; i++) 
                {
                        localNgramPrecisionScore += 1.0 / order * Math.log(localPrecisions[i]);
                }
                
                // For main's first call: BP = 1, and the precisions are 6/7, 6/7, 5/6 and 4/5.
                // Their geometric mean is about 0.837.
                double localScore = Math.exp(localLogBP + localNgramPrecisionScore);
                return localScore;
        }
        
        /**
         * For each start position, this counts the n-grams of length 1 up to order, joined with
         * single spaces. For "a b c" with order 2 it counts "a", "a b", "b", "b c" and "c".
         */
        public static Counter<String> collectAllNgrams(String[] words, int order)
        {
                Counter<String> counts = new Counter<String>();
                for (int start=0; start<words.length; start++)
                {
                        int jMax = Math.min(words.length, start+order);
                        for (int end=start+1; end<=jMax; end++)
                        {
                                String curNgram = "";
                                for (int i=start; i<end; i++)
                                {
                                        curNgram = curNgram + " " + words[i];
                                }
                                
                                counts.add(curNgram.trim());
                        }
                }
                
                
                return counts;
        }
        
        /**
         * Each key from either counter is set in counts1 to the smaller of its two counts. Keys
         * found only in counts2 are added to counts1 this way, and localMatchCounts ignores any
         * count that is not positive.
         */
        public static void minCountUnionInplace(Counter<String> counts1, Counter<String> counts2)
        {
                Set<String> ngrams = new TreeSet<String>();
                ngrams.addAll(counts1.keySet());
                ngrams.addAll(counts2.keySet());
                
                for (String key : ngrams)
                {
                        double count1 = counts1.getCount(key);
                        double count2 = counts2.getCount(key);
                        double min = (count1>count2)?count2:count1;
                        counts1.setCount(key, min);
                }
        }
        
        
        private static int possibleNgramCount(int order, int length)
        {
                int d = length-order;
                return (d>=0)?d:0;
        }
        
        /**
         * Recovers each n-gram's size by splitting it on whitespace, and adds its positive clipped
         * count to the slot for that size. Sizes never exceed order, because collectAllNgrams
         * stops there.
         */
        private static double[] localMatchCounts(Counter<String> clippedCounts, int order)
        {
                double[] counts = new double[order];
                for (String ngram : clippedCounts.keySet())
                {
                        double cnt = clippedCounts.getCount(ngram);
                        if (cnt>0)
                        {
                                int len = ngram.split("\\s+").length;
                                counts[len-1] += cnt;
                        }
                }

                return counts;
        }
        
        /**
         * With the flag off, the two calls that swap the same equal-length pair print the same
         * score.
         */
        public static void main(String[] args) 
        {
                String sentence1 = "a b c d e f g";
                String sentence2 = "b c d e f g h";
                
                System.out.println(BLUEScore(sentence1, sentence2, 4, false));
                System.out.println(BLUEScore(sentence2, sentence1, 4, false));
                System.out.println(BLUEScore(sentence1, sentence2, 4, true));
        }

}
