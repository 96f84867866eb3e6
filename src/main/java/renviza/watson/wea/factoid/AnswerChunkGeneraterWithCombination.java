/*
 * Builds judged entity chunks per question as AnswerChunkGenerater does, but fetches documents
 * from a Lucene index and groups the judged entity lines into AnswerChunk objects before writing.
 * readPassagesFile parses the passage file, generateChuncksParallel cuts the questions into
 * per-processor batches, and each batch runs geneateChunksSerial with its own index components,
 * writing a split file that is merged at the end. Each output block is a header line (question
 * text, QID, pattern list), one line per chunk and an empty line.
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
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.lucene.index.IndexReader;
import org.apache.lucene.queryparser.classic.QueryParser;
import org.apache.lucene.search.IndexSearcher;

import renviza.datastructure.Quadruple;
import renviza.datastructure.Triple;
import renviza.threads.WorkQueue;
import renviza.util.IOUtils;
import renviza.util.NumUtils;

public class AnswerChunkGeneraterWithCombination {

	/**
	 * Same block format as AnswerChunkGenerater.readPassages, but also keeps field 0, the question
	 * text; each tuple is (QID, text, pattern list text, first topK answer ids).
	 */
	public static List<Quadruple<String,String,String,List<String>>> readPassagesFile( String inpath, int topK) throws IOException {
		List<Quadruple<String,String,String,List<String>>> questions = new ArrayList<Quadruple<String,String,String,List<String>>>();
		BufferedReader inFile = IOUtils.build_UTF8_InputStream(inpath);
		String line = "";
		while((line = inFile.readLine()) != null){
			String[] items = line.split("\t");
			String questionText = items[0];
			String QID = items[1];

			String patterns = items[2];
			List<String> passages  = new ArrayList<String>();
			int num = 0;
			while((line = inFile.readLine()) != null && !line.equals("")){
				if(num<topK){
					items = line.split("\t");
					passages.add(items[2]);
				}
				num++;
			}

			questions.add(new Quadruple<String,String,String,List<String>>(QID, questionText, patterns, passages));			
		}
		inFile.close();

		return questions;
	}

	public static void generateChuncksParallel( String passagePath, String outpath, int topK, String indexPath) throws IOException {

		List<Quadruple<String,String,String,List<String>>> questions = readPassagesFile( passagePath, topK);

		int numThreads = Runtime.getRuntime().availableProcessors();
		System.out.println("Current available processors: "+ numThreads);
		// Batches are cut exactly as in AnswerChunkGenerater.generateChuncksParallel; no recall is
		// counted here.
		int batchSize = NumUtils.upperBound((float) questions.size() / numThreads);

		final AtomicBoolean batchFailed = new AtomicBoolean(false);
		WorkQueue wq = new WorkQueue(numThreads);
		for (int i=0; i< numThreads; i++) {
			int start = i*batchSize;
			if(start >= questions.size() ){
				continue;
			}
			
			int end = start+batchSize;
			if (end > questions.size())
				end = questions.size();
			final int fend = end;
			final int curBatch = i;
			wq.execute(new Runnable() {
				@Override
				public void run() {
					List<Quadruple<String,String,String,List<String>>> curQuestions = new ArrayList<Quadruple<String,String,String,List<String>>>();
					for(int k=start;k<fend;k++){
						curQuestions.add(questions.get(k));
					}

					String curOutPath = outpath + ".split_" + curBatch;
					try {
						// An IOException here sets the flag, so the merge below is skipped and an
						// IOException is thrown instead.
						geneateChunksSerial(curQuestions,curOutPath, indexPath);
						System.out.println("Batch-" + curBatch + " End.");
					} catch ( IOException e) {
						batchFailed.set(true);
						e.printStackTrace();
					}

				}
			});
		}
		wq.finishWork();
		if (batchFailed.get()) {
			throw new IOException("One or more batches failed; split files are incomplete.");
		}


		IOUtils.mergeAllFiles( outpath+".split_", outpath, true);
	}


	public static void geneateChunksSerial( List<Quadruple<String,String,String,List<String>>> questions, String outpath, String indexPath) throws IOException {

		// Opened anew on every call, so parallel batches share no Lucene reader, searcher or
		// parser; the reader is closed after the output file.
		Triple<IndexReader,IndexSearcher,QueryParser> luceneComponents = DocumentFetcher.readDocLuceneIndex(indexPath);
		IndexReader reader = luceneComponents.getFirst();
		IndexSearcher searcher = luceneComponents.getSecond();
		QueryParser parser = luceneComponents.getThird();

		BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outpath);

		for(Quadruple<String,String,String,List<String>> curQuestion:questions){
			String QID = curQuestion.getFirst();
			String questionText = curQuestion.getSecond();
			List<String> patterns = AnswerChunkGenerater.patterns_str2list(curQuestion.getThird());
			List<String> aids = curQuestion.getFourth();
			// Collects every judged entity of the question as a tab-separated line (judgement,
			// text, type, docID-sentID-s-e), the same line AnswerChunkGenerater writes, before the
			// whole list goes to AnswerChunk.parseAllChunks.
			List<String> allChunkInstances = new ArrayList<String>();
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
				// Each answer id triggers its own index lookup, even when several ids share a
				// docID.
				AnswerDocument doc = DocumentFetcher.fetchOneDocumentFromLucene(docID, searcher, parser);
				// Uses the same span rules as AnswerChunkGenerater: sentEnd is exclusive, and
				// the offsets are word indexes on lines sentStart and sentEnd-1.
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
							if(s<curStart)continue;
							int e = entity.getSecond();
							if(e>curEnd)continue;
							String entityText = entity.getThird();
							String type = entity.getFourth();
							boolean judgement = AnswerChunkGenerater.judgeChunkWithPatterns( entityText, patterns);

							String entityID = docID +"-"+ sentID + "-" + s +"-"+ e; 
							allChunkInstances.add(judgement + "\t" + entityText + "\t" + type + "\t" + entityID);
						}
					}
				}

			}

			List<AnswerChunk> allChunks = AnswerChunk.parseAllChunks(allChunkInstances);

			// patterns is written with List.toString, e.g. "[(a), (b)]", the bracketed ",
			// "-separated form that patterns_str2list parses back.
			outFile.write(questionText + "\t" + QID + "\t" + patterns + "\n");
			for(AnswerChunk chunk:allChunks){
				// Chunks are rendered with the same Lucene components, so the reader must still be
				// open at this point.
				outFile.write(chunk.toString(luceneComponents) + "\n");
			}
			outFile.write("\n");
		}

		outFile.close();
		reader.close();
	}

	@Option(name="-passage", usage="passage file path.", required=true)
	public String passagePath = null;

	@Option(name="-out", usage="output path.", required=true)
	public String outPath = null;
	
	@Option(name="-topK")
	int topK = 100;
	
	/**
	 * The index path each batch opens; the other options behave as in AnswerChunkGenerater.
	 */
	@Option(name="-index", usage="path for the index file.", required=true)
	public String indexPath = null;

	public static void main(String[] args) throws IOException {
		AnswerChunkGeneraterWithCombination cmdOptions = new AnswerChunkGeneraterWithCombination();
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
		
		generateChuncksParallel(cmdOptions.passagePath, cmdOptions.outPath, cmdOptions.topK, cmdOptions.indexPath);
			
		System.out.println("DONE!");
	}

}
