/*
 * Reads a SQuAD-style JSON file with Gson into a tree of articles, paragraphs, questions and
 * answers, then walks that tree to write flat text files. preprocess is the path main takes. It
 * runs one CoreNLP pipeline over each non-empty passage and each question, and writes three files:
 * one line per passage, one line per question, and one meta line linking each question to its
 * passage index, id and deduplicated answer spans. collectCorrectSpan does a lighter walk that
 * writes only question ids with character spans. Both call loadDataset first to build the tree.
 */
package renviza.watson.wea.rc.SQuAD;

import org.kohsuke.args4j.CmdLineException;
import org.kohsuke.args4j.CmdLineParser;
import org.kohsuke.args4j.Option;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import edu.stanford.nlp.pipeline.StanfordCoreNLP;
import edu.stanford.nlp.util.PropertiesUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import renviza.util.IOUtils;
import renviza.util.StrUtils;

public class SQuADDataset {
    /**
     * Gson fills data and version from the top-level JSON keys of the same names.
     */
    private List<SQuADData> data;
    private String version;

    public List<SQuADData> getSQuADData() {
        return data;
    }
    public void setSQuADData(List<SQuADData> data) {
        this.data = data;
    }
    public String getSQuADVersion() {
        return version;
    }
    public void setSQuADVersion(String version) {
        this.version = version;
    }
    
    /**
     * Gson builds the whole tree in one call from the UTF-8 reader and replaces the empty
     * instance, which is used only for its class. The reader is closed in finally, so a parse
     * failure still releases it.
     */
    public static SQuADDataset loadDataset(String inpath) throws IOException {
        SQuADDataset dataset = new SQuADDataset();
        Gson gson = new GsonBuilder().setPrettyPrinting().create();
        BufferedReader inFile = IOUtils.build_UTF8_InputStream(inpath);
        try {
            dataset = gson.fromJson(inFile, dataset.getClass());
        } finally {
            inFile.close();
        }
        
        return dataset;
    }
    
    /**
     * Writes one line per question: the id, a tab, then each answer's character span as start-end.
     * Spans are separated by spaces, kept in answer order, and duplicates are not removed. At the
     * end it prints the question and passage counts.
     */
    public static void collectCorrectSpan() throws IOException {
        String inpath = "/nls/p/1172/ws2/qa/search/SQuAD/bak/train-v1.1.json";
        String outpath = "/nls/p/1172/ws2/qa/search/SQuAD/bak/train.correct_span";
        BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outpath);
        
        SQuADDataset dataset = loadDataset(inpath);
        System.out.println(dataset.version);
        List<SQuADData> data = dataset.getSQuADData();
        int num_of_questions = 0;
        int num_of_passage = 0;
        for (SQuADData d : data) {
            List<SQuADParagraphs> paragraphs = d.getSQuADParagraphs();
            for (SQuADParagraphs paragraph : paragraphs) {
                String context = paragraph.getSQuADContext();
                List<SQuADQas> qas = paragraph.getSQuADQas();
                num_of_passage++;
                for (SQuADQas qa : qas) {
                    String id = qa.getSQuADId();
                    String question = qa.getSQuADQuestion();                    
                    List<SQuADAnswers> answers = qa.getSQuADAnswers();
                    num_of_questions++;
                    
                    List<String> correctSpans = new ArrayList<String>();
                    for (SQuADAnswers answer : answers) {
                        int answerStart = answer.getSQuADAnswerStart();
                        String text = answer.getSQuADText();
                        // end is exclusive: answer_start 10 with the text Paris gives 10-15.
                        int end = answerStart + text.length();
                        
                        correctSpans.add(answerStart + "-" + end);
                    }
                    
                    outFile.write(id + "\t" + String.join(" ", correctSpans) + "\n");
                }
            }
        }
        
        
        outFile.close();
        System.out.println(num_of_questions);
        System.out.println(num_of_passage);
    }
    
    /**
     * Writes three files named from the outpath prefix and keeps two counters so their lines match
     * up. The n-th question line and the n-th meta line describe the same question. The passage
     * index in a meta line is the zero-based line of that passage in the passages file.
     */
    public static void preprocess(String inpath, String outpath) throws IOException {
        // One pipeline with these annotators is built here and passed to every
        // CoreNLPProcesser.process call below.
        StanfordCoreNLP pipeline = new StanfordCoreNLP(PropertiesUtils.asProperties(new String [] {
                "annotators", "tokenize,ssplit,pos,lemma,ner",
                "tokenize.language", "en"
        }));
        
        String passagePath = outpath + ".passages";
        String questionPath = outpath + ".questions";
        String metaPath = outpath + ".meta";
        
        BufferedWriter passsageFile = IOUtils.build_UTF8_OutputStream(passagePath);
        BufferedWriter questionFile = IOUtils.build_UTF8_OutputStream(questionPath);
        BufferedWriter metaFile = IOUtils.build_UTF8_OutputStream(metaPath);
        
        SQuADDataset dataset = loadDataset(inpath);
        List<SQuADData> data = dataset.getSQuADData();
        int num_of_passage = 0;
        int num_of_question = 0;
        for (SQuADData d : data) {
            List<SQuADParagraphs> paragraphs = d.getSQuADParagraphs();
            for (SQuADParagraphs paragraph : paragraphs) {
                String context = paragraph.getSQuADContext();
                List<SQuADQas> qas = paragraph.getSQuADQas();
                
                // If the context is empty after StrUtils.concatenate, the whole paragraph and its
                // questions are skipped. num_of_passage does not advance, so passage indexes keep
                // matching passage-file lines.
                context = StrUtils.concatenate(context);
                if (context.isEmpty()) {
                    continue;
                }
                // Each passage line holds the context, a tab, then the result of
                // CoreNLPProcesser.process on that context.
                passsageFile.write(context + "\t" + CoreNLPProcesser.process(context, pipeline) + "\n");
                
                for (SQuADQas qa : qas) {
                    String id = qa.getSQuADId();
                    String question = qa.getSQuADQuestion();
                    question = StrUtils.concatenate(question);
                    questionFile.write(question + "\t" + CoreNLPProcesser.process(question, pipeline) + "\n");
                    
                    List<SQuADAnswers> answers = qa.getSQuADAnswers();
                    // Gson leaves answers null when the question has no answers key. Such a
                    // question still gets a meta line, but with only the three leading fields.
                    if (answers != null) {
                        List<String> correctSpans = new ArrayList<String>();
                        List<String> correctTexts = new ArrayList<String>();
                        for (SQuADAnswers answer : answers) {
                            int answerStart = answer.getSQuADAnswerStart();
                            String text = answer.getSQuADText();
                            int end = answerStart + text.length();
                            
                            // skip answers already collected
                            if (correctSpans.contains(answerStart + "-" + end) && correctTexts.contains(text)) {
                                continue;
                            }
                            // Only reached for a new answer. The check above makes two separate
                            // lookups: an answer is dropped only when its span string is already
                            // in correctSpans and its text is already in correctTexts. Both lists
                            // grow together, so entry i of each belongs to the same answer. For
                            // example, 5-12 "the cat", 5-12 "the cat" and 9-12 "cat" give the
                            // spans 5-12 9-12.
                            correctSpans.add(answerStart + "-" + end);
                            correctTexts.add(text);
                        }
                        // Tab-separated fields: question index, passage index, id, the answer
                        // texts joined by " ||| ", then the spans joined by spaces.
                        metaFile.write(num_of_question + "\t" + num_of_passage + "\t" + id + "\t" + String.join(" ||| ", correctTexts) + "\t" + String.join(" ", correctSpans) + "\n");
                    }
                    else {
                        metaFile.write(num_of_question + "\t" + num_of_passage + "\t" + id + "\n");
                    }
                    
                    // The counter advances after the write, so question indexes start at 0.
                    num_of_question++;
                }
                num_of_passage++;
            }
        }
        
        
        passsageFile.close();
        questionFile.close();
        metaFile.close();
        System.out.println(inpath);
    }
    
    /**
     * Runs preprocess with the input path itself as the output prefix, so the results land beside
     * the input with the suffixes .passages, .questions and .meta.
     */
    public static void main1(String[] args) throws IOException {
        String inpath = "/u/exampleuser/exampleuser1/SQuAD/process/train-v1.1.json";
        System.out.println(inpath);
        String outpath = inpath;
        preprocess(inpath, outpath);
        
        System.out.println("DONE!");       
    }
    
    /**
     * args4j fills these instance fields from -in and -out, and main creates an instance only to
     * hold them. Both options are required, so parsing fails if either is missing.
     */
    @Option(name = "-in", usage = ".", required = true)
    String inPath = null;
    
    @Option(name = "-out", usage = ".", required = true)
    String outPath;

    /**
     * On a parse error it prints the stack trace and the usage, then exits with status -1 before
     * preprocess runs.
     */
    public static void main(String[] args) throws IOException {
        SQuADDataset cmdOptions = new SQuADDataset();
        CmdLineParser cmdParser = new CmdLineParser(cmdOptions);
        try {
            cmdParser.parseArgument(args);
        } catch (CmdLineException e) {
            e.printStackTrace();

            System.out.println("---------------Tokenize SQuAD test set---------------");
            System.out.println("Usages:");
            cmdParser.printUsage(System.out);
            System.out.println("----------------------------------------------------------------------");

            System.exit(-1);
        }
        
        preprocess(cmdOptions.inPath, cmdOptions.outPath);
        
        System.out.println("DONE!");        
    }

}
