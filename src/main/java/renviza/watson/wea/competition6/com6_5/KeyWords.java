/*
 * Offline corpus analyses over records read by UniformFormat.readDocuments, each a triple of an
 * id, a list of text lines and a list of answer keys. Separate static methods build per-key word
 * counts, per-word key counts, a high-count word list, question–passage n-gram overlaps,
 * answer-key coverage sets and character-trigram rewrites of text, each reading and writing fixed
 * paths. stop_words parses the words.answerKey file that Key_Words writes, so Key_Words must run
 * first. Shared helpers collectNgrams, overlap and toCharacterNgram hold no state. main runs only
 * convert_to_char.
 */
package renviza.watson.wea.competition6.com6_5;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import renviza.datastructure.Counter;
import renviza.datastructure.Triple;
import renviza.util.IOUtils;
import renviza.watson.knn.UniformFormat;

public class KeyWords
{
	/**
	 * Counts every whitespace token of each technote and training question under each of its
	 * answer keys. It then keeps, per key, only the words counted more than once there and at most
	 * once under every other key, and writes them to words.dict.
	 */
	public static void collectKeyWordsForEachAnswerKey(String[] args) throws Exception
	{
		String technotespath = "/5mb/e/qaRanker01/competition6/data_6_5/passages/20151124/data/technotes.xml";
		String trainpath = "/5mb/e/qaRanker01/competition6/data_6_5/passages/20151124/data/train.xml";
		
		System.out.println("Reading all the documents ... ");
		List<Triple<String, List<String>, List<String>>> documents
			= UniformFormat.readDocuments(technotespath);
		System.out.println("Number of technotes: " + documents.size());
		List<Triple<String, List<String>, List<String>>> questions
			= UniformFormat.readDocuments(trainpath);
		// Questions are merged into the same list, so their text adds to the same per-key totals
		// as the technotes.
		documents.addAll(questions);
		System.out.println("Number of questions: " + questions.size());
		System.out.println("Done! " + documents.size());
			
		System.out.print("Collecting all words for each answer key ... ");
		Map<String, Counter<String>> answerKey_words_counter = new TreeMap<String,Counter<String>>();
		
		for(Triple<String, List<String>, List<String>> document : documents)
		{
			// Text lines are joined with spaces and split on whitespace runs, so a document with
			// two keys adds all its tokens to both. Example: lines "a b" and "b" give tokens a, b,
			// b, so each key gets a:1 and b:2.
			String text = String.join(" ", document.getSecond());
			
			String[] words = text.split("\\s+");
			
			for(String answerKey : document.getThird())
			{	
				Counter<String> curCounter = null;
				
				if(answerKey_words_counter.containsKey(answerKey))
				{
					curCounter = answerKey_words_counter.get(answerKey);
				}
				else
				{
					curCounter = new Counter<String>();
				}
				
				for(String word : words)
				{
					curCounter.add(word);
				}
				
				// The put stores a newly created counter; for an existing counter it just
				// reassigns the same object.
				answerKey_words_counter.put(answerKey, curCounter);
			}
		}
		
		System.out.println("Done!");
		System.out.println("Number of answer keys: " + answerKey_words_counter.size());
		
		System.out.print("Filtering words for each answer key ... ");
		
		double threshold = 1.0;
		
		// Once a word is in this set, every later key skips it, so a word is kept for at most one
		// key.
		Set<String> removed_words = new TreeSet<String>();
		
		Map<String, Counter<String>> kept_answerKey_words_counter = new TreeMap<String, Counter<String>>();
		for(String answerKey : answerKey_words_counter.keySet())
		{
			Counter<String> curCounter = answerKey_words_counter.get(answerKey);
			
			for(String word : curCounter.keySet())
			{
				if(removed_words.contains(word))
				{
					continue;
				}
				
				double count = curCounter.getCount(word);
				// Words at or below the threshold are skipped without being marked removed, so a
				// later key where the word is frequent can still claim it.
				if(count <= threshold)
					continue;
				
				boolean isShared = false;
				
				// Scans every other key for this word. Example: count 2 here and 2 under another
				// key marks it shared and drops it for all keys; count 1 elsewhere lets it be kept
				// here.
				for(String answerKey2 : answerKey_words_counter.keySet())
				{
					if(answerKey2.equals(answerKey))
						continue;
					
					double count2 = answerKey_words_counter.get(answerKey2).getCount(word);
					
					if(count2 > threshold)
					{
						isShared = true;
						removed_words.add(word);
						break;
					}
				}
				
				if(isShared == false)
				{
					Counter<String> curKeptCounter = null;
					if(kept_answerKey_words_counter.containsKey(answerKey))
					{
						curKeptCounter = kept_answerKey_words_counter.get(answerKey);
					}
					else
					{
						curKeptCounter = new Counter<String>();
					}
					
					curKeptCounter.add(word, count);
					
					kept_answerKey_words_counter.put(answerKey, curKeptCounter);
					
					// The scan has already shown no other key exceeds the threshold, so marking
					// the word only spares later keys a repeat scan.
					removed_words.add(word);
				}
			}
		}
		
		System.out.println("Done!");
		
		String outPath = "/5mb/e/qaRanker01/competition6/data_6_5/passages/20151124/words.dict";
		
		BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outPath);
		
		// Each block is the key, the counter size, the counter's string form, then two blank
		// lines. Keys with no kept words never enter the map and are not written.
		for(String answerKey : kept_answerKey_words_counter.keySet())
		{
			Counter<String> curKeptCounter = kept_answerKey_words_counter.get(answerKey);
			outFile.write(answerKey + "\n");
			outFile.write(curKeptCounter.size() + "\n");
			outFile.write(curKeptCounter.toString() + "\n");
			outFile.write("\n\n");
		}
		outFile.close();
	}
	
	/**
	 * Builds the inverse map: for each distinct token, a counter of answer keys over the documents
	 * containing it. It writes one block per word to words.answerKey.
	 */
	public static void Key_Words() throws Exception
	{
		String technotespath = "/5mb/e/qaRanker01/competition6/data_6_5/passages/20151124/data/technotes.xml";
		String trainpath = "/5mb/e/qaRanker01/competition6/data_6_5/passages/20151124/data/train.xml";
		
		System.out.println("Reading all the documents ... ");
		List<Triple<String, List<String>, List<String>>> documents
			= UniformFormat.readDocuments(technotespath);
		System.out.println("Number of technotes: " + documents.size());
		List<Triple<String, List<String>, List<String>>> questions
			= UniformFormat.readDocuments(trainpath);
		documents.addAll(questions);
		System.out.println("Number of questions: " + questions.size());
		System.out.println("Done! " + documents.size());
		
		System.out.print("Collecting answer keys for each word ... ");
		Map<String, Counter<String>> word_answerKey_map = new TreeMap<String,Counter<String>>();
		
		for(Triple<String, List<String>, List<String>> document : documents)
		{
			String text = String.join(" ", document.getSecond());
			
			// The TreeSet removes repeats, so a token appearing three times in one document still
			// adds only one per answer key of that document.
			Set<String> words = new TreeSet<String>(Arrays.asList(text.split("\\s+")));
			
			for(String word : words)
			{
				for(String answerKey : document.getThird())
				{
					Counter<String> curCounter = null;
					if(word_answerKey_map.containsKey(word))
					{
						curCounter = word_answerKey_map.get(word);
					}
					else
					{
						curCounter = new Counter<String>();
					}
					curCounter.add(answerKey);
					word_answerKey_map.put(word, curCounter);
				}
			}
		}
		System.out.println("Done!");
		
		String outPath = "/5mb/e/qaRanker01/competition6/data_6_5/passages/20151124/words.answerKey";
		BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outPath);
		
		for(String word : word_answerKey_map.keySet())
		{
			Counter<String> curKeptCounter = word_answerKey_map.get(word);
			outFile.write(word + "\n");
			// stop_words parses this second line of each block as the word's count.
			outFile.write(curKeptCounter.size() + "\n");
			outFile.write(curKeptCounter.toString() + "\n");
			outFile.write("\n\n");
		}
		outFile.close();
	}
	
	/**
	 * Reads words.answerKey block by block and writes, tab-separated, each word whose count line
	 * exceeds 5000 to stopwords.dict.
	 */
	public static void stop_words() throws IOException
	{
		int threshold = 5000;
		String inpath = "/5mb/e/qaRanker01/competition6/data_6_5/passages/20151124/words.answerKey";
		String outpath = "/5mb/e/qaRanker01/competition6/data_6_5/passages/20151124/stopwords.dict";
		
		BufferedReader inFile = IOUtils.build_UTF8_InputStream(inpath);
		BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outpath);
		
		String line = "";
		while((line = inFile.readLine()) != null)
		{
			// Blank separator lines are skipped, and so are lines containing a tab. Any other line
			// is taken as a word. The line after it must then parse as an integer, or
			// Integer.valueOf throws NumberFormatException.
			if(line.contains("\t"))
				continue;
			if(line.isEmpty())
				continue;
			
			String word = line;
			line = inFile.readLine();
			int count = Integer.valueOf(line);
			if(count > threshold)
			{
				outFile.write(word + "\t" + count + "\n");
			}
		}
		inFile.close();
		outFile.close();
	}
	
	/**
	 * For each ranked question, takes the union of its single-token overlaps with all positive
	 * passages and, separately, with all negative ones. It counts each word once per set, so a
	 * word in both sets adds 2 for that question. The counts go to overlap.words.1.
	 */
	public static void coveredWords() throws Exception
	{
		int n = 1;
		
		String documentPath = "/5mb/e/qaRanker01/competition6/data_6_5/passages/20151124/data2/train.documents";
		String trainPath = "/5mb/e/qaRanker01/competition6/data_6_5/passages/20151124/data2/train.xml";
		String rankListPath = "/5mb/e/qaRanker01/competition6/data_6_5/passages/20151124/data2/train.ranklist";
		
		System.out.println("Reading all the documents ... ");
		List<Triple<String, List<String>, List<String>>> documents
			= UniformFormat.readDocuments(documentPath);
		documents.addAll(UniformFormat.readDocuments(trainPath));
		System.out.println("Number of technotes: " + documents.size());
		
		// Ids from both files share one map, so a later record with the same id replaces an
		// earlier one.
		Map<String,String> id_document_map = new TreeMap<String,String>();
		for(Triple<String, List<String>, List<String>> document : documents)
		{
			id_document_map.put(document.getFirst(), String.join(" ", document.getSecond()));
		}
		
		List<Triple<String, List<String>, List<String>>> allRanklist
			= UniformFormat.readRankListByPrefix(rankListPath, 1000, false);
		
		Counter<String> effectiveWordCounter = new Counter<String>();
		
		for(Triple<String, List<String>, List<String>> curRankList : allRanklist)
		{
			//qid prefix
			String qid = curRankList.getFirst();
			
			String question = id_document_map.get(qid);
		
			// Rank-list ids with no document text are printed and skipped.
			if(question == null)
			{
				System.out.println(qid);
				continue;
			}
			
			List<String> polarities = curRankList.getSecond();
			
			List<String> aids = curRankList.getThird();
			
			Set<String> p_intersec = new TreeSet<String>();
			Set<String> n_intersec = new TreeSet<String>();
			
			for(int i=0;i<polarities.size();i++){
				
				String polarity = polarities.get(i);
				String aid = aids.get(i);
				
				// Every passage id in the rank list must be in the map. A null answer reaches
				// collectNgrams, where text.split throws NullPointerException.
				String answer = id_document_map.get(aid);
				
				// Only the exact string "1" marks a positive passage; any other polarity value
				// falls into the negative set.
				if(polarity.equals("1"))
				{
					p_intersec.addAll(overlap(question, answer, n));
				}
				else
				{
					n_intersec.addAll(overlap(question, answer, n));
				}
			}
			
			for(String word : p_intersec) {
				effectiveWordCounter.add(word);
			}
			
			
			for(String word : n_intersec){
				effectiveWordCounter.add(word);
			}
		}
		
		String outPath = "/5mb/e/qaRanker01/competition6/data_6_5/passages/20151124/overlap.words." + n;
		BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outPath);
		outFile.write(effectiveWordCounter.toString() + "\n");
		outFile.close();
	}
	
	//exclude the overlap
	public static void sparse_feature_analysis() throws Exception
	{
		int n = 3;
		
		String documentPath = "/5mb/e/qaRanker01/competition6/data_6_5/passages/20151124/data2/train.documents";
		String trainPath = "/5mb/e/qaRanker01/competition6/data_6_5/passages/20151124/data2/train.xml";
		String rankListPath = "/5mb/e/qaRanker01/competition6/data_6_5/passages/20151124/data2/train.ranklist";
		
		System.out.println("Reading all the documents ... ");
		List<Triple<String, List<String>, List<String>>> documents
			= UniformFormat.readDocuments(documentPath);
		documents.addAll(UniformFormat.readDocuments(trainPath));
		System.out.println("Number of technotes: " + documents.size());
		
		Map<String,String> id_document_map = new TreeMap<String,String>();
		for(Triple<String, List<String>, List<String>> document : documents)
		{
			id_document_map.put(document.getFirst(), String.join(" ", document.getSecond()));
		}
		
		List<Triple<String, List<String>, List<String>>> allRanklist
			= UniformFormat.readRankListByPrefix(rankListPath, 1000, false);
		
		Counter<String> effectiveWordCounter = new Counter<String>();
		
		for(Triple<String, List<String>, List<String>> curRankList : allRanklist)
		{
			//qid prefix
			String qid = curRankList.getFirst();
			
			String question = id_document_map.get(qid);
		
			if(question == null)
			{
				System.out.println(qid);
				continue;
			}
			
			List<String> polarities = curRankList.getSecond();
			
			List<String> aids = curRankList.getThird();
			
			Set<String> p_intersec = new TreeSet<String>();
			Set<String> n_intersec = new TreeSet<String>();
			
			for(int i=0;i<polarities.size();i++){
				
				String polarity = polarities.get(i);
				String aid = aids.get(i);
				
				String answer = id_document_map.get(aid);
				
				if(polarity.equals("1"))
				{
					p_intersec.addAll(overlap(question, answer, n));
				}
				else
				{
					n_intersec.addAll(overlap(question, answer, n));
				}
			}
			
			for(String word : p_intersec) {
				// Example: question "a b", positive passage "a b c", negative passage "b d". The
				// positive overlap {a, a_b, b} minus the negative {b} counts a and a_b.
				if(n_intersec.contains(word))
					continue;
				effectiveWordCounter.add(word);
			}
		}
		
		String outPath = "/5mb/e/qaRanker01/competition6/data_6_5/passages/20151124/effective.words" + n;
		BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outPath);
		outFile.write(effectiveWordCounter.toString() + "\n");
		outFile.close();
	}
	
	/**
	 * Returns the distinct n-grams of every length 1 through N, with words joined by underscores.
	 * Example: "x y z" with N = 2 gives {x, x_y, y, y_z, z}. N of zero or less gives an empty set,
	 * and leading whitespace yields an empty first token.
	 */
	public static Set<String> collectNgrams(String text, int N)
	{
		List<String> words = Arrays.asList(text.split("\\s+"));
		Set<String> ngrams = new TreeSet<String>();
		for(int n=0;n<N;n++) 
		{
			for(int s=0;s<words.size();s++)
			{
				int e = s+n+1;
				
				// Later start positions only leave fewer words, so no n-gram of this length fits
				// past here.
				if(e>words.size())
				{
					break;
				}
				
				String curNgram = null;
				
				for(int l=s;l<e;l++)
				{
					if(curNgram == null)
						curNgram = words.get(l);
					else
						curNgram += "_" + words.get(l);
				}
				
				ngrams.add(curNgram);
			}
		}
		return ngrams;
	}
	/**
	 * Returns the sorted n-grams of lengths 1 through n that occur in both texts, using
	 * collectNgrams on each side.
	 */
	public static Set<String> overlap(String text1, String text2, int n)
	{
		
		Set<String> words1 = collectNgrams(text1, n);
		Set<String> words2 = collectNgrams(text2, n);
		
		Set<String> intersec = new TreeSet<String>();
		
		for(String word : words1)
		{
			if(words2.contains(word))
			{
				intersec.add(word);
			}
		}
		
		return intersec;
	}
	
	/**
	 * Counts how many test and dev questions have at least one answer key that also appears among
	 * the training questions' keys. It prints each uncovered question id, then the training key
	 * count, the test/dev key count, the total and the covered number.
	 */
	public static void statisticNoAnswer() throws Exception
	{
		String trainPath = "/5mb/e/qaRanker01/competition6/data_6_5/passages/20151124/data_limit_passages/train.xml";
		String testPath = "/5mb/e/qaRanker01/competition6/data_6_5/passages/20151124/data_limit_passages/test.xml";
		String devPath = "/5mb/e/qaRanker01/competition6/data_6_5/passages/20151124/data_limit_passages/dev.xml";
		
		List<Triple<String, List<String>, List<String>>> trainQuestions
			= UniformFormat.readDocuments(trainPath);
		
		List<Triple<String, List<String>, List<String>>> testQuestions
			= UniformFormat.readDocuments(testPath);
		
		// Dev questions are appended to the test list, so both are measured against training keys
		// together.
		testQuestions.addAll(UniformFormat.readDocuments(devPath));
		
		Set<String> allKeys = new TreeSet<String>();
		
		for(Triple<String, List<String>, List<String>> question : trainQuestions)
		{
			allKeys.addAll(question.getThird());
		}
		
		int total = testQuestions.size();
		int covered = 0;
		
		Set<String> validataion_allKeys = new TreeSet<String>();
		
		for(Triple<String, List<String>, List<String>> question : testQuestions)
		{
			validataion_allKeys.addAll(question.getThird());
			boolean isCovered = false;
			for(String answerKey : question.getThird())
			{
				if(allKeys.contains(answerKey))
				{
					isCovered = true;
					break;
				}
			}
			if(isCovered)
			{
				covered++;
			}
			else
			{
				System.out.println(question.getFirst());
			}
		}
		
		System.out.println(allKeys.size());
		System.out.println(validataion_allKeys.size());
		System.out.println(total);
		System.out.println(covered);
	}
	
	/**
	 * Gathers every answer key attached to a passage listed in the training rank list that no
	 * training question carries, and writes the sorted keys to noAnswer.keys.
	 */
	public static void collectNoAnswerQuestion() throws Exception
	{
		String passagesPath = "/5mb/e/qaRanker01/competition6/data_6_5/passages/20151124/data2/train.documents";
		String trainPath = "/5mb/e/qaRanker01/competition6/data_6_5/passages/20151124/data2/train.xml";
		String trainRankListPath = "/5mb/e/qaRanker01/competition6/data_6_5/passages/20151124/data2/train.ranklist";
		
		List<Triple<String, List<String>, List<String>>> trainQuestions
			= UniformFormat.readDocuments(trainPath);
		List<Triple<String, List<String>, List<String>>> passages
			= UniformFormat.readDocuments(passagesPath);
		
		List<Triple<String, List<String>, List<String>>> allRanklist
			= UniformFormat.readRankListByPrefix(trainRankListPath,
				5, false);
		
		Map<String, List<String>> pid_answerKey_map
			= new TreeMap<String, List<String>>();
		
		Set<String> allKeys = new TreeSet<String>();
		
		for(Triple<String, List<String>, List<String>> question : trainQuestions)
		{
			allKeys.addAll(question.getThird());
		}
		
		for(Triple<String, List<String>, List<String>> passage : passages)
		{
			pid_answerKey_map.put(passage.getFirst(), passage.getThird());
		}
		
		Set<String> allNoAnswerKeys = new TreeSet<String>();
		
		for(Triple<String, List<String>, List<String>> rankList : allRanklist)
		{
			List<String> pids = rankList.getThird();
			for(String pid : pids)
			{
				// Every listed passage id must be in the passage map. A null list here makes the
				// for-each throw NullPointerException.
				for(String key : pid_answerKey_map.get(pid))
				{
					if(allKeys.contains(key))
						continue;
					allNoAnswerKeys.add(key);
				}
			}
		}
		
		String outPath = "/5mb/e/qaRanker01/competition6/data_6_5/passages/20151124/noAnswer.keys";
		BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outPath);
		
		for(String key : allNoAnswerKeys)
		{
			outFile.write(key + "\n");
		}
		outFile.close();
	}
	
	/**
	 * Writes the sorted, de-duplicated set of all training-question answer keys to answer.keys,
	 * one per line.
	 */
	public static void collectAnswerKeys() throws Exception
	{
		String trainPath = "/5mb/e/qaRanker01/competition6/data_6_5/passages/20151124/data2/train.xml";
		
		List<Triple<String, List<String>, List<String>>> trainQuestions
			= UniformFormat.readDocuments(trainPath);
		
		Set<String> allKeys = new TreeSet<String>();
		for(Triple<String, List<String>, List<String>> question : trainQuestions)
		{
			allKeys.addAll(question.getThird());
		}
		
		String outPath = "/5mb/e/qaRanker01/competition6/data_6_5/passages/20151124/answer.keys";
		BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outPath);
		
		for(String key : allKeys)
		{
			outFile.write(key + "\n");
		}
		outFile.close();
	}
	
	
	/**
	 * Rewrites each training text line as character trigrams and counts the resulting tokens. It
	 * prints the number of distinct tokens, then Counter.size for arguments 1 to 4.
	 */
	public static void wordStatistic() throws Exception
	{
		String trainPath = "/5mb/e/qaRanker01/competition6/data_6_5/passages/20151124/data2/train.xml";
		
		List<Triple<String, List<String>, List<String>>> passages
			= UniformFormat.readDocuments(trainPath);
		
		Counter<String> wordCounter = new Counter<String>();
		
		for(Triple<String, List<String>, List<String>> passage : passages)
		{
			for(String line : passage.getSecond())
			{
				line = toCharacterNgram(line, 3);
				String[] words  = line.split("\\s+");
				
				for(String word : words)
				{
					wordCounter.add(word);
				}
			}
		}
		
		System.out.println("0:\t" + wordCounter.size());
		System.out.println("1:\t" + wordCounter.size(1));
		System.out.println("2:\t" + wordCounter.size(2));
		System.out.println("3:\t" + wordCounter.size(3));
		System.out.println("4:\t" + wordCounter.size(4));
	}
	
	/**
	 * Replaces each whitespace token of length n or more with its overlapping n-character windows,
	 * in order; shorter tokens stay whole. Example with n = 3: "hello ab" becomes "hel ell llo
	 * ab".
	 */
	public static String toCharacterNgram(String line, int n)
	{
		String[] words = line.split("\\s+");
		
		String outLine = "";
		
		for(String word : words)
		{
			if(word.length() >= n)
			{
				// A token of length L yields L - n + 1 windows, starting at offsets 0 through L -
				// n.
				for(int i=0;i<word.length()-n+1;i++)
				{
					String curWord = "";
					
					for(int j=0;j<n;j++)
					{
						curWord += word.charAt(i+j);
					}
					outLine += " " + curWord.trim();
				}
			}
			else
			{
				outLine += " " + word;
			}
		}
		
		// Each piece was appended with a leading space, so the trim removes the one before the
		// first piece.
		outLine = outLine.trim();
		
		return outLine;
	}
	
	/**
	 * Copies all.documents into the trigram folder line by line. Lines that start with "<" are
	 * copied unchanged, and every other line is rewritten by toCharacterNgram with n = 3.
	 */
	public static void convert_to_char() throws IOException
	{
		String name = "all.documents";
		String inpath = "/5mb/e/qaRanker01/competition6/data_6_5/passages/20151124/only_question/" + name;
		String outpath = "/5mb/e/qaRanker01/competition6/data_6_5/passages/20151124/only_question/trigram/" + name;
		
		BufferedReader inFile = IOUtils.build_UTF8_InputStream(inpath);
		BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outpath);
		
		String line = "";
		while((line = inFile.readLine()) != null)
		{
			if(!line.startsWith("<"))
			{
				line = toCharacterNgram(line, 3);
			}
			outFile.write(line + "\n");
		}
		
		inFile.close();
		outFile.close();
	}
	
	public static void main(String[] args) throws Exception
	{
		convert_to_char();

		System.out.println("DONE!");
	}

}
