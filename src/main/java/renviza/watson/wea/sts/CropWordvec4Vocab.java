/*
 * Command-line tool that loads a word vector model and hands it, together with a vocabulary read
 * one word per line, to WordVectorCrop.crop_to_bin_file, which writes to the -out path. args4j
 * binds the options to the fields below. -in and -out must be given, while the model path and type
 * have defaults.
 */
package renviza.watson.wea.sts;

import org.kohsuke.args4j.CmdLineException;
import org.kohsuke.args4j.CmdLineParser;
import org.kohsuke.args4j.Option;

import java.io.IOException;
import java.util.Set;
import java.util.TreeSet;

import renviza.util.IOUtils;
import renviza.watson.WordVectorAligner;
import renviza.watson.wea.common.WordVectorCrop;

public class CropWordvec4Vocab {
    @Option(name = "-wordvec", usage = "Path to the word vector model.")
    String wordvecPath = "/u/someuser/someuser1/wordvec/glove.42B.300d.txt.gz";
    
    @Option(name = "-type", usage = "Type of the word vector model. Could be *glove* or *word2vec*.")
    String wordvecType = "glove";
    
    @Option(name = "-out", usage = "Output path.", required=true)
    String outPath;
    
    @Option(name = "-in", usage = "Input vocab file.", required=true)
    String inPath;
    
    public static void cropWordVectors(String vocabPath, String outPath, String wordVecPath, String wordVecType) throws IOException{
        // The TreeSet drops duplicate lines and sorts the rest, so the printed count is of
        // distinct lines.
        Set<String> corpusWords = new TreeSet<String> (IOUtils.readLines(vocabPath));
            
        System.out.println("Number of words in the vocab: " + corpusWords.size());
        
        System.out.print("Loading word vector ... ");
        WordVectorAligner wordvec = new WordVectorAligner(wordVecPath, wordVecType);
        System.out.print(wordvec.getWordSize());
        System.out.println(" DONE!");
        
        WordVectorCrop.crop_to_bin_file(wordvec, corpusWords, outPath);
        System.out.println(" DONE!");

    }

    public static void main(String[] args) throws IOException {
        CropWordvec4Vocab cmdOptions = new CropWordvec4Vocab();
        CmdLineParser cmdParser = new CmdLineParser(cmdOptions);

        try{
            // If parsing fails, for example because a required -in or -out is absent, the stack
            // trace and usage are printed and the process exits with -1 before any file is read.
            cmdParser.parseArgument(args);
        } catch (CmdLineException e) {
            e.printStackTrace();
            System.out.println("---------------Collect Word Vec for a Vocab---------------");
            System.out.println("Usages:");
            cmdParser.printUsage(System.out);
            System.out.println("----------------------------------------------------------------------");
            System.exit(-1);
        }
        
        cropWordVectors(cmdOptions.inPath, cmdOptions.outPath, cmdOptions.wordvecPath, cmdOptions.wordvecType);

    }

}
