/*
 * Graph vertex that wraps any object, keeps its outgoing weighted edges in sorted order and
 * carries an ordinal, which starts at -1, for ordering nodes. Two nodes are equal only when they
 * wrap the very same object instance.
 */
package com.brirenex.commons.semantic.graphutil;

import java.util.ArrayList;
import java.util.Collections;

public class Node implements Comparable<Node> {
	
	private Object object;
	private ArrayList<Edge> edges;
	private int ordinal;
	
	public Node(Object object) {
		this.object = object;
		this.edges = new ArrayList<Edge>();
		this.ordinal = -1;
	}
	
	public Object object() {return object;}
	public ArrayList<Edge> edges() {return edges;}
	public int ordinal() {return ordinal;}
	public void setOrdinal(int num) {ordinal = num;}
	
	/**
	 * Returns false and leaves the list alone when an equal edge is already present. Otherwise it
	 * adds the edge and re-sorts the whole list by the edges' own ordering.
	 */
	public boolean addEdge(Node toNode, int weight) {
		Edge toAdd = new Edge(this, toNode, weight);
		if(!edges.contains(toAdd)) {
			edges.add(toAdd);
			Collections.sort(edges);
			return true;
		}
		return false;
	}
	
	/**
	 * Linear scan that returns the first edge whose target equals n, or null when there is none.
	 */
	public Edge edgeTo(Node n) {
		for(Edge edge : edges)
			if(edge.to().equals(n))
				return edge;
		return null;
	}
	
	public boolean equals(Object o) {
		if(!(o instanceof Node))
			return false;
		return this.object == ((Node)o).object();
	}
	
	public String toString() {
		return object.toString();
	}

	public int compareTo(Node n) {
		// Sorts nodes by ascending ordinal, for example ordinal 2 before ordinal 5.
		return ordinal() - n.ordinal();
	}

}
