/*
 * Builds sequence-labelling lines from questions. For each distinct passage, the first chunk
 * returned by SearchWithLuceneIndex.findChunks for that passage and the question's patterns is
 * written with the question text, the passage and a B/I/O label per passage token. main separately
 * crops a word-vector file, using two text files passed as one colon-joined string.
 */
package renviza.watson.wea.factoid;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import renviza.util.IOUtils;

public class nnChunkExtractor {
	
	public static void extract(String inFofPath, String outPath) throws IOException {
		List<FactoidQuestion> questions = FactoidQuestion.readQuestionsFromFOFFile(inFofPath);
		
		BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outPath);
		
		for( FactoidQuestion question : questions )
		{
			List<String> chunks = question.getChunks();
			List<String> patterns = question.getPatterns();
			
			String questionText = question.getQuestionText();
			
			List<String> passages = new ArrayList<String>();
			for( int i = 0; i < chunks.size(); i++ )
			{
				String chunk = chunks.get(i);
				String passageText = FactoidQuestion.extractAnswer(chunk);
				// Passage text is deduplicated per question, so a repeated passage is searched and
				// written once. A passage for which no chunk is found produces no line.
				if( !passages.contains(passageText) )
				{
					passages.add(passageText);
					List<String> matchedChunks = SearchWithLuceneIndex.findChunks(passageText, patterns);
					if( !matchedChunks.isEmpty() )
					{
						String curMatchedChunk = matchedChunks.get(0);
						outFile.write(questionText + "\t" + passageText + "\t" + curMatchedChunk + "\t"
								+ generateLabels(passageText, curMatchedChunk) + "\n");
					}
				}
				
			}
		}
		
		outFile.close();
	}

	public static String generateLabels(String passage, String chunk) {
		
		//get the labels for chunk
		String[] chunk_words = chunk.split("\\s+");
		List<String> chunkLabels = new ArrayList<String>();
		for( int i = 0; i < chunk_words.length; i++ )
		{
			if( i == 0 )
				chunkLabels.add("B");
			else
				chunkLabels.add("I");
		}
		
		// get the labels for passage
		String placeholder = "t_t";
		passage = DataProcessForAbesChunkFiles.replaceChunkWithType(passage, chunk, placeholder);
		String[] passage_words = passage.split("\\s+");
		List<String> passageLabels = new ArrayList<String>();
		for( int i = 0; i < passage_words.length; i++ )
		{
			if( passage_words[i].equals(placeholder) )
				passageLabels.addAll(chunkLabels);
			else
				passageLabels.add("O");
		}
		
		return String.join(" ", passageLabels);
	}
	
	public static void main(String[] args) throws IOException
	{
		String wordvecInPath = "/nls/p/1172/ws2/qa/wordvec/wordvec.bin";
		String wordvecOutPath = "/nls/p/1172/ws2/qa/search/nnChunkExtractor/crop_wordvec.bin";
		String files = "/nls/p/1172/ws2/qa/search/nnChunkExtractor/comp7n.dev.txt" + ":" +
						"/nls/p/1172/ws2/qa/search/nnChunkExtractor/comp7n.train.txt";
		NNChunkQAMaster.crop_wordvec(wordvecInPath, files, wordvecOutPath);
		System.out.println("DONE!");
	}
}
