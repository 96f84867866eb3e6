/*
 * Compares ranking outputs and datasets question by question. One method reads two saved CAS
 * result files and reports, by question ID, where exactly one system got the question right.
 * Another counts how many development questions have at least one relevant training question; main
 * runs only the second.
 */
package renviza.watson.wea.common;

import java.io.IOException;
import java.util.List;

import renviza.watson.wea.common.sharefile.WEAQuestionCAS;

public class RankResultCompare {
	
	public static void compareTwoFile(String system1,String system2){
		System.out.print("Loading system1 ... ");
		List<WEAQuestionCAS> questions1 = WEAQuestionCAS.readAllCAS(system1);
		System.out.println("DONE!");
		System.out.print("Loading system2 ... ");
		List<WEAQuestionCAS> questions2 = WEAQuestionCAS.readAllCAS(system2);
		System.out.println("DONE!");
		
		// Files are paired by position, so both must list the same questions in the same order; a
		// shorter second list makes get(i) throw IndexOutOfBoundsException, and questions both
		// systems get right or both get wrong print nothing.
		for(int i=0;i<questions1.size();i++){
			WEAQuestionCAS question1 = questions1.get(i);
			WEAQuestionCAS question2 = questions2.get(i);
			if(question2.isCorrect() && !question1.isCorrect())
				System.out.println("System2 win: "+question1.getInputQuestion().getQID());
			if(question1.isCorrect() && !question2.isCorrect())
				System.out.println("System1 win: "+question1.getInputQuestion().getQID());
		}
	}
	
	//统计dev问题中在train里有相关问题的数量和比例
	public static void hasNoRelevantQuestion(String devPath,String trainPath) throws IOException{
		//stat train data
		List<WEAQuestion> trainQuestions = NewXmlIOUtils2SupportDependency.readWEAQuestionsFromXMLFile(trainPath);
		//stat dev data
		List<WEAQuestion> devQuestions = NewXmlIOUtils2SupportDependency.readWEAQuestionsFromXMLFile(devPath);
		
		//stat
		int num = 0;
		// Each dev question is checked against training questions until WEAQuestion.isRelevant
		// matches, so the cost grows with the product of the two set sizes.
		for(WEAQuestion devQuestion:devQuestions){
			boolean has = false;
			for(WEAQuestion trainQuestion:trainQuestions){
				if(WEAQuestion.isRelevant(devQuestion, trainQuestion)){
					has = true;
					break;
				}
			}
			if(has)
				num++;
		}
		// Prints dev count, matched count and their ratio, e.g. 400, 300 and 0.75; an empty dev
		// set gives NaN.
		System.out.println(devQuestions.size()+"\t"+num+"\t"+(double)num/devQuestions.size());
	}
	public static void main(String[] args) throws IOException {
		String devPath = "/nls/p/1193/ws/ws/watson/wea_data/competition4/preprocessed/search/data/split/dev2.allstate.question.xml";
		String trainPath = "/nls/p/1193/ws/ws/watson/wea_data/competition4/preprocessed/search/data/split/train.allstate.question.xml";
		hasNoRelevantQuestion(devPath, trainPath);
	}
}
