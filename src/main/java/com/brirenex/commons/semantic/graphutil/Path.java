package com.brirenex.commons.semantic.graphutil;

import java.util.ArrayList;

/**
 * A sequence of nodes, each joined to the next by an edge, with the summed edge weight.
 */
public class Path {

	private final ArrayList<Node> nodes = new ArrayList<Node>();
	private int weight;

	public ArrayList<Node> nodes() {return nodes;}
	public int weight() {return weight;}

	public void addNode(Node node, int edgeWeight) {
		nodes.add(node);
		weight += edgeWeight;
	}

	public String toString() {
		return nodes.toString();
	}
}
