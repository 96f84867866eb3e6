/*
 * Converts between three line-oriented text formats and a simple tagged layout, chosen on the
 * command line: CSV question rows to `<question>` blocks and back, and tab-separated
 * label/premise/hypothesis rows to `<pair>` blocks and back. Each writer emits a fixed
 * line-by-line layout, and each reader walks input line by line expecting exactly that layout
 * rather than parsing it as general XML. So files written by csv_to_xml or tsv_to_xml read back
 * through xml_to_csv or xml_to_tsv, but a differently formatted file may not. main parses the
 * options with args4j and dispatches on the mode string.
 */
package renviza.watson.wea.common.nlc_json;

import org.kohsuke.args4j.CmdLineException;
import org.kohsuke.args4j.CmdLineParser;
import org.kohsuke.args4j.Option;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import renviza.util.CSVUtils;
import renviza.util.IOUtils;

public class CSV_and_XML_transformator {
	
	/**
	 * Each CSV line yields one block: the first field is the question text and every later field
	 * is an answer key, joined by single spaces; e.g. `How?,A1,B2` gives text `How?` and
	 * `<answerKeys>A1 B2</answerKeys>`.
	 */
	public static void csv_to_xml(String inpath, String outpath) throws IOException {
		List<String> lines = IOUtils.readLines(inpath);
		
		BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outpath);
		
		for(String line : lines) {
			List<String> items = CSVUtils.parseOneLine(line);
			
			String questionText = items.get(0);
			
			List<String> PAUTIDs = new ArrayList<>();
			for(int i=1; i<items.size(); i++) {
				PAUTIDs.add(items.get(i));
			}
			outFile.write("<question>\n");
			outFile.write("<text>\n");
			outFile.write(questionText + "\n");
			outFile.write("</text>\n");
			outFile.write("<answerKeys>" + String.join(" ", PAUTIDs) + "</answerKeys>\n");
			outFile.write("</question>\n");
		}
		
		outFile.close();
	}
	
	/**
	 * Expects, after each line starting `<question>`, one `<text>` line, the text lines up to a
	 * line starting `</text>`, and then the answer-key line; text lines are trimmed and joined
	 * with single spaces.
	 */
	public static void xml_to_csv(String inpath, String outpath) throws IOException {
		BufferedReader inFile = IOUtils.build_UTF8_InputStream(inpath);
		BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outpath);
		
		String line = "";
		while ((line = inFile.readLine()) != null) {
			if( !line.startsWith("<question>"))
				continue;
			
			line = inFile.readLine();
			String question = "";
			
			// The input must contain the closing `</text>` line, since the loop keeps reading
			// until it finds one.
			while(!(line = inFile.readLine()).startsWith("</text>")) {
				question += " " + line.trim();
			}
			question = question.trim();
			
			line = inFile.readLine();
			// Keeps what lies between the first '>' and the last '<'; e.g. `<answerKeys>A1
			// B2</answerKeys>` gives `A1 B2`.
			line = line.substring(line.indexOf(">") + 1, line.lastIndexOf("<"));
			List<String> classes = Arrays.asList(line.split("\\s+"));
			// List.toString gives `[A1, B2]`, and dropping the brackets leaves `A1, B2`, so keys
			// are written separated by comma and space.
			String classString = classes.toString();
			classString = classString.substring(1, classString.length()-1);
			
			String outline = CSVUtils.escape(question) + "," + classString;
			outFile.write(outline + "\n");
		}
		
		outFile.close();
		inFile.close();
	}
	
	/**
	 * Each line must have at least three tab-separated fields, namely label, premise and
	 * hypothesis; any further fields are ignored.
	 */
	public static void tsv_to_xml(String inpath, String outpath) throws IOException {
		List<String> lines = IOUtils.readLines(inpath);
		
		BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outpath);
		
		for(String line : lines) {
			String[] items = line.split("\t");
			
			String label = items[0];
			String premise = items[1];
			String hypothesis = items[2];
			
			outFile.write("<pair>\n");
			outFile.write("<label>" + label + "</label>\n");
			outFile.write("<premise>\n");
			outFile.write(premise + "\n");
			outFile.write("</premise>\n");
			outFile.write("<hypothesis>\n");
			outFile.write(hypothesis + "\n");
			outFile.write("</hypothesis>\n");
			outFile.write("</pair>\n");
		}
		
		outFile.close();
	}
	
	/**
	 * Reads the layout tsv_to_xml writes: the label is on the line right after `<pair>`, and the
	 * `<premise>` and `<hypothesis>` opening lines are skipped before their content is gathered.
	 */
	public static void xml_to_tsv(String inpath, String outpath) throws IOException {
		BufferedReader inFile = IOUtils.build_UTF8_InputStream(inpath);
		BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outpath);
		
		String line = "";
		while ((line = inFile.readLine()) != null) {
			if( !line.startsWith("<pair>"))
				continue;
			
			line = inFile.readLine();
			String label = line.substring(line.indexOf(">") + 1, line.lastIndexOf("<"));
			
			line = inFile.readLine();
			String premise = "";
			while(!(line = inFile.readLine()).startsWith("</premise>")) {
				premise += " " + line.trim();
			}
			premise = premise.trim();
			
			line = inFile.readLine();
			String hypothesis = "";
			while(!(line = inFile.readLine()).startsWith("</hypothesis>")) {
				hypothesis += " " + line.trim();
			}
			hypothesis = hypothesis.trim();
			
			outFile.write(label + "\t" + premise + "\t" + hypothesis + "\n");
		}
		
		outFile.close();
		inFile.close();
	}

	@Option(name="-i", usage="input path", required=true)
	public String inPath = null;
	@Option(name="-o", usage="output path", required=true)
	public String outPath = null;
	/**
	 * main also accepts t2x and x2t.
	 */
	@Option(name="-m", usage="mode: c2x or x2c", required=true)
	public String mode = null;
	
	/**
	 * A parse error prints the usage and exits with -1. An unknown mode prints an error, yet still
	 * prints DONE and returns normally.
	 */
	public static void main(String[] args) throws IOException {
		CSV_and_XML_transformator cmdOptions = new CSV_and_XML_transformator();
		CmdLineParser cmdParser = new CmdLineParser(cmdOptions);
	
		try {
			cmdParser.parseArgument(args);
		}catch ( CmdLineException e ) {
			e.printStackTrace();
			
			System.out.println("---------------CSV_and_XML_transformator---------------");
			System.out.println("Usages:");
			cmdParser.printUsage(System.out);
			System.out.println("----------------------------------------------------------------------");
			
			System.exit(-1);
		}
		
		if(cmdOptions.mode.equals("c2x")) {
			System.out.println("Transform from csv to xml format.");
			csv_to_xml(cmdOptions.inPath, cmdOptions.outPath);
		}
		else if(cmdOptions.mode.equals("x2c")) {
			System.out.println("Transform from xml to csv format.");
			xml_to_csv(cmdOptions.inPath, cmdOptions.outPath);
		}
		else if(cmdOptions.mode.equals("t2x")) {
			System.out.println("Transform from tsv to xml format.");
			tsv_to_xml(cmdOptions.inPath, cmdOptions.outPath);
		}
		else if(cmdOptions.mode.equals("x2t")) {
			System.out.println("Transform from xml to tsv format.");
			xml_to_tsv(cmdOptions.inPath, cmdOptions.outPath);
		}
		else {
			System.err.println("Sorry! We haven't supported this mode yet.");
		}
		
		System.out.println("DONE!");
	}
	

}
