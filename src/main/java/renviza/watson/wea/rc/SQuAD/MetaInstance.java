/*
 * Holds one parsed record made of a question ID, a passage ID, a string QID, text chunks and
 * integer pairs. readMetaInstances builds one record per line of a file. All parsing happens in
 * the constructor; the accessors only expose or replace fields.
 */
package renviza.watson.wea.rc.SQuAD;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import renviza.datastructure.Pair;
import renviza.util.IOUtils;

/** 
 * One tab-separated line:
 * questionID \t passageID \t QID \t chunk1 ||| chunk2 ||| ... \t 0-5 6-9 ...
 */
class MetaInstance {
	int questionID;
	int passageID;
	String QID;
	List<String> chunks;
	List<Pair<Integer,Integer>> spans;
	
	
	
	public MetaInstance(String line) {
		String[] items = line.split("\t");
		questionID = Integer.valueOf(items[0]);
		passageID = Integer.valueOf(items[1]);
		QID = items[2];
		
		// Chunks are separated by " ||| " with a space on both sides. Arrays.asList returns a
		// fixed-size list, so adding to or removing from getChunks() throws.
		chunks = Arrays.asList(items[3].split(" \\|\\|\\| "));
		
		items = items[4].split("\\s+");
		spans = new ArrayList<Pair<Integer,Integer>>(items.length);
		
		for(String item:items) {
			// Each pair is split on '-', so "6-9" becomes (6, 9); a negative number or a missing
			// part makes valueOf or the index throw.
			String[] tmps = item.split("-");
			spans.add(new Pair<Integer, Integer>(Integer.valueOf(tmps[0]),Integer.valueOf(tmps[1])));
		}
		
		
	}
	
	
	
	
	public int getQuestionID() {
		return questionID;
	}




	public void setQuestionID(int questionID) {
		this.questionID = questionID;
	}




	public int getPassageID() {
		return passageID;
	}




	public void setPassageID(int passageID) {
		this.passageID = passageID;
	}




	public String getQID() {
		return QID;
	}




	public void setQID(String qID) {
		QID = qID;
	}




	public List<String> getChunks() {
		return chunks;
	}




	public void setChunks(List<String> chunks) {
		this.chunks = chunks;
	}




	public List<Pair<Integer, Integer>> getSpans() {
		return spans;
	}




	public void setSpans(List<Pair<Integer, Integer>> spans) {
		this.spans = spans;
	}




	/**
	 * If reading the file fails, the error is printed and an empty list is returned. A malformed
	 * line is not caught, so its exception propagates to the caller.
	 */
	public static List<MetaInstance> readMetaInstances(String inpath) {
		List<MetaInstance> metaInstances = new ArrayList<MetaInstance>();
		try {
			List<String> lines = IOUtils.readLines(inpath);
			for(String line:lines) {
				metaInstances.add(new MetaInstance(line));
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return metaInstances;

	}
	
}
