/*
 * Splits the question XML file into two halves by alternating position and writes each half as its
 * own dependency-format XML file, so every question lands in exactly one fold.
 */
package renviza.watson.wea.competition4.preprocess;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import renviza.watson.wea.common.NewXmlIOUtils2SupportDependency;
import renviza.watson.wea.common.WEAQuestion;

public class SplitDevSetIntoTwoFold {
	public static void main(String[] args) throws IOException {
		String inpath = "/nls/p/1193/ws/ws/watson/wea_data/competition4/preprocessed/search/data/dev.question.dependency.xml";
		List<WEAQuestion> testQuestions = NewXmlIOUtils2SupportDependency.readWEAQuestionsFromXMLFile(inpath);
		List<WEAQuestion> set1 = new ArrayList<WEAQuestion>(testQuestions.size()/2);
		List<WEAQuestion> set2 = new ArrayList<WEAQuestion>(testQuestions.size()/2);
		
		// Even indices go to set1 and odd ones to set2, so five questions split into three and
		// two, and input order is kept within each fold.
		for(int i=0;i<testQuestions.size();i++){
			WEAQuestion question = testQuestions.get(i);
			if(i%2==0){
				set1.add(question);
			}
			else{
				set2.add(question);
			}
		}
		String outpath1 = "/nls/p/1193/ws/ws/watson/wea_data/competition4/preprocessed/search/data/dev1.question.dependency.xml";
		String outpath2 = "/nls/p/1193/ws/ws/watson/wea_data/competition4/preprocessed/search/data/dev2.question.dependency.xml";
		NewXmlIOUtils2SupportDependency.outputWEAQuestionsToXMLFile(set1, outpath1);
		NewXmlIOUtils2SupportDependency.outputWEAQuestionsToXMLFile(set2, outpath2);
		
		System.out.println("DONE!");
	}

}
