/*
 * Command-line driver for a question-answering pipeline that turns question files into document,
 * passage and chunk rank lists and feature files, plus helper modes for building an index, scaling
 * features and cropping word vectors. An instance holds three shared resources: an IDF table, an
 * ignore-word set and a word-vector aligner. The load methods fill these, and the feature and
 * passage steps read them, so loading must come first. Static pipeline methods create their own
 * instance, load resources, then chain steps in which each step's output path is the previous path
 * plus a suffix. main parses options into a separate instance and dispatches on the mode string.
 */
package renviza.watson.wea.factoid;

import org.kohsuke.args4j.CmdLineException;
import org.kohsuke.args4j.CmdLineParser;
import org.kohsuke.args4j.Option;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import renviza.datastructure.Pair;
import renviza.datastructure.Triple;
import renviza.util.IOUtils;
import renviza.util.Stopwatch;
import renviza.watson.WordVectorAligner;
import renviza.watson.knn.UniformFormat;
import renviza.watson.wea.ScaleValues;
import renviza.watson.wea.common.ExternalResourceReader;
import renviza.watson.wea.common.WordVectorCrop;

public class NNChunkQAMaster {
	/**
	 * Word-to-IDF scores, set by loadIDFTable; null until then and passed as-is to the passage and
	 * feature generators.
	 */
	Map<String, Double> IDFScoreTable;
	/**
	 * Words to ignore, set by loadStopWordList; also handed to the useless-word removal steps.
	 */
	Set<String> ignoreWordsSet;
	/**
	 * Word-vector aligner shared by passage generation, feature extraction and useless-word
	 * removal; it stays null unless one of the loadWordVector overloads runs.
	 */
	WordVectorAligner wordvec;

	/************************************************************************
	 * Functions for different components
	 */
	public void loadIDFTable(String idfPath) throws IOException {
		IDFScoreTable = ExternalResourceReader.readIDFTable(idfPath);
	}

	public void loadStopWordList(String inpath) throws IOException {
		ignoreWordsSet = ExternalResourceReader.readStopWordsSet(inpath);
	}

	public void loadWordVector(String inpath) throws IOException {
		// The single-argument form always reads the vectors in the "word2vec" format.
		this.wordvec = new WordVectorAligner(inpath, "word2vec");
	}

	public void loadWordVector(String inpath, String type) throws IOException {
		this.wordvec = new WordVectorAligner(inpath, type);
	}

	public static void buildLuceneIndex(String indexPath, String fofPath) throws IOException {
		BuildLuceneIndex.buildLuceneIndex(indexPath, fofPath);
	}

	public void generate_document_list(String indexPath, String inPath, String outPath, int num_docs,
			boolean removeNoAnswer) throws Exception {
		// Searches the index for each question in inPath and writes up to num_docs documents per
		// question to outPath.
		SearchWithLuceneIndex.parallelSearch(indexPath, inPath, outPath, num_docs, removeNoAnswer);
	}

	public void generate_passages_list(String questionPath, String ranklistPath, int n_passages, int ndocs,
			String outPath, boolean keepAllCorrect, int passage_len, String indexPath, boolean removeNoAnswer)
			throws Exception {
		// Questions are keyed by id; the false flag is passed through unchanged to the reader.
		Map<String, Pair<String, List<String>>> questions = Evaluater.readQuestionsFromTSV(questionPath, false);
		System.out.println("Number of questions: " + questions.size());

		// Only the first ndocs documents of each rank list are read; keepAllCorrect is forwarded
		// both here and to passage generation.
		List<Triple<String, List<String>, List<String>>> ranklists = UniformFormat.readRankList(ranklistPath, ndocs,
				false, keepAllCorrect);
		System.out.println("Number of ranklist: " + ranklists.size());

		// Passages are scored with the "word_count" score type, fixed here rather than taken from
		// an option.
		String scoreType = "word_count";
		GeneratePassages.parallel_process(questions, ranklists, outPath, n_passages, wordvec, IDFScoreTable,
				ignoreWordsSet, scoreType, keepAllCorrect, passage_len, indexPath, removeNoAnswer);
	}

	public void format_passage_file(String inpath, String outpath) throws IOException {
		PassagesFormater.format_passage_file(inpath, outpath);
	}

	public void generate_distance_vector(String inpath, String outpath) throws IOException {
		GenerateDistanceVector.generateFeatures(inpath, outpath);
	}

	public void remove_useless_words_for_passages(String passagesPath, String outPath) throws IOException {
		// The same fixed 0.4 threshold is used for passages and for chunks.
		double threshold = 0.4;
		AnswerChunkRanker.parallelRemoveUselessWords_passages(passagesPath, outPath, threshold, ignoreWordsSet,
				wordvec);
	}

	public void remove_useless_words_for_chunks(String chunkPath, String outPath) throws IOException {
		double threshold = 0.4;
		AnswerChunkRanker.parallelRemoveUselessWords(chunkPath, outPath, threshold, ignoreWordsSet, wordvec);
	}

	public void extract_chunks_from_abes_xml_file(String prefixs, String outpath, boolean removeNegative, int topK)
			throws IOException {
		// Chunk files are located from the prefixes with the ".chunks" extension; topK and
		// removeNegative are forwarded to limit and filter what is written.
		DataProcessForAbesChunkFiles.generateChunkRanklistWithAbeXmlFile(prefixs, ".chunks", outpath, removeNegative,
				topK);
	}

	public void collect_new_evidence_for_chunks(String questionPath, String chunkPath, String outpath, String indexPath,
			int numChunks) throws IOException {
		// Reuses the shared word vectors, IDF table and ignore words to collect evidence for up to
		// numChunks chunks per question.
		GeneratePassagesForChunks.collectEvidenceForChunks(questionPath, chunkPath, outpath, wordvec, IDFScoreTable,
				ignoreWordsSet, indexPath, numChunks);
	}

	public void integrate_passage_list_into_xml_file(String ranklistPath, String xmlPath, String outPath)
			throws IOException {
		IntegrateRanklistWithXmlFile.integrate(ranklistPath, xmlPath, outPath);
	}

	public void clip_ranklist(String inpath, String outpath, int topK, boolean removeAllNegative) throws IOException {
		AnswerChunkClipper.clip_ranklist(inpath, outpath, topK, removeAllNegative);
	}

	public void generate_binary_features(String inpath, String outpath) throws IOException {
		// Binary and real-value feature extraction both read the three shared resources, so they
		// must be loaded first.
		GenerateBinaryFeatures.generateFeatures(inpath, outpath, wordvec, IDFScoreTable, ignoreWordsSet);
	}

	public void generate_realvalue_features(String inpath, String outpath) throws IOException {
		GenerateRealValueFeatures.generateFeatures(inpath, outpath, wordvec, IDFScoreTable, ignoreWordsSet);
	}

	public static void build_realvalue_scaler(String trainPath, String modelPath) throws IOException {
		// The scaler is fitted on the training file once and saved, so scale_realvalue_features
		// can later apply the same scaling to other files.
		System.out.print("Building scaler ... ");
		ScaleValues scaler = new ScaleValues();
		scaler.collectInformationForScale(trainPath);
		System.out.println(" DONE!");

		System.out.print("Serializing scaler ... ");
		IOUtils.writeObjFile(modelPath, scaler);
		System.out.println(" DONE!");
	}

	public static void scale_realvalue_features(String inPath, String outPath, String scalerModelPath)
			throws IOException, ClassNotFoundException {
		// Reads the scaler back with Java deserialization, which is why ClassNotFoundException can
		// be thrown; the file must hold a ScaleValues object.
		ScaleValues scaler = (ScaleValues) IOUtils.readObjFile(scalerModelPath);
		scaler.scaleOneFile(inPath, outPath);
	}

	/**
	 * Builds the lower-cased vocabulary of a text file: each line is split on tabs, then each
	 * field on runs of whitespace. For example, "Who Wrote\tHamlet play" adds who, wrote, hamlet
	 * and play. Empty lines are skipped, the TreeSet drops duplicates and keeps words sorted, and
	 * a field that begins with whitespace adds an empty string.
	 */
	public static Set<String> collectAllWords(String inpath) throws IOException {
		BufferedReader inFile = IOUtils.build_UTF8_InputStream(inpath);
		Set<String> wordSet = new TreeSet<String>();
		String line = "";
		while ((line = inFile.readLine()) != null) {
			if (line.isEmpty())
				continue;
			String[] items = line.toLowerCase().split("\t");
			for (String item : items) {
				String[] words = item.split("\\s+");
				for (String word : words) {
					wordSet.add(word);
				}
			}
		}
		inFile.close();
		return wordSet;
	}

	public static void crop_wordvec(String wordVecPath, String files, String outPath) throws IOException {
		System.out.print("Collecting vocabulary ... ");
		Set<String> vocab = new TreeSet<String>();
		// Several input files are given as one colon-separated string; their vocabularies are
		// merged.
		String[] paths = files.split(":");
		for (String filename : paths) {
			vocab.addAll(collectAllWords(filename));
		}
		System.out.println(vocab.size());

		String wordVecType = "word2vec";
		System.out.print("Loading word vector ... ");
		WordVectorAligner wordvec = new WordVectorAligner(wordVecPath, wordVecType);
		System.out.print(wordvec.getWordSize());
		System.out.println(" DONE!");
		// Writes only the vectors for words in the collected vocabulary to outPath as a binary
		// file.
		WordVectorCrop.crop_to_bin_file(wordvec, vocab, outPath);
	}

	/**
	 * Returns a fixed three-element list; nothing in this class calls it.
	 */
	public List<String> testArray() {
		List<String> abc = new ArrayList<String>();
		abc.add("aaa");
		abc.add("bbb");
		abc.add("ccc");
		return abc;
	}

	public List<Double> testDoubleArray() {
		List<Double> abc = new ArrayList<Double>();
		abc.add(1.0);
		abc.add(2.0);
		abc.add(3.0);
		return abc;
	}

	/**
	 * Unboxes the Double; a null argument throws NullPointerException.
	 */
	public static double covertDouble(Double value) {
		return (double) value;
	}

	/************************************************************************
	 * End of functions for different components
	 */

	/************************************************************************
	 * Functions for complete process
	 */
	public static void generate_passage_ranklist_component(String questionPaths, String outDir, String idfPath,
			String stopWordsPath, String wordvecPath, String indexPath, boolean removeNoAnswer, boolean keepAllCorrect,
			int num_docs, int num_passages, int passage_len) throws Exception {
		// A fresh instance is used so the loaded resources are not shared with the option holder
		// built in main.
		NNChunkQAMaster nnChunkQA = new NNChunkQAMaster();

		System.out.print("Loading word IDF table ... ");
		nnChunkQA.loadIDFTable(idfPath);
		System.out.println("DONE!");

		System.out.print("Loading ignore words table ... ");
		nnChunkQA.loadStopWordList(stopWordsPath);
		System.out.println("DONE!");

		// Each colon-separated question file is processed in turn with the same loaded resources.
		// For "data/dev.tsv" and outDir "out", the name becomes "dev.tsv", giving out/dev.tsv.docs
		// and out/dev.tsv.docs.passages.
		String[] paths = questionPaths.split(":");
		for (String inpath : paths) {
			String filename = inpath;
			if (inpath.contains("/")) {
				filename = inpath.substring(inpath.lastIndexOf("/") + 1);
			}

			System.out.println("Processing " + inpath + " ....");
			String outPrefix = outDir + "/" + filename;
			String docsPath = outPrefix + ".docs";

			System.out.println("=======step 1: search documents with lucene=======");
			// An existing document list is reused, so deleting the .docs file forces a new Lucene
			// search.
			if (new File(docsPath).exists()) {
				System.out.println("Using provied document lists.");
			} else {
				nnChunkQA.generate_document_list(indexPath, inpath, docsPath, num_docs, removeNoAnswer);
			}
			System.out.println("DONE!");

			System.out.println("=======step 2: generate passages based on document list=======");
			String passagesPath = docsPath + ".passages";
			// No word vector is loaded in this method, so passage generation receives the wordvec
			// field as it stands (null); wordvecPath is accepted but not read here.
			nnChunkQA.generate_passages_list(inpath, docsPath, num_passages, num_docs, passagesPath, keepAllCorrect,
					passage_len, indexPath, removeNoAnswer);
			System.out.println("DONE!");

			// With the flag fixed at true, only steps 1 and 2 run for each question file and the
			// block below is skipped.
			boolean onlyPassage = true;
			if (onlyPassage == false) {
				System.out.println("=======step 4: format the passage list=======");
				String formatPath = passagesPath + ".format";
				nnChunkQA.format_passage_file(passagesPath, formatPath);
				System.out.println("DONE!");
				System.out.println("=======step 5: extract binary features=======");
				String binaryPath = formatPath + ".binary";
				nnChunkQA.generate_binary_features(formatPath, binaryPath);
				System.out.println("DONE!");
				// Each intermediate file is deleted once the next step has written its output.
				IOUtils.removeOneFile(formatPath);

				System.out.println("=======step 6: extract real value features=======");
				String realvaluePath = binaryPath + ".realvalue";
				nnChunkQA.generate_realvalue_features(binaryPath, realvaluePath);
				System.out.println("DONE!");
				IOUtils.removeOneFile(binaryPath);

				System.out.println("=======step 7: remove useless words=======");
				String removeWordsPath = realvaluePath + ".removewords";
				nnChunkQA.remove_useless_words_for_passages(realvaluePath, removeWordsPath);
				System.out.println("DONE!");
				IOUtils.removeOneFile(realvaluePath);

				// The final rank list is merged back into the original question file, written
				// under outPrefix.
				nnChunkQA.integrate_passage_list_into_xml_file(removeWordsPath, inpath,
						outPrefix + ".with_passages_from_simple_passage_ranker");
				System.out.println("DONE!");
			}
		}
	}

	/**
	 * Runs the passage feature steps on an existing passage list at inpath, writing .format,
	 * .binary, .realvalue and .removewords files next to it. Unlike the ranklist component, it
	 * deletes no intermediate file, and the index, document, passage and flag arguments are
	 * accepted but not used.
	 */
	public static void extract_features_for_passage_ranklist(String inpath, String idfPath, String stopWordsPath,
			String wordvecPath, String indexPath, boolean removeNoAnswer, boolean keepAllCorrect, int num_docs,
			int num_passages, int passage_len) throws Exception {
		NNChunkQAMaster nnChunkQA = new NNChunkQAMaster();

		System.out.print("Loading word IDF table ... ");
		nnChunkQA.loadIDFTable(idfPath);
		System.out.println("DONE!");

		System.out.print("Loading ignore words table ... ");
		nnChunkQA.loadStopWordList(stopWordsPath);
		System.out.println("DONE!");

		System.out.print("Loading word vector ... ");
		// The word vector must be loaded here because binary, real-value and word-removal steps
		// all use it.
		nnChunkQA.loadWordVector(wordvecPath);
		System.out.println("DONE!");

		System.out.println("=======step 4: format the passage list=======");
		String formatPath = inpath + ".format";
		nnChunkQA.format_passage_file(inpath, formatPath);
		System.out.println("DONE!");
		System.out.println("=======step 5: extract binary features=======");
		String binaryPath = formatPath + ".binary";
		nnChunkQA.generate_binary_features(formatPath, binaryPath);
		System.out.println("DONE!");

		System.out.println("=======step 6: extract real value features=======");
		String realvaluePath = binaryPath + ".realvalue";
		nnChunkQA.generate_realvalue_features(binaryPath, realvaluePath);
		System.out.println("DONE!");

		System.out.println("=======step 7: remove useless words=======");
		String removeWordsPath = realvaluePath + ".removewords";
		nnChunkQA.remove_useless_words_for_passages(realvaluePath, removeWordsPath);
		System.out.println("DONE!");
	}

	public static void generate_chunk_ranklist_component(String prefix, String outDir, boolean removeNegative,
			int topK_chunks, String idfPath, String stopWordsPath, String wordvecPath) throws Exception {
		NNChunkQAMaster nnChunkQA = new NNChunkQAMaster();

		System.out.print("Loading word IDF table ... ");
		nnChunkQA.loadIDFTable(idfPath);
		System.out.println("DONE!");

		System.out.print("Loading ignore words table ... ");
		nnChunkQA.loadStopWordList(stopWordsPath);
		System.out.println("DONE!");

		System.out.print("Loading word vector ... from " + wordvecPath);
		nnChunkQA.loadWordVector(wordvecPath);
		System.out.println("DONE!");

		// The output name keeps only the part after the last slash of the prefix, so chunk files
		// land in outDir.
		String filename = prefix;
		if (prefix.contains("/")) {
			filename = prefix.substring(prefix.lastIndexOf("/") + 1);
		}
		String outPrefix = outDir + "/" + filename;
		String chunkPath = outPrefix + ".chunks";
		System.out.println("=======step 1: extract chunks from dana's xml file=======");
		nnChunkQA.extract_chunks_from_abes_xml_file(prefix, chunkPath, removeNegative, topK_chunks);
		System.out.println("DONE!");

		System.out.println("=======step 2: extract binary features=======");
		String binaryPath = chunkPath + ".binary";
		nnChunkQA.generate_binary_features(chunkPath, binaryPath);
		System.out.println("DONE!");
		// The chunk file is deleted after feature extraction; the final output is
		// outPrefix.chunks.binary.realvalue.distvec.removewords.
		IOUtils.removeOneFile(chunkPath);

		System.out.println("=======step 3: extract real value features=======");
		String realvaluePath = binaryPath + ".realvalue";
		nnChunkQA.generate_realvalue_features(binaryPath, realvaluePath);
		System.out.println("DONE!");
		IOUtils.removeOneFile(binaryPath);

		System.out.println("=======step 4: extract distance vector features=======");
		String distvecPath = realvaluePath + ".distvec";
		// The distance-vector step reads the real-value file, which is not deleted afterwards,
		// unlike the other intermediates.
		nnChunkQA.generate_distance_vector(realvaluePath, distvecPath);
		System.out.println("DONE!");

		System.out.println("=======step 5: remove useless words=======");
		String removeWordsPath = distvecPath + ".removewords";
		nnChunkQA.remove_useless_words_for_chunks(distvecPath, removeWordsPath);
		System.out.println("DONE!");
		IOUtils.removeOneFile(distvecPath);
	}

	/************************************************************************
	 * End of functions for complete process
	 */

	@Option(name = "-stop")
	String stopWordListPath = "/nls/p/1193/ws/ws/watson/wea_data/common/en.spont";

	/**
	 * Default paths for the ignore-word list, word vectors and IDF table are used when their
	 * options are not given.
	 */
	@Option(name = "-wordvec")
	String wordVecPath = "/nls/p/1172/ws2/qa/wordvec/wordvec.bin";

	@Option(name = "-idf")
	String IDFTablePath = "/nls/p/1193/ws/ws/watson/wea_data/competition4/preprocessed/IDF/combine.idf";

	/**
	 * The only required option; it selects which branch of main runs.
	 */
	@Option(name = "-mode", required = true)
	String mode;

	/**
	 * Question files, colon-separated; the extract_passage_features mode reads this option as its
	 * single input passage file.
	 */
	@Option(name = "-quesiton")
	String questionPaths;

	@Option(name = "-outDir")
	String outDir;

	@Option(name = "-index")
	String indexPath;

	/**
	 * Also used as removeNegative in gen_chunk_ranklist mode.
	 */
	@Option(name = "-removeNoAnswer")
	boolean removeNoAnswer = false;

	@Option(name = "-keepAllCorrect")
	boolean keepAllCorrect = false;

	/**
	 * Integer options left unset stay 0 and are passed on as such.
	 */
	@Option(name = "-num_docs")
	int num_docs;

	@Option(name = "-num_passages")
	int num_passages;

	@Option(name = "-passage_len")
	int passage_len;

	@Option(name = "-prefix")
	String prefix;

	@Option(name = "-num_chunks")
	int num_chunks;

	@Option(name = "-fof")
	String fofPath;

	@Option(name = "-train")
	String trainPath;

	@Option(name = "-scaler")
	String scalerPath;

	/**
	 * Input and output paths for scale_features and crop_word_vec; for crop_word_vec the input may
	 * list several files separated by colons.
	 */
	@Option(name = "-in")
	String inPath;

	@Option(name = "-out")
	String outPath;

	public static void main(String[] args) throws Exception {
		// The instance only carries parsed option values; args4j fills its annotated fields
		// directly.
		NNChunkQAMaster cmdOptions = new NNChunkQAMaster();
		CmdLineParser cmdParser = new CmdLineParser(cmdOptions);
		try {
			cmdParser.parseArgument(args);
		} catch (CmdLineException e) {
			// Any parse failure, including a missing -mode, prints the stack trace and usage and
			// ends the process with exit status -1.
			e.printStackTrace();
			System.out.println("---------------NNChunkQA Master ---------------");
			System.out.println("Usages:");
			cmdParser.printUsage(System.out);
			System.out.println("----------------------------------------------------------------------");
			System.exit(-1);
		}

		// The stopwatch times the whole selected mode, and its report is labelled with the mode
		// name.
		Stopwatch sw = new Stopwatch();
		sw.start();
		// Mode names are matched exactly and case-sensitively; an unknown mode runs no step but
		// still reports the time and prints Finished.
		if (cmdOptions.mode.equals("gen_passage_ranklist")) {
			System.out.println("In gen_passage_ranklist mode");
			generate_passage_ranklist_component(cmdOptions.questionPaths, cmdOptions.outDir, cmdOptions.IDFTablePath,
					cmdOptions.stopWordListPath, cmdOptions.wordVecPath, cmdOptions.indexPath,
					cmdOptions.removeNoAnswer, cmdOptions.keepAllCorrect, cmdOptions.num_docs, cmdOptions.num_passages,
					cmdOptions.passage_len);
		} else if (cmdOptions.mode.equals("gen_chunk_ranklist")) {
			System.out.println("In gen_chunk_ranklist mode");
			generate_chunk_ranklist_component(cmdOptions.prefix, cmdOptions.outDir, cmdOptions.removeNoAnswer,
					cmdOptions.num_chunks, cmdOptions.IDFTablePath, cmdOptions.stopWordListPath, cmdOptions.wordVecPath);
		} else if (cmdOptions.mode.equals("build_lucene_index")) {
			System.out.println("In build_lucene_index mode");
			NNChunkQAMaster.buildLuceneIndex(cmdOptions.indexPath, cmdOptions.fofPath);
		} else if (cmdOptions.mode.equals("build_feature_scaler")) {
			System.out.println("In build_feature_scaler mode");
			NNChunkQAMaster.build_realvalue_scaler(cmdOptions.trainPath, cmdOptions.scalerPath);
		} else if (cmdOptions.mode.equals("scale_features")) {
			System.out.println("In scale_features mode");
			NNChunkQAMaster.scale_realvalue_features(cmdOptions.inPath, cmdOptions.outPath, cmdOptions.scalerPath);
		} else if (cmdOptions.mode.equals("crop_word_vec")) {
			System.out.println("In crop_word_vec mode");
			NNChunkQAMaster.crop_wordvec(cmdOptions.wordVecPath, cmdOptions.inPath, cmdOptions.outPath);
		} else if (cmdOptions.mode.equals("extract_passage_features")) {
			System.out.println("In extract_passage_features mode");
			NNChunkQAMaster.extract_features_for_passage_ranklist(cmdOptions.questionPaths, cmdOptions.IDFTablePath,
					cmdOptions.stopWordListPath, cmdOptions.wordVecPath, cmdOptions.indexPath,
					cmdOptions.removeNoAnswer, cmdOptions.keepAllCorrect, cmdOptions.num_docs, cmdOptions.num_passages,
					cmdOptions.passage_len);
		}
		sw.end();
		sw.output(cmdOptions.mode);
		System.out.println("Finished!");
	}

}
