/*
 * Holds one question, made of its ID, text, domain and PAUTID labels, together with the embedding
 * matrix built from its words. Questions are read from XML or CSV, optionally filtered by domain,
 * and fillMatrix splits the list into contiguous slices run on a WorkQueue, each slice calling
 * buildSentenceMap to set the matrix field. buildSentenceMap lowercases the text, keeps non-stop
 * words that have vectors and copies their vectors row by row, padding with zero rows and
 * optionally scaling by IDF share. isRelevant counts a pair as related when the domains match and
 * at least one PAUTID is shared. Equality, hashing and ordering all come from the toString text,
 * which leaves out the matrix.
 */
package renviza.watson.senenceClassification;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import renviza.datastructure.SortAlgorithm;
import renviza.threads.WorkQueue;
import renviza.util.IOUtils;
import renviza.util.NumUtils;
import renviza.util.StrUtils;
import renviza.watson.WordVectorAligner;
import renviza.watson.math.DoubleMatrix;
import renviza.watson.wea.common.ExternalResourceReader;
import renviza.watson.wea.common.NewXmlIOUtils2SupportDependency;
import renviza.watson.wea.common.WEAQuestion;
import renviza.watson.wea.competition4.DomainStatistics;

/*
 * map sentence to embedded matrix
 */

public class SentenceMatrix implements Serializable, Comparable<SentenceMatrix> {
  private static final long serialVersionUID = 1L;
  String ID;
  String sentence;
  String domain;
  /**
   * Labels compared by isRelevant; null when the source gave none.
   */
  List<String> PAUTIDs;
  /**
   * Null until fillMatrix or setMatrix assigns it; it takes no part in toString, equals or
   * hashCode.
   */
  DoubleMatrix matrix;

  public SentenceMatrix(String QID, String questionText, String domain,
      List<String> PAUTIDs) {
    this.ID = QID;
    this.sentence = questionText;
    this.domain = domain;
    this.PAUTIDs = PAUTIDs;
  }

  /**
   * Parses one CSV line: item 0 is the domain, item 1 the ID, item 2 the text, and an optional
   * item 3 holds whitespace-separated PAUTIDs, so "P1 P7" gives the fixed-size list [P1, P7].
   */
  public SentenceMatrix(String inString) {
    List<String> items = DomainStatistics.parseOneSample(inString);
    this.domain = items.get(0);
    this.ID = items.get(1);
    this.sentence = items.get(2);
    if (items.size() >= 4) {
      String PAUs = items.get(3).trim();
      if (PAUs != null) {
        this.PAUTIDs = Arrays.asList(PAUs.split("\\s+"));
      }
    }
  }

  /**
   * Carries only text; since its domain and PAUTIDs are null, isRelevant never returns true for
   * it.
   */
  public static SentenceMatrix buildSentenceMatrix(String sentence) {
    return new SentenceMatrix(null, sentence, null, null);
  }

  public String getID() {
    return ID;
  }

  public void setID(String iD) {
    ID = iD;
  }

  public String getSentence() {
    return sentence;
  }

  public void setSentence(String sentence) {
    this.sentence = sentence;
  }

  public String getDomain() {
    return domain;
  }

  public void setDomain(String domain) {
    this.domain = domain;
  }

  public List<String> getPAUTIDs() {
    return PAUTIDs;
  }

  public void setPAUTIDs(List<String> pAUTIDs) {
    PAUTIDs = pAUTIDs;
  }

  public DoubleMatrix getMatrix() {
    return matrix;
  }

  public void setMatrix(DoubleMatrix matrix) {
    this.matrix = matrix;
  }

  @Override
  public int hashCode() {
    // Taken from toString so it agrees with equals; two sentences that differ only in their matrix
    // hash the same.
    return toString().hashCode();
  }

  @Override
  public String toString() {
    String outString = "";
    outString += "domain: " + domain + "\n";
    outString += "QID: " + ID + "\n";
    outString += "question: " + sentence + "\n";
    if (PAUTIDs != null) {
      outString += "PAUTIDs:";
      for (String PAUTID : PAUTIDs) {
        outString += " " + PAUTID;
      }
    }
    return outString;
  }

  @Override
  public boolean equals(Object ob) {
    if (ob == this) return true;
    SentenceMatrix cand = (SentenceMatrix) ob;
    return cand.toString().equals(this.toString());
  }

  @Override
  public int compareTo(SentenceMatrix o) {
    // Orders by hash only, so distinct sentences whose texts have colliding hashes compare as 0
    // and would collapse to one entry in a sorted set.
    if (hashCode() > o.hashCode())
      return 1;
    else if (hashCode() < o.hashCode())
      return -1;
    else
      return 0;
  }

  public static List<SentenceMatrix> readSentencesFromCSVFile(String inpath, String domain)
      throws IOException {
    List<SentenceMatrix> sentences = new ArrayList<SentenceMatrix>();
    BufferedReader inFile = IOUtils.build_UTF8_InputStream(inpath);
    try {
      String line = "";
      while ((line = inFile.readLine()) != null) {
        SentenceMatrix sentence = new SentenceMatrix(line.trim());
        // A null domain argument keeps every line.
        if (domain != null) {
          if (!sentence.domain.equals(domain)) 
            continue;
        }
        sentences.add(sentence);
      }
    } finally {
      inFile.close();
    }
    return sentences;
  }

  public static List<SentenceMatrix> readSentencesFromXMLFile(String inpath, String domain)
      throws IOException {
    // Only questions whose domain equals the argument are kept, and their matrix stays unset until
    // fillMatrix runs.
    List<WEAQuestion> questions = NewXmlIOUtils2SupportDependency.readWEAQuestionsFromXMLFile(inpath);
    List<SentenceMatrix> sentences = new ArrayList<SentenceMatrix>();
    for (WEAQuestion question : questions) {
      if (domain != null) {
        if (!question.getDomain().equals(domain)) 
          continue;
      }
      SentenceMatrix sentence = 
          new SentenceMatrix(question.getQID(), question.getQuestionText(), question.getDomain(), question.getPAUTIDs());
      sentences.add(sentence);
    }
    return sentences;
  }

  /**
   * parallel building sentence matrix for each sentence
   */
  public static void fillMatrix(final List<SentenceMatrix> sentences, int numThreads,
      final Map<String, Double> IDFScoreTable, final Set<String> ignoreWordsSet,
      final WordVectorAligner wordvec, final boolean isWeights, final int minimumLength) {
    // Each of numThreads tasks gets one contiguous slice of batchSize items; with a batch size of
    // 4 over 10 sentences the slices are [0,4), [4,8) and [8,10). numThreads must be positive
    // here.
    final int batchSize = NumUtils.upperBound((float) sentences.size() / numThreads);
    WorkQueue wq = new WorkQueue(numThreads);
    for (int i = 0; i < numThreads; i++) {
      final int start = i * batchSize;
      // When a few slices already cover the list, the later start indices fall past the end and
      // those tasks are not queued.
      if (start >= sentences.size())
        continue;
      int end = start + batchSize;
      if (end > sentences.size())
        end = sentences.size();
      final int fend = end;
      wq.execute(new Runnable() {
        @Override
        public void run() {
          // Each task writes only the sentences of its own slice, so no two tasks set the same
          // matrix; the tables and aligner are shared by every task at once.
          for (int k = start; k < fend; k++) {
            SentenceMatrix sentence = sentences.get(k);
            sentence.matrix =
                buildSentenceMap(sentence.sentence, IDFScoreTable, ignoreWordsSet,
                    wordvec, isWeights, minimumLength);
          }
        }
      });
    }
    // Called once all slices are queued; callers read the matrices only after fillMatrix returns.
    wq.finishWork();
  }

  public static boolean isRelevant(SentenceMatrix q1, SentenceMatrix q2) {
    // A null domain matches only another null domain, and unequal domains are never relevant.
    if (q1.domain == null && q2.domain != null)
      return false;
    if (q2.domain == null && q1.domain != null)
      return false;
    if (q2.domain != null && q1.domain != null && !q1.getDomain().equals(q2.getDomain()))
      return false;
    // Relevant only when both have PAUTIDs and share one: [A,B] and [B,C] share B and give true,
    // while the same domain with no overlap gives false.
    if (q1.PAUTIDs != null && q2.PAUTIDs != null) {
      for (String PAUTID : q1.PAUTIDs) {
        if (q2.PAUTIDs.contains(PAUTID)) 
          return true;
      }
    }
    return false;
  }

  /**
   * embedding wordvec, with or without weights according to idf of words
   */
  public static DoubleMatrix buildSentenceMap(String sentence,
      Map<String, Double> IDFScoreTable, Set<String> ignoreWordsSet,
      WordVectorAligner wordvec, boolean isWeights, int minimumLength) {
    // StrUtils.concatenate runs before lowercasing and whitespace splitting, so stop-word and
    // vector lookups use lowercased tokens.
    String[] words = StrUtils.concatenate(sentence).toLowerCase().split("\\s+");
    // retrieve the words with vectors
    List<String> ws = new ArrayList<String>(words.length);
    List<Double> idfScores = new ArrayList<Double>(words.length);
    for (String word : words) {
      if (ignoreWordsSet != null && ignoreWordsSet.contains(word))
        continue;
      // Words without a vector are dropped together with their IDF, which keeps ws and idfScores
      // aligned index by index.
      if (wordvec.containWord(word)) {
        ws.add(word);
        double idfScore = ExternalResourceReader.getIDFScore(word, IDFScoreTable);
        idfScores.add(idfScore);
      }
    }
    // The row count is at least minimumLength: 3 kept words with minimumLength 8 give 8 rows, with
    // rows 3 to 7 all zero, and 10 words give 10 rows.
    int row = ws.size() > minimumLength ? ws.size() : minimumLength;
    DoubleMatrix matrix = new DoubleMatrix(row, wordvec.getDimension(), 0);
    for (int k = 0; k < ws.size(); k++) {
      String word = ws.get(k);
      float[] vecs = wordvec.getVector(word);
      for (int i = 0; i < vecs.length; i++)
        matrix.set(k, i, vecs[i]);
    }
    // Row j is multiplied by idf_j over the summed IDF of the kept words, so IDFs 2 and 6 give
    // factors 0.25 and 0.75; padding rows stay zero.
    if (isWeights) {
      // get the idf scores of words to generate sentence vectors
      double idfTotal = 0;
      for (int j = 0; j < ws.size(); j++) {
        double idfScore = idfScores.get(j);
        idfTotal += idfScore;
      }
      for (int j = 0; j < ws.size(); j++) {
        double idfScore = idfScores.get(j);
        for (int i = 0; i < wordvec.getDimension(); i++) {
          double value = idfScore / idfTotal * matrix.get(j, i);
          matrix.set(j, i, value);
        }
      }
    }
    return matrix;
  }

  /**
   * keep at most minimumLength words, picked by their position after sorting by idf score
   */
  public static DoubleMatrix buildSentenceMap2(String sentence,
      Map<String, Double> IDFScoreTable, Set<String> ignoreWordsSet,
      WordVectorAligner wordvec, boolean isWeights, int minimumLength) {
    // Tokenizes and filters exactly as buildSentenceMap does.
    String[] words = StrUtils.concatenate(sentence).toLowerCase().split("\\s+");
    // retrieve the words with vectors
    List<String> ws = new ArrayList<String>(words.length);
    List<Double> idfScores = new ArrayList<Double>(words.length);
    List<Integer> positions = new ArrayList<>(words.length);
    int position = 0;
    for (String word : words) {
      if (ignoreWordsSet != null && ignoreWordsSet.contains(word))
        continue;
      if (wordvec.containWord(word)) {
        ws.add(word);
        double idfScore = ExternalResourceReader.getIDFScore(word, IDFScoreTable);
        idfScores.add(idfScore);
        // position counts kept words rather than tokens, so each value is an index into ws.
        positions.add(position);
        position++;
      }
    }
    // Reorders positions together with their IDF scores; the first minimumLength positions after
    // this sort are the ones kept.
    SortAlgorithm.BubbleSort(idfScores, positions);
    Set<Integer> selectedPositions = new TreeSet<>();
    for (int i = 0; i < minimumLength && i < positions.size(); i++) 
      selectedPositions.add(positions.get(i));
    // Always exactly minimumLength rows, filled in sentence order: with minimumLength 2 and
    // selected indices {3,0}, word 0 goes to row 0 and word 3 to row 1, and unused rows stay zero.
    DoubleMatrix matrix = new DoubleMatrix(minimumLength, wordvec.getDimension(), 0);
    position = 0;
    for (int k = 0; k < ws.size(); k++) {
      if (selectedPositions.contains(k)) {
        String word = ws.get(k);
        float[] vecs = wordvec.getVector(word);
        for (int i = 0; i < vecs.length; i++)
          matrix.set(position, i, vecs[i]);
        position++;
      }
    }
    return matrix;
  }

  /**
   * Prints the relevance and the PAUTIDs of every ordered pair of one domain's validation
   * sentences, each sentence paired with itself included.
   */
  public static void main1(String[] args) throws IOException {
    String devPath =
         "/5mb/d/bolt-zh/exampleuser/1193/ws/watson/wea_data/competition4/original/Combined_4.0_validation.csv";
    List<SentenceMatrix> devSentences = SentenceMatrix.readSentencesFromCSVFile(devPath,"usaa");
    for (SentenceMatrix sentence : devSentences) {
      for (SentenceMatrix candidate : devSentences) {
        boolean isRelevant = isRelevant(sentence, candidate);
        if (isRelevant) {
          System.out.println("relevant");
        } else {
          System.out.println("irrelevant");
        }
        System.out.println(sentence.getPAUTIDs());
        System.out.println(candidate.getPAUTIDs());
      }
    }
  }

  public static void main(String[] args) throws IOException {
    String idfPath = "/nls/p/1193/ws/ws/watson/wea_data/competition4/preprocessed/IDF/combine.idf";
    String stopWordPath =
        "/nls/p/1193/ws/ws/watson/wea_data/common/en.spont";
    String wordvecPath =
        "/5mb/d/bolt-zh/exampleuser/1193/ws/watson/wea_data/competition4/preprocessed/word2vec/WEA_english_vectors_300.bin";
    String wordvecType = "word2vec";
    System.out.print("Building word IDF table ... ");
    Map<String, Double> IDFScoreTable = ExternalResourceReader.readIDFTable(idfPath);
    System.out.println("DONE!");
    System.out.print("Loading word vector ... ");
    WordVectorAligner wordvec =
        new WordVectorAligner(wordvecPath, wordvecType);
    System.out.println("DONE!");
    Set<String> ignoreWordsSet =
        ExternalResourceReader.readStopWordsSet(stopWordPath);
    // Clearing the set makes both matrices keep every token that has a vector.
    ignoreWordsSet.clear();
    String inputSentence = "Do my medical benefts extend to my spouse .";
    // Builds the same sentence twice, unweighted with at least 5 rows and IDF-weighted with at
    // least 9 rows, then prints both.
    DoubleMatrix matrix =
        buildSentenceMap(inputSentence, IDFScoreTable, ignoreWordsSet, wordvec,
            false, 5);
    DoubleMatrix matrix2 =
        buildSentenceMap(inputSentence, IDFScoreTable, ignoreWordsSet, wordvec,
            true, 9);
    System.out.println("matrix");
    System.out.println(matrix);
    System.out.println("matrix2");
    System.out.println(matrix2);
    System.out.println("DONE!");
  }
}
