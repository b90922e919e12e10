/*
 * Single-linkage update, so clusters can grow in chains where each link, rather than every pair,
 * is within the threshold.
 */
package com.norvatia.nlp.clustering.agglomerationMethod;

public final class SingleLinkage implements AgglomerationMethod {

	@Override
	public double computeDissimilarity(
			double dik, double djk, double dij, 
			int ci, int cj, int ck) {
		
		// The nearer of the two: 0.5*dik + 0.5*djk - 0.5*|dik-djk|.
		return 0.5*dik + 0.5*djk - 0.5*Math.abs(dik-djk);

	}

	@Override
	public String toString() {
		return "Single";
	}

}
