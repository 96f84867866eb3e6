/*
 * Converts TREC question, answer-pattern and judgement files into tab-separated lines, one record
 * per line, written as UTF-8. Each extractor is static and independent: it opens its writer,
 * streams or parses the input, filters or splits each record, and closes both ends itself.
 * Question extractors read either a dom4j-parsed XML tree or plain-text `<top>` blocks with a
 * fixed line layout. The XML path also rewrites pronouns to the question's topic through
 * replacePronounWithTopic before writing.
 */
package renviza.trec;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

import renviza.util.IOUtils;

public class TRECDataProcessing {
	/**
	 * Swaps whole-word pronouns for the topic, matching tokens without regard to case; for example
	 * "Where was it built ?" with topic "Eiffel Tower" becomes "Where was Eiffel Tower built ?".
	 * Tokens come from whitespace splitting, so a pronoun with punctuation attached, such as
	 * "it?", is left alone.
	 */
	public static String replacePronounWithTopic(String sentence, String topic) {
		String[] words = sentence.split("\\s+");
		String outString = "";
		List<String> replacements = Arrays.asList("it", "he", "she", "they", "him", "her", "them");
		List<String> replacements2 = Arrays.asList("their", "his", "her", "its");
		for (String word : words) {
			// The object list is checked first, so "her" always becomes the bare topic and never
			// reaches the possessive branch.
			if (replacements.contains(word.toLowerCase())) {
				word = topic;
			} else if (replacements2.contains(word.toLowerCase())) {
				word = topic + " 's";
			}
			outString += " " + word;
		}
		
		// Removes the space added before the first word, and any gap left by an empty leading
		// token.
		return outString.trim();
	}
	
	/**
	 * TREC-2006 question XML --> question: questionID \t question
	 * question's type is factoid
	 * and we will replace the pronouns with their topics using a simple rule-based method
	 * @param inpath
	 * @param outpath
	 * @throws IOException
	 */
	public static void extractQuestionsForTREC2006(String inpath, String outpath) throws IOException {
		BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outpath);
		SAXReader reader = new SAXReader();
		Document document = null;
		try {
			// The writer is opened before parsing, so the catch below closes it before rethrowing
			// the parse error as an IOException.
			document =reader.read(new File(inpath));
		} catch (DocumentException e) {
			outFile.close();
			throw new IOException(e);
		}
		Element root = document.getRootElement();
		Iterator<Element> targetIter = root.elementIterator();
		while (targetIter.hasNext()) {
			Element targetElement = targetIter.next();
			// Only direct children of the root named "target" are read; the topic comes from each
			// target's "text" attribute.
			if (!targetElement.getName().equals("target")) {
				continue;
			}
			String topic = targetElement.attributeValue("text");
			Iterator<Element> qaIter = targetElement.elementIterator();
			while (qaIter.hasNext()) {
				Element qaElement = qaIter.next();
				if (!qaElement.getName().equals("qa")) {
					continue;
				}
				
				Element qElement = qaElement.element("q");
				String QID = qElement.attributeValue("id");
				String type = qElement.attributeValue("type");
				String question = qElement.getText().trim();
				// Every question gets the pronoun rewrite, but only those whose type is exactly
				// "FACTOID" are written.
				question = replacePronounWithTopic(question, topic);
				if (type.equals("FACTOID")) {
					outFile.write(QID + "\t" + question + "\n");
				}
				
			}
		}
		
		outFile.close();
		
	}
	
	/**
	 * TREC-2003 questions --> question: QID \t QuestionText
	 * question's type is factoid
	 * @param inpath
	 * @param outpath
	 * @throws IOException
	 */
	public static void extractQuestionsForTREC2003(String inpath, String outpath) throws IOException {
		BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outpath);
		BufferedReader inFile = IOUtils.build_UTF8_InputStream(inpath);
		String line = "";
		while ((line = inFile.readLine()) != null) {
			line = line.trim();
			if (line.isEmpty()) {
				continue;
			}
			
			// Each `<top>` block is read in a fixed order: skip one line, read the number line,
			// skip one, read the type line, skip two, then read the question text.
			if (!line.startsWith("<top>")) {
				continue;
			}
			
			// number: QID
			inFile.readLine();
			line = inFile.readLine();
			// The value is whatever follows the first colon; for example, "Number: 1894" gives
			// "1894". A line with no colon yields the whole line, since indexOf returns -1.
			String QID = line.substring(line.indexOf(":") + 1).trim();
			// type: type
			inFile.readLine();
			line = inFile.readLine();
			String type = line.substring(line.indexOf(":") + 1).trim();
			
			inFile.readLine();
			inFile.readLine();
			line = inFile.readLine();
			String text = line.trim();
			System.out.println(QID + "\t" + type + "\t" + text);
			// The type must be exactly lowercase "factoid" to be written; every block is still
			// echoed to standard output.
			if (type.equals("factoid")) {
				outFile.write(QID + "\t" + text + "\n");
			}
		}
		
		inFile.close();
		outFile.close();
	}
	
	/**
	 * TREC-2002 questions --> question: QID \t QuestionText<br>
	 * question's type is ignored
	 * @param inpath
	 * @param outpath
	 * @throws IOException
	 */
	public static void extractQuestionsForTREC2002(String inpath, String outpath) throws IOException {
		BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outpath);
		BufferedReader inFile = IOUtils.build_UTF8_InputStream(inpath);
		String line = "";
		while ((line = inFile.readLine()) != null) {
			line = line.trim();
			if (line.isEmpty()) continue;
			
			if (!line.startsWith("<top>")) {
				continue;
			}
			
			// number: QID
			inFile.readLine();
			line = inFile.readLine();
			String QID = line.substring(line.indexOf(":") + 1).trim();
			
			inFile.readLine();
			inFile.readLine();
			line = inFile.readLine();
			String text = line.trim();
			System.out.println(QID + "\t" + text);
			outFile.write(QID + "\t" + text + "\n");
		
		}
		
		inFile.close();
		outFile.close();
	}
	
	/**
	 * TREC-2006 answer patterns --> pattern: QID \t pattern
	 * @param inpath
	 * @param outpath
	 * @throws IOException
	 */
	public static void extractPatternsForTREC2006(String inpath, String outpath) throws IOException {
		BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outpath);
		BufferedReader inFile = IOUtils.build_UTF8_InputStream(inpath);
		String line = "";
		while ((line = inFile.readLine()) != null) {
			line = line.trim();
			if (line.isEmpty()) continue;
			// Splits at the first space only, so "1894 Paris|France" gives QID "1894" and pattern
			// "Paris|France". Each non-blank line must contain a space, or substring(0, -1)
			// throws.
			int position = line.indexOf(" ");
			String QID = line.substring(0, position).trim();
			String pattern = line.substring(position + 1).trim();
			outFile.write(QID + "\t" + pattern + "\n");
			
		}
		inFile.close();
		outFile.close();
	}
	
	/**
	 * TREC-2006 supported answers --> judgement: QID \t docID \t judgement \t answer
	 * @param inpath
	 * @param outpath
	 * @throws IOException
	 */
	public static void extractJudgementForTREC2006(String inpath, String outpath) throws IOException {
		BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outpath);
		BufferedReader inFile = IOUtils.build_UTF8_InputStream(inpath);
		String line = "";
		while ((line = inFile.readLine()) != null) {
			line = line.trim();
			if (line.isEmpty()) continue;
			// Three successive first-space cuts peel off the QID, document ID and judgement; the
			// rest is the answer. For "q1 d7 1 Paris France" this gives q1, d7, 1 and "Paris
			// France".
			int position = line.indexOf(" ");
			String QID = line.substring(0, position).trim();
			line = line.substring(position + 1).trim();
			
			position = line.indexOf(" ");
			String docID = line.substring(0, position).trim();
			line = line.substring(position + 1).trim();
			
			position = line.indexOf(" ");
			String judgement = line.substring(0, position).trim();
			String text = line.substring(position + 1).trim();
			
			outFile.write(QID + "\t" + docID + "\t" + judgement + "\t" + text + "\n");
			
		}
		inFile.close();
		outFile.close();
	}
	
	/**
	 * questions in <top> blocks --> QID \t QuestionText, factoid questions only
	 * @param inpath
	 * @param outpath
	 * @throws IOException
	 */
	public static void extractDocumentList(String inpath, String outpath) throws IOException {
		BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outpath);
		BufferedReader inFile = IOUtils.build_UTF8_InputStream(inpath);
		String line = "";
		while ((line = inFile.readLine()) != null) {
			line = line.trim();
			if (line.isEmpty()) {
				continue;
			}
			
			// Uses the same `<top>` layout and factoid filter as extractQuestionsForTREC2003.
			if (!line.startsWith("<top>")) {
				continue;
			}
			
			// number: QID
			inFile.readLine();
			line = inFile.readLine();
			String QID = line.substring(line.indexOf(":") + 1).trim();
			// type: type
			inFile.readLine();
			line = inFile.readLine();
			String type = line.substring(line.indexOf(":") + 1).trim();
			
			inFile.readLine();
			inFile.readLine();
			line = inFile.readLine();
			String text = line.trim();
			System.out.println(QID + "\t" + type + "\t" + text);
			if (type.equals("factoid")) {
				outFile.write(QID + "\t" + text + "\n");
			}
		}
		
		inFile.close();
		outFile.close();
	}
	
	public static void main(String args[]) throws IOException {
		// processing questions
		String questionInPath = "/5mb/e/qaRanker01/TREC/originalData/TREC-2003/TREC_2003_test_questions.txt";
		String questionOutPath = "/5mb/e/qaRanker01/TREC/cleanData/TREC_2003.question.replacepronoun";
		// Only the 2003 question extraction is run here.
		extractQuestionsForTREC2003(questionInPath, questionOutPath);
		System.out.println("DONE!");
	}
}
