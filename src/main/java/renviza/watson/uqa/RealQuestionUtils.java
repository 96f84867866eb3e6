/*
 * Turns plain-text question lists into entity-annotated JSON and then attaches retrieved passages,
 * as separate batch steps linked through files. processQuestions runs each question through a
 * CoreNLP pipeline via processQuestion, which tags named entities and uses collectAllEntities to
 * group the tags into token spans, dropping questions without an entity.
 * searchSentencesForQuestions reads such JSON lines and, in parallel, builds a Lucene query per
 * question in searchForOneQuestion from its entities and cleaned words. It then writes out the
 * questions that got passages. The remaining methods sample raw questions, histogram entity
 * counts, or try the pipeline on one sentence.
 */
package renviza.watson.uqa;

import edu.stanford.nlp.ling.CoreAnnotations;
import edu.stanford.nlp.ling.CoreLabel;
import edu.stanford.nlp.pipeline.Annotation;
import edu.stanford.nlp.pipeline.StanfordCoreNLP;
import edu.stanford.nlp.util.CoreMap;
import edu.stanford.nlp.util.PropertiesUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.core.WhitespaceAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.queryparser.classic.QueryParser;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

import renviza.datastructure.Counter;
import renviza.threads.WorkQueue;
import renviza.util.IOUtils;
import renviza.util.NumUtils;

public class RealQuestionUtils
{

	/**
	 * Writes the question of the first line in each run of consecutive lines sharing the same
	 * second tab field, minus the first two characters of the question field, and stops after
	 * 2,000,000 questions; a cluster value that reappears after a different one is written again.
	 */
	public static void sampleRealQuestions()
		throws IOException
	{
		String inpath = "/nls/p/1172/ws2/qa/search/UQA/real_questions/questions.txt";
		String outpath = "/nls/p/1172/ws2/qa/search/UQA/real_questions/questions.1M";
		BufferedReader inFile = IOUtils.build_UTF8_InputStream(inpath);
		BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outpath);
		
		String clusterNum = "";
		String line = "";
		int num = 0;
		while ((line = inFile.readLine()) != null)
		{
			String[] items = line.split("\t");
			String curClusterNum = items[1];
			System.out.println(curClusterNum);
			if (curClusterNum.equals(clusterNum))
				continue;
			clusterNum = curClusterNum;
			String question = items[0].substring(2);
			outFile.write(question + "\n");
			num++;
			if (num >= 2000000)
				break;
		}
		
		inFile.close();
		outFile.close();
		
		
	}
	
	
	/**
	 * Groups per-token NER labels into maximal runs of one non-"O" label, returned as
	 * "start-end-label" with inclusive token indices. For [O, PERSON, PERSON, O, LOCATION] a run
	 * opens at 1 and closes at 2 when O appears; another opens at 4 and is closed after the loop,
	 * giving "1-2-PERSON" and "4-4-LOCATION". Two adjacent entities with the same label merge into
	 * one span; an empty list gives an empty result.
	 */
	public static List<String> collectAllEntities(List<String> NERs)
	{

		String prev_label = "O";
		int cur_start = -1;

		List<Integer> chunk_starts = new ArrayList<Integer>();
		List<Integer> chunk_ends = new ArrayList<Integer>();
		
		for (int i = 0; i < NERs.size(); i++)
		{
			String cur_label = NERs.get(i);
			if (!cur_label.equals(prev_label))
			{
				// Any label change ends the open run at the previous token, whether the new label
				// is "O" or another entity type.
				if (cur_start != -1)
				{
					chunk_starts.add(cur_start);
					chunk_ends.add(i - 1);
					cur_start = -1;
				}
				if (!cur_label.equals("O"))
					cur_start = i;
			}
			prev_label = cur_label;
		}
		// A run still open after the loop extends to the last token.
		if (cur_start != -1)
		{
			chunk_starts.add(cur_start);
			chunk_ends.add(NERs.size() - 1);			
		}
		List<String> spans = new ArrayList<String>();
		for (int i = 0; i < chunk_starts.size(); i++)
		{
			String curLabel = NERs.get(chunk_starts.get(i));
			int start = chunk_starts.get(i);
			int end = chunk_ends.get(i);
			spans.add(start + "-" + end + "-" + curLabel);
		}
		return spans;
		
	}
	

	/**
	 * Returns the tokens joined by single spaces under "question1" and one object per entity span
	 * under "q_entities", or null when no entity is found; a null pipeline is replaced by a new
	 * one for this call only.
	 */
	public static JSONObject processQuestion(String question, StanfordCoreNLP pipeline)
	{
		if (pipeline == null)
		{
			pipeline = new StanfordCoreNLP(PropertiesUtils.asProperties(
					  "annotators", "tokenize, ssplit, pos, lemma, ner",
					  "tokenize.language", "en"));
		}
		 Annotation document = new Annotation(question);
		 pipeline.annotate(document);
		 List<CoreMap> sentences = document.get(CoreAnnotations.SentencesAnnotation.class);
		 List<String> words = new ArrayList<String>();
		 List<String> POSs = new ArrayList<String>();
		 List<String> NERs = new ArrayList<String>();
		 List<String> positions = new ArrayList<String>();
		 List<String> allSpans = new ArrayList<String>();
		 // Token indices keep counting across sentences, so span indices from collectAllEntities
		 // point into the flat words list.
		 int wordID = 0;
		 for (CoreMap sentence: sentences)
		 {
		    for (CoreLabel token: sentence.get(CoreAnnotations.TokensAnnotation.class))
		    {
		    		String word = token.get(CoreAnnotations.TextAnnotation.class);
		    		String pos = token.get(CoreAnnotations.PartOfSpeechAnnotation.class);
		    		String ne = token.get(CoreAnnotations.NamedEntityTagAnnotation.class);
		    		int start = token.beginPosition();
		    		int end = token.endPosition();
		    		words.add(word);
		    		POSs.add(pos);
		    		NERs.add(ne);
		    		positions.add(wordID + "-" + start + "-" + end);
		    		wordID++;
		    }		    
		 } 
		 allSpans = RealQuestionUtils.collectAllEntities(NERs);
		 
		 JSONObject instance = new JSONObject();
		 instance.put("question1", String.join(" ", words));
		 List<JSONObject> entities = new ArrayList<JSONObject>();
		 for (String entitySpan: allSpans)
		 {
			 JSONObject jsonEntity = new JSONObject();
			 String[] items = entitySpan.split("-");
			 int start = Integer.valueOf(items[0]);
			 int end = Integer.valueOf(items[1]);
			 String etype = items[2];
			 String entity = "";
			 for (int i = start; i <= end; i++)
			 {
				 entity += " " + words.get(i);
			 }
			 jsonEntity.put("start", start);
			 jsonEntity.put("end", end);
			 jsonEntity.put("entity", entity.trim());
			 jsonEntity.put("etype", etype);
			 entities.add(jsonEntity);
		 }
		 if (entities.size() <= 0)
			 return null;
		 instance.put("q_entities", entities);
		 return instance;
				 
	}
	
	
	/**
	 * Reads tab-separated lines of ID, question and answer, and writes one JSON line per question
	 * with at least one entity, adding "ID" and "answer"; one pipeline serves every line.
	 */
	public static void processQuestions() throws IOException
	{
		String inpath = "/nls/p/1172/ws2/qa/search/UQA/real_questions/train.only_question";
		String outpath = "/nls/p/1172/ws2/qa/search/UQA/real_questions/train.only_question.json";
		StanfordCoreNLP pipeline = new StanfordCoreNLP(PropertiesUtils.asProperties(
				  "annotators", "tokenize, ssplit, pos, lemma, ner",
				  "tokenize.language", "en"));
		BufferedReader inFile = IOUtils.build_UTF8_InputStream(inpath);
		BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outpath);


		String line = "";
		while ((line = inFile.readLine()) != null)
		{
			String[] items = line.split("\t");
			String QID = items[0];
			System.out.println(QID);
			String questionText = items[1];
			JSONObject instance = RealQuestionUtils.processQuestion(questionText, pipeline);
			 if (instance == null) 
				 continue;
			 instance.put("ID", QID);
			 instance.put("answer", items[2]);
			 outFile.write(instance.toJSONString() + "\n");
		}
		
		inFile.close();
		outFile.close();
		
	}
	
	/**
	 * Prints a histogram of entity counts per JSON line; lines that fail to parse are reported and
	 * skipped.
	 */
	public static void countNumberOfEntities() throws IOException
	{
		
		String inpath = "/nls/p/1172/ws2/qa/search/UQA/real_questions/train.only_question.json";
		BufferedReader inFile = IOUtils.build_UTF8_InputStream(inpath);
		JSONParser json_parser = new JSONParser();
		String line = "";
		Counter<Integer> counter = new Counter<Integer>();
		while((line = inFile.readLine()) != null)
		{
			try {
				JSONObject instance = (JSONObject) json_parser.parse(line);
				String question1 = (String) instance.get("question1");
				List<JSONObject> entities = (List<JSONObject>) instance.get("q_entities");
				System.out.println(entities.size());
				counter.add(entities.size());
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		inFile.close();
		System.out.println(counter);
		
	}
	
	public static Set<String> ignoreWords = new HashSet<String>(Arrays.asList("what", "when", "why", "who", "how", "which", "where", "whom", "?"));
	/**
	 * Lowercases, splits on whitespace and drops ignored words: "Who wrote Hamlet ?" gives "wrote
	 * hamlet", but "Hamlet?" stays "hamlet?" since only whole tokens are matched.
	 */
	public static String cleanQuery(String query)
	{
		query = query.toLowerCase();
		List<String> keptWords = new ArrayList<String>();
		for (String word: query.split("\\s+"))
		{
			if (ignoreWords.contains(word))
				continue;
			keptWords.add(word);
		}
		return String.join(" ", keptWords);
	}
	
	/**
	 * Stores up to n hits under "passage_candidates", keeping only the first hit per distinct
	 * text, and returns the same instance it was given. It expects at least one entity, which
	 * processQuestion's output always has.
	 */
	public static JSONObject searchForOneQuestion(JSONObject instance, int n, IndexSearcher searcher, QueryParser parser)
		throws IOException, org.apache.lucene.queryparser.classic.ParseException
	{
		String question1 = (String) instance.get("question1");
		List<JSONObject> entities = (List<JSONObject>) instance.get("q_entities");
		String queryCommand = null;
		// With entities "Paris" and "Eiffel Tower" the entity group becomes "paris" OR "eiffel
		// tower", each a quoted phrase.
		for (JSONObject entity: entities)
		{
			String targetEntity = (String) entity.get("entity");
			if (queryCommand == null)
			{
				queryCommand = String.format("\"%s\"", QueryParser.escape(targetEntity.toLowerCase()));
			}
			else
				queryCommand += " OR " + String.format("\"%s\"", QueryParser.escape(targetEntity.toLowerCase()));
		}
		// The escaped question words form the second group as plain terms joined by QueryParser's
		// default OR, so a hit needs one entity phrase and at least one question word. Lowercasing
		// matters because WhitespaceAnalyzer leaves case as written.
		queryCommand = "(" + queryCommand + ") AND (" + QueryParser.escape(cleanQuery(question1)) + " )";
		
		Query query = parser.parse(queryCommand);
	    TopDocs results = searcher.search(query, n);
	    ScoreDoc[] hits = results.scoreDocs;
	    int start = 0;
	    int end = Math.min(n, hits.length);
	    List<JSONObject> candidates = new ArrayList<JSONObject>();
	    List<String> removeDuplicates = new ArrayList<String>();
	    for (int i = start; i < end; i++) 
	    {
	    		Document doc = searcher.doc(hits[i].doc);
	    		String text = doc.get("text");
	    		if (removeDuplicates.contains(text))
	    			continue;
	    		removeDuplicates.add(text);
	    		JSONObject candidate = new JSONObject();
	    		candidate.put("text", text);
	    		candidates.add(candidate);
	    }
	    instance.put("passage_candidates", candidates);
	    return instance;
	}
	
	
	/**
	 * Loads every question into memory, searches them in parallel and writes only those with at
	 * least one passage.
	 */
	public static void searchSentencesForQuestions()
		throws IOException
	{
		String inpath = "/nls/p/1172/ws2/qa/search/UQA/coreNLP/train.json";
		String outpath = "/nls/p/1172/ws2/qa/search/UQA/coreNLP/train.with_passages.json";
		String indexPath = "/nls/p/1172/ws2/qa/luceneIndex/en_giga_wiki/index";
		int n = 100;


		BufferedReader inFile = IOUtils.build_UTF8_InputStream(inpath);

		JSONParser json_parser = new JSONParser();
		
		String line = "";
		List<JSONObject> allQuestions = new ArrayList<JSONObject>();
		while((line=inFile.readLine()) != null)
		{
			try {
				JSONObject instance = (JSONObject) json_parser.parse(line);
				allQuestions.add(instance);
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		inFile.close();
		
		
		
		int NumDocs = allQuestions.size();
		int numThreads = Runtime.getRuntime().availableProcessors(); 
		if (numThreads > NumDocs)
			numThreads = NumDocs;
		System.out.println("Current available processors: " + numThreads);
		// Questions are cut into contiguous batches: if batchSize is 3 for 10 questions, tasks
		// cover 0–3, 3–6, 6–9 and 9–10, the last clipped to NumDocs, and a thread whose start lies
		// past the end gets no task.
		int batchSize = NumUtils.upperBound((float)NumDocs / (float)numThreads);
		
		
		WorkQueue wq = new WorkQueue(numThreads);
		for (int i = 0; i < numThreads; i++)
		{
			int start = i * batchSize;
			if (start < NumDocs)
			{
				int end = start + batchSize;
				if (end > NumDocs)
					end = NumDocs;
				final int fend = end;
					
				// Each task opens its own reader, searcher and parser and updates its own index
				// range of the shared question objects in place.
				wq.execute(new Runnable(){
					@Override
					public void run()
					{
						try {
							String field = "text";
						    Directory directory = FSDirectory.open(Paths.get(indexPath));
						    IndexReader reader = DirectoryReader.open(directory);
						    IndexSearcher searcher = new IndexSearcher(reader);
						    Analyzer analyzer = new WhitespaceAnalyzer();
						    QueryParser parser = new QueryParser(field, analyzer);
						    for (int j = start; j < fend; j++)
						    {
							    	JSONObject curQuestion = allQuestions.get(j);
							    	try {
									// A question whose query fails to parse gets no
									// "passage_candidates" and is left out of the output.
									curQuestion = searchForOneQuestion(curQuestion, n, searcher, parser);
								} catch (org.apache.lucene.queryparser.classic.ParseException e) {
									
									e.printStackTrace();
								}	
						    }
						    reader.close();
						    directory.close();
							
						} catch (IOException e) {
							
							e.printStackTrace();
						}		
						
						
					}
				});
			
				
			}
		}
		// allQuestions is read for output only after finishWork returns.
		wq.finishWork();


		
		BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outpath);

		for (JSONObject instance: allQuestions)
		{
			List<JSONObject> candidates = (List<JSONObject>) instance.get("passage_candidates");
			if (candidates == null || candidates.size() == 0)
				continue;
			outFile.write(instance.toJSONString() + "\n");
		}

		
		outFile.close();

		
	}
	
	
	
	/**
	 * Runs the pipeline on one fixed sentence and prints the JSON.
	 */
	public static void testCoreNLP()
	{
		StanfordCoreNLP pipeline = new StanfordCoreNLP(PropertiesUtils.asProperties(
				  "annotators", "tokenize, ssplit, pos, lemma, ner",
				  "tokenize.language", "en"));
		String questionText = "This is composed of nationally elected members : Officers , plus eight women and eight men ; together with delegates from the branches .";
		JSONObject instance = RealQuestionUtils.processQuestion(questionText, pipeline);
		System.out.println(instance.toJSONString());
		
	}
	

	/**
	 * Runs only the passage-search step.
	 */
	public static void main(String[] args) throws IOException {
		searchSentencesForQuestions();
		System.out.println("DONE");
	}

}
