/*
 * Holds one answer candidate: a question (QID and text) paired with a passage (PAUTID, title,
 * content), plus an optional polarity label, feature vector, score, rank, alignment data and
 * dependency strings. Candidates are built from WEAQuestion and WEAPAU objects or from raw
 * strings, or read back from a search-candidate XML file.
 * constructAnswerCandidatesFromQuestionSetAndPAUSet joins each question with the passages it
 * lists, and splitLargePAUs cuts long passage contents into chunks of lines. The write/read pair
 * stores only the five text fields. Equality, hashing and ordering all derive from toString, so
 * two candidates are equal exactly when their question, passage and polarity text match.
 */
package renviza.watson.wea.common;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import renviza.util.ArrayUtils;
import renviza.util.IOUtils;
import renviza.util.NumUtils;
import renviza.watson.math.DoubleMatrix;

/**
 * @function this file defines the answer candidate
 * 
 */
public class WEAAnswerCandidate implements Serializable, Comparable<WEAAnswerCandidate>{
	private static final long serialVersionUID = 1L;
	
	// Basic information
	String QID = "none";
	/**
	 * QID and questionText keep "none" when a candidate is built from a passage alone, because the
	 * PAU-only constructor and factory never assign them.
	 */
	String questionText = "none";
	
	String PAUTID;
	String PAUTitle;
	String PAUContent;
	
	/**
	 * The dependency strings are filled only by the createWEAAnswerCandidateWithDependency
	 * factories or the setters; every constructor leaves them null.
	 */
	String questionDependency;
	String PAUTitleDependency;
	String PAUContentDependency;
	
	// Extra arguments
	String polarity;
	/**
	 * Stays null until a non-null feature-vector string reaches the string constructor or one of
	 * the setFeatureVector overloads is called.
	 */
	double[] fv;
	double score = 0.0;
	
	String alignment;
	/**
	 * Kept apart from the alignment string; nothing in this class converts one into the other.
	 */
	DoubleMatrix alignMatrix;
	
	// rank: initial value is set to -1
	int rank = -1;
	
	/**
	 * initialize candidates using PAU
	 * @param pau
	 * @param polarity
	 */
	public WEAAnswerCandidate(WEAPAU pau, String polarity){
		// if pau is null then it is no answer
		if (pau == null){
			// A null passage stands for no answer: all three passage fields get the "${noAnswer}"
			// marker, which constructAnswerCandidatesFromQuestionSetAndPAUSet also checks for as a
			// PAUTID.
			PAUTID = "${noAnswer}";
			PAUTitle = "${noAnswer}";
			PAUContent = "${noAnswer}";
		}
		// normal case
		else{
			PAUTID = pau.PAUTID;
			PAUTitle = pau.title;
			PAUContent = pau.content;
		}
		
		this.polarity = polarity;
	}

	/**
	 * initiate answer candidates using question and PAU
	 * @param question
	 * @param pau
	 * @param polarity
	 */
	public WEAAnswerCandidate(WEAQuestion question, WEAPAU pau, String polarity){
		// Delegates the passage and polarity handling, including the null-passage case, and then
		// overwrites the "none" defaults, so question must be non-null.
		this(pau, polarity);
				
		QID = question.QID;
		questionText = question.questionText;		
	}
	
	public WEAAnswerCandidate(String QID, String questionText, String PAUTID, String PAUTitle, String PAUContent, String polarity, String featureVector, String alignment){
		this.QID = QID;
		this.questionText = questionText;
		
		this.PAUTID = PAUTID;
		this.PAUTitle = PAUTitle;
		this.PAUContent = PAUContent;
		
		this.polarity = polarity;
		// A null featureVector leaves fv null rather than an empty array; any other value is
		// parsed by change2List.
		if (featureVector != null)
			this.fv = change2List(featureVector);
		this.alignment = alignment;
	}
	
	public static WEAAnswerCandidate createWEAAnswerCandidateWithDependency(String QID, String questionText, String PAUTID, String PAUTitle, String PAUContent, String questionDependency, String PAUTitleDependency, String PAUContentDependency){
		// Polarity, feature vector and alignment stay null here; only the three dependency strings
		// are added.
		WEAAnswerCandidate candidate = new WEAAnswerCandidate(QID, questionText, PAUTID, PAUTitle, PAUContent, null, null, null);
		candidate.setQuestionDependency(questionDependency);
		candidate.setPAUTitleDependency(PAUTitleDependency);
		candidate.setPAUContentDependency(PAUContentDependency);
		return candidate;
	}
	
	public static WEAAnswerCandidate createWEAAnswerCandidateWithDependency(WEAQuestion question, WEAPAU pau){
		WEAAnswerCandidate candidate = new WEAAnswerCandidate(question, pau, null);
		// question must be non-null. When pau is null, the passage fields hold the no-answer
		// marker and both passage dependencies stay null.
		candidate.questionDependency = question.dependencyTree;
		if (pau != null){
			candidate.PAUTitleDependency = pau.titleDependency;
			candidate.PAUContentDependency = pau.contentDependency;
		}
		return candidate;
	}
	
	public static WEAAnswerCandidate createWEAAnswerCandidateWithDependency(WEAPAU pau){
		WEAAnswerCandidate candidate = new WEAAnswerCandidate(pau, null);
		// No question is involved, so QID and question text keep "none" and the question
		// dependency stays null.
		candidate.questionDependency = null;
		if (pau != null){
			candidate.PAUTitleDependency = pau.titleDependency;
			candidate.PAUContentDependency = pau.contentDependency;
		}
		return candidate;
	}
	
	// change the string to the double array
	public static double[] change2List(String featureVector){
		// Accepts the list with or without surrounding brackets and expects items separated by a
		// comma and exactly one space. For "[0.5, NaN, 2]" the terms are "0.5", "NaN" and "2",
		// giving {0.5, 0.0, 2.0}, because NaN entries are replaced with 0. A term that
		// Double.valueOf cannot parse throws NumberFormatException.
		if (featureVector.startsWith("[") && featureVector.endsWith("]"))
			featureVector = featureVector.substring(1, featureVector.length() - 1);
		String[] terms = featureVector.split(", ");
		double[] fv = new double[terms.length];
		for (int i = 0; i < fv.length; ++i){
			fv[i] = Double.valueOf(terms[i]);
			if (Double.isNaN(fv[i]))
				fv[i] = 0;
		}
		return fv;
	}
	
	/**
	 * set the feature vector
	 * @param fv
	 */
	public void setFeatureVector(double[] fv){
		this.fv = fv;
	}
	
	/**
	 * set the feature vector from its string form
	 * @param featureVector
	 */
	public void setFeatureVector(String featureVector){
		this.fv = change2List(featureVector);
	}
	
	/**
	 * Copies the list into a new array of the same size; a null element fails when it is unboxed.
	 */
	public void setFeatureVector(List<Double> features){
		this.fv = new double[features.size()];
		for (int i = 0; i < features.size(); ++i)
			this.fv[i] = features.get(i);
	}
	
	/**
	 * get the feature vector
	 */
	public double[] getFeatureVector(){
		return fv;
	}
	
	/**
	 * set the polarity
	 * @param polarity
	 */
	public void setPolarity(String polarity){
		this.polarity = polarity;
	}
	
	/**
	 * get the polarity
	 */
	public String getPolarity(){
		return this.polarity;
	}
	
	public String getQID(){
		return QID;
	}
	
	public void setQID(String qID){
		QID = qID;
	}

	public String getQuestionText(){
		return questionText;
	}

	public void setQuestionText(String questionText){
		this.questionText = questionText;
	}
	
	public String getPAUTID(){
		return PAUTID;
	}
	
	public void setPAUTID(String pAUTID){
		PAUTID = pAUTID;
	}
	
	public String getPAUTitle(){
		return PAUTitle;
	}
	
	public void setPAUTitle(String pAUTitle){
		PAUTitle = pAUTitle;
	}
	
	public String getPAUContent(){
		return PAUContent;
	}

	public void setPAUContent(String pAUContent){
		PAUContent = pAUContent;
	}

	public double getScore(){
		return score;
	}
	
	public void setScore(double score){
		this.score = score;
	}

	public String getAlignment(){
		return alignment;
	}
	
	public void setAlignment(String alignment){
		this.alignment = alignment;
	}
	
	public String getQuestionDependency(){
		return questionDependency;
	}
	
	public void setQuestionDependency(String questionDependency){
		this.questionDependency = questionDependency;
	}
	
	public String getPAUTitleDependency(){
		return PAUTitleDependency;
	}
	
	public void setPAUTitleDependency(String pAUTitleDependency){
		PAUTitleDependency = pAUTitleDependency;
	}
	
	public String getPAUContentDependency(){
		return PAUContentDependency;
	}
	
	public void setPAUContentDependency(String pAUContentDependency){
		PAUContentDependency = pAUContentDependency;
	}

	public DoubleMatrix getAlignMatrix(){
		return alignMatrix;
	}
	
	public String getAlignMatrixString(){
		// Serializes through ArrayUtils.matrix2String; the setAlignMatrix(String) overload goes
		// the other way through ArrayUtils.stringToDoubleMatrix.
		return ArrayUtils.matrix2String(alignMatrix);
	}
	
	public void setAlignMatrix(DoubleMatrix alignMatrix){
		this.alignMatrix = alignMatrix;
	}
	
	public void setAlignMatrix(double[][] alignMatrix){
		this.alignMatrix = new DoubleMatrix(alignMatrix);
	}
	
	public void setAlignMatrix(String alignMatrix){
		this.alignMatrix = ArrayUtils.stringToDoubleMatrix(alignMatrix);
	}
	
	public int getRank(){
		return rank;
	}
	
	public void setRank(int rank){
		this.rank = rank;
	}
	
	@Override
	public String toString(){
		// This text is the basis of hashCode, equals and compareTo, so adding or removing a field
		// here changes candidate identity. fv, score, rank, alignment and the dependencies are
		// left out and never affect equality.
		String outString = "";
		outString += "QID: " + QID + "\n";
		outString += "Question: " + questionText + "\n";
		outString += "PAUTID: " + PAUTID + "\n";
		outString += "PAUTitle: " + PAUTitle + "\n";
		outString += "PAUContent: " + PAUContent + "\n";
		outString += "Polarity: " + polarity;
		
		return outString;
	}

	public String toStringOneLine(){
		// Tab-separated with polarity first; the text fields are joined as they are, without any
		// escaping.
		return polarity + "\t" + QID + "\t" + questionText + "\t" + PAUTID + "\t" + PAUTitle + "\t" + PAUContent;
	}
	
	@Override
	public int hashCode(){
		return toString().hashCode();
	}
	
	@Override
	public boolean equals(Object ob){
		if (ob == this)
			return true;
		// The cast requires ob to be a WEAAnswerCandidate; any other type raises
		// ClassCastException.
		WEAAnswerCandidate cand = (WEAAnswerCandidate)ob;
		return cand.toString().equals(this.toString());
	}
	
	@Override
	public int compareTo(WEAAnswerCandidate o){
		// Orders by the hash of toString first and compares the strings only when the hashes
		// match. The result is 0 exactly when equals holds, but the order is not alphabetical.
		if (this.hashCode() > o.hashCode())
			return 1;
		if (this.hashCode() < o.hashCode())
			return -1;
		return this.toString().compareTo(o.toString());
	}
	
	/**
	 * the function constructs the answer candidates from the question set and the PAU set
	 * @param questionPath: the questions file
	 * @param domain: the domain tag
	 * @param PAUPath: the PAU file
	 * @param addPAUs: whether to add every PAU as a candidate on its own
	 * @return
	 * @throws IOException 
	 */
	public static List<WEAAnswerCandidate> constructAnswerCandidatesFromQuestionSetAndPAUSet(String questionPath, String domain, String PAUPath, boolean addPAUs) throws IOException{
		// the question set
		List<WEAQuestion> allQuestions = WEAQuestion.readQuestionFromXMLFile(questionPath, domain);
		// Maps each PAUTID to the questions that list it; used below to tell whether a passage
		// belongs to more than one question.
		Map<String, Set<WEAQuestion>> PAUTID_questions_Map = WEAQuestion.indexWithPAUTID(allQuestions);
		
		// the PAU set
		Map<String, WEAPAU> allPAUs= WEAPAU.readPAUsFromXMLFile(PAUPath);
	
		// build the candidates
		List<WEAAnswerCandidate> allCandidates = new ArrayList<WEAAnswerCandidate>();
		
		for (WEAQuestion question : allQuestions){
			List<String> PAUTIDs = question.PAUTIDs;
			for (String PAUTID : PAUTIDs){
				
				// get pau and construct candidate
				WEAPAU PAU = allPAUs.get(PAUTID);
				// A PAUTID that is missing from the PAU map gives a null PAU, so that candidate
				// carries the no-answer marker. Each candidate built here gets polarity "-1".
				WEAAnswerCandidate candidate = new WEAAnswerCandidate(question, PAU, "-1");

				allCandidates.add(candidate);

				// also add the PAU on its own when at most one question refers to it
				if (addPAUs == false)
					if (!PAUTID.equals("${noAnswer}") && PAUTID_questions_Map.get(PAUTID).size() <= 1){
						candidate = new WEAAnswerCandidate(PAU, "-1");
						if (!allCandidates.contains(candidate))
							allCandidates.add(candidate);
					}
			}
		}
		
		// With addPAUs set, every passage in the file is added once as a question-less candidate,
		// including passages no question lists, without the duplicate check used above.
		if (addPAUs == true){
			for (WEAPAU PAU : allPAUs.values()){
				WEAAnswerCandidate candidate = new WEAAnswerCandidate(PAU, "-1");
				allCandidates.add(candidate);
			}	
		}
		
		return allCandidates;
	}

	public static List<WEAAnswerCandidate> splitLargePAUs(List<WEAAnswerCandidate> candidates, int sizePerPAU){
		List<WEAAnswerCandidate> newCandidates = new ArrayList<WEAAnswerCandidate>();
		
		for (WEAAnswerCandidate candidate : candidates){
			// Content is measured in newline-separated lines. A candidate with no more than
			// sizePerPAU lines is passed through as the same object.
			String[] sentences = candidate.PAUContent.split("\n");
			int length = sentences.length;
			
			if (length <= sizePerPAU){
				newCandidates.add(candidate);
				continue;
			}
			
			int PAUSize = NumUtils.upperBound(length * 1.0f / sizePerPAU);
			for (int i = 0; i < PAUSize; ++i){
				int start = i * sizePerPAU;
				int end = start + sizePerPAU;
				
				if (end > length)
					end = length;
				
				String content = null;
				for (int j = start; j < end; ++j){
					if (content == null)
						content = sentences[j];
					else
						content += "\n" + sentences[j];
				}
				
				// Each chunk becomes a new candidate that shares the question, PAUTID, title and
				// polarity. The feature vector and alignment are dropped, so chunks of one passage
				// differ only in content.
				WEAAnswerCandidate newCandidate = new WEAAnswerCandidate(candidate.QID, candidate.questionText, candidate.PAUTID, candidate.PAUTitle, content, candidate.polarity, null, null);
				newCandidates.add(newCandidate);
			}
		}
		
		return newCandidates;
	}
	
	public static void writeSearchCandidatesToXMLFile(List<WEAAnswerCandidate> searchCandidates, String outpath){
		Document document = null;
		try{
        	DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
     	    DocumentBuilder builder = factory.newDocumentBuilder();//DOM解析器
     	    document = builder.newDocument();//未初始化的Document对象
        }catch(ParserConfigurationException e){
        	System.out.println(e.getMessage());
        }
		
        Element root = document.createElement("SearchCandidates");
        document.appendChild(root);

		// Writes one candidate element per list item, in list order. Only QID, question text,
		// PAUTID, title and content are written, so polarity, features, alignment, score and rank
		// are not stored.
		for (WEAAnswerCandidate candidate : searchCandidates){
			Element candidateElement = document.createElement("candidate");
        	root.appendChild(candidateElement);

			Element QIDElement = document.createElement("QID");
			QIDElement.appendChild(document.createTextNode(candidate.QID));
			candidateElement.appendChild(QIDElement);

			Element QuestionTextElement = document.createElement("questionText");
			QuestionTextElement.appendChild(document.createTextNode(candidate.questionText));
			candidateElement.appendChild(QuestionTextElement);
			
			Element PAUTIDElement = document.createElement("PAUTID");
			PAUTIDElement.appendChild(document.createTextNode(candidate.PAUTID));
			candidateElement.appendChild(PAUTIDElement);

			Element PAUTitleElement = document.createElement("PAUTitle");
			PAUTitleElement.appendChild(document.createTextNode(candidate.PAUTitle));
			candidateElement.appendChild(PAUTitleElement);
			
			Element PAUContentElement = document.createElement("PAUContent");
			PAUContentElement.appendChild(document.createTextNode(candidate.PAUContent));
			candidateElement.appendChild(PAUContentElement);
		}
		
		IOUtils.writeOutXmlFile(document, outpath);
	}
	
	public static List<WEAAnswerCandidate> readSearchCandidatesFromXMLFile(String inpath){
		List<WEAAnswerCandidate> searchCandidates = new ArrayList<WEAAnswerCandidate>();
		
		// read the document
        Document document = IOUtils.readInXmlFile(inpath);

        // root element
        Element root = document.getDocumentElement();
        
        // traverse all search candidates 
        for (Node candidate = root.getFirstChild(); candidate != null; candidate = candidate.getNextSibling()){
        	// Skips every child that is not a candidate element, such as whitespace text nodes
        	// between elements.
        	if (!candidate.getNodeName().equals("candidate"))
        		continue;   
        	
    		// A field missing from a candidate element stays an empty string; if a tag repeats,
    		// the last one wins.
    		String QID = "", questionText = "", PAUTID = "", PAUTitle = "", PAUContent = "";

    		// traverse candidate
    		for (Node node = candidate.getFirstChild(); node != null; node = node.getNextSibling()){
    			                    		
    			if (node.getNodeName().equals("QID"))
					QID = node.getTextContent();
    			
				else if (node.getNodeName().equals("questionText"))
					questionText = node.getTextContent();
				
				else if (node.getNodeName().equals("PAUTID"))
					PAUTID = node.getTextContent();
				
				else if (node.getNodeName().equals("PAUTitle"))
					PAUTitle = node.getTextContent();
				
				else if (node.getNodeName().equals("PAUContent"))
					PAUContent = node.getTextContent();
    		}
    		
    		// build the candidate without polarity, feature vector or alignment
			WEAAnswerCandidate newCandidate = new WEAAnswerCandidate(QID, questionText, PAUTID, PAUTitle, PAUContent, null, null, null);
			searchCandidates.add(newCandidate);
		}
		
		return searchCandidates;
	}
	
	public static void main(String[] args) throws IOException{
		// parameters
		String domain = "jewel";
		// Builds candidates for one domain with addPAUs false, so a passage is added on its own
		// only when at most one question lists it, then writes them out as a search-candidate XML
		// file.
		boolean addPAUs = false;
		
		// the training questions
		String questionPath = "/5mb/d/bolt-zh/jdoe/1193/ws/watson/wea_data/competition4/preprocessed/tok/train.question.tok";
		
		// read all PAUs
		String PAUPath = "/5mb/d/bolt-zh/jdoe/1193/ws/watson/wea_data/competition4/preprocessed/tok/" + domain +  ".PAUs.tok";
		
		// construct candidates
		List<WEAAnswerCandidate> allCandidates = WEAAnswerCandidate.constructAnswerCandidatesFromQuestionSetAndPAUSet(questionPath, domain, PAUPath, addPAUs);
		System.out.println("Previous Size: " + allCandidates.size());
		
		// Nothing is filtered here, so both printed sizes are equal.
		System.out.println("Post Size: " + allCandidates.size());
		
		// output it
		String outpath = "/5mb/d/bolt-zh/jdoe/1193/ws/watson/wea_data/competition4/IR/search/" + domain + ".searchCandidates_onlyQuestion.xml";
		WEAAnswerCandidate.writeSearchCandidatesToXMLFile(allCandidates, outpath);
		
		// print out finish 
		System.out.println("DONE!");
	}
}
