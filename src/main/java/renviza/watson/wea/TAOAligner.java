/*
 * Reads tab-separated rows of question/candidate features, groups them by question ID, and either
 * trains a linear weight vector with Powell search, writes a ranked debug report, or lists
 * questions with no positive candidate, depending on the mode string in main. Each row carries a
 * question ID, a candidate ID, a polarity and space-separated feature values. rank scores each
 * candidate as the dot product of its features and the weights, sorts them, and writes each one
 * with its word-vector alignments from WordVectorQuestionAnswerRanker.alignQAPair. buildFeature
 * produces four-field rows by pairing every question with every document, marking polarity 1 when
 * the document ID matches the question's expected answer.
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
import renviza.datastructure.SortAlgorithm;
import renviza.datastructure.Triple;
import renviza.optimization.Powell;
import renviza.util.EnglishTokenizer;
import renviza.util.IOUtils;
import renviza.util.NumUtils;
import renviza.watson.ExtractAbeThesisData;
import renviza.watson.QAEvaluater;
import renviza.watson.WordVectorAligner;
import renviza.watson.WordVectorQuestionAnswerRanker;

public class TAOAligner
{
	

	public static void main(String[] args) throws IOException 
	{
		Set<String> ignoreWordsSet = new HashSet<String>(Arrays.asList(new String[]{"''", "``", "?", "how", "that", "been", "who", "what", "why", "where"}));

		// Any mode other than the three handled below runs no branch and only prints the final
		// DONE.
		String mode = "test";
		
		if(mode.equals("train"))
		{
			System.out.println("Reading training features ... ");
			String trainFeaturePath = "/nls/p/1193/ws/ws/watson/wea_data/wow_en.train.feature.scale";
			List<List<Pair<List<Double>, String>>> trainSamples = readSamples(trainFeaturePath);
			
			QAEvaluater qaEval = new QAEvaluater(trainSamples, "Accuracy");
			
			// One starting weight per evaluator dimension, each drawn by
			// NumUtils.randomWeight(0.1).
			double[] weights = new double[qaEval.length()];
			for(int i=0; i<qaEval.length(); i++)
			{
				weights[i] = NumUtils.randomWeight(0.1);
			}
			
			Powell.debug = true;
			
			System.out.println("Powell training ... ");
			new Powell(qaEval, weights, 0.1);
			
			// The values printed are whatever this same array holds after Powell runs; they differ
			// from the random start only if Powell writes its result into it.
			System.out.println("Best Params");
			for(int i=0; i<weights.length; i++)
			{
				System.out.print(weights[i] + ", ");
			}
			System.out.println();
			
			System.out.println("Testing test features ... ");
			String testFeaturePath = "/nls/p/1193/ws/ws/watson/wea_data/wow_en.test.feature.scale";
			List<List<Pair<List<Double>, String>>> testSamples = readSamples(testFeaturePath);
			
			// The triple is printed in the order accuracy, MAP, MRR to match the header line.
			Triple<Double, Double, Double> result = QAEvaluater.calcualte_accuracy_MAP_MRR(weights, testSamples);
			System.out.println("Accuracy\tMAP\tMRR");
			System.out.println(result.getFirst() + "\t" + result.getSecond() + "\t" + result.getThird());
		}
		else if(mode.equals("test"))
		{
			String wordVecPath = "/nls/p/1193/ws/ws/word2vec/data/download/glove.42B.300d.txt.gz";
			
			String funtionalWordPath = "/nls/p/1193/ws/ws/watson/bothPositiveAndNegative/en.spont";

			String wordFreqPath = "/nls/p/1193/ws/ws/watson/IDF.table";
			
			// read data
			Set<String> stopWords = new TreeSet<String>();
			BufferedReader sInFile = IOUtils.build_UTF8_InputStream(funtionalWordPath);
			String line1 = "";
			while((line1 = sInFile.readLine())!=null)
			{
				// Entries are trimmed and lowercased so they compare equal to the lowercased
				// tokens produced for questions and contents.
				String curWord = line1.trim().toLowerCase();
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
			
			
			// rank multiplies feature i by weights[i], so these ten values must line up with the
			// first ten feature columns; a row with more than ten features would index past the
			// end of this array.
			double[] weights = {0.08670066985494287, -0.12800048416680357, 0.035998002453861144, 0.0259311239579208, -0.004366561358919265, 0.0051218428552038415, 0.008037674427032473, 0.0009911466531377256, 0.008037674427032473, 0.01817167026208766};
			String testFeaturePath = "/nls/p/1193/ws/ws/watson/wea_data/wow_en/wow_en.test.feature.scale";
			String outPath = "/nls/p/1193/ws/ws/watson/wea_data/wow_en/wow_en.test.debug.2";
			String QuestionPath = "/nls/p/1193/ws/ws/watson/wea_data/wow_en/wow_en.QID_questions";
			String documentCollectionPath = "/nls/p/1193/ws/ws/watson/wea_data/wow_en/wow_en.answerCandidates.AID";
			
			// Passing null for result leaves the metrics block out of the report.
			rank(weights, testFeaturePath, QuestionPath, documentCollectionPath, outPath, wordvec, word_prob_map, stopWords, null);
		}else if(mode.equals("checkIsEveryQuestionHasCorrectAnswer"))
		{
			String inPath = "/nls/p/1193/ws/ws/watson/wea_data/wow_en.test.feature";
			
			Map<String, List<Triple<String, String, List<Double>>>> QID_AID_Polarity_Features_map = readSamples2(inPath);
			
			int count = 0;
			for(String QID: QID_AID_Polarity_Features_map.keySet())
			{
				int correctCount = 0;
				List<Triple<String, String, List<Double>>> candidates = QID_AID_Polarity_Features_map.get(QID);
				
				for(Triple<String, String, List<Double>> triple: candidates)
				{
					String polarity = triple.getSecond();
					
					if(polarity.equals("1"))
					{
						correctCount ++;
					}
				}
				
				
				// A question is counted when none of its candidates has polarity exactly "1".
				if(correctCount == 0)
				{
					count ++;
					System.out.println(QID);
				}
			}
			
			System.out.println(count + " questions have no corret answers.");
		}
		
		System.out.println("DONE!");
	}
	
	/**
	 * Writes the weight vector, optional metrics, then for each question its candidates in sorted
	 * order with forward, reverse and content alignments; the feature file must hold at least five
	 * tab fields per row, since the fifth is read as a related question ID or "none".
	 */
	public static void rank(double[] weights, String testFeaturePath, String QuestionPath, String documentCollectionPath, String outPath,
			WordVectorAligner wordvec, Map<String, Double> word_prob_map, Set<String> stopWords,
			Triple<Double, Double, Double> result) throws IOException
	{
		Map<String, String> QID_Question_Map = WEADataCleaner.Read_QID_Question_Map(QuestionPath);
		
		Map<String, Pair<String, String>> AID_Title_Content_Map = WEADataCleaner.readDocumentCollection(documentCollectionPath);
		
		Map<String, List<Triple<String, String, List<Double>>>> QID_Line_Polarity_Features_map = readSamples3(testFeaturePath);
		
		BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outPath);
		
		String weightString = "";
		
		for(int i=0; i<weights.length; i++){
			weightString += " " + weights[i];
		}
		
		// Each weight was prefixed with a space, so trim removes only the leading one.
		outFile.write("Model weights vector:\n "+weightString.trim()+"\n\n");
		
		if(result != null)
		{
			outFile.write("Accuracy\tMAP\tMRR\n");
			outFile.write(result.getFirst() + "\t" + result.getSecond() + "\t" + result.getThird() + "\n\n");
		}
		
		// The map is a TreeMap, so questions are reported in lexicographic order of their ID
		// strings.
		for(String QID: QID_Line_Polarity_Features_map.keySet())
		{
			String question = QID_Question_Map.get(QID);
			List<Triple<String, String, List<Double>>> candidates = QID_Line_Polarity_Features_map.get(QID);
			
			List<Double> scores = new ArrayList<Double>(candidates.size());
			
			for (Triple<String, String, List<Double>> triple : candidates)
			{
				List<Double> features = triple.getThird();
				
				double score = 0;
				
				// Linear score; for example features [0.5, 1.0] with weights [0.2, -0.1] give 0.1
				// - 0.1 = 0.0.
				for(int i=0; i<features.size(); i++)
				{
					score += features.get(i) * weights[i];
				}
				
				scores.add(score);
			}
			
			// sort
			SortAlgorithm.BubbleSort(scores, candidates);
			
			int outCount = 0;
			boolean correctFound = false;
			
			String[] qWords = EnglishTokenizer.tokenize2(question).toLowerCase().split("\\s+");
			
			for(int i=0; i<candidates.size(); i++)
			{
				Triple<String, String, List<Double>> triple = candidates.get(i);
				String line = triple.getFirst();
				
				// The first triple element is the raw row kept by readSamples3: field 1 is the
				// candidate ID, 3 the feature string, 4 the related question ID.
				String[] tmps = line.split("\t");
				String fv = tmps[3];
				String polarity = triple.getSecond();
				
				String PID = tmps[1].trim();
				String relevantQID = tmps[4];
				
				String relevantQuestion = "none";
				if(!relevantQID.equals("none"))
				{
					relevantQuestion = "(" + relevantQID + ") " + QID_Question_Map.get(relevantQID);
				}
				
				// Every candidate ID must exist in the document collection, because pair is used
				// without a null check.
				Pair<String, String> pair = AID_Title_Content_Map.get(PID);
				String title = pair.getFirst();
				String content = pair.getSecond();
				
				double score = scores.get(i);
				
				// Split on a single space, unlike the readers' \s+ split; features[0] to [9] are
				// printed below in labelled groups of three, three and four.
				String[] features = fv.split(" ");
				
				// print
				outFile.write("Rank: " + i + "\n" );
				outFile.write("Question: " + question + "\n" );
				outFile.write("QID: " + QID + "\n" );
				outFile.write("Relevant Question: " + relevantQuestion + "\n" );
				outFile.write("Answer title: " + title + "\n" );
				outFile.write("Answer content: " + content + "\n" );
				outFile.write("Feature vector: " + fv + "\n" );
				outFile.write("polarity: " + polarity + "\n" );
				outFile.write("score: " + score + "\n" );
				
				
				// add alignment results
				outFile.write("============Alignments between two questions==============\n");
				
				
				// With a related question the query is aligned against that question's text;
				// otherwise against the answer title.
				if(!relevantQID.equals("none"))
				{
					// Only the related question text is tokenized here, without the "(QID) " prefix
					// added above for printing.
					String[] cqWords = EnglishTokenizer.tokenize2(QID_Question_Map.get(relevantQID)).toLowerCase().split("\\s+");
					
					String alignment = WordVectorQuestionAnswerRanker.alignQAPair(qWords, cqWords, wordvec, word_prob_map, null).getSecond();
					outFile.write("+++++Forward alignment:\n");
					outFile.write(alignment);
					outFile.write("AlignScore="+features[0]+", Dispersion="+features[1]+", Penalty="+features[2]+"\n");
					
					String reverseAlignment = WordVectorQuestionAnswerRanker.alignQAPair(cqWords, qWords, wordvec, word_prob_map, null).getSecond();
					outFile.write("+++++Reverse alignment:\n");
					outFile.write(reverseAlignment);
					outFile.write("AlignScore="+features[3]+", Dispersion="+features[4]+", Penalty="+features[5]+"\n");
				}else{			
					String[] tWords = EnglishTokenizer.tokenize2(title).toLowerCase().split("\\s+");
					
					String alignment = WordVectorQuestionAnswerRanker.alignQAPair(qWords, tWords, wordvec, word_prob_map, null).getSecond();
					
					outFile.write("+++++Forward alignment:\n");
					outFile.write(alignment);
					outFile.write("AlignScore="+features[0]+", Dispersion="+features[1]+", Penalty="+features[2]+"\n");
					
					String reverseAlignment = WordVectorQuestionAnswerRanker.alignQAPair(tWords, qWords, wordvec, word_prob_map, null).getSecond();
					outFile.write("+++++Reverse alignment:\n");
					outFile.write(reverseAlignment);
					outFile.write("AlignScore="+features[3]+", Dispersion="+features[4]+", Penalty="+features[5]+"\n");
				}
				
				outFile.write("============Alignments with contents ==============\n");
				
				String[] cWords = EnglishTokenizer.tokenize2(content).toLowerCase().split("\\s+");
				// Only the content alignment receives the stop-word set; the question and title
				// alignments pass null.
				String contentAlignment = WordVectorQuestionAnswerRanker.alignQAPair(qWords, cWords, wordvec, word_prob_map, stopWords).getSecond();
				outFile.write(contentAlignment);
				outFile.write("AlignScore="+features[6]+", Dispersion="+features[7]+", Penalty="+features[8]+", ReleventWords="+features[9]+"\n");
				
				outFile.write("\n");
				
				
				if(polarity.equals("1"))
				{
					correctFound = true;
				}
				
				outCount++;
				
				
				// stop after at least five candidates once a correct answer has been printed
				if(correctFound && outCount >= 5)
				{
					break;
				}
			}
		}
		
		outFile.close();
	}
	
	/**
	 * Drops the candidate IDs and keeps one list of (features, polarity) pairs per question, in
	 * the map's key order, which is the grouped form QAEvaluater is built from.
	 */
	public static List<List<Pair<List<Double>, String>>> readSamples(String featurePath) throws IOException
	{
		Map<String, List<Triple<String, String, List<Double>>>> QID_AID_Polarity_Features_map = readSamples2(featurePath);
		
		List<List<Pair<List<Double>, String>>> samples = new ArrayList<List<Pair<List<Double>,String>>>();
				
		for(String QID: QID_AID_Polarity_Features_map.keySet())
		{
			List<Triple<String, String, List<Double>>> candidates = QID_AID_Polarity_Features_map.get(QID);
			
			List<Pair<List<Double>,String>> sampleCandiates = new ArrayList<Pair<List<Double>,String>>();
			
			for(Triple<String, String, List<Double>> triple: candidates)
			{
				String polarity = triple.getSecond();
				List<Double> features = triple.getThird();
				
				Pair<List<Double>, String> pair = new Pair<List<Double>, String>(features, polarity);
				
				sampleCandiates.add(pair);
			}
			
			samples.add(sampleCandiates);
		}
		
		return samples;
	}
	
	/**
	 * Groups rows by question ID in a TreeMap, keeping each row's candidate ID, polarity and
	 * parsed features in file order.
	 */
	public static Map<String, List<Triple<String, String, List<Double>>>> readSamples2(String featurePath) 
			throws IOException
	{
		Map<String, List<Triple<String, String, List<Double>>>> QID_AID_Polarity_Features_map = new TreeMap<String, List<Triple<String, String, List<Double>>>>();
		
		BufferedReader inFile = IOUtils.build_UTF8_InputStream(featurePath);
		String line = "";
		
		while((line = inFile.readLine()) != null)
		{
			// Only fields 0 to 3 are read here; any extra fields are ignored, and a row with fewer
			// than four fields throws.
			String[] tmps = line.split("\t");
			
			String QID = tmps[0];
			String AID = tmps[1];
			String polarity = tmps[2];
			String featureString = tmps[3];
			
			// A feature string with leading whitespace yields an empty first token, which
			// Double.valueOf rejects with NumberFormatException.
			tmps = featureString.split("\\s+");
			
			
			List<Double> features = new ArrayList<Double>(tmps.length);
			
			for(int i=0; i<tmps.length; i++)
			{
				Double feature = Double.valueOf(tmps[i]);
				
				features.add(feature);
				
			}
			
			Triple<String, String, List<Double>> pair = new Triple<String, String, List<Double>>(AID, polarity, features);
			
			List<Triple<String, String, List<Double>>> candidates = null;
			
			// Get-or-create; putting the list back each time is harmless because it is the same
			// list object.
			if(QID_AID_Polarity_Features_map.containsKey(QID))
			{
				candidates = QID_AID_Polarity_Features_map.get(QID);
			}else
			{
				candidates = new ArrayList<Triple<String,String,List<Double>>>();
			}
			
			candidates.add(pair);
			
			QID_AID_Polarity_Features_map.put(QID, candidates);
		}
		
		inFile.close();
		
		return QID_AID_Polarity_Features_map;
	}
	
	/**
	 * Same grouping as readSamples2, except the first triple element is the whole raw row, so rank
	 * can re-split it for the candidate ID, feature string and related question ID.
	 */
	public static Map<String, List<Triple<String, String, List<Double>>>> readSamples3(String featurePath) 
			throws IOException
	{
		Map<String, List<Triple<String, String, List<Double>>>> QID_Line_Polarity_Features_map = new TreeMap<String, List<Triple<String, String, List<Double>>>>();
		
		BufferedReader inFile = IOUtils.build_UTF8_InputStream(featurePath);
		String line = "";
		
		while((line = inFile.readLine()) != null)
		{
			String[] tmps = line.split("\t");
			
			String QID = tmps[0];
			String AID = tmps[1];
			String polarity = tmps[2];
			String featureString = tmps[3];
			
			tmps = featureString.split("\\s+");
			
			
			List<Double> features = new ArrayList<Double>(tmps.length);
			
			for(int i=0; i<tmps.length; i++)
			{
				Double feature = Double.valueOf(tmps[i]);
				
				features.add(feature);
				
			}
			
			Triple<String, String, List<Double>> pair = new Triple<String, String, List<Double>>(line, polarity, features);
			
			List<Triple<String, String, List<Double>>> candidates = null;
			
			if(QID_Line_Polarity_Features_map.containsKey(QID))
			{
				candidates = QID_Line_Polarity_Features_map.get(QID);
			}else
			{
				candidates = new ArrayList<Triple<String,String,List<Double>>>();
			}
			
			candidates.add(pair);
			
			QID_Line_Polarity_Features_map.put(QID, candidates);
		}
		
		inFile.close();
		
		return QID_Line_Polarity_Features_map;
	}
	
	
	/**
	 * Writes one feature row for every pair of question and document, so output size is the number
	 * of QIDs times the collection size, plus a parallel ".alignment" file of readable alignments;
	 * each QID must be present in QID_AID_Map, since the expected ID is compared with equals
	 * below.
	 */
	public static void buildFeature(List<String> QIDs, Map<String, String> QID_Question_Map, 
			Map<String, Pair<String, String>> AID_Title_Content_Map, 
			Map<String, String> QID_AID_Map, WordVectorAligner wordvec,
			Map<String, Double> word_prob_map, Set<String> stopWords,
			String outPath) throws IOException 
			{
		BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outPath);
		BufferedWriter alignmentOutFile = IOUtils.build_UTF8_OutputStream(outPath + ".alignment");
		
		
		for(String QID: QIDs)
		{
			String question = QID_Question_Map.get(QID);
			String[] qWords = EnglishTokenizer.tokenize2(question).toLowerCase().split("\\s+");
			
			
			
			String AID = QID_AID_Map.get(QID);
			
			for(String curAID: AID_Title_Content_Map.keySet())
			{
				Pair<String, String> pair = AID_Title_Content_Map.get(curAID);
				String title = pair.getFirst();
				// Keeps only the text after the last colon, so "A: B: C" becomes "C"; the cut
				// title is used both for tokens and for the printed text.
				if(title.contains(":")){
					title = title.substring(title.lastIndexOf(":") + 1).trim();
				}
				String content = pair.getSecond();
				
				String[] tWords = EnglishTokenizer.tokenize2(title).toLowerCase().split("\\s+");
				String[] cWords = EnglishTokenizer.tokenize2(content).toLowerCase().split("\\s+");
				
				String outString = "Question:\n" + question + "\n" 
						+ "Answer title:\n" + title + "\n" 
						+ "Answer Content:\n" + content + "\n";
				
				
				// Features are appended in order: title alignment, content alignment with stop
				// words, reverse title alignment, then the relevant-word score.
				List<Double> features = new ArrayList<Double>();
				
				// alignment score with title
				Pair<List<Double>, String> result = WordVectorQuestionAnswerRanker.alignQAPair(qWords, tWords, wordvec, word_prob_map, null);
				features.addAll(result.getFirst());
				
				outString += "Alignment with title:\n" + result.getSecond();
				
				
				// alignment score with content
				result = WordVectorQuestionAnswerRanker.alignQAPair(qWords, cWords, wordvec, word_prob_map, stopWords);
				features.addAll(result.getFirst());
				
				outString += "Alignment with content:\n" + result.getSecond();
				
				
				// reverse alignment score 
				result = WordVectorQuestionAnswerRanker.alignQAPair(tWords, qWords, wordvec, word_prob_map, null);
				features.addAll(result.getFirst());
				
				// find important relevent words
				List<Integer> counts = wordvec.countRelevenctWords(qWords, cWords, stopWords);
				
				
				
				// IDF-weighted count of relevant words
				double score = 0.0;
				
				int contentWords = 0;
				// Sums IDF-weighted relevant-word counts over non-stop question words; for example
				// with "what" and "is" as stop words and "paris" counted 2 with weight 3.0, score
				// is 6.0 over one content word, giving 6.0.
				for(int i=0; i<qWords.length; i++)
				{
					String word = qWords[i];
					
					if(stopWords != null && stopWords.contains(word))
					{
						// skip stop words
						continue;
					}
					
					contentWords ++;
					
					double wordWeight = 0;
					
					if(word_prob_map.containsKey(word))
					{
						wordWeight = word_prob_map.get(word);
					}else
					{
						// Words missing from the table use the "UNK" entry, which must exist, or
						// unboxing the null result throws.
						wordWeight = word_prob_map.get("UNK");
					}
					
					score += counts.get(i) * wordWeight;
				}
				
				
				// average over content words
				score /= (double) contentWords;
				
				// When every question word is a stop word, 0.0 / 0 yields NaN, which is stored as
				// 0.
				if(Double.isNaN(score))
				{
					score = 0;
				}
				
				features.add(score);
				
				
				String polarity = "0";
				
				// Only the document whose ID equals the question's expected answer is positive, so
				// each question gets at most one "1" row.
				if(AID.equals(curAID))
				{
					polarity = "1";
				}
				
				
				String outline = QID + "\t" + curAID + "\t" + polarity +"\t" ;
				
				for(Double feature: features)
				{
					outline += feature + " ";
				}
				
				// Tab-separated header fields and space-separated features, with the trailing
				// space trimmed, form the layout readSamples2 parses back.
				outFile.write(outline.trim() + "\n");
				alignmentOutFile.write(outString.trim() + "\n\n");
			}
			
		}
		
		outFile.close();
		alignmentOutFile.close();
	}

}
