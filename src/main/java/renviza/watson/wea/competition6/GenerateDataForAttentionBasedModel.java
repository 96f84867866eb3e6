/*
 * Writes two line-aligned files that pair each rank-list query's text with the text of the first
 * entry in its rank list. main first maps every document ID to its tokens joined by single spaces.
 * Then, for each rank-list entry, it looks up the query ID and the first ID of the entry's third
 * list and writes both texts at the same line position of the .questions and .answers files.
 */
package renviza.watson.wea.competition6;

import java.io.BufferedWriter;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import renviza.datastructure.Triple;
import renviza.util.IOUtils;
import renviza.watson.knn.UniformFormat;

public class GenerateDataForAttentionBasedModel {
    public static void main(String[] args) throws Exception {
        String documentPath = "/5mb/e/qaRanker01/competition6/tok/further/crop/w4s_6.3.documents";
        String ranklistPath = "/5mb/e/qaRanker01/competition6/tok/further/crop/w4s_6.3.train.ranklist";

        // read documents
        List<Triple<String, List<String>, List<String>>> documents = UniformFormat.readDocuments(documentPath);
        Map<String, String> id_sentence_map = new TreeMap<>();
        for (Triple<String, List<String>, List<String>> document : documents) {
            String id = document.getFirst();
            String text = String.join(" ", document.getSecond()).trim();
            // A TreeMap put overwrites, so when an ID repeats, the document read last supplies the
            // text.
            id_sentence_map.put(id, text);
        }
        System.out.println(documents.size());

        List<Triple<String, List<String>, List<String>>> ranklist = UniformFormat.readRankList(ranklistPath);
        System.out.println(ranklist.size());

        String outpath = "/5mb/e/qaRanker01/competition6/tok/further/crop/train4attention";
        BufferedWriter questionOutFile = IOUtils.build_UTF8_OutputStream(outpath + ".questions");
        BufferedWriter answerOutFile = IOUtils.build_UTF8_OutputStream(outpath + ".answers");
        for (Triple<String, List<String>, List<String>> cur_list : ranklist) {
            String cur_id = cur_list.getFirst();
            // only keep the first answer
            String answer_id = cur_list.getThird().get(0);
            // get(0) above throws on an empty third list, and an ID missing from the map is
            // written as the text "null" through string concatenation.
            questionOutFile.write(id_sentence_map.get(cur_id) + "\n");
            answerOutFile.write(id_sentence_map.get(answer_id) + "\n");
        }
        questionOutFile.close();
        answerOutFile.close();
        System.out.println("DONE!");
    }
}
