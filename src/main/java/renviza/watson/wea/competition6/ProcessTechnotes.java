/*
 * Turns a directory of tagged document files into one file of <answer> records. A parser reads one
 * file line by line and keeps three values: the text of the line starting with <DOCNO>, the
 * <title> text and a body section, and returns them as a Triple. The technote parser takes its
 * body from <meta:resolution> and the APAR parser takes it from <text>. Each collect method lists
 * a directory, calls its matching parser on each file and writes every Triple as a
 * docid/title/text block. Each method opens and closes its own reader or writer.
 */
package renviza.watson.wea.competition6;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;

import renviza.datastructure.Triple;
import renviza.util.IOUtils;

public class ProcessTechnotes {
	
	/**
	 * The body is rebuilt from its lines as follows: each inner line is trimmed and joined with a
	 * single space, and a blank line becomes one newline. The flag changedLine stops a space from
	 * following that newline. For example, the lines "a", "" and "b</meta:resolution>" give "
	 * a\nb", and the final trim makes this "a\nb". A second blank line in a row only clears the
	 * flag, so a newline is added on every other blank line. On the closing line, everything
	 * before the last '<' is kept.
	 */
	public static Triple<String, String, String> processOneFile(String inpath) throws IOException{
		BufferedReader inFile = IOUtils.build_UTF8_InputStream(inpath);
		String line="";
		String DocID="";
		String DocTitle="";
		String DocText="";
		
		while((line=inFile.readLine())!=null){
			if(line.startsWith("<DOCNO>")){
				// The value is taken between the first '>' and the last '<', so
				// "<DOCNO>X1</DOCNO>" gives "X1".
				DocID = line.substring(line.indexOf(">")+1, line.lastIndexOf("<"));
			}else if(line.startsWith("<title>")){
				String curLines = line;
				// A multi-line title is joined with spaces into one string before it is cut, so
				// "<title>Foo" followed by "bar</title>" gives "Foo bar".
				if(!line.endsWith("</title>")){
					while(!(line=inFile.readLine()).endsWith("</title>")){
						curLines += (" "+line);
					}
					curLines += (" "+line);
				}
				DocTitle = curLines.substring(curLines.indexOf(">")+1, curLines.lastIndexOf("<"));
			}else if(line.startsWith("<meta:resolution>")){
				if(line.endsWith("</meta:resolution>")){
					DocText = line.substring(line.indexOf(">")+1, line.lastIndexOf("<"));
				}else{
					boolean changedLine = false;
					while(true){
						line = inFile.readLine();
						if(line.endsWith("</meta:resolution>")){
							if(!changedLine){
								DocText+=" ";
							}
							DocText += line.substring(0, line.lastIndexOf("<"));
							break;
						}else{
							line = line.trim();
							if(line.isEmpty()&&!changedLine){
								changedLine = true;
								DocText += "\n";
							}else{
								if(!changedLine){
									DocText+=" ";
								}
								DocText+=line;
								changedLine = false;
							}
						}
					}
				}
			}
		}
		
		inFile.close();
		
		// Only the body is trimmed here, while the APAR parser trims the title as well.
		return new Triple<String, String, String>(DocID, DocTitle, DocText.trim());
	}
	
	public static Triple<String, String, String> processOneAPAR(String inpath) throws IOException{
		BufferedReader inFile = IOUtils.build_UTF8_InputStream(inpath);
		String line="";
		String DocID="";
		String DocTitle="";
		String DocText="";
		
		while((line=inFile.readLine())!=null){
			if(line.startsWith("<DOCNO>")){
				DocID = line.substring(line.indexOf(">")+1, line.lastIndexOf("<"));
			}else if(line.startsWith("<title>")){
				String curLines = line;
				if(!line.endsWith("</title>")){
					while(!(line=inFile.readLine()).endsWith("</title>")){
						curLines += (" "+line);
					}
					curLines += (" "+line);
				}
				DocTitle = curLines.substring(curLines.indexOf(">")+1, curLines.lastIndexOf("<"));
			}else if(line.startsWith("<text>")){
				if(line.endsWith("</text>")){
					DocText = line.substring(line.indexOf(">")+1, line.lastIndexOf("<"));
				}else{
					boolean changedLine = false;
					while(true){
						line = inFile.readLine();
						if(line.endsWith("</text>")){
							if(!changedLine){
								DocText+=" ";
							}
							DocText += line.substring(0, line.lastIndexOf("<"));
							break;
						}else{
							line = line.trim();
							if(line.isEmpty()&&!changedLine){
								changedLine = true;
								DocText += "\n";
							}else{
								if(!changedLine){
									DocText+=" ";
								}
								DocText+=line;
								changedLine = false;
							}
						}
					}
				}
			}
		}
		
		inFile.close();
		
		return new Triple<String, String, String>(DocID, DocTitle.trim(), DocText.trim());
	}
	
	public static void collectAllTheTechnote(String baseDir, String outpath) throws IOException{
		BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outpath);
		File inDir = new File(baseDir);
		String[] filenames = inDir.list();
		// The progress counter uses the index into the whole listing, including names that are not
		// .xml. The order of list() depends on the file system.
		for(int i=0;i<filenames.length;i++){
			if(filenames[i].endsWith(".xml")){
				if(i%100==0) System.out.print(i+" ");
				String inpath = baseDir+"/"+filenames[i];
				System.out.println(inpath);
				Triple<String, String, String> result = processOneFile(inpath);
				outFile.write("<answer>\n");
				outFile.write("<docid>"+result.getFirst()+"</docid>\n");
				outFile.write("<title>\n");
				outFile.write(result.getSecond()+"\n");
				outFile.write("</title>\n");
				outFile.write("<text>\n");
				outFile.write(result.getThird()+"\n");
				outFile.write("</text>\n");
				outFile.write("</answer>\n");
			}
		}
		outFile.close();
		System.out.println("DONE!");
	}
	
	public static void collectAllApar(String baseDir, String outpath) throws IOException{
		BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outpath);
		File inDir = new File(baseDir);
		String[] filenames = inDir.list();
		// Unlike the technote loop, this loop does not filter names, so every entry in the
		// directory is parsed as an APAR.
		for(int i=0;i<filenames.length;i++){
			if(i%100==0) System.out.print(i+" ");
			String inpath = baseDir+"/"+filenames[i];
			System.out.println(inpath);
			Triple<String, String, String> result = processOneAPAR(inpath);
			outFile.write("<answer>\n");
			outFile.write("<docid>"+result.getFirst()+"</docid>\n");
			outFile.write("<title>\n");
			outFile.write(result.getSecond()+"\n");
			outFile.write("</title>\n");
			outFile.write("<text>\n");
			outFile.write(result.getThird()+"\n");
			outFile.write("</text>\n");
			outFile.write("</answer>\n");
		}
		outFile.close();
		System.out.println("DONE!");
	}
	
	public static void main(String[] args) throws IOException{
		collectAllTheTechnote("/watson/176/someuser/technotes-xml/", "/5mb/e/qaRanker01/competition6/data_6_5/raw/technotes.xml");
		System.out.println("DONE!");
	}
}
