/*
 * Checks how far the answer ids of the question TSV files are covered by PAU ids, technote doc ids
 * and each other, and converts those TSV files into the tag-per-line XML read by
 * Competition6IOUtils.readQuestionSet. Three readers gather ids into sorted sets: from quoted PAU
 * attributes, from the columns after the header width in a TSV, and from <docid> lines. The test
 * methods union the sets they need and print sizes and overlap counts. The converters share one
 * row layout, where the header names the columns and any extra columns are answer data.
 */
package renviza.watson.wea.competition6;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;

import renviza.util.IOUtils;

/**
 * Answer ID coverage checks and conversion of question TSV files to XML.
 *
 */
public class DataPreprocessing6_2 {

	
	public static Set<String> readAllAIDsFromPAUSet(String inpath) throws IOException {
		Set<String> allAIDs = new TreeSet<String>();
		
		BufferedReader inFile = IOUtils.build_UTF8_InputStream(inpath);
		String line = "";
		String ADI;
		while((line = inFile.readLine()) != null) {
			line = line.trim();
			if(!line.startsWith("<PAU id=")) {
				continue;
			}
			// The id is the text between the first and last double quote of the trimmed line, so
			// <PAU id="P7"> gives P7.
			ADI = line.substring(line.indexOf("\"") + 1, line.lastIndexOf("\""));
			allAIDs.add(ADI);
		}
		inFile.close();
		
		return allAIDs;
	}
	
	
	public static Set<String> readAllAIDs(String inpath) throws IOException {
		Set<String> allAIDs = new TreeSet<String>();
		
		BufferedReader inFile = IOUtils.build_UTF8_InputStream(inpath);
		// The first line is the header; its column count marks where the answer columns start in
		// every later row.
		String line = inFile.readLine().trim();
		String[] headings = line.split("\t");
		String[] items;
		while((line = inFile.readLine()) != null) {
			line = line.trim();
			items = line.split("\t");
			// rows without answer columns carry no answer IDs
			if(items.length <= headings.length) {
				continue;
			}
			// From the first column past the header, every second column is an answer id: with 5
			// headings and a 9-column row, columns 5 and 7 are taken.
			for(int i = headings.length; i < items.length; i += 2) {
				allAIDs.add(items[i].trim());
			}
		}
		inFile.close();
		
		return allAIDs;
	}

	
	public static Set<String> readAllDocID(String inpath) throws IOException {
		Set<String> allAIDs = new TreeSet<String>();
		
		BufferedReader inFile = IOUtils.build_UTF8_InputStream(inpath);
		String line = "";
		String curDocID;
		while((line = inFile.readLine()) != null) {
			line = line.trim();
			if(!line.startsWith("<docid>")) continue;
			// The doc id is the text between the first '>' and the last '<' of the trimmed line.
			curDocID = line.substring(line.indexOf(">") + 1, line.lastIndexOf("<"));
			allAIDs.add(curDocID);
		}
		inFile.close();

		return allAIDs;
	}
	
	
	public static void test_if_all_aid_in_PAU_set() throws IOException {
		Set<String> allAIDs = new TreeSet<String>();
		allAIDs.addAll(readAllAIDs("/5mb/e/qaRanker01/competition6/original/w4s_6.2_index_train.tab"));
		allAIDs.addAll(readAllAIDs("/5mb/e/qaRanker01/competition6/original/w4s_6.2_other_train.tab"));
		allAIDs.addAll(readAllAIDs("/5mb/e/qaRanker01/competition6/original/w4s_6.2_validation.tab"));
		System.out.println(allAIDs.size());
		
		Set<String> allIDs = readAllAIDsFromPAUSet("/5mb/e/qaRanker01/competition6/raw/PAUs.xml");
		System.out.println(allIDs.size());
		
		int contain = 0;
		int uncontain = 0;
		// Each distinct answer id is counted once as found or not found among the PAU ids, so the
		// two printed counts add up to the first printed size.
		for(String AID : allAIDs) {
			if(allIDs.contains(AID)) {
				contain++;
			} else {
				uncontain++;
			}
		}
		System.out.println(contain);
		System.out.println(uncontain);
	}
	
	public static void test_coverage_between_validation_and_train() throws IOException {
		Set<String> train_AIDs = new TreeSet<String>();
		train_AIDs.addAll(readAllAIDs("/5mb/e/qaRanker01/competition6/original/w4s_6.3_index_train.tab"));
		train_AIDs.addAll(readAllAIDs("/5mb/e/qaRanker01/competition6/original/w4s_6.3_other_train.tab"));
		Set<String> validation_AIDs = readAllAIDs("/5mb/e/qaRanker01/competition6/original/w4s_6.3_validation.tab");
		
		System.out.println(train_AIDs.size());
		System.out.println(validation_AIDs.size());
		
		int covered = 0;
		// Counts distinct validation answer ids also seen in train, not validation questions.
		for(String v_aid : validation_AIDs) {
			if(train_AIDs.contains(v_aid)) covered++;
		}
		System.out.println(covered);
	}
	
	public static void test_coverage_on_technotes() throws IOException {
		Set<String> train_AIDs = new TreeSet<String>();
		train_AIDs.addAll(readAllAIDs("/5mb/e/qaRanker01/competition6/original/w4s_6.2_index_train.tab"));
		train_AIDs.addAll(readAllAIDs("/5mb/e/qaRanker01/competition6/original/w4s_6.2_other_train.tab"));
		train_AIDs.addAll(readAllAIDs("/5mb/e/qaRanker01/competition6/original/w4s_6.2_validation.tab"));
		
		Set<String> docIDs = readAllDocID("/5mb/e/qaRanker01/competition6/raw/technotes.xml");
		
		
		int covered = 0;
		// Ids missing from the technotes are printed one per line before the summary totals.
		for(String v_aid : train_AIDs) {
			if(docIDs.contains(v_aid)) {
				covered++;
			} else {
				System.out.println(v_aid);
			}
		}
		System.out.println("IDs in question set:" + train_AIDs.size());
		System.out.println("IDs in technotes:" + docIDs.size());
		System.out.println(covered);
	}
	
	public static void test_coverage_by_technotes_and_train() throws IOException {
		Set<String> train_AIDs = new TreeSet<String>();
		train_AIDs.addAll(readAllAIDs("/5mb/e/qaRanker01/competition6/original/w4s_6.3_index_train.tab"));
		train_AIDs.addAll(readAllAIDs("/5mb/e/qaRanker01/competition6/original/w4s_6.3_other_train.tab"));
		
		Set<String> docIDs = readAllDocID("/5mb/e/qaRanker01/competition6/raw/technotes.xml");
		// Technote doc ids are merged into the train set so one lookup tests coverage by either
		// source.
		train_AIDs.addAll(docIDs);
		
		Set<String> validation_AIDs = readAllAIDs("/5mb/e/qaRanker01/competition6/original/w4s_6.3_validation.tab");
		
		System.out.println(train_AIDs.size());
		System.out.println(validation_AIDs.size());
		
		int covered = 0;
		for(String v_aid : validation_AIDs) {
			if(train_AIDs.contains(v_aid)) covered++;
		}
		System.out.println(covered);
	}
	
	
	public static void tsv2xml(String inpath, String outpath, boolean isTrain) throws IOException {
        // Only these columns are written out; every other column is dropped.
        Set<String> keep_fields = new TreeSet<String>(Arrays.asList("id", "business_impact", "problem_title", "problem_desc"));
        BufferedReader inFile = IOUtils.build_UTF8_InputStream(inpath);
        BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outpath);

        String line = inFile.readLine().trim();
        String[] headings = line.split("\t");

        int num = 0;
        while((line = inFile.readLine()) != null) {
            // num counts data rows from 1, header excluded, and is the row number printed in the
            // diagnostics.
            num++;
            // Leading whitespace and control characters are stripped except tab (0x09), so an
            // empty first column still lines up with its heading; trailing ones, tabs included,
            // are all stripped.
            line = line.replaceAll("^[\\x00-\\x08\\x0A-\\x20]+|[\\x00-\\x20]+$", "");
            String[] items = line.split("\t");
            // A row shorter than the header is reported and skipped; with isTrain a row with no
            // extra columns is skipped too, while otherwise it is written without an <answers>
            // line.
            if(items.length < headings.length) {
                System.out.println("too short: " + num);
            } else if(isTrain && items.length == headings.length) {
                System.out.println("no answer: " + num);
            } else {
                outFile.write("<question>\n");
                // write header and content
                for(int i = 0; i < headings.length; i++) {
                    // Empty cells are left out entirely, so a question may lack some field tags.
                    if(items[i] == null || items[i].equals("")) continue;
                    if(keep_fields.contains(headings[i]) == false) {
                        continue;
                    }
                    // readQuestionSet needs the <id> line right after <question>, so the output
                    // reads back only if the id column comes before the other kept columns and is
                    // nonempty.
                    if(headings[i].equals("id")) {
                        outFile.write("<id>" + items[i] + "</id>\n");
                    } else {
                        // Other fields use an open tag, one content line and a close tag, so the
                        // reader keeps the content line as text and drops both tag lines.
                        outFile.write("<" + headings[i] + ">\n");
                        outFile.write(items[i] + "\n");
                        outFile.write("</" + headings[i] + ">\n");
                    }
                }
                // write answer_ids
                if(items.length > headings.length) {
                    String outString = "";
                    // All extra columns are joined with single spaces; the reader later keeps
                    // every other token of this line as an answer id.
                    for(int i = headings.length; i < items.length; i++) {
                        outString += " " + items[i];
                    }
                    outFile.write("<answers>" + outString.trim() + "</answers>\n");
                }
                outFile.write("</question>\n");
            }
        }

        inFile.close();
        outFile.close();
    }

    public static void dumpoutNonEnglishSentences(String inpath, String outpath) throws IOException {
        Set<String> keep_fields = new TreeSet<String>(Arrays.asList("id", "business_impact", "problem_title", "problem_desc"));
        BufferedReader inFile = IOUtils.build_UTF8_InputStream(inpath);
        BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outpath);

        String line = inFile.readLine().trim();
        String[] headings = line.split("\t");

        int num = 0;
        while((line = inFile.readLine()) != null) {
            num++;
            line = line.replaceAll("^[\\x00-\\x08\\x0A-\\x20]+|[\\x00-\\x20]+$", "");
            String[] items = line.split("\t");
            if(items.length < headings.length) {
                System.out.println("too short: " + num);
            } else if(items.length == headings.length) {
                System.out.println("no answer: " + num);
            } else if(Tokenizer4Comp6.isEnglish(line)) {
                continue;
            } else {
                outFile.write("<question>\n");
                // write header and content
                for(int i = 0; i < headings.length; i++) {
                    if(items[i] == null || items[i].equals("")) continue;
                    if(keep_fields.contains(headings[i]) == false) {
                        continue;
                    }
                    if(headings[i].equals("id")) {
                        outFile.write("<id>" + items[i] + "</id>\n");
                    } else {
                        outFile.write("<" + headings[i] + ">\n");
                        outFile.write(items[i] + "\n");
                        outFile.write("</" + headings[i] + ">\n");
                    }
                }
                // write answer_ids
                if(items.length > headings.length) {
                    String outString = "";
                    for(int i = headings.length; i < items.length; i++) {
                        outString += " " + items[i];
                    }
                    outFile.write("<answers>" + outString.trim() + "</answers>\n");
                }
                outFile.write("</question>\n");
            }
        }

        inFile.close();
        outFile.close();
    }



	
	public static void main(String[] args) throws IOException {
		// Only the technote coverage check runs; the other checks and conversions are called from
		// nowhere in this class.
		test_coverage_on_technotes();
		
		System.out.println("DONE!");
	}
	
}
