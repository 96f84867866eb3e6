/*
 * Runs the full question-answering experiment from start to end. It loads word lists, word vectors
 * and an IDF table, and reads the question, answer and document files. It then writes answer
 * candidates, builds and scales feature files, tunes one weight per feature with Powell on the
 * training samples, reports accuracy, MAP and MRR on the test samples, and finally ranks those
 * samples. Every step names its files from one shared prefix, and step 6 reads the
 * .answerCandidates.AID file that step 1 writes, so the steps must run in this order.
 */
package renviza.watson.wea;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import renviza.datastructure.Pair;
import renviza.datastructure.Triple;
import renviza.optimization.Powell;
import renviza.util.IOUtils;
import renviza.util.NumUtils;
import renviza.watson.ExtractAbeThesisData;
import renviza.watson.QAEvaluater;
import renviza.watson.WordVectorAligner;

public class TAOPipeline {
  public static void main(String[] args) throws IOException {
    String prefix = "/nls/p/1193/ws/ws/watson/wea_data/wow_en/wow_en";

    String documentCollectionPath = prefix + ".documentCollection";
    String questionPath = prefix + ".QID_questions";
    String QID_AID_Path = prefix + ".QID_AID";

    String trainListPath = prefix + ".trainList";
    String testListPath = prefix + ".testList";

    String funtionalWordPath = "/nls/p/1193/ws/ws/watson/bothPositiveAndNegative/en.spont";
    Set<String> stopWords = new TreeSet<String>();
    BufferedReader sInFile = IOUtils.build_UTF8_InputStream(funtionalWordPath);
    String line = "";
    // ignoreWordsSet starts with quote tokens, "?" and some question words, then gains every
    // trimmed, lowercased line of the word file. stopWords holds only the file's words. The first
    // set goes to feature building and the second to ranking.
    Set<String> ignoreWordsSet = new HashSet<String>(Arrays.asList( //
    "''", "``", "?", "how", "that", "been", "who", "what", "why", "where"));
    while((line = sInFile.readLine()) != null) {
      String curWord = line.trim().toLowerCase();
      stopWords.add(curWord);
      ignoreWordsSet.add(curWord);
    }
    sInFile.close();

    // load word vectors
    String wordVecPath = "/nls/p/1193/ws/ws/word2vec/data/download/glove.42B.300d.txt.gz";
    System.out.print("Loading word vector ... ");
    WordVectorAligner wordvec = new WordVectorAligner(wordVecPath);
    System.out.println("DONE!");

    // load word IDF
    String wordFreqPath = "/nls/p/1193/ws/ws/watson/IDF.table";
    System.out.print("Building word IDF table ... ");
    Map<String, Double> word_prob_map = ExtractAbeThesisData.buildWordIDFMap(wordFreqPath);
    System.out.println("DONE!");

    Map<String, String> QID_Question_Map = WEADataCleaner.Read_QID_Question_Map(questionPath);
    Map<String, String> QID_AID_Map = WEADataCleaner.read_QID_AID_Map(QID_AID_Path);
    Map<String, Pair<String, String>> AID_Title_Content_Map = WEADataCleaner.readDocumentCollection(documentCollectionPath);
    List<String> testQIDs = WEADataCleaner.readQIDs(testListPath);
    List<String> trainQIDs = WEADataCleaner.readQIDs(trainListPath);

    // 1. generate answerCandidates
    WEADataCleaner.generatedCandiatesAnswers(QID_Question_Map, QID_AID_Map, AID_Title_Content_Map, trainQIDs, testQIDs, prefix);

    // 2. generate feature files
    BuildFeatureFile.generateFeatureFilesForBothTrainAndTestSet(prefix, trainQIDs, testQIDs, QID_Question_Map, QID_AID_Map, wordvec, word_prob_map, ignoreWordsSet);
    
    // 3. scale features
    ScaleValues.scaleForTrainAndTestFile(prefix);
    
    // 4. Powell training
    String trainFeaturePath = prefix + ".train.feature.scale";
    List<List<Pair<List<Double>, String>>> trainSamples = TAOAligner.readSamples(trainFeaturePath);
    QAEvaluater qaEval = new QAEvaluater(trainSamples, "Accuracy");
    // Holds one weight per value counted by qaEval.length(), each one initialized by
    // NumUtils.randomWeight(0.1).
    double[] weights = new double[qaEval.length()];
    for(int i = 0; i < qaEval.length(); i++) weights[i] = NumUtils.randomWeight(0.1);
    Powell.debug = true;
    System.out.println("Powell training ... ");
    // The constructed object is discarded; only the weights array handed to it is read afterwards,
    // printed as the best parameters and used on the test set.
    new Powell(qaEval, weights, 0.1);
    System.out.println("Best Params");
    for(int i = 0; i < weights.length; i++) System.out.print(weights[i] + ", ");
    System.out.println();
    
    // 5. Test set
    System.out.println("Testing test features ... ");
    String testFeaturePath = prefix + ".test.feature.scale";
    List<List<Pair<List<Double>, String>>> testSamples = TAOAligner.readSamples(testFeaturePath);
    // The triple holds accuracy, MAP and MRR in that order, matching the header printed next, and
    // is also passed on to rank.
    Triple<Double, Double, Double> result = QAEvaluater.calcualte_accuracy_MAP_MRR(weights, testSamples);
    System.out.println("Accuracy\tMAP\tMRR");
    System.out.println(result.getFirst() + "\t" + result.getSecond() + "\t" + result.getThird());

    // 6. rank test.feature.scale
    String outPath = prefix + ".test.debug";
    TAOAligner.rank(weights, testFeaturePath, questionPath, prefix + ".answerCandidates.AID", //
        outPath, wordvec, word_prob_map, stopWords, result);
    
    System.out.println("DONE!");

  }

}
