/*
 * Builds the vocabulary of a tokenized document file and writes out only the word vectors for that
 * vocabulary. collectAllWords lowercases every non-tag line and splits it on tabs and then on
 * whitespace into a sorted set. crop_wordvec_for_allfiles loads 50-dimensional word2vec vectors,
 * prints the vocabulary and vector counts, and hands both to the cropping routine with the output
 * path.
 */
package renviza.watson.wea.competition6;

import java.io.IOException;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import renviza.util.IOUtils;
import renviza.watson.WordVectorAligner;
import renviza.watson.wea.common.WordVectorCrop;

/**
 * Crop useful word vectors and save them into bin file.
 *
 */
public class CropWordVectorsComp6 {


    /**
     * Collect all words in the input file, skipping tag lines.
     * @param inpath input path
     * @return all words
     * @throws IOException
     */
    public static Set<String> collectAllWords(String inpath) throws IOException {
        List<String> lines = IOUtils.readLines(inpath);

        Set<String> wordSet = new TreeSet<String>();
        for(String line : lines) {
            // Lines starting with '<' are markup and contribute no words.
            if(line.startsWith("<")) continue;

            // convert to lower case.
            line = line.toLowerCase();

            // Splitting on tabs first and then on whitespace treats every field of a line the same
            // way, so all columns feed one vocabulary.
            String[] items = line.split("\t");
            for(String item : items) {
                String[] words = item.split("\\s+");
                for(String word : words) {
                    wordSet.add(word);
                }
            }
        }
        return wordSet;
    }


    public static void crop_wordvec_for_allfiles() throws IOException {
        System.out.print("Collecting vocabulary ... ");
        String inpath = "/5mb/e/qaRanker01/competition6/tok/further/crop/small.documents";
        Set<String> vocab = collectAllWords(inpath);
        System.out.println(vocab.size());

        // The dimension string picks both the input vector file and the output file name, keeping
        // the two matched when it is changed.
        String dim = "50";
        String wordVecPath = "/5mb/e/qaRanker01/competition6/word2vec/universal." + dim + ".bin";
        String wordVecType = "word2vec";

        System.out.print("Loading word vector ... ");
        WordVectorAligner wordvec = new WordVectorAligner(wordVecPath, wordVecType);
        System.out.print(wordvec.getWordSize());
        System.out.println(" DONE!");

        String outPath = "/5mb/e/qaRanker01/competition6/tok/further/crop/small." + dim + ".bin";

        // The vocabulary must be built before this call; the cropped vectors go to the file named
        // after the same dimension.
        WordVectorCrop.crop_to_bin_file(wordvec, vocab, outPath);
    }


    public static void main(String[] args) throws IOException {
        crop_wordvec_for_allfiles();

    }
}
