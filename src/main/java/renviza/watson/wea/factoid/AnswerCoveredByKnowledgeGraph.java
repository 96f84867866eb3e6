/*
 * Measures how many training answers match knowledge-graph entities. coverage loads a lowercased
 * entity set from DBpedia, Freebase or both, then checks each tab-separated row's answer and
 * answer patterns against that set. Matching rows write the matched string to a covered file, and
 * the rest write the answer and question id to an uncovered file; both files are named by the
 * graph type. The two counts are then printed, and main runs this once on a fixed training file
 * with type both.
 */
package renviza.watson.wea.factoid;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import renviza.util.IOUtils;

public class AnswerCoveredByKnowledgeGraph {

	public static Set<String> readEntitiesFromFreebase() throws IOException {
		Set<String> entities = new TreeSet<String>();

		String inpath = "/nls/p/1172/ws2/qa/knowledgeGraph/freebase.entities.gz";
		BufferedReader inFile = IOUtils.openInGZip(inpath);
		String line = "";

		while ((line = inFile.readLine()) != null) {
			String[] items = line.split("\t");

			// Takes the second tab column and drops its first and last character before
			// lowercasing; for a value of length 7 that keeps characters 1 to 5.
			String entity = items[1];
			entity = entity.substring(1, entity.length() - 1);
			entities.add(entity.toLowerCase());
		}

		inFile.close();

		return entities;
	}

	public static Set<String> readEntitiesFromDbpedia() throws IOException {
		String dbpediaPath = "/nls/p/1172/ws2/qa/knowledgeGraph/dbpedia.entities";
		BufferedReader dbInFile = IOUtils.build_UTF8_InputStream(dbpediaPath);
		String line = "";
		Set<String> entities = new TreeSet<String>();

		while ((line = dbInFile.readLine()) != null) {
			String[] items = line.split("\t");

			// Only the first tab column is kept, lowercased so it compares with the lowercased
			// answers and patterns.
			entities.add(items[0].toLowerCase());
		}

		dbInFile.close();

		return entities;
	}

	public static void coverage(String inpath, String knowledgeGraphType)
			throws IOException {
		System.out.println(knowledgeGraphType);

		Set<String> entities = null;
		// Only dbpedia, freebase and both fill the set; any other type leaves it null, and the
		// size call below then throws NullPointerException. For both, the Freebase entities are
		// added into the DBpedia TreeSet, so a name found in both graphs counts once.
		if (knowledgeGraphType.equals("dbpedia")) {
			entities = readEntitiesFromDbpedia();
		} else if (knowledgeGraphType.equals("freebase")) {
			entities = readEntitiesFromFreebase();
		} else if (knowledgeGraphType.equals("both")) {
			entities = readEntitiesFromDbpedia();
			entities.addAll(readEntitiesFromFreebase());
		}

		System.out.println("Number of entities: " + entities.size());

		String coveredOutPath = "/5mb/e/qaRanker01/factoid/comp7/coveredby"
				+ knowledgeGraphType;
		String uncoveredOutPath = "/5mb/e/qaRanker01/factoid/comp7/uncoveredby"
				+ knowledgeGraphType;
		BufferedWriter coveredOutFile = IOUtils
				.build_UTF8_OutputStream(coveredOutPath);
		BufferedWriter uncoveredOutFile = IOUtils
				.build_UTF8_OutputStream(uncoveredOutPath);

		int covered = 0;
		int uncovered = 0;
		Set<String> coveredAnswers = new TreeSet<String>();
		Set<String> uncoveredAnswers = new TreeSet<String>();

		BufferedReader inFile = IOUtils.build_UTF8_InputStream(inpath);
		String line = "";

		while ((line = inFile.readLine()) != null) {
			String[] items = line.split("\t");

			String qid = items[0];
			String text = items[1];
			String answerLiteral = items[2].toLowerCase();
			// The first two characters of the fourth column are dropped before it is split on the
			// pipe character, which is escaped because split takes a regular expression.
			String patterns = items[3].substring(2).toLowerCase();

			List<String> allPatterns = new ArrayList<String>();
			allPatterns.add(answerLiteral);
			for (String pattern : patterns.split("\\|")) {
				allPatterns.add(pattern);
			}

			boolean isCovered = false;
			String coveredString = null;
			// The answer is tried before its patterns and the loop stops at the first hit, so the
			// covered file gets the answer itself whenever the answer matches.
			for (String pattern : allPatterns) {
				if (entities.contains(pattern)) {
					isCovered = true;
					coveredString = pattern;
					break;
				}
			}

			if (isCovered) {
				++covered;
				coveredAnswers.add(answerLiteral);
				coveredOutFile.write(coveredString + "\n");
			} else {
				++uncovered;
				uncoveredAnswers.add(answerLiteral);
				uncoveredOutFile.write(answerLiteral + "\t" + qid + "\n");
			}
		}

		inFile.close();
		coveredOutFile.close();
		uncoveredOutFile.close();

		System.out.println("Number of covered: " + covered);
		System.out.println("Number of uncovered: " + uncovered);
		System.out.println(coveredOutPath);
		System.out.println(uncoveredOutPath);
	}

	public static void main(String[] args) throws IOException {
		
		String knowledgeGraphType = "both";

		String inpath = "/5mb/e/qaRanker01/factoid/comp7/comp7.0.train.tab";
		coverage(inpath, knowledgeGraphType);

		System.out.println("DONE!");
	}
}
