/*
 * Prepares a sentence-similarity dataset from a CSV of rated sentence pairs. tokenizeCSVFile turns
 * each row into a tab-separated line of score, two tokenized sentences and the two raw sentences.
 * cropWordVectors and collectAllWords build a lowercase vocabulary from the tokenized columns; the
 * first crops a GloVe model to it, and the second writes the words sorted, one per line.
 * splitDataSet cuts the tab-separated file by position into train, dev and test parts. main runs
 * only the split, which needs the file written by tokenizeCSVFile.
 */
package renviza.watson.wea.sts;

import edu.stanford.nlp.pipeline.StanfordCoreNLP;
import edu.stanford.nlp.util.PropertiesUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import renviza.util.CSVUtils;
import renviza.util.IOUtils;
import renviza.watson.WordVectorAligner;
import renviza.watson.wea.common.WordVectorCrop;
import renviza.watson.wea.rc.SQuAD.CoreNLPProcesser;

public class ProcessCompanyRatingDataset {
    
    public static void tokenizeCSVFile() throws IOException{
        StanfordCoreNLP pipeline = new StanfordCoreNLP(PropertiesUtils.asProperties(
                "annotators","tokenize,ssplit,pos,lemma,ner",
                "ssplit.isOneSentence", "true",
                "tokenize.language", "en"));
        
        String inpath = "/gpfs/dcc01/n17/someuser1/sentence_match/company_rating/CombinedCompanyRatings.csv_noheader_scramble";
        String outpath = "/gpfs/dcc01/n17/someuser1/sentence_match/company_rating/CombinedCompanyRatings.tsv";
        
        BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outpath);
        BufferedReader inFile = IOUtils.build_UTF8_InputStream(inpath);
        
        String line = "";
        while((line = inFile.readLine()) != null){
            // Each physical line is parsed as one CSV record. Columns 3, 7 and 8 are used, so
            // every row needs at least nine fields.
            List<String> items = CSVUtils.parseOneLine(line);
            
            String similarityScore = items.get(3);
            String sentence1 = items.get(7);
            String sentence2 = items.get(8);
            
            String sent1_tok = CoreNLPProcesser.just_tokenize(sentence1, pipeline);
            String sent2_tok = CoreNLPProcesser.just_tokenize(sentence2, pipeline);
            
            // Because similarityScore is a String, each '\t' char is appended as a tab character.
            // The resulting layout matches the one DatasetProcessing writes, so the same
            // vocabulary code can read columns 1 and 2.
            outFile.write(similarityScore+'\t' + sent1_tok + '\t' + sent2_tok + '\t' + sentence1 + '\t' + sentence2 + "\n");
        }
        
        inFile.close();
        outFile.close();
    }
    
    public static void cropWordVectors() throws IOException{
        String trainPath = "/gpfs/dcc01/n17/someuser1/sentence_match/company_rating/CombinedCompanyRatings.tsv";
        Set<String> corpusWords = new TreeSet<String>();
        
        List<String> lines = IOUtils.readLines(trainPath);
        for(String line : lines){
            String[] items = line.split("\t");
            // Words come only from the tokenized columns, lowercased and split on whitespace, and
            // the set keeps each one once.
            corpusWords.addAll(Arrays.asList(items[1].toLowerCase().split("\\s+")));
            corpusWords.addAll(Arrays.asList(items[2].toLowerCase().split("\\s+")));
        }
        
        System.out.println("Number of words in the training corpus: " + corpusWords.size());
        
        String outPath = "/gpfs/dcc01/n17/someuser1/sentence_match/company_rating/glove_wordvec_crop.bin";
        String wordVecPath = "/u/someuser/someuser1/wordvec/glove.42B.300d.txt.gz";
        String wordVecType = "glove";
        
        System.out.print("Loading word vector ... ");
        WordVectorAligner wordvec = new WordVectorAligner(wordVecPath, wordVecType);
        System.out.print(wordvec.getWordSize());
        System.out.println(" DONE!");
        
        WordVectorCrop.crop_to_bin_file(wordvec, corpusWords, outPath);
        System.out.println(" DONE!");
    }
    
    public static void collectAllWords() throws IOException{
        String trainPath = "/gpfs/dcc01/n17/someuser1/sentence_match/company_rating/CombinedCompanyRatings.tsv";
        String outPath = "/gpfs/dcc01/n17/someuser1/sentence_match/company_rating/vocab.txt";
        
        Set<String> corpusWords = new TreeSet<String>();
        
        List<String> lines = IOUtils.readLines(trainPath);
        for(String line : lines){
            String[] items = line.split("\t");
            corpusWords.addAll(Arrays.asList(items[1].toLowerCase().split("\\s+")));
            corpusWords.addAll(Arrays.asList(items[2].toLowerCase().split("\\s+")));
        }
        
        System.out.println("Number of words in the training corpus: " + corpusWords.size());
        
        BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outPath);
        
        // Iterating the TreeSet writes the vocabulary in sorted order without duplicates.
        for(String word: corpusWords)
            outFile.write(word+ "\n");
        
        outFile.close();
    }
    
    /**
     * train: 2403 dev: 300 test: 300
     * @throws IOException 
     */
    public static void splitDataSet() throws IOException{
        String inPath = "/gpfs/dcc01/n17/someuser1/sentence_match/company_rating/CombinedCompanyRatings.tsv";
        // The whole file is loaded, and the fixed ranges below need at least 3003 lines. Any lines
        // past index 3002 are left out of every split.
        List<String> allLines = IOUtils.readLines(inPath);
        
        String trainPath= "/gpfs/dcc01/n17/someuser1/sentence_match/company_rating/train.tsv";
        BufferedWriter trainOutFile = IOUtils.build_UTF8_OutputStream(trainPath);
        // Indices 0 to 2402 go to train, 2403 to 2702 to dev and 2703 to 3002 to test. The ranges
        // are contiguous and do not overlap, so the split keeps the input order.
        for(int i=0; i<2403; i++){
            trainOutFile.write(allLines.get(i) + "\n");
        }
        trainOutFile.close();
        
        String devPath= "/gpfs/dcc01/n17/someuser1/sentence_match/company_rating/dev.tsv";
        BufferedWriter devOutFile = IOUtils.build_UTF8_OutputStream(devPath);
        for(int i=2403; i<2703; i++){
            devOutFile.write(allLines.get(i) + "\n");
        }
        devOutFile.close();
        
        String testPath= "/gpfs/dcc01/n17/someuser1/sentence_match/company_rating/test.tsv";
        BufferedWriter testOutFile = IOUtils.build_UTF8_OutputStream(testPath);
        for(int i=2703; i<3003; i++){
            testOutFile.write(allLines.get(i) + "\n");
        }
        testOutFile.close();
    }

    public static void main(String[] args) throws IOException{
        
        splitDataSet();
        System.out.println("DONE!");
    }

}
