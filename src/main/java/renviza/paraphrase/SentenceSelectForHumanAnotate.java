/*
 * Reads an alignment file made of bead blocks and keeps the blocks whose source and target lengths
 * are both under 30. Each kept block is scored by how many source tokens are missing from its
 * target line, and up to num blocks are written to a new file with their ids renumbered from 1.
 * select does the reading, filtering and writing, and difference supplies the score. main fills
 * the three option fields from the command line and then calls select.
 */
package renviza.paraphrase;

import org.kohsuke.args4j.CmdLineException;
import org.kohsuke.args4j.CmdLineParser;
import org.kohsuke.args4j.Option;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import renviza.datastructure.SortAlgorithm;
import renviza.util.IOUtils;

/**
 * 
 * choose some sentences for human annotation
 * 
 */
public class SentenceSelectForHumanAnotate
{
      public static void select(String inpath, String outpath, int num) throws IOException
      {
            List<String> sentences = new ArrayList<String>();
            List<Double> differences = new ArrayList<Double>();
            
            BufferedReader inFile = IOUtils.build_UTF8_InputStream(inpath);
            String line = "";
            String srcLine = "";
            String tgtLine = "";
            String sentence = "";
            int srcLength, tgtLength;
            srcLength = tgtLength = 0;
            // Every line read, including the two text lines after a header, is appended to the
            // current block until </bead> closes it, so a block also carries any lines between the
            // previous </bead> and its header.
            while ((line = inFile.readLine()) != null)
            {
                  sentence += line + "\n";
                  if(line.startsWith("<bead "))
                  {
                        int position1 = line.indexOf("src_length=");
                        int position2 = line.indexOf("tgt_length=");
                        // For a header like <bead id=3 src_length=12 tgt_length=10>, the
                        // substrings are "12 " and "10", each trimmed before parsing. A header
                        // missing either attribute or the closing > makes the substring or the
                        // parse throw.
                        srcLength = Integer.valueOf(line.substring(position1 + "src_length=".length(), position2).trim());
                        tgtLength = Integer.valueOf(line.substring(position2 + "tgt_length=".length(), line.lastIndexOf(">")).trim());
                        // The two lines right after the header are taken as the source and target
                        // text used for scoring.
                        srcLine = inFile.readLine();
                        sentence += srcLine + "\n";
                        tgtLine = inFile.readLine();
                        sentence += tgtLine + "\n";
                  }
                  else if(line.equals("</bead>"))
                  {
                        // Lengths come from the latest header read. A block at or above 30 on
                        // either side is dropped, but the buffer is still reset.
                        if(srcLength<30 && tgtLength<30)
                        {
                              sentences.add(sentence);
                              double diff = difference(srcLine, tgtLine);
                              differences.add(diff);
                        }
                        sentence = "";
                  }
            }
            inFile.close();
            
            // Both lists are passed together so scores and blocks can be reordered in step; the
            // writer below takes blocks from the front of sentences in the order SortAlgorithm
            // leaves them.
            SortAlgorithm.BubbleSort(differences, sentences);
            
            BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outpath);
            for(int i=0; i<num && i<sentences.size(); i++)
            {
                  String sent = sentences.get(i);
                  String[] lines = sent.split("\n");
                  int position1 = lines[0].indexOf("=");
                  int position2 = lines[0].indexOf(" src_length");
                  // Replaces the text between the first = and " src_length" on the block's first
                  // line with the rank, so <bead id=17 src_length=5 ...> written first becomes
                  // <bead id=1 src_length=5 ...>.
                  String newline = lines[0].substring(0, position1 + 1) + (i+1) + lines[0].substring(position2); 
                  lines[0] = newline;
                  for(String outLine : lines)
                  {
                        outFile.write(outLine + "\n");
                  }
                  
            }
            outFile.close();
      }
      
      /*
       *  difference between the alignment pair
       */
      public static double difference(String srcLine, String tgtLine)
      {
            // Counts source tokens missing from the target tokens, using exact case-sensitive
            // matches and counting a repeated source token each time: source "a b c c" against
            // target "a d" gives 3.
            String[] srcWords = srcLine.split("\\s+");
            String[] tgtWords = tgtLine.split("\\s+");
            
            List<String> words = new ArrayList<String>(tgtWords.length);
            for(int i=0; i<tgtWords.length; i++)
            {
                  words.add(tgtWords[i]);
            }
            double diff = 0;
            for(int i=0; i<srcWords.length; i++)
            {
                  if(!words.contains(srcWords[i]))
                        diff++;
            }
            
            return diff;
      }
      
      /**
       * args4j fills these fields on the instance made in main; without arguments the defaults are
       * fixed local paths and a count of 200.
       */
      @Option(name = "-in")
      public String inpath = "C:/jdoe/document/2014-07-04paraphrase/sentencesimiliarity/data/me.align.out";
      
      @Option(name= "-out")
      public String outpath = "C:/jdoe/document/2014-07-04paraphrase/sentencesimiliarity/data/selected.out";
      
      @Option(name = "-num")
      public int num = 200; 
      
      public static void main(String[] args) throws IOException
      {
            SentenceSelectForHumanAnotate options = new SentenceSelectForHumanAnotate();
            CmdLineParser cmdParser = new CmdLineParser(options);
            
            try
            {
                  // A parse failure prints usage and exits with status -1 before select runs.
                  cmdParser.parseArgument(args);
            } catch (CmdLineException e)
            {
                  System.out.println("---------------SentenceSelectForHumanAnotate---------------");
                  System.out.println("Usages:");
                  cmdParser.printUsage(System.out);
                  System.out.println("----------------------------------------------------------------------");
                  System.exit(-1);
            }
            
            select(options.inpath, options.outpath, options.num);
            
            System.out.println("DONE!");
      }
}
