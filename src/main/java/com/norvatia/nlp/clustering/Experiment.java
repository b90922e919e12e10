/*
 * Reports how many observations an experiment holds for clustering.
 */
package com.norvatia.nlp.clustering;

public interface Experiment {

	int getNumberOfObservations();

}
