/*
 * Turns stored question/candidate collections into two whitespace-separated text files for
 * TREC-style scoring. One is a reference file of judged polarities and the other is a ranked
 * prediction file with scores. Both methods read every question through SpanishEval.readAllCASs
 * and write one line per candidate of each question, in the order the candidates are read. main
 * builds only the prediction file.
 */
package renviza.trec;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.List;

import renviza.util.IOUtils;
import renviza.watson.wea.common.sharefile.WEACandidateCAS;
import renviza.watson.wea.common.sharefile.WEAQuestionCAS;
import renviza.watson.wea.competition5.SpanishEval;

public class EvalUtils {

    /**
     * Writes lines of the form "QID 0 AID polarity", where AID is the candidate's own QID and
     * polarity is copied as read.
     */
    public static void buildReferenceFile(String inpath, String outpath) throws IOException {
        List<WEAQuestionCAS> questions = SpanishEval.readAllCASs(inpath, "");
        BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outpath);

        for (WEAQuestionCAS question : questions) {
            String QID = question.getInputQuestion().getQID();
            for (WEACandidateCAS candidate : question.getRelevantQuestions()) {
                String AID = candidate.getRelevantQuestion().getQID();
                String polarity = candidate.getPolarity();
                outFile.write(QID + " 0 " + AID + " " + polarity + "\n");
            }
        }

        outFile.close();
    }

    public static void buildPredictFile(String inpath, String outpath) throws IOException {
        List<WEAQuestionCAS> questions = SpanishEval.readAllCASs(inpath, "xml");
        BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outpath);

        for (WEAQuestionCAS question : questions) {
            String QID = question.getInputQuestion().getQID();
            List<WEACandidateCAS> candidates = question.getRelevantQuestions();

            // The rank written is the candidate's position in the list, starting from 0, so the
            // input order fixes the ranking whatever the scores are.
            for (int i = 0; i < candidates.size(); ++i) {
                WEACandidateCAS candidate = candidates.get(i);
                String AID = candidate.getRelevantQuestion().getQID();

                // For the second candidate a1 of question q1 with score 0.7, this writes "q1 Q0 a1
                // 1 0.7 QAligner".
                outFile.write(QID + " Q0 " + AID + " " + i + " " + candidate.getScore() + " " + "QAligner\n");
            }
        }

        // Closing flushes the buffered writer; without it, the end of the file may never reach
        // disk.
        outFile.close();
    }

    public static void main(String[] args) throws IOException {
        String type = "trec.sim.dev";
        String rerankPath = "/nls/p/1193/ws/ws/watson/wea_data/QAligner/rerankOutput/" + type + ".rerank";
        String predictOutPath = "/5mb/e/qaRanker01/TREC/XCY_NAACL2013_Data/QAlignerResults/" + type + ".predict";

        buildPredictFile(rerankPath, predictOutPath);
        System.out.println("DONE!");
    }
}
