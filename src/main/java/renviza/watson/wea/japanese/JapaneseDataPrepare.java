/*
 * Reads Japanese questions from an XML file into WEAQuestion objects, writes them in a line-based
 * tagged format, and merges a processed copy of such a file back with its original tag lines. A
 * question carrying a mappedQuestion element takes the PAU labels of the question it points to,
 * resolved after all plain questions are loaded. The returned list is ordered by QID.
 * generateRawFile emits an opening-tag line, a text line and a closing-tag line per question, and
 * restoreXMLMarks pairs two files line for line, copying each line that begins with "<" from the
 * raw file.
 */
package renviza.watson.wea.japanese;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

import renviza.datastructure.Pair;
import renviza.util.IOUtils;
import renviza.watson.wea.common.WEAQuestion;

public class JapaneseDataPrepare {
    public static List<WEAQuestion> readWEAQuestionsFromXMLFile(String inpath) throws IOException {
        String questionText, domain, QID, mQID, offtopic, PAUTID;
        WEAQuestion question;
        Map<String, WEAQuestion> QID_Question_Map = new TreeMap<>();
        List<Pair<WEAQuestion, String>> Question_mQID_Map = new ArrayList<>();

        // Read the xml file to build question objects
        // step 1: loop through the xml file
        // step 2: if the question is a mapped question, replace its pauid with the pauid of its original question
        SAXReader reader = new SAXReader();
        Document document = null;
        try {
            document = reader.read(new File(inpath));
        } catch (DocumentException e) {
            throw new IOException("Failed to parse " + inpath, e);
        }
        // count includes every child of the root, mapped questions too, so it can exceed the
        // number of plain questions.
        int count = 0;
        Element root = document.getRootElement();
        Iterator<Element> questionIter = root.elementIterator();
        while (questionIter.hasNext()){
            count++;
            Element questionElement = questionIter.next();
            QID = questionElement.attributeValue("id");
            questionText = questionElement.attributeValue("text");
            // The lang attribute is stored as the question's domain.
            domain = questionElement.attributeValue("lang");
            PAUTID = null;
            Element mappedQuestion = questionElement.element("mappedQuestion");
            // Mapped questions are held back with a null PAUTID and their target id, since the
            // target may appear later in the file.
            if(mappedQuestion != null){
                mQID = mappedQuestion.attributeValue("id");
                question = new WEAQuestion("-1", QID, questionText, domain, PAUTID);
                Question_mQID_Map.add(new Pair<>(question, mQID));
            }else {
                // Each question without mappedQuestion must have an offtopic child, since its text
                // is compared with "true" without a null check.
                if (PAUTID == null) {
                    offtopic = questionElement.elementText("offtopic");
                    if (offtopic.equals("true")) {
                        PAUTID = "${noAnswer}";
                    }
                }

                Element pauElement = questionElement.element("pau");
                // An off-topic question gets "${noAnswer}" and ignores any pau element; otherwise
                // the pau tid is used, and a question with neither keeps a null PAUTID.
                if (PAUTID == null && pauElement != null) {
                    PAUTID = pauElement.attributeValue("tid");
                }

                question = new WEAQuestion("-1", QID, questionText, domain, PAUTID);

                // A repeated QID is reported, and the later question replaces the earlier one in
                // the map.
                if (QID_Question_Map.containsKey(QID)){
                    System.out.println("QID duplicated. " + QID);
                }

                QID_Question_Map.put(QID, question);
            }
        }

        System.out.println("Number of questions in the original file: " + count);

        // Handle the mapped question: repeat until every mapped question got the labels of its original question
        Iterator<Pair<WEAQuestion, String>> iter;
        Pair<WEAQuestion, String> pair;
        WEAQuestion mappedQuestion;
        boolean resolved;
        // Each pass resolves every pending question whose target is already in the map and adds it
        // there, so chains settle across passes: if A points to B and B points to plain C, with A
        // listed first, pass one resolves only B and pass two resolves A.
        while (!Question_mQID_Map.isEmpty()){
            iter = Question_mQID_Map.iterator();
            resolved = false;
            while (iter.hasNext()) {
                pair = iter.next();
                question = pair.getFirst();
                mQID = pair.getSecond();
                if (QID_Question_Map.containsKey(mQID)) {
                    mappedQuestion = QID_Question_Map.get(mQID);
                    // The target's PAUTIDs value is passed as is, so a target whose PAUTIDs are
                    // null passes null on.
                    question.setPAUTIDs(mappedQuestion.getPAUTIDs());
                    QID = question.getQID();
                    QID_Question_Map.put(QID, question);
                    iter.remove();
                    resolved = true;
                }
            }
            // the remaining mapped questions point to unknown QIDs
            if (!resolved) {
                break;
            }
        }

        List<WEAQuestion> questions = new ArrayList<>();
        // Values come out in TreeMap order, sorted by QID string rather than file order, so "10"
        // comes before "9".
        questions.addAll(QID_Question_Map.values());

        return questions;
    }

    public static void generateRawFile(List<WEAQuestion> questions, String outpath) throws IOException {
        String domain, QID, questionText, PAUTIDs, outString;

        BufferedWriter outFile;
        outFile = IOUtils.build_UTF8_OutputStream(outpath);

        int lineNum = 0;
        outFile.write("<QuestionSet>\n");
        for (WEAQuestion question: questions){
            domain = question.getDomain();
            QID = question.getQID();
            questionText = question.getQuestionText();
            // Questions with no PAU labels are skipped, and lineNum counts only the questions
            // written, starting at 0.
            if(question.getPAUTIDs() == null)
            {
                continue;
            }
            PAUTIDs = question.getPAUTIDs().toString();

            // The PAUTIDs attribute holds the toString form of the label object.
            outString = "<question lineNum=\"" + lineNum + "\" domain=\"" + domain + "\" QID=\""
                    + QID + "\"";
            if (PAUTIDs != null) {
                outString += " PAUTIDs=\"" + PAUTIDs + "\"";
            }
            outString += ">";

            outFile.write(outString + "\n");
            outFile.write(questionText + "\n");
            outFile.write("</question>\n");
            lineNum++;
        }
        outFile.write("</QuestionSet>\n");

        outFile.close();
    }

    public static void restoreXMLMarks(String rawPath, String tokPath, String outPath) throws IOException {
        BufferedReader rawInFile = IOUtils.build_UTF8_InputStream(rawPath);
        BufferedReader tokInFile = IOUtils.build_UTF8_InputStream(tokPath);
        BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outPath);
        String line, rawLine, outLine;

        // The tokenized file drives the loop, with one raw line read per tokenized line, so both
        // files must line up line for line; raw lines past the end of the tokenized file are never
        // read.
        while ((line=tokInFile.readLine())!=null){
            rawLine = rawInFile.readLine();
            outLine = line;
            // Tag lines are taken from the raw file, so they come back as originally written,
            // while other lines keep the tokenized file's text.
            if (line.startsWith("<")){
                outLine = rawLine;
            }
            outFile.write(outLine+ "\n");
        }

        rawInFile.close();
        tokInFile.close();
        outFile.close();
    }

    public static void main(String[] args) throws IOException {
        // main only prints DONE! and runs none of the methods above.
        System.out.println("DONE!");
    }
}
