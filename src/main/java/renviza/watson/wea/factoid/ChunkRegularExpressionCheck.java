/*
 * Runs three stdout diagnostics that compare the raw and tokenized text of answer chunks.
 * rawChunk_VS_TokenizedChunk scans a log for paired "CHK: Chunk" and "CHK: ChunkOrig" lines and
 * prints each pair whose texts differ. evaluate_rawChunk_VS_TokenizedChunk loads questions through
 * FactoidQuestion and reports chunks where the two forms disagree on
 * AnswerChunkGenerater.judgeChunkWithPatterns. check_if_chunk_inside_answer counts the chunks
 * whose forms are not substrings of their answer. main runs only the last check, on a fixed path.
 */
package renviza.watson.wea.factoid;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.List;

import renviza.util.IOUtils;

public class ChunkRegularExpressionCheck {

	public static void rawChunk_VS_TokenizedChunk(String inpath) throws IOException {
		BufferedReader inFile = IOUtils.build_UTF8_InputStream(inpath);
		String line = "";
		while ((line = inFile.readLine()) != null) {
			if (!line.startsWith("CHK: Chunk : "))
				continue;
			
			String key = "CHK: Chunk : ";
			String tokenizedChunk = line.substring(line.indexOf(key) + key.length()).trim();
			
			// The line after a Chunk line is read as its paired original, and only the text before
			// its first tab is compared.
			line = inFile.readLine();
			key = "CHK: ChunkOrig : ";
			String rawChunk = line.substring(line.indexOf(key) + key.length()).trim().split("\t")[0];
			if (!rawChunk.equals(tokenizedChunk)) {
				System.out.println("RAW: " + rawChunk);
				System.out.println("TOK: " + tokenizedChunk);
				System.out.println();
			}
		}
		inFile.close();
	}
	
	public static void evaluate_rawChunk_VS_TokenizedChunk(String inPath) throws IOException {
		List<FactoidQuestion> questions = FactoidQuestion.readQuestions(inPath);
		System.out.println(questions.size());
		for (FactoidQuestion question : questions) {
			List<String> chunks = question.getChunks();
			List<String> patterns = question.getPatterns();
			
			String questionID = question.getQID();
			// The question ID is printed once, before the first disagreeing chunk, and not at all
			// if no chunk disagrees.
			boolean questionOut = false;
			for (int i = 0; i < chunks.size(); ++i) {
				String chunk = chunks.get(i);
				String rawChunk = FactoidQuestion.extractRawChunk(chunk);
				String tokChunk = FactoidQuestion.extractChunk(chunk);
				boolean rawjudgement = AnswerChunkGenerater.judgeChunkWithPatterns(rawChunk, patterns);
				boolean tokjudgement = AnswerChunkGenerater.judgeChunkWithPatterns(tokChunk, patterns);		
				// Only disagreements are printed, and the RAW or TOK tag names the form that
				// matched the patterns.
				if (rawjudgement && !tokjudgement) {
					if (!questionOut) {
						System.out.println("Question: " + questionID);
						questionOut = true;
					}					
					System.out.println("RAW:\t" + rawChunk + "\t" + tokChunk);
				}
				else if (!rawjudgement && tokjudgement) {
					if (!questionOut) {
						System.out.println("Question: " + questionID);
						questionOut = true;
					}
					System.out.println("TOK:\t" + rawChunk + "\t" + tokChunk);
				}
			}			
		}
	}
	
	public static void check_if_chunk_inside_answer(String inPath) throws IOException {
		List<FactoidQuestion> questions = FactoidQuestion.readQuestions(inPath);
		System.out.println(questions.size());
		int total = 0;
		int notContainByTok = 0;
		int notContainByRaw = 0;
		for (FactoidQuestion question : questions) {
			List<String> chunks = question.getChunks();
			
			for (int i = 0; i < chunks.size(); ++i) {
				String chunk = chunks.get(i);		
				
				String answer = FactoidQuestion.extractAnswer(chunk);
				String rawChunk = FactoidQuestion.extractRawChunk(chunk);
				String tokChunk = FactoidQuestion.extractChunk(chunk);	
				
				++total;
				
				// Both tests are plain substring checks and run independently, so one chunk can be
				// counted by both, by one, or by neither.
				if (!answer.contains(rawChunk))
					++notContainByRaw;
				if (!answer.contains(tokChunk))
					++notContainByTok;				
			}			
		}
		// Prints the total chunk count, then the raw misses, then the tokenized misses, one number
		// per line.
		System.out.println(total);
		System.out.println(notContainByRaw);
		System.out.println(notContainByTok);
	}

	
	public static void main(String[] args) throws IOException {
		String inpath = "/5mb/d/watson3/ws/ws1172/qa/search/comp7_1_ar_with_nnchunkextractor_20160706/dev_chunks/ar.dev.tab.xml.ents.with_ranked_passages.0.chunks";
		
		check_if_chunk_inside_answer(inpath);
		
		System.out.println("DONE!");
	}

}
