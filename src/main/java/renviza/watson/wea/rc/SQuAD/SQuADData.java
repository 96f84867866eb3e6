/*
 * One titled article of the dataset, with its paragraphs. Gson fills title and paragraphs by field
 * name, so renaming either field stops them loading.
 */
package renviza.watson.wea.rc.SQuAD;

import java.util.List;

class SQuADData {
    private String title;
    private List<SQuADParagraphs> paragraphs;
    
    public String getSQuADTitle() {
        return title;
    }
    public void setSQuADTitle(String title) {
        this.title = title;
    }
    public List<SQuADParagraphs> getSQuADParagraphs() {
        return paragraphs;
    }
    public void setSQuADParagraphs(List<SQuADParagraphs> paragraphs) {
        this.paragraphs = paragraphs;
    }
}
