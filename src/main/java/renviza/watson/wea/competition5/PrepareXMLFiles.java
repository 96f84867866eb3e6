/*
 * Reads the dev questions, with their dependency data, from XML and splits them into two halves by
 * position, writing each half to its own XML file.
 */
package renviza.watson.wea.competition5;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import renviza.watson.wea.common.NewXmlIOUtils2SupportDependency;
import renviza.watson.wea.common.WEAQuestion;

public class PrepareXMLFiles {
	
	public static void main(String[] args) throws IOException {
		String baseDir = "/nls/p/1193/ws/ws/watson/wea_data/competition5/preprocessed";
		
		String devPath = baseDir+"/search/data/dev.question.dependency.xml";
		List<WEAQuestion> devQuestions = NewXmlIOUtils2SupportDependency.readWEAQuestionsFromXMLFile(devPath);
		System.out.println("trainQuestion Size is: "+devQuestions.size());
		
		// separate train to half
		List<WEAQuestion> dev1Questions = new ArrayList<WEAQuestion>();
		List<WEAQuestion> dev2Questions = new ArrayList<WEAQuestion>();
		
		// Even indices go to dev1 and odd indices to dev2, so 5 questions give dev1 indices 0, 2,
		// 4 and dev2 indices 1, 3. Input order is kept within each half.
		for (int i=0; i<devQuestions.size(); i++) {
			WEAQuestion curQuestion = devQuestions.get(i);
			if (i%2==0) {
				dev1Questions.add(curQuestion);
			} else {
				dev2Questions.add(curQuestion);
			}
		}
		
		String dev1Path = baseDir+"/search/data/dev1.question.dependency.xml";
		NewXmlIOUtils2SupportDependency.outputWEAQuestionsToXMLFile(dev1Questions, dev1Path);
		
		String dev2Path = baseDir+"/search/data/dev2.question.dependency.xml";
		NewXmlIOUtils2SupportDependency.outputWEAQuestionsToXMLFile(dev2Questions, dev2Path);
		
		System.out.println("DONE!");
	}

}
