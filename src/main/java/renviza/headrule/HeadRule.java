/*
 * Head-finding rule for one parent label. HeadRuleTable tries its ordered RuleElement list from
 * first to last until one picks a child.
 */
package renviza.headrule;

import java.util.ArrayList;
import java.util.List;

public class HeadRule {

    String parent = "";
    public List<RuleElement> rules = new ArrayList<>();

    public HeadRule(String parent) {
        this.parent = parent;
    }

    @Override
    public String toString() {
        String result = "parent=" + parent + "\n";
        for (RuleElement rule : rules) {
            result += rule.toString() + "\n";
        }
        return result;
    }
}
