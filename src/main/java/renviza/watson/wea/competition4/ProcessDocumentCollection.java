/*
 * Turns directories of XML documents into one tab-separated file per collection, one line per .xml
 * file. readEachFile pulls the pauTid value, title and body text from a document, and
 * extractDocumentCollection writes them. Parsing is line-based, so each tag must start its own
 * line to be seen.
 */
package renviza.watson.wea.competition4;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;

import renviza.datastructure.Triple;
import renviza.util.IOUtils;

public class ProcessDocumentCollection {

   /**
    * The file path is inDirPath plus the name by plain concatenation, so inDirPath must end with a
    * separator, as main's paths do; names not ending in .xml are skipped.
    */
   public static void extractDocumentCollection(String inDirPath,
                                                String outPath) throws IOException {
      File inDir = new File(inDirPath);
      String[] filenames = inDir.list();
      BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outPath);
      try {
      for (int i = 0; i < filenames.length; i++) {
         String filename = filenames[i];
         if (filename.endsWith(".xml")) {
            Triple<String, String, String> result = readEachFile(inDirPath
                  + filename);
            outFile.write(result.getFirst() + "\t" + result.getSecond() + "\t"
                  + result.getThird() + "\n");
         }
      }
      } finally {
         outFile.close();
      }
   }

   /**
    * A tag line's value is the text between its first '>' and its last '<': "<title>Car
    * Claims</title>" gives "Car Claims". A repeated tag overwrites the earlier value and a missing
    * one leaves an empty string.
    */
   public static Triple<String, String, String> readEachFile(String inpath)
         throws IOException {
      BufferedReader inFile = IOUtils.build_UTF8_InputStream(inpath);
      String PAUTID = "";
      String title = "";
      String passage = "";
      String line = "";
      boolean isStartText = false;
      try {
      while ((line = inFile.readLine()) != null) {
         if (line.startsWith("<meta:key:pauTid>")) {
            int position = line.indexOf(">");
            int position2 = line.lastIndexOf("<");
            PAUTID = line.substring(position + 1, position2);
         } else if (line.startsWith("<title>")) {
            int position = line.indexOf(">");
            int position2 = line.lastIndexOf("<");
            title = line.substring(position + 1, position2);
         } else if (line.startsWith("<text>")) {
            isStartText = true;
         } else if (line.startsWith("</text>")) {
            isStartText = false;
         } else {
            if (isStartText) {
               passage += " " + line.trim();
            }
         }
      }
      } finally {
         inFile.close();
      }
      return (new Triple<String, String, String>(PAUTID, title.trim(), passage.trim()));
   }

   public static void main(String[] args) throws IOException {
      String allStateInputDir = "/nls/p/1193/ws/ws/watson/wea_data/competition4/original/AllState/";
      String allStateOutPath = "/nls/p/1193/ws/ws/watson/wea_data/competition4/processed/AllState.PAUs";
      extractDocumentCollection(allStateInputDir, allStateOutPath);

      String USAAInputDir = "/nls/p/1193/ws/ws/watson/wea_data/competition4/original/USAA/";
      String USAAOutPath = "/nls/p/1193/ws/ws/watson/wea_data/competition4/processed/USAA.PAUs";
      extractDocumentCollection(USAAInputDir, USAAOutPath);

      String JewelInputDir = "/nls/p/1193/ws/ws/watson/wea_data/competition4/original/Jewel/";
      String JewelOutPath = "/nls/p/1193/ws/ws/watson/wea_data/competition4/processed/Jewel.PAUs";
      extractDocumentCollection(JewelInputDir, JewelOutPath);

      System.out.println("DONE!");
   }

}
