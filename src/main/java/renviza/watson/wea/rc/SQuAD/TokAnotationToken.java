/*
 * Holds one token of an annotated sentence as Gson reads it. The field names must match the JSON
 * keys, because Gson sets fields directly rather than calling these setters. TokAnotationSentence
 * reads word for its text form, and the two character offsets to convert spans.
 */
package renviza.watson.wea.rc.SQuAD;

class TokAnotationToken {
    private int index;
    private String word;
    private String originalText;
    /**
     * The two offsets are positions in the whole annotated text. TokAnotationSentence subtracts
     * the first token's begin to make them relative to the sentence, and uses end as the span end.
     */
    private int characterOffsetBegin;
    private int characterOffsetEnd;
    private String pos;
    private String before;
    private String after;
    
    public int getTokAnotationIndex() {
        return index;
    }
    
    public void setTokAnotationIndex(int index) {
        this.index = index;
    }

    public String getTokAnotationWord() {
        return word;
    }

    public void setTokAnotationWord(String word) {
        this.word = word;
    }

    public String getTokAnotationOriginalText() {
        return originalText;
    }

    public void setTokAnotationOriginalText(String originalText) {
        this.originalText = originalText;
    }

    public int getTokAnotationCharacterOffsetBegin() {
        return characterOffsetBegin;
    }

    public void setTokAnotationCharacterOffsetBegin(int characterOffsetBegin) {
        this.characterOffsetBegin = characterOffsetBegin;
    }

    public int getTokAnotationCharacterOffsetEnd() {
        return characterOffsetEnd;
    }

    public void setTokAnotationCharacterOffsetEnd(int characterOffsetEnd) {
        this.characterOffsetEnd = characterOffsetEnd;
    }

    public String getTokAnotationPos() {
        return pos;
    }

    public void setTokAnotationPos(String pos) {
        this.pos = pos;
    }

    public String getTokAnotationBefore() {
        return before;
    }

    public void setTokAnotationBefore(String before) {
        this.before = before;
    }

    public String getTokAnotationAfter() {
        return after;
    }

    public void setTokAnotationAfter(String after) {
        this.after = after;
    }

}
