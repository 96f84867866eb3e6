/*
 * Normalizes, splits and scores tab-separated answer-chunk files, where each line holds a question
 * id followed by alternating chunk and score columns. normalizeOneFile rescales each line's scores
 * through AnswerChunkVoter.hard_normalize, and the normalizeAllFiles overloads run it over every
 * path listed in a list file. The split and extract methods copy lines into dev, test or
 * validation files by looking up each line's leading id in id lists. readOneFile and readAllFiles
 * pool the chunks seen for each id across files; buildReferenceFile keeps the pooled chunks that
 * match each question's patterns, and evaluate_with_pattern2 scores a ranked file's first chunk
 * against that reference.
 */
package renviza.watson.wea.factoid;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import renviza.util.IOUtils;

public class SystemCombination {
	/**
	 * The output has the input's layout, qid then chunk/score pairs, with normalized scores in
	 * place of the raw ones.
	 */
	public static void normalizeOneFile(String inpath, String outpath) throws IOException{
		List<String> lines = IOUtils.readLines(inpath);
		BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outpath);
		// the first line is skipped
		for(int i=1;i<lines.size();i++){
			String curLine = lines.get(i);
			String[] items = curLine.split("\t");
			String qid = items[0];
			List<String> chunks = new ArrayList<>();
			List<Double> scores = new ArrayList<>();
			// line layout: qid, then alternating chunk / score columns
			for(int j=2;j<items.length;j+=2){
				chunks.add(items[j-1].trim());
				scores.add(Double.valueOf(items[j]));
			}
			
			// The output loop pairs chunks.get(j) with scores.get(j), so the returned list is read
			// by index against chunks.
			scores = AnswerChunkVoter.hard_normalize(scores);
			
			String outLine = qid;
			for(int j=0;j<chunks.size();j++){
				outLine += "\t"+chunks.get(j)+"\t"+scores.get(j);
			}
			outFile.write(outLine+"\n");
		}
		outFile.close();
	}
	
	public static void normalizeAllFiles() throws IOException{
		// Outputs are named by list position (0.public.txt, 1.public.txt and so on), so reordering
		// the list changes which output holds which input.
		String fofPath = "/5mb/d/watson3/ws/ws1172/qa/search/fusion/raw/all.fof";
		String outDir = "/5mb/d/watson3/ws/ws1172/qa/search/fusion/normalized/";
		List<String> allPaths = IOUtils.readLines(fofPath);
		for(int i=0;i<allPaths.size();i++){
			String outPath = outDir+"/"+ i+".public.txt";
			System.out.println(outPath);
			normalizeOneFile(allPaths.get(i), outPath);
		}
	}
	
	public static void normalizeAllFiles(String fofPath, String outDir) throws IOException{
		List<String> allPaths = IOUtils.readLines(fofPath);
		for(int i=0;i<allPaths.size();i++){
			String curPath = allPaths.get(i);
			// This keeps the part after the last slash; a path with no slash gives -1 + 1 = 0 and
			// keeps the whole path, and ".normal" is then appended.
			String filename = curPath.substring(curPath.lastIndexOf("/")+1);
			String outPath = outDir+"/"+ filename+".normal";
			System.out.println(outPath);
			normalizeOneFile(curPath, outPath);
		}
	}
	
	/**
	 * Writes inpath.dev and inpath.test next to the input. An id in both lists goes only to dev,
	 * and a line whose id is in neither list is dropped.
	 */
	public static void splitDataSetForOneFile(String inpath, List<String> devIDs, List<String> testIDs) throws IOException{
		List<String> lines = IOUtils.readLines(inpath);
		BufferedWriter devOutFile = IOUtils.build_UTF8_OutputStream(inpath + ".dev");
		BufferedWriter testOutFile = IOUtils.build_UTF8_OutputStream(inpath + ".test");
		for(String line : lines){
			String qid = line.split("\t")[0];
			BufferedWriter outFile = null;
			if(devIDs.contains(qid)){
				outFile = devOutFile;
			}else if(testIDs.contains(qid)){
				outFile = testOutFile;
			}
			if(outFile != null)
				outFile.write(line + "\n");
		}
		devOutFile.close();
		testOutFile.close();
	}
	
	public static void extractDevSet() throws IOException{
		String devIDPath = "/5mb/d/watson3/ws/ws1172/qa/search/comp7.0.dev.ids";
		String testIDPath = "/5mb/d/watson3/ws/ws1172/qa/search/comp7.0.test.ids";
		List<String> devIDs = IOUtils.readLines(devIDPath);
		List<String> testIDs = IOUtils.readLines(testIDPath);
		String fofPath = "/5mb/d/watson3/ws/ws1172/qa/search/fusion/normalized/all.fof";
		List<String> allPaths = IOUtils.readFOFFile(fofPath);
		for(String path : allPaths){
			System.out.println(path);
			splitDataSetForOneFile(path, devIDs, testIDs);
		}
	}
	
	public static void extractValidationSet() throws IOException{
		String devIDPath = "/5mb/d/watson3/ws/ws1172/qa/search/comp7.0.validation.ids";
		List<String> devIDs = IOUtils.readLines(devIDPath);
		String fofPath = "/nls/p/1172/ws2/qa/search/fusion/public/normalized/public.normal.fof";
		List<String> allPaths = IOUtils.readFOFFile(fofPath);
		for(String path : allPaths){
			System.out.println(path);
			List<String> lines = IOUtils.readLines(path);
			// Only lines whose id is in the validation list are written; all other lines are
			// discarded.
			BufferedWriter devOutFile = IOUtils.build_UTF8_OutputStream(path + ".validation");
			for(String line : lines){
				String qid = line.split("\t")[0];
				BufferedWriter outFile = null;
				if(devIDs.contains(qid)){
					outFile = devOutFile;
				}
				if(outFile != null)
					outFile.write(line + "\n");
			}
			devOutFile.close();
		}
	}
	
	
	/**
	 * Only the chunk columns at odd indexes 1, 3, 5 are read, and the scores are ignored; the
	 * TreeSet removes duplicates and sorts the chunks. If a qid appears twice in one file, the
	 * later line replaces the earlier set instead of merging with it.
	 */
	public static Map<String, Set<String>>  readOneFile(String inpath) throws IOException{
		List<String> lines = IOUtils.readLines(inpath);
		Map<String, Set<String>> qid_chunks_map = new TreeMap<>();
		for(String line : lines){
			String[] items = line.split("\t");
			String qid = items[0];
			Set<String> chunks = new TreeSet<>();
			for(int i=1;i<items.length;i+=2){
				chunks.add(items[i].trim());
			}
			qid_chunks_map.put(qid, chunks);
		}
		return qid_chunks_map;
	}
	
	/**
	 * Takes the union of chunks per qid over every listed file, so a chunk found by any system is
	 * kept once.
	 */
	public static Map<String, Set<String>>  readAllFiles(String fofPath) throws IOException{
		List<String> allPaths = IOUtils.readLines(fofPath);
		Map<String, Set<String>> qid_chunks_map = new TreeMap<>();
		for(String path : allPaths){
			Map<String, Set<String>> cur_qid_chunks_map = readOneFile(path);
			for(String qid : cur_qid_chunks_map.keySet()){
				Set<String> cur_chunks = cur_qid_chunks_map.get(qid);
				Set<String> chunks = null;
				if(qid_chunks_map.containsKey(qid)){
					chunks = qid_chunks_map.get(qid);
				}else{
					chunks = new TreeSet<>();
				}
				chunks.addAll(cur_chunks);
				// The put is needed when a new set was created; for an existing key it stores the
				// same set again.
				qid_chunks_map.put(qid, chunks);
			}
		}
		return qid_chunks_map;
	}

	/**
	 * Maps the first column to the second; a repeated id keeps its last line, and a line with
	 * fewer than two columns throws.
	 */
	public static Map<String, String> readPatterns(String inpath) throws IOException{
		Map<String, String> qid_patterns_map = new TreeMap<>();
		List<String> lines = IOUtils.readLines(inpath);
		for(String line : lines){
			String[] items = line.split("\t");
			qid_patterns_map.put(items[0], items[1]);
		}
		return qid_patterns_map;
	}
	
	/**
	 * A question with no matching chunks is written as its qid followed by a tab, because joining
	 * an empty list gives an empty string.
	 */
	public static void buildReferenceFile() throws IOException{
		String fofPath = "/nls/p/1172/ws2/qa/search/fusion/public/normalized/validation.normal.fof";
		
		Map<String, Set<String>> qid_chunks_map = readAllFiles(fofPath);
		
		String inpath = "/nls/p/1172/ws2/qa/questions/comp7b/comp7.0.validation.tab.xml";
		List<FactoidQuestion> questions = FactoidQuestion.readQuestions(inpath);
		Map<String, FactoidQuestion> qid_quesiton_map = new TreeMap<>();
		for(FactoidQuestion question : questions){
			qid_quesiton_map.put(question.getQID(), question);
		}
		
		String outPath = "/nls/p/1172/ws2/qa/search/fusion/public/normalized/validation.patterns";
		BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outPath);
		
		for(String qid : qid_quesiton_map.keySet()){
			List<String> patterns = qid_quesiton_map.get(qid).getPatterns();
			
			// The loop below iterates this set directly, so every question id must occur in at
			// least one pooled file.
			Set<String> chunks = qid_chunks_map.get(qid);
			List<String> matchedChunks = new ArrayList<>();
			for(String chunk : chunks){
				boolean judgement = AnswerChunkGenerater.judgeChunkWithPatterns(chunk, patterns);
				if(judgement){
					matchedChunks.add(chunk);
				}
			}
			outFile.write(qid + "\t" + String.join("\t", matchedChunks) + "\n");
		}
		outFile.close();
	}
	
	/**
	 * Reports the share of lines whose first chunk column, items[1], matches the question's
	 * patterns; the divisor counts every line, including any that fail to match.
	 */
	public static void evaluate_with_pattern() throws IOException{
		String inpath = "/nls/p/1172/ws2/qa/questions/comp7b/comp7.0.validation.tab.xml";
		List<FactoidQuestion> questions = FactoidQuestion.readQuestions(inpath);
		Map<String, FactoidQuestion> qid_quesiton_map = new TreeMap<>();
		for(FactoidQuestion question : questions){
			qid_quesiton_map.put(question.getQID(), question);
		}
		String chunkPath = "/nls/p/1172/ws2/qa/search/fusion/public/normalized/WDAPITDDQAAqquRCRanker-160405233904.public.txt.normal.validation";
		List<String> lines = IOUtils.readLines(chunkPath);
		int tot = lines.size();
		int correct = 0;
		for(String line : lines){
			String[] items = line.split("\t");
			String qid = items[0];
			String chunk = items[1];
			// The qid must be present in the question file, because get is called on the map
			// without a check.
			boolean judgement = AnswerChunkGenerater.judgeChunkWithPatterns(chunk, qid_quesiton_map.get(qid).getPatterns());
			if(judgement)
				correct ++;
		}
		System.out.println((double)correct/tot);
	}
	
	/**
	 * The reference lines written by buildReferenceFile serve as the patterns, so the pooled
	 * matching chunks take the place of the question's own patterns.
	 */
	public static void evaluate_with_pattern2() throws IOException{
		String referencdPath = "/nls/p/1172/ws2/qa/search/fusion/public/normalized/validation.patterns";
		List<String> lines = IOUtils.readLines(referencdPath);
		Map<String, List<String>> qid_answers_map = new TreeMap<>();
		for(String line : lines){
			// The trim removes the trailing tab from a qid-only line, so it splits to length 1 and
			// is skipped.
			String[] items = line.trim().split("\t");
			String qid = items[0];
			if(items.length <= 1){
				continue;
			}
			List<String> answers = new ArrayList<>();
			for(int i=1;i<items.length;i++)
				answers.add(items[i]);
			qid_answers_map.put(qid, answers);
		}
		
		String chunkPath = "/nls/p/1172/ws2/qa/search/fusion/public/normalized/WDAPITDDQAAqquRCRanker-160405233904.public.txt.normal.validation";
		lines = IOUtils.readLines(chunkPath);
		int tot = lines.size();
		int correct = 0;
		for(String line : lines){
			String[] items = line.split("\t");
			String qid = items[0];
			String chunk = items[1];
			boolean judgement = false;
			// An id with no reference answers stays wrong but still counts in tot; for example, 6
			// matches among 10 lines prints 0.6.
			if(qid_answers_map.containsKey(qid)){
				judgement = AnswerChunkGenerater.judgeChunkWithPatterns(chunk, qid_answers_map.get(qid));
			}
			if(judgement)
				correct ++;
		}
		System.out.println((double)correct/tot);
	}
	
	/**
	 * Runs only the reference-based evaluation; the other steps are invoked separately to build
	 * its inputs.
	 */
	public static void main(String[] args) throws IOException {
		evaluate_with_pattern2();
		System.out.println("DONE!");
	}

}
