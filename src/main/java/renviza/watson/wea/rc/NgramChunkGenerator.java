/*
 * Generates candidate answer chunks from one parsed passage sentence and measures how often a
 * chunk matching a question's answer patterns survives. collectAllChunks takes every constituent
 * span of a head-annotated tree plus short n-grams, each labelled as words, a tab, then POS tags.
 * pruneCandidates drops chunks that echo the question, and addCorrectChunks can add longer spans
 * that match the patterns. evaluateChunks and collectPOSPatterns run this over each question's top
 * passages fetched from a Lucene index, closing the index reader in a finally block.
 * pruneChunksBasedOnPOSPatterns filters a dev chunk file by POS sequences seen on correct training
 * lines.
 */
package renviza.watson.wea.rc;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.apache.lucene.index.IndexReader;
import org.apache.lucene.queryparser.classic.QueryParser;
import org.apache.lucene.search.IndexSearcher;

import renviza.constituent.Tree;
import renviza.datastructure.Counter;
import renviza.datastructure.Triple;
import renviza.datastructure.span;
import renviza.dependency.Phrase2Dependency;
import renviza.headrule.HeadNode;
import renviza.util.IOUtils;
import renviza.util.StrUtils;
import renviza.watson.wea.common.ExternalResourceReader;
import renviza.watson.wea.factoid.AnswerDocument;
import renviza.watson.wea.factoid.ChunkEvaluater;
import renviza.watson.wea.factoid.DocumentFetcher;
import renviza.watson.wea.factoid.FactoidQuestion;

public class NgramChunkGenerator{
	/**
	 * Labels the half-open token range [start,end) as its space-joined words, a tab, then its
	 * space-joined tags, e.g. "New York" tagged NNP NNP gives "New York\tNNP NNP". Both lists must
	 * align and reach index end-1; an empty range yields just "\t".
	 */
	public static String collectWordPOSSequence(List<HeadNode> Words,List<HeadNode> POSs,int start,int end){
		String POSSeq="";
		String WordSeq="";
		for(int i=start;i<end;++i){
			POSSeq+=" "+POSs.get(i).getLabel();
			WordSeq+=" "+Words.get(i).getLabel();
		}
		return WordSeq.trim()+"\t"+POSSeq.trim();
	}

	/**
	 * Constituent spans come first, in toSequence order, then n-grams of 1 to ngram tokens.
	 * Duplicates are skipped with List.contains, so span's equals decides what counts as one, and
	 * each check scans the whole list.
	 */
	public static List<span<String>> collectAllChunks(Tree<HeadNode> headedTree,int ngram){
		List<Tree<HeadNode>> allNodes=Tree.toSequence(headedTree,true);
		List<span<String>> candidates=new ArrayList<span<String>>();
		List<HeadNode> POSs=headedTree.getPreTerminalYield();
		List<HeadNode> Words=headedTree.getTerminalYield();
		for(Tree<HeadNode> node: allNodes){
			int start=node.getLabel().getLeftSpan();
			int end=node.getLabel().getRightSpan();
			String label=node.getLabel().getLabel();
			// The node's own label is replaced, so constituent spans carry the same word/POS label
			// format as n-grams.
			label=collectWordPOSSequence(Words,POSs,start,end);
			
			span<String> curSpan=new span<String>(label,start,end);
			if(candidates.contains(curSpan))continue;
			candidates.add(curSpan);
		}
		
		//collect n-grams
		int length=POSs.size();
		for(int i=0;i<length;++i){
			for(int n=1;n<=ngram;++n){
				int start=i;
				int end=i+n;
				// Break rather than continue, since a larger n only pushes end further, e.g.
				// length 5 and i=3 gives [3,4) and [3,5), then n=3 reaches end 6 and stops.
				if(end>length)break;
				
				String firstWord=Words.get(start).getLabel();
				String lastWord=Words.get(end-1).getLabel();
				
				// Only the boundary words are tested, so inner punctuation survives, e.g. "Paris ,
				// France" is kept.
				if(ChunkEvaluater.punctuations.contains(firstWord) || ChunkEvaluater.punctuations.contains(lastWord))continue;
				if(ChunkEvaluater.ignoreWords.contains(firstWord) || ChunkEvaluater.ignoreWords.contains(lastWord))continue;
				String label="ngram";
				label=collectWordPOSSequence(Words,POSs,start,end);
				span<String> curSpan=new span<String>(label,start,end);
				if(!candidates.contains(curSpan))candidates.add(curSpan);
			}
		}
		
		return candidates;
	}
	
	/**
	 * Appends in place every not-yet-present span whose document text satisfies judge_SQuAD_chunk,
	 * trying lengths from each pattern's token count up to nine more. A two-token pattern tries
	 * lengths 2 through 11; the TreeSet merges lengths shared by several patterns and visits them
	 * in ascending order.
	 */
	public static void addCorrectChunks(List<span<String>> candidates,Tree<HeadNode> headedTree,int ngram,List<String> patterns,
			AnswerDocument doc,int sentenceID){
		List<HeadNode> POSs=headedTree.getPreTerminalYield();
		List<HeadNode> Words=headedTree.getTerminalYield();
		
		//collect n-grams
		int length=POSs.size();
		Set<Integer> ngrams=new TreeSet<Integer>();
		for(String pattern: patterns){
			int cur_len=pattern.split("\\s").length;
			ngrams.add(cur_len);
			ngrams.add(cur_len+1);
			ngrams.add(cur_len+2);
			ngrams.add(cur_len+3);
			ngrams.add(cur_len+4);
			ngrams.add(cur_len+5);
			ngrams.add(cur_len+6);
			ngrams.add(cur_len+7);
			ngrams.add(cur_len+8);
			ngrams.add(cur_len+9);
		}
		for(int n: ngrams){
			for(int start=0;start<length;++start){
				int end=start+n;
				// Break, because a later start only moves end further past the sentence.
				if(end>length)break;
				String label="ngram";
				label=collectWordPOSSequence(Words,POSs,start,end);
				span<String> curSpan=new span<String>(label,start,end);
				if(!candidates.contains(curSpan)){
					// getChunk is given end-1, the last token of the half-open span, matching the
					// other getChunk calls here.
					String curChunk=doc.getChunk(sentenceID, start, end-1);
					if(ChunkEvaluater.judge_SQuAD_chunk(curChunk, patterns)){
						candidates.add(curSpan);
					}
				}
			}
		}
	}
	
	/**
	 * Order is kept and only passing candidates are copied to a new list. Any candidate whose
	 * lowercased words are a character substring of the lowercased or normalized question is
	 * dropped, so "art" falls for a question containing "party". Multi-token spans also fall if
	 * any of their n-grams appears among the question's n-grams. Single tokens also fall if they
	 * are a question word, punctuation, an ignore word, or in ignoreWordsSet, which may be null.
	 */
	public static List<span<String>> pruneCandidates(String questionText,List<span<String>> candidates,int ngram,
			Set<String> ignoreWordsSet){
		String normalizedQuestionText=ChunkEvaluater.normalize_for_SQuAD(questionText);
		List<String> questionWords=Arrays.asList(questionText.toLowerCase().split("\\s+"));
		Set<String> ngramQuestionWords=StrUtils.collectNgram(questionWords, ngram);
		List<span<String>> results=new ArrayList<span<String>>();
		for(span<String> candidate: candidates){
			int start=candidate.getStart();
			int end=candidate.getEnd();
			int length=end-start;
			String label=candidate.getLabel();
			// The part before the tab is the word sequence built by collectWordPOSSequence.
			String wordSeq=label.split("\t")[0].toLowerCase();
			List<String> words=Arrays.asList(wordSeq.split("\\s+"));
			if(questionText.toLowerCase().contains(wordSeq) 
					|| normalizedQuestionText.contains(ChunkEvaluater.normalize_for_SQuAD(wordSeq)))continue;
			// Length comes from the span bounds, not from the number of split words.
			if(length!=1){
				Set<String> candidateNgrams=StrUtils.collectNgram(words, ngram);
				boolean hasOverlap=false;
				for(String curNgram: candidateNgrams){
					// An n-gram that is just punctuation or an ignore word cannot by itself cause
					// a drop, so a shared "the" leaves the candidate in.
					if(ChunkEvaluater.punctuations.contains(curNgram) || ChunkEvaluater.ignoreWords.contains(curNgram))continue;
					
					if(ngramQuestionWords.contains(curNgram)){
						hasOverlap=true;
						break;
					}
				}
				if(hasOverlap)continue;
			}else{
				if(questionWords.contains(wordSeq)){
					continue;
				}
				if(ChunkEvaluater.punctuations.contains(wordSeq) || ChunkEvaluater.ignoreWords.contains(wordSeq)){
					continue;
				}
				if(ignoreWordsSet!=null && ignoreWordsSet.contains(wordSeq))continue;
			}
			results.add(candidate);
		}
		return results;
	}
	
	/**
	 * Per question it scans up to num_passages ranked passages. It prints the average candidate
	 * count, raw recall (document chunk text, also checked against the stored correct span) and
	 * tokenized recall (the word part of the label). Each question counts at most once per
	 * measure. With onlyCorrectPassages, passages whose raw text matches the patterns get extra
	 * spans from addCorrectChunks and count toward Passage@.
	 */
	public static void evaluateChunks(String questionPath,String indexPath,int num_passages,int ngram,
			boolean onlyCorrectPassages) throws IOException{
		String stopWordPath="/nls/p/1193/ws/ws/watson/wea_data/common/en.spont";
		Set<String> ignoreWordsSet=ExternalResourceReader.readStopWordsSet(stopWordPath);
		
		String correctspanPath="/nls/p/1172/ws2/qa/search/SQuAD/bak/dev.correct_span";
		Map<String,String> qid_span_map=null;
		// The path is a non-null literal, so the map is loaded here, one "question id TAB span"
		// per line; a repeated id keeps its last span.
		if(correctspanPath!=null){
			qid_span_map=new TreeMap<String,String>();
			List<String> lines=IOUtils.readLines(correctspanPath);
			for(String line: lines){
				String[] items=line.split("\t");
				qid_span_map.put(items[0], items[1]);
			}
		}
		
		String headrulepath="/u/jdoe/Downloads/headrules.txt";
		Phrase2Dependency transformer=new Phrase2Dependency(headrulepath);
		
		List<FactoidQuestion> questions=FactoidQuestion.readQuestions(questionPath);
		System.out.print("Loading lucene index ...");
		Triple<IndexReader,IndexSearcher,QueryParser> triple=DocumentFetcher.readDocLuceneIndex(indexPath);
		IndexSearcher searcher=triple.getSecond();
		QueryParser parser=triple.getThird();
		System.out.println("DONE!");
		
		int total=questions.size();
		int rawCorrect=0;
		int tokCorrect=0;
		int totalChunks=0;
		
		int hasCorrectPassageNum=0;
		try{
		for(FactoidQuestion question: questions){
			String questionID=question.getQID();
			List<String> raw_patterns=question.getPatterns();
			List<String> patterns=ChunkEvaluater.cleanPatterns(raw_patterns);
			List<String> usePatterns=null;
			raw_patterns=ChunkEvaluater.cleanPatterns_noNorm(raw_patterns);
			if(onlyCorrectPassages){
				usePatterns=patterns;
			}
			String questionText=question.getQuestionText();
			
			String parseTree=question.getParseTree();
			Tree<HeadNode> questionTree=CandidatesGenerator.parseTreeLine(parseTree, transformer);
			RelationExtracter.getQuestionWords(questionTree);
			
			Set<String> correctAnswers=new TreeSet<String>();
			
			boolean hasRawCorrect=false;
			boolean hasTokCorrect=false;
			boolean hasCorrectPassage=false;
			String rawText="";
			String tokText="";
			for(int i=0;i<question.getPassages().size() && i<num_passages;++i){
				String passageID=question.getPassages().get(i);
				if(passageID.isEmpty())continue;
				// A passage entry is tab-separated with at least eight fields; only the doc id,
				// field 2 and field 4 feed later steps, yet every numeric field is parsed, so a
				// malformed one throws NumberFormatException.
				String[] items=passageID.split("\t");
				
				String docID=items[0];
				String similarity=items[1];
				int start=Integer.valueOf(items[2]);
				Integer.valueOf(items[3]);
				int sentStart=Integer.valueOf(items[4]);
				Integer.valueOf(items[5]);
				Integer.valueOf(items[6]);
				Integer.valueOf(items[7]);
				
				int sentenceID=sentStart;
				// The sentence index moves one past sentStart unless both it and start are zero:
				// start=0, sentStart=0 gives 0; start=15, sentStart=0 gives 1; sentStart=2 gives
				// 3.
				if(sentenceID!=0 || start>0)++sentenceID;
				
				AnswerDocument doc=DocumentFetcher.readDocFromLuceneIndex(docID, searcher, parser);
				if(doc==null)continue;
				Tree<String> tree=doc.getParseTree(sentenceID);
				String passageText=doc.getSentence(sentenceID);
				String passageRawText=doc.extractRawPassage(passageID);
				rawText+=" "+passageRawText;
				tokText+=" "+passageText;
				
				Tree<HeadNode> headedTree=transformer.change2HeadTree(tree);
				
				List<span<String>> candidates=collectAllChunks(headedTree,ngram);
				// Pruning compares n-grams of size 3 whatever ngram is passed.
				candidates=pruneCandidates(question.getQuestionText(),candidates,3,ignoreWordsSet);
				
				if(onlyCorrectPassages){
					boolean passagejudgement=ChunkEvaluater.judge_SQuAD_passage(passageRawText, patterns);
					if(passagejudgement){
						addCorrectChunks(candidates,headedTree,ngram,patterns,doc,sentenceID);
						hasCorrectPassage=true;
					}
				}
				totalChunks+=candidates.size();
				
				for(span<String> candidate: candidates){
					int startID=candidate.getStart();
					int endID=candidate.getEnd();
					String tokChunk=candidate.getLabel().split("\t")[0];
					// The raw chunk is read from the document, while tokChunk comes from the
					// tree's word label, so the two recalls can differ on the same span.
					String curChunk=doc.getChunk(sentenceID,startID,endID-1);
					
					// With the span map, a raw hit also needs the stored span to contain this
					// chunk's raw span; get must find the question id or contains is called on
					// null.
					if(!hasRawCorrect && ChunkEvaluater.judge_SQuAD_chunk(curChunk, patterns)){
						if(qid_span_map!=null){
							String curRawSpan=doc.getRawSpan(sentenceID, startID, endID-1);
							String curCorrectSpan=qid_span_map.get(questionID);
							System.out.println(curRawSpan+"=="+curCorrectSpan);
							if(curCorrectSpan.contains(curRawSpan)){
								rawCorrect++;
								hasRawCorrect=true;
							}
						}else{
							rawCorrect++;
							hasRawCorrect=true;
						}
					}
					
					if(!hasTokCorrect && ChunkEvaluater.judge_SQuAD_chunk(tokChunk, patterns)){
						tokCorrect++;
						hasTokCorrect=true;
					}
					
					// The flags persist across passages, so once both hits are found later
					// candidates and passages add nothing to the recall counts.
					if(hasTokCorrect && hasRawCorrect)break;
				}
			}
			if(hasCorrectPassage){
				++hasCorrectPassageNum;
			}
			
			// Questions with a matching passage but no raw hit are dumped; hasCorrectPassage is
			// set only when onlyCorrectPassages is true.
			if(hasCorrectPassage && !hasRawCorrect){
				System.out.println(questionText);
				System.out.println(patterns);
				System.out.println(tokText.trim());
				System.out.println(rawText.trim());
				System.out.println();
			}
		}
		// Recalls and Passage@ are scaled to percentages, the average is not; with zero questions
		// each ratio prints as NaN.
		System.out.println(String.format("Average chunks@%d: %d / %d = %.2f",num_passages,totalChunks,total,(double)(totalChunks)/total));
		System.out.println(String.format("raw chunk recall@%d: %d / %d = %.2f",num_passages,rawCorrect,total,(double)(rawCorrect)/total*100));
		System.out.println(String.format("tok chunk recall@%d: %d / %d = %.2f",num_passages,tokCorrect,total,(double)(tokCorrect)/total*100));
		System.out.println(String.format("Passage@%d: %d / %d = %.2f",num_passages,hasCorrectPassageNum,total,(double)(hasCorrectPassageNum)/total*100));
		}finally{
			triple.getFirst().close();
		}
	}
	/**
	 * Repeats the passage loop of evaluateChunks without the span map or added spans. Each
	 * candidate whose document text matches the patterns adds its POS sequence (the part after the
	 * tab) to the counter, so one question can count many times.
	 */
	public static void collectPOSPatterns(String questionPath,String indexPath,int num_passages,int ngram) throws IOException{
		String stopWordPath="/nls/p/1193/ws/ws/watson/wea_data/common/en.spont";
		Set<String> ignoreWordsSet=ExternalResourceReader.readStopWordsSet(stopWordPath);
		
		String headrulepath="/u/jdoe/Downloads/headrules.txt";
		Phrase2Dependency transformer=new Phrase2Dependency(headrulepath);
		
		List<FactoidQuestion> questions=FactoidQuestion.readQuestions(questionPath);
		System.out.print("Loading lucene index ...");
		Triple<IndexReader,IndexSearcher,QueryParser> triple=DocumentFetcher.readDocLuceneIndex(indexPath);
		IndexSearcher searcher=triple.getSecond();
		QueryParser parser=triple.getThird();
		System.out.println("DONE!");
		
		int total=questions.size();
		int rawCorrect=0;
		int tokCorrect=0;
		int totalChunks=0;
		
		Counter<String> POSPatternCounter=new Counter<String>();
		try{
		for(FactoidQuestion question: questions){
			String questionID=question.getQID();
			List<String> patterns=question.getPatterns();
			patterns=ChunkEvaluater.cleanPatterns(patterns);
			String questionText=question.getQuestionText();
			
			String parseTree=question.getParseTree();
			Tree<HeadNode> questionTree=CandidatesGenerator.parseTreeLine(parseTree, transformer);
			RelationExtracter.getQuestionWords(questionTree);
			
			Set<String> correctAnswers=new TreeSet<String>();
			
			boolean hasRawCorrect=false;
			boolean hasTokCorrect=false;
			
			for(int i=0;i<question.getPassages().size() && i<num_passages;++i){
				String passageID=question.getPassages().get(i);
				if(passageID.isEmpty())continue;
				String[] items=passageID.split("\t");
				
				String docID=items[0];
				String similarity=items[1];
				int start=Integer.valueOf(items[2]);
				Integer.valueOf(items[3]);
				int sentStart=Integer.valueOf(items[4]);
				Integer.valueOf(items[5]);
				Integer.valueOf(items[6]);
				Integer.valueOf(items[7]);
				
				int sentenceID=sentStart;
				if(sentenceID!=0 || start>0)++sentenceID;
				
				AnswerDocument doc=DocumentFetcher.readDocFromLuceneIndex(docID, searcher, parser);
				if(doc==null)continue;
				Tree<String> tree=doc.getParseTree(sentenceID);
				String passageText=doc.getSentence(sentenceID);
				
				Tree<HeadNode> headedTree=transformer.change2HeadTree(tree);
				
				List<span<String>> candidates=collectAllChunks(headedTree,ngram);
				candidates=pruneCandidates(question.getQuestionText(),candidates,3,ignoreWordsSet);
				totalChunks+=candidates.size();
				
				for(span<String> candidate: candidates){
					int startID=candidate.getStart();
					// endID is already the inclusive last token here, so getChunk receives it
					// unchanged.
					int endID=candidate.getEnd()-1;
					String curPOSPattern=candidate.getLabel().split("\t")[1];
					String curChunk=doc.getChunk(sentenceID,startID,endID);
					if(ChunkEvaluater.judge_SQuAD_chunk(curChunk, patterns)){
						POSPatternCounter.add(curPOSPattern);
					}
				}
			}
		}
		System.out.println(POSPatternCounter);
		}finally{
			triple.getFirst().close();
		}
	}
	
	/**
	 * Lines in the training file starting with "1\t" supply field 3 as an allowed POS sequence.
	 * The dev file is read as blocks: a header line, then candidate lines up to a blank line. It
	 * reports the share of blocks holding a "1\t" line before and after keeping only candidates
	 * whose field 3 is allowed, plus average block sizes.
	 */
	public static void pruneChunksBasedOnPOSPatterns() throws IOException{
		String trainPath="/nls/p/1172/ws2/qa/search/SQuAD/chunks/train.3gram_in_top_2_setence.full";
		String devPath="/nls/p/1172/ws2/qa/search/SQuAD/chunks/dev.3gram_in_top_2_sentence.full";
		Set<String> correctPatterns=new TreeSet<String>();
		System.out.print("Collecting all correct pos patterns ... ");
		BufferedReader inFile=IOUtils.build_UTF8_InputStream(trainPath);
		String line="";
		while((line=inFile.readLine())!=null){
			if(!line.startsWith("1\t"))continue;
			String[] items=line.split("\t");
			correctPatterns.add(items[3]);
		}
		inFile.close();
		System.out.println("DONE!");
		int total=0;
		int correctNum=0;
		int keptCorrectNum=0;
		int totalChunks=0;
		int totalKeptChunks=0;
		BufferedReader devInFile=IOUtils.build_UTF8_InputStream(devPath);
		while((line=devInFile.readLine())!=null){
			// The header line is not split or checked; two blank lines in a row make the second
			// one a header.
			String question=line;
			List<String> candidates=new ArrayList<String>();
			List<String> keptCandidates=new ArrayList<String>();
			boolean hasCorrectChunk=false;
			boolean hasKeptCorrectChunk=false;
			// Stops at a blank line or end of file; the outer loop then reads the next header.
			while((line=devInFile.readLine())!=null && !line.isEmpty()){
				if(line.startsWith("1\t"))hasCorrectChunk=true;
				candidates.add(line);
				String[] items=line.split("\t");
				if(correctPatterns.contains(items[3])){
					keptCandidates.add(line);
					if(line.startsWith("1\t")){
						hasKeptCorrectChunk=true;
					}
				}
			}
			++total;
			if(hasCorrectChunk)++correctNum;
			if(hasKeptCorrectChunk)++keptCorrectNum;
			
			totalChunks+=candidates.size();
			totalKeptChunks+=keptCandidates.size();
		}
		devInFile.close();
		System.out.println(String.format("Acc before pruning is %d/%d=%.2f", correctNum,total,(double)(correctNum)/total*100));
		System.out.println(String.format("Acc after pruning is %d/%d=%.2f", keptCorrectNum,total,(double)(keptCorrectNum)/total*100));
		System.out.println(String.format("Ave. chunks before pruning is %d/%d=%.2f", totalChunks,total,(double)(totalChunks)/total));
		System.out.println(String.format("Ave. chunks after pruning is %d/%d=%.2f", totalKeptChunks,total,(double)(totalKeptChunks)/total));
	}
	
	/**
	 * Runs evaluateChunks on the top passage only, with n-grams up to 3 and no pattern-based
	 * additions.
	 */
	public static void main(String[] args) throws IOException{
		String questionPath="/nls/p/1172/ws2/qa/search/SQuAD/dev-question-list.xml.ents.with_ranked_passages";
		String indexPath="/nls/p/1172/ws2/qa/search/SQuAD/corpus/luceneIndex";
		System.out.println(questionPath);
		
		int num_passages=1;
		int ngram=3;
		boolean onlyCorrectPassages=false;
		evaluateChunks(questionPath,indexPath,num_passages,ngram,onlyCorrectPassages);
		
		System.out.println("DONE!");
	}
}
