/*
 * Centroid-linkage update: gives the merged cluster's dissimilarity to k from the old
 * dissimilarities and the two sizes, and is exact for squared Euclidean distances.
 */
package com.norvatia.nlp.clustering.agglomerationMethod;

public final class CentroidLinkage implements AgglomerationMethod {

	@Override
	public double computeDissimilarity(
			double dik, double djk, double dij, 
			int ci, int cj, int ck) {
		
		// Size-weighted mean less the spread of i and j: ci=cj=1, dik=0.4, djk=0.6, dij=0.4
		// give 0.5-0.1 = 0.4.
		return (ci*dik + cj*djk)/(ci+cj) - ci*cj*dij/((ci+cj)*(ci+cj));

	}

	@Override
	public String toString() {
		return "Centroid";
	}

}
