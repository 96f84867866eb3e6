/*
 * Prepares an English–Spanish factoid question dataset through several independent file passes
 * that read and write tab-separated UTF-8 text and share no state. Question files are tokenized
 * with a CoreNLP pipeline, and their answer patterns are wrapped in boundary-matching regular
 * expressions. Spanish split files pick out the matching English lines by question ID, so the two
 * languages stay line-aligned. Labelled passage lines get their raw text from a Lucene index
 * through DocumentFetcher, and vocabularies are gathered from train, dev and test files,
 * optionally filtered by frequency and length; main runs only the filtered vocabulary pass.
 */
package renviza.watson.wea.sts;

import edu.stanford.nlp.pipeline.StanfordCoreNLP;
import edu.stanford.nlp.util.PropertiesUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.apache.lucene.index.IndexReader;
import org.apache.lucene.queryparser.classic.QueryParser;
import org.apache.lucene.search.IndexSearcher;

import renviza.datastructure.Counter;
import renviza.datastructure.Triple;
import renviza.util.IOUtils;
import renviza.watson.wea.factoid.AnswerDocument;
import renviza.watson.wea.factoid.DocumentFetcher;
import renviza.watson.wea.rc.SQuAD.CoreNLPProcesser;

/**
 * Split the English Spanish Dataset into train, dev, test(blind), test(public) four parts. 
 * Extract raw text for the example in each part.
 * 
 * Tokenize the English and Spanish dataset. 
 * Modify the regular expression.
 * 
 */
public class ProcessEnglishSpanishFactoidDataset {
	public static void tokenizeOneFile(String inpath, String outpath) throws IOException {
		// Built once per call and reused for every line, since constructing a CoreNLP pipeline
		// loads its models.
		StanfordCoreNLP pipeline = new StanfordCoreNLP(PropertiesUtils.asProperties("annotators",
				"tokenize,ssplit,pos,lemma,ner", "ssplit.isOneSentence", "true", "tokenize.language", "en"));
		BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outpath); 
		BufferedReader inFile = IOUtils.build_UTF8_InputStream(inpath);
		
		String line = ""; 
		while ((line = inFile.readLine()) != null) {
			String[] items = line.split("\t");
			// Lines with fewer than four tab fields are echoed to the console and left out of the
			// output, so the output can have fewer lines than the input.
			if (items.length < 4) {
				System.out.println(line);
				continue;
			}
			String QID = items[0]; 
			String question = items[1];
			// Drops the first two characters of the fourth field; the third field is never read.
			String regex = items[3].substring(2);
			// Anchors the answer pattern so it matches only as a whole span, preceded by
			// whitespace or the start and followed by a non-word character or the end; e.g. Paris
			// becomes (\s|^)(Paris)(\W|$), which matches in "in Paris." but not in "Parisian".
			regex = "(\\s|^)(" + regex.trim() + ")(\\W|$)";
			
			String question_tok = CoreNLPProcesser.just_tokenize(question, pipeline);
			// Output has three columns: QID, tokenized question, anchored pattern.
			outFile.write(QID + "\t" + question_tok + "\t" + regex + "\n");
		}
		
		inFile.close();
		outFile.close();
	}
	
	
	/**
	 * Applies the same anchoring as tokenizeOneFile to a three-column file whose question is
	 * already tokenized, without running CoreNLP; an already anchored pattern would be wrapped a
	 * second time, so a file should pass through only one of the two.
	 */
	public static void modify_regex(String inpath, String outpath) throws IOException {
		BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outpath); 
		BufferedReader inFile = IOUtils.build_UTF8_InputStream(inpath);
		
		String line = ""; 
		while ((line = inFile.readLine()) != null) {
			String[] items = line.split("\t");
			if (items.length < 3) {
				System.out.println(line);
				continue;
			}
			String QID = items[0]; 
			String question = items[1];
			String regex = items[2];
			regex = "(\\s|^)(" + regex.trim() + ")(\\W|$)";
			
			outFile.write(QID + "\t" + question + "\t" + regex + "\n");
		}
		
		inFile.close();
		outFile.close();
	}
	
	
	/**
	 * Keys each line by its first tab field; the TreeMap keeps IDs sorted, and a later line with
	 * the same ID replaces the earlier one.
	 */
	public static Map<String, String> readOneFile(List<String> lines) throws IOException {
		Map<String, String> ID_String_map = new TreeMap<String, String>();
		for (String line: lines) {
			String[] items = line.split("\t");
			ID_String_map.put(items[0], line);
		}
		return ID_String_map;
	}
	
	
	/**
	 * Walks the Spanish IDs in sorted order and writes a line to each output only when both
	 * languages have that ID, so the two files have equal length and line i of one pairs with line
	 * i of the other; Spanish entries with no English counterpart are dropped without notice.
	 */
	public static void extract(String esInPath, String esOutPath, String enOutPath, Map<String, String> All_English_map) throws IOException {
		Map<String, String> es_map = readOneFile(IOUtils.readLines(esInPath));
		BufferedWriter esOutFile = IOUtils.build_UTF8_OutputStream(esOutPath);
		BufferedWriter enOutFile = IOUtils.build_UTF8_OutputStream(enOutPath);
		
		for (String QID: es_map.keySet()) {
			// Find the English counterparts.
			if (!All_English_map.containsKey(QID))
				continue;
			
			esOutFile.write(es_map.get(QID) + "\n");
			enOutFile.write(All_English_map.get(QID) + "\n");
		}
		esOutFile.close();
		enOutFile.close();
	}
	
	
	public static void extractEnglishBasedOnSpanishSplit() throws IOException {
		// Read in the English train and dev QID list.
		String enDevPath = "/gpfs/dcc01/n17/user1/en_es_factoid/en/dev.tsv";
		String enTrainPath = "/gpfs/dcc01/n17/user1/en_es_factoid/en/train.tsv";
		List<String> EnglishLines = IOUtils.readLines(enDevPath);
		// Dev is read before train, so when an ID appears in both, readOneFile keeps the train
		// line.
		EnglishLines.addAll(IOUtils.readLines(enTrainPath));
		Map<String, String> All_English_map = readOneFile(EnglishLines);
		
		
		// For the four kinds of Spanish split train, dev, test(blind), test(public) 
		// extract the corresponding English part to form new English split.
		String[] types = new String[] {"train", "dev", "blind", "public"};
		// Every split looks up the same English map, so an English line lands in each output whose
		// Spanish split contains its ID.
		for (String type: types) {
			String esInPath = "/gpfs/dcc01/n17/user1/en_es_factoid/es/" + type + ".tsv";
			
			String enOutPath = "/gpfs/dcc01/n17/user1/en_es_factoid/data/en." + type + ".tsv";
			String esOutPath = "/gpfs/dcc01/n17/user1/en_es_factoid/data/es." + type + ".tsv";
			System.out.println(esInPath);
			extract(esInPath, esOutPath, enOutPath, All_English_map);
		}
	}
	
	// Retrieve the raw passage given the PID in passage level or sentence level.
	public static void extractRawText(String inPath, String indexPath, String outPath) throws IOException {
		System.out.print("Loading lucene index ...");
		// The reader is kept in the triple so it can be closed after all lines are done.
		Triple<IndexReader, IndexSearcher, QueryParser> triple = DocumentFetcher.readDocLuceneIndex(indexPath);		
		IndexSearcher searcher = triple.getSecond();
		QueryParser parser = triple.getThird();
		System.out.println("DONE!");
		
		BufferedReader inFile = IOUtils.build_UTF8_InputStream(inPath);
		BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outPath);
		
		String line = "";
		while ((line = inFile.readLine()) != null) {
			// Only lines starting with a 0 or 1 label are passages; any other line, such as a
			// question or a blank separator, is copied unchanged.
			if (!line.startsWith("0\t") && !line.startsWith("1\t")) {
				outFile.write(line + "\n");
				continue;
			}
			
			String[] items = line.split("\t");
			String label = items[0];
			String tokSent = items[1];
			String PID = items[2];
			String rawSent = extract(PID, searcher, parser);
			// Passages whose document is not found in the index are dropped instead of being
			// written without raw text.
			if (rawSent == null)
				continue;
			
			outFile.write(label + "\t" + tokSent + "\t" + rawSent + "\t" + PID + "\n");
		}
		
		outFile.close(); 
		inFile.close();
		triple.getFirst().close();
	}
	
	/** For a dash-separated PID starting with the document ID,
	 * extract the non-truecased raw text representing this passage.
	 */
	public static String extract(String PID, IndexSearcher searcher, QueryParser parser) throws IOException {
		// Expects at least eight dash-separated fields, with the document ID first, so the ID
		// cannot contain a dash; e.g. d-x-0-2-3-4-5-20 fetches document d and asks for sentences 3
		// to 4 with offsets 5 and 20. Fields three to eight must be numeric or Integer.valueOf
		// throws NumberFormatException.
		String[] items = PID.split("-");
		String docID = items[0];
		int passageStart = Integer.valueOf(items[2]), passageEnd = Integer.valueOf(items[3]); 
		
		int sentStart = Integer.valueOf(items[4]);
		int sentEnd = Integer.valueOf(items[5]);
		int startOffsetWithinSentence = Integer.valueOf(items[6]); 
		int endOffsetWithinSentence = Integer.valueOf(items[7]);
		// +------------------------------+
		// | read Raw Passage from index. |
		// +------------------------------+
		AnswerDocument document = DocumentFetcher.readDocFromLuceneIndex(docID, searcher, parser);
		// A missing document yields null, which extractRawText treats as a line to skip.
		if (document == null)
			return null;
		return document.extractRawPassage(sentStart, sentEnd, startOffsetWithinSentence, endOffsetWithinSentence);
	}
	
	
	/** Collect the vocabulary appearing in the each part of the dataset.
	 */
	public static Set<String> collectWords(String path) throws IOException {
		Set<String> words = new TreeSet<String>();
		String line = "";  
		BufferedReader inFile = IOUtils.build_UTF8_InputStream(path);
		
		while ((line = inFile.readLine()) != null) {
			if (line.isEmpty())
				continue;
			
			String[] items = line.split("\t");
			// Labelled lines carry their text in the second field; any other line, such as a
			// question, carries it in the first.
			String text = items[0];
			if (line.startsWith("0\t") || line.startsWith("1\t"))
				text = items[1];
			
			text = text.toLowerCase();
			// Lowercasing folds case variants together, and the set keeps each word once.
			words.addAll(Arrays.asList(text.split("\\s+")));
		}
		
		inFile.close();
		return words;
	}
	
	
	/**
	 * Writes the sorted union of words from the three files to vocab.txt in the same directory,
	 * replacing any earlier file.
	 */
	public static void collectVocab(String baseDir) throws IOException {
		String[] datasets = new String[] {
			"train.tsv", "dev.tsv", "test.tsv"
		};
		
		Set<String> words = new TreeSet<String>();
		for (String dataset: datasets) {
			String inpath = baseDir + "/" + dataset;
			System.out.println(inpath);
			words.addAll(collectWords(inpath));
		}
		
		BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(baseDir + "/vocab.txt");
		for (String word: words)
			outFile.write(word + "\n");
		outFile.close();
	}
	
	
	public static void collectVocab(String baseDir, double threshold) throws IOException {
		String[] datasets = new String[] {
			"train.tsv", "dev.tsv", "test.tsv"
		};
		
		// Counts occurrences across all three files together, so the threshold applies to the
		// total rather than to each file.
		Counter<String> words = new Counter<String>();
		
		for (String dataset: datasets) {
			String inpath = baseDir + "/" + dataset;
			System.out.println(inpath);
			BufferedReader inFile = IOUtils.build_UTF8_InputStream(inpath);
			String line = ""; 
			
			while ((line = inFile.readLine()) != null) {
				if (line.isEmpty())
					continue;
				
				String[] items = line.split("\t");
				String text = items[0];
				if (line.startsWith("0\t") || line.startsWith("1\t"))
					text = items[1];
				
				text = text.toLowerCase();
				List<String> curWords = Arrays.asList(text.split("\\s+"));
				for (String word: curWords)
					words.add(word);
			}
			inFile.close();
		}
		
		BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(baseDir + "/vocab.txt");
		for (String word: words.keySet()) {
			double count = words.getCount(word);
			// With threshold 5, a word seen 4 times in total is left out; the length test then
			// drops any word over ten characters, e.g. "university" (10) stays but "information"
			// (11) goes.
			if (count < threshold)
				continue;
			if (word.length() > 10)
				continue;
			
			outFile.write(word + "\n");
		}
		
		outFile.close();
	}
	
	
	/**
	 * Input is blocks: a question line (tokenized, raw, QID, pattern), then passage lines
	 * (judgement, tokenized, raw, PID) up to a blank line or the end of the file; each block must
	 * begin with a four-field question line.
	 */
	public static void processPassageFile(String inpath, String outpath) throws IOException {
		StanfordCoreNLP pipeline = new StanfordCoreNLP(PropertiesUtils.asProperties("annotators",
				"tokenize,ssplit,pos,lemma,ner", "ssplit.isOneSentence", "true", "tokenize.language", "en"));
		BufferedReader inFile = IOUtils.build_UTF8_InputStream(inpath);
		BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outpath);
		String line = "";
		
		while ((line = inFile.readLine()) != null) {
			// Question in the first line.
			String question = line;
			String[] items = question.split("\t");
			
			String questionTok = items[0];
			String questionRaw = items[1];
			String QID = items[2];
			String regex = items[3];
			
			String processedQuestion = CoreNLPProcesser.process(questionRaw, pipeline);
			// Replaces the tokenized question with the CoreNLP-processed raw question, moving the
			// raw text to the first column.
			outFile.write(questionRaw + "\t" + processedQuestion + "\t" + QID + "\t" + regex + "\n");
			
			// Passages follow until an empty line or the end of the file.
			while ((line = inFile.readLine()) != null && !line.isEmpty()) {
				String[] items1 = line.split("\t");
				String judgement = items1[0];
				String passageTok = items1[1];
				String passageRaw = items1[2];
				String PID = items1[3];
					
				String processedPassage = CoreNLPProcesser.process(passageRaw, pipeline);
				outFile.write(judgement + "\t" + passageRaw + "\t" + processedPassage + "\t" + PID + "\n");
			}
			
			// Keeps the blank line between blocks so the output has the same block layout as the
			// input.
			outFile.write("\n");
		}
		
		inFile.close();
		outFile.close();
	}
	
	
	public static void main(String[] args) throws IOException {
		String baseDir = "/u/user/user1/sentence_match/es_wiki3";
		double threshold = 5;
		// Builds the frequency-filtered vocabulary, keeping words seen at least five times.
		collectVocab(baseDir, threshold);
		
		System.out.println("DONE!");
	}

}
