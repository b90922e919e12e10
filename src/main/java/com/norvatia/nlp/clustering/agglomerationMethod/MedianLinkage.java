/*
 * Halves each distance and subtracts a quarter of dij, ignoring cluster sizes; for example 4, 6
 * and 2 give 2+3-0.5 = 4.5.
 */
package com.norvatia.nlp.clustering.agglomerationMethod;

public final class MedianLinkage implements AgglomerationMethod {

	@Override
	public double computeDissimilarity(
			double dik, double djk, double dij, 
			int ci, int cj, int ck) {
		
		return 0.5*dik + 0.5*djk - 0.25*dij;

	}

	@Override
	public String toString() {
		return "Median";
	}

}
