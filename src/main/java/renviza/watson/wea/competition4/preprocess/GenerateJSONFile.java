/*
 * Writes classifier input JSON from question XML and scores the classifier's answers.
 * generateJSON4Train writes one object whose "training_data" array pairs each question's text with
 * its class IDs. generateJSON4Test writes a text-only object per line. readJSONResult maps each
 * question text to its top class, readGroundTruthFromXMLFile maps the same text to its gold IDs,
 * and evalute compares the two maps. Both maps key on concatenate followed by escapeQuote, and
 * lookups only match while both keep that exact form. main only writes the two input files.
 */
package renviza.watson.wea.competition4.preprocess;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import renviza.util.IOUtils;
import renviza.util.StrUtils;
import renviza.watson.wea.common.NewXmlIOUtils2SupportDependency;
import renviza.watson.wea.common.WEAQuestion;

public class GenerateJSONFile
{
	public static void generateJSON4Train() throws IOException
	{
		String trainPath = "/5mb/d/bolt-zh/researcher/1193/ws/watson/wea_data/competition4/preprocessed/search/data/train.question.dependency.xml";
		List<WEAQuestion> trainQuestions = NewXmlIOUtils2SupportDependency.readWEAQuestionsFromXMLFile(trainPath);
		
		String outPath = "/5mb/d/bolt-zh/researcher/1193/ws/NLC/all.train.json";
		BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outPath);
        outFile.write("{\n");
        outFile.write("\"language\": \"en\", \"training_data\": [\n");

        // separator is empty for the first entry and ",\n" afterwards, so commas fall only between
        // array entries and none trails the last one.
        String separator = "";
        for(WEAQuestion trainQuestion : trainQuestions)
        {
        	String domain = trainQuestion.getDomain();
        	String text = StrUtils.escapeQuote(StrUtils.concatenate(trainQuestion.getQuestionText()));
        	String PAUTIDs = null;
        	for(String PAUTID : trainQuestion.getPAUTIDs())
        	{
        		// Real IDs are prefixed with the domain, for example domain "d" and ID "12" become
        		// "d-12". "${noAnswer}" stays bare, so it forms one class shared by every domain.
        		if(!PAUTID.equals("${noAnswer}"))
            		PAUTID = domain + "-" + PAUTID;
            	
            	// Builds a comma-separated list of quoted IDs. If a question has no IDs, PAUTIDs
            	// stays null and is written as [].
            	if(PAUTIDs == null)
            		PAUTIDs = "\"" + PAUTID + "\"";
            	else
            		PAUTIDs = PAUTIDs + ", \"" + PAUTID + "\"";
        	}
        	PAUTIDs = "[" + (PAUTIDs == null ? "" : PAUTIDs) + "]";
        	
        	outFile.write(separator + "{ \"text\": \"" + text + "\", \"classes\": " + PAUTIDs + "}");
        	separator = ",\n";
        }
        
        // Closes the training_data array and the outer object. An empty question list still gives
        // a valid empty array.
        outFile.write("\n]}\n");

        outFile.close();		
	}
	
	public static void generateJSON4Test(String questionPath, String outpath) throws IOException
	{
		List<WEAQuestion> questions = NewXmlIOUtils2SupportDependency.readWEAQuestionsFromXMLFile(questionPath);
		
		BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outpath);

        for(WEAQuestion question : questions)
        {
        	String text = StrUtils.escapeQuote(StrUtils.concatenate(question.getQuestionText()));
        	// Each question becomes a standalone one-line object. There is no enclosing array and
        	// no separators.
        	outFile.write("{ \"text\": \"" + text + "\"}\n");
        }
        
        outFile.close();		
	}
	
	/**
	 * Expects pretty-printed output in which a line beginning "text": " is directly followed by
	 * the line carrying the top class.
	 */
	public static Map<String, String> readJSONResult(String inpath) throws IOException
	{
		Map<String, String> question_ID_map = new TreeMap<String, String>();
		
		BufferedReader inFile = IOUtils.build_UTF8_InputStream(inpath);
		String line = "";
		while((line = inFile.readLine()) != null)
		{
			line = line.trim();
			if(!line.startsWith("\"text\": \""))
				continue;
			
			// The limit of 2 splits only at the first ": ", so colons inside the question text
			// survive.
			String text = line.split(": ", 2)[1];
			text = text.substring(1, text.length()-2);
			
			String topClass = inFile.readLine();
			topClass = topClass.split(": ")[1];
			// The same stripping applies here, so "x": "d-12", yields d-12.
			topClass = topClass.substring(1, topClass.length()-2);
			
			// A TreeMap put replaces an earlier value, so if two questions share a text the later
			// answer wins.
			question_ID_map.put(text, topClass);
			
		}
		inFile.close();
		
		return question_ID_map;
	}
	
	public static Map<String, List<String>> readGroundTruthFromXMLFile(String inpath) throws IOException
	{
		List<WEAQuestion> questions = NewXmlIOUtils2SupportDependency.readWEAQuestionsFromXMLFile(inpath);
				
		Map<String, List<String>> question_ID_map = new TreeMap<String, List<String>>();
		
		for(WEAQuestion question : questions)
		{
			// Keys are the concatenated text with escapeQuote, as written to the test JSON, so they
			// match readJSONResult keys.
			String text = StrUtils.escapeQuote(StrUtils.concatenate(question.getQuestionText()));
			List<String> PAUTIDs = question.getPAUTIDs();
			// Questions with identical text collapse here too, and the last question's ID list is
			// kept.
			question_ID_map.put(text, PAUTIDs);
		}
		
		return question_ID_map;
	}
	
	/**
	 * Returns the percentage of predicted questions whose predicted ID is in the gold list. A
	 * question missing from truth is printed and skipped but still counts in total. For example, 8
	 * hits out of 10 entries gives 80.0. An empty predict map gives 0.0/0, which is NaN.
	 */
	public static double evalute(Map<String, String> predict, Map<String, List<String>> truth)
	{
		int correct = 0;
		int total = predict.keySet().size();
		for(String question : predict.keySet())
		{
			String predictPAUTID = predict.get(question);
			List<String> truthPAUTIDs = truth.get(question);
			
			if(truthPAUTIDs == null)
			{
				System.out.println("Unknown question: " + question);
				continue;
			}
			
			if(truthPAUTIDs.contains(predictPAUTID))
				correct++;
		}
		
		return (double)correct/total * 100.0;
	}
	
	public static void main(String[] args) throws IOException
	{
		String questionPath = "/5mb/d/bolt-zh/researcher/1193/ws/watson/wea_data/competition4/preprocessed/search/data/dev1.question.dependency.xml";
		String outPath = "/5mb/d/bolt-zh/researcher/1193/ws/NLC/all.test.json";

		generateJSON4Test(questionPath, outPath);
		generateJSON4Train();
		
		System.out.println("DONE!");
	}
}
