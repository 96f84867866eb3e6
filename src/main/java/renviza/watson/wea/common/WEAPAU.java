/*
 * Represents one passage by id, title and content, with optional dependency strings for the title
 * and content. Passage collections are loaded into a TreeMap keyed by PAUTID, either from a
 * tab-separated file with one passage per line or from a tagged file scanned line by line.
 * Equality, hashing and ordering rest on toString, which covers only id, title and content.
 */
package renviza.watson.wea.common;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Serializable;
import java.util.Map;
import java.util.TreeMap;

import renviza.util.IOUtils;
import renviza.util.StrUtils;

/**
 * @class this class is used to describe the passage information
 * 
 */
public class WEAPAU implements Serializable, Comparable<WEAPAU>{
	private static final long serialVersionUID = 1L;
	
	String PAUTID;
	String title;
	String content;
	String titleDependency;
	String contentDependency;
	
	/**
	 * Expects at least three tab-separated fields: id, title and content. Further fields are
	 * ignored, and fewer raise ArrayIndexOutOfBoundsException.
	 */
	public WEAPAU(String line){
		String[] terms = line.split("\t");
		PAUTID = terms[0];
		title = terms[1];
		content = terms[2];
	}
	
	public WEAPAU(String PAUTID, String PAUTitle, String PAUContent){
		this.PAUTID = PAUTID;
		this.title = PAUTitle;
		this.content = PAUContent;
	}

	/**
	 * Pairs a passage with a second WEAPAU holding its parsed form: that object's title and
	 * content become this passage's dependency strings.
	 */
	public WEAPAU(WEAPAU pau, WEAPAU dependency){
		this.PAUTID = pau.PAUTID;
		this.title = pau.title;
		this.content = pau.content;
		this.titleDependency = dependency.title;
		this.contentDependency = dependency.content;
	}
	
	public String getPAUTID(){
		return PAUTID;
	}
	
	public void setPAUTID(String pAUTID){
		PAUTID = pAUTID;
	}
	
	public String getTitle(){
		return title;
	}
	
	public void setTitle(String title){
		this.title = title;
	}
	
	public String getContent(){
		return content;
	}

	public void setContent(String content){
		this.content = content;
	}
	
	public String getTitleDependency(){
		return titleDependency;
	}
	
	public void setTitleDependency(String titleDependency){
		this.titleDependency = titleDependency;
	}
	
	public String getContentDependency(){
		return contentDependency;
	}
	
	public void setContentDependency(String contentDependency){
		this.contentDependency = contentDependency;
	}
	
	@Override
	public String toString(){
		String outString = "";
		outString += "PAUTID: " + PAUTID + "\n";
		outString += "Title: " + title + "\n";
		outString += "Content: " + content + "\n";
		
		return outString;
	}

	@Override
	public int hashCode(){
		return toString().hashCode();
	}
	
	@Override
	public boolean equals(Object ob){
		if (ob == this)
			return true;
		WEAPAU cand = (WEAPAU)ob;
		return cand.toString().equals(this.toString());
	}
	
	@Override
	public int compareTo(WEAPAU o){
		// Orders by the hash of toString alone and returns 0 whenever the hashes match.
		if (this.hashCode() > o.hashCode())
			return 1;
		if (this.hashCode() < o.hashCode())
			return -1;
		return 0;
	}
	
	/**
	 * read all PAUs
	 * @param inpath
	 * @return
	 * @throws IOException 
	 */
	public static Map<String, WEAPAU> readAllPAU(String inpath) throws IOException{
		// The TreeMap keeps passages sorted by PAUTID, and a repeated PAUTID replaces the earlier
		// passage.
		Map<String, WEAPAU> ID_PAU_Map = new TreeMap<String, WEAPAU>();
		
		// read all passages
		BufferedReader inFile = IOUtils.build_UTF8_InputStream(inpath);
    	try {
    	String line = "";
    	while ((line = inFile.readLine()) != null){
    		// Each trimmed line must hold a full record; a blank line has no tab fields and fails
    		// in the constructor.
    		WEAPAU PAU = new WEAPAU(line.trim());
    		String PAUTID = PAU.PAUTID;
    		ID_PAU_Map.put(PAUTID, PAU);
    	}
    	} finally {
    		// Closing in finally releases the file even when a malformed line throws.
    		inFile.close();
    	}
		
    	return ID_PAU_Map;
	}
	
	public static Map<String, WEAPAU> readPAUsFromXMLFile(String inpath) throws IOException{
		Map<String, WEAPAU> ID_PAU_Map = new TreeMap<String, WEAPAU>();
		
		// read all passages
		BufferedReader inFile = IOUtils.build_UTF8_InputStream(inpath);
    	try {
    	String line = "";
    	while ((line = inFile.readLine()) != null){
    		// Scans text lines rather than parsed XML. A passage starts at a line beginning with
    		// "<PAU id=", and the id is the text between the first and last double quote, so <PAU
    		// id="A7"> gives A7.
    		if (!line.startsWith("<PAU id="))
    			continue;
    		
    		// get the id
    		String PAUTID = line.substring(line.indexOf("\"") + 1, line.lastIndexOf("\""));
    		
    		// skip to the title
    		while (!line.equals("<PAUTitle>"))
    			line = inFile.readLine();
    		
    		// read title
    		String title = null;
    		// Tag lines must match exactly with no surrounding spaces, and the title tags must
    		// come before the content tags. Inner lines are trimmed and joined with newlines, so
    		// "<PAUTitle>", "  Ring  ", " Gold ", "</PAUTitle>" yields "Ring\nGold"; a title with
    		// no inner lines stays null.
    		while ((line = inFile.readLine()) != null){    
    			if (line.equals("</PAUTitle>"))
    				break;
    			if (title == null)
    				title = line.trim();
    			else
    				title += "\n" + line.trim();
    		}
    		
    		// skip to the content
    		while (!line.equals("<PAUContent>"))
    			line = inFile.readLine();
    		
    		// read content
    		String content = null;
    		while ((line = inFile.readLine()) != null){    
    			if (line.equals("</PAUContent>"))
    				break;
    			if (content == null)
    				content = line.trim();
    			else
    				content += "\n" + line.trim();
    		}
    		
    		// Both texts pass through StrUtils.removeSIREClassLabel before the passage is stored.
    		title = StrUtils.removeSIREClassLabel(title);
    		content = StrUtils.removeSIREClassLabel(content);
    		
    		WEAPAU PAU = new WEAPAU(PAUTID, title, content);
    		ID_PAU_Map.put(PAUTID, PAU);
    	}
    	} finally {
    		inFile.close();
    	}
		
    	return ID_PAU_Map;
	}
	
	public static void main(String[] args) throws IOException{
		// read pau
		String inpath = "/5mb/d/bolt-zh/jdoe/1193/ws/watson/wea_data/competition4/preprocessed/raw/Jewel.PAUs";
		Map<String, WEAPAU> allPAUs = WEAPAU.readPAUsFromXMLFile(inpath);
		
		int maxLen = 0;
		String maxID = "";
		// Finds the passage with the most content lines. On ties the first in PAUTID order is
		// kept, because only a strictly longer passage replaces it.
		for (WEAPAU pau : allPAUs.values()){
			String content = pau.content;
			int length = content.split("\n").length;
			if (length > maxLen){
				maxLen = length;
				maxID = pau.PAUTID;
			}
		}
		System.out.println(maxLen);
		System.out.println(maxID);
	}
}
