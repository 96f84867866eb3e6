package renviza.watson.uqa;

import org.kohsuke.args4j.CmdLineException;
import org.kohsuke.args4j.CmdLineParser;
import org.kohsuke.args4j.Option;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

import renviza.datastructure.Quadruple;
import renviza.threads.WorkQueue;
import renviza.util.IOUtils;
import renviza.util.NumUtils;

public class QADatasetConstruction {
	
	public static Set<String> pronouns = new HashSet<>(Arrays.asList("he", "she", "they", "his", "him", "her", "who"));
	
	public static final Map<String, String> entityTypeToQuestionWordsMap = new HashMap<String, String>() {{ 
		put("CARDINAL", "how many"); 
		put("PERCENT", "how many");					
		put("DURATION", "how long");					
		put("ORDINAL", "which");
		put("GPE", "where"); 
		put("ORGANIZATION", "where"); 
		put("LOCATION", "where"); 
		put("PEOPLE", "who");     
		put("PERSON", "who"); 
		put("DATE", "when");     
		put("VEHICLE", "what");
		put("EVENT_SPORTS", "what"); 
		put("PRODUCT", "what");					
	}};
	
	public static List<Integer> sentPositions = new ArrayList<Integer>() {{
		add(0);
		add(1);
		add(2);
		add(3);
		add(4);
	}};
	
	
	/**
	 * A sentence qualifies only with at least two entities of a mapped type, no mention that is
	 * itself one of the pronouns, and at least 15 tokens.
	 */
	public static boolean filterSentence(SIREDocument doc, int sentID) {
		List<Quadruple<Integer, Integer, String, String>> curEntities = doc.getEntities(sentID);
		
		// for each sentence, at least 2 entities 
		if(curEntities == null || curEntities.size() < 2)
			return false;
	
		// keep only entities with a known question word, at least 2 of them must remain
		curEntities = filterEntities(curEntities);
		// Counted again after filtering, because unmapped types are dropped. sampleOneInstance
		// relies on this check, so its filtered list is never empty.
		if(curEntities.size() < 2)
			return false;
		
		// not allowed, some entity is a pronoun
		for(Quadruple<Integer, Integer, String, String> entity : curEntities) {
			// The whole mention text is matched, lowercased. "He" is rejected, but a longer
			// mention that merely contains a pronoun is kept.
			if(pronouns.contains(entity.getThird().toLowerCase())) {
				return false;
			}
		}
		
		List<String> toks = doc.getSentence(sentID);
		int sentLength = toks.size();
		if(sentLength < 15)
			return false;
		
		return true;
	}
	
	
	
	
	/**
	 * Retain entities whose type is contained in the current map (of entity-type mapping to questions)
	 */
	public static List<Quadruple<Integer, Integer, String, String>> filterEntities(List<Quadruple<Integer, Integer, String, String>> entities) {
		List<Quadruple<Integer, Integer, String, String>> newEntities = new ArrayList<>();
		for(Quadruple<Integer, Integer, String, String> entity : entities) {
			// Only the type (fourth field) is checked. A new list is returned, and the caller's
			// list is left unchanged.
			if(entityTypeToQuestionWordsMap.keySet().contains(entity.getFourth())) {
				newEntities.add(entity);
			}
		}
		return newEntities;
	}
	
	
	/**
	 * Randomly choose an instance (in JSON format) from one document.
	 * @param doc
	 * @return The JSON format instance of one (passage, question) pair, null if no sentence qualifies
	 */
	public static JSONObject sampleOneInstance(SIREDocument doc) {
		int sentNum = doc.getSentenceSize();
		
		// (1) only sentences satisfy our case are considered
		List<Integer> validSentIDs = new ArrayList<Integer>();
		for(int i=0; i<sentNum; i++) {
			// The set of valid sentences does not depend on randomness. A document that yields
			// null once always yields null.
			if(filterSentence(doc, i) == true) {
				validSentIDs.add(i);
			}
		}
		
		// no sentence satisfies our case
		if(validSentIDs.isEmpty() == true) {
			return null;
		}
			
		NumUtils.shuffle(validSentIDs);
		NumUtils.shuffle(validSentIDs);
		NumUtils.shuffle(validSentIDs);
		int selectedSentID = validSentIDs.get(0);
		
		List<Quadruple<Integer, Integer, String, String>> allEntities = doc.getEntities(selectedSentID);
		allEntities = filterEntities(allEntities);
		NumUtils.shuffle(allEntities);
		NumUtils.shuffle(allEntities);
		NumUtils.shuffle(allEntities);
		// only get one entity in the selected sentence
		Quadruple<Integer, Integer, String, String> selectedEntity = allEntities.get(0);

		// (2) generate passage
		int selectedPosition;
		synchronized(sentPositions) {
			NumUtils.shuffle(sentPositions);
			NumUtils.shuffle(sentPositions);
			NumUtils.shuffle(sentPositions);
			// denote the position of the selected sentence in the generated passage, total 5 sentences
			selectedPosition = sentPositions.get(0);
		}
		
		String passage = "";
		
		int offset = 0;
		
		// add all sentences before the selected sentence, smaller id, earlier position
		for(int i=0; i<selectedPosition; i++) {
			// Earlier sentences are prepended, walking backwards. Near the start of the document
			// the loop stops early, so fewer than selectedPosition sentences may precede.
			int curSentID = selectedSentID-i-1;
			if(curSentID < 0) {
				break;
			}
			List<String> curSent = doc.getSentence(curSentID);
			passage = String.join(" ", curSent) + " " + passage;
			int sentLength = curSent.size();
			// Offset counts tokens, not characters, so the passage offsets below are token
			// indices.
			offset += sentLength;
		}
		
		// add the current sentence
		String selectedSent = String.join(" ", doc.getSentence(selectedSentID));
		// When nothing precedes, this leaves a leading space, which the trim below removes.
		passage = passage + " " + selectedSent;
		
		// recompute entity mention offset in the passage
		int start = offset + selectedEntity.getFirst();
		// Example: two earlier sentences of 20 and 18 tokens, and a mention at tokens 3 to 4. That
		// gives start 41 and end 42.
		int end = offset + selectedEntity.getSecond();

		// add all sentences after the selected sentence, larger id, later position
		int afterNum = 5 - selectedPosition;
		// This adds up to 4 - selectedPosition following sentences, five in total. For example,
		// slot 2 gives two before, the selected sentence, and two after.
		for(int i=1; i<afterNum; i++) {
			int curSentID = selectedSentID+i;
			if(curSentID >= sentNum) {
				break;
			}
			String curSent = String.join(" ", doc.getSentence(curSentID));
			passage = passage + " " + curSent;
		}
		
		passage = passage.trim();
		
		// (3) get answer, QA_Pair instance
		String targetAnswer = selectedEntity.getThird();
		String targetAnswerType = selectedEntity.getFourth();
		
		JSONObject instance = new JSONObject();
		instance.put("passage", passage);
		// The number of sentences actually placed before the selected one. Near the start of the
		// document this is fewer than the drawn slot.
		instance.put("sent_ID", Math.min(selectedPosition, selectedSentID));
		instance.put("start", start);
		instance.put("end", end);
		instance.put("answer", targetAnswer);
		instance.put("answer_type", targetAnswerType);
		
		// Generate four different questions
		
		// question 1: no changes on the selected sentence itself
		int q_start = selectedEntity.getFirst();
		int q_end = selectedEntity.getSecond();
		
		instance.put("question1", selectedSent);
		instance.put("q_start", q_start);
		instance.put("q_end", q_end);
		List<JSONObject> entities = new ArrayList<JSONObject>();
		for(Quadruple<Integer, Integer, String, String> entity : allEntities) {
			JSONObject jsonEntity = new JSONObject();
			jsonEntity.put("start", entity.getFirst());
			jsonEntity.put("end", entity.getSecond());
			jsonEntity.put("entity", entity.getThird());
			jsonEntity.put("etype", entity.getFourth());
			entities.add(jsonEntity);
		}
		instance.put("q_entities", entities);
		
		// Mention offsets index into these whitespace-split words. q_end is inclusive, because
		// copying resumes at q_end + 1.
		String[] words = selectedSent.split("\\s+");
		
		String questionWords = entityTypeToQuestionWordsMap.get(targetAnswerType);
		
		// question 2: entity mention replaced with XXX (keyword matching)
		List<String> question2 = new ArrayList<>(words.length);
		List<String> question3 = new ArrayList<>(words.length);
		List<String> question4 = new ArrayList<>(words.length);
		
		// question 4: question words first, entity mention removed
		question4.add(questionWords);
		for(int i=0; i<q_start; i++) {
			question2.add(words[i]);
			question3.add(words[i]);
			question4.add(words[i]);
		}
		question2.add("XXX");
		question3.add(questionWords);
		for(int i=q_end+1; i<words.length; i++) {
			question2.add(words[i]);
			question3.add(words[i]);
			question4.add(words[i]);
		}

		// question 3: entity mention replaced with question words (entity-dependent)
		instance.put("question2", String.join(" ", question2));
		instance.put("question3", String.join(" ", question3));
		instance.put("question4", String.join(" ", question4));
		
		// return final  instance in JSON format
		return instance;
	}
	
	
	/**
	 * generate (Passage, Question, Answer) triples in parallel
	 * @param inpath
	 * @param numOfQuestionPerDoc
	 * @param outPrefix
	 * @throws IOException 
	 */
	public static void generatePassageQuestionAnswerTriples(String inpath, final int numOfQuestionPerDoc, final String outPrefix) throws IOException {
		Date start_time = new Date();
		JarFile jarFile = new JarFile(inpath);
		final Enumeration<JarEntry> entries = jarFile.entries();
		final List<InputStream> iss = new ArrayList<>();
		while(entries.hasMoreElements()) {
			JarEntry entry = entries.nextElement();
			
			// only document entries are read
			String entryName = entry.getName();
			// Every matching entry stream is opened before any work starts. Batches then index
			// into this list by position.
			if (!entryName.endsWith(".xml.docxml")) {
				continue;
			}
			
			InputStream is = jarFile.getInputStream(entry); 
			iss.add(is);
		}
		
		int curNumDocs = iss.size();
		int numThreads = Runtime.getRuntime().availableProcessors();

		// Capping the thread count at the number of documents keeps every thread's batch
		// non-empty.
		if(numThreads > curNumDocs) {
			numThreads = curNumDocs;
		}
		System.out.println("Current available processors: " + numThreads);
		// Rounded-up batch size. For example, 10 documents on 4 threads gives batches [0,3),
		// [3,6), [6,9) and [9,10).
		int batchSize = NumUtils.upperBound((float)curNumDocs/numThreads);
		
		WorkQueue wq = new WorkQueue(numThreads);
		for(int i=0; i<numThreads; i++) {
			
			int start = i*batchSize;
			
			if(start >= curNumDocs) {
				continue;
			}
			int end = start+batchSize;
			if(end > curNumDocs) {
				end = curNumDocs;
			}
			
			final int fend = end;
			final int batch_num = i;
			wq.execute(new Runnable() {
				public void run() {
					try {
						// Each batch writes to its own file, named with a suffix of its batch
						// number, so no writer is shared between threads.
						String curOutPath = outPrefix + "_" + batch_num;
						BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(curOutPath);
						
						for(int j=start; j<fend; j++) {
							InputStream curInput = iss.get(j);
							SIREDocument doc = new SIREDocument(curInput);
							
							for(int k=0; k < numOfQuestionPerDoc; k++) {
								
								JSONObject instance = sampleOneInstance(doc);
								
								// A null here would repeat for every k, so the document is
								// skipped.
								if(instance == null)
									break;
								
								// The ID is unique per document and per sample index.
								instance.put("ID", doc.getDocID() + "_" + k);
								// write into file
								outFile.write(instance.toJSONString() + "\n");
								
							}
						}
						
						outFile.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			});
		}
		wq.finishWork();
		
		// close the input streams
		for(InputStream curIS:  iss) {
			// The streams are closed only after finishWork returns.
			curIS.close();
		}
		jarFile.close();
		Date end = new Date();
		System.out.println(end.getTime() - start_time.getTime() + " total milliseconds");
	}
	
	public static void generate_commandlines() throws IOException {
		String inFOF = "/nls/p/1172/ws2/qa/search/UQA/en-wiki.fof";
		List<String> filenames = IOUtils.readFOFFile(inFOF);
		String outPrefix = "/nls/p/1172/ws2/qa/search/UQA/synthetic/uqa_data.json";
		for(int i=0; i<filenames.size(); i++) {
			String curFileName = filenames.get(i);
			System.out.println(String.format("sb_sub -name generate_QA_data_%d -out cout.%d -err cerr.%d /nls/p/1193/ws/ws/workspace/2015-02-21WatsonQA/scripts/generate_qa_datasets.sh %s %s_%d", i, i, i, curFileName, outPrefix, i));
		}
	}
	
	
	
	/**
	 * Writes the first size lines. lines must have at least size entries.
	 */
	public static void sample(List<String> lines, int size, String outPath) throws IOException {
		BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outPath);
		for(int i=0; i<size; i++) {
			outFile.write(lines.get(i) + "\n");
		}
		outFile.close();
	}
	
	public static void sampleDataset() throws IOException, ParseException {
		JSONParser parser = new JSONParser();
		String inFOF = "/nls/p/1172/ws2/qa/search/UQA/kNN.fof";
		String outDir = "/nls/p/1172/ws2/qa/search/UQA/sample2/";
		List<String> filenames = IOUtils.readFOFFile(inFOF);
		NumUtils.shuffle(filenames);
		NumUtils.shuffle(filenames);
		int total = 0;
		BufferedWriter outFile1 = IOUtils.build_UTF8_OutputStream(outDir + "/sample.1K");
		BufferedWriter outFile2 = IOUtils.build_UTF8_OutputStream(outDir + "/sample.10K");
		BufferedWriter outFile3 = IOUtils.build_UTF8_OutputStream(outDir + "/sample.100K");
		BufferedWriter outFile4 = IOUtils.build_UTF8_OutputStream(outDir + "/sample.1M");
		for(String filename : filenames) {
			
			System.out.println(filename);
			List<String> instances = IOUtils.readLines(filename);
			NumUtils.shuffle(instances);
			NumUtils.shuffle(instances);
			// All four outputs take lines in the same shuffled order, so each smaller sample is a
			// prefix of the larger ones.
			for(String instanceString : instances) {
				if(total < 1000) {
					outFile1.write(instanceString + "\n");
				}
				if(total < 10000) {
					outFile2.write(instanceString + "\n");
				}
				if(total < 100000) {
					outFile3.write(instanceString + "\n");
				}
				if(total < 1000000) {
					outFile4.write(instanceString + "\n");
				}
				total++;
				if(total > 1000000) {
					break;
				}
			}
		}
		outFile1.close();
		outFile2.close();
		outFile3.close();
		outFile4.close();
	}
	
	public static void main11(String[] args) throws IOException, ParseException {
		// print the command lines for generating a new dataset
		generate_commandlines();
		
		System.out.println("DONE!");
	}
	
	
	
	
	@Option(name = "-in")
	public String inPath = null;
	
	@Option(name = "-out")
	public String outPrefix = null;
	
	public static void main(String[] args) throws IOException {
		QADatasetConstruction cmdOptions = new QADatasetConstruction();
		CmdLineParser cmdParser = new CmdLineParser(cmdOptions);
		
		try {
			cmdParser.parseArgument(args);
		} catch (CmdLineException e) {
			e.printStackTrace();
			System.out.println("---------------Generate QA dataset from given documents---------------");
			System.out.println("Usages:");
			cmdParser.printUsage(System.out);
			System.out.println("----------------------------------------------------------------------");
			System.exit(-1);
		}
		
		
		
		// for each document in the input list, generate a QA pair with respect to one of the entities in one of the sentences
		int numOfQuestionPerDoc = 1;

		generatePassageQuestionAnswerTriples(cmdOptions.inPath, numOfQuestionPerDoc, cmdOptions.outPrefix);
		System.out.println("DONE!");
	}

}
