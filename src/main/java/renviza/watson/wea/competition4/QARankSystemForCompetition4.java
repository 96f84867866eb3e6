/*
 * Ranks each dev question against the pool of training questions with domain-specific model
 * ensembles, then reports top-1 accuracy, writes ranked lists as XML, or writes a five-answer
 * submission file. The main method parses options into a QARankSystemForCompetition4 instance,
 * loads the IDF table, word vectors, stop words, both question sets and three model lists, and
 * passes them to rank. rank splits the queries across worker threads; each worker picks the model
 * list by the query's domain and calls voteRankOneSentence, which extracts feature vectors once
 * and lets one model rank them or several models vote. The resulting triples of query, ordered
 * candidates and scores feed evaluate, outputToXMLFile or generateSubmissionFile, chosen by the
 * mode option.
 */
package renviza.watson.wea.competition4;

import org.kohsuke.args4j.CmdLineException;
import org.kohsuke.args4j.CmdLineParser;
import org.kohsuke.args4j.Option;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.Semaphore;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;

import renviza.datastructure.Counter;
import renviza.datastructure.Pair;
import renviza.datastructure.SortAlgorithm;
import renviza.datastructure.Triple;
import renviza.threads.WorkQueue;
import renviza.util.IOUtils;
import renviza.util.NumUtils;
import renviza.watson.WordVectorAligner;
import renviza.watson.wea.common.ExternalResourceReader;
import renviza.watson.wea.common.NewXmlIOUtils2SupportDependency;
import renviza.watson.wea.common.OnlyConsiderQuestions;
import renviza.watson.wea.common.WEAQuestion;
import renviza.watson.wea.competition4.preprocess.GenerateSimilarSentenceBasedOnQASystem;

public class QARankSystemForCompetition4 {

	/**
	 * A string without a colon is one model file. Otherwise it is read as prefix and fold-count
	 * pairs, so "a:3:b:2" loads a.0.gz, a.1.gz, a.2.gz, b.0.gz and b.1.gz, five models in that
	 * order. Integer division of the token count means an unpaired trailing prefix is skipped.
	 */
	public static List<OnlyConsiderQuestions> readModels(final String modelString) throws ClassNotFoundException, IOException {
		List<OnlyConsiderQuestions> models = new ArrayList<OnlyConsiderQuestions>();
		if (!modelString.contains(":")) {
			System.out.print("Loading model from " + modelString + " ... ");
			OnlyConsiderQuestions model = (OnlyConsiderQuestions) IOUtils.readObjFile(modelString);
			System.out.println("DONE!");
			models.add(model);
		} else {
			// format: prefix1:fold1:prefix2:fold2...
			String[] tmps = modelString.split(":");
			for (int i = 0; i < tmps.length / 2; i++) {
				String modelPrefix = tmps[i * 2];
				int fold = Integer.valueOf(tmps[i * 2 + 1]);
				for (int k = 0; k < fold; k++) {
					String modelPath = modelPrefix + "." + k + ".gz";
					System.out.print("Loading model from " + modelPath + " ... ");
					OnlyConsiderQuestions model = (OnlyConsiderQuestions) IOUtils.readObjFile(modelPath);
					System.out.println("DONE!");
					models.add(model);
				}
			}
		}

		return models;
	}

	public static Pair<List<WEAQuestion>, List<Double>> voteRankOneSentence(WEAQuestion query,
			List<WEAQuestion> candidates, List<OnlyConsiderQuestions> models, int n,
			Map<String, Double> IDFScoreTable, Set<String> ignoreWordsSet, WordVectorAligner wordvec, Set<String> featureSet, boolean allowExactMatch) {
		// Features are extracted once per query and shared by every model in the list, so all
		// models must have been trained on the same feature set.
		List<Pair<WEAQuestion, double[]>> allSamples = OnlyConsiderQuestions.extractFeatureVectors(query, candidates,
				IDFScoreTable, ignoreWordsSet, wordvec, allowExactMatch, featureSet, null);

		// The first model's scaling is applied to the shared samples and is reused for every model
		// in the ensemble.
		models.get(0).scaleOneSample(allSamples);

		List<Double> scores = new ArrayList<Double>();
		List<WEAQuestion> questions = new ArrayList<WEAQuestion>();
		if (models.size() == 1) {
			// With a single model its own scores are returned directly, and n does not limit the
			// list length.
			return models.get(0).rankOneSentenceWithScores(allSamples);
		} else {
			// each model votes for its top n candidates, weighted by rank
			Counter<WEAQuestion> counter = new Counter<WEAQuestion>();
			double totalPolls = 0.0;
			for (int i = 0; i < models.size(); i++) {
				OnlyConsiderQuestions curModel = models.get(i);
				List<WEAQuestion> candidats = curModel.rankOneSentence(allSamples, n);
				// Rank-weighted voting: each model gives n polls to its first candidate, n-1 to
				// its second, and so on. With n=3 and two models, each model casts 3+2+1=6 polls,
				// 12 in total, so a candidate ranked first by both scores 6/12=0.5. Candidates
				// outside every model's top n receive no score and are dropped.
				for (int j = 0; j < n && j < candidats.size(); j++) {
					int count = n - j;
					totalPolls += count;
					counter.add(candidats.get(j), count);
				}
			}
			// Each score is the candidate's share of all polls cast, so the scores of one query
			// sum to 1.
			for (WEAQuestion question : counter.keySet()) {
				double count = counter.getCount(question);
				scores.add(count / totalPolls);
				questions.add(question);
			}
			SortAlgorithm.BubbleSort(scores, questions);
			return new Pair<List<WEAQuestion>, List<Double>>(questions, scores);
		}
	}

	public static List<Triple<WEAQuestion, List<WEAQuestion>, List<Double>>> rank(List<WEAQuestion> queries,
			final List<WEAQuestion> candidates, final int n, int numThreads,
			final List<OnlyConsiderQuestions> usaaModels, final List<OnlyConsiderQuestions> jewelModels,
			final List<OnlyConsiderQuestions> allstateModels, final Map<String, Double> IDFScoreTable,
			final Set<String> ignoreWordsSet, final WordVectorAligner wordvec, final Set<String> featureSet, final boolean allowExactMatch) {
		// Workers append whole batches as they finish, so allResults is in thread-completion
		// order, not query order. generateSubmissionFile re-sorts by line number for that reason.
		final List<Triple<WEAQuestion, List<WEAQuestion>, List<Double>>> allResults = new ArrayList<Triple<WEAQuestion, List<WEAQuestion>, List<Double>>>(
				queries.size());
		// A one-permit semaphore serves as a mutex around the shared, unsynchronised ArrayList.
		final Semaphore semaphore = new Semaphore(1);

		// Queries are cut into contiguous slices, one task per thread. With batchSize 3 and 10
		// queries the slices are [0,3), [3,6), [6,9) and [9,10). Any thread whose start is past
		// the end gets no task.
		int batchSize = NumUtils.upperBound((float) queries.size() / numThreads);
		WorkQueue wq = new WorkQueue(numThreads);

		for (int i = 0; i < numThreads; i++) {
			final int start = i * batchSize;
			if (start >= queries.size()) {
				continue;
			}
			int end = start + batchSize;
			if (end > queries.size()) {
				end = queries.size();
			}
			final int fend = end;
			wq.execute(new Runnable() {

				@Override
				public void run() {
					List<Triple<WEAQuestion, List<WEAQuestion>, List<Double>>> batchResults = new ArrayList<Triple<WEAQuestion, List<WEAQuestion>, List<Double>>>(
							batchSize);

					for (int k = start; k < fend; k++) {
						WEAQuestion curQuestion = queries.get(k);
						List<OnlyConsiderQuestions> models = null;
						// The domain string picks the model list. Any domain other than usaa,
						// jewel or allstate throws inside the worker, and that query's batch is
						// never added to the results.
						if (curQuestion.getDomain().equals("usaa")) {
							models = usaaModels;
						} else if (curQuestion.getDomain().equals("jewel")) {
							models = jewelModels;
						} else if (curQuestion.getDomain().equals("allstate")) {
							models = allstateModels;
						} else {
							throw new RuntimeException("Unsupport domain: " + curQuestion.getDomain());
						}
						Pair<List<WEAQuestion>, List<Double>> curResults = voteRankOneSentence(curQuestion, candidates,
								models, n, IDFScoreTable, ignoreWordsSet, wordvec, featureSet, allowExactMatch);
						batchResults.add(new Triple<WEAQuestion, List<WEAQuestion>, List<Double>>(curQuestion, curResults
								.getFirst(), curResults.getSecond()));
					}

					try {
						semaphore.acquire();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					allResults.addAll(batchResults);
					semaphore.release();
				}
			});
		}

		// allResults is read only after finishWork returns for the queued tasks.
		wq.finishWork();
		return allResults;
	}

	/**
	 * Measures top-1 accuracy: a query counts as correct when its first-ranked candidate is
	 * relevant to it. Every candidate list must be non-empty because element 0 is read. The
	 * accuracies per domain and overall are printed as percentages; with no triples the double
	 * division yields NaN.
	 */
	public static double evaluate(List<Triple<WEAQuestion, List<WEAQuestion>, List<Double>>> triples) {
		Counter<String> totalCounter = new Counter<String>();
		Counter<String> correctCounter = new Counter<String>();
		int total = triples.size();
		int correct = 0;
		for (Triple<WEAQuestion, List<WEAQuestion>, List<Double>> triple : triples) {
			WEAQuestion query = triple.getFirst();
			WEAQuestion mostRelevant = triple.getSecond().get(0);
			boolean isRelevant = WEAQuestion.isRelevant(query, mostRelevant);

			String domain = query.getDomain();
			totalCounter.add(domain);
			if (isRelevant) {
				correctCounter.add(domain);
				correct++;
			}
		}

		for (String domain : totalCounter.keySet()) {
			double domainTotal = totalCounter.getCount(domain);
			double domainCorrect = correctCounter.getCount(domain);
			double domainAccuracy = domainCorrect / domainTotal * 100.0;
			System.out.println(domain + " Accuracy:\t" + domainAccuracy + "\t" + domainTotal + "\t" + domainCorrect);
		}
		double Accuracy = (double) correct / total * 100.0;
		System.out.println("Average Accuracy:\t" + Accuracy + "\t" + total + "\t" + correct);
		return Accuracy;
	}

	/**
	 * Writes triples in the half-open range [start, end) into one pretty-printed UTF-8 XML file,
	 * each query followed by at most topK candidates with their score and a "1" or "0" relevance
	 * flag.
	 */
	public static void outputToXMLFile(List<Triple<WEAQuestion, List<WEAQuestion>, List<Double>>> triples, String outPath, int start, int end, int topK) throws IOException {
		Document doc = DocumentHelper.createDocument();
		Element root = doc.addElement("RankResults");

		for (int k = start; k < end; k++) {
			Triple<WEAQuestion, List<WEAQuestion>, List<Double>> curTriple = triples.get(k);
			WEAQuestion query = curTriple.getFirst();
			List<WEAQuestion> candidates = curTriple.getSecond();
			List<Double> scores = curTriple.getThird();
			Element questionElement = root.addElement("inputQuestion");
			// The query element gets a -1.0 score and a null relevance flag, since it is not
			// itself a ranked candidate.
			GenerateSimilarSentenceBasedOnQASystem.writeOutQuestionToXMLFile(query, questionElement, -1.0, null);
			Element relevantQuestionsElement = questionElement.addElement("relevantQuestions");
			for (int i = 0; i < candidates.size(); i++) {
				WEAQuestion candidate = candidates.get(i);
				double score = scores.get(i);
				String isRelevant = WEAQuestion.isRelevant(query, candidate) ? "1" : "0";
				if(i >= topK){
					break;
				}
				Element relevantQuestionElement = relevantQuestionsElement.addElement("question");
				GenerateSimilarSentenceBasedOnQASystem.writeOutQuestionToXMLFile(candidate, relevantQuestionElement, score,
						isRelevant);
			}
		}

		OutputFormat format = OutputFormat.createPrettyPrint();
		format.setEncoding("UTF-8");
		File file = new File(outPath);
		XMLWriter writer = new XMLWriter(new FileOutputStream(file), format);
		writer.write(doc);
		writer.close();
	}

	public static void generateSubmissionFile(List<Triple<WEAQuestion, List<WEAQuestion>, List<Double>>> triples, String outPath) throws IOException {
		// Line numbers are stored as doubles so the sort can reorder the triples by each query's
		// original line.
		List<Double> lineNums = new ArrayList<Double>(triples.size());
		for(int i=0; i<triples.size(); i++){
			Triple<WEAQuestion, List<WEAQuestion>, List<Double>> curTriple = triples.get(i);
			lineNums.add((double)curTriple.getFirst().getLineNum());
		}
		SortAlgorithm.BubbleSort(lineNums, triples, false);
		BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outPath);
		
		for(int i=0; i<triples.size(); i++){
			Triple<WEAQuestion, List<WEAQuestion>, List<Double>> curTriple = triples.get(i);
			String domain = curTriple.getFirst().getDomain();
			
			List<WEAQuestion> candidates = curTriple.getSecond();
			List<Double> scores = curTriple.getThird();
			List<String> PAUs = new ArrayList<String>(5);
			List<Double> confidences = new ArrayList<Double>(5);
			// Collects distinct PAUTIDs in candidate rank order, each taking the score of the
			// first candidate that carried it. If the first candidate scores 0.5 with IDs [A, B]
			// and the second 0.3 with [B, C], the IDs are A 0.5, B 0.5, C 0.3. The outer check is
			// only made per candidate, so more than five IDs can be gathered; only the first five
			// are written.
			for(int j=0; j<candidates.size() && PAUs.size() < 5; j++){
				double curScore = scores.get(j);
				List<String> PAUTIDs = candidates.get(j).getPAUTIDs();
				for(String PAUTID: PAUTIDs){
					if(PAUs.contains(PAUTID)){
						continue;
					}
					PAUs.add(PAUTID);
					confidences.add(curScore);
				}
			}
			// Each line starts with the triple's position after sorting, not with the line number.
			// At least five distinct IDs are needed per query, because exactly five label and
			// confidence pairs are read.
			String outline = i + "";
			for(int j=0; j<5; j++){				
				String curLabel = PAUs.get(j);
				double confidence = confidences.get(j);
				// Labels are prefixed with the domain, as in usaa-ID, except the literal
				// ${noAnswer} label, which is written unchanged.
				if(!curLabel.equals("${noAnswer}")){
					curLabel = domain + "-" + curLabel;
				}
				
				// Confidences are clamped to [0.000001, 0.999999], so a vote share of 0 is written
				// as 0.000001 and a share of 1 as 0.999999.
				if(confidence < 0.000001) confidence = 0.000001;
				if(confidence > 0.999999) confidence = 0.999999;
				
				outline = outline + ", " + curLabel + ", " + confidence;
			}
			outFile.write(outline + "\n");
		}
		outFile.close();
	}

	/**
	 * Zero or a negative value means one thread per available processor.
	 */
	@Option(name = "-numThreads")
	int numThreads = 0;
	
	@Option(name = "-idf")
	String idfPath = "/nls/p/1193/ws/ws/watson/wea_data/competition4/preprocessed/IDF/combine.idf";
	
	@Option(name = "-wordvec")
	String wordvecPath = "/5mb/d/bolt-zh/jdoe/1193/ws/watson/wea_data/competition4/preprocessed/word2vec/WEA_english_vectors_300.bin";
	
	@Option(name = "-wordvecType")
	String wordvecType = "word2vec";

	@Option(name = "-stop")
	String funtionalWordPath = "/nls/p/1193/ws/ws/watson/wea_data/common/en.spont";

	@Option(name = "-train")
	String trainPath = "/5mb/d/bolt-zh/jdoe/1193/ws/watson/wea_data/competition4/preprocessed/search/data/train.question.dependency.xml";

	@Option(name = "-dev")
	String devPath = "/5mb/d/bolt-zh/jdoe/1193/ws/watson/wea_data/competition4/preprocessed/search/data/dev1.question.dependency.xml";

	/**
	 * Colon-separated feature names, split into a set and passed unchanged to feature extraction.
	 */
	@Option(name = "-featureType")
	String featureType = "forwardword:reverseword:binarydep:sibling:grandchild:bigram:trigram:fourgram:extra";
	
	/**
	 * Each of the three model options is parsed by readModels, either as a single path or as
	 * prefix and fold pairs.
	 */
	@Option(name = "-usaaModel")
	String usaaModelPath;

	@Option(name = "-jewelModel")
	String jewelModelPath;

	@Option(name = "-allstateModel")
	String allstateModelPath;

	/**
	 * Any value other than eval, xml or submission still runs the ranking but writes no output.
	 */
	@Option(name = "-mode")
	String mode = "eval"; //eval/xml/submission

	/**
	 * Limits both the voting depth in voteRankOneSentence and the number of candidates written per
	 * query in XML mode; zero or a negative value removes the limit.
	 */
	@Option(name = "-top")
	int topK = 5;

	/**
	 * Used as a file prefix in xml mode and as the exact file name in submission mode.
	 */
	@Option(name = "-out")
	String outPath;

	@Option(name = "-allowExactMatch")
	boolean allowExactMatch = false;
	
	public static void main(String[] args) throws IOException, ClassNotFoundException {
		QARankSystemForCompetition4 options = new QARankSystemForCompetition4();

		CmdLineParser cmdParser = new CmdLineParser(options);
		try {
			cmdParser.parseArgument(args);
		} catch (CmdLineException e) {
			e.printStackTrace();
			System.out.println("---------------QARank System For Competition #4---------------");
			System.out.println("Usages:");
			cmdParser.printUsage(System.out);
			System.out.println("----------------------------------------------------------------------");
			System.exit(-1);
		}
		
		String name = ManagementFactory.getRuntimeMXBean().getName();
		System.out.println(name);
		for (int i = 0; i < args.length; i++) {
			System.out.print(args[i] + " ");
		}
		System.out.println();
		Date date = new Date();
		String str = String.format("Current Date/Time : %tc", date);
		System.out.println(str);

		if (options.numThreads <= 0) {
			options.numThreads = Runtime.getRuntime().availableProcessors();
		}
		System.out.println("Current available processors: " + options.numThreads);

		Set<String> featureSet = new TreeSet<String>();
		String[] tmps = options.featureType.split(":");
		for(String f: tmps){
			featureSet.add(f);
		}

		System.out.print("Building word IDF table ... ");
		Map<String, Double> IDFScoreTable = ExternalResourceReader.readIDFTable(options.idfPath);
		System.out.println("DONE!");

		System.out.print("Loading word vector ... ");
		WordVectorAligner wordvec = new WordVectorAligner(options.wordvecPath, options.wordvecType);
		System.out.println("DONE!");
		
		Set<String> ignoreWordsSet = ExternalResourceReader.readStopWordsSet(options.funtionalWordPath);
		
		// Training questions form the candidate pool; dev questions are the queries being ranked.
		List<WEAQuestion> trainQuestions = NewXmlIOUtils2SupportDependency.readWEAQuestionsFromXMLFile(options.trainPath);
		System.out.println("trainQuestion Size is: " + trainQuestions.size());
		
		List<WEAQuestion> devQuestions = NewXmlIOUtils2SupportDependency.readWEAQuestionsFromXMLFile(options.devPath);
		System.out.println("devQuestion Size is: " + devQuestions.size());
		
		List<OnlyConsiderQuestions> usaaModels = readModels(options.usaaModelPath);
		List<OnlyConsiderQuestions> jewelModels = readModels(options.jewelModelPath);
		List<OnlyConsiderQuestions> allstateModels = readModels(options.allstateModelPath);
		
		if (options.topK <= 0) {
			options.topK = Integer.MAX_VALUE;
		}

		System.out.print("Ranking ... ");
		List<Triple<WEAQuestion, List<WEAQuestion>, List<Double>>> triples = rank(devQuestions, trainQuestions, options.topK,
				options.numThreads, usaaModels, jewelModels, allstateModels, IDFScoreTable, ignoreWordsSet, 
				wordvec, featureSet, options.allowExactMatch);
		System.out.println("DONE!");
		
		if(options.mode.equals("eval")){
			evaluate(triples);
		}else if(options.mode.equals("xml")){
			// XML output is split into files of 3000 queries, named out.0.xml, out.1.xml and so
			// on. With 7000 triples, files 0, 1 and 2 hold 3000, 3000 and 1000 queries.
			int batchSize = 3000;
			int fileNum = NumUtils.upperBound((float)triples.size() / batchSize);
			for(int i=0; i<fileNum; i++){
				int start = i * batchSize;
				if(start >= triples.size()){
					continue;
				}
				int end = start + batchSize;
				if(end > triples.size()) {
					end = triples.size();
				}
				String outPath = options.outPath + "." + i + ".xml";
				outputToXMLFile(triples, outPath, start, end, options.topK);
			}
		}else if(options.mode.equals("submission")){
			generateSubmissionFile(triples, options.outPath);
		}		
		
		System.out.println("DONE!");
	}
	
}
