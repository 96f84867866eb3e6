package renviza.dependency.drawer;

/**
 * A dependency arc from a head (source) to a dependent (target), with their word positions and
 * the height at which it is drawn (-1 until Graph.getHeightForEdge computes it).
 */
public class Edge {
    public Node source;
    public Node target;
    public int sourceIndex;
    public int targetIndex;
    public String label;
    public int height = -1;
}
