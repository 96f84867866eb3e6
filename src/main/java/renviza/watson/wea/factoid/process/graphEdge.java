/*
 * Holds one labelled edge between two node IDs, with a keep flag that starts true.
 */
package renviza.watson.wea.factoid.process;

class graphEdge{
    
    int fromID;
    int toID;
    String label;
    
    boolean keep = true;
    
    public graphEdge(int from, int to, String label)
    {
        this.fromID = from;
        this.toID = to;
        this.label = label;
        
    }
}
