package renviza.watson.wea.factoid.process;

import java.util.List;

/**
 * A node of a document's dependency graph: a token or a collapsed span (start and end are
 * character offsets). Every node starts with keep set to true; values lists the mentions merged
 * into it.
 */
class graphNode{
    
    int id;
    String word;
    String POS;
    String NER;
    String label;
    int start;
    int end;
    String headWord;
    List<String> values;
    
    boolean keep = true;
    
    public graphNode(int id, String word, String POS, String NER, String label, int start, int end)
    {
        this.id = id;
        this.word = word;
        this.POS = POS;
        this.NER = NER;
        this.label = label;
        this.start = start;
        this.end = end;
    }
}
