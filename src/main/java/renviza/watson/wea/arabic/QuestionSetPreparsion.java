/*
 * Prepares Arabic question and PAU data through separate file-conversion steps that are run by
 * hand from main. Raw question files made of DATA blocks are parsed into WEAQuestion objects and
 * indexed by QID. That index is then filtered by the QIDs of the English train, dev and test XML
 * sets, and one JSON file is written per split. PAU titles are parsed into a map keyed by id and
 * joined with per-id text files into one PAUSet XML file, which later steps pass to
 * GeneratePAUFiles. The steps share no fields; each one reads files that an earlier step writes,
 * so cleanXMLFile must run before preparePAUFile, preparePAUFile before
 * enlargeTrainSetWithPseudoQuestions, and that before addAllPAUTitles.
 */
package renviza.watson.wea.arabic;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import renviza.util.IOUtils;
import renviza.util.StrUtils;
import renviza.watson.wea.common.NewXmlIOUtils2SupportDependency;
import renviza.watson.wea.common.WEAQuestion;
import renviza.watson.wea.common.nlc_json.JSONQuestion;
import renviza.watson.wea.common.nlc_json.JSONTrainSet;
import renviza.watson.wea.wow_en.GeneratePAUFiles;

public class QuestionSetPreparsion {
	
	//replace the special labels "${noAnswer}", "${dontAnswer}" and "*" with plain names
	public static void cleanLabel(List<WEAQuestion> questions)
	{
		for(WEAQuestion question : questions)
		{
			// Each replacement is written back with set on the list returned by getPAUTIDs; labels
			// other than the three special ones are left unchanged.
			List<String> PAUTIDs = question.getPAUTIDs();
			for(int i=0;i<PAUTIDs.size();i++)
			{
				String curPAUTID = PAUTIDs.get(i);
				if(curPAUTID.equals("${noAnswer}"))
				{
					curPAUTID = "noAnwer";
					PAUTIDs.set(i, curPAUTID);
				}
				else if(curPAUTID.equals("${dontAnswer}"))
				{
					curPAUTID = "dontAnswer";
					PAUTIDs.set(i, curPAUTID);
				}
				else if(curPAUTID.equals("*"))
				{
					curPAUTID = "star";
					PAUTIDs.set(i, curPAUTID);
				}
			}
		}
		
	}
	
	/**
	 * Parses blocks that open with a line starting "<DATA lineNum=" and close with a line exactly
	 * equal to "</DATA>". The body lines are trimmed, joined with single spaces and lowercased to
	 * form the question text. A null DOMAIN keeps every block; otherwise only blocks whose domain
	 * matches DOMAIN are kept.
	 */
	public static List<WEAQuestion> readQuestionFromRawFile(String inpath, String DOMAIN) throws IOException
	{	
		List<WEAQuestion> allQuestions = new ArrayList<WEAQuestion>();
		BufferedReader inFile = IOUtils.build_UTF8_InputStream(inpath);
		String line = "";
		while((line=inFile.readLine())!=null)
		{
			if(!line.startsWith("<DATA lineNum="))
				continue;
			
			String lineNum = "";
			if(line.contains("lineNum"))
			{
				// Each attribute value is the text between its opening quote and the next quote:
				// for lineNum="12" QID="q7", this gives "12" here and "q7" below.
				int position = line.indexOf("lineNum=\"")+("lineNum=\"").length();
				String tmp = line.substring(position);
				lineNum = tmp.substring(0,tmp.indexOf("\"")).trim();
			}
			
			// Blocks without a domain attribute fall back to "wow_es", so they are dropped
			// whenever a different DOMAIN is requested.
			String domain = "wow_es";
			if(line.contains("domain"))
			{
				int position = line.indexOf("domain=\"")+("domain=\"").length();
				String tmp = line.substring(position);
				domain = tmp.substring(0,tmp.indexOf("\"")).trim();
			}
			
			String QID = "";
			if(line.contains("QID"))
			{
				int position = line.indexOf("QID=\"")+("QID=\"").length();
				String tmp = line.substring(position);
				QID = tmp.substring(0,tmp.indexOf("\"")).trim();
			}
			
			String PAUTIDs = null;
			if(line.contains("PAUTIDs"))
			{
				int position = line.indexOf("PAUTIDs=\"")+("PAUTIDs=\"").length();
				String tmp = line.substring(position);
				PAUTIDs = tmp.substring(0,tmp.indexOf("\"")).trim();
				// An unbracketed comma-separated list is wrapped, so "a, b" becomes "[a, b]",
				// while a single id stays as it is.
				if(PAUTIDs.contains(", ")&&!PAUTIDs.startsWith("["))
				{
					PAUTIDs = "["+PAUTIDs+"]";
				}
			}
			
			String questionText = null;
			// This inner loop consumes the body lines and the closing line, so the outer loop
			// resumes at the line after the block.
			while((line=inFile.readLine())!=null)
			{
				if(line.equals("</DATA>"))
				{
					break;
				}
				else if(questionText==null)
				{
					questionText = line.trim();
				}
				else
				{
					questionText += " "+line.trim();
				}
			}
			// The domain filter is applied only after the body has been read, so the reader has
			// already moved past a skipped block.
			if(DOMAIN!=null&&!domain.equals(DOMAIN))
				continue;
			WEAQuestion question = new WEAQuestion(lineNum, QID, questionText.toLowerCase(), domain, PAUTIDs);
			allQuestions.add(question);
			
		}
		inFile.close();
		return allQuestions;
	}
	
	/**
	 * Questions are indexed by QID in a sorted map; if two questions share a QID, the later one
	 * replaces the earlier.
	 */
	public static Map<String, WEAQuestion> dispatch(List<WEAQuestion> questions)
	{
		Map<String, WEAQuestion> qid_question_map = new TreeMap<String, WEAQuestion>();
		for(WEAQuestion question : questions)
		{
			qid_question_map.put(question.getQID(), question);
		}
		return qid_question_map;
	}
	
	/**
	 * QIDs are collected in input order, and duplicates are kept.
	 */
	public static List<String> getAllQIDs(List<WEAQuestion> questions)
	{
		List<String> QIDs = new ArrayList<String>();
		for(WEAQuestion question : questions)
		{
			QIDs.add(question.getQID());
		}
		return QIDs;
	}
	
	/**
	 * Questions come out in the order of QIDs; any QID missing from the map is printed and
	 * skipped, so the result can be shorter than QIDs.
	 */
	public static List<WEAQuestion> extractQuestions(Map<String, WEAQuestion> qid_question_map, List<String> QIDs)
	{
		List<WEAQuestion> allQuestions = new ArrayList<WEAQuestion>();
		for(String QID : QIDs)
		{
			if(qid_question_map.containsKey(QID)==false)
			{
				System.out.println(QID);
				continue;
			}
			allQuestions.add(qid_question_map.get(QID));
		}
		return allQuestions;
	}
	
	/**
	 * The Arabic questions from all domains are read and indexed once. Each English split XML then
	 * supplies the QIDs, so every Arabic JSON split has the same membership and order as the
	 * English split, less any QIDs with no Arabic question.
	 */
	public static void extractData() throws IOException
	{	
		//read in arabic questions
		String questionPath = "/5mb/e/qaRanker01/arabic/questionSet/wow_ar.clean.xml";
		List<WEAQuestion> arabicQuestions = readQuestionFromRawFile(questionPath, null);
		System.out.println(arabicQuestions.size());
		Map<String, WEAQuestion> qid_question_map = dispatch(arabicQuestions);
		
		String inDir = "/5mb/e/qaRanker01/wow_en/xml/";
		String outDir = "/5mb/e/qaRanker01/arabic/questionSet/json/";
		List<String> names = Arrays.asList("train", "dev", "test");
		for(String name : names)
		{
			String inPath = inDir + name + ".question.xml";
			String outPath = outDir + "wow_ar." + name + ".json";
			
			System.out.println(inPath);
			List<WEAQuestion> englishQuestions = NewXmlIOUtils2SupportDependency.readWEAQuestionsFromXMLFile(inPath);
			List<String> QIDs = getAllQIDs(englishQuestions);
			List<WEAQuestion> allQuestions = extractQuestions(qid_question_map, QIDs);
			System.out.println(allQuestions.size());
			JSONTrainSet.outputToJSONFile(allQuestions, outPath, "faux-ar");
		}	
	}
	
	/**
	 * Reads the tokenised file and the raw file in lockstep, one line each per pass, until the
	 * tokenised file ends. A tokenised line starting with "<" is replaced by the raw line at the
	 * same position, so markup lines keep their original form while text lines keep their
	 * tokenised form.
	 */
	public static void restoreXMLMarks(String rawPath, String tokPath, String outPath) throws IOException
	{
		BufferedReader rawInFile = IOUtils.build_UTF8_InputStream(rawPath);
		BufferedReader tokInFile = IOUtils.build_UTF8_InputStream(tokPath);
		BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outPath);
		
		String line = "";
		String rawLine = "";
		String outLine = "";
		while((line=tokInFile.readLine())!=null)
		{
			rawLine = rawInFile.readLine();
			outLine = line;
			if(line.startsWith("<"))
			{
				outLine = rawLine;
			}
			outFile.write(outLine+"\n");
		}
		rawInFile.close();
		tokInFile.close();
		outFile.close();
	}
	
	//write the Arabic PAU titles and contents into one XML file
	public static void preparePAUFile() throws IOException
	{
		// The title file is the output of cleanXMLFile, which puts each closing tag on its own
		// line as readPAUTitleFromRawFile requires.
		String PAUTitlePath = "/5mb/e/qaRanker01/arabic/PAU/raw/wow_ar.titles.clean";
		Map<String, String> PAUTID_PAUTitle_map = readPAUTitleFromRawFile(PAUTitlePath);
		System.out.println(PAUTID_PAUTitle_map.keySet());
		
		String PAUDir = "/ikm/156/ws/watson/QA/folder/translated/ARA/text/";
		String outPath = "/5mb/e/qaRanker01/arabic/PAU/raw/PAU.raw.xml";
		BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outPath);
		File inDir = new File(PAUDir);
		String[] filenames = inDir.list();
		outFile.write("<PAUSet>\n");
		String filename = "";
		String PAUContent = "";
		List<String> allLines = null;
		for (int i = 0; i < filenames.length; i++) {
			filename = filenames[i].trim();
			// Only names without a dot are treated as PAU files. Names that have no entry in the
			// title map are printed and left out of the output.
			if (filename.contains(".") == false) {

				if (PAUTID_PAUTitle_map.containsKey(filename)) {
					String PAUTIDTitle = PAUTID_PAUTitle_map.get(filename);
					allLines = IOUtils.readLines(PAUDir + filename);
					PAUContent = "";
					// Each line is added with a leading space and the result is trimmed, so lines
					// "a" and "b" give "a b".
					for (String line : allLines) {
						PAUContent += " " + line;
					}
					PAUContent = PAUContent.trim();

					outFile.write("<PAU id=\"" + filename + "\">\n");
					outFile.write("<PAUTitle>\n");
					outFile.write(PAUTIDTitle + "\n");
					outFile.write("</PAUTitle>\n");
					outFile.write("<PAUContent>\n");
					outFile.write(PAUContent + "\n");
					outFile.write("</PAUContent>\n");
					outFile.write("</PAU>\n");

				} else
					System.out.println(filename);
			}
			
		}
		outFile.write("</PAUSet>\n");
		outFile.close();
	}	
	
	/**
	 * Splits any line that ends with "</DATA>" but does not start with it into its trimmed text
	 * plus a separate "</DATA>" line; for example, "some title </DATA>" becomes "some title"
	 * followed by "</DATA>". All other lines are copied unchanged. The block readers here end a
	 * block only on a line exactly equal to "</DATA>".
	 */
	public static void cleanXMLFile() throws IOException
	{
		String inpath = "/5mb/e/qaRanker01/arabic/PAU/raw/wow_ar.titles.txt";
		String outpath = "/5mb/e/qaRanker01/arabic/PAU/raw/wow_ar.titles.clean";
		
		List<String> allLines = IOUtils.readLines(inpath);
		BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outpath);
		for(String line : allLines)
		{
			if(line.startsWith("</DATA>")==false&&line.endsWith("</DATA>"))
			{
				outFile.write(line.substring(0, line.indexOf("</DATA>")).trim()+"\n");
				outFile.write("</DATA>"+"\n");
			}
			else
				outFile.write(line+"\n");	
		}
		outFile.close();
	}
	
	/**
	 * The id is the text between the first and the last quote on the opening line, so <DATA
	 * id="x12"> gives x12. Body lines are joined with spaces, and a repeated id overwrites the
	 * earlier title.
	 */
	public static Map<String,String> readPAUTitleFromRawFile(String inpath) throws IOException
	{	
		Map<String, String> PAUTID_PAU_map = new TreeMap<String, String>();
		BufferedReader inFile = IOUtils.build_UTF8_InputStream(inpath);
		String line = "";
		while((line=inFile.readLine())!=null)
		{
			if(line.startsWith("<DATA id=\"")==false)
				continue;
			String PAUTID = line.substring(line.indexOf("\"")+1, line.lastIndexOf("\""));
			
			String questionText = null;
			while((line=inFile.readLine())!=null)
			{
				if(line.equals("</DATA>"))
				{
					break;
				}
				else if(questionText==null)
				{
					questionText = line.trim();
				}
				else
				{
					questionText += " "+line.trim();
				}
			}
			PAUTID_PAU_map.put(PAUTID.trim(), questionText.trim());			
		}
		inFile.close();
		return PAUTID_PAU_map;
	}
		
	public static void generateJSONForPAUSet() throws IOException
	{
		String PAUPath = "/nls/p/1172/ws/tmp/wow_ar.mapped.PAU";
		String trainPath = "/5mb/e/qaRanker01/arabic/questionSet/json/wow_ar.train.raw.json";
		String devPath = "/5mb/e/qaRanker01/arabic/questionSet/json/wow_ar.dev.raw.json";
		String testPath = "/5mb/e/qaRanker01/arabic/questionSet/json/wow_ar.test.raw.json";
		String outPath = "/5mb/e/qaRanker01/paus/wow_ar.pau.json";
		GeneratePAUFiles.buildPAUJSONFile(trainPath, devPath, testPath, PAUPath, outPath);
	}
	
	public static void enlargeTrainSetWithPseudoQuestions() throws IOException
	{
		String trainPath = "/5mb/e/qaRanker01/arabic/questionSet/json/wow_ar.train.raw.json";
		String PAUPath = "/5mb/e/qaRanker01/arabic/PAU/raw/PAU.raw.xml";
		String outPath = "/5mb/e/qaRanker01/arabic/questionSet/json/wow_ar.train.withPAU.raw.json";
		boolean withContent = true;
		
		GeneratePAUFiles.addPsuedoQuestionsWithPAU(trainPath, PAUPath, outPath, withContent);	
	}

	//add the titles of PAUs not yet in the training set as training samples
	public static void addAllPAUTitles() throws IOException
	{	
		// Each title is the single line after a line starting "<DATA id", and only the text after
		// its last colon is kept: "Section: Opening hours" gives "Opening hours". Titles that end
		// up empty are skipped.
		String PAUTitlePath = "/ikm/156/ws/watson/QA/folder/translated/ARA/text/wow_en.titles.txt";
		BufferedReader inFile = IOUtils.build_UTF8_InputStream(PAUTitlePath);
		String line = "";
		Map<String, String> PAUTID_title_map = new TreeMap<String, String>();
		while((line=inFile.readLine())!=null)
		{
			if(line.startsWith("<DATA id")==false)
				continue;
			String PAUTID = line.substring(line.indexOf("\"")+1,line.lastIndexOf("\""));
			
			String title = inFile.readLine();
			if(title.contains(":"))
				title = title.substring(title.lastIndexOf(":")+1).trim();
			if(title.equals(""))
				continue;
			PAUTID_title_map.put(PAUTID, title);
		}
		inFile.close();
		
		String trainPath = "/5mb/e/qaRanker01/arabic/questionSet/json/wow_ar.train.withPAU.raw.json";
		JSONTrainSet trainSet = JSONTrainSet.readFromJSONFile(trainPath);
		
		// Every class label already used by a training sample is gathered here. PAUs with no
		// sample then each get one new sample: their title, labelled with their own id.
		Set<String> containedPAUs = new TreeSet<String>();
		for(JSONQuestion question : trainSet.getTraining_data())
		{
			List<String> PAUTIDs = question.getClasses();
			containedPAUs.addAll(PAUTIDs);
		}
		
		for(String PAUTID : PAUTID_title_map.keySet())
		{
			if(containedPAUs.contains(PAUTID))
				continue;
			// The title is escaped for JSON before it becomes the sample text.
			String title = StrUtils.escapeForJson(PAUTID_title_map.get(PAUTID));
			trainSet.addTrainSample(new JSONQuestion(title, PAUTID));
		}
		
		String outPath = "/5mb/e/qaRanker01/arabic/questionSet/json/wow_ar.train.withAllPAU.raw.json";
		JSONTrainSet.outputToJSONFile(trainSet, outPath);
	}
	
	
	public static void main(String[] args) throws IOException
	{
		// Only this step runs; the other steps are run by changing this call.
		addAllPAUTitles();
		System.out.println("DONE!");
		
	}

}
