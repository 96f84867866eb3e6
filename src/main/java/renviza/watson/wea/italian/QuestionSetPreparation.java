/*
 * Prepares Italian training data as a chain of file-to-file steps joined by fixed paths. Italian
 * questions are split into train, dev and test JSON files that follow the QIDs of the English XML
 * splits. Passage texts are gathered into one PAU file, and GeneratePAUFiles then enlarges the
 * train JSON using that file. After that, one title sample is added for each PAU not yet used as a
 * class. Each later step reads a file an earlier one wrote, so extractData and
 * preparePositivePAUFile must run before enlargeTrainSetWithPseudoQuestions, which must run before
 * addAllPAUTitles; main runs only generateJSONForPAUSet.
 */
package renviza.watson.wea.italian;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import renviza.util.IOUtils;
import renviza.util.StrUtils;
import renviza.watson.wea.arabic.QuestionSetPreparsion;
import renviza.watson.wea.common.NewXmlIOUtils2SupportDependency;
import renviza.watson.wea.common.WEAQuestion;
import renviza.watson.wea.common.nlc_json.JSONQuestion;
import renviza.watson.wea.common.nlc_json.JSONTrainSet;
import renviza.watson.wea.wow_en.GeneratePAUFiles;

public class QuestionSetPreparation {
    public static void extractData() throws IOException {
        String questionPath = "/5mb/e/qaRanker01/it/questionSet/wow_it.raw";
        List<WEAQuestion> questions = QuestionSetPreparsion.readQuestionFromRawFile(questionPath, null);
        // The QID lookup is built from the list after cleanLabel has run on it.
        QuestionSetPreparsion.cleanLabel(questions);
        System.out.println(questions.size());
        Map<String, WEAQuestion> qid_question_map = QuestionSetPreparsion.dispatch(questions);

        String inDir = "/5mb/e/qaRanker01/wow_en/xml/";
        String outDir = "/5mb/e/qaRanker01/it/questionSet/";
        List<String> names = Arrays.asList("train", "dev", "test");
        for (String name: names){
            String inPath = inDir + name + ".question.xml";
            String outPath = outDir + "wow_it." + name + ".json";
            System.out.println(inPath);
            List<WEAQuestion> englishQuestions = NewXmlIOUtils2SupportDependency.readWEAQuestionsFromXMLFile(inPath);
            // Only the QIDs are taken from the English file; the questions written come from the
            // Italian map, so each Italian split holds the questions whose QIDs appear in the
            // matching English split.
            List<String> QIDs = QuestionSetPreparsion.getAllQIDs(englishQuestions);
            List<WEAQuestion> allQuestions = QuestionSetPreparsion.extractQuestions(qid_question_map, QIDs);
            System.out.println(allQuestions.size());

            JSONTrainSet.outputToJSONFile(allQuestions, outPath, "it");
        }
    }

    public static void preparePositivePAUFile() throws IOException{
        String PAUTitlePath = "/ikm/156/ws/watson/QA/folder/translated/ITA/text/wow_en.titles.txt";
        Map<String, String> PAUTID_PAUTitle_map = QuestionSetPreparsion.readPAUTitleFromRawFile(PAUTitlePath);
        System.out.println(PAUTID_PAUTitle_map.keySet());

        String PAUDir = "/ikm/156/ws/watson/QA/folder/translated/ITA/text/";
        String outPath = "/5mb/e/qaRanker01/it/questionSet/PAU.positive.raw.xml";
        BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outPath);
        String PAUTIDTitle, PAUContent, filename;
        File inDir;
        String[] filenames;
        List<String> allLines;
        inDir = new File(PAUDir);
        // Each directory entry is treated as one PAU whose id is its file name.
        filenames = inDir.list();
        outFile.write("<PAUSet>\n");
        for (int i=0; i<filenames.length; i++){
            filename = filenames[i].trim();
            // Names containing a dot are skipped, which keeps files such as wow_en.titles.txt,
            // stored in this same directory, out of the output.
            if (filename.contains(".")){
                continue;
            }
            // A file with no title entry is printed and left out, so every PAU written has a
            // title.
            if (!PAUTID_PAUTitle_map.containsKey(filename)){
                System.out.println(filename);
                continue;
            }
            PAUTIDTitle = PAUTID_PAUTitle_map.get(filename);
            allLines = IOUtils.readLines(PAUDir + filename);
            // Lines are joined with single spaces and the result is trimmed, so a file with the
            // lines "a" and "b" becomes "a b".
            PAUContent = "";
            for (String line: allLines){
                PAUContent += " " + line;
            }
            PAUContent = PAUContent.trim();

            // The file name becomes the id attribute, and the title and content are written as
            // text between their tags.
            outFile.write("<PAU id=\"" + filename + "\">\n");
            outFile.write("<PAUTitle>\n" + PAUTIDTitle + "\n</PAUTitle>\n");
            outFile.write("<PAUContent>\n" + PAUContent + "\n</PAUContent>\n");
            outFile.write("</PAU>\n");
        }
        outFile.write("</PAUSet>\n");
        outFile.close();
    }

    public static void enlargeTrainSetWithPseudoQuestions() throws IOException {
        String trainPath = "/5mb/e/qaRanker01/it/questionSet/wow_it.train.json";
        String PAUPath = "/5mb/e/qaRanker01/it/questionSet/PAU.positive.raw.xml";
        String outPath = "/5mb/e/qaRanker01/it/questionSet/wow_it.train.withPositivePAU.json";
        boolean withContent = true;
        GeneratePAUFiles.addPsuedoQuestionsWithPAU(trainPath, PAUPath, outPath, withContent);
    }

    public static void addAllPAUTitles() throws IOException {
        String PAUTitlePath = "/ikm/156/ws/watson/QA/folder/translated/ITA/text/wow_en.titles.txt";
        Map<String, String> PAUTID_PAUTitle_map = QuestionSetPreparsion.readPAUTitleFromRawFile(PAUTitlePath);
        System.out.println(PAUTID_PAUTitle_map.keySet());

        String trainPath = "/5mb/e/qaRanker01/it/questionSet/wow_it.train.withPositivePAU.json";
        JSONTrainSet trainSet = JSONTrainSet.readFromJSONFile(trainPath);
        // Every class label of every training sample goes into the set, so a PAU already used
        // anywhere in the enlarged train set gets no extra title sample.
        Set<String> containedPAUs = new TreeSet<>();
        for (JSONQuestion question: trainSet.getTraining_data()){
            List<String> PAUTIDs = question.getClasses();
            containedPAUs.addAll(PAUTIDs);
        }
        String title;
        for (String PAUTID: PAUTID_PAUTitle_map.keySet()){
            if (containedPAUs.contains(PAUTID)){
                continue;
            }
            // The title is escaped for JSON before it becomes the sample text, and the PAU id is
            // passed as its label.
            title = StrUtils.escapeForJson(PAUTID_PAUTitle_map.get(PAUTID));
            trainSet.addTrainSample(new JSONQuestion(title, PAUTID));
        }
        String outPath = "/5mb/e/qaRanker01/it/questionSet/wow_it.train.withAllPAU.json";
        // Output goes to a separate file, so the withPositivePAU input path is not written.
        JSONTrainSet.outputToJSONFile(trainSet, outPath);
    }

    public static void generateJSONForPAUSet() throws IOException {
        String PAUPath, trainPath, testPath, devPath, outPath;
        PAUPath = "/nls/p/1172/ws/tmp/wow_it.mapped_tmp.PAU";
        trainPath = "/5mb/e/qaRanker01/it/questionSet/wow_it.train.json";
        devPath = "/5mb/e/qaRanker01/it/questionSet/wow_it.dev.json";
        testPath = "/5mb/e/qaRanker01/it/questionSet/wow_it.test.json";
        outPath = "/5mb/e/qaRanker01/it/questionSet/wow_it.pau.json";
        // Reads the three split files written by extractData together with a PAU file kept at a
        // separate path.
        GeneratePAUFiles.buildPAUJSONFile(trainPath, devPath, testPath, PAUPath, outPath);
    }


    public static void main(String[] args) throws IOException {
        generateJSONForPAUSet();
        System.out.println("DONE!");
    }
}
