/*
 * One question entry with its id, question text and answer list, filled by Gson by field name.
 * answers stays null when the JSON entry has no answers key, and SQuADDataset.preprocess checks
 * for that.
 */
package renviza.watson.wea.rc.SQuAD;

import java.util.List;

class SQuADQas {
    private String id;
    private String question;
    private List<SQuADAnswers> answers;
    
    public List<SQuADAnswers> getSQuADAnswers() {
        return answers;
    }
    public void setSQuADAnswers(List<SQuADAnswers> answers) {
        this.answers = answers;
    }
    public String getSQuADQuestion() {
        return question;
    }
    public void setSQuADQuestion(String question) {
        this.question = question;
    }
    public String getSQuADId() {
        return id;
    }
    public void setSQuADId(String id) {
        this.id = id;
    }
}
