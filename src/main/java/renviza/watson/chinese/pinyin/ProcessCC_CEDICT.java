/*
 * Builds one sorted dictionary file. Each line of the first input is reshaped into a word=pinyin
 * entry, and each line of a second dictionary is added unchanged. All entries go into a TreeSet,
 * so exact duplicates collapse and the file is written in string order.
 */
package renviza.watson.chinese.pinyin;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.util.Set;
import java.util.TreeSet;

import renviza.util.IOUtils;

public class ProcessCC_CEDICT {
	/**
	 * Uses only the first two comma fields: "word,ni3 hao3" gives "word=ni3,hao3", with the
	 * whitespace-separated syllables rejoined by commas.
	 */
	public static String convertFormat(String inVal) {
		String[] items = inVal.split(",");
		String word = items[0];
		String[] pinyins = items[1].split("\\s+");
		String pinyinOut = String.join(",", pinyins);
		
		return word + "=" + pinyinOut;
	}
	public static void main(String[] args) throws IOException {
		String inpath = "/u/jdoe/Downloads/dicts/ccedit-words.txt";
		String outpath = "/u/jdoe/Downloads/dicts/abc.txt";
		
		Set<String> words = new TreeSet<String>();
		
		BufferedReader inFile = IOUtils.build_UTF8_InputStream(inpath);
		String line = "";
		while ((line = inFile.readLine()) != null)
			words.add(convertFormat(line));
		inFile.close();
		
		String inpath2 = "/u/jdoe/Downloads/dicts/mutil_pinyin.dict";
		words.addAll(IOUtils.readLines(inpath2));
		
		BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outpath);
		for (String word : words)
			outFile.write(word + "\n");
		outFile.close();
		
		System.out.println("DONE!");
	}
	
}
