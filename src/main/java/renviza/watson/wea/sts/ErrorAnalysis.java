/*
 * Compares the per-example correctness of two prediction files and writes the key of each example
 * that the first file got right and the second got wrong.
 */
package renviza.watson.wea.sts;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import renviza.util.IOUtils;

public class ErrorAnalysis {
    
    public static Map<String, Boolean> readResult(String inpath) throws IOException{
        
        List<String> lines = IOUtils.readLines(inpath);
        Map<String, Boolean> key_answer_map = new TreeMap<String, Boolean>(); 
        
        for(String line : lines){
            String [] items = line.split("\t");
            
            // The key joins columns 0, 2 and 3, and an example counts as correct when columns 0
            // and 1 are equal. If a key repeats, the later line overwrites the earlier one.
            String key = items[0] + "\t" + items[2] + "\t" + items[3];
            boolean correct = items[0].equals(items[1]);
            
            key_answer_map.put(key, correct);
        }
        
        return key_answer_map;
    }
    
    public static void main(String[] args) throws IOException{
        
        String inpath1 = "/gpfs/dcc01/n17/someuser1/sentence_match/quora/logs/test.prediction.quora_simple";
        String inpath2 = "/gpfs/dcc01/n17/someuser1/sentence_match/quora/logs/test.siameseLSTM.prediction.quora_simple";
        String outpath = "/gpfs/dcc01/n17/someuser1/sentence_match/quora/logs/test.compare";
        
        Map<String, Boolean> key_answer_map1 = readResult(inpath1);
        Map<String, Boolean> key_answer_map2 = readResult(inpath2);
        
        BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outpath);
        
        // Cases the first system got right and the second got wrong
        for(String key : key_answer_map1.keySet()){
            boolean system1 = key_answer_map1.get(key);
            // Every key of the first file must also be present in the second, because the lookup
            // result is unboxed straight to boolean.
            boolean system2 = key_answer_map2.get(key);
            
            if(system1 == true && system2 == false){
                outFile.write(key + "\n");
            }
        }
        
        outFile.close();

    }

}
