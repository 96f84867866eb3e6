/*
 * Exports each question's candidate feature vectors as comma-separated rows for PRO tuning. It
 * also scores and ranks candidates with a linear model whose weights come from a text file. main
 * writes a train and a dev CSV through generateFile4PRO, while main1 loads weights into params and
 * passes a test set to evaluate. evaluate runs rankOneQuestion over slices of the set in a
 * WorkQueue, then counts top-1 and top-5 hits from each question's candidate order.
 */
package renviza.watson.wea.competition4;

import org.kohsuke.args4j.CmdLineException;
import org.kohsuke.args4j.CmdLineParser;
import org.kohsuke.args4j.Option;

import java.io.BufferedWriter;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.List;

import renviza.datastructure.Counter;
import renviza.datastructure.SortAlgorithm;
import renviza.threads.WorkQueue;
import renviza.util.IOUtils;
import renviza.util.NumUtils;
import renviza.watson.wea.common.NewXmlIOUtils2SupportDependency;
import renviza.watson.wea.common.WEAAnswerCandidate;
import renviza.watson.wea.common.WEAQuestion;

public class LinearModelWithPROTuning {

   /**
    * Weights indexed like the feature vectors, set by main1 from loadModel; score reads params[i]
    * for every feature i, so it needs at least as many entries as a scored vector.
    */
   double[] params;

   /**
    * Prints the mean of feature 1 and of feature 5 over all candidates, counting only nonzero
    * values in both sum and count: values 0, 2 and 4 give 6 / 2 = 3. If every value of a feature
    * is zero the print is 0.0 / 0.0, which is NaN.
    */
   public static void calculateMean4Dispersion(String trainPath, int trainFold)
         throws IOException {
      List<WEAQuestion> trainSet = NewXmlIOUtils2SupportDependency
            .readQuestionsFromSeveralXMLFiles(trainPath, trainFold);
      double forwardTotal = 0.0;
      double reverseTotal = 0.0;
      double forwardNum = 0.0;
      double reverseNum = 0.0;
      for (WEAQuestion question : trainSet) {
         for (WEAAnswerCandidate candidate : question.getAnswerCandidates()) {
            double features[] = candidate.getFeatureVector();
            double forwardDispersion = features[1];
            double reverseDispersion = features[5];
            if (forwardDispersion != 0) {
               forwardTotal += forwardDispersion;
               forwardNum++;
            }
            if (reverseDispersion != 0) {
               reverseTotal += reverseDispersion;
               reverseNum++;
            }
         }
      }
      System.out.println(forwardTotal / forwardNum);
      System.out.println(reverseTotal / reverseNum);
   }

   /**
    * Writes one line per candidate: QID, polarity, then every feature value, joined by ", ". For
    * QID q7, polarity 1 and features [0.5, 2.0] the line is "q7, 1, 0.5, 2.0".
    */
   public static void generateFile4PRO(String trainPath, int trainFold,
                                       String outPath) throws IOException {
      List<WEAQuestion> trainSet = NewXmlIOUtils2SupportDependency
            .readQuestionsFromSeveralXMLFiles(trainPath, trainFold);
      BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outPath);
      for (WEAQuestion question : trainSet) {
         String QID = question.getQID();
         for (WEAAnswerCandidate candidate : question.getAnswerCandidates()) {
            String polarity = candidate.getPolarity();
            double features[] = candidate.getFeatureVector();
            String line = QID + ", " + polarity;
            for (int i = 0; i < features.length; i++) {
               line += ", " + features[i];
            }
            outFile.write(line.trim() + "\n");
         }
      }
      outFile.close();
   }

   public static void main(String[] args) throws IOException {
      String trainPath = "/nls/p/1193/ws/ws/watson/wea_data/competition4/preprocessed/search/spj/output/train/train_onlyQuestion.fv";
      int trainFold = 30;
      String outPath = "/nls/p/1193/ws/ws/watson/wea_data/competition4/preprocessed/search/PRO/train.new.csv";
      System.out.println("Processing train set");
      generateFile4PRO(trainPath, trainFold, outPath);

      System.out.println("Processing dev set");
      String devPath = "/nls/p/1193/ws/ws/watson/wea_data/competition4/preprocessed/search/spj/output/dev/dev_onlyQuestion.fv";
      int devFold = 20;
      outPath = "/nls/p/1193/ws/ws/watson/wea_data/competition4/preprocessed/search/PRO/dev.new.csv";
      generateFile4PRO(devPath, devFold, outPath);
      System.out.println("DONE!");
   }

   /**
    * Each line is split on whitespace and its second token parsed, so line i becomes params[i] and
    * the first token is not read; "w3 0.25" gives 0.25, a one-token line throws
    * ArrayIndexOutOfBoundsException and a non-numeric token throws NumberFormatException.
    */
   public static double[] loadModel(String modelPath) throws IOException {
      List<String> lines = IOUtils.readLines(modelPath);
      double[] params = new double[lines.size()];
      for (int i = 0; i < lines.size(); i++) {
         String tmps[] = lines.get(i).split("\\s+");
         params[i] = Double.valueOf(tmps[1]);
      }
      return params;
   }

   /**
    * Dot product over the length of fv: for fv [1, 2] and params [0.5, -1] the score is 0.5 - 2 =
    * -1.5, and weights beyond fv's length are ignored.
    */
   public double score(double[] fv) {
      double s = 0.0;
      for (int i = 0; i < fv.length; i++) {
         s += fv[i] * params[i];
      }
      return s;
   }

   public List<WEAAnswerCandidate> rankOneQuestion(WEAQuestion question) {
      List<WEAAnswerCandidate> candidates = question.getAnswerCandidates();
      // The shuffle sets the order the sort starts from, so candidates with equal scores are not
      // placed by their input position.
      NumUtils.shuffle(candidates);

      // scores and candidates are parallel lists; BubbleSort receives both so each candidate moves
      // with its score.
      List<Double> scores = new ArrayList<Double>(candidates.size());
      for (WEAAnswerCandidate candidate : candidates) {
         double score = score(candidate.getFeatureVector());
         scores.add(score);
         candidate.setScore(score);
      }

      SortAlgorithm.BubbleSort(scores, candidates);
      return candidates;
   }

   /**
    * Returns top-1 accuracy as a percentage, or 0.0 for a null set; per-domain and top-5 figures
    * are only printed.
    */
   public double evaluate(final List<WEAQuestion> devSet, int numThreads) {
      if (devSet == null)
         return 0.0;

      // Each thread takes a contiguous slice: if upperBound gives 4 for 10 questions over 3
      // threads, the slices are [0,4), [4,8) and [8,10).
      final int miniBatch = NumUtils.upperBound((float) devSet.size()
            / numThreads);
      WorkQueue wq = new WorkQueue(numThreads);
      for (int i = 0; i < numThreads; i++) {
         final int start = i * miniBatch;
         int end = start + miniBatch;
         // A slice starting at or past the end gets fend <= start, so its task does nothing.
         if (end > devSet.size()) {
            end = devSet.size();
         }
         final int fend = end;

         wq.execute(new Runnable() {
            @Override
            public void run() {
               for (int k = start; k < fend; k++) {
                  rankOneQuestion(devSet.get(k));
               }
            }
         });
      }
      // Counting below reads each question's candidate order, so it comes after finishWork.
      wq.finishWork();

      int total = devSet.size();
      int correct = 0;
      int top5Correct = 0;
      Counter<String> domainTotal = new Counter<String>();
      Counter<String> domainCorrect = new Counter<String>();
      for (WEAQuestion question : devSet) {
         WEAAnswerCandidate firstCandidate = question.getAnswerCandidates().get(0);
         String domain = question.getDomain();
         domainTotal.add(domain);
         if (firstCandidate.getPolarity().equals("1")) {
            correct++;
            domainCorrect.add(domain);
         }
         // A question counts once for top-5 if any of its first five candidates has polarity "1";
         // the break stops a second hit counting and the size check covers shorter lists.
         for (int i = 0; i < 5 && i < question.getAnswerCandidates().size(); i++) {
            if (question.getAnswerCandidates().get(i).getPolarity().equals("1")) {
               top5Correct++;
               break;
            }
         }
      }

      for (String domain : domainTotal.keySet()) {
         double dTotal = domainTotal.getCount(domain);
         double dCorrect = domainCorrect.getCount(domain);
         // Example: 3 correct out of 4 questions in a domain prints 75.0.
         double dAccuracy = dCorrect / dTotal * 100;
         System.out.println(domain + " accuracy: " + dAccuracy);
      }
      System.out.println("Top-5 accuracy: " + ((double) top5Correct / total * 100));
      return (double) correct / total * 100;
   }

   @Option(name = "-test")
   String testPath = "/nls/p/1193/ws/ws/watson/wea_data/competition4/preprocessed/search/spj/output/dev/dev_onlyQuestion.fv";
   @Option(name = "-testFold")
   int testFold = 20;
   @Option(name = "-model")
   String modelPath = "/nls/p/1172/ws/tmp/weights";
   @Option(name = "-numThreads")
   int numThreads = 0;

   /**
    * Parses options into a new instance, prints the process name and arguments, then evaluates; a
    * parse error prints the usage and exits with status -1.
    */
   public static void main1(String[] args) throws IOException {
      LinearModelWithPROTuning options = new LinearModelWithPROTuning();
      CmdLineParser cmdParser = new CmdLineParser(options);
      try {
         cmdParser.parseArgument(args);
      } catch (CmdLineException e) {
         e.printStackTrace();
         System.out
               .println("---------------LinearModelWithPROTuning---------------");
         System.out.println("Usages:");
         cmdParser.printUsage(System.out);
         System.out
               .println("----------------------------------------------------------------------");
         System.exit(-1);
      }

      String name = ManagementFactory.getRuntimeMXBean().getName();
      System.out.println(name);
      for (int i = 0; i < args.length; i++)
         System.out.print(args[i] + " ");
      System.out.println();

      // configure the # of jobs
      if (options.numThreads <= 0) {
         options.numThreads = Runtime.getRuntime().availableProcessors();
      }
      // A -numThreads value above zero reaches evaluate as given; otherwise the processor count is used.
      System.out.println("Current available processors: " + options.numThreads);

      System.out.print("Loading model ... ");
      // params is set here, before evaluate, because score reads it for every candidate.
      options.params = loadModel(options.modelPath);
      System.out.println("DONE!");

      System.out.print("Loading test set... ");
      List<WEAQuestion> testSet = NewXmlIOUtils2SupportDependency
            .readQuestionsFromSeveralXMLFiles(options.testPath,
                                              options.testFold);
      System.out.print("DONE!");
      double accuracy = options.evaluate(testSet, options.numThreads);
      System.out.println("Accuracy: " + accuracy);
      System.out.println("DONE!");
   }

}
