/*
 * Converts a CSV question file into three parallel question sets in XML-like form, one each for
 * raw, tokenized and lemmatized text, with identical question tags in all three. main converts one
 * public and one blind file. addDomainInformation, which prefixes every line with "es,", is not
 * called here.
 */
package renviza.watson.wea.competition5;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.util.List;

import renviza.util.CSVUtils;
import renviza.util.IOUtils;

public class PreparePaseFileForQuestionSet5 {
	
	public static void addDomainInformation(String inpath, String outpath) throws IOException {
		List<String> lines = IOUtils.readLines(inpath);
		BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outpath);
		for (String line : lines) {
			outFile.write("es,"+line + "\n");
		}
		outFile.close();
	}
	
	/**
	 * Each CSV row becomes one question element in all three outputs, written in lockstep so
	 * element n holds the same question in every file. lineNum counts rows from 0.
	 */
	public static void generateRawFile(String inpath, String outpath) throws IOException {
		
		BufferedReader inFile = IOUtils.build_UTF8_InputStream(inpath);
		BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outpath);
		BufferedWriter outTokenizedFile = IOUtils.build_UTF8_OutputStream(outpath+".tok");
		BufferedWriter outLemmatizedFile = IOUtils.build_UTF8_OutputStream(outpath+".lemma");
		
		int lineNum = 0;
		String line = "";
		outFile.write("<QuestionSet>\n");
		outTokenizedFile.write("<QuestionSet>\n");
		outLemmatizedFile.write("<QuestionSet>\n");
		
		while ((line=inFile.readLine())!=null) {
			List<String> terms = CSVUtils.parseOneLine(line);
			
			// A row needs at least four fields: id, raw text, tokenized text and lemmatized text.
			// A shorter row raises an index error.
			String QID = terms.get(0);
			String questionText = terms.get(1);
			String TokenizedQuestionText = terms.get(2);
			String LemmatizedQuestionText = terms.get(3);
			String PAUTIDs = null;
			if (terms.size()>=4) {
				// Every field from the fifth onward is a passage id. Blank ones are dropped and
				// the rest are joined with spaces, so fields "P1", " ", "P2" give PAUTIDs="P1 P2".
				// A row with no ids gets no PAUTIDs attribute.
				for (int i=4; i<terms.size(); i++) {
					String curPAUTID = terms.get(i).trim();

					if (!curPAUTID.isEmpty()) {
						if (PAUTIDs==null) {
							PAUTIDs = curPAUTID;
						} else {
							PAUTIDs += (" " + curPAUTID);
						}
					}
				}
				
			}
			
			String outString = "<question lineNum=\""+lineNum+"\" "
					+ "QID=\""+QID+"\"";
			
			if (PAUTIDs!=null) {
				outString += (" PAUTIDs=\""+PAUTIDs+"\"");
			}
			
			outString += ">";
			
			outFile.write(outString+"\n");
			outTokenizedFile.write(outString+"\n");
			outLemmatizedFile.write(outString+"\n");
			
			outFile.write(questionText+"\n");
			outTokenizedFile.write(TokenizedQuestionText+"\n");
			outLemmatizedFile.write(LemmatizedQuestionText+"\n");
			
			outFile.write("</question>\n");
			outTokenizedFile.write("</question>\n");
			outLemmatizedFile.write("</question>\n");

			lineNum++;
		}
		
		outFile.write("</QuestionSet>\n");
		outTokenizedFile.write("</QuestionSet>\n");
		outLemmatizedFile.write("</QuestionSet>\n");
		
		inFile.close();
		outFile.close();
		outTokenizedFile.close();
		outLemmatizedFile.close();
	}

	public static void main(String[] args) throws IOException {
		String inBaseDir = "/5mb/d/bolt-zh/researcher/1193/ws/watson/wea_data/competition5/original/";
		String outBaseDir = "/5mb/d/bolt-zh/researcher/1193/ws/watson/wea_data/competition5/preprocessed/raw/";
		
		String publicTestPath = inBaseDir + "wowEs_5.1_public.csv";
		String blindTestPath = inBaseDir + "wowEs_5.1_blind.csv";
		
		generateRawFile(publicTestPath, outBaseDir+"wowEs_5.1_public.question");
		generateRawFile(blindTestPath, outBaseDir+"wowEs_5.1_blind.question");
		
		System.out.println("DONE!");
	}

}
