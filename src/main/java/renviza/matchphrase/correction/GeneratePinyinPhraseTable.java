/*
 * Builds a character substitution table from pinyin dictionaries, writing one line per pair as
 * "substitute | character 1 weight", so that characters sharing a reading become weighted
 * replacement candidates for one another. The first generator pairs every character of a single
 * dictionary with its same-reading characters at one fixed weight. The second reads its character
 * list from a separate file and grades each substitute by whether a second, smaller dictionary
 * also links the two. Both load the whole dictionary into PinyinCharacterConverter before any line
 * is written, and main runs the graded generator.
 */
package renviza.matchphrase.correction;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.util.Set;
import java.util.TreeSet;

import renviza.util.IOUtils;

public class GeneratePinyinPhraseTable {
    /**
     * Each dictionary character is paired with every character sharing at least one of its
     * readings. The identity pair is skipped, so every line written here carries weight 10.
     */
    public static void generatePhraseTable(String pinyinFile, String outpath) throws IOException
    {
        PinyinCharacterConverter pyConverter=new PinyinCharacterConverter(pinyinFile);
        Set<String> allChars=pyConverter.getAllChars();
        BufferedWriter outFile=IOUtils.build_UTF8_OutputStream(outpath);
        for(String curChar:allChars)
        {
            // allChars comes from this same converter, so every key has at least one reading and
            // this set is never null; it also contains curChar itself.
            Set<String> allSubs=pyConverter.getCharsHasTheSamePinyin(curChar);
            for(String substitute:allSubs)
            {
                int count=1;
                if(curChar.equals(substitute))
                {
                    continue;
                }else
                {
                    count=10;
                }
                // The substitute comes first, then the character it would replace, then a constant
                // 1, then the weight; if 招 and 昭 both read zhao, handling 招 writes "昭 | 招 1 10".
                outFile.write(substitute+" | "+curChar+" 1 "+count+"\n");
            }
        }
        outFile.close();
    }
    
    /**
     * Together with the two weights below, this ranks a character keeping itself above a
     * substitute confirmed by the small dictionary, and that above one found only in the large
     * dictionary.
     */
    public static int selfReplacmentWeigth=1000;
    public static int smallReplacementWeight=10;    
    public static int largeReplacementWeight=1;
    /**
     * Characters are read one per line and trimmed into a sorted set, so duplicate lines collapse
     * and the output follows the set's sorted order.
     */
    public static void generatePhraseTable(String allPinyinPath, String smallPinyinPath, String allCharPath, String outpath) throws IOException
    {
        PinyinCharacterConverter largePinyin=new PinyinCharacterConverter(allPinyinPath);
        PinyinCharacterConverter smallPinyin=new PinyinCharacterConverter(smallPinyinPath);
        Set<String> allChars=new TreeSet<>();
        BufferedReader inFile=IOUtils.build_UTF8_InputStream(allCharPath);
        String line="";
        while((line=inFile.readLine())!=null)
        {
            allChars.add(line.trim());
        }
        inFile.close();
        
        BufferedWriter outFile=IOUtils.build_UTF8_OutputStream(outpath);
        for(String curChar:allChars)
        {
            Set<String> largeSubstitutions=largePinyin.getCharsHasTheSamePinyin(curChar);
            Set<String> smallSubstitutions=smallPinyin.getCharsHasTheSamePinyin(curChar);
            // A character neither dictionary knows still gets its identity line, so every listed
            // character except those covered by the next check appears at least once in the table.
            if((largeSubstitutions==null||largeSubstitutions.isEmpty())&&(smallSubstitutions==null||smallSubstitutions.isEmpty()))
            {
                outFile.write(curChar+" | "+curChar+" 1 "+selfReplacmentWeigth+"\n");
                continue;
            }
            
            // Reached only when the small dictionary alone knows the character; such a character
            // gets no line at all, not even its identity pair.
            if(largeSubstitutions==null){
                continue;
            }
            
            for(String substitute:largeSubstitutions)
            {
                // The large set includes curChar itself, so this branch writes the identity line
                // for every character the large dictionary knows.
                if(substitute.equals(curChar))
                {
                    outFile.write(substitute+" | "+curChar+" 1 "+selfReplacmentWeigth+"\n");
                    continue;
                }
                
                int count=largeReplacementWeight;
                // smallSubstitutions is null when only the large dictionary knows curChar; every
                // other substitute then keeps the large weight.
                if(smallSubstitutions!=null&&smallSubstitutions.contains(substitute))
                {
                    count=smallReplacementWeight;
                }
                outFile.write(substitute+" | "+curChar+" 1 "+count+"\n");
            }
        }
        outFile.close();
    }
    
    /**
     * Runs the graded generator on fixed file locations and prints a completion marker.
     */
    public static void main(String[] args) throws IOException {
        String smallPinyinPath="C:/sampleuser/document/2014-09-23SpellingCorrection/char.table.txt";
        String largePinyinPath="C:/sampleuser/document/2014-09-23SpellingCorrection/freqPinyin";
        String allCharPath="C:/sampleuser/document/2014-09-23SpellingCorrection/all.chars";
        String outpath="C:/sampleuser/document/2014-09-23SpellingCorrection/pinyinPhraseTable";
        generatePhraseTable(largePinyinPath, smallPinyinPath, allCharPath, outpath);
        System.out.println("DONE!");
    }

}
