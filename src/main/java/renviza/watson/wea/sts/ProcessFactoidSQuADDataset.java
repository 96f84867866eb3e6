/*
 * Tokenizes the question column of a three-column SQuAD factoid file with CoreNLP and writes ID,
 * tokenized question and answer pattern; main runs it on the one split named by dataset_type.
 */
package renviza.watson.wea.sts;

import edu.stanford.nlp.pipeline.StanfordCoreNLP;
import edu.stanford.nlp.util.PropertiesUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;

import renviza.util.IOUtils;
import renviza.watson.wea.rc.SQuAD.CoreNLPProcesser;

public class ProcessFactoidSQuADDataset {

	public static void tokenizeOneFile(String inpath, String outpath) throws IOException {
		StanfordCoreNLP pipeline = new StanfordCoreNLP(PropertiesUtils.asProperties("annotators",
				"tokenize,ssplit,pos,lemma,ner", "ssplit.isOneSentence", "true", "tokenize.language", "en"));
		BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outpath); 
		BufferedReader inFile = IOUtils.build_UTF8_InputStream(inpath);
		
		String line = ""; 
		while ((line = inFile.readLine()) != null) {
			String[] items = line.split("\t");
			// Lines with fewer than three fields are printed and skipped.
			if (items.length < 3) {
				System.out.println(line);
				continue;
			}
			String QID = items[0]; 
			String question = items[1];
			// Unlike the English–Spanish version, the pattern is copied as is, without anchoring.
			String regex = items[2];			
			String question_tok = CoreNLPProcesser.just_tokenize(question, pipeline);
			outFile.write(QID + "\t" + question_tok + "\t" + regex + "\n");
		}
		
		inFile.close();
		outFile.close();
	}

	
	public static void main(String[] args) throws IOException {
		String dataset_type = "test"; 
		String inpath = "/gpfs/dcc01/n17/user1/SQuAD/factoid/partition/raw/" + dataset_type + ".tsv";
		String outpath = "/gpfs/dcc01/n17/user1/SQuAD/factoid/partition/tok/" + dataset_type + ".tsv";
		System.out.println(inpath);
		tokenizeOneFile(inpath, outpath);
		
		System.out.println("DONE!");
	}
}
