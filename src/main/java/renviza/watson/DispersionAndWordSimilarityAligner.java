/*
 * Ranks candidate answers for each question and reports how often the top pick is marked correct,
 * plus MAP and MRR. main parses the flags, adds the words from the -funcWords file to the shared
 * ignore set, and then runs one of three modes. "alignWithWordVector" scores candidates only by
 * word-vector similarity. "parametertune" and "test" first call collectQuestionAnswers, which
 * turns the word-alignment file into tab-separated candidate records. calculateMAP_MRR then
 * scores, ranks and evaluates those records, either once with the -alpha/-beta values or across a
 * grid whose results printMetric lays out as tables.
 */
package renviza.watson;

import org.kohsuke.args4j.CmdLineException;
import org.kohsuke.args4j.CmdLineParser;
import org.kohsuke.args4j.Option;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import renviza.datastructure.Pair;
import renviza.datastructure.SortAlgorithm;
import renviza.datastructure.Triple;
import renviza.util.IOUtils;

public class DispersionAndWordSimilarityAligner {

	/**
	 * Read only by the alignWithWordVector mode, together with the answer and polarity paths.
	 */
	@Option(name = "-q")
	public String questionPath;

	@Option(name = "-a")
	public String answerPath;

	@Option(name = "-p")
	public String polarityPath;

	@Option(name = "-o")
	public String outPath = "";

	/**
	 * Bead-formatted alignment file read by the parametertune and test modes.
	 */
	@Option(name = "-wordAlign")
	public String wordAlignPath;

	@Option(name = "-wordvec")
	public String wordVecPath = "/nls/p/1193/ws/ws/word2vec/data/download/glove.42B.300d.txt.gz";

	/**
	 * Read at startup in every mode, so this file must exist even when its words are not wanted.
	 */
	@Option(name = "-funcWords")
	String funtionalWordPath = "/nls/p/1193/ws/ws/watson/bothPositiveAndNegative/en.spont";

	@Option(name = "-wordFreq")
	public String wordFreqPath = "/nls/p/1167/ws/en-us_es-es/01062015/voc/en-us.voc.mergedBase.freq";

	/**
	 * Any value other than the three handled modes skips all work and only prints DONE.
	 */
	@Option(name = "-mode")
	public String mode = "parametertune";

	/**
	 * Used only in test mode as the weight on word-vector similarity; 1 - alpha weights the
	 * dispersion side.
	 */
	@Option(name = "-alpha")
	public double alpha;

	/**
	 * Used only in test mode, where it is passed to calculateMAP_MRR as the penalty per unaligned
	 * question word.
	 */
	@Option(name = "-beta")
	public double beta;

	/**
	 * Static and mutable: main adds the function words to it, and every alignSentence call in both
	 * scoring paths passes it to the aligner.
	 */
	public static Set<String> ignoreWordsSet = new HashSet<String>(Arrays.asList("''", "``", "?", "how", "that", "been",
	        "who", "what", "why", "where"));

	public static void main(String[] args) throws IOException
	{
		DispersionAndWordSimilarityAligner options = new DispersionAndWordSimilarityAligner();
		CmdLineParser cmdParser = new CmdLineParser(options);

		try {
			cmdParser.parseArgument(args);

		} catch (CmdLineException e) {
			System.out
			        .println("---------------Align question and answer with both Dispersion and word similairty---------------");
			System.out.println("Usages:");
			cmdParser.printUsage(System.out);
			System.out.println("----------------------------------------------------------------------");
			System.exit(-1);
		}

		// Each line is trimmed and lowercased so that it matches the lowercased tokens produced
		// below.
		BufferedReader sInFile = IOUtils.build_UTF8_InputStream(options.funtionalWordPath);
		String line1 = "";
		while ((line1 = sInFile.readLine()) != null) {
			ignoreWordsSet.add(line1.trim().toLowerCase());

		}
		sInFile.close();

		if (options.mode.equals("alignWithWordVector")) {

			System.out.print("Loading word vector ... ");
			WordVectorAligner wordvec = new WordVectorAligner(options.wordVecPath);
			System.out.println("DONE!");

			System.out.print("Building word IDF table ... ");
			Map<String, Double> word_prob_map = ExtractAbeThesisData.buildWordIDFMap(options.wordFreqPath);
			System.out.println("DONE!");

			Map<String, List<String>> question_answers_map = ExtractAbeThesisData.readQuestionPairs(
			        options.questionPath, options.answerPath, options.polarityPath);
			BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(options.outPath);

			int total = 0;
			int accurate = 0;
			for (String question : question_answers_map.keySet()) {
				total++;

				List<String> candidates = question_answers_map.get(question);

				List<Double> scores = new ArrayList<Double>(candidates.size());

				// Question and answer are lowercased and split on whitespace, so token positions
				// here must match the indices the aligner returns.
				String[] sentence1 = question.toLowerCase().split("\\s+");

				for (String candidate : candidates) {
					String answer = candidate.split("\t")[0];

					String[] sentence2 = answer.toLowerCase().split("\\s+");

					Pair<List<Integer>, List<Double>> pair = wordvec.alignSentence(sentence1, sentence2, ignoreWordsSet);
					List<Double> alignedScores = pair.getSecond();

					double similarity = 0;
					// Assumes one score per question token, because index i also selects
					// sentence1[i] for the weight lookup.
					for (int i = 0; i < alignedScores.size(); i++) {
						double s = alignedScores.get(i);
						if (s != 0) {
							double wordWeight = 0;
							if (word_prob_map.containsKey(sentence1[i]))
								wordWeight = word_prob_map.get(sentence1[i]);
							else
								wordWeight = word_prob_map.get("UNK");
							// Adds log-similarity to the token's map weight and skips zero scores,
							// which would give log(0) = -infinity; "UNK" must be in the map or the
							// unboxing fails.
							similarity += Math.log(s) + wordWeight;
						}
					}

					scores.add(similarity);
				}

				// Sorts scores and candidates together so each score stays paired with its
				// candidate; index 0 is then taken as the system's pick.
				SortAlgorithm.BubbleSort(scores, candidates);
				outFile.write("===========\n");
				outFile.write(question + "\n");
				outFile.write("===========\n");
				for (int i = 0; i < candidates.size(); i++) {
					String candidate = candidates.get(i);
					String answer = candidate.split("\t")[0];
					// Field 2 of the pair record holds the correctness label; "1" marks a correct
					// answer.
					String feature = candidate.split("\t")[2];

					if (i == 0 && feature.equals("1"))
						accurate++;

					outFile.write("Answer: " + answer + "\n");
					outFile.write("feature: " + feature + "\n");
					outFile.write("similarity: " + scores.get(i) + "\n");
					outFile.write("Alignment: \n" + wordvec.alignTwoSentences(question, answer, ignoreWordsSet));
					outFile.write("\n");

				}
				outFile.write("\n");
			}
			outFile.close();
			System.out.println("Total: " + total);
			System.out.println("Accurate: " + accurate);
			// Gives NaN when no questions were read, since total is then 0.
			System.out.println("Accuarcy: " + (float) accurate / total);
		} else if (options.mode.equals("parametertune")) {

			System.out.print("Loading word vector ... ");
			WordVectorAligner wordvec = new WordVectorAligner(options.wordVecPath);
			System.out.println("DONE!");

			System.out.print("Building word IDF table ... ");
			Map<String, Double> word_prob_map = ExtractAbeThesisData.buildWordIDFMap(options.wordFreqPath);
			System.out.println("DONE!");

			Map<String, List<String>> question_answers_map = collectQuestionAnswers(options.wordAlignPath,
			        options.polarityPath, wordvec, word_prob_map);

			// Grid of 14 alpha values and 18 penalties, giving 252 full ranking runs that each
			// write their own files.
			double[] alphas = new double[] { 0, 0.01, 0.1, 0.2, 0.3, 0.4, 0.5, 0.6, 0.7, 0.8, 0.9, 0.99, 0.9999, 1 };

			double[] penaltys = new double[] { 0, 2, 4, 6, 8, 10, 15, 20, 30, 40, 50, 80, 100, 500, 600, 800, 1000, 2000 };

			// Indexed [penalty][alpha]; printMetric transposes this so that rows are alphas.
			double[][] accuarcies = new double[penaltys.length][alphas.length];
			double[][] MAPs = new double[penaltys.length][alphas.length];
			double[][] MRRs = new double[penaltys.length][alphas.length];

			for (int i = 0; i < penaltys.length; i++) {
				double penalty = penaltys[i];

				for (int j = 0; j < alphas.length; j++) {
					double alpha = alphas[j];

					System.out.println("Ranking with " + "alpha=" + alpha + " penalty=" + penalty);
					// Example: outPath "run" with alpha 0.5 and penalty 10 writes "run.0.5.10.0"
					// plus its two trec files.
					String outPath = options.outPath + "." + alpha + "." + penalty;
					Triple<Double, Double, Double> result = calculateMAP_MRR(alpha, penalty, outPath, question_answers_map);

					accuarcies[i][j] = result.getFirst();
					MAPs[i][j] = result.getSecond();
					MRRs[i][j] = result.getThird();
				}
			}

			System.out.println("Accuracy");
			System.out.println(printMetric(accuarcies, alphas, penaltys));
			System.out.println("MAP");
			System.out.println(printMetric(MAPs, alphas, penaltys));
			System.out.println("MRR");
			System.out.println(printMetric(MRRs, alphas, penaltys));
		} else if (options.mode.equals("test")) {

			System.out.print("Loading word vector ... ");
			WordVectorAligner wordvec = new WordVectorAligner(options.wordVecPath);
			System.out.println("DONE!");

			System.out.print("Building word IDF table ... ");
			Map<String, Double> word_prob_map = ExtractAbeThesisData.buildWordIDFMap(options.wordFreqPath);
			System.out.println("DONE!");

			Map<String, List<String>> question_answers_map = collectQuestionAnswers(options.wordAlignPath,
			        options.polarityPath, wordvec, word_prob_map);

			// beta fills the penalty argument, so -beta sets the cost per unaligned question word.
			Triple<Double, Double, Double> result = calculateMAP_MRR(options.alpha, options.beta, options.outPath,
			        question_answers_map);

			System.out.println("Accuracy\tMAP\tMRR");
			System.out.println(result.getFirst() + "\t" + result.getSecond() + "\t" + result.getThird());

		}

		System.out.println("DONE!");
	}

	/**
	 * Builds a TreeMap from question text to candidate records. Each record is answer, polarity,
	 * "0.000", dispersion, similarity, unaligned count, aligner text and word-vector text, joined
	 * by tabs. Each bead must be followed by its answer and question lines and an alignment block,
	 * and the polarity file needs one line per bead in the same order; an early end of either file
	 * makes readLine return null and the parsing fails.
	 */
	public static Map<String, List<String>> collectQuestionAnswers(String wordAlignPath, String polarityPath,
	        WordVectorAligner wordvec, Map<String, Double> word_prob_map) throws NumberFormatException, IOException
	{
		BufferedReader inFile = IOUtils.build_UTF8_InputStream(wordAlignPath);
		BufferedReader polarityInFile = IOUtils.build_UTF8_InputStream(polarityPath);
		String line = "";

		Map<String, List<String>> question_answers_map = new TreeMap<String, List<String>>();

		while ((line = inFile.readLine()) != null) {

			// Lines outside beads are skipped until the next "<bead beadid" header.
			if (!line.startsWith("<bead beadid"))
				continue;

			// The answer line comes before the question line, and the first six characters (the
			// line tag) are dropped from each.
			String answer = inFile.readLine().substring(6).trim();
			String question = inFile.readLine().substring(6).trim();
			String polarity = polarityInFile.readLine().trim();

			String[] sentence1 = question.toLowerCase().split("\\s+");
			String[] sentence2 = answer.toLowerCase().split("\\s+");

			String alignmentString = "";
			// Discards every line between the sentences and the alignment block.
			while (!(line = inFile.readLine()).equals("<alignment>"))
				;

			List<Double> questionIDs = new ArrayList<Double>();
			List<Double> questionAlignments = new ArrayList<Double>();

			while (!(line = inFile.readLine()).equals("</alignment>")) {

				// Some alignment contains null alignments
				// 0.00,4,5 <===> // f_0 <===> null
				if (line.endsWith("e_0") || line.contains("// f_0 <===>"))
					;
				else {
					alignmentString += line + "\n";
				}
				// terms[0] holds the position shared by the entry and terms[1] holds the
				// comma-separated question IDs.
				String[] terms = line.split("\\s+");

				String[] qIDs = terms[1].split(",");

				for (String qID : qIDs) {

					double questionID = Double.valueOf(qID);
					// Each entry in a comma list like "4,5" becomes its own entry, sharing the
					// position in terms[0].
					if (questionID == 0)
						continue;

					// A zero position is treated as no alignment, just as a zero question ID is.
					double questionAlignment = Double.valueOf(terms[0]);
					if (questionAlignment == 0)
						continue;

					questionIDs.add(questionID);
					questionAlignments.add(questionAlignment);
				}
			}
			// Order the alignments by question ID
			SortAlgorithm.BubbleSort(questionIDs, questionAlignments, false);

			// Hueristic to calculte dispersion
			double dispersion = 0;

			// Sums the squared gaps between consecutive positions after sorting by question ID;
			// for positions 3,4,7 the gaps are 0 and 2, so dispersion = sqrt(0+4) = 2, while
			// in-order adjacent positions give 0.
			for (int i = 1; i < questionIDs.size(); i++) {
				double positionDiff = questionAlignments.get(i) - questionAlignments.get(i - 1) - 1;
				dispersion += positionDiff * positionDiff;
			}
			dispersion = Math.sqrt(dispersion);

			// Counts alignment entries, not distinct words, so a question word that appears in
			// several entries lowers this further, even below zero.
			int unalignedWords = sentence1.length - questionIDs.size();

			// Same IDF-weighted log-similarity sum as the alignWithWordVector mode, and it also
			// records each aligned word pair for the report.
			Pair<List<Integer>, List<Double>> pair = wordvec.alignSentence(sentence1, sentence2, ignoreWordsSet);
			List<Double> alignedScores = pair.getSecond();
			List<Integer> alignedPositions = pair.getFirst();

			double similarity = 0;

			String wordvecAlignment = "";
			for (int i = 0; i < alignedScores.size(); i++) {
				double s = alignedScores.get(i);
				if (s != 0) {

					int alignedPosition = alignedPositions.get(i);

					double wordWeight = 0;
					String word = sentence1[i];
					if (word_prob_map.containsKey(word))
						wordWeight = word_prob_map.get(word);
					else
						wordWeight = word_prob_map.get("UNK");
					similarity += Math.log(s) + wordWeight;

					wordvecAlignment += sentence1[i] + " <===> " + sentence2[alignedPosition] + " Sim=" + s
					        + " IDFWeight=" + wordWeight + "\n";
				}
			}

			// Field order must match the indices calculateMAP_MRR reads (3 = dispersion, 4 =
			// similarity, 5 = unaligned, 6 and 7 = alignment text).
			String outString = answer;
			outString += "\t" + polarity;
			outString += "\t0.000";
			outString += "\t" + dispersion;
			outString += "\t" + similarity;
			outString += "\t" + unalignedWords;
			// Placeholders keep fields 6 and 7 non-empty, so the later tab split still yields
			// eight fields.
			if (alignmentString.equals(""))
				alignmentString = "No Alignment from aligner";
			outString += "\t" + alignmentString;

			if (wordvecAlignment.equals(""))
				wordvecAlignment = "No Alignment from wordVec Aligner";
			outString += "\t" + wordvecAlignment;

			List<String> candidates = null;
			if (question_answers_map.containsKey(question)) {

				candidates = question_answers_map.get(question);
			} else {
				candidates = new ArrayList<String>();
			}

			// An identical record for the same question is dropped, so repeated beads do not
			// inflate the candidate list.
			if (candidates.contains(outString))
				continue;
			candidates.add(outString);

			// Re-putting an existing list is harmless; the put matters only for a newly created
			// list.
			question_answers_map.put(question, candidates);

		}
		inFile.close();
		polarityInFile.close();
		return question_answers_map;
	}

	/**
	 * Prints a header row of penalties, then one row per alpha with that alpha's metric under each
	 * penalty column.
	 */
	public static String printMetric(double[][] metrics, double alphas[], double[] penaltys)
	{
		String outString = "";
		for (int i = 0; i < penaltys.length; i++)
			outString += "\t" + penaltys[i];
		outString += "\n";

		for (int j = 0; j < alphas.length; j++) {
			outString += alphas[j];

			for (int i = 0; i < penaltys.length; i++) {
				outString += "\t" + metrics[i][j];
			}
			outString += "\n";
		}
		return outString;
	}

	/**
	 * Scores each candidate, ranks each question's list and returns accuracy, MAP and MRR as
	 * percentages. It writes a readable report plus qrels-style gold and run-style system files,
	 * and it sorts the candidate lists inside the map in place.
	 */
	public static Triple<Double, Double, Double> calculateMAP_MRR(double alpha, double penalty, String outPath,
	        Map<String, List<String>> question_answers_map) throws IOException
	{

		BufferedWriter outFile = null;
		if (outPath != null)
			outFile = IOUtils.build_UTF8_OutputStream(outPath);
		// The trec files are always opened from outPath, even when no report file is created.
		BufferedWriter goldForTRECEvalOutFile = IOUtils.build_UTF8_OutputStream(outPath + ".trec.eval.gold");
		BufferedWriter systemForTRECEvalOutFile = IOUtils.build_UTF8_OutputStream(outPath + ".trec.eval.system");

		int total = 0;
		int accurate = 0;
		double MAP = 0;
		double MRR = 0;

		// Questions come in TreeMap key order, so the same map always gets the same QIDs, starting
		// at 0.
		int QID = -1;
		for (String question : question_answers_map.keySet()) {
			++QID;

			total++;
			List<String> candidates = question_answers_map.get(question);
			List<Double> scores = new ArrayList<Double>(candidates.size());

			for (String candidate : candidates) {
				String[] terms = candidate.split("\t");

				Double.valueOf(terms[2]);
				double dispersion = Double.valueOf(terms[3]);
				double wordVecSimilarity = Double.valueOf(terms[4]);
				int unalignedWords = Integer.valueOf(terms[5]);

				// Example: alpha 0.5, similarity -3, dispersion 2, one unaligned word, penalty 4
				// gives 0.5*(-3) - 0.5*(2+1*4) = -4.5.
				double score = alpha * wordVecSimilarity + (1 - alpha) * (-1) * (dispersion + unalignedWords * penalty);
				scores.add(score);
			}

			SortAlgorithm.BubbleSort(scores, candidates);

			int numOfRelevant = 0;
			double AveP = 0;
			int rank = -1;

			for (int i = 0; i < candidates.size(); i++) {

				outFile.write("===========\n");
				outFile.write(question + "\n");
				outFile.write("===========\n");

				String candidate = candidates.get(i);
				String[] terms = candidate.split("\t");

				String answer = terms[0];
				String polar = terms[1].trim();
				Double.valueOf(terms[2]);
				double dispersion = Double.valueOf(terms[3]);
				double similarity = Double.valueOf(terms[4]);
				String alignmentString = "";
				alignmentString = terms[6];
				String wordvecAlignment = terms[7];

				if (i == 0 && polar.equals("1"))
					accurate++;

				if (outFile != null) {
					outFile.write("Answer: " + answer + "\n");
					outFile.write("polar: " + polar + "\n");
					outFile.write("Overall Score: " + scores.get(i) + "\n");
					outFile.write("Dispersion Score: " + dispersion + "\n");
					outFile.write("Word Vector Score: " + similarity + "\n");
					outFile.write("Alignments:\n" + alignmentString);
					outFile.write("Word Vector Alignment:\n" + wordvecAlignment);
					outFile.write("\n");
				}

				// Writing output for trec_eval
				String goldOut = QID + " 0 " + i + " ";
				// Gold line "QID 0 i rel" uses the rank index i as the document ID, and the system
				// line below uses the same index, so the two files stay matched.
				if (polar.equals("1"))
					goldOut += "1";
				else
					goldOut += "0";
				goldForTRECEvalOutFile.write(goldOut + "\n");

				// Fields are query, Q0, document, 1-based rank, score and run tag.
				String systemOut = QID + "\t" + "Q0" + "\t" + i + "\t" + (i + 1) + "\t" + "  " + scores.get(i)
				        + "\t" + "STANDARD";
				systemForTRECEvalOutFile.write(systemOut + "\n");

				// Precision is added at each relevant rank; relevant answers at ranks 1 and 3 give
				// (1/1 + 2/3)/2 ≈ 0.833, and the first relevant rank alone sets the reciprocal
				// rank.
				if (polar.equals("1")) {
					if (rank == -1)
						rank = i + 1;

					numOfRelevant++;

					double pk = (double) numOfRelevant / (i + 1);

					AveP += pk;
				}

			}

			if (outFile != null)
				outFile.write("\n");

			// A question with no relevant candidate adds 0 to MAP and MRR but still counts in
			// total.
			if (numOfRelevant > 0)
				AveP = AveP / numOfRelevant;
			MAP += AveP;
			if (rank != -1)
				MRR += 1.0 / rank;
		}

		// All three metrics are scaled to percentages, and each is NaN when the map is empty.
		double accuracy = (double) accurate / total * 100;
		MAP = MAP / total;
		MAP = MAP * 100;
		MRR = MRR / total;
		MRR = MRR * 100;

		if (outFile != null) {

			outFile.write("===============Overall==============\n");
			outFile.write("Total: " + total + "\n");
			outFile.write("Accurate: " + accurate + "\n");
			outFile.write("Accuarcy: " + accuracy + "\n");
			outFile.write("MAP: " + MAP + "\n");
			outFile.write("MRR: " + MRR + "\n");
			outFile.close();
		}

		goldForTRECEvalOutFile.close();
		systemForTRECEvalOutFile.close();
		return new Triple<Double, Double, Double>(accuracy, MAP, MRR);

	}
}
