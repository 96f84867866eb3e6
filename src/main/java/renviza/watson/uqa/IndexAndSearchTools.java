/*
 * Builds and queries a Lucene index of lowercased corpus sentences. In index mode, each jar named
 * in a file-of-files has its ".xml.docxml" entries split into contiguous batches across a
 * WorkQueue. Each worker adds the sentences that pass QADatasetConstruction.filterSentence as a
 * stored "text" field through one shared IndexWriter. In search mode, the listed JSON-lines files
 * are divided among workers, and each worker has its own reader, searcher and parser.
 * searchRelevantInstances then turns the retrieved sentences that contain the answer into
 * rewritten question candidates, written to a ".kNN" file. WhitespaceAnalyzer is used for both
 * indexing and parsing, so query tokens are split the same way as indexed text.
 */
package renviza.watson.uqa;

import org.kohsuke.args4j.CmdLineException;
import org.kohsuke.args4j.CmdLineParser;
import org.kohsuke.args4j.Option;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.jar.JarFile;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.core.WhitespaceAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.TextField;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.queryparser.classic.QueryParser;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

import renviza.threads.WorkQueue;
import renviza.util.IOUtils;
import renviza.util.NumUtils;

public class IndexAndSearchTools {
	
	/**
	 * Copies every line of the entry, as UTF-8, to a fixed output file; the returned list is never
	 * filled.
	 */
	public static List<String> processOneEntry(JarFile jarFile, JarEntry entry) throws IOException{
		InputStream is = jarFile.getInputStream(entry);
		BufferedReader inFile = new BufferedReader(new InputStreamReader(is, Charset.forName("utf-8")));
		
		String outPath = "/nls/p/1172/ws2/qa/corpora/en_gigaword/test.txt";
		BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outPath);
		
		List<String> allSentences = new ArrayList<String>();
		String line="";
		while ( (line = inFile.readLine()) != null){
			outFile.write(line + "\n");
		}
		
		inFile.close();
		outFile.close();
		
		return allSentences;
	}
	
	/**
	 * Prints and copies the first entry whose name ends in ".xml.docxml", then ends the process
	 * with status -1, so the jar is closed only when no entry matches. An IOException is printed,
	 * not thrown.
	 */
	public static void readSIREJarFile(String inpath){

		JarFile jarFile;
		try {
			jarFile = new JarFile(inpath);
			
			Enumeration<JarEntry> entries = jarFile.entries();
			
			while (entries.hasMoreElements()) {
				
				JarEntry entry = entries.nextElement();
				String entryName = entry.getName();
				if (! entryName.endsWith(".xml.docxml"))
					continue;
				System.out.println(entryName);
				
				processOneEntry(jarFile, entry);

				System.exit(-1);
			}
			
			jarFile.close();
			
		} catch (IOException ioe) {
			System.out.println("IOException: " + ioe);
		}		
	}
	
	public static void buildLuceneIndexForSentences(String fofPath, final String indexPath) throws IOException{
		System.out.println("Indexing to directory '" + indexPath + "'...");
		Date start_time = new Date();

		int numThreads = Runtime.getRuntime().availableProcessors();
		System.out.println("Current available processors: " + numThreads);
		
		Directory dir = FSDirectory.open(Paths.get(indexPath));

		Analyzer analyzer = new WhitespaceAnalyzer();
		IndexWriterConfig iwc = new IndexWriterConfig(analyzer);
		// CREATE mode replaces any index already in the directory instead of appending to it.
		iwc.setOpenMode(IndexWriterConfig.OpenMode.CREATE);

		// One writer is shared by all workers; Lucene's IndexWriter accepts concurrent addDocument
		// calls.
		final IndexWriter writer = new IndexWriter(dir, iwc); // writer for building the index
		try {
		
		List<String> filepaths = IOUtils.readFOFFile(fofPath);
		
		int numDocs = 0;
		final AtomicBoolean failed = new AtomicBoolean(false);
		for (String filepath : filepaths){
			System.out.println(filepath);
			
			JarFile jarFile = new JarFile(filepath);
			Enumeration<JarEntry> entries = jarFile.entries();
			// All entry streams of a jar are opened up front so that workers can take them by
			// position in iss.
			final List<InputStream> iss = new ArrayList<InputStream>();
			
			while (entries.hasMoreElements()) {
				
				JarEntry entry = entries.nextElement();
				String entryName = entry.getName();
				if (! entryName.endsWith(".xml.docxml"))
					continue;
				InputStream is = jarFile.getInputStream(entry);
				iss.add(is);
			}
			
			final int curNumDocs = iss.size();
			numDocs += curNumDocs;
			// Each worker gets a contiguous range of batchSize entries. With 10 entries, 4 threads
			// and a batchSize of 4, the ranges are [0,4), [4,8) and [8,10), and the fourth worker
			// is skipped.
			final int batchSize = NumUtils.upperBound((float) curNumDocs / numThreads);
			WorkQueue wq = new WorkQueue(numThreads);
			for (int i=0; i<numThreads; i++){
				final int start = i * batchSize;
				if (start >= curNumDocs) continue;
				int end = start + batchSize;
				if ( end > curNumDocs )
					end = curNumDocs;
				// The clipped end is copied to a final variable so the anonymous Runnable can
				// capture it.
				final int fend = end;
				
                wq.execute(new Runnable(){
                    public void run() {
                        try {
    						for (int j=start; j<fend; j++){
    							SIREDocument sireDoc = new SIREDocument(iss.get(j));
    							int sentNum = sireDoc.getSentenceSize();
    							for (int i=0; i<sentNum; i++){
    								if ( ! QADatasetConstruction.filterSentence(sireDoc, i)) continue;
    								String sentence = String.join(" ", sireDoc.getSentence(i));
    								Document doc = new Document(); // make a new, empty document
    								doc.add(new TextField("text", sentence.toLowerCase(), Field.Store.YES));
    								writer.addDocument(doc); // add doc to index
    							}
    						}
                        } catch (IOException | RuntimeException e) {
                            // A read or write error ends this worker's batch, and the run then
                            // fails below instead of reporting an incomplete index.
                            e.printStackTrace();
                            failed.set(true);
                        }
                    }
                });
			}
			wq.finishWork();
			// The streams and the jar are closed only after finishWork returns, because the
			// workers read from iss.
			for (InputStream curIS : iss)
				curIS.close();
			jarFile.close();
			// Failure is checked once per jar, so a jar is reported only after all of its batches
			// have run, and later jars are not started.
			if (failed.get())
				throw new IOException("Indexing did not complete for " + filepath);

		}

		// numDocs counts docxml entries, not sentences indexed.
		System.out.println("Number of documents: " + numDocs);
		} finally {
			writer.close();
			dir.close();
		}

		Date end_time = new Date();
		System.out.println((end_time.getTime() - start_time.getTime())
				+ " total milliseconds");
	}
	
	/**
	 * Reads one JSON instance per line and searches for sentences that mention a question entity,
	 * share terms with question1 and contain the answer phrase. Each such sentence is rewritten
	 * with the answer replaced by question words.
	 */
	public static void searchRelevantInstances(String inpath, String outpath, int n, IndexSearcher searcher, QueryParser parser) throws IOException{
		BufferedReader inFile = IOUtils.build_UTF8_InputStream(inpath);
		BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outpath);
		JSONParser json_parser = new JSONParser();
		
		String line = "";
		while ((line = inFile.readLine()) != null) {
			try {
				JSONObject instance = (JSONObject) json_parser.parse(line);
				String question1 = (String) instance.get("question1");
				String answer = ((String) instance.get("answer")).toLowerCase();
				String answer_type = (String) instance.get("answer_type");
				// answer_type selects the question words used in the rewritten candidates.
				String questionWords = QADatasetConstruction.entityTypeToQuestionWordsMap.get(answer_type);
				@SuppressWarnings("unchecked")
				List<JSONObject> entities = (List<JSONObject>) instance.get("q_entities");

				String queryCommand = null;
				for (JSONObject entity : entities){
					String targetEntity = (String) entity.get("entity");
					if (queryCommand == null)
						queryCommand = String.format("\"%s\"", QueryParser.escape(targetEntity.toLowerCase()));
					else
						queryCommand += " OR " + String.format("\"%s\"", QueryParser.escape(targetEntity.toLowerCase()));
				}
				// For entities "new york" and "ny", question "who won" and answer "smith", the
				// query is ("new york" OR "ny") AND (who won ) AND "smith". Every user text is
				// escaped so that its punctuation is not read as query syntax.
				queryCommand = "(" + queryCommand + ")" + " AND " + "(" + QueryParser.escape(question1.toLowerCase()) + " ) AND " + String.format("\"%s\"", QueryParser.escape(answer.toLowerCase()));
					
				Query query = parser.parse(queryCommand);
				TopDocs results = searcher.search(query, n);
				ScoreDoc[] hits = results.scoreDocs;
				
				int start = 0;
				int end = Math.min(n, hits.length);
				
				List<JSONObject> candidates = new ArrayList<JSONObject>();
				List<String> removeDuplicates = new ArrayList<String>();
				
				for (int i = start; i < end; i++) {
					Document doc = searcher.doc(hits[i].doc);
					String text = doc.get("text");
					
					// Skips the question sentence itself, any hit that lacks the answer as a
					// substring, and repeated sentence text.
					if (text.equals(question1.toLowerCase())) continue;
					if (!text.contains(answer)) continue;
					if (removeDuplicates.contains(text)) continue;
					removeDuplicates.add(text);
					
					// Only the first occurrence of the answer splits the sentence. For "paris is
					// the capital", answer "paris" and question words "what", left is "" and
					// question4 is "what  is the capital" with a double space.
					int s = text.indexOf(answer);
					int e = s + answer.length();
					String left = text.substring(0, s).trim();
					String right = text.substring(e).trim();

					String question2 = left + " XXX " + right;
					String question3 = left + " " + questionWords + " " + right;
					String question4 = questionWords + " " + left + " " + right;
					
					JSONObject candidate = new JSONObject();
					candidate.put("question4", question4);
					candidates.add(candidate);
				}
				
				// Instances with no surviving candidate are left out of the output file.
				if (candidates.isEmpty()) continue;
				instance.put("candidates", candidates);
				outFile.write(instance.toJSONString() + "\n");
			} catch (ParseException e) {
				// A malformed JSON line or an unparsable query skips only that instance.
				e.printStackTrace();
			} catch (org.apache.lucene.queryparser.classic.ParseException e) {
				e.printStackTrace();
			}
			
		}
		
		
		inFile.close();
		outFile.close();

	}
	
	/**
	 * Spreads the listed files over at most one worker per file. Each worker opens its own index
	 * reader, searcher and QueryParser, then writes inPath + ".kNN" for each file in its range.
	 */
	public static void searchParallel(String inFOF, final String indexPath, final int n) throws IOException{
		final List<String> filenames = IOUtils.readFOFFile(inFOF);
		final int NumDocs = filenames.size();
		
		int numThreads = Runtime.getRuntime().availableProcessors();
		if (numThreads > NumDocs)
			numThreads = NumDocs;
		System.out.println("Current available processors: " + numThreads);
		final int batchSize = NumUtils.upperBound((float) NumDocs / numThreads);
		
		WorkQueue wq = new WorkQueue(numThreads);
		for (int i=0; i<numThreads; i++){
			final int start = i * batchSize;
			if (start >= NumDocs) continue;
			int end = start + batchSize;
			if ( end > NumDocs )
				end = NumDocs;
			final int fend = end;
			
            wq.execute(new Runnable(){
                public void run() {
                    try {
                    	String field = "text";
                    	Directory dir = FSDirectory.open(Paths.get(indexPath));
                    	IndexReader reader = DirectoryReader.open(dir);
                    	try {
                    	IndexSearcher searcher = new IndexSearcher(reader);
                    	
                    	Analyzer analyzer = new WhitespaceAnalyzer();
                    	QueryParser parser = new QueryParser(field, analyzer);
                    	
						for (int j=start; j<fend; j++){
	                    	String inPath = filenames.get(j) ;
							String outPath = inPath + ".kNN";
							searchRelevantInstances(inPath, outPath, n, searcher, parser);
						}
                    	} finally {
                    		// Each worker's reader and directory are closed even if a search
                    		// throws.
                    		reader.close();
                    		dir.close();
                    	}
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            });
		}
		
		wq.finishWork();


	}

	/**
	 * Directory of the Lucene index, written in index mode and read in search mode.
	 */
	@Option(name="-index")
	public String indexPath = null;

	/**
	 * File listing the inputs: corpus jars in index mode, JSON-lines files in search mode.
	 */
	@Option(name="-fof")
	public String inFoFPath = null;

	/**
	 * "index" or "search"; any other value runs nothing before printing DONE.
	 */
	@Option(name="-mode")
	public String mode = "index";

	
	public static void main(String[] args) throws IOException {
		
		IndexAndSearchTools cmdOptions = new IndexAndSearchTools();
		CmdLineParser cmdParser = new CmdLineParser(cmdOptions);		
		
		try {
			cmdParser.parseArgument(args);
		} catch (CmdLineException e) {
			e.printStackTrace();
			System.out.println("---------------Build Lucene Index for the Gigawords---------------");
			System.out.println("Usages:");
			cmdParser.printUsage(System.out);
			System.out.println("----------------------------------------------------------------------");
			// Unparsable arguments print usage and end the process with status -1.
			System.exit(-1);
		}


		if (cmdOptions.mode.equals("index")){
			buildLuceneIndexForSentences(cmdOptions.inFoFPath, cmdOptions.indexPath);
		}else if (cmdOptions.mode.equals("search")){
			// Each query keeps at most the top 50 hits.
			int n = 50;			
			searchParallel(cmdOptions.inFoFPath, cmdOptions.indexPath, n);
		}

		System.out.println("DONE!");
	}
	
	/**
	 * Runs one fixed query against a fixed index path and prints the stored "raw" field of each of
	 * the top 50 hits. The entity phrase is required (+) and the escaped question terms are
	 * optional.
	 */
	public static void main1(String[] args) throws IOException, org.apache.lucene.queryparser.classic.ParseException {

		String indexPath = "/nls/p/1172/ws2/qa/luceneIndex/en_gigawords/index/";		
		
		System.out.println("Loading lucene index from " + indexPath + "... ");
		String field = "text";
		IndexReader reader = DirectoryReader.open(FSDirectory.open(Paths.get(indexPath)));
		IndexSearcher searcher = new IndexSearcher(reader);
		Analyzer analyzer = new WhitespaceAnalyzer();
		QueryParser parser = new QueryParser(field, analyzer);
		int n = 50;
		
		String entity = "BBC";
		String question = "One was that played for the BBC interview and two weeks later Stereogum premiered the studio version from the album .";
		String queryCommand = String.format("+\"%s\" %s", QueryParser.escape(entity.toLowerCase()), QueryParser.escape(question.toLowerCase()));
		System.out.println(queryCommand);
		
		Query query = parser.parse(queryCommand);
		
		TopDocs results = searcher.search(query, n);
		ScoreDoc[] hits = results.scoreDocs;
		
		int start = 0;
		int end = Math.min(n, hits.length);
		for (int i = start; i < end; i++) {
			
			Document doc = searcher.doc(hits[i].doc);
			String text = doc.get("raw");
			
			System.out.println(text);

		}
		

		System.out.println("DONE!");
	}



}
