/*
 * Command-line entry that parses the required -raw, -rank and -out paths with args4j, then passes
 * the three paths to AnswerChunkErrorAnalysis.generateNewRankFile and prints DONE. A parse error
 * prints the stack trace and the usage, then exits with status -1.
 */
package renviza.watson.wea.factoid;

import org.kohsuke.args4j.CmdLineException;
import org.kohsuke.args4j.CmdLineParser;
import org.kohsuke.args4j.Option;

import java.io.IOException;

public class BuildRankedPassages {
	@Option(name = "-raw", usage = ".", required = true)
	public String rawRankListPath = null;

	@Option(name = "-rank", usage = ".", required = true)
	public String rankedPath = null;

	@Option(name = "-out", usage = ".", required = true)
	public String outPath = null;

	public static void main(String[] args) throws IOException {
		BuildRankedPassages cmdOptions = new BuildRankedPassages();
		CmdLineParser cmdParser = new CmdLineParser(cmdOptions);

		try {
			cmdParser.parseArgument(args);
		} catch (CmdLineException e) {
			e.printStackTrace();
			System.out
					.println("---------------Build Ranked Passages ---------------");
			System.out.println("Usages:");

			cmdParser.printUsage(System.out);
			System.out
					.println("----------------------------------------------------------------------");
			System.exit(-1);
		}

		// The argument order matters: the raw rank list comes first, then the ranked file, then
		// the output path.
		AnswerChunkErrorAnalysis.generateNewRankFile(
				cmdOptions.rawRankListPath, cmdOptions.rankedPath,
				cmdOptions.outPath);

		System.out.println("DONE!");
	}
}
