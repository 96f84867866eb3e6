/*
 * Wraps a remote natural-language classifier REST service and measures its predictions against
 * labelled question sets. Each HTTP method builds a Basic-auth request from the static URL and
 * credential fields, reads the whole reply as UTF-8 text, and returns it after passing it through
 * StrUtils.JsonIndent. classify is the call the rest depend on. The evaluation and report methods
 * read questions from JSON training-set files, CSV files or plain line files, classify each one,
 * parse the reply with JSONResult.string2Result and judge it with isCorrect against the gold class
 * ids. They then print or return top-1/top-3/top-5 accuracy, or write per-question reports that
 * pair predictions with canonical questions and content text loaded from the training and content
 * files.
 */
package renviza.watson.wea.common.nlc_json;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.bind.DatatypeConverter;

import renviza.util.CSVUtils;
import renviza.util.IOUtils;
import renviza.util.StrUtils;
import renviza.watson.wea.common.NewXmlIOUtils2SupportDependency;
import renviza.watson.wea.common.WEAPAU;

/**
 * All members are static, so the class is never instantiated, and its configuration is
 * process-wide through the three static fields.
 */
public class NLClassifierWrapper
{
	/**
	 * Joined with password as username:password, Base64-encoded, and sent as the HTTP Basic
	 * Authorization header by every method that does not take its own credentials. It is public
	 * and mutable, so a caller can assign it before making calls.
	 */
	public static String username 	= "YOUR_USERNAME";
	public static String password	= "YOUR_PASSWORD";	
	/**
	 * Base endpoint for the classifier collection. It is read once, when the class is initialised,
	 * from the system property renviza.nlc.url, falling back to the built-in default, so setting
	 * the property later has no effect. Per-classifier calls append /ID, and classify appends
	 * /ID/classify.
	 */
	public static String urlAdd		= System.getProperty("renviza.nlc.url", "https://gateway-d.watsonplatform.net/natural-language-classifier/api/v1/classifiers");
	
	/**
	 * Sends a GET to the base URL itself and returns the service's reply text. The reply is read
	 * line by line as UTF-8 and re-joined before JsonIndent formatting.
	 */
	public static String listAllClassifiers() throws IOException
	{
		String userInfo			= username + ":" + password;
		// Basic authentication is the Base64 of user:password. getBytes() uses the platform
		// default charset, so non-ASCII credentials can encode differently on different machines.
		userInfo  				= DatatypeConverter.printBase64Binary(userInfo.getBytes());  
		URL url					= new URL(urlAdd); 
		URLConnection rulConnection	= url.openConnection();
		HttpURLConnection httpUrlConnection	  = (HttpURLConnection)rulConnection;
        
        httpUrlConnection.setDoOutput(true);  
        httpUrlConnection.setDoInput(true);  
        httpUrlConnection.setRequestProperty("Content-type", "application/json");
        
        httpUrlConnection.setRequestMethod("GET");  
        httpUrlConnection.setRequestProperty("Authorization", "Basic " + userInfo);  
        
        //Get Output
		InputStream inStrm		    = httpUrlConnection.getInputStream();
		String outLine				= null;
		InputStreamReader in		= new InputStreamReader(inStrm,Charset.forName("utf-8"));
		BufferedReader inFile 		= new BufferedReader(in);
		String line					= null;
		// Lines are joined with a newline between them but none at the end. An empty body leaves
		// outLine null, and that null is what JsonIndent receives.
		while((line = inFile.readLine()) != null)
		{
			if(outLine == null)
				outLine = line;
			else
				outLine = outLine + "\n" + line;
		}
		// Closing the BufferedReader also closes the wrapped response stream.
		inFile.close();
		outLine					= StrUtils.JsonIndent(outLine);
		return outLine;
	}

	/**
	 * Same request as listAllClassifiers, but a GET on base/ID, so the reply describes the single
	 * classifier named by ID. ID is appended to the path exactly as given, with no URL encoding.
	 */
	public static String checkClassifierStatus(String ID) throws IOException
	{
		String curURL 	= urlAdd + "/" + ID;	
		
		String userInfo			= username + ":" + password;
		userInfo  				= DatatypeConverter.printBase64Binary(userInfo.getBytes());  
		URL url					= new URL(curURL); 
		URLConnection rulConnection	= url.openConnection();
		HttpURLConnection httpUrlConnection	  = (HttpURLConnection)rulConnection;
        
        httpUrlConnection.setDoOutput(true);  
        httpUrlConnection.setDoInput(true);  
        httpUrlConnection.setRequestProperty("Content-type", "application/json");
        
        httpUrlConnection.setRequestMethod("GET");  
        httpUrlConnection.setRequestProperty("Authorization", "Basic " + userInfo);  
		// getInputStream is where the request is actually sent. For an HTTP error status such as
		// 401 or 404, HttpURLConnection throws IOException instead of returning the body, so
		// callers see failures only as exceptions.
		InputStream inStrm		    = httpUrlConnection.getInputStream();
		String outLine				= null;
		InputStreamReader in		= new InputStreamReader(inStrm,Charset.forName("utf-8"));
		BufferedReader inFile 		= new BufferedReader(in);
		String line					= null;
		while((line = inFile.readLine()) != null)
		{
			if(outLine == null)
				outLine = line;
			else
				outLine = outLine + "\n" + line;
		}
		inFile.close();
		outLine					= StrUtils.JsonIndent(outLine);
		return outLine;
	}	 
	
	/**
	 * Identical to checkClassifierStatus except that the method is DELETE, so the service is asked
	 * to remove classifier ID and this returns its reply.
	 */
	public static String deleteClassifier(String ID) throws IOException
	{
		String curURL 	= urlAdd + "/" + ID;	
				
		String userInfo			= username + ":" + password;
		userInfo  				= DatatypeConverter.printBase64Binary(userInfo.getBytes());  
		URL url					= new URL(curURL); 
		URLConnection rulConnection	= url.openConnection();
		HttpURLConnection httpUrlConnection	  = (HttpURLConnection)rulConnection;
        
        httpUrlConnection.setDoOutput(true);  
        httpUrlConnection.setDoInput(true);  
        httpUrlConnection.setRequestProperty("Content-type", "application/json");
        
        httpUrlConnection.setRequestMethod("DELETE");  
        httpUrlConnection.setRequestProperty("Authorization", "Basic " + userInfo);
        
        //Get Output
		InputStream inStrm		    = httpUrlConnection.getInputStream();
		String outLine				= null;
		InputStreamReader in		= new InputStreamReader(inStrm,Charset.forName("utf-8"));
		BufferedReader inFile 		= new BufferedReader(in);
		String line					= null;
		while((line = inFile.readLine()) != null)
		{
			if(outLine == null)
				outLine = line;
			else
				outLine = outLine + "\n" + line;
		}
		inFile.close();
		
		outLine					= StrUtils.JsonIndent(outLine);
		return outLine;
	}
	
	/**
	 * Uploads the file at dataPath as the body of a POST to the base URL and returns the service's
	 * reply. The whole file is first buffered in memory with a newline after each line, so the
	 * body is the file's text with line endings normalised to a newline, including one after the
	 * last line.
	 */
	public static String trainClassifier(String dataPath) throws IOException
	{
		BufferedReader inFile = IOUtils.build_UTF8_InputStream(dataPath);
		StringBuffer postData	= new StringBuffer();
		String line = "";
		while((line = inFile.readLine()) != null)
		{
			postData.append(line + "\n");
		}
		inFile.close();
		// Content-Length has to count UTF-8 bytes, not characters. For example, the word café is 4
		// characters but 5 bytes, and the header below uses this array's length.
		byte[] postDataBytes 	= postData.toString().getBytes("UTF-8");
		
		String userInfo			= username + ":" + password;
		userInfo  				= DatatypeConverter.printBase64Binary(userInfo.getBytes());  
		URL url					= new URL(urlAdd); 
		URLConnection rulConnection	= url.openConnection();
		HttpURLConnection httpUrlConnection	  = (HttpURLConnection)rulConnection;
        
        httpUrlConnection.setDoOutput(true);  
        httpUrlConnection.setDoInput(true);  
        httpUrlConnection.setRequestProperty("Content-type", "application/json");
        
        //training
        httpUrlConnection.setRequestMethod("POST");  
        httpUrlConnection.setRequestProperty("Authorization", "Basic " + userInfo);  
        httpUrlConnection.setRequestProperty("Content-Length", String.valueOf(postDataBytes.length));  
        // The body must be written before getInputStream is called below, because
        // HttpURLConnection sends the request at that point and refuses output afterwards.
        httpUrlConnection.getOutputStream().write(postDataBytes);
        
        //Get Output
		InputStream inStrm		    = httpUrlConnection.getInputStream();
		String outLine				= null;
		// The inFile variable that read the data file, already closed above, is reused for the
		// response reader.
		inFile						= new BufferedReader(new InputStreamReader(inStrm,Charset.forName("utf-8")));
		line						= null;
		while((line = inFile.readLine()) != null)
		{
			if(outLine == null)
				outLine = line;
			else
				outLine = outLine + "\n" + line;
		}
		inFile.close();
		outLine					= StrUtils.JsonIndent(outLine);
		return outLine;
	}
	
	/**
	 * Uses the shared static URL and credentials. The JSON-set and plain-file methods classify
	 * through this overload.
	 */
	public static String classify(String question, String ID) throws IOException
	{
		return classify(question, ID, urlAdd, username, password);
	}
	/**
	 * Posts the question as a JSON object with a single text field to base/ID/classify and returns
	 * the reply text. The parameters shadow the static fields, so a caller can target another
	 * endpoint or account without touching shared state.
	 */
	public static String classify(String question, String ID, String urlAdd, String username, String password) throws IOException
	{
		// The question goes through StrUtils.escapeForJson before being placed inside the quoted
		// value, since a raw double quote in the question would end the JSON string early.
		String postData	     	  = "{ \"text\": \"" + StrUtils.escapeForJson(question) + "\"}";
		byte[] postDataBytes 	  = postData.getBytes("UTF-8");
		String userInfo			  = username + ":" + password;
		String curURL 			  = urlAdd + "/" + ID + "/classify";	
		
		userInfo  				= DatatypeConverter.printBase64Binary(userInfo.getBytes());  
		URL url						= new URL(curURL); 
		URLConnection rulConnection	= url.openConnection();
		HttpURLConnection httpUrlConnection	  = (HttpURLConnection)rulConnection;
        
        httpUrlConnection.setDoOutput(true);  
        httpUrlConnection.setDoInput(true);  
        httpUrlConnection.setRequestProperty("Content-type", "application/json");
        
        //Classifying
        httpUrlConnection.setRequestMethod("POST");  
        httpUrlConnection.setRequestProperty("Authorization", "Basic " + userInfo);  
        // As in trainClassifier, the length is the UTF-8 byte count of the body, not the
        // question's character count.
        httpUrlConnection.setRequestProperty("Content-Length", String.valueOf(postDataBytes.length));  
        httpUrlConnection.getOutputStream().write(postDataBytes);
        
        //Get Output
		InputStream inStrm		    = httpUrlConnection.getInputStream();
		String outLine				= null;
		BufferedReader inFile		= new BufferedReader(new InputStreamReader(inStrm,Charset.forName("utf-8")));
		String line					= null;
		while((line = inFile.readLine()) != null)
		{
			if(outLine == null)
				outLine = line;
			else
				outLine = outLine + "\n" + line;
		}
		inFile.close();
		outLine					= StrUtils.JsonIndent(outLine);
		return outLine;
	}

	/**
	 * Check the predicted results for a question
	 * @param PAUTIDs
	 * @param classes
	 * @param n
	 * @return true if one of the top-n predicted classes is in PAUTIDs
	 */
	public static boolean isCorrect(List<String> PAUTIDs, List<JSONAnswer> classes, int n)
	{
		boolean flag   = false;
		// Only the first n predictions are examined, and the loop also stops at the end of the
		// list, so an n larger than the number of returned classes is harmless and an empty class
		// list gives false. Example: gold [A] against predictions [B, A, C] gives false for n=1
		// and true for n=3. So a question right at top-1 is also right at top-3 and top-5.
		for (int i = 0; i < n && i < classes.size(); i ++)
		{
			JSONAnswer answer = classes.get(i);
			if (PAUTIDs.contains(answer.getClass_name()))
			{
				flag = true;
				break;
			}
		}
		return flag;
	}
	
	/**
	 * Classifies every question in the JSON development set. For each question whose top-1
	 * prediction is not among its gold ids, it writes a block with the question, the first gold id
	 * with its content text and canonical questions, up to five predictions with confidences, and
	 * the top-1 id with its content and canonical questions.
	 */
	public static void outputErrorQuestions(String devpath, String ID, String trainpath, String paupath, String outpath) throws IOException
	{
		// Canonical question lists per class id come from the training file, and content text per
		// id comes from the content file. An id missing from either map still gets its header
		// lines, with empty content or no questions listed under them.
		Map<String, List<String>> PAUTID_Question_Map  = NLClassifierErrorAnalysis.collectQuestionCluster(trainpath);
		Map<String, WEAPAU> ID_PAU_Map                 = NewXmlIOUtils2SupportDependency.readPAUsFromRawFile(paupath);
		BufferedWriter outFile                         = IOUtils.build_UTF8_OutputStream(outpath);
		// The try/finally closes the output file even if a request or parse throws midway, so the
		// blocks already written are kept.
		try
		{
		
		JSONTrainSet trainSet         				   = JSONTrainSet.readFromJSONFile(devpath);
		List<JSONQuestion> questions                   = trainSet.getTraining_data();
		
		int total                                      = 0;
		for(JSONQuestion question : questions)
		{
			total                                      = total + 1;
			System.out.print(total + " ");
			String questionText                        = question.getText();
			// Only the text sent to the classifier is lowercased; the report prints the original
			// question text.
			questionText                               = questionText.toLowerCase();
			List<String> PAUTIDs                       = question.getClasses();
			
			String output                              = classify(questionText, ID);
			JSONResult result                          = JSONResult.string2Result(output);
			
			// With n=1, only the highest-ranked class decides correctness.
			if(isCorrect(PAUTIDs, result.getClasses(), 1) == true)
			{
				continue;
			}
			
			//Output the errors
			//1. Question
			outFile.write("#====inputQuestions: " + question.getText() + "\n");
			
			//2. correct PAUTID and content, (all canonical questions)
			String PAUTID = PAUTIDs.get(0);
			// The gold id taken just above is only the first in the question's list, and get(0)
			// needs that list to be non-empty. The content stays empty unless the content map has
			// this id.
			String PAUContent = "";
			if(ID_PAU_Map.containsKey(PAUTID))
				PAUContent = ID_PAU_Map.get(PAUTID).getContent();
			List<String> canonicalQuestions = PAUTID_Question_Map.get(PAUTID);

			outFile.write("#====Correct PAUTID: " + PAUTID + "\n");
			outFile.write(PAUContent + "\n");
			outFile.write("canonicalQuestions:\n");
			if(canonicalQuestions != null)
			{				
				for(String canonicalQuestion : canonicalQuestions)
				{
					outFile.write(canonicalQuestion + "\n");
				}
			}
			
			//3. top-5 PAUTIDs and their confidences
			outFile.write("#=====Predict PAUTIDs: \n");
			// At most five predictions are listed, and fewer if the service returned fewer.
			for(int i = 0; i < 5 && i < result.getClasses().size(); i ++)
			{
				JSONAnswer answer = result.getClasses().get(i);
				outFile.write(answer.getClass_name() + "\t" + answer.getConfidence() + "\n");
			}
			
			//4. top-1
			PAUTID = result.getClasses().get(0).getClass_name();
			// The top-1 id was read from element 0 of the predictions, so this block needs the
			// reply to contain at least one class.
			PAUContent = "";
			if(ID_PAU_Map.containsKey(PAUTID))
				PAUContent = ID_PAU_Map.get(PAUTID).getContent();
			canonicalQuestions = PAUTID_Question_Map.get(PAUTID);
			outFile.write("#====Top-1 PAUTID: " + PAUTID + "\n");
			outFile.write(PAUContent + "\n");
			outFile.write("canonicalQuestions:\n");
			if(canonicalQuestions != null)
			{				
				for(String canonicalQuestion : canonicalQuestions)
				{
					outFile.write(canonicalQuestion + "\n");
				}
			}
			
			// Three blank lines separate one question's block from the next.
			outFile.write("\n\n\n");
		}
		}
		finally
		{
			outFile.close();
		}
		// Ends the single line of progress numbers printed inside the loop.
		System.out.println();
	}
	
	/**
	 * Counterpart of outputErrorQuestions. It keeps only the questions whose top-1 prediction
	 * matches a gold id, and writes each one's text, its first gold id, that id's content and its
	 * canonical questions, with no prediction list.
	 */
	public static void outputCorrentQuestions(String devpath, String ID, String trainpath, String paupath, String outpath) throws IOException
	{
		Map<String, List<String>> PAUTID_Question_Map  = NLClassifierErrorAnalysis.collectQuestionCluster(trainpath);
		Map<String, WEAPAU> ID_PAU_Map                 = NewXmlIOUtils2SupportDependency.readPAUsFromRawFile(paupath);
		BufferedWriter outFile                         = IOUtils.build_UTF8_OutputStream(outpath);
		
		JSONTrainSet trainSet         				   = JSONTrainSet.readFromJSONFile(devpath);
		List<JSONQuestion> questions                   = trainSet.getTraining_data();
		
		int total                                      = 0;
		for(JSONQuestion question : questions)
		{
			total                                      = total + 1;
			// Progress is printed as space-separated counters on one console line.
			System.out.print(total + " ");
			String questionText                        = question.getText();
			questionText                               = questionText.toLowerCase();
			List<String> PAUTIDs                       = question.getClasses();
			
			String output                              = classify(questionText, ID);
			JSONResult result                          = JSONResult.string2Result(output);
			
			// Skips the misclassified questions, the opposite of the test in outputErrorQuestions.
			if(isCorrect(PAUTIDs, result.getClasses(), 1) != true)
			{
				continue;
			}
			
			//Output the correctly classified questions
			//1. Question
			outFile.write("#====inputQuestions: " + question.getText() + "\n");
			
			//2. correct PAUTID and content, (all canonical questions)
			String PAUTID = PAUTIDs.get(0);
			String PAUContent = "";
			if(ID_PAU_Map.containsKey(PAUTID))
				PAUContent = ID_PAU_Map.get(PAUTID).getContent();
			List<String> canonicalQuestions = PAUTID_Question_Map.get(PAUTID);

			outFile.write("#====PAUTID: " + PAUTID + "\n");
			outFile.write(PAUContent + "\n");
			outFile.write("#====canonicalQuestions:\n");
			if(canonicalQuestions != null)
			{				
				for(String canonicalQuestion : canonicalQuestions)
				{
					outFile.write(canonicalQuestion + "\n");
				}
			}
			
			outFile.write("\n\n\n");
		}
		outFile.close();
		System.out.println();
	}	
	
	/**
	 * Computes top-1, top-3 and top-5 accuracy over a JSON question set, sending lowercased text,
	 * and prints each as a percentage with two decimals.
	 */
	public static void evaluate(String inpath, String ID) throws IOException
	{
		int total = 0;
		int correct = 0;
		int top3Correct = 0;
		int top5Correct = 0;
		JSONTrainSet trainSet         					= JSONTrainSet.readFromJSONFile(inpath);
		List<JSONQuestion> questions                    = trainSet.getTraining_data();
		
		
		for(JSONQuestion question : questions)
		{
			total = total + 1;
			System.out.print(total + " ");
			String questionText                        = question.getText();
			questionText                               = questionText.toLowerCase();
			List<String> PAUTIDs                       = question.getClasses();
			
			String output                              = classify(questionText, ID);
			JSONResult result                          = JSONResult.string2Result(output);
			// The three checks are independent, so one question can add to all three counters.
			if(isCorrect(PAUTIDs, result.getClasses(), 1) == true)
			{
				correct                                = correct + 1;
			}
			if(isCorrect(PAUTIDs, result.getClasses(), 3) == true)
			{
				top3Correct                                = top3Correct + 1;
			}
			if(isCorrect(PAUTIDs, result.getClasses(), 5) == true)
			{
				top5Correct                                = top5Correct + 1;
			}
		}
		System.out.println();
		// Example: 40 questions with 30 right at top-1 gives 30/40*100 = 75.00. With an empty set,
		// total is 0 and the double division 0.0/0.0 prints as NaN.
		double accuracy = (double)correct / (double)total * 100.0;
		double Top3accuracy = (double)top3Correct / (double)total * 100;
		double Top5accuracy = (double)top5Correct / (double)total * 100;
		System.out.println("top-1: " + String.format("%.2f", accuracy));
		System.out.println("top-3: " + String.format("%.2f", Top3accuracy));
		System.out.println("top-5: " + String.format("%.2f", Top5accuracy));
	}	
	
	/**
	 * Reads CSV lines and classifies each question exactly as written, with no lowercasing. For
	 * every question whose top-1 prediction misses, it writes one tab-separated line: the
	 * question, the gold list in List.toString form such as [A, B], then name and confidence for
	 * up to five predictions.
	 */
	public static void analysis4CSV(String inpath, String outpath, String ID) throws IOException
	{
		BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outpath);
		try
		{

		List<String> lines                 = IOUtils.readLines(inpath);
		int total = 0;

		for(String line : lines)
		{
			// The counter is printed before it is incremented, so progress here starts at 0,
			// unlike the other loops.
			System.out.print(total + " ");
			total                          = total + 1;
			// Column 0 is the question and every later column is a gold id. A line with a single
			// column gives an empty gold list, which isCorrect always rejects, so that line is
			// always written as wrong.
			List<String> items             = CSVUtils.parseOneLine(line);
			
			String questionText            = items.get(0);
			List<String> PAUTIDs           = new ArrayList<String>();
			for(int i = 1; i < items.size(); i ++)
			{
				PAUTIDs.add(items.get(i));
			}
			
			//classification
			String output                  = classify(questionText, ID);
			JSONResult result              = JSONResult.string2Result(output);

			//correct
			if(isCorrect(PAUTIDs, result.getClasses(), 1) == true)
				continue;
			//incorrect
			String outline                 = questionText + "\t" + PAUTIDs;
			//output top 5 answers
			for(int i = 0; i < 5 && i < result.getClasses().size(); i ++)
			{
				JSONAnswer answer          = result.getClasses().get(i);
				outline                    = outline + "\t" + answer.getClass_name() + "\t" + answer.getConfidence();
			}
			
			outFile.write(outline + "\n");
		}
		System.out.println();
		}
		finally
		{
			outFile.close();
		}
	}
	
	public static void evaluate4CSV(String inpath, String ID) throws IOException
	{
		evaluate4CSV(inpath, ID, urlAdd, username, password);
	}
	/**
	 * A null outpath means no raw reply file is written.
	 */
	public static void evaluate4CSV(String inpath, String ID, String urlAdd, String username, String password) throws IOException
	{
		evaluate4CSV(inpath, ID, urlAdd, username, password, null);
	}	
	/**
	 * Same scoring as evaluate, but over CSV lines with explicit endpoint and credentials and
	 * without lowercasing. When outpath is given, each raw reply text is written to it, followed
	 * by a newline, before the reply is parsed.
	 */
	public static void evaluate4CSV(String inpath, String ID, String urlAdd, String username, String password, String outpath) throws IOException
	{
		int total                      = 0;
		int correct                    = 0;
		int top3Correct                = 0;
		int top5Correct                = 0;
		BufferedWriter outFile         = null;
		if(outpath != null)
			outFile                    = IOUtils.build_UTF8_OutputStream(outpath);
		// The finally block closes the reply file only if one was opened, including when a request
		// throws partway through.
		try
		{

		List<String> lines             = IOUtils.readLines(inpath);
		for(String line : lines)
		{
			List<String> items         = CSVUtils.parseOneLine(line);
			// Uses the same CSV layout as analysis4CSV: question first, gold ids after it.
			String questionText        = items.get(0);
			List<String> PAUTIDs       = new ArrayList<String>();
			for(int i = 1; i < items.size(); i ++)
			{
				PAUTIDs.add(items.get(i));
			}
			total                      = total + 1;
			System.out.print(total + " ");
			String output              = classify(questionText, ID, urlAdd, username, password);
			if(outFile != null)
				outFile.write(output + "\n");
			JSONResult result          = JSONResult.string2Result(output);
			if(isCorrect(PAUTIDs, result.getClasses(), 1) == true)
			{
				correct                = correct + 1;
			}
			if(isCorrect(PAUTIDs, result.getClasses(), 3) == true)
			{
				top3Correct            = top3Correct + 1;
			}
			if(isCorrect(PAUTIDs, result.getClasses(), 5) == true)
			{
				top5Correct            = top5Correct + 1;
			}
		}
		}
		finally
		{
			if(outFile != null)
				outFile.close();
		}
		
		System.out.println();
		// The percentages are computed only after the file is closed. An input with no lines makes
		// every figure NaN.
		double accuracy = (double)correct / (double)total * 100.0;
		double Top3accuracy = (double)top3Correct / (double)total * 100;
		double Top5accuracy = (double)top5Correct / (double)total * 100;
		System.out.println("top-1: " + String.format("%.2f", accuracy));
		System.out.println("top-3: " + String.format("%.2f", Top3accuracy));
		System.out.println("top-5: " + String.format("%.2f", Top5accuracy));
	}
		
	/**
	 * Like evaluate, but it leaves out questions whose gold ids include the markers ${noAnswer} or
	 * ${dontAnswer}, and prunes each result by threshold before scoring. It prints nothing and
	 * returns [top-1, top-3, top-5] as percentages, in that order.
	 */
	public static List<Double> evaluateWithThreshold(String inpath, String ID, double threshold) throws IOException
	{
		int total                                       = 0;
		int correct                                     = 0;
		int top3Correct                                 = 0;
		int top5Correct                                 = 0;
		JSONTrainSet trainSet         					= JSONTrainSet.readFromJSONFile(inpath);
		List<JSONQuestion> questions                    = trainSet.getTraining_data();
		
		for(JSONQuestion question : questions)
		{
			
			String questionText                        = question.getText();
			questionText                               = questionText.toLowerCase();
			List<String> PAUTIDs                       = question.getClasses();
			//filter the out of domain questions
			if(PAUTIDs.contains("${noAnswer}") || PAUTIDs.contains("${dontAnswer}"))
			{
				continue;
			}
			// total counts only the questions that were kept, so skipped ones affect neither the
			// numerators nor the denominator.
			total                                      = total + 1;
			String output                              = classify(questionText, ID);
			JSONResult result                          = JSONResult.string2Result(output);
			// Scoring sees only the classes that prune leaves. If none remain, isCorrect returns
			// false for every n.
			result.prune(threshold);
			if(isCorrect(PAUTIDs, result.getClasses(), 1) == true)
			{
				correct                                = correct + 1;
			}
			if(isCorrect(PAUTIDs, result.getClasses(), 3) == true)
			{
				top3Correct                                = top3Correct + 1;
			}
			if(isCorrect(PAUTIDs, result.getClasses(), 5) == true)
			{
				top5Correct                                = top5Correct + 1;
			}
		}

		// Example: 20 kept questions with 12, 16 and 18 hits give the list [60.0, 80.0, 90.0].
		double accuracy                                     = (double)correct / (double)total * 100.0;
		double Top3accuracy                                 = (double)top3Correct / (double)total * 100;
		double Top5accuracy                                 = (double)top5Correct / (double)total * 100;
		List<Double> results                                = new ArrayList<Double>();
		results.add(accuracy);
		results.add(Top3accuracy);
		results.add(Top5accuracy);
		return results;
	}
	/**
	 * Writes a block for every question in the JSON set, right or wrong: the question, its full
	 * gold id list, a top-1 correctness flag, up to five predictions and the top-1 id's canonical
	 * questions. No content file is read, so no content text appears.
	 */
	public static void classify_for_json_file(String devpath, String ID, String trainpath, String outpath)  throws IOException
	{
		Map<String, List<String>> PAUTID_Question_Map  = NLClassifierErrorAnalysis.collectQuestionCluster(trainpath);
		BufferedWriter outFile                         = IOUtils.build_UTF8_OutputStream(outpath);
		
		JSONTrainSet trainSet         				   = JSONTrainSet.readFromJSONFile(devpath);
		List<JSONQuestion> questions                   = trainSet.getTraining_data();
		
		int total                                      = 0;
		for(JSONQuestion question : questions)
		{
			total                                      = total + 1;
			System.out.print(total + " ");
			String questionText                        = question.getText();
			questionText                               = questionText.toLowerCase();
			List<String> PAUTIDs                       = question.getClasses();
			
			String output                              = classify(questionText, ID);
			JSONResult result                          = JSONResult.string2Result(output);
			
			// The flag records the same top-1 test the other methods use, printed as true or
			// false.
			boolean iscorrect 						   = false;
			if(isCorrect(PAUTIDs, result.getClasses(), 1) == true)
			{
				iscorrect 							   = true;
			}
			
			//Output the results
			//1. Question
			outFile.write("#====inputQuestions: " + question.getText() + "\n");
			
			//2. gold PAUTIDs and whether the top-1 prediction is correct
			outFile.write("#=====PAUTIDs:" + PAUTIDs + "\n");
			outFile.write("isCorrect = " + iscorrect + "\n");

			//3. top-5 PAUTIDs and their confidences
			outFile.write("#=====Predict PAUTIDs: \n");
			for(int i = 0; i < 5 && i < result.getClasses().size(); i ++)
			{
				JSONAnswer answer = result.getClasses().get(i);
				outFile.write(answer.getClass_name() + "\t" + answer.getConfidence() + "\n");
			}
			
			//4. top-1
			String PAUTID = result.getClasses().get(0).getClass_name();
			// The top-1 id was read from element 0, which needs at least one returned class.
			List<String> canonicalQuestions = PAUTID_Question_Map.get(PAUTID);
			outFile.write("#====Top-1 PAUTID: " + PAUTID + "\n");
			outFile.write("canonicalQuestions:\n");
			if(canonicalQuestions != null)
			{				
				for(String canonicalQuestion : canonicalQuestions)
				{
					outFile.write(canonicalQuestion + "\n");
				}
			}
			
			outFile.write("\n\n\n");
		}
		outFile.close();
		System.out.println();
	}
	
	/**
	 * For unlabelled input, each line of devpath is one question and is sent lowercased. Each
	 * block holds the original line, up to five predictions and the top-1 id's canonical
	 * questions.
	 */
	public static void classify_for_plain_file(String devpath, String ID, String trainpath, String outpath) throws IOException
	{
		Map<String, List<String>> PAUTID_Question_Map  = NLClassifierErrorAnalysis.collectQuestionCluster(trainpath);
		BufferedWriter outFile                         = IOUtils.build_UTF8_OutputStream(outpath);

		List<String> questions                         = IOUtils.readLines(devpath);
		int total                                      = 0;
		for(String question : questions)
		{
			total                                      = total + 1;
			System.out.print(total + " ");
			String questionText                        = question.toLowerCase();
			
			String output                              = classify(questionText, ID);
			JSONResult result                          = JSONResult.string2Result(output);
			
			outFile.write("#====inputQuestions: " + question + "\n");
			
			//record top-5
			outFile.write("#=====Predict PAUTIDs: \n");
			for(int i = 0; i < 5 && i < result.getClasses().size(); i ++)
			{
				JSONAnswer answer = result.getClasses().get(i);
				outFile.write(answer.getClass_name() + "\t" + answer.getConfidence() + "\n");
			}
			
			//top-1
			String PAUTID = result.getClasses().get(0).getClass_name();
			List<String> canonicalQuestions = PAUTID_Question_Map.get(PAUTID);
			outFile.write("#====Top-1 PAUTID: " + PAUTID + "\n");
			outFile.write("canonicalQuestions:\n");
			if(canonicalQuestions != null)
			{				
				for(String canonicalQuestion : canonicalQuestions)
				{
					outFile.write(canonicalQuestion + "\n");
				}
			}
			
			outFile.write("\n\n\n");
		}
		outFile.close();
		System.out.println();
	}
	
	/**
	 * Prints a histogram of top-1 confidence for unlabelled questions: one line per bucket, with
	 * its name and count.
	 */
	public static void classify_for_plain_file(String devpath, String ID) throws IOException
	{
		Map<String, Integer> bucket_list	 = new TreeMap<String, Integer>();

		List<String> questions                         = IOUtils.readLines(devpath);

		int total                                      = 0;
		for(String question : questions)
		{
			total                                      = total + 1;
			System.out.print(total + " ");
			String questionText                        = question.toLowerCase();
			
			String output                              = classify(questionText, ID);
			JSONResult result                          = JSONResult.string2Result(output);
			
			// bucket the top-1 confidence
			double bestConfidence 					   = result.getClasses().get(0).getConfidence();
			// The comparisons are strict, so a value on a boundary falls into the lower bucket.
			// For example, 0.85 goes to gt_80, exactly 0.9 also goes to gt_80, and any value of
			// 0.5 or less goes to below_50.
			String key                                 = "below_50";
			if(bestConfidence > 0.9)
				key								 	   = "gt_90";
			else if(bestConfidence > 0.8)
				key									   = "gt_80";
			else if(bestConfidence > 0.7)
				key									   = "gt_70";
			else if(bestConfidence > 0.6)
				key									   = "gt_60";
			else if(bestConfidence > 0.5)
				key									   = "gt_50";
				
			// A bucket that has not been seen yet starts from zero, so the first hit stores 1.
			int curCount							   = 0;
			if(bucket_list.containsKey(key))
				curCount								 = bucket_list.get(key);
			
			bucket_list.put(key, curCount + 1);
		}
		System.out.println();
		// TreeMap iterates its keys in string order, which here is below_50, gt_50, gt_60, gt_70,
		// gt_80, gt_90. Buckets that received no questions are not printed.
		for(String key : bucket_list.keySet())
		{
			int count								= bucket_list.get(key);
			System.out.println(key + "\t" + count);
		}
	}
	
	/**
	 * Reads tab-separated lines of question and gold label and keeps four counts, split by whether
	 * the predicted top class is the label other. It prints in-domain right, in-domain wrong,
	 * other right, other wrong and the total, separated by tabs.
	 */
	public static void classify_for_softbank(String devpath, String ID) throws IOException
	{
		List<String> questions = IOUtils.readLines(devpath);
		int total = 0;
		int in_correct = 0;
		int in_incorrect = 0;
		int out_correct= 0;
		int out_incorrect = 0;
		for(String question : questions)
		{
			total++;
			System.out.print(total + " ");
			// Each line needs at least one tab, or items[1] throws ArrayIndexOutOfBoundsException.
			// Columns after the second are ignored.
			String [] items 								= question.split("\t");
			String questionText                        		= items[0];
			String label									= items[1];
			
			String output                              		= classify(questionText, ID);
			JSONResult result                          		= JSONResult.string2Result(output);

			// The label compared here is the reply's top_class field, not element 0 of the class
			// list.
			String bestLabel 								= result.getTop_class();
			
			// Example: a prediction of other against the gold label billing counts as other wrong,
			// while a prediction of billing against the gold label other counts as in-domain
			// wrong.
			if(bestLabel.equals("other"))
			{
				if(bestLabel.equals(label))
					out_correct++;
				else
					out_incorrect++;
			}
			else
			{
				if(bestLabel.equals(label))
					in_correct++;
				else
					in_incorrect++;
			}
			
		}
		System.out.println();
		System.out.println(in_correct + "\t" + in_incorrect + "\t" + out_correct + "\t" + out_incorrect + "\t" + total);
	}
	
	/**
	 * Same input format as classify_for_softbank, but it writes one comma-separated line per
	 * question: its 0-based line index, the top-1 confidence, the predicted label and 1 or 0 for
	 * correct.
	 */
	public static void classify_for_softbank_for_salim_demand(
			String devpath, String outpath, String ID) throws IOException
	{
		List<String> questions = IOUtils.readLines(devpath);
		BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outpath);
		int total = 0;
		for(int i = 0; i < questions.size(); i++)
		{
			String question = questions.get(i);
			total++;
			System.out.print(total + " ");
			String [] items 								= question.split("\t");
			String questionText                        		= items[0];
			String label									= items[1];
			
			String output                              		= classify(questionText, ID);
			JSONResult result                          		= JSONResult.string2Result(output);

			String bestLabel 								= result.getTop_class();
			// The confidence comes from element 0 of the class list, while the label comes from
			// top_class.
			double bestConfidence 							= result.getClasses().get(0).getConfidence();
		
			// Correctness is decided before other is renamed to OOD, so the comparison uses the
			// service's own label.
			String isCorrect 								= "0";
			if(bestLabel.equals(label))
				isCorrect									= "1";
			if(bestLabel.equals("other"))
				bestLabel									= "OOD";
			
			// %.2g keeps two significant digits: 0.8734 prints as 0.87 and 0.05678 as 0.057.
			outFile.write(i + ", " + String.format("%.2g", bestConfidence) + ", " + bestLabel + ", " + isCorrect + "\n");
		}
		System.out.println();
		outFile.close();
	}
	
	/**
	 * Prints the formatted classifier list, using the static URL and credentials, and then DONE.
	 */
	public static void main(String[] args) throws IOException
	{
		System.out.println(listAllClassifiers());
		
		System.out.println("DONE!");
	
	}
}
