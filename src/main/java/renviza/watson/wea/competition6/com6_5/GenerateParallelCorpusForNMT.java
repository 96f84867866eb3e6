/*
 * Builds text files from the tokenized training and validation question sets and the technote
 * collection. One method writes a debug XML that shows each validation question next to the
 * training questions that share one of its answer ids. The other two write aligned source/target
 * title files, one pair per line at the same position, for a sequence-to-sequence corpus. Ids,
 * texts and titles come from DataProcessForCompetition6_3 as triples of id, text lines and answer
 * ids, and TreeMap/TreeSet keep every lookup and loop in sorted id order.
 */
package renviza.watson.wea.competition6.com6_5;

import java.io.BufferedWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import renviza.datastructure.Triple;
import renviza.util.IOUtils;
import renviza.watson.wea.competition6.DataProcessForCompetition6_3;

public class GenerateParallelCorpusForNMT {
	public static void generate_question_answer_files_for_debug() throws Exception {
		String trainPath1 = 
				"/5mb/e/qaRanker01/competition6/data_6_5/tok/further/w4s_6.5_index_train.tab.xml.clean";
		String trainPath2 = 
				"/5mb/e/qaRanker01/competition6/data_6_5/tok/further/w4s_6.5_other_train.tab.xml.clean";
		List<Triple<String, List<String>, List<String>>>
			allQuestions = new ArrayList<>();
		allQuestions.addAll(DataProcessForCompetition6_3.readQuestionSet(trainPath1));
		allQuestions.addAll(DataProcessForCompetition6_3.readQuestionSet(trainPath2));
		System.out.println("Number of questions " + allQuestions.size());
		// qid_question_map holds each training question's text. aid_qids_map inverts the answer
		// lists, so every answer id points to all training questions that cite it. A qid found in
		// both training files keeps the text read last.
		Map<String, List<String>> qid_question_map = new TreeMap<>();
		Map<String, Set<String>> aid_qids_map = new TreeMap<>();
		for (Triple<String, List<String>, List<String>> question : allQuestions){
			String qid = question.getFirst();
			List<String> texts = question.getSecond();
			List<String> aids = question.getThird();
			qid_question_map.put(qid, texts);
			for (String aid : aids){
				Set<String> qids = null;
				if (aid_qids_map.containsKey(aid)) qids = aid_qids_map.get(aid);
				else qids = new TreeSet<>();
				qids.add(qid);
				aid_qids_map.put(aid, qids);
			}
		}
		
		String validationPath = 
				"/5mb/e/qaRanker01/competition6/data_6_5/tok/further/w4s_6.5_validation.tab.xml.clean";
		List<Triple<String, List<String>, List<String>>>
			validQuestions = DataProcessForCompetition6_3.readQuestionSet(validationPath);
		String outpath = 
				"/5mb/e/qaRanker01/competition6/data_6_5/tok/further/debug.xml";
		BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outpath);
		
		for (Triple<String, List<String>, List<String>> question : validQuestions){
			String qid = question.getFirst();
			List<String> texts = question.getSecond();
			List<String> aids = question.getThird();
			// Collects the training questions that share at least one answer id with this
			// validation question. Answer ids that no training question uses add nothing.
			Set<String> qids = new TreeSet<>();
			for (String aid : aids){
				if (!aid_qids_map.containsKey(aid)) continue;
				qids.addAll(aid_qids_map.get(aid));
			}
			outFile.write("<question>\n");
			outFile.write("<id>" + qid+ "</id>\n");
			outFile.write("<text>\n");
			outFile.write(String.join("\n", texts) + "\n");
			outFile.write("</text>\n");
			for (String cur_qid : qids){
				if (!qid_question_map.containsKey(cur_qid)) continue;
				outFile.write("<answer_id>" + cur_qid + "</answer_id>\n");
				outFile.write("<answer_text>\n");
				outFile.write(String.join("\n", qid_question_map.get(cur_qid)) + "\n");
				outFile.write("</answer_text>\n");
			}
			outFile.write("</question>\n");
			outFile.write("\n");
		}
		
		outFile.close();
	}
	
	/**
	 * Writes three kinds of aligned pairs to title.src and title.tgt: question title to answer
	 * title, answer title to answer title for answers cited by the same question, and question
	 * title to question title for questions that cite the same answer. A line written to one file
	 * must always be matched by a line written to the other.
	 */
	public static void generate_title_parallel() throws Exception {
		String trainPath1 = 
				"/5mb/e/qaRanker01/competition6/data_6_5/tok/further/w4s_6.5_index_train.tab.xml.clean";
		String trainPath2 = 
				"/5mb/e/qaRanker01/competition6/data_6_5/tok/further/w4s_6.5_other_train.tab.xml.clean";
		List<Triple<String, List<String>, List<String>>>
			allQuestions = new ArrayList<>();
		allQuestions.addAll(DataProcessForCompetition6_3.readQuestionTitles(trainPath1));
		allQuestions.addAll(DataProcessForCompetition6_3.readQuestionTitles(trainPath2));
		System.out.println("Number of questions " + allQuestions.size());
		
		String technotesPath = 
				"/5mb/e/qaRanker01/competition6/data_6_5/tok/further/technotes.xml.clean";
		Map<String, String> id_title_map = DataProcessForCompetition6_3.readTechnotesTitles(technotesPath);
		
		System.out.println("Number of answers is " + id_title_map.keySet().size());
		
		String srcPath = 
				"/5mb/e/qaRanker01/competition6/data_6_5/parallel/title.src";
		String tgtPath = 
				"/5mb/e/qaRanker01/competition6/data_6_5/parallel/title.tgt";

		BufferedWriter srcOutFile = IOUtils.build_UTF8_OutputStream(srcPath);
		BufferedWriter tgtOutFile = IOUtils.build_UTF8_OutputStream(tgtPath);

		Map<String, String> qid_title_map = new TreeMap<>();
		Map<String, Set<String>> aid_qids_map = new TreeMap<>();
		
		for (Triple<String, List<String>, List<String>> question : allQuestions){
			String qid = question.getFirst();
			List<String> title_texts = question.getSecond();
			// Questions with no title or an empty joined title are skipped before they enter
			// either map, so they never appear in any pair.
			if (title_texts == null) continue;
			String title = String.join(" ", title_texts);
			if (title.isEmpty()) continue;
			qid_title_map.put(qid, title);
			List<String> aids = question.getThird();
			List<String> keptAids = new ArrayList<>(aids.size());
			for (String aid : aids) {
				// Answer ids without a technote title are dropped, both from the pairs and from
				// aid_qids_map.
				if (!id_title_map.containsKey(aid)) continue;
				String aTitle = id_title_map.get(aid);
				srcOutFile.write(title + "\n");
				tgtOutFile.write(aTitle + "\n");
				keptAids.add(aid);
				
				Set<String> qid_list = null;
				if (aid_qids_map.containsKey(aid)) qid_list = aid_qids_map.get(aid);
				else qid_list = new TreeSet<>();
				qid_list.add(qid);
				aid_qids_map.put(aid, qid_list);
			}
			// Each unordered pair of kept answers is written once, with i < j. For kept answers
			// [a, b, c] this gives (a,b), (a,c), (b,c), which adds 3 lines to the 3
			// question-to-answer lines.
			if (keptAids.size() > 1) {
				for (int i = 0; i < keptAids.size(); i++) {
					String aid1 = keptAids.get(i);
					for (int j = i + 1; j < keptAids.size(); j++) {
						String aid2 = keptAids.get(j);
						srcOutFile.write(id_title_map.get(aid1) + "\n");
						tgtOutFile.write(id_title_map.get(aid2) + "\n");
					}
				}
			}
		}

		// Runs only after every question is read, because an answer's full set of citing questions
		// is known only then. Pairs follow sorted qid order, so the lower id is always on the
		// source side.
		for (String aid : aid_qids_map.keySet()) {
			Set<String> qids = aid_qids_map.get(aid);
			List<String> qid_list = new ArrayList<>();
			qid_list.addAll(qids);
			if (qid_list.size() > 1) {
				for (int i = 0; i < qid_list.size(); i++) {
					String qid1 = qid_list.get(i);
					for (int j = i + 1; j < qid_list.size(); j++) {
						String qid2 = qid_list.get(j);
						srcOutFile.write(qid_title_map.get(qid1) + "\n");
						tgtOutFile.write(qid_title_map.get(qid2) + "\n");
					}
				}
			}
		}
		
		srcOutFile.close();
		tgtOutFile.close();
	}
	
	/**
	 * Writes only question-to-answer title pairs for the validation set. The titles are looked up
	 * in the same technote file used for training.
	 */
	public static void generate_validataion_title_parallel() throws Exception {
		String validationPath = 
				"/5mb/e/qaRanker01/competition6/data_6_5/tok/further/w4s_6.5_validation.tab.xml.clean";
		List<Triple<String, List<String>, List<String>>>
			allQuestions = DataProcessForCompetition6_3.readQuestionTitles(validationPath);
		System.out.println("Number of questions " + allQuestions.size());
		
		String technotesPath1 = 
				"/5mb/e/qaRanker01/competition6/data_6_5/tok/further/technotes.xml.clean";
		
		Map<String, String> id_title_map1 = DataProcessForCompetition6_3.readTechnotesTitles(technotesPath1);
		System.out.println("Number of answers is " + id_title_map1.keySet().size());
		
		String srcPath = 
				"/5mb/e/qaRanker01/competition6/data_6_5/parallel/validation.title.src";
		String tgtPath = 
				"/5mb/e/qaRanker01/competition6/data_6_5/parallel/validation.title.tgt";

		BufferedWriter srcOutFile = IOUtils.build_UTF8_OutputStream(srcPath);
		BufferedWriter tgtOutFile = IOUtils.build_UTF8_OutputStream(tgtPath);

		for (Triple<String, List<String>, List<String>> question : allQuestions){
			String qid = question.getFirst();
			List<String> title_texts = question.getSecond();
			if (title_texts == null) continue;
			String title = String.join(" ", title_texts);
			if (title.isEmpty()) continue;
			List<String> aids = question.getThird();
			List<String> keptAids = new ArrayList<>(aids.size());
			for (String aid : aids) {
				if (!id_title_map1.containsKey(aid)) continue;
				String aTitle = id_title_map1.get(aid);
				srcOutFile.write(title + "\n");
				tgtOutFile.write(aTitle + "\n");
				keptAids.add(aid);
			}
		}
		
		srcOutFile.close();
		tgtOutFile.close();
	}
	
	/**
	 * Runs only the debug XML generator.
	 */
	public static void main(String[] args) throws Exception {
		generate_question_answer_files_for_debug();
		System.out.println("DONE!");
	}
}
