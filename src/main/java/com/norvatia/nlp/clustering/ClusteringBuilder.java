/*
 * Callback that records one merge of clusters i and j at a dissimilarity.
 */
package com.norvatia.nlp.clustering;

public interface ClusteringBuilder {

	void merge(int i, int j, double dissimilarity);

}
