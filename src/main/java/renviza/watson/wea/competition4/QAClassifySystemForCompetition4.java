/*
 * Ranks labels for each question by sending it to one of three SimMatrixClassifier models chosen
 * by its domain, then measures how often the top label is one of the question's PAUTIDs. main
 * parses options, loads the IDF table, word vectors, stop words, dev questions and three
 * serialized models, then calls rank and, in eval mode, evaluate. rank splits the questions into
 * contiguous batches run in a WorkQueue; each task collects its results locally and appends them
 * to one shared list under a single-permit semaphore.
 */
package renviza.watson.wea.competition4;

import org.kohsuke.args4j.CmdLineException;
import org.kohsuke.args4j.CmdLineParser;
import org.kohsuke.args4j.Option;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.Semaphore;

import renviza.datastructure.Counter;
import renviza.datastructure.Pair;
import renviza.datastructure.Triple;
import renviza.threads.WorkQueue;
import renviza.util.IOUtils;
import renviza.util.NumUtils;
import renviza.watson.WordVectorAligner;
import renviza.watson.senenceClassification.SimMatrixClassifier;
import renviza.watson.wea.common.ExternalResourceReader;
import renviza.watson.wea.common.NewXmlIOUtils2SupportDependency;
import renviza.watson.wea.common.WEAQuestion;

public class QAClassifySystemForCompetition4 {

   /**
    * Returns one triple per question holding the question, the classifier's labels and their
    * scores. Batches are appended in the order their tasks reach the semaphore, so the result
    * order can differ from queries; within a batch it follows queries.
    */
   public static List<Triple<WEAQuestion, List<String>, List<Double>>> rank(
         final List<WEAQuestion> queries, int numThreads,
         final SimMatrixClassifier usaaModel,
         final SimMatrixClassifier jewelModel,
         final SimMatrixClassifier allstateModel,
         final Map<String, Double> IDFScoreTable,
         final Set<String> ignoreWordsSet, final WordVectorAligner wordvec,
         final Set<String> featureSet) {
      final List<Triple<WEAQuestion, List<String>, List<Double>>> allResults = new ArrayList<Triple<WEAQuestion, List<String>, List<Double>>>(
            queries.size());

      final Semaphore semaphore = new Semaphore(1);
      // Each task covers a contiguous slice of batchSize questions, capped at the list end; if
      // upperBound gives 4 for 10 questions over 3 threads, slices are [0,4), [4,8) and [8,10).
      final int batchSize = NumUtils.upperBound((float) queries.size()
            / numThreads);
      WorkQueue wq = new WorkQueue(numThreads);
      for (int i = 0; i < numThreads; i++) {
         final int start = i * batchSize;
         // With more threads than slices, later starts fall at or past the end and no task is
         // queued for them.
         if (start >= queries.size()) {
            continue;
         }
         int end = start + batchSize;
         if (end > queries.size()) {
            end = queries.size();
         }
         final int fend = end;
         wq.execute(new Runnable() {

            @Override
            public void run() {
               // Results go to a task-local list first, so the lock is taken once per batch rather
               // than once per question.
               List<Triple<WEAQuestion, List<String>, List<Double>>> batchResults = new ArrayList<Triple<WEAQuestion, List<String>, List<Double>>>(
                     batchSize);
               for (int k = start; k < fend; k++) {
                  WEAQuestion curQuestion = queries.get(k);
                  SimMatrixClassifier model = null;
                  String domain = curQuestion.getDomain();
                  // Domains match exact lowercase strings; any other value, such as "USAA", throws
                  // a RuntimeException inside that task.
                  if (domain.equals("usaa")) {
                     model = usaaModel;
                  } else if (domain.equals("jewel")) {
                     model = jewelModel;
                  } else if (domain.equals("allstate")) {
                     model = allstateModel;
                  } else {
                     throw new RuntimeException("Unsupport domain: " + domain);
                  }
                  Pair<List<String>, List<Double>> curResults = model
                        .classifyOneQuestion(curQuestion, IDFScoreTable,
                                             ignoreWordsSet, wordvec,
                                             featureSet);
                  batchResults.add(new Triple<WEAQuestion, List<String>, List<Double>>(
                        curQuestion, curResults.getFirst(), curResults
                              .getSecond()));
               }

               try {
                  // ArrayList does no locking of its own, so the single permit keeps two tasks
                  // from running addAll at the same time.
                  semaphore.acquire();
               } catch (InterruptedException e1) {
                  e1.printStackTrace();
               }
               allResults.addAll(batchResults);
               semaphore.release();
            }
         });
      }
      wq.finishWork();

      // allResults is read by the caller only after finishWork returns.
      return allResults;
   }

   /**
    * Prints top-1 accuracy per domain with its counts and returns the overall percentage; an empty
    * list gives NaN. A question whose label list is null or empty counts in the total but never as
    * correct. Example: a domain with 10 questions and 7 hits prints 70.0, 10.0 and 7.0.
    */
   public static double evaluate(
         List<Triple<WEAQuestion, List<String>, List<Double>>> triples) {
      Counter<String> totalCounter = new Counter<String>();
      Counter<String> correctCounter = new Counter<String>();
      int total = triples.size();
      int correct = 0;
      for (Triple<WEAQuestion, List<String>, List<Double>> triple : triples) {
         WEAQuestion query = triple.getFirst();
         String domain = query.getDomain();
         totalCounter.add(domain);
         if (triple.getSecond() != null && !triple.getSecond().isEmpty()) {
            String bestLabel = triple.getSecond().get(0);
            // A question may list several PAUTIDs; a hit needs only the first label to be any one
            // of them.
            if (query.getPAUTIDs().contains(bestLabel)) {
               correctCounter.add(domain);
               correct++;
            }
         }
      }

      for (String domain : totalCounter.keySet()) {
         double domainTotal = totalCounter.getCount(domain);
         double domainCorrect = correctCounter.getCount(domain);
         double domainAccuracy = domainCorrect / domainTotal * 100;
         System.out.println(domain + " Accuracy:\t" + domainAccuracy + "\t"
               + domainTotal + "\t" + domainCorrect);
      }
      double Accuracy = (double) correct / total * 100;
      System.out.println("Average Accuracy:\t" + Accuracy + "\t" + total + "\t"
            + correct);
      return Accuracy;
   }

   /**
    * Option fields filled by args4j in main; the three model paths have no default.
    */
   @Option(name = "-numThreads")
   int numThreads = 0;
   @Option(name = "-idf")
   String idfPath = "/nls/p/1193/ws/ws/watson/wea_data/competition4/preprocessed/IDF/combine.idf";
   @Option(name = "-wordvec")
   String wordvecPath = "/5mb/d/bolt-zh/user1/1193/ws/watson/wea_data/competition4/preprocessed/word2vec/WEA_english_vectors_300.bin";
   @Option(name = "-wordvecType")
   String wordvecType = "word2vec";
   @Option(name = "-stop")
   String funtionalWordPath = "/nls/p/1193/ws/ws/watson/wea_data/common/en.spont";
   @Option(name = "-dev")
   String devPath = "/5mb/d/bolt-zh/user1/1193/ws/watson/wea_data/competition4/preprocessed/search/data/dev1.question.dependency.xml";
   /**
    * Colon-separated feature names; main splits them into a TreeSet, which drops duplicates, and
    * passes that set to every classification.
    */
   @Option(name = "-featureType")
   String featureType = "forwardword:reverseword:binarydep:sibling:grandchild:bigram:trigram:fourgram:extra";
   @Option(name = "-usaaModel")
   String usaaModelPath;
   @Option(name = "-jewelModel")
   String jewelModelPath;
   @Option(name = "-allstateModel")
   String allstateModelPath;

   /**
    * Only the exact value "eval" runs evaluate; any other mode still ranks every question but
    * prints no accuracy.
    */
   @Option(name = "-mode")
   String mode = "eval";
   @Option(name = "-top")
   int topK = 5;
   @Option(name = "-out")
   String outPath;

   /**
    * Parses options, prints the process name, arguments and current time, then loads every
    * resource before ranking. A parse error prints the stack trace and usage and exits with status
    * -1.
    */
   public static void main(String[] args) throws IOException,
         ClassNotFoundException {
      QAClassifySystemForCompetition4 options = new QAClassifySystemForCompetition4();

      CmdLineParser cmdParser = new CmdLineParser(options);
      try {
         cmdParser.parseArgument(args);
      } catch (CmdLineException e) {
         e.printStackTrace();
         System.out
               .println("---------------QA Classify System For Competition #4---------------");
         System.out.println("Usages:");
         cmdParser.printUsage(System.out);
         System.out
               .println("----------------------------------------------------------------------");
         System.exit(-1);
      }

      // print debug info
      String name = ManagementFactory.getRuntimeMXBean().getName();
      System.out.println(name);
      for (int i = 0; i < args.length; i++)
         System.out.print(args[i] + " ");
      System.out.println();

      Date date = new Date();
      String dateTime = String.format("Current Date/Time : %tc", date);
      System.out.println(dateTime);

      // configure the # of jobs
      if (options.numThreads <= 0) {
         options.numThreads = Runtime.getRuntime().availableProcessors();
      }
      // A -numThreads value above zero reaches rank as given; otherwise the processor count is used.
      System.out.println("Current available processors: " + options.numThreads);

      Set<String> featureSet = new TreeSet<String>();
      // For the default string this gives nine feature names.
      String[] tmps = options.featureType.split(":");
      for (String f : tmps) {
         featureSet.add(f);
      }

      // load IDF scores
      System.out.print("Building word IDF table ... ");
      // The IDF table, word vectors and stop-word set are loaded once here and handed to every
      // ranking task.
      Map<String, Double> IDFScoreTable = ExternalResourceReader
            .readIDFTable(options.idfPath);
      System.out.println("DONE!");

      // load word vector
      System.out.print("Loading word vector ... ");
      WordVectorAligner wordvec = new WordVectorAligner(options.wordvecPath,
                                                        options.wordvecType);
      System.out.println("DONE!");

      Set<String> ignoreWordsSet = ExternalResourceReader
            .readStopWordsSet(options.funtionalWordPath);

      // load test/dev set
      System.out.print("Reading test questions ... ");
      List<WEAQuestion> devQuestions = NewXmlIOUtils2SupportDependency
            .readWEAQuestionsFromXMLFile(options.devPath);
      System.out.println("devQuestion Size is: " + devQuestions.size());

      // load model
      System.out.print("Loading model from " + options.usaaModelPath + " ... ");
      // readObjFile's result is cast to SimMatrixClassifier, so a file holding another type fails
      // with ClassCastException.
      SimMatrixClassifier usaaModel = (SimMatrixClassifier) IOUtils
            .readObjFile(options.usaaModelPath);
      System.out.println("DONE!");

      System.out.print("Loading model from " + options.jewelModelPath
            + " ... ");
      SimMatrixClassifier jewelModel = (SimMatrixClassifier) IOUtils
            .readObjFile(options.jewelModelPath);
      System.out.println("DONE!");

      System.out.print("Loading model from " + options.allstateModelPath
            + " ... ");
      SimMatrixClassifier allstateModel = (SimMatrixClassifier) IOUtils
            .readObjFile(options.allstateModelPath);
      System.out.println("DONE!");

      if (options.topK <= 0) {
         options.topK = Integer.MAX_VALUE;
      }

      System.out.print("Ranking ... ");
      List<Triple<WEAQuestion, List<String>, List<Double>>> triples = rank(devQuestions,
                                                                           options.numThreads,
                                                                           usaaModel,
                                                                           jewelModel,
                                                                           allstateModel,
                                                                           IDFScoreTable,
                                                                           ignoreWordsSet,
                                                                           wordvec,
                                                                           featureSet);

      System.out.println("DONE!");

      if (options.mode.equals("eval")) {
         evaluate(triples);
      }

      System.out.println("DONE!");
   }

}
