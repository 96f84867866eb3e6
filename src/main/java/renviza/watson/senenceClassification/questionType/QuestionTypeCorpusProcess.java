/*
 * Turns a question-type corpus, where each line is a label followed by a question, into
 * tab-separated label/question files and then into XML. In each parsing method the label is cut at
 * its first colon. collectAllLabels only prints label counts. splitTrainIntoTrainAndDev groups
 * questions by label and sends about a tenth of each group to a dev file. changeTestFormat
 * rewrites a file line by line without splitting it. generatedXMLFile reads those tab-separated
 * files back, builds WEAQuestion objects and hands them to NewXmlIOUtils2SupportDependency. main
 * runs only the XML step, so the three tab-separated files must already exist.
 */
package renviza.watson.senenceClassification.questionType;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import renviza.datastructure.Counter;
import renviza.util.IOUtils;
import renviza.util.NumUtils;
import renviza.watson.wea.common.NewXmlIOUtils2SupportDependency;
import renviza.watson.wea.common.WEAQuestion;

public class QuestionTypeCorpusProcess
{
        /**
         * The label is the first whitespace token, cut at its first colon, so a line "ABC:def what
         * is it" counts toward "ABC".
         */
        public static void collectAllLabels(String inpath) throws IOException
        {
                BufferedReader inFile = IOUtils.build_UTF8_InputStream(inpath);
                String line = "";
                Counter<String> labels = new Counter<String>();
                while ((line = inFile.readLine())!=null)
                {
                        String label = line.split("\\s+")[0];
                        label = label.split(":")[0];
                        labels.add(label);
                }
                inFile.close();
                for (String label : labels.keySet())
                {
                        // The Counter keeps counts as doubles, so each one prints with a decimal
                        // part, for example "ABC\t12.0".
                        double count = labels.getCount(label);
                        System.out.println(label + "\t" + count);
                }
                
                // After the per-label lines, this prints the number of distinct labels.
                System.out.println(labels.keySet().size());
                
        }
        
        /**
         * Split train data into train/dev with proportion 9/1
         * @param inpath
         * @param outDir
         * @throws IOException
         */
        public static void splitTrainIntoTrainAndDev(String inpath, String outDir) throws IOException
        {
                // The TreeMap keeps labels sorted, so both output files list the labels in sorted
                // order, each label's questions together.
                Map<String, List<String>> type_questions_map = new TreeMap<String, List<String>>();
                BufferedReader inFile = IOUtils.build_UTF8_InputStream(inpath);
                String line = "";
                while ((line = inFile.readLine())!=null)
                {
                        // Everything before the first space is the label. A line with no space
                        // makes indexOf return -1, and substring(0, -1) then throws, so every line
                        // needs a space.
                        int position = line.indexOf(" ");
                        String label = line.substring(0, position).trim();
                        String question = line.substring(position).trim();
                        label = label.split(":")[0];
                        
                        /**
                         * Build map
                         */
                        List<String> questions = null;
                        // A new list is made the first time a label appears. Later questions with
                        // that label are appended to the same list.
                        if (type_questions_map.containsKey(label))
                                questions = type_questions_map.get(label);
                        else questions = new ArrayList<String>();
                        questions.add(question);
                        type_questions_map.put(label, questions);
                }
                inFile.close();
                
                // outDir is joined to the file name with no separator, so it must end with one.
                String trainOut = outDir + "train.questionType";
                String devOut = outDir + "dev.questionType";
                
                BufferedWriter trainOutFile = IOUtils.build_UTF8_OutputStream(trainOut);
                BufferedWriter devOutFile = IOUtils.build_UTF8_OutputStream(devOut);
                for (String label : type_questions_map.keySet())
                {
                        List<String> questions = type_questions_map.get(label);
                        
                        /**
                         * shuffle data
                         */
                        NumUtils.shuffle(questions);
                        NumUtils.shuffle(questions);
                        NumUtils.shuffle(questions);
                        
                        // The list is passed to NumUtils.shuffle three times before this point.
                        // The split below takes the questions in whatever order that leaves.
                        int num = questions.size();
                        // Integer division: 25 questions give 2 dev lines and 23 train lines. A
                        // label with fewer than 10 questions puts nothing in dev. Every question
                        // goes to exactly one of the two files.
                        int devSize = num / 10;
                        for (int i=0; i<devSize; i++)
                        {
                                String question = questions.get(i);
                                devOutFile.write(label + "\t" + question + "\n");
                        }
                        
                        for (int i=devSize; i<num; i++)
                        {
                                String question = questions.get(i);
                                trainOutFile.write(label + "\t" + question + "\n");
                        }
                }
                trainOutFile.close();
                devOutFile.close();
        }
        
        
        /**
         * Uses the same label/question parsing as the split and the same space requirement, but
         * writes every line to one file in input order. The nested finally closes the output even
         * if closing the input throws.
         */
        public static void changeTestFormat(String inpath, String outpath) throws IOException
        {
                BufferedReader inFile = IOUtils.build_UTF8_InputStream(inpath);
                BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outpath);
                try
                {
                
                String line = "";
                
                        while ((line = inFile.readLine())!=null)
                        {
                                int position = line.indexOf(" ");
                                String label = line.substring(0, position).trim();
                                String question = line.substring(position).trim();
                                label = label.split(":")[0];
                                outFile.write(label + "\t" + question + "\n");
                        }
                }
                finally
                {
                        try
                        {
                                inFile.close();
                        }
                        finally
                        {
                                outFile.close();
                        }
                }
        }
        
        
        /**
         * Expects lines of the form "label<TAB>text", as written by the two methods above. A line
         * without a tab makes tmps[1] throw ArrayIndexOutOfBoundsException.
         */
        public static void generatedXMLFile(String inpath, String outpath) throws IOException
        {
                /**
                 * Read data
                 */
                BufferedReader inFile = IOUtils.build_UTF8_InputStream(inpath);
                List<WEAQuestion> questions = new ArrayList<WEAQuestion>();
                
                // Starting at -1 means the first line gets id "0" and each later line the next
                // integer. The same string is passed as both of the first two constructor
                // arguments.
                int num = -1;
                String line = "";
                while ((line = inFile.readLine())!=null)
                {
                        num++;
                        String[] tmps = line.split("\t");
                        String label = tmps[0];
                        String text = tmps[1];
                        WEAQuestion question = new WEAQuestion(num + "", num + "", text, "questionType", label);
                        questions.add(question);
                }
                inFile.close();
                
                /**
                 * Output XML file
                 */
                NewXmlIOUtils2SupportDependency.outputWEAQuestionsToXMLFile(questions, outpath);
        }
        
        /**
         * Converts test, dev and train in turn, writing each .xml file beside its .questionType
         * source.
         */
        public static void main(String[] args) throws IOException 
        {
                String baseDir = "/nls/p/1193/ws/ws/watson/wea_data/sentenceClassify/data/QuestionType/";
                List<String> names = Arrays.asList(new String[]{"test", "dev", "train"});
                for (String name : names)
                {
                        String inpath = baseDir + name + ".questionType";
                        System.out.println(inpath);
                        String outpath = baseDir + name +".xml";
                        generatedXMLFile(inpath, outpath);
                }
                
                System.out.println("DONE!");
        }

}
