/*
 * Turns bracketed treebank files into files with one tree per line, derives tagged, segmented and
 * raw text from those files, and splits the corpus files into train, dev and test sets in several
 * ways. During extraction, a file-number range or a directory listing supplies input files to
 * extractTreesFromOneFile. That method groups lines into sentences, parses each one with
 * TreeReader, passes it through the shared treeTransformer and writes it to a writer the caller
 * opened and later closes. extractPOSSegFile then reads the finished tree file back. Two of the
 * split methods assign each file by its position modulo a block of 14.
 */
package renviza.dataprocess;

import org.kohsuke.args4j.CmdLineException;
import org.kohsuke.args4j.CmdLineParser;
import org.kohsuke.args4j.Option;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import renviza.constituent.Tree;
import renviza.constituent.TreeProcesser;
import renviza.constituent.TreeReader;
import renviza.constituent.UnaryProcess;
import renviza.datastructure.Pair;
import renviza.util.IOUtils;

public class ExtractTreesFromTreebank{
	
	/**
	 * Applied by extractTreesFromOneFile to each parsed tree before it is written; being public
	 * and static, replacing it changes the output of every caller of that method.
	 */
	public static TreeProcesser.TreeTransformer<String> treeTransformer = new TreeProcesser.StandardTreeNormalizer();
	
	/**
	 * Extract trees from the treebank and write them into one file
	 * @param treebankPath
	 * @param outPath
	 * @param encoding
	 * @param rangeLine
	 * @throws IOException 
	 */
	public static void extractTreeFromTreebank(String treebankPath, String outPath,
			String encoding, String rangeLine) throws IOException {
		
		// Only "utf-8" or names starting with "GB" are accepted; anything else ends the whole JVM
		// with status -1 instead of throwing, so callers cannot recover.
		if ( !encoding.equals("utf-8") && !encoding.startsWith("GB") ){
			System.err.println("ERRORs in encoding " + encoding);
			System.exit(-1);
		}
			
		
		// rangeLine holds inclusive from,to pairs separated by ";", e.g. "1,270;400,1151" gives
		// file numbers 1–270 and 400–1151; an item without a comma or with a non-number fails with
		// a runtime exception before any output is opened.
		List<Pair<Integer,Integer>> ranges = new ArrayList<Pair<Integer,Integer>>();
		String[] items = rangeLine.split(";");
		for ( int i=0;i<items.length;i++ ){
			String[] tmp = items[i].split(",");
			Pair<Integer,Integer> range = new Pair<Integer,Integer>(Integer.valueOf(tmp[0]),Integer.valueOf(tmp[1]));
			ranges.add(range);
		}
			
		if ( !treebankPath.endsWith("/") )
			treebankPath = treebankPath + "/";
		
		// The output is always written as UTF-8 whatever the input encoding, and it is created or
		// truncated before any input is read.
		BufferedWriter outFile = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(outPath),Charset.forName("utf-8")));
		for ( Pair<Integer,Integer> range : ranges ){
			for ( int fileNum=range.getFirst();fileNum<=range.getSecond();fileNum++ ){
				// Numbers are zero-padded to four digits, so 7 becomes chtb_0007.fid; numbers with
				// no matching file are skipped silently, and overlapping ranges write the same
				// file's trees twice.
				String filePath = treebankPath + "chtb_" + String.format("%04d", fileNum) + ".fid";
				File file = new File(filePath);
				if ( file.exists() ){
					System.out.println("chtb_"+ String.format("%04d", fileNum) + ".fid");
					BufferedReader inFile = new BufferedReader(new InputStreamReader(new FileInputStream(filePath),Charset.forName(encoding)));
					extractTreesFromOneFile(inFile,outFile);
					inFile.close();
				}
			}
		}
		outFile.close();
	}
	
	
	/**
	 * Extract trees from one file, and write into an open tree file
	 * @param inFile
	 * @param outFile
	 * @return the number of trees written
	 * @throws IOException
	 */
	public static int extractTreesFromOneFile(BufferedReader inFile, BufferedWriter outFile) throws IOException{

		// A sentence builds up in curSentence from consecutive content lines joined by single
		// spaces. It is flushed as one tree when a tag line (first non-blank character "<"), an
		// empty line, a new top-level "(" line or the end of input ends it.
		int count = 0;
		String line = "";
		String curSentence = "";
		while ( (line=inFile.readLine())!=null ){
			if ( !line.trim().startsWith("<") && !line.equals("") ){
				// Only an untrimmed "(" in the first column starts a new tree, so indented lines
				// that begin with "(" stay part of the current sentence, while two trees on
				// adjacent lines with no blank or tag between them are still separated.
				if ( line.startsWith("(") && !curSentence.equals("") ){
					curSentence = curSentence.trim();
					Tree<String> tree = TreeReader.parseTreeLine(curSentence);
					tree = treeTransformer.transformTree(tree);
											
					// The parsed root's first child is wrapped in a fresh "( ... )" pair, so each
					// written line holds one bracketed tree whatever the source used as its
					// outermost bracket.
					outFile.write("( " + tree.getChildren().get(0).toString() + " )\n");
					count ++;
					curSentence = "";
				}
				curSentence += line.trim() + " ";
			}else{
				if ( !curSentence.equals("") ){
					curSentence = curSentence.trim();
					Tree<String> tree = TreeReader.parseTreeLine(curSentence);
					tree = treeTransformer.transformTree(tree);
					outFile.write("( " + tree.getChildren().get(0).toString() + " )\n");
					count ++;
				}
				curSentence = "";
			}
		}
			
		// Input that ends without a closing tag or empty line still has its last sentence written
		// here.
		if ( !curSentence.equals("") ){
			curSentence = curSentence.trim();
			Tree<String> tree = TreeReader.parseTreeLine(curSentence);
			tree = treeTransformer.transformTree(tree);
			outFile.write("( " + tree.getChildren().get(0).toString() + " )\n");
			count ++;
			curSentence = "";
		}
				
		// The count covers only trees written in this call, which lets dataDivision4OneGenre tally
		// each split separately.
		return count;
	}
	
	/**
	 * Extract POS, segment and raw files from the tree file
	 * @param inpath
	 * @throws IOException 
	 */
	public static void extractPOSSegFile(String inpath) throws IOException{
		extractPOSSegFile(inpath,null);
	}
	
	public static void extractPOSSegFile(String inpath,String outpath) throws IOException{
		if ( outpath == null )
			outpath = inpath;
		
		// With outpath "data/train" the outputs are data/train.pos, .seg and .raw; with null they
		// sit beside the input and use its full name as the base, e.g. train.tree.pos.
		String POSOutPath = outpath + ".pos";
		String SegOutPath = outpath + ".seg";
		String RawOutPath = outpath + ".raw";
		
		BufferedWriter POSOutFile = IOUtils.build_UTF8_OutputStream(POSOutPath);
		BufferedWriter SegOutFile = IOUtils.build_UTF8_OutputStream(SegOutPath);
		BufferedWriter RawOutFile = IOUtils.build_UTF8_OutputStream(RawOutPath);
		
		BufferedReader inFile = IOUtils.build_UTF8_InputStream(inpath);
		String line = "";
		while ( (line=inFile.readLine())!=null ){
			// Each input line must hold one complete tree, as written by extractTreesFromOneFile.
			Tree<String> tree = TreeReader.parseTreeLine(line);
			List<String> words = tree.getTerminalYield();
			List<String> POSs = tree.getPreTerminalYield();
			
			String POSLine = "";
			String SegLine = "";
			String RawLine = "";
			
			// Terminal and preterminal yields are paired by index, so words [a, b] tagged [X, Y]
			// give "a_X b_Y", "a b" and "ab". One line is written to each output per input line,
			// which keeps the three files aligned line for line.
			for ( int i=0;i<words.size();i++ ){
				POSLine += words.get(i) + "_" + POSs.get(i) + " ";
				SegLine += words.get(i) + " ";
				RawLine += words.get(i);
			}
			POSOutFile.write(POSLine.trim() + "\n");
			SegOutFile.write(SegLine.trim() + "\n");
			RawOutFile.write(RawLine.trim() + "\n");
		}
		inFile.close();
		POSOutFile.close();
		SegOutFile.close();
		RawOutFile.close();
	}
	
	/**
	 * File ranges of the train, dev, test sets of CTB5
	 */
	public static void extractCTB5(String treebankPath,String outDir,String encoding){
		String trainRange = "1,270;400,1151";
		String devRange   = "301,325";
		String testRange  = "271,300";
		
			
	}
	
	/**
	 * File ranges of the train, dev, test sets of CTB6
	 */
	public static void extractCTB6(String treebankPath,String outDir,String encoding){
		String trainRange = "1,270;400,3145";
		String devRange = "301,325";
		String testRange = "271,300";
		
	}
	
	/**
	 * File ranges of the train, dev, test sets of CTB7
	 */
	public static void extractCTB7(String treebankPath,String outDir,String encoding){
		String trainRange = "1,270;400,4025";
		String devRange = "301,325";
		String testRange = "271,300";
		
	}	
	
	public static void UnaryOrderCollect(String trainPath) throws IOException{
		UnaryProcess.UnaryOrderCollect(trainPath);
	}	
	

	/**
	 * Obtain a file of all sentences
	 * @param path
	 * @param outPath
	 * @throws IOException 
	 */
	public static void getAllSegFiles(String path,String outPath) throws IOException{
		BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outPath);
		if ( !path.endsWith("/") )
			path = path +"/";
		
		File inDir = new File(path);
		String[] filenames = inDir.list();
		
		// Every entry of the directory is read as UTF-8 in the order File.list returns; lines are
		// trimmed and tag lines and empty lines dropped, so the output is the remaining text of
		// all files in sequence.
		for ( String filename : filenames ){
			String inPath = path + filename;
			BufferedReader inFile = IOUtils.build_UTF8_InputStream(inPath);
			String line = "";			
			while ( (line=inFile.readLine())!=null ){
				line = line.trim();
				if ( line==null || line.startsWith("<") || line.equals("") )
					continue;
				outFile.write(line.trim() + "\n");
			}
			inFile.close();
		}
		outFile.close();
	}

	/**
	 * Divide the treebank files into train, dev and test files:
	 * of every 14 files, the first goes to dev and the second to test
	 * @param treebankPath
	 * @param outPath
	 * @param encoding
	 * @throws IOException 
	 */
	public static void dataDivisionAsHuang(String treebankPath, String outPath,
			String encoding) throws IOException {
		
		if ( !encoding.equals("utf-8") && !encoding.startsWith("GB") ){
			System.err.println("ERRORs in encoding " + encoding);
			System.exit(-1);
		}
			
		if ( !treebankPath.endsWith("/") )
			treebankPath = treebankPath + "/";
		if ( !outPath.endsWith("/") )
			outPath = outPath + "/";

		File inDir = new File(treebankPath);
		// The split follows the order of the array File.list returns, which the platform does not
		// promise to be sorted, and every entry is read whatever its name.
		String[] filenames = inDir.list();
		
		// With block 14, listing positions 0, 14, 28, ... go to dev and 1, 15, 29, ... to test, so
		// about one file in seven is held out in total.
		int block = 14;
		// Unlike the range-based extraction, these outputs are written in the input encoding, not
		// UTF-8.
		BufferedWriter trainFile = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(outPath + "trainH.pos"),Charset.forName(encoding)));
		BufferedWriter devFile   = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(outPath + "devH.pos"),Charset.forName(encoding)));
		BufferedWriter testFile  = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(outPath + "testH.pos"),Charset.forName(encoding)));
		
		for ( int i=0;i<filenames.length;i++ ){
			String filePath = treebankPath + filenames[i];
			File file = new File(filePath);
			if ( file.exists() ){
				BufferedReader inFile = new BufferedReader(new InputStreamReader(new FileInputStream(filePath),Charset.forName(encoding)));
				BufferedWriter curFile = trainFile;
				if ((i%block)==0)
					curFile = devFile;
				else if ((i%block)==1)
					curFile = testFile;
				String line = "";
				while ( (line=inFile.readLine())!=null ){
					// Only lines whose trimmed form starts with "<" are dropped; blank lines are
					// kept as empty lines.
					if ( !line.trim().startsWith("<") )
						curFile.write(line.trim() + "\n");
				}
				inFile.close();
			}
		}
		trainFile.close();
		devFile.close();
		testFile.close();
	}
	
	/**
	 * Extract the train, test and dev files given by the CoNLL 2009 file lists
	 * @throws IOException 
	 */
	public static void dataDivisionAsConll2009(String inDir,String outDir,String encoding) throws IOException{
		
		if ( !encoding.equals("utf-8") && !encoding.startsWith("GB") ){
			System.err.println("ERRORs in encoding " + encoding);
			System.exit(-1);
		}
			
		if ( !inDir.endsWith("/") )
			inDir = inDir + "/";
		if ( !outDir.endsWith("/") )
			outDir = outDir + "/";
		
		// The three blocks differ only in list and output names; the braces scope their variables
		// so the same names can be reused.
		System.out.println("Extracting the training set ... ");
		{
		// The file lists are read from outDir, not inDir. Each listed name keeps only the part
		// before its first dot, plus ".pos", so "chtb_0001.nw" reads chtb_0001.pos from inDir.
		BufferedReader configFile = IOUtils.build_UTF8_InputStream(outDir+"conll09-trainlist.txt");
		BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outDir+"conll09-train.pos");
		
		String filenameline = "";
		while ( (filenameline=configFile.readLine())!=null ){
			filenameline = filenameline.trim();
			String filename = filenameline.split("\\.")[0] + ".pos";
			BufferedReader inFile = IOUtils.build_UTF8_InputStream(inDir+filename);
			String line = "";
			while ( (line=inFile.readLine())!=null ){
				if ( !line.trim().startsWith("<") )
					outFile.write(line.trim() + "\n");
			}
			inFile.close();
		}
		outFile.close();
		configFile.close();
		}
		
		System.out.println("Extracting the test set ... ");
		{
		BufferedReader configFile = IOUtils.build_UTF8_InputStream(outDir+"conll09-testlist.txt");
		BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outDir+"conll09-test.pos");
		
		String filenameline = "";
		while ( (filenameline=configFile.readLine())!=null ){
			filenameline = filenameline.trim();
			String filename = filenameline.split("\\.")[0] + ".pos";
			BufferedReader inFile = IOUtils.build_UTF8_InputStream(inDir+filename);
			String line = "";
			while ( (line=inFile.readLine())!=null ){
				if ( !line.trim().startsWith("<") )
					outFile.write(line.trim() + "\n");
			}
			inFile.close();
		}
		outFile.close();
		configFile.close();
		}
		
		System.out.println("Extracting the dev set ... ");
		{
		BufferedReader configFile = IOUtils.build_UTF8_InputStream(outDir+"conll09-devlist.txt");
		BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outDir+"conll09-dev.pos");
		
		String filenameline = "";
		while ( (filenameline=configFile.readLine())!=null ){
			filenameline = filenameline.trim();
			String filename = filenameline.split("\\.")[0] + ".pos";
			BufferedReader inFile = IOUtils.build_UTF8_InputStream(inDir+filename);
			String line = "";
			while ( (line=inFile.readLine())!=null ){
				if ( !line.trim().startsWith("<") )
					outFile.write(line.trim() + "\n");
			}
			inFile.close();
		}
		outFile.close();
		configFile.close();
		}
	}
	
	
	/**
	 * Extract the train, dev, test of Chinese Treebank according to different genres
	 * @param inDir
	 * @param outDir
	 * @throws IOException 
	 */
	public static void dataDivisionAccordingToGenres(String inDir, String outDir) throws IOException{
		// inDir and outDir are later joined to file names without a separator being added, so both
		// must already end with one.
		int block = 14;
		
		// newswire
		{
			// Each config string must have the "Name: [from-to, from-to]" shape that
			// dataDivision4OneGenre parses; the prefix argument alone picks the input extension
			// and the output names.
			String config = "Newswire: [0001-0325, 0400-0454, 0500-0540, 0600-0885, 0900-0931, 4000-4050]";
			System.out.println("Collecting " + config + " ... ");
			int count1 = dataDivision4OneGenre(inDir, outDir, config, "nw", block);
		    
			// Magazine articles
		    config = "Magazine articles: [0590-0596, 1001-1151]";			
			System.out.println("Collecting " + config + " ... ");
			int count2 = dataDivision4OneGenre(inDir, outDir, config, "mz", block);
		    
			// Broadcast news
		    config = "Broadcast news: [2000-3145, 4051-4111]";			
			System.out.println("Collecting " + config + " ... ");
			int count3 = dataDivision4OneGenre(inDir, outDir, config, "bn", block);
		    
			// Broadcast conversations
		    config = "Broadcast conversations: [4112-4197]";			
			System.out.println("Collecting " + config + " ... ");
			int count4 = dataDivision4OneGenre(inDir, outDir, config, "bc", block);
		    
			// Weblogs
		    config = "Weblogs: [4198-4411]";			
			System.out.println("Collecting " + config + " ... ");
			int count5 = dataDivision4OneGenre(inDir, outDir, config, "wb", block);
			
			// Discussion forums
		    config = "Discussion forums: [5000-5558]";			
			System.out.println("Collecting " + config + " ... ");
			int count6 = dataDivision4OneGenre(inDir, outDir, config, "df", block);
			
			System.out.println("Total size is: " + (count1+count2+count3+count4+count5+count6));
		    
		}		
	}
	
	private static int dataDivision4OneGenre(String inDir,String outDir,String config,
			String prefix,int block) throws IOException{
		int count = 0;
		int trainCount = 0;
		int devCount = 0;
		int testCount = 0;
		
		// For "Weblogs: [4198-4411]", splitting on ": " gives the name and "[4198-4411]"; the
		// brackets are cut off and each from-to item expands inclusively to zero-padded numbers
		// "4198" through "4411", 214 in all.
		String[] items = config.split(": ");
		String genre = items[0];
		String rangeline = items[1].substring(1,items[1].length()-1);
		items = rangeline.trim().split(", ");
				
		List<String> filenames = new ArrayList<String>();
		for ( int i=0;i<items.length;i++ ){
			String[] curRange = items[i].split("-");
			int start = Integer.valueOf(curRange[0]);
			int end = Integer.valueOf(curRange[1]);
			for ( int j=start;j<=end;j++ )
				filenames.add(String.format("%04d", j));
		}
		
		BufferedWriter trainFile = IOUtils.build_UTF8_OutputStream(outDir+prefix+".train.tree");
		BufferedWriter devFile   = IOUtils.build_UTF8_OutputStream(outDir+prefix+".dev.tree");
		BufferedWriter testFile  = IOUtils.build_UTF8_OutputStream(outDir+prefix+".test.tree");
		
		// Files are split by position in the expanded number list, not by which files exist: in
		// the magazine list 0590–0596 fill positions 0–6, so 0590 and 1008 (position 14) go to
		// test and 0591 goes to dev.
		for ( int i=0;i<filenames.size();i++ ){
			BufferedWriter outFile = trainFile;
			if ( i%block==0 )
				outFile = testFile;
			else if ( i%block==1 )
				outFile = devFile;
			String filePath = inDir+"chtb_"+filenames.get(i)+"."+prefix;
			// A number with no file under the genre's own extension falls back to its .nw file; if
			// neither exists, the position is still used up, so the split stays fixed.
			if ( ! new File(filePath).exists() )
				filePath = inDir+"chtb_"+filenames.get(i)+"."+"nw";
			if ( new File(filePath).exists() ){
				BufferedReader inFile = IOUtils.build_UTF8_InputStream(filePath);
				int c = extractTreesFromOneFile(inFile,outFile);
				count += c;
				if ( i%block==0 )
					testCount += c;
				else if ( i%block==1 )
					devCount += c;
				else
					trainCount += c;
				inFile.close();
			}
		}
		
		trainFile.close();
		devFile.close();
		testFile.close();
		
		System.out.println("Train\tDev\tTest\tTotal");
		System.out.println(trainCount+"\t"+devCount+"\t"+testCount+"\t"+count);
		return count;
	}
	

	/**
	 * Reparses each line and prints it, followed by its re-serialised form, whenever the two
	 * differ; no output means every line round-trips through TreeReader unchanged.
	 */
	public static void checkTreeFile(String inpath) throws IOException{
		BufferedReader inFile = new BufferedReader(new InputStreamReader(new FileInputStream(inpath),Charset.forName("utf-8")));
		String line = "";
		while ( (line=inFile.readLine())!=null ){
			Tree<String> tree = TreeReader.parseTreeLine(line);
			String treeString = "( " + tree.getChildren().get(0).toString() + " )";
			if ( ! line.equals(treeString) ){
				System.out.println(line);
				System.out.println(treeString);
			}
		}
		inFile.close();
	}

	public static void extract(String treebankPath,String outPrefix,String encoding,
			String rangeLine) throws IOException{
		// The tree file is finished and closed before extractPOSSegFile reads it, because
		// extractTreeFromTreebank closes its writer before returning.
		String treePath = outPrefix + ".tree";
		extractTreeFromTreebank(treebankPath,treePath,encoding,rangeLine);
		extractPOSSegFile(treePath,outPrefix);
	}	

	/**
	 * args4j fills these instance fields from -treebank, -outprefix, -range and the optional
	 * -encode, which keeps "utf-8" when omitted; main1 creates an instance only to receive them.
	 */
	@Option(name="-treebank",usage="The path for Treebank",required=true)
	public String treebankPath;
	@Option(name="-outprefix",usage="the prefix for the output files",required=true)
	String outPrefix;
	@Option(name="-range",usage="File ranges",required=true)
	String fileRange;
	@Option(name="-encode")
	String encoding = "utf-8";
	
	public static void main1(String[] args) throws IOException{
		
		
		ExtractTreesFromTreebank options = new ExtractTreesFromTreebank();
		CmdLineParser cmdParser = new CmdLineParser(options);
		
		try { 
    		cmdParser.parseArgument(args); 
    	}catch (CmdLineException e){
    		System.out.println("---------------Extract Trees From Treebank---------------");
    		System.out.println("Usages:");
    		cmdParser.printUsage(System.out);
    		System.out.println("----------------------------------------------------------------------");
    		System.exit(-1);
    	}
    	
		extract(options.treebankPath,options.outPrefix,options.encoding,options.fileRange);
		
		System.out.println("DONE!");
	}	
	
	public static void main2(String[] args) throws IOException{
		String outPrefix = "C:/someuser/document/2014-05-28SystemOpen/experment/dataDivision/";
		
		// Runs the unary collection on each split's tree file in turn.
		UnaryOrderCollect(outPrefix+"train.tree");
		UnaryOrderCollect(outPrefix+"dev.tree");
		UnaryOrderCollect(outPrefix+"test.tree");
		
		System.out.println("DONE!");
	}		
	
	public static void main3(String[] args){
		String filename = "chtb_0183.nw";
		// Prints characters 5 to 8 of the name, "0183", the same slice main parses as a file
		// number.
		System.out.println(filename.substring(5,9));
	}		
	
	public static void main(String[] args) throws IOException{
		String treebankPath = "C:/someuser/document/2014-01-31RobustParsing/data/ctb8/data/bracketed/";
		String outPrefix = "C:/someuser/document/2014-05-28SystemOpen/experment/total/total";
		
		// Training set: all files except the dev (301-325) and test (271-300) ranges
		BufferedWriter trainFile = IOUtils.build_UTF8_OutputStream(outPrefix+".tree");
		File treebankDir = new File(treebankPath);
		String[] filenames = treebankDir.list();
		// Only entries starting with chtb_ are read, whatever their extension. The four characters
		// after the prefix are the file number, so chtb_0290.nw gives 290 and is skipped, while
		// chtb_0400.nw is kept. A non-numeric slice throws NumberFormatException.
		for ( String filename : filenames ){
			if ( filename.startsWith("chtb_") ){
				int fileID = Integer.valueOf(filename.substring(5,9));
				if ( (fileID>=301&&fileID<=325) || (fileID>=271&&fileID<=300) )
					continue;
				String filePath = treebankPath + filename;
				BufferedReader inFile = IOUtils.build_UTF8_InputStream(filePath);
				extractTreesFromOneFile(inFile, trainFile);
				inFile.close();
			}
		}
		trainFile.close();
		// Tagged, segmented and raw files are then derived from the finished tree file under the
		// same prefix.
		extractPOSSegFile(outPrefix+".tree",outPrefix);
		
		System.out.println("DONE!");
	}	
	

}
