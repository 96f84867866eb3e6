/*
 * Holds one scored candidate question matched against a query: the candidate question, its score,
 * a polarity label, several kinds of alignment records, a feature vector, an ME alignment in raw
 * and parsed form, and lists of matched items that are built lazily. The Element constructor reads
 * these fields from an XML node, and dumpToXMLNode writes them back under the same tag names,
 * skipping null fields; the matched-item lists are written but never read back. Identity depends
 * on toString, because hashCode, equals and compareTo are all derived from that string.
 */
package renviza.watson.wea.common.sharefile;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.dom4j.Element;

import renviza.util.StrUtils;
import renviza.watson.wea.common.OnlyConsiderQuestions;
import renviza.watson.wea.common.WEAQuestion;
import renviza.watson.wea.competition4.preprocess.GenerateSimilarSentenceBasedOnQASystem;

public class WEACandidateCAS implements Comparable<WEACandidateCAS>, Serializable {

	private static final long serialVersionUID = 1L;

	WEAQuestion relevantQuestion;

	double score;
	/**
	 * Kept as text and written under isRelevant; WEAEval counts a candidate as a hit when this
	 * equals "1".
	 */
	String polarity;

	AlignmentItem wordAlignments;
	AlignmentItem binaryDepAlignments;
	AlignmentItem siblingAlignments;
	AlignmentItem grandchildAlignments;
	AlignmentItem bigramAlignments;
	AlignmentItem trigramAlignments;
	AlignmentItem fourgramAlignments;

	/**
	 * Converted to and from text by OnlyConsiderQuestions; null means no featureVector element is
	 * read or written.
	 */
	double[] featureVectors;

	/**
	 * Raw trimmed text of the mealign tag, separate from MEAlignments, which is parsed from the
	 * differently cased MEAlignment tag.
	 */
	String MEAlignment;
	AlignmentItem MEAlignments;
	
	/**
	 * Each list stays null until its add method is first called, so dumpToXMLNode omits it; none
	 * of these lists is part of toString, so they do not affect hashCode or equals.
	 */
	List<String> 
		matchedWords, 
		matchedTargetWords, 
		matchedBigram, 
		matchedTargetBigram, 
		matchedWordPair,
		matchedMissingWords,
		allWordPair;
	
	/**
	 * Leaves score at 0.0 and all alignment, feature and matched fields null until the setters or
	 * add methods fill them.
	 */
	public WEACandidateCAS(WEAQuestion relevantQuestion, String polarity) {
		this.relevantQuestion = relevantQuestion;
		this.polarity = polarity;
	}

	/**
	 * Only the score child is required: dom4j returns null for a missing child, and Double.valueOf
	 * then throws; every other child is optional and leaves its field null. The matched-item lists
	 * are not read here, so they are null after a write-then-read round trip.
	 */
	public WEACandidateCAS(Element relevantQuestionElement) {
		relevantQuestion = WEAQuestionCAS.readQuestionFromXMLFile(relevantQuestionElement);
		score = Double.valueOf(relevantQuestionElement.elementText("score"));
		polarity = relevantQuestionElement.elementText("isRelevant");

		Element wordAlignmentElement = relevantQuestionElement.element("wordAlignment");
		if (wordAlignmentElement != null) {
			wordAlignments = new AlignmentItem(wordAlignmentElement);
		}

		Element binaryDepAlignmentElement = relevantQuestionElement.element("biDepAlignment");
		if (binaryDepAlignmentElement != null) {
			binaryDepAlignments = new AlignmentItem(binaryDepAlignmentElement);
		}

		Element siblingDepAlignmentElement = relevantQuestionElement.element("siblingDepAlignment");
		if (siblingDepAlignmentElement != null) {
			siblingAlignments = new AlignmentItem(siblingDepAlignmentElement);
		}

		Element grandchildDepAlignmentElement = relevantQuestionElement.element("grandChildDepAlignment");
		if (grandchildDepAlignmentElement != null) {
			grandchildAlignments = new AlignmentItem(grandchildDepAlignmentElement);
		}

		Element biGramAlignmentElement = relevantQuestionElement.element("biGramAlignment");
		if (biGramAlignmentElement != null) {
			bigramAlignments = new AlignmentItem(biGramAlignmentElement);
		}

		Element triGramAlignmentElement = relevantQuestionElement.element("triGramAlignment");
		if (triGramAlignmentElement != null) {
			trigramAlignments = new AlignmentItem(triGramAlignmentElement);
		}

		Element fourGramAlignmentElement = relevantQuestionElement.element("fourGramAlignment");
		if (fourGramAlignmentElement != null) {
			fourgramAlignments = new AlignmentItem(fourGramAlignmentElement);
		}

		Element fvElement = relevantQuestionElement.element("featureVector");
		if (fvElement != null) {
			featureVectors = OnlyConsiderQuestions.string2array(fvElement.getText());
		}

		Element MEElement = relevantQuestionElement.element("mealign");
		if (MEElement != null) {
			// Trimmed so whitespace around the element text is not kept in the stored value.
			MEAlignment = MEElement.getText().trim();
		}

		Element MEAlignmentElement = relevantQuestionElement.element("MEAlignment");
		if (MEAlignmentElement != null) {
			MEAlignments = new AlignmentItem(MEAlignmentElement);
		}
	}

	/**
	 * Writes the question, score and polarity through the external writer first, then appends each
	 * non-null field under the same tag the constructor looks for, so passing the result back to
	 * the constructor restores those fields.
	 */
	public void dumpToXMLNode(Element relevantQuestionElement) {
		GenerateSimilarSentenceBasedOnQASystem.writeOutQuestionToXMLFile(relevantQuestion, relevantQuestionElement,
				score, polarity);

		if (wordAlignments != null) {
			wordAlignments.dumpToXMLNode(relevantQuestionElement, "wordAlignment");
		}
		if (binaryDepAlignments != null) {
			binaryDepAlignments.dumpToXMLNode(relevantQuestionElement, "biDepAlignment");
		}
		if (siblingAlignments != null) {
			siblingAlignments.dumpToXMLNode(relevantQuestionElement, "siblingDepAlignment");
		}
		if (grandchildAlignments != null) {
			grandchildAlignments.dumpToXMLNode(relevantQuestionElement, "grandChildDepAlignment");
		}
		if (bigramAlignments != null) {
			bigramAlignments.dumpToXMLNode(relevantQuestionElement, "biGramAlignment");
		}
		if (trigramAlignments != null) {
			trigramAlignments.dumpToXMLNode(relevantQuestionElement, "triGramAlignment");
		}
		if (fourgramAlignments != null) {
			fourgramAlignments.dumpToXMLNode(relevantQuestionElement, "fourGramAlignment");
		}

		if (featureVectors != null) {
			Element featuresElement = relevantQuestionElement.addElement("featureVector");
			featuresElement.setText(OnlyConsiderQuestions.array2string(featureVectors));
		}
		if (MEAlignment != null) {
			Element MEElement = relevantQuestionElement.addElement("mealign");
			MEElement.setText(MEAlignment);
		}
		if (MEAlignments != null) {
			MEAlignments.dumpToXMLNode(relevantQuestionElement, "MEAlignment");
		}
		
		// Appended last; the constructor ignores these elements.
		dumpToXMLMatchedItem(matchedWords, relevantQuestionElement, "matchedWords");
		dumpToXMLMatchedItem(matchedTargetWords, relevantQuestionElement, "matchedTargetWords");
		dumpToXMLMatchedItem(matchedBigram, relevantQuestionElement, "matchedBigram");
		dumpToXMLMatchedItem(matchedTargetBigram, relevantQuestionElement, "matchedTargetBigram");
		dumpToXMLMatchedItem(matchedWordPair, relevantQuestionElement, "matchedWordPair");
		dumpToXMLMatchedItem(matchedMissingWords, relevantQuestionElement, "matchedMissingWords");
		dumpToXMLMatchedItem(allWordPair, relevantQuestionElement, "allWordPair");
	}
	
	/**
	 * A null list writes nothing, while an empty list writes an empty label element. For example,
	 * ["a", "b"] with label matchedWords gives a matchedWords element holding two item children
	 * with texts a and b.
	 */
	public static void dumpToXMLMatchedItem(List<String> items, Element relevantQuestionElement, String label) {
		if(items == null) {
			return;
		}
		Element matchedElement = relevantQuestionElement.addElement(label);
		for(String item : items) {
			Element annoElement = matchedElement.addElement("item");
			annoElement.setText(item);
		}
	}

	/**
	 * Creates the list on first use; duplicates are kept, as in every add method below.
	 */
	public void addMatchedWords(String word) {
		if(matchedWords == null) {
			matchedWords = new ArrayList<String>();
		}
		matchedWords.add(word);
	}
	public void addMatchedTargetWords(String word) {
		if(matchedTargetWords == null) {
			matchedTargetWords = new ArrayList<String>();
		}
		matchedTargetWords.add(word);
	}
	public void addMatchedBigram(String bigram) {
		if(matchedBigram == null) {
			matchedBigram = new ArrayList<String>();
		}
		matchedBigram.add(bigram);
	}
	public void addMatchedTargetBigram(String bigram) {
		if(matchedTargetBigram == null) {
			matchedTargetBigram = new ArrayList<String>();
		}
		matchedTargetBigram.add(bigram);
	}
	public void addMatchedWordPair(String wordPair) {
		if(matchedWordPair == null) {
			matchedWordPair = new ArrayList<String>();
		}
		matchedWordPair.add(wordPair);
	}
	public void addMatchedMissingWords(String missingWord) {
		if(matchedMissingWords == null) {
			matchedMissingWords = new ArrayList<String>();
		}
		matchedMissingWords.add(missingWord);
	}
	public void addAllWordPair(String wordPair) {
		if(allWordPair == null) {
			allWordPair = new ArrayList<String>();
		}
		allWordPair.add(wordPair);
	}
	public WEAQuestion getRelevantQuestion() {
		return relevantQuestion;
	}

	public void setRelevantQuestion(WEAQuestion relevantQuestion) {
		this.relevantQuestion = relevantQuestion;
	}

	public double getScore() {
		return score;
	}

	public void setScore(double score) {
		this.score = score;
	}

	public String getPolarity() {
		return polarity;
	}

	public void setPolarity(String polarity) {
		this.polarity = polarity;
	}

	public AlignmentItem getWordAlignments() {
		return wordAlignments;
	}

	public void setWordAlignments(AlignmentItem wordAlignments) {
		this.wordAlignments = wordAlignments;
	}

	public AlignmentItem getBinaryDepAlignments() {
		return binaryDepAlignments;
	}

	public void setBinaryDepAlignments(AlignmentItem binaryDepAlignments) {
		this.binaryDepAlignments = binaryDepAlignments;
	}

	public AlignmentItem getSiblingAlignments() {
		return siblingAlignments;
	}

	public void setSiblingAlignments(AlignmentItem siblingAlignments) {
		this.siblingAlignments = siblingAlignments;
	}

	public AlignmentItem getGrandchildAlignments() {
		return grandchildAlignments;
	}

	public void setGrandchildAlignments(AlignmentItem grandchildAlignments) {
		this.grandchildAlignments = grandchildAlignments;
	}

	public AlignmentItem getBigramAlignments() {
		return bigramAlignments;
	}

	public void setBigramAlignments(AlignmentItem bigramAlignments) {
		this.bigramAlignments = bigramAlignments;
	}

	public AlignmentItem getTrigramAlignments() {
		return trigramAlignments;
	}

	public void setTrigramAlignments(AlignmentItem trigramAlignments) {
		this.trigramAlignments = trigramAlignments;
	}

	public AlignmentItem getFourgramAlignments() {
		return fourgramAlignments;
	}

	public void setFourgramAlignments(AlignmentItem fourgramAlignments) {
		this.fourgramAlignments = fourgramAlignments;
	}

	public double[] getFeatureVectors() {
		return featureVectors;
	}

	public void setFeatureVectors(double[] featureVectors) {
		this.featureVectors = featureVectors;
	}

	public String getMEAlignment() {
		return MEAlignment;
	}

	public void setMEAlignment(String mEAlignment) {
		MEAlignment = mEAlignment;
	}

	public AlignmentItem getMEAlignments() {
		return MEAlignments;
	}

	public void setMEAlignments(AlignmentItem mEAlignments) {
		MEAlignments = mEAlignments;
	}
	

	/**
	 * Builds every tab-joined pair of a query word and a candidate word, skipping words in
	 * ignoreWordsSet, and returns a new list without storing it in allWordPair. For example, query
	 * "a b", candidate "b c" and ignore set {c} give "a\tb" and "b\tb".
	 */
	public List<String> getAllWordPair(WEAQuestion query, Set<String> ignoreWordsSet) {
		// split keeps a leading empty token if the concatenated text starts with whitespace, and
		// that empty token is then paired like any other word.
		List<String> queryWords = Arrays.asList(StrUtils.concatenate(query.getQuestionText()).split("\\s+"));
		List<String> candidateWords = Arrays.asList(StrUtils.concatenate(this.getRelevantQuestion().getQuestionText()).split("\\s+"));
		List<String> wordPairs = new ArrayList<String>();
		for(String queryWord : queryWords) {
			if(ignoreWordsSet.contains(queryWord)) {
				continue;
			}
			for(String candiWord : candidateWords) {
				if(ignoreWordsSet.contains(candiWord)) {
					continue;
				}
				String pair = queryWord+"\t"+candiWord;
				// Linear search on the list removes duplicate pairs while keeping the order in
				// which they were first seen.
				if(wordPairs.contains(pair)) {
					continue;
				} else {
					wordPairs.add(pair);
				}
			}
		}
		return wordPairs;
	}

	@Override
	public String toString() {
		// Null fields print as "null"; because hashCode and equals use this string, adding a field
		// here changes equality and hashing.
		String outString = "question:\n" + relevantQuestion;
		outString += "\nScore: " + score;
		outString += "\nPolarity: " + polarity;
		outString += "\nwordAlignment:\n" + wordAlignments;
		outString += "\nbinaryDepAlignments:\n" + binaryDepAlignments;
		outString += "\nsiblingAlignments:\n" + siblingAlignments;
		outString += "\ngrandchildAlignments:\n" + grandchildAlignments;
		outString += "\nbigramAlignments:\n" + bigramAlignments;
		outString += "\ntrigramAlignments:\n" + trigramAlignments;
		outString += "\nfourgramAlignments:\n" + fourgramAlignments;
		outString += "\nFeatureVector: " + OnlyConsiderQuestions.array2string(featureVectors);
		outString += "\nMEAlignment: " + MEAlignment;
		return outString;
	}

	@Override
	public int hashCode() {
		return toString().hashCode();
	}

	@Override
	public boolean equals(Object ob) {
		if (ob == this) {
			return true;
		}
		WEACandidateCAS cand = (WEACandidateCAS) ob;
		// Two distinct objects are equal when their text forms match, even if their matched-item
		// lists or MEAlignments differ.
		return cand.toString().equals(this.toString());
	}

	@Override
	public int compareTo(WEACandidateCAS o) {
		// Orders by hash value rather than by score; candidates whose strings share a hash compare
		// as 0.
		if (this.hashCode() > o.hashCode()) {
			return 1;
		} else if (this.hashCode() < o.hashCode()) {
			return -1;
		} else {
			return 0;
		}
	}

}
