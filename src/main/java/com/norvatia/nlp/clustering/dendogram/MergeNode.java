/*
 * Joins two nodes into one cluster at the dissimilarity where they merged, and keeps its own list
 * of their observation indices, with left's indices first.
 */
package com.norvatia.nlp.clustering.dendogram;

import java.util.ArrayList;

public  class MergeNode implements DendrogramNode {

	private final DendrogramNode left;
	private final DendrogramNode right;
	private final double dissimilarity;
	private final int observationCount;

	public ArrayList<Integer> elements = new ArrayList<>();
	
	
	public MergeNode(DendrogramNode left, DendrogramNode right,
			double dissimilarity) {
		this.left = left;
		this.right = right;
		this.dissimilarity = dissimilarity;
		this.observationCount = left.getObservationCount() + right.getObservationCount();

		// Each loop runs to the child's list size, so every element is copied; for example
		// children {0,2} and {1} give [0,2,1].
		for (int i = 0; i < left.getObservationCount(); i++) {
			elements.add(left.getNodeElements().get(i));
		}

		for (int i = 0; i < right.getObservationCount(); i++) {
			elements.add(right.getNodeElements().get(i));
		}

	}


	/**
	 * Reads the current list, so the count drops to 0 once the builder empties this node.
	 */
	@Override
	public int getObservationCount() {
		return elements.size();
	}

	@Override
	public ArrayList<Integer> getNodeElements() {
		return elements;
	}

	@Override
	public final DendrogramNode getLeft() {
		return left;
	}

	@Override
	public final DendrogramNode getRight() {
		return right;
	}

	public final double getDissimilarity() {
		return dissimilarity;
	}

}
