/*
 * Loads a head-rule table from a text file and uses it to choose the head child of a constituent.
 * A label maps to the first rule whose parent is a prefix of it. That rule's elements are tried in
 * order, each scanning the children from the right or left for a listed label. getHeadChild works
 * on Tree nodes, and getHead works on label strings.
 */
package renviza.headrule;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import renviza.constituent.Tree;

public class HeadRuleTable {

    String tablePath = "";
    public List<HeadRule> headRules = new ArrayList<>();

    public HeadRuleTable(String path) {
        this.tablePath = path;
    }

    public void loadHeadRules() throws IOException {
        try (BufferedReader infile = new BufferedReader(new FileReader(tablePath))) {
            String line = "";
            while ((line = infile.readLine()) != null) {
                // Rules are kept in file order, and that order decides which prefix match wins.
                headRules.add(parseLine(line));
            }
        }
    }

    private HeadRule parseLine(String line) {
        // Line format is the parent, a tab, then elements split by ";", each a direction followed
        // by space-separated labels. For example, "NP", tab, "r NN NR;l" gives r [NN, NR] followed
        // by l with no labels. A line without a tab throws ArrayIndexOutOfBoundsException.
        String[] parts = line.split("\t");
        HeadRule headRule = new HeadRule(parts[0]);
        String[] rules = parts[1].split(";");
        for (int i = 0; i < rules.length; i++) {
            String[] element = rules[i].split(" ");
            String direct = element[0];
            List<String> labels = new ArrayList<>();
            for (int j = 1; j < element.length; j++) {
                labels.add(element[j]);
            }
            headRule.rules.add(new RuleElement(direct, labels));
        }
        return headRule;
    }

    public HeadRule getHeadRule(String parent) {
        for (HeadRule rule : headRules) {
            // Prefix matching means a rule for NP also serves NP-SBJ, and an earlier shorter
            // parent shadows later longer ones.
            if (parent.startsWith(rule.parent)) {
                return rule;
            }
        }
        // When nothing matches, the result is a parent-X rule with one default element: direction
        // r and no labels, which picks the rightmost child.
        HeadRule headrule = new HeadRule("X");
        headrule.rules.add(new RuleElement());
        return headrule;
    }

    @Override
    public String toString() {
        String result = "";
        for (HeadRule headRule : headRules) {
            result += headRule.toString();
        }
        return result;
    }

    public Tree<String> getHeadChild(Tree<String> tree) {
        if (tree.isPreTerminal()
                || tree.isLeaf()) {
            return tree;
        }
        HeadRule curHeadRule = getHeadRule(tree.getLabel());
        if (curHeadRule.rules.isEmpty()) {
            return tree.getChildren().get(0);
        }
        for (RuleElement rule : curHeadRule.rules) {
            // An element with no labels takes the outermost child on its side at once. Otherwise
            // the first child in scan order whose label is listed wins, and a miss moves on to the
            // next element.
            if (rule.direct.equals("r")) {
                if (rule.labels.isEmpty()) {
                    return tree.getChildren().get(tree.getChildren().size() - 1);
                }
                for (int i = tree.getChildren().size() - 1; i >= 0; i--) {
                    Tree<String> child = tree.getChildren().get(i);
                    if (rule.labels.contains(child.getLabel())) {
                        return child;
                    }
                }
            } else if (rule.direct.equals("l")) {
                if (rule.labels.isEmpty()) {
                    return tree.getChildren().get(0);
                }
                for (int i = 0; i < tree.getChildren().size(); i++) {
                    Tree<String> child = tree.getChildren().get(i);
                    if (rule.labels.contains(child.getLabel())) {
                        return child;
                    }
                }
            } else {
                // Any direction other than r or l prints a message and ends the whole process.
                System.out.println("There is something wrong in HeadRuleTable.getHeadChild()");
                System.exit(0);
            }
        }
        // Reached only when no element matches any child, and the caller gets null.
        return null;
    }

    public int getHead(String parent, List<String> children) {
        if (children.size() == 1) {
            return 0;
        }
        HeadRule curHeadRule = getHeadRule(parent);
        if (curHeadRule.rules.isEmpty()) {
            return 0;
        }
        // For example, with the rule element r NN NP, children ADJP, NP, VP are scanned leftward
        // from VP, and NP at index 1 is returned.
        for (RuleElement rule : curHeadRule.rules) {
            if (rule.direct.equals("r")) {
                if (rule.labels.isEmpty()) {
                    return children.size() - 1;
                }
                for (int i = children.size() - 1; i >= 0; i--) {
                    String child = children.get(i);
                    // Text from the first "#" on is dropped before matching, so "NP#2" matches NP.
                    child = child.split("#")[0];
                    if (rule.labels.contains(child)) {
                        return i;
                    }
                }
            } else if (rule.direct.equals("l")) {
                if (rule.labels.isEmpty()) {
                    return 0;
                }
                for (int i = 0; i < children.size(); i++) {
                    String child = children.get(i);
                    child = child.split("#")[0];
                    if (rule.labels.contains(child)) {
                        return i;
                    }
                }
            } else {
                System.out.println("There is something wrong in HeadRuleTable.getHeadChild()");
                System.exit(0);
            }
        }
        // -1 means no element matched any child.
        return -1;
    }

    public static void main(String[] args) throws IOException {
        HeadRuleTable table = new HeadRuleTable("F:/my-own-document/ACL2011/headrules");
        table.loadHeadRules();
        String parent = "NP";
        List<String> children = new ArrayList<>();
        children.add("ADJP");
        children.add("NP");
        children.add("VP");
        System.out.println(table.getHead(parent, children));
    }
}
