/*
 * Takes the size-weighted mean of the two distances; for example sizes 2 and 1 with distances 3
 * and 6 give (6+6)/3 = 4.
 */
package com.norvatia.nlp.clustering.agglomerationMethod;

public final class AverageLinkage implements AgglomerationMethod {

	@Override
	public double computeDissimilarity(
			double dik, double djk, double dij, 
			int ci, int cj, int ck) {
		
		return (ci*dik + cj*djk)/(ci+cj);

	}
	

	@Override
	public String toString() {
		return "Average";
	}
	

}
