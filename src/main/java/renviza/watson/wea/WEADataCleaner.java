/*
 * Reads and writes tab-separated files that link question ids (QID), answer ids (AID), question
 * text and answer documents. extractQuestionAnswers turns an answer-key XML file into
 * .QID_questions, .AID_answers and .QID_AID files, and extractDocumentCollection joins .sgml
 * documents into one id/title/content file. generatedCandiatesAnswers combines these maps for the
 * train and test QIDs into three candidate files. The AID "${noAnswer}" marks a question without
 * an answer and gets placeholder title and content. Maps and sets are TreeMaps and TreeSets, so
 * every written file is sorted by key.
 */
package renviza.watson.wea;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import renviza.datastructure.Pair;
import renviza.datastructure.Triple;
import renviza.util.IOUtils;

/**
 * Clean WEA data files
 *
 */
public class WEADataCleaner {

  /**
   * When true, pruneNoAnswerQuestions and extractAllAnswerCandiates skip entries whose AID is
   * "${noAnswer}". The field is public and static, so a change affects every caller.
   */
  public static boolean deleteNoAnswerQuestion = true;

  /**
   * Runs only candidate generation; prefix must be the same one that later steps use to find the
   * .answerCandidates files.
   */
  public static void main(String[] args) throws IOException {
    String questionPath = "/nls/p/1193/ws/ws/watson/wea_data/wow_en.QID_questions";
    String trainListPath = "/5mb/b/bolt-ir/wow-en/src/questions/train_set_769_norepeats.txt";
    String testListPath = "/5mb/b/bolt-ir/wow-en/src/questions/question_set_all.txt";
    String QID_AID_Path = "/nls/p/1193/ws/ws/watson/wea_data/wow_en.QID_AID";
    String documentCollectionPath = "/nls/p/1193/ws/ws/watson/wea_data/wow_en.documentCollection";
    Map<String, String> QID_Question_Map = Read_QID_Question_Map(questionPath);
    Map<String, String> QID_AID_Map = read_QID_AID_Map(QID_AID_Path);
    List<String> testQIDs = readQIDs(testListPath);
    List<String> trainQIDs = readQIDs(trainListPath);
    Map<String, Pair<String, String>> AID_Title_Content_Map = readDocumentCollection(documentCollectionPath);
    String prefix = "/nls/p/1193/ws/ws/watson/wea_data/wow_en";

    generatedCandiatesAnswers(QID_Question_Map, QID_AID_Map, AID_Title_Content_Map, trainQIDs, testQIDs, prefix);

    System.out.println("DONE!");
  }

  /**
   * Generate candidate answers for train and test sets.
   */
  public static void generatedCandiatesAnswers(//
      Map<String, String> QID_Question_Map, Map<String, String> QID_AID_Map, //
      Map<String, Pair<String, String>> AID_Title_Content_Map, //
      List<String> trainQIDs, List<String> testQIDs, String prefix) throws IOException {
    String answerCandidatesPath = prefix + ".answerCandidates";
    String answerCandidatesQIDPath = prefix + ".answerCandidates.QID";
    String answerCandidatesAIDPath = prefix + ".answerCandidates.AID"; // key=AID, value=title, value2=content
    // 1. get question cluster
    Map<String, Set<String>> questionClusters = new TreeMap<String, Set<String>>();
    for(String QID : QID_AID_Map.keySet()) {
      String AID = QID_AID_Map.get(QID);
      Set<String> questions = null;
      if(questionClusters.containsKey(AID)) {
        questions = questionClusters.get(AID);
      } else {
        questions = new TreeSet<String>();
      }
      questions.add(QID);
      // Re-putting an existing set is harmless; the put is what stores a newly created set.
      questionClusters.put(AID, questions);
    }

    // 2. get train/test QIDs
    List<String> trainTestQIDs = new ArrayList<String>();
    // Train QIDs come first, then test; a QID in both lists appears twice here, but the sets built
    // below collapse it.
    trainTestQIDs.addAll(trainQIDs);
    trainTestQIDs.addAll(testQIDs);

    Set<String> trainTestQuestions = new TreeSet<String>();
    for(String QID : trainTestQIDs) {
      String question = QID_Question_Map.get(QID).trim();
      trainTestQuestions.add(question);
    }

    // Collects every AID that answers at least one train or test question; each of these has a
    // cluster because it came from QID_AID_Map values.
    Set<String> candidateAIDs = new TreeSet<String>();
    for(String QID : trainTestQIDs) {
      String AID = QID_AID_Map.get(QID);
      candidateAIDs.add(AID);
    }

    // 3. write candidate AID file and collect QID-AID pairs
    BufferedWriter AIDOutFile = IOUtils.build_UTF8_OutputStream(answerCandidatesAIDPath);
    // Ordering and duplicate removal of the pairs come from Pair's comparison inside the TreeSet.
    Set<Pair<String, String>> candidateQIDAIDs = new TreeSet<Pair<String, String>>();
    for(String AID : candidateAIDs) {
      Set<String> QIDs = questionClusters.get(AID);
      // Adds every question sharing this answer, including questions outside the train and test
      // lists. For example, training q1 -> a7 also brings in q2 -> a7 even if q2 is in neither
      // list.
      for(String QID : QIDs) {
        candidateQIDAIDs.add(new Pair<String, String>(QID, AID));
      }
      Pair<String, String> answerPair = AID_Title_Content_Map.get(AID);
      // Only the sentinel AID may be absent from the document collection; any other AID takes its
      // title and content from the collection.
      String title = "${noAnswer}";
      String content = "${noAnswer}";
      if(!AID.equals("${noAnswer}")) {
        title = answerPair.getFirst();
        content = answerPair.getSecond();
      }
      // Writes one line per candidate AID: AID, title, content.
      AIDOutFile.write(AID + "\t" + title + "\t" + content + "\n");
    }
    AIDOutFile.close();
    
    // 4. generate answerCandidates/answerCandidatesQID files
    BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(answerCandidatesPath);
    BufferedWriter QIDOutFile = IOUtils.build_UTF8_OutputStream(answerCandidatesQIDPath);
    // QID_AID_Map holds one AID per QID, so each QID appears in at most one pair and is written at
    // most once per file.
    for(Pair<String, String> pair : candidateQIDAIDs) {
      String QID = pair.getFirst();
      String AID = pair.getSecond();

      String question = QID_Question_Map.get(QID);
      Pair<String, String> answerPair = AID_Title_Content_Map.get(AID);
      String title = "${noAnswer}";
      String content = "${noAnswer}";
      if(!AID.equals("${noAnswer}")) {
        title = answerPair.getFirst();
        content = answerPair.getSecond();
      }
      String outString = QID + "\t" + AID + "\t" + question + "\t" + title + "\t" + content;
      outFile.write(outString + "\n");
      // This file keeps only QID and question text, in the same order as the full candidate file.
      QIDOutFile.write(QID + "\t" + question + "\n");
    }
    outFile.close();
    QIDOutFile.close();
  }

  /**
   * read QID -> question
   */
  public static Map<String, String> Read_QID_Question_Map(String QuestionPath) throws IOException {
    // Expects QID<TAB>question on each line. Text after a second tab is dropped, a line without a
    // tab throws ArrayIndexOutOfBoundsException, and a repeated QID keeps its last question.
    Map<String, String> QID_Question_Map = new TreeMap<String, String>();
    BufferedReader inFile = IOUtils.build_UTF8_InputStream(QuestionPath);
    String line = "";
    while((line = inFile.readLine()) != null) {
      String[] tmps = line.split("\t");
      QID_Question_Map.put(tmps[0], tmps[1]);
    }
    inFile.close();
    return QID_Question_Map;
  }

  /**
   * read QID->AID map
   */
  public static Map<String, String> read_QID_AID_Map(String QID_AID_Path) throws IOException {
    // One AID per QID; if a QID repeats, the last line wins.
    Map<String, String> QID_AID_Map = new TreeMap<String, String>();
    BufferedReader inFile = IOUtils.build_UTF8_InputStream(QID_AID_Path);
    String line = "";
    while((line = inFile.readLine()) != null) {
      String[] tmps = line.split("\t");
      String QID = tmps[0];
      String AID = tmps[1];
      QID_AID_Map.put(QID, AID);
    }
    inFile.close();
    return QID_AID_Map;
  }

  /**
   * read qid list
   */
  public static List<String> readQIDs(String listPath) throws IOException {
    // Keeps file order and duplicates; each line is trimmed, so a blank line becomes an
    // empty-string QID.
    List<String> QIDs = new ArrayList<String>();
    BufferedReader inFile = IOUtils.build_UTF8_InputStream(listPath);
    String line = "";
    while((line = inFile.readLine()) != null) {
      QIDs.add(line.trim());
    }
    inFile.close();
    return QIDs;
  }

  /**
   * remove questions with no answer
   */
  public static void pruneNoAnswerQuestions(String listPath, String QID_AID_Path, String outPath) throws IOException {
    // Copies the list in its original order, leaving out a QID only when the flag is set and its
    // AID is the sentinel.
    List<String> QIDs = readQIDs(listPath);
    Map<String, String> QID_AID_Map = read_QID_AID_Map(QID_AID_Path);
    BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outPath);
    for(String QID : QIDs) {
      String AID = QID_AID_Map.get(QID);
      if(deleteNoAnswerQuestion && AID.equals("${noAnswer}")) continue;
      outFile.write(QID + "\n");
    }
    outFile.close();
  }

  /**
   * read AID_Title_Content document collection
   */
  public static Map<String, Pair<String, String>> readDocumentCollection(String documentCollectionPath) throws IOException {
    // Each line is trimmed and then needs at least three tab fields: AID, title, content. Extra
    // fields are ignored, and a repeated AID keeps its last entry.
    Map<String, Pair<String, String>> AID_Title_Content_Map = new TreeMap<String, Pair<String, String>>();
    BufferedReader inFile = IOUtils.build_UTF8_InputStream(documentCollectionPath);
    String line = "";
    while((line = inFile.readLine()) != null) {
      String[] tmps = line.trim().split("\t");
      AID_Title_Content_Map.put(tmps[0], new Pair<String, String>(tmps[1], tmps[2]));
    }
    inFile.close();
    return AID_Title_Content_Map;
  }

  /** 
   * extract docs
   */
  public static void extractAllAnswerCandiates(String QID_AID_Path, String documentCollectionPath, //
      String trainListPath, String testListPath, String outPath) throws IOException {
    Map<String, String> QID_AID_Map = read_QID_AID_Map(QID_AID_Path);
    // Train and test QIDs are merged, and the TreeSet below keeps each AID once.
    List<String> QIDs = readQIDs(trainListPath);
    QIDs.addAll(readQIDs(testListPath));
    Set<String> AIDs = new TreeSet<String>();
    for(String QID : QIDs) {
      String AID = QID_AID_Map.get(QID);
      AIDs.add(AID);
    }
    Map<String, Pair<String, String>> AID_Title_Content_Map = readDocumentCollection(documentCollectionPath);
    BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outPath);
    for(String AID : AIDs) {
      // Missing AIDs are printed before the write below, which needs a non-null pair unless the
      // entry is "${noAnswer}".
      if(!AID_Title_Content_Map.containsKey(AID)) {
        System.out.println(AID);
      }
      Pair<String, String> answer = AID_Title_Content_Map.get(AID);
      // With the flag set the sentinel is skipped; otherwise it gets placeholder title and content
      // so the write has a pair.
      if(deleteNoAnswerQuestion && AID.equals("${noAnswer}")) continue;
      if(AID.equals("${noAnswer}")) answer = new Pair<String, String>("${noAnswer}", "${noAnswer}");
      outFile.write(AID + "\t" + answer.getFirst() + "\t" + answer.getSecond() + "\n");
    }
    outFile.close();
  }

  /**
   * check duplications QID->AID
   * 
   * @param QID_AID_Path
   * @param questionListPath - train/test
   */
  public static void checkDuplications(String QID_AID_Path, String questionListPath) throws IOException {
    // Builds the same QID->AID map as read_QID_AID_Map.
    Map<String, String> QID_AID_Map = new TreeMap<String, String>();
    BufferedReader inFile = IOUtils.build_UTF8_InputStream(QID_AID_Path);
    String line = "";
    while((line = inFile.readLine()) != null) {
      String[] tmps = line.split("\t");
      String QID = tmps[0];
      String AID = tmps[1];
      QID_AID_Map.put(QID, AID);
    }
    inFile.close();

    Map<String, Integer> question_count_map = new TreeMap<String, Integer>();
    Map<String, Integer> answer_count_map = new TreeMap<String, Integer>();

    Set<String> AIDs = new TreeSet<String>();
    Set<String> QIDs = new TreeSet<String>();

    inFile = IOUtils.build_UTF8_InputStream(questionListPath);
    // total counts lines, while QIDs counts distinct ids, so the gap between them is the number of
    // repeats. For example, the list q1,q2,q1 gives total 3, QID Size 2, and a count of 2 for q1.
    int total = 0;
    while((line = inFile.readLine()) != null) {
      total++;
      // List lines are used as read, without trimming, so surrounding spaces must match the
      // QID_AID keys exactly.
      String QID = line;
      String AID = QID_AID_Map.get(QID);
      QIDs.add(QID);
      AIDs.add(AID);
      int count = 0;
      if(question_count_map.containsKey(QID)) {
        count = question_count_map.get(QID);
      }
      question_count_map.put(QID, count + 1);

      // answer
      count = 0;
      if(answer_count_map.containsKey(AID)) {
        count = answer_count_map.get(AID);
      }
      // Counts how many listed questions share each AID, which shows answers reused across
      // questions.
      answer_count_map.put(AID, count + 1);
    }
    inFile.close();

    System.out.println("Question Size: " + total);
    System.out.println("QID Size: " + QIDs.size());
    System.out.println("Answer Size: " + AIDs.size());

    // question
    for(String question : question_count_map.keySet()) {
      Integer count = question_count_map.get(question);
      System.out.println(count + "\t" + question);
    }

    // answer
    System.out.println("==============Answer statistic===========");
    for(String answer : answer_count_map.keySet()) {
      Integer count = answer_count_map.get(answer);
      System.out.println(count + "\t" + answer);
    }
  }

  /** 
   * Extract question, answers
   * <question id="1000037620" text="But why is Caviar so popular?">
   * <keyword level='NORMAL' syntax='simple' itemtype='Other'>
   * <literal level='NORMAL' itemtype='Other'>
   */
  public static void extractQuestionAnswers(String inPath, String outPrefix) throws IOException {
    // Expects each question tag line to be followed directly by a keyword line and then a literal
    // line that carries the answer; any other layout shifts which line is treated as the answer.
    BufferedReader inFile = IOUtils.build_UTF8_InputStream(inPath);
    Map<String, String> QID_Questions_Map = new TreeMap<String, String>();
    Map<String, String> AID_Answers_Map = new TreeMap<String, String>();
    Map<String, String> QID_AID_Map = new TreeMap<String, String>();
    String line = "";
    while((line = inFile.readLine()) != null) {
      line = line.trim();
      if(!line.startsWith("<question id=")) continue;
      // Takes exactly the ten characters after the opening quote, the length of the sample id
      // "1000037620", so ids of any other length are cut short or include the closing quote.
      String id = line.substring("<question id=\"".length(), "<question id=\"1000037620".length());
      int position = line.indexOf("text=\"") + "text=\"".length();
      line = line.substring(position);
      // Uses the last quote on the line, so quotes inside the question text are kept.
      position = line.lastIndexOf("\"");
      String question = line.substring(0, position);
      QID_Questions_Map.put(id, question);

      // read answer
      line = inFile.readLine(); // keyword line
      line = inFile.readLine().trim(); // literal line
      String answer = "${noAnswer}";
      // The answer is the text between the first ">" and the last "<"; without a literal line the
      // answer stays "${noAnswer}".
      if(line.startsWith("<literal level=")) {
        position = line.indexOf(">");
        line = line.substring(position + 1);
        position = line.lastIndexOf("<");
        answer = line.substring(0, position);
      }

      String AID = answer;
      // Splits "id - text" on hyphens, keeping the first two segments trimmed. For example, "A12 -
      // Caviar floats - really" gives AID "A12" and answer "Caviar floats", and the rest is
      // dropped. Without a hyphen the whole answer serves as its own AID.
      if(answer.contains("-")) {
        String[] tmps = answer.split("-");
        AID = tmps[0].trim();
        answer = tmps[1].trim();
      }
      // When answers share an AID, the last answer text read is kept.
      AID_Answers_Map.put(AID, answer);
      QID_AID_Map.put(id, AID);
    }
    inFile.close();

    // 1. write QID_Questions_Map
    String outPath = outPrefix + ".QID_questions";
    BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outPath);
    for(String QID : QID_Questions_Map.keySet()) {
      String question = QID_Questions_Map.get(QID);
      outFile.write(QID + "\t" + question + "\n");
    }
    outFile.close();

    // 2. write AID_Answers_Map
    outPath = outPrefix + ".AID_answers";
    outFile = IOUtils.build_UTF8_OutputStream(outPath);
    for(String AID : AID_Answers_Map.keySet()) {
      String answer = AID_Answers_Map.get(AID);
      outFile.write(AID + "\t" + answer + "\n");
    }
    outFile.close();

    // 3. write QID_AID_Map
    outPath = outPrefix + ".QID_AID";
    outFile = IOUtils.build_UTF8_OutputStream(outPath);
    for(String QID : QID_AID_Map.keySet()) {
      String AID = QID_AID_Map.get(QID);
      outFile.write(QID + "\t" + AID + "\n");
    }
    outFile.close();
  }

  /**
   * Extract document
   * 
   * @param inDirPath 
   * @param outPath
   */
  public static void extractDocumentCollection(String inDirPath, String outPath) throws IOException {
    File inDir = new File(inDirPath);
    // inDirPath is joined to each file name without a separator, so it must end with one; only
    // .sgml files are read, in the order File.list returns.
    String[] filenames = inDir.list();
    BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outPath);
    for(int i = 0; i < filenames.length; i++) {
      String filename = filenames[i];
      if(!filename.endsWith(".sgml")) continue;
      // read file one by one
      Triple<String, String, String> result = readEachFile(inDirPath + filename);
      outFile.write(result.getFirst() + "\t" + result.getSecond() + "\t" + result.getThird() + "\n");
    }
    outFile.close();
  }

  /**
   * <doc id="page_1515" system="posts" origlang="eng">
   * <post id="1515" dateline="" title="Why does Caviar have bubbles?" thread="1515">
   */
  public static Triple<String, String, String> readEachFile(String inpath) throws IOException {
    // Reads one document. The id is the first quoted value on the doc line, the title is the
    // post's title attribute, and all other non-empty lines that do not start with "<" are joined
    // with single spaces. For example, "Caviar is" and "  salty " give "Caviar is salty". If
    // several doc or post lines appear, the last one wins.
    BufferedReader inFile = IOUtils.build_UTF8_InputStream(inpath);
    String PAUID = "";
    String title = "";
    String passage = "";
    String line = "";
    while((line = inFile.readLine()) != null) {
      if(line.startsWith("<doc id=\"")) {
        int position = line.indexOf("\"");
        // Starting after the first quote, id="page_1515" yields page_1515.
        int position2 = line.indexOf("\"", position + 1);
        PAUID = line.substring(position + 1, position2);
        continue;
      }
      if(line.startsWith("<post")) {
        int position = line.indexOf("title=\"") + "title=\"".length();
        int position2 = line.indexOf("\"", position);
        title = line.substring(position, position2);
        continue;
      }
      // The check runs on the untrimmed line, so an indented tag is kept as passage text.
      if(line.startsWith("<")) continue;
      if(line.equals("")) continue;
      passage += " " + line.trim();
    }
    inFile.close();
    return new Triple<String, String, String>(PAUID, title.trim(), passage.trim());
  }

  /**
   * Prints counts of questions, distinct question texts and distinct answers from the answer key,
   * then writes each answer followed by its distinct questions.
   */
  public static void main1(String[] args) throws IOException {
    String inpath = "/apps/preproc/multilingual/en/data/wea/question_sets/wow_en/master/latest/wea_answer_key.xml";
    String outpath = "/home/researcher/builds/wow_en.txt";

    BufferedReader inFile = new BufferedReader(new InputStreamReader( //
        new FileInputStream(inpath), Charset.forName("utf-8")));
    Set<String> questions = new TreeSet<String>();
    Set<String> answers = new TreeSet<String>();
    Map<String, Set<String>> answer_questions_map = new TreeMap<String, Set<String>>();
    String line = "";
    int num = 0;
    while((line = inFile.readLine()) != null) {
      line = line.trim();
      if(!line.startsWith("<question id=")) continue;
      num++;
      line.substring("<question id=\"".length(), "<question id=\"1000037620\"".length());
      int position = line.indexOf("text=\"") + "text=\"".length();
      line = line.substring(position);
      position = line.lastIndexOf("\"");
      String question = line.substring(0, position);

      line = inFile.readLine();
      line = inFile.readLine().trim();
      String answer = "${noAnswer}";
      // Matches any literal tag here, while extractQuestionAnswers requires the level attribute to
      // come first.
      if(line.startsWith("<literal ")) {
        position = line.indexOf(">");
        line = line.substring(position + 1);
        position = line.lastIndexOf("<");
        answer = line.substring(0, position);
      }

      questions.add(question);
      answers.add(answer);

      Set<String> qus = null;
      if(answer_questions_map.containsKey(answer)) {
        qus = answer_questions_map.get(answer);
      } else {
        qus = new TreeSet<String>();
      }
      qus.add(question);
      answer_questions_map.put(answer, qus);
    }
    System.out.println("Number of questions: " + num);
    System.out.println("Number of questions (after duplications removed): " + questions.size());
    System.out.println("Number of answers: " + answers.size());
    inFile.close();

    BufferedWriter outFile = new BufferedWriter(new OutputStreamWriter( //
        new FileOutputStream(outpath), Charset.forName("utf-8")));
    // Output is sorted by answer text, with each answer's questions sorted beneath it.
    for(String answer : answer_questions_map.keySet()) {
      Set<String> qus = answer_questions_map.get(answer);
      outFile.write("======answer: " + answer + "======\n");
      outFile.write("questions:\n");
      for(String question : qus) {
        outFile.write(question + "\n");
      }
      outFile.write("\n\n");
    }
    outFile.close();
  }

}
