/*
 * One-off static steps for a question and passage data pipeline, each with hard-coded paths: tab
 * files to XML, further tokenizing, splitting validation into dev and test halves, merging
 * training files, building and evaluating a Lucene index, filtering ranklists, cropping word
 * vectors and comparing question files. The steps are chained through files: build_lucene_index
 * reads the train questions written by combine_train_set and the dev questions written by
 * generate_dev_and_test_set, and crop_wordvec_for_allfiles reads the 150-length sub-documents that
 * build_lucene_index writes. So they must run in pipeline order, and main is edited to pick the
 * step to run.
 */
package renviza.watson.wea.competition6.com6_5;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import renviza.datastructure.Triple;
import renviza.util.IOUtils;
import renviza.util.NumUtils;
import renviza.watson.WordVectorAligner;
import renviza.watson.knn.UniformFormat;
import renviza.watson.wea.common.WordVectorCrop;
import renviza.watson.wea.competition6.CropWordVectorsComp6;
import renviza.watson.wea.competition6.DataPreprocessing6_2;
import renviza.watson.wea.competition6.DataProcessForCompetition6_3;
import renviza.watson.wea.competition6.Tokenizer4Comp6;

public class DataProcess {

    /**
     * The first line is the header. Each later line becomes one question element with one child
     * per non-empty heading column, and any columns beyond the headings are joined into answers.
     * For example, with headings id, question, topic and the line "q1\tWhat\tfoo\tA1\tA2", the
     * output is an id, a question and a topic element plus answers "A1 A2".
     */
    public static void tsv2xml_keep_all_fields(String inpath, String outpath, boolean isTrain) throws IOException {
        BufferedReader inFile = IOUtils.build_UTF8_InputStream(inpath);
        BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outpath);

        String line = inFile.readLine().trim();
        String[] headings = line.split("\t");

        // num counts data lines from 1 after the header, so the skip messages report that
        // position.
        int num = 0;
        while ((line = inFile.readLine()) != null) {
            num++;
            // The leading class leaves out tab (0x09), so an empty first field keeps its column.
            // The trailing class includes tab, so empty trailing fields are removed before
            // splitting.
            line = line.replaceAll("^[\\x00-\\x08\\x0A-\\x20]+|[\\x00-\\x20]+$", "");
            String[] items = line.split("\t");

            // Fewer fields than headings cannot be matched column by column, so the row is
            // reported and dropped.
            if (items.length < headings.length) {
                System.out.println("too short: " + num);
                continue;
            }
            // In training data a row with exactly the heading columns has no answer columns, so it
            // is dropped. With isTrain false the same row is kept without an answers element.
            if (isTrain && items.length == headings.length) {
                System.out.println("no answer: " + num);
                continue;
            }

            outFile.write("<question>\n");

            for (int i = 0; i < headings.length; ++i) {
                // Empty fields produce no element at all, not an empty one.
                if (items[i] == null || items[i].equals("")) {
                    continue;
                }

                // The id column is written inline on one line; every other column gets its opening
                // and closing tags on separate lines.
                if (headings[i].equals("id")) {
                    outFile.write("<id>" + items[i] + "</id>\n");
                } else {
                    outFile.write("<" + headings[i] + ">\n");
                    outFile.write(items[i] + "\n");
                    outFile.write("</" + headings[i] + ">\n");
                }
            }

            // Extra columns are concatenated with a leading space each, and trim removes the first
            // one.
            if (items.length > headings.length) {
                String outString = "";
                for (int i = headings.length; i < items.length; ++i) {
                    outString += " " + items[i];
                }
                outFile.write("<answers>" + outString.trim() + "</answers>\n");
            }

            outFile.write("</question>\n");
        }

        inFile.close();
        outFile.close();
    }

    /**
     * Runs the full-field converter over the four source tab files into the xml subdirectory,
     * adding ".xml" to each name.
     */
    public static void transform_tsv_to_xml_keep_all_files() throws IOException {
        String inBaseDir = "/5mb/e/qaRanker01/competition6/data_6_5/original/";
        String outBaseDir = "/5mb/e/qaRanker01/competition6/data_6_5/original/xml/";

        String cur_file_name = "w4s_6.5_index_train.tab";
        String inpath = inBaseDir + cur_file_name;
        String outpath = outBaseDir + cur_file_name + ".xml";
        boolean isTrain = true;
        tsv2xml_keep_all_fields(inpath, outpath, isTrain);

        cur_file_name = "w4s_6.5_other_train.tab";
        inpath = inBaseDir + cur_file_name;
        outpath = outBaseDir + cur_file_name + ".xml";
        isTrain = true;
        tsv2xml_keep_all_fields(inpath, outpath, isTrain);

        cur_file_name = "w4s_6.5_validation.tab";
        inpath = inBaseDir + cur_file_name;
        outpath = outBaseDir + cur_file_name + ".xml";
        // Validation is converted with isTrain true, so its rows without answers are dropped like
        // training rows. Only the public test file keeps them.
        isTrain = true;
        tsv2xml_keep_all_fields(inpath, outpath, isTrain);

        cur_file_name = "w4s_6.5_public_test.tab";
        inpath = inBaseDir + cur_file_name;
        outpath = outBaseDir + cur_file_name + ".xml";
        isTrain = false;
        tsv2xml_keep_all_fields(inpath, outpath, isTrain);
    }
    
    /**
     * Same four files and flags as above, but converted by DataPreprocessing6_2.tsv2xml into the
     * raw directory.
     */
    public static void transform_tsv_to_xml() throws IOException {
        String inBaseDir = "/5mb/e/qaRanker01/competition6/data_6_5/original/";
        String outBaseDir = "/5mb/e/qaRanker01/competition6/data_6_5/raw/";

        String cur_file_name = "w4s_6.5_index_train.tab";
        String inpath = inBaseDir + cur_file_name;
        String outpath = outBaseDir + cur_file_name + ".xml";
        boolean isTrain = true;
        DataPreprocessing6_2.tsv2xml(inpath, outpath, isTrain);

        cur_file_name = "w4s_6.5_other_train.tab";
        inpath = inBaseDir + cur_file_name;
        outpath = outBaseDir + cur_file_name + ".xml";
        isTrain = true;
        DataPreprocessing6_2.tsv2xml(inpath, outpath, isTrain);

        cur_file_name = "w4s_6.5_validation.tab";
        inpath = inBaseDir + cur_file_name;
        outpath = outBaseDir + cur_file_name + ".xml";
        isTrain = true;
        DataPreprocessing6_2.tsv2xml(inpath, outpath, isTrain);

        cur_file_name = "w4s_6.5_public_test.tab";
        inpath = inBaseDir + cur_file_name;
        outpath = outBaseDir + cur_file_name + ".xml";
        isTrain = false;
        DataPreprocessing6_2.tsv2xml(inpath, outpath, isTrain);
    }

    /**
     * Only names ending in ".clean" are tokenized. Each output keeps its file name in the further
     * subdirectory, so later steps look for names such as "w4s_6.5_validation.tab.xml.clean"
     * there.
     */
    public static void further_tokenize() throws IOException {
        String inDirPath = "/5mb/e/qaRanker01/competition6/data_6_5/tok";
        String outDirPath = "/5mb/e/qaRanker01/competition6/data_6_5/tok/further";

        File inDir = new File(inDirPath);
        String[] filenames = inDir.list();
        for (int i = 0; i < filenames.length; ++i) {
            if (!filenames[i].endsWith(".clean")) {
                continue;
            }
            String inpath = inDirPath + "/" + filenames[i];
            System.out.println(inpath);
            String outpath = outDirPath + "/" + filenames[i];
            Tokenizer4Comp6.tokenizeCompetition6DataSet(inpath, outpath);
        }
    }

    /**
     * After shuffling, the first size/2 questions go to dev and the rest to test. With 101
     * questions, half_size is 50, so dev gets 50 and test gets 51. Both lists hold the same Triple
     * objects as the shuffled list.
     */
    public static void generate_dev_and_test_set() throws Exception {
        String validation_path = "/5mb/e/qaRanker01/competition6/data_6_5/tok/further/w4s_6.5_validation.tab.xml.clean";
        List<Triple<String, List<String>, List<String>>> validationQuestions =
                DataProcessForCompetition6_3.readQuestionSet(validation_path);
        int size = validationQuestions.size();
        int half_size = size / 2;

        // shuffle data three times
        NumUtils.shuffle(validationQuestions);
        NumUtils.shuffle(validationQuestions);
        NumUtils.shuffle(validationQuestions);

        /* generate data */
        List<Triple<String, List<String>, List<String>>> devQuestions =
                new ArrayList<Triple<String, List<String>, List<String>>>();
        List<Triple<String, List<String>, List<String>>> testQuestions =
                new ArrayList<Triple<String, List<String>, List<String>>>();

        // dev data
        for (int i = 0; i < half_size; ++i) {
            Triple<String, List<String>, List<String>> question = validationQuestions.get(i);
            devQuestions.add(question);
        }

        // test data
        for (int i = half_size; i < size; ++i) {
            Triple<String, List<String>, List<String>> question = validationQuestions.get(i);
            testQuestions.add(question);
        }

        String dev_doc_path = "/5mb/e/qaRanker01/competition6/data_6_5/passages/w4s_6.5.dev.questions";
        UniformFormat.dumpDocuments(devQuestions, dev_doc_path);

        String test_doc_path = "/5mb/e/qaRanker01/competition6/data_6_5/passages/w4s_6.5.test.questions";
        UniformFormat.dumpDocuments(testQuestions, test_doc_path);
    }

    /**
     * Questions from the second file are appended after the first; duplicate ids are not merged.
     */
    public static void combine_train_set() throws Exception {
        String trainPath1 = "/5mb/e/qaRanker01/competition6/data_6_5/tok/further/w4s_6.5_index_train.tab.xml.clean";
        String trainPath2 = "/5mb/e/qaRanker01/competition6/data_6_5/tok/further/w4s_6.5_other_train.tab.xml.clean";

        List<Triple<String, List<String>, List<String>>> questions =
                        DataProcessForCompetition6_3.readQuestionSet(trainPath1);
        questions.addAll(DataProcessForCompetition6_3.readQuestionSet(trainPath2));

        String train_doc_path = "/5mb/e/qaRanker01/competition6/data_6_5/passages/w4s_6.5.train.questions";
        UniformFormat.dumpDocuments(questions, train_doc_path);
    }

    /**
     * Three stages, each reading the previous one's output. It writes sub-documents from the
     * technotes file and train questions with passage_len in the file name, reads them back into a
     * per-length Lucene index directory, and evaluates that index on the dev questions. A
     * passage_len of 150 yields the sub_documents.150 file read by crop_wordvec_for_allfiles.
     */
    public static void build_lucene_index(int passage_len) throws Exception {
        System.out.println("Build passages ... " + passage_len);
        String documentPath = "/5mb/e/qaRanker01/competition6/data_6_5/tok/further/technotes.xml.clean";
        String trainPath = "/5mb/e/qaRanker01/competition6/data_6_5/passages/w4s_6.5.train.questions";
        String outPath = "/5mb/e/qaRanker01/competition6/data_6_5/passages/ranklist/sub_documents." + passage_len;
        UniformFormat.build_a_document_collect_for_lucene_index(documentPath, trainPath, outPath, passage_len);

        // save documents to lucene index format
        List<Triple<String, List<String>, List<String>>> documents = 
                UniformFormat.readDocuments(outPath);
        String indexPath = "/5mb/e/qaRanker01/competition6/lucene/comp6_5_" + passage_len;
        UniformFormat.buildLuceneIndex(indexPath, documents);

        // test performance
        System.out.println("passage_len = " + passage_len);
        String devPath = "/5mb/e/qaRanker01/competition6/data_6_5/passages/w4s_6.5.dev.questions";
        UniformFormat.evaluate(indexPath, devPath);
    }

    /**
     * Merges numbered batch ranklist files for each split with n set to 1000. Train uses both
     * flags true, while dev and test use both false.
     */
    public static void filter_ranklist() throws IOException {
        // trainset filtering
        String trainPrefix = "/5mb/e/qaRanker01/competition6/data_6_5/passages/ranklist/train.ranklist.batch-";
        String trainOutpath = "/5mb/e/qaRanker01/competition6/data_6_5/passages/train.ranklist";
        int n = 1000;
        boolean removeAllNegative = true;
        boolean keepAtLeastOnePositive = true;
        UniformFormat.filter_ranklist(trainPrefix, trainOutpath, n, removeAllNegative, keepAtLeastOnePositive);

        // dev and test set filtering
        removeAllNegative = false;
        keepAtLeastOnePositive = false;
        String devPrefix = "/5mb/e/qaRanker01/competition6/data_6_5/passages/ranklist/dev.ranklist.batch-";
        // n appears in the dev and test output names, such as "dev.1000.ranklist", but not in the
        // train output name.
        String devOutpath = "/5mb/e/qaRanker01/competition6/data_6_5/passages/dev." + n + ".ranklist";
        UniformFormat.filter_ranklist(devPrefix, devOutpath, n, removeAllNegative, keepAtLeastOnePositive);

        String testPrefix = "/5mb/e/qaRanker01/competition6/data_6_5/passages/ranklist/test.ranklist.batch-";
        String testOutpath = "/5mb/e/qaRanker01/competition6/data_6_5/passages/test." + n + ".ranklist";
        UniformFormat.filter_ranklist(testPrefix, testOutpath, n, removeAllNegative, keepAtLeastOnePositive);
    }

    
    /**
     * The vocabulary is the union of the 150-length sub-documents and the test and dev question
     * files. The train question file is not read here.
     */
    public static void crop_wordvec_for_allfiles() throws IOException {
        System.out.print("Collecting vocabulary ... ");

        String inpath = "/5mb/e/qaRanker01/competition6/data_6_5/passages/ranklist/sub_documents.150";
        Set<String> vocab = CropWordVectorsComp6.collectAllWords(inpath);
        vocab.addAll(CropWordVectorsComp6.collectAllWords(
                "/5mb/e/qaRanker01/competition6/data_6_5/passages/w4s_6.5.test.questions"));
        vocab.addAll(CropWordVectorsComp6.collectAllWords(
                "/5mb/e/qaRanker01/competition6/data_6_5/passages/w4s_6.5.dev.questions"));
        System.out.println(vocab.size());

        // dim picks both the source vector file and the output file name, so the two stay matched.
        String dim = "100";
        String wordVecPath = "/5mb/e/qaRanker01/competition6/word2vec/universal." + dim + ".bin";
        String wordVecType = "word2vec";
        System.out.print("Loading word vector ... ");
        WordVectorAligner wordvec = new WordVectorAligner(wordVecPath, wordVecType);
        System.out.print(wordvec.getWordSize());
        System.out.println(" DONE!");

        String outPath = "/5mb/e/qaRanker01/competition6/data_6_5/passages/universal." + dim + ".bin";
        WordVectorCrop.crop_to_bin_file(wordvec, vocab, outPath);
    }

    /**
     * Unlike the other crop calls, this passes null in place of a vocabulary set and writes to a
     * ".normalize." file name. Its effect depends on crop_to_bin_file.
     */
    public static void normalize_word_vec() throws IOException {
        String dim = "100";
        String wordVecPath1 = "/5mb/e/qaRanker01/competition6/word2vec/universal." + dim + ".bin";
        String wordVecType = "word2vec";
        System.out.print("Loading word vector ... ");
        WordVectorAligner wordvec = new WordVectorAligner(wordVecPath1, wordVecType);
        System.out.print(wordvec.getWordSize());
        System.out.println(" DONE!");

        String outPath = "/5mb/e/qaRanker01/competition6/word2vec/universal.normalize." + dim + ".bin";
        WordVectorCrop.crop_to_bin_file(wordvec, null, outPath);
    }

    /**
     * Checks the dev and test question files, taken together, against a third file matched by
     * question id. It counts ids whose joined text differs and ids whose third list differs, then
     * prints the total number of questions checked and both counts.
     */
    public static void compare_two_file() throws Exception {
        String inpath0 = "/5mb/e/qaRanker01/competition6/data_6_5/passages/w4s_6.5.dev.questions";
        String inpath1 = "/5mb/e/qaRanker01/competition6/data_6_5/passages/w4s_6.5.test.questions";
        String inpath2 = "/5mb/e/qaRanker01/competition6/data_6_5/submission/validation/test_file.xuc";

        List<Triple<String, List<String>, List<String>>> documents1 = UniformFormat.readDocuments(inpath0);
        documents1.addAll(UniformFormat.readDocuments(inpath1));
        List<Triple<String, List<String>, List<String>>> documents2 = UniformFormat.readDocuments(inpath2);

        // qid -> document
        Map<String, Triple<String, List<String>, List<String>>> qid_text_map =
                new TreeMap<String, Triple<String, List<String>, List<String>>>();
        for (Triple<String, List<String>, List<String>> document : documents2) {
            // Ids are lowercased on both sides, so matching ignores case. If the third file
            // repeats an id, the TreeMap keeps the last one.
            String qid = document.getFirst().toLowerCase();
            qid_text_map.put(qid, document);
        }

        int text_diff = 0;
        int key_diff = 0;
        for (Triple<String, List<String>, List<String>> document : documents1) {
            String qid = document.getFirst().toLowerCase();
            // Tokens are joined with single spaces, so two questions count as equal text only if
            // their token sequences match exactly.
            String text = String.join(" ", document.getSecond());
            Triple<String, List<String>, List<String>> document2 = qid_text_map.get(qid);
            String text2 = String.join(" ", document2.getSecond());
            
            if (!text.equals(text2)) {
                System.out.println(qid);
                System.out.println(text);
                System.out.println(text2);
                text_diff++;
            }            
            // A question can be counted both in text_diff and in key_diff.
            if (!document.getThird().equals(document2.getThird())) {
                System.out.println(qid);
                System.out.println(document.getThird());
                System.out.println(document2.getThird());
                key_diff++;
            }
        }

        System.out.println(documents1.size());
        System.out.println(text_diff);
        System.out.println(key_diff);
    }

    /**
     * Only evaluates the ranklist at this prefix; other steps run by editing main.
     */
    public static void main(String[] args) throws Exception {
        String prefix = "/5mb/e/qaRanker01/competition6/QSimilarity/ranklist/wow_es/dev.ranklist";
        UniformFormat.evaluate(prefix);

        System.out.println("DONE!");
    }
}
