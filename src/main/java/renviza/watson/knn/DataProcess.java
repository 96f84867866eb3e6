/*
 * Runs nearest-neighbour retrieval for a list of questions against an on-disk Lucene index in
 * parallel, then concatenates the results. parallelSearch reads every question through
 * UniformFormat and cuts the list into contiguous batches, one per available processor. Each batch
 * goes to a WorkQueue task that searches it with UniformFormat and writes its rank list to outPath
 * plus a batch suffix. The batch files are merged into outPath and deleted only after all tasks
 * finish without an error. main reads back an existing rank list and evaluates it.
 */
package renviza.watson.knn;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.core.WhitespaceAnalyzer;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.queryparser.classic.QueryParser;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.store.FSDirectory;

import renviza.datastructure.Triple;
import renviza.threads.WorkQueue;
import renviza.util.IOUtils;
import renviza.util.NumUtils;

public class DataProcess {


	
	public static void parallelSearch(final String indexPath, String inPath, final String outPath, final int n, final boolean allowExactMatch) throws Exception {
		
		System.out.print("Reading questions ... ");
		final List<Triple<String, List<String>, List<String>>> questions = UniformFormat.readDocuments(inPath);
		System.out.println("DONE!");
		
		int numThreads = Runtime.getRuntime().availableProcessors();
		
		System.out.println("Current available processors: " + numThreads);
		
		// Batches are contiguous index ranges of this size. The loop below clamps the last one to
		// the list end and submits no task for a thread whose start is already past it, so fewer
		// tasks than threads may run.
		int batchSize = NumUtils.upperBound((float)questions.size()/numThreads);

		// Set by any task that hits an I/O or parse error, and read only once all queued work is
		// finished, so one failed batch stops the merge rather than leaving a partial outPath.
		final AtomicBoolean failed = new AtomicBoolean(false);
		WorkQueue wq = new WorkQueue(numThreads);
		for (int i=0; i<numThreads; i++) {
			final int start = i*batchSize;
			if(start<questions.size()){
				int end = start+batchSize;
				if(end>questions.size())
					end = questions.size();
				final int fend = end;
				final int curBatch = i;
				
				wq.execute(new Runnable(){
					@Override
					public void run() {
						try {
							final String field = "text";
							// Each task opens its own reader, searcher and parser, so no Lucene
							// object is shared between threads; the finally block closes the
							// reader even when the search throws.
							IndexReader reader = DirectoryReader.open(FSDirectory.open(Paths.get(indexPath)));
							try {
							IndexSearcher searcher = new IndexSearcher(reader);
							Analyzer analyzer = new WhitespaceAnalyzer();

							QueryParser parser = new QueryParser(field, analyzer);
							
							String outpath = outPath + ".batch-" + curBatch;
							
							List<Triple<String, List<String>, List<String>>> curQuestions = new ArrayList<Triple<String, List<String>, List<String>>>();
							for(int j=start;j<fend;j++)
								curQuestions.add(questions.get(j));
							
							List<Triple<String, List<String>, List<String>>> curResults = UniformFormat.searchCandidatesForQuestions(searcher, parser, curQuestions, n, allowExactMatch);
							UniformFormat.outputRankList(curResults, outpath);
							} finally {
								reader.close();
							}
						} catch (IOException e) {
							failed.set(true);
							e.printStackTrace();
						} catch (ParseException e) {
							failed.set(true);
							e.printStackTrace();
						}
					}
				});
			}
		}
		wq.finishWork();
		if (failed.get())
			throw new IOException("A search batch failed; " + outPath + " was not written.");

		// merge the per-batch files into outPath and remove them
		String basePath = outPath.substring(0, outPath.lastIndexOf("/"));
		// outPath must contain a '/'. Its directory is listed, and every entry starting with the
		// output name plus '.batch-' is appended to outPath in the order File.list returns them,
		// then deleted.
		String filename = outPath.substring(outPath.lastIndexOf("/")+1);
		File curDir = new File(basePath);
		String[] filenames = curDir.list();

		BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outPath);

		for(String cur_filename : filenames){
			if(cur_filename.startsWith(filename + ".batch-")){
				String inpath = basePath + "/" + cur_filename;
				System.out.println(inpath);
				BufferedReader inFile = IOUtils.build_UTF8_InputStream(inpath);
				String line="";
				while ((line=inFile.readLine())!=null){
					outFile.write(line + "\n");
				}
				inFile.close();
				new File(inpath).delete();
			}
		}
		outFile.close();
	}
	
	/**
	 * Loads a rank list through UniformFormat from a fixed path, prints how many questions it
	 * holds, and runs UniformFormat's evaluation on them.
	 */
	public static void main(String[] args) throws Exception {
		String testRanklistPath = "/5mb/e/qaRanker01/competition6/tok/further/crop/w4s_6.3.test.ranklist";
		List<Triple<String, List<String>, List<String>>> allQuestions = UniformFormat.readRankList(testRanklistPath, 1000, false);
		System.out.println(allQuestions.size());
		UniformFormat.evaluate(allQuestions);
		System.out.println("DONE!");
	}

}
