package renviza.watson.wea.competition6;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import renviza.threads.WorkQueue;
import renviza.util.IOUtils;
import renviza.util.NumUtils;
import renviza.watson.wea.universal.MonolingualDataPrepare;

/**
 * Tokenize sentences for competition 6.
 */
public class Tokenizer4Comp6 {
	public static CharsetEncoder asciiEncoder = Charset.forName("US-ASCII").newEncoder();
	public static CharsetEncoder ISOLatin1Encoder = Charset.forName("ISO-8859-1").newEncoder();
	
	/**
	 * Tokenize an sentence. 
	 * Note1: Punctuations are split off from words.
	 * Note2: One or more consecutive blank spaces are replaced with a single blank space.
	 * @param inString A sentence, a paragraph or a whole file.
	 * @return A string tokenized.
	 */
	public static String tokenize(String inString) {
		String result = MonolingualDataPrepare.splitPunctuation(inString);
		// Peeling runs after punctuation splitting, and the whitespace collapse below removes any
		// doubled spaces that either step leaves.
		result = peelEnglishWords(result);
		String[] items = result.split("\\s+");
		return String.join(" ", items);
	}

	/**
	 * Separate the non-Latin characters from this string.
	 * @param word
	 * @return
	 */
	public static String peelEnglishWords(String word) {
		String result = "";
		boolean inEnglish = false;
		
		for (int i = 0; i < word.length(); i++) {
			char ch = word.charAt(i);		
			// Each non-Latin-1 character becomes its own token, while runs of Latin-1 characters
			// stay together; "abc日本" gives "abc 日 本".
			if (!ISOLatin1Encoder.canEncode(ch)) {
				if (!result.endsWith(" ")) {
					result += " ";
				}
				inEnglish = false;
			} else if (!inEnglish){
				// A space is Latin-1 too, so it can open a new run and leave a double space;
				// tokenize collapses it afterwards.
				result += " ";
				inEnglish = true;
			}
			result += ch;
		}
		
		return result.trim();
	}
	
	/**
	 * Test whether the string is all English letters or not.
	 * @param inString
	 * @return True if the string is all English, false otherwise.
	 */
	public static boolean isEnglish(String inString) {
		for (int i = 0; i < inString.length(); i++) {
			char ch = inString.charAt(i);		
			// Digits and punctuation count as ASCII here, and an empty string returns true.
			if (!asciiEncoder.canEncode(ch)) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Test whether the string is all ISO-8859-1 character or not
	 * @param inString
	 * @return True if the string is all ISO-8859-1 character, false otherwise.
	 */
	public static boolean isISOLatin1(String inString) {
		for (int i = 0; i < inString.length(); i++) {
			char ch = inString.charAt(i);
			if (!ISOLatin1Encoder.canEncode(ch)) {
				return false;
			}
		}
		return true;
	}
	
	public static void tokenOneFile(String inpath, BufferedWriter outFile) throws IOException {
		// Only the first whitespace-separated field of the list entry is used as the path.
		inpath = inpath.split("\\s+")[0];
		
		System.out.println(inpath);
		BufferedReader inFile = IOUtils.build_UTF8_InputStream(inpath);
		try {
		String line = "";
		while ((line = inFile.readLine()) != null) {
			line = line.trim();
			if (line.equals("")) {
				continue;
			}
			// Markup lines are dropped, except "<seg " lines, whose inner text is kept.
			if (line.startsWith("<") && (!line.startsWith("<seg "))) {
				continue;
			}
			
			if (line.startsWith("<seg ")) {
				// The text between the first '>' and the last '<' is kept, so "<seg
				// id=1>Hola</seg>" gives "Hola".
				line = line.substring(line.indexOf(">") + 1, line.lastIndexOf("<"));
			}
			line = line.toLowerCase();
			
			// The caller owns outFile and closes it.
			outFile.write(tokenize(line) + "\n");
		}
		} finally {
			inFile.close();
		}
	}

	public static void parallelTokenization() throws IOException {
		final String outDir = "/10mb/l/scratch-pool/500GB-200kinode-8/usr/jdoe/";
		String outPath = "/5mb/e/qaRanker01/competition6/word2vec/universal.txt";
		String EnglishPath = "/5mb/e/qaRanker01/english/gigawords.raw.fof";
		String SpanishPath = "/5mb/e/qaRanker01/spanish/gigawords.raw.fof";
		String PortugalPath = "/5mb/e/qaRanker01/portugal/monolingual/data/raw.fof";
		String JapanesePath = "/5mb/e/qaRanker01/ja-jp/raw.fof";
		List<String> fofList = new ArrayList<>();
		fofList.add(EnglishPath);
		fofList.add(SpanishPath);
		fofList.add(PortugalPath);
		fofList.add(JapanesePath);
		fofList.add("/5mb/e/qaRanker01/it/all.it.tok.fof");
		fofList.add("/5mb/e/qaRanker01/fr/all.fr.tok.fof");
		fofList.add("/5mb/e/qaRanker01/competition6/raw/fof");
		fofList.add("/5mb/e/qaRanker01/competition6/raw/fof");
		
		final List<String> allPaths = new ArrayList<>(); 
		for (String fofPath : fofList) {
			List<String> paths = IOUtils.readFOFFile(fofPath);
			allPaths.addAll(paths);
		}
		
		NumUtils.shuffle(allPaths);  // Maybe it will balance the load each thread.
		NumUtils.shuffle(allPaths);
		NumUtils.shuffle(allPaths);
		System.out.println("Number of files: " + allPaths.size());
		
		int numThreads = Runtime.getRuntime().availableProcessors();
		
		System.out.println("Current available processors: " + numThreads);
		
		int batchSize = NumUtils.upperBound(1.0f * allPaths.size() / numThreads);
		
		final WorkQueue wq = new WorkQueue(numThreads);
		for (int i = 0; i < numThreads; i++) {
			// batchSize is the per-thread share rounded up: 10 files on 4 threads gives 3, so the
			// batches are [0,3), [3,6), [6,9), [9,10).
			final int start = i * batchSize;
			// With 5 files on 4 threads the batch is 2, and thread 3 would start at 6, so no task
			// is queued for it.
			if (start >= allPaths.size()) {
				break;
			}
			int end = start + batchSize;
			if (end > allPaths.size()) {
				end = allPaths.size();
			}
			final int fend = end;
			final int curBatch = i;
			
			Runnable task = new Runnable() {
				@Override
				public void run() {
					// Each task owns its own batch file, so no writer is shared between threads.
					String outpath = outDir + "batch-" + curBatch + ".tok";
					try {
						BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outpath);
						try {
						for (int k = start; k < fend; k++) {
							String inpath = allPaths.get(k);
							inpath = inpath.split("\\s+")[0];

							try {
								// A failing input file is reported and skipped; the rest of the
								// batch still runs.
								tokenOneFile(inpath, outFile);
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
						} finally {
							outFile.close();
						}
					} catch (FileNotFoundException e1) {
						e1.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			};
			
			wq.execute(task);
		}
		// The merge below reads the batch files these tasks write, so it comes after this call.
		wq.finishWork();
		
		
		// Combine the temporary files
		System.out.println("Combining all files into one file: " + outPath);
		File outDirFile = new File(outDir);
		// Every file in outDir ending in ".tok" is merged, in the order the directory listing
		// returns, which need not follow batch number.
		String[] filenames = outDirFile.list();
		
		BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outPath);
		for (String filename : filenames) {
			if (filename.endsWith(".tok")) {
				List<String> allLines = IOUtils.readLines(outDir + filename);
				for (String line : allLines) {
					outFile.write(line + "\n");
				}
			}
		}
		outFile.close();
	}
	
		
	/**
	 * Tokenize the competition 6 data set, splitting lines into sentences
	 * and keeping only sentences with at least 3 tokens.
	 * @param inpath
	 * @param outpath
	 * @throws IOException 
	 */
	public static void tokenizeCompetition6DataSet(String inpath, String outpath) throws IOException {
		Set<String> sentenceDelimiters = new TreeSet<>(Arrays.asList("。", "？", "！", ";"));
		BufferedReader inFile = IOUtils.build_UTF8_InputStream(inpath);
		BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outpath);
		
		String line = "";
		while ((line = inFile.readLine()) != null) {
			line = line.trim();
			if (line.isEmpty()) {
				continue;
			}
			
			// It may start with a "<", i.e., this is the first line of a passage. Write the line to the output file and then continue reading the next line.
			if (line.startsWith("<")) {
				outFile.write(line + "\n");
				continue;
			}
			
			// Lowercasing comes after tokenizing, so the case of a character does not change
			// whether it is Latin-1.
			line = tokenize(line).toLowerCase();
			
			// The TreeSet fixes the order in which delimiters are applied.
			for (String delimiter : sentenceDelimiters) {
				if (!line.contains(delimiter)) {
					continue;
				}
				// replaceAll reads the delimiter as a regex; the four current ones have no special
				// meaning, but any added delimiter would need escaping.
				line = line.replaceAll(delimiter, delimiter + "\n");
			}
			
			String[] lines = line.split("\n");
			for (String curLine : lines) {
				curLine = curLine.trim();
				// Lines with fewer than 3 space-separated tokens are dropped: "好 。\n是 的 ！" keeps
				// only "是 的 ！".
				int len = curLine.split(" ").length;
				if (len >= 3) {
					outFile.write(curLine.trim() + "\n");
				}
			}
		}
		
		outFile.close();
		inFile.close();
		
	}
	
	
	public static void main(String[] args) throws IOException {
		String inpath = "/5mb/e/qaRanker01/competition6/tok/missing.apar.train.xml.clean";
		String outpath = "/5mb/e/qaRanker01/competition6/tok/further/missing.apar.train.xml.clean";
		tokenizeCompetition6DataSet(inpath, outpath);
		System.out.println("DONE!");
	}
}
