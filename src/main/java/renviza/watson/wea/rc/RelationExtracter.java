/*
 * Turns headed constituency parses of questions and passages into tab-separated feature strings
 * built around a target: the question word (or "how" joined with the next word) or a candidate
 * answer node. For each token or preterminal, the encoders record its text, a span distance to the
 * target, a relation string made from head words along the tree path (or dependency-path words),
 * and a dependency path length. Helpers find base NPs and add parent labels and entity types to
 * node labels in place. Two driver routines read factoid questions, build head trees with a
 * head-rule file and write relations or encodings to an output file.
 */
package renviza.watson.wea.rc;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import renviza.constituent.Tree;
import renviza.constituent.TreePathExtracter;
import renviza.constituent.TreeReader;
import renviza.dataprocess.PennAndIBMFromatChange;
import renviza.datastructure.Pair;
import renviza.dependency.DependencyStructure;
import renviza.dependency.Phrase2Dependency;
import renviza.headrule.HeadNode;
import renviza.util.IOUtils;
import renviza.util.StrUtils;
import renviza.watson.wea.factoid.FactoidQuestion;
import renviza.watson.wea.factoid.GenerateNgramMatchingFeatures;

public class RelationExtracter {
	
	/**
	 * Lowercase label prefixes that count as noun phrases; matching is by prefix, so annotated
	 * labels such as "np=ps" still count.
	 */
	public static Set<String> NPLabels = new TreeSet<String>(Arrays.asList("np"));
	
	/**
	 * Expects an already lowercased label, since the prefixes are lowercase and startsWith is
	 * case-sensitive.
	 */
	public static boolean isNPLabel(String label){
		for (String NPLabel : NPLabels){
			if (label.startsWith(NPLabel)){
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Tests only the node's descendants, never the node itself, by collecting sequences from each
	 * child, and returns at the first NP-labelled one.
	 */
	public static boolean hasNPs(Tree<HeadNode> tree) {
		List<Tree<HeadNode>> subtrees = new ArrayList<Tree<HeadNode>>();
		for (Tree<HeadNode> child : tree.getChildren()){
			subtrees.addAll(Tree.toSequence(child, true));
		}
		for (Tree<HeadNode> subtree : subtrees) {
			String curLabel = subtree.getLabel().getLabel().toLowerCase();
			if (isNPLabel(curLabel)){
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Keeps NP nodes with no NP below them (base NPs). If there are none, it falls back to
	 * preterminals tagged nn*, then to jj*, and may still return an empty list.
	 */
	public static List<Tree<HeadNode>> getBaseNPs(Tree<HeadNode> tree){
		List<Tree<HeadNode>> subtrees = Tree.toSequence(tree, true);
		List<Tree<HeadNode>> NPs = new ArrayList<Tree<HeadNode>>();
		for (Tree<HeadNode> subtree : subtrees) {
			String curLabel = subtree.getLabel().getLabel().toLowerCase();
			if (isNPLabel(curLabel) && !hasNPs(subtree)){
				NPs.add(subtree);
			}
		}
		if (NPs.isEmpty()){
			subtrees = tree.getPreTerminals();
			for (Tree<HeadNode> subtree : subtrees) {
				String curLabel = subtree.getLabel().getLabel().toLowerCase();
				if (curLabel.startsWith("nn")){
					NPs.add(subtree);
				}
			}
			if (NPs.isEmpty()){
				for (Tree<HeadNode> subtree : subtrees) {
					String curLabel = subtree.getLabel().getLabel().toLowerCase();
					if (curLabel.startsWith("jj")){
						NPs.add(subtree);
					}
				}
			}
		}
		return NPs;
	}
	
	/**
	 * Pairs each terminal with its tree path from the target. Terminals under the target collapse:
	 * the first is replaced by the target node itself and the rest are skipped. For example, with
	 * target "how many" in "how many people", the output is (target, target-to-target path) and
	 * then (people, its path).
	 */
	public static List<Pair<Tree<HeadNode>, List<Tree<HeadNode>>>> extractRelations(
			Tree<HeadNode> tree, Tree<HeadNode> targetNode){
		List<Tree<HeadNode>> terminals = tree.getTerminals();
		List<Tree<HeadNode>> targetWords = targetNode.getTerminals();
		List<Pair<Tree<HeadNode>, List<Tree<HeadNode>>>> relations =
				new ArrayList<Pair<Tree<HeadNode>, List<Tree<HeadNode>>>>();
		boolean targetProcessed = false;
		for (Tree<HeadNode> node : terminals){
			if (targetWords.contains(node)){
				if (! targetProcessed){
					node = targetNode;
					targetProcessed = true;
				}else{
					continue;
				}
			}
			// Every path starts at targetNode, so outputPathString reads the target's head as the
			// first token.
			List<Tree<HeadNode>> NodePath = TreePathExtracter.getPathBetweenTwoNodes(tree, targetNode, node);
			relations.add(new Pair<Tree<HeadNode>, List<Tree<HeadNode>>>(node, NodePath));
		}
		return relations;
	}
	
	/**
	 * Returns the first terminal found in QuestionAnalyzer.questionWords, indexing terminals and
	 * preterminals in parallel by position. For "how", a following vb*, md* or nn* tag keeps "how"
	 * alone; any other tag, such as jj in "how many", returns the lowest common node of both
	 * words.
	 */
	public static Tree<HeadNode> getQuestionWord(Tree<HeadNode> tree){
		Tree<HeadNode> q = null;
		List<Tree<HeadNode>> words = tree.getTerminals();
		List<Tree<HeadNode>> POSs = tree.getPreTerminals();
		for (int i = 0; i < words.size(); i++){
			String curWord = words.get(i).getLabel().getLabel().toLowerCase();
			if (QuestionAnalyzer.questionWords.contains(curWord)){
				if (curWord.equals("how")){
					String nextWord = "none";
					String nextPOS = "none";
					if (i + 1 < words.size()){
						nextWord = words.get(i + 1).getLabel().getLabel().toLowerCase();
						nextPOS = POSs.get(i + 1).getLabel().getLabel().toLowerCase();
					}
					// If "how" is the last token, q stays unset and the scan moves on to later
					// question words.
					if (i + 1 < words.size()){
						String pos = nextPOS;
						if (pos.startsWith("vb") || pos.startsWith("md") || pos.startsWith("nn")){
							q = words.get(i);
							break;
						}else{
							q = TreePathExtracter.getCommonNode(tree, words.get(i), words.get(i+1));
							break;
						}
					}
				}else{
					q = words.get(i);
					break;
				}
			}
		}
		// With no question word found, the first terminal stands in, so the result is non-null
		// whenever the tree has terminals.
		if (q == null){
			q = words.get(0);
		}
		return q;
	}
	
	/**
	 * Applies the same rules as getQuestionWord but returns token indices. "how did" gives [0],
	 * "how much money" gives [0, 1], and no match gives [0], so the list is never empty.
	 */
	public static List<Integer> getQuestionWordPositions(Tree<HeadNode> tree){
		List<Integer> positions = new ArrayList<Integer>();
		List<Tree<HeadNode>> words = tree.getTerminals();
		List<Tree<HeadNode>> POSs = tree.getPreTerminals();
		
		for (int i = 0; i < words.size(); i++){
			String curWord = words.get(i).getLabel().getLabel().toLowerCase();
			if (QuestionAnalyzer.questionWords.contains(curWord)){
				if (curWord.equals("how")){
					String nextWord = "none";
					String nextPOS = "none";
					if (i + 1 < words.size()){
						nextWord = words.get(i + 1).getLabel().getLabel().toLowerCase();
						nextPOS = POSs.get(i + 1).getLabel().getLabel().toLowerCase();
					}
					if (i + 1 < words.size()){
						String pos = nextPOS;
						if (pos.startsWith("vb") || pos.startsWith("md") || pos.startsWith("nn")){
							positions.add(i);
							break;
						}else{
							positions.add(i);
							positions.add(i+1);
							break;
						}
					}
				}else{
					positions.add(i);
					break;
				}
			}
		}
		if (positions.isEmpty()){
			positions.add(0);
		}
		return positions;
	}

	/**
	 * Joins the terminal words with their class labels stripped, then trims the leading space and
	 * lowercases the result.
	 */
	public static String outputLeavesString(Tree<HeadNode> qNode) {
		String outString = "";
		List<Tree<HeadNode>> leaves = qNode.getTerminals();
		for (Tree<HeadNode> leaf : leaves){
			String curWord = leaf.getLabel().getLabel();
			curWord = StrUtils.removeSIREClassLabel(curWord);
			outString += " " + curWord;
		}
		return outString.trim().toLowerCase();
	}
	
	/**
	 * Builds the relation string from head indices, which index the terminal yield. The first
	 * node's head seeds preToken. Phrasal nodes after it add their head word only when it differs
	 * from the previously added word, and trailing words equal to the last node's head are then
	 * dropped. With first head "what" and phrasal heads what, is, is, capital, words becomes [is,
	 * capital]; if the last head is "capital", the result is "is".
	 */
	public static String outputPathString(List<Tree<HeadNode>> nodePath, Tree<HeadNode> tree){
		List<HeadNode> leaves = tree.getTerminalYield();
		int firstIndex = nodePath.get(0).getLabel().getHead();
		int lastIndex = nodePath.get(nodePath.size()-1).getLabel().getHead();
		String preToken = leaves.get(firstIndex).getLabel();
		preToken = StrUtils.removeSIREClassLabel(preToken);
		String lastToken = leaves.get(lastIndex).getLabel();
		lastToken = StrUtils.removeSIREClassLabel(lastToken);
		List<String> words = new ArrayList<String>();
		for (int i = 1; i < nodePath.size(); i++){
			Tree<HeadNode> node = nodePath.get(i);
			// Leaves and preterminals are skipped, so only phrasal heads contribute words.
			if (node.isLeaf() || node.isPreTerminal());
			else{
				int index = node.getLabel().getHead();
				String curWord = leaves.get(index).getLabel();
				curWord = StrUtils.removeSIREClassLabel(curWord);
				if (! curWord.equals(preToken)){
					preToken = curWord;
					words.add(curWord);
				}
			}
		}
		List<String> newWords = new ArrayList<String>();
		boolean passed = false;
		// Scans backwards; once a word differs from lastToken, every earlier word is kept, even a
		// later repeat of lastToken.
		for (int i = words.size() - 1; i >= 0; i--){
			String curWord = words.get(i);
			if (! curWord.equals(lastToken)){
				passed = true;
			}
			if (passed){
				newWords.add(0, curWord);
			}
		}
		return String.join(" ", newWords);
	}
	
	/**
	 * Returns lowercased words at the question-word positions, so it yields one or two words.
	 */
	public static List<String> getQuestionWords(Tree<HeadNode> tree){
		List<String> questionWords = new ArrayList<String>();
		List<Integer> positions = getQuestionWordPositions(tree);
		List<HeadNode> words = tree.getTerminalYield();
		for (Integer position : positions){
			questionWords.add(words.get(position).getLabel().toLowerCase());
		}
		return questionWords;
	}
	
	/**
	 * Produces four tab-separated fields with one entry per terminal: text, "d-" distance to the
	 * question positions, a relation string from the first question-word terminal (joined by " |||
	 * "), and "rd-" dependency path length plus one. Question-word positions get r_qword and rd-0.
	 */
	public static String encodeQuestion(Tree<HeadNode> tree, DependencyStructure questionDepTree){
		List<Integer> positions = getQuestionWordPositions(tree);
		List<Tree<HeadNode>> words = tree.getTerminals();
		Tree<HeadNode> targetNode = words.get(positions.get(0));
		List<String> texts = new ArrayList<String>();
		List<String> dists = new ArrayList<String>();
		List<String> relations = new ArrayList<String>();
		List<String> rel_dists = new ArrayList<String>();
		// The head index of the first question-word terminal is the dependency endpoint for every
		// other token.
		int head = targetNode.getLabel().getHead();
		for (int i = 0; i < words.size(); i++){
			Tree<HeadNode> word = words.get(i);
			int dist = GenerateNgramMatchingFeatures.distanceTo(i, i, positions);
			
			texts.add(word.getLabel().getLabel());
			dists.add("d-" + dist);
			
			String relationSeq = "";
			String rel_dist = "";
			if (positions.contains(i)){
				relationSeq = "r_qword";
				rel_dist = "rd-0";
			}else {
				List<Tree<HeadNode>> NodePath = TreePathExtracter.getPathBetweenTwoNodes(tree, targetNode, word);
				relationSeq = RelationExtracter.outputPathString(NodePath, tree);
				// An empty relation string becomes r_none so the " ||| " field keeps one entry per
				// token.
				if (relationSeq.isEmpty()){
					relationSeq = "r_none";
				}
				List<String> depPath = questionDepTree.getPathBetween(i, head);
				rel_dist = "rd-" + (depPath.size() + 1);
			}
			relations.add(relationSeq);
			rel_dists.add(rel_dist);
		}
		return (String.join(" ", texts) + "\t" + String.join(" ", dists) 
				+ "\t" + String.join(" ||| ", relations) + "\t" + String.join(" ", rel_dists)).toLowerCase();
	}
	
	/**
	 * Candidate positions run from leftSpan up to rightSpan minus one. Tokens farther than
	 * maxLength are dropped from every field. The candidate span is emitted once as "t_" plus its
	 * label, for example t_np after lowercasing.
	 */
	public static String encodeAnswer(Tree<HeadNode> tree, Tree<HeadNode> candidate, DependencyStructure answerDepTree, int maxLength){
		List<Integer> positions = new ArrayList<Integer>();
		for (int i = candidate.getLabel().getLeftSpan(); i < candidate.getLabel().getRightSpan(); i++){
			positions.add(i);
		}
		List<String> texts = new ArrayList<String>();
		List<String> dists = new ArrayList<String>();
		List<String> relations = new ArrayList<String>();
		List<String> rel_dists = new ArrayList<String>();
		String label = candidate.getLabel().getLabel();
		List<Tree<HeadNode>> words = tree.getTerminals();
		int head = candidate.getLabel().getHead();
		String rel_dist = "";
		
		for (int i = 0; i < words.size(); i++){
			Tree<HeadNode> word = words.get(i);
			int dist = GenerateNgramMatchingFeatures.distanceTo(i, i, positions);
			if (dist <= maxLength){
				String relationSeq = "";
				String curText = "";
				if (positions.contains(i)){
					// the candidate span is collapsed into a single token at its first position
					if (positions.get(0) == i){
						relationSeq = "r_candi";
						curText = "t_" + label;
						rel_dist = "rd-0";
					}else{
						// The remaining candidate tokens add nothing to any field, so the field
						// lengths stay equal.
						continue;
					}
				}else {
					List<Tree<HeadNode>> NodePath = TreePathExtracter.getPathBetweenTwoNodes(tree, candidate, word);
					relationSeq = RelationExtracter.outputPathString(NodePath, tree);
					if (relationSeq.isEmpty()){
						relationSeq = "r_none";
					}
					curText = word.getLabel().getLabel();
					// Path length is measured from token i to the candidate's head index in the
					// dependency structure.
					List<String> depPath = answerDepTree.getPathBetween(i, head);
					rel_dist = "rd-" + (depPath.size() + 1);
				}
				texts.add(curText);
				dists.add("d-" + dist);
				relations.add(relationSeq);
				
				rel_dists.add(rel_dist);
			}
		}
		return (String.join(" ", texts) + "\t" + String.join(" ", dists) + "\t" + String.join(" ||| ", relations) + "\t" + String.join(" ", rel_dists)).toLowerCase();
	}
	
	/**
	 * For each question, strips class labels, converts the parse to Penn format and builds a head
	 * tree. It then writes a block: separator, text, parse, question phrase, and one
	 * "word\t|||\trelation" line per pair. The writer is closed in finally even if reading or
	 * writing fails.
	 */
	public static void extractQuestionRelation(String[] args) throws IOException{
		String headrulepath = "/u/user1/Downloads/headrules.txt";
		Phrase2Dependency transformer = new Phrase2Dependency(headrulepath);
		
		String inpath = "/nls/p/1172/ws2/qa/search/SQuAD/dev-question-list.xml.ents.with_ranked_passages";
		String outpath = "/tmp/user1/abc.txt";
		BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outpath); 
		try {
		
		List<FactoidQuestion> questions = FactoidQuestion.readQuestions(inpath);
		System.out.println(questions.size());
		
		int empty = 0;
		
		for (FactoidQuestion question : questions){
			String questionText = question.getQuestionText();
			String parseTree = question.getParseTree();
			// Class labels are removed before format conversion, so the tree and the written parse
			// carry plain labels.
			parseTree = StrUtils.removeSIREClassLabel(parseTree);
			String UpennTreeString = PennAndIBMFromatChange.change2PennFormat(parseTree);
			Tree<String> tree = TreeReader.parseTreeLine(UpennTreeString);
			Tree<HeadNode> headedTree = transformer.change2HeadTree(tree);
			Tree<HeadNode> qNode = getQuestionWord(headedTree);
			outFile.write("===============\n");
			outFile.write(questionText+"\n");
			outFile.write(parseTree + "\n");
			outFile.write(outputLeavesString(qNode) + "\n");
			List<Pair<Tree<HeadNode>, List<Tree<HeadNode>>>> relations = extractRelations(headedTree, qNode);
			boolean hasRelation = false;
			for (Pair<Tree<HeadNode>, List<Tree<HeadNode>>> relation : relations){
				Tree<HeadNode> targetNode = relation.getFirst();
				List<Tree<HeadNode>> path = relation.getSecond();
				String targetWord = outputLeavesString(targetNode);
				String relationSeq = outputPathString(path, headedTree);
				if (relationSeq.isEmpty()){
					relationSeq = "r_none";
				}
				outFile.write(targetWord + "\t|||\t" + relationSeq + "\n");
				hasRelation = true;
			}
			// Marks questions where extractRelations produced no pairs with a star line and counts
			// them.
			if (! hasRelation){
				empty += 1;
				outFile.write("*********\n");
			}
		}
		
		System.out.println("Number questions without any relations: " + empty);
		} finally {
			outFile.close();
		}
	}
	
	
	/**
	 * Appends "=type" to the label of every node whose span exactly equals an entity span. The
	 * tree is changed in place and returned. Null or empty input returns the tree unchanged; with
	 * duplicate spans, the later entry's type wins.
	 */
	public static Tree<HeadNode> annotateEntityOnParseTree(String entityLine, Tree<HeadNode> tree){
		if (entityLine == null || entityLine.isEmpty()){
			return tree;
		}
		// each item has the form start-end-type
		String[] items = entityLine.split("\\s+");
		Map<Pair<Integer, Integer>, String> span_entity_map = new TreeMap<Pair<Integer, Integer>, String>();
		for (String item: items){
			// Only the first three dash-separated pieces are read, so "3-5-PERSON" maps span (3,5)
			// to PERSON.
			String[] tmp = item.split("-");
			int start = Integer.valueOf(tmp[0]);
			int end = Integer.valueOf(tmp[1]);
			String type = tmp[2];
			span_entity_map.put(new Pair<Integer, Integer>(start, end), type);
		}
		// Matching is by span alone, so labels altered earlier by annotateParentLabel do not
		// affect which nodes match.
		List<Tree<HeadNode>> nodes = Tree.toSequence(tree, false);
		for (Tree<HeadNode> node : nodes){
			int start = node.getLabel().getLeftSpan();
			int end = node.getLabel().getRightSpan();
			String type = span_entity_map.get(new Pair<Integer, Integer>(start, end));
			if (type == null){
				continue;
			}
			String curLabel = node.getLabel().getLabel();
			node.getLabel().setLabel(curLabel + "=" + type);
		}
		return tree;
	}
	
	/**
	 * Appends "=p" plus the parent's label to each child of a phrasal node. Post-order visits
	 * children before their parent, so each parent's label is read before its own suffix is added.
	 * (S (NP (DT the))) becomes NP=pS and DT=pNP, while S and the words stay unchanged.
	 */
	public static Tree<HeadNode> annotateParentLabel(Tree<HeadNode> tree){
		List<Tree<HeadNode>> nodes = tree.getPostOrderTraversal();
		for (Tree<HeadNode> node : nodes){
			if (node.isLeaf() || node.isPreTerminal()){
				continue;
			}
			List<Tree<HeadNode>> children = node.getChildren();
			String curlabel = node.getLabel().getLabel();
			for (Tree<HeadNode> child : children){
				String childLabel = child.getLabel().getLabel();
				child.getLabel().setLabel(childLabel + "=p" + curlabel);
			}
		}
		return tree;
	}
	
	/**
	 * Uses the candidate node's head, left span and right span as the target.
	 */
	public static String encodeAnswerParseTree(Tree<HeadNode> tree, Tree<HeadNode> candidate, DependencyStructure answerDepTree, int maxDistance){
		HeadNode targetNode = candidate.getLabel();
		int targetHead = targetNode.getHead();
		int targetStart = targetNode.getLeftSpan();
		int targetEnd = targetNode.getRightSpan();
		return encodeParseTree(tree, answerDepTree, targetHead, targetStart, targetEnd, maxDistance);
	}
	
	/**
	 * Integer.MAX_VALUE disables the distance cut-off.
	 */
	public static String encodeAnswerParseTree(Tree<HeadNode> tree, Tree<HeadNode> candidate, DependencyStructure answerDepTree){
		return encodeAnswerParseTree(tree, candidate, answerDepTree, Integer.MAX_VALUE);
	}
	
	/**
	 * The target span covers the question-word positions with an exclusive end, so [0, 1] gives
	 * start 0 and end 2. The head comes from the first question-word terminal.
	 */
	public static String encodeQuestionParseTree(Tree<HeadNode> tree, DependencyStructure questionDepTree){
		List<Integer> positions = getQuestionWordPositions(tree);
		int targetStart = positions.get(0);
		int targetEnd = positions.get(positions.size()-1) + 1;
		List<Tree<HeadNode>> words = tree.getTerminals();
		Tree<HeadNode> targetNode = words.get(positions.get(0));
		int targetHead = targetNode.getLabel().getHead();
		return encodeParseTree(tree, questionDepTree, targetHead, targetStart, targetEnd);
	}
	
	/**
	 * Widest span a node may have and still be encoded, unless it exactly matches the target span.
	 */
	public static int maxNodeLength = 5;
	
	public static String encodeParseTree(Tree<HeadNode> tree, DependencyStructure answerDepTree, int targetHead, 
			int targetStart, int targetEnd){
		return encodeParseTree(tree, answerDepTree, targetHead, targetStart, targetEnd, Integer.MAX_VALUE);
	}
	
	/**
	 * Encodes only preterminal nodes as five tab-separated fields: words, label, "d-" span
	 * distance, dependency-path words from the node's head to targetHead (or rel_none), and "rd-"
	 * path size plus one.
	 */
	public static String encodeParseTree(Tree<HeadNode> tree, DependencyStructure answerDepTree, int targetHead, 
			int targetStart, int targetEnd, int maxDistance){
		List<String> lexs = new ArrayList<String>();
		List<String> NTs = new ArrayList<String>();
		List<String> dists = new ArrayList<String>();
		List<String> relations = new ArrayList<String>();
		List<String> rel_dists = new ArrayList<String>();
		List<Tree<HeadNode>> nodes = Tree.toSequence(tree, true);
		for (Tree<HeadNode> node : nodes){
			if (! node.isPreTerminal()){
				continue;
			}
			HeadNode curHeadNode = node.getLabel();
			int start = curHeadNode.getLeftSpan();
			int end = curHeadNode.getRightSpan();
			// A node matching the target span exactly is kept whatever its width; the
			// farthest-endpoint check below can still drop it.
			if ((start == targetStart && end == targetEnd) || ((end - start) <= maxNodeLength)){
				int curMaxDist = maxDistanceTo(start, end, targetStart, targetEnd);
				if (curMaxDist > maxDistance){
					continue;
				}
				int head = curHeadNode.getHead();
				String label = curHeadNode.getLabel();
				List<HeadNode> wordNodes = node.getTerminalYield();
				List<String> words = new ArrayList<String>();
				for (HeadNode wordNode : wordNodes){
					words.add(wordNode.getLabel());
				}
				int dist = distanceTo(start, end, targetStart, targetEnd);
				List<String> relWords = answerDepTree.getPathBetween(head, targetHead);
				String relationSeq = "rel_none";
				if (! relWords.isEmpty()){
					relationSeq = String.join(" ", relWords);
				}
				lexs.add(String.join(" ", words));
				NTs.add(label);
				dists.add("d-" + dist);
				relations.add(relationSeq);
				rel_dists.add("rd-" + (relWords.size() + 1));
			}
		}
		
		return (String.join(" ||| ", lexs) + "\t" + String.join(" ", NTs) 
				+ "\t" + String.join(" ", dists) + "\t" + String.join(" ||| ", relations) + "\t" + String.join(" ", rel_dists)).toLowerCase();
	}
	
	// span distance capped at 20; -1 when the span strictly covers the target
	public static int distanceTo(int start, int end, int targetStart, int targetEnd){
		// Spans end exclusively. With target [5,7), span [2,3) gives 5-3+1 = 3, span [4,5) gives
		// 1, span [8,9) gives 2, and a partial overlap gives 0.
		int dist = 0;
		if (end <= targetStart){
			dist = targetStart - end + 1;
		}else if (start >= targetEnd){
			dist = start - targetEnd + 1;
		}else{
			if (start == targetStart && end == targetEnd){
				dist = 0;
			}else if (start <= targetStart && end >= targetEnd){
				dist = -1;
			}else{
				dist = 0;
			}
		}
		if (dist > 20){
			dist = 20;
		}
		return dist;
	}
	
	public static int maxDistanceTo(int start, int end, int targetStart, int targetEnd){
		// Returns the largest absolute gap over the four endpoint pairs. Span [2,3) against target
		// [5,7) gives max(3, 5, 2, 4) = 5.
		int dist = Math.abs(targetStart - start);
		int value = Math.abs(targetEnd - start);
		if (dist < value){
			dist = value;
		}
		value = Math.abs(targetStart - end);
		if (dist < value){
			dist = value;
		}
		value = Math.abs(targetEnd - end);
		if (dist < value){
			dist = value;
		}
		return dist;
	}
	
	/**
	 * For each question, builds a head tree and a dependency structure from the same parse,
	 * annotates it, and prints each stage. It prints question and answer encodings, using the node
	 * at index 8 of the sequence as the candidate, so each tree needs at least nine nodes. It then
	 * writes an encodeQuestion line per question.
	 */
	public static void main(String[] args) throws IOException{
		String headrulepath = "/u/user1/Downloads/headrules.txt";
		Phrase2Dependency transformer = new Phrase2Dependency(headrulepath);
		
		String inpath = "/nls/p/1172/ws2/qa/search/SQuAD/dev-question-list.xml.ents.with_ranked_passages";
		String outpath = "/tmp/user1/abc.txt";
		BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outpath);
		
		List<FactoidQuestion> questions = FactoidQuestion.readQuestions(inpath);
		System.out.println(questions.size());
		
		int empty = 0;
		for (FactoidQuestion question : questions){
			String questionText = question.getQuestionText();
			String parseTree = question.getParseTree();
			parseTree = StrUtils.removeSIREClassLabel(parseTree);
			String UpennTreeString = PennAndIBMFromatChange.change2PennFormat(parseTree);
			Tree<String> tree = TreeReader.parseTreeLine(UpennTreeString);
			Tree<HeadNode> headedTree = transformer.change2HeadTree(tree);
			DependencyStructure questionDepTree = transformer.change2dependency(tree);
			String entityLine = question.getEntityLine();
			System.out.println(headedTree);
			// Parent labels are added before entity types, so labels read like "np=ps=person".
			headedTree = annotateParentLabel(headedTree);
			System.out.println(headedTree);
			headedTree = annotateEntityOnParseTree(entityLine, headedTree);
			System.out.println(headedTree);
			List<Tree<HeadNode>> nodes = Tree.toSequence(headedTree, true);
			System.out.println(headedTree);
			System.out.println(encodeQuestionParseTree(headedTree, questionDepTree));
			System.out.println(encodeAnswerParseTree(headedTree, nodes.get(8), questionDepTree));
			outFile.write("===============\n");
			outFile.write(questionText+"\n");
			outFile.write(parseTree + "\n");
			outFile.write(encodeQuestion(headedTree, questionDepTree) + "\n");
		}
		
		System.out.println("Number questions without any relations: " + empty);
		outFile.close();
	}
}
