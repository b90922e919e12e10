/*
 * Gives a merged cluster's dissimilarity to cluster k from pairwise distances and sizes.
 */
package com.norvatia.nlp.clustering.agglomerationMethod;

public interface AgglomerationMethod {

	double computeDissimilarity(double dik, double djk, double dij, int ci, int cj, int ck);

}
