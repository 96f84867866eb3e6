/*
 * Command-line entry that reads a required -raw path and an optional -chunk path with args4j and
 * passes both to GenerateSubmissionFile.evalSubmission.
 */
package renviza.watson.wea.factoid;

import org.kohsuke.args4j.CmdLineException;
import org.kohsuke.args4j.CmdLineParser;
import org.kohsuke.args4j.Option;

import java.io.IOException;

public class ChunkEvaluater4Submission {
	
	@Option ( name = "-raw", usage = ".", required = true)
	String rawPath = null;
	
	@Option ( name = "-chunk", usage = ".")
	String chunkPath = null;
	
	
	public static void main (String[] args) throws IOException {
		ChunkEvaluater4Submission cmdOptions = new ChunkEvaluater4Submission();
		CmdLineParser cmdParser = new CmdLineParser (cmdOptions);
		
		try {
			// A parse failure, such as leaving out -raw, prints the usage and exits with status -1
			// before any evaluation runs.
			cmdParser.parseArgument(args);
		}
		catch (CmdLineException e ) {
			 e.printStackTrace();
			 System.out.println ("---------------Chunk Evaluater---------------");
			 System.out.println ("Usages:");
			 cmdParser.printUsage(System.out );
			 System.out.println ("----------------------------------------------------------------------");
			 System.exit (-1);
		}
		GenerateSubmissionFile.evalSubmission(cmdOptions.rawPath, cmdOptions.chunkPath, false );
		System.out.println ("DONE!");
	}

}
