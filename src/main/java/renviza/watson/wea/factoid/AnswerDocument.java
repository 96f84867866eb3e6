/*
 * Keeps one document's sentence-split token text, its raw text, a per-token map of raw character
 * spans, parse trees and named entities, and maps token positions back to raw-text slices. Static
 * readers build instances from two tagged plain-text layouts or from XML, and fetchOneDocument
 * gets a single document by running a shell command. In the fullest layout, readDocuments_plain2
 * sets rawText and tokInfo through the constructor before setEntityInfo, because entity text is
 * recovered from the raw text through tokInfo. tokInfo is turned into tok2rawMap lazily on the
 * first offset lookup, and getChunk and the extract methods read from it.
 */
package renviza.watson.wea.factoid;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.commons.lang3.StringEscapeUtils;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

import renviza.constituent.Tree;
import renviza.constituent.TreeReader;
import renviza.dataprocess.PennAndIBMFromatChange;
import renviza.datastructure.Quadruple;
import renviza.util.IOUtils;
import renviza.util.NumUtils;
import renviza.util.Shell;
import renviza.util.StrUtils;

/**
 * Instances are filled by the constructors and the static readers, then read by sentence index.
 * The split arrays and the token map below are built on first use and then cached, so the text
 * fields should be set before the first read.
 */
public class AnswerDocument implements Serializable, Comparable<AnswerDocument> {

	private static final long serialVersionUID = 1L;

	String docID;

	// 	The complete text with sentence split. But it does not include the DOCID and TEXT tags
	String docText;

	// Raw text intput to Parser
	String rawText;

	// The token-to-raw span info, one line of "start-end" spans per sentence
	String tokInfo;

	// The output parse tree
	String parseInfo;

	// Each line is [sid] [start] [end] [type], with the end word excluded
	// The starting sentence ID, within the sentence: the starting word ID, the ending word ID, and the entity type 
	String entityInfo;

	// Sentence, starting word index, ending word index, entity toString, entityType
	// The entities are in an incremental order of sentID, and startWord
	Map<Integer, List<Quadruple<Integer, Integer, String, String>>> allEntities;

	/**
	 * Lazy split of docText by line, so index i is sentence i; filled by getSentence or
	 * gentSentenceSize.
	 */
	String[] sentences;
	/**
	 * Lazy split of parseInfo, one tree string per sentence; filled by getParse.
	 */
	String[] parseTrees;
	/**
	 * Lazy split of entityInfo; filled by getEntityLine.
	 */
	String[] entityLines;

	/**
	 * One list per tokInfo line, each entry the "start-end" span string of one token. It stays
	 * null until fillTok2RawMap runs, and every offset method triggers that on first use.
	 */
	List<List<String>> tok2rawMap = null;

	/**
	 * Only the ID and text are set here; raw text, spans, parses and entities stay null.
	 */
	public AnswerDocument(String docID, String docText)	{
		this.docID = docID;
		this.docText = docText;
	}

	/**
	 * rawText and tokInfo are needed before setEntityInfo, which resolves entity text through
	 * them.
	 */
	public AnswerDocument(String docID, String docText, String rawText, String tokInfo)	{
		this.docID = docID;
		this.docText = docText;
		this.rawText = rawText;
		this.tokInfo = tokInfo;
	}

	/**
	 * Parses the five-field tab layout that entity2String writes: sentence ID, start word, end
	 * word, entity text and type, one entity per line. Each line needs all five fields, and the
	 * first three must be integers, or parsing throws.
	 */
	public AnswerDocument(String docID, String docText, String entityString)	{
		this.docID = docID;
		this.docText = docText;

		// Build the entities
		allEntities = new TreeMap<Integer, List<Quadruple<Integer, Integer, String, String>>>();

		for (String line : entityString.split("\n"))	{
			String[] items = line.split("\t");
			int sentID = Integer.valueOf(items[0]);
			int start = Integer.valueOf(items[1]);
			int end = Integer.valueOf(items[2]);
			String entity = items[3];
			String entityType = items[4];

			List<Quadruple<Integer, Integer, String, String>> entityList = null;
			if (allEntities.containsKey(sentID))	{
				entityList = allEntities.get(sentID);
			}	else	{
				entityList = new ArrayList<Quadruple<Integer, Integer, String, String>>();
			}

			entityList.add(new Quadruple<Integer, Integer, String, String>(start, end, entity, entityType));
			// Putting the list back only matters when the list is new; for an existing one it
			// stores the same reference again. Within a sentence, entities keep their line order.
			allEntities.put(sentID, entityList);
		}
	}

	public String getDocID()	{
		return this.docID;
	}

	public void setDocID(String docID)	{
		this.docID = docID;
	}

	public String getDocText()	{
		return this.docText;
	}

	public void setDocText(String docText)	{
		this.docText = docText;
	}

	public String getRawText()	{
		return this.rawText;
	}

	public void setRawText(String rawText)	{
		this.rawText = rawText;
	}

	public String getTokInfo()	{
		return this.tokInfo;
	}

	public void setTokInfo(String tokInfo)	{
		this.tokInfo = tokInfo;
	}

	public String getParseInfo()	{
		return this.parseInfo;
	}

	public void setParseInfo(String parseInfo)	{
		this.parseInfo = parseInfo;
	}

	public String getEntityInfo()	{
		return this.entityInfo;
	}

	/**
	 * Unlike the three-argument constructor, each line has four fields and the entity text is
	 * taken from rawText. end is exclusive and getChunk is inclusive, hence end-1. Example:
	 * "0\t2\t4\tPERSON" stores the raw text of words 2 and 3 of sentence 0. A null argument leaves
	 * both entityInfo and the map unchanged.
	 */
	public void setEntityInfo(String entityInfo)	{
		if (entityInfo == null)	return;
		this.entityInfo = entityInfo;

		// Build the entities
		allEntities = new TreeMap<Integer, List<Quadruple<Integer, Integer, String, String>>>();

		for (String line : entityInfo.split("\n"))	{
			String[] items = line.split("\t");
			int sentID = Integer.valueOf(items[0]);
			int start = Integer.valueOf(items[1]);
			int end = Integer.valueOf(items[2]);
			String entityType = items[3];
			String entity = getChunk(sentID, start, end-1);

			List<Quadruple<Integer, Integer, String, String>> entityList = null;
			if (allEntities.containsKey(sentID))	{
				entityList = allEntities.get(sentID);
			}	else	{
				entityList = new ArrayList<Quadruple<Integer, Integer, String, String>>();
			}

			entityList.add(new Quadruple<Integer, Integer, String, String>(start, end, entity, entityType));
			allEntities.put(sentID, entityList);
		}
	}

	/**
	 * Replaces, rather than merges, any list already stored for sentID. An empty list is ignored,
	 * so getEntities keeps returning null for that sentence instead of an empty list.
	 */
	public void addEntities(int sentID, List<Quadruple<Integer, Integer, String, String>> entities)	{
		if (entities.isEmpty())	{
			return;
		}

		if (allEntities == null)	{
			allEntities = new TreeMap<Integer, List<Quadruple<Integer, Integer, String, String>>>();
		}

		allEntities.put(sentID, entities);
	}

	/**
	 * Returns null both when no entities were ever set and when this sentence has none, so callers
	 * check for null rather than for emptiness.
	 */
	public List<Quadruple<Integer, Integer, String, String>> getEntities(int sentID)	{
		if (allEntities == null)	{
			return null;
		}

		if (!allEntities.containsKey(sentID))	{
			return null;
		}

		return allEntities.get(sentID);
	}

	/**
	 * Returns the map itself, so a caller's changes show up in this document; it is null if no
	 * entities were set.
	 */
	public Map<Integer, List<Quadruple<Integer, Integer, String, String>>> getEntities() {
		return allEntities;
	}

	/**
	 * An out-of-range index gives an empty string rather than an exception; getEntityLine and
	 * getParse do the same.
	 */
	public String getSentence(int i) {
		if (sentences == null)	{
			sentences = docText.split("\n");
		}

		if (i < 0 || i >= sentences.length) {
			return "";
		}	else	{
			return sentences[i];
		}
	}


	/**
	 * entityInfo must be set before the first call, because the split is cached.
	 */
	public String getEntityLine(int i)	{
		if (entityLines == null)	{
			entityLines = entityInfo.split("\n");
		}

		if (i < 0 || i >= entityLines.length)	{
			return "";
		}	else	{
			return entityLines[i];
		}
	}

	public String getParse(int i) {
		if (parseTrees == null)	{
			parseTrees = parseInfo.split("\n");
		}

		if (i < 0 || i >= parseTrees.length) {
			return "";
		}	else	{
			return parseTrees[i];
		}
	}

	/**
	 * Counts the lines of docText, one sentence per line; main uses it as its loop bound.
	 */
	public int gentSentenceSize() {
		if (sentences == null)	{
			sentences = docText.split("\n");
		}

		return sentences.length;
	}

	/**
	 * The tree must have at least as many terminals as sentence i has whitespace-separated words.
	 * Each leaf label, in order, is replaced by the word at the same position, so a shorter leaf
	 * list throws.
	 */
	public Tree<String> getParseTree(int i)	{
		String treeString = getParse(i);
		String sentence = getSentence(i);

		// Change the string to PennFormat
		String UpennTreeString = PennAndIBMFromatChange.change2PennFormat(treeString);
		Tree<String> tree = TreeReader.parseTreeLine(UpennTreeString);

		// change the label of the leaves to word
		String[] words = sentence.split("\\s+");
		List<Tree<String>> leaves = tree.getTerminals();

		for (int j = 0; j < words.length; j++) {
			leaves.get(j).setLabel(words[j]);
		}

		return tree;
	}

	/**
	 * Both word IDs are inclusive indexes into the sentence's span list, and the raw end offset is
	 * inclusive too, hence end+1. Example: spans "0-4 6-10" for sentence 0 give getChunk(0, 0, 1)
	 * = rawText.substring(0, 11).
	 */
	public String getChunk (int sentID, int startWordID, int endWordID) {
		if (tok2rawMap == null)	{
			fillTok2RawMap();
		}

		List<String> alignments = tok2rawMap.get(sentID);

		String startSpan = alignments.get(startWordID);
		String endSpan = alignments.get(endWordID);

		String[] items = startSpan.split("-");
		int start = Integer.valueOf(items[0]);

		items = endSpan.split("-");
		int end = Integer.valueOf(items[1]);

		return rawText.substring(start, end+1);
	}

	// Since this contains the left, but does not contain the right
	public String getRawSpan (int sentID, int startWordID, int endWordID) {
		if (tok2rawMap == null)	{
			fillTok2RawMap();
		}

		List<String> alignments = tok2rawMap.get(sentID);

		String startSpan = alignments.get(startWordID);
		String endSpan = alignments.get(endWordID);

		String[] items = startSpan.split("-");
		int start = Integer.valueOf(items[0]);

		items = endSpan.split("-");
		int end = Integer.valueOf(items[1]);

		return start + "-" + (end + 1);
	}

	/**
	 * Returns the first number of the token's span, its inclusive raw start. A non-numeric field
	 * throws here, while getStartSpan would step to a neighbouring token instead.
	 */
	public int getRawStart(int sentID, int wordID) {
		if (tok2rawMap == null) {
			fillTok2RawMap();
		}

		List<String> alignments = tok2rawMap.get(sentID);
		String startSpan = alignments.get(wordID);
		String[] items = startSpan.split("-");
		int start = Integer.valueOf(items[0]);

		return start;
	}
	
	/**
	 * Returns the second number of the token's span, which is the inclusive raw end.
	 */
	public int getRawEnd(int sentID, int wordID) {
		if (tok2rawMap == null) {
			fillTok2RawMap();
		}

		List<String> alignments = tok2rawMap.get(sentID);
		String span = alignments.get(wordID);
		String[] items = span.split("-");
		int end = Integer.valueOf(items[1]);

		return end;
	}

	/**
	 * Writes the five-field tab layout that the three-argument constructor reads, ordered by
	 * ascending sentence ID because allEntities is a TreeMap. The trailing newline is trimmed, and
	 * no entities give "".
	 */
	public String entity2String() {
		String outString = "";
		if (allEntities == null)	{
			return outString;
		}

		for (int sentID : allEntities.keySet()) {
			List<Quadruple<Integer, Integer, String, String>> entities = allEntities.get(sentID);

			for (Quadruple<Integer, Integer, String, String> entity : entities) {
				int start = entity.getFirst();
				int end = entity.getSecond();
				String entityString = entity.getThird();
				String entityType = entity.getFourth();

				outString = outString + sentID + "\t" + start + "\t"
						+ end + "\t" + entityString + "\t" + entityType + "\n";
			}
		}

		return outString.trim();
	}


	/**
	 * Each newline-separated line of tokInfo is one sentence, and each whitespace-separated item
	 * is one token's span. The lists come from Arrays.asList and so have a fixed size.
	 */
	public void fillTok2RawMap() {
		String[] lines = tokInfo.split("\n");

		tok2rawMap = new ArrayList<List<String>>(lines.length);
		for (int i = 0; i < lines.length; i++) {
			List<String> spans = Arrays.asList(lines[i].split("\\s+"));
			tok2rawMap.add(spans);
		}
	}

	/**
	 * Fields 2 and 3 of the passage ID are character offsets into docText, start inclusive and end
	 * exclusive as in substring. The ID is split on tabs if it contains one, otherwise on hyphens,
	 * so in the hyphen form no field may contain a hyphen itself.
	 */
	public String extractTokPassage(String passageID) {
		String[] items = passageID.split("-");
		if (passageID.contains("\t")) {
			items = passageID.split("\t");
		}

		int start = Integer.valueOf(items[2]);
		int end = Integer.valueOf(items[3]);

		return StrUtils.concatenate(docText.substring(start, end));
	}

	/**
	 * Fields 4 and 5 give the sentence range and fields 6 and 7 the token range within it, both
	 * ends exclusive. The raw text between them is returned, or the docText slice from
	 * extractTokPassage when the raw lookup comes back empty.
	 */
	public String extractRawPassage(String passageID) {
		String[] items = passageID.split("-");
		if (passageID.contains("\t")) {
			items = passageID.split("\t");
		}

		String curDocID = items[0];

		Integer.valueOf(items[2]); // docStart

		Integer.valueOf(items[3]); // docEnd

		int sentStart = Integer.valueOf(items[4]); // Semantics, it starts with 0
		int sentEnd = Integer.valueOf(items[5]);

		int startOffsetWithinSentence = Integer.valueOf(items[6]);
		int endOffsetWithinSentence = Integer.valueOf(items[7]);

		String result = extractRawPassage(sentStart, sentEnd, startOffsetWithinSentence, endOffsetWithinSentence);

		if (result.isEmpty()) {
			result = extractTokPassage(passageID);
		}
		
		return result;
	}
	
	/**
	 * Works like extractRawPassage, but maps offsets with getRawStart and getRawEnd, which have no
	 * fallback for non-numeric spans, and makes no empty-result check.
	 */
	public String extractRawPassage2(String passageID) {
		String[] items = passageID.split("-");
		if (passageID.contains("\t")) {
			items = passageID.split("\t");
		}

		Integer.valueOf(items[2]); // docStart

		Integer.valueOf(items[3]); // docEnd

		int sentStart = Integer.valueOf(items[4]); // Semantics, it starts with 0
		int sentEnd = Integer.valueOf(items[5]);

		int startOffsetWithinSentence = Integer.valueOf(items[6]);
		int endOffsetWithinSentence = Integer.valueOf(items[7]);


		// Consider the sentence separation
		if (startOffsetWithinSentence != 0)	{
			sentStart--;
		}

		int rawStart = getRawStart(sentStart, startOffsetWithinSentence);
		int rawEnd = getRawEnd(sentEnd-1, endOffsetWithinSentence-1);

		String extractedRawPassage = rawText.substring(rawStart, rawEnd+1);
		extractedRawPassage = StrUtils.concatenate(extractedRawPassage);
		return extractedRawPassage;
	}
	
	/**
	 * Finds a token's raw end even when its span is partly non-numeric. It tries the end field,
	 * then the start field, then moves forward to the next token, crossing into the next sentence
	 * if needed. It returns -1 once it runs past the last sentence. Example: spans "3-7 x-x 12-15"
	 * at offset 1 give 15.
	 */
	private int getEndSpan(int sentID, int wordOffset) {
		if (sentID >= tok2rawMap.size()) {
			return -1;
		}

		String span = tok2rawMap.get(sentID).get(wordOffset);
		String[] items = span.split("-");
		
		
		// first assume the end offset exists
		if (NumUtils.isInteger(items[1])) {
			return Integer.valueOf(items[1]);
		}	else if (NumUtils.isInteger(items[0]))	{
			return Integer.valueOf(items[0]);
		}	else	{
			if (wordOffset + 1 < tok2rawMap.get(sentID).size())	{
				return getEndSpan(sentID, wordOffset+1);
			}	else	{
				return getEndSpan(sentID+1, 0);
			}
		}
	}
	
	/**
	 * Mirrors getEndSpan but walks backward: the start field, then the end field, then the
	 * previous token, crossing into the previous sentence if needed. A negative sentence, or
	 * passing the first token of sentence 0, gives 0. Example: spans "0-2 x-x 6-9" at offset 1
	 * give 0.
	 */
	private int getStartSpan(int sentID, int wordOffset) {
		if (sentID < 0) {
			return 0;
		}
		
		// An offset past the sentence's last token moves once, to the first token of the next
		// sentence.
		if (tok2rawMap.get(sentID).size() <= wordOffset) {
			sentID = sentID + 1;
			wordOffset = 0;
		}

		String span = tok2rawMap.get(sentID).get(wordOffset);
		String[] items = span.split("-");
		
		// first assume the first one exists
		if (NumUtils.isInteger(items[0])) {
			return Integer.valueOf(items[0]);
		}	else if (NumUtils.isInteger(items[1]))	{
			return Integer.valueOf(items[1]);
		}	else	{
			if (wordOffset > 0)	{
				return getStartSpan(sentID, wordOffset-1);
			}	else if (sentID == 0)	{
				return 0;
			}	else	{
				return getStartSpan(sentID-1, tok2rawMap.get(sentID-1).size()-1);
			}
		}
	}

	/**
	 * Both end arguments are exclusive, hence the -1 on each. The start comes from getStartSpan
	 * and the end from getEndSpan, and the raw end is inclusive, so the slice runs to end+1.
	 * Example: sentences 2 to 3 with offsets 1 to 4 take token 1 through token 3 of sentence 2.
	 */
	public String extractRawPassage(int sentStart, int sentEnd, int startOffsetWithinSentence, 
			int endOffsetWithinSentence) {
		if (tok2rawMap == null)	{
			fillTok2RawMap();
		}

		int start = getStartSpan(sentStart, startOffsetWithinSentence);	
		int end = getEndSpan(sentEnd-1, endOffsetWithinSentence-1);
		
		// Covers the -1 from getEndSpan and any inverted range. The empty result makes the
		// passage-ID overload fall back to the token text.
		if (end <= start) {
			return "";
		}
		
		String extractedRawPassage = rawText.substring(start, end+1);
		extractedRawPassage = StrUtils.concatenate(extractedRawPassage);
		return extractedRawPassage;
	}

	@Override
	public int compareTo(AnswerDocument o) {
		return 0;
	}

	/**
	 * Reads a "<DOCID>" line followed by the ID line, skips to "<TEXT>", and joins the lines up to
	 * "</TEXT>". Markers must be whole lines, because equals is used. A document is kept only if
	 * some text line neither starts with "#" nor equals "null".
	 */
	public static List<AnswerDocument> readDocuments_plain(String inpath) throws IOException {
		List<AnswerDocument> documents = new ArrayList<AnswerDocument>();

		BufferedReader inFile = IOUtils.build_UTF8_InputStream(inpath);
		try {
		String line = "";
		while ((line = inFile.readLine()) != null) {
			if (!line.equals("<DOCID>")) {
				continue;
			}

			String docID = inFile.readLine();

			while (!(line = inFile.readLine()).equals("<TEXT>")) {}
			String text = null;

			boolean hasContent = false;
			while (!(line = inFile.readLine()).equals("</TEXT>")) {
				if (text == null) {
					text = line;	
				}	else	{
					text = text + "\n" + line;
				}

				if (!hasContent && !line.startsWith("#") && !line.equals("null")) {
					hasContent = true;	
				}
			}

			if (hasContent) {
				AnswerDocument aDoc = new AnswerDocument(docID, text);
				documents.add(aDoc);
			}
		}
		} finally {
			inFile.close();
		}
		return documents;
	}
	
	/**
	 * After the ID, each document must hold RAW, TEXT, PARSE and TOKINFO blocks in that order,
	 * each found by skipping lines to its opening marker. A document is dropped when its raw or
	 * token text has no content or its parse is empty. The rest of a dropped document is skipped
	 * by the search for the next "<DOCID>".
	 */
	public static List<AnswerDocument> readDocuments_plain2(String inpath) throws IOException {
		List<AnswerDocument> documents = new ArrayList<AnswerDocument>();

		BufferedReader inFile = IOUtils.build_UTF8_InputStream(inpath);
		try {
		String line = "";
		while ((line = inFile.readLine()) != null) {
			if (!line.equals("<DOCID>")) {
				continue;
			}
			
			String docID = inFile.readLine();

			//Read the raw text
			while (!(line = inFile.readLine()).equals("<RAW>")) {}
			String rawText = null;

			boolean hasContent = false;
			while (!(line = inFile.readLine()).equals("</RAW>")) {
				if (rawText == null) {
					rawText = line;	
				}	else	{
					rawText = rawText + "\n" + line;
				}

				// Content lines here must also be nonempty. For TEXT, at least one such line must
				// also have three or more tokens.
				if (!hasContent && !line.startsWith("#") && !line.equals("null") && !line.isEmpty()) {
					hasContent = true;	
				}
			}
			
			// skip the document if the raw text is empty
			if (!hasContent) {
				continue;
			}
			
			rawText = StringEscapeUtils.unescapeXml(rawText);
			if (rawText == null || rawText.isEmpty())	{
				continue;
			}
			
			// Then read the tokenized raw text
			while (!(line = inFile.readLine()).equals("<TEXT>")) {}
			String text = null;

			hasContent = false;
			while (!(line = inFile.readLine()).equals("</TEXT>")) {
				if (text == null) {
					text = line;	
				}	else	{
					text = text + "\n" + line;
				}

				if (!hasContent && !line.startsWith("#") && !line.equals("null") && !line.isEmpty()) {
					int sent_len = line.split("\\s+").length;
					if (sent_len < 3)	{
						// This only stops a short line from marking content; the line has already
						// been appended to text.
						continue;
					}
					hasContent = true;	
				}
			}
			
			// skip the document if the tokenized text is empty
			if (!hasContent) {
				continue;
			}
			
			text = StringEscapeUtils.unescapeXml(text);
			if (text == null || text.isEmpty())	{
				continue;
			}
			
			// Read the parse
			while (!(line = inFile.readLine()).equals("<PARSE>")) {}
			String parseInfo = null;
			while (!(line = inFile.readLine()).equals("</PARSE>")) {
				// Keeps what follows the first colon of each parse line, trimmed. A line without a
				// colon is kept whole, since indexOf gives -1.
				line = line.substring(line.indexOf(":")+1).trim();
				
				if (parseInfo == null) {
					parseInfo = line;	
				}	else	{
					parseInfo = parseInfo + "\n" + line;
				}
			}
			
			parseInfo = StringEscapeUtils.unescapeXml(parseInfo);
			if (parseInfo == null || parseInfo.isEmpty())	{
				continue;
			}
			
			// Read the TokInfo
			String tokinfo = null;
			String entitiesInfo = null;
			int sentID = 0;
			// Each outer pass consumes one line and then reads up to "</SENT>". sentID counts
			// these blocks from 0 and must follow the sentence order of TEXT, so that tokinfo
			// lines and entity sentence IDs line up.
			while (!(line = inFile.readLine()).equals("</TOKINFO>")) {
				String curLine = null;
				String allTokens = null;
				while (!(line = inFile.readLine()).equals("</SENT>")) {
					// Only lines starting with "T:" are token lines. Their whitespace fields 4 and
					// 5 are the raw start and end, joined as "start-end" and separated by spaces
					// within a sentence.
					if (!line.startsWith("T:")) {
						continue;
					}
					
					if (allTokens == null)	{
						allTokens = line;
					}	else	{
						allTokens = allTokens + "\n" + line;
					}
					String[] items = line.split("\\s");
					String start = items[4];
					String end = items[5];
					
					String curSpan = start + "-" + end;
					if (curLine == null)	{
						curLine = curSpan;
					}	else	{
						curLine = curLine + " " + curSpan;
					}
				}
				
				// Entities are grouped from fields 8 and 9 of the same token lines.
				String curEntities = extractAllEntities(allTokens, sentID);
				
				if (tokinfo == null)	{
					tokinfo = curLine;
				}	else	{
					tokinfo = tokinfo + "\n" + curLine;
				}
				
				if (curEntities != null && !curEntities.isEmpty())	{
					if (entitiesInfo == null)	{
						entitiesInfo = curEntities;
					}	else	{
						entitiesInfo = entitiesInfo + "\n" + curEntities;
					}
				}
				
				sentID++;
			}
	
			// The constructor stores rawText and tokinfo before setEntityInfo reads them through
			// getChunk. A null entitiesInfo leaves allEntities null.
			AnswerDocument aDoc = new AnswerDocument(docID, text, rawText, tokinfo);
			aDoc.setParseInfo(parseInfo);
			aDoc.setEntityInfo(entitiesInfo);
			documents.add(aDoc);
			
		}

		} finally {
			inFile.close();
		}
		return documents;
	}

	// A reader that does not resolve external entities
	private static SAXReader createReader() {
		// Turns off external general and parameter entities and the loading of external DTDs. If
		// the parser rejects a feature, the error is printed and the reader is returned with the
		// features set so far.
		SAXReader reader = new SAXReader();
		try {
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (SAXException e) {
			e.printStackTrace();
		}
		return reader;
	}

	/**
	 * Each direct child of the XML root becomes one document. A parse error is printed, and then
	 * it surfaces as an IOException because document stays null.
	 */
	public static List<AnswerDocument> readDocuments(String inpath) throws IOException {
		List<AnswerDocument> documents = new ArrayList<AnswerDocument>();

		SAXReader reader = createReader();
		Document document = null;

		// Load the document passage
		try {
			document = reader.read(new File(inpath));
		} catch (DocumentException e) {
			e.printStackTrace();		
		}

		if (document == null) {
			throw new IOException("Cannot read XML documents from " + inpath);
		}

		Element root = document.getRootElement();
		Iterator<Element> docIter = root.elementIterator();
		while (docIter.hasNext()) {
			Element docElement = docIter.next();
			AnswerDocument cur_document = readDocumentFromXMLFile(docElement);
			documents.add(cur_document);
		}

		return documents;
	}

	/**
	 * Only the trimmed DOCID and TEXT children are read. The offset, parse and entity methods need
	 * fields that these documents leave null.
	 */
	private static AnswerDocument readDocumentFromXMLFile(Element docElement) {
		String docID = docElement.elementText("DOCID").trim();
		String docText = docElement.elementText("TEXT").trim();
		AnswerDocument aDoc = new AnswerDocument(docID, docText);
		return aDoc;
	}

	/**
	 * Builds (start word, exclusive end word, entity words, type) from token lines that line up
	 * one-to-one with the sentence's words. A line of at most six fields closes the open entity,
	 * and lines of seven to nine fields are skipped. Otherwise field 6 is the name, and fields 7
	 * and 9 form the type, joined when they differ. Lines in a row with the same name extend one
	 * entity. Example: names A, A, B give (0, 2, "w0 w1", tA) and (2, 3, "w2", tB).
	 */
	public static List<Quadruple<Integer, Integer, String, String>> extractAllEntities(String text, String sentence) {
		String[] words = sentence.split("\\s+");
		List<Quadruple<Integer, Integer, String, String>> entities = new ArrayList<Quadruple<Integer, Integer, String, String>>();

		String[] lines = text.trim().split("\n");

		int start = 0;
		int end = 0;

		String entityName = null;
		String entityType = null;
		String entity = null;

		for (int i = 0; i < lines.length; i++) {
			String[] items = lines[i].split("\\s+");

			if (items.length <= 6) {
				if (entityName != null) {
					end = i;
					entities.add(new Quadruple<Integer, Integer, String, String>(start, end, entity, entityType));

					// Initialize 
					start = i;
					entityName = null;
					entityType = null;
					entity = null;
				}

				continue;
			}

			if (items.length < 10) {
				continue;
			}

			// Every line index that reaches this step needs a word at the same index in the
			// sentence.
			String curWord = words[i];
			String curEntityName = items[6];
			String curEntityType1 = items[7];
			String curEntityType2 = items[9];

			String curEntityType = curEntityType1;
			if (!curEntityType2.equals(curEntityType1)) {
				curEntityType = curEntityType + " " + curEntityType2;
			}

			if (entityName != null) {
				// Check the entity name is the same whether it is the same entity
				if (!entityName.equals(curEntityName)) {
					// Put the previous entity into the collection
					end = i;
					entities.add(new Quadruple<Integer, Integer, String, String>(start, end, entity, entityType));

					// Assign the new entity name
					start = i;
					entityName = curEntityName;
					entityType = curEntityType;
					entity = curWord;
				}	else	{
					entity = entity + " " + curWord;
				}
			}	else	{
				// Create a new entity name
				start = i;
				entityName = curEntityName;
				entityType = curEntityType;
				entity = curWord;
			}
		}

		if (entityName != null) {
			entities.add(new Quadruple<Integer, Integer, String, String>(start, lines.length, entity, entityType));
		}

		return entities;
	}

	/**
	 * Runs a command built from system properties, with defaults, followed by the document ID. It
	 * wraps the trimmed output in a DOCS root so that bare document elements form one XML
	 * document, then passes the result to parseOneDocument.
	 */
	public static AnswerDocument fetchOneDocument(String docID) {
		// The properties renviza.getdoc.script and renviza.getdoc.index set the script and index.
		String cmdLine = System.getProperty("renviza.getdoc.script", "/nls/p/1172/e/getDoc.perl") + " --index "
				+ System.getProperty("renviza.getdoc.index", "/nls/p/1172/ws2/qa/corpora/en.wiki.ents.index") + " " + docID;
		String result = Shell.execute(cmdLine);
		result = "<DOCS>\n" + result.trim() + "\n</DOCS>";
		return parseOneDocument(result);
	}

	/**
	 * Returns the document built from the last child of the root, or null if the root has no
	 * children. Malformed XML is printed and then reported as an IllegalArgumentException.
	 */
	public static AnswerDocument parseOneDocument(String text)	{
		AnswerDocument curDoc = null;

		SAXReader reader = createReader();
		Document document = null;

		// Load the document passage
		try {
			InputStream instream = new ByteArrayInputStream(text.getBytes());
			document = reader.read(instream);
		} catch (DocumentException e) {
			e.printStackTrace();		
		}

		if (document == null) {
			throw new IllegalArgumentException("Text is not a well-formed XML document");
		}

		Element root = document.getRootElement();
		Iterator<Element> docIter = root.elementIterator();
		while (docIter.hasNext()) {
			Element docElement = docIter.next();
			curDoc = readDocumentFromXMLFile(docElement);
		}
		return curDoc;
	}

	/**
	 * Groups consecutive token lines that share field 8 and emits "sid\tstart\tend\ttype" lines,
	 * with end being the first index after the group. A line with at most 8 fields, or the end of the
	 * text, closes the open group. For example, ids X, X at lines 1 and 2 and a short line at 3
	 * give "sid\t1\t3\ttype".
	 */
	public static String extractAllEntities(String text, int sentID) {
		String[] lines = text.trim().split("\n");

		int start = 0;
		int end = 0;

		String entityID = null;
		String entityType = null;

		String outString = null;

		for (int i = 0; i < lines.length; i++) {
			String[] items = lines[i].split("\\s+");

			if (items.length <= 8) {
				if (entityID != null) {
					end = i;
					String curItem = sentID + "\t" + start + "\t"
							+ end + "\t" + entityType;

					if (outString == null) {
						outString = curItem;	
					}	else	{
						outString = outString + "\n" + curItem;
					}

					// Initialize 
					start = i;
					entityID = null;
					entityType = null;
				}

				continue;
			}

			String curEntityID = items[8];
			String curEntityType = items[9];

			if (entityID != null) {
				// Check the entity name is the same whether it is the same entity
				if (!entityID.equals(curEntityID)) {
					// Put the previous entity into the collection
					end = i;
					String curItem = sentID + "\t" + start + "\t"
							+ end + "\t" + entityType;

					if (outString == null) {
						outString = curItem;	
					}	else	{
						outString = outString + "\n" + curItem;
					}

					// Assign the new entity name
					start = i;
					entityID = curEntityID;
					entityType = curEntityType;
				}
			}	else	{
				// Create a new entity name
				start = i;
				entityID = curEntityID;
				entityType = curEntityType;
			}
		}

		// The open group ends at lines.length, one past the last token line.
		if (entityID != null) {
			String curItem = sentID + "\t" + start + "\t"
					+ lines.length + "\t" + entityType;
			outString = outString == null ? curItem : outString + "\n" + curItem;
		}

		// Returns null, not "", when no group was found; readDocuments_plain2 checks for both.
		return outString;
	}

	/**
	 * Loads documents with readDocuments_plain2 and prints each entity's text and type for every
	 * sentence with more than two entities.
	 */
	public static void main(String[] args) throws IOException {
		Set<String> pronouns = new HashSet<String>(Arrays.asList("he", "she", "they", "his", "him", "her", "who"));
		String inpath = "/nls/p/1172/ws2/qa/corpora/en_gigaword/abc.txt";
		List<AnswerDocument> docs = AnswerDocument.readDocuments_plain2(inpath);

		System.out.println("Number of documents " + docs.size());

		for (AnswerDocument doc : docs) {
			int sentNum = doc.gentSentenceSize();
			int numCandidates = 0;

			for (int i = 0; i < sentNum; i++) {
				List<Quadruple<Integer, Integer, String, String>> curEntities = doc.getEntities(i);

				if (curEntities == null || curEntities.size() <= 2) {
					continue;
				}

				boolean ignore = false;
				for (Quadruple<Integer, Integer, String, String> entity : curEntities) {
					System.out.println(entity.getThird() + "\t" + entity.getFourth());
					if (pronouns.contains(entity.getThird().toLowerCase())) {
						ignore = true;
					}
				}

				String sentText = doc.getSentence(i);

				int sentLength = sentText.split("\\s+").length;

				numCandidates ++;
			}
		}
		System.out.println("DONE!");
	}
}
