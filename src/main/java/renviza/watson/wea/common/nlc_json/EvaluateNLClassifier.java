/*
 * Command-line entry that collects credentials, a classifier id and file paths with args4j. It
 * completes the service URL to its classifiers endpoint and hands everything to
 * NLClassifierWrapper.evaluate4CSV.
 */
package renviza.watson.wea.common.nlc_json;

import org.kohsuke.args4j.CmdLineException;
import org.kohsuke.args4j.CmdLineParser;
import org.kohsuke.args4j.Option;

import java.io.IOException;

public class EvaluateNLClassifier {
	
	@Option(name="-u", usage="user name", required=true)
	public String username = null;
	@Option(name="-p", usage="password", required=true)
	public String password = null;
	@Option(name="-id", usage="classifier id", required=true)
	public String id = null;	
	@Option(name="-in", usage="path to the input file.", required=true)
	public String inPath = null;
	/**
	 * Optional; when omitted, null is passed on to evaluate4CSV.
	 */
	@Option(name="-out", usage="path to the input file.")
	public String outPath = null;
	@Option(name="-url", usage="url")
	public String urlAdd = "https://gateway.watsonplatform.net/natural-language-classifier/api";
	

	public static void main(String[] args) throws IOException {
		EvaluateNLClassifier cmdOptions = new EvaluateNLClassifier();
		CmdLineParser cmdParser = new CmdLineParser(cmdOptions);
	
		try {
			cmdParser.parseArgument(args);
		}catch ( CmdLineException e ) {
			e.printStackTrace();
			
			System.out.println("---------------Evaluate NLClassifier---------------");
			System.out.println("Usages:");
			cmdParser.printUsage(System.out);
			System.out.println("----------------------------------------------------------------------");
			
			System.exit(-1);
		}
		
		// Both `.../api` and `.../api/` become `.../api/v1/classifiers`; a URL with any other
		// ending is passed on unchanged.
		if(cmdOptions.urlAdd.endsWith("api")) {
			cmdOptions.urlAdd += "/v1/classifiers";
		}
		else if(cmdOptions.urlAdd.endsWith("api/")) {
			cmdOptions.urlAdd += "v1/classifiers";			
		}
		
		NLClassifierWrapper.evaluate4CSV(cmdOptions.inPath, cmdOptions.id, cmdOptions.urlAdd, cmdOptions.username, cmdOptions.password, cmdOptions.outPath);	
		
		System.out.println("DONE!");
	}

}
