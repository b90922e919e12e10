/*
 * A node of the merge tree that exposes its children and its observation indices.
 */
package com.norvatia.nlp.clustering.dendogram;

import java.util.ArrayList;

public interface DendrogramNode {

	DendrogramNode getLeft();

	DendrogramNode getRight();

	int getObservationCount();

	ArrayList<Integer> getNodeElements();

}
