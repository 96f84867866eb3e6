/*
 * Parses command-line options with args4j into an instance of this class, logs the JVM name, the
 * arguments and the time, and runs a training pipeline only when the mode starts with "train". The
 * pipeline loads an IDF table, word vectors and a stop-word set, reads the train and dev question
 * files, and turns each sentence into an embedding matrix through SentenceMatrix.fillMatrix. It
 * then trains a SentenceCluster by the method the mode names and serializes the cluster to the
 * model path. The option fields are the only state, and main reads them once, in that order.
 */
package renviza.watson.senenceClassification;

import org.kohsuke.args4j.CmdLineException;
import org.kohsuke.args4j.CmdLineParser;
import org.kohsuke.args4j.Option;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import renviza.util.IOUtils;
import renviza.watson.WordVectorAligner;
import renviza.watson.wea.common.ExternalResourceReader;

/**
 * Command line entry point that builds sentence matrices from word embeddings
 * and trains a sentence cluster model (siamese or rank based).
 */
public class SentenceClusterToolkit {
  // Configurations
  @Option(name = "-mode")
  String mode =
      "train-siamesis";
  /**
   * Train and dev files are both read as XML question files and filtered by -domain when it is
   * set.
   */
  @Option(name = "-train")
  String trainPath =
       "/5mb/d/bolt-zh/exampleuser/1193/ws/watson/wea_data/competition4/preprocessed/search/data/train.question.dependency.xml";
  @Option(name = "-dev")
  String devPath =
       "/5mb/d/bolt-zh/exampleuser/1193/ws/watson/wea_data/competition4/preprocessed/search/data/dev.question.dependency.xml";
  /**
   * Zero or a negative value makes main use the processor count; the value also sets how many
   * slices fillMatrix splits each set into.
   */
  @Option(name = "-numThreads")
  public int numThreads = 0;
  /**
   * alpha and beta go unchanged to whichever training method the mode selects.
   */
  @Option(name = "-alpha")
  public double alpha = 0.1;
  @Option(name = "-beta")
  public double beta = 0.0;
  @Option(name = "-Iter")
  public int iterations = 20;
  /**
   * Destination of the serialized SentenceCluster, written by IOUtils.writeObjFile after training.
   */
  @Option(name = "-model")
  String modelPath =
      "/nls/p/1193/ws/ws/watson/wea_data/competition4/preprocessed/search/CNN/model.gz";
  @Option(name = "-idf")
  String idfPath = 
      "/nls/p/1193/ws/ws/watson/wea_data/competition4/preprocessed/IDF/combine.idf";
  @Option(name = "-wordvec")
  String wordvecPath =
      "/5mb/d/bolt-zh/exampleuser/1193/ws/watson/wea_data/competition4/preprocessed/word2vec/WEA_english_vectors_300.bin";
  /**
   * Passed together with -wordvec to the WordVectorAligner constructor.
   */
  @Option(name="-wordvecType")
  String wordvecType = "word2vec";
  @Option(name="-stop")
  String funtionalWordPath = 
      "/nls/p/1193/ws/ws/watson/wea_data/common/en.spont";
  /**
   * Lower bound on the rows of each sentence matrix; buildSentenceMap pads shorter sentences with
   * zero rows.
   */
  @Option(name="-miniLen")
  public int minimumLength = 8;
  /**
   * When true, each word row is scaled by that word's share of the sentence's total IDF.
   */
  @Option(name="-isWeights")
  boolean isWeights = false;
  /**
   * Null keeps questions of every domain; otherwise only questions whose domain equals it exactly
   * are kept.
   */
  @Option(name="-domain")
  String domain = null;
  /**
   * Passed to the SentenceCluster constructor; it is separate from the word-vector width, which
   * comes from the loaded vectors.
   */
  @Option(name="-dim")
  int dimension = 50;

  public static void main(String[] args) throws IOException, ClassNotFoundException {
    SentenceClusterToolkit options = new SentenceClusterToolkit();
    CmdLineParser cmdParser = new CmdLineParser(options);
    try {
      // On a parse failure the stack trace and usage are printed and the JVM exits with status -1,
      // so later code always sees parsed options.
      cmdParser.parseArgument(args);
    } catch (CmdLineException e) {
      e.printStackTrace();
      System.out.println("---------------Sentence Cluster Tookit---------------");
      System.out.println("Usages:");
      cmdParser.printUsage(System.out);
      System.out.println("----------------------------------------------------------------------");
      System.exit(-1);
    }
    // The RuntimeMXBean name identifies the running JVM in the log.
    String name = ManagementFactory.getRuntimeMXBean().getName();
    System.out.println(name);
    for (int i = 0; i < args.length; i++)
      System.out.print(args[i] + " ");
    System.out.println();

    Date date = new Date();
    String str = String.format("Current Date/Time : %tc", date);
    System.out.println(str);

    // A -numThreads value above zero is used as given; otherwise the processor count is used.
    if (options.numThreads <= 0)
      options.numThreads = Runtime.getRuntime().availableProcessors();
    System.out
        .println("Current available processors: " + options.numThreads);
    // Any mode not starting with "train" skips all loading and only prints the final DONE.
    if (options.mode.startsWith("train")) {
      System.out.print("Building word IDF table ... ");
      Map<String, Double> IDFScoreTable =
          ExternalResourceReader.readIDFTable(options.idfPath);
      System.out.println("DONE!");
      System.out.print("Loading word vector ... ");
      WordVectorAligner wordvec =
          new WordVectorAligner(options.wordvecPath, options.wordvecType);
      System.out.println("DONE!");
      Set<String> ignoreWordsSet =
          ExternalResourceReader.readStopWordsSet(options.funtionalWordPath);
      System.out.print("Building model ... ");
      SentenceCluster cluster = new SentenceCluster(options.dimension);
      System.out.println("DONE!");
      System.out.print("Build training set ... ");
      List<SentenceMatrix> trainSentences =
          SentenceMatrix.readSentencesFromXMLFile(options.trainPath, options.domain);
      // fillMatrix stores each matrix on its own SentenceMatrix in place, so the same lists are
      // later passed to training.
      SentenceMatrix.fillMatrix(trainSentences, options.numThreads, IDFScoreTable,
          ignoreWordsSet, wordvec, options.isWeights, options.minimumLength);
      System.out.println("DONE!");
      System.out.print("Build dev set ... ");
      List<SentenceMatrix> devSentences =
          SentenceMatrix.readSentencesFromXMLFile(options.devPath, options.domain);
      SentenceMatrix.fillMatrix(devSentences, options.numThreads, IDFScoreTable,
          ignoreWordsSet, wordvec, options.isWeights, options.minimumLength);
      System.out.println("DONE!");
      // The method is chosen by exact match, so a mode such as "train-x" still loads both sets and
      // writes a cluster that was never trained.
      if (options.mode.equals("train-siamesis")) {
        System.out.println("=================siamese training=================");
        cluster.siameseTraining(trainSentences, devSentences, options.iterations, 5,
            options.numThreads, options.alpha, options.beta);
      } else if (options.mode.equals("train-rank")) {
        System.out.println("=================train by rank=================");
        cluster.trainByRank(trainSentences, devSentences, options.iterations, 5,
            options.numThreads, options.alpha, options.beta);
      }
      System.out.print("Writing model to " + options.modelPath + "...");
      IOUtils.writeObjFile(options.modelPath, cluster);
      System.out.println("DONE!");
    }
    System.out.println("DONE!");
  }
}
