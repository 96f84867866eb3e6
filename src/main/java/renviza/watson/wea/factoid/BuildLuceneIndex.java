/*
 * Builds a Lucene index from the documents named in a file-of-files list, into an index that
 * OpenMode.CREATE rebuilds from empty. Each listed file is parsed into AnswerDocument records, and
 * each record becomes a Lucene document with an untokenized id field and a lowercased,
 * whitespace-tokenized text field. buildLuceneIndex_bak indexes per-file maps without cross-file
 * deduplication, and buildLuceneIndex skips repeated ids and stores extra fields.
 * buildLuceneIndexParallel reads files on worker threads in batches and indexes them on the
 * calling thread; main runs only this parallel variant.
 */
package renviza.watson.wea.factoid;

import org.kohsuke.args4j.CmdLineException;
import org.kohsuke.args4j.CmdLineParser;
import org.kohsuke.args4j.Option;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.Semaphore;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.core.WhitespaceAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.StoredField;
import org.apache.lucene.document.StringField;
import org.apache.lucene.document.TextField;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;

import renviza.threads.WorkQueue;
import renviza.util.IOUtils;
import renviza.util.NumUtils;
import renviza.util.Stopwatch;
import renviza.util.StrUtils;

/**
 * Build Lucene index for all the documents in the corpus.
 */
public class BuildLuceneIndex {
	/**
	 * Read all the documents from a file.
	 */
	public static Map<String, String> readDocuments_backup(String inpath)
			throws IOException {
		// Walks the file line by line: a DOCID line starts a record, other tag lines are ignored,
		// text lines are trimmed and joined with newlines, and a closing DOC line stores the
		// record. The TreeMap keeps the last text for a repeated id.
		Map<String, String> DocID_Text_map = new TreeMap<String, String>();

		BufferedReader inFile = IOUtils.build_UTF8_InputStream(inpath);
		String line = "";
		String DocID = null;
		String Text = null;

		try {
		while ((line = inFile.readLine()) != null) {
			if (line.startsWith("</DOC>")) {
				// A record is stored only when it has both an id and text, so a document whose
				// text lines were all redirects is dropped.
				if (DocID != null && Text != null) {
					Text = StrUtils.removeSIREClassLabel(Text);
					DocID_Text_map.put(DocID, Text);
				}
				DocID = null;
				Text = null;
			} else if (line.startsWith("<DOCID>")) {
				// The id is what lies between the first > and the last <, so <DOCID>d42</DOCID>
				// gives d42.
				DocID = line.substring(line.indexOf(">") + 1,
						line.lastIndexOf("<"));
				Text = null;
			} else if (line.startsWith("<")) {
				// <TITLE>
				// <TEXT>
				// </TEXT>
			} else {
				line = line.trim();
				if (line.startsWith("#REDIRECT") || line.startsWith("#redirect")) {
					continue;
				}

				if (Text == null) {
					Text = line;
				} else {
					Text = Text + "\n" + line;
				}
			}
		}

		} finally {
			inFile.close();
		}

		return DocID_Text_map;
	}

	public static Map<String, String> readDocuments(String inpath)
			throws IOException {
		// Reduces the parsed documents to id and text; a repeated id keeps the text of its last
		// occurrence in the file.
		Map<String, String> DocID_Text_map = new TreeMap<String, String>();

		List<AnswerDocument> documents = AnswerDocument.readDocuments(inpath);
		for (AnswerDocument document : documents) {
			DocID_Text_map.put(document.getDocID(), document.getDocText());
		}

		return DocID_Text_map;
	}

	public static void buildLuceneIndex_bak(String indexPath, String fofPath)
			throws IOException {
		// Duplicates are removed only within a file, so an id found in two files is indexed twice
		// and totalDocument counts both copies.
		List<String> filenames = IOUtils.readFOFFile(fofPath);
		Date start_time = new Date();

		try {
			System.out.println("Indexing to directory '" + indexPath + "'...");

			Directory dir = FSDirectory.open(Paths.get(indexPath));
			Analyzer analyzer = new WhitespaceAnalyzer();
			IndexWriterConfig iwc = new IndexWriterConfig(analyzer);
			iwc.setOpenMode(IndexWriterConfig.OpenMode.CREATE);

			IndexWriter writer = new IndexWriter(dir, iwc);

			int totalDocument = 0;
			try {
			for (String filename : filenames) {
				System.out.println(filename);

				Map<String, String> DocID_Text_map = readDocuments(filename);
				totalDocument += DocID_Text_map.size();
				for (String DocID : DocID_Text_map.keySet()) {
					String Text = DocID_Text_map.get(DocID);

					Document doc = new Document();
					// The text is lowercased here because WhitespaceAnalyzer only splits on
					// whitespace and does not lowercase. The id is a StringField, so it matches
					// only as one exact token.
					doc.add(new StringField("id", DocID, Field.Store.YES));
					doc.add(new TextField("text", Text.toLowerCase(),
							Field.Store.YES));

					writer.addDocument(doc);
				}
			}
			} finally {
				// Closing the writer in finally commits what was added even when a later file
				// fails to read; the outer catch prints the IOException and rethrows it.
				writer.close();
				dir.close();
			}

			System.out.println("Number of documents: " + totalDocument);

			Date end_time = new Date();
			System.out
					.println(end_time.getTime() - start_time.getTime()
							+ " total milliseconds");
		} catch (IOException e) {
			System.out.println(" caught a " + e.getClass() + "\n with message: "
					+ e.getMessage());
			throw e;
		}
	}

	public static void buildLuceneIndex(String indexPath, String fofPath)
			throws IOException {
		List<String> filenames = IOUtils.readFOFFile(fofPath);
		Date start_time = new Date();

		try {
			System.out.println("Indexing to directory '" + indexPath + "'...");

			Directory dir = FSDirectory.open(Paths.get(indexPath));
			Analyzer analyzer = new WhitespaceAnalyzer();
			IndexWriterConfig iwc = new IndexWriterConfig(analyzer);
			iwc.setOpenMode(IndexWriterConfig.OpenMode.CREATE);

			IndexWriter writer = new IndexWriter(dir, iwc);

			// One set spans all files, so the first file holding an id wins and later copies are
			// skipped; its size is the printed document count.
			Set<String> docIDs = new TreeSet<String>();
			try {
			for (String filename : filenames) {
				System.out.println(filename);

				List<AnswerDocument> documents = AnswerDocument
						.readDocuments_plain2(filename);
				for (AnswerDocument document : documents) {
					String DocID = document.getDocID();

					if (docIDs.contains(DocID)) {
						continue;
					}
					docIDs.add(DocID);

					String Text = document.getDocText();
					String rawText = document.getRawText();
					String tokInfo = document.getTokInfo();
					String parseInfo = document.getParseInfo();
					String entityInfo = document.getEntityInfo();

					Document doc = new Document();
					doc.add(new StringField("id", DocID, Field.Store.YES));
					doc.add(new TextField("text", Text.toLowerCase(),
							Field.Store.YES));
					doc.add(new TextField("raw", rawText, Field.Store.YES));
					doc.add(new TextField("tokinfo", tokInfo, Field.Store.YES));
					// Read back by DocumentFetcher.readDocFromLuceneIndex; a document without
					// entities has no entity field.
					doc.add(new StoredField("parseinfo", parseInfo));
					if (entityInfo != null) {
						doc.add(new StoredField("entityinfo", entityInfo));
					}

					writer.addDocument(doc);
				}
			}
			} finally {
				writer.close();
				dir.close();
			}

			System.out.println("Number of documents: " + docIDs.size());

			Date end_time = new Date();
			System.out
					.println(end_time.getTime() - start_time.getTime()
							+ " total milliseconds");
		} catch (IOException e) {
			System.out.println(" caught a " + e.getClass() + "\n with message: "
					+ e.getMessage());
			throw e;
		}
	}

	/**
	 * Build a Lucene Index Parallel.
	 */
	public static void buildLuceneIndexParallel(String indexPath,
			String fofPath) throws IOException {
		// The processor count sets both the worker count and how many files form one batch.
		final int numThreads = Runtime.getRuntime().availableProcessors();
		System.out.println("Current available processors: " + numThreads);

		final List<String> filenames = IOUtils.readFOFFile(fofPath);
		Date start_time = new Date();

		try {
			System.out.println("Indexing to directory '" + indexPath + "'...");

			Directory dir = FSDirectory.open(Paths.get(indexPath));
			Analyzer analyzer = new WhitespaceAnalyzer();
			IndexWriterConfig iwc = new IndexWriterConfig(analyzer);
			iwc.setOpenMode(IndexWriterConfig.OpenMode.CREATE);

			IndexWriter writer = new IndexWriter(dir, iwc);

			final Set<String> docIDs = new TreeSet<String>();
			try {
			// A one-permit semaphore serializes access to the shared TreeSet and ArrayList, which
			// the worker threads would otherwise update at once.
			final Semaphore semaphore = new Semaphore(1);

			// Batch i covers files i*numThreads up to the next
			// multiple, capped at the list size. For example, 10 files with 4 threads in three
			// batches gives files 0-3, 4-7 and 8-9.
			final int numBatches = NumUtils.upperBound(filenames.size()
					/ (float) numThreads);
			for (int i = 0; i < numBatches; ++i) {
				int start = i * numThreads;
				// Guards against a batch whose first file lies past the end of the list.
				if (start < filenames.size()) {
					int end = start + numThreads;
					if (end > filenames.size()) {
						end = filenames.size();
					}

					// Each batch gets its own queue and document list. The list is indexed only
					// after finishWork and only by this thread, so the writer is never called from
					// the workers.
					final List<AnswerDocument> documents = new ArrayList<AnswerDocument>();
					WorkQueue wq = new WorkQueue(numThreads);

					for (int j = start; j < end; ++j) {
						final int cur_file_index = j;
						wq.execute(new Runnable() {
							@Override
							public void run() {
								try {
									// The file is parsed outside the lock, so reads overlap; only
									// the duplicate check and the list append are serialized.
									// Which file in a batch claims a shared id first depends on
									// thread timing.
									List<AnswerDocument> cur_documents = AnswerDocument
											.readDocuments_plain(filenames
													.get(cur_file_index));

									semaphore.acquire();
									for (AnswerDocument document : cur_documents) {
										String DocID = document.getDocID();

										if (docIDs.contains(DocID)) {
											continue;
										}
										docIDs.add(DocID);

										/**
										 * Add doc to a list.
										 */
										documents.add(document);
									}
									semaphore.release();
								} catch (IOException e) {
									// A file that fails to read is reported and left out; the
									// other files in the batch are still indexed.
									e.printStackTrace();
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}
						});
					}
					wq.finishWork();

					// Only id and text are indexed here, and raw is stored (the text itself, as plain
					// documents have no other raw form, for the answer-pattern check of the search);
					// buildLuceneIndex also stores tokinfo.
					for (AnswerDocument document : documents) {
						/**
						 * Build the index.
						 */
						String DocID = document.getDocID();
						String Text = document.getDocText();

						Document doc = new Document();
						doc.add(new StringField("id", DocID, Field.Store.YES));
						doc.add(new TextField("text", Text.toLowerCase(),
								Field.Store.YES));
						doc.add(new StoredField("raw", Text));

						writer.addDocument(doc);
					}
				}
			}
			} finally {
				writer.close();
				dir.close();
			}

			System.out.println("Number of documents: " + docIDs.size());

			Date end_time = new Date();
			System.out
					.println(end_time.getTime() - start_time.getTime()
							+ " total milliseconds");
		} catch (IOException e) {
			System.out.println(" caught a " + e.getClass() + "\n with message: "
					+ e.getMessage());
			throw e;
		}
	}

	/**
	 * Set by args4j from -index; the directory is recreated on each run because of
	 * OpenMode.CREATE.
	 */
	@Option(name = "-index", usage = "path for the index file.", required = true)
	public String indexPath = null;

	@Option(name = "-fof", usage = "path for the input fof file.", required = true)
	public String inFoFPath = null;

	/**
	 * Parses -index and -fof; when either is missing or malformed, it prints the stack trace and
	 * usage and exits with status -1. Otherwise it times the parallel build with a Stopwatch.
	 */
	public static void main(String[] args) throws IOException {
		BuildLuceneIndex cmdOptions = new BuildLuceneIndex();
		CmdLineParser cmdParser = new CmdLineParser(cmdOptions);

		try {
			cmdParser.parseArgument(args);
		} catch (CmdLineException e) {
			e.printStackTrace();
			System.out
					.println("---------------Build Lucene Index for the Document Collection---------------");
			System.out.println("Usages:");

			cmdParser.printUsage(System.out);
			System.out
					.println("----------------------------------------------------------------------");
			System.exit(-1);
		}

		Stopwatch sw = new Stopwatch();
		sw.start();

		buildLuceneIndexParallel(cmdOptions.indexPath, cmdOptions.inFoFPath);

		sw.end();
		sw.output("Build Lucene Index");

		System.out.println("DONE!");
	}
}
