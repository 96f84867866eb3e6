/*
 * Converts a tab-separated question file into a JSON training set: command-line options give the
 * input path, output path and language, each line becomes one WEAQuestion, and the whole list is
 * handed to JSONTrainSet.outputToJSONFile in a single call at the end.
 */
package renviza.watson.wea.common.nlc_json;

import org.kohsuke.args4j.CmdLineException;
import org.kohsuke.args4j.CmdLineParser;
import org.kohsuke.args4j.Option;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import renviza.util.IOUtils;
import renviza.watson.wea.common.WEAQuestion;

public class JSONTransformer {
	@Option(name = "-tsv")
	public String inPath;
	@Option(name = "-json")
	public String outPath;
	@Option(name = "-lang")
	public String lang = "en";

	public static void main(String[] args) throws IOException {
		JSONTransformer cmdOptions = new JSONTransformer();
		CmdLineParser cmdParser = new CmdLineParser(cmdOptions);

		// On a bad argument the usage text is printed and the process exits with status -1, so the
		// code below only runs with parsed options.
		try {
			cmdParser.parseArgument(args);
		} catch (CmdLineException e) {
			e.printStackTrace();

			System.out.println("---------------TSV to JSON---------------");
			System.out.println("Usages:");
			cmdParser.printUsage(System.out);
			System.out
			.println("----------------------------------------------------------------------");

			System.exit(-1);
		}
		BufferedReader inFile = IOUtils.build_UTF8_InputStream(cmdOptions.inPath);

		String line = "";
		int i = 0;
		List<WEAQuestion> allQuestions = new ArrayList<WEAQuestion>();
		while((line = inFile.readLine()) != null)
		{
			// Each line needs at least two tab-separated fields, the text and then the class id;
			// fields past the second are ignored.
			String[] items = line.split("\t");
			String text = items[0];
			String PAUTID = items[1];
			// The running counter i, as a string, fills both of the first two constructor
			// arguments, so the third line read gets "2" for both.
			WEAQuestion question = new WEAQuestion(i + "", i + "", text, "abc", PAUTID);
			allQuestions.add(question); 
			i++;
		}

		inFile.close();
		
		JSONTrainSet.outputToJSONFile(allQuestions, cmdOptions.outPath, cmdOptions.lang);
		
		System.out.println("DONE!");
	}
}
