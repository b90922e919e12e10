/*
 * Records merges in an array with one slot per observation, each starting as a leaf. merge(i, j)
 * stores the combined node in slot i and empties slot j, so the non-empty slots are the live
 * clusters.
 */
package com.norvatia.nlp.clustering.dendogram;

import com.norvatia.nlp.clustering.ClusteringBuilder;

import java.util.ArrayList;

public final class DendrogramBuilder implements ClusteringBuilder {

	private final DendrogramNode[] nodes;
	private MergeNode lastMergeNode;

	public DendrogramBuilder(int nObservations) {
		nodes = new DendrogramNode[nObservations];
		for (int i = 0; i < nObservations; i++) {
			nodes[i] = new ObservationNode(i);
		}
	}

	@Override
	public final void merge(int i, int j, double dissimilarity) {
		MergeNode node = new MergeNode(nodes[i], nodes[j], dissimilarity);
		nodes[i] = node;

		// The new node has already copied j's elements, so replacing j's list only marks slot j as
		// empty.
		if (nodes[j] instanceof MergeNode) {

			MergeNode oldcluster = (MergeNode) nodes[j];

			oldcluster.elements = new ArrayList<>();
		}
		if (nodes[j] instanceof ObservationNode) {

			ObservationNode oldcluster = (ObservationNode) nodes[j];

			oldcluster.elements = new ArrayList<>();
		}

		lastMergeNode = node;

	}

	public final Dendrogram getDendrogram() {

		return new Dendrogram(nodes);

	}



}
