/*
 * Builds evidence records for candidate answers. Candidate lines are grouped by question ID in a
 * file of blank-line-separated blocks, and lines for the same answer string are merged into
 * AnswerChunk objects that collect types and document/sentence/word-span positions. Each chunk is
 * then written as one line: its documents are fetched, its spans are wrapped in <<< >>> markers,
 * the sentences are joined, and the marked answer is swapped for its type tokens. The parallel
 * driver reads the questions and the raw chunk blocks and hands contiguous slices to worker
 * threads. Each worker opens the Lucene index and writes a split file, and the splits are merged
 * only after no worker reported a failure.
 */
package renviza.watson.wea.factoid;

import org.kohsuke.args4j.CmdLineException;
import org.kohsuke.args4j.CmdLineParser;
import org.kohsuke.args4j.Option;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.lucene.index.IndexReader;
import org.apache.lucene.queryparser.classic.QueryParser;
import org.apache.lucene.search.IndexSearcher;

import renviza.datastructure.Pair;
import renviza.datastructure.Triple;
import renviza.threads.WorkQueue;
import renviza.util.IOUtils;
import renviza.util.NumUtils;

public class AnswerChunk implements Serializable,Comparable<AnswerChunk>{

	private static final long serialVersionUID = 1L;

	/**
	 * the surface string of this chunk
	 */
	String chunkText;
	
	/**
	 * the types recognized for the chunkText
	 */
	Set<String> chunkTypes;
	
	
	/**
	 * the positions
	 */
	Map<String,Map<Integer,Pair<List<Integer>,List<Integer>>>> positions;
	
	
	/**
	 * if this this chunk is correct answer?
	 */
	boolean correct;
	
	/**
	 * No-argument constructor, used by main to hold the parsed command-line options; chunkTypes
	 * and positions stay null until the add methods run.
	 */
	public AnswerChunk(){}
	
	public AnswerChunk(String chunkText, boolean correct){
		this.chunkText = chunkText;
		this.correct = correct;
	}
	
	public String getChunkText() {
		return chunkText;
	}

	public void setChunkText(String chunkText) {
		this.chunkText = chunkText;
	}

	public Set<String> getChunkTypes() {
		return chunkTypes;
	}

	public void setChunkTypes(Set<String> chunkTypes) {
		this.chunkTypes = chunkTypes;
	}

	/**
	 * Splits the text on runs of whitespace and adds each token to a TreeSet created on first use,
	 * so a repeated type is stored once and types iterate in sorted order; for example "PERSON ORG
	 * PERSON" yields {ORG, PERSON}.
	 */
	public void addChunkTypes(String text){
		String [] types = text.split("\\s+");
		if(this.chunkTypes == null){
			this.chunkTypes = new TreeSet<>();
		}
		for(String type:types){
			this.chunkTypes.add(type);
		}
	}
	
	/**
	 * add one position
	 * @param text DocID-SentID-startIdx-endIdx
	 */
	public void addPosition(String text){
		if(this.positions == null ){
			this.positions = new TreeMap<>();
		}
		
		// The text is split on '-', so the docID itself must not contain '-' and the last three
		// fields must be integers. For example "D12-3-5-7" appends start 5 and end 7 to the span
		// lists of sentence 3 of document D12. Starts and ends are parallel lists, and adding the
		// same position twice stores it twice.
		String [] items = text.split("-");
		String docID = items[0];
		int sentID = Integer.valueOf(items[1]);
		int start = Integer.valueOf(items[2]);
		int end = Integer.valueOf(items[3]);
		
		Map<Integer,Pair<List<Integer>,List<Integer>>> sentID_spans_map = null;
		if(this.positions.containsKey(docID)){
			sentID_spans_map = this.positions.get(docID);
		}else{
			sentID_spans_map = new TreeMap<>();
		}
		
		Pair<List<Integer>,List<Integer>> spans = null;
		if(sentID_spans_map.containsKey(sentID)){
			spans = sentID_spans_map.get(sentID);
		}else{
			spans = new Pair<>(new ArrayList<Integer>(), new ArrayList<Integer>());
		}
		
		List<Integer> starts = spans.getFirst();
		List<Integer> ends = spans.getSecond();
		
		starts.add(start);
		ends.add(end);
		
		// Putting the maps back matters only for newly created ones; for existing entries it
		// re-stores the same objects.
		sentID_spans_map.put(sentID, spans);
		
		this.positions.put(docID, sentID_spans_map);
	}
	

	
	public boolean isCorrect() {
		return correct;
	}

	public void setCorrect(boolean correct) {
		this.correct = correct;
	}

	
	
	@Override
	public int compareTo(AnswerChunk o) {
		// Orders chunks by their text alone, so two chunks with equal text compare as equal
		// whatever their types, positions or correctness.
		return this.chunkText.compareTo(o.chunkText);
	}


	/**
	 * convert this object to string to be saved into file.
	 */
	public String toString(Triple<IndexReader,IndexSearcher,QueryParser> luceneComponents) throws IOException{
		// Only the searcher and parser are used; the caller owns the reader and closes it. Each
		// (document, sentence) pair yields one marked sentence, in docID then sentID order because
		// both maps are TreeMaps.
		IndexSearcher searcher  = luceneComponents.getSecond();
		QueryParser parser = luceneComponents.getThird();
		

		// extract the all sentences this chunk appears
		String evidenceString = null;
		
		for(String docID:this.positions.keySet()){
			
			AnswerDocument doc = DocumentFetcher.fetchOneDocumentFromLucene(docID, searcher,parser);
			
			Map<Integer,Pair<List<Integer>,List<Integer>>> sentID_spans = this.positions.get(docID);
			for(int sentID:sentID_spans.keySet()){
				Pair<List<Integer>,List<Integer>> spans = sentID_spans.get(sentID);
				
				List<Integer> starts = spans.getFirst();
				List<Integer> ends = spans.getSecond();
				
				String sentence = doc.getSentence(sentID);
				// Span indexes count words of this whitespace-split sentence, so they must have
				// been produced over the same tokenization.
				String [] words = sentence.split("\\s+");
				
				String curString = "";
				// A marker goes before word i. With words "a b c d", start 1 and end 3, this gives
				// "a <<< b c >>> d", so the end index acts as exclusive. An end equal to the word
				// count puts the marker after the last word.
				for(int i=0; i<words.length;i++){
					if(starts.contains(i)){
						curString+=" <<<";
					}
					if(ends.contains(i)){
						curString+=" >>>";
					}
					curString+=" " + words[i];
				}
				if(ends.contains(words.length)){
					curString+=" >>>";
				}
				curString = curString.trim();
				
				if(evidenceString == null){
					evidenceString = curString;
				}else{
					evidenceString+=" || || || "+curString;
				}
			}
		}
		

		
		// Types become space-separated tokens prefixed with t_, in the set's sorted order; for
		// example {ORG, PERSON} gives "t_ORG t_PERSON".
		String typeString = "";
		
		for(String type: this.chunkTypes){
			typeString+= " t_"+type;
		}
		// The replacement below matches only a span whose marked words equal the lowercased chunk
		// text exactly; spans that differ in case or spacing keep their markers. For chunk "Paris"
		// with types {CITY}, "in <<< paris >>> today" becomes "in t_CITY today".
		typeString = typeString.trim();
		
		// replace the answer chunk to its types in the evidence string.
		evidenceString = evidenceString.replace("<<< "+chunkText.toLowerCase()+" >>>", typeString);
		
		
		// all the items
		String polarity = "0";
		if(correct){
			polarity = "1";
		}
		// The fields are tab-separated: polarity 1 or 0, the evidence, the original chunk text,
		// and the type set in its own toString form, such as [ORG, PERSON].
		return polarity+"\t"+evidenceString+"\t"+chunkText+"\t"+this.chunkTypes;

	}
	
	
	/**
	 * Renders the same line as the Lucene variant, but it fetches documents through
	 * AnswerDocument.fetchOneDocument and matches the chunk text without lowercasing it. A marked
	 * span therefore collapses to its types only when its case matches.
	 */
	@Override
	public String toString() {
		
		// extract the all sentences this chunk appears
		String evidenceString = null;

		for(String docID:this.positions.keySet()){
			
			AnswerDocument doc = AnswerDocument.fetchOneDocument(docID);
			
			Map<Integer,Pair<List<Integer>,List<Integer>>> sentID_spans = this.positions.get(docID);
			for(int sentID:sentID_spans.keySet()){
				Pair<List<Integer>,List<Integer>> spans = sentID_spans.get(sentID);
				
				List<Integer> starts = spans.getFirst();
				List<Integer> ends = spans.getSecond();
				
				String sentence = doc.getSentence(sentID);
				String [] words = sentence.split("\\s+");
				
				String curString = "";
				for(int i=0; i<words.length;i++){
					if(starts.contains(i)){
						curString+=" <<<";
					}
					if(ends.contains(i)){
						curString+=" >>>";
					}
					curString+=" " + words[i];
				}
				if(ends.contains(words.length)){
					curString+=" >>>";
				}
				curString = curString.trim();
				
				if(evidenceString == null){
					evidenceString = curString;
				}else{
					evidenceString+=" || || || "+curString;
				}
			}
		}
		
		
		
		String typeString = "";
		
		for(String type: this.chunkTypes){
			typeString+= " t_"+type;
		}
		typeString = typeString.trim();
		
		// replace the answer chunk to its types in the evidence string.
		evidenceString = evidenceString.replace("<<< "+chunkText+" >>>", typeString);
		
		
		// all the items
		String polarity = "0";
		if(correct){
			polarity = "1";
		}
		return polarity+"\t"+evidenceString+"\t"+chunkText+"\t"+this.chunkTypes;

	}
	
	/**
	 * Each line needs at least four tab-separated fields: judgement, entity text, space-separated
	 * types and a position string for addPosition. Lines with the same entity text merge into one
	 * chunk that gathers all their types and positions. The correct flag comes only from the first
	 * line seen for that entity, and only the exact judgement "true" sets it. The result is sorted
	 * by entity text because the map is a TreeMap.
	 */
	public static List<AnswerChunk> parseAllChunks(List<String> lines){
		Map<String,AnswerChunk> chunk_map = new TreeMap<>();
		
		for(String line:lines){
			
			String [] items = line.split("\t");
			
			String judgement = items[0];
			String entity = items[1];
			String entityType = items[2];
			String entityID = items[3];
			
			boolean correct = false;
			if(judgement.equals("true")){
				correct = true;
			}
			
			AnswerChunk curChunk =null;
			if(chunk_map.containsKey(entity)){
				curChunk = chunk_map.get(entity);
			}else{
				curChunk = new AnswerChunk(entity, correct);
			}
			curChunk.addChunkTypes(entityType);
			curChunk.addPosition(entityID);
			
			
			chunk_map.put(entity, curChunk);
		}
		
		List<AnswerChunk> allChunks = new ArrayList<>(chunk_map.values());
		return allChunks;
		
	}
	
	/**
	 * Input is blocks made of one QID line followed by chunk lines, up to a blank line or end of
	 * file. A second blank line in a row is read as a QID with no chunks, and a later block with a
	 * QID already seen replaces the earlier one.
	 */
	public static Map<String, List<AnswerChunk>> readAllChunks(String inpath) throws IOException{
		Map<String, List<AnswerChunk>> QID_Chunks_map = new TreeMap<>();
		
		BufferedReader inFile = IOUtils.build_UTF8_InputStream(inpath);
		try {
		String line = "";
	    while((line = inFile.readLine())!=null){
	    	String QID = line;

	    	List<String> lines = new ArrayList<>();
	    	while((line = inFile.readLine())!=null && !line.equals("")){
	    		lines.add(line);
	    	}
	    	
	    	// parse chunks in one QID and get rid of the duplicate elements.
	    	List<AnswerChunk> allChunks = parseAllChunks(lines);
	    	
	    	QID_Chunks_map.put(QID, allChunks);
	    }
		
		} finally {
	    inFile.close();
		}
		return QID_Chunks_map;
	}
	
	
	/**
	 * Reads the same block layout as readAllChunks but keeps each block's raw lines in file order,
	 * duplicates included, so parsing can happen later inside worker threads.
	 */
	public static List<Pair<String, List<String>>> readChunkFile(String inpath) throws IOException{
		List<Pair<String, List<String>>> QID_lines = new ArrayList<>();
		
		BufferedReader inFile = IOUtils.build_UTF8_InputStream(inpath);
		String line = "";
	    while((line = inFile.readLine())!=null){
	    	String QID = line;

	    	List<String> lines = new ArrayList<>();
	    	while((line = inFile.readLine())!=null && !line.equals("")){
	    		lines.add(line);
	    	}
	    	
	    	QID_lines.add(new Pair<>(QID,lines));
	    }
		
	    inFile.close();
		return QID_lines;
	}
	
	 
	
	/**
	 * Each block is written as a header line of questionText TAB QID TAB patterns, then one
	 * rendered line per chunk, then a blank line; AnswerChunkClipper reads this layout back. Every
	 * QID must have an entry in the question map. The writer is closed before the index reader,
	 * and the reader is closed even when writing fails.
	 */
	public static void generateAnswerChunkFileSerial(List<Pair<String, List<String>>> curQIDLines, final Map<String,Pair<String,String>> QID_text_patterns_map,
			String outPath, String indexPath) throws IOException{
		Triple<IndexReader, IndexSearcher, QueryParser> luceneComponents = DocumentFetcher.readDocLuceneIndex(indexPath);
		IndexReader reader = luceneComponents.getFirst();
		try {
		
		BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outPath);
		try {
		for(Pair<String,List<String>> pair:curQIDLines){
			String QID = pair.getFirst();
			List<String> lines = pair.getSecond();
			Pair<String, String> qPair = QID_text_patterns_map.get(QID);
			
			String questionText = qPair.getFirst();
			String patterns = qPair.getSecond();
			
			
			// parse chunks in one QID and get rid of the duplicate elements.
	    	List<AnswerChunk> allChunks = parseAllChunks(lines);
			
			outFile.write(questionText+"\t"+QID+"\t"+patterns+"\n");
	    	for(AnswerChunk chunk:allChunks){
	    		outFile.write(chunk.toString(luceneComponents)+"\n");
	    	}
	    	outFile.write("\n");
	    	
		}
		} finally {
		outFile.close();
		}
		} finally {
		reader.close();
		}
	}
	
	
	/**
	 * Splits the QID blocks into contiguous batches, at most one per available processor, and
	 * writes each batch to outPath followed by ".split_" and the batch number.
	 */
	public static void generateAnswerChunkFileParallel(String passagePath,String chunkPath,final String outPath,final String indexPath) throws IOException{
		
		
		// first read all questions text and question patterns
		System.out.print("Reading questions ... ");
		Map<String,Pair<String, String>> QID_text_patterns_map = AnswerChunkGenerater.readQuestionsFromPassagesFile(passagePath);
		System.out.println("DONE!");
		
		// then read the chunk file
		System.out.print("Reading chunk file ... ");
		List<Pair<String, List<String>>> QID_lines = readChunkFile(chunkPath);
		System.out.println("DONE!");
		
		// set the parallel thread
		int numThreads = Runtime.getRuntime().availableProcessors();
		System.out.println("Current available processors: "+numThreads);
		
		// generate the chunk file.
		final int batchSize = NumUtils.upperBound((float)QID_lines.size()/numThreads);
		// Workers report failure only through this flag, because an IOException caught inside
		// run() cannot reach this thread.
		final AtomicBoolean batchFailed = new AtomicBoolean(false);
		WorkQueue wq = new WorkQueue(numThreads);
		for(int i=0; i<numThreads; i++){
			
			final int start = i * batchSize;
			if(start >= QID_lines.size()){
				break;
			}
			
			int end = start + batchSize;
			if (end > QID_lines.size()){
				end = QID_lines.size();
			}
			
			final int fend = end;
			final int curBatch = i;
			
			wq.execute(new Runnable() {
				@Override
				public void run() {
					List<Pair<String,List<String>>> curQIDLines = new ArrayList<>(); 
					for(int k = start; k<fend; k++){
						curQIDLines.add(QID_lines.get(k));
					}
					String curOutPath = outPath+".split_"+curBatch;
					try {
						generateAnswerChunkFileSerial(curQIDLines, QID_text_patterns_map, curOutPath, indexPath);
						System.out.println("Batch-"+curBatch+" End.");
					} catch (IOException e) {
						batchFailed.set(true);
						e.printStackTrace();
					}
				}
			});
		}
		wq.finishWork();
		// The flag is checked after finishWork and before merging, so a failed batch raises an
		// IOException instead of merging its split file.
		if (batchFailed.get()) {
			throw new IOException("One or more batches failed; split files are incomplete.");
		}
		
		// merge all sub-file into one.
		IOUtils.mergeAllFiles(outPath+".split_", outPath, true);
	}
	
	
	 
	/**
	 * Options are public fields filled by args4j, and all four are required.
	 */
	@Option(name = "-passage", usage = "passage file path.", required = true)
	public String passagePath = null;
	 
	@Option(name = "-chunk", usage = "chunk file path.", required = true)
	public String chunkPath = null;
	
	@Option(name = "-out", usage = "output path.", required = true)
	public String outPath = null;
	
	@Option(name = "-index", usage = "path for the index file.", required = true)
	public String indexPath = null;
	
	/**
	 * A parse error prints the stack trace and usage, then exits with status -1 before any file is
	 * read.
	 */
	public static void main(String [] args) throws IOException{
		AnswerChunk cmdOptions = new AnswerChunk();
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
		
		// call the main function to do it
		generateAnswerChunkFileParallel(cmdOptions.passagePath, cmdOptions.chunkPath, cmdOptions.outPath, cmdOptions.indexPath);
		System.out.println("DONE!");
		
	}
	
}
