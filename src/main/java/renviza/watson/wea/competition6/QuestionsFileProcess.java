/*
 * Converts a question CSV into a line-oriented XML question set, reads that set back and builds
 * derived corpora and splits from it. The extract methods write each question as fixed lines in
 * this order: <question>, <QID>…</QID>, <title>, title lines, </title>, <description>, description
 * lines, </description>, and then an optional <PAUTIDs>…</PAUTIDs> line. The reader methods depend
 * on that exact order, because they skip the opening tag lines by position and cut the QID and
 * PAUTIDs by fixed tag lengths. The remaining static methods compute the average question length,
 * write a lowercase corpus, repeat it ten times with shuffling, and split the validation questions
 * in two.
 */
package renviza.watson.wea.competition6;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import renviza.util.CSVUtils;
import renviza.util.IOUtils;
import renviza.util.NumUtils;
import renviza.util.StrUtils;
import renviza.watson.wea.common.NewXmlIOUtils2SupportDependency;
import renviza.watson.wea.common.WEAPAU;
import renviza.watson.wea.common.WEAQuestion;

public class QuestionsFileProcess {
	/**
	 * The first line is dropped as the header. Column 0 is the id, column 27 the title and column
	 * 28 the description. Labels are taken from columns 29, 31, 33 and so on, and the columns
	 * between them are ignored. Rows with a blank title are left out.
	 */
	public static void extractAllQuestions(String inpath, String outpath) throws IOException{
		BufferedReader inFile = IOUtils.build_UTF8_InputStream(inpath);
		BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outpath);
		String line="";
		
		outFile.write("<QuestionSet>\n");
		// skip the CSV header line
		line=inFile.readLine();
		while((line=inFile.readLine())!=null){
			List<String>items = CSVUtils.parseOneLine(line);
			String QID = items.get(0);
			String questionTitle = items.get(27);
			if(questionTitle.trim().isEmpty()){
				continue;
			}
			String questionDescription = items.get(28);
			outFile.write("<question>\n");
			outFile.write("<QID>"+QID+"</QID>\n");
			outFile.write("<title>\n");
			outFile.write(questionTitle+"\n");
			outFile.write("</title>\n");
			outFile.write("<description>\n");
			outFile.write(questionDescription+"\n");
			outFile.write("</description>\n");
			if(items.size()>29){
				String PAUTIDs = null;
				// The labels are joined with ", ", so a row of 33 columns gives "col29, col31".
				for(int i=29; i<items.size(); i+=2){
					if(PAUTIDs==null){
						PAUTIDs = items.get(i);
					}else{
						PAUTIDs += ", "+items.get(i);
					}
				}
				outFile.write("<PAUTIDs>"+PAUTIDs.trim()+"</PAUTIDs>\n");
			}
			outFile.write("</question>\n");
		}
		outFile.write("</QuestionSet>\n");
		inFile.close();
		outFile.close();
	}
	
	/**
	 * No header line is skipped here. A row with exactly 29 columns has no label columns, so it is
	 * dropped, and every question written has a <PAUTIDs> line.
	 */
	public static void extractLabeledQuestions(String inpath, String outpath) throws IOException{
		BufferedReader inFile = IOUtils.build_UTF8_InputStream(inpath);
		BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outpath);
		String line="";
		
		outFile.write("<QuestionSet>\n");
		while((line=inFile.readLine())!=null){
			List<String>items = CSVUtils.parseOneLine(line);
			if(items.size()==29){
				continue;
			}
			String QID = items.get(0);
			String questionTitle = items.get(27);
			if(questionTitle.trim().isEmpty()){
				continue;
			}
			String questionDescription = items.get(28);
			outFile.write("<question>\n");
			outFile.write("<QID>"+QID+"</QID>\n");
			outFile.write("<title>\n");
			outFile.write(questionTitle+"\n");
			outFile.write("</title>\n");
			outFile.write("<description>\n");
			outFile.write(questionDescription+"\n");
			outFile.write("</description>\n");
			String PAUTIDs = null;
			for(int i=29; i<items.size(); i+=2){
				if(PAUTIDs==null){
					PAUTIDs = items.get(i);
				}else{
					PAUTIDs += ", "+items.get(i);
				}
			}
			outFile.write("<PAUTIDs>"+PAUTIDs.trim()+"</PAUTIDs>\n");
			outFile.write("</question>\n");
		}
		outFile.write("</QuestionSet>\n");
		inFile.close();
		outFile.close();
	}
	
	/**
	 * Returns one list per question, holding the QID, the title, the description and the labels
	 * separated by spaces. The input must follow the line layout written by the extract methods,
	 * with the PAUTIDs line right after </description>.
	 */
	public static List<List<String>> readItemsFromRawFile(String inpath, String DOMAIN) throws IOException{
		List<List<String>>  allQuestions = new ArrayList<List<String>>();
		BufferedReader inFile = IOUtils.build_UTF8_InputStream(inpath);
		String line="";
		
		while((line=inFile.readLine())!=null){
			if(!line.startsWith("<question>")){
				continue;
			}
			String QID = "";
			line=inFile.readLine();
			if(line.startsWith("<QID>")){
				// Removes "<QID>" (5 characters) and "</QID>" (6 characters), so "<QID>42</QID>"
				// gives "42".
				QID = line.substring(5, line.length()-6);
			}
			
			// Consumes the "<title>" line, so that the loop below reads only the content lines.
			line=inFile.readLine();
			String questionTitle = null;
			// Trimmed content lines are joined with one space until "</title>". If there are no
			// content lines, the title stays null.
			while((line=inFile.readLine())!=null && !line.equals("</title>")){
				if(questionTitle==null){
					questionTitle="";
					questionTitle += line.trim();
				}else{
					questionTitle += (" "+line.trim());
				}
			}
			questionTitle = StrUtils.removeSIREClassLabel(questionTitle);
		
			// Consumes the "<description>" line, in the same way as for the title.
			line=inFile.readLine();
			String questionDescription = null;
			while((line=inFile.readLine())!=null && !line.equals("</description>")){
				if(questionDescription==null){
					questionDescription = "";
					questionDescription += line.trim();
				}else{
					questionDescription += (" "+line.trim());
				}
			}
			questionDescription = StrUtils.removeSIREClassLabel(questionDescription);
			
			line=inFile.readLine();
			// Removes "<PAUTIDs>" (9 characters) and "</PAUTIDs>" (10 characters), and the next
			// line turns "a, b" into "a b".
			String PAUTIDs= line.substring(9, line.length()-10);
			PAUTIDs = PAUTIDs.replace(", ", " ");
			
			List<String> items = new ArrayList<String>(4);
			items.add(QID);
			items.add(questionTitle);
			items.add(questionDescription);
			items.add(PAUTIDs);
			allQuestions.add(items);
		}
		
		inFile.close();
		return allQuestions;
	}
	
	/**
	 * Reads the same layout but ignores any labels. The question text is the title, a newline and
	 * then the description, and the label argument is empty.
	 */
	public static List<WEAQuestion> readQuestionFromRawFile_withoutLabel(String inpath, String DOMAIN) throws IOException{
		List<WEAQuestion>  allQuestions = new ArrayList<WEAQuestion>();
		BufferedReader inFile = IOUtils.build_UTF8_InputStream(inpath);
		String line="";
		
		while((line=inFile.readLine())!=null){
			if(!line.startsWith("<question>")){
				continue;
			}
			String QID = "";
			line=inFile.readLine();
			if(line.startsWith("<QID>")){
				QID = line.substring(5, line.length()-6);
			}
			
			line=inFile.readLine();
			String questionTitle = null;
			while((line=inFile.readLine())!=null && !line.equals("</title>")){
				if(questionTitle==null){
					questionTitle="";
					questionTitle += line.trim();
				}else{
					questionTitle += (" "+line.trim());
				}
			}
			questionTitle = StrUtils.removeSIREClassLabel(questionTitle);
		
			line=inFile.readLine();
			String questionDescription = null;
			while((line=inFile.readLine())!=null && !line.equals("</description>")){
				if(questionDescription==null){
					questionDescription = "";
					questionDescription += line.trim();
				}else{
					questionDescription += (" "+line.trim());
				}
			}
			questionDescription = StrUtils.removeSIREClassLabel(questionDescription);
			
			// skip the rest of the question, including any labels
			while((line=inFile.readLine())!=null && !line.equals("</question>")){
				
			}
			
			WEAQuestion question = new WEAQuestion("-1", QID, questionTitle+"\n"+questionDescription, DOMAIN, "");
			allQuestions.add(question);
		}
		
		inFile.close();
		return allQuestions;
	}
	
	/**
	 * Like the unlabeled reader, except that it requires the PAUTIDs line directly after
	 * </description> and passes its space-separated labels to WEAQuestion.
	 */
	public static List<WEAQuestion> readQuestionFromRawFile(String inpath, String DOMAIN) throws IOException{
		List<WEAQuestion>  allQuestions = new ArrayList<WEAQuestion>();
		BufferedReader inFile = IOUtils.build_UTF8_InputStream(inpath);
		String line="";
		
		while((line=inFile.readLine())!=null){
			if(!line.startsWith("<question>")){
				continue;
			}
			String QID = "";
			line=inFile.readLine();
			if(line.startsWith("<QID>")){
				QID = line.substring(5, line.length()-6);
			}
			
			line=inFile.readLine();
			String questionTitle = null;
			while((line=inFile.readLine())!=null && !line.equals("</title>")){
				if(questionTitle==null){
					questionTitle="";
					questionTitle += line.trim();
				}else{
					questionTitle += (" "+line.trim());
				}
			}
			questionTitle = StrUtils.removeSIREClassLabel(questionTitle);
		
			line=inFile.readLine();
			String questionDescription = null;
			while((line=inFile.readLine())!=null && !line.equals("</description>")){
				if(questionDescription==null){
					questionDescription = "";
					questionDescription += line.trim();
				}else{
					questionDescription += (" "+line.trim());
				}
			}
			questionDescription = StrUtils.removeSIREClassLabel(questionDescription);
			
			line=inFile.readLine();
			String PAUTIDs= line.substring(9, line.length()-10);
			PAUTIDs = PAUTIDs.replace(", ", " ");
			
			WEAQuestion question = new WEAQuestion("-1", QID, questionTitle+"\n"+questionDescription, DOMAIN, PAUTIDs);
			allQuestions.add(question);
		}
		
		inFile.close();
		return allQuestions;
	}
	
	public static void averageSentenceLength() throws IOException{
		String inpath = "/5mb/e/qaRanker01/competition6/xml/cmp6.test.xml";
		List<WEAQuestion> questions = NewXmlIOUtils2SupportDependency.readWEAQuestionsFromXMLFile(inpath);
		int totalWords = 0;
		for(WEAQuestion question : questions){
			String text = question.getQuestionText();
			// Words are counted by splitting on runs of whitespace. If the list is empty, the
			// float division prints NaN.
			String[] words = text.split("\\s+");
			totalWords += words.length;
		}
		System.out.println((float)totalWords/(float)questions.size());
	}
	
	/**
	 * Each question's text holds a newline, so every question adds two lowercase lines: its title
	 * and its description. Each PAU is then written as its title and content in the same way.
	 */
	public static void build_monolingual_data_set() throws IOException{
		List<WEAQuestion> allQuestions = new ArrayList<WEAQuestion>();
		List<String> types = Arrays.asList("index_train", "other_train", "validation");
		for(String type : types){
			String inpath = "/5mb/e/qaRanker01/competition6/data_6_1/raw_xml/"+type+".all.raw.xml";
			System.out.println("inpath: "+inpath);
			allQuestions.addAll(readQuestionFromRawFile_withoutLabel(inpath, null));
		}
		
		String outpath = "/5mb/e/qaRanker01/competition6/data_6_1/tok/clean/monolingual_corpus";
		BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outpath);
		for(WEAQuestion question : allQuestions){
			outFile.write(question.getQuestionText().toLowerCase()+"\n");
		}
		
		String inPAUPath = "/5mb/e/qaRanker01/competition6/data_6_1/tok/clean/PAUs.xml.tok.clean";
		System.out.println("inpath: "+inPAUPath);
		Map<String, WEAPAU> PAUs = NewXmlIOUtils2SupportDependency.readPAUsFromRawFile(inPAUPath);
		for(String PAUTID : PAUs.keySet()){
			WEAPAU PAU = PAUs.get(PAUTID);
			outFile.write((PAU.getTitle()+"\n"+PAU.getContent()).toLowerCase()+"\n");
		}
		
		outFile.close();
	}
	
	public static void duplicate_ten_times() throws IOException{
		String inpath = "/5mb/e/qaRanker01/competition6/data_6_1/tok/clean/monolingual_corpus";
		String outpath = "/5mb/e/qaRanker01/competition6/data_6_1/tok/clean/monolingual_corpus.10x";
		List<String> allLines = IOUtils.readLines(inpath);
		BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outpath);
		// Each of the ten passes calls NumUtils.shuffle on the full line list before writing it,
		// so the output has ten times as many lines as the input.
		for(int i=0; i<10; i++){
			NumUtils.shuffle(allLines);
			for(String line : allLines){
				outFile.write(line+"\n");
			}
		}
		outFile.close();
	}
	
	public static void split_validation_set_into_two() throws IOException{
		String inpath = "/5mb/e/qaRanker01/competition6/data_6_1/tok/clean/validation.raw.xml.tok.clean";
		List<WEAQuestion> allQuestions = readQuestionFromRawFile(inpath, null);
		List<WEAQuestion> devSet = new ArrayList<WEAQuestion>();
		List<WEAQuestion> testSet = new ArrayList<WEAQuestion>();
		for(int i=0; i<allQuestions.size(); i++){
			// Even indices go to the test set and odd indices to the dev set, so five questions
			// give test 0, 2, 4 and dev 1, 3.
			if(i%2==0){
				testSet.add(allQuestions.get(i));
			}else{
				devSet.add(allQuestions.get(i));
			}
		}
		String testpath = "/5mb/e/qaRanker01/competition6/data_6_1/tok/clean/test.tok.xml";
		String devpath = "/5mb/e/qaRanker01/competition6/data_6_1/tok/clean/dev.tok.xml";
		WEAQuestion.outputToXMLFile(testSet, testpath);
		WEAQuestion.outputToXMLFile(devSet, devpath);
	}
	
	public static void main(String args[]) throws IOException{
		// Only the tenfold corpus step runs here.
		duplicate_ten_times();
		
		System.out.println("DONE!");
	}

}
