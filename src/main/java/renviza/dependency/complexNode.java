package renviza.dependency;

import java.io.Serializable;

/**
 * A dependency node split into stateNum latent states: the word's depNode plus the number of
 * states it takes (see DependencyTree.change2ComplexDepTree).
 */
public class complexNode implements Serializable
{
	private static final long serialVersionUID = 1L;
	
	depNode node;
	int stateNum;
	
	public complexNode(depNode node, int stateNum) {
		this.node = node;
		this.stateNum = stateNum;
	}
	
	public String toString() {
		return node.toString() + "[" + stateNum + "]";
	}
}
