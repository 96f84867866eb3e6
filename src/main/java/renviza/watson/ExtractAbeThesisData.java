/*
 * Command-line tool that turns line-aligned question, answer, focus and label files into filtered,
 * ranked or annotated question-answer data, one job per -mode value. main parses options with
 * args4j, adds a word list to the shared ignoreWordsSet, then runs one branch. Most branches group
 * answers under their question in a TreeMap, score each candidate, reorder with
 * SortAlgorithm.BubbleSort and write text files. Scores come from scoreQAPair over word weights,
 * from dispersion of bead word alignments, or from WordVectorAligner similarity;
 * rankWithACombinedScore mixes the last two over a grid of weights. readOneQuestionAndTopAnswer
 * parses what rankWithACombinedScore writes, so compareTwoFiles can diff two rankings.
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
import java.util.TreeSet;

import renviza.datastructure.Pair;
import renviza.datastructure.SortAlgorithm;
import renviza.datastructure.Triple;
import renviza.util.IOUtils;

/**
 * Holds the option fields that main fills in through args4j, plus static helpers shared by the
 * modes.
 */
public class ExtractAbeThesisData {

	/**
	 * Question text, one per line; line n of this file, the answer file, the focus file and the
	 * feature file describe the same pair, so they must stay line-aligned.
	 */
	@Option(name = "-q")
	public String questionPath = "/nls/p/1172/ws/qa/ai/data_b/que.data.train";

	public String questionFucusPath = "/nls/p/1172/ws/qa/ai/data_b/foc.data.train";

	@Option(name = "-a")
	public String answerPath = "/nls/p/1172/ws/qa/ai/data_b/ans.data.train";

	/**
	 * Most modes read one label per line, where "1" marks a correct pair; buildDebugFile and
	 * alignWithWordVectorAndDispersion split each line on a tab into score and label, the layout
	 * prepareQAPairs writes.
	 */
	@Option(name = "-f")
	public String featurePath = "/nls/p/1172/ws/qa/ai/data_b/fut.data.train";

	/**
	 * Output path or prefix; several modes append .question, .answer, .feature or
	 * .original_question, and the grid search appends .alpha.penalty.
	 */
	@Option(name = "-o")
	public String outPath = "";

	/**
	 * Lines of "word count", read by buildWordIDFMap or turned into -log probabilities by the
	 * pruning and prepareQAPairs branches.
	 */
	@Option(name = "-wordFreq")
	public String wordFreqPath = "/nls/p/1167/ws/en-us_es-es/01062015/voc/en-us.voc.mergedBase.freq";

	/**
	 * Bead alignment records beginning with "<bead beadid" in most modes; in rankWithDisperstion
	 * it is instead the text written by buildDebugFile.
	 */
	@Option(name = "-wordAlign")
	public String wordAlignPath;

	@Option(name = "-wordvec")
	public String wordVecPath;

	/**
	 * Selects the single branch of main that runs; an unknown value runs none, so only the
	 * ignore-word list is read before DONE! is printed.
	 */
	@Option(name = "-mode")
	public String mode = "";
	
	/**
	 * Also not an option; main reads it for every mode and adds each trimmed line to
	 * ignoreWordsSet, so this file must exist whatever mode is chosen.
	 */
	String funtionalWordPath = "/nls/p/1193/ws/ws/watson/bothPositiveAndNegative/en.spont";
	
	@Option(name = "-in1")
	public String inpath1;

	@Option(name = "-in2")
	public String inpath2;

	/**
	 * Shared static set that starts with two quote tokens and "?"; main adds the word list before
	 * any mode runs, and lookups are made with lower-cased words.
	 */
	public static Set<String> ignoreWordsSet = new HashSet<String>(
			Arrays.asList(new String[] { "''", "``", "?" }));

	/**
	 * Parses args into a fresh instance, loads the ignore words, then runs the branch chosen by
	 * -mode; an IOException from any reader or writer propagates out and ends the run.
	 */
	public static void main(String[] args) throws IOException {

		ExtractAbeThesisData options = new ExtractAbeThesisData();
		CmdLineParser cmdParser = new CmdLineParser(options);
		try {
			// A bad flag prints the usage and exits with status -1 before any data file is opened.
			cmdParser.parseArgument(args);
		} catch (CmdLineException e) {
			System.out
					.println("---------------ExtractAbeThesisData---------------");
			System.out.println("Usages:");
			cmdParser.printUsage(System.out);
			System.out
					.println("----------------------------------------------------------------------");
			System.exit(-1);
		}

		BufferedReader sInFile = IOUtils.build_UTF8_InputStream(options.funtionalWordPath);
		String line1 = "";
		while ((line1 = sInFile.readLine()) != null) {
			ignoreWordsSet.add(line1.trim());
		}
		sInFile.close();
		
		// preparedata: keeps rows labelled "1", drops repeated question-answer pairs, strips focus
		// words from the question and writes question and answer to parallel .question and .answer
		// files.
		if (options.mode.equals("preparedata")) {

			BufferedWriter questionOutFile = IOUtils
					.build_UTF8_OutputStream(options.outPath + ".question");
			BufferedWriter answerOutFile = IOUtils
					.build_UTF8_OutputStream(options.outPath + ".answer");

			BufferedReader questionInFile = IOUtils
					.build_UTF8_InputStream(options.questionPath);
			BufferedReader questionFocusInFile = IOUtils
					.build_UTF8_InputStream(options.questionFucusPath);
			BufferedReader answerInFile = IOUtils
					.build_UTF8_InputStream(options.answerPath);
			BufferedReader featureInFile = IOUtils
					.build_UTF8_InputStream(options.featurePath);

			String line = "";

			Set<String> QAPairs = new TreeSet<String>();

			// The feature file drives the loop and the other three readers advance one line per
			// pass, so all four must have the same line count.
			while ((line = featureInFile.readLine()) != null) {

				String question = questionInFile.readLine();
				String answer = answerInFile.readLine();

				String questionFocus = questionFocusInFile.readLine();
				
				// The focus line is read before this check so the readers stay in step even for
				// rows that are skipped; only a trimmed label of exactly "1" is used.
				if (line.trim().equals("1")) {
					// The key joins question and answer with " - ", so the same answer under two
					// questions is kept twice while an exact repeat is skipped before any output.
					String QAPair = question + " - " + answer;
					if (QAPairs.contains(QAPair)) {
						continue;
					}

					QAPairs.add(QAPair);

					List<String> focuses = Arrays.asList(questionFocus
							.split("\\s+"));

					String[] qWords = question.split("\\s+");

					String outQuestion = "";
					for (String qWord : qWords) {
						// Only the question word is lower-cased, so a focus token with capitals
						// never matches; focus "paris" turns "Where is Paris ?" into "Where is ?".
						if (focuses.contains(qWord.toLowerCase())) {
							continue;
						}

						outQuestion += qWord + " ";
					}

					questionOutFile.write(outQuestion.trim() + "\n");
					answerOutFile.write(answer + "\n");

				}
			}

			questionInFile.close();
			questionFocusInFile.close();
			answerInFile.close();
			featureInFile.close();
			questionOutFile.close();
			answerOutFile.close();
		}

		else if (options.mode.equals("scoring")) {

			{

				// scoring: groups distinct answers under the exact question text, scores each with
				// scoreQAPair over the IDF table, and writes each question block with every
				// candidate prefixed by its score in parentheses.
				System.out.print("Building word IDF table ... ");

				Map<String, Double> word_prob_map = buildWordIDFMap(options.wordFreqPath);

				System.out.println("DONE!");

				System.out
						.println("Reading all the question and answer candidates... ");

				BufferedReader questionInFile = IOUtils
						.build_UTF8_InputStream(options.questionPath);
				BufferedReader answerInFile = IOUtils
						.build_UTF8_InputStream(options.answerPath);

				Map<String, Set<String>> question_answers_map = new TreeMap<String, Set<String>>();

				String line = "";

				// Here the question file drives the loop and the feature file is not read; the
				// TreeSet drops an answer repeated under the same question.
				while ((line = questionInFile.readLine()) != null) {

					String question = line;

					String answer = answerInFile.readLine();

					Set<String> candidates = null;

					if (question_answers_map.containsKey(question)) {
						candidates = question_answers_map.get(question);
					} else {
						candidates = new TreeSet<String>();
					}

					candidates.add(answer);

					question_answers_map.put(question, candidates);

				}

				answerInFile.close();
				questionInFile.close();

				System.out.println("score answer candidates ... ");

				BufferedWriter outFile = IOUtils
						.build_UTF8_OutputStream(options.outPath);

				for (String question : question_answers_map.keySet()) {

					Set<String> candidates = question_answers_map.get(question);

					List<String> cands = new ArrayList<String>(
							candidates.size());

					cands.addAll(candidates);

					List<Double> scores = new ArrayList<Double>(
							candidates.size());

					// The question is lower-cased once here and scoreQAPair lower-cases each
					// answer, so matching ignores case on both sides.
					List<String> qWords = Arrays.asList(question.toLowerCase()
							.split("\\s+"));

					for (String answer : cands) {
						double score = scoreQAPair(qWords, answer,
								word_prob_map);

						scores.add(score);
					}

					// Both lists go to SortAlgorithm.BubbleSort together; the write loop below
					// reads them by the same index, so they must be reordered in step.
					SortAlgorithm.BubbleSort(scores, cands);

					outFile.write("=========== " + question + " ===========\n");

					for (int i = 0; i < cands.size(); i++) {
						outFile.write("(" + scores.get(i) + ") "
								+ cands.get(i) + "\n");
					}

					outFile.write("\n");
				}

				outFile.close();

			}

		}

		else if (options.mode.equals("pruning")) {
			// pruning: weights words by -log relative frequency instead of IDF and keeps at most
			// three answers per question, writing each kept pair to .question and .answer.
			System.out
					.println("Building the probs table for all the words ... ");
			Map<String, Double> word_prob_map = new TreeMap<String, Double>();

			BufferedReader wordFreqInFile = IOUtils
					.build_UTF8_InputStream(options.wordFreqPath);

			String line = "";

			double totalCount = 0;

			// Each line needs a word and a numeric count; the total over all lines must be known
			// before any probability is formed, hence the second pass.
			while ((line = wordFreqInFile.readLine()) != null) {
				String[] terms = line.split("\\s+");
				String word = terms[0];
				Double count = Double.valueOf(terms[1]);
				totalCount += count;

				word_prob_map.put(word, count);
			}

			wordFreqInFile.close();

			for (String word : word_prob_map.keySet()) {
				Double count = word_prob_map.get(word);
				// Weight is -ln(count/total): a word seen 10 times out of 1000 gets -ln(0.01) ≈
				// 4.61, so rarer words weigh more; replacing values during keySet iteration adds
				// no key, so the TreeMap allows it.
				double prob = count / totalCount;
				prob = -1 * Math.log(prob);

				word_prob_map.put(word, prob);
			}

			System.out
					.println("Reading all the question and answer candidates... ");

			BufferedReader questionInFile = IOUtils
					.build_UTF8_InputStream(options.questionPath);
			BufferedReader answerInFile = IOUtils
					.build_UTF8_InputStream(options.answerPath);

			Map<String, Set<String>> question_answers_map = new TreeMap<String, Set<String>>();

			while ((line = questionInFile.readLine()) != null) {

				String question = line;

				String answer = answerInFile.readLine();

				Set<String> candidates = null;

				if (question_answers_map.containsKey(question)) {
					candidates = question_answers_map.get(question);
				} else {
					candidates = new TreeSet<String>();
				}

				candidates.add(answer);

				question_answers_map.put(question, candidates);

			}

			answerInFile.close();
			questionInFile.close();

			System.out.println("score answer candidates ... ");

			BufferedWriter questionOutFile = IOUtils
					.build_UTF8_OutputStream(options.outPath + ".question");
			BufferedWriter answerOutFile = IOUtils
					.build_UTF8_OutputStream(options.outPath + ".answer");

			for (String question : question_answers_map.keySet()) {

				Set<String> candidates = question_answers_map.get(question);

				List<String> cands = new ArrayList<String>(candidates.size());

				cands.addAll(candidates);

				// Questions with three or fewer candidates skip scoring and keep the TreeSet's
				// lexical order, since all of them are written anyway; five candidates are scored
				// and the first three after sorting are kept.
				if (candidates.size() > 3) {
					List<Double> scores = new ArrayList<Double>(
							candidates.size());

					List<String> qWords = Arrays.asList(question.toLowerCase()
							.split("\\s+"));

					for (String answer : cands) {
						double score = scoreQAPair(qWords, answer,
								word_prob_map);

						scores.add(score);
					}

					SortAlgorithm.BubbleSort(scores, cands);
				}

				for (int i = 0; (i < 3 && i < cands.size()); i++) {
					questionOutFile.write(question + "\n");
					answerOutFile.write(cands.get(i) + "\n");
				}
			}

			questionOutFile.close();
			answerOutFile.close();
		}

		else if (options.mode.equals("dispersion")) {

			// dispersion: walks the bead file, takes one feature line per bead, and writes each
			// pair's question, answer, label, dispersion and aligned entries.
			BufferedReader inFile = IOUtils
					.build_UTF8_InputStream(options.wordAlignPath);
			BufferedWriter outFile = IOUtils
					.build_UTF8_OutputStream(options.outPath);

			BufferedReader featureInFile = IOUtils
					.build_UTF8_InputStream(options.featurePath);

			String line = "";
			while ((line = inFile.readLine()) != null) {
				// Only a "<bead beadid" line opens a record; the next two lines are taken as
				// answer then question, each with its first six characters cut off.
				if (!line.startsWith("<bead beadid")) {
					continue;
				}

				String answer = inFile.readLine().substring(6).trim();
				String question = inFile.readLine().substring(6).trim();
				// The feature file advances once per bead, so its n-th line belongs to the n-th
				// bead.
				String feature = featureInFile.readLine().trim();

				while (!(line = inFile.readLine()).equals("<alignment>"));

				// On each alignment line the first field goes to questionAlignments and each
				// comma-separated entry of the second field to questionIDs; an entry is kept only
				// when both are non-zero, so "3 0,5" adds ID 5 with alignment 3.
				List<Double> questionIDs = new ArrayList<Double>();
				List<Double> questionAlignments = new ArrayList<Double>();
				while (!(line = inFile.readLine()).equals("</alignment>")) {
					String terms[] = line.split("\\s+");
					String qIDs[] = terms[1].split(",");
					for (String qID : qIDs) {
						double questionID = Double.valueOf(qID);
						if (questionID == 0) {
							continue;
						} else {
							double questionAlignment = Double
									.valueOf(terms[0]);
							if (questionAlignment == 0) {
								continue;
							} else {
								questionIDs.add(questionID);
								questionAlignments.add(questionAlignment);
							}
						}
					}
				}

				// The pairs are reordered by questionIDs with the false flag, and the loop below
				// compares neighbours in the resulting order.
				SortAlgorithm.BubbleSort(questionIDs, questionAlignments, false);

				double dispersion = 0;
				// Sums (|a_i - a_(i-1)| - 1)^2 over neighbouring alignments: 3, 4, 7 give 0 + 2^2
				// = 4, so contiguous alignments add nothing and fewer than two entries give 0.
				for (int i = 1; i < questionIDs.size(); i++) {
					double positionDiff = Math
							.abs(questionAlignments.get(i)
									- questionAlignments.get(i - 1)) - 1;
					dispersion += positionDiff * positionDiff;
				}

				outFile.write("Question: " + question + "\n");
				outFile.write("Answer: " + answer + "\n");
				outFile.write("Feature: " + feature + "\n");
				outFile.write("Dispersion: " + dispersion + "\n");
				outFile.write("Alignment: ");
				for (int i = 0; i < questionIDs.size(); i++) {
					outFile.write(questionIDs.get(i) + ":"
							+ questionAlignments.get(i) + " ");
				}
				outFile.write("\n");
				outFile.write("\n");
			}

			inFile.close();
			outFile.close();
			featureInFile.close();
		}

		else if (options.mode.equals("positiveAndNegative")) {
			// positiveAndNegative: strips focus words from each question, groups answer-label
			// pairs under the stripped question and writes them as three parallel files in sorted
			// question order.
			System.out.println("reading question and answer patterns ...");

			String question_pattern_path = "/nls/p/1172/ws/qa/km/km_2001.db.que_with_ans";

			BufferedReader qpInFile = IOUtils
					.build_UTF8_InputStream(question_pattern_path);

			String line = "";

			Map<String, String> question_pattern_map = new TreeMap<String, String>();

			while ((line = qpInFile.readLine()) != null) {
				// Text up to and including the last "?" is the question and the rest is the
				// pattern; with no "?", lastIndexOf gives -1, so the question is empty and the
				// whole line is the pattern.
				int position = line.lastIndexOf("?");

				String question = line.substring(0, position + 1).trim();

				String pattern = line.substring(position + 1).trim();

				if (pattern == null) {
					System.out.println(question);
					System.out.println(pattern);
				}

				question_pattern_map.put(question, pattern);
			}

			qpInFile.close();

			System.out
					.println("Reading all the question and answer candidates... ");

			BufferedReader questionInFile = IOUtils
					.build_UTF8_InputStream(options.questionPath);
			BufferedReader answerInFile = IOUtils
					.build_UTF8_InputStream(options.answerPath);
			BufferedReader questionFocusInFile = IOUtils
					.build_UTF8_InputStream(options.questionFucusPath);
			BufferedReader featureInFile = IOUtils
					.build_UTF8_InputStream(options.featurePath);

			Map<String, Set<String>> question_answers_map = new TreeMap<String, Set<String>>();

			// All four readers advance together with the question file driving the loop; labels
			// are not filtered, so both positive and negative rows pass through.
			while ((line = questionInFile.readLine()) != null) {

				String question = line;

				String answer = answerInFile.readLine();

				String questionFocus = questionFocusInFile.readLine();

				String feature = featureInFile.readLine().trim();
				List<String> focuses = Arrays.asList(questionFocus
						.split("\\s+"));

				String[] qWords = question.split("\\s+");

				String outQuestion = "";
				for (String qWord : qWords) {
					if (focuses.contains(qWord.toLowerCase())) {
						continue;
					}

					outQuestion += qWord + " ";
				}

				outQuestion = outQuestion.trim();

				Set<String> candidates = null;

				if (question_answers_map.containsKey(outQuestion)) {
					candidates = question_answers_map.get(outQuestion);
				} else {
					candidates = new TreeSet<String>();
				}

				// Answer and label are tab-joined so one TreeSet holds both; an identical answer
				// with the same label under the same stripped question is stored once, and the tab
				// is split again on output.
				candidates.add(answer + "\t" + feature);

				question_answers_map.put(outQuestion, candidates);

			}

			answerInFile.close();
			questionInFile.close();
			questionFocusInFile.close();
			featureInFile.close();

			System.out.println("outputing ... ");

			BufferedWriter questionOutFile = IOUtils
					.build_UTF8_OutputStream(options.outPath + ".question");
			BufferedWriter answerOutFile = IOUtils
					.build_UTF8_OutputStream(options.outPath + ".answer");

			BufferedWriter featureOutFile = IOUtils
					.build_UTF8_OutputStream(options.outPath + ".feature");

			for (String question : question_answers_map.keySet()) {

				String pattern = question_pattern_map.get(question);

				Set<String> candidates = question_answers_map.get(question);

				for (String answer_feature : candidates) {
					String[] terms = answer_feature.split("\t");

					String answer = terms[0].trim();
					String feature = terms[1].trim();

					questionOutFile.write(question + "\n");
					answerOutFile.write(answer + "\n");
					featureOutFile.write(feature + "\n");

				}

			}

			featureOutFile.close();

			questionOutFile.close();
			answerOutFile.close();

		}

		else if (options.mode.equals("prepareQAPairs")) {
			// prepareQAPairs: strips focus and ignore words, scores each candidate by word overlap
			// with -log frequency weights, and writes the first five sorted candidates only for
			// questions where one of them has a label ending in "1".
			System.out
					.println("Building the probs table for all the words ... ");
			Map<String, Double> word_prob_map = new TreeMap<String, Double>();

			BufferedReader wordFreqInFile = IOUtils
					.build_UTF8_InputStream(options.wordFreqPath);

			String line = "";

			double totalCount = 0;

			while ((line = wordFreqInFile.readLine()) != null) {
				String[] terms = line.split("\\s+");
				String word = terms[0];
				Double count = Double.valueOf(terms[1]);
				totalCount += count;

				word_prob_map.put(word, count);
			}

			wordFreqInFile.close();

			for (String word : word_prob_map.keySet()) {
				Double count = word_prob_map.get(word);
				double prob = count / totalCount;
				prob = -1 * Math.log(prob);

				word_prob_map.put(word, prob);
			}

			System.out
					.println("Reading all the question and answer candidates... ");

			BufferedReader questionInFile = IOUtils
					.build_UTF8_InputStream(options.questionPath);
			BufferedReader questionFocusInFile = IOUtils
					.build_UTF8_InputStream(options.questionFucusPath);
			BufferedReader answerInFile = IOUtils
					.build_UTF8_InputStream(options.answerPath);
			BufferedReader featureInFile = IOUtils
					.build_UTF8_InputStream(options.featurePath);

			Set<String> QAPairs = new TreeSet<String>();

			Map<String, Set<String>> question_answers_map = new TreeMap<String, Set<String>>();

			while ((line = featureInFile.readLine()) != null) {

				String feature = line;

				String question = questionInFile.readLine();

				String answer = answerInFile.readLine();

				String questionFocus = questionFocusInFile.readLine();

				List<String> focuses = Arrays.asList(questionFocus
						.split("\\s+"));

				String[] qWords = question.split("\\s+");

				String outQuestion = "";
				for (String qWord : qWords) {
					if (focuses.contains(qWord.toLowerCase())) {
						continue;
					}

					// Unlike preparedata this also drops ignoreWordsSet tokens, and the question
					// is not trimmed, so map keys and written questions end with a space.
					if (ignoreWordsSet.contains(qWord.toLowerCase())) {
						continue;
					}

					outQuestion += qWord + " ";
				}

				// Duplicates are judged on the stripped question, so two source questions
				// differing only in focus or ignore words share one candidate set.
				String QAPair = outQuestion + " - " + answer;
				if (QAPairs.contains(QAPair)) {
					continue;
				}

				QAPairs.add(QAPair);

				answer = answer + "\t" + feature;

				Set<String> candidates = null;

				if (question_answers_map.containsKey(outQuestion)) {
					candidates = question_answers_map.get(outQuestion);
				} else {
					candidates = new TreeSet<String>();
				}

				candidates.add(answer);

				question_answers_map.put(outQuestion, candidates);
			}

			questionInFile.close();
			questionFocusInFile.close();
			answerInFile.close();
			featureInFile.close();

			System.out.println("score answer candidates ... ");

			BufferedWriter questionOutFile = IOUtils
					.build_UTF8_OutputStream(options.outPath + ".question");
			BufferedWriter answerOutFile = IOUtils
					.build_UTF8_OutputStream(options.outPath + ".answer");
			BufferedWriter featureOutFile = IOUtils
					.build_UTF8_OutputStream(options.outPath + ".feature");

			for (String question : question_answers_map.keySet()) {

				Set<String> candidates = question_answers_map.get(question);

				List<String> cands = new ArrayList<String>(candidates.size());

				cands.addAll(candidates);

				List<Double> scores = new ArrayList<Double>(candidates.size());

				List<String> qWords = Arrays.asList(question.toLowerCase()
						.split("\\s+"));

				for (int i = 0; i < cands.size(); i++) {
					String answer = cands.get(i);
					// Each stored candidate is "answer<TAB>label"; it is rewritten in place as
					// "answer<TAB>score<TAB>label" so the score travels with the candidate through
					// the sort.
					String pureAnswer = answer.split("\t")[0];
					String feature = answer.split("\t")[1];

					double score = scoreQAPair(qWords, pureAnswer, word_prob_map);

					scores.add(score);

					cands.set(i, pureAnswer + "\t" + score + "\t" + feature);
				}

				SortAlgorithm.BubbleSort(scores, cands);

				// Only the first five candidates after sorting are checked; if none ends in "1"
				// the question is left out, so each written group of up to five holds at least one
				// positive.
				boolean containTrue = false;
				for (int i = 0; (i < 5 && i < cands.size()); i++) {
					String answer = cands.get(i);
					if (answer.endsWith("1")) {
						containTrue = true;
						break;
					}
				}

				if (containTrue) {
					for (int i = 0; (i < 5 && i < cands.size()); i++) {

						String answer = cands.get(i);
						String[] terms = answer.split("\t");

						String pureAnswer = terms[0];
						String score = terms[1];
						String label = terms[2];

						questionOutFile.write(question + "\n");
						answerOutFile.write(pureAnswer + "\n");
						// The .feature line is "score<TAB>label", the layout buildDebugFile and
						// alignWithWordVectorAndDispersion split on the tab.
						featureOutFile.write(score + "\t" + label + "\n");
					}
				}

			}

			questionOutFile.close();
			answerOutFile.close();
			featureOutFile.close();
		}

		else if (options.mode.equals("buildDebugFile")) {

			// buildDebugFile: like dispersion, but reads "score<TAB>label" feature lines, copies
			// the raw alignment lines and ends each block with its Dispersion line, the layout
			// rankWithDisperstion parses.
			BufferedReader inFile = IOUtils
					.build_UTF8_InputStream(options.wordAlignPath);
			BufferedWriter outFile = IOUtils
					.build_UTF8_OutputStream(options.outPath);

			BufferedReader featureInFile = IOUtils
					.build_UTF8_InputStream(options.featurePath);

			String line = "";
			while ((line = inFile.readLine()) != null) {
				if (!line.startsWith("<bead beadid")) {
					continue;
				}

				String answer = inFile.readLine().substring(6).trim();
				String question = inFile.readLine().substring(6).trim();
				String feature = featureInFile.readLine().trim();
				String[] terms = feature.split("\t");

				feature = terms[1];
				String idfScore = terms[0];

				outFile.write("Question: " + question + "\n");
				outFile.write("Answer: " + answer + "\n");
				outFile.write("Feature: " + feature + "\n");
				outFile.write("IDF Score: " + idfScore + "\n");

				while (!(line = inFile.readLine()).equals("<alignment>"));

				List<Double> questionIDs = new ArrayList<Double>();
				List<Double> questionAlignments = new ArrayList<Double>();
				outFile.write("<alignment>\n");
				while (!(line = inFile.readLine()).equals("</alignment>")) {

					// lines aligned to the empty word are not written out
					if (!line.endsWith("e_0") && !line.contains("// f_0 <===>")) {
						outFile.write(line + "\n");
					}

					String[] terms2 = line.split("\\s+");
					String qIDs[] = terms2[1].split(",");
					for (String qID : qIDs) {
						double questionID = Double.valueOf(qID);
						if (questionID == 0) {
							continue;
						} else {
							double questionAlignment = Double
									.valueOf(terms2[0]);
							if (questionAlignment == 0) {
								continue;
							} else {
								questionIDs.add(questionID);
								questionAlignments.add(questionAlignment);
							}
						}
					}
				}
				outFile.write("</alignment>\n");

				SortAlgorithm.BubbleSort(questionIDs, questionAlignments, false);

				double dispersion = 0;
				// No absolute value here: alignments 4 then 3 give 3 - 4 - 1 = -2 and add 4, where
				// the dispersion mode adds 0 for that step; forward gaps score the same in both.
				for (int i = 1; i < questionIDs.size(); i++) {
					double positionDiff = (questionAlignments.get(i)
							- questionAlignments.get(i - 1) - 1);
					dispersion += positionDiff * positionDiff;
				}

				outFile.write("Alignment: ");
				for (int i = 0; i < questionIDs.size(); i++) {
					// %.0f prints the double IDs and alignments without decimals, so 5.0:3.0
					// becomes 5:3.
					outFile.write(String.format("%.0f", questionIDs.get(i)) + ":"
							+ String.format("%.0f", questionAlignments.get(i)) + " ");
				}
				outFile.write("\n");
				outFile.write("Dispersion: " + dispersion + "\n");
				outFile.write("\n");
			}

			inFile.close();
			outFile.close();
			featureInFile.close();
		}

		else if (options.mode.equals("rankWithDisperstion")) {
			// rankWithDisperstion: reads blocks written by buildDebugFile, groups them by their
			// "Question: " line, ranks each group by the dispersion on its last line and counts a
			// question as accurate when the first block's label ends in "1".
			System.out.println("Collecting all question and candidates ... ");

			BufferedReader inFile = IOUtils
					.build_UTF8_InputStream(options.wordAlignPath);

			String line = "";

			Map<String, Set<String>> question_candidates_map = new TreeMap<String, Set<String>>();

			int num = 0;

			while ((line = inFile.readLine()) != null) {
				if (!line.startsWith("Question: ")) {
					continue;
				}

				num++;
				if (num % 100 == 0) {
					System.out.print(num + " ");
				}

				String question = line;

				String answer = "";
				// A block runs to the next empty line and keeps its line breaks; equals is called
				// on each line read, so every block, the last included, must end with a blank
				// line, as buildDebugFile writes.
				while (!(line = inFile.readLine()).equals("")) {
					answer += line + "\n";
				}

				Set<String> candidates = null;

				if (question_candidates_map.containsKey(question)) {
					candidates = question_candidates_map.get(question);
				} else {
					candidates = new TreeSet<String>();
				}

				candidates.add(answer);

				question_candidates_map.put(question, candidates);
			}

			System.out.println();
			inFile.close();
			System.out.println("Ranking ... ");

			int total = 0;
			int accurate = 0;

			BufferedWriter outFile = IOUtils
					.build_UTF8_OutputStream(options.outPath);

			for (String question : question_candidates_map.keySet()) {
				total++;

				Set<String> candidates = question_candidates_map.get(question);

				List<String> ans = new ArrayList<String>(candidates.size());

				List<Double> dispersions = new ArrayList<Double>(
						candidates.size());

				for (String answer : candidates) {

					ans.add(answer);

					String[] terms = answer.split("\n");

					// The last line of a block is "Dispersion: x", so the text after ": " is
					// parsed as the ranking key.
					double dispersion = Double.valueOf(terms[terms.length - 1]
							.split(": ")[1]);

					dispersions.add(dispersion);
				}

				SortAlgorithm.BubbleSort(dispersions, ans, false);

				outFile.write("===========\n");
				outFile.write(question + "\n");
				outFile.write("===========\n");

				for (int i = 0; i < ans.size(); i++) {
					// Index 1 is the Feature line because index 0 is the Answer line; the Question
					// line itself is the map key.
					String feature = ans.get(i).split("\n")[1];

					if (i == 0 && feature.endsWith("1")) {
						accurate++;
					}

					outFile.write(ans.get(i) + "\n\n");
				}

				outFile.write("\n");
			}

			outFile.close();

			System.out.println("Total: " + total);
			System.out.println("Accurate: " + accurate);
			// total counts distinct questions; with none, 0 is divided by 0 as floats and NaN is
			// printed.
			System.out.println("Accuarcy: " + (float) accurate / total);

		}

		else if (options.mode.equals("prepareDateForAnnotation")) {

			// prepareDateForAnnotation: picks up to 1000 questions, each with its first answer of
			// at most 40 words whose label is not "0", and writes the original question, the
			// stripped question and the answer to three parallel files.
			System.out
					.println("Reading all the question and answer candidates... ");

			BufferedReader questionInFile = IOUtils
					.build_UTF8_InputStream(options.questionPath);
			BufferedReader questionFocusInFile = IOUtils
					.build_UTF8_InputStream(options.questionFucusPath);
			BufferedReader answerInFile = IOUtils
					.build_UTF8_InputStream(options.answerPath);
			BufferedReader featureInFile = IOUtils
					.build_UTF8_InputStream(options.featurePath);

			BufferedWriter questionOutFile = IOUtils
					.build_UTF8_OutputStream(options.outPath + ".question");
			BufferedWriter originalQuestionOutFile = IOUtils
					.build_UTF8_OutputStream(options.outPath
							+ ".original_question");
			BufferedWriter answerOutFile = IOUtils
					.build_UTF8_OutputStream(options.outPath + ".answer");

			Set<String> seenQuestions = new TreeSet<String>();

			String line = "";
			int num = 0;
			while ((line = featureInFile.readLine()) != null) {

				String feature = line;

				String question = questionInFile.readLine();

				String answer = answerInFile.readLine();

				String questionFocus = questionFocusInFile.readLine();

				int answerWordsNum = answer.split("\\s+").length;
				if (answerWordsNum > 40) {
					continue;
				}

				if (feature.equals("0")) {
					continue;
				}

				// A question is marked seen only after the length and label checks pass, so a
				// later row for the same question can still be chosen when earlier rows were
				// filtered.
				if (seenQuestions.contains(question)) {
					continue;
				}

				seenQuestions.add(question);

				List<String> focuses = Arrays.asList(questionFocus
						.split("\\s+"));

				String[] qWords = question.split("\\s+");

				String outQuestion = "";
				for (String qWord : qWords) {
					if (focuses.contains(qWord.toLowerCase())) {
						continue;
					}

					if (ignoreWordsSet.contains(qWord.toLowerCase())) {
						continue;
					}

					outQuestion += qWord + " ";
				}

				// num counts accepted questions; the 1001st stops the loop before anything is
				// written for it.
				num++;
				if (num > 1000) {
					break;
				}

				originalQuestionOutFile.write(question + "\n");
				// The stripped question is not trimmed, so it keeps a trailing space.
				questionOutFile.write(outQuestion + "\n");
				answerOutFile.write(answer + "\n");
			}

			questionInFile.close();
			questionFocusInFile.close();
			answerInFile.close();
			featureInFile.close();
			questionOutFile.close();
			originalQuestionOutFile.close();
			answerOutFile.close();

		}

		else if (options.mode.equals("alignWithWordVector")) {

			// alignWithWordVector: ranks candidates from readQuestionPairs by IDF-weighted
			// word-vector similarity, writes each ranking with its alignment text, and counts how
			// often the first candidate's label is "1".
			System.out.print("Loading word vector ... ");
			WordVectorAligner wordvec = new WordVectorAligner(
					options.wordVecPath);
			System.out.println("DONE!");
			
			System.out.print("Building word IDF table ... ");
			Map<String, Double> word_prob_map = buildWordIDFMap(options.wordFreqPath);
			System.out.println("DONE!");

			Map<String, List<String>> question_answers_map = readQuestionPairs(
					options.questionPath, options.answerPath,
					options.featurePath);

			BufferedWriter outFile = IOUtils
					.build_UTF8_OutputStream(options.outPath);

			int total = 0;
			int accurate = 0;
			for (String question : question_answers_map.keySet()) {
				total++;

				List<String> candidates = question_answers_map.get(question);

				List<Double> scores = new ArrayList<Double>(candidates.size());

				String[] sentence1 = question.toLowerCase().split("\\s+");

				for (String candidate : candidates) {
					// readQuestionPairs stores "answer<TAB>feature line"; with a feature file of
					// "score<TAB>label" lines, index 0 is the answer and index 2 below is the
					// label.
					String answer = candidate.split("\t")[0];

					String[] sentence2 = answer.toLowerCase().split("\\s+");

					Pair<List<Integer>, List<Double>> pair = wordvec
							.alignSentence(sentence1, sentence2, ignoreWordsSet);

					List<Double> alignedScores = pair.getSecond();

					double similarity = 0;
					
					// Each non-zero score s for question word i adds ln(s) plus that word's IDF,
					// or UNK's weight for words not in the table; s = 0.5 with IDF 6.91 adds about
					// 6.22. The loop indexes sentence1 by i, so alignedScores must not be longer
					// than the question.
					for (int i = 0; i < alignedScores.size(); i++) {
						double s = alignedScores.get(i);

						if (s != 0) {
							
							double wordWeight = 0.0;
							if (word_prob_map.containsKey(sentence1[i])) {
								wordWeight = word_prob_map.get(sentence1[i]);	
							} else {
								wordWeight = word_prob_map.get("UNK");
							}
							similarity += Math.log(s) + wordWeight;
						}
					}

					scores.add(similarity);
				}

				// candidates is the list held in the map, so the sort reorders it in place and
				// keeps it index-matched with scores for the loop below.
				SortAlgorithm.BubbleSort(scores, candidates);

				outFile.write("===========\n");
				outFile.write(question + "\n");
				outFile.write("===========\n");

				for (int i = 0; i < candidates.size(); i++) {
					String candidate = candidates.get(i);

					String answer = candidate.split("\t")[0];
					String feature = candidate.split("\t")[2];

					if (i == 0 && feature.equals("1")) {
						accurate++;
					}

					outFile.write("Answer: " + answer + "\n");
					outFile.write("feature: " + feature + "\n");
					outFile.write("similarity: " + scores.get(i) + "\n");
					// alignTwoSentences gets the question and answer in their original case, while
					// alignSentence above was given lower-cased tokens.
					outFile.write("Alignment: \n"
							+ wordvec
									.alignTwoSentences(question, answer,
											ignoreWordsSet));
					outFile.write("\n");
				}

				outFile.write("\n");
			}

			outFile.close();

			System.out.println("Total: " + total);
			System.out.println("Accurate: " + accurate);
			System.out.println("Accuarcy: " + (float) accurate / total);

		}

		else if (options.mode.equals("alignWithWordVectorAndDispersion")) {
			// alignWithWordVectorAndDispersion: for each bead computes dispersion, a count of
			// unaligned question words and word-vector similarity, stores them tab-joined per
			// question, then runs rankWithACombinedScore over a grid of alpha and penalty values
			// and prints the accuracy table.
			System.out.print("Loading word vector ... ");
			WordVectorAligner wordvec = new WordVectorAligner(
					options.wordVecPath);
			System.out.println("DONE!");
			
			System.out.print("Building word IDF table ... ");
			Map<String, Double> word_prob_map = buildWordIDFMap(options.wordFreqPath);
			System.out.println("DONE!");
			
			BufferedReader inFile = IOUtils
					.build_UTF8_InputStream(options.wordAlignPath);

			BufferedReader featureInFile = IOUtils
					.build_UTF8_InputStream(options.featurePath);

			String line = "";

			Map<String, List<String>> question_answers_map = new TreeMap<String, List<String>>();

			while ((line = inFile.readLine()) != null) {
				if (!line.startsWith("<bead beadid")) {
					continue;
				}

				String answer = inFile.readLine().substring(6).trim();
				String question = inFile.readLine().substring(6).trim();
				String feature = featureInFile.readLine().trim();
				String[] terms = feature.split("\t");

				feature = terms[1];
				String idfScore = terms[0];

				String[] sentence1 = question.toLowerCase().split("\\s+");
				String[] sentence2 = answer.toLowerCase().split("\\s+");

				String alignmentString = "";
				
				while (!(line = inFile.readLine()).equals("<alignment>"));

				List<Double> questionIDs = new ArrayList<Double>();
				List<Double> questionAlignments = new ArrayList<Double>();

				while (!(line = inFile.readLine()).equals("</alignment>")) {
					if (!line.endsWith("e_0") && !line.contains("// f_0 <===>")) {
						alignmentString += line + "\n";
					}
					
					String[] terms2 = line.split("\\s+");
					String qIDs[] = terms2[1].split(",");
					for (String qID : qIDs) {
						double questionID = Double.valueOf(qID);
						if (questionID == 0) {
							continue;
						} else {
							double questionAlignment = Double
									.valueOf(terms2[0]);
							if (questionAlignment == 0) {
								continue;
							} else {
								questionIDs.add(questionID);
								questionAlignments.add(questionAlignment);
							}
						}
					}
				}
				
				SortAlgorithm.BubbleSort(questionIDs, questionAlignments, false);

				double dispersion = 0;
				for (int i = 1; i < questionIDs.size(); i++) {
					double positionDiff = (questionAlignments.get(i)
							- questionAlignments.get(i - 1) - 1);
					dispersion += positionDiff * positionDiff;
				}
				
				// Here the sum of squares is square-rooted, so steps with positionDiff 2 and 1
				// give sqrt(4 + 1) ≈ 2.24 rather than 5.
				dispersion = Math.sqrt(dispersion);
				
				// Question tokens minus kept alignment entries; each kept entry lowers the count
				// by one, even when the same ID appears on several lines.
				int unalignedWords = sentence1.length - questionIDs.size();

				
				Pair<List<Integer>, List<Double>> pair = wordvec
						.alignSentence(sentence1, sentence2, ignoreWordsSet);

				List<Double> alignedScores = pair.getSecond();

				double similarity = 0;
				
				for (int i = 0; i < alignedScores.size(); i++) {
					double s = alignedScores.get(i);

					if (s != 0) {
						
						double wordWeight = 0.0;
						if (word_prob_map.containsKey(sentence1[i])) {
							wordWeight = word_prob_map.get(sentence1[i]);	
						} else {
							wordWeight = word_prob_map.get("UNK");
						}
						
						similarity += Math.log(s) + wordWeight;
					}
				}

				// Fields are answer, label, idf score, dispersion, similarity, unaligned count and
				// alignment text, in the order rankWithACombinedScore reads by index.
				String outString = answer;
				outString += "\t" + feature;
				outString += "\t" + idfScore;
				outString += "\t" + dispersion;
				outString += "\t" + similarity;
				outString += "\t" + unalignedWords;
				outString += "\t" + alignmentString;

				List<String> candidates = null;
				if (question_answers_map.containsKey(question)) {
					candidates = question_answers_map.get(question);
				} else {
					candidates = new ArrayList<String>();
				}

				// A candidate identical in every field, alignment text included, is added once per
				// question; List.contains scans the whole list each time.
				if (candidates.contains(outString)) {
					continue;
				}

				candidates.add(outString);

				question_answers_map.put(question, candidates);

			}

			inFile.close();
			featureInFile.close();

			// 14 alphas times 18 penalties give 252 rankings, each written to
			// outPath.alpha.penalty; alpha 0.5 with penalty 10 and prefix out gives out.0.5.10.0.
			double[] alphas = { 0.0, 0.01, 0.1, 0.2, 0.3, 0.4, 0.5, 0.6, 0.7,
					0.8, 0.9, 0.99, 0.9999, 1.0 };

			double[] penaltys = { 0, 2, 4, 6, 8, 10, 15, 20, 30, 40, 50, 80,
					100, 500, 600, 800, 1000, 2000 };
			
			double[][] accuarcies = new double[penaltys.length][alphas.length];

			for (int i = 0; i < penaltys.length; i++) {

				double penalty = penaltys[i];

				for (int j = 0; j < alphas.length; j++) {

					double alpha = alphas[j];

					System.out.println("Ranking with alpha=" + alpha
							+ " penalty=" + penalty);

					String outPath = options.outPath + "." + alpha + "."
							+ penalty;

					accuarcies[i][j] = rankWithACombinedScore(alpha, penalty,
							outPath, question_answers_map);

				}

			}
			
			// Builds a table with one column per penalty and one row per alpha; each cell is the
			// accuracy percentage returned for that pair.
			String outString = "";
			for (int i = 0; i < penaltys.length; i++) {
				outString += "\t" +penaltys[i];
			}
			outString += "\n";
			for (int j = 0; j < alphas.length; j++) {
				outString += alphas[j];
				for (int i = 0; i < penaltys.length; i++) {
					outString += "\t" + accuarcies[i][j];
				}
				outString += "\n";
			}
			
			
			System.out.println(outString);
		}
		
		else if (options.mode.equals("compareTwoFiles")) {
		
			// compareTwoFiles: reads two rankings written by rankWithACombinedScore in step and
			// writes each question whose top candidate carries a different polar label in the two
			// files, with both top blocks.
			BufferedReader inFile1 = IOUtils
					.build_UTF8_InputStream(options.inpath1);

			BufferedReader inFile2 = IOUtils
					.build_UTF8_InputStream(options.inpath2);

			BufferedWriter outFile = IOUtils
				.build_UTF8_OutputStream(options.outPath);
			
			Triple<String, String, String> t1 = readOneQuestionAndTopAnswer(inFile1);
			Triple<String, String, String> t2 = readOneQuestionAndTopAnswer(inFile2);
			int i = 0;
			// The loop stops when either file runs out, so extra questions in the longer file are
			// ignored.
			while (t1 != null && t2 != null) {
				i++;
				if (i % 10 == 0) {
					System.out.print(" " + i);
				}
				
				// Both files must list the same questions in the same order, as two
				// TreeMap-ordered rankings over one question set do; a mismatch exits with status
				// -1.
				if (!t1.getFirst().equals(t2.getFirst())) {
					System.err.println("Question not match!!");
					System.err.println("t1: " + t1.getFirst());
					System.err.println("t2: " + t2.getFirst());
					System.exit(-1);
				}
				
				if (!t1.getSecond().equals(t2.getSecond())) {
					outFile.write("===========\n");
					outFile.write(t1.getFirst() + "\n");
					outFile.write("===========\n");
					outFile.write(t1.getThird() + "\n");
					outFile.write("\n");
					outFile.write(t2.getThird() + "\n");
					outFile.write("\n");
				}
				
				t1 = readOneQuestionAndTopAnswer(inFile1);
				t2 = readOneQuestionAndTopAnswer(inFile2);
			}
				
			
			System.out.println();
			
			inFile1.close();
			inFile2.close();
			outFile.close();
		}

		System.out.println("DONE!");

	}

	/**
	 * Skips to the next line equal to "===========", reads the question and the first candidate
	 * block in the layout rankWithACombinedScore writes, and returns (question, polar label, block
	 * text), or null at end of input. Later candidates of that question are passed over on the
	 * next call, since none of their lines equals the separator; the Overall header line differs
	 * from it too.
	 */
	public static Triple<String, String, String> readOneQuestionAndTopAnswer(BufferedReader inFile) throws IOException {
	
		Triple<String, String, String> result = null;
		
		String line = "";
		
		while ((line = inFile.readLine()) != null) {
			if ( !line.equals("===========")) {
				continue;
			}
			
			String question = inFile.readLine();
			
			// skip the closing separator line
			inFile.readLine();
			
			String answer = inFile.readLine();
			// These six lines must come in this order: Answer, polar, Overall Score, IDF Score,
			// Dispersion Score, Word Vector Score.
			String polar = inFile.readLine();
			String OverallScore = inFile.readLine();
			String IDFScore = inFile.readLine();
			String Dispersion = inFile.readLine();
			String WordVectorScore = inFile.readLine();
			
			String alignment = "";
			// Collects the Alignments: header and its lines up to the blank line that ends the
			// candidate, or to end of input.
			while ((line = inFile.readLine()) != null && !line.equals("")) {
				alignment += line + "\n";
			}
			
			String outString = answer + "\n"
					+ polar + "\n"
					+ OverallScore + "\n"
					+ IDFScore + "\n"
					+ Dispersion + "\n"
					+ WordVectorScore + "\n"
					+ alignment;
			
			// The label is the text after the first colon, so "polar: 1" yields "1".
			result = new Triple<String, String, String>(question, polar.split(":")[1].trim(), outString);
			
			break;
		}
		
		return result;
	}
	
	/**
	 * Scores each candidate as alpha times similarity plus (1 - alpha) times -(dispersion +
	 * penalty times unaligned words), writes each question's ranking to outPath and returns
	 * accuracy as a percentage. With alpha 0.5, similarity 10, dispersion 2, one unaligned word
	 * and penalty 4 the score is 5 - 3 = 2; alpha 1 ranks by similarity alone, alpha 0 by the
	 * penalised dispersion alone.
	 */
	public static double rankWithACombinedScore(double alpha, double penalty,
			String outPath,
			Map<String, List<String>> question_answers_map) throws IOException {

		BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outPath);

		int total = 0;
		int accurate = 0;
		for (String question : question_answers_map.keySet()) {
			total++;

			List<String> candidates = question_answers_map.get(question);

			List<Double> scores = new ArrayList<Double>(candidates.size());

			for (String candidate : candidates) {
				String[] terms = candidate.split("\t");

				double idfScore = Double.valueOf(terms[2]);
				double dispersion = Double.valueOf(terms[3]);
				double wordVecSimilarity = Double.valueOf(terms[4]);
				int unalignedWords = Integer.valueOf(terms[5]);

				double score = alpha * (wordVecSimilarity) + (1 - alpha)
						* (-1 * (dispersion + unalignedWords * penalty));

				scores.add(score);
			}

			// The sort reorders the caller's candidate lists in place, so each later grid call
			// starts from the order the previous call left.
			SortAlgorithm.BubbleSort(scores, candidates);

			outFile.write("===========\n");
			outFile.write(question + "\n");
			outFile.write("===========\n");

			for (int i = 0; i < candidates.size(); i++) {
				String candidate = candidates.get(i);

				String[] terms = candidate.split("\t");

				String answer = terms[0];
				String polar = terms[1];
				double idfScore = Double.valueOf(terms[2]);
				double dispersion = Double.valueOf(terms[3]);
				double similarity = Double.valueOf(terms[4]);
				String alignmentString = "";
				// When the alignment text is empty the line ends in a tab, split drops the
				// trailing empty string and only six fields remain, so an empty string is printed.
				if (terms.length > 6) {
					alignmentString = terms[6];
				}

				// A question counts as accurate only when its first candidate after sorting has
				// label exactly "1".
				if (i == 0 && polar.equals("1")) {
					accurate++;
				}

				outFile.write("Answer: " + answer + "\n");
				outFile.write("polar: " + polar + "\n");
				outFile.write("Overall Score: " + scores.get(i) + "\n");
				outFile.write("IDF Score: " + idfScore + "\n");
				outFile.write("Dispersion Score: " + dispersion + "\n");
				outFile.write("Word Vector Score: " + similarity + "\n");
				outFile.write("Alignments:\n" + alignmentString);
				outFile.write("\n");
			}

			outFile.write("\n");
		}

		outFile.write("===============Overall==============\n");
		outFile.write("Total: " + total + "\n");
		outFile.write("Accurate: " + accurate + "\n");
		// Percentage: 45 accurate out of 60 gives 75.0; an empty map gives NaN from 0/0.
		double accuracy = (double) accurate / total * 100;
		outFile.write("Accuarcy: " + accuracy + "\n");

		outFile.close();
		
		return accuracy;

	}

	/**
	 * Reads the three line-aligned files, driven by the feature file, skips repeated
	 * question-answer pairs and maps exact question text to its "answer<TAB>feature line" strings
	 * in file order; keys iterate in sorted order.
	 */
	public static Map<String, List<String>> readQuestionPairs(
			String questionPath, String answerPath, String featurePath) throws IOException {

		BufferedReader questionInFile = IOUtils
				.build_UTF8_InputStream(questionPath);
		BufferedReader answerInFile = IOUtils
				.build_UTF8_InputStream(answerPath);
		BufferedReader featureInFile = IOUtils
				.build_UTF8_InputStream(featurePath);

		Set<String> QAPairs = new TreeSet<String>();

		Map<String, List<String>> question_answers_map = new TreeMap<String, List<String>>();

		String line = "";
		while ((line = featureInFile.readLine()) != null) {

			String feature = line;

			String question = questionInFile.readLine();

			String answer = answerInFile.readLine();

			String QAPair = question + " - " + answer;
			if (QAPairs.contains(QAPair)) {
				continue;
			}

			QAPairs.add(QAPair);

			answer = answer + "\t" + feature;

			List<String> candidates = null;

			if (question_answers_map.containsKey(question)) {
				candidates = question_answers_map.get(question);
			} else {
				candidates = new ArrayList<String>();
			}

			candidates.add(answer);

			question_answers_map.put(question, candidates);
		}

		questionInFile.close();
		answerInFile.close();
		featureInFile.close();

		return question_answers_map;
	}

	/**
	 * Adds the weight of each answer token that also occurs in qWords, counting repeats, and 0 for
	 * a matching token missing from the map; qWords must already be lower-case. qWords [what, is,
	 * rna] and answer "RNA is RNA" give 2·w(rna) + w(is), with whatever weights the caller's map
	 * holds.
	 */
	public static double scoreQAPair(List<String> qWords, String answer,
			Map<String, Double> word_prob_map) {

		String[] aWords = answer.toLowerCase().split("\\s+");

		double score = 0;
		for (String aWord : aWords) {
			if (qWords.contains(aWord)) {

				double prob = 0.0;
				if (word_prob_map.containsKey(aWord)) {
					prob = word_prob_map.get(aWord);
				}

				score += prob;
			}
		}

		return score;
	}

	/**
	 * Maps each word to ln(1000000 / count): a count of 1000 gives ln(1000) ≈ 6.91, a count of
	 * 1000000 gives 0 and larger counts go negative. A later line for the same word replaces the
	 * earlier count.
	 */
	public static Map<String, Double> buildWordIDFMap(String wordFreqPath)
			throws IOException {
		Map<String, Double> word_prob_map = new TreeMap<String, Double>();

		// load the word frequence file
		{

			BufferedReader wordFreqInFile = IOUtils
					.build_UTF8_InputStream(wordFreqPath);

			String line = "";

			while ((line = wordFreqInFile.readLine()) != null) {
				String[] terms = line.split("\\s+");
				String word = terms[0];
				Double count = Double.valueOf(terms[1]);

				word_prob_map.put(word, count);
			}

			wordFreqInFile.close();
		}

		int totalDocumentCollection = 1000000;
		double maxIDF = 0.0;

		for (String word : word_prob_map.keySet()) {
			Double count = word_prob_map.get(word);

			// The int is divided by a Double in double arithmetic, so nothing is truncated; a
			// count of 0 gives an infinite IDF, which then also becomes maxIDF.
			double idf = totalDocumentCollection / count;
			idf = Math.log(idf);

			if (idf > maxIDF) {
				maxIDF = idf;
			}

			word_prob_map.put(word, idf);
		}
		
		// UNK gets the largest IDF seen, or 0 when none is positive, so unseen words weigh like
		// the rarest word; a word spelled UNK in the input is overwritten.
		word_prob_map.put("UNK", maxIDF);

		return word_prob_map;
	}

}
