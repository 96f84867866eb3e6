/*
 * Adds pseudo-questions built from PAU records to a JSON training set and writes the result to a
 * new file. PAUs are read keyed by ID, and when onlyPositive is set they are limited to IDs that
 * appear as a class of some training question. Each PAU that is kept adds its cleaned title as a
 * sample labelled with its ID, and if withContent is set it also adds sentences split from its
 * content. main builds two variants from the same inputs and converts each to TSV.
 */
package renviza.watson.wea.portuguese;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import renviza.util.StrUtils;
import renviza.watson.wea.common.NewXmlIOUtils2SupportDependency;
import renviza.watson.wea.common.WEAPAU;
import renviza.watson.wea.common.nlc_json.JSON2TsvConvert;
import renviza.watson.wea.common.nlc_json.JSONQuestion;
import renviza.watson.wea.common.nlc_json.JSONTrainSet;

public class DataProcess
{
	public static void addPsuedoQuestionsWithPAU(String trainPath, 
			String PAUPath, String outPath, boolean withContent, boolean onlyPositive) 
					throws IOException
	{
		Map<String, WEAPAU> ID_PAU_Map = 
				NewXmlIOUtils2SupportDependency.readPAUsFromRawFile(PAUPath);
		
		JSONTrainSet trainSet = 
				JSONTrainSet.readFromJSONFile(trainPath);
		
		Set<String> positiveIDs = null;
		// When positiveIDs is null there is no filter; otherwise it holds the classes of every
		// training question.
		if(onlyPositive)
		{
			positiveIDs = new TreeSet<String>();
			
			for(JSONQuestion question: trainSet.getTraining_data())
			{
				List<String> PAUTIDs = question.getClasses();
				positiveIDs.addAll(PAUTIDs);
			}
		}
		
		for(String ID: ID_PAU_Map.keySet())
		{
			if(positiveIDs != null && !positiveIDs.contains(ID))
				continue;
			
			WEAPAU pau = ID_PAU_Map.get(ID);
			
			String title = pau.getTitle().replace(
					"<sentDelimiter>", " ");
			if(title.contains(":"))
			{
				title = title.substring(title.lastIndexOf(":") + 1).trim();
			}
			
			// skip titles shorter than three words
			if(title.split("\\s+").length < 3)
			{
				continue;
			}
			
			title = StrUtils.escapeForJson(title);
			trainSet.addTrainSample(new JSONQuestion(title, ID));

			if(!withContent)
			{
				continue;
			}
			
			List<String> lines = new ArrayList<String>();
			
			for(String content: pau.getContent().split(
					"<sentDelimiter>"))
			{
				// Sentence ends are found only where '.', '?' or '!' is followed by a space: "Open
				// the app. Tap Login! Done?" splits into "Open the app.", "Tap Login!" and
				// "Done?".
				content = content.replace(". ", ".\n");
				content = content.replace("? ", "?\n");
				content = content.replace("! ", "!\n");
				
				lines.addAll(Arrays.asList(
						content.split("\n")));
			}
			
			// The sentence cap depends on onlyPositive, not on withContent: the filtered run adds
			// every sentence, while the unfiltered run, which covers all PAUs, adds at most five
			// per PAU.
			if(onlyPositive)
			{
				for(String line: lines)
				{
					line = StrUtils.escapeForJson(line);
					trainSet.addTrainSample(new JSONQuestion(line, ID));
				}
			}
			else
			{
				// only the first five sentences of each PAU
				for(int j = 0; j < 5 && j < lines.size(); j ++)
				{
					String line = lines.get(j);
					line = StrUtils.escapeForJson(line);
					trainSet.addTrainSample(new JSONQuestion(line, ID));
				}
			}
		}

		JSONTrainSet.outputToJSONFile(trainSet, outPath);
		
		return;
	}
	
	public static void main(String args[]) throws IOException
	{
		String type;

		type = "wow_pt.ht";
		String trainPath = "/5mb/e/qaRanker01/wow_raw_json/20150707/"
				+ type + ".train.20150707.json";
		String PAUPath = "/5mb/e/qaRanker01/pau-xml/"
				+ type.split("\\.")[0] + ".mapped.PAU";
		System.out.println(trainPath);
		System.out.println(PAUPath);
		String outPath;
		
		outPath = "/5mb/e/qaRanker01/portugal/question_set/" 
				+ type + ".train.withPositivePAUs.json";
		// The first run keeps only positive PAUs with all their sentences; the second run uses
		// every PAU with up to five sentences each.
		addPsuedoQuestionsWithPAU(trainPath, PAUPath, outPath, true, true);
		JSON2TsvConvert.convert(outPath, outPath + ".tsv");
		
		outPath = "/5mb/e/qaRanker01/portugal/question_set/" 
				+ type + ".train.withPAU.json";
		addPsuedoQuestionsWithPAU(trainPath, PAUPath, outPath, true, false);
		JSON2TsvConvert.convert(outPath, outPath + ".tsv");
		
		System.out.println("DONE!");
	}
}
