/*
 * Builds candidate rank lists by querying a Lucene index of questions with each input question and
 * labelling every retrieved hit. The generateCandidatesFor* methods read tab-separated question
 * files into WEAQuestion objects. They pass them either to generateRerankFile, which uses one
 * searcher and one output file, or to generateRerankFile_parallel, which uses one searcher and one
 * output file per batch. Both call searchForOneQuestion for each question; it returns a block made
 * of a header line with the question's line number or text, then one "polarity\tlineNum" line per
 * kept hit. Blocks are written one after another, each followed by an empty line.
 */
package renviza.watson.wea.competition6;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.core.WhitespaceAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.queryparser.classic.QueryParser;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.store.FSDirectory;

import renviza.threads.WorkQueue;
import renviza.util.IOUtils;
import renviza.util.NumUtils;
import renviza.util.StrUtils;
import renviza.watson.wea.common.WEAQuestion;

public class GenerateRankListWithLucene {

    /**
     * search for candidate sentences
     * @param searcher
     * @param question
     * @param n
     * @return a list in which each element is a line
     * @throws ParseException
     * @throws IOException
     */
    public static List<String> searchForOneQuestion(IndexSearcher searcher,
                                                    QueryParser parser,
                                                    WEAQuestion question,
                                                    int n,
                                                    boolean allowExactMatch)
            throws ParseException, IOException {
        // Appended to every query so the string handed to the parser is never empty, even when the
        // question text is.
        String pseudoWord = "aaabbbcccddd";
        int maxWords = 200;
        // Search
        String line = StrUtils.concatenate(question.getQuestionText()).toLowerCase();
        // truncate the query to avoid only length issue

        String queryLine = line;

        String[] words = queryLine.split("\\s+");
        // Queries longer than maxWords whitespace-separated tokens are cut to their first maxWords
        // tokens; for example, a 250-token question keeps tokens 0 to 199, while line itself stays
        // untruncated for the self-match check below.
        if (words.length > maxWords){
            queryLine = "";
            for (int i = 0; i < maxWords; i ++) {
                queryLine += " " + words[i];
            }
        }
        // escape neutralises query-syntax characters such as quotes, colons and parentheses so the
        // lowercased text is parsed as plain terms; trim drops the leading space that the
        // truncation loop adds.
        Query query = parser.parse(QueryParser.escape(queryLine.trim() + " " + pseudoWord));

        // At most n hits come back, so end below is the smaller of n and the number actually
        // found.
        TopDocs results = searcher.search(query, n);
        ScoreDoc[] hits = results.scoreDocs;
        List<String> candidates = new ArrayList<>(n);
        // The first element of the returned list identifies the query: its line number when
        // non-negative, otherwise its raw question text.
        int cur_LineNum = question.getLineNum();
        if (cur_LineNum >= 0){
            candidates.add(question.getLineNum() + "");
        }else {
            candidates.add(question.getQuestionText());
        }

        // evalute whether the hits have answer
        int start = 0;
        int end = Math.min(n, hits.length);
        boolean hasPositive = false;
        String inputQuestionID = question.getQID();
        // IDs of the form X-split-Y are reduced to X, so every piece split from the same source
        // question shares one ID for the self-retrieval check below.
        if (inputQuestionID.contains("-split-"))
            inputQuestionID = inputQuestionID.split("-split-")[0];
        for (int i = start; i < end; i++) {
            // checkin text to avoid self-retrieval
            Document doc = searcher.doc(hits[i].doc);
            String curQuestionText = doc.get("questionText");
            String QID = doc.get("QID");
            String lineNum = doc.get("lineNum");

            // With exact matches disallowed, a hit is dropped when it comes from the same source
            // question or its indexed text equals the untruncated lowercased query; dropped hits
            // are not replaced, so a block can hold fewer than n candidate lines.
            if (!allowExactMatch) {
                if (QID.contains("-split-"))
                    QID = QID.split("-split-")[0];
                if (inputQuestionID.equals(QID) || curQuestionText.toLowerCase().equals(line.toLowerCase())){
                    continue;
                }
            }

            // The hit's rank i is passed as the index argument, and the PAUTIDs string stored with
            // the indexed document supplies the candidate's label set.
            WEAQuestion candiQuestion = new WEAQuestion(i + "",
                    doc.get("QID"), doc.get("questionText"),
                    question.getDomain(),
                    doc.get("PAUTIDs"));
            String polarity = "0";

            // A hit is positive when it shares at least one PAUTID with the query; a query with
            // null or empty PAUTIDs labels every hit 0.
            if (question.getPAUTIDs() != null && !question.getPAUTIDs().isEmpty()) {
                for (String PAUTID : candiQuestion.getPAUTIDs()) {
                    if (question.getPAUTIDs().contains(PAUTID)){
                        // really positive
                        polarity = "1";
                    }
                }
            }
            if (polarity.equals("1"))
                hasPositive = true;
            // polarity \t lineNum
            String outline = polarity + "\t" + lineNum;
            // lineNum is the stored field of the indexed document, so each candidate line points
            // back into the indexed collection rather than to the hit's rank.
            candidates.add(outline);
        }

        return candidates;
    }

    /**
     * generate rerank file for learning
     * @param indexPath
     * @param questions
     * @param n
     * @param allowExactMatch
     * @param outPath
     * @throws IOException
     * @throws ParseException
     */
    public static void generateRerankFile(String indexPath,
                                          List<WEAQuestion> questions,
                                          int n,
                                          boolean allowExactMatch,
                                          String outPath)
            throws IOException, ParseException {
        String field = "questionText";
        // try-with-resources closes the writer, reader and directory even when a search throws; a
        // ParseException or IOException from any question stops the remaining ones.
        try (FSDirectory dir = FSDirectory.open(Paths.get(indexPath));
             IndexReader reader = DirectoryReader.open(dir);
             BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outPath)) {
            IndexSearcher searcher = new IndexSearcher(reader);
            Analyzer analyzer = new WhitespaceAnalyzer();
            // Queries are split on whitespace only and matched against the questionText field, so
            // query terms stay exactly as searchForOneQuestion lowercased them.
            QueryParser parser = new QueryParser(field, analyzer);

            for (int i = 0; i < questions.size(); i++) {
                // Prints a progress counter every 100 questions.
                if ( i % 100 == 0){
                    System.out.print(i + " ");
                }
                WEAQuestion question = questions.get(i);
                List<String> candidates = searchForOneQuestion(searcher, parser, question, n, allowExactMatch);
                if (candidates != null) {
                    for (String line : candidates)
                        outFile.write(line + "\n");
                    // The empty line closes the block, which is what separates one question's
                    // candidates from the next in the output.
                    outFile.write("\n");
                }
            }
            System.out.println();
        }
    }

    /**
     * parallel version of generateRerankFile, one output file per batch
     * @param indexPath
     * @param questions
     * @param n
     * @param allowExactMatch
     * @param outPath
     * @param numThreads
     */
    public static void generateRerankFile_parallel(String indexPath,
                                                   List<WEAQuestion> questions,
                                                   int n,
                                                   boolean allowExactMatch,
                                                   String outPath,
                                                   int numThreads)
            throws IOException, ParseException {
        // reuse part of generateRerankFile
        int batchSize = NumUtils.upperBound( ((float) questions.size()) / numThreads);
        // Questions are cut into contiguous slices of batchSize, where slice i covers
        // [i*batchSize, min((i+1)*batchSize, size)). For example, if upperBound gives 3 for 10
        // questions and 4 threads, the slices are 0-2, 3-5, 6-8 and 9; a slice whose start lies
        // past the end is never submitted.
        WorkQueue wq = new WorkQueue(numThreads);
        for (int i = 0; i < numThreads; i++){
            int start = i * batchSize;
            if (start < questions.size()) {
                int end = start + batchSize;
                if (end > questions.size()){
                    end = questions.size();
                }
                // end is reassigned above, so it is copied into fend, and i into cur_batch, to
                // give the anonymous Runnable effectively final values to capture.
                int fend = end;
                int cur_batch = i;
                wq.execute(new Runnable(){
                    public void run() {
                        // Each task opens its own directory, reader, searcher and parser instead
                        // of sharing one across threads, and closes the reader and directory when
                        // it ends.
                        try (FSDirectory dir = FSDirectory.open(Paths.get(indexPath));
                             IndexReader reader = DirectoryReader.open(dir)) {
                            String field = "questionText";
                            IndexSearcher searcher = new IndexSearcher(reader);
                            Analyzer analyzer = new WhitespaceAnalyzer();
                            QueryParser parser = new QueryParser(field, analyzer);
                            // The batch suffix gives every task a distinct file, for example
                            // outPath.0 to outPath.3; reading them in batch order gives the same
                            // block order as the sequential version.
                            BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outPath + "." + cur_batch);
                            for (int k = start; k < fend; k++) {
                                WEAQuestion question = questions.get(k);
                                List<String> candidates = searchForOneQuestion(searcher, parser, question, n, allowExactMatch);
                                if (candidates != null) {
                                    for (String line : candidates)
                                        outFile.write(line + "\n");
                                    outFile.write("\n");
                                }
                            }
                            outFile.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        }
        // Called once, after every slice has been submitted to the queue.
        wq.finishWork();
    }

    public static void generateCandidatesForTrainSet()
            throws IOException, ParseException {
        System.out.print("Reading training questions ... ");
        // Each row holds index, QID, question text and PAUTIDs separated by tabs, and the first
        // column becomes the WEAQuestion index.
        String inpath = "/5mb/e/qaRanker01/competition6/data_6_1/learn2rank/train.sentence.clean.split";
        List<WEAQuestion> questions = new ArrayList<>();
        BufferedReader inFile = IOUtils.build_UTF8_InputStream(inpath);
        String line = "";
        while ( (line = inFile.readLine()) != null){
            String[] items = line.split("\t");
            String index = items[0];
            String QID = items[1];
            // Rows whose QID starts with "from" are skipped and produce no block.
            if (QID.startsWith("from"))
                continue;
            String text = items[2];
            String PAUTIDs = items[3];
            WEAQuestion question = new WEAQuestion(index, QID, text, "comp6", PAUTIDs);
            questions.add(question);
        }
        inFile.close();
        System.out.println("DONE!");

        String index_path = "/5mb/e/qaRanker01/competition6/lucene/comp6_1_split";
        // Training keeps up to 200 hits per question and excludes hits from the same source
        // question or with identical text.
        int n = 200;
        boolean allowExactMatch = false;
        String outpath = "/5mb/e/qaRanker01/competition6/data_6_1/learn2rank/ranklist/train.ranklist";
        // One thread per available processor, each writing its own train.ranklist.<batch> file.
        int numThreads = Runtime.getRuntime().availableProcessors();
        System.out.println("Current available processors: " + numThreads);
        generateRerankFile_parallel(index_path, questions, n, allowExactMatch, outpath, numThreads);
        System.out.println("DONE!");
    }

    public static void generateCandidatesForDevSet()
            throws IOException, ParseException {
        System.out.print("Reading dev questions ... ");
        // Dev rows have three tab-separated columns (QID, text and PAUTIDs) and no index column,
        // so every question is given "-1" as its index.
        String inpath = "/5mb/e/qaRanker01/competition6/data_6_1/learn2rank/dev.sentences.clean";
        List<WEAQuestion> questions = new ArrayList<>();
        BufferedReader inFile = IOUtils.build_UTF8_InputStream(inpath);
        String line = "";
        while ( (line = inFile.readLine()) != null){
            String[] items = line.split("\t");
            String QID = items[0];
            String text = items[1];
            String PAUTIDs = items[2];
            WEAQuestion question = new WEAQuestion("-1", QID, text, "comp6", PAUTIDs);
            questions.add(question);
        }
        inFile.close();
        System.out.println("DONE!");

        String indexPath = "/5mb/e/qaRanker01/competition6/lucene/comp6_1_split";
        // Dev keeps up to 500 hits, allows exact matches and writes a single file sequentially.
        int n = 500;
        boolean allowExactMatch = true;
        String outpath = "/5mb/e/qaRanker01/competition6/data_6_1/learn2rank/ranklist/dev.ranklist";
        generateRerankFile(indexPath, questions, n, allowExactMatch, outpath);
        System.out.println("DONE!");
    }

    public static void generateCandidatesForTestSet()
            throws IOException, ParseException {
        System.out.print("Reading test questions ... ");
        // Same three-column layout and settings as the dev path, reading the test file and writing
        // test.ranklist.
        String inpath = "/5mb/e/qaRanker01/competition6/data_6_1/learn2rank/test.sentences.clean";
        List<WEAQuestion> questions = new ArrayList<>();
        BufferedReader inFile = IOUtils.build_UTF8_InputStream(inpath);
        String line = "";
        while ((line = inFile.readLine()) != null){
            String[] items = line.split("\t");
            String QID = items[0];
            String text = items[1];
            String PAUTIDs = items[2];
            WEAQuestion question = new WEAQuestion("-1", QID, text, "comp6", PAUTIDs);
            questions.add(question);
        }
        inFile.close();
        System.out.println("DONE!");

        String indexPath = "/5mb/e/qaRanker01/competition6/lucene/comp6_1_split";
        int n = 500;
        boolean allowExactMatch = true;
        String outpath = "/5mb/e/qaRanker01/competition6/data_6_1/learn2rank/ranklist/test.ranklist";
        generateRerankFile(indexPath, questions, n, allowExactMatch, outpath);
        System.out.println("DONE!");
    }

    public static void main(String[] args) throws IOException, ParseException {
        // Only the training rank list is generated here; the dev and test generators run only when
        // called directly.
        generateCandidatesForTrainSet();
        System.out.println("DONE!");
    }
}
