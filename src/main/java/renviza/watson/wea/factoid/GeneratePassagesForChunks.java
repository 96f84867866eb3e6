/*
 * Finds scored text passages that contain candidate answer chunks for factoid questions, and
 * merges the resulting rank lists into a question XML file. collectEvidenceForChunks splits the
 * questions into one batch per processor; each batch runs collectEvidenceForChunks_serial, which
 * calls search once per chunk, and search calls extractPassages to split, filter, score and select
 * passages. Each batch writes its own split file, and the split files are merged only if no batch
 * failed. readPassages reads that merged block format back, and integrate inserts the blocks into
 * the XML before each closing question tag.
 */
package renviza.watson.wea.factoid;

import org.kohsuke.args4j.CmdLineException;
import org.kohsuke.args4j.CmdLineParser;
import org.kohsuke.args4j.Option;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.core.WhitespaceAnalyzer;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.queryparser.classic.QueryParser;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.store.FSDirectory;

import renviza.datastructure.Pair;
import renviza.datastructure.Quadruple;
import renviza.datastructure.SortAlgorithm;
import renviza.datastructure.Triple;
import renviza.threads.WorkQueue;
import renviza.util.IOUtils;
import renviza.util.NumUtils;
import renviza.watson.WordVectorAligner;
import renviza.watson.wea.common.ExternalResourceReader;

public class GeneratePassagesForChunks {
	
	/**
	 * Returns four parallel lists: polarity (1 or 0), passage text, passage ID and score. The same
	 * index in each list describes the same passage.
	 */
	public static Quadruple<List<Integer>, List<String>, List<String>, List<Double>> extractPassages(String questionText, 
			String chunk,
			List<String> patterns,
			List<Pair<String, String>> docTexts, 
			int n_passages,
			WordVectorAligner wordvec,
			Map<String, Double> IDFScoreTable,
			Set<String> ignoreWordsSet,
			String scoreType,
			boolean keepAllCorrect, int passage_len){
		// The TreeSet drops identical (ID, text) pairs and fixes the iteration order that the text
		// de-duplication below relies on.
		Set<Pair<String, String>> passagesSet = new TreeSet<>();
		for(int i=0; i<docTexts.size(); i++){
			Pair<String, String> curPair = docTexts.get(i);
			String docID = curPair.getFirst();
			String docText = curPair.getSecond();
			List<Pair<String, String>> cur_passages = GeneratePassages.splitDocumentIntoPassagesBySentenceAndLength(docID, docText, passage_len);
			passagesSet.addAll(cur_passages);
		}
		
		List<Pair<String, String>> passages = new ArrayList<>();
		Set<String> removeDuplications = new TreeSet<>();
		for(Pair<String, String> passage : passagesSet){
			String curText = passage.getSecond();
			// Uses a case-sensitive substring test, so the chunk must appear in the passage
			// exactly as given.
			if(!curText.contains(chunk))
				continue ;
			// When two IDs share the same text, only the first one in TreeSet order is kept.
			if(removeDuplications.contains(curText))
				continue ;
			removeDuplications.add(curText);
			passages.add(passage);
		}
		
		List<Double> scores = new ArrayList<>(passages.size());
		for(int i=0; i<passages.size(); i++){
			String passageText = passages.get(i).getSecond();
			double score = 0;
			// Any scoreType other than "word_count" takes the word-vector branch. That is the only
			// branch that uses wordvec.
			if(scoreType.equals("word_count"))
				score = GeneratePassages.weighted_word_count_score
					(questionText, passageText, IDFScoreTable, ignoreWordsSet);
			else
				score = GeneratePassages.weighted_word_vec_score
					(questionText, passageText, wordvec, IDFScoreTable, ignoreWordsSet);
			scores.add(score);
		}
		// The selection loop reads scores and passages at the same index, so this call must keep
		// the two lists aligned.
		SortAlgorithm.BubbleSort(scores, passages);
		
		List<Integer> polarities = new ArrayList<>(n_passages);
		List<String> keptPassages = new ArrayList<>(n_passages);
		List<String> keptPassageIDs = new ArrayList<>(n_passages);
		List<Double> keptScores = new ArrayList<>(n_passages);
		boolean hasCorrect = false;
		// Without keepAllCorrect the loop stops after n_passages. With it, the loop scans every
		// passage so that a correct one can be found past the limit.
		for(int i=0; i<passages.size() && (keepAllCorrect || i<n_passages); i++){
			Pair<String, String> curPassage = passages.get(i);
			String passageID = curPassage.getFirst();
			String passageText = curPassage.getSecond();
			double curScore = scores.get(i);
			
			boolean isCorrect = SearchWithLuceneIndex.judgeAnswerWithPatterns(passageText, patterns);
			
			// A pattern match does not count when the score is below 0.5.
			if(curScore < 0.5)
				isCorrect = false;
			Integer polarity = isCorrect ? 1 : 0;

			// The first n_passages are always kept, plus at most one later passage: the first
			// correct one, if none kept earlier was correct. For example, with n_passages=2 and
			// correctness false, false, false, true, indices 0, 1 and 3 are kept.
			if(i < n_passages || ((i >= n_passages) && (!hasCorrect) && isCorrect)){
				keptPassages.add(passageText);
				keptScores.add(curScore);
				polarities.add(polarity);
				keptPassageIDs.add(passageID);
				if(isCorrect)
					hasCorrect = true;
			}
		}
		return new Quadruple<List<Integer>,List<String>,List<String>, List<Double>>
				(polarities, keptPassages, keptPassageIDs, keptScores);
	}

	public static Quadruple<List<Integer>, List<String>, List<String>, List<Double>> search(
			String msg, String chunk, IndexSearcher searcher, QueryParser parser,
			int documentKbest, int passagesKbest, int passagesLength,
			WordVectorAligner wordvec,
			Map<String, Double> IDFScoreTable,
			Set<String> ignoreWordsSet) 
					throws ParseException, IOException {
		// The lowercased, trimmed text is used both as the Lucene query and as the question text
		// for scoring.
		msg = msg.toLowerCase().trim();
		List<String> patterns = new ArrayList<>(0);
		// The question ID is fixed at "0", and the pattern list is empty.
		Triple<String, String, List<String>> question = 
				new Triple<>("0", msg, patterns);
		// Get top documents for the question.
		Triple<List<String>, List<String>, List<String>> documents = 
				SearchWithLuceneIndex.searchForOneQuestion(searcher, parser, question, documentKbest, 100);
		List<String> ids = documents.getSecond();
		List<String> docTexts = documents.getThird();
		List<Pair<String, String>> docText = new ArrayList<>(docTexts.size());
		// Only documents whose text contains the chunk are passed on, pairing each document ID
		// with its text.
		for(int k=0; k<docTexts.size(); k++)
			if(docTexts.get(k).contains(chunk))
				docText.add(new Pair<String, String>(ids.get(k), docTexts.get(k)));
		/**
		 * passages.getFirst(): a list of 1/0, if the passage is_correct 
		 * passages.getSecond(): a list of passages
		 */
		Quadruple<List<Integer>, List<String>, List<String>, List<Double>> passages = extractPassages(msg, chunk, 
				patterns, docText, passagesKbest, wordvec, IDFScoreTable, ignoreWordsSet, "word_count", false, passagesLength);
		return passages;
	}
	
	public static void collectEvidenceForChunks_serial(List<FactoidQuestion> questions, 
			Map<String, List<String>> qid_chunks_map,
			int start, int fend, String outpath, WordVectorAligner wordvec,
			Map<String, Double> IDFScoreTable,
			Set<String> ignoreWordsSet,
			String indexPath
			) throws IOException, ParseException {
		

		System.out.println("Loading lucene index ... ");
	    String field = "text";
	    // Each call opens its own index reader and searcher, so parallel batches share no Lucene
	    // objects. The finally block closes the reader.
	    IndexReader reader = DirectoryReader.open(FSDirectory.open(Paths.get(indexPath)));
	    IndexSearcher searcher = new IndexSearcher(reader);
	    Analyzer analyzer = new WhitespaceAnalyzer();
	    QueryParser parser = new QueryParser(field, analyzer);
		
	    BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outpath);
	    try {
	    
	    // Handles the half-open range [start, fend). Questions that have no entry in
	    // qid_chunks_map write nothing.
	    for(int k=start; k<fend; k++){
	    	FactoidQuestion question = questions.get(k);
	    	String questionText = question.getQuestionText().toLowerCase();
	    	String qid = question.getQID();
	    	
	    	if(qid_chunks_map.containsKey(qid)){
	    		List<String> chunks = qid_chunks_map.get(qid);
	    		
	    		List<String> passageIDs = new ArrayList<>();
	    		List<Double> scores = new ArrayList<>();
	    		Map<String, String> id_passages_map = new TreeMap<>();
	    		
	    		for(String chunk : chunks){
	    			chunk = chunk.toLowerCase();
	    			// The query is the question followed by the chunk. It searches the top 30
	    			// documents and keeps up to 5 passages split at length 200.
	    			Quadruple<List<Integer>, List<String>, List<String>, List<Double>> cur_passages = 
	    					search(questionText + " " + chunk, chunk, 
	    					searcher, parser, 30, 5,
	    					200, wordvec, IDFScoreTable, ignoreWordsSet);
	    			List<Double> passageScores = cur_passages.getFourth();
	    			List<String> passageTexts = cur_passages.getSecond();
	    			List<String> cur_passageIDs = cur_passages.getThird();
	    			List<Double> keptPassageScores = new ArrayList<>();
	    			List<String> keptPassageIDs = new ArrayList<>();
	    			for(int l=0; l<passageScores.size(); l++){
	    				String curPassage = passageTexts.get(l);
	    				if(curPassage.contains(chunk.toLowerCase())){
	    					double curScore = passageScores.get(l);
	    					keptPassageScores.add(curScore);
	    					String curID = cur_passageIDs.get(l);
	    					keptPassageIDs.add(curID);
	    					id_passages_map.put(curID, curPassage);
	    				}
	    			}
	    			// IDs and scores from all chunks are pooled. A passage found through two
	    			// chunks appears twice in the pooled list.
	    			passageIDs.addAll(keptPassageIDs);
	    			scores.addAll(keptPassageScores);
	    		}
	    		SortAlgorithm.BubbleSort(scores, passageIDs);
	    		// Writes the block that readPassages reads: the qid line, up to 100 tab-separated
	    		// passage lines, then an empty line.
	    		outFile.write(qid + "\n");
	    		for(int i=0; i<passageIDs.size() && i<100; i++){
	    			String passageID = passageIDs.get(i);
	    			double similarity = scores.get(i);
	    			
	    			// The passage ID must have at least eight dash-separated fields. Field 0 is
	    			// the document ID, field 1 is skipped, and fields 2 to 7 must parse as
	    			// integers, or Integer.valueOf throws.
	    			String[] items = passageID.split("-");
	    			String docID = items[0];
	    			int cur_start = Integer.valueOf(items[2]);
	    			int end = Integer.valueOf(items[3]);
	    			int sentStart = Integer.valueOf(items[4]);
	    			int sentEnd = Integer.valueOf(items[5]);
	    			int startOffsetWithinSentence = Integer.valueOf(items[6]);
	    			int endOffsetWithinSentence = Integer.valueOf(items[7]);
	    			outFile.write(docID + "\t" + similarity
	    					+ "\t" + cur_start
	    					+ "\t" + end
	    					+ "\t" + sentStart
	    					+ "\t" + sentEnd
	    					+ "\t" + startOffsetWithinSentence
	    					+ "\t" + endOffsetWithinSentence
	    					+ "\n");
	    		}
	    		outFile.write("\n");
	    	}
	    }
	    } finally {
	    	reader.close();
	    	outFile.close();
	    }
	}

	public static Map<String, List<String>> readChunks(String inpath, int numChunks) 
			throws IOException{
		Map<String, List<String>> qid_chunks = new TreeMap<>();
		List<String> lines = IOUtils.readLines(inpath);
		for(String line : lines){
			// A line with no tab gives a qid with an empty chunk list.
			String[] items = line.split("\t");
			String qid = items[0];
			List<String> chunks = new ArrayList<>();
			// The check runs before each add, so at most numChunks chunks are taken. Only the
			// odd-index fields (1, 3, 5, ...) are read as chunks. A
			// repeated qid line replaces the earlier one.
			for(int i=1; i<items.length && chunks.size()<numChunks; i+=2)
				chunks.add(items[i].toLowerCase());
			qid_chunks.put(qid, chunks);
		}
		return qid_chunks;
	}
	
	public static void collectEvidenceForChunks(final String questionPath, 
			String chunkPath, 
			final String outpath,
			final WordVectorAligner wordvec,
			final Map<String, Double> IDFScoreTable,
			final Set<String> ignoreWordsSet,
			final String indexPath, int numChunks) throws IOException {
		final List<FactoidQuestion> questions = FactoidQuestion.readQuestions(questionPath);
		// The question list and chunk map are built once, and all batches only read them.
		final Map<String, List<String>> qid_chunks_map = readChunks(chunkPath, numChunks);
		
		int numThreads = Runtime.getRuntime().availableProcessors();
		System.out.println("Current available processors: " + numThreads);
		// The batch size comes from the question count divided by the processor count.
		int batchSize = NumUtils.upperBound(((float)questions.size()/numThreads));
		WorkQueue wq = new WorkQueue(numThreads);
		// Worker threads set this flag, so it is an AtomicBoolean to make the write visible to
		// this thread after finishWork.
		final AtomicBoolean failed = new AtomicBoolean(false);
		
		for(int i=0; i<numThreads; i++){
			int start = i * batchSize;
			// Batches whose start lies past the last question are not submitted, and the last end
			// is clamped to the question count. For example, with 10 questions and a batch size of
			// 3, the batches are [0,3), [3,6), [6,9) and [9,10).
			if(start < questions.size()) {
				int end = start + batchSize;
				if(end > questions.size())
					end = questions.size();
				final int fend = end;
				final int curBatch = i;
				wq.execute(new Runnable(){
					@Override
					public void run() {
						try {
							// Each batch writes its own file, named with the batch index, so
							// threads never share a writer.
							String curOutPath = outpath + ".split_" + curBatch;
							collectEvidenceForChunks_serial(questions, 
									qid_chunks_map, start, fend, curOutPath, 
									wordvec, IDFScoreTable, ignoreWordsSet, indexPath);
						} catch (IOException | ParseException e) {
							failed.set(true);
							// A failed task prints its error; the merge below is then refused.
							e.printStackTrace();
						}
					}
				});
			}
		}
		// The failure flag is checked after this call returns, and the merge runs only if no batch
		// set it.
		wq.finishWork();
		if(failed.get()){
			throw new IOException("Failed to write one or more split files");
		}
		// Combines the files sharing the ".split_" prefix into outpath.
		IOUtils.mergeAllFiles(outpath + ".split_", outpath, true);
	}
	
	public static Map<String, List<String>> readPassages(String inpath) throws IOException{
		Map<String, List<String>> qid_passages = new TreeMap<>();
		BufferedReader inFile = IOUtils.build_UTF8_InputStream(inpath);
		String line = "";
		while((line=inFile.readLine()) != null){
			// The first line of each block is the qid. A repeated qid replaces the earlier
			// passages.
			String qid = line;
			List<String> passages = new ArrayList<>();
			// Every block ends with an empty line, which the last one may leave out.
			while((line=inFile.readLine()) != null && !line.isEmpty())
				passages.add(line);
			qid_passages.put(qid, passages);
		}
		inFile.close();
		return qid_passages;
	}
	
	public static void integrate(String xmlPath, String ranklistPath, String outPath) 
			throws IOException{
		Map<String, List<String>> qid_passages = readPassages(ranklistPath);
		
		BufferedReader inFile = IOUtils.build_UTF8_InputStream(xmlPath);
		BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outPath);
		String line = "";
		String curQID = null;
		while((line=inFile.readLine()) != null){
			// The tag lines must match exactly, with no surrounding spaces.
			if(line.equals("<QNUM>")){
				outFile.write(line + "\n");
				// The line after "<QNUM>" is taken as the qid. Because it becomes line, the common
				// write below copies it to the output too.
				line = inFile.readLine();
				curQID = line.trim();
			}
			else if(line.equals("</Q>")){
				// Uses the most recent qid. A question with no stored passages still gets an empty
				// PASSAGES block.
				List<String> passages = qid_passages.get(curQID);
				if(passages == null)
					passages = new ArrayList<>();
				outFile.write("<PASSAGES>\n");
				for(String passage : passages)
					outFile.write(passage + "\n");
				outFile.write("</PASSAGES>\n");
			}
			// Every input line is copied. For "</Q>" this happens after the PASSAGES block, so the
			// block ends up inside the question.
			outFile.write(line + "\n");
		}
		outFile.close();
		inFile.close();
	}
	
	@Option(name = "-index", usage = "path for the index file.")
	public String indexPath = null;

	@Option(name = "-question", usage = "question file path.")
	public String questionPath = null;

	@Option(name = "-ranklist", usage = "path for the corresponding chunk list.")
	public String ranklistPath = null;
	
	@Option(name = "-out", usage = "path for the output files.")
	public String outPath = null;
	
	@Option(name = "-numChunk", usage = "number of chunk to use.")
	int num_chunk = 10;
	
	public String stopWordListPath = "/nls/p/1193/ws/ws/watson/wea_data/common/en.spont";
	public String wordVecPath = "/nls/p/1172/ws2/qa/wordvec/wordvec.bin";
	public String IDFTablePath = "/nls/p/1193/ws/ws/watson/wea_data/competition4/preprocessed/IDF/combine.idf";
	
	/**
	 * Runs only the integrate step on fixed files. The option-driven evidence collection is in
	 * main1.
	 */
	public static void main(String[] args) throws Exception {
		
		String type = "blind";
		String questionPath =
				"/5mb/d/watson3/ws/ws1172/qa/search/comp7cb/" + type + "_feedback/"
				+ "reir/comp7.0." + type + ".xml";
			
		String passagePath = 
				"/5mb/d/watson3/ws/ws1172/qa/search/comp7cb/" + type + "_feedback/"
				+ "reir/comp7.0." + type + ".chunk_passages";
		String outPath =
				"/5mb/d/watson3/ws/ws1172/qa/search/comp7cb/" + type + "_feedback/"
				+ "reir/comp7.0." + type + ".xml.with_chunk_passages";
		System.out.println(outPath);
		integrate(questionPath, passagePath, outPath);
		
		System.out.println("DONE!");
	}
	
	public static void main1(String[] args) 
			throws Exception {
		GeneratePassagesForChunks cmdOptions = new GeneratePassagesForChunks();
		CmdLineParser cmdParser = new CmdLineParser(cmdOptions);
		try {
			cmdParser.parseArgument(args);
		} catch (CmdLineException e) {
			e.printStackTrace();
			System.out.println("---------------" + "GeneratePassagesForChunks "
					+ "---------------");
			System.out.println("Usages:");
			cmdParser.printUsage(System.out);
			System.out.println("----------------------------------------------------------------------");
			// A bad argument prints the usage and exits with status -1.
			System.exit(-1);
		}

		System.out.print("Loading word IDF table ... ");
		Map<String, Double> IDFScoreTable = ExternalResourceReader.readIDFTable(cmdOptions.IDFTablePath);
		System.out.println("DONE!");
		
		System.out.print("Loading ignore words table ... ");
		Set<String> ignoreWordsSet = ExternalResourceReader.readStopWordsSet(cmdOptions.stopWordListPath);
		System.out.print(ignoreWordsSet.size());
		System.out.println(" DONE!");
		
		// The null is passed on unchanged. search always scores with "word_count", so wordvec is
		// never dereferenced on this path.
		WordVectorAligner wordvec = null;
		
		collectEvidenceForChunks(cmdOptions.questionPath, cmdOptions.ranklistPath, 
				cmdOptions.outPath, wordvec, IDFScoreTable, ignoreWordsSet,
				cmdOptions.indexPath, cmdOptions.num_chunk);
		System.out.println("DONE!");
	}
	
}
