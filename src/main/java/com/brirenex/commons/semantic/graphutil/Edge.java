package com.brirenex.commons.semantic.graphutil;

/**
 * A weighted edge from one node to another; edges sort by weight, then by the ordinal of the
 * node they lead to.
 */
public class Edge implements Comparable<Edge> {

	private final Node from;
	private final Node to;
	private final int weight;

	public Edge(Node from, Node to, int weight) {
		this.from = from;
		this.to = to;
		this.weight = weight;
	}

	public Node from() {return from;}
	public Node to() {return to;}
	public int weight() {return weight;}

	/**
	 * Edges are equal when they join the same two nodes in the same direction.
	 */
	public boolean equals(Object o) {
		if(!(o instanceof Edge))
			return false;
		Edge e = (Edge)o;
		return from.equals(e.from) && to.equals(e.to);
	}

	public int hashCode() {
		return System.identityHashCode(from.object()) * 31 + System.identityHashCode(to.object());
	}

	public int compareTo(Edge e) {
		if (weight != e.weight)
			return weight < e.weight ? -1 : 1;
		return to.compareTo(e.to);
	}

	public String toString() {
		return from + " -> " + to + " (" + weight + ")";
	}
}
