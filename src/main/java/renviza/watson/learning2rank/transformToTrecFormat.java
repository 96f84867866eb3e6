package renviza.watson.learning2rank;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import renviza.util.IOUtils;

public class transformToTrecFormat {

    public static void toTrecFormat(String inpath,String outPrefix) throws IOException{
	List<List<String>> ranklists = new ArrayList<List<String>>();
	BufferedReader inFile = IOUtils.build_UTF8_InputStream(inpath);
	String line="";
	while((line=inFile.readLine())!=null){
	    List<String> curRanklist = new ArrayList<String>();
	    curRanklist.add(line);
	    while((line=inFile.readLine())!=null && !line.isEmpty()){
		curRanklist.add(line);
	    }
	    ranklists.add(curRanklist);
	}
	inFile.close();


	BufferedWriter predictFile = IOUtils.build_UTF8_OutputStream(outPrefix+".predict");
	BufferedWriter referenceFile = IOUtils.build_UTF8_OutputStream(outPrefix+".ref");

	for(int i = 0;i < ranklists.size();i++){
	    List<String> ranklist = ranklists.get(i);
	    for(int j = 0;j < ranklist.size();j++){
		double score = Math.pow(0.1, j+1);
		String polarity = ranklist.get(j);
		String predictString = i+" Q0 "+i+"-"+j+" "+j+" "+score+" System";
		String referenceString = i+" 0 "+i+"-"+j+" "+polarity;

		predictFile.write(predictString+"\n");
		referenceFile.write(referenceString+"\n");
	    }
	}

	predictFile.close();
	referenceFile.close();
    }

    public static void main(String args[]) throws IOException{
	String inpath = "/5mb/e/qaRanker01/learn2rank/best_result/learn2rank.pairwise.WikiQA.orthogonal_decomposition.cnn4.cosine.local.linear.1.p2.best.ranklist";
	String outPrefix = "/5mb/e/qaRanker01/learn2rank/best_result/WikiQA";
	toTrecFormat(inpath,outPrefix);

	System.out.println("DONE!");
    }
}
