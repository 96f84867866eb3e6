/*
 * Reads questions or PAUs and writes them back out as question XML. split groups questions by
 * domain into one file per domain, and preparePAUTitleQuestions turns each PAU's title into a
 * question. main runs only the title step, for three fixed domains.
 */
package renviza.watson.wea.competition4.preprocess;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import renviza.util.StrUtils;
import renviza.watson.wea.common.NewXmlIOUtils2SupportDependency;
import renviza.watson.wea.common.WEAPAU;
import renviza.watson.wea.common.WEAQuestion;

public class SplitDomainData {
	public static void split(String inpath, String outPrefix) throws IOException{
		List<WEAQuestion> questions = NewXmlIOUtils2SupportDependency.readWEAQuestionsFromXMLFile(inpath);
		// A TreeMap keeps domains sorted, so the per-domain files are written in alphabetical
		// domain order. Each file is named outPrefix.domain.question.xml.
		Map<String, List<WEAQuestion>> domain_questions_map = new TreeMap<String, List<WEAQuestion>>();
		for(WEAQuestion question:questions){
			String domain = question.getDomain();
			List<WEAQuestion> domainQuestions = null;
			if(domain_questions_map.containsKey(domain)){
				domainQuestions = domain_questions_map.get(domain);
			}
			else{
				domainQuestions = new ArrayList<WEAQuestion>();
			}
			domainQuestions.add(question);
			// The put is what registers a newly created list; for an existing domain it only
			// stores the same list again.
			domain_questions_map.put(domain, domainQuestions);
		}
		for(String domain:domain_questions_map.keySet()){
			List<WEAQuestion> domainQuestions = domain_questions_map.get(domain);
			String outpath = outPrefix+"."+domain+".question.xml";
			NewXmlIOUtils2SupportDependency.outputWEAQuestionsToXMLFile(domainQuestions, outpath);
		}
	}
	
	
	/**
	 * Prepare PAU Title questions
	 */
	public static void preparePAUTitleQuestions(String PAUPath, String outpath, String domain) throws IOException{
		Map<String, WEAPAU> ID_PAU_Map = NewXmlIOUtils2SupportDependency.readPAUsFromRawFile(PAUPath);
		List<WEAQuestion> questions = new ArrayList<WEAQuestion>(ID_PAU_Map.size());
		for(String PAUTID:ID_PAU_Map.keySet()){
			WEAPAU pau=ID_PAU_Map.get(PAUTID);
			String title = StrUtils.concatenate(pau.getTitle());
			// Only the text after the last colon is kept, so "A: B: C" becomes "C". A title
			// without a colon stays as it is and is not trimmed.
			if(title.contains(":")){
				int position = title.lastIndexOf(":");
				title = title.substring(position+1).trim();
			}
			WEAQuestion quesiton = new WEAQuestion("-1", "title-"+PAUTID, title, domain, PAUTID);
			questions.add(quesiton);
		}
		NewXmlIOUtils2SupportDependency.outputWEAQuestionsToXMLFile(questions, outpath);
	}
	
	public static void main(String[] args) throws IOException {
		String inDir = "/nls/p/1193/ws/ws/watson/wea_data/competition4/preprocessed/tok/";
		String outDir = "/nls/p/1193/ws/ws/watson/wea_data/competition4/preprocessed/search/data/split/";
		
		// Each domain reads its own tokenized PAU file and writes its own pauTitle question file.
		List<String> domains = Arrays.asList("usaa", "jewel", "allstate");
		for(String domain:domains){
			String inpath = inDir + domain + ".PAUs.tok";
			String outpath = outDir+ "pauTitle." + domain + ".question.xml";
			System.out.println(inpath);
			preparePAUTitleQuestions(inpath, outpath, domain);
		}
		
		System.out.println("DONE!");
	}

}
