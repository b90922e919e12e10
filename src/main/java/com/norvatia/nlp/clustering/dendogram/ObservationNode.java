/*
 * Leaf for a single observation, with no children and an element list that starts as just that
 * index.
 */
package com.norvatia.nlp.clustering.dendogram;

import java.util.ArrayList;

public class ObservationNode implements DendrogramNode {

	private final int observation;

	/**
	 * DendrogramBuilder replaces this with an empty list when the leaf is merged away, after which
	 * getObservationCount returns 0.
	 */
	public ArrayList<Integer> elements = new ArrayList<>();

	public ObservationNode(int observation) {

		this.observation = observation;
		this.elements.add(observation);
	}

	@Override
	public final DendrogramNode getLeft() {
		return null;
	}

	@Override
	public final DendrogramNode getRight() {
		return null;
	}

	@Override
	public int getObservationCount() {
		return elements.size();
	}

	@Override
	public ArrayList<Integer> getNodeElements() {
		return elements;
	}

	public final int getObservation() {
		return observation;
	}
}
