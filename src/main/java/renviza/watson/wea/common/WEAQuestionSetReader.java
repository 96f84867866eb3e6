/*
 * Reads and writes question sets with their answer candidates through the DOM, using a
 * nested-element XML format. writeToXMLFile builds a trainSet root with one question element per
 * record; each holds lineNum, QID, domain, questionText, PAUTIDs and an answerCandidates element
 * of candidate children. readQuestionsFromXMLFile(String) walks those same element names back into
 * WEAQuestion and WEAAnswerCandidate objects, matching children by name so their order does not
 * matter. The fold overload instead gathers numbered files through WEAEfficientReader.
 */
package renviza.watson.wea.common;

import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import renviza.util.IOUtils;
import renviza.util.StrUtils;

public class WEAQuestionSetReader
{

	/**
	 * Reads prefix.0 through prefix.(fold-1) in order and concatenates them; for example, prefix
	 * data with fold 3 reads data.0, data.1 and data.2. A fold of 0 or less returns an empty list.
	 */
	public static List<WEAQuestion> readQuestionsFromXMLFile(String prefix, int fold) 
	{
		List<WEAQuestion> QSet = new ArrayList<WEAQuestion>();
		for (int i=0; i<fold; i++)
		{
			String inpath = prefix+"."+i;
			System.out.println("Reading from "+inpath);
			List<WEAQuestion> subSet = WEAEfficientReader.readQuestionAnswerCandidatesFromXMLFile(inpath);
			QSet.addAll(subSet);
		}
		return QSet;
	}
	
	/**
	 * Only direct children of the root named "question" are read; whitespace text nodes fail the
	 * name check and are skipped. Empty and missing fields read as "".
	 */
	public static List<WEAQuestion> readQuestionsFromXMLFile(String inpath) 
	{
		List<WEAQuestion> QSet = new ArrayList<WEAQuestion>();
		
		Document document = IOUtils.readInXmlFile(inpath);
		
		Element root = document.getDocumentElement();
		Node question = root.getFirstChild();
		while (question != null)
		{
			if (question.getNodeName().equals("question"))
			{
				String lineNum = ""; 
				String QID = "";
				String domain = "";
				String questionText = "";
				String PAUTIDs = "";
				// Stays null unless an answerCandidates child is present, and the candidate loop
				// below reads its children, so each question element must carry one.
				Node answerCandidates = null;
				
				Node node = question.getFirstChild();
				while (node != null) 
				{
					if (node.getNodeName().equals("lineNum"))
						lineNum = node.getTextContent();
					else if (node.getNodeName().equals("QID"))
						QID = node.getTextContent();
					else if (node.getNodeName().equals("domain"))
						domain = node.getTextContent();
					else if (node.getNodeName().equals("questionText"))
						questionText = node.getTextContent();
					else if (node.getNodeName().equals("PAUTIDs"))
						PAUTIDs = node.getTextContent();
					else if (node.getNodeName().equals("answerCandidates"))
						answerCandidates = node;
					
					node = node.getNextSibling();
				}
				
				// lineNum text must be numeric because the constructor parses it with
				// Integer.valueOf; the PAUTIDs text is split by change2List.
				WEAQuestion Ques = new WEAQuestion(lineNum, QID, questionText, domain, PAUTIDs);
				
				Node candidate = answerCandidates.getFirstChild();
				while (candidate != null)
				{
					if (candidate.getNodeName().equals("candidate"))
					{
						String relevantQID = "";
						String relevantQuestionText = "";
						String PAUTID = "";
						String PAUTitle = "";
						String PAUContent = "";
						// Polarity, feature vector and alignment default to null rather than
						// empty. writeToXMLFile emits those three elements only for non-null
						// values, so absent elements read back as null.
						String Polarity = null;
						String featureVector = null;
						String alignment = null;
						
						Node cand_node = candidate.getFirstChild();
						while (cand_node != null)
						{
							if (cand_node.getNodeName().equals("QID"))
								relevantQID = cand_node.getTextContent();
							else if (cand_node.getNodeName().equals("questionText"))
								relevantQuestionText = cand_node.getTextContent();
							else if (cand_node.getNodeName().equals("PAUTID"))
								PAUTID = cand_node.getTextContent();
							else if (cand_node.getNodeName().equals("PAUTitle"))
								PAUTitle = cand_node.getTextContent();
							else if (cand_node.getNodeName().equals("PAUContent"))
								PAUContent = cand_node.getTextContent();
							else if (cand_node.getNodeName().equals("Polarity"))
								Polarity = cand_node.getTextContent();
							else if (cand_node.getNodeName().equals("featureVector"))
								featureVector = cand_node.getTextContent();
							else if (cand_node.getNodeName().equals("alignments"))
								alignment = cand_node.getTextContent();
							
							cand_node = cand_node.getNextSibling();
						}
						
						WEAAnswerCandidate Cand = new WEAAnswerCandidate(relevantQID, relevantQuestionText,
								PAUTID, PAUTitle, PAUContent, Polarity, featureVector, alignment);
						Ques.addAnswerCandidate(Cand);
					}

					candidate = candidate.getNextSibling();
				}
				
				QSet.add(Ques);
			}
			
			question = question.getNextSibling();
		}
		
		return QSet;
	}
	
	public static void writeToXMLFile(List<WEAQuestion> questions, String outpath)
	{
		Document document = null;
		try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            DocumentBuilder builder = factory.newDocumentBuilder();
            document = builder.newDocument();
        } 
        catch (ParserConfigurationException e) {
        	System.out.println(e.getMessage());
        }
		
		// The reader ignores the root name and looks only at its question children.
		Element root = document.createElement("trainSet");
		document.appendChild(root);
		for (WEAQuestion question : questions)
		{
			// Each question must have a non-null candidate list, since the loop below iterates
			// over it directly; a question that never had addAnswerCandidate called has null here.
			List<WEAAnswerCandidate> candidates = question.getAnswerCandidates();
			
			Element questionElement = document.createElement("question");
			root.appendChild(questionElement);
			
			Element lineNumElement = document.createElement("lineNum");
			// Written as decimal text so that the reader's constructor can parse it back with
			// Integer.valueOf; an unset value is written as -1.
			lineNumElement.appendChild(document.createTextNode(question.lineNum+""));
			questionElement.appendChild(lineNumElement);
			
			Element QIDElement = document.createElement("QID");
			QIDElement.appendChild(document.createTextNode(question.QID));
			questionElement.appendChild(QIDElement);
			
			Element DomainElement = document.createElement("domain");
			DomainElement.appendChild(document.createTextNode(question.domain));
			questionElement.appendChild(DomainElement);
			
			Element QuestionTextElement = document.createElement("questionText");
			QuestionTextElement.appendChild(document.createTextNode(question.questionText));
			questionElement.appendChild(QuestionTextElement);
			
			Element PAUTIDsElement = document.createElement("PAUTIDs");
			PAUTIDsElement.appendChild(document.createTextNode(StrUtils.List2String(question.PAUTIDs)));
			questionElement.appendChild(PAUTIDsElement);
			
			Element candidatesElement = document.createElement("answerCandidates");
			questionElement.appendChild(candidatesElement);
			for (WEAAnswerCandidate candidate : candidates)
			{
				Element candidateElement = document.createElement("candidate");
				candidatesElement.appendChild(candidateElement);
				
				Element RelevantQIDElement = document.createElement("QID");
				RelevantQIDElement.appendChild(document.createTextNode(candidate.QID));
				candidateElement.appendChild(RelevantQIDElement);
				
				Element RelevantQuestionText = document.createElement("questionText");
				RelevantQuestionText.appendChild(document.createTextNode(candidate.questionText));
				candidateElement.appendChild(RelevantQuestionText);
				
				Element PAUTIDElement = document.createElement("PAUTID");
				PAUTIDElement.appendChild(document.createTextNode(candidate.PAUTID));
				candidateElement.appendChild(PAUTIDElement);
				
				Element PAUTitleElement = document.createElement("PAUTitle");
				PAUTitleElement.appendChild(document.createTextNode(candidate.PAUTitle));
				candidateElement.appendChild(PAUTitleElement);
				
				Element PAUContentElement = document.createElement("PAUContent");
				PAUContentElement.appendChild(document.createTextNode(candidate.PAUContent));
				candidateElement.appendChild(PAUContentElement);
				
				// Optional fields are written only when set, which keeps null values null across a
				// write and read.
				if (candidate.polarity != null)
				{
					Element PolarityElement = document.createElement("Polarity");
					PolarityElement.appendChild(document.createTextNode(candidate.polarity));
					candidateElement.appendChild(PolarityElement);
				}
				
				if (candidate.alignment != null)
				{
					Element alignmentElement = document.createElement("alignments");
					alignmentElement.appendChild(document.createTextNode(candidate.alignment));
					candidateElement.appendChild(alignmentElement);
				}
				
				if (candidate.fv != null)
				{
					Element featureVectorElement = document.createElement("featureVector");
					// fv is turned into text by StrUtils.DoubleArrays2String and is read back as
					// the featureVector string.
					featureVectorElement.appendChild(document.createTextNode(StrUtils.DoubleArrays2String(candidate.fv)));
					candidateElement.appendChild(featureVectorElement);
				}
			}
		}
		
		IOUtils.writeOutXmlFile(document, outpath);
	}
	
	public static void main(String[] args) 
	{
		String inXmlPath = "/nls/p/1193/ws/ws/watson/wea_data/competition4/IR/train.IR.xml";
		// Loads one fixed data file and prints how many questions it holds.
		List<WEAQuestion> QSet = WEAQuestionSetReader.readQuestionsFromXMLFile(inXmlPath);
		
		System.out.println(QSet.size());
		
		System.out.println("DONE!");
	}
	
}
