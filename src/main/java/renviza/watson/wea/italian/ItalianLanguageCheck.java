/*
 * Command-line helpers for Italian question data, each reading its own input and printing results
 * to standard output. One copies the first column of every CSV row after the first into a file.
 * One scores ranked class predictions as top-1, top-2 and top-3 accuracy. One measures how many
 * question words, and how many questions, fall outside a word vocabulary, then writes a count for
 * each unknown word to a fixed path; main runs only this vocabulary check.
 */
package renviza.watson.wea.italian;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import renviza.datastructure.Counter;
import renviza.util.CSVUtils;
import renviza.util.IOUtils;

public class ItalianLanguageCheck {
    /**
     * Row zero of the input is skipped, and every later row must parse to at least one item, since
     * column 0 is read without a size check.
     */
    public static void extract_questions(String inpath, String outpath) throws IOException {
        List<String> lines = IOUtils.readLines(inpath);
        BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outpath);
        for (int i=1; i<lines.size(); i++){
            String line = lines.get(i);
            List<String> items = CSVUtils.parseOneLine(line);
            String question = items.get(0);
            outFile.write(question + "\n");
        }
        outFile.close();
    }

    public static void evaluate(String inpath) throws IOException {
        List<String> lines = IOUtils.readLines(inpath);
        int total = lines.size() - 1;

        // Counts are cumulative: a match at rank k also counts for every larger k. With four
        // scored rows where one matches first and one matches second, correct1 is 1 and correct2
        // and correct3 are 2, giving 25.00, 50.00 and 50.00.
        int correct1 = 0, correct2 = 0, correct3 = 0;
        for (int i=1; i<lines.size(); i++){
            String line = lines.get(i);
            List<String> items = CSVUtils.parseOneLine(line);
            // Rows with fewer than seven items are printed and not scored, but they still count in
            // total, so they lower every percentage.
            if (items.size() < 7){
                System.out.println(line);
            }else {
                // Column 1 holds the expected label and columns 2, 4 and 6 hold the first three
                // ranked labels; columns 3 and 5 are not read.
                String expectedClass = items.get(1);
                String firstClass = items.get(2);
                String secondClass = items.get(4);
                String thirdClass = items.get(6);

                if (expectedClass.equals(firstClass)){
                    correct1++;
                    correct2++;
                    correct3++;
                }
                else if (expectedClass.equals(secondClass)){
                    correct2++;
                    correct3++;
                }else if (expectedClass.equals(thirdClass)){
                    correct3++;
                }
            }
        }

        double acc1 = ((double)correct1)/total*100, acc2 = ((double)correct2)/total*100, acc3 = ((double)correct3)/total*100;
        System.out.println("top-1: " + String.format("%.2f", acc1));
        System.out.println("top-2: " + String.format("%.2f", acc2));
        System.out.println("top-3: " + String.format("%.2f", acc3));

    }

    public static void unknownRatio() throws IOException {
        String inpath = "/5mb/e/qaRanker01/it/data20160620/GT_170616_noQM_ansi_new.csv.fix.questions.clean";
        String vocpath = "/5mb/e/qaRanker01/it/word2vec/crop_model/faux.token.vocabs";
        String outpath;
        String[] words;
        boolean hasUnknowns;
        Counter<String> unknownWordsCounter = new Counter<>();

        //load questions
        List<String> questions = IOUtils.readLines(inpath);

        //load vocabs
        List<String> vocabEntries = IOUtils.readLines(vocpath);
        Set<String> vocab = new TreeSet<>();
        for (String entry: vocabEntries){
            // Only the first whitespace-separated field of each vocabulary line is kept, so any
            // trailing fields on that line are ignored.
            vocab.add(entry.split("\\s+")[0]);
        }

        //analyze
        int totalQuestion = questions.size(), totalWords = 0, unknownQuestion = 0, unknownWords = 0;

        for (String question: questions){
            // Tokens are lowercased before lookup, so vocabulary entries must be lowercase to
            // match.
            words = question.toLowerCase().split("\\s+");
            totalWords += words.length;
            hasUnknowns = false;
            for (String lowercaseToken: words){
                // Every occurrence counts, so a word repeated three times adds three to
                // unknownWords and to its counter entry, while its question counts once however
                // many unknown words it holds.
                if (!vocab.contains(lowercaseToken)){
                    System.out.println(lowercaseToken);
                    unknownWordsCounter.add(lowercaseToken);
                    unknownWords++;
                    hasUnknowns = true;
                }
            }
            if (hasUnknowns){
                unknownQuestion++;
            }
        }
        // Both ratios are percentages; for example, 15 unknown out of 300 words prints word level:
        // 15/300=5.00.
        double wordratio = ((double)unknownWords)/totalWords*100, sentratio = ((double)unknownQuestion)/totalQuestion*100;
        System.out.println(String.format("word level: %d/%d=%.2f", unknownWords, totalWords, wordratio));
        System.out.println(String.format("sentence level: %d/%d=%.2f", unknownQuestion, totalQuestion, sentratio));
        outpath = "/5mb/e/qaRanker01/it/data20160620/unknown_words.txt";
        BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outpath);
        outFile.write(unknownWordsCounter.toString());
        outFile.close();

    }

    public static void main(String[] args) throws IOException {
        unknownRatio();
        System.out.println("DONE!");
    }
}
