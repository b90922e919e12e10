/*
 * Computes cosine distance, one minus cosine similarity, between two observations' vectors; an
 * experiment that is not a ClustertingExperiment fails the cast.
 */
package com.norvatia.nlp.clustering.DissimilarityMetric;

import com.norvatia.nlp.clustering.ClustertingExperiment;
import com.norvatia.nlp.clustering.Experiment;

import java.util.ArrayList;

public class CosineDistanceMeasure implements DissimilarityMeasure {

    @Override
    public double computeDissimilarity(Experiment experiment, int observation1, int observation2) {
        ClustertingExperiment clus_exp = (ClustertingExperiment) experiment;
        ArrayList<Float> vector1 = clus_exp.vectors.get(observation1);
        ArrayList<Float> vector2 = clus_exp.vectors.get(observation2);

        // Both arrays are sized from vector1, so the two vectors must have equal length.
        double[] vectorA = new double[vector1.size()];
        double[] vectorB = new double[vector1.size()] ;

        for (int i=0;i< vector1.size();i++){

            vectorA[i] = vector1.get(i);
            vectorB[i] = vector2.get(i);

        }

        double dotproduct = 0.0;
        double normA = 0.0;
        double normB = 0.0;
        for (int i = 0; i < vectorA.length; i++) {
            dotproduct += vectorA[i] * vectorB[i];
            normA += Math.pow(vectorA[i], 2);
            normB += Math.pow(vectorB[i], 2);
        }
        // Same direction gives 0, orthogonal gives 1, opposite gives 2; for example (1,0) and
        // (0,1) have dot product 0, giving 1. A zero vector gives NaN.
        return 1 - (dotproduct / (Math.sqrt(normA) * Math.sqrt(normB)));

    }
}
