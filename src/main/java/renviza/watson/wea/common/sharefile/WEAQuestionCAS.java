/*
 * Holds one input question together with its scored relevant-question and relevant-passage
 * candidates, and moves such records to and from dom4j XML. The Element constructor and readAllCAS
 * parse an "inputQuestion" element into a question plus two optional candidate lists, while
 * dumpToXMLNode and outputAllCAS write the same wrapper names back, so readAllCAS can read a list
 * that outputAllCAS wrote. Either candidate list may be null when its wrapper element was absent
 * or the two-argument constructor was used. The polarity helpers count a candidate as correct only
 * when its polarity string is exactly "1".
 */
package renviza.watson.wea.common.sharefile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;

import renviza.util.NumUtils;
import renviza.util.StrUtils;
import renviza.watson.wea.common.WEAQuestion;
import renviza.watson.wea.competition4.preprocess.GenerateSimilarSentenceBasedOnQASystem;

public class WEAQuestionCAS implements Comparable<WEAQuestionCAS>, Serializable{

	private static final long serialVersionUID = 1L;
	
	/**
	 * The input question
	 */
	WEAQuestion inputQuestion;
	
	/**
	 * The relevant questions
	 */
	List<WEACandidateCAS> relevantQuestions;
	
	/**
	 * The relevant passages
	 */
	List<WEACandidateCAS> relevantPassages;
	
	/**
	 * Leaves relevantPassages null, so hasCorrectAnswer(true) and dumpToXMLNode see no passages
	 * until setRelevantPassages is called.
	 */
	public WEAQuestionCAS(WEAQuestion inputQuestion, List<WEACandidateCAS> relevantQuestions){
		this.inputQuestion = inputQuestion;
		this.relevantQuestions = relevantQuestions;
	}
	
	public WEAQuestionCAS(Element questionElement){
		
		inputQuestion = readQuestionFromXMLFile(questionElement);
		
		// A missing wrapper element leaves the matching list null rather than empty; only child
		// elements named "question" are kept and any other child is skipped.
		Element relevantQuestionsElement = questionElement.element("relevantQuestions");
		if(relevantQuestionsElement != null){
			relevantQuestions = new ArrayList<>(100);
			
			Iterator<Element> relevantQuestionIter = relevantQuestionsElement.elementIterator();
			while(relevantQuestionIter.hasNext()){
				Element relevantQuestionElement = relevantQuestionIter.next();
				if(relevantQuestionElement.getName().equals("question") == false)
					continue;
				
				WEACandidateCAS candidate = new WEACandidateCAS(relevantQuestionElement);
				relevantQuestions.add(candidate);
			}
		}
		
		// Passages are parsed the same way, keeping only "passage" children; the capacity of 100
		// is only an initial size hint, not a limit.
		Element relevantPassagesElement = questionElement.element("relevantPassages");
		if(relevantPassagesElement!=null){
			relevantPassages = new ArrayList<>(100);
			
			Iterator<Element> relevantPassageIter = relevantPassagesElement.elementIterator();
			while(relevantPassageIter.hasNext()){
				Element relevantPassageElement = relevantPassageIter.next();
				if(relevantPassageElement.getName().equals("passage") == false)
					continue;
				
				WEACandidateCAS candidate = new WEACandidateCAS(relevantPassageElement);
				relevantPassages.add(candidate);
			}
			
		}
	}
	
	
	/**
	 * Whether the input question is "positive".
	 * Note: only the first relevant question is considered. If it is a correct answer, the input question is "positive".
	 * Otherwise, the input question is regarded as a negative question
	 * @return
	 */
	public boolean isCorrect(){
		// Requires a non-null, non-empty relevantQuestions list, since get(0) throws on an empty
		// list; for example polarities "0","1" give false because only the first entry counts.
		if(relevantQuestions.get(0).getPolarity().equals("1"))
			return true;
		else
			return false;
	}
	
	/**
	 * Whether the input question contains correct answers in the list of the relevant questions/passages
	 * @return
	 */
	public boolean hasCorrectAnswer(boolean considerPassage){
		// Questions are scanned first and the list must be non-null; the first polarity "1" found
		// returns true at once, e.g. questions "0","0" with a passage "1" give true only when
		// considerPassage is set.
		for(WEACandidateCAS cas : relevantQuestions){
			if(cas.getPolarity().equals("1"))
				return true;
		}
		
		if(considerPassage && relevantPassages!=null){
			for(WEACandidateCAS cas : relevantPassages){
				if(cas.getPolarity().equals("1"))
					return true;
			}
		}
		
		return false;
	}
	
	public String toString(){
		// Relevant passages are not included in this text.
		String outString = "input question:\n"+inputQuestion.toString();
		if(relevantQuestions != null){
			outString += "\nrelevant questions:";
			for(int i=0; i<relevantQuestions.size(); i++){
				outString += "\n"+relevantQuestions.get(i);
			}
		}

		return outString;
	}

	/**
	 * Ordering, and so the sorting of CAS lists, is delegated entirely to WEAQuestion.compareTo on
	 * the input questions.
	 */
	public int compareTo(WEAQuestionCAS o) {
		return this.inputQuestion.compareTo(o.inputQuestion);
	}
	
	public WEAQuestion getInputQuestion() {
		return inputQuestion;
	}

	public void setInputQuestion(WEAQuestion inputQuestion) {
		this.inputQuestion = inputQuestion;
	}

	public List<WEACandidateCAS> getRelevantQuestions() {
		return relevantQuestions;
	}

	public void setRelevantQuestions(List<WEACandidateCAS> relevantQuestions) {
		this.relevantQuestions = relevantQuestions;
	}
	
	public List<WEACandidateCAS> getRelevantPassages() {
		return relevantPassages;
	}

	public void setRelevantPassages(List<WEACandidateCAS> relevantPassages) {
		this.relevantPassages = relevantPassages;
	}
	
	public void dumpToXMLNode(Element questionElement){
		// The input question's own fields are written first by the shared writer, with -1.0 and
		// null for its extra arguments. The wrappers below use the names the Element constructor
		// reads, and a null list writes no wrapper, so it reads back as null.
		GenerateSimilarSentenceBasedOnQASystem.writeOutQuestionToXMLFile(this.getInputQuestion(), questionElement, -1.0, null);
		
		if(relevantQuestions != null){
			Element relevantQuestionsElement = questionElement.addElement("relevantQuestions");
			for(WEACandidateCAS candidate : this.getRelevantQuestions()){
				Element relevantQuestionElement = relevantQuestionsElement.addElement("question");
				candidate.dumpToXMLNode(relevantQuestionElement);
			}
		}
		if(relevantPassages != null){
			Element relevantPassagesElement = questionElement.addElement("relevantPassages");
			for(WEACandidateCAS candidate: this.getRelevantPassages()){
				Element relevantpassageElement = relevantPassagesElement.addElement("passage");
				candidate.dumpToXMLNode(relevantpassageElement);
			}
		}
	}
	

	
	public static WEAQuestion readQuestionFromXMLFile(Element questionElement){
		String lineNum = questionElement.elementText("lineNum");
		String QID = questionElement.elementText("QID");
		String questionText = questionElement.elementText("questionText");
		// The shared sentence delimiter is turned back into line breaks in both the question text
		// and its dependency; the other fields are passed through as raw element text.
		questionText = StrUtils.replacePatterns(questionText, GenerateSimilarSentenceBasedOnQASystem.sentenceDelimiter, "\n");
		String domain = questionElement.elementText("domain");
		String PAUTIDs = questionElement.elementText("PAUTIDs");
		String questionDependency = questionElement.elementText("questionDependency");
		questionDependency = StrUtils.replacePatterns(questionDependency, GenerateSimilarSentenceBasedOnQASystem.sentenceDelimiter, "\n");	
		
		WEAQuestion question = new WEAQuestion(lineNum, QID, questionText, domain, PAUTIDs, questionDependency);
		return question;
		
	}
	
	public static List<WEAQuestionCAS> readAllCAS(String inpath){
		return readAllCAS(inpath, null);
	}
	/**
	 * A null domain keeps every question; otherwise each question is fully parsed before its
	 * domain is compared, and only exact matches are kept. Parse failures surface as an unchecked
	 * RuntimeException carrying the path.
	 */
	public static List<WEAQuestionCAS> readAllCAS(String inpath, String domain){
		List<WEAQuestionCAS> cas = new ArrayList<>();
		
		SAXReader reader = new SAXReader();
		Document document = null;
		try {
			document = reader.read(new File(inpath));
		} catch (DocumentException e) {
			throw new RuntimeException("Cannot read " + inpath, e);
		}
		Element root = document.getRootElement();
		Iterator<Element> questionIter = root.elementIterator();
		while(questionIter.hasNext()){
			Element questionElement = questionIter.next();
			// Only direct root children named "inputQuestion" are treated as records; other
			// elements are ignored.
			if(questionElement.getName().equals("inputQuestion") == false)
				continue;
			
			WEAQuestionCAS question = new WEAQuestionCAS(questionElement);
			
			if(domain != null && !question.getInputQuestion().getDomain().equals(domain))
				continue;
			
			cas.add(question);
		}
		
		return cas;
	}
	
	public static void outputAllCAS(List<WEAQuestionCAS> questions, String outpath) throws IOException{
		// Each question becomes one "inputQuestion" child of a "RankResults" root, in list order,
		// which is the layout readAllCAS expects.
		Document doc = DocumentHelper.createDocument();
		Element root = doc.addElement("RankResults");
		
		for(WEAQuestionCAS question : questions){
			Element questionElement = root.addElement("inputQuestion");
			question.dumpToXMLNode(questionElement);
		}
		
		OutputFormat format = OutputFormat.createPrettyPrint();  	
        format.setEncoding("UTF-8");  

        File file = new File(outpath);  
        // try-with-resources closes the stream even if writing fails; the output is pretty-printed
        // UTF-8 and an existing file is overwritten.
        try (FileOutputStream out = new FileOutputStream(file)) {
		XMLWriter writer = new XMLWriter(out, format);  
        writer.write(doc);  		
        writer.close();
        }
	}
	
	/**
	 * Breaks a list of CAS into several files of at most batchSize questions each
	 * @param questions
	 * @param outPrefix
	 * @param batchSize
	 * @throws IOException
	 */
	public static void outputAllCASIntoSeveralFiles(List<WEAQuestionCAS> questions, String outPrefix, int batchSize) throws IOException{
		// The number of files comes from NumUtils.upperBound of size/batchSize. File i holds
		// indices from i*batchSize up to the smaller of (i+1)*batchSize and the list size, e.g. 25
		// questions with batchSize 10 give file 2 holding indices 20 to 24.
		int foldSize = NumUtils.upperBound(questions.size()/(float)batchSize);
		for(int i=0; i<foldSize; i++){
			int start = i*batchSize;
			if(start > questions.size())
				continue;
			int end = start+batchSize;
			if(end > questions.size())
				end = questions.size();
			
			List<WEAQuestionCAS> curQuestions = new ArrayList<>(batchSize);
			for (int k = start; k < end; k++) {
				curQuestions.add(questions.get(k));
			}
			
			// Files are named by appending the batch index, e.g. prefix "out" gives "out.0.xml",
			// "out.1.xml".
			String outPath = outPrefix + "."+i+".xml";
			outputAllCAS(curQuestions, outPath);
		}
		
	}
	
	public static void main(String[] args) {
		String inputPath = "/nls/p/1193/ws/ws/watson/wea_data/competition4/preprocessed/search/similarSentence/clienta.train.similar.txt.xml.mealign";
		System.out.print("Reading ... ");
		// Diagnostic run: prints input questions whose relevant-question list is empty and
		// candidates that have no feature vector.
		List<WEAQuestionCAS> wea_cases = readAllCAS(inputPath);
		System.out.println("DONE!");
		
		for(WEAQuestionCAS question : wea_cases){
			List<WEACandidateCAS> relevantQuestions = question.getRelevantQuestions();
			if(relevantQuestions.isEmpty()){
				System.out.println(question.getInputQuestion());
			}
			for(WEACandidateCAS candidate : relevantQuestions){
				candidate.getPolarity();
				double[] features = candidate.getFeatureVectors();
				if(features == null){
					System.out.println("=========");
					System.out.println(candidate.getRelevantQuestion());
				}
			}
		}
	}
}
