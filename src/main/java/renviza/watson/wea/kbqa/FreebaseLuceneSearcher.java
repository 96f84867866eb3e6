/*
 * Runs an interactive console lookup against a Lucene index stored in a fixed directory. Each
 * token read from standard input is lowercased, parsed as a query on the "sub" field, and up to
 * 100 matching documents are printed as tab-separated mid, "rel" and "obj" values. The index
 * reader stays open for the whole loop and is closed once "exit" is entered.
 */
package renviza.watson.wea.kbqa;

import java.io.IOException;
import java.nio.file.Paths;
import java.util.Scanner;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.core.WhitespaceAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.queryparser.classic.QueryParser;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.store.FSDirectory;

public class FreebaseLuceneSearcher
{
	public static void searchOneMID() throws IOException
	{
		String indexPath;
		indexPath = "/gpfs/dcc02/n06/qauser/qa/data/fb_index_reach_count5_norelrel";
		
		String fieldName = "sub";
		System.out.print("Loading lucene index ... ");
		IndexReader ir = DirectoryReader.open(
				FSDirectory.open(Paths.get(indexPath)));
		IndexSearcher searcher = new IndexSearcher(ir);
		System.out.println("DONE!");

		// WhitespaceAnalyzer splits only on whitespace and does not lowercase, so a query matches
		// only terms stored exactly as the lowercased input.
		Analyzer analyzer = new WhitespaceAnalyzer();
		QueryParser parser = new QueryParser(fieldName, analyzer);

		Scanner scanner = new Scanner(System.in);
		// read mids from stdin until "exit" is entered
		while (true)
		{
			System.out.println("Please input your mid:");
			// next() returns a single whitespace-delimited token, so a line holding several words
			// gives one lookup per word, one per loop pass.
			String mid = scanner.next();
			mid = mid.toLowerCase().trim();
			
			// The check runs after lowercasing, so "EXIT" or "Exit" also ends the loop.
			if(mid.equals("exit"))
				break;
			
			try
			{
				Query query = parser.parse(mid);
				// Only the 100 best-scoring documents are printed; any further matches are
				// dropped.
				TopDocs results = searcher.search(query, 100);
				ScoreDoc[] hits = results.scoreDocs;
				for(int i = 0; i < hits.length; i ++)
				{
					Document doc = searcher.doc(hits[i].doc);
					String rel = doc.get("rel");
					String obj = doc.get("obj");
					System.out.println(mid + "\t" + rel + "\t" + obj);
				}
			}
			catch (ParseException pe)
			{
				// A token the query syntax rejects is reported, and the loop goes on to the next
				// input.
				pe.printStackTrace();
			}
		}

		scanner.close();
		System.out.println("DONE!");

		ir.close();

		return;
	}

	public static void main(String args[]) throws IOException
	{
		searchOneMID();
	}
}
