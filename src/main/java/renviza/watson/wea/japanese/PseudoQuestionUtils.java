/*
 * Turns passages read from a tokenized raw file into pseudo questions and writes them out as
 * question XML. Each build method reads the same map of passage ID to WEAPAU and walks it once.
 * For each passage it emits a question from the title, one per content sentence, or both, tagging
 * the passage ID with "title-" or "content-". main instead joins an existing training question XML
 * with a pseudo question XML and converts the combined list to training JSON for "ja".
 */
package renviza.watson.wea.japanese;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import renviza.util.StrUtils;
import renviza.watson.wea.common.NewXmlIOUtils2SupportDependency;
import renviza.watson.wea.common.WEAPAU;
import renviza.watson.wea.common.WEAQuestion;
import renviza.watson.wea.wow_en.GeneratePlainFilesBasedXMLFile;

public class PseudoQuestionUtils {
	public static void buildPseudoQuestionWithPAUTitle(String PAUTokPath, String outpath, String domain) throws IOException {
		Map<String, WEAPAU> ID_PAU_Map = NewXmlIOUtils2SupportDependency.readPAUsFromRawFile(PAUTokPath);
		// Presized to one entry per passage, which fits the title-only case exactly.
		List<WEAQuestion> questions = new ArrayList<WEAQuestion>(ID_PAU_Map.size());
		
		for(String PAUTID : ID_PAU_Map.keySet()) {
			WEAPAU pau = ID_PAU_Map.get(PAUTID);
			String title = StrUtils.concatenate(pau.getTitle());
			// Keeps only the text after the last colon, so "A: B: Topic" becomes "Topic"; a title
			// with no colon is kept whole, and one ending in a colon becomes empty.
			if(title.contains(":")) {
				int position = title.lastIndexOf(":");
				title = title.substring(position+1).trim();
			}
			// The "title-" prefix tells title-derived entries apart from the "content-" entries
			// the other builders make for the same passage ID.
			WEAQuestion quesiton = new WEAQuestion("-1", "title-"+PAUTID, title, domain, PAUTID);
			questions.add(quesiton);
		}
		
		NewXmlIOUtils2SupportDependency.outputWEAQuestionsToXMLFile(questions, outpath);
	}
	
	public static void buildPseudoQuestionWithPAUContent(String PAUTokPath, String outpath, String domain) throws IOException {
		Map<String, WEAPAU> ID_PAU_Map = NewXmlIOUtils2SupportDependency.readPAUsFromRawFile(PAUTokPath);
		List<WEAQuestion> questions = new ArrayList<WEAQuestion>(ID_PAU_Map.size());
		
		for(String PAUTID : ID_PAU_Map.keySet()) {
			WEAPAU pau = ID_PAU_Map.get(PAUTID);
			
			//build questions based on PAU title
			String title = StrUtils.concatenate(pau.getTitle());
			if(title.contains(":")) {
				int position = title.lastIndexOf(":");
				title = title.substring(position+1).trim();
			}
			// Same title handling as buildPseudoQuestionWithPAUTitle, so each passage gives one
			// title question before its content questions.
			questions.add(new WEAQuestion("-1", "title-"+PAUTID, title, domain, PAUTID));
			
			//build questions based on PAU content
			String pauContent = pau.getContent();
			String[] sentences = pauContent.split(NewXmlIOUtils2SupportDependency.sentenceDelimiter);
			for(String sentence : sentences) {
				// Breaks only at a full stop with a space on each side, as in tokenized text: "a 。
				// b" becomes "a 。\nb", so each piece keeps its stop and loses the space after it.
				sentence = sentence.trim().replace(" 。 ", " 。\n");
				
				String[] sents = sentence.split("\n");
				// An empty sentence still gives one piece, an empty string, which is added as a
				// question.
				for(String sent : sents) {
					WEAQuestion quesiton = new WEAQuestion("-1", "content-"+PAUTID, sent, domain, PAUTID);
					questions.add(quesiton);
				}
			}
		}
		
		NewXmlIOUtils2SupportDependency.outputWEAQuestionsToXMLFile(questions, outpath);
	}
	
	public static void buildRawPseudoQuestion(String PAUTokPath, String outpath, String domain) throws IOException {
		Map<String, WEAPAU> ID_PAU_Map = NewXmlIOUtils2SupportDependency.readPAUsFromRawFile(PAUTokPath);
		List<WEAQuestion> questions = new ArrayList<WEAQuestion>(ID_PAU_Map.size());
		
		for(String PAUTID : ID_PAU_Map.keySet()) {
			WEAPAU pau = ID_PAU_Map.get(PAUTID);
			String pauContent = pau.getContent();
			String[] sentences = pauContent.split(NewXmlIOUtils2SupportDependency.sentenceDelimiter);
			for(String sentence : sentences) {
				// Unlike the tokenized variant, this breaks after every 。, ? and ! whether or not
				// spaces surround them. Trimming before each replace drops a newline left at the
				// end by the step before, so "はい。" yields only "はい。".
				sentence = sentence.trim().replace("。", "。\n");
				sentence = sentence.trim().replace("?", "?\n");
				sentence = sentence.trim().replace("!", "!\n");
				
				// Trailing empty strings are dropped by split, so a sentence ending in a mark
				// gives no blank question.
				String[] sents = sentence.split("\n");
				for(String sent : sents) {
					WEAQuestion quesiton = new WEAQuestion("-1", "content-"+PAUTID, sent, domain, PAUTID);
					questions.add(quesiton);
				}
			}
		}
		
		NewXmlIOUtils2SupportDependency.outputWEAQuestionsToXMLFile(questions, outpath);
	}


	public static void main(String[] args) throws IOException {
		String quesitonSetPath = "/5mb/e/qaRanker01/ja-jp/questionData/raw/split/train.question.xml";
		String pseudoQuestionPath = "/5mb/e/qaRanker01/ja-jp/questionData/raw/split/pseudoQuestions.xml";
		String outpath = "/5mb/e/qaRanker01/wow_raw_json/wow_jp.train.withPAU.json";
		
		List<WEAQuestion> trainQuestions = NewXmlIOUtils2SupportDependency.readWEAQuestionsFromXMLFile(quesitonSetPath);
		
		// Pseudo questions are appended after the real training questions, so the printed size is
		// the sum of both files.
		trainQuestions.addAll(
				NewXmlIOUtils2SupportDependency.readWEAQuestionsFromXMLFile(pseudoQuestionPath)
				);
		System.out.println(trainQuestions.size());
		GeneratePlainFilesBasedXMLFile.generateJSON4Train(
				trainQuestions,
				outpath,
				"ja"
				);
		System.out.println("DONE!");
	}
}
