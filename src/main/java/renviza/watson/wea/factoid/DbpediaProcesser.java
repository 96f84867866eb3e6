/*
 * Turns a DBpedia instance-types dump into a sorted table that maps each entity name to the set of
 * type objects given for it. Triples are read whitespace-split, with '#' comment lines skipped.
 * Subjects are cleaned by stripSubject and objects by FreebaseProcesser.stripURL. All types are
 * gathered in memory before anything is written.
 */
package renviza.watson.wea.factoid;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import renviza.util.IOUtils;

public class DbpediaProcesser {
	public static void collectAllEntitiesFromDbpedia(String inpath, String outpath) throws IOException {
		Map<String, Set<String>> entity_types_map = new TreeMap<String, Set<String>>();
		BufferedReader inFile = IOUtils.build_UTF8_InputStream(inpath);
		try {
		String line = "";
		while ((line = inFile.readLine()) != null) {
			if (line.startsWith("#"))
				continue;
			String[] items = line.split("\\s+");
			String subject = items[0];
			String predicate = items[1];
			String object = items[2];

			subject = stripSubject(subject);
			if (subject == null)
				continue;

			predicate = FreebaseProcesser.stripURL(predicate);
			object = FreebaseProcesser.stripURL(object);

			// Repeated subjects merge into one set, and a type listed twice for an entity is kept
			// once.
			Set<String> types = null;
			if (entity_types_map.containsKey(subject))
				types = entity_types_map.get(subject);
			else
				types = new TreeSet<String>();
			types.add(object);
			entity_types_map.put(subject, types);
		}
		} finally {
			inFile.close();
		}

		BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outpath);
		try {
		for (String entity : entity_types_map.keySet()) {
			Set<String> types = entity_types_map.get(entity);
			// Each output line is the entity, a tab and the set's toString, such as "Paris\t[City,
			// Place]".
			outFile.write(entity + "\t" + types.toString() + "\n");
		}
		} finally {
			outFile.close();
		}
	}

	public static String stripSubject(String inString) {
		String url = "<http://dbpedia.org/resource/";
		inString = inString.substring(url.length(), inString.length() - 1);
		inString = inString.replace("%22", " ");
		inString = inString.replaceAll("\\s+", " ");
		inString = inString.replace("__", "_");
		inString = inString.replace("_", " ");
		return inString.trim();
	}

	public static void main(String[] args) throws IOException {
		String inpath = "/nls/p/1172/ws2/qa/knowledgeGraph/instance-types_en.ttl";
		String outpath = "/nls/p/1172/ws2/qa/knowledgeGraph/dbpedia.entities";
		collectAllEntitiesFromDbpedia(inpath, outpath);
		System.out.println("DONE!");
	}

}
