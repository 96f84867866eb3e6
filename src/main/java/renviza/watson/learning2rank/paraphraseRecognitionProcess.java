package renviza.watson.learning2rank;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import renviza.util.IOUtils;
import renviza.watson.WordVectorAligner;
import renviza.watson.wea.common.WordVectorCrop;
import renviza.watson.wea.competition4.preprocess.GenerateFile4WordVectorTraining;

public class paraphraseRecognitionProcess {


    /**
     * prepare data into XML format
     * 
     **/
    public static void prepareXMLFile4Tokenization() throws IOException{
	String inpath = "/5mb/e/qaRanker01/sent_sim/data/msr_paraphrase_test.txt";
	String outpath ="/5mb/e/qaRanker01/sent_sim/data/paraphrase_test.raw.xml";

	BufferedReader inFile = IOUtils.build_UTF8_InputStream(inpath);
	BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outpath);
	String line = inFile.readLine();
	outFile.write("<paraphrase>\n");
	while((line = inFile.readLine())!=null){
	    String[] items = line.split("\t");
	    String polarity = items[0];
	    String text1 = items[3];
	    String text2 = items[4];

	    outFile.write("<polarity>"+polarity+"</polarity>"+"\n");
	    outFile.write("<text1>"+"\n");
	    outFile.write(text1+"\n");
	    outFile.write("</text1>"+"\n");
	    outFile.write("<text2>"+"\n");
	    outFile.write(text2+"\n");
	    outFile.write("</text2>"+"\n");
	}

	outFile.write("</paraphrase>\n");
	outFile.close();
	inFile.close();
    }

    /**
     * Transform 
     *     <paraphrase><polarity>0</polarity><text1>The stock rose $2.11 , or about 11 percent , to close Friday at $21.51 on the New York Stock Exchange .</text1><text2>PG &amp; E Corp. shares jumped $1.63 or 8 percent to $21.03 on the New York Stock Exchange on Friday .</text2></paraphrase>
     * to 
     *     0\tThe stock rose ...\tPG & E Corp. shares jumped ..
     *
     **/
    public static void transformXML2TSVFile() throws IOException{
	String inpath = "/5mb/e/qaRanker01/sent_sim/data/paraphrase_test.xml";
	String outpath = "/5mb/e/qaRanker01/sent_sim/data/paraphrase_test.tsv";
	BufferedReader inFile = IOUtils.build_UTF8_InputStream(inpath);
	BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outpath);
	String line = "";
	while((line=inFile.readLine())!=null){
	    if(!line.startsWith("<polarity>")){
		continue;
	    }

	    String polarity = line.substring(line.indexOf(">")+1,line.lastIndexOf("<"));
	    //get text1
	    String text1 = "";
	    while(true){
		line = inFile.readLine();
		if(line.startsWith("<text1>")){
		    break;
		}
	    }	    
	    while(true){
		line = inFile.readLine();
		if(line.startsWith("</text1>")){
		    break;
		}
		text1 += " "+line;
	    }
	    //get text2
	    String text2 = "";
	    while(true){
		line = inFile.readLine();
		if(line.startsWith("<text2>")){
		    break;
		}
	    }
	    while(true){
		line = inFile.readLine();
		if(line.startsWith("</text2>")){
		    break;
		}
		text2 += " " + line;
	    }

	    outFile.write(polarity+"\t"+text1+"\t"+text2+"\n");
	}

	outFile.close();
	inFile.close();
    }

    /**
     * collect all lower-cased words in the file
     **/
    public static Set<String> collectAllWords(String inpath) throws IOException{
	List<String> lines = IOUtils.readLines(inpath);
	Set<String> wordSet = new TreeSet<String>();
	for(String line:lines){
	    String[] items = line.toLowerCase().split("\t");
	    for(String item:items){
		String[] words = item.split("\\s+");
		for(String word:words){
		    wordSet.add(word);
		}
	    }
	}
	return wordSet;
    }

    /**
     * crop word vectors
     **/
    public static void crop_word_vectors() throws IOException{
	String wordVecPath = "/nls/p/1193/ws/ws/watson/wea_data/competition4/preprocessed/word2vec/WEA_english_vectors_300.bin";
	String wordVecType = "word2vec";
	System.out.print("Loading word vector ... ");
	WordVectorAligner wordvec = new WordVectorAligner(wordVecPath,wordVecType);
	System.out.print(wordvec.getWordSize());
	System.out.println(" DONE!");

	System.out.print("Collecting vocabulary ... ");
	Set<String> vocab = new TreeSet<String>();
	vocab.addAll(collectAllWords("/5mb/e/qaRanker01/sent_sim/data/paraphrase_test.tsv"));
	vocab.addAll(collectAllWords("/5mb/e/qaRanker01/sent_sim/data/paraphrase_train.tsv"));
	System.out.println(vocab.size()+" DONE!");

	System.out.println(vocab);
	String outPath = "/5mb/e/qaRanker01/sent_sim/paraphrase.cropped_word_vec2.bin";
	WordVectorCrop.crop_to_bin_file(wordvec, vocab, outPath);
    }


    public static void crop_glove_word_vectors() throws IOException{
	String wordVecPath = "/5mb/d/bolt-zh/user01/1193/ws/word2vec/data/download/glove.42B.300d.txt.gz";
	String wordVecType = "glove";
	System.out.print("Loading word vector ... ");
	WordVectorAligner wordvec = new WordVectorAligner(wordVecPath,wordVecType);
	System.out.print(wordvec.getWordSize());
	System.out.println(" DONE!");

	System.out.print("Collecting vocabulary ... ");
	Set<String> vocab = new TreeSet<String>();
	vocab.addAll(collectAllWords("/5mb/e/qaRanker01/sent_sim/data/paraphrase_test.tsv"));
	vocab.addAll(collectAllWords("/5mb/e/qaRanker01/sent_sim/data/paraphrase_train.tsv"));
	System.out.println(vocab.size()+" DONE!");

	
	String outPath = "/5mb/e/qaRanker01/sent_sim/paraphrase.cropped_word_vec.glove.bin";
	WordVectorCrop.crop_to_bin_file(wordvec, vocab, outPath);
    }
    
    /**
     * extract a file with all the lower-cased sentences from train and test
     * 
     **/

    public static void extract_single_file() throws IOException{
	String trainPath ="/5mb/e/qaRanker01/sent_sim/data/paraphrase_train.tsv";
	String testPath = "/5mb/e/qaRanker01/sent_sim/data/paraphrase_test.tsv";
	String outPath = "/5mb/e/qaRanker01/sent_sim/data/paraphrase.all.sentences";
	BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outPath);
	
	BufferedReader inFile = IOUtils.build_UTF8_InputStream(trainPath);
	String line = "";
	while((line=inFile.readLine())!=null){
	    String[] items = line.split("\t");
	    String sent1 = items[1].trim().toLowerCase();
	    String sent2 = items[2].trim().toLowerCase();
	    outFile.write(sent1 + "\n");
	    outFile.write(sent2 + "\n");
	}
	inFile.close();

	inFile = IOUtils.build_UTF8_InputStream(testPath);
	line = "";	
	while((line=inFile.readLine())!=null){
	    String[] items = line.split("\t");
	    String sent1 = items[1].trim().toLowerCase();
	    String sent2 = items[2].trim().toLowerCase();
	    outFile.write(sent1 + "\n");
	    outFile.write(sent2 + "\n");
	}
	inFile.close();

	outFile.close();
    }


    public static void build_monolingual_files_for_paraphrase() throws IOException{
	List<String> fofFiles = Arrays.asList("/5mb/e/qaRanker01/sent_sim/data/paraphrase.fof");
	String outPath= "/5mb/e/qaRanker01/sent_sim/data/paraphrase.monolingual.data";
	BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outPath);
	for(String fofFile:fofFiles){
	    System.out.println(fofFile);
	    GenerateFile4WordVectorTraining.processFOFFile(fofFile, outFile);
	}
	
	outFile.close();
    }


    public static void main(String args[]) throws IOException{
	crop_glove_word_vectors();

	System.out.println("DONE!");
    }
}
