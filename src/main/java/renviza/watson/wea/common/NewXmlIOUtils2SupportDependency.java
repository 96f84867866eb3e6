/*
 * Moves question and passage ("PAU") data between line-oriented raw tag files, dom4j XML documents
 * and readable text reports. Raw token and dependency files are parsed separately, then merged
 * into WEAQuestion objects by list position and into WEAPAU objects by ID. The merged data feeds
 * candidate construction, which pairs each question with each PAU it lists. The XML writers and
 * readers share one element vocabulary and the sentenceDelimiter field: newlines become the
 * delimiter on write and are restored on read, so both sides must use the same element names and
 * delimiter. Further helpers read many XML files in parallel, and turn ranked XML output into text
 * reports or compare two rankings.
 */
package renviza.watson.wea.common;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Semaphore;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;
import org.xml.sax.SAXException;

import renviza.threads.WorkQueue;
import renviza.util.IOUtils;
import renviza.util.NumUtils;
import renviza.util.StrUtils;

/**
 * Read and Write XML files.
 */

public class NewXmlIOUtils2SupportDependency {

	/**
	 * Public and non-final, so any caller can change it. Text written under one value and read
	 * back under another keeps the delimiter instead of becoming newlines again. The raw-file
	 * readers also join body lines with it.
	 */
	public static String sentenceDelimiter = "<sentDelimiter>"; // separator among sentences of a SIRE text
	
	/**
	 * SAX reader that does not resolve external entities or load external DTDs
	 */
	private static SAXReader createSAXReader(){
		// Disables external general entities, external parameter entities and external DTD loading
		// on every reader this class builds. If the parser rejects a feature, the SAXException is
		// only printed, and the reader is still returned with any features not yet set left at
		// their defaults.
		SAXReader reader = new SAXReader();
		try {
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (SAXException e) {
			e.printStackTrace();
		}
		return reader;
	}
	
	/********************************************************************************************************
	 *************************************Part A: Write out the answer candidate to a XML file --- begin*************************************************
	 **********************************************************************************************************/
	/**
	 * create a new element associated with a answer candidate
	 * @param candidate
	 * @param root
	 */
	private static void writeOutAnswerCandidateToXMLFile(WEAAnswerCandidate candidate, Element root){
		// A rank of -1 is the "unranked" marker, so neither rank nor score is written.
		writeOutAnswerCandidateToXMLFile(candidate, root, -1);
	}
	/**
	 * Appends one candidate element under root, so repeated calls keep the list in call order.
	 * QID, questionText, PAUTID and PAUTitle are always written. Every other child is written only
	 * when its value is non-null, and readAnswerCandidateFromXMLFile treats a missing child as
	 * "not set".
	 */
	private static void writeOutAnswerCandidateToXMLFile(WEAAnswerCandidate candidate, Element root, int rank){
		
		Element candidateElement = root.addElement("candidate");
		
		// Score is written together with rank only in ranked mode. A candidate stored unranked
		// therefore comes back without its score.
		if(rank>-1){
			Element rankElement = candidateElement.addElement("rank");
			rankElement.setText(rank+"");
			
			Element ScoreElement = candidateElement.addElement("score"); 
			ScoreElement.setText(candidate.getScore()+"");
		}
	
		
		Element QIDElement = candidateElement.addElement("QID"); 
		QIDElement.setText(candidate.getQID());
		
		String questionText = candidate.getQuestionText();
		// Newlines are folded into the delimiter so that multi-sentence text survives as one
		// element text. The reader reverses this.
		questionText = StrUtils.replacePatterns(questionText, "\n", sentenceDelimiter);
		Element questionTextElement = candidateElement.addElement("questionText"); 
		questionTextElement.setText(questionText);
		
		if(candidate.getQuestionDependency()!=null){
			String questionDependency = candidate.getQuestionDependency();
			questionDependency = StrUtils.replacePatterns(questionDependency, "\n", sentenceDelimiter);
			Element questionDependencyElement = candidateElement.addElement("questionDependency"); 
			questionDependencyElement.setText(questionDependency);
		}
		
		
		Element PAUTIDElement = candidateElement.addElement("PAUTID"); 
		PAUTIDElement.setText(candidate.getPAUTID());
		
		String PAUTitle = candidate.getPAUTitle();
		PAUTitle = StrUtils.replacePatterns(PAUTitle, "\n", sentenceDelimiter);
		Element PAUTitleElement = candidateElement.addElement("PAUTitle"); 
		PAUTitleElement.setText(PAUTitle);
		
		if(candidate.getPAUTitleDependency()!=null){
			String PAUTitleDependency = candidate.getPAUTitleDependency();
			PAUTitleDependency = StrUtils.replacePatterns(PAUTitleDependency, "\n", sentenceDelimiter);
			Element PAUTitleDependencyElement = candidateElement.addElement("PAUTitleDependency"); 
			PAUTitleDependencyElement.setText(PAUTitleDependency);
		}
		
		String PAUContent = candidate.getPAUContent();
		if(PAUContent!=null){
			PAUContent = StrUtils.replacePatterns(PAUContent, "\n", sentenceDelimiter);
			Element PAUContentElement = candidateElement.addElement("PAUContent"); 
			PAUContentElement.setText(PAUContent);
		}
		
		if(candidate.getPAUContentDependency()!=null){
			String PAUContentDependency = candidate.getPAUContentDependency();
			PAUContentDependency = StrUtils.replacePatterns(PAUContentDependency, "\n", sentenceDelimiter);
			Element PAUContentDependencyElement = candidateElement.addElement("PAUContentDependency");
			PAUContentDependencyElement.setText(PAUContentDependency);
		}
		
		if(candidate.getPolarity()!=null){
			Element PolarityElement = candidateElement.addElement("Polarity"); 
			PolarityElement.setText(candidate.getPolarity());
		}
		
		if(candidate.getAlignment()!=null){
			String alignment = candidate.getAlignment();
			alignment = StrUtils.replacePatterns(alignment, "\n", sentenceDelimiter);
			Element alignmentElement = candidateElement.addElement("alignment");
			alignmentElement.setText(alignment);
		}
		
		if(candidate.getFeatureVector()!=null){
			Element featureVectorElement = candidateElement.addElement("featureVector");
			// The vector is stored as the text form from StrUtils.DoubleArrays2String. The reader
			// hands that text to setFeatureVector, so the two formats must stay in step.
			featureVectorElement.setText(StrUtils.DoubleArrays2String(candidate.getFeatureVector()));
		}
		
		if(candidate.getAlignMatrix()!=null){
			Element alignMatrixElement = candidateElement.addElement("alignMatrix");
			// Written from getAlignMatrixString and read back through setAlignMatrix(String),
			// which makes these the two ends of one text format.
			alignMatrixElement.setText(candidate.getAlignMatrixString());
		}
		
	}
	
	/**
	 * Rebuilds a candidate from the children that writeOutAnswerCandidateToXMLFile produces.
	 * dom4j's elementText gives null for a missing child, so optional fields that were never
	 * written stay null or unset. Text fields get their sentence delimiters turned back into
	 * newlines before the factory call.
	 */
	private static WEAAnswerCandidate readAnswerCandidateFromXMLFile(Element candidateElement){
		
			String QID = candidateElement.elementText("QID");
			
			String questionText = candidateElement.elementText("questionText");
			questionText = StrUtils.replacePatterns(questionText, sentenceDelimiter, "\n");
			
			String questionDependency = candidateElement.elementText("questionDependency");
			questionDependency = StrUtils.replacePatterns(questionDependency, sentenceDelimiter, "\n");
			
			String PAUTID = candidateElement.elementText("PAUTID");
			
			String PAUTitle = candidateElement.elementText("PAUTitle");
			PAUTitle = StrUtils.replacePatterns(PAUTitle, sentenceDelimiter, "\n");
			
			String PAUTitleDependency = candidateElement.elementText("PAUTitleDependency");
			PAUTitleDependency = StrUtils.replacePatterns(PAUTitleDependency, sentenceDelimiter, "\n");
			
			String PAUContent = candidateElement.elementText("PAUContent");
			PAUContent = StrUtils.replacePatterns(PAUContent, sentenceDelimiter, "\n");
			
			String PAUContentDependency = candidateElement.elementText("PAUContentDependency");
			PAUContentDependency = StrUtils.replacePatterns(PAUContentDependency, sentenceDelimiter, "\n");
			
			WEAAnswerCandidate candidate = WEAAnswerCandidate.createWEAAnswerCandidateWithDependency(QID, questionText, 
					PAUTID, PAUTitle, PAUContent, questionDependency, PAUTitleDependency, PAUContentDependency);
			
			// Both a missing score and an empty score are skipped. Any other text must parse as a
			// double, or Double.valueOf throws NumberFormatException.
			String score = candidateElement.elementText("score");
			if(score!=null && !score.isEmpty())
				candidate.setScore(Double.valueOf(score));
			
			String Polarity = candidateElement.elementText("Polarity");
			if(Polarity!=null){
				candidate.setPolarity(Polarity);
			}
			
			String alignment = candidateElement.elementText("alignment");
			if(alignment!=null){
				alignment = StrUtils.replacePatterns(alignment, sentenceDelimiter, "\n");
				candidate.setAlignment(alignment);
			}
			
			String featureVector = candidateElement.elementText("featureVector");
			if(featureVector!=null){
				candidate.setFeatureVector(featureVector);
			}
			
			String alignMatrix = candidateElement.elementText("alignMatrix");
			if(alignMatrix!=null){
				candidate.setAlignMatrix(alignMatrix);
			}
			
			// Only files written in ranked mode carry a rank element. Its text must be an integer,
			// for example "3".
			String rank = candidateElement.elementText("rank");
			if(rank!=null){
				candidate.setRank(Integer.valueOf(rank));
			}
			
			return candidate;
	}
	
	/**
	 * Output one question to the root of a XML file
	 * @param question
	 * @param root
	 */
	
	public static void writeOutQuestionToXMLFile(WEAQuestion question, Element root){
		// Unranked mode: every candidate is written and given rank -1.
		writeOutQuestionToXMLFile(question, root, false);
	}
	/**
	 * Appends one question element with its header fields and, if present, its candidates. In
	 * ranked mode each candidate's rank is its list index, and setRank is called on the candidate
	 * object even when it is not written. After the first candidate with polarity "1", any later
	 * candidate with polarity "0" is dropped. Example: polarities 0,1,0,1,0 give written ranks 0,
	 * 1 and 3. In ranked mode every candidate must have a non-null polarity, because it is
	 * compared with equals.
	 */
	public static void writeOutQuestionToXMLFile(WEAQuestion question, Element root, boolean isRanked){
		
		
		Element questionElement = root.addElement("question");
		
		Element lineNumElement = questionElement.addElement("lineNum"); lineNumElement.setText(question.getLineNum()+"");
		
		Element QIDElement = questionElement.addElement("QID"); QIDElement.setText(question.getQID());
		
		String questionText = question.getQuestionText();
		questionText = StrUtils.replacePatterns(questionText, "\n", sentenceDelimiter);
		Element questionTextElement = questionElement.addElement("questionText"); questionTextElement.setText(questionText);
		
		Element domainElement = questionElement.addElement("domain"); domainElement.setText(question.getDomain());
		
		List<String> PAUTIDs = question.getPAUTIDs();
		if(PAUTIDs!=null){
			// List.toString gives the bracketed "[a, b]" form. The XML reader passes this string
			// to the WEAQuestion constructor, and the raw reader rewrites comma lists into the
			// same form.
			Element PAUTIDsElement = questionElement.addElement("PAUTIDs"); PAUTIDsElement.setText(question.getPAUTIDs().toString());
		}
		
		String dependencyTree = question.getDependencyTree();
		if(dependencyTree!=null){
			dependencyTree = StrUtils.replacePatterns(dependencyTree, "\n", sentenceDelimiter);
			Element questionDependencyElement = questionElement.addElement("questionDependency"); questionDependencyElement.setText(dependencyTree);
		}
			
		List<WEAAnswerCandidate> answerCandidates = question.getAnswerCandidates();
		if(answerCandidates!=null){
			Element candidatesElement = questionElement.addElement("candidates");
			boolean isFindCorrect = false;
			for(int i=0; i<answerCandidates.size(); i++){		
				int rank = isRanked? i:-1;
				
				WEAAnswerCandidate candidate = answerCandidates.get(i);
				candidate.setRank(rank);
				
				boolean isOutput = true;
				// Candidates after the first correct one are kept only if their polarity is not
				// "0", so further correct ones still appear.
				if(isRanked && isFindCorrect && candidate.getPolarity().equals("0")){
					isOutput = false;
				}
				
				if(isOutput){
					writeOutAnswerCandidateToXMLFile(candidate, candidatesElement, rank);
				}
				
				// Set after the output check, so the first correct candidate itself is always
				// written.
				if(isRanked && !isFindCorrect && candidate.getPolarity().equals("1")){
					isFindCorrect = true;
				}
			}
		}
		
		
	}
	
	/**
	 * Every child element of "candidates" is parsed as a candidate, whatever its name, and added
	 * in document order.
	 */
	private static WEAQuestion readQuestionFromXMLFile(Element questionElement){
		String lineNum = questionElement.elementText("lineNum");
		String QID = questionElement.elementText("QID");
		String questionText = questionElement.elementText("questionText");
		questionText = StrUtils.replacePatterns(questionText, sentenceDelimiter, "\n");
		String domain = questionElement.elementText("domain");
		
		String PAUTIDs = questionElement.elementText("PAUTIDs");
		
		String questionDependency = questionElement.elementText("questionDependency");
		questionDependency = StrUtils.replacePatterns(questionDependency, sentenceDelimiter, "\n");
		
		WEAQuestion question  = new WEAQuestion(lineNum, QID, questionText, domain, PAUTIDs, questionDependency);
		
		// Both branches return the question. Without a candidates element, the question simply has
		// no candidates added.
		Element candidatesElement = questionElement.element("candidates");
		if(candidatesElement!=null){
			Iterator<Element> candidateIter = candidatesElement.elementIterator();
			while(candidateIter.hasNext()){
				Element candidateElement = candidateIter.next();
				WEAAnswerCandidate candidate = readAnswerCandidateFromXMLFile(candidateElement);
				question.addAnswerCandidate(candidate);
			}
			return question;
		}
		else{
			return question;
		}
	}


	/********************************************************************************************************
	 **************************************** Part A: Write out the answer candidate to a XML file --- end ************************************************
	 *********************************************************************************************************/

	/********************************************************************************************************
	 **************************************** Part B: read the raw data into WEAQuestions --- begin  ************************************************
	 *********************************************************************************************************/
	
	public static List<WEAQuestion> readWEAQuestionsFromRawFile(String tokPath, String depPath) throws java.io.IOException{
		return readWEAQuestionsFromRawFile(tokPath, depPath, null);
	}
	
	/**
	 * Each file is parsed on its own with the same domain filter, and the two lists are paired by
	 * position. Example: three questions in the token file but two in the dependency file throw
	 * right away. Equal counts with differing lineNum at some index also throw.
	 */
	public static List<WEAQuestion> readWEAQuestionsFromRawFile(String tokPath, String depPath, String DOMAIN) throws java.io.IOException{
		List<WEAQuestion> questions = readQuestionFromRawFile(tokPath, DOMAIN);
		List<WEAQuestion> dependencies = readQuestionFromRawFile(depPath, DOMAIN);
		
		if(questions.size()!=dependencies.size()){
			throw new RuntimeException("Question size is not equal with dependencies size.");
		}
		
		List<WEAQuestion> questionsWithDependencies = new ArrayList<WEAQuestion>(questions.size());
		for(int i=0; i<questions.size(); i++){
			WEAQuestion question = questions.get(i);
			WEAQuestion dependency = dependencies.get(i);
			
			if(question.getLineNum()!=dependency.getLineNum()){
				throw new RuntimeException("Line number does not match!!");
			}
			
			WEAQuestion questionWithDependency = new WEAQuestion(question, dependency);
			questionsWithDependencies.add(questionWithDependency);
		}
		
		return questionsWithDependencies;
	}
	
	/**
	 * Expects a header line beginning "<question " that carries the attributes. Body lines follow
	 * until a line that is exactly "</question>". Each body line is trimmed and joined with
	 * sentenceDelimiter, so the lines "a", "b" give "a" + delimiter + "b". Lines outside a
	 * question block are skipped.
	 */
	public static List<WEAQuestion> readQuestionFromRawFile(String inpath, String DOMAIN) throws java.io.IOException{
		List<WEAQuestion> allQuestions = new ArrayList<WEAQuestion>();
		
		BufferedReader inFile = IOUtils.build_UTF8_InputStream(inpath);
		
		String line = "";
		while((line = inFile.readLine()) != null){
			if(!line.startsWith("<question ")){
				continue;
			}
			
			// Each attribute value runs from just after attr=" to the next double quote. An absent
			// attribute keeps its default: null lineNum, empty QID, domain "wow_es", and null
			// PAUTIDs.
			String lineNum = null; if(line.contains("lineNum")){
				// Needs the quoted form lineNum="…"; the value is trimmed.
				int position = line.indexOf("lineNum=\"") + "lineNum=\"".length();
				String tmp = line.substring(position);
				lineNum = tmp.substring(0,tmp.indexOf("\"")).trim();
			}
			
			
			String domain = "wow_es"; if(line.contains("domain")){
				int position = line.indexOf("domain=\"") + "domain=\"".length();
				String tmp = line.substring(position);
				domain = tmp.substring(0,tmp.indexOf("\"")).trim();
			}
			
			String QID = ""; if(line.contains("QID")){
				int position = line.indexOf("QID=\"") + "QID=\"".length();
				String tmp = line.substring(position);
				QID = tmp.substring(0,tmp.indexOf("\"")).trim();
			}
			
			String PAUTIDs = null; if(line.contains("PAUTIDs")){
				int position = line.indexOf("PAUTIDs=\"") + "PAUTIDs=\"".length();
				String tmp = line.substring(position);
				PAUTIDs = tmp.substring(0,tmp.indexOf("\"")).trim();
				// Example: "P1, P2" becomes "[P1, P2]". A single "P1", or text that already starts
				// with "[", is left unchanged.
				if(PAUTIDs.contains(", ")&&!PAUTIDs.startsWith("[")){
					PAUTIDs = "["+PAUTIDs+"]";
				}
			}
			
			String questionText = null;
			// The body is consumed before the domain check, so a question that is filtered out
			// still leaves the reader positioned at the next header.
			while((line = inFile.readLine()) != null){
				if(line.equals("</question>")){
					break;
				}
				
				if(questionText==null){
					questionText = line.trim();
				}else{
					questionText += sentenceDelimiter+line.trim();
				}
			}
			
			// A null DOMAIN keeps every question. Otherwise the value must match the domain
			// attribute exactly, or the default "wow_es" when the attribute is absent.
			if(DOMAIN!=null){
				if(!domain.equals(DOMAIN)){
					continue;
				}
			}
			
			// SIRE class labels are removed only after all body lines are joined.
			questionText = StrUtils.removeSIREClassLabel(questionText);
			
			WEAQuestion question = new WEAQuestion(lineNum, QID, questionText, domain, PAUTIDs);
			allQuestions.add(question);
			
		}
		
		
		inFile.close();
		
		return allQuestions;
		
	}
	
	/**
	 * Builds a QuestionSet document with every question written unranked. It is then
	 * pretty-printed as UTF-8, replacing any file at outpath. The finally block closes the writer
	 * even if write fails.
	 */
	public static void outputWEAQuestionsToXMLFile(List<WEAQuestion> questionsWithDependencies, String outpath) throws java.io.IOException{
		Document doc = DocumentHelper.createDocument(); 
		Element root = doc.addElement("QuestionSet");
		for(WEAQuestion question : questionsWithDependencies){
			writeOutQuestionToXMLFile(question, root);
		}
		
		OutputFormat format = OutputFormat.createPrettyPrint(); 
		format.setEncoding("UTF-8");
		File file = new File(outpath);
		XMLWriter writer = new XMLWriter(new FileOutputStream(file), format);
		try {
			writer.write( doc );
		} finally {
			writer.close();
		}
	}
	
	/**
	 * Same as outputWEAQuestionsToXMLFile, but in ranked mode. Candidates get their list index as
	 * rank, and "0" candidates after the first correct one are left out of the file.
	 */
	public static void outputRankedResult(List<WEAQuestion> questionsWithDependencies, String outpath) throws java.io.IOException{
		Document doc = DocumentHelper.createDocument(); 
		Element root = doc.addElement("QuestionSet");
		for(WEAQuestion question : questionsWithDependencies){
			writeOutQuestionToXMLFile(question, root, true);
		}
		
		OutputFormat format = OutputFormat.createPrettyPrint(); 
		format.setEncoding("UTF-8");
		File file = new File(outpath);
		XMLWriter writer = new XMLWriter(new FileOutputStream(file), format);
		try {
			writer.write( doc );
		} finally {
			writer.close();
		}
	}
	
	



	/********************************************************************************************************
	 **************************************** Part B: read the raw data into WEAQuestions --- end   ************************************************
	 *********************************************************************************************************/
	
	/********************************************************************************************************
	 **************************************** Part C: read the XML data into WEAQuestions ---- begin  ************************************************
	 *********************************************************************************************************/
	public static List<WEAQuestion> readWEAQuestionsFromXMLFile(String inpath) throws java.io.IOException{
		return readWEAQuestionsFromXMLFile(inpath, null);
	}
	

	/**
	 * Parses the whole file with the restricted SAX reader and wraps any DocumentException in an
	 * IOException. Every child of the root is read as a question. The domain filter runs after
	 * parsing, so filtered questions are still fully built first.
	 */
	public static List<WEAQuestion> readWEAQuestionsFromXMLFile(String inpath, String domain)
			throws java.io.IOException {
		List<WEAQuestion> questions = new ArrayList<WEAQuestion>();
		// dom4j document
		SAXReader reader = createSAXReader();
		Document document = null;
		try {
			document = reader.read(new File(inpath));
		} catch (DocumentException e) {
			throw new IOException(e);
		}

		Element root = document.getRootElement();
		Iterator<Element> questionIter = root.elementIterator();

		while (questionIter.hasNext()) {
			Element questionElement = questionIter.next();
			WEAQuestion question = readQuestionFromXMLFile(questionElement);
			
			if(domain!=null){
				// Needs a non-null domain on each question whenever a filter is given.
				if(!question.getDomain().equals(domain))
					continue;
			}
			questions.add(question);
		}

		return questions;
	}




	/********************************************************************************************************
	 **************************************** Part C: read the XML data into WEAQuestions--- end  ************************************************
	 *********************************************************************************************************/

	/********************************************************************************************************
	 **************************************Part D: Read the PAU data into an ID-PAU map --- begin ************************************************
	 *********************************************************************************************************/

	/**
	 * Read PAUs from raw dependency and token files
	 * @param tokPath
	 * @param depPath
	 * @return
	 * @throws java.io.IOException
	 */
	public static Map<String, WEAPAU> readPAUsFromRawFile(String tokPath, String depPath) throws java.io.IOException{
		
		// The token file's IDs decide which PAUs exist. Each is merged with the dependency PAU
		// under the same ID, or with null if the dependency file lacks that ID. The TreeMap keeps
		// entries in ascending ID order, which is also the order constructAnswerCandidates… walks
		// them.
		Map<String, WEAPAU> ID_PAU_Map = readPAUsFromRawFile(tokPath);
		Map<String, WEAPAU> ID_Dependency_Map = readPAUsFromRawFile(depPath);
		
		Map<String, WEAPAU> ID_PAUWithDependency_Map = new TreeMap<String, WEAPAU>();
		for(String ID:ID_PAU_Map.keySet()){
			WEAPAU pau = ID_PAU_Map.get(ID);
			WEAPAU dependency = ID_Dependency_Map.get(ID);
			WEAPAU newPau = new WEAPAU(pau, dependency);
			ID_PAUWithDependency_Map.put(ID, newPau);
		}
		
		return ID_PAUWithDependency_Map;
	}
	
	
	/**
	 * Read PAUs from a raw file
	 * @param inpath
	 * @return
	 * @throws java.io.IOException
	 */
	public static Map<String, WEAPAU> readPAUsFromRawFile(String inpath) throws java.io.IOException{
		// Each record starts with a line beginning "<PAU id=". The ID is the text between the
		// first and last double quote on that line, so `<PAU id="P12">` gives P12. A later record
		// with the same ID replaces the earlier one in the map.
		Map<String, WEAPAU> ID_PAU_Map = new TreeMap<String, WEAPAU>();
		
		BufferedReader inFile = IOUtils.build_UTF8_InputStream(inpath);
		
		String line = "";
		while((line = inFile.readLine()) != null){
			if(!line.startsWith("<PAU id=")){
				continue;
			}
			
			String PAUTID = line.substring(line.indexOf("\"")+1, line.lastIndexOf("\""));

			// Skips forward to a line that is exactly "<PAUTitle>", with no surrounding spaces.
			// Title lines are joined with the delimiter just like question bodies.
			while(!line.equals("<PAUTitle>")){
				line = inFile.readLine();
			}
			
			String title = null;
			while((line = inFile.readLine()) != null){
				if(line.equals("</PAUTitle>")){
					break;
				}
				
				if(title==null){
					title = line.trim();
				}else{
					title += sentenceDelimiter+line.trim();
				}
			}
			
			// After the title loop, line holds "</PAUTitle>", so the scan for "<PAUContent>"
			// starts from there.
			while(!line.equals("<PAUContent>")){
				line = inFile.readLine();
			}
			
			String content = null;
			while((line = inFile.readLine()) != null){
				if(line.equals("</PAUContent>")){
					break;
				}
				
				if(content==null){
					content = line.trim();
				}else{
					content += sentenceDelimiter+line.trim();
				}
			}
			
			// As with questions, SIRE labels are removed after joining, once per field.
			title = StrUtils.removeSIREClassLabel(title);
			content = StrUtils.removeSIREClassLabel(content);
			
			WEAPAU PAU = new WEAPAU(PAUTID, title, content);
			ID_PAU_Map.put(PAUTID, PAU);
		}
		
		inFile.close();
		
		return ID_PAU_Map;
	}

	/********************************************************************************************************
	 **************************************Part D: Read the PAU data into an ID-PAU map --- end ************************************************
	 *********************************************************************************************************/
	
	/********************************************************************************************************
	 ************* Part E: construct the all answer candidates from ID-Question map and ID-PAU map -- begin   *********************************************
	 *********************************************************************************************************/
	
	/**
	 * construct all the answer candidates from the question set and PAU set
	 * @param questionTokPath
	 * @param questionDepPath
	 * @param PAUTokPath
	 * @param PAUDepPath
	 * @param domain
	 * @param considerPAUs: if true, a PAU-only candidate is added for every PAU of the PAU set; if false, a PAU-only
	 * candidate is added only for the PAUs referenced by the questions (except "${noAnswer}").
	 * @return
	 * @throws java.io.IOException
	 */
	public static List<WEAAnswerCandidate> constructAnswerCandidatesFromQuestionSetAndPAUSetRawFile(String questionTokPath, 
			String questionDepPath, 
			String PAUTokPath, 
			String PAUDepPath, 
			String domain, 
			boolean considerPAUs) 
					throws java.io.IOException{
		
		// The domain filter applies only to questions. The PAU map always holds every PAU from the
		// PAU files.
		List<WEAQuestion> allQuestions = NewXmlIOUtils2SupportDependency.readWEAQuestionsFromRawFile(questionTokPath, questionDepPath, domain);
		Map<String, WEAPAU> allPAUs = NewXmlIOUtils2SupportDependency.readPAUsFromRawFile(PAUTokPath, PAUDepPath);
		
		List<WEAAnswerCandidate> allCandidates = new ArrayList<WEAAnswerCandidate>();
		
		for(WEAQuestion question : allQuestions){
			List<String> PAUTIDs = question.PAUTIDs;
			
			// One candidate is made for each (question, listed PAU) pair. A PAU listed twice by
			// one question gives two such candidates.
			for(String PAUTID : PAUTIDs){
				WEAPAU PAU = allPAUs.get(PAUTID);
				WEAAnswerCandidate candidate = WEAAnswerCandidate.createWEAAnswerCandidateWithDependency(question, PAU);
				allCandidates.add(candidate);
				
				if(!considerPAUs){ 
					// only when considerPAUs is false, we continue to add a candidate that does not consider the shared features
					// produced by question terms.
					
					// no PAU-only candidate for "noAnswer"
					if(PAUTID.equals("${noAnswer}"))
						continue;
					
					candidate = WEAAnswerCandidate.createWEAAnswerCandidateWithDependency(PAU);
					
					// The dedup check relies on WEAAnswerCandidate.equals and scans the whole
					// growing list each time. PAU-only candidates already in the list are
					// therefore not added again when several questions list the same PAU.
					if(!allCandidates.contains(candidate)){
						allCandidates.add(candidate);
					}
				}
			}
		}
		
		// This branch does no duplicate check. It adds exactly allPAUs.size() PAU-only candidates
		// in ascending ID order after all the question-paired ones.
		if(considerPAUs){ // when considerPAUs is true, we create a PAU-only candidate for every PAU of the dataset.
			for(WEAPAU PAU : allPAUs.values()){
				WEAAnswerCandidate candidate = WEAAnswerCandidate.createWEAAnswerCandidateWithDependency(PAU);
				allCandidates.add(candidate);
			}
		}
		
		return allCandidates;
	}

	/********************************************************************************************************
	 ************* Part E: construct the all answer candidates from ID-Question map and ID-PAU map -- end   *********************************************
	 *********************************************************************************************************/
	
	/********************************************************************************************************
	 ************* Part F: write/read the search candidates to/from a XML file  -- begin   *********************************************
	 *********************************************************************************************************/
	public static void writeSearchCandidatesToXMLFile(List<WEAAnswerCandidate> searchCandidates, 
			String outpath) throws java.io.IOException{
		
		// Writes each candidate unranked under a SearchCandidates root, so no rank or score
		// elements appear. Output is pretty-printed UTF-8 and replaces any file at outpath.
		Document doc = DocumentHelper.createDocument(); 
		Element root = doc.addElement("SearchCandidates");
		for(WEAAnswerCandidate candidate : searchCandidates){
			writeOutAnswerCandidateToXMLFile(candidate, root);
		}
		
		OutputFormat format = OutputFormat.createPrettyPrint(); 
		format.setEncoding("UTF-8");
		File file = new File(outpath);
		XMLWriter writer = new XMLWriter(new FileOutputStream(file), format);
		try {
			writer.write( doc );
		} finally {
			writer.close();
		}
		
	}
	
	/**
	 * Mirrors writeSearchCandidatesToXMLFile: every child of the root is read as a candidate, in
	 * document order. Parse failures come out as RuntimeException, not the IOException the
	 * question reader uses.
	 */
	public static List<WEAAnswerCandidate> readSearchCandidatesFromXMLFile(String inPath){
		List<WEAAnswerCandidate> searchCandidates = new ArrayList<WEAAnswerCandidate>();
		
		// dom4j document
		SAXReader reader = createSAXReader();
		Document document = null;
		try {
			document = reader.read(new File(inPath));
		} catch (DocumentException e) {
			throw new RuntimeException(e);
		}

		Element root = document.getRootElement();
		Iterator<Element> candidateIter = root.elementIterator();

		while (candidateIter.hasNext()) {
			Element candidateElement = candidateIter.next();
			WEAAnswerCandidate candidate = readAnswerCandidateFromXMLFile(candidateElement);
			searchCandidates.add(candidate);
		}

		return searchCandidates;
	}

	/********************************************************************************************************
	 ************* Part F: write/read the search candidates to/from a XML file  -- end   *********************************************
	 *********************************************************************************************************/
	
	
	/********************************************************************************************************
	 ************* Part G: read the question set from several XML files  -- begin   *********************************************
	 *********************************************************************************************************/
	public static List<WEAQuestion> readQuestionsFromSeveralXMLFiles(final String prefix, final int fold) throws java.io.IOException{
		// Reads files named prefix.0 through prefix.(fold-1) on at most 10 worker threads. Thread
		// i takes the index range starting at i*batchSize, cut off at fold. Ranges that start at
		// or past fold read nothing. For example, with batchSize 3 and fold 25, thread 8 reads
		// only file 24 and thread 9 reads none.
		final List<WEAQuestion> QSet = new ArrayList<WEAQuestion>();
		
		int numThreads = 10;
		if(fold<numThreads)
			numThreads = fold;
		
		// batchSize comes from fold/numThreads through NumUtils.upperBound. Every range, and so
		// every file that gets read, depends on it.
		final int batchSize = NumUtils.upperBound((float)fold/numThreads);
		WorkQueue wq = new WorkQueue(numThreads);
		
		// A one-permit semaphore serves as a mutex around addAll, because ArrayList is not
		// thread-safe. The order of questions in QSet follows thread timing, not file index.
		final Semaphore semaphoreForEachNode = new Semaphore(1);
		
		for(int i=0; i<numThreads; i++){
			final int start = i*batchSize;
			int end = start+batchSize;
			if(end>fold)
				end = fold;
			final int fend = end;
			
			wq.execute(new Runnable() {
				public void run() {
					// each thread reads the files <prefix>.start ... <prefix>.(fend-1)
					for(int k=start; k<fend; k++){
						String inpath  = prefix+"."+k;
						
						List<WEAQuestion> subSet = null;
						try {
							subSet = NewXmlIOUtils2SupportDependency.readWEAQuestionsFromXMLFile(inpath);
						} catch (java.io.IOException e) {
							e.printStackTrace();
						}
						
						try {
							semaphoreForEachNode.acquire();
						} catch (InterruptedException e1) {
							e1.printStackTrace();
						}
						QSet.addAll(subSet);
						semaphoreForEachNode.release();					
					}
				}
			});
		}
		
		// QSet is returned only after finishWork on the queue that ran the readers.
		wq.finishWork();
		return QSet;
	}
	/********************************************************************************************************
	 ************* Part G: read the question set from several XML files  -- end   *********************************************
	 *********************************************************************************************************/
	
	/********************************************************************************************************
	 ************* Part H: transform the ranked XML file to easily understandable text file  -- begin   *********************************************
	 *********************************************************************************************************/
	
	public static void transformRankedXMLtoTxtFile(String inpath, String outpath) throws java.io.IOException{
		// Reads the whole XML file, then writes a header block for each question. Each candidate
		// follows with its stored rank and the question text repeated. Candidates written unranked
		// show whatever rank their object holds by default.
		System.out.print("Reading test file ... "); List<WEAQuestion> testSet = readWEAQuestionsFromXMLFile(inpath); System.out.println("DONE!");
		
		BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outpath);
		for(WEAQuestion question : testSet){
			outputOneQuestion2TxtFile(question, outFile);
			
			List<WEAAnswerCandidate> candidates = question.getAnswerCandidates();
			for(WEAAnswerCandidate candidate : candidates){
				outFile.write("candidate rank: "+candidate.getRank()+"\n");
				outFile.write("input question: "+question.getQuestionText()+"\n");
				
				outputOneAnswerCandidate2TxtFile(candidate, outFile);
			}
		}
		outFile.close();
	}
	
	private static void outputOneQuestion2TxtFile(WEAQuestion question, BufferedWriter outFile) throws java.io.IOException{
		outFile.write("======================================\n");
		outFile.write("lineNum: "+question.getLineNum()+"\n");
		outFile.write("domain: "+question.getDomain()+"\n");
		outFile.write("QID: "+question.getQID()+"\n");
		outFile.write("QuestionText: "+question.getQuestionText()+"\n");
		// The PAUTID list is printed through StrUtils.List2String rather than its XML bracket
		// form.
		outFile.write("PAUTIDs: "+StrUtils.List2String(question.getPAUTIDs())+"\n");
		outFile.write("======================================\n");
	}
	
	/**
	 * Prints the stored fields as they are. Null values appear as the text "null" through string
	 * concatenation, and alignment sentences keep their newlines from XML reading.
	 */
	private static void outputOneAnswerCandidate2TxtFile(WEAAnswerCandidate candidate, BufferedWriter outFile) throws java.io.IOException{
		outFile.write("score: "+candidate.getScore()+"\n");
		outFile.write("candidate QID: "+candidate.getQID()+"\n");
		outFile.write("candidate quetionsText: "+candidate.getQuestionText()+"\n");
		outFile.write("isRelevant: "+candidate.getPolarity()+"\n");
		outFile.write("PAUTID: "+candidate.getPAUTID()+"\n");
		outFile.write("PAUTitle: "+candidate.getPAUTitle()+"\n");
		outFile.write("PAUContent: "+candidate.getPAUContent()+"\n");
		outFile.write("======Alignments======\n" + candidate.getAlignment()+"\n\n");
		
	}

	/********************************************************************************************************
	 ************* Part H: transform the ranked XML file to easily understandable text file  -- end   *********************************************
	 *********************************************************************************************************/
	
	/********************************************************************************************************
	 ************* Part I: for two sets of ranking results, output the question which is negative for one system and positive for the other  -- begin   *********************************************
	 *********************************************************************************************************/
	
	public static void compareTwoRankResults(String rank1Path, String rank2Path, String outpath) throws java.io.IOException{
		// Both files must list the same questions in the same order, and the second file must be
		// at least as long as the first. Each question needs at least one candidate, because only
		// the top-ranked one (index 0) decides correctness, meaning polarity "1". Only questions
		// where exactly one system is correct at the top are written.
		System.out.print("Reading rank set1 ... "); List<WEAQuestion> rankSet1 = NewXmlIOUtils2SupportDependency.readWEAQuestionsFromXMLFile(rank1Path); System.out.println("DONE!");
		System.out.print("Reading rank set2 ... "); List<WEAQuestion> rankSet2 = NewXmlIOUtils2SupportDependency.readWEAQuestionsFromXMLFile(rank2Path); System.out.println("DONE!");
		
		BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outpath);
		
		for(int i=0; i<rankSet1.size(); i++){
			WEAQuestion question1 = rankSet1.get(i);
			WEAQuestion question2 = rankSet2.get(i);
			
			if(question1.getLineNum()!=question2.getLineNum()){
				throw new RuntimeException("The question line nums are not matched!!");
			}
			
			boolean correct1 = question1.getAnswerCandidates().get(0).getPolarity().equals("1");
			boolean correct2 = question2.getAnswerCandidates().get(0).getPolarity().equals("1");
			
			if(!(correct1==correct2)){
				outputOneQuestion2TxtFile(question1, outFile);
				
				// These three choices follow correct1 alone, which is valid because here exactly
				// one of correct1 and correct2 is true.
				WEAQuestion correct = correct1? question1 : question2;
				WEAQuestion incorrect = correct1? question2 : question1;
				String correctSystem = correct1? "system 1" : "system 2";
				
				outFile.write("Correct system: "+correctSystem +"\n");
				outFile.write("First Result from correct system: \n");
				outputOneAnswerCandidate2TxtFile(correct.getAnswerCandidates().get(0), outFile);
				outFile.write("Results from incorrect system: \n");
				
				// The incorrect system's list is printed until at least 11 candidates are out and
				// a correct one has been seen. If the first correct one is at index 3, printing
				// stops after 11 candidates. If it is at index 15, 16 are printed. If none is
				// correct, all are printed.
				boolean findCorrect = false;
				int numOfCandidates = 0;
				for(WEAAnswerCandidate candidate : incorrect.getAnswerCandidates()){
					// The printed rank is this loop's counter, not the candidate's stored rank.
					outFile.write("candidate rank: "+numOfCandidates+"\n");
					outFile.write("input question: "+correct.getQuestionText()+"\n");
					
					outputOneAnswerCandidate2TxtFile(candidate, outFile);
					numOfCandidates++;
					
					if(candidate.getPolarity().equals("1")){
						findCorrect = true;
					}
					
					if(numOfCandidates>10 && findCorrect){
						break;
					}
				}
				
				
			}
		}		
		
		outFile.close();
		
	}
	/********************************************************************************************************
	 ************* Part I: for two sets of ranking results, output the question which is negative for one system and positive for the other  -- end   *********************************************
	 *********************************************************************************************************/
	
	public static void main(String args[]) throws java.io.IOException{	
		// Runs the two-ranking comparison on three fixed locations: two ranked XML files and the
		// text report to write.
		String rank1Path = "/nls/p/1193/ws/ws/watson/wea_data/competition4/preprocessed/search/CNN/rank.out.allfeature";
		String rank2Path = "/nls/p/1193/ws/ws/watson/wea_data/competition4/preprocessed/search/CNN/rank.out.twolayer";
		String outpath = "/nls/p/1193/ws/ws/watson/wea_data/competition4/preprocessed/search/CNN/compare.out";
		
		compareTwoRankResults(rank1Path, rank2Path, outpath);
		
		System.out.println("DONE!");
	}
	
	
	
}
