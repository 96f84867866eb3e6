/*
 * Ranks similar training questions, and optionally sentence-window passages cut from PAU contents,
 * for each dev question of one domain, using a serialized OnlyConsiderQuestions model. main parses
 * args4j options into an instance and loads the IDF table, word vectors and stop words. Unless
 * -noPassage is set, it builds passage candidates in parallel through generateAllPAUQuestions,
 * then reads the train and dev question files. In "assign" mode it copies the top-ranked training
 * question's PAUTIDs onto each dev question. Otherwise it writes a tab-separated text report plus
 * an XML tree of scores, relevance labels, alignments and feature vectors, which
 * readQuestionsAndSimilarSentencesFromXMLFile reads back.
 */
package renviza.watson.wea.competition4.preprocess;

import org.kohsuke.args4j.CmdLineException;
import org.kohsuke.args4j.CmdLineParser;
import org.kohsuke.args4j.Option;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.Semaphore;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;
import org.xml.sax.SAXException;

import renviza.datastructure.Pair;
import renviza.datastructure.Triple;
import renviza.threads.WorkQueue;
import renviza.util.IOUtils;
import renviza.util.NumUtils;
import renviza.util.StrUtils;
import renviza.watson.WordVectorAligner;
import renviza.watson.wea.common.ExternalResourceReader;
import renviza.watson.wea.common.NewXmlIOUtils2SupportDependency;
import renviza.watson.wea.common.OnlyConsiderQuestions;
import renviza.watson.wea.common.WEAPAU;
import renviza.watson.wea.common.WEAQuestion;
import renviza.watson.wea.common.sharefile.AlignmentItem;

/**
 * Instance fields are filled by args4j from the command line in main; the static methods do the
 * work and take everything they need as parameters.
 */
public class GenerateSimilarSentenceBasedOnQASystem {
  /**
   * Written in place of each newline in the questionText and questionDependency elements, and
   * turned back into newlines by readQuestionFromXMLFile, so the writer and the reader must use
   * the same value for multi-sentence text to round-trip.
   */
  public static String sentenceDelimiter = " <sentDelimiter> ";
  /**
   * Only the value "assign" switches main to PAUTID assignment; any other value, including the
   * default, produces the text and XML rank output.
   */
  @Option(name = "-mode")
  String mode = "outputxml";
  /**
   * Dev questions whose domain differs from this are skipped in both modes, and passage questions
   * built from PAUs are tagged with it.
   */
  @Option(name = "-domain")
  String domain = "wow_es";
  /**
   * Number of consecutive sentences joined into one passage candidate;
   * buildQuestionsBasedOnePAUContent lowers it for PAUs with fewer sentences.
   */
  @Option(name = "-window")
  int windowSize = 5;
  /**
   * A value of zero or below is replaced in main by the processor count, which then sets both the
   * batch count for passage generation and the thread count passed to rank.
   */
  @Option(name = "-numThreads")
  int numThreads = 0;
  
  @Option(name = "-model")
  String modelPath = "/nls/p/1193/ws/ws/watson/wea_data/competition5/preprocessed/search/CNN/model.onlyQuestion.gz";
  @Option(name = "-idf")
  String idfPath = "/nls/p/1193/ws/ws/watson/wea_data/competition5/preprocessed/IDF/combine.idf";
  @Option(name = "-wordvec")
  String wordvecPath = "/nls/p/1193/ws/ws/watson/wea_data/competition5/preprocessed/word2vec/WEA_spanish_vectors_300.bin";
  @Option(name = "-wordvecType")
  String wordvecType = "word2vec";
  @Option(name = "-stop")
  String stopWordPath = "/nls/p/1193/ws/ws/watson/wea_data/competition5/preprocessed/IDF/es-es_en-us.es-es.spont";
  /**
   * When true, no PAUs are read, PAUQuestions stays null and no relevantPassages elements are
   * written.
   */
  @Option(name = "-noPassage")
  boolean noPassage = false;

  @Option(name = "-train")
  String trainPath = "/5mb/d/bolt-zh/jdoe/1193/ws/watson/wea_data/competition5/preprocessed/search/data/train.question.dependency.xml";

  @Option(name = "-dev")
  String devPath = "/5mb/d/bolt-zh/jdoe/1193/ws/watson/wea_data/competition5/preprocessed/search/data/dev.question.dependency.xml";
  
  @Option(name = "-pauTitle")
  String pauTitlePath;
  @Option(name = "-out")
  String outPath;

  /**
   * Passed to every rank call in main; calSimilarSentences always passes true instead.
   */
  @Option(name = "-allowExactMatch")
  boolean allowExactMatch = false;

  /**
   * The cutoff test is "i > topK", so ranks 0 through topK inclusive, topK + 1 candidates, are
   * always written.
   */
  @Option(name = "-top")
  public int topK = 20;

  /**
   * When true, candidates ranked past topK are still written if they are relevant to the query;
   * when false, output stops after rank topK.
   */
  @Option(name = "-constraint")
  boolean isConstraint = false;
  /**
   * Colon-separated list that main splits into the featureSet given to both rank and
   * extractFeatureVector.
   */
  @Option(name = "-featureType")
  String featureType = "forwardword:reverseword:binarydep:sibling:grandchild:bigram:trigram:fourgram";

  /**
   * Read together with PAUDepPath by readPAUsFromRawFile to build the PAU map.
   */
  @Option(name = "-PAUTok")
   String PAUTokPath = "/nls/p/1193/ws/ws/watson/wea_data/competition5/preprocessed/tok/original.PAUs.tok";
   @Option(name = "-PAUDep")
   String PAUDepPath = "/nls/p/1193/ws/ws/watson/wea_data/competition5/preprocessed/srparse/original.PAUs.srparse.gz.dep";

  /**
   * Split a PAU content to a list of consecutive sentences
   * 
   * @param pau
   * @param domain
   * @param windowSize
   * @return
   */
  public static List<WEAQuestion> buildQuestionsBasedOnePAUContent(WEAPAU pau, String domain,
      int windowSize) {
    List<WEAQuestion> questions = new ArrayList<WEAQuestion>();
    // A null PAU or null or empty content yields an empty list, so callers can pass a map lookup
    // that found nothing.
    if (pau == null || pau.getContent() == null || pau.getContent().equals("")) {
      return questions;
    } else {
      String pauContent = pau.getContent();
      // Both the content and its dependency text are re-split on newlines, so sentence i of the
      // content pairs with parse line i of the dependency.
      pauContent = StrUtils.replacePatterns(pauContent,
          NewXmlIOUtils2SupportDependency.sentenceDelimiter, "\n");

      String pauContentDependency = pau.getContentDependency();
      pauContentDependency = StrUtils.replacePatterns(pauContentDependency,
          NewXmlIOUtils2SupportDependency.sentenceDelimiter, "\n");

      String[] sentences = pauContent.split("\n");
      String[] dependencies = pauContentDependency.split("\n");

      // A PAU with more than 500 sentences produces no candidates at all.
      if (sentences.length > 500) {
        return questions;
      }

      // Mismatched sentence and parse counts would pair windows with the wrong trees, so such a
      // PAU yields no questions.
      if (sentences.length != dependencies.length) {
        return questions;
      }

      // With 3 sentences and window 5, the window becomes 3 and the whole PAU forms a single
      // question.
      if (windowSize > sentences.length)
        windowSize = sentences.length;

      // Slides one sentence at a time, giving n - w + 1 windows; with 7 sentences and window 5,
      // windows start at 0, 1 and 2 and cover sentences 0-4, 1-5 and 2-6.
      for (int i = 0; i < sentences.length - windowSize + 1; ++i) {
        String curSentence = null;
        String curDependency = null;

        for (int k = 0; k < windowSize; ++k) {
          if (k == 0) {
            curSentence = sentences[i + k];
            curDependency = dependencies[i + k];
          } else {
            curSentence += "\n" + sentences[i + k];
            curDependency += "\n" + dependencies[i + k];
          }
        }

        // Every window gets lineNum "-1" and QID "from-" plus the PAU's id; the PAU id fills the
        // PAUTIDs argument, so relevance checks can link the window to its source PAU.
        WEAQuestion question = new WEAQuestion("-1", "from-" + pau.getPAUTID(), curSentence,
            domain, pau.getPAUTID(), curDependency);
        // Duplicates are detected with WEAQuestion's equality, so repeated identical windows in
        // one PAU are kept once; the check is a linear scan per window.
        if (!questions.contains(question))
          questions.add(question);
      }
    }

    return questions;
  }

  /**
   * Split all PAUs into sentence-window questions, in parallel
   * 
   * @param PAUs
   * @param domain
   * @param windowSize
   * @param numThreads
   * 
   * @return
   */
  public static List<WEAQuestion> generateAllPAUQuestions(Map<String, WEAPAU> PAUs, String domain,
      int windowSize, int numThreads) {
    // Copies the map values into a list so each task can work on an index range.
    List<WEAPAU> paus = new ArrayList<WEAPAU>(PAUs.size());
    for (String PAUTID : PAUs.keySet()) {
      paus.add(PAUs.get(PAUTID));
    }
    final List<WEAQuestion> allQuestions = new ArrayList<WEAQuestion>();
    final Semaphore semaphore = new Semaphore(1);
    // Each task takes a contiguous block of batchSize PAUs; if the quotient rounds up, 10 PAUs
    // over 4 threads give batches [0,3), [3,6), [6,9) and [9,10).
    int batchSize = NumUtils.upperBound((float) paus.size() / numThreads);
    WorkQueue wq = new WorkQueue(numThreads);
    for (int i = 0; i < numThreads; ++i) {
      final int start = i * batchSize;
      // A block starting exactly at the list size runs with an empty range; only starts beyond the
      // size are skipped.
      if (start > paus.size())
        continue;
      int end = start + batchSize;
      if (end > paus.size())
        end = paus.size();
      final int fend = end;
      // Each task fills its own local list and touches the shared allQuestions only while holding
      // the single-permit semaphore, so the list sees one addAll at a time; batch order in the
      // result follows task completion order.
      wq.execute(new Runnable() {
        public void run() {
          List<WEAQuestion> questions = new ArrayList<WEAQuestion>();
          for (int k = start; k < fend; ++k) {
            WEAPAU curPAU = paus.get(k);
            List<WEAQuestion> curQuestions = GenerateSimilarSentenceBasedOnQASystem
                .buildQuestionsBasedOnePAUContent(curPAU, domain, windowSize);
            questions.addAll(curQuestions);
          }
          try {
            semaphore.acquire();
          } catch (InterruptedException e1) {
            e1.printStackTrace();
          }
          allQuestions.addAll(questions);
          semaphore.release();
        }
      });
    }
    // allQuestions is read only after finishWork is called on the queue.
    wq.finishWork();

    return allQuestions;
  }

  /**
   * Candidates are windows from each PAU listed on the query; an id missing from the map yields no
   * windows, because buildQuestionsBasedOnePAUContent returns empty for null. The model's ranked
   * candidates and scores are returned as is.
   */
  public static Pair<List<WEAQuestion>, List<Double>> calSimilarSentences(WEAQuestion query, Map<String, WEAPAU> paus,
      OnlyConsiderQuestions qaModel, Map<String, Double> IDFScoreTable,
      Set<String> ignoreWordsSet, WordVectorAligner wordvec, int numThreads,
      int windowSize, Set<String> featureSet) {
    List<WEAQuestion> candidates = new ArrayList<WEAQuestion>();
    for (String PAUTID : query.getPAUTIDs()) {
      candidates.addAll(GenerateSimilarSentenceBasedOnQASystem.buildQuestionsBasedOnePAUContent(paus.get(PAUTID),
          query.getDomain(), windowSize));
    }

    Pair<List<WEAQuestion>, List<Double>> results = qaModel.rank(query, candidates,
        IDFScoreTable, ignoreWordsSet, wordvec, numThreads, true, featureSet, null);
    return results;
  }

  /**
   * A null or empty list adds nothing, so the element simply lacks that alignment child; otherwise
   * AlignmentItem writes the list under the given label.
   */
  public static void writeOutAnnoations(List<String> annotations, Element element, String label) {
    if (annotations == null || annotations.isEmpty())
      return;
    AlignmentItem alignments = new AlignmentItem(annotations);
    alignments.dumpToXMLNode(element, label);
  }

  /**
   * Children are added in a fixed order: isRelevant and score (only when isRelevant is non-null),
   * QID, lineNum, questionText, domain, then PAUTIDs and questionDependency when present. Passing
   * null for isRelevant, as main does for input questions, leaves out the score too.
   */
  public static void writeOutQuestionToXMLFile(WEAQuestion question, Element questionElement,
      double score, String isRelevant) {
    if (isRelevant != null) {
      Element relevantElement = questionElement.addElement("isRelevant");
      relevantElement.setText(isRelevant);
      Element ScoreElement = questionElement.addElement("score");
      ScoreElement.setText(score + "");
    }

    Element QIDElement = questionElement.addElement("QID");
    QIDElement.setText(question.getQID());
    Element lineNumElement = questionElement.addElement("lineNum");
    lineNumElement.setText(question.getLineNum() + "");
    
    String questionText = question.getQuestionText();
    questionText = StrUtils.replacePatterns(questionText, "\n", sentenceDelimiter);
    Element questionTextElement = questionElement.addElement("questionText");
    questionTextElement.setText(questionText);

    Element domainElement = questionElement.addElement("domain");
    domainElement.setText(question.getDomain());

    List<String> PAUTIDs = question.getPAUTIDs();
    if (PAUTIDs != null) {
      Element PAUTIDsElement = questionElement.addElement("PAUTIDs");
      // Stored as the list's toString form, for example "[a, b]", and readQuestionFromXMLFile
      // passes that string back to the WEAQuestion constructor.
      PAUTIDsElement.setText(question.getPAUTIDs().toString());
    }

    String dependencyTree = question.getDependencyTree();
    if (dependencyTree != null) {
      dependencyTree = StrUtils.replacePatterns(dependencyTree, "\n", sentenceDelimiter);
      Element questionDependencyElement = questionElement.addElement("questionDependency");
      questionDependencyElement.setText(dependencyTree);
    }
  }

  /**
   * Reverses writeOutQuestionToXMLFile: the delimiter goes back to newlines, and isRelevant and
   * score are not read back.
   */
  private static WEAQuestion readQuestionFromXMLFile(Element questionElement) {
    String lineNum = questionElement.elementText("lineNum");
    String QID = questionElement.elementText("QID");
    
    String questionText = questionElement.elementText("questionText");
    questionText = StrUtils.replacePatterns(questionText, sentenceDelimiter, "\n");
    String domain = questionElement.elementText("domain");
    String PAUTIDs = questionElement.elementText("PAUTIDs");

    String questionDependency = questionElement.elementText("questionDependency");
    questionDependency = StrUtils.replacePatterns(questionDependency, sentenceDelimiter, "\n");

    WEAQuestion question = new WEAQuestion(lineNum, QID, questionText, domain, PAUTIDs, questionDependency);
    return question;
  }

  /**
   * Same parse as readQuestionsAndSimilarSentencesFromXMLFile, but keeps only each input question
   * and its relevant questions, dropping the passages.
   */
  public static List<Pair<WEAQuestion, List<WEAQuestion>>> readQuestionAndSimilarQuestionsFromXMLFile(
      String inpath) throws IOException {
    List<Triple<WEAQuestion, List<WEAQuestion>, List<WEAQuestion>>> result = readQuestionsAndSimilarSentencesFromXMLFile(inpath);
    List<Pair<WEAQuestion, List<WEAQuestion>>> pairs = new ArrayList<Pair<WEAQuestion, List<WEAQuestion>>>(
        result.size());
    for (Triple<WEAQuestion, List<WEAQuestion>, List<WEAQuestion>> triple : result) {
      pairs.add(new Pair<WEAQuestion, List<WEAQuestion>>(triple.getFirst(), triple.getSecond()));
    }
    return pairs;
  }

  /**
   * Only "inputQuestion" children of the root are read. Inside each, only "question" children of
   * relevantQuestions and "passage" children of relevantPassages count. relevantPassages may be
   * absent, as in files written with -noPassage, giving an empty third list; relevantQuestions is
   * dereferenced without a check.
   */
  @SuppressWarnings("unchecked")
  public static List<Triple<WEAQuestion, List<WEAQuestion>, List<WEAQuestion>>> readQuestionsAndSimilarSentencesFromXMLFile(
      String inpath) throws IOException {
    List<Triple<WEAQuestion, List<WEAQuestion>, List<WEAQuestion>>> result = new ArrayList<Triple<WEAQuestion, List<WEAQuestion>, List<WEAQuestion>>>();

    SAXReader reader = new SAXReader();
    // refuse DOCTYPE declarations so no external entities are resolved
    try {
      reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
    } catch (SAXException e) {
      e.printStackTrace();
    }
    Document document = null;
    try {
      document = reader.read(new File(inpath));
    } catch (DocumentException e) {
      // Parse failures surface as IOException with the DocumentException kept as the cause.
      throw new IOException("Failed to parse " + inpath, e);
    }
    Element root = document.getRootElement();
    Iterator<Element> questionIter = root.elementIterator();
    while (questionIter.hasNext()) {
      Element questionElement = questionIter.next();
      if (!questionElement.getName().equals("inputQuestion"))
        continue;

      WEAQuestion question = readQuestionFromXMLFile(questionElement);

      // read relevant questions
      List<WEAQuestion> relevantQuestions = new ArrayList<WEAQuestion>();
      Element relevantQuestionsElement = questionElement.element("relevantQuestions");
      Iterator<Element> relevantQuestionIter = relevantQuestionsElement.elementIterator();
      while (relevantQuestionIter.hasNext()) {
        Element relevantQuestionElement = relevantQuestionIter.next();
        if (!relevantQuestionElement.getName().equals("question"))
          continue;

        WEAQuestion relevantQuestion = readQuestionFromXMLFile(relevantQuestionElement);
        relevantQuestions.add(relevantQuestion);
      }

      List<WEAQuestion> relevantPassages = new ArrayList<WEAQuestion>();
      Element relevantPassagesElement = questionElement.element("relevantPassages");
      if (relevantPassagesElement != null) {
        Iterator<Element> relevantPassageIter = relevantPassagesElement.elementIterator();
        while (relevantPassageIter.hasNext()) {
          Element relevantPassageElement = relevantPassageIter.next();
          if (!relevantPassageElement.getName().equals("passage"))
            continue;
          WEAQuestion relevantPassage = readQuestionFromXMLFile(relevantPassageElement);
          relevantPassages.add(relevantPassage);
        }
      }

      result.add(new Triple<WEAQuestion, List<WEAQuestion>, List<WEAQuestion>>(question,
          relevantQuestions, relevantPassages));
    }

    return result;
  }

  /**
   * Reads one rank XML file and prints, per input question, how many relevant questions and
   * passages it holds, then the number of input questions.
   */
  public static void main1(String[] args) throws IOException, ClassNotFoundException {
    String inpath = "/5mb/d/bolt-zh/jdoe/1193/ws/watson/wea_data/competition4/preprocessed/search/CNN/rank-train.xml";

    List<Triple<WEAQuestion, List<WEAQuestion>, List<WEAQuestion>>> results = GenerateSimilarSentenceBasedOnQASystem
        .readQuestionsAndSimilarSentencesFromXMLFile(inpath);

    for (Triple<WEAQuestion, List<WEAQuestion>, List<WEAQuestion>> triple : results)
      System.out.println(triple.getSecond().size() + "\t" + triple.getThird().size 
      ());

    System.out.println(results.size());
    System.out.println("DONE!");
  }

  public static void main(String[] args) throws IOException, ClassNotFoundException {
    final GenerateSimilarSentenceBasedOnQASystem options = new GenerateSimilarSentenceBasedOnQASystem();
    CmdLineParser cmdParser = new CmdLineParser(options);

    // Unparsable arguments print the error and usage and end the process with status -1.
    try {
      cmdParser.parseArgument(args);
    } catch (CmdLineException e) {
      e.printStackTrace();
      System.out.println("---------------GenerateSimilarSentenceBasedOnQASystem---------------");
      System.out.println("Usages:");
      cmdParser.printUsage(System.out);
      System.out.println("----------------------------------------------------------------------");
      System.exit(-1);
    }

    String name = ManagementFactory.getRuntimeMXBean().getName();
    System.out.println(name);

    for (int i = 0; i < args.length; ++i)
      System.out.print(args[i] + " ");
    System.out.println();

    Date date = new Date();
    String str = String.format("Current Date/Time : %tc", date);
    System.out.println(str);

    // A -numThreads value above zero is used as given; otherwise the processor count is used.
    if (options.numThreads <= 0)
      options.numThreads = Runtime.getRuntime().availableProcessors();
    System.out.println("Current available processors: " + options.numThreads);

    long startTime = System.currentTimeMillis();
    // A TreeSet, so repeated feature names in -featureType collapse into one entry.
    final Set<String> featureSet = new TreeSet<String>();
    String[] tmps = options.featureType.split(":");
    for (String f : tmps)
      featureSet.add(f);

    System.out.print("Building word IDF table ... ");
    Map<String, Double> IDFScoreTable = ExternalResourceReader.readIDFTable(options.idfPath);
    System.out.println("DONE!");
    System.out.print("Loading word vector ... ");
    WordVectorAligner wordvec = new WordVectorAligner(options.wordvecPath, options.wordvecType);
    System.out.println("DONE!");
    Set<String> ignoreWordsSet = ExternalResourceReader.readStopWordsSet(options.stopWordPath);
    List<WEAQuestion> PAUQuestions = null;
    if(!options.noPassage){
      System.out.print("Generating PAU questions ... ");
      Map<String, WEAPAU> PAUs = NewXmlIOUtils2SupportDependency.readPAUsFromRawFile(options.PAUTokPath,
          options.PAUDepPath);
      PAUQuestions = GenerateSimilarSentenceBasedOnQASystem.generateAllPAUQuestions(PAUs, options.domain,
          options.windowSize, options.numThreads);
      System.out.println(PAUQuestions.size() + " DONE!");
    }
    
    List<WEAQuestion> trainQuestions = NewXmlIOUtils2SupportDependency.readWEAQuestionsFromXMLFile(options.trainPath);
    System.out.println("trainQuestion Size is: " + trainQuestions.size());
    // PAU title questions are appended to the training list and are ranked and written exactly
    // like training questions.
    if (options.pauTitlePath != null) {
      List<WEAQuestion> pauTitleQuestions = NewXmlIOUtils2SupportDependency.readWEAQuestionsFromXMLFile(options.pauTitlePath);
      System.out.println("pauTitleQuestion Size is: " + pauTitleQuestions.size());
      trainQuestions.addAll(pauTitleQuestions);
    }

    List<WEAQuestion> devQuestions = NewXmlIOUtils2SupportDependency.readWEAQuestionsFromXMLFile(options.devPath);
    System.out.println("devQuestion Size is: " + devQuestions.size());

    System.out.print("Loading model ... ");
    OnlyConsiderQuestions model = (OnlyConsiderQuestions) IOUtils.readObjFile(options.modelPath);
    System.out.println("DONE!");

    // Each in-domain dev question takes the PAUTIDs of its top-ranked training question, so rank
    // must return at least one candidate. Out-of-domain questions keep their PAUTIDs and are still
    // written; the method then returns before any rank output.
    if (options.mode.equals("assign")) {
      for (int k = 0; k < devQuestions.size(); ++k) {
        if (k % 50 == 0)
          System.out.print(k + " ");
        WEAQuestion query = devQuestions.get(k);

        if (!query.getDomain().equals(options.domain))
          continue;
        Pair<List<WEAQuestion>, List<Double>> results = model.rank(query, trainQuestions,
            IDFScoreTable, ignoreWordsSet, wordvec, options.numThreads, options.allowExactMatch, featureSet, null);
        List<WEAQuestion> candidates = results.getFirst();
        query.setPAUTIDs(candidates.get(0).getPAUTIDs());
      }

      long endTime = System.currentTimeMillis();
      System.out.println("\nTrain Time: " + (endTime - startTime) / 1000.0);
      System.out.println("DONE!");

      System.out.print("Output to " + options.outPath + " ... ");
      NewXmlIOUtils2SupportDependency.outputWEAQuestionsToXMLFile(devQuestions, options.outPath);
      System.out.println("DONE!");
      return;
    }

    // The text report goes to outPath while the XML tree stays in memory and is written to outPath
    // plus ".xml" after the loop.
    BufferedWriter outFile = renviza.util.IOUtils.build_UTF8_OutputStream(options.outPath);

    Document doc = DocumentHelper.createDocument();
    Element root = doc.addElement("RankResults");

    for (int k = 0; k < devQuestions.size(); ++k) {
      if (k % 10 == 0)
        System.out.print(k + " ");
      WEAQuestion query = devQuestions.get(k);

      if (!query.getDomain().equals(options.domain))
        continue;
      outFile.write("input question: " + StrUtils.concatenate(query.getQuestionText()) + "\n");
      outFile.write("domain: " + query.getDomain() + "\n");
      outFile.write("PAUTIDs: " + query.getPAUTIDs() + "\n");

      Element questionElement = root.addElement("inputQuestion");
      // Score -1 and a null isRelevant leave the input question without score and isRelevant
      // elements.
      writeOutQuestionToXMLFile(query, questionElement, -1, null);
      
      // Rank similar questions
      Pair<List<WEAQuestion>, List<Double>> results = model.rank(query, trainQuestions,
          IDFScoreTable, ignoreWordsSet, wordvec, options.numThreads, options.allowExactMatch, featureSet, null);
      List<WEAQuestion> candidates = results.getFirst();
      List<Double> scores = results.getSecond();

      Element relevantQuestionsElement = questionElement.addElement("relevantQuestions");
      for (int i = 0; i < candidates.size(); ++i) {
        WEAQuestion candidate = candidates.get(i);
        double score = scores.get(i);
        // Relevance is computed before the cutoff because constraint mode needs it to decide on
        // candidates past topK.
        String isRelevant = WEAQuestion.isRelevant(query, candidate) ? "1": "0";

        // With topK 20, ranks 0 to 20 are written; at rank 21 the loop ends unless isConstraint is
        // set, and then only relevant candidates are written.
        if (i > options.topK && !options.isConstraint)
          break;
        if (i > options.topK && isRelevant.equals("0"))
          continue;

        outFile.write(isRelevant + "\t" + score + "\t" + candidate.getQID() + "\t"
            + StrUtils.concatenate(candidate.getQuestionText()) + "\t" + candidate.getPAUTIDs()
            + "\n");

        Element relevantQuestionElement = relevantQuestionsElement.addElement("question");
        writeOutQuestionToXMLFile(candidate, relevantQuestionElement, score, isRelevant);
        // getAnnotations must return at least seven lists; positions 0 to 6 map in order to the
        // word, three dependency and three n-gram alignment labels.
        List<List<String>> annotations = OnlyConsiderQuestions.getAnnotations(query, candidate, IDFScoreTable,
            ignoreWordsSet, wordvec);
        writeOutAnnoations(annotations.get(0), relevantQuestionElement, "wordAlignment");
        writeOutAnnoations(annotations.get(1), relevantQuestionElement, "biDepAlignment");
        writeOutAnnoations(annotations.get(2), relevantQuestionElement, "siblingDepAlignment");
        writeOutAnnoations(annotations.get(3), relevantQuestionElement, "grandChildDepAlignment");
        writeOutAnnoations(annotations.get(4), relevantQuestionElement, "biGramAlignment");
        writeOutAnnoations(annotations.get(5), relevantQuestionElement, "triGramAlignment");
        writeOutAnnoations(annotations.get(6), relevantQuestionElement, "fourGramAlignment");

      // Built with the same featureSet used for ranking, so the stored vector matches what the
      // model scored.
      double[] features = OnlyConsiderQuestions.extractFeatureVector(query, candidate,
          IDFScoreTable, ignoreWordsSet, wordvec, featureSet, null);
        Element featuresElement = relevantQuestionElement.addElement("featureVector");
        featuresElement.setText(OnlyConsiderQuestions.array2string(features));
      }
      
      // A blank line ends the question block of each query in the text report.
      outFile.write("\n");

      // Rank similar passages
      if(!options.noPassage){
        // Passages use the same topK and constraint rules as questions; their text lines carry no
        // PAUTIDs column.
        results = model.rank(query, PAUQuestions, IDFScoreTable, ignoreWordsSet, wordvec,
          options.numThreads, options.allowExactMatch, featureSet, null);
      candidates = results.getFirst();
      scores = results.getSecond();

      Element relevantPassagesElement = questionElement.addElement("relevantPassages");
      for (int i = 0; i < candidates.size(); ++i) {
        WEAQuestion candidate = candidates.get(i);
        double score = scores.get(i);
        
        String isRelevant = WEAQuestion.isRelevant(query, candidate) ? "1": "0";
        if (i > options.topK && !options.isConstraint)
          break;
        if (i > options.topK && isRelevant.equals("0"))
          continue;

        outFile.write(isRelevant + "\t" + score + "\t" + candidate.getQID() + "\t"
            + StrUtils.concatenate(candidate.getQuestionText()) + "\n");

        Element relevantPassageElement = relevantPassagesElement.addElement("passage");
        writeOutQuestionToXMLFile(candidate, relevantPassageElement, score, isRelevant);
        List<List<String>> annotations = OnlyConsiderQuestions.getAnnotations(query, candidate, IDFScoreTable,
            ignoreWordsSet, wordvec);
        writeOutAnnoations(annotations.get(0), relevantPassageElement, "wordAlignment");
        writeOutAnnoations(annotations.get(1), relevantPassageElement, "biDepAlignment");
        writeOutAnnoations(annotations.get(2), relevantPassageElement, "siblingDepAlignment");
        writeOutAnnoations(annotations.get(3), relevantPassageElement, "grandChildDepAlignment");
        writeOutAnnoations(annotations.get(4), relevantPassageElement, "biGramAlignment");
        writeOutAnnoations(annotations.get(5), relevantPassageElement, "triGramAlignment");
        writeOutAnnoations(annotations.get(6), relevantPassageElement, "fourGramAlignment");

      double[] features = OnlyConsiderQuestions.extractFeatureVector(query, candidate,
          IDFScoreTable, ignoreWordsSet, wordvec, featureSet, null);
        Element featuresElement = relevantPassageElement.addElement("featureVector");
        featuresElement.setText(OnlyConsiderQuestions.array2string(features));
      }
      // A blank line ends the passage block, so each query's sections stay separated in the text
      // report.
      outFile.write("\n");
      }
    }
    // The text report is closed before the XML file is written, so a failure while writing XML
    // leaves the text report complete.
    outFile.close();

    // The XML is pretty-printed and declared as UTF-8.
    OutputFormat format = OutputFormat.createPrettyPrint();
    format.setEncoding("UTF-8");
    File file = new File(options.outPath + ".xml");
    XMLWriter writer = new XMLWriter(new FileOutputStream(file), format);
    writer.write(doc);
    writer.close();

    // The reported time covers everything since startTime, which is taken before the resources are
    // loaded, so it includes loading, ranking and writing.
    long endTime = System.currentTimeMillis();
    System.out.println("\nTrain Time: " + (endTime - startTime) / 1000.0);
    System.out.println("DONE!");
  }
}
