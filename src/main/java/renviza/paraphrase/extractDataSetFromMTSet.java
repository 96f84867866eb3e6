/*
 * Turns multi-reference translation files, whose sentences appear as <seg id=...> lines grouped
 * into reference sets, into plain-text corpora. Parsing fills one list of segments per reference,
 * and these lists are then transposed by sentence index. The results are written either as grouped
 * files, with each sentence's references followed by a blank line, or as parallel target and
 * source files whose matching lines hold pairs of differing references. combineParaphrase followed
 * by splitIntoTwoFile is a second route from grouped text to parallel files. All reading and
 * writing goes through IOUtils UTF-8 streams.
 */
package renviza.paraphrase;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import renviza.util.IOUtils;

public class extractDataSetFromMTSet
{
	/**
	 * Each reference is a block of <seg> lines, and blank lines separate the blocks; other
	 * non-blank lines are ignored. The first block sets the sentence count, so every block needs
	 * at least that many segments.
	 */
	public static void extractOneFile(String inpath, String outpath) throws IOException
	{		
		List<List<String>> references = new ArrayList<List<String>>();
		
		BufferedReader inFile = IOUtils.build_UTF8_InputStream(inpath);
		String line = "";
		List<String> curList = new ArrayList<String>();
		while ((line = inFile.readLine())!=null)
		{
			line = line.trim();
			if (line==null || line.isEmpty())
			{
				if (!curList.isEmpty())
				{
					references.add(curList);
					curList = new ArrayList<String>();
				}
			}
			else if (line.startsWith("<seg id="))
			{
				// Example: '<seg id="1"> a b </seg>' yields "a b".
				line = line.substring(line.indexOf(">")+1, line.lastIndexOf("<")).trim();
				curList.add(line);
			}
		}
		inFile.close();
		// The last block needs no trailing blank line, because it is added here.
		if (curList!=null && !curList.isEmpty())
		{
			references.add(curList);
		}
		
		
		BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outpath);
		int sentenceNum = references.get(0).size();
		int referenceNum = references.size();
		System.out.println("Sentence Num is " +sentenceNum);
		System.out.println("reference Num is " +referenceNum);
		for (int i=0; i<sentenceNum; i++)
		{
			for (int j=0; j<referenceNum; j++)
			{
				outFile.write(references.get(j).get(i)+"\n");
			}			
			outFile.write("\n");
		}
		
		outFile.close();
	}
	
	/**
	 * A new reference list starts whenever a <DOC> line's sysid differs from the previous one, so
	 * documents with the same sysid must be adjacent or they split into separate references. A
	 * <seg> line that comes before any <DOC> line fails on the null list.
	 */
	public static void extractOneFileVersion2(String inpath, String outpath) throws IOException
	{		
		List<List<String>> references = new ArrayList<List<String>>();
		
		BufferedReader inFile = IOUtils.build_UTF8_InputStream(inpath);
		String line = "";
		String sysid = null;
		List<String> curList = null;
		while ((line = inFile.readLine())!=null)
		{
			line = line.trim();
			if (line.startsWith("<DOC docid="))
			{				
				int position = line.lastIndexOf("sysid=");
				int start = position + "sysid=\"".length();
				// The sysid is exactly three characters after sysid=", so <DOC docid="d"
				// sysid="r01"> yields r01.
				int end = start +3;
				String curSysid = line.substring(start, end);
				System.out.println(curSysid);
				if (sysid==null || !sysid.equals(curSysid))
				{					
					sysid = curSysid;
					curList = new ArrayList<String>();
					references.add(curList);
				}
			}
			else if (line.startsWith("<seg id="))
			{
				line = line.substring(line.indexOf(">")+1, line.lastIndexOf("<")).trim();
				curList.add(line);
			}
		}
		inFile.close();
		
		BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outpath);
		int sentenceNum = references.get(0).size();
		int referenceNum = references.size();
		System.out.println("Sentence Num is " +sentenceNum);
		System.out.println("reference Num is " +referenceNum);
		for (int i=0; i<sentenceNum; i++)
		{
			for (int j=0; j<referenceNum; j++)
			{
				outFile.write(references.get(j).get(i)+"\n");
			}			
			outFile.write("\n");
		}
		
		outFile.close();
	}
	
	/**
	 * Keys the references by sysid in a TreeMap, so all documents of one sysid merge in file order
	 * whatever lies between them, and the references are written in sorted sysid order. Any line
	 * that contains sysid= switches the current list, not only <DOC> lines.
	 */
	public static void extractOneFileVersion3(String inpath, String outpath) throws IOException
	{		
		Map<String, List<String>> references = new TreeMap<String, List<String>>();
		
		BufferedReader inFile = IOUtils.build_UTF8_InputStream(inpath);
		String line = "";
		List<String> curList = null;
		while ((line = inFile.readLine())!=null)
		{
			line = line.trim();
			if (line.contains("sysid="))
			{							
				int position = line.lastIndexOf("sysid=");
				int start = position + "sysid=\"".length();
				// The sysid ends at the last quote on the line, so <DOC docid="d1" sysid="ref2">
				// yields ref2.
				int end = line.lastIndexOf("\"");
				String curSysid = line.substring(start, end);
				System.out.println(curSysid);
				if (references.containsKey(curSysid))
				{
					curList = references.get(curSysid);	
				}
				else
				{				
					curList = new ArrayList<String>();					
				}
				references.put(curSysid, curList);
			}
			else if (line.startsWith("<seg id="))
			{
				line = line.substring(line.indexOf(">")+1, line.lastIndexOf("<")).trim();
				curList.add(line);
			}
		}
		inFile.close();
		
		List<List<String>> refs = new ArrayList<List<String>>();
		
		for (String id : references.keySet())
		{
			refs.add(references.get(id));
		}
		
		BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outpath);
		int sentenceNum = refs.get(0).size();
		int referenceNum = refs.size();
		System.out.println("Sentence Num is " +sentenceNum);
		System.out.println("reference Num is " +referenceNum);
		for (int i=0; i<sentenceNum; i++)
		{
			for (int j=0; j<referenceNum; j++)
			{
				outFile.write(refs.get(j).get(i)+"\n");
			}			
			outFile.write("\n");
		}
		
		outFile.close();
	}
	
	/**
	 * Reads groups of five lines, four sentences and one separator, and collects every pair i<j of
	 * unequal sentences as a two-line string, at most six per group. The set drops a pair repeated
	 * in the same order, and output follows the set's iteration order. Each group needs all four
	 * sentence lines. Every pair is written followed by a blank line, which gives the three-line
	 * records that splitIntoTwoFile reads.
	 */
	public static void combineParaphrase(String inpath, String outpath) throws IOException
	{
		BufferedReader inFile = IOUtils.build_UTF8_InputStream(inpath);
		String line = "";
		Set<String> allParaphrases = new HashSet<String>();
		while ((line = inFile.readLine()) != null)
		{
			List<String> lines = new ArrayList<String>(4);
			lines.add(line);
			lines.add(inFile.readLine());
			lines.add(inFile.readLine());
			lines.add(inFile.readLine());
			// Reads and drops the separator; the loop condition then reads the next group's first
			// line.
			line = inFile.readLine();
			for (int i=0; i<lines.size(); i++)
			{
				for (int j=i+1; j<lines.size(); j++)
				{
					if (!lines.get(i).equals(lines.get(j)))
					{
						allParaphrases.add(lines.get(i)+"\n"+lines.get(j)+"\n");
					}
				}
			}
		}
		inFile.close();
		
		BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outpath);
		for (String paraphrase : allParaphrases)
		{
			outFile.write(paraphrase+"\n");
		}
		outFile.close();
	}
	

	
	/**
	 * Reads three-line records, sending the first line to the target file, the second to the
	 * source file and dropping the third, so line k of both outputs forms one pair.
	 */
	public static void splitIntoTwoFile(String inpath, String tgtpath, String srcpath) throws IOException
	{
		BufferedReader inFile = IOUtils.build_UTF8_InputStream(inpath);
		BufferedWriter tgtOutFile = IOUtils.build_UTF8_OutputStream(tgtpath);
		BufferedWriter srcOutFile = IOUtils.build_UTF8_OutputStream(srcpath);
		
		String line = "";
		while ((line = inFile.readLine()) !=null)
		{
			tgtOutFile.write(line+"\n");
			srcOutFile.write(inFile.readLine()+"\n");
			inFile.readLine();				
		}
		inFile.close();
		tgtOutFile.close();
		srcOutFile.close();
	}
	
	/**
	 * fofpath lists one input file per line. Each sentence's references, from every file, are
	 * expanded into all pairs j<k of differing texts, with j going to the target file and k to the
	 * source file on the same line number. For example, references A, B and C give (A,B), (A,C)
	 * and (B,C).
	 */
	public static void getSrcTgtFileFromSGMFOF(String fofpath, String srcpath, String tgtpath) throws IOException
	{
		List<String> infiles = new ArrayList<String>();
		BufferedReader inFile = IOUtils.build_UTF8_InputStream(fofpath);
				
		String line = "";
		while ((line = inFile.readLine()) != null)
		{
			infiles.add(line);
		}
		inFile.close();
		
		List<List<String>> references = new ArrayList<List<String>>();
		for (String inpath : infiles)
		{
			references.addAll(getAllSentencesAndReferences(inpath));
		}
		
		BufferedWriter tgtOutFile = IOUtils.build_UTF8_OutputStream(tgtpath);
		BufferedWriter srcOutFile = IOUtils.build_UTF8_OutputStream(srcpath);
		for (int i=0; i<references.size(); i++)
		{
			List<String> refs = references.get(i);
			for (int j=0; j<refs.size(); j++)
			{
				for (int k=j+1; k<refs.size(); k++)
				{
					if (!refs.get(j).equals(refs.get(k)))
					{
						tgtOutFile.write(refs.get(j)+"\n");
						srcOutFile.write(refs.get(k)+"\n");
					}					
				}				
			}
		}
		
		tgtOutFile.close();
		srcOutFile.close();
	}
	
	/**
	 * Parses the file like extractOneFileVersion3, then returns one list per sentence holding that
	 * sentence's segment from each reference, in sorted sysid order. A file with no sysid lines
	 * gives an empty result.
	 */
	private static List<List<String>> getAllSentencesAndReferences(String inpath) throws IOException
	{
		Map<String, List<String>> references = new TreeMap<String, List<String>>();
		
		BufferedReader inFile = IOUtils.build_UTF8_InputStream(inpath);
		String line = "";
		List<String> curList = null;
		while ((line = inFile.readLine())!=null)
		{
			line = line.trim();
			if (line.contains("sysid="))
			{							
				int position = line.lastIndexOf("sysid=");
				int start = position + "sysid=\"".length();
				int end = line.lastIndexOf("\"");
				String curSysid = line.substring(start, end);
				System.out.println(curSysid);
				if (references.containsKey(curSysid))
				{
					curList = references.get(curSysid);	
				}
				else
				{				
					curList = new ArrayList<String>();					
				}
				references.put(curSysid, curList);
			}
			else if (line.startsWith("<seg id="))
			{
				line = line.substring(line.indexOf(">")+1, line.lastIndexOf("<")).trim();
				curList.add(line);
			}
		}		
		inFile.close();		
		
		int sentenceNum = 0;
		for (String id : references.keySet())
		{
			// After this loop sentenceNum is the size of the last list in sorted sysid order, and
			// every other reference must have at least that many segments.
			sentenceNum = references.get(id).size();
		}			
		int referenceNum = references.size();
		List<List<String>> refs = new ArrayList<List<String>>(sentenceNum);
		for (int i=0; i<sentenceNum; i++)
		{
			List<String> tmp = new ArrayList<String>(referenceNum);
			for (String id : references.keySet())
			{
				tmp.add(references.get(id).get(i));
			}
			refs.add(tmp);
		}		
		
		return refs;
		
	}
	
	/**
	 * Keeps only tab-separated lines that start with "1", writing column 4 to the target file and
	 * column 3 to the source file.
	 */
	public static void getSrcTgtFileFromParaphraseCorpra(String paraphrasepath, String srcpath, String tgtpath) throws IOException
	{
		BufferedReader inFile = IOUtils.build_UTF8_InputStream(paraphrasepath);				
		BufferedWriter tgtOutFile = IOUtils.build_UTF8_OutputStream(tgtpath);
		BufferedWriter srcOutFile = IOUtils.build_UTF8_OutputStream(srcpath);
		
		String line = "";
		while ((line = inFile.readLine()) !=null)
		{
			if (!line.startsWith("1"))
			{
				continue;
			}
			String[] items = line.split("\t");
			tgtOutFile.write(items[4]+"\n");
			srcOutFile.write(items[3]+"\n");
		}
		
		inFile.close();
		tgtOutFile.close();
		srcOutFile.close();
	}
	
	/**
	 * Joins the files in list order; because each line is rewritten with "\n", every line ending
	 * becomes "\n", and a final line that had none gains one.
	 */
	public static void buildSGMFileWithMultiFiles(List<String> files, String outpath) throws IOException
	{
		BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outpath);
		for (String filepath : files)
		{
			BufferedReader inFile = IOUtils.build_UTF8_InputStream(filepath);
			String line = "";
			while ((line = inFile.readLine())!=null)
			{
				outFile.write(line + "\n");
			}
			inFile.close();
		}		
		outFile.close();
	}
	
	public static void main1(String[] args) throws IOException
	{
		String paraphrasepath = "C:/jdoe/document/2014-07-04paraphrase/sentencesimiliarity/data/Microsoft Research Paraphrase Corpus/msr_paraphrase_test.txt";
		String tgtpath = "C:/jdoe/document/2014-07-04paraphrase/sentencesimiliarity/data/raw/tgtfile0.txt";
		String srcpath = "C:/jdoe/document/2014-07-04paraphrase/sentencesimiliarity/data/raw/srcfile0.txt";
		getSrcTgtFileFromParaphraseCorpra(paraphrasepath, srcpath, tgtpath);
		System.out.println("DONE!");
	}
	
	public static void main(String[] args) throws IOException
	{
		String inpath = "/ikm/172/data/Evaluations/NIST/OPEN-MT/MT08/LDC2008E08.MT08_Source_References/references_chinese.sgml";
		String outpath = "/5mb/e/qaRanker01/cluster/data/raw/MT_08.txt";
		extractOneFileVersion3(inpath, outpath);
		System.out.println("DONE!");
	}

}
