package renviza.watson.wea.factoid;

import org.kohsuke.args4j.CmdLineException;
import org.kohsuke.args4j.CmdLineParser;
import org.kohsuke.args4j.Option;

import java.io.IOException;

import renviza.util.IOUtils;
import renviza.watson.wea.ScaleValues;

public class ScaleRealvalueFeatures {
	
	@Option(name = "-model", required = true)
	String modelPath = null;
	@Option(name = "-dev", required = true)
	String devPaths = null;
	
	public static void main(String[] args) throws IOException, ClassNotFoundException {
		ScaleRealvalueFeatures cmdOptions = new ScaleRealvalueFeatures();
		CmdLineParser cmdParser = new CmdLineParser(cmdOptions);
		try {
			cmdParser.parseArgument(args);
		} catch (CmdLineException e) {
			e.printStackTrace();
			System.out.println("---------------RealvalueFeatureScale ---------------");
			System.out.println("Usages:");
			cmdParser.printUsage(System.out);
			System.out.println("----------------------------------------------------------------------");
			System.exit(-1);
		}
		
		System.out.print("Building scaler ... ");
		ScaleValues scaler = (ScaleValues) IOUtils.readObjFile(cmdOptions.modelPath);
		System.out.println(" DONE!");
		
        for (String path : cmdOptions.devPaths.split(":")) {
        	System.out.print("Normalizing for " + path);
            GenerateRealValueFeatures.dumpOutScaleFeatures(path, path + ".scale", scaler);
            System.out.println(" DONE!");
        }
        
	}
}
