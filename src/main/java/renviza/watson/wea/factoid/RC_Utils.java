package renviza.watson.wea.factoid;

import org.kohsuke.args4j.CmdLineException;
import org.kohsuke.args4j.CmdLineParser;
import org.kohsuke.args4j.Option;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import renviza.util.IOUtils;

/**
 * Utilities for building per-question document lists.
 */
public class RC_Utils {

	public static List<String> readQuestionIDs(String questionPath) throws IOException {
		BufferedReader inFile = IOUtils.build_UTF8_InputStream(questionPath);
		String line = "";
		List<String> questionIDs = new ArrayList<String>();
		while ((line = inFile.readLine()) != null) {
			if (!line.startsWith("<QNUM>")) {
				continue;
			}
			String QID = inFile.readLine();
			questionIDs.add(QID);
		}
		inFile.close();
		System.out.println(questionIDs.size());
		return questionIDs;
	}

	/**
	 * output the document id for given question ID
	 * format of output file
	 * QID
	 * 1	DocID
	 * <empty Line>
	 */
	public static void build_document_list(
			String questionPath,
			String documentPath,
			String outPath) throws IOException {
		List<String> questionIDs = readQuestionIDs(questionPath);

		// read query Relevant mapping
		Map<String, String> QID_DocID_map = new TreeMap<String, String>();
		List<String> lines = IOUtils.readLines(documentPath);
		for (String line: lines) {
			String[] items = line.split("\t");
			QID_DocID_map.put(items[0], items[1]);
		}
		BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outPath);
		String format = "1";
		for (String QID: questionIDs) {
			String DocID = QID_DocID_map.get(QID);
			outFile.write(QID + "\n");
			outFile.write(format + "\t" + DocID + "\n");
			outFile.write("\n");
		}
		outFile.close();
	}

	@Option(name = "-mode")
	String mode = "build_document_list";
	
	@Option(name = "-in1")
	String inPath1 = null;
	
	@Option(name = "-in2")
	String inPath2 = null;
	
	@Option(name = "-out")
	String outPath = null;

	public static void main(String[] args) throws IOException {
		
		RC_Utils cmdOptions = new RC_Utils();
		CmdLineParser cmdParser = new CmdLineParser(cmdOptions);
		try {
			cmdParser.parseArgument(args);
		} catch (CmdLineException e) {
			e.printStackTrace();
			System.out.println("---------------RC_Utils ---------------");
			System.out.println("Usages:");
			cmdParser.printUsage(System.out);
			System.out.println("----------------------------------------------------------------------");
			System.exit(-1);
		}
		
		if (cmdOptions.mode.equals("build_document_list")) {
			System.out.println("In build_document_list mode");
			build_document_list(
					cmdOptions.inPath1,
					cmdOptions.inPath2,
					cmdOptions.outPath);
		}

		System.out.println("DONE!");
	}
	
	
}
