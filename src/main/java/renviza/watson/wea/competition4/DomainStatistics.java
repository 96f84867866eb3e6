/*
 * Reads comma-separated question samples whose first three fields are domain, question ID and
 * question text, followed by related answer IDs, and reports or rewrites them. parseOneSample
 * turns one line into a list of up to four strings, and the counting and collecting methods read
 * index 1 or 3 of that list. The other methods group raw lines by their first field, or map IDs to
 * title and content pairs read from a tab-separated collection. main wires the training and
 * validation files of one domain into collectAllThePAUCandiates.
 */
package renviza.watson.wea.competition4;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import renviza.datastructure.Counter;
import renviza.datastructure.Pair;
import renviza.util.IOUtils;

public class DomainStatistics {

	/**
	 * Prints each first comma field with how many lines carried it; an empty line still splits to
	 * one empty field and is counted under the empty key.
	 */
	public static void countSamplesForEachDomain(String inpath) throws IOException{
		Counter<String> counter = new Counter<String>();
		BufferedReader inFile = IOUtils.build_UTF8_InputStream(inpath);
		String line = "";
		while((line = inFile.readLine()) != null){
			String terms[] = line.split(",");
			counter.add(terms[0]);
		}	
		inFile.close();
		for(String domain : counter.keySet()){
			double count = counter.getCount(domain);
			System.out.println(domain + "\t" + count);
		}
	}
	
	public static void splitDomains(String inpath, String outPrefix) throws IOException{
		// A TreeMap keeps output files in domain order, and each TreeSet drops repeated identical
		// lines and sorts the rest, so input order is not kept.
		Map<String, Set<String>> domain_samples = new TreeMap<String, Set<String>>();
		BufferedReader inFile = IOUtils.build_UTF8_InputStream(inpath);
		String line = "";
		while((line = inFile.readLine()) != null){
			String terms[] = line.split(",");
			String domain = terms[0];
			Set<String> samples = null;
			if(domain_samples.containsKey(domain)){
				samples = domain_samples.get(domain);
			}else{
				samples = new TreeSet<String>();
			}
			samples.add(line);
			domain_samples.put(domain, samples);
		}	
		inFile.close();
		
		for(String domain : domain_samples.keySet()){
			// For prefix "out" and domain "d1" the file is out.d1.csv.
			String outpath = outPrefix + "." + domain +".csv";
			Set<String> samples = domain_samples.get(domain);
			BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outpath);
			for(String sample : samples){
				outFile.write(sample + "\n");
			}
			outFile.close();
		}
		
	}
	
	
	/**
	 * Requires at least two commas, for domain and question ID; otherwise indexOf returns -1 and
	 * substring throws.
	 */
	public static List<String> parseOneSample(String line){
		int position = line.indexOf(",");
		String domain = line.substring(0, position);
		line = line.substring(position + 1);
		position = line.indexOf(",");
		String QID = line.substring(0, position);
		
		line = line.substring(position + 1);
		String question = null;
		// A quoted question may hold commas, so it runs to the last quote in the rest of the line;
		// for "how, why",X-12,A3 the question is how, why and the remainder starts two characters
		// after that quote, at X-12.
		if(line.startsWith("\"")){//startWith quotation
			position = line.lastIndexOf("\"");
			question = line.substring(1, position);
			// Nothing past the closing quote and its comma means the sample lists no IDs.
			if(position + 2 < line.length()){
				line = line.substring(position + 2);
			}else{
				line = null;
			}
		}else{//without quotation
			position = line.indexOf(",");
			if( position == -1 ){//whole string as question and no PAUTIDs
				question = line;
				line = null;
			}else{//some question text possibly and some PAUTIDs
				question = line.substring(0, position);
				if( position + 1 < line.length()){
					line = line.substring(position + 1);
				}else{
					line = null;
				}
				
			}
		}
		String PAUTIDs = null;
		if(line != null){
			String[] terms = line.split(",");
			List<String> PAUs = new ArrayList<String>();
			for(String term : terms){
				// Empty terms come from doubled commas and are dropped so they do not add spaces.
				if( term == null || term.equals("") ){
					continue;
				}
				PAUs.add(term);
			}
			PAUTIDs = "";
			for(String PAU : PAUs){
				// Only the part between the first and second dash is kept, so X-12 becomes 12 and
				// the example yields "12 A3".
				if(PAU.contains("-")){
					PAU = PAU.split("-")[1];
				}
				PAUTIDs = PAUTIDs + " " + PAU;
			}
			PAUTIDs = PAUTIDs.trim();
		}
		
		List<String> results = new ArrayList<String>(4);
		results.add(domain);
		results.add(QID);
		results.add(question);
		// The fourth element is present only when at least one ID survived, so the list has three
		// or four entries.
		if(PAUTIDs != null && !PAUTIDs.equals("")){
			results.add(PAUTIDs);
		}
		
		return results;
	}
	/**
	 * Callers read items.get(3), so every line must list at least one ID.
	 */
	public static void countEachQuestionHasHowManyRelevantQuestions(String inpath) throws IOException{
		// Filled but not read afterwards; only the reverse map feeds the printed counts.
		Map<String, Set<String>> QID_AID_Map = new TreeMap<String, Set<String>>();
		Map<String, Set<String>> AID_QID_Map = new TreeMap<String, Set<String>>();
		BufferedReader inFile = IOUtils.build_UTF8_InputStream(inpath);
		try {
		String line = "";
		while((line = inFile.readLine()) != null){
			List<String> items = parseOneSample(line);
			String QID = items.get(1);
			String AIDString = items.get(3);
			String [] terms = AIDString.split(" ");
			List<String> PAUTIDs = new ArrayList<String>();
			for(int i=0; i<terms.length; i++){
				String PAUTID = terms[i];
				if(PAUTID== null || PAUTID.equals("")){
					continue;
				}
				PAUTIDs.add(PAUTID.trim());
			}
			
			Set<String> AIDs = null;
			if(QID_AID_Map.containsKey(QID)){
				AIDs = QID_AID_Map.get(QID);
			}else{
				AIDs = new TreeSet<String>();
			}
			AIDs.addAll(PAUTIDs);
			QID_AID_Map.put(QID, AIDs);
			
			// Each ID maps to the distinct question IDs naming it, so a question listed twice
			// counts once.
			for(String AID : PAUTIDs){
				Set<String> QIDs = null;
				if(AID_QID_Map.containsKey(AID)){
					QIDs = AID_QID_Map.get(AID);
				}else{
					QIDs = new TreeSet<String>();
				}
				QIDs.add(QID);
				AID_QID_Map.put(AID, QIDs);
			}
		}
		} finally {
			inFile.close();
		}
		// Stays Integer.MAX_VALUE and is printed as such when no ID was read.
		int minCountForEachPAUTID = Integer.MAX_VALUE;
		for(String AID : AID_QID_Map.keySet()){
			Set<String> QIDs = AID_QID_Map.get(AID);
			int count = QIDs.size();
			System.out.println(count + "\t" + AID);
			if(count<minCountForEachPAUTID){
				minCountForEachPAUTID = count;
			}
		}
		System.out.println(minCountForEachPAUTID);
	}
	
	/**
	 * The union of IDs from both sample files is written one per line as ID, title and content
	 * separated by tabs, in sorted ID order.
	 */
	public static void collectAllThePAUCandiates(String trainPath, String devPath, String PAUPath, String outPath) throws IOException{
		Set<String> PAUSet = new TreeSet<String>();
		PAUSet.addAll(collectAllPAUs(trainPath));
		PAUSet.addAll(collectAllPAUs(devPath));
		
		Map<String, Pair<String,String>> AID_Title_Content_Map = readDocumentCollection(PAUPath);
		
		BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outPath);
		for(String PAUTID : PAUSet){
			// IDs absent from the collection get this placeholder in both columns.
			String title = "${noAnswer}";
			String content = "${noAnswer}";
			if(AID_Title_Content_Map.containsKey(PAUTID)){
				Pair<String, String> pair = AID_Title_Content_Map.get(PAUTID);
				title = pair.getFirst();
				content = pair.getSecond();
			}
			outFile.write(PAUTID + "\t" + title +"\t" + content + "\n");
		}
		outFile.close();
	}
	
	public static Set<String> collectAllPAUs(String inPath) throws IOException{
		Set<String> PAUSet = new TreeSet<String>();
		BufferedReader inFile = IOUtils.build_UTF8_InputStream(inPath);
		try {
		String line = "";
		while((line = inFile.readLine()) != null){
			List<String> items = parseOneSample(line);
			String PAUTIDString = items.get(3);
			// The ID string is joined with single spaces by parseOneSample, so splitting on one
			// space yields no empty entries.
			String[] terms = PAUTIDString.split(" ");
			for(String PAUTID : terms){
				PAUSet.add(PAUTID);
			}
		}
		} finally {
			inFile.close();
		}
		return PAUSet;
	}
	
	public static Map<String, Pair<String,String>> readDocumentCollection(String documentCollectionPath) throws IOException{
		Map<String, Pair<String, String>> AID_Title_Content_Map = new TreeMap<String, Pair<String, String>>();
		BufferedReader inFile = IOUtils.build_UTF8_InputStream(documentCollectionPath);
		String line = "";
		while((line = inFile.readLine()) != null){
			// Each trimmed line needs at least three tab fields; a later line with the same ID
			// replaces the earlier pair.
			String tmps[] = line.trim().split("\t");
			AID_Title_Content_Map.put(tmps[0], 
					new Pair<String, String>(tmps[1], tmps[2]));
		}
		inFile.close();
		return AID_Title_Content_Map;
	}
	
	
	
	public static void main(String args[]) throws IOException{
		// Paths are built from this domain name: train.<domain>.csv, validation.<domain>.csv,
		// <domain>.PAUs and the .candidates output beside it.
		String domain = "jewel";
		String baseDir = "/nls/p/1193/ws/ws/watson/wea_data/competition4/processed/";
		String trainpath = baseDir + "train." + domain + ".csv";
		String devpath = baseDir + "validation." + domain + ".csv";
		String PAUPath = baseDir + domain + ".PAUs";
		String outPath = baseDir + domain + ".PAUs" + ".candidates";
		 collectAllThePAUCandiates(trainpath, devpath, PAUPath, outPath);
		
		
		System.out.println("DONE!");
	}
}
