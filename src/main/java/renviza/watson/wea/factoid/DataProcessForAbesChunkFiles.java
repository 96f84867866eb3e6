/*
 * Turns factoid question-answering candidate data into "ranklist" files and converts between
 * formats; a ranklist is a run of blocks, each a question line followed by tab-separated candidate
 * lines and closed by a blank line. The command-line path parses per-question chunk files through
 * FactoidQuestion, labels each chunk by matching it against the question's answer patterns, masks
 * the chunk inside its answer passage with a type token, and writes feature strings built from
 * type, focus and window conjunctions. Other static methods rebuild ranklists from line-aligned
 * parallel files, split them back into such files, merge candidates that share a chunk, and crop a
 * word-vector file to the ranklists' vocabulary. generateAnswerTypeFile writes the answer-type
 * file that buildRanklist reads, and buildRanklist reuses the question split held in the ranklists
 * that buildRanklist_bak writes.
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
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Pattern;

import renviza.datastructure.Pair;
import renviza.util.IOUtils;
import renviza.util.NumUtils;
import renviza.watson.WordVectorAligner;
import renviza.watson.wea.common.WordVectorCrop;

/**
 * An instance only carries the args4j option fields declared near the end; every processing method
 * is static, and main passes the parsed values along.
 */
public class DataProcessForAbesChunkFiles {
	
	/**
	 * Groups candidates by question from five line-aligned files, where line n of each file
	 * describes the same candidate, then shuffles whole questions and writes dev, test and train
	 * ranklists. Every other file must have at least as many lines as the question file, since
	 * each read is dereferenced without a null check.
	 */
	public static void buildRanklist_bak() throws IOException {
		System.out.print("Reading all files ... ");
		String dirPath = "/nls/p/091/ws/bi/data/";
		String questionPath = dirPath + "train.que";
		String answerPath = dirPath + "train.ans";
		String chunkPath = dirPath + "train.chunk";
		String polarityPath = dirPath + "train.fut";
		String featurePath = dirPath + "train.feats";
		
		BufferedReader questionFile = IOUtils.build_UTF8_InputStream(questionPath);
		BufferedReader answerFile = IOUtils.build_UTF8_InputStream(answerPath);
		BufferedReader chunkFile = IOUtils.build_UTF8_InputStream(chunkPath);
		BufferedReader polarityFile = IOUtils.build_UTF8_InputStream(polarityPath);
		BufferedReader featureFile = IOUtils.build_UTF8_InputStream(featurePath);
		String line = "";
		Map<String , List<String>> question_candidates_map = new TreeMap<String , List<String>>();
		while ((line = questionFile.readLine()) != null) {
			// Tabs are the ranklist's field separator, so they are turned into spaces in every
			// input value before the fields are joined.
			String question = line.trim().replace("\t", " ");
			String answer = answerFile.readLine().trim().replace("\t", " ");
			String chunk = chunkFile.readLine().trim().replace("\t", " ");
			String polarity = polarityFile.readLine().trim().replace("\t", " ");
			String features = featureFile.readLine().trim().replace("\t", " ");
			
			String curCandidate = polarity + "	" + answer + "	" + features + "	" + chunk;
			List<String> candidates = null;
			
			if (question_candidates_map.containsKey(question)) {
				candidates = question_candidates_map.get(question);
			}
			else {
				candidates = new ArrayList<String>();
			}
			// The candidate's position within its question is appended as a last field; the first
			// candidate of a question gets 0, the third gets 2.
			curCandidate += "	" + candidates.size();
			candidates.add(curCandidate);
			// The TreeMap keys on the question text, so identical question lines from anywhere in
			// the files end up in one block, in file order within it.
			question_candidates_map.put(question, candidates);
		}
		questionFile.close();
		answerFile.close();
		chunkFile.close();
		polarityFile.close();
		featureFile.close();
		System.out.println("DONE");
		System.out.println("Number of questions: " + question_candidates_map.size());
		
		List<Pair<String, List<String>>> allQuestion = new ArrayList<Pair<String, List<String>>>();
		for (String question : question_candidates_map.keySet()) {
			List<String> candidates = question_candidates_map.get(question);
			allQuestion.add(new Pair<String, List<String>> (question, candidates));
		}
		// Shuffling whole pairs keeps each question's candidates together, so no question is split
		// across dev, test and train.
		NumUtils.shuffle(allQuestion);
		NumUtils.shuffle(allQuestion);
		NumUtils.shuffle(allQuestion);
		String trainOutPath = "/nls/p/1172/ws2/qa/search/abeChunks/train.abechunk.ranklist";
		String devOutPath = "/nls/p/1172/ws2/qa/search/abeChunks/dev.abechunk.ranklist";
		String testOutPath = "/nls/p/1172/ws2/qa/search/abeChunks/test.abechunk.ranklist";
		BufferedWriter trainOutFile = IOUtils.build_UTF8_OutputStream(trainOutPath);
		BufferedWriter devOutFile = IOUtils.build_UTF8_OutputStream(devOutPath);
		BufferedWriter testOutFile = IOUtils.build_UTF8_OutputStream(testOutPath);
		// first 500 questions go to dev, next 500 to test, the rest to train
		for (int i = 0; i < allQuestion.size(); ++i) {
			// With 1200 questions, indices 500 to 999 go to test and the remaining 200 to train;
			// with 1000 questions or fewer the train file gets no blocks.
			BufferedWriter outFile = trainOutFile;
			if (i < 500) {
				outFile = devOutFile;
			}
			else if (i < 1000) {
				outFile = testOutFile;
			}
			
			Pair<String, List<String>> curPair = allQuestion.get(i);
			String question = curPair.getFirst();
			List<String> candidates = curPair.getSecond();
			
			outFile.write(question + "\n");
			for (String candidate : candidates) {
				outFile.write(candidate + "\n");
			}
			outFile.write("\n");
		}
		trainOutFile.close();
		devOutFile.close();
		testOutFile.close();
	}
	
	/**
	 * Rewrites an existing ranklist file, keeping its questions and their order but replacing each
	 * block's candidate lines with those in the map. Each block ends with a blank line, which the
	 * last block may leave out, and each trimmed question must be a key of the map.
	 */
	public static void generateNewDataset(Map<String, List<String>> question_candidates_map, String inpath, String outpath) throws IOException {
		BufferedReader inFile = IOUtils.build_UTF8_InputStream(inpath);
		BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outpath);
		String line = "";
		while ((line = inFile.readLine()) != null) {
			String question = line.trim();
			// skip the old candidate lines up to the blank separator
			while ((line = inFile.readLine()) != null && !line.isEmpty()) {}
			
			// The old candidate lines are discarded, so the output's candidates come only from the
			// map, in the order of the map's list.
			List<String> candidates = question_candidates_map.get(question);
			
			outFile.write(question + "\n");
			for (String candidate : candidates) {
				outFile.write(candidate + "\n");
			}
			outFile.write("\n");
		}
		inFile.close();
		outFile.close();
	}
	
	/**
	 * Rebuilds the candidates from eight line-aligned files, enriching each with answer type,
	 * question focus and question type, then writes new ranklists that keep the existing train,
	 * dev and test split by feeding the old ranklist files through generateNewDataset. The
	 * question keys are trimmed and tab-free as in buildRanklist_bak, so they match the question
	 * lines those files hold.
	 */
	public static void buildRanklist() throws IOException {
		System.out.print("Reading all files ... ");
		String dirPath = "/nls/p/091/ws/bi/data/";
		String questionPath = dirPath + "train.que";
		String answerPath = dirPath + "train.ans";
		String chunkPath = dirPath + "train.chunk";
		String polarityPath = dirPath + "train.fut";
		String featurePath = dirPath + "train.feats";
		String questionTypePath = dirPath + "train.atag";
		String questionFocusPath = dirPath + "train.wnfocus";
		String answerTypePath = dirPath + "train.answertype";
		
		BufferedReader questionFile = IOUtils.build_UTF8_InputStream(questionPath);
		BufferedReader answerFile = IOUtils.build_UTF8_InputStream(answerPath);
		BufferedReader chunkFile = IOUtils.build_UTF8_InputStream(chunkPath);
		BufferedReader polarityFile = IOUtils.build_UTF8_InputStream(polarityPath);
		BufferedReader featureFile = IOUtils.build_UTF8_InputStream(featurePath);
		BufferedReader questionTypeFile = IOUtils.build_UTF8_InputStream(questionTypePath);
		BufferedReader questionFocusFile = IOUtils.build_UTF8_InputStream(questionFocusPath);
		BufferedReader answerTypeFile = IOUtils.build_UTF8_InputStream(answerTypePath);
		
		String line = "";
		Map<String , List<String>> question_candidates_map = new TreeMap<String , List<String>>();
		while ((line = questionFile.readLine()) != null) {
			String question = line.trim().replace("\t", " ");
			String answer = answerFile.readLine().trim().replace("\t", " ");
			String chunk = chunkFile.readLine().trim().replace("\t", " ");
			String polarity = polarityFile.readLine().trim().replace("\t", " ");
			String features = featureFile.readLine().trim().replace("\t", " ");
			String questionType = questionTypeFile.readLine().trim().replace("\t", " ");
			String questionFocus = questionFocusFile.readLine().trim().replace("\t", " ");
			String answerType = answerTypeFile.readLine().trim().replace("\t", " ");
			
			// String.replace matches plain substrings, so every occurrence of the chunk text is
			// replaced, even inside longer words; chunk "Paris" in "Paris, France" with answer
			// type "city" gives "t_city, France".
			answer = answer.replace(chunk, "t_"+answerType);
			// Adds two conjunction features per candidate, pairing the answer type with the focus
			// and with the question type; answer type "loc" and focus "city" give "com_loc_city".
			features += " com_" + answerType + "_" + questionFocus + " com_" + answerType + "_" + questionType;
			// Candidate lines here have seven fields plus the position index appended below,
			// against four plus the index in buildRanklist_bak.
			String curCandidate = polarity + "	" + answer + "	" + features + "	" + chunk + "	" + answerType + "	" + questionFocus + "	" + questionType;
			List<String> candidates = null;
			
			if (question_candidates_map.containsKey(question)) {
				candidates = question_candidates_map.get(question);
			}
			else {
				candidates = new ArrayList<String>();
			}
			curCandidate += "	" + candidates.size();
			candidates.add(curCandidate);
			question_candidates_map.put(question, candidates);
		}
		questionFile.close();
		answerFile.close();
		chunkFile.close();
		polarityFile.close();
		featureFile.close();
		questionTypeFile.close();
		questionFocusFile.close();
		answerTypeFile.close();
		System.out.println("DONE");
		System.out.println("Number of questions: " + question_candidates_map.size());
		
		String trainInPath = "/nls/p/1172/ws2/qa/search/abeChunks/train.abechunk.ranklist";
		String devInPath = "/nls/p/1172/ws2/qa/search/abeChunks/dev.abechunk.ranklist";
		String testInPath = "/nls/p/1172/ws2/qa/search/abeChunks/test.abechunk.ranklist";
		String trainOutPath = "/nls/p/1172/ws2/qa/search/abeChunks/morefeatures/train.abechunk.ranklist";
		String devOutPath = "/nls/p/1172/ws2/qa/search/abeChunks/morefeatures/dev.abechunk.ranklist";
		String testOutPath = "/nls/p/1172/ws2/qa/search/abeChunks/morefeatures/test.abechunk.ranklist";
		// All three calls share one map, so each old ranklist only picks out its own questions'
		// blocks from it.
		generateNewDataset(question_candidates_map, trainInPath, trainOutPath);
		generateNewDataset(question_candidates_map, devInPath, devOutPath);
		generateNewDataset(question_candidates_map, testInPath, testOutPath);
	}
	
	
	/**
	 * Gathers every lower-cased whitespace token from every tab field of non-blank lines, so
	 * labels, feature tokens and position indexes land in the set along with words; the TreeSet
	 * drops duplicates and keeps them sorted.
	 */
	public static Set<String> collectAllWords(String inpath) throws IOException {
		BufferedReader inFile = IOUtils.build_UTF8_InputStream(inpath);
		Set<String> wordSet = new TreeSet<String>();
		String line = "";
		while ((line = inFile.readLine()) != null) {
			if (line.equals("")) {
				continue;
			}
			String[] items = line.split("	");
			for (String item : items) {
				for (String word : item.toLowerCase().split("\\s+")) {
					wordSet.add(word);
				}
			}
		}
		inFile.close();
		
		return wordSet;
	}
	
	/**
	 * Takes the union of tokens from the three ranklists and passes it with the loaded word2vec
	 * vectors to WordVectorCrop, which writes the result as a binary file; the vocabulary size and
	 * the loaded word count are printed along the way.
	 */
	public static void cropWordVec() throws IOException {
		System.out.print("Collecting vocabulary ... ");
		String[] allFilenames = {
			"/nls/p/1172/ws2/qa/search/abeChunks/train.abechunk.ranklist", 
		    "/nls/p/1172/ws2/qa/search/abeChunks/dev.abechunk.ranklist", 
		    "/nls/p/1172/ws2/qa/search/abeChunks/test.abechunk.ranklist"
		};
		
		Set<String> vocab = new TreeSet<String>();
		for (String filename : allFilenames) {
			vocab.addAll(collectAllWords(filename));
		}
		System.out.println(vocab.size());
		
		String wordVecPath = "/nls/p/1172/ws2/qa/wordvec/wordvec.bin";
		String wordVecType = "word2vec";
		System.out.print("Loading word vector ... ");
		WordVectorAligner wordvec = new WordVectorAligner(wordVecPath, wordVecType);
		System.out.print(wordvec.getWordSize());
		System.out.println(" DONE!");
		
		String outPath = "/nls/p/1172/ws2/qa/search/abeChunks/wordvec_crop.bin";
		WordVectorCrop.crop_to_bin_file(wordvec, vocab, outPath);
	}
	
	/**
	 * Inverts the ranklist layout into five line-aligned files under the given prefix: each
	 * candidate line writes one line to every file, and its block's question is repeated once per
	 * candidate so line n still matches across files.
	 */
	public static void fromMyRanklistFileToAbesSplitFiles(String inpath, String outPrefix) throws IOException {
		String questionPath = outPrefix + ".que";
		String answerPath = outPrefix + ".ans";
		String chunkPath = outPrefix + ".chunk";
		String polarityPath = outPrefix + ".fut";
		String featurePath = outPrefix + ".feats";
		
		BufferedWriter questionFile = IOUtils.build_UTF8_OutputStream(questionPath);
		BufferedWriter answerFile = IOUtils.build_UTF8_OutputStream(answerPath);
		BufferedWriter chunkFile = IOUtils.build_UTF8_OutputStream(chunkPath);
		BufferedWriter polarityFile = IOUtils.build_UTF8_OutputStream(polarityPath);
		BufferedWriter featureFile = IOUtils.build_UTF8_OutputStream(featurePath);
		
		
		BufferedReader inFile = IOUtils.build_UTF8_InputStream(inpath);
		String line = "";
		while ((line = inFile.readLine()) != null) {
			String question = line.trim();
			while ((line = inFile.readLine()) != null && !line.isEmpty()) {
				// Only the first four fields are read (polarity, answer, features, chunk); the
				// position index and any later fields are dropped, and a line with fewer than four
				// fields throws.
				String[] items = line.split("	");
				String polarity = items[0];
				String answer = items[1];
				String features = items[2];
				String chunk = items[3];
				
				questionFile.write(question + "\n");
				answerFile.write(answer + "\n");
				chunkFile.write(chunk + "\n");
				polarityFile.write(polarity + "\n");
				featureFile.write(features + "\n");
			}
		}
		inFile.close();
		
		
		questionFile.close();
		answerFile.close();
		chunkFile.close();
		polarityFile.close();
		featureFile.close();
	}
	
	/**
	 * Folds several candidate lines into one by keeping every field of the first and appending
	 * each later candidate's answer (field 1) after " || || || " and its features (field 2) after
	 * a space. Fields "1, a, f1, x" followed by "0, b, f2, y" give "1, a || || || b, f1 f2, x", so
	 * the first candidate's polarity wins. The list must hold at least one line.
	 */
	public static String mergeCandidates(List<String> candidates) {
		if (candidates.size() == 1) {
			return candidates.get(0);
		}
		
		String[] items = candidates.get(0).split("	");
		for (int i = 1; i < candidates.size(); ++i) {
			String candidate = candidates.get(i);
			String[] curItems = candidate.split("	");
			items[1] += " || || || " + curItems[1];
			items[2] += " " + curItems[2];
		}
		return String.join("	", items);
	}
	
	/**
	 * Same merge as mergeCandidates, but the result is rebuilt from only the first four fields, so
	 * any position index or later field is dropped.
	 */
	public static String mergeCandidates_bak(List<String> candidates) {
		if (candidates.size() == 1) {
			return candidates.get(0);
		}
		
		String polarity = "";
		String answer = null;
		String features = "";
		String chunk = "";
		for (String candidate : candidates) {
			String[] items = candidate.split("	");
			if (answer == null) {
				polarity = items[0];
				answer = items[1];
				features = items[2];
				chunk = items[3];
			}
			else {
				answer += " || || || " + items[1];
				features += " " + items[2];
			}
		}
		return polarity + "	" + answer + "	" + features + "	" + chunk;
	}
	
	/**
	 * Within each block, candidate lines sharing the same chunk text (field 4) are merged into one
	 * line by mergeCandidates. The map groups them, while allChunks keeps the order in which each
	 * chunk first appears, since iterating the TreeMap would put the chunks in sorted key order.
	 * The question line is copied as read, without trimming.
	 */
	public static void mergeChunks(String inpath, String outpath) throws IOException {
		BufferedReader inFile = IOUtils.build_UTF8_InputStream(inpath);
		BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outpath);
		String line = "";
		while ((line = inFile.readLine()) != null) {
			String question = line;
			outFile.write(question + "\n");
			Map<String, List<String>> candidates = new TreeMap<String, List<String>>();
			List<String> allChunks = new ArrayList<String> ();
			while ((line = inFile.readLine()) != null && !line.isEmpty()) {
				String[] items = line.split("	");
				String chunk = items[4];
				if (!allChunks.contains(chunk)) {
					allChunks.add(chunk);
				}
				
				List<String> cur_candidates = null;
				if (candidates.containsKey(chunk)) {
					cur_candidates = candidates.get(chunk);
				}
				else {
					cur_candidates = new ArrayList<String> ();
				}
				cur_candidates.add(line);
				candidates.put(chunk, cur_candidates);
			}
			
			for (String chunk : allChunks) {
				List<String> cur_candidates = candidates.get(chunk);
				outFile.write(mergeCandidates(cur_candidates) + "\n");
			}
			
			outFile.write("\n");
		}
		
		inFile.close();
		outFile.close();
	}
	
	/**
	 * Writes one answer type per input line, so the output stays line-aligned with the other
	 * parallel files that buildRanklist reads. The type is the text between the first "<answer_"
	 * and the next ">", so "... <answer_person> ..." gives "person"; lines without the tag give
	 * "none".
	 */
	public static void generateAnswerTypeFile() throws IOException {
		String inpath = "/nls/p/091/ws/bi/data/train.mapw";
		String outpath = "/nls/p/091/ws/bi/data/train.answertype";
		BufferedReader inFile = IOUtils.build_UTF8_InputStream(inpath);
		BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outpath);
		
		String line = "";
		while ((line = inFile.readLine()) != null) {
			line = line.trim();
			String answerType = "none";
			if (line.contains("<answer_")) {
				int position = line.indexOf("<answer_");
				line = line.substring( position + "<answer_".length());
				answerType = line.substring(0, line.indexOf(">"));
			}
			outFile.write(answerType + "\n");
		}
		outFile.close();
		inFile.close();
		
	}
	
	/**
	 * Writes a ranklist whose questions and order follow the candidate file read by
	 * AnswerChunkErrorAnalysis.readCandidates, but whose candidate lines are rebuilt from the
	 * chunks of the matching parsed question. The second tab field of each question line is the
	 * QID, which must be present among the questions read from the chunk files.
	 */
	public static void generateChunkRanklistWithAbeXmlFile(String candidatePath, String prefixs, String extension, String outpath) throws IOException {
		BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outpath);
		
		List<Pair<String, List<String>>> candidates = AnswerChunkErrorAnalysis.readCandidates(candidatePath);
		List<FactoidQuestion> questions = FactoidQuestion.readQuestionsFromFOFFileParallel(prefixs, extension);
		System.out.println("Questions from XML file: " + questions.size());
		Map<String , FactoidQuestion> qid_question_map = new TreeMap <String , FactoidQuestion> ();
		for (FactoidQuestion question : questions) {
			String qid = question.getQID();
			qid_question_map.put(qid, question);
		}
		
		for (Pair<String, List<String>> candidate : candidates) {
			String questionLine = candidate.getFirst();
			String[] items = questionLine.split("	");
			String qid = items[1];
			outFile.write(questionLine + "\n");
			FactoidQuestion question = qid_question_map.get(qid);
			List<String> chunks = question.getChunks();
			List<String> patterns = question.getPatterns();
			
			String apts = question.getAtps();
			String bestATP = FactoidQuestion.extractBestATP(apts).toLowerCase();
			
			for (int i = 0; i < chunks.size(); ++i) {
				String chunk = chunks.get(i);
				String curChunk  = FactoidQuestion.extractChunk(chunk);
				String curType = FactoidQuestion.extractChunkType(chunk);
				String dictTypes = FactoidQuestion.extractDictLabel(chunk);
				String SIRETypes = FactoidQuestion.extractSIRELabel(chunk);
				String questionFocus = FactoidQuestion.extractQuestionFocus(chunk).toLowerCase(); 
				String featureString = FactoidQuestion.extractFeatureString(chunk);
				String answer = FactoidQuestion.extractAnswer(chunk);
				String realValueFeatures = FactoidQuestion.extractRealValueFeatures(chunk);
				String mapWindow = FactoidQuestion.extractMapWindow(chunk);
				
				// Polarity is 1 when the chunk text matches one of the question's answer patterns,
				// as judged by AnswerChunkGenerater.
				boolean judgement = AnswerChunkGenerater.judgeChunkWithPatterns(curChunk, patterns);
				
				List<String> chunkTypes = new ArrayList<String>();
				// Types from the SIRE label, dictionary label and chunk type are lower-cased,
				// split on single spaces and deduplicated in first-seen order, so the first SIRE
				// type, when present, becomes the placeholder below.
				for (String cc : (SIRETypes + " " + dictTypes + " " + curType).toLowerCase().split(" ")) {
					if (!chunkTypes.contains(cc)) {
						chunkTypes.add(cc);
					}
				}
				
				String placeholder = "AAA";
				if (!chunkTypes.isEmpty()) {
					placeholder = chunkTypes.get(0);
				}
				// Whole-token occurrences of the chunk in the answer passage become "t_" plus the
				// placeholder type, such as "t_person".
				answer = replaceChunkWithType(answer, curChunk, "t_"+placeholder);
				
				// Each type adds one pairing with the best ATP and one with the focus; types
				// "person" and "org" with best ATP "who" add four features, among them
				// "com_atp_person_who".
				for (String cc : chunkTypes) {
					featureString += " com_atp_" + cc + "_" + bestATP + " com_focus_" + cc + "_" + questionFocus;
				}
				
				featureString += " " + buildFeaturesWithMapWindow("mw", mapWindow);
				
				String polarity = judgement ? "1" : "0";
				// Candidate fields are polarity, masked answer, features, real-valued features,
				// chunk text and the chunk's index in the question, so mergeChunks finds the chunk
				// text in field 4.
				outFile.write(polarity + "	" + answer + "	" + featureString + "	" + realValueFeatures + "	" + curChunk + "	" + i + "\n");
			}
			outFile.write("\n");
		}
		outFile.close();
	}
	
	/**
	 * Builds one feature per adjacent word pair of the lower-cased window; prefix "mw" and "Born
	 * in Paris" give "mw:born_in mw:in_paris", and a one-word window gives an empty string.
	 */
	public static String buildFeaturesWithMapWindow(String prefix, String mapWindow) {
		String[] words = mapWindow.toLowerCase().split("\\s+");
		List<String> features = new ArrayList<String>();
		for (int i = 0; i < words.length - 1; ++i) {
			features.add(prefix + ":" + words[i] + "_" + words[i+1]);
		}
		return String.join(" ", features);
	}
	
	/**
	 * Runs the candidate-file variant of generateChunkRanklistWithAbeXmlFile for the dev and train
	 * sets, taking chunk files from the per-set subdirectory of abeXMLDir and writing
	 * "<set>.chunk.ranklist" into outDir.
	 */
	public static void extractRankList(String abeXMLDir, String outDir) throws IOException {
		String[] dataSets = {"dev", "train"};
		for (String dataType : dataSets) {
			String candidatePath = "/nls/p/1172/ws2/qa/search/chunk/chunkEvidence/comp7.0." + dataType + ".chunkEvidence";
			String prefixs = abeXMLDir + "/" + dataType + "/comp7.0." + dataType + ".tab.xml.tok_parse_dep.clean.with_passages.atp.ents.";
			String extension = "chunks";
			String outpath = outDir + "/" + dataType + ".chunk.ranklist";
			System.out.println(outpath);
			generateChunkRanklistWithAbeXmlFile(candidatePath, prefixs, extension, outpath);
		}
		
	}
	
	/**
	 * Lower-cases both strings and returns the passage with each whole-token occurrence of the
	 * chunk replaced by chunkType, with single spaces around each replacement.
	 */
	public static String replaceChunkWithType(String passages, String chunk, String chunkType) {
		passages = passages.toLowerCase();
		chunk = chunk.toLowerCase();
		
		// Only whole-token occurrences are replaced. The chunk must be bounded by whitespace or
		// the ends of the string, and Pattern.quote keeps regex characters in the chunk literal.
		// The split leaves the surrounding whitespace in the items, which is why the loop trims
		// them and puts single spaces back.
		String[] items = passages.split("(?<!\\S)" + Pattern.quote(chunk) + "(?!\\S)");
		String result = "";
		for (int i = 0; i < items.length; ++i) {
			String item = items[i].trim();
			if (!item.isEmpty()) {
				result += " " + item;
			}
			if (i+1 < items.length) {
				result += " " + chunkType;
			}
		}
		// String.split drops the trailing empty item that a match at the very end leaves, so that
		// last occurrence is restored here. For "the cat sat on the cat" and chunk "cat" the items
		// are "the " and " sat on the ", the loop builds "the T sat on the", and this step adds
		// the final "T". Only a space before the chunk is checked.
		if (passages.endsWith(" " + chunk)) {
			result += " " + chunkType;
		}
		return result.trim();
	}
	
	/**
	 * For each whole-token occurrence of the chunk, builds a window of up to winSize words before
	 * it, chunkType, and up to winSize words after it, joining windows with " || || || ". With
	 * winSize 1, "a b cat c d" and chunk "cat" give "b T c".
	 */
	public static String extractTextFeature(String passages, String chunk, String chunkType, int winSize) {
		passages = passages.toLowerCase();
		chunk = chunk.toLowerCase();
		
		String[] items = passages.split("(?<!\\S)" + Pattern.quote(chunk) + "(?!\\S)");
		String result = null;
		for (int i = 0; i < items.length - 1; ++i) {
			String prevText = "";
			if (items[i] != null) {
				// Words are prepended so the window keeps passage order: with winSize 2 and
				// preceding text "x y z", j=0 gives "z" and j=1 gives "y z".
				String[] prevWords = items[i].trim().split("\\s+");
				int prevLen = prevWords.length;
				for (int j = 0; j < winSize && j < prevLen; ++j) {
					prevText = prevWords[prevLen - j - 1] + " " + prevText;
				}
				prevText = prevText.trim();
			}
			
			String postText = "";
			if (items[i+1] != null) {
				String[] postWords = items[i+1].trim().split("\\s+");
				int postLen = postWords.length;
				for (int j = 0; j < winSize && j < postLen; ++j) {
					postText += " " + postWords[j];
				}
				postText = postText.trim();
			}
			
			if (result == null) {
				result = prevText + " " + chunkType + " " + postText;
			}
			else {
				result += " || || || " + prevText + " " + chunkType + " " + postText;
			}
		}
		// An occurrence at the very end leaves no item after it, so its window keeps only the
		// words before it.
		if (items.length > 1 && passages.endsWith(" " + chunk)) {
			String[] prevWords = items[items.length - 1].trim().split("\\s+");
			int prevLen = prevWords.length;
			String prevText = "";
			for (int j = 0; j < winSize && j < prevLen; ++j) {
				prevText = prevWords[prevLen - j - 1] + " " + prevText;
			}
			result += " || || || " + prevText.trim() + " " + chunkType;
		}
		// A single item means the chunk either never occurs or occurs only at the end; both cases
		// return the last winSize words followed by chunkType, so "a b c" with winSize 2 gives "b
		// c T" whether or not it contains the chunk.
		if (items.length == 1) {
			String prevText = "";
			if (items[0] != null) {
				String[] prevWords = items[0].trim().split("\\s+");
				int prevLen = prevWords.length;
				for (int j = 0; j < winSize && j < prevLen; ++j) {
					prevText = prevWords[prevLen - j - 1] + " " + prevText;
				}
				prevText = prevText.trim();
			}
			result = prevText + " " + chunkType;
		}
		// The result stays null only when the split yields no items, and then the lower-cased
		// passage itself is returned.
		if (result == null) {
			result = passages;
		}
		return result.trim();
	}
	
	/**
	 * Writes a ranklist straight from the parsed chunk files, with features built by
	 * generateFeatures crosses of the chunk's tag, focus, feature, type and window texts. Only the
	 * first topK chunks are considered, and with removeNegative a question whose top chunks all
	 * fail the pattern match is left out entirely, which is why the chunks are scanned once before
	 * anything is written.
	 */
	public static void generateChunkRanklistWithAbeXmlFile_bak(String prefixs, String extension, String outpath, boolean removeNegative, int topK) throws IOException {
		BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outpath);
		List<FactoidQuestion> questions = FactoidQuestion.readQuestionsFromFOFFileParallel(prefixs, extension);
		System.out.println("Questions from XML file: " + questions.size());
		
		for (FactoidQuestion question : questions) {
			String questionText = question.getQuestionText();
			String QID = question.getQID();
			
			List<String> chunks = question.getChunks();
			List<String> patterns = question.getPatterns();
			
			String apts = question.getAtps();
			String bestATP = FactoidQuestion.extractBestATP(apts).toLowerCase();
			
			boolean hasCorrect = false;
			for (int i = 0; i < topK && i < chunks.size(); ++i) {
				String chunk = chunks.get(i);
				String curChunk  = FactoidQuestion.extractChunk(chunk);
				boolean judgement = AnswerChunkGenerater.judgeChunkWithPatterns(curChunk, patterns);
				if (judgement) {
					hasCorrect = true;
				}
			}
			
			if (removeNegative && !hasCorrect) {
				continue;
			}
			
			// The question line holds the text, the QID and the pattern list's toString form,
			// tab-separated; the candidate-file variant reads the QID back from field 1.
			outFile.write(questionText + "	" + QID + "	" + patterns + "\n");
			
			for (int i = 0; i < topK && i < chunks.size(); ++i) {
				String chunk = chunks.get(i);
				
				String Atag = FactoidQuestion.extractAtag(chunk); 
				String Feats = FactoidQuestion.extractFeatureString(chunk);
				String QFocus = FactoidQuestion.extractQFocus(chunk);
				String dictTypes = FactoidQuestion.extractDictLabel(chunk);
				String SIRETypes = FactoidQuestion.extractSIRELabel(chunk);
				
				String Focus = FactoidQuestion.extractQuestionFocus(chunk).toLowerCase();
				String mapWindow = FactoidQuestion.extractMapWindow(chunk);
				String miniTree = FactoidQuestion.extractMinTree(chunk);
				
				String ChunkFocus = FactoidQuestion.extractChunkType(chunk);
				String curChunk  = FactoidQuestion.extractChunk(chunk);
				String answer = FactoidQuestion.extractAnswer(chunk);
				String realValueFeatures = FactoidQuestion.extractRealValueFeatures(chunk);
				
				boolean judgement = AnswerChunkGenerater.judgeChunkWithPatterns(curChunk, patterns);
				if (judgement) {
					hasCorrect = true;
				}
				
				List<String> chunkTypes = new ArrayList<String>();
				for (String cc : (SIRETypes + " " + dictTypes + " " + ChunkFocus).toLowerCase().split(" ")) {
					if (!chunkTypes.contains(cc)) {
						chunkTypes.add(cc);
					}
				}
				
				String placeholder = "AAA";
				if (!chunkTypes.isEmpty()) {
					placeholder = chunkTypes.get(0);
				}
				answer = replaceChunkWithType(answer, curChunk, "t_"+placeholder);
				
				// Each prefix names one pairing, and the last argument sets the longest n-gram
				// used, so f10 crosses focus and mini-tree n-grams up to length 4.
				List<String> features = new ArrayList<String> ();
				features.addAll(generateFeatures("f1", Atag, Feats, 1));
				features.addAll(generateFeatures("f2", Focus, Feats, 1));
				features.addAll(generateFeatures("f4", Feats, Feats, 1));
				features.addAll(generateFeatures("f5", Focus, ChunkFocus, 1));
				features.addAll(generateFeatures("f6", Atag, SIRETypes, 1));
				features.addAll(generateFeatures("f7", Atag, dictTypes, 1));
				features.addAll(generateFeatures("f8", QFocus, dictTypes, 2));
				features.addAll(generateFeatures("f9", Atag, mapWindow, 3));
				features.addAll(generateFeatures("f10", Focus, miniTree, 4));
				
				String featureString = String.join(" ", features);
				String polarity = judgement ? "1" : "0";
				// Lines carry eight fields: polarity, masked answer, features, real-valued
				// features, chunk, QFocus, best ATP and the space-joined types.
				outFile.write(polarity + "	" + answer + "	" + featureString + "	" + realValueFeatures + "	" + curChunk + "	" 
							 + QFocus + "	" + bestATP + "	" + String.join(" ", chunkTypes) + "\n");
			}
			outFile.write("\n");
		}
		outFile.close();
		
	}
	
	/**
	 * Pairs every n-gram of text1 with every same-length n-gram of text2 for n from 1 to N, words
	 * joined by "_". For "a b", "c d" and N 2 that gives four unigram pairs such as
	 * "p:1:w1_a:w2_c" plus "p:2:w1_a_b:w2_c_d"; the count is the sum over n of
	 * (len1-n+1)(len2-n+1), so n-grams longer than either text add nothing.
	 */
	public static List<String> generateFeatures(String prefix, String text1, String text2, int N) {
		List<String> features = new ArrayList<String>();
		String[] words1 = text1.toLowerCase().trim().split("\\s+");
		String[] words2 = text2.toLowerCase().trim().split("\\s+");
		
		for (int ngram = 1; ngram <= N; ++ngram) {
			for (int i = 0; i < words1.length; ++i) {
				if (i+ngram <= words1.length) {
					String word1 = null;
					for (int l = 0; l < ngram; ++l) {
						if (word1 == null) {
							word1 = words1[i+l];
						}
						else {
							word1 += "_" + words1[i+l];
						}
					}
					for (int j = 0; j < words2.length; ++j) {
						if (j+ngram <= words2.length) {
							String word2 = null;
							for (int l = 0; l < ngram; ++l) {
								if (word2 == null) {
									word2 = words2[j+l];
								}
								else {
									word2 += "_" + words2[j+l];
								}
							}
							features.add(prefix + ":" + ngram + ":w1_" + word1 + ":w2_" + word2);
						}
					}
				}
			}
		}
		
		return features;
	}
	
	/**
	 * Same selection as the other topK variant, taking the first topK chunks and optionally
	 * dropping questions with no pattern match among them, but the features are the chunk's own
	 * feature string plus type conjunctions and bigram features of both the map window ("mw") and
	 * the mini tree ("mt").
	 */
	public static void generateChunkRanklistWithAbeXmlFile(String prefixs, String extension, String outpath, boolean removeNegative, int topK) throws IOException {
		List<FactoidQuestion> questions = FactoidQuestion.readQuestionsFromFOFFileParallel(prefixs, extension);
		System.out.println("Questions from XML file: " + questions.size());
		
		BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outpath);
		for (FactoidQuestion question : questions) {
			String questionText = question.getQuestionText();
			String QID = question.getQID();
			
			List<String> chunks = question.getChunks();
			List<String> patterns = question.getPatterns();
			
			String apts = question.getAtps();
			String bestATP = FactoidQuestion.extractBestATP(apts).toLowerCase();
			
			boolean hasCorrect = false;
			for (int i = 0; i < topK && i < chunks.size(); ++i) {
				String chunk = chunks.get(i);
				String curChunk = FactoidQuestion.extractChunk(chunk);
				
				boolean judgement = AnswerChunkGenerater.judgeChunkWithPatterns(curChunk, patterns);
				if (judgement) {
					hasCorrect = true;
				}
			}
			
			if (removeNegative && !hasCorrect) {
				continue;
			}
			
			outFile.write(questionText + "	" + QID + "	" + patterns + "\n");
			
			for (int i = 0; i < topK && i < chunks.size(); ++i) {
				String chunk = chunks.get(i);
				String curChunk  = FactoidQuestion.extractChunk(chunk);
				String rawChunk  = FactoidQuestion.extractRawChunk(chunk);
				String curType = FactoidQuestion.extractChunkType(chunk);
				String dictTypes = FactoidQuestion.extractDictLabel(chunk);
				String SIRETypes = FactoidQuestion.extractSIRELabel(chunk);
				String questionFocus = FactoidQuestion.extractQuestionFocus(chunk).toLowerCase(); 
				
				String QFocus = FactoidQuestion.extractQFocus(chunk);
				String featureString = FactoidQuestion.extractFeatureString(chunk);
				String answer = FactoidQuestion.extractAnswer(chunk);
				String realValueFeatures = FactoidQuestion.extractRealValueFeatures(chunk);
				String mapWindow = FactoidQuestion.extractMapWindow(chunk);
				String miniTree = FactoidQuestion.extractMinTree(chunk);
				
				boolean judgement = AnswerChunkGenerater.judgeChunkWithPatterns(curChunk, patterns);
				if (judgement) {
					hasCorrect = true;
				}
				
				List<String> chunkTypes = new ArrayList<String>();
				for (String cc : (SIRETypes + " " + dictTypes + " " + curType).toLowerCase().split(" ")) {
					if (!chunkTypes.contains(cc)) {
						chunkTypes.add(cc);
					}
				}
				
				String placeholder = "AAA";
				if (!chunkTypes.isEmpty()) {
					placeholder = chunkTypes.get(0);
				}
				// The raw chunk form is masked in the answer, while the pattern match and the
				// written chunk field use the extracted chunk.
				answer = replaceChunkWithType(answer, rawChunk, "t_"+placeholder);
				
				for (String cc : chunkTypes) {
					featureString += " com_atp_" + cc + "_" + bestATP + " com_focus_" + cc + "_" + questionFocus;
				}
				
				featureString += " " + buildFeaturesWithMapWindow("mw", mapWindow);
				featureString += " " + buildFeaturesWithMapWindow("mt", miniTree);
				
				String polarity = judgement ? "1" : "0";
				outFile.write(polarity + "	" + answer + "	" + featureString + "	" + realValueFeatures + "	" + curChunk + "	" 
							 + QFocus + "	" + bestATP + "	" + String.join(" ", chunkTypes) + "\n");
			}
			outFile.write("\n");
		}
		
		outFile.close();
	}
	
	/**
	 * Prefix of the chunk files to read, passed to
	 * FactoidQuestion.readQuestionsFromFOFFileParallel with the ".chunks" extension.
	 */
	@Option(name = "-prefix", usage = ".", required = true)
	String 		inPrefix 			= null;
	
	/**
	 * Path of the ranklist that main writes.
	 */
	@Option(name = "-out", usage = ".", required = true)
	String 		outPath 			= null;
	
	/**
	 * When set, questions with no pattern-matching chunk among their first topK chunks are
	 * skipped.
	 */
	@Option(name = "-removeNegative", usage = ".")
	boolean		removeNegative 		= false;
	
	/**
	 * Number of leading chunks per question that are judged and written; a question with fewer
	 * chunks writes all of them.
	 */
	@Option(name = "-topK", usage = ".")
	int			topK 				= 200;
	
	/**
	 * Parses the options into a fresh instance; a parse error prints the stack trace and usage and
	 * exits with status -1, so the ranklist is only built once parsing succeeds.
	 */
	public static void main (String[] args) throws IOException {
		DataProcessForAbesChunkFiles cmdOptions = new DataProcessForAbesChunkFiles();
		CmdLineParser cmdParser = new CmdLineParser(cmdOptions); 
		
		try {
			cmdParser.parseArgument(args);
		}
		catch (CmdLineException e) {
			e.printStackTrace();
			System.out.println("---------------Data Process For Kim's ChunkFiles ---------------");
			System.out.println("Usages:");
			cmdParser.printUsage(System.out);
			System.out.println("----------------------------------------------------------------------");
			System.exit(-1);
		}
		
		generateChunkRanklistWithAbeXmlFile(cmdOptions.inPrefix, ".chunks", cmdOptions.outPath, cmdOptions.removeNegative, cmdOptions.topK);
		
		System.out.println("DONE!");
	}
}
