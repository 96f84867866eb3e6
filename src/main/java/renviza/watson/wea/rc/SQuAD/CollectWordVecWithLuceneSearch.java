/*
 * Builds a Lucene index in which each embedding word is one document holding its exact form plus
 * its character n-grams, then looks up words the embedding lacks. The lookup tries an exact match
 * on the word field first and otherwise takes the best-scoring overlap of n-grams. main picks one
 * of four modes from args4j options: build the index, map unknown words to their nearest indexed
 * word, split a vocabulary into words with and without vectors, or write a vector line for every
 * vocabulary word. The index must already exist before the search modes run. The parallel routines
 * split the word list into contiguous batches and give each batch a WorkQueue task with its own
 * IndexReader and parsers; results go into one list guarded by a single-permit Semaphore and are
 * written only after finishWork.
 */
package renviza.watson.wea.rc.SQuAD;

import org.kohsuke.args4j.CmdLineException;
import org.kohsuke.args4j.CmdLineParser;
import org.kohsuke.args4j.Option;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.Semaphore;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.core.WhitespaceAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.StringField;
import org.apache.lucene.document.TextField;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.queryparser.classic.QueryParser;
import org.apache.lucene.queryparser.flexible.standard.QueryParserUtil;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;

import renviza.datastructure.Pair;
import renviza.datastructure.SortAlgorithm;
import renviza.threads.WorkQueue;
import renviza.util.IOUtils;
import renviza.util.NumUtils;
import renviza.watson.WordVectorAligner;

public class CollectWordVecWithLuceneSearch {

  /**
   * Lowercases the word and returns its characters separated by single spaces, so "Cat" becomes "c
   * a t"; only the two-argument index builder uses this form for charSeq.
   */
  public static String word2charseq(String word) {
    word = word.toLowerCase();
    String seq = "";
    for (int i = 0; i < word.length(); i++)
      seq += " " + word.charAt(i);
    return seq.trim();
  }

  /**
   * Collects all character n-grams of length 1 to 3 in one word.
   */
  public static String collect_all_ngrams(String word) {
    word = word.toLowerCase();
    // The TreeSet drops repeated n-grams and sorts the rest, so "abab" yields "a ab aba b ba bab";
    // an empty word yields an empty string.
    Set<String> ngrams = new TreeSet<>();
    for (int i = 0; i < word.length(); i++) {
      for (int j = 0; j < 3; j++) {
        int end = i + j + 1;
        // Near the end of the word the longer n-grams would run past it, so the last position
        // contributes only its single character.
        if (end > word.length())
          continue;
        String curNgram = word.substring(i, end);
        ngrams.add(curNgram);
      }
    }
    return String.join(" ", ngrams);
  }

  /**
   * Indexes every word of the loaded embedding: charSeq holds the whitespace-tokenized n-grams and
   * word holds the exact form. No vector goes into these documents, so callers such as
   * collect_word_vec_for_vocab fetch vectors from a WordVectorAligner by the matched word.
   */
  public static void buildLuceneIndexWithWordVectors(String wordVecPath, String wordVecType, String luceneIndexPath)
          throws IOException {
    System.out.print("Loading word vector from " + wordVecPath + " ... ");
    WordVectorAligner wordvec = new WordVectorAligner(wordVecPath, wordVecType);
    System.out.print(wordvec.getWordSize());
    System.out.println(" DONE!");

    System.out.println("Indexing to directory '" + luceneIndexPath + "'...");
    Analyzer analyzer = new WhitespaceAnalyzer();
    IndexWriterConfig iwc = new IndexWriterConfig(analyzer);
    // CREATE replaces any index already in the target directory rather than adding to it.
    iwc.setOpenMode(IndexWriterConfig.OpenMode.CREATE);
    try (Directory dir = FSDirectory.open(Paths.get(luceneIndexPath));
            IndexWriter writer = new IndexWriter(dir, iwc)) {
    for (String word : wordvec.getAllWords()) {
      float[] values = wordvec.getVector(word);
      String vector = "";
      for (float value : values)
        vector += " " + value;
      vector = vector.trim();
      String charSeq = collect_all_ngrams(word.toLowerCase());
      Document doc = new Document();
      doc.add(new TextField("charSeq", charSeq, Field.Store.YES));
      // StringField indexes the whole word as one untokenized term with its original case, so the
      // lowercased query built in findVector hits it only when the stored form is already
      // lowercase.
      doc.add(new StringField("word", word, Field.Store.YES));
      writer.addDocument(doc);
    }
    }
    System.out.println("DONE!");
  }

  /**
   * Reads a plain text file with lines of the form "word v1 v2 ..." directly instead of going
   * through WordVectorAligner, and stores the vector text in the document as well.
   */
  public static void buildLuceneIndexWithWordVectors(String wordVecPath, String luceneIndexPath) throws IOException {
    System.out.println("Indexing to directory '" + luceneIndexPath + "'...");
    Analyzer analyzer = new WhitespaceAnalyzer();
    IndexWriterConfig iwc = new IndexWriterConfig(analyzer);
    iwc.setOpenMode(IndexWriterConfig.OpenMode.CREATE);
    try (Directory dir = FSDirectory.open(Paths.get(luceneIndexPath));
            IndexWriter writer = new IndexWriter(dir, iwc);
            BufferedReader inFile = IOUtils.build_UTF8_InputStream(wordVecPath)) {
    Set<String> allWords = new TreeSet<>();
    String line = "";
    while ((line = inFile.readLine()) != null) {
      // Splits at the first space; a line with no space gives indexOf -1, the substring call
      // throws and the build stops.
      String word = line.substring(0, line.indexOf(" ")).trim();
      String vector = line.substring(line.indexOf(" ") + 1).trim();
      // Only the first line for a word is indexed; later lines with the same word are skipped.
      if (allWords.contains(word))
        continue;
      allWords.add(word);
      String charSeq = word2charseq(word);
      Document doc = new Document();
      doc.add(new TextField("charSeq", charSeq, Field.Store.YES));
      doc.add(new StringField("word", word, Field.Store.YES));
      doc.add(new TextField("vector", vector, Field.Store.YES));
      writer.addDocument(doc);
    }
    }
    System.out.println("DONE!");
  }

  public static String escape(String query) {
    // Whole-word AND/OR/NOT get a backslash so the classic parser does not treat them as
    // boolean operators. This runs after the general escape, so the inserted backslash is not
    // escaped again.
    query = QueryParserUtil.escape(query);
    return query.replaceAll("\\b(AND|OR|NOT)\\b", "\\\\$1");
  }

  /**
   * Searches sequentially with both parsers and writes "word match" lines; words with no hit are
   * left out, so the output can have fewer lines than there are input words.
   */
  public static void searchWithLucene(Set<String> words, String indexPath, String outPath)
          throws IOException, ParseException {
    IndexReader reader = DirectoryReader.open(FSDirectory.open(Paths.get(indexPath)));
    IndexSearcher searcher = new IndexSearcher(reader);
    Analyzer analyzer = new WhitespaceAnalyzer();
    QueryParser word_level_parser = new QueryParser("word", analyzer);
    QueryParser char_level_parser = new QueryParser("charSeq", analyzer);

    BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outPath);
    for (String word : words) {
      String matchWord = findVector(word, searcher, word_level_parser, char_level_parser);
      if (matchWord == null)
        continue;
      outFile.write(word + " " + matchWord + "\n");
    }
    outFile.close();
    reader.close();
  }

  /**
   * Returns the stored word of the best hit, or null when neither search finds anything.
   */
  public static String findVector(String word, IndexSearcher searcher, QueryParser word_level_parser,
          QueryParser char_level_parser) throws IOException, ParseException {
    String queryWord = word;
    // Only the top hit is fetched, and the character search runs only when the exact search found
    // nothing, so each list holds at most one entry.
    int nbest = 1;
    List<Double> scores = new ArrayList<>();
    List<Document> docs = new ArrayList<>();

    // A null word parser skips the exact lookup; both collect_* routines pass null because they
    // have already checked exact membership in the embedding.
    if (word_level_parser != null) {
      // Lowercasing is done here because WhitespaceAnalyzer does not change case.
      Query query = word_level_parser.parse(escape(word).toLowerCase());
      TopDocs results = searcher.search(query, nbest);
      ScoreDoc[] hits = results.scoreDocs;
      if (hits.length > 0) {
        for (ScoreDoc hit : hits) {
          double score = hit.score;
          Document doc = searcher.doc(hit.doc);
          scores.add(score);
          docs.add(doc);
        }
      }
    }

    if (scores.isEmpty()) {
      // conduct search based on character-level
      queryWord = queryWord.toLowerCase();
      String charSeq = collect_all_ngrams(queryWord);
      // The classic parser joins terms with OR by default, so documents sharing more of the
      // query's n-grams tend to rank higher. For example, "colour" has 14 distinct n-grams, 9 of
      // which (c, co, col, o, ol, olo, l, lo, r) are also n-grams of "color". Escaping keeps
      // n-grams that contain query syntax characters such as + or ( from being parsed as
      // operators.
      Query query = char_level_parser.parse(escape(charSeq));

      TopDocs results = searcher.search(query, nbest);
      ScoreDoc[] hits = results.scoreDocs;
      if (hits.length > 0) {
        for (ScoreDoc hit : hits) {
          double score = hit.score;
          Document doc = searcher.doc(hit.doc);
          scores.add(score);
          docs.add(doc);
        }
      }
    }

    if (scores.isEmpty())
      return null;
    // With a single entry the sort leaves the order unchanged.
    SortAlgorithm.BubbleSort(scores, docs, true);
    Document bestDoc = docs.get(0);
    String bestWord = bestDoc.get("word");
    return bestWord;
  }

  public static void parallelSearchWithLucene(List<String> words, String indexPath, String outPath, int numThreads)
          throws IOException {
    System.out.println("Current available processors: " + numThreads);
    // Batch i covers words [i*batchSize, i*batchSize+batchSize), cut off at the list end. For
    // example, with 10 words and a batch size of 4, tasks take [0,4), [4,8) and [8,10), and any
    // further thread index is skipped.
    int batchSize = NumUtils.upperBound((float) words.size() / numThreads);
    // A one-slot array lets the anonymous task hand an open failure back to this thread; if
    // several tasks fail, the last write is the one rethrown.
    IOException[] openError = new IOException[1];

    WorkQueue wq = new WorkQueue(numThreads);
    List<Pair<String, String>> results = new ArrayList<>();
    // The single permit makes the semaphore a mutex around the shared ArrayList.
    Semaphore sem = new Semaphore(1);
    for (int i = 0; i < numThreads; i++) {
      int start = i * batchSize;
      if (start >= words.size())
        continue;
      int end = start + batchSize;
      if (end > words.size())
        end = words.size();
      // Effectively final copies so the anonymous Runnable can capture the batch bounds.
      int fend = end;
      int curBatch = i;

      wq.execute(new Runnable() {
        @Override
        public void run() {
          IndexReader reader = null;
          try {
            // Each task opens its own reader and builds its own searcher and parsers, so no Lucene
            // object is shared between tasks.
            reader = DirectoryReader.open(FSDirectory.open(Paths.get(indexPath)));
          } catch (IOException e1) {
            e1.printStackTrace();
            openError[0] = e1;
            return;
          }
          IndexSearcher searcher = new IndexSearcher(reader);
          Analyzer analyzer = new WhitespaceAnalyzer();
          QueryParser word_level_parser = new QueryParser("word", analyzer);
          QueryParser char_level_parser = new QueryParser("charSeq", analyzer);

          List<Pair<String, String>> cur_pairs = new ArrayList<>();
          for (int k = start; k < fend; k++) {
            String curWord = words.get(k);
            // Empty lines are skipped before they reach the query parser.
            if (curWord.isEmpty() || curWord.equals(""))
              continue;
            String matchWord = null;
            try {
              matchWord = findVector(curWord, searcher, word_level_parser, char_level_parser);
            } catch (IOException | ParseException e) {
              e.printStackTrace();
            }
            if (matchWord == null)
              continue;
            cur_pairs.add(new Pair<String, String>(curWord, matchWord));
          }
          try {
            sem.acquire();
            // Each batch is appended as a whole, so the file lists batches in the order their
            // tasks finish, not in input order.
            results.addAll(cur_pairs);
          } catch (InterruptedException e) {
            e.printStackTrace();
          }
          sem.release();
          try {
            reader.close();
          } catch (IOException e) {
            e.printStackTrace();
          }
        }
      });
    }
    // Results are read only after this call; a task still running at that point would be missing
    // from the file.
    wq.finishWork();
    if (openError[0] != null)
      throw openError[0];

    BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outPath);
    for (Pair<String, String> pair : results) {
      outFile.write(pair.getFirst() + " " + pair.getSecond() + "\n");
    }
    outFile.close();
  }

  public static void test() {
    // A sample embedding line used to check the split at the first space that the two-argument
    // builder relies on; the last print shows how many whitespace-separated tokens follow the
    // word.
    String line = "! -0.26554 0.33531 0.2186 -0.301 -0.05547 -0.24236 0.17236 -0.16334 -0.109 1.2671 -0.33449 0.20911 -0.010205 0.2753 -0.18455 0.017111 -0.037401 1.3706 -0.17785 -0.15351 0.099583 -0.31839 0.077433 0.049495 -0.053451 -0.034892 0.16875 0.028741 0.20523 -0.10273 0.12935 0.35585 0.0040188 0.079254 0.2442 5 0.27667 0.080892 0.30308 -0.085076 0.0010352 0.1273 0.11868 0.20868 -0.14019 0.24865 0.31383 -0.55654 0.086916 0.40284 0.036714 0.14341 0.30447 0.17 679 -0.20325 -0.086745 -0.059375 0.10775 0.26919 0.036491 0.12037 -0.18979 0.19414 -0.018552 -0.45914 0.12681 -0.054521 -0.22054 0.11147 0.0084313 0.2 0667 0.3106 -0.092659 0.31766 0.16209 0.45862 0.00011182 -0.088286 -0.3703 0.053689 0.79508 -0.24994 0.43256 0.088471 0.41864 0.11771 0.046896 0.53549 -0.86838 0.15809 0.49917 0.26179 0.5214 0.35645 0.14372 -0.36987 -0.14 -0.62828 -0.31675 -0.019247 -0.074357 0.20714 -0.15843 -0.29743 -0.21549 0.080 076 1.1832 0.48673 0.14721 0.1263 0.026231 0.36053 -0.68196 0.55184 0.061528 0.0033425 0.048489 0.13825 -0.15156 -0.06984 -0.099947 0.23865 0.13611 0. 26055 -0.044013 0.025868 -0.27526 -0.084552 0.046746 0.086153 -0.18508 -0.093114 -0.59787 -0.25463 0.082126 -0.14104 0.24358 -0.24225 0.2969 -0.16202 0.60339 -2.0813 0.55412 0.76675 -0.1992 0.32305 -0.17755 -0.16761 0.38451 -0.34128 0.038295 -0.20701 0.87338 -0.22934 -0.14054 0.49033 -0.36845 0.2692 6 -0.40554 0.34307 -0.17314 0.18955 -0.15305 -0.077203 -0.34467 0.099602 0.2491 -0.15662 -0.14328 0.03202 0.57149 -0.0097738 -0.084682 -0.31799 0.1010 1 -0.16099 0.06637 0.25543 0.15427 -0.37382 -0.10029 -0.24851 -0.099441 -0.16696 -0.2552 -0.26483 -0.54984 -0.47636 -0.30128 0.19842 0.0627 -0.11024 -0.21813 0.332 0.2703 0.024467 0.2299 0.002906 -0.3299 0.7421 0.17305 -0.34286 0.10717 0.25081 -0.051652 0.2143 0.05634 -0.055078 0.23547 0.098905 -0.4987 -0.040825 -0.43741 -0.15599 0.12596 -0.0052259 0.42925 0.37281 -0.054302 -0.54095 0.3625 -0.30536 0.14411 -0.27903 0.04563 0.27276 -0.049394 -0.30396 0.53267 -0.0066274 -0.10888 0.12579 -0.34876 -0.17502 -0.026133 0.025876 0.46289 -0.11516 -0.19461 -0.17781 -0.18374 0.20147 -0.2128 -0.15289 0.17298 0.22503 -0.095777 -0.074261 0.052321 0.16853 0.58565 0.027345 0.1277 -0.4063 -0.13299 -0.21093 0.59611 0.17409 0.12483 -0.15014 -0.046455 -0.010728 -0.14175 -0.38314 0.04141 -0.25619 -0.042536 0.3505 -0.24369 0.53533 0.25372 -0.59328 -0.016591 -0.72031 0.092813 -0.45688 -0.10833 -0.038946 -0.035834 0.20215 0.40055 0.37802 -0.1292 -0.0091766 -0.010482 0.04329 0.13123 0.33219 0.15346 0.035997 -0.0083019 -0.38645 -0.15056 -0.032827 -0.10529 0.28397 -0.255 0.15195 -0.17859 -0.062878 0.16232";
    String word = line.substring(0, line.indexOf(" ")).trim();
    String vector = line.substring(line.indexOf(" ") + 1).trim();
    System.out.println(word);
    System.out.println(vector);
    System.out.println(vector.split("\\s+").length);
  }

  public static void search4knownwords(String wordVecPath, String wordVecType, String vocabPath, String outPath)
          throws IOException {
    System.out.print("Loading word vector ... ");
    WordVectorAligner wordvec = new WordVectorAligner(wordVecPath, wordVecType);
    System.out.print(wordvec.getWordSize());
    System.out.println(" DONE!");
    // The TreeSet removes duplicate vocabulary lines and processes words in sorted order.
    Set<String> vocab = new TreeSet<>(IOUtils.readLines(vocabPath));
    Set<String> unks = new TreeSet<>();
    // Writes two files sharing one prefix: words found in the embedding with their vectors go to
    // .known.vectors, and the rest are collected for .unk.
    BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outPath + ".known.vectors");
    for (String word : vocab) {
      if (!wordvec.containWord(word)) {
        unks.add(word);
        continue;
      }
      float[] values = wordvec.getVector(word);
      String vector = "";
      for (float value : values)
        vector += " " + value;
      vector = vector.trim();
      outFile.write(word + " " + vector + "\n");
    }
    outFile.close();

    outFile = IOUtils.build_UTF8_OutputStream(outPath + ".unk");
    for (String word : unks) {
      // The limit is strict: a 10-character word is kept and an 11-character word is dropped.
      if (word.length() > 10) // remove too long words
        continue;
      outFile.write(word + "\n");
    }
    outFile.close();
    System.out.println("DONE!");
  }

  /**
   * Sequential version: a vocabulary word found in the embedding maps to itself; otherwise its
   * nearest word by n-grams is used, and that word's vector is written under the original word.
   * Duplicate vocabulary lines give duplicate output lines.
   */
  public static void collect_word_vec_for_vocab(String vocabPath, String outPath, String wordvecPath, String wordvecType,
          String indexPath) throws IOException, ParseException {
    System.out.print("Loading word vector ... ");
    WordVectorAligner wordvec = new WordVectorAligner(wordvecPath, wordvecType);
    System.out.print(wordvec.getWordSize());
    System.out.println(" DONE!");

    System.out.print("Loading lucene index ... ");
    IndexReader reader = null;
    try {
      // An open failure is only printed here, leaving reader null for the searcher built below.
      reader = DirectoryReader.open(FSDirectory.open(Paths.get(indexPath)));
    } catch (IOException e) {
      e.printStackTrace();
    }
    IndexSearcher searcher = new IndexSearcher(reader);
    Analyzer analyzer = new WhitespaceAnalyzer();
    QueryParser word_level_parser = new QueryParser("word", analyzer);
    QueryParser char_level_parser = new QueryParser("charSeq", analyzer);
    System.out.println(" DONE!");
    List<String> allWords = IOUtils.readLines(vocabPath);
    BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outPath);
    for (String word : allWords) {
      String matchWord = null;
      if (wordvec.containWord(word)) {
        matchWord = word;
      } else {
        matchWord = findVector(word, searcher, null, char_level_parser);
      }
      if (matchWord == null)
        continue;
      float[] values = wordvec.getVector(matchWord);
      // A word found in the index may be missing from the loaded embedding; such words are
      // skipped.
      if (values == null)
        continue;
      String vector = "";
      for (float value : values)
        vector += " " + value;
      vector = vector.trim();
      outFile.write(word + " " + vector + "\n");
    }
    outFile.close();
    reader.close();
  }

  public static void collect_word_vec_for_vocab_parallel(String vocabPath, String outPath, String wordvecPath,
          String wordvecType, String indexPath, int numThreads) throws IOException, ParseException {
    System.out.print("Loading word vector ... ");
    WordVectorAligner wordvec = new WordVectorAligner(wordvecPath, wordvecType);
    System.out.print(wordvec.getWordSize());
    System.out.println(" DONE!");

    List<String> words = IOUtils.readLines(vocabPath);
    BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outPath);
    List<String> unkwords = new ArrayList<>();
    // First pass: words with an exact vector are written straight away, and only the rest go to
    // the parallel n-gram search.
    for (String word : words) {
      if (!wordvec.containWord(word)) {
        unkwords.add(word);
        continue;
      }
      float[] values = wordvec.getVector(word);
      if (values == null)
        continue;
      String vector = "";
      for (float value : values)
        vector += " " + value;
      vector = vector.trim();
      outFile.write(word + " " + vector + "\n");
    }

    // try to handle unk words
    System.out.println("Number of unk words is: " + unkwords.size());
    // Batches are cut from the unknown words only, in the same way as parallelSearchWithLucene.
    int batchSize = NumUtils.upperBound((float) unkwords.size() / numThreads);
    IOException[] openError = new IOException[1];
    WorkQueue wq = new WorkQueue(numThreads);
    List<Pair<String, String>> results = new ArrayList<>();
    Semaphore sem = new Semaphore(1);
    for (int i = 0; i < numThreads; i++) {
      int start = i * batchSize;
      if (start >= unkwords.size())
        continue;
      int end = start + batchSize;
      if (end > unkwords.size())
        end = unkwords.size();
      int fend = end;
      int curBatch = i;

      wq.execute(new Runnable() {
        @Override
        public void run() {
          IndexReader reader = null;
          try {
            reader = DirectoryReader.open(FSDirectory.open(Paths.get(indexPath)));
          } catch (IOException e) {
            e.printStackTrace();
            openError[0] = e;
            return;
          }
          IndexSearcher searcher = new IndexSearcher(reader);
          Analyzer analyzer = new WhitespaceAnalyzer();
          QueryParser word_level_parser = new QueryParser("word", analyzer);
          QueryParser char_level_parser = new QueryParser("charSeq", analyzer);

          List<Pair<String, String>> cur_pairs = new ArrayList<>();
          for (int k = start; k < fend; k++) {
            // These words already failed containWord in the first pass, so the lookup below
            // normally goes to findVector.
            String word = unkwords.get(k);
            String matchWord = null;
            if (wordvec.containWord(word)) {
              matchWord = word;
            } else {
              try {
                matchWord = findVector(word, searcher, null, char_level_parser);
              } catch (IOException | ParseException e) {
                e.printStackTrace();
              }
            }
            if (matchWord == null)
              continue;
            float[] values = wordvec.getVector(matchWord);
            if (values == null)
              continue;
            String vector = "";
            for (float value : values) {
              vector += " " + value;
            }

            vector = vector.trim();
            // Unlike parallelSearchWithLucene, the pair holds the original word and the matched
            // word's vector text, which is ready to write.
            cur_pairs.add(new Pair<String, String>(word, vector));
          }
          try {
            sem.acquire();
            results.addAll(cur_pairs);
          } catch (InterruptedException e) {
            e.printStackTrace();
          }
          sem.release();
          try {
            reader.close();
          } catch (IOException e) {
            e.printStackTrace();
          }
        }
      });
    }
    wq.finishWork();
    // Closing before the rethrow flushes the known-word lines already written.
    if (openError[0] != null) {
      outFile.close();
      throw openError[0];
    }

    // Lines for unknown words follow all known-word lines, in the order their batches finished.
    for (Pair<String, String> pair : results)
      outFile.write(pair.getFirst() + " " + pair.getSecond() + "\n");
    outFile.close();
  }

  @Option(name = "-inPath", usage = ".")
  String inPath = null;

  @Option(name = "-wordvecType", usage = ".")
  String wordVecType = null;

  @Option(name = "-outPath", usage = ".")
  String outPath;

  /**
   * Meaning depends on mode: the embedding file for build_lucene, search_for_known and
   * collect_wordvec, and the index directory for search_for_unknown.
   */
  @Option(name = "-model", usage = ".")
  String modelPath = "/home/user/wordvec/luceneIndex/";

  /**
   * Read only by collect_wordvec, where modelPath holds the embedding file instead.
   */
  @Option(name = "-index", usage = ".")
  String indexPath;

  @Option(name = "-mode", usage = ".")
  String mode = "lucene";

  /**
   * Sets both the WorkQueue size and the number of batches.
   */
  @Option(name = "-numThreads", usage = ".")
  int numThreads = 10;

  /**
   * Parses options into a fresh instance, then dispatches on mode; any other value, including the
   * default, falls through to the final message.
   */
  public static void main(String[] args) throws IOException, ParseException {
    CollectWordVecWithLuceneSearch cmdOptions = new CollectWordVecWithLuceneSearch();
    CmdLineParser cmdParser = new CmdLineParser(cmdOptions);
    try {
      cmdParser.parseArgument(args);
    } catch (CmdLineException e) {
      e.printStackTrace();
      System.out.println("---------------Collect Word Vec With Lucene Search---------------");
      System.out.println("Usages:");
      cmdParser.printUsage(System.out);
      System.out.println("----------------------------------------------------------------------");
      // A parse error prints the usage and exits with status -1.
      System.exit(-1);
    }

    if (cmdOptions.mode.equals("build_lucene")) {
      System.out.println("Build lucene index for word embedding model at " + cmdOptions.modelPath);
      // Here outPath is the directory that receives the new index.
      buildLuceneIndexWithWordVectors(cmdOptions.modelPath, cmdOptions.wordVecType, cmdOptions.outPath);
    } else if (cmdOptions.mode.equals("search_for_unknown")) {
      System.out
              .println("Search word vectors for unknown words based on lucene index at " + cmdOptions.modelPath);
      // Deduplicated and sorted before being split into batches.
      Set<String> words = new TreeSet<>(IOUtils.readLines(cmdOptions.inPath));
      System.out.println("Number of words is " + words.size());
      parallelSearchWithLucene(new ArrayList<String>(words), cmdOptions.modelPath, cmdOptions.outPath,
              cmdOptions.numThreads);
    } else if (cmdOptions.mode.equals("search_for_known")) {
      System.out.println(
              "Search word vectors for known words based on word vector files at " + cmdOptions.modelPath);
      search4knownwords(cmdOptions.modelPath, cmdOptions.wordVecType, cmdOptions.inPath, cmdOptions.outPath);
    } else if (cmdOptions.mode.equals("collect_wordvec")) {
      collect_word_vec_for_vocab_parallel(cmdOptions.inPath, cmdOptions.outPath, cmdOptions.modelPath,
              cmdOptions.wordVecType, cmdOptions.indexPath, cmdOptions.numThreads);
    }

    System.out.println("DONE!");
  }

  /**
   * Builds an index from a fixed word2vec file into a directory beside it, using the
   * three-argument builder.
   */
  public static void main1(String[] args) throws IOException, ParseException {
    String baseDir = "/home/user/wordvec/en/";
    String wordVecPath = baseDir + "wordvec.bin";
    String wordVecType = "word2vec";
    String luceneIndexPath = baseDir + "luceneIndex";

    buildLuceneIndexWithWordVectors(wordVecPath, wordVecType, luceneIndexPath);
    System.out.println("DONE!");
  }
}
