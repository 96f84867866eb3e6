/*
 * Command-line entry that builds a feature scaler from a training file with
 * GenerateRealValueFeatures.buildScaler and serializes it to the -model path with
 * IOUtils.writeObjFile. A parse failure prints the stack trace and usage, then exits with status
 * -1.
 */
package renviza.watson.wea.factoid;

import org.kohsuke.args4j.CmdLineException;
import org.kohsuke.args4j.CmdLineParser;
import org.kohsuke.args4j.Option;

import java.io.IOException;

import renviza.util.IOUtils;
import renviza.watson.wea.ScaleValues;

public class BuildRealvalueFeatureScaler {
	@Option(name = "-train", required = true)
	String trainPath = null;

	@Option(name = "-model", required = true)
	String outPath = null;

	public static void main(String[] args) throws IOException {
		BuildRealvalueFeatureScaler cmdOptions = new BuildRealvalueFeatureScaler();
		CmdLineParser cmdParser = new CmdLineParser(cmdOptions);

		try {
			// parse the arguments.
			cmdParser.parseArgument(args);
		} catch (CmdLineException e) {
			e.printStackTrace();
			System.out
					.println("---------------RealvalueFeatureScale ---------------");
			System.out.println("Usages:");

			// print the list of available options
			cmdParser.printUsage(System.out);
			System.out
					.println("----------------------------------------------------------------------");
			System.exit(-1);
		}

		System.out.print("Building scaler ... ");
		ScaleValues scaler = GenerateRealValueFeatures
				.buildScaler(cmdOptions.trainPath);
		System.out.println(" DONE!");

		System.out.print("Serializing scaler ... ");
		// The model file is written only after buildScaler has returned, so an exception while
		// building stops the run before anything is serialized.
		IOUtils.writeObjFile(cmdOptions.outPath, scaler);
		System.out.println(" DONE!");
	}
}
