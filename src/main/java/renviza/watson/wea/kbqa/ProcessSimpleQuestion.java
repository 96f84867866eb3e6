/*
 * Prepares a question set over a knowledge base for relation ranking, where each input line holds
 * subject, relation, object and question text separated by tabs. The question column can be peeled
 * out for outside tokenization and merged back by line position. loadKB maps each subject to its
 * relations, and buildRankList uses that map to write one block per question: the question, then
 * every candidate relation with a 0/1 label, then a blank line. collectAllWords reads those blocks
 * back into a vocabulary, which main uses to crop a word-vector file, so the rank lists must
 * already exist when main runs.
 */
package renviza.watson.wea.kbqa;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import renviza.util.IOUtils;
import renviza.watson.WordVectorAligner;
import renviza.watson.wea.common.WordVectorCrop;

public class ProcessSimpleQuestion
{
	public static void peelQuestionFromDataSet(String inpath, String outpath)
			throws IOException
	{
		BufferedReader inFile = IOUtils.build_UTF8_InputStream(inpath);
		BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outpath);

		String line = "";
		while((line = inFile.readLine()) != null)
		{
			// Each line must have at least four tab-separated fields, or indexing throws
			// ArrayIndexOutOfBoundsException; only the question text is written.
			String[] items = line.split("\t");
			String subj =items[0];
			String relation = items[1];
			String obj = items[2];
			String questionText = items[3];
			
			outFile.write(questionText + "\n");
		}
		
		inFile.close();
		outFile.close();
		
		return;
	}
	
	public static void mergeTokenizedFileIntoDataset(String rawQuestionPath,
			String tokenizedQuestionPath, String outPath)
					throws IOException
	{
		BufferedReader rawInFile = IOUtils.build_UTF8_InputStream(rawQuestionPath);
		BufferedReader tokInFile = IOUtils.build_UTF8_InputStream(tokenizedQuestionPath);
		BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outPath);

		String line = "";
		while((line = rawInFile.readLine()) != null)
		{
			String[] items = line.split("\t");
			String subj =items[0];
			String relation = items[1];
			String obj = items[2];
			
			// the tokenized file holds one question per raw line
			String questionText = tokInFile.readLine();
			
			outFile.write(
					subj + "\t" +
					relation + "\t" +
					obj + "\t" +
					questionText + "\n");
		}
		
		rawInFile.close();
		tokInFile.close();
		outFile.close();
		
		return;
	}
	
	public static Map<String, Set<String>> loadKB(String KBPath) throws IOException
	{
		// TreeMap and TreeSet keep subjects and relations sorted, so candidates come out
		// alphabetically and repeated triples add each relation only once.
		Map<String, Set<String>> subj_relations_map = new TreeMap<String, Set<String>>();
		BufferedReader inFile = IOUtils.build_UTF8_InputStream(KBPath);
		
		String line = "";
		while((line = inFile.readLine()) != null)
		{
			String[] items = line.split("\t");
			String subj = items[0];
			String relation = items[1];
			
			Set<String> relations = null;
			if(subj_relations_map.containsKey(subj))
			{
				relations = subj_relations_map.get(subj);
			}
			else
			{
				relations = new TreeSet<String>();
			}
			
			relations.add(relation);
			// Storing the set is needed for a new subject; for a known subject it puts back the
			// same set.
			subj_relations_map.put(subj, relations);
		}
		
		inFile.close();
		
		return subj_relations_map;
	}
	
	public static void buildRankList(
			Map<String, Set<String>> subj_relations_map, 
			String inpath, String outpath) throws IOException
	{
		BufferedReader inFile = IOUtils.build_UTF8_InputStream(inpath);
		BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outpath);

		String line = "";
		while((line = inFile.readLine()) != null)
		{
			String[] items = line.split("\t");
			String subj =items[0];
			String relation = items[1];
			String obj = items[2];
			String questionText = items[3];
			
			// Subjects missing from the knowledge base are echoed to standard output and produce
			// no block.
			Set<String> allRelations = subj_relations_map.get(subj);
			if(allRelations == null)
			{
				System.out.println(line);
				continue;
			}
			
			outFile.write(questionText.toLowerCase() + "\n");
			for(String curRelation: allRelations)
			{
				// Label 1 marks the gold relation; if the gold relation is not among the subject's
				// relations, the block has no positive candidate.
				String polarity = "0";
				if(curRelation.equals(relation))
				{
					polarity = "1";
				}
				
				outFile.write(
						polarity + "\t" 
								+ tokRelation(curRelation.toLowerCase()) + "\n");
			}
			// The blank line ends the block; collectAllWords skips these empty lines.
			outFile.write("\n");
		}

		inFile.close();
		outFile.close();
		
		return;
	}
	
	public static String tokRelation(String relation)
	{
		// Splits on every '/' or '_' and always drops the first piece:
		// "/people/person/place_of_birth" gives "", "people", "person", "place", "of", "birth", so
		// the result is "people person place of birth". A relation without a leading slash loses
		// its first word.
		String[] items = relation.split("/|_");
		String tokString = "";
		for(int i = 1; i < items.length; i ++)
		{
			tokString += " " + items[i];
		}
		
		return tokString.trim();
	}
	
	public static Set<String> collectAllWords(String inpath) throws IOException
	{
		BufferedReader inFile = IOUtils.build_UTF8_InputStream(inpath);

		String line = "";
		Set<String> wordSet = new TreeSet<String>();
		while((line = inFile.readLine()) != null)
		{
			if(line.isEmpty())
				continue;
			
			String[] items = line.split("\t");
			
			List<String> sentences = new ArrayList<String>();
			
			// candidate lines start with a 0/1 polarity, question lines do not
			if(items[0].equals("0") || items[0].equals("1"))
			{
				sentences.add(items[1]);
			}
			else
			{
				sentences.add(items[0]);
			}
			
			for(String sentence: sentences)
			{
				// Words are lowercased and split on runs of whitespace, and the TreeSet removes
				// duplicates.
				for(String word: sentence.toLowerCase().split("\\s+"))
				{
					wordSet.add(word);
				}
			}
		}
		
		inFile.close();		
		return wordSet;
	}
	
	public static void main(String args[]) throws IOException
	{
		String dirForDataset = "/nls/p/1172/ws2/qa/search/KBQA/SimpleQuestions_v2/";
		String dirForData = dirForDataset + "tok/";
		
		List<String> fileNames = Arrays.asList(
				"annotated_fb_data_test.txt",
				"annotated_fb_data_train.txt",
				"annotated_fb_data_valid.txt");
		
		String trainPath = dirForData + "ranklistFB2M/train.tsv";
		String devPath = dirForData + "ranklistFB2M/dev.tsv";
		String testPath = dirForData + "ranklistFB2M/test.tsv";
		String outPath = dirForData + "ranklistFB2M/wordvec_crop.bin";

		// The vocabulary is the union of words from the train, dev and test rank lists.
		Set<String> corpusWords = collectAllWords(trainPath);
		corpusWords.addAll(collectAllWords(devPath));
		corpusWords.addAll(collectAllWords(testPath));
		System.out.println("all word size is " + corpusWords.size());
		
		String wordVecPath = "/nls/p/1172/ws2/qa/wordvec/wordvec.en.wiki_gigaword.100.skip.bin";
		String wordVecType = "word2vec";
		System.out.print("Loading word vector ... ");
		WordVectorAligner wordvec = new WordVectorAligner(wordVecPath, wordVecType);
		System.out.print(wordvec.getWordSize());
		System.out.println(" DONE!");
		WordVectorCrop.crop_to_bin_file(wordvec, corpusWords, outPath);
		System.out.println("DONE!");
	}
}
