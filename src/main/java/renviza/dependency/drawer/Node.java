package renviza.dependency.drawer;

import java.util.ArrayList;
import java.util.List;

/**
 * A word of the drawn dependency graph. The label is "word-index" (see Graph), lex the word.
 */
public class Node {
    public String label;
    public String lex;
    public String pos;
    public Node parent;
    public List<Node> children = new ArrayList<>();
    public List<Edge> outEdges = new ArrayList<>();

    public Node(String label, String pos) {
        this.label = label;
        this.pos = pos;
        int dash = label.lastIndexOf('-');
        this.lex = dash > 0 ? label.substring(0, dash) : label;
    }

    public void addChild(Node child) {
        children.add(child);
    }
}
