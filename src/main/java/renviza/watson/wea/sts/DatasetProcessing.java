/*
 * Builds tokenized sentence-pair files for an STS dataset. processOneFile reads tab-separated
 * sentence pairs plus a line-aligned gold-score file and tokenizes both sentences with a shared
 * CoreNLP pipeline. For each pair it writes one line holding the score, the two tokenized
 * sentences and the two raw sentences. processTrainSet merges every file listed in a file-of-files
 * into one output, while processDevSet writes one output per listed file. cropWordVectors reads
 * the train output, so main runs processTrainSet before it.
 */
package renviza.watson.wea.sts;

import edu.stanford.nlp.pipeline.StanfordCoreNLP;
import edu.stanford.nlp.util.PropertiesUtils;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import renviza.util.IOUtils;
import renviza.watson.WordVectorAligner;
import renviza.watson.wea.common.WordVectorCrop;
import renviza.watson.wea.rc.SQuAD.CoreNLPProcesser;

public class DatasetProcessing {
    
    public static void processOneFile(String inpath, BufferedWriter outFile, StanfordCoreNLP pipeline) throws IOException{
        // String.replace swaps every occurrence of "input" in the whole path, directories
        // included. For example, "raw/STS.input.news.txt" maps to "raw/STS.gs.news.txt".
        String answerPath = inpath.replace("input", "gs");
        
        List<String> sentences = IOUtils.readLines(inpath);
        List<String> answers = IOUtils.readLines(answerPath);
        
        // Line i of the gold file scores line i of the input file, and pairs whose gold line is
        // blank are skipped without output.
        for (int i = 0; i < sentences.size(); i++){
            String curAnswer = answers.get(i).trim();
            if(curAnswer == null || curAnswer.isEmpty())
                continue;
            
            // Only the first two tab-separated fields are used, so each input line needs at least
            // two.
            String [] items = sentences.get(i).split("\t");
            String sent1raw = items[0];
            String sent2raw = items[1];
            
            String sent1 = CoreNLPProcesser.just_tokenize(sent1raw, pipeline);
            String sent2 = CoreNLPProcesser.just_tokenize(sent2raw, pipeline);
            
            // The column order here (score, token sentence 1, token sentence 2, raw 1, raw 2) is
            // what cropWordVectors relies on when it reads columns 1 and 2.
            outFile.write(curAnswer + "\t" + sent1 + "\t" + sent2 + "\t" 
                    + sent1raw + "\t" + sent2raw
                    + "\n");
        }
    }
    
    public static void processTrainSet() throws IOException{
        // The pipeline is built once and passed to every processOneFile call instead of being
        // rebuilt per file. ssplit.isOneSentence keeps each input sentence as a single sentence.
        StanfordCoreNLP pipeline = new StanfordCoreNLP(PropertiesUtils.asProperties(
                "annotators","tokenize,ssplit,pos,lemma,ner",
                "ssplit.isOneSentence", "true",
                "tokenize.language", "en"));
        
        String trainFOF = "/u/someuser/someuser1/sts/raw/train.fof"; 
        String outpath = "/u/someuser/someuser1/sts/tok/train.txt";
        
        // A single writer is shared by all training files, so their pairs are concatenated in the
        // order listed in the file-of-files.
        BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outpath);
        List<String> allPaths = IOUtils.readLines(trainFOF);
        
        for(String path: allPaths){
            processOneFile(path, outFile, pipeline);
        }
        
        outFile.close();
    }
    
    public static void processDevSet() throws IOException{
        StanfordCoreNLP pipeline = new StanfordCoreNLP(PropertiesUtils.asProperties(
                "annotators","tokenize,ssplit,pos,lemma,ner",
                "ssplit.isOneSentence", "true",
                "tokenize.language", "en"));
        
        String devFOF = "/u/someuser/someuser1/sts/raw/dev.fof"; 
        String outdir = "/u/someuser/someuser1/sts/tok/";
        
        List<String> allPaths = IOUtils.readLines(devFOF);
        
        for(String path: allPaths){
            String[] items = path.split("/");
            // The output name is the last path component of the input, so two dev inputs with the
            // same file name in different directories would write to the same output.
            String name = items[items.length - 1];
            String outpath  = outdir + "/" + name;
            System.out.println(outpath);
            BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outpath);
            processOneFile(path, outFile, pipeline);
            outFile.close();
        }
    }
    
    public static void cropWordVectors() throws IOException{
        String trainPath = "/u/someuser/someuser1/sts/tok/train.txt";
        Set<String> corpusWords = new TreeSet<String>();
        
        List<String> lines = IOUtils.readLines(trainPath);
        for(String line : lines){
            String[] items = line.split("\t");
            // Only the tokenized columns contribute words, each lowercased and split on
            // whitespace. The TreeSet keeps one sorted copy of each word.
            corpusWords.addAll(Arrays.asList(items[1].toLowerCase().split("\\s+")));
            corpusWords.addAll(Arrays.asList(items[2].toLowerCase().split("\\s+")));
        }
        
        System.out.println("Number of words in the training corpus: " + corpusWords.size());
        
        
        String outPath = "/u/someuser/someuser1/sts/tok/glove_wordvec_crop.bin";
        String wordVecPath = "/u/someuser/someuser1/wordvec/glove.42B.300d.txt.gz";
        String wordVecType = "glove";
        
        System.out.print("Loading word vector ... ");
        WordVectorAligner wordvec = new WordVectorAligner(wordVecPath, wordVecType);
        System.out.print(wordvec.getWordSize());
        System.out.println(" DONE!");
        
        WordVectorCrop.crop_to_bin_file(wordvec, corpusWords, outPath);
        System.out.println(" DONE!");
    }

    public static void main(String[] args) throws IOException{
        processTrainSet();
        System.out.println("train set DONE!");
        
        processDevSet();
        System.out.println("dev set DONE!");
        
        cropWordVectors();
    }

}
