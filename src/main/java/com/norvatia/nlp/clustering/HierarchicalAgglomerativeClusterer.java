/*
 * Threshold-bounded agglomerative clustering over a precomputed dissimilarity matrix. cluster
 * fills the matrix once from the DissimilarityMeasure. It then repeatedly finds the closest live
 * pair, reports it to the builder and folds the two rows together with the AgglomerationMethod.
 * The matrix, sizes and live flags are the state every pass shares, and setThreshold must be
 * called before cluster.
 */
package com.norvatia.nlp.clustering;

import com.norvatia.nlp.clustering.DissimilarityMetric.DissimilarityMeasure;
import com.norvatia.nlp.clustering.agglomerationMethod.AgglomerationMethod;

/**
 * Merges the closest pair of live clusters while their dissimilarity is at most the threshold,
 * updating the distances to the merged cluster with the agglomeration method.
 */
public class HierarchicalAgglomerativeClusterer {

    private final Experiment experiment;
    private final DissimilarityMeasure dissimilarityMeasure;
    private final AgglomerationMethod agglomerationMethod;
    /**
     * Stays 0.0 unless setThreshold is called, and then only pairs at dissimilarity 0 or below
     * merge.
     */
    private double threshold;

    public HierarchicalAgglomerativeClusterer(Experiment experiment, DissimilarityMeasure dissimilarityMeasure, AgglomerationMethod agglomerationMethod) {
        this.experiment = experiment;
        this.dissimilarityMeasure = dissimilarityMeasure;
        this.agglomerationMethod = agglomerationMethod;
    }

    public void setThreshold(double threshold) {
        this.threshold = threshold;
    }

    /**
     * Reports each merge as builder.merge(i, j, d): slot i lives on and slot j is never merged
     * again. A NaN dissimilarity fails the <= test, so it never merges.
     */
    public void cluster(ClusteringBuilder builder) {
        int n = experiment.getNumberOfObservations();
        double[][] dissimilarity = new double[n][n];
        int[] sizes = new int[n];
        boolean[] live = new boolean[n];
        for (int i = 0; i < n; i++) {
            sizes[i] = 1;
            live[i] = true;
            // Only the upper triangle is computed and then mirrored; the diagonal stays 0 and is
            // never read.
            for (int j = i + 1; j < n; j++) {
                dissimilarity[i][j] = dissimilarityMeasure.computeDissimilarity(experiment, i, j);
                dissimilarity[j][i] = dissimilarity[i][j];
            }
        }
        while (true) {
            int mergeI = -1;
            int mergeJ = -1;
            for (int i = 0; i < n; i++) {
                for (int j = i + 1; j < n; j++) {
                    // Strict < keeps the first minimum in row-major order, so if pairs (0,3) and
                    // (1,2) tie, (0,3) merges.
                    if (live[i] && live[j] && dissimilarity[i][j] <= threshold
                            && (mergeI < 0 || dissimilarity[i][j] < dissimilarity[mergeI][mergeJ])) {
                        mergeI = i;
                        mergeJ = j;
                    }
                }
            }
            if (mergeI < 0) {
                return;
            }
            double dij = dissimilarity[mergeI][mergeJ];
            builder.merge(mergeI, mergeJ, dij);
            for (int k = 0; k < n; k++) {
                if (live[k] && k != mergeI && k != mergeJ) {
                    // Only mergeI's row and column are rewritten; mergeJ's stale row is excluded
                    // from then on through live.
                    dissimilarity[mergeI][k] = agglomerationMethod.computeDissimilarity(
                            dissimilarity[mergeI][k], dissimilarity[mergeJ][k], dij, sizes[mergeI], sizes[mergeJ], sizes[k]);
                    dissimilarity[k][mergeI] = dissimilarity[mergeI][k];
                }
            }
            // Sizes change only after the update loop, so the method sees each side's size from
            // before the merge.
            sizes[mergeI] += sizes[mergeJ];
            live[mergeJ] = false;
        }
    }
}
