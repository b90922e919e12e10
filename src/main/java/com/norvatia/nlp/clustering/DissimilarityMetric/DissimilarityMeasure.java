/*
 * Gives the distance between two observations of an experiment, chosen by index.
 */
package com.norvatia.nlp.clustering.DissimilarityMetric;

import com.norvatia.nlp.clustering.Experiment;

public interface DissimilarityMeasure {

	double computeDissimilarity(Experiment experiment, int o1, int o2);

}
