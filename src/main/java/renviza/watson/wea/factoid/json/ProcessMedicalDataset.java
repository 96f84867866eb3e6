/*
 * Tokenizes the hospital_course text of every record in a JSON-array file and writes the array
 * back with the tokens added under "tok". processParallel loads the array and hands contiguous
 * batches of records to a WorkQueue. Each of its tasks builds its own tokenize/ssplit/pos
 * pipeline, and process turns one text into a space-joined token string. Records are changed in
 * place, so serializing the original array afterwards carries the new field.
 */
package renviza.watson.wea.factoid.json;

import edu.stanford.nlp.ling.CoreAnnotations;
import edu.stanford.nlp.ling.CoreLabel;
import edu.stanford.nlp.pipeline.Annotation;
import edu.stanford.nlp.pipeline.StanfordCoreNLP;
import edu.stanford.nlp.util.CoreMap;
import edu.stanford.nlp.util.PropertiesUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

import renviza.threads.WorkQueue;
import renviza.util.IOUtils;
import renviza.util.NumUtils;

public class ProcessMedicalDataset {

    public static void processParallel(String inpath, String outpath, final int numThreads) throws IOException, ParseException {
        BufferedReader inFile = IOUtils.build_UTF8_InputStream(inpath);
        JSONParser parser = new JSONParser();
        JSONArray GenerationDataset;
        // The reader is closed in finally, so a parse failure still releases the file before the
        // exception reaches the caller.
        try {
            GenerationDataset = (JSONArray) parser.parse(inFile);
        } finally {
            inFile.close();
        }

        List<JSONObject> allInstances = new ArrayList<>();
        Iterator<JSONObject> instanceIter = GenerationDataset.iterator();
        while (instanceIter.hasNext()) {
            JSONObject instance = instanceIter.next();
            allInstances.add(instance);
        }
        System.out.println("number of instances: " + allInstances.size());
        System.out.println("Current available processors: " + numThreads);
        System.out.flush();

        // With 45 records, 20 threads and a batchSize of 3, tasks 0–14 cover every record, and
        // tasks 15–19 start at index 45 or beyond and are never queued.
        int batchSize = NumUtils.upperBound((float)allInstances.size() / (float)numThreads);
        WorkQueue wq = new WorkQueue(numThreads);
        for (int i = 0; i < numThreads; i++) {
            int start = i * batchSize;
            if (start < allInstances.size()) {
                int end = start + batchSize;
                if (end > allInstances.size()) end = allInstances.size();
                final int fend = end;
                final int curBatch = i;
                wq.execute(new Runnable() {
                    @Override
                    public void run() {
                        StanfordCoreNLP pipeline = new StanfordCoreNLP(PropertiesUtils
                                .asProperties("annotators", "tokenize, ssplit, pos",
                                            "tokenize.language", "en"));
                        for(int j = start; j < fend; j++) {
                            JSONObject instance = allInstances.get(j);

                            String text= (String)instance.get("hospital_course");
                            // Only this task writes to records in its range, so the put needs no
                            // lock; an existing "tok" value is replaced.
                            instance.put("tok", process(text, pipeline));
                        }
                    }
                });
            }
        }
        wq.finishWork();
        BufferedWriter file = IOUtils.build_UTF8_OutputStream(outpath);
        file.write(GenerationDataset.toJSONString());
        file.close();
    }

    /**
     * Sentence boundaries leave no mark in the result: tokens from all sentences are joined with
     * single spaces, so "Pt stable. Discharged." becomes "Pt stable . Discharged .".
     */
    public static String process(String text, StanfordCoreNLP pipeline) {
        Annotation document = new Annotation(text);
        pipeline.annotate(document);
        List<CoreMap> sentences = document.get(CoreAnnotations.SentencesAnnotation.class);

        List<String> words = new ArrayList<>();

        for (CoreMap sentence: sentences) {
            for (CoreLabel token: sentence.get(CoreAnnotations.TokensAnnotation.class)) {
                String word = token.get(CoreAnnotations.TextAnnotation.class);
                words.add(word);
            }
        }
        return String.join(" ", words);
    }

    public static void main(String[] args) throws IOException, ParseException {
        String inpath = "/u/jdoe/jdoe1/ExtremeClassification/MIMIC/process/raw.json";
        String outpath = "/u/jdoe/jdoe1/ExtremeClassification/MIMIC/process/tok.json";
        // The fixed input and output pair is run with 20 worker tasks.
        int numThreads = 20;
        processParallel(inpath, outpath, numThreads);
        System.out.println("DONE!");
    }
}
