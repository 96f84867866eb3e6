/*
 * Splits a file of question blocks delimited by "<Q>" and "</Q>" lines into numbered batch files,
 * splits a ranked candidate list the same way, or merges many question files into one. main fills
 * the args4j-annotated fields of a FileSpliter instance and dispatches on -type. Both split
 * methods load every record into memory first, then cut the list into n contiguous slices of one
 * shared batch size. Each slice is written to outPrefix followed by "." and its index.
 */
package renviza.watson.wea.factoid;

import org.kohsuke.args4j.CmdLineException;
import org.kohsuke.args4j.CmdLineParser;
import org.kohsuke.args4j.Option;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import renviza.datastructure.Pair;
import renviza.util.IOUtils;
import renviza.util.NumUtils;

public class FileSpliter {
	
	
	/**
	 * Takes every file IOUtils matches for the prefix and extension and writes all complete
	 * question blocks, file by file, inside a single "<QDOC>" wrapper. The writer is closed in the
	 * finally block even on failure, but then the closing "</QDOC>" line is missing.
	 */
	public static void mergeXML(String prefix, String extension, String outPath) throws IOException{
		List<String> paths = IOUtils.getAllFilesWithPrefixAndExtension(prefix, extension);
		BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outPath);
		try {
		
		outFile.write("<QDOC>\n");
		for(String inpath : paths){
			System.out.println(inpath);
			BufferedReader inFile = IOUtils.build_UTF8_InputStream(inpath);
			List<String> questions = new ArrayList<String>();
			try {
			
			//construct the question cache
			String line = "";
			// A block opens on any line starting with "<Q>" and ends at the first line, the opening
			// one included, that ends with "</Q>". An unterminated last block is dropped.
			while((line = inFile.readLine())!=null){
				// Lines outside a block, such as an input's own "<QDOC>" wrapper lines, are
				// skipped, so merged output can be fed back in without nesting wrappers.
				if(!line.startsWith("<Q>"))
					continue;
				
				String question = line;
				while(!line.endsWith("</Q>") && (line = inFile.readLine()) != null){
					question += "\n" + line;
				}
				if(line == null)
					break;
				questions.add(question);
			}
			} finally {
			inFile.close();
			}
			
			// Prints the number of blocks kept from this file, after its path was printed above.
			System.out.println(questions.size());
			for(int i = 0;i < questions.size();i++){
				String question = questions.get(i);			
				outFile.write(question + "\n");
			}
		}		
		outFile.write("</QDOC>\n");
		
		} finally {
		outFile.close();
		}
	}
	
	/**
	 * Splits one question file into up to n files, each wrapped in its own "<QDOC>" element; it
	 * uses the same block rules as mergeXML.
	 */
	public static void splitXML(String inpath, String outPrefix, int n) throws IOException{
		BufferedReader inFile = IOUtils.build_UTF8_InputStream(inpath);
		String line = "";
		List<String> questions = new ArrayList<String>();
		while((line = inFile.readLine())!=null){
			if(!line.startsWith("<Q>"))
				continue;
			
			String question = line;
			while(!line.endsWith("</Q>") && (line = inFile.readLine()) != null){
				question += "\n" + line;
			}
			if(line == null)
				break;
			questions.add(question);
		}
		inFile.close();
		
		System.out.println(questions.size());
		// Example: with 10 questions and a batch size of 3, files .0 to .2 get three questions
		// each and .3 gets the last one.
		int batchSize = NumUtils.upperBound((float)questions.size()/n);
		for(int i = 0;i < n;i++){
			int start = i*batchSize;
			// A start past the end writes no file, so fewer than n files can appear. With 9
			// questions and a batch size of 3, index 3 starts at 9 and is skipped.
			if(start < questions.size()){
				int end = start + batchSize;
				if(end > questions.size())
					end = questions.size();
				
				String outpath = outPrefix + "." + i;
				BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outpath);
				
				outFile.write("<QDOC>\n");
				for(int j = start;j < end;j++){
					String question = questions.get(j);			
					outFile.write(question + "\n");
				}
				outFile.write("</QDOC>\n");
				outFile.close();
			}
		}		
	}
	
	
	/**
	 * Writes each candidate record as its question line, then its answer lines, then a blank line
	 * that separates records. Batching matches splitXML.
	 */
	public static void splitRanklist(String inpath, String outPrefix, int n) throws IOException{
		List<Pair<String,List<String>>> candidates = AnswerChunkErrorAnalysis.readCandidates(inpath);
		
		int batchSize = NumUtils.upperBound((float)candidates.size()/n);
		for(int i = 0;i < n;i++){
			int start = i*batchSize;
			if(start < candidates.size()){
				int end = start + batchSize;
				if(end > candidates.size())
					end = candidates.size();
				
				String outpath = outPrefix + "." + i;
				BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outpath);
				
				for(int j = start;j < end;j++){
					Pair<String,List<String>> curCandidate = candidates.get(j);
					String question = curCandidate.getFirst();
					List<String> answers = curCandidate.getSecond();
					outFile.write(question + "\n");
					for(String answer : answers){
						outFile.write(answer + "\n");
					}
					outFile.write("\n");
				}
				outFile.close();
			}
		}
	}
	
	/**
	 * One of "xml", "ranklist" or "merge_xml"; any other value only prints a message.
	 */
	@Option(name = "-type")
	String type = "xml";
	
	@Option(name = "-in")
	String inPath;
	
	/**
	 * The output prefix for both split types, and the full output path for merge_xml.
	 */
	@Option(name = "-out")
	String outPath;
	
	@Option(name = "-n")
	int n = 4;
	
	/**
	 * Read only by merge_xml, together with -extension.
	 */
	@Option(name = "-prefix")
	String prefix;
	
	@Option(name = "-extension")
	String extension;

	public static void main(String[] args) throws IOException {
		FileSpliter cmdOptions = new FileSpliter();
		CmdLineParser cmdParser = new CmdLineParser(cmdOptions);
		try {
			cmdParser.parseArgument(args);

		} catch (CmdLineException e) {
			e.printStackTrace();
			System.out.println("---------------FileSpliter ---------------");
			System.out.println("Usages:");
			cmdParser.printUsage(System.out);
			System.out.println("----------------------------------------------------------------------");
			// On bad arguments, prints usage and exits with status -1 before any file is touched.
			System.exit(-1);
		}
		
		if(cmdOptions.type.equals("xml")){
			splitXML(cmdOptions.inPath, cmdOptions.outPath, cmdOptions.n);
		}
		else if(cmdOptions.type.equals("ranklist")){
			splitRanklist(cmdOptions.inPath, cmdOptions.outPath, cmdOptions.n);
		}
		else if(cmdOptions.type.equals("merge_xml")){
			mergeXML(cmdOptions.prefix, cmdOptions.extension, cmdOptions.outPath);
		}
		else{
			System.out.println("Not support yet!");
		}
			
		System.out.println("DONE!");
	}
}
