/*
 * Measures part-of-speech tagging errors by comparing the preterminal tags of predicted parse
 * trees against gold trees. evaluate loads both tree files with TreeReader, pairs the i-th
 * predicted tree with the i-th gold tree, and tallies each mismatch under a gold_predicted key.
 * main runs evaluate for nine prediction files against one gold file. It then merges their keys
 * and prints one tab-separated row per error pattern, with a count column per system.
 */
package renviza.constituent.eval;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import renviza.constituent.Tree;
import renviza.constituent.TreeReader;

public class POSEvaluater {

	/**
	 * Returns a map, sorted by key, from a "gold_pred" pattern to how many tokens had that
	 * confusion. Matching tags are never counted, so an all-correct file gives an empty map. Trees
	 * are paired by index over the predicted list, so the gold file needs at least as many trees.
	 * Each predicted yield also needs at least as many tags as its gold yield, or get throws.
	 */
	public static Map<String, Integer> evaluate(String autoTrees, String goldTrees)
			throws IOException {
		List<Tree<String>> parses = TreeReader.loadSingleFile(autoTrees);
		List<Tree<String>> golds = TreeReader.loadSingleFile(goldTrees);
		Map<String, Integer> errorPatternCounter = new TreeMap<String,Integer>();
		
		for(int i=0; i<parses.size(); i++) {
			
			List<String> goldPOSs = golds.get(i).getPreTerminalYield();
			List<String> predPOSs = parses.get(i).getPreTerminalYield();
			
			for(int j=0; j<goldPOSs.size(); j++) {
				String goldPOS = goldPOSs.get(j);
				String predPOS = predPOSs.get(j);
				
				if(!goldPOS.equals(predPOS)) {
					// Example: a gold NN tagged VV becomes key "NN_VV", and a second such token
					// raises its count from 1 to 2.
					String pattern = goldPOS+"_"+predPOS;
					int count = 0;
					if(errorPatternCounter.containsKey(pattern)) {
						count = errorPatternCounter.get(pattern);
					}
					count++;
					errorPatternCounter.put(pattern, count);
				}
				
			}
			
		}
		
		return errorPatternCounter;
	}

	
	public static void main(String[] args) throws IOException {
		
		String baseDir = "C:/someuser/document/2013-11-09ParseErrorCorrection/data/predictTree/";
		String goldpath = baseDir+"test.tree";
		
		String predpath = baseDir+"pipeline.test.tree";
		Map<String, Integer> pipelineMap = evaluate(predpath, goldpath);
		
		predpath = baseDir+"baseline.test.tree";
		Map<String, Integer> baselineMap = evaluate(predpath, goldpath);
		
		predpath = baseDir+"padding.test.tree";
		Map<String, Integer> paddingMap = evaluate(predpath, goldpath);
		
		predpath = baseDir+"cellCompare.test.tree";
		Map<String, Integer> cellCompareMap = evaluate(predpath, goldpath);
		
		predpath = baseDir+"nonlocal.test.tree";
		Map<String, Integer> nonlocalMap = evaluate(predpath, goldpath);
	
		predpath = baseDir+"cluster.test.tree";
		Map<String, Integer> clusterMap = evaluate(predpath, goldpath);
		
		predpath = baseDir+"clusterNonlocal.test.tree";
		Map<String, Integer> clusterNonlocalMap = evaluate(predpath, goldpath);
		
		predpath = baseDir+"CTB6.0.cluster.nonlocal.test.tree";
		Map<String, Integer> CTB6Map= evaluate(predpath, goldpath);
		
		predpath = baseDir+"berkeley.test.tree";
		Map<String, Integer> BerkeleyMap = evaluate(predpath, goldpath);
		
		
		
		// The TreeSet unions the patterns of all nine runs and sorts them, so each row appears
		// once even when several systems made that error.
		Set<String> allPattern = new TreeSet<String>();
		allPattern.addAll(pipelineMap.keySet());
		allPattern.addAll(baselineMap.keySet());
		allPattern.addAll(paddingMap.keySet());
		allPattern.addAll(cellCompareMap.keySet());
		allPattern.addAll(nonlocalMap.keySet());
		allPattern.addAll(clusterMap.keySet());
		allPattern.addAll(clusterNonlocalMap.keySet());
		allPattern.addAll(CTB6Map.keySet());
		allPattern.addAll(BerkeleyMap.keySet());
		
		
		System.out.println("ErrorPattern\tpipeline\tbaseline\tpadding\tcellComapre" +
				"\tnonlocal\tcluster\tclusterNonlocal\tCTB6\tBerkeley");
		for(String pattern : allPattern) {
			// The key is split back at "_" into the gold and predicted tags and rejoined with a
			// LaTeX arrow, so "NN_VV" prints as NN$\rightarrow$VV.
			String[] items = pattern.split("_");
			String outline = items[0]+"$\\rightarrow$"+items[1];
			// Each following block resets count to 0 first, so a system that never made this error
			// prints 0 rather than the previous column's value. The column order must match the
			// header printed above.
			int count = 0;
			
			if(pipelineMap.containsKey(pattern)) {
				count = pipelineMap.get(pattern);
			}
			outline += "\t"+count;
			
			count = 0;
			if(baselineMap.containsKey(pattern)) {
				count = baselineMap.get(pattern);
			}
			outline += "\t"+count;
			
			count = 0;
			if(paddingMap.containsKey(pattern)) {
				count = paddingMap.get(pattern);
			}
			outline += "\t"+count;
			
			count = 0;
			if(cellCompareMap.containsKey(pattern)) {
				count = cellCompareMap.get(pattern);
			}
			outline += "\t"+count;
			
			count = 0;
			if(nonlocalMap.containsKey(pattern)) {
				count = nonlocalMap.get(pattern);
			}
			outline += "\t"+count;
			
			count = 0;
			if(clusterMap.containsKey(pattern)) {
				count = clusterMap.get(pattern);
			}
			outline += "\t"+count;
			
			count = 0;
			if(clusterNonlocalMap.containsKey(pattern)) {
				count = clusterNonlocalMap.get(pattern);
			}
			outline += "\t"+count;
			
			count = 0;
			if(CTB6Map.containsKey(pattern)) {
				count = CTB6Map.get(pattern);
			}
			outline += "\t"+count;

			count = 0;
			if(BerkeleyMap.containsKey(pattern)) {
				count = BerkeleyMap.get(pattern);
			}
			outline += "\t"+count;
			
			System.out.println(outline);
		}
		
		
		
		System.out.println("DONE!");
	}
	
}
