package renviza.watson.wea.competition6;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import renviza.util.IOUtils;

public class Evaluate {

    public static List<List<String>> readRankLists(String inpath) throws IOException{
        List<List<String>> rankLists = new ArrayList<List<String>>();

        BufferedReader inFile = IOUtils.build_UTF8_InputStream(inpath);
        String line = "";
        List<String> rankList = null;
        while((line=inFile.readLine())!=null){
            if(line.equals("")){
                rankLists.add(rankList);
                continue;
            }

            if(line.contains("\t")){
                String[] items = line.split("\t");
                rankList.add(items[0]);
            }
            else{
                rankList = new ArrayList<String>();
            }
        }
        if(rankList!=null && (rankLists.isEmpty() || rankLists.get(rankLists.size()-1)!=rankList))
            rankLists.add(rankList);
        inFile.close();

        return rankLists;
    }

    public static void evaluate(List<List<String>> rankLists){
        List<Integer> k_values = Arrays.asList(new Integer[]{1,5,10,20,50,100,1000,2000});
        int total = rankLists.size();

        Map<Integer,Integer> correct_map = new TreeMap<Integer, Integer>();
        for(Integer k:k_values)
            correct_map.put(k, 0);

        for(List<String> rankList:rankLists){
            for(Integer k:k_values){
                for(int i=0;i<k && i<rankList.size();i++){
                    if(rankList.get(i).equals("1")){
                        correct_map.put(k, correct_map.get(k)+1);
                        break;
                    }
                }
            }
        }

        for(Integer k:k_values){
            double accuracy = correct_map.get(k)*1.0/total;
            System.out.println("top-"+k+": " + accuracy);
        }
    }

    public static void main(String[] args) throws IOException{
        String inpath = "/5mb/e/qaRanker01/competition6/data_6_1/learn2rank/ranklist/test.ranklist";
        List<List<String>> rankLists = readRankLists(inpath);
        evaluate(rankLists);
    }
}
