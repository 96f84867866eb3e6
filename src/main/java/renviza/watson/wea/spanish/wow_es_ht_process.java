/*
 * Rewrites the question texts of a JSON training set in two ways. One way replaces each question
 * with a lowercased character-trigram form. The other writes every question between "<sent>" and
 * "</sent>" marker lines, then reads a processed copy of that file back block by block to
 * overwrite the texts. Blocks are matched to questions only by position, so the processed file
 * must keep one block per question in the original order. main runs only the trigram conversion on
 * fixed paths.
 */
package renviza.watson.wea.spanish;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import renviza.util.IOUtils;
import renviza.util.StrUtils;
import renviza.watson.wea.common.nlc_json.JSONQuestion;
import renviza.watson.wea.common.nlc_json.JSONTrainSet;

public class wow_es_ht_process {
    
    public static void generateTrigramFile(String inJsonFile, String outJsonFile) throws IOException{
        JSONTrainSet trainSet = JSONTrainSet.readFromJSONFile(inJsonFile);
        for(JSONQuestion question: trainSet.getTraining_data()){
            // Lowercasing happens before n-gram generation, so "Hola" and "hola" yield the same
            // trigrams.
            String text = question.getText().toLowerCase();
            text = NgramForWordEmbedding.toCharacterNgram(text, 3);
            // The loaded set is edited in place and then serialized, so all other fields of each
            // question pass through unchanged.
            question.setText(text);
        }
        
        JSONTrainSet.outputToJSONFile(trainSet, outJsonFile);
    }
    
    public static void generatedRawFile4Tokenize(String inJsonFile, String outpath) throws IOException{
        BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outpath);
        
        JSONTrainSet trainSet = JSONTrainSet.readFromJSONFile(inJsonFile);
        for(JSONQuestion question: trainSet.getTraining_data()){
            String text = question.getText();
            // Each question becomes exactly three lines, and its text is written verbatim. A
            // question containing a newline would therefore span several lines inside its block.
            outFile.write("<sent>\n");
            outFile.write(text + "\n");
            outFile.write("</sent>\n");
        }
        
        outFile.close();
    }
    
    public static List<String> readAllQuestionsFromTokenFile(String tokenFile) throws IOException{
        List<String> questions = new ArrayList<String>();
        
        BufferedReader inFile = IOUtils.build_UTF8_InputStream(tokenFile);
        String line = "";
        while((line = inFile.readLine()) != null){
            // Any line outside a block is ignored, including text before the first "<sent>".
            if(!line.startsWith("<sent>"))
                continue;
            String text = "";
            // Every line up to the closing marker has its label stripped, is trimmed and is
            // appended after a space. For example, block lines "Hola" and "mundo" become " Hola
            // mundo", then "hola mundo" after the trim and lowercase below.
            while(!(line = inFile.readLine()).startsWith("</sent>")){
                line = StrUtils.removeSIREClassLabel(line).trim();
                text += " " + line;
            }
            text = text.trim().toLowerCase();
            questions.add(text);
        }
        
        inFile.close();
        return questions;
    }
    
    public static void restoreJsonFile(String inJsonFile, String tokenFile, String outJsonFile) throws IOException{
        
        JSONTrainSet trainSet = JSONTrainSet.readFromJSONFile(inJsonFile);
        List<String> questions = readAllQuestionsFromTokenFile(tokenFile);
        
        // Texts are assigned by index, so a count mismatch would misalign every later question;
        // the process exits with status -1 instead of writing output.
        if(trainSet.getTraining_data().size() != questions.size()){
            System.err.println("Size is not match!!!");
            System.exit(-1);
        }
        
        for(int i=0; i < questions.size(); i++){
            // The i-th block read from the token file replaces the text of the i-th training
            // question.
            trainSet.getTraining_data().get(i).setText(questions.get(i));
        }
        
        JSONTrainSet.outputToJSONFile(trainSet, outJsonFile);
    }

    public static void main(String[] args) throws IOException{
        String type = "train";
        String inpath = "/5mb/e/qaRanker01/wow/wow_en."+ type + ".json";
        String outpath = "/5mb/e/qaRanker01/wow/wow_en." + type + ".trigram.json";
        generateTrigramFile(inpath, outpath);
        System.out.println("DONE!");
    }

}
