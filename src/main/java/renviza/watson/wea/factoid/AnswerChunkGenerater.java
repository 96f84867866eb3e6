/*
 * Turns ranked answer passages into judged entity chunks and summarises them. readPassages parses
 * the passage file into (QID, pattern list text, answer ids). geneateChunksSerial resolves each
 * answer id to sentence word windows in an AnswerDocument, keeps entities lying wholly inside a
 * window, and marks each true or false by whole-string, case-insensitive regex matching against
 * the question's patterns. generateChuncksParallel splits the questions into per-processor batches
 * that each write a split file, then sums the recall counts and merges the files. recall,
 * getStatistics, readChunkFile and generateAnalyzingFile read that output back as blocks of a QID
 * line, tab-separated judged lines and an empty line.
 */
package renviza.watson.wea.factoid;

import org.kohsuke.args4j.CmdLineException;
import org.kohsuke.args4j.CmdLineParser;
import org.kohsuke.args4j.Option;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import renviza.datastructure.Counter;
import renviza.datastructure.Pair;
import renviza.datastructure.Quadruple;
import renviza.datastructure.Triple;
import renviza.threads.WorkQueue;
import renviza.util.IOUtils;
import renviza.util.NumUtils;

public class AnswerChunkGenerater {

	/**
	 * Drops the first and last characters (the brackets) and splits on ", ", so "[a, b]" gives a
	 * and b; "[]" gives one empty string, and input shorter than two characters throws.
	 */
	public static List<String> str2list(String text) {
		text = text.substring(1, text.length()-1);
		String[] items = text.split(", ");
		List<String> patterns = new ArrayList<String>(items.length);
		for(String item:items){
			patterns.add(item);
		}
		return patterns;
	}
	
	/**
	 * Splits only where ", " is followed by "(", so commas inside a pattern survive; the split
	 * consumes that "(", which is put back on every item after the first. Example: "[(a|b), (c,
	 * d)]" becomes "(a|b)" and "(c, d)".
	 */
	public static List<String> patterns_str2list(String text) {
		text = text.substring(1, text.length()-1);
		String[] items = text.split(", \\(");
		List<String> patterns = new ArrayList<String>(items.length);
		for(int i=0;i<items.length;i++){
			String item = items[i];
			if(i!=0){				
				item = "("+item;
			}
			patterns.add(item);
		}
		return patterns;
	}
	
	public static void geneateChunks( String inpath, String outpath) throws IOException {
		
		// Fixed at 10 here, while main goes through generateChuncksParallel with -topK.
		int topK = 10;
		
		List<Triple<String,String,List<String>>> qid_patterns_aids = readPassages(inpath, topK);
		geneateChunksSerial(qid_patterns_aids, outpath);
		
	}

	/**
	 * Reads blocks of a header line (tab fields: 1 = QID, 2 = pattern list) followed by one line
	 * per answer, whose third tab field is the answer id. Each block ends with an empty line or,
	 * for the last one, the end of the file.
	 */
	public static List<Triple<String,String,List<String>>> readPassages( String inpath, int topK) throws IOException {
		List<Triple<String,String,List<String>>> qid_patterns_aids = new ArrayList<Triple<String,String,List<String>>>();
		BufferedReader inFile = IOUtils.build_UTF8_InputStream(inpath);
		String line = "";
		while((line = inFile.readLine()) != null){
			String[] items = line.split("\t");
			String QID = items[1];

			String patterns = items[2];
			List<String> aids  = new ArrayList<String>();
			int aNum = 0;
			// Lines past topK are still read, so this loop stops at the block's blank line and the
			// next outer read lands on the next header.
			while((line = inFile.readLine()) != null && !line.equals("")){
				if(aNum<topK){
					items = line.split("\t");
					String answerID = items[2];
					aids.add(answerID);
				}
				aNum++;
			}
			qid_patterns_aids.add(new Triple<String,String,List<String>>(QID, patterns, aids));
		}
		inFile.close();
		
		return qid_patterns_aids;
	}    
	
	/**
	 * Returns (questions with at least one true entity, questions seen). Each answer id must hold
	 * eight "-"-separated fields: docID, passageID, start, end, sentStart, sentEnd (exclusive),
	 * then the word offsets within the first and last sentence, so a docID must not contain "-".
	 */
	public static Pair<Integer,Integer> geneateChunksSerial( List<Triple<String,String,List<String>>> cur_ranklists, String outpath) throws IOException {
		
		BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outpath);
		
		int total = 0;
		int correct = 0;
		for(Triple<String,String,List<String>> ranklist:cur_ranklists){
			total++;
			String QID = ranklist.getFirst();
			List<String> patterns = patterns_str2list(ranklist.getSecond());
			List<String> aids = ranklist.getThird();
			outFile.write(QID + "\n");
			
			boolean hasCorrect = false;
			for(String aid:aids){
				String[] items = aid.split("\t");
				items = aid.split("-");
				String docID = items[0];
				String passageID = items[1];
				int start = Integer.valueOf(items[2]);
				int end = Integer.valueOf(items[3]);
				int sentStart = Integer.valueOf(items[4]);
				int sentEnd = Integer.valueOf(items[5]);
				int startOffsetWithinSentence = Integer.valueOf(items[6]);
				int endOffsetWithinSentence = Integer.valueOf(items[7]);
				AnswerDocument doc = AnswerDocument.fetchOneDocument(docID); 
				// Example: an id ending -4-6-2-5 covers sentences 4 and 5; sentence 4 keeps words
				// from index 2 to its end, sentence 5 words 0 to 5. When sentEnd is sentStart+1,
				// both offsets apply to that one sentence.
				for(int sentID=sentStart;sentID<sentEnd;sentID++){
					String curSentence = doc.getSentence(sentID);
					String[] words = curSentence.split("\\s+");
					int curStart = 0;
					int curEnd = words.length;
					if(sentID==sentStart){
						curStart = startOffsetWithinSentence;
					}
					if(sentID==sentEnd-1){
						curEnd = endOffsetWithinSentence;
					}
					List<Quadruple<Integer, Integer, String, String>> entities = doc.getEntities(sentID);
					if(entities!=null){
						for(Quadruple<Integer, Integer, String, String> entity:entities){
							int s = entity.getFirst();
							// An entity is kept only if it starts at or after curStart and ends at
							// or before curEnd.
							if(s<curStart)continue;
							int e = entity.getSecond();
							if(e>curEnd)continue;
							String entityText = entity.getThird();
							String type = entity.getFourth();
							boolean judgement = judgeChunkWithPatterns( entityText, patterns);
							
							if(judgement)hasCorrect = true;
							
							// readChunkFile and generateAnalyzingFile later split this id on "-"
							// to find the sentence and word span again.
							String entityID = docID +"-"+ sentID + "-" + s +"-"+ e; 
							outFile.write(judgement + "\t" + entityText + "\t" + type + "\t" + entityID + "\n");
						}
					}
				}
				
			}
			outFile.write("\n");
			if(hasCorrect)correct++;
		}

		outFile.close();
		
		return new Pair<Integer,Integer>(correct, total);
	}
	
	/**
	 * Compiles p on each call; matches() needs the whole text to match, so "paris" accepts "PARIS"
	 * but not "Paris, France". An invalid regex throws PatternSyntaxException.
	 */
	public static boolean judgeChunkWithPattern( String text, String p){
		Pattern pattern = Pattern.compile(p, Pattern.CASE_INSENSITIVE);
		Matcher matcher = pattern.matcher(text);
		return matcher.matches();
	}
	
	/**
	 * Stops at the first matching pattern; an empty list yields false.
	 */
	public static boolean judgeChunkWithPatterns( String text, List<String> patterns){
		for(String p:patterns){
			boolean judgement = judgeChunkWithPattern(text, p);
			if(judgement)return true;
		}
		return false;
	}
	
	public static void generateChuncksParallel( String inpath, String outpath, int topK) throws IOException {
		List<Triple<String,String,List<String>>> qid_patterns_aids = readPassages(inpath, topK);
		
		// Batch i covers questions from i*batchSize up to the smaller of (i+1)*batchSize and the
		// list size; batches starting past the end are skipped, so there may be fewer split files
		// than threads.
		int numThreads = Runtime.getRuntime().availableProcessors();
		System.out.println("Current available processors: "+ numThreads);
		int batchSize = NumUtils.upperBound((float) qid_patterns_aids.size() / numThreads);

		// Updated only while the one-permit semaphore is held, so concurrent batches cannot lose
		// an addition.
		final int[] count = new int[2]; //  count[0] = correct; count[1]=total
		count[0]=0; count[1] = 0;

		final Semaphore sem = new Semaphore(1);

		final AtomicBoolean batchFailed = new AtomicBoolean(false);
		WorkQueue wq = new WorkQueue(numThreads);
		for (int i=0; i< numThreads; i++) {
			int start = i*batchSize;
			if(start >= qid_patterns_aids.size()){
				continue;
			}

			int end_ = start+batchSize;
			if (end_ > qid_patterns_aids.size())
				end_ = qid_patterns_aids.size();
			final int fend = end_;
			final int curBatch = i;
			wq.execute(new Runnable() {
				@Override
				public void run() {
					List<Triple<String,String,List<String>>> cur_ranklists = new ArrayList<Triple<String,String,List<String>>>();
					for(int k=start;k<fend;k++){
						cur_ranklists.add(qid_patterns_aids.get(k));
					}
					
					String curOutPath = outpath + ".split_" + curBatch;
					try {
						Pair<Integer,Integer> result = geneateChunksSerial(cur_ranklists,curOutPath);
						System.out.println("Batch-" + curBatch + " End.");
						int curCorrect = result.getFirst();
						int curTotal = result.getSecond();
						sem.acquire();
						count[0] += curCorrect;
						count[1] += curTotal;
						sem.release();
					} catch ( IOException e) {
						batchFailed.set(true);
						e.printStackTrace();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			});
		}
		wq.finishWork();
		// Read after finishWork returns; any batch's IOException aborts before the merge.
		if (batchFailed.get()) {
			throw new IOException("One or more batches failed; split files are incomplete.");
		}
		
		
		// Example: 42 of 60 questions with a true chunk prints 42/60=70.00; with no questions it
		// is 0/0, printed as NaN.
		double recall = (double)count[0]/count[1]*100;
		System.out.println(String.format("%d/%d=%.2f",count[0], count[1], recall));
		
		IOUtils.mergeAllFiles( outpath+".split_", outpath, true);
	}
	
	
	/**
	 * A judged line counts as correct when its first field is "true" or "1". Every block, the last
	 * included, must end with an empty line, since the inner loop calls equals on readLine's
	 * result without a null check.
	 */
	public static void recall(String inpath) throws IOException{
		int total = 0;
		int correct = 0;
		
		BufferedReader inFile = IOUtils.build_UTF8_InputStream(inpath);
		String line = "";
		while((line = inFile.readLine()) != null){	
			total++;
			boolean hasCorrect = false;
			while(!(line = inFile.readLine()).equals("")) {
				String[] items = line.split("\t");
				if(items[0].equals("true") || items[0].equals("1")){
					hasCorrect = true;
				}
			}
			if(hasCorrect)correct++;
		}
		inFile.close();	
		
		double recall = (double)correct/total*100;
		System.out.println(String.format("%d/%d=%.2f",correct, total, recall));
	}
	
	/**
	 * Per question it writes the line count, entityCounter.size() and the counter of correct
	 * entity texts; correctTypes spans the whole file and is written once at the end. Only "true"
	 * counts as correct here, and, as in recall, every block needs a closing empty line.
	 */
	public static void getStatistics(String inpath, String outpath) throws IOException{
		BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outpath);
		BufferedReader inFile = IOUtils.build_UTF8_InputStream(inpath);
		String line = "";

		Counter<String> correctTypes = new Counter<String>();

		while((line = inFile.readLine()) != null){
			String QID = line;
			int num_instance = 0;
			Counter<String> entityCounter = new Counter<String>();
			Counter<String> correctEntityCounter = new Counter<String>();
			while(!(line = inFile.readLine()).equals("")) {
				String[] items = line.split("\t");
				String judgement = items[0];
				String entity = items[1];
				String entityType = items[2];
				String entityID = items[3];
				num_instance++;
					
				entityCounter.add(entity);
				
				if(judgement.equals("true")){
					correctEntityCounter.add(entity);
					correctTypes.add(entityType);
				}

			}

			outFile.write(QID + "\n");
			outFile.write("number of instances: " + num_instance + "\n");
			outFile.write("number of instance types: " + entityCounter.size() + "\n");
			outFile.write("=======correctEntityCounter======\n" + correctEntityCounter + "\n");
			outFile.write("\n");
		}



		outFile.write("correctTypes: "+ correctTypes + "\n");
		

		inFile.close();
		outFile.close();
	}

	/**
	 * Maps each QID to its correct chunks, keyed by entity text and type joined by a tab, each
	 * with the sorted ids where it occurred. False lines are dropped, but a QID without true lines
	 * still gets an empty map; a repeated QID replaces the earlier block.
	 */
	public static Map<String, Map<String, Set<String>>> readChunkFile( String inpath) throws IOException{
		Map<String, Map<String, Set<String>>> qid_chunk_aids_map = new TreeMap<String, Map<String, Set<String>>>();

		BufferedReader inFile = IOUtils.build_UTF8_InputStream(inpath);
		String line = "";

		while((line = inFile.readLine()) != null){
			String QID = line;
			Map<String, Set<String>> chunk_aids_map = new TreeMap<String, Set<String>>();

			while(!(line = inFile.readLine()).equals("")) {
				String[] items = line.split("\t");
				String judgement = items[0];
				String entity = items[1];
				String entityType = items[2];
				String entityID = items[3];
				
				if(judgement.equals("true")){
					String curChunk = entity + "\t" + entityType;
					Set<String> aids = null;
					if(chunk_aids_map.containsKey(curChunk)){
						aids = chunk_aids_map.get(curChunk);
					}else{
						aids = new TreeSet<String>();
					}
					aids.add(entityID);
					chunk_aids_map.put(curChunk, aids);
				}
			}
			qid_chunk_aids_map.put(QID, chunk_aids_map);
		}

		inFile.close();
		
		return qid_chunk_aids_map;
	}
	
	/**
	 * Keeps only header lines (field 0 text, 1 QID, 2 patterns); the empty loop body skips answer
	 * lines through the blank line. A repeated QID replaces the earlier entry.
	 */
	public static Map<String,Pair<String,String>> readQuestionsFromPassagesFile( String inpath) throws IOException{
		Map<String,Pair<String,String>> QID_text_patterns_map = new TreeMap<String,Pair<String,String>> ();
		BufferedReader inFile = IOUtils.build_UTF8_InputStream(inpath);
		String line = "";
		while((line = inFile.readLine()) != null){
			String[] items = line.split("\t");
			String questionText = items[0];
			String QID = items[1];
			String patterns = items[2];
			QID_text_patterns_map.put(QID, new Pair<String,String>(questionText,patterns));
			while((line = inFile.readLine()) != null && !line.equals("")) {};
		}
		inFile.close();
		return QID_text_patterns_map;
	}
	
	public static void generateAnalyzingFile( String passagePath, String chunkPath, String outPath) throws IOException{
		System.out.print("Reading questions ... ");
		Map<String, Pair<String,String>> QID_text_patterns_map = readQuestionsFromPassagesFile( passagePath);
		System.out.println("DONE!");
		
		System.out.print("Reading chunks ... ");
		Map<String, Map<String, Set<String>>> qid_chunk_aids_map = readChunkFile( chunkPath);
		System.out.println("DONE!");

		BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outPath);
		// Visited in sorted QID order; questions absent from the chunk file or without a correct
		// chunk are left out.
		for(String QID:QID_text_patterns_map.keySet()){
			if(!qid_chunk_aids_map.containsKey(QID))continue;
			Pair<String,String> pair = QID_text_patterns_map.get(QID);
			String questionText = pair.getFirst();
			String patterns = pair.getSecond();

			Map<String, Set<String>> chunk_aids_map = qid_chunk_aids_map.get(QID);
			if(chunk_aids_map.isEmpty())continue;

			outFile.write("====QID: "+QID+"\n");
			outFile.write("====questionText:" + "\n" + questionText + "\n");
			outFile.write("====answer patterns:" + "\n" + patterns + "\n");

			int num = 0;
			for(String chunk:chunk_aids_map.keySet()){
				Set<String> aids = chunk_aids_map.get(chunk);
				outFile.write("====chunk "+num+":" + "\n" + chunk + "\n");
				num++;
				
				// Brackets the entity span: words "a b c d" with start 1 and end 3 give "a <<< b c
				// >>> d". The check after the loop handles an end equal to the word count, e.g.
				// end 4 gives "a <<< b c d >>>".
				for(String aid:aids){
					String[] items = aid.split("-");
					String docID = items[0];
					int sentID = Integer.valueOf(items[1]);
					int start = Integer.valueOf(items[2]);
					int end = Integer.valueOf(items[3]);
					AnswerDocument doc = AnswerDocument.fetchOneDocument(docID);
					String sentence = doc.getSentence(sentID);
					String[] words = sentence.split("\\s+");
					String outString = "";
					for(int i=0;i<words.length;i++){
						if(i == start)outString += " <<<";
						if(i == end)outString += " >>>";
						outString += " " + words[i];
					}
					if(end == words.length)outString += " >>>";
					outFile.write(aid+"\n");
					outFile.write(outString.trim() + "\n");
				}
			}

			outFile.write("\n");
		}
		
		outFile.close();
	}

	/**
	 * Filled by args4j in main; -topK sets the answers kept per question.
	 */
	@Option(name="-passage", usage="passage file path.", required=true)
	public String passagePath = null;

	@Option(name="-out", usage="output path.", required=true)
	public String outPath = null;
	
	@Option(name="-topK")
	int topK = 100;

	/**
	 * On a parse error prints usage and exits with status -1.
	 */
	public static void main(String[] args) throws IOException {
		AnswerChunkGenerater cmdOptions = new AnswerChunkGenerater();
		CmdLineParser cmdParser = new CmdLineParser(cmdOptions);
		try{
			cmdParser.parseArgument(args);
		}catch(CmdLineException e){
			e.printStackTrace();
			System.out.println("---------------Generate answer chucks for each question ---------------");
			System.out.println("Usages:");
			cmdParser.printUsage(System.out);
			System.out.println("----------------------------------------------------------------------");
			System.exit(-1);
		}
		
		generateChuncksParallel(cmdOptions.passagePath, cmdOptions.outPath, cmdOptions.topK);
		
		System.out.println("DONE!");

	}

}
