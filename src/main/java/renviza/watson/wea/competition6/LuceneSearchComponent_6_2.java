package renviza.watson.wea.competition6;

import org.kohsuke.args4j.CmdLineException;
import org.kohsuke.args4j.CmdLineParser;
import org.kohsuke.args4j.Option;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.core.WhitespaceAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.StringField;
import org.apache.lucene.document.TextField;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.queryparser.classic.QueryParser;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;

import renviza.datastructure.Pair;
import renviza.datastructure.Triple;
import renviza.threads.WorkQueue;
import renviza.util.IOUtils;
import renviza.util.NumUtils;
import renviza.util.StrUtils;
import renviza.watson.knn.UniformFormat;
import renviza.watson.wea.common.WEAQuestion;

public class LuceneSearchComponent_6_2 {
	public static void buildIndex(String indexPath, List<Triple<String, List<String>, List<String>>> allTrainQuestions){
		Date start = new Date();
		try {
			System.out.println("Indexing to directory '" + indexPath + "'...");

			Directory dir = FSDirectory.open(Paths.get(indexPath));
			Analyzer analyzer = new WhitespaceAnalyzer();

			IndexWriterConfig iwc = new IndexWriterConfig(analyzer);
			iwc.setOpenMode(IndexWriterConfig.OpenMode.CREATE);

			IndexWriter writer = new IndexWriter(dir, iwc);	


			for(Triple<String, List<String>, List<String>> question: allTrainQuestions){
				Document doc = new Document();
				doc.add(new StringField("id", question.getFirst(), Field.Store.YES));
				doc.add(new TextField("text", StrUtils.concatenate(question.getSecond()).toLowerCase(), Field.Store.YES));

				doc.add(new StringField("aids", question.getThird().toString(), Field.Store.YES));

				writer.addDocument(doc);
			}

			writer.close();

			Date end = new Date();
			System.out.println(end.getTime() - start.getTime() + " total milliseconds");
		} catch (IOException e) {
			System.out.println(" caught a " + e.getClass() +
					"\n with message: " + e.getMessage());
		}
	}

	public static String removeSpecialCharacters(String inString){
		Set<Character> specialCharacters = new TreeSet<Character>(Arrays.asList(
				'+','-','&','|','!','(',')','['
				,']','{','}','^','"','~','*','?',':','\\','/'));

		String outString = "";
		for(int i=0;i<inString.length();i++){
			char a = inString.charAt(i);
			if(!specialCharacters.contains(a)){
				outString += a;
			}
		}
		return outString.trim();
	}

	public static Pair<List<String>, List<String>> searchForOneQuestion(IndexSearcher searcher,
			QueryParser parser,
			Triple<String, List<String>, List<String>> question,
			int n,
			boolean allowExactMatch) throws ParseException, IOException{
		String questionID = question.getFirst();
		List<String> questionText = question.getSecond();
		List<String> questionAIDs = question.getThird();

		String pseudoWord = "aaabbbcccddd";
		int maxWords = 500;

		String line = StrUtils.concatenate(questionText).toLowerCase();

		String queryLine = line;
		String[] words = queryLine.split("\\s+");
		if(words.length > maxWords){
			queryLine = "";
			for(int i=0;i<maxWords;i++){
				queryLine += " " +words[i];
			}
		}

		Query query = parser.parse(QueryParser.escape(queryLine.trim() + " " + pseudoWord));

		TopDocs results = searcher.search(query, n);
		ScoreDoc[] hits = results.scoreDocs;

		List<String> polarities = new ArrayList<String>(n);
		List<String> aids = new ArrayList<String>(n);

		int start = 0;
		int end = Math.min(n, hits.length);

		for (int i = start; i < end; i++) {
			Document doc = searcher.doc(hits[i].doc);
			String curID = doc.get("id");

			//filter out the current question itself and exact text duplicates
			if(!allowExactMatch){
				if(questionID.equals(curID) || StrUtils.concatenate(doc.get("text")).toLowerCase().equals(line.toLowerCase())){
					continue;
				}
			}

			List<String> curAIDs = WEAQuestion.change2List(doc.get("aids"));
			String polarity = "0";
			for(String curAID: curAIDs){
				if(questionAIDs.contains(curAID)){
					polarity = "1";
					break;
				}
			}

			polarities.add(polarity);
			aids.add(curID);
		}

		return new Pair<List<String>, List<String>>(polarities, aids);
	}

	public static List<Triple<String, List<String>, List<String>>> 
	searchCandidatesForQuestions(IndexSearcher searcher,
			QueryParser parser,
			List<Triple<String, List<String>, List<String>>> questions,
			int n,
			boolean allowExactMatch) throws IOException, ParseException{

		List<Triple<String, List<String>, List<String>>> searchResults = 
				new ArrayList<Triple<String, List<String>, List<String>>>(questions.size());

		for(Triple<String, List<String>, List<String>> question: questions){
			Pair<List<String>, List<String>> candidates = searchForOneQuestion(searcher, parser, question, n, allowExactMatch);
			searchResults.add(new Triple<String, List<String>, List<String>>(question.getFirst(),
					candidates.getFirst(), candidates.getSecond()));
		}

		return searchResults;
	}


	public static void outputRankList(List<Triple<String, List<String>, List<String>>> searchResults,
			String outPath) throws IOException{
		BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outPath);

		for(int i=0;i<searchResults.size();i++){
			Triple<String, List<String>, List<String>> candidates = searchResults.get(i);
			outFile.write(candidates.getFirst()+"\n");

			List<String> polarities = candidates.getSecond();
			List<String> aids = candidates.getThird();

			for(int j=0;j<polarities.size();j++){
				outFile.write(polarities.get(j)+"\t"+aids.get(j)+"\n");
			}
			outFile.write("\n");
		}

		outFile.close();
	}

	public static List<Triple<String, List<String>, List<String>>> 
	readRankList(String inpath) throws IOException{
		return readRankList(inpath, 1000, false);
	}

	public static List<Triple<String, List<String>, List<String>>> 
	readRankList(String inpath, int n, boolean removeAllNegative) throws IOException{

		BufferedReader inFile = IOUtils.build_UTF8_InputStream(inpath);

		List<Triple<String, List<String>, List<String>>> allQuestions = 
				new ArrayList<Triple<String, List<String>, List<String>>>();

		String line="";
		while((line = inFile.readLine())!=null){
			String id = line;

			List<String> aids = new ArrayList<String>();
			List<String> polarities = new ArrayList<String>();

			boolean hasCorrect = false;
			int num = 0;
			while(true){
				line = inFile.readLine();
				if(line.isEmpty()) break;

				String[] items = line.split("\t");
				String polarity = items[0];
				String aid = items[1];

				if(num < n){
					if(polarity.equals("1")) hasCorrect = true;

					aids.add(aid);
					polarities.add(polarity);
				}
				num++;
			}

			if(removeAllNegative && !hasCorrect){
				continue;
			}else{
				allQuestions.add(new Triple<String, List<String>, List<String>>(id, polarities, aids));
			}
		}

		inFile.close();

		return allQuestions;
	}

	public static float accuacy(List<Triple<String, List<String>, List<String>>> questions,
			int n){
		int total = questions.size();

		int correct = 0;

		for(Triple<String, List<String>, List<String>> question:questions){
			List<String> polarities = question.getSecond();

			for(int i=0;i<n && i < polarities.size();i++){
				if(polarities.get(i).equals("1")){
					correct++;
					break;
				}
			}
		}

		return (float)(correct)/total*100;
	}

	public static void evaluate(List<Triple<String, List<String>, List<String>>> allQuestions) throws IOException{

		List<Integer> topKs = Arrays.asList(1, 10, 20, 50, 100, 200, 500, 1000);

		for(int topK: topKs){
			double acc = accuacy(allQuestions, topK);

			System.out.println("top-"+topK+"\t"+String.format("%.2f", acc));
		}
	}


	public static void parallelSearch(final String indexPath, final String inPath, final String outPath,
			final int n, final boolean allowExactMatch) throws Exception{
		System.out.print("Reading questions ... ");
		final List<Triple<String, List<String>, List<String>>> questions =
				Competition6IOUtils.readQuestionSet(inPath);
		System.out.println("DONE!");

		int numThreads = Runtime.getRuntime().availableProcessors();
		System.out.println("Current available processors: "+numThreads);
		int batchSize = NumUtils.upperBound((float)questions.size()/numThreads);

		WorkQueue wq = new WorkQueue(numThreads);

		for(int i=0;i<numThreads;i++){

			final int start = i*batchSize;

			if(start >= questions.size()) continue;

			int end = start+batchSize;
			if(end > questions.size()) end = questions.size();

			final int fend = end;
			final int curBatch = i;

			wq.execute(new Runnable() {

				public void run() {
					try {
						String field = "text";

						IndexReader reader = DirectoryReader.open(FSDirectory.open(Paths.get(indexPath)));

						IndexSearcher searcher = new IndexSearcher(reader);
						Analyzer analyzer = new WhitespaceAnalyzer();
						QueryParser parser = new QueryParser(field, analyzer);

						String outpath = outPath + ".batch-"+curBatch;

						List<Triple<String, List<String>, List<String>>> curQuestions = 
								new ArrayList<Triple<String, List<String>, List<String>>>();

						for(int j=start;j<fend;j++){
							curQuestions.add(questions.get(j));
						}

						List<Triple<String, List<String>, List<String>>> curResults =
								searchCandidatesForQuestions(searcher, parser, curQuestions, n, allowExactMatch);
						outputRankList(curResults, outpath);

						reader.close();

					} catch (IOException e) {
						e.printStackTrace();
					} catch (ParseException e) {
						e.printStackTrace();
					}
				}
			});
		}

		wq.finishWork();
	}

	public static void evaluateEachDataSet() throws Exception{
		String baseDirPath = "/5mb/e/qaRanker01/competition6/tok/further/ranklist";
		String prefix = "w4s_6.3_other_train.tab.xml.clean.ranklist.batch";
		File inDir = new File(baseDirPath);
		String[] filenames = inDir.list();

		List<Triple<String, List<String>, List<String>>> allQuestions = 
				new ArrayList<Triple<String, List<String>, List<String>>>();

		for(int i=0;i<filenames.length;i++){
			if(filenames[i].startsWith(prefix)){
				String inpath = baseDirPath+"/"+filenames[i];
				System.out.println(inpath);

				allQuestions.addAll(readRankList(inpath));
			}
		}

		evaluate(allQuestions);
	}

	public static void extractAllDocuments() throws Exception{
		System.out.print("Reading technotes ... ");
		String technotesPath = "/5mb/e/qaRanker01/competition6/tok/further/technotes.xml.clean";
		List<Triple<String, List<String>, List<String>>> allTechnotes = 
				Competition6IOUtils.readTechnotes(technotesPath);
		System.out.println("DONE!");

		System.out.print("Reading train questions ... ");
		List<Triple<String, List<String>, List<String>>> allTrainQuestions = 
				new ArrayList<Triple<String, List<String>, List<String>>>();

		String version = "3";
		String trainPath1 = "/5mb/e/qaRanker01/competition6/tok/further/w4s_6."+version+"_index_train.tab.xml.clean";
		allTrainQuestions.addAll(Competition6IOUtils.readQuestionSet(trainPath1));
		String trainPath2 = "/5mb/e/qaRanker01/competition6/tok/further/w4s_6."+version+"_other_train.tab.xml.clean";
		allTrainQuestions.addAll(Competition6IOUtils.readQuestionSet(trainPath2));
		System.out.println("DONE!");

		System.out.print("Reading validation questions ... ");
		String validationPath = "/5mb/e/qaRanker01/competition6/tok/further/w4s_6."+version+"_validation.tab.xml.clean";
		List<Triple<String, List<String>, List<String>>> validationQuestions = 
				Competition6IOUtils.readQuestionSet(validationPath);
		System.out.println("DONE!");

		List<Triple<String, List<String>, List<String>>> allDocuments = 
				new ArrayList<Triple<String, List<String>, List<String>>>();

		allDocuments.addAll(allTechnotes);
		allDocuments.addAll(allTrainQuestions);
		allDocuments.addAll(validationQuestions);

		String trainRanklistPath = "/5mb/e/qaRanker01/competition6/tok/further/crop/w4s_6.3.train.ranklist";
		String validationRanklistPath = "/5mb/e/qaRanker01/competition6/tok/further/crop/w4s_6.3.validation.ranklist";

		List<Triple<String, List<String>, List<String>>> allRanklists = 
				new ArrayList<Triple<String, List<String>, List<String>>>();

		allRanklists.addAll(readRankList(trainRanklistPath, 100, true));
		allRanklists.addAll(readRankList(validationRanklistPath, 100, true));

		Set<String> allIDs = new TreeSet<String>();
		for(Triple<String, List<String>, List<String>> question: allRanklists){
			allIDs.add(question.getFirst());
			allIDs.addAll(question.getThird());
		}

		String outPath = "/5mb/e/qaRanker01/competition6/tok/further/crop/w4s_6.3.documents";
		dumpDocuments(allDocuments, outPath, allIDs);
	}

	public static void dumpDocuments(List<Triple<String, List<String>, List<String>>> allDocuments,
			String outPath, Set<String> allIDs) throws IOException{

		BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outPath);

		for(Triple<String, List<String>, List<String>> document: allDocuments){
			String id = document.getFirst();
			List<String> texts = document.getSecond();
			List<String> aids = document.getThird();

			if(!allIDs.contains(id)) continue;

			outFile.write("<document>\n");

			outFile.write("<id>\n");
			outFile.write(id+"\n");
			outFile.write("</id>\n");

			outFile.write("<text>\n");
			for(String text: texts){
				outFile.write(text+"\n");
			}
			outFile.write("</text>\n");

			outFile.write("<aid>"+aids.toString()+"</aid>\n");

			outFile.write("</document>\n");
		}

		outFile.close();
	}

	public static List<Triple<String, List<String>, List<String>>> readDocuments(String inpath) throws Exception{

		List<Triple<String, List<String>, List<String>>> allDocuments = 
				new ArrayList<Triple<String, List<String>, List<String>>>();

		BufferedReader inFile = IOUtils.build_UTF8_InputStream(inpath);
		String line="";
		while((line=inFile.readLine())!=null){
			if(!line.startsWith("<document>")) continue;

			String id = "";
			line = inFile.readLine(); //"<id>"
			if(!line.startsWith("<id>")) throw new Exception("Format error. Should be <id>");

			id = inFile.readLine();
			line = inFile.readLine(); //"</id>"
			if(!line.startsWith("</id>")) throw new Exception("Format error. Should be </id>");

			line = inFile.readLine(); //"<text>"
			if(!line.startsWith("<text>")) throw new Exception("Format error. Should be <text>");
			List<String> texts = new ArrayList<String>();
			while(!(line=inFile.readLine()).startsWith("</text>")){
				if(line.startsWith("<")) continue;
				texts.add(line);
			}
			//"</text>"

			line = inFile.readLine(); //"<aid>"
			if(!line.startsWith("<aid>")) throw new Exception("Format error. Should be <aid>");

			line = line.substring(line.indexOf(">")+2, line.lastIndexOf("<")-1);
			String[] items = line.trim().split(", ");

			List<String> aids = new ArrayList<String>();
			for(int i=0;i<items.length;i=i+2){
				aids.add(items[i]);
			}

			Triple<String, List<String>, List<String>> curQuestion = new Triple<String, List<String>, List<String>>(id, texts, aids);
			allDocuments.add(curQuestion);
		}

		inFile.close();

		return allDocuments;
	}


	public static void filter_1000_list_to_100list() throws IOException{
		String type = "train";
		List<String> allPrefixes = null;
		if(type.equals("train")){
			allPrefixes = Arrays.asList("w4s_6.3_index_train.tab.xml.clean.ranklist.batch",
					"w4s_6.3_other_train.tab.xml.clean.ranklist.batch");
		}else{
			allPrefixes = Arrays.asList("w4s_6.3_validation.tab.xml.clean.ranklist.batch");
		}

		int n= 1000;

		List<Triple<String, List<String>, List<String>>> allTrainQuestions = 
				new ArrayList<Triple<String, List<String>, List<String>>>();

		String baseDirPath = "/5mb/e/qaRanker01/competition6/tok/further/ranklist";
		File inDir = new File(baseDirPath);
		String[] filenames = inDir.list();

		for(int i=0;i<filenames.length;i++){
			//read data set in "baseDirPath"
			boolean filtered = true;
			for(String prefix: allPrefixes){
				if(filenames[i].startsWith(prefix)){
					filtered = false;
					break;
				}
			}
			if(filtered) continue;

			String inpath = baseDirPath+"/"+filenames[i];
			System.out.println(inpath);

			allTrainQuestions.addAll(readRankList(inpath, n, true));
		}

		//reduce allQuestion to 100 per question
		for(Triple<String, List<String>, List<String>> trainQuestion: allTrainQuestions){
			String id = trainQuestion.getFirst();
			List<String> polarities = trainQuestion.getSecond();
			List<String> aids = trainQuestion.getThird();

			List<String> keptPolarities = new ArrayList<String>(100);
			List<String> keptAids = new ArrayList<String>(100);

			//keep the positive ones to the top of the list
			for(int i=0;i<polarities.size();i++){
				if(polarities.get(i).equals("1")){
					keptPolarities.add(polarities.get(i));
					keptAids.add(aids.get(i));
				}
			}

			for(int i=0;i<polarities.size() && keptPolarities.size()<100;i++){
				if(polarities.get(i).equals("0")){
					keptPolarities.add(polarities.get(i));
					keptAids.add(aids.get(i));
				}
			}

			polarities.clear();
			aids.clear();
			polarities.addAll(keptPolarities);
			aids.addAll(keptAids);
		}

		String trainOutPath = "/5mb/e/qaRanker01/competition6/tok/further/crop/w4s_6.3."+type+".ranklist";
		outputRankList(allTrainQuestions, trainOutPath);
	}
	
	public static void filter_1000_list_to_100list(String inpath, String outpath, int n, 
			boolean removeAllNegative) throws IOException{
		List<Triple<String, List<String>, List<String>>> allTrainQuestions = 
				readRankList(inpath, 100, removeAllNegative);

		//reduce allQuestion to n per question
		for(Triple<String, List<String>, List<String>> trainQuestion: allTrainQuestions){
			String id = trainQuestion.getFirst();
			List<String> polarities = trainQuestion.getSecond();
			List<String> aids = trainQuestion.getThird();

			List<String> keptPolarities = new ArrayList<String>(100);
			List<String> keptAids = new ArrayList<String>(100);

			//keep the positive ones to the top of the list
			for(int i=0;i<polarities.size();i++){
				if(polarities.get(i).equals("1")){
					keptPolarities.add(polarities.get(i));
					keptAids.add(aids.get(i));
				}
			}

			for(int i=0;i<polarities.size() && keptPolarities.size()<n;i++){
				if(polarities.get(i).equals("0")){
					keptPolarities.add(polarities.get(i));
					keptAids.add(aids.get(i));
				}
			}

			polarities.clear();
			aids.clear();
			polarities.addAll(keptPolarities);
			aids.addAll(keptAids);
		}

		outputRankList(allTrainQuestions, outpath);
	}

	public static void split_validation_into_two_ways() throws IOException{
		String type = "validation";
		List<String> allPrefixes = null;
		if(type.equals("train")){
			allPrefixes = Arrays.asList("w4s_6.3_index_train.tab.xml.clean.ranklist.batch",
					"w4s_6.3_other_train.tab.xml.clean.ranklist.batch");
		}else{
			allPrefixes = Arrays.asList("w4s_6.3_validation.tab.xml.clean.ranklist.batch");
		}

		int n= 1000;

		List<Triple<String, List<String>, List<String>>> questions = 
				new ArrayList<Triple<String, List<String>, List<String>>>();

		String baseDirPath = "/5mb/e/qaRanker01/competition6/tok/further/ranklist";
		File inDir = new File(baseDirPath);
		String[] filenames = inDir.list();

		for(int i=0;i<filenames.length;i++){
			//read data set in "baseDirPath"
			boolean filtered = true;
			for(String prefix: allPrefixes){
				if(filenames[i].startsWith(prefix)){
					filtered = false;
					break;
				}
			}
			if(filtered) continue;

			String inpath = baseDirPath+"/"+filenames[i];
			System.out.println(inpath);
			
			questions.addAll(readRankList(inpath, n, false));
		}
		
		//shuffle
		NumUtils.shuffle(questions);
		NumUtils.shuffle(questions);
		NumUtils.shuffle(questions);
		
		int size = questions.size()/2;
		List<Triple<String, List<String>, List<String>>> devQuestions = 
				new ArrayList<Triple<String, List<String>, List<String>>>(size);
		
		List<Triple<String, List<String>, List<String>>> testQuestions = 
				new ArrayList<Triple<String, List<String>, List<String>>>(size);
		
		for(int i=0;i<questions.size();i++){
			List<Triple<String, List<String>, List<String>>> curQuestions = null;
			if(i<size){
				curQuestions = devQuestions;
			}else{
				curQuestions = testQuestions;
			}
			
			curQuestions.add(questions.get(i));
		}
		
		//output two parts
		String devPath = "/5mb/e/qaRanker01/competition6/tok/further/crop/w4s_6.3.dev.ranklist";
		outputRankList(devQuestions, devPath);
		
		String testPath = "/5mb/e/qaRanker01/competition6/tok/further/crop/w4s_6.3.test.ranklist";
		outputRankList(testQuestions, testPath);
	}

	public static void evaluate_dev_set() throws IOException{
		String type = "validation";
		List<String> allPrefixes = null;
		if(type.equals("train")){
			allPrefixes = Arrays.asList("w4s_6.3_index_train.tab.xml.clean.ranklist.batch",
					"w4s_6.3_other_train.tab.xml.clean.ranklist.batch");
		}else{
			allPrefixes = Arrays.asList("w4s_6.3_validation.tab.xml.clean.ranklist.batch");
		}

		int n= 1000;

		List<Triple<String, List<String>, List<String>>> allTrainQuestions = 
				new ArrayList<Triple<String, List<String>, List<String>>>();

		String baseDirPath = "/5mb/e/qaRanker01/competition6/tok/further/ranklist";
		File inDir = new File(baseDirPath);
		String[] filenames = inDir.list();

		for(int i=0;i<filenames.length;i++){
			//read data set in "baseDirPath"
			boolean filtered = true;
			for(String prefix: allPrefixes){
				if(filenames[i].startsWith(prefix)){
					filtered = false;
					break;
				}
			}
			if(filtered) continue;

			String inpath = baseDirPath+"/"+filenames[i];
			System.out.println(inpath);

			allTrainQuestions.addAll(readRankList(inpath, n, false));
		}
		
		System.out.println(allTrainQuestions.size());

		evaluate(allTrainQuestions);
	}
	
	public static void evaluate(String inpath) throws IOException{
		int n= 1000;
		
		List<Triple<String, List<String>, List<String>>> allTrainQuestions = 
				readRankList(inpath, n, false);

		System.out.println(allTrainQuestions.size());

		evaluate(allTrainQuestions);
	}

	public static void crop_ranklist_for_debug() throws IOException{
		String inpath = "/5mb/e/qaRanker01/competition6/tok/further/crop/w4s_6.3.dev.ranklist";
		String outpath = "/5mb/e/qaRanker01/competition6/tok/further/crop/small.dev.ranklist";
		int n = 100;
		
		List<Triple<String, List<String>, List<String>>> questions = 
				readRankList(inpath, 100, true);
		
		List<Triple<String, List<String>, List<String>>> selectedQuestions = 
				new ArrayList<Triple<String, List<String>, List<String>>>();
		
		NumUtils.shuffle(questions);
		NumUtils.shuffle(questions);
		NumUtils.shuffle(questions);
		
		for(int i=0;i<n;i++){
			selectedQuestions.add(questions.get(i));
		}
		
		outputRankList(selectedQuestions, outpath);
	}
	
	public static void crop_document_for_debug() throws Exception{
		String documentPath = "/5mb/e/qaRanker01/competition6/tok/further/crop/w4s_6.3.documents";
		String trainRankList = "/5mb/e/qaRanker01/competition6/tok/further/crop/small.train.ranklist";
		String devRankList = "/5mb/e/qaRanker01/competition6/tok/further/crop/small.dev.ranklist";
		String outPath = "/5mb/e/qaRanker01/competition6/tok/further/crop/small.documents";
		
		List<Triple<String, List<String>, List<String>>> allDocuments = 
				readDocuments(documentPath);
		
		Set<String> allIDs = new TreeSet<String>();
		
		List<Triple<String, List<String>, List<String>>> allRanklists = 
				new ArrayList<Triple<String, List<String>, List<String>>>();

		allRanklists.addAll(readRankList(trainRankList, 100, true));
		allRanklists.addAll(readRankList(devRankList, 100, true));

		for(Triple<String, List<String>, List<String>> question: allRanklists){
			allIDs.add(question.getFirst());
			allIDs.addAll(question.getThird());
		}
		
		dumpDocuments(allDocuments, outPath, allIDs);
		
	}

	public static void extractSubDocuments() throws Exception{
		System.out.print("Reading technotes ... ");
		String technotesPath = "/5mb/e/qaRanker01/competition6/tok/further/ranklist/sub_documents";
		List<Triple<String, List<String>, List<String>>> allTechnotes = 
				UniformFormat.readDocuments(technotesPath);
		System.out.println("DONE!");

		String trainRanklistPath = "/5mb/e/qaRanker01/competition6/tok/further/crop/w4s_6.3.train.ranklist";
		String devRanklistPath = "/5mb/e/qaRanker01/competition6/tok/further/crop/w4s_6.3.dev.ranklist";
		String testRanklistPath = "/5mb/e/qaRanker01/competition6/tok/further/crop/w4s_6.3.test.ranklist";

		List<Triple<String, List<String>, List<String>>> allRanklists = 
				new ArrayList<Triple<String, List<String>, List<String>>>();

		allRanklists.addAll(readRankList(trainRanklistPath, 1000, false));
		allRanklists.addAll(readRankList(devRanklistPath, 1000, false));
		allRanklists.addAll(readRankList(testRanklistPath, 1000, false));

		Set<String> allIDs = new TreeSet<String>();
		for(Triple<String, List<String>, List<String>> question: allRanklists){
			allIDs.add(question.getFirst());
			allIDs.addAll(question.getThird());
		}

		String outPath = "/5mb/e/qaRanker01/competition6/tok/further/crop/w4s_6.3.documents";
		
		List<Triple<String, List<String>, List<String>>> keptQuestions = 
				new ArrayList<Triple<String, List<String>, List<String>>>();
		
		for(Triple<String, List<String>, List<String>> question: allTechnotes){
			String curID = question.getFirst();
			
			if(allIDs.contains(curID)){
				keptQuestions.add(question);
			}
		}
		
		UniformFormat.dumpDocuments(keptQuestions, outPath);
	}

	public static void generate_dev_and_test_set() throws Exception{
		String validation_path = "/5mb/e/qaRanker01/competition6/tok/further/w4s_6.3_validation.tab.xml.clean";
		List<Triple<String, List<String>, List<String>>> validationQuestions = 
				Competition6IOUtils.readQuestionSet(validation_path); 
		
		String dev_rank_list_path = "/5mb/e/qaRanker01/competition6/tok/further/crop/w4s_6.3.dev.reduce100.ranklist";
		List<Triple<String, List<String>, List<String>>> devRanklists = readRankList(dev_rank_list_path, 1000, false);
		
		Set<String> devIDs = new TreeSet<String>();
		for(Triple<String, List<String>, List<String>> question: devRanklists){
			devIDs.add(question.getFirst());
		}
		
		String test_rank_list_path = "/5mb/e/qaRanker01/competition6/tok/further/crop/w4s_6.3.test.reduce100.ranklist";
		List<Triple<String, List<String>, List<String>>> testRanklists = readRankList(test_rank_list_path, 1000, false);
		
		Set<String> testIDs = new TreeSet<String>();
		for(Triple<String, List<String>, List<String>> question: testRanklists){
			testIDs.add(question.getFirst());
		}
		
		List<Triple<String, List<String>, List<String>>> devQuestions = 
				new ArrayList<Triple<String, List<String>, List<String>>>();
		List<Triple<String, List<String>, List<String>>> testQuestions = 
				new ArrayList<Triple<String, List<String>, List<String>>>();
		
		for(Triple<String, List<String>, List<String>> question: validationQuestions){
			String curID = question.getFirst();
			if(devIDs.contains(curID)) devQuestions.add(question);
			
			if(testIDs.contains(curID)) testQuestions.add(question);
		}
		
		String dev_doc_path = "/5mb/e/qaRanker01/competition6/tok/further/crop/w4s_6.3.dev.questions";
		UniformFormat.dumpDocuments(devQuestions, dev_doc_path);
		
		String test_doc_path = "/5mb/e/qaRanker01/competition6/tok/further/crop/w4s_6.3.test.questions";
		UniformFormat.dumpDocuments(testQuestions, test_doc_path);
	}


	public static void main(String[] args) throws Exception{
		generate_dev_and_test_set();
		
		System.out.println("DONE!");
	}



	@Option(name = "-index", usage="path for the index file.", required=true)
	public String indexPath = null;

	@Option(name="-in", usage="path for the input file.", required=true)
	public String inPath = null;

	@Option(name="-out", usage="path for the output file", required=true)
	public String outPath = null;
	
	@Option(name="-k")
	public int kbest = 1000;
	
	@Option(name="-exact")
	public boolean allExactMatch = false;

	public static void main2(String[] args) throws Exception {
		LuceneSearchComponent_6_2 cmdOptions = new LuceneSearchComponent_6_2();
		CmdLineParser cmdParser = new CmdLineParser(cmdOptions);
		
		try {
			cmdParser.parseArgument(args);
		} catch (CmdLineException e) {
			e.printStackTrace();

			System.out.println("---------------Search ---------------");
			System.out.println("Usages:");
			cmdParser.printUsage(System.out);
			System.out.println("----------------------------------------------------------------------");
			System.exit(-1);
		}

		parallelSearch(cmdOptions.indexPath, cmdOptions.inPath, cmdOptions.outPath, cmdOptions.kbest,
				cmdOptions.allExactMatch);
		
		System.out.println("DONE!");
	}


}
