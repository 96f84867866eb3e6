/*
 * Cuts ranked candidate lists, stored as a question line followed by answer lines up to a blank
 * line, down to the first topK answers and writes them in the same layout. An answer counts as
 * correct when its line starts with "1", which is the polarity field of AnswerChunk output. With
 * removeAllNegative set, a question with no correct answer among its kept lines is dropped. main
 * reads the file itself rather than calling clip_ranklist and adds two checks before clipping.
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

public class AnswerChunkClipper {

	/**
	 * Reads blocks through AnswerChunkErrorAnalysis.readCandidates and keeps only the first topK
	 * answers of each; unlike main, it also writes blocks that have no answers. A topK of 0 keeps
	 * nothing, so with removeAllNegative every question is dropped.
	 */
	public static void clip_ranklist(String inpath, String outpath, int topK, boolean removeAllNegative) throws IOException{
		List<Pair<String, List<String>>> questions = AnswerChunkErrorAnalysis.readCandidates(inpath);
		
		BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outpath);
		for(Pair<String, List<String>> question: questions){
		
			String questionText = question.getFirst();
			List<String> answerTexts = question.getSecond();
			
			List<String> keptAnswers = new ArrayList<>(topK);
			
			boolean hasCorrect = false;
			
			for(int i=0; i<topK && i<answerTexts.size(); i++){
				String answerText = answerTexts.get(i);
				
				// check if this answer is correct
				if(answerText.startsWith("1")){
					hasCorrect = true;
				}
				
				keptAnswers.add(answerText);
			}
			
			if(!hasCorrect){
				if(removeAllNegative){
					continue;
				}
			}
			
			// output this question-answers pair.
			outFile.write(questionText+"\n");
			for(String answerText:keptAnswers){
				outFile.write(answerText+"\n");
			}
			outFile.write("\n");
		}
		outFile.close();
	}
	
	/**
	 * Options are public fields filled by args4j; -k defaults to 100 and -removeAllNegative to
	 * false.
	 */
	@Option(name = "-in", usage = ".", required = true)
	public String inPath = null;

	@Option(name = "-out", usage = ".", required = true)
	public String outPath = null;
	
	@Option(name = "-k", usage = ".")
	public int topK = 100;
	
	@Option(name = "-removeAllNegative", usage = ".")
	public boolean removeAllNegative = false;
	
	
	public static void main(String [] args) throws IOException{
		AnswerChunkClipper cmdOptions = new AnswerChunkClipper();
		CmdLineParser cmdParser = new CmdLineParser(cmdOptions);
		
		try{
		    cmdParser.parseArgument(args);
		}catch(CmdLineException e){
		    e.printStackTrace();
		    System.out.println("---------------Answer Chunk Clipper---------------");
		    System.out.println("Usages:");
		    cmdParser.printUsage(System.out); 
		    System.out.println("----------------------------------------------------------------------");
		    System.exit(-1);
		}
		
		BufferedReader inFile = IOUtils.build_UTF8_InputStream(cmdOptions.inPath);
		BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(cmdOptions.outPath);
		String line = "";
		while((line = inFile.readLine())!=null){
			String questionText = line;
			List<String> answerTexts = new ArrayList<>();
			
			// for checking if a question pair is contains positive candidate or all negative.
			boolean hasCorrect = false;
		
			while((line = inFile.readLine())!=null && !line.isEmpty()){
				
				// check if this line is correct
				if(line.startsWith("1")){
					hasCorrect = true;
				}
				
				answerTexts.add(line);
			}
			
			// Blocks without answer lines are skipped whether or not removeAllNegative is set.
			if(answerTexts.isEmpty()){
				continue;
			}
			
			if(!hasCorrect && cmdOptions.removeAllNegative){
				// discard all negative pairs
				continue;
			}
			
			List<String> keptAnswers = new ArrayList<>(cmdOptions.topK);
			
			// Resetting the flag makes the next check cover only the kept answers. With topK 2 and
			// answers 0, 0, 1, the full list passes the earlier check, but the clipped list has no
			// correct answer and is dropped when removeAllNegative is set.
			hasCorrect = false;
			
			for(int i=0; i<cmdOptions.topK && i<answerTexts.size(); i++){
				String answerText = answerTexts.get(i);
				
				// check if this answer is correct
				if(answerText.startsWith("1")){
					hasCorrect = true;
				}
				
				keptAnswers.add(answerText);
			}
			
			if(!hasCorrect){
				if(cmdOptions.removeAllNegative){
					// no correct one in the ranking list, discard this question pair, then jump next question
					continue;
				}
			}
			
			// output this question-answers pair.
			outFile.write(questionText+"\n");
			for(String answerText:keptAnswers){
				outFile.write(answerText+"\n");
			}
			outFile.write("\n");
		
			
		}
		inFile.close();
		outFile.close();
		
		System.out.println("DONE!");
	}
}
