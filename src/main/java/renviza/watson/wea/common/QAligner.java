/*
 * Command-line driver that reads a key=value configuration file, loads shared resources (an IDF
 * table, word vectors, a stop-word set and optional PAU records), and then runs at most one
 * training, ranking or evaluation pipeline chosen by the config's mode value. main parses the
 * command line with args4j, lets a few command-line options override config values, and dispatches
 * on mode. Each branch reads its data, builds a model or deserializes one through IOUtils, and
 * then trains, scores or evaluates it. The static get*Option helpers turn the string map from
 * parseConfigFile into typed values with defaults. readRerankList and readRerankListWithPrune
 * gather question CAS lists from colon-separated path prefixes for the rerank, Siamese and CNN
 * branches.
 */
package renviza.watson.wea.common;

import org.kohsuke.args4j.Argument;
import org.kohsuke.args4j.CmdLineException;
import org.kohsuke.args4j.CmdLineParser;
import org.kohsuke.args4j.Option;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import renviza.datastructure.Indexer2;
import renviza.datastructure.Pair;
import renviza.datastructure.Triple;
import renviza.trec.paraphrase.paraphraseClassifier;
import renviza.util.IOUtils;
import renviza.util.NumUtils;
import renviza.watson.WordVectorAligner;
import renviza.watson.math.DoubleMatrix;
import renviza.watson.math.DoubleVector;
import renviza.watson.math.nn.DoubleTensor;
import renviza.watson.senenceClassification.SentenceClassifier;
import renviza.watson.senenceClassification.SentenceMatrix;
import renviza.watson.senenceClassification.SentenceSampleReader;
import renviza.watson.senenceClassification.SiameseReranker;
import renviza.watson.wea.common.sharefile.ShareFileUtils;
import renviza.watson.wea.common.sharefile.WEAQuestionCAS;
import renviza.watson.wea.common.sharefile.WEAReranker;
import renviza.watson.wea.competition5.SpanishEval;
import renviza.watson.wea.competition5.SpanishReranker;

/**
 * Holds only the args4j-bound command-line fields; all work happens in static methods, and main
 * creates one instance solely as the target that CmdLineParser fills.
 */
public class QAligner
{
    
    /**
     * Positional command-line arguments collected by args4j; main requires at least one and uses
     * only the first, as the configuration file path.
     */
    @Argument
    private List<String> arguments = new ArrayList<String>();
    
    /**
     * Overrides the config's hiddenSize only when greater than zero, so the default 0 means the
     * config value (or its own default 0) is kept.
     */
    @Option(name = "-hidden")
    public int hiddenSize = 0;
    
    /**
     * When non-null, replaces the config's wordVectorPath and also forces wordVectorType to
     * wvType, so both config keys are ignored together.
     */
    @Option(name = "-wordVector")
    public String wvPath = null;
    
    /**
     * Used only when -wordVector is given; if that option is passed without -wordVectorType, the
     * type becomes "word2vec" regardless of the config file.
     */
    @Option(name = "-wordVectorType")
    public String wvType = "word2vec";
    
    /**
     * Runs in a fixed order: parse arguments, print run diagnostics, read the config, apply
     * command-line overrides, load the resources every mode shares, then enter the single branch
     * whose mode test matches. A mode matching no branch loads all resources and then only prints
     * the final DONE.
     */
    public static void main(String[] args) throws IOException, ClassNotFoundException
    {
        // initializations
        QAligner cmdOptions = new QAligner();
        // The parser reflects over the annotated fields of cmdOptions and writes parsed values
        // straight into them.
        CmdLineParser cmdParser = new CmdLineParser(cmdOptions);
        try {
            // An unknown option or a malformed value raises CmdLineException; the handler prints
            // usage and exits with status -1 before any config is read.
            cmdParser.parseArgument(args);
        }
        catch (CmdLineException e) {
            e.printStackTrace();
            System.out.println("---------------QAligner---------------");
            System.out.println("Usages:");
            cmdParser.printUsage(System.out);
            System.out.println("----------------------------------------------------------------------");
            System.exit(-1);
        }
        
        // Without a positional argument there is no config file to read, so the run stops here
        // with status -1.
        if (cmdOptions.arguments.size() <= 0) {
            System.out.println("Didn't specify the configuration file!");
            System.exit(-1);
        }
        
        String configFile = cmdOptions.arguments.get(0);
        System.out.println("ConfigFile: " + configFile);
        
        
        // On the common HotSpot JVM this name has the form pid@hostname; the rerank-train branch
        // later takes the part before '@' to build a per-process model file name.
        String name = ManagementFactory.getRuntimeMXBean().getName();
        System.out.println(name);
        
        for (int i = 0; i < args.length; i++)
            System.out.print(args[i] + " ");
        System.out.println();
        
        
        Date date = new java.util.Date();
        String str = String.format("Current Date/Time : %tc", date);
        System.out.println(str);
        
            
        // The processor count is passed as the thread count to every parallel stage below (feature
        // extraction, training, ranking, scoring).
        int numThreads = Runtime.getRuntime().availableProcessors();
        System.out.println("Current available processors: " + numThreads);
        
        
        // Only the keys read here are shared by all modes; branch-specific keys such as topK,
        // testPath or trainMode are read later inside their branches. Missing or empty config
        // values fall back to the defaults given here.
        Map<String, String> options = parseConfigFile(configFile);
        String mode = getStringOption(options, "mode", "");
        String IDFTablePath = getStringOption(options, "IDFTablePath", "");
        String stopWordListPath = getStringOption(options, "stopWordListPath", "");
        String wordVectorPath = getStringOption(options, "wordVectorPath", "");
        String wordVectorType = getStringOption(options, "wordVectorType", "");
        String trainPath = getStringOption(options, "trainPath", "");
        String devPath = getStringOption(options, "devPath", "");
        String pauTitlePath = getStringOption(options, "pauTitlePath", "");
        String pauPath = getStringOption(options, "pauPath", "");
        String modelPath = getStringOption(options, "modelPath", "");
        
        double alpha = getDoubleOption(options, "alpha", 0.1);
        double beta = getDoubleOption(options, "beta", 0.0);
        double margin = getDoubleOption(options, "margin", 0.03);
        
        int hiddenSize = getIntegerOption(options, "hiddenSize", 0);
        int iteration = getIntegerOption(options, "iteration", 20);
        
        String featureType = getStringOption(options, "featureType", "");
        boolean unuseNoAnswer = getBooleanOption(options, "unuseNoAnswer", false);
        
        // The command-line value wins only when positive, so -hidden 0 cannot force the hidden
        // size to zero over a config value.
        if (cmdOptions.hiddenSize > 0) {
            hiddenSize = cmdOptions.hiddenSize;
        }
        
        if (cmdOptions.wvPath != null) {
            wordVectorPath = cmdOptions.wvPath;
            wordVectorType = cmdOptions.wvType;
        }
        
        // featureType is a colon-separated list; the TreeSet sorts the names and collapses
        // repeats, so "a:b:a" becomes {a, b}. The same set is handed to the models, which store it
        // for use at test time.
        Set<String> featureSet = new TreeSet<String>();
        String[] tmps = featureType.split(":");
        
        for (String f : tmps) {
            featureSet.add(f);
        }
            
        
        // The IDF table, word vectors and stop-word set are loaded once before the mode dispatch,
        // and every branch reuses these same objects.
        System.out.print("Building word IDF table ... ");
        Map<String, Double> IDFScoreTable = ExternalResourceReader.readIDFTable(IDFTablePath);
        System.out.println("DONE!");
        
        System.out.print("Loading word vector ... ");
        WordVectorAligner wordvec = new WordVectorAligner(wordVectorPath, wordVectorType);
        System.out.println("DONE!");
        
        
        // This set is shared by all branches; the Siamese and sentence-classify branches clear it
        // in place when removeStopWords is false.
        Set<String> ignoreWordsSet = ExternalResourceReader.readStopWordsSet(stopWordListPath);
        
        // pauMap stays null when pauPath is empty and is passed on as null to every consumer in
        // that case.
        Map<String, WEAPAU> pauMap = null;
        if (!pauPath.isEmpty()) {
            pauMap = WEAPAU.readPAUsFromXMLFile(pauPath);
        }
        
        // Any mode beginning with "query" reads the train, optional PAU-title and dev sets first;
        // only "query-train" and "query-test" then act on them, so other query-prefixed modes just
        // load data.
        if(mode.startsWith("query")) {
        	// First extract candidate set
        	List<WEAQuestion> trainQuestions = NewXmlIOUtils2SupportDependency.readWEAQuestionsFromXMLFile(trainPath);
        	System.out.println("trainQuestion Size is: " + trainQuestions.size());
        	
        	// The candidate pool is the train questions plus any PAU-title questions, so when
        	// training, each train question is matched against a pool that also contains the train
        	// questions themselves.
        	List<WEAQuestion> candidates = new ArrayList<WEAQuestion>();
        	candidates.addAll(trainQuestions);
        	
            if(!pauTitlePath.isEmpty())
            {
            	List<WEAQuestion> pauTitleQuestions = NewXmlIOUtils2SupportDependency.readWEAQuestionsFromXMLFile(pauTitlePath);
            	System.out.println("pauTitleQuestion Size is: " + pauTitleQuestions.size());
            	candidates.addAll(pauTitleQuestions);
            }
            System.out.println("Candidate Size is: " + candidates.size());
        	
            List<WEAQuestion> devQuestions = NewXmlIOUtils2SupportDependency.readWEAQuestionsFromXMLFile(devPath);
            System.out.println("devQuestion Size is: " + devQuestions.size());
            
            // Train and dev features are both extracted against the same candidate pool; only the
            // train samples are pruned, so dev accuracy is measured on every dev question.
            if(mode.equals("query-train")) {
            	System.out.print("Extract features for train set ... ");
            	List<Pair<WEAQuestion, List<Pair<WEAQuestion, double[]>>>> trainSamples = OnlyConsiderQuestions.extractFeatures(trainQuestions,
                							candidates, numThreads, IDFScoreTable, ignoreWordsSet, wordvec, false, featureSet, unuseNoAnswer, pauMap, true);
                System.out.println("DONE!");
                
                System.out.print("Train set pruning. Before: " + trainSamples.size());
                // Pruning may drop train questions, so the printed before and after counts show
                // how many survived.
                trainSamples = OnlyConsiderQuestions.pruneUnusefulSample(trainSamples);
                System.out.println(" After: " + trainSamples.size());
                
                
                System.out.print("Extract features for dev set ... ");
                List<Pair<WEAQuestion, List<Pair<WEAQuestion, double[]>>>> devSamples = OnlyConsiderQuestions.extractFeatures(devQuestions,
												candidates, numThreads, IDFScoreTable, ignoreWordsSet, wordvec, true, featureSet, pauMap);
                System.out.println("DONE!");
                
                OnlyConsiderQuestions model = new OnlyConsiderQuestions();
                model.setFeatureTypes(featureSet);
                
                // Scaling statistics come from the train samples alone and are then applied to
                // train and dev, so both share one transform; calculateScales must run before
                // either scale call.
                System.out.print("scaling ... ");
				model.calculateScales(trainSamples);
				model.scale(trainSamples);
				model.scale(devSamples);
				System.out.println("DONE!");
				// The input width is read from the first candidate's feature array of the first
				// train question, so pruning must leave at least one question with a candidate, or
				// get(0) throws IndexOutOfBoundsException.
				int inDim = trainSamples.get(0).getSecond().get(0).getSecond().length;
				System.out.println("input dimension is " + inDim);
				// The network is sized from the measured feature width before train is called, so
				// the feature set used here fixes the model's input dimension.
				model.buildModel(inDim, hiddenSize);
				model.train(trainSamples, devSamples, iteration, 0, numThreads, alpha, beta, margin);
				
				System.out.print("Writing model to " + modelPath + "...");
				// The serialized model carries its feature types and scaling, which query-test
				// relies on after reading it back.
				IOUtils.writeObjFile(modelPath, model);
				System.out.println("DONE!");
            }
            else if(mode.equals("query-test")) //Rank
            {
            	int topK = getIntegerOption(options, "topK", 100);
            	int batchSize = getIntegerOption(options, "batchSize", 50);
                String outPrefix = getStringOption(options, "outPrefix", "");
                boolean allowExactMatch = getBooleanOption(options, "allowExactMatch", false);
            	
                System.out.print("Loading model from " + modelPath + " ... ");
                // The cast requires the file to hold an OnlyConsiderQuestions object written by
                // query-train; any other type throws ClassCastException.
                OnlyConsiderQuestions model = (OnlyConsiderQuestions)IOUtils.readObjFile(modelPath);
                System.out.println("DONE!");
                
                System.out.print("Ranking ... ");
                model.rankParallel(devQuestions, candidates, IDFScoreTable, ignoreWordsSet, wordvec, numThreads, batchSize, topK, allowExactMatch, pauMap, outPrefix);
                System.out.println("DONE!");
            }
            
        }
        else if (mode.equals("rerank-train")) {
            String trainMode = getStringOption(options, "trainMode", "listwise");
            boolean useMEAligner = getBooleanOption(options, "useMEAligner", false);
            
            System.out.print("Reading train set ... ");
            // Each source path is pruned with unuseNoAnswer fixed to false while it is read, and
            // the merged list is pruned again below with the configured unuseNoAnswer.
            List<WEAQuestionCAS> trainQuestions = readRerankListWithPrune(trainPath, "xml");
            System.out.print("before pruning " + trainQuestions.size());
            trainQuestions = SpanishReranker.pruneUnusefulSample(trainQuestions, false, unuseNoAnswer);
            System.out.println(" after pruning " + trainQuestions.size() + " DONE!");
            
            System.out.print("Reading dev set ... ");
            List<WEAQuestionCAS> devQuestions = readRerankList(devPath, "xml");
            System.out.println(devQuestions.size() + " DONE!");
            
            // Ten string indexers that both training branches build the same way and in the same
            // order; the list is attached to the model so evaluation can reuse the exact
            // vocabularies gathered during training.
            Indexer2<String> wordPairIndexer = new Indexer2<String>();
            Indexer2<String> bigramTable = new Indexer2<String>();
            Indexer2<String> matchedWordIndexer = new Indexer2<String>();
            Indexer2<String> matchedBigramIndexer = new Indexer2<String>();
            Indexer2<String> matchedBinDepIndexer = new Indexer2<String>();
            Indexer2<String> matchedWordTargetIndexer = new Indexer2<String>();
            Indexer2<String> matchedBigramTargetIndexer = new Indexer2<String>();
            Indexer2<String> matchedBinDepTargetIndexer = new Indexer2<String>();
            Indexer2<String> missWordIndexer = new Indexer2<String>();
            Indexer2<String> allWordPairIndexer = new Indexer2<String>();
            
            
            List<Indexer2<String>> indexers = new ArrayList<Indexer2<String>>();
            indexers.add(wordPairIndexer);
            indexers.add(bigramTable);
            indexers.add(matchedWordIndexer);
            indexers.add(matchedBigramIndexer);
            indexers.add(matchedBinDepIndexer);
            indexers.add(matchedWordTargetIndexer);
            indexers.add(matchedBigramTargetIndexer);
            indexers.add(matchedBinDepTargetIndexer);
            indexers.add(missWordIndexer);
            indexers.add(allWordPairIndexer);
                        
            // Writes snapshots to a per-process path: modelPath "models/rr" and JVM name
            // "12345@host" give "models/rr12345.gz". Runs sharing one modelPath therefore keep
            // separate snapshots until the final rename.
            String curModelPath = modelPath + name.split("@")[0] + ".gz";
            System.out.println("curModelPath is " + curModelPath);
            System.out.println("hiddenLayer size is " + hiddenSize);
            
            
            // Starting at negative infinity means the first round with a finite accuracy is always
            // written, so a snapshot exists before the reload after the loop.
            double bestAccuracy = Double.NEGATIVE_INFINITY;
            int iter = 10;
            
            for (int i = 0; i < iter; i++) {
                System.out.println("===============Incremental " + i + " =============");
                // SpanishReranker.train returns the model together with the score used for
                // selection; each round sees the indexers as enlarged by the previous round's
                // collectSparseFeatures call.
                Pair<WEAReranker, Double> pair = SpanishReranker.train(trainQuestions, devQuestions, wordvec, IDFScoreTable, ignoreWordsSet,
                        indexers, useMEAligner, featureSet, hiddenSize, false, iteration, numThreads, alpha, beta, margin, pauMap, trainMode);
                
                WEAReranker model = pair.getFirst();
                // Indexers and feature types are attached before writing, so the snapshot can be
                // evaluated later without the local variables.
                model.setIndexers(indexers);
                model.setFeatureTypes(featureSet);
                
                double accuracy = pair.getSecond();
                // Only a strict improvement replaces the file; a tie keeps the earlier round's
                // model.
                if (accuracy > bestAccuracy) {
                    bestAccuracy = accuracy;
                    System.out.print("Writing model to " + curModelPath + " ... ");
                    IOUtils.writeObjFile(curModelPath, model);
                    System.out.println("DONE!");
                }
                
                
                // Sparse features are collected after every round except the last, because their
                // only consumer is the next round's train call. They are gathered with the model
                // just trained, so the indexers keep growing across rounds.
                if (i != iter - 1) {
                    System.out.print("Collecting sparse features ... ");
                    SpanishReranker.collectSparseFeatures(trainQuestions, numThreads, wordvec, IDFScoreTable, ignoreWordsSet, indexers, model,
                            useMEAligner, featureSet, pauMap);
                    System.out.println("DONE!");
                    
                }
            }
            
            System.out.println("Best Accuracy is " + bestAccuracy);
            
            System.out.print("Loading model from " + curModelPath + " ... ");
            // Reloads the best snapshot rather than the last round's model, since the last round
            // need not have scored best.
            WEAReranker model = (WEAReranker)IOUtils.readObjFile(curModelPath);
            System.out.println("DONE!");
            
            System.out.print("Reading dev set ... ");
            // The dev set is read again from disk, so this evaluation uses freshly loaded
            // questions rather than the objects that passed through the training rounds.
            devQuestions = readRerankList(devPath, "xml");
            System.out.println(devQuestions.size() + " DONE!");
            
            // Evaluation uses the indexers and feature types stored inside the loaded model, so it
            // matches what that model saw in training.
            WEAReranker.eval(devQuestions, numThreads, model, useMEAligner, wordvec, IDFScoreTable, ignoreWordsSet,
                    model.getIndexers(), model.getFeatureTypes(), pauMap);
            
            // testPath is read only here, after training, so a missing key surfaces only after all
            // ten rounds have run.
            String testPath = getStringOption(options, "testPath", "");
            System.out.print("Reading test set ... ");
            List<WEAQuestionCAS> testQuestions = readRerankList(testPath, "xml");
            System.out.println(testQuestions.size() + " DONE!");
            
            WEAReranker.eval(testQuestions, numThreads, model, useMEAligner, wordvec, IDFScoreTable, ignoreWordsSet,
                    model.getIndexers(), model.getFeatureTypes(), pauMap);
            
            File modelFile = new File(curModelPath);
            // Moves the per-process snapshot to the configured modelPath once both evaluations are
            // done; the Boolean result of renameTo is not checked.
            modelFile.renameTo(new File(modelPath));
        }
        else if (mode.equals("rerank-train-dense")) {
            String trainMode = getStringOption(options, "trainMode", "listwise");
            boolean useMEAligner = getBooleanOption(options, "useMEAligner", false);
            
            System.out.print("Reading train set ... ");
            List<WEAQuestionCAS> trainQuestions = readRerankList(trainPath, "xml");
            System.out.print("before pruning " + trainQuestions.size());
            trainQuestions = SpanishReranker.pruneUnusefulSample(trainQuestions, false, unuseNoAnswer);
            System.out.println(" after pruning " + trainQuestions.size() + " DONE!");
            
            System.out.print("Reading dev set ... ");
            List<WEAQuestionCAS> devQuestions = readRerankList(devPath, "xml");
            System.out.println(devQuestions.size() + " DONE!");
            
            Indexer2<String> wordPairIndexer = new Indexer2<String>();
            Indexer2<String> bigramTable = new Indexer2<String>();
            Indexer2<String> matchedWordIndexer = new Indexer2<String>();
            Indexer2<String> matchedBigramIndexer = new Indexer2<String>();
            Indexer2<String> matchedBinDepIndexer = new Indexer2<String>();
            Indexer2<String> matchedWordTargetIndexer = new Indexer2<String>();
            Indexer2<String> matchedBigramTargetIndexer = new Indexer2<String>();
            Indexer2<String> matchedBinDepTargetIndexer = new Indexer2<String>();
            Indexer2<String> missWordIndexer = new Indexer2<String>();
            Indexer2<String> allWordPairIndexer = new Indexer2<String>();
            
            
            List<Indexer2<String>> indexers = new ArrayList<Indexer2<String>>();
            indexers.add(wordPairIndexer);
            indexers.add(bigramTable);
            indexers.add(matchedWordIndexer);
            indexers.add(matchedBigramIndexer);
            indexers.add(matchedBinDepIndexer);
            indexers.add(matchedWordTargetIndexer);
            indexers.add(matchedBigramTargetIndexer);
            indexers.add(matchedBinDepTargetIndexer);
            indexers.add(missWordIndexer);
            indexers.add(allWordPairIndexer);
                        
            
            // Only the model half of the returned pair is kept; the score is dropped because there
            // is no best-round selection here.
            WEAReranker model = SpanishReranker.train(trainQuestions, devQuestions, wordvec, IDFScoreTable, ignoreWordsSet,
                        indexers, useMEAligner, featureSet, hiddenSize, false, iteration, numThreads, alpha, beta, margin, pauMap, trainMode).getFirst();
            model.setIndexers(indexers);
            model.setFeatureTypes(featureSet);
            
            System.out.print("Writing model to " + modelPath + " ... ");
            IOUtils.writeObjFile(modelPath, model);
            System.out.println("DONE!");
        }
        else if (mode.equals("rerank-test")) {
            boolean useMEAligner = getBooleanOption(options, "useMEAligner", false);
            
            String testPath = getStringOption(options, "testPath", "");
            String outPath = getStringOption(options, "outPath", "");
            
            // A trailing slash is added so the base file name can be appended directly; outPath
            // "out" with input "data/test/q1.xml" gives "out/q1.xml".
            if (!outPath.endsWith("/")) {
                outPath = outPath + "/";
            }
            
            System.out.print("Loading model from " + modelPath + " ... ");
            WEAReranker model = (WEAReranker)IOUtils.readObjFile(modelPath);
            System.out.println("DONE!");
            
            List<String> allFiles = IOUtils.getAllFilesWithPrefixAndExtension(testPath, ".xml");
            
            for (String inPath : allFiles) {
                System.out.println("Rescore " + inPath);
                    // Only the part after the last '/' is kept, so inputs from different
                    // subfolders with the same file name write to the same output path.
                    String baseName = inPath.substring(inPath.lastIndexOf("/") + 1);
                    String outName = outPath + baseName;
                    WEAReranker.scoreOneFile(inPath, outName, numThreads, model, useMEAligner, wordvec, IDFScoreTable, ignoreWordsSet,
                        model.getIndexers(), model.getFeatureTypes(), pauMap);
                    
                    // A plain-text companion is written next to each rescored file, for example
                    // "out/q1.xml.txt".
                    ShareFileUtils.generatePlainDebugFile(outName, outName + ".txt");
            }
        }
        else if (mode.equals("rerank-eval")) {
            boolean useMEAligner = getBooleanOption(options, "useMEAligner", false);
            
            String testPath = getStringOption(options, "testPath", "");
            
            System.out.print("Loading model from " + modelPath + " ... ");
            WEAReranker model = (WEAReranker)IOUtils.readObjFile(modelPath);
            System.out.println("DONE!");
            
            System.out.print("Reading dev set ... ");
            List<WEAQuestionCAS> devQuestions = readRerankList(testPath, "xml");
            System.out.println(devQuestions.size() + " DONE!");
            
            WEAReranker.eval(devQuestions, numThreads, model, useMEAligner, wordvec, IDFScoreTable, ignoreWordsSet,
                    model.getIndexers(), model.getFeatureTypes(), pauMap);
            
        }
        else if (mode.startsWith("train-SiameseReranker")) {
            boolean isWeights = getBooleanOption(options, "isWeights", false);
            int minimumLength = getIntegerOption(options, "minimumLength", 8);
            int dim = getIntegerOption(options, "dim", 50);
            int batchSize = getIntegerOption(options, "batchSize", 5);
            
            boolean removeStopWords = getBooleanOption(options, "removeStopWords", false);
            // Clearing the shared stop-word set in place makes fillMatrix keep every word; this is
            // harmless only because exactly one branch runs per process.
            if (!removeStopWords) {
                ignoreWordsSet.clear();
            }
            
            System.out.print("Reading train set ... ");
            List<WEAQuestionCAS> trainQuestions = readRerankList(trainPath, "xml");
            System.out.print("before pruning " + trainQuestions.size());
            trainQuestions = SpanishReranker.pruneUnusefulSample(trainQuestions, false, unuseNoAnswer);
            System.out.println(" after pruning " + trainQuestions.size() + " DONE!");
            // Questions are converted to matrix lists first and then filled in a second step;
            // fillMatrix needs the lists that change2SentMatrixTopLists creates.
            List<Pair<SentenceMatrix, List<Pair<SentenceMatrix, String>>>> trainMatrixes = SentenceSampleReader.change2SentMatrixTopLists(trainQuestions);
            SentenceSampleReader.fillMatrix(trainMatrixes, numThreads, IDFScoreTable, ignoreWordsSet, wordvec, isWeights, minimumLength);
            
            System.out.print("Reading dev set ... ");
            List<WEAQuestionCAS> devQuestions = readRerankList(devPath, "xml");
            System.out.println(devQuestions.size() + " DONE!");
            List<Pair<SentenceMatrix, List<Pair<SentenceMatrix, String>>>> devMatrixes = SentenceSampleReader.change2SentMatrixTopLists(devQuestions);
            SentenceSampleReader.fillMatrix(devMatrixes, numThreads, IDFScoreTable, ignoreWordsSet, wordvec, isWeights, minimumLength);
            
            System.out.print("Building model ... ");
            SiameseReranker reranker = new SiameseReranker(dim);
            System.out.println("DONE!");
            
            // The exact mode string chooses ranking training; a typo in the suffix falls through
            // to the classification path instead of failing.
            if (mode.equals("train-SiameseReranker-Rank")) {
                System.out.println("========train-SiameseReranker-Rank============");
                reranker.miniBatchTrainByRank(trainMatrixes, devMatrixes, iteration, batchSize, numThreads, alpha, beta, margin);                
            }
            else {
                System.out.println("========train-SiameseReranker-Classify============");
                reranker.trainByClassification(trainMatrixes, devMatrixes, iteration, batchSize, numThreads, alpha, beta);                
            }
        }
        else if (mode.startsWith("sentence-classify-train")) {
            boolean isWeights = getBooleanOption(options, "isWeights", false);
            int minimumLength = getIntegerOption(options, "minimumLength", 8);
            int batchSize = getIntegerOption(options, "batchSize", 5);
            
            boolean removeStopWords = getBooleanOption(options, "removeStopWords", false);
            if (!removeStopWords) {
                ignoreWordsSet.clear();
            }
            
            List<SentenceMatrix> trainSentences = SentenceMatrix.readSentencesFromXMLFile(trainPath, null);
            List<SentenceMatrix> devSentences = SentenceMatrix.readSentencesFromXMLFile(devPath, null);
            
            System.out.print("Building model ... ");
            // The classifier is built from the train sentences before their matrices are filled,
            // so it can report the label count before any word-vector work.
            SentenceClassifier classifier = new SentenceClassifier(trainSentences, null);
            System.out.print(classifier.getLabelSize() + " labels ");
            System.out.println("DONE!");
            
            System.out.print("Build training set ... ");
            // fillMatrix must run before generateSamples4SentenceClassification, which turns the
            // filled matrices into tensor and label-vector pairs.
            SentenceMatrix.fillMatrix(trainSentences, numThreads, IDFScoreTable, ignoreWordsSet, wordvec, isWeights, minimumLength);
            List<Pair<DoubleTensor, DoubleVector>> trainSet = classifier.generateSamples4SentenceClassification(trainSentences);
            System.out.print(trainSet.size() + " samples ");
            System.out.println("DONE!");
            
            System.out.print("Build dev set ... ");
            SentenceMatrix.fillMatrix(devSentences, numThreads, IDFScoreTable, ignoreWordsSet, wordvec, isWeights, minimumLength);
            List<Pair<DoubleTensor, DoubleVector>> devSet = classifier.generateSamples4SentenceClassification(devSentences);
            System.out.print(devSet.size() + " samples ");
            System.out.println("DONE!");
            
            // The value 1 and batchSize are passed as given; the model is written to modelPath
            // only after training completes.
            classifier.train(trainSet, devSet, iteration, 1, batchSize, alpha, beta);
            
            System.out.print("Writing model to " + modelPath + " ... ");
            IOUtils.writeObjFile(modelPath, classifier);
            System.out.println("DONE!");
        }
        else if (mode.startsWith("sentence-classify-eval")) {
            boolean isWeights = getBooleanOption(options, "isWeights", false);
            int minimumLength = getIntegerOption(options, "minimumLength", 8);
            
            String testPath = getStringOption(options, "testPath", "");
            
            boolean removeStopWords = getBooleanOption(options, "removeStopWords", false);
            if (!removeStopWords) {
                ignoreWordsSet.clear();
            }
           
            System.out.print("Loading model from " + modelPath + " ... ");
            // Sample generation uses the loaded classifier, so test labels are mapped with the
            // label set learned at training time.
            SentenceClassifier classifier = (SentenceClassifier)IOUtils.readObjFile(modelPath);
            System.out.println("DONE!");
            
            System.out.print("Build test set ... ");
            List<SentenceMatrix> testSentences = SentenceMatrix.readSentencesFromXMLFile(testPath, null);
            SentenceMatrix.fillMatrix(testSentences, numThreads, IDFScoreTable, ignoreWordsSet, wordvec, isWeights, minimumLength);
            List<Pair<DoubleTensor, DoubleVector>> testSet = classifier.generateSamples4SentenceClassification(testSentences);
            System.out.print(testSet.size() + " samples ");
            System.out.println("DONE!");
            
            // evaluate test set
            double accuracy = classifier.eval(testSet, numThreads);
            System.out.println("Accuracy: " + accuracy);
        }
        else if (mode.startsWith("CNNQAligner-train")) {
            int minimumLength = getIntegerOption(options, "minimumLength", 8);
            
            System.out.print("Reading train set ... ");
            List<WEAQuestionCAS> trainQuestions = readRerankList(trainPath, "xml");
            System.out.print("before pruning " + trainQuestions.size());
            // Unlike the rerank-train branch, the train set here is read without per-source
            // pruning and pruned once after merging.
            trainQuestions = SpanishReranker.pruneUnusefulSample(trainQuestions, false, unuseNoAnswer);
            System.out.println(" after pruning " + trainQuestions.size() + " DONE!");
            List<List<Pair<String, DoubleMatrix>>> trainSamples = CNNSentenceAligner.getSamples(trainQuestions, IDFScoreTable, ignoreWordsSet, wordvec, minimumLength);
            
            System.out.print("Reading dev set ... ");
            List<WEAQuestionCAS> devQuestions = readRerankList(devPath, "xml");
            System.out.println(devQuestions.size() + " DONE!");
            List<List<Pair<String, DoubleMatrix>>> devSamples = CNNSentenceAligner.getSamples(devQuestions, IDFScoreTable, ignoreWordsSet, wordvec, minimumLength);
            
            
            CNNSentenceAligner CNNAligner = new CNNSentenceAligner();
            // The input width is the column count of the first matrix in the first sample list, so
            // at least one train sample must survive pruning.
            int inDim = trainSamples.get(0).get(0).getSecond().getColumnSize();
            System.out.println("Input dimenstion is " + inDim);
            CNNAligner.buildModel(inDim);
            CNNAligner.train(trainSamples, devSamples, iteration, numThreads, alpha, beta, margin);
            
            System.out.print("Writing model to " + modelPath + " ... ");
            IOUtils.writeObjFile(modelPath, CNNAligner);
            System.out.println("DONE!");
        }
        else if (mode.startsWith("CNNQAligner-eval")) {
            int minimumLength = getIntegerOption(options, "minimumLength", 8);
            
            String testPath = getStringOption(options, "testPath", "");
            
            System.out.print("Reading dev set ... ");
            List<WEAQuestionCAS> testQuestions = readRerankList(testPath, "xml");
            System.out.println(testQuestions.size() + " DONE!");
            List<List<Pair<String, DoubleMatrix>>> testSamples = CNNSentenceAligner.getSamples(testQuestions, IDFScoreTable, ignoreWordsSet, wordvec, minimumLength);
            
            System.out.print("Loading model from " + modelPath + " ... ");
            CNNSentenceAligner CNNAligner = (CNNSentenceAligner)IOUtils.readObjFile(modelPath);
            System.out.println("DONE!");
            
            // evaluate test set
            double accuracy = CNNAligner.evaluate(testSamples, numThreads);
            System.out.println("Accuracy: " + accuracy);
        }
        else if (mode.startsWith("paraphrase-train")) {
            List<Triple<String, String, String>> trainSentencePairs = paraphraseClassifier.readSentencePairs(trainPath);
            List<Pair<DoubleTensor, DoubleVector>> trainSamples = paraphraseClassifier.generateSamples(trainSentencePairs, IDFScoreTable, ignoreWordsSet, wordvec, featureSet, numThreads);
            System.out.println("train set size is " + trainSamples.size());
            
            List<Triple<String, String, String>> devSentencePairs = paraphraseClassifier.readSentencePairs(devPath);
            List<Pair<DoubleTensor, DoubleVector>> devSamples = paraphraseClassifier.generateSamples(devSentencePairs, IDFScoreTable, ignoreWordsSet, wordvec, featureSet, numThreads);
            System.out.println("dev set size is " + devSamples.size());
            
            paraphraseClassifier classifier = new paraphraseClassifier();
            classifier.setFeatureTypes(featureSet);
            
            // The input dimension is the length of the first train sample's flattened tensor, so
            // the train file must yield at least one sample.
            int dim = trainSamples.get(0).getFirst().getDoubleVector().getDimension();
            
            System.out.println("Input dimension is " + dim);
            
            // Here the model is built before the scales are computed, unlike query-train; both
            // orders only require the scale calls to precede train.
            classifier.buildModel(dim, hiddenSize);
            
            System.out.print("scaling ... ");
            classifier.calculateScales(trainSamples);
            classifier.scale(trainSamples);
            classifier.scale(devSamples);
            System.out.println("DONE!");
            
            classifier.train(trainSamples, devSamples, iteration, 1, numThreads, alpha, beta);
            
            System.out.print("Writing model to " + modelPath + " ... ");
            IOUtils.writeObjFile(modelPath, classifier);
            System.out.println("DONE!");
            
            String testPath = getStringOption(options, "testPath", "");
            List<Triple<String, String, String>> testSentencePairs = paraphraseClassifier.readSentencePairs(testPath);
            // Test samples use the feature types stored in the classifier, which equal featureSet
            // in this run, and are scaled with the statistics taken from the train samples.
            List<Pair<DoubleTensor, DoubleVector>> testSamples = paraphraseClassifier.generateSamples(testSentencePairs, IDFScoreTable, ignoreWordsSet, wordvec, classifier.getFeatureTypes(), numThreads);
            System.out.println("test set size is " + testSamples.size());
            
            classifier.scale(testSamples);
            
            double threshold = 0.5;
            classifier.eval(testSamples, threshold);
        }
        
        else if (mode.startsWith("paraphrase-test")) {
            String testPath = getStringOption(options, "testPath", "");
            
            System.out.print("Loading model from " + modelPath + " ... ");
            paraphraseClassifier classifier = (paraphraseClassifier)IOUtils.readObjFile(modelPath);
            System.out.println("DONE!");
            
            List<Triple<String, String, String>> testSentencePairs = paraphraseClassifier.readSentencePairs(testPath);
            List<Pair<DoubleTensor, DoubleVector>> testSamples = paraphraseClassifier.generateSamples(testSentencePairs, IDFScoreTable, ignoreWordsSet, wordvec, classifier.getFeatureTypes(), numThreads);
            System.out.println("test set size is " + testSamples.size());
            
            // The scaling statistics were stored in the classifier at training time, so test
            // features are transformed exactly like the train features were.
            classifier.scale(testSamples);
            
            // Sweeps the decision threshold upward from 0.3 in steps of 0.05 while it stays below
            // 0.8, printing one evaluation per step; the steps add up in floating point, so the
            // values near 0.8 are not exact.
            for (double threshold = 0.3; threshold < 0.8; threshold += 0.05) {
                classifier.eval(testSamples, threshold);
            }
            
        }
        
        
        // Printed after every mode, including a mode that matched no branch and did nothing.
        System.out.println("DONE!");
    }
    
    /**
     * Builds a sorted map from lines of the form key=value, trimming the whole line and each side;
     * "alpha = 0.05" gives key "alpha" and value "0.05". Lines starting with '#' and lines without
     * '=' are skipped.
     */
    public static Map<String, String> parseConfigFile(String configPath) throws IOException
    {
        Map<String, String> options = new TreeMap<String, String>();
        
        BufferedReader inFile = IOUtils.build_UTF8_InputStream(configPath);
        
        String line = "";
        while ((line = inFile.readLine()) != null) {
            line = line.trim();
            
            if (line.startsWith("#")) {
                continue;
            }
            
            if (!line.contains("=")) {
                continue;
            }
            
            // A line must split into exactly two pieces: "a=b=c" gives three and is skipped, and
            // "key=" gives one, because split drops trailing empty strings, so it is skipped too.
            String[] tmps = line.split("=");
            if (tmps.length != 2) {
                continue;
            }
            
            String key = tmps[0].trim();
            String value = tmps[1].trim();
            
            // Empty values are never stored, so a key present with a blank value still gets the
            // caller's default; a repeated key keeps its last value.
            if (value != null && !value.isEmpty()) {
                options.put(key, value);
            }
        }
        
        // The reader is closed only on normal completion; an IOException from readLine propagates
        // to the caller.
        inFile.close();
        return options;
    }
    
    
    
    /**
     * Accepts only the exact lowercase strings "true" and "false"; any other stored value, such as
     * "True" or "1", throws RuntimeException instead of falling back to the default.
     */
    public static boolean getBooleanOption(Map<String, String> options, String key, boolean defaultValue)
    {
        if (options.containsKey(key)) {
            String value = options.get(key);
            if (value.equals("true")) {
                return true;
            } else if (value.equals("false")) {
                return false;
            } else {
                throw new RuntimeException("The value is not boolean type: " + key + ": " + value);
            }
        }
        
        return defaultValue;
    }
    
    /**
     * Returns the default only when the key is absent; a present value that NumUtils.isDouble
     * rejects throws RuntimeException naming the key and value.
     */
    public static double getDoubleOption(Map<String, String> options, String key, double defaultValue)
    {
        if (options.containsKey(key)) {
            String value = options.get(key);
            if (NumUtils.isDouble(value)) {
                return Double.valueOf(value);
            } else {
                throw new RuntimeException("The value is not double type: " + key + ": " + value);
            }
            
        }
        
        return defaultValue;
    }
    
    /**
     * Same rule as getDoubleOption but checked with NumUtils.isInteger and parsed with
     * Integer.valueOf.
     */
    public static int getIntegerOption(Map<String, String> options, String key, int defaultValue)
    {
        if (options.containsKey(key)) {
            String value = options.get(key);
            if (NumUtils.isInteger(value)) {
                return Integer.valueOf(value);
            } else {
                throw new RuntimeException("The value is not integer type: " + key + ": " + value);
            }
        }
        
        return defaultValue;
    }
    
    /**
     * Returns the stored string unchanged, already trimmed and non-empty by parseConfigFile, or
     * the default when the key is absent.
     */
    public static String getStringOption(Map<String, String> options, String key, String defaultValue)
    {
        if (options.containsKey(key)) {
            String value = options.get(key);
            return value;
        }
        
        return defaultValue;
    }

    
    /**
     * Treats its argument as a colon-separated list of path prefixes, reads every CAS file with
     * the given extension under each prefix through SpanishEval.readAllCASs, and concatenates the
     * results in the order the prefixes are listed; "a:b" yields a's questions followed by b's.
     */
    public static List<WEAQuestionCAS> readRerankList(String prefixs, String extension)
    {
        List<String> trainPaths = new ArrayList<String>();
        if (prefixs.contains(":")) {
            String[] paths = prefixs.split(":");
            trainPaths.addAll(Arrays.asList(paths));
        } else {
            trainPaths.add(prefixs);
        }
        
        
        List<WEAQuestionCAS> trainQuestions = new ArrayList<WEAQuestionCAS>();
        for (String trainPath : trainPaths) {
            trainQuestions.addAll(SpanishEval.readAllCASs(trainPath, extension));
        }
        
        
        return trainQuestions;
    }
    
    
    /**
     * Same as readRerankList, except that each prefix's questions are pruned on their own, with
     * both flags false, before being appended; callers may prune the merged list again with their
     * own flags.
     */
    public static List<WEAQuestionCAS> readRerankListWithPrune(String prefixs, String extension)
    {
        List<String> trainPaths = new ArrayList<String>();
        if (prefixs.contains(":")) {
            String[] paths = prefixs.split(":");
            trainPaths.addAll(Arrays.asList(paths));
        } else {
            trainPaths.add(prefixs);
        }
        
        
        List<WEAQuestionCAS> trainQuestions = new ArrayList<WEAQuestionCAS>();
        for (String trainPath : trainPaths) {
            List<WEAQuestionCAS> curTrainQuestions = SpanishEval.readAllCASs(trainPath, extension);
            // Pruning per source means a question's fate depends only on its own file's contents,
            // never on questions read from another prefix.
            curTrainQuestions = SpanishReranker.pruneUnusefulSample(curTrainQuestions, false, false);
            trainQuestions.addAll(curTrainQuestions);
        }
        
        
        return trainQuestions;
    }
}
