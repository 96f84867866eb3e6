/*
 * Works on tag-delimited question files that list answer patterns and ranked passage spans
 * pointing into a Lucene document index. evaluatePassageList rebuilds each passage from the index,
 * tests it with SearchWithLuceneIndex.findChunks and prints top-k accuracy.
 * extractPassageListFromXmlFile writes the same judgements as TSV blocks separated by blank lines.
 * readTSVFile reads those blocks back, mergeTwoTSVFiles combines them per question, and
 * UniformFormat scores ranked lists. main dispatches on -mode, and each index-backed method closes
 * the index reader once its input is consumed.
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
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.apache.lucene.index.IndexReader;
import org.apache.lucene.queryparser.classic.QueryParser;
import org.apache.lucene.search.IndexSearcher;

import renviza.datastructure.Counter;
import renviza.datastructure.Triple;
import renviza.util.IOUtils;
import renviza.util.StrUtils;
import renviza.watson.knn.UniformFormat;

public class ChunkEvaluater4XMLPassages {

	/**
	 * Each question becomes a header line (lowercased question text, ID, pattern list), then one
	 * line per passage (0/1 judgement, passage text, composite ID, similarity), then an empty
	 * line. This is the block shape readTSVFile expects.
	 */
	public static void extractPassageListFromXmlFile(String inpath, String indexPath, String outpath)
			throws IOException {
		System.out.print("Loading lucene index ...");
		Triple<IndexReader, IndexSearcher, QueryParser> triple = DocumentFetcher.readDocLuceneIndex(indexPath);
		IndexSearcher searcher = triple.getSecond();
		QueryParser parser = triple.getThird();
		System.out.println("DONE!");

		BufferedReader inFile = IOUtils.build_UTF8_InputStream(inpath);
		BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outpath);

		// first read in questions, and the span information;
		String line = "";
		while ((line = inFile.readLine()) != null) {
			// Tags are found by skipping lines until an exact match. If the input ends first,
			// readLine returns null and the equals call throws NullPointerException.
			if (line.equals("<Q>")) {
				// ID
				while (!(line = inFile.readLine()).equals("<QNUM>"))
					;
				String curID = inFile.readLine();
				System.out.print(curID + " ");

				// question
				while (!(line = inFile.readLine()).equals("<QUE>"))
					;
				String questionText = inFile.readLine();
				questionText = StrUtils.removeSIREClassLabel(questionText);
				questionText = questionText.toLowerCase();

				// pattern
				List<String> patterns = new ArrayList<String>();
				while (!(line = inFile.readLine()).equals("<QPATS>"))
					;
				while (!(line = inFile.readLine()).equals("</QPATS>")) {
					if (!line.equals("<QPAT>") && !line.equals("</QPAT>")) {
						String curPattern = line;
						// A line with markup keeps only the text between its first ">" and its
						// last "<". That text is wrapped so it must stand alone between
						// start-or-whitespace and end-or-whitespace, so "<X>Paris</X>" becomes
						// (^|\s)(Paris)($|\s). Lines without ">" are used as written.
						if (line.contains(">")) {
							curPattern = line.substring(line.indexOf(">") + 1, line.lastIndexOf("<"));
							curPattern = "(^|\\s)(" + curPattern + ")($|\\s)";
						}
						patterns.add(curPattern);
					}
				}

				// passages
				while (!(line = inFile.readLine()).equals("<PASSAGES>"))
					;
				int i = 0;

				List<String> judgements = new ArrayList<String>();
				List<String> passages = new ArrayList<String>();
				List<String> passageIDs = new ArrayList<String>();
				List<String> similarities = new ArrayList<String>();

				while (!(line = inFile.readLine()).equals("</PASSAGES>")) {
					// A passage line needs at least eight tab-separated columns. Fewer raise
					// ArrayIndexOutOfBoundsException, and a non-integer in columns 2 to 7 raises
					// NumberFormatException.
					String[] items = line.split("\t");
					String docID = items[0];
					String similarity = items[1];
					int start = Integer.valueOf(items[2]);
					int end = Integer.valueOf(items[3]);
					int sentStart = Integer.valueOf(items[4]);
					int sentEnd = Integer.valueOf(items[5]);

					int startOffsetWithinSentence = Integer.valueOf(items[6]);
					int endOffsetWithinSentence = Integer.valueOf(items[7]);

					// Example: document D7 at rank 0 with values 10, 50, 2, 3, 0, 15 gives
					// "D7-0-10-50-2-3-0-15". The rank keeps IDs distinct when the same document
					// appears more than once.
					String passageID = docID + "-" + i + "-" + start + "-" + end + "-" + sentStart + "-" + sentEnd + "-"
							+ startOffsetWithinSentence + "-" + endOffsetWithinSentence;

					// The full tab line is passed to the fetcher, not the values parsed above.
					String passage = DocumentFetcher.readPassageBasedOnID(line, searcher, parser);

					List<String> matchedChunks = SearchWithLuceneIndex.findChunks(passage, patterns);

					String judgement = "0";
					if (!matchedChunks.isEmpty()) {
						judgement = "1";
					}
					judgements.add(judgement);
					passages.add(passage);
					passageIDs.add(passageID);
					similarities.add(similarity);
					i++;
				}

				// The four lists are filled in step, so index j refers to the same passage in each
				// of them.
				outFile.write(questionText + "\t" + curID + "\t" + patterns.toString() + "\n");
				for (int j = 0; j < judgements.size(); ++j) {
					outFile.write(judgements.get(j) + "\t" + passages.get(j) + "\t" + passageIDs.get(j) + "\t"
							+ similarities.get(j) + "\n");
				}
				outFile.write("\n");
			}
		}

		inFile.close();
		outFile.close();
		triple.getFirst().close();
		System.out.println("");

	}

	/**
	 * Rebuilds passage text from document offsets instead of fetching it by line, and keeps only
	 * the rank of the first matching passage.
	 */
	public static void evaluatePassageList(String inpath, String indexPath, String mode) throws IOException {
		System.out.print("Loading lucene index ...");
		Triple<IndexReader, IndexSearcher, QueryParser> triple = DocumentFetcher.readDocLuceneIndex(indexPath);
		IndexSearcher searcher = triple.getSecond();
		QueryParser parser = triple.getThird();
		System.out.println("DONE!");

		int total = 0;
		int[] kbest = { 1, 3, 5, 10, 50, 100, 200, 500, 1000, 1500, 2000 };
		Counter<Integer> correctCounter = new Counter<Integer>();

		List<Triple<String, List<String>, List<String>>> triples = new ArrayList<Triple<String, List<String>, List<String>>>();

		BufferedReader inFile = IOUtils.build_UTF8_InputStream(inpath);

		// first read in questions, and the span information;
		String line = "";
		while ((line = inFile.readLine()) != null) {
			if (line.equals("<Q>")) {
				// Every question block is counted, so questions with no passages or no match still
				// lower the accuracy.
				total++;

				int firstCorrect = 1000000;
				// ID
				while (!(line = inFile.readLine()).equals("<QNUM>"))
					;
				String curID = inFile.readLine();
				System.out.print(curID + " ");

				// pattern
				List<String> patterns = new ArrayList<String>();
				while (!(line = inFile.readLine()).equals("<QPATS>"))
					;
				while (!(line = inFile.readLine()).equals("</QPATS>")) {
					if (!line.equals("<QPAT>") && !line.equals("</QPAT>")) {
						String curPattern = line;
						if (line.contains(">")) {
							curPattern = line.substring(line.indexOf(">") + 1, line.lastIndexOf("<"));
							curPattern = "(^|\\s)(" + curPattern + ")($|\\s)";
						}
						patterns.add(curPattern);
					}
				}

				// passages
				while (!(line = inFile.readLine()).equals("<PASSAGES>"))
					;
				int i = 0;

				List<String> judgements = new ArrayList<String>();

				while (!(line = inFile.readLine()).equals("</PASSAGES>")) {

					String[] items = line.split("\t");
					String docID = items[0];

					int start = Integer.valueOf(items[2]);
					int end = Integer.valueOf(items[3]);
					int sentStart = Integer.valueOf(items[4]);
					int sentEnd = Integer.valueOf(items[5]);

					int startOffsetWithinSentence = Integer.valueOf(items[6]);
					int endOffsetWithinSentence = Integer.valueOf(items[7]);

					AnswerDocument document = DocumentFetcher.readDocFromLuceneIndex(docID, searcher, parser);
					// A passage whose document is missing is skipped before i advances, so later
					// passages move up a rank. For example, if rank 0's document is missing, the
					// next passage is scored as rank 0.
					if (document == null) {
						continue;
					}

					String passage = null;

					// "raw" cuts the passage by sentence range and in-sentence offsets. Any other
					// mode takes characters start to end of the document text and passes them
					// through StrUtils.concatenate.
					if (mode.equals("raw")) {// raw mode
						passage = document.extractRawPassage(sentStart, sentEnd, startOffsetWithinSentence,
								endOffsetWithinSentence);
					} else { // tok mode
						passage = document.getDocText().substring(start, end);
						passage = StrUtils.concatenate(passage);
					}

					List<String> matchedChunks = SearchWithLuceneIndex.findChunks(passage, patterns);

					String judgement = "0";
					if (!matchedChunks.isEmpty()) {
						// Passages are read in rank order, so the first match fixes firstCorrect.
						// A match at rank 4 counts at k = 5 and every larger cutoff.
						if (firstCorrect > i) {
							firstCorrect = i;
						}
						judgement = "1";
					}
					judgements.add(judgement);
					
					i++;
				}

				triples.add(new Triple<String, List<String>, List<String>>(curID, judgements, judgements));

				for (int k : kbest) {
					if (firstCorrect < k) {
						// correct at top-k.
						correctCounter.add(k);
					}
				}

			}
		}

		inFile.close();
		triple.getFirst().close();

		System.out.println("");

		for (int k : kbest) {
			double correct = correctCounter.getCount(k);
			// With no <Q> blocks, total is zero and every line prints NaN.
			double accuracy = correct / total * 100;
			System.out.println(String.format("top-%d\t%.2f", k, accuracy));
		}
	}

	/**
	 * Blocks are separated by an empty line, and the first line of each block carries the question
	 * ID in column 1. The empty line after the last block may be left out. A repeated ID keeps only
	 * its last block.
	 */
	public static Map<String, List<String>> readTSVFile(String inpath) throws IOException {
		BufferedReader inFile = IOUtils.build_UTF8_InputStream(inpath);
		Map<String, List<String>> QID_Candidate_Map = new TreeMap<String, List<String>>();

		String line = "";
		while ((line = inFile.readLine()) != null) {
			// A header without a tab throws ArrayIndexOutOfBoundsException. Two empty lines in a
			// row make the outer loop read an empty header and fail the same way.
			String id = line.split("\t")[1];
			List<String> candidates = new ArrayList<String>();
			candidates.add(line);

			// Stops at an empty line or at end of input; the outer readLine then starts the next
			// block or returns null again.
			while ((line = inFile.readLine()) != null && !line.isEmpty()) {
				candidates.add(line);
			}

			QID_Candidate_Map.put(id, candidates);
		}

		inFile.close();
		return QID_Candidate_Map;
	}

	/**
	 * Writes each question ID found in either file once, in sorted order, as a block followed by
	 * an empty line.
	 */
	public static void mergeTwoTSVFiles(String inpath1, String inpath2, String outpath) throws IOException {
		Map<String, List<String>> QID_Candidate_Map1 = readTSVFile(inpath1);
		Map<String, List<String>> QID_Candidate_Map2 = readTSVFile(inpath2);

		Set<String> QIDs = new TreeSet<String>();
		QIDs.addAll(QID_Candidate_Map1.keySet());
		QIDs.addAll(QID_Candidate_Map2.keySet());

		BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outpath);

		for (String QID : QIDs) {
			List<String> candidate = QID_Candidate_Map1.get(QID);
			// A block of size one is a header with no passages, so the second file's block
			// replaces it when present. For example, Q5 with only a header in the first file and
			// four lines in the second is written with those four lines. Every ID comes from one
			// of the maps, so candidate is non-null at the write loop.
			if (candidate == null || candidate.size() == 1) {
				// fall back to the second file only if it has this question
				List<String> candidate2 = QID_Candidate_Map2.get(QID);
				if (candidate2 != null) {
					candidate = candidate2;
				}
			}

			for (String line : candidate) {
				outFile.write(line + "\n");
			}
			outFile.write("\n");
		}

		outFile.close();
	}

	/**
	 * Judges each ranked answer string against its question's patterns from the raw tab file, then
	 * scores all lists with UniformFormat.evaluate.
	 */
	public static void evalChunkList(String rawPath, String chunkPath) throws IOException {
		Map<String, String> qid_patterns_map = new TreeMap<String, String>();

		List<String> lines = IOUtils.readLines(rawPath);
		for (String line : lines) {
			// Raw lines need at least three columns, with the ID first and the patterns third. A
			// repeated ID keeps its last patterns.
			String[] items = line.split("\t");
			String qid = items[0];
			String patterns = items[2];
			qid_patterns_map.put(qid, patterns);
		}

		List<Triple<String, List<String>, List<String>>> allRanklist = new ArrayList<Triple<String, List<String>, List<String>>>();

		lines = IOUtils.readLines(chunkPath);
		for (String line : lines) {
			String[] items = line.split("\t");
			String qid = items[0];
			// An ID missing from the raw file yields null here, and that null is passed on
			// unchanged.
			String patterns = qid_patterns_map.get(qid);

			List<String> polarities = new ArrayList<String>();
			List<String> answers = new ArrayList<String>();
			// Answers sit in columns 1, 3, 5 and so on; the column after each answer is not read.
			// The polarities and answers lists stay aligned by index.
			for (int i = 1; i < items.length; i = i + 2) {
				String curAnswer = items[i];
				String polarity = SearchWithLuceneIndex.judgeAnswerWithPattern(curAnswer, patterns) ? "1" : "0";
				polarities.add(polarity);
				answers.add(curAnswer);
			}

			allRanklist.add(new Triple<String, List<String>, List<String>>(qid, polarities, answers));
		}

		System.out.println("Number of questions: " + allRanklist.size());

		UniformFormat.evaluate(allRanklist);
	}

	/**
	 * Read by every mode; -in2 is read only by merge_tsv.
	 */
	@Option(name = "-in", usage = ".", required = true)
	String inPath = null;

	@Option(name = "-in2", usage = ".")
	String inPath2 = null;

	/**
	 * Lucene index used by the xml and generate_tsv modes.
	 */
	@Option(name = "-index", usage = ".")
	String indexPath = null;

	/**
	 * Any value other than xml, tsv, generate_tsv or merge_tsv runs nothing but still prints DONE.
	 */
	@Option(name = "-mode", usage = ".")
	String mode = "xml";

	/**
	 * Written by generate_tsv and merge_tsv.
	 */
	@Option(name = "-out", usage = ".")
	String outpath;

	/**
	 * Passed as evaluatePassageList's mode: "raw" selects sentence offsets, and anything else
	 * selects the character span.
	 */
	@Option(name = "-textmode", usage = ".")
	String textmode = "tok"; // tok / raw;

	/**
	 * Scores a fixed raw file against its chunk ranklist through evalChunkList.
	 */
	public static void main1(String[] args) throws IOException {
		String rawPath = "/nls/p/1172/ws2/qa/search/comp7_1_en_20160706/test_decode/en.test.tab";
		String chunkPath="/nls/p/1172/ws2/qa/search/comp7_1_en_20160706/test_decode/en.test.tab.chunks.ranklist";
		evalChunkList(rawPath,chunkPath);
	}

	public static void main(String[] args) throws IOException {
		ChunkEvaluater4XMLPassages cmdOptions = new ChunkEvaluater4XMLPassages();
		CmdLineParser cmdParser = new CmdLineParser(cmdOptions);

		try {
			// A parse failure, such as a missing -in, prints the usage and exits with status -1.
			cmdParser.parseArgument(args);
		} catch (CmdLineException e) {
			e.printStackTrace();
			System.out.println("---------------ChunkEvaluater4XMLPassages---------------");
			System.out.println("Usages:");
			cmdParser.printUsage(System.out);
			System.out.println("----------------------------------------------------------------------");
			System.exit(-1);
		}

		if (cmdOptions.mode.equals("xml")) {
			evaluatePassageList(cmdOptions.inPath, cmdOptions.indexPath, cmdOptions.textmode);
		} else if (cmdOptions.mode.equals("tsv")) {
			List<Triple<String, List<String>, List<String>>> allRanklist = UniformFormat
					.readRankList(cmdOptions.inPath, 100000, false);

			System.out.println("Number of questions: " + allRanklist.size());

			UniformFormat.evaluate(allRanklist);

		} else if (cmdOptions.mode.equals("generate_tsv")) {
			extractPassageListFromXmlFile(cmdOptions.inPath, cmdOptions.indexPath, cmdOptions.outpath);
		} else if (cmdOptions.mode.equals("merge_tsv")) {
			mergeTwoTSVFiles(cmdOptions.inPath, cmdOptions.inPath2, cmdOptions.outpath);
		}

		System.out.println("DONE!");
	}
}
