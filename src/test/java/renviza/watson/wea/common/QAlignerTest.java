/*
 * Runs the question ranker, the reranker, the evaluation, the candidate search and the feature
 * readers end to end on tiny generated files in a temporary folder. Helpers write UTF-8 files,
 * turn raw questions plus a generated chain parse into question XML, and build the vector, IDF and
 * stop-word tables that the first two tests share. Each pipeline step is a main call that reads
 * the files the previous step wrote. The last three tests call single methods on in-memory data.
 */
package renviza.watson.wea.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import renviza.datastructure.Pair;
import renviza.util.IOUtils;
import renviza.watson.math.DoubleMatrix;
import renviza.watson.wea.common.sharefile.WEAEval;
import renviza.watson.wea.common.sharefile.WEAReranker;

/**
 * Candidate generation, features and reranking on a small question set: the question ranker
 * (QAligner query modes), the reranker, the evaluation, and the feature files PowellTraining reads.
 */
public class QAlignerTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	String path(String name) {
		return new File(tmp.getRoot(), name).getPath();
	}

	String write(String name, String text) throws Exception {
		// Overwrites any file of that name and returns its path so it can be passed straight on as
		// an argument.
		Files.write(new File(path(name)).toPath(), text.getBytes(StandardCharsets.UTF_8));
		return path(name);
	}

	/** Raw questions "QID domain PAUTID text ..." written as the question XML set, with a chain dependency. */
	String questions(String name, String... items) throws Exception {
		StringBuilder raw = new StringBuilder(), dep = new StringBuilder();
		// Items come in fours: QID, domain, PAUTIDs, text. A count that is not a multiple of four
		// runs past the end of the array.
		for (int i = 0; i < items.length; i += 4) {
			// lineNum counts questions, not items, so the third question, at i = 8, gets lineNum
			// 2.
			String head = "<question lineNum=\"" + i / 4 + "\" QID=\"" + items[i] + "\" domain=\"" + items[i + 1] + "\" PAUTIDs=\"" + items[i + 2] + "\">\n";
			raw.append(head).append(items[i + 3]).append("\n</question>\n");
			String[] words = items[i + 3].split(" ");
			dep.append(head);
			// Each word is tagged NN and points to the next word, and the last word points to -1,
			// so "is caviar salted ?" becomes "is NN 1 caviar NN 2 salted NN 3 ? NN -1".
			for (int w = 0; w < words.length; w++)
				dep.append(words[w]).append(" NN ").append(w < words.length - 1 ? w + 1 : -1).append(' ');
			dep.append("\n</question>\n");
		}
		write(name + ".raw", raw.toString());
		write(name + ".dep", dep.toString());
		// Both files must exist before this read, which pairs each raw question with its parse.
		NewXmlIOUtils2SupportDependency.outputWEAQuestionsToXMLFile(
				NewXmlIOUtils2SupportDependency.readWEAQuestionsFromRawFile(path(name + ".raw"), path(name + ".dep")), path(name + ".xml"));
		return path(name + ".xml");
	}

	void resources() throws Exception {
		// There are three topic groups and one group of function words, and a word's group fixes
		// both its vector and its IDF.
		String[][] groups = {{"caviar", "salty", "salt", "salted", "taste"}, {"bank", "account", "open", "branch", "need"},
				{"sky", "blue", "look", "light", "makes"}, {"why", "is", "so", "does", "of", "how", "can", "i", "a", "what", "do", "to",
				"an", "the", "where", "?"}};
		StringBuilder vec = new StringBuilder(), idf = new StringBuilder();
		for (int g = 0; g < groups.length; g++)
			for (int w = 0; w < groups[g].length; w++) {
				// A vector is a one-hot group code plus 0.1 times the word's position, so salt,
				// third in group 0, gets "salt 1 0 0 0 0.2". Function words get IDF 0.5 and topic
				// words get 5.0.
				vec.append(groups[g][w]).append(g == 0 ? " 1 0 0 0 " : g == 1 ? " 0 1 0 0 " : g == 2 ? " 0 0 1 0 " : " 0 0 0 1 ").append(0.1 * w).append('\n');
				idf.append(groups[g][w]).append('\t').append(g == 3 ? 0.5 : 5.0).append('\n');
			}
		write("vec.txt", vec.toString());
		write("idf.tsv", idf.toString());
		write("stop.txt", "the\nis\na\ndo\ni\n");
		// Train holds two questions per answer id, and dev holds one more question for each of the
		// same ids.
		questions("train", "T1", "usaa", "P1", "why is caviar so salty ?", "T2", "usaa", "P1", "why does caviar taste of salt ?",
				"T3", "usaa", "P2", "how can i open a bank account ?", "T4", "usaa", "P2", "what do i need to open an account ?",
				"T5", "jewel", "P3", "why is the sky blue ?", "T6", "jewel", "P3", "what makes the sky look blue ?");
		questions("dev", "D1", "usaa", "P1", "is caviar salted ?", "D2", "usaa", "P2", "where do i open an account ?",
				"D3", "jewel", "P3", "why does the sky look blue ?");
	}

	@Test
	public void rankerAndRerankerPutASameAnswerQuestionFirst() throws Exception {
		resources();
		// These settings are shared by both modes, and train and test each prepend their own
		// lines.
		String config = "IDFTablePath = " + path("idf.tsv") + "\nstopWordListPath = " + path("stop.txt") + "\nwordVectorPath = " + path("vec.txt")
				+ "\nwordVectorType = glove\ntrainPath = " + path("train.xml") + "\ndevPath = " + path("dev.xml") + "\nmodelPath = " + path("query.model")
				+ "\nfeatureType = forwardword:reverseword:bigram:binarydep\nhiddenSize = 3\niteration = 11\n";
		QAligner.main(new String[] {write("train.cfg", "mode = query-train\n" + config)});
		new File(path("out")).mkdir();
		QAligner.main(new String[] {write("test.cfg", "mode = query-test\ntopK = 3\nbatchSize = 2\noutPrefix = " + path("out/rank") + "\n" + config)});
		// Outputs are numbered under the prefix, and rank.0.txt starts by echoing the first dev
		// question.
		List<String> ranked = IOUtils.readLines(path("out/rank.0.txt"));
		assertEquals("input question: is caviar salted ?", ranked.get(0));
		assertTrue(ranked.get(2), ranked.get(2).startsWith("1\t"));
		assertEquals(100.0, WEAEval.accuracy(QAligner.readRerankList(path("out/rank"), "xml"), 1, false), 1e-9);

		// A single empty file serves every lookup-table option, so each of those tables is read as
		// empty.
		String none = write("empty", "");
		String[] common = {"-idf", path("idf.tsv"), "-wordvec", path("vec.txt"), "-wordvecType", "glove", "-stop", path("stop.txt"),
				"-featureType", "forwardword:reverseword:bigram", "-binaryFeature", "none", "-wordPair", none, "-bigramTable", none,
				"-matchedWord", none, "-matchedBigram", none, "-matchedBinDep", none, "-matchedWordTarget", none,
				"-matchedBigramTarget", none, "-matchedBinDepTarget", none, "-miss", none, "-model", path("rerank.model")};
		// The ranker's two XML outputs become the reranker's train and dev sets, and the model
		// written here feeds the scoring run.
		WEAReranker.main(concat(common, "-mode", "train", "-train", path("out/rank.0.xml"), "-dev", path("out/rank.1.xml"), "-Iter", "11", "-hiddenSize", "2"));
		WEAReranker.main(concat(common, "-mode", "score-onefile", "-in", path("out/rank.0.xml"), "-out", path("rescored.xml")));
		assertEquals(100.0, WEAEval.accuracy(QAligner.readRerankList(path("rescored"), "xml"), 1, false), 1e-9);
	}

	static String[] concat(String[] a, String... b) {
		// copyOf pads the new tail with nulls, which arraycopy then overwrites. For example,
		// {"-a"} plus "x", "y" gives {"-a", "x", "y"}, and a itself is left unchanged.
		String[] all = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, all, a.length, b.length);
		return all;
	}

	@Test
	public void searchCandidatesGetTheFullFeatureVectorThatPowellTrainingReads() throws Exception {
		resources();
		for (String domain : new String[] {"usaa", "jewel", "allstate"}) {
			// The PAU id is P followed by the length of the domain name, so a five-letter domain
			// gives P5. The same file serves as both PAU arguments.
			write(domain + ".pau", "<PAU id=\"P" + domain.length() + "\">\n<PAUTitle>\nwhy is caviar salty ?\n</PAUTitle>\n<PAUContent>\ncaviar is salted .\n</PAUContent>\n</PAU>\n");
			NewXmlIOUtils2SupportDependency.writeSearchCandidatesToXMLFile(NewXmlIOUtils2SupportDependency.constructAnswerCandidatesFromQuestionSetAndPAUSetRawFile(
					path("train.raw"), path("train.dep"), path(domain + ".pau"), path(domain + ".pau"), domain, false), path(domain + ".search.xml"));
		}
		// One empty file is passed for all three alignment options.
		write("align", "");
		GenerateCandidateAndFeaturesWithBigramDependencyRelation.main(new String[] {"-mode", "search4", "-test", path("dev.xml"),
				"-usaaSearch", path("usaa.search.xml"), "-jewelSearch", path("jewel.search.xml"), "-allstateSearch", path("allstate.search.xml"),
				"-out", path("dev.fv"), "-idf", path("idf.tsv"), "-wordvec", path("vec.txt"), "-wordvecType", "glove", "-stop", path("stop.txt"),
				"-srcAlign", path("align"), "-tgtAlign", path("align"), "-align", path("align")});
		// Splitting dev.fv into two folds, using its own name as the prefix, produces the files
		// that readSamples reads with a fold count of 2.
		GenerateCandidateAndFeaturesWithBigramDependencyRelation.main(new String[] {"-mode", "split", "-test", path("dev.fv"), "-fold", "2",
				"-prefix", path("dev.fv")});
		List<List<Pair<List<Double>, String>>> samples = PowellTraining.readSamples(path("dev.fv"), 2);
		assertEquals(3, samples.size());
		for (List<Pair<List<Double>, String>> sample : samples)
			for (Pair<List<Double>, String> candidate : sample)
				// 13 word scores and 6 x 9 dependency and n-gram scores (with the content), less the two ignored
				assertEquals(65, candidate.getFirst().size());
	}

	@Test
	public void convoModelEvalModeScoresTheTestSet() throws Exception {
		// There are two candidates: a positive with [1.0, 0.0] and a negative with [0.0, 1.0]. The
		// question appears twice in a set that is used for train, dev and test.
		String q = "<question><lineNum>0</lineNum><QID>Q</QID><domain>usaa</domain><answerCandidates><candidate><Polarity>1</Polarity>"
				+ "<featureVector>[1.0, 0.0]</featureVector></candidate><candidate><Polarity>0</Polarity><featureVector>[0.0, 1.0]</featureVector></candidate></answerCandidates></question>";
		String set = write("set.xml", "<trainSet>" + q + q + "</trainSet>");
		// The network is one fully connected sigmoid unit over two inputs, trained with binary
		// cross-entropy, and featureSet 0-1 selects both features.
		String[] common = {"-config", write("net.config", "inputType=full\nlayerType=fullconnection fanIn=2 fanOut=1 activationType=sigmoid isAdaGrad=true\nlossType=binarycrossentropy\n"),
				"-model", path("convo.model"), "-featureSet", "0-1", "-trainFold", "-1", "-devFold", "-1", "-testFold", "-1", "-train", set, "-dev", set, "-test", set};
		// -isScale takes no value, and this run writes the model that the eval run reads.
		ConvoModelTookit.main(concat(common, "-mode", "train", "-isScale", "-Iter", "10", "-pretrainIter", "0"));
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			ConvoModelTookit.main(concat(common, "-mode", "eval"));
		} finally {
			System.setOut(out);
		}
		// The leading newline ties the match to the start of a line.
		assertTrue(printed.toString(), printed.toString().contains("\nAccuracy: 100.0"));
	}

	/** A matrix narrower than the first one is scaled over the columns it has. */
	@Test
	public void cnnAlignerScalesAMatrixNarrowerThanTheFirst() {
		// wide is 1 by 3 and narrow is 2 by 2, so narrow lacks the third column.
		DoubleMatrix wide = new DoubleMatrix(new double[][] {{0, 0, 9}}), narrow = new DoubleMatrix(new double[][] {{1, 2}, {4, 0}});
		List<List<Pair<String, DoubleMatrix>>> samples = Arrays.asList(Arrays.asList(new Pair<String, DoubleMatrix>("1", wide)),
				Arrays.asList(new Pair<String, DoubleMatrix>("0", narrow)));
		CNNSentenceAligner aligner = new CNNSentenceAligner();
		// calculateScales must run first. scale then rewrites the matrices in place, turning
		// narrow's 1 at (0, 0) into -0.5 while wide's 9 stays 9.
		aligner.calculateScales(samples);
		aligner.scale(samples);
		assertEquals(-0.5, narrow.get(0, 0), 1e-9);
		assertEquals(9.0, wide.get(0, 2), 1e-9);
	}

	@Test
	public void idListsAndFeatureVectorsParseBothWrittenForms() {
		// Id lists parse from both the bracketed comma form and the space-separated form.
		assertEquals(Arrays.asList("P1", "P2"), WEAQuestion.change2List("[P1, P2]"));
		assertEquals(Arrays.asList("P1", "P2"), WEAQuestion.change2List("P1 P2"));
		// A NaN in a feature vector reads back as 0, and the check uses zero tolerance.
		assertArrayEquals(new double[] {0.5, 0, 2}, WEAAnswerCandidate.change2List("[0.5, NaN, 2.0]"), 0);
	}
}
