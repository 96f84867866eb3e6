/*
 * Streams lines from many files, whose paths are listed one per line in an index file. hasNext
 * loads one listed file whole, dropping blank lines and lines starting with "<", and next then
 * serves its lines by position. hasNext must be called before each next, because it is what loads
 * the list. reset reopens the index so reading starts again from its first path.
 */
package renviza.watson.ngramEmbedding;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import renviza.util.IOUtils;
import renviza.util.NumUtils;

public class NgramReader {
	
	public NgramReader(String fofpath) throws FileNotFoundException{
		curIndex = 0;
		dependencyBigrams = null;
		this.fofpath = fofpath;
		fofInFile = IOUtils.build_UTF8_InputStream(fofpath);
	}
	
	public boolean hasNext() throws IOException{
		// Each line of the fof file is a path. Its kept lines are served until used up, and only
		// then is the next path read. If a listed file keeps no lines, the following path is tried.
		if (dependencyBigrams == null || curIndex >= dependencyBigrams.size()){
			String filepath = fofInFile.readLine();
			if (filepath == null) return false;
			dependencyBigrams = readAllDependencyBigram(filepath);
			curIndex = 0;
			if (curIndex < dependencyBigrams.size()) return true;
			else return hasNext();
		}else {
			return true;
		}
	}
	
	/**
	 * There is no bounds check here: calling this without a preceding true from hasNext fails on a
	 * null list or runs past its end.
	 */
	public String next(){
		String result = dependencyBigrams.get(curIndex);
		curIndex++;
		return result;
	}
	
	public void close() throws IOException{
		if(fofInFile != null) fofInFile.close();
	}
	
	/**
	 * Drops the loaded list so that the next hasNext reads the first path of the reopened index.
	 */
	public void reset() throws IOException{
		curIndex = 0;
		dependencyBigrams = null;
		close();
		fofInFile = IOUtils.build_UTF8_InputStream(fofpath);
	}
	
	public static List<String> readAllDependencyBigram(String inpath) throws IOException{
		List<String> results = new ArrayList<String>();
		BufferedReader inFile = IOUtils.build_UTF8_InputStream(inpath);
		String line = "";
		while((line = inFile.readLine()) != null){
			if(line.equals("") || line.startsWith("<")) continue;
			results.add(line);
		}
		inFile.close();
		NumUtils.shuffle(results);
		NumUtils.shuffle(results);
		return results;
	}
	
	int curIndex = 0;
	List<String> dependencyBigrams;
	BufferedReader fofInFile;
	String fofpath;
	public static void main(String[] args) throws IOException{
		String inpath = "/nls/p/1193/ws/ws/watson/wea_data/binaryDependency/data/test.fof";
		NgramReader reader = new NgramReader(inpath);
		while(reader.hasNext()){
			System.out.println(reader.next());
		}
		reader.close();
	}
}
