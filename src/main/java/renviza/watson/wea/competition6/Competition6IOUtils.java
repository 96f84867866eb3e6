/*
 * Parses the tag-per-line question and technote files into (id, text lines, answer ids) triples.
 * It then reports how many train and validation questions have an answer id found among the
 * technote ids, the train answer ids, or both. Both readers scan for an opening tag and require
 * the id line immediately after it. They then gather every following line that does not start with
 * "<" as text, stopping at a closing marker line. The report loads the technotes first, then the
 * train and validation questions, and compares answer-id sets; main runs only that report.
 */
package renviza.watson.wea.competition6;

import java.io.BufferedReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import renviza.datastructure.Triple;
import renviza.util.IOUtils;

/**
 * IO utils for competition data
 *
 */
public class Competition6IOUtils {

    /**
     * Read questions into memory.
     * @param inpath input file path
     * @return all questions. The items include (id, texts, and answers )
     * @throws Exception I/O errors
     */
    public static List<Triple<String, List<String>, List<String>>> readQuestionSet(String inpath) throws Exception {
        List<Triple<String, List<String>, List<String>>> allQuestions = new ArrayList<Triple<String, List<String>, List<String>>>();
        BufferedReader inFile = IOUtils.build_UTF8_InputStream(inpath);
        try {
        String line = "";
        String id;
        String[] items;
        List<String> aids;
        List<String> texts;
        while((line = inFile.readLine()) != null) {
            // Lines outside a question block, including closing tags, are skipped until the next
            // opening <question> line.
            if(!line.startsWith("<question>")) continue;

            // read question ID
            id = "";
            line = inFile.readLine();
            // The id must sit on the line directly after <question>; any other layout stops the
            // whole read with an exception, not just this question.
            if(!line.startsWith("<id>")) throw new Exception("Format error. Should be <id></id>");
            // The id is the text between the first '>' and the last '<', so a line "<id>Q12</id>"
            // gives "Q12".
            id = line.substring(line.indexOf(">") + 1, line.lastIndexOf("<"));

            // buildup text
            texts = new ArrayList<String>();
            // Text is gathered until the <answers> line; lines starting with '<', such as field
            // open and close tags, are dropped, so the list holds only the content lines of every
            // field in file order.
            while(!(line = inFile.readLine()).startsWith("<answers>")) {
                if(line.startsWith("<")) continue;
                texts.add(line);
            }

            // extract answers
            line = line.substring(line.indexOf(">") + 1, line.lastIndexOf("<"));
            items = line.trim().split("\\s+");
            aids = new ArrayList<String>();
            // Only even positions are kept as answer ids: an answers text of "a b c d" gives [a,
            // c].
            for(int i = 0; i < items.length; i += 2) {
                aids.add(items[i]);
            }

            // add to allQuestions
            Triple<String, List<String>, List<String>> curQuestion = new Triple<String, List<String>, List<String>>(id, texts, aids);
            allQuestions.add(curQuestion);
        }
        } finally {
            // Closing in finally releases the reader even when a format error is thrown mid-file.
            inFile.close();
        }
        return allQuestions;
    }

    /**
     * Similar to function readQuestionSet.
     * Read technotes into memory.
     * @param inpath input file path
     * @return all technotes. The items include (id, texts, and the id as the only answer )
     * @throws Exception I/O errors
     */
    public static List<Triple<String, List<String>, List<String>>> readTechnotes(String inpath) throws Exception {
        List<Triple<String, List<String>, List<String>>> allTechnotes = new ArrayList<Triple<String, List<String>, List<String>>>();
        BufferedReader inFile = IOUtils.build_UTF8_InputStream(inpath);
        try {
        String line = "";
        String id;
        List<String> aids;
        List<String> texts;
        while((line = inFile.readLine()) != null) {
            // A technote starts at an <answer> line and, like a question, needs its <docid> line
            // right after it.
            if(!line.startsWith("<answer>")) continue;

            // read technote ID
            id = "";
            line = inFile.readLine();
            if(!line.startsWith("<docid>")) throw new Exception("Format error. Should be <docid></docid>");
            id = line.substring(line.indexOf(">") + 1, line.lastIndexOf("<"));

            // buildup text
            texts = new ArrayList<String>();
            // Content runs until the closing </answer> line, with tag lines skipped exactly as in
            // readQuestionSet.
            while(!(line = inFile.readLine()).startsWith("</answer>")) {
                if(line.startsWith("<")) continue;
                texts.add(line);
            }

            // extract answers
            aids = new ArrayList<String>();
            // The technote's own id is its only answer id, which lets the report below treat
            // technote ids and question answer ids as one kind of key.
            aids.add(id);

            // add to allTechnotes
            Triple<String, List<String>, List<String>> curTechnote = new Triple<String, List<String>, List<String>>(id, texts, aids);
            allTechnotes.add(curTechnote);
        }
        } finally {
            inFile.close();
        }
        return allTechnotes;
    }

    /**
     * Print out how many train and dev questions have an answer covered by the technotes and/or the train answers.
     * @throws Exception
     */
    public static void train_covered_by_technotes() throws Exception {
        // Selects which numbered release of the train and validation files is read; all three
        // question paths are built from it.
        String version = "2";
        List<Triple<String, List<String>, List<String>>> allTechnotes = readTechnotes("/5mb/e/qaRanker01/competition6/tok/further/technotes.xml.clean");
        // A TreeSet keeps each id once, so duplicate technote ids do not matter for the membership
        // checks below.
        Set<String> aids = new TreeSet<String>();
        for(Triple<String, List<String>, List<String>> curTechnote : allTechnotes) {
            aids.addAll(curTechnote.getThird());
        }
        // The index and other train files are pooled and treated as one train set.
        List<Triple<String, List<String>, List<String>>> allTrainQuestions = new ArrayList<Triple<String, List<String>, List<String>>>();
        allTrainQuestions.addAll(readQuestionSet("/5mb/e/qaRanker01/competition6/tok/further/w4s_6." + version + "_index_train.tab.xml.clean"));
        allTrainQuestions.addAll(readQuestionSet("/5mb/e/qaRanker01/competition6/tok/further/w4s_6." + version + "_other_train.tab.xml.clean"));
        List<Triple<String, List<String>, List<String>>> validationQuestions = readQuestionSet("/5mb/e/qaRanker01/competition6/tok/further/w4s_6." + version + "_validation.tab.xml.clean");

        int trainTotal = allTrainQuestions.size();
        int trainCovered = 0;
        List<String> curAids;
        // A question counts as covered when at least one of its answer ids is a technote id; the
        // break keeps each question counted once however many ids match.
        for(Triple<String, List<String>, List<String>> question : allTrainQuestions) {
            curAids = question.getThird();
            for(String curAid : curAids) {
                if(aids.contains(curAid)) {
                    trainCovered++;
                    break;
                }
            }
        }
        // Prints total, covered and percentage with two decimals, e.g. 30 covered of 120 gives
        // 25.00.
        System.out.println(String.format("train in technotes:\t%d\t%d\t%.2f", trainTotal, trainCovered, (float)trainCovered / trainTotal * 100.0f));

        int validTotal = validationQuestions.size();
        int validCovered = 0;
        for(Triple<String, List<String>, List<String>> question : validationQuestions) {
            curAids = question.getThird();
            for(String curAid : curAids) {
                if(aids.contains(curAid)) {
                    validCovered++;
                    break;
                }
            }
        }
        System.out.println(String.format("dev in technotes:\t%d\t%d\t%.2f", validTotal, validCovered, (float)validCovered / validTotal * 100.0f));

        // Collects every answer id of every train question so validation questions can be tested
        // against the train answers alone.
        Set<String> trainAids = new TreeSet<String>();
        for(Triple<String, List<String>, List<String>> question : allTrainQuestions) {
            trainAids.addAll(question.getThird());
        }

        // The covered count restarts for each comparison while validTotal stays the same, since
        // all three dev lines share one question list.
        validCovered = 0;
        for(Triple<String, List<String>, List<String>> question : validationQuestions) {
            curAids = question.getThird();
            for(String curAid : curAids) {
                if(trainAids.contains(curAid)) {
                    validCovered++;
                    break;
                }
            }
        }

        System.out.println(String.format("dev in train:\t%d\t%d\t%.2f", validTotal, validCovered, (float)validCovered / validTotal * 100.0f));

        // This adds the train ids into the technote set in place, so it must come after the
        // technote-only counts above; from here aids holds the union of both sources.
        aids.addAll(trainAids);

        validCovered = 0;
        for(Triple<String, List<String>, List<String>> question : validationQuestions) {
            curAids = question.getThird();
            for(String curAid : curAids) {
                if(aids.contains(curAid)) {
                    validCovered++;
                    break;
                }
            }
        }

        System.out.println(String.format("dev in train and technotes:\t%d\t%d\t%.2f", validTotal, validCovered, (float)validCovered / validTotal * 100.0f));
    }


    public static void main(String[] args) throws Exception {
        train_covered_by_technotes();

        System.out.println("DONE!");
    }
}
