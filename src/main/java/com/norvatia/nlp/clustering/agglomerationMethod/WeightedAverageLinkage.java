/*
 * Takes the plain mean of the two distances whatever the cluster sizes; for example 3 and 6 give
 * 4.5.
 */
package com.norvatia.nlp.clustering.agglomerationMethod;

public final class WeightedAverageLinkage implements AgglomerationMethod {

	@Override
	public double computeDissimilarity(
			double dik, double djk, double dij, 
			int ci, int cj, int ck) {
		
		return 0.5*dik + 0.5*djk;

	}
	

	@Override
	public String toString() {
		return "Weighted average";
	}

}
