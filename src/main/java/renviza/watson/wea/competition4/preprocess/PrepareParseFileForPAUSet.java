/*
 * Builds one PAUSet XML file from a directory of per-document XML files. extractDocumentCollection
 * hands each ".xml" file to readEachFile and writes the returned id, title and text as a PAU
 * element, first passing title and text through a term substitution map when one is given.
 * readEachFile scans line by line and only recognizes tags at the very start of a line, so the
 * inputs must keep each marker at column zero. main converts three collections, and only the
 * second uses a substitution map.
 */
package renviza.watson.wea.competition4.preprocess;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.util.Map;

import renviza.datastructure.Triple;
import renviza.util.IOUtils;

public class PrepareParseFileForPAUSet {
    
    /**
     * Passes a null map, so titles and contents are written exactly as read.
     */
    public static void extractDocumentCollection(final String inDirPath, final String outPath) throws IOException{
        extractDocumentCollection(inDirPath, outPath, null);
    }

    public static void extractDocumentCollection(final String inDirPath, final String outPath, final Map<String, String> term_substitution_map) throws IOException{
        File inDir = new File(inDirPath);
        // Files are processed in the order File.list returns them, which is not guaranteed to be
        // sorted, so the order of PAU elements can differ between file systems.
        String[] filenames = inDir.list();
        BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outPath);
        try{
        outFile.write("<PAUSet>\n"); // output file tag
        for(int i = 0; i < filenames.length; i++){
            String filename = filenames[i];
            if(!filename.endsWith(".xml")){
                continue;
            }
            System.out.println(filename);
            // The path is built by plain concatenation, so inDirPath must end with a separator:
            // "data/" plus "a.xml" gives "data/a.xml", while "data" would give "dataa.xml".
            Triple<String,String,String> result = readEachFile(inDirPath + filename);
            outFile.write("<PAU id=\"" + result.getFirst() + "\">\n"); // PAU:id tag
            // output title
            outFile.write("<PAUTitle>\n");
            String PAUTitle = result.getSecond();
            // A null map, as passed by the two-argument overload, skips substitution; the same
            // check guards the content below, so title and content are treated alike.
            if(term_substitution_map != null){
                PAUTitle = USAATerminologyDictionary.substitute(PAUTitle, term_substitution_map);
            }
            outFile.write(PAUTitle + "\n");
            outFile.write("</PAUTitle>\n");
            // output content
            outFile.write("<PAUContent>\n");
            String PAUContent = result.getThird();
            if(term_substitution_map != null){
                PAUContent = USAATerminologyDictionary.substitute(PAUContent, term_substitution_map);
            }

            outFile.write(PAUContent + "\n");
            outFile.write("</PAUContent>\n");
            outFile.write("</PAU>\n"); // PAU:id tag
        }
        outFile.write("</PAUSet>\n"); // output file tag
        }
        finally{
            outFile.close();
        }
    }
    /**
     * Returns the pauTid value, the title and the text body; any part missing from the file comes
     * back as an empty string, and the title and body are trimmed.
     */
    public static Triple<String,String,String> readEachFile(final String inpath) throws IOException{
        BufferedReader inFile = IOUtils.build_UTF8_InputStream(inpath);
        String PAUTID = "";
        String title = "";
        String passage = "";
        String line = "";
        boolean isStartText = false;
        try{
        while((line = inFile.readLine()) != null){
            if(line.startsWith("<meta:key:pauTid>")){
                // Takes everything between the first '>' and the last '<', so
                // "<meta:key:pauTid>42</meta:key:pauTid>" yields "42".
                int position = line.indexOf(">");
                int position2 = line.lastIndexOf("<");
                PAUTID = line.substring(position + 1, position2);
            }
            else if(line.startsWith("<title>")){
                // a title may span several lines
                while(!line.trim().endsWith("</title>")){
                    String nextLine = inFile.readLine();
                    if(nextLine == null){
                        throw new IOException("Unterminated <title> in " + inpath);
                    }
                    line = line + " " + nextLine;
                }
                int position = line.indexOf(">");
                int position2 = line.lastIndexOf("<");
                title = line.substring(position + 1, position2);
            }
            else if(line.startsWith("<text>")){
                // The marker lines add nothing themselves; only the lines strictly between them
                // are collected.
                isStartText = true;
            }
            else if(line.startsWith("</text>")){
                isStartText = false;
            }
            else if(isStartText){
                // Lines are trimmed and joined with newlines; blank lines before the first
                // non-blank one leave the passage empty and are dropped, while later blank lines
                // remain as empty lines.
                if(passage.isEmpty()){
                    passage = line.trim();
                }
                else{
                    passage = passage + "\n" + line.trim();
                }
            }
        }
        }
        finally{
            inFile.close();
        }
        return new Triple<String, String, String>(PAUTID, title.trim(), passage.trim());
    }

    public static void main(String[] args) throws IOException {
        // generate PAUSet for AllState 
        String allStateInputDir = "/nls/p/1193/ws/ws/watson/wea_data/competition4/original/AllState/";
        String allStateOutPath = "/5mb/d/bolt-zh/wsuser/1193/ws/watson/wea_data/competition4/preprocessed/AllState.PAUs";
        extractDocumentCollection(allStateInputDir, allStateOutPath);
        // generate PAUSet for USAA
        String termInpath = "/5mb/d/bolt-zh/wsuser/1193/ws/watson/wea_data/competition4/original/wea_usaa_domainterms.xml";
        Map<String, String> term_substitution_map = USAATerminologyDictionary.readTerminology(termInpath);
        String USAAInputDir = "/nls/p/1193/ws/ws/watson/wea_data/competition4/original/USAA/";
        String USAAOutPath = "/5mb/d/bolt-zh/wsuser/1193/ws/watson/wea_data/competition4/preprocessed/USAA.PAUs";
        extractDocumentCollection(USAAInputDir, USAAOutPath, term_substitution_map);        
        // generate PAUSet for Jewel
        String JewelInputDir = "/nls/p/1193/ws/ws/watson/wea_data/competition4/original/Jewel/";
        String JewelOutPath = "/5mb/d/bolt-zh/wsuser/1193/ws/watson/wea_data/competition4/preprocessed/Jewel.PAUs";
        extractDocumentCollection(JewelInputDir, JewelOutPath);
        System.out.println("DONE!");
    }

}
