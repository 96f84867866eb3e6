/*
 * One step of a head rule: the scan direction ("r" for right to left, or "l") and the labels
 * sought. The no-argument form means rightmost child.
 */
package renviza.headrule;

import java.util.ArrayList;
import java.util.List;

public class RuleElement {

    public String direct = "r";
    public List<String> labels;

    public RuleElement(String direct, List<String> labels) {
        this.direct = direct;
        this.labels = labels;
    }

    public RuleElement() {
        this.labels = new ArrayList<>();
    }

    @Override
    public String toString() {
        return "direct=" + this.direct + " labels=" + this.labels;
    }
}
