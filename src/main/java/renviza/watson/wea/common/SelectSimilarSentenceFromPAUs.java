/*
 * For each question, picks the k lines of each linked PAU that are most similar to the question
 * under word-vector alignment and writes them with their scores to a UTF-8 text file.
 * getSimilarSentences loads IDF weights, word vectors, stop words, questions and three PAU maps,
 * then picks the map by question domain. For each PAU it calls getKbestSimilarSentences, which
 * scores, sorts and truncates that PAU's lines.
 */
package renviza.watson.wea.common;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import renviza.datastructure.Pair;
import renviza.datastructure.SortAlgorithm;
import renviza.util.IOUtils;
import renviza.util.StrUtils;
import renviza.watson.WordVectorAligner;
import renviza.watson.WordVectorQuestionAnswerRanker;

public class SelectSimilarSentenceFromPAUs {
	public static Pair<List<String>,List<Double>> getKbestSimilarSentences(String question,WEAPAU pau,int k,Map<String,Double> IDFScoreTable,Set<String> ignoreWordsSet,WordVectorAligner wordvec){
		// Question and PAU lines are concatenated, lowercased and split on whitespace the same
		// way, so alignment compares matching token forms; each newline-separated line of the PAU
		// counts as one sentence.
		String[] qWords = StrUtils.concatenate(question).toLowerCase().split("\\s+");
		String[] lines = pau.getContent().toLowerCase().split("\n");
		List<String> sentences = new ArrayList<String>(lines.length);
		List<Double> scores = new ArrayList<Double>(lines.length);
		
		for(String curLine:lines){
			String[] cWords = StrUtils.concatenate(curLine).toLowerCase().split("\\s+");
			
			// The score is the average of question-to-line and line-to-question alignment, each
			// taken as the first value of the first list the call returns; e.g. 0.6 and 0.4 give
			// 0.5.
			double forwardScore = WordVectorQuestionAnswerRanker.alignQAPair(qWords, cWords, wordvec, IDFScoreTable, ignoreWordsSet).getFirst().get(0);
			double reverseScore = WordVectorQuestionAnswerRanker.alignQAPair(cWords, qWords, wordvec, IDFScoreTable, ignoreWordsSet).getFirst().get(0);
			double score = (forwardScore+reverseScore)/2;
			
			sentences.add(curLine);
			scores.add(score);
		}
		
		// The code relies on BubbleSort keeping sentences aligned with scores, since both are read
		// back by index and the first k are taken as the best.
		SortAlgorithm.BubbleSort(scores, sentences);
		
		// A k of 0 returns empty lists, a k above the line count returns every line, and a
		// negative k makes these ArrayList constructors throw IllegalArgumentException.
		List<String> results = new ArrayList<String>(k);
		List<Double> resultScores = new ArrayList<Double>(k);
		for(int i=0;i<k && i<sentences.size();i++){
			results.add(sentences.get(i));
			resultScores.add(scores.get(i));
		}
		return new Pair<List<String>, List<Double>>(results,resultScores);
	}
	/**
	 * @param k 取每个PAU中相似度最高的k个句子
	 */
	public static void getSimilarSentences(String questionSetPath,String usaaPAUSetPath,String jewelPAUSetPath,String allstatePAUSetPath,int k,String outpath,
			String idfPath,String stopWordPath,String wordvecPath,String wordvecType) throws IOException{
		//Prepare IDF dictionary
		System.out.print("Building word IDF table ... ");
		Map<String,Double> IDFScoreTable = ExternalResourceReader.readIDFTable(idfPath);
		System.out.println("DONE!");
		
		//Load word vector
		System.out.print("Loading word vector ... ");
		WordVectorAligner wordvec = new WordVectorAligner(wordvecPath,wordvecType);
		System.out.println("DONE!");
				
		//Prepare ignore word set
		Set<String> ignoreWordsSet = ExternalResourceReader.readStopWordsSet(stopWordPath);
		
		//Read question
		List<WEAQuestion> questions = NewXmlIOUtils2SupportDependency.readWEAQuestionsFromXMLFile(questionSetPath);
		
		//Read PAU
		Map<String,WEAPAU> usaaPAUs = WEAPAU.readPAUsFromXMLFile(usaaPAUSetPath);
		Map<String,WEAPAU> jewelPAUs = WEAPAU.readPAUsFromXMLFile(jewelPAUSetPath);
		Map<String,WEAPAU> allstatePAUs = WEAPAU.readPAUsFromXMLFile(allstatePAUSetPath);
		
		//Get similar sentence
		BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outpath);
		// The try/finally closes the writer even when an unsupported domain aborts the loop, so
		// blocks already written are flushed to the file.
		try {
		int questionNum = 0;
		for(WEAQuestion question:questions){
			questionNum++;
			// Progress goes to stdout every 100 questions, all on one line.
			if(questionNum%100==0)
				System.out.print(questionNum+" ");
			
			Map<String,WEAPAU> allPAUs = null;
			// Only the usaa, jewel and allstate domains have PAU maps; any other domain throws
			// RuntimeException and ends the run.
			if(question.getDomain().equals("usaa"))
				allPAUs = usaaPAUs;
			else if(question.getDomain().equals("jewel"))
				allPAUs = jewelPAUs;
			else if(question.getDomain().equals("allstate"))
				allPAUs = allstatePAUs;
			else throw new RuntimeException("Unsupported domain: "+question.getDomain());
			
			String questionText = StrUtils.concatenate(question.getQuestionText());
			outFile.write("input question: "+questionText+"\n");
			// IDs missing from the domain's PAU map are skipped without output, so a question
			// block can hold only its header line.
			for(String PAUTID:question.PAUTIDs){
				WEAPAU pau = allPAUs.get(PAUTID);
				if(pau==null) continue;
				outFile.write("PAUTID: "+pau.getPAUTID()+"\n");
				outFile.write("PAUTitle: "+pau.getTitle()+"\n");
				outFile.write("sentences: \n");
				
				Pair<List<String>,List<Double>> pair = getKbestSimilarSentences(questionText,pau,k,IDFScoreTable,ignoreWordsSet,wordvec);
				List<String> sentences = pair.getFirst();
				List<Double> scores = pair.getSecond();
				for(int i=0;i<sentences.size();i++)
					outFile.write(String.format("%.3g: ", scores.get(i))+sentences.get(i)+"\n");
			}
			// A blank line separates one question block from the next.
			outFile.write("\n");
		}
		} finally {
			outFile.close();
		}
		System.out.println();
	}
	public static void main(String[] args) throws IOException {
		String questionSetPath = "/5mb/d/bolt-zh/researcher/1193/ws/watson/wea_data/competition4/preprocessed/search/data/train.question.dependency.xml";
		String usaaPAUSetPath = "/5mb/d/bolt-zh/researcher/1193/ws/watson/wea_data/competition4/preprocessed/tok/usaa.PAUs.tok";
		String jewelPAUSetPath = "/5mb/d/bolt-zh/researcher/1193/ws/watson/wea_data/competition4/preprocessed/tok/jewel.PAUs.tok";
		String allstatePAUSetPath = "/5mb/d/bolt-zh/researcher/1193/ws/watson/wea_data/competition4/preprocessed/tok/allstate.PAUs.tok";
		int k = 10;
		String outpath = "/5mb/d/bolt-zh/researcher/1193/ws/watson/wea_data/competition4/preprocessed/search/data/similarSentences";
		String idfPath = "/nls/p/1193/ws/ws/watson/wea_data/competition4/preprocessed/IDF/combine.idf";
		String stopWordPath = "/nls/p/1193/ws/ws/watson/wea_data/common/en.spont";
		String wordvecPath = "/5mb/d/bolt-zh/researcher/1193/ws/watson/wea_data/competition4/preprocessed/word2vec/WEA_english_vectors_300.bin";
		String wordvecType = "word2vec";
		
		getSimilarSentences(questionSetPath, usaaPAUSetPath, jewelPAUSetPath, allstatePAUSetPath, k, outpath, idfPath, stopWordPath, wordvecPath, wordvecType);
		System.out.println("DONE!");
	}
}
