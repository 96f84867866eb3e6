/*
 * For each of the three domains, builds answer candidates from the training questions and that
 * domain's PAU file, with addPAUs off, and writes them to that domain's XML file.
 */
package renviza.watson.wea.common;

import java.io.IOException;
import java.util.List;

public class GenerateSearchCandidatesWithQuestionSet {

	public static void main(String[] args) throws IOException {
		String[] domains = {"usaa", "jewel", "allstate"};
		boolean addPAUs = false;
		String questionPath  = "/5mb/d/bolt-zh/someuser/1193/ws/watson/wea_data/competition4/preprocessed/tok/train.question.tok";
		
		for (String domain: domains) {
			String PAUPath = "/5mb/d/bolt-zh/someuser/1193/ws/watson/wea_data/competition4/preprocessed/tok/" + domain + ".PAUs.tok";
			List<WEAAnswerCandidate> allCandidates = WEAAnswerCandidate.constructAnswerCandidatesFromQuestionSetAndPAUSet(questionPath, domain, PAUPath, addPAUs);
			System.out.println("Previous Size: " + allCandidates.size());
			
			System.out.println("Post Size: " + allCandidates.size());
			// The file name is built from the domain, so each domain writes its own file.
			String outpath =  "/nls/p/1193/ws/ws/watson/wea_data/competition4/preprocessed/search/" + domain + ".searchCandidates_onlyQuestion.xml"; 
			WEAAnswerCandidate.writeSearchCandidatesToXMLFile(allCandidates, outpath);
		}
		System.out.println("DONE!");
	}
}
