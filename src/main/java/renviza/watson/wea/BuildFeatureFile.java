/*
 * Builds tab-separated ranking feature files for a question-answering task: main loads a
 * function-word list, word vectors, a word-weight table, questions, gold answer IDs and train/test
 * question lists, then hands them to generateFeatureFilesForBothTrainAndTestSet. That method loads
 * a shared pool of candidate questions and answer documents and calls buildFeature once for the
 * train list and once for the test list. For each query question, buildFeature first fills
 * per-query maps with alignment features against every candidate question and every answer's title
 * and content, then reads those maps to write labelled rows. Each row is labelled 1 when its
 * answer ID equals the query's gold answer ID and 0 otherwise.
 */
package renviza.watson.wea;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import renviza.datastructure.Pair;
import renviza.util.EnglishTokenizer;
import renviza.util.IOUtils;
import renviza.watson.ExtractAbeThesisData;
import renviza.watson.WordVectorAligner;
import renviza.watson.WordVectorQuestionAnswerRanker;

public class BuildFeatureFile {

	public static void main(String[] args) throws IOException {
		// The mode is fixed, so the feature-building branch below is the one that runs.
		String mode = "buildFeatureFiles";
		
		if (mode.equals("buildFeatureFiles")){
			String wordVecPath = "/nls/p/1193/ws/ws/word2vec/data/download/glove.42B.300d.txt.gz";
			String funtionalWordPath = "/nls/p/1193/ws/ws/watson/bothPositiveAndNegative/en.spont";
			String wordFreqPath = "/nls/p/1193/ws/ws/watson/IDF.table";
			
			Set<String> stopWords = new TreeSet<String>();
			BufferedReader sInFile = IOUtils.build_UTF8_InputStream(funtionalWordPath);
			String line = "";
			// The ignore set starts with quote tokens, the question mark and question words, then
			// gains every word of the function-word file; it is what the content features use to
			// skip words.
			Set<String> ignoreWordsSet = new HashSet<String>(Arrays.asList(new String[]{"''", "``", "?", "how", "that", "been", "who", "what", "why", "where"}));
			while ((line = sInFile.readLine()) != null){
				// Words are trimmed and lowercased so they match the lowercased tokens produced
				// during feature building.
				String curWord = line.trim().toLowerCase();
				stopWords.add(curWord);
				ignoreWordsSet.add(curWord);
			}
			sInFile.close();
			
			System.out.print("Loading word vector ... ");
			WordVectorAligner wordvec = new WordVectorAligner(wordVecPath);
			System.out.println("DONE!");
			
			System.out.print("Building word IDF table ... ");
			Map<String, Double> word_prob_map = ExtractAbeThesisData.buildWordIDFMap(wordFreqPath);
			System.out.println("DONE!");
			
			// read questions and ground truth
			String prefix = "/nls/p/1193/ws/ws/watson/wea_data/wow_en";
			String QuestionPath = "/nls/p/1193/ws/ws/watson/wea_data/wow_en.QID_questions";
			String QID_AID_Path = "/nls/p/1193/ws/ws/watson/wea_data/wow_en.QID_AID";
			
			Map<String, String> QID_Question_Map = WEADataCleaner.Read_QID_Question_Map(QuestionPath);
			Map<String, String> QID_AID_Map = WEADataCleaner.read_QID_AID_Map(QID_AID_Path);
			
			// read train and test question lists
			String trainListPath = "/5mb/b/bolt-ir/wow-en/src/questions/train_set_769_norepeats.txt";
			String testListPath = "/5mb/b/bolt-ir/wow-en/src/questions/question_set_all.txt";
			List<String> trainQIDs = WEADataCleaner.readQIDs(trainListPath);
			List<String> testQIDs = WEADataCleaner.readQIDs(testListPath);
			
			generateFeatureFilesForBothTrainAndTestSet(prefix, trainQIDs, testQIDs, QID_Question_Map, QID_AID_Map, wordvec, word_prob_map, ignoreWordsSet);
		}
		
		System.out.println("DONE!");
	}

	/**
	 * Both output files are built from the same candidate pool loaded here; only the query list,
	 * the output path and the duplicate-exclusion rule differ between the two calls.
	 */
	public static void generateFeatureFilesForBothTrainAndTestSet(String prefix, List<String> trainQIDs, List<String> testQIDs, Map<String, String> QID_Question_Map, Map<String, String> QID_AID_Map,
			WordVectorAligner wordvec, Map<String, Double> word_prob_map, Set<String> ignoreWordsSet) throws IOException {
		// load answer candidates
		String answerCandidatesPath = prefix + ".answerCandidates";
		String answerCandidatesQIDPath = prefix + ".answerCandidates.QID";
		String answerCandidatesAIDPath = prefix + ".answerCandidates.AID";
		// Three candidate maps: candidate QID to question text, answer AID to a (title, content)
		// pair, and candidate QID to its answer AID. Every AID paired with a candidate question
		// must also be a key of the title/content map, or addAll later receives null and throws.
		Map<String, String> candidates_QID_question_Map = WEADataCleaner.Read_QID_Question_Map(answerCandidatesQIDPath);
		Map<String, Pair<String, String>> candidates_AID_Title_Content_Map = WEADataCleaner.readDocumentCollection(answerCandidatesAIDPath);
		Map<String, String> candidates_QID_AID = WEADataCleaner.read_QID_AID_Map(answerCandidatesPath);
		
		// build train feature file
		System.out.println("Building train.feature");
		String outPath = prefix + ".train.feature";
		buildFeature(trainQIDs, QID_Question_Map, QID_AID_Map, candidates_QID_question_Map, candidates_AID_Title_Content_Map, candidates_QID_AID, wordvec, word_prob_map, ignoreWordsSet, outPath, true);
		
		// build test feature file
		System.out.println("Building test.feature");
		outPath = prefix + ".test.feature";
		buildFeature(testQIDs, QID_Question_Map, QID_AID_Map, candidates_QID_question_Map, candidates_AID_Title_Content_Map, candidates_QID_AID, wordvec, word_prob_map, ignoreWordsSet, outPath, false);
	}

	/**
	 * For each query it caches features per candidate question and per answer, then writes one row
	 * per candidate question and one row per answer. With isTrain, candidates whose text equals
	 * the query ignoring case are skipped; otherwise only the candidate with the query's own QID
	 * is skipped. The same rule is applied in both loops so each cached key the writer asks for
	 * exists.
	 */
	public static void buildFeature(List<String> QIDs,
			Map<String, String> QID_Question_Map, Map<String, String> QID_AID_Map,
			Map<String, String> candidates_QID_question_Map, Map<String, Pair<String, String>> candidates_AID_Title_Content_Map,
			Map<String, String> candidates_QID_AID, WordVectorAligner wordvec,
			Map<String, Double> word_prob_map, Set<String> ignoreWordsSet,
			String outPath, boolean isTrain) throws IOException {
		Map<String, List<Double>> QID_feature_map;
		Map<String, List<Double>> AID_title_feature_map;
		Map<String, List<Double>> AID_content_feature_map;
		
		BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outPath);
		for (String QID : QIDs){
			String question = QID_Question_Map.get(QID);
			// Tokenising, lowercasing and splitting on whitespace gives the token array whose
			// positions later index the per-word counts.
			String qWords[] = EnglishTokenizer.tokenize2(question).toLowerCase().split("\\s+");
			
			// for question, record similarity between this question and each candidate question
			QID_feature_map = new TreeMap<String, List<Double>>();
			for (String candidateQID : candidates_QID_question_Map.keySet()){
				String candidateQuestion = candidates_QID_question_Map.get(candidateQID);
				
				if (isTrain){
					if (candidateQuestion.toLowerCase().equals(question.toLowerCase())){ // exclude same question text
						continue;
					}
				}else{
					if (candidateQID.equals(QID)){
						continue;
					}
				}
				
				String cqWords[] = EnglishTokenizer.tokenize2(candidateQuestion).toLowerCase().split("\\s+");
				
				List<Double> features = new ArrayList<Double>();
				// Alignment runs in both directions and the two feature lists are concatenated,
				// query-to-candidate first; null is passed here instead of the ignore set used for
				// content.
				features.addAll(WordVectorQuestionAnswerRanker.alignQAPair(qWords, cqWords, wordvec, word_prob_map, null).getFirst());
				features.addAll(WordVectorQuestionAnswerRanker.alignQAPair(cqWords, qWords, wordvec, word_prob_map, null).getFirst());
				
				QID_feature_map.put(candidateQID, features);
			}
			
			// for answer, record similarity between question and answer title/content
			AID_title_feature_map = new TreeMap<String, List<Double>>();
			AID_content_feature_map = new TreeMap<String, List<Double>>();
			for (String candidateAID : candidates_AID_Title_Content_Map.keySet()){ // for each answer candidate
				Pair<String, String> candidatePair = candidates_AID_Title_Content_Map.get(candidateAID);
				
				String candidateTitle = candidatePair.getFirst();
				// keep only the part of the title after the last colon
				candidateTitle = candidateTitle.substring(candidateTitle.lastIndexOf(":") + 1).trim();
				
				String candidateContent = candidatePair.getSecond();
				
				String tWords[] = EnglishTokenizer.tokenize2(candidateTitle).toLowerCase().split("\\s+");
				String cWords[] = EnglishTokenizer.tokenize2(candidateContent).toLowerCase().split("\\s+");
				
				List<Double> features = new ArrayList<Double>();
				features.addAll(WordVectorQuestionAnswerRanker.alignQAPair(qWords, tWords, wordvec, word_prob_map, null).getFirst());
				features.addAll(WordVectorQuestionAnswerRanker.alignQAPair(tWords, qWords, wordvec, word_prob_map, null).getFirst());
				AID_title_feature_map.put(candidateAID, features);
				
				List<Double> contentFeatures = new ArrayList<Double>();
				// Content is aligned only from the query side and with the ignore set, unlike the
				// two-way title alignment above.
				contentFeatures.addAll(WordVectorQuestionAnswerRanker.alignQAPair(qWords, cWords, wordvec, word_prob_map, ignoreWordsSet).getFirst());
				
				// counts is read by query-token position, so it needs one entry per element of
				// qWords.
				List<Integer> counts = wordvec.countRelevenctWords(qWords, cWords, ignoreWordsSet);
				// The extra content feature is the weighted mean over non-ignored query words of
				// count times weight. Example: two such words with weights 2.0 and 1.0 and counts
				// 3 and 0 give (6 + 0) / 2 = 3.0. When every query word is ignored, 0.0 / 0 yields
				// NaN, which is reset to 0.
				double score = 0;
		    	int contentWords = 0;
		    	for (int i=0;i<qWords.length;i++){
		    		String word = qWords[i];
		    		if (ignoreWordsSet == null || !ignoreWordsSet.contains(word)){ // ignore functional word
		    			contentWords ++;
		    			
		    			double wordWeight = 0;
		    			if (word_prob_map.containsKey(word)){
		    				wordWeight = word_prob_map.get(word);
		    			}else{
		    				// Words missing from the table take the "UNK" weight; the table must
		    				// contain that key, or unboxing the null result throws.
		    				wordWeight = word_prob_map.get("UNK");
		    			}
		    			score += counts.get(i) * wordWeight;
		    		}
		    	}
		    	score /= contentWords;
		    	if (Double.isNaN(score)){
		    		score = 0;
		    	}
		    	contentFeatures.add(score);
				
				AID_content_feature_map.put(candidateAID, contentFeatures);
			}
			
			// write features for each candidate question paired with its answer
			String correctAID = QID_AID_Map.get(QID);
			for (String candidatesQID : candidates_QID_AID.keySet()){
				String candidatesAID = candidates_QID_AID.get(candidatesQID);
				String candidateQuestion = candidates_QID_question_Map.get(candidatesQID);
				
				if (isTrain){
					if (candidateQuestion.toLowerCase().equals(question.toLowerCase())){ // exclude same question text
						continue;
					}
				}else{
					if (candidatesQID.equals(QID)){
						continue;
					}
				}
				
				// A candidate-question row combines the question-to-question features with the
				// content features of that candidate's answer; title features are not used in
				// these rows.
				List<Double> features = new ArrayList<Double>();
				features.addAll(QID_feature_map.get(candidatesQID));
				features.addAll(AID_content_feature_map.get(candidatesAID));
				
				String polarity = "0";
				if (correctAID.equals(candidatesAID)){
					polarity = "1";
				}
				
				// Row layout: query QID, answer AID, label, space-separated features, and the
				// candidate QID that led to the answer; trim drops the trailing space before the
				// last column.
				String outline = QID + "\t" + candidatesAID + "\t" + polarity + "\t";
				for (Double feature : features){
					outline += feature + " ";
				}
				outline = outline.trim();
				outline += "\t" + candidatesQID;
				
				// write one feature
				outFile.write(outline.trim() + "\n");
			}
			
			// Every answer in the pool also gets a direct row of title features followed by
			// content features, with "none" in the last column instead of a candidate QID, so an
			// AID can appear in both kinds of row for one query.
			for (String candidateAID : candidates_AID_Title_Content_Map.keySet()){ // for each answer candidate
				List<Double> features = new ArrayList<Double>();
				features.addAll(AID_title_feature_map.get(candidateAID));
				features.addAll(AID_content_feature_map.get(candidateAID));
				
				String polarity = "0";
				if (correctAID.equals(candidateAID)){
					polarity = "1";
				}
				
				String outline = QID + "\t" + candidateAID + "\t" + polarity + "\t";
				for (Double feature : features){
					outline += feature + " ";
				}
				outline = outline.trim();
				outline += "\t" + "none";
				
				// write one feature
				outFile.write(outline.trim() + "\n");
			}
		}
		outFile.close();
	}
}
