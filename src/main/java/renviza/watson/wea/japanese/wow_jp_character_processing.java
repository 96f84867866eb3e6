/*
 * Rewrites a JSON question set so that each question's text is lowercased and passed through
 * toCharacters. The loaded questions are changed in place, then the whole set is written to a new
 * file.
 */
package renviza.watson.wea.japanese;

import java.io.IOException;

import renviza.watson.wea.common.nlc_json.JSONQuestion;
import renviza.watson.wea.common.nlc_json.JSONTrainSet;

public class wow_jp_character_processing {

	public static void generateCharacterFile(String inJsonFile, String outJsonFile) throws IOException{
		JSONTrainSet trainSet = JSONTrainSet.readFromJSONFile(inJsonFile);
		
		// Only setText is called, so no other field of a question is changed here.
		for(JSONQuestion question: trainSet.getTraining_data()){
			String text = question.getText().toLowerCase();
			text = GenerateFile4JapaneseWordVectorTraining.toCharacters(text);
			question.setText(text);
		}
		JSONTrainSet.outputToJSONFile(trainSet, outJsonFile);
	}

	public static void main(String[] args) throws IOException {
		String inpath = "/5mb/e/qaRanker01/wow_raw_json/wow_jp.dev.withRefs.json";
		String outpath = "/5mb/e/qaRanker01/wow/wow_jp.dev.character.json";
		generateCharacterFile(inpath, outpath);
		
		System.out.println("DONE!");
	}

}
