/*
 * Reads candidate groups, each a question line followed by its answer lines, and adds search-based
 * scores to every answer. generateFeatures splits the groups into contiguous batches, one per
 * available processor. Each worker opens its own Lucene reader, queries it with the question text
 * plus each answer's chunk, and writes rewritten lines to its own split file named
 * outpath.split_<batch>. After all workers finish, any worker failure raises an IOException;
 * otherwise the split files are merged into outpath. main loads the IDF table and stop-word set
 * once, then runs this for every input path.
 */
package renviza.watson.wea.factoid;

import org.kohsuke.args4j.CmdLineException;
import org.kohsuke.args4j.CmdLineParser;
import org.kohsuke.args4j.Option;

import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.Set;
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
import renviza.threads.WorkQueue;
import renviza.util.IOUtils;
import renviza.util.NumUtils;
import renviza.watson.WordVectorAligner;
import renviza.watson.wea.common.ExternalResourceReader;

///////////////////////////////////////////////////////////////////////////////
// Searches the index with the question plus the answer chunk, and appends
// the top passage scores and their average to the real-value features.
///////////////////////////////////////////////////////////////////////////////
public class GenerateGlobalSearchFeatures {

	/**
	 * Number of score columns appended per answer; missing passages are padded with 0, and the
	 * average always divides by this count, not by how many passages came back.
	 */
	public static int numPassages = 5;
	
	/**
	 * Handles candidates in the range [start, fend), writing each question line, its rewritten
	 * answer lines and a blank separator line, so group layout matches the input. The nested
	 * finally closes the writer even if closing the reader throws.
	 */
	public static void generateFeature_serial(final List<Pair<String, List<String>>> candidates, int start, int fend, String outpath, 
			WordVectorAligner wordvec, Map<String, Double> IDFScoreTable, Set<String> ignoreWordsSet, String indexPath) throws IOException, ParseException {
		
		System.out.println("Loading lucene index ... ");
		
		String field = "text";
		IndexReader reader = DirectoryReader.open(FSDirectory.open(Paths.get(indexPath)));
		IndexSearcher searcher = new IndexSearcher(reader);
		Analyzer analyzer = new WhitespaceAnalyzer();
		QueryParser parser = new QueryParser(field, analyzer);
		
		BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outpath);
		
		try {
		for (int k=start; k<fend; k++) {
			Pair<String, List<String>> pair = candidates.get(k);
			
			String questionLine = pair.getFirst();
			List<String> answerLines = pair.getSecond();
			// Only the first tab field of the question line is searched.
			String questionText = questionLine.split("\t")[0];
			outFile.write(questionLine+"\n");

			for (int j=0; j<answerLines.size(); j++) {
				String answerLine = answerLines.get(j);
				// Answer lines need at least five tab fields: field 3 holds space-separated
				// real-valued features and field 4 the chunk text.
				String[] items = answerLine.split("\t");
				String realvalueFeatures = items[3];
				
				String chunk = items[4];
				Quadruple<List<Integer>, List<String>, List<String>, List<Double>> passages = 
						SearchInterface.search(questionText+" "+chunk, searcher, parser, 50, numPassages, 1000, 
										wordvec, IDFScoreTable, ignoreWordsSet);
				
				// Only the scores are used from the search result; the other three lists are
				// ignored here.
				List<Double> passageScores = passages.getFourth();
				
				double total = 0;
				// Example with 5 passages and scores [2.0, 1.0]: appends " 2.0 1.0 0.0 0.0 0.0",
				// then " 0.6" from 3.0/5.
				for (int l=0; l<numPassages; l++) {
					double curValue = 0;
					if (l < passageScores.size()) {
						curValue = passageScores.get(l);
					}
					realvalueFeatures += " "+curValue;
					total += curValue;
				}
				
				realvalueFeatures += " "+total/numPassages;
			
				// trim drops the leading space that appears when the original feature field was
				// empty.
				items[3] = realvalueFeatures.trim();
				
				outFile.write(String.join("\t", items)+"\n");
			}
			outFile.write("\n");
		}
		} finally {
			try {
				reader.close();
			} finally {
				outFile.close();
			}
		}
	}

	
	public static void generateFeatures(String inpath, String outpath, WordVectorAligner wordvec, 
			Map<String, Double> IDFScoreTable, Set<String> ignoreWordsSet, String indexPath) throws IOException {
		
		final List<Pair<String, List<String>>> candidates = AnswerChunkErrorAnalysis.readCandidates( inpath );
		
		int numThreads = Runtime.getRuntime().availableProcessors();
		System.out.println("Current available processors: "+numThreads);
		
		// Example: if batchSize comes out as 3 for 10 candidates and 4 threads, the batches are
		// [0,3), [3,6), [6,9) and [9,10).
		int batchSize = NumUtils.upperBound((float)candidates.size() /(float)numThreads);
		
		
		WorkQueue wq = new WorkQueue(numThreads);
		final AtomicBoolean failed = new AtomicBoolean(false);
		
		for (int i=0; i<numThreads; i++) {
			
			final int start = i * batchSize;
			// Threads whose batch would start past the end get no task, so no split file exists
			// for their index.
			if (start >= candidates.size()) {
				continue;
			}
			
			int end = start + batchSize;
			
			if (end > candidates.size()) {
				end = candidates.size();
			}
			
			final int fend = end;
			
			// The batch index names the split file, keeping one output file per worker.
			final int curBatch = i;
			
			wq.execute(new Runnable() {

				@Override
				public void run() {
					
					try {
						String curOutPath = outpath+".split_"+curBatch;
						generateFeature_serial(candidates, start, fend, curOutPath, wordvec, 
												IDFScoreTable, ignoreWordsSet, indexPath);
					} catch (IOException | ParseException e) {
						// A Runnable cannot throw checked exceptions, so failures are recorded in
						// a shared flag and checked on the calling thread.
						failed.set(true);
						e.printStackTrace();
					}
					
					
				}
				
			});
			
		}
		
		wq.finishWork();
		// The flag is read only after finishWork returns, and a failure stops the merge.
		if(failed.get()){
			throw new IOException("Failed to write one or more split files");
		}
		
		IOUtils.mergeAllFiles(outpath+".split_", outpath, true);
	}

	
	@Option(name="-in", required=true)
	public String inPaths = null;
	
	@Option(name="-index", usage="path for the index file.", required=true)
	public String indexPath = null;

	
	public String stopWordListPath = "/nls/p/1193/ws/ws/watson/wea_data/common/en.spont";
	

	public String wordVecPath = "/nls/p/1172/ws2/qa/wordvec/wordvec.bin";
	
	public String IDFTablePath = "/nls/p/1193/ws/ws/watson/wea_data/competition4/preprocessed/IDF/combine.idf";

	
	public static void main(String[] args) throws IOException {
		
		GenerateGlobalSearchFeatures cmdOptions = new GenerateGlobalSearchFeatures();
		CmdLineParser cmdParser = new CmdLineParser(cmdOptions);
		try {
			cmdParser.parseArgument( args );
		} catch (CmdLineException e) {
			e.printStackTrace();
			System.out.println("---------------GenerateRealValueFeatures ---------------");
			System.out.println("Usages:");
			cmdParser.printUsage(System.out);
			System.out.println("----------------------------------------------------------------------");
			System.exit(-1);
		}
		
		System.out.print("Loading word IDF table ... ");
		Map<String, Double> IDFScoreTable = ExternalResourceReader.readIDFTable( cmdOptions.IDFTablePath );
		System.out.println("DONE!");
		
		

		System.out.print("Loading ignore words table ... ");
		Set<String> ignoreWordsSet = ExternalResourceReader.readStopWordsSet( cmdOptions.stopWordListPath );
		System.out.print(ignoreWordsSet.size());
		System.out.println(" DONE!");
		
		
		// No word vectors are loaded; the search runs without them.
		WordVectorAligner wordvec = null;
		
		
		// -in may list several paths separated by ':'; each gets its own output file with the
		// suffix .global_search.
		for (String path : cmdOptions.inPaths.split(":") ) {
			
			System.out.print("Generating global search features for "+path+" ...");
			
			generateFeatures( path, path+".global_search", wordvec, IDFScoreTable, ignoreWordsSet, cmdOptions.indexPath );			
			
			System.out.println(" DONE!");

		}
		

	}

}
