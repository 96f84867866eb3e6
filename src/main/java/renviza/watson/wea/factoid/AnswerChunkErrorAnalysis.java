package renviza.watson.wea.factoid;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Pattern;

import renviza.datastructure.Pair;
import renviza.datastructure.SortAlgorithm;
import renviza.util.IOUtils;

public class AnswerChunkErrorAnalysis {

    public static List<Pair<String, List<String>>> 
        readCandidates(String candidatePath) throws IOException {

        return readCandidates(candidatePath, false);
    }

    public static List<Pair<String, List<String>>> 
        readCandidates(String candidatePath, boolean removeEmpty) throws IOException {

        List<Pair<String, List<String>>> candidates = new ArrayList<>();
        BufferedReader inFile = IOUtils.build_UTF8_InputStream(candidatePath);

        String line = "";
        while( (line = inFile.readLine()) != null){
            String question = line;
            List<String> answers = new ArrayList<>();
            while( (line = inFile.readLine()) != null && !line.isEmpty() ){
                answers.add(line);
            }
            if(removeEmpty && answers.isEmpty()){
                continue;
            }
            candidates.add(new Pair<>(question, answers));
        }

        inFile.close();
        return candidates;
    }

    public static List<Pair<String, List<String>>> 
        readCandidates(String candidatePath, boolean removeEmpty, boolean removeNoAnswer) throws IOException {

        List<Pair<String, List<String>>> candidates = new ArrayList<>();
        BufferedReader inFile = IOUtils.build_UTF8_InputStream(candidatePath);

        String line = "";
        while( (line = inFile.readLine()) != null){
            String question = line;
            List<String> answers = new ArrayList<>();
            boolean hasCorrect = false;

            while( (line = inFile.readLine()) != null && !line.isEmpty() ){
                answers.add(line);
                if(line.startsWith("1")){
                    hasCorrect = true;
                }
            }
            if( ( removeEmpty && answers.isEmpty() ) || ( !hasCorrect && removeNoAnswer ) ){
                continue;
            }
            candidates.add(new Pair<>(question, answers));
        }

        inFile.close();
        return candidates;
    }

    public static Map<Integer, String> readRanklist(String rankPath) throws IOException{
        Map<Integer, String> rankList = new TreeMap<>();

        BufferedReader rankFile = IOUtils.build_UTF8_InputStream(rankPath);
        String line = "";
        while( (line = rankFile.readLine()) != null){
            int id = Integer.valueOf(line.split(",")[0]);
            rankList.put(id, line);
        }
        rankFile.close();

        return rankList;
    }

    public static void evaluateByVoting_raw(String candidatePath, 
                                            String rankPath) throws IOException{
        List<List<String>> allList = new ArrayList<>();
        List<Pair<String, List<String>>> candidates = readCandidates(candidatePath);

        BufferedReader rankFile = IOUtils.build_UTF8_InputStream(rankPath);
        String line = "";
        while( (line = rankFile.readLine()) != null){
            String items[] = line.split(",");
            int qid = Integer.valueOf(items[0]);
            Pair<String, List<String>> pair = candidates.get(qid - 1);
            String question = pair.getFirst();
            List<String> answers = pair.getSecond();

            int curRank = -1;
            List<Double> scores = new ArrayList<>();
            List<String> polarities = new ArrayList<>();
            for(int i = 1; i < items.length; i += 2){
                int aid = Integer.valueOf(items[i]);
                double score = Double.valueOf(items[i+1]);

                String curItems[] = answers.get(aid).split("\t");
                String polarity = curItems[0];
                polarities.add(polarity);
                scores.add(score);
            }
            SortAlgorithm.BubbleSort(scores, polarities);
            allList.add(polarities);
        }
        rankFile.close();

        int kbests[] = {1, 5, 10, 20, 30, 50};
        int total = allList.size();
        for(int n : kbests){
            int correct = 0;
            for(List<String> polarities : allList){
                for(int k = 0; k < n && k < polarities.size(); k++){
                    if(polarities.get(k).equals("1")){
                        correct++;
                        break;
                    }
                }
            }

            float acc = (float)correct / (float) total * 100.0F;
            System.out.println(String.format("Top-%d\t%.2f", n, acc));
        }

    }

    public static void evaluateByVoting(String candidatePath, 
                                        String rankPath) throws IOException{
        List<List<String>> allList = new ArrayList<>();
        List<Pair<String, List<String>>> candidates = readCandidates(candidatePath);

        BufferedReader rankFile = IOUtils.build_UTF8_InputStream(rankPath);
        String line = "";
        while( (line = rankFile.readLine()) != null){
            String items[] = line.split(",");
            int qid = Integer.valueOf(items[0]);
            Pair<String, List<String>> pair = candidates.get(qid - 1);
            String question = pair.getFirst();
            List<String> answers = pair.getSecond();

            int curRank = -1;

            Map<String, Double> chunk_score_map = new TreeMap<>();
            Map<String, String> chunk_polarity_map = new TreeMap<>();
            for(int i = 1; i < items.length; i += 2){
                int aid = Integer.valueOf(items[i]);
                double score = Double.valueOf(items[i+1]);

                String curItems[] = answers.get(aid).split("\t");
                String polarity = curItems[0];
                String answer = curItems[1];
                answer = String.join("\n", answer.split(Pattern.quote(" || || || ")));
                String features = curItems[2];
                String chunk = curItems[4];

                double totalScore = 0.0;
                if(chunk_score_map.containsKey(chunk)){
                    totalScore = chunk_score_map.get(chunk);
                }
                chunk_score_map.put(chunk, totalScore + score);
                chunk_polarity_map.put(chunk, polarity);

            }

            List<Double> scores = new ArrayList<>();
            List<String> polarities = new ArrayList<>();
            for(String chunk : chunk_score_map.keySet()){
                double score = chunk_score_map.get(chunk);
                polarities.add(chunk_polarity_map.get(chunk));
                scores.add(score);
            }

            SortAlgorithm.BubbleSort(scores, polarities);
            allList.add(polarities);
        }
        rankFile.close();

        int kbests[] = {1, 5, 10, 20, 30, 50};
        int total = allList.size();
        for(int n : kbests){
            int correct = 0;
            for(List<String> polarities : allList){
                for(int k = 0; k < n && k < polarities.size(); k++){
                    if(polarities.get(k).equals("1")){
                        correct++;
                        break;
                    }
                }
            }

            float acc = (float)correct / (float) total * 100.0F;
            System.out.println(String.format("Top-%d\t%.2f", n, acc));
        }

    }

    public static void generateErrorAnalysisFile(String candidatePath, 
                                                 String rankPath, 
                                                 String outPath) throws IOException{

        List<Pair<String, List<String>>> candidates = readCandidates(candidatePath);
        BufferedReader rankFile = IOUtils.build_UTF8_InputStream(rankPath);
        BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outPath);

        String line = "";
        while( (line = rankFile.readLine()) != null){
            String items[] = line.split(",");
            int qid = Integer.valueOf(items[0]);
            Pair<String, List<String>> pair = candidates.get(qid - 1);
            String question = pair.getFirst();
            List<String> answers = pair.getSecond();

            outFile.write("===========================\n");
            outFile.write("QID: " + qid + "\n");
            outFile.write("question: " + question + "\n");

            int curRank = -1;
            for(int i = 1; i < items.length; i += 2){
                curRank += 1;
                int aid = Integer.valueOf(items[i]);
                double score = Double.valueOf(items[i+1]);

                String curItems[] = answers.get(aid).split("\t");
                String polarity = curItems[0];
                if( polarity.equals("0") && curRank >= 1){
                    continue;
                }
                String answer = curItems[1];
                answer = String.join("\n", answer.split(Pattern.quote(" || || || ")));
                String features = curItems[2];
                String chunk = curItems[4];

                outFile.write("---------------------------\n");
                outFile.write("judgement: " + polarity + "\n");
                outFile.write("chunk: " + chunk + "\n");
                outFile.write("cur_rank: " + curRank + "\n");
                outFile.write("score: " + score + "\n");
                outFile.write("answre: " + answer + "\n");
                outFile.write("features: " + features + "\n");

            }
        }

        outFile.close();
        rankFile.close();
    }

    public static void generateErrorAnalysisFile2(String candidatePath, 
            String rankPath, 
            String outPath) throws IOException{

        List<Pair<String, List<String>>> candidates = readCandidates(candidatePath, true);
        BufferedReader rankFile = IOUtils.build_UTF8_InputStream(rankPath);
        BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outPath);

        String line = "";
        while( (line = rankFile.readLine()) != null){
            String items[] = line.split(",");
            int qid = Integer.valueOf(items[0]);
            Pair<String, List<String>> pair = candidates.get(qid - 1);
            String question = pair.getFirst();
            List<String> answers = pair.getSecond();

            int curRank = -1;

            List<String> polarities = new ArrayList<String>();
            List<String> chunks = new ArrayList<String>();
            List<String> ranks = new ArrayList<String>();
            List<String> scores = new ArrayList<String>();
            List<String> ans = new ArrayList<String>();
            List<String> feas = new ArrayList<String>();

            boolean hasCorrect = false;
            boolean hasIncorrect = false;

            for(int i = 1; i < items.length; i += 2){
                curRank += 1;
                int aid = Integer.valueOf(items[i]);
                double score = Double.valueOf(items[i+1]);

                String curItems[] = answers.get(aid).split("\t");
                String polarity = curItems[0];

                if(polarity.equals("1")){
                    hasCorrect = true;
                }

                if( polarity.equals("0") && curRank >= 1){
                    continue;
                }

                if(polarity.equals("0")){
                    hasIncorrect = true;
                }

                String answer = curItems[1];
                answer = String.join("\n", answer.split(Pattern.quote(" || || || ")));
                String features = curItems[2];
                String chunk = curItems[4];

                polarities.add(polarity); 
                chunks.add(chunk);
                ranks.add(curRank + "");
                scores.add(score + "");
                ans.add(answer);
                feas.add(features);

            }

            if( hasCorrect && hasIncorrect ){
                outFile.write("===========================\n");
                outFile.write("QID: " + qid + "\n");
                outFile.write("question: " + question + "\n");
                for(int k = 0; k < polarities.size(); k++){
                    outFile.write("---------------------------\n");
                    outFile.write("judgement: " + polarities.get(k) + "\n");
                    outFile.write("chunk: " + chunks.get(k) + "\n");
                    outFile.write("cur_rank: " + ranks.get(k) + "\n");
                    outFile.write("score: " + scores.get(k) + "\n");
                    outFile.write("answre: " + ans.get(k) + "\n");
                    outFile.write("features: " + feas.get(k) + "\n");
                }
            }
        }

        outFile.close();
        rankFile.close();
    }

    public static void generateErrorAnalysisFile3(String candidatePath, 
            String rankPath, 
            String outPath) throws IOException{

        List<Pair<String, List<String>>> candidates = readCandidates(candidatePath);
        BufferedReader rankFile = IOUtils.build_UTF8_InputStream(rankPath);
        BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outPath);

        String line = "";
        while( (line = rankFile.readLine()) != null){
            String items[] = line.split(",");
            int qid = Integer.valueOf(items[0]);
            Pair<String, List<String>> pair = candidates.get(qid - 1);
            String question = pair.getFirst();
            List<String> answers = pair.getSecond();

            int curRank = -1;

            List<String> polarities = new ArrayList<String>();
            List<String> chunks = new ArrayList<String>();
            List<String> ranks = new ArrayList<String>();
            List<String> scores = new ArrayList<String>();
            List<String> ans = new ArrayList<String>();
            List<String> feas = new ArrayList<String>();

            boolean hasCorrect = false;
            boolean hasIncorrect = false;

            for(int i = 1; i < items.length; i += 2){
                curRank += 1;
                int aid = Integer.valueOf(items[i]);
                double score = Double.valueOf(items[i+1]);

                String curItems[] = answers.get(aid).split("\t");
                String polarity = curItems[0];

                if(polarity.equals("1")){
                    hasCorrect = true;
                }

                if( polarity.equals("0") && curRank >= 1){
                    continue;
                }

                if(polarity.equals("0")){
                    hasIncorrect = true;
                }

                String answer = curItems[1];
                answer = String.join("\n", answer.split(Pattern.quote(" || || || ")));
                String features = curItems[2];
                String chunk = curItems[4];

                polarities.add(polarity); 
                chunks.add(chunk);
                ranks.add(curRank + "");
                scores.add(score + "");
                ans.add(answer);
                feas.add(features);

            }

            if( hasCorrect && hasIncorrect && ranks.get(1).equals("1") ){
                outFile.write("===========================\n");
                outFile.write("QID: " + qid + "\n");
                outFile.write("question: " + question + "\n");
                for(int k = 0; k < 2 && k < polarities.size(); k++){
                    outFile.write("---------------------------\n");
                    outFile.write("judgement: " + polarities.get(k) + "\n");
                    outFile.write("chunk: " + chunks.get(k) + "\n");
                    outFile.write("cur_rank: " + ranks.get(k) + "\n");
                    outFile.write("score: " + scores.get(k) + "\n");
                    outFile.write("answre: " + ans.get(k) + "\n");
                    outFile.write("features: " + feas.get(k) + "\n");
                }
            }
        }

        outFile.close();
        rankFile.close();
    }

    public static void generateErrorAnalysisFile_MoreAnotations(String candidatePath, 
                                                                String rankPath, 
                                                                String outPath) throws IOException{

        List<Pair<String, List<String>>> candidates = readCandidates(candidatePath);
        BufferedReader rankFile = IOUtils.build_UTF8_InputStream(rankPath);
        BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outPath);

        String line = "";
        while( (line = rankFile.readLine()) != null){
            String items[] = line.split(",");
            int qid = Integer.valueOf(items[0]);

            int curRank = -1;

            Pair<String, List<String>> pair = candidates.get(qid - 1);
            String question = pair.getFirst();

            List<String> polarities = new ArrayList<String>();
            List<String> answers = pair.getSecond();
            List<String> feas = new ArrayList<String>();
            List<String> chunks = new ArrayList<String>();
            List<String> QFocuses = new ArrayList<String>();
            List<String> bestATPs = new ArrayList<String>();
            List<String> chunkTypes = new ArrayList<String>();
            List<String> alignments = new ArrayList<String>();

            List<String> ranks = new ArrayList<String>();
            List<String> scores = new ArrayList<String>();
            List<String> ans = new ArrayList<String>();

            boolean hasCorrect = false;
            boolean hasIncorrect = false;

            for(int i = 1; i < items.length; i += 2){
                curRank += 1;
                int aid = Integer.valueOf(items[i]);
                double score = Double.valueOf(items[i+1]);

                String curItems[] = answers.get(aid).split("\t");

                String polarity = curItems[0];

                if(polarity.equals("1")){
                    hasCorrect = true;
                }

                if( polarity.equals("0") && curRank >= 1){
                    continue;
                }

                if(polarity.equals("0")){
                    hasIncorrect = true;
                }

                String answer = curItems[1];
                answer = String.join("\n", answer.split(Pattern.quote(" || || || ")));
                String features = curItems[2];
                String chunk = curItems[4];

                QFocuses.add(curItems[5]);
                bestATPs.add(curItems[6]);
                chunkTypes.add(curItems[7]);
                String curAlignment = "";
                if(curItems.length == 9){
                    curAlignment = curItems[8];
                }
                alignments.add(curAlignment);

                polarities.add(polarity); 
                chunks.add(chunk);
                ranks.add(curRank + "");
                scores.add(score + "");
                ans.add(answer);
                feas.add(features);

            }

            if( hasCorrect && hasIncorrect && ranks.get(1).equals("1") ){
                outFile.write("===========================\n");
                outFile.write("QID: " + qid + "\n");
                outFile.write("question: " + question + "\n");
                for(int k = 0; k < 2 && k < polarities.size(); k++){
                    outFile.write("---------------------------\n");
                    outFile.write("judgement: " + polarities.get(k) + "\n");
                    outFile.write("chunk: " + chunks.get(k) + "\n");
                    outFile.write("cur_rank: " + ranks.get(k) + "\n");
                    outFile.write("score: " + scores.get(k) + "\n");
                    outFile.write("answre: " + ans.get(k) + "\n");
                    outFile.write("QFocus: " + QFocuses.get(k) + "\n");
                    outFile.write("ATP: " + bestATPs.get(k) + "\n");
                    outFile.write("ChunkTypes: " + chunkTypes.get(k) + "\n");
                    outFile.write("alignments: " + alignments.get(k) + "\n");
                    outFile.write("features: " + feas.get(k) + "\n");
                }
            }
        }

        outFile.close();
        rankFile.close();
    }

    public static List<Integer> readQuestionIDs(String candidatePath) throws IOException{
        List<Integer> qids = new ArrayList<>();
        BufferedReader inFile = IOUtils.build_UTF8_InputStream(candidatePath);
        String line = "";
        while( (line = inFile.readLine()) != null){
            int qid = Integer.valueOf(line.split("\t")[1]);
            qids.add(qid);
            while( (line = inFile.readLine()) != null && !line.isEmpty() );
        }
        inFile.close();
        return qids;
    }

    public static void compareTwoSystem(String candidatePath1, 
                                        String rankPath1, 
                                        String candidatePath2, 
                                        String rankPath2,
                                        String outPath) throws IOException{
        int better1 = 0, better2 = 0, commonCorrect = 0;

        Map<Integer, Pair<String, Map<String, String>>> candidates1 = 
            readCandidates_For_OldFile(candidatePath1);
        List<Integer> qids = readQuestionIDs(candidatePath1);
        List<Pair<String, List<String>>> candidates2 = readCandidates(candidatePath2);

        Map<Integer, String> rankList1 = readRanklist(rankPath1);
        Map<Integer, String> rankList2 = readRanklist(rankPath2);

        BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outPath);

        for(int i = 0; i < qids.size(); i++){
            int qid = qids.get(i);
            Pair<String, Map<String, String>> pair1 = candidates1.get(qid);
            Pair<String, List<String>> pair2 = candidates2.get(i);

            String question = pair1.getFirst();
            String question2 = pair2.getFirst();

            if(!question.startsWith(question2)){
                System.out.println("ERROR");
            }

            Map<String, String> candidateList1 = pair1.getSecond();
            List<String> candidateList2 = pair2.getSecond();

            String best1 = rankList1.get(qids.get(i)).split(",")[1];
            int best2 = Integer.valueOf(rankList2.get(i+1).split(",")[1]);

            boolean correct1 = candidateList1.get(best1).startsWith("1");
            boolean correct2 = candidateList2.get(best2).startsWith("1");
            if(correct1 && correct2){
                commonCorrect += 1;
            }

            if(correct1 != correct2){
                if(correct1){
                    better1 += 1;
                }

                if(correct2){
                    better2 += 1;
                }

                outFile.write("===========================\n");
                outFile.write("question: " + question  + "\n");
                outFile.write("system1: " + candidateList1.get(best1) + "\n");
                outFile.write("system2: " + candidateList2.get(best2) + "\n");
            }
        }
        outFile.close();

        System.out.println("Common correct: " + commonCorrect);
        System.out.println("System 1 sole correct: " + better1);
        System.out.println("System 2 sole correct: " + better2);

    }

    public static Map<Integer, Pair<String, Map<String, String>>> 
        readCandidates_For_OldFile(String candidatePath) throws IOException {

        Map<Integer, Pair<String, Map<String, String>>> candidates = new TreeMap<>();
        BufferedReader inFile = IOUtils.build_UTF8_InputStream(candidatePath);

        String line = "";
        while( (line = inFile.readLine()) != null){
            String question = line;
            int qid = Integer.valueOf(question.split("\t")[1]);
            Map<String, String> answers = new TreeMap<>();
            while( (line = inFile.readLine()) != null && !line.isEmpty() ){
                String aid = line.split("\t")[2];

                answers.put(aid, line);
            }
            candidates.put(qid, new Pair<>(question, answers));
        }

        inFile.close();
        return candidates;
    }

    public static void generateErrorAnalysisFile_For_Old_Files(String candidatePath, 
                                                 String rankPath, 
                                                 String outPath) throws IOException{

        Map<Integer, Pair<String, Map<String, String>>> candidates = 
            readCandidates_For_OldFile(candidatePath);
        BufferedReader rankFile = IOUtils.build_UTF8_InputStream(rankPath);
        BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outPath);

        String line = "";
        while( (line = rankFile.readLine()) != null){
            String items[] = line.split(",");
            int qid = Integer.valueOf(items[0]);
            Pair<String, Map<String, String>> pair = candidates.get(qid);
            String question = pair.getFirst();
            Map<String, String> answers = pair.getSecond();

            outFile.write("===========================\n");
            outFile.write("QID: " + qid + "\n");
            outFile.write("question: " + question + "\n");

            int curRank = -1;
            for(int i = 1; i < items.length; i += 2){
                curRank += 1;
                String aid = items[i];
                double score = Double.valueOf(items[i+1]);

                String curItems[] = answers.get(aid).split("\t");
                String polarity = curItems[0];
                if( polarity.equals("0") && curRank >= 1){
                    continue;
                }

                String answre = curItems[1];
                String id = curItems[2];
                String chunk = curItems[3];
                String types = curItems[4];

                outFile.write("---------------------------\n");
                outFile.write("polarity: " + polarity + "\n");
                outFile.write("chunk: " + chunk + "\n");
                outFile.write("types: " + types + "\n");
                outFile.write("pre_rank: " + id + "\n");
                outFile.write("cur_rank: " + curRank + "\n");
                outFile.write("score: " + score + "\n");
                outFile.write("answre: " + answre + "\n");

            }
        }

        outFile.close();
        rankFile.close();
    }

    public static void uncoveredAnswerTypeAnalysis(String candidatePath, String outPath) throws IOException{
        BufferedReader inFile = IOUtils.build_UTF8_InputStream(candidatePath);
        BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outPath);
        String line = "";
        int num = 0;
        int total = 0;
        while( (line = inFile.readLine()) != null){
            total += 1;
            String question = line;
            List<String> answers = new ArrayList<>();
            while( (line = inFile.readLine()) != null && !line.isEmpty() ){
            
                if(!line.startsWith("1\t")){
                    continue;
                }

                answers.add(line);
            }
            if(answers.size() == 0){
                num += 1;
                String items[] = question.split("\t");
                String text = items[0];
                String id = items[1];
                String pattens = items[2];

                outFile.write(id + "\n");
                outFile.write(text + "\n");
                outFile.write(pattens + "\n");
                outFile.write("\n");
            }
        }
        inFile.close();
        outFile.write("Total: " + total + "\n");
        outFile.write("Uncovered: " + num + "\n");
        outFile.write("Uncovered ratio: " + (double) num / (double) total + "\n");

        outFile.close();

    }

    public static void build_answer_type_classification_file(String inpath, String outpath) throws IOException {
        BufferedReader inFile = IOUtils.build_UTF8_InputStream(inpath);
        BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outpath);
        String line = "";
        while( (line = inFile.readLine()) != null){
            String items[] = line.split("\t");
            String question = items[0];
            String qid = items[1];
            List<String> answers = new ArrayList<>();
            while( (line = inFile.readLine()) != null && !line.isEmpty() ){
            
                if(!line.startsWith("1\t")){
                    continue;
                }

                answers.add(line);
            }
            if(answers.size() == 0){
                continue;
            } else {
               List<String> answerTypes = new ArrayList<>();
               for(String answer : answers){
                    String types = answer.split("\t")[3];
                    types = types.substring(1, types.length() - 1);
                    String allTypes[] = types.split(", ");
                    for(String type : allTypes){
                        answerTypes.add(type);
                    }
               }

               outFile.write("<document>\n");
               outFile.write("<id>" + qid +  "</id>\n");
               outFile.write("<answerkeys>" + String.join(" ", answerTypes) + "</answerkeys>\n");
               outFile.write("<text>\n");
               outFile.write(question + "\n");
               outFile.write("</text>\n");
               outFile.write("</document>\n");
            }

        }

        inFile.close();
        outFile.close();
    }

    public static void build_chunk_type_prediction_file(String candidatePath, 
                                                        String prefixs, 
                                                        String extension,
                                                        String outpath,
                                                        boolean skip) throws IOException {
        List<Pair<String, List<String>>> candidates = readCandidates(candidatePath);

        List<FactoidQuestion> questions = FactoidQuestion.readQuestionsFromFOFFile(prefixs, 
                                                                                   extension);

        Map<String, FactoidQuestion> qid_question_map = new TreeMap<>();

        for(FactoidQuestion question : questions){
            String qid = question.getQID();

            qid_question_map.put(qid, question);
        }

        BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outpath);

        for(Pair<String, List<String>> candidate : candidates){
            String questionLine = candidate.getFirst();
            String items[] = questionLine.split("\t");
            String qid = items[1];
            String questionText = items[0];

            List<String> candidateLines = candidate.getSecond();

            FactoidQuestion question = qid_question_map.get(qid);
            String atps = question.getAtps();
            List<String> answerTypes = new ArrayList<>();
            for(String candidateLine : candidateLines){
                if(!candidateLine.startsWith("1")){
                    continue;
                }
                String types = candidateLine.split("\t")[3];
                types = types.substring(1, types.length() - 1);
                String allTypes[] = types.split(", ");
                for(String type : allTypes) {
                    if (!answerTypes.contains(type)) {
                        answerTypes.add(type);
                    }
                }
            }

            if(skip && answerTypes.isEmpty()){
                continue;
            }

            outFile.write(qid + "\t" +
                          questionText + "\t" + 
                          atps + "\t" + 
                          String.join(",", answerTypes) + 
                          "\n");
        }

        outFile.close();
    }

    public static void extractAllQuestionIDs(String candidatePath, String outPath) throws IOException{
        List<Pair<String, List<String>>> candidates = readCandidates(candidatePath);
        BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outPath);

        for(Pair<String, List<String>> candidate : candidates){
            String questionLine = candidate.getFirst();
            String items[] = questionLine.split("\t");
            String qid = items[1];
            outFile.write(qid + "\n");
        }

        outFile.close();
    }

    public static void generateQuestionTypeToChunkTypeMapping(String prefixs, 
            String extension,
            String outpath) throws IOException {

        BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outpath);

        List<FactoidQuestion> questions = FactoidQuestion.readQuestionsFromFOFFile(prefixs, 
                                                                   extension);
        for(FactoidQuestion question : questions){
            List<String> chunks = question.getChunks();
            List<String> patterns = question.getPatterns();
            String apts = question.getAtps();
            String bestATP = FactoidQuestion.extractBestATP(apts);

            List<String> chunkTypes = new ArrayList<>();

            for(int i = 0; i < chunks.size(); i++){
                String chunk = chunks.get(i);
                String curChunk = FactoidQuestion.extractChunk(chunk);
                String curType = FactoidQuestion.extractChunkType(chunk);
                boolean judgement = AnswerChunkGenerater.judgeChunkWithPatterns(curChunk, patterns);
                if(judgement){

                    String curTypes[] = curType.split(" ");

                    for(String cc : curTypes){

                        if( !cc.equals(cc.toLowerCase()) && !chunkTypes.contains(cc) ) {
                            chunkTypes.add(cc);
                        }
                    }
                }
            }

            if(!chunkTypes.isEmpty()){
                outFile.write(bestATP + "\t" + String.join(",", chunkTypes) + "\n");
            }
        }

        outFile.close();
    }

    public static void generateNewRankFile_bak(String inpath, 
                                           String rankPath, 
                                           String outPath) throws IOException{
        List<Pair<String, List<String>>> candidates = readCandidates(inpath);

        List<String> rankLists = IOUtils.readLines(rankPath);
        BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outPath);

        for(int i = 0; i < rankLists.size(); i++){
            Pair<String, List<String>> candidate = candidates.get(i);

            String questionText = candidate.getFirst();
            List<String> answers = candidate.getSecond();

            outFile.write(questionText + "\n");

            String rankList = rankLists.get(i);
            String items[] = rankList.split(",");

            for(int j = 1; j < items.length; j += 2){
                int curID = Integer.valueOf(items[j]);
                String score = items[j+1];
                outFile.write(answers.get(curID) + "\t" + score + "\n");
            }

            outFile.write("\n");
        }

        outFile.close();
    }

    public static void generateNewRankFile(String inpath, 
                                              String rankPath, 
                                              String outPath) throws IOException{
        List<Pair<String, List<String>>> candidates = readCandidates(inpath);

        List<String> rankLists = IOUtils.readLines(rankPath);
        BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outPath);

        for(int i = 0; i < rankLists.size(); i++){
            String rankList = rankLists.get(i);
            String items[] = rankList.split(",");
            int qid = Integer.valueOf(items[0]) - 1;

            Pair<String, List<String>> candidate = candidates.get(qid);

            String questionText = candidate.getFirst();
            List<String> answers = candidate.getSecond();

            outFile.write(questionText + "\n");

            for(int j = 1; j < items.length; j += 2){
                int curID = Integer.valueOf(items[j]);
                String score = items[j+1];
                outFile.write(answers.get(curID) + "\t" + score + "\n");
            }

            outFile.write("\n");
        }

        outFile.close();
    }

    /**
     * Dumps out the questions whose top passage matches the answer patterns
     * while the top chunk extracted from it does not.
     *
     * */
    public static void dumpoutPassageCorrectButChunkIncorrect() throws IOException{
        String fofPath = "/nls/p/1172/ws2/qa/search/chunk_7q/result/dev.fof";
        String outPath = 
            "/nls/p/1172/ws2/qa/search/chunk_7q/result/passage_correct_but_chunk_incorrect.text";

        List<FactoidQuestion> questions = FactoidQuestion.readQuestionsFromFOFFile(fofPath);
        BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outPath);

        int number_of_questions = questions.size();

        int kbest[] = {1, 3, 5, 10, 50, 100, 200, 500, 1000,1500, 2000};

        for(FactoidQuestion question : questions){
            List<String> chunks = question.getChunks();
            List<String> patterns = question.getPatterns();
            String questionText = question.getQuestionText();
            String questionID = question.getQID();

            int firstCorrect = 1000000;

            String chunk = chunks.get(0);
            String curChunk = FactoidQuestion.extractChunk(chunk);
            String passageText = FactoidQuestion.extractAnswer(chunk);

            boolean PassageJudgement = 
                SearchWithLuceneIndex.judgeAnswerWithPatterns(passageText, patterns);
            boolean chunkJudgement = AnswerChunkGenerater.judgeChunkWithPatterns(curChunk, patterns);

            if(PassageJudgement && !chunkJudgement){
                outFile.write("=========\n");
                outFile.write("QID: " + questionID + "\n");
                outFile.write("QuestionText: " + questionText + "\n");
                outFile.write("Patterns: " + patterns + "\n");
                outFile.write("PassageText: " + passageText + "\n");
                outFile.write("CurChunk: " + curChunk + "\n");
            }
        }

        outFile.close();

    }

    public static void compareTwoFile() throws IOException {
        String inpath1 = "/5mb/d/watson3/ws/ws1172/qa/search/dev/comp7.0.dev.tab.xml.ents.chunks.ranklist.0";
        String inpath2 = "/5mb/d/watson3/ws/ws1172/qa/search/dev/comp7.0.dev.tab.xml.ents.chunks.ranklist.0.global_search";

        List<Pair<String, List<String>>> candidates1 = readCandidates(inpath1);
        List<Pair<String, List<String>>> candidates2 = readCandidates(inpath2);

        List<String> qids1 = new ArrayList<>();
        for(Pair<String, List<String>> pair : candidates1){
            qids1.add(pair.getFirst().split("\t")[1]);
        }
        System.out.println(qids1.size());

        List<String> qids2 = new ArrayList<>();
        for(Pair<String, List<String>> pair : candidates2){
            qids2.add(pair.getFirst().split("\t")[1]);
        }
        System.out.println(qids2.size());

        for(String qid : qids2){
            if(!qids1.contains(qid)){
                System.out.println(qid);
            }
        }

        List<String> qids = new ArrayList<>();
        for(String qid : qids2){
            if(qids.contains(qid)){
                System.out.println("Duplicated: " + qid);
                continue;
            }
            qids.add(qid);
        }
    }

    public static void removeDuplicated() throws IOException {
        String inpath = "/5mb/d/watson3/ws/ws1172/qa/search/dev/comp7.0.dev.tab.xml.ents.chunks.ranklist.global_search.features.scale.binary_features.distvector.remove_words";

        String outpath = inpath + ".2";

        List<Pair<String, List<String>>> candidates = readCandidates(inpath);

        List<String> qids = new ArrayList<>();

        BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outpath);

        for(Pair<String, List<String>> candidate : candidates){
            String questionLine = candidate.getFirst();
            String qid = questionLine.split("\t")[1];
            if(qids.contains(qid)){
                continue;
            }
            qids.add(qid);
            List<String> answers = candidate.getSecond();

            outFile.write(questionLine  + "\n");

            for(String answer : answers){
                outFile.write(answer + "\n");
            }

            outFile.write("\n");
        }

        outFile.close();
    }

    public static Map<String, String> readOneSubmission(String inpath) throws IOException{
        Map<String, String> qid_answers = new TreeMap<>();

        List<String> lines = IOUtils.readLines(inpath);

        for(String line : lines){
            String items[] = line.split("\t");

            qid_answers.put(items[0], items[1]);
        }

        return qid_answers;
    }

    public static void compareOurResultToOtherSystem() throws IOException {
        String devSetPath = "/5mb/d/watson3/ws/ws1172/qa/search/comp7z/public/submission_with_comp7zmodel/comp7.0.dev.tab.xml.tok_parse_dep.clean.with_1000_passages";
        String ourSystemPath = "/5mb/d/watson3/ws/ws1172/qa/search/comp7z/public/submission_with_comp7zmodel/comp7z.public";
        String compareSystemPath = "/5mb/d/watson3/ws/ws1172/qa/search/comp7z/public/submission_with_comp7zmodel/WDAL2R-160121184726.public.txt";

        String outPath = "/5mb/d/watson3/ws/ws1172/qa/search/comp7z/public/submission_with_comp7zmodel/compare.log";

        BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outPath);

        List<FactoidQuestion> devQuestions = FactoidQuestion.readQuestions(devSetPath);
        Map<String, String> compareSystem = readOneSubmission(compareSystemPath);
        Map<String, String> ourSystem = readOneSubmission(ourSystemPath);

        for(FactoidQuestion question : devQuestions){
            String qid = question.getQID();
            String questionText = question.getQuestionText();
            List<String> patterns = question.getPatterns();
            
            String ourResult = ourSystem.get(qid);
            String compareResult = compareSystem.get(qid);

            boolean ourJudgement =
                AnswerChunkGenerater.judgeChunkWithPatterns(ourResult, patterns);
            boolean otherJudgement =
                AnswerChunkGenerater.judgeChunkWithPatterns(compareResult, patterns);

            outFile.write("====================\n");
            outFile.write("QID: " + qid + "\n");
            outFile.write("QuestionText: " + questionText + "\n");
            outFile.write("Patterns: " + patterns + "\n");
            outFile.write("Our result: " + ourJudgement + "\t" + ourResult + "\n");
            outFile.write("Other's result: " + otherJudgement + "\t" + compareResult + "\n");
            outFile.write("Judgements: " + ourJudgement + "_" + otherJudgement + "\n");

            outFile.write("\n");
        }

        outFile.close();
    }

    public static void main(String args[]) throws IOException {
        String inpath = "/5mb/d/watson3/ws/ws1172/qa/exps/ar_wiki_20160621/dev_nnchunks/ar.dev.tab.xml.ents.with_ranked_passages.chunks.binary.realvalue.distvec.removewords";
        List<Pair<String, List<String>>> ranklists = readCandidates(inpath);

        int total = ranklists.size();
        int correct = 0;
        int empty_size = 0;

        for(Pair<String, List<String>> ranklist : ranklists){
            if(ranklist.getSecond().isEmpty()){
                empty_size += 1;
                continue;
            }

            if(ranklist.getSecond().get(0).startsWith("1")){
                correct += 1;
            }
        }

        System.out.println("total number: " + total);
        System.out.println("correct number: " + correct);
        System.out.println("Acc: " + (double)correct / total * (double)100);
        System.out.println("Missing number: " + empty_size);
        System.out.println("Missing ratio: " + (double)empty_size / total * (double)100);

        System.out.println("DONE!");
    }
}
