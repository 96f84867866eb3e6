/*
 * Reads a set of questions with their answer candidates from XML, computes a numeric feature
 * vector and a text alignment for each question/candidate pair from word-vector alignments, and
 * writes the enriched set back out. main reads the options and loads the word vectors, the IDF
 * table and an ignore-word list, then calls addFeatureVector. addFeatureVector flattens all pairs
 * into one list, splits it into contiguous index ranges, one per worker, and has each worker store
 * results on its own candidate objects before the set is written. calFeatureVector is the shared
 * core reached through alignForOneNode and calFeatureVectorForOneNode.
 * addFeatureVectorForEachAnswerCandidateParallel is a DOM-based path that gathers results through
 * futures and appends featureVector elements on the calling thread.
 */
package renviza.watson.wea.competition4;

import org.kohsuke.args4j.CmdLineException;
import org.kohsuke.args4j.CmdLineParser;
import org.kohsuke.args4j.Option;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

import renviza.datastructure.Pair;
import renviza.datastructure.Triple;
import renviza.threads.WorkQueue;
import renviza.threads.WorkQueueResult;
import renviza.util.EnglishTokenizer;
import renviza.util.IOUtils;
import renviza.util.NumUtils;
import renviza.util.StrUtils;
import renviza.watson.ExtractAbeThesisData;
import renviza.watson.WordVectorAligner;
import renviza.watson.WordVectorQuestionAnswerRanker;
import renviza.watson.wea.common.ExternalResourceReader;
import renviza.watson.wea.common.WEAAnswerCandidate;
import renviza.watson.wea.common.WEAQuestion;
import renviza.watson.wea.common.WEAQuestionSetReader;

public class AddFeatureVectorForXmlFile {
	/**
	 * Default 0 is replaced in main by the available processor count; any positive value is kept
	 * as given.
	 */
	@Option(name = "-numThreads")
	public int numThreads = 0;
	@Option(name = "-in")
	public String inpath = "/nls/p/1193/ws/ws/watson/wea_data/competition4/IR/IRResults2trainset";

	@Option(name = "-out")
	public String outpath = "/nls/p/1193/ws/ws/watson/wea_data/competition4/IR/trainSetWithFeatureVector.xml";

	@Option(name = "-wordvec")
	public String wordvecPath = "/nls/p/1193/ws/ws/word2vec/data/download/glove.42B.300d.txt.gz";

	@Option(name = "-idf")
	public String idfPath = "/nls/p/1193/ws/ws/watson/IDF.table";

	/**
	 * Text file read in main one word per line; each line is trimmed, lowercased and added to the
	 * ignore set.
	 */
	@Option(name = "-stop")
	String funtionalWordPath = "/nls/p/1193/ws/ws/watson/bothPositiveAndNegative/en.spont";

	/**
	 * The vector is the concatenation of three alignQAPair feature lists (question to related
	 * question, related question to question, question to content) plus one scalar, so its length
	 * is the sum of those list lengths plus one. A null content is aligned as the empty string.
	 */
	public static Pair<List<Double>, String> calFeatureVector(String[] qWords, String[] rqWords, String content,
			WordVectorAligner wordvec, Map<String, Double> IDFScoreTable, Set<String> ignoreWordsSet) {
		// <fv, alignment>
		Pair<List<Double>, String> pair1 = WordVectorQuestionAnswerRanker.alignQAPair(qWords, rqWords, wordvec,
				IDFScoreTable, ignoreWordsSet);
		Pair<List<Double>, String> pair2 = WordVectorQuestionAnswerRanker.alignQAPair(rqWords, qWords, wordvec,
				IDFScoreTable, ignoreWordsSet);
		Pair<List<Double>, String> pair5 = WordVectorQuestionAnswerRanker.alignQAPair(qWords,
				StrUtils.concatenate(content == null ? "" : content).toLowerCase().split("\\s+"), wordvec,
				IDFScoreTable, ignoreWordsSet);
		// vec6 is read by question-word index in the loop below, so it must hold at least one
		// entry per qWords position.
		List<Integer> vec6 = wordvec.countRelevenctWords(qWords,
				StrUtils.concatenate(content == null ? "" : content).toLowerCase().split("\\s+"), ignoreWordsSet);
		// IDF-weighted share of question words that have relevant words in the content
		double feature6 = 0.0;
		double den = 0.0;
		for (int i = 0; i < qWords.length; ++i) {
			String word = qWords[i];
			// Ignored words add to neither the numerator nor the denominator. Example: two kept
			// words with IDF 2 and 1 and counts 1 and 0 give (1*2 + 0*1) / 3 ≈ 0.667.
			if (ignoreWordsSet != null && ignoreWordsSet.contains(word)) {
				continue;
			}
			double idf = ExternalResourceReader.getIDFScore(word, IDFScoreTable);
			den += idf;
			feature6 += vec6.get(i) * idf;
		}
		feature6 /= den;
		// When every question word is ignored, den stays 0 and 0/0 yields NaN, which is mapped to
		// 0 here.
		if (Double.isNaN(feature6)) {
			feature6 = 0.0;
		}

		List<Double> fv = new ArrayList<Double>();
		fv.addAll(pair1.getFirst());
		fv.addAll(pair2.getFirst());
		fv.addAll(pair5.getFirst());
		fv.add(feature6);

		// The three alignment texts are joined under fixed header lines in the same order as their
		// features in fv.
		String alig = "===forward vector-based alignment===\n" + pair1.getSecond()
				+ "===reverse vector-based alignment===\n" + pair2.getSecond()
				+ "===content vector-based alignment===\n" + pair5.getSecond();
		return new Pair<List<Double>, String>(fv, alig);
	}

	/**
	 * Worker for the DOM path that handles the half-open range [start, end) of the shared samples
	 * list. Each sample's string list must hold question text, related question text, title and
	 * content at indices 0 to 3. It returns one triple of candidate node, feature-vector string
	 * and alignment per sample. Being an inner class, it needs an enclosing instance.
	 */
	class CalFVTask implements Callable<List<Triple<Node, String, String>>> {
		List<Pair<List<String>, Node>> samples;
		int start;
		int end;

		WordVectorAligner wordvec;
		Map<String, Double> IDFScoreTable;
		Set<String> ignoreWordsSet;

		public CalFVTask(List<Pair<List<String>, Node>> samples, int start, int end, WordVectorAligner wordvec,
				Map<String, Double> IDFScoreTable, Set<String> ignoreWordsSet) {
			this.samples = samples;
			this.start = start;
			this.end = end;
			this.wordvec = wordvec;
			this.IDFScoreTable = IDFScoreTable;
			this.ignoreWordsSet = ignoreWordsSet;
		}

		@Override
		public List<Triple<Node, String, String>> call() throws Exception {

			// Clamping at zero keeps the capacity valid when start is not below end.
			List<Triple<Node, String, String>> results = new ArrayList<Triple<Node, String, String>>(
					Math.max(end - start + 1, 0));

			for (int i = start; i < end; ++i) {
				Pair<List<String>, Node> inPair = samples.get(i);

				String questionText = inPair.getFirst().get(0);

				String relevantQuestionText = inPair.getFirst().get(1);

				String PAUTitle = inPair.getFirst().get(2);

				String PAUContent = inPair.getFirst().get(3);

				Pair<String, String> pair = alignForOneNode(questionText, relevantQuestionText, PAUTitle, PAUContent,
						wordvec, IDFScoreTable, ignoreWordsSet);

				results.add(new Triple<Node, String, String>(inPair.getSecond(), pair.getFirst(), pair.getSecond()));
			}

			return results;
		}
	}

	/**
	 * Question and related question are split on whitespace after StrUtils.concatenate and
	 * lowercasing. The literal related question "none" makes the candidate's title stand in for
	 * it; for example "none" with title "Visa renewal" gives rqWords from "visa renewal". The
	 * vector comes back as a string through StrUtils.List2String.
	 */
	public static Pair<String, String> alignForOneNode(String questionText, String relevantQuestionText,
			String PAUTitle, String PAUContent, WordVectorAligner wordvec, Map<String, Double> IDFScoreTable,
			Set<String> ignoreWordsSet) {
		String[] qWords = StrUtils.concatenate(questionText).toLowerCase().split("\\s+");

		if (relevantQuestionText.equals("none")) {
			relevantQuestionText = PAUTitle;
		}
		String[] rqWords = StrUtils.concatenate(relevantQuestionText).toLowerCase().split("\\s+");

		Pair<List<Double>, String> pair = calFeatureVector(qWords, rqWords, PAUContent, wordvec, IDFScoreTable,
				ignoreWordsSet);

		String featureVector = StrUtils.List2String(pair.getFirst());

		String alignment = pair.getSecond();

		return new Pair<String, String>(featureVector, alignment);
	}

	/**
	 * Results are stored on the WEAAnswerCandidate objects held in QuestionSet, so writing
	 * QuestionSet afterwards emits them.
	 */
	public static void addFeatureVector(String inXMLPath, String outXMLPath, int numThreads, WordVectorAligner wordvec,
			Map<String, Double> IDFScoreTable, Set<String> ignoreWordsSet) {

		System.out.print("Reading all questions ... ");
		List<WEAQuestion> QuestionSet = WEAQuestionSetReader.readQuestionsFromXMLFile(inXMLPath);
		System.out.print("DONE!");

		System.out.print("Collecting all question-candidate pairs ... ");
		List<Pair<String, WEAAnswerCandidate>> pairs = new ArrayList<Pair<String, WEAAnswerCandidate>>();
		for (WEAQuestion question : QuestionSet) {
			List<WEAAnswerCandidate> candidates = question.getAnswerCandidates();
			for (WEAAnswerCandidate candidate : candidates) {
				pairs.add(new Pair<String, WEAAnswerCandidate>(question.getQuestionText(), candidate));
			}
		}
		System.out.println(pairs.size() + " pairs. DONE!");

		System.out.println("Start processing ...");

		// The clamp below keeps the last ranges inside the list when batchSize times numThreads
		// exceeds the pair count. A range whose start passes the end gets end clamped below start,
		// and its loop runs zero times. For example, start 12 with 10 pairs gives end 10.
		int batchSize = NumUtils.upperBound((float) pairs.size() / numThreads);

		WorkQueue wq = new WorkQueue(numThreads);

		for (int i = 0; i < numThreads; ++i) {
			final int start = i * batchSize;
			int batchEnd = start + batchSize;
			if (batchEnd > pairs.size()) {
				batchEnd = pairs.size();
			}
			final int end = batchEnd;

			// Each worker writes only to the candidates in its own index range, so no two workers
			// set fields on the same candidate. wordvec, the IDF table and the ignore set are
			// shared by all workers.
			wq.execute(new Runnable() {

				@Override
				public void run() {
					for (int i = start; i < end; ++i) {
						Pair<String, WEAAnswerCandidate> curPair = pairs.get(i);

						String curQuestionText = curPair.getFirst();

						WEAAnswerCandidate curCandidate = curPair.getSecond();

						Pair<String, String> resultPair = AddFeatureVectorForXmlFile.alignForOneNode(curQuestionText,
								curCandidate.getQuestionText(), curCandidate.getPAUTitle(), curCandidate.getPAUContent(),
								wordvec, IDFScoreTable, ignoreWordsSet);
						// The string form from alignForOneNode is turned back into a list for the
						// candidate.
						curCandidate.setFeatureVector(WEAAnswerCandidate.change2List(resultPair.getFirst()));
						curCandidate.setAlignment(resultPair.getSecond());
					}
				}
			});
		}

		wq.finishWork();

		System.out.println("End processing.");

		// The output is written after wq.finishWork(), so it relies on that call having let every
		// batch complete.
		WEAQuestionSetReader.writeToXMLFile(QuestionSet, outXMLPath);

	}

	/**
	 * Parses the XML into a DOM, gathers the four texts of every candidate together with its node,
	 * computes vectors in CalFVTask batches, then appends a featureVector element to each
	 * candidate node on the calling thread before writing the document.
	 */
	public void addFeatureVectorForEachAnswerCandidateParallel(String inXMLPath, String outXMLPath, int numThreads,
			WordVectorAligner wordvec, Map<String, Double> IDFScoreTable, Set<String> ignoreWordsSet)
					throws SAXException, IOException, ParserConfigurationException {
		System.out.print("Parsing XML file ... ");
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// These settings stop the parser from resolving external general or parameter entities,
		// loading an external DTD or expanding entity references.
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		factory.setExpandEntityReferences(false);
		Document document = factory.newDocumentBuilder().parse(inXMLPath);
		System.out.println("DONE!");

		System.out.print("Collecting all question-candidate pairs ... ");
		List<Pair<List<String>, Node>> allQuestionCandidatePair = new ArrayList<Pair<List<String>, Node>>();

		Element root = document.getDocumentElement();
		// Only direct children of the root named "question" are handled; text nodes such as
		// whitespace between elements are skipped by the name check.
		for (Node question = root.getFirstChild(); question != null; question = question.getNextSibling()) {
			if (!question.getNodeName().equals("question")) {
				continue;
			}

			String questionText = "";
			Node answerCandidates = null;
			for (Node node = question.getFirstChild(); node != null; node = node.getNextSibling()) {
				if (node.getNodeName().equals("questionText")) {
					questionText = node.getFirstChild().getNodeValue();
				} else if (node.getNodeName().equals("answerCandidates")) {
					answerCandidates = node;
				}
			}

			for (Node candidate = answerCandidates.getFirstChild(); candidate != null; candidate = candidate
					.getNextSibling()) {
				if (!candidate.getNodeName().equals("candidate")) {
					continue;
				}

				String relevantQuestionText = "";
				String PAUTitle = "";
				String PAUContent = "";
				// next is captured before the body runs because removeChild detaches node, after
				// which its sibling link can no longer be followed.
				for (Node node = candidate.getFirstChild(), next; node != null; node = next) {
					next = node.getNextSibling();
					if (node.getNodeName().equals("questionText")) {
						relevantQuestionText = node.getFirstChild().getNodeValue();
					} else if (node.getNodeName().equals("PAUTitle")) {
						PAUTitle = node.getFirstChild().getNodeValue();
					} else if (node.getNodeName().equals("PAUContent")) {
						PAUContent = node.getFirstChild().getNodeValue();
						// PAUContent is removed so it is left out of the written file; its text is
						// already held in PAUContent for the feature computation.
						candidate.removeChild(node);
					}
				}

				// The order of these four strings is the index contract that CalFVTask.call reads.
				List<String> strings = new ArrayList<String>(4);
				strings.add(questionText);
				strings.add(relevantQuestionText);
				strings.add(PAUTitle);
				strings.add(PAUContent);

				allQuestionCandidatePair.add(new Pair<List<String>, Node>(strings, candidate));
			}
		}
		System.out.println(allQuestionCandidatePair.size() + " pairs. DONE!");

		System.out.print("Start processing ... ");

		// Batch ranges are split and clamped the same way as in addFeatureVector.
		int miniBatch = NumUtils.upperBound((float) allQuestionCandidatePair.size() / numThreads);

		WorkQueueResult<List<Triple<Node, String, String>>> wq = new WorkQueueResult<List<Triple<Node, String, String>>>(
				numThreads);

		for (int k = 0; k < numThreads; ++k) {
			int curStart = k * miniBatch;
			int curEnd = curStart + miniBatch;
			if (curEnd > allQuestionCandidatePair.size()) {
				curEnd = allQuestionCandidatePair.size();
			}
			CalFVTask task = new CalFVTask(allQuestionCandidatePair, curStart, curEnd, wordvec, IDFScoreTable,
					ignoreWordsSet);
			FutureTask<List<Triple<Node, String, String>>> ftask = new FutureTask<List<Triple<Node, String, String>>>(
					task);
			wq.submit(ftask);
		}

		List<Triple<Node, String, String>> allResults = new ArrayList<Triple<Node, String, String>>();

		// A batch whose task throws is printed and contributes no results, so its candidates get
		// no featureVector element.
		for (Future<List<Triple<Node, String, String>>> task : wq.getTasks()) {
			try {
				List<Triple<Node, String, String>> taskResults = task.get();
				allResults.addAll(taskResults);
			} catch (InterruptedException e) {
				e.printStackTrace();
			} catch (ExecutionException e) {
				e.printStackTrace();
			}
		}

		wq.finishWork();
		System.out.println("DONE!");

		// The alignment text is read from each triple, but only the feature vector is added to the
		// document.
		for (Triple<Node, String, String> triple : allResults) {
			Node node = triple.getFirst();
			String fv = triple.getSecond();
			String alignment = triple.getThird();

			Element fvElement = document.createElement("featureVector");
			fvElement.appendChild(document.createTextNode(fv));
			node.appendChild(fvElement);
		}

		IOUtils.writeOutXmlFile(document, outXMLPath);
	}

	/**
	 * Single-node variant that tokenizes with EnglishTokenizer.tokenize2 instead of
	 * StrUtils.concatenate. It strips PAUContent from the candidate and appends both a
	 * featureVector and an alignments element. The content text goes to calFeatureVector
	 * untokenized, and that method splits it with StrUtils.concatenate.
	 */
	public static void calFeatureVectorForOneNode(String questionText, Node candidate, Document document,
			WordVectorAligner wordvec, Map<String, Double> IDFScoreTable, Set<String> ignoreWordsSet) {
		String[] qWords = EnglishTokenizer.tokenize2(questionText).toLowerCase().split("\\s+");
		String relevantQuestionText = "";
		String PAUTitle = "";
		String PAUContent = "";
		// Same sibling capture as above, needed because PAUContent is removed during the walk.
		for (Node node = candidate.getFirstChild(), next; node != null; node = next) {
			next = node.getNextSibling();
			if (node.getNodeName().equals("questionText")) {
				relevantQuestionText = node.getFirstChild().getNodeValue();
			} else if (node.getNodeName().equals("PAUTitle")) {
				PAUTitle = node.getFirstChild().getNodeValue();
			} else if (node.getNodeName().equals("PAUContent")) {
				PAUContent = node.getFirstChild().getNodeValue();
				candidate.removeChild(node);
			}
		}
		if (relevantQuestionText.equals("none")) {
			relevantQuestionText = PAUTitle;
		}
		String[] rqWords = EnglishTokenizer.tokenize2(relevantQuestionText).toLowerCase().split("\\s+");
		EnglishTokenizer.tokenize2(PAUContent).toLowerCase().split("\\s+");

		Pair<List<Double>, String> pair = calFeatureVector(qWords, rqWords, PAUContent, wordvec, IDFScoreTable,
				ignoreWordsSet);
		Element fvElement = document.createElement("featureVector");
		fvElement.appendChild(document.createTextNode(StrUtils.List2String(pair.getFirst())));
		candidate.appendChild(fvElement);

		Element alignmentElement = document.createElement("alignments");
		alignmentElement.appendChild(document.createTextNode(pair.getSecond()));
		candidate.appendChild(alignmentElement);
	}

	/**
	 * Parse errors print the stack trace and usage, then exit with status -1.
	 */
	public static void main(String[] args) throws IOException, SAXException, ParserConfigurationException {
		AddFeatureVectorForXmlFile options = new AddFeatureVectorForXmlFile();
		CmdLineParser cmdParser = new CmdLineParser(options);
		try {
			cmdParser.parseArgument(args);
		} catch (CmdLineException e) {
			e.printStackTrace();
			System.out.println("---------------Calculate feature vector for each qa pair---------------");
			System.out.println("Usages:");
			cmdParser.printUsage(System.out);
			System.out.println("----------------------------------------------------------------------");
			System.exit(-1);
		}
		// A -numThreads value above zero is used as given; otherwise the processor count is used.
		if (options.numThreads <= 0)
			options.numThreads = Runtime.getRuntime().availableProcessors();

		System.out.println("Current available processors: " + options.numThreads);

		System.out.print("Loading word vector ... ");
		WordVectorAligner wordvec = new WordVectorAligner(options.wordvecPath);
		System.out.println("DONE!");

		System.out.print("Building word IDF table ... ");
		Map<String, Double> IDFScoreTable = ExtractAbeThesisData.buildWordIDFMap(options.idfPath);
		System.out.println("DONE!");

		BufferedReader sInFile = IOUtils.build_UTF8_InputStream(options.funtionalWordPath);
		String line1 = "";
		// The ignore set starts with quote tokens, the question mark and a few question words, and
		// the stop-word file then adds to it.
		Set<String> ignoreWordsSet = new HashSet<String>(Arrays.asList(
				new String[] { "''", "``", "?", "how", "that", "been", "who", "what", "why", "where" }));
		while ((line1 = sInFile.readLine()) != null) {
			// Entries are lowercased so they match the lowercased tokens compared against the set.
			String curWord = line1.trim().toLowerCase();
			ignoreWordsSet.add(curWord);
		}
		sInFile.close();

		// Timing covers only feature computation and output, not the resource loading above.
		long startTime = System.currentTimeMillis();

		addFeatureVector(options.inpath, options.outpath, options.numThreads, wordvec, IDFScoreTable, ignoreWordsSet);
		long endTime = System.currentTimeMillis();
		// Milliseconds divided by 1000.0 print elapsed seconds with a fraction, e.g. 2500 ms
		// prints 2.5.
		System.out.println("Time: " + (endTime - startTime) / 1000.0);

		System.out.println("DONE!");
	}

}
