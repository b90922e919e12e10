/*
 * Wraps the builder's per-slot node array, stored without copying, and reads flat clusters from
 * it.
 */
package com.norvatia.nlp.clustering.dendogram;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class Dendrogram {

	private final DendrogramNode[] root;

	public Dendrogram(DendrogramNode[] root) {
		this.root = root;
	}

	public DendrogramNode[] getRoot() {
		return root;
	}

	/**
	 * Numbers each node that still has elements 0, 1, 2 and so on in array order, skipping emptied
	 * slots; for example slots {0,2}, {}, {1} give {0:[0,2], 1:[1]}.
	 */
	public Map getclustersmap() {

		Map<Integer, List<Integer>> clusters = new HashMap<>();

		for (DendrogramNode node : root) {

			if (node.getNodeElements().size() > 0) {
				ArrayList<Integer> clusternodes = new ArrayList<>();

				for (int i : node.getNodeElements()) {

					clusternodes.add(i);
				}

				clusters.put(clusters.size(), clusternodes);
			}
		}
		return clusters;
	}

	public void numberofnodes() {

		int nodes = 0;
		for (DendrogramNode node : root) {
			if (node.getNodeElements().size() > 0) {
				nodes = nodes + 1;

			}
		}

	}

}
