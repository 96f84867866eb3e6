package renviza.watson.wea.wow_en;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

import renviza.watson.wea.common.WEAQuestion;
import renviza.watson.wea.japanese.JapaneseDataPrepare;

public class DataPrepare {

	/**
	 * Reads only the direct children of the root whose name is "question", in document order, and
	 * turns each into a WEAQuestion.
	 */
	public static List<WEAQuestion> readWEAQuestionsFromXMLFile(String inpath) throws IOException{
		SAXReader reader = new SAXReader();
		try {
			// do not resolve external entities or DTDs
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (SAXException e) {
			e.printStackTrace();
		}
		Document document = null;
		try {
			document = reader.read(new File(inpath));
		} catch (DocumentException e) {
			throw new IOException("Failed to parse " + inpath, e);
		}
		Element root = document.getRootElement();
		
		List<WEAQuestion> questions = new ArrayList<>();
		
		Iterator<Element> questionIter = root.elementIterator();
		while (questionIter.hasNext()) {
			Element questionElement = questionIter.next();
			if (!questionElement.getName().equals("question")){// only "question" elements are processed
				continue;
			}
			
			// properties associated with the "question" element
			String QID = questionElement.attributeValue("id"); 
			String questionText = questionElement.attributeValue("text");
			
			// properties associated with the "literal" element:
			Element PAUElement = questionElement.element("literal");// deal with "literal" element
			// A question without a "literal" child is left out of the result, and only its id is
			// printed to stdout.
			if (PAUElement == null){
				System.out.println(QID);
				continue;
			}
			String PAUTID = PAUElement.getText();
			// keep only the part before the first hyphen when the text has a " - " separator
			if (PAUTID.contains(" - ")){
				int position = PAUTID.indexOf("-");
				PAUTID = PAUTID.substring(0, position).trim();
			}				
			
			// Every kept question gets the fixed "-1" first argument and the "wow_en" tag.
			WEAQuestion question = new WEAQuestion("-1", QID, questionText, "wow_en", PAUTID);
			questions.add(question);	
		}
		return questions;
	}

	/**
	 * Read the English questions from the answer key XML file
	 * and write them out as a raw question set file.
	 */
	public static void main(String[] args) throws IOException {
		String inpath = "/5mb/b/bolt-ir/wow-en/src/questions/wea_answer_key.xml";
		List<WEAQuestion> questions = readWEAQuestionsFromXMLFile(inpath);
		
		String outPath = "/5mb/e/qaRanker01/wow_en/raw/wow_en.questionSet";
		JapaneseDataPrepare.generateRawFile(questions, outPath);
		
		System.out.println("DONE!");
	}

}
