/*
 * For each input question, finds the passage sentences whose word-vector alignment with the
 * question scores at least 0.5 and writes them out grouped by question. main parses options and
 * loads the IDF table, word vectors, stop words, questions and passages, then calls
 * calSimilarSentences. That method cuts the questions into contiguous batches and runs them on a
 * work queue. Each batch calls calculateSimilarSentences per question and appends its pairs to one
 * shared list under a one-permit semaphore; the list is written to the output file after the queue
 * finishes.
 */
package renviza.watson.wea.competition4.preprocess;

import org.kohsuke.args4j.CmdLineException;
import org.kohsuke.args4j.CmdLineParser;
import org.kohsuke.args4j.Option;

import java.io.BufferedWriter;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Semaphore;

import renviza.datastructure.Pair;
import renviza.datastructure.SortAlgorithm;
import renviza.threads.WorkQueue;
import renviza.util.IOUtils;
import renviza.util.NumUtils;
import renviza.util.StrUtils;
import renviza.watson.WordVectorAligner;
import renviza.watson.WordVectorQuestionAnswerRanker;
import renviza.watson.wea.common.ExternalResourceReader;
import renviza.watson.wea.common.WEAPAU;
import renviza.watson.wea.common.WEAQuestion;

public class calculateSimilarSentencesForInputQuestions {
	
	/**
	 * Batches are merged in the order their threads finish, so questions in the output follow that
	 * order rather than input order. Questions inside one batch keep their input order.
	 */
	public static void calSimilarSentences(List<WEAQuestion> questions, 
			Map<String, WEAPAU> allPAUs, int numThreads,
			String outpath,
			Map<String, Double> IDFScoreTable, 
			Set<String> ignoreWordsSet,
			WordVectorAligner wordvec) throws IOException {

		final List<Pair<WEAQuestion, List<String>>> all_question_similarSentence_pair = 
				new ArrayList<Pair<WEAQuestion, List<String>>>();

		final Semaphore semaphore = new Semaphore(1);
		int batchSize = NumUtils.upperBound(((float) questions.size()) / ((float) numThreads));

		WorkQueue wq = new WorkQueue(numThreads);

		for (int i=0; i<numThreads; i++) {
			int start = i * batchSize;
			// A batch whose start lies past the end of the list is not submitted. A batch starting
			// exactly at the end is submitted but processes nothing, and the last batch's end is
			// clipped to the list size.
			if (start<=questions.size()) {
				int end = start + batchSize;
				if (end>questions.size()) {
					end = questions.size();
				}
				
				final int fend = end;
				wq.execute(new Runnable(){

					@Override
					public void run() {
						List<Pair<WEAQuestion, List<String>>> question_similarSentence_pair = 
								new ArrayList<Pair<WEAQuestion, List<String>>>();
						
						for (int k=start; k<fend; k++) {
							WEAQuestion curQuestion = questions.get(k);

							List<String> simSentences = null;
							try {
								simSentences = calculateSimilarSentences(curQuestion, allPAUs, 
										IDFScoreTable, ignoreWordsSet, wordvec);
							} catch (IOException e) {
								e.printStackTrace();
							}

							question_similarSentence_pair.add(new Pair<WEAQuestion, List<String>>(curQuestion, simSentences));
						}

						// The one-permit semaphore serialises addAll on the shared ArrayList,
						// which has no synchronisation of its own. Each thread first fills a
						// private list, so the lock is taken only once per batch.
						try {
							semaphore.acquire();
						} catch (InterruptedException e1) {
							e1.printStackTrace();
						}
						all_question_similarSentence_pair.addAll(question_similarSentence_pair);
						semaphore.release();

					}
				});
			}
		}

		// The output loop below reads the shared list only after this call.
		wq.finishWork();

		BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outpath);
		for (Pair<WEAQuestion, List<String>> pair : all_question_similarSentence_pair) {
			WEAQuestion question = pair.getFirst();
			List<String> similarSentences = pair.getSecond();

			// Each question block holds the question text, its PAUTIDs, a header line, one line
			// per similar sentence and a blank separator line.
			outFile.write("input question: "+question.getQuestionText()+"\n");
			outFile.write("PAUTIDs: "+question.getPAUTIDs()+"\n");
			outFile.write("similar sentences\n");
			
			for (String sentence : similarSentences) {
				outFile.write(sentence+"\n");
			}
			outFile.write("\n");
		}

		outFile.close();
	}
	

	/**
	 * Every newline-separated sentence of every passage is aligned with the question in both
	 * directions, and the first values of the two results are averaged. Example: forward 0.6 and
	 * reverse 0.5 average to 0.55, so the sentence is kept; 0.4 and 0.5 give 0.45, so it is
	 * dropped.
	 */
	public static List<String> calculateSimilarSentences(WEAQuestion question, 
			Map<String, WEAPAU> allPAUs,
			Map<String, Double> IDFScoreTable, 
			Set<String> ignoreWordsSet,
			WordVectorAligner wordvec) throws IOException {
		
		List<String> results = new ArrayList<String>();
		List<Double> scores = new ArrayList<Double>();

		String[] qWords = StrUtils.concatenate(question.getQuestionText()).toLowerCase().split("\\s+");

		for (String PAUTID : allPAUs.keySet()) {
			WEAPAU PAU = allPAUs.get(PAUTID);
			
			String[] sentences = PAU.getContent().split("\n");
			for (String sentence : sentences) {

				String[] cWords = StrUtils.concatenate(sentence).toLowerCase().split("\\s+");

				double forwardScore = WordVectorQuestionAnswerRanker.alignQAPair(qWords, 
						cWords, wordvec, IDFScoreTable, ignoreWordsSet)
						.getFirst().get(0);
				
				double reverseScore = WordVectorQuestionAnswerRanker.alignQAPair(cWords, 
						qWords, wordvec, IDFScoreTable, ignoreWordsSet)
						.getFirst().get(0);
				
				double score = (forwardScore+reverseScore)/2.0;
				
				if (score<0.5) continue;

				// Polarity is 1 when the passage is among the question's PAUTIDs and 0 otherwise.
				// Each kept sentence becomes a tab-separated line of polarity, passage id, score
				// and sentence.
				String polarity = "0";
				if (question.getPAUTIDs().contains(PAUTID)) {
					polarity = "1";
				}

				String line = polarity+"\t"+PAUTID+"\t"+score+"\t"+sentence;

				// A repeated identical line is added once, and its score is appended only in that
				// case, so scores stays index-aligned with results for the joint sort.
				if (!results.contains(line)) {
					results.add(line);

					scores.add(score);
				}
			}
		}
		
		// sort
		SortAlgorithm.BubbleSort(scores, results);
		
		return results;
	}


	@Option(name = "-numThreads")
	int numThreads = 0;
	
	@Option(name = "-idf")
	String idfPath = "/nls/p/1193/ws/ws/watson/wea_data/competition4/preprocessed/IDF/combine.idf";

	
	@Option(name = "-wordvec")
	String wordvecPath = "/5mb/d/bolt-zh/researcher/1193/ws/watson/wea_data/competition4/preprocessed/word2vec/WEA_english_vectors_300.bin";
	
	@Option(name = "-wordvecType")
	String wordvecType = "word2vec";

	@Option(name = "-stop")
	String funtionalWordPath = "/nls/p/1193/ws/ws/watson/wea_data/common/en.spont";

	@Option(name = "-domain")
	String domain = "usaa";
	
	/**
	 * -outpath is the only required option; a parse failure prints the usage text and exits with
	 * status -1.
	 */
	@Option(name = "-outpath", required = true)
	String outpath;


	public static void main(String[] args) throws IOException {
		calculateSimilarSentencesForInputQuestions options = new calculateSimilarSentencesForInputQuestions();
		CmdLineParser cmdParser = new CmdLineParser(options);


		// parse the command-line options
		try {
			cmdParser.parseArgument(args);

		} catch (CmdLineException e) {
			e.printStackTrace();
			System.out.println("---------------Generate Candidate And Features With Bigram Dependency Relation---------------");
			System.out.println("Usages:");
			cmdParser.printUsage(System.out);
			System.out.println("----------------------------------------------------------------------");
			System.exit(-1);
		}

		// The runtime name, the arguments and the start time are printed for the run log.
		String name = ManagementFactory.getRuntimeMXBean().getName();
		System.out.println(name); 

		for (int i=0; i<args.length; i++) {
			System.out.print(args[i]+" ");
		}
		System.out.println();

		Date date = new Date();
		String str = String.format("Current Date/Time : %tc", date );  
		System.out.println(str);


		// A -numThreads value above zero is used as given; otherwise the processor count is used.
		if (options.numThreads <= 0)
			options.numThreads = Runtime.getRuntime().availableProcessors();
		System.out.println("Current available processors: "+options.numThreads);

		System.out.print("Building word IDF table ... ");
		Map<String, Double> IDFScoreTable = ExternalResourceReader.readIDFTable(options.idfPath);
		System.out.println("DONE!");

		System.out.print("Loading word vector ... ");
		WordVectorAligner wordvec = new WordVectorAligner(options.wordvecPath, options.wordvecType);
		System.out.println("DONE!");

		Set<String> ignoreWordsSet = ExternalResourceReader.readStopWordsSet(options.funtionalWordPath);

		String questionPath = "/nls/p/1193/ws/ws/watson/wea_data/competition4/preprocessed/tok/dev.question.tok";
		List<WEAQuestion> questions = WEAQuestion.readQuestionFromXMLFile(questionPath, options.domain);
		System.out.println("question size: "+questions.size());

		// The question file path is fixed, while the passage file name comes from -domain, so
		// "-domain usaa" reads usaa.PAUs.tok.
		String PAUpath = "/nls/p/1193/ws/ws/watson/wea_data/competition4/preprocessed/tok/"+options.domain+".PAUs.tok";
		Map<String, WEAPAU> allPAUs = WEAPAU.readPAUsFromXMLFile(PAUpath);
		System.out.println("PAU size: "+allPAUs.size());

		calSimilarSentences(questions, allPAUs, options.numThreads, options.outpath, 
				IDFScoreTable, ignoreWordsSet, wordvec);
		
		System.out.println("DONE!");
	}

}
