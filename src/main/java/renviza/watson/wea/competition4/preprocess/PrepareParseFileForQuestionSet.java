/*
 * Turns question lists into QuestionSet XML, writing each question as a question element that
 * carries a zero-based line number, the domain and a QID as attributes, with the question text on
 * its own line inside. generateRawFile reads labeled lines that DomainStatistics.parseOneSample
 * splits into fields. generateRawFileForUnlabedFile reads one bare question per line, filters it
 * through cleanQuestion and builds the QID itself. Both substitute terms only in questions of one
 * domain, and only when a map is given.
 */
package renviza.watson.wea.competition4.preprocess;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import renviza.util.IOUtils;
import renviza.watson.wea.competition4.DomainStatistics;

public class PrepareParseFileForQuestionSet {
    
    public static void generateRawFile(final String inpath, final String outpath) throws IOException{
        generateRawFile(inpath, outpath, null);
    }

    /**
     * Fields are read by position: domain, QID, question, then an optional PAU id list; a line
     * that yields fewer than three fields makes terms.get throw and ends the run.
     */
    public static void generateRawFile(final String inpath, final String outpath, final Map<String, String> term_substitution_map) throws IOException{
        BufferedReader inFile = IOUtils.build_UTF8_InputStream(inpath);
        try {
        BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outpath);
        try {
        // Every input line advances lineNum, so it matches the zero-based position of the line in
        // the source file.
        int lineNum = 0;
        String line;
        outFile.write("<QuestionSet>\n"); // output file tag
        while((line = inFile.readLine()) != null){
            List<String> terms = DomainStatistics.parseOneSample(line);
            // Lowercasing makes the domain check below match the input whatever its
            // capitalization.
            String domain = terms.get(0).toLowerCase();
            String QID = terms.get(1);
            String question = terms.get(2);
            String PAUTIDs = null;
            if(terms.size() >= 4){
                PAUTIDs = terms.get(3);
            }
            // output each question: <question lineNum="x" domain="xxx" QID="xxx" >
            String outString = "<question lineNum=\"" + lineNum + "\" domain=\"" + domain + "\" QID=\"" + QID + "\"";
            // Lines with fewer than four fields get no PAUTIDs attribute at all, rather than an
            // empty one.
            if(PAUTIDs != null){
                outString += " PAUTIDs=\"" + PAUTIDs + "\"";
            }
            outString += ">";
            outFile.write(outString + "\n");
            if(domain.equals("usaa") && term_substitution_map != null){ // replace USAA terminology in question 
                String newquestion = USAATerminologyDictionary.substitute(question, term_substitution_map);
                question = newquestion;
            }
            outFile.write(question + "\n");
            outFile.write("</question>\n");
            lineNum++;
        }
        outFile.write("</QuestionSet>\n");
        } finally {
            outFile.close();
        }
        } finally {
            inFile.close();
        }
    }
    
    public static String cleanQuestion(String question){
        question = question.trim();
        String[] words = question.split("\\s+");
        if(words.length < 3){
            return null;
        }
        if(question.startsWith("\"") && question.endsWith("\"")){
            question = question.substring(1, question.length() - 1);
        }
        return question;
    }
    
    public static void generateRawFileForUnlabedFile(final String inpath, final String outpath, final String domain, final Map<String, String> term_substitution_map) throws IOException{
        BufferedReader inFile = IOUtils.build_UTF8_InputStream(inpath);
        BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outpath);
        int lineNum = 0;
        String line;
        outFile.write("<QuestionSet>\n"); // output file tag
        while((line = inFile.readLine()) != null){
            String question = line.trim();
            question = cleanQuestion(question);
            if(question == null){
                continue;
            }
            // lineNum advances only for kept questions, so numbering stays dense: if the second
            // input line is dropped, the third gets lineNum 1 and QID domain + "-1".
            String QID = domain + "-" + lineNum;
            // output each question: <question lineNum="x" domain="xxx" QID="xxx" >
            String outString = "<question lineNum=\"" + lineNum + "\" domain=\"" + domain + "\" QID=\"" + QID + "\""; 
            outString += ">";
            outFile.write(outString + "\n");
            if(domain.equals("usaa") && term_substitution_map != null){ // replace USAA terminology in question 
                String newquestion = USAATerminologyDictionary.substitute(question, term_substitution_map);
                question = newquestion;
            }
            outFile.write(question + "\n");
            outFile.write("</question>\n");
            lineNum++;
        }
        outFile.write("</QuestionSet>\n");
        inFile.close();
        outFile.close();        
    }
    
    public static void main(String[] args) throws IOException {
        // for USAA
        String termInpath = "/5mb/d/bolt-zh/wsuser/1193/ws/watson/wea_data/competition4/original/wea_usaa_domainterms.xml";
        Map<String, String> term_substitution_map = USAATerminologyDictionary.readTerminology(termInpath);
        String inpath = "/5mb/d/bolt-zh/wsuser/1193/ws/watson/wea_data/competition4/original/Combined_4.1_blind.csv";
        String outpath = "/5mb/d/bolt-zh/wsuser/1193/ws/watson/wea_data/competition4/preprocessed/raw/Combined_4.1_blind";
        generateRawFile(inpath, outpath, term_substitution_map);
        System.out.println("DONE!");
    }

}
