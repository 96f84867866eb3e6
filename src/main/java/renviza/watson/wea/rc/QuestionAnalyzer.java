/*
 * Labels a question by its wh-word: getQuestionWords takes the first listed question word among
 * the tokens, refines "how" using the next token, and otherwise falls back to "name",
 * "general_question" for a leading auxiliary verb, or "none". main parses each question's tree and
 * prints the questions labelled "none" with their focus and base NPs, then their count.
 */
package renviza.watson.wea.rc;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import renviza.constituent.Tree;
import renviza.constituent.TreeReader;
import renviza.dataprocess.PennAndIBMFromatChange;
import renviza.watson.wea.factoid.FactoidQuestion;

public class QuestionAnalyzer{
	/**
	 * Underscore runs of three to six characters count as question words, so a fill-in-the-blank
	 * question is labelled by its blank.
	 */
	public static List<String> questionWords=Arrays.asList("what","who","where","when","which","how","why","whom","whose","_____","______","___","____");
	public static Set<String> auxiliaryVerbs=new TreeSet<String>(Arrays.asList("do","did","does","is","was","are","were","would","can","has","have"));
	
	public static void buildQuestionGraph(Tree<String> questionTree,Tree<String> sentenceTree){
		
	}
	
	/**
	 * "how" before a tag starting with "vb" stays "how", otherwise it joins the next word: "How
	 * many people" gives "how_many", "How did" gives "how". A final "how" leaves the result null
	 * and falls to the fallbacks. An empty word list throws on words.get(0).
	 */
	public static String getQuestionWords(List<String> words,List<String> POSs){
		String q=null;
		for(int i=0;i<words.size();++i){
			String curWord=words.get(i).toLowerCase();
			if(questionWords.contains(curWord)){
				if(!curWord.equals("how")){
					q=curWord;
					break;
				}else{
					String nextWord="none";
					String nextPOS="none";
					if(i+1<words.size()){
						nextWord=words.get(i+1).toLowerCase();
						nextPOS=POSs.get(i+1).toLowerCase();
					}
					if(i+1<words.size()){
						String pos=nextPOS;
						if(pos.startsWith("vb")){
							q="how";
						}else{
							q="how_"+nextWord;
						}
					}
					break;
				}
			}
		}
		if(q==null){
			if(words.get(0).toLowerCase().equals("name"))q="name";
		}
		if(q==null){
			if(auxiliaryVerbs.contains(words.get(0).toLowerCase()))q="general_question";
		}
		if(q==null)q="none";
		return q;
	}
	
	/**
	 * Counts the questions whose word label is "none".
	 */
	public static void main(String[] args) throws IOException{
		String inpath="/nls/p/1172/ws2/qa/search/SQuAD/dev-question-list.xml.ents.with_ranked_passages";
		List<FactoidQuestion> questions=FactoidQuestion.readQuestions(inpath);
		System.out.println(questions.size());
		
		int num=0;
		for(FactoidQuestion question: questions){
			String questionText=question.getQuestionText();
			String parseTree=question.getParseTree();
			String UpennTreeString=PennAndIBMFromatChange.change2PennFormat(parseTree);
			Tree<String> tree=TreeReader.parseTreeLine(UpennTreeString);
			List<Tree<String>> baseNPs=Tree.getBaseNPs(tree);
			String questionWord=getQuestionWords(tree.getTerminalYield(),tree.getPreTerminalYield());
			String questionFocus=question.getFocus();
			question.getAtps();
			
			if(questionWord.equals("none")){
				System.out.println(questionText);
				System.out.println(parseTree);
				System.out.println(questionWord);
				System.out.println(questionFocus);
				System.out.println(baseNPs);
				System.out.println("===========");
				++num;
			}
		}
		System.out.println(num);
	}
}
