/*
 * Produces submission lines made of a prefixed id followed by answer/score pairs, and can check
 * such files against answer patterns. generatePassageFile reads a tagged question file (<Q>,
 * <QNUM>, <QPATS>, <PASSAGES>), fetches each passage's text from a Lucene index and writes
 * min-shifted, sum-normalised scores. generateChunkFile applies the same normalisation to a file
 * that is already tab-separated. evalSubmission matches each submission line by id to the pattern
 * field of a raw file and passes the 1/0 polarity lists to UniformFormat.evaluate.
 */
package renviza.watson.wea.factoid;

import org.kohsuke.args4j.CmdLineException;
import org.kohsuke.args4j.CmdLineParser;
import org.kohsuke.args4j.Option;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.lucene.index.IndexReader;
import org.apache.lucene.queryparser.classic.QueryParser;
import org.apache.lucene.search.IndexSearcher;

import renviza.datastructure.Triple;
import renviza.util.IOUtils;
import renviza.util.StrUtils;
import renviza.watson.knn.UniformFormat;

public class GenerateSubmissionFile {
	/**
	 * Each question block is read by skipping lines up to the next expected tag, so the tags must
	 * appear in this order: <QNUM>, <QPATS>…</QPATS>, then <PASSAGES>…</PASSAGES>.
	 */
	static public void generatePassageFile(String inpath, String indexPath, String mode, String outPath, int num, String prefix) throws IOException {
		System.out.print("Loading lucene index ...");
		Triple<IndexReader, IndexSearcher, QueryParser> triple =  DocumentFetcher.readDocLuceneIndex(indexPath);
		IndexSearcher searcher = triple.getSecond();
		QueryParser parser = triple.getThird();
		System.out.println("DONE!");
		
		BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outPath);
		
		BufferedReader inFile = IOUtils.build_UTF8_InputStream(inpath);
		String line = "";
		while ((line = inFile.readLine()) != null) {
			if (!line.equals("<Q>"))
				continue;
			
			while (!(line = inFile.readLine()).equals("<QNUM>"));
			
			String curID = inFile.readLine();
			
			List<String> patterns = new ArrayList<>();
			while (!(line = inFile.readLine()).equals("<QPATS>"));
			while (!(line = inFile.readLine()).equals("</QPATS>")) {
				if (line.equals("<QPAT>") || line.equals("</QPAT>"))
					continue;
				
				String curPattern = line;
				// A pattern line with markup keeps the text between its first '>' and last '<',
				// wrapped in a regex that matches it as whitespace-bounded text. Example: "<R>New
				// York</R>" becomes "(^|\s)(New York)($|\s)". Plain lines are kept as they are.
				if (line.contains(">")) {
					curPattern = line.substring(line.indexOf(">") + 1, line.lastIndexOf("<"));
					curPattern = "(^|\\s)(" + curPattern + ")($|\\s)";
				}
					
 				patterns.add(curPattern);
			}
			
			while (!(line = inFile.readLine()).equals("<PASSAGES>"));
			
			List<String> passages = new ArrayList<>();
			List<Double> scores = new ArrayList<>();
			
			int i = 0;
			double sum = 0;
			double min = Double.MAX_VALUE;
			// The passage fields are document id, similarity, character start and end, sentence
			// start and end, and start and end offsets within the sentence. Documents missing from
			// the index are skipped and do not count toward num.
			while (!(line = inFile.readLine()).equals("</PASSAGES>")) {
				String[] items = line.split("\t");
				String docID = items[0];
				String similarity = items[1];
				int start = Integer.valueOf(items[2]);
				int end = Integer.valueOf(items[3]);
				int sentStart = Integer.valueOf(items[4]);
				int sentEnd = Integer.valueOf(items[5]);
				int startOffsetWithinSentence = Integer.valueOf(items[6]);
				int endOffsetWithinSentence = Integer.valueOf(items[7]);
				
				AnswerDocument document = DocumentFetcher.readDocFromLuceneIndex(docID, searcher, parser);
				if (document == null)
					continue;
				
				String passage = null;
				// "raw" mode extracts the passage by sentence and offsets; any other mode cuts the
				// document text by character offsets and passes it through StrUtils.concatenate.
				if (mode.equals("raw"))
					passage = document.extractRawPassage(sentStart, sentEnd, startOffsetWithinSentence, endOffsetWithinSentence);
				else {
					passage = document.getDocText().substring(start, end);
					passage = StrUtils.concatenate(passage);
				}
				
				passages.add(passage);
				
				// Double.valueOf rejects the lowercase "nan", so both spellings become a small
				// positive value, which keeps the sum numeric.
				if (similarity.equals("nan") || similarity.equals("NaN"))
					similarity = "0.000001";
				
				double curScore = Double.valueOf(similarity);
				scores.add(curScore);
				sum += curScore;
				if (curScore < min)
					min = curScore;
				
				i++;
				if (i > num)
					break;
			}
			
			// normalize the score to [0, 1]
			String outString = prefix + curID;
			
			// Each score is shifted by the minimum and divided by the shifted total. Example: 0.2,
			// 0.5, 0.8 give min 0.2 and a sum of 1.5 − 0.6 = 0.9, so 0.2 maps to 0 (written as
			// 1e-6) and 0.5 maps to 0.333333.
			sum -= min * scores.size();
			for (int j = 0; j < scores.size() - 1; j++) {
				double score = (scores.get(j) - min) / sum;
				
				// When all scores are equal the shifted sum is 0 and 0/0 gives NaN. NaN, an exact
				// 0 and an exact 1 are moved inside the open interval (0, 1).
				if (Double.isNaN(score))
					score = 1e-6;

				if (score == 0.0)
					score = 1e-6;
				
				if (score == 1.0)
					score = 0.999999;
				
				outString = outString + String.format("\t%s\t%.6f",  passages.get(j), score);
			}
			
			outFile.write(outString + "\n");
		}
		inFile.close();
		outFile.close();
		triple.getFirst().close();
	}
	
	/**
	 * Each input line holds a question id followed by answer fields, each followed by its score
	 * field. The same min-shift and sum normalisation as generatePassageFile is applied.
	 */
	static public void generateChunkFile(String chunkPath, String outPath, String prefix, int num) throws IOException {
		List<String> lines = IOUtils.readLines(chunkPath);
		
		BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outPath);
		for (String line : lines) {
			String[] items = line.split("\t");
			String qid = items[0];
			
			List<String> answers = new ArrayList<>();
			List<Double> scores = new ArrayList<>();
			
			int cur_num = 0;
			double sum = 0;
			double min = Double.MAX_VALUE;
			
			for (int i = 1; i < items.length; i += 2) {
				String curAnswer = items[i];
				if (items[i + 1].equals("nan") || items[i + 1].equals("NaN"))
					items[i + 1] = "0.000001";
				
				double score = Double.valueOf(items[i + 1]);
				
				answers.add(curAnswer);
				scores.add(score);
				
				sum += score;
				if (score < min)
					min = score;
				
				cur_num++;
				if (cur_num > num)
					break;
			}
			
			// normalize the score to [0, 1]
			String outString = prefix + qid;
			
			sum -= min * scores.size();
			for (int j = 0; j < scores.size() - 1; j++) {
				double score = (scores.get(j) - min) / sum;
				
				if (score == 0.0)
					score = 1e-6;
				
				if (Double.isNaN(score))
					score = 1e-6;
				
				if (score == 1.0)
					score = 0.999999;
				
				outString = outString + String.format("\t%s\t%.6f",  answers.get(j), score);
			}
			
			outFile.write(outString + "\n");
		}
		
		outFile.close();
	}
	
	/**
	 * Field 0 of each raw-file line is the question id and field 2 holds its patterns; "NONE" is
	 * used when the line has fewer than three fields.
	 */
	static public void evalSubmission(String rawPath, String chunkPath, boolean isPassage) throws IOException {
		Map<String, String> qid_patterns_map = new TreeMap<>();
		List<String> lines = IOUtils.readLines(rawPath);
		
		for (String line : lines) {
			String[] items = line.split("\t");
			
			String qid = items[0];
			String patterns = "NONE";
			if (items.length >= 3)
				patterns = items[2];
			
			qid_patterns_map.put(qid, patterns);
		}
		
		List<Triple<String, List<String>, List<String>>> allRanklist = new ArrayList<Triple<String, List<String>,  List<String>>>();
		
		lines = IOUtils.readLines(chunkPath);
		for (String line : lines) {
			String[] items = line.split("\t");
			String qid = items[0];
			
			// A submission id that is absent from the raw file gets null patterns here.
			String patterns = qid_patterns_map.get(qid);
			List<String> polarities = new ArrayList<>();
			List<String> answers = new ArrayList<>();
			
			for (int i = 1; i < items.length; i += 2) {
				String curAnswer = items[i];
				
				String polarity = "0";
				// In passage mode, an answer is positive if findChunks finds any match in it;
				// otherwise judgeAnswerWithPattern decides.
				if (isPassage) {
					if (!SearchWithLuceneIndex.findChunks(curAnswer, patterns).isEmpty())
						polarity = "1";
				}
				else 
					polarity = (SearchWithLuceneIndex.judgeAnswerWithPattern(curAnswer, patterns)) ? "1" : "0";
				
				polarities.add(polarity);
				answers.add(curAnswer);
			}
			
			allRanklist.add(new Triple<String, List<String>, List<String>>(qid,
					polarities, answers));
		}
		
		System.out.println("Number of questions: " + allRanklist.size());
		UniformFormat.evaluate(allRanklist);
	}
	
	public static void main(String[] args) throws IOException {
		String chunkPath = "/5mb/d/watson3/ws/ws1172/qa/search/comp7_1_en_E2E/decode_blind/en.pure.chunks";
		String outPath = "/5mb/d/watson3/ws/ws1172/qa/search/comp7_1_en_E2E/decode_blind/submission/en.pure.chunks";
		
		String prefix = "en-";
		int num = 5;
		
		generateChunkFile(chunkPath, outPath, prefix, num);
		System.out.println("DONE!");
	}
	
	@Option(name = "-in", required = true)
	String inPath = null;
	
	@Option(name = "-out", required = true)
	String outPath = null;
	
	/**
	 * Copies the input to the output, keeping at most the first 11 tab fields of each line.
	 */
	public static void mainbak(String[] args) throws IOException {
		GenerateSubmissionFile cmdOptions = new GenerateSubmissionFile();
		CmdLineParser cmdParser = new CmdLineParser(cmdOptions);
		try {
			cmdParser.parseArgument(args);
		} catch (CmdLineException e) {
			e.printStackTrace();
			System.out.println("---------------GenerateSubmissionFile ---------------");
			System.out.println("Usages:");
			cmdParser.printUsage(System.out);
			System.out.println("----------------------------------------------------------------------");
			System.exit(-1);
		}
		
		List<String> lines = IOUtils.readLines(cmdOptions.inPath);
		BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(cmdOptions.outPath);
		
		for (String line : lines) {
			String[] items = line.split("\t");
			
			String outString = null;
			for (int i = 0; i < 11 && i < items.length; i++) {
				if (outString == null) 
					outString = items[i];
				else
					outString = outString + "\t" + items[i];
			}
			
			outFile.write(outString + "\n");
		}
		
		outFile.close();
		System.out.println("DONE!");
	}
}
