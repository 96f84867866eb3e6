/*
 * Reads files of dependency parses written as whitespace-separated word, tag and head triples and
 * builds a DependencyTree from each line. This checks that each line converts; the trees are
 * discarded.
 */
package renviza.dependency;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;

import renviza.util.IOUtils;

public class IBMDependencyUtils {
	public static DependencyTree<depNode> buildDependencyTree(String testLine){
		DependencyStructure dep = DependencyStructure.buildDependencyStructureWithIBMInputFormat(testLine);
		DependencyTree<depNode> depTree = DependencyTree.depBuilder(dep);
		return depTree;
	}
	
	public static void testFileReading(String inpath) throws IOException{
		  BufferedReader inFile = IOUtils.build_UTF8_InputStream(inpath);
		  String line = "";
		  while ((line = inFile.readLine()) != null) {
			  // Skips the same lines for which buildDependencyStructureWithIBMInputFormat returns
			  // null.
			  if(line.startsWith("<") || line.isEmpty())continue;
			  buildDependencyTree(line);
		  }
		  inFile.close();
	}
	
	public static void main(String[] args) throws IOException {
		// The directory path is joined to file names directly, so it must end with a separator.
		String inDirPath = "/nls/p/1193/ws/ws/watson/wea_data/competition4/preprocessed/srparse/";
		
		File inDir = new File(inDirPath);
	    String[] filenames = inDir.list();
	    for(int i=0; i<filenames.length; i++){
	    		String filename = filenames[i];
	    		if(!filename.endsWith(".dep"))continue;
	    		System.out.println(filename);
	    		testFileReading(inDirPath + filename);
	    }
	    System.out.println("DONE!");
	}
}
