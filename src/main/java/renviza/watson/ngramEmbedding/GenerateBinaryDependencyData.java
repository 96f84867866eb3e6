/*
 * Converts dependency-parsed text, one sentence per line written as word/tag/head-index triples,
 * into lines of "headWord word" with one line per word. generateBinaryDependencyForOneFile streams
 * a single file: it copies markup lines as they are, skips blank lines and converts every other
 * line. generateBinaryDependencyForFOFFile reads a list of input paths and gives each thread a
 * contiguous slice. main parses -numThreads, -fof and -out before starting the conversion.
 */
package renviza.watson.ngramEmbedding;

import org.kohsuke.args4j.CmdLineException;
import org.kohsuke.args4j.CmdLineParser;
import org.kohsuke.args4j.Option;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import renviza.threads.WorkQueue;
import renviza.util.IOUtils;
import renviza.util.NumUtils;

public class GenerateBinaryDependencyData {
	public static void generateBinaryDependencyForOneFile(String inpath, String outpath) throws IOException{
		BufferedReader inFile = IOUtils.build_UTF8_InputStream(inpath);
		BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outpath);
		try {
		
		String line = "";
		while((line=inFile.readLine())!=null){
			line = line.trim();
			if(line==null)
				continue;
			if(line.startsWith("<")){//markup line, copied through unchanged
				outFile.write(line +"\n");
				continue;
			}else if (line.equals("")){//empty line
				continue;
			}else{
				// The converted sentence already ends with "\n", so the extra newline leaves a
				// blank line between sentences.
				line = processOneSentence(line);
				outFile.write(line + "\n");
			}
		}
		
		} finally {
			try {
				outFile.close();
			} finally {
				inFile.close();
			}
		}
	}
	
	
	/**
	 * head is a 0-based index into the sentence's words, and a negative index marks the root. For
	 * example, "long RB 0" gives "how long", because word 0 is "how".
	 */
	public static String processOneSentence(String sentence){
		
		if(sentence.startsWith("<"))
			return null;
		
		sentence = cleanSentence(sentence);

		String [] terms = sentence.split("\\s+");
		List<String> words = new ArrayList<String>(terms.length/3);
		List<Integer> heads = new ArrayList<Integer>(terms.length/3);
		
		for (int i = 0; i<terms.length; i+=3){
			String word = terms[i];
			String POS = terms[i+1];
			int head = Integer.valueOf(terms[i+2]);
			
			words.add(word);
			heads.add(head);
		}
		
		String outString="";
		for(int i = 0; i<words.size(); i++){
			String word = words.get(i);
			int head = heads.get(i);
			// Words with a negative head index get this fixed root placeholder as their head.
			String headWord = "IBMROOT";
			if(head>=0){
				headWord = words.get(head);
			}
			outString += (headWord + " "+ word+"\n");
		}
		
		return outString;
	}
	
	/**
	 * Removes each span from "_(" through the next ")". For example, "a_(x) b" becomes "a b".
	 */
	public static String cleanSentence(String sentence){
		if(!sentence.contains("_(")){//nothing need to be cleaned
			return sentence;
		}

		String outString = "";
		while(sentence.contains("_(")){
			//drop everything from "_(" up to the closing ')'
			int openIndex = sentence.indexOf("_(");
			int closeIndex = openIndex+1;
			for ( ;closeIndex<sentence.length();closeIndex++){
				char ch = sentence.charAt(closeIndex);
				if(ch == ')')
					break;
			}
			if(closeIndex == sentence.length())//no closing ')': the rest is kept as it is
				break;
			outString += sentence.substring(0, openIndex);
			sentence = sentence.substring(closeIndex+1);
		}
		outString += sentence;
		
		return outString;
	}
	
	/**
	 * Each slice holds ceil(files/threads) paths: 10 files on 4 threads give 0-3, 3-6, 6-9 and
	 * 9-10, while threads whose start lies past the end process nothing.
	 */
	public static void generateBinaryDependencyForFOFFile(String fofPath, int numThreads, final String outDir) throws IOException{
		final List<String> allFiles = IOUtils.readFOFFile(fofPath);
		int miniBatch = NumUtils.upperBound((float)allFiles.size()/numThreads);
		WorkQueue wq = new WorkQueue(numThreads);
		
		for(int i = 0; i<numThreads; i++){
			int start = i*miniBatch;
			int end = start + miniBatch;
			
			if(end>allFiles.size())
				end = allFiles.size();
			// These final copies let the anonymous Runnable capture the slice bounds.
			final int fileStart = start, fileEnd = end;
			wq.execute(new Runnable() {
				@Override
				public void run() {
					for(int fileIndex = fileStart;fileIndex<fileEnd;fileIndex++){
						try {
							String filepath = allFiles.get(fileIndex);
							// The output name uses only the text after the last "/", so inputs
							// with the same file name in different directories write to the same
							// output file.
							String filename = filepath.substring(filepath.lastIndexOf("/")+1);
							generateBinaryDependencyForOneFile(allFiles.get(fileIndex), outDir+filename+".binary");
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			});
		}
		
		wq.finishWork();
	}
	
	
	/**
	 * numThreads defaults to 30, while -fof and -out have no default value.
	 */
	@Option(name="-numThreads")
	public int numThreads = 30;
	@Option(name="-fof")
	public String inpath;
	@Option(name="-out")
	public String outDir;
	
	public static void main(String [] args) throws IOException{
		GenerateBinaryDependencyData options = new GenerateBinaryDependencyData();
		CmdLineParser cmdParser = new CmdLineParser(options);
		try{
			cmdParser.parseArgument(args);
		}catch(CmdLineException e){
			e.printStackTrace();
			System.out.println("---------------Generate Binary Dependency Relations---------------");
			System.out.println("Usages:");
			cmdParser.printUsage(System.out);
			System.out.println("----------------------------------------------------------------------");
			System.exit(-1);
		}
		
		// Output paths are built by plain concatenation, so the directory must end with "/".
		if(!options.outDir.endsWith("/"))
			options.outDir +="/";
		
		generateBinaryDependencyForFOFFile(options.inpath, options.numThreads, options.outDir);
		
		System.out.println("DONE!");
		
	}

}
