/*
 * Splits a line-per-sentence file into two files, appending a tab and the label "other" to each
 * line.
 */
package renviza.watson.wea.japanese;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.List;

import renviza.util.IOUtils;

public class SoftbankNewDataSet {

	public static void split_test2_into_two_parts() throws IOException{
		String inpath = "/5mb/e/qaRanker01/softbank2/data/test2.set";
		List<String> allSentences = IOUtils.readLines(inpath);
		
		String outpath1 = "/5mb/e/qaRanker01/softbank2/data/test2_1.set";
		String outpath2 = "/5mb/e/qaRanker01/softbank2/data/test2_2.set";
		
		BufferedWriter outFile1 = IOUtils.build_UTF8_OutputStream(outpath1);
		BufferedWriter outFile2 = IOUtils.build_UTF8_OutputStream(outpath2);
		
		for(int i=0 ; i<allSentences.size();i++){
			BufferedWriter outFile = outFile1;
			// Lines at indices 0, 5, 10 and so on go to test2_2 and all others to test2_1, so 12
			// lines give 3 and 9.
			if(i%5 == 0){outFile = outFile2;}
			outFile.write(allSentences.get(i)+"\tother"+"\n");	
		}
		outFile1.close();
		outFile2.close();
	}
	
	public static void main(String[] args) throws IOException {
		split_test2_into_two_parts();
		System.out.println("DONE!");
	}

}
