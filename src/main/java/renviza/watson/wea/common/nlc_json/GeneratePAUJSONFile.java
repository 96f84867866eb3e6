/*
 * Turns an XML file of PAU elements into a JSON array with one entry per PAU. readPAUsFromXMLFile
 * parses the file with dom4j and maps each child of the root to a WEAPAU through
 * readPAUFromXMLFile. buildPAUJSONFile then writes the array by hand, truncating and JSON-escaping
 * each text and title. main only parses the two paths and calls buildPAUJSONFile.
 */
package renviza.watson.wea.common.nlc_json;

import org.kohsuke.args4j.CmdLineException;
import org.kohsuke.args4j.CmdLineParser;
import org.kohsuke.args4j.Option;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

import renviza.util.IOUtils;
import renviza.util.StrUtils;
import renviza.watson.wea.common.WEAPAU;

public class GeneratePAUJSONFile {
	
	public static List<WEAPAU> readPAUsFromXMLFile(String inpath) throws IOException {
		List<WEAPAU> paus = new ArrayList<>();
		SAXReader reader = new SAXReader();
		// do not resolve external entities or DTDs
		try {
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (SAXException e) {
			e.printStackTrace();
		}
		Document document = null;
		try {
			document = reader.read(new File(inpath));
		} catch (DocumentException e) {
			// Parse failures reach the caller as IOException, so callers handle a single exception
			// type.
			throw new IOException(e);
		}
		Element root = document.getRootElement();
		// Every direct child of the root becomes a PAU, whatever its element name.
		for (@SuppressWarnings("unchecked")
		Iterator<Element> pauIter = root.elementIterator(); pauIter.hasNext();) {
			Element pauElement = pauIter.next();
			WEAPAU pau = readPAUFromXMLFile(pauElement);
			paus.add(pau);
		}

		return paus;
	}

	/**
	 * Takes the id attribute and the texts of the PAUTitle and PAUContent children; dom4j's
	 * elementText yields null for a missing child.
	 */
	private static WEAPAU readPAUFromXMLFile(Element pauElement) {
		String id = pauElement.attributeValue("id");
		String PAUTitle = pauElement.elementText("PAUTitle");
		String PAUContent = pauElement.elementText("PAUContent");
		
		WEAPAU pau = new WEAPAU(id, PAUTitle, PAUContent);
		
		return pau;
	}
	
	/**
	 * An empty PAU list produces `[` and `]` with no entries.
	 */
	public static void buildPAUJSONFile(String PAUPath, String outPath) throws IOException {
		List<WEAPAU> paus = readPAUsFromXMLFile(PAUPath);
		System.out.println("There are " + paus.size() +" PAUs in " + PAUPath);
		
		BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outPath);
		try {
		outFile.write("[\n");
		
		int total = paus.size();
		for(int i=0; i<paus.size(); i++) {
			WEAPAU pau = paus.get(i);
			String PAUTID = pau.getPAUTID();

			outFile.write("\t{\n");
			// The class name is written as is, while text and title pass through escapeForJson.
			outFile.write("\t\t\"className\": \"" + PAUTID + "\",\n");
			outFile.write("\t\t\"type\": \"TEXT\",\n");
			String text = pau.getContent();
			// text is cut to at most 1MB
			if(text.length() > 1024 * 1024) {
				text = text.substring(0, 1024 * 1024);
			}
			text = StrUtils.escapeForJson(text);
			outFile.write("\t\t\"text\": \"" + text + "\",\n");
			String canonicalQuestion = pau.getTitle();
			// Titles longer than 254 characters are cut to their first 254, again before escaping.
			if(canonicalQuestion.length() > 254) {
				canonicalQuestion = canonicalQuestion.substring(0, 254);
			}
			canonicalQuestion = StrUtils.escapeForJson(canonicalQuestion);
			outFile.write("\t\t\"canonicalQuestion\": \"" + canonicalQuestion + "\"\n");
			
			// Only the last entry omits the trailing comma; with 3 PAUs, i=0 and i=1 write `},`
			// and i=2 writes `}`.
			if( i < total - 1) {
				outFile.write("\t},\n");
			}
			else {
				outFile.write("\t}\n");
			}
		}

		outFile.write("]\n");
		
		} finally {
			outFile.close();
		}
	}
	
	@Option(name="-in", usage="path for the input PAU (*.xml) file.", required=true)
	public String inPath = null;
	@Option(name="-out", usage="path for the output JSON file.", required=true)
	public String outPath = null;
	

	public static void main(String[] args) throws IOException {
		GeneratePAUJSONFile cmdOptions = new GeneratePAUJSONFile();
		CmdLineParser cmdParser = new CmdLineParser(cmdOptions);
	
		try {
			cmdParser.parseArgument(args);
		}catch ( CmdLineException e ) {
			e.printStackTrace();
			
			System.out.println("---------------Generate JSON file for PAU set---------------");
			System.out.println("Usages:");
			cmdParser.printUsage(System.out);
			System.out.println("----------------------------------------------------------------------");
			
			System.exit(-1);
		}
		
		buildPAUJSONFile(cmdOptions.inPath, cmdOptions.outPath);
		
		System.out.println("DONE!");
	}
}
