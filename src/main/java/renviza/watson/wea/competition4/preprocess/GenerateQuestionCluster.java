/*
 * Counts, for one domain, how many training questions have at least one other question in that
 * domain that WEAQuestion.isRelevant judges relevant. Every question is compared with every other,
 * so the cost grows with the square of the question count. The two totals are printed in order:
 * with a relevant partner, then without.
 */
package renviza.watson.wea.competition4.preprocess;

import java.io.IOException;
import java.util.List;

import renviza.watson.wea.common.NewXmlIOUtils2SupportDependency;
import renviza.watson.wea.common.WEAQuestion;

public class GenerateQuestionCluster
{
	public static void main(String[] args) throws IOException
	{
		String trainPath = "/5mb/d/bolt-zh/researcher/1193/ws/watson/wea_data/competition4/preprocessed/search/data/train.question.dependency.xml";
		String domain = "usaa";
		
		int hasRelevantNum  = 0;
		int noRelevantNum = 0;
		
		List<WEAQuestion> trainQuestions = NewXmlIOUtils2SupportDependency.readWEAQuestionsFromXMLFile(trainPath, domain);
		for(WEAQuestion question : trainQuestions)
		{
			// The reader is already given the domain, and this check still skips any question from
			// another domain.
			if(!question.getDomain().equals(domain))
				continue;
			
			boolean hasRelevant = false;
			for(WEAQuestion candidate : trainQuestions)
			{
				// A candidate is skipped when its text equals the question's, which excludes the
				// question itself and any exact duplicates.
				if(!candidate.getDomain().equals(question.getDomain()) || candidate.getQuestionText().equals(question.getQuestionText()))
					continue;
				
				boolean isRelevent = WEAQuestion.isRelevant(question, candidate);
				if(isRelevent)
				{
					hasRelevant = true;
					// One relevant partner is enough, so the inner loop stops at the first match.
					break;
				}
			}
			
			if(hasRelevant)
				hasRelevantNum++;
			else
				noRelevantNum++;
		}
		
		System.out.println(hasRelevantNum);
		System.out.println(noRelevantNum);
		
		System.out.println("DONE!");
	}
}
