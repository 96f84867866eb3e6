/*
 * Reads a Lucene index from disk and writes statistics to text files: total term frequencies and
 * document counts, frequency-sorted stop-word candidates, inverse document frequencies, and stored
 * document ids. Each statistics method walks every term of every indexed field. It reads that
 * term's counts back from the reader under the "text" field and drops terms below a frequency
 * threshold before writing. main parses -index and -out and runs the combined stop-word and idf
 * extraction.
 */
package renviza.util;

import org.kohsuke.args4j.CmdLineException;
import org.kohsuke.args4j.CmdLineParser;
import org.kohsuke.args4j.Option;

import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.Fields;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.MultiFields;
import org.apache.lucene.index.Term;
import org.apache.lucene.index.TermsEnum;
import org.apache.lucene.search.similarities.ClassicSimilarity;
import org.apache.lucene.search.similarities.TFIDFSimilarity;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.util.BytesRef;

import renviza.datastructure.SortAlgorithm;

public class LuceneTFIDFUtils {
	@Option(name="-index")
	String indexPath;
	
	@Option(name="-out")
	String outPath;
		
	/**
	 * Writes one tab-separated line per term with its total occurrence count across the index and
	 * the number of documents containing it; terms seen fewer than 5 times are skipped.
	 */
	public static void getTF(String indexPath, String outPath) throws IOException {
		System.out.print("Loading lucene index ... ");
		IndexReader reader = DirectoryReader.open(FSDirectory.open(Paths.get(indexPath)));
		System.out.println("DONE!");
		BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outPath);
		
		Fields fields = MultiFields.getFields(reader);
		for (String field : fields) {
			TermsEnum termEnum = MultiFields.getTerms(reader, field).iterator();
			BytesRef bytesRef;
			while ((bytesRef = termEnum.next()) != null) {
				if (termEnum.seekExact(bytesRef)) {
					String termText = bytesRef.utf8ToString();
					Term termInstance = new Term("text", bytesRef);
					long termFreq = reader.totalTermFreq(termInstance);
					// A total of 4 or less drops the term, so a term occurring exactly 5 times is
					// still written.
					if(termFreq < 5) {
						continue;
					}
					long docCount = reader.docFreq(termInstance);
					outFile.write(termText+"\t"+termFreq+"\t"+docCount+"\n");
				}
			}
		}
		reader.close();
		outFile.close();
	}
	
	/**
	 * Collects terms occurring at least 100 times and sorts their frequencies together with the
	 * words through SortAlgorithm.BubbleSort. It then writes word and frequency pairs; the reader
	 * is closed before writing because only the two lists are needed from then on.
	 */
	public static void getStopWordList(String indexPath, String outPath) throws IOException {
		System.out.print("Loading lucene index ... ");
		IndexReader reader = DirectoryReader.open(FSDirectory.open(Paths.get(indexPath)));
		System.out.println("DONE!");
		
		System.out.print("Collecting stop words ... ");
		List<String> words = new ArrayList<>();
		List<Double> freqs = new ArrayList<>();
		
		Fields fields = MultiFields.getFields(reader);
		for (String field : fields) {
			TermsEnum termEnum = MultiFields.getTerms(reader, field).iterator();
			BytesRef bytesRef;
			while ((bytesRef = termEnum.next()) != null) {
				if (termEnum.seekExact(bytesRef)) {
					String termText = bytesRef.utf8ToString();
					Term termInstance = new Term("text", bytesRef);
					long termFreq = reader.totalTermFreq(termInstance);
					if(termFreq < 100) {
						continue;
					}
					long docCount = reader.docFreq(termInstance);
					words.add(termText);
					freqs.add((double)termFreq);
				}
			}
		}
		reader.close();
		SortAlgorithm.BubbleSort(freqs, words);
		BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outPath);
		for(int i=0;i<words.size();i++) {
			outFile.write(words.get(i)+"\t"+freqs.get(i)+"\n");
		}
		outFile.close();
		System.out.println("DONE!");
	}
	
	public static void getIDF(String indexPath, String outPath) throws IOException {
		System.out.print("Loading lucene index ... ");
		IndexReader reader = DirectoryReader.open(FSDirectory.open(Paths.get(indexPath)));
		System.out.println("DONE!");
		BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outPath);
		TFIDFSimilarity tfidfSIM = new ClassicSimilarity();
		
		Fields fields = MultiFields.getFields(reader);
		for (String field : fields) {
			TermsEnum termEnum = MultiFields.getTerms(reader, field).iterator();
			BytesRef bytesRef;
			while ((bytesRef = termEnum.next()) != null) {
				if (termEnum.seekExact(bytesRef)) {
					String term = bytesRef.utf8ToString();
					Term termInstance = new Term("text", bytesRef);
					long termFreq = reader.totalTermFreq(termInstance);
					if(termFreq < 5) {
						continue;
					}
					
					// The idf comes from ClassicSimilarity, given this term's document count from
					// the enumerator and the number of live documents. A term found in fewer
					// documents gets a higher value, and terms scoring above 11, the rarest ones,
					// are left out.
					float idf = tfidfSIM.idf(termEnum.docFreq(), reader.numDocs());
					if(idf > 11) continue;
					
					outFile.write(term+"\t"+idf+"\n");
				}
			}
		}
		reader.close();
		outFile.close();
	}
	
	public static void getAllDocIDs(String indexPath, String outPath) throws IOException {
		IndexReader reader = DirectoryReader.open(FSDirectory.open(Paths.get(indexPath)));
		BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outPath);
		
		// Documents are read by position from 0 up to the live document count, and each stored
		// "id" value is written on its own line.
		int num = reader.numDocs();
		
		for(int i=0;i<num;i++) {
			Document doc = reader.document(i);
			String curID = doc.get("id");
			outFile.write(curID+"\n");
		}
		
		reader.close();
		outFile.close();
	}
	
	/**
	 * Runs two passes over the same open reader. The first keeps terms with at least 500
	 * occurrences, sorts them by frequency and writes at most the first 100 to outPath.stoplist.
	 * The second repeats the idf pass of getIDF into outPath.idf, and the reader stays open until
	 * both passes finish.
	 */
	public static void getStopWordListAndIDFs(String indexPath, String outPath) throws IOException {
		System.out.print("Loading lucene index ... ");
		IndexReader reader = DirectoryReader.open(FSDirectory.open(Paths.get(indexPath)));
		System.out.println("DONE!");
		
		System.out.print("Collecting stop words ... ");
		List<String> words = new ArrayList<>();
		List<Double> freqs = new ArrayList<>();
		
		Fields fields = MultiFields.getFields(reader);
		for (String field : fields) {
			TermsEnum termEnum = MultiFields.getTerms(reader, field).iterator();
			BytesRef bytesRef;
			while ((bytesRef = termEnum.next()) != null) {
				if (termEnum.seekExact(bytesRef)) {
					String termText = bytesRef.utf8ToString();
					Term termInstance = new Term("text", bytesRef);
					long termFreq = reader.totalTermFreq(termInstance);
					if(termFreq < 500) {
						continue;
					}
					long docCount = reader.docFreq(termInstance);
					words.add(termText);
					freqs.add((double)termFreq);
				}
			}
		}
		SortAlgorithm.BubbleSort(freqs, words);
		
		BufferedWriter stopWordOutFile = IOUtils.build_UTF8_OutputStream(outPath+".stoplist");
		// The i<100 bound caps the stop list at 100 words; when fewer terms qualify, all of them
		// are written.
		for(int i=0;i<words.size() && i<100;i++) {
			stopWordOutFile.write(words.get(i)+"\n");
		}
		stopWordOutFile.close();
		
		System.out.println("DONE!");
		
		System.out.print("Collecting idf scores ... ");
		BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outPath+".idf");
		TFIDFSimilarity tfidfSIM = new ClassicSimilarity();
		
		// The fields are fetched again so the second pass starts a fresh enumeration over every
		// term.
		fields = MultiFields.getFields(reader);
		for (String field : fields) {
			TermsEnum termEnum = MultiFields.getTerms(reader, field).iterator();
			BytesRef bytesRef;
			while ((bytesRef = termEnum.next()) != null) {
				if (termEnum.seekExact(bytesRef)) {
					String term = bytesRef.utf8ToString();
					Term termInstance = new Term("text", bytesRef);
					long termFreq = reader.totalTermFreq(termInstance);
					if(termFreq < 5) {
						continue;
					}
					
					float idf = tfidfSIM.idf(termEnum.docFreq(), reader.numDocs());
					if(idf > 11) continue;
					
					outFile.write(term+"\t"+idf+"\n");
				}
			}
		}
		outFile.close();
		System.out.println("DONE!");
		
		reader.close();
	}
	
	
	/**
	 * With -index idx -out stats, the run writes stats.stoplist and stats.idf; on a parse error it
	 * prints the usage and exits with status -1.
	 */
	public static void main(String[] args) throws IOException {
		LuceneTFIDFUtils cmdOptions = new LuceneTFIDFUtils();
		CmdLineParser cmdParser = new CmdLineParser(cmdOptions);
		try {
			cmdParser.parseArgument(args);
		}
		catch (CmdLineException e) {
			e.printStackTrace();
			System.out.println("---------------Extract stop words and idf table from lucene index ---------------");
		  System.out.println("Usages:");
		  cmdParser.printUsage(System.out);
		  System.out.println("----------------------------------------------------------------------");
		  System.exit(-1);
		}
		getStopWordListAndIDFs(cmdOptions.indexPath, cmdOptions.outPath);
		System.out.println("DONE!");
	}

}
