/*
 * Holds one answer to a question as Gson reads it. The field names answer_start and text must
 * match the JSON keys, because Gson sets fields directly and does not call these setters.
 */
package renviza.watson.wea.rc.SQuAD;

class SQuADAnswers {
    private int answer_start;
    private String text;
    
    public int getSQuADAnswerStart() {
        return answer_start;
    }
    public void setSQuADAnswerStart(int answerStart) {
        this.answer_start = answerStart;
    }
    public String getSQuADText() {
        return text;
    }
    public void setSQuADText(String text) {
        this.text = text;
    }
    
}
