/*
 * Rewrites the pattern column of tab-separated answer lines into a regex that matches each
 * alternative literally. main compares two files line by line and prints the index and both lines
 * wherever their whitespace-split token counts differ.
 */
package renviza.watson.wea.factoid;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import renviza.util.IOUtils;

public class test_tsv_format
{
	public static void escapeRegexSpecialCharsForOneFile(String inpath, String outpath) throws IOException
	{
		BufferedReader in_file = IOUtils.build_UTF8_InputStream(inpath);
		BufferedWriter out_file = IOUtils.build_UTF8_OutputStream(outpath);
		String line = "";
		while((line = in_file.readLine())!= null)
		{
			String[] items = line.split("\t");
			String pattern = items[2];
			System.out.println(pattern);
			// keep only the alternation group between the first ')' and the last '('
			pattern = pattern.substring(pattern.indexOf(")")+1, pattern.lastIndexOf("("));
			// This removes the group's own parentheses: from (\s|^)(foo|bar)(\W|$), the step above
			// leaves (foo|bar), and this step leaves foo|bar.
			pattern = pattern.substring(1, pattern.length()-1);
			pattern = pattern.trim();
			System.out.println(pattern);
			String[] patterns = pattern.split("\\|");
			List<String> newpatterns = new ArrayList<String> (patterns.length);
			for(String p : patterns)
			{
				// Pattern.quote makes each alternative match literally, and a repeated alternative
				// is kept only once, in first-seen order.
				String curP = Pattern.quote(p);
				if(! newpatterns.contains(curP))
				newpatterns.add(curP);
			}
			pattern = "(\\s|^)(" + String.join("|", newpatterns) + ")(\\W|$)";
			System.out.println(pattern);
			
			// Only the first two columns and the new pattern are written, so any further columns
			// are dropped.
			out_file.write(items[0]+"\t"+items[1]+"\t"+pattern+"\n");
		}
		out_file.close();
		in_file.close();
	}

	/**
	 * Counts empty strings, such as those split leaves between adjacent separators.
	 */
	public static int EmptySize(String[] items)
	{
		int n = 0;
		for(String item : items)
		{
			if(item.isEmpty())
			n++;
		}
		return n;
	}
	
	public static boolean hasEmpty(String[] items)
	{
		for(String item : items)
		{
			if(item.isEmpty())
			return true;
		}
		return false;
	}
	
	public static void main(String[] args) throws IOException
	{
		String inpath1 = "/tmp/qauser/abc.txt.char"; 
		String inpath2 = "/tmp/qauser/abc.txt.label";
		List<String> lines1 = IOUtils.readLines(inpath1);
		List<String> lines2 = IOUtils.readLines(inpath2);
		// lines2 must have at least as many lines as lines1. Splitting on single whitespace also
		// counts the empty tokens between repeated spaces.
		for(int i=0; i<lines1.size(); i++)
		{
			String[] words1 = lines1.get(i).split("\\s");
			String[] words2 = lines2.get(i).split("\\s");
			if(words1.length != words2.length)
			{
				System.out.println(i);
				System.out.println(lines1.get(i));
				System.out.println(lines2.get(i));
			}
		}
		
 		System.out.println("DONE!");
	}
}
