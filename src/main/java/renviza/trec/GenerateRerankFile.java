/*
 * Builds question/candidate collections for reranking and writes them with
 * WEAQuestionCAS.outputAllCAS. The input comes either from a QID map joined with text/judgement
 * pairs, or from a line-based XML file of question blocks with positive and negative answers.
 * Every candidate gets the ID "QID-i", where i is its position in its question's list. A separate
 * helper turns a tab-separated question list into a raw file, and readQuestionFile reads such a
 * file back into a map keyed by QID. main runs only the XML path.
 */
package renviza.trec;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import renviza.datastructure.Pair;
import renviza.util.IOUtils;
import renviza.watson.wea.common.NewXmlIOUtils2SupportDependency;
import renviza.watson.wea.common.WEAQuestion;
import renviza.watson.wea.common.sharefile.WEACandidateCAS;
import renviza.watson.wea.common.sharefile.WEAQuestionCAS;
import renviza.watson.wea.japanese.JapaneseDataPrepare;

public class GenerateRerankFile {

    /**
     * Each line must hold at least a QID and a question text separated by a tab. Further columns
     * are ignored, and a line without a tab throws ArrayIndexOutOfBoundsException.
     */
    public static void changeQuestions2RawXMLFile(String inpath, String outpath) throws IOException {
        List<WEAQuestion> questions = new ArrayList<WEAQuestion>();
        BufferedReader inFile = IOUtils.build_UTF8_InputStream(inpath);
        String line = "";
        while ((line = inFile.readLine()) != null) {
            String[] items = line.split("\t");
            String QID = items[0];
            String question = items[1];

            WEAQuestion inputQuestion = new WEAQuestion("-1", QID, question, "TREC", QID);
            questions.add(inputQuestion);
        }
        inFile.close();

        JapaneseDataPrepare.generateRawFile(questions, outpath);
    }

    public static Map<String, WEAQuestion> readQuestionFile(String inpath) throws IOException {
        List<WEAQuestion> questions = NewXmlIOUtils2SupportDependency.readQuestionFromRawFile(inpath, null);
        // The TreeMap sorts questions by QID string, and a repeated QID keeps the last question
        // read.
        Map<String, WEAQuestion> QID_question_map = new TreeMap<String, WEAQuestion>();

        for (WEAQuestion question : questions) {
            String QID = question.getQID();
            QID_question_map.put(QID, question);
        }

        return QID_question_map;
    }

    public static void buildRerankFile(Map<String, WEAQuestion> QID_question_map, Map<String, List<Pair<String, String>>> QID_Text_Judgement_Map,
                                       String outpath) throws IOException {
        List<WEAQuestionCAS> allQuestions = new ArrayList<WEAQuestionCAS>();

        // Questions come out in the judgement map's key order. A QID with no question in the first
        // map is reported on stderr and left out.
        for (String QID : QID_Text_Judgement_Map.keySet()) {
            if (!QID_question_map.containsKey(QID)) {
                System.err.println("Don't contain " + QID);
                continue;
            }

            WEAQuestion inputQuestion = QID_question_map.get(QID);
            List<Pair<String, String>> text_judgements = QID_Text_Judgement_Map.get(QID);
            List<WEACandidateCAS> candidates = new ArrayList<WEACandidateCAS>();
            for (int i = 0; i < text_judgements.size(); ++i) {
                Pair<String, String> pair = text_judgements.get(i);
                String candidateText = pair.getFirst();
                String polarity = pair.getSecond();

                // For QID q7 with three pairs, the candidate IDs are q7-0, q7-1 and q7-2, and each
                // pair gives its text first and its polarity second.
                String curID = QID + "-" + i;
                WEAQuestion candidate = new WEAQuestion("-1", curID, candidateText, "TREC", curID);
                candidates.add(new WEACandidateCAS(candidate, polarity));
            }

            allQuestions.add(new WEAQuestionCAS(inputQuestion, candidates));
        }

        WEAQuestionCAS.outputAllCAS(allQuestions, outpath);
    }

    /**
     * Expects one tag per line. Each block opens on a line starting "<QApairs id=", and its
     * question text sits on the line right after "<question>". Each answer is an opening tag line,
     * then one text line, then a line starting "</".
     */
    public static void buildRerankFileWithYaoData(String inpath, String outpath) throws IOException {
        int totalPair = 0;
        int totalQuestion = 0;
        List<WEAQuestionCAS> allQuestions = new ArrayList<WEAQuestionCAS>();

        BufferedReader inFile = IOUtils.build_UTF8_InputStream(inpath);
        String line = "";
        while ((line = inFile.readLine()) != null) {
            if (!line.startsWith("<QApairs id=")) {
                continue;
            }
            ++totalQuestion;

            // The QID is whatever lies between the first and last single quote, so "<QApairs
            // id='32.1'>" gives 32.1.
            String QID = line.substring(line.indexOf("'") + 1, line.lastIndexOf("'")).trim();
            while ((line = inFile.readLine()) != null && !line.startsWith("<question>")) ;

            String question = inFile.readLine();
            question = question.replace("\t", " ").trim();
            while ((line = inFile.readLine()) != null && !line.startsWith("</question>")) ;

            List<WEACandidateCAS> candidates = new ArrayList<WEACandidateCAS>();
            // Starts at -1 because it is raised before use, so the first candidate gets index 0.
            int i = -1;
            boolean hasCorrect = false;
            boolean hasIncorrect = false;
            while ((line = inFile.readLine()) != null && !line.startsWith("</QApairs>")) {
                ++totalPair;
                ++i;

                // Any opening tag other than <positive>, such as <negative>, makes the candidate's
                // polarity "0".
                String polarity = line.startsWith("<positive>") ? "1" : "0";
                if (polarity.equals("1")) {
                    hasCorrect = true;
                }
                if (polarity.equals("0")) {
                    hasIncorrect = true;
                }

                String candidateText = inFile.readLine().replace("\t", " ").trim();
                while ((line = inFile.readLine()) != null && !line.startsWith("</"));

                String curID = QID + "-" + i;
                WEAQuestion candidate = new WEAQuestion("-1", curID, candidateText, "TREC", curID);
                candidates.add(new WEACandidateCAS(candidate, polarity));
            }

            // A question whose answers are all positive, all negative or absent is dropped, yet it
            // was already counted. With three blocks, one of them holding four negatives only, the
            // output shows Question size 2 and Total Question size 3, and those four pairs stay in
            // the pair total.
            if (!hasCorrect || !hasIncorrect) {
                continue;
            }

            WEAQuestion inputQuestion = new WEAQuestion("-1", QID, question, "TREC", QID);
            allQuestions.add(new WEAQuestionCAS(inputQuestion, candidates));
        }

        inFile.close();
        System.out.println("Question size: " + allQuestions.size());
        System.out.println("Total pair size: " + totalPair);
        System.out.println("Total Question size: " + totalQuestion);
        WEAQuestionCAS.outputAllCAS(allQuestions, outpath);
    }

    public static void main(String[] args) throws IOException {
        String inpath = "/5mb/e/qaRanker01/TREC/XCY_NAACL2013_Data/original/dev-less-than-40.manual-edit.xml";
        String outpath = "/5mb/e/qaRanker01/TREC/XCY_NAACL2013_Data/xml/dev.rerank.xml";

        buildRerankFileWithYaoData(inpath, outpath);

        System.out.println("DONE!");
    }
}
