/*
 * Prepares text files for a semi-supervised question classification experiment, using independent
 * static steps that each read and write fixed paths. Raw CSV and tokenized files become
 * tab-separated "id, sentence, label" rows. Labeled and unlabeled sentences are pooled for
 * clustering, and a word-vector file is cut down to the vocabulary of those files. Cluster output
 * is turned into automatically labeled rows, and rows are combined with prefixed ids for label
 * propagation. The steps share no state, but several read files written elsewhere, such as
 * tokenized or clustered outputs, which must exist first.
 */
package renviza.watson.cluster4classify;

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

import renviza.datastructure.Counter;
import renviza.datastructure.SortAlgorithm;
import renviza.util.IOUtils;
import renviza.watson.WordVectorAligner;
import renviza.watson.learning2rank.CropWordVectors;
import renviza.watson.wea.common.WordVectorCrop;

public class SoftbankDataProcess 
{
	/**
	 * Drops the header and the first comma-separated field of each row, keeping the rest as
	 * question text; only the first comma is cut, so "7,Pay, then call" becomes "Pay, then call".
	 * A row with no comma is kept whole, because indexOf returns -1 and the substring starts at 0.
	 */
	public static void processUnlabeledData() throws IOException
	{
		String inpath = "/5mb/e/qaRanker01/acme2/ood/Acme_15000_Questions_utf8.csv";
		String outpath = "/5mb/e/qaRanker01/acme2/ood/acme.unlabeled";
		BufferedReader inFile = IOUtils.build_UTF8_InputStream(inpath);
		BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outpath);
		// The header is read here and discarded so the loop starts at the first data row.
		String line = inFile.readLine(); // skip the header.
		while( (line = inFile.readLine())!=null )
		{
			line = line.substring(line.indexOf(",")+1).trim();
			outFile.write(line+"\n");
		}
		outFile.close();
		inFile.close();
	}
	
	/**
	 * Reports how many distinct lowercased test questions also occur among the training questions;
	 * each question is the text before a row's first comma.
	 */
	public static void overlap() throws IOException
	{
		String dataBasePath = "/5mb/e/qaRanker01/customerData/Acme/case1";
		String trainPath = dataBasePath+"/training.csv";
		String testPath = dataBasePath+"/GlobexJATestData_20151005.csv";
		
		Set<String> trainSentences = new TreeSet<String>();
		BufferedReader inFile = IOUtils.build_UTF8_InputStream(trainPath);
		String line="";
		int total = 0;
		while( (line = inFile.readLine())!=null )
		{
			total++;
			// A line without a comma makes substring(0,-1) throw StringIndexOutOfBoundsException
			// and stops the run.
			line = line.substring(0,line.indexOf(",")).toLowerCase();
			trainSentences.add(line);
		}
		inFile.close();
		System.out.println("train set: total "+total+" unique "+trainSentences.size());
		
		Set<String> testSentences = new TreeSet<String>();
		inFile = IOUtils.build_UTF8_InputStream(testPath);
		line="";
		total=0;
		while( (line = inFile.readLine())!=null )
		{
			total++;
			line = line.substring(0,line.indexOf(",")).toLowerCase();
			testSentences.add(line);
		}
		inFile.close();
		System.out.println("test set: total "+total+" unique "+testSentences.size());
		
		// Overlap is counted over the de-duplicated test set, so a repeated test question counts
		// once.
		int o=0;
		for(String sentence:testSentences)
		{
			if( trainSentences.contains(sentence) )
			{
				o++;
			}
		}
		System.out.println("overlap "+o);
		// The divisor is total, which at this point holds the test file's raw line count including
		// duplicates; 30 overlaps in 200 lines prints 0.15.
		System.out.println("overlap ratio "+((float)o/(float)total));
	}

	/**
	 * Converts each listed tokenized file with clean_softbank_tok_data, naming the output after
	 * the input plus ".tsv" in the tsv directory.
	 */
	public static void clean_all_softbank_data() throws IOException
	{
		String inBaseDir = "/5mb/e/qaRanker01/acme2/data/tok/";
		String outBaseDir = "/5mb/e/qaRanker01/acme2/data/tsv/";
		
		List<String> filenames = Arrays.asList("test1.set.tok","test2_1.set.tok","test2_2.set.tok","train.extend.set.tok","train.set.tok");
		
		for(String filename:filenames)
		{
			String inpath = inBaseDir+filename;
			System.out.println(inpath);
			String outpath = outBaseDir+filename+".tsv";
			
			clean_softbank_tok_data(inpath,outpath);
		}
	}
	
	/**
	 * Treats each line's last space-separated token as the label and everything before it as the
	 * question. It writes "index, question, label" with a zero-based line index, so "how do i pay
	 * bill_pay" on the first line becomes "0\thow do i pay\tbill_pay". Lowercasing runs before the
	 * split, so labels are lowercased too; a line with no space throws at substring(0,-1).
	 */
	public static void clean_softbank_tok_data(String inpath,String outpath) throws IOException
	{
		List<String> allLines = IOUtils.readLines(inpath);
		BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outpath);
		for(int i=0;i<allLines.size();i++)
		{
			String curLine = allLines.get(i).trim().toLowerCase();
			int position = curLine.lastIndexOf(" ");
			String question = curLine.substring(0,position).trim();
			String label = curLine.substring(position+1).trim();
			
			outFile.write(i+"\t"+question+"\t"+label+"\n");
		}
		outFile.close();
	}
	
	/**
	 * Appends the second column of each labeled row after all unlabeled lines, then renumbers
	 * every row from 0. With 100 unlabeled lines, the first labeled sentence gets id 100.
	 * Lowercasing is applied at write time, so both sources end up lowercased.
	 */
	public static void combine_labeled_unlabeled_sentences_for_cluster() throws IOException
	{
		String labeledPath = "/5mb/e/qaRanker01/acme2/data/tsv/acme.train.extended.withOOD.tsv";
		String unlabeledPath = "/5mb/e/qaRanker01/acme2/data/tok/acme.unlabeled.tok";
		
		String outpath = "/5mb/e/qaRanker01/acme2/data/tsv/acme.cluster.data";
		
		List<String> allSentences = IOUtils.readLines(unlabeledPath);
		List<String> labeledSentences = IOUtils.readLines(labeledPath);
		for(String sentence:labeledSentences)
		{
			sentence = sentence.split("\t")[1];
			allSentences.add(sentence);
		}
		
		BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outpath);
		for(int i=0;i<allSentences.size();i++)
		{
			outFile.write(i+"\t"+allSentences.get(i).toLowerCase()+"\n");
		}
		outFile.close();
	}
	
	/**
	 * Loads the full vector file, then takes the union of words from the cluster data and both
	 * test files. It writes vectors for only that vocabulary to a smaller binary file; the TreeSet
	 * removes words shared between files.
	 */
	public static void crop_wordvec() throws IOException
	{
		String wordVecPath = "/5mb/e/qaRanker01/ja-jp/word2vec/WEA_japanese_vectors_300.bin";
		String wordVecType = "word2vec";
		System.out.print("Loading word vector ... ");
		WordVectorAligner wordvec = new WordVectorAligner(wordVecPath, wordVecType);
		System.out.print(wordvec.getWordSize());
		System.out.println(" DONE!");
		
		List<String> filenames = Arrays.asList("/5mb/e/qaRanker01/acme2/data/tsv/acme.cluster.data",
												"/5mb/e/qaRanker01/acme2/data/tsv/acme.test.outdomain.tsv",
												"/5mb/e/qaRanker01/acme2/data/tsv/acme.test.indomain.tsv"
												);
		System.out.print("Collecting vocabulary ... ");
		Set<String> vocab = new TreeSet<String>();
		for(String name:filenames)
		{
			vocab.addAll(CropWordVectors.collectAllWords(name));
		}
		System.out.println(vocab.size()+" DONE!");
		
		String outPath = "/5mb/e/qaRanker01/acme2/data/tsv/acme.cropped_word_vec2.bin";
		WordVectorCrop.crop_to_bin_file(wordvec, vocab, outPath);
		
	}
	
	
	/**
	 * Works in three passes. It reads cluster rows (id, text, cluster) into a map from cluster to
	 * texts, and reads training rows into a map from text to labels. It then gives each cluster
	 * the top label of its training members and assigns that label to its non-training members.
	 */
	public static void label_clusters() throws IOException
	{
		String clusterPath = "/5mb/e/qaRanker01/acme2/data/tsv/acme.cluster.500";
		
		Map<String,Set<String>> cluster_sentences_map = new TreeMap<String,Set<String>>();
		
		BufferedReader inFile = IOUtils.build_UTF8_InputStream(clusterPath);
		String line="";
		while( (line=inFile.readLine())!=null )
		{
			String[] items = line.split("\t");
			String text = items[1];
			String cluster = items[2];
			// Texts are held in a set per cluster, so a sentence repeated within one cluster is
			// stored and voted once.
			Set<String> sentences = null;
			
			if( cluster_sentences_map.containsKey(cluster) )
			{
				sentences = cluster_sentences_map.get(cluster);
			}else
			{
				sentences = new TreeSet<String>();
			}

			sentences.add(text);
			cluster_sentences_map.put(cluster, sentences);
		}
		inFile.close();
		
		String trainPath = "/5mb/e/qaRanker01/acme2/data/tsv/acme.train.tsv";
		Set<String> allSentences = new TreeSet<String>();
		Map<String,Set<String>> sentences_labels_map = new TreeMap<String,Set<String>>();
		inFile = IOUtils.build_UTF8_InputStream(trainPath);
		line="";
		while( (line=inFile.readLine())!=null )
		{
			String[] items = line.split("\t");
			String text = items[1];
			allSentences.add(text);
			// A text that appears on several training rows collects the union of labels from all
			// of them.
			List<String> curLabels = AllstateDataProcess.toLabels(items[2]);
			
			Set<String> labels = null;
			if( sentences_labels_map.containsKey(text) )
			{
				labels = sentences_labels_map.get(text);
			}else
			{
				labels = new TreeSet<String>();
			}
			labels.addAll(curLabels);

			sentences_labels_map.put(text, labels);
		}
		inFile.close();
		
		String outpath1="/5mb/e/qaRanker01/acme2/data/tsv/acme.auto.only.OOD";
		String outpath2="/5mb/e/qaRanker01/acme2/data/tsv/acme.auto.all";
		int num = 0;
		BufferedWriter outFile1 = IOUtils.build_UTF8_OutputStream(outpath1);
		BufferedWriter outFile2 = IOUtils.build_UTF8_OutputStream(outpath2);
		for(String cluster:cluster_sentences_map.keySet())
		{
			Set<String> sentences = cluster_sentences_map.get(cluster);
			
			// Each distinct training sentence in the cluster adds one count for every label it
			// carries.
			Counter<String> labelCounter = new Counter<String>();
			for(String sentence:sentences)
			{
				if( !allSentences.contains(sentence) )
				{
					continue;
				}
				
				Set<String> labels = sentences_labels_map.get(sentence);
				for(String label:labels)
				{
					labelCounter.add(label);
				}
			}
			// A cluster with no training sentence has nothing to vote, so its sentences are
			// written as OOD to both outputs.
			if( labelCounter.size()==0 )
			{
				System.out.println(cluster+" was not aligned.");
				for(String sentence:sentences)
				{
					if( allSentences.contains(sentence) )
					{
						continue;
					}
					
					outFile1.write("ul_"+num+"\t"+sentence+"\tOOD\n");
					outFile2.write("ul_"+num+"\t"+sentence+"\tOOD\n");
					num++;
				}
			}else
			{
				List<String> cur_labels = new ArrayList<String>();
				List<Double> scores = new ArrayList<Double>();
				for(String  label:labelCounter.keySet())
				{
					double count = labelCounter.getCount(label);
					cur_labels.add(label);
					scores.add(count);
				}
				// The sort reorders scores and cur_labels together, and the label left at index 0
				// is chosen. Which label wins therefore depends on the order
				// SortAlgorithm.BubbleSort produces, including ties.
				SortAlgorithm.BubbleSort(scores, cur_labels);
				String alignedLabel = cur_labels.get(0);
				
				// Training sentences are skipped, so only unlabeled members get the cluster label.
				// num is shared across clusters, so "ul_" ids are unique within each output file;
				// outFile1 receives only the OOD rows.
				int cur_num = 0;
				for(String sentence:sentences)
				{
					if( allSentences.contains(sentence) )
					{
						continue;
					}
					outFile2.write("ul_"+num+"\t"+sentence+"\t"+alignedLabel+"\n");
					num++;
					cur_num++;
				}
				System.out.println(cluster+" was aligned to "+alignedLabel+" "+cur_num+" samples.");

			}
		}
		outFile1.close();
		outFile2.close();
	}
	
	/**
	 * Writes unlabeled lines with ids "u-" plus their position and the label None. Each train, dev
	 * and test row is prefixed with its split name, so a row id "5" becomes "train-5". The first
	 * file holds unlabeled and training rows; the second adds dev and test rows.
	 */
	public static void build_files_for_label_propagation() throws IOException
	{
		String unlabeledPath = "/5mb/e/qaRanker01/acme2/data/tok/acme.unlabeled.tok";
		String trainPath = "/5mb/e/qaRanker01/acme2/data/tsv/acme.train.extended.withOOD.tsv";
		String devPath = "/5mb/e/qaRanker01/acme2/data/tsv/acme.test.indomain.tsv";
		String testPath = "/5mb/e/qaRanker01/acme2/data/tsv/acme.test.outdomain.tsv";
		
		List<String> unlabeledSentences = IOUtils.readLines(unlabeledPath);
		List<String> trainSentences = IOUtils.readLines(trainPath);
		List<String> devSentences = IOUtils.readLines(devPath);
		List<String> testSentences = IOUtils.readLines(testPath);
		
		String outPath1 = "/5mb/e/qaRanker01/acme2/data/tsv/acme.combine.train_unlabeled";
		String outPath2 = "/5mb/e/qaRanker01/acme2/data/tsv/acme.combine.train_dev_test_unlabeled";
		BufferedWriter outFile1 = IOUtils.build_UTF8_OutputStream(outPath1);
		BufferedWriter outFile2 = IOUtils.build_UTF8_OutputStream(outPath2);
		for(int i=0;i<unlabeledSentences.size();i++)
		{
			String sentence = unlabeledSentences.get(i);
			String outLine = "u-"+i+"\t"+sentence+"\tNone";
			
			outFile1.write(outLine+"\n");
			outFile2.write(outLine+"\n");
		}
		for(String sentence:trainSentences)
		{
			String outLine = "train-"+sentence;
			
			outFile1.write(outLine+"\n");
			outFile2.write(outLine+"\n");
		}
		for(String sentence:devSentences)
		{
			String outLine = "dev-"+sentence;
			
			outFile2.write(outLine+"\n");
		}
		for(String sentence:testSentences)
		{
			String outLine = "test-"+sentence;
			
			outFile2.write(outLine+"\n");
		}
		outFile2.close();
		outFile1.close();
	}
			
	
	public static void main(String[] args) throws IOException
	{
		// Only the label-propagation step runs; the other steps are called by editing this method.
		build_files_for_label_propagation();
		
		System.out.println("DONE!");
	}
}
