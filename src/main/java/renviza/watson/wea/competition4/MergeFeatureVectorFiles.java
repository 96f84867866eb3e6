/*
 * Concatenates the question sets read from files named prefix.0 through prefix.(fold-1), in index
 * order, and writes them as one XML file at the -out path.
 */
package renviza.watson.wea.competition4;

import org.kohsuke.args4j.CmdLineException;
import org.kohsuke.args4j.CmdLineParser;
import org.kohsuke.args4j.Option;

import java.util.ArrayList;
import java.util.List;

import renviza.watson.wea.common.WEAQuestion;
import renviza.watson.wea.common.WEAQuestionSetReader;

public class MergeFeatureVectorFiles {

   @Option(name = "-out")
   String outPath;
   @Option(name = "-prefix")
   String prefix;
   @Option(name = "-fold")
   public int fold;

   /**
    * A parse error prints the stack trace and usage and exits with status -1.
    */
   public static void main(String[] args) {
      MergeFeatureVectorFiles options = new MergeFeatureVectorFiles();
      CmdLineParser cmdParser = new CmdLineParser(options);
      try {
         cmdParser.parseArgument(args);
      } catch (CmdLineException e) {
         e.printStackTrace();
         System.out
               .println("---------------Merge Feature Vector Files---------------");
         System.out.println("Usages:");
         cmdParser.printUsage(System.out);
         System.out
               .println("----------------------------------------------------------------------");
         System.exit(-1);
      }

      System.out.println("Combining files ... ");
      int offset = 0;
      List<WEAQuestion> allQuestions = new ArrayList<WEAQuestion>();
      // For prefix "dev.fv" and fold 3 the inputs are dev.fv.0, dev.fv.1 and dev.fv.2; an unset
      // fold stays 0 and no file is read.
      for (int i = 0; i < options.fold; i++) {
         String inpath = options.prefix + "." + i;
         System.out.println(inpath);
         List<WEAQuestion> QuestionSet = WEAQuestionSetReader
               .readQuestionsFromXMLFile(inpath);
         allQuestions.addAll(QuestionSet);
         offset += QuestionSet.size();
      }
      // Questions stay in file index order, then in the order each file returned them.
      WEAQuestionSetReader.writeToXMLFile(allQuestions, options.outPath);
      System.out.println("DONE!");
   }

}
