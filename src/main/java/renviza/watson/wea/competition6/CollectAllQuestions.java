/*
 * Builds tab-separated sentence files for a learning-to-rank pipeline, reading and writing only at
 * fixed absolute paths. Each line has an ID, a text and a PAU ID list. Questions and PAUs are read
 * from tokenized XML and flattened one per line by normalizeString. The text is then filtered
 * against a stop-word set with clean_String and against a word-vector vocabulary with
 * clean_one_sentence. Other steps prefix lines with running indices, crop the word vectors to the
 * sentence vocabulary, rewrite ranklist files with indices in place of IDs, and cut long training
 * sentences into overlapping windows. Several steps read files that other steps write.
 */
package renviza.watson.wea.competition6;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicBoolean;

import renviza.threads.WorkQueue;
import renviza.util.IOUtils;
import renviza.util.NumUtils;
import renviza.util.StrUtils;
import renviza.watson.WordVectorAligner;
import renviza.watson.wea.common.ExternalResourceReader;
import renviza.watson.wea.common.NewXmlIOUtils2SupportDependency;
import renviza.watson.wea.common.WEAPAU;
import renviza.watson.wea.common.WEAQuestion;
import renviza.watson.wea.common.WordVectorCrop;

public class CollectAllQuestions {
    public static String normalizeString(String inString) {
        // Tabs become spaces so the text cannot add columns to the tab-separated output. Sentence
        // delimiter tags also become spaces, and the long dash rule is deleted outright.
        return StrUtils.concatenate(inString)
                .toLowerCase()
                .replace("\t"," ")
                .replace("<sentdelimiter>"," ")
                .replace("--------------------------------------------------------------------------------","");

    }

    /**
     * Writes one line per question from both training files, then one line per PAU. A PAU line
     * uses its title plus content as the text and its own ID inside brackets as the third column.
     */
    public static void collect_all_train_data() throws IOException {
        String outpath = "/5mb/e/qaRanker01/competition6/data_6_1/learn2rank/train.sentences";
        BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outpath);

        System.out.print("Reading training questions ... ");
        String index_train_path = "/5mb/e/qaRanker01/competition6/data_6_1/tok/clean/index_train.raw.xml.tok.clean";
        String other_train_path = "/5mb/e/qaRanker01/competition6/data_6_1/tok/clean/other_train.raw.xml.tok.clean";
        List<WEAQuestion> questions  = new ArrayList<>();
        questions.addAll(QuestionsFileProcess.readQuestionFromRawFile(index_train_path,null));
        questions.addAll(QuestionsFileProcess.readQuestionFromRawFile(other_train_path,null));
        System.out.println("DONE!");

        for(WEAQuestion question : questions) {
            String outline = question.getQID() + "\t" +
                    normalizeString(question.getQuestionText()) + "\t" +
                    question.getPAUTIDs();
            outFile.write(outline + "\n");
        }

        System.out.print("Reading PAUs ... ");
        String inPAUPath = "/5mb/e/qaRanker01/competition6/data_6_1/tok/clean/PAUs.xml.tok.clean";
        Map<String,WEAPAU> PAUs = NewXmlIOUtils2SupportDependency.readPAUsFromRawFile(inPAUPath);
        for(String PAUTID : PAUs.keySet()) {
            WEAPAU PAU = PAUs.get(PAUTID);
            // The "from-" prefix marks lines made from PAUs rather than questions; averageLength
            // skips lines by this prefix.
            String QID = "from-" + PAU.getPAUTID();
            String questionText = normalizeString(PAU.getTitle() + " " + PAU.getContent());
            String PAUTIDs = "["+PAU.getPAUTID() + "]";

            String outline = QID + "\t" + questionText + "\t" + PAUTIDs;
            outFile.write(outline + "\n");
        }

        outFile.close();
    }

    /**
     * Splits on runs of whitespace, drops every token found in the set (exact, case-sensitive
     * match), and joins the rest with single spaces. For example, "the cat sat" with {"the"} gives
     * "cat sat". Leading whitespace yields an empty first token, which the final trim removes. If
     * every word is dropped, the result is "".
     */
    public static String clean_String (String inString, Set<String> ignoreWordsSet) throws IOException {
        String[] words = inString.split("\\s+");

        String outString = "";
        for(String word : words) {
            if(ignoreWordsSet.contains(word))
                continue;
            outString += " " + word;
        }

        return outString.trim();
    }

    /**
     * Prints sentence and token statistics for dev.sentences after stop-word removal, counting
     * only lines whose ID does not start with "from". Each line needs at least two tab-separated
     * columns, or items[1] throws.
     */
    public static void averageLength() throws IOException {
        String funtionalWordPath = "/5mb/e/qaRanker01/competition6/en.spont";
        Set<String> ignoreWordsSet = ExternalResourceReader.readStopWordsSet(funtionalWordPath);

        String inpath = "/5mb/e/qaRanker01/competition6/data_6_1/learn2rank/dev.sentences";
        BufferedReader inFile = IOUtils.build_UTF8_InputStream(inpath);

        int total_sent = 0;
        int total_tok = 0;

        int max_len = 0;
        int min_len = Integer.MAX_VALUE;

        String line = "";
        while((line = inFile.readLine()) != null) {
            if(line.startsWith("from"))
                continue;
            String[] items =line.split("\t");
            String sent = items[1];
            sent = clean_String(sent, ignoreWordsSet);
            // Java splits "" into one empty token, so a sentence left empty by cleaning still
            // counts as length 1, never 0.
            int cur_tok = sent.split("\\s+").length;

            total_sent ++ ;
            total_tok += cur_tok;

            if(cur_tok < min_len)
                min_len = cur_tok;
            if(cur_tok > max_len)
                max_len = cur_tok;
        }
        inFile.close();
        // With no counted lines this divides 0 by 0 and prints NaN, and min len stays
        // Integer.MAX_VALUE.
        double average = (double)total_tok / total_sent;

        System.out.println("total sent: " + total_sent);
        System.out.println("total tok: " + total_tok);
        System.out.println("max len: " + max_len);
        System.out.println("min len: " + min_len);
        System.out.println("Average: " + average);
    }

    /**
     * Rewrites dev.sentences with stop words removed and leaves the ID and PAU columns as they
     * were. split drops trailing empty strings, so a line with an empty third column has only two
     * items and items[2] throws.
     */
    public static void remove_stop_words() throws IOException {
        String funtionalWordPath = "/5mb/e/qaRanker01/competition6/en.spont";
        Set<String> ignoreWordsSet = ExternalResourceReader.readStopWordsSet(funtionalWordPath);

        String inpath = "/5mb/e/qaRanker01/competition6/data_6_1/learn2rank/dev.sentences";
        String outpath = "/5mb/e/qaRanker01/competition6/data_6_1/learn2rank/clean";
        BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outpath);
        BufferedReader inFile = IOUtils.build_UTF8_InputStream(inpath);

        String line = "";
        while((line = inFile.readLine()) != null) {
            String[] items = line.split("\t");
            String QID = items[0];
            String sent = items[1];
            String PAUTIDs = items[2];

            sent = clean_String(sent, ignoreWordsSet);

            outFile.write(QID + "\t" + sent + "\t" + PAUTIDs + "\n");
        }
        inFile.close();
        outFile.close();
    }

    /**
     * Keeps only words the vector model contains, preserving their order and duplicates. Using
     * null instead of "" for the first kept word avoids a leading space.
     */
    public static String clean_one_sentence(String inString, WordVectorAligner wordvec) {

        String[] words = inString.split("\\s+");

        String outString = null;
        for(String word : words) {
            if(!wordvec.containWord(word))
                continue;
            if(outString == null)
                outString = word;
            else
                outString += " " + word;
        }

        // Returns an empty string when no word is in the vocabulary.
        return outString == null ? "" : outString;
    }
    /**
     * Applies both filters to the text column of every line: stop words first, then words missing
     * from the vector model. IDs and PAU lists are copied through unchanged.
     */
    public static void clean (String inpath,
                              String outpath,
                              WordVectorAligner wordvec,
                              Set<String> ignoreWordsSet) throws IOException {

        BufferedReader inFile = IOUtils.build_UTF8_InputStream(inpath);
        BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outpath);

        String line = "";
        while((line = inFile.readLine()) != null) {
            String[] items = line.split("\t");
            String QID = items[0];
            String sentence = items[1];
            String PAUTIDs = items[2];

            sentence = clean_String(sentence, ignoreWordsSet);

            sentence = clean_one_sentence(sentence, wordvec);

            outFile.write(QID + "\t" + sentence + "\t" + PAUTIDs + "\n");
        }
        inFile.close();
        outFile.close();
    }
    /**
     * Loads the model once and reuses it for the train, dev and test files. It reads the cropped
     * file that crop_wordvec_by_sentences writes, so that step has to have run first.
     */
    public static void clean_sentences_with_word_vector_stop_list  ()  throws IOException {
        String wordVecPath = "/5mb/e/qaRanker01/competition6/word2vec/crop_wordvec_comp6_50.bin";
        String wordVecType = "word2vec";

        System.out.print("Loading word vector ... ");
        WordVectorAligner wordvec = new WordVectorAligner(wordVecPath,wordVecType);
        System.out.print(wordvec.getWordSize());
        System.out.println(" DONE!");

        String funtionalWordPath = "/5mb/e/qaRanker01/competition6/en.spont";
        Set<String> ignoreWordsSet = ExternalResourceReader.readStopWordsSet(funtionalWordPath);

        String trainInPath = "/5mb/e/qaRanker01/competition6/data_6_1/learn2rank/train.sentences";
        String trainOutPath = "/5mb/e/qaRanker01/competition6/data_6_1/learn2rank/train.sentences.clean";
        clean(trainInPath,trainOutPath,wordvec,ignoreWordsSet);

        String devInPath = "/5mb/e/qaRanker01/competition6/data_6_1/learn2rank/dev.sentences";
        String devOutPath = "/5mb/e/qaRanker01/competition6/data_6_1/learn2rank/dev.sentences.clean";
        clean(devInPath,devOutPath,wordvec,ignoreWordsSet);

        String testInPath = "/5mb/e/qaRanker01/competition6/data_6_1/learn2rank/test.sentences";
        String testOutPath = "/5mb/e/qaRanker01/competition6/data_6_1/learn2rank/test.sentences.clean";
        clean(testInPath,testOutPath,wordvec,ignoreWordsSet);
    }

    /**
     * Filters all.sentences by vector vocabulary only, with no stop-word list, using the full
     * vector file rather than the cropped one.
     */
    public static void clean_sentences_with_word_vector_bak() throws IOException {
        String sentencesPath = "/5mb/e/qaRanker01/competition6/data_6_1/learn2rank/all.sentences";
        String outPath = "/5mb/e/qaRanker01/competition6/data_6_1/learn2rank/all.sentences.clean";
        String wordVecPath = "/5mb/e/qaRanker01/competition6/word2vec/english_comp6_vectors_300.bin";
        String wordVecType = "word2vec";

        System.out.print("Loading word vector ... ");
        WordVectorAligner wordvec = new WordVectorAligner(wordVecPath,wordVecType);
        System.out.print(wordvec.getWordSize());
        System.out.println(" DONE!");

        BufferedReader inFile = IOUtils.build_UTF8_InputStream(sentencesPath);
        BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outPath);

        String line = "";
        while((line = inFile.readLine()) != null) {
            String[] items = line.split("\t");
            String QID = items[0];
            String sentence = items[1];
            String PAUTIDs = items[2];

            sentence = clean_one_sentence(sentence,wordvec);

            outFile.write(QID + "\t" + sentence + "\t" + PAUTIDs + "\n");
        }
        inFile.close();
        outFile.close();
    }

    /**
     * Reads entire.sentence, which has four columns (index, ID, text, PAU list), and collects
     * every distinct token of the text column. WordVectorCrop then writes only those words from
     * the vector file to a smaller binary file. TreeSet removes duplicates and keeps the
     * vocabulary sorted.
     */
    public static void crop_wordvec_by_sentences() throws IOException {
        System.out.print("Collecting vocabulary ... ");
        String sentencesPath = "/5mb/e/qaRanker01/competition6/data_6_1/learn2rank/entire.sentence";
        BufferedReader inFile = IOUtils.build_UTF8_InputStream(sentencesPath);

        Set<String> vocab = new TreeSet<>();
        String line = "";
        while((line = inFile.readLine())!= null) {
            String[] items = line.split("\t");
            String index = items[0];
            String QID = items[1];
            String sentence = items[2];
            String PAUTIDs = items[3];
            String[] words = sentence.split("\\s+");
            for(String word : words)
                vocab.add(word);
        }
        inFile.close();
        System.out.println(vocab.size() + " DONE!");

        String wordVecPath = "/5mb/e/qaRanker01/competition6/word2vec/english_comp6_vectors_50.bin";
        String wordVecType = "word2vec";
        System.out.print("Loading word vector ... ");
        WordVectorAligner wordvec = new WordVectorAligner(wordVecPath,wordVecType);
        System.out.print(wordvec.getWordSize());
        System.out.println(" DONE!");

        String outPath = "/5mb/e/qaRanker01/competition6/word2vec/crop_wordvec_comp6_50.bin";
        WordVectorCrop.crop_to_bin_file(wordvec,vocab, outPath);
    }

    /**
     * Writes dev.sentences from the dev XML in the same three-column format collect_all_train_data
     * uses.
     */
    public static void clean_test_data() throws IOException {
        String outpath = "/5mb/e/qaRanker01/competition6/data_6_1/learn2rank/dev.sentences";
        BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outpath);

        System.out.print("Reading training questions ... ");
        String devPath = "/5mb/e/qaRanker01/competition6/data_6_1/tok/clean/dev.tok.xml";
        List<WEAQuestion> questions = NewXmlIOUtils2SupportDependency.readQuestionFromRawFile(devPath, null);
        System.out.println("DONE!");

        for(WEAQuestion question : questions) {
            String outline = question.getQID() + "\t" +
                    normalizeString(question.getQuestionText()) + "\t" +
                    question.getPAUTIDs();
            outFile.write(outline + "\n");
        }
        outFile.close();
    }

    /**
     * Joins the cleaned training file, the dev file and the test file in that order. It prefixes
     * each line with a 0-based running index across all three. For example, if the first file has
     * 10 lines, the first dev line gets index 10.
     */
    public static void combine_train_dev_test() throws IOException {

        String trainPath = "/5mb/e/qaRanker01/competition6/data_6_1/learn2rank/all.sentences.clean";
        String devPath = "/5mb/e/qaRanker01/competition6/data_6_1/learn2rank/dev.sentences";
        String testPath = "/5mb/e/qaRanker01/competition6/data_6_1/learn2rank/test.sentences";
        List<String> lines = new ArrayList<>();
        lines.addAll(IOUtils.readLines(trainPath));
        lines.addAll(IOUtils.readLines(devPath));
        lines.addAll(IOUtils.readLines(testPath));

        String outPath = "/5mb/e/qaRanker01/competition6/data_6_1/learn2rank/entire";
        BufferedWriter outFile  = IOUtils.build_UTF8_OutputStream(outPath);

        for (int i=0;i<lines.size();i++) {
            String line = lines.get(i);
            outFile.write(i + "\t" + line + "\n");
        }
        outFile.close();
    }

    /**
     * Maps each ID in entire.sentence to its index column, then rewrites every ranklist file so it
     * refers to sentences by index. When an ID occurs twice, the later line's index wins.
     */
    public static void replace_ID_with_index() throws IOException {
        String sentencePath = "/5mb/e/qaRanker01/competition6/data_6_1/learn2rank/entire.sentence";
        List<String> allSentences = IOUtils.readLines(sentencePath);

        final Map<String,String> ID_index_map = new TreeMap<>();

        for(String sentence : allSentences) {
            String[] items = sentence.split("\t");
            String index = items[0];
            String ID = items[1];
            String text = items[2];
            String PAUTIDs = items[3];

            ID_index_map.put(ID,index);
        }

        List<String> allPaths = new ArrayList<>();
        final String inDirPath = "/5mb/e/qaRanker01/competition6/data_6_1/learn2rank/ranklist/";
        final String outDirPath = "/5mb/e/qaRanker01/competition6/data_6_1/learn2rank/ranklist_clean/";
        File inDir = new File (inDirPath);
        // list() returns null when the path is not a readable directory, and the loop below then
        // throws. Only names containing "ranklist" are processed.
        String[] filenames = inDir.list();
        for(int i=0;i<filenames.length;i++) {
            String filename = filenames[i];
            if(filename.contains("ranklist"))
                allPaths.add(filename);
        }

        // The map is fully built before any task is queued, and tasks only read it, so all threads
        // share it without copying.
        int numThreads = Runtime.getRuntime().availableProcessors();
        WorkQueue wq = new WorkQueue(numThreads);
        // run() cannot throw the checked IOException, so a task sets this flag instead. The flag
        // is checked once after finishWork, and a single exception reports that any file failed.
        final AtomicBoolean failed = new AtomicBoolean(false);

        for(final String filename : allPaths) {
            final String inpath = inDirPath + filename;
            final String outpath = outDirPath + filename;
            wq.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        BufferedReader inFile = IOUtils.build_UTF8_InputStream(inpath);
                        BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outpath);

                        String line = "";
                        while((line = inFile.readLine()) != null) {
                            String outLine = "";

                            // empty lines are kept as empty lines in the output
                            if(!line.equals("")) {
                                // A tab line reads as polarity then ID and is written as index
                                // then polarity, which swaps the column order. A line with no tab
                                // is taken as a bare ID.
                                if(line.contains("\t")) {
                                    String[] items = line.split("\t");
                                    String plarity = items[0];
                                    String QID = items[1];

                                    String index = ID_index_map.get(QID);
                                    outLine = index + "\t" + plarity;
                                } else {
                                    String ID = line;
                                    // An ID missing from the map gives null, which the string
                                    // concatenation writes as the text "null".
                                    outLine = ID_index_map.get(ID);
                                }
                            }

                            outFile.write(outLine + "\n");
                        }

                        inFile.close();
                        outFile.close();
                    } catch (IOException e) {
                        failed.set(true);
                        e.printStackTrace();
                    }

                }
            });
        }
        wq.finishWork();
        if(failed.get())
            throw new IOException("Failed to convert one or more ranklist files");

    }

    public static void split_train_set_into_short_sentences() throws IOException {
        final int max_length = 100;
        // Windows of 100 words advance by 50, so consecutive windows overlap by half.
        final int move_step = max_length / 2;

        String inpath = "/5mb/e/qaRanker01/competition6/data_6_1/learn2rank/train.sentences.clean";
        String outpath = "/5mb/e/qaRanker01/competition6/data_6_1/learn2rank/train.sentence.clean.split";
        BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outpath);
        BufferedReader inFile = IOUtils.build_UTF8_InputStream(inpath);

        String line = "";
        int index = 0;
        while((line = inFile.readLine()) != null) {
            String[] items = line.split("\t");
            String QID = items[0];
            String sent = items[1];
            String PAUTIDs = items[2];

            String[] words = sent.split("\\s+");
            int length = words.length;
            // The window count comes from NumUtils.upperBound of length / 50. For 130 words,
            // window 0 covers words 0–99 and window 1 covers words 50–129. Window 2 starts at word
            // 100 and is cut off at the end of the sentence.
            int sent_num = NumUtils.upperBound((float)length / move_step);

            for(int i=0;i<sent_num;i++) {
                int start = i * move_step;
                int end = start + max_length;
                // Clamping end stops the last windows from reading past the word array. A window
                // whose start is at or past length writes empty text.
                if(end > length)
                    end = length;

                String cur_text = "";
                for(int j=start;j<end;j++){
                    cur_text += " " + words[j];
                }
                // Each window gets its own running index and the original ID with "-split-" and
                // the window number appended. Every window keeps the full PAU list.
                outFile.write(index + "\t" + QID + "-split-"+i+"\t" + cur_text.trim() + "\t" + PAUTIDs + "\n");
                index++;
            }
        }
        inFile.close();
        outFile.close();
    }

    /**
     * Runs only the splitting step; the other steps are run by changing this call.
     */
    public static void main(String[] args) throws IOException {
        split_train_set_into_short_sentences();
        System.out.println("DONE!");
    }
}
