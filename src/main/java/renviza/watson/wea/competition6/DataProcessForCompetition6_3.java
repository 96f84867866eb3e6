package renviza.watson.wea.competition6;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import renviza.datastructure.Triple;
import renviza.util.IOUtils;
import renviza.util.NumUtils;
import renviza.watson.WordVectorAligner;
import renviza.watson.knn.UniformFormat;
import renviza.watson.wea.common.WordVectorCrop;

public class DataProcessForCompetition6_3 {

    public static List<Triple<String, List<String>, List<String>>> readQuestionSet(String inpath) throws Exception{
        List<Triple<String, List<String>, List<String>>> allQuestions = new ArrayList<Triple<String, List<String>, List<String>>>();

        BufferedReader inFile = IOUtils.build_UTF8_InputStream(inpath);
        String line = "";
        while( (line = inFile.readLine()) != null ){
            if(!line.startsWith("<question>")) continue;

            String id = "";
            line = inFile.readLine();
            if(!line.startsWith("<id>"))
                throw new Exception("Format error. Should be <id></id>");

            id = line.substring(line.indexOf(">")+1, line.lastIndexOf("<"));

            line = inFile.readLine();
            List<String> business_impact_texts = null;
            if(line.startsWith("<business_impact>")){
                business_impact_texts = new ArrayList<String>();
                while(!(line = inFile.readLine()).startsWith("</business_impact>")){
                    if( line.startsWith("<") ) continue;
                    business_impact_texts.add(line);
                }

                line = inFile.readLine();
            }

            List<String> problem_title_texts = null;
            if(line.startsWith("<problem_title>")){
                problem_title_texts = new ArrayList<String>();
                while(!(line = inFile.readLine()).startsWith("</problem_title>")){
                    if(line.startsWith("<")) continue;
                    problem_title_texts.add(line);
                }

                line = inFile.readLine();
            }

            List<String> problem_desc_texts = null;
            if(line.startsWith("<problem_desc>")){
                problem_desc_texts = new ArrayList<String>();
                while(!(line = inFile.readLine()).startsWith("</problem_desc>")){
                    if(line.startsWith("<")) continue;
                    problem_desc_texts.add(line);
                }

                line = inFile.readLine();
            }

            List<String> aids = new ArrayList<String>();
            if(line.startsWith("<answers>")){
                line = line.substring(line.indexOf(">")+1, line.lastIndexOf("<"));
                String[] items = line.trim().split("\\s+");
                for(int i=0;i<items.length;i+=2)
                    aids.add(items[i]);
            }

            List<String> texts = new ArrayList<String>();
            if(problem_title_texts!=null)
                texts.addAll(problem_title_texts);
            if(problem_desc_texts!=null)
                texts.addAll(problem_desc_texts);

            Triple<String,List<String>,List<String>> curQuestion = new Triple<String, List<String>, List<String>>(id, texts, aids);
            allQuestions.add(curQuestion);
        }
        inFile.close();

        return allQuestions;
    }

    public static void split_validation_into_dev_and_test() throws Exception{
        String quesitonPath = "/5mb/e/qaRanker01/competition6/tok/further/w4s_6.3_validation.tab.xml.clean";

        System.out.print("Reading questions ... ");
        List<Triple<String, List<String>, List<String>>> questions = readQuestionSet(quesitonPath);
        System.out.println("DONE!");
        System.out.println(questions.size() + " questions.");

        NumUtils.shuffle(questions);
        NumUtils.shuffle(questions);
        NumUtils.shuffle(questions);
        int size = questions.size()/2;
        List<Triple<String, List<String>, List<String>>> devQuestions = new ArrayList<Triple<String, List<String>, List<String>>>(size);
        List<Triple<String, List<String>, List<String>>> testQuestions = new ArrayList<Triple<String, List<String>, List<String>>>(size);

        for(int i=0;i<questions.size();i++){
            List<Triple<String,List<String>,List<String>>> curQuestions = null;
            if(i<size) curQuestions = devQuestions;
            else curQuestions = testQuestions;

            curQuestions.add(questions.get(i));
        }

        String devPath = "/5mb/e/qaRanker01/competition6/tok/further/newcrop/dev.questions";
        UniformFormat.dumpDocuments(devQuestions, devPath);

        String testPath = "/5mb/e/qaRanker01/competition6/tok/further/newcrop/test.questions";
        UniformFormat.dumpDocuments(testQuestions, testPath);
    }

    public static void transform_train_set_into_document_format() throws Exception {
        String quesitonPath = "/5mb/e/qaRanker01/competition6/tok/further/w4s_6.3_index_train.tab.xml.clean";

        System.out.print("Reading questions ... ");
        List<Triple<String, List<String>, List<String>>> questions = readQuestionSet(quesitonPath);
        quesitonPath = "/5mb/e/qaRanker01/competition6/tok/further/w4s_6.3_other_train.tab.xml.clean";
        questions.addAll(readQuestionSet(quesitonPath));
        System.out.println("DONE!");
        System.out.println(questions.size() + " questions.");

        String trainPath = "/5mb/e/qaRanker01/competition6/tok/further/newcrop/train.questions";
        UniformFormat.dumpDocuments(questions, trainPath);
    }

    public static void build_a_document_collections_for_lucene_index(String outPath, int passage_len) throws Exception{
        String trainPath = "/5mb/e/qaRanker01/competition6/tok/further/newcrop/train.questions";

        ///////////////////////// read in all technotes /////////////////////////////////
        List<String> technotePaths = Arrays.asList(new String[]{
                "/5mb/e/qaRanker01/competition6/tok/further/technotes.xml.clean",
                "/5mb/e/qaRanker01/competition6/tok/further/missing.apar.train.xml.clean",
                "/5mb/e/qaRanker01/competition6/tok/further/missing.apar.validation.xml.clean",
        });
        List<Triple<String, List<String>, List<String>>> allTechnotes = new ArrayList<Triple<String, List<String>, List<String>>>();
        for(String technotePath:technotePaths){
            allTechnotes.addAll(Competition6IOUtils.readTechnotes(technotePath));
        }
        ///////////////////////// read in all technotes ///////////////////////////////////////

        //0: add train into it
        List<Triple<String,List<String>,List<String>>> allQuestions = UniformFormat.readDocuments(trainPath);
        allTechnotes.addAll(allQuestions);

        //1: split all docs into passages
        int step = passage_len/2;
        BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outPath);
        for(Triple<String,List<String>,List<String>> document:allTechnotes){
            String id = document.getFirst();
            List<String> texts = document.getSecond();
            List<String> answerKeys = document.getThird();

            String fullText = String.join(" ", texts);
            String[] words = fullText.split("\\s+");

            boolean isEnd = false;
            int sub_id = 0;
            for(int i=0;i<words.length;i+=step){
                int end = i+passage_len;
                if(end>words.length){
                    end = words.length;
                    isEnd = true;
                }

                String curPassage = "";
                for(int j=i;j<end;j++)
                    curPassage += " " + words[j];

                outFile.write("<document>\n");
                outFile.write("<id>" + id + "-" + sub_id + "</id>\n");
                outFile.write("<answerkeys>" + String.join(" ", answerKeys).trim() + "</answerkeys>\n");
                outFile.write("<text>\n");
                outFile.write(curPassage.trim() +"\n");
                outFile.write("</text>\n");
                outFile.write("</document>\n");

                if(isEnd) break;
                sub_id += 1;
            }

        }
        outFile.close();
    }

    public static void crop_passages() throws Exception{
        String passagesPath = "/5mb/e/qaRanker01/competition6/tok/further/newcrop/passages200.xml";
        List<Triple<String,List<String>,List<String>>> passages = UniformFormat.readDocuments(passagesPath);

        String trainRankListPath = "/5mb/e/qaRanker01/competition6/tok/further/newcrop/train.ranklist";
        String devRankListPath = "/5mb/e/qaRanker01/competition6/tok/further/newcrop/dev.ranklist";
        String testRankListPath = "/5mb/e/qaRanker01/competition6/tok/further/newcrop/test.ranklist";

        List<Triple<String,List<String>,List<String>>> allRanklist = new ArrayList<Triple<String, List<String>, List<String>>>();
        allRanklist.addAll(UniformFormat.readRankList(trainRankListPath, 100, false));
        allRanklist.addAll(UniformFormat.readRankList(devRankListPath, 100, false));
        allRanklist.addAll(UniformFormat.readRankList(testRankListPath, 100, false));

        Set<String> allIDs = new TreeSet<String>();
        for(Triple<String,List<String>,List<String>> curRankList:allRanklist)
            allIDs.addAll(curRankList.getThird());


        List<Triple<String,List<String>,List<String>>> keptPassages = new ArrayList<Triple<String, List<String>, List<String>>>();

        for(Triple<String,List<String>,List<String>> passage:passages){
            String curID = passage.getFirst();
            if(!allIDs.contains(curID)) continue;

            keptPassages.add(passage);
        }

        String outPath = "/5mb/e/qaRanker01/competition6/tok/further/newcrop/kept.passages";
        UniformFormat.dumpDocuments(keptPassages, outPath);
    }

    public static Set<String> collectAllWords(String inpath) throws IOException {
        Set<String> wordSet = new TreeSet<String>();

        BufferedReader inFile = IOUtils.build_UTF8_InputStream(inpath);
        String line = null;
        while((line=inFile.readLine())!=null){
            if(line.startsWith("<")) continue;

            String[] words = line.split("\\s+");
            for(String word:words){
                wordSet.add(word);
            }
        }
        inFile.close();

        return wordSet;
    }

    public static void crop_word2vec() throws IOException{
        Set<String> wordSet = new TreeSet<String>();

        List<String> paths = Arrays.asList(new String[]{
                "/5mb/e/qaRanker01/competition6/tok/further/newcrop/train.questions",
                "/5mb/e/qaRanker01/competition6/tok/further/newcrop/dev.questions",
                "/5mb/e/qaRanker01/competition6/tok/further/newcrop/test.questions",
                "/5mb/e/qaRanker01/competition6/tok/further/newcrop/kept.passages"
        });

        System.out.print("Collecting vocabulary ... ");
        for(String path:paths)
            wordSet.addAll(collectAllWords(path));

        System.out.println(wordSet.size());

        String dim = "300";
        String wordVecPath = "/5mb/e/qaRanker01/competition6/word2vec/universal."+dim+".bin";
        String wordVecType = "word2vec";
        System.out.print("Loading word vector ... ");
        WordVectorAligner wordvec = new WordVectorAligner(wordVecPath, wordVecType);
        System.out.print(wordvec.getWordSize());
        System.out.println(" DONE!");
        String outPath = "/5mb/e/qaRanker01/competition6/tok/further/newcrop/universal."+dim+".bin";
        WordVectorCrop.crop_to_bin_file(wordvec, wordSet, outPath);
    }

    public static List<Triple<String,List<String>,List<String>>> readQuestionTitles(String inpath) throws Exception{
        List<Triple<String, List<String>, List<String>>> allQuestions = new ArrayList<Triple<String, List<String>, List<String>>>();

        BufferedReader inFile = IOUtils.build_UTF8_InputStream(inpath);
        String line = "";
        while( (line = inFile.readLine()) != null ){
            if(!line.startsWith("<question>")) continue;

            String id = "";
            line = inFile.readLine();
            if(!line.startsWith("<id>"))
                throw new Exception("Format error. Should be <id></id>");

            id = line.substring(line.indexOf(">")+1, line.lastIndexOf("<"));

            line = inFile.readLine();
            List<String> business_impact_texts = null;
            if(line.startsWith("<business_impact>")){
                business_impact_texts = new ArrayList<String>();
                while(!(line = inFile.readLine()).startsWith("</business_impact>")){
                    if( line.startsWith("<") ) continue;
                    business_impact_texts.add(line);
                }

                line = inFile.readLine();
            }

            List<String> problem_title_texts = null;
            if(line.startsWith("<problem_title>")){
                problem_title_texts = new ArrayList<String>();
                while(!(line = inFile.readLine()).startsWith("</problem_title>")){
                    if(line.startsWith("<")) continue;
                    problem_title_texts.add(line);
                }

                line = inFile.readLine();
            }

            List<String> problem_desc_texts = null;
            if(line.startsWith("<problem_desc>")){
                problem_desc_texts = new ArrayList<String>();
                while(!(line = inFile.readLine()).startsWith("</problem_desc>")){
                    if(line.startsWith("<")) continue;
                    problem_desc_texts.add(line);
                }

                line = inFile.readLine();
            }

            if(!line.startsWith("<answers>"))
                throw new Exception("Format error. Should be <answers></answers>");

            line = line.substring(line.indexOf(">")+1, line.lastIndexOf("<"));
            String[] items = line.trim().split("\\s+");
            List<String> aids = new ArrayList<String>();
            for(int i=0;i<items.length;i+=2)
                aids.add(items[i]);

            Triple<String,List<String>,List<String>> curQuestion = new Triple<String, List<String>, List<String>>(id, problem_title_texts, aids);
            allQuestions.add(curQuestion);
        }
        inFile.close();

        return allQuestions;
    }

    public static Map<String,String> readTechnotesTitles(String inpath) throws Exception{
        Map<String,String> id_title_map = new TreeMap<String, String>();

        BufferedReader inFile = IOUtils.build_UTF8_InputStream(inpath);
        String line = "";
        while( (line = inFile.readLine()) != null ){
            if(!line.startsWith("<answer>")) continue;

            String id = "";
            line = inFile.readLine();
            if(!line.startsWith("<docid>"))
                throw new Exception("Format error. Should be <docid></docid>");

            id = line.substring(line.indexOf(">")+1, line.lastIndexOf("<"));

            line = inFile.readLine();
            List<String> title_texts = null;
            if(line.startsWith("<title>")){
                title_texts = new ArrayList<String>();
                while(!(line = inFile.readLine()).startsWith("</title>")){
                    if( line.startsWith("<") ) continue;
                    title_texts.add(line);
                }

                line = inFile.readLine();
            }

            List<String> texts = null;
            if(line.startsWith("<text>")){
                texts = new ArrayList<String>();
                while(!(line = inFile.readLine()).startsWith("</text>")){
                    if( line.startsWith("<") ) continue;
                    texts.add(line);
                }

                line = inFile.readLine();
            }

            id_title_map.put(id, String.join(" ", title_texts));
        }
        inFile.close();

        return id_title_map;
    }

    public static void generate_title_parallel() throws Exception{
        //// step 1 get all questions ////
        String trainPath1 = "/5mb/e/qaRanker01/competition6/tok/further/w4s_6.3_index_train.tab.xml.clean";
        String trainPath2 = "/5mb/e/qaRanker01/competition6/tok/further/w4s_6.3_other_train.tab.xml.clean";

        List<Triple<String,List<String>,List<String>>> allQuestions = new ArrayList<Triple<String, List<String>, List<String>>>();

        allQuestions.addAll(readQuestionTitles(trainPath1));
        allQuestions.addAll(readQuestionTitles(trainPath2));
        System.out.println("Number of questions " + allQuestions.size());

        String technotesPath1 = "/5mb/e/qaRanker01/competition6/tok/further/technotes.xml.clean";
        Map<String, String> id_title_map1 = readTechnotesTitles(technotesPath1);
        String technotesPath2 = "/5mb/e/qaRanker01/competition6/tok/further/missing.apar.train.xml.clean";
        Map<String, String> id_title_map2 = readTechnotesTitles(technotesPath2);
        String technotesPath3 = "/5mb/e/qaRanker01/competition6/tok/further/missing.apar.validation.xml.clean";
        Map<String, String> id_title_map3 = readTechnotesTitles(technotesPath3);
        id_title_map1.putAll(id_title_map2);
        id_title_map1.putAll(id_title_map3);
        System.out.println("Number of answers is " + id_title_map1.keySet().size());

        //// step 2 build parallel sentences using answers ////
        String srcPath = "/5mb/e/qaRanker01/competition6/tok/further/crop/new.title.src";
        String tgtPath = "/5mb/e/qaRanker01/competition6/tok/further/crop/new.title.tgt";
        BufferedWriter srcOutFile = IOUtils.build_UTF8_OutputStream(srcPath);
        BufferedWriter tgtOutFile = IOUtils.build_UTF8_OutputStream(tgtPath);

        Map<String, String> qid_title_map = new TreeMap<String, String>();
        Map<String, Set<String>> aid_qids_map = new TreeMap<String, Set<String>>();
        for(Triple<String,List<String>,List<String>> question:allQuestions){
            String qid = question.getFirst();

            List<String> title_texts = question.getSecond();
            if(title_texts==null) continue;

            String title = String.join(" ", title_texts);
            if(title.isEmpty()) continue;

            qid_title_map.put(qid, title);
            List<String> aids = question.getThird();
            List<String> keptAids = new ArrayList<String>(aids.size());

            for(String aid:aids){
                if(!id_title_map1.containsKey(aid)) continue;

                String aTitle = id_title_map1.get(aid);
                srcOutFile.write(title + "\n");
                tgtOutFile.write(aTitle + "\n");

                keptAids.add(aid);

                Set<String> qid_list = null;
                if(aid_qids_map.containsKey(aid))
                    qid_list = aid_qids_map.get(aid);
                else
                    qid_list = new TreeSet<String>();

                qid_list.add(qid);
                aid_qids_map.put(aid, qid_list);
            }

            if(keptAids.size()>1){
                for(int i=0;i<keptAids.size();i++){
                    String aid1 = keptAids.get(i);
                    for(int j=i+1;j<keptAids.size();j++){
                        String aid2 = keptAids.get(j);

                        srcOutFile.write(id_title_map1.get(aid1) + "\n");
                        tgtOutFile.write(id_title_map1.get(aid2) + "\n");
                    }
                }
            }
        }

        for(String aid:aid_qids_map.keySet()){
            Set<String> qids = aid_qids_map.get(aid);
            List<String> qid_list = new ArrayList<String>();
            qid_list.addAll(qids);

            if(qid_list.size()<=1) continue;
            for(int i=0;i<qid_list.size();i++){
                String qid1 = qid_list.get(i);
                for(int j=i+1;j<qid_list.size();j++){
                    String qid2 = qid_list.get(j);

                    srcOutFile.write(qid_title_map.get(qid1) + "\n");
                    tgtOutFile.write(qid_title_map.get(qid2) + "\n");
                }
            }
        }

        srcOutFile.close();
        tgtOutFile.close();
    }

    public static void generate_validataion_title_parallel() throws Exception{
        //// step 1 get all questions ////
        String validationPath = "/5mb/e/qaRanker01/competition6/tok/further/w4s_6.3_validation.tab.xml.clean";

        List<Triple<String,List<String>,List<String>>> allQuestions = new ArrayList<Triple<String, List<String>, List<String>>>();

        allQuestions.addAll(readQuestionTitles(validationPath));
        System.out.println("Number of questions " + allQuestions.size());

        String technotesPath1 = "/5mb/e/qaRanker01/competition6/tok/further/technotes.xml.clean";
        Map<String, String> id_title_map1 = readTechnotesTitles(technotesPath1);
        String technotesPath2 = "/5mb/e/qaRanker01/competition6/tok/further/missing.apar.train.xml.clean";
        Map<String, String> id_title_map2 = readTechnotesTitles(technotesPath2);
        String technotesPath3 = "/5mb/e/qaRanker01/competition6/tok/further/missing.apar.validation.xml.clean";
        Map<String, String> id_title_map3 = readTechnotesTitles(technotesPath3);
        id_title_map1.putAll(id_title_map2);
        id_title_map1.putAll(id_title_map3);
        System.out.println("Number of answers is " + id_title_map1.keySet().size());

        //// step 2 build parallel sentences using answers ////
        String srcPath = "/5mb/e/qaRanker01/competition6/tok/further/crop/validation.title.src";
        String tgtPath = "/5mb/e/qaRanker01/competition6/tok/further/crop/validation.title.tgt";
        BufferedWriter srcOutFile = IOUtils.build_UTF8_OutputStream(srcPath);
        BufferedWriter tgtOutFile = IOUtils.build_UTF8_OutputStream(tgtPath);

        for(Triple<String,List<String>,List<String>> question:allQuestions){
            String qid = question.getFirst();

            List<String> title_texts = question.getSecond();
            if(title_texts==null) continue;

            String title = String.join(" ", title_texts);
            if(title.isEmpty()) continue;

            List<String> aids = question.getThird();
            List<String> keptAids = new ArrayList<String>(aids.size());

            for(String aid:aids){
                if(!id_title_map1.containsKey(aid)) continue;

                String aTitle = id_title_map1.get(aid);
                srcOutFile.write(title + "\n");
                tgtOutFile.write(aTitle + "\n");

                keptAids.add(aid);
            }
        }

        srcOutFile.close();
        tgtOutFile.close();
    }

    public static void main(String[] args) throws Exception{
        generate_title_parallel();
        System.out.println("DONE!");
    }
}
