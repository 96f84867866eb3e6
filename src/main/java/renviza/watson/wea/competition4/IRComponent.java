/*
 * Builds ranked answer candidates for questions from three domain-specific candidate pools, and
 * also splits, merges and measures recall over question files. main parses options into an
 * IRComponent instance and dispatches on -mode. Search mode loads the IDF table, word vectors and
 * stop words, then generateAnswerCandidateForCompetition4 spreads questions over worker threads.
 * Each question goes through Retrieve4OneQuestionTrainOrTest, which calls Retrieve4OneQuestion
 * once for test, or twice (positive then negative) for train. Retrieve4OneQuestion filters, scores
 * and cuts candidates to the k best, attaches feature vectors and alignments, and stores them on
 * the question; questions are then reordered by line number before writing.
 */
package renviza.watson.wea.competition4;

import org.kohsuke.args4j.CmdLineException;
import org.kohsuke.args4j.CmdLineParser;
import org.kohsuke.args4j.Option;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import renviza.datastructure.Pair;
import renviza.datastructure.SortAlgorithm;
import renviza.threads.WorkQueue;
import renviza.util.EnglishTokenizer;
import renviza.util.FileSpliter;
import renviza.util.NumUtils;
import renviza.watson.WordVectorAligner;
import renviza.watson.WordVectorQuestionAnswerRanker;
import renviza.watson.wea.common.ExternalResourceReader;
import renviza.watson.wea.common.WEAAnswerCandidate;
import renviza.watson.wea.common.WEAQuestion;
import renviza.watson.wea.common.WEAQuestionSetReader;

public class IRComponent {

  /**
   * Sums the IDF weight of every answer token that also occurs among the question tokens. Repeated
   * answer tokens count each time, tokens absent from the table add 0, and a null ignore set skips
   * nothing. Example: question "file a claim", answer "file claim claim", idf file=2 and claim=3
   * gives 2+3+3=8.
   */
  public static double scoreSentencePairWithIDFScore(String text1, String text2,
                                                     Map<String, Double> IDFScoreTable,
                                                     Set<String> ignoreWordsSet) {
    List<String> qWords = EnglishTokenizer.tokenize(text1.toLowerCase());
    List<String> aWords = EnglishTokenizer.tokenize(text2.toLowerCase());
    double score = 0;
    for (String aWord : aWords) {
      if (ignoreWordsSet != null && ignoreWordsSet.contains(aWord))
        continue;
      if (qWords.contains(aWord)) {
        double prob = 0;
        if (IDFScoreTable.containsKey(aWord))
          prob = IDFScoreTable.get(aWord);
        score += prob;
      }
    }
    return score;
  }

  /**
   * Fills the question's answer candidates; type must be "train" or "test", anything else throws.
   */
  public static void Retrieve4OneQuestionTrainOrTest(WEAQuestion question,
                                                     List<WEAAnswerCandidate> searchCandidates,
                                                     boolean isAllowExactMatch, int kbest,
                                                     Map<String, Double> IDFScoreTable,
                                                     Set<String> ignoreWordsSet,
                                                     WordVectorAligner wordvec,
                                                     String type) {
    if (type.equals("train")) {
      Retrieve4OneQuestion(question, searchCandidates, isAllowExactMatch, kbest,
                           IDFScoreTable, ignoreWordsSet, wordvec, "positive");
      // Holds the k-best correct candidates from the first pass, because the negative pass
      // replaces the question's candidate list.
      List<WEAAnswerCandidate> kbestPositiveSamples = question.getAnswerCandidates();
      Retrieve4OneQuestion(question, searchCandidates, isAllowExactMatch, kbest,
                           IDFScoreTable, ignoreWordsSet, wordvec, "negative");
      // Result for training is up to kbest incorrect candidates followed by up to kbest correct
      // ones, each already carrying features.
      question.getAnswerCandidates().addAll(kbestPositiveSamples);
    } else if (type.equals("test")) {
      Retrieve4OneQuestion(question, searchCandidates, isAllowExactMatch, kbest,
                           IDFScoreTable, ignoreWordsSet, wordvec, null);
    } else {
      throw new RuntimeException("Unsupported type: " + type);
    }
  }

  /**
   * SampleType null keeps every candidate, "positive" keeps only those whose PAUTID is among the
   * question's correct IDs, "negative" only the others. kbest of -1 keeps all survivors unscored;
   * otherwise the top kbest by score are kept.
   */
  public static void Retrieve4OneQuestion(WEAQuestion question,
                                          List<WEAAnswerCandidate> searchCandidates, // candidate set to search
                                          boolean isAllowExactMatch, int kbest,
                                          Map<String, Double> IDFScoreTable,
                                          Set<String> ignoreWordsSet,
                                          WordVectorAligner wordvec,
                                          String SampleType) {
    List<WEAAnswerCandidate> candidates = new ArrayList<WEAAnswerCandidate>(searchCandidates.size());
    List<Double> scores = new ArrayList<Double>(searchCandidates.size());
    String questionText = question.getQuestionText().toLowerCase();
    List<String> correctPAUTIDs = question.getPAUTIDs();
    for (WEAAnswerCandidate candidate : searchCandidates) {
      String curPAUTID = candidate.getPAUTID();
      // The filter runs per candidate, so an unsupported SampleType throws only when
      // searchCandidates is non-empty.
      if (SampleType != null) {
        if (SampleType.equals("positive")) {
          if (!correctPAUTIDs.contains(curPAUTID))
            continue;
        } else if (SampleType.equals("negative")) {
          if (correctPAUTIDs.contains(curPAUTID))
            continue;
        } else {
          throw new RuntimeException("Unsupported SampleType: " + SampleType);
        }
      }

      String title = candidate.getQuestionText();
      // Unless exact matches are allowed, a candidate whose question text equals this question,
      // ignoring case, is dropped.
      if (!isAllowExactMatch && questionText.equals(title.toLowerCase()))
        continue;
      // A title of "none" means the candidate has no question text, so the PAU title stands in for
      // scoring and alignment.
      if (title.equals("none")) {
        title = candidate.getPAUTitle();
      }
      String content = candidate.getPAUContent();
      String[] sentences = content.split("\n");
      // Candidates whose content has more than 500 newline-separated lines are skipped entirely.
      if (sentences.length > 500)
        continue;
      // Rejoins the lines with single spaces; this flattened text feeds scoring only, the new
      // candidate keeps the original content.
      content = "";
      for (String sentence : sentences) {
        content += " " + sentence;
      }
      content = content.trim();

      double score = 0;
      // With kbest == -1 every score stays 0, so the sort below has nothing to rank by.
      if (kbest != -1) { // scores are only needed for the k-best cut
        String[] qWords = questionText.toLowerCase().split("\\s+");
        String[] tWords = title.toLowerCase().split("\\s+");
        String[] cWords = content.toLowerCase().split("\\s+");
        double alignmentScore = WordVectorQuestionAnswerRanker
                .alignQAPair(qWords, tWords, wordvec, IDFScoreTable, null).getFirst().get(0);
        double alignmentScore2 = WordVectorQuestionAnswerRanker
                .alignQAPair(qWords, cWords, wordvec, IDFScoreTable, ignoreWordsSet).getFirst().get(0);
        // Title match is weighted ten times the content match, and stop words are ignored only for
        // the content. Example: title alignment 0.4 and content alignment 1.5 give 10*0.4+1.5 =
        // 5.5.
        score = 10 * alignmentScore + alignmentScore2;
      }

      // "1" marks a correct PAUTID; in the positive pass this is always "1", in the negative pass
      // always "0".
      String polarity = correctPAUTIDs.contains(curPAUTID) ? "1" : "0";

      // A fresh candidate is built so the shared search pool is never modified; feature vector and
      // alignment start as null and are filled below.
      WEAAnswerCandidate newCandidate = new WEAAnswerCandidate(candidate.getQID(),
                                                               candidate.getQuestionText(),
                                                               candidate.getPAUTID(),
                                                               candidate.getPAUTitle(),
                                                               candidate.getPAUContent(),
                                                               polarity, null, null);

      candidates.add(newCandidate);
      scores.add(score);
    }

    // Reorders candidates in step with their scores, so the kept prefix below is the
    // highest-ranked one.
    SortAlgorithm.BubbleSort(scores, candidates);

    // get kbest
    if (kbest == -1) {
      question.setAnswerCandidates(candidates);
    } else {
      // Takes the first kbest entries, or fewer if fewer candidates survived the filters.
      List<WEAAnswerCandidate> kbestCandidates = new ArrayList<WEAAnswerCandidate>(kbest);
      for (int i = 0; i < kbest && i < candidates.size(); i++) {
        WEAAnswerCandidate candidate = candidates.get(i);
        kbestCandidates.add(candidate);
      }
      question.setAnswerCandidates(kbestCandidates);
    }

    // Features and alignments are computed only for the kept candidates, using the same "none"
    // title fallback as scoring.
    for (WEAAnswerCandidate candidate : question.getAnswerCandidates()) {
      String title = candidate.getQuestionText();
      if (title.equals("none")) {
        title = candidate.getPAUTitle();
      }
      String content = candidate.getPAUContent();
      Pair<String, String> resultPair = AddFeatureVectorForXmlFile
              .alignForOneNode(questionText, title, title, content, wordvec, IDFScoreTable, ignoreWordsSet);
      candidate.setFeatureVector(WEAAnswerCandidate.change2List(resultPair.getFirst()));
      candidate.setAlignment(resultPair.getSecond());
      // Content is blanked after alignment, so written candidates carry no body text.
      candidate.setPAUContent("");
    }

  }

  /**
   * Reads the questions and all three search pools, processes every question in parallel, and
   * writes the questions, sorted by line number, to outPath.
   */
  public static void generateAnswerCandidateForCompetition4(String testQuestionPath,
                                                            String type,
                                                            boolean isAllowExactMatch,
                                                            String USAAPAUPath,
                                                            String JewelPAUPath,
                                                            String AllStatePAUPath,
                                                            Map<String, Double> IDFScoreTable,
                                                            Set<String> ignoreWordsSet,
                                                            WordVectorAligner wordvec,
                                                            int kbest,
                                                            int numThreads,
                                                            String outPath) throws IOException {
    final List<WEAQuestion> testQuestions = WEAQuestion.readQuestionFromXMLFile(testQuestionPath);

    final List<WEAAnswerCandidate> USAASearchCandidates = WEAAnswerCandidate.readSearchCandidatesFromXMLFile(USAAPAUPath);
    final List<WEAAnswerCandidate> JewelSearchCandidates = WEAAnswerCandidate.readSearchCandidatesFromXMLFile(JewelPAUPath);
    final List<WEAAnswerCandidate> AllStateSearchCandidates = WEAAnswerCandidate.readSearchCandidatesFromXMLFile(AllStatePAUPath);

    System.out.println("Start quering ...");
    // Each of numThreads tasks gets a contiguous slice of batchSize questions.
    final int batchSize = renviza.util.NumUtils.upperBound((float) testQuestions.size() / numThreads);
    WorkQueue wq = new WorkQueue(numThreads);
    for (int i = 0; i < numThreads; i++) {
      final int start = i * batchSize;
      int end = start + batchSize;
      // The last slice is clipped to the list end; a slice whose start is at or past the end
      // leaves its task with nothing to do. Example: 10 questions, 8 threads, batch 2 gives tasks
      // 5 to 7 empty slices.
      if (end > testQuestions.size()) {
        end = testQuestions.size();
      }
      final int fend = end;
      wq.execute(new Runnable() {
        public void run() {
          // Each question belongs to exactly one slice, so no two tasks touch the same question;
          // the search pools are only read.
          for (int k = start; k < fend; k++) {
            WEAQuestion curQuestion = testQuestions.get(k);
            List<WEAAnswerCandidate> candidates = null;
            String curDomain = curQuestion.getDomain();
            // The question's domain picks the pool; an unknown domain throws inside the worker
            // task.
            if (curDomain.equals("usaa")) {
              candidates = USAASearchCandidates;
            } else if (curDomain.equals("jewel")) {
              candidates = JewelSearchCandidates;
            } else if (curDomain.equals("allstate")) {
              candidates = AllStateSearchCandidates;
            } else {
              throw new RuntimeException("Unsupported domain: " + curQuestion.getDomain());
            }
            Retrieve4OneQuestionTrainOrTest(curQuestion, candidates, isAllowExactMatch, kbest,
                                            IDFScoreTable, ignoreWordsSet, wordvec, type);
          }
        }
      });
    }
    wq.finishWork();
    System.out.println("End query");

    // Line numbers serve as sort keys so output order follows the input file, whatever order the
    // threads finished in.
    List<Double> ranks = new ArrayList<Double>(testQuestions.size());
    for (WEAQuestion question : testQuestions) {
      double rank = question.getLineNum();
      ranks.add(rank);
    }
    SortAlgorithm.BubbleSort(ranks, testQuestions, false);

    WEAQuestionSetReader.writeToXMLFile(testQuestions, outPath);
  }

  @Option(name = "-test")
  public String testSetPath = "/5mb/d/bolt-zh/jdoe/1193/ws/watson/wea_data/competition4/preprocessed/tok/dev.question.tok";
  /**
   * "train" or "test", passed through to Retrieve4OneQuestionTrainOrTest.
   */
  @Option(name = "-type")
  public String type = "test";
  /**
   * Output path for search mode; it has no default.
   */
  @Option(name = "-out")
  public String outpath = null;
  @Option(name = "-isAllowExactMatch")
  public boolean isAllowExactMatch = false;
  @Option(name = "-usaaPAU")
  public String usaaPAUPath = "/nls/p/1193/ws/ws/watson/wea_data/competition4/IR/search/usaa.searchCandidates.xml";
  @Option(name = "-jewelPAU")
  public String jewelPAUPath = "/nls/p/1193/ws/ws/watson/wea_data/competition4/IR/search/jewel.searchCandidates.xml";
  @Option(name = "-allstatePAU")
  public String allstatePAUPath = "/nls/p/1193/ws/ws/watson/wea_data/competition4/IR/search/allstate.searchCandidates.xml";
  /**
   * Values of 0 or below are replaced by the processor count in main.
   */
  @Option(name = "-numThreads")
  public int numThreads = 0;
  /**
   * Candidates kept per question and per pass; -1 keeps all without scoring.
   */
  @Option(name = "-kbest")
  public int kbest = 50;
  @Option(name = "-idf")
  public String idfPath = "/nls/p/1193/ws/ws/watson/wea_data/competition4/preprocessed/IDF/combine.idf";
  @Option(name = "-wordvec")
  public String wordvecPath = "/nls/p/1193/ws/ws/word2vec/data/download/glove.42B.300d.txt.gz";
  @Option(name = "-stop")
  public String funtionalWordPath = "/nls/p/1193/ws/ws/watson/wea_data/common/en.spont";
  /**
   * One of "search", "split", "combine" or "recall"; any other value does nothing but print DONE.
   */
  @Option(name = "-mode")
  public String mode = "search";
  /**
   * Number of parts written by split mode and read back by combine mode.
   */
  @Option(name = "-fold")
  public int fold = 10;
  /**
   * Split writes prefix.0 up to prefix.(fold-1), combine reads those files and writes prefix
   * itself, and recall reads prefix.
   */
  @Option(name = "-prefix")
  public String prefix = null;

  public static void main(String[] args) throws IOException {
    IRComponent options = new IRComponent();
    CmdLineParser cmdParser = new CmdLineParser(options);
    try {
      // A parse failure prints the stack trace and usage, then exits with status -1.
      cmdParser.parseArgument(args);
    } catch (CmdLineException e) {
      e.printStackTrace();
      System.out.println("---------------Information Retrieve Component---------------");
      System.out.println("Usages:");
      cmdParser.printUsage(System.out);
      System.out.println("----------------------------------------------------------------------");
      System.exit(-1);
    }

    if (options.mode.equals("search")) {
      System.out.println("=========" + "search mode" + "=========");
      // A -numThreads value above zero is used as given; otherwise the processor count is used.
      if (options.numThreads <= 0)
        options.numThreads = Runtime.getRuntime().availableProcessors();
      System.out.println("Current available processors: " + options.numThreads);
      System.out.print("Building word IDF table ... ");
      Map<String, Double> IDFScoreTable = ExternalResourceReader.readIDFTable(options.idfPath);
      System.out.println("DONE!");
      System.out.print("Loading word vector ... ");
      WordVectorAligner wordvec = new WordVectorAligner(options.wordvecPath);
      System.out.println("DONE!");
      Set<String> ignoreWordsSet = ExternalResourceReader.readStopWordsSet(options.funtionalWordPath);

      long startTime = System.currentTimeMillis();
      generateAnswerCandidateForCompetition4(options.testSetPath, options.type,
                                             options.isAllowExactMatch,
                                             options.usaaPAUPath, options.jewelPAUPath, options.allstatePAUPath,
                                             IDFScoreTable, ignoreWordsSet, wordvec,
                                             options.kbest, options.numThreads, options.outpath);
      long endTime = System.currentTimeMillis();
      System.out.println("Time: " + (endTime - startTime) / 1000.0);
    } else if (options.mode.equals("split")) {
      System.out.println("=========" + "split mode" + "=========");
      List<WEAQuestion> testQuestions = WEAQuestion.readQuestionFromXMLFile(options.testSetPath);
      renviza.util.NumUtils.shuffle(testQuestions);
      renviza.util.NumUtils.shuffle(testQuestions);
      renviza.util.NumUtils.shuffle(testQuestions);
      // Assumes split returns at least fold parts, since each index up to fold-1 is written.
      List<List<WEAQuestion>> foldedQuestions = FileSpliter.split(testQuestions, options.fold);
      for (int i = 0; i < options.fold; i++) {
        String outPath = options.prefix + "." + i;
        WEAQuestion.outputToXMLFile(foldedQuestions.get(i), outPath);
      }
    } else if (options.mode.equals("combine")) {
      System.out.println("=========" + "combine mode" + "=========");
      List<WEAQuestion> allQuestions = new ArrayList<WEAQuestion>();
      // Reads the per-fold files in index order; the line-number sort below restores the original
      // question order.
      for (int i = 0; i < options.fold; i++) {
        String inpath = options.prefix + "." + i;
        List<WEAQuestion> QuestionSet = WEAQuestionSetReader.readQuestionsFromXMLFile(inpath);
        allQuestions.addAll(QuestionSet);
      }
      List<Double> ranks = new ArrayList<Double>(allQuestions.size());
      for (WEAQuestion question : allQuestions) {
        double rank = question.getLineNum();
        ranks.add(rank);
      }
      SortAlgorithm.BubbleSort(ranks, allQuestions, false);
      WEAQuestionSetReader.writeToXMLFile(allQuestions, options.prefix);
    } else if (options.mode.equals("recall")) {
      System.out.println("=========" + "calculate recall mode" + "=========");
      List<WEAQuestion> QuestionSet = WEAQuestionSetReader.readQuestionsFromXMLFile(options.prefix);
      int totalQuestion = QuestionSet.size();
      int positiveSample = 0;
      int maxPositiveSample = 0;
      int minPositiveSample = Integer.MAX_VALUE;
      for (WEAQuestion question : QuestionSet) {
        List<String> PAUTIDs = question.getPAUTIDs();
        List<WEAAnswerCandidate> candidates = question.getAnswerCandidates();
        // A question counts as recalled if at least one of its candidates has a correct PAUTID.
        boolean hasPositive = false;
        int positiveSize = 0;
        for (WEAAnswerCandidate candidate : candidates) {
          String curPAUTID = candidate.getPAUTID();
          if (PAUTIDs.contains(curPAUTID)) {
            hasPositive = true;
            positiveSize++;
          }
        }
        if (hasPositive)  positiveSample++;
        if (positiveSize > maxPositiveSample)
          maxPositiveSample = positiveSize;
        // With an empty question set the minimum stays Integer.MAX_VALUE.
        if (positiveSize < minPositiveSample)
          minPositiveSample = positiveSize;
      }
      System.out.println("totalQuestion: " + totalQuestion);
      System.out.println("Has positive samples: " + positiveSample);
      // Percentage of questions with a hit: 80 of 100 gives 80.0; zero questions gives NaN from
      // the double division.
      System.out.println("Recall: " + (double) positiveSample / (double) totalQuestion * 100);
      System.out.println("Max positive samples for each question: " + maxPositiveSample);
      System.out.println("Min positive samples for each question: " + minPositiveSample);
    }
    System.out.println("DONE!");
  }
}
