/*
 * Writes two line-aligned files, .src and .tgt, where line n of each forms one pair. First every
 * training question is paired with each training question of its domain, itself included; then
 * every dev question is paired with each training question of its domain. A domain with 3 training
 * and 2 dev questions gives 3*3+2*3=15 lines in each file. main1 repeats these steps on another
 * question set and output path; only main is the program entry.
 */
package renviza.watson.wea.common;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.List;

import renviza.util.IOUtils;
import renviza.util.StrUtils;

public class GenerateWordAlignmentFileForAbe {

	public static void main(String[] args) throws IOException {
		String devQuestionPath  = "/5mb/d/bolt-zh/someuser/1193/ws/watson/wea_data/competition4/preprocessed/tok/dev.question.tok";
		String trainQuestionPath  = "/5mb/d/bolt-zh/someuser/1193/ws/watson/wea_data/competition4/preprocessed/tok/train.question.tok";
		
		List<WEAQuestion> testQuestions = WEAQuestion.readQuestionFromXMLFile(devQuestionPath);
		List<WEAQuestion> trainQuestions = WEAQuestion.readQuestionFromXMLFile(trainQuestionPath);
		
		String outPath = "/nls/p/1193/ws/ws/watson/wea_data/competition4/IR/ForMEAligner";
		BufferedWriter srcOutFile = IOUtils.build_UTF8_OutputStream(outPath + ".src");
		BufferedWriter tgtOutFile = IOUtils.build_UTF8_OutputStream(outPath + ".tgt");
		
		for (WEAQuestion question: trainQuestions) {
			String questionText = StrUtils.concatenate(question.questionText);
			for (WEAQuestion candidate: trainQuestions) {
				// Candidates come only from the training set, so dev questions are never paired
				// with each other.
				if (!candidate.domain.equals(question.domain)) {
					continue;
				}
				String candidateText = StrUtils.concatenate(candidate.questionText);
				// Source and target lines are always written together, keeping line numbers in the
				// two files paired.
				srcOutFile.write(questionText + "\n");
				tgtOutFile.write(candidateText + "\n");
			}
		}
		for (WEAQuestion question: testQuestions) {
			String questionText = StrUtils.concatenate(question.questionText);
			for (WEAQuestion candidate: trainQuestions) {
				if (!candidate.domain.equals(question.domain)) {
					continue;
				}
				String candidateText = StrUtils.concatenate(candidate.questionText);
				srcOutFile.write(questionText + "\n");
				tgtOutFile.write(candidateText + "\n");
			}
		}
		// Closing flushes the buffered writers; without it, the end of each file could be lost.
		srcOutFile.close();		
		tgtOutFile.close();
		System.out.println("DONE!");
	}
	
	/**
	 * Same steps as main, differing only in input and output paths.
	 */
	public static void main1(String[] args) throws IOException {
		String devQuestionPath  = "/5mb/d/bolt-zh/someuser/1193/ws/watson/wea_data/competition2/preprocessed/tok/test.question.tok";
		String trainQuestionPath  = "/5mb/d/bolt-zh/someuser/1193/ws/watson/wea_data/competition2/preprocessed/tok/train.question.tok";
		
		List<WEAQuestion> testQuestions = WEAQuestion.readQuestionFromXMLFile(devQuestionPath);
		List<WEAQuestion> trainQuestions = WEAQuestion.readQuestionFromXMLFile(trainQuestionPath);
		
		String outPath = "/5mb/d/bolt-zh/someuser/1193/ws/watson/wea_data/competition2/preprocessed/alignment/ForMEAligner";
		BufferedWriter srcOutFile = IOUtils.build_UTF8_OutputStream(outPath + ".src");
		BufferedWriter tgtOutFile = IOUtils.build_UTF8_OutputStream(outPath + ".tgt");
		
		for (WEAQuestion question: trainQuestions) {
			String questionText = StrUtils.concatenate(question.questionText);
			for (WEAQuestion candidate: trainQuestions) {
				if (!candidate.domain.equals(question.domain)) {
					continue;
				}
				String candidateText = StrUtils.concatenate(candidate.questionText);
				srcOutFile.write(questionText + "\n");
				tgtOutFile.write(candidateText + "\n");
			}
		}
		for (WEAQuestion question: testQuestions) {
			String questionText = StrUtils.concatenate(question.questionText);
			for (WEAQuestion candidate: trainQuestions) {
				if (!candidate.domain.equals(question.domain)) {
					continue;
				}
				String candidateText = StrUtils.concatenate(candidate.questionText);
				srcOutFile.write(questionText + "\n");
				tgtOutFile.write(candidateText + "\n");
			}
		}
		srcOutFile.close();		
		tgtOutFile.close();
		System.out.println("DONE!");
	}
}
