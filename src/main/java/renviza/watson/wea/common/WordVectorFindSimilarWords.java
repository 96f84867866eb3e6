/*
 * Lists, for each word in a word-vector table, its top-n most similar words, spreading the work
 * over one task per available processor. The word list is cut into contiguous index batches; each
 * task writes its own split file named outPath.split_i, so no writer is shared, and wordvec and
 * the word list are only read. A shared AtomicBoolean records any task's IOException; after
 * finishWork the run fails if it is set, and otherwise the split files are merged into outPath.
 * dumpOutVocab reads a binary vector file and writes only its words, and main picks one of these
 * three jobs from the -mode option.
 */
package renviza.watson.wea.common;

import org.kohsuke.args4j.CmdLineException;
import org.kohsuke.args4j.CmdLineParser;
import org.kohsuke.args4j.Option;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.GZIPInputStream;

import renviza.threads.WorkQueue;
import renviza.util.IOUtils;
import renviza.util.NumUtils;
import renviza.watson.WordVectorAligner;

public class WordVectorFindSimilarWords {
	/**
	 * These annotated fields are filled by args4j's CmdLineParser in main.
	 */
	@Option(name="-wordvec")
	String wordvecPath;
	
	@Option(name="-out")
	String outPath;	
	
	public static void findSimilarWords(String wordVecPath, final String outPath, final int n) throws IOException{
		String wordVecType = "word2vec";
		System.out.print("Loading word vector ... ");
		final WordVectorAligner wordvec = new WordVectorAligner(wordVecPath, wordVecType);
		System.out.println(wordvec.getWordSize());
		System.out.println("DONE!");
		final List<String> allWords = new ArrayList<String>(wordvec.getAllWords());
		
		//create a work queue
		int numThreads = Runtime.getRuntime().availableProcessors();
		System.out.println("Current available processors: " + numThreads);
		// Task i covers [i*batchSize, i*batchSize+batchSize), clipped to the list size, and a slot
		// whose start lies past the end gets no task; e.g. with 10 words, 4 processors and
		// batchSize 3, the tasks cover [0,3), [3,6), [6,9) and [9,10).
		int batchSize = NumUtils.upperBound((float)allWords.size()/numThreads);
		WorkQueue wq = new WorkQueue(numThreads);
		// Tasks cannot throw checked exceptions out of run, so they report failure through this
		// shared flag instead.
		final AtomicBoolean failed = new AtomicBoolean(false);
		for(int i = 0; i < numThreads; i++){
			final int start = i * batchSize;
			if(start >= allWords.size()){
				continue;
			}
			int end = start + batchSize;
			if(end > allWords.size()){
				end = allWords.size();
			}
			final int fend = end;
			final int curBatch = i;
			wq.execute(new Runnable(){

				@Override
				public void run() {
					String curOutPath = outPath + ".split_" + curBatch;
					try {
						BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(curOutPath);
						for(int k = start;k < fend;k++){
							String curWord = allWords.get(k);
							
							String outLine = curWord;
							Set<WordVectorAligner.WordEntry> word_scores = wordvec.getSimilarWords(curWord.trim(), n);
							for(WordVectorAligner.WordEntry word_score : word_scores){
								// Each output line is the word followed by tab-separated name and
								// score pairs with six decimals, e.g. "cat\tdog\t0.812345", in the
								// iteration order of the set getSimilarWords returns.
								outLine += "\t" + String.format("%s\t%.6f", word_score.getName(), word_score.getScore());
							}
							outFile.write(outLine + "\n");
						}
						outFile.close();
					} catch (IOException e) {
						failed.set(true);
						e.printStackTrace();
					}
				}
				
			});
		}
		// The failure check and the merge below depend on finishWork returning only after every
		// task has finished writing.
		wq.finishWork();
		if(failed.get()){
			throw new IOException("Failed to write one or more split files");
		}
		
		//merge all split files into one
		IOUtils.mergeAllFiles(outPath + ".split_", outPath, true);
	}
	
	/**
	 * Same job restricted to the slice [s, e) of the getAllWords list order, clipped to the word
	 * count; e.g. s=100, e=200 on 150 words covers indices 100 to 149. Split files are numbered by
	 * batch within the slice, so runs over different ranges need different outPath values.
	 */
	public static void findSimilarWordsForRange(String wordVecPath, final String outPath, final int n, int s, int e) throws IOException{
		String wordVecType = "word2vec";
		System.out.print("Loading word vector ... ");
		final WordVectorAligner wordvec = new WordVectorAligner(wordVecPath, wordVecType);
		System.out.println(wordvec.getWordSize());
		System.out.println("DONE!");
		final List<String> words = new ArrayList<String>(wordvec.getAllWords());
		final List<String> allWords = new ArrayList<String>();
		for(int i = s; i < e && i < words.size(); i++){
			allWords.add(words.get(i));
		}
		
		//create a work queue
		int numThreads = Runtime.getRuntime().availableProcessors();
		System.out.println("Current available processors: " + numThreads);
		int batchSize = NumUtils.upperBound((float)allWords.size()/numThreads);
		WorkQueue wq = new WorkQueue(numThreads);
		final AtomicBoolean failed = new AtomicBoolean(false);
		for(int i = 0; i < numThreads; i++){
			final int start = i * batchSize;
			if(start >= allWords.size()){
				continue;
			}
			int end = start + batchSize;
			if(end > allWords.size()){
				end = allWords.size();
			}
			final int fend = end;
			final int curBatch = i;
			wq.execute(new Runnable(){

				@Override
				public void run() {
					String curOutPath = outPath + ".split_" + curBatch;
					try {
						BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(curOutPath);
						for(int k = start;k < fend;k++){
							String curWord = allWords.get(k);
							
							String outLine = curWord;
							Set<WordVectorAligner.WordEntry> word_scores = wordvec.getSimilarWords(curWord.trim(), n);
							for(WordVectorAligner.WordEntry word_score : word_scores){
								outLine += "\t" + String.format("%s\t%.6f", word_score.getName(), word_score.getScore());
							}
							outFile.write(outLine + "\n");
						}
						outFile.close();
					} catch (IOException e) {
						failed.set(true);
						e.printStackTrace();
					}
				}
				
			});
		}
		wq.finishWork();
		if(failed.get()){
			throw new IOException("Failed to write one or more split files");
		}
		
		//merge all split files into one
		IOUtils.mergeAllFiles(outPath + ".split_", outPath, true);		
	}	
	
	public static void dumpOutVocab(String wordVecPath, String outPath) throws IOException{
		BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outPath);
		BufferedInputStream bis = null;
		// A ".gz" suffix selects GZIP decompression; otherwise the file is read as plain bytes.
		if(wordVecPath.endsWith(".gz")){
			bis = new BufferedInputStream(new GZIPInputStream(new FileInputStream(wordVecPath)));
		}else{
			bis = new BufferedInputStream(new FileInputStream(wordVecPath));
		}
		DataInputStream dis = new DataInputStream(bis);
		// The header gives the word count and dimension as strings read by IOUtils.readString,
		// which then drive how many records and floats per record are read.
		int wordSize = Integer.parseInt(IOUtils.readString(dis));
		int dimension = Integer.parseInt(IOUtils.readString(dis));
		for(int i = 0;i < wordSize; i++){
			String word = IOUtils.readString(dis);
			float[] vectors = new float[dimension];
			double len = 0;
			for (int j = 0; j < dimension; j++) {
				float vector = IOUtils.readFloat(dis);
				len += vector * vector;
				vectors[j] = vector;
			}
			len = Math.sqrt(len);
			for (int j = 0; j < vectors.length; j++) {
				vectors[j] = (float) (vectors[j] / len);
			}
			outFile.write(word+"\n");
			// Consumes the single byte after each vector, such as the '\n' that crop_to_bin_file
			// writes, so the next readString starts at the next word.
			dis.read();
		}
		bis.close();
		dis.close();		
		outFile.close();		
	}
	
	/**
	 * "sim" is the default, "range_sim" uses -s and -e, and any other value runs dumpOutVocab; -n,
	 * -s and -e default to 0 when omitted.
	 */
	@Option(name="-mode")
	String mode = "sim";
	
	@Option(name="-n")
	int topN;
	
	@Option(name="-s")
	int start;
	
	@Option(name="-e")
	int end;
	
	public static void main(String[] args) throws Exception{
		WordVectorFindSimilarWords cmdOptions = new WordVectorFindSimilarWords();
		CmdLineParser cmdParser = new CmdLineParser(cmdOptions);
		try{
			cmdParser.parseArgument(args);
		}catch(CmdLineException e){
			e.printStackTrace();
			System.out.println("---------------Generate passages for each question ---------------");
			System.out.println("Usages:");
			cmdParser.printUsage(System.out);
			System.out.println("----------------------------------------------------------------------");
			System.exit(-1);
		}
		
		if(cmdOptions.mode.equals("sim")){
			findSimilarWords(cmdOptions.wordvecPath, cmdOptions.outPath, cmdOptions.topN);
		}else if(cmdOptions.mode.equals("range_sim")){
			findSimilarWordsForRange(cmdOptions.wordvecPath, cmdOptions.outPath, cmdOptions.topN, cmdOptions.start, cmdOptions.end);
		}else{
			dumpOutVocab(cmdOptions.wordvecPath, cmdOptions.outPath);
		}
		
		System.out.println("DONE!");
	}
	
}
