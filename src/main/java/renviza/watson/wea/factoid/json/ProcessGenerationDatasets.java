/*
 * Adds CoreNLP annotations to every instance of a JSON-array dataset and writes the enriched array
 * back out. main fills paths, thread count and a syntax switch from the command line with args4j,
 * and processParallel splits the instances into contiguous batches on a WorkQueue, where each task
 * builds its own pipeline. Each instance's text1, text2 and optional text3 get annotation1–3, made
 * by process here when syntax is on or by ProcessSQuADWithDependency.process otherwise. The
 * instances are changed in place, so writing the originally parsed array at the end emits the new
 * fields.
 */
package renviza.watson.wea.factoid.json;

import org.kohsuke.args4j.CmdLineException;
import org.kohsuke.args4j.CmdLineParser;
import org.kohsuke.args4j.Option;

import edu.stanford.nlp.ling.CoreAnnotations;
import edu.stanford.nlp.ling.CoreLabel;
import edu.stanford.nlp.pipeline.Annotation;
import edu.stanford.nlp.pipeline.StanfordCoreNLP;
import edu.stanford.nlp.trees.Tree;
import edu.stanford.nlp.trees.TreeCoreAnnotations;
import edu.stanford.nlp.util.CoreMap;
import edu.stanford.nlp.util.IntPair;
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

public class ProcessGenerationDatasets {

    /**
     * These fields are set by CmdLineParser in main; numThreads falls back to 4 and withSyntax to
     * false when their options are absent.
     */
    @Option(name="-in", usage=".")
    String inPath;

    @Option(name="-out", usage=".")
    String outPath;

    @Option(name="-numThreads", usage=".")
    int numThreads = 4;

    /**
     * A boolean args4j option becomes true by its flag alone. It turns on the parse annotator and
     * the parse-tree spans from process.
     */
    @Option(name="-withSyntax", usage=".")
    boolean withSyntax = false;

    /**
     * The whole input is parsed as one JSON array, so a top-level object or other value fails the
     * cast before any work starts.
     */
    public static void processParallel(String inpath, String outpath, final int numThreads, final boolean withSyntax) throws IOException, ParseException {
        BufferedReader inFile = IOUtils.build_UTF8_InputStream(inpath);
        JSONParser parser = new JSONParser();
        JSONArray GenerationDataset = (JSONArray) parser.parse(inFile);
        inFile.close();

        List<JSONObject> allInstances = new ArrayList<>();
        // allInstances holds the same JSONObject references as GenerationDataset, so the puts made
        // by the tasks show up in the array that is written at the end.
        Iterator<JSONObject> instanceIter = GenerationDataset.iterator();
        while (instanceIter.hasNext()) {
            JSONObject instance = instanceIter.next();
            allInstances.add(instance);
        }
        System.out.println("number of instances: " + allInstances.size());
        System.out.println("Current available processors: " + numThreads);
        System.out.flush();

        // Contiguous batches: with 10 instances, 4 threads and a batchSize of 3, tasks take [0,3),
        // [3,6), [6,9) and [9,10).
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
                        // The parse annotator is loaded only when withSyntax is set, since only
                        // the parse-tree branch of process reads trees; the other branch passes
                        // false to ProcessSQuADWithDependency.process.
                        StanfordCoreNLP pipeline = null;
                        if (withSyntax) {
                            pipeline = new StanfordCoreNLP(PropertiesUtils
                                    .asProperties("annotators", "tokenize, ssplit, pos, lemma, ner, parse",
                                            "tokenize.language", "en"));
                        }
                        else {
                            pipeline = new StanfordCoreNLP(PropertiesUtils
                                    .asProperties("annotators", "tokenize, ssplit, pos, lemma, ner ",
                                            "tokenize.language", "en"));
                        }
                        // Each task touches only the instances in its own range, so the
                        // per-instance puts need no lock.
                        for(int j = start; j < fend; j++) {
                            JSONObject instance = allInstances.get(j);

                            String text1 = (String)instance.get("text1");
                            JSONObject annotation1 = null;
                            if (withSyntax) {
                                annotation1 = process(text1, pipeline, true);
                            }
                            else {
                                annotation1 = ProcessSQuADWithDependency.process(text1, pipeline, false);
                            }
                            instance.put("annotation1", annotation1);


                            String text2 = (String)instance.get("text2");
                            JSONObject annotation2 = null;
                            if (withSyntax) {
                                annotation2 = process(text2, pipeline, true);
                            }
                            else {
                                annotation2 = ProcessSQuADWithDependency.process(text2, pipeline, false);
                            }
                            instance.put("annotation2", annotation2);

                            // text3 is optional; an instance without it gets no annotation3 key.
                            if (instance.containsKey("text3")) {
                                String text3 = (String)instance.get("text3");
                                JSONObject annotation3 = null;
                                if (withSyntax) {
                                    annotation3 = process(text3, pipeline, true);
                                }
                                else {
                                    annotation3 = ProcessSQuADWithDependency.process(text3, pipeline, false);
                                }
                                instance.put("annotation3", annotation3);
                            }
                        }
                    }
                });
            }
        }
        wq.finishWork();
        // The original array is serialized, and by this point it carries the annotation keys the
        // tasks added.
        BufferedWriter file = IOUtils.build_UTF8_OutputStream(outpath);
        file.write(GenerationDataset.toJSONString());
        file.close();
    }

    /**
     * Builds five space-joined strings: tokens, POS tags, NER tags, positions and constituent
     * spans. Spans stay empty unless withParseTreeSpans is set. A null pipeline is replaced by a
     * full one with the parser, built on each such call.
     */
    public static JSONObject process(String text, StanfordCoreNLP pipeline, boolean withParseTreeSpans) {

        if (pipeline == null) {
            pipeline = new StanfordCoreNLP(PropertiesUtils.asProperties(
                    "annotators", "tokenize, ssplit, pos, lemma, ner, parse",
                    "tokenize.language", "en"));
        }

        Annotation document = new Annotation(text);
        pipeline.annotate(document);
        List<CoreMap> sentences = document.get(CoreAnnotations.SentencesAnnotation.class);

        List<String> words = new ArrayList<>();
        List<String> POSs = new ArrayList<>();
        List<String> NERs = new ArrayList<>();
        List<String> positions = new ArrayList<>();
        List<String> allSpans = new ArrayList<>();

        // wordID counts tokens across all sentences, so positions are document-wide: for "Hi
        // there." the entries are "0-0-2 1-3-8 2-8-9", each being token index, then begin and end
        // character offsets.
        int wordID = 0;
        for(CoreMap sentence: sentences) {

            // offset is the number of tokens before this sentence and shifts the tree's
            // sentence-local leaf spans to document token indices; with 5 earlier tokens a node
            // spanning (0,1) is stored as "5-6" followed by its label.
            int offset = words.size();
            for (CoreLabel token: sentence.get(CoreAnnotations.TokensAnnotation.class)) {
                String word = token.get(CoreAnnotations.TextAnnotation.class);
                String pos = token.get(CoreAnnotations.PartOfSpeechAnnotation.class);
                String ne = token.get(CoreAnnotations.NamedEntityTagAnnotation.class);
                int start = token.beginPosition();
                int end = token.endPosition();

                words.add(word);
                POSs.add(pos);
                NERs.add(ne);
                positions.add(wordID + "-" + start + "-" + end);
                wordID++;
            }
            if (withParseTreeSpans) {
                Tree tree = sentence.get(TreeCoreAnnotations.TreeAnnotation.class);
                // Steps below the ROOT node that CoreNLP places on top of each parse, so ROOT is
                // never recorded as the label of the whole-sentence span.
                tree = tree.getChild(0);
                // setSpans fills leaf-index spans on every node of the subtree, and getSpan below
                // depends on it having run.
                tree.setSpans();
                List<Tree> allNodes = tree.preOrderNodeList();
                List<String> curSpans = new ArrayList<>();
                // Pre-order visits parents before children, so when a unary chain such as NP over
                // NN gives several nodes the same span, only the outermost label is kept. POS-tag
                // nodes stay eligible because only leaves are skipped.
                for (Tree node : allNodes) {
                    if (node.isLeaf()) continue;
                    IntPair curSpan = node.getSpan();

                    String curLabel = node.label().value();

                    int start = curSpan.getSource();
                    int end = curSpan.getTarget();
                    start += offset;
                    end += offset;
                    // curSpans is reset per sentence; spans from different sentences cannot
                    // collide anyway because of the offset.
                    if (curSpans.contains(start + "-" + end)) continue;
                    curSpans.add(start + "-" + end);
                    String span_text = start + "-" + end + "-" + curLabel;
                    allSpans.add(span_text);
                }
            }
        }

        JSONObject annotations = new JSONObject();
        annotations.put("toks", String.join(" ", words));
        annotations.put("POSs", String.join(" ", POSs));
        annotations.put("NERs", String.join(" ", NERs));
        annotations.put("positions", String.join(" ", positions));
        annotations.put("spans", String.join(" ", allSpans));
        return annotations;
    }

    /**
     * A bad option prints the trace and usage and exits with status -1 before any file is read.
     */
    public static void main(String[] args) throws IOException, ParseException {

        ProcessGenerationDatasets cmdOptions = new ProcessGenerationDatasets();
        CmdLineParser cmdParser = new CmdLineParser(cmdOptions);
        try {
            cmdParser.parseArgument(args);
        } catch (CmdLineException e) {
            e.printStackTrace();
            System.out.println("---------------Process Generation dataset---------------");
            System.out.println("Usages:");
            cmdParser.printUsage(System.out);
            System.out.println("----------------------------------------------------------------------");
            System.exit(-1);
        }

        String inpath = cmdOptions.inPath;
        String outpath = cmdOptions.outPath;

        System.out.println("Processing " + inpath);
        System.out.println("Outputting to " + outpath);

        processParallel(inpath, outpath, cmdOptions.numThreads, cmdOptions.withSyntax);

        System.out.println("DONE!");
    }
}
