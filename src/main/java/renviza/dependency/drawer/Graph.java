/*
 * Builds a drawable graph from a dependency parse, with one node per token, one edge from each
 * head to its dependent, and a nesting height for each edge. Nodes and edges are addressed by list
 * position, so node i must stay token i for addEdge to pick the right endpoints. recurse prints a
 * bracketed tree starting at root, which setRoot must fill first.
 */
package renviza.dependency.drawer;

import java.util.ArrayList;
import java.util.List;

import renviza.dependency.DependencyStructure;

public class Graph {
    public List nodes = new ArrayList<>();
    public List edges = new ArrayList<>();

    public Node root;

    public Graph() {
    }

    Graph(DependencyStructure depTree) {
        this();
        for (int i = 0; i < depTree.length; i++) {
            // Appending the token index keeps labels of repeated words apart. This matters because
            // addNode hands back an existing node on a label match instead of adding one.
            addNode(depTree.words[i] + "-" + i, depTree.tags[i]);
        }
        for (int i = 0; i < depTree.length; i++) {
            // A head of -1 marks the root token, which gets no incoming edge.
            if (depTree.heads[i] != -1) {
                addEdge(depTree.heads[i], i, " ");
            }
        }
        // Heights are computed only after every edge exists, because collectEdges scans the whole
        // edge list.
        for (int i = 0; i < edges.size(); i++) {
            Edge curEdge = (Edge) edges.get(i);
            getHeightForEdge(curEdge);
        }
    }

    public Edge addEdge(int sourceIndex, int targetIndex, String label) {
        Edge e = new Edge();
        e.source = (Node) this.nodes.get(sourceIndex);
        e.target = (Node) this.nodes.get(targetIndex);
        e.label = label;
        e.sourceIndex = sourceIndex;
        e.targetIndex = targetIndex;
        edges.add(e);
        e.target.parent = e.source;
        e.source.addChild(e.target);
        e.source.outEdges.add(e);
        return e;
    }

    private Node addNode(String label, String pos) {
        for (Node node : (List<Node>) nodes) {
            if (node.label.equals(label)) {
                return node;
            }
        }
        Node n = new Node(label, pos);
        nodes.add(n);
        return n;
    }

    public Node findNode(int i) {
        return (Node) nodes.get(i);
    }

    void setRoot(String label) throws Exception {
        for (Node node : (List<Node>) nodes) {
            if (node.label.equals(label)) {
                root = node;
                return;
            }
        }
        throw new Exception("root not found! " + label);
    }

    public void recurse(StringBuilder b) {
        recurse(root, b);
    }

    private void recurse(Node t, StringBuilder b) {
        b.append("(");
        b.append(t.lex + "/" + t.pos);
        for (Node child : t.children) {
            // Children whose label already occurs anywhere in the text built so far are skipped.
            if (!b.toString().contains(child.label)) {
                recurse(child, b);
            }
        }
        b.append(")");
    }

    private List<Edge> collectEdges(Edge e) {
        List<Edge> children = new ArrayList<>();
        for (int i = 0; i < edges.size(); i++) {
            Edge n = (Edge) edges.get(i);
            // Endpoints are ordered so that each edge covers the span [first, second] whatever its
            // direction.
            int eFirst = e.sourceIndex >= e.targetIndex ? e.targetIndex : e.sourceIndex;
            int eSecond = e.sourceIndex >= e.targetIndex ? e.sourceIndex : e.targetIndex;
            int nFirst = n.sourceIndex >= n.targetIndex ? n.targetIndex : n.sourceIndex;
            int nSecond = n.sourceIndex >= n.targetIndex ? n.sourceIndex : n.targetIndex;
            // Keeps edges inside e's span but not on exactly the same span. For e over 2..5, edges
            // 3..4 and 2..4 are kept, while 5→2 and 1..3 are not.
            if (((eFirst != nFirst) || (eSecond != nSecond)) && (eFirst <= nFirst) && (eSecond >= nSecond)) {
                children.add(n);
            }
        }
        return children;
    }

    public int getHeightForEdge(Edge e) {
        if (e.height != -1) {
            return e.height;
        }
        if (Math.abs(e.sourceIndex - e.targetIndex) == 1) {
            e.height = 1;
            return e.height;
        }
        // With no nested edge, maxHeight stays -1, so a non-adjacent edge with nothing inside gets
        // height 0. For example, 0→3 enclosing 1→2 (height 1) gets height 2. Recursion ends
        // because nested spans are strictly shorter.
        int maxHeight = -1;
        List<Edge> children = collectEdges(e);
        for (Edge child : children) {
            int h = getHeightForEdge(child);
            if (h > maxHeight) {
                maxHeight = h;
            }
        }
        e.height = maxHeight + 1;
        return e.height;
    }
}
