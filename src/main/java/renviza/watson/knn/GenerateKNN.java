/*
 * Builds a Lucene index of labelled sentences and finds, for each sentence of a second file, its
 * nearest indexed neighbours, marking each neighbour 1 when its label matches and 0 otherwise.
 * buildLuceneIndex writes the index from a tab-separated file. parallelSearch reads the query
 * file, searches contiguous batches concurrently through searchForOneQuestion and merges the
 * per-batch outputs into one rank list. evaluate reads such a rank list and prints, for several k,
 * the share of questions whose first matching neighbour is within the top k. main chooses indexing
 * or searching from command-line options, and splitFile cuts a file into ten parts.
 */
package renviza.watson.knn;

import org.kohsuke.args4j.CmdLineException;
import org.kohsuke.args4j.CmdLineParser;
import org.kohsuke.args4j.Option;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.core.WhitespaceAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.StringField;
import org.apache.lucene.document.TextField;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.queryparser.classic.QueryParser;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;

import renviza.datastructure.Counter;
import renviza.datastructure.Pair;
import renviza.datastructure.Triple;
import renviza.threads.WorkQueue;
import renviza.util.IOUtils;
import renviza.util.NumUtils;

public class GenerateKNN{
	/**
	 * CREATE mode replaces any index already at indexPath. Text is lower-cased here because
	 * WhitespaceAnalyzer only splits on whitespace and does not change case, so queries must be
	 * lower-cased the same way to match.
	 */
	public static void buildLuceneIndex(String inPath, String indexPath){
		Date start = new Date();
		try {
			System.out.println("Indexing to directory '" + indexPath + "'...");
			Directory dir = FSDirectory.open(Paths.get(indexPath));
			Analyzer analyzer = new WhitespaceAnalyzer();

			IndexWriterConfig iwc = new IndexWriterConfig(analyzer);
			iwc.setOpenMode(IndexWriterConfig.OpenMode.CREATE);
			IndexWriter writer = new IndexWriter(dir, iwc);

			BufferedReader inFile = IOUtils.build_UTF8_InputStream(inPath);
			String line="";
			int id = 0;
			while ((line=inFile.readLine())!=null){
				
				// line format: label \t text [\t id]
				String[] items = line.split("\t");
				Document doc = new Document();
				// The generated id counts only accepted lines: a line with fewer than two tab
				// fields is skipped before id is incremented, and a third field, when present,
				// replaces the generated id.
				String curID = "train-" + id;
				if(items.length>=3)
					curID = items[2];
				if(items.length<2)
					continue;
				// id and label are StringFields, indexed as single unanalyzed tokens; only text is
				// tokenized and searched.
				doc.add(new StringField("id", curID, Field.Store.YES));
				doc.add(new StringField("label", items[0], Field.Store.YES));
				doc.add(new TextField("text", items[1].toLowerCase(), Field.Store.YES));
				writer.addDocument(doc);
				id+=1;
			}
			inFile.close();
			writer.close();
			Date end = new Date();
			System.out.println((end.getTime() - start.getTime()) + " total milliseconds");
		} catch (IOException e) {
			System.out.println(" caught a " + e.getClass() + "\n with message: "
					+ e.getMessage());
			// Any I/O failure is rethrown unchecked, so callers see it without declaring
			// IOException.
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Returns two parallel lists in Lucene score order for at most n hits: the polarity ('1' if
	 * the hit's label equals the question's label, else '0') and the hit's id. With
	 * allowExactMatch false, a hit whose id equals the question id is dropped, so a question that
	 * is itself in the index yields at most n-1 entries.
	 */
	public static Pair<List<String>, List<String>> searchForOneQuestion(IndexSearcher searcher, QueryParser parser, Triple<String, String, String> question, int n, boolean allowExactMatch, int maxWords) throws ParseException, IOException{
		String questionID = question.getFirst();
		String questionLabel = question.getSecond(); 
		String questionText = question.getThird();
		// Appended to every query so the parsed query always has at least one term, even when the
		// question text is empty or only whitespace.
		String pseudoWord = "aaabbbcccddd";

		String line = String.join(" ", questionText).toLowerCase();

		// keep at most maxWords words in the query
		String queryLine = line;
		String[] words = queryLine.split("\\s+");
		// For example, a 150-word question with maxWords 100 keeps its first 100 words, each
		// prefixed by a space that trim removes below; shorter questions are kept unchanged.
		if(words.length>maxWords){
			queryLine="";
			for(int i=0;i<maxWords;i++)
				queryLine+=" " + words[i];
		}
		
		// Escaping the whole line makes query-syntax characters in the text match literally. Under
		// the parser's default OR operator, a hit needs to share only one term.
		Query query = parser.parse(QueryParser.escape(queryLine.trim() + " " + pseudoWord));

		TopDocs results = searcher.search(query, n);
		ScoreDoc[] hits = results.scoreDocs;

		List<String> polarities = new ArrayList<String>(n);
		List<String> aids = new ArrayList<String>(n);

		String curID;
		String curText;
		String curLabel;

		int start = 0;
		int end = Math.min(n, hits.length);

		for (int i=start; i<end; i++) {
			Document doc = searcher.doc(hits[i].doc);
			curID = doc.get("id");
			curText = doc.get("text");
			curLabel = doc.get("label");

			if(allowExactMatch || (!questionID.equals(curID))){
				String polarity = "0";
				if(questionLabel.equals(curLabel))
					polarity = "1";

				polarities.add(polarity);
				aids.add(curID);
			}
		}

		return new Pair<List<String>, List<String>>(polarities, aids);
	}
	
	/**
	 * Each input line is label TAB text with an optional third id field. Without that field the id
	 * is prefix-counter, counting only accepted lines. With prefix 'train' on the indexed file,
	 * this matches the ids buildLuceneIndex generates, which is what lets self-matches be
	 * excluded.
	 */
	public static void parallelSearch(final String indexPath, String inPath, final String outPath, final int n, final String prefix, final boolean allowExactMatch) throws Exception{
		int maxWords = 100;
		BufferedReader inFile = IOUtils.build_UTF8_InputStream(inPath);
		
		String line="";
		int id = 0;
		List<Triple<String, String, String>> allSentences = new ArrayList<Triple<String,String,String>>();
		while ((line=inFile.readLine())!=null){
			String[] items = line.split("\t");
			if(items.length<2)
				continue;
			String sentID = prefix + "-" + id;
			String label = items[0];
			String text = items[1].toLowerCase();
			if(items.length>=3)
				sentID = items[2];
			allSentences.add(new Triple<String, String, String>(sentID, label, text));
			id+=1;
		}

		System.out.println("Number of sentences is " + allSentences.size());
		
		int numThreads = Runtime.getRuntime().availableProcessors();
		// The thread count is fixed at 15 whatever the processor count, so the printed figure is
		// this fixed value.
		numThreads = 15;
		
		System.out.println("Current available processors: " + numThreads);
		
		// For example, if this comes out as 7 for 100 sentences, batch 14 starts at 98 and is
		// clamped to end at 100, and every batch 15 and above would start past the end and get no
		// task.
		int batchSize = NumUtils.upperBound((float)allSentences.size()/numThreads);

		final AtomicBoolean failed = new AtomicBoolean(false);
		WorkQueue wq = new WorkQueue(numThreads);
		for (int i=0; i<numThreads; i++) {
			final int start = i*batchSize;
			if(start<allSentences.size()){
				int end = start+batchSize;
				if(end>allSentences.size())
					end = allSentences.size();
				final int fend = end;
				final int curBatch = i;
				
				wq.execute(new Runnable(){
					@Override
					public void run() {
						try {
							final String field = "text";
							// Each task builds its own reader, searcher and parser, since the
							// classic QueryParser is not safe to share between threads.
							IndexReader reader = DirectoryReader.open(FSDirectory.open(Paths.get(indexPath)));
							IndexSearcher searcher = new IndexSearcher(reader);
							Analyzer analyzer = new WhitespaceAnalyzer();

							QueryParser parser = new QueryParser(field, analyzer);
							
							String outpath = outPath + ".batch-" + curBatch;
							
							BufferedWriter curOutFile = IOUtils.build_UTF8_OutputStream(outpath);
							for(int j=start;j<fend;j++){
								Triple<String, String, String> curQuestion = allSentences.get(j);
								String questionID = curQuestion.getFirst();
								String questionLabel = curQuestion.getSecond();
								String questionText = curQuestion.getThird();
								Pair<List<String>, List<String>> result = searchForOneQuestion(searcher, parser, curQuestion, n, allowExactMatch, maxWords);
								List<String> polarities = result.getFirst();
								List<String> aids = result.getSecond();
								
								// Per-question block: a header 'id TAB label', one 'polarity TAB
								// neighbour-id' line per kept hit, then a blank line that evaluate
								// relies on as the separator.
								curOutFile.write(questionID + "\t" + questionLabel + "\n");
								for(int k=0;k<polarities.size();k++)
									curOutFile.write(polarities.get(k) + "\t" + aids.get(k) + "\n");
								curOutFile.write("\n");
							}
							curOutFile.close();
							reader.close();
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
		// Checked after all batches are done, so the merge runs only when every task finished
		// without an exception.
		if(failed.get())
			throw new IOException("A search batch failed; results were not merged");

		// merge the per-batch files into outPath and remove them
		String basePath = outPath.substring(0, outPath.lastIndexOf("/"));
		// outPath must contain a '/'. Every file in that directory whose name starts with the
		// output name plus '.batch-' is appended in File.list order and then deleted, so blocks
		// appear in that listing's order, which need not be batch order.
		String filename = outPath.substring(outPath.lastIndexOf("/")+1);
		File curDir = new File(basePath);
		String[] filenames = curDir.list();

		BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outPath);

		for(String cur_filename : filenames){
			if(cur_filename.startsWith(filename + ".batch-")){
				String inpath = basePath + "/" + cur_filename;
				System.out.println(inpath);
				BufferedReader curInFile = IOUtils.build_UTF8_InputStream(inpath);
				while ((line=curInFile.readLine())!=null){
					outFile.write(line + "\n");
				}
				curInFile.close();
				new File(inpath).delete();
			}
		}
		outFile.close();
	}
	
	/**
	 * Reads the block format written by parallelSearch. Each header line adds one to total, and
	 * candidate lines are read up to a blank line, so every block, including the last, must end
	 * with one.
	 */
	public static void evaluate(String inpath) throws IOException{
		int[] kbests = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 15, 20};
		
		Counter<Integer> counter = new Counter<Integer>();
		// Every k starts at zero so each one is printed even when no question reaches it.
		for(int kbest: kbests)
			counter.add(kbest, 0.0);
		
		int total = 0;
		BufferedReader inFile = IOUtils.build_UTF8_InputStream(inpath);
		
		String line = "";
		while ((line=inFile.readLine())!=null){
			String id = line;
			total+=1;
			
			// candidate lines until the blank separator; remember the first correct one
			int num = 0;
			// Zero-based rank of the first candidate with polarity '1'. It stays -1 when none
			// matches or the block has no candidates, and such questions still count in total.
			int correctPosition = -1;
			while(!(line=inFile.readLine()).isEmpty()){
				String[] items = line.split("\t");
				String polarity = items[0];
				if(polarity.equals("1") && correctPosition<0)
					correctPosition = num;
				num+=1;
			}
			
			// A match at rank r counts for every k greater than r; for example, a first match at
			// rank 2 adds to k=3 and above but not to k=1 or k=2.
			if(correctPosition!=-1)
				for(int kbest: kbests)
					if(correctPosition<kbest)
						counter.add(kbest, 1.0);
			
		}
		inFile.close();
		
		System.out.println(total);
		
		for(int kbest: kbests){
			double curCount = counter.getCount(kbest);
			// Accuracy is a percentage of all questions: 45 hits at k=1 out of 60 questions prints
			// 75.00. With no blocks, total is 0 and the printed value is NaN.
			double accuracy = (curCount/total)*100;
			System.out.println(String.format("Top=%d: %.2f", kbest, accuracy));
		}
	}
	
	/**
	 * Writes the lines into up to ten contiguous parts named outPrefix-i.tok. Parts whose start
	 * lies past the last line are not created, so fewer than ten files can appear.
	 */
	public static void splitFile(String inpath, String outPrefix) throws IOException{
		List<String> lines = IOUtils.readLines(inpath);
		System.out.println("Number of sentences: " + lines.size());
		
		int fold = 10;
		
		int batchSize = NumUtils.upperBound((float)lines.size()/fold);
		
		for(int i=0;i<fold;i++){
			int start = i*batchSize;
			if(start<lines.size()){
				int end = start+batchSize;
				if(end>lines.size())
					end = lines.size();
				String outPath = outPrefix + "-" + (i) + ".tok";
				BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outPath);
				for(int j=start;j<end;j++)
					outFile.write(lines.get(j) + "\n");
				outFile.close();
			}						
		}
	}

	
	/**
	 * args4j fills these fields from the command line in main: -out is the rank-list path for
	 * search mode, and -kbest is the number of neighbours n per question.
	 */
	@Option(name = "-in", usage = "inpath path", required = true)
	public String inpath = null;
	
	@Option(name = "-out", usage = "outpat path")
	public String outpath = null;
	
	@Option(name = "-indexPath", usage = "path for the output file", required = true)
	public String indexPath = null;
	
	/**
	 * Any value other than 'search' (case-insensitive) builds the index instead.
	 */
	@Option(name = "-mode")
	public String mode = "search";
	
	@Option(name = "-kbest")
	public int kbest = 20;
	
	
	/**
	 * Builds a separate index for each partition directory p1 to p9 under a fixed base directory.
	 */
	public static void main1(String[] args) throws Exception {
		String baseDir = "/u/someuser/someuser1/sentence_classification/partial/";
		for(int i=1;i<10;i++){
			String inpath = baseDir + "p" + i + "/train.tok";
			String indexPath = baseDir + "p" + i + "/luceneIndex";
			System.out.println("Build lucene index with " + inpath + "... ");
			buildLuceneIndex(inpath, indexPath);
			System.out.println("DONE!");
		}
		System.out.println("DONE!");
	}
	
	/**
	 * A parse error prints the usage and exits with status -1. Search mode uses prefix 'train' and
	 * drops hits whose id equals the question id.
	 */
	public static void main(String[] args) throws Exception {
		GenerateKNN cmdOptions = new GenerateKNN();
		CmdLineParser cmdParser = new CmdLineParser(cmdOptions);

		try {
			cmdParser.parseArgument(args);
		} catch (CmdLineException e) {

			e.printStackTrace();
			System.out.println("---------------Search ---------------");
			System.out.println("Usages:");
			cmdParser.printUsage(System.out);
			System.out.println("----------------------------------------------------------------------");
			System.exit(-1);
		}

		if(cmdOptions.mode.equalsIgnoreCase("search")){
			System.out.println("Search for data set " + cmdOptions.inpath + " ... ");
			parallelSearch(cmdOptions.indexPath, cmdOptions.inpath, cmdOptions.outpath, cmdOptions.kbest, "train", false);
			System.out.println("DONE!");
		}
		else{
			System.out.println("Build lucene index with " + cmdOptions.inpath + "... ");
			buildLuceneIndex(cmdOptions.inpath, cmdOptions.indexPath);
			System.out.println("DONE!");
		}
		System.out.println("DONE!");
	}
}
