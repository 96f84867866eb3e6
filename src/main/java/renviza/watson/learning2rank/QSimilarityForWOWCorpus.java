package renviza.watson.learning2rank;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import renviza.util.CSVUtils;
import renviza.util.IOUtils;
import renviza.watson.wea.common.nlc_json.SIRETokenizerWrapper;

public class QSimilarityForWOWCorpus {

    public static void tokenize(String inpath,String outpath,String prefix,String language) throws IOException{
	List<String> lines = IOUtils.readLines(inpath);
	BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outpath);
	for(int i = 0;i < lines.size();i++){
	    String line = lines.get(i);
	    List<String> items = CSVUtils.parseOneLine(line);
	    String questionText = items.get(0);
	    questionText = SIRETokenizerWrapper.tokenize(questionText,language);
	    List<String> PAUTIDs = new ArrayList<String>();
	    for(int j = 1;j < items.size();j++){
		PAUTIDs.add(items.get(j));
	    }

	    outFile.write("<document>\n");
	    outFile.write("<id>"+prefix+"-"+i+"</id>\n");
	    outFile.write("<answerkeys>"+String.join(" ",PAUTIDs)+"</answerkeys>\n");
	    outFile.write("<text>\n");
	    outFile.write(questionText+"\n");
	    outFile.write("</text>\n");
	    outFile.write("</document>\n");
	}
	outFile.close();
    }

    public static void processEnglish() throws IOException{
	String trainPath= "/5mb/e/qaRanker01/wow_raw_csv/20151007/wow_en.ht.train.withPAUTitle.20151106.csv";
	String devPath = "/5mb/e/qaRanker01/competition6/QSimilarity/data/csv/wow_en.dev.csv";
	String testPath = "/5mb/e/qaRanker01/wow_raw_csv/20151007/test/wow_en.test.withRefs.20151106.csv";
	String outDir = "/5mb/e/qaRanker01/competition6/QSimilarity/data/";

	System.out.println("English");
	System.out.println("Processing train set ... ");
	tokenize(trainPath,outDir + "wow_en.train.xml","train","en-us");
	System.out.println("Processing dev set ... ");
	tokenize(devPath,outDir + "wow_en.dev.xml","dev","en-us");
	System.out.println("Processing test set ... ");
	tokenize(testPath,outDir + "wow_en.test.xml","test","en-us");
    }

    public static void processSpanish() throws IOException{
	String trainPath= "/5mb/e/qaRanker01/wow_raw_csv/20151007/wow_es.ht.train.withPAUTitle.20151007.csv";
	String devPath = "/5mb/e/qaRanker01/competition6/QSimilarity/data/csv/wow_es.dev.csv";
	String testPath = "/5mb/e/qaRanker01/wow_raw_csv/20151007/test/wow_es.ht.test.withRefs.20150707.csv";
	String outDir = "/5mb/e/qaRanker01/competition6/QSimilarity/data/";

	System.out.println("Spanish");
	System.out.println("Processing train set ... ");
	System.out.println("Processing dev set ... ");
	tokenize(devPath,outDir + "wow_es.dev.xml","dev","es-es");
	System.out.println("Processing test set ... ");
    }

    public static void processJapanese() throws IOException{
	String trainPath= "/5mb/e/qaRanker01/wow_raw_csv/20151007/wow_jp.train.withPAU.20151007.csv";
	String devPath = "/5mb/e/qaRanker01/competition6/QSimilarity/data/csv/wow_ja.dev.csv";
	String testPath = "/5mb/e/qaRanker01/wow_raw_csv/20151007/test/wow_ja.test.withRefs.20150707.csv";
	String outDir = "/5mb/e/qaRanker01/competition6/QSimilarity/data/";

	System.out.println("Japanese");
	System.out.println("Processing train set ... ");
	tokenize(trainPath,outDir + "wow_ja.train.xml","train","ja-jp");
	System.out.println("Processing dev set ... ");
	tokenize(devPath,outDir + "wow_ja.dev.xml","dev","ja-jp");
	System.out.println("Processing test set ... ");
	tokenize(testPath,outDir+"wow_ja.test.xml", "test","ja-jp");
    }

    public static void processArabic() throws IOException{
	String trainPath= "/5mb/e/qaRanker01/wow_raw_csv/20151007/wow_ar.train.withPAU.raw.20150930.csv";
	String devPath = "/5mb/e/qaRanker01/competition6/QSimilarity/data/csv/wow_ar.dev.csv";
	String testPath = "/5mb/e/qaRanker01/wow_raw_csv/20151007/test/wow_ar.test.raw.20150930.csv";
	String outDir = "/5mb/e/qaRanker01/competition6/QSimilarity/data/";

	System.out.println("Arabic");
	System.out.println("Processing train set ... ");
	tokenize(trainPath,outDir + "wow_ar.train.xml","train","ar-ar");
	System.out.println("Processing dev set ... ");
	tokenize(devPath,outDir + "wow_ar.dev.xml","dev","ar-ar");
	System.out.println("Processing test set ... ");
	tokenize(testPath,outDir+"wow_ar.test.xml", "test","ar-ar");
    }


    public static void main(String args[]) throws IOException{
	System.out.println("DONE!");
    }
}
