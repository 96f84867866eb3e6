/*
 * One tokenized sentence loaded by Gson, with methods that convert between token-index spans and
 * character spans. Character offsets are taken relative to the begin of the sentence's first
 * token. Both conversions call tokens.get(0), so they throw on an empty token list.
 */
package renviza.watson.wea.rc.SQuAD;

import java.util.ArrayList;
import java.util.List;

import renviza.datastructure.Pair;

class TokAnotationSentence {
    private int index;
    private List<TokAnotationToken> tokens;
    
    public int getTokAnotationIndex() {
        return index;
    }
    
    public void setTokAnotationIndex(int index) {
        this.index = index;
    }

    public List<TokAnotationToken> getTokAnotationTokens() {
        return tokens;
    }

    public void setTokAnotationTokens(List<TokAnotationToken> tokens) {
        this.tokens = tokens;
    }
    
    @Override
    public String toString() {
        List<String> words = new ArrayList<String>();
        for (TokAnotationToken token : tokens) {
            words.add(token.getTokAnotationWord());
        }
        
        return String.join(" ", words);
    }
    
    /**
     * Maps an inclusive token range to a character range, using the first token's begin and the
     * last token's end. For example, tokens at 100-103 and 104-107 with ids (1,1) give (4,7).
     */
    public Pair<Integer, Integer> TokSpan2RawSpan(int startTokID, int endTokID) {
        int globalStart = tokens.get(0).getTokAnotationCharacterOffsetBegin();
        int start = tokens.get(startTokID).getTokAnotationCharacterOffsetBegin() - globalStart;
        int end = tokens.get(endTokID).getTokAnotationCharacterOffsetEnd() - globalStart;
        
        return new Pair<Integer, Integer>(start, end);
    }
    
    /**
     * Inverts TokSpan2RawSpan by a linear scan. A side is found only on an exact match with a
     * token boundary; otherwise it stays -1. If several tokens share an offset, the last one wins.
     */
    public Pair<Integer, Integer> RawSpan2TokSpan(int start, int end) {
        int globalStart = tokens.get(0).getTokAnotationCharacterOffsetBegin();
        int startTokID = -1;
        int endTokID = -1;
        for (int i = 0; i < tokens.size(); i++) {
            TokAnotationToken token = tokens.get(i);
            int curStart = token.getTokAnotationCharacterOffsetBegin() - globalStart;
            int curEnd = token.getTokAnotationCharacterOffsetEnd() - globalStart;
            if (curStart == start) {
                startTokID = i;
            }
            if (curEnd == end) {
                endTokID = i;
            }
        }
        
        return new Pair<Integer, Integer>(startTokID, endTokID);
    }
}
