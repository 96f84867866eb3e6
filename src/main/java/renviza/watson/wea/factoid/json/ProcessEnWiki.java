/*
 * Converts a ranked-passage TSV file into one JSON dataset in which each question carries its
 * annotated passages and the answer spans found in them. transformTSV2JSONParallel first reads the
 * whole input into question/passage blocks, then cuts them into contiguous batches run on a
 * WorkQueue. Each task annotates text with its own CoreNLP pipeline through
 * ProcessWithCoreNLP.process. A passage span becomes an answer when its raw text fully matches the
 * question's regex, which judgeChunkWithPattern checks. Tasks append finished questions to one
 * shared JSONArray under a semaphore, and the file is written after the queue work ends; main
 * repeats this for the train, dev and test splits.
 */
package renviza.watson.wea.factoid.json;

import edu.stanford.nlp.pipeline.StanfordCoreNLP;
import edu.stanford.nlp.util.PropertiesUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import renviza.datastructure.Pair;
import renviza.threads.WorkQueue;
import renviza.util.IOUtils;
import renviza.util.NumUtils;

public class ProcessEnWiki {

    /**
     * Compiles the regex on every call, case-insensitively, and uses matches(), so the whole text
     * must match rather than a part of it: regex "paris" accepts "PARIS" but rejects "Paris,
     * France".
     */
    public static boolean judgeChunkWithPattern(String text, String regex) {
        Pattern pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(text);
        return matcher.matches();
    }

    /**
     * Each question line needs at least four tab-separated fields (tokenized text, raw question,
     * id, answer regex) and each passage line at least four (judgement, tokenized text, raw text,
     * sentence span id); fewer fields make the array indexing below throw inside the task.
     */
    public static void transformTSV2JSONParallel(String inpath, String outpath) throws IOException {
        List<Pair<String, List<String>>> questionLines = new ArrayList<>();
        BufferedReader inFile = IOUtils.build_UTF8_InputStream(inpath);

        // each block: a question line followed by its passage lines, terminated by an empty line
        String line = "";
        // The outer read takes the question line, and the inner loop consumes passage lines up to
        // an empty line or end of file. A last block with no trailing blank line is still kept,
        // and a question followed directly by a blank line gets an empty passage list.
        while((line = inFile.readLine()) != null) {
            String questionLine = line;
            List<String> passageLines = new ArrayList<>();
            while ((line = inFile.readLine()) != null && !line.isEmpty()) {
                passageLines.add(line);
            }
            questionLines.add(new Pair<String, List<String>>(questionLine, passageLines));
        }
        inFile.close();

        // A one-permit semaphore works as a lock around the shared questions array, because
        // JSONArray is an ArrayList and is not synchronized.
        Semaphore semaphore = new Semaphore(1);
        int numThreads = Runtime.getRuntime().availableProcessors();
        numThreads = 10;
        System.out.println("Current available processors: " + numThreads);
        // Blocks are cut into contiguous ranges of batchSize. With 25 blocks, 10 threads and a
        // batchSize of 3, batches 0–7 take [0,24), batch 8 gets [24,27) clipped to [24,25), and
        // batch 9 starts at 27 and is never queued.
        int batchSize = NumUtils.upperBound((float)questionLines.size() / (float)numThreads);

        WorkQueue wq = new WorkQueue(numThreads);
        JSONArray questions = new JSONArray();
        for (int i = 0; i < numThreads; i++) {
            int start = i * batchSize;
            if (start < questionLines.size()) {
                int end = start + batchSize;
                if (end > questionLines.size()) end = questionLines.size();
                final int fend = end;
                final int curBatch = i;
                // Each task reads only its own index range of questionLines, which no longer
                // changes once loading ends, so the list needs no locking; only the final append
                // to questions does.
                wq.execute(new Runnable() {
                    @Override
                    public void run() {
                        // Every task builds its own full pipeline, parser included, so no pipeline
                        // object is shared between threads; the model loading is repeated once per
                        // batch.
                        StanfordCoreNLP pipeline = new StanfordCoreNLP(
                                PropertiesUtils.asProperties(
                                        "annotators", "tokenize, ssplit, pos, lemma, ner, parse",
                                        "tokenize.language", "en"));

                        List<JSONObject> curQuestions = new ArrayList<>();
                        for (int j = start; j < fend; j++) {
                            Pair<String, List<String>> pair = questionLines.get(j);
                            JSONObject question = new JSONObject();

                            String questionLine = pair.getFirst();
                            String[] items = questionLine.split("\t");
                            String questionTok = items[0];
                            String questionRaw = items[1];
                            String QID = items[2];
                            String regex = items[3];
                            // The returned list is read by position: 0 tokens, 1 POS tags, 2 NER
                            // tags, 3 token positions, 4 spans.
                            List<String> questionResult = ProcessWithCoreNLP.process(questionRaw, pipeline, false);
                            String questionWords = questionResult.get(0);
                            String questionPOSs = questionResult.get(1);
                            String questionNERs = questionResult.get(2);
                            String questionPositions = questionResult.get(3);
                            String questionSpans = questionResult.get(4);

                            question.put("id", QID);
                            question.put("question", questionRaw);
                            question.put("regex", regex);

                            JSONObject questionAnnotations = new JSONObject();
                            questionAnnotations.put("toks", questionWords);
                            questionAnnotations.put("POSs", questionPOSs);
                            questionAnnotations.put("NERs", questionNERs);
                            questionAnnotations.put("positions", questionPositions);
                            question.put("annotations", questionAnnotations);

                            JSONArray passages = new JSONArray();
                            JSONArray answerSpans = new JSONArray();

                            List<String> passageLines = pair.getSecond();
                            // rank is the passage's position within its block and is reused as
                            // sent_id on each answer found in that passage, so answers from all
                            // passages of a question collect in one array.
                            for (int rank = 0; rank < passageLines.size(); rank++) {
                                items = passageLines.get(rank).split("\t");
                                String judgement = items[0];
                                String passageTok = items[1];
                                String passageRaw = items[2];
                                String PID = items[3];

                                List<String> passageResult = ProcessWithCoreNLP.process(passageRaw, pipeline, false);
                                String passageWords = passageResult.get(0);
                                String passagePOSs = passageResult.get(1);
                                String passageNERs = passageResult.get(2);
                                String passagePositions = passageResult.get(3);
                                String passageSpans = passageResult.get(4);

                                // The span list holds whitespace-separated "start-end" token index
                                // pairs. Each pair is mapped back to raw text through passageSent
                                // and tested against the question's regex, and on a match the raw
                                // character start is stored as answer_start next to the token
                                // indices.
                                TokenizedSentence passageSent = new TokenizedSentence(passageRaw, passageWords, passagePositions, false);
                                for (String span : passageSpans.split("\\s+")) {
                                    // Splitting an empty spans string, or one with leading
                                    // whitespace, yields an empty element, which this check skips
                                    // before the "-" split.
                                    if (!span.isEmpty()) {
                                        String[] tmp = span.split("-");
                                        int tokStart = Integer.valueOf(tmp[0]);
                                        int tokEnd = Integer.valueOf(tmp[1]);
                                        String curChunk = passageSent.getRawChunkWithTokSpan(tokStart, tokEnd);
                                        if (judgeChunkWithPattern(curChunk, regex)) {
                                            Pair<Integer, Integer> rawSpan = passageSent.TokSpan2RawSpan(tokStart, tokEnd);
                                            JSONObject answerSpan = new JSONObject();
                                            answerSpan.put("answer_start", rawSpan.getFirst());
                                            answerSpan.put("text", curChunk);
                                            answerSpan.put("sent_id", rank);
                                            answerSpan.put("tok_start", tokStart);
                                            answerSpan.put("tok_end", tokEnd);
                                            answerSpans.add(answerSpan);
                                        }
                                    }
                                }

                                JSONObject passage = new JSONObject();
                                passage.put("judgement", judgement);
                                passage.put("rank", rank);
                                passage.put("rawText", passageRaw);
                                passage.put("tokText", passageWords);
                                passage.put("sentSpan", PID);
                                passage.put("POSs", passagePOSs);
                                passage.put("NERs", passageNERs);
                                passage.put("positions", passagePositions);
                                passage.put("allSpans", passageSpans);
                                passages.add(passage);
                            }
                            question.put("passages", passages);
                            question.put("answers", answerSpans);
                            curQuestions.add(question);
                        }

                        // Each batch's questions are appended as one unit after the whole batch is
                        // annotated, so order is kept within a batch, but batches land in the
                        // order their tasks reach this point.
                        try {
                            semaphore.acquire();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                        for (JSONObject question : curQuestions) {
                            questions.add(question);
                        }

                        semaphore.release();
                    }
                });
            }
        }
        wq.finishWork();

        JSONObject dataset = new JSONObject();
        // The whole output is a single JSON object with the question array under one key.
        dataset.put("quesions", questions);

        // The file is written only after finishWork. A write failure is printed and thrown to the
        // caller.
        try (BufferedWriter file = IOUtils.build_UTF8_OutputStream(outpath)) {
            // The full dataset is serialized into one string in memory before it is written.
            file.write(dataset.toJSONString());
            file.flush();
        } catch (IOException ex) {
            ex.printStackTrace();
            throw ex;
        }
    }

    public static void main(String[] args) throws IOException {
        String[] types = {"train", "dev", "test"};
        // Converts each split in turn; the output path is the input path with ".json" appended.
        for (String type : types) {
            String inpath = "/u/jdoe/jdoe1/sentence_match/en_wiki/tmp/" + type + ".tsv.ranklist.with_raw";
            String outpath = inpath + ".json";

            System.out.println(inpath);
            transformTSV2JSONParallel(inpath, outpath);
        }
        System.out.println("DONE!");
    }

}
