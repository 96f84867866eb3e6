/*
 * Holds one question record (line number, domain, QID, text, PAUTID list, optional dependency text
 * and answer candidates) and the static helpers that load, save, group and compare such records.
 * Records are built from one-line samples split by DomainStatistics.parseOneSample, from a
 * line-oriented XML layout that outputToXMLFile writes and readQuestionFromXMLFile reads back, or
 * from explicit fields. Equality, hashing and ordering all rest on toString(), which covers only
 * domain, QID, text and PAUTIDs. As a result, the TreeSets built by splitIntoDomains and
 * indexWithPAUTID merge records that differ only in line number, dependency or candidates.
 * isRelevant and the two conflict checks compare the PAUTID lists of two records.
 */
package renviza.watson.wea.common;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import renviza.datastructure.SortAlgorithm;
import renviza.util.IOUtils;
import renviza.util.StrUtils;
import renviza.watson.wea.competition4.DomainStatistics;

public class WEAQuestion
implements Serializable, Comparable<WEAQuestion>
{
	private static final long serialVersionUID = 1L;
	/**
	 * -1 marks a line number that was never set; the five-argument constructor leaves it there
	 * when given null.
	 */
	int lineNum = -1;
	String QID;
	String questionText;
	String domain;
	/**
	 * Null when no PAUTIDs were given; indexWithPAUTID, isConflit and isConflit1 loop over it
	 * without a check, so they need it non-null.
	 */
	List<String> PAUTIDs;
	String dependencyTree;
	/**
	 * Created on the first addAnswerCandidate call, so it stays null for a record that never had a
	 * candidate added.
	 */
	List<WEAAnswerCandidate> answerCandidates;

	public WEAQuestion(String inString, int lineNum) {
		this.lineNum = lineNum;
		// Fields are taken by position: 0 domain, 1 QID, 2 text, and an optional 3 holding
		// whitespace-separated PAUTIDs; fewer than three items makes List.get throw
		// IndexOutOfBoundsException.
		List<String> items = DomainStatistics.parseOneSample(inString);
		this.domain = items.get(0);
		this.QID = items.get(1);
		this.questionText = items.get(2);

		// parse the PAUTs
		if (items.size()>=4) {
			String PAUs = items.get(3).trim();
			if (PAUs != null) {
				// Splitting on runs of whitespace turns "p1  p2" into [p1, p2]; the Arrays.asList
				// result is fixed-size, so adding to or removing from it later throws.
				this.PAUTIDs = Arrays.asList(PAUs.split("\\s+"));
			}
		}
	}

	public WEAQuestion(String lineNum, String QID, String questionText, String domain, String PAUTIDs)
	{
		// lineNum must be null or decimal integer text; null keeps the default -1, and any other
		// text makes Integer.valueOf throw NumberFormatException.
		if (lineNum != null) 
			this.lineNum = Integer.valueOf(lineNum);
		this.QID =QID;
		this.questionText =questionText;
		this.domain =domain;

		if (PAUTIDs != null)
			this.PAUTIDs = change2List(PAUTIDs);
	}

	public WEAQuestion(String lineNum, String QID, String questionText, String domain, String PAUTIDs, String dependency) {
		this(lineNum, QID, questionText, domain,  PAUTIDs);
		this.dependencyTree = dependency;
	}

	// copy constructor
	public WEAQuestion(WEAQuestion quesiton, WEAQuestion dependency) {
		// Every identity field comes from the first question, but the dependency text comes from
		// the second question's questionText. The PAUTID list object is shared rather than copied,
		// and answer candidates are not carried over.
		this.lineNum = quesiton.lineNum;
		this.QID = quesiton.QID;
		this.questionText = quesiton.questionText;
		this.domain = quesiton.domain;
		this.PAUTIDs = quesiton.PAUTIDs;
		this.dependencyTree = dependency.questionText;
	}

	/**
	 * Accepts two layouts. A bracketed form such as "[p1, p2]" has its first and last characters
	 * cut and is split on comma-space. A plain form such as "p1 p2" is split on single spaces.
	 * Both examples give [p1, p2].
	 */
	public static List<String> change2List(String PAUTIDs)
	{
		if (PAUTIDs.startsWith("[")) {
			PAUTIDs = PAUTIDs.substring(1, PAUTIDs.length()-1);
			String[] terms = PAUTIDs.split(", ");
			return Arrays.asList(terms);
		}
		else {
			String[] terms = PAUTIDs.split(" ");
			return Arrays.asList(terms);
		}
	}

	public void addAnswerCandidate(WEAAnswerCandidate candidate) {
		if (answerCandidates == null)
			answerCandidates = new ArrayList<WEAAnswerCandidate>();
		answerCandidates.add(candidate);
	}

	public List<WEAAnswerCandidate> getAnswerCandidates() {
		return answerCandidates;
	}

	public void setAnswerCandidates(List<WEAAnswerCandidate> candidates) {
		answerCandidates = candidates;
	}

	// getters and setters
	public int getLineNum() {return lineNum;}
	public void setLineNum(int lineNum) {this.lineNum = lineNum;}
	public String getQID() {return QID;}
	public void setQID(String qID) {QID = qID;}
	public String getQuestionText() {return questionText;}
	public void setQuestionText(String questionText) {this.questionText = questionText;}
	public String getDomain() {return domain;}
	public void setDomain(String domain) {this.domain = domain;}
	public List<String> getPAUTIDs() {return PAUTIDs;}
	public void setPAUTIDs(List<String> pAUTIDs) {PAUTIDs = pAUTIDs;}
	public String getDependencyTree() {return dependencyTree;}
	public void setDependencyTree(String dependencyTree) {this.dependencyTree = dependencyTree;}

	/**
	 * A record counts as unanswerable when its PAUTID list holds the literal token ${noAnswer}; a
	 * missing list means false.
	 */
	public boolean isNoAnswerQuestion() {
		if (getPAUTIDs() == null)
			return false;
		return getPAUTIDs().contains("${noAnswer}");
	}

	// return the length of the question
	public int length() {
		// Counts tokens by splitting StrUtils.concatenate's output on runs of whitespace.
		return StrUtils.concatenate(questionText).split("\\s+").length;
	}

	public String toStringOneLine() {
		// Fields are tab-separated. For lineNum 3, domain d, QID q, text t and PAUTIDs [a, b],
		// this gives 3, d, q and t joined by tabs, then a tab and PAUTIDs:[ a b], with a space
		// before each PAUTID.
		String outString = lineNum+"\t"+domain+"\t"+QID+"\t"+questionText;
		if (PAUTIDs != null) {
			outString += "\t" +"PAUTIDs:[";
			for (String PAUTID : PAUTIDs)
				outString += " "+PAUTID;
			outString += "]";
			return outString;
		}
		return outString;
	}

	public String toString()
	{
		// lineNum, dependencyTree and answerCandidates are left out; hashCode, equals and
		// compareTo all depend on this text, so they ignore those fields too.
		String outString = "";
		outString += "domain: "+domain+"\n";
		outString += "QID: "+QID+"\n";
		outString += "question: "+questionText+"\n";
		if (PAUTIDs!= null) 
			outString += "PAUTIDs:" +PAUTIDs.toString();
		return outString;
	}

	public int hashCode() {
		// Built from the same text that equals compares, so equal records always share a hash.
		return this.toString().hashCode();
	};

	public boolean equals(Object ob)
	{
		if (ob == this) return true;
		// A non-WEAQuestion argument makes the cast throw ClassCastException, and a null argument
		// makes the toString call throw NullPointerException.
		WEAQuestion cand = (WEAQuestion) ob;
		return cand.toString().equals(this.toString());
	};

	/**
	 * Orders by hash value first, then by toString() text, so only questions whose toString() is
	 * equal compare as 0.
	 */
	public int compareTo(WEAQuestion o) 
	{
		if (this.hashCode() > o.hashCode()) return 1;
		else if (this.hashCode() < o.hashCode()) return -1;
		else return this.toString().compareTo(o.toString());
	};

	public static List<WEAQuestion> readAllQuestions(String inpath, int offset) 
			throws IOException
			{
		// A null domain keeps every line.
		return readAllQuestions(inpath, offset, null);
			}

	public static List<WEAQuestion> readAllQuestions(String inpath, int offset, String domain) 
			throws IOException
			{
				List<WEAQuestion> questions = new ArrayList<WEAQuestion>();

				BufferedReader inFile = IOUtils.build_UTF8_InputStream(inpath);
				String line = "";
				int i=0;
				try {
				while ( (line = inFile.readLine()) != null)
				{
					// Each record is numbered offset plus the count of records kept before it, so
					// filtered-out lines do not use up numbers. With offset 100 and only the
					// second and fourth lines kept, those two get 100 and 101. Every line is still
					// parsed before the domain check.
					WEAQuestion question = new WEAQuestion(line.trim(), i+offset);
					// skip the questions belongs to other domain
					if (domain != null && !question.getDomain().equals(domain))
						continue;
					questions.add(question);
					i++;
				}
				} finally {
					// Closing in finally releases the file even when a line fails to parse.
					inFile.close();
				}
				return questions;
			}

	/**
	 * Split a bigger set into small pieces with respect to the domain
	 * @param questions
	 * @return
	 */
	public static Map<String, Set<WEAQuestion> > splitIntoDomains(List<WEAQuestion> questions) {

		// The TreeMap keeps domains sorted, and a null domain key makes it throw
		// NullPointerException. Each per-domain TreeSet orders by compareTo, so records with equal
		// toString() text collapse into one entry.
		Map<String, Set<WEAQuestion>> domain_questions_Map = new TreeMap<String, Set<WEAQuestion> >();

		for (WEAQuestion question : questions) {
			String domain = question.domain;
			Set<WEAQuestion> questionSet = null;
			if (domain_questions_Map.containsKey(domain))
				questionSet = domain_questions_Map.get(domain);
			else
				questionSet = new TreeSet<WEAQuestion>();

			questionSet.add(question);
			domain_questions_Map.put(domain, questionSet);
		}

		return domain_questions_Map;
	}

	/**
	 * Build index from a set of questions with PAUTID
	 * @param questions
	 * @return
	 */
	public static Map<String, Set<WEAQuestion> > indexWithPAUTID(Set<WEAQuestion> questions) {

		// A record appears under each of its PAUTIDs; for example, one with [a, b] lands in both
		// the a set and the b set. Every record must have a non-null PAUTID list.
		Map<String, Set<WEAQuestion>> PAUTID_questions_Map = new TreeMap<String, Set<WEAQuestion> >();

		for (WEAQuestion question : questions) {
			List<String> PAUTIDs = question.PAUTIDs;
			for (String PAUTID : PAUTIDs) {
				Set<WEAQuestion> questionSet = null;
				if (PAUTID_questions_Map.containsKey(PAUTID)) {
					questionSet = PAUTID_questions_Map.get(PAUTID);
				} else {
					questionSet = new TreeSet<WEAQuestion>();
				}

				questionSet.add(question);
				PAUTID_questions_Map.put(PAUTID, questionSet);
			}
		}

		return PAUTID_questions_Map;
	}

	/**
	 * Build index from a set of questions with PAUTID
	 * @param questions
	 * @return
	 */
	public static Map<String, Set<WEAQuestion> > indexWithPAUTID(List<WEAQuestion> questions) {

		// Same indexing as the Set overload; here, duplicate records in the input list also
		// collapse inside each TreeSet by compareTo.
		Map<String, Set<WEAQuestion>> PAUTID_questions_Map = new TreeMap<String, Set<WEAQuestion> >();

		for (WEAQuestion question : questions) {
			List<String> PAUTIDs = question.PAUTIDs;
			for (String PAUTID : PAUTIDs) {
				Set<WEAQuestion> questionSet = null;
				if (PAUTID_questions_Map.containsKey(PAUTID)) {
					questionSet = PAUTID_questions_Map.get(PAUTID);
				} else {
					questionSet = new TreeSet<WEAQuestion>();
				}

				questionSet.add(question);
				PAUTID_questions_Map.put(PAUTID, questionSet);
			}
		}

		return PAUTID_questions_Map;
	}

	/**
	 * rank the predictions
	 * @param testSet
	 */
	public static void rankWithLineNum(List<WEAQuestion> testSet) {
		// Line numbers become sort keys, held in a list parallel to testSet. Both lists go to
		// SortAlgorithm.BubbleSort, with the false flag choosing the direction.
		List<Double> ranks = new ArrayList<Double>(testSet.size());
		for (WEAQuestion question : testSet) {
			double rank = question.getLineNum();
			ranks.add(rank);
		}
		SortAlgorithm.BubbleSort(ranks, testSet, false);
	}

	// read in data from a xml file
	public static List<WEAQuestion> readQuestionFromXMLFile(String inpath) throws IOException {
		// A null domain keeps every question.
		return readQuestionFromXMLFile(inpath, null);
	}

	public static List<WEAQuestion> readQuestionFromXMLFile(String inpath, String DOMAIN) throws IOException{
		List<WEAQuestion> allQuestions = new ArrayList<WEAQuestion>();
		BufferedReader inFile = IOUtils.build_UTF8_InputStream(inpath);
		String line="";
		try {
		while ( (line = inFile.readLine()) != null) {
			// Only a line starting with "<question " opens a record, and all its attributes must
			// sit on that one line; other lines outside a body are ignored.
			if (line.startsWith("<question ")) {

				// parse lineNum
				String lineNum = null; 
				if (line.contains("lineNum")) {
					// Each value runs from just after name=" to the next quote, so lineNum="12"
					// yields 12. A missing lineNum or PAUTIDs stays null, while a missing domain
					// or QID stays empty.
					int position = line.indexOf("lineNum=\"")+"lineNum=\"".length();
					String tmp = line.substring(position);
					lineNum = tmp.substring(0, tmp.indexOf("\""));
				}

				// parse domain
				String domain = "";
				if (line.contains("domain")) {
					int position = line.indexOf("domain=\"")+"domain=\"".length();
					String tmp = line.substring(position);
					domain = tmp.substring(0, tmp.indexOf("\""));
				}

				// parse QID
				String QID = "";
				if (line.contains("QID")) {
					int position = line.indexOf("QID=\"")+"QID=\"".length();
					String tmp = line.substring(position);
					QID = tmp.substring(0, tmp.indexOf("\""));
				}

				// parse PAUTIDs
				String PAUTIDs = null;
				if (line.contains("PAUTIDs")) {
					int position = line.indexOf("PAUTIDs=\"")+"PAUTIDs=\"".length();
					String tmp = line.substring(position);
					PAUTIDs = tmp.substring(0, tmp.indexOf("\""));
				}

				// parse questionText
				String questionText = null;
				// Every line up to the closing tag is trimmed and joined with newlines; the body
				// ends only when </question> stands alone on its line.
				while ( (line = inFile.readLine()) != null && !line.equals("</question>")) {
					if (questionText == null) {
						questionText = line.trim();
					}
					else {
						questionText += "\n" + line.trim();
					}
				}

				// store
				if (DOMAIN != null && !domain.equals(DOMAIN))
					continue;

				// The domain filter above runs only after the body loop has consumed the record's
				// lines, so a skipped record still leaves the reader past its closing tag.
				questionText = StrUtils.removeSIREClassLabel(questionText);

				// PAUTIDs here is space-separated text, which change2List splits on single spaces.
				WEAQuestion question = new WEAQuestion(lineNum, QID, questionText, domain, PAUTIDs);
				allQuestions.add(question);
			}
		}
		} finally {
			inFile.close();
		}
		return allQuestions;
	}

	// output a list of question to a xml file
	public static void outputToXMLFile(List<WEAQuestion> testQuestions, String outpath)
			throws IOException
			{
		BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outpath);
		outFile.write("<QuestionSet>\n");
		for (WEAQuestion question : testQuestions) {
			// Writes the layout readQuestionFromXMLFile expects: all attributes on the opening
			// line, as in <question lineNum="3" domain="d" QID="q" PAUTIDs="a b">, then the text,
			// then </question> alone on a line.
			String outString = "<question";

			// write lineNum
			outString += " lineNum=\""+question.lineNum+"\"";

			// write domain
			outString += " domain=\""+question.domain+"\"";

			// write QID
			outString += " QID=\""+question.QID+"\"";

			// write PAUTIDs
			if (question.PAUTIDs != null) {
				// PAUTIDs are joined by single spaces so that change2List's plain-form split
				// restores them; a null list omits the attribute, which reads back as null.
				for (int i=0; i<question.PAUTIDs.size(); i++) {
					if (i == 0)
						outString += " PAUTIDs=\""+question.PAUTIDs.get(0);
					else
						outString += " "+question.PAUTIDs.get(i);
				}
				outString += "\"";			
			}

			outString += ">";
			outFile.write(outString+"\n");

			// write questionText
			outFile.write(question.questionText+"\n");

			outFile.write("</question>\n");			
		}
		outFile.write("</QuestionSet>\n");
		outFile.close();
			}

	public static boolean isRelevant(WEAQuestion q1, WEAQuestion q2) {
		// Two records are relevant only when their domains match (both null counts as a match) and
		// they share at least one PAUTID; a null PAUTID list on either side gives false.
		if (q1.domain == null && q2.domain != null)
			return false;
		if (q2.domain == null && q1.domain != null)
			return false;

		if (q2.domain != null && q1.domain != null && 
				!q1.getDomain().equals(q2.getDomain())) {
			return false;
		}

		if (q1.PAUTIDs != null) {
			if (q2.PAUTIDs != null) {
				for (String PAUTID : q1.PAUTIDs) {
					if (q2.PAUTIDs.contains(PAUTID))
						return true;
				}
			}
		}
		return false;
	}

	// q1 is relevant but q2 is irrelevant
	public static boolean isConflit1(WEAQuestion q1, WEAQuestion q2) {
		// Returns true as soon as q2 holds a PAUTID that q1 lacks; for example, q1 [a] and q2 [a,
		// b] give true. Both lists must be non-null.
		for (String PAUTID: q2.PAUTIDs) {
			if (!q1.PAUTIDs.contains(PAUTID)) {
				return true;
			}
		}
		return false;
	}

	public static boolean isConflit(WEAQuestion q1, WEAQuestion q2) {
		// Only q2's first PAUTID is checked, so q1 [a] and q2 [a, b] give false, unlike
		// isConflit1; q2's list must be non-empty.
		if (!q1.PAUTIDs.contains(q2.PAUTIDs.get(0))) {
			return true;
		}
		return false;
	}

	public static void main(String[] args) throws IOException
	{
		System.out.println("DONE!");
	}
}
