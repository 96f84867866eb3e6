/*
 * Reads labeled TSV files, splits instances into single-label and multi-label groups, and prints
 * diagnostics on how the labels of multi-label instances are represented among single-label ones.
 * readInstance builds the Pair that both check methods take, and main runs only the second check
 * on the three original allstate files.
 */
package renviza.watson.cluster4classify;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import renviza.datastructure.Pair;
import renviza.datastructure.Triple;
import renviza.util.IOUtils;

public class ReduceMultiLabelInstance {

	/**
	 * Each line becomes Triple(id, sentence, labels), with labels parsed by
	 * AllstateDataProcess.toLabels. More than one parsed label puts the instance in the second
	 * list; otherwise it goes in the first. An empty "[]" parses to one empty label and so counts
	 * as single-label. Input order across files is preserved.
	 */
	public static Pair<List<Triple<String, String, List<String>>>, List<Triple<String, String, List<String>>>> readInstance(List<String> filepaths)
			throws IOException {
		List<Triple<String, String, List<String>>> singleLabelInstances = new ArrayList<Triple<String, String, List<String>>>();
		List<Triple<String, String, List<String>>> multiLabelInstances = new ArrayList<Triple<String, String, List<String>>>();
		for (String filepath : filepaths) {
			List<String> allLines = IOUtils.readLines(filepath);
			for (String line : allLines) {
				String[] items = line.split("\t");
				String id = items[0];
				String sentence = items[1];
				List<String> curLabels = AllstateDataProcess.toLabels(items[2]);

				if (curLabels.size() > 1)
					multiLabelInstances.add(new Triple<String, String, List<String>>(id, sentence, curLabels));
				else
					singleLabelInstances.add(new Triple<String, String, List<String>>(id, sentence, curLabels));
			}
		}
		return new Pair<List<Triple<String, String, List<String>>>, List<Triple<String, String, List<String>>>>(singleLabelInstances, multiLabelInstances);
	}

	/**
	 * Prints, in sorted order, each label that occurs on some multi-label instance but on no
	 * single-label instance.
	 */
	public static void check_if_all_labels_are_covered_by_single_instance(
			List<Triple<String, String, List<String>>> singleLabelInstances,
			List<Triple<String, String, List<String>>> multiLabelInstances) {

		Set<String> singlelabel_instance_labels = new TreeSet<String>();
		for (Triple<String, String, List<String>> t : singleLabelInstances) {
			singlelabel_instance_labels.addAll(t.getThird());
		}

		Set<String> multilabel_instance_labels = new TreeSet<String>();
		for (Triple<String, String, List<String>> t : multiLabelInstances) {
			multilabel_instance_labels.addAll(t.getThird());
		}

		for (String label : multilabel_instance_labels) {
			if (singlelabel_instance_labels.contains(label))
				continue;
			else
				System.out.println(label);
		}
	}
	
	/**
	 * Counts multi-label instances where at least one label also occurs on some single-label
	 * instance. For example, labels [a, b] count when only b has single-label examples, and they
	 * do not count when neither does.
	 */
	public static void check_if_all_multilabel_instances_has_singlelabel_neighbors(
			List<Triple<String, String, List<String>>> singleLabelInstances,
			List<Triple<String, String, List<String>>> multiLabelInstances) {

		Set<String> singlelabel_instance_labels = new TreeSet<String>();
		for (Triple<String, String, List<String>> t : singleLabelInstances) {
			singlelabel_instance_labels.addAll(t.getThird());
		}
		
		int total = multiLabelInstances.size();
		int coverage = 0;

		for (Triple<String, String, List<String>> t : multiLabelInstances) {
			List<String> cur_labels = t.getThird();
			boolean haslabel = false;
			for(String cur_label : cur_labels){
				if (singlelabel_instance_labels.contains(cur_label)){
					haslabel = true;
					break;
				}
			}
			if(haslabel) coverage++;
		}

		// Prints the number of multi-label instances and how many of them are covered.
		System.out.println("total is " + total);
		System.out.println("coverage is " + coverage);

	}

	public static void main(String args[]) throws IOException {
		String domain = "allstate";
		List<String> filepaths = Arrays.asList(new String[]{
				"/5mb/e/qaRanker01/learn2rank/data/FAQ/" + domain + ".train.tsv",
				"/5mb/e/qaRanker01/learn2rank/data/FAQ/" + domain + ".dev1.tsv",
				"/5mb/e/qaRanker01/learn2rank/data/FAQ/" + domain + ".dev2.tsv",
		});
		
		Pair<List<Triple<String, String, List<String>>>, List<Triple<String, String, List<String>>>> allInstances = readInstance(filepaths);
		
		check_if_all_multilabel_instances_has_singlelabel_neighbors(allInstances.getFirst(), allInstances.getSecond());

		System.out.println("DONE!");
	}
}
