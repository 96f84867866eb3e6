/*
 * Label for a node in a head-annotated constituency tree: a symbol, the index of its head word,
 * the index of its head child, and left and right span bounds, each -1 until set. Equality and
 * hashing use only the label and head, so nodes that differ in span or head child match as map
 * keys. Ordering compares the full toString text.
 */
package renviza.headrule;

import java.io.Serializable;

public class HeadNode implements Serializable, Comparable<HeadNode> {

    private static final long serialVersionUID = 1L; 
    private String label;// symbol
    private int head = -1;// head word
    private int headchild = -1;// head child
    private int lspan = -1; // left span boundary
    private int rspan = -1;// right span boundary

    public HeadNode(String l) {
        this.label = l;
        head = -1;
    }

    public HeadNode(String l, int h) {
        this.label = l;
        this.head = h;
    }

    public HeadNode(String l, int h, int hc, int left, int right) {
        this.label = l;
        this.head = h;
        this.headchild = hc;
        this.lspan = left;
        this.rspan = right;
    }

    public HeadNode(HeadNode node) {
        // The label is copied into a new String, so a null label throws NullPointerException here.
        this.label = new String(node.label);
        this.head = node.head;
        this.headchild = node.headchild;
        this.lspan = node.lspan;
        this.rspan = node.rspan;
    }

    public void setLabel(String l) {
        this.label = l;
    }

    public void setHead(int h) {
        this.head = h;
    }

    public void setHeadChild(int h) {
        this.headchild = h;
    }

    public void setSpan(int l, int r) {
        this.lspan = l;
        this.rspan = r;
    }

    public String getLabel() {
        return this.label;
    }

    public int getHead() {
        return this.head;
    }

    public int getHeadChild() {
        return this.headchild;
    }

    public int getLeftSpan() {
        return this.lspan;
    }

    public int getRightSpan() {
        return this.rspan;
    }

    @Override
    public String toString() {
        // For example, label NP with span 0..3, head child 1 and head word 2 prints as
        // NP[0,3-1-2].
        String result = label + "[" + lspan + "," + rspan + "-" + headchild + "-" + head + "]";

        return result;
    }

    public String toString2() {
        String result = label + "[" + lspan + "," + rspan + "]";
        return result;
    }

    @Override
    public int hashCode() {
        // The multiply can overflow and wrap, which only changes the hash value; a null label
        // throws.
        return label.hashCode() * 1000 + head;
    }

    @Override
    public boolean equals(Object node) {
        if (this == node) {
            return true;
        }
        if (node instanceof HeadNode) {
            HeadNode n = (HeadNode) node;
            if (n.label.equals(label) && (n.head == head)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public int compareTo(HeadNode o) {
        return (this.toString().compareTo(o.toString()));
    }
}
