/*
 * Loads questions together with their answer candidates from one XML file using dom4j. Each child
 * of the root is read as a question (lineNum, QID, domain, questionText, PAUTIDs). Its
 * answerCandidates element lists candidates with their own question fields, passage fields,
 * Polarity, featureVector and alignments. Each candidate is built with the string constructor and
 * attached to its question through addAnswerCandidate, and questions are returned in file order.
 */
package renviza.watson.wea.common;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

public class WEAEfficientReader {
	
	public static List<WEAQuestion> readQuestionAnswerCandidatesFromXMLFile(String inPath){
		List<WEAQuestion> QSet = new ArrayList<WEAQuestion>();
		
		SAXReader reader = new SAXReader();
		// do not resolve external entities or DTDs
		try{
			// External entity and DTD loading is switched off before parsing. If the parser
			// rejects a feature, the error is only printed and reading goes on.
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (SAXException e){
			e.printStackTrace();
		}
        Document document = null;
		try{
			document = reader.read(new File(inPath));
		} catch (DocumentException e){
			// A parse failure is rethrown unchecked with the path attached, so callers need not
			// handle DocumentException.
			throw new RuntimeException("Cannot read XML file: " + inPath, e);
		}
		Element root = document.getRootElement();
		
		Iterator<Element> questionIter = root.elementIterator();
		while (questionIter.hasNext()){
			Element question = questionIter.next();
			// dom4j's elementText returns null for a missing child, so absent fields reach the
			// constructors as null; a missing featureVector leaves the candidate's fv null.
			String lineNum = question.elementText("lineNum");
			String QID = question.elementText("QID");
			String domain = question.elementText("domain");
			String questionText = question.elementText("questionText");
			String PAUTIDs = question.elementText("PAUTIDs");
			WEAQuestion Ques = new WEAQuestion(lineNum, QID, questionText, domain, PAUTIDs);
			
			// Every question element must contain answerCandidates, since its iterator is taken
			// without a null check.
			Element candidates = question.element("answerCandidates");
			Iterator<Element> candidateIter = candidates.elementIterator();
			while (candidateIter.hasNext()){
				Element candidate = candidateIter.next();
				String relevantQID = candidate.elementText("QID");
				String relevantQuestionText = candidate.elementText("questionText");
				String PAUTID = candidate.elementText("PAUTID");
				String PAUTitle = candidate.elementText("PAUTitle");
				String PAUContent = candidate.elementText("PAUContent");
				String Polarity = candidate.elementText("Polarity");
				String featureVector = candidate.elementText("featureVector");
				String alignment = candidate.elementText("alignments");
				
				WEAAnswerCandidate Cand = new WEAAnswerCandidate(relevantQID, relevantQuestionText, PAUTID, PAUTitle, PAUContent, Polarity, featureVector, alignment);
				Ques.addAnswerCandidate(Cand);
			}
			QSet.add(Ques);
		}
		return QSet;
	}

	public static void main(String[] args) throws DocumentException {
		String inPath = "/nls/p/1193/ws/ws/watson/wea_data/competition4/IR/search/spj/output/dev/dev.fv.13";
		List<WEAQuestion> QSet = readQuestionAnswerCandidatesFromXMLFile(inPath);
		
		// Prints, for each question, its line number, domain, candidate count and the number of
		// candidates whose polarity is "1". Each candidate needs a Polarity element for that
		// comparison.
		for (WEAQuestion question : QSet){
			String lineNum = question.lineNum + "";
			String domain = question.domain;
			int candidateSize = question.answerCandidates.size();
			int corrent = 0;
			for (WEAAnswerCandidate candidate : question.answerCandidates)	
				if (candidate.polarity.equals("1"))
					corrent++;
			System.out.println(lineNum + "\t" + domain + "\t" + candidateSize + "\t" + corrent);
		}
		
		System.out.println(QSet.size());
		System.out.println("DONE!");
	}

}
