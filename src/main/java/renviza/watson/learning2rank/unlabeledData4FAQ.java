package renviza.watson.learning2rank;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import renviza.datastructure.Counter;
import renviza.datastructure.SortAlgorithm;
import renviza.util.IOUtils;
import renviza.util.StrUtils;
import renviza.watson.wea.common.NewXmlIOUtils2SupportDependency;
import renviza.watson.wea.common.WEAQuestion;

public class unlabeledData4FAQ {

    public static void cleanUnlabeledData(String domain) throws IOException{
	String inpath ="/nls/p/1193/ws/ws/watson/wea_data/competition4/preprocessed/tok/"+domain+".unlabeled.tok";
	List<WEAQuestion> questions = NewXmlIOUtils2SupportDependency.readQuestionFromRawFile(inpath,domain);
	System.out.println(questions.size());

	String outpath = "/5mb/e/qaRanker01/sent_sim/data/"+domain+".unlabeled.tok";
	BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outpath);
	for(WEAQuestion question:questions){
	    String text = question.getQuestionText();
	    text = StrUtils.concatenate(text);
	    text = text.replace("<sentDelimiter>", " ");
	    //remove very short and long sentences
	    int length = text.split("\\s+").length;
	    if(length < 5 || length > 50){
		continue;
	    }
	    outFile.write(text+"\n");
	}
	outFile.close();
    }



    public static void resplitDataSet() throws IOException{
	List<String> names = Arrays.asList("train","dev1","dev2");
	String inDir = "/nls/p/1193/ws/ws/watson/wea_data/competition4/preprocessed/search/data/split/";
	List<WEAQuestion> questions = new ArrayList<WEAQuestion>();
	for(String name:names){
	    String inpath = inDir+name+".allstate.question.xml";
	    questions.addAll(NewXmlIOUtils2SupportDependency.readWEAQuestionsFromXMLFile(inpath));
	}
	System.out.println("Number of questions: "+questions.size());

	Map<String,List<String>> PAUTID_Questions_Map = new TreeMap<String,List<String>>();
	for(WEAQuestion question:questions){
	    String text = question.getQuestionText();
	    text = StrUtils.concatenate(text);
	    for(String PAUTID:question.getPAUTIDs()){
		List<String> cur_questions = null;
		if(PAUTID_Questions_Map.containsKey(PAUTID)){
		    cur_questions = PAUTID_Questions_Map.get(PAUTID);
		}
		else{
		    cur_questions = new ArrayList<String>();
		}
		cur_questions.add(text);
		PAUTID_Questions_Map.put(PAUTID,cur_questions);
	    }
	}

	System.out.println("Number of PAUs: "+PAUTID_Questions_Map.keySet().size());
    }


    public static void generate_train_set_with_votated_labeled_data(String inpath,String outpath,boolean isVote) throws IOException{
	BufferedReader inFile = IOUtils.build_UTF8_InputStream(inpath);
	BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outpath);
	int num = 0;
	String sentence = "";
	List<String> candidates = null;
	double exponent = 1.0;
	String line = "";
	while((line=inFile.readLine())!=null){
	    if(line.isEmpty()){
		if(isVote){
		    Counter<String> PAUCounter = new Counter<String>();
		    double totalCount = 0.0;
		    for(int i = 0;i<candidates.size();i++){
			double poll = Math.pow(1.0/(i+1), exponent);
			String[] items = candidates.get(i).split("\t");
			List<String> PAUTIDs = WEAQuestion.change2List(items[3]);
			for(String PAUTID:PAUTIDs){
			    PAUCounter.add(PAUTID, poll);
			    totalCount+=poll;
			}
		    }
		    
		    List<String> PAUTIDs = new ArrayList<String>(PAUCounter.size());
		    List<Double> scores = new ArrayList<Double>(PAUCounter.size());
		    for(String key:PAUCounter.keySet()){
			double count = PAUCounter.getCount(key)/totalCount;
			PAUTIDs.add(key);
			scores.add(count);
		    }

		    SortAlgorithm.BubbleSort(scores, PAUTIDs);
		    outFile.write(num+"\t"+sentence+"\t"+"["+PAUTIDs.get(0)+"]\n");
		}
		else{
		    String PAUTIDs = candidates.get(0).split("\t")[3];
		    outFile.write(num+"\t"+sentence+"\t"+PAUTIDs+"\n");
		}


		num++;
		continue;
	    }
	    if(line.contains("\t")){
		candidates.add(line);
	    }
	    else{
		sentence = line;
		candidates = new ArrayList<String>(100);
	    }
	}

	outFile.close();
	inFile.close();
    }




    public static void main(String args[]) throws IOException{
	boolean isVote = false;
	String inpath = "/5mb/e/qaRanker01/learn2rank/log/allstate.unlabeled.result";
	String outpath = "/5mb/e/qaRanker01/learn2rank/log/allstate.unlabeled.result.first";
	generate_train_set_with_votated_labeled_data(inpath,outpath,isVote);
	System.out.println("DONE!");
    }
}
