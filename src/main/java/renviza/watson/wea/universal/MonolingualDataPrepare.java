/*
 * Turns raw multilingual text into lower-cased, punctuation-split text in which every long word is
 * replaced by its overlapping character n-grams. peelPunctuationFromWord and splitPunctuation
 * break tokens apart at digits and symbols, and toCharacterNgram then cuts each token of at least
 * minimumLength characters into n-character pieces. buildMonolingualCorpusForWord2Vec walks every
 * path listed in a set of file-of-files lists and writes all lines to one output file, one after
 * another. parallelTokenization does the same work through a WorkQueue, with one batch file per
 * task, and then concatenates those batch files. tokenizeQuestionSets applies the same transform
 * to the sentence column of tab-separated question files.
 */
package renviza.watson.wea.universal;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import renviza.threads.WorkQueue;
import renviza.util.IOUtils;
import renviza.util.NumUtils;

public class MonolingualDataPrepare {
    
    /**
     * Public, static and mutable, so a change affects every later call. With n=3, "learn" (5
     * chars) passes through whole, while "information" (11 chars) becomes 9 trigrams.
     */
    public static int minimumLength = 6;
    
    /**
     * A token of length L that is at least minimumLength yields L-n+1 overlapping pieces. For
     * example, "questions" with n=3 gives "que ues est sti tio ion ons". A token that is at least
     * minimumLength but shorter than n yields no pieces and disappears from the output.
     */
    public static String toCharacterNgram(final String line, int n) {
        String line_ = splitPunctuation(line);
        // An empty or all-blank line splits into one empty token, which is shorter than
        // minimumLength. It is appended as a bare space that the final trim removes, so the result
        // is "".
        String[] words = line_.split("\\s+");
        String outLine = "";
        for (String word : words) {
            if (word.length() >= minimumLength) {
                // The bound makes the last window end exactly on the word's final character.
                for (int pos=0; pos<word.length()-n+1; pos++) {
                    String curWord = "";
                    for (int j=0; j<n; j++) {
                        curWord += word.charAt(pos+j);
                    }
                    outLine += " " + curWord.trim();
                }
            } else {
                outLine += " " + word;
            }
        }
        // Every piece was prefixed with a space, so the trim only removes the one in front of the
        // first piece.
        outLine = outLine.trim();
        return outLine;
    }
    
    /**
     * Tokens that peelPunctuationFromWord breaks apart can hold runs of several spaces, for
     * example "ab,,cd" becomes "ab ,  , cd". toCharacterNgram splits on \s+, so these runs are
     * harmless.
     */
    public static String splitPunctuation(String inString) {
        String[] words = inString.split("\\s+");
        String outLine = "";
        for (String word : words) {
            outLine += " " + peelPunctuationFromWord(word);
        }
        outLine = outLine.trim();
        return outLine;
    }
    
    /**
     * Letters are copied as they are, and each run of digits is fenced off with spaces:
     * "abc123def" becomes "abc 123 def". Any other character is spaced out, unless exactly one
     * letter directly precedes it. Examples: "hello," becomes "hello ,", while "a." stays "a.".
     */
    public static String peelPunctuationFromWord(String word) {
        StringBuffer sb = new StringBuffer();
        // Counts the letters since the last digit or symbol, because the single-letter rule looks
        // only at that run.
        String prevWord = "";
        for (int i=0; i<word.length(); i++) {
            char ch = word.charAt(i);
            if (Character.isAlphabetic(ch)) {  // all Unicode alphabets including CJK characters
                prevWord += ch;
                sb.append(ch);
            } else if (Character.isDigit(ch)) {
                if (i>0 && Character.isDigit(word.charAt(i-1))) {
                    sb.append(ch);
                } else {  // new group of digits
                    sb.append(" " + ch);
                }
                // A digit group at the very end of the word gets no trailing space, so "x12"
                // becomes "x 12".
                if (i<word.length()-1 && !Character.isDigit(word.charAt(i+1))) {  // last digits of the group
                    sb.append(" ");
                }
                prevWord = "";
            } else {
                // a single preceding letter keeps the punctuation attached
                if (prevWord.length()<=1 && !prevWord.equals("")) {
                    // prevWord is reset after each symbol, so "a.b." keeps both dots attached and
                    // stays "a.b.".
                    sb.append(ch);
                } else {
                    sb.append(" " + ch + " ");
                }
                prevWord = "";
            }
        }
        // Removes the padding that a spaced symbol or digit group adds at the start or end of the
        // word.
        return sb.toString().trim();
    }
    
    /**
     * Works through the lists in the order they were added and the files in listed order, so the
     * output keeps that order. It uses a single thread and a single writer.
     */
    public static void buildMonolingualCorpusForWord2Vec() throws IOException {
        String EnglishPath = "/5mb/e/qaRanker01/english/gigawords.raw.fof"; 
        String SpanishPath = "/5mb/e/qaRanker01/spanish/gigawords.raw.fof"; 
        String PortugalPath = "/5mb/e/qaRanker01/portugal/monolingual/data/raw.fof"; 
        String JapanesePath = "/5mb/e/qaRanker01/ja-jp/raw.fof"; 

        List<String> fofList = new ArrayList<String>(); 
        fofList.add(EnglishPath);
        fofList.add(SpanishPath);
        fofList.add(PortugalPath);
        fofList.add(JapanesePath);
        fofList.add("/5mb/e/watson1/buildMT/ar-ar_en-us/pdata/ar-ar.fof");
        fofList.add("/5mb/e/watson1/buildMT/ar-ar_en-us/pdata/en-us.fof");
        fofList.add("/5mb/e/watson1/buildMT/en-us_ar-ar/pdata/ar-ar.fof");
        fofList.add("/5mb/e/watson1/buildMT/en-us_ar-ar/pdata/en-us.fof");
        fofList.add("/5mb/e/watson1/buildMT/en-us_es-es/pdata/en-us.fof");
        fofList.add("/5mb/e/watson1/buildMT/en-us_es-es/pdata/es-es.fof");
        fofList.add("/5mb/e/watson1/buildMT/en-us_fr-fr/pdata/en-us.fof");
        fofList.add("/5mb/e/watson1/buildMT/en-us_fr-fr/pdata/fr-fr.fof");
        fofList.add("/5mb/e/watson1/buildMT/en-us_it-it/pdata/en-us.fof");
        fofList.add("/5mb/e/watson1/buildMT/en-us_it-it/pdata/it-it.fof");
        fofList.add("/5mb/e/watson1/buildMT/en-us_pt-br/pdata/en-us.fof");
        fofList.add("/5mb/e/watson1/buildMT/en-us_pt-br/pdata/pt-br.fof");
        fofList.add("/5mb/e/watson1/buildMT/es-es_en-us/pdata/en-us.fof");
        fofList.add("/5mb/e/watson1/buildMT/es-es_en-us/pdata/es-es.fof");
        fofList.add("/5mb/e/watson1/buildMT/fr-fr_en-us/pdata/en-us.fof");
        fofList.add("/5mb/e/watson1/buildMT/fr-fr_en-us/pdata/fr-fr.fof");
        fofList.add("/5mb/e/watson1/buildMT/it-it_en-us/pdata/en-us.fof");
        fofList.add("/5mb/e/watson1/buildMT/it-it_en-us/pdata/it-it.fof");
        fofList.add("/5mb/e/watson1/buildMT/ja-jp_en-us/pdata/en-us.fof");
        fofList.add("/5mb/e/watson1/buildMT/ja-jp_en-us/pdata/ja-jp.fof");
        fofList.add("/5mb/e/watson1/buildMT/pt-br_en-us/pdata/en-us.fof");
        fofList.add("/5mb/e/watson1/buildMT/pt-br_en-us/pdata/pt-br.fof");
        
        String outPath = "/5mb/e/qaRanker01/universal/monolingual/train.txt";
        int n = 3;///// n-gram
        
        // The writer is opened once for every input. The outer finally closes it even when a read
        // fails part way, which leaves the lines written so far in place.
        BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outPath);
        try {
        for (String fofPath : fofList) {
            List<String> paths = IOUtils.readFOFFile(fofPath);
            for (String path : paths) {
                // A list line may hold several whitespace-separated fields, and only the first is
                // used as the path.
                path = path.split("\\s+")[0];
                System.out.println(path);
                BufferedReader inFile = IOUtils.build_UTF8_InputStream(path);
                try {
                String line = "";
                while ((line=inFile.readLine())!=null) {
                    line = line.trim();
                    // Blank lines and markup lines other than <seg ...> are dropped. For <seg
                    // id="1">text</seg>, the kept text lies between the first '>' and the last
                    // '<'. If a <seg line has no later '<', the end index (0) falls before the
                    // start index and substring throws.
                    if (line.equals("") || (line.startsWith("<") && !line.startsWith("<seg "))) continue;
                    else if (line.startsWith("<seg ")) {
                        line = line.substring(line.indexOf(">")+1,line.lastIndexOf("<"));
                    } 
                    // Lower-casing comes before n-gram cutting, so pieces that differ only in case
                    // come out identical.
                    line = line.toLowerCase();  //IMPORTANT: lower case !!!!!
                    outFile.write(toCharacterNgram(line, n)+"\n");
                }
                } finally {
                    inFile.close();
                }
            }
        }
        } finally {
            outFile.close();
        }
    }
    
    
    /**
     * Applies the same line filter and transform as buildMonolingualCorpusForWord2Vec. The caller
     * owns outFile and must close it, while this method closes only its reader.
     */
    public static void tokenOneFile(String inpath, BufferedWriter outFile, int n) throws IOException {
        inpath = inpath.split("\\s+")[0];  //keep only the first field
        System.out.println(inpath);
        BufferedReader inFile = IOUtils.build_UTF8_InputStream(inpath);
        try {
        String line = "";
        while ((line=inFile.readLine())!=null) {
            line = line.trim();
            if (line.equals("") || (line.startsWith("<") && !line.startsWith("<seg "))) continue;
            else if (line.startsWith("<seg ")) {
                line = line.substring(line.indexOf(">")+1,line.lastIndexOf("<"));
            } 
            line = line.toLowerCase();  //IMPORTANT: lower case !!!!!
            outFile.write(toCharacterNgram(line, n)+"\n");
        }
        } finally {
            inFile.close();
        }
    }
    
    
    /**
     * Gathers every listed path into one list, cuts it into one contiguous slice per available
     * processor, and tokenizes each slice to its own batch-i.tok file in outDir. After the queue
     * finishes, the batch files are appended to outPath.
     */
    public static void parallelTokenization() throws IOException {
        String outDir = "/10mb/l/scratch-pool/500GB-200kinode-8/usr/user1/";
        
        String outPath = "/5mb/e/qaRanker01/universal/monolingual/train.txt";
        int n = 3;///// n-gram
        
        final String EnglishPath = "/5mb/e/qaRanker01/english/gigawords.raw.fof"; 
        final String SpanishPath = "/5mb/e/qaRanker01/spanish/gigawords.raw.fof"; 
        final String PortugalPath = "/5mb/e/qaRanker01/portugal/monolingual/data/raw.fof"; 
        final String JapanesePath = "/5mb/e/qaRanker01/ja-jp/raw.fof"; 

        List<String> fofList = new ArrayList<String>(); 
        fofList.add(EnglishPath);
        fofList.add(SpanishPath);
        fofList.add(PortugalPath);
        fofList.add(JapanesePath);
        fofList.add("/5mb/e/watson1/buildMT/ar-ar_en-us/pdata/ar-ar.fof");
        fofList.add("/5mb/e/watson1/buildMT/ar-ar_en-us/pdata/en-us.fof");
        fofList.add("/5mb/e/watson1/buildMT/en-us_ar-ar/pdata/ar-ar.fof");
        fofList.add("/5mb/e/watson1/buildMT/en-us_ar-ar/pdata/en-us.fof");
        fofList.add("/5mb/e/watson1/buildMT/en-us_es-es/pdata/en-us.fof");
        fofList.add("/5mb/e/watson1/buildMT/en-us_es-es/pdata/es-es.fof");
        fofList.add("/5mb/e/watson1/buildMT/en-us_fr-fr/pdata/en-us.fof");
        fofList.add("/5mb/e/watson1/buildMT/en-us_fr-fr/pdata/fr-fr.fof");
        fofList.add("/5mb/e/watson1/buildMT/en-us_it-it/pdata/en-us.fof");
        fofList.add("/5mb/e/watson1/buildMT/en-us_it-it/pdata/it-it.fof");
        fofList.add("/5mb/e/watson1/buildMT/en-us_pt-br/pdata/en-us.fof");
        fofList.add("/5mb/e/watson1/buildMT/en-us_pt-br/pdata/pt-br.fof");
        fofList.add("/5mb/e/watson1/buildMT/es-es_en-us/pdata/en-us.fof");
        fofList.add("/5mb/e/watson1/buildMT/es-es_en-us/pdata/es-es.fof");
        fofList.add("/5mb/e/watson1/buildMT/fr-fr_en-us/pdata/en-us.fof");
        fofList.add("/5mb/e/watson1/buildMT/fr-fr_en-us/pdata/fr-fr.fof");
        fofList.add("/5mb/e/watson1/buildMT/it-it_en-us/pdata/en-us.fof");
        fofList.add("/5mb/e/watson1/buildMT/it-it_en-us/pdata/it-it.fof");
        fofList.add("/5mb/e/watson1/buildMT/ja-jp_en-us/pdata/en-us.fof");
        fofList.add("/5mb/e/watson1/buildMT/ja-jp_en-us/pdata/ja-jp.fof");
        fofList.add("/5mb/e/watson1/buildMT/pt-br_en-us/pdata/en-us.fof");
        fofList.add("/5mb/e/watson1/buildMT/pt-br_en-us/pdata/pt-br.fof");
        
        
        List<String> allPaths = new ArrayList<String>();
        for (String fofPath : fofList) {
            List<String> paths = IOUtils.readFOFFile(fofPath);
            allPaths.addAll(paths);
        }
        NumUtils.shuffle(allPaths);
        NumUtils.shuffle(allPaths);
        NumUtils.shuffle(allPaths);
        System.out.println("Number of files: " + allPaths.size());
        
        int numThreads = Runtime.getRuntime().availableProcessors();
        System.out.println("Current available processors: " + numThreads);
        
        // Thread i takes the paths from i*batchSize up to, but not including, the smaller of
        // i*batchSize+batchSize and the list size.
        int batchSize = NumUtils.upperBound(allPaths.size()/(float)numThreads);
        
        final List<String> batchNames = new ArrayList<String>();
        WorkQueue wq = new WorkQueue(numThreads);
        for (int i=0; i<numThreads; i++) {
            int start = i*batchSize;
            // Threads whose slice would start past the end get no task and no batch name, so there
            // can be fewer batch files than threads.
            if (start < allPaths.size()) {
                int end = start + batchSize;
                if (end > allPaths.size()) end = allPaths.size();
                // end is reassigned, so it cannot be captured by the anonymous Runnable. fend and
                // curBatch are copies that never change and can be captured.
                int fend = end;
                
                final int curBatch = i;
                // Names are recorded on the submitting thread before any task runs, and the merge
                // step later uses them to pick which files to read.
                batchNames.add("batch-" + i + ".tok");
                
                wq.execute(new Runnable(){
                    @Override
                    public void run() {
                        String outpath = outDir + "batch-" + curBatch + ".tok";
                        BufferedWriter outFile;
                        try {
                            outFile = IOUtils.build_UTF8_OutputStream(outpath);
                            // Each task writes only to its own batch file, so no writer is shared
                            // between threads. An IOException from one input file is caught here,
                            // so the rest of the slice is still processed.
                            for (int k=start; k<fend; k++) {
                                String inpath = allPaths.get(k);
                                inpath = inpath.split("\\s+")[0];  //keep only the first field
                                try {
                                    tokenOneFile(inpath, outFile, n);
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                            outFile.close();
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        }
        // The merge below reads the batch files, so it depends on every task having closed its
        // file by the time this call returns.
        wq.finishWork();
        
        System.out.println("Combining all files into one file: " + outPath);
        File outDirFile = new File(outDir);
        // File.list returns null when outDir does not exist or cannot be listed, and the loop
        // below would then throw a NullPointerException.
        String[] filenames = outDirFile.list();
        BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outPath);
        // Only the .tok files of this run's batches are merged, in the order File.list returns,
        // which is not guaranteed to be sorted.
        for (String filename : filenames) {
            // Any other files in the shared directory, including batch files left by earlier runs
            // with higher indices, are skipped.
            if (batchNames.contains(filename)) {
                // Each batch is read into memory whole before it is written out.
                List<String> allLines = IOUtils.readLines(outDir+filename);
                for (String line : allLines) {
                    outFile.write(line+"\n");
                }
            }
        }
        outFile.close();
    }
    
    /**
     * Runs the same filter on one fixed file and prints each kept line next to its n-gram form,
     * which makes it easy to inspect what the transform does.
     */
    public static void test() throws IOException {
        String path = "/5mb/d/bolt-zh/user1/1193/ws/watson/wea_data/competition5/preprocessed/raw/dev.question"; 
        int n = 3;///// n-gram
        path = path.split("\\s+")[0];
        BufferedReader inFile = IOUtils.build_UTF8_InputStream(path);
        String line = "";
        while ((line=inFile.readLine())!=null) {
            line = line.trim();
            if (line.equals("") || (line.startsWith("<") && !line.startsWith("<seg "))) continue;
            else if (line.startsWith("<seg ")) {
                line = line.substring(line.indexOf(">")+1,line.lastIndexOf("<"));
            } 
            line = line.toLowerCase();  //IMPORTANT: lower case !!!!!
            System.out.println(line);
            System.out.println(toCharacterNgram(line, n));
        }
        inFile.close();
    }
    
    /**
     * Reads every .tsv file in inDir and writes a file of the same name to outDir. The ID column
     * passes through unchanged, the sentence is lower-cased and turned into n-grams, and every
     * label in the third column is prefixed with the file's domain.
     */
    public static void tokenizeQuestionSets() throws IOException {
        String inDir = "/5mb/e/qaRanker01/wow/tsv/raw/";
        String outDir = "/5mb/e/qaRanker01/universal/questionSets/";
        
        int n = 3;///// n-gram

        File inputDir = new File(inDir);
        String[] filenames = inputDir.list();
        for(String filename : filenames) {
            if (filename.endsWith(".tsv")) {
                System.out.println(filename);
                
                String baseName = filename.substring(0, filename.length()-".tsv".length());
                // The domain is the text before the first dot, so "travel.train.tsv" gives
                // baseName "travel.train" and domain "travel".
                String domain = filename.split("\\.")[0];
                
                String inpath = inDir + filename;
                String outpath = outDir + baseName + ".tsv";
                
                List<String> allLines = IOUtils.readLines(inpath);
                BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outpath);
                
                for (String line : allLines) {
                    // Each line must have at least three tab-separated fields; with fewer, the
                    // indexing below throws ArrayIndexOutOfBoundsException.
                    String[] items = line.split("\t");
                    String ID = items[0];
                    String sentence = items[1].toLowerCase();
                    String PAUTIDString = items[2];
                    // "[12, 34]" becomes "12, 34" and then ["travel-12", "travel-34"], which
                    // List.toString writes back as "[travel-12, travel-34]". "[]" becomes "",
                    // which splits into [""]; that empty entry is skipped, so "[]" is written.
                    if (PAUTIDString.startsWith("[")) PAUTIDString = PAUTIDString.substring(1);
                    if (PAUTIDString.endsWith("]")) PAUTIDString = PAUTIDString.substring(0, PAUTIDString.length()-1);
                    List<String> PAUTIDs = Arrays.asList(PAUTIDString.split(", "));
                    List<String> newPAUTIDs = new ArrayList<String>(PAUTIDs.size());
                    for (String PAUTID : PAUTIDs) {
                        if (PAUTID.isEmpty()) continue;
                        newPAUTIDs.add(domain + "-" + PAUTID);
                    }
                    
                    String outLine = ID + "\t" + toCharacterNgram(sentence, n) + "\t" + newPAUTIDs.toString()+"\n";
                    outFile.write(outLine);
                }
                
                outFile.close();
            }
        }
    }
    
    /**
     * Prints a sample line of escaped non-Latin characters followed by an English question, then
     * its trigram form, so both can be checked by eye.
     */
    public static void main(String[] args) throws IOException {
        // The two parts are joined with no space between them, so the last escaped character and
        // "how" land in the same whitespace token until peelPunctuationFromWord separates them.
        String inString = "PAS\u306f\u8ff0\u8a9e\u6587\u6cd5\u9805\u69cb\u9020\u3002\u8cea\u554f\u3092\u5fb9\u5e95\u7684\u306b\u89e3\u6790\u3059\u308b\u3001\u7c21\u7d20\u5316\u3055\u308c\u305f\u8868\u73fe\u3002" +
                           "how do you learn information ?";
        System.out.println(inString);
        System.out.println(toCharacterNgram(inString, 3));
        System.out.println("DONE!");
    }
}
