/*
 * Turns tokenised XML document and question files into tag-per-line copies whose text is rebuilt
 * from the third field of each token line, and merges passage lists into question files.
 * convertDocuments and convertQuestions parse with dom4j, with external entity and external DTD
 * loading switched off, then write the output tags by hand. transformTokDocsToLemmas runs
 * convertDocuments over a list of files. readPassageList and integrate work as a pair over
 * line-oriented files: the first maps each QNUM to its passage lines, and the second inserts those
 * lines before each </Q>. integratePassagesIntoFile chains them for the train, dev and test sets.
 */
package renviza.watson.wea.factoid.arabic;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.lang3.StringEscapeUtils;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

import renviza.util.IOUtils;
import renviza.watson.knn.UniformFormat;

public class ReplaceTokenWithLemmas
{

	/**
	 * Parses inpath with dom4j and writes one DOC to outpath for each child of the root. Each DOC
	 * keeps its DOCID, and its text is replaced by sentences rebuilt from TOKINFO, where each
	 * child of TOKINFO is one sentence holding one token per line.
	 */
	public static void convertDocuments(String inpath, String outpath) throws IOException
	{
		SAXReader reader = new SAXReader();
		try
		{
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (SAXException e)
		{
			// If these features cannot be set, the error is only printed, and parsing goes ahead
			// with the reader's default settings.
			e.printStackTrace();
		}
		Document document = null;
		try
		{
			document = reader.read(new File(inpath));
		} catch (DocumentException e)
		{
			// Parse errors are rethrown as an IOException that names the file, so callers deal
			// with a single exception type.
			throw new IOException("Failed to parse " + inpath, e);
		}
	
		BufferedWriter out_file = IOUtils.build_UTF8_OutputStream(outpath);
		out_file.write("<DOCS>\n");
	
		Element root = document.getRootElement();
		Iterator<Element> docIter = root.elementIterator();

		while (docIter.hasNext())
		{
			Element docElement = docIter.next();
			// DOCID is required: dom4j's elementText returns null for a missing child, and trim
			// would then throw.
			String docID = docElement.elementText("DOCID").trim();
			docElement.elementText("TEXT").trim();
			Element tokInfoElement = docElement.element("TOKINFO");
			List<String> sentences = new ArrayList<String>();
			// A DOC without TOKINFO is still written, with a TEXT block that holds only an empty
			// line.
			if (tokInfoElement != null)
			{
				Iterator<Element> sentIter = tokInfoElement.elementIterator();
				while (sentIter.hasNext())
				{
					Element sentElement = sentIter.next();
					String tokString = sentElement.getText().trim();
					String[] lines = tokString.split("\n");
					String sentText = "";
					// each token line is whitespace separated; the third column is used
					for (int i = 0; i < lines.length; i++)
					{
						String[] items = lines[i].split("\\s+");
						// For token lines "w1 t1 x1" and "w2 t2 x2", sentText grows to " x1 x2"
						// and is trimmed to "x1 x2". A line with fewer than three fields throws
						// ArrayIndexOutOfBoundsException.
						sentText = sentText + " " + items[2];
					}
					sentences.add(sentText.trim());
				}
			}
			out_file.write("<DOC>\n");

			out_file.write("<DOCID>\n");
			out_file.write(docID + "\n");
			out_file.write("</DOCID>\n");

			out_file.write("<TEXT>\n");
			// Sentences are joined by newlines and XML-escaped as one block, while the ID above is
			// written exactly as it was read.
			out_file.write(StringEscapeUtils.escapeXml11(String.join("\n", sentences)) + "\n");
			out_file.write("</TEXT>\n");

			out_file.write("</DOC>\n");
		}

		out_file.write("</DOCS>\n");
		out_file.close();

	}
	
	/**
	 * Runs convertDocuments on each listed path and writes the result into outDir under the part
	 * of the path after the last '/'. A path without '/' keeps its whole name, because lastIndexOf
	 * returns -1. Inputs that share a file name map to the same output path.
	 */
	public static void transformTokDocsToLemmas(String fofPath, String outDir) throws IOException
	{
		List<String> paths = IOUtils.readFOFFile(fofPath);
		for(String inpath : paths)
		{
			String filename = inpath.substring(inpath.lastIndexOf("/")+1);
			System.out.println(filename);
			String outpath = outDir + "/" + filename;
			convertDocuments(inpath, outpath);
		}
	}

	/**
	 * Parses like convertDocuments but handles question files. It keeps QNUM, copies the trimmed
	 * text of each QPATS child, and writes only the first rebuilt sentence as QUE.
	 */
	public static void convertQuestions(String inpath, String outpath) throws IOException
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
		out_file.write("<QDOC>\n");

		Element root = document.getRootElement();
		Iterator<Element> questionIter = root.elementIterator();

		while (questionIter.hasNext())
		{
			Element questionElement = questionIter.next();
			String QID = questionElement.elementText("QNUM").trim();

			List<String> patterns = new ArrayList<String>();
			Element patternsElement = questionElement.element("QPATS");
			if (patternsElement != null)
			{
				Iterator<Element> patternIter = patternsElement.elementIterator();
				while (patternIter.hasNext())
				{
					Element patternElement = patternIter.next();
					String curPattern = patternElement.getText().trim();
					patterns.add(curPattern);
				}
			}

			Element tokInfoElement = questionElement.element("TOKINFO");
			List<String> sentences = new ArrayList<String>();
			if (tokInfoElement != null)
			{
				Iterator<Element> sentIter = tokInfoElement.elementIterator();
				while (sentIter.hasNext())
				{
					Element sentElement = sentIter.next();
					String tokString = sentElement.getText().trim();
					String[] lines = tokString.split("\n");
					String sentText = "";
					for (int i = 0; i < lines.length; i++)
					{
						String[] items = lines[i].split("\\s+");
						sentText = sentText + " " + items[2];
					}
					sentences.add(sentText.trim());
				}
			}
			out_file.write("<Q>\n");

			out_file.write("<QNUM>\n");
			out_file.write(QID + "\n");
			out_file.write("</QNUM>\n");

			out_file.write("<QUE>\n");
			// At least one TOKINFO sentence is needed, because with none get(0) throws
			// IndexOutOfBoundsException. Any later sentences are not written.
			out_file.write(StringEscapeUtils.escapeXml11(sentences.get(0)) + "\n");
			out_file.write("</QUE>\n");

			out_file.write("<QPATS>\n");
			for (String pattern : patterns)
			{
				out_file.write("<QPAT>\n");
				// Patterns are copied without XML escaping, unlike the question text.
				out_file.write(pattern + "\n");
				out_file.write("</QPAT>\n");
			}
			out_file.write("</QPATS>\n");

			out_file.write("</Q>\n");
		}
		out_file.write("</QDOC>\n");
		out_file.close();
	}

	/**
	 * Reads a line-based file where every tag sits on its own line, and maps each QNUM to its
	 * PASSAGES lines joined by newlines. Lines outside <Q> blocks are ignored. Every <PASSAGES> must
	 * be closed by </PASSAGES>; an unterminated last <Q> block is dropped. A question without
	 * passages maps to null. A repeated QID keeps the later passages. The TreeMap keeps keys sorted.
	 */
	public static Map<String, String> readPassageList(String inpath) throws IOException
	{
		BufferedReader in_file = IOUtils.build_UTF8_InputStream(inpath);
		String line = "";
		String curQID = null;
		String curPassages = null;
		Map<String, String> allQuestions = new TreeMap<String, String>();
		while ((line = in_file.readLine()) != null)
		{
			if (!line.equals("<Q>"))
				continue;
			// A question is stored only when the next <Q> line or the end of input is reached, so
			// its ID and passages stay in curQID and curPassages until then.
			if (curQID != null)
			{
				allQuestions.put(curQID, curPassages);
				curQID = null;
				curPassages = null;
			}
			while ((line = in_file.readLine()) != null && !line.equals("</Q>"))
			{
				if (line.equals("<QNUM>"))
				{
					// The ID is the whole line after an exact <QNUM> line, trimmed. A one-line
					// <QNUM>x</QNUM> does not match the tag test, so it sets no ID.
					line = in_file.readLine();
					curQID = line.trim();
				} else if (line.equals("<PASSAGES>"))
				{
					// Passage lines are joined as they were read: lines "p1" and "p2" give "p1", a
					// newline, then "p2".
					while (!(line = in_file.readLine()).equals("</PASSAGES>"))
					{
						if (curPassages == null)
						{
							curPassages = line;
						} else
						{
							curPassages = curPassages + "\n" + line;
						}
					}
				}
			}
			if (line == null)
				curQID = null;
		}
		if (curQID != null)
		{
			allQuestions.put(curQID, curPassages);
			curQID = null;
			curPassages = null;
		}
		in_file.close();
		return allQuestions;
	}

	/**
	 * Copies inpath line by line and, just before each </Q>, inserts a PASSAGES block for the
	 * current QID, in the tag-per-line layout that readPassageList reads back. A QID missing from
	 * passage_map gets an empty PASSAGES block.
	 */
	public static void integrate(String inpath, String outpath, Map<String, String> passage_map) throws IOException
	{
		BufferedReader in_file = IOUtils.build_UTF8_InputStream(inpath);
		BufferedWriter out_file = IOUtils.build_UTF8_OutputStream(outpath);
		String line = "";
		String curQID = null;
		while ((line = in_file.readLine()) != null)
		{
			if (line.equals("<QNUM>"))
			{
				// The tag is written here, and the ID line falls through to the shared write at
				// the end of the loop, so both lines are copied unchanged.
				out_file.write(line + "\n");
				line = in_file.readLine();
				curQID = line.trim();
			} else if (line.equals("</Q>"))
			{
				String passages = passage_map.get(curQID);
				out_file.write("<PASSAGES>\n");
				if (passages != null)
					out_file.write(passages + "\n");
				out_file.write("</PASSAGES>\n");
			}
			out_file.write(line + "\n");
		}
		out_file.close();
		in_file.close();
	}

	public static void integratePassagesIntoFile() throws IOException
	{
		String trainEntPath = "/5mb/d/watson3/ws/ws1172/qa/questions/arabic/data/train.tab.xml.tok.atp.ents";
		String testEntPath = "/5mb/d/watson3/ws/ws1172/qa/questions/arabic/data/test.tab.xml.tok.atp.ents";
		String trainPassagePath = "/nls/p/1172/ws2/qa/search/ar_lemmas/train_passages/train.xml.tok.with_passages_from_simple_passage_ranker";
		String devPassagePath = "/nls/p/1172/ws2/qa/search/ar_lemmas/dev_passages/dev.xml.tok.with_passages_from_simple_passage_ranker";
		String testPassagePath = "/nls/p/1172/ws2/qa/search/ar_lemmas/test_passages/test.xml.tok.with_passages_from_simple_passage_ranker";
		Map<String, String> train_passage_map = readPassageList(trainPassagePath);
		Map<String, String> dev_passage_map = readPassageList(devPassagePath);
		Map<String, String> test_passage_map = readPassageList(testPassagePath);
		// Dev passages are merged into the train map, and they replace any train entry that has
		// the same QID.
		for (String qid : dev_passage_map.keySet())
		{
			train_passage_map.put(qid, dev_passage_map.get(qid));
		}

		// Train entity files receive train and dev passages, and test entity files receive only
		// test passages. Each output is written beside its input with a suffix.
		integrate(trainEntPath, trainEntPath + ".with_lemmas_passages", train_passage_map);
		integrate(testEntPath, testEntPath + ".with_lemmas_passages", test_passage_map);
	}	

	public static void main(String[] args) throws IOException
	{
		// main only runs UniformFormat.evaluate and calls none of the conversions in this class.
		String inpath = "/nls/p/1172/ws2/qa/search/ar_lemmas_remove_duplicate_docs/test_passages/abc";
		UniformFormat.evaluate(inpath);
		
 		System.out.println("DONE!");
	}
}
