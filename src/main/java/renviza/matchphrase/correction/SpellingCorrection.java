/*
 * Proposes spelling corrections by sliding n-gram windows over a sentence and, for each window not
 * found in a phrase memory loaded from n-gram count files, asking the memory's
 * getFirstOrderPhrases for trie nodes grouped by a position inside the window; the word each node
 * holds at that position becomes a replacement candidate. The window sizes come from the static
 * minNgram and maxNgram options, which every correction method reads, so they must be set before
 * any of them runs. main parses the options and loads the memory. By mode it then corrects a list
 * of files on worker threads, gathers candidates per unseen n-gram into one file, or reads
 * sentences interactively, the pinyin mode keeping only candidates that share a reading with the
 * token they would replace.
 */
package renviza.matchphrase.correction;

import org.kohsuke.args4j.CmdLineException;
import org.kohsuke.args4j.CmdLineParser;
import org.kohsuke.args4j.Option;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import renviza.matchphrase.PhraseMemory;
import renviza.matchphrase.TrieNode;
import renviza.threads.WorkQueue;
import renviza.util.IOUtils;
import renviza.util.NumUtils;

public class SpellingCorrection {
    /**
     * Delete the empty spaces in the line.
     */
    public static String deleteSpaces(String line) {
        // Only the ASCII space is removed; tabs and other whitespace are kept.
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < line.length(); i++) {
            char ch = line.charAt(i);
            if (ch != ' ') {
                sb.append(ch);
            }
        }
        return sb.toString();
    }

    public static List<String> toSequence(String line) {
        List<String> seq = new ArrayList<String>(line.length());
        for (int i = 0; i < line.length(); i++) {
            // Splits by UTF-16 char, so a character outside the Basic Multilingual Plane becomes
            // two elements.
            seq.add(line.charAt(i) + "");
        }
        return seq;
    }

    /**
     * Splits on whitespace, keeping "***" and tokens starting with "$" whole and splitting every
     * other token into single characters, e.g. "你好 $NUM ***" gives [你, 好, $NUM, ***].
     */
    public static List<String> toSequenceCompatiable(String line) {
        List<String> seq = new ArrayList<String>();
        for (String word : line.split("\\s+")) {
            if (word.equals("***")) {
                seq.add(word);
            } else if (word.startsWith("$")) {
                seq.add(word);
            } else {
                for (int j = 0; j < word.length(); j++) {
                    seq.add(word.charAt(j) + "");
                }
            }
        }
        return seq;
    }

    /**
     * The argument file lists one n-gram file path per line; each line of those files is a phrase,
     * a space and an integer count, e.g. "林 顿 政 府 的 官 42" adds that six-token phrase with count
     * 42, and a non-integer count throws NumberFormatException.
     */
    public static PhraseMemory LoadPhraseMemory(String ngramFOF)
            throws IOException {
        BufferedReader inFile = IOUtils.build_UTF8_InputStream(ngramFOF);
        String line = "";
        List<String> files = new ArrayList<String>();
        while ((line = inFile.readLine()) != null) {
            files.add(line);
        }
        inFile.close();

        PhraseMemory phraseM = new PhraseMemory();
        for (String file : files) {
            inFile = IOUtils.build_UTF8_InputStream(file);
            line = "";
            while ((line = inFile.readLine()) != null) {
                int position = line.lastIndexOf(" ");
                String phrase = line.substring(0, position).trim();
                int count = Integer.valueOf(line.substring(position).trim());
                phraseM.addAPhrase(phrase, count);
            }
            inFile.close();
        }

        return phraseM;
    }

    /**
     * Collects replacement candidates for the sentence.
     * 
     * @return a map from position in the sentence to its replacement words.
     */
    public static Map<Integer, List<String>> correctOneSentence(String sentence,
            PhraseMemory phraseM) {
        List<String> seq = toSequenceCompatiable(sentence);
        return correctOneSentence(seq, phraseM);
    }
    
    /**
     * Tries every start s with each length from minNgram to maxNgram that fits, joining tokens
     * with single spaces; with five tokens and the defaults 3 and 6 the windows are [0,3), [0,4),
     * [0,5), [1,4), [1,5) and [2,5). Candidates from all windows merge per sentence index without
     * duplicates, in first-seen order.
     */
    public static Map<Integer, List<String>> correctOneSentence(List<String> seq, PhraseMemory phraseM) {
        Map<Integer, List<String>> position_words_map = new TreeMap<Integer, List<String>>();
        for (int s = 0; s < seq.size(); s++) {
            for (int n = minNgram; n <= maxNgram; n++) {
                int e = s + n;
                if (e <= seq.size()) {
                    String phrase = "";
                    for (int i = s; i < e; i++) {
                        phrase += " " + seq.get(i);
                    }
                    phrase = phrase.trim();
                    // A window already in memory is taken as correct and contributes nothing.
                    if (phraseM.isInMemory(phrase)) {
                        continue;
                    }

                    Map<Integer, List<TrieNode>> position_nodes = phraseM
                            .getFirstOrderPhrases(phrase);
                    for (Integer position : position_nodes.keySet()) {
                        List<TrieNode> nodes = position_nodes.get(position);

                        // Converts the window-relative position to an index in seq, e.g. start 2
                        // and position 1 give 3.
                        Integer absolutePosition = position + s;
                        List<String> words = null;
                        if (position_words_map.containsKey(absolutePosition)) {
                            words = position_words_map.get(absolutePosition);
                        } else {
                            words = new ArrayList<String>();
                        }
                        for (TrieNode node : nodes) {
                            String word = phraseM.getWord(node, position);
                            if (!words.contains(word)) {
                                words.add(word);
                            }
                        }
                        // The put is needed for a newly created list; for an existing one it just
                        // re-stores the same list.
                        position_words_map.put(absolutePosition, words);
                    }
                }
            }
        }

        return position_words_map;
    }

    public static String correctionsToString(
            Map<Integer, List<String>> position_words_map) {
        // Writes tab-separated "position word" pairs in ascending position order, e.g. {3: [a, b]}
        // gives "3 a\t3 b"; an empty map gives an empty string.
        String line = "";
        for (Integer position : position_words_map.keySet()) {
            List<String> words = position_words_map.get(position);
            for (String word : words) {
                line += "\t" + position + " " + word;
            }
        }

        return line.trim();
    }
    
    /**
     * Runs the same windowing over every line of the input but keys candidates by the n-gram text
     * and its window-relative position, so the same n-gram seen on several lines merges into one
     * entry. The output has one line per n-gram in sorted order: the n-gram, then tab-separated
     * "position replacement" pairs.
     */
    public static void getAllTheReplacementCandidate(String inpath, String outpath, PhraseMemory phraseM) throws IOException{
        Map<String, Map<Integer, Set<String>>> ngram_position_replacements=new TreeMap<String, Map<Integer,Set<String>>>();
        BufferedReader inFile=IOUtils.build_UTF8_InputStream(inpath);
        String line="";
        while((line=inFile.readLine())!=null)
        {
            List<String> seq=SpellingCorrection.toSequenceCompatiable(line);
            for (int s = 0; s < seq.size(); s++) {
                for (int n = minNgram; n <= maxNgram; n++) {
                    int e = s + n;
                    if (e <= seq.size()) {
                        String phrase = "";
                        for (int i = s; i < e; i++) {
                            phrase += " " + seq.get(i);
                        }
                        phrase = phrase.trim();
                        if (phraseM.isInMemory(phrase)) {
                            continue;
                        }

                        Map<Integer, List<TrieNode>> position_nodes = phraseM
                                .getFirstOrderPhrases(phrase);
                        for (Integer position : position_nodes.keySet()) {
                            Map<Integer, Set<String>> position_replacements=null;
                            if(ngram_position_replacements.containsKey(phrase))
                            {
                                position_replacements=ngram_position_replacements.get(phrase);
                            }else
                            {
                                position_replacements=new TreeMap<Integer, Set<String>>();
                            }
                            
                            Set<String> replacements=null;
                            if(position_replacements.containsKey(position))
                            {
                                replacements=position_replacements.get(position);
                            }else
                            {
                                replacements=new TreeSet<String>();
                            }
                            List<TrieNode> nodes = position_nodes.get(position);
                            for (TrieNode node : nodes) {
                                String word = phraseM.getWord(node, position);
                                if (!replacements.contains(word)) {
                                    replacements.add(word);
                                }
                            }
                            // Both puts are required so that newly created inner maps and sets
                            // become reachable from the outer map.
                            position_replacements.put(position, replacements);
                            ngram_position_replacements.put(phrase, position_replacements);
                        }
                    }
                }
            }
        }
        inFile.close();
        
        BufferedWriter outFile=IOUtils.build_UTF8_OutputStream(outpath);
        for(String phrase:ngram_position_replacements.keySet())
        {
            line=phrase;
            Map<Integer, Set<String>> position_replacements=ngram_position_replacements.get(phrase);
            for(Integer position:position_replacements.keySet())
            {
                Set<String> replacements=position_replacements.get(position);
                for(String replacement:replacements)
                {
                    line+="\t"+position+" "+replacement;
                }
            }
            outFile.write(line+"\n");
        }
        outFile.close();
    }

    /**
     * The output goes next to the input as inpath plus "." plus extension, or into outDir under
     * the same file name; mkdir creates only the last directory level.
     */
    public static void correctOneFile(String inpath, String outDir,
            String extension, PhraseMemory phraseM) throws IOException {
        String outpath = inpath + "." + extension;
        if (outDir != null) {
            File outdir = new File(outDir);
            if (!outdir.exists()) {
                outdir.mkdir();
            }

            // Only "/" is treated as a separator, so a path without one is used whole as the file
            // name.
            String filename = inpath.substring(inpath.lastIndexOf("/") + 1);
            if (!outDir.endsWith("/")) {
                outDir += "/";
            }
            outpath = outDir + filename + "." + extension;
        }

        try (BufferedReader inFile = IOUtils.build_UTF8_InputStream(inpath);
                BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outpath)) {
            String line = "";
            while ((line = inFile.readLine()) != null) {
                // Every input line produces one output line, empty when it has no candidates, so
                // output lines stay aligned with input lines.
                String correction=correctionsToString(correctOneSentence(line, phraseM));
                outFile.write(correction+"\n");
            }
        }
    }

    public static void correctParallel(String fofPath, int numThreads,
            final String outDir, final String extension, final PhraseMemory phraseM)
            throws IOException {
        List<String> files = new ArrayList<String>();
        BufferedReader fofInFile = IOUtils.build_UTF8_InputStream(fofPath);
        String line = "";
        while ((line = fofInFile.readLine()) != null) {
            files.add(line.trim());
        }
        fofInFile.close();

        // Files are split into contiguous ranges of miniBatch entries, one range per thread, with
        // each end clipped to the list size.
        int miniBatch = NumUtils.upperBound(files.size() / (float) numThreads);
        WorkQueue wq = new WorkQueue(numThreads);
        for (int i = 0; i < numThreads; i++) {
            int start = i * miniBatch;
            int end = start + miniBatch;
            if (end > files.size()){ end = files.size();}
            final int fend = end;
            // Every task reads the same PhraseMemory; an IOException on one file is printed and
            // the task goes on to its next file.
            wq.execute(new Runnable() {
                @Override
                public void run() {
                    for (int fileIndex = start; fileIndex < fend; fileIndex++) {
                        try {
                            correctOneFile(files.get(fileIndex), outDir, extension, phraseM);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        }
        wq.finishWork();
    }

    /**
     * Unlike correctOneSentence, this writes "position:word" pairs using positions relative to the
     * window rather than to the sentence, does not remove duplicates, and keeps a word only if it
     * shares a reading with the token it would replace.
     */
    public static String correctOneSentenceWithPinyinAndNgram(String sentence, PhraseMemory phraseM, PinyinCharacterConverter pinyinConverter)
    {
        StringBuffer sb=new StringBuffer();
        List<String> seq=SpellingCorrection.toSequenceCompatiable(sentence);
        Map<Integer, List<String>> position_words_map=new TreeMap<Integer, List<String>>();
        for (int s = 0; s < seq.size(); s++) {
            for (int n = minNgram; n <= maxNgram; n++) {
                int e = s + n;
                if (e <= seq.size()) {
                    String phrase = "";
                    for (int i = s; i < e; i++) {
                        phrase += " " + seq.get(i);
                    }
                    phrase = phrase.trim();
                    // Splitting the joined window restores its tokens, so tokens[position] is the
                    // token the candidate would replace.
                    String[] tokens=phrase.split("\\s+");
                    
                    if (phraseM.isInMemory(phrase)) {
                        continue;
                    }

                    Map<Integer, List<TrieNode>> position_nodes = phraseM
                            .getFirstOrderPhrases(phrase,true);
                    for (Integer position : position_nodes.keySet()) {
                        List<TrieNode> nodes = position_nodes.get(position);
                        
                        for (TrieNode node : nodes) {
                            String word = phraseM.getWord(node, position);
                            if(pinyinConverter.hasTheSamePinyin(word, tokens[position]))
                            {
                                sb.append(position+":"+word+" ");
                            }
                        }
                    }
                }
            }
        }
        return sb.toString().trim();
    }
    
    /**
     * Static so the static correction methods read the parsed value; with the defaults, windows
     * span three to six tokens and a sentence shorter than minNgram yields no candidates.
     */
    @Option(name = "-maxNgram")
    public static int maxNgram = 6;
    
    
    @Option(name = "-minNgram")
    public static int minNgram = 3;
    
    /**
     * Path of the file that lists the n-gram count files, read in every mode.
     */
    @Option(name = "-ngramFOF")
    public String ngramFOF;
    
    /**
     * A list of input files in parallelCorrect mode and a single text file in
     * getReplacementCandidate mode.
     */
    @Option(name = "-in")
    public String in;
    
    /**
     * An output directory in parallelCorrect mode, where null writes each result next to its
     * input, and an output file in getReplacementCandidate mode.
     */
    @Option(name = "-out")
    public String out;
    
    @Option(name = "-numThreads")
    public int numThreads = 16;
    
    @Option(name = "-extension")
    public String extension = "spellcorrection";
    
    /**
     * Recognized values are parallelCorrect, getReplacementCandidate, sentence and pinyin; any
     * other value only loads the memory.
     */
    @Option(name = "-mode")
    public String mode="parallelCorrect";
    
    @Option(name = "-pinyin")
    public String pinyinPath;
    /**
     * A parse error prints usage and exits with -1. The memory is loaded before the mode is
     * checked, and the load time is printed in seconds.
     */
    public static void main(String[] args) throws IOException {

        SpellingCorrection options = new SpellingCorrection();
        CmdLineParser cmdParser = new CmdLineParser(options);
        try {
            cmdParser.parseArgument(args);
        } catch (CmdLineException e) {
            System.out.println("---------------Spelling Correction---------------");
            System.out.println("Usages:");
            cmdParser.printUsage(System.out);
            System.out.println("----------------------------------------------------------------------");
            System.exit(-1);
        }
        System.out.println("Mode: "+options.mode);
        
        long startTime=System.currentTimeMillis();
        System.out.print("Loading phrase memory ... ");
        PhraseMemory phraseM=SpellingCorrection.LoadPhraseMemory(options.ngramFOF);
        System.out.println("DONE!");
        long endTime=System.currentTimeMillis();
        System.out.println("Time: "+((endTime-startTime)/1000.0));
        if(options.mode.equals("parallelCorrect"))
        {
            System.out.print("Correcting ... ");
            correctParallel(options.in, options.numThreads, options.out, options.extension, phraseM);
            System.out.println("DONE!");
        }else if(options.mode.equals("getReplacementCandidate"))
        {
            System.out.print("getReplacementCandidate ... ");
            getAllTheReplacementCandidate(options.in, options.out, phraseM);
            System.out.println("DONE!");
        }else if(options.mode.equals("sentence"))
        {
            System.out.println("Welcome to sentence test mode.");
            System.out.println("Please input the test sentence: ");
            BufferedReader inFile=new BufferedReader(new InputStreamReader(System.in));
            String line;
            while((line=inFile.readLine())!=null)
            {
                // The END! test comes before trimming, so a line with leading spaces does not end
                // the loop.
                if(line.startsWith("END!"))break;
                line=line.trim();
                System.out.println("The input sentence is: "+line);
                Map<Integer, List<String>> position_words_map=SpellingCorrection.correctOneSentence(line, phraseM);
                System.out.println("The replacement candidates are:");
                System.out.println(correctionsToString(position_words_map));
                System.out.println("Please input the test sentence: ");
            }
            System.out.println("Sentence Test Finished!!");
        }else if(options.mode.equals("pinyin"))
        {
            System.out.println("Welcome to sentence test mode with pinyin and ngram.");
            PinyinCharacterConverter pinyinConverter=new PinyinCharacterConverter(options.pinyinPath);
            System.out.println("Please input the test sentence: ");
            BufferedReader inFile=new BufferedReader(new InputStreamReader(System.in));
            String line;
            while((line=inFile.readLine())!=null)
            {
                if(line.startsWith("END!"))break;
                line=line.trim();
                System.out.println("The input sentence is: "+line);
                String outline=correctOneSentenceWithPinyinAndNgram(line, phraseM, pinyinConverter);
                System.out.println("Replacements: "+outline);
                System.out.println("Please input the test sentence: ");
            }
            System.out.println("Sentence Test Finished!!");
        }
    }

    /**
     * Shows the count-line split used by LoadPhraseMemory, printing the six-token phrase and then
     * 42.
     */
    public static void main1(String[] args) {
        String line="林 顿 政 府 的 官 42";
        int position=line.lastIndexOf(" ");
        String phrase=line.substring(0,position).trim();
        int count=Integer.valueOf(line.substring(position).trim());
        System.out.println(phrase);
        System.out.println(count);
    }

}
