/*
 * Runs full CoreNLP processing on each line of a label-sentence-sentence file and writes the label
 * followed by three chosen fields of each sentence's tab-separated result. main converts one fixed
 * input path to one output path.
 */
package renviza.watson.wea.sts;

import edu.stanford.nlp.pipeline.StanfordCoreNLP;
import edu.stanford.nlp.util.PropertiesUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.util.Properties;

import renviza.util.IOUtils;
import renviza.watson.wea.rc.SQuAD.CoreNLPProcesser;

public class ProcessSNLIDataset {

    public static void tokenizeCSVFile(String inpath, String outpath) throws IOException {
        
        Properties props = PropertiesUtils.asProperties( new String[]{
            "annotators", "tokenize,ssplit,pos,lemma,ner",
            "ssplit.isOneSentence", "true",
            "tokenize.language", "en"});
        StanfordCoreNLP pipeline = new StanfordCoreNLP(props);

        BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outpath);
        // The reader is closed by try-with-resources and the writer by the finally block, so both
        // are closed even when a line fails.
        try (BufferedReader inFile = IOUtils.build_UTF8_InputStream(inpath)) {

        String line = "";
        while ( (line = inFile.readLine()) != null ){
            String [] items = line.split("\t");
            String label = items[0];
            String sentence1 = items[1];
            String sentence2 = items[2];
            
            String result1 = CoreNLPProcesser.process(sentence1, pipeline);
            String result2 = CoreNLPProcesser.process(sentence2, pipeline);

            String []  items1 = result1.split("\t");
            String []  items2 = result2.split("\t");
            
            // Fields 0, 2 and 3 of each processed result are kept and field 1 is dropped; each
            // field is written for sentence 1 and then sentence 2.
            outFile.write(label + "\t" + items1[0] + "\t" + items2[0] + "\t" + 
                      items1[2] + "\t" + items2[2] + "\t" + items1[3] + "\t" + items2[3] + "\n");
        }
        } finally {
            outFile.close();
        }
    }
    
    public static void main(String[] args) throws IOException {
        
        String inpath = "/gpfs/dcc01/n17/jdoe1/sentence_match/snli/train.tsv";
        String outpath = "/gpfs/dcc01/n17/jdoe1/sentence_match/snli2/train.tsv";
        tokenizeCSVFile(inpath, outpath);
        System.out.println("DONE!");
    }
}
