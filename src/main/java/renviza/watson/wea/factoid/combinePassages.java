/*
 * Post-processes ranked chunk submissions, where each line holds a question id followed by
 * alternating chunk and score fields. combineChunkFiles merges two such files per id. addNone pads
 * each line to exactly five chunk-score pairs. main prints lines with fewer than eleven fields,
 * the length of a fully padded line. The methods share no state.
 */
package renviza.watson.wea.factoid;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import renviza.util.IOUtils;

public class combinePassages {
	
	/**
	 * Only ids present in the second file are written; ids found only in the first are dropped.
	 * For each file, the last line per id is the one kept.
	 */
	public static void combineChunkFiles() throws IOException {
		String chunkPath1 = "/5mb/d/watson3/ws/ws1172/qa/search/comp7cb/public_feedback/fb1/submission/comp7.0.public.chunks.ranklist.global_search.features.scale.binary_features.distvector.remove_words.singlelayer.ensemble";
		String chunkPath2 = "/5mb/d/watson3/ws/ws1172/qa/search/public/submission/comp7.0.public.chunk.submission.public";

		String outPath = "/5mb/d/watson3/ws/ws1172/qa/search/comp7cb/public_feedback/fb1/submission/comp7cb.fb1.chunks.public";
		
		List<String> lines1 = IOUtils.readLines(chunkPath1);
		Map<String, String> qid_line_map1 = new TreeMap<String, String>();
		for( String line1 : lines1 )
		{
			String[] items = line1.split("\t");
			qid_line_map1.put(items[0], line1);
		}
		
		List<String> lines2 = IOUtils.readLines(chunkPath2);
		Map<String, String> qid_line_map2 = new TreeMap<String, String>();
		for( String line2 : lines2 )
		{
			String[] items = line2.split("\t");
			qid_line_map2.put(items[0], line2);
		}
		
		BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outPath);
		try {
		for( String qid : qid_line_map2.keySet() )
		{
			String line1 = qid_line_map1.get(qid);
			String line2 = qid_line_map2.get(qid);
			
			// Chunks from both lines go into one list in order, first file then second, so
			// concatenating scores1 and scores2 keeps each score at its chunk's index.
			List<String> chunks = new ArrayList<String>();
			
			List<Double> scores1 = new ArrayList<Double>();
			String[] items = null;
			if( line1 != null )
			{
				items = line1.split("\t");
				// Each line must hold complete chunk-score pairs, or items[i+1] throws. A chunk
				// already seen is skipped, so first-file entries win, and "nan" scores count as
				// 0.0.
				for( int i = 1; i < items.length; i+=2 )
				{
					if( !chunks.contains(items[i]) )
					{
						chunks.add(items[i]);
						if( items[i+1].equals("nan") )
							items[i+1] = "0.0";
						scores1.add(Double.valueOf(items[i+1]));
					}
				}
			}
			
			
			List<Double> scores2 = new ArrayList<Double>();
			if( line2 != null )
			{
				items = line2.split("\t");
				for( int i = 1; i < items.length; i+=2 )
				{
					if( !chunks.contains(items[i]) )
					{
						chunks.add(items[i]);
						if( items[i+1].equals("nan") )
							items[i+1] = "0.0";
						scores2.add(Double.valueOf(items[i+1]));
					}
				}
			}
			
			String outString = qid;
			
			double offset = 0;
			// With fewer than five chunks from the first file, their scores are lifted above the
			// top score of the second file. For example, [0.3] and [0.8, 0.5] become [1.2, 0.8,
			// 0.5]. The lift is skipped when the second line adds no chunk.
			if( scores1.size() < 5 && !scores2.isEmpty() )
				offset = scores2.get(0);
			
			List<Double> scores = new ArrayList<Double>();
			for( double score : scores1 )
				scores.add(score + offset + 0.1);
			scores.addAll(scores2);
			
			// Chunk i is paired with element i of the list returned by hard_normalize.
			scores = AnswerChunkVoter.hard_normalize(scores);
			// At most five pairs are written, with scores to six decimals; fewer chunks give a
			// shorter line.
			for( int i = 0; i < 5; i++ )
			{
				if( i >= chunks.size() )
					break;
				outString += "\t" + chunks.get(i) + "\t" + String.format("%.6f", scores.get(i));
			}
			outFile.write(outString + "\n");
		}
		} finally {
			outFile.close();
		}
	}
	
	/**
	 * Pads or truncates each line to five pairs. A missing position i gets chunk "N-i" with score
	 * "0.0", so a line with two chunks gains N-2, N-3 and N-4. Pairs beyond the fifth are dropped.
	 */
	public static void addNone() throws IOException {
		String inpath = "/nls/p/1172/ws2/qa/search/comp7cb/blind/comp7cb.chunks.submission.blind";
		String outpath = "/nls/p/1172/ws2/qa/search/comp7cb/blind/comp7cb.chunks.submission.correct.blind";

		List<String> lines = IOUtils.readLines(inpath);
		BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outpath);
		for( String line : lines )
		{
			String[] items = line.split("\t");
			List<String> chunks = new ArrayList<String>();
			List<String> scores = new ArrayList<String>();
			for( int i = 1; i < items.length; i+=2 )
			{
				chunks.add(items[i]);
				scores.add(items[i+1]);
			}
			
			String outString = items[0];
			for( int i = 0; i < 5; i++ )
			{
				String chunk = "N-" + i;
				String score = "0.0";
				if( i < chunks.size() )
				{
					chunk = chunks.get(i);
					score = scores.get(i);
				}
				outString += "\t" + chunk + "\t" + score;
			}
			
			outFile.write(outString + "\n");
		}
		outFile.close();
	}
	
	public static void main(String[] args) throws IOException
	{
		String inpath = "/nls/p/1172/ws2/qa/search/comp7cb/blind/comp7cb.chunks.submission.correct.blind";
		List<String> lines = IOUtils.readLines(inpath);
		for( String line : lines )
		{
			String[] items = line.split("\t");
			// A padded line has 1 + 5 × 2 = 11 fields. Because split drops trailing empty fields,
			// a padded line ending in empty fields is reported too.
			if( items.length < 11 )
				System.out.println(line);
		}
		
		System.out.println("DONE!");
	}
}
