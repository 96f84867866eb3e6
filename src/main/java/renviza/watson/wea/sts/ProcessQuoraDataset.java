/*
 * Prepares a tab-separated question-pair dataset for sentence matching and inspects the results.
 * tokenizeCSVFile tokenizes each pair with CoreNLP and routes it to a dev, test or train file by
 * the last digit of its id. split instead rebuilds the test, dev and train files from an already
 * tokenized file, balancing the two classes. statistic counts label values, and errorAnalysis
 * joins model predictions back to dev lines by id. The methods share no state; main runs only
 * errorAnalysis, which expects dev lines whose last column is the id, the layout tokenizeCSVFile
 * writes.
 */
package renviza.watson.wea.sts;

import edu.stanford.nlp.pipeline.StanfordCoreNLP;
import edu.stanford.nlp.util.PropertiesUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import renviza.datastructure.Counter;
import renviza.util.IOUtils;
import renviza.util.NumUtils;
import renviza.watson.wea.rc.SQuAD.CoreNLPProcesser;

public class ProcessQuoraDataset {

    public static void tokenizeCSVFile() throws IOException {
        
        // ssplit.isOneSentence keeps each question as one sentence, so a question containing
        // several full stops is never broken apart.
        Properties props = PropertiesUtils.asProperties( new String[]{
            "annotators", "tokenize,ssplit,pos,lemma,ner",
            "ssplit.isOneSentence", "true",
            "tokenize.language", "en"});
        StanfordCoreNLP pipeline = new StanfordCoreNLP(props);
        
        String inpath = "/gpfs/dcc01/n17/jdoe1/sentence_match/quora/quora_duplicate_questions.tsv";
        String trainoutpath = "/u/jdoe/jdoe1/sentence_match/quora/train.tsv";
        String testoutpath = "/u/jdoe/jdoe1/sentence_match/quora/test.tsv";
        String devoutpath = "/u/jdoe/jdoe1/sentence_match/quora/dev.tsv";

        BufferedWriter trainOutFile = IOUtils.build_UTF8_OutputStream(trainoutpath);
        BufferedWriter testOutFile = IOUtils.build_UTF8_OutputStream(testoutpath);
        BufferedWriter devOutFile = IOUtils.build_UTF8_OutputStream(devoutpath);
        BufferedReader inFile = IOUtils.build_UTF8_InputStream(inpath);

        // the first line is the header
        String line = inFile.readLine(); 
        BufferedWriter outFile = null;
        while ( (line = inFile.readLine()) != null ){
            String [] items = line.split("\t");
            // String.split drops trailing empty fields, so a row whose last columns are blank also
            // lands here; index 5 is read below, so short rows are printed and skipped.
            if(items.length<6){
                System.out.println(line);
                continue;
            }
            String id = items[0];
            // Routing by the id's final digit: id "120" goes to dev, "31" goes to test and "42"
            // goes to train.
            if( id.endsWith("0")){
                outFile = devOutFile;
            }else if(id.endsWith("1")){
                outFile = testOutFile;
            }else{
                outFile = trainOutFile;
            }
            
            String sentence1 = items[3];
            String sentence2 = items[4];
            // A pair with either question blank is dropped after routing, so it reaches none of
            // the three files.
            if( sentence1 == null || sentence1.isEmpty() ||
                    sentence2 == null || sentence2.isEmpty() ){
                continue;
            }
            String label = items[5];
            String sent1_tok = CoreNLPProcesser.just_tokenize(sentence1, pipeline);
            String sent2_tok = CoreNLPProcesser.just_tokenize(sentence2, pipeline);
            
            // Output columns are label, tokenized question 1, tokenized question 2, id.
            outFile.write(label + "\t" + sent1_tok + "\t" + sent2_tok + "\t" + id + "\n");
        }
        inFile.close();
        trainOutFile.close();
        devOutFile.close();
        testOutFile.close();
    }
    
    /**
     * Tallies the first tab field of every line, which is the label in files written by this
     * class, and prints the counter.
     */
    public static void statistic(String inpath) throws IOException{
        List<String> lines = IOUtils.readLines(inpath);
        Counter<String> class_counter = new Counter<String>(); 
        for (String line : lines) {
            class_counter.add(line.split("\t")[0]);
        }
        System.out.println(class_counter);
    }
    
    /**
     * Lines starting with "0\t" are negatives and all others are positives; after shuffling, each
     * split takes the same index range from both lists. Each class needs at least 60000 lines, or
     * get(i) throws.
     */
    public static void split() throws IOException{
        String inpath = "/gpfs/dcc01/n17/jdoe1/sentence_match/quora/all.tok";
        List<String> positives = new ArrayList<>(); 
        List<String> negatives = new ArrayList<>(); 
        List<String> lines = IOUtils.readLines(inpath);

        for (String line : lines) {
            if( line.startsWith("0\t")  ) {
                negatives.add(line);
            }else{
                positives.add(line);
            }
        }
        // Drops the reference to the full line list so only the two class lists stay reachable.
        lines = null;
        
        NumUtils.shuffle(positives);
        NumUtils.shuffle(negatives);
        NumUtils.shuffle(positives);
        NumUtils.shuffle(negatives);
        NumUtils.shuffle(positives);
        NumUtils.shuffle(negatives);
        
        String testpath = "/gpfs/dcc01/n17/jdoe1/sentence_match/quora/test.tsv";
        String devpath = "/gpfs/dcc01/n17/jdoe1/sentence_match/quora/dev.tsv";
        String smallTrainPath = "/gpfs/dcc01/n17/jdoe1/sentence_match/quora/train.tsv";
        String largeTrainPath = "/gpfs/dcc01/n17/jdoe1/sentence_match/quora/large_train.tsv";

        BufferedWriter testFile = IOUtils.build_UTF8_OutputStream(testpath);
        // Indices 0 to 4999 of each class give 10000 interleaved test lines.
        for(int i=0;i<5000;i++){
            testFile.write( positives.get(i)+"\n" );
            testFile.write( negatives.get(i)+"\n" );
        }
        testFile.close();

        BufferedWriter devFile = IOUtils.build_UTF8_OutputStream(devpath);
        // Indices 5000 to 9999 give 10000 dev lines.
        for(int i=5000;i<10000;i++){
            devFile.write( positives.get(i)+"\n" );
            devFile.write( negatives.get(i)+"\n" );
        }
        devFile.close();

        BufferedWriter smallTrainFile = IOUtils.build_UTF8_OutputStream(smallTrainPath);
        BufferedWriter largeTrainFile = IOUtils.build_UTF8_OutputStream(largeTrainPath);
        // Indices 10000 to 59999 go to both training files, so the small train file holds 100000
        // balanced lines and the large file starts with the same lines.
        for(int i=10000;i<60000;i++){
            smallTrainFile.write( positives.get(i)+"\n" );
            smallTrainFile.write( negatives.get(i)+"\n" );
            
            largeTrainFile.write( positives.get(i)+"\n" );
            largeTrainFile.write( negatives.get(i)+"\n" );
        }
        
        smallTrainFile.close();
        
        // The leftovers go only to the large file, all remaining positives first and then all
        // remaining negatives, so its tail is neither interleaved nor balanced.
        for(int i=60000;i<positives.size();i++){
            largeTrainFile.write( positives.get(i)+"\n" );
        }
        for(int i=60000;i<negatives.size();i++){
            largeTrainFile.write( negatives.get(i)+"\n" );
        }
        largeTrainFile.close();
    }
    
    /**
     * Writes every prediction whose thresholded label differs from the truth column, prefixed by
     * the matching dev line.
     */
    public static void errorAnalysis() throws IOException{
        String devPath = "/u/jdoe/jdoe1/sentence_match/quora/dev.tsv";
        String predictionPath = "/u/jdoe/jdoe1/sentence_match/quora/logs/dev.probs.quora9";
        String outPath = "/u/jdoe/jdoe1/sentence_match/quora/logs/dev.probs.quora9.errors";
        Map<String, String> id_text_map = new TreeMap<String, String>();
        List<String> lines = IOUtils.readLines(devPath);
        for (String line : lines) {
            String [] items = line.split("\t");
            // The id is taken from the last column; a repeated id keeps the line read last.
            String id = items[items.length - 1];
            id_text_map.put(id, line);
        }
        BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outPath);

        lines = IOUtils.readLines(predictionPath);
        for (String line : lines) {
            String [] items = line.split("\t");
            String id = items[0];
            String truth = items[1];
            String probs = items[2];
            String [] probs_arr = probs.split("\\s+");
            // The probability is the part after the colon in the first whitespace-separated token
            // of the third column, e.g. "a:0.73 b:0.27" gives 0.73.
            double prob = Double.valueOf( probs_arr[0].split(":")[1]);
            String prediction = "0";
            // Only a value strictly above 0.5 yields "1", so exactly 0.5 counts as "0".
            if( prob > 0.5 ) {
                prediction = "1";
            }
            if( prediction.equals(truth) ){
                continue;
            }
            // An id missing from the dev map makes get return null, which is written as the text
            // "null".
            outFile.write(id_text_map.get(id) + "\t" + line + "\n");
        }
        outFile.close();
    }

    public static void main(String[] args) throws IOException {
        errorAnalysis();
        System.out.println("DONE!");
    }
}
