/*
 * Builds and reshapes question data sets. readXMLFile flattens an XML answer key into
 * tab-separated lines, extractTrainTestSet sorts those lines into train, test and other files by
 * ID lists, and the remaining methods read line-based files of <Q> blocks. extractDevFromTrainSet
 * and changeFormatForTest share one block reader: lines before a line starting with <Q> are
 * skipped, lines are gathered up to an exact </Q>, and a one-line QNUM is spread over three lines.
 * The result is the tag-per-line layout that readAllIDs, extractQuestions and the passage code in
 * ReplaceTokenWithLemmas expect. A block cut off by the end of input stops the reading.
 */
package renviza.watson.wea.factoid.arabic;

import java.io.BufferedReader;
import java.io.BufferedWriter;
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

import renviza.util.IOUtils;
import renviza.util.NumUtils;

public class extractDataSet
{
	/**
	 * Writes one tab-separated line for each child of the root: the id and text attributes, then
	 * its literal children and then its regexp children, with each group joined by '|'. For
	 * literals a and b and a regexp r on question q1, the fields are q1, the text, a|b and r.
	 * Children with other names are ignored.
	 */
	public static void readXMLFile(String inpath, String outpath) throws IOException
	{
		SAXReader reader = new SAXReader();
		try
		{
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (SAXException e)
		{
			e.printStackTrace();
		}
		Document document = null;
		try
		{
			document = reader.read(new File(inpath));
		} catch (DocumentException e)
		{
			throw new IOException("Failed to parse " + inpath, e);
		}
		
		BufferedWriter out_file = IOUtils.build_UTF8_OutputStream(outpath);
		Element root = document.getRootElement();
		Iterator<Element> questionIter = root.elementIterator();
		while (questionIter.hasNext())
		{
			Element questionElement = questionIter.next();
			
			String qid = questionElement.attributeValue("id");
			String text = questionElement.attributeValue("text");
			
			List<String> patterns = new ArrayList<String>();
			List<String> literals = new ArrayList<String>();
			
			Iterator<Element> patternIter = questionElement.elementIterator();
			while(patternIter.hasNext())
			{
				Element patternElement = patternIter.next();
				String curText = patternElement.getText();
				// Only a text that is exactly WITHHELD is skipped, so the same word with
				// surrounding whitespace is still kept.
				if(curText.equals("WITHHELD"))
				continue;
				if(patternElement.getName().equals("literal"))
				{
					literals.add(patternElement.getText());
				}
				else if(patternElement.getName().equals("regexp"))
				{
					patterns.add(patternElement.getText());
				}
			}
		
			// dom4j's attributeValue gives null for a missing attribute, and string concatenation
			// writes it as null. A tab or newline inside the text shifts the columns.
			out_file.write(qid + "\t" + text + "\t" + String.join("|", literals) + "\t" + String.join("|", patterns) + "\n");
		}
		out_file.close();
	}
	
	/**
	 * Sorts each answer-key line by its first tab field into the test, train or other output.
	 */
	public static void extractTrainTestSet() throws IOException
	{
		String inpath = "/5mb/d/watson3/ws/ws1172/qa/questions/arabic/data/answer_key.tab";
		String trainIDs = "/5mb/d/watson3/ws/ws1172/qa/questions/arabic/data/trainIdList.txt";
		String testIDs = "/5mb/d/watson3/ws/ws1172/qa/questions/arabic/data/testIdList.txt";
		String trainOutPath = "/5mb/d/watson3/ws/ws1172/qa/questions/arabic/data/train.tab";
		String testOutPath = "/5mb/d/watson3/ws/ws1172/qa/questions/arabic/data/test.tab";
		String otherOutPath = "/5mb/d/watson3/ws/ws1172/qa/questions/arabic/data/other.tab";
		
		List<String> trainKeys = IOUtils.readLines(trainIDs);
		List<String> testKeys = IOUtils.readLines(testIDs);
		List<String> allLines = IOUtils.readLines(inpath);
		
		BufferedWriter trainOutFile = IOUtils.build_UTF8_OutputStream(trainOutPath);
		BufferedWriter testOutFile = IOUtils.build_UTF8_OutputStream(testOutPath);
		BufferedWriter otherOutFile = IOUtils.build_UTF8_OutputStream(otherOutPath);
		
		int num = 0;
		for(String line : allLines)
		{
			String id = line.split("\t")[0];
			BufferedWriter outFile = null;
			// Test membership is checked first, so an ID listed in both files goes to test only.
			// List.contains scans the whole list for every line.
			if(testKeys.contains(id))
			{
				outFile = testOutFile;
			}
			else if(trainKeys.contains(id))
			{
				outFile = trainOutFile;
				if(testKeys.contains(id))
				num++;
			}
			else
			{
				outFile = otherOutFile;
			}
			
			outFile.write(line + "\n");
		}
		trainOutFile.close();
		testOutFile.close();
		otherOutFile.close();
		
		System.out.println(num);
	}

	/**
	 * Reads the <Q> blocks of trainInPath, shuffles them with NumUtils, and writes the first num
	 * to devOutPath and the rest to trainOutPath, with each file wrapped in QDOC.
	 */
	public static void extractDevFromTrainSet(String trainInPath, String trainOutPath, String devOutPath, int num) throws IOException
	{
		BufferedReader inFile = IOUtils.build_UTF8_InputStream(trainInPath);
		String line = "";
		List<String> questions = new ArrayList<String>();
		while ((line = inFile.readLine()) != null)
		{
			if (!line.startsWith("<Q>"))
				continue;
			String question = line;
			while ((line = inFile.readLine()) != null && !line.equals("</Q>"))
			{
				if (line.startsWith("<QNUM>"))
				{
					// For "<QNUM>17</QNUM>", pos1 is 5 and pos2 is 8, so the substring is "17". It
					// is then placed on its own line between the tags.
					int pos1 = line.indexOf(">");
					int pos2 = line.lastIndexOf("<");
					line = "<QNUM>\n" + line.substring(pos1 + 1, pos2) + "\n</QNUM>";
				}
				question = question + "\n" + line;
			}
			if (line == null)
				break;
			question = question + "\n" + line;
			questions.add(question);
		}
		inFile.close();
		
		System.out.println(questions.size());
		NumUtils.shuffle(questions);
		NumUtils.shuffle(questions);
		NumUtils.shuffle(questions);
		BufferedWriter trainOutFile = IOUtils.build_UTF8_OutputStream(trainOutPath);
		BufferedWriter devOutFile = IOUtils.build_UTF8_OutputStream(devOutPath);
		
		trainOutFile.write("<QDOC>\n");
		devOutFile.write("<QDOC>\n");
		
		// the first num shuffled questions go to the dev set
		for(int i=0; i<questions.size(); i++)
		{
			BufferedWriter outFile = trainOutFile;
			// If num is at least the question count, every question goes to dev. If num is zero or
			// negative, dev stays empty.
			if(i<num)
			outFile = devOutFile;
			outFile.write(questions.get(i) + "\n");
		}

		trainOutFile.write("</QDOC>\n");
		devOutFile.write("</QDOC>\n");
		trainOutFile.close();
		devOutFile.close();
	}
	
	/**
	 * Uses the same block reading as extractDevFromTrainSet but keeps input order and writes every
	 * question to one QDOC file.
	 */
	public static void changeFormatForTest(String inPath, String outPath) throws IOException
	{
		BufferedReader inFile = IOUtils.build_UTF8_InputStream(inPath);
		String line = "";
		List<String> questions = new ArrayList<String>();
		while ((line = inFile.readLine()) != null)
		{
			if (!line.startsWith("<Q>"))
				continue;
			String question = line;
			while ((line = inFile.readLine()) != null && !line.equals("</Q>"))
			{
				if (line.startsWith("<QNUM>"))
				{
					int pos1 = line.indexOf(">");
					int pos2 = line.lastIndexOf("<");
					line = "<QNUM>\n" + line.substring(pos1 + 1, pos2) + "\n</QNUM>";
				}
				question = question + "\n" + line;
			}
			if (line == null)
				break;
			question = question + "\n" + line;
			questions.add(question);
		}
		inFile.close();
		
		System.out.println(questions.size());
		BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outPath);
		
		outFile.write("<QDOC>\n");
		for(int i=0; i<questions.size(); i++)
		{
			outFile.write(questions.get(i) + "\n");
		}
		outFile.write("</QDOC>\n");
		outFile.close();		
	}
	
	/**
	 * Collects the line after each line starting with <QNUM> as an ID, without trimming it, and
	 * writes the IDs one per line in input order.
	 */
	public static void readAllIDs(String inpath, String outpath) throws IOException
	{
		List<String> allIDs = new ArrayList<String>();
		BufferedReader inFile = IOUtils.build_UTF8_InputStream(inpath);
		String line = "";
		while((line = inFile.readLine())!= null)
		{
			if(! line.startsWith("<QNUM>"))
			continue;
			String id = inFile.readLine();
			allIDs.add(id);
		}
		inFile.close();
		BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outpath);
		for(String id : allIDs)
		{
			outFile.write(id + "\n");
		}
		outFile.close();
	}
	
	/**
	 * Copies only the <Q> blocks whose trimmed QNUM appears among the lines of idPath, in input
	 * order, and wraps them in QDOC. The <Q>, <QNUM> and </Q> lines must match exactly, with no
	 * surrounding whitespace.
	 */
	public static void extractQuestions(String inpath, String idPath, String outpath) throws IOException
	{
		List<String> allIDs = IOUtils.readLines(idPath);
		BufferedReader inFile = IOUtils.build_UTF8_InputStream(inpath);
		BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outpath);
		outFile.write("<QDOC>\n");
		String line = "";
		while ((line = inFile.readLine()) != null)
		{
			if (!line.equals("<Q>"))
				continue;
			String text = line;
			String curQID = null;
			
			while ((line = inFile.readLine()) != null && !line.equals("</Q>"))
			{
				text = text + "\n" + line;
				if (line.equals("<QNUM>"))
				{
					line = inFile.readLine();
					text = text + "\n" + line;
					curQID = line.trim();
				}
			}
			if (line == null)
				break;
			text = text + "\n" + line;
			if(allIDs.contains(curQID))
			{
				outFile.write(text + "\n");
			}
		}
		outFile.write("</QDOC>\n");
		outFile.close();
		inFile.close();
	}
	
	public static void main(String[] args) throws IOException
	{
		String inpath = "/nls/p/1172/ws2/qa/search/ar_lemmas/train_dev.xml.tok";
		String idPath = "/nls/p/1172/ws2/qa/search/ar/train.ids";
		String outpath = "/nls/p/1172/ws2/qa/search/ar_lemmas/train.xml.tok";
		// main only filters a question file by an ID list.
		extractQuestions(inpath, idPath, outpath);
		System.out.println("DONE!");
	}
}
