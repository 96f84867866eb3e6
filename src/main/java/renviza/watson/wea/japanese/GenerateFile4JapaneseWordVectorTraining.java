/*
 * Builds Japanese word2vec training text in two forms. The character file holds every non-empty
 * line of the raw parallel, crawl and newswire files, with its characters separated by single
 * spaces. The token file appends the tokenized files of several corpora through one shared writer.
 * main builds only the character file, and toCharacters applies the same per-line transform as
 * that loop, without the trim and empty-line skip.
 */
package renviza.watson.wea.japanese;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import renviza.util.IOUtils;
import renviza.watson.wea.competition4.preprocess.GenerateFile4WordVectorTraining;

public class GenerateFile4JapaneseWordVectorTraining {
    /**
     * Lowercases the line, removes ASCII spaces, then puts one space between each remaining char,
     * so "Ab c" becomes "a b c"; tabs and other whitespace remain as chars.
     */
    public static String toCharacters(String line){
        String outline;
        line = line.toLowerCase();
        line = line.replace(" ", "");
        outline = "";
        for (int i = 0; i<line.length(); i++){
            outline += " " + line.charAt(i);
        }
        outline = outline.trim();
        return outline;
    }

    public static void generatedCharacterFile() throws IOException {
        String outpath, outline;

        List<String> foffiles = Arrays.asList(
                "/5mb/e/qaRanker01/ja-jp/parallelData/ja-jp.raw.fof",
                "/5mb/e/qaRanker01/ja-jp/crawlData/crawl.raw.fof",
                "/5mb/e/qaRanker01/ja-jp/newswireData/newswire.raw.fof"
        );
        outpath = "/5mb/e/qaRanker01/ja-jp/word2vec/japanese_train_character.txt";
        String line;
        BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outpath);
        BufferedReader inFile;
        for (String foffile: foffiles){
            System.out.println(foffile);
            // Each file-of-files is expanded into its listed files, and every listed file is
            // appended to the single output file in list order.
            List<String> filenames = IOUtils.readFOFFile(foffile);
            for (String filename: filenames){
                inFile = IOUtils.build_UTF8_InputStream(filename);
                line = "";
                while ((line = inFile.readLine()) != null){
                    line = line.trim();
                    // Blank and whitespace-only lines are dropped here, so the output has no empty
                    // lines.
                    if (line.isEmpty()){
                        continue;
                    }
                    line = line.toLowerCase();
                    line = line.replace(" ", "");
                    outline = "";
                    for (int i = 0; i<line.length(); i++){
                        outline += " " + line.charAt(i);
                    }
                    outline = outline.trim();
                    outFile.write(outline + "\n");
                }
                inFile.close();
            }
        }
        outFile.close();
    }

    public static void generateTokenFiles() throws IOException {
        String baseDir = "/5mb/e/qaRanker01/ja-jp/word2vec/";
        String outpath;

        // "questionset" appears ten times among the thirteen names, so its token files are written
        // ten times into the output, interleaved with one pass each of crawl, newswire and
        // parallel.
        List<String> names = Arrays.asList("questionset", "questionset", "crawl", "questionset", "questionset", "newswire", "questionset",
                "questionset","questionset", "parallel", "questionset", "questionset","questionset");
        outpath = baseDir + "japanese_train.txt";
        BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outpath);
        for (String name: names){
            String inpath = baseDir + name + ".tok.fof";
            System.out.println(inpath);
            // The shared writer is handed to each call and closed only after the last name, so all
            // files land in one japanese_train.txt.
            GenerateFile4WordVectorTraining.processFOFFile(inpath, outFile);
        }
        outFile.close();
    }

    public static void main(String[] args) throws IOException {
        generatedCharacterFile();

        System.out.println("DONE!");
    }
}
