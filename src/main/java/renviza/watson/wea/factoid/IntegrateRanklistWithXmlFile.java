/*
 * Merges per-question passage rankings into a line-based question XML file by copying lines and
 * adding a PASSAGES block of tab-separated candidates at each question's closing tag. The ranklist
 * readers turn blank-line-separated blocks into maps keyed by question id. The XML passes take the
 * current id from the line after each QNUM tag, so that tag must come before the closing tag it
 * applies to. Each candidate id is split on hyphens into a document id and six integer offsets,
 * which are written out with the score. main picks a pass by mode, and other methods split a
 * merged file by id lists or add SIRE annotation lines after ATP sections.
 */
package renviza.watson.wea.factoid;

import org.kohsuke.args4j.CmdLineException;
import org.kohsuke.args4j.CmdLineParser;
import org.kohsuke.args4j.Option;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import renviza.datastructure.Pair;
import renviza.util.IOUtils;

/**
 * Instances only hold the parsed command-line options, and all work is done in static methods.
 */
public class IntegrateRanklistWithXmlFile {

    /**
     * Reads blocks made of a header line, whose second tab field is the question id, then one line
     * per candidate up to an empty line. The candidate id is the fifth tab field and the score is
     * the last field. The empty line after the last block may be left out. Keys
     * come out sorted, and a repeated id keeps only its last block.
     */
    public static Map<String, List<Pair<String, Double>>> readRankList(String inpath) throws IOException {
        BufferedReader inFile = IOUtils.build_UTF8_InputStream(inpath);

        Map<String, List<Pair<String, Double>>> QID_Candidate_Map = new TreeMap<>();

        String line = "";

        while ((line = inFile.readLine()) != null) {
            // A header line with no tab throws here, and so would a second empty line between
            // blocks, because it would be read as a header.
            String id = line.split("\t")[1];

            List<Pair<String, Double>> candidates = new ArrayList<Pair<String, Double>>();

            // The inner loop stops at an empty line or at end of input, and the outer loop then
            // reads the next header.
            while ((line = inFile.readLine()) != null && line.isEmpty() == false) {
                String[] items = line.split("\t");
                String aid = items[4];
                // The score is taken from the last field, so candidate lines may differ in length
                // as long as they have at least five fields.
                double similarity = Double.valueOf(items[items.length - 1]);
                candidates.add(new Pair<String, Double>(aid, similarity));
            }

            QID_Candidate_Map.put(id, candidates);
        }

        inFile.close();

        return QID_Candidate_Map;
    }

    /**
     * Merges every ranklist, then buffers each question block from its opening to its closing tag,
     * so a question with no candidates is dropped from the output entirely instead of being
     * written without passages.
     */
    public static void integrate(String ranklistPath, String xmlPath, String outPath) throws IOException {
        // A value such as "a.tsv:b.tsv" yields two files, and a path with no colon yields one.
        String[] paths = ranklistPath.split(":");

        Map<String, List<Pair<String, Double>>> QID_Candidate_Map = null;
        for (String path : paths) {
            Map<String, List<Pair<String, Double>>> cur_map = readRankList(path);

            if (QID_Candidate_Map != null) {
                for (String key : cur_map.keySet()) {
                    // put replaces rather than appends, so a later file's list for an id wholly
                    // overrides an earlier file's list.
                    QID_Candidate_Map.put(key, cur_map.get(key));
                }
            } else {
                // The first file's map becomes the accumulator that later files are merged into.
                QID_Candidate_Map = cur_map;
            }
        }

        BufferedReader inFile = IOUtils.build_UTF8_InputStream(xmlPath);
        BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outPath);

        // read
        String line = "";
        // curQID carries over between blocks, so a block without a QNUM tag is matched under the
        // previous block's id.
        String curQID = null;
        while ((line = inFile.readLine()) != null) {
            if (line.equals("<Q>")) {
                String outString = line;
                while ((line = inFile.readLine()) != null && !line.equals("</Q>")) {
                    if (line.equals("<QNUM>")) {
                        outString += "\n" + line;
                        line = inFile.readLine();
                        // If the QNUM tag is the last line, readLine returns null and trim throws.
                        // The id line itself is still copied by the append below.
                        curQID = line.trim();
                    }
                    outString += "\n" + line;
                }

                // A block cut off by end of input fails this check and is neither written nor
                // reported.
                if ("</Q>".equals(line)) {
                    // have recognized the line "</Q>"
                    List<Pair<String, Double>> candidates = QID_Candidate_Map.get(curQID);

                    if (candidates != null && candidates.isEmpty() == false) {
                        outString += "\n" + "<PASSAGES>";
                        for (Pair<String, Double> candidate : candidates) {
                            String passageID = candidate.getFirst();
                            double similarity = candidate.getSecond();

                            // An id such as "D1-x-10-20-3-4-0-5" gives document "D1", skips "x",
                            // and gives offsets 10, 20, 3, 4, 0 and 5. A document id that contains
                            // hyphens would shift every field.
                            String[] items = passageID.split("-");

                            String docID = items[0];
                            int start = Integer.valueOf(items[2]);
                            int end = Integer.valueOf(items[3]);
                            int sentStart = Integer.valueOf(items[4]);
                            int sentEnd = Integer.valueOf(items[5]);
                            int startOffsetWithinSentence = Integer.valueOf(items[6]);
                            int endOffsetWithinSentence = Integer.valueOf(items[7]);

                            // The score is written with Double's string form, so a value of 0.5 is
                            // written as "0.5".
                            outString += "\n" + docID + "\t" + similarity + "\t" + start + "\t" + end + "\t"
                                    + sentStart + "\t" + sentEnd + "\t" + startOffsetWithinSentence + "\t"
                                    + endOffsetWithinSentence;

                        }
                        outString += "\n" + "</PASSAGES>";
                        // The closing tag is added here because the inner loop consumed it without
                        // appending it.
                        outString += "\n" + "</Q>";
                        
                        outFile.write(outString + "\n");
                    } else {
                        System.err.println(curQID + " has no passages.");
                    }
                }
            } else {
                // Lines outside question blocks are copied unchanged.
                outFile.write(line + "\n");
            }
        }

        outFile.close();
        inFile.close();

    }

    /**
     * Writes lines as they are read instead of buffering blocks. A question with no candidates is
     * therefore kept, only without a PASSAGES block, which otherwise is written just before the
     * echoed closing tag.
     */
    public static void integrate_bak(String ranklistPath, String xmlPath, String outPath) throws IOException {
        String[] paths = ranklistPath.split(":");

        Map<String, List<Pair<String, Double>>> QID_Candidate_Map = null;
        for (String path : paths) {
            Map<String, List<Pair<String, Double>>> cur_map = readRankList(path);

            if (QID_Candidate_Map != null) {
                for (String key : cur_map.keySet()) {
                    QID_Candidate_Map.put(key, cur_map.get(key));
                }
            } else {
                QID_Candidate_Map = cur_map;
            }
        }

        BufferedReader inFile = IOUtils.build_UTF8_InputStream(xmlPath);
        BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outPath);

        // read
        String line = "";
        String curQID = null;
        while ((line = inFile.readLine()) != null) {

            if (line.equals("<QNUM>")) {
                outFile.write(line + "\n");
                line = inFile.readLine();
                curQID = line.trim();
            } else if (line.equals("</Q>")) {
                List<Pair<String, Double>> candidates = QID_Candidate_Map.get(curQID);

                if (candidates != null && candidates.isEmpty() == false) {
                    outFile.write("<PASSAGES>\n");
                    for (Pair<String, Double> candidate : candidates) {
                        String passageID = candidate.getFirst();
                        double similarity = candidate.getSecond();

                        String[] items = passageID.split("-");

                        String docID = items[0];
                        int start = Integer.valueOf(items[2]);
                        int end = Integer.valueOf(items[3]);
                        int sentStart = Integer.valueOf(items[4]);
                        int sentEnd = Integer.valueOf(items[5]);
                        int startOffsetWithinSentence = Integer.valueOf(items[6]);
                        int endOffsetWithinSentence = Integer.valueOf(items[7]);

                        outFile.write(docID + "\t" + similarity + "\t" + start + "\t" + end + "\t" + sentStart + "\t"
                                + sentEnd + "\t" + startOffsetWithinSentence + "\t" + endOffsetWithinSentence + "\n");
                    }
                    outFile.write("</PASSAGES>\n");
                } else {
                    System.err.println(curQID + " has no passages.");
                }
            }

            // Every branch ends by echoing the current line. After a QNUM tag this is the id line,
            // because the line was reassigned above.
            outFile.write(line + "\n");
        }

        outFile.close();
        inFile.close();

    }
    
    
    /**
     * Ranklist blocks here start with a header that is the whole question id, followed by
     * polarity, passage id and score lines. At most numPassage candidates are written, in file
     * order, and a PASSAGES block is always written, even when it is empty.
     */
    public static void integrate_from_ranked_passage_list(String ranklistPath, String xmlPath, String outPath, int numPassage) throws IOException {
        Map<String, List<String>> qid_passage_map = new TreeMap<String, List<String>>();
        
        
        BufferedReader ranklistFile = IOUtils.build_UTF8_InputStream(ranklistPath);
        String line = "";
        while ((line = ranklistFile.readLine()) != null) {
            String qid = line;
            List<String> passages = new ArrayList<String>();
            // Each raw line is kept as it is and split only when it is written.
            while ((line = ranklistFile.readLine()) != null && line.isEmpty() == false) {
                passages.add(line);
            }
            qid_passage_map.put(qid, passages);
        }
        ranklistFile.close();
        
        BufferedReader inFile = IOUtils.build_UTF8_InputStream(xmlPath);
        BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outPath);

        // read
        line = "";
        String curQID = null;
        while ((line = inFile.readLine()) != null) {

            if (line.equals("<QNUM>")) {
                outFile.write(line + "\n");
                line = inFile.readLine();
                curQID = line.trim();
            } else if (line.equals("</Q>")) {
                List<String> candidates = qid_passage_map.get(curQID);

                outFile.write("<PASSAGES>\n");
                if (candidates != null && candidates.isEmpty() == false) {
                    // A value of zero gives an empty block, and the default of Integer.MAX_VALUE
                    // writes every candidate.
                    for (int i = 0; i < candidates.size() && i < numPassage; ++i) {
                        String candidate = candidates.get(i);
                        
                        String[] tmp = candidate.split("\t");
                        String polarity = tmp[0];
                        String passageID= tmp[1];
                        // The score is copied as its original text, unlike integrate, which
                        // reformats the parsed double.
                        String similarity = tmp[2];
                        
                        String[] items = passageID.split("-");

                        String docID = items[0];
                        int start = Integer.valueOf(items[2]);
                        int end = Integer.valueOf(items[3]);
                        int sentStart = Integer.valueOf(items[4]);
                        int sentEnd = Integer.valueOf(items[5]);
                        int startOffsetWithinSentence = Integer.valueOf(items[6]);
                        int endOffsetWithinSentence = Integer.valueOf(items[7]);

                        outFile.write(docID + "\t" + similarity + "\t" + start + "\t" + end + "\t" + sentStart + "\t"
                                + sentEnd + "\t" + startOffsetWithinSentence + "\t" + endOffsetWithinSentence + "\n");
                    }
                } else {
                    System.err.println(curQID + " has no passages.");
                }
                outFile.write("</PASSAGES>\n");
            }
            outFile.write(line + "\n");
        }

        outFile.close();
        inFile.close();
    }

    /**
     * Runs integrate on fixed ranklist, input and output paths.
     */
    public static void insertPassagesIntoXML2() throws IOException {
        String rankListDir = "/nls/p/1172/ws2/qa/search/passages/natural_order_top_1000/NNRanker/";
        String xmlDir = "/nls/p/1172/ws2/qa/questions/comp7b/";

        String ranklistPath = rankListDir + "comp7.0.public.1000.passages.tsv";
        String xmlPath = xmlDir + "/comp7.0.public.tab.xml.tok_parse_dep.clean";

        String outPath = xmlDir + "/comp7.0.public.tab.xml.tok_parse_dep.clean.with_ranked_passages";

        // The output path is printed before the merge starts.
        System.out.println(outPath);
        integrate(ranklistPath, xmlPath, outPath);

        integrate(ranklistPath, xmlPath, outPath);
    }

    /**
     * Runs integrate once for each named dataset, building all three paths from the dataset name.
     */
    public static void insertPassagesIntoXML() throws IOException {

        String rankListDir = "/5mb/d/watson3/ws/ws1172/qa/search/passages/natural_order_top_1000/";
        String xmlDir = "/nls/p/1172/ws2/qa/questions/comp7b/";

        String[] dataSets = { "validation", "public" };

        for (String datasetType : dataSets) {
            String ranklistPath = rankListDir + "/comp7.0." + datasetType + ".1000.passages";

            String xmlPath = xmlDir + "/comp7.0." + datasetType + ".tab.xml.tok_parse_dep.clean";

            String outPath = xmlDir + "/comp7.0." + datasetType + ".tab.xml.tok_parse_dep.clean.with_1000_passages";

            System.out.println(outPath);
            integrate(ranklistPath, xmlPath, outPath);
        }
    }

    /**
     * Sends each question block of a merged file to a dev or test output according to which id
     * list holds its QNUM id, and wraps each output in its own root tags.
     */
    public static void splitIntoTestAndDev() throws IOException {
        String xmlPath =
                "/nls/p/1172/ws2/qa/questions/comp7b/comp7.0.validation.tab.xml.tok_parse_dep.clean.with_ranked_passages";
        String devIDPath =
                "/nls/p/1172/ws2/qa/search/comp7.0.dev.ids";
        String testIDPath =
                "/nls/p/1172/ws2/qa/search/comp7.0.test.ids";
        String devOutPath = "/nls/p/1172/ws2/qa/questions/comp7b/comp7.0.dev.tab.xml.tok_parse_dep.clean.with_ranked_passages";
        String testOutPath = "/nls/p/1172/ws2/qa/questions/comp7b/comp7.0.test.tab.xml.tok_parse_dep.clean.with_ranked_passages";

        // List.contains scans linearly, so each block costs one pass over each id list.
        List<String> devIDs = IOUtils.readLines(devIDPath); 
        List<String> testIDs = IOUtils.readLines(testIDPath); 
        
        BufferedReader inFile = IOUtils.build_UTF8_InputStream(xmlPath);
        BufferedWriter devOutFile = IOUtils.build_UTF8_OutputStream(devOutPath);
        BufferedWriter testOutFile = IOUtils.build_UTF8_OutputStream(testOutPath);

        // The root tags open in this order and close in reverse order at the end.
        devOutFile.write("<QDOC>\n");
        devOutFile.write("<QDOCS>\n");
        testOutFile.write("<QDOC>\n");
        testOutFile.write("<QDOCS>\n");

        String line = "";
        while ((line = inFile.readLine()) != null) {

            // The id is reset for each block so that an id from the previous block never carries
            // over.
            String curQID = null;
            List<String> allLines = new ArrayList<String>();
            
            // Only lines starting with the opening tag begin a block, so the input's own root tags
            // and any stray lines are dropped.
            if(line.startsWith("<Q>") == false) {
                continue;
            }
            
            allLines.add(line);
            
            while ((line = inFile.readLine()) != null && !line.equals("</Q>")) {
                allLines.add(line);
                if (line.equals("<QNUM>")) {
                    line = inFile.readLine();
                    allLines.add(line);
                    curQID = line.trim();
                }
            }

            // A final block cut off by end of input is discarded.
            if (line == null)
                break;
            allLines.add(line); //"</Q>"
            
            // write to according out file
            
            BufferedWriter outFile = null;
            // Dev is checked first, so an id listed in both files goes to dev.
            if(devIDs.contains(curQID)) {
                outFile = devOutFile;
            }
            else if(testIDs.contains(curQID)) {
                outFile = testOutFile;
            }
            else {
                System.err.println(curQID + " is in neither the dev nor the test ids.");
                continue;
            }
            
            for(String curLine : allLines) {
                outFile.write(curLine + "\n");
            }
        }

        devOutFile.write("</QDOCS>\n");
        devOutFile.write("</QDOC>\n");
        testOutFile.write("</QDOCS>\n");
        testOutFile.write("</QDOC>\n");
        
        devOutFile.close();
        testOutFile.close();
        inFile.close();
    }

    /**
     * extract the annotations of one sire annotation file
     */

    public static List<String> readSIREAnnotations(String inpath) throws IOException {
        // Collects every line strictly between a line starting with "</DOCID>" and the next line
        // starting with "</DOC>", over all such sections in the file.
        List<String> lines = new ArrayList<String>();

        BufferedReader inFile = IOUtils.build_UTF8_InputStream(inpath);
        String line = "";

        while ((line = inFile.readLine()) != null) {
            if (line.startsWith("</DOCID>")) {
                // "</DOCID>" does not start with "</DOC>" because its sixth character differs, so
                // only a real closing DOC line ends the loop. If end of input comes first,
                // readLine returns null and this throws.
                while (!(line = inFile.readLine()).startsWith("</DOC>")) {
                    lines.add(line);
                }
            }
        }

        inFile.close();
        return lines;
    }

    /**
     * After each ATP closing line, appends the annotations of the current question. It finds them
     * through a map from id to file that it builds from the list file, and it rereads that file
     * for every ATP section.
     */
    public static void integrate_SIRE_Annotations_into_XML(String inXmlPath, String outXMLPath, String SIREFOF)
            throws IOException {

        // QID -> Path
        List<String> filepaths = IOUtils.readFOFFile(SIREFOF);
        Map<String, String> QID_Path_Map = new TreeMap<String, String>();
        for (String filepath : filepaths) {
            // The id is the file name up to its first dot, so "/x/Q12.ent.xml" maps to "Q12". A
            // later path with the same id overrides an earlier one.
            String filename = filepath.substring(filepath.lastIndexOf("/") + 1);
            // A file name with no dot gives an index of -1, and substring throws.
            String curQID = filename.substring(0, filename.indexOf("."));
            QID_Path_Map.put(curQID, filepath);
        }
        
        BufferedReader inFile = IOUtils.build_UTF8_InputStream(inXmlPath);
        BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outXMLPath);

        // read
        String line = "";
        String curQID = null;

        while ((line = inFile.readLine()) != null) {
            if (line.equals("<QNUM>")) {
                outFile.write(line + "\n");

                line = inFile.readLine();
                curQID = line.trim();

                outFile.write(line + "\n");

            } else if(line.equals("</ATP>")) {
                outFile.write(line + "\n");                 
                
                // Questions whose id has no file get no annotations, and their lines are copied as
                // usual.
                if(QID_Path_Map.containsKey(curQID)) {
                    List<String> SIREAnnotations = readSIREAnnotations(QID_Path_Map.get(curQID));
                    for(String curAnnotation: SIREAnnotations) {
                        outFile.write(curAnnotation + "\n");
                    }
                }
            } else {
                outFile.write(line + "\n");
            }
        }

        outFile.close();
        inFile.close();
    }

    /**
     * Runs the SIRE merge on fixed question, output and list-file paths.
     */
    public static void main1(String[] args) throws IOException {
        String inXmlPath =
                "/5mb/d/watson3/ws/ws1172/qa/search/testcorpus/question/" +
                        "ar.dev.tab.xml.tok_parse_dep.clean.atp";

        String outXMLPath = "/5mb/d/watson3/ws/ws1172/qa/search/testcorpus/question/" +
                "ar.dev.tab.xml.tok_parse_dep.clean.atp.tmp";

        String SIREFOF = "/5mb/d/watson3/ws/ws1172/qa/search/testcorpus/question/ent.fof";
        
        integrate_SIRE_Annotations_into_XML(inXmlPath, outXMLPath, SIREFOF);

        System.out.println("DONE!");

    }

    /**
     * In addSIRE mode this option carries the path of the list file instead of a ranklist.
     */
    @Option(name = "-ranklist", usage = ".", required = true)
    String ranklistPath = null;

    @Option(name = "-xml", usage = ".", required = true)
    String xmlPath = null;

    @Option(name = "-out", usage = ".", required = true)
    String outPath = null;

    @Option(name = "-mode", usage = ".")
    String mode = "mode1";

    
    /**
     * Only the ranked-passage-list mode reads this option, and the default means no limit.
     */
    @Option(name = "-numPassage", usage = ".")
    int numPassage = Integer.MAX_VALUE;

    public static void main(String[] args) throws IOException {
        IntegrateRanklistWithXmlFile cmdOptions = new IntegrateRanklistWithXmlFile();

        CmdLineParser cmdParser = new CmdLineParser(cmdOptions);
        // On a parse error the stack trace and usage are printed, and the process exits with
        // status -1.
        try {
            cmdParser.parseArgument(args);
        } catch (CmdLineException e) {
            // if there's a problem in the command line,
            // you'll get this exception. this will report
            // an error message.
            e.printStackTrace();
            System.out.println("---------------Integrate Ranklist With Xml File ---------------");
            System.out.println("Usages:");
            cmdParser.printUsage(System.out);
            System.out.println("----------------------------------------------------------------------");
            System.exit(-1);
        }

        // "mode1" is the default, and any mode string other than the two named ones runs the
        // ranked-passage-list pass.
        if (cmdOptions.mode.equals("mode1")) {
            integrate(cmdOptions.ranklistPath, cmdOptions.xmlPath, cmdOptions.outPath);
        }
        else if(cmdOptions.mode.equals("addSIRE")) {
            String fofPath = cmdOptions.ranklistPath;
            integrate_SIRE_Annotations_into_XML(cmdOptions.xmlPath, cmdOptions.outPath, fofPath);
        }
        else {
            integrate_from_ranked_passage_list(cmdOptions.ranklistPath, cmdOptions.xmlPath, cmdOptions.outPath, cmdOptions.numPassage);
        }

        System.out.println("DONE!");

    }

}
