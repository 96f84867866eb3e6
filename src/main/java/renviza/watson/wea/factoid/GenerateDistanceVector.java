/*
 * Appends distance vectors to answer candidate files. Each question line gains one "dist-N" token
 * per question word, measured from words that appear in the focus text, and each answer line gains
 * one token per answer word, measured from tokens starting with "t_". Both vectors lowercase and
 * split on whitespace, then take each position's distance to its anchor set through
 * GenerateNgramMatchingFeatures.distanceTo. generateFeatures splits the questions among WorkQueue
 * tasks that rewrite question and answer lines in place, and writes everything after finishWork.
 */
package renviza.watson.wea.factoid;

import org.kohsuke.args4j.CmdLineException;
import org.kohsuke.args4j.CmdLineParser;
import org.kohsuke.args4j.Option;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import renviza.datastructure.Pair;
import renviza.threads.WorkQueue;
import renviza.util.IOUtils;
import renviza.util.NumUtils;

public class GenerateDistanceVector {
	
	/**
	 * A question word is an anchor when it equals any focus word after lowercasing, so every
	 * occurrence counts: "who wrote the book" with focus "the book" anchors positions 2 and 3. The
	 * result has exactly one token per whitespace-separated question word.
	 */
	public static String questionDistVector(String question, String focus){
		
		question = question.toLowerCase();
		focus = focus.toLowerCase();
		
		List<String> questionWords = Arrays.asList(question.split("\\s+"));
		List<String> focusWords = Arrays.asList(focus.split("\\s+"));
		
		List<Integer> focusPositions = new ArrayList<>();
		for (int i=0; i<questionWords.size(); i++){
			if (focusWords.contains(questionWords.get(i))){
				focusPositions.add(i);
			}
		}
		
		List<String> dists = new ArrayList<>();
		
		for (int i=0; i<questionWords.size(); i++){
			int dist = GenerateNgramMatchingFeatures.distanceTo(i, i, focusPositions);
			dists.add("dist-"+dist);
		}
		
		return String.join(" ", dists);
	}
	
	public static String answerDistVector(String answer){
		
		answer = answer.toLowerCase();
		List<String> answerWords = Arrays.asList(answer.split("\\s+"));
		
		List<Integer> chunkPositions = new ArrayList<>();
		for (int i=0; i<answerWords.size(); i++){
			// The "t_" test runs after lowercasing, so tokens starting with "T_" also count as
			// chunk positions.
			if (answerWords.get(i).startsWith("t_")){
				chunkPositions.add(i);
			}
		}
		
		List<String> dists = new ArrayList<>();
		for (int i=0; i<answerWords.size(); i++){
			int dist = GenerateNgramMatchingFeatures.distanceTo(i, i, chunkPositions);
			dists.add("dist-"+dist);
		}
		
		return String.join(" ", dists);
	}
	
	/**
	 * @param inpath
	 * @param outpath
	 * @throws IOException
	 */
	public static void generateFeatures(String inpath, String outpath) throws IOException{
		
		// reading candidates
		List<Pair<String, List<String>>> candidates = AnswerChunkErrorAnalysis.readCandidates(inpath);

		int numThreads = Runtime.getRuntime().availableProcessors();
		System.out.println("Current available processors: "+numThreads);
		int batchSize = NumUtils.upperBound((float)candidates.size()/numThreads);
		
		WorkQueue wq = new WorkQueue(numThreads);
		for (int i=0; i<numThreads; i++){
			
			// Contiguous, non-overlapping ranges, so each task changes only its own pairs and
			// their answer lists.
			final int start =i*batchSize;
			if (start>=candidates.size()) break;
			
			int end = start+batchSize;
			if (end>candidates.size()) end=candidates.size();
			final int fend = end;
			
			wq.execute(new Runnable() {

				@Override
				public void run() {
					   for (int k=start; k<fend; k++){
						   Pair<String, List<String>> pair = candidates.get(k);
						   String questionLine = pair.getFirst();
						   String questionText = questionLine.split("\t")[0];
						   List<String> answerLines = pair.getSecond();
						   
						   for (int j=0; j<answerLines.size(); j++){
							   String answerLine = answerLines.get(j);
							   
							   String[] items = answerLine.split("\t");
							   
							   // The focus comes from column 5 of the first answer line, so a
							   // question with no answer lines keeps its line unchanged and gets
							   // no question vector.
							   if (j == 0){
								   String focus = items[5];
								   
								   String qDist = questionDistVector(questionText, focus);
								   pair.setFirst(questionLine + "\t" + qDist);
							   } 
							   
							   // Pads so the vector lands in column 9: a line with eight fields
							   // gets an empty column 8 before it. split drops trailing empty
							   // fields, so items.length counts only up to the last non-empty one.
							   if (items.length < 9){
								   answerLine += "\t";
							   }
							   
							   // The answer vector is built from column 1 of the answer line,
							   // which the task treats as the answer text.
							   String answerText = items[1];
							   String aDist = answerDistVector(answerText);
							   answerLine += "\t"+aDist;
							   answerLines.set(j, answerLine);
						   }
					   }
				}
			});
		}
		wq.finishWork();
		
		
		// Writes each question line, its answer lines and an empty line, and only after
		// finishWork.
		BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outpath);
		for (Pair<String, List<String>> question:candidates){
			String questionLine = question.getFirst();
			List<String> answerLines = question.getSecond();

			outFile.write(questionLine+"\n");
			for (int i=0; i<answerLines.size(); i++){
				outFile.write(answerLines.get(i) + "\n");
			}
			outFile.write("\n");
		}
		outFile.close();		
	}
	
	
	//************************   CmdOptions ************************
	@Option(name = "-in", required=true) String inPath = null;
	public String stopWordListPath = "/nls/p/1193/ws/ws/watson/wea_data/common/en.spont";
	public String wordVecPath = "/nls/p/1172/ws2/qa/wordvec/wordvec.bin";
	public String IDFTablePath = "/nls/p/1193/ws/ws/watson/wea_data/competition4/preprocessed/IDF/combine.idf";
	

	/**
	 * @throws IOException 
	 */
	public static void main(String[] args) throws IOException {
		
		GenerateDistanceVector cmdOptions = new GenerateDistanceVector();
		CmdLineParser cmdParser = new CmdLineParser(cmdOptions);

		try {
			cmdParser.parseArgument(args);
		} catch (CmdLineException e) {
			e.printStackTrace();
			System.out.println("---------------GenerateRealValueFeatures ---------------");
			System.out.println("Usages:");
			cmdParser.printUsage(System.out);
			System.out.println("----------------------------------------------------------------------");
			System.exit(-1);
		}

		// Colon-separated inputs are processed one after another, and each output is written next
		// to its input with ".distvector" added.
		String paths[] = cmdOptions.inPath.split(":");
		for (String path:paths){
			System.out.print("Generating features for "+path+" ...");
			generateFeatures(path, path+".distvector");
			System.out.println(" DONE!");
		}
	}
}
