package com.brirenex.commons.semantic.graphutil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.Vector;

/**
 * Finds the join paths that connect a set of nodes of a graph.
 */
public class GraphOperations {

	/**
	 * Paths that together connect the input nodes. The first input node starts the connected
	 * set; for each further input node not yet in it, the lightest path from any node of the set
	 * to it is added (the path starts at that node of the set), and its nodes join the set.
	 * Input nodes that cannot be reached get no path.
	 */
	public Vector<Path> minPaths(Graph graph, List<Node> inputNodes) {
		Vector<Path> result = new Vector<Path>();
		if (inputNodes.isEmpty())
			return result;
		Set<Node> connected = new LinkedHashSet<Node>();
		connected.add(inputNodes.get(0));
		for (int i = 1; i < inputNodes.size(); i++) {
			Node target = inputNodes.get(i);
			if (target == null || connected.contains(target))
				continue;
			Path path = shortestPath(connected, target);
			if (path != null) {
				result.add(path);
				connected.addAll(path.nodes());
			}
		}
		return result;
	}

	/**
	 * Dijkstra from all the source nodes at once; null when the target cannot be reached.
	 */
	private Path shortestPath(Set<Node> sources, Node target) {
		final Map<Node, Integer> distance = new HashMap<Node, Integer>();
		Map<Node, Edge> via = new HashMap<Node, Edge>();
		PriorityQueue<Node> queue = new PriorityQueue<Node>(11, (a, b) -> {
			int d = Integer.compare(distance.get(a), distance.get(b));
			return d != 0 ? d : a.compareTo(b);
		});
		for (Node source : sources) {
			distance.put(source, 0);
			queue.add(source);
		}
		Set<Node> done = new HashSet<Node>();
		while (!queue.isEmpty()) {
			Node node = queue.poll();
			if (!done.add(node))
				continue;
			if (node.equals(target))
				break;
			for (Edge edge : node.edges()) {
				int d = distance.get(node) + edge.weight();
				Integer known = distance.get(edge.to());
				if (!done.contains(edge.to()) && (known == null || d < known)) {
					queue.remove(edge.to());
					distance.put(edge.to(), d);
					via.put(edge.to(), edge);
					queue.add(edge.to());
				}
			}
		}
		if (!distance.containsKey(target))
			return null;
		List<Edge> edges = new ArrayList<Edge>();
		Node node = target;
		while (via.containsKey(node) && !sources.contains(node)) {
			Edge edge = via.get(node);
			edges.add(0, edge);
			node = edge.from();
		}
		Path path = new Path();
		path.addNode(node, 0);
		for (Edge edge : edges)
			path.addNode(edge.to(), edge.weight());
		return path;
	}
}
