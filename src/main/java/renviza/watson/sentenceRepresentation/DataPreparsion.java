/*
 * Prepares data for training sentence vectors. It can filter sentences by length into an
 * unsupervised corpus, and merge several corpora into one lowercased file with "<s>" and "</s>"
 * around each line. It then crops a binary word-vector file down to words that occur in a cleaned
 * corpus, have a vector and appear in a frequency list. The methods share no state; they are
 * linked only by the files one writes and another reads. main runs only cropWord2Vec, so its input
 * files must come from earlier runs.
 */
package renviza.watson.sentenceRepresentation;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import renviza.util.ArrayUtils;
import renviza.util.IOUtils;
import renviza.util.StrUtils;
import renviza.watson.WordVectorAligner;
import renviza.watson.wea.common.WordVectorCrop;

public class DataPreparsion
{
        /**
         * Collect unsupervised data for training sentence vector
         * 
         * @param inpath, inpath containing source sentences
         * @param outpath, outpath containing collected unsupervised data
         * @param num, the number of preprocessed sentences needed
         * @throws IOException
         */
        public static void collectUnsupervisedData(String inpath, String outpath, int num) throws IOException
        {
                // The length limits are inclusive token counts. Lines of 20 to 40
                // whitespace-separated tokens pass.
                int maxLen = 40;
                int minLen = 20;
                
                BufferedReader inFile = IOUtils.build_UTF8_InputStream(inpath);
                BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outpath);
                String line = "";
                int i=0;
                while ((line = inFile.readLine())!=null)
                {
                        // Any line containing the "<fffa>" marker is skipped before its length is
                        // checked.
                        if (line.contains("<fffa>"))
                                continue;
                        // Length is measured before removeSIREClassLabel runs, so the limits apply
                        // to the line as read.
                        int len = line.split("\\s+").length;
                        if (len<minLen || len>maxLen)
                                continue;
                        
                        line = StrUtils.removeSIREClassLabel(line);
                        i++;
                        outFile.write(line + "\n");
                        // i counts only written lines, so reading stops once num of them have been
                        // written. If num is 0 or negative, the first accepted line is still
                        // written before the break.
                        if (i>=num)
                                break;
                }
                inFile.close();
                outFile.close();
        }
        
        /**
         * Merges the listed files into one output in list order. Each input is closed in its own
         * finally block, and the output is closed in the outer one.
         */
        public static void combineAllFiles() throws IOException
        {
                String outpath = "/nls/p/1193/ws/ws/watson/wea_data/sentenceClassify/word2vec/sentence.all.en";
                List<String> pathes = new ArrayList<String>();
                pathes.add("/nls/p/1193/ws/ws/watson/wea_data/sentenceClassify/word2vec/sentence.en");
                pathes.add("/nls/p/1193/ws/ws/watson/wea_data/sentenceClassify/data/CR/CR.neg");
                pathes.add("/nls/p/1193/ws/ws/watson/wea_data/sentenceClassify/data/CR/CR.pos");
                pathes.add("/nls/p/1193/ws/ws/watson/wea_data/sentenceClassify/data/MPQA/MPQA.neg");
                pathes.add("/nls/p/1193/ws/ws/watson/wea_data/sentenceClassify/data/MPQA/MPQA.pos");
                pathes.add("/nls/p/1193/ws/ws/watson/wea_data/sentenceClassify/data/MR/MR.neg");
                pathes.add("/nls/p/1193/ws/ws/watson/wea_data/sentenceClassify/data/MR/MR.pos");
                pathes.add("/nls/p/1193/ws/ws/watson/wea_data/sentenceClassify/data/SUBJ/SUBJ.neg");
                pathes.add("/nls/p/1193/ws/ws/watson/wea_data/sentenceClassify/data/SUBJ/SUBJ.pos");
                pathes.add("/nls/p/1193/ws/ws/watson/wea_data/sentenceClassify/data/QuestionType/train.questionType");
                pathes.add("/nls/p/1193/ws/ws/watson/wea_data/sentenceClassify/data/QuestionType/dev.questionType");
                pathes.add("/nls/p/1193/ws/ws/watson/wea_data/sentenceClassify/data/QuestionType/test.questionType");
                

                BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outpath);
                try
                {
                for (String path : pathes)
                {
                        BufferedReader inFile = IOUtils.build_UTF8_InputStream(path);
                        try
                        {
                        String line = "";
                        while ((line = inFile.readLine())!=null)
                        {
                                // Lines containing a tab, as in the label/question files, keep
                                // only the text after the first tab.
                                if (line.contains("\t"))
                                        line = line.split("\t")[1];
                                // A line that already starts with "<s>" is written unchanged,
                                // without trimming or lowercasing. Any other line is trimmed,
                                // lowercased and wrapped: " What Is It " becomes "<s> what is it
                                // </s>".
                                if (!line.startsWith("<s>"))
                                {
                                        line = "<s> " + line.trim().toLowerCase() + " </s>";
                                }
                                outFile.write(line + "\n");
                        }
                        }
                        finally
                        {
                                inFile.close();
                        }
                }
                }
                finally
                {
                        outFile.close();
                }
        }
        
        
        /**
         * Each line must hold a word and an integer count separated by whitespace. A non-integer
         * count throws NumberFormatException, and a missing count throws
         * ArrayIndexOutOfBoundsException. If a word repeats, the later line wins.
         */
        public static Map<String, Integer> loadWordFreq(String inpath) throws IOException
        {
                Map<String, Integer> word_count_map = new TreeMap<String, Integer>();
                BufferedReader inFile = IOUtils.build_UTF8_InputStream(inpath);
                String line = "";
                while ((line = inFile.readLine())!=null)
                {
                        String[] items = line.split("\\s+");
                        word_count_map.put(items[0], Integer.valueOf(items[1]));
                }
                inFile.close();
                return word_count_map;
        }
        
        /**
         * The vocabulary comes from a cleaned corpus file, not the sentence.all.en file written by
         * combineAllFiles.
         */
        public static void cropWord2Vec() throws IOException
        {
                String inpath = "/nls/p/1193/ws/ws/watson/wea_data/sentenceClassify/word2vec/sentence.all.clean.en";
                Set<String> vocab = WordVectorCrop.collectVocab(inpath);
                
                String wordVecPath = "/nls/p/1193/ws/ws/watson/wea_data/competition4/preprocessed/word2vec/WEA_english_vectors_300.bin";
                String wordVecType = "word2vec";
                System.out.print("Loading word vector ... ");
                WordVectorAligner wordvec = new WordVectorAligner(wordVecPath, wordVecType);
                System.out.println(wordvec.getWordSize());
                System.out.println("DONE!");
                
                String wordFreqPath = "/nls/p/1224/ws/ab/english.voc.freq.10";
                Map<String, Integer> word_count_map = loadWordFreq(wordFreqPath);
                
                Set<String> newVocab = new TreeSet<String>();
                // A word is kept only if it has a vector and also appears in the frequency list.
                // Words missing from either are dropped.
                for (String word : vocab)
                {
                        if (!wordvec.containWord(word))
                                continue;
                        if (!word_count_map.containsKey(word))
                                continue;
                        newVocab.add(word);
                }
                
                String vecOutPath = "/nls/p/1193/ws/ws/watson/wea_data/sentenceClassify/word2vec/en.wordvec.cropped";
                String wordFreqOutPath = "/nls/p/1193/ws/ws/watson/wea_data/sentenceClassify/word2vec/en.freq.cropped";
                BufferedWriter vecOutFile = IOUtils.build_UTF8_OutputStream(vecOutPath);
                BufferedWriter wordFreqOutFile = IOUtils.build_UTF8_OutputStream(wordFreqOutPath);
                // The header line gives the word count and the vector dimension, followed by one
                // "word v1 v2 ..." line per kept word.
                vecOutFile.write(newVocab.size() + " " + wordvec.getDimension() + "\n");
                
                // Both files are written from the same sorted TreeSet, so line k of the vector
                // file and line k of the frequency file describe the same word.
                for (String word : newVocab)
                {
                        float[] wordVector = wordvec.getVector(word);
                        String line = ArrayUtils.floatArray2String(wordVector);
                        vecOutFile.write(word + " " + line + "\n");
                        wordFreqOutFile.write(word + "\t" + word_count_map.get(word) + "\n");
                }
                
                vecOutFile.close();
                wordFreqOutFile.close();
        }
        
        
        public static void main(String[] args) throws IOException 
        {
                cropWord2Vec();
                
                System.out.println("Done!");
        }

}
