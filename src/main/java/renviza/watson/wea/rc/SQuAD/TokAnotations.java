/*
 * Top-level holder of sentence annotations, read from JSON by Gson. Its main loads a question
 * annotation file and checks that one token span survives a round trip through character offsets.
 */
package renviza.watson.wea.rc.SQuAD;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.List;

import renviza.datastructure.Pair;
import renviza.util.IOUtils;

public class TokAnotations {
    private List<TokAnotationSentence> sentences;

    public List<TokAnotationSentence> getTokAnotationSentences() {
        return sentences;
    }

    public void setTokAnotationSentences(List<TokAnotationSentence> sentences) {
        this.sentences = sentences;
    }
    
    /**
     * Same pattern as SQuADDataset.loadDataset: one Gson call fills the sentences list, and the
     * reader is closed in finally even if parsing fails.
     */
    public static TokAnotations loadDataset(String inpath) throws IOException {
        TokAnotations dataset = new TokAnotations();
        Gson gson = new GsonBuilder().setPrettyPrinting().create();
        BufferedReader inFile = IOUtils.build_UTF8_InputStream(inpath);
        try {
            dataset = gson.fromJson(inFile, dataset.getClass());
        } finally {
            inFile.close();
        }
        
        return dataset;
    }
        
    public static void main(String[]args) throws IOException {
        String inpath = "/nls/p/1172/ws2/qa/search/SQuAD/process/train-v1.1.json.questions.json";
        TokAnotations dataset = loadDataset(inpath);
        List<TokAnotationSentence> sentences = dataset.getTokAnotationSentences();
        System.out.println(sentences.size());
        // Needs at least 11 sentences, and at least 5 tokens in sentence 10, or get throws.
        TokAnotationSentence sentence = sentences.get(10);
        int startTok = 2;
        int endTok = 4;
        Pair<Integer, Integer> rawSpan = sentence.TokSpan2RawSpan(startTok, endTok);
        System.out.println(rawSpan);
        // Converting tokens 2 to 4 into characters and back should print the pair 2, 4 again,
        // because the character bounds come from those tokens' own offsets.
        Pair<Integer, Integer> tokSpan = sentence.RawSpan2TokSpan(rawSpan.getFirst(), rawSpan.getSecond());
        System.out.println(tokSpan);
        System.out.println(sentence);
        System.out.println(sentence.getTokAnotationIndex());
    }
}
