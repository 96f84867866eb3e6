/*
 * Builds sentence-level answer judgements for question collections from document collections and
 * tab-separated judgement files, and summarises the result. Documents are parsed into a sorted map
 * from document ID to its set of text lines, either from one file or from a list of files split
 * across worker threads. Each judgement line is then paired with the document line whose words
 * overlap most with its snippet plus question text. The paired lines can be cleaned into a "QID,
 * label, text" file, read back per QID, and reduced to counts of questions with a positive label.
 */
package renviza.trec;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.Semaphore;

import renviza.datastructure.Pair;
import renviza.threads.WorkQueue;
import renviza.util.IOUtils;
import renviza.util.NumUtils;
import renviza.watson.wea.common.WEAQuestion;

public class JudgementFileUtils {


	/**
	 * Only lines between a "<DOC>" line and the next "</DOC>" line are read. The DOCNO value is
	 * the text between the first '>' and the last '<', so "<DOCNO> AP-1 </DOCNO>" gives "AP-1".
	 * Every other line in the block, blank ones included, is trimmed into a sorted set, so
	 * repeated lines collapse. A block with no DOCNO is stored under "", and a later block with
	 * the same ID replaces the earlier one.
	 */
	public static Map<String, Set<String>> readAllDocumentsFromOneFile(String inpath) throws IOException {

		Map<String, Set<String>> DocID_Sentences_Map = new TreeMap<String, Set<String>>();
		BufferedReader inFile = IOUtils.build_UTF8_InputStream(inpath);
		String line = "";
		while((line = inFile.readLine()) != null) {

			if(!line.startsWith("<DOC>")) continue;
			String DocID = "";
			Set<String> sentences = new TreeSet<String>();
			while((line = inFile.readLine()) != null && !line.startsWith("</DOC>")) {
				if(line.startsWith("<DOCNO>"))
					DocID = line.substring(line.indexOf(">")+1, line.lastIndexOf("<")).trim();
				else
					sentences.add(line.trim());
			}
			DocID_Sentences_Map.put(DocID, sentences);
		}

		inFile.close();

		return DocID_Sentences_Map;
	}

	/**
	 * Worker i parses the contiguous slice of paths from i*batchSize up to (i+1)*batchSize, cut
	 * off at the list end. For example, 10 paths with batchSize 3 give slices 0-3, 3-6, 6-9 and
	 * 9-10. A file that fails to read is printed and skipped. Each worker fills a private map
	 * first and merges it into the shared TreeMap only while holding the single-permit semaphore,
	 * because TreeMap is not synchronised.
	 */
	public static Map<String, Set<String>> readAllDocuments(String fofPath, int numThreads) throws IOException {

		final Map<String, Set<String>> DocID_Sentences_Map = new TreeMap<String, Set<String>>();
		final List<String> filepaths = IOUtils.readFOFFile(fofPath);
		final Semaphore semaphore = new Semaphore(1);
		int batchSize = NumUtils.upperBound(filepaths.size()/(float)numThreads);
		WorkQueue wq = new WorkQueue(numThreads);

		for (int i = 0; i < numThreads; i++) {

			// When batchSize times numThreads exceeds the list size, the trailing workers would
			// start past the end, so they get no task.
			int start = i * batchSize;
			if(start >= filepaths.size()) continue;
			int end = start + batchSize;
			if(end > filepaths.size()) end = filepaths.size();

			final int fend = end;
			wq.execute(new Runnable() {

				@Override
				public void run() {
					Map<String, Set<String>> batchMap = new TreeMap<String, Set<String>>();
					for(int k=start;k<fend;k++) {
						String curPath = filepaths.get(k);
						try {
							Map<String, Set<String>> curMap = readAllDocumentsFromOneFile(curPath);
							for(String DocID : curMap.keySet())
								batchMap.put(DocID, curMap.get(DocID));
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					try {
						semaphore.acquire();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					for(String DocID: batchMap.keySet())
						DocID_Sentences_Map.put(DocID, batchMap.get(DocID));
					semaphore.release();
				}
			});
		}
		// The shared map is returned only after finishWork returns.
		wq.finishWork();

		return DocID_Sentences_Map;
	}

	/**
	 * The judgement line must have at least four tab-separated fields: QID, document ID, label and
	 * snippet. Its QID must be present in QID_question_map. Each line of the document is scored
	 * against snippet plus question text. Because only a strictly higher score replaces the best,
	 * ties keep the earliest line in the set's sorted order. The "not found" sentence marker
	 * remains only when the document has no lines at all.
	 */
	public static String matchSentence(String judgement, Map<String, Set<String>> DocID_Sentences_Map, Map<String, WEAQuestion> QID_question_map) {

		String[] items = judgement.split("\t");
		String QID = items[0];
		String DocID = items[1];
		String judge = items[2];
		String snippet = items[3];

		String question = QID_question_map.get(QID).getQuestionText();

		if(!DocID_Sentences_Map.containsKey(DocID))
			return QID + "\t" + DocID + "\t" + judge + "\t" + snippet + "\t" + "=========Document is not found!=========";

		Set<String> sentences = DocID_Sentences_Map.get(DocID);
		String sentence = "=========Sentence is not found!=========";
		String bestSentence = null;
		double bestScore = Double.NEGATIVE_INFINITY;

		for(String sent : sentences) {
			double score = matchScore(snippet + " " + question, sent);
			if(score > bestScore) {
				bestScore = score;
				bestSentence = sent;
			}
		}

		if(bestSentence != null)
			sentence = bestSentence;

		return QID + "\t" + DocID + "\t" + judge + "\t" + snippet + "\t" + sentence;
	}

	/**
	 * Each token of sent1 counts once for every time it appears in sent1, if it appears anywhere
	 * in sent2. For example, "the cat the" against "The dog" scores 2. Leading whitespace produces
	 * an empty first token, which matches only if sent2 also has one.
	 */
	public static double matchScore(String sent1, String sent2) {

		String[] words1 = sent1.toLowerCase().split("\\s+");
		List<String> words2 = Arrays.asList(sent2.toLowerCase().split("\\s+"));

		double count = 0.0;				
		for(String word : words1) {
			if(words2.contains(word))
				count++;
		}

		return count;
	}

	/**
	 * Input lines are split into contiguous slices in the same way as readAllDocuments, and every
	 * worker matches its own slice. Each worker appends its whole batch under the semaphore. Lines
	 * keep their order within a batch, but batches appear in the output in the order the workers
	 * acquire the semaphore.
	 */
	public static void matchSentences(String inpath, final String outpath, int numThreads, final Map<String, Set<String>> DocID_Sentences_Map, final Map<String, WEAQuestion> QID_question_map) throws IOException {

		final List<String> allLines = IOUtils.readLines(inpath);
		final List<String> matchedLines = new ArrayList<String>(allLines.size());
		final Semaphore semaphore = new Semaphore(1);
		int batchSize = NumUtils.upperBound(allLines.size()/(float)numThreads);
		WorkQueue wq = new WorkQueue(numThreads);

		for (int i = 0; i < numThreads; i++) {

			int start = i * batchSize;
			if(start >= allLines.size()) continue;
			int end = start + batchSize;
			if(end > allLines.size()) end = allLines.size();

			final int fend = end;
			wq.execute(new Runnable() {

				@Override
				public void run() {
					List<String> batchLines = new ArrayList<String>(allLines.size());
					for(int k=start;k<fend;k++) {
						String curLine = allLines.get(k);
						String matchedLine = matchSentence(curLine, DocID_Sentences_Map, QID_question_map);
						batchLines.add(matchedLine);
					}
					try {
						semaphore.acquire();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					matchedLines.addAll(batchLines);
					semaphore.release();
				}
			});
		}

		wq.finishWork();

		BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outpath);
		for(String line : matchedLines)
			outFile.write(line + "\n");

		outFile.close();
	}

	public static void buildSentenceFileWithAbesFile(String judgementPath, String AbesPath, String outPath) throws IOException {

		BufferedReader judgeFile = IOUtils.build_UTF8_InputStream(judgementPath);
		BufferedReader abesFile = IOUtils.build_UTF8_InputStream(AbesPath); 
		BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outPath);

		String line = "";
		// The Abes file is read in step with the judgement file, one line for each judgement line.
		// The first two space-separated tokens are dropped, so "Q1 D2 some text" gives "some
		// text". The remaining text becomes a fifth tab field, and pairs with the no-match marker
		// are dropped.
		while((line = judgeFile.readLine()) != null) {
			String line2 = abesFile.readLine();
			int position = line2.indexOf(" ");
			line2 = line2.substring(position + 1).trim();
			position = line2.indexOf(" ");
			String text = line2.substring(position + 1).trim();
			if(text.equals("NO MATCHING LINE IN DOCUMENT"))
				continue;
			line = line + "\t" + text;
			outFile.write(line + "\n");
		}

		judgeFile.close();
		abesFile.close();
		outFile.close();
	}

	/**
	 * Output is sorted by QID and then by text. Only lines with labels "1" or "-1" are kept.
	 * Several judgements of the same QID and text collapse into one line, labelled "1" if any of
	 * them was "1" and "0" otherwise. This also maps "-1" to "0".
	 */
	public static void judgementFileCleaner(String judgementPath, String outPath) throws IOException {

		Map<String, Map<String, Set<String>>> QID_Text_Judgements_map = new TreeMap<String, Map<String, Set<String>>>();
		BufferedReader inFile = IOUtils.build_UTF8_InputStream(judgementPath);
		String line = "";
		while((line = inFile.readLine()) != null) {

			String[] items = line.split("\t");
			if(items.length < 5) continue;
			String QID = items[0];
			String DocID = items[1];
			String judgement = items[2];
			String snippet = items[3];
			String text = items[4];

			if(text == null) continue;
			if(text.equals("=========Document is not found!=========")) continue;

			if(judgement.equals("-1") || judgement.equals("1")) {		//only alive with pos and neg labels
				Map<String, Set<String>> text_judgements_map = null;
				if(QID_Text_Judgements_map.containsKey(QID))
					text_judgements_map = QID_Text_Judgements_map.get(QID);
				else
					text_judgements_map = new TreeMap<String, Set<String>>();

				Set<String> judgements = null;
				if(text_judgements_map.containsKey(text))
					judgements = text_judgements_map.get(text);
				else
					judgements = new TreeSet<String>();
				judgements.add(judgement);

				text_judgements_map.put(text, judgements);
				QID_Text_Judgements_map.put(QID, text_judgements_map);
			}
		}

		inFile.close();

		BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outPath);
		for(String QID : QID_Text_Judgements_map.keySet()) {

			Map<String, Set<String>> text_judgements_map = QID_Text_Judgements_map.get(QID);
			for(String text : text_judgements_map.keySet()) {
				Set<String> judgements = text_judgements_map.get(text);
				String judgement = "0";
				if(judgements.contains("1"))
					judgement = "1";
				outFile.write(QID + "\t" + judgement + "\t" + text + "\n");
			}
		}

		outFile.close();
	}

	/**
	 * This reads the three-column format written by judgementFileCleaner. The label and text are
	 * stored as Pair(text, label), in reverse file order, and each QID keeps its lines in file
	 * order. Each line must have at least three tab fields.
	 */
	public static Map<String, List<Pair<String, String>>> readJudgementFile(String inpath) throws IOException {

		Map<String, List<Pair<String, String>>> QID_Text_Judgement_Map = new TreeMap<String, List<Pair<String, String>>>();
		BufferedReader inFile = IOUtils.build_UTF8_InputStream(inpath);

		String line = "";
		while((line = inFile.readLine()) != null) {

			String[] items = line.split("\t");
			String QID = items[0];
			String judgement = items[1];
			String text = items[2];

			List<Pair<String, String>> text_judgements = null;
			if(QID_Text_Judgement_Map.containsKey(QID))
				text_judgements = QID_Text_Judgement_Map.get(QID);
			else
				text_judgements = new ArrayList<Pair<String, String>>();

			text_judgements.add(new Pair<String, String>(text, judgement));
			QID_Text_Judgement_Map.put(QID, text_judgements);
		}

		inFile.close();

		return QID_Text_Judgement_Map;
	}

	/**
	 * A QID counts as positive if any of its labels is exactly "1". The result is total, positive
	 * and percent to two decimals, so 8 QIDs with 6 positive give "8\t6\t75.00". An empty file
	 * divides zero by zero and prints "NaN".
	 */
	public static String judgementFileStatistics(String inpath) throws IOException {

		Map<String, List<Pair<String, String>>> QID_Text_Judgement_Map = readJudgementFile(inpath);

		int numHasPositive = 0;
		for(String QID : QID_Text_Judgement_Map.keySet()) {

			List<Pair<String, String>> text_judgements = QID_Text_Judgement_Map.get(QID);
			int positive = 0;
			int negative = 0;

			for(Pair<String, String> pair : text_judgements) {
				String judgement = pair.getSecond();

				if(judgement.equals("1")) 
					positive++;
				else
					negative++;
			}

			if(positive > 0)
				numHasPositive++;
		}

		int total = QID_Text_Judgement_Map.size();
		double percent = numHasPositive / (double)total * 100.0;
		return total + "\t" + numHasPositive + "\t" + String.format("%.2f", percent);
	}
	/**
	 * This prints the statistics line for each collection's ".sentence" file under a fixed input
	 * directory.
	 */
	public static void main(String[] args) throws IOException {

		List<String> names = Arrays.asList("TREC_8", "TREC_9", "TREC_2001", "TREC_2002", "TREC_2003", "TREC_2004", "TREC_2005", "TREC_2006");
		String inDir = "/5mb/e/qaRanker01/TREC/cleanData/";

		for(String name : names) {

			String inpath = inDir + name + ".sentence";
			String outString = judgementFileStatistics(inpath);
			System.out.println(name + "\t" + outString);
		}
		System.out.println("DONE!");
	}
}
