/*
 * Min-max scales whitespace-separated feature vectors into [lower, upper], 0 to 1 as set by the
 * constructor, using per-dimension minima and maxima learned from training data and then applied
 * unchanged to other data. Two file layouts are handled: five-column rows of query ID, answer ID,
 * label, features and related ID, learned and rewritten by the four-path scale; and blocks of a
 * header line, answer lines and a blank line, read by collectInformationForScale(String) and then
 * rewritten by scaleOneFile. The list and single-string overloads reuse whatever ranges the last
 * collect call left in the shared fields, so a collect call must come first.
 */
package renviza.watson.wea;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import renviza.util.IOUtils;

public class ScaleValues implements Serializable {
	private static final long serialVersionUID = 1L;
	double lower;
	double upper;
	
	/**
	 * -1 means no range learned yet; the first feature line read fixes the dimension.
	 */
	int dimension;
	/**
	 * The fills with -MAX_VALUE and MAX_VALUE make the first value seen replace both bounds in
	 * every dimension.
	 */
	double[] feature_max;
	double[] feature_min;
	
	public ScaleValues(){
		lower = 0;
		upper = 1;
		dimension = -1;
	}
	
	/**
	 * Reads the training file twice, first to learn ranges and then to rewrite it, and scales the
	 * test file with the training ranges, so test values outside them leave [0, 1]: with a range
	 * of 2 to 6, a test value of 8 becomes 1.5. Every row must have at least five tab-separated
	 * columns.
	 */
	public void scale(String trainInPath, String testInPath, String trainOutPath, String testOutPath) throws IOException{
		BufferedReader trainInFile = IOUtils.build_UTF8_InputStream(trainInPath);
		String line = "";
		while ((line = trainInFile.readLine()) != null){
			String tmps[] = line.split("\t");
			String QID = tmps[0];
			String AID = tmps[1];
			String polarity = tmps[2];
			String featureString = tmps[3];
			String relevantQID = tmps[4];
			
			tmps = featureString.trim().split("\\s+");
			
			// The dimension is set only by the first row, so a later row with more features runs
			// past the arrays.
			if (dimension == -1){
				dimension = tmps.length;
				feature_max = new double[dimension];
				feature_min = new double[dimension];
				Arrays.fill(feature_max, -Double.MAX_VALUE);
				Arrays.fill(feature_min, Double.MAX_VALUE);
			}
			
			for (int i=0;i<tmps.length;i++){
				double curValue = Double.valueOf(tmps[i]);
				if (feature_max[i] < curValue){
					feature_max[i] = curValue;
				}
				
				if (feature_min[i] > curValue){				
					feature_min[i] = curValue;
				}
			}
		}
		trainInFile.close();
		
		BufferedWriter trainOutFile = IOUtils.build_UTF8_OutputStream(trainOutPath);
		trainInFile = IOUtils.build_UTF8_InputStream(trainInPath);
		line = "";
		while ((line = trainInFile.readLine()) != null){
			String tmps[] = line.split("\t");
			String QID = tmps[0];
			String AID = tmps[1];
			String polarity = tmps[2];
			String featureString = tmps[3];
			String relevantQID = tmps[4];
			
			String outString = QID + "\t" + AID + "\t" + polarity + "\t";
			
			tmps = featureString.trim().split("\\s+");
			for (int i=0;i<tmps.length;i++){
				double value = Double.valueOf(tmps[i]);
				value = scale(i, value);
				outString += value + " ";
			}
			
			outString = outString.trim();
			outString += "\t" + relevantQID;
			
			// write one feature
			trainOutFile.write(outString.trim() + "\n");
		}
		trainInFile.close();
		trainOutFile.close();
		
		BufferedWriter testOutFile = IOUtils.build_UTF8_OutputStream(testOutPath);
		BufferedReader testInFile = IOUtils.build_UTF8_InputStream(testInPath);
		line = "";
		while ((line = testInFile.readLine()) != null){
			String tmps[] = line.split("\t");
			String QID = tmps[0];
			String AID = tmps[1];
			String polarity = tmps[2];
			String featureString = tmps[3];
			String relevantQID = tmps[4];
			
			String outString = QID + "\t" + AID + "\t" + polarity + "\t";
			
			tmps = featureString.trim().split("\\s+");
			for (int i=0;i<tmps.length;i++){
				double value = Double.valueOf(tmps[i]);
				value = scale(i, value);
				outString += value + " ";
			}
			
			outString = outString.trim();
			outString += "\t" + relevantQID;
			
			// write one feature
			testOutFile.write(outString.trim() + "\n");
		}
		testInFile.close();
		testOutFile.close();
	}
	
	/**
	 * A constant dimension (max equals min) maps to lower, which avoids dividing by zero; exact
	 * min and max map straight to lower and upper. Otherwise it interpolates linearly: with min 2,
	 * max 6 and value 3, the result is 0 + 1 × (3 − 2) / (6 − 2) = 0.25.
	 */
	private double scale(int index, double value){
		if (value == feature_min[index] || feature_max[index] == feature_min[index]){
			value = lower;
		}else if (value == feature_max[index]){
			value = upper;
		}else{
			value = lower + (upper - lower) * (value - feature_min[index]) / (feature_max[index] - feature_min[index]);
		}
		return value;
	}
	
	/**
	 * Resets the ranges from a list of feature strings; the first entry sets the dimension, so an
	 * empty list fails at get(0), and a shorter later entry throws on indexing.
	 */
	public void collectInformationForScale(List<String> trainInstances){
		dimension = trainInstances.get(0).trim().split("\\s+").length;
		feature_max = new double[dimension];
		feature_min = new double[dimension];
		Arrays.fill(feature_max, -Double.MAX_VALUE);
		Arrays.fill(feature_min, Double.MAX_VALUE);
		
		for (int i=0;i<trainInstances.size();i++){
			String features[] = trainInstances.get(i).trim().split("\\s+");
			for (int j=0;j<dimension;j++){
				double curValue = Double.valueOf(features[j]);
				if (feature_max[j] < curValue){
					feature_max[j] = curValue;
				}
				
				if (feature_min[j] > curValue){				
					feature_min[j] = curValue;
				}
			}
		}
	}
	
	/**
	 * Only the first dimension tokens of each instance are read, so extra tokens are dropped from
	 * the output.
	 */
	public List<String> scale(List<String> testInstances){
		List<String> outInstances = new ArrayList<String>();
		for (int i=0;i<testInstances.size();i++){
			String features[] = testInstances.get(i).trim().split("\\s+");
			String outString = "";
			for (int j=0;j<dimension;j++){
				double value = Double.valueOf(features[j]);
				value = scale(j, value);
				outString += value + " ";
			}
			
			outString = outString.trim();
			outInstances.add(outString);
		}
		return outInstances;
	}
	
	public String scale(String featuresString){
		String features[] = featuresString.trim().split("\\s+");
		String outString = "";
		for (int j=0;j<dimension;j++){
			double value = Double.valueOf(features[j]);
			value = scale(j, value);
			outString += value + " ";
		}
		
		outString = outString.trim();
		return outString;
	}
	
	public static void scaleForTrainAndTestFile(String prefix) throws IOException{
		String trainInPath = prefix + ".train.feature";
		String trainOutPath = prefix + ".train.feature.scale";
		String testInPath = prefix + ".test.feature";
		String testOutPath = prefix + ".test.feature.scale";
		
		ScaleValues sv = new ScaleValues();
		sv.scale(trainInPath, testInPath, trainOutPath, testOutPath);
	}
	
	/**
	 * Each outer read consumes a block's header line, and the inner loop reads answer lines up to
	 * the blank separator. The file must end with a blank line after its last block, or readLine
	 * returns null and isEmpty throws. Features come from the fourth tab-separated column.
	 */
	public void collectInformationForScale(String inpath) throws IOException{
		dimension = -1;
		feature_max = null;
		feature_min = null;
		
		BufferedReader inFile = IOUtils.build_UTF8_InputStream(inpath);
		String line = "";
		// each block is a question line followed by answer lines up to a blank line
		while ((line = inFile.readLine()) != null){
			while (!(line = inFile.readLine()).isEmpty()){
				String answer_features = line.split("\t")[3].trim();
				String features[] = answer_features.split("\\s+");
				
				if (dimension == -1){
					dimension = features.length;
					feature_max = new double[dimension];
					feature_min = new double[dimension];
					Arrays.fill(feature_max, -Double.MAX_VALUE);
					Arrays.fill(feature_min, Double.MAX_VALUE);
				}
				
				for (int j=0;j<dimension;j++){
					double curValue = Double.valueOf(features[j]);
					if (feature_max[j] < curValue){
						feature_max[j] = curValue;
					}
					
					if (feature_min[j] > curValue){				
						feature_min[j] = curValue;
					}
				}
			}
		}
		inFile.close();
	}
	
	/**
	 * Keeps the block layout of the input, copying each header line unchanged and replacing only
	 * the fourth column of each answer line with its scaled form.
	 */
	public void scaleOneFile(String inpath, String outpath) throws IOException{
		BufferedReader inFile = IOUtils.build_UTF8_InputStream(inpath);
		BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outpath);
		String line = "";
		while ((line = inFile.readLine()) != null){
			String questionLine = line;
			
			outFile.write(questionLine + "\n");
			while (!(line = inFile.readLine()).isEmpty()){
				String answerLine = line;
				String[] items = answerLine.split("\t");
				items[3] = scale(items[3]).trim();
				if (items[3] == null){
					items[3] = "     ";
				}
				
				// write the scaled answer line
				outFile.write(String.join("\t", items) + "\n");
			}
			
			// Restores the blank separator consumed by the inner loop so the output blocks stay
			// delimited.
			outFile.write("\n");
		}
		inFile.close();
		outFile.close();
	}
	public static void main(String[] args) throws IOException {
		String inpath = "/nls/p/1172/ws2/qa/search/research_set_20160620/dev_chunks/dev.tab.xml.ents.with_ranked_passages.chunks.binary.realvalue.distvec.removewords";
		ScaleValues sv = new ScaleValues();
		sv.collectInformationForScale(inpath);
		
		sv.scaleOneFile(inpath, "/tmp/jdoe/abc");

		System.out.println("DONE!");
	}
}
