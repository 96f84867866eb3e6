/*
 * Static conversion utilities for question and ranked-answer files. Tab-separated question lines
 * become blocks of <Q>, <QNUM>, <QUE> and <QPATS>. Question or ranklist records are split between
 * two outputs by alternating position. extract_translated_questions and errorAnalysis join files
 * on the question id held in the first tab field. The methods share no state and do not call one
 * another; each reads its input, opens its writers and closes them once its loop ends. main strips
 * the first three characters from each line of a score file.
 */
package renviza.watson.wea.factoid;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.apache.commons.lang3.StringEscapeUtils;

import renviza.datastructure.Pair;
import renviza.util.IOUtils;

public class TransformFileFormat {
	
	/**
	 * Each input line needs a question id and text as its first two tab fields; a line with fewer
	 * throws ArrayIndexOutOfBoundsException. A line with a third field must also carry a fourth,
	 * since items[3] is read whenever the length exceeds 2. Blocks are written one after another
	 * with no enclosing element.
	 */
	public static void tsv2xml(String inpath, String outpath) throws IOException
	{
		BufferedReader inFile = IOUtils.build_UTF8_InputStream(inpath);
		BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outpath);
		
		String line = "";
		while( (line = inFile.readLine()) != null )
		{
			// String.split drops trailing empty fields, so a line such as "q1\tWhat?\t\t" yields
			// two items and gets an empty <QPATS> block.
			String[] items = line.split("\t");
			
			String qid = items[0];
			String text = items[1];
			
			outFile.write("<Q>\n");
			outFile.write("<QNUM>" + qid +"</QNUM>\n");
			
			outFile.write("<QUE>\n");
			outFile.write(text + "\n");
			outFile.write("</QUE>\n");
			
			outFile.write("<QPATS>\n");
			if( items.length > 2 )
			{
				String answerLiteral = items[2];
				// The first two characters of the fourth field are removed, so "x:Paris" becomes
				// "Paris"; a field shorter than two characters throws.
				String patterns = items[3].substring(2);
				outFile.write("<QPAT>" + patterns + "</QPAT>\n");
				// The answer literal becomes a second pattern only when it differs, so equal
				// values produce a single <QPAT>.
				if( !patterns.equals(answerLiteral) )
					outFile.write("<QPAT>" + answerLiteral + "</QPAT>\n");
			}
			outFile.write("</QPATS>\n");
			outFile.write("</Q>\n");
		}
		
		outFile.close();
		inFile.close();
	}
	
	/**
	 * split the questions in a file into two parts
	 */
	public static void splitDataSet(String inpath, String outpath1, String outpath2) throws Exception {
		// Questions reach the outputs in the iteration order of the returned map's key set, and
		// each keeps all its patterns as separate <QPAT> lines.
		Map<String, Pair<String, List<String> > > questions = Evaluater.readQuestions(inpath, false);
		
		BufferedWriter outFile1 = IOUtils.build_UTF8_OutputStream(outpath1);
		BufferedWriter outFile2 = IOUtils.build_UTF8_OutputStream(outpath2);
		
		int i = 0;
		for( String qid : questions.keySet() )
		{
			Pair<String, List<String> > pair = questions.get(qid);
			String text = pair.getFirst();
			List<String> patterns = pair.getSecond();
			
			BufferedWriter outFile = null;
			// Even positions go to the first file and odd positions to the second, so five
			// questions split three and two.
			if( i % 2 == 0 )
				outFile = outFile1;
			else
				outFile = outFile2;
			
			outFile.write("<Q>\n");
			outFile.write("<QNUM>" + qid +"</QNUM>\n");
			
			outFile.write("<QUE>\n");
			outFile.write(text + "\n");
			outFile.write("</QUE>\n");
			
			outFile.write("<QPATS>\n");
			for( String pattern : patterns )
				outFile.write("<QPAT>" + pattern + "</QPAT>\n");
			outFile.write("</QPATS>\n");
			outFile.write("</Q>\n");
			
			i++;
		}
		
		outFile2.close();
		outFile1.close();
	}
	
	/**
	 * Each block is a question line, its answer lines, then an empty line, which the last block
	 * may leave out.
	 */
	public static void splitRanklistIntoTwoParts(String ranklistPath, String outPath1, String outPath2) throws IOException {
		// The whole file is read into memory before either output is opened.
		BufferedReader inFile = IOUtils.build_UTF8_InputStream(ranklistPath);
		
		List<Pair<String, List<String> > > allQuestions = new ArrayList<Pair<String, List<String> > >();
		String line = "";
		while( (line=inFile.readLine()) != null )
		{
			String question = line;
			List<String> answers = new ArrayList<String>();
			// The inner loop also consumes the blank separator. At end of input it leaves line
			// null, so the outer readLine returns null too and reading stops. A second consecutive
			// blank line is taken as a question with empty text.
			while( (line=inFile.readLine()) != null && !line.isEmpty() )
				answers.add(line);
			allQuestions.add(new Pair<String, List<String> >(question, answers));
		}
		inFile.close();
		
		BufferedWriter outFile1 = IOUtils.build_UTF8_OutputStream(outPath1);
		BufferedWriter outFile2 = IOUtils.build_UTF8_OutputStream(outPath2);
		
		for( int i = 0; i < allQuestions.size(); i++ )
		{
			Pair<String, List<String> > question_answers_pair = allQuestions.get(i);
			String question = question_answers_pair.getFirst();
			List<String> answers = question_answers_pair.getSecond();
			
			BufferedWriter outFile = null;
			if( i % 2 == 0 )
				outFile = outFile1;
			else
				outFile = outFile2;
			
			outFile.write(question + "\n"); //write question
			for( String answer : answers )
				outFile.write(answer + "\n"); //write answers
			// Every block, the last included, is followed by a blank line, even where the input
			// omitted it.
			outFile.write("\n");
		}
		
		outFile2.close();
		outFile1.close();
	}
	
	/**
	 * Dev ids are tested first, so an id listed in both key files goes to dev only, and an id in
	 * neither list is dropped. Each lookup is a linear List.contains scan.
	 */
	public static void splitValidataionIntoDevAndTest() throws IOException {
		String validationPath = "/5mb/d/watson3/ws/ws1172/qa/questions/comp7b/comp7.0.validation.tab";
		String devKeyPath = "/nls/p/1172/ws2/qa/search/comp7.0.dev.ids";
		String testKeyPath = "/nls/p/1172/ws2/qa/search/comp7.0.test.ids";
		String devPath = "/5mb/d/watson3/ws/ws1172/qa/search/dev/comp7.0.dev.tab";
		String testPath = "/5mb/d/watson3/ws/ws1172/qa/search/test/comp7.0.test.tab";
		
		List<String> validationSet = IOUtils.readLines(validationPath);
		List<String> devKeys = IOUtils.readLines(devKeyPath);
		List<String> testKeys = IOUtils.readLines(testKeyPath);
		
		BufferedWriter devFile = IOUtils.build_UTF8_OutputStream(devPath);
		BufferedWriter testFile = IOUtils.build_UTF8_OutputStream(testPath);
		for( String line : validationSet )
		{
			String qid = line.split("\t")[0];
			BufferedWriter outFile = null;
			if( devKeys.contains(qid) )
				outFile = devFile;
			else if( testKeys.contains(qid) )
				outFile = testFile;
			else
				continue;
			outFile.write(line + "\n");
		}
		devFile.close();
		testFile.close();
	}
	
	/**
	 * Lines alternate by position, with the first line going to dev; no id is examined.
	 */
	public static void splitValidationIntoTwoFiles() throws IOException {
		String inPath = "/nls/p/1172/ws2/qa/questions/comp7_1/ar";
		String validationPath = inPath + ".validation.tab";
		String devPath = inPath + ".dev.tab";
		String testPath = inPath + ".test.tab";
		
		List<String> validationSet = IOUtils.readLines(validationPath);
		
		BufferedWriter devFile = IOUtils.build_UTF8_OutputStream(devPath);
		BufferedWriter testFile = IOUtils.build_UTF8_OutputStream(testPath);
		for( int i = 0; i < validationSet.size(); i++ )
		{
			BufferedWriter outFile = null;
			if( i % 2 == 0 )
				outFile = devFile;
			else
				outFile = testFile;
			outFile.write(validationSet.get(i) + "\n");
		}
		devFile.close();
		testFile.close();
	}
	
	/**
	 * Each line needs at least four tab fields: id, an unused second field, question text and
	 * patterns. The same record goes to outpath as a <Q> block inside one <QDOC> root, and to
	 * outpath2 as a three-field tab line.
	 */
	public static void researchQA2XML(String inpath, String outpath, String outpath2) throws IOException {
		List<String> questions = IOUtils.readLines(inpath);
		
		BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outpath);
		BufferedWriter outFile2 = IOUtils.build_UTF8_OutputStream(outpath2);
		
		outFile.write("<QDOC>\n");
		for( int i = 0; i < questions.size(); i++)
		{
			String question = questions.get(i);
			String[] items = question.split("\t");
			// The "curate-" prefix is applied to both outputs, so ids match between them.
			String qid = "curate-" + items[0];
			String questionText = items[2];
			String patterns = items[3];
			
			outFile.write("<Q>\n");
			outFile.write("<QNUM>" + qid + "</QNUM>\n");
			
			outFile.write("<QUE>\n");
			outFile.write(questionText + "\n");
			outFile.write("</QUE>\n");
			
			outFile.write("<QPATS>\n");
			outFile.write("<QPAT>" + patterns + "</QPAT>\n");
			outFile.write("</QPATS>\n");
			
			outFile.write("</Q>\n");
			
			outFile2.write(qid + "\t" + questionText + "\t" + patterns + "\n");
		}
		outFile.write("</QDOC>\n");
		
		outFile.close();
		outFile2.close();
	}
	
	/**
	 * Works in two passes. The XML file fills a map from id to processed translation. Then each
	 * TSV line is copied with its second field replaced when its id is in the map.
	 */
	public static void extract_translated_questions(String xmlPath, String tsvPath, String outPath) throws IOException {
		Map<String, String> qid_translation_map = new TreeMap<String, String>();
		
		String line = "";
		BufferedReader inFile = IOUtils.build_UTF8_InputStream(xmlPath);
		while( (line=inFile.readLine()) != null )
		{
			if( !line.startsWith("<QNUM>") )
				continue;
			
			//<QNUM>1580.0</QNUM>
			String QID = line.substring(line.indexOf(">")+1, line.lastIndexOf("<"));
			// The parser relies on a fixed layout: the <QNUM> line, one skipped line, then the
			// text line. Another layout would take a different line as the translation.
			inFile.readLine(); // skip the line after <QNUM>
			
			String translation = inFile.readLine();
			translation = StringEscapeUtils.unescapeXml(translation);
			
			// keep only every third token
			String[] items = translation.split(" ");
			translation = "";
			// Tokens at indexes 0, 3, 6 and so on are kept, so "a b c d e" becomes "a d" once the
			// leading space is trimmed.
			for( int i = 0; i < items.length; i+=3 )
				translation = translation + " " + items[i];
			
			// A repeated id replaces the earlier translation.
			qid_translation_map.put(QID, translation.trim());
		}
		inFile.close();
		
		inFile = IOUtils.build_UTF8_InputStream(tsvPath);
		BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outPath);
		while( (line=inFile.readLine()) != null )
		{
			String[] items = line.split("\t");
			String QID = items[0];
			String translation = qid_translation_map.get(QID);
			// A line whose id has no translation is copied unchanged, except that trailing empty
			// fields dropped by split are lost on rejoin.
			if( translation != null )
				items[1] = translation;
			outFile.write(String.join("\t", items) + "\n");
		}
		inFile.close();
		outFile.close();
	}
	
	/**
	 * Joins references, the English and Arabic ranklists and the question lines by id. For each id
	 * with references, it writes the question line plus whichever top chunks match a reference.
	 */
	public static void errorAnalysis() throws IOException {
		String arPath = "/5mb/d/watson3/ws/ws1172/qa/search/comp7_1_translation/error/dev.ar.ranklist";
		String arRefPath = "/5mb/d/watson3/ws/ws1172/qa/search/comp7_1_translation/error/dev.ar.reference";
		String enPath = "/5mb/d/watson3/ws/ws1172/qa/search/comp7_1_translation/error/dev.en.ranklist";
		String enRefPath = "/5mb/d/watson3/ws/ws1172/qa/search/comp7_1_translation/error/dev.en.reference";
		String questionPath = "/5mb/d/watson3/ws/ws1172/qa/search/comp7_1_translation/ar.dev.translation.tab";
		String outPath = "/5mb/d/watson3/ws/ws1172/qa/search/comp7_1_translation/error/errorAnalysis";
		
		Map<String, String> qid_translation_map = new TreeMap<String, String>();
		List<String> lines = IOUtils.readLines(questionPath);
		for( String line : lines )
		{
			String qid = line.split("\t")[0];
			qid_translation_map.put(qid, line);
		}
		
		Map<String, Set<String> > qid_ref_map = new TreeMap<String, Set<String> >();
		Set<String> qids = new TreeSet<String>();
		lines = IOUtils.readLines(arRefPath);
		// Reference lines from both languages are merged, so references for one id accumulate
		// across the two files and across repeated lines.
		lines.addAll(IOUtils.readLines(enRefPath));
		for( String line : lines )
		{
			String[] items = line.split("\t");
			String qid = items[0];
			// The id is recorded before the length check. An id with no reference fields still
			// enters qids, but it is skipped at output because the map has no entry for it.
			qids.add(qid);
			if( items.length == 1 )
				continue;
			
			Set<String> refs = null;
			if( qid_ref_map.containsKey(qid) )
				refs = qid_ref_map.get(qid);
			else
				refs = new TreeSet<String>();
			
			for( int i = 1; i < items.length; i++ )
				refs.add(items[i]);
			// This is needed for a newly created set; for an existing set it re-stores the same
			// object.
			qid_ref_map.put(qid, refs);
		}
		

		Map<String, String> qid_en_answer_map = new TreeMap<String, String>();
		lines = IOUtils.readLines(enPath);
		for( String line : lines )
		{
			String qid = line.split("\t")[0];
			qid_en_answer_map.put(qid, line);
		}
		
		Map<String, String> qid_ar_answer_map = new TreeMap<String, String>();
		lines = IOUtils.readLines(arPath);
		for( String line : lines )
		{
			String qid = line.split("\t")[0];
			qid_ar_answer_map.put(qid, line);
		}
		
		BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outPath);
		for( String qid : qids )
		{
			Set<String> refs = qid_ref_map.get(qid);
			if( refs == null )
				continue;
			
			String enAns = qid_en_answer_map.get(qid);
			// Field 1 of a ranklist line is taken as its top chunk. Every id with references must
			// have a line in both ranklists with a second field, or this throws.
			String enChunk = enAns.split("\t")[1];
			
			String arAns = qid_ar_answer_map.get(qid);
			String arChunk = arAns.split("\t")[1];
			
			// A question id missing from the question file prints "Question: null".
			outFile.write("Question: " + qid_translation_map.get(qid) + "\n");
			// A language line is written only when its top chunk exactly equals one of the
			// reference strings.
			if( refs.contains(enChunk) )
				outFile.write("EN: " + enChunk + "\n");
			if( refs.contains(arChunk) )
				outFile.write("AR: " + arChunk + "\n");
			outFile.write("\n");
		}
		outFile.close();
	}
	
	public static void main(String[] args) throws Exception
	{
		String inpath = "/5mb/d/watson3/ws/ws1172/qa/search/comp7_1_ar_E2E_2/decode_public/dev.chunk.scores";
		String outpath = "/5mb/d/watson3/ws/ws1172/qa/search/comp7_1_ar_E2E_2/decode_public/dev.chunk.scores.txt";
		List<String> lines = IOUtils.readLines(inpath);
		BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outpath);
		for( String line : lines )
		{
			// Removes the first three characters of each line; a shorter line throws
			// StringIndexOutOfBoundsException.
			line = line.substring(3);
			outFile.write(line + "\n");
		}
		outFile.close();
		System.out.println("DONE!");
	}
}
