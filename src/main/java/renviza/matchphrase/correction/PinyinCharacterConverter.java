/*
 * Loads a whitespace-separated list of character and reading pairs into two sorted maps, one from
 * each character to its readings and one from each reading to its characters, then answers lookups
 * on them. The constructor fills both maps in one pass, so each pair is recorded in both
 * directions. The query methods only read the maps. getCharsHasTheSamePinyin joins them by
 * gathering every character filed under any reading of the given one, and hasTheSamePinyin builds
 * on that join.
 */
package renviza.matchphrase.correction;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import renviza.util.IOUtils;

public class PinyinCharacterConverter {
    /**
     * Keyed by the first column of each line; the reading sets are TreeSets, so they iterate in
     * sorted order.
     */
    Map<String, Set<String>> char_pinyins_map = new TreeMap<>();
    Map<String, Set<String>> pinyin_chars_map = new TreeMap<>();

    public PinyinCharacterConverter(String inpath) throws IOException {
        BufferedReader inFile = IOUtils.build_UTF8_InputStream(inpath);
        try {
        String line = "";
        while ((line = inFile.readLine()) != null) {
            // Only the first two tokens are used, so extra columns such as a frequency are
            // ignored; a line with fewer than two tokens throws ArrayIndexOutOfBoundsException.
            String[] tokens = line.split("\\s+");
            String word = tokens[0];
            String pinyin = tokens[1];

            Set<String> pinyins = null;
            if (char_pinyins_map.containsKey(word)) {
                pinyins = char_pinyins_map.get(word);
            } else {
                pinyins = new TreeSet<String>();
            }
            pinyins.add(pinyin);
            char_pinyins_map.put(word, pinyins);

            Set<String> chars = null;
            if (pinyin_chars_map.containsKey(pinyin)) {
                chars = pinyin_chars_map.get(pinyin);
            } else {
                chars = new TreeSet<String>();
            }
            chars.add(word);
            pinyin_chars_map.put(pinyin, chars);
        }
        } finally {
            inFile.close();
        }
    }

    public Set<String> getPinyinsForChar(String ch) {
        // Returns null for an unknown character and otherwise the map's own set, so a caller that
        // changes it changes the converter.
        return char_pinyins_map.get(ch);
    }

    public Set<String> getCharsForPinyin(String pinyin) {
        return pinyin_chars_map.get(pinyin);
    }
    
    public Set<String> getAllChars()
    {
        // A live key view of the sorted map, so characters come out in sorted order.
        return char_pinyins_map.keySet();
    }

    /**
     * Unions the characters under each reading of ch, so ch itself is always included; e.g. if 招
     * reads zhao and 昭 reads zhao, both are returned. The result is null when ch is unknown.
     */
    public Set<String> getCharsHasTheSamePinyin(String ch) {
        Set<String> pinyins = getPinyinsForChar(ch);
        if(pinyins==null||pinyins.isEmpty())return null;
        Set<String> chars=new TreeSet<String>();
        for(String pinyin:pinyins)
        {
            // Cannot be null, because every reading stored for a character was also stored as a
            // key of the reading map.
            chars.addAll(getCharsForPinyin(pinyin));
        }
        return chars;
    }
    
    public boolean hasTheSamePinyin(String ch1, String ch2)
    {
        Set<String> chars=getCharsHasTheSamePinyin(ch1);
        if(chars==null)return false;
        return chars.contains(ch2);
    }
    
    /**
     * Only the first letter of each reading is compared, over every pair of readings; wang and wan
     * share w and give true.
     */
    public boolean hasTheSameFirstPinyin(String ch1, String ch2)
    {
        Set<String> pinyins1=getPinyinsForChar(ch1);
        if(pinyins1==null)return false;
        Set<String> pinyins2=getPinyinsForChar(ch2);
        if(pinyins2==null)return false;
        
        for(String p1:pinyins1)
        {
            for(String p2:pinyins2)
            {
                if(p1.charAt(0)==p2.charAt(0))return true;
            }
        }
        return false;
    }
    
    /**
     * Prints sample lookups and comparisons from a dictionary at a fixed location.
     */
    public static void main(String[] args) throws IOException
    {
        String pinyinPath = "C:/sampleuser/document/2014-09-23SpellingCorrection/charToPinyin.freq.txt";
        PinyinCharacterConverter pyConverter=new PinyinCharacterConverter(pinyinPath);
        System.out.println("The pinyins for 招 are "+pyConverter.getPinyinsForChar("招"));
        System.out.println("The chars for zhao are "+pyConverter.getCharsForPinyin("zhao"));
        System.out.println("share the same pinyin with 招 are "+pyConverter.getCharsHasTheSamePinyin("招"));
        System.out.println(pyConverter.hasTheSamePinyin("招", "桥"));
        System.out.println(pyConverter.hasTheSameFirstPinyin("王", "玩"));
        System.out.println(pyConverter.hasTheSameFirstPinyin("王", "李"));
    }

}
