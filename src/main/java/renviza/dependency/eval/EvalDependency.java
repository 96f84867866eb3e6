/*
 * Measures unlabeled dependency accuracy. Gold and parsed constituency trees are read in parallel,
 * converted to dependencies through head rules, and per-sentence counts of matching head positions
 * are summed into one depAccuracy.
 */
package renviza.dependency.eval;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;

import renviza.constituent.Tree;
import renviza.constituent.TreeReader;
import renviza.dependency.DependencyStructure;
import renviza.dependency.Phrase2Dependency;

public class EvalDependency {

    public static depAccuracy eval(DependencyStructure gold, DependencyStructure parse) {
        int total = gold.length;
        int correct = 0;
        int LabCor = 0;
        // When the two sentences differ in length, no head counts as correct, yet the gold length
        // still adds to the total.
        if (parse.length == total) {
            for (int i = 0; i < total; i++) {
                if (gold.heads[i] == parse.heads[i]) {
                    correct++;
                }
            }
        }
        return new depAccuracy(correct, total, LabCor);
    }

    public static depAccuracy eval(String goldfile, String parsefile, String headrulepath) throws IOException {
        depAccuracy result = new depAccuracy();
        InputStreamReader goldIn = new InputStreamReader(new FileInputStream(goldfile), Charset.forName("utf-8"));
        BufferedReader goldInFile = new BufferedReader(goldIn);
        InputStreamReader parseIn = new InputStreamReader(new FileInputStream(parsefile), Charset.forName("utf-8"));
        BufferedReader parseInFile = new BufferedReader(parseIn);
        try {

        String line = "";
        Tree<String> gold = null;
        Tree<String> parse = null;
        int num = -1;
        Phrase2Dependency transformer = new Phrase2Dependency(headrulepath);
        // Line n of the gold file pairs with line n of the parse file, and each line holds one
        // bracketed tree.
        while ((line = goldInFile.readLine()) != null) {
            gold = TreeReader.parseTreeLine(line);
            parse = TreeReader.parseTreeLine(parseInFile.readLine());
            num++;
            // Prints the zero-based sentence index on one line as progress.
            System.out.print(num + " ");
            DependencyStructure depGold = transformer.change2dependency(gold);
            DependencyStructure depParse = transformer.change2dependency(parse);
            result.add(eval(depGold, depParse));
        }
        System.out.println();
        } finally {
            // The nested finally closes the parse reader even when closing the gold reader throws.
            try {
                goldInFile.close();
            } finally {
                parseInFile.close();
            }
        }
        return result;
    }

    /**
     * Runs the file evaluation on fixed local paths, then prints head accuracy followed by the
     * labeled figure.
     */
    public static void main(String[] args) throws IOException {
        String headrulepath = "F:/my-own-document/数据备份/chn_headrules";
        String goldfile = "F:/my-own-document/数据备份/中文树库/CTB划分/devSet";
        String parsefile = "F:/my-own-document/ACL2011/Chinese/开发集/Feature_Ablation/3order";
        depAccuracy accuracy = eval(goldfile, parsefile, headrulepath);
        System.out.println(accuracy.accuracy());
        System.out.println(accuracy.LA());
        System.out.println("DONE");
    }
}
