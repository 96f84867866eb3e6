package renviza.watson.wea.factoid;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import renviza.datastructure.Pair;
import renviza.util.StrUtils;

public class PassagesGenerationTest {
	
	public static void main(String[] args) throws IOException {
		String inpath = "/5mb/e/qaRanker01/factoid/search/docs/tmp";
		Map<String, String> DocID_Text_map = BuildLuceneIndex.readDocuments(inpath);
		int passage_len = 1000;
		for (String DocID : DocID_Text_map.keySet()) {
			String docText = DocID_Text_map.get(DocID);
			docText = StrUtils.removeSIREClassLabel(docText);
			// remove the sires information
			String[] sentences = docText.split("\n");
			List<Pair<String, String>> passages = GeneratePassages.splitDocumentIntoPassagesBySentenceAndLength(DocID, 
				docText, passage_len);
			for (Pair<String, String> passage: passages) {
				String passageID = passage.getFirst();
				String passageText = passage.getSecond();
				
				// <passageID>-<passage_generation_method>-<docStart>-<docEnd>-<sentStart>-<sentEnd>-<startOffsetWithinSentence>-<endOffsetWithinSentence>
				// diff_technology-12884-0-1000-0-1-0-30
				String[] items = passageID.split("-");
				int start = Integer.valueOf(items[2]);
				int end = Integer.valueOf(items[3]);
				int sentStart = Integer.valueOf(items[4]);
				int sentEnd = Integer.valueOf(items[5]);
				int startOffsetWithinSentence = Integer.valueOf(items[6]);
				int endOffsetWithinSentence = Integer.valueOf(items[7]);
				String sentenceSnippet = "";
				for (int i = sentStart; i < sentEnd; i ++) {
					String curSent = sentences[i];
					if (i == sentEnd - 1) {
						curSent = curSent.substring(0, endOffsetWithinSentence);
					}
					if (i == sentStart) {
						curSent = curSent.substring(startOffsetWithinSentence);
					}
					sentenceSnippet = sentenceSnippet + " " + curSent;
				}
				sentenceSnippet = sentenceSnippet.trim();
				String documentSnippet = docText.substring(start, end);
				System.out.println("=========" + passageID + "=========");
				System.out.println(passageText);
				System.out.println(sentenceSnippet);
				System.out.println(documentSnippet);
			}
		}
		System.out.println(DocID_Text_map.size());
		System.out.println("DONE!");
	}
}
