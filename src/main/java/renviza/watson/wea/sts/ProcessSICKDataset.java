/*
 * Turns a tab-separated sentence-pair file into tokenized train and test files, builds the
 * lowercased vocabulary of those files to crop a word-vector file, and sums parameter counts from
 * a listing of bracketed shapes. cropWordVectors reads the same train and test paths
 * tokenizeCSVFile writes, so it must run after it. main runs only countParamters.
 */
package renviza.watson.wea.sts;

import edu.stanford.nlp.pipeline.StanfordCoreNLP;
import edu.stanford.nlp.util.PropertiesUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

import renviza.util.IOUtils;
import renviza.watson.WordVectorAligner;
import renviza.watson.wea.common.WordVectorCrop;
import renviza.watson.wea.rc.SQuAD.CoreNLPProcesser;

public class ProcessSICKDataset {

    public static void tokenizeCSVFile() throws IOException {
        
        Properties props = PropertiesUtils.asProperties( new String[]{
            "annotators", "tokenize,ssplit,pos,lemma,ner",
            "ssplit.isOneSentence", "true",
            "tokenize.language", "en"});
        StanfordCoreNLP pipeline = new StanfordCoreNLP(props);
        
        String inpath = "/u/jdoe/jdoe1/sentence_match/sick/SICK.txt";
        String trainoutpath = "/u/jdoe/jdoe1/sentence_match/sick/train.tsv";
        String testoutpath = "/u/jdoe/jdoe1/sentence_match/sick/test.tsv";

        BufferedWriter trainOutFile = IOUtils.build_UTF8_OutputStream(trainoutpath);
        BufferedWriter testOutFile = IOUtils.build_UTF8_OutputStream(testoutpath);
        BufferedReader inFile = IOUtils.build_UTF8_InputStream(inpath);
        String line = "";
        BufferedWriter outFile = null;
        while ( (line = inFile.readLine()) != null ){
            // Rows are selected by the split marker at the end of the line; any other ending, such
            // as the header, is skipped.
            if( line.endsWith("TRAIN")){
                outFile = trainOutFile;
            }else if(line.endsWith("TEST")){
                outFile = testOutFile;
            }else{
                continue;
            }
            
            String [] items = line.split("\t");
            // Input columns are sentence 1 at index 1, sentence 2 at index 2 and the label at
            // index 3.
            String label = items[3];
            String sentence1 = items[1];
            String sentence2 = items[2];
            
            String sent1_tok = CoreNLPProcesser.just_tokenize(sentence1, pipeline);
            String sent2_tok = CoreNLPProcesser.just_tokenize(sentence2, pipeline);
            
            // Output keeps the tokenized pair in columns 1 and 2, which cropWordVectors reads,
            // followed by the raw sentences.
            outFile.write(label + "\t" + sent1_tok + "\t" + sent2_tok + "\t" + sentence1 + "\t" + sentence2 + "\n");
        }
        inFile.close();
        trainOutFile.close();
        testOutFile.close();
    }
    
    /**
     * Collects every distinct lowercased whitespace token from the tokenized columns of both files
     * into a sorted set, then keeps only those words when writing the loaded vectors to a binary
     * file.
     */
    public static void cropWordVectors() throws IOException {
        String trainPath = "/u/jdoe/jdoe1/sentence_match/sick/train.tsv";
        String testPath = "/u/jdoe/jdoe1/sentence_match/sick/test.tsv";

        Set<String> corpusWords = new TreeSet<String>();
        List<String> lines = IOUtils.readLines(trainPath);
        lines.addAll(IOUtils.readLines(testPath));
        for (String line : lines) {
            String [] items = line.split("\t");
            corpusWords.addAll( Arrays.asList(items[1].toLowerCase().split("\\s+")) );
            corpusWords.addAll( Arrays.asList(items[2].toLowerCase().split("\\s+")) );
        }
        System.out.println("Number of words in the training corpus: " + corpusWords.size());
        
        String outPath = "/gpfs/dcc01/n17/jdoe1/sentence_match/company_rating/glove_wordvec_crop.bin";
        String wordVecPath = "/u/jdoe/jdoe1/wordvec/glove.42B.300d.txt.gz";
        String wordVecType = "glove";
        
        System.out.print("Loading word vector ... ");
        WordVectorAligner wordvec = new WordVectorAligner(wordVecPath, wordVecType);
        System.out.print(wordvec.getWordSize());
        System.out.println(" DONE!");

        WordVectorCrop.crop_to_bin_file(wordvec, corpusWords, outPath);
        System.out.println(" DONE!");
    }
    
    
    public static void countParamters() throws IOException{
        String inpath = "/tmp/jdoe/abc";
        List<String> lines = IOUtils.readLines(inpath);
        
        int count = 0;
        for (String line : lines) {
            // Lines without both an opening and a closing bracket carry no shape and add nothing.
            if( ! line.contains("[") || ! line.contains("]")) continue;
            
            // shape is the text inside the last brackets, e.g. "300,100" or "100"
            String subString = line.substring(line.lastIndexOf("[")+1, line.lastIndexOf("]"));
            System.out.println(subString);
            // A shape with a comma adds the product of its first two values, so "300,100" adds
            // 30000, while "100" adds 100; any third dimension is ignored.
            if( subString.contains(",")){
                String [] items = subString.split(",");
                count += Integer.valueOf(items[0]) * Integer.valueOf(items[1]);
            }else{
                count +=  Integer.valueOf(subString);
            }
        }
        System.out.println("all paramters is: " + count);
    }

    public static void main(String[] args) throws IOException {
        countParamters();
        System.out.println("DONE!");
    }
}
