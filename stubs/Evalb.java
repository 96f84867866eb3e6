/*
 * Stand-in for the bracket-scoring program evalb that renviza.constituent.eval.Evaluater
 * (evaluateWithEvalb, the -evalb DIR option) runs as  DIR/evalb -p DIR/COLLINS.prm GOLD TEST.
 * stubs/evalb is the executable wrapper; stubs/COLLINS.prm the parameter file.
 *
 * Run:    java stubs/Evalb.java [-p PARAM_FILE] GOLD TEST      (or stubs/evalb ...)
 * GOLD and TEST hold one bracketed tree a line, e.g. (S (NP (DT the) (NN dog)) (VP (VBZ barks)));
 * line i of TEST is scored against line i of GOLD (an empty test line is a skipped sentence).
 * Prints a line per sentence and the "=== Summary ===" block (all sentences, then those up to
 * CUTOFF_LEN words) with labelled bracketing recall, precision, F-measure, complete match,
 * crossing brackets and tagging accuracy.
 * Parameters read: LABELED, CUTOFF_LEN, MAX_ERROR, DELETE_LABEL (pre-terminal: the word is dropped;
 * other: only the bracket), DELETE_LABEL_FOR_LENGTH, EQ_LABEL, EQ_WORD. Function tags (NP-SBJ,
 * NP=2) are cut from labels. Sentences whose words differ are errors and are not scored.
 */

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class Evalb {

	static boolean labeled = true;
	static int cutoffLen = 40;
	static int maxError = 10;
	static Set<String> deleteLabels = new HashSet<>();
	static Set<String> deleteForLength = new HashSet<>();
	static Map<String, String> eqLabel = new HashMap<>();
	static Map<String, String> eqWord = new HashMap<>();

	/** A tree node; a pre-terminal has a word and no children. */
	static class Node {
		String label, word;
		List<Node> children = new ArrayList<>();
	}

	/** The scored form of a sentence: its words, tags and brackets "LABEL start end". */
	static class Sentence {
		List<String> words = new ArrayList<>(), tags = new ArrayList<>();
		List<Boolean> deleted = new ArrayList<>();
		List<int[]> spans = new ArrayList<>();
		List<String> labels = new ArrayList<>();
		int length;
	}

	/** Totals of one summary section. */
	static class Totals {
		int sentences, errors, skips, valid, matched, gold, test, crossing, words, correctTags, complete,
				noCrossing, twoOrLess;
	}

	public static void main(String[] args) throws IOException {
		Locale.setDefault(Locale.ROOT);
		int a = 0;
		if (args.length > 1 && args[0].equals("-p")) {
			readParams(args[1]);
			a = 2;
		}
		if (args.length - a != 2) {
			System.err.println("usage: evalb [-p param_file] gold_file test_file");
			System.exit(1);
		}
		List<String> golds = Files.readAllLines(Paths.get(args[a]), StandardCharsets.UTF_8);
		List<String> tests = Files.readAllLines(Paths.get(args[a + 1]), StandardCharsets.UTF_8);
		golds.removeIf(l -> l.trim().isEmpty());

		Totals all = new Totals(), cut = new Totals();
		System.out.println("  Sent.                        Matched  Bracket   Cross        Correct Tag");
		System.out.println(" ID  Len.  Stat. Recal  Prec.  Bracket gold test Bracket Words  Tags Accracy");
		System.out.println("============================================================================");
		for (int i = 0; i < golds.size(); i++) {
			Sentence gold = sentence(parse(golds.get(i)));
			String testLine = i < tests.size() ? tests.get(i) : "";
			Node testTree = testLine.trim().isEmpty() ? null : parse(testLine);
			boolean small = gold.length <= cutoffLen;
			all.sentences++;
			if (small)
				cut.sentences++;
			if (testTree == null) {
				all.skips++;
				if (small)
					cut.skips++;
				System.out.println(String.format("%4d  %3d    1    0.00   0.00     0      0    0      0      0     0     0.00", i + 1, gold.length));
				continue;
			}
			Sentence test = sentence(testTree);
			String problem = compareWords(gold, test);
			if (problem != null) {
				all.errors++;
				if (small)
					cut.errors++;
				System.err.println(String.format("%d : %s", i + 1, problem));
				System.out.println(String.format("%4d  %3d    2    0.00   0.00     0      0    0      0      0     0     0.00", i + 1, gold.length));
				if (all.errors >= maxError) {
					System.err.println("Too many errors (MAX_ERROR " + maxError + ")");
					System.exit(1);
				}
				continue;
			}
			int[] r = score(gold, test);
			add(all, r);
			if (small)
				add(cut, r);
			System.out.println(String.format("%4d  %3d    0  %6.2f %6.2f  %4d   %4d %4d   %4d   %4d  %4d   %6.2f", i + 1, gold.length,
					pct(r[0], r[1]), pct(r[0], r[2]), r[0], r[1], r[2], r[3], r[4], r[5], pct(r[5], r[4])));
		}
		System.out.println("============================================================================");
		System.out.println(String.format("                %6.2f %6.2f  %4d   %4d %4d   %4d   %4d  %4d   %6.2f", pct(all.matched, all.gold),
				pct(all.matched, all.test), all.matched, all.gold, all.test, all.crossing, all.words, all.correctTags,
				pct(all.correctTags, all.words)));
		System.out.println("=== Summary ===");
		summary("-- All --", all);
		summary("-- len<=" + cutoffLen + " --", cut);
	}

	static void readParams(String path) throws IOException {
		for (String line : Files.readAllLines(Paths.get(path), StandardCharsets.UTF_8)) {
			String[] f = line.trim().split("\\s+");
			if (f[0].startsWith("#") || f.length < 2)
				continue;
			switch (f[0]) {
			case "LABELED": labeled = !f[1].equals("0"); break;
			case "CUTOFF_LEN": cutoffLen = Integer.parseInt(f[1]); break;
			case "MAX_ERROR": maxError = Integer.parseInt(f[1]); break;
			case "DELETE_LABEL": deleteLabels.add(f[1]); break;
			case "DELETE_LABEL_FOR_LENGTH": deleteForLength.add(f[1]); break;
			case "EQ_LABEL": if (f.length > 2) eqLabel.put(f[2], f[1]); break;
			case "EQ_WORD": if (f.length > 2) eqWord.put(f[2], f[1]); break;
			default:
			}
		}
	}

	/** Reads a bracketed tree; an outer bracket without label, as in "( (S ...) )", is kept as a node with label "". */
	static Node parse(String line) {
		List<String> tokens = new ArrayList<>();
		for (String t : line.replace("(", " ( ").replace(")", " ) ").trim().split("\\s+"))
			if (!t.isEmpty())
				tokens.add(t);
		int[] pos = { 0 };
		return tokens.isEmpty() || !tokens.get(0).equals("(") ? null : node(tokens, pos);
	}

	static Node node(List<String> tokens, int[] pos) {
		Node n = new Node();
		pos[0]++;
		n.label = tokens.get(pos[0]).equals("(") ? "" : tokens.get(pos[0]++);
		while (pos[0] < tokens.size() && !tokens.get(pos[0]).equals(")")) {
			if (tokens.get(pos[0]).equals("("))
				n.children.add(node(tokens, pos));
			else
				n.word = tokens.get(pos[0]++);
		}
		pos[0]++;
		return n;
	}

	static Sentence sentence(Node root) {
		Sentence s = new Sentence();
		collect(root, s);
		return s;
	}

	/** Collects words and brackets below n; returns the number of kept words under it. */
	static int collect(Node n, Sentence s) {
		if (n.children.isEmpty()) {
			boolean drop = deleteLabels.contains(n.label);
			s.words.add(n.word == null ? "" : n.word);
			s.tags.add(n.label);
			s.deleted.add(drop);
			if (!deleteForLength.contains(n.label))
				s.length++;
			return drop ? 0 : 1;
		}
		int start = kept(s);
		int size = 0;
		for (Node child : n.children)
			size += collect(child, s);
		String label = normalize(n.label);
		if (size > 0 && !label.isEmpty() && !deleteLabels.contains(n.label) && !deleteLabels.contains(label)) {
			s.spans.add(new int[] { start, start + size });
			s.labels.add(labeled ? label : "");
		}
		return size;
	}

	static int kept(Sentence s) {
		int k = 0;
		for (boolean d : s.deleted)
			if (!d)
				k++;
		return k;
	}

	/** Cuts function tags and indices (NP-SBJ-1, NP=2 give NP) and maps equivalent labels. */
	static String normalize(String label) {
		String l = label;
		int cut = l.length();
		for (int i = 1; i < l.length(); i++)
			if (l.charAt(i) == '-' || l.charAt(i) == '=') {
				cut = i;
				break;
			}
		if (!l.startsWith("-"))
			l = l.substring(0, cut);
		return eqLabel.getOrDefault(l, l);
	}

	static String compareWords(Sentence gold, Sentence test) {
		if (gold.words.size() != test.words.size())
			return "Length unmatch (" + test.words.size() + "|" + gold.words.size() + ")";
		for (int i = 0; i < gold.words.size(); i++) {
			String g = gold.words.get(i), t = test.words.get(i);
			if (!eqWord.getOrDefault(g, g).equals(eqWord.getOrDefault(t, t)))
				return "Words unmatch (" + t + "|" + g + ")";
		}
		return null;
	}

	/** matched, gold, test brackets, crossing, words, correct tags of one sentence. */
	static int[] score(Sentence gold, Sentence test) {
		boolean[] used = new boolean[gold.spans.size()];
		int matched = 0, crossing = 0;
		for (int t = 0; t < test.spans.size(); t++) {
			int[] ts = test.spans.get(t);
			for (int g = 0; g < gold.spans.size(); g++) {
				int[] gs = gold.spans.get(g);
				if (!used[g] && gs[0] == ts[0] && gs[1] == ts[1] && gold.labels.get(g).equals(test.labels.get(t))) {
					used[g] = true;
					matched++;
					break;
				}
			}
			for (int[] gs : gold.spans)
				if ((ts[0] < gs[0] && gs[0] < ts[1] && ts[1] < gs[1]) || (gs[0] < ts[0] && ts[0] < gs[1] && gs[1] < ts[1])) {
					crossing++;
					break;
				}
		}
		int words = 0, tags = 0;
		for (int i = 0; i < gold.words.size(); i++) {
			if (gold.deleted.get(i))
				continue;
			words++;
			if (gold.tags.get(i).equals(test.tags.get(i)))
				tags++;
		}
		return new int[] { matched, gold.spans.size(), test.spans.size(), crossing, words, tags };
	}

	static void add(Totals t, int[] r) {
		t.valid++;
		t.matched += r[0];
		t.gold += r[1];
		t.test += r[2];
		t.crossing += r[3];
		t.words += r[4];
		t.correctTags += r[5];
		if (r[0] == r[1] && r[0] == r[2])
			t.complete++;
		if (r[3] == 0)
			t.noCrossing++;
		if (r[3] <= 2)
			t.twoOrLess++;
	}

	static double pct(int part, int whole) {
		return whole == 0 ? 0.0 : 100.0 * part / whole;
	}

	static void summary(String title, Totals t) {
		double recall = pct(t.matched, t.gold), precision = pct(t.matched, t.test);
		double f = recall + precision == 0 ? 0.0 : 2 * recall * precision / (recall + precision);
		System.out.println();
		System.out.println(title);
		System.out.println(String.format("Number of sentence        = %6d", t.sentences));
		System.out.println(String.format("Number of Error sentence  = %6d", t.errors));
		System.out.println(String.format("Number of Skip  sentence  = %6d", t.skips));
		System.out.println(String.format("Number of Valid sentence  = %6d", t.valid));
		System.out.println(String.format("Bracketing Recall         = %6.2f", recall));
		System.out.println(String.format("Bracketing Precision      = %6.2f", precision));
		System.out.println(String.format("Bracketing FMeasure       = %6.2f", f));
		System.out.println(String.format("Complete match            = %6.2f", pct(t.complete, t.valid)));
		System.out.println(String.format("Average crossing          = %6.2f", t.valid == 0 ? 0.0 : (double) t.crossing / t.valid));
		System.out.println(String.format("No crossing               = %6.2f", pct(t.noCrossing, t.valid)));
		System.out.println(String.format("2 or less crossing        = %6.2f", pct(t.twoOrLess, t.valid)));
		System.out.println(String.format("Tagging accuracy          = %6.2f", pct(t.correctTags, t.words)));
	}
}
