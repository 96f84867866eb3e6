/*
 * One passage: its context text and the question entries asked about it, filled by Gson from the
 * keys context and qas.
 */
package renviza.watson.wea.rc.SQuAD;

import java.util.List;

class SQuADParagraphs {
    private String context;
    private List<SQuADQas> qas;
    
    public String getSQuADContext() {
        return context;
    }
    public void setSQuADContext(String context) {
        this.context = context;
    }
    public List<SQuADQas> getSQuADQas() {
        return qas;
    }
    public void setSQuADQas(List<SQuADQas> qas) {
        this.qas = qas;
    }
}
