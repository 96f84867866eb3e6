/*
 * Turns sentence-pair and rerank data into the tab-separated or block formats the ranking code
 * reads, and writes reduced word-vector files for each data set. XML pairs flow from
 * readRTEPairFromXMLFile through readRTEPair into xml2tsv, which maps the labels to numeric
 * polarity. clean_SNLI keeps three columns of a tab file, and rerank2tsv writes question blocks.
 * Each crop_vector_for_ method loads one vector file, gathers the words of its data files into a
 * sorted set and hands both to WordVectorCrop.
 */
package renviza.watson.learning2rank;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

import renviza.datastructure.Triple;
import renviza.util.IOUtils;
import renviza.watson.WordVectorAligner;
import renviza.watson.wea.common.WordVectorCrop;
import renviza.watson.wea.common.sharefile.WEACandidateCAS;
import renviza.watson.wea.common.sharefile.WEAQuestionCAS;

public class ProcessRTEData {
	/**
	 * Returns one triple of label, premise and hypothesis per child of the root element, in
	 * document order.
	 */
	public static List<Triple<String, String, String>> readRTEPairFromXMLFile(String inpath) throws IOException {
		List<Triple<String, String, String>> pairs = new ArrayList<>();
		SAXReader reader = new SAXReader();
		// do not resolve external entities or DTDs
		try {
			reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (SAXException e) {
			e.printStackTrace();
		}
		Document document = null;
		try {
			document = reader.read(new File(inpath));
		} catch (DocumentException e) {
			throw new IOException(e);
		}
		Element root = document.getRootElement();
		
		// Every direct child of the root is treated as a pair, whatever its element name.
		Iterator<Element> pairIter = root.elementIterator();
		while (pairIter.hasNext()) {
			Element pairElement = pairIter.next();
			Triple<String, String, String> pair = readRTEPair(pairElement);
			pairs.add(pair);
		}
		return pairs;
	}
	
	private static Triple<String, String, String> readRTEPair( Element pairElement ) {
		// Pairs carry their label in either an "entailment" or a "value" attribute; "entailment"
		// wins when both are present.
		String label = pairElement.attributeValue("entailment");
		if ( label == null ) {
			label = pairElement.attributeValue("value");
		}
		
		String premise = pairElement.elementText("t");
		// Line breaks inside the text become spaces so each text fits on one tab-separated line.
		premise = premise.replace("\n", " ").trim();
		
		String hypothesis = pairElement.elementText("h");
		hypothesis = hypothesis.replace("\n", " ").trim();
		
		return new Triple<String, String, String>(label, premise, hypothesis);
	}
	
	public static void xml2tsv(String inpath, String outpath) throws IOException{
		List<Triple<String, String, String>> pairs = readRTEPairFromXMLFile(inpath);
		
		BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outpath);
		for(Triple<String, String, String> pair: pairs){
			String label = pair.getFirst();
			// Any label other than the four known spellings, such as "UNKNOWN", keeps polarity
			// "-1"; the match is case-sensitive, so "yes" also gives "-1".
			String polarity = "-1";
			if( label.equals("YES") || label.equals("TRUE") ){
				polarity = "1";
			}else if( label.equals("NO") || label.equals("FALSE") ){
				polarity = "0";
			}
			
			// Output columns are polarity, premise and hypothesis.
			outFile.write(polarity + "\t" + pair.getSecond() + "\t" + pair.getThird() + "\n");
		}
		outFile.close();
		
		
	}
	
	public static void clean_SNLI(String inpath, String outpath) throws IOException{
		try (BufferedReader inFile = IOUtils.build_UTF8_InputStream(inpath);
				BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outpath)) {
		
		// The first line read is discarded as a header, so the loop starts from the second line.
		String line = inFile.readLine();
		while( (line = inFile.readLine()) != null ){
			String[] items = line.split("\t");
			String label = items[0];
			
			// Only the label in column 0 and the sentences in columns 5 and 6 are kept, so every
			// row needs at least seven tab fields.
			String premise = items[5];
			String hypothesis = items[6];
			
			outFile.write(label + "\t" + premise + "\t" + hypothesis + "\n");
		}
	
		}
	}
	
	public static void crop_vector_for_RTE() throws IOException{
		String wordVecPath = "/nls/p/1193/ws/ws/watson/wea_data/competition4/preprocessed/word2vec/WEA_english_vectors_300.bin";
		String wordVecType = "word2vec";
		System.out.print("Loading word vector ... ");
		WordVectorAligner wordvec = new WordVectorAligner(wordVecPath, wordVecType);
		System.out.print(wordvec.getWordSize());
		System.out.println(" DONE!");
		
		System.out.print("Collecting vocabulary ... ");
		// A TreeSet keeps one copy of each word found across the files and holds them in sorted
		// order.
		Set<String> vocab = new TreeSet<>();
		vocab.addAll(paraphraseRecognitionProcess.collectAllWords("/5mb/e/qaRanker01/sent_sim/data/sentence_pair/tok/RTE.train.tsv"));
		vocab.addAll(paraphraseRecognitionProcess.collectAllWords("/5mb/e/qaRanker01/sent_sim/data/sentence_pair/tok/RTE.test.tsv"));
		System.out.println(vocab.size() + " DONE!");
		
		
		String outPath = "/5mb/e/qaRanker01/sent_sim/data/sentence_pair/tok/RTE.cropped_word_vec.bin";
		WordVectorCrop.crop_to_bin_file(wordvec, vocab, outPath);
	}
	
	public static void crop_vector_for_SNLI() throws IOException{
		String wordVecPath = "/nls/p/1193/ws/ws/watson/wea_data/competition4/preprocessed/word2vec/WEA_english_vectors_300.bin";
		String wordVecType = "word2vec";
		System.out.print("Loading word vector ... ");
		WordVectorAligner wordvec = new WordVectorAligner(wordVecPath, wordVecType);
		System.out.print(wordvec.getWordSize());
		System.out.println(" DONE!");
		
		System.out.print("Collecting vocabulary ... ");
		Set<String> vocab = new TreeSet<>();
		vocab.addAll(paraphraseRecognitionProcess.collectAllWords("/5mb/e/qaRanker01/sent_sim/data/sentence_pair/tok/snli.train.tsv"));
		vocab.addAll(paraphraseRecognitionProcess.collectAllWords("/5mb/e/qaRanker01/sent_sim/data/sentence_pair/tok/snli.dev.tsv"));
		vocab.addAll(paraphraseRecognitionProcess.collectAllWords("/5mb/e/qaRanker01/sent_sim/data/sentence_pair/tok/snli.test.tsv"));
		System.out.println(vocab.size() + " DONE!");
		
		String outPath = "/5mb/e/qaRanker01/sent_sim/data/sentence_pair/tok/snli.cropped_word_vec.bin";
		WordVectorCrop.crop_to_bin_file(wordvec, vocab, outPath);
	}

	public static void rerank2tsv(String inpath, String outpath) throws IOException {
		List<WEAQuestionCAS> allQuestions = WEAQuestionCAS.readAllCAS( inpath );

		BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outpath);
		
		for(WEAQuestionCAS question : allQuestions) {
			// Each block is the input question line, then one "polarity<TAB>candidate text" line
			// per relevant question, then a blank line ending the block.
			String questionText = question.getInputQuestion().getQuestionText(); 
			outFile.write(questionText + "\n");
			
			for ( WEACandidateCAS answer : question.getRelevantQuestions() ) {
				String polarity = answer.getPolarity();
				String answerText = answer.getRelevantQuestion().getQuestionText();
				
				outFile.write(polarity + "\t" + answerText +  "\n");
			}
			outFile.write("\n");
		}
		outFile.close();
	}
	
	public static void crop_vector_for_QASent() throws IOException{
		String wordVecPath = "/nls/p/1193/ws/ws/watson/wea_data/competition4/preprocessed/word2vec/WEA_english_vectors_300.bin";
		String wordVecType = "word2vec";
		System.out.print("Loading word vector ... ");
		WordVectorAligner wordvec = new WordVectorAligner(wordVecPath, wordVecType);
		System.out.print(wordvec.getWordSize());
		System.out.println(" DONE!");
		
		System.out.print("Collecting vocabulary ... ");
		Set<String> vocab = new TreeSet<>();
		vocab.addAll(paraphraseRecognitionProcess.collectAllWords("/5mb/e/qaRanker01/learn2rank/data/QASent/train.tsv"));
		
		// This file's words join those of the full training file; a word already in the set is
		// kept once.
		vocab.addAll(paraphraseRecognitionProcess.collectAllWords("/5mb/e/qaRanker01/learn2rank/data/QASent/train-less-than-40.tsv" ));
		
		vocab.addAll(paraphraseRecognitionProcess.collectAllWords("/5mb/e/qaRanker01/learn2rank/data/QASent/dev.tsv"));
		vocab.addAll(paraphraseRecognitionProcess.collectAllWords("/5mb/e/qaRanker01/learn2rank/data/QASent/test.tsv"));
		System.out.println(vocab.size() + " DONE!");
		
		String outPath = "/5mb/e/qaRanker01/learn2rank/data/QASent/QASent.cropped_word_vec.bin";
		WordVectorCrop.crop_to_bin_file(wordvec, vocab, outPath);
	}

	public static void main(String[] args) throws IOException{
		String inpath = "/5mb/e/qaRanker01/TREC/XCY_NAACL2013_Data/xml/test.rerank.xml";
		String outpath = "/5mb/e/qaRanker01/learn2rank/data/QASent/test.tsv";
		
		// Only the QASent crop runs from here; main invokes none of the other static methods.
		crop_vector_for_QASent();
		
		System.out.println("DONE!");
	}

}
