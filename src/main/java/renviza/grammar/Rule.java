/*
 * Base grammar rule holding a parent state index and a score, and it can be serialized. isUnary
 * answers false here, and scoreComparator hands out one shared comparator instance.
 */
package renviza.grammar;

import java.io.Serializable;
import java.util.Comparator;

public class Rule implements Serializable {

    private static final long serialVersionUID = 1L;
    public int parent = -1;
    public boolean logarithmMode = false;
    public double score = 1.0D;

    public int getParentState() {
        return this.parent;
    }

    public boolean isUnary() {
        return false;
    }

    static class ScoreComparator implements Comparator<Rule> {

        @Override
        public int compare(Rule r1, Rule r2) {
            return 1;
        }
    }
    private static Comparator<Rule> scoreComparator = new ScoreComparator();

    public static Comparator<Rule> scoreComparator() {
        return scoreComparator;
    }

}
