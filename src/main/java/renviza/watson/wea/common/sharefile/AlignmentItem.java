/*
 * Holds one set of alignment annotations as parallel per-entry lists plus a sorted map of named
 * scores. It is built either from the "item" children of an XML element or from tab-separated
 * lines, and split2Items turns each item text into fields. dumpToXMLNode writes entries back as
 * tab-separated item text, which the element constructor reads again through the tab path of
 * split2Items. Accessors pick entries by label. Equality, hashing and ordering all derive from
 * toString.
 */
package renviza.watson.wea.common.sharefile;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.dom4j.Element;

import renviza.util.IOUtils;
import renviza.watson.wea.common.GeneratedAnnotations;

public class AlignmentItem implements Comparable<AlignmentItem>, Serializable {
	private static final long serialVersionUID = 1L;
	/**
	 * The six lists share index i. Each constructor appends exactly one value to every list per
	 * labelled entry, so they stay the same length.
	 */
	List<String> labelItems;
	List<String> srcItems;
	List<String> tgtItems;
	List<String> alignItems;
	List<Double> similarities;
	List<Double> idfScores;
	/**
	 * A TreeMap iterates in key order, so toString and dumpToXMLNode emit key lines in a fixed
	 * order. This keeps toString-based equality independent of insertion order.
	 */
	Map<String, Double> key_values;

	public AlignmentItem(Element alignmentElement) {
		labelItems = new ArrayList<String>();
		srcItems = new ArrayList<String>();
		tgtItems = new ArrayList<String>();
		alignItems = new ArrayList<String>();
		similarities = new ArrayList<Double>();
		idfScores = new ArrayList<Double>();

		key_values = new TreeMap<String, Double>();

		Iterator<Element> itemIter = alignmentElement.elementIterator();
		while (itemIter.hasNext()) {
			Element itemElement = itemIter.next();
			// Children not named "item" are ignored.
			if (!itemElement.getName().equals("item")) {
				continue;
			}
			String text = itemElement.getText();
			// MATCH
			if (text.startsWith(GeneratedAnnotations.alignedLabel)) {
				// split2Items drops the leading label token, giving source, target, similarity and
				// idf at indexes 0 to 3. For example, tab text "L\t(a)\t(b)\t0.5\t1.2\t1" yields
				// [(a), (b), 0.5, 1.2, 1].
				List<String> items = split2Items(text);
				labelItems.add(GeneratedAnnotations.alignedLabel);
				srcItems.add(items.get(0));
				tgtItems.add(items.get(1));
				similarities.add(Double.valueOf(items.get(2)));
				idfScores.add(Double.valueOf(items.get(3)));
				// Only tab or space-split text can carry a fifth field. Without it the entry gets
				// "none".
				if (items.size() >= 5)
					alignItems.add(items.get(4));
				else
					alignItems.add("none");
			} else if (text.startsWith(GeneratedAnnotations.missingLabel)) {
				List<String> items = split2Items(text);
				// The check runs before any list grows, so a short item is dropped without
				// unbalancing the lists.
				if (items.size() < 2)
					continue;
				labelItems.add(GeneratedAnnotations.missingLabel);
				srcItems.add(items.get(0));
				tgtItems.add("none");
				// A similarity of -1 marks an entry that has no target.
				similarities.add(-1d);
				idfScores.add(Double.valueOf(items.get(1)));
				alignItems.add("none");
			}else{
				  // any other item is a "key value" pair
				  String[] tmps = text.split("\\s+");
				  String key  = tmps[0];
				  Double value = Double.valueOf(tmps[1]);
				  key_values.put(key, value);
			} 
		}
	}

	/**
	 * Fields are read by tab index with the label still at index 0, one position later than in
	 * split2Items. An aligned line needs six fields because items[5] is read.
	 */
	public AlignmentItem(List<String> alignments) {
		labelItems = new ArrayList<String>();
		srcItems = new ArrayList<String>();
		tgtItems = new ArrayList<String>();
		alignItems = new ArrayList<String>();
		similarities = new ArrayList<Double>();
		idfScores = new ArrayList<Double>();
		key_values = new TreeMap<String, Double>();
		for (String alignment : alignments) {
			if (alignment.startsWith(GeneratedAnnotations.alignedLabel)) {
				String[] items = alignment.split("\t");
				labelItems.add(GeneratedAnnotations.alignedLabel);
				srcItems.add(items[1]);
				tgtItems.add(items[2]);
				similarities.add(Double.valueOf(items[3]));
				idfScores.add(Double.valueOf(items[4]));
				alignItems.add(items[5]);
			} else if (alignment.startsWith(GeneratedAnnotations.missingLabel)) {
				String[] items = alignment.split("\t");
				labelItems.add(GeneratedAnnotations.missingLabel);
				srcItems.add(items[1]);
				tgtItems.add("none");
				similarities.add(-1d);
				idfScores.add(Double.valueOf(items[2]));
				alignItems.add("none");
			}else{
				  // Key lines here are split on tabs only, unlike the whitespace split in the
				  // element constructor.
				  String[] tmps = alignment.split("\t");
				  String key  = tmps[0];
				  Double value = Double.valueOf(tmps[1]);
				  key_values.put(key, value);
			} 
		}
	}

	/**
	 * Returns the fields after the label token, using one of three text layouts. Never returns
	 * null.
	 */
	public static List<String> split2Items(String text) {
		List<String> items = new ArrayList<String>(4);
		// Tab-separated text, as dumpToXMLNode writes it, is split on tabs only.
		if (text.contains("\t")) {
			// The first token is the label and is skipped. "L\t(x)\t0.3" gives [(x), 0.3].
			String[] tmps = text.trim().split("\t");
			for (int i = 1; i < tmps.length; i++) {
				items.add(tmps[i]);
			}
			return items;
		}
		// Otherwise only a label followed by a space and "(" takes this path.
		if (text.startsWith(GeneratedAnnotations.alignedLabel + " (") && text.contains(" (")
				&& text.contains(") ")) {

			// Keeps the two parenthesised groups whole even though they contain spaces. "L (a, b)
			// (c, d) 0.9 2.1" gives "(a, b)" at the first ") " (index 5), then "(c, d)" from the
			// trimmed rest, then [0.9, 2.1] from a whitespace split.
			int position = text.indexOf("(");
			text = text.substring(position);
			position = text.indexOf(") ");
			String item = text.substring(0, position + 1);
			items.add(item);

			text = text.substring(position + 1).trim();
			position = text.indexOf(") ");
			item = text.substring(0, position + 1);
			items.add(item);

			text = text.substring(position + 1).trim();
			String[] tmps = text.split("\\s+");
			for (String tmp : tmps) {
				items.add(tmp);
			}

		} else if (text.startsWith(GeneratedAnnotations.missingLabel) && text.contains(" (") && text.contains(") ")) {

			// Same as above but with a single parenthesised group before the numeric tokens.
			int position = text.indexOf("(");
			text = text.substring(position);
			position = text.indexOf(") ");
			String item = text.substring(0, position + 1);
			items.add(item);

			text = text.substring(position + 1).trim();
			String[] tmps = text.split("\\s+");
			for (String tmp : tmps) {
				items.add(tmp);
			}

		} else {

			// Plain whitespace split, dropping the first token.
			String[] tmps = text.split("\\s+");
			for (int i = 1; i < tmps.length; i++) {
				items.add(tmps[i]);
			}
		}
		return items;

	}

	@Override
	public String toString() {
		// Each entry becomes one tab-joined line without its align value, followed by the key
		// lines in key order.
		String outString = null;
		if (srcItems != null) {
			for (int i = 0; i < srcItems.size(); i++) {
				String curString = GeneratedAnnotations.alignedLabel + "\t" + srcItems.get(i) + "\t" + tgtItems.get(i)
						+ "\t" + similarities.get(i) + "\t" + idfScores.get(i);
				if (outString == null) {
					outString = curString;
				} else {
					outString = outString + "\n" + curString;
				}
			}
		}
		if( key_values != null ){
			for(String key: key_values.keySet()){
				double value = key_values.get(key);
				outString = outString+"\n"+key+"\t"+value;
			}
			return outString;
		} 
		return outString;

	}

	/**
	 * Source and target of each non-missing entry, tab-joined.
	 */
	public List<String> getAlignmentPairs() {
		List<String> alignmentPairs = new ArrayList<String>();
		if (srcItems != null) {
			for (int i = 0; i < srcItems.size(); i++) {

				String curLabel = labelItems.get(i);
				if (curLabel.equals(GeneratedAnnotations.missingLabel)) {
					continue;
				}
				String srcItem = srcItems.get(i);
				String tgtItem = tgtItems.get(i);
				alignmentPairs.add(srcItem + "\t" + tgtItem);

			}
		}
		return alignmentPairs;

	}

	public List<String> getMatchedItems() {
		List<String> matchedItems = new ArrayList<String>();
		if (srcItems != null) {
			for (int i = 0; i < srcItems.size(); i++) {

				String curLabel = labelItems.get(i);
				if (curLabel.equals(GeneratedAnnotations.missingLabel)) {
					continue;
				}
				String srcItem = srcItems.get(i);
				// Outer parentheses are stripped and the parts are joined by tabs, so "(this,
				// policy)" becomes "this\tpolicy". trim removes the leading tab.
				if (srcItem.startsWith("(") && srcItem.endsWith(")")) {
					srcItem = srcItem.substring(1, srcItem.length() - 1);
				}
				String[] tmps = srcItem.split(", ");
				String item = "";
				for (String tmp : tmps) {
					item += "\t" + tmp;
				}
				matchedItems.add(item.trim());

			}
		}
		return matchedItems;
	}

	/**
	 * Same flattening as getMatchedItems, applied only to missing entries.
	 */
	public List<String> getMissItems() {
		List<String> missItems = new ArrayList<String>();
		if (srcItems != null) {
			for (int i = 0; i < srcItems.size(); i++) {
				String curLabel = labelItems.get(i);
				if (curLabel.equals(GeneratedAnnotations.missingLabel)) {
					String srcItem = srcItems.get(i);
					if (srcItem.startsWith("(") && srcItem.endsWith(")")) {
						srcItem = srcItem.substring(1, srcItem.length() - 1);
					}
					String[] tmps = srcItem.split(", ");
					String item = "";
					for (String tmp : tmps) {
						item += "\t" + tmp;
					}
					missItems.add(item.trim());
				}
			}
		}
		return missItems;
	}

	/**
	 * Flattens the target side of non-missing entries in the same way.
	 */
	public List<String> getTargetSideMatchedItems() {
		List<String> matchedItems = new ArrayList<String>();
		if (srcItems != null) {
			for (int i = 0; i < srcItems.size(); i++) {
				String curLabel = labelItems.get(i);
				if (curLabel.equals(GeneratedAnnotations.missingLabel)) {
					continue;
				}
				String tgtItem = tgtItems.get(i);
				if (tgtItem.startsWith("(") && tgtItem.endsWith(")")) {
					tgtItem = tgtItem.substring(1, tgtItem.length() - 1);
				}
				String[] tmps = tgtItem.split(", ");
				String item = "";
				for (String tmp : tmps) {
					item += "\t" + tmp;
				}
				matchedItems.add(item.trim());

			}
		}
		return matchedItems;
	}

	@Override
	public int hashCode() {
		// Derived from toString so that objects equal under equals share a hash code.
		return toString().hashCode();
	}

	@Override
	public boolean equals(Object ob) {
		if (ob == this) {
			return true;
		}
		if (!(ob instanceof AlignmentItem)) {
			return false;
		}

		AlignmentItem cand = (AlignmentItem) ob;
		return cand.toString().equals(toString());
	}

	@Override
	public int compareTo(AlignmentItem o) {

		// Ordering follows hash codes, so two items with different text but equal hashes compare
		// as 0.
		if (this.hashCode() > o.hashCode()) {
			return 1;
		}

		if (this.hashCode() < o.hashCode()) {
			return -1;
		}

		return 0;

	}

	public void dumpToXMLNode(Element relevantQuestionElement, String label) {
		// With no entries nothing is written, even if key values exist.
		if (srcItems == null || srcItems.isEmpty()) {
			return;
		}
		// One child element named by label, holding one "item" per entry and then one per key.
		Element annotateElement = relevantQuestionElement.addElement(label);
		for (int i = 0; i < srcItems.size(); i++) {
			String curLabel = labelItems.get(i);
			String annotation = null;
			if (curLabel.equals(GeneratedAnnotations.alignedLabel)) {
				annotation = GeneratedAnnotations.alignedLabel + "\t" + srcItems.get(i) + "\t" + tgtItems.get(i) + "\t"
						+ similarities.get(i) + "\t" + idfScores.get(i) + "\t" + alignItems.get(i);
			} else if (curLabel.equals(GeneratedAnnotations.missingLabel)) {
				// Target, similarity and align value are left out. The element constructor reads
				// this back as source and idf at items 0 and 1.
				annotation = GeneratedAnnotations.missingLabel + "\t" + srcItems.get(i) + "\t" + idfScores.get(i);
			} else {
				// Only the aligned and missing labels can be serialised.
				throw new RuntimeException("Unsupported label " + curLabel);
			}
			Element annoElement = annotateElement.addElement("item");
			annoElement.setText(annotation);
		}
		// Key lines are tab-separated and come after the entries. The element constructor's
		// fallback branch reads them back with a whitespace split.
		if (key_values != null) {
			for (String key : key_values.keySet()) {
				double value = key_values.get(key);
				String annotation =  key + "\t" + value;
				Element annoElement = annotateElement.addElement("item");
				annoElement.setText(annotation);
			}
		}

	}

	public static void main(String[] args) throws IOException {

		List<String> alignments = new ArrayList<String>();
		// A six-field tab line for the list constructor. Printing the matched items gives the
		// flattened source side.
		alignments.add("MATCH\t(this, policy)\t(this, policy)\t1.000\t2.694"
				+ "\t1");
		AlignmentItem item = new AlignmentItem(alignments);
		System.out.println(item.getMatchedItems());

		String inputpath = "/nls/p/1193/ws/ws/watson/wea_data/competition5/"
				+ "preprocessed/search/similarSentence/split/candidates/pauTitle.1.candidates.xml";
		BufferedReader inFile = IOUtils.build_UTF8_InputStream(inputpath);
		String line = "";
		while ((line = inFile.readLine()) != null) {
			line = line.trim();
			// Strips the opening and closing item tags by length, which assumes both sit on the
			// same trimmed line. Each field is then parsed to check that split2Items yields it.
			if (line.startsWith("<item>MATCH")) {
				line = line.substring(("<item>").length(), line.length() - ("</item>").length());
				System.out.println(line);
				List<String> items = split2Items(line);
				System.out.println("items: " + items);
				String srcWord = items.get(0);
				String tgtWord = items.get(1);
				double edge = Double.valueOf(items.get(2));
				double idf = Double.valueOf(items.get(3));
			} else if (line.startsWith("<item>MISS")) {
				line = line.substring(("<item>").length(), line.length() - ("</item>").length());
				System.out.println(line);
				List<String> items = split2Items(line);
				System.out.println("items: " + items);
				String srcWord = items.get(0);
				double idf = Double.valueOf(items.get(1));
			}

		}
		// Closes the reader after every line has been processed.
		inFile.close();

	}
}
