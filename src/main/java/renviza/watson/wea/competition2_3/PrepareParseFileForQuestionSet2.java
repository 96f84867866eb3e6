/*
 * Converts CSV question files into a line-oriented XML-like question set, one "question" element
 * per input line, optionally substituting terminology in the question text. main converts a
 * labeled and an unlabeled file without substitution.
 */
package renviza.watson.wea.competition2_3;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import renviza.util.CSVUtils;
import renviza.util.IOUtils;
import renviza.watson.wea.competition4.preprocess.USAATerminologyDictionary;

public class PrepareParseFileForQuestionSet2 {
	
	
	/**
	 * Generate the raw question file from the CSV file at inpath
	 * Put the results into outpath
	 * 
	 * @param inpath
	 * @param outpath
	 * @throws IOException
	 */
	public static void generateRawFile(String inpath, String outpath) throws IOException{
		generateRawFile(inpath, outpath, null);
	}	
	/**
	 * Each CSV line must have at least two fields, QID then question text, or get(1) throws; any
	 * further fields are PAU IDs.
	 */
	public static void generateRawFile(String inpath, String outpath, Map<String, String> term_substitution_map) throws IOException{
		BufferedReader inFile = IOUtils.build_UTF8_InputStream(inpath);
		BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outpath);
		
		int lineNum = 0;
		String line = "";
		outFile.write("<QuestionSet>\n");
		while((line = inFile.readLine()) != null){	
			List<String> terms = CSVUtils.parseOneLine(line);
			String QID = terms.get(0);
			String questionText = terms.get(1);
			String PAUTIDs = null;
			if(terms.size() >= 3){
				// Blank PAU ID fields are skipped and the rest are joined with single spaces, e.g.
				// "Q7,How do I?,P1,,P2" yields PAUTIDs="P1 P2"; with no non-blank IDs the
				// attribute is omitted.
				for(int i=2; i<terms.size(); i++){
					String curPAUTID = terms.get(i).trim();
					if(curPAUTID.isEmpty())
						continue;
					if(PAUTIDs == null)
						PAUTIDs = curPAUTID;
					else
						PAUTIDs += " "+curPAUTID;
				}
			}
			// lineNum counts input lines from 0, so it records each question's position in the CSV
			// file.
			String outString = "<question lineNum=\""+ lineNum+"\" QID=\""+QID+"\"";
			if(PAUTIDs != null)
				outString += " PAUTIDs=\""+PAUTIDs+"\"";
			
			outString += ">";
			outFile.write(outString+"\n");
			
			// A null map leaves the question text unchanged; substitution touches only the text
			// line, not the QID or the PAU IDs.
			if(term_substitution_map != null){
				String newquestion = USAATerminologyDictionary.substitute(questionText, term_substitution_map);
				questionText = newquestion;
			}

			outFile.write(questionText+"\n");
			outFile.write("</question>\n");	
			lineNum ++;
		}
		outFile.write("</QuestionSet>\n");
		inFile.close();
		outFile.close();	
	}	

	
	public static void main(String[] args) throws IOException {
		
		String inpath = "/nls/p/1193/ws/ws/watson/wea_data/competition3/original/Jewel_3.1_labeled_qIDs.csv";
		String outpath = "/nls/p/1193/ws/ws/watson/wea_data/competition3/preprocessed/raw/train.question";
		generateRawFile(inpath, outpath);
		
		inpath = "/nls/p/1193/ws/ws/watson/wea_data/competition3/original/Jewel_3.1_unlabeled_qIDs.csv";
		outpath = "/nls/p/1193/ws/ws/watson/wea_data/competition3/preprocessed/raw/test.question";
		generateRawFile(inpath, outpath);
		
		System.out.println("DONE!");
	}
}
