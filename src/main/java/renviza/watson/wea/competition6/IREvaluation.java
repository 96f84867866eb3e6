/*
 * Reports how the question lengths in a dev question file compare with a range of length cut-offs.
 * main joins each question's tokens, counts the space-separated pieces, and tallies those lengths
 * in a Counter keyed by length. For each k from 100 to 900 it then prints k, the total count, the
 * number of questions no longer than k, and that share as a percentage.
 * searchCandidatesForQuestions is a separate helper that runs UniformFormat.searchForOneQuestion
 * over a question list and pairs each result with the question ID.
 */
package renviza.watson.wea.competition6;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.queryparser.classic.QueryParser;
import org.apache.lucene.search.IndexSearcher;

import renviza.datastructure.Counter;
import renviza.datastructure.Pair;
import renviza.datastructure.Triple;
import renviza.watson.knn.UniformFormat;

public class IREvaluation {


    public static List<Triple<String, List<String>, List<String>>> searchCandidatesForQuestions(
            IndexSearcher searcher,
            QueryParser parser,
            List<Triple<String, List<String>, List<String>>> questions,
            int n,
            boolean allowExactMatch,
            int maxWords) throws IOException, ParseException {
        List<Triple<String, List<String>, List<String>>> searchResults = new ArrayList<>(questions.size());
        for (int i = 0; i < questions.size(); i++){
            if (i % 100 == 0){
                System.out.print(i + " ");
            }
            Triple<String, List<String>, List<String>> question = questions.get(i);
            Pair<List<String>, List<String>> candidates =
                    UniformFormat.searchForOneQuestion(searcher, parser, question, n,  allowExactMatch, maxWords);
            // Each result keeps the question's ID with the two candidate lists returned by the
            // search, in input order.
            searchResults.add(new Triple<>(question.getFirst(), candidates.getFirst(), candidates.getSecond()));
        }
        System.out.println("DONE!");
        return searchResults;
    }

    public static void main(String[] args) throws Exception {
        String quesitonPath = "/5mb/e/qaRanker01/competition6/tok/further/crop/w4s_6.3.dev.questions";
        System.out.print("Reading questions ... ");
        List<Triple<String, List<String>, List<String>>> questions = UniformFormat.readDocuments(quesitonPath);
        System.out.println("DONE!");
        System.out.println(questions.size() + " questions.");

        Counter<Integer> len_counter = new Counter<>();
        for (Triple<String, List<String>, List<String>> question : questions){
            String cur_text = String.join(" ", question.getSecond());
            // Length is the number of pieces the joined text splits into at single spaces.
            int len = cur_text.split(" ").length;
            len_counter.add(len);
        }
        System.out.println(len_counter);

        List<Integer> k_lists = Arrays.asList(100, 200, 300, 400, 500, 600, 700, 800, 900);

        for (int k : k_lists){
            int total = 0;
            int smallthank = 0;
            for (int len : len_counter.keySet()){
                double count = len_counter.getCount(len);
                // For example, with lengths 50 (3 questions) and 150 (1 question), k=100 gives
                // total 4, smallthank 3 and 75.00; the compound assignments cast each double count
                // back to int.
                total += count;
                if (len <= k)
                    smallthank += count;
            }
            // Casting to float before dividing keeps the ratio from being truncated by integer
            // division.
            System.out.println(String.format("%d\t%d\t%d\t%.2f", k, total, smallthank, (float)smallthank/total*100f));
        }
    }
}
