/*
 * Utilities over question CAS files, each of which pairs an input question with scored candidate
 * questions and passages. Several methods sort the candidates by score with
 * SortAlgorithm.BubbleSort and then use the first entries. They either copy the first entry's
 * PAUTIDs into the question as an automatic label, or cut the list to the top K before writing it
 * back. Other methods split a large XML file into folds of whole inputQuestion blocks, print
 * labels in one set that are absent from another, and write a readable tab-separated dump; main
 * runs the dump on fixed paths.
 */
package renviza.watson.wea.common.sharefile;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import renviza.datastructure.Indexer;
import renviza.datastructure.SortAlgorithm;
import renviza.util.IOUtils;
import renviza.util.NumUtils;
import renviza.util.StrUtils;
import renviza.watson.wea.common.NewXmlIOUtils2SupportDependency;
import renviza.watson.wea.common.WEAQuestion;

public class ShareFileUtils {
	/**
	 * select the highest scored candidate in the mealign files and use its PAUTIDs as the question's PAUTIDs
	 */
	public static List<WEAQuestionCAS> readAutoLabeledQuestions(String inString){
		// Each question with candidates has its PAUTIDs replaced by those of its highest-scored candidate.
		List<String> paths = StrUtils.parsePathes(inString, "xml.mealign");
		// Questions from all parsed paths are merged into one list in path order.
		List<WEAQuestionCAS> all_questions = new ArrayList<WEAQuestionCAS>();
		for(String path : paths){
			List<WEAQuestionCAS> wea_cases = WEAQuestionCAS.readAllCAS(path);
			for(WEAQuestionCAS cas : wea_cases){
				WEAQuestion curQuestion = cas.getInputQuestion();
				List<WEACandidateCAS> candidates = cas.getRelevantQuestions();
				List<Double> scores = new ArrayList<Double>(candidates.size());
				for(int i=0; i<candidates.size(); i++){
					WEACandidateCAS candidate = candidates.get(i);
					scores.add(candidate.getScore());
				}
				// Sorts the list returned by getRelevantQuestions itself, not a copy, so the CAS's
				// own candidate order changes too.
				SortAlgorithm.BubbleSort(scores, candidates);
				// A question with no candidates keeps its own PAUTIDs.
				if(candidates.isEmpty()) continue;
				WEAQuestion bestQuestion = candidates.get(0).getRelevantQuestion();
				// Overwrites the question's own PAUTIDs; the updated records are returned and
				// nothing is written to disk.
				curQuestion.setPAUTIDs(bestQuestion.getPAUTIDs());
			}
			all_questions.addAll(wea_cases);
		}
		return all_questions;
	}

	public static void assignLabelForUnlabeledQuestion(String inputPath, String outPath) throws IOException{
		System.out.print("Reading from " + inputPath + " ... ");
		List<WEAQuestionCAS> wea_cases = WEAQuestionCAS.readAllCAS(inputPath);
		System.out.println("DONE!");
		// Only the input questions, without their candidates, are collected for the XML output.
		List<WEAQuestion> questions = new ArrayList<WEAQuestion>(wea_cases.size());
		for(WEAQuestionCAS cas : wea_cases){
			WEAQuestion curQuestion = cas.getInputQuestion();
			List<WEACandidateCAS> candidates = cas.getRelevantQuestions();
			List<Double> scores = new ArrayList<Double>(candidates.size());
			for(int i=0; i<candidates.size(); i++){
				WEACandidateCAS candidate = candidates.get(i);
				scores.add(candidate.getScore());
			}
			// Candidates are chosen as in readAutoLabeledQuestions, and this sort likewise
			// reorders the CAS's own list.
			SortAlgorithm.BubbleSort(scores, candidates);
			// A question with no candidates keeps its own PAUTIDs.
			if(!candidates.isEmpty())
				curQuestion.setPAUTIDs(candidates.get(0).getRelevantQuestion().getPAUTIDs());
			questions.add(curQuestion);
		}
		System.out.print("Output to " + outPath + " ... ");
		NewXmlIOUtils2SupportDependency.outputWEAQuestionsToXMLFile(questions, outPath);
		System.out.println("DONE!");
	}

	public static void splitLargeXMLFile(String inpath, String outPrefix, int fold) throws IOException{
		List<String> snippets = new ArrayList<String>();
		BufferedReader inFile = IOUtils.build_UTF8_InputStream(inpath);
		String line = "";
		// isIn marks that the reader is inside an inputQuestion block; lines outside any block are
		// dropped.
		boolean isIn = false;
		String snippet = "";
		System.out.println("Reading ... ");
		while((line = inFile.readLine()) != null){
			if(line.trim().startsWith("<inputQuestion>")){
				isIn = true;
				// A new opening tag starts a fresh snippet and discards any unfinished one.
				snippet = line;
			}else{ 
				if(line.trim().startsWith("</inputQuestion>")){
					snippet += "\n" + line;
					snippets.add(snippet);
					isIn = false;
					snippet = "";
				}else{ 
					if(isIn){
						snippet += "\n" + line;
					}
				}
			}
		}
		inFile.close();
		System.out.println("snippet size: " + snippets.size());
		// Each fold receives batchSize consecutive snippets, and the end index is clamped so the
		// last fold takes what remains.
		int batchSize = NumUtils.upperBound((float)snippets.size()/fold);
		for(int i=0; i<fold; i++){
			System.out.println("fold " + i);
			int start = i*batchSize;
			// When the fold index times batchSize reaches the snippet count, that fold file is not
			// created, so fewer than fold files may exist.
			if(start >= snippets.size()) continue;
			int end   = start+batchSize;
			if(end > snippets.size()) end = snippets.size();
			BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outPrefix + "." + i);
			// Each fold is a standalone XML document whose RankResults root wraps its snippets.
			outFile.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"+ "\n");
			outFile.write("\n");
			outFile.write("<RankResults>" + "\n");
			for(int k=start; k<end; k++){
				outFile.write(snippets.get(k) + "\n");
			}
			outFile.write("</RankResults>" + "\n");
			outFile.close();
		}

	}
	
	
	public static void checkLabel(String trainPath, String unlabeledPath, String domain) throws IOException{
		List<WEAQuestion> trainQuestions = NewXmlIOUtils2SupportDependency.readWEAQuestionsFromXMLFile(trainPath, domain);
		System.out.println("trainQuestion Size is: " + trainQuestions.size());
		List<WEAQuestion> unlabeledQuestions = NewXmlIOUtils2SupportDependency.readWEAQuestionsFromXMLFile(unlabeledPath, domain);
		System.out.println("unlabeledQuestion Size is: " + unlabeledQuestions.size());
		// labels collects every PAUTID seen among the training questions.
		Indexer<String> labels = new Indexer<String>();
		for(WEAQuestion question : trainQuestions){
			List<String> PAUTIDs = question.getPAUTIDs();
			for(String PAUTID : PAUTIDs){
				labels.add(PAUTID);
			}
		}
		System.out.println("labels size is " + labels.size());
		for(WEAQuestion question : unlabeledQuestions){
			List<String> PAUTIDs = question.getPAUTIDs();
			for(String PAUTID : PAUTIDs){
				// An unseen PAUTID is printed once per occurrence, so a label found in several
				// unlabeled questions is printed repeatedly.
				if(!labels.hasSeen(PAUTID)){
					System.out.println(PAUTID);
				}
			}
		}
	}
	
	public static void keepTopKCandidates(String inpath, String outpath, int topK) throws IOException{
		List<WEAQuestionCAS> wea_cases = WEAQuestionCAS.readAllCAS(inpath);
		for(WEAQuestionCAS cas : wea_cases){
			List<WEACandidateCAS> candidates = cas.getRelevantQuestions();
			List<Double> scores = new ArrayList<Double>(candidates.size());
			for(int i=0; i<candidates.size(); i++){
				WEACandidateCAS candidate = candidates.get(i);
				scores.add(candidate.getScore());
			}
			SortAlgorithm.BubbleSort(scores, candidates);
			// A negative topK makes this ArrayList constructor throw IllegalArgumentException; a
			// topK of 0 leaves every question with no candidates.
			List<WEACandidateCAS> keptCandidates = new ArrayList<WEACandidateCAS>(topK);
			for(int i=0; i<topK && i<candidates.size(); i++){
				keptCandidates.add(candidates.get(i));
			}
			// Each question's candidates are replaced by the kept ones before all records are
			// written back.
			cas.setRelevantQuestions(keptCandidates);
		}
		System.out.print("Output to " + outpath + " ... ");
		WEAQuestionCAS.outputAllCAS(wea_cases, outpath);
		System.out.println("DONE!");
	}
	
	public static void generatePlainDebugFile(String inpath, String outpath) throws IOException{
		System.out.print("Loading data set ... ");
		List<WEAQuestionCAS> questions = WEAQuestionCAS.readAllCAS(inpath);
		System.out.println("DONE!");
		
		//perform the transformation
		BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outpath);
		for(WEAQuestionCAS question : questions){
			//input question
			WEAQuestion query = question.getInputQuestion();
			outFile.write("input question: " + StrUtils.concatenate(query.getQuestionText()) + "\n");
			outFile.write("domain: " + query.getDomain() + "\n");
			outFile.write("PAUTIDs: " + query.getPAUTIDs() + "\n");
			//candidate questions
			List<WEACandidateCAS> candidates = new ArrayList<WEACandidateCAS>();
			if(question.getRelevantQuestions() != null)	candidates.addAll(question.getRelevantQuestions());
			BuildFeatureVector.sortCandidates(candidates);
			for(WEACandidateCAS candidate : candidates){
				double score = candidate.getScore();
				String isRelevant = candidate.getPolarity();
				WEAQuestion candQuestion = candidate.getRelevantQuestion();
				// Each line holds polarity, score, QID, concatenated question text and PAUTIDs,
				// separated by tabs.
				outFile.write(isRelevant + "\t" + score + "\t" + candQuestion.getQID() + "\t" + StrUtils.concatenate(candQuestion.getQuestionText()) + "\t" + candQuestion.getPAUTIDs() + "\n");
			}
			// A blank line separates candidate questions from passages, and another blank line
			// ends each question's block.
			outFile.write("\n");
			//candidate passages
			candidates = new ArrayList<WEACandidateCAS>();
			if(question.getRelevantPassages() != null)	candidates.addAll(question.getRelevantPassages());
			BuildFeatureVector.sortCandidates(candidates);
			for(WEACandidateCAS candidate : candidates){
				double score = candidate.getScore();
				String isRelevant = candidate.getPolarity();
				WEAQuestion candQuestion = candidate.getRelevantQuestion();
				outFile.write(isRelevant + "\t" + score + "\t" + candQuestion.getQID() + "\t" + StrUtils.concatenate(candQuestion.getQuestionText()) + "\t" + candQuestion.getPAUTIDs() + "\n");
			}
			outFile.write("\n");
		}
		outFile.close();
	}
	
	/**
	 * Writes the readable dump for one development fold.
	 */
	public static void main(String[] args) throws IOException{
		String inpath = "/nls/p/1193/ws/ws/watson/wea_data/competition5/preprocessed/search/similarSentence/split/candidates/dev.0.candidates.rescore.xml";
		String outpath = "/nls/p/1193/ws/ws/watson/wea_data/competition5/preprocessed/search/similarSentence/split/candidates/dev.0.candidates.rescore.txt";
		generatePlainDebugFile(inpath, outpath);
		System.out.println("DONE!");
	}
}
