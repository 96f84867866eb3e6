/*
 * Compares each dev question with every train question of the same domain. The relevant ones, as
 * judged by WEAQuestion.isRelevant, are sorted into exact matches, conflicts (via isConflit) and
 * plain relevant questions. A per-question summary goes to standard output, and the grouped
 * question texts go to the analysis file. The work grows as the dev count times the train count.
 */
package renviza.watson.wea.competition4.preprocess;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import renviza.util.IOUtils;
import renviza.watson.wea.common.NewXmlIOUtils2SupportDependency;
import renviza.watson.wea.common.WEAQuestion;

public class QuestionStatistics {

    public static void main(String[] args) throws IOException {
        String trainPath = "/5mb/d/bolt-zh/wsuser/1193/ws/watson/wea_data/competition4/preprocessed/search/data/train.question.dependency.xml";
        String devPath = "/5mb/d/bolt-zh/wsuser/1193/ws/watson/wea_data/competition4/preprocessed/search/data/dev.question.dependency.xml";
        String outpath = "/5mb/d/bolt-zh/wsuser/1193/ws/watson/wea_data/competition4/preprocessed/search/data/relevantAnalysis";
        
        List<WEAQuestion> trainQuestions = NewXmlIOUtils2SupportDependency.readWEAQuestionsFromXMLFile(trainPath);
        List<WEAQuestion> devQuestions = NewXmlIOUtils2SupportDependency.readWEAQuestionsFromXMLFile(devPath);
        
        BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outpath);
        for(WEAQuestion devQuestion : devQuestions){
            int relevantCount = 0;
            int conflictCount = 0;
            int exactMatch = 0;
            List<WEAQuestion> relevantQs = new ArrayList<WEAQuestion>();
            List<WEAQuestion> conflictQs = new ArrayList<WEAQuestion>();
            List<WEAQuestion> exactQs = new ArrayList<WEAQuestion>();
            for(WEAQuestion trainQuestion : trainQuestions){
                if(!devQuestion.getDomain().equals(trainQuestion.getDomain())){
                    continue;
                }
                if(WEAQuestion.isRelevant(devQuestion, trainQuestion)){
                    relevantCount++;
                    // Exactness compares the printed forms of the two PAU id collections, not
                    // their elements.
                    if(trainQuestion.getPAUTIDs().toString().equals(devQuestion.getPAUTIDs().toString())){
                        exactQs.add(trainQuestion);
                        exactMatch++;
                    }
                    else if(WEAQuestion.isConflit(devQuestion, trainQuestion)){
                        conflictQs.add(trainQuestion);
                        conflictCount++;
                    }
                    else{
                        // relevantCount also includes exact and conflicting questions, so it can
                        // exceed this list's size: 3 relevant questions with 1 exact and 1
                        // conflict leave 1 here.
                        relevantQs.add(trainQuestion);
                    }
                }
            }
            // Flags dev questions that have relevant train questions but none with exactly the
            // same ids.
            if(relevantCount > 0 && exactMatch == 0){
                System.out.println("devQuestion: " + devQuestion.getPAUTIDs());
            }
            // The columns are line number, relevant count, conflict count and exact count.
            System.out.println(devQuestion.getLineNum() + "\t" + relevantCount + "\t" + conflictCount + "\t" + exactMatch);
            outFile.write("input question: " + devQuestion.getQuestionText() + "\n");
            outFile.write("exact match:\n");
            for(WEAQuestion q : exactQs){
                outFile.write(q.getQuestionText() + "\n");
            }
            outFile.write("relevant:\n");
            for(WEAQuestion q : relevantQs){
                outFile.write(q.getQuestionText() + "\n");
            }
            outFile.write("conflit:\n");            
            for(WEAQuestion q : conflictQs){
                outFile.write(q.getQuestionText() + "\n");
            }
            outFile.write("\n");
        }
        outFile.close();
    }

}
