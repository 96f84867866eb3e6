package renviza.watson.wea.faq;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.core.WhitespaceAnalyzer;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.queryparser.classic.QueryParser;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.store.FSDirectory;

import renviza.datastructure.Triple;
import renviza.util.CSVUtils;
import renviza.util.IOUtils;
import renviza.util.NumUtils;
import renviza.watson.WordVectorAligner;
import renviza.watson.wea.common.NewXmlIOUtils2SupportDependency;
import renviza.watson.wea.common.WEAPAU;
import renviza.watson.wea.common.WordVectorCrop;
import renviza.watson.wea.competition6.LuceneSearchComponent_6_2;

public class FAQProcess {

	public static List<Triple<String, String, List<String>>> readAllQuestions (String inpath) throws IOException {
		List<Triple<String, String, List<String>>> questions = new ArrayList<>();
		List<String> allLines = IOUtils.readLines(inpath);
		for (String line : allLines) {
			String[] items = line.split("\t");
			String qid = items[0];
			String text = items[1];
			String aids = items[2];
			aids = aids.substring(1, aids.length()-1);
			List<String> allAIDs = Arrays.asList(aids.split(", "));
			
			questions.add(new Triple<String, String, List<String>>(qid, text, allAIDs));
		}
		return questions;
	}
	
	public static void collect_all_answers () throws IOException {
			String domain = "allstate";
		
			String baseDir = "/5mb/e/qaRanker01/learn2rank/data/FAQ/";
			System.out.println("domain: " + domain);
			
			List<String> names = Arrays.asList("train", "dev1", "dev2");
			List<Triple<String, String, List<String>>> questions = new ArrayList<>();
			for (String name : names) {
				String inpath = baseDir + domain + "." + name + ".tsv";
				questions.addAll(readAllQuestions(inpath));
			}
			System.out.println("num of questions: " + questions.size());
			
			Set<String> AIDs = new TreeSet<>();
			for (Triple<String, String, List<String>> question : questions) {
				AIDs.addAll(question.getThird());
			}
			System.out.println("num of aids: " + AIDs.size());
			
			String answerPath = "/nls/p/1193/ws/ws/watson/wea_data/competition4/preprocessed/tok/" + domain + ".PAUs.tok.clean";
			Map<String, WEAPAU> ID_PAU_Map = NewXmlIOUtils2SupportDependency.readPAUsFromRawFile(answerPath);
			System.out.println("num of PAUs: " + ID_PAU_Map.keySet().size());
			
			String outPath = baseDir + domain + ".answers.xml";
			System.out.println(outPath);
			BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outPath);
			for (String AID : AIDs) {
				WEAPAU curPAU = ID_PAU_Map.get(AID);
				if (curPAU == null) {
					System.out.println(AID);
					continue;
				}
				
				outFile.write("<document>\n");
				outFile.write("<id>" + AID + "</id>\n");
				outFile.write("<answerkeys>" + AID + "</answerkeys>\n");
				outFile.write("<title>\n");
				
				String title = curPAU.getTitle();
				title = title.replace("<sentDelimiter>", "\n");
			
				outFile.write(title + "\n");
				outFile.write("</title>\n");
				
				outFile.write("<text>\n");
				
				String content = curPAU.getContent();
				content = content.replace("<sentDelimiter>", "\n");
				
				outFile.write(content + "\n");
				outFile.write("</text>\n");
				
				outFile.write("</document>\n");
			}
			outFile.close();
	}

	public static void splitDataSet () throws IOException {
		String domain = "allstate";
	
		String baseDir = "/5mb/e/qaRanker01/learn2rank/data/FAQ/";
		System.out.println("domain: " + domain);
		
		List<String> names = Arrays.asList("train", "dev1", "dev2");
		List<Triple<String, String, List<String>>> questions = new ArrayList<>();
		for (String name : names) {
			String inpath = baseDir + domain + "." + name + ".tsv";
			questions.addAll(readAllQuestions(inpath));
		}
		System.out.println("num of questions: " + questions.size());
		NumUtils.shuffle(questions);
		NumUtils.shuffle(questions);
		NumUtils.shuffle(questions);

		String outDir = baseDir + "newsplit/";
		
		List<Triple<String, String, List<String>>> testQuestions  = new ArrayList<>();
		List<Triple<String, String, List<String>>> devQuestions   = new ArrayList<>();
		List<Triple<String, String, List<String>>> trainQuestions = new ArrayList<>();
		for (int i = 0; i < questions.size(); i++) {
			Triple<String, String, List<String>> question = questions.get(i);
			if (i < 200) {
				testQuestions.add(question);
			} else if (i < 400) {
				devQuestions.add(question);
			} else {
				trainQuestions.add(question);
			}
		}
		
		String testPath = outDir + domain + ".test.tsv";
		dumpOutQuesitons(testQuestions, testPath);
		
		String devPath = outDir + domain + ".dev.tsv";
		dumpOutQuesitons(devQuestions, devPath);
		
		String trainPath = outDir + domain + ".train.tsv";
		dumpOutQuesitons(trainQuestions, trainPath);
	}
	
	public static void dumpOutQuesitons (List<Triple<String, String, List<String>>> questions, String outPath) throws IOException {
		BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outPath);
		for (Triple<String, String, List<String>> question : questions) {
			outFile.write(question.getFirst() + "\t" + question.getSecond() + "\t" + question.getThird() + "\n");
		}
		outFile.close();
	}
	
	public static void coverage () throws IOException {
		String domain = "allstate";
	
		String baseDir = "/5mb/e/qaRanker01/learn2rank/data/FAQ/newsplit/";
		System.out.println("domain: " + domain);

		String trainPath = baseDir + domain + ".train.tsv";
		String devPath = baseDir + domain + ".dev.tsv";
		String testPath = baseDir + domain + ".test.tsv";
		
		List<Triple<String, String, List<String>>> trainQuestions = readAllQuestions(trainPath);
		List<Triple<String, String, List<String>>> devQuestions = readAllQuestions(devPath);
		List<Triple<String, String, List<String>>> testQuestions = readAllQuestions(testPath);
		
		Set<String> AIDs = new TreeSet<>();
		for (Triple<String, String, List<String>> question : trainQuestions) {
			AIDs.addAll(question.getThird());
		}
		
		// a question is covered if at least one of its answer ids occurs in the training set
		int total = devQuestions.size();
		int correct = 0;
		l1:
		for (Triple<String, String, List<String>> question : devQuestions) {
			List<String> curAIDs = question.getThird();
			for (String curAID: curAIDs) {
				if (AIDs.contains(curAID)) {
					correct += 1;
					continue l1;
				}
			}
		}
		System.out.println("dev set coverage: " + (float)correct/total);
	
		total = testQuestions.size();
		correct = 0;
		l2:
		for (Triple<String, String, List<String>> question : testQuestions) {
			List<String> curAIDs = question.getThird();
			for (String curAID: curAIDs) {
				if (AIDs.contains(curAID)) {
					correct += 1;
					continue l2;
				}
			}
		}
		System.out.println("test set coverage: " + (float)correct/total);	
	}
	
	public static void tsv2csv(String inpath, String outpath) throws IOException {
		List<Triple<String, String, List<String>>> questions = readAllQuestions(inpath);
		BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outpath);
		for (Triple<String, String, List<String>> question : questions) {
			String outline = CSVUtils.escape(question.getSecond()) + "," + String.join(",", question.getThird());
			outFile.write(outline + "\n");
		}
		outFile.close();
	}
	
	public static void generate_CSV_files () throws IOException {
		String inDir = "/5mb/e/qaRanker01/learn2rank/data/FAQ/newsplit/";
		String outDir = "/5mb/e/qaRanker01/learn2rank/data/FAQ/newsplit/csv/";
		
		File dir = new File(inDir);
		String[] filenames = dir.list();
		for (String filename: filenames) {
			if (filename.endsWith(".tsv")) {
				String inpath = inDir + filename;
				System.out.println(inpath);
				String outpath = outDir + filename + ".csv";
				System.out.println(outpath);
				
				tsv2csv(inpath, outpath);
			}
		}
	}
	
	
	public static List<Triple<String, List<String>, List<String>>> readAllQuestions2 (String inpath) throws IOException {
		List<Triple<String, List<String>, List<String>>> questions = new ArrayList<>();
		List<String> allLines = IOUtils.readLines(inpath);
		for (String line : allLines) {
			String[] items = line.split("\t");
			String qid = items[0];
			String text = items[1];
			List<String> texts = new ArrayList<String>(1);
			texts.add(text);
			String aids = items[2];
			aids = aids.substring(1, aids.length()-1);
			List<String> allAIDs = Arrays.asList(aids.split(", "));

			questions.add(new Triple<String, List<String>, List<String>>(qid, texts, allAIDs));
		}
		return questions;
	}

	public static void generate_ranklist () throws IOException, org.apache.lucene.queryparser.classic.ParseException {
		String domain = "allstate";
		
		String baseDir = "/5mb/e/qaRanker01/learn2rank/data/FAQ/newsplit/";
		System.out.println("domain: " + domain);

		String trainPath = baseDir + domain + ".train.tsv";
		String devPath = baseDir + domain + ".dev.tsv";
		String testPath = baseDir + domain + ".test.tsv";

		
		List<Triple<String, List<String>, List<String>>> trainQuestions = readAllQuestions2(trainPath);
		List<Triple<String, List<String>, List<String>>> devQuestions = readAllQuestions2(devPath);
		List<Triple<String, List<String>, List<String>>> testQuestions = readAllQuestions2(testPath);
		

		String indexPath = "/5mb/e/qaRanker01/competition6/lucene/" + domain;
		System.out.print("Building lucene index ... ");
		LuceneSearchComponent_6_2.buildIndex(indexPath, trainQuestions);
		System.out.println("DONE!");
		String field = "text";
		IndexReader reader = DirectoryReader.open(FSDirectory.open(Paths.get(indexPath)));
		IndexSearcher searcher = new IndexSearcher(reader);
		Analyzer analyzer = new WhitespaceAnalyzer();
		QueryParser parser = new QueryParser(field, analyzer);

		int n = 100;
		boolean allowExactMatch = false;
		
		String trainOutPath = "/5mb/e/qaRanker01/learn2rank/data/FAQ/newsplit/ranklist/" + domain + ".train.ranklist";
		List<Triple<String, List<String>, List<String>>> curResults = LuceneSearchComponent_6_2.searchCandidatesForQuestions(searcher, parser, trainQuestions, n, allowExactMatch);
		LuceneSearchComponent_6_2.outputRankList(curResults, trainOutPath);
		
		allowExactMatch = true;
		String devOutPath = "/5mb/e/qaRanker01/learn2rank/data/FAQ/newsplit/ranklist/" + domain + ".dev.ranklist";
		curResults = LuceneSearchComponent_6_2.searchCandidatesForQuestions(searcher, parser, devQuestions, n, allowExactMatch);
		LuceneSearchComponent_6_2.outputRankList(curResults, devOutPath);
		
		
		String testOutPath = "/5mb/e/qaRanker01/learn2rank/data/FAQ/newsplit/ranklist/" + domain + ".test.ranklist";
		curResults = LuceneSearchComponent_6_2.searchCandidatesForQuestions(searcher, parser, testQuestions, n, allowExactMatch);
		LuceneSearchComponent_6_2.outputRankList(curResults, testOutPath);
		
		reader.close();
	}
	
	
	public static Set<String> collectAllWords (String inpath) throws IOException {
		List<String> lines = IOUtils.readLines(inpath);
		Set<String> wordSet = new TreeSet<>();
		for (String line : lines) {
			String[] words = null;
			if (line.contains("\t")) {
				String[] items = line.split("\t");
				if (items.length < 2) continue;
				words = line.split("\t")[1].toLowerCase().split("\\s+");
			} else {
				if (line.startsWith("<")) continue;
				words = line.toLowerCase().split("\\s+");
			}
			for (String word : words) {
				wordSet.add(word);
			}
		}
		return wordSet;
	}
	
    public static void crop_wordvec_usaa_jewel_allstate () throws IOException {
        
        String wordVecPath = "/nls/p/1193/ws/ws/watson/wea_data/competition4/preprocessed/word2vec/WEA_english_new_vectors_300.bin";
        String wordVecType = "word2vec";
        
        System.out.print("Loading word vector ... ");
        WordVectorAligner wordvec = new WordVectorAligner(wordVecPath, wordVecType);
        System.out.print(wordvec.getWordSize());
        System.out.println(" DONE!");
        
        String[] domains =  {"usaa", "jewel", "allstate"};
        String[] datatypes = {"train", "dev", "test"};
        List<String> domains2 = Arrays.asList(domains);
        List<String> names = Arrays.asList(datatypes);
        String baseDir = "/5mb/e/qaRanker01/learn2rank/data/FAQ/newsplit/";
        
        for (String domain: domains2) {
        	System.out.print("Collecting vocabulary ... ");
        	Set<String> vocab = new TreeSet<>();
        	
        	for (String name: names) {
        		String inpath = baseDir + domain + "." + name + ".tsv";
        		vocab.addAll(collectAllWords(inpath));
        	}

        	String unlabeled = "/5mb/e/qaRanker01/learn2rank/data/FAQ/" + domain + ".answers.xml";
        	vocab.addAll(collectAllWords(unlabeled));
        	System.out.println(vocab.size() + " DONE!");
        	
        	String outPath = "/5mb/e/qaRanker01/learn2rank/data/FAQ/newsplit/wordvec/" + domain + ".cropped_word_vec.bin";
        	WordVectorCrop.crop_to_bin_file(wordvec, vocab, outPath);
        }
	}
	
	public static void tsv2xml (String inpath, String outpath) throws IOException {
		BufferedReader inFile = IOUtils.build_UTF8_InputStream(inpath);
		BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outpath);
		String line = "";
		
		while((line = inFile.readLine()) != null) {
			String[] items = line.split("\t");
			String qid = items[0];
			String questionText = items[1];
			String aids = items[2];
			aids = aids.substring(1, aids.length()-1);
			aids = aids.replace(", ", " ");
			
			outFile.write("<document>\n");
			outFile.write("<id>" + qid + "</id>\n");
			outFile.write("<answerkeys>" + aids + "</answerkeys>\n");
			outFile.write("<text>\n");
			outFile.write(questionText + "\n");
			outFile.write("</text>\n");
			outFile.write("</document>\n");
		
		}
		
		inFile.close();
		outFile.close();
	}
	
	public static void main(String[] args) throws IOException, ParseException {
		String inDir = "/5mb/e/qaRanker01/learn2rank/data/FAQ/newsplit";
		String outDir = "/5mb/e/qaRanker01/learn2rank/data/FAQ/newsplit/newxml";
        String[] domains =  {"usaa", "jewel", "allstate"};
        String[] datatypes = {"train", "dev", "test"};
        for (String domain : domains) {
        	for (String datatype : datatypes) {
        		String inpath  = inDir  + "/" + domain + "." + datatype + ".tsv";
        		System.out.println(inpath);
        		String outpath = outDir + "/" + domain + "." + datatype + ".xml";
        		
        		tsv2xml(inpath, outpath);
        	}
        }
        System.out.println("DONE!");
	}

}
