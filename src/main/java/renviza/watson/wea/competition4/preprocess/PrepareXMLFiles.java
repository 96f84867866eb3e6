/*
 * Loads the blind questions from a tokenized file and a matching dependency-parse file into
 * WEAQuestion objects, then writes them all to one dependency XML file; the read must finish first
 * because the writer takes the complete list.
 */
package renviza.watson.wea.competition4.preprocess;

import java.io.IOException;
import java.util.List;

import renviza.watson.wea.common.NewXmlIOUtils2SupportDependency;
import renviza.watson.wea.common.WEAQuestion;

public class PrepareXMLFiles {

    public static void main(String[] args) throws IOException {
        String baseDir = "/nls/p/1193/ws/ws/watson/wea_data/competition4/preprocessed/search/data";
        String questionTokPath = "/nls/p/1193/ws/ws/watson/wea_data/competition4/preprocessed/tok/Combined_4.1_blind.tok";
        String questionDepPath = "/nls/p/1193/ws/ws/watson/wea_data/competition4/preprocessed/srparse/Combined_4.1_blind.srparse.gz.dep";
        String outpath = baseDir + "/Combined_4.1_blind.dependency.xml";
        List<WEAQuestion> questions = NewXmlIOUtils2SupportDependency.readWEAQuestionsFromRawFile(questionTokPath, questionDepPath);
        NewXmlIOUtils2SupportDependency.outputWEAQuestionsToXMLFile(questions, outpath);
        System.out.println("DONE!");
    }

}
