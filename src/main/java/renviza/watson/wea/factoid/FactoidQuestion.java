/*
 * Loads factoid questions from XML into plain objects that hold the question text, answer regex
 * patterns, ranked candidate chunk blocks, passages and optional annotations, and scores the
 * ranked candidates against those patterns. readQuestions parses one file with dom4j and hands
 * each child of the root to readQuestionFromXMLFile, which normalizes the text, wraps patterns as
 * whole-token regexes and fills the optional fields through setters. The static extract helpers
 * each take the value after a fixed "CHK: ... :" key in a newline-separated chunk block. evaluate
 * uses them to find the rank of each question's first matching chunk and prints top-k accuracy.
 * The FOF readers gather questions from many files, either in turn or through a worker queue that
 * guards the shared result list with a one-permit semaphore.
 */
package renviza.watson.wea.factoid;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Semaphore;

import org.apache.commons.lang3.StringEscapeUtils;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

import renviza.datastructure.Counter;
import renviza.threads.WorkQueue;
import renviza.util.IOUtils;
import renviza.util.StrUtils;

public class FactoidQuestion implements Serializable, Comparable<FactoidQuestion> {
    private static final long serialVersionUID = 1L;
    /**
     * Trimmed QNUM text; evaluate_submission_file uses it as the key that links submission rows to
     * patterns.
     */
    String QID;
    String questionText;
    /**
     * Regex strings built by readQuestionFromXMLFile, empty rather than null when the XML has no
     * QPATS.
     */
    List<String> patterns;
    /**
     * Raw multi-line "CHK:" blocks in XML order; evaluate treats the list index as the candidate's
     * rank, with index 0 as the best.
     */
    List<String> chunks;

    /**
     * Null when there is no PASSAGES element; otherwise the fixed-size list from Arrays.asList, so
     * add and remove throw.
     */
    List<String> passages;

    String atps;
    String parseTree;
    String focus;

    /**
     * Space-separated "start-end-type" spans built by extractAllEntities, or null when there is no
     * TOKINFO element.
     */
    String entityLine;

    /**
     * The lists are stored as given, so later changes the caller makes to them show through the
     * getters.
     */
    public FactoidQuestion(String qID, String text, List<String> patterns, List<String> chunks) {
        super();
        QID = qID;
        this.questionText = text;
        this.patterns = patterns;
        this.chunks = chunks;
    }

    public String getQID() {
        return QID;
    }

    public void setQID(String qID) {
        QID = qID;
    }

    public String getQuestionText() {
        return questionText;
    }

    public void setQuestionText(String questionText) {
        this.questionText = questionText;
    }

    public List<String> getPatterns() {
        return patterns;
    }

    public void setPatterns(List<String> patterns) {
        this.patterns = patterns;
    }

    public List<String> getChunks() {
        return chunks;
    }

    public void setChunks(List<String> chunks) {
        this.chunks = chunks;
    }

    public String getAtps() {
        return atps;
    }

    public void setAtps(String atps) {
        this.atps = atps;
    }

    public String getParseTree() {
        return parseTree;
    }

    public void setParseTree(String parseTree) {
        this.parseTree = parseTree;
    }

    public String getFocus() {
        return focus;
    }

    public void setFocus(String focus) {
        this.focus = focus;
    }

    public List<String> getPassages() {
        return passages;
    }

    public void setPassages(List<String> passages) {
        this.passages = passages;
    }

    public String getEntityLine() {
        return entityLine;
    }

    public void setEntityLine(String entityLine) {
        this.entityLine = entityLine;
    }

    @Override
    public String toString() {
        // Only QID, text and patterns are printed, with no newline after the pattern list.
        StringBuffer sb = new StringBuffer();
        sb.append("QID: " + QID + "\n");
        sb.append("questionText: " + questionText + "\n");
        sb.append("patterns: " + patterns);

        return sb.toString();
    }

    @Override
    public int compareTo(FactoidQuestion o) {
        // Every pair compares equal, so a stable sort such as Collections.sort leaves a list of
        // questions in its current order.
        return 0;
    }

    /**
     * Each direct child of the root is read as a question whatever its element name, and the
     * questions keep document order.
     */
    public static List<FactoidQuestion> readQuestions(String inpath) throws IOException {
        List<FactoidQuestion> questions = new ArrayList<FactoidQuestion>();
        // read XML file with dom4j
        SAXReader reader = new SAXReader();
        Document document = null;
        try {
            document = reader.read(new File(inpath));
        } catch (DocumentException e) {
            // The dom4j parse error is wrapped so that callers only need to handle IOException.
            throw new IOException("Failed to parse " + inpath, e);
        }
        Element root = document.getRootElement();
        for (Iterator<Element> questionIter = root.elementIterator(); questionIter.hasNext(); ) {
            // each question block
            Element questionElement = questionIter.next();
            FactoidQuestion question = readQuestionFromXMLFile(questionElement);
            questions.add(question);
        }

        return questions;
    }

    private static FactoidQuestion readQuestionFromXMLFile(Element questionElement) {
        // QNUM and TEXT are required: elementText yields null for a missing child, and trim would
        // then throw a NullPointerException.
        String QID = questionElement.elementText("QNUM").trim();
        String questionText = questionElement.elementText("TEXT").trim();
        // The text is normalized before it is stored, so getQuestionText returns lower-case text
        // and never the raw XML.
        questionText = StrUtils.removeSIREClassLabel(questionText);
        questionText = questionText.toLowerCase();
        questionText = StrUtils.concatenate(questionText);
        // patterns
        List<String> patterns = new ArrayList<String>();
        Element patternsElement = questionElement.element("QPATS");
        if (patternsElement != null) {
            for (Iterator<Element> patternIter = patternsElement.elementIterator(); patternIter.hasNext(); ) {
                Element patternElement = patternIter.next();
                String curPattern = patternElement.getText().trim();
                // A pattern that already starts with (\s|^) is kept as it is. Any other pattern is
                // wrapped so that it only matches a whole whitespace-bounded span; for example
                // "obama" becomes (^|\s)(obama)($|\s).
                if (!curPattern.startsWith("(\\s|^)")) {
                    curPattern = "(^|\\s)(" + curPattern + ")($|\\s)";
                }
                patterns.add(curPattern);
            }
        }
        // chunks
        List<String> chunks = new ArrayList<String>();
        Element chunksElement = questionElement.element("CHUNKS");
        if (chunksElement != null) {
            // Chunks keep their XML order, and evaluate relies on that order as the ranking.
            for (Iterator<Element> chunkIter = chunksElement.elementIterator(); chunkIter.hasNext(); ) {
                Element chunkElement = chunkIter.next();
                String curChunk = chunkElement.getText().trim();
                chunks.add(curChunk);
            }
        }
        // atp
        Element atpElement = questionElement.element("ATP");
        // The optional scalar fields stay null when their element is absent, while patterns and
        // chunks fall back to empty lists.
        String atp = null;
        if (atpElement != null) {
            atp = atpElement.getText().trim();
        }
        // Parse Tree
        String parseTree = null;
        Element parseTreeElement = questionElement.element("QPARSE");
        if (parseTreeElement != null) {
            parseTree = parseTreeElement.getText().trim();
        }
        // focus
        String focus = null;
        Element focusElement = questionElement.element("FOCUS");
        if (focusElement != null) {
            focus = focusElement.getText().trim();
        }
        // passages
        Element passagesElement = questionElement.element("PASSAGES");
        List<String> passages = null;
        if (passagesElement != null) {
            // one passage per line
            String passagesText = passagesElement.getText().trim();
            // split drops trailing empty strings, so blank lines at the end add no passages, but
            // blank lines in the middle become empty entries.
            passages = Arrays.asList(passagesText.split("\n"));
        }

        // tokinfo
        Element tokInfoElement = questionElement.element("TOKINFO");
        String entityLine = null;
        if (tokInfoElement != null) {
            // A TOKINFO element must contain SENT, otherwise getText is called on null.
            Element sentElement = tokInfoElement.element("SENT");
            String sentText = sentElement.getText().trim();
            // Un-escape XML
            sentText = StringEscapeUtils.unescapeXml(sentText);
            entityLine = extractAllEntities(sentText);
        }

        FactoidQuestion question = new FactoidQuestion(QID, questionText, patterns, chunks);
        question.setAtps(atp);
        question.setParseTree(parseTree);
        question.setFocus(focus);
        question.setPassages(passages);
        // entities:
        question.setEntityLine(entityLine);

        return question;
    }

    /**
     * Returns the text following the "CHK: Chunk : " key in the chunk block.
     */
    public static String extractChunk(String chunkBlock) {
        // Like most extractors, this one needs the key line to be present: if no line starts with
        // the key, chunk stays null and substring throws.
        String key = "CHK: Chunk : ";
        String[] lines = chunkBlock.split("\n");
        String chunk = null;
        for (String line : lines) {
            if (line.startsWith(key)) {
                chunk = line;
                break;
            }
        }
        // The matched line starts with the key, so indexOf returns 0 and this just removes the
        // key. "CHK: Chunk : barack obama" gives "barack obama", untrimmed.
        chunk = chunk.substring(chunk.indexOf(key) + key.length());
        return chunk;
    }

    /**
     * Returns the text after "CHK: ChunkOrig : ", trimmed and cut at the first tab, so "CHK:
     * ChunkOrig : Obama\t12" gives "Obama".
     */
    public static String extractRawChunk(String chunkBlock) {
        String key = "CHK: ChunkOrig : ";
        String[] lines = chunkBlock.split("\n");
        String chunk = null;
        for (String line : lines) {
            if (line.startsWith(key)) {
                chunk = line;
                break;
            }
        }
        chunk = chunk.substring(chunk.indexOf(key) + key.length());
        // The trim comes before the tab split, so leading tabs cannot make the first field empty.
        chunk = chunk.trim();
        // keep only the first tab-separated field
        String[] items = chunk.split("\t");
        chunk = items[0];

        return chunk;
    }

    /**
     * Returns the untrimmed remainder of the "CHK: WNFocus : " line; it throws when that line is
     * absent.
     */
    public static String extractChunkType(String chunkBlock) {
        String key = "CHK: WNFocus : ";
        String[] lines = chunkBlock.split("\n");
        String chunk = null;
        for (String line : lines) {
            if (line.startsWith(key)) {
                chunk = line;
                break;
            }
        }
        chunk = chunk.substring(chunk.indexOf(key) + key.length());
        return chunk;
    }

    /**
     * Keeps the text before the first double space, so "CHK: QFocus : president  extra" gives
     * "president".
     */
    public static String extractQFocus(String chunkBlock) {
        String key = "CHK: QFocus : ";
        String[] lines = chunkBlock.split("\n");
        String chunk = null;
        for (String line : lines) {
            if (line.startsWith(key)) {
                chunk = line;
                break;
            }
        }
        chunk = chunk.substring(chunk.indexOf(key) + key.length());
        // split
        String[] items = chunk.split("  ");
        chunk = items[0];
        return chunk;
    }

    /**
     * Returns the untrimmed remainder of the "CHK: Focus : " line, a different key from the one
     * extractQFocus reads.
     */
    public static String extractQuestionFocus(String chunkBlock) {
        String key = "CHK: Focus : ";
        String[] lines = chunkBlock.split("\n");
        String chunk = null;
        for (String line : lines) {
            if (line.startsWith(key)) {
                chunk = line;
                break;
            }
        }
        chunk = chunk.substring(chunk.indexOf(key) + key.length());
        return chunk;
    }

    /**
     * Returns the untrimmed remainder of the "CHK: FeatString : " line; it throws when that line
     * is absent.
     */
    public static String extractFeatureString(String chunkBlock) {
        String key = "CHK: FeatString : ";
        String[] lines = chunkBlock.split("\n");
        String chunk = null;
        for (String line : lines) {
            if (line.startsWith(key)) {
                chunk = line;
                break;
            }
        }
        chunk = chunk.substring(chunk.indexOf(key) + key.length());
        return chunk;
    }

    /**
     * evaluate uses this value as the passage text when it judges passages.
     */
    public static String extractAnswer(String chunkBlock) {
        String key = "CHK: Ans : ";
        String[] lines = chunkBlock.split("\n");
        String chunk = null;
        for (String line : lines) {
            if (line.startsWith(key)) {
                chunk = line;
                break;
            }
        }
        chunk = chunk.substring(chunk.indexOf(key) + key.length());
        return chunk;
    }

    /**
     * Joins the three score strings with single spaces. When there is no NN score line, the empty
     * third part leaves a trailing space that trim removes. The CScores and SentScores lines are
     * both required.
     */
    public static String extractRealValueFeatures(String chunkBlock) {
        String realFeatures = extractCScoresFeatures(chunkBlock) + " "
                + extractSentScoresFeatures(chunkBlock) + " "
                + extractChunkNNScore(chunkBlock);

        return realFeatures.trim();
    }

    public static String extractCScoresFeatures(String chunkBlock) {
        // The key has no trailing space, so any spacing after the colon is accepted and then
        // removed by trim.
        String key = "CHK: CScores :";
        String[] lines = chunkBlock.split("\n");
        String chunk = null;
        for (String line : lines) {
            if (line.startsWith(key)) {
                chunk = line;
                break;
            }
        }
        chunk =  chunk.substring(chunk.indexOf(key) + key.length());
        return chunk.trim();
    }

    public static String extractSentScoresFeatures(String chunkBlock) {
        String key = "CHK: SentScores :";
        String[] lines = chunkBlock.split("\n");
        String chunk = null;
        for (String line : lines) {
            if (line.startsWith(key)) {
                chunk = line;
                break;
            }
        }
        chunk =  chunk.substring(chunk.indexOf(key) + key.length());
        return chunk.trim();
    }

    public static String extractChunkNNScore(String chunkBlock) {
        String key = "CHK: ChunkNNScore :";
        String[] lines = chunkBlock.split("\n");
        String chunk = null;
        for (String line : lines) {
            if (line.startsWith(key)) {
                chunk = line;
                break;
            }
        }

        // This is the only extractor that tolerates a missing key line; it returns an empty string
        // instead of throwing.
        if (chunk == null) {
            // no NN score line in this block
            return "";
        }
        chunk =  chunk.substring(chunk.indexOf(key) + key.length()).trim();
        return chunk;
    }

    /**
     * Returns the trimmed remainder of the "CHK: MapWindow :" line; it throws when that line is
     * absent.
     */
    public static String extractMapWindow(String chunkBlock) {
        String key = "CHK: MapWindow :";
        String[] lines = chunkBlock.split("\n");
        String chunk = null;
        for (String line : lines) {
            if (line.startsWith(key)) {
                chunk = line;
                break;
            }
        }
        chunk =  chunk.substring(chunk.indexOf(key) + key.length());
        return chunk.trim();
    }

    /**
     * Returns the trimmed remainder of the "CHK: MinTree :" line; it throws when that line is
     * absent.
     */
    public static String extractMinTree(String chunkBlock) {
        String key = "CHK: MinTree :";
        String[] lines = chunkBlock.split("\n");
        String chunk = null;
        for (String line : lines) {
            if (line.startsWith(key)) {
                chunk = line;
                break;
            }
        }
        chunk =  chunk.substring(chunk.indexOf(key) + key.length());
        return chunk.trim();
    }

    /**
     * Returns the trimmed remainder of the "CHK: Atag :" line; it throws when that line is absent.
     */
    public static String extractAtag(String chunkBlock) {
        String key = "CHK: Atag :";
        String[] lines = chunkBlock.split("\n");
        String chunk = null;
        for (String line : lines) {
            if (line.startsWith(key)) {
                chunk = line;
                break;
            }
        }
        chunk =  chunk.substring(chunk.indexOf(key) + key.length());
        return chunk.trim();
    }

    /**
     * Returns the trimmed remainder of the "CHK: FinalMeScore :" line; it throws when that line is
     * absent.
     */
    public static String extractFinalMeScore(String chunkBlock) {
        String key = "CHK: FinalMeScore :";
        String[] lines = chunkBlock.split("\n");
        String chunk = null;
        for (String line : lines) {
            if (line.startsWith(key)) {
                chunk = line;
                break;
            }
        }
        chunk =  chunk.substring(chunk.indexOf(key) + key.length());
        return chunk.trim();
    }

    /**
     * Returns the trimmed remainder of the "CHK: MeScores :" line; it throws when that line is
     * absent.
     */
    public static String extractMeScores(String chunkBlock) {
        String key = "CHK: MeScores :";
        String[] lines = chunkBlock.split("\n");
        String chunk = null;
        for (String line : lines) {
            if (line.startsWith(key)) {
                chunk = line;
                break;
            }
        }
        chunk =  chunk.substring(chunk.indexOf(key) + key.length());
        return chunk.trim();
    }

    public static String extractDictLabel(String chunkBlock) {
        String key = "CHK: DictLabel : ";
        String[] lines = chunkBlock.split("\n");
        String chunk = null;
        for (String line : lines) {
            if (line.startsWith(key)) {
                chunk = line;
                break;
            }
        }
        chunk = chunk.substring(chunk.indexOf(key) + key.length());
        // Labels are separated by "::". Each label is trimmed, its inner spaces become
        // underscores, and only the first copy is kept. "us president::person::us president" gives
        // "us_president person".
        String[] items = chunk.split("::");
        // remove duplicated items;
        List<String> keptItems = new ArrayList<String>(items.length);
        for (int i = 0; i < items.length; i++) {
            String curItem = items[i];
            if (curItem != null) {
                curItem = curItem.trim().replace(" ", "_");
                if (!keptItems.contains(curItem)) {
                    keptItems.add(curItem);
                }
            }
        }

        chunk = String.join(" ", keptItems);
        return chunk;
    }

    public static String extractSIRELabel(String chunkBlock) {
        String key = "CHK: Sire : ";
        String[] lines = chunkBlock.split("\n");
        String chunk = null;
        for (String line : lines) {
            if (line.startsWith(key)) {
                chunk = line;
                break;
            }
        }
        chunk = chunk.substring(chunk.indexOf(key) + key.length());
        // Splitting on whitespace leaves no spaces inside items, so the replace changes nothing,
        // and duplicates are dropped in first-seen order. "PERSON PERSON TITLE" gives "PERSON
        // TITLE".
        String[] items = chunk.split("\\s+");
        // remove duplicated items;
        List<String> keptItems = new ArrayList<String>(items.length);
        for (int i = 0; i < items.length; i++) {
            String curItem = items[i];
            if (curItem != null) {
                curItem = curItem.trim().replace(" ", "_");
                if (!keptItems.contains(curItem)) {
                    keptItems.add(curItem);
                }
            }
        }

        chunk = String.join(" ", keptItems);
        return chunk;
    }

    /**
     * Skips the first line and takes the second whitespace field of each later line. "best\n1
     * person 0.9\n2 location 0.1" gives "person,location". Each later line needs at least two
     * fields, or indexing [1] throws.
     */
    public static String extractATPs(String atps) {
        String[] items = atps.split("\n");
        List<String> allItems = new ArrayList<String>();
        for (int i = 1; i < items.length; i++) {
            String curItem = items[i];
            curItem = curItem.split("\\s+")[1];
            allItems.add(curItem);
        }

        return String.join(",", allItems);
    }

    /**
     * Returns the first line of the ATP text as it is, the same line that extractATPs skips.
     */
    public static String extractBestATP(String atps) {
        String[] items = atps.split("\n");
        return items[0];
    }

    /**
     * Reads all matching files in parallel, one task per file, and aggregates the questions.
     */
    public static List<FactoidQuestion> readQuestionsFromFOFFileParallel(String prefixs, String extension)
            throws IOException {
        // One task is queued per matching file. The combined list follows the order in which tasks
        // add their results, not the order of the files.
        final List<String> allPaths = IOUtils.getAllFilesWithPrefixAndExtension(prefixs, extension);
        List<FactoidQuestion> questions = new ArrayList<FactoidQuestion>();

        // The worker count matches the number of available processors.
        final int numThreads = Runtime.getRuntime().availableProcessors();
        System.out.println("Current available processors: " + numThreads);

        // The single permit lets only one task at a time call addAll on the shared, unsynchronized
        // ArrayList.
        Semaphore semaphore = new Semaphore(1);
        // NOW start to read and aggregate
        WorkQueue wq = new WorkQueue(numThreads);
        for (int i = 0; i < allPaths.size(); i++) {
            // A final copy of the loop index is needed because the anonymous Runnable can only
            // capture effectively final locals.
            final int curBatch = i;
            wq.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        System.out.println("Reading " + allPaths.get(curBatch));
                        List<FactoidQuestion> cur_questions = readQuestions(allPaths.get(curBatch));
                        // The permit is taken only after parsing, so files are parsed in parallel
                        // and only the list append is serialized.
                        semaphore.acquire();
                        questions.addAll(cur_questions);
                        semaphore.release();
                    } catch (IOException e) {
                        // A file that fails to parse is reported and skipped, and the other files
                        // are still read.
                        e.printStackTrace();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
        wq.finishWork();
        return questions;
    }

    /**
     * Reads the matching files one by one in path order, printing each path first. The first
     * IOException stops the whole read.
     */
    public static List<FactoidQuestion> readQuestionsFromFOFFile(String prefixs, String extension) throws IOException {
        List<String> allPaths = IOUtils.getAllFilesWithPrefixAndExtension(prefixs, extension);
        List<FactoidQuestion> questions = new ArrayList<FactoidQuestion>();
        for (String path : allPaths) {
            System.out.println(path);
            questions.addAll(readQuestions(path));
        }

        return questions;
    }

    public static List<FactoidQuestion> readQuestionsFromFOFFile(String fofPath) throws IOException {
        // The FOF file lists one question-file path per line, and each path is read in turn.
        List<String> allPaths = IOUtils.readLines(fofPath);
        List<FactoidQuestion> questions = new ArrayList<FactoidQuestion>();
        for (String path : allPaths) {
            System.out.println(path);
            questions.addAll(readQuestions(path));
        }

        return questions;
    }

    /**
     * No output file is opened here, so this wrapper only prints what the evaluation prints.
     */
    public static void evaluate(List<FactoidQuestion> questions, boolean evalPassage) {
        try {
            evaluate(questions, null, evalPassage);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * For each question, finds the index of the first chunk that a pattern accepts and counts the
     * question under every k larger than that index, then prints accuracy per k. With an output
     * path, one row per chunk is written: in passage mode it is qid, 0/1 and the matched chunks,
     * otherwise qid, chunk text and 0/1.
     */
    public static void evaluate(List<FactoidQuestion> questions, String outpath, boolean evalPassage)
            throws IOException {
        BufferedWriter outFile = null;
        if (outpath != null) {
            outFile = IOUtils.build_UTF8_OutputStream(outpath);
        }

        int total = questions.size();
        int[] kbest = new int[]{1, 3, 5, 10, 50, 100, 200, 500, 1000, 1500, 2000};
        Counter<Integer> correctCounter = new Counter<Integer>();

        // evaluate
        for (FactoidQuestion question : questions) {
            List<String> chunks = question.getChunks();
            List<String> patterns = question.getPatterns();
            String questionID = question.getQID();

            // The sentinel is above every k, so a question with no correct chunk adds to no count
            // but still counts in total.
            int firstCorrect = 1000000;
            for (int i = 0; i < chunks.size(); i++) {
                String chunk = chunks.get(i);
                boolean judgement = false;
                if (evalPassage) {
                    String passageText = extractAnswer(chunk);
                    // In passage mode the "CHK: Ans : " text is searched for the patterns, and a
                    // chunk counts as correct if anything matches.
                    List<String> matchedChunks = SearchWithLuceneIndex.findChunks(passageText, patterns);
                    if (!matchedChunks.isEmpty()) {
                        judgement = true;
                    }

                    if (outFile != null) {
                        outFile.write(questionID + "\t" + (judgement ? 1 : 0) + "\t"
                                + String.join("\t", matchedChunks) + "\n");
                    }
                } else {
                    String curChunk = extractChunk(chunk);
                    judgement = AnswerChunkGenerater.judgeChunkWithPatterns(curChunk, patterns);
                    if (outFile != null) {
                        outFile.write(questionID + "\t" + curChunk + "\t" + (judgement ? 1 : 0) + "\n");
                    }
                }

                // Chunks are scanned in ascending order, so this fires only at the first correct
                // index.
                if (judgement && firstCorrect > i) {
                    // first correct
                    firstCorrect = i;
                }
            }

            // update counts
            for (int k : kbest) {
                // The comparison is strict because indexes start at 0. A first match at index 2
                // (the third chunk) counts for k = 3, 5 and larger but not for k = 1.
                if (firstCorrect < k) {
                    correctCounter.add(k);
                }
            }
        }

        if (outFile != null) {
            outFile.close();
        }

        for (int k : kbest) {
            double correct = correctCounter.getCount(k);
            // Every question is in the denominator. With 200 questions, 50 of them right at index
            // 0, top-1 prints 25.00; an empty question list gives 0/0, which is NaN.
            double accuracy = (correct / (double) total) * 100;
            System.out.println(String.format("top-%d\t%.2f", k, accuracy));
        }
    }

    public static void evaluate(String inpath) throws IOException {
        List<FactoidQuestion> questions = FactoidQuestion.readQuestions(inpath);
        evaluate(questions, null, false);
    }

    // read submission file and evaluate
    public static void evaluate_submission_file(String xmlPath, String tsvFile) throws IOException {
        List<FactoidQuestion> questions = FactoidQuestion.readQuestions(xmlPath);
        Map<String, List<String>> qid_patterns = new TreeMap<String, List<String>>();
        for (FactoidQuestion question : questions) {
            String qid = question.getQID();
            List<String> patterns = question.getPatterns();
            // If QIDs repeat, the later question's patterns replace the earlier ones.
            qid_patterns.put(qid, patterns);
        }

        List<String> lines = IOUtils.readLines(tsvFile);
        int total = lines.size();
        int correct = 0;
        for (String line : lines) {
            String[] items = line.split("\t");
            String qid = items[0];
            String chunk = items.length > 1 ? items[1] : null;
            List<String> patterns = qid_patterns.get(qid);
            if (patterns == null) {
                continue;
            }
            if (chunk != null && AnswerChunkGenerater.judgeChunkWithPatterns(chunk, patterns)) {
                correct++;
            }
        }
        double acc = ((double) correct / (double) total) * 100;
        System.out.println("total: " + total);
        System.out.println("correct: " + correct);
        System.out.println("acc: " + acc);
    }

    /**
     * Builds space-separated "start-end-type" spans for the entities found in the token lines.
     */
    public static String extractAllEntities(String text) {
        // Each line is one token. A line with more than six whitespace fields has its entity ID at
        // field 6 and its type at field 7, so such lines need at least eight fields. A run of
        // lines with the same ID becomes one span from its first line index to an exclusive end.
        // An empty input gives an empty string.
        String[] lines = text.trim().split("\n");
        int start = 0;
        String entityID = null;
        String entityType = null;
        String outString = "";
        for (int i = 0; i < lines.length; i++) {
            String curLine = lines[i];
            String[] items = curLine.split("\\s+");
            // A line whose fields begin "T: 1 nfl NNP 2 name" has the entity ID as its seventh
            // field, because "T:" itself is field 0.
            if (items.length > 6) {
                String curEntityID = items[6];
                String curEntityType = items[7];
                if (entityID != null) {
                    // When a different entity starts on the very next line, the open span closes
                    // at i and a new one opens at i, so the spans touch but do not overlap.
                    if (!entityID.equals(curEntityID)) {
                        // Other entityID
                        int end = i;
                        outString += " " + start + "-" + end + "-" + entityType;
                        start = i;
                        entityID = curEntityID;
                        entityType = curEntityType;
                    }
                } else {
                    // this is the start position
                    start = i;
                    entityID = curEntityID;
                    entityType = curEntityType;
                }
            } else {
                // A line without entity fields closes any open span, so a run broken by a plain
                // line becomes two spans even if the ID is the same.
                if (entityID != null) {
                    // existing entityID, but no more
                    int end = i;
                    outString += " " + start + "-" + end + "-" + entityType;
                    start = i;
                    entityID = null;
                    entityType = null;
                }
            }
        }
        // A span still open at the end runs to lines.length, which is one past the last line
        // index.
        if (entityID != null) {
            // the span runs to the last line
            outString += " " + start + "-" + lines.length + "-" + entityType;
        }
        return outString.trim();
    }

    public static void main(String[] args) throws IOException {
        String text = "T: 0 which WDT 2 det\n" +
                "T: 1 nfl NNP 2 name 56be4db0acb8001400a502ed-E0 ORGANIZATION 56be4db0acb8001400a502ed-M0 ORGANIZATION NAM\n" +
                "T: 2 team NN 3 nsubj 56be4db0acb8001400a502ed-E0 ORGANIZATION 56be4db0acb8001400a502ed-M1 ORGANIZATION NOM\n" +
                "T: 3 represent VBD -1 root\n" +
                "T: 4 the DT 5 det\n" +
                "T: 5 nfc NNP 3 dobj 56be4db0acb8001400a502ed-E1 ORGANIZATION 56be4db0acb8001400a502ed-M2 ORGANIZATION NAM\n" +
                "T: 6 at IN 8 case\n" +
                "T: 7 super NNP 8 name 56be4db0acb8001400a502ed-E2 EVENT_SPORTS 56be4db0acb8001400a502ed-M3 EVENT_SPORTS NAM\n" +
                "T: 8 bowl NNP 3 nmod 56be4db0acb8001400a502ed-E2 EVENT_SPORTS 56be4db0acb8001400a502ed-M3 EVENT_SPORTS NAM\n" +
                "T: 9 50 CD 8 nummod 56be4db0acb8001400a502ed-E2 EVENT_SPORTS 56be4db0acb8001400a502ed-M3 EVENT_SPORTS NAM\n" +
                "T: 10 ? ? 3 punct";
        System.out.println(extractAllEntities(text));

        System.out.println("DONE!");
    }
}
