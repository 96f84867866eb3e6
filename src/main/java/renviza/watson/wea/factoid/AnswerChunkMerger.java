/*
 * Command-line entry that parses the required -in and -out paths with args4j, then passes both
 * paths to DataProcessForAbesChunkFiles.mergeChunks and prints DONE. A parse error prints the
 * stack trace and the usage, then exits with status -1.
 */
package renviza.watson.wea.factoid;

import org.kohsuke.args4j.CmdLineException;
import org.kohsuke.args4j.CmdLineParser;
import org.kohsuke.args4j.Option;

import java.io.IOException;

public class AnswerChunkMerger {
	@Option(name = "-in", usage = ".", required = true)
	public String inPath = null;

	@Option(name = "-out", usage = ".", required = true)
	public String outPath = null;

	public static void main(String[] args) throws IOException {
		AnswerChunkMerger cmdOptions = new AnswerChunkMerger();
		CmdLineParser cmdParser = new CmdLineParser(cmdOptions);

		try {
			cmdParser.parseArgument(args);
		} catch (CmdLineException e) {
			e.printStackTrace();
			System.out
					.println("---------------AnswerChunkMerger ---------------");
			System.out.println("Usages:");

			cmdParser.printUsage(System.out);
			System.out
					.println("----------------------------------------------------------------------");
			System.exit(-1);
		}

		// Both options are required, so mergeChunks is reached only when args4j has set both
		// paths.
		DataProcessForAbesChunkFiles.mergeChunks(cmdOptions.inPath,
				cmdOptions.outPath);

		System.out.println("DONE!");
	}
}
