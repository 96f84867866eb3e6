/*
 * Counts whitespace-separated tokens across every file listed in a file-of-files, skipping lines
 * that start with "<". One shared Counter is passed into processOneFile for each listed file, so
 * totals accumulate across files. main then copies the words seen at least ten times into two
 * parallel lists, sorts them together and writes one word-tab-count line for each.
 */
package renviza.watson.wea.japanese;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import renviza.datastructure.Counter;
import renviza.datastructure.SortAlgorithm;
import renviza.util.IOUtils;

public class CalculateWordFrequency {
    public static void processOneFile(String inpath, Counter<String> counter) throws IOException {
        String line;
        BufferedReader inFile = IOUtils.build_UTF8_InputStream(inpath);
        line = "";
        while ((line = inFile.readLine())!=null){
            // Lines starting with "<" contribute no words.
            if (line.startsWith("<")){
                continue;
            }
            String[] words = line.split("\\s+");
            for (String word: words){
                counter.add(word);
            }
        }
        inFile.close();
    }
    public static Counter<String> calculateFrequence(String fofPath) throws IOException {
        List<String> files = IOUtils.readLines(fofPath);
        Counter<String> counter = new Counter<>();
        for (String file: files){
            System.out.println(file);
            processOneFile(file, counter);
        }
        return counter;
    }

    public static void main(String[] args) throws IOException {
        String fofPath = "/5mb/e/qaRanker01/ja-jp/word2vec/parallel.tok.fof";

        Counter<String> counter = calculateFrequence(fofPath);
        List<String> words = new ArrayList<>();
        List<Double> scores = new ArrayList<>();
        double count;
        String word;
        for (String tmp: counter.keySet()){
            word = tmp;
            count = counter.getCount(word);
            // Words with a count below ten are dropped: a word seen 9 times is left out, while one
            // seen 10 times is kept.
            if (count < 10){
                continue;
            }
            words.add(word);
            scores.add(count);
        }

        // Both lists are handed to the sort together, and the write loop below reads them by the
        // same index.
        SortAlgorithm.BubbleSort(scores, words);

        String outPath = "/5mb/e/qaRanker01/ja-jp/IDF/ranklist";
        BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outPath);
        double score;
        for (int i=0; i<words.size(); i++){
            word = words.get(i);
            score = scores.get(i);
            outFile.write(word + "\t" + score + "\n");
        }
        outFile.close();
        System.out.println("DONE!");
    }
}
