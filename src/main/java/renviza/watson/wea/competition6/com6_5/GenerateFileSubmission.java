/*
 * Command-line tooling that moves question and document data through a retrieval pipeline:
 * TSV-to-XML conversion, tokenization, Lucene indexing, rank-list generation, and then cropping,
 * splitting and merging of the resulting files. main picks one step from args[0] and runs the
 * matching static method with the remaining arguments. The steps talk to each other only through
 * files on disk, so the output path of one run is the input of a later one. Several methods read
 * every file in a directory whose name starts with a given prefix, and the rank-list methods
 * delete those files once they have read them.
 */
package renviza.watson.wea.competition6.com6_5;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import renviza.datastructure.Triple;
import renviza.util.NumUtils;
import renviza.watson.WordVectorAligner;
import renviza.watson.knn.UniformFormat;
import renviza.watson.wea.common.WordVectorCrop;
import renviza.watson.wea.competition6.Competition6IOUtils;
import renviza.watson.wea.competition6.CropWordVectorsComp6;
import renviza.watson.wea.competition6.DataPreprocessing6_2;
import renviza.watson.wea.competition6.DataProcessForCompetition6_3;
import renviza.watson.wea.competition6.Tokenizer4Comp6;

public class GenerateFileSubmission {
	
	/**
	 * Converts the TSV, then reads the XML it just wrote back as question triples and writes them
	 * again in the uniform document format to the same outpath, overwriting the intermediate XML.
	 */
	public static void transform_tsv_to_xml(String inpath, String outpath, boolean isTrain) throws Exception{
		DataPreprocessing6_2.tsv2xml(inpath, outpath, isTrain);
		List<Triple<String, List<String>, List<String>>>
		questions = DataProcessForCompetition6_3.readQuestionSet(outpath);
		UniformFormat.dumpDocuments(questions, outpath);
	}
	
	public static void further_tokenize(String inpath, String outpath) throws IOException {
		Tokenizer4Comp6.tokenizeCompetition6DataSet(inpath, outpath);
	}
	
	/**
	 * The part before the last "/" is the directory and the rest is the filename prefix, so
	 * ranklistPrefix must contain a "/" or substring(0, -1) throws. inDir.list() returns null when
	 * the directory is missing, which makes the loop fail. Every matching file is deleted right
	 * after it is read, so this can run only once on the same inputs.
	 */
	public static void splitIntoTenFolds(String ranklistPrefix, String outPrefix) throws IOException {
		String basePath = ranklistPrefix.substring(0, ranklistPrefix.lastIndexOf("/"));
		String prefix = ranklistPrefix.substring(ranklistPrefix.lastIndexOf("/") + 1);
		List<Triple<String, List<String>, List<String>>>
			allRanklist = new ArrayList<>();
		File inDir = new File(basePath);
		String filenames[] = inDir.list();
		for (int i = 0; i < filenames.length; i++){
			if (filenames[i].startsWith(prefix)){
				String inpath = basePath + "/" + filenames[i];
				allRanklist.addAll(UniformFormat.readRankList(inpath, 1000, false));
				new File(inpath).delete();
			}
		}
		
		int numFold = 10;
		// Each fold takes batchSize consecutive entries, and the start check skips folds that
		// would begin past the end. If upperBound rounds 25 / 10 up to 3, folds 0–7 get 3 entries,
		// fold 8 gets entries 24–25 (one), and fold 9 is not written.
		int batchSize = NumUtils.upperBound((float)allRanklist.size() / numFold);
		for (int i = 0; i < numFold; i++){
			int start = i * batchSize;
			if (start < allRanklist.size()) {
				int end = start + batchSize;
				if (end > allRanklist.size()) end = allRanklist.size();
				String outPath = outPrefix + ".split-" + i;
				List<Triple<String, List<String>, List<String>>> curList = new ArrayList<>(batchSize);
				for (int j = start; j < end; j++) curList.add(allRanklist.get(j));
				UniformFormat.outputRankList(curList, outPath);
			}
		}
	}
	
	/**
	 * Uses the same consecutive chunking as splitIntoTenFolds, but the fold count comes from the
	 * caller and the suffix is "_i". Later folds can end up empty and are then skipped, so fewer
	 * than numFold files may appear.
	 */
	public static void split_train_set(String inpath, int numFold, String outPrefix) throws Exception {
		List<Triple<String, List<String>, List<String>>> questions = UniformFormat.readDocuments(inpath);
		
		int batchSize = NumUtils.upperBound((float)questions.size() / numFold);
		for (int i = 0; i < numFold; i++){
			int start = i * batchSize;
			if (start < questions.size()) {
				int end = start + batchSize;
				if (end > questions.size()) end = questions.size();
				String outPath = outPrefix + "_" + i;
				List<Triple<String, List<String>, List<String>>> cur_questions = new ArrayList<>(batchSize);
				for (int j = start; j < end; j++) cur_questions.add(questions.get(j));
				UniformFormat.dumpDocuments(cur_questions, outPath);
			}
		}
	}
	

	public static void generate_ranklist(String indexPath, String inPath, String outPath, boolean allowExactMatch) throws Exception {
		UniformFormat.parallelSearch(indexPath, inPath, outPath, 1000, allowExactMatch);
	}
	
	/**
	 * ranklistPrefixs is a colon-separated list of prefixes. A document is kept only when its id
	 * (the first element) appears among the candidate ids (the third element) of any rank list
	 * read. Kept documents stay in their input order.
	 */
	public static void crop_documents_with_ranklist(String ranklistPrefixs, String documentPath, String outPath) throws Exception{
		String prefixs[] = ranklistPrefixs.split(":");
		List<Triple<String, List<String>, List<String>>> ranklists = new ArrayList<>();
		for (String prefix : prefixs){
			ranklists.addAll(UniformFormat.readRankListByPrefix(prefix, 1000, false));
		}
		List<Triple<String, List<String>, List<String>>> documents = 
				UniformFormat.readDocuments(documentPath);
		Set<String> aids = new TreeSet<>();
		for (Triple<String, List<String>, List<String>> cur_ranklist : ranklists){
			aids.addAll(cur_ranklist.getThird());
		}
		List<Triple<String, List<String>, List<String>>> kept_documents = new ArrayList<>();
		for (Triple<String, List<String>, List<String>> document : documents){
			String aid = document.getFirst();
			if (!aids.contains(aid)) continue;
			kept_documents.add(document);
		}
		UniformFormat.dumpDocuments(kept_documents, outPath);
	}
	
	/**
	 * input_paths is colon-separated. The vocabulary is the union of the words collected from
	 * every path, and it is built before the vectors are loaded. Only vectors for those words are
	 * written to the binary output.
	 */
	public static void crop_word_vec_with_document_collection_and_test_set(
			String wordVecPath, String input_paths, String outPath) throws IOException {
		System.out.print("Collecting vocabulary ... ");
		String paths[] = input_paths.split(":");
		Set<String> vocab = new TreeSet<>();
		for (String inpath : paths)
			vocab.addAll(CropWordVectorsComp6.collectAllWords(inpath));
		System.out.println(vocab.size());
		
		String wordVecType = "word2vec";
		System.out.print("Loading word vector ... ");
		WordVectorAligner wordvec = new WordVectorAligner(wordVecPath, wordVecType);
		System.out.print(wordvec.getWordSize());
		System.out.println(" DONE!");
		
		WordVectorCrop.crop_to_bin_file(wordvec, vocab, outPath);
	}
	
	/**
	 * Passages are written to passagePath first and then read back from that file for indexing, so
	 * the two calls must stay in this order.
	 */
	public static void build_lucene_index(
			int passage_len, String documentPath, String trainPath, String passagePath, String indexPath) throws Exception {
		System.out.println("Build passages ... " + passage_len);
		UniformFormat.build_a_document_collect_for_lucene_index(documentPath, trainPath, passagePath, passage_len);
		List<Triple<String, List<String>, List<String>>> documents = UniformFormat.readDocuments(passagePath);
		UniformFormat.buildLuceneIndex(indexPath, documents);
	}
	
	
	/**
	 * Finds and deletes prefixed files the same way splitIntoTenFolds does, but passes n and
	 * removeAllNegative to the reader and writes all entries to one file in directory-listing
	 * order.
	 */
	public static void merge_ranklist(String ranklistPrefix, int n, boolean removeAllNegative, String outPath) throws IOException {
		String basePath = ranklistPrefix.substring(0, ranklistPrefix.lastIndexOf("/"));
		String prefix = ranklistPrefix.substring(ranklistPrefix.lastIndexOf("/") + 1);
		List<Triple<String, List<String>, List<String>>>
			allRanklist = new ArrayList<>();
		File inDir = new File(basePath);
		String filenames[] = inDir.list();
		for (int i = 0; i < filenames.length; i++){
			if (filenames[i].startsWith(prefix)){
				String inpath = basePath + "/" + filenames[i];
				System.out.println(inpath);
				allRanklist.addAll(UniformFormat.readRankList(inpath, n, removeAllNegative));
				new File(inpath).delete();
			}
		}
		UniformFormat.outputRankList(allRanklist, outPath);
	}
	
	/**
	 * After shuffling, the first size / 2 questions (rounded down) go to dev and the rest to test.
	 * With 7 questions, dev gets 3 and test gets 4.
	 */
	public static void split_validation_to_dev_test(String validation_path, String dev_path, String test_path) throws Exception {
		List<Triple<String, List<String>, List<String>>> validationQuestions = UniformFormat.readDocuments(validation_path);
		int size = validationQuestions.size();
		int half_size = size / 2;
		NumUtils.shuffle(validationQuestions);
		NumUtils.shuffle(validationQuestions);
		NumUtils.shuffle(validationQuestions);
		List<Triple<String, List<String>, List<String>>> devQuestions = new ArrayList<>();
		List<Triple<String, List<String>, List<String>>> testQuestions = new ArrayList<>();
		for (int i =0; i < half_size; i++) {
			Triple<String, List<String>, List<String>> question = validationQuestions.get(i);
			devQuestions.add(question);
		}
		for (int i =half_size; i < size; i++) {
			Triple<String, List<String>, List<String>> question = validationQuestions.get(i);
			testQuestions.add(question);
		}
		UniformFormat.dumpDocuments(devQuestions, dev_path);
		UniformFormat.dumpDocuments(testQuestions, test_path);
	}
	
	/**
	 * Technotes are read with Competition6IOUtils rather than the uniform reader, then split into
	 * consecutive "_i" chunks the same way split_train_set does.
	 */
	public static void split_technotes(String documentPath, int numFold, String outPrefix) throws Exception {
		List<Triple<String, List<String>, List<String>>> allTechnotes = Competition6IOUtils.readTechnotes(documentPath);
		int batchSize = NumUtils.upperBound((float)allTechnotes.size() / numFold);
		for (int i = 0; i < numFold; i++){
			int start = i * batchSize;
			if (start < allTechnotes.size()) {
				int end = start + batchSize;
				if (end > allTechnotes.size()) end = allTechnotes.size();
				String outPath = outPrefix + "_" + i;
				List<Triple<String, List<String>, List<String>>> cur_questions = new ArrayList<>(batchSize);
				for (int j = start; j < end; j++) cur_questions.add(allTechnotes.get(j));
				UniformFormat.dumpDocuments(cur_questions, outPath);
			}
		}
	}
	
	/**
	 * Runs a test-set conversion on fixed paths; main never calls it.
	 */
	public static void main1(String[] args) throws Exception {
		String inpath = 
				"/5mb/e/qaRanker01/competition6/data_6_5/original/w4s_6.5_public_test.tab";
		String outpath = 
				"/5mb/e/qaRanker01/competition6/data_6_5/original/w4s_6.5_public_test.tab.test";
		boolean istrain = false;
		transform_tsv_to_xml(inpath, outpath, istrain);
		System.out.println("DONE!");
	}
	
	/**
	 * args[0] selects the step. An unrecognised mode matches no branch and does nothing. Argument
	 * counts differ per mode and are not checked.
	 */
	public static void main(String[] args) throws Exception {
		String mode = args[0];
		if (mode.equals("tsv2xml")){
			String inpath = args[1];
			String outpath = args[2];
			String isTrain = args[3];
			boolean istrain = true;
			// Only "false" in any case turns this off; every other value, including typos, means
			// true.
			if (isTrain.toLowerCase().equals("false")) istrain = false;
			transform_tsv_to_xml(inpath, outpath, istrain);
		} else if (mode.equals("tokenize")){
			String inpath = args[1];
			String outpath = args[2];
			further_tokenize(inpath, outpath);
		} else if (mode.equals("ir")){
			String indexPath = args[1];
			String inPath = args[2];
			String outPath = args[3];
			String allowExactMatch_String = args[4];
			boolean allowExactMatch = true;
			if (allowExactMatch_String.toLowerCase().equals("false")) allowExactMatch = false;
			generate_ranklist(indexPath, inPath, outPath, allowExactMatch);
			// Evaluation reads the rank list that the search just wrote to outPath.
			UniformFormat.evaluate(outPath);
		} else if (mode.equals("crop_doc")) {
			String ranklistPrefixs = args[1];
			String documentPath = args[2];
			String outPath = args[3];
			crop_documents_with_ranklist(ranklistPrefixs, documentPath, outPath);
		} else if (mode.equals("crop_word_vec")) {
			String wordVecPath = args[1];
			String input_paths = args[2];
			String outPath = args[3];
			crop_word_vec_with_document_collection_and_test_set(wordVecPath, input_paths, outPath);
		} else if (mode.equals("build_lucene_index")){
			int passage_len = Integer.valueOf(args[1]);
			String documentPath = args[2];
			String trainPath = args[3];
			String passagePath = args[4];
			String indexPath = args[5];
			build_lucene_index(passage_len, documentPath, trainPath, passagePath, indexPath);
		} else if (mode.equals("build_lucene_index2")){
			String passagePath = args[1];
			String indexPath = args[2];
			
			List<Triple<String, List<String>, List<String>>> documents = 
					UniformFormat.readDocuments(passagePath);
			UniformFormat.buildLuceneIndex(indexPath, documents);
		} else if (mode.equals("split_train_file")){
			int numFold = Integer.valueOf(args[1]);
			String inpath = args[2];
			String outPrefix = args[3];
			split_train_set(inpath, numFold, outPrefix);
		} else if (mode.equals("merge_rank_list")) {
			String ranklistPrefix = args[1];
			int n = Integer.valueOf(args[2]);
			// Unlike the flags parsed above, Boolean.valueOf is true only for "true" in any case,
			// so any other value means false here.
			boolean removeAllNegative = Boolean.valueOf(args[3]);
			String outPath = args[4];
			merge_ranklist(ranklistPrefix, n, removeAllNegative, outPath);
		} else if (mode.equals("split_validation_to_test_dev")){
			String validation_path = args[1];
			String dev_path = args[2];
			String test_path = args[3];
			split_validation_to_dev_test(validation_path, dev_path, test_path);
		} else if (mode.equals("split_technotes")){
			String documentPath = args[1];
			int numFold = Integer.valueOf(args[2]);
			String outPrefix = args[3];
			split_technotes(documentPath, numFold, outPrefix);
		}
	}

}
