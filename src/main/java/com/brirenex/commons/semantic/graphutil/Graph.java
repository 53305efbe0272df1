package com.brirenex.commons.semantic.graphutil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;

/**
 * An undirected weighted graph of nodes; each node's ordinal is its position of addition.
 */
public class Graph {

	private final ArrayList<Node> nodes = new ArrayList<Node>();

	public ArrayList<Node> nodes() {return nodes;}

	public void addNode(Node node) {
		node.setOrdinal(nodes.size());
		nodes.add(node);
	}

	/**
	 * The first node whose name (its object's string form) is the given one, or null.
	 */
	public Node getNodeByName(String name) {
		for (Node node : nodes)
			if (node.toString().equals(name))
				return node;
		return null;
	}

	/**
	 * Joins the two nodes both ways; false when they already were, or when either is missing.
	 */
	public boolean addEdge(Node a, Node b, int weight) {
		if (a == null || b == null)
			return false;
		boolean added = a.addEdge(b, weight);
		return b.addEdge(a, weight) || added;
	}

	/**
	 * True when every node can be reached from the first one (an empty graph is connected).
	 */
	public boolean isConnected() {
		if (nodes.isEmpty())
			return true;
		Set<Node> reached = new HashSet<Node>();
		LinkedList<Node> queue = new LinkedList<Node>();
		queue.add(nodes.get(0));
		reached.add(nodes.get(0));
		while (!queue.isEmpty()) {
			for (Edge edge : queue.removeFirst().edges()) {
				if (reached.add(edge.to()))
					queue.add(edge.to());
			}
		}
		return reached.size() == nodes.size();
	}

	/**
	 * The node of the lowest ordinal, the first one added; null for an empty graph.
	 */
	public Node findTopNode(Graph graph) {
		Node top = null;
		for (Node node : graph.nodes())
			if (top == null || node.ordinal() < top.ordinal())
				top = node;
		return top;
	}
}
